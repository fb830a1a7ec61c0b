/*
 * Holds crossword detection settings as a JSON object keyed by the string constants below, so a
 * parameter set can be stored and read like any other JSON. The two factory methods each build a
 * new, separate instance filled with the same keys, and they differ in only a few values.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class DetectionParams extends JSONObject {

	/**
	 * Each constant is a JSON key. The factories store float fractions under the width, radius and
	 * coverage keys, and integers under the tolerance, scan-point and divide keys.
	 */
	public static final String MIN_BOX_W = "minBoxWidth";
	public static final String SCAN_RADIUS = "scanRadius";
	public static final String NUM_SCAN_POINTS_HORIZONTAL = "numScanPointsHorizontal";
	public static final String NUM_SCAN_POINTS_VERTICAL = "numScanPointsVertical";
	public static final String DIVIDE = "divide";
	public static final String START_CELL_MIN_BG_MAIN_COLOR_CEVERAGE = "startCellMinBgMainColorCoverage";
	public static final String START_CELL_MIN_BG_COLOR_TOTAL_CEVERAGE = "startCellMinBgColorTotalCoverage";
	public static final String START_CELL_MIN_STEP_BG_CEVERAGE = "startCellMinStepBgCoverage";
	public static final String START_CELL_MIN_TOTAL_BG_CEVERAGE = "startCellMinTotalBgCoverage";
	public static final String START_CELL_MAIN_BG_COLOR_TOLERANCE = "startCellMainBgColorTolerance";
	public static final String NEXT_CELL_MIN_BG_MAIN_COLOR_CEVERAGE = "nextCellMinBgMainColorCoverage";
	public static final String NEXT_CELL_MIN_BG_COLOR_TOTAL_CEVERAGE = "nextCellMinBgColorTotalCoverage";
	public static final String NEXT_CELL_MIN_STEP_BG_CEVERAGE = "nextCellMinStepBgCoverage";
	public static final String NEXT_CELL_MIN_TOTAL_BG_CEVERAGE = "nextCellMinTotalBgCoverage";
	public static final String NEXT_CELL_MAIN_BG_COLOR_TOLERANCE = "nextCellMainBgColorTolerance";
	
	/**
	 * Parses JSON text and throws JSONException if it is malformed; protected, so only subclasses
	 * and this package can build from text.
	 */
	protected DetectionParams(String json) throws JSONException {
		super(json);
	}
	
	protected DetectionParams() {
		super();
	}
	
	/**
	 * @return default Crossword Detection Parameters
	 */
	public static DetectionParams defaults() {
		try {
			// A fresh instance per call, so changing the result never affects a later defaults
			// call.
			DetectionParams p = new DetectionParams();
			p.put(MIN_BOX_W, 0.01f);
			p.put(SCAN_RADIUS, 0.05f);
			
			p.put(START_CELL_MIN_BG_MAIN_COLOR_CEVERAGE, 0.15f);
			p.put(START_CELL_MIN_BG_COLOR_TOTAL_CEVERAGE, 0.7f);
			p.put(START_CELL_MIN_STEP_BG_CEVERAGE, 0.9f);
			p.put(START_CELL_MIN_TOTAL_BG_CEVERAGE, 0.98f);
			p.put(START_CELL_MAIN_BG_COLOR_TOLERANCE, 50);
			
			p.put(NEXT_CELL_MIN_BG_MAIN_COLOR_CEVERAGE, 0.15f);
			p.put(NEXT_CELL_MIN_BG_COLOR_TOTAL_CEVERAGE, 0.7f);
			p.put(NEXT_CELL_MIN_STEP_BG_CEVERAGE, 0.8f);
			p.put(NEXT_CELL_MIN_TOTAL_BG_CEVERAGE, 0.9f);
			p.put(NEXT_CELL_MAIN_BG_COLOR_TOLERANCE, 50);
			
			p.put(NUM_SCAN_POINTS_HORIZONTAL, 30);
			p.put(NUM_SCAN_POINTS_VERTICAL, 40);
			
			p.put(DIVIDE, 10);
			
			return p;
		} catch (Throwable t) {
		}
		// Reached only if a put throws; callers of either factory must be ready for null.
		return null;
	}
	
	/**
	 * @return default Crossword Detection Parameters for JPG
	 */
	public static DetectionParams defaultsJPG() {
		// Same keys and values as defaults, except for lower step-coverage minimums (start 0.5
		// instead of 0.9, next 0.35 instead of 0.8) and a color tolerance of 20 instead of 50 for
		// both cell kinds.
		try {
			DetectionParams p = new DetectionParams();
			p.put(MIN_BOX_W, 0.01f);
			p.put(SCAN_RADIUS, 0.05f);
			
			p.put(START_CELL_MIN_BG_MAIN_COLOR_CEVERAGE, 0.15f);
			p.put(START_CELL_MIN_BG_COLOR_TOTAL_CEVERAGE, 0.7f);
			p.put(START_CELL_MIN_STEP_BG_CEVERAGE, 0.5f);
			p.put(START_CELL_MIN_TOTAL_BG_CEVERAGE, 0.98f);
			p.put(START_CELL_MAIN_BG_COLOR_TOLERANCE, 20);
			
			p.put(NEXT_CELL_MIN_BG_MAIN_COLOR_CEVERAGE, 0.15f);
			p.put(NEXT_CELL_MIN_BG_COLOR_TOTAL_CEVERAGE, 0.7f);
			p.put(NEXT_CELL_MIN_STEP_BG_CEVERAGE, 0.35f);
			p.put(NEXT_CELL_MIN_TOTAL_BG_CEVERAGE, 0.9f);
			p.put(NEXT_CELL_MAIN_BG_COLOR_TOLERANCE, 20);
			
			p.put(NUM_SCAN_POINTS_HORIZONTAL, 30);
			p.put(NUM_SCAN_POINTS_VERTICAL, 40);
			
			p.put(DIVIDE, 10);
			
			return p;
		} catch (Throwable t) {
		}
		return null;
	}
	
}
