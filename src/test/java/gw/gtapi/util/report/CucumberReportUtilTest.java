/*
 * Runs Orders.feature with Karate writing its results into CucumberReportUtil's results directory,
 * then generates the HTML report for 'Orders' and checks that the overview page lists the feature
 * file and 'Orders'.
 */
package gw.gtapi.util.report;

import static org.junit.Assert.assertTrue;

import com.intuit.karate.Runner;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class CucumberReportUtilTest {

  @Test
  public void generatesHtmlReportFromCucumberJsonResults() throws Exception {
    Runner.path("classpath:scenarios/Orders.feature").reportDir(CucumberReportUtil.testResultsDir()).parallel(1);
    CucumberReportUtil.generateReport("Orders");
    String overview = Files.readString(Path.of("target", "cucumber-html-reports", "overview-features.html"));
    assertTrue(overview.contains(">scenarios/Orders.feature</a>") && overview.contains("<td>Orders</td>"));
  }
}
