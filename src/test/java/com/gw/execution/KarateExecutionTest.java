/*
 * Tests KarateExecution's tracking of a First Order scenario: its Id and status, the variables and
 * responses of each reusable step run through GtApiStep, and the execution log built from step
 * parameters and any cached Cucumber metadata. The tracker is per thread, as the worker-thread
 * test shows. Each test resets the tracker and clears CucumberDataCache afterwards, because tests
 * on the same thread would otherwise see each other's state.
 */
package com.gw.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;

public class KarateExecutionTest {

  private static final String STEP_ID = "UserSteps.createUser";
  private final KarateExecution execution = KarateExecution.get();

  @After
  public void reset() {
    execution.resetExecutionTracker();
    CucumberDataCache.get().clear();
  }

  @Test
  public void tracksStepVariablesResponsesAndLog() {
    execution.setFirstOrderScenario("Orders.pizza");
    runCreateUser();
    assertEquals("ann", execution.getStepVariable(STEP_ID, "userName"));
    assertTrue(execution.stepVariableExists(STEP_ID, "userRole"));
    assertFalse(execution.stepVariableExists(STEP_ID, "userAge"));
    // Responses are stored per step Id, apart from the variables the step set.
    execution.setStepResponse(STEP_ID, Map.of("id", 7));
    assertEquals(Map.of("id", 7), execution.getStepResponse(STEP_ID));
    // With no cached Cucumber metadata, the log shows only the step Id and its parameters, written
    // as 'key : value' inside braces.
    assertEquals("Execution metadata:\n Step : " + STEP_ID + "\n Step Parameters : {name : ann, role : admin}\n",
        execution.getFirstOrderScenarioLog());
  }

  @Test
  public void logsCucumberMetadataWhenCached() {
    // Cached metadata adds feature, tags and scenario lines; the Step line then holds the step
    // text, and the reusable scenario's Id and names get lines of their own.
    CucumberDataCache.get().put("cucumberMetadata", Map.of("featureName", "Shop", "scenarioTags", "[@smoke]",
        "scenarioName", "Buy", "stepName", "a user exists"));
    runCreateUser();
    String log = execution.getFirstOrderScenarioLog();
    assertTrue(log, log.startsWith("Execution metadata:\n Feature : Shop\n Scenario Tags : [@smoke]\n Scenario Name : Buy\n Step : a user exists\n"
        + " Step Re-usable Scenario Id : " + STEP_ID + "\n Step Re-usable Scenario Names : [Create a user]"));
  }

  @Test
  public void tracksFirstOrderScenarioStatusUntilReset() {
    execution.setFirstOrderScenario("Orders.pizza");
    // A second call while a scenario is started is ignored, so the first Id stays.
    execution.setFirstOrderScenario("Orders.other");
    assertEquals("Orders.pizza", execution.getFirstOrderScenarioId());
    assertEquals(FirstOrderScenarioExecutionStatus.STARTED, execution.getFirstOrderScenarioStatus());
    execution.appendToFirstOrderScenarioExecutionLog("line");
    execution.resetExecutionTracker();
    assertEquals("", execution.getFirstOrderScenarioId());
    assertEquals(FirstOrderScenarioExecutionStatus.NONE, execution.getFirstOrderScenarioStatus());
    assertEquals("", execution.getFirstOrderScenarioLog());
  }

  @Test
  public void refusesUnknownStepsAndVariables() {
    execution.setFirstOrderScenario("Orders.pizza");
    // setStepVariable works only while a step runs through step(), so outside of one the call is
    // refused.
    assertMessage("only functional when a scenario/step is called using the step() function", () -> execution.setStepVariable(Map.of("a", 1)));
    assertMessage("Execution step with Id 'nope' not found.", () -> execution.getStepVariable("nope", "a"));
    runCreateUser();
    assertMessage("Variable 'userAge' was not set for step '" + STEP_ID + "'", () -> execution.getStepVariable(STEP_ID, "userAge"));
  }

  @Test
  public void tracksStepsInAThreadThatInheritsNoTrackingData() throws Exception {
    // A new thread starts with no tracking data of its own, so the Id and log read there come only
    // from the worker's own calls.
    FutureTask<String> worker = new FutureTask<>(() -> {
      KarateExecution workerExecution = KarateExecution.get();
      workerExecution.setFirstOrderScenario("Orders.pizza");
      workerExecution.setCurrentStep(STEP_ID, Map.of(), "Orders", List.of(), "Pizza");
      return workerExecution.getFirstOrderScenarioId() + workerExecution.getFirstOrderScenarioLog();
    });
    // The last argument, inheritThreadLocals false, keeps the worker from inheriting this thread's
    // inheritable thread-local values.
    new Thread(null, worker, "worker", 0, false).start();
    // No tags give 'N/A', and an empty parameter map gives no Step Parameters line.
    assertEquals("Orders.pizzaExecution metadata:\n Feature : Orders\n Scenario Tags : N/A\n Scenario Name : Pizza\n Step : " + STEP_ID + "\n",
        worker.get());
  }

  @Test
  public void logsStepTableParametersPassedWithoutPlainParameters() {
    // When the parameters hold only a stepTableParameters entry, the logged parameters come from
    // that row.
    execution.setCurrentStep(STEP_ID, Map.of("stepTableParameters", Map.of("name", "bob")), "Orders", List.of("@smoke"), "Pizza");
    String log = execution.getFirstOrderScenarioLog();
    assertTrue(log, log.endsWith("Step : " + STEP_ID + "\n Step Parameters : {name : bob}\n"));
  }

  private static void runCreateUser() {
    new GtApiStep(KarateExecution.get().findExecutionScenario(STEP_ID), new HashMap<>(Map.of("name", "ann", "role", "admin"))).execute();
  }

  private static void assertMessage(String expected, org.junit.function.ThrowingRunnable call) {
    String message = assertThrows(RuntimeException.class, call).getMessage();
    assertTrue(message, message.contains(expected));
  }
}
