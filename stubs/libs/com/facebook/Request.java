// Stand-in for the Facebook SDK 3 (sign-in service not rebuilt here): a Graph request answered locally,
// never over a network, from system properties a test or the start can set:
//   fb.id (default "100000000000001"), fb.name ("Facebook User"), fb.email ("fbuser@mail.example",
//   empty = no e-mail), fb.gender ("male"), fb.friends (comma-separated "id" or "id:name", default none),
//   fb.token ("local-fb-token"), fb.picture (default <tvimc.url>img/fb/<id>.png).
// GET "me" answers the user (plus picture.data.url when the fields ask for the picture); GET
// "me/friends" answers data[] and a paging.next URL carrying access_token; every POST (feed, photos,
// Open Graph actions) answers {"id": "<user id>_<n>"}. A request without an open session gets an error.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Request {

	private static int posts;

	private final Session session;
	private final String graphPath;
	private final HttpMethod method;
	private Bundle parameters;
	private Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this(session, graphPath, parameters, httpMethod, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.method = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				callback.onCompleted(response.getError() == null ? (GraphUser) response.getGraphObject() : null, response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				List<GraphUser> friends = null;
				if (response.getError() == null) {
					friends = new ArrayList<GraphUser>();
					JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						friends.add(Response.graphUser(data.optJSONObject(i)));
					}
				}
				callback.onCompleted(friends, response);
			}
		});
	}

	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		RequestAsyncTask task = new RequestAsyncTask(requests);
		task.execute();
		return task;
	}

	public RequestAsyncTask executeAsync() {
		return executeBatchAsync(this);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	Callback getCallback() {
		return callback;
	}

	Response answer() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("Session is not open"));
		}
		try {
			String id = System.getProperty("fb.id", "100000000000001");
			String base = System.getProperty("tvimc.url", "http://localhost:8765/");
			JSONObject json = new JSONObject();
			if (method == HttpMethod.POST) {
				synchronized (Request.class) {
					json.put("id", id + "_" + (++posts));
				}
			} else if ("me".equals(graphPath)) {
				json.put("id", id).put("name", System.getProperty("fb.name", "Facebook User"))
						.put("gender", System.getProperty("fb.gender", "male"));
				String email = System.getProperty("fb.email", "fbuser@mail.example");
				if (email.length() > 0) {
					json.put("email", email);
				}
				if (parameters != null && String.valueOf(parameters.getString("fields")).contains("picture")) {
					String url = System.getProperty("fb.picture", base + "img/fb/" + id + ".png");
					json.put("picture", new JSONObject().put("data", new JSONObject().put("url", url).put("is_silhouette", false)));
				}
			} else if ("me/friends".equals(graphPath)) {
				JSONArray data = new JSONArray();
				for (String f : System.getProperty("fb.friends", "").split(",")) {
					f = f.trim();
					if (f.length() > 0) {
						int c = f.indexOf(':');
						data.put(new JSONObject().put("id", c < 0 ? f : f.substring(0, c)).put("name", c < 0 ? f : f.substring(c + 1)));
					}
				}
				json.put("data", data).put("paging", new JSONObject().put("next", base + "fb/" + id
						+ "/friends?limit=100&offset=100&access_token=" + URLEncoder.encode(session.getAccessToken(), "UTF-8")));
			} else {
				return new Response(null, new FacebookRequestError("Unknown path " + graphPath));
			}
			return new Response(json, null);
		} catch (Exception e) {
			return new Response(null, new FacebookRequestError(e.getMessage()));
		}
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}
}
