/*
 * Collects executed test results from a surefire report folder, matches them against the test
 * points of the configured regression and non-regression suites, and records each match. main
 * registers a default network authenticator and loads Project.properties into MTMUpdater.ini, then
 * calls updateTestStatus, which reads the suite ids and the plan id from mtmconfig.json. For each
 * executed test case found in a suite map, updateTestStatus obtains a run id and builds a payload
 * through TestCaseDetails, then hands both to resultUpdater. resultUpdater collapses the step log,
 * gets an HTML table from htmlreport and writes one file per test case. The pass and fail counts
 * per group are finally written as JSON to the result file.
 */
package com.obrotec;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bson.Document;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Wini;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

// Builds the MTM payload, writes an HTML report per test case for local debugging
// and writes the result count JSON file.

public class DebugPurpose {

	private static final Logger LOGGER = Logger.getLogger(DebugPurpose.class.getName());
	
	/** HTML builder for MTM */
	public String htmlreport(final String userName, final String password, final String testRunId,
			final String testPointId, final String testCaseId,JSONArray logForAttachment) throws InvalidFileFormatException, IOException {
		// Builds a two-level table: one outer row per log entry with its number, name and status,
		// and a nested table in the fourth cell listing the sub-steps that
		// TestCaseDetails.getModifiedSteps returns for that entry. The credential, run, point and
		// case parameters are not read here.
		TestCaseDetails tcd = new TestCaseDetails();
		String tableData = "<table border=\"1\">";
		String header = "<th>StepNum</th><th>StepName</th><th>Status</th><th>SubSteps</th>";

		String row = "";
		tableData = tableData + header;

		// Each entry must carry stepNumber as an Integer and a subSteps array; a Long makes the
		// cast throw ClassCastException, and a missing number makes unboxing throw
		// NullPointerException.
		for (int i = 0; i < logForAttachment.size(); i++) {
			JSONObject stepJSON = (JSONObject) logForAttachment.get(i);

			int stepNumber = (Integer) stepJSON.get("stepNumber");
			String StepStatus = (String) stepJSON.get("StepStatus");
			String testStepName = (String) stepJSON.get("testStepName");

			JSONArray subStepArray = tcd.getModifiedSteps((JSONArray) stepJSON.get("subSteps"));
			String subTableData = "<table border=\"1\">";

			row = row + "<tr>" + "<td>" + stepNumber + "</td><td>" + testStepName + "</td><td>" + StepStatus
					+ "</td><td>";

			String subTableHeader = "<th>StepNum</th><th>Status</th><th>Expected</th><th>Actual</th><th>Duration</th>";

			String subRow = "";
			subTableData = subTableData + subTableHeader;
			// Sub-step fields are cast strictly: stepDuration must be a Long and stepNumber an
			// Integer. A mismatch or an absent value throws and ends the whole report, not just
			// this row.
			for (int j = 0; j < subStepArray.size(); j++) {
				JSONObject rowJSON = (JSONObject) subStepArray.get(j);

				String subStepexpecedResponse = (String) rowJSON.get("expecedResponse");
				JSONArray subStepactualResponse = (JSONArray) rowJSON.get("actualResponse");

				long subStepstepDuration = (Long) rowJSON.get("stepDuration");
				int subStepstepNumber = (Integer) rowJSON.get("stepNumber");
				String subStepStepStatus = (String) rowJSON.get("StepStatus");
				String mySubStatus = "";
				// Only the exact string Failed puts the serialised actualResponse array in the
				// Actual column, e.g. Error:: ["timeout"]; any other status, null included, shows
				// Ok.
				if ("Failed".equals(subStepStepStatus)) {
					mySubStatus = "Error:: " + subStepactualResponse.toJSONString();
				} else {
					mySubStatus = "Ok";
				}
				subRow = subRow + "<tr>" + "<td>" + subStepstepNumber + "</td><td>" + subStepStepStatus + "</td><td>"
						+ subStepexpecedResponse + "</td><td>" + mySubStatus + "</td><td>" + subStepstepDuration + "</td>"
						+ "<td><tr>";
			}
			subTableData = subTableData + subRow + "</table>";
			row = row + subTableData + "</td></tr>";
		}
		// With an empty log the result is only the header cells wrapped in a table element.
		tableData = tableData + row + "</table>";
		System.out.println("HTML report\n\n"+tableData+" \n\n\n");
		return tableData;
	}
	/*
	 * This code is for updating test Run Specific TestPointDetails It sets output
	 * folder for report and attachement Data
	 */
	public void resultUpdater(final String userName, final String password, final JSONObject tcJson,
			final JSONObject tcPayLoad, final String runId, final String testPoint, final String testCaseId) throws InvalidFileFormatException, IOException {

		TestCaseDetails tcd = new TestCaseDetails();

		// Extracting Test Steps from Log
		JSONArray jsLogArr = (JSONArray) tcJson.get("stepLog");
		// Collapses consecutive entries sharing a stepNumber into one entry, keeping stepNumber,
		// StepStatus and actualResponse from the first of the run. Only the previous number is
		// compared, so numbers 1,1,2,1 give steps 1,2,1. Because previousStepNumber starts at 0,
		// leading entries numbered 0 are dropped.
		JSONArray testSteps = new JSONArray();
		int previousStepNumber = 0;
		// For Not repeating Test Steps
		for (int b = 0; b < jsLogArr.size(); b++) {
			JSONObject myTSJSON = new JSONObject();
			JSONObject tsJSON = (JSONObject) jsLogArr.get(b);
			int stepNumber = (Integer) tsJSON.get("stepNumber");
			if (stepNumber != previousStepNumber) {
				previousStepNumber = stepNumber;
				myTSJSON.put("stepNumber", tsJSON.get("stepNumber"));
				myTSJSON.put("StepStatus", tsJSON.get("StepStatus"));
				myTSJSON.put("actualResponse", tsJSON.get("actualResponse"));
				testSteps.add(myTSJSON);
			}
		}
		System.out.println("My TestStepArray \n" + testSteps);

		// The key depends on the count: zero or one step goes under testStep, two or more under
		// testSteps.
		if (testSteps.size() <= 1) {
			tcPayLoad.put("testStep", testSteps);
		} else {
			tcPayLoad.put("testSteps", testSteps);
		}
		System.out.println("Here is payload" + tcPayLoad);
		
		// The HTML comes from the full jsLogArr, not from the collapsed testSteps, so every log
		// entry, repeats included, gets its own row.
		String logAttachmentResponse = htmlreport(userName, password, runId, testPoint + "", testCaseId,jsLogArr);
		
		// uniqueId and testCaseStatus must be present in the payload; if either is missing,
		// toString throws NullPointerException.
		String uniqueId = tcPayLoad.get("uniqueId").toString();
		String status = tcPayLoad.get("testCaseStatus").toString();
		System.out.println("TestCaseId" + testCaseId + "UniquId " + uniqueId + "TestCaseStatus " + status +"\n "+logAttachmentResponse+" \n");
		
		
		// Wraps the step table in an outer table. Its first row holds testCaseId, uniqueId and
		// status, and the step table is placed inside a second row.
		String tableData = "";
		tableData = tableData + "<table border=\"1\">";
		tableData = tableData + "<tr>";
		tableData = tableData + "<td>"+testCaseId+"</td> <td>" + uniqueId + "</td>   <td>" + status + "</td>";
		tableData = tableData + "</tr>";
		tableData = tableData + "<tr>";
		tableData = tableData + logAttachmentResponse;
		tableData = tableData + "</tr>";
		tableData = tableData + "</table>";
		/** For Saving test execution Report **/
		 String filePath = "C:\\tmp\\surefire-reports\\KarateReport\\";
		// Writes <testCaseId>.html into a fixed folder, replacing any earlier report for the same
		// test case. The folder must already exist. A write failure is only printed, not rethrown.
		try (FileWriter file = new FileWriter(filePath+testCaseId + ".html")) {
			file.write(tableData);
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	/** Update Test Status to MTM Test Plan for Regression and Non Regression suite */
	public void updateTestStatus(final String userName, final String password, final String surefireFolder,
			final String resultFile) throws InvalidFileFormatException, IOException {

		// mtmconfig.json must hold REGRESSION_SUITEIDS and NON_REGRESSION_SUITEIDS as arrays of
		// numbers and testPlanId as a number. json-simple parses whole numbers as Long, which the
		// Long casts here rely on.
		JSONObject json = Util.readJSONFile("mtmconfig.json");
		JSONArray regressionSuitIdArry = (JSONArray) json.get("REGRESSION_SUITEIDS");
		JSONArray nonegressionSuitIdArry = (JSONArray) json.get("NON_REGRESSION_SUITEIDS");
		long testplanid = (Long) json.get("testPlanId");
		TestCaseDetails tcd = new TestCaseDetails();
		Map<String, JSONObject> regressuinTCMap = new HashMap<>();
		Map<String, JSONObject> nonRegressuinTCMap = new HashMap<>();

		// Merges the test-case-to-test-point maps of every suite in a group. An id that appears in
		// more than one suite of the group keeps the entry from the later suite.
		for (int i = 0; i < regressionSuitIdArry.size(); i++) {
			regressuinTCMap.putAll(
					tcd.getTCTestPointMap(userName, password, testplanid, (Long) regressionSuitIdArry.get(i)));
		}
		for (int i = 0; i < nonegressionSuitIdArry.size(); i++) {
			nonRegressuinTCMap.putAll(
					tcd.getTCTestPointMap(userName, password, testplanid, (Long) nonegressionSuitIdArry.get(i)));
		}

		SurefireLogParser sfp = new SurefireLogParser();
		// Keyed by the same test case id as the suite maps; only ids present on both sides are
		// counted and reported.
		Map<String, JSONObject> totalExecutedTestCasesMap = sfp.getAllTestCaseStatusWithLog(surefireFolder);

		// Update Total TestCase Count and Passed Failed TestCase to done List
		int regressionTestCases = 0;
		int totalRegressionPassed = 0;
		int totalRegressionFailed = 0;

		int nonRegressionTestCases = 0;
		int totalNonRegressionPassed = 0;
		int totalNonRegressionFailed = 0;
		JSONObject tcPayLoad = new JSONObject();

		for (Map.Entry<String, JSONObject> entry : regressuinTCMap.entrySet()) {
			String regUTcId = entry.getKey();
			if (totalExecutedTestCasesMap.containsKey(regUTcId)) {
				JSONObject tcPointJSON = entry.getValue();
				LOGGER.info("Regession TestPoint JSON\n" + tcPointJSON);
				// Only the exact status Failed counts as failed; any other value counts as passed.
				// A missing status throws NullPointerException at toString.
				regressionTestCases += 1;
				JSONObject tcJson = totalExecutedTestCasesMap.get(regUTcId);
				String status = tcJson.get("status").toString();

				if ("Failed".equals(status)) {
					totalRegressionFailed += 1;
				} else {
					totalRegressionPassed += 1;
				}

				String testCaseId = (String) tcPointJSON.get("testCaseId");
				String testPoint = tcPointJSON.get("testPoints").toString();

				// Requests a run for this single test point under the plan. The name and comment
				// both embed the plan id, e.g. plan 42 gives TestRunIdFor42.
				JSONArray jstestPointArr = new JSONArray();
				jstestPointArr.add(testPoint);
				JSONObject testRunIdPayLoad = new JSONObject();
				testRunIdPayLoad.put("pointIds", jstestPointArr);
				testRunIdPayLoad.put("name", "TestRunIdFor" + testplanid);
				testRunIdPayLoad.put("comment", "TestRunIdFor" + testplanid);
				JSONObject tpJsonObject = new JSONObject();
				tpJsonObject.put("id", testplanid);
				testRunIdPayLoad.put("plan", tpJsonObject);

				String runId = tcd.getRunIdFortestPoints(testRunIdPayLoad);

				// The suite-map key, testCaseId, testPoint and runId must all be decimal int
				// strings. Otherwise Integer.parseInt throws NumberFormatException, and the
				// remaining test cases are not processed.
				tcPayLoad = tcd.getTestCasePayLog(Integer.parseInt(regUTcId), Integer.parseInt(testCaseId),
						Integer.parseInt(testPoint), Integer.parseInt(runId), status,
						"TestExecution for TCID" + testCaseId);

				resultUpdater(userName, password, tcJson, tcPayLoad, runId, testPoint, testCaseId);
			}

		}

		// Not regression testing
		for (Map.Entry<String, JSONObject> entry : nonRegressuinTCMap.entrySet()) {
			// Mirrors the regression loop. The only difference is that the comment text passed to
			// getTestCasePayLog uses the suite-map key instead of testCaseId.
			String nonRegTcId = entry.getKey();
			if (totalExecutedTestCasesMap.containsKey(nonRegTcId)) {
				JSONObject tcPointJSON = entry.getValue();
				LOGGER.info("NonRegession TestPoint JSON\n" + tcPointJSON);
				nonRegressionTestCases = nonRegressionTestCases + 1;

				JSONObject tcJson = totalExecutedTestCasesMap.get(nonRegTcId);
				String status = tcJson.get("status").toString();

				if ("Failed".equals(status)) {
					totalNonRegressionFailed += 1;
				} else {
					totalNonRegressionPassed += 1;
				}

				String testCaseId = (String) tcPointJSON.get("testCaseId");
				String testPoint = tcPointJSON.get("testPoints").toString();

				JSONArray jstestPointArr = new JSONArray();
				jstestPointArr.add(testPoint);
				JSONObject testRunIdPayLoad = new JSONObject();
				testRunIdPayLoad.put("pointIds", jstestPointArr);
				testRunIdPayLoad.put("name", "TestRunIdFor" + testplanid);
				testRunIdPayLoad.put("comment", "TestRunIdFor" + testplanid);
				JSONObject tpJsonObject = new JSONObject();
				tpJsonObject.put("id", testplanid);
				testRunIdPayLoad.put("plan", tpJsonObject);

				String runId = tcd.getRunIdFortestPoints(testRunIdPayLoad);

				tcPayLoad = tcd.getTestCasePayLog(Integer.parseInt(nonRegTcId), Integer.parseInt(testCaseId),
						Integer.parseInt(testPoint), Integer.parseInt(runId), status,
						"TestExecution for TCID" + nonRegTcId);

				resultUpdater(userName, password, tcJson, tcPayLoad, runId, testPoint, testCaseId);
			}

		}

		// Example: one failed and two passed regression cases give RegressionTestCases 3,
		// TotalRegressionPassed 2 and TotalRegressionFailed 1.
		JSONObject finalResult = new JSONObject();
		finalResult.put("RegressionTestCases", regressionTestCases);
		finalResult.put("TotalRegressionPassed", totalRegressionPassed);
		finalResult.put("TotalRegressionFailed", totalRegressionFailed);
		finalResult.put("NonRegressionTestCases", nonRegressionTestCases);
		finalResult.put("TotalNonRegressionPassed", totalNonRegressionPassed);
		finalResult.put("TotalNonRegressionFailed", totalNonRegressionFailed);

		Document finalkarateResult = new Document();
		finalkarateResult.append("RegressionTestCases", regressionTestCases);
		finalkarateResult.append("TotalRegressionPassed", totalRegressionPassed);
		finalkarateResult.append("TotalRegressionFailed", totalRegressionFailed);
		finalkarateResult.append("NonRegressionTestCases", nonRegressionTestCases);
		finalkarateResult.append("TotalNonRegressionPassed", totalNonRegressionPassed);
		finalkarateResult.append("TotalNonRegressionFailed", totalNonRegressionFailed);

		LOGGER.info("Final testcase count \n" + finalResult.toJSONString() + "\n");
		// Overwrites resultFile. An IOException is only printed, and the success message below is
		// still logged.
		try (FileWriter file = new FileWriter(resultFile)) {
			file.write(finalResult.toJSONString());
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		LOGGER.info("Successfully Able update MTM and Write data into file");
		
	}
	/**
	 * Below is a main method which is used for Injecting USERID and Password
	 * 
	 * @args userName is UserName of CODE 1 Repository
	 * 
	 * @args password is Password of CODE 1 Repository
	 * 
	 * @args surefireFolder is surefirefolder in this path automatically generated the test out in this path
	 * @sample usage ./target/surefire-reports
	 * 
	 * @args result full Path name to write the result 
	 */
	public static void main(final String[] args) throws InvalidFileFormatException, IOException {
		final String usage = "Usage: java -jar mtmParser.jar <Code1UserID> <Code1Password> <surefire "
				+ "resultFolder> <ResultFileAbsolutePath>";

		LOGGER.info("Args length::" + args.length);

		// With fewer than four arguments only the usage text is logged and nothing runs; arguments
		// past the fourth are ignored.
		if (args.length < 4) {
			LOGGER.info(usage);
			return;
		}
		DebugPurpose debugPurpose = new DebugPurpose();

		final String userName = args[0];
		final String password = args[1];
		final String surefireFolder = args[2];
		final String resultFile = args[3];

		LOGGER.info("USER NAME" + userName + "  Password ***** surefireFolder " + surefireFolder + " ResultLocation"
				+ resultFile);
		// Registers a JVM-wide default Authenticator that answers every credential request with
		// the user name, prefixed by a fixed domain part, and the given password. It is installed
		// before updateTestStatus runs.
		Authenticator.setDefault(new Authenticator() {
			@Override
			public PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication("code1\\" + userName, password.toCharArray());
			}
		});
		LOGGER.info("After Authentication\n");
		// Parses Project.properties as an INI file into the static MTMUpdater.ini so later code
		// can read it. A missing file makes main throw IOException.
		MTMUpdater.ini = new Wini(new File("Project.properties"));

		debugPurpose.updateTestStatus(userName, password, surefireFolder, resultFile);


	}

	
}
