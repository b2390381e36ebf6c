/*
 * Mutable slot object for the ring buffer. EVENT_FACTORY lets the buffer preallocate instances, a
 * publisher fills in notification, type and hashCode, and a processor reads them back, using
 * hashCode to pick which NotificationEventProcessor handles the event.
 */
package com.galtaren.spaces.notification;

import com.lmax.disruptor.EventFactory;

public class NotificationEvent
{
    private Notification   notification;
    private Type           type;
    private int            hashCode;

    public enum Type  {
        SEND("SEND"), RECEIVE("RECEIVE"), NONE("NONE");
        private String type;
        
        private Type(String type)
        {
            this.type = type;
        }
        public String getType()
        {
            return type;
        }
    }
    
    public Type getType()
    {
        return type;
    }

    public void setType(Type type)
    {
        this.type = type;
    }
    public Notification getNotification()
    {
        return notification;
    }

    public void setNotification(Notification notification)
    {
        this.notification = notification;
    }

    public int getHashCode()
    {
        return this.hashCode;
    }

    public void setHashCode(int hashCode)
    {
        this.hashCode = hashCode;
    }
    
    public static final EventFactory<NotificationEvent> EVENT_FACTORY = new EventFactory<NotificationEvent>()
    {
        public NotificationEvent newInstance()
        {
            return new NotificationEvent();
        }
    };
    
    /**
     * Clears only the type; the notification and hash code stay until the next publisher
     * overwrites them.
     */
    public void reset()
    {
        setType(null);
    }
}
