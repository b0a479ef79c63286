package com.garvavo.putshify;

import java.util.HashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

public class Putshify implements ChatManagerListener,MessageListener

{
	protected String mID="";
	protected String mPackage="";
	
	private static final String HOSTNAME="www.putsh.example";
	private static final String HOST="putsh.example";
	
	protected PutshNotifiable mHandler;
	private String mKillId="";
	
	/**
	 * This instance's own connection; a matching KILL sets it to null.
	 */
	public XMPPConnection mCon;
	private Putshify(String ID, String packageName,PutshNotifiable pfn)
	{
		mID=ID;
		mPackage=packageName;
		mHandler=pfn;
	}
	
	public static void check(String ID, String packageName,PutshNotifiable pfn)
	{
		Putshify putshify= new Putshify(ID, packageName,pfn);
		putshify.check();
	}
	

	private void check()
	{

		Thread putshify = new Thread(new Runnable() 
		{
			public void run() 
			{
				// Account name is the id and package joined by a dot, e.g. id 123 and package a.b
				// give 123.a.b.
				String user=mID+"."+mPackage;
				String password="PUTSH_PASSWORD_PLACEHOLDER";
				String JID_MASTER = masterJid();
				
				if (connect())
				{
					boolean logged=false;
					
					// TENTE DE SE LOGUER
					try 
					{
						// First attempt assumes the account exists; on failure it is created
						// below.
						mCon.login(user,password);
						logged = true;
						System.out.println("LOGGED IN");
					}
					catch (XMPPException e) 
					{
						
						e.printStackTrace();
					}
					
					// CREE L'UTILISATEUR
					// ET TENTE DE SE LOGUER
					if (!logged)
					{
						try
						{
							// CREATION DU COMPTE
							HashMap<String, String> props = new HashMap<String, String>();
							mCon.getAccountManager().createAccount(user, password, props);
	
							// TENTE DE SE LOGUER
							try 
							{	
								try 
								{
									Thread.sleep(2000);
								} 
								catch (InterruptedException e) 
								{

									e.printStackTrace();
								}
								
								// RECONNECTE LE SERVEUR
								mCon.disconnect();
								mCon.connect();
								// ON SE LOGUE AU COMPTE
								mCon.login(user,password);
								logged=true;

								// CREE LA ROSTER
								try
								{
									// The master entry is added only when the account is new.
									mCon.getRoster().createEntry(JID_MASTER, "master", null);
	
								} 

								catch (XMPPException e)
								{

									e.printStackTrace();
								}
							} 
							catch (XMPPException e) 
							{
								e.printStackTrace();
							}						
						} 
						catch (XMPPException e)
						{
							e.printStackTrace();
						}
					}
					// ENVOIE UN MESSAGE KILL AU MASTER
					if (logged)
					{
						// Accepts every subscription request from any sender.
						Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
						try 
						{
							Message msg = new Message();
							msg.setProperty("TYPE", "KILL");
							
							// Token sent with the KILL; an incoming KILL disconnects only if its
							// ID equals this value.
							mKillId=String.valueOf(Math.abs(Math.random()*100000));
							msg.setProperty("ID",mKillId);
							Chat chat = mCon.getChatManager().createChat(JID_MASTER, Putshify.this);
								

							chat.sendMessage(msg);
							
							
						}
						catch (XMPPException e2)
						{

							e2.printStackTrace();
						}
						// The listener is registered only after a successful login.
						mCon.getChatManager().addChatListener(Putshify.this);
					}
				}

			}
			
			private boolean connect()
			{
				mCon= new XMPPConnection(HOST);
				boolean connected=false;

				try 
				{
					if (!mCon.isConnected()) 
					{
						
						mCon.connect();

					}
					connected=true;
				} 
				catch (XMPPException e1) 
				{
				}
				// False on any XMPPException, and run then does nothing.
				return connected;
			}

		});
	
		putshify.start();
	}

	/**
	 * Returns true if the message should reach the handler; any KILL is consumed, matching or not.
	 */
	private boolean internalProcessMessage(Message message)
	{
		boolean goOut = true; 
		String type=(String)message.getProperty("TYPE");
		if ("KILL".equals(type))
		{
			// on regarde si l'id est bon
			if (mKillId.equals(message.getProperty("ID")))
			{
				System.out.println("killer id");
				
				mCon.disconnect();
				mCon=null;
				
				try 
				{
					Thread.sleep(1000);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				
				// destruction du service effectuée, on interrompt le thread
				Thread.currentThread().interrupt();
			}
			// un message KILL n'est jamais transmis
			goOut = false;
		}
		return goOut;
	}
	
	/**
	 * Rappel effectué quand un chat est créé
	 */
	public void chatCreated(Chat chat, boolean arg1) 
	{
		// Every chat, including ones the master opens, routes to processMessage.
		chat.addMessageListener(this);
		
	}

	public static void main(String[] argv)
	{
		
	}

	private String masterJid()
	{
		return "master."+mPackage+"@"+HOSTNAME;
	}

	private boolean isFromMaster(Message message)
	{
		String from = message.getFrom();
		// Compares the bare address case-insensitively, so any resource of the master account is
		// accepted.
		return from != null && StringUtils.parseBareAddress(from).equalsIgnoreCase(masterJid());
	}

	public void processMessage(Chat chat, Message message) 
	{
		// seuls les messages du master sont pris en compte, pas les erreurs que le serveur renvoie
		// en son nom (un KILL envoyé quand il n'est pas en ligne)
		if (!isFromMaster(message) || message.getType() == Message.Type.error)
		{
			return;
		}
		// les messages de service ne sont pas transmis au handler
		if (internalProcessMessage(message))
		{
			mHandler.OnReceive(message.getBody());
		}
	}
	

}
