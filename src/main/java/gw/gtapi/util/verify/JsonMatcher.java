/*
 * Compares an expected JSON tree against an actual one, both held as nested Maps and Lists, and
 * throws one JsonMatchFailure listing every mismatch. match starts compareObjects at the root path
 * "$". compareObjects, compareValues and compareArrays then recurse into each other, extending the
 * path and appending "path - message" lines to one shared list. Expected values may be
 * Karate-style keyword strings that test the actual value's type or presence instead of its
 * content. matchDeltaOnly first rewrites null fields of the expected map to "#notpresent" and then
 * runs the same match.
 */
package gw.gtapi.util.verify;

import com.intuit.karate.JsonUtils;
import com.jayway.jsonpath.JsonPath;

import gw.gtapi.util.time.ApiDate;
import gw.gtapi.util.time.ApiDateTime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.junit.ComparisonFailure;

/**
 * Asserts that the expected JSON matches the actual JSON.
 * <p>
 * Also supports Karate's #ignore, #null, #notnull, #present, #notpresent, #array, #object, #boolean, #number & #string
 * matchers, as well as the custom #additionalproperties matcher extension.
 */
public class JsonMatcher {

  /**
   * Process-wide defaults are read once at class load from system properties. Only the exact value
   * "true" enables them, and the no-argument constructor uses them.
   */
  public static final boolean ALLOW_ADDITIONAL_PROPERTIES = "true".equals(System.getProperty("match.allowAdditionalProperties"));
  public static final boolean ALLOW_ANY_ERROR = "true".equals(System.getProperty("match.allowAnyError"));
  private static final String KW_IGNORE = "#ignore";
  private static final String KW_NULL = "#null";
  private static final String KW_NOTNULL = "#notnull";
  private static final String KW_PRESENT = "#present";
  private static final String KW_NOTPRESENT = "#notpresent";
  private static final String KW_ARRAY = "#array";
  private static final String KW_OBJECT = "#object";
  private static final String KW_BOOLEAN = "#boolean";
  private static final String KW_NUMBER = "#number";
  private static final String KW_STRING = "#string";
  private static final String KW_ADDITIONALPROPERTIES = "#additionalproperties";

  private boolean _allowAdditionalProperties;
  private boolean _allowAnyError;

  public JsonMatcher() {
    this(ALLOW_ADDITIONAL_PROPERTIES, ALLOW_ANY_ERROR);
  }

  public JsonMatcher(boolean allowAdditionalProperties, boolean allowAnyError) {
    _allowAdditionalProperties = allowAdditionalProperties;
    _allowAnyError = allowAnyError;
  }

  public boolean isAllowAdditionalProperties() {
    return _allowAdditionalProperties;
  }

  public boolean isAllowAnyError() {
    return _allowAnyError;
  }

  /**
   * The arguments reach compareObjects in expected-then-actual order. Matching does not stop at
   * the first mismatch: all failures are gathered and thrown together, so true is the only value
   * returned.
   */
  public boolean match(Map<String, Object> actual, Map<String, Object>  expected) {
    List<String> failureMessages = new ArrayList<>();
    compareObjects(expected, actual, "$", failureMessages);
    if (!failureMessages.isEmpty()) {
      throw new JsonMatchFailure(failureMessages, actual, expected);
    }
    return true;
  }

  /**
   * Mutates delta in place. For example, {"a": null, "b": {"c": null, "d": 1}} becomes {"a":
   * "#notpresent", "b": {"c": "#notpresent", "d": 1}}, so a key set to null in the delta must be
   * absent from actual. Nulls inside lists are left alone because the rewrite only descends into
   * Maps.
   */
  public boolean matchDeltaOnly(Map<String, Object> actual, Map<String, Object> delta) {
    replaceNullsWithNotPresent(delta);
    return match(actual, delta);
  }

  /**
   * Yields the value only when it is a nested Map. A missing key, a null or any other type gives
   * empty, which makes the caller treat the key as a leaf.
   */
  private Optional<Map<String, Object>> getJsonObject(Map<String, Object> jsonObj, String key) {
    if (jsonObj.containsKey(key)) {
      Object value = jsonObj.get(key);
      if (value != null && value instanceof Map) {
        return Optional.of((Map<String, Object>) value);
      }
    }
    return Optional.empty();
  }

  private void replaceNullsWithNotPresent(Map<String, Object> jsonObj)  {
    jsonObj.keySet().forEach(k -> replaceNullsWithNotPresentRecur(jsonObj, k));
  }

  private void replaceNullsWithNotPresentRecur(Map<String, Object> jsonObj, String key)  {
    Optional<Map<String, Object>> maybeObject = getJsonObject(jsonObj, key);
    if (maybeObject.isPresent()) {
      Map<String, Object> currObj = maybeObject.get();
      currObj.keySet().forEach(k -> replaceNullsWithNotPresentRecur(currObj, k));
    } else {
      replaceNullWithNotPresent(jsonObj, key);
    }
  }

