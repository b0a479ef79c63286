/*
 * Lists the stored sessions and, when one is picked, asks the home launcher to install a shortcut
 * for it, then closes. onCreate sets up an adapter and a click listener over the shared _items
 * list. It then opens the database, runs its schema upgrade and fills _items with one Item per
 * SESSIONS row. The click handler picks the shortcut icon from the item's color string, builds a
 * launch intent for the andBBLogin activity that carries the session id in its data URI, and
 * broadcasts it. getShortcutPicture applies the same color-to-icon mapping but returns a Drawable.
 */
package com.solrezo.BBfocLite;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CreateShortcut extends ListActivity {

		/**
		 * Filled once at the end of onCreate. The adapter and the click listener both index into
		 * it by list position, so positions follow the row order of the query.
		 */
		protected List<Item> _items = new ArrayList<Item>();
		
        /** Called when the activity is first created. */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            // On intialise l'adaptateur
            getListView().setAdapter(new BaseAdapter(){
				@Override
				public int getCount() {
					return _items.size();
				}

				@Override
				public Object getItem(int position) {
					// Positions past the end yield null rather than an exception.
					if (position < _items.size())
						return _items.get(position);
					else
						return null;
				}

				@Override
				public long getItemId(int position) {
					// The row id is the session's database ID, not the list position.
					return _items.get(position).getId();
				}

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// A new TextView is built for every row and convertView is not reused. The
					// text color is only set when the item has one, so rows without one keep the
					// default color.
					TextView text = new TextView(parent.getContext());
					text.setText(_items.get(position).getName());
					if (_items.get(position).getColor()!=null)
						text.setTextColor(Color.parseColor(_items.get(position).getColor()));
					text.setTextSize(32);
					return text;
				}
            	
            });
           
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent shortcutIntent = new Intent();
					shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
					// An exact string match against five hex colors chooses the icon. For example,
					// "#de3939" gives icon_red, and any value matching none of the five falls back
					// to the default icon.
					if (_items.get(position).getColor().equals("#296fa5"))
						shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
								Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.icon_blue));
					else if (_items.get(position).getColor().equals("#e737b6"))
						shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
								Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.icon_pink));
					else if (_items.get(position).getColor().equals("#555555"))
						shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
								Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.icon_dark));
					else if (_items.get(position).getColor().equals("#de3939"))
						shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
								Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.icon_red));
					else if (_items.get(position).getColor().equals("#f3f13b"))
						shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
								Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.icon_yellow));
					else
						shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
								Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.icon));
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".andBBLogin" ));  
					intent.setData(Uri.parse("ufo://" + _items.get(position).getId()));
					intent.putExtra("LOGIN", "LOGIN");
					shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
							intent);
					shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, _items.get(position).getName());
					// The activity closes right after broadcasting, so one pick sends one install
					// request.
					CreateShortcut.this.sendBroadcast(shortcutIntent);
					finish();
				}
            	
            });
            
            // On recupere les sessions et on remplit la liste
            DataBaseHelper base = new DataBaseHelper(this);
            base.openDataBase();
            // upgrade must run before the query, because upgrade is what adds the COLOR column
            // that the SELECT reads.
            base.upgrade();
    		Cursor c = base.query("SELECT ID,NAME,COLOR FROM SESSIONS");
  			if (c.moveToFirst()) {
                do {
                	 // Ajout des sessions (id, nom, couleur)
                	 _items.add(new Item(c.getLong(0),c.getString(1),SystemColors.getPrimary(SystemColors.revert(c.getString(2)))));
                } while (c.moveToNext());
  			}
  			// The cursor and the helper are closed here, so later clicks rely only on _items.
  			c.deactivate();
  			c.close();
  			base.close();
        
        }
        
        /**
         * Mirrors the icon choice in the click handler but returns the resource as a Drawable; a
         * color matching none of the five values gets the default icon.
         */
        public static Drawable getShortcutPicture(Context context, Item item) {
        	Drawable dr;
        	if (item.getColor().equals("#296fa5")) {
        		dr = context.getResources().getDrawable(R.drawable.icon_blue);
        	}
        	else if (item.getColor().equals("#e737b6"))
            {
        		 dr = context.getResources().getDrawable(R.drawable.icon_pink);
            }
        	else if (item.getColor().equals("#555555"))
            {
        		dr = context.getResources().getDrawable(R.drawable.icon_dark);
            }
        	else if (item.getColor().equals("#de3939"))
            {
        		dr = context.getResources().getDrawable(R.drawable.icon_red);
            }
        	else if (item.getColor().equals("#f3f13b"))
            {
        		dr = context.getResources().getDrawable(R.drawable.icon_yellow);
            }
        	else
            {
        		dr = context.getResources().getDrawable(R.drawable.icon);
            }
        	return dr;
        }
        
}
