/*
 * Declares the Twitter operations: reading a user's timeline, posting a status with or without an
 * image, and managing the login state. The void operations deliver their results to a
 * TwitterListener instead of returning them.
 */
package com.renvetia.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.List;

import twitter4j.Status;

public interface TwitterRequests {

    void getTimeline(Activity activity, String screenName, TwitterListener<List<Status>> listener);
    void showTimeline(Activity activity, String screenName, TwitterListener<Status> listener);
    void updateStatus(Activity activity, String status, Bitmap image, TwitterListener<Status> listener);
    void updateStatus(Activity activity, String status, TwitterListener<Status> listener);
    void clearCredentials(Context context);
    boolean onActivityResult(int requestCode,int responseCode,Intent intent);
    boolean isConnected(Activity context, TwitterConnectListener listener);
}
