/*
 * Exercises GtApiStep, which runs a reusable Karate scenario found through KarateExecution and
 * merges the parameters from the step text with the current data table row that CucumberDataCache
 * holds under "stepTableParameters". Results are read back as KarateExecution step variables. The
 * shared static cache is cleared after each test so that a row left by one test cannot feed the
 * next.
 */
package com.gw.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class GtApiStepTest {

  /**
   * Feature name and scenario Id joined by a dot; the createUser scenario declares the parameters
   * name and role.
   */
  private static final String STEP_ID = "UserSteps.createUser";

  @After
  public void clearCache() {
    CucumberDataCache.get().clear();
  }

  @Test
  public void runsStepWithParametersFromStepText() {
    runCreateUser(Map.of("name", "ann", "role", "admin"));
    assertEquals(Map.of("userName", "ann", "userRole", "admin"), KarateExecution.get().getStepVariables(STEP_ID));
  }

  @Test
  public void takesMissingParametersFromStepDataTableRow() {
    CucumberDataCache.get().put("stepTableParameters", new HashMap<>(Map.of("name", "bob", "role", "user")));
    // With no step text parameters, both values come from the table row.
    runCreateUser(Map.of());
    assertEquals("bob", KarateExecution.get().getStepVariable(STEP_ID, "userName"));

    // The step text supplies name and the row supplies role; the assertion shows that both sources
    // are combined.
    CucumberDataCache.get().put("stepTableParameters", new HashMap<>(Map.of("role", "guest")));
    runCreateUser(Map.of("name", "carl"));
    assertEquals(Map.of("userName", "carl", "userRole", "guest"), KarateExecution.get().getStepVariables(STEP_ID));
  }

  @Test
  public void refusesMismatchedParameterSets() {
    // Each call expects a 'Parameters Set Mismatch' message for createUser; the last three run
    // with a table row that holds only the undeclared key 'other'.
    assertMismatch("there is no data table", Map.of("name", "ann"));
    CucumberDataCache.get().put("stepTableParameters", new HashMap<>(Map.of("other", "x")));
    assertMismatch("in its data table (2)", Map.of("name", "ann"));
    assertMismatch("in its data table (3)", Map.of("name", "ann", "role", "admin", "age", 3));
    assertMismatch("passed in the step data table (0)", Map.of());
  }

  @Test
  public void failsWhenStepScenarioFails() {
    // A scenario whose match fails must surface as a RuntimeException naming the feature file, its
    // line, and the path, actual and expected values of the failed match.
    KarateScenario failing = KarateExecution.get().findExecutionScenario("UserSteps.failing");
    GtApiStep step = new GtApiStep(failing, Map.of());
    String message = assertThrows(RuntimeException.class, step::execute).getMessage();
    assertTrue(message, message.contains("UserSteps.feature:18 - path: $, actual: 1, expected: 2"));
  }

  private static void runCreateUser(Map<String, Object> stepTextParameters) {
    // Wraps the parameters in a HashMap so the step gets a mutable map rather than the immutable
    // Map.of result.
    new GtApiStep(KarateExecution.get().findExecutionScenario(STEP_ID), new HashMap<>(stepTextParameters)).execute();
  }

  private static void assertMismatch(String expected, Map<String, Object> stepTextParameters) {
    String message = assertThrows(RuntimeException.class, () -> runCreateUser(stepTextParameters)).getMessage();
    assertTrue(message, message.startsWith("Parameters Set Mismatch:  For scenario 'createUser'") && message.contains(expected));
  }
}
