// Stand-in for the Facebook SDK 3 (sign-in service not rebuilt here): runs Graph requests off the main
// thread (answered locally, no network) and calls their callbacks on it.
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {

	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	@Override
	protected List<Response> doInBackground(Void... params) {
		List<Response> responses = new ArrayList<Response>();
		for (Request r : requests) {
			responses.add(r.answer());
		}
		return responses;
	}

	@Override
	protected void onPostExecute(List<Response> responses) {
		for (int i = 0; i < requests.length; i++) {
			if (requests[i].getCallback() != null) {
				requests[i].getCallback().onCompleted(responses.get(i));
			}
		}
	}
}
