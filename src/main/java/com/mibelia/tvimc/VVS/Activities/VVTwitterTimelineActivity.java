/*
 * Adds a tweet menu item to a Twitter timeline screen, and the item opens a share dialog for the
 * inherited hashtag. The dialog's listener only forwards each sharing event to the default
 * listener behaviour.
 */
package com.mibelia.tvimc.VVS.Activities;

import android.view.Menu;
import android.view.MenuItem;

import com.mibelia.tvimc.R;
import com.renvetia.twitter.TwitterActivityTimeline;
import com.renvetia.twitter.TwitterFragmentShare;

import twitter4j.Status;

public class VVTwitterTimelineActivity extends TwitterActivityTimeline {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The tweet item is added after whatever the parent class inflated, and returning true
		// keeps the menu shown.
		getMenuInflater().inflate(R.menu.menu_tweet, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// A tap on the tweet item still reaches the superclass handler below, and that handler's
		// result is what gets returned.
		if (item.getItemId() == R.id.tweet) {
			
			TwitterFragmentShare.newInstance(hashtag, new TwitterFragmentShare.TwitterShareListener(){
				@Override
				public void onStartSharing() {
					super.onStartSharing();
				}

				@Override
				public void onCancelSharing() {
					super.onCancelSharing();
				}

				@Override
				public void onEndSharing(Status status) {
					super.onEndSharing(status);
				}

				@Override
				public void onErrorSharing(Throwable throwable) {
					super.onErrorSharing(throwable);
				}
				
				}).show(getSupportFragmentManager(), "");
		}
		
		return super.onOptionsItemSelected(item);
	}

}
