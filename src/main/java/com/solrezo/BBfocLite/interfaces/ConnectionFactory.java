/*
 * Maps an engine number to a connection subclass and the matching document subclass: 1 Pun, 2
 * Pun2, 3 Smf, 4 phpBB3, 5 VB. The two switches must stay in step so that makeInstance pairs each
 * connection with its own document.
 */
package com.solrezo.BBfocLite.interfaces;

import com.solrezo.BBfocLite.impl.Pun2Connection;
import com.solrezo.BBfocLite.impl.Pun2Document;
import com.solrezo.BBfocLite.impl.PunConnection;
import com.solrezo.BBfocLite.impl.PunDocument;
import com.solrezo.BBfocLite.impl.SmfConnection;
import com.solrezo.BBfocLite.impl.SmfDocument;
import com.solrezo.BBfocLite.impl.VBConnection;
import com.solrezo.BBfocLite.impl.VBDocument;
import com.solrezo.BBfocLite.impl.phpBB3Connection;
import com.solrezo.BBfocLite.impl.phpBB3Document;

/********
 * 
 * construct all the necessary datas according to the board type
 * 
 * *************/


public class ConnectionFactory
{
	public static Connection build(int engine)
	{
		Connection c = null;			

		switch(engine)
		{
		case 1: c= new PunConnection();break;
		case 2: c= new Pun2Connection();break;
		case 3: c= new SmfConnection();break;
		case 4: c= new phpBB3Connection();break;
		case 5: c= new VBConnection();break;
		}
	
		// Records the number so that duplicate can rebuild the same kind; for a number outside 1
		// to 5, c is still null here and this line throws NullPointerException.
		c._type=engine;
		return c;
	}
	
	public static BoardDocument buildDoc(int engine)
	{
		BoardDocument c = null;			

		switch(engine)
		{
		case 1: c= new PunDocument();break;
		case 2: c= new Pun2Document();break;
		case 3: c= new SmfDocument();break;
		case 4: c= new phpBB3Document();break;
		case 5: c= new VBDocument();break;
		}	
		// Null for an engine number outside 1 to 5.
		return c;
	}
}
