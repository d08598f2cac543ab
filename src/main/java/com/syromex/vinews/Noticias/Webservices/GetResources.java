package com.syromex.vinews.Noticias.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls the GetResources web service and gathers one map per translation with the keys
 * ResourceKey, ResourceType and Translation.
 */
public class GetResources {
	private ArrayList<HashMap<String, String>> resources;
	private String resourceType;
	private String resourceKey;
	private String applicationKey;
	private Context context;
	private Boolean success;
	private Boolean showAlerta;
	private int error_code;
	
	public GetResources(Context context) {
		this.context = context;
		resourceType = "";
		resourceKey = "";
		applicationKey = "";
		resources = new ArrayList<HashMap<String,String>>();
		success = true;
		showAlerta = false;
		error_code = -1;
	}
	
	/**
	 * Recebe lista das traduções recebidas no método 
	 * @return list
	 */
	public ArrayList<HashMap<String, String>> getResources() {
		return resources;
	}

	/**
	 * Recebe informação se deve ser exibido alerta genérico de erro
	 * @return TRUE em caso de erro / FALSE sem erros
	 */
	public Boolean getShowAlerta() {
		return showAlerta;
	}

	/**
	 * Recebe informação se o web service concluiu o seu processamento sem erros
	 * @return TRUE se concluiu o processamento / FALSE encontrou erros no processamento
	 */
	public Boolean getSuccess() {
		return success;
	}

	/**
	 * Recebe o código de erro enviado pelo método
	 * @return Código de retorno
	 */
	public int getError_code() {
		return error_code;
	}

	/**
	 * Determina o tipo de recurso a ser pesquisado no web service
	 * @param resourceType
	 */
	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	/**
	 * Determina o tipo de chave do recurso a ser pesquisado no web service
	 * @param resourceKey
	 */
	public void setResourceKey(String resourceKey) {
		this.resourceKey = resourceKey;
	}

	/**
	 * Determina a chave da aplicação relacionada ao recurso a ser pesquisado no web service
	 * @param applicationKey
	 */
	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	/**
	 * Método principal de execução dos procedimentos de recebimento de dados do web service
	 */
	public void execute(){
		// Uses a new list instead of clearing the old one, so a list already returned by
		// getResources keeps its contents. The state flags are reset so every execute reports only
		// its own call.
		resources = new ArrayList<HashMap<String, String>>();
		success = true;
		showAlerta = false;
		error_code = -1;
		// The language comes from R.string.ws_language, not from a setter. The URL has an extra
		// "/" after resourceKey, which leaves an empty segment before the language.
		getResults();
	}
	
	/*
	 * Realiza a chamada do serviço - GetResources
	 */
	private void getResults(){
		// URL completa para acesso ao web service
		String url = Homepage.ambiente+"/Configurations/Translations/GetResources/"+
					applicationKey+"/"+resourceType+"/"+resourceKey+"/"+"/"+
					context.getString(R.string.ws_language)+".json";
		
		// recebe informação sobre a resposta do web service
		JSONObject jObject = getDataFromWebService(url);
		if (jObject!=null){
			try {
				JSONArray resourcesArray = jObject.getJSONArray("Resources");
				if (resourcesArray!=null)
					for(int i=0;i<resourcesArray.length();i++){
						// Each item has its own try, so an item missing any of the three fields is
						// skipped and the others are still added.
						try {
							HashMap<String, String> resource=new HashMap<String, String>();
							
							resource.put("ResourceKey", 	resourcesArray.getJSONObject(i).getString("ResourceKey"));
							resource.put("ResourceType", 	resourcesArray.getJSONObject(i).getString("ResourceType"));
							resource.put("Translation", 	resourcesArray.getJSONObject(i).getString("Translation"));
							
							resources.add(resource);
						}catch (Exception e) {}
					}
				
				// Status is read only after Resources parses. A missing Resources array skips it,
				// and success stays true.
				JSONObject jStatus = jObject.getJSONObject("Status");
				if(jStatus.getBoolean("HasError"))
					error_code = Integer.parseInt(jStatus.getString("Code"));
				
				// Unlike GetConfigValues, success here is the negation of HasError.
				success = !jStatus.getBoolean("HasError");
			}catch (Exception e){}
		}
	}
	
	/*
	 * Chama o web service
	 */
	private JSONObject getDataFromWebService(String url){
		// executa GET no web service
		RestClient client = new RestClient(url);
		
		// A failed request only raises showAlerta. Whatever response is available is still parsed
		// below.
		try {
			client.Execute(RestClient.RequestMethod.GET);
		}catch (Exception e) {
			showAlerta = true;
		}
		
		String response = "";
		response += client.getResponse();
		
		// mostra msg de erro em caso d falha de comunicação com o web service
		JSONObject object;
		try {
			// transforma tudo em um objeto JSON para manipulação dos dados
			object = new JSONObject(response);
		}catch (Exception e) {
			showAlerta = true;
			object = null;
		}
		
		return object;
	}
}
