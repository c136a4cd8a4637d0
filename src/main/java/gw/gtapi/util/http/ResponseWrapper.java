package gw.gtapi.util.http;

/**
 * The result of an HTTP request sent by a RequestBuilder.
 */
public class ResponseWrapper {

  private final int _status;

  public ResponseWrapper(int status) {
    _status = status;
  }

  /**
   * @return the HTTP status code of the response
   */
  public int getStatus() {
    return _status;
  }
}
