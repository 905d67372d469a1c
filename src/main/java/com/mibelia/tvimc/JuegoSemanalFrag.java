/*
 * Builds one page of a weekly-game pager, showing the RetoPremio at a given index with its image,
 * title, description and an "N de total" counter. newInstance fills the page's fields and
 * arguments and sets up the shared ImageLoader. onCreateView falls back to those arguments and the
 * host activity when the fields are empty. A brand_id of 1 or 2 covers the page with a locked
 * overlay. Any other value makes the page clickable through the supplied listener. A tutorial
 * layer fades in for non-guest users until a preference flag is set.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Utilities.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public final class JuegoSemanalFrag extends Fragment
{

	private TextView titulo, desc, txt_slider, txt_bloqueo;
	private RelativeLayout ll_txt,rl;
	private Context context;
	private View.OnClickListener click;
	private int position;
	/**
	 * Static, so each newInstance call overwrites it for every page.
	 */
	private static int slide;
	private SharedPreferences settings,settingsTuto;
	private SharedPreferences.Editor editor,editorTuto;
	private ArrayList<RetoPremio> juegos;
	private DisplayImageOptions defaultOptions;
	private ImageView img;
	private LinearLayout juego_semana_des,ll_tutorial;

	/**
	 * The list and position are also kept in the arguments Bundle; the other state goes into
	 * fields. con must be non-null, and position must index juegos when the view is built.
	 */
	public static JuegoSemanalFrag newInstance(ArrayList<RetoPremio> juegos, Context con, int position, View.OnClickListener click, int slid) 
	{
		JuegoSemanalFrag fDetail = new JuegoSemanalFrag();
		fDetail.juegos = juegos;
		fDetail.position = position;
		fDetail.click = click;
		slide = slid;
		fDetail.context = con;
		fDetail.settings = con.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		fDetail.editor = fDetail.settings.edit();
		fDetail.settingsTuto = con.getSharedPreferences("preferences_tutorial", Context.MODE_PRIVATE);
		fDetail.editorTuto = fDetail.settingsTuto.edit();
		Bundle args = new Bundle();
		args.putParcelableArrayList("juegos", juegos);
		args.putInt("position", position);
		fDetail.setArguments(args);
		// Picks a subfolder of the app's own cache storage for the unlimited disc cache configured
		// below.
		File cachePath = StorageUtils.getOwnCacheDirectory(con.getApplicationContext(), "/MasterChef/" + ".nomedia/");
		// Images fade in over 500 ms, with a transparent drawable shown while they load.
		fDetail.defaultOptions = new DisplayImageOptions.Builder().displayer(new FadeInBitmapDisplayer(500)).showStubImage(R.drawable.transparencia).build();

		// Uses at most 10 loader threads, keeps decoded images in memory at up to 480x800, holds
		// them by weak references, and sets the fade-in options as the default.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(con.getApplicationContext()).threadPoolSize(10).memoryCacheExtraOptions(480, 800).memoryCache(new WeakMemoryCache()).discCache(new UnlimitedDiscCache(cachePath)).defaultDisplayImageOptions(fDetail.defaultOptions).build();

		// Configures the process-wide ImageLoader singleton from this page's context.
		ImageLoader.getInstance().init(config);
		return fDetail;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// A page the system recreates through the no-argument constructor has only its arguments.
		if (juegos == null && getArguments() != null)
		{
			juegos = getArguments().getParcelableArrayList("juegos");
			position = getArguments().getInt("position");
		}
		// The fields set by newInstance are empty after recreation, so preferences are read again
		// through the host activity. The editors are not rebuilt here.
		if (context == null)
		{
			context = getActivity();
			settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			settingsTuto = context.getSharedPreferences("preferences_tutorial", Context.MODE_PRIVATE);
		}
		View v = inflater.inflate(R.layout.juego_semanal_pager, null);
		titulo = (TextView) v.findViewById(R.id.txt_titulo);
		desc = (TextView) v.findViewById(R.id.txt_desc);
		ll_txt = (RelativeLayout) v.findViewById(R.id.ll_txt);
		rl = (RelativeLayout) v.findViewById(R.id.rl);
		txt_slider = (TextView) v.findViewById(R.id.txt_slider);
		ll_tutorial = (LinearLayout) v.findViewById(R.id.tutorial);
		txt_bloqueo = (TextView) v.findViewById(R.id.txt_bloqueo);
		img = (ImageView)v.findViewById(R.id.img);
		juego_semana_des  = (LinearLayout) v.findViewById(R.id.juego_semana_des);
		

		// The tutorial appears only when the user is not a guest and the "juego_semanal" tutorial
		// flag is still false.
		if(!settings.getBoolean("soyInvitado", false) )
		{
			if(!settingsTuto.getBoolean("juego_semanal",false))
			{
				ll_tutorial.setVisibility(View.VISIBLE);
				Animation anim_pregunta = AnimationUtils.loadAnimation(context, R.anim.fade_quiz);
				ll_tutorial.startAnimation(anim_pregunta);
			}
			else
			{
				ll_tutorial.setVisibility(View.GONE);	
			}
		}
		else
		{
			ll_tutorial.setVisibility(View.GONE);
		}
		
		Log.e("Juego semanal image", Utils.urlImage+juegos.get(position).getImg());
		// The image URL is the shared Utils.urlImage prefix followed by the game's relative image
		// path.
		Picasso.with(getActivity()).load(Utils.urlImage+juegos.get(position).getImg()).into(img);
		titulo.setText(juegos.get(position).getTitulo());
		desc.setText(juegos.get(position).getDesc());
		// The counter is one-based: position 0 of a 5-item list reads "1 de 5".
		txt_slider.setText(position + 1 + " de " + juegos.size());
		
		// Brand ids 1 and 2 both show the locked overlay and differ only in its background. No
		// click listener is attached in either case, so locked pages cannot be tapped.
		if (juegos.get(position).getBrand_id() == 1)
		{
			juego_semana_des.setVisibility(View.VISIBLE);
			juego_semana_des.setBackgroundResource(R.drawable.juego_semana_desactivado);
			// An empty brand leaves the overlay text as the layout defines it.
			if(!juegos.get(position).getBrand().equals(""))
			{
				txt_bloqueo.setText(juegos.get(position).getBrand());
			}
		} 
		else if (juegos.get(position).getBrand_id() == 2) 
		{
			juego_semana_des.setVisibility(View.VISIBLE);
			juego_semana_des.setBackgroundColor(context.getResources().getColor(R.color.fondo_general_oscuro_app));
			if(!juegos.get(position).getBrand().equals(""))
			{
				txt_bloqueo.setText(juegos.get(position).getBrand());
			}
		}
		else
		{
			juego_semana_des.setVisibility(View.GONE);
			// Only unlocked pages get the shared listener. The tag holds the page index so the
			// listener can tell which game was tapped.
			rl.setOnClickListener(click);
			rl.setTag(position);
		}
		
		return v;
	}
}
