/*
 * Opens the "punbb" SQLite database and gives raw access to its SESSIONS table. openDataBase must
 * be called before query, createSession, majSession, upgrade or DeleteSession, since they all use
 * the database it stores, and close releases it. The schema is evolved by upgrade, using the
 * number kept in the VERSION table. The helper's own version stays 1.
 */
package com.solrezo.BBfocLite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
	
	private SQLiteDatabase _base = null;
	
	public DataBaseHelper(Context context) {
		super(context, "punbb", null, 1);
	}

	public void openDataBase() throws SQLException
	{
		_base = getWritableDatabase();
	}
	
	public synchronized void close() 
	{
		if(_base != null) _base.close();	   
	    super.close();
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new database starts with five SESSIONS columns and VERSION set to 1, so upgrade then
		// applies every one of its steps once.
		db.execSQL("CREATE TABLE SESSIONS (ID INTEGER PRIMARY KEY,NAME TEXT, URL TEXT, LOGIN TEXT,PASSWORD TEXT)");
		db.execSQL("CREATE TABLE VERSION (VER INTEGER PRIMARY KEY)");
		db.execSQL("INSERT INTO VERSION (VER) VALUES(1)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	public Cursor query(String sql) {
		return _base.rawQuery(sql, null);
	}
	
	public void createSession(String sname, String surl, String suser, String spass,String color, int forum, String encodage) {
		// The COLOR, FORUM and ENCODAGE columns exist only after upgrade has run.
		_base.execSQL("INSERT INTO SESSIONS (NAME,URL,LOGIN,PASSWORD,COLOR,FORUM,ENCODAGE) VALUES (?,?,?,?,?,?,?)",
				new Object[] { sname, surl, suser, spass, color, forum, encodage });
	}
	
	public void majSession(long id, String sname, String surl, String suser, String spass,String color, int forum, String encodage) {
		_base.execSQL("UPDATE SESSIONS SET NAME=?,URL=?,LOGIN=?,PASSWORD=?,COLOR=?,FORUM=?,ENCODAGE=? WHERE ID=?",
				new Object[] { sname, surl, suser, spass, color, forum, encodage, id });
	}
	
	public void upgrade() {
		int version = 0;
		Cursor c = query("SELECT VER FROM VERSION");
		if (c.moveToFirst()) {
			version = c.getInt(0);
		}
		c.deactivate();
		c.close();
		// Each step runs when the stored version is below its threshold. A stored 3 runs the steps
		// for 4, 5 and 6, while a fresh database runs all five, including the insertion of a
		// default session.
		if (version < 2)
			_base.execSQL("ALTER TABLE SESSIONS ADD COLUMN COLOR TEXT");
		if (version < 3)
			_base.execSQL("UPDATE SESSIONS SET COLOR='#296fa5'");
		if (version < 4)
			_base.execSQL("INSERT INTO SESSIONS (NAME,URL,LOGIN,PASSWORD,COLOR) VALUES('Android Software [FR]','http://forum.android-software.fr','anonyme','anonyme','')");
		if (version < 5)
			_base.execSQL("ALTER TABLE SESSIONS ADD COLUMN FORUM NUMBER");
		if (version < 6)
			_base.execSQL("ALTER TABLE SESSIONS ADD COLUMN ENCODAGE TEXT");
		// This is set unconditionally, so a second call finds 6 and changes nothing.
		_base.execSQL("UPDATE VERSION SET VER=6");
	}
	
	public void DeleteSession(long id) {
		_base.execSQL("DELETE FROM SESSIONS WHERE ID=" + id);
	}
}
