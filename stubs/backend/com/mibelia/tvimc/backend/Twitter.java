/*
 * Part of the backend stand-in (see BackendServer): the Twitter API as the app's Twitter helper
 * reaches it through twitter4j (rest/upload base Utils.url + "twitter/1.1/", OAuth under
 * Utils.url + "twitter/oauth/"). Tweets live in the Store; a trivial OAuth 1.0a flow hands out
 * one viewer account per authorisation.
 */
package com.mibelia.tvimc.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mibelia.tvimc.backend.BackendServer.Req;
import com.mibelia.tvimc.backend.BackendServer.Resp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static com.mibelia.tvimc.backend.Store.n;
import static com.mibelia.tvimc.backend.Store.o;
import static com.mibelia.tvimc.backend.Store.s;

/**
 * Answers Twitter API 1.1 and OAuth paths from the Store. Unlike Twitter, no OAuth signature is
 * checked; only the token in the Authorization header is looked up. Search, the timelines and
 * users/show also answer without any token.
 */
class Twitter {

    static Object handle(Store st, Req r) {
        String what = r.path.substring(r.path.indexOf('/', 8) + 1);
        if (r.seg(1).equals("oauth")) return oauth(st, r, r.seg(2));
        JsonObject me = st.twTokens.get(header(r, "oauth_token"));
        if (me != null && !me.has("screen_name")) me = null;
        if (what.equals("search/tweets.json")) {
            String q = r.p("q").toLowerCase();
            JsonArray a = new JsonArray();
            long max = 0;
            for (int i = st.tweets.size() - 1; i >= 0; i--) {
                JsonObject t = st.tweets.get(i);
                // The count is a floor of 15 with no upper limit here. On Twitter it defaults to
                // 15 and is capped at 100.
                if (s(t, "text").toLowerCase().contains(q.replace("%23", "#")) && a.size() < Math.max(Store.toInt(r.p("count")), 15)) {
                    a.add(status(t));
                    max = Math.max(max, t.get("id").getAsLong());
                }
            }
            return o("statuses", a, "search_metadata", o("completed_in", 0.01, "max_id", max, "max_id_str", "" + max, "query", Media.enc(r.p("q")),
                    "refresh_url", "?since_id=" + max + "&q=" + Media.enc(r.p("q")), "count", a.size(), "since_id", 0, "since_id_str", "0"));
        }
        if (what.equals("statuses/user_timeline.json") || what.equals("statuses/home_timeline.json")) {
            String who = r.p("screen_name").isEmpty() && me != null ? s(me, "screen_name") : r.p("screen_name");
            JsonArray a = new JsonArray();
            for (int i = st.tweets.size() - 1; i >= 0; i--)
                if (s(st.tweets.get(i), "screen_name").equalsIgnoreCase(who) || what.startsWith("statuses/home")) a.add(status(st.tweets.get(i)));
            return a;
        }
        if (what.equals("users/show.json")) {
            // A user is found only through a tweet of theirs, so an account without tweets gets
            // error 50 here.
            for (JsonObject t : st.tweets) if (s(t, "screen_name").equalsIgnoreCase(r.p("screen_name"))) return user(t);
            return error(50, "User not found.", 404);
        }
        if (me == null) return error(89, "Invalid or expired token.", 401);
        if (what.equals("account/verify_credentials.json")) return user(me);
        if (what.equals("media/upload.json")) {
            byte[] f = r.files.containsKey("media") ? r.files.get("media") : new byte[0];
            long id = st.next();
            st.files.put("img/twitter/media/" + id + ".jpg", f);
            // The image type and the 240x240 size are fixed whatever bytes arrive, where Twitter
            // reports the real ones.
            return o("media_id", id, "media_id_string", "" + id, "size", f.length, "expires_after_secs", 86400,
                    "image", o("image_type", "image/jpeg", "w", 240, "h", 240));
        }
        if (what.equals("statuses/update.json") || what.equals("statuses/update_with_media.json")) {
            if (r.p("status").trim().isEmpty()) return error(170, "Missing required parameter: status.", 403);
            String media = r.p("media_ids");
            if (r.files.containsKey("media[]")) {
                media = "" + st.next();
                st.files.put("img/twitter/media/" + media + ".jpg", r.files.get("media[]"));
            }
            JsonObject t = o("id", st.next(), "uid", me.get("id"), "screen_name", s(me, "screen_name"), "name", s(me, "name"), "text", r.p("status"),
                    "created", System.currentTimeMillis(), "media", media);
            st.tweets.add(t);
            return status(t);
        }
        return error(34, "Sorry, that page does not exist.", 404);
    }

