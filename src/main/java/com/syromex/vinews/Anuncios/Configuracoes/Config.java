/*
 * Configuration screen for ads. It lets the user pick a currency and an ad type, reset stored
 * data, log in or out of Facebook, open the Twitter activity and, when the show_ambientes resource
 * is true, edit the environment text. Choices are written straight into static fields of Homepage
 * and read from there. The currency list is loaded by SpinnersTask on a background thread through
 * GetCurrencies, and falls back to the current currency when the load fails. A currency or type
 * change made after the first selection event opens configDialog. Answering yes there sets
 * Homepage.restart and closes the screen, and may first wipe favourites, history and news in
 * background threads.
 */
package com.syromex.vinews.Anuncios.Configuracoes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.syromex.vinews.Anuncios.Adapters.Adapter_Locations;
import com.syromex.vinews.Anuncios.Adapters.ExpandableListAdapter_Favoritos;
import com.syromex.vinews.Anuncios.Favoritos.Favoritos;
import com.syromex.vinews.Anuncios.Historico.Historico;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.Localizacao;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Pesquisar.SearchResults;
import com.syromex.vinews.Anuncios.Pesquisar.Twitter;
import com.syromex.vinews.Anuncios.Webservices.GetCurrencies;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

public class Config extends MainActivity{

	//FACEBOOK
	private Facebook facebook;
	/**
	 * Requested from Facebook when goFacebook calls authorize.
	 */
	private static final String[] PERMISSIONS = new String[] {"publish_stream", "read_stream","offline_access" };
	/**
	 * Static, so the login state outlives this activity. showSucess sets it to true; showError and
	 * a normal return from goLogout set it to false.
	 */
	public static Boolean sessaoFace = false;    

	/**
	 * Set on the task's background thread when GetCurrencies flags an alert, and read in
	 * onPostExecute to choose the error path.
	 */
	private Boolean showAlerta=false;
	
	private Spinner spinner_currency;
	private ArrayAdapter<String> adapter_currency;
	private Spinner spinner_type;
	private ArrayAdapter<String> adapter_type;
	private ArrayList<HashMap<String,String>> currencies = new ArrayList<HashMap<String,String>>();
	
	/**
	 * Index in adapter_currency of the currency whose id matches defaultMoeda; -1 until found.
	 */
	private int posDefaultMoeda=-1;
	/**
	 * Index in adapter_currency of the currently saved Homepage.currency; -1 until found.
	 */
	private int posSelectedMoeda=-1;
	
	private String defaultMoeda;
	
	private  AlertDialog configDialog;
	private  AlertDialog reporDialog;
	
	//flags para validar onItemSelect
	private Boolean firstTimeL=true;
	/**
	 * The first onItemSelected call comes from the initial selection, not from the user, so these
	 * flags swallow it and configDialog only appears on later changes.
	 */
	private Boolean firstTimeC=true;
	private Boolean firstTimeT=true;
	
