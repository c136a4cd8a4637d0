/*
 * Instance helpers exposed to karate scripts through a ScriptBridge: current dates and times, a
 * random word pair, JSON delta merging, a comparator for sorting example maps, and reading
 * template files with arguments. readAsDocumentContextWithArgs sets a temporary "args" variable,
 * checks the raw file text with validateArguments, lets karate evaluate the file, then restores
 * the previous "args". Each public method runs through KarateJavaWrapper.runWithErrorHandling, so
 * runtime failures surface as WrappedJavaException.
 */
package gw.gtapi.util;

import com.intuit.karate.ScriptValue;
import com.intuit.karate.core.ScriptBridge;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import gw.gtapi.util.time.ApiDate;
import gw.gtapi.util.time.ApiDateTime;
import gw.gtapi.util.verify.JsonMerger;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Additional Java code used in karate tests
 */
public class KarateJavaUtil {

  /**
   * Read once at class load; only the exact string "true" enables the unused-argument check.
   */
  public static final boolean REPORT_UNUSED_SUBSTITUTIONS =
      "true".equals(System.getProperty("test.reportUnusedSubstitutions"));

  /* karate bridge */
  private ScriptBridge _karate;

  public KarateJavaUtil(ScriptBridge karate) {
    _karate = karate;
  }


  public String randomWordPair() {
    return KarateJavaWrapper.runWithErrorHandling(RandomWordPair::get);
  }

  public ApiDate today() {
    return KarateJavaWrapper.runWithErrorHandling(() -> new ApiDate<>(LocalDate.now()));
  }

  public ApiDateTime now() {
    return KarateJavaWrapper.runWithErrorHandling(() -> new ApiDateTime<>(LocalDateTime.now()));
  }

  public ApiDateTime todayMidnight() {
    // LocalTime.MIN is 00:00, so this is the start of the current day in the JVM's default zone.
    return KarateJavaWrapper.runWithErrorHandling(() -> new ApiDateTime<>(LocalDateTime.of(LocalDate.now(), LocalTime.MIN)));
  }

  public ApiDateTime parseDateTime(final String dateTime) {
    return KarateJavaWrapper.runWithErrorHandling(() -> ApiDateTime.parseDateTime(dateTime));
  }

  public Map<String, Object> applyJsonDelta(final Map<String, Object> source, final Map<String, Object> delta) {
    return KarateJavaWrapper.runWithErrorHandling(() -> JsonMerger.applyJsonDelta(source, delta, null));
  }

  /**
   * A whole quoted "#(args.name)" marks name as required; "#(args.id)" requires key id.
   */
  private static final Pattern REQUIRED_ARG_PATTERN = Pattern.compile("\"#\\(args\\.([\\w\\d]+)\\)\"");
  /**
   * Any args.name reference, quoted or not, counts as a use.
   */
  private static final Pattern UNUSED_ARG_PATTERN = Pattern.compile("\\bargs\\.([\\w\\d]+)");
  /**
   * A quoted "#(name)" without the args. prefix is always reported as an error.
   */
  private static final Pattern NON_ARG_PATTERN = Pattern.compile("\"#\\(([\\w\\d]+)\\)\"");

