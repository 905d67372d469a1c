/*
 * Displays a single photo page of the gallery pager. newInstance stores the list, position and
 * context both in fields and, for the list and position, in the arguments Bundle. When the system
 * recreates the fragment through the empty constructor, the fields are null, so onCreateViewBody
 * restores them from the arguments and falls back to the activity for the context. View creation
 * is routed through the ViewCreation aspect. It then starts a Picasso load of the item's image
 * into the target field, whose callback shows the bitmap and title with a fade.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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

import com.mibelia.tvimc.VVS.Parcelables.FotoGaleriasItem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.renvetia.aspects.Aspects.ViewCreation;

import java.util.ArrayList;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.parceler.Parcels;

public final class FotoGaleriaInfatePageView extends Fragment {
	private static JoinPoint.StaticPart onCreateViewStaticPart = null;

	private ImageView imageReto;
	private TextView txt_titulo;
	private ProgressBar progres;



	private ArrayList<FotoGaleriasItem> fotoGaleriasItems;
	private int position;
	private TextView desc;
	private TextView titulo;
	private Context context;

	static {
		initJoinPoints();
	}

	/**
	 * The framework needs this public no-argument constructor to recreate the fragment after a
	 * state restore.
	 */
	public FotoGaleriaInfatePageView() { }

	// Describes the onCreateView execution join point for the ViewCreation aspect
	private static void initJoinPoints() {
		Factory factory = new Factory("FotoGaleriaInfatePageView.java", FotoGaleriaInfatePageView.class);
		onCreateViewStaticPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onCreateView", "com.mibelia.tvimc.FotoGaleriaInfatePageView",
				"android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
				"inflater:container:savedInstanceState", "", "android.view.View"), 52);
	}

	/**
	 * The list and position are also kept in the arguments Bundle; the context is kept in a plain field.
	 * pos must be a valid index into the list.
	 */
	public static FotoGaleriaInfatePageView newInstance(ArrayList<FotoGaleriasItem> fotoGaleriasItems,  Context context, int pos) {
		FotoGaleriaInfatePageView infateView = new FotoGaleriaInfatePageView();
		infateView.fotoGaleriasItems= fotoGaleriasItems;
		infateView.position = pos;
		infateView.context = context;
		Bundle args = new Bundle();
		args.putParcelable("fotoGaleriasItems", Parcels.wrap(fotoGaleriasItems));
		args.putInt("position", pos);
		infateView.setArguments(args);
		return infateView;
	}

	/**
	 * Reached through FotoGaleriaInfatePageViewOnCreateViewClosure. It works on the fragment
	 * passed in rather than on this, because the method is static.
	 */
	static final View onCreateViewBody(FotoGaleriaInfatePageView fragment, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState, JoinPoint point) {

		// A null list means the instance was rebuilt by the system instead of by newInstance, so
		// the list and position are read back from the arguments.
		if (fragment.fotoGaleriasItems == null && fragment.getArguments() != null) {
			fragment.fotoGaleriasItems = Parcels.unwrap(fragment.getArguments().getParcelable("fotoGaleriasItems"));
			fragment.position = fragment.getArguments().getInt("position");
		}
		if (fragment.context == null) {
			fragment.context = fragment.getActivity();
		}

		// The view is inflated with no parent, so the layout's root parameters are not resolved
		// against the pager.
		View layout = inflater.inflate(R.layout.foto_galeria_detalle, null);

		fragment.imageReto = (ImageView) layout.findViewById(R.id.fotoCompleta);
		fragment.txt_titulo = (TextView) layout.findViewById(R.id.titulo);
		fragment.desc = (TextView) layout.findViewById(R.id.desc);

		fragment.progres = (ProgressBar) layout.findViewById(R.id.progres);


		// Assumes position is a valid index, as newInstance requires; the image string of that
		// item is the load source.
		Picasso.with(fragment.getActivity())
		.load(fragment.fotoGaleriasItems.get(fragment.position).getImage())
		.into(fragment.target);

		return layout;
	}

	// Runs the view creation through the ViewCreation aspect
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			JoinPoint point = Factory.makeJP(onCreateViewStaticPart, this, this,
					new Object[]{inflater, container, savedInstanceState});
			ViewCreation creation = ViewCreation.aspectOf();
			// The order of this array must match the indices the closure reads: fragment,
			// inflater, container, bundle, join point.
			Object[] state = {this, inflater, container, savedInstanceState, point};
			return (View) creation.handleViews(new FotoGaleriaInfatePageViewOnCreateViewClosure(state)
					.linkClosureAndJoinPoint(69904), this);
		} catch (Throwable thrown) {
			// Any throwable from the aspect, checked ones included, propagates unchanged.
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable unchanged, without wrapping checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}


	/**
	 * Kept in a field so Picasso, which holds its targets only weakly, keeps the callback while
	 * the image loads.
	 */
	private Target target = new Target() {
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
			progres.setVisibility(View.GONE);
			// The context comes from newInstance, or from the activity when the fragment was
			// rebuilt; one animation instance drives all three views.
			final Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_quiz);


			imageReto.setImageBitmap(bitmap);
			// The title is read again from the list at display time, using the same position as
			// the loaded image.
			txt_titulo.setText(fotoGaleriasItems.get(position).getTitulo());
			imageReto.startAnimation(anim);
			txt_titulo.startAnimation(anim);
			desc.startAnimation(anim);

		}

		@Override
		public void onBitmapFailed(Drawable drawable) {
			
		}

		@Override
		public void onPrepareLoad(Drawable drawable) {
			
		}
	};

}
