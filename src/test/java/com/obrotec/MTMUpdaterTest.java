package com.obrotec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obrotec.stubs.TfsStandIn;
import com.sun.net.httpserver.HttpServer;

class MTMUpdaterTest {
	/**
	 * Relative to the working folder; DebugPurposeTest and SurefireLogParserTest read the same
	 * fixture.
	 */
	static final String SUREFIRE = "src/test/resources/surefire";

	@TempDir
	Path tmp;
	TfsStandIn standIn;

	@BeforeEach
	void startStandIn() throws Exception {
		standIn = new TfsStandIn(0, "stubs/plan.json", tmp.resolve("standin").toString());
	}

	@AfterEach
	void stopStandIn() {
		standIn.stop();
	}

	/** Writes the shipped Project.properties into dir, pointed at the stand-in's port. */
	static String properties(Path dir, int port) throws Exception {
		// Every localhost:8089 in the shipped file becomes the given port; the written path is
		// returned so it can be passed to main.
		String ini = Files.readString(Path.of("Project.properties")).replace("localhost:8089", "localhost:" + port);
		return Files.writeString(dir.resolve("Project.properties"), ini).toString();
	}

	@Test
	void publishesEachExecutedTestCaseAndWritesTheReports() throws Exception {
		Path result = tmp.resolve("result");
		MTMUpdater.main(new String[] { "user", "secret", "SAT", SUREFIRE, result.toString(), properties(tmp, standIn.getPort()) });

		JSONObject counts = Util.readJSONFile(result.resolve("TestReport.json").toString());
		assertEquals(1L, counts.get("TotalRegressionPassed"));
		assertEquals(2L, counts.get("TotalRegressionFailed"));
		assertEquals(1L, counts.get("TotalNonRegressionPassed"));
		assertEquals(1L, counts.get("TotalNonRegressionFailed"));

		Map<String, JSONObject> regression = testCases(result.resolve("Regression_TestCase_Report.json"), "201");
		Map<String, JSONObject> nonRegression = testCases(result.resolve("Non_Regression_TestCase_Report.json"), "202");
		assertEquals("Passed", regression.get("1002").get("testRunStatus"));
		assertEquals("Failed", regression.get("1001").get("testRunStatus"));
		// 1006 is no unique id parsed from SUREFIRE (see SurefireLogParserTest), so it appears in
		// the report without a run status.
		assertNull(regression.get("1006").get("testRunStatus"));
		assertEquals("Failed", nonRegression.get("1004").get("testRunStatus"));

		// step 2 of 5001 failed in one scenario and passed in the next: the merged step stays failed
		Path run = tmp.resolve("standin/run-" + runId(regression.get("1001")));
		JSONObject posted = Util.readJSONFile(run.resolve("result.json").toString());
		assertEquals(5001L, posted.get("testCaseId"));
		for (Object step : (JSONArray) posted.get("testSteps")) {
			JSONObject s = (JSONObject) step;
			// json-simple parses JSON integers as Long, hence equals(2L).
			assertEquals(s.get("stepNumber").equals(2L) ? "Failed" : "Passed", s.get("StepStatus"));
		}
		// the failed sub-step shows its own error, not the arguments of the step before it
		assertTrue(Files.readString(run.resolve("5001.html")).contains("Error:: [{\"error\":\"expected 200 but was 500\"}]"));

		// 5003 posts a step 3 that the test case lacks: not accepted, listed as in progress
		assertFalse(Files.exists(tmp.resolve("standin/run-" + runId(nonRegression.get("1003")) + "/result.json")));
		// The whole set is compared, so any other test case left in progress also fails the test;
		// inProgressTCs is static and is read after main returns.
		assertEquals(Set.of("5003"), MTMUpdater.inProgressTCs);
	}

	@Test
	void aTypeThatIsNoSectionPostsNothing() throws Exception {
		Path result = tmp.resolve("result");
		MTMUpdater.main(new String[] { "user", "secret", "NOPE", SUREFIRE, result.toString(), properties(tmp, standIn.getPort()) });
		assertFalse(Files.exists(result));
		assertFalse(Files.exists(tmp.resolve("standin")));
	}

	@Test
	void aServiceThatFailsOrAnswersNoJsonStopsThePublish() throws Exception {
		int closedPort;
		// Binding to port 0 and closing at once yields a port nothing listens on, so each
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Path result = tmp.resolve("result");
		String[] args = { "user", "secret", "SAT", SUREFIRE, result.toString(), properties(tmp, closedPort) };
		assertThrows(UncheckedIOException.class, () -> MTMUpdater.main(args));
		assertFalse(Files.exists(result));
		assertThrows(UncheckedIOException.class, () -> new TestCaseDetails().getRunIdFortestPoints(new JSONObject()));

		HttpServer signIn = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		signIn.createContext("/", exchange -> {
			// A length of 0 tells HttpServer to send the body chunked, with no length given in
			// advance.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html>Sign in</html>".getBytes());
			exchange.close();
		});
		signIn.start();
		try {
			// Rewrites the same Project.properties that args already names, so the next main call
			// goes to this server.
			properties(tmp, signIn.getAddress().getPort());
			assertThrows(IllegalStateException.class, () -> MTMUpdater.main(args));
			assertTrue(assertThrows(IllegalStateException.class, () -> new TestCaseDetails().getRunIdFortestPoints(new JSONObject())).getMessage().contains("Sign in"));
		} finally {
			signIn.stop(0);
		}
	}

	private static Map<String, JSONObject> testCases(Path report, String suiteId) {
		// Only the first suite is read and its id checked; a repeated uniqueId keeps the last test
		// case.
		JSONObject suite = (JSONObject) ((JSONArray) Util.readJSONFile(report.toString()).get("Suites")).get(0);
		assertEquals(suiteId, suite.get("SuiteID"));
		Map<String, JSONObject> byUniqueId = new HashMap<>();
		for (Object tc : (JSONArray) suite.get("testcases")) {
			byUniqueId.put((String) ((JSONObject) tc).get("uniqueId"), (JSONObject) tc);
		}
		return byUniqueId;
	}

	private static String runId(JSONObject testCase) {
		// The first runId= followed by digits wins: a log holding runId=1000 gives 1000, and the
		// test fails if there is none.
		Matcher m = Pattern.compile("runId=(\\d+)").matcher((String) testCase.get("tcResultLog"));
		assertTrue(m.find());
		return m.group(1);
	}
}
