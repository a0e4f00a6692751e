/*
 * Runs DebugPurpose in its own JVM inside a temporary folder, against a TfsStandIn serving
 * stubs/plan.json. It then checks the regression and non-regression counts the run writes to
 * res.json and the HTML table it writes for each of test cases 5001 to 5005.
 */
package com.obrotec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obrotec.stubs.TfsStandIn;

class DebugPurposeTest {
	@Test
	void writesTheCountsAndAnHtmlReportPerTestCase(@TempDir Path dir) throws Exception {
		// DebugPurpose reads mtmconfig.json and Project.properties from its working folder: start it in dir
		TfsStandIn standIn = new TfsStandIn(0, "stubs/plan.json", dir.resolve("standin").toString());
		try {
			Files.copy(Path.of("mtmconfig.json"), dir.resolve("mtmconfig.json"));
			MTMUpdaterTest.properties(dir, standIn.getPort());
			// Uses the same java binary and class path as the test, so the child finds
			// DebugPurpose and its libraries; its output and errors both go to run.log.
			Process debugRun = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
					System.getProperty("java.class.path"), "com.obrotec.DebugPurpose", "user", "secret",
					Path.of(MTMUpdaterTest.SUREFIRE).toAbsolutePath().toString(), "res.json").directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("run.log").toFile()).start();
			// The log is read only when the exit code is not 0, to show why the run failed.
			assertEquals(0, debugRun.waitFor(), () -> readLog(dir));
		} finally {
			// Stopped in finally so the port is freed even when starting or running the child
			// throws.
			standIn.stop();
		}
		JSONObject counts = Util.readJSONFile(dir.resolve("res.json").toString());
		// The totals must add up: 3 regression cases are 1 passed plus 2 failed, and 2
		// non-regression cases are 1 plus 1.
		assertEquals(3L, counts.get("RegressionTestCases"));
		assertEquals(1L, counts.get("TotalRegressionPassed"));
		assertEquals(2L, counts.get("TotalRegressionFailed"));
		assertEquals(2L, counts.get("NonRegressionTestCases"));
		assertEquals(1L, counts.get("TotalNonRegressionPassed"));
		assertEquals(1L, counts.get("TotalNonRegressionFailed"));
		for (String testCaseId : new String[] { "5001", "5002", "5003", "5004", "5005" }) {
			// Path.resolve returns an absolute argument unchanged, so on Windows this reads the
			// file under C:\tmp itself; on other systems backslashes are ordinary characters and
			// the whole string names one file inside dir.
			String html = Files.readString(dir.resolve("C:\\tmp\\surefire-reports\\KarateReport\\" + testCaseId + ".html"));
			assertTrue(html.startsWith("<table border=\"1\"><tr><td>" + testCaseId + "</td>"));
		}
	}

	private static String readLog(Path dir) {
		try {
			return Files.readString(dir.resolve("run.log"));
		} catch (java.io.IOException e) {
			return e.toString();
		}
	}
}
