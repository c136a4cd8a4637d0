/*
 * Serves KarateSetupBridge calls by delegating file reads and HTTP logging to a Karate
 * ScriptBridge. It resolves a servlet URL either from a config map or from a Karate variable. The
 * two-argument constructor leaves the config null, so the URL then comes from the script context's
 * variables.
 */
package gw.gtapi.util.setup;

import com.intuit.karate.FileUtils;
import com.intuit.karate.core.ScriptBridge;
import com.intuit.karate.http.apache.RequestLoggingInterceptor;
import com.intuit.karate.http.apache.ResponseLoggingInterceptor;

import gw.gtapi.util.KarateJavaUtil;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.impl.client.HttpClientBuilder;

public class KarateSetupBridgeImpl implements KarateSetupBridge {

  private ScriptBridge _karate;
  private Map<String, Object> _config;
  private String _servletUrlVarName;

  public KarateSetupBridgeImpl(ScriptBridge karate, String servletUrlVarName) {
    _karate = karate;
    _servletUrlVarName = servletUrlVarName;
  }

  public KarateSetupBridgeImpl(ScriptBridge karate, Map<String, Object> config, String servletUrlVarName) {
    _karate = karate;
    _config = config;
    _servletUrlVarName = servletUrlVarName;
  }

  /**
   * A config map, when one was given, always wins, even if it lacks the key. In that case its null
   * is returned rather than falling back to the Karate variable.
   */
  public String getServletUrl() {
    if (_config != null) {
      return (String) _config.get(_servletUrlVarName);
    }

    return _karate.context.vars.get(_servletUrlVarName).getAsString();
  }

  public String readAsString(String fileName) {
    return _karate.readAsString(fileName);
  }

  public byte[] readBytes(String fileName) {
    // The file name is resolved against the current Karate context rather than the working
    // directory.
    InputStream is = FileUtils.readFileAsStream(fileName, _karate.context);
    return FileUtils.toBytes(is);
  }

  public String readWithArgs(String fileName, Map<String, Object> args) {
    return new KarateJavaUtil(_karate).readAsDocumentContextWithArgs(fileName, args).jsonString();
  }

  public void addRequestInterceptors(HttpClientBuilder clientBuilder) {
    // The response interceptor is built from this same request interceptor instance, so the two
    // are created together. addInterceptorLast places both after any interceptors already on the
    // builder.
    RequestLoggingInterceptor requestInterceptor = new RequestLoggingInterceptor(_karate.context);
    clientBuilder.addInterceptorLast(requestInterceptor);
    clientBuilder.addInterceptorLast(new ResponseLoggingInterceptor(requestInterceptor, _karate.context));
  }
}
