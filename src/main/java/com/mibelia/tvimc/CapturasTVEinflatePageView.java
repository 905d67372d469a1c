/*
 * One page of the capture pager, showing the full image and then the author's avatar, name, date
 * and comment for the entry at position. onCreateView does not build the view itself. It wraps its
 * arguments and an AspectJ join point in an OnCreateViewClosure and hands that to the ViewCreation
 * aspect; the closure's run() reaches onCreateViewBody. newInstance stores the list, position and
 * context both in fields and in the argument bundle, and re-initialises the shared ImageLoader.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibelia.tvimc.Objects.Amigo;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.renvetia.aspects.Aspects.ViewCreation;

import java.io.File;
import java.util.ArrayList;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public final class CapturasTVEinflatePageView extends Fragment {

	// join point de onCreateView, usado por el aspecto ViewCreation
	private static JoinPoint.StaticPart onCreateViewJoinPoint = null;

	ArrayList<Amigo> juegos;
	int position;
	Context context;
	ProgressBar progres;
	ImageView imageReto;
	ImageView img_usr;
	private TextView titulo;
	TextView txt_titulo;
	TextView desc;
	TextView fecha;
	private DisplayImageOptions defaultOptions;
	
	static {
		initJoinPoints();
	}

	/**
	 * Describes the signature of onCreateView (public, three parameters, returns View) for the
	 * join point, so it must match that method.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("CapturasTVEinflatePageView.java", CapturasTVEinflatePageView.class);
		onCreateViewJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onCreateView", "com.mibelia.tvimc.CapturasTVEinflatePageView",
						"android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
						"inflater:container:savedInstanceState", "", "android.view.View"), 82);
	}

	public static Fragment newInstance(ArrayList<Amigo> juegos,Context c,int position) {
		// Instantiate a new fragment

		CapturasTVEinflatePageView myFragment = new CapturasTVEinflatePageView();
		// The fields are set directly for immediate use; the bundle copy is what remains when the
		// system recreates the fragment and these fields are null.
		myFragment.juegos = juegos;
		myFragment.position = position;
		myFragment.context = c;
		Bundle args = new Bundle();
		args.putParcelableArrayList("juegos", juegos);
		args.putInt("position", position);
		myFragment.setArguments(args);
		
		File cacheDir = StorageUtils.getOwnCacheDirectory(
				c.getApplicationContext(), "/MasterChef/.nomedia/");

		int mill=500;
		myFragment.defaultOptions = new DisplayImageOptions.Builder()
				.displayer(new FadeInBitmapDisplayer(mill)).showStubImage(R.drawable.transparencia)
				.build();

		// This configuration uses ten loader threads, where the two activities use two.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				c.getApplicationContext()).threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(myFragment.defaultOptions).build();

		ImageLoader.getInstance().init(config);
		
		return myFragment;
	}

	// cuerpo real de onCreateView, ejecutado a traves del aspecto ViewCreation
	static final View onCreateViewBody(final CapturasTVEinflatePageView fragment, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState, JoinPoint point) {
		
		// After recreation only the arguments remain, so the list and position are restored from
		// them; the context falls back to the hosting activity.
		if (fragment.juegos == null && fragment.getArguments() != null) {
			fragment.juegos = fragment.getArguments().getParcelableArrayList("juegos");
			fragment.position = fragment.getArguments().getInt("position");
		}
		if (fragment.context == null) {
			fragment.context = fragment.getActivity();
		}

		View layout = inflater.inflate(R.layout.capturas_tve_detalle, null);

		fragment.imageReto = (ImageView) layout.findViewById(R.id.fotoCompleta);
		fragment.img_usr= (ImageView) layout.findViewById(R.id.img_usr);
		fragment.txt_titulo = (TextView) layout.findViewById(R.id.nombre);
		fragment.desc = (TextView) layout.findViewById(R.id.comentario);
		fragment.fecha = (TextView) layout.findViewById(R.id.fecha);
		fragment.progres = (ProgressBar) layout.findViewById(R.id.progres);
		

		// The texts and avatar are set only inside onLoadingComplete, so until the main image
		// loads the page shows the progress bar and empty fields.
		ImageLoader.getInstance().loadImage(fragment.juegos.get(fragment.position).getImage(),
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							fragment.progres.setVisibility(View.GONE);
							// One Animation instance is started on all five views, so they fade in
							// together.
							Animation an = AnimationUtils.loadAnimation(fragment.context, R.anim.fade_quiz);
							fragment.imageReto.setImageBitmap(loadedImage);
							fragment.txt_titulo.setText(fragment.juegos.get(fragment.position).getNombre());
							fragment.fecha.setText(fragment.juegos.get(fragment.position).getFecha());
							fragment.desc.setText(fragment.juegos.get(fragment.position).getImage2());

							// getId holds the avatar value that CapturasTVE stored from the
							// "avatar" key.
							ImageLoader.getInstance().displayImage(
									fragment.juegos.get(fragment.position).getId(), fragment.img_usr);
							fragment.imageReto.startAnimation(an);
							fragment.txt_titulo.startAnimation(an);
							fragment.desc.startAnimation(an);
							fragment.fecha.startAnimation(an);
							fragment.img_usr.startAnimation(an);
						}
						
					});
				return layout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			JoinPoint point = Factory.makeJP(onCreateViewJoinPoint, this, this,
					new Object[] { inflater, container, savedInstanceState });
			ViewCreation creation = ViewCreation.aspectOf();
			// The order here (fragment, inflater, container, bundle, join point) is the order
			// OnCreateViewClosure reads.
			Object[] state = { this, inflater, container, savedInstanceState, point };
			return (View) creation.handleViews(new OnCreateViewClosure(state)
					.linkClosureAndJoinPoint(69904), this);
		} catch (Throwable thrown) {
			// Any Throwable from the aspect is rethrown unchanged, even a checked one that
			// onCreateView cannot declare.
			throw sneakyThrow(thrown);
		}
	}

		public ArrayList<Amigo> getJuegos() {
			return juegos;
		}

	// relanza cualquier Throwable sin declararlo
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original Throwable is thrown as is; the
		// RuntimeException return type only lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}
}
