/*
 * Merges a delta JSON tree into a base JSON tree in place. When system properties enable it, it
 * also fails the current JUnit test for deltas that have no effect or that use a wildcard
 * needlessly. applyJsonDelta calls the recursive innerApplyJsonDelta, which walks the delta keys,
 * mutates the base map and returns two sets of dotted key paths: unused deltas and needless
 * '#ignore'/'#notnull' wildcards. The actual JSON is read only for the wildcard check.
 */
package gw.gtapi.util.verify;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.junit.Assert;

@SuppressWarnings("unchecked")
public class JsonMerger {

  /**
   * Both flags are read once, when the class loads, so the properties must be set before the class
   * is first used; any value other than exactly "true" leaves reporting off.
   */
  public static final boolean REPORT_UNUSED_DELTAS = "true".equals(System.getProperty("test.reportUnusedDeltas"));
  public static final boolean REPORT_WILDCARD_DELTAS = "true".equals(System.getProperty("test.reportWildcardDeltas"));
  public static final String UNUSED_KEYS = "Unused";
  public static final String WILDCARD_KEYS = "Invalid wildcard";
  /**
   * Update <code>baseJson</code> with the values from <code>deltaJson</code>.
   *
   * @param baseJson  the original json.  will be updated with the contents of
   *                  the delta file and returned.  keys with a <code>null</code> value in the delta file will be
   *                  removed from this json object.
   * @param deltaJson the json file specifying updates to <code>baseJson</code>
   * @param actualJson the actual json that is being compared to <code>baseJson</code>
   * @return <code>baseJson</code>
   */
  public static Map<String, Object> applyJsonDelta(final Map<String, Object> baseJson, final Map<String, Object> deltaJson, final Map<String, Object> actualJson) {
    Map<String, Set<String>> problems = innerApplyJsonDelta(baseJson, deltaJson, actualJson);

    StringBuilder sb = new StringBuilder();

    if (REPORT_UNUSED_DELTAS) {
      appendProblemsOfType(sb, problems, UNUSED_KEYS);
    }

    if (REPORT_WILDCARD_DELTAS) {
      appendProblemsOfType(sb, problems, WILDCARD_KEYS);
    }

    // The test passes unless an enabled report found at least one key; a disabled type is never
    // printed.
    if (!sb.toString().isEmpty()) {
      Assert.fail(sb.toString());
    }

    return baseJson;
  }

  private static Map<String, Set<String>> innerApplyJsonDelta(final Map<String, Object> baseJson, final Map<String, Object> deltaJson, final Map<String, Object> actualJson) {
    // Every delta key starts as unused and is removed once its value differs from the base, e.g.
    // base {a:1} with delta {a:1, b:2} leaves {a} as unused.
    Set<String> unusedKeys = new HashSet<>(deltaJson.keySet());
    Set<String> wildcardKeys = new HashSet<>();

    for (String key : deltaJson.keySet()) {
      Object originalValue = baseJson.get(key);
      Object deltaValue = deltaJson.get(key);
      // actualJson is null at the top level if the caller passes null, and in nested calls
      // whenever the actual value at this path was not a map.
      Object actualValue = actualJson == null ? null : actualJson.get(key);

      if (!Objects.equals(originalValue, deltaValue)) {
        unusedKeys.remove(key);

        if (deltaValue == null) {
          // A null delta value deletes the key from the base rather than storing null.
          baseJson.remove(key);

        } else if (deltaValue instanceof Map) {
          Map<String, Object> actualObjectValue = actualValue instanceof Map ? asObject(actualValue) : null;
          Map<String, Set<String>> childKeys;

          // A missing or null base value gets a fresh ordered map that the recursion fills from
          // the delta object.
          if (originalValue == null) {
            Map<String, Object> newObject = new LinkedHashMap<>();
            childKeys = innerApplyJsonDelta(newObject, asObject(deltaValue), actualObjectValue);
            baseJson.put(key, newObject);

          } else if (originalValue instanceof Map) {
            childKeys = innerApplyJsonDelta(asObject(originalValue), asObject(deltaValue), actualObjectValue);

          } else {
            // Replacing a scalar or list with an object is rejected instead of silently
            // overwriting it.
            throw new IllegalArgumentException("Key " + key + " was a " + originalValue.getClass().getSimpleName() + " in the original JSON, but was an object in the delta file");
          }

          if (REPORT_UNUSED_DELTAS) {
            // An empty delta object changes nothing, so its key is flagged as unused again; child
            // problems get dotted paths, e.g. child 'b' of 'a' becomes 'a.b'.
            if (asObject(deltaValue).isEmpty()) {
              unusedKeys.add(key);
            }
            addChildKeys(unusedKeys, key, childKeys, UNUSED_KEYS);
          }

          if (REPORT_WILDCARD_DELTAS) {
            addChildKeys(wildcardKeys, key, childKeys, WILDCARD_KEYS);
          }

        } else if (deltaValue instanceof List) {
          if (REPORT_UNUSED_DELTAS && originalValue instanceof List && asArray(deltaValue).equals(asArray(originalValue))) {
            unusedKeys.add(key);
          }

          // Lists are replaced whole, never merged element by element.
          baseJson.put(key, deltaValue);

        } else {
          if (REPORT_WILDCARD_DELTAS) {
            // Under the '#additionalproperties' key a wildcard is flagged whatever the values are.
            if (deltaValue.equals("#ignore") || deltaValue.equals("#notnull")) {
              // Only issuing a warning if the values are the same between the original & actual so that deltas with
              // non-wildcard values that happen to match the actual response are not flagged
              if (key.equals("#additionalproperties") || similarValues(originalValue, actualValue)) {
                wildcardKeys.add(key);
              }
            }
          }

          baseJson.put(key, deltaValue);
        }
      }
    }

    // Map.of returns an immutable map, but the two sets inside it stay mutable and are read by
    // addChildKeys in the parent call.
    return Map.of(
        UNUSED_KEYS, unusedKeys,
        WILDCARD_KEYS, wildcardKeys
    );
  }

