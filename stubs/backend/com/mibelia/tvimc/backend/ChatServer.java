/*
 * Part of the backend stand-in (see BackendServer): the WebSocket channel at Utils.urlChat
 * (?user_id=&tz=). Private chat on channels "minId-maxId" with server / delivered states, online
 * status, blocking, live-reto rooms, and the pushes the server sends when their event happens.
 */
package com.mibelia.tvimc.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import static com.mibelia.tvimc.backend.Store.img;
import static com.mibelia.tvimc.backend.Store.n;
import static com.mibelia.tvimc.backend.Store.o;
import static com.mibelia.tvimc.backend.Store.s;

class ChatServer extends WebSocketServer {
    private final Store st;
    private final Map<WebSocket, Integer> conns = new HashMap<WebSocket, Integer>();
    /** Who wants friend_status about whom: friend id -> watchers. */
    private final Map<Integer, Set<WebSocket>> watchers = new HashMap<Integer, Set<WebSocket>>();
    private final Map<String, Set<Integer>> rooms = new HashMap<String, Set<Integer>>();

    ChatServer(int port, Store st) {
        super(new InetSocketAddress(port));
        this.st = st;
    }

    @Override
    public void onOpen(WebSocket c, ClientHandshake h) {
        Map<String, String> q = new HashMap<String, String>();
        String d = h.getResourceDescriptor();
        BackendServer.form(d.contains("?") ? d.substring(d.indexOf('?') + 1) : "", q);
        int uid = Store.toInt(q.get("user_id"));
        synchronized (st) {
            if (st.user(uid) == null) {
                c.close(1008, "unknown user");
                return;
            }
            boolean was = online(uid);
            conns.put(c, uid);
            st.user(uid).addProperty("tz", Store.toInt(q.get("tz")));
            if (!was) status(uid, 1);
        }
    }

    @Override
    public void onClose(WebSocket c, int code, String reason, boolean remote) {
        synchronized (st) {
            Integer uid = conns.remove(c);
            for (Set<WebSocket> w : watchers.values()) w.remove(c);
            if (uid != null && !online(uid)) {
                for (Set<Integer> r : rooms.values()) r.remove(uid);
                status(uid, 0);
            }
        }
    }

