/*
 * Part of the backend stand-in (see BackendServer): images under /img/ (and /img/hd/) — uploads
 * served back, otherwise placeholders drawn here as one solid shape (PNG, or JPEG for .jpg) —
 * audio/video under /files/, the web pages the app opens (terms, instructions, rankings, coupons,
 * HTML5 games) and the share host's short-link / Open Graph answers.
 */
package com.mibelia.tvimc.backend;

import com.google.gson.JsonObject;
import com.mibelia.tvimc.backend.BackendServer.Req;
import com.mibelia.tvimc.backend.BackendServer.Resp;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.mibelia.tvimc.backend.Store.d;
import static com.mibelia.tvimc.backend.Store.err;
import static com.mibelia.tvimc.backend.Store.n;
import static com.mibelia.tvimc.backend.Store.ok;
import static com.mibelia.tvimc.backend.Store.s;

class Media {
    private static final Map<String, byte[]> drawn = new HashMap<String, byte[]>();

    static Object handle(Store st, Req r) {
        String a = r.seg(0), path = r.path;
        if (a.equals("img") || a.equals("resources") || r.seg(1).equals("picture")) {
            String p = path.replaceFirst("^img/hd/", "img/");
            if (st.files.containsKey(p)) return Resp.bytes(st.files.get(p), p.endsWith(".png") ? "image/png" : "image/jpeg");
            return image(p);
        }
        if (a.equals("files")) {
            if (st.files.containsKey(path)) return Resp.bytes(st.files.get(path), path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
            if (path.matches(".*\\.(mp3|wav|m4a|aac)$")) return Resp.bytes(wav(), "audio/wav");
            if (path.matches(".*\\.(mp4|3gp)$")) return Resp.bytes(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 0, 1, 'i', 's', 'o', 'm', 'a', 'v', 'c', '1'}, "video/mp4");
            return Resp.text("Fichero desconocido", "text/plain");
        }
        if (a.equals("opengraph-MasterChef")) return share(st, r);
        if (a.equals("descargas.php")) return page("Descarga la app", "<p>Tu amigo (" + esc(s(st.user(r.i("id")), "username"))
                + ") te invita a jugar. Descarga la app del programa en tu tienda de aplicaciones.</p>");
        String b = r.seg(1);
        if (b.equals("condiciones")) return page("Condiciones de uso", "<p>Al usar la app aceptas participar en los retos con tus datos de usuario. "
                + "Puedes borrar tu cuenta desde las opciones.</p>");
        if (b.equals("instrucciones")) return page("Instrucciones", "<p>Hola " + esc(s(st.user(r.segInt(2)), "username"))
                + ". Apúntate a un reto, supera sus pruebas y suma puntos. Reta a tus amigos en los piques.</p>");
        if (b.equals("ranking")) return ranking(st, r.seg(2), r.i("prueba"));
        if (b.equals("cupon")) {
            for (com.google.gson.JsonElement e : st.content.getAsJsonArray("cupones"))
                if (n(e.getAsJsonObject(), "id") == r.segInt(2)) return page(s(e.getAsJsonObject(), "titulo"),
                        "<img src='@/img" + "/cupones/" + r.segInt(2) + ".png'><p>Código: TV" + (1000 + r.segInt(2)) + "</p>");
            return page("Cupón", "<p>Cupón desconocido</p>");
        }
        if (b.equals("html5")) return page("Juego", "<p id='p'>Puntos: 0</p><button onclick='n+=10;document.getElementById(\"p\").innerHTML=\"Puntos: \"+n'>+10</button>"
                + "<a href='#' onclick='location.search=\"?end&data=\"+encodeURIComponent(JSON.stringify({puntuacion:n,juego:" + r.segInt(2) + "}));return false'>Terminar</a>"
                + " <a href='?failgame'>Abandonar</a><script>var n=0,uid=0;function user_id(i){uid=i;}</script>");
        if (b.equals("share")) return page("Compartido", "<p>" + esc(r.p("texto")) + "</p>");
        return page(b.isEmpty() ? "Programa" : b, "<p>" + esc(path) + "</p>");
    }

    private static Resp page(String title, String body) {
        return Resp.text("<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + esc(title) + "</title></head><body><h1>" + esc(title)
                + "</h1>" + body + "</body></html>", "text/html; charset=UTF-8");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A reto's ranking (points earned in it, or one prueba's marks) or the general points ranking. */
    private static Resp ranking(final Store st, String id, int prueba) {
        final Map<Integer, Double> score = new HashMap<Integer, Double>();
        JsonObject re = st.retos.get(Store.toInt(id));
        for (Map.Entry<String, JsonObject> e : st.part.entrySet()) {
            String[] k = e.getKey().split("/");
            JsonObject p = st.pruebas.get(Store.toInt(k[1]));
            if (re == null || n(p, "reto_id") != n(re, "id") || prueba > 0 && n(p, "id") != prueba || !e.getValue().has("estado")) continue;
            double v = prueba > 0 ? d(e.getValue(), "mark") : n(e.getValue(), "puntos");
            Double old = score.get(Store.toInt(k[0]));
            score.put(Store.toInt(k[0]), (old == null ? 0 : old) + v);
        }
        if (re == null) for (JsonObject u : st.users.values()) score.put(n(u, "id"), (double) n(u, "points"));
        List<Integer> ids = new ArrayList<Integer>(score.keySet());
        Collections.sort(ids, new Comparator<Integer>() {
            public int compare(Integer x, Integer y) {
                return Double.compare(score.get(y), score.get(x));
            }
        });
        StringBuilder sb = new StringBuilder("<table>");
        int pos = 1;
        for (int uid : ids) sb.append("<tr><td>").append(pos++).append("</td><td>").append(esc(s(st.user(uid), "username")))
                .append("</td><td>").append(String.format("%.0f", score.get(uid))).append("</td></tr>");
        return page(re == null ? "Ranking general" : "Ranking: " + s(re, "title"), ids.isEmpty() ? "<p>Todavía no hay participantes</p>" : sb + "</table>");
    }

