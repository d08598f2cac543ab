/*
 * Downloads the platform's privacy policy text in the app language with a plain GET. execute
 * returns the Policy field of the reply. When the request or the parse fails, it returns whatever
 * descricao already held, which is empty on a fresh instance, and getShowAlerta reports the
 * failure.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import org.json.JSONObject;

public class GetPolicy {
	private Context context ;

	/**
	 * Recursos internos
	 */
	private Boolean showAlerta;
	
	/**
	 * Dados principais
	 */
	private String descricao; 

	
	/**
	 * GetPolicy
	 * 
	 * Obter a política de privacidade da plataforma
	 * 
	 * @param context
	 */
	public GetPolicy(Context context) {
		/**
		 * Preencher dados internos
		 */
		this.context 	= context;
		this.descricao	= "";
		this.showAlerta = false;	
	}


	public Boolean getShowAlerta() {
		return showAlerta;
	}

	public String execute () {
		// Reset on each call so the flag reflects only this request; descricao is not reset.
		this.showAlerta 			= false;
		/**
		 * Obter resultados do Webservice
		 */
		getResults();

		return this.descricao;
		
	}

	private void getResults() {
		JSONObject jObject;

		String webservice			= Homepage.ambiente + "/Configurations/AdClip/getPolicy/" + 
		this.context.getString(R.string.ws_language) + ".json";
		jObject	= getDataFromWebService(webservice);
		if (jObject != null) {
			try {;
				// A reply without Policy is ignored silently, without setting showAlerta.
				this.descricao	= jObject.getString("Policy");
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * INTERNAL USE
	 * 
	 * Obtem dados JSON do webservice
	 * @param url
	 * @return JSONObject
	 */
	private JSONObject getDataFromWebService(String url) {
		JSONObject jsonObj;
		String response;

		RestClient client	= new RestClient(url);
		try {
			// No parameters or token are sent; the URL carries only the language.
			client.Execute(RestClient.RequestMethod.GET);
		}
		catch (Exception e) {
			this.showAlerta 	= true;
		}		
		response	= "";
		response	+= client.getResponse();
		try {
			jsonObj	= new JSONObject(response);
		}
		catch (Exception e) {
			this.showAlerta 	= true;
			jsonObj		= null;
		}
		return jsonObj;
	}	
}
