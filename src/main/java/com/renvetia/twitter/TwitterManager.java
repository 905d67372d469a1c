package com.renvetia.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import twitter4j.Query;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The Twitter requests of the app, over twitter4j, for the user who logged in through
 * TwitterLoginActivity (OAuth 1.0a). The user's access token is kept in the "twitter" preferences.
 * <p>
 * Settings (system properties): the API and OAuth URLs hang from "tvimc.url" (the app's server
 * setting, default http://localhost:8765/) + "twitter/"; the consumer key and secret are
 * twitter4j's own "twitter4j.oauth.consumerKey" / "twitter4j.oauth.consumerSecret", empty when
 * unset.
 */
public class TwitterManager implements TwitterRequests {

    /** Request code of TwitterLoginActivity. */
    static final int REQUEST_LOGIN = 0x7e17;
    /** Where the authorization page sends the browser back, with oauth_token and oauth_verifier. */
    static final String CALLBACK = "renvetia-twitter://oauth";

    private static final String PREFS = "twitter";
    private static TwitterManager instance;

    private Twitter twitter;
    private RequestToken requestToken;
    private TwitterConnectListener connectListener;
    private boolean loginPendiente;
    private Context context;

    public static synchronized TwitterManager getInstance() {
        if (instance == null) {
            instance = new TwitterManager();
        }
        return instance;
    }

    private TwitterManager() {
        twitter = nuevoTwitter();
    }

    private static String base() {
        return System.getProperty("tvimc.url", "http://localhost:8765/") + "twitter/";
    }

    private static Twitter nuevoTwitter() {
        String base = base();
        ConfigurationBuilder cb = new ConfigurationBuilder()
                .setOAuthConsumerKey(System.getProperty("twitter4j.oauth.consumerKey", ""))
                .setOAuthConsumerSecret(System.getProperty("twitter4j.oauth.consumerSecret", ""))
                .setRestBaseURL(base + "1.1/")
                .setUploadBaseURL(base + "1.1/")
                .setOAuthRequestTokenURL(base + "oauth/request_token")
                .setOAuthAccessTokenURL(base + "oauth/access_token");
        return new TwitterFactory(cb.build()).getInstance();
    }

    /**
     * Runs a twitter4j call off the UI thread and hands its result to the listener on it.
     */
    private abstract static class Peticion<T> extends AsyncTask<Void, Void, T> {
        private final TwitterListener<T> listener;
        private Throwable error;

        Peticion(TwitterListener<T> listener) {
            this.listener = listener;
        }

        abstract T llamar() throws Exception;

        @Override
        protected T doInBackground(Void... params) {
            try {
                return llamar();
            } catch (Throwable t) {
                error = t;
                return null;
            }
        }

        @Override
        protected void onPostExecute(T result) {
            if (error != null) {
                listener.onError(error);
            } else {
                listener.onSuccess(result);
            }
        }
    }

    /**
     * Runs the request now if the user is connected, otherwise once the login started here ends.
     */
    private void conectado(Activity activity, final Runnable peticion, final TwitterListener<?> listener) {
        if (isConnected(activity, new TwitterConnectListener() {
            @Override
            public void onConnected() {
                peticion.run();
            }

            @Override
            public void onConnectionError(Throwable error) {
                listener.onError(error);
            }
        })) {
            peticion.run();
        }
    }

    /**
     * The tweets of a hashtag when screenName starts with "#", otherwise the user's timeline.
     */
    @Override
    public void getTimeline(Activity activity, final String screenName, final TwitterListener<List<Status>> listener) {
        conectado(activity, new Runnable() {
            @Override
            public void run() {
                new Peticion<List<twitter4j.Status>>(listener) {
                    @Override
                    List<twitter4j.Status> llamar() throws Exception {
                        if (screenName.startsWith("#")) {
                            return twitter.search(new Query(screenName)).getTweets();
                        }
                        return twitter.getUserTimeline(screenName);
                    }
                }.execute();
            }
        }, listener);
    }

    /**
     * The same tweets as getTimeline, handed to the listener one by one.
     */
    @Override
    public void showTimeline(Activity activity, String screenName, final TwitterListener<Status> listener) {
        getTimeline(activity, screenName, new TwitterListener<List<Status>>() {
            @Override
            public void onSuccess(List<Status> result) {
                for (Status status : result) {
                    listener.onSuccess(status);
                }
            }

            @Override
            public void onError(Throwable error) {
                listener.onError(error);
            }
        });
    }

    @Override
    public void updateStatus(Activity activity, final String status, final Bitmap image, final TwitterListener<Status> listener) {
        conectado(activity, new Runnable() {
            @Override
            public void run() {
                new Peticion<twitter4j.Status>(listener) {
                    @Override
                    twitter4j.Status llamar() throws Exception {
                        StatusUpdate update = new StatusUpdate(status);
                        if (image != null) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            update.setMedia("imagen.jpg", new ByteArrayInputStream(out.toByteArray()));
                        }
                        return twitter.updateStatus(update);
                    }
                }.execute();
            }
        }, listener);
    }

    @Override
    public void updateStatus(Activity activity, String status, TwitterListener<Status> listener) {
        updateStatus(activity, status, null, listener);
    }

    @Override
    public void clearCredentials(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        twitter = nuevoTwitter();
    }

    /**
     * Takes the result of TwitterLoginActivity: exchanges the verifier for the user's access token,
     * keeps it and tells the listener of isConnected. Any other result is not ours.
     */
    @Override
    public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        final TwitterConnectListener listener = connectListener;
        connectListener = null;
        final RequestToken token = requestToken;
        final String verifier = intent != null ? intent.getStringExtra("oauth_verifier") : null;
        if (responseCode != Activity.RESULT_OK || verifier == null || requestToken == null) {
            if (listener != null) {
                listener.onConnectionError(new IllegalStateException("Twitter login cancelled"));
            }
            return true;
        }
        new Peticion<AccessToken>(new TwitterListener<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString("token", token.getToken()).putString("secret", token.getTokenSecret()).commit();
                if (listener != null) {
                    listener.onConnected();
                }
            }

            @Override
            public void onError(Throwable error) {
                if (listener != null) {
                    listener.onConnectionError(error);
                }
            }
        }) {
            @Override
            AccessToken llamar() throws Exception {
                return twitter.getOAuthAccessToken(token, verifier);
            }
        }.execute();
        return true;
    }

    /**
     * True when a user is connected. Otherwise starts the login (TwitterLoginActivity, for result on
     * the given activity, which must pass its results to onActivityResult) and returns false; the
     * listener hears how it ends.
     */
    @Override
    public boolean isConnected(final Activity activity, TwitterConnectListener listener) {
        context = activity.getApplicationContext();
        if (twitter.getAuthorization().isEnabled()) {
            return true;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getString("token", null) != null) {
            twitter.setOAuthAccessToken(new AccessToken(prefs.getString("token", null), prefs.getString("secret", null)));
            return true;
        }
        if (loginPendiente) {
            // A login is already under way: the listener hears how that one ends.
            final TwitterConnectListener anterior = connectListener;
            final TwitterConnectListener nuevo = listener;
            connectListener = new TwitterConnectListener() {
                @Override
                public void onConnected() {
                    if (anterior != null) {
                        anterior.onConnected();
                    }
                    if (nuevo != null) {
                        nuevo.onConnected();
                    }
                }

                @Override
                public void onConnectionError(Throwable error) {
                    if (anterior != null) {
                        anterior.onConnectionError(error);
                    }
                    if (nuevo != null) {
                        nuevo.onConnectionError(error);
                    }
                }
            };
            return false;
        }
        loginPendiente = true;
        connectListener = listener;
        new Peticion<RequestToken>(new TwitterListener<RequestToken>() {
            @Override
            public void onSuccess(RequestToken token) {
                requestToken = token;
                loginPendiente = false;
                // RequestToken.getAuthorizationURL ignores the configured URL, so it is built here.
                activity.startActivityForResult(new Intent(activity, TwitterLoginActivity.class)
                        .putExtra("url", base() + "oauth/authorize?oauth_token=" + token.getToken()), REQUEST_LOGIN);
            }

            @Override
            public void onError(Throwable error) {
                TwitterConnectListener pendiente = connectListener;
                connectListener = null;
                loginPendiente = false;
                if (pendiente != null) {
                    pendiente.onConnectionError(error);
                }
            }
        }) {
            @Override
            RequestToken llamar() throws Exception {
                return twitter.getOAuthRequestToken(CALLBACK);
            }
        }.execute();
        return false;
    }
}
