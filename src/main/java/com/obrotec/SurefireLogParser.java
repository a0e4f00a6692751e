/*
 * Turns Cucumber JSON report files into per-test-case results keyed by a unique ID.
 * getAllTestCaseStatusWithLog walks a folder recursively for .json files and reads each as an
 * array of features. A feature is used only if one of its tags contains "@UTC". The text after
 * "@UTC_" becomes its uniqueId, and its scenarios tagged "@S_<n>" become numbered step entries. A
 * feature is Failed if any tagged scenario failed or lacked a step number. The static maps and
 * tcData are shared by all instances and keep growing across calls.
 */
package com.obrotec;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SurefireLogParser 
{
	 private static final Logger LOGGER = Logger.getLogger(SurefireLogParser.class.getName());
	 /**
	  * uniqueId to "Passed" or "Failed"; static, so entries accumulate across calls.
	  */
	 public static Map<String, String> statusMap = new HashMap<>();
	 /**
	  * One summary object is appended per feature with a uniqueId; it is never cleared.
	  */
	 private static JSONArray tcData = new JSONArray();
	 public static JSONObject tcResult = new JSONObject();
	 public static Map<String, Long> durationMap = new HashMap<>();
	 
	 public Map<String,JSONObject> getAllTestCaseStatusWithLog( String surefireJSONFolder )
	 {		 		 
		 LOGGER.info("Get all test cases with status from directory... " + surefireJSONFolder);
		 Map<String,JSONObject> tcDataMap = new HashMap<>();		 
		 // The true flag makes the search recursive; only files ending in .json are returned.
		 List<File> fileList = (List<File>) FileUtils.listFiles(new File(surefireJSONFolder), new String[] { "json" }, true);
		 LOGGER.info("Get all test cases with status... " + fileList);
		 for (File file : fileList)
		 {
			 // The file's last-modified time is formatted as month-day-year and time parts
			 // separated by underscores; every result from that file shares it.
			 SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy_HH_mm_ss");
			 String jsonFileTimeStamp = sdf.format(file.lastModified()); 
			 JSONArray resultJson =  Util.readJSONArrayFromFile(file.getAbsolutePath());
			 
		     for(int i=0;i<resultJson.size();i++) 
		     {        	 
		    	 JSONObject tcRestultData = new JSONObject();
		    	 String myUTC = null;
		    	 boolean utcflag = false;
				 JSONObject resultJsObj =(JSONObject) resultJson.get(i);
				 JSONArray featureTags = (JSONArray) resultJsObj.get("tags");
				 if(featureTags!=null) 
				 { 
					 for(int a =0 ;a<featureTags.size();a++) 
					 {
						 JSONObject featureTag =(JSONObject) featureTags.get(a);
						 String myfirstlevelTag =(String) featureTag.get("name");
						 // Only the first matching tag is used. "@UTC_1234" yields "1234", but a
						 // tag containing "@UTC" without "@UTC_" splits to one element and temp[1]
						 // throws.
						 if(myfirstlevelTag.contains("@UTC")) 
						 {
							 String[] temp = myfirstlevelTag.split("@UTC_");
						        myUTC = temp[1];
						        utcflag =true;
						        break;
						 }
					 }
				 } 
				 if(utcflag) 
				 {
					 String myTestCaseDescription = (String) resultJsObj.get("description");
					 String myTestCaseName = (String) resultJsObj.get("name");
					 LOGGER.info("BeforeParsing feature for feaArray UTC "+myUTC +" endUTC");
					 JSONArray featureArray = (JSONArray) resultJsObj.get("elements");		
					 JSONArray myStepArray = new JSONArray();
					 boolean myTestCaseStatusflag= true;
					 for (int j=0;j<featureArray.size();j++)
					 {
						 JSONObject scenarioJSON =(JSONObject) featureArray.get(j);
						 JSONArray scenarioTagArray = (JSONArray) scenarioJSON.get("tags");
						 // Scenarios without tags are skipped and do not affect the feature's
						 // status.
						 if(scenarioTagArray!=null) 
						 {
							 String testStepName = (String) scenarioJSON.get("name");
							 JSONArray stepsArray = (JSONArray) scenarioJSON.get("steps");
							 String stepNumber = null;							 
							 // No break here, so when several "@S_" tags are present the last one
							 // wins: "@S_3" yields "3".
							 for(int k =0 ;k<scenarioTagArray.size();k++) 
							 {
								 JSONObject tagObj =(JSONObject) scenarioTagArray.get(k);
								 if(tagObj!=null) 
								 {
									 String scenarioTag =(String) tagObj.get("name");
									 if(scenarioTag.contains("@S_")) 
									 { 
										 String[] temp = scenarioTag.split("@S_");
										 stepNumber = temp[1];								
									 }
								 }								 
							 }								 
							 boolean testStepStatusFlag = true ;
							 long duration =  0;
							 // Stops at the first step whose status is not "passed", so that step
							 // fails the scenario and later steps add no duration.
							 for(int k =0 ;k<stepsArray.size();k++) 
							 {
								 JSONObject stepResultJSON = (JSONObject) stepsArray.get(k);
								 JSONObject stepStatusJson =(JSONObject) stepResultJSON.get("result");
								 String status = (String) stepStatusJson.get("status");								 
								 if(!"skipped".equalsIgnoreCase(status) && stepStatusJson.get("duration")!=null) 
								 { 
									duration +=(long) stepStatusJson.get("duration");
								 }
								 if(!"passed".equalsIgnoreCase(status))
								 {
									 System.out.println("There is step failure for "+myUTC+ " and StepNumber"+stepNumber+" and Step Name"+testStepName);
									 testStepStatusFlag = false;
									 break;									 
								 }
							 }
							 // Stores the summed duration divided by 1000, modulo 60: 125,000
							 // becomes 125, then 5. Each tagged scenario overwrites the feature's
							 // entry, so the last one counts.
							 durationMap.put(myUTC,((duration/1000)%60));
							 String mytestStepName = testStepName;
							 String testStepStatus ="";
							 if(testStepStatusFlag) 
							 {
								 testStepStatus = "Passed";
								 testStepName ="Successfully peformed action: "+testStepName; 
							 }
							 else
							 {
								 testStepStatus = "Failed"; 
								 myTestCaseStatusflag	=false;
								 testStepName ="Error in peforming action: "+testStepName; 
							 }							 
							 // A tagged scenario with no "@S_" tag adds no step entry. It fails
							 // the feature and replaces its description.
							 if(stepNumber!=null) 
							 {
								 JSONObject tsRestultData = new JSONObject();
								 tsRestultData.put("stepNumber", Integer.parseInt(stepNumber));
								 tsRestultData.put("StepStatus", testStepStatus);
								 tsRestultData.put("actualResponse", testStepName);
								 tsRestultData.put("subSteps", stepsArray);
								 tsRestultData.put("testStepName", mytestStepName);								
								 myStepArray.add(tsRestultData);
							 }
							 else 
							 {
								 System.out.println("Error in stepNumber parsing for StepName"+mytestStepName+" its coming as null for uniqueId::"
								 +myUTC+" inside this path"+file.getAbsolutePath());
								 tcRestultData.put("status", "Failed");
								 myTestCaseStatusflag = false;
								 myTestCaseDescription = "There is error in parsing Step. Please check if step number is correct or annotation is proper @S_ make sure it should be in uppercase letter"; 								
							 }
						 }
					 }
					 tcRestultData.put("uniqueId", myUTC);
					 tcRestultData.put("testCaseName", myTestCaseName);
					 tcRestultData.put("description", myTestCaseDescription);
					 if(myTestCaseStatusflag) 
					 { 
						tcRestultData.put("status", "Passed");	
					 }
					 else 
					 { 
						tcRestultData.put("status", "Failed");	
					 } 
					 tcRestultData.put("stepLog", myStepArray);
					 tcRestultData.put("timestamp",jsonFileTimeStamp);			
					 // Reassigns the shared static field, so after the loop it holds the last
					 // feature processed.
					 tcResult = new JSONObject();
					 tcResult.put("tcType", "SAT");
					 tcResult.put("changedby", "null"); 					
					 tcResult.put("tcResultLog", "null");					
					 tcResult.put("title","null");
					 if(myTestCaseStatusflag) 
					 {
						 tcResult.put( myUTC, "Passed");
					 }
					 else 
					 {
						 tcResult.put( myUTC, "Failed"); 
					 }
					 tcResult.put( "executionTime", "null");
					 tcResult.put( "uniqueId", myUTC);
					 tcResult.put( "tcId", myUTC);		
					 if(myUTC!=null) 
					 {						 
						 // A uniqueId seen again in another feature or file replaces the earlier
						 // map entry, while tcData keeps both summaries.
						 tcDataMap.put(myUTC,tcRestultData);	
						 tcData.add(tcResult);	
						 if(myTestCaseStatusflag)
						 {
							 statusMap.put(myUTC, "Passed"); 
						 }
						 else 
						 {
							 statusMap.put(myUTC, "Failed"); 
						 }
					 }
				}
		   }
		 }
		 return tcDataMap;
	 }

	/**
	 * Returns the shared static array itself, holding summaries from every call made in this JVM.
	 */
	public JSONArray getTestCasesDetails() {
		return tcData;
	}	
}
