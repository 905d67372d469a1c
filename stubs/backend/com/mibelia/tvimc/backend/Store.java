/*
 * State of the backend stand-in (see BackendServer): users, friends, challenges and their pruebas,
 * participations, duels, badges, notifications, chat, photos, favourites, uploads. Seeded from
 * data.json; tests in the same JVM reach it through BackendServer.store() (lock on the Store).
 */
package com.mibelia.tvimc.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {
    public final Map<Integer, JsonObject> users = new LinkedHashMap<Integer, JsonObject>();
    /** Accepted friendships "a-b" (a < b) and waiting requests "from>to". */
    public final Set<String> friends = new HashSet<String>(), requests = new LinkedHashSet<String>();
    public final Map<Integer, JsonObject> retos = new LinkedHashMap<Integer, JsonObject>(), pruebas = new HashMap<Integer, JsonObject>();
    /** Per user and prueba "uid/pruebaId": estado, intentos, purchased, shared, mark, respuestas. */
    public final Map<String, JsonObject> part = new HashMap<String, JsonObject>();
    /** Per user and reto "uid/retoId": joined (seguidor, finalizado). */
    public final Map<String, JsonObject> joined = new HashMap<String, JsonObject>();
    public final Map<Integer, JsonObject> juegos = new LinkedHashMap<Integer, JsonObject>(), badges = new LinkedHashMap<Integer, JsonObject>();
    public final Map<String, JsonObject> piques = new LinkedHashMap<String, JsonObject>();
    /** Badge counters "uid/badgeId". */
    public final Map<String, Integer> badgeCount = new HashMap<String, Integer>();
    public final List<JsonObject> notifications = new ArrayList<JsonObject>(), chat = new ArrayList<JsonObject>(), tweets = new ArrayList<JsonObject>();
    /** Blocked chat channels "uid/channel", kicked room users "room/uid", followed channels. */
    public final Set<String> locks = new HashSet<String>(), kicked = new HashSet<String>();
    public final Map<String, List<JsonObject>> rooms = new HashMap<String, List<JsonObject>>();
    public final Map<String, JsonObject> roomAdmin = new HashMap<String, JsonObject>();
    public final Map<Integer, JsonObject> media = new LinkedHashMap<Integer, JsonObject>();
    public final Map<Integer, Set<String>> favs = new HashMap<Integer, Set<String>>();
    public final Map<Integer, Set<Integer>> cupones = new HashMap<Integer, Set<Integer>>();
    /** Uploaded files by served path (under /img/ or /files/). */
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** Twitter tokens: request token -> callback, token -> twitter user. */
    public final Map<String, JsonObject> twTokens = new HashMap<String, JsonObject>();
    public final List<JsonObject> reports = new ArrayList<JsonObject>();
    /** The data file's content sections (news, recipes, home feed...). */
    public JsonObject content;
    /** The reto that is live now (ComprobarDirecto), 0 when none. */
    public int directo;
    ChatServer ws;
    private int seq = 1000;

    private final File data;

    Store(File data) throws IOException {
        this.data = data;
        load();
    }

    /** (Re)loads the starting content, dropping everything that happened since. */
    void load() throws IOException {
        for (Map<?, ?> m : Arrays.<Map<?, ?>>asList(users, retos, pruebas, part, joined, juegos, badges, piques, badgeCount, rooms, roomAdmin,
                media, favs, cupones, files, twTokens)) m.clear();
        for (Collection<?> c : Arrays.<Collection<?>>asList(friends, requests, notifications, chat, tweets, locks, kicked, reports)) c.clear();
        seq = 1000;
        JsonObject d = JsonParser.parseReader(new InputStreamReader(new FileInputStream(data), "UTF-8")).getAsJsonObject();
        content = d;
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : d.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(n(u, "id"), u);
            for (JsonElement c : arr(u, "cupones")) cupSet(n(u, "id")).add(c.getAsInt());
        }
        for (JsonElement e : d.getAsJsonArray("friends")) friends.add(pair(e.getAsJsonArray().get(0).getAsInt(), e.getAsJsonArray().get(1).getAsInt()));
        for (JsonElement e : d.getAsJsonArray("retos")) {
            JsonObject r = e.getAsJsonObject();
            retos.put(n(r, "id"), r);
            for (JsonElement pe : r.getAsJsonArray("pruebas")) {
                JsonObject p = pe.getAsJsonObject();
                p.addProperty("reto_id", n(r, "id"));
                if (p.has("ventana")) {
                    p.addProperty("desde", now + p.getAsJsonArray("ventana").get(0).getAsLong());
                    p.addProperty("hasta", now + p.getAsJsonArray("ventana").get(1).getAsLong());
                }
                pruebas.put(n(p, "id"), p);
            }
        }
        for (JsonElement e : d.getAsJsonArray("juegos")) juegos.put(n(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("badges")) badges.put(n(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("tweets")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            t.addProperty("created", System.currentTimeMillis() - 60000L * n(t, "mins"));
            tweets.add(t);
        }
        directo = n(d, "directo");
        for (JsonElement e : d.getAsJsonArray("requests")) request(e.getAsJsonArray().get(0).getAsInt(), e.getAsJsonArray().get(1).getAsInt());
        for (JsonElement e : d.getAsJsonArray("piques")) {
            JsonObject p = e.getAsJsonObject();
            Piques.send(this, n(p, "from"), n(p, "to"), n(p, "game"), n(p, "points"), s(p, "msg"));
        }
    }

    public synchronized int next() {
        return ++seq;
    }

    // ---------------------------------------------------------------- users, friends

    public JsonObject user(int id) {
        return users.get(id);
    }

    public JsonObject userByEmail(String email) {
        for (JsonObject u : users.values()) if (s(u, "email").equalsIgnoreCase(email)) return u;
        return null;
    }

    /** The avatar path (relative to urlImage); users without a photo get the default one. */
    static String img(JsonObject u) {
        String i = u == null ? "" : s(u, "urlimg");
        return i.isEmpty() ? "/userprofiles/default.png" : i;
    }

    static String pair(int a, int b) {
        return Math.min(a, b) + "-" + Math.max(a, b);
    }

    public boolean isFriend(int a, int b) {
        return friends.contains(pair(a, b));
    }

    public List<JsonObject> friendsOf(int uid) {
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (JsonObject u : users.values()) if (isFriend(uid, n(u, "id"))) l.add(u);
        return l;
    }

    /** A friend request waits until the other user accepts it (or both asked each other). */
    public String request(int from, int to) {
        if (from == to || user(to) == null || user(from) == null) return "Usuario no válido";
        if (isFriend(from, to)) return "Ya sois amigos";
        if (requests.contains(from + ">" + to)) return "Solicitud ya enviada";
        if (requests.remove(to + ">" + from)) {
            befriend(from, to);
            return null;
        }
        requests.add(from + ">" + to);
        notify(to, 2, "" + from, s(user(from), "username") + " quiere ser tu amigo", img(user(from)));
        return null;
    }

    public void befriend(int a, int b) {
        requests.remove(a + ">" + b);
        requests.remove(b + ">" + a);
        friends.add(pair(a, b));
        notify(a, 2, "" + b, s(user(b), "username") + " y tú ya sois amigos", img(user(b)));
        notify(b, 2, "" + a, s(user(a), "username") + " y tú ya sois amigos", img(user(a)));
        award(a, "amigo", 1);
        award(b, "amigo", 1);
    }

    public boolean online(int uid) {
        return ws != null && ws.online(uid);
    }

    public void addPoints(int uid, int pts) {
        JsonObject u = user(uid);
        if (u != null) u.addProperty("points", n(u, "points") + pts);
    }

    // ---------------------------------------------------------------- notifications, badges

    public JsonObject notify(int uid, int tipo, String itemId, String desc, String img) {
        JsonObject no = Store.o("notification_id", next(), "user_id", uid, "item_id", itemId, "status", 0, "desc", desc,
                "img", img, "tipo", tipo, "fecha", now());
        notifications.add(no);
        return no;
    }

    public int unread(int uid, int tipo) {
        int c = 0;
        for (JsonObject no : notifications) if (n(no, "user_id") == uid && n(no, "status") == 0 && (tipo < 0 || n(no, "tipo") == tipo)) c++;
        return c;
    }

    /** Counts an event toward the badges that follow it; a new level notifies and pushes new_badges. */
    public void award(int uid, String event, int by) {
        for (JsonObject b : badges.values()) {
            if (!s(b, "event").equals(event) && !s(b, "id").equals(event)) continue;
            String k = uid + "/" + n(b, "id");
            int before = level(b, count(k));
            badgeCount.put(k, count(k) + by);
            int after = level(b, count(k));
            if (after > before) {
                notify(uid, 3, s(b, "id"), "Nuevo logro: " + s(b, "name") + " (nivel " + after + ")", s(b, "img"));
                if (ws != null) ws.send(uid, o("func", "new_badges", "badges", unread(uid, 3)));
            }
        }
    }

    private int count(String k) {
        Integer c = badgeCount.get(k);
        return c == null ? 0 : c;
    }

    static int level(JsonObject b, int count) {
        int l = 0;
        for (JsonElement t : b.getAsJsonArray("levels")) if (count >= t.getAsInt()) l++;
        return l;
    }

    /** Badge as the app reads it; desc is an array, or the current level's text when one=true. */
    public JsonObject badge(int uid, JsonObject b, boolean one) {
        int c = count(uid + "/" + n(b, "id"));
        JsonArray lv = b.getAsJsonArray("levels");
        int state = level(b, c);
        int progress = state >= lv.size() ? 100 : 100 * c / lv.get(state).getAsInt();
        JsonArray desc = b.getAsJsonArray("desc");
        return o("badge_id", s(b, "id"), "name", s(b, "name"), "img", s(b, "img"), "img_big", s(b, "img_big"), "progress", progress,
                "state", state, "max_state", lv.size(), "desc", one ? desc.get(Math.max(0, Math.min(state, desc.size()) - 1)) : desc);
    }

    Set<Integer> cupSet(int uid) {
        Set<Integer> s = cupones.get(uid);
        if (s == null) cupones.put(uid, s = new LinkedHashSet<Integer>());
        return s;
    }

    // ---------------------------------------------------------------- small JSON helpers

    static JsonObject o(Object... kv) {
        JsonObject r = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) r.add((String) kv[i], BackendServer.j(kv[i + 1]));
        return r;
    }

    static JsonObject ok(Object... kv) {
        JsonObject r = o(kv);
        JsonObject out = o("status", "OK");
        for (Map.Entry<String, JsonElement> e : r.entrySet()) out.add(e.getKey(), e.getValue());
        return out;
    }

    static JsonObject err(String why) {
        return o("status", "ERROR", "why", why);
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int n(JsonObject o, String k) {
        return toInt(s(o, k));
    }

    static double d(JsonObject o, String k) {
        try {
            return Double.parseDouble(s(o, k).replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e != null && e.isJsonPrimitive()) e = JsonParser.parseString(e.getAsString());
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static int toInt(String v) {
        try {
            return v == null ? 0 : (int) Double.parseDouble(v.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static String now() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
    }
}
