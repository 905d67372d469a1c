/*
 * Hosts a ViewPager of challenge pages from RetoTitleAdapter under a TitlePageIndicator showing
 * their titles. View creation passes through the ViewCreation aspect, and _onCreateView does the
 * wiring. newInstance stores a starting page that onResume selects. Page changes register
 * RetosTodosFragment.instanceTodos with WSChatObserver only while page 0 is selected.
 */
package com.mibelia.tvimc;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mibelia.tvimc.Adapters.RetoTitleAdapter;
import com.mibelia.tvimc.Utilities.WSChatContainerFragment;
import com.mibelia.tvimc.Utilities.WSChatObserver;
import com.viewpagerindicator.TitlePageIndicator;
import com.renvetia.aspects.Aspects.ViewCreation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class RetosTitlesFragment extends WSChatContainerFragment {

	  private static JoinPoint.StaticPart onCreateViewJoinPoint = null;

	  private RetoTitleAdapter mAdapter;
	  private ViewPager mPager;
	  private TitlePageIndicator mIndicator;

	  static {
		  initJoinPoints();
	  }

	  private static void initJoinPoints() {
		  Factory factory = new Factory("RetosTitlesFragment.java", RetosTitlesFragment.class);
		  onCreateViewJoinPoint = factory.makeSJP("method-execution",
				  factory.makeMethodSig("1", "onCreateView", "com.mibelia.tvimc.RetosTitlesFragment",
				  "android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
				  "inflater:container:savedInstanceState", "", "android.view.View"), 42);
	  }
	  
	  
	  /**
	   * The position is kept in the arguments so it survives recreation; -1 or lower means no page
	   * is forced.
	   */
	  public static RetosTitlesFragment newInstance(int startPosition) {
			RetosTitlesFragment fragment = new RetosTitlesFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("initialPosition", startPosition);
			fragment.setArguments(bundle);
		 return fragment;
	 }
	 @Override
		public void onResume() {
			super.onResume();
	     // Runs on every resume, so returning to the fragment moves the pager back to the starting
	     // page.
	     int initialPosition = getArguments().getInt("initialPosition");
	     
	     if (initialPosition > -1) {
				mIndicator.setCurrentItem(initialPosition);
	     }

	 }

	 /**
	  * mIndicator is assigned here, and onResume relies on it being set before it runs.
	  */
	 static final View _onCreateView(final RetosTitlesFragment fragment, LayoutInflater inflater,
			 ViewGroup container, Bundle savedInstanceState, JoinPoint point) {

			// Inflated with attachToRoot false; the returned root is placed into container by the
			// fragment machinery.
			View root = inflater.inflate(R.layout.retos_titles, container, false);
			
			 fragment.mAdapter = new RetoTitleAdapter(fragment.getFragmentManager(), fragment.getActivity());
		     
			    fragment.mPager = (ViewPager)root.findViewById(R.id.pager);
			    fragment.mPager.setAdapter(fragment.mAdapter);
			    
			    fragment.mIndicator = (TitlePageIndicator)root.findViewById(R.id.indicator);
			    fragment.mIndicator.setViewPager(fragment.mPager);
			    // Sizes are in dp converted to pixels: at density 2.0 the footer line is 4 px and
			    // the indicator 6 px.
			    final float density = fragment.getResources().getDisplayMetrics().density;
			    fragment.mIndicator.setBackgroundColor(fragment.getResources().getColor(R.color.barra));
			    fragment.mIndicator.setFooterColor(fragment.getResources().getColor(R.color.azul_claro));
			    fragment.mIndicator.setFooterLineHeight(2 * density);
			    fragment.mIndicator.setFooterIndicatorHeight(3 * density);
			    fragment.mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
			    fragment.mIndicator.setSelectedBold(true);
			    	
    // The listener is set on the indicator, because the indicator is bound to the pager.
    fragment.mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						
						@Override
						public void onPageSelected(int position) {
							// Only page 0 keeps the all-challenges fragment observed, and any
							// other page unregisters it. When the static instance is null, nothing
							// happens.
							if(position==0){
								if(RetosTodosFragment.instanceTodos!=null)
								WSChatObserver.sharedInstance(fragment.getActivity()).registerObservedFragment(RetosTodosFragment.instanceTodos);
							}else{
								if(RetosTodosFragment.instanceTodos!=null)
								WSChatObserver.sharedInstance(fragment.getActivity()).unRegisterObservedFragment(RetosTodosFragment.instanceTodos);
	
							}
							
						}
						
						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
							
						}
						
						@Override
						public void onPageScrollStateChanged(int state) {
							
						}
					});

			return root;
			}

	 @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 // View creation runs as around advice of the ViewCreation aspect
		 try {
			 JoinPoint point = Factory.makeJP(onCreateViewJoinPoint, this, this,
					 new Object[]{inflater, container, savedInstanceState});
			 ViewCreation creation = ViewCreation.aspectOf();
			 Object[] args = {this, inflater, container, savedInstanceState, point};
			 return (View) creation.handleViews(new RetosTitlesFragmentViewCreationClosure(args).linkClosureAndJoinPoint(69904),
					 this);
		 } catch (Throwable thrown) {
			 throw rethrow(thrown);
		 }
	 }

	 /**
	  * Throws any Throwable unwrapped through an unchecked generic cast and never returns.
	  */
	 private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		 throw (T) thrown;
	 }


	}
