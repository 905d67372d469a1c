/*
 * Part of the backend stand-in (see BackendServer): routes each call of the app's API and answers
 * the account, friends, notifications, badges, social photo, ranking and content calls.
 */
package com.mibelia.tvimc.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mibelia.tvimc.backend.BackendServer.Req;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.mibelia.tvimc.backend.Store.arr;
import static com.mibelia.tvimc.backend.Store.err;
import static com.mibelia.tvimc.backend.Store.img;
import static com.mibelia.tvimc.backend.Store.n;
import static com.mibelia.tvimc.backend.Store.o;
import static com.mibelia.tvimc.backend.Store.ok;
import static com.mibelia.tvimc.backend.Store.s;

class Api {
    final Store st;
    final Retos retos;
    final Piques piques;

    Api(Store st) {
        this.st = st;
        retos = new Retos(st);
        piques = new Piques(st);
    }

    Object handle(Req r) {
        String a = r.seg(0), b = r.seg(1);
        if (a.equals("reto") || a.equals("juego") || a.equals("operator") || r.path.equals("Second_Screen/chat_room/get_msg.php")) return retos.handle(r);
        if (a.equals("pique") || r.path.equals("games/getData.php")) return piques.handle(r);
        if (a.equals("twitter")) return Twitter.handle(st, r);
        if (a.equals("img") || a.equals("files") || a.equals("web") || a.equals("resources") || a.equals("opengraph-MasterChef")
                || a.equals("descargas.php") || b.equals("picture")) return Media.handle(st, r);
        if (a.equals("user")) return user(r);
        if (a.equals("notifications") || r.path.equals("clearNotification.php")) return notifications(r);
        if (a.equals("friend") || a.endsWith(".php") && a.contains("friend") || a.equals("matching")) return friends(r);
        if (a.startsWith("badge")) return badges(r);
        if (a.equals("media.php") || a.equals("social") || a.equals("media")) return social(r);
        if (a.equals("vendor") || a.equals("MultiApi")) return content(r);
        if (r.path.startsWith("anonimos/")) return "OK";
        return err("Llamada desconocida: " + r.path);
    }

    // ---------------------------------------------------------------- A. account

    private Object user(Req r) {
        String b = r.seg(1);
        int uid = r.segInt(2);
        if (b.equals("Login")) {
            JsonObject u = st.userByEmail(r.p("email"));
            if (u == null || !s(u, "password").equals(r.p("password").replace("%20", " "))) return err("Usuario o contraseña incorrectos");
            return ok("result", session(u, false));
        }
        if (b.equals("Registro")) {
            if (r.p("email").isEmpty() || !r.p("email").contains("@")) return err("El email no es válido");
            if (st.userByEmail(r.p("email")) != null) return err("Ese email ya está registrado");
            if (r.p("name").trim().isEmpty()) return err("Falta el nombre");
            return ok("id_user", newUser(r).get("id"));
        }
        if (b.equals("FbConnect")) {
            JsonObject u = null;
            for (JsonObject x : st.users.values()) if (!r.p("fb_id").isEmpty() && s(x, "fb_id").equals(r.p("fb_id"))) u = x;
            if (u == null) u = st.userByEmail(r.p("email"));
            if (u != null) {
                u.addProperty("fb_id", r.p("fb_id"));
                return ok("result", session(u, true));
            }
            return ok("id_user", newUser(r).get("id"));
        }
        if (b.equals("Logout")) {
            if (st.user(uid) == null) return err("Usuario desconocido");
            st.user(uid).addProperty("logged", 0);
            return ok();
        }
        if (b.equals("ShareText")) {
            JsonObject u = st.user(uid);
            if (u == null) return err("Usuario desconocido");
            return ok("title", s(u, "username") + " te invita a jugar", "subject", s(u, "username")
                    + " te reta en la app del programa. Descárgala: @/descargas.php?id=" + uid);
        }
        if (b.equals("SeguidorReto")) {
            JsonObject j = st.joined.get(uid + "/" + r.segInt(3));
            if (j == null) st.joined.put(uid + "/" + r.segInt(3), j = o("apuntado", 0, "seguidor", 0));
            j.addProperty("seguidor", 1 - n(j, "seguidor"));
            return ok("usuario_seguidor", n(j, "seguidor"));
        }
        if (b.equals("Profile")) return profile(r.segInt(2), r.segInt(3));
        if (!b.equals("options")) return err("Llamada desconocida: " + r.path);
        String c = r.seg(2);
        uid = r.i("user_id") > 0 ? r.i("user_id") : r.segInt(3);
        JsonObject u = st.user(uid);
        if (c.equals("resetpassword")) {
            JsonObject x = st.userByEmail(r.p("email"));
            if (x == null) return err("Email desconocido");
            x.addProperty("resets", n(x, "resets") + 1); // a new password mailed to the user
            return ok();
        }
        if (c.equals("Error-Report")) {
            st.reports.add(o("user_id", uid, "info_mobile", r.p("info_mobile"), "desc_error", r.p("desc_error")));
            return "OK";
        }
        if (u == null) return err("Usuario desconocido");
        if (c.equals("Photo")) {
            String path = "/userprofiles/" + uid + "-" + st.next() + ".jpg";
            if (!r.files.containsKey("userfile")) return err("Falta la imagen");
            st.files.put("img" + path, r.files.get("userfile"));
            u.addProperty("urlimg", path);
            return ok("urlimg", path);
        }
        if (c.equals("push")) {
            for (String k : new String[]{"friends", "piques", "chat", "badges"}) u.addProperty("push_" + k, r.i(k));
            return ok();
        }
        if (c.equals("Location")) {
            u.add("location", JsonParser.parseString(r.p("location").isEmpty() ? "{}" : r.p("location")));
            return "OK";
        }
        if (c.equals("PushKey")) {
            u.addProperty("pushkey", r.p("key").equals("0") ? "" : r.p("key"));
            u.addProperty("plat", r.p("plat"));
            return "OK";
        }
        return err("Llamada desconocida: " + r.path);
    }

