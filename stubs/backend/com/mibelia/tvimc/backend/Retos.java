/*
 * Part of the backend stand-in (see BackendServer): challenges ("retos") and their pruebas —
 * lists, detail, join, attempts, play and scoring, locks, live second-screen retos, the room
 * history, and the operator control calls (POST /operator/{action}) that drive a live broadcast.
 */
package com.mibelia.tvimc.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mibelia.tvimc.backend.BackendServer.Req;
import com.mibelia.tvimc.backend.BackendServer.Resp;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static com.mibelia.tvimc.backend.Store.arr;
import static com.mibelia.tvimc.backend.Store.d;
import static com.mibelia.tvimc.backend.Store.err;
import static com.mibelia.tvimc.backend.Store.n;
import static com.mibelia.tvimc.backend.Store.o;
import static com.mibelia.tvimc.backend.Store.ok;
import static com.mibelia.tvimc.backend.Store.s;

class Retos {
    final Store st;

    Retos(Store st) {
        this.st = st;
    }

    Object handle(Req r) {
        String a = r.seg(0), b = r.seg(1);
        if (a.equals("operator")) return operator(b, r);
        if (a.equals("Second_Screen")) {
            List<JsonObject> h = st.rooms.get(r.p("room"));
            return ok("mensajes", h == null ? new JsonArray() : BackendServer.arr(h));
        }
        int uid = r.i("user_id") > 0 ? r.i("user_id") : r.segInt(2);
        JsonObject re = st.retos.get(r.i("reto_id"));
        if (b.equals("Get")) {
            if (re == null || st.user(uid) == null) return err("Reto no disponible");
            return ok("result", detail(re, uid));
        }
        if (b.equals("List")) return list(r, st.user(r.segInt(2)));
        if (b.equals("NewRetoSocket")) {
            re = st.retos.get(r.segInt(2));
            return re == null || n(re, "oculto") == 1 ? err("Reto no disponible") : ok("reto_data", item(re, 0));
        }
        JsonObject p = st.pruebas.get(r.segInt(2));
        if (b.equals("DSCheck")) {
            if (p == null) return err("Prueba desconocida");
            return ok("locked", locked(p) ? 1 : 0, "msj_lock", msgLock(p), "desde", p.get("desde"), "hasta", p.get("hasta"));
        }
        if (b.equals("NewPruebaSocket")) {
            if (p == null || n(p, "abierta") == 0 && p.has("abierta")) return err("La prueba aún no está disponible");
            JsonArray a1 = new JsonArray();
            a1.add(accion(p, r.segInt(3)));
            return ok("prueba_data", a1);
        }
        if (b.equals("ComprobarDirecto")) {
            JsonObject live = st.retos.get(st.directo);
            return live == null || n(live, "cerrado") == 1 ? o("status", "ERROR", "texto", "Ahora no hay ningún programa en directo")
                    : ok("reto_id", st.directo);
        }
        if (b.equals("pruebas")) {
            p = st.pruebas.get(r.i("prueba_id"));
            if (st.user(uid) != null && !r.p("location").isEmpty()) st.user(uid).add("location", JsonParser.parseString(r.p("location")));
            JsonArray m = new JsonArray();
            for (JsonElement e : arr(p, "markers")) {
                JsonArray ll = new JsonArray();
                ll.add(e.getAsJsonArray().get(0).getAsDouble());
                ll.add(e.getAsJsonArray().get(1).getAsDouble());
                m.add(ll);
            }
            return m;
        }
        if (b.equals("AudioRecognition")) return audio(Store.toInt(r.p("user")));
        JsonObject u = st.user(uid);
        if (u == null) return err("Usuario desconocido");
        if (re == null) return err("Reto desconocido");
        if (b.equals("Join")) {
            if (joined(uid, n(re, "id"))) return ok();
            if (n(re, "cerrado") == 1) return err("El reto ya ha terminado");
            int cost = Math.abs(n(re, "puntos"));
            if (n(u, "points") < cost) return err("Necesitas " + cost + " puntos para apuntarte a este reto");
            st.addPoints(uid, -cost);
            join(uid, n(re, "id")).addProperty("apuntado", 1);
            return ok();
        }
        if (b.equals("Intent")) return intent(r, u, re);
        if (b.equals("Play")) return play(r, u, re);
        return err("Llamada desconocida: " + r.path);
    }

