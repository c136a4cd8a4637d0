package com.gw.execution;

import com.intuit.karate.FileUtils;
import com.intuit.karate.Resource;
import com.intuit.karate.core.FeatureSection;

import gw.gtapi.util.KarateJavaWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for a karate feature.
 *
 */
public class KarateFeature {
  /**
   * Name of karate feature
   */
  private final String name;

  /**
   * The path of the karate feature
   */
  private final String path;

  /**
   * A collection of all the feature's real scenarios
   */
  private final List<KarateScenario> scenariosList;

  /**
   * Initialize and collect to find a single feature
   *
   * @param feature Resource - karate feature
   */
  public KarateFeature(Resource feature) {
    // Name and path are set before scenarios are collected, because parsing reads path and every
    // scenario is built from both.
    this.name = feature.getFileNameWithoutExtension();
    this.path = feature.getRelativePath();
    this.scenariosList = findExecutionScenarios();
  }

  /**
   * @return String - the karate feature name.
   */
  public String getName() {
    return this.name;
  }

  /**
   * @return String - the karate feature path.
   */
  public String getPath() {
    return this.path;
  }

  /**
   * @return List<KarateScenarios> - all the features karate scenarios.
   */
  public List<KarateScenario> getScenariosList() {
    return this.scenariosList;
  }

  /**
   * Parses the feature file and returns its sections.
   *
   * @return List<FeatureSection> - each holding either a scenario or a scenario outline
   */
  private List<FeatureSection> getSections() {
    // The file is parsed again on every call, using the relative path taken from the Resource.
    return KarateJavaWrapper.runWithErrorHandling(() -> FileUtils.parseFeatureAndCallTag(this.path).getSections());
  }

  /**
   * Compares the feature's name to some given name.
   *
   * @param name - String to compare against the feature name.
   * @return boolean - true if name matches.
   */
  public boolean hasName(String name) {
    // The comparison ignores case.
    return this.name.equalsIgnoreCase(name);
  }

  /**
   * Gets all the available karate scenario executions in the karate feature.
   *
   * @return List<KarateScenario> - All the feature scenarios
   */
  private List<KarateScenario> findExecutionScenarios() {
    return KarateJavaWrapper.runWithErrorHandling(() -> {
      List<KarateScenario> scenariosList = new ArrayList<>();
      // Builds one KarateScenario per section, in file order. Any section without a plain scenario
      // is built as a scenario outline.
      getSections().forEach(section ->
              scenariosList.add(
                      hasScenario(section) ?
                              new KarateScenario.Builder(this.name, this.path).fromScenario(section.getScenario()).build() :
                              new KarateScenario.Builder(this.name, this.path).fromScenarioOutline(section.getScenarioOutline()).build()
              )
      );
      return scenariosList;
    });
  }

  /**
   * @param section FeatureSection to check for available karate scenario.
   * @return boolean - true if the section has a karate scenario.
   */
  private boolean hasScenario(FeatureSection section) {
    return section.getScenario() != null;
  }

  /**
   * @param section FeatureSection to check for available karate scenario outline.
   * @return boolean - true if the section has a karate scenario outline.
   */
  private boolean hasScenarioOutline(FeatureSection section) {
    return section.getScenarioOutline() != null;
  }
}
