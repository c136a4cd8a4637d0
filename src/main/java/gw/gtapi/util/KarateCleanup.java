package gw.gtapi.util;

import com.intuit.karate.core.ScriptBridge;

public class KarateCleanup {

  private static final String RETAIN_VARIABLES_TAG = "retainVars";

  /**
   * A scenario tagged retainVars keeps both its vars and its bindings for the scenarios that
   * follow.
   */
  public static void cleanUpAfterScenario(ScriptBridge karate) {
    // Clear the karate variables and bindings after the scenario unless the scenario asks to retain them
    if (!karate.getContext().tags.contains(RETAIN_VARIABLES_TAG)) {
      karate.getContext().vars.clear();
      karate.getContext().bindings.clear();
    }
  }

}
