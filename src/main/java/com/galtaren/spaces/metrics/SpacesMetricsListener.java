/*
 * Callback that processes one space value event and may fail with a MetricsException.
 */
package com.galtaren.spaces.metrics;

import com.galtaren.spaces.SpaceValueEvent;

public interface SpacesMetricsListener {

  void process(SpaceValueEvent sve) throws MetricsException;
}
