/*
 * Tests the date arithmetic and formatting of ApiDate and ApiDateTime. It also checks that
 * json-smart and JsonPath both write these values into JSON as plain strings, even when nested in
 * maps and lists.
 */
package gw.gtapi.util.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.Map;

import net.minidev.json.JSONValue;

import org.junit.Test;

public class ApiDateTest {

  @Test
  public void calculatesAndFormatsDates() {
    ApiDate date = ApiDate.parse("2020-02-28");
    // 2020 is a leap year, so one day after Feb 28 is Feb 29, and two weeks after Feb 28 is Mar
    // 13.
    assertEquals("2020-02-29", date.plusDays(1).toString());
    assertEquals("2020-01-28", date.minusMonths(1).toString());
    assertEquals("2021-02-28", date.plusYears(1).toString());
    assertEquals("2020-03-13", date.plusWeeks(2).toString());
    // Start of day is midnight UTC, in ISO form with milliseconds.
    assertEquals("2020-02-28T00:00:00.000Z", date.atStartOfDay().toString());
    assertEquals("02/28/2020", date.toLocalizedDisplayString());
    assertTrue(date.compareTo(date.minusDays(1)) > 0);
  }

  @Test
  public void calculatesAndFormatsDateTimes() {
    ApiDateTime dateTime = ApiDateTime.parseDateTime("2020-02-28T10:15:30.000Z");
    assertEquals("2020-02-29T10:15:30.000Z", dateTime.plusDays(1).toString());
    assertEquals("2019-02-28T10:15:30.000Z", dateTime.minusYears(1).toString());
    assertEquals("2020-02-28", dateTime.asDateOnly().toString());
    // Display form is month/day/year with 12-hour time.
    assertEquals("02/28/2020 10:15 AM", dateTime.toLocalizedDisplayString());
    assertTrue(dateTime.compareTo(dateTime.plusMonths(1)) < 0);
  }

  @Test
  public void writesNestedValuesIntoJsonAsStrings() {
    Map<String, Object> json = Map.of("policy", Map.of("dates", List.of(ApiDate.parse("2020-02-28"),
        ApiDateTime.parseDateTime("2020-02-28T10:15:30.000Z"))));
    String expected = "{\"policy\":{\"dates\":[\"2020-02-28\",\"2020-02-28T10:15:30.000Z\"]}}";
    assertEquals(expected, JSONValue.toJSONString(json));
    assertEquals(expected, JsonPath.parse(json).jsonString());
  }
}
