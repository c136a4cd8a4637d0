/*
 * Blocks until the server answers GET servletUrl + "/apis" with status 200, polling up to 100
 * times with 5 seconds between tries. The outcome is cached in a static flag, so later calls
 * return at once or rethrow without polling again. Subclasses hook in through
 * addAuthorizationHeader, called before each probe request, and afterServerIsStarted, called after
 * the first success and before the flag becomes true.
 */
package gw.gtapi.util;

import com.intuit.karate.core.ScriptBridge;

import gw.gtapi.util.http.RequestBuilder;
import gw.gtapi.util.http.ResponseWrapper;
import gw.gtapi.util.setup.KarateSetupBridge;
import gw.gtapi.util.setup.KarateSetupBridgeImpl;

/**
 * This will ensure the server is started up and ready to accept requests. The actual check is only performed once.
 */
public class EnsureServerIsUp {

  /**
   * Null means not yet checked; true or false is the cached result, shared by all instances and
   * guarded by the class lock.
   */
  private static Boolean _serverIsUp;

  // Let's wait 500 seconds for the server to be up before failing
  private static final int _numAttempts = 100;
  /**
   * Seconds; 100 attempts × 5 = 500 seconds of sleeping at worst, plus request time.
   */
  private static final int _retryBackoff = 5;

  protected void ensureServerIsUpImpl(ScriptBridge karate, String servletUrl) {
    // The class lock makes concurrent callers wait for the first probe instead of each polling on
    // its own.
    synchronized (EnsureServerIsUp.class) {
      if (_serverIsUp != null) {
        if (_serverIsUp) {
          return;
        }
        throw new IllegalStateException("The server was not up after " + _numAttempts * _retryBackoff + " seconds");
      }
      // If afterServerIsStarted throws, the flag stays null, so the next call polls again from
      // scratch.
      KarateJavaWrapper.runWithErrorHandling(() -> {
        final KarateSetupBridge instance = new KarateSetupBridgeImpl(karate, null);
        final boolean serverIsUp = waitForServerStartup(instance, servletUrl);
        //noinspection SimplifiableIfStatement
        if (!serverIsUp) {
          _serverIsUp = false;
        } else {
          afterServerIsStarted(instance, servletUrl);
          _serverIsUp = true;
        }
        if (!_serverIsUp) {
          throw new IllegalStateException("The server was not up after " + _numAttempts * _retryBackoff + " seconds");
        }
        return null;
      });
    }
  }

  private boolean waitForServerStartup(KarateSetupBridge karate, String servletUrl) {
    for (int i = 0; i < _numAttempts; i++) {
      try {
        final RequestBuilder requestBuilder = new RequestBuilder(karate, "get")
                .withPath(servletUrl + "/apis");
        addAuthorizationHeader(karate, requestBuilder);
        final ResponseWrapper response = requestBuilder
                .execute();
        // Non-200 statuses and any exception from building or sending the request both count as a
        // failed attempt.
        if (response.getStatus() == 200) {
          System.out.println("Server was up");
          return true;
        }
      } catch (Exception ignored) {}
      System.out.println("Server was not up, waiting 5 seconds and retrying");
      // The sleep also follows the last failed attempt, before false is returned.
      try {
        Thread.sleep(_retryBackoff * 1000L);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return false;
  }

  protected void afterServerIsStarted(KarateSetupBridge karate, String servletUrl) {
    // Does nothing by default
  }

  protected void addAuthorizationHeader(KarateSetupBridge karate, RequestBuilder requestBuilder) {
    // Does nothing by default
  }
}
