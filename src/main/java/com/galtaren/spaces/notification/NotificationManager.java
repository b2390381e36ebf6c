/*
 * A singleton that wires the notification pipeline together and runs each notification through
 * preprocessing and its subscribed handlers. start loads the transport class named in the
 * configuration, builds the Ringbuffer and the byte-buffer pool, and starts the transport with
 * that ring; notify stamps each notification and publishes it to the ring as a SEND event.
 * subscribe records handlers per Filter, and newNotifierThreadPool sizes the handler pool from
 * those subscriptions, so it must run after subscribing and before packageHandle is reached.
 * packageHandle runs the optional preprocessor, then for each matching filter runs the handlers on
 * the pool and blocks until all of them finish. shutdown stops the ring, the transport and the
 * pool, and clears every subscription.
 */
package com.galtaren.spaces.notification;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages Notification sender, receiver and subscribers
 * 
 */
public class NotificationManager {

  private static final Log LOG = LogFactory.getLog(NotificationManager.class);

  /**
   * Length of one wait round in packageHandle; after each round that ends with handlers still
   * running, the names of those handlers are logged and the wait starts again.
   */
  private static final int ALL_HANDLERS_DONE_MAX_WAIT_SECONDS = 30;

  private NotificationTransport notificationTransport = null;

  private Ringbuffer ringbuffer = null;

  /**
   * A filter is looked up in subscribe by equals in a linear scan; its handler set is a plain
   * HashSet that subscribe adds to.
   */
  private ConcurrentHashMap<Filter, Set<NotificationHandler>> handlerFilterMap =
      new ConcurrentHashMap<Filter, Set<NotificationHandler>>();

  // Specify handlerGroupName mapping only where you
  // want a post processing subscriber to NOT be called multiple times when repeat Notifications
  // created
  private ConcurrentHashMap<NotificationHandler, String> handlerGroupNameMap =
      new ConcurrentHashMap<NotificationHandler, String>();

  /**
   * Copied from the configuration in start; multiplied by handlerCount to size the notifier pool.
   */
  private int numberOfQueueSets;
  /**
   * Counts (filter, handler) pairs, not distinct handlers: one handler subscribed under two
   * filters adds 2.
   */
  private int handlerCount;
  private ExecutorService notifierThreadPool = null;
  /**
   * Read without the lock at the top of start; set in start and cleared in shutdown.
   */
  private volatile boolean initialized;
  /**
   * Checked without the lock in notify and shutdown, so shutdown returns at once on a second call.
   */
  private AtomicBoolean shutDown = new AtomicBoolean(false);
  /**
   * Resolved once when the class loads and written into every notification passed to notify.
   */
  public static String LOCAL_HOST_NAME;
  // For testing only
  private boolean shutDownTest = false;

  /**
   * Kept so that preProcess can read the retry sleep interval.
   */
  private Configuration configuration;

  /**
   * Optional; when null, preprocessing and the complete-object check in packageHandle are both
   * skipped.
   */
  NotificationPreProcessor notificationPreProcessor;

  static {
    try {
      // On UnknownHostException the fixed name in the catch block is used, so the field is never
      // left null.
      InetAddress localMachine = InetAddress.getLocalHost();
      LOCAL_HOST_NAME = localMachine.getHostName();
    } catch (UnknownHostException uhe) {
      LOCAL_HOST_NAME = "LOCALHOST";
    }
  }

  private NotificationManager() {}

  /**
   * The holder class is loaded, and the instance built, only on the first getInstance call.
   */
  private static class NotificationManagerHolder {
    private static NotificationManager INSTANCE = new NotificationManager();
  }

  public static NotificationManager getInstance() {
    return NotificationManagerHolder.INSTANCE;
  }

  /**
   * When true, notify keeps publishing after shutdown instead of throwing.
   */
  public void setShutDownTest(boolean shutDownTest) {
    this.shutDownTest = shutDownTest;
  }

