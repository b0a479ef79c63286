package com.garvavo.aputshify;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Classe qui permet de gérer le push sans programmer.
 * Remplacer prncipalement
 * <pre>
 * Putshify.check(this,new PutshNotifiable(){     
 * 		public void onReceive(String message)
 * 		{
 *        
 * 		}
 * });
 * </pre>
 */
public class Putshify
{

	/**
	 * Uses the device id as account identity; returns at once, with the network work on a
	 * background thread.
	 */
	public static void check(Context ctx,final PutshNotifiable pfn)
	{
		// get the phone id
		TelephonyManager tmgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String ID = tmgr.getDeviceId();

		if (ID == null || "".equals(ID))
			ID = String.valueOf(Math.random()*100000);

		com.garvavo.putshify.Putshify.check(ID, ctx.getPackageName(),new com.garvavo.putshify.PutshNotifiable() {
			public void OnReceive(String message) 
			{
				pfn.onReceive(message);					
			}
		});
	

	}
}