    private JsonObject newUser(Req r) {
        int id = st.next();
        JsonObject u = o("id", id, "username", r.p("name").trim(), "email", r.p("email"), "password", r.p("password").replace("%20", " "),
                "fb_id", r.p("fb_id"), "gender", r.p("gender"), "birth", r.p("birth"), "lang", r.p("lang"), "mac", r.p("mac"),
                "urlimg", "", "points", 100, "victorias", 0, "derrotas", 0, "push_piques", 1, "push_friends", 1, "push_chat", 1, "push_badges", 1);
        st.users.put(id, u);
        st.notify(id, 5, "@/web/bienvenida", "¡Bienvenido, " + s(u, "username") + "! Tienes 100 puntos para jugar", "/notificaciones/bienvenida.png");
        return u;
    }

    private JsonObject session(JsonObject u, boolean fb) {
        u.addProperty("logged", 1);
        JsonObject res = o("id_user", n(u, "id"), "username", s(u, "username"), "push_piques", n(u, "push_piques"),
                "push_friends", n(u, "push_friends"), "urlimg", s(u, "urlimg").isEmpty() ? null : s(u, "urlimg"));
        if (fb) {
            res.addProperty("push_chat", n(u, "push_chat"));
            res.addProperty("push_badges", n(u, "push_badges"));
            res.addProperty("urlimg", img(u));
        }
        return res;
    }

    /** Profile (contract of the Perfil screen): user data, points of both, badges and recent activity. */
    private Object profile(int id, int viewer) {
        JsonObject u = st.user(id);
        if (u == null) return err("Usuario desconocido");
        JsonArray act = new JsonArray(), badges = new JsonArray();
        for (int i = st.notifications.size() - 1; i >= 0 && act.size() < 10; i--) {
            JsonObject no = st.notifications.get(i);
            if (n(no, "user_id") == id && n(no, "tipo") != 2 && n(no, "tipo") != 6)
                act.add(o("item_id", s(no, "item_id"), "tipo", n(no, "tipo"), "desc", s(no, "desc"), "img", s(no, "img"), "fecha", s(no, "fecha")));
        }
        for (JsonObject b : st.badges.values()) badges.add(st.badge(id, b, false));
        return ok("result", o("user_id", id, "username", s(u, "username"), "urlimg", img(u), "points", n(u, "points"),
                "my_points", n(st.user(viewer), "points"), "victorias", n(u, "victorias"), "derrotas", n(u, "derrotas"),
                "amigo", st.isFriend(id, viewer) ? 1 : st.requests.contains(viewer + ">" + id) || st.requests.contains(id + ">" + viewer) ? 2 : 0,
                "badges", badges, "actividad", act));
    }

