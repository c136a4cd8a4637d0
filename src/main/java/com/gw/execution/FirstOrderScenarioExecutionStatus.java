package com.gw.execution;

/**
 * Execution status of the First Order Karate scenario presently being executed.
 */
public enum FirstOrderScenarioExecutionStatus {
  NONE,
  STARTED
}
