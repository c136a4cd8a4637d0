package examples;

import static org.junit.Assert.assertEquals;

import com.gw.execution.GtApiStep;
import com.gw.execution.KarateExecution;
import com.gw.execution.KarateScenario;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The README's example: a Cucumber step definition's glue runs the reusable step 'Policies.createPolicy'
 * (examples/Policies.feature) through GtApiStep, then reads back the step variable that the step set.
 */
public class PolicyExampleTest {

  @Test
  public void buildsPolicyRequestThroughGtApiStep() {
    KarateExecution execution = KarateExecution.get();
    // Sets the first-order scenario for this thread before the step runs.
    execution.setFirstOrderScenario("Example.policy");
    KarateScenario step = execution.findExecutionScenario("Policies.createPolicy");
    new GtApiStep(step, new HashMap<>(Map.of("holder", "Ann Lee", "startInDays", 30))).execute();

    // A step variable is read back by the step's full Id and the variable name the feature set.
    Object policyRequest = execution.getStepVariable("Policies.createPolicy", "policyRequest");
    System.out.println("Step log:\n" + execution.getFirstOrderScenarioLog());
    System.out.println("Step variable policyRequest: " + policyRequest);
    assertEquals("Ann Lee", ((Map<?, ?>) policyRequest).get("holder"));
    // Clears the thread's tracking data so later tests on this thread start fresh.
    execution.resetExecutionTracker();
  }
}
