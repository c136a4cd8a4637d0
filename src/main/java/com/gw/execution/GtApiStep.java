package com.gw.execution;

import com.intuit.karate.Runner;
import com.intuit.karate.core.Feature;
import com.intuit.karate.core.FeatureParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Executes an individual scenario (represented by a row in the data table under the gtApi Cucumber step).
 */
public class GtApiStep {
  //****** Private instance variables.
  private final KarateScenario stepScenario;
  private final Map<String, Object> stepTextParametersMap;
  private final List<String> stepScenarioDeclaredParametersNames;
  private final boolean isStepDataTable;


  //*************************************************************************
  //  Public methods.
  //*************************************************************************
  /**
   * Class constructor.  Initializes instance variables needed to execute steps called by the gtApi Cucumber step.
   * @param stepGtApiScenario Karate scenario to execute for this instance.
   * @param stepTextParametersMap Map of parameters passed in the Cucumber step text.
   */
  public GtApiStep(KarateScenario stepGtApiScenario, Map<String, Object> stepTextParametersMap) {
    stepScenario = stepGtApiScenario;
    this.stepTextParametersMap = stepTextParametersMap;
    stepScenarioDeclaredParametersNames = stepScenario.getParametersNames();
    // Evaluated once here, so later changes to the cache are not seen by this step.
    isStepDataTable = !CucumberDataCache.isEmpty() && CucumberDataCache.get().get("stepTableParameters") != null;
  }


  /**
   * Executes this step's gtApi Karate scenario through the GtApiStepExecution feature.
   */
  public void execute() {
    String featureAndScenarioId = getFeatureAndScenarioId();
    Map<String, Object> stepParameters = new HashMap<>();
    stepParameters.put("featureAndScenarioId", featureAndScenarioId);
    stepParameters.put("parameters", getParameters());
    // Only the scenario tagged @id=ExecuteGtApiStep in the shared execution feature runs. The
    // feature is parsed again on every call.
    Feature executionFeature =FeatureParser.parse("classpath:com/gw/GtApiStepExecution.feature");
    executionFeature.setCallTag("@id=ExecuteGtApiStep");
    Runner.runFeature(executionFeature, stepParameters, true);
  }

  //*************************************************************************
  //  Private methods.
  //*************************************************************************

  /**
   * Gets the scenario Id of the gtApi scenario represented by this step instance.
   * @return Feature file name and scenario Id.
   */
  private String getFeatureAndScenarioId() {
    // The dot lets KarateExecutionHelper split this at its last dot back into feature name and
    // scenario Id.
    return stepScenario.getFeatureFileName() + "." + stepScenario.getId();
  }


  /**
   * Gets the parameters used by the scenario handled by this step instance.
   * @return Map of parameters key:value pairs used by this step's gtApi scenario.
   */
  private Map<String, Object> getParameters() {
    Map<String, Object> parameters = new HashMap<>();
    Map<String, Object> parametersMap = getParametersMap();
    parameters.put("parameters", parametersMap);
    parameters.put("cucumberDataCache", CucumberDataCache.get());
    parameters.put("scenarioArgs", parametersMap);  //--- Same parameters map, also exposed as 'scenarioArgs'.
    parameters.put("templateArgs", parametersMap);  //--- Same parameters map, also exposed as 'templateArgs'.
    // Cache entries are put last, so a cache key equal to a parameter name overrides that
    // parameter at the top level.
    parameters.putAll(parametersMap);
    parameters.putAll(CucumberDataCache.get());
    return parameters;
  }