    /** Share host: {verb}/{object}/?md5|badge_id|media_id|reto_id|prueba_id=...(&twitter=1). */
    private static Object share(Store st, Req r) {
        String verb = r.seg(2), obj = r.seg(3), title, img;
        if (r.p.containsKey("md5") && st.piques.containsKey(r.p("md5"))) {
            JsonObject g = st.juegos.get(n(st.piques.get(r.p("md5")), "game"));
            title = "Pique de " + s(g, "name") + ": ¡" + ("ganar".equals(verb) ? "he ganado" : "perder".equals(verb) ? "he perdido" : "hemos empatado") + "!";
            img = "@/img" + s(g, "img");
        } else if (st.badges.containsKey(r.i("badge_id"))) {
            title = "He desbloqueado el logro " + s(st.badges.get(r.i("badge_id")), "name");
            img = "@/img" + s(st.badges.get(r.i("badge_id")), "img_big");
        } else if (st.media.containsKey(r.i("media_id"))) {
            title = "Mira mi foto";
            img = s(st.media.get(r.i("media_id")), "url");
        } else if (st.retos.containsKey(r.i("reto_id"))) {
            title = "Estoy jugando al reto " + s(st.retos.get(r.i("reto_id")), "title");
            img = "@/img" + s(st.retos.get(r.i("reto_id")), "img");
        } else if (st.pruebas.containsKey(r.i("prueba_id"))) {
            JsonObject p = st.pruebas.get(r.i("prueba_id"));
            title = ("usar".equals(verb) ? "¡Ayúdame con " : "Juega a ") + s(p, "titulo");
            img = "@/img/pruebas/" + s(p, "type") + ".png";
        } else return err("No se encuentra lo que quieres compartir");
        String url = "@/web/share/" + verb + "/" + obj + "?texto=" + enc(title) + "&user_id=" + r.p("user_id");
        if (r.p("twitter").equals("1")) return ok("url", url, "img", img, "title", title);
        return Resp.text("<!DOCTYPE html><html><head><meta charset='utf-8'><meta property='og:title' content='" + esc(title) + "'>"
                + "<meta property='og:image' content='" + img + "'><meta property='og:url' content='" + url + "'><meta property='og:type' content='"
                + verb + "_" + obj + "'></head><body>" + esc(title) + "</body></html>", "text/html; charset=UTF-8");
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** One solid shape on a plain background; colour and shape follow the path, the size its kind. */
    static synchronized Resp image(String path) {
        boolean jpg = path.matches("(?i).*\\.jpe?g$");
        byte[] b = drawn.get(path);
        if (b == null) {
            boolean tall = path.contains("splashes") || path.contains("fondo") || path.contains("quiz-bg");
            boolean wide = path.contains("banner") || path.contains("/retos/") || path.contains("capitulos") || path.contains("noticias");
            int w = tall ? 360 : wide ? 480 : 240, h = tall ? 640 : wide ? 270 : 240;
            int hash = path.replaceAll("\\.[a-z]+$", "").hashCode() & 0x7fffffff;
            float hue = (hash % 360) / 360f;
            BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = im.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.getHSBColor(hue, 0.25f, 0.97f));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.getHSBColor(hue, 0.75f, 0.55f));
            int s = Math.min(w, h) * 3 / 5, x = (w - s) / 2, y = (h - s) / 2;
            int shape = path.contains("userprofiles") || path.contains("picture") ? 0 : hash / 360 % 3;
            if (shape == 0) g.fillOval(x, y, s, s);
            else if (shape == 1) g.fillRect(x, y, s, s);
            else g.fillPolygon(new int[]{w / 2, x + s, x}, new int[]{y, y + s, y + s}, 3);
            g.dispose();
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                ImageIO.write(im, jpg ? "jpg" : "png", bo);
                b = bo.toByteArray();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            drawn.put(path, b);
        }
        return Resp.bytes(b, jpg ? "image/jpeg" : "image/png");
    }

    /** One second of silence, 8 kHz mono 8-bit WAV. */
    private static byte[] wav() {
        int n = 8000;
        byte[] b = new byte[44 + n];
        String h = "RIFF....WAVEfmt ";
        for (int i = 0; i < 16; i++) b[i] = (byte) h.charAt(i);
        int[] v = {36 + n, 16, 1 | 1 << 16, 8000, 8000, 1 | 8 << 16};
        int[] at = {4, 16, 20, 24, 28, 32};
        for (int i = 0; i < v.length; i++) for (int k = 0; k < 4; k++) b[at[i] + k] = (byte) (v[i] >> 8 * k);
        b[36] = 'd';
        b[37] = 'a';
        b[38] = 't';
        b[39] = 'a';
        for (int k = 0; k < 4; k++) b[40 + k] = (byte) (n >> 8 * k);
        for (int i = 44; i < b.length; i++) b[i] = (byte) 128;
        return b;
    }
}
