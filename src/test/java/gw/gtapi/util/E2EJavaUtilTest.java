/*
 * Tests E2EJavaUtil's argument checks: a called scenario must receive every required argument, and
 * getAttributeValue calls in a JSON template must read their arguments as args.<name>, unquoted.
 * Failures surface as KarateJavaWrapper.WrappedJavaException.
 */
package gw.gtapi.util;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class E2EJavaUtilTest {

  @Test
  public void refusesMissingScenarioArguments() {
    // Extra arguments beyond the required ones are accepted; a missing one fails with a message
    // listing all the required names.
    E2EJavaUtil.validateScenarioArguments(List.of("name"), Map.of("name", "ann", "role", "admin"));
    assertMessage("Required scenario arguments '[name, role]' must be specified while calling the scenario.",
        () -> E2EJavaUtil.validateScenarioArguments(List.of("name", "role"), Map.of("name", "ann")));
  }

  @Test
  public void checksTemplateDefaultDataArguments() {
    E2EJavaUtil.validateOptionalTemplateArguments("good.json", "{ \"role\": \"#(getAttributeValue(args.role, 'guest'))\" }", Map.of());
    // A default value that holds a comma, and two calls in one template, are both accepted.
    E2EJavaUtil.validateOptionalTemplateArguments("two.json",
        "{ \"role\": \"#(getAttributeValue(args.role, 'guest, user'))\", \"name\": \"#(getAttributeValue(args.name, 'ann'))\" }", Map.of());
    // Only the second call breaks the rule, and the message names that argument and the file.
    assertMessage("arguments must be specified as 'args.name', error when reading the file second.json",
        () -> E2EJavaUtil.validateOptionalTemplateArguments("second.json",
            "{ \"role\": \"#(getAttributeValue(args.role, 'guest'))\", \"name\": \"#(getAttributeValue(name, 'ann'))\" }", Map.of()));
    assertMessage("arguments must be specified as 'args.role', error when reading the file bad.json",
        () -> E2EJavaUtil.validateOptionalTemplateArguments("bad.json", "{ \"role\": \"#(getAttributeValue(role, 'guest'))\" }", Map.of()));
    // A quoted 'args.role' is refused with a message of its own.
    assertMessage("arguments must not enclosed within quotes",
        () -> E2EJavaUtil.validateOptionalTemplateArguments("quoted.json", "{ \"role\": \"#(getAttributeValue('args.role', 'guest'))\" }", Map.of()));
  }

  private static void assertMessage(String expected, org.junit.function.ThrowingRunnable call) {
    String message = assertThrows(KarateJavaWrapper.WrappedJavaException.class, call).getMessage();
    assertTrue(message, message.contains(expected));
  }
}
