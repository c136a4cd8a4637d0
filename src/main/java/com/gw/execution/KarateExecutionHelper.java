package com.gw.execution;

import com.intuit.karate.FileUtils;
import com.intuit.karate.Resource;

import gw.gtapi.util.KarateJavaWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Provides functions to find Karate feature and scenario files to use for Gatling and Cucumber scenario execution.
 */
@SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted", "WeakerAccess"})
public class KarateExecutionHelper {
  //****** Private instance variables.
  private static KarateExecutionHelper instance;
  // Appended to by the constructor and by every setKarateExecutionFeatureFilesPath() call, with no
  // de-duplication. Searches follow list order, so features found by the constructor's classpath
  // scan are tried first.
  private final List<KarateFeature> executionFeatures = new ArrayList<>();
  private final boolean isGatlingExecution;

  //****** Public static instance variables.
  public static boolean isCucumberExecution;

  //****** Private final instance variables.
  private final List<String> gtApiKeywords = new ArrayList<>(Arrays.asList("*def", "step(", "*configureheaders", "givenurl", "givenpath", "whenmethodpost",
      "whenmethodget", "whenmethodput", "whenmethodpatch", "whenmethoddelete", "andrequest"));


  //*************************************************************************
  //  Public methods.
  //*************************************************************************
  //****** Class instantiation.
  /**
   * Makes class instantiation private for the Singleton pattern.
   */
  private KarateExecutionHelper() {
    // Read once, so later changes to the property or variable have no effect on this instance.
    isGatlingExecution = isLoadTest();

    //****** Search the classpath for and load all Karate feature files.
    findKarateFeatureFiles("classpath:").forEach(feature -> executionFeatures.add(new KarateFeature(feature)));
  }


  /**
   * Retrieves, and if necessary instantiates, the KarateExecutionHelper object required to process Karate scenarios used for Gatling load tests and
   * Cucumber acceptance testing.
   * @return KarateExecutionHelper object to use for finding Karate scenarios called from Gatling load tests and Cucumber steps.
   */
  public static synchronized KarateExecutionHelper get() {
    // Synchronized so concurrent first calls build only one instance. Construction scans the whole
    // classpath for feature files.
    if (instance == null)
      instance = new KarateExecutionHelper();
    return instance;
  }


  /**
   * Options for finding the right scenario for execution.
   */
  public enum SearchBy {
    ID ("By Id"),
    NAME ("By Name");

    private final String value;

    SearchBy(String value) {
      this.value = value;
    }

    /**
     * This label appears in the search error messages.
     */
    public String toString() { return value; }
  }

  //*************************************************************************
  //  Public execution type status functions.
  //*************************************************************************
  /**
   * Checks whether this is a Gatling load test execution.
   * @return True if this is a Gatling load execution.
   */
  public boolean isGatlingExecution() {
    return isGatlingExecution;
  }


  /**
   * Looks for Gatling/Java system property and environment variables to determine whether this is a load test execution context.
   * @return True if this is a load test, otherwise false.
   */
  private boolean isLoadTest() {
    // A system property wins over an environment variable of the same name. Any value other than
    // 'true', in any case, yields false.
    if (System.getProperties().containsKey("isLoadTest"))
      return Boolean.parseBoolean(System.getProperties().get("isLoadTest").toString());
    if (System.getenv().containsKey("isLoadTest"))
      return Boolean.parseBoolean(System.getenv().get("isLoadTest"));
    return false;
  }

  //*************************************************************************
  //  Public Karate feature functions.
  //*************************************************************************

  /**
   * Searches for and returns Karate feature files found in the provided path.
   * @param featureFilesPath  The path name in which to search for Karate feature files.
   * @return List of found Karate feature files.
   */
  public List<Resource> findKarateFeatureFiles(String featureFilesPath) {
    // Uses the calling thread's context class loader, so the result depends on which thread calls
    // it.
    return KarateJavaWrapper.runWithErrorHandling(() -> FileUtils.scanForFeatureFiles(true, featureFilesPath, Thread.currentThread().getContextClassLoader()));
  }