    // ---------------------------------------------------------------- B. notifications

    private Object notifications(Req r) {
        if (r.path.equals("clearNotification.php")) {
            for (JsonObject no : st.notifications) if (n(no, "notification_id") == r.i("noti_id")) no.addProperty("status", 1);
            return "OK";
        }
        int uid = r.segInt(2);
        JsonObject u = st.user(uid);
        String b = r.seg(1);
        if (b.equals("Check")) {
            if (u == null) return err("Usuario desconocido");
            u.addProperty("av", r.p("av"));
            int[] bono = bonus(u);
            return ok("result", o("vandroid", Integer.getInteger("backend.vandroid", 1), "globo", st.unread(uid, -1),
                    "fecha_fin", s(st.content, "fecha_fin"), "baneado", n(u, "baneado"), "estado_programa", st.directo > 0 ? 1 : 0,
                    "puntos", bono[0], "dias", bono[1]));
        }
        if (b.equals("List")) {
            JsonArray a = new JsonArray();
            for (int i = st.notifications.size() - 1; i >= 0; i--) {
                JsonObject no = st.notifications.get(i);
                if (n(no, "user_id") == uid) a.add(no);
            }
            return a.size() == 0 ? o("status", "NO ONE", "result", a) : ok("result", a);
        }
        if (b.equals("Read")) {
            for (JsonObject no : st.notifications)
                if (n(no, "notification_id") == r.segInt(3) && n(no, "user_id") == uid) {
                    no.addProperty("status", 1);
                    return ok();
                }
            return err("Notificación desconocida");
        }
        return err("Llamada desconocida: " + r.path);
    }

    /**
     * Daily return bonus: the user's first Check of a day, after a visit on an earlier day, gives 5 points per day
     * visited in the last week (today included). Visit days are kept in the user's "visitas" (yyyy-MM-dd).
     */
    private int[] bonus(JsonObject u) {
        java.time.LocalDate today = java.time.LocalDate.now();
        JsonArray visitas = u.has("visitas") ? u.getAsJsonArray("visitas") : new JsonArray();
        u.add("visitas", visitas);
        for (JsonElement d : visitas) if (d.getAsString().equals(today.toString())) return new int[]{0, 0};
        boolean vuelve = visitas.size() > 0;
        visitas.add(today.toString());
        if (!vuelve) return new int[]{0, 0};
        int dias = 0;
        for (JsonElement d : visitas) if (java.time.LocalDate.parse(d.getAsString()).isAfter(today.minusDays(7))) dias++;
        u.addProperty("points", n(u, "points") + 5 * dias);
        return new int[]{5 * dias, dias};
    }

    // ---------------------------------------------------------------- D. friends

    private JsonObject friendItem(JsonObject f) {
        return o("id", n(f, "id"), "username", s(f, "username"), "points", n(f, "points"), "status", st.online(n(f, "id")) ? 1 : 0, "urlimg", img(f));
    }

