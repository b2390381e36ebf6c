/*
 * Handler timing: a settable total time plus metric strings, either overall or for one
 * notification.
 */
package com.galtaren.spaces.notification;

public interface NotificationHandlerPerformanceMetrics
{
    public long getTotalTime();
	public void setTotalTime(long totalTime);
    public String getMetrics(Notification notify);
    public String getMetrics();
}
