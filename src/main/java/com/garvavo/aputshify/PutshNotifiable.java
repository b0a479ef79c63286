package com.garvavo.aputshify;

/**
 * App callback; gets only message bodies that are not KILL.
 */
public interface PutshNotifiable 
{
	/**
	 * Cette fonction est appelée lors de la reception d'un message
	 * @param message Le message reçu
	 */
	void onReceive(String message);
}
