/*
 * Talks to a test-management web service over HttpURLConnection and turns test-step logs into JSON
 * and HTML. The GET and POST helpers apply headers from a JSONObject and return the response body
 * as one string, and the other methods build on them. getTCTestPointMap joins a suite's test
 * points with their work items, keyed by a unique-id field. Other methods create a run, post a
 * result or upload an HTML step table. All base URLs come from the GLOBAL section of the shared
 * MTMUpdater.ini, so that configuration must be loaded before any request. Every request installs
 * a fresh JVM-wide default CookieManager.
 */
package com.obrotec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.text.StringEscapeUtils;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Wini;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class TestCaseDetails {
	private final static Logger LOGGER = Logger.getLogger(TestCaseDetails.class.getName()); 
	
	boolean redirectFlag = true;
	/**
	 * Shares the static MTMUpdater.ini object; every URL below reads its base address from it.
	 */
	Wini ini = MTMUpdater.ini;
	
	/**
	 * Each call returns a new object, so callers can add entries without affecting other requests.
	 */
	public JSONObject getDefaultHeader() {
		JSONObject header = new JSONObject();
		header.put("Content-Type", "application/json");
		return header;
	}
	
	/**
	 * Reads MTMUpdater.ini again at construction, so the instance uses whatever configuration
	 * object is current at that moment.
	 */
	public TestCaseDetails() throws InvalidFileFormatException, IOException {
		 ini = MTMUpdater.ini;
		 
	}
	
	/**
	 * Copies each header entry onto the connection as a request property, casting values to
	 * String, so non-string values fail with ClassCastException. A null or empty header leaves the
	 * connection unchanged, and the same connection is returned.
	 */
	@SuppressWarnings("rawtypes")
	public HttpURLConnection setHeader(JSONObject header, HttpURLConnection conn) {
		if (header != null && !header.isEmpty()) {
			for (Iterator iterator = header.keySet().iterator(); iterator.hasNext();) {
				Object key = iterator.next();
				conn.setRequestProperty(key.toString(), (String) header.get(key));
			}
		}
		return conn;
	}

	/**
	 * Sends the payload's JSON text as UTF-8 in a POST and returns the body with line breaks
	 * removed, because readLine strips them before appending. Any IOException, including the one
	 * getInputStream throws for an error status, is rethrown unchecked with the URL in the
	 * message.
	 */
	public String postRequest(String url, JSONObject header, JSONObject payload) {
		// Replacing the JVM-wide default with a new manager means no cookies from earlier requests
		// are sent.
		CookieManager cm = new CookieManager();
		CookieHandler.setDefault(cm);
		StringBuilder response = new StringBuilder();
		try {
			byte[] postDataBytes = payload.toString().getBytes("UTF-8");
			URL urlRequest = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) urlRequest.openConnection();
			if (header != null) {
				conn = setHeader(header, conn);
			}

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			// The length is the byte count, not the character count; for example "é" adds two
			// bytes.
			conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
			conn.setDoOutput(true);
			// This setting is static and applies to every HttpURLConnection created afterwards in
			// the JVM.
			HttpURLConnection.setFollowRedirects(true);

			conn.getOutputStream().write(postDataBytes);
			// Reading the status forces the request to be sent before the body is read.
			conn.getResponseCode();
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String str = "";
			while ((str = in.readLine()) != null) {
				response.append(str);
			}
			in.close();

		} catch (IOException e) {
			throw new UncheckedIOException(url + " failed", e);
		}
		return response.toString();
	}

	/**
	 * Same flow as postRequest, but the body is a raw string, which attacheLogToTestCase uses for
	 * its HTML table.
	 */
	public String postHTTPUploadRequest(String url, JSONObject header, String payload) {
		CookieManager cm = new CookieManager();
		CookieHandler.setDefault(cm);
		StringBuilder response = new StringBuilder();
		try {
			byte[] postDataBytes = payload.getBytes("UTF-8");
			URL urlRequest = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) urlRequest.openConnection();
			if (header != null) {
				conn = setHeader(header, conn);
			}

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
			conn.setDoOutput(true);
			HttpURLConnection.setFollowRedirects(true);

			conn.getOutputStream().write(postDataBytes);
			conn.getResponseCode();
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String str = "";
			while ((str = in.readLine()) != null) {
				response.append(str);
			}
			in.close();

		} catch (IOException e) {
			throw new UncheckedIOException(url + " failed", e);
		}
		return response.toString();
	}

	public String getRequest(String url, JSONObject header) {
		CookieManager cm = new CookieManager();
		CookieHandler.setDefault(cm);

		StringBuilder response = new StringBuilder();
		try {
			// Replaces the manager installed above with one that accepts all cookies, still
			// starting from an empty store.
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

			URL urlRequest = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) urlRequest.openConnection();
			setHeader(header, conn);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			HttpURLConnection.setFollowRedirects(true);

			conn.getInputStream();
			conn.getResponseCode();

			BufferedReader reader = null;

			// 2xx responses are read from the input stream, everything else from the error stream
			if (HttpURLConnection.HTTP_OK <= conn.getResponseCode() && conn.getResponseCode() <= 299) {
				// Unlike the POST helpers, this reader decodes with the platform default charset.
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			} else {
				reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
			}

			String str = "";
			while ((str = reader.readLine()) != null) {
				response.append(str);
			}
			reader.close();

		} catch (IOException e) {
			throw new UncheckedIOException(url + " failed", e);
		}
		return response.toString();
	}

	/**
	 * Works in two requests. The first GETs the suite's test points and keys a temporary map by
	 * test case id, storing the id under testCaseId and tcId and the point id under testPoints.
	 * The second fetches every listed work item at once and adds uniqueId, changedby, title and
	 * tcType to the same objects. The result is re-keyed by unique id. Where ids repeat, the later
	 * entry wins in either map. An empty suite returns an empty map without the second request.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, JSONObject> getTCTestPointMap(String userName, String password, long testplanid, long suiteId)
			throws InvalidFileFormatException, IOException {
		String url = ini.get("GLOBAL", "tfshostapi") + "/DHP/_apis/test/Plans/" + testplanid + "/suites/" + suiteId
				+ "/points";
		JSONObject header = getDefaultHeader();
		String response = getRequest(url, header);

		JSONParser parser = new JSONParser();
		Map<String, JSONObject> testPointMap = new HashMap<>();
		try {
			// The answer must be a JSON object with a value array; text that does not parse
			// becomes an IllegalStateException carrying the raw answer.
			JSONObject jsonObj = (JSONObject) parser.parse(response);
			JSONArray jsArray = (JSONArray) jsonObj.get("value");
			for (int i = 0; i < jsArray.size(); i++) {
				JSONObject jsValObj = (JSONObject) jsArray.get(i);
				JSONObject tcObj = (JSONObject) jsValObj.get("testCase");
				JSONObject tcDataObject = new JSONObject();
				tcDataObject.put("testCaseId", tcObj.get("id"));
				tcDataObject.put("tcId", tcObj.get("id"));
				tcDataObject.put("testPoints", jsValObj.get("id"));
				// The key is the id's string form, so Long 1234 becomes "1234", matching the
				// Long.toString lookup in the second loop.
				testPointMap.put(tcObj.get("id").toString(), tcDataObject);
			}

		} catch (ParseException e) {
			throw new IllegalStateException("No test points of suite " + suiteId + ", answer: " + response, e);
		}

		// Builds a list with a trailing comma, e.g. "12,34,", which is trimmed to "12,34" for the
		// query; HashMap order makes the id order unpredictable.
		String tcids = "";
		Set<String> set = testPointMap.keySet();
		for (String str : set) {
			tcids = tcids + str + ",";
		}
		LOGGER.info("TCID"+tcids+" : COMPLETED");

		if (!tcids.isEmpty() && tcids != null) {
			tcids = tcids.substring(0, tcids.length() - 1);
		}

		String forUniqueIdURL = ini.get("GLOBAL", "tfshostapi") + "/_apis/wit/workitems?ids=";
		forUniqueIdURL = forUniqueIdURL + tcids;
		Map<String, JSONObject> uniqueIdMap = new HashedMap();// Map of JSONObject with UniqueId
		if (null != tcids && !tcids.isEmpty() && tcids != null) {
			String responseHavingUniqueId = getRequest(forUniqueIdURL, header);
			try {
				JSONObject json = (JSONObject) parser.parse(responseHavingUniqueId);
				JSONArray jsonArr = (JSONArray) json.get("value");
				for (int i = 0; i < jsonArr.size(); i++) {
					JSONObject witElm = (JSONObject) jsonArr.get(i);
					// json-simple reads JSON integers as Long, so the id is converted back to its
					// decimal string to find the entry from the first request.
					JSONObject tcDetailedJson = testPointMap.get(Long.toString((long) witElm.get("id")));

					JSONObject fieldObj = (JSONObject) witElm.get("fields");
					// The unique-id field must be a JSON integer; it is stored as its decimal
					// string and becomes the key of the returned map.
					String uniqueId = Long.toString((long) fieldObj.get("Philips.UniqueID"));
					String changedBy = (String) fieldObj.get("System.ChangedBy");
					StringEscapeUtils.unescapeJava(changedBy);

					String title = (String) fieldObj.get("System.Title");
					String tcType = (String) fieldObj.get("Philips.Type");
					String group = (String) fieldObj.get("Philips.TestingGroup");

					tcDetailedJson.put("uniqueId", uniqueId);
					tcDetailedJson.put("changedby", changedBy);
					tcDetailedJson.put("title", title);
					tcDetailedJson.put("tcType", tcType);
					// Map with UniqueId as the Key
					uniqueIdMap.put(uniqueId, tcDetailedJson);
				}

			} catch (ParseException e) {
				throw new IllegalStateException("No work items " + tcids + ", answer: " + responseHavingUniqueId, e);
			}
		}

		return uniqueIdMap;
	}

	/**
	 * Parses one work-item response and returns its unique-id field as a String. On a parse
	 * failure it prints the stack trace and returns an empty string.
	 */
	private String getUniqueId(String uniqueIdResponse) {
		JSONParser parser = new JSONParser();
		String uniqueId = "";
		JSONObject respJson = null;
		try {
			respJson = (JSONObject) parser.parse(uniqueIdResponse);

			JSONObject filedObject = (JSONObject) respJson.get("fields");
			uniqueId = (String) filedObject.get("Philips.UniqueID");

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return uniqueId;
	}

	/**
	 * POSTs the run payload and returns the created run's id as a string, e.g. {"id":57,...} gives
	 * "57"; an unparsable answer becomes IllegalStateException.
	 */
	@SuppressWarnings("unchecked")
	public String getRunIdFortestPoints(JSONObject payLoad) {
		String tfsRunIdUrl = ini.get("GLOBAL", "tfshostapi") + "/DHP/_apis/test/runs?api-version=1.0";
		JSONObject header = getDefaultHeader();
		String response = postRequest(tfsRunIdUrl, header, payLoad);
		JSONParser parser = new JSONParser();
		JSONObject respJson = null;
		try {
			respJson = (JSONObject) parser.parse(response);

		} catch (ParseException e) {
			throw new IllegalStateException("No test run created, answer: " + response, e);
		}
		return respJson.get("id").toString();
	}

	/**
	 * Posts to the custom host with a null header, so no Content-Type is set, and returns the raw
	 * response text.
	 */
	@SuppressWarnings("unchecked")
	public String updateResultStatusOfTestCase(String userName, String password, JSONObject payload) {
		String resultUpdateUrl = ini.get("GLOBAL", "customtfshostapi") + "/UpdateTest/Json";
		String response = postRequest(resultUpdateUrl, null, payload);

		return response;
	}

	/**
	 * Builds an HTML table with one row per step whose last cell nests a table of sub-steps, which
	 * getModifiedSteps normalises first. It uploads the table as testCaseId.html and returns
	 * {"htmlUploadResponse": ...} as JSON text. Each step needs stepNumber, StepStatus,
	 * testStepName and a subSteps array in the raw name/result/match form.
	 */
	@SuppressWarnings("unchecked")
	public String attacheLogToTestCase(String userName, String password, String testRunId, String testPointId,
			String testCaseId, JSONArray logForAttachment) {
		String tableData = "<table border=\"1\">";
		String header = "<th>StepNum</th>" + "<th>StepName</th>" + "<th>Status</th>" + "<th>SubSteps</th>";
		String row = "";
		tableData += header;
		// for loop starts here and each iteration represents a row
		for (int i = 0; i < logForAttachment.size(); i++) {
			JSONObject stepJSON = (JSONObject) logForAttachment.get(i);
			// stepNumber must be held as an Integer; a Long from parsed JSON would not cast to
			// int.
			int stepNumber = (int) stepJSON.get("stepNumber");
			String StepStatus = (String) stepJSON.get("StepStatus");
			String testStepName = (String) stepJSON.get("testStepName");
			JSONArray subStepArray = getModifiedSteps((JSONArray) stepJSON.get("subSteps"));
			String subTableData = "<table border=\"1\">";
			row += "<tr><td>" + stepNumber + "</td><td>" + testStepName + "</td><td>" + StepStatus + "</td><td>";
			String subTableHeader = "<th>StepNum</th>" + "<th>Status</th>" + "<th>Expected</th>" + "<th>Actual</th>"
					+ "<th>Duration</th>";
			String subRow = "";
			subTableData += subTableHeader;
			for (int j = 0; j < subStepArray.size(); j++) {
				// to trnsfer data to sub table
				
				JSONObject rowJSON = (JSONObject) subStepArray.get(j);
					String subStepexpecedResponse = (String) rowJSON.get("expecedResponse");
					JSONArray subStepactualResponse = (JSONArray)rowJSON.get("actualResponse");
					// These casts match what getModifiedSteps stores: stepDuration as long and
					// stepNumber as the int loop index.
					long subStepstepDuration = (long)rowJSON.get("stepDuration");
					int subStepstepNumber = (int)rowJSON.get("stepNumber");
					String subStepStepStatus= (String)rowJSON.get("StepStatus");
					String mySubStatus = "";
					// getModifiedSteps rewrites "failed" as "Failed", so only that spelling
					// reaches this check. The actual responses are shown as JSON, e.g. "Error::
					// [{\"error\":\"boom\"}]", and other statuses show "Ok".
					if("Failed".equals(subStepStepStatus))
					{
						mySubStatus = "Error:: "+subStepactualResponse.toJSONString();						
					}
					else {
						mySubStatus = "Ok";
					}
					
					subRow = subRow+"<tr>"+"<td>"+subStepstepNumber+"</td>"+"<td>"+subStepStepStatus+"</td>"+
					"<td>"+subStepexpecedResponse+"</td>"+
					"<td>"+mySubStatus+"</td>"+ 
					"<td>"+subStepstepDuration+"</td>"+
					"<td><tr>";				
				}
			// Closes the nested table only after all sub-rows have been added.
			subRow +="</table>";
			subTableData +=subRow;
			row += subTableData + "</td>"+"</tr>";
		}
		tableData += row + "</table>";

		// For run 7, case 12 and point 3 this gives
		// .../UploadTestAttachment/7/12/3?fileName=12.html on the custom host.
		String uploadUrl = ini.get("GLOBAL", "customtfshostapi") + "/UploadTestAttachment/" + testRunId + "/"
				+ testCaseId + "/" + testPointId + "?fileName=" + testCaseId + ".html";
		JSONObject responseJson = new JSONObject();// returnObject

		// JSON with html log-HTTP Upload Request
		String htmlUploadResponse = postHTTPUploadRequest(uploadUrl, null, tableData);
		responseJson.put("htmlUploadResponse", htmlUploadResponse);

		return responseJson.toJSONString();
	}

	/**
	 * Turns raw steps (name, result with status, duration and error_message, optional match
	 * arguments) into sub-step objects. expecedResponse holds the step name, stepNumber the
	 * zero-based index and actualResponse any error and argument values. Every step must have a
	 * result object.
	 */
	@SuppressWarnings("unchecked")
	public JSONArray getModifiedSteps(JSONArray stepArray) {
		JSONArray testStepArray = new JSONArray();
		for (int i = 0; i < stepArray.size(); i++) {
			JSONArray actualResponseArray = new JSONArray();
			JSONObject stepData = new JSONObject();
			JSONObject stepObj = (JSONObject) stepArray.get(i);
			JSONObject stepResultJson = (JSONObject) stepObj.get("result");
			String stepName = (String) stepObj.get("name");
			String stepStatus = (String) stepResultJson.get("status");
			long duration = 0;
			if (stepResultJson.get("duration") != null) {
				// A duration must be a Long, as json-simple parses integers; a missing one counts
				// as 0.
				duration = ((Long) stepResultJson.get("duration")).longValue();
			}
			// Only lowercase "failed" is recognised; it becomes "Failed" and its error message
			// becomes the first actual response, while other statuses pass through unchanged.
			if ("failed".equals(stepStatus)) {
				stepStatus = "Failed";
				JSONObject errorJson = new JSONObject();
				errorJson.put("error", stepResultJson.get("error_message"));
				actualResponseArray.add(errorJson);
			}
			JSONObject stepMatchJson = (JSONObject) stepObj.get("match");
			if (stepMatchJson != null) {
				JSONArray stepMatchJsonArray = (JSONArray) stepMatchJson.get("arguments");
				if (stepMatchJsonArray != null) {
					String tempStr = stepMatchJsonArray.toJSONString();
					// The check is a text search of the serialized arguments; if it matches, every
					// argument's val is added (null where absent), e.g. [{"val":"5","offset":3}]
					// adds "5".
					if (tempStr.contains("val")) {
						for (int p = 0; p < stepMatchJsonArray.size(); p++) {
							JSONObject smargjs = (JSONObject) stepMatchJsonArray.get(p);
							actualResponseArray.add(smargjs.get("val"));
						}
					}
				}
			}

			stepData.put("expecedResponse", stepName);
			stepData.put("actualResponse", actualResponseArray);
			stepData.put("stepDuration", duration);
			stepData.put("stepNumber", i);
			stepData.put("StepStatus", stepStatus);
			testStepArray.add(stepData);
		}
		return testStepArray;
	}

	@SuppressWarnings("unchecked")
	public JSONObject getModifiedJSON(JSONObject json) {
		String testCaseDescription = (String) json.get("description");
		JSONArray stepArray = (JSONArray) json.get("log");
		JSONArray testCaseData = new JSONArray();
		for (int i = 0; i < stepArray.size(); i++) {
			JSONObject stepData = new JSONObject();
			JSONObject stepObj = (JSONObject) stepArray.get(i);
			JSONObject stepResultJson = (JSONObject) stepObj.get("result");
			String stepName = (String) stepObj.get("name");
			stepData.put("stepName", stepName);
			String keyWord = (String) stepObj.get("keyword");
			stepData.put("keyWord", keyWord);
			String stepStatus = (String) stepResultJson.get("status");
			long duration = 0;
			if (stepResultJson.get("duration") != null) {
				duration = ((Long) stepResultJson.get("duration")).longValue();
			}
			stepData.put("duration", duration);
			if ("failed".equals(stepStatus)) {
				stepData.put("error_message", stepResultJson.get("error_message"));
			}
			JSONObject stepMatchJson = (JSONObject) stepObj.get("match");
			JSONArray matchArray = new JSONArray();
			if (stepMatchJson != null) {
				// stepStatus is written only for steps with a match object; getHTMLReport then
				// finds no status for the rest and renders them as not failed.
				stepData.put("stepStatus", stepStatus);
				JSONArray stepMatchJsonArray = (JSONArray) stepMatchJson.get("arguments");

				if (stepMatchJsonArray != null) {
					String tempStr = stepMatchJsonArray.toJSONString();
					if (tempStr.contains("val")) {
						for (int p = 0; p < stepMatchJsonArray.size(); p++) {
							JSONObject smargjs = (JSONObject) stepMatchJsonArray.get(p);
							matchArray.add(smargjs.get("val"));
						}
					}
				}
			}
			stepData.put("expected", matchArray);
			testCaseData.add(stepData);
		}

		JSONObject testCaseJSON = new JSONObject();
		testCaseJSON.put("testCaseId", json.get("testCaseId"));
		testCaseJSON.put("testCaseName", json.get("testCaseName"));
		testCaseJSON.put("description", testCaseDescription);
		testCaseJSON.put("tcStatus", json.get("status"));
		testCaseJSON.put("timestamp", json.get("timestamp"));
		testCaseJSON.put("userName", json.get("userName"));
		testCaseJSON.put("stepArr", testCaseData);
		return testCaseJSON;
	}

	/**
	 * Returns an HTML table string: two rows of test case details, a column header row, then one
	 * row per stepArr entry. Cells are green or red by status, and expected values print as JSON
	 * text such as ["5","x"].
	 */
	public String getHTMLReport(JSONObject testCaseData) {
		String tableData = "";
		String testCaseStatus = (String) testCaseData.get("tcStatus");
		String statusTD = "";
		// Only the exact text "Passed" is green; any other value, null included, is red.
		if ("Passed".equals(testCaseStatus)) {
			statusTD = "<td bgcolor=\"#00FF00\">" + testCaseStatus + "</td>";
		} else {
			statusTD = "<td bgcolor=\"#FF0000\">" + testCaseStatus + "</td>";
		}

		JSONArray jsArr = (JSONArray) testCaseData.get("stepArr");
		tableData += "<table border=\"1\">";
		tableData += "<tr>";
		tableData += "<td> TestCaseId::</td><td>" + testCaseData.get("testCaseId") + "</td>" + "<td>TestCase Name"
				+ "</td><td>" + testCaseData.get("testCaseName") + "</td>" + "<td> RunDate::</td><td>"
				+ testCaseData.get("timestamp") + "</td>";
		tableData += "</tr>";

		tableData += "<tr>";
		tableData += "<td> UserName::</td><td>" + testCaseData.get("userName") + "</td>" + "<td> Description::</td><td>"
				+ testCaseData.get("description") + "</td>" + "<td>TestCase Status" + "</td>" + statusTD;
		tableData += "</tr>";
		tableData += "<br>";
		tableData += "</tr>";
		tableData += "<tr>";
		tableData += "<th>StepName</th>" + "<th>KeyWord</th>" + "<th>Result</th>" + "<th>Expected</th>" + "<th>Actual</th>"
				+ "<th>Message</th>" + "<th>Duration(ms)</th>";
		tableData += "</tr>";

		for (int j = 0; j < jsArr.size(); j++) {
			JSONObject stepJSONOB = (JSONObject) jsArr.get(j);
			String stepStatus = (String) stepJSONOB.get("stepStatus");
			String stepStatusModified, errorMessage, docString;
			// Compares with lowercase "failed", the raw status that getModifiedJSON keeps
			// unchanged.
			if ("failed".equals(stepStatus)) {
				stepStatusModified = "<td bgcolor=\"#FF0000\">" + stepJSONOB.get("stepStatus") + "</td>";
				errorMessage = "<td bgcolor=\"#FF0000\">" + stepJSONOB.get("error_message") + "</td>";
				docString = "<td  bgcolor=\"#FF0000\">" + stepJSONOB.get("doc_string") + "</td>";
			} else {
				stepStatusModified = "<td bgcolor=\"#00FF00\">" + stepJSONOB.get("stepStatus") + "</td>";
				errorMessage = "<td bgcolor=\"#00FF00\"> OK</td>";
				docString = "<td bgcolor=\"#00FF00\">  OK</td>";
			}

			tableData += "<td>" + stepJSONOB.get("stepName") + "</td><td>" + stepJSONOB.get("keyWord") + "</td>"
					+ stepStatusModified + "<td>" + stepJSONOB.get("expected") + "</td>" + errorMessage + docString
					+ "<td>" + stepJSONOB.get("duration") + "</td>";
			tableData += "</tr>";
		}
		tableData += "</table>";

		return tableData;
	}

	/**
	 * Builds a result payload stamped with the current time in dd/MM/yy HH:mm:ss form. Start and
	 * end times are identical, the duration is the constant "00:00:02" and the state is
	 * "Completed"; the int ids are stored as Integer values.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getTestCasePayLog(int uniqueId, int testCaseId, int testPointId, int testRunId,
			String testCaseStatus, String comments) {
		JSONObject testCasePayLoad = new JSONObject();
		Date curDate = new Date();
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
		String testCaseStartTime = format.format(curDate);

		testCasePayLoad.put("uniqueId", uniqueId);
		testCasePayLoad.put("testCaseId", testCaseId);
		testCasePayLoad.put("testPointId", testPointId);
		testCasePayLoad.put("testRunId", testRunId);
		testCasePayLoad.put("testCaseStartTime", testCaseStartTime);
		testCasePayLoad.put("testCaseEndTime", testCaseStartTime);
		testCasePayLoad.put("testCaseStatus", testCaseStatus);
		testCasePayLoad.put("testCaseDuration", "00:00:02");
		testCasePayLoad.put("state", "Completed");
		testCasePayLoad.put("comments", comments);

		return testCasePayLoad;

	}
}
