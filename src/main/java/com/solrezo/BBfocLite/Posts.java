/*
 * Shows a list of forum entries (recent topics, active topics, the index or one board) fetched
 * through a shared Connection, and opens boards, topics or a new-topic editor from it. onCreate
 * works out the list mode from the intent, the saved state or the retained connection, builds the
 * list through MakeBaseView, and then either fetches with LoadTopics or redraws from the current
 * document with FillForm. LoadTopics runs the network call on a worker thread and returns to the
 * UI thread to fill the list, unlock the screen and hide the loading image. The paging, active,
 * recent and index buttons all go through LoadTopics, and the mode and page fields are shared
 * between the worker thread and the UI callbacks.
 */
package com.solrezo.BBfocLite;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrezo.BBfocLite.interfaces.Connection;
import com.solrezo.BBfocLite.interfaces.NewPostItem;
import com.solrezo.BBfocLite.interfaces.UfoConnectionException;

public class Posts extends Activity
{
	/**
	 * Connection whose current document holds the fetched page; it is handed back across
	 * configuration changes through onRetainNonConfigurationInstance.
	 */
	private Connection _con;
	/**
	 * List mode as read by the switch in LoadTopics: -2 recent topics, -1 active topics, 0 the
	 * forum index, any other value a board fetched by that number or by _directLink.
	 */
	private int _mode = 0;
	/**
	 * When not empty, board fetches use this link instead of the mode number.
	 */
	private String _directLink = "";
	private float _movePageX = 0;
	/**
	 * Written by the worker thread after each fetch; nextPage only advances while it is true.
	 */
	private boolean _nextPage = false;
	/**
	 * Page number the document reported after the last fetch; prevPage stops at 1.
	 */
	private int _numPage = 1;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		System.out.println("CREATE");


		setContentView(R.layout.liste);
		// Non-null only when the activity is recreated after a configuration change and gets back
		// the connection returned by onRetainNonConfigurationInstance.
		_con = (Connection) getLastNonConfigurationInstance();
		
		RelativeLayout actionbar = (RelativeLayout) findViewById(R.id.actionbar);
		actionbar.setBackgroundColor(Color.parseColor(SystemColors.getPrimary(SystemColors.getCurrent())));
		
		ImageView loadImage = (ImageView)findViewById(R.id.load);
		loadImage.setVisibility(View.GONE);
		_mode = -2;
		
		if(_con == null)
		{
			_con = Connection.getInstance();
			MakeBaseView();
			// MakeBaseView finishes the activity when the connection or its document is missing,
			// so setup stops here.
			if (isFinishing()) return;

			TextView titre = (TextView) findViewById(R.id.appTitle);
			titre.setBackgroundColor(Color.parseColor(SystemColors.getPrimary(SystemColors.getCurrent())));
			if(savedInstanceState != null)
			{
				_mode = savedInstanceState.getInt("MODE");
				_directLink = savedInstanceState.getString("LINK");
			}
			else
			{
				if (getIntent().getExtras() != null)
				{
					// getInt gives 0 when ID is absent. Trace: ID 0 becomes -2 (recent), ID 999
					// becomes 0 (index), so the toast below shows only for an ID of 999.
					_mode = getIntent().getExtras().getInt("ID");
					if (_mode == 0)
					{
						_mode = -2;
					}
					if(_mode == 999)
					{
						_mode = 0;
					}
					if(_mode == 0)
					{
						Toast.makeText(getApplicationContext(), R.string.logError2, Toast.LENGTH_SHORT).show();
					}
					if (getIntent().getExtras().getString("DIRECT_LINK") != null)
					{
						_directLink = getIntent().getExtras().getString("DIRECT_LINK");
					}
                
                // The name goes on the shared document so a recreated activity can put it back in
                // the title.
                titre.setText(getIntent().getExtras().getString("NAME"));
                _con.getDocument().setForumName
                	(getIntent().getExtras().getString("NAME"));
                }
			}
		}
		else
		{
			// After a configuration change the mode comes back through the retained connection,
			// saved in onRetainNonConfigurationInstance, and the direct link through the saved state.
			_mode = _con._backupPost;
			_directLink = savedInstanceState.getString("LINK");
			MakeBaseView();
			TextView titre = (TextView) findViewById(R.id.appTitle);
			titre.setText(_con.getDocument().getForumName());
			titre.setBackgroundColor(Color.parseColor(SystemColors.getPrimary(SystemColors.getCurrent())));
		}
		
