package com.garvavo.putshify;

public interface PutshNotifiable 
{
	/**
	 * Called with the body of each master message that is not KILL.
	 */
	void OnReceive(String message);
}
