package com.gw.execution;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the data that the Cucumber steps of a scenario share with the Karate scenarios they execute
 * (for example "stepTableParameters", the current step data table row, and "cucumberMetadata").
 */
public class CucumberDataCache {
  //****** Private class variables.
  private static final Map<String, Object> cache = new HashMap<>();


  //*************************************************************************
  //  Public methods.
  //*************************************************************************
  /**
   * @return The shared, mutable data cache.
   */
  public static Map<String, Object> get() {
    return cache;
  }


  /**
   * @return True if the data cache holds no entries, otherwise false.
   */
  public static boolean isEmpty() {
    return cache.isEmpty();
  }
}
