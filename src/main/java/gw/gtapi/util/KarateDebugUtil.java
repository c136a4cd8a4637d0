/*
 * Debug aid for karate scenarios. breakpoint prints every context variable to standard out, then
 * every entry of the "fixture" variable if one exists, skipping a fixed set of built-in names. It
 * then leaves a local where a debugger breakpoint can be placed to inspect contextVars. Each value
 * is unwrapped from ScriptValue and printed with its runtime class name; LinkedHashMap values are
 * pretty-printed as JSON.
 */
package gw.gtapi.util;

import com.intuit.karate.JsonUtils;
import com.intuit.karate.ScriptObjectMap;
import com.intuit.karate.ScriptValue;
import com.intuit.karate.ScriptValueMap;
import com.intuit.karate.core.ScriptBridge;
import com.jayway.jsonpath.JsonPath;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class KarateDebugUtil {

  /**
   * Skipped at both levels, so a fixture entry named "util" is hidden as well.
   */
  private static final Set<String> BUILT_IN_VARS;

  static {
    BUILT_IN_VARS = Set.of("fixture", "util", "auth", "openapi", "setup", "verify",
        "readWithArgs", "__arg", "__loop");
  }

  public static void breakpoint(ScriptBridge scriptBridge) {
    dumpVariables(scriptBridge);
    dumpFixture(scriptBridge);

    ScriptValueMap contextVars = scriptBridge.context.vars;

    // For easy debugging
    //noinspection UnusedAssignment
    String putABreakpointHere = "";
  }

  private static void dumpVariables(ScriptBridge scriptBridge) {
    System.out.println(">>> All current context variables:");
    dumpVariables(scriptBridge.context.vars);
  }

  private static void dumpFixture(ScriptBridge scriptBridge) {
    ScriptValue fixture = scriptBridge.context.vars.get("fixture");
    if (fixture == null) {
      return;
    }
    System.out.println(">>> All current fixture variables:");
    //noinspection unchecked
    dumpVariables((ScriptObjectMap) fixture.getValue());
  }

  private static void dumpVariables(Map<String, ?> variables) {
    variables.forEach((key, value) -> {
      if (BUILT_IN_VARS.contains(key)) {
        return;
      }
      Object actualValue;
      // Context variables arrive as ScriptValue wrappers, while fixture entries may be plain
      // objects, so both forms are handled.
      if (value instanceof ScriptValue) {
        actualValue = ((ScriptValue) value).getValue();
      } else {
        actualValue = value;
      }

      if (actualValue == null) {
        System.out.println(key + ": null");
      } else {
        System.out.println(key + ": (" + actualValue.getClass().getName() + ") " + valueToString(actualValue));
      }
    });
  }

  private static String valueToString(Object actualValue) {
    // Only LinkedHashMap is rendered as JSON; other maps and lists fall back to toString.
    if (actualValue instanceof LinkedHashMap) {
      return JsonUtils.toPrettyJsonString(JsonPath.parse(actualValue));
    } else {
      return actualValue.toString();
    }
  }
}
