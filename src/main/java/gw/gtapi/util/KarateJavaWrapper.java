package gw.gtapi.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

public class KarateJavaWrapper {

  /**
   * Using Dynamic Proxy to create a proxy for java object methods so that we may expose them to karate such that they
   * fail gracefully within karate. This will prevent the ability to use overloaded methods in java.
   * @param proxyInterface Class<T>, object type
   * @param proxyImpl, T implementation to proxy.
   * @param <T>, Generic object type.
   * @return T, Generic inferred method to be proxied.
   */
  @SuppressWarnings("unchecked")
  public static <T> T proxy(Class<T> proxyInterface, T proxyImpl) {
    return proxyInterface.cast(Proxy.newProxyInstance(
        proxyInterface.getClassLoader(),
        new Class[] { proxyInterface },
        (proxy, method, args) -> handleProxiedMethod(proxyImpl, method, args)));
  }

  /**
   * Handles the proxy method execution.
   * @param proxyImpl, The object instance to proxy
   * @param method, The method to apply reflection on
   * @param args, An array of parameters to apply to the proxied method. This can be null for a method that accepts no arguments.
   * @return An object with the return value
   */
  private static Object handleProxiedMethod(Object proxyImpl, Method method, Object[] args) {
    try {
      return method.invoke(proxyImpl, args);
    } catch (WrappedJavaException e) {
      throw e;
    } catch (InvocationTargetException e) {
      throw new WrappedJavaException(e.getCause());
    } catch (RuntimeException | IllegalAccessException e) {
      throw new WrappedJavaException(e);
    }
  }

  public static <T> T runWithErrorHandling(Supplier<T> code) {
    try {
      return code.get();
    } catch (WrappedJavaException e) {
      throw e;
    } catch (RuntimeException e) {
      throw new WrappedJavaException(e);
    }
  }

  public static class WrappedJavaException extends RuntimeException {

    public WrappedJavaException(Throwable cause) {
      super(appendStackTraceToMessage(cause), cause);
    }

    private static String appendStackTraceToMessage(Throwable cause) {
      StringWriter sw = new StringWriter();
      cause.printStackTrace(new PrintWriter(sw));
      return "Exception during java execution:" + (cause.getMessage() == null ? "" : cause.getMessage()) + "\n" + sw.toString();
    }
  }
}
