/*
 * Reads and writes interactive objects as UTF-8 JSON text files through static helpers. Saving
 * builds JSON from each object's toJson or stateToJson, prints it through a PrintWriter and takes
 * success from its error flag. Loading reads the whole file into a string with loadTextFile before
 * parsing. Failures print a stack trace and return null or false instead of throwing.
 */
package com.obnomex.pdf.interactive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InteractiveObjectIO {

	public static JSONArray createJSONArray(List<InteractiveObject> objList) {
		JSONArray res = new JSONArray();
		// A null list gives an empty array; otherwise the elements keep list order.
		if (objList != null)
			for (int i=0, iz=objList.size(); i<iz; i++ ) {
				res.put(objList.get(i).toJson());
			}
		return res;
	}
	
	public static JSONObject loadJsonFile(File file) {
		try {
			String json = loadTextFile(file, "utf-8");
			return new JSONObject(json);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}
	
	public static List<InteractiveObject> loadObjectsFromFile(File file, InteractiveObjectFactory factory) {
		try {
			String json = loadTextFile(file, "utf-8");
			// The file must hold a top-level JSON array, as saveObjectsToJsonFile writes, not the
			// page-keyed object from saveInteractiveObjects.
			return factory.loadFromJsonArray(new JSONArray(json));
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}
	
	public static String loadTextFile(File file, String encodingStr) {
		StringBuilder sb = null;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), encodingStr));
			String line;
			// Seeding with the first line puts a newline only between lines, so line ends become
			// \n and a final newline is dropped: a\r\nb\n reads as a\nb, and an empty file reads
			// as an empty string.
			sb = new StringBuilder((line = in.readLine()) != null ? line : "");
			while ((line = in.readLine()) != null) {
				sb.append('\n').append(line);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			sb = null;
		} finally {
			try {
				// If opening the file failed, in is still null, and the resulting exception is
				// swallowed here.
				in.close();
			} catch (Throwable t) {
			}
		}
		return sb != null ? sb.toString() : null;
	}
	
	public static boolean saveInteractiveObjects(File file, HashMap<Integer, List<InteractiveObject>> objects) {
		try {
			List<Integer> pageNums = new ArrayList<Integer>(objects.keySet());
			Collections.sort(pageNums);
			JSONObject res = new JSONObject();
			for (int i=0, iz=pageNums.size(); i<iz; i++ ) {
				Integer pageNum = pageNums.get(i);
				JSONArray items = createJSONArray(objects.get(pageNum));
				// Each page number becomes a string key, for example page 3 under "3", mapped to
				// that page's object array.
				res.put(pageNum.toString(), items);
			}
			String json = res.toString();
			PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "utf-8"));
			out.print(json);
			out.flush();
			out.close();
			// PrintWriter hides write errors, so the result comes from checkError after closing.
			return !out.checkError();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Saves the state of the given object in a json file. 
	 */
	public static boolean saveObjectStateToJsonFile(File f, InteractiveObject obj) {
		try {
			JSONObject state = obj.stateToJson();
			// An object with no state counts as saved, and no file is created.
			if (state == null)
				return true;
			PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "utf-8"));
			out.print(state.toString());
			out.flush();
			out.close();
			return !out.checkError();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}
	
	public static boolean saveObjectsToJsonFile(File f, List<InteractiveObject> objects) {
		try {
			JSONArray objectsJSON = createJSONArray(objects);
			PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "utf-8"));
			out.print(objectsJSON.toString());
			out.flush();
			out.close();
			return !out.checkError();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}
	
}
