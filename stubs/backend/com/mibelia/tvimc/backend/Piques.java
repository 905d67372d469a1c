/*
 * Part of the backend stand-in (see BackendServer): duels ("piques") between two friends on a
 * mini-game with a points bet. The bet is held when sent / accepted; both marks decide the
 * winner, who takes both bets (a draw gives each bet back).
 */
package com.mibelia.tvimc.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mibelia.tvimc.backend.BackendServer.Req;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.mibelia.tvimc.backend.Store.err;
import static com.mibelia.tvimc.backend.Store.img;
import static com.mibelia.tvimc.backend.Store.n;
import static com.mibelia.tvimc.backend.Store.o;
import static com.mibelia.tvimc.backend.Store.ok;
import static com.mibelia.tvimc.backend.Store.s;

class Piques {
    final Store st;

    Piques(Store st) {
        this.st = st;
    }

    Object handle(Req r) {
        String b = r.seg(1);
        int uid = r.i("user_id") > 0 ? r.i("user_id") : r.segInt(2);
        if (r.path.equals("games/getData.php")) {
            JsonObject pq = st.piques.get(r.p("md5"));
            if (pq == null || side(pq, uid) == null) return err("Pique desconocido");
            JsonObject g = st.juegos.get(n(pq, "game"));
            return ok("data", o("game_id", s(g, "id"), "type", s(g, "type"), "name", s(g, "name"), "data", g.get("data")));
        }
        if (b.equals("Info")) {
            JsonObject pq = st.piques.get(r.seg(3));
            int me = r.segInt(4);
            if (pq == null) return err("El pique ya no existe");
            if (side(pq, me) == null) me = r.segInt(2);
            if (side(pq, me) == null) return err("No participas en este pique");
            return ok("result", item(pq, me, true));
        }
        if (b.equals("History")) {
            uid = r.segInt(3);
            int other = r.segInt(2);
            JsonArray a = new JsonArray();
            for (JsonObject pq : recent())
                if (side(pq, uid) != null && (other == uid || side(pq, other) != null) && n(pq, "rechazado") == 0) a.add(item(pq, uid, false));
            return listAnswer(uid, a);
        }
        JsonObject u = st.user(uid);
        if (u == null) return err("Usuario desconocido");
        if (b.equals("List")) {
            JsonArray a = new JsonArray();
            for (JsonObject pq : recent()) if (side(pq, uid) != null && n(pq, "hidden_" + side(pq, uid)) == 0) a.add(item(pq, uid, false));
            return listAnswer(uid, a);
        }
        if (b.equals("ListGames")) {
            JsonArray a = new JsonArray();
            for (JsonObject g : st.juegos.values())
                a.add(o("game_id", s(g, "id"), "name", s(g, "name"), "desc", s(g, "desc"), "img", s(g, "img"), "type", s(g, "type"),
                        "status", n(g, "enabled") == 1 && active(uid, r.segInt(3), n(g, "id")) == null ? "1" : "0"));
            return ok("result", a);
        }
        if (b.equals("ListFriends")) {
            JsonArray a = new JsonArray();
            for (JsonObject f : st.friendsOf(uid)) {
                int fid = n(f, "id");
                if (r.seg(4).equals("online") && !st.online(fid)) continue;
                a.add(o("id", fid, "username", s(f, "username"), "points", n(f, "points"), "status", active(uid, fid, r.segInt(3)) == null && n(f, "points") >= 10 ? 1 : 0,
                        "victorias", n(f, "victorias"), "derrotas", n(f, "derrotas"), "urlimg", img(f)));
            }
            return a.size() == 0 ? o("status", "NO ONE") : ok("resultado", a);
        }
        int fid = r.i("friend_id"), game = r.i("game_id");
        if (b.equals("Send")) {
            String why = check(st, uid, fid, r.i("pique_id"), r.i("puntos"));
            if (why != null) return err(why);
            return ok("md5", send(st, uid, fid, r.i("pique_id"), r.i("puntos"), r.p("mensaje")));
        }
        JsonObject pq = active(uid, fid, game);
        if (b.equals("Accept")) {
            if (pq == null || n(pq, "b") != uid || n(pq, "sb") != 0) return err("Ese pique ya no está pendiente");
            int bet = n(pq, "points");
            if (n(u, "points") < bet) return err("Necesitas " + bet + " puntos para aceptar");
            st.addPoints(uid, -bet);
            for (String k : new String[]{"sa", "sb"}) pq.addProperty(k, 2);
            pq.addProperty("ia", 3);
            pq.addProperty("ib", 3);
            st.notify(n(pq, "a"), 1, s(pq, "md5"), s(u, "username") + " ha aceptado tu pique", img(u));
            return ok();
        }
        if (b.equals("Reject")) {
            if (pq == null) pq = last(uid, fid, game);
            if (pq == null) return err("Pique desconocido");
            String me = side(pq, uid), ot = me.equals("a") ? "b" : "a";
            if (n(pq, "sb") == 0) {
                st.addPoints(n(pq, "a"), n(pq, "points"));
                pq.addProperty("hidden_a", 1);
                pq.addProperty("hidden_b", 1);
                pq.addProperty("rechazado", 1);
                st.notify(n(pq, ot), 1, s(pq, "md5"), s(u, "username") + (me.equals("b") ? " ha rechazado tu pique" : " ha retirado su pique"), img(u));
            } else if (!done(pq)) {
                mark(pq, me, "f");
            } else pq.addProperty("hidden_" + me, 1);
            return ok("result", "" + n(st.user(uid), "points"));
        }
        if (pq == null || n(pq, "s" + side(pq, uid)) != 2) return err("No tienes ningún pique por jugar con ese amigo en ese juego");
        String me = side(pq, uid);
        if (b.equals("Intent")) {
            if (n(pq, "i" + me) <= 0) return err("Has agotado tus intentos");
            pq.addProperty("i" + me, n(pq, "i" + me) - 1);
            return ok("intentos", n(pq, "i" + me));
        }
        if (b.equals("Play")) {
            JsonObject params;
            try {
                params = JsonParser.parseString(r.p("params")).getAsJsonObject();
            } catch (Exception e) {
                return err("Resultado no válido");
            }
            String m = s(params, "mark");
            if (!m.equals("f")) try {
                Double.parseDouble(m.replace(',', '.'));
            } catch (Exception e) {
                return err("Resultado no válido");
            }
            mark(pq, me, m);
            String ot = me.equals("a") ? "b" : "a";
            JsonObject res = ok("friend_mark", done(pq) ? s(pq, "m" + ot) : "", "user_mark", m);
            if (done(pq)) res.addProperty("result", Integer.parseInt(result(pq, uid)));
            return res;
        }
        return err("Llamada desconocida: " + r.path);
    }

