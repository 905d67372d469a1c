/*
 * Shows in-app banners for incoming notification JSON and turns a tap on one into navigation. Each
 * DisplayToastSocket appends its text and JSON to two shared queues in WSChatObserver under the
 * UtilsSocket class lock. The "mostrandoCartel" preference marks whether a banner is on screen, so
 * only an arrival that finds it false starts mostrarCartel. A banner is inflated into the current
 * Activity and stays 6 seconds; then it is removed, the queue head is dropped and the next banner
 * follows 100 ms later. Tapping a banner hands its tipo and item id to
 * UtilsLauncher.lanzarActividad.
 */
package com.mibelia.tvimc.Utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Objects.NotificacionEspecial;
import com.mibelia.tvimc.Principal;
import com.mibelia.tvimc.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class UtilsSocket {

    private static ProgressDialog pd;
    /**
     * Must hold an Activity before any DisplayToastSocket is created: the settings field reads
     * preferences from it and mostrarCartel casts it to Activity. Banners appear in whichever
     * Activity it holds when they are displayed.
     */
    public static Context contextActual;
    private static SharedPreferences.Editor editor;

    /***
     * CLASE PARA HACER EL CUSTOM TOAST DE SOCKET Y ACCEDER A LA ACTIVICAD LANZADA
     **/
    public static class DisplayToastSocket {

        String mText;
        JSONObject jsonSocket;
        private boolean mostrandoCartel;
        private ImageView image;
        private int tipo;
        private String idReto;
        private String myID;
        private NotificacionEspecial noti;

        /**
         * Initialised from contextActual when the object is built, before the constructor body
         * runs.
         */
        private final SharedPreferences settings = contextActual.getSharedPreferences("preferences", Context.MODE_PRIVATE);


        /**
         * The two queues are parallel lists, with index 0 being the banner on screen or the next
         * to show. Both are changed together under the same lock so their entries stay paired.
         */
        public DisplayToastSocket(String text, JSONObject json) {
            editor = settings.edit();
            synchronized (UtilsSocket.class) {
                WSChatObserver.stackNotificaciones.add(json);
                WSChatObserver.stackNotificacionesTexto.add(text);
                /**SI NO SE ESTA MOSTRANDO AÚN NINGUN CARTEL**/
                if (!settings.getBoolean("mostrandoCartel", false)) {
                    editor.putBoolean("mostrandoCartel", true);
                    editor.commit();
                    mostrarCartel(WSChatObserver.stackNotificacionesTexto.get(0), WSChatObserver.stackNotificaciones.get(0));
                }
            }
        }

        private void mostrarCartel(final String texto, final JSONObject json) {

            ((Activity) contextActual).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editor.putBoolean("mostrandoCartel", true);
                    editor.commit();

                    // The banner is inflated with the window root as parent, so it is attached on
                    // top of the whole Activity and later removed from that same container.
                    final ViewGroup container = (ViewGroup) ((Activity) contextActual).getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
                    LayoutInflater inflater = ((Activity) contextActual).getLayoutInflater();
                    View layout = inflater.inflate(R.layout.custom_toast_socket, container);

                    TextView text = (TextView) layout.findViewById(R.id.toastText);
                    text.setText(texto);

                    final LinearLayout ll2 = (LinearLayout) layout.findViewById(R.id.toast_layout_root);
                    LinearLayout ll = (LinearLayout) layout.findViewById(R.id.ll);

                    image = (ImageView) layout.findViewById(R.id.toastImage1);

                    try {
                        String img;
                        // Payloads with an "aps" object take tipo, item_id and img from it;
                        // otherwise they come from the top level, preferring img_informacion over
                        // img when present.
                        if (!json.isNull("aps")) {
                            jsonSocket = json.getJSONObject("aps");
                            img = jsonSocket.getString("img");
                        } else {
                            jsonSocket = json;
                            if (!json.isNull("img_informacion")) {
                                img = jsonSocket.getString("img_informacion");
                            } else {
                                img = jsonSocket.getString("img");
                            }
                        }
                        tipo = jsonSocket.getInt("tipo");
                        idReto = jsonSocket.getString("item_id");

                        myID = contextActual.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userID", "Unknown user");


                        // An empty image name shows the bundled alert icon; otherwise the image is
                        // loaded from Utils.urlImage with memory and disk caching and a
                        // transparent placeholder.
                        if (!img.equals("")) {
                            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                    .cacheInMemory()
                                    .cacheOnDisc()
                                    .showStubImage(R.drawable.transparencia)
                                    .build();
                            ImageLoader.getInstance().displayImage(Utils.urlImage + img,
                                    image, options);
                        } else {
                            image.setImageResource(R.drawable.icon_alert_socket);
                        }

                    } catch (Exception e) {
                        // A missing key is only logged; tipo and idReto then keep the values they
                        // had, which are 0 and null on a fresh object.
                        e.printStackTrace();
                    }

                    ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap removes the banner at once but does not dequeue it; the
                            // 6-second timer still does that.
                            container.removeView(ll2);
                            NotificacionEspecial noti = new NotificacionEspecial();
                            noti.setTipo(tipo);
                            noti.setItem_id(idReto);
                            // The item id fills both item_id and id, and lanzarActividad branches
                            // on id.
                            noti.setId(idReto);

                            UtilsLauncher ul = new UtilsLauncher();
                            // The stored userID is passed as both myId and visitor_id, so a badge
                            // opened from here goes to the own-badge screen.
                            ul.lanzarActividad(noti, Principal.principalActivity, settings.getString("userID", "Unknown user"), settings.getString("userID", "Unknown user"));
                        }
                    });

                    final Animation logoMoveAnimation = AnimationUtils.loadAnimation(contextActual, R.anim.bounce_toast_socket);
                    ll2.startAnimation(logoMoveAnimation);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            container.removeView(ll2);

                            synchronized (UtilsSocket.class) {
                                WSChatObserver.stackNotificaciones.remove(0);
                                WSChatObserver.stackNotificacionesTexto.remove(0);

                                // The flag stays true while entries remain, so new arrivals keep
                                // queuing instead of starting a second banner.
                                editor.putBoolean("mostrandoCartel", WSChatObserver.stackNotificaciones.size() > 0);
                                editor.commit();
                            }

                            if (WSChatObserver.stackNotificaciones.size() > 0) {
                                // The sizes are checked again after the 100 ms delay, since the
                                // queues may have changed in the meantime.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (WSChatObserver.stackNotificacionesTexto.size() > 0 && WSChatObserver.stackNotificaciones.size() > 0)
                                            mostrarCartel(WSChatObserver.stackNotificacionesTexto.get(0), WSChatObserver.stackNotificaciones.get(0));
                                    }
                                }, 100);
                            }
                        }
                    }, 6000);
                }
            });
        }
    }
}