    private Object friends(Req r) {
        String b = r.seg(1);
        if (r.path.equals("listfriend.php") || r.path.equals("listfriendmine.php") || b.equals("List")) {
            int id = b.equals("List") ? r.segInt(2) : r.i("id");
            JsonArray a = new JsonArray();
            for (JsonObject f : st.friendsOf(id)) {
                if (!r.p("reto_id").isEmpty() && !st.joined.containsKey(n(f, "id") + "/" + r.i("reto_id"))) continue;
                JsonObject it = friendItem(f);
                if (r.path.equals("listfriendmine.php"))
                    it.addProperty("mine", n(f, "id") == r.i("friend_id") || st.isFriend(n(f, "id"), r.i("friend_id")) ? 1 : 0);
                a.add(it);
            }
            return a.size() == 0 ? o("status", "NO ONE") : ok("resultado", a);
        }
        if (b.equals("Check")) {
            JsonArray a = new JsonArray();
            for (String q : st.requests) {
                String[] p = q.split(">");
                JsonObject f = st.user(Store.toInt(p[0]));
                if (Store.toInt(p[1]) == r.segInt(2) && f != null)
                    a.add(o("user_id", n(f, "id"), "image", img(f), "username", s(f, "username"), "points", n(f, "points")));
            }
            return ok("result", a);
        }
        int uid = r.i("user_id") > 0 ? r.i("user_id") : r.i("id"), fid = r.i("friend_id");
        if (b.equals("add")) {
            String why = st.request(uid, fid);
            return why == null ? ok() : err(why);
        }
        if (b.equals("accept")) {
            if (!st.requests.contains(fid + ">" + uid)) return err("No hay ninguna solicitud de ese usuario");
            st.befriend(uid, fid);
            return ok();
        }
        if (b.equals("reject")) {
            if (!st.requests.remove(fid + ">" + uid) && !st.friends.remove(Store.pair(uid, fid))) return err("No hay ninguna solicitud de ese usuario");
            return ok();
        }
        if (r.path.equals("find_friends.php")) {
            JsonArray a = new JsonArray();
            String q = r.p("find").toLowerCase().trim();
            for (JsonObject f : st.users.values())
                if (n(f, "id") != r.i("id") && !q.isEmpty() && s(f, "username").toLowerCase().contains(q))
                    a.add(o("id", n(f, "id"), "username", s(f, "username"), "points", n(f, "points"), "urlimg", img(f)));
            return a.size() == 0 ? o("status", "no one") : ok("result", a);
        }
        if (r.path.equals("matching/sugerencias.php")) {
            int me = r.i("user_id");
            List<JsonObject> l = new ArrayList<JsonObject>();
            Set<Integer> seen = new HashSet<Integer>();
            for (JsonObject f : st.users.values()) if (!s(f, "fb_id").isEmpty() && s(st.user(me), "fb_friends").contains("," + s(f, "fb_id") + ",")) l.add(f);
            for (JsonObject f : st.friendsOf(me)) for (JsonObject ff : st.friendsOf(n(f, "id"))) l.add(ff);
            l.addAll(st.users.values());
            JsonArray a = new JsonArray();
            for (JsonObject f : l) {
                int id = n(f, "id");
                if (id == me || st.isFriend(me, id) || !seen.add(id) || a.size() >= 10) continue;
                a.add(o("username", s(f, "username"), "facebook_id", s(f, "fb_id").isEmpty() ? null : s(f, "fb_id"), "user_id", id,
                        "image", s(f, "urlimg").isEmpty() ? "0" : "1", "urlimg", img(f)));
            }
            return o("status", "OK", "result", a);
        }
        return err("Llamada desconocida: " + r.path);
    }

    // ---------------------------------------------------------------- F. badges

    private Object badges(Req r) {
        if (r.path.equals("badges/callback.php")) {
            if (st.user(r.i("user_id")) == null || !st.badges.containsKey(r.i("badge_id"))) return err("Logro desconocido");
            st.award(r.i("user_id"), r.p("badge_id"), 1);
            return ok();
        }
        if (r.path.equals("badges/getBadgeData.php")) {
            JsonObject b = st.badges.get(r.i("badge_id"));
            return b == null ? err("Logro desconocido") : ok("result", st.badge(r.i("user_id"), b, false));
        }
        if (r.seg(1).equals("List")) {
            JsonArray a = new JsonArray();
            for (JsonObject b : st.badges.values()) a.add(st.badge(r.segInt(2), b, false));
            return ok("result", a);
        }
        JsonObject b = st.badges.get(r.segInt(3));
        return b == null || st.user(r.segInt(2)) == null ? err("Logro desconocido") : ok("result", st.badge(r.segInt(2), b, true));
    }

    // ---------------------------------------------------------------- G. social photos, rankings, uploads

