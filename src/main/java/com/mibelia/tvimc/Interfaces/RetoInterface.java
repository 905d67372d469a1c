/*
 * Declares callbacks for a received RetoPremio and for a failure without details.
 */
package com.mibelia.tvimc.Interfaces;

import com.mibelia.tvimc.Objects.RetoPremio;

public interface RetoInterface {
	
	public void retosRecieve(RetoPremio reto);
	
	public void retosRecieveError();
	
}
