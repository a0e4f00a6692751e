/*
 * Static file helpers. Two readers parse a whole file as a JSON object or array, printing the
 * stack trace and returning null on any failure. createFile writes UTF-8 text into the
 * MTMUpdater.resultFile directory, creating the directory first.
 */
package com.obrotec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Util {
	@SuppressWarnings("unchecked")
	public static JSONObject readJSONFile(String filePath) {
		JSONObject confJson = null;
		try {
			String lines = "";
			StringBuilder strBuilder = new StringBuilder();
			// Lines are joined without separators, which JSON parsing tolerates because newlines
			// outside strings are only whitespace.
			BufferedReader reader = new BufferedReader(new FileReader(filePath));
			while ((lines = reader.readLine()) != null) {
				strBuilder.append(lines);
			}

			JSONParser parser = new JSONParser();
			// A file holding a JSON array fails this cast, so null is returned.
			confJson = (JSONObject) parser.parse(strBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return confJson;
	}

	@SuppressWarnings("unchecked")
	public static JSONArray readJSONArrayFromFile(String filePath) {
		JSONArray jsonArray = null;
		try {
			String lines = "";
			StringBuilder strBuilder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new FileReader(filePath));
			while ((lines = reader.readLine()) != null) {
				strBuilder.append(lines);
			}
			JSONParser parser = new JSONParser();
			// A file holding a JSON object fails this cast, so null is returned.
			jsonArray = (JSONArray) parser.parse(strBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonArray;
	}

	public static JSONObject getJSONObject() {
		return new JSONObject();
	}
	
	public static void createFile(String filename,String fileContent) throws IOException{
		// createDirectories does nothing if the directory already exists.
		Path resultFolder = Files.createDirectories(Paths.get(MTMUpdater.resultFile));
		
        // FileOutputStream truncates an existing file of the same name.
        BufferedWriter out = new BufferedWriter(
                   new OutputStreamWriter(new FileOutputStream(resultFolder+"/"+filename), "UTF-8"));
        try {
                out.write(fileContent);
        } finally {
                out.close();
        }
		
	}
}
