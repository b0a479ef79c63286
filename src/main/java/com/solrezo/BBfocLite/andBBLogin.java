package com.solrezo.BBfocLite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garvavo.aputshify.PutshNotifiable;
import com.garvavo.aputshify.Putshify;
import com.solrezo.BBfocLite.interfaces.Connection;
import com.solrezo.BBfocLite.interfaces.UfoConnectionException;

public class andBBLogin extends Activity{
	/**
	 * Row id parsed from the intent URI; -1 marks a session that logMeIn must insert instead of
	 * update.
	 */
	private long _id=0;	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		final Spinner mode = (Spinner) findViewById(R.id.Spinner02);
		// The callback passed here only prints the value it receives.
		Putshify.check(this, new PutshNotifiable(){
			@Override
			public void onReceive(String value) {
				System.out.println("receive from bbfoc "+value);
			}
			
		});
		Intent intent = getIntent();
		if(intent!=null){
			_id = Long.parseLong(intent.getData().toString().replace("ufo://", ""));
			DataBaseHelper db = new DataBaseHelper(this);
			db.openDataBase();
			// An id of -1 matches no row, which leads to the empty-form branch below.
			Cursor c = db.query("SELECT NAME,URL,LOGIN,PASSWORD,COLOR,FORUM,ENCODAGE FROM SESSIONS WHERE ID="+_id);
			if(c.moveToFirst()){
				final TextView url =  (TextView) findViewById(R.id.editUrl);
				final TextView user = (TextView) findViewById(R.id.editUser);
				final TextView pass =  (TextView) findViewById(R.id.editPassword);
				final TextView name = (TextView) findViewById(R.id.editName);
				final Spinner spin =  (Spinner) findViewById(R.id.Spinner01);
				// Columns by position: 0 NAME, 1 URL, 2 LOGIN, 3 PASSWORD, 4 COLOR, 5 FORUM; the
				// stored engine number doubles as the mode spinner position.
				name.setText(c.getString(0));url.setText(c.getString(1));user.setText(c.getString(2));pass.setText(c.getString(3));
				spin.setSelection(SystemColors.revert(c.getString(4)));
				mode.setSelection(c.getInt(5));
				// Any extras (Sessions adds "auto") start a login with the stored values straight
				// away, without saving again.
				if(getIntent().getExtras()!=null){
					Log(url.getText().toString(),user.getText().toString(),pass.getText().toString(),name.getText().toString(),c.getInt(5));
				}
			}
			else{
				final TextView url =  (TextView) findViewById(R.id.editUrl);
				url.setText("http://");
				//le select du mode par default est propositionnel
				mode.setSelection(0);
			}
			c.deactivate();
			c.close();
			db.close();
		}
		else{
			final TextView url =  (TextView) findViewById(R.id.editUrl);
			url.setText("http://");
			//le select du mode par default est propositionnel
			mode.setSelection(0);
		}		
		final Button btLogin = (Button) findViewById(R.id.btLogin);
		btLogin.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Save();
			}
		});
		final View fond=findViewById(R.id.LinearLayout01);
		final View logUrl= findViewById(R.id.logUrl);
		final View logName= findViewById(R.id.logName);
		final View logUser= findViewById(R.id.logUser);
		final View logPass= findViewById(R.id.logPass);
		final Spinner spin =  (Spinner) findViewById(R.id.Spinner01);
	    // Every colour choice repaints the background with the primary colour and the four field
	    // labels with the secondary. The row id is used as the palette index.
	    spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parent,View view, int pos, long id){
	        	applyColor((int)id);
	        }
	        public void onNothingSelected(AdapterView<?> parent) {}
	        private void applyColor(int color){
		        	fond.setBackgroundColor(Color.parseColor(SystemColors.getPrimary(color)));
		        	logUrl.setBackgroundColor(Color.parseColor(SystemColors.getSecondary(color)));
		        	logName.setBackgroundColor(Color.parseColor(SystemColors.getSecondary(color)));
		        	logUser.setBackgroundColor(Color.parseColor(SystemColors.getSecondary(color)));
		        	logPass.setBackgroundColor(Color.parseColor(SystemColors.getSecondary(color)));
	        }
	    });
	}
	
	public void Save(){
		final TextView url =  (TextView) findViewById(R.id.editUrl);
		// Any empty field ends Save silently, with no message and nothing stored.
		if(url.getText().length()==0)return;
		final TextView user =  (TextView) findViewById(R.id.editUser);
		if(user.getText().length()==0)return;
		final TextView pass =  (TextView) findViewById(R.id.editPassword);
		if(pass.getText().length()==0)return;
		final TextView name =  (TextView) findViewById(R.id.editName);
		if(name.getText().length()==0)return;
		
		final Spinner spin =  (Spinner) findViewById(R.id.Spinner01);
		final Spinner mode =  (Spinner) findViewById(R.id.Spinner02);
		
		// Apostrophes are removed from all four values before use and storage, so "O'Neil" becomes
		// "ONeil".
		final String surl = url.getText().toString().replace("'", "");
		final String suser = user.getText().toString().replace("'", "");
		final String spass = pass.getText().toString().replace("'", "");
		final String sname = name.getText().toString().replace("'", "");
		// The primary string is stored, which revert turns back into the spinner position on the
		// next load.
		final String color = SystemColors.getPrimary(spin.getSelectedItemPosition());
		// Mode 0 asks Connection to detect the engine off the UI thread. A result of 0 shows a
		// toast and nothing is saved. Any other result selects that engine in the mode spinner and
		// continues with it.
		if(mode.getSelectedItemPosition()==0){
			final ProgressDialog progress = ProgressDialog.show(this,"",this.getResources().getString(R.string.engineSearch),true,true);			
			Thread thread = new Thread(new Runnable(){
				public void run() {
					final int engine = Connection.CheckForumEngine(url.getText());
					if(engine==0){
						andBBLogin.this.runOnUiThread(new Runnable(){
							public void run(){
								progress.dismiss();
								Toast.makeText(url.getContext(),andBBLogin.this.getResources().getString(R.string.engineUnknown),Toast.LENGTH_SHORT).show();
							}
						});
					}
					else{
						andBBLogin.this.runOnUiThread(new Runnable(){
							public void run() {
								progress.dismiss();
								mode.setSelection(engine);
								logMeIn(url, surl, suser, spass, sname, color, engine,"");
							}									
						});							
					}
				}					
			});				
			thread.start();
		}
		else{
			// In any other mode, the selected position is taken as the engine number directly.
			logMeIn(url, surl, suser, spass, sname, color, mode.getSelectedItemPosition(),"");
		}
	}
	private void logMeIn(final TextView url, final String surl,
			final String suser, final String spass, final String sname,
			final String color, final int engine, final String encodage) {
		DataBaseHelper db = new DataBaseHelper(url.getContext());
		db.openDataBase();
		// -1 inserts a new row; any other id updates that row. Both callers pass an empty
		// encodage.
		if(_id==-1)
			db.createSession( sname, surl, suser, spass, color, engine,encodage);
		else 
			db.majSession(_id, sname, surl, suser, spass, color, engine,encodage);
		db.close();
		
		// Logs in with the values just saved, not the raw field text.
		Log(surl,suser,spass,sname,engine);
	}	
	private void Log(final String surl,final String suser,final String spass,final String sname, final int engine){
		final ProgressDialog progress = ProgressDialog.show(this,this.getResources().getString(R.string.loading),this.getResources().getString(R.string.loging),true,true);
		// Locking the orientation keeps a rotation from recreating the activity while the login
		// thread runs.
		Sessions.LockScreen(this);
		Thread thread = new Thread(new Runnable(){
			public void run() {
				// makeInstance must come before getInstance, which returns the shared connection;
				// Init runs before the base URL is set.
				Connection.makeInstance(engine);
				Connection c = Connection.getInstance();
				c.Init();
				String urlbase = surl+(surl.endsWith("/")?"":"/");
				c.setBaseUrl(urlbase);
				Intent i = new Intent();
				i.putExtra("NAME",sname);
				i.setComponent(new ComponentName(andBBLogin.this.getPackageName(), Posts.class.getName()));
				try{
					// A false result still opens Posts, but with ID 999 added. An exception shows
					// an error, unlocks rotation and returns without opening Posts.
					if(!c.login(suser,spass)){
					    i.putExtra("ID", 999);
					}
				}
				catch(UfoConnectionException uce){
					andBBLogin.this.runOnUiThread(new Runnable(){
						public void run(){
							Toast.makeText(andBBLogin.this.getApplicationContext(), R.string.logError,Toast.LENGTH_SHORT).show();
							progress.dismiss();
							Sessions.UnLockScreen(andBBLogin.this);
						}

					});
					return;
				}
				progress.dismiss();
			    if(andBBLogin.this!=null){
			    	// Posts starts from the worker thread. Finishing afterwards removes the form,
			    	// so going back from Posts does not return to it.
			    	startActivity(i);  
			    	Sessions.UnLockScreen(andBBLogin.this);
					finish();
			    }
			}
		});
		thread.start();		
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
}
