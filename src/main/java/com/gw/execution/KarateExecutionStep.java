package com.gw.execution;

import gw.gtapi.util.KarateJavaWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Scenario step object used to represent a scenario step executed through an internal karate
 * scenario defined as a java @Step
 *
 */
public class KarateExecutionStep {

  /**
   * String identifying the type of scenario arguments
   */
  private enum ArgumentsType {
    /**
     * Each string value is the key looked up in the arguments map, so renaming one changes which
     * entries are found.
     */
    SCENARIO("scenarioArgs"),
    TEMPLATE("templateArgs"),
    PARAMETERS("parameters"),
    TABLE_PARAMETERS("stepTableParameters");

    private final String value;

    ArgumentsType(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  private final String id;
  private Object response;
  private final Map<String, Object> variables;

  //Scenario Metadata
  private final Map<String, Map<String, Object>> arguments;

  //User's cucumber scenario metadata executing the step
  private final Map<String, Object> cucumberMetadata;

  //GT-API scenario metadata executing the step
  private final String e2eScenarioFeatureName;
  private final List<String> e2eScenarioTags;
  private final String e2eScenarioName;

  /**
   * A wrapper class for karate step executed from a founded java @Step.
   *
   * @param stepId                   String - Id of the step scenario
   * @param arguments                Map<String, Map < String, Object>> ; A collection of different types of scenario
   *                                 arguments.
   * @param e2eScenarioFeatureName   String - The current scenario feature name
   * @param e2eScenarioTags          List<String> - The current scenario tags
   * @param e2eScenarioName          String - The current scenario name
   */
  public KarateExecutionStep(final String stepId, final Map<String, Map<String, Object>> arguments, final String e2eScenarioFeatureName,
                             final List<String> e2eScenarioTags, final String e2eScenarioName) {
    // The arguments map must not be null here, because containsKey is called on it directly.
    this.id = stepId;
    this.variables = new HashMap<>();
    this.arguments = arguments;

    //cucumber mapping to validate against a map. Will always be set to a map objects even if its empty due to the arguments.
    cucumberMetadata = new HashMap<>();
    // Copying into a fresh map keeps cucumberMetadata non-null. Left empty, it marks the caller as
    // not being a cucumber scenario.
    if (this.arguments.containsKey("cucumberMetadata")) {
      cucumberMetadata.putAll(this.arguments.get("cucumberMetadata"));
    }

    this.e2eScenarioFeatureName = e2eScenarioFeatureName;
    this.e2eScenarioTags = e2eScenarioTags;
    this.e2eScenarioName = e2eScenarioName;
  }

  public String getId() {
    return id;
  }

  /**
   * @return true if the step id matches the given text.
   */
  public boolean idMatchesText(String text) {
    // The match ignores case, so "Login" and "login" identify the same step.
    return this.id.equalsIgnoreCase(text);
  }

  /**
   * @param response Object - The response value to set as a step response.
   */
  public void setResponse(Object response) {
    this.response = response;
  }

  /**
   * @return Object - The karate step scenario response after execution.
   */
  public Object getResponse() {
    return this.response;
  }

  /**
   * @param variable Map<String, Object> - Add all variables defined in a step.
   */
  public void setVariable(Map<String, Object> variable) {
    // Merges into the existing variables: a key set again replaces its earlier value, and
    // variables are never removed.
    this.variables.putAll(variable);
  }

  /**
   * @return Map<String, Object> - all the karate step's scenario defined variables.
   */
  public Map<String, Object> getVariables() {
    return KarateJavaWrapper.runWithErrorHandling(() -> {
      // An empty result is a new map, so writes to it are lost. Otherwise the live internal map is
      // returned.
      if (!hasVariables()) {
        return new HashMap<>();
      }

      return this.variables;
    });
  }

  /**
   * @param variableKey String - a valid step defined variable.
   * @return bool, true if the variableKey exists in the collection of variables.
   */
  public boolean variableExists(String variableKey) {
    return hasVariables() && hasVariable(variableKey);
  }

  /**
   * @param variableKey String - a valid step defined variable.
   * @return Object - the value of the given variable key.
   */
  public Object getVariable(String variableKey) {
    return KarateJavaWrapper.runWithErrorHandling(() -> {
      if (!hasVariables()) {
        // Both checks throw, so a missing key never yields null. A key that is present with a null
        // value still returns null.
        throw new RuntimeException("KarateExecutionStep.getVariable():  No variables were set for step '" + this.id + "'.");
      }

      if (!hasVariable(variableKey)) {
        throw new RuntimeException("KarateExecutionStep.getVariable():  Variable '" + variableKey + "' was not set for step '" + this.id + "'.");
      }

      return this.variables.get(variableKey);
    });
  }

  /**
   * @return bool, true if the step has defined variables.
   */
  public boolean hasVariables() {
    return !this.variables.isEmpty();
  }

  /**
   * @return bool, true if the given variable key exists in the variable collection.
   */
  private boolean hasVariable(String variableKey) {
    return this.variables.containsKey(variableKey);
  }

  /**
   * @return String - description of the step being executed.
   */
  public String getLog() {
    return KarateJavaWrapper.runWithErrorHandling(() -> {
      String stepLog = getStepLog();
      String log;
      // With no tags, or an empty feature or scenario name, only the step id is logged, without
      // metadata or arguments. The names must be non-null whenever tags are set, since equals is
      // called on them.
      if (e2eScenarioTags == null || e2eScenarioFeatureName.equals("") || e2eScenarioName.equals("")) {
        log = "\n Executing scenario: " + this.id;
      } else {
        log = hasArguments() ? stepLog + "\n" + getArgumentsLog() : stepLog;
      }
      return log + "\n";
    });
  }

  /**
   * @return String - step details for a cucumber user called step or a by an e2e step name of a GT-API test
   */
  private String getStepLog() {
    String stepLog = "Execution metadata:";
    // Cucumber metadata takes precedence. The GT-API names are used only when no cucumber metadata
    // was passed.
    if (isCucumberScenario()) {
      stepLog += "\n Feature : " + this.cucumberMetadata.get("featureName")
              + "\n Scenario Tags : " + this.cucumberMetadata.get("scenarioTags")
              + "\n Scenario Name : " + this.cucumberMetadata.get("scenarioName")
              + "\n Step : " + this.cucumberMetadata.get("stepName")
              + "\n Step Re-usable Scenario Id : " + this.id
              + "\n Step Re-usable Scenario Names : " + getKarateScenarioNames();
    } else {
      stepLog += getGtApiStepLog();
    }
    return stepLog;
  }

  private String getGtApiStepLog() {
    String log;
    // This feature name logs only the step id, with no feature, tags or scenario name.
    if (e2eScenarioFeatureName.equalsIgnoreCase("GtApiStepExecution")) {
      log = "\n Step : " + this.id;
    } else {
      log = "\n Feature : " + this.e2eScenarioFeatureName
              + getGtApiScenarioTagsLog()
              + "\n Scenario Name : " + this.e2eScenarioName
              + "\n Step : " + this.id;
    }
    return log;
  }

  private String getGtApiScenarioTagsLog() {
    // Null and empty tag lists both print N/A.
    return (this.e2eScenarioTags == null || this.e2eScenarioTags.isEmpty()) ? "\n Scenario Tags : N/A" : "\n Scenario Tags : " + this.e2eScenarioTags.toString();
  }

  /**
   * @return bool, true if a caller of a karate step was a user cucumber scenario step.
   */
  private boolean isCucumberScenario() {
    return !this.cucumberMetadata.isEmpty();
  }

  /**
   * Attempts to find the karate scenario names given the executed step.
   *
   * @return String - A string version of karate scenario names executed in the step.
   */
  private String getKarateScenarioNames() {
    // The scenario is looked up by this step's id, so the log depends on a scenario with that id
    // being found.
    KarateScenario scenario = KarateExecutionHelper.get().findKarateExecutionScenario(this.id, KarateExecutionHelper.SearchBy.ID);
    return scenario.getNames().toString();
  }

  /**
   * @return String - all the given parameters set to a step.
   */
  private String getArgumentsLog() {
    String argsLog = "";

    if (hasScenarioArgs()) {
      argsLog = " Step Scenario Arguments : " + getArgumentsString(ArgumentsType.SCENARIO);
    }

    if (hasTemplateArgs()) {
      String templateArgsLog = " Step Template Arguments : " + getArgumentsString(ArgumentsType.TEMPLATE);
      // The empty check avoids a leading newline when only template arguments exist.
      argsLog = (argsLog.equals("")) ? templateArgsLog : argsLog + "\n" + templateArgsLog;
    }

    if (hasParameters()) {
      argsLog = " Step Parameters : " + getArgumentsString(ArgumentsType.PARAMETERS);
    }

    return argsLog;
  }

  private boolean hasArguments() {
    return (this.arguments != null && !this.arguments.isEmpty());
  }

  private boolean hasScenarioArgs() {
    if (hasArguments()) {
      return this.arguments.containsKey(ArgumentsType.SCENARIO.toString());
    } else {
      return false;
    }
  }

  private boolean hasTemplateArgs() {
    if (hasArguments()) {
      return this.arguments.containsKey(ArgumentsType.TEMPLATE.toString());
    } else {
      return false;
    }
  }

  private boolean hasParameters() {
    if (hasArguments()) {
      // Either plain or table parameters count as parameters.
      return this.arguments.containsKey(ArgumentsType.PARAMETERS.toString()) || this.arguments.containsKey(ArgumentsType.TABLE_PARAMETERS.toString());
    } else {
      return false;
    }
  }

  /**
   * @param argumentsType ArgumentsType - One of SCENARIO,TEMPLATE,PARAMETERS; ArgumentsType to lookup the string arguments for.
   * @return String - A given set of argument type with their values.
   */
  private String getArgumentsString(ArgumentsType argumentsType) {
    // When the requested type is absent, this falls back to the table parameters entry. For
    // example, a step with only "stepTableParameters" logs those under Step Parameters.
    Map<String, Object> arguments = this.arguments.getOrDefault(argumentsType.toString(), this.arguments.get(ArgumentsType.TABLE_PARAMETERS.toString()));
    //Extend the parameters with the cached step table parameters if any are given.
    if (argumentsType == ArgumentsType.PARAMETERS && CucumberDataCache.get().containsKey(ArgumentsType.TABLE_PARAMETERS.toString())) {
      arguments.putAll((Map<String, Object>) CucumberDataCache.get().get(ArgumentsType.TABLE_PARAMETERS.toString()));
    }

    // Produces text such as {a : 1, b : 2}, with keys in the map's iteration order.
    return arguments.keySet().stream().map(key -> key + " : " + arguments.get(key)).collect(Collectors.joining(", ", "{", "}"));
  }
}
