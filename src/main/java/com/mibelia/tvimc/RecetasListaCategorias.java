/*
 * Lists the recipes of one category under a banner header. onCreate reads "categoria", "filtro"
 * and a Parceler-wrapped "banner" from the extras, adds the banner as a list header and starts
 * getListaRecetas with the filter. The task fetches the recipes for that filter and user on a
 * worker thread and swaps them into arrayList on the UI thread. onPostExecute then attaches a
 * fresh adapter or shows a message. onResume reloads the list when Perfil.actualizaPerfil is set,
 * which RecetasDetalle does, and clears the flag; row taps open RecetasDetalle for a result with
 * request code 100.
 */
package com.mibelia.tvimc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;
import com.mibelia.tvimc.VVS.Parcelables.BannersRecetas;
import com.mibelia.tvimc.VVS.Parcelables.RecetasItem;
import com.mibelia.tvimc.VVS.VVAdapters.GenericImageTextListAdapter;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.parceler.Parcels;

public class RecetasListaCategorias extends ActivityChatABS {

    /**
     * Category name, shown as the action bar title.
     */
    private String categoria;
    private ListView lv;
    private GenericImageTextListAdapter<RecetasItem> listAdapter;
    private ArrayList<RecetasItem> arrayList = new ArrayList<RecetasItem>();
    private boolean datos;
    /**
     * Numeric filter from the "filtro" extra, 0 when the extra is absent. It is sent as a path
     * segment of the request.
     */
    private int filtro;
    private TextView no_recetas;
    private SharedPreferences settings;
    private BannersRecetas bannerReceta;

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // bundle is used here before the null check below, so the launching intent must carry
        // extras.
        categoria = bundle.getString("categoria");
        setContentView(R.layout.recetas_lista_categorias);

