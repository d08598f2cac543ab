/*
 * Sends one HTTP request to a fixed URL with name-value parameters and keeps the response body as
 * a UTF-8 string. Callers add parameters with AddParam, call Execute with GET or POST, then read
 * getResponse. GET puts the parameters in the query string, and POST sends them as a UTF-8 form
 * body.
 */
package com.syromex.vinews.Anuncios.Objects;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RestClient {

	public enum RequestMethod {
		GET, POST
	}

	private ArrayList<NameValuePair> params;
	private String url;
	private String response;

	public RestClient(String url) {
		this.url = url;
		this.params = new ArrayList<NameValuePair>();
	}

	public String getResponse() {
		return response;
	}

	public void AddParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	public void Execute(RequestMethod method) throws Exception {
		switch (method) {
		case GET: {
			// parametros na query string
			String combinedParams = "";
			for (NameValuePair p : params) {
				// Null values become empty; e.g. (a, "x y") then (b, null) append "?a=x+y&b=". The
				// first parameter always gets "?", so url must not already carry a query string.
				String value = p.getValue() != null ? p.getValue() : "";
				combinedParams += (combinedParams.length() > 0 ? "&" : "?")
						+ URLEncoder.encode(p.getName(), "UTF-8") + "="
						+ URLEncoder.encode(value, "UTF-8");
			}
			executeRequest(new HttpGet(url + combinedParams));
			break;
		}
		case POST: {
			// parametros no corpo do pedido (form url-encoded)
			HttpPost request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			executeRequest(request);
			break;
		}
		}
	}

	private void executeRequest(HttpUriRequest request) throws Exception {
		// A new client is made for each request, and its connection manager is shut down in
		// finally even when execute throws; the exception still reaches the caller.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = client.execute(request);
			HttpEntity entity = httpResponse.getEntity();
			// With no entity or a failed request, response keeps its previous value, which is null
			// before any successful call.
			if (entity != null)
				response = EntityUtils.toString(entity, "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
