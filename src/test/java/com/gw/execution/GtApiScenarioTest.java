/*
 * Checks that running a GtApiScenario by its name returns the variables the scenario set, here the
 * nested 'order' map.
 */
package com.gw.execution;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GtApiScenarioTest {

  @Test
  public void runsNamedScenarioAndReturnsItsVariables() {
    Map<String, Object> variables = new GtApiScenario("Order a pizza").execute();
    assertEquals(Map.of("size", "large", "toppings", List.of("olives")), variables.get("order"));
  }
}
