/*
 * Lists news items fetched from the server. When the view is created, the fragment stores the host
 * activity and the "preferences" SharedPreferences, makes item taps open NoticiaDetalle with the
 * tapped MomentosItem, and starts an AsyncTask. The task clears the shared list and shows a
 * progress dialog on the main thread, then POSTs to a per-user news URL in the background and
 * parses the JSON into momentosList, recording success in datos. Back on the main thread it binds
 * the list, shows an empty message, or shows an error. onCreateView itself passes through the
 * ViewCreation aspect, which receives a closure that leads to onCreateViewBody.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.VVS.Analitycs.VVSAnalitycsTracker;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;
import com.mibelia.tvimc.VVS.Parcelables.MomentosItem;
import com.mibelia.tvimc.VVS.VVAdapters.GenericImageTextListAdapter;
import com.renvetia.aspects.Aspects.ViewCreation;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.parceler.Parcels;

public final class Noticias extends Fragment {

    /**
     * The host activity, set in onCreateViewBody; the task uses it for the dialog's fragment
     * manager, the HTTP client and string resources.
     */
    ActionBarActivity fa;
    /**
     * Shared by the task, which fills it, the adapter, which is built over it, and the click
     * listener, which indexes it by list position.
     */
    ArrayList<MomentosItem> momentosList = new ArrayList<>();
    private VVProgressFragmentDialog pd;
    private ListView lv;
    private SharedPreferences settings;
    private TextView no_recetas;
    private GenericImageTextListAdapter<MomentosItem> listAdapter;
    /**
     * True when the last fetch and parse succeeded; it is written on the background thread and
     * read in onPostExecute.
     */
    private boolean datos;

    public static Noticias newInstance(){
        return new Noticias();
    }

    public Noticias() {}

    /**
     * Static description of the onCreateView execution; the static initializer fills it once and
     * each call passes it to Factory.makeJP.
     */
    private static JoinPoint.StaticPart onCreateViewStaticPart = null;

    static {
        initJoinPoints();
    }

    @Override
    public void onStart() {
        super.onStart();
        VVSAnalitycsTracker.trackEvent(getActivity(), VVSAnalitycsTracker.EVENT.NEWS);
    }

    // Woven by AspectJ: view creation runs through the ViewCreation aspect
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Packs this fragment and the arguments into a join point and hands a closure over
            // them to the aspect's handleViews, whose result becomes the fragment's view.
            JoinPoint point = Factory.makeJP(onCreateViewStaticPart, this, this, new Object[] { inflater, container, savedInstanceState });
            return (View) ViewCreation.aspectOf().handleViews(new OnCreateViewClosure(new Object[] { this, inflater, container, savedInstanceState, point }).linkClosureAndJoinPoint(69904), this);
        } catch (Throwable undeclared) {
            // rethrow lets any checked Throwable from the aspect leave a method that declares
            // none.
            throw rethrow(undeclared);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private class getNoticias extends AsyncTask <Void,Void,Void> {

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // There are three outcomes: items received, success with zero items (no_noticias
            // message), or failure (error message); the progress dialog is dismissed in each.
            if (Noticias.this.datos) {
                if (momentosList.size() > 0) {
                    listAdapter = new GenericImageTextListAdapter<MomentosItem>(fa, momentosList, R.layout.lista_recetas);
                    lv.setAdapter(listAdapter);
                    no_recetas.setVisibility(View.GONE);
                } else {
                    no_recetas.setText(fa.getApplicationContext().getResources().getString(R.string.no_noticias));
                    no_recetas.setVisibility(View.VISIBLE);
                }
            } else {
                no_recetas.setText(fa.getApplicationContext().getResources().getString(R.string.error));
                no_recetas.setVisibility(View.VISIBLE);
            }
            if (pd != null) {
                pd.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // Clearing here, on the main thread before the request starts, keeps a repeated fetch
            // from appending duplicates to earlier results.
            momentosList.clear();
            pd = new VVProgressFragmentDialog();
            pd.setText(R.string.cargando);
            pd.show(fa.getSupportFragmentManager(), "pd");
        }

        @Override
        protected  Void doInBackground(Void... params) {

            obtenerDatosServidor();
            return null;
        }

        private void obtenerDatosServidor() {
            HttpResponse res;
            HttpPost post;
            ArrayList<NameValuePair> parame;
            try {
                // userID falls back to "Unknown user", and Uri.encode escapes it for the path, so
                // the fallback is sent as Unknown%20user.
                post = new HttpPost(Utils.url + "masterchef_portugal/vendor/List/noticias/" + Uri.encode(settings.getString("userID", "Unknown user")));
                parame = new ArrayList<NameValuePair>();
                // The form body is empty; only the URL carries the user.
                UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
                post.setEntity(ent);
                res = HttpClientFactory.sharedInstance(fa).execute(post);
                // An exception from building, sending or reading the request goes to the catch
                // below, which sets datos to false.
                Noticias.this.datos = leerDatos(Utils.leerResponse(res.getEntity(), res.getEntity().getContent(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
                datos = false;
            }
        }

        private boolean leerDatos(String sjson) {

            try {
                Gson gson = new Gson();
                JsonObject jsonObject = gson.fromJson(sjson, JsonObject.class);

                // Items are added only when status is "OK". Any other status still returns true
                // with an empty list, which onPostExecute reports as no news. Each entry's
                // "informacion_elemento" object is deserialized into a MomentosItem.
                if (jsonObject.get("status").getAsString().equals("OK")) {
                    JsonArray resultado = jsonObject.get("result").getAsJsonArray();

                    for (int i = 0; i < resultado.size(); i++) {
                        MomentosItem momentosItem = gson.fromJson(resultado.get(i).getAsJsonObject().get("informacion_elemento"), MomentosItem.class);
                        momentosList.add(momentosItem);
                    }
                }

            } catch (Exception e) {
                // Malformed JSON or a missing status or result field lands here; items added
                // before the failure stay in the list, but a false datos makes onPostExecute show
                // the error instead.
                e.printStackTrace();
                datos = false;
                return false;
            }
            return true;
        }

    }

    private static void initJoinPoints() {
        Factory factory = new Factory("Noticias.java", Noticias.class);
        // Describes onCreateView as a public method taking an inflater, a container and a bundle
        // and returning a View; this signature backs every join point made for it.
        onCreateViewStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onCreateView", "com.mibelia.tvimc.Noticias", "android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle", "inflater:container:savedInstanceState", "", "android.view.View"), 57);
    }

    /**
     * Body of onCreateView, run through the closure with the fragment. fa and settings
     * must be set before the task starts, since the background request uses both.
     */
    static final View onCreateViewBody(final Noticias fragment, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, JoinPoint thisJoinPoint) {
        // Inflated with no parent; the container argument is not used.
        View v = inflater.inflate(R.layout.noticias, null);

        fragment.fa = (ActionBarActivity) fragment.getActivity();
        fragment.settings = fragment.fa.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        fragment.lv = (ListView) v.findViewById(R.id.lista_concur);
        fragment.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> lv, View view, int pos, long id) {
                Intent i = new Intent(fragment.fa, NoticiaDetalle.class);
                // pos indexes momentosList directly, which matches the rows because the adapter
                // was built over that same list.
                i.putExtra("data", Parcels.wrap(fragment.momentosList.get(pos)));
                fragment.fa.startActivity(i);
            }
        });
        fragment.no_recetas = (TextView) v.findViewById(R.id.no_recetas);

        // The fetch starts on every view creation, so a recreated view fetches again after
        // clearing the list.
        fragment.new getNoticias().execute();
        return v;
    }

}
