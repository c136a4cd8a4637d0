package gw.gtapi.util.time;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import net.minidev.json.JSONStyle;
import net.minidev.json.JSONValue;
import net.minidev.json.reader.JsonWriterI;

// Wrapper around java.time.LocalDateTime for API values in an ISO8601 date/time format.
public class ApiDateTime<T extends ApiDateTime> implements Comparable<ApiDateTime> {

  static {
    // register custom JSON writer that will pass through any date time value as a string, even when nested inside a document context
    JSONValue.defaultWriter.registerWriterInterface(ApiDateTime.class, new JsonWriterI<ApiDateTime>() {
      public <E extends ApiDateTime> void writeJSONString(E s, Appendable out, JSONStyle compression) throws IOException {
        out.append('"');
        JSONValue.escape(s.toString(), out, compression);
        out.append('"');
      }
    });
  }

  protected LocalDateTime _localDateTime;

  public ApiDateTime(LocalDateTime localDateTime) {
    _localDateTime = localDateTime;
  }

  /**
   * Parses the specified string as an ApiDateTime instance in the standard ISO8601 date/time format with milliseconds.
   * @param dateTime the date/time
   */
  public static ApiDateTime parseDateTime(String dateTime) {
    DateTimeFormatter stdFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    return new ApiDateTime(LocalDateTime.parse(dateTime, stdFormatter));
  }

  public T minusDays(long daysToSubtract) {
    return wrap(_localDateTime.minusDays(daysToSubtract));
  }

  public T plusDays(long daysToAdd) {
    return wrap(_localDateTime.plusDays(daysToAdd));
  }

  public T minusWeeks(long weeksToSubtract) {
    return wrap(_localDateTime.minusWeeks(weeksToSubtract));
  }

  public T plusWeeks(long weeksToAdd) {
    return wrap(_localDateTime.plusWeeks(weeksToAdd));
  }

  public T minusMonths(long monthsToSubtract) {
    return wrap(_localDateTime.minusMonths(monthsToSubtract));
  }

  public T plusMonths(long monthsToAdd) {
    return wrap(_localDateTime.plusMonths(monthsToAdd));
  }

  public T minusYears(long yearsToSubtract) {
    return wrap(_localDateTime.minusYears(yearsToSubtract));
  }

  public T plusYears(long yearsToAdd) {
    return wrap(_localDateTime.plusYears(yearsToAdd));
  }

  /**
   * Splits this date/time and returns only the component applicable to LocalDate, internally by chopping off the time
   * and returning an ApiDate instance.
   */
  public ApiDate asDateOnly() {
    return new ApiDate(_localDateTime.toLocalDate());
  }

  @Override
  public String toString() {
    DateTimeFormatter stdFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    ZonedDateTime zonedDateTime = _localDateTime.atZone(ZoneId.of("UTC"));
    return stdFormatter.format(zonedDateTime);
  }

  public String toLocalizedDisplayString() {
    DateTimeFormatter stdFormatter = DateTimeFormatter.ofPattern("MM/dd/y hh:mm a");
    ZonedDateTime zonedDateTime = _localDateTime.atZone(ZoneId.of("UTC"));
    return stdFormatter.format(zonedDateTime);
  }

  @Override
  public int compareTo(ApiDateTime o) {
    return _localDateTime.compareTo(o._localDateTime);
  }

  protected T wrap(LocalDateTime localDateTime) {
    return (T) new ApiDateTime(localDateTime);
  }
}