  /**
  * Adds the Karate feature files found in the provided path to the feature files used in the scenario call context.
  *
   * @param featureFilesPath  The relative (to the resources directory) path in which to search for Karate feature file objects used to call their
   *                            respective scenarios.
   * */
  public void setKarateExecutionFeatureFilesPath(String featureFilesPath) {
    findKarateFeatureFiles(featureFilesPath).forEach(feature -> executionFeatures.add(new KarateFeature(feature)));
  }


  /**
   * Looks for the scenario in the loaded execution features.  It will search
   * by Karate scenario Id or Name based on the searchType parameter.
   *
   * ***** Multiple feature files can be searched but only the first matching scenario will be used.
   * @param searchCriteria Karate scenario Id in the format "feature package/feature file name.scenario Id.  Example:  user/GetAdminUserViaAPI.getAnExistingUser"
   * @param searchType Sets the scenario search type to:
   *                     1.  "SearchBy.ID":  A scenario Id in the format "feature package/feature file name.scenario Id.  Example:
   *                                          user/GetAdminUserViaAPI.getAnExistingUser"
   *                     2.  "SearchBy.NAME":  A scenario name.  These do not have to be unique.  Therefore, the first one found will be used.
   * @return Karate scenario Object matching the passed scenario identifier name.
   */
  public KarateScenario findKarateExecutionScenario(String searchCriteria, SearchBy searchType) {
    return KarateJavaWrapper.runWithErrorHandling(() -> {
      List<KarateFeature> features = getSearchFeatures(searchCriteria, searchType);
      Predicate<KarateScenario> predicate = getSearchFilter(searchCriteria, searchType);
      // Features are searched in list order and scenarios in each feature's own order. Only the
      // first match is returned.
      KarateScenario executionScenario = features.stream().flatMap(feature -> feature.getScenariosList().stream()).
        filter(predicate).findFirst().orElse(null);
      if (executionScenario == null)
        throw new RuntimeException("KarateExecutionHelper.findExecutionScenario():  Failed to find scenario matching search criteria '" + searchCriteria +
            "' (Search type: " + searchType.toString() + ").");
      return executionScenario;});
  }


  /**
   * Gets the feature files to search based on the search type.
   * @param searchCriteria Karate scenario Id in the format "feature package/feature file name.scenario Id.
   * @param searchType Sets the scenario search type to:  "SearchBy.ID" (A scenario Id in the format "feature package/feature file name.scenario Id) or
   *                                                      "SearchBy.NAME" (A scenario name.).
   * @return List of feature files to search for the desired scenario.
   */
  private List<KarateFeature> getSearchFeatures(String searchCriteria, SearchBy searchType) {
    switch (searchType) {
      case ID:
        // Id searches only look in features whose name matches the text before the last dot. An
        // unmatched feature name throws there.
        return getExecutionScenarioFeatures(getScenarioIdMatcher(searchCriteria));
      case NAME:
        return executionFeatures;
      default:
        throw new RuntimeException("Invalid scenario search type:  " + searchType.toString());
    }
  }


  /**
   * Gets the scenario search predicate, by name or Id, to use on the feature files.
   * @param searchCriteria Karate scenario Id in the format "feature package/feature file name.scenario Id.
   * @param searchType Sets the scenario search type to:  "SearchBy.ID" (A scenario Id in the format "feature package/feature file name.scenario Id) or
   *                                                      "SearchBy.NAME" (A scenario name.).
   * @return Predicate to use to find the scenario within each feature file.
   */
  private Predicate<KarateScenario> getSearchFilter(String searchCriteria, SearchBy searchType) {
    switch (searchType) {
      case ID:
        // The Id is parsed a second time here. Group 3 is the text after the last dot, trimmed.
        return scenarioWithId(getScenarioIdMatcher(searchCriteria).group(3).trim());
      case NAME:
        return scenarioWithName(searchCriteria);
      default:
        throw new RuntimeException("Invalid scenario search type:  " + searchType.toString());
    }
  }