    // ---------------------------------------------------------------- state of a user in a reto

    JsonObject part(int uid, int pid) {
        JsonObject pt = st.part.get(uid + "/" + pid);
        if (pt == null) st.part.put(uid + "/" + pid, pt = o("intentos", n(st.pruebas.get(pid), "intentos"), "purchased", 0, "shared", 0));
        return pt;
    }

    private JsonObject join(int uid, int rid) {
        JsonObject j = st.joined.get(uid + "/" + rid);
        if (j == null) st.joined.put(uid + "/" + rid, j = o("apuntado", 0, "seguidor", 0));
        return j;
    }

    boolean joined(int uid, int rid) {
        return n(st.joined.get(uid + "/" + rid), "apuntado") == 1;
    }

    /** Pruebas shown: all of them, except in a live reto, where only those the operator opened. */
    List<JsonObject> visible(JsonObject re) {
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (JsonElement e : re.getAsJsonArray("pruebas"))
            if (!e.getAsJsonObject().has("abierta") || n(e.getAsJsonObject(), "abierta") == 1) l.add(e.getAsJsonObject());
        return l;
    }

    boolean locked(JsonObject p) {
        if (n(p, "canLock") == 0) return false;
        if (p.has("bloqueada")) return n(p, "bloqueada") == 1;
        long now = System.currentTimeMillis() / 1000;
        if (!p.has("desde")) return false;
        // As the app reads them (RetoDetailsAdap): desde < hasta bound the lock window; desde > hasta the open window hasta..desde.
        long desde = p.get("desde").getAsLong(), hasta = p.get("hasta").getAsLong();
        return desde < hasta ? now >= desde && now < hasta : now < hasta || now >= desde;
    }

    private String msgLock(JsonObject p) {
        String m = s(p.getAsJsonObject("data"), "msg_lock");
        return m.isEmpty() ? "Esta prueba está bloqueada por ahora" : m;
    }

    /** 0 playable, 1 passed, 2 expired, 3 not available, 4 failed, 5 awaiting validation. */
    int estado(int uid, JsonObject p) {
        JsonObject pt = st.part.get(uid + "/" + n(p, "id"));
        if (pt != null && pt.has("estado")) return n(pt, "estado");
        JsonObject re = st.retos.get(n(p, "reto_id"));
        if (n(re, "cerrado") == 1) return 2;
        if (locked(p) && !p.has("desde")) return 3; // a time window stays 0: the app counts it down (canLock, desde, hasta)
        if (n(re, "cadena") == 1) {
            List<JsonObject> v = visible(re);
            int i = v.indexOf(p);
            if (i > 0 && estado(uid, v.get(i - 1)) != 1 && estado(uid, v.get(i - 1)) != 5) return 3;
        }
        return 0;
    }

    boolean finished(JsonObject re, int uid) {
        boolean any4 = false;
        for (JsonObject p : visible(re)) {
            int e = estado(uid, p);
            any4 |= e == 4;
            if ((e == 0 || e == 3) && !(n(re, "cadena") == 1 && any4)) return false;
        }
        return n(re, "secondscreen") == 0 || n(re, "cerrado") == 1;
    }

    /** Marks the reto finished for the user once; all passed gives the coupon, points badge, notice. */
    private boolean finishIfDone(JsonObject re, int uid) {
        if (!finished(re, uid)) return false;
        JsonObject j = join(uid, n(re, "id"));
        if (n(j, "finalizado") == 1) return true;
        j.addProperty("finalizado", 1);
        boolean all = true;
        for (JsonObject p : visible(re)) all &= estado(uid, p) == 1;
        if (all) {
            if (n(re, "cupon") > 0) st.cupSet(uid).add(n(re, "cupon"));
            st.award(uid, "reto", 1);
            st.notify(uid, 0, s(re, "id"), "¡Has completado el reto " + s(re, "title") + "!", s(re, "img"));
        } else st.notify(uid, 0, s(re, "id"), "El reto " + s(re, "title") + " ha terminado", s(re, "img"));
        return true;
    }

