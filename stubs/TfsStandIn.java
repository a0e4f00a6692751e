/*
 * Stand-in for the two outside services that TestCaseDetails calls and that can't be had here:
 * the TFS test-management REST API (test points, work items, test runs) and the custom result
 * service (UpdateTest/Json, UploadTestAttachment). It is not the real server. It serves on
 * localhost the plan data of a JSON file (plan id -> suite id -> test cases), asks for no
 * sign-in, and writes what it accepts under an output folder, one folder a run.
 *
 * Start: java -cp target/mtmParser.jar stubs/TfsStandIn.java [port] [plan file] [output folder]
 * (defaults: 8089, stubs/plan.json, stubs/out)
 */
package com.obrotec.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class TfsStandIn {
	private static final Logger LOGGER = Logger.getLogger(TfsStandIn.class.getName());
	private static final Pattern POINTS = Pattern.compile(".*/DHP/_apis/test/Plans/(\\d+)/suites/(\\d+)/points");
	private static final Pattern WORK_ITEMS = Pattern.compile(".*/_apis/wit/workitems");
	private static final Pattern RUNS = Pattern.compile(".*/DHP/_apis/test/runs");
	private static final Pattern RESULT = Pattern.compile(".*/UpdateTest/Json");
	private static final Pattern ATTACHMENT = Pattern.compile(".*/UploadTestAttachment/(\\d+)/(\\d+)/(\\d+)");

	private final JSONObject plans;
	private final Path outputFolder;
	private final Map<Long, JSONObject> runs = new HashMap<>();
	private final HttpServer server;
	private long nextRunId = 1000;

	public TfsStandIn(int port, String planFile, String outputFolder) throws IOException, ParseException {
		plans = (JSONObject) new JSONParser().parse(Files.readString(Paths.get(planFile)));
		this.outputFolder = Paths.get(outputFolder);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer = null;
		int code = 200;
		Matcher m;
		try {
			if ((m = POINTS.matcher(path)).matches()) {
				answer = points(m.group(1), m.group(2));
			} else if (WORK_ITEMS.matcher(path).matches() && query != null) {
				answer = workItems(query.substring(query.indexOf("ids=") + 4));
			} else if (RUNS.matcher(path).matches()) {
				answer = createRun((JSONObject) new JSONParser().parse(body));
			} else if (RESULT.matcher(path).matches()) {
				answer = updateResult((JSONObject) new JSONParser().parse(body));
			} else if ((m = ATTACHMENT.matcher(path)).matches()) {
				answer = upload(Long.parseLong(m.group(1)), m.group(2), m.group(3), query.substring(query.indexOf("fileName=") + 9), body);
			}
		} catch (ParseException | RuntimeException e) {
			code = 400;
			answer = "Bad request: " + e;
		}
		if (answer == null) {
			code = 404;
			answer = "Not found: " + path;
		}
		LOGGER.info(exchange.getRequestMethod() + " " + path + " -> " + code);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@SuppressWarnings("unchecked")
	private String points(String planId, String suiteId) {
		JSONObject suites = (JSONObject) plans.get(planId);
		JSONArray testCases = suites == null ? null : (JSONArray) suites.get(suiteId);
		if (testCases == null) {
			return null;
		}
		JSONArray value = new JSONArray();
		for (Object o : testCases) {
			JSONObject tc = (JSONObject) o;
			JSONObject testCase = new JSONObject();
			// Each point carries only its id and test case id; the TFS test points API returns
			// more per point, such as its url, outcome and state.
			testCase.put("id", tc.get("workItemId").toString());
			JSONObject point = new JSONObject();
			point.put("id", tc.get("testPointId"));
			point.put("testCase", testCase);
			value.add(point);
		}
		return list(value);
	}

	@SuppressWarnings("unchecked")
	private String workItems(String ids) {
		JSONArray value = new JSONArray();
		for (String id : ids.split(",")) {
			// An unknown id is skipped while the rest are still answered; TFS rejects a work items
			// request naming an id that does not exist unless an omit error policy is asked for.
			JSONObject tc = testCase("workItemId", Long.parseLong(id));
			if (tc != null) {
				JSONObject fields = new JSONObject();
				fields.put("Philips.UniqueID", tc.get("uniqueId"));
				fields.put("System.ChangedBy", tc.get("changedBy"));
				fields.put("System.Title", tc.get("title"));
				fields.put("Philips.Type", tc.get("type"));
				fields.put("Philips.TestingGroup", tc.get("testingGroup"));
				JSONObject item = new JSONObject();
				item.put("id", tc.get("workItemId"));
				item.put("fields", fields);
				value.add(item);
			}
		}
		return list(value);
	}

	@SuppressWarnings("unchecked")
	private String createRun(JSONObject payload) {
		long runId = nextRunId++;
		runs.put(runId, payload);
		JSONObject run = new JSONObject();
		// Only the run id is answered; TFS answers a created test run with the whole run,
		// including its name, state and url.
		run.put("id", runId);
		return run.toJSONString();
	}

	/** Accepts a result when its run holds its test point and each posted step is a step of its test case. */
	private String updateResult(JSONObject payload) throws IOException {
		long runId = number(payload.get("testRunId"));
		long pointId = number(payload.get("testPointId"));
		JSONObject run = runs.get(runId);
		if (run == null) {
			return "Run " + runId + " does not exist";
		}
		if (!holdsPoint(run, pointId)) {
			return "Test point " + pointId + " is not in run " + runId;
		}
		JSONObject tc = testCase("testPointId", pointId);
		JSONArray steps = (JSONArray) payload.get("testSteps");
		for (Object o : steps == null ? new JSONArray() : steps) {
			long stepNumber = number(((JSONObject) o).get("stepNumber"));
			if (stepNumber < 1 || stepNumber > number(tc.get("steps"))) {
				return "Step " + stepNumber + " is no step of test case " + tc.get("workItemId");
			}
		}
		Files.writeString(Files.createDirectories(runFolder(runId)).resolve("result.json"), payload.toJSONString());
		return "OK";
	}

	@SuppressWarnings("unchecked")
	private String upload(long runId, String testCaseId, String testPointId, String fileName, String html) throws IOException {
		if (!runs.containsKey(runId)) {
			return null;
		}
		String name = new File(fileName).getName();
		Files.writeString(Files.createDirectories(runFolder(runId)).resolve(name), html);
		JSONObject stored = new JSONObject();
		stored.put("runId", runId);
		stored.put("testCaseId", testCaseId);
		stored.put("testPointId", testPointId);
		stored.put("fileName", name);
		return stored.toJSONString();
	}

	private boolean holdsPoint(JSONObject run, long pointId) {
		for (Object id : (JSONArray) run.get("pointIds")) {
			if (number(id) == pointId) {
				return true;
			}
		}
		return false;
	}

	private JSONObject testCase(String key, long id) {
		for (Object suites : plans.values()) {
			for (Object testCases : ((JSONObject) suites).values()) {
				for (Object o : (JSONArray) testCases) {
					if (number(((JSONObject) o).get(key)) == id) {
						return (JSONObject) o;
					}
				}
			}
		}
		return null;
	}

	private Path runFolder(long runId) {
		return outputFolder.resolve("run-" + runId);
	}

	private static long number(Object value) {
		return Long.parseLong(value.toString());
	}

	@SuppressWarnings("unchecked")
	private static String list(JSONArray value) {
		JSONObject answer = new JSONObject();
		answer.put("value", value);
		answer.put("count", value.size());
		return answer.toJSONString();
	}

	public static void main(String[] args) throws IOException, ParseException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		String planFile = args.length > 1 ? args[1] : "stubs/plan.json";
		String outputFolder = args.length > 2 ? args[2] : "stubs/out";
		TfsStandIn standIn = new TfsStandIn(port, planFile, outputFolder);
		LOGGER.info("TFS stand-in on http://localhost:" + standIn.getPort() + ", plan data " + planFile + ", output " + outputFolder);
	}
}