  /**
   * Start Notification Manager. It should be started only once After stopping, user should
   * invoke @see newNotifierThreadPool if raw Notifications are needed.
   */
  @SuppressWarnings("unchecked")
  public void start(Configuration config) throws ClassNotFoundException, IllegalAccessException,
      InstantiationException {

    // Returns early if already started; shutdown clears this flag, so start can run again after
    // it.
    if (initialized) {
      LOG.warn("Attempt made to reinitialize NotificationManger. Recommended usage is "
          + " stop() and then stat(config). Will return");
      return;
    }
    LOG.info("Initialising NotificationManager with: " + config.toString());
    // Builds everything under the instance lock, the same lock shutdown takes, so the two do not
    // interleave their steps.
    synchronized (this) {
      this.configuration = config;
      NotificationEventhandler handler = new NotificationEventhandler( this);
      this.ringbuffer =
          new Ringbuffer(handler, config.getBufferSize(), config.getNumberOfSenders());
      // The pool holds twice as many buffers as ring slots, each twice the configured message
      // size.
      ByteBufferObjectPool.getInstance().initialize( config.getBufferSize()*2,
          2*config.getMessageSize());
     
      // The class is loaded and initialized through the thread's context class loader; a missing
      // class or failing constructor propagates to the caller and leaves initialized false.
      Class<? extends NotificationTransport> configClass =
          (Class<? extends NotificationTransport>) Class.forName(config.getDriverClassName(), true,
              Thread.currentThread().getContextClassLoader());

      // Requires an accessible no-argument constructor.
      this.notificationTransport = configClass.newInstance();
      this.numberOfQueueSets = config.getNumberOfQueueSets();
      // The transport gets the ring built above; initialized is set only after this returns
      // without throwing.
      this.notificationTransport.start(config, ringbuffer);
      initialized = true;
      shutDown.set(false);
    }
  }

  /**
   * Does nothing while a pool exists; shutdown sets the field back to null so a later call builds
   * a new one.
   */
  public void newNotifierThreadPool() {
    if (this.notifierThreadPool != null) {
      return;
    }

    // Uses handlerCount as of this call, so subscriptions added later do not grow the pool.
    // Example: 4 queue sets and 3 subscriptions give 12 threads. If either factor is 0,
    // newFixedThreadPool throws IllegalArgumentException.
    int nThreads = this.numberOfQueueSets * this.handlerCount;
    notifierThreadPool =
        Executors.newFixedThreadPool(nThreads, new ThreadFactory() {
          private volatile int threadNum;

          @Override
          public Thread newThread(Runnable r) {
            // Threads are named Notifier1, Notifier2 and so on; Notifier.run prefixes this name
            // with the publishing thread's name while a handler runs.
            threadNum++;
            return new Thread(r, "Notifier" + threadNum);
          }
        });

    if (LOG.isDebugEnabled())
      LOG.debug("notifierThreadPool created with " + nThreads
          + " threads pre-allocated (" + this.numberOfQueueSets + " queueSets * "
          + this.handlerCount + " subscribers)");
  }

  /**
   * Stop Notification Manager. All Notification Subscribers are cleared and thread pool terminated
   * This should only be called when caller is confident that no Notifications will get published
   * later Otherwise publish can fail with unpredictable results
   */
  public void shutdown() {
    // Quick exit on a repeat call.
    if (shutDown.get() == true) {
      return;
    }
    synchronized (this) {
      // Stopping the ring first makes later publish calls throw, before the transport and the
      // handler pool go away.
      if (this.ringbuffer != null) {
        this.ringbuffer.shutdown();
      }
      if (this.notificationTransport != null) {
        this.notificationTransport.shutdown();
      }
      if (this.notifierThreadPool != null) {
        LOG.info("Shutting down notifierThreadPool");
        NotificationUtil.threadPoolShutdown(this.notifierThreadPool);
        this.notifierThreadPool = null;
      }
      // Group names are cleared along with subscriptions, so handlers must subscribe again after a
      // restart.
      this.handlerFilterMap.clear();
      this.handlerGroupNameMap.clear();

      initialized = false;
      shutDown.set(true);
    }
  }

