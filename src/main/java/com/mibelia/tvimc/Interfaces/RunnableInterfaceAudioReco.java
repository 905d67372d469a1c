/*
 * Declares one callback that hands a JSONObject result to its implementer.
 */
package com.mibelia.tvimc.Interfaces;

import org.json.JSONObject;

public interface RunnableInterfaceAudioReco {
	public void resultAudiorecognition(JSONObject resultado);
}