		// A fresh start fetches from the network; a restore only redraws from the document the
		// connection already holds.
		if (savedInstanceState == null)
		{
			LoadTopics(_mode);
		}
		else
		{
			FillForm();
		}
		
		// Paging goes through nextPage and prevPage, which check the page fields set by the last
		// fetch.
		ImageView next = (ImageView) findViewById(R.id.imgNext);
		next.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				nextPage();
			}
		});

		
		ImageView prev = (ImageView) findViewById(R.id.imgPrev);
		prev.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				prevPage();
			}
		});
		
		
		ImageView active = (ImageView) findViewById(R.id.active);
		active.setOnClickListener(new OnClickListener()
        {
                public void onClick(View arg0) 
                {
                	LoadTopics(-1);
                }
        });

		
		ImageView recents = (ImageView) findViewById(R.id.recents);
		recents.setOnClickListener(new OnClickListener()
        {
                public void onClick(View arg0) 
                {
                	LoadTopics(-2);
                }
        });
		
		ImageView index = (ImageView) findViewById(R.id.index);
		index.setOnClickListener(new OnClickListener()
        {
                public void onClick(View arg0) 
                {
                	LoadTopics(0);
                }
        });
		
		
		// The editor's result comes back in onActivityResult under request code 12.
		ImageView newpost = (ImageView) findViewById(R.id.newpost);
		newpost.setOnClickListener(new OnClickListener()
        {
                public void onClick(View arg0) 
                {
	        		Intent i = new Intent();
					i.setComponent(new ComponentName(
							getPackageName(),
							EditPost.class.getName()));
					i.putExtra("NEWPOST", true);
					startActivityForResult(i, 12);
                }
        });
		
		
	}
	

	
	@Override
	public void onWindowFocusChanged(boolean focus)
	{
		// The animation is restarted on every focus change, since an AnimationDrawable started
		// before the window has focus does not run.
		ImageView loadImage = (ImageView)findViewById(R.id.load);
		loadImage.setBackgroundResource(R.anim.ajax);
		AnimationDrawable loadAnimation = (AnimationDrawable)loadImage.getBackground();
		loadAnimation.start();
	}
	
	private void MakeBaseView()
	{
		
		// The inflated list is swapped into the R.id.liste container; LoadTopics and FillForm
		// later find it by R.id.Liste through the activity.
		View view = View.inflate(getBaseContext(), R.layout.postlist, null);
		 
		
		final ListView liste = (ListView) view.findViewById(R.id.Liste);
		liste.setAdapter(new NewPostsListAdapter(getBaseContext()));
		
		//Abonne l'écoute du curseur 
		liste.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3)
			{				
				// Board items open another Posts for that board; any other item opens Post.
				NewPostItem it = (NewPostItem) liste.getAdapter().getItem(pos);
				if(it.isBoard())
				{
					_con.getDocument()
						.setForumDesc(it.getTitle());
					
					
					int mode;
					String link = it.getLink();
					Intent i = new Intent();
					if(link.contains("id="))
					{
						// Example: "viewforum.php?f=12&start=0" splits on "f=" to "12&start=0",
						// then on the first non-digit to "12", giving mode 12. A link with neither
						// key goes as DIRECT_LINK with mode 666, so LoadTopics takes its default
						// branch and fetches by link.
						mode = Integer.parseInt(link.split("id=")[1].split("\\D")[0]);
					}
					else if(link.contains("f="))
					{
						mode = Integer.parseInt(link.split("f=")[1].split("\\D")[0]);
					}
					else
					{
						i.putExtra("DIRECT_LINK", link);
						mode = 666;
					}
					i.setComponent(new ComponentName(
							getPackageName(),
							Posts.class.getName()
							));
					i.putExtra("ID", mode);
					// The session name goes on, as from the login, so the sub-list keeps it.
					i.putExtra("NAME", _con.getDocument().getForumName());
					startActivity(i);					
				}
				else
				{
					int mode = 0;
			        Intent i = new Intent();
					i.setComponent(new ComponentName(
							getPackageName(),
							Post.class.getName()));
					// pas tres joli, mais ca marche !!!
					String link = it.getLink();
					// An item with an empty link opens nothing.
					if(!"".equals(link))
					{
						// Trace: "topic?t=5" has no "#" and goes as NEW with ID 0;
						// "topic?t=5#p345" gives ID 345 and no NEW; "topic?t=5#new" goes as NEW.
						if(link.split("#").length == 1)
						{
							i.putExtra("NEW", link);
						}
						else if(link.split("#")[1].replace("p", "").equals("new"))
						{
							i.putExtra("NEW", link);
						}
						else if(link.split("#").length > 1)
						{
							mode = Integer.parseInt
								(link.split("#")[1].replace("p", ""));
						}
						else
						{
							i.putExtra("NEW", link);
						}
					  
						i.putExtra("ID", mode);
						i.putExtra("TITLE", it.getTitle());
						startActivity(i);						
					}
				}
			}
		});
		
		// These checks run before the view is attached, so on failure the list never enters the
		// layout.
		if(_con == null)
		{
			Toast.makeText(getApplicationContext(), R.string.conError, Toast.LENGTH_SHORT).show();
			finish();			
			return;
		}
		if(_con.getDocument() == null)
		{
			Toast.makeText(getApplicationContext(), R.string.conError, Toast.LENGTH_SHORT).show();
			finish();			
			return;
		}
		
		LinearLayout vs = (LinearLayout) findViewById(R.id.liste);
		vs.removeAllViews();
		vs.addView(view);

	}
	
	
	private void LoadTopics(final int mode)
	{
		// Page 0 selects a fresh fetch by mode rather than a reload of the current document.
		LoadTopics(mode, 0);
	}
	
	private void LoadTopics(final int mode, final int page)
	{
		((ImageView)findViewById(R.id.load)).setVisibility(View.VISIBLE);
		// The mode is stored before the fetch so FillForm, paging and onSaveInstanceState all see
		// the new list.
		_mode = mode;
		String intro;
		
		switch(mode)
		{
		case -2:
			intro = getResources().getString(R.string.newTopics);
			break;
		case -1:
			intro = getResources().getString(R.string.activeTopics);
			break;
		case 0:
			intro = getResources().getString(R.string.indexTopics);
			break;
		default:
			// Board titles use the description set on the document when the board was tapped in
			// the parent list.
			intro = Connection.getInstance().getDocument().getForumDesc();
			break;
		}
		
		
	
        TextView txtintro = (TextView) findViewById(R.id.appTitle);
		txtintro.setText(intro);
		
		final ListView liste = (ListView) findViewById(R.id.Liste);
		((NewPostsListAdapter) liste.getAdapter()).clear();
		
		// The screen stays locked until the worker's success callback unlocks it; on a connection
		// error the worker finishes the activity instead.
		Sessions.LockScreen(this);
		
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Connection c = _con;
				try
				{
					// Any page other than 0 goes through reload with that page number.
					if(page == 0)
					{
						switch(mode)
						{
						case -2:
							c.getForumRecents();
							break;
						case -1:
							c.getForumActives();
							break;
						case 0:
							c.getForumIndex();
							break;
						default:
							if (_directLink.equals(""))
							{
							    c.getForum(mode);
							}
							else
							{
								c.getForum(_directLink);
							}
							break;
						}
					}
					else
					{
						c.reload(page);
					}
				} catch (final UfoConnectionException ex)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							ex.printStackTrace();
							Toast.makeText(getApplicationContext(),
									R.string.conError, Toast.LENGTH_SHORT)
									.show();
							finish();
						}
					});
					return;
				}
				// Page state is read on the worker thread before FillForm is posted, so the paging
				// buttons and the fields agree with the latest fetch.
				_con.getDocument().findPages();
				_nextPage = _con.getDocument().hasNextPage();
				_numPage = _con.getDocument().getPage();
				// maitre de l'interface
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						
						FillForm();
						
						Sessions.UnLockScreen(Posts.this);
						((ImageView)findViewById(R.id.load)).setVisibility(View.GONE);
					}
				});
			}
		});
		thread.start();
		
		
	}

	
	
	//Cette methode remplit la liste avec les NewPostItem
	//du document courant et met a jour les boutons
	private void FillForm()
	{
		

		
		final ListView liste = (ListView) findViewById(R.id.Liste);

		ImageView prev = (ImageView) findViewById(R.id.imgPrev);
		ImageView next = (ImageView) findViewById(R.id.imgNext);
		
		ImageView borderPrev = (ImageView) findViewById(R.id.borderone);
		ImageView borderNext = (ImageView) findViewById(R.id.bordertwo);
		
		
		// Ajout des newposts a la Listview
        for (NewPostItem item : Connection.getInstance().getDocument().findNewPosts(_mode == 0))
        {
        	((NewPostsListAdapter) liste.getAdapter()).AddItem(item);
        }
        
		// Example: on page 1 of 3, prev and its border are hidden and next and its border are
		// shown.
		if (_con.getDocument().getPage() > 1)
		{
			prev.setVisibility(View.VISIBLE);
			borderPrev.setVisibility(View.VISIBLE);
		}
		else
		{
			prev.setVisibility(View.GONE);
			borderPrev.setVisibility(View.GONE);
		}
		if (_con.getDocument().hasNextPage())
		{
			next.setVisibility(View.VISIBLE);
			borderNext.setVisibility(View.VISIBLE);
		}
		else
		{
			next.setVisibility(View.GONE);
			borderNext.setVisibility(View.GONE);
		}
		
		// Index, recent and active lists get the three mode buttons; a board gets the new-post
		// button.
		if(_mode<=0)
		{
			ImageView borderIndex  = (ImageView) findViewById(R.id.borderIndex);
			ImageView index = (ImageView) findViewById(R.id.index);
			borderIndex.setVisibility(View.VISIBLE);
			index.setVisibility(View.VISIBLE);
			
			ImageView borderRecents  = (ImageView) findViewById(R.id.borderRecents);
			ImageView recents = (ImageView) findViewById(R.id.recents);
			borderRecents.setVisibility(View.VISIBLE);
			recents.setVisibility(View.VISIBLE);
			
			ImageView borderActive  = (ImageView) findViewById(R.id.borderActive);
			ImageView active = (ImageView) findViewById(R.id.active);
			borderActive.setVisibility(View.VISIBLE);
			active.setVisibility(View.VISIBLE);
		}
		else
		{
			ImageView borderNewpost  = (ImageView) findViewById(R.id.borderNewpost);
			ImageView newpost = (ImageView) findViewById(R.id.newpost);
			borderNewpost.setVisibility(View.VISIBLE);
			newpost.setVisibility(View.VISIBLE);
		}
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
						
		// A result without data or extras is ignored.
		if (requestCode == 12)
		{
			if (data != null && data.getExtras() != null)
			{
				final String reply = data.getExtras().getString("REPLY");
				final String subject = data.getExtras().getString("SUBJECT");
				
				// The network call runs off the UI thread, as in LoadTopics.
				new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							// ajout du texte de demo a la fin du message
							_con.newTopic(_mode, subject, reply + "\n\n" + getResources().getString(R.string.demo));
						} catch (final UfoConnectionException e)
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									e.printStackTrace();
									Toast.makeText(getApplicationContext(),
											R.string.conError, Toast.LENGTH_SHORT).show();
								}
							});
							return;
						}
						
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								LoadTopics(_mode);
							}
						});
					}
				}).start();
			}
		}
	}
	
	
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
       
    @Override
    public void onConfigurationChanged (Configuration _newConfig)
    {
        super.onConfigurationChanged(_newConfig);
    }
    
    @Override
    protected void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);
        // Read back in onCreate's saved-state branch when no connection was retained.
        outState.putString("LINK", _directLink);
        outState.putInt("MODE", _mode);
    }
    
	@Override
	public Object onRetainNonConfigurationInstance()
	{
	     // The mode rides on the connection itself, and onCreate reads _backupPost back when it
	     // gets this object from getLastNonConfigurationInstance.
	     _con._backupPost = _mode;
	    // Conserve la connexion et le mode courant lors d'un changement de configuration
	    return _con;
	}
    
    @Override
    protected void onResume() 
	{

		super.onResume();
	}
    
    private void nextPage()
    {
    	if(_nextPage)
    	{
    		// Example: on page 3 with a next page, this fetches page 4.
    		LoadTopics(_mode, _numPage+1);
    	}
    }
    
    private void prevPage()
    {
    	if(_numPage > 1)
    	{
    		LoadTopics(_mode, _numPage-1);
    	}
    }
}
