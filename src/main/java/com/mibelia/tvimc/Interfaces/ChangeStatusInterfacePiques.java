/*
 * The callback ChangeStatusPiques calls after its request finishes; Retohtml5pique implements it.
 */
package com.mibelia.tvimc.Interfaces;

public interface ChangeStatusInterfacePiques {
	public void changeStatusPique(boolean result, int typeError, String error, int resultado, String friend_mark, String user_mark);
}
