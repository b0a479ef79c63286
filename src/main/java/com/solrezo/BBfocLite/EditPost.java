/*
 * Shows a text editor for writing a forum reply or new topic and returns the text to the calling
 * activity. Launch extras decide the form: QUOTE is kept and prefixed to the sent text, NEWPOST
 * shows the subject field, and MODIFY pre-fills the message. Formatting buttons wrap the selection
 * in BBCode tags, and a dialog inserts smiley codes. Sending is refused while the current time is
 * before the posting delay held by the Connection instance. Otherwise the result carries REPLY and
 * SUBJECT and a new delay is started.
 */
package com.solrezo.BBfocLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solrezo.BBfocLite.interfaces.Connection;

public class EditPost extends Activity {
	
	private String _quote = "";
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reply);
        final EditText texte = (EditText)findViewById(R.id.EditMessage);
        View frame1 = findViewById(R.id.FrameLayout01);
        frame1.setBackgroundColor(Color.parseColor(SystemColors.getPrimary(SystemColors.getCurrent())));
        View frame2 = findViewById(R.id.FrameLayout02);
        frame2.setBackgroundColor(Color.parseColor(SystemColors.getPrimary(SystemColors.getCurrent())));
        // The subject area is hidden by default and only shown for a new topic.
        frame2.setVisibility(View.GONE);
        final EditText subject = (EditText)findViewById(R.id.Subjet);
        subject.setVisibility(View.GONE);
        if ( getIntent().getExtras() != null )
        {
        	// Texte a quoter?
        	String quote = getIntent().getExtras().getString("QUOTE");
        	// The quote is never shown in the editor; it is only prepended when the text is sent.
        	if ( quote != null ) _quote = quote;
        	
        	// Nouveau topic?
        	if ( getIntent().getExtras().getBoolean("NEWPOST") )
        	{
        		frame2.setVisibility(View.VISIBLE);
        		subject.setVisibility(View.VISIBLE);
        	}
        	
        	if ( getIntent().getExtras().getString("MODIFY") != null ) 
        		texte.setText(getIntent().getExtras().getString("MODIFY"));
        }
        
        Button valide = (Button)findViewById(R.id.valider); 
        valide.setOnClickListener( new View.OnClickListener(){

			public void onClick(View view) {
				// On verifie qu'on a respecte le delai
				long now = System.currentTimeMillis();
				// When it is too early, a Toast is all that happens, and the activity stays open
				// with its text.
				if ( now  <  Connection.getInstance().getTimeBeforePost() )
				{
					Toast.makeText(getBaseContext(), R.string.delay, Toast.LENGTH_SHORT).show();
				}
				else
				{
					//	On envoie le message edité
					Intent i = new Intent();
					// The caller receives these extras together with the RESULT_CANCELED code.
					i.putExtra("REPLY", _quote+texte.getText().toString() );
					i.putExtra("SUBJECT", subject.getText().toString());
					EditPost.this.setResult(Activity.RESULT_CANCELED, i);
					
					// Delai pour le prochain post
					Connection.getInstance().setTimeBeforePost();
					
					// On ferme l'activité
					EditPost.this.finish();
				}
			}
        });
        
        ImageButton bold = (ImageButton)findViewById(R.id.btBold); 
        bold.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				insertBBCode(texte, "b");
			}
        });
        
        ImageButton italic = (ImageButton)findViewById(R.id.italic); 
        italic.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				insertBBCode(texte, "i");
			}
        });
        
        ImageButton underline = (ImageButton)findViewById(R.id.underline); 
        underline.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				insertBBCode(texte, "u");
			}
        });
        
        ImageButton quote = (ImageButton)findViewById(R.id.quote); 
        quote.setOnClickListener( new View.OnClickListener(){
        	public void onClick(View view) {
				insertBBCode(texte, "quote");
			}
		});
        
        ImageButton smile = (ImageButton)findViewById(R.id.Smile); 
        smile.setOnClickListener( new View.OnClickListener(){
        	public void onClick(View v) {
        		AlertDialog.Builder b = new AlertDialog.Builder(v.getContext());
        		b.setTitle("Smiley");
				b.setIcon(R.drawable.smile1);
				b.setCancelable(true);
				b.setSingleChoiceItems(R.array.smileys, -1, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String smiley = "";
						// The position chosen in the smileys array maps to its code here; a
						// position outside 0 to 11 matches no case.
						switch(which)
						{
							case 0: smiley = ":)";break;
							case 1: smiley = ":(";break;
							case 2: smiley = ":|";break;
							case 3: smiley = ":D";break;
							case 4: smiley = ":o";break;
							case 5: smiley = ";)";break;
							case 6: smiley = ":/";break;
							case 7: smiley = ":P";break;
							case 8: smiley = ":lol:";break;
							case 9: smiley = ":mad:";break;
							case 10: smiley = ":rolleyes:";break;
							case 11: smiley = ":cool:";break;
						}
						// The code is inserted at the selection start with a space on each side,
						// and any selected text is left in place.
						texte.getText().insert(texte.getSelectionStart(), " "+smiley + " ");
						dialog.dismiss();
					}});
				b.show();
			}
		});
    }
    
    /**
     * 
     * Insertion d'une balises
     * @param texte EditText correspondant a l'activité
     * @param code Code a inserer
     */
    private void insertBBCode(EditText texte, String code)
    {
    	// Start and end are swapped when the selection was made backwards, so deb is the lower
    	// index from here on.
    	int deb = texte.getSelectionStart();
		int fin = texte.getSelectionEnd();
		if ( deb > fin )
		{
			int tmp = deb;
			deb = fin;
			fin = tmp;
		}
		
		if ( deb == fin )
		{
			// With no selection both tags are inserted and the cursor goes between them. For
			// example, code "b" at position 5 puts "[b][/b]" there and the cursor at 5+2+1=8.
			texte.getText().insert(deb, "["+ code +"][/"+ code +"]");
			texte.setSelection(deb+2+code.length());
			
		}
		else
		{
			// La balise ouvrante decale la fin de la selection
			texte.getText().insert(deb, "[" + code + "]");
			// The offsets count the text added by the opening tag. With "b" and a selection from 2
			// to 6, "[b]" adds 3 characters, so the closing tag goes at 9 and the cursor lands
			// after it at 6+5+2=13.
			texte.getText().insert(fin+2+code.length(), "[/" + code + "]");
			texte.setSelection(fin+5+2*code.length(), fin+5+2*code.length());
		}
    }
    
    public void onDestroy()
    {
    	// On quitte
    	super.onDestroy();
    }
}
