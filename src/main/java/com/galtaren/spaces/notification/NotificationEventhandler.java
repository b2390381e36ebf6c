/*
 * Ring-buffer handler that routes each NotificationEvent by type: SEND goes to the manager's
 * transport, RECEIVE to the manager's packageHandle, and NONE is ignored. The event is reset
 * afterwards whatever happens.
 */
package com.galtaren.spaces.notification;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.lmax.disruptor.EventHandler;

public class NotificationEventhandler implements EventHandler<NotificationEvent>
{
    private static final Log LOG = LogFactory.getLog(NotificationEventhandler.class);
    /**
     * Static, so the manager passed to the one-argument constructor is shared by every instance,
     * including those built with the no-argument constructor, and the latest such call wins.
     */
    private static NotificationManager notificationManager;
    private boolean ringBufferTest = false;

    public NotificationEventhandler()
    {

    }

    public NotificationEventhandler(NotificationManager notificationManager)
    {
        NotificationEventhandler.notificationManager = notificationManager;
    }

    public void setRingBufferTest(boolean ringBufferTest)
    {
        this.ringBufferTest = ringBufferTest;
    }

    @Override
    public void onEvent(NotificationEvent notificationEvent, long sequence, boolean endOfBatch)
    throws Exception {
		if (LOG.isDebugEnabled())
			LOG.debug("NotificationEventhandler.onEvent() seq:" + sequence
					+ "notification :"
					+ notificationEvent.getNotification().toString());
		try {
    	switch (notificationEvent.getType())
        {
            case SEND:
                notificationManager.getNotificationTransport().sendNotification(notificationEvent.getNotification());
                break;
            case RECEIVE:
                // RECEIVE is still handled when logged as unexpected; the flag only silences the
                // error during ring-buffer tests.
                if(!ringBufferTest)
                {
                    LOG.error("Received NotificationEvent from the ringbuffer instead of RabbitMQReceive!");
                }
                notificationManager.packageHandle(notificationEvent.getNotification());
                break;
            default:
                break;
        }
		} finally
		{
			// the event object is reused by the ring buffer
			notificationEvent.reset();			
		}
    }

}
