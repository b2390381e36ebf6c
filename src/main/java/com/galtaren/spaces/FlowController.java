/*
 * Throttles a caller by the gap between a requested index and a shared current index. await walks
 * a linked chain of Throttle steps in order; each step whose bound exceeds the gap waits on the
 * Future, and if none completes it the caller sleeps and starts over. When disabled,
 * setCurrentIndex is ignored and await marks the future done at once.
 */
package com.galtaren.spaces;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.concurrent.DefaultSpaceFuture;
import com.galtaren.spaces.concurrent.Future;
import com.lmax.disruptor.util.PaddedAtomicLong;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FlowController {

    private static Log log = LogFactory.getLog(FlowController.class);

    /**
     * Padded against false sharing; written by setCurrentIndex, read by each await.
     */
    private PaddedAtomicLong currentIndex = new PaddedAtomicLong(0);

    private Throttle head;

    private long sleepTime = 50;
    /**
     * The no-argument constructor builds a chain but leaves this false, so only the config
     * constructor enables throttling.
     */
    private boolean enabled = false;


    public FlowController() {
        head = new Throttle(100, 0);
        Throttle t = head;
        t.next = new Throttle(1000, 10);

        t = t.next;
        t.next = new Throttle(2000, 50);

        t = t.next;
        t.next = null;

    }

    /**
     * Pairs level i with timeout i: "100:1000" and "0:10" give steps 100/0 and 1000/10 with
     * sleepTime 10. A null setting, a non-numeric entry or fewer timeouts than levels throws and
     * leaves the controller disabled.
     */
    public FlowController(MetaspaceConfig config) {
        enabled = false;

        try {
            String throttleLevel = config.getThrottleLevels();
            String throttleTimeouts = config.getThrottleTimeouts();

            String levels[] = throttleLevel.split(":");
            String timeouts[] = throttleTimeouts.split(":");

            if ((levels.length == 0) || (timeouts.length == 0)) {
                enabled = false;
            } else {
                log.info(throttleLevel + " - " + throttleTimeouts);

                int k = 0;
                Throttle t = null;
                for (String level : levels) {
                    if (head == null) {
                        head = new Throttle(Integer.parseInt(level), Long.parseLong(timeouts[k]));
                        t = head;
                    } else {
                        t.next = new Throttle(Integer.parseInt(level), Long.parseLong(timeouts[k]));
                        t = t.next;
                    }
                    k++;
                }
                // t is the last step built, so its wait becomes the pause between retry rounds.
                sleepTime = t.waitTime;
                enabled = true;
            }
        } catch (Exception ex) {
            enabled = false;
        }

        if (enabled) {
            log.info("FlowController is " + enabled);
        }
    }

    public void setCurrentIndex(long l) {
        if (enabled) {
            currentIndex.set(l);
        }
    }

    /**
     * With the default chain, a gap of 50 completes at once; a gap of 500 skips the first step,
     * then waits 10 ms and, if still open, 50 ms. The future must be a DefaultSpaceFuture, since
     * it is cast to mark completion.
     */
    public void await(Future future, long value) throws TimeoutException, InterruptedException {
        if (enabled) {
            long indexDiff = Math.abs(value - currentIndex.get());

            Throttle t = head;
            while (t != null) {
                if (t.rangeOk(indexDiff)) {
                    t.wait(future);
                }
                if (future.isDone()) {
                    return;
                }
                t = t.next;
            }
            // Retrying re-reads currentIndex, so a moved index can bring the gap into a step's
            // range.
            if (!future.isDone()) {
                log.info("Sleeping .......... ");
                Thread.sleep(sleepTime);

                await(future,value);
            }
        } else {
            ((DefaultSpaceFuture) future).setDone();
        }
    }

    private class Throttle {

        int requests;
        long waitTime;
        Throttle next;

        public Throttle(int requests, long time) {
            this.requests = requests;
            waitTime = time;
            log.info("Throttle Created for " + requests + ", " + time);
        }


        public boolean rangeOk(long indexDiff) {
            return indexDiff < requests;
        }

        /**
         * A zero wait marks the future done rather than waiting, letting the request straight
         * through.
         */
        public void wait(Future future) throws TimeoutException, InterruptedException {

            if (waitTime == 0) {
                ((DefaultSpaceFuture) future).setDone();
            } else {
                future.await(waitTime, TimeUnit.MILLISECONDS);
            }
        }
    }
}
