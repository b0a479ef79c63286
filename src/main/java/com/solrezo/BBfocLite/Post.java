/*
 * Shows one page of a board thread as a list of posts, pages through the thread, and lets the user
 * quote, reply to or edit a post. load or reload fetches on a worker thread through _con, a
 * duplicate of the shared Connection. initPagesBar then reads the page and post data from the
 * document on that thread and passes UI work to the UI thread. There MakeViewList rebuilds _liste
 * and LoadAvatars starts the avatar downloads. Results from EditPost come back in
 * onActivityResult, which sends them through _con and closes the activity. _con, _post, _numPage
 * and _nextPage are written on worker threads and read on the UI thread.
 */
package com.solrezo.BBfocLite;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrezo.BBfocLite.action.ActionItem;
import com.solrezo.BBfocLite.action.QuickAction;
import com.solrezo.BBfocLite.interfaces.BoardDocument;
import com.solrezo.BBfocLite.interfaces.Connection;
import com.solrezo.BBfocLite.interfaces.PostElement;
import com.solrezo.BBfocLite.interfaces.UfoConnectionException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Post display
 */
public class Post extends Activity
{
	/**
	 * Id of the current post, where 0 means the forum address in _redirect is loaded instead. It
	 * is set by load and by the modify action, and read when an edit is sent back.
	 */
	private int				 			_post = 0;
	private int							_encours = 0;
	private int							_curpos = 0;
	/**
	 * Replaced by a new duplicate on every load, assigned on the worker thread, and null until the
	 * first load runs.
	 */
	private Connection 		  			_con = null;
	private float 						_movePageX = 0;
	private String						_url = "";
	private String						_redirect = "";
	/**
	 * Posts of the current page in thread order; it is the adapter's backing data and is rebuilt
	 * only by MakeViewList.
	 */
	private ArrayList<PostElement>		_liste = new ArrayList<PostElement>();
	private boolean 					_parity = false;
	private Thread						_avatarLoaderThread = null;
	/**
	 * Read once at creation and never refreshed, so a later change of network does not affect
	 * avatar downloads.
	 */
	private boolean						_wifi = false;
	/**
	 * True only while onConfigurationChanged runs, telling MakeViewList to keep the existing list.
	 */
	private boolean						_orientationChanged = false;
	/**
	 * Placeholder shown for any post whose bitmap is null.
	 */
	private Drawable					_android = null;
	/**
	 * _nextPage and _numPage are copied from the document by initPagesBar and drive the arrow
	 * visibility and the page targets, e.g. with _numPage 3 the back arrow reloads page 2.
	 */
	private boolean						_nextPage = false;
	private int							_numPage  = 1;

