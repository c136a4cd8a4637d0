/*
 * Builds Cucumber HTML reports from the JSON result files in the build directory's
 * test-results/test folder, using the masterthought ReportBuilder.
 */
package gw.gtapi.util.report;

import com.intuit.karate.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.masterthought.cucumber.Configuration;
import net.masterthought.cucumber.ReportBuilder;

public class CucumberReportUtil {

  public static String testResultsDir() {
    return FileUtils.getBuildDir() + File.separator + "test-results" + File.separator + "test";
  }

  public static void generateReport(String projectName) {
    try (Stream<Path> resultFiles = Files.list(Path.of(testResultsDir()))) {

      // Only direct children of the results folder are listed, not subfolders. Each path ending in
      // .json is made absolute before being handed to the builder.
      List<String> jsonFilePaths = resultFiles
              .map(p -> p.toAbsolutePath().toString())
              .filter(s -> s.endsWith(".json"))
              .collect(Collectors.toList());

      // The report output is written under the build directory.
      Configuration config = new Configuration(new File(FileUtils.getBuildDir()), projectName);
      ReportBuilder reportBuilder = new ReportBuilder(jsonFilePaths, config);
      reportBuilder.generateReports();
      
    } catch (IOException e) {
      // I/O errors, such as a missing results folder, are rethrown unchecked, so callers need not
      // declare IOException.
      throw new UncheckedIOException(e);
    }
  }

}
