package com.mibelia.tvimc.Interfaces;

import com.mibelia.tvimc.Conections.TTimeLineTask;
import com.mibelia.tvimc.Objects.Twitt;

import java.util.ArrayList;

//Communicates the Twitts data when the loading task completes
public interface TTimeLineTaskInterface {
	
	public void twitts(String twitter_user, ArrayList<Twitt> twitts, TTimeLineTask.TypeTwitts type);

}