  /**
   * Publish given Notification to the ring buffer
   * 
   * @param notification
   * @throws NotificationException
   */
  public void notify(Notification notification) throws NotificationException {

    // Set even when the notification is rejected just below.
    notification.setServerName(LOCAL_HOST_NAME);

    // Requires start to have run, because the ring is created there.
    if (!shutDownTest && shutDown.get() == true) {
      LOG.error("Notification received at shutdown, it will be dropped. " + notification.toString());
      throw new NotificationException("Notification not processed, system shutting down");
    }

    // This insert time is the baseline for every duration that
    // NotificationPerformanceMetrics.getMetrics reports.
    notification.getPerformanceMetrics().setRingBufferInsertTime(System.currentTimeMillis());
    this.ringbuffer.publish(notification, NotificationEvent.Type.SEND);
  }

  public void subscribe(Filter filter, NotificationHandler handler) {
    subscribe(filter, null, handler);
  }

  /**
   * Specify handlerGroupName mapping only where you want a post processing subscriber to NOT be
   * called multiple times when repeat Notifications created. For this API, specify all async
   * subscribers with a null handlerGroupName, and then specify a repeat handlerGroupName.
   * Currently, a handler can belong to only one handlerGroup If in future it needs to be in
   * multiple, please send PR with the addition of groupNames to a list, and change the logic in
   * packageHandle()
   */
  public void subscribe(Filter filter, String handlerGroupName, NotificationHandler handler) {

    String prevHandlerGroupName;
    String handlerClassSimpleName = handler.getClass().getSimpleName();
    // The first group name given for a handler wins; a different name later is logged as an error,
    // but the handler is still added to the filter below under its first group.
    if (handlerGroupName != null) {
      prevHandlerGroupName = this.handlerGroupNameMap.get(handler);
      if (prevHandlerGroupName == null) {
        this.handlerGroupNameMap.put(handler, handlerGroupName);
        LOG.info("Using " + handlerClassSimpleName + " subscriber" + " only in "
            + handlerGroupName + " handler group");
      } else if (!prevHandlerGroupName.equals(handlerGroupName)) {
        LOG.error(handlerClassSimpleName + " subscriber" + " is already in " + prevHandlerGroupName
            + " handler group, cannot be added to " + handlerGroupName + " handler group");
      }
    }

    boolean found = false;
    Set<NotificationHandler> handlers = null;
    // Matches by equals on the key rather than by a hash lookup.
    for (Map.Entry<Filter, Set<NotificationHandler>> entry : this.handlerFilterMap.entrySet()) {
      if (entry.getKey().equals(filter)) {
        found = true;
        handlers = entry.getValue();
        break;
      }
    }
    // A first-time filter gets a new empty handler set.
    if (!found) {
      handlers = new HashSet<NotificationHandler>();
      this.handlerFilterMap.put(filter, handlers);
    }

    // Handler sets depend on the handler's equals and hashCode, so a repeat subscription of the
    // same handler to the same filter is logged and not counted.
    if (!handlers.contains(handler)) {
      handlers.add(handler);
      LOG.info("Added " + handlerClassSimpleName + " subscriber" + " for " + filter.toString());

      this.handlerCount++;
    } else {
      // Should not add same handler more than once. This is a deliberate decision
      LOG.error(handlerClassSimpleName + " subscriber was already added for " + filter.toString());
    }
  }
  
 
  public NotificationTransport getNotificationTransport() {
    return notificationTransport;
  }

