/*
 * Runs single scenarios of the feature through Karate's Runner, passing variables in and asserting
 * on the variables each scenario leaves behind. The server check test starts a local HTTP server
 * and counts the requests that reach it. The breakpoint test captures System.out to inspect what
 * the scenario prints.
 */
package gw.gtapi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.intuit.karate.Runner;
import com.intuit.karate.core.Feature;
import com.intuit.karate.core.FeatureParser;
import com.intuit.karate.core.ScriptBridge;
import com.sun.net.httpserver.HttpServer;

import gw.gtapi.util.setup.KarateSetupBridge;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Runs the scenarios of util/Utilities.feature, which use the utilities from Karate as users do.
 */
public class KarateUtilitiesTest {

  @Test
  public void karateJavaUtilGivesWordsDatesDeltasAndSorting() {
    runScenario("Words, dates, deltas and sorting", Map.of());
  }

  @Test
  public void karateJavaUtilReadsTemplatesWithCheckedArguments() {
    runScenario("Read a JSON template with arguments", Map.of());
  }

  @Test
  public void setupBridgeGivesServletUrlAndFiles() {
    runScenario("Setup bridge", Map.of());
  }

  @Test
  public void ensureServerIsUpAsksOnceAndRunsHookOnce() throws Exception {
    AtomicInteger requests = new AtomicInteger();
    // Port 0 lets the system pick a free port, which getAddress() reads back when servletUrl is
    // built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Answers 200 with no body (length -1) and counts each request, so the test can check that the
    // server is asked only once.
    server.createContext("/app/apis", exchange -> {
      requests.incrementAndGet();
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    try {
      runScenario("Wait for the server", Map.of("servletUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/app"));
    } finally {
      server.stop(0);
    }
    // One request and one afterServerIsStarted call show that the check stops once the server
    // answers and that the hook runs only once.
    assertEquals(1, requests.get());
    assertEquals(1, ServerCheck.started.get());
  }

  @Test
  public void cleanupClearsVariablesUnlessRetained() {
    // The plain scenario's 'order' variable is cleared at the end, while the retaining scenario
    // keeps it.
    assertFalse(runScenario("Clean up after the scenario", Map.of()).containsKey("order"));
    assertEquals("pizza", runScenario("Retain variables after the scenario", Map.of()).get("order"));
  }

  @Test
  public void breakpointPrintsVariablesAndFixture() {
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush makes sure everything printed reaches the buffer; System.out is restored in
    // finally even if the run fails.
    System.setOut(new PrintStream(printed, true));
    try {
      runScenario("Print variables for debugging", Map.of());
    } finally {
      System.setOut(console);
    }
    String output = printed.toString();
    assertTrue(output, output.contains(">>> All current context variables:\n"));
    assertTrue(output, output.contains("count: (java.lang.Integer) 3\n"));
    assertTrue(output, output.contains("user: (java.util.LinkedHashMap) {\n  \"name\": \"ann\",\n  \"role\": \"guest\"\n}\n"));
    assertTrue(output, output.contains(">>> All current fixture variables:\naccountId: (java.lang.String) acc-1\n"));
    // The util variable itself is not among the printed context variables.
    assertFalse(output, output.contains("util:"));
  }

  private static Map<String, Object> runScenario(String name, Map<String, Object> variables) {
    // Parsed anew on each call, since setCallName picks the single scenario to run by its name.
    Feature feature = FeatureParser.parse("classpath:util/Utilities.feature");
    feature.setCallName(name);
    return Runner.runFeature(feature, variables, false);
  }

  /**
   * A user's subclass of EnsureServerIsUp, called from a feature.
   */
  public static class ServerCheck extends EnsureServerIsUp {
    /**
     * Static so the count is shared across instances; the test reads it after the feature has run.
     */
    static final AtomicInteger started = new AtomicInteger();

    /**
     * Static entry point for the feature: each call makes a new instance and runs the check with
     * this class's hook.
     */
    public static void ensure(ScriptBridge karate, String servletUrl) {
      new ServerCheck().ensureServerIsUpImpl(karate, servletUrl);
    }

    @Override
    protected void afterServerIsStarted(KarateSetupBridge karate, String servletUrl) {
      started.incrementAndGet();
    }
  }
}