    private Object social(Req r) {
        String b = r.seg(1);
        if (b.equals("sendfbfriends.php")) {
            JsonObject u = st.user(r.i("user_id"));
            if (u != null) u.addProperty("fb_token", r.p("access_token"));
            if (u != null) u.addProperty("fb_friends", "," + System.getProperty("fb.friends", "").replaceAll(":[^,]*", "") + ",");
            return "OK";
        }
        if (b.equals("RetoSubirFoto") || b.equals("SubirFoto")) {
            byte[] f = r.files.get("userfile");
            if (f == null) return "ERROR";
            String[] ids = name(r.fileNames.get("userfile"));
            int uid = r.i("user_id") > 0 ? r.i("user_id") : Store.toInt(ids[1]);
            if (st.user(uid) == null) return "ERROR";
            int mid = st.next();
            String path = "/fotos/" + mid + ".jpg";
            st.files.put("img" + path, f);
            st.media.put(mid, o("media_id", mid, "user_id", uid, "reto_id", Store.toInt(ids[0]), "prueba_id", Store.toInt(ids[2]),
                    "url", "@/img" + path, "time", Store.now(), "stamp", System.currentTimeMillis(), "seen", 0, "likes", new JsonArray(), "comments", new JsonArray()));
            st.award(uid, "foto", 1);
            return b.equals("SubirFoto") ? ok("media_id", mid) : "OK";
        }
        if (b.equals("video_iphone.php")) {
            byte[] f = r.files.get("userfile");
            String[] ids = name(f == null ? null : r.fileNames.get("userfile"));
            int uid = Store.toInt(ids[1]);
            if (f == null || st.user(uid) == null || !st.pruebas.containsKey(Store.toInt(ids[2]))) return "ERROR";
            String path = "files/videos/" + ids[0] + "-" + ids[1] + "-" + ids[2] + ".mp4";
            st.files.put(path, f);
            retos.part(uid, Store.toInt(ids[2])).addProperty("video", "@/" + path);
            retos.part(uid, Store.toInt(ids[2])).addProperty("location", r.p("lat") + "," + r.p("lon"));
            return "OK";
        }
        if (b.equals("Rankings")) {
            JsonArray a = new JsonArray();
            for (JsonObject re : st.retos.values())
                if (n(re, "oculto") == 0) a.add(o("titulo", "Ranking: " + s(re, "title"), "desc", s(re, "subtitle"), "url", "@/web/ranking/" + n(re, "id"), "img", s(re, "img")));
            a.add(o("titulo", "Ranking general", "desc", "Puntos de todos los jugadores", "url", "@/web/ranking/general", "img", "/retos/ranking.png"));
            return ok("result", a);
        }
        return media(r);
    }

    /** Upload names are "{reto_id}-{uid}-{prueba_id}.jpg". */
    private static String[] name(String file) {
        String[] p = (file == null ? "" : file.replaceAll("\\..*$", "")).split("-");
        return p.length >= 3 ? p : new String[]{"0", "0", "0"};
    }

