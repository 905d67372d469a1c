/*
 * Runs one prueba (test) of a reto (challenge) that the application holds, as a base activity that
 * concrete game screens extend. A subclass sets the prueba's estado and calls endReto. A passed
 * result sends endRetoValues to the server through ChangeStatusTask, and the changeStatus reply
 * updates the reto's pruebas and shows a result dialog. A failed result shows a dialog offering
 * repeat, exit, comodin, gastar or give-up buttons, chosen from the prueba type and its remaining
 * intentos. The button handlers call QuitarIntentosReto and report the outcome through the static
 * callback. For non-sequential retos, continuing checks off the main thread whether the next
 * prueba is locked and then starts that prueba's activity by class name.
 */
package com.mibelia.tvimc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Conections.QuitarIntentosReto;
import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Interfaces.ChangeStatusInterface;
import com.mibelia.tvimc.Interfaces.QuitarIntentosRetoInterface;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Retos.ChangeStatusTask;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public abstract class RetoGenerico extends ActivityChatABS implements
        ChangeStatusInterface {
    /**
     * Taken from MibeliaApplication in onCreate. Its pruebas array is changed in place as states
     * and intentos change, so other screens that read the same reto object see these changes.
     */
    private RetoPremio reto;
    /**
     * estadoAct is the index of the current prueba in reto.getPruebas(): changeStatus sets it and
     * sigue advances it. locked comes from a successful changeStatus reply; when it is 1,
     * changeStatus closes the activity.
     */
    private int estadoAct, locked;
    /**
     * why holds the reason from a failed changeStatus reply, tipo the data "type" of the prueba,
     * why_pru the lock message for the next prueba from comprobarLocked, and msg_lock the lock
     * message from changeStatus.
     */
    private String why, tipo, why_pru, msg_lock;

    private LinearLayout ll_intentos;
    /**
     * Progress dialog that is replaced in several places (crearClicks, onActivityResult,
     * comprobarLockedAs.onPreExecute). The server callbacks dismiss whichever instance the field
     * holds when they run.
     */
    private VVProgressFragmentDialog pd;

    /**
     * Built by crearClicks, which endReto calls before any popup, so crearPopUp always receives
     * listeners that exist. They read fields at click time, not values captured when they were
     * built.
     */
    private View.OnClickListener clickOkNoSuperado, clickOkSuperado,
            clickRepetir, clickComodin, clickRendirse, clickGastar;
    protected Prueba prueba;
    /**
     * Result dialog most recently built by crearPopUp; the button handlers dismiss it before or
     * after leaving.
     */
    private Dialog alertDialog;
    /**
     * continuo is written by comprobarLockedAs on its background thread and read by sigue from
     * onPostExecute, which runs after doInBackground.
     */
    private boolean finalizadoReto, continuo;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables touch
     * views on that thread; used to run UI changes 500 ms late.
     */
    final Handler mHandler = new Handler();

    /**
     * builder confirms leaving while intentos remain; builder2 confirms leaving when none remain,
     * which also gives up the prueba.
     */
    private AlertDialog.Builder builder, builder2;

    /**
     * Private "preferences" file; this class writes only the "intentosPrueba" key, which mirrors
     * the current prueba's intentos.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    /**
     * photo_reto view of the latest popup. changeStatus posts an icon change 500 ms ahead and then
     * builds its popup at once, so by the time the runnable runs, img points to that new popup's
     * view.
     */
    private ImageView img;

    @Override
    public void onCreate(Bundle icicle) {
        // Prepares preferences, the progress dialog and the two exit dialogs before loading the
        // reto; if the application has no reto, the activity closes at once.
        super.onCreate(icicle);
        getSupportActionBar().hide();
        settings = getSharedPreferences("preferences",
                android.content.Context.MODE_PRIVATE);
        editor = settings.edit();
        pd = new VVProgressFragmentDialog();
        pd.setText(R.string.cargando);
        builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.salir))
                .setCancelable(false).setPositiveButton((getResources().getString(R.string.si)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Leaving with intentos still left only closes the screen; no server call and no
                // change to the prueba.
                RetoGenerico.this.finish();
            }
        }).setNegativeButton(
                getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder2 = new AlertDialog.Builder(this);
        builder2.setTitle(getResources().getString(R.string.salir))
                .setCancelable(false).setPositiveButton((getResources().getString(R.string.si)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Non-sequential retos drop intentos to 0 locally and in preferences. Sequential
                // retos first ask the server through QuitarIntentosReto and close only on success;
                // on failure a toast shows the server's reason and the screen stays open.
                if (reto.getSecuencial() != 1) {
                    for (int i = 0; i < reto.getPruebas().length; i++) {
                        if (reto.getPruebas()[i].getPrueba_id() == prueba
                                .getPrueba_id()) {
                            prueba.setIntentos(0);
                            reto.getPruebas()[i].setIntentos(0);
                            editor.putInt("intentosPrueba", 0);
                            editor.commit();
                            break;
                        }
                    }
                    finish();

                } else {
                    // Arguments are the context, prueba id, reto id parsed with Integer.parseInt
                    // (which throws if it is not numeric), two int flags, the prueba and the reply
                    // callback. The flags are (0,0) here, (0,1) in clickGastar and (1,0) after a
                    // comodin.
                    final AsyncTask<Void, Void, Void> myTask = new QuitarIntentosReto(
                            getApplicationContext(), prueba.getPrueba_id(), Integer.parseInt(prueba.getReto_id()), 0, 0, prueba, new QuitarIntentosRetoInterface() {
                        @Override
                        public void resQuitarIntentos(boolean res, String status, String why) {
                            if (pd != null)
                                pd.dismiss();
                            if (res) {
                                for (int i = 0; i < reto.getPruebas().length; i++) {
                                    if (reto.getPruebas()[i].getPrueba_id() == prueba
                                            .getPrueba_id()) {
                                        // On success the prueba is marked with user state 4, both
                                        // in the reto's array and in the local copy.
                                        reto.getPruebas()[i]
                                                .setPrueba_estado_usuario(4);
                                        prueba.setPrueba_estado_usuario(4);
                                        break;
                                    }
                                }
                                if (alertDialog != null)
                                    alertDialog.dismiss();
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), why,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    // The progress dialog is shown before the task runs; cancelling it cancels the
                    // task, so no reply arrives.
                    pd.show(getSupportFragmentManager(), "pd");
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            myTask.cancel(true);
                        }
                    });
                    myTask.execute();
                }

            }
        }).setNegativeButton(
                getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        reto = ((MibeliaApplication) getApplication()).getReto(this);
        if (reto != null) {
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                // The launching intent must carry a Prueba under "prueba". endReto and
                // onBackPressed read prueba without a null check.
                prueba = (Prueba) bundle.get("prueba");

            }
        } else {
            this.finish();
        }
    }

    /**
     * Callback used by updateIntentos.
     */
    public interface RetoGenericoUpdateIntentos {
        void updateIntentosCallback(boolean result);
    }

    /**
     * Values sent through RetoGenericoInterface. FINISH follows a passed or final prueba,
     * FINISHNOSUPERA an exit after failing, and REPETIR a granted retry, comodin or gastar.
     */
    public enum EndRetoResultState {
        FINISH, FINISHNOSUPERA, REPETIR, ERROR
    }

    public interface RetoGenericoInterface {
        void endRetoWithState(EndRetoResultState state, Object data);
    }

    /**
     * Static, so it is shared by every RetoGenerico instance. Each endReto call overwrites it, and
     * the handlers read it when a button is pressed.
     */
    public static RetoGenericoInterface callback;

    /**
     * Entry point a subclass calls when its game ends, with prueba's estado already set; an
     * INDEFENIDO estado throws. NORMAL pruebas go straight to the server when passed, and
     * otherwise show repetir/sal. For example, a NORMAL prueba with NO_SUPERADO gets a two-button
     * popup with clickRepetir and clickOkNoSuperado.
     */
    public void endReto(RetoGenericoInterface c) throws Exception {

        RetoGenerico.callback = c;
        this.crearClicks();
        if (prueba.getEstado() == Prueba.estadoPrueba.INDEFENIDO) {
            throw new Exception("DEBES INDICAR EL ESTADO,SUPERA O NO SUPERADO");
        } else if (prueba.getTipo() == Prueba.tipoPrueba.NORMAL) {
            // SUPERADO_ABIERTO counts as passed here; changeStatus later shows it with the
            // failure-style layout.
            if (prueba.getEstado() == Prueba.estadoPrueba.SUPERADO || prueba.getEstado() == Prueba.estadoPrueba.SUPERADO_ABIERTO) {
                (new ChangeStatusTask<ChangeStatusInterface>(this, this,
                        prueba.getReto_id(), 0, "", endRetoValues().toString())).execute();
            } else {
                String[] names = {
                        getResources().getString(R.string.repetir),
                        getResources().getString(R.string.sal)
                };
                crearPopUp(2, names, false, clickRepetir,
                        clickOkNoSuperado, null);
            }
        } else {
            // Only the non-NORMAL path rejects a null callback before any dialog is built.
            if (callback == null)
                throw new Exception("LA CALLBACK ES NULL");

            logicTask();
        }

    }

    /**
     * The subclass supplies its result as JSON; it is sent as a string by ChangeStatusTask.
     */
    public abstract JSONObject endRetoValues();

    @Override
    public void onBackPressed() {
        // NORMAL pruebas leave at once. The others ask first, with a message and outcome that
        // depend on whether any intentos remain.
        if (prueba.getTipo() != Prueba.tipoPrueba.NORMAL) {
            if (prueba.getIntentos() > 0) {
                builder.setMessage(getResources().getString(R.string.perder_intento));
                builder.create().show();
            } else {
                builder2.setMessage(getResources().getString(R.string.perder_juego));
                builder2.create().show();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Picks the popup for a non-NORMAL prueba. If it failed with intentos left, the popup offers
     * comodin (only for an unspent COMODIN), repetir and sal. With no intentos left it offers
     * comodin/rendirse, rendirse/gastar (for an unspent GASTAR) or rendirse alone. Example: a
     * GASTAR prueba with 0 intentos and gastar unspent shows rendirse then gastar. Any estado
     * other than NO_SUPERADO goes to ChangeStatusTask.
     */
    private void logicTask() {
        if (prueba.getEstado() == Prueba.estadoPrueba.NO_SUPERADO) {
            if (prueba.getIntentos() > 0) {
                if (prueba.getTipo() == Prueba.tipoPrueba.COMODIN
                        && !prueba.isComodinGastado()) {
                    String[] names = {
                            getResources().getString(R.string.comodin),
                            getResources().getString(R.string.repetir),
                            getResources().getString(R.string.sal)
                    };
                    crearPopUp(3, names, false, clickComodin, clickRepetir, clickOkNoSuperado);
                } else {
                    String[] names = {
                            getResources().getString(R.string.repetir),
                            getResources().getString(R.string.sal)
                    };
                    crearPopUp(2, names, false, clickRepetir, clickOkNoSuperado, null);
                }
            } else {
                if (prueba.getTipo() == Prueba.tipoPrueba.COMODIN
                        && !prueba.isComodinGastado()) {
                    String[] names = {
                            getResources().getString(R.string.comodin),
                            getResources().getString(R.string.rendirse)
                    };
                    crearPopUp(2, names, false, clickComodin,
                            clickRendirse, null);
                } else if (prueba.getTipo() == Prueba.tipoPrueba.GASTAR
                        && !prueba.isGastarGastado()) {
                    String[] names = {
                            getResources().getString(R.string.rendirse),
                            getResources().getString(R.string.gastar)
                    };
                    crearPopUp(2, names, false, clickRendirse, clickGastar, null);
                } else {
                    String[] names = {
                            getResources().getString(R.string.rendirse)
                    };
                    crearPopUp(1, names, false, clickRendirse, null, null);
                }

            }
        } else {
            (new ChangeStatusTask<ChangeStatusInterface>(this, this,
                    prueba.getReto_id(), 0, "", endRetoValues().toString())).execute();
        }
    }

    /**
     * botonesActiv 1 or 2 shows that many buttons; any other value shows three, so names must hold
     * at least as many entries as shown buttons. nota true shows the success text and the data's
     * "nota". False shows no_superado, "notano" and the life-lost animation.
     */
    private void crearPopUp(int botonesActiv, String[] names, boolean nota,
                            View.OnClickListener click1, View.OnClickListener click2,
                            View.OnClickListener click3) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_alertdialog_final_reto,
                (ViewGroup) findViewById(R.id.layout_root));

        final TextView resultado = (TextView) layout
                .findViewById(R.id.resultado);
        TextView tx = (TextView) layout.findViewById(R.id.titulo);
        tx.setText(getApplicationContext().getResources().getString(R.string.que_quieres));
        final ImageView vida = (ImageView) layout.findViewById(R.id.vida);
        ll_intentos = (LinearLayout) layout.findViewById(R.id.ll_intentos);
        final TextView txIntentos = (TextView) layout
                .findViewById(R.id.intentos);
        // Shows intentos+1 first; for non-NORMAL failures, the delayed runnable then shows
        // intentos and a broken life. With 2 intentos the counter goes from 3 to 2, so the count
        // appears to drop by one.
        txIntentos.setText("" + (prueba.getIntentos() + 1));

        if (prueba.getTipo() == Prueba.tipoPrueba.NORMAL) {
            ll_intentos.setVisibility(View.GONE);
        } else {
            if (nota) {
                ll_intentos.setVisibility(View.GONE);
            } else {
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        txIntentos.setText("" + prueba.getIntentos());
                        vida.setImageResource(R.drawable.vida_rota);
                    }
                }, 500);
            }
        }

        img = (ImageView) layout.findViewById(R.id.photo_reto);
        // Missing JSON keys throw here and the exception is dropped, so the title may keep the
        // que_quieres text or the result text may already be set.
        try {
            if (nota) {
                JSONObject json = prueba.getData();
                if (!json.isNull("type")) {
                    // The data "type" chooses the success text: "validacion" gets
                    // prueba_esperando, "cuestionario" a literal text, and any other or absent
                    // type gets superado.
                    if (json.getString("type").equals("validacion")) {
                        resultado.setText(R.string.prueba_esperando);
                    } else if (json.getString("type").equals("cuestionario")) {
                        resultado.setText("Feito");
                    } else {
                        resultado.setText(R.string.superado);
                    }
                } else {
                    resultado.setText(R.string.superado);
                }
                if (prueba.getPuntuacion() != null) {
                    // When a puntuacion exists, it is prepended directly to the note text, with no
                    // separator.
                    tx.setText(prueba.getPuntuacion()
                            + prueba.getData().getString("nota"));
                } else {
                    tx.setText(prueba.getData().getString("nota"));
                }
            } else {
                resultado.setText(R.string.no_superado);
                if (prueba.getPuntuacion() != null) {
                    tx.setText(prueba.getPuntuacion()
                            + prueba.getData().getString("notano"));
                } else {
                    tx.setText(prueba.getData().getString("notano"));
                }
            }
        } catch (Exception e) {

        }

        // Not cancelable and with a transparent background, so it closes only when a button
        // handler dismisses it.
        alertDialog = new Dialog(this);
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.CustomAlertDialogPruebaFin;
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        alertDialog.setCancelable(false);
        alertDialog.setContentView(layout);

        Button boton1 = (Button) layout.findViewById(R.id.boton1);
        Button boton2 = (Button) layout.findViewById(R.id.boton2);
        Button boton3 = (Button) layout.findViewById(R.id.boton3);

        // Shown buttons take their labels from names in order; case 1 and case 2 also recolour the
        // last shown button.
        switch (botonesActiv) {
            case 1:
                boton2.setVisibility(View.GONE);
                boton3.setVisibility(View.GONE);
                boton1.setText(names[0]);
                boton1.setBackgroundColor(getResources().getColor(R.color.barra));
                break;
            case 2:
                boton3.setVisibility(View.GONE);
                boton1.setText(names[0]);
                boton2.setText(names[1]);
                boton2.setBackgroundColor(getResources().getColor(R.color.boton_000000_alpha_70));
                break;
            default:
                boton1.setText(names[0]);
                boton2.setText(names[1]);
                boton3.setText(names[2]);
                boton3.setBackgroundColor(getResources().getColor(
                        R.color.boton_000000_alpha_70));
                break;
        }

        // Buttons are styled by their label: a label equal to compartir or comodin gets the
        // highlighted background. boton1 also gets the vida_blanco icon at half size and 75 dp of
        // left padding, and any other boton1 is centred with no icon.
        if (boton1.getText().equals(
                getResources().getString(R.string.compartir))
                || boton1.getText().equals(
                getResources().getString(R.string.comodin))) {
            boton1.setBackgroundResource(R.drawable.boton_notafin_general);
            boton1.setTextColor(Color.WHITE);
            Drawable drawable = getResources().getDrawable(
                    R.drawable.vida_blanco);
            // setCompoundDrawables uses the drawable's own bounds, set here to half its intrinsic
            // size. getDrawable returns the wrapped drawable, so the icon drawn is the original
            // drawable.
            drawable.setBounds(0, 0,
                    (int) (drawable.getIntrinsicWidth() * 0.5),
                    (int) (drawable.getIntrinsicHeight() * 0.5));
            ScaleDrawable sd = new ScaleDrawable(drawable, 0, 1.0f, 1.0f);
            boton1.setCompoundDrawables(sd.getDrawable(), null, null, null);
            boton1.setPadding((int) (Utils.DpitoPixel(75,
                    getApplicationContext())), 0, 0, 0);

        } else {
            boton1.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
            boton1.setCompoundDrawables(null, null, null, null);
        }

        // else-if, so boton3 is checked for highlighting only when boton2 is not highlighted.
        if (boton2.getText().equals(
                getResources().getString(R.string.compartir))
                || boton2.getText().equals(
                getResources().getString(R.string.comodin))) {
            boton2.setBackgroundResource(R.drawable.boton_notafin_general);
            boton2.setTextColor(Color.WHITE);
        } else if (boton3.getText().equals(
                getResources().getString(R.string.compartir))
                || boton3.getText().equals(
                getResources().getString(R.string.comodin))) {
            boton3.setBackgroundResource(R.drawable.boton_notafin_general);
            boton3.setTextColor(Color.WHITE);
        }

        // The gastar label gains the price and the puntos word; with a price of 50 it reads
        // "<gastar> 50 <puntos>".
        if (boton2.getText().equals(getResources().getString(R.string.gastar))) {
            boton2.setBackgroundResource(R.drawable.boton_notafin_general);
            boton2.setTextColor(Color.WHITE);
            boton2.setText(boton2.getText() + " " + prueba.getPrecio_gastar()
                    + " " + getResources().getString(R.string.puntos));
        }
        if (boton1.getText().equals(
                getResources().getString(R.string.continuar))) {
            boton1.setBackgroundResource(R.drawable.boton_notafin_general);
        }

        // Hidden buttons get the null listeners passed in.
        boton1.setOnClickListener(click1);
        boton2.setOnClickListener(click2);
        boton3.setOnClickListener(click3);
        alertDialog.show();
    }

    @Override
    public void changeStatus(JSONObject json, boolean result, boolean finalizaReto, String SiguienteReto, String msg_final) {

        this.finalizadoReto = finalizaReto;
        this.reto.setSiguiente_reto(SiguienteReto);
        this.reto.setMsg_final(msg_final);

        this.reto.setUsuario_apuntado(1);


        try {
            if (result) {
                this.locked = json.getInt("locked");

                if (this.locked == 1) {
                    msg_lock = json.getString("msg_lock");
                }

            } else {

                why = json.getString("why");

            }

        } catch (Exception e) {

        }

        // On success and not locked, the prueba's user state becomes 5 when it can be validated
        // and 1 otherwise, and estadoAct records its index for the continue handlers.
        if (result) {
            if (locked != 1) {
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            JSONObject js = prueba.getData();
                            tipo = js.getString("type");
                        } catch (Exception e) {
                            tipo = "";
                        }
                        // If prueba data has no "type", tipo becomes empty and the superada icon
                        // is used.
                        if (tipo.equals("validacion")) {
                            img.setImageResource(R.drawable.icon_esperando);
                        } else {
                            img.setImageResource(R.drawable.icon_superada);
                        }

                    }
                }, 500);

                String[] names = {getResources().getString(R.string.continuar)};

                for (int i = 0; i < reto.getPruebas().length; i++) {
                    if (reto.getPruebas()[i].getPrueba_id() == prueba
                            .getPrueba_id()) {
                        if (prueba.getCanValidate() == 1) {
                            reto.getPruebas()[i].setPrueba_estado_usuario(5);
                            estadoAct = i;
                            prueba.setPrueba_estado_usuario(5);
                        } else {

                            reto.getPruebas()[i].setPrueba_estado_usuario(1);
                            estadoAct = i;
                            prueba.setPrueba_estado_usuario(1);
                        }
                        break;
                    }
                }

                // With secuencial 0 and the challenge not finished, the following prueba gets user
                // state 0, when there is one (the last prueba may be played before the others).
                if (reto.getSecuencial() == 0) {
                    if (!finalizaReto && estadoAct + 1 < reto.getPruebas().length) {
                        reto.getPruebas()[estadoAct + 1]
                                .setPrueba_estado_usuario(0);
                    }
                }


                // SUPERADO_ABIERTO uses the nota=false layout: the no_superado text, the "notano"
                // note and the intentos animation. Other estados get the success layout.
                if (prueba.getEstado() == Prueba.estadoPrueba.SUPERADO_ABIERTO) {
                    crearPopUp(1, names, false, clickOkSuperado, null, null);
                } else {
                    crearPopUp(1, names, true, clickOkSuperado, null, null);
                }
            } else {
                // A locked reply closes the screen and shows msg_lock.
                finish();
                Toast.makeText(getApplicationContext(), msg_lock,
                        Toast.LENGTH_LONG).show();
            }

        } else {

            // A failed reply shows the server's why and closes the screen.
            Toast.makeText(getApplicationContext(), why, Toast.LENGTH_LONG)
                    .show();

            finish();

        }
    }

    /**
     * Reports true right away on the calling thread, with no server call.
     */
    public static void updateIntentos(RetoGenericoUpdateIntentos callback) {
        boolean res = true;
        callback.updateIntentosCallback(res);
    }

    /**
     * A game whose pictures cannot be loaded closes its loading dialog, shows an error and closes.
     */
    protected void errorCarga(ProgressDialog dialog) {
        dialog.dismiss();
        // The toast is skipped if the activity is already finishing; finish runs either way.
        if (!isFinishing()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * Called by endReto and again after a cancelled comodin. It replaces pd and every listener, so
     * later popups use the new instances.
     */
    public void crearClicks() {
        pd = new VVProgressFragmentDialog();
        pd.setText(R.string.cargando);
        clickOkNoSuperado = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only reports FINISHNOSUPERA and closes the dialog; closing the screen is left to
                // the callback.
                callback.endRetoWithState(
                        EndRetoResultState.FINISHNOSUPERA, null);
                alertDialog.dismiss();
            }
        };

        clickRepetir = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Non-NORMAL repeats cost an attempt on the server first. On success intentos drop
                // by one for each reto entry whose id matches, the count is saved to preferences,
                // and REPETIR is sent. NORMAL repeats send REPETIR at once.
                if (prueba.getTipo() != Prueba.tipoPrueba.NORMAL) {
                    final AsyncTask<Void, Void, Void> myTask = new QuitarIntentosReto(
                            getApplicationContext(), prueba.getPrueba_id(), Integer.parseInt(prueba.getReto_id()), 0, 0, prueba, new QuitarIntentosRetoInterface() {
                        @Override
                        public void resQuitarIntentos(boolean res, String status, String why) {
                            if (pd != null)
                                pd.dismiss();
                            if (res) {
                                for (int i = 0; i < reto.getPruebas().length; i++) {
                                    if (reto.getPruebas()[i].getPrueba_id() == prueba
                                            .getPrueba_id()) {
                                        prueba.setIntentos(prueba.getIntentos() - 1);
                                        editor.putInt("intentosPrueba",
                                                prueba.getIntentos());
                                        editor.commit();
                                    }
                                }
                                callback.endRetoWithState(
                                        EndRetoResultState.REPETIR, null);
                                alertDialog.dismiss();
                            } else {
                                Toast.makeText(getApplicationContext(), why,
                                        Toast.LENGTH_LONG).show();

                            }
                        }
                    });
                    pd.show(getSupportFragmentManager(), "pd");
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            myTask.cancel(true);
                        }
                    });
                    myTask.execute();

                } else {
                    callback.endRetoWithState(EndRetoResultState.REPETIR,
                            null);
                    alertDialog.dismiss();
                }
            }
        };

        // Sequential retos send FINISH with a "finaliza" result when changeStatus marked the reto
        // finished, and otherwise just close. Non-sequential retos continue while a next prueba
        // exists: with 3 pruebas and estadoAct 1, 2 < 3 launches index 2; with estadoAct 2 the
        // reto finishes. Both non-sequential branches clear "intentosPrueba".
        clickOkSuperado = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (reto.getSecuencial() == 1) {
                    if (finalizadoReto) {
                        reto.setAcabado(1);
                        callback.endRetoWithState(
                                EndRetoResultState.FINISH, null);
                        setResult(RESULT_OK,
                                new Intent().putExtra("finaliza", true));
                        alertDialog.dismiss();
                    } else {
                        reto.setAcabado(0);
                        alertDialog.dismiss();
                        finish();
                    }
                } else {

                    if (estadoAct + 1 < reto.getPruebas().length) {
                        reto.setAcabado(0);
                        lanzarSiguiente();

                    } else {
                        reto.setAcabado(1);
                        setResult(RESULT_OK,
                                new Intent().putExtra("finaliza", true));
                        callback.endRetoWithState(
                                EndRetoResultState.FINISH, null);
                        alertDialog.dismiss();
                    }
                    editor.remove("intentosPrueba");
                    editor.commit();
                }
            }
        };

        // The comodin is marked spent before Compartir opens (request 1); onActivityResult
        // restores it if that screen is cancelled.
        clickComodin = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                prueba.setComodinGastado(true);
                startActivityForResult(
                        new Intent(RetoGenerico.this, Compartir.class)
                                .putExtra("object", prueba)
                                .putExtra("ayuda", true), 1);

            }
        };

        // Same give-up logic as the builder2 exit button, and it also dismisses the result dialog.
        clickRendirse = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (reto.getSecuencial() != 1) {
                    for (int i = 0; i < reto.getPruebas().length; i++) {
                        if (reto.getPruebas()[i].getPrueba_id() == prueba
                                .getPrueba_id()) {
                            prueba.setIntentos(0);
                            reto.getPruebas()[i].setIntentos(0);
                            editor.putInt("intentosPrueba", 0);
                            editor.commit();
                            break;
                        }
                    }
                    alertDialog.dismiss();
                    finish();

                } else {
                    final AsyncTask<Void, Void, Void> myTask = new QuitarIntentosReto(
                            getApplicationContext(), prueba.getPrueba_id(), Integer.parseInt(prueba.getReto_id()), 0, 0, prueba, new QuitarIntentosRetoInterface() {
                        @Override
                        public void resQuitarIntentos(boolean res, String status, String why) {
                            if (pd != null)
                                pd.dismiss();
                            if (res) {
                                for (int i = 0; i < reto.getPruebas().length; i++) {
                                    if (reto.getPruebas()[i].getPrueba_id() == prueba
                                            .getPrueba_id()) {
                                        reto.getPruebas()[i]
                                                .setPrueba_estado_usuario(4);
                                        prueba.setPrueba_estado_usuario(4);
                                        break;
                                    }
                                }

                                alertDialog.dismiss();
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), why,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    pd.show(getSupportFragmentManager(), "pd");
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            myTask.cancel(true);
                        }
                    });
                    myTask.execute();
                }

            }
        };

        // Uses flags (0,1). On success gastar is marked spent and REPETIR is sent, so logicTask
        // will not offer gastar again for this prueba.
        clickGastar = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final AsyncTask<Void, Void, Void> myTask = new QuitarIntentosReto(
                        getApplicationContext(), prueba.getPrueba_id(), Integer.parseInt(prueba.getReto_id()), 0, 1, prueba, new QuitarIntentosRetoInterface() {
                    @Override
                    public void resQuitarIntentos(boolean res, String status, String why) {
                        if (pd != null)
                            pd.dismiss();
                        if (res) {
                            prueba.setGastarGastado(true);
                            callback.endRetoWithState(
                                    EndRetoResultState.REPETIR, null);
                            alertDialog.dismiss();
                        } else {
                            Toast.makeText(getApplicationContext(), why,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
                pd.show(getSupportFragmentManager(), "pd");
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        myTask.cancel(true);
                    }
                });
                myTask.execute();

            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    // A further prueba is launched while one exists; otherwise the reto is
                    // reported finished.
                    if (estadoAct + 1 < reto.getPruebas().length) {
                        lanzarSiguiente();
                    } else {
                        callback.endRetoWithState(EndRetoResultState.FINISH,
                                null);
                    }
                    break;
                case 1:
                    pd = new VVProgressFragmentDialog();
                    pd.setText(R.string.cargando);
                    pd.show(getSupportFragmentManager(), "pd");
                    ((new QuitarIntentosReto(getApplicationContext(), prueba
                            .getPrueba_id(), Integer.parseInt(prueba.getReto_id()), 1, 0, prueba, new QuitarIntentosRetoInterface() {
                        @Override
                        public void resQuitarIntentos(boolean res, String status, String why) {
                            if (pd != null)
                                pd.dismiss();
                            if (res) {
                                callback.endRetoWithState(
                                        EndRetoResultState.REPETIR, null);
                            } else {
                                Toast.makeText(getApplicationContext(), why,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    })))
                            .execute();
                    break;
            }
        } else {
            switch (requestCode) {
                case 0:
                    if (estadoAct + 1 < reto.getPruebas().length) {
                        lanzarSiguiente();
                    } else {
                        callback.endRetoWithState(EndRetoResultState.FINISH,
                                null);
                    }
                    break;
                case 1:
                    prueba.setComodinGastado(false);
                    crearClicks();
                    logicTask();
                    break;
            }
        }
    }

    /**
     * The lock check runs on a background thread; sigue runs after it on the main thread.
     */
    private void lanzarSiguiente() {
        new comprobarLockedAs().execute();
    }

    /**
     * Runs on the background thread. Only the first line of the reply is parsed as JSON. It
     * returns true only for status "OK" with locked not equal to 1. A locked reply stores msj_lock
     * in why_pru, and a network or parse error returns false, leaving why_pru unchanged.
     */
    private boolean comprobarLocked() {
        boolean continuo = false;
        try {
            // Requires estadoAct+1 to be a valid index, which callers check before calling
            // lanzarSiguiente.
            HttpGet get = new HttpGet(Utils.url
                    + "masterchef_portugal/api/v/14/reto/DSCheck/"
                    + reto.getPruebas()[estadoAct + 1].getPrueba_id());
            HttpResponse res = HttpClientFactory
                    .sharedInstance(getApplicationContext()).execute(get);
            BufferedReader buf = new BufferedReader(new InputStreamReader(res
                    .getEntity().getContent()));
            JSONObject json = new JSONObject(buf.readLine());
            if (json.getString("status").equals("OK")) {
                if (json.getInt("locked") == 1) {
                    this.why_pru = json.getString("msj_lock");
                } else {
                    continuo = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return continuo;
    }

    /**
     * Advances estadoAct and prueba to the next entry, then resolves its activity from tiporeto: a
     * tiporeto "Abc" loads getPackageName()+".Retos.RetoAbc". A missing class throws and is caught
     * silently, after pd is shown and estadoAct has moved.
     */
    private void sigue() {
        if (continuo) {
            try {
                pd.setText(R.string.cargando);
                pd.show(getSupportFragmentManager(), "pd");
                estadoAct++;
                prueba = reto.getPruebas()[estadoAct];

                // The activity class is resolved from the prueba's challenge type
                String tipo = prueba.getTiporeto();
                Class<?> cls = Class.forName(getPackageName() + ".Retos.Reto"
                        + tipo);
                final Intent inte = new Intent(this, cls);

                // This call takes the reto id from reto.getId(), not from prueba.getReto_id().
                final AsyncTask<Void, Void, Void> myTask = new QuitarIntentosReto(
                        getApplicationContext(), prueba.getPrueba_id(), Integer.parseInt(reto.getId()), 0, 0, prueba,
                        new QuitarIntentosRetoInterface() {
                            @Override
                            public void resQuitarIntentos(boolean res, String status,
                                                          String why) {
                                // On success, non-NORMAL pruebas lose one attempt, which is saved,
                                // and the next activity starts with request 0. On failure the
                                // server's reason is shown. In both cases FINISH is then sent and
                                // the result dialog closed.
                                if (res) {
                                    if (prueba.getTipo() != Prueba.tipoPrueba.NORMAL) {
                                        prueba.setIntentos(prueba.getIntentos() - 1);
                                        editor.putInt("intentosPrueba",
                                                prueba.getIntentos());
                                        editor.commit();
                                    }

                                    inte.putExtra("prueba", prueba);
                                    startActivityForResult(inte, 0);
                                    if (pd != null)
                                        pd.dismiss();
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            why, Toast.LENGTH_LONG).show();
                                }

                                callback.endRetoWithState(
                                        EndRetoResultState.FINISH, null);
                                alertDialog.dismiss();

                            }
                        });
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        myTask.cancel(true);
                    }
                });

                myTask.execute();
            } catch (Exception e) {

            }
        } else {
            // A locked or unreachable next prueba shows why_pru and closes the screen.
            Toast.makeText(getApplicationContext(), why_pru, Toast.LENGTH_SHORT)
                    .show();
            finish();
        }
    }

    /**
     * Runs comprobarLocked with a progress dialog: onPreExecute shows a new pd, doInBackground
     * stores the result in continuo, and onPostExecute dismisses pd before calling sigue.
     */
    private class comprobarLockedAs extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            if (pd != null)
                pd.dismiss();
            sigue();
        }

        @Override
        protected Void doInBackground(Void... params) {
            continuo = comprobarLocked();
            return null;
        }

        @Override
        protected void onPreExecute() {
            pd = new VVProgressFragmentDialog();
            pd.setText(R.string.cargando);
            pd.show(getSupportFragmentManager(), "pd");
        }

    }

}
