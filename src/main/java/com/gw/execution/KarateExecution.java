package com.gw.execution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Provides Karate scenario execution functions, data and log.
 * Functions include:
 *  1. Finds and manages the Karate scenarios and features to use for execution.
 *  2. Sets the current scenario for execution.
 *  3. Sets and clears tracking data used in the scenario log.
 */
@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class KarateExecution {
  //****** Private class variables.
  private static KarateExecution executionInstance;
  /**
   * Assigned only by the private constructor, so it stays null until get() first runs.
   */
  private static KarateExecutionHelper helper;

  //****** Scenario properties (one value/list per thread within a First Order Scenario).
  private static final InheritableThreadLocal<String> firstOrderScenarioId = new InheritableThreadLocal<>();
  /**
   * InheritableThreadLocal gives a child thread the parent's references when the thread is
   * created. Lists that exist before a child starts are therefore shared with that child, not
   * copied.
   */
  private static final InheritableThreadLocal<FirstOrderScenarioExecutionStatus> firstOrderScenarioStatus = new InheritableThreadLocal<>();
  private static final InheritableThreadLocal<List<KarateExecutionStep>> firstOrderScenarioExecutionSteps = new InheritableThreadLocal<>();
  private static final InheritableThreadLocal<List<String>> firstOrderScenarioExecutionLog = new InheritableThreadLocal<>();
  private static final InheritableThreadLocal<KarateExecutionStep> currentExecutionStep = new InheritableThreadLocal<>();


  //*************************************************************************
  //  Public methods.
  //*************************************************************************

  //****** Class instantiation.
  private KarateExecution() {
    helper = KarateExecutionHelper.get();
  }

  /**
   * Sets up this thread's tracking state on its first call. A thread must pass through get()
   * before the list-based methods, or those methods meet null lists. currentExecutionStep is left
   * null here.
   */
  public static KarateExecution get() {
    if (firstOrderScenarioId.get() == null) {
      firstOrderScenarioId.set("");
      firstOrderScenarioStatus.set(FirstOrderScenarioExecutionStatus.NONE);
      firstOrderScenarioExecutionSteps.set(new ArrayList<>());
      firstOrderScenarioExecutionLog.set(new ArrayList<>());
    }
    if (executionInstance == null)
      executionInstance = new KarateExecution();
    return executionInstance;
  }


  //****** Karate feature file methods.
  public void setKarateFeatureFilesPath(String featureFilesPath) {
    helper.setKarateExecutionFeatureFilesPath(featureFilesPath);
  }


  //****** Karate scenario file methods.
  public KarateScenario findExecutionScenario(String featureAndScenarioId) {
    return helper.findKarateExecutionScenario(featureAndScenarioId, KarateExecutionHelper.SearchBy.ID);
  }


  //****** Execution instance status methods.
  /**
   * Check whether KarateExecution instance has been initialized.
   * @return True if KarateExecution instance has been initialized, otherwise false.
   */
  public static boolean isInitialized() { return executionInstance != null; }


  /**
   * Check whether this is a Gatling load test execution.
   * @return True if this is a Gatling load test execution, otherwise false.
   */
  public boolean isGatling() {
    return helper.isGatlingExecution();
  }


  //****** Karate scenario execution status tracking methods.
  /**
   * Sets the starting point for the Karate Execution Tracker scenario results.
   * @param featureAndScenarioId  The scenario Id of the scenario being executed in the current thread.
   */
  public void setFirstOrderScenario(String featureAndScenarioId) {
    // Only takes effect when the Id is "", which holds after get() or resetExecutionTracker().
    // Nested scenarios started during a First Order scenario therefore do not replace it. On a
    // thread that never called get() the Id is null and nothing happens.
    if (firstOrderScenarioId.get() != null && firstOrderScenarioId.get().isEmpty()) {
      firstOrderScenarioId.set(featureAndScenarioId);
      firstOrderScenarioStatus.set(FirstOrderScenarioExecutionStatus.STARTED);
      firstOrderScenarioExecutionSteps.set(new ArrayList<>());
      currentExecutionStep.set(null);
    }
  }


  /**
   * Sets the current execution step for the scenario being executed.
   *     Note:  The current execution step is stacked with previous step objects for log traceability but only one step is active at a time.
   * @param featureAndScenarioId The scenario Id of the step.
   * @param stepArguments  Parameter/value map of scenario arguments used for the step.
   */
  public void setCurrentStep(String featureAndScenarioId, Map<String, Map<String, Object>> stepArguments, String stepE2eScenarioFeatureName,
                             List<String> stepE2eScenarioTags, String stepE2eScenarioName) {
    KarateExecutionStep step = new KarateExecutionStep(featureAndScenarioId, stepArguments, stepE2eScenarioFeatureName, stepE2eScenarioTags, stepE2eScenarioName);
    // Steps are never removed during a First Order scenario, and Id lookups return the earliest
    // match.
    firstOrderScenarioExecutionSteps.get().add(step);
    currentExecutionStep.set(step);
    appendToFirstOrderScenarioExecutionLog(step.getLog());
  }


  /**
   * Resets the Karate scenario execution tracking data.  Called at the end of each Karate scenario execution.
   */
  public void resetExecutionTracker() {
    // Runs before the reset so Gatling collects every step variable. The step list itself is kept
    // until the next setFirstOrderScenario().
    if (isGatling())
      putAllFirstOrderScenarioStepVariablesToGatlingContainer();
    firstOrderScenarioId.set("");
    firstOrderScenarioStatus.set(FirstOrderScenarioExecutionStatus.NONE);
    firstOrderScenarioExecutionLog.set(new ArrayList<>());
  }


  /**
   * Sets the status of the First Order Karate scenario presently being executed.
   * @param status The status to set.
   */
  public void setFirstOrderScenarioStatus(FirstOrderScenarioExecutionStatus status) {
    firstOrderScenarioStatus.set(status);
  }


  /**
   * Gets the status of the First Order Karate scenario presently being executed.
   * @return The current status.
   */
  public FirstOrderScenarioExecutionStatus getFirstOrderScenarioStatus() {
    return firstOrderScenarioStatus.get();
  }

  /**
   * Gets the Id of the First Order Karate scenario presently being executed (or "" if no scenario is being executed).
   * @return Id of the First Order Karate scenario being executed.
   */
  public String getFirstOrderScenarioId() { return firstOrderScenarioId.get(); }


  //****** Step data methods.
  /**
   * Sets the HTTP action response data for a step in the Karate execution step list.
   * @param response Response data to set for the step.
   */
  public void setStepResponse(String stepId, Object response) {
    getStepWithId(stepId).setResponse(response);
  }


  /**
   * Gets the HTTP action response data for a step in the Karate execution step list.
   * @return Response data for the step.
   */
  public Object getStepResponse(String stepId) {
    return getStepWithId(stepId).getResponse();
  }


  /**
   * Sets the step variable for the current step in the Karate execution step list.
   * @param stepVariable  HashMap (key:value list) of scenario variable data to set for the step.
   */
  public void setStepVariable(Map<String, Object> stepVariable) {
    // The current step is null until setCurrentStep() runs, and again after
    // setFirstOrderScenario().
    if (currentExecutionStep.get() == null)
      throw new RuntimeException("KarateExecution.setStepVariable():  The setStepVariable() and getStepVariable() functions are only functional when a scenario/step is called using the step() function.");
    // Resolved through the Id lookup, so an earlier step whose Id matches receives the variable.
    getStepWithId(currentExecutionStep.get().getId()).setVariable(stepVariable);
  }


  /**
   * Gets the variable for a step in the Karate execution step list.
   * @param stepId The KE step Id to whose variable will be returned.
   * @param variableKey The variable key for which to return its corresponding variable value on the stepId step.
   * @return Variable value.
   */
  public Object getStepVariable(String stepId, String variableKey) { return getStepWithId(stepId).getVariable(variableKey); }


  /**
   * Gets the variables for a step in the Karate execution step list.
   * @param stepId The KE step Id to whose variable will be returned.
   * @return Variables HashMap (key:value list) for the stepId step.
   */
  public Object getStepVariables(String stepId) { return getStepWithId(stepId).getVariables(); }


  /**
   * Checks whether a step in the Karate execution step list has a value corresponding to a particular variable key name.
   * @param stepId The KE step Id to look for the variable key name.
   * @param variableKey The variable key name to look for on the stepId step.
   * @return True if the stepId has the variableKey, otherwise false.
   */
  public boolean stepVariableExists(String stepId, String variableKey) { return getStepWithId(stepId).variableExists(variableKey); }


  /**
   * Gets the specified KarateExecutionStep object.
   * @param stepId Id of the desired step object.
   * @return KarateExecutionStep object matching the requested stepId value.
   */
  private KarateExecutionStep getStepWithId(String stepId) {
    // idMatchesText decides the match, and the first step in execution order wins.
    KarateExecutionStep stepFound = firstOrderScenarioExecutionSteps.get().stream().filter(step -> step.idMatchesText(stepId)).findFirst().orElse(null);
    if (stepFound == null)
      throw new RuntimeException("Execution step with Id '" + stepId + "' not found.");
    return stepFound;
  }


  //****** Karate Execution Log methods.
  /**
   * Appends a statement to the log for the Karate scenario execution within the scenario.
   * @param scenarioLogStatement String text log statement to append to the KarateExecution log.
   */
  public void appendToFirstOrderScenarioExecutionLog(String scenarioLogStatement) {
    firstOrderScenarioExecutionLog.get().add(scenarioLogStatement);
  }


  /**
   * Gets the execution log for all of the sub-scenario steps executed as part of the First Order Karate scenario.
   * @return String log
   */
  public String getFirstOrderScenarioLog() {
    // Gatling runs always get "", though statements still accumulate. Otherwise statements are
    // joined one per line.
    return (!isGatling() && firstOrderScenarioExecutionLog.get().size() > 0) ? String.join("\n", firstOrderScenarioExecutionLog.get()) : "";
  }


  //*************************************************************************
  // Internal use methods.
  //*************************************************************************
  /**
   * Saves all of the step variables collected in the First Order Karate scenario to the GatlingDataContainer.
   */
  private void putAllFirstOrderScenarioStepVariablesToGatlingContainer() {
    // Null when get() was never called on this thread.
    if (firstOrderScenarioExecutionSteps.get() != null)
      firstOrderScenarioExecutionSteps.get().forEach(step -> {
        if (step.hasVariables())
          GatlingDataContainer.putAll(step.getVariables());
      });
  }

}
