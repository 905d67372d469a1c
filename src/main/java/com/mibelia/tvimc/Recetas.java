/*
 * Shows a loading dialog and then asks for the banner categories through PARESTClient's Retrofit
 * callback. Each result entry is kept as a raw Gson JsonObject in categorias, and the rows are
 * drawn by CategoriasAdapter. A tap turns the same object into a BannersRecetas and wraps it with
 * Parceler for the next screen.
 */
package com.mibelia.tvimc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mibelia.tvimc.VVS.Analitycs.VVSAnalitycsTracker;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;
import com.mibelia.tvimc.VVS.PARESTClient;
import com.mibelia.tvimc.VVS.Parcelables.BannersRecetas;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.parceler.Parcels;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The recipe categories, each shown with its sponsor banner. The list comes from
 * vendor/List/banners: {"status":"OK","result":[{categoria, filtro, image, url}]}. A tap opens
 * RecetasListaCategorias with the category, its filter and its banner.
 */
public class Recetas extends Fragment {

	private ListView lista;
	private TextView no_categorias;
	/**
	 * The same list object backs CategoriasAdapter and the click handler. It is cleared and
	 * refilled rather than replaced, so the row positions match its indexes.
	 */
	private ArrayList<JsonObject> categorias = new ArrayList<JsonObject>();
	private VVProgressFragmentDialog progressFragmentDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.recetas, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		no_categorias = (TextView) view.findViewById(R.id.no_categorias);
		lista = (ListView) view.findViewById(R.id.lista_categorias);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JsonObject categoria = categorias.get(position);
				Intent intent = new Intent(getActivity(), RecetasListaCategorias.class);
				intent.putExtra("categoria", categoria.get("categoria").getAsString());
				// "filtro" must be numeric in the JSON, or getAsInt throws.
				intent.putExtra("filtro", categoria.get("filtro").getAsInt());
				// Gson maps the category's JSON fields onto BannersRecetas, and Parcels.wrap makes
				// that object fit in an Intent extra.
				intent.putExtra("banner", Parcels.wrap(new Gson().fromJson(categoria, BannersRecetas.class)));
				startActivity(intent);
			}
		});

		progressFragmentDialog = new VVProgressFragmentDialog();
		progressFragmentDialog.setText(R.string.cargando);
		// The cast requires the host activity to be an ActionBarActivity.
		progressFragmentDialog.show(((ActionBarActivity) getActivity()).getSupportFragmentManager(), "pRecetas");

		PARESTClient.getService().getBannersReceipes(new Callback<JsonObject>() {
			@Override
			public void success(JsonObject data, Response response) {
				// The dialog is dismissed before the isAdded check so it closes even when the
				// fragment is gone. The state-loss variant allows this after the activity has
				// saved its state.
				progressFragmentDialog.dismissAllowingStateLoss();
				if (!isAdded()) {
					return;
				}
				if (!data.get("status").getAsString().equals("OK")) {
					mostrarMensaje(R.string.error);
					return;
				}
				JsonArray result = data.get("result").getAsJsonArray();
				// Clearing first keeps a repeated callback from duplicating rows.
				categorias.clear();
				for (int i = 0; i < result.size(); i++) {
					categorias.add(result.get(i).getAsJsonObject());
				}
				// The adapter is set even when the list is empty, so the old rows go away.
				lista.setAdapter(new CategoriasAdapter());
				if (categorias.isEmpty()) {
					mostrarMensaje(R.string.recetas_sin_categorias);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				progressFragmentDialog.dismissAllowingStateLoss();
				if (isAdded()) {
					mostrarMensaje(R.string.error);
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		VVSAnalitycsTracker.trackEvent(getActivity(), VVSAnalitycsTracker.EVENT.RECIPES);
	}

	private void mostrarMensaje(int texto) {
		// The same TextView carries both the error and the empty message, and nothing here hides
		// it again.
		no_categorias.setText(getResources().getString(texto));
		no_categorias.setVisibility(View.VISIBLE);
	}

	/**
	 * One row per category: the banner image with the category name over it.
	 */
	private class CategoriasAdapter extends ArrayAdapter<JsonObject> {

		CategoriasAdapter() {
			super(getActivity(), R.layout.lista_categoria_receta, categorias);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; a new one is inflated only when none is passed in.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.lista_categoria_receta, parent, false);
			}
			JsonObject categoria = getItem(position);
			((TextView) convertView.findViewById(R.id.txt_categoria)).setText(categoria.get("categoria").getAsString());
			// Here "image" is used as a full URL. Picasso cancels the earlier request on a reused
			// ImageView, so a recycled row does not show the wrong banner.
			Picasso.with(getActivity()).load(categoria.get("image").getAsString())
					.placeholder(R.drawable.placeholder).into((ImageView) convertView.findViewById(R.id.img_categoria));
			return convertView;
		}
	}
}