    private JsonObject listAnswer(int uid, JsonArray a) {
        JsonObject u = st.user(uid);
        if (u == null) return err("Usuario desconocido");
        JsonObject res = o("user_data", o("user_id", s(u, "id"), "user_points", "" + n(u, "points"), "victorias_user", "" + n(u, "victorias"),
                "derrotas_user", "" + n(u, "derrotas"), "user_name", s(u, "username"), "user_img", img(u)));
        if (a.size() > 0) res.add("piques", a);
        return ok("result", res);
    }

    static String check(Store st, int uid, int fid, int game, int points) {
        JsonObject g = st.juegos.get(game);
        if (st.user(fid) == null || !st.isFriend(uid, fid)) return "Solo puedes retar a tus amigos";
        if (g == null || n(g, "enabled") != 1) return "Ese juego no está disponible";
        if (points < 10) return "La apuesta mínima es de 10 puntos";
        if (n(st.user(uid), "points") < points) return "No tienes puntos suficientes";
        for (JsonObject pq : st.piques.values())
            if (!done(pq) && n(pq, "rechazado") == 0 && n(pq, "game") == game && Store.pair(n(pq, "a"), n(pq, "b")).equals(Store.pair(uid, fid)))
                return "Ya tenéis un pique en marcha en ese juego";
        return null;
    }