  /**
   * Overwrites only an existing key whose value is null; a missing key is not added.
   */
  private void replaceNullWithNotPresent(Map<String, Object> dataObj, String key) {
    if (dataObj.containsKey(key) && dataObj.get(key) == null) {
      dataObj.put(key, KW_NOTPRESENT);
    }
  }

  private void compareObjects(Map<String, ?> expectedObject, Map<String, ?> actualObject,
                              String contextPath, List<String> failureMessages) {
    // Decides what each actual key absent from the expected object must satisfy. The global flag
    // forces #ignore. Otherwise the expected object's own #additionalproperties value acts as the
    // matcher, and without it such keys are errors.
    Object additionalPropertiesHandling;
    if (isAllowAdditionalProperties()) {
      additionalPropertiesHandling = KW_IGNORE;
    } else {
      if (expectedObject.containsKey(KW_ADDITIONALPROPERTIES)) {
        additionalPropertiesHandling = expectedObject.get(KW_ADDITIONALPROPERTIES);
      } else {
        additionalPropertiesHandling = KW_NOTPRESENT;
      }
    }

    // Keys are sorted so failure messages come out in a stable order whatever the map's ordering.
    expectedObject.keySet().stream().sorted().forEach(key -> {
      if (KW_ADDITIONALPROPERTIES.equals(key)) {
        return;
      }

      Object expectedValue = expectedObject.get(key);

      // #ignore skips the key entirely, so it passes whether or not actual contains it.
      if (KW_IGNORE.equals(expectedValue)) {
        return;
      }

      // ApiDate & ApiDateTime values are compared by their string form; this unwrapping is only done for
      // object property values, not for array elements.
      if (expectedValue instanceof ApiDate || expectedValue instanceof ApiDateTime) {
        expectedValue = expectedValue.toString();
      }

      // Key-level checks come before value comparison. #notpresent requires the key to be missing,
      // and every other expected value, including #null and #present, requires the key to exist.
      if (KW_NOTPRESENT.equals(expectedValue)) {
        if (actualObject.containsKey(key)) {
          addError("Expected the object to not contain the key '" + key + "'", contextPath, failureMessages);
        }
        return;
      }

      if (!actualObject.containsKey(key)) {
        addError("Expected the object to contain the key '" + key + "'", contextPath, failureMessages);
        return;
      }

      compareValues(expectedValue, actualObject.get(key), contextPath + "." + key, failureMessages);
    });

    // A second pass checks actual keys the expected object does not mention. With expected
    // {"#additionalproperties": "#string", "a": 1} and actual {"a": 1, "b": 2}, key b is compared
    // against "#string" and records "$.b - Expected the value to be a string".
    actualObject.keySet().stream().sorted().forEach(key -> {
      if (!expectedObject.containsKey(key)) {
        if (KW_NOTPRESENT.equals(additionalPropertiesHandling)) {
          addError("The actual object contained an unexpected property key '" + key + "'", contextPath, failureMessages);
        } else if (!KW_IGNORE.equals(additionalPropertiesHandling)) {
          compareValues(additionalPropertiesHandling, actualObject.get(key), contextPath + "." + key, failureMessages);
        }
      }
    });
  }

  private void compareValues(Object expectedValue, Object actualValue, String contextPath,
                             List<String> failureMessages) {
    // Only the listed keywords are handled here; any other string falls through and is compared as
    // an ordinary string value.
    if (expectedValue instanceof String) {
      switch ((String)expectedValue) {
        case KW_IGNORE:
        case KW_PRESENT:
          return;

        case KW_NULL:
          if (actualValue != null) {
            addError("Expected the value to be null", contextPath, failureMessages);
          }
          return;

        case KW_NOTNULL:
          if (actualValue == null) {
            addError("Expected the value to be non-null", contextPath, failureMessages);
          }
          return;

        case KW_ARRAY:
          if (!(actualValue instanceof List)) {
            addError("Expected the value to be an array", contextPath, failureMessages);
          }
          return;

        case KW_OBJECT:
          if (!(actualValue instanceof Map)) {
            addError("Expected the value to be an object", contextPath, failureMessages);
          }
          return;

        case KW_BOOLEAN:
          if (!(actualValue instanceof Boolean)) {
            addError("Expected the value to be a boolean", contextPath, failureMessages);
          }
          return;

        case KW_NUMBER:
          if (!(actualValue instanceof Number)) {
            addError("Expected the value to be a number", contextPath, failureMessages);
          }
          return;

        case KW_STRING:
          if (!(actualValue instanceof String)) {
            addError("Expected the value to be a string", contextPath, failureMessages);
          }
          return;
      }
    }

    // A type mismatch or a one-sided null has already recorded its own error, so no equality
    // message is added on top.
    if (!compareValueTypes(expectedValue, actualValue, contextPath, failureMessages)) {
      return;
    }

    // Once types agree, Maps and Lists recurse with the same path. Every other value uses
    // Objects.equals, so two nulls match.
    if (expectedValue instanceof Map) {
      compareObjects((Map) expectedValue, (Map) actualValue, contextPath, failureMessages);
    } else if (expectedValue instanceof List) {
      compareArrays((List) expectedValue, (List) actualValue, contextPath, failureMessages);
    } else if (!Objects.equals(expectedValue, actualValue)) {
      addError("Expected the value to be '" + expectedValue + "' but was '" + actualValue + "'",
              contextPath, failureMessages);
    }
  }

