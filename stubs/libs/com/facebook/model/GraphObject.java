// Stand-in for the Facebook SDK 3 (sign-in service not rebuilt here): a Graph answer as JSON.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

	JSONObject getInnerJSONObject();
}