  public void validateArguments(String fileName, String fileContents, Map<String, Object> args) {
    if (fileContents == null) {
      return;
    }

    KarateJavaWrapper.runWithErrorHandling(() -> {
      Matcher requiredArgMatcher = REQUIRED_ARG_PATTERN.matcher(fileContents);
      Set<String> requiredArgs = new HashSet<>();
      while (requiredArgMatcher.find()) {
        requiredArgs.add(requiredArgMatcher.group(1));
      }
      // Leaves the required names that the caller did not supply; supplied extras don't affect
      // this step.
      requiredArgs.removeAll(args.keySet());
      if (!requiredArgs.isEmpty()) {
        throw new IllegalArgumentException("The required arguments " +
            "[" + String.join(",", requiredArgs) + "] were not specified when reading the file " + fileName);
      }

      // Skipped for Scenario Outline scenarios. With args {id, extra} and a file that only
      // mentions args.id, "extra" is reported.
      if (REPORT_UNUSED_SUBSTITUTIONS
          && !"Scenario Outline".equals(_karate.context.scenarioInfo.getScenarioType())) {
        Matcher unusedArgMatcher = UNUSED_ARG_PATTERN.matcher(fileContents);
        Set<String> unusedArgs = new HashSet<>(args.keySet());
        while (unusedArgMatcher.find()) {
          unusedArgs.remove(unusedArgMatcher.group(1));
        }
        if (!unusedArgs.isEmpty()) {
          throw new IllegalArgumentException("Unnecessary arguments " +
              "[" + String.join(",", unusedArgs) + "] were specified when reading the file " + fileName);
        }
      }

      Matcher nonArgMatcher = NON_ARG_PATTERN.matcher(fileContents);
      List<String> errors = new ArrayList<>();
      // group(0) keeps the whole quoted expression, quotes included, for the error message.
      while (nonArgMatcher.find()) {
        errors.add(nonArgMatcher.group(0));
      }
      if (!errors.isEmpty()) {
        throw new IllegalArgumentException("The expressions " +
            "[" + String.join(",", errors) + "] were found in " + fileName +
            " without the 'args.' prefix");
      }
      return null;
    });
  }

  public int sortExampleHelper(Map<String, Object> arg1, Map<String, Object> arg2, String sortExpression) {
    return KarateJavaWrapper.runWithErrorHandling(() -> {
      // "a.b,-c" sorts by a.b ascending, then breaks ties by c descending. The first non-zero
      // comparison wins, and all-equal gives 0. Parts are not trimmed, so a space after a comma
      // becomes part of the key.
      String[] sortPaths = sortExpression.split(",");
      for (int i = 0; i < sortPaths.length; i++) {
        int comp = compareValues(arg1, arg2, sortPaths[i]);
        if (comp != 0) {
          return comp;
        }
      }
      return 0;
    });
  }

  public Map<String, Object> readWithArgs(final String fileName, Map<String, Object> args) {
    return KarateJavaWrapper.runWithErrorHandling(() ->
        readAsDocumentContextWithArgs(fileName, args).json());
  }

  public DocumentContext readAsDocumentContextWithArgs(final String fileName, Map<String, Object> args) {
    return KarateJavaWrapper.runWithErrorHandling(() -> {
      // Saved so that an "args" set by the caller is still in place after the read.
      ScriptValue originalArgs = _karate.context.vars.get("args");
      _karate.context.vars.put("args", args);
      try {
        String fileContentsString = _karate.readAsString(fileName);
        validateArguments(fileName, fileContentsString, args);
        // The file is read twice: once as raw text for validation, and once through karate, which
        // evaluates its embedded expressions with the temporary args in scope.
        Object fileJson = _karate.read(fileName);
        return JsonPath.parse(fileJson);
      } finally {
        // Runs even when validation throws; if no "args" existed before, it is removed rather than
        // left as the temporary map.
        if (originalArgs == null) {
          _karate.context.vars.remove("args");
        } else {
          _karate.context.vars.put("args", originalArgs.getValue());
        }
      }
    });
  }

  private int compareValues(Map<String, Object> arg1, Map<String, Object> arg2, String sortPath) {
    boolean ascending = true;
    // A leading "-" reverses the order and is stripped before the path lookup.
    if (sortPath.startsWith("-")) {
      ascending = false;
      sortPath = sortPath.substring(1);
    }
    Comparable value1 = evaluatePropertyPath(arg1, sortPath);
    // Both values must be mutually comparable; a path resolving to null makes compareTo throw a
    // NullPointerException.
    Comparable value2 = evaluatePropertyPath(arg2, sortPath);
    //noinspection unchecked
    return ascending ? value1.compareTo(value2) : value2.compareTo(value1);
  }

  private Comparable<?> evaluatePropertyPath(Map<String, Object> json, String path) {
    String[] parts = path.split("\\.");
    Object value = json;
    // Each segment is one map lookup: "a.b" on {a: {b: 3}} yields 3. Every intermediate value must
    // be a Map.
    for (int i = 0; i< parts.length; i++) {
      //noinspection unchecked
      value = ((Map<String, Object>) value).get(parts[i]);
    }
    //noinspection unchecked
    return (Comparable<?>) value;
  }
}