	//Textos para variantes do ambiente
	private ArrayList<String> ambientes=new ArrayList<String>();
	private EditText ambiente;
	private int posAmbiente=-1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState); 
    	setContentView(R.layout.config);   
    	
    	defaultMoeda=getString(R.string.default_id_moeda);
    	
    	// Runs after setContentView because it looks up views. It only assigns the ambiente
    	// EditText when show_ambientes is true, and every later read of ambiente is behind the
    	// same check.
    	setConfigAmbientes();
    	
    	configDialog = new AlertDialog.Builder(this).create();
    	configDialog.setTitle(R.string.config);
    	configDialog.setMessage(getString(R.string.save_config));
    	configDialog.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			if(Boolean.parseBoolean(getString(R.string.show_ambientes))){
    				// A different environment means the stored favourites, history and news belong
    				// to the old one, so they are deleted before the new value is saved. The user
    				// token is cleared in both cases.
    				if(!Homepage.ambiente.equals(ambiente.getText().toString())){
                    	//limpar dados do ambiente anterior
                    	deleteFavoritos();
                    	deleteHistorico();
                    	deleteNoticias();
    				}
    				Homepage.ambiente=ambiente.getText().toString();
    				Homepage.userToken="";
    			}
    			// Homepage.restart is set whether or not the environment changed.
    			Homepage.restart=true;
    			dialog.dismiss();finish();
    		}
    	});
    	configDialog.setButton2(getString(R.string.no), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	});
    	// alertDialog is the shared message dialog used below. gereFace and shareTwitter change
    	// its title and icon for their own messages.
    	alertDialog.setTitle(R.string.config);
    	
        reporDialog = new AlertDialog.Builder(this).create();
        reporDialog.setTitle(R.string.reset_app);
    	reporDialog.setMessage(getString(R.string.reset_alert));
    	reporDialog.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			// Resets values in place. Any currency change it causes can in turn open
    			// configDialog.
    			repoeValores();
    		}
    	});
    	reporDialog.setButton2(getString(R.string.no), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	});        
    	 
    	//Currency spinner setup
        spinner_currency = (Spinner) findViewById(R.id.config_spinner_currency);
        adapter_currency = new ArrayAdapter<String>(Config.this, android.R.layout.simple_spinner_item);

        adapter_currency.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_currency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
				// Index arg2 is valid in currencies because doInBackground and setDefaults fill
				// currencies and adapter_currency in the same order.
				Homepage.currency=currencies.get(arg2);
				
				if(!firstTimeC){
					Homepage.updateFavoritos=true;
					configDialog.show();
				}else
					firstTimeC=false;
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
        });  
        
        spinner_type = (Spinner) findViewById(R.id.config_spinner_ad_type);
        adapter_type = new ArrayAdapter<String>(Config.this, android.R.layout.simple_spinner_item);

        adapter_type.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {				
				
				if(!firstTimeT){
					Homepage.updateFavoritos=true;
					configDialog.show(); 
				}else
					firstTimeT=false;
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
        });    
        
        // Starts the asynchronous currency load. The currency spinner gets its adapter only when
        // that load finishes.
        fillSpinners();
         
        findViewById(R.id.config_bt_reset).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				reporDialog.show();
			}
		});
        
    	LinearLayout bt_face=(LinearLayout) findViewById(R.id.config_tag_row_facebook);
		bt_face.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gereFace();	
			}
		});
		
		LinearLayout bt_twitter=(LinearLayout) findViewById(R.id.config_tag_row_twitter);
		((ImageView)bt_twitter.findViewById(R.id.row_partilhar_icon)).setImageResource(R.drawable.icon_twitter);
		((TextView)bt_twitter.findViewById(R.id.row_partilhar_tag)).setText(R.string.twitter);
		bt_twitter.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				gereTwitter();	
			}
		});
        
		facebook = new Facebook(getString(R.string.facebook_key));  
		// With no session recorded, the Facebook object is logged out so it agrees with
		// sessaoFace.
		if(!sessaoFace)
			goLogout();
		

		configBotaoLevelMenu();
		// Analytics key built by joining the language, ads and config resource strings.
		analytics=getString(R.string.analytics_language)+getString(R.string.analytics_ads)+getString(R.string.analytics_config);
    }
    
    /**
     * Empty so that choosing the config menu entry does nothing while this screen is already open.
     */
    @Override
	public void goConfig(){}
    
   
	//force finish activity onBack key
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r=false;
        // Only the first back-key event finishes the screen; repeated events and other keys go to
        // the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
        	finish();r=true;
        }else{        
        	r=super.onKeyDown(keyCode, event);
        }
        return r;
    }
	
    protected void onPause() {
    	// The typed environment is kept even without confirming in configDialog. Homepage's
    	// handler then receives an empty message with what = 0.
    	if(Boolean.parseBoolean(getString(R.string.show_ambientes)))
    		Homepage.ambiente=ambiente.getText().toString();
    	Homepage.handlerConfig.sendEmptyMessage(0);
    	super.onPause();
    }
    
    private void repoeValores(){
    	//valores por omissão
        Homepage.localizacao= new Localizacao(getString(R.string.default_id_loc), getString(R.string.default_nome_loc), getString(R.string.default_filhos_loc), getString(R.string.default_id_loc));
        Homepage.localizacao.setIdPais(getString(R.string.default_id_father_loc));
    	//preset value
        spinner_currency.setSelection(posDefaultMoeda);
		
    	//limpar favoritos
    	deleteFavoritos();
    	
    	//limpar lista de historico
    	deleteHistorico();
    	
    	//limpar diretórios de conteudos RSS
    	deleteNoticias();
    }

    private void deleteFavoritos(){
    	// The clearing and the file deletion run on a new thread, so this method returns before
    	// the data is gone.
    	Thread thread = new Thread(){public void run(){
    	//limpar favoritos
    	ExpandableListAdapter_Favoritos.groups.clear();
		ExpandableListAdapter_Favoritos.children.clear();
    	Favoritos.favoritos.clear();
    	// Loaded search results are unmarked so they no longer show as favourites.
    	for(Anuncio add : SearchResults.anuncios){
    		add.setFavorito(false);
    	}
    	//delete file
    	File file = new File(getFilesDir() + "/favoritos.json");
    	file.delete();
    }};
		thread.start();
    };
    
    private void deleteHistorico(){
    	Thread thread = new Thread(){public void run(){
    	//limpar lista de historico
    	Historico.historico.clear();
    	Historico.idsHistorico.clear();
    	Historico.anuncios.clear();
    	//delete file
    	File file = new File(getFilesDir() + "/historico.json");
    	file.delete();
    }};
		thread.start();
    };

    private void deleteNoticias(){
    	Thread thread = new Thread(){public void run(){
    	//limpar diretórios de conteudos RSS
    	Utils.deleteDirectory(new File(getFilesDir() + "/rss"));
    	// Also removes the noticias folder under path, which is separate from the app's files
    	// directory.
    	Utils.deleteDirectory(new File(path+"/noticias"));
    	
    	//limpar configurações de noticias
    	File file = new File(getFilesDir() + "/configNoticias.xml");
    	file.delete(); 
    	file = new File(getFilesDir() + "/configsnoticias.json");
    	file.delete();
    }};
		thread.start();
    };
    
    // obtém a lista de moedas através do webservice
    private void fillSpinners(){
    	// The static location list is emptied before the currency load starts.
    	Adapter_Locations.localizacoes.clear();
		
    	SpinnersTask task = new SpinnersTask();
	 	//tarefa para encher o spinner de moedas
    	task.execute();
    	// execute has already run onPreExecute on the UI thread, so the progress dialog exists and
    	// is showing. Cancelling it stops the task and closes the dialog.
    	task.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		 public void onCancel(DialogInterface dialog) {
    			 task.cancel(true);
    			 task.progressDialog.dismiss();
    		 }
    	});	    	
    }
    
    /**
     * Loads currencies in doInBackground and applies the result, or a fallback, in onPostExecute
     * on the UI thread.
     */
    private class SpinnersTask extends AsyncTask<Object, Object, Object> {
    	
       private ProgressDialog progressDialog  = new ProgressDialog(Config.this);
       private Boolean noConnection=false;
       @Override
       protected Object doInBackground(Object... params) {        	
           if(Utils.checkConnection(Config.this)){
        	  GetCurrencies task = new GetCurrencies(Config.this);
        	  
        	  // Replaces currencies with the web service result.
        	  currencies=task.execute();
        	  if(task.getShowAlerta()){
        		  showAlerta=true;
        	  } else { 
	          	//inicializar spinner currencies
	    		for(HashMap<String,String> lg : currencies){
	    			adapter_currency.add(lg.get("Name"));
	    			// Only the first matching entry is kept. For example, if the default id is on
	    			// the third currency added, the count is then 3 and posDefaultMoeda becomes 2.
	    			if(posDefaultMoeda==-1 && defaultMoeda.equals(lg.get("IdCurrency")))
	    				posDefaultMoeda=adapter_currency.getCount()-1;
	    			// Requires Homepage.currency to be non-null and to hold an IdCurrency entry.
	    			if(posSelectedMoeda==-1 && Homepage.currency.get("IdCurrency").equals(lg.get("IdCurrency")))
	    				posSelectedMoeda=adapter_currency.getCount()-1;
				}
        	  }
           } else {
        	   // Tells onPostExecute to show the connection error.
        	   noConnection=true; 
           }
           return null;
        }
       
       @Override
      protected void onPreExecute() {
    	   progressDialog.setMessage(getString(R.string.loading_wait));
    	   progressDialog.show();
    	   progressDialog.setCancelable(true);
           // Reset on each run so an earlier failure does not carry over.
           noConnection=false;
      }
      
       protected void onPostExecute(Object result) {
    	   progressDialog.dismiss();
    	   
           // A connection failure and a web service alert both fall back to setDefaults, which
           // shows only the current currency.
           if(noConnection){	        	   
     		  connectionDialog.setMessage(getString(R.string.error_connection));
     		  connectionDialog.show();
     		  setDefaults();
     	   } 
           else if(showAlerta){	        	   
     		  alertDialog.setMessage(getString(R.string.erro_webservices));
     		  alertDialog.show();
     		  setDefaults();
     	   } 
           else if(!adapter_currency.isEmpty()) {
        	   spinner_currency.setAdapter(adapter_currency);
        	   // Fallback order is the saved currency, then the default, then index 0. For
        	   // example, if the saved currency is not found (-1) and the default is at 4, index 4
        	   // is selected. An empty adapter leaves the spinner without an adapter.
        	   posSelectedMoeda=posSelectedMoeda>-1?posSelectedMoeda:(posDefaultMoeda>-1?posDefaultMoeda:0);
        	   spinner_currency.setSelection(posSelectedMoeda);
     	   } 
       }
    }
    
    private void setDefaults() {

		adapter_currency.clear();

		// One-entry list holding the current currency, so index 0 in the spinner maps back to
		// Homepage.currency in the listener.
		currencies = new ArrayList<HashMap<String, String>>();
	    currencies.add(Homepage.currency);
		adapter_currency.add(currencies.get(0).get("Name"));
		spinner_currency.setAdapter(adapter_currency);
		posSelectedMoeda = 0;
		spinner_currency.setSelection(posSelectedMoeda);
	}
    
    private void setConfigAmbientes(){
    	//mudar ambiente
		if(Boolean.parseBoolean(getString(R.string.show_ambientes))){
			findViewById(R.id.config_layout_ambientes).setVisibility(View.VISIBLE);
			// Shows the current environment value, which the user can edit freely.
			ambiente=(EditText) findViewById(R.id.buggy_text);
			ambiente.setText(Homepage.ambiente);
			
			findViewById(R.id.buggy_botao).setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					configDialog.show();
				}
			});
			
			Spinner spinner_ambiente=(Spinner) findViewById(R.id.config_spinner_ad_ambiente);
			ArrayAdapter<String> adapter_ambiente = new ArrayAdapter<String>(Config.this, android.R.layout.simple_spinner_item);
	        adapter_ambiente.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinner_ambiente.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {				
					// Overwrites the text only when the index really changes, so a repeated event
					// for the same index keeps what the user typed.
					if(arg2!=posAmbiente)
						ambiente.setText(ambientes.get(arg2));
					posAmbiente=arg2;
				}
				public void onNothingSelected(AdapterView<?> arg0) {}
	        });    
	        
	    	ambientes.add(getString(R.string.ambiente_development));
	    	ambientes.add(getString(R.string.ambiente_testing));
	    	ambientes.add(getString(R.string.ambiente_staging));
	    	ambientes.add(getString(R.string.ambiente_sandbox));
	    	ambientes.add(getString(R.string.ambiente_production));
	    	
	        // Display labels, in the same order as the ambientes values.
	        adapter_ambiente.add("Development");
	        adapter_ambiente.add("Testing");
	        adapter_ambiente.add("Staging");
	        adapter_ambiente.add("Sandbox");
	        adapter_ambiente.add("Production");
	        
	        spinner_ambiente.setAdapter(adapter_ambiente);
			int pos=ambientes.indexOf(Homepage.ambiente);
			// indexOf gives -1 for a typed value that is not in the list. That value, and index 0,
			// both become 0. posAmbiente is set first, so the selection event that follows leaves
			// the typed text alone.
			pos=pos>0?pos:0;
			posAmbiente=pos;
			spinner_ambiente.setSelection(pos);
	        
			
		}
    }
    
    /*------------------------------ GESTÃO do FACEBOOK -------------------------------*/
	private void gereFace(){
    	// Retitles the shared alertDialog so the login result messages appear under Facebook.
    	alertDialog.setIcon(R.drawable.icon_facebook);
		alertDialog.setTitle("Facebook");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Facebook");
		builder.setIcon(R.drawable.icon_facebook);
		// The one-item menu offers login or logout depending on the recorded session state.
		if(!sessaoFace){
		    final CharSequence[] items = {"Iniciar Sessão"};
		    builder.setItems(items, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		            dialog.dismiss();
		            loginFace();
		        }
		    });
		} else {
			final CharSequence[] items = {"Terminar Sessão"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					goLogout(); 
				}
			});
		}
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
		
	private void loginFace(){
		// Authorization is started only when a connection is available; otherwise a network error
		// is shown.
		if(Utils.checkConnection(this))	goFacebook();
   		else{
   			connectionDialog.setMessage(getString(R.string.face_login_error_net));
			connectionDialog.show();
   		}
   	}
	
	private void goFacebook(){
		// The result comes back through AuthorizeListener, which sets sessaoFace and shows a
		// message.
		facebook.authorize(this, PERMISSIONS, new AuthorizeListener()); 
	}
	
	private void showError(){
		alertDialog.setMessage(getString(R.string.face_error));
		alertDialog.show();
		sessaoFace=false;
	}
	
	private void showSucess(){
		
		alertDialog.setMessage(getString(R.string.face_login_success));
		alertDialog.show();
		sessaoFace=true;
	}
	
	/**
	 * If logout throws either exception, the exception is ignored and sessaoFace keeps its old
	 * value.
	 */
	private void goLogout(){
		try {
			facebook.logout(this);
			sessaoFace=false;
		} catch (MalformedURLException e1) {}
		catch (IOException e1) {}
	}
    
    /*-------------------------------------------------*/
	
	
	class AuthorizeListener implements Facebook.DialogListener {

	    public void onComplete(Bundle values) {
	    	showSucess();
	    }

	    public void onCancel() {
          showError();
	    }

	    public void onError(DialogError e) {
	        showError();
	    }


		public void onFacebookError(FacebookError e) {
			showError();
		}

	}
    
	/*------------------------ GESTÃO do TWITTER ----------------------*/
	
	private void gereTwitter(){
		shareTwitter();
	}
	
	private void shareTwitter(){
		// Retitles the shared alertDialog so the message shown in onResume after sharing appears
		// under Twitter.
		alertDialog.setTitle("Twitter");
		alertDialog.setIcon(R.drawable.icon_twitter);
		if(Utils.checkConnection(this))	sartTwitter();
   		else{
   			connectionDialog.setMessage(getString(R.string.twitter_login_error_net));
			connectionDialog.show();
   		}
   	}
	
	private void sartTwitter(){
    	//open activity of sharing
    	Intent itemintent = new Intent(getString(R.string.str_package) + ".TWITTER");

    	Bundle b=new Bundle();
        b.putString("message", "");
    	
    	itemintent.putExtra(Intent.EXTRA_INTENT, b);
    	startActivity(itemintent);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		//estado devolvido pela atividade do Twitter
		switch(Twitter.stateTwitter){
		case 0: 
			Twitter.stateTwitter=-1;
			break;
		case 1: 
			alertDialog.setMessage(getString(R.string.face_login_success));
			alertDialog.show();
			
			Twitter.stateTwitter=-1;
			break;
		case 2: 
			Twitter.stateTwitter=-1;
			break;
		default: break;
		}

		// Marks the configuration entry as selected in the level menu each time the screen becomes
		// visible.
		setLevelMenuSelected(A_CONFIGURACOES);
	}
	
	/*-------------------------------------------------*/



}
