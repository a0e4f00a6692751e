/*
 * Turns the per-suite test case maps in MTMUpdater.regSuitMap and MTMUpdater.nonRegSuitMap into
 * two pretty-printed JSON reports, one for regression and one for non-regression suites. Suite ids
 * come from the comma-separated reg_suite_id and non_reg_suite_id entries of MTMUpdater.ini, in
 * the section named by MTMUpdater.type. Each test case object gains a status and duration from
 * SurefireLogParser's static maps and a result link that embeds the run id from
 * MTMUpdater.TCIDRunID, and is then grouped under its suite. An empty suite setting writes {}
 * instead.
 */
package com.obrotec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * 
 * This is the class where we are writing the output to JSON File
 * 
 */

public class JsonOutput {
	
	/** For Writing data to JSON **/
	public static void jsonBuilder() throws IOException {
		Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
		SurefireLogParser sf= new SurefireLogParser();
		String regressionSuites = MTMUpdater.ini.get(MTMUpdater.type, "reg_suite_id");

		if (!regressionSuites.equals("")) {
			@SuppressWarnings("unchecked")
			JSONObject outputResultRegression = Util.getJSONObject();
			String[] regressionSuitIdArry = regressionSuites.split(",");
			// Each comma-separated part must be a bare number: "101,102" parses, but "101, 102"
			// makes Long.parseLong throw.
			long[] regarray = Arrays.asList(regressionSuitIdArry).stream().mapToLong(Long::parseLong).toArray();

			JSONArray suitesRegression = new JSONArray();

			Map<Long, JSONArray> RegJsonArraySuiteMap = new HashMap<Long, JSONArray>();

			Map<Long, Map<String, JSONObject>> regSuitMap = MTMUpdater.regSuitMap;
			// Changes the test case objects held in the shared static map: status, link and time
			// are added, and testPoints and testCaseId are removed. A second call would therefore
			// find no testPoints and throw at toString.
			for (Map.Entry<Long, Map<String, JSONObject>> suiteEntry : regSuitMap.entrySet()) {

				JSONArray suitesRegressionMap = new JSONArray();
				Map<String, JSONObject> suiteTestCases = suiteEntry.getValue();
				long sid = suiteEntry.getKey();
				for (Map.Entry<String, JSONObject> entry : suiteTestCases.entrySet()) {
					String key = entry.getKey();
					JSONObject testCase = entry.getValue();
					// A test case with no surefire status gets a null testRunStatus.
					testCase.put("testRunStatus", SurefireLogParser.statusMap.get(key));
					testCase.put("tcResultLog",
							"https://tfs.example/tfs/SampleCollection/SampleProject/_TestManagement/runs?runId="
									+ getRunid(testCase.get("testPoints").toString()) + "&resultId=100000&_a=resultSummary");
					// executionTime falls back to the string 0 when no duration was recorded.
					if (SurefireLogParser.durationMap.get(key) != null) {
						testCase.put("executionTime", SurefireLogParser.durationMap.get(key).toString());
					} else {
						testCase.put("executionTime", "0");
					}
					testCase.remove("testPoints");
					testCase.remove("testCaseId");
					suitesRegressionMap.add(testCase);
				}
				RegJsonArraySuiteMap.put(sid, suitesRegressionMap);

			}

			// Output order follows the configured suite ids, not the map order. A configured id
			// with no entry in the map gets a null testcases value.
			for (Long sid : regarray) {

				JSONObject suitesElements = Util.getJSONObject();
				suitesElements.put("testcases", RegJsonArraySuiteMap.get(sid));
				suitesElements.put("SuiteID", Long.toString(sid));
				suitesRegression.add(suitesElements);

			}
			outputResultRegression.put("Suites", suitesRegression);
			String prettyJsonReg = gson.toJson(outputResultRegression);
			Util.createFile("Regression_TestCase_Report.json", prettyJsonReg);
		} else {
			Util.createFile("Regression_TestCase_Report.json", "{}");
		}
		
		
		
		
		String nonregressionSuites = MTMUpdater.ini.get(MTMUpdater.type, "non_reg_suite_id");
		if (!nonregressionSuites.equals("")) {
			@SuppressWarnings("unchecked")
			JSONObject outputResultNonRegression = Util.getJSONObject();
			String[] nonegressionSuitIdArry = nonregressionSuites.split(",");

			long[] nonregarray = Arrays.asList(nonegressionSuitIdArry).stream().mapToLong(Long::parseLong).toArray();

			JSONArray suitesNonRegression = new JSONArray();

			Map<Long, JSONArray> NonRegJsonArraySuiteMap = new HashMap<Long, JSONArray>();
			Map<Long, Map<String, JSONObject>> nonRegSuitMap = MTMUpdater.nonRegSuitMap;
			for (Map.Entry<Long, Map<String, JSONObject>> suiteEntry : nonRegSuitMap.entrySet()) {

				JSONArray suitesNonRegressionMap = new JSONArray();
				Map<String, JSONObject> suiteTestCases = suiteEntry.getValue();
				long sid = suiteEntry.getKey();
				for (Map.Entry<String, JSONObject> entry : suiteTestCases.entrySet()) {
					String key = entry.getKey();
					JSONObject testCase = entry.getValue();
					testCase.put("testRunStatus", SurefireLogParser.statusMap.get(key));
					testCase.put("tcResultLog",
							"https://tfs.example/tfs/SampleCollection/SampleProject/_TestManagement/runs?runId="
									+ getRunid(testCase.get("testPoints").toString()) + "&resultId=100000&_a=resultSummary");
					if (SurefireLogParser.durationMap.get(key) != null) {
						testCase.put("executionTime", SurefireLogParser.durationMap.get(key).toString());
					} else {
						testCase.put("executionTime", "0");
					}
					testCase.remove("testPoints");
					testCase.remove("testCaseId");
					suitesNonRegressionMap.add(testCase);
				}
				NonRegJsonArraySuiteMap.put(sid, suitesNonRegressionMap);

			}
			
			JSONObject obj =(JSONObject) sf.getTestCasesDetails().get(0);
			
			obj.get("Tcid");
			
			
			

			// Orders the suites as configured, the same way as the regression report.
			for (Long sid : nonregarray) {

				JSONObject suitesElements = Util.getJSONObject();			
				suitesElements.put("testcases", NonRegJsonArraySuiteMap.get(sid));
				suitesElements.put("SuiteID", Long.toString(sid));
				suitesNonRegression.add(suitesElements);

			}

			outputResultNonRegression.put("Suites", suitesNonRegression);
			String prettyJsonNonReg = gson.toJson(outputResultNonRegression);
			Util.createFile("Non_Regression_TestCase_Report.json", prettyJsonNonReg);


		} else {
			Util.createFile("Non_Regression_TestCase_Report.json", "{}");
		}
	}

	/**
	 * Get Runid
	 * */
	private static String getRunid(String testpoint) {
		// Returns null when no run id was stored for the test point, and that null then appears as
		// runId=null in the link.
		return MTMUpdater.TCIDRunID.get(testpoint);

	}

}
