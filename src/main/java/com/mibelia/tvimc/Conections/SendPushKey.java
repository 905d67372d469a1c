package com.mibelia.tvimc.Conections;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers the device's push key for the stored user (register true, key = GCM registration id)
 * or clears it on logout (register false, key "0"). The user id is read when the task is built,
 * because logout clears the preferences right after starting it. The server answers "OK".
 */
public class SendPushKey extends AsyncTask<String, Void, Void> {

	private Context context;
	private boolean register;
	private String user_id;

	public SendPushKey(Context context, boolean register, SharedPreferences settings) {
		this.context = context;
		this.register = register;
		user_id = settings.getString("userID", "0");
	}

	@Override
	protected Void doInBackground(String... keys) {
		String key = register ? keys[0] : "0";
		try {
			HttpPost post = new HttpPost(Utils.url + "masterchef_portugal/api/v/14/user/options/PushKey/" + user_id);
			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			parame.add(new BasicNameValuePair("key", key));
			parame.add(new BasicNameValuePair("plat", "android"));
			post.setEntity(new UrlEncodedFormEntity(parame, "UTF-8"));
			HttpResponse res = HttpClientFactory.sharedInstance(context).execute(post);
			res.getEntity().consumeContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
