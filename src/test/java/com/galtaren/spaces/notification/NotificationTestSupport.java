/*
 * Helpers shared by the notification tests, working on the NotificationConfiguration and
 * NotificationManager singletons. start and stop bracket each test, notification builds an INSERT
 * message, and Recorder queues what a subscribed handler receives so the test thread can wait for
 * it.
 */
package com.galtaren.spaces.notification;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the notification side in the order an application does, and records what handlers
 * receive.
 */
public class NotificationTestSupport {

    public static class Recorder implements NotificationHandler {
        /**
         * Written by whichever thread calls handle and read by the test thread, hence a
         * thread-safe unbounded queue.
         */
        public final BlockingQueue<Notification> received = new LinkedBlockingQueue<Notification>();

        public void handle(Notification notification) {
            received.add(notification);
        }

        public Notification next() throws InterruptedException {
            // Returns null if nothing arrives within 10 seconds.
            return received.poll(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Configures, subscribes each handler with its filter, starts the manager and the receiver.
     */
    public static void start(Properties properties, Object... filtersAndHandlers) throws Exception {
        NotificationConfiguration.getInstance().initializeProps(properties);
        NotificationManager manager = NotificationManager.getInstance();
        // Arguments come as filter, handler pairs: start(p, f1, h1, f2, h2) subscribes (f1, h1) at
        // i = 0 and (f2, h2) at i = 2. An odd count or a wrong type throws.
        for (int i = 0; i < filtersAndHandlers.length; i += 2) {
            manager.subscribe((Filter) filtersAndHandlers[i], (NotificationHandler) filtersAndHandlers[i + 1]);
        }
        // Subscriptions are made before start, and the receiver is set up last, once the notifier
        // pool exists.
        manager.start(NotificationConfiguration.getInstance());
        manager.newNotifierThreadPool();
        manager.getNotificationTransport().setUpReceiver();
    }

    public static void stop() {
        NotificationManager.getInstance().getNotificationTransport().close();
        NotificationManager.getInstance().shutdown();
        // Clearing the pre-processor stops one test's pre-processor from applying to the next,
        // since the manager is shared.
        NotificationManager.getInstance().setNotificationPreProcessor(null);
    }

    public static Notification notification(String space, String objectId) {
        Notification notification = new Notification("orders", "shop", space, "INSERT");
        notification.setObjectId(objectId);
        // The correlation id simply repeats the object id.
        notification.setCorrelationId(objectId);
        notification.setObjectVersion(1);
        return notification;
    }
}