	/**
	 * Reads _liste directly, so every change to the list must be followed by notifyDataSetChanged
	 * on the UI thread.
	 */
	private BaseAdapter _adapter = new BaseAdapter()
	{
		public int getCount()
		{
			return _liste.size();
		}
	
		public Object getItem(int position)
		{
			return _liste.get(position);
		}
		
		public long getItemId(int position)
		{
			// Uses the post id as the row id.
			return _liste.get(position).getPid();
		}
	
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// MakeView reuses convertView when one is given.
			return MakeView(convertView, _liste.get(position));
		}
	};
					
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) _wifi = true;
    	
    	setContentView(R.layout.post_contents);
    	_android = getResources().getDrawable(R.drawable.android);
    	ListView liste = (ListView) findViewById(R.id.Liste);
    	// The list stays empty until the first load reaches initPagesBar.
    	liste.setAdapter(_adapter);
    	// Tapping a post offers to quote it in a reply (request 12) or to edit it (request 13).
    	liste.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Captured as final so that either action later works on the post that was tapped.
				final PostElement pe = _liste.get(position);
				final QuickAction qa = new QuickAction(view);
				ActionItem ai = new ActionItem();
				ai.setTitle(getResources().getString(R.string.quote));
				ai.setIcon(getResources().getDrawable(R.drawable.quote));
				ai.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						qa.dismiss();
						Intent i = new Intent();
						i.setComponent(new ComponentName(getPackageName(), EditPost.class.getName()));
						// For author A with text "  hi " the extra is "[quote=A]hi[/quote]" plus a
						// newline, since the raw text is trimmed.
						i.putExtra("QUOTE", "[quote=" + pe.getAuthor() + "]" + pe.getTextBrut().trim() + "[/quote]\n");
						startActivityForResult(i, 12);
					}
				});
				qa.addActionItem(ai);
				ai = new ActionItem();
				ai.setTitle(getResources().getString(R.string.modify));
				ai.setIcon(getResources().getDrawable(R.drawable.newp));
				ai.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						qa.dismiss();
						// onActivityResult edits _post, so the tapped post becomes it.
						_post = pe.getPid();
						Intent i = new Intent();
						i.setComponent(new ComponentName(getPackageName(), EditPost.class.getName()));
						i.putExtra("MODIFY", pe.getTextBrut().trim());
						startActivityForResult(i, 13);
					}
				});
				qa.addActionItem(ai);
				qa.show();
			}
    	});
    	RelativeLayout actionbar = (RelativeLayout) findViewById(R.id.actionbar);
    	// The action bar takes the primary color of the current SystemColors theme.
    	actionbar.setBackgroundColor(Color.parseColor(SystemColors.getPrimary(SystemColors.getCurrent())));
    	
    	// Starts the first load.
    	InitViews(false);
	}
	
	/**
	 * With ori false the intent is read and a load begins; with ori true the already loaded posts
	 * are only listed again. The arrow listeners are bound in both cases.
	 */
	private void InitViews(boolean ori)
	{
		if (!ori)
		{
            int post = 0;

            if (getIntent().getExtras() != null)
            {
                // getInt yields 0 when "ID" is absent, which selects the forum path. With no
                // extras at all, _redirect stays empty and getForum receives an empty string.
                post = getIntent().getExtras().getInt("ID");
                // Without a post id, a forum address is given instead
                if (post == 0) _redirect = getIntent().getExtras().getString("NEW");
            }

            getPost(post);
		}
		else
		{
			MakeViewList(false);
		}
        
        ImageView next = (ImageView) findViewById(R.id.imgNext);
        next.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				nextPage();
			}
        });
        
        ImageView prev = (ImageView) findViewById(R.id.imgPrev);
        prev.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				prevPage();
			}
        });
	}
	
	/**
	 * Does nothing unless the last parsed document reported a following page.
	 */
	private void nextPage()
	{
		if (_nextPage)
		{
			reload(_numPage + 1);
		}
	}
	
	private void prevPage()
	{
		if (_numPage > 1)
		{
			reload(_numPage - 1);
		}
	}
	
	/**
	 * Starts one download thread per post with a non-empty avatar, and only on wifi. A relative
	 * avatar path is appended to _con.getUrl(). Without wifi each post's bitmap is cleared so the
	 * placeholder shows.
	 */
	private void LoadAvatars()
	{
		for (int i = 0; i < _liste.size(); i++)
		{
			final PostElement pe = _liste.get(i);
			String avatarTmp = pe.getAvatar();
			if ((avatarTmp.length() > 0) && (avatarTmp.contains("http://") == false) && (avatarTmp.contains("https://") == false))
			{
				avatarTmp = _con.getUrl() + avatarTmp;
			}
			final String avatar = avatarTmp;
			
			// Avatars are only downloaded over wifi
			if ((avatar.length() > 0) && (_wifi))
			{
				Thread th = new Thread(new Runnable()
				{
					public void run()
					{
						if (avatar.length() != 0)
						{
							byte [] data = null;
							Bitmap bitmap = null;
					        BufferedInputStream in;
					        ByteArrayOutputStream dataStream;
					        BufferedOutputStream out;
					        
					        try
					        {
					            in = new BufferedInputStream(new URL(avatar).openStream(), 16 * 1024);
					            dataStream = new ByteArrayOutputStream();
					            out = new BufferedOutputStream(dataStream);
					            
					            {
					            	int i;
					            	while ((i = in.read()) != -1)
					            	{
										out.write(i);
									}
					            	out.flush();
					            	in.close();
					            	data = dataStream.toByteArray();
					            }
					        }
					        catch (MalformedURLException e)
					        {
								e.printStackTrace();
							}
							catch (IOException e2)
							{
								e2.printStackTrace();
							}
							
					    	// A failed download leaves data null, and decodeByteArray returns null
					    	// for undecodable bytes; either way the post gets a null bitmap and
					    	// shows the placeholder.
					    	if (data != null) bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					    	pe.setBitmap(bitmap);
					    	
							// The adapter may only be notified on the UI thread, so the refresh is
							// posted there after each download.
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									_adapter.notifyDataSetChanged();
								}
							});
						}
					}
				});
				th.start();
			}
			else pe.setBitmap(null);
		}
	}
	
	/**
	 * Fills the list with the posts of the current document, in order
	 * @param reloaded
	 */
	private void MakeViewList(boolean reloaded)
	{
		// While a configuration change is being handled, the list is kept and the adapter only
		// notified. The document is not read.
		if (!_orientationChanged)
		{
			// Cleared first, so an exception during the walk leaves only the posts added before it
			// plus the error toast.
			_liste.clear();
			try
			{
				BoardDocument brd = _con.getDocument();
				PostElement em;
				// Walk back from the last post to the first one, then collect forward
				em = brd.getPost(brd.getLastPost());
				while (em.getPrev() > 0) em = brd.getPost(em.getPrev());
				_liste.add(em);
				while (em.getNext() > 0)
				{
					em = brd.getPost(em.getNext());
					_liste.add(em);
				}
			}
			catch (Exception e)
			{
				Toast.makeText(this, "An error has occured", Toast.LENGTH_SHORT).show();
			}
		}
		
		// Runs in both branches so the list redraws after a configuration change too.
		_adapter.notifyDataSetChanged();
	}

	private View MakeView(View v, PostElement em)
	{
		View view;
			
		// Every field of a recycled row is overwritten below, so no content from its previous post
		// remains.
		if (v != null) view = v; 
		else view = View.inflate(getBaseContext(), R.layout.postitemmain, null);

		TextView text = (TextView) view.findViewById(R.id.text);
		TextView author = (TextView) view.findViewById(R.id.author);
		TextView date = (TextView) view.findViewById(R.id.date);
		TextView membre = (TextView) view.findViewById(R.id.membre);
		ImageView image = (ImageView) view.findViewById(R.id.avatar);
			
		author.setText(em.getAuthor());
		date.setText(em.getDate());
		membre.setText(em.getTitre());
		text.setText(em.getTextBrut());
			
		Bitmap bmp = em.getBitmap();		
		if (bmp == null) image.setImageDrawable(_android);
		else image.setImageBitmap(bmp);
		
		return view;
	}
	
    private void getPost(final int post)
    {    	
    	load(post);
    }

    /**
     * Shows the spinner and calls Sessions.LockScreen before the worker thread starts. On success
     * the unlock happens in initPagesBar; on a connection error it happens here.
     */
    private void load(final int post)
    {    	
    	((ImageView) findViewById(R.id.load)).setVisibility(View.VISIBLE);
		Sessions.LockScreen(this);
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				// A fresh duplicate per load, so later reloads, replies and edits use the
				// connection of the latest load.
				_con = Connection.getInstance().duplicate();
				_post = post;
				
				try
		    	{
		    		if (_post == 0) _con.getForum(_redirect);
		    		else _con.getPost(_post);
		    	}
		    	catch (UfoConnectionException e)
				{
		    		runOnUiThread(new Runnable()
		    		{
		    			public void run()
		    			{
		    				Toast.makeText(getApplicationContext(), R.string.conError, Toast.LENGTH_SHORT).show();
		    				Sessions.UnLockScreen(Post.this);
		    				((ImageView) findViewById(R.id.load)).setVisibility(View.GONE);
		    			}
		    		});
		    		// On a connection error initPagesBar is skipped, so the page bar and list keep
		    		// whatever they showed before; the lock and the spinner are released above.
		    		return;
				}
		    	initPagesBar();
			}
		});
		thread.start();
    }

    /**
     * Fetches another page on the existing _con. Unlike load, it still runs initPagesBar after an
     * error, and that call unlocks the screen and rebuilds from whatever document _con holds.
     */
    private void reload(final int page)
    {    	
    	((ImageView) findViewById(R.id.load)).setVisibility(View.VISIBLE);
		Sessions.LockScreen(this);
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
		    	{
					_con.reload(page);
		    	}
		    	catch (UfoConnectionException e)
				{
		    		runOnUiThread(new Runnable()
		    		{
		    			public void run()
		    			{
		    				Toast.makeText(getApplicationContext(), R.string.conError, Toast.LENGTH_SHORT).show();
		    			}
		    		});
				}
		    	initPagesBar();
			}
		});
		thread.start();
    }

	/*
     * Called on close/leave          
     */
	public void onDestroy()
	{    
		super.onDestroy();
    }
	
	/**
	 * Returns whatever URL.getContent yields for the address; its type depends on the content
	 * handler chosen for the response.
	 */
	public Object fetch(String address) throws MalformedURLException, IOException
	{
	    URL url = new URL(address);
	    Object content = url.getContent();
	    return content;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Request 12 (quote or comment button) sends a reply and request 13 sends an edit. Both
    	// append two newlines and the demo string, run the network call before returning, and
    	// finish the activity whether it succeeds or fails. A result without extras leaves the
    	// activity open.
    	if (requestCode == 12)
    	{
	    	if (data != null && data.getExtras() != null)
	    	{
	    		Sessions.LockScreen(this);
	    		String reply = data.getExtras().getString("REPLY");
	    		reply += "\n\n" + getResources().getString(R.string.demo);
	    		try
				{
					_con.postReply(reply, null);
		    		Toast.makeText(this, R.string.replyPosted, Toast.LENGTH_SHORT).show();
				}
				catch (UfoConnectionException e)
				{
					Toast.makeText(this, R.string.conError, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
	    		Sessions.UnLockScreen(this);
	    		finish();
	    	}
    	}
    	if (requestCode == 13)
    	{
	    	if (data != null && data.getExtras() != null)
	    	{
	    		Sessions.LockScreen(this);
	    		String reply = data.getExtras().getString("REPLY");
	    		reply += "\n\n" + getResources().getString(R.string.demo);
	    		try
				{
					// The edit applies to _post, the post whose modify action was tapped.
					_con.postModify(_post, reply);
		    		Toast.makeText(this, R.string.replyPosted, Toast.LENGTH_SHORT).show();
				}
				catch (UfoConnectionException e)
				{
					Toast.makeText(this, R.string.conError, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
	    		Sessions.UnLockScreen(this);
	    		finish();
	    	}
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
	 	super.onSaveInstanceState(outState);
	 	// Saves the current post, the post address and the forum redirect under POST, URL and
	 	// REDIRECT.
	 	outState.putInt("POST", _post);
	 	outState.putString("URL", _url);
	 	outState.putString("REDIRECT", _redirect);
	}
    
    @Override
    protected void onResume()
    {
	 	super.onResume();
    }

    /*
     * Keeps the connection, with the current post, across configuration changes
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
	@Override
    public Object onRetainNonConfigurationInstance()
    {
		// Stores the current post id in the connection before handing it over, so the post travels
		// with the retained connection.
		_con._backupPost = _post;
   	    return _con;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The flag brackets InitViews(true) so MakeViewList keeps the current list. It is reset
		// afterwards so later loads read the document again.
		_orientationChanged = true;
		InitViews(true);
		_orientationChanged = false;
	}

	/**
	 * Moves _post to the next post on the same page and flips _parity. When the current post is
	 * the last one, it reloads the following page if the document has one.
	 */
	protected void nextThread()
    {
		if (_avatarLoaderThread != null) _avatarLoaderThread.interrupt(); 

		int next = _con.getDocument().getPost(_post).getNext();
		if (next > 0)
		{
			_parity = !_parity;
			_post = next;
		}
		else
		{
			if (_con.getDocument().hasNextPage())
			{
			   reload(_con.getDocument().getPage() + 1);
			}
		}
    }
	
    /**
     * When the current post has no previous post and the page number is above 1, reloads the
     * previous page.
     */
    private void prevThread()
    {
    	if (_avatarLoaderThread != null) _avatarLoaderThread.interrupt();
    	
    	int prev = _con.getDocument().getPost(_post).getPrev();
		if (prev > 0)
		{
		}
		else
		{
			if (_con.getDocument().getPage() > 1)
			{
			   reload(_con.getDocument().getPage() - 1);
			}		   			   
		}
	}
    
    private void initPagesBar()
    {
    	// Page values are read only after findPages, and the post address and the list only after
    	// findPosts. This runs on the worker thread before the UI work is posted.
    	_con.getDocument().findPages();
    	_nextPage = _con.getDocument().hasNextPage();
    	_numPage = _con.getDocument().getPage();
    	_con.getDocument().findPosts();
    	_url = _con.getDocument().getPostUrl();
    	
    	runOnUiThread(new Runnable()
    	{
			public void run()
			{
				ImageView prev = (ImageView) findViewById(R.id.imgPrev);
		    	ImageView next = (ImageView) findViewById(R.id.imgNext);
		    	ImageView borderPrev = (ImageView) findViewById(R.id.borderone);
		    	ImageView borderNext = (ImageView) findViewById(R.id.bordertwo);
		    	
		    	// With _numPage 1 the back arrow and its border are hidden; from page 2 on they
		    	// are shown.
		    	if (_numPage > 1){prev.setVisibility(View.VISIBLE); borderPrev.setVisibility(View.VISIBLE);}else{prev.setVisibility(View.GONE); borderPrev.setVisibility(View.GONE);}
		    	if (_nextPage){next.setVisibility(View.VISIBLE); borderNext.setVisibility(View.VISIBLE);}else{next.setVisibility(View.GONE); borderNext.setVisibility(View.GONE);}
		    	
		    	MakeViewList(false);
		    	// Avatars are fetched for the posts just listed; each download notifies the
		    	// adapter on the UI thread when it finishes.
		    	LoadAvatars();
		    	Sessions.UnLockScreen(Post.this);
		    	((ImageView) findViewById(R.id.load)).setVisibility(View.GONE);
		    	
		    	ImageView comment = (ImageView) findViewById(R.id.comment);
		    	// Shown only when the document allows replies. It opens EditPost with no extras
		    	// under request 12, so its result goes through the same reply path as a quote.
		    	comment.setVisibility(_con.getDocument().allowReply() ? View.VISIBLE : View.GONE);
				comment.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						Intent i = new Intent();
						i.setComponent(new ComponentName(getPackageName(), EditPost.class.getName()));
						startActivityForResult(i, 12); 
					}
				});
			}
    	});
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
        // Each focus change sets the background again and starts the new ajax animation on the
        // spinner.
        ImageView loadImage = (ImageView) findViewById(R.id.load); 
        loadImage.setBackgroundResource(R.anim.ajax);
        AnimationDrawable loadAnimation = (AnimationDrawable) loadImage.getBackground();
        loadAnimation.start();
	}
}
