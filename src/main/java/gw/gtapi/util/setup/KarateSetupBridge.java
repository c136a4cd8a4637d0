/*
 * Contract for setup code: a servlet URL, file reads as text, bytes or with arguments, and HTTP
 * request interceptors.
 */
package gw.gtapi.util.setup;

import java.util.Map;

import org.apache.http.impl.client.HttpClientBuilder;

public interface KarateSetupBridge {

  String getServletUrl();

  String readAsString(String fileName);
  byte[] readBytes(String fileName); // returns binary file as byte array

  String readWithArgs(String fileName, Map<String, Object> args);
  /**
   * Works only by changing the given builder, so call it before the client is built.
   */
  void addRequestInterceptors(HttpClientBuilder clientBuilder);
}
