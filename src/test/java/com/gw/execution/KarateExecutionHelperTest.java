/*
 * Tests how KarateExecutionHelper resolves 'Feature.scenario' specifications to KarateScenario
 * wrappers, by @id tag or by scenario name, regardless of case. It also covers how unresolvable
 * specifications are reported and how GtApi scenarios are told apart from plain Cucumber step
 * texts.
 */
package com.gw.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class KarateExecutionHelperTest {

  @Test
  public void findsScenarioByIdAndByName() {
    // 'UserSteps' picks the feature file found on the classpath and 'createUser' matches the @id
    // tag value; the parameters are the Examples column names, in order.
    KarateScenario byId = KarateExecutionHelper.get().findKarateExecutionScenario("UserSteps.createUser", KarateExecutionHelper.SearchBy.ID);
    assertEquals("createUser", byId.getId());
    assertEquals("UserSteps", byId.getFeatureFileName());
    assertEquals("classpath:steps/UserSteps.feature", byId.getFeatureFilePath());
    assertEquals(List.of("name", "role"), byId.getParametersNames());

    // Both the feature part and the scenario part match regardless of case; a plain scenario
    // declares no parameters.
    KarateScenario byName = KarateExecution.get().findExecutionScenario("usersteps.GREET");
    assertTrue(byName.hasName("Greet a user"));
    assertEquals(List.of(), byName.getParametersNames());
    assertEquals("greet", KarateExecutionHelper.get().findKarateExecutionScenario("greet a user", KarateExecutionHelper.SearchBy.NAME).getId());
  }

  @Test
  public void reportsBadIdUnknownFeatureAndUnknownScenario() {
    KarateExecutionHelper helper = KarateExecutionHelper.get();
    // A specification without a dot cannot be split into feature and scenario, so it is refused as
    // bad syntax.
    assertMessage("Incorrect scenario specification syntax : 'noDot'", () -> helper.findKarateExecutionScenario("noDot", KarateExecutionHelper.SearchBy.ID));
    assertMessage("Feature file 'Missing' not found.", () -> helper.findKarateExecutionScenario("Missing.createUser", KarateExecutionHelper.SearchBy.ID));
    assertMessage("Failed to find scenario matching search criteria 'UserSteps.nothing' (Search type: By Id)",
        () -> helper.findKarateExecutionScenario("UserSteps.nothing", KarateExecutionHelper.SearchBy.ID));
  }

  @Test
  public void tellsGtApiScenariosFromStepTextsAndFeatureNames() {
    KarateExecutionHelper helper = KarateExecutionHelper.get();
    // A step text that calls step(...) or sets a url marks a GtApi scenario; plain Gherkin texts
    // do not.
    assertTrue(helper.isGtApiScenario(List.of("Given a user", "* step(\"UserSteps.createUser\", {})")));
    assertTrue(helper.isGtApiScenario(List.of("Given url 'http://127.0.0.1'")));
    assertFalse(helper.isGtApiScenario(List.of("Given a user", "When the user pays", "Then the cart is empty")));
    // The feature name is the file name after the last slash, without the .feature extension.
    assertEquals("Name", helper.getFeatureName("a//b/Name.feature"));
  }

  private static void assertMessage(String expected, org.junit.function.ThrowingRunnable call) {
    String message = assertThrows(RuntimeException.class, call).getMessage();
    assertTrue(message, message.contains(expected));
  }
}
