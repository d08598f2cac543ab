package com.syromex.vinews.Anuncios.Webservices;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import org.json.JSONObject;

public class ShortenLink {
	
	// tempo máximo de espera pelo link curto (chamado na thread da UI)
	private static final long TIMEOUT = 3000;
	
	// devolve o link curto, ou o link original se não for possível encurtá-lo a tempo
	public String execute(final String longUrl){
		// cada chamada tem o seu resultado (um pedido atrasado não altera o de outra chamada)
		final String[] resultado = { longUrl };
		Thread pedido = new Thread(){
			public void run(){
				String link = getResults(longUrl);
				if(link != null)
					synchronized(resultado){
						resultado[0] = link;
					}
			}
		};
		pedido.start();
		try{
			pedido.join(TIMEOUT);
		}catch(InterruptedException e){
		}
		synchronized(resultado){
			return resultado[0];
		}
	}
	
	private String getResults(String longUrl){
		String url = Homepage.ambiente + "/Utilities/Links/ShortenLink.json";
		JSONObject jObject = getDataFromWebService(url, longUrl);
		if(jObject != null){
			try{
				JSONObject status = jObject.getJSONObject("Status");
				String link = jObject.getString("ShortUrl");
				if(!status.getBoolean("HasError") && link.length() > 0 && !link.equals("null"))
					return link;
			}catch(Exception e){
			}
		}
		return null;
	}
	
	private JSONObject getDataFromWebService(String url, String longUrl)
	{
		JSONObject jObject = null;
		RestClient client = new RestClient(url);
		
		client.AddParam("LongUrl", longUrl);
		
		try
		{
			client.Execute(RestClient.RequestMethod.GET);
		}
		catch (Exception e)
		{
			return null;
		}
		
		String response = "";
		response += client.getResponse();
		
		try{
			jObject = new JSONObject(response);
		}catch(Exception e){
		}
		
		return jObject;
	}
}