    private static Object oauth(Store st, Req r, String step) {
        if (step.equals("request_token")) {
            String tok = "rt" + st.next();
            String cb = r.p.containsKey("oauth_callback") ? r.p("oauth_callback") : header(r, "oauth_callback");
            st.twTokens.put(tok, o("callback", cb));
            return "oauth_token=" + tok + "&oauth_token_secret=s" + tok + "&oauth_callback_confirmed=true";
        }
        if (step.equals("authorize") || step.equals("authenticate")) {
            JsonObject t = st.twTokens.get(r.p("oauth_token"));
            if (t == null) return Resp.text("<html><body>Token desconocido</body></html>", "text/html");
            String v = "v" + st.next();
            t.addProperty("verifier", v);
            String cb = s(t, "callback");
            if (cb.isEmpty() || cb.equals("oob")) cb = "renvetia-twitter://oauth";
            return Resp.redirect(cb + (cb.contains("?") ? "&" : "?") + "oauth_token=" + r.p("oauth_token") + "&oauth_verifier=" + v);
        }
        if (step.equals("access_token")) {
            String rt = header(r, "oauth_token"), v = r.p.containsKey("oauth_verifier") ? r.p("oauth_verifier") : header(r, "oauth_verifier");
            JsonObject t = st.twTokens.get(rt);
            if (t == null || !s(t, "verifier").equals(v)) return Resp.text("Invalid request token.", "text/plain");
            // Each authorisation creates a new viewer account instead of returning the user who
            // signed in.
            int id = st.next();
            JsonObject u = o("id", id, "screen_name", "espectador" + id, "name", "Espectador " + id, "created", System.currentTimeMillis());
            st.twTokens.remove(rt);
            st.twTokens.put("at" + id, u);
            return "oauth_token=at" + id + "&oauth_token_secret=sat" + id + "&user_id=" + id + "&screen_name=" + s(u, "screen_name");
        }
        return error(34, "Sorry, that page does not exist.", 404);
    }

    /** A value from the OAuth Authorization header (oauth_token="..."). */
    private static String header(Req r, String key) {
        String h = r.auth == null ? "" : r.auth;
        int i = h.indexOf(key + "=\"");
        return i < 0 ? "" : BackendServer.dec(h.substring(i + key.length() + 2, h.indexOf('"', i + key.length() + 2)));
    }

    private static Object error(int code, String msg, int http) {
        Resp r = Resp.json(o("errors", BackendServer.j(java.util.Collections.singletonList(o("code", code, "message", msg)))), false);
        r.code = http;
        return r;
    }

    private static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static JsonObject user(JsonObject t) {
        String sn = s(t, "screen_name");
        long id = t.has("uid") ? t.get("uid").getAsLong() : t.has("text") ? Math.abs((long) sn.hashCode()) : t.get("id").getAsLong();
        return o("id", id, "id_str", "" + id, "name", s(t, "name"), "screen_name", sn, "profile_image_url", "@/img/twitter/" + sn + ".png",
                "profile_image_url_https", "@/img/twitter/" + sn + ".png", "created_at", date(System.currentTimeMillis() - 86400000L * 365),
                "followers_count", 0, "friends_count", 0, "statuses_count", 1, "protected", false, "verified", false, "lang", "es");
    }

    private static JsonObject status(JsonObject t) {
        long id = t.get("id").getAsLong();
        JsonArray tags = new JsonArray();
        String text = s(t, "text");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("#(\\w+)").matcher(text);
        while (m.find()) tags.add(o("text", m.group(1), "indices", BackendServer.j(java.util.Arrays.asList(m.start(), m.end()))));
        JsonArray media = new JsonArray();
        for (String mid : s(t, "media").split(","))
            if (!mid.trim().isEmpty()) media.add(o("id", Long.parseLong(mid.trim()), "id_str", mid.trim(), "media_url", "@/img/twitter/media/" + mid.trim() + ".jpg",
                    "media_url_https", "@/img/twitter/media/" + mid.trim() + ".jpg", "url", "@/img/twitter/media/" + mid.trim() + ".jpg",
                    "display_url", "pic/" + mid.trim(), "expanded_url", "@/img/twitter/media/" + mid.trim() + ".jpg", "type", "photo",
                    "indices", BackendServer.j(java.util.Arrays.asList(0, 0)),
                    "sizes", o("medium", o("w", 240, "h", 240, "resize", "fit"))));
        JsonObject ent = o("hashtags", tags, "urls", new JsonArray(), "user_mentions", new JsonArray(), "symbols", new JsonArray());
        if (media.size() > 0) ent.add("media", media);
        return o("created_at", date(t.get("created").getAsLong()), "id", id, "id_str", "" + id, "text", text, "source", "web",
                "truncated", false, "favorited", false, "retweeted", false, "retweet_count", n(t, "retweets"), "favorite_count", 0, "lang", "es",
                "user", user(t), "entities", ent);
    }
}
