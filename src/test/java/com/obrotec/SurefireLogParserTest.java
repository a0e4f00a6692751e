/*
 * Checks what SurefireLogParser makes of the surefire fixture: which unique ids it keeps and how a
 * failed, skipped or undefined step fails its step and test case. It also checks the summed
 * scenario duration and the failure for a scenario without a step tag.
 */
package com.obrotec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class SurefireLogParserTest {
	/**
	 * JUnit makes a new instance per test method, so the parse reruns first each time, which also
	 * fills the static durationMap read below.
	 */
	private final Map<String, JSONObject> testCases = new SurefireLogParser().getAllTestCaseStatusWithLog(MTMUpdaterTest.SUREFIRE);

	/**
	 * index counts from 0, so step("1001", 1) is the second step.
	 */
	private JSONObject step(String uniqueId, int index) {
		return (JSONObject) ((JSONArray) testCases.get(uniqueId).get("stepLog")).get(index);
	}

	@Test
	void aFeatureWithoutUtcTagIsIgnored() {
		assertEquals(Set.of("1001", "1002", "1003", "1004", "1005"), testCases.keySet());
	}

	@Test
	void aFailedOrSkippedStepFailsTheStepAndTheTestCase() {
		assertEquals("Passed", testCases.get("1002").get("status"));
		assertEquals("Failed", step("1001", 1).get("StepStatus"));
		assertEquals("Failed", testCases.get("1001").get("status"));
		assertEquals("Failed", step("1004", 0).get("StepStatus"));
		assertEquals("Failed", testCases.get("1004").get("status"));
		// an undefined last step, which has no duration, fails its step too
		assertEquals("Failed", step("1004", 1).get("StepStatus"));
	}

	@Test
	void aScenarioTakesTheSumOfItsStepDurations() {
		assertEquals(7L, SurefireLogParser.durationMap.get("1002"));
	}

	@Test
	void aScenarioWithoutStepTagFailsItsTestCase() {
		assertEquals("Failed", testCases.get("1005").get("status"));
		assertTrue(((String) testCases.get("1005").get("description")).startsWith("There is error in parsing Step"));
	}
}
