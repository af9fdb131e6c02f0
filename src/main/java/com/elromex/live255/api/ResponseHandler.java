/*
 * Callback pair through which each API call delivers its JSON result or error.
 */
package com.elromex.live255.api;

import org.json.JSONObject;

public interface ResponseHandler {
	public void onSuccess(JSONObject succeedData);
	public void onFailure(JSONObject failErrorData);
}
