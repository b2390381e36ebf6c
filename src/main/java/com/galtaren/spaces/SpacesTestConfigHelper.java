package com.galtaren.spaces;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

/**
 *  This class is  just to be used for testing in a local environment where we can get a hidden api to be injected
 *  so that we can tune various params to trigger various error conditions. DO_NOT_USE_THIS_IN_REAL_DEPLOYMENTS 
 *  
 *  If we use this in real deployments an error will be logged every time it is used as a precaution.
 */
public class SpacesTestConfigHelper {

    /**
     * Log output goes under the RingBufferBasedMetaspaceV2 category, not this class.
     */
    private static Log logger = LogFactory.getLog(RingBufferBasedMetaspaceV2.class);
    /**
     * An inline inner class to implement a singleton
     */
    private static class SingletonHolder {

        /**
         * The holder class delays creating the instance until getInstance is first called, and
         * class loading makes that thread-safe.
         */
        private static final SpacesTestConfigHelper instance = new SpacesTestConfigHelper();
    }

    private SpacesTestConfigHelper() {
    }

    public static SpacesTestConfigHelper getInstance() {
        return SingletonHolder.instance;
    }
    
    
    /**
     * Writes a static field shared by every metaspace in the JVM, and logs an error on every call.
     */
    public void setSkipVersionOnRingBuffer(long skipVersion) {
        logger.error("SpacesTestConfigHelper.setSkipVersionOnRingBuffer setting skipVersion to:" + skipVersion);
        RingBufferBasedMetaspaceV2.versionToSkip = skipVersion;
    }

    public long getSkipVersionOnRingBuffer() {
        logger.error("SpacesTestConfigHelper.getSkipVersionOnRingBuffer getting skipVersion:" + RingBufferBasedMetaspaceV2.versionToSkip);
        return RingBufferBasedMetaspaceV2.versionToSkip;
    }

    /**
     * Sets a static delay read by event processors; this affects all processors in the JVM.
     */
    public void setProcessingDelayOnProcessor(long processorDelay) {
        logger.error("SpacesTestConfigHelper.setProcessingDelayOnProcessor setting processing delay to:" + processorDelay);
        MetaspaceEventProcessor.processingDelay = processorDelay;
    }

    public long getProcessingDelayOnProcessor() {
        logger.error("SpacesTestConfigHelper.getProcessingDelayOnProcessor getting processing delay:" + MetaspaceEventProcessor.processingDelay);
        return MetaspaceEventProcessor.processingDelay;
    }

}
