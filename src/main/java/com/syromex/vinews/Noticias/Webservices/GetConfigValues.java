package com.syromex.vinews.Noticias.Webservices;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls the GetConfigValues web service and keeps the result in fields that the getters read after
 * a call. success, showAlerta and error_code are not reset between calls, so a later call can
 * still show an earlier failure.
 */
public class GetConfigValues {
	private String applicationKey = "";
	private String language = "";
	private String path = "";
	private String key = "";
	private Boolean success = true; 
	private Boolean showAlerta = false;
	/**
	 * -1 means the service has not reported an error code.
	 */
	private int error_code = -1;
	private String version = "";
	private JSONArray keysArray = new JSONArray();
	
	/**
	 * Define a chave da aplicação
	 * @param applicationKey
	 */
	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	/**
	 * Define o idioma
	 * @param language
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Define o caminho de pesquisa
	 * @param path
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Define a chave de pesquisa
	 * @param key
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Recebe informação se o web service concluiu o seu processamento sem erros
	 * @return TRUE se concluiu o processamento / FALSE encontrou erros no processamento
	 */
	public Boolean getSuccess() {
		return success;
	}

	/**
	 * Recebe informação se deve ser exibido alerta genérico de erro
	 * @return TRUE em caso de erro / FALSE sem erros
	 */
	public Boolean getShowAlerta() {
		return showAlerta;
	}

	/**
	 * Recebe o código de erro enviado pelo método
	 * @return Código de retorno
	 */
	public int getErrorCode() {
		return error_code;
	}

	/**
	 * Recebe lista das chaves de configuração recebidas no método
	 * @return JSONArray
	 */
	public JSONArray getKeysArray() {
		return keysArray;
	}

	/**
	 * Recebe versão das configurações geral da aplicação de dentro do método
	 * @return versão das configurações
	 */
	public String getVersion() {
		// Overwrites path and key, so values given to setPath/setKey are lost after this call.
		path = "$Application$Defaults$";
		key = "ConfigVersion";
		
		// URL completa para acesso ao web service
		String url = Homepage.ambiente+"/Configurations/Config/GetConfigValues/"+
					applicationKey+"/"+path+"/"+key+"/"+language+".json";
		
		// recebe informação sobre a resposta do web service
		JSONObject jObject = getDataFromWebService(url);
		if (jObject!=null){
			try {
				// If Keys is missing or empty, the exception skips the Status block, so version
				// keeps its previous value and success and error_code stay unchanged.
				keysArray = jObject.getJSONArray("Keys");
				if (keysArray!=null)
					version = keysArray.getJSONObject(0).getString("Value");
				
				JSONObject jStatus = jObject.getJSONObject("Status");
				if(jStatus.getBoolean("HasError"))
					error_code = Integer.parseInt(jStatus.getString("Code"));
				
				// Success here comes from IsRead, not from HasError.
				success = jStatus.getBoolean("IsRead");
			}catch (Exception e){}
		}
		
		return version;
	}
	
	/**
	 * Recebe lista das chaves de configurações da aplicação a serem definidas
	 */
	public void getConfigs(){
		// An empty key leaves an empty URL segment, e.g. applicationKey "abc" and language "pt"
		// give ambiente + "/Configurations/Config/GetConfigValues/abc/$//pt.json".
		path = "$";
		key = "";
		
		// URL completa para acesso ao web service
		String url = Homepage.ambiente+"/Configurations/Config/GetConfigValues/"+
					applicationKey+"/"+path+"/"+key+"/"+language+".json";
		
		// recebe informação sobre a resposta do web service
		JSONObject jObject = getDataFromWebService(url);
		if (jObject!=null){
			try {
				keysArray = jObject.getJSONArray("Keys");
				
				JSONObject jStatus = jObject.getJSONObject("Status");
				if(jStatus.getBoolean("HasError"))
					error_code = Integer.parseInt(jStatus.getString("Code"));
				
				success = jStatus.getBoolean("IsRead");
			}catch (Exception e){}
		}
	}
	
	/**
	 * Recebe um determinado valor de configuração a partir de um path e uma key passados aos parametros
	 * @param path
	 * @param key
	 * @return
	 */
	public String getConfigValue(String path, String key){
		// Stores the arguments in the shared fields, replacing anything set with setPath/setKey.
		this.path = path;
		this.key = key;
		
		// URL completa para acesso ao web service
		String url = Homepage.ambiente+"/Configurations/Config/GetConfigValues/"+
					applicationKey+"/"+this.path+"/"+this.key+"/"+language+".json";
		
		// Returns "" when there is no response, the JSON does not parse, or Keys is empty. Status
		// is never read here, so success and error_code are left as they were.
		String value = "";
		
		// recebe informação sobre a resposta do web service
		JSONObject jObject = getDataFromWebService(url);
		if (jObject!=null){
			try {
				keysArray = jObject.getJSONArray("Keys");
				value = keysArray.getJSONObject(0).getString("Value");
			}catch (Exception e){}
		}
		return value;
	}
	
	/*
	 * Chama o web service
	 */
	private JSONObject getDataFromWebService(String url){
		// executa GET no web service
		RestClient client = new RestClient(url);
		
		// A failed request only raises showAlerta. The response is still read below and the parse
		// decides whether null is returned.
		try {
			client.Execute(RestClient.RequestMethod.GET);
		}catch (Exception e) {
			showAlerta = true;
		}
		
		String response = "";
		// Concatenating with "" turns a null response into the text "null". That is not a JSON
		// object, so the parse below fails and showAlerta is set.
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