        UtilsSocket.contextActual = this;
        settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // A bundle without "categoria" ends the activity with an error toast, and the rest of the
        // setup is skipped.
        if (bundle != null && bundle.getString("categoria") == null) {
            Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            finish();
        } else {
            // The banner must be present, because its image and URL are read further down.
            bannerReceta = Parcels.unwrap(bundle.getParcelable("banner"));
            categoria = bundle.getString("categoria");
            filtro = bundle.getInt("filtro");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(categoria);
            getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.transparencia));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);

            lv = (ListView) findViewById(R.id.lista_concur);

            // The header is inflated without a parent and added before onPostExecute sets any
            // adapter.
            View headerView = getLayoutInflater().inflate(R.layout.receta_banner_header, null, false);
            lv.addHeaderView(headerView);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // the banner header occupies the first list positions
                    position = position - lv.getHeaderViewsCount();
                    // With one header, tapping the first recipe gives position 1, which maps to
                    // index 0; tapping the banner gives -1, which is ignored.
                    if (position < 0) {
                        return;
                    }
                    Intent intent = new Intent(RecetasListaCategorias.this, RecetasDetalle.class);
                    intent.putExtra("data", Parcels.wrap(arrayList.get(position)));
                    // Request code 100 is the value onActivityResult checks.
                    startActivityForResult(intent, 100);
                }
            });

            no_recetas = (TextView) findViewById(R.id.no_recetas);

            ImageView imgBaner = (ImageView) headerView.findViewById(R.id.img_baner);
            // While the banner image loads, the header shows a placeholder.
            Picasso.with(RecetasListaCategorias.this).load(bannerReceta.getImage()).placeholder(R.drawable.placeholder_retos_desact).into(imgBaner);


            imgBaner.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Tapping the banner opens its URL in whatever app handles ACTION_VIEW.
                    intent.setData(Uri.parse(bannerReceta.getUrl()));
                    startActivity(intent);

                }
            });

            // The first load uses the filter read from the extras.
            new getListaRecetas(filtro).execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK replies from RecetasDetalle are handled, and a true hasRefreshList is
        // only logged; it does not reload the list.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            boolean hasRefreshList = data.getBooleanExtra("hasRefreshList", false);
            if (hasRefreshList) {
                Log.e("VVS", "ha refresh list");
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so later resumes reload only if something raises
        // it again.
        if (Perfil.actualizaPerfil) {
            Perfil.actualizaPerfil=false;
            new getListaRecetas(filtro).execute();
        }
    }


    /**
     * Each run creates its own progress dialog and keeps the filter it was given.
     */
    private class getListaRecetas extends AsyncTask<Void, Void, Void> {

        VVProgressFragmentDialog progressFragmentDialog;
        /**
         * Holds the value passed to the constructor and shadows the activity's field of the same
         * name.
         */
        int filtro;

        private getListaRecetas(int filtro) {
            this.filtro = filtro;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A failed load shows the error text, while a successful but empty load shows the
            // no-recipes text.
            if (datos) {
                if (arrayList.size() > 0) {
                    listAdapter = new GenericImageTextListAdapter<RecetasItem>(RecetasListaCategorias.this, arrayList, R.layout.lista_recetas);
                    lv.setAdapter(listAdapter);
                    no_recetas.setVisibility(View.GONE);
                } else {
                    no_recetas.setText(getApplicationContext().getResources().getString(R.string.no_recetas));
                    no_recetas.setVisibility(View.VISIBLE);
                }
            } else {
                no_recetas.setText(getApplicationContext().getResources().getString(R.string.error));
                no_recetas.setVisibility(View.VISIBLE);
            }
            // The dialog is dismissed after the views are updated, whatever the outcome.
            if (progressFragmentDialog != null) {
                progressFragmentDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // Created on the UI thread before the request starts, so the dialog is showing during
            // the fetch.
            progressFragmentDialog = new VVProgressFragmentDialog();
            progressFragmentDialog.setText(R.string.cargando);
            progressFragmentDialog.show(getSupportFragmentManager(), "progressFragmentDialog");
        }

        @Override
        protected Void doInBackground(Void... params) {
            obtenerDatosServidor();
            return null;
        }

        private void obtenerDatosServidor() {
            try {

                // Filter and user id are path segments and the form body is empty. Without a
                // stored "userID", "Unknown user" is sent, URI-encoded.
                HttpPost postMethod = new HttpPost(Utils.url + "masterchef_portugal/vendor/Get/Recetas/" + filtro + "/" + Uri.encode(settings.getString("userID", "Unknown user")));

                ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();

                UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,
                        "UTF-8");
                postMethod.setEntity(ent);
                // The request goes through the client shared by HttpClientFactory.
                HttpResponse res = HttpClientFactory.sharedInstance(RecetasListaCategorias.this).execute(postMethod);
                BufferedReader buf = new BufferedReader(new InputStreamReader(
                        res.getEntity().getContent()));

                String linea;
                // Only the first line of the body is read, and the reader is closed before
                // parsing, even if reading throws.
                try {
                    linea = buf.readLine();
                } finally {
                    buf.close();
                }
                // The result of leerDatos is stored in datos, which onPostExecute reads.
                datos = leerDatos(linea);

            } catch (Exception e) {
                e.printStackTrace();
                datos = false;
            }
        }


        private boolean leerDatos(String sjson) {
            // Starts at true so a good reply keeps it. Every failure path below sets it to false,
            // and the final value is returned.
            datos = true;


            try {
                Gson gson = new Gson();
                JsonObject data = gson.fromJson(sjson, JsonObject.class);

                try {
                    if (data.get("status").getAsString().equals("OK")) {
                        JsonArray result = data.get("result").getAsJsonArray();
                        // Parsed items go into this separate list, which is final so the Runnable
                        // below can capture it.
                        final ArrayList<RecetasItem> nuevos = new ArrayList<RecetasItem>();

                        for (int i = 0; i < result.size(); i++) {
                            RecetasItem item = gson.fromJson(result.get(i), RecetasItem.class);
                            nuevos.add(item);
                        }
                        // The list and notifyDataSetChanged have to be updated on the UI thread,
                        // and this method runs on the worker thread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The Runnable is queued to the main thread before doInBackground
                                // returns, so it runs ahead of onPostExecute, which then sees the
                                // new items.
                                arrayList.clear();
                                arrayList.addAll(nuevos);
                                if (listAdapter != null)
                                    listAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        // A status other than OK counts as a failed load.
                        datos = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    datos = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Malformed JSON, a null line, or a missing status or result field all end here or
                // in the inner catch with datos set to false.
                datos = false;
            }
            return datos;
        }

    }

}
