/*
 * Runs one MetaspaceEventProcessor on its own thread over a four-slot ring. It checks that halt()
 * ends the thread even after the processor has suspended itself.
 */
package com.galtaren.spaces;

import static org.junit.Assert.*;

import com.lmax.disruptor.RingBuffer;

import org.junit.Test;

/**
 * The processor of a metaspace's ring buffer lane, run on its own.
 */
public class MetaspaceEventProcessorTest {

    @Test
    public void aProcessorHaltedWhileSuspendedStops() throws Exception {
        RingBuffer<SpaceValueEvent> ring = new RingBuffer<SpaceValueEvent>(SpaceValueEvent.getEventFactory(64, 1), 4);
        MetaspaceEventProcessor<SpaceValueEvent> processor = new MetaspaceEventProcessor<SpaceValueEvent>(ring,
                ring.newBarrier(), null, 0, 1, false, "halted");
        Thread thread = new Thread(processor);
        thread.start();
        while (!processor.isRunning()) {
            Thread.sleep(10);
        }
        // Suspending at the current cursor, with nothing published, makes isRunning turn false;
        // the loop below waits for that.
        processor.setSuspendeSequence(ring.getCursor());
        while (processor.isRunning()) {
            Thread.sleep(10);
        }
        processor.halt();
        // The join is bounded, so if halt did not end the suspended thread, the test fails after
        // five seconds instead of hanging.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
