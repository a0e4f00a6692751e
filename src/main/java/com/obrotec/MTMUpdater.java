/*
 * Runs a command-line job that reports parsed Cucumber results against a remote test plan. main
 * reads six arguments, registers a JVM-wide authenticator and loads an INI file, then calls
 * updateTestStatus only when the INI has a section named by the type argument. updateTestStatus
 * fetches a test-point map for each configured regression and non-regression suite and parses the
 * surefire JSON folder. For each suite entry whose key matches a parsed uniqueId, it calls
 * mtmStatusUpdater, which creates a run, posts step results and attaches the log. The static
 * fields type and ini must be set by main before updateTestStatus runs, because it reads them
 * directly.
 */
package com.obrotec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.ini4j.InvalidFileFormatException;
import org.ini4j.Wini;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MTMUpdater 
{
	private final static Logger LOGGER = Logger.getLogger(MTMUpdater.class.getName());
	/**
	 * Both suite loops in updateTestStatus append matched uniqueIds to this list.
	 */
	public List<String> executedRegressionTC = new ArrayList<>();
	public List<String> executedNonRegressionTC = new ArrayList<>();
	Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/**
	 * Suite ID to a map from uniqueId to that case's test-point JSON; the inner keys are matched
	 * against the uniqueIds parsed from surefire output.
	 */
	public static Map<Long,Map<String, JSONObject>> regSuitMap = new HashMap<Long,Map<String, JSONObject>>();
	public static Map<Long,Map<String, JSONObject>> nonRegSuitMap = new HashMap<>();
	/**
	 * Test point to run ID, filled by mtmStatusUpdater once per updated test case.
	 */
	public static Map<String,String> TCIDRunID = new HashMap<>();
	/**
	 * INI section name taken from args[2]; updateTestStatus reads its suite keys from this
	 * section.
	 */
	public static String type = "";
	public static Wini ini;
	public static String resultFile;
	/**
	 * Test case IDs whose status-update response did not contain "OK"; main prints them as a
	 * warning after the run.
	 */
	public static HashSet<String> inProgressTCs = new HashSet<String>();
	public static void main(final String[] args) throws InvalidFileFormatException, IOException 
	{
		final long startTime = System.nanoTime();
		final String version = "3.0";
		LOGGER.info("Cucumber Log Parser v" + version);
		LOGGER.info("---------------------------------------------------------------");
		final String usage = "Usage: java -jar <mtmParser jar name>.jar <Code1UserID> <Code1Password> <type> <surefire resultFolder> <ResultFileAbsolutePath> <Project.properties file>";		
		LOGGER.info("Args length::"+args.length);
		// With fewer than six arguments only the usage text is logged and no static state is set.
		if (args.length < 6) 
		{
		    LOGGER.info(usage);
		    return;
		}
		MTMUpdater mupdater = new MTMUpdater();
		final String userName = args[0];
		final String password = args[1];
		type = args[2];
		final String surefireFolder = args[3];
		resultFile=args[4];
		final String propertiesFile = args[5];
		LOGGER.info("\n User Name: " + userName + "\n Password: *****\n Type: " + type + "\n SurefireFolder: " + surefireFolder + "\n Result Location: " +resultFile+  "\n Properties File: " + propertiesFile + "\n");
		// Authenticator.setDefault is JVM-wide, so these credentials answer every later HTTP
		// authentication challenge in the process; the user name gets a domain prefix.
		Authenticator.setDefault(new Authenticator() 
		{
			@Override
			public PasswordAuthentication getPasswordAuthentication() 
			{
				return new PasswordAuthentication("code1\\" + userName, password.toCharArray());
			}
		});
		
		LOGGER.info("Authentication Successful ");
		ini = new Wini(new File(propertiesFile));
		Set<String> sectionNames = ini.keySet();		
		// A missing section only logs the available section names; nothing is updated and no JSON
		// output is built.
		if(!sectionNames.contains(type))
		{
			LOGGER.warning("Does not contain section :" + type);
			LOGGER.info("Select from sections : " + sectionNames);
		}
		else
		{
			mupdater.updateTestStatus(userName,password, surefireFolder, resultFile);	
			// Runs after updateTestStatus, so it sees the static maps that the update filled.
			JsonOutput.jsonBuilder();
		}
		
		
		final long endTime = System.nanoTime();
		final long duration = endTime - startTime;
		String currentTimeStamp = ZonedDateTime.now( ZoneId.systemDefault() ).format( DateTimeFormatter.ofPattern( "uuuu.MM.dd.HH.mm.ss" ) );
		LOGGER.info("---------------------------------------------------------------");
		// Integer division truncates: 2,900,000,000 ns is logged as 2 s.
		LOGGER.info("Execution time : " + (duration / 1000000000) + " s");
		LOGGER.info("Finished at : " + currentTimeStamp);
		LOGGER.info("---------------------------------------------------------------");
		if (inProgressTCs != null && !inProgressTCs.isEmpty()) {
			LOGGER.info("WARNING!!!   The following TCs is in progress. There might be step mismatch");
			LOGGER.info("" +inProgressTCs);
		}
	}
	
	public void updateTestStatus(String userName, String password, String surefireFolder, String resultFile) throws InvalidFileFormatException, IOException
	{
    	TestCaseDetails tcd = new TestCaseDetails();
    	// The GLOBAL test_plan value must be a plain integer, or parseLong throws
    	// NumberFormatException before any suite is read.
    	final String testplan = ini.get("GLOBAL","test_plan");
    	final long testplanid = Long.parseLong(testplan);
    	LOGGER.info("Testplan :" + testplanid);
    	String regressionSuites =ini.get(type,"reg_suite_id");
    	// An empty value skips all regression suites. Otherwise the value is a comma list:
    	// "101,102" becomes [101, 102]. A space after a comma makes parseLong throw.
    	if(!regressionSuites.equals("")) 
    	{ 
	    	LOGGER.info("regressionSuites :" + regressionSuites);
	    	String[] regressionSuitIdArry = regressionSuites.split(",");
	    	long[] regarray = Arrays.asList(regressionSuitIdArry).stream().mapToLong(Long::parseLong).toArray();
	    	for(int i =0 ;i<regarray.length;i++)
	    	{
	    		// One remote lookup per suite ID; a repeated ID overwrites the earlier map entry.
	    		regSuitMap.put(regarray[i],tcd.getTCTestPointMap(userName,password,testplanid,regarray[i]));
	    	}
    	}
    	else 
    	{
    		LOGGER.info("No regression suite");
    	}
    	String nonregressionSuites =ini.get(type,"non_reg_suite_id");
    	if(!nonregressionSuites.equals("")) 
    	{ 
	    	LOGGER.info("Non regressionSuites :" + nonregressionSuites);
	    	String[] nonegressionSuitIdArry = nonregressionSuites.split(",");
	    	long[] nonregarray = Arrays.asList(nonegressionSuitIdArry).stream().mapToLong(Long::parseLong).toArray();
	    	for(int i =0 ;i<nonregarray.length;i++)
	    	{
	    		nonRegSuitMap.put(nonregarray[i],tcd.getTCTestPointMap(userName,password,testplanid,nonregarray[i]));
	    	}
    	}
    	else 
    	{
    		LOGGER.info("No non-regression suite");
    	}    	
    	SurefireLogParser sfp = new SurefireLogParser();
    	// Parsed results keyed by uniqueId; only suite entries whose key appears here are counted
    	// or updated.
    	Map<String,JSONObject> totalExecutedTestCasesMap = sfp.getAllTestCaseStatusWithLog(surefireFolder);    	
        int regressionTestCases =0;
        int totalRegressionPassed = 0;
        int totalRegressionFailed= 0;
        
        int nonRegressionTestCases =0; 
        int totalNonRegressionPassed = 0;
        int totalNonRegressionFailed= 0;
        // A test case listed in two suites is counted and updated once per suite.
        for (Map.Entry<Long, Map<String, JSONObject>> suiteEntry : regSuitMap.entrySet()) 
        {  
        	Map<String, JSONObject> suiteTestCases =suiteEntry.getValue();
        	for (Map.Entry<String, JSONObject> entry : suiteTestCases.entrySet())
        	{  
        		String regUTcId = entry.getKey();
        		if(totalExecutedTestCasesMap.containsKey(regUTcId))
        		{
        			JSONObject tcPointJSON = entry.getValue() ; 
        			executedRegressionTC.add(regUTcId);
        			regressionTestCases++;
        			JSONObject tcJson = totalExecutedTestCasesMap.get(regUTcId);
        			// Only "Failed", in any case, counts as a failure; any other status counts as
        			// passed.
        			String status =tcJson.get("status").toString();
        	    	if("Failed".equalsIgnoreCase(status)) 
        	    	{
        	    		totalRegressionFailed++;
        	    	}
        	    	else 
        	    	{
        	    		totalRegressionPassed++;	
        	    	}
        	    	// One run creation, status update and log attachment per matched test case,
        	    	// done in turn as each match is found.
        	    	mtmStatusUpdater(userName,password,status,testplanid,regUTcId,tcPointJSON,tcJson); 			
        		}        			
        	}  
        }
        
        for (Map.Entry<Long, Map<String, JSONObject>> suiteEntry : nonRegSuitMap.entrySet()) 
        {  
        	Map<String, JSONObject> suiteTestCases =suiteEntry.getValue();
        	for (Map.Entry<String, JSONObject> entry : suiteTestCases.entrySet())
        	{  
        		String nonRegTcId =entry.getKey();
        		if(totalExecutedTestCasesMap.containsKey(nonRegTcId))
        		{
        			JSONObject tcPointJSON =entry.getValue() ; 
        			executedRegressionTC.add(nonRegTcId);
        			nonRegressionTestCases++;
        			JSONObject tcJson = totalExecutedTestCasesMap.get(nonRegTcId);
        			String status =tcJson.get("status").toString();
        			if("Failed".equalsIgnoreCase(status)) 
        			{
        				System.out.println("NonRegTcId "+nonRegTcId+"status "+status+" \n\n");
        				totalNonRegressionFailed++;
        			}
        			else 
        			{
        				totalNonRegressionPassed++;	
        			}	
        			mtmStatusUpdater(userName,password,status,testplanid,nonRegTcId,tcPointJSON,tcJson); 
        		}        			
        	}  
        }
        // Summary counts, pretty-printed by gson and written to TestReport.json in the working
        // directory.
        JSONObject finalResult  = new JSONObject(); 
        finalResult.put("TotalRegressionPassed", totalRegressionPassed);
        finalResult.put("TotalRegressionFailed", totalRegressionFailed);
        finalResult.put("TotalNonRegressionPassed", totalNonRegressionPassed);
        finalResult.put("TotalNonRegressionFailed", totalNonRegressionFailed);
        LOGGER.info("-------------- TEST SUMMARY REPORT --------------\n");
        LOGGER.info("Total Regression Passed :"+totalRegressionPassed);
        LOGGER.info("Total Regression Failed :"+ totalRegressionFailed+"\n");
        LOGGER.info("Total Non-Regression Passed :"+totalNonRegressionPassed);
        LOGGER.info("Total Non-Regression Failed :"+ totalNonRegressionFailed+"\n");
        String prettyJsonResult = gson.toJson(finalResult);
        Util.createFile("TestReport.json",prettyJsonResult);
	}
	/**
	 * Creates a test run for the case's test point, builds the result payload with merged step
	 * entries, posts it, records unsuccessful updates and attaches the raw step log.
	 */
	public void mtmStatusUpdater(String userName, String password,String status,long testplanid,String uniqueId,JSONObject tcPointJSON,JSONObject tcJson) throws InvalidFileFormatException, IOException 
	{	
		TestCaseDetails tcd = new TestCaseDetails();
		String testCaseId = (String) tcPointJSON.get("testCaseId");
		// testPoints must hold a single integer, because it is parsed with Integer.parseInt when
		// the result payload is built.
		String testPoint  = tcPointJSON.get("testPoints").toString();
		JSONArray jstestPointArr = new JSONArray(); 
		jstestPointArr.add(testPoint);
		// Run request shape: {pointIds:[point], name, comment, plan:{id:testplanid}}.
		JSONObject testRunIdPayLoad = new JSONObject();
		testRunIdPayLoad.put("pointIds", jstestPointArr);
		testRunIdPayLoad.put("name", "TestRunIdFor"+testplanid);
		testRunIdPayLoad.put("comment", "TestRunIdFor"+testplanid);
		JSONObject tpJsonObject = new JSONObject();
		tpJsonObject.put("id", testplanid);
		testRunIdPayLoad.put("plan", tpJsonObject);
		// The returned run ID is later parsed as an int, so it must be numeric.
		String runId = tcd.getRunIdFortestPoints(testRunIdPayLoad);
		TCIDRunID.put(testPoint,runId);
		// uniqueId and testCaseId are parsed as ints here; a non-numeric value throws
		// NumberFormatException before anything is posted.
		JSONObject tcPayLoad = tcd.getTestCasePayLog(Integer.parseInt(uniqueId), Integer.parseInt(testCaseId),Integer.parseInt(testPoint),Integer.parseInt(runId),status,"TestExecution for TCID"+uniqueId); 
		JSONArray jsLogArr = (JSONArray) tcJson.get("stepLog");
	    JSONArray testSteps = new JSONArray();
	    JSONObject localJSON;
	    Map<Integer,JSONObject> stepMap = new HashMap<>();
	    // Merge log entries per step number; a failure of any entry marks the step failed
	    for (int b = 0; b < jsLogArr.size(); b++) 
	    {
	    	localJSON = new JSONObject();
	        JSONObject tsJSON = (JSONObject)jsLogArr.get(b);
	        // SurefireLogParser stores stepNumber as an Integer, so this cast unboxes it directly.
	        int stepNumber = (int)tsJSON.get("stepNumber");
	        String stepStatus = tsJSON.get("StepStatus").toString();
	        // Merges entries sharing a step number. If step 2 logs Passed then Failed, the first
	        // entry is kept with StepStatus set to Failed. Passed after Failed stays Failed.
	        // Passed after Passed takes the else branch and replaces the entry.
	        if(stepMap.containsKey(stepNumber) && ("Failed".equalsIgnoreCase(stepStatus) || "Failed".equals(stepMap.get(stepNumber).get("StepStatus")))) 
	        {
	        	JSONObject modifiedJSON = stepMap.get(stepNumber);
	        	modifiedJSON.put("StepStatus", "Failed");
	        	stepMap.put(stepNumber, modifiedJSON);	
	        }
	        else 
	        {
	        	localJSON.put("actualResponse", tsJSON.get("actualResponse"));
		        localJSON.put("StepStatus", stepStatus);
		        localJSON.put("stepNumber", stepNumber);
		        stepMap.put(stepNumber,localJSON);
	        }         
	    }
	    // Step order follows HashMap iteration over step numbers, not the order of the log.
	    for (Map.Entry<Integer,JSONObject> entryVal : stepMap.entrySet()) 
	    { 	    	
	    	 testSteps.add(entryVal.getValue()); 
	    }
	    tcPayLoad.put("testSteps",testSteps);
        String statusUpdateResponse = tcd.updateResultStatusOfTestCase(userName,password,tcPayLoad);
        LOGGER.info("Status Update "+testCaseId+":" + statusUpdateResponse);
        // A response without "OK" records the testCaseId, not the uniqueId, for the end-of-run
        // warning.
        if(!statusUpdateResponse.contains("OK")) 
        {
        	System.out.println("before");
        	inProgressTCs.add(testCaseId);
        	System.out.println("added");
        }
        // Attaches the unmerged step log, including each entry's subSteps, to the run and test
        // point.
        String logAttachmentResponse = tcd.attacheLogToTestCase(userName,password,runId,""+testPoint,testCaseId,jsLogArr);
        LOGGER.info("attachmentStatus\n"+logAttachmentResponse);
	}	
}