    // ---------------------------------------------------------------- answers

    private JsonObject item(JsonObject re, int uid) {
        return o("reto_id", s(re, "id"), "title", s(re, "title"), "desc", s(re, "desc"), "img", s(re, "img"), "time", s(re, "time"),
                "subtitle", s(re, "subtitle"), "secondscreen", n(re, "secondscreen"), "brand", s(re, "brand"), "brand_id", n(re, "brand_id"));
    }

    private Object list(Req r, JsonObject u) {
        if (u == null) return err("Usuario desconocido");
        int uid = n(u, "id");
        u.addProperty("lat", r.p("lat"));
        u.addProperty("lon", r.p("lon"));
        u.addProperty("iso", r.p("iso"));
        boolean semana = r.seg(3).equals("semana"), recetas = r.seg(3).equals("recetas");
        JsonArray todos = new JsonArray(), participo = new JsonArray();
        int slide = -1;
        for (JsonObject re : st.retos.values()) {
            if (n(re, "oculto") == 1 || n(re, "semana") == (semana ? 0 : 1) || n(re, "recetas") == (recetas ? 0 : 1)) continue;
            if (!s(re, "pais").isEmpty() && !r.p("iso").isEmpty() && !s(re, "pais").equalsIgnoreCase(r.p("iso"))) continue;
            JsonObject it = item(re, uid);
            if (semana) {
                it.addProperty("bloqueado", n(re, "bloqueado"));
                it.addProperty("mensaje_bloqueo", n(re, "bloqueado") == 2 ? "Disponible la próxima semana" : "");
                if (slide < 0 && n(re, "bloqueado") != 2 && !finished(re, uid)) slide = todos.size();
            }
            if (!joined(uid, n(re, "id")) || !finished(re, uid)) todos.add(it);
            if (joined(uid, n(re, "id"))) participo.add(it);
        }
        JsonObject res = semana ? o("slide", Math.max(slide, 0), "todos", todos) : o("todos", todos, "participo", participo);
        return Resp.json(ok("result", res), true);
    }

    JsonObject detail(JsonObject re, int uid) {
        int rid = n(re, "id");
        JsonArray acc = new JsonArray();
        int status = 0, ganados = 0;
        for (JsonObject p : visible(re)) {
            acc.add(accion(p, uid));
            int e = estado(uid, p);
            // the win screen reads it from the page loaded before the last prueba: those still to play count as won
            ganados += e == 0 || e == 3 ? n(p, "puntos") : n(st.part.get(uid + "/" + n(p, "id")), "puntos");
            if (status == 0 && e == 0) status = acc.size();
        }
        boolean fin = joined(uid, rid) && finished(re, uid), apuntado = joined(uid, rid);
        boolean cupon = n(re, "cupon") > 0 && st.cupSet(uid).contains(n(re, "cupon"));
        JsonObject cartel = re.has("cartel") ? re.getAsJsonObject("cartel") : null;
        JsonArray carteles = arr(re, "carteles");
        int jugando = 0, fotos = 0;
        for (String k : st.joined.keySet()) if (k.endsWith("/" + rid) && n(st.joined.get(k), "apuntado") == 1) jugando++;
        for (JsonObject m : st.media.values()) if (n(m, "reto_id") == rid) fotos++;
        String t = s(re, "title");
        return o("id_reto", s(re, "id"), "title", t, "subtitle", s(re, "subtitle"), "brand", s(re, "brand"), "brand_id", n(re, "brand_id"),
                "tipo_reto", s(re, "tipo_reto").isEmpty() ? "general" : s(re, "tipo_reto"), "secondscreen", n(re, "secondscreen"),
                "usuario_apuntado", apuntado ? 1 : 0, "finalizado", fin ? 1 : 0, "usuario_seguidor", n(st.joined.get(uid + "/" + rid), "seguidor"),
                "cerrado", n(re, "cerrado"), "cartel_informacion", cartel != null && !apuntado ? 1 : 0, "data_informacion", cartel,
                "carteles_extras", carteles, "tiene_info_extra", carteles.size() > 0 ? 1 : 0, "desc", s(re, "desc"),
                "msgfin", "Has terminado el reto " + t, "img", s(re, "img"), "time", s(re, "time"), "msg_social", "He jugado al reto " + t,
                "puntos_msg", "" + ganados, "ipmsg", "", "lang", "pt", "msgfinRen", "Te has rendido en " + t,
                "puntos", n(re, "puntos"), "user_points", n(st.user(uid), "points"), "recurrencia", 0, "secreto", 0, "num_acciones", acc.size(),
                "canplay", n(re, "cerrado") == 1 || fin ? 0 : 1, "status", status, "respuesta", "@/web/ranking/" + rid,
                "ranking", "@/web/ranking/" + rid, "cupon", cupon ? "@/web/cupon/" + n(re, "cupon") : "",
                "NumUsuariosJugando", "" + jugando, "NumFotosMedia", "" + fotos, "hashtag", re.get("hashtag"), "urlfin", "@/web/ranking/" + rid,
                "msjFinOkTitulo", "¡Enhorabuena!", "msjFinOk", "Has superado " + t, "msjFinNoTitulo", "¡Vaya!", "msjFinNo", "No has superado " + t,
                "msjFinOKBoton", "Más juegos", "msjFinOkBotonTipo", cupon ? 4 : 0, "msjFinNoBoton", "Ver ranking", "msjFinNoBotonTipo", 6,
                "acciones", acc);
    }