  /**
   * Gets Map of name/value pairs containing parameters defined in the Cucumber step.
   * @return Map of parameters.
   */
  private Map<String, Object> getParametersMap() {
    int stepScenarioDeclaredParametersCount = stepScenarioDeclaredParametersNames.size();
    Map<String, Object> parametersMap = new HashMap<>();

    // Four cases. Equal counts take every step-text parameter. Unequal counts with no data table
    // throw. Some step-text parameters plus a table require fewer text parameters than declared,
    // with the rest found in the table. No step-text parameters require every declared name in the
    // table. Zero declared and zero passed takes the first case.
    if (stepScenarioDeclaredParametersCount == stepTextParametersMap.size()) {
      parametersMap.putAll(stepTextParametersMap);
      if (isStepDataTable)
        parametersMap.putAll(getDataTableTemplateParameters());
    } else if (!isStepDataTable)
      throw new RuntimeException("Parameters Set Mismatch:  For scenario '" + stepScenario.getId() + "', the number of declared scenario parameters (" +
          stepScenarioDeclaredParametersCount + ") does not match the number of parameters passed in the Cucumber step and there is no data table.");
    else if (stepTextParametersMap.size() > 0) {
      List<String> parametersExpectedInDataTable = getNamesOfParametersExpectedInDataTable();
      if (stepTextParametersMap.size() < stepScenarioDeclaredParametersCount && isRequiredParametersInStepDataTable(parametersExpectedInDataTable)) {
        parametersMap.putAll(stepTextParametersMap);
        // Table entries are added after the step-text ones, so a name in both takes the table
        // value. Undeclared table keys also pass through.
        parametersMap.putAll(getDataTableParameters());
      } else
        throw new RuntimeException("Parameters Set Mismatch:  For scenario '" + stepScenario.getId() + "', the number of declared scenario parameters (" +
            stepScenarioDeclaredParametersCount + ") does not match the number of parameters passed in the Cucumber step and in its data table (" +
            (stepTextParametersMap.size() + parametersExpectedInDataTable.size()) + ").");
    } else if (!isRequiredParametersInStepDataTable(stepScenarioDeclaredParametersNames))
      throw new RuntimeException("Parameters Set Mismatch:  For scenario '" + stepScenario.getId() + "', the number of declared scenario parameters (" +
          stepScenarioDeclaredParametersCount + ") does not match the number of parameters passed in the step data table (" + stepTextParametersMap.size() + ").");
    else
      parametersMap.putAll(getDataTableParameters());

    return parametersMap;
  }


  /**
   * Gets the names of scenario parameters expected to be found in the Cucumber step's data table.
   * @return List of expected scenario parameter names.
   */
  private List<String> getNamesOfParametersExpectedInDataTable() {
    // Step-text parameters fill the first declared names by position, so the table must supply the
    // rest. Example: declared [a, b, c] with one step-text parameter gives [b, c]. Math.min keeps
    // subList from throwing when more step-text parameters than declared names were passed.
    return stepScenarioDeclaredParametersNames.subList(Math.min(stepTextParametersMap.size(), stepScenarioDeclaredParametersNames.size()),
        stepScenarioDeclaredParametersNames.size());
  }


  /**
   * Determines whether Cucumber step data table contains all required parameters for this step.
   * @param requiredParametersNames List of required parameter names.
   * @return True if all required parameters found in the step's data table (case insensitive), otherwise false.
   */
  private boolean isRequiredParametersInStepDataTable(List<String> requiredParametersNames) {
    @SuppressWarnings("unchecked") Map<String, Object> tableParameters = (Map<String, Object>) CucumberDataCache.get().get("stepTableParameters");
    // Names match case-insensitively and hits are counted per table key. Extra table keys are
    // allowed. An empty required list always gives true.
    return tableParameters.keySet().stream().flatMap(key -> requiredParametersNames.stream().filter(name -> name.equalsIgnoreCase(key))).
        count() == requiredParametersNames.size();
  }


  /**
   * Gets a Map containing parameter key:value pairs found in the Cucumber step's data table.
   * @return Map containing parameters in the Cucumber step's data table.
   */
  private Map<String, Object> getDataTableParameters() {
    //noinspection unchecked
    return (Map<String, Object>) CucumberDataCache.get().get("stepTableParameters");
  }


  /**
   * Gets a Map containing parameter key:value pairs in the Cucumber step's data table that are not declared in the called Karate scenario's Examples parameters.
   * These should be the data table parameters used in the Karate scenario's template.
   * @return Map containing this step's template data table parameters.
   */
  private Map<String, Object> getDataTableTemplateParameters() {
    // Removal is case-sensitive, unlike the case-insensitive check in
    // isRequiredParametersInStepDataTable. It acts on the map returned by the cache; no new map is
    // built here.
    @SuppressWarnings("unchecked") Map<String, Object> tableParameters = (Map<String, Object>) CucumberDataCache.get().get("stepTableParameters");
    for (String name : stepScenarioDeclaredParametersNames)
      tableParameters.remove(name);

    return tableParameters;
  }
}