    private Object media(Req r) {
        String f = r.p("func");
        int uid = r.i("user_id");
        if (f.equals("gallery2")) {
            List<JsonObject> l = new ArrayList<JsonObject>();
            for (JsonObject m : st.media.values())
                if (n(m, "reto_id") == r.i("reto_id") && n(m, "prueba_id") == r.i("prueba_id")
                        && (!r.p("filter").equals("friends") || st.isFriend(uid, n(m, "user_id")))) l.add(m);
            final boolean likes = r.p("filter").equals("likes") || r.p("filter").equals("populares");
            Collections.sort(l, new Comparator<JsonObject>() {
                public int compare(JsonObject x, JsonObject y) {
                    long a = likes ? arr(x, "likes").size() : x.get("stamp").getAsLong(), b = likes ? arr(y, "likes").size() : y.get("stamp").getAsLong();
                    return a == b ? n(y, "media_id") - n(x, "media_id") : b > a ? 1 : -1;
                }
            });
            JsonArray a = new JsonArray();
            for (JsonObject m : l) a.add(o("media_id", s(m, "media_id"), "img", s(m, "url")));
            return ok("result", a);
        }
        JsonObject m = st.media.get(r.i("media_id"));
        if (f.equals("uncomment")) {
            for (JsonObject mm : st.media.values()) {
                JsonArray cs = arr(mm, "comments");
                for (int i = 0; i < cs.size(); i++) {
                    JsonObject c = cs.get(i).getAsJsonObject();
                    if (n(c, "id") == r.i("id") && (n(c, "user_id") == uid || n(mm, "user_id") == uid)) {
                        cs.remove(i);
                        return "OK";
                    }
                }
            }
            return "ERROR";
        }
        if (m == null) return err("La foto ya no existe");
        JsonObject owner = st.user(n(m, "user_id"));
        JsonArray likes = m.getAsJsonArray("likes");
        if (f.equals("item")) {
            m.addProperty("seen", n(m, "seen") + 1);
            JsonArray cs = new JsonArray();
            for (JsonElement e : m.getAsJsonArray("comments")) {
                JsonObject c = e.getAsJsonObject(), cu = st.user(n(c, "user_id"));
                cs.add(o("username", s(cu, "username"), "image", s(cu, "urlimg").isEmpty() ? "0" : "1", "urlimg", img(cu), "comment", s(c, "comment"),
                        "time", s(c, "time"), "user_id", s(c, "user_id"), "id", s(c, "id")));
            }
            JsonObject p = st.pruebas.get(n(m, "prueba_id"));
            boolean own = n(m, "user_id") == uid;
            return ok("result", o("user_data", o("user_id", s(m, "user_id"), "username", s(owner, "username"), "urlimg", img(owner)),
                    "prueba_desc", p == null ? "" : s(p, "titulo"), "urlmedia", s(m, "url"), "seen", n(m, "seen"), "likes", likes.size(),
                    "liked", likes.contains(BackendServer.j(uid)) ? 1 : 0, "canlike", own ? 0 : 1, "canlike_msg", own ? "No puedes votar tu propia foto" : "",
                    "time", s(m, "time"), "comments", cs));
        }
        if (st.user(uid) == null) return err("Usuario desconocido");
        if (f.equals("comment")) {
            if (r.p("comment").trim().isEmpty()) return err("Escribe un comentario");
            int id = st.next();
            m.getAsJsonArray("comments").add(o("id", id, "user_id", uid, "comment", r.p("comment"), "time", Store.now()));
            if (n(m, "user_id") != uid)
                st.notify(n(m, "user_id"), 7, n(m, "reto_id") + "/" + n(m, "prueba_id"), s(st.user(uid), "username") + " ha comentado tu foto", img(st.user(uid)));
            return ok("result", o("id", id));
        }
        if (f.equals("like")) {
            if (n(m, "user_id") == uid || likes.contains(BackendServer.j(uid))) return "ERROR";
            likes.add(uid);
            st.notify(n(m, "user_id"), 7, n(m, "reto_id") + "/" + n(m, "prueba_id"), s(st.user(uid), "username") + " ha votado tu foto", img(st.user(uid)));
            return "OK";
        }
        if (f.equals("unlike")) return likes.remove(BackendServer.j(uid)) ? "OK" : "ERROR";
        if (f.equals("remove")) {
            if (n(m, "user_id") != uid) return err("Solo puedes borrar tus fotos");
            st.media.remove(n(m, "media_id"));
            return ok();
        }
        return err("Llamada desconocida: " + r.path);
    }

    // ---------------------------------------------------------------- H. content (vendor CMS), coupons

