package com.gw.execution;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects the step variables of First Order Karate scenarios executed in a Gatling load test, for the load test to read.
 */
public class GatlingDataContainer {
  //****** Private class variables.
  private static final Map<String, Object> data = Collections.synchronizedMap(new HashMap<>());


  //*************************************************************************
  //  Public methods.
  //*************************************************************************
  /**
   * Adds step variables to the container.
   * @param variables Step variables (key:value pairs) to add.
   */
  public static void putAll(Map<String, Object> variables) {
    data.putAll(variables);
  }


  /**
   * @return The step variables collected so far.
   */
  public static Map<String, Object> get() {
    return data;
  }
}