  private static void appendProblemsOfType(final StringBuilder sb, final Map<String, Set<String>> allProblems, final String type) {
    List<String> problems = new ArrayList<>(allProblems.get(type));

    if (!problems.isEmpty()) {
      // Sorting makes the message independent of HashSet iteration order.
      problems.sort(Comparator.naturalOrder());

      sb.append("\n").append(type).append(" delta(s) detected:\n");

      problems.forEach(problem -> sb.append("  - ").append(problem).append("\n"));
    }
  }

  private static void addChildKeys(final Set<String> keySet, final String key, final Map<String, Set<String>> childKeys, final String type) {
    Set<String> keys = childKeys.get(type);

    // Paths nest through the recursion, so a grandchild arrives already joined, e.g. 'b.c' under
    // 'a' becomes 'a.b.c'.
    keys.forEach(childKey -> keySet.add(String.join(".", key, childKey)));
  }

  private static List<?> asArray(final Object value) {
    return (List<?>) value;
  }

  private static Map<String, Object> asObject(final Object value) {
    return (Map<String, Object>) value;
  }

  /**
   * Deep structural comparison: the same reference or both null counts as similar, one null does
   * not, maps and lists recurse, and anything else uses equals.
   */
  private static boolean similarValues(final Object lhs, final Object rhs) {
    if (lhs == rhs) {
      return true;
    }

    if (lhs == null || rhs == null) {
      return false;
    }

    if (lhs instanceof Map<?, ?>) {
      return similarObjects((Map<String, ?>) lhs, rhs);

    } else if (lhs instanceof List<?>) {
      return similarArrays((List<?>) lhs, rhs);

    } else {
      return lhs.equals(rhs);
    }
  }

  private static boolean similarObjects(final Map<String, ?> lhs, final Object rhs) {
    try {
      if (!(rhs instanceof Map<?, ?>)) {
        // Type mismatch
        return false;
      }

      Set<String> lhsKeys = lhs.keySet();
      Set<?> rhsKeys = ((Map<?, ?>) rhs).keySet();

      // An extra key on either side makes the objects dissimilar.
      if (!lhsKeys.equals(rhsKeys)) {
        // Key mismatch
        return false;
      }

      for (var property : lhs.entrySet()) {
        String key = property.getKey();

        Object lhsValue = property.getValue();
        Object rhsValue = ((Map<?, ?>) rhs).get(key);

        if (!similarValues(lhsValue, rhsValue)) {
          return false;
        }
      }

      return true;

    } catch (Throwable e) {
      return false;
    }
  }

  private static boolean similarArrays(final List<?> lhs, final Object rhs) {
    if (!(rhs instanceof List<?>)) {
      // Type mismatch
      return false;
    }

    int len = lhs.size();

    if (len != ((List<?>) rhs).size()) {
      // Length mismatch
      return false;
    }

    // Elements are compared by position, so the same elements in a different order do not match.
    for (int i = 0; i < len; i++) {
      Object lhsValue = lhs.get(i);
      Object rhsValue = ((List<?>) rhs).get(i);

      if (!similarValues(lhsValue, rhsValue)) {
        return false;
      }
    }

    return true;
  }
}
