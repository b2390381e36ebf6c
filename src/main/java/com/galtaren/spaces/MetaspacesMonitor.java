/*
 * Runs monitor agents on one shared scheduled thread and records them so that they can be stopped
 * together. init builds the executor once per cycle, and scheduleWithFixedDelay queues an agent
 * and remembers it. shutDown cancels the executor, stops each agent and waits for termination,
 * then clears the flag so a later init builds a fresh executor.
 */
package com.galtaren.spaces;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.monitor.MonitorAgent;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MetaspacesMonitor {

    /**
     * With one thread, agents run one at a time, so a slow agent delays the next runs of the
     * others.
     */
    private final int FIXED_THREADPOOL_SIZE = 1;
    private ScheduledExecutorService executorService;
    private Log logger = LogFactory.getLog(MetaspacesMonitor.class);
    private final Set<MonitorAgent> monitorTasks = Collections.newSetFromMap(new ConcurrentHashMap<MonitorAgent, Boolean>());
    private AtomicBoolean initialized = new AtomicBoolean(false);

    private MetaspacesMonitor() {
    }

    public synchronized void init() {
        if (!initialized.get()) {
            logger.info("Initializing MetaspacesMonitor");
            executorService = Executors.newScheduledThreadPool(FIXED_THREADPOOL_SIZE);
            initialized.set(true);
        }
    }

    private static class HOLDER {
        static MetaspacesMonitor INSTANCE = new MetaspacesMonitor();
    }

    public static MetaspacesMonitor getInstance() {
        return HOLDER.INSTANCE;
    }

    /**
     * Calling this before init throws NullPointerException, because the executor has not been
     * created yet. Synchronized with init and shutDown, so no agent is scheduled on an executor
     * being replaced.
     */
    public synchronized void scheduleWithFixedDelay(MonitorAgent monitorTask, long initDelay, long delay, TimeUnit timeUnit) {
        executorService.scheduleWithFixedDelay(monitorTask, initDelay, delay, timeUnit);
        monitorTasks.add(monitorTask);
    }
    
    public synchronized void shutDown() {
        logger.info("MetaspacesMonitor.shutDown() called");
        // shutdownNow cancels the repeating schedules and interrupts a running agent before each
        // agent is told to stop.
        executorService.shutdownNow();
        for(MonitorAgent task: monitorTasks) {
            task.stop();
        }
        monitorTasks.clear();
        // Waits until running tasks have finished, so a later init never runs beside them.
        while(!executorService.isTerminated()) {
            // An interrupt is swallowed and the wait continues until the executor terminates.
            try {
                logger.info("Waiting for executor service to shutdown!");
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        initialized.set(false);
    }
}
