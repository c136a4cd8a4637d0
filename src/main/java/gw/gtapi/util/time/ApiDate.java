package gw.gtapi.util.time;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import net.minidev.json.JSONStyle;
import net.minidev.json.JSONValue;
import net.minidev.json.reader.JsonWriterI;

// Wrapper around java.time.LocalDate for API values in a yyyy-MM-dd date format.
public class ApiDate<T extends ApiDate> implements Comparable<ApiDate> {

  static {
    // register custom JSON writer that will pass through any date value as a string, even when nested inside a document context
    JSONValue.defaultWriter.registerWriterInterface(ApiDate.class, new JsonWriterI<ApiDate>() {
      public <E extends ApiDate> void writeJSONString(E s, Appendable out, JSONStyle compression) throws IOException {
        out.append('"');
        JSONValue.escape(s.toString(), out, compression);
        out.append('"');
      }
    });
  }

  protected LocalDate _localDate;

  public ApiDate(LocalDate localDate) {
    _localDate = localDate;
  }

  /**
   * Parses the specified string as an ApiDate instance in a yyyy-MM-dd format.
   * @param date the date
   */
  public static ApiDate parse(String date) {
    return new ApiDate(LocalDate.parse(date));
  }

  public T minusDays(long daysToSubtract) {
    return wrap(_localDate.minusDays(daysToSubtract));
  }

  public T plusDays(long daysToAdd) {
    return wrap(_localDate.plusDays(daysToAdd));
  }

  public T minusWeeks(long weeksToSubtract) {
    return wrap(_localDate.minusWeeks(weeksToSubtract));
  }

  public T plusWeeks(long weeksToAdd) {
    return wrap(_localDate.plusWeeks(weeksToAdd));
  }

  public T minusMonths(long monthsToSubtract) {
    return wrap(_localDate.minusMonths(monthsToSubtract));
  }

  public T plusMonths(long monthsToAdd) {
    return wrap(_localDate.plusMonths(monthsToAdd));
  }

  public T minusYears(long yearsToSubtract) {
    return wrap(_localDate.minusYears(yearsToSubtract));
  }

  public T plusYears(long yearsToAdd) {
    return wrap(_localDate.plusYears(yearsToAdd));
  }

  /**
   * Combines this date with a time of midnight to create an ApiDateTime at the start of this date.
   */
  public ApiDateTime atStartOfDay() {
    return new ApiDateTime(_localDate.atStartOfDay());
  }

  @Override
  public String toString() {
    return _localDate.toString();
  }

  @Override
  public int compareTo(ApiDate o) {
    return _localDate.compareTo(o._localDate);
  }

  public String toLocalizedDisplayString() {
    DateTimeFormatter stdFormatter = DateTimeFormatter.ofPattern("MM/dd/y");
    return stdFormatter.format(_localDate);
  }

  protected T wrap(LocalDate localDate) {
    return (T) new ApiDate(localDate);
  }
}
