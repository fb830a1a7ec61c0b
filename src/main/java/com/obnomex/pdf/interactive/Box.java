/*
 * Represents a rectangular interactive area of type BOX that carries no class-specific data, so
 * toJson writes no specData entry for it.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

public class Box extends InteractiveObject {

	public Box(int pageW, int pageH, int left, int top, int right, int bottom) {
		super(TYPE.BOX, pageW, pageH, left, top, right, bottom);
	}
	
	public Box(JSONObject json) throws JSONException {
		super(json);
	}

	@Override
	protected JSONObject genClassSpecificJsonData() {
		return null;
	}

	@Override
	public String genHashString() {
		// Example: bounds 10,20,30,40 give io_BOX_10_20_30_40.
		return "io_"+InteractiveObject.typeToStr(this.getType())+"_"+this.left()+"_"+this.top()+"_"+this.right()+"_"+this.bottom();
	}

}