    /** Creates the duel (challenger status 1, challenged 0), holds the bet and tells the friend. */
    static String send(Store st, int uid, int fid, int game, int points, String msg) {
        String md5;
        try {
            md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest((st.next() + "-" + uid + "-" + fid + "-" + System.nanoTime()).getBytes())));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        st.addPoints(uid, -points);
        JsonObject u = st.user(uid);
        st.piques.put(md5, o("md5", md5, "historic_id", st.next(), "game", game, "a", uid, "b", fid, "points", points, "msg_a", msg, "msg_b", "",
                "sa", 1, "sb", 0, "ia", 0, "ib", 0, "fecha", Store.now()));
        st.notify(fid, 1, md5, s(u, "username") + " te ha retado a " + s(st.juegos.get(game), "name") + " por " + points + " puntos", img(u));
        return md5;
    }

    private List<JsonObject> recent() {
        List<JsonObject> l = new ArrayList<JsonObject>(st.piques.values());
        Collections.reverse(l);
        return l;
    }

    private static String side(JsonObject pq, int uid) {
        return n(pq, "a") == uid ? "a" : n(pq, "b") == uid ? "b" : null;
    }

    static boolean done(JsonObject pq) {
        return n(pq, "sa") == 3 && n(pq, "sb") == 3;
    }

    /** The pique between the two users on that game that is still running (not rejected, not done). */
    private JsonObject active(int uid, int fid, int game) {
        for (JsonObject pq : recent())
            if (n(pq, "game") == game && side(pq, uid) != null && side(pq, fid) != null && uid != fid && !done(pq) && n(pq, "rechazado") == 0) return pq;
        return null;
    }

    private JsonObject last(int uid, int fid, int game) {
        for (JsonObject pq : recent())
            if (n(pq, "game") == game && side(pq, uid) != null && side(pq, fid) != null && n(pq, "hidden_" + side(pq, uid)) == 0) return pq;
        return null;
    }

    private static double value(String m, boolean lower) {
        try {
            return Double.parseDouble(m.replace(',', '.'));
        } catch (Exception e) {
            return lower ? Double.MAX_VALUE : -Double.MAX_VALUE;
        }
    }

    /** 1 win, 0 lose, 2 draw, from uid's side. */
    private String result(JsonObject pq, int uid) {
        int w = n(pq, "ganador");
        return w == 0 ? "2" : w == uid ? "1" : "0";
    }

    /** Records a mark; when both have played, decides the winner and moves the bet. */
    private void mark(JsonObject pq, String me, String m) {
        pq.addProperty("m" + me, m);
        pq.addProperty("s" + me, 3);
        if (!done(pq)) return;
        boolean lower = n(st.juegos.get(n(pq, "game")), "menor_gana") == 1;
        double a = value(s(pq, "ma"), lower), b = value(s(pq, "mb"), lower);
        int cmp = lower ? Double.compare(b, a) : Double.compare(a, b);
        int ua = n(pq, "a"), ub = n(pq, "b"), bet = n(pq, "points");
        int winner = cmp > 0 ? ua : cmp < 0 ? ub : 0;
        pq.addProperty("ganador", winner);
        String game = s(st.juegos.get(n(pq, "game")), "name");
        if (winner == 0) {
            st.addPoints(ua, bet);
            st.addPoints(ub, bet);
        } else {
            int loser = winner == ua ? ub : ua;
            st.addPoints(winner, 2 * bet);
            st.user(winner).addProperty("victorias", n(st.user(winner), "victorias") + 1);
            st.user(loser).addProperty("derrotas", n(st.user(loser), "derrotas") + 1);
            st.award(winner, "pique_win", 1);
        }
        for (int x : new int[]{ua, ub})
            st.notify(x, 1, s(pq, "md5"), (winner == 0 ? "Empate" : winner == x ? "Has ganado" : "Has perdido") + " el pique de " + game,
                    s(st.juegos.get(n(pq, "game")), "img"));
    }

    /** A duel as the app reads it, from uid's side (info=true adds the player's own data). */
    private JsonObject item(JsonObject pq, int uid, boolean info) {
        String me = side(pq, uid), ot = me.equals("a") ? "b" : "a";
        JsonObject f = st.user(n(pq, ot)), u = st.user(uid), g = st.juegos.get(n(pq, "game"));
        JsonObject it = o("fecha", s(pq, "fecha"), "friend_status", n(pq, "s" + ot), "user_status", n(pq, "s" + me), "points", s(pq, "points"),
                "intentos", n(pq, "i" + me), "friend_msj", s(pq, "msg_" + ot), "user_msj", s(pq, "msg_" + me), "md5", s(pq, "md5"),
                "user_result", done(pq) ? result(pq, uid) : info ? "" : null, "friend_mark", done(pq) ? s(pq, "m" + ot) : info ? "" : null,
                "user_mark", pq.has("m" + me) ? s(pq, "m" + me) : info ? "" : null, "historic_id", s(pq, "historic_id"),
                "game_id", s(g, "id"), "game_img", s(g, "img"), "game_name", s(g, "name"), "game_type", s(g, "type"),
                "friend_id", s(f, "id"), "friend_points", "" + n(f, "points"), "victorias_friend", "" + n(f, "victorias"),
                "derrotas_friend", "" + n(f, "derrotas"), "friend_name", s(f, "username"), "friend_img", img(f));
        if (info) {
            it.addProperty("user_id", uid);
            it.addProperty("victorias_user", "" + n(u, "victorias"));
            it.addProperty("derrotas_user", "" + n(u, "derrotas"));
            it.addProperty("user_points", "" + n(u, "points"));
            it.addProperty("username", s(u, "username"));
            it.addProperty("user_image", img(u));
        }
        return it;
    }
}
