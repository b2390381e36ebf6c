/*
 * Adapts a metaspace to the monitor agent contract: each run asks it to refresh the status of its
 * transaction log files, and stop does nothing.
 */
package com.galtaren.spaces;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.monitor.MonitorAgent;
import com.galtaren.spaces.spi.TransactionSupport;

/**
 * Monitor agent which refreshes the status of the transaction log files of a metaspace.
 */
public class MetaspaceErrorMonitorAgent implements MonitorAgent {

    private static Log logger = LogFactory.getLog(MetaspaceErrorMonitorAgent.class);
    private TransactionSupport metaspace;
    private String metaspaceName;

    public MetaspaceErrorMonitorAgent(Metaspace metaspace) {
        this.metaspaceName = metaspace.getMetspaceName();
        // The cast requires the given metaspace to also implement TransactionSupport; otherwise
        // construction fails with a ClassCastException after the name has been read.
        this.metaspace = (TransactionSupport) metaspace;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtaren.spaces.monitor.MonitorAgent#run()
     */
    @Override
    public void run() {
        try {
            metaspace.refreshLogFileStatus();
        }
        catch (Exception ex) {
            // Only the metaspace name is logged, not the exception, and nothing propagates out of
            // run.
            logger.error("ERROR: refreshing Transaction Logs for metaspace" + metaspaceName);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtaren.spaces.monitor.MonitorAgent#stop()
     */
    @Override
    public void stop() {
    }

}