    JsonObject accion(JsonObject p, int uid) {
        JsonObject pt = st.part.get(uid + "/" + n(p, "id"));
        JsonObject data = p.getAsJsonObject("data").deepCopy();
        if (n(p, "canLock") == 1) data.addProperty("msg_lock", msgLock(p));
        return o("img", "@/img/pruebas/" + s(p, "type") + ".png", "action_desc", s(p, "desc"), "titulo", s(p, "titulo"), "data", data,
                "prueba_id", n(p, "id"), "tipo", n(p, "tipo"), "ranking", "@/web/ranking/" + n(p, "reto_id") + "?prueba=" + n(p, "id"),
                "canValidate", n(p, "canValidate"), "canLock", n(p, "canLock"), "desde", p.get("desde"), "hasta", p.get("hasta"),
                "intentos", pt == null ? n(p, "intentos") : n(pt, "intentos"), "action_type", s(p, "type"), "t_intentos", n(p, "t_intentos"),
                "purchased", n(pt, "purchased"), "shared", n(pt, "shared"), "precio_intento", n(p, "precio"),
                "estado_prueba_usuario", estado(uid, p), "puntos_prueba", n(p, "puntos"));
    }

    // ---------------------------------------------------------------- attempts and play

    /** Spends an attempt (or buys one with points: gastar=1, or uses the lifeline: comodin=1). */
    private Object intent(Req r, JsonObject u, JsonObject re) {
        int uid = n(u, "id");
        JsonObject p = st.pruebas.get(r.i("prueba_id"));
        if (p == null || n(p, "reto_id") != n(re, "id") || !joined(uid, n(re, "id"))) return o("status", "ERROR_BUG", "why", "Datos del reto desactualizados");
        if (n(re, "cerrado") == 1 || n(join(uid, n(re, "id")), "finalizado") == 1) return o("status", "FINAL_ACABADA", "why", "El reto ya ha terminado");
        JsonObject pt = part(uid, n(p, "id"));
        if (r.i("comodin") == 1) {
            if (n(pt, "shared") == 1) return err("Ya has usado el comodín en esta prueba");
            pt.addProperty("shared", 1);
            return ok("intentos", n(pt, "intentos"));
        }
        if (r.i("gastar") == 1) {
            if (n(pt, "purchased") == 1) return err("Ya has comprado un intento en esta prueba");
            if (n(u, "points") < n(p, "precio")) return err("No tienes puntos suficientes");
            st.addPoints(uid, -n(p, "precio"));
            pt.addProperty("purchased", 1);
            return ok("intentos", n(pt, "intentos"));
        }
        if (estado(uid, p) == 3 || locked(p)) return err("Esta prueba aún no está disponible");
        if (n(p, "t_intentos") != 0) {
            if (n(pt, "intentos") > 0) pt.addProperty("intentos", n(pt, "intentos") - 1);
            else if (estado(uid, p) == 0) {
                pt.addProperty("estado", 4);
                finishIfDone(re, uid);
            }
        }
        return ok("intentos", n(pt, "intentos"));
    }

