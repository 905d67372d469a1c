/*
 * Lists the user's favourite recipes. onCreate binds the list and starts getListaRecetas:
 * onPreExecute shows a progress dialog, doInBackground posts to the favourites endpoint and parses
 * the first line of the reply into arrayList, and onPostExecute builds the adapter or shows the
 * no-recipes text and then dismisses the dialog. The datos flag, written on the worker thread,
 * carries the outcome to onPostExecute. Tapping a row opens RecetasDetalle with that recipe
 * wrapped by Parceler under "data".
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;
import com.mibelia.tvimc.VVS.Parcelables.RecetasItem;
import com.mibelia.tvimc.VVS.VVAdapters.GenericImageTextListAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.parceler.Parcels;

public class RecetasFavoritas extends ActionBarActivity {

    private ListView listView;
    private GenericImageTextListAdapter<RecetasItem> listAdapter;
    private VVProgressFragmentDialog progressDialog;
    /**
     * Filled by leerDatos on the worker thread, then read by the adapter and by the row click
     * handler.
     */
    private ArrayList<RecetasItem> arrayList = new ArrayList<RecetasItem>();
    /**
     * Set by obtenerDatosServidor and read in onPostExecute to choose between showing the list and
     * showing the no-recipes text.
     */
    private boolean datos;
    private TextView no_recetas;
    private SharedPreferences settings;
    public static boolean actualizaLista=false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recetas_lista_categorias);

        UtilsSocket.contextActual = this;
        getSupportActionBar().setTitle(R.string.recetas_favoritas);
        settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        listView = (ListView) findViewById(R.id.lista_concur);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(RecetasFavoritas.this,RecetasDetalle.class);
                // The position indexes arrayList directly, because this list has no header view.
                intent.putExtra("data", Parcels.wrap(arrayList.get(position)));
                startActivity(intent);
            }
        });
        no_recetas = (TextView) findViewById(R.id.no_recetas);

        // The list is loaded once per creation; onResume does not reload it.
        new getListaRecetas().execute();
    }

    private class getListaRecetas extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A failed load and an empty list both end in the same no-recipes text.
            if (datos) {
                if (arrayList.size()>0) {
                    // A new adapter is built on every successful load instead of reusing
                    // listAdapter.
                    listAdapter = new GenericImageTextListAdapter<RecetasItem>(RecetasFavoritas.this, arrayList, R.layout.lista_recetas);
                    listView.setAdapter(listAdapter);
                    no_recetas.setVisibility(View.GONE);
                }else{
                    no_recetas.setText(getApplicationContext().getResources().getString(R.string.no_recetas));
                    no_recetas.setVisibility(View.VISIBLE);
                }
            } else {
                no_recetas.setText(getApplicationContext().getResources().getString(R.string.no_recetas));
                no_recetas.setVisibility(View.VISIBLE);
            }
            // The dialog is dismissed whatever the outcome, after the views are updated.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is showing for the whole
            // request.
            progressDialog = new VVProgressFragmentDialog();
            progressDialog.setText(R.string.cargando);
            progressDialog.show(getSupportFragmentManager(), "progressDialog");
        }

        @Override
        protected Void doInBackground(Void... params) {
            obtenerDatosServidor();
            return null;
        }

        private void obtenerDatosServidor() {
            try {

                // The user id travels as the last path segment and the form body is empty. Without
                // a stored "userID", "Unknown user" is sent, URI-encoded.
                HttpPost postMethod = new HttpPost(Utils.url + "masterchef_portugal/vendor/List/Recetas/favoritas/"+Uri.encode(settings.getString("userID", "Unknown user")));

                ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();

                UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,
                        "UTF-8");
                postMethod.setEntity(ent);
                // The request goes through the client shared by HttpClientFactory.
                HttpResponse res = HttpClientFactory.sharedInstance(RecetasFavoritas.this).execute(postMethod);
                BufferedReader buf = new BufferedReader(new InputStreamReader(
                        res.getEntity().getContent()));

                // Only the first line of the body is read. The reader is closed in finally even
                // when parsing throws.
                try {
                    datos = leerDatos(buf.readLine());
                } finally {
                    buf.close();
                }

            } catch (Exception e) {
                // Any network, I/O or parse failure counts as having no data.
                e.printStackTrace();
                datos = false;
            }
        }


        private boolean leerDatos(String sjson) {


            try {
                Gson gson = new Gson();
                JsonObject data = gson.fromJson(sjson, JsonObject.class);

                try {
                    // A reply whose status is not OK, or that lacks status or result, leaves datos
                    // false through the else branch or the catch.
                    if (data.get("status").getAsString().equals("OK")) {
                        JsonArray result = data.get("result").getAsJsonArray();
                        // Earlier items are cleared before refilling, so repeated loads do not
                        // pile up duplicates.
                        arrayList.clear();

                        // An empty result array returns false, so onPostExecute shows the
                        // no-recipes text.
                        if (result.size() ==0){
                            datos=false;
                            return false;
                        }

                        for (int i = 0; i < result.size(); i++) {
                            // Gson maps each array element onto RecetasItem by field name.
                            RecetasItem item=gson.fromJson(result.get(i), RecetasItem.class);
                            arrayList.add(item);
                        }
                        // Refreshes an adapter left over from an earlier load. On the first load
                        // listAdapter is still null, and onPostExecute creates it instead.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (listAdapter != null)
                                    listAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        datos = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    datos = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                datos = false;
            }
            return true;
        }

    }
}
