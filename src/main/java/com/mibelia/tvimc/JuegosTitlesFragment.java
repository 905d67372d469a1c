/*
 * Builds the games screen: a ViewPager of JuegosTitlesAdapter pages under a titled indicator, with
 * a one-time tutorial overlay and page-change hooks into the chat observer and the host activity.
 * onCreateView packs its arguments into a closure and hands it to the ViewCreation aspect, and
 * createView is what fills in the views and preference handles on the fragment. onResume then
 * moves to the page held in the static initialPosition, which newInstance sets, and clears it. The
 * static idPager exposes the pager id to other code.
 */
package com.mibelia.tvimc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.espiandev.showcaseview.ShowcaseView;
import com.github.espiandev.showcaseview.ShowcaseView.ConfigOptions;
import com.github.espiandev.showcaseview.ShowcaseView.OnShowcaseEventListener;
import com.mibelia.tvimc.Adapters.JuegosTitlesAdapter;
import com.mibelia.tvimc.Utilities.WSChatContainerFragment;
import com.mibelia.tvimc.Utilities.WSChatObserver;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitlePageIndicator.IndicatorStyle;
import com.renvetia.aspects.Aspects.ViewCreation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class JuegosTitlesFragment extends WSChatContainerFragment {

	private static JoinPoint.StaticPart createViewStaticPart = null;

	// Describes the execution of onCreateView for the ViewCreation aspect
	static {
		Factory factory = new Factory("JuegosTitlesFragment.java", JuegosTitlesFragment.class);
		// The resulting static part is built once and reused by every join point that onCreateView
		// makes.
		createViewStaticPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onCreateView", "com.mibelia.tvimc.JuegosTitlesFragment",
						"android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
						"inflater:container:savedInstanceState", "", "android.view.View"), 52);
	}

	SharedPreferences settings;
	private SharedPreferences.Editor editor;

	private SharedPreferences settingsTuto;
	SharedPreferences.Editor editorTuto;

	private JuegosTitlesAdapter mAdapter;
	private ViewPager mPager;
	private TitlePageIndicator mIndicator;
	private Activity context;
	private ShowcaseView sv;
	private View root;

	/**
	 * Both fields are static, so every instance shares them. idPager is rewritten each time
	 * createView runs, and initialPosition is a pending page index where -1 means none.
	 */
	public static int idPager;
	public static int initialPosition;

	/**
	 * Writes the static initialPosition and not arguments, so the page is applied on the next
	 * onResume of whichever instance resumes first.
	 */
	public static JuegosTitlesFragment newInstance(int posJuego) {
		JuegosTitlesFragment f = new JuegosTitlesFragment();
		f.initialPosition = posJuego;
		return f;
	}

	private TextView pixel_tuto;

	/**
	 * Does the real view setup, with fragment standing in for this and the inflater, container and
	 * saved state that onCreateView received; point is not read here.
	 */
	static final View createView(final JuegosTitlesFragment fragment,
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, JoinPoint point) {

		fragment.settings = fragment
				.getActivity()
				.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		fragment.editor = fragment.settings.edit();

		fragment.settingsTuto = fragment
				.getActivity()
				.getSharedPreferences("preferences_tutorial",
						Context.MODE_PRIVATE);
		fragment.editorTuto = fragment.settingsTuto.edit();

		fragment.context = fragment.getActivity();
		fragment.root = inflater.inflate(R.layout.juegos_titles, container,
				false);
		fragment.mAdapter = new JuegosTitlesAdapter(
				fragment.getFragmentManager(), fragment.context);

		fragment.pixel_tuto = (TextView) fragment.root
				.findViewById(R.id.tuto);

		fragment.mPager = (ViewPager) fragment.root.findViewById(R.id.pager);
		// Keeps one page on each side of the current one alive.
		fragment.mPager.setOffscreenPageLimit(1);

		idPager = fragment.mPager.getId();

		fragment.mPager.setAdapter(fragment.mAdapter);

		fragment.mIndicator = (TitlePageIndicator) fragment.root
				.findViewById(R.id.indicator);
		fragment.mIndicator.setViewPager(fragment.mPager);

		final float density = fragment.getResources().getDisplayMetrics().density;

		fragment.mIndicator.setBackgroundColor(fragment.getResources().getColor(R.color.barra));
		fragment.mIndicator.setFooterColor(fragment.getResources().getColor(R.color.azul_claro));
		// Heights are set in pixels, so the dp values are scaled by density. At density 1.5, for
		// example, the footer line is 3 px and the underline is 6 px.
		fragment.mIndicator.setFooterLineHeight(2 * density);
		fragment.mIndicator.setFooterIndicatorHeight(4 * density);
		fragment.mIndicator.setFooterIndicatorStyle(IndicatorStyle.Underline);
		fragment.mIndicator.setSelectedBold(true);

		// The games tutorial appears only once both earlier tutorial flags are set and only until
		// its own flag is. Hiding it stores tuto_juegos, so it shows once.
		if (fragment.settingsTuto.getBoolean("tuto_celda_juego", false)&&
				fragment.settingsTuto.getBoolean("tuto_dropdown", false)
				&& !fragment.settingsTuto.getBoolean("tuto_juegos", false)) {
			ConfigOptions co = new ConfigOptions();
			// A tap outside the overlay does not hide it.
			co.hideOnClickOutside = false;

			fragment.sv = ShowcaseView.insertShowcaseView(fragment.pixel_tuto, fragment.getActivity(), fragment.getResources().getString(R.string.tuto_juegos_tit),
					fragment.getResources().getString(R.string.tuto_juegos), co, false);
			fragment.sv.setOnShowcaseEventListener(new OnShowcaseEventListener() {

				@Override
				public void onShowcaseViewShow(ShowcaseView showcaseView) {

				}

				@Override
				public void onShowcaseViewHide(ShowcaseView showcaseView) {

					fragment.editorTuto.putBoolean("tuto_juegos", true);
					fragment.editorTuto.commit();

				}
			});
		}

		// The listener goes on the indicator: after setViewPager the indicator takes the pager's
		// page-change events and forwards them here.
		fragment.mIndicator
				.setOnPageChangeListener(new OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {

						// Only page 0 keeps JuegosFragment.instanceJuegos registered with the chat
						// observer, and any other page unregisters it. The host must be a
						// Principal, since the position is then reported to it through a cast.
						if (position == 0) {
							WSChatObserver.sharedInstance(fragment.getActivity()).registerObservedFragment(
									JuegosFragment.instanceJuegos);
						}else{
							WSChatObserver.sharedInstance(fragment.getActivity()).unRegisterObservedFragment(
									JuegosFragment.instanceJuegos);
						}

						((Principal) fragment.getActivity())
								.updatePosJuegos(position);

						// Reads tuto_piques from the general preferences, not the tutorial ones.
						// The broadcast goes out on every selection of page 1 while that flag is
						// false.
						if (position == 1 && !fragment.settings.getBoolean("tuto_piques", false)) {
							fragment.getActivity().sendBroadcast(new Intent().setAction("MOSTRAR_TUTO_PERFIL"));
						}

					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageScrollStateChanged(int state) {
						// nothing
					}
				});

		// newInstance attaches no arguments, so this only applies when a caller supplied a bundle
		// with posJuego.
		if(fragment.getArguments() != null){
			fragment.mIndicator.setCurrentItem(fragment.getArguments().getInt("posJuego"));
		}

		return fragment.root;
	}

	// Builds the view through the ViewCreation aspect, which runs createView
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			// The join point records this fragment as both this and target, together with the
			// three arguments.
			JoinPoint point = Factory.makeJP(createViewStaticPart, this, this,
					new Object[] { inflater, container, savedInstanceState });
			ViewCreation creation = ViewCreation.aspectOf();
			// The slot order must match the indexes JuegosTitlesCreateViewClosure.run reads:
			// fragment, inflater, container, saved state, join point.
			Object[] state = { this, inflater, container, savedInstanceState, point };
			return (View) creation.handleViews(
					new JuegosTitlesCreateViewClosure(state).linkClosureAndJoinPoint(69904), this);
		} catch (Throwable t) {
			// Whatever the advice or createView throws, checked or not, leaves unchanged. Because
			// rethrow itself throws, its return value is never used.
			throw JuegosTitlesFragment.<RuntimeException>rethrow(t);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resetting to -1 keeps later resumes from pulling the user back to this page. The static
		// field starts at 0, so without newInstance the first resume moves to page 0.
		if(initialPosition > -1){
			mIndicator.setCurrentItem(initialPosition);
			initialPosition = -1;
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Since T is erased, the cast does nothing at run time and the original throwable is
		// thrown. The call site picks T as RuntimeException, so no throws clause is needed.
		throw (T) thrown;
	}
}
