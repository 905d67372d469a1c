/*
 * Shows one recipe that arrives wrapped by Parceler under the "data" extra. onCreate unwraps it,
 * records a view event, binds the views and calls setData, which fills the title, ingredient and
 * preparation text, loads the image with Picasso and reads the favourite value. setData then
 * invalidates the options menu, so onCreateOptionsMenu draws the star from favorita. Tapping the
 * star flips state and sends a put or delete request for this recipe and the stored user id. Both
 * menu methods raise Perfil.actualizaPerfil, which RecetasListaCategorias.onResume reads to reload
 * its list.
 */
package com.mibelia.tvimc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.mibelia.tvimc.VVS.Analitycs.VVSAnalitycsTracker;
import com.mibelia.tvimc.VVS.PARESTClient;
import com.mibelia.tvimc.VVS.Parcelables.RecetasItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.parceler.Parcels;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RecetasDetalle extends ActivityChatABS {

    private ImageView imageReto;
    private TextView txt_titulo, ingredientes, preparacion;
    private boolean datos;
    private String imagenUrl;
    private String tit, id;
    private ProgressDialog pd;
    private Animation anim;
    private RelativeLayout rl_recetas;
    private RecetasItem data;
    private SharedPreferences settings;

    /**
     * Copied from the recipe's favourite value in setData; 1 means favourite, and any other value
     * means not favourite.
     */
    private int favorita = 0;
    private boolean actualiza = false;
    /**
     * Star state shown in the menu: reset from favorita each time the menu is built, and flipped
     * on each tap.
     */
    boolean state=false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_receta_favorita,menu);
        // Runs again after the invalidateOptionsMenu call in setData, so the icon follows the
        // recipe's value: favourite 1 gives the on icon, and 0 gives the off icon.
        state = favorita == 1 ? true : false;
        if (!state)
            menu.getItem(0).setIcon(R.drawable.favorito_off);
        else
            menu.getItem(0).setIcon(R.drawable.favorito_on);
        // Because the flag is raised here, RecetasListaCategorias reloads its list in onResume on
        // return, even when no toggle happened.
        Perfil.actualizaPerfil = true;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;

        } else if (id == R.id.menu_amigo_boton) {

            Perfil.actualizaPerfil = true;
            // The icon changes at once and does not wait for the server, since both callback
            // methods below are empty.
            state = !state;

            Callback<JsonObject> zombieCallback = new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {}

                @Override
                public void failure(RetrofitError error) {}
            };

            if (!state) {
                item.setIcon(R.drawable.favorito_off);

                // Without a stored "userID", the literal "Unknown user" is sent as the user.
                PARESTClient.getService().deleteRecetaFavorita(data.getId(), settings.getString("userID", "Unknown user"), zombieCallback);
            } else {
                item.setIcon(R.drawable.favorito_on);

                PARESTClient.getService().putRecetaFavorita(data.getId(), settings.getString("userID", "Unknown user"), zombieCallback);
            }
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recetas_detalle);

        UtilsSocket.contextActual = this;
        settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.detalle_receta));
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.transparencia));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        Intent intent = getIntent();
        // Without the "data" extra there is no recipe to show, so the activity shows an error
        // toast and finishes. The return skips the view setup, which would read data.
        if (intent!=null && intent.hasExtra("data")){
            data = Parcels.unwrap(intent.getParcelableExtra("data"));
            VVSAnalitycsTracker.trackEventWithData(RecetasDetalle.this, VVSAnalitycsTracker.EVENT.VIEW_RECIPE, data.getTitle());
        }else{
            Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        imageReto = (ImageView) findViewById(R.id.imageReto);
        imageReto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full image screen with the image URL and the title. tit is already
                // filled, because setData runs at the end of onCreate, before any click can
                // arrive.
                startActivity(new Intent(RecetasDetalle.this, DetalleGeneralFoto.class).putExtra("img", data.getImage()).putExtra("texto", tit));
            }
        });

        txt_titulo = (TextView) findViewById(R.id.txt_estado);

        ingredientes = (TextView) findViewById(R.id.ingredientes);
        preparacion = (TextView) findViewById(R.id.preparacion);

        rl_recetas = (RelativeLayout) findViewById(R.id.rl_recetas);

        setData();
    }



    /**
     * Needs data and all the views bound, so it is called only at the end of onCreate.
     */
    private void setData() {

        tit = data.getTitle();
        txt_titulo.setText(tit);

        favorita = data.getFavourite();
        // Makes onCreateOptionsMenu run again so the star reflects the favorita value just read.
        invalidateOptionsMenu();

        StringBuilder ingredientsStringBuilder = new StringBuilder();
        List<String> ingredients = data.getIngredients();
        // Each ingredient ends with one newline, so the items eggs and salt become two lines.
        for (int i = 0; i < ingredients.size(); i++) {
            ingredientsStringBuilder.append(ingredients.get(i) + "\n");
        }

        ingredientes.setText(ingredientsStringBuilder.toString());

        StringBuilder preparacionStringBuilder = new StringBuilder();
        List<String> preparation = data.getPreparation();
        // Each step is followed by two newlines, which leaves a blank line between steps.
        for (int i = 0; i < preparation.size(); i++) {
            preparacionStringBuilder.append(preparation.get(i) + "\n\n");
        }

        preparacion.setText(preparacionStringBuilder.toString());


        new DisplayImageOptions.Builder().showStubImage(R.drawable.placeholder).build();

        Picasso.with(this).load(data.getImage()).placeholder(R.drawable.placeholder).into(imageReto);

        // The content becomes visible only once every field has been filled.
        rl_recetas.setVisibility(View.VISIBLE);
    }
}
