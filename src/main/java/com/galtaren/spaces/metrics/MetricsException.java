/*
 * Checked exception for metrics processing that keeps the triggering exception as its cause.
 */
package com.galtaren.spaces.metrics;

public class MetricsException extends Exception{

  public MetricsException(String message, Exception ex){
    super(message, ex);
  }
}
