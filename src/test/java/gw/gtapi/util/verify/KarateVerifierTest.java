/*
 * Unit tests pinning how KarateVerifier compares a map-shaped actual response with an expected
 * one. A match returns true, while any mismatch throws JsonMatcher.JsonMatchFailure, whose
 * messages name each difference by a JSON path such as "$.address.city". The tests cover plain
 * values, numeric and date types, marker strings such as "#number", delta-based expectations and
 * error responses. Each uses a verifier built either with a null ScriptBridge or with a configured
 * JsonMatcher.
 */
package gw.gtapi.util.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import gw.gtapi.util.time.ApiDate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class KarateVerifierTest {

  /**
   * Casting null selects the ScriptBridge constructor over the JsonMatcher one.
   */
  private final KarateVerifier verifier = new KarateVerifier((com.intuit.karate.core.ScriptBridge) null);

  @Test
  public void matchesAndListsEachDifferenceWithItsPath() {
    Map<String, Object> actual = Map.of("id", 7, "name", "ann", "tags", List.of("a", "b"), "address", Map.of("city", "Oslo"));
    assertTrue(verifier.match(actual, Map.of("id", 7, "name", "ann", "tags", List.of("a", "b"), "address", Map.of("city", "Oslo"))));
    // "name" agrees, so it yields no message; the missing key "age" and the surplus key "tags" are
    // reported at the root path "$".
    assertEquals(List.of("$.address.city - Expected the value to be 'Bergen' but was 'Oslo'", "$ - Expected the object to contain the key 'age'",
        "$.id - Expected the value to be a string but was an integer", "$ - The actual object contained an unexpected property key 'tags'"),
        failures(actual, Map.of("id", "7", "name", "ann", "age", 30, "address", Map.of("city", "Bergen"))));
    // A length difference is reported once at the array's path, with no per-element messages.
    assertEquals(List.of("$.tags - Expected the array to have 1 elements, but had 2"),
        failures(Map.of("tags", List.of("a", "b")), Map.of("tags", List.of("a"))));
  }

  @Test
  public void reportsTypeMismatchesOfOtherNumbersAndOfDatesInArrays() {
    // Long and Integer count as different types even when their values are equal.
    assertEquals(List.of("$.n - Expected the value to be an integer but was a long"), failures(Map.of("n", 5L), Map.of("n", 5)));
    // Array elements get indexed paths such as "$.dates[0]".
    assertEquals(List.of("$.dates[0] - Expected the value to be a date but was a string"),
        failures(Map.of("dates", List.of("2020-02-28")), Map.of("dates", List.of(ApiDate.parse("2020-02-28")))));
  }

  @Test
  public void appliesMarkers() {
    // HashMap is needed because Map.of rejects null values.
    Map<String, Object> actual = new HashMap<>(Map.of("id", 7, "name", "ann", "ok", true, "tags", List.of(), "address", Map.of(), "date", "2020-02-28"));
    actual.put("note", null);
    // Here the plain string date satisfies the ApiDate expectation, unlike the array case in the
    // previous test.
    assertTrue(verifier.match(actual, Map.of("id", "#number", "name", "#string", "ok", "#boolean", "tags", "#array", "address", "#object",
        "note", "#null", "date", ApiDate.parse("2020-02-28"), "missing", "#notpresent", "#additionalproperties", "#ignore")));
    // Keys not named in the expected map, here "b", must match the "#additionalproperties" marker.
    assertTrue(verifier.match(Map.of("a", "x", "b", "y"), Map.of("a", "#present", "#additionalproperties", "#string")));
    Map<String, Object> nullName = new HashMap<>(Map.of("id", 7, "note", "x", "ok", true));
    nullName.put("name", null);
    assertEquals(List.of("$.id - Expected the value to be a string", "$.name - Expected the value to be non-null",
        "$.note - Expected the value to be a number", "$ - Expected the object to not contain the key 'ok'"),
        failures(nullName, Map.of("id", "#string", "name", "#notnull", "note", "#number", "ok", "#notpresent")));
    assertEquals(List.of("$.extra - Expected the value to be a number"), failures(Map.of("extra", "x"), Map.of("#additionalproperties", "#number")));
  }

  @Test
  public void matchesAgainstOriginalWithDelta() {
    Map<String, Object> original = new HashMap<>(Map.of("name", "ann", "age", 30, "address", new HashMap<>(Map.of("city", "Oslo", "zip", "0150"))));
    Map<String, Object> delta = new HashMap<>(Map.of("address", Map.of("city", "Bergen")));
    delta.put("age", null);
    // The delta overlays the original: its null removes "age", and its nested "address" changes
    // only "city" while "zip" survives.
    assertTrue(verifier.matchDelta(Map.of("name", "ann", "address", Map.of("city", "Bergen", "zip", "0150")), original, delta));

    // With this matcher, "name" passes even though it appears in neither the original nor the
    // delta.
    KarateVerifier deltaOnly = new KarateVerifier(new JsonMatcher(true, false));
    Map<String, Object> nullDelta = new HashMap<>();
    nullDelta.put("age", null);
    assertTrue(deltaOnly.matchDelta(Map.of("name", "ann"), Map.of(), nullDelta));
  }

  @Test
  public void matchesErrorResponses() {
    Map<String, Object> actual = Map.of("status", 400, "message", "Bad name");
    Map<String, Object> expected = Map.of("status", 400, "message", "Bad age");
    assertThrows(JsonMatcher.JsonMatchFailure.class, () -> verifier.matchError(actual, expected));
    // This matcher ignores the differing message but still compares "status", as the 404 case
    // shows.
    KarateVerifier anyError = new KarateVerifier(new JsonMatcher(false, true));
    assertTrue(anyError.matchError(actual, expected));
    assertTrue(anyError.matchError(actual, Map.of("message", "Other")));
    assertThrows(JsonMatcher.JsonMatchFailure.class, () -> anyError.matchError(actual, Map.of("status", 404)));
  }

  /**
   * assertThrows fails the test if match returns instead of throwing.
   */
  private List<String> failures(Map<String, Object> actual, Map<String, Object> expected) {
    return assertThrows(JsonMatcher.JsonMatchFailure.class, () -> verifier.match(actual, expected)).getFailureMessages();
  }
}
