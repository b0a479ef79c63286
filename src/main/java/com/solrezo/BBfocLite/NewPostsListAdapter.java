package com.solrezo.BBfocLite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrezo.BBfocLite.interfaces.NewPostItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Classe gérant la liste des derniers posts
 *
 */
public class NewPostsListAdapter extends BaseAdapter {

	private List<NewPostItem> _items = null;
	private Context _context = null;
	
	public NewPostsListAdapter(Context context)
	{
		_items = new ArrayList<NewPostItem>();
		_context = context;
	}
	
	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public Object getItem(int pos) {
		return _items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The id is the position, so it changes after clear() or a new add.
		return pos;
	}

	@Override
	public View getView(int pos, View convert, ViewGroup parent) {
		// On recupere l'objet a afficher
		NewPostItem item = _items.get(pos);
		
		View v = null;
		
		// A null entry shows as an empty plain TextView.
		if ( item == null )
		{
			v = new TextView(parent.getContext());
		}
		else
		{
			// A reused view is kept only if it comes from newpostitem, which holds the ids looked up
			// below; the plain TextView of a null entry is not.
			v = convert; // Gain de mémoire
			
			// On réutilise pas donc on prend le layout
			if ( v == null || v instanceof TextView )v = View.inflate(_context, R.layout.newpostitem, null);
			    
			TextView topic = (TextView)v.findViewById(R.id.postTitle);
		    topic.setText(item.getTitle());
		    
		    TextView info = (TextView)v.findViewById(R.id.txtInfo);
		    info.setText(item.getInfo());
		    
		    // Ids are bound as written: txtInfo shows the info and postDate shows the author.
		    TextView auteur = (TextView)v.findViewById(R.id.postDate);
		    auteur.setText(item.getAuthor());
		    
		    ImageView img = (ImageView)v.findViewById(R.id.PostType);
		    if ( item.isBoard() )
		    	img.setImageResource(R.drawable.thread);
		    else
		    	img.setImageResource(R.drawable.blanc);
		}
		return v;
	}
	
	/**
	 * 
	 * Ajout d'un item dans la liste
	 */
	public void AddItem(NewPostItem item )
	{
		// Each add refreshes the list immediately.
		_items.add(item);
		notifyDataSetChanged();
	}

	public void clear() {
		_items.clear();
		notifyDataSetChanged();
	}
}