  /**
   * Determine whether the scenario Id is the proper format.
   * @param scenarioId Karate scenario Id in the format "feature package/feature file name.scenario Id.  Example:  user/GetAdminUserViaAPI.getAnExistingUser"
   * @return Matcher object containing feature file and scenario names.
   */
  private Matcher getScenarioIdMatcher(String scenarioId) {
    // The greedy (.*) splits at the last dot. 'user/GetAdminUserViaAPI.getAnExistingUser' gives
    // group 1 'user/GetAdminUserViaAPI' and group 3 'getAnExistingUser'; 'a.b.c' gives 'a.b' and
    // 'c'. An Id with no dot throws, and either side may be empty.
    Pattern pattern = Pattern.compile("(.*)(\\.)(.*)");
    Matcher idMatcher = pattern.matcher(scenarioId);
    if(!idMatcher.find())
      throw new RuntimeException("KarateExecutionHelper.getScenarioIdMatcher():  Incorrect scenario specification syntax : '" + scenarioId + "'. The scenario specification format is 'featureName.scenarioId'");
    return idMatcher;
  }


  /**
   * Returns the list of Karate feature objects that match the provided feature name.
   * @param matcher Matcher containing feature name and scenario Id.
   * @return List of Karate feature objects with the provided (in scenarioSpecification) feature name
   */
  private List<KarateFeature> getExecutionScenarioFeatures(Matcher matcher) {
    List<KarateFeature> executionScenarioFeatures = executionFeatures.stream().filter(featuresWithName(matcher.group(1).trim())).collect(Collectors.toList());
    if (executionScenarioFeatures.isEmpty())
      throw new RuntimeException("KarateExecutionHelper.getExecutionScenarioFeature():  Failed to find execution scenario.  Feature file '" +
          matcher.group(1).trim() + "' not found.");
    return executionScenarioFeatures;
  }


  /**
   * Function in which feature files matching the provided name will be found.
   * @param name Feature file name to search for within the KarateFeature object list.
   * @return Returns a predicate that is used with the Java stream API to search for the feature file with the specified name.
   */
  private Predicate<KarateFeature> featuresWithName (String name) {
    return feature -> feature.hasName(name);
  }

  /**
   * Function in which scenario files matching the provided Id will be found.
   * @param id Search text to use to identify the desired scenario.
   * @return Returns a predicate that is used with the Java stream API to search for the scenario with the specified Id.
   */
  public Predicate<KarateScenario> scenarioWithId (String id) {
    return scenario -> scenario.hasId(id);
  }


  /**
   * Function in which scenario files matching the provided name will be found.
   * @param name Search text to use to identify the desired scenario.
   * @return Returns a predicate that is used with the Java stream API to search for the scenario with the specified scenario name.
   */
  public Predicate<KarateScenario> scenarioWithName (String name) {
    return scenario -> scenario.hasName(name);
  }


  /**
   * Extracts the feature name from a feature file name or feature file path name.
   * @param featurePath  Feature file name or path with file name.
   * @return  Feature file name without path and .feature extension.
   */
  public String getFeatureName(String featurePath) {
    // Splits on runs of '/', so 'user//Get.feature' gives 'Get'. Every '.feature' occurrence is
    // removed, not only a trailing one, and backslash separators are not split.
    String[] pathParts = featurePath.split("/+");
    return pathParts[pathParts.length - 1].replace(".feature", "");
  }


  /**
   * Determines if a Karate First Order scenario is a gtApi-based scenario.
   * @param scenarioSteps List of Karate steps to be executed for the scenario.
   * @return True if the scenario contains gtApi steps, otherwise false.
   */
  public boolean isGtApiScenario(List<String> scenarioSteps) {
    boolean isGtApi = false;
    // Steps are normalized before matching: double quotes become single, spaces are removed and
    // case is lowered. '* def x' becomes '*defx' and 'When method post' becomes 'whenmethodpost'.
    // Tabs are not removed, and gtApiKeywords entries must be written in this normalized form.
    List<String> steps = scenarioSteps.stream().map(text -> text.replace("\"", "'").replace(" ", "").toLowerCase()).collect(Collectors.toList());

    // Stops at the first step that contains any keyword. An empty step list returns false.
    for (String step : steps) {
      for (String keyword : gtApiKeywords) {
        if (step.contains(keyword)) {
          isGtApi = true;
          break;
        }
      }
      if (isGtApi)
        break;
    }
    return isGtApi;
  }

}
