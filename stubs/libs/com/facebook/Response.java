// Stand-in for the Facebook SDK 3 (sign-in service not rebuilt here): the answer to a Graph request,
// either a graph object or an error.
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Response {

	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(JSONObject json, FacebookRequestError error) {
		this.graphObject = json == null ? null : graphUser(json);
		this.error = error;
	}

	static GraphUser graphUser(final JSONObject json) {
		return new GraphUser() {
			public JSONObject getInnerJSONObject() {
				return json;
			}
		};
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
