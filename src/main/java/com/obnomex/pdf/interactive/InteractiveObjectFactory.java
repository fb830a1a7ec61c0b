package com.obnomex.pdf.interactive;

import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.v1.CrosswordDetectorImplV1;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates interactive objects: from their saved json, or by detecting them in a page image.
 */
public class InteractiveObjectFactory {

	protected final CrosswordDetectorImplV1 mCrosswordDetector;

	public InteractiveObjectFactory(CrosswordDetectorImplV1 crosswordDetector) {
		mCrosswordDetector = crosswordDetector;
	}

	/**
	 * One object per array entry, of the class its "type" names.
	 */
	public List<InteractiveObject> loadFromJsonArray(JSONArray array) throws JSONException {
		List<InteractiveObject> objs = new ArrayList<InteractiveObject>();
		for (int i = 0; i < array.length(); i++) {
			objs.add(fromJson(array.getJSONObject(i)));
		}
		return objs;
	}

	public InteractiveObject fromJson(JSONObject json) throws JSONException {
		if (InteractiveObject.typeFromStr(json.getString(InteractiveObject.K_TYPE)) == InteractiveObject.TYPE.CROSSWORD) {
			return new Crossword(json);
		}
		return new Box(json);
	}

	/**
	 * Detects the objects of a page image given as grayscale rows (0 black .. 255 white).
	 */
	public List<InteractiveObject> detectObjects(int[][] grayscale) {
		List<InteractiveObject> objs = new ArrayList<InteractiveObject>();
		objs.addAll(mCrosswordDetector.detect(grayscale));
		return objs;
	}
}
