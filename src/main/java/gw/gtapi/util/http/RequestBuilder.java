package gw.gtapi.util.http;

import com.intuit.karate.http.apache.ApacheHttpClient;

import gw.gtapi.util.setup.KarateSetupBridge;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Builds and sends an HTTP request with Apache HttpClient, logged through the Karate setup bridge's interceptors.
 */
public class RequestBuilder {

  private final KarateSetupBridge _karate;
  private final String _method;
  private String _url;

  /**
   * @param karate the setup bridge whose request interceptors are added to the HTTP client
   * @param method the HTTP method, such as "get"
   */
  public RequestBuilder(KarateSetupBridge karate, String method) {
    _karate = karate;
    _method = method.toUpperCase();
  }

  /**
   * Sets the full URL of the request.
   * @param url the URL
   * @return this builder
   */
  public RequestBuilder withPath(String url) {
    _url = url;
    return this;
  }

  /**
   * Sends the request.
   * @return the response
   */
  public ResponseWrapper execute() {
    HttpClientBuilder clientBuilder = HttpClientBuilder.create();
    _karate.addRequestInterceptors(clientBuilder);
    HttpClientContext context = HttpClientContext.create();
    context.setAttribute(ApacheHttpClient.URI_CONTEXT_KEY, _url); // the URI that Karate's logging interceptors print
    try (CloseableHttpClient client = clientBuilder.build();
         CloseableHttpResponse response = client.execute(org.apache.http.client.methods.RequestBuilder.create(_method).setUri(_url).build(), context)) {
      return new ResponseWrapper(response.getStatusLine().getStatusCode());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