    private Object play(Req r, JsonObject u, JsonObject re) {
        int uid = n(u, "id");
        JsonObject params;
        try {
            params = JsonParser.parseString(r.p("params")).getAsJsonObject();
        } catch (Exception e) {
            return err("Resultado no válido");
        }
        JsonObject p = st.pruebas.get(n(params, "id_prueba"));
        if (p == null || n(p, "reto_id") != n(re, "id")) return err("Prueba desconocida");
        if (!joined(uid, n(re, "id"))) return err("No estás apuntado a este reto");
        if (n(re, "cerrado") == 1) return err("El reto ya ha terminado");
        if (locked(p)) return ok("finalizado", 0, "locked", 1, "msg_lock", msgLock(p));
        int e = estado(uid, p);
        if (e == 1 || e == 5) return err("Ya has superado esta prueba");
        if (e != 0) return err("Esta prueba no se puede jugar");
        JsonObject data = params.has("data") && params.get("data").isJsonObject() ? params.getAsJsonObject("data") : new JsonObject();
        JsonObject cfg = p.getAsJsonObject("data");
        String kind = s(cfg, "type");
        boolean abierta = s(params, "type").contains("abiert") || kind.contains("abiert");
        boolean libre = abierta || kind.equals("cuestionario") || kind.equals("validacion") || s(params, "type").startsWith("foto-");
        boolean verified = !data.has("verified") || data.get("verified").getAsBoolean();
        double mark = data.has("mark") ? d(data, "mark") : d(params, "mark");
        String why = null;
        if (!verified && !libre) why = "Respuesta incorrecta";
        if (!libre && arr(cfg, "respuestasm").size() > 0 && arr(data, "respuestas").size() > 0
                && !matches(arr(cfg, "respuestasm"), arr(data, "respuestas").get(0).getAsString())) why = "Respuesta incorrecta";
        for (String k : new String[]{"minimo", "puntos", "precision"})
            if (cfg.has(k) && (data.has("mark") || params.has("mark")) && mark < d(cfg, k)) why = "Necesitas al menos " + s(cfg, k) + " y has hecho " + s(params, "mark") + s(data, "mark");
        JsonObject pt = part(uid, n(p, "id"));
        if (why != null) {
            pt.addProperty("fallos", n(pt, "fallos") + 1);
            return err(why);
        }
        pt.add("params", params);
        if (data.has("respuestas")) pt.add("respuestas", data.get("respuestas"));
        if (data.has("mark") || params.has("mark")) pt.addProperty("mark", mark);
        boolean valida = n(p, "canValidate") == 1;
        pt.addProperty("estado", valida ? 5 : 1);
        int pts = valida || !verified ? 0 : n(p, "puntos");
        pt.addProperty("puntos", pts);
        st.addPoints(uid, pts);
        st.award(uid, "prueba", 1);
        boolean fin = finishIfDone(re, uid);
        JsonObject res = ok("finalizado", fin ? 1 : 0, "locked", 0, "puntos", pts);
        if (fin) for (JsonObject o2 : st.retos.values())
            if (n(o2, "oculto") == 0 && n(o2, "cerrado") == 0 && !joined(uid, n(o2, "id")) && n(o2, "semana") == n(re, "semana")) {
                res.addProperty("siguiente_reto", s(o2, "id"));
                break;
            }
        if (s(re, "tipo_reto").contains("final")) {
            int total = 0;
            for (JsonObject q : visible(re)) total += n(st.part.get(uid + "/" + n(q, "id")), "puntos");
            res.addProperty("resultadosFinal2", "Llevas " + total + " puntos en " + s(re, "title"));
        }
        return res;
    }

