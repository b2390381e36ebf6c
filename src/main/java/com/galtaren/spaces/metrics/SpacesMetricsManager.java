/*
 * Process-wide registry that passes each space value event to every registered metrics listener;
 * the holder class creates the instance on the first getInstance call.
 */
package com.galtaren.spaces.metrics;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.SpaceValueEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SpacesMetricsManager {

  private Log logger = LogFactory.getLog(SpacesMetricsManager.class);

  private Set<SpacesMetricsListener> allListeners = new CopyOnWriteArraySet<>();

  private static class InstanceHolder {
    private static SpacesMetricsManager instance = new SpacesMetricsManager();
  }

  private SpacesMetricsManager() {

  }

  public static SpacesMetricsManager getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * A listener's exception is logged and skipped so later listeners still get the event; the
   * copy-on-write set lets registration run during this loop without changing the pass in
   * progress.
   */
  public void handle(SpaceValueEvent sve) {
    for (SpacesMetricsListener current : allListeners) {
      try {
        current.process(sve);
      } catch (Exception ex) {
        logger.error("Error: processing event :" + sve + "for listener" + current, ex);
      }
    }

  }

  /**
   * Adding a listener already in the set has no effect.
   */
  public void registerListener(SpacesMetricsListener spacesMetricsListener) {
    allListeners.add(spacesMetricsListener);
  }
}
