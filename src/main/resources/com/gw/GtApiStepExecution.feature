Feature: GtApiStepExecution

  @id=ExecuteGtApiStep
  Scenario: Execute a gtApi step
    * def execution = Java.type('com.gw.execution.KarateExecution').get()
    * def stepScenario = execution.findExecutionScenario(featureAndScenarioId)
    * eval execution.setCurrentStep(featureAndScenarioId, parameters, 'GtApiStepExecution', karate.tags, karate.info.scenarioName)
    * def stepFeature = stepScenario.getFeatureFilePath() + '@id=' + stepScenario.getId()
    * call read(stepFeature) parameters
