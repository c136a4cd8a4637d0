/*
 * Checks actual JSON maps against expected ones through a JsonMatcher and runs each check via
 * KarateJavaWrapper.runWithErrorHandling. If the matcher allows additional properties, matchDelta
 * compares only the delta; otherwise it merges the delta into the original and does a full match.
 * If the matcher allows any error, matchError compares only the status field.
 */
package gw.gtapi.util.verify;

import com.intuit.karate.core.ScriptBridge;

import gw.gtapi.util.KarateJavaWrapper;

import java.util.HashMap;
import java.util.Map;

public class KarateVerifier {

  protected final JsonMatcher _matcher;

  public KarateVerifier(final ScriptBridge karate) {
    this(new JsonMatcher());
  }

  protected KarateVerifier(final JsonMatcher matcher) {
    _matcher = matcher;
  }

  public boolean match(final Map<String, Object> actual, final Map<String, Object> expected) {
    return KarateJavaWrapper.runWithErrorHandling(() -> _matcher.match(actual, expected));
  }

  public boolean matchDelta(final Map<String, Object> actual, final Map<String, Object> original, final Map<String, Object> delta) {
    return KarateJavaWrapper.runWithErrorHandling(() -> {
      if (_matcher.isAllowAdditionalProperties()) {
        return _matcher.matchDeltaOnly(actual, delta);

      } else {
        // applyJsonDelta mutates and returns original, so the caller's original map holds the
        // merged result afterwards, and the call may fail the test for unused or wildcard deltas.
        var merged = JsonMerger.applyJsonDelta(original, delta, actual);
        return match(actual, merged);
      }
    });
  }

  public boolean matchError(final Map<String, Object> actual, final Map<String, Object> expected) {
    return KarateJavaWrapper.runWithErrorHandling(() -> {
      if (_matcher.isAllowAnyError()) {
        // Without a status in the expected map, any error response is accepted.
        if (expected.containsKey("status")) {
          // Ensure at least the status code matches, but don't require any other fields
          var statusOnlyActual = new HashMap<String, Object>();
          statusOnlyActual.put("status", actual.get("status"));

          var statusOnlyExpected = new HashMap<String, Object>();
          statusOnlyExpected.put("status", expected.get("status"));

          return _matcher.match(statusOnlyActual, statusOnlyExpected);

        } else {
          return true;
        }

      } else {
        return _matcher.match(actual, expected);
      }
    });
  }
}
