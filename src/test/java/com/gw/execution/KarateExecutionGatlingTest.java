/*
 * Checks that in a load test, flagged by the isLoadTest system property, step variables are kept
 * out of the First Order scenario log and are handed to GatlingDataContainer when the execution
 * tracker is reset.
 */
package com.gw.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs in a JVM of its own (see the pom): KarateExecutionHelper reads isLoadTest once.
 */
public class KarateExecutionGatlingTest {

  @BeforeClass
  public static void loadTest() {
    // Set before any test touches KarateExecution, because the flag is read only once.
    System.setProperty("isLoadTest", "true");
  }

  @Test
  public void handsStepVariablesToGatlingAtResetWithoutLog() {
    KarateExecution execution = KarateExecution.get();
    assertTrue(execution.isGatling());
    new GtApiStep(execution.findExecutionScenario("UserSteps.createUser"), new HashMap<>(Map.of("name", "gus", "role", "load"))).execute();
    assertEquals("", execution.getFirstOrderScenarioLog());
    execution.resetExecutionTracker();
    assertEquals("gus", GatlingDataContainer.get().get("userName"));
    assertEquals("load", GatlingDataContainer.get().get("userRole"));
  }
}
