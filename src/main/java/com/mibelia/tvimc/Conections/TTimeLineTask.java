package com.mibelia.tvimc.Conections;

import android.os.AsyncTask;

import com.mibelia.tvimc.Interfaces.TTimeLineTaskInterface;
import com.mibelia.tvimc.Objects.Twitt;
import com.mibelia.tvimc.Utilities.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import twitter4j.Query;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.Authorization;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Loads tweets in the background and hands them to parent on the UI thread: the timeline of the
 * account twitter_user (USER) or the tweets with the hashtag twitter_user (HASHTAG). The Twitter
 * API is the server's (Utils.url + "twitter/1.1/"); auth carries the caller's credentials. On any
 * failure parent gets an empty list.
 */
public class TTimeLineTask extends AsyncTask<Void, Void, ArrayList<Twitt>> {

	public enum TypeTwitts { USER, HASHTAG }

	private TTimeLineTaskInterface parent;
	private Authorization auth;
	private String twitter_user;
	private TypeTwitts type;

	public TTimeLineTask(TTimeLineTaskInterface parent, Authorization auth, String twitter_user, TypeTwitts type) {
		this.parent = parent;
		this.auth = auth;
		this.twitter_user = twitter_user;
		this.type = type;
	}

	@Override
	protected ArrayList<Twitt> doInBackground(Void... params) {
		ArrayList<Twitt> twitts = new ArrayList<Twitt>();
		try {
			ConfigurationBuilder cb = new ConfigurationBuilder()
					.setRestBaseURL(Utils.url + "twitter/1.1/")
					.setUploadBaseURL(Utils.url + "twitter/1.1/");
			Twitter twitter = new TwitterFactory(cb.build()).getInstance(auth);
			List<twitter4j.Status> statuses;
			if (type == TypeTwitts.HASHTAG) {
				String tag = twitter_user.startsWith("#") ? twitter_user : "#" + twitter_user;
				statuses = twitter.search(new Query(tag)).getTweets();
			} else {
				statuses = twitter.getUserTimeline(twitter_user);
			}
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
			for (twitter4j.Status s : statuses) {
				twitts.add(new Twitt(s.getUser().getProfileImageURL(), s.getUser().getName(),
						sdf.format(s.getCreatedAt()), s.getText()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return twitts;
	}

	@Override
	protected void onPostExecute(ArrayList<Twitt> twitts) {
		parent.twitts(twitter_user, twitts, type);
	}
}