    private Object content(Req r) {
        String b = r.seg(1), c = r.seg(2);
        JsonObject d = st.content;
        if (r.seg(0).equals("MultiApi")) {
            JsonArray a = new JsonArray();
            for (JsonElement e : d.getAsJsonArray("cupones"))
                if (st.cupSet(r.segInt(4)).contains(n(e.getAsJsonObject(), "id"))) a.add(e);
            return ok("result", a);
        }
        int uid = b.equals("List") ? Store.toInt(r.seg(r.seg.length - 1)) : r.segInt(r.seg.length - 1);
        if (b.equals("Put") || b.equals("Del")) {
            if (st.user(r.segInt(4)) == null || recipe(r.seg(3)) == null) return err("Receta desconocida");
            Set<String> f = favs(r.segInt(4));
            if (b.equals("Put")) f.add(r.seg(3));
            else f.remove(r.seg(3));
            return ok();
        }
        if (b.equals("Get") && c.equals("Recetas")) {
            JsonArray a = new JsonArray();
            for (JsonElement e : d.getAsJsonArray("recetas"))
                if (n(e.getAsJsonObject(), "categoria") == r.segInt(3) || r.segInt(3) == 0) a.add(recipeFor(e.getAsJsonObject(), uid));
            return ok("result", a);
        }
        if (!b.equals("List")) return err("Llamada desconocida: " + r.path);
        JsonArray a = new JsonArray();
        if (c.equals("Recetas")) {
            for (JsonElement e : d.getAsJsonArray("recetas"))
                if (favs(uid).contains(s(e.getAsJsonObject(), "id"))) a.add(recipeFor(e.getAsJsonObject(), uid));
        } else if (c.equals("banners")) {
            a = d.getAsJsonArray("categorias");
        } else if (c.equals("noticias") || c.equals("concursantes") || c.equals("jurado")) {
            for (JsonElement e : d.getAsJsonArray(c)) a.add(o("informacion_elemento", e));
        } else if (c.equals("programas-completos") || c.equals("momentos") || c.equals("masterclasses")) {
            String tipo = c.equals("programas-completos") ? "programa" : c.substring(0, c.length() - (c.equals("momentos") ? 1 : 2));
            for (JsonElement e : d.getAsJsonArray("capitulos")) if (s(e.getAsJsonObject(), "tipo").equals(tipo)) a.add(e);
            // A section's promo banner (NotificacionEspecial keys), when the content names one for it.
            if (d.has("baneres") && d.getAsJsonObject("baneres").has(c)) return ok("result", a, "baner", d.getAsJsonObject("baneres").get(c));
        } else if (c.equals("fotogalerias")) {
            for (JsonElement e : d.getAsJsonArray("fotogalerias")) if (n(e.getAsJsonObject(), "galeria") == r.segInt(3)) a.add(e);
        } else if (c.equals("capturas")) {
            a = d.getAsJsonArray("capturas");
        } else if (c.equals("home")) {
            for (JsonElement e : d.getAsJsonArray("home")) a.add(homeItem(e.getAsJsonObject(), uid));
        } else return err("Sección desconocida: " + c);
        return ok("result", a);
    }

    /** Home cells: grid keys (id, titulo, imagen, tipo, orden, url) over the referenced item's own keys. */
    private JsonObject homeItem(JsonObject h, int uid) {
        String t = s(h, "tipo");
        JsonObject it = new JsonObject();
        String sec = t.equals("noticias") ? "noticias" : t.equals("recetas") ? "recetas" : t.equals("fotogalerias") ? "fotogalerias"
                : t.equals("programas") || t.equals("momentos") || t.equals("masterclasses") ? "capitulos" : null;
        if (sec != null && h.has("ref"))
            for (JsonElement e : st.content.getAsJsonArray(sec))
                if (s(e.getAsJsonObject(), "id").equals(s(h, "ref"))) it = sec.equals("recetas") ? recipeFor(e.getAsJsonObject(), uid) : e.getAsJsonObject().deepCopy();
        if (t.equals("reto") || t.equals("secondscreen")) {
            JsonObject re = st.retos.get(t.equals("reto") ? n(h, "ref") : st.directo);
            if (re != null) it = o("id", s(re, "id"), "titulo", s(re, "title"), "imagen", t.equals("reto") ? "@/img" + s(re, "img") : s(re, "img"));
        }
        if (!it.has("titulo")) it.addProperty("titulo", s(it, "title"));
        if (!it.has("imagen")) it.addProperty("imagen", s(it, "image"));
        for (java.util.Map.Entry<String, JsonElement> e : h.entrySet()) if (!e.getKey().equals("ref")) it.add(e.getKey(), e.getValue());
        if (!it.has("id")) it.addProperty("id", t + "-" + s(h, "orden"));
        return it;
    }

    private JsonObject recipe(String id) {
        for (JsonElement e : st.content.getAsJsonArray("recetas")) if (s(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject recipeFor(JsonObject rec, int uid) {
        JsonObject x = rec.deepCopy();
        x.addProperty("favourite", favs(uid).contains(s(rec, "id")) ? 1 : 0);
        return x;
    }

    private Set<String> favs(int uid) {
        Set<String> f = st.favs.get(uid);
        if (f == null) st.favs.put(uid, f = new HashSet<String>());
        return f;
    }
}
