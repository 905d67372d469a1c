/*
 * Turns a NotificacionEspecial into navigation. lanzarActividad branches on its tipo and does one
 * of three things: switches the main screen to the games section, starts an Activity directly, or
 * first fetches data from the server. Reto and group-reto loads run GetReto or GetJuego with this
 * object as the RetoInterface, so their result comes back through retosRecieve or
 * retosRecieveError, which use the pd and myContext set by lanzarActividad. Badge and pique loads
 * run the nested AsyncTasks, which GET one JSON line, parse it with leerDatosBad or
 * leerDatosPique, and then open the matching screen or show a toast. Every loader shows a progress
 * dialog while waiting, unless the Activity is finishing.
 */
package com.mibelia.tvimc.Utilities;

import android.content.Context;
import android.net.Uri;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Badges;
import com.mibelia.tvimc.BadgesDetails;
import com.mibelia.tvimc.BadgesDetailsAmigo;
import com.mibelia.tvimc.ChatGeneral;
import com.mibelia.tvimc.Compartir;
import com.mibelia.tvimc.Conections.GetJuego;
import com.mibelia.tvimc.Conections.GetReto;
import com.mibelia.tvimc.MibeliaApplication;
import com.mibelia.tvimc.Interfaces.RetoInterface;
import com.mibelia.tvimc.JuegosTitlesFragment;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.Badget;
import com.mibelia.tvimc.Objects.JuegoPique;
import com.mibelia.tvimc.Objects.NotificacionEspecial;
import com.mibelia.tvimc.Objects.Pique;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Piques;
import com.mibelia.tvimc.Principal;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Retodetails;
import com.mibelia.tvimc.SocialFotos;
import com.mibelia.tvimc.Versus;
import com.mibelia.tvimc.WebViewNews;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class UtilsLauncher implements RetoInterface {
    /**
     * Loading dialog for the reto and group-reto branch; it is created in lanzarActividad and
     * dismissed by whichever RetoInterface callback fires.
     */
    private ProgressDialog pd;
    /**
     * Reason text from the server's last non-OK pique reply, set by leerDatosPique and shown by
     * getPique.onPostExecute; being static, it is shared by every instance and task.
     */
    private static String why;
    /**
     * Activity from the latest lanzarActividad call; the RetoInterface callbacks use it to dismiss
     * the dialog, show toasts and start Retodetails.
     */
    private Activity myContext;
    /**
     * Static and reassigned on each lanzarActividad call from the caller's "preferences" file.
     */
    private static SharedPreferences settings;
    private static SharedPreferences.Editor editor;
    private int tipo;

    /**
     * The tipo checks are independent ifs on one value, so at most one branch runs, and tipo
     * values other than 0, 1, 3, 4, 5, 7, 8 and 9 do nothing. For retos, piques and badges, an id
     * of null or "0" means no specific item and falls back to a general screen.
     */
    public void lanzarActividad(NotificacionEspecial actividad, Activity context, String myId, final String visitor_id) {
        settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        editor = settings.edit();
        myContext = context;
        tipo = actividad.getTipo();
        //RETOS
        if (tipo == 0 || tipo == 4) {/*RETO Y RETO GRUPO*/
            // Created for every reto or group-reto notification, but shown only when a specific
            // item is fetched below; the callbacks check isShowing before dismissing it.
            pd = new ProgressDialog(context);
            pd.setMessage(context.getResources().getString(R.string.cargando_reto));

            if (actividad.getId() != null) {/*COMPROBAMOS QUE LINK VIENE*/
                // With no specific reto, both tipos open the games section through the static
                // Principal.principalActivity, which must already be set.
                if (actividad.getId().equals("0")) {
                    if (tipo == 0) {
                        Principal.principalActivity.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS.ordinal(), -1);
                    } else {
                        Principal.principalActivity.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS.ordinal(), -1);
                    }
                } else {
                    // Shown only while the Activity is alive; its content is then replaced with
                    // custom_progressdialog and the loading text is put into its txt_progres view.
                    if (!context.isFinishing() && pd != null) {
                        pd.show();
                        pd.setContentView(R.layout.custom_progressdialog);
                        TextView tv = (TextView) pd.findViewById(R.id.txt_progres);
                        tv.setText(context.getResources().getString(R.string.cargando_reto));
                    }
                    // tipo 0 loads a single reto with GetReto and tipo 4 a group one with
                    // GetJuego; both report back through this object's RetoInterface methods.
                    if (tipo == 0) {
                        GetReto<RetoInterface> myTask = new GetReto<>(this, context, actividad.getId(), myId);
                        myTask.execute();
                    } else {
                        GetJuego<RetoInterface> myTask = new GetJuego<>(this, context, actividad.getId(), myId);
                        myTask.execute();
                    }
                }
            } else {
                if (tipo == 0) {
                    Principal.principalActivity.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS.ordinal(), -1);
                } else {
                    Principal.principalActivity.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS.ordinal(), -1);
                }
            }
        }
        //PIQUE
        if (tipo == 1) {
            // Set before navigating so the games section starts at position 1; the pique itself is
            // loaded on top only when an id is given.
            JuegosTitlesFragment.initialPosition = 1;
            Principal.principalActivity.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS.ordinal(), -1);
            if (actividad.getId() != null && !actividad.getId().equals("0")) {
                // For piques, the notification id is the pique's md5, which is passed on to the
                // pique/Info request.
                launchPique(context, myId, actividad.getId(), visitor_id);
            }
        }
        //BADGES
        if (tipo == 3) {
            if (actividad.getId() == null || actividad.getId().equals("0")) {
                // With no badge id, the badge list opens for the stored userID, or for the literal
                // "no user" if none is saved.
                context.startActivity(new Intent(context, Badges.class).putExtra("id", settings.getString("userID", "no user")));
            } else {
                launchBadget(context, myId, visitor_id, actividad.getId());
            }
        }
        //FOTO PUBLICA
        if (tipo == 7 && actividad.getId() != null) {
            // The id must hold a reto id and a prueba id separated by a slash; for example, "12/5"
            // gives reto_id "12" and prueba_id "5".
            String[] separated = actividad.getId().split("/");
            context.startActivity(new Intent(context, SocialFotos.class).putExtra("reto_id", separated[0]).putExtra("prueba_id", separated[1]));
        }
        //WEB VIEW
        if (tipo == 5) {
            if (actividad.getTipo() == 5) {
                // The id is used as a URL that already has a query string, since the user id is
                // appended with "&": an id ending "?n=3" with userID 42 becomes
                // "...?n=3&user_id=42". When no userID is stored, user_id=0 is used.
                context.startActivity(new Intent(context, WebViewNews.class).putExtra("url", actividad.getId() + "&user_id=" + settings.getString("userID", "0")));
            }
        }
        //COMPARTIR
        if (tipo == 8) {
            // The share screen gets the reto currently held by the application object and is
            // started for result with request code 0, so the calling Activity receives the outcome
            // in onActivityResult.
            RetoPremio reto=((MibeliaApplication)context.getApplication()).getReto(context);
            context.startActivityForResult(new Intent(context, Compartir.class).putExtra("object", reto), 0);
        }
        //CHAT GENERAL
        if (tipo == 9) {
            context.startActivity(new Intent(context, ChatGeneral.class));
        }
    }

    /**
     * Posts to the main looper because getBadges creates and shows its ProgressDialog in its
     * constructor, and an AsyncTask has to be executed from the UI thread.
     */
    private static void launchBadget(final Activity context, final String myId, final String visitor_id, final String id) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                getBadges nBadges = new getBadges(context, myId, visitor_id, id);
                nBadges.execute();
            }
        });
    }

    /**
     * Fetches one badge and opens its detail screen. The dialog is shown at construction, the
     * request runs in doInBackground, and onPostExecute picks the screen and dismisses the dialog.
     */
    public static class getBadges extends AsyncTask<Void, Void, Void> {
        private Activity context;
        private ProgressDialog pd;
        private String badge_id;
        private String myId;
        private String visitor_id;
        /**
         * Result of doInBackground, read in onPostExecute; null means the request or the parsing
         * failed, or the server did not answer OK.
         */
        Badget badget = null;

        public getBadges(Activity context, String myId, String visitor_id, String badge_id) {
            this.context = context;
            this.myId = myId;
            this.badge_id = badge_id;
            this.visitor_id = visitor_id;
            pd = new ProgressDialog(context);
            pd.setMessage(context.getResources().getString(R.string.cargando));
            // The dialog is not shown on a finishing Activity, but the object still exists; this
            // is why onPostExecute wraps dismiss in a try.
            if (!context.isFinishing()) {
                pd.show();
                pd.setContentView(R.layout.custom_progressdialog);
                TextView tv = (TextView) pd.findViewById(R.id.txt_progres);
                tv.setText(context.getResources().getString(R.string.cargando));
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (badget != null) {
                // Equal ids mean the badge belongs to the viewer, so the own-badge screen opens;
                // otherwise the friend's version opens. Both receive the parsed Badget and its id.
                if (myId.equals(visitor_id)) {
                    context.startActivity(new Intent(context, BadgesDetails.class).putExtra("badget",
                            badget).putExtra("badge_id", badget.getId()));
                } else {
                    context.startActivity(new Intent(context, BadgesDetailsAmigo.class).putExtra("badget",
                            badget).putExtra("badge_id", badget.getId()));
                }
            } else {
                if (!context.isFinishing())
                    Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
            try {
                // Exceptions from dismissing, for instance when the window is already gone, are
                // ignored.
                pd.dismiss();
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // myId is URL-encoded but badge_id is inserted as it is; the path ends with the
                // "es" language segment.
                HttpGet get = new HttpGet(Utils.url + "masterchef_portugal/api/v/14/badge/Get/" + Uri.encode(myId) + "/" +
                        badge_id + "/es");
                HttpResponse res = HttpClientFactory.sharedInstance(context.getApplicationContext()).execute(
                        get);
                BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
                // Only the first line of the body is read, so the reply is expected to be
                // single-line JSON.
                String json = buf.readLine();
                buf.close();
                badget = leerDatosBad(json);
            } catch (Exception e) {
                e.printStackTrace();
                // A network or read failure becomes null, so onPostExecute shows the error toast.
                badget = null;
            }
            return null;
        }
    }

    /**
     * Returns a Badget only for status "OK"; any other status, missing key or parse error gives
     * null.
     */
    private static Badget leerDatosBad(String sjson) {

        Badget badget = null;

        String img = "";
        String img_gran = "";
        String name = "";
        int progres = 0;
        int state = 0;
        int max_state = 0;
        String[] desc;
        String id = "";

        JSONObject json = null;
        try {
            json = new JSONObject(sjson);

            if (json.getString("status").equals("OK")) {
                // result is read as a string and parsed again, which works whether the server
                // sends it as a nested object or as an encoded JSON string.
                JSONObject json1 = new JSONObject(json.getString("result"));

                img_gran = json1.getString("img_big");

                name = json1.getString("name");
                img = json1.getString("img");
                progres = json1.getInt("progress");
                state = json1.getInt("state");
                max_state = json1.getInt("max_state");
                id = json1.getString("badge_id");
                // desc gets one slot per state but never fewer than one, so desc[0] always exists.
                // max_state 0 gives length 1; max_state 3 gives length 3, with only desc[0] filled
                // and the rest null.
                if (max_state == 0) {
                    desc = new String[max_state + 1];
                } else {
                    desc = new String[max_state];
                }
                desc[0] = json1.getString("desc");
                badget = new Badget(img, desc, name, progres, state, max_state, id,"",img_gran);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return badget;
    }

    /**
     * Unlike launchBadget, this does not post to the main looper, so it must be called on the UI
     * thread, where onPreExecute then shows the dialog.
     */
    private static void launchPique(final Activity context, final String myId, final String md5, final String visitor_id) {
        getPique pique = new getPique(context, myId, md5, visitor_id);
        pique.execute();
    }

    /**
     * Loads one pique by md5 and opens Versus; the pique is handed over through the static
     * Piques.piqueGeneral rather than an Intent extra.
     */
    public static class getPique extends AsyncTask<Void, Void, Void> {
        private Activity context;
        private ProgressDialog pd;
        private String md5;
        private String myId;
        private String visitor_id;
        private Pique pique;

        public getPique(Activity context, String myId, String md5, String visitor_id) {
            this.context = context;
            this.myId = myId;
            this.md5 = md5;
            this.visitor_id = visitor_id;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setMessage(context.getResources().getString(R.string.cargando));
            // The dialog is shown only while the Activity is not finishing; the dismiss in
            // onPostExecute also checks isShowing.
            if (!context.isFinishing() && pd != null) {
                pd.show();
                pd.setContentView(R.layout.custom_progressdialog);
                TextView tv = (TextView) pd.findViewById(R.id.txt_progres);
                tv.setText(context.getResources().getString(R.string.cargando));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The path is visitor_id, then md5, then myId, none of them encoded.
                HttpGet get = new HttpGet(Utils.url + "masterchef_portugal/api/v/14/pique/Info/" + visitor_id + "/" +
                        md5 + "/" + myId);
                HttpResponse res = HttpClientFactory.sharedInstance(context.getApplicationContext()).execute(
                        get);
                BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
                // The first line is parsed before the reader is closed; on a non-OK reply
                // leerDatosPique returns null and sets why.
                pique = leerDatosPique(buf.readLine(), md5);
                buf.close();
            } catch (Exception e) {
                e.printStackTrace();
                pique = null;
            }
            // Piques.piqueGeneral is assigned before Versus starts so that screen can read it;
            // this runs on the background thread, before onPostExecute dismisses the dialog.
            if (pique != null) {
                Piques.piqueGeneral = pique;
                Intent i = new Intent(context, Versus.class);
                context.startActivity(i);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (pique == null) {
                // why holds the server's reason when the reply was not OK; when parsing failed it
                // was cleared, so the generic error text is shown.
                Toast.makeText(context, why != null ? why : context.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
            try {
                if (pd != null && pd.isShowing()) pd.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds a Pique with its game, the current user and the friend from an OK reply. Counters
     * that arrive as strings go through Integer.parseInt, so a non-numeric value throws and ends
     * in null. user_id is read as an int and turned into text, while friend_id is read as a
     * string.
     */
    private static Pique leerDatosPique(String sjson, String md5) {
        Pique pique = null;
        Amigo user;
        Amigo friend;
        JuegoPique juego;
        JSONObject json = null;
        try {
            json = new JSONObject(sjson);

            if (json.getString("status").equals("OK")) {
                JSONObject json1 = new JSONObject(json.getString("result"));
                pique = new Pique(md5);

                pique.setFriend_status(json1.getInt("friend_status"));
                pique.setUser_status(json1.getInt("user_status"));
                pique.setPoints(json1.getString("points"));
                pique.setMd5(md5);
                pique.setGame_status(json1.getString("user_result"));
                pique.setFriend_mark(json1.getString("friend_mark"));
                pique.setUser_mark(json1.getString("user_mark"));
                pique.setIntentos(json1.getInt("intentos"));

                juego = new JuegoPique(json1.getString("game_id"));
                juego.setImagen(json1.getString("game_img"));
                juego.setNombre(json1.getString("game_name"));
                juego.setTipo(json1.getString("game_type"));

                pique.setJuego(juego);

                user = new Amigo("" + json1.getInt("user_id"));
                user.setVictorias(Integer.parseInt(json1.getString("victorias_user")));
                user.setDerrotas(Integer.parseInt(json1.getString("derrotas_user")));
                user.setPuntos(Integer.parseInt(json1.getString("user_points")));
                user.setNombre(json1.getString("username"));
                user.setImage(json1.getString("user_image"));

                pique.setUsers(user);

                friend = new Amigo(json1.getString("friend_id"));
                friend.setPuntos(Integer.parseInt(json1.getString("friend_points")));
                friend.setVictorias(Integer.parseInt(json1.getString("victorias_friend")));
                friend.setDerrotas(Integer.parseInt(json1.getString("derrotas_friend")));
                friend.setNombre(json1.getString("friend_name"));
                friend.setImage(json1.getString("friend_img"));
                pique.setAmigo(friend);
            } else {
                // The server's reason is kept in the static why for getPique's toast.
                why = json.getString("why");
                pique = null;
            }
        } catch (Exception e) {
            // Clearing why makes the toast fall back to the generic error text.
            why = null;
            pique = null;
        }
        return pique;
    }

    @Override
    public void retosRecieve(RetoPremio reto) {
        if (pd != null && pd.isShowing() && !myContext.isFinishing()) {
            pd.dismiss();
        }
        editor = myContext.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        if (reto != null) {
            //RETO ACTIVO PARA PONERLO EN EL DETAIL DE RETO
            Intent i = new Intent(myContext, Retodetails.class);
            ((MibeliaApplication)myContext.getApplication()).setReto(reto,myContext);
            myContext.startActivity(i);
            // Applies the slide-in and scale animations to this transition; it has to follow
            // startActivity directly.
            myContext.overridePendingTransition(R.anim.push_right_in,R.anim.scale_abajo);
        }
    }

    @Override
    public void retosRecieveError() {
        if (pd != null && pd.isShowing() && !myContext.isFinishing()) {
            pd.dismiss();
        }
        Toast.makeText(myContext, myContext.getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
    }
}
