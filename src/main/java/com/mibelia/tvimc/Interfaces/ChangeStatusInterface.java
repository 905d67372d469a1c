/*
 * Declares one callback that receives a JSONObject, two flags and two strings.
 */
package com.mibelia.tvimc.Interfaces;

import org.json.JSONObject;

public interface ChangeStatusInterface {
	public void changeStatus(JSONObject json, boolean result, boolean cancel_historic, String datos, String juegoID);
}