    private static String norm(String s) {
        return Normalizer.normalize(s.trim().toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    private static boolean matches(JsonArray accepted, String answer) {
        for (JsonElement e : accepted)
            if (e.isJsonArray() ? matches(e.getAsJsonArray(), answer) : norm(e.getAsString()).equals(norm(answer))) return true;
        return false;
    }

    /** Proposed audio-recognition call: the live reto's open pruebas the user has still to play. */
    private Object audio(int uid) {
        JsonObject live = st.retos.get(st.directo);
        JsonArray ev = new JsonArray();
        if (live != null && st.user(uid) != null)
            for (JsonObject p : visible(live))
                if (estado(uid, p) == 0) {
                    long left = p.has("hasta") ? p.get("hasta").getAsLong() - System.currentTimeMillis() / 1000 : 120;
                    ev.add(o("tipo_evento", "prueba", "tiempo_restante", left, "data", o("prueba_id", n(p, "id"),
                            "aps", o("img", "/pruebas/" + s(p, "type") + ".png", "data", o("titulo", s(p, "titulo"))))));
                }
        return ok("hay_contenido", ev.size() > 0 ? 1 : 0, "eventos", ev);
    }

    // ---------------------------------------------------------------- operator (live broadcast)

    private Set<Integer> audience(int rid) {
        Set<Integer> a = new LinkedHashSet<Integer>(st.ws.roomMembers("" + rid));
        for (String k : st.joined.keySet()) if (k.endsWith("/" + rid)) a.add(Store.toInt(k.split("/")[0]));
        return a;
    }

    private int push(Set<Integer> to, JsonObject msg) {
        int c = 0;
        for (int uid : to) c += st.ws.send(uid, msg);
        return c;
    }

    private JsonObject aps(String alert, Object itemId, Object img, int tipo, String titulo) {
        return o("alert", alert, "sound", "default", "item_id", itemId, "img", img, "tipo", tipo, "data", o("titulo", titulo));
    }

    /** POST /operator/{action}: directo, new_reto, new_prueba, cartel, validar, bloquear, desbloquear, finalizar, admin_msg, kick. */
    private Object operator(String action, Req r) {
        JsonObject p = st.pruebas.get(r.i("prueba_id"));
        JsonObject re = p != null ? st.retos.get(n(p, "reto_id")) : st.retos.get(r.i("reto_id"));
        int rid = n(re, "id");
        if (action.equals("directo")) {
            st.directo = re == null ? 0 : rid;
            return ok("directo", st.directo);
        }
        if (action.equals("admin_msg") || action.equals("kick")) {
            String room = r.p("room").isEmpty() ? "" + rid : r.p("room");
            if (action.equals("kick")) {
                st.kicked.add(room + "/" + r.i("user_id"));
                return ok("sent", st.ws.send(r.i("user_id"), o("func", "kickUser")));
            }
            JsonObject m = o("func", "msg_admin", "quitar_msg_admin", r.p("quitar").equals("1"), "img_small", "/userprofiles/admin.png",
                    "username", r.p("username").isEmpty() ? "Programa" : r.p("username"), "texto", r.p("texto"), "timestamp", System.currentTimeMillis());
            if (r.p("quitar").equals("1")) st.roomAdmin.remove(room);
            else st.roomAdmin.put(room, m);
            return ok("sent", push(new LinkedHashSet<Integer>(st.ws.roomMembers(room)), m));
        }
        if (re == null) return err("Reto o prueba desconocidos");
        if (action.equals("new_reto")) {
            re.addProperty("oculto", 0);
            int tipo = r.p("tipo").isEmpty() ? n(re, "semana") == 1 || n(re, "recetas") == 1 ? 4 : 0 : r.i("tipo");
            return ok("sent", push(st.ws.everyone(), o("func", "new_reto", "item_id", s(re, "id"),
                    "aps", aps("Nuevo reto: " + s(re, "title"), s(re, "id"), s(re, "img"), tipo, s(re, "title")))));
        }
        if (action.equals("finalizar")) {
            re.addProperty("cerrado", 1);
            for (String k : new ArrayList<String>(st.joined.keySet())) if (k.endsWith("/" + rid)) finishIfDone(re, Store.toInt(k.split("/")[0]));
            return ok("sent", push(audience(rid), o("func", "finaliza_reto", "aps", o("alert", "El reto " + s(re, "title") + " ha terminado", "item_id", s(re, "id")))));
        }
        if (action.equals("cartel")) {
            JsonObject c = o("titulo_informacion", r.p("titulo"), "texto_informacion", r.p("texto"), "img_informacion", r.p("img"),
                    "tipo_informacion", r.p("tipo").isEmpty() ? "0" : r.p("tipo"), "url_informacion", r.p("url"));
            JsonArray cs = arr(re, "carteles");
            cs.add(c);
            re.add("carteles", cs);
            JsonObject m = c.deepCopy();
            m.addProperty("func", "cartel_socket");
            m.addProperty("item_id", s(re, "id"));
            m.addProperty("tipo", 0);
            m.addProperty("img", r.p("img"));
            return ok("sent", push(audience(rid), m));
        }
        if (p == null) return err("Prueba desconocida");
        int pid = n(p, "id");
        if (action.equals("new_prueba")) {
            p.addProperty("abierta", 1);
            return ok("sent", push(audience(rid), o("func", "new_prueba", "reto_id", s(re, "id"), "prueba_id", "" + pid,
                    "aps", aps("Nueva prueba: " + s(p, "titulo"), s(re, "id"), "/pruebas/" + s(p, "type") + ".png", 0, s(p, "titulo")))));
        }
        if (action.equals("bloquear") || action.equals("desbloquear")) {
            boolean lock = action.equals("bloquear");
            p.addProperty("canLock", 1);
            p.addProperty("bloqueada", lock ? 1 : 0);
            JsonObject m = o("func", lock ? "bloqueo_prueba" : "desbloqueo_prueba", "prueba_id", "" + pid,
                    "aps", o("alert", (lock ? "Se ha bloqueado " : "Ya puedes jugar ") + s(p, "titulo")));
            m.addProperty(lock ? "item_id" : "reto_id", s(re, "id"));
            return ok("sent", push(audience(rid), m));
        }
        if (action.equals("validar")) {
            int c = 0;
            for (String k : st.part.keySet()) {
                JsonObject pt = st.part.get(k);
                if (!k.endsWith("/" + pid) || n(pt, "estado") != 5) continue;
                int uid = Store.toInt(k.split("/")[0]);
                JsonArray ans = arr(pt, "respuestas");
                String rc = s(p.getAsJsonObject("data"), "respuesta_correcta");
                boolean good = r.p("resultado").isEmpty() ? rc.isEmpty() || ans.size() == 0 || ans.get(0).getAsString().equals("" + (Store.toInt(rc) - 1))
                        : r.p("resultado").equals("1");
                pt.addProperty("estado", good ? 1 : 4);
                if (good) {
                    pt.addProperty("puntos", n(p, "puntos"));
                    st.addPoints(uid, n(p, "puntos"));
                }
                finishIfDone(re, uid);
                st.notify(uid, 0, s(re, "id"), (good ? "Prueba validada: " : "Prueba no superada: ") + s(p, "titulo"), s(re, "img"));
                c += st.ws.send(uid, o("func", "validacion_socket", "item_id", s(re, "id"), "prueba_id", "" + pid, "resultado_validacion", good ? "1" : "4",
                        "titulo_informacion", good ? "¡Correcto!" : "¡Vaya!", "texto_informacion", (good ? "Has superado " : "No has superado ") + s(p, "titulo"),
                        "img_informacion", "", "tipo_informacion", "0", "url_informacion", ""));
            }
            return ok("sent", c);
        }
        return err("Acción desconocida: " + action);
    }
}
