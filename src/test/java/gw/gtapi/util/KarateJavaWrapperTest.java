/*
 * Tests KarateJavaWrapper, which runs Java code for Karate and rethrows any failure as a
 * WrappedJavaException that carries the cause, its message and its stack trace. It also builds
 * interface proxies that apply the same handling to every call.
 */
package gw.gtapi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import gw.gtapi.util.KarateJavaWrapper.WrappedJavaException;

import java.util.function.Function;

import org.junit.Test;

public class KarateJavaWrapperTest {

  @Test
  public void wrapsExceptionsWithTheirStackTrace() {
    IllegalStateException cause = new IllegalStateException("broken");
    WrappedJavaException wrapped = assertThrows(WrappedJavaException.class, () -> KarateJavaWrapper.runWithErrorHandling(() -> { throw cause; }));
    assertSame(cause, wrapped.getCause());
    assertTrue(wrapped.getMessage(), wrapped.getMessage().startsWith("Exception during java execution:broken\njava.lang.IllegalStateException: broken\n\tat "));
    // An exception that is already wrapped is rethrown as is, not wrapped a second time.
    assertSame(wrapped, assertThrows(WrappedJavaException.class, () -> KarateJavaWrapper.runWithErrorHandling(() -> { throw wrapped; })));
  }

  @Test
  public void proxiesInterfacesWithTheSameErrorHandling() {
    Function<String, Integer> length = KarateJavaWrapper.proxy(Function.class, (Function<String, Integer>) String::length);
    assertEquals(Integer.valueOf(3), length.apply("abc"));
    // String::length on null throws a NullPointerException, which the proxy wraps.
    WrappedJavaException wrapped = assertThrows(WrappedJavaException.class, () -> length.apply(null));
    assertTrue(wrapped.getCause() instanceof NullPointerException);
  }
}
