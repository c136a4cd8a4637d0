/*
 * Two static validators, each wrapped in KarateJavaWrapper.runWithErrorHandling so a failure
 * reaches karate as a WrappedJavaException. One checks that every expected scenario argument name
 * is a key of the supplied map. The other scans file text for quoted getAttributeValue expressions
 * and rejects any whose first argument lacks the "args." prefix or contains quotes.
 */
package gw.gtapi.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Additional Java code used by E2E tests (init/hooks/utils)
 */
public class E2EJavaUtil {
  /**
   * Group 1 lazily captures the first argument, up to the first comma. For
   * "#(getAttributeValue(args.name,'x'))" group 1 is args.name.
   */
  private static final Pattern DEFAULT_ARG_PATTERN = Pattern.compile("\"#\\(getAttributeValue\\((.*?)(,)(.*?)\\)\"");

  public static void validateScenarioArguments(final List<String> expectedScenarioArguments, final Map<String, Object> actualScenarioArgs) {
    KarateJavaWrapper.runWithErrorHandling(() -> {
      Set<String> actualScenarioArgumentKeys = actualScenarioArgs.keySet();
      Set<String> expectedScenarioArgumentKeys = new HashSet<>(expectedScenarioArguments);

      // What remains are the expected names missing from the actual keys; extra actual keys are
      // ignored. Expected [a, b] with actual {a} leaves {b} and throws, though the message lists
      // all expected names.
      expectedScenarioArgumentKeys.removeAll(actualScenarioArgumentKeys);

      if (expectedScenarioArgumentKeys.size() > 0) {
        throw new RuntimeException("Required scenario arguments '" + Arrays.toString(expectedScenarioArguments.toArray()) + "' must be specified while calling the scenario.");
      }
      return null;
    });
  }

  public static void validateOptionalTemplateArguments(String fileName, String fileContents, Map<String, Object> args) {
    // Null contents skip validation without error.
    if (fileContents == null) {
      return;
    }

    KarateJavaWrapper.runWithErrorHandling(() -> {
      Matcher defaultDataMatcher = DEFAULT_ARG_PATTERN.matcher(fileContents);
      while (defaultDataMatcher.find()) {
        final String argumentName = defaultDataMatcher.group(1);
        // This is a substring test, so "args." anywhere in the argument passes. It runs first, so
        // a quoted name that also lacks the prefix reports the prefix error.
        if (!argumentName.contains("args.")) {
          throw new IllegalArgumentException("Error specifying arguments with default data, arguments must be specified as 'args." + argumentName + "', error when reading the file " + fileName);
        } else if (argumentName.contains("'") || argumentName.contains("\"")) {
          throw new IllegalArgumentException("Error specifying arguments with default data, arguments must not enclosed within quotes (' or \" ), error when reading the file " + fileName);
        }
      }
      return null;
    });
  }
}
