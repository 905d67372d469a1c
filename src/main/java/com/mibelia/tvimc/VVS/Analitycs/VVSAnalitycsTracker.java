/*
 * Reports screen views to Google Analytics. An EVENT constant picks a Portuguese label by its
 * ordinal, and optional extra text is appended to it. The resulting string is sent as an app-view
 * hit on the activity's EasyTracker.
 */
package com.mibelia.tvimc.VVS.Analitycs;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Map;

public class VVSAnalitycsTracker {

	public static enum EVENT {
		PROFILE, HOME, SECOND_SCREEN, RECIPES_GAMES, WEEKLY_GAME, MORE_GAMES, 
		COMPLETE_PROGRAMS, MASTERCLASSES, INTRUCTIONS, MOMENTS, NEWS, RECIPES, 
		CONTESTANTS, JURY, OPTIONS, PLAY_GAME, VIEW_PROGRAM, VIEW_MASTERCLASS, 
		VIEW_MOMENT, VIEW_NEW, VIEW_RECIPE, VIEW_CONTESTANTS, VIEW_JURY
	}

	/**
	 * Indexed by EVENT.ordinal(), so the entries must stay in enum order and both must keep the
	 * same length (23 each); reordering either one mislabels hits without any error.
	 */
	public static String[] eventNames = new String[] { 
		"Perfil", "Home", "Second Screen", "Jogos de Receitas", "Jogo da Semana", "Jogos",
		"Programas completos", "Masterclasses", "Instruções", "Melhores momentos",
		"Notícias", "Receitas", "Concorrentes e Júri", "Júri", "Opções", "Jogo",
		"Programa completo", "Masterclass", "Melhor momento", "Notícia", "Receita", 
		"Concorrente", "Chef"
	};

	public static void trackEvent(Activity activity, EVENT event) {
		String categoryName = eventNames[event.ordinal()];
		track(activity, categoryName);
	}

	public static void trackEventWithData(Activity activity, EVENT event, String data) {
		// Example: VIEW_RECIPE has ordinal 20, so data "X" gives "Receita X".
		String categoryName = eventNames[event.ordinal()] + " " + data;
		track(activity, categoryName);
	}
	
	/*************************
	 * Private Methods.
	 *************************/

	private static void track(Activity activity, String tagName) {
		Tracker easyTracker = EasyTracker.getInstance(activity);
		// &cd is the screen name field; set() keeps it on the tracker, so later hits from this
		// tracker also carry it.
		easyTracker.set("&cd", tagName);
		Map<String, String> mapBuilded = MapBuilder.createAppView().build();
		easyTracker.send(mapBuilded);		
	}
}