  public void packageHandle(Notification notification) {
    NotificationPerformanceMetrics performanceMetrics = notification.getPerformanceMetrics();
    performanceMetrics.setPreProcessStartTime( System.currentTimeMillis());
    // May block in the retry loop of preProcess until the preprocessor succeeds.
    preProcess( notification);
    // With a preprocessor set, a notification that still has no complete object is dropped: no
    // handler runs and no handler times are recorded.
    if(notificationPreProcessor!=null && (notification.getCompleteObject()==null)){
        LOG.error("Unable to retrieve completed object from PreProcessor, will drop this message "+ notification);
        return;
    }
    // The method name on the metrics object is misspelled as "se"; it still sets the all-handlers
    // start time.
    performanceMetrics.seAllHandlersStartTime(System.currentTimeMillis());
    // Invoke the specific handlers which will process this type of message and configured
    for (Map.Entry<Filter, Set<NotificationHandler>> entry : this.handlerFilterMap.entrySet()) {
      // Each filter entry is handled in turn; a notification matching several filters goes through
      // their handler groups one after another.
      if (!entry.getKey().match(notification))
        continue;
      
      Set<NotificationHandler> handlers = entry.getValue();
      if (handlers.size() == 0)
        continue;

      // Captured on the calling thread so each Notifier can label its pool thread with it.
      String threadName = Thread.currentThread().getName();
      Set<Notifier> notifiers = new HashSet<Notifier>();
      for (Iterator<NotificationHandler> it = handlers.iterator(); it.hasNext();) {
        NotificationHandler handler = it.next();
        // A handler with a group name runs only when the notification's handler group equals that
        // name; a handler without one runs for every matching notification.
        if (!this.handlerGroupNameMap.isEmpty()) {
          String handlerGroupName = this.handlerGroupNameMap.get(handler);
          // If this subscriber was specified with a specific handlerGroupName, must match
          if (handlerGroupName != null && !handlerGroupName.equals(notification.getHandlerGroup()))
            continue;
        }
        // Notifier does not override equals, so each new instance is a separate set element.
        notifiers.add(new Notifier(handler, notification, threadName));
      }
      int notifiersCount = notifiers.size();
      if (notifiersCount == 0)
        continue;

      // One latch per filter entry, counted down once by each Notifier in its finally block.
      CountDownLatch allHandlersDone = new CountDownLatch(notifiersCount);
      for (Notifier notifier : notifiers) {
        notifier.setCountDownLatch(allHandlersDone);
        // Handlers run on the thread-pool rather than the current thread; handlers can choose
        // to finish synchronously if this synchronous wait is needed
        notifierThreadPool.execute(notifier);
      }

      // Must wait for all handlers for this particular notification to finish their work before
      // going to the next matching handler entry
      while (true) {
        try {
          // Waits in 30-second rounds with no overall limit, so one handler that never returns
          // blocks this thread for good.
          if (allHandlersDone.await(ALL_HANDLERS_DONE_MAX_WAIT_SECONDS, TimeUnit.SECONDS) == true) {
            break;
          }
          // Possibly a handler stuck in a thread that will never cease execution
          String notDoneHandlers = getNotDoneHandlers(notifiers);
          if (notDoneHandlers != null) {
            LOG.warn("Waited " + ALL_HANDLERS_DONE_MAX_WAIT_SECONDS + " seconds, still "
                + allHandlersDone.getCount() + " handlers ("
                + notDoneHandlers + ") are not done, will keep on waiting again");
          }
        } catch (InterruptedException e) {
          // The interrupt is logged and the wait resumes; since await clears the interrupt status
          // when it throws, the status is not restored.
          String notDoneHandlers = getNotDoneHandlers(notifiers);
          if (notDoneHandlers != null) {
            LOG.info("Interrupted while waiting for " + notDoneHandlers
                + " to finish, will keep on waiting!");
          }
        }
      }
    }
    // Recorded only when the notification was not dropped earlier.
    performanceMetrics.setAllHandlersEndTime(System.currentTimeMillis());
  }

  /**
   * Returns the names of the handlers still running, separated by spaces, such as "A B", or null
   * when all have finished.
   */
  private String getNotDoneHandlers(Set<Notifier> notifiers) {
    boolean found = false;
    String handlerNames = "";
    for (Notifier notifier : notifiers) {
      String handlerNameIfNotDone = notifier.getHandlerNameIfNotDone();
      if (handlerNameIfNotDone != null) {
        handlerNames += handlerNameIfNotDone + " ";
        found = true;
      }
    }
    if (!found)
      return null;
    return handlerNames.trim();
  }
  
