package com.gw.execution;

import com.intuit.karate.Runner;
import com.intuit.karate.core.Feature;
import com.intuit.karate.core.FeatureParser;

import gw.gtapi.util.KarateJavaWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles execution of First Order Karate scenarios (not containing the Karate of GTAPI steps).
 */
public class GtApiScenario {
  //****** Private class level variables.
  private final String featureFilePath;
  private final String scenarioName;


  //*************************************************************************
  //  Public methods.
  //*************************************************************************
  /**
   * Class constructor.  Initializes instance variables needed to execute Karate scenarios called by the gtApi Cucumber step.
   * @param scenarioName Name of the gtApi Karate scenario to execute.
   */
  public GtApiScenario(String scenarioName) {
    this.scenarioName = scenarioName;
    featureFilePath = KarateExecutionHelper.get().findKarateExecutionScenario(this.scenarioName, KarateExecutionHelper.SearchBy.NAME).getFeatureFilePath();
  }


  /**
   * Executes this instance's Karate scenario (referenced by feature file path and scenario name).
   * @return Map containing results of the scenario execution.
   */
  public Map<String, Object> execute() {
    return KarateJavaWrapper.runWithErrorHandling(()->{
      Feature executionFeature = FeatureParser.parse(featureFilePath);
      executionFeature.setCallName(scenarioName);
      return Runner.runFeature(executionFeature, new HashMap<>(), true);
    });
  }
}
