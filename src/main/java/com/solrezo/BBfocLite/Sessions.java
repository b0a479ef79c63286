package com.solrezo.BBfocLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.solrezo.BBfocLite.action.ActionItem;
import com.solrezo.BBfocLite.action.QuickAction;

import java.util.ArrayList;
import java.util.List;

public class Sessions extends Activity{
	/**
	 * Session rows in query order; grid position n maps straight to _items.get(n), and positions
	 * past the end are the new-session tile.
	 */
	protected List<Item> _items = new ArrayList<Item>();
	private GridView _liste = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.session);
		GridView liste = (GridView) findViewById(R.id.GridView01);
		_liste=liste;
		// A fully transparent cache colour hint lets the window background show through while the
		// grid scrolls.
		_liste.setCacheColorHint(Color.parseColor("#00000000"));
		LoadSessions();
		//adaptateur qui permet d'afficher les icones et les textviews de sessions
		liste.setAdapter(new BaseAdapter(){
			// One more cell than there are sessions, so an empty table still shows a single
			// new-session tile.
			public int getCount() {return _items.size()+1;}

			public Object getItem(int position) {return (position<_items.size()?_items.get(position):null);}

			// The trailing tile reports id -1, which is the value the click listener tests to tell
			// it apart from a stored session.
			public long getItemId(int position) { return (position<_items.size()?_items.get(position).getId():-1l);}

			// A new view is built for every call; convertView is not reused.
			public View getView(int position, View convertView, ViewGroup parent) {
				IconTextView ic=null;
				if(position<_items.size()){
					Item item=_items.get(position);
					ic= new IconTextView(parent.getContext(),CreateShortcut.getShortcutPicture(parent.getContext(),item) , item.getName());
				}
				else{
					ic= new IconTextView(parent.getContext(),parent.getContext().getResources().getDrawable(R.drawable.icon), parent.getContext().getResources().getString(R.string.newSession));
				}
				return ic;
			}
			
		});
		//attachage d'un listener pour le click
		liste.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, final View view,int position, final long id) {
		    		final QuickAction qa = new QuickAction(view);
		    		// Only the new-session tile has id -1, so it gets a single "new session"
		    		// action.
		    		if(id==-1l){
			    		ActionItem ai = new ActionItem();
						ai.setTitle(getResources().getString(R.string.newSession));
						ai.setIcon(getResources().getDrawable(R.drawable.newp));
						ai.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v) {
								qa.dismiss();
								Intent i=new Intent();
								i.setData(Uri.parse("ufo://"+id));
								i.setComponent(new ComponentName(view.getContext().getPackageName(), andBBLogin.class.getName())); 
								view.getContext().startActivity(i);
							}
						});
						qa.addActionItem(ai);						
		    		}
		    		else{
		    			ActionItem ai = new ActionItem();
						ai.setTitle(getResources().getString(R.string.saveAndLog));
						ai.setIcon(getResources().getDrawable(R.drawable.index));
						ai.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v) {
								qa.dismiss();
								Intent i=new Intent();
								i.setData(Uri.parse("ufo://"+id));
								// The "auto" extra makes andBBLogin's extras non-null, so it logs
								// in as soon as the stored fields are filled.
								i.putExtra("auto", true);
								i.setComponent(new ComponentName(view.getContext().getPackageName(), andBBLogin.class.getName())); 
								view.getContext().startActivity(i);
							}
						});
						qa.addActionItem(ai);		
						
		    			ai = new ActionItem();
						ai.setTitle(getResources().getString(R.string.edit));
						ai.setIcon(getResources().getDrawable(R.drawable.newp));
						ai.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v) {
								qa.dismiss();
								Intent i=new Intent();
								// Same URI without extras: the form opens prefilled for editing
								// and does not log in on its own.
								i.setData(Uri.parse("ufo://"+id));
								i.setComponent(new ComponentName(view.getContext().getPackageName(), andBBLogin.class.getName())); 
								view.getContext().startActivity(i);
							}
						});						
						qa.addActionItem(ai);
		    			ai = new ActionItem();
						ai.setTitle(getResources().getString(R.string.delete));
						ai.setIcon(getResources().getDrawable(R.drawable.quit));
						ai.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v) {
								qa.dismiss();
								AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
								b.setTitle(R.string.delete);
								b.setMessage(R.string.deleteQuestion);
								b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {
										DataBaseHelper db = new DataBaseHelper(Sessions.this);
										db.openDataBase();
										// The grid is not updated here; it changes when
										// onWindowFocusChanged reloads _items.
										db.DeleteSession(id);
										db.close();
										dialog.dismiss();
									}
								});
								b.show();
							}
						});						
						qa.addActionItem(ai);											
		    		}
		    		qa.show();	
			}});
	}
	
	private void LoadSessions(){
		DataBaseHelper db = new DataBaseHelper(this);
		db.openDataBase();
		db.upgrade();
		Cursor c = db.query("SELECT ID,NAME,COLOR FROM SESSIONS");
		if(c.moveToFirst()){
			do{
				// Columns are read by position (0 ID, 1 NAME, 2 COLOR). A stored colour that is
				// null or missing from the palette goes through revert to 0, so getPrimary(0) is
				// shown. Each call also leaves that index as SystemColors' current value.
				_items.add(new Item(c.getLong(0),c.getString(1),SystemColors.getPrimary(SystemColors.revert(c.getString(2)))));
			}while(c.moveToNext());
		}
		c.deactivate();
		c.close();
		db.close();
	}
	
	@Override
    public void onWindowFocusChanged(boolean focus){
    	// LoadSessions only appends, so the list is cleared first. Without that, every focus gain
    	// would duplicate all rows.
    	if(focus){
    		_items.clear();
    		LoadSessions();
    		((BaseAdapter) _liste.getAdapter()).notifyDataSetChanged();
    	}
    }
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * Pins the orientation to the current one. Rotation 0 maps to portrait, and any other rotation
	 * to landscape. On a device whose model is "Archos5" the mapping is reversed, so rotation 0
	 * becomes landscape.
	 */
	public static void LockScreen(Activity activity){
		Display display = ((WindowManager) activity.getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
		if(Build.MODEL.equals("Archos5")){
			int rotation = display.getOrientation();
		    activity.setRequestedOrientation((rotation == 0) ?ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		}
		else{
		    int rotation = display.getOrientation();
		    activity.setRequestedOrientation((rotation == 0)?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	/**
	 * Hands orientation back to the sensor; callers pair this with LockScreen once the locked work
	 * ends.
	 */
	public static void UnLockScreen(Activity activity){
	    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); 
	}	
	
}