  private void preProcess( Notification notification){
      
      if( notificationPreProcessor==null)
          return;
      
      
      try{
       notificationPreProcessor.preProcess(notification);           
      }catch (Exception e) {
          LOG.error("Got error during notification preProcess", e);
          // Only IOException and RuntimeException subtypes start the retry loop; any other
          // exception is logged and the method returns, leaving packageHandle's complete-object
          // check to decide.
          if(IOException.class.isAssignableFrom(e.getClass())||
                  RuntimeException.class.isAssignableFrom(e.getClass())){
              
              LOG.error("Need to cycle in preProcess until the object is retrieved");
              
              boolean isException = true;
              // The first retry sleeps for the configured interval; the interval doubles after
              // each sleep and goes back to the base once it exceeds 5000 ms. Example: with a base
              // of 1000 the sleeps are 1000, 2000, 4000, then 8000 is over 5000, so the next sleep
              // is 1000 again.
              int sleepTime = configuration.getExceptionSleepInterval();
              do{
                  if(sleepTime > 5000){
                      sleepTime = configuration.getExceptionSleepInterval();
                  }
                  try {
                      Thread.sleep(sleepTime);
                      sleepTime = sleepTime + sleepTime ;
                  } catch (InterruptedException ex) {
                      LOG.error("Sleeping thread interrupted, quiting infinite loop",ex);
                      // An interrupt during the sleep ends the retries.
                      return;
                  }
                  LOG.error("Reattempting preProcess for notification" + notification);
                  isException = true;
                  try{
                       // isException goes false only when this call returns normally, which ends
                       // the loop.
                       notificationPreProcessor.preProcess(notification);                       
                       isException = false;  
                  }catch (NullPointerException npe) {
                    // Although a NullPointerException is a RuntimeException, on a retry it stops
                    // the loop instead of retrying.
                    LOG.error("Got a npe,will break off "+notification,npe);
                      return;
                  }
                  catch (Exception ex) {
                      LOG.error("Got Error during reattempt", ex);              
                      // Other IOException and RuntimeException types keep the loop going; any
                      // other exception ends it.
                      if(IOException.class.isAssignableFrom(ex.getClass())||
                              RuntimeException.class.isAssignableFrom(ex.getClass())){
                          
                      }else{
                        LOG.error("Breaking Off from infinite wait, no exception from preProcess" +
                                      " to be Processed");
                          return;
                      }
                  }
              }while(isException);
              LOG.warn("Breaking Off from infinite wait, preProcess executed successfully");
              return;
          } 
      }      
             
  }
  
  public NotificationPreProcessor getNotificationPreProcessor() {
    return notificationPreProcessor;
  }

  public void setNotificationPreProcessor(
      NotificationPreProcessor notificationPreProcessor) {
    this.notificationPreProcessor = notificationPreProcessor;
  }

  /**
   * Runs one handler for one notification on a pool thread and signals the waiting packageHandle
   * through the shared latch.
   */
  private class Notifier implements Runnable {

    private final NotificationHandler handler;
    private final Notification notification;
    private final String parentThreadName;

    /**
     * Must be set before the Notifier is submitted; packageHandle sets it just before execute.
     */
    private CountDownLatch countDownLatch;
    /**
     * Volatile because packageHandle reads it from the waiting thread while the handler may still
     * be running.
     */
    private volatile boolean done = false;

    private Notifier(NotificationHandler handler, Notification notification, String parentThreadName) {
      this.handler = handler;
      this.notification = notification;
      this.parentThreadName = parentThreadName;
    }

    @Override
    public void run() {
      String origThreadName = Thread.currentThread().getName();
      // The pool thread carries the publishing thread's name for the handler's duration and gets
      // its own name back in finally.
      Thread.currentThread().setName(parentThreadName + "-" + origThreadName);

      try {
        // Track how long processors take of itself
        long handlerStartTime = 0L;
        // Timing is taken only when debug logging is on; elapsed nanoseconds are divided by 1000
        // to report microseconds.
        if (LOG.isDebugEnabled()) {
          handlerStartTime = System.nanoTime();
        }

        this.handler.handle(this.notification);

        if (LOG.isDebugEnabled()) {
          LOG.debug(this.handler.getClass().getSimpleName() + " took "
              + ((System.nanoTime() - handlerStartTime) / 1000) + " microsec to handle "
              + this.notification.toString());
        }
      } finally {
        // Runs even when the handler throws, so a failing handler cannot leave packageHandle
        // waiting on the latch.
        this.countDownLatch.countDown();
        this.done = true;
        Thread.currentThread().setName(origThreadName);
      }
    }

    public void setCountDownLatch(CountDownLatch latch) {
      this.countDownLatch = latch;
    }

    /**
     * Returns the handler's simple class name while the handler is still running, and null once
     * run has finished.
     */
    public String getHandlerNameIfNotDone() {
      if (this.done) {
        return null;
      }
      return this.handler.getClass().getSimpleName();
    }
  }
}