  private boolean compareValueTypes(Object expectedObject, Object actualObject,
                                    String contextPath, List<String> failureMessages) {
    if (expectedObject == null && actualObject != null) {
      addError("Expected the value to be null but was " + typeName(actualObject), contextPath, failureMessages);
      return false;
    }
    if (expectedObject != null && actualObject == null) {
      addError("Expected the value to be " + typeName(expectedObject) + " but was null", contextPath, failureMessages);
      return false;
    }

    // The same reference, including both null, passes at once. Otherwise classes must match
    // exactly after Maps and Lists are collapsed. So an expected Integer 1 against an actual Long
    // 1 fails with "Expected the value to be an integer but was a long".
    if (expectedObject != actualObject && getValueClass(expectedObject) != getValueClass(actualObject)) {
      addError("Expected the value to be " + typeName(expectedObject) + " but was " +
              typeName(actualObject), contextPath, failureMessages);
      return false;
    }

    return true;
  }

  /**
   * Only reached with non-null values, because compareValueTypes settles every null case before
   * comparing classes.
   */
  private Class getValueClass(Object value) {
    if (value instanceof Map) {
      return Map.class;
    }
    if (value instanceof List) {
      return List.class;
    }
    return value.getClass();
  }

  /**
   * Elements are matched by position, so order matters; element paths look like $.items[0]. A size
   * mismatch reports one error and skips the per-element checks.
   */
  private void compareArrays(List expectedList, List actualList,
                             String contextPath, List<String> failureMessages) {
    if (expectedList.size() != actualList.size()) {
      addError("Expected the array to have " + expectedList.size() + " elements, but had " +
              actualList.size(), contextPath, failureMessages);
      return;
    }

    for (int i = 0; i < expectedList.size(); i++) {
      compareValues(expectedList.get(i), actualList.get(i), contextPath + "[" + i + "]", failureMessages);
    }
  }

  private String typeName(Object value) {
    if (value instanceof Map) {
      return "an object";
    } else if (value instanceof List) {
      return "an array";
    } else if (value instanceof String) {
      return "a string";
    } else if (value instanceof Integer) {
      return "an integer";
    } else if (value instanceof Double) {
      return "a double";
    } else if (value instanceof Boolean) {
      return "a boolean";
    } else if (value instanceof Number) {
      // Other numeric types use their lowercased class name, so Long gives "a long" and BigDecimal
      // gives "a bigdecimal".
      return "a " + value.getClass().getSimpleName().toLowerCase();
    } else if (value instanceof ApiDate || value instanceof ApiDateTime) {
      return "a date";
    } else if (value == null) {
      return "null";
    }
    // An unknown type throws instead of being recorded, which aborts the whole match.
    throw new IllegalStateException("Unexpected value type " + value.getClass().getName());
  }

  /**
   * Each entry reads "path - message", for example "$.b - Expected the object to contain the key
   * 'c'".
   */
  private void addError(String message, String contextPath, List<String> failureMessages) {
    failureMessages.add(contextPath + " - " + message);
  }

  /**
   * A JUnit ComparisonFailure whose message lists every failure line. Its expected and actual
   * texts are key-sorted pretty JSON, so a diff viewer lines them up field by field.
   */
  public static class JsonMatchFailure extends ComparisonFailure {
    private List<String> _failureMessages;
    private Map<String, Object> _actualJson;
    private Map<String, Object> _expectedJson;

    public JsonMatchFailure(List<String> failureMessages, Map<String, Object> actualJson,
                            Map<String, Object> expectedJson) {
      super("\n" + String.join("\n", failureMessages) + "\n", formatJson(expectedJson), formatJson(actualJson));
      _failureMessages = failureMessages;
      _actualJson = actualJson;
      _expectedJson = expectedJson;
    }

    public List<String> getFailureMessages() {
      return _failureMessages;
    }

    public Map<String, Object> getActualJson() {
      return _actualJson;
    }

    public Map<String, Object> getExpectedJson() {
      return _expectedJson;
    }

    private static String formatJson(Map<String, Object> json) {
      return JsonUtils.toPrettyJsonString(JsonPath.parse(sortKeys(json)));
    }

    /**
     * Builds new LinkedHashMaps in sorted key order and leaves the input untouched. Only Maps
     * reached directly through Maps are sorted, so objects inside lists keep their key order.
     */
    private static Map<String, Object> sortKeys(Map<String, Object> json) {
      if (json == null) {
        return null;
      }

      LinkedHashMap<String, Object> jsonCopy = new LinkedHashMap<>();
      json.keySet().stream().sorted().forEach(key -> {
        Object value = json.get(key);
        if (value instanceof Map) {
          jsonCopy.put(key, sortKeys((Map<String, Object>) value));
        } else {
          jsonCopy.put(key, value);
        }
      });

      return jsonCopy;
    }
  }
}