    @Override
    public void onError(WebSocket c, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onMessage(WebSocket c, String text) {
        synchronized (st) {
            Integer me = conns.get(c);
            if (me == null) return;
            try {
                handle(c, me, JsonParser.parseString(text).getAsJsonObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(WebSocket c, int me, JsonObject m) {
        String f = s(m, "func"), ch = s(m, "channel");
        int other = other(ch, me);
        if (f.equals("msg")) {
            long now = System.currentTimeMillis();
            JsonObject msg = o("msg_id", s(m, "msg_id"), "channel", ch, "from", me, "to", other, "texto", s(m, "texto"), "fecha", now, "state", 1);
            st.chat.add(msg);
            c.send(o("func", "state_msg", "msg_id", s(m, "msg_id"), "state", 1).toString());
            st.award(me, "chat", 1);
            if (!st.locks.contains(other + "/" + ch)) {
                JsonObject u = st.user(me);
                send(other, o("func", "new_msg", "user_id", me, "username", s(u, "username"), "img", img(u), "texto", s(m, "texto"), "channel", ch,
                        "msg_id", s(m, "msg_id"), "fecha", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(now)), "timestamp", now,
                        "tipo", 9, "item_id", String.valueOf(me)));
            }
        } else if (f.equals("news")) {
            JsonArray a = new JsonArray();
            for (JsonObject msg : st.chat)
                if (s(msg, "channel").equals(ch) && n(msg, "to") == me && n(msg, "state") < 2 && !st.locks.contains(me + "/" + ch))
                    a.add(o("texto", s(msg, "texto"), "msg_id", s(msg, "msg_id"), "fecha", msg.get("fecha"), "state", n(msg, "state"), "channel", ch));
            c.send(o("func", "new_msgs", "msgs", a).toString());
        } else if (f.equals("state_msg")) {
            for (JsonObject msg : st.chat)
                if (s(msg, "msg_id").equals(s(m, "msg_id")) && n(msg, "to") == me) {
                    msg.addProperty("state", Math.max(n(msg, "state"), n(m, "state")));
                    send(n(msg, "from"), o("func", "state_msg", "msg_id", s(msg, "msg_id"), "state", n(msg, "state")));
                }
        } else if (f.equals("lock") || f.equals("unlock")) {
            if (f.equals("lock")) st.locks.add(me + "/" + ch);
            else st.locks.remove(me + "/" + ch);
            c.send(o("func", f, "channel", ch).toString());
        } else if (f.equals("register_friend_status")) {
            int fid = n(m, "friend_id");
            if (!watchers.containsKey(fid)) watchers.put(fid, new HashSet<WebSocket>());
            watchers.get(fid).add(c);
            c.send(o("func", "friend_status", "friend_id", fid, "status", online(fid) ? 1 : 0).toString());
        } else if (f.equals("unregister_friend_status")) {
            Set<WebSocket> w = watchers.get(n(m, "friend_id"));
            if (w != null) w.remove(c);
        } else if (f.equals("user_data")) {
            JsonObject u = st.user(other);
            c.send(o("func", "user_data", "user_id", "" + other, "username", s(u, "username"), "url_img", img(u), "channel", ch,
                    "lock", st.locks.contains(me + "/" + ch) ? 1 : 0).toString());
        } else if (f.equals("new_badges")) {
            c.send(o("func", "new_badges", "badges", st.unread(me, 3)).toString());
        } else if (f.equals("join_room")) {
            String room = s(m, "room");
            if (!rooms.containsKey(room)) rooms.put(room, new LinkedHashSet<Integer>());
            rooms.get(room).add(me);
            JsonObject re = st.retos.get(Store.toInt(room));
            boolean okRoom = re != null && n(re, "secondscreen") == 1;
            c.send(o("func", "join_room_status", "status", okRoom ? "OK" : "ERROR", "room", room,
                    "num_pruebas", okRoom ? new Retos(st).visible(re).size() : 0).toString());
            if (st.roomAdmin.containsKey(room)) c.send(st.roomAdmin.get(room).toString());
            if (st.kicked.contains(room + "/" + me)) c.send(o("func", "kickUser").toString());
        } else if (f.equals("left_room")) {
            Set<Integer> r = rooms.get(s(m, "room"));
            if (r != null) r.remove(me);
        } else if (f.equals("msg_room_send")) {
            String room = s(m, "room");
            if (st.kicked.contains(room + "/" + me) || n(st.user(me), "baneado") == 1) {
                c.send(o("func", "kickUser").toString());
                return;
            }
            JsonObject u = st.user(me);
            JsonObject line = o("user_id", "" + me, "texto", s(m, "texto"), "timestamp", System.currentTimeMillis(), "username", s(u, "username"), "img", img(u));
            if (!st.rooms.containsKey(room)) st.rooms.put(room, new ArrayList<JsonObject>());
            st.rooms.get(room).add(line);
            JsonObject out = line.deepCopy();
            out.addProperty("func", "msg_room_get");
            for (int uid : roomMembers(room)) send(uid, out);
        }
    }

    private static int other(String channel, int me) {
        String[] p = channel.split("-");
        return p.length < 2 ? 0 : Store.toInt(p[0]) == me ? Store.toInt(p[1]) : Store.toInt(p[0]);
    }

    private void status(int uid, int on) {
        Set<WebSocket> w = watchers.get(uid);
        if (w != null) for (WebSocket c : w) if (c.isOpen()) c.send(o("func", "friend_status", "friend_id", uid, "status", on).toString());
    }

    boolean online(int uid) {
        synchronized (st) {
            return conns.containsValue(uid);
        }
    }

    /** Sends to every open connection of that user; returns how many got it. */
    int send(int uid, JsonObject msg) {
        int c = 0;
        synchronized (st) {
            for (Map.Entry<WebSocket, Integer> e : conns.entrySet())
                if (e.getValue() == uid && e.getKey().isOpen()) {
                    e.getKey().send(msg.toString());
                    c++;
                }
        }
        return c;
    }

    Set<Integer> roomMembers(String room) {
        Set<Integer> r = rooms.get(room);
        return r == null ? new HashSet<Integer>() : new LinkedHashSet<Integer>(r);
    }

    Set<Integer> everyone() {
        return new LinkedHashSet<Integer>(conns.values());
    }
}
