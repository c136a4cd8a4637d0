package com.gw.execution;

import com.intuit.karate.core.Scenario;
import com.intuit.karate.core.ScenarioOutline;
import com.intuit.karate.core.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for a reusable karate scenario (or scenario outline) of a feature file.
 */
public class KarateScenario {
  //****** Private instance variables.
  private final String id;
  /**
   * The builder's lists are handed over here without copying, so a fromScenario or
   * fromScenarioOutline call on the same builder after build() also changes this scenario's names
   * and parameters.
   */
  private final List<String> names;
  private final List<String> parametersNames;
  private final String featureFileName;
  private final String featureFilePath;


  //*************************************************************************
  //  Public methods.
  //*************************************************************************
  /**
   * Class constructor.  Instances are created with the KarateScenario.Builder.
   * @param builder Builder holding the scenario's data.
   */
  private KarateScenario(Builder builder) {
    id = builder.id;
    names = builder.names;
    parametersNames = builder.parametersNames;
    featureFileName = builder.featureFileName;
    featureFilePath = builder.featureFilePath;
  }


  /**
   * @return String - the value of the scenario's @id= tag (null if the scenario has none).
   */
  public String getId() {
    return id;
  }


  /**
   * Compares the scenario's Id to some given Id.
   * @param id - String to compare against the scenario Id.
   * @return boolean - true if the Id matches (case insensitive).
   */
  public boolean hasId(String id) {
    // A scenario without an @id= tag never matches, and a null argument never matches either.
    return this.id != null && this.id.equalsIgnoreCase(id);
  }


  /**
   * @return List<String> - the scenario's name and, for a scenario outline, the names of the scenarios its Examples rows expand to.
   */
  public List<String> getNames() {
    return names;
  }


  /**
   * Compares the scenario's names to some given name.
   * @param name - String to compare against the scenario names.
   * @return boolean - true if any of the names matches (case insensitive).
   */
  public boolean hasName(String name) {
    // The argument must not be null: the method reference is bound to it and throws
    // NullPointerException when created.
    return names.stream().anyMatch(name::equalsIgnoreCase);
  }


  /**
   * @return List<String> - the scenario's declared parameters (the column names of a scenario outline's Examples table, in order).
   */
  public List<String> getParametersNames() {
    return parametersNames;
  }


  /**
   * @return String - the name of the scenario's feature file, without the .feature extension.
   */
  public String getFeatureFileName() {
    return featureFileName;
  }


  /**
   * @return String - the path of the scenario's feature file ("classpath:..." for a feature found on the classpath).
   */
  public String getFeatureFilePath() {
    return featureFilePath;
  }


  //*************************************************************************
  //  Builder.
  //*************************************************************************
  /**
   * Builds a KarateScenario from a Karate scenario or scenario outline of a feature file.
   */
  public static class Builder {
    private final String featureFileName;
    private final String featureFilePath;
    private final List<String> names = new ArrayList<>();
    private final List<String> parametersNames = new ArrayList<>();
    private String id;

    /**
     * Class constructor.
     * @param featureFileName Name of the scenario's feature file, without the .feature extension.
     * @param featurePath Path of the scenario's feature file.
     */
    public Builder(String featureFileName, String featurePath) {
      this.featureFileName = featureFileName;
      this.featureFilePath = featurePath;
    }


    /**
     * Takes the Id and name of a plain Karate scenario.
     * @param scenario Karate scenario.
     * @return This builder.
     */
    public Builder fromScenario(Scenario scenario) {
      // Each from... call overwrites the Id, so the last call wins, while names keep accumulating.
      id = findId(scenario.getTags());
      names.add(scenario.getName());
      return this;
    }


    /**
     * Takes the Id, names and Examples parameters of a Karate scenario outline.
     * @param scenarioOutline Karate scenario outline.
     * @return This builder.
     */
    public Builder fromScenarioOutline(ScenarioOutline scenarioOutline) {
      id = findId(scenarioOutline.getTags());
      names.add(scenarioOutline.getName());
      // Expanded scenario names are added in order, and a name already in the list is skipped, so
      // each name appears once.
      scenarioOutline.getScenarios().stream().map(Scenario::getName).filter(name -> !names.contains(name)).forEach(names::add);
      // Keys are gathered across every Examples table, each kept once in first-seen order. For
      // example, tables with columns [name, role] and [role, age] give [name, role, age].
      scenarioOutline.getExamplesTables().forEach(examples -> examples.getTable().getKeys().stream().
          filter(key -> !parametersNames.contains(key)).forEach(parametersNames::add));
      return this;
    }


    /**
     * @return KarateScenario - the built scenario.
     */
    public KarateScenario build() {
      return new KarateScenario(this);
    }


    /**
     * Gets the value of the @id= tag.
     * @param tags Tags of the scenario or scenario outline.
     * @return The Id, or null if there is no @id= tag.
     */
    private static String findId(List<Tag> tags) {
      // Only the first "id" tag that has a value counts, and only its first value is kept. For
      // example, @id=createUser gives "createUser".
      return tags == null ? null : tags.stream().filter(tag -> "id".equals(tag.getName()) && !tag.getValues().isEmpty()).
          map(tag -> tag.getValues().get(0)).findFirst().orElse(null);
    }
  }
}
