/*
 * Static helpers shared across the app. saveConfiguracoes and saveEmails write app settings and
 * stored emails from Homepage and Favoritos static state to private files on background threads.
 * Other methods check connectivity, build banner HTML, format numbers and JSON dates, load, scale
 * and encode bitmaps, and do small string and list jobs. preparaPub stores the group and timestamp
 * in static fields that getUrlPub reads. Call preparaPub first so the URL matches the banner last
 * built.
 */
package com.syromex.vinews.Anuncios.Objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syromex.vinews.Anuncios.Favoritos.Favoritos;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
	
	/**
	 * Written only by preparaPub and read by getUrlPub. They stay empty and 0 until the first
	 * preparaPub call.
	 */
	private static String grupo = "";
	private static long timestamp = 0;
	
	/**
	 * Returns at once; the file is written later on a new thread, so a read right after may see
	 * the old content. Values are concatenated into the XML as they are, and any IOException is
	 * dropped silently.
	 */
	public static void saveConfiguracoes(final Context context){
		Thread t = new Thread(){
		    public void run(){
		    	String SAVESTRING="";
		    	SAVESTRING += "<config>\n";
		    	SAVESTRING += "\t<ambiente>"+Homepage.ambiente+"</ambiente>\n";
		    	SAVESTRING += "\t<updateFavoritos>"+Homepage.updateFavoritos+"</updateFavoritos>\n";
		    	SAVESTRING += "\t<idMoeda>"+Homepage.currency.get("IdCurrency")+"</idMoeda>\n";
		    	SAVESTRING += "\t<moedaSymbol>"+Homepage.currency.get("Symbol")+"</moedaSymbol>\n";
		    	SAVESTRING += "\t<moeda>"+Homepage.currency.get("Name")+"</moeda>\n";
		    	SAVESTRING += "\t<idLoc>"+Homepage.localizacao.getId()+"</idLoc>\n";
		    	SAVESTRING += "\t<nomeLoc>"+Homepage.localizacao.getNome()+"</nomeLoc>\n";
		    	SAVESTRING += "\t<filhosLoc>"+Homepage.localizacao.hasFilhos()+"</filhosLoc>\n";
		    	SAVESTRING += "\t<idFatherLoc>"+Homepage.localizacao.getIdFather()+"</idFatherLoc>\n";
		    	SAVESTRING += "\t<idPais>"+Homepage.localizacao.getIdPais()+"</idPais>\n";
		    	SAVESTRING += "\t<lastUpdate>"+Favoritos.lastUpdate+"</lastUpdate>\n";
		    	SAVESTRING += "\t<appVersion>"+context.getString(R.string.about_versao)+"</appVersion>\n";
		    	SAVESTRING += "\t<deviceToken>"+Homepage.deviceToken+"</deviceToken>\n";
		    	SAVESTRING += "\t<registrationId>"+Homepage.registrationId+"</registrationId>\n";
		    	SAVESTRING += "</config>\n";
		    	 
		    	try {
					// Mode 0 is Context.MODE_PRIVATE, so each save replaces the whole file.
					FileOutputStream fOut = context.openFileOutput("config.xml",0);
				    OutputStreamWriter osw = new OutputStreamWriter(fOut); 
				    osw.write(SAVESTRING);
				    osw.flush();
				    osw.close();
				    
		    	} catch (IOException ioe) { }
		    }
		  };
		 
		  t.start();
		
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here. Any
	 * exception ends the copy silently, which can leave partial output.
	 */
	public static void CopyStream(InputStream is, OutputStream os)
	{
	    try
	    { 
	    	byte[] bytes = new byte[1024];
	    	 
	        while(true)
	        {
	            int count = is.read(bytes, 0, 1024); 
	            if (count == -1)
	                break; 
	            os.write(bytes, 0, count);
	        }
	    }
	    catch(Exception ex){}
	 
	}
	
	public static Boolean checkEmail(String emailstring){
		Pattern emailPattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		return emailPattern.matcher(emailstring).matches();
	}
	
	/**
	 * Returns true only when an active network is connected and resolving the host of
	 * Homepage.ambiente throws nothing. It does a DNS lookup, so on Android it must run off the
	 * main thread.
	 */
	public static Boolean checkConnection(Context c) {
		// Get Connectivity Manager
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Get current Network Information
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		// Check if device is connected
		Boolean b = false;
		if (netInfo != null && netInfo.isConnected()) {
			try {
				// Try to reach a known host; only a failure to resolve it counts as offline
				InetAddress.getByName(new URL(Homepage.ambiente).getHost()).isReachable(3);
				b = true;
			} catch (Exception e) {b = false;}
		} else {b = false;}

		return b;
	}
	
	/**
	 * The local grupo and timestamp hide the static fields, so this 600x500 banner never changes
	 * what getUrlPub returns. Its group is always empty.
	 */
	public static String preparaPubSplash(){
		
		String grupo = "";		
		long timestamp = System.currentTimeMillis() / 1000L ;
		
		String htmlPub ="<head>"
                +" <meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />"
                +" <title>Untitled Document</title>"
                +" </head>"
                +" <a href='http://ad.doubleclick.net/jump/ppt_app_classificados/"+grupo+";sz=600x500;ord="+timestamp+"?' target='_blank'>"
                +" <img src='http://ad.doubleclick.net/ad/ppt_app_classificados/"+grupo+";sz=600x500;ord="+timestamp+"?' width='600' height='500' border='0' alt=''></a>"
                +" <body>"
                +" </body>"
                +" </html> ";

		return htmlPub;
		
		
	}
	
	/**
	 * With geral true the group is empty; otherwise it comes from the current section through
	 * getGrupoPub. Both values are kept in static fields for getUrlPub.
	 */
	public static String preparaPub(Boolean geral){
		
		if (geral) {
			grupo = "";
		} else {
			grupo = getGrupoPub();			
		}
		// This is seconds since the epoch, so two calls within the same second produce identical
		// URLs.
		timestamp = System.currentTimeMillis() / 1000L ;
		String htmlPub ="<head>"
						                +" <meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />"
						                +" <title>Untitled Document</title>"
						                +" </head>"
						                +" <a href='http://ad.doubleclick.net/jump/ppt_app_classificados/"+grupo+";sz=640x100;ord="+timestamp+"?' target='_blank'>"
						                +" <img src='http://ad.doubleclick.net/ad/ppt_app_classificados/"+grupo+";sz=640x100;ord="+timestamp+"?' width='640' height='100' border='0' alt=''></a>"
						                +" <body>"
						                +" </body>"
						                +" </html> ";
		
		return htmlPub;
	}
	
	public static String getUrlPub(){
		
		String urlPub = "http://ad.doubleclick.net/jump/ppt_app_classificados/"+grupo+";sz=640x100;ord="+timestamp+"?";
		return urlPub;
		
	}
	
	/**
	 * Turns the numeric Homepage.currentGroup into a section name, for example "3" gives
	 * "Viaturas". An empty string or a number outside 1 to 10 gives an empty string. Non-numeric
	 * text makes Integer.parseInt throw NumberFormatException.
	 */
	public static String getGrupoPub(){		
		
		String group = "";
		
		if (Homepage.currentGroup.length() > 0) {
			int id = Integer.parseInt(Homepage.currentGroup);
			switch (id) {
			case 1:
				group = "ParaVenda";
				break;
			case 2:
				group = "Imoveis";
				break;
			case 3:
				group = "Viaturas";
				break;
			case 4:
				group = "Empregos";
				break;
			case 5:
				group = "Encontros";
				break;
			case 6:
				group = "Animais";
				break;
			case 7:
				group = "Servicos";
				break;
			case 8:
				group = "Aulas";
				break;
			case 9:
				group = "Comunidade";
				break;
			case 10:
				group = "Negocios";
				break;
			}
		}
		
		return group;
		
	}
	
	/**
	 * Reads the ws_language resource as a two-letter language, a separator, then a country. For
	 * example "en-GB" gives Locale("en","GB"), and a "PT" country is swapped for "BR". A resource
	 * shorter than three characters makes substring throw, which falls back to String.valueOf(d).
	 */
	public static String customFormat(Context context, Double d){
		
		String stringformatoutput = "";
		try {
			String lingua = context.getString(R.string.ws_language).substring(0, 2);
			String country = context.getString(R.string.ws_language).substring(
					3, context.getString(R.string.ws_language).length());
			if (country.equals("PT"))
				country = "BR";

			NumberFormat value = NumberFormat.getInstance(new Locale(lingua,
					country));
			stringformatoutput = value.format(d);
		} catch (Exception e) {
			stringformatoutput = String.valueOf(d);
		}
		return stringformatoutput;
	
	}

	/**
	 * Builds a pattern with casas zeros after the point. For example casas 2 gives "#.00", so
	 * "3.14159" becomes "3.14"; zero or negative casas gives "#". Commas are then turned into
	 * dots, because a locale may use a comma as the decimal separator. Unparseable input comes
	 * back unchanged.
	 */
	public static String customDecimalFormat(String value, int casas) {

		String format = "";
		if (casas > 0)
			format = "#.";
		else
			format = "#";

		for (int i = 0; i < casas; i++)
			format += "0";

		DecimalFormat myFormatter = new DecimalFormat(format);

		try {
			double number = Double.parseDouble(value);
			String output = myFormatter.format(number);
			return output.replaceAll(",", ".");
		} catch (Exception e) {
			return value;
		}
	}
	
	/**
	 * Expects JSON dates of the form "/Date(millis±hhmm)/". For "/Date(1000+0130)/" the parts are
	 * "1000" and "0130", and the zone id becomes "UTC+01:30". Without an offset, dateParts[1] does
	 * not exist and the method throws.
	 */
	public static String getData(String dateStringFromJSON, String formato){
		String s = "";
		// The sign is chosen from the raw string, because split drops the + or - it splits on.
		if (dateStringFromJSON.contains("+")) {
			s = "+";
		} else {
			s = "-";
		}
		String[] dateParts = dateStringFromJSON.replace("/Date(", "").replace(")/", "").split("[+-]");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(Long.parseLong(dateParts[0]));
		final String idTimeZone = "UTC"+s+dateParts[1].substring(0, 2)+":"+dateParts[1].substring(2);
		calendar.setTimeZone(TimeZone.getTimeZone(idTimeZone));
		Date date = calendar.getTime();
		return new SimpleDateFormat(formato).format(date);
	}

	/**
	 * Steps the current time one day at a time toward the target date, counting up for a future
	 * date and down for a past one. For example a target 36 hours ahead needs two steps before
	 * startDate is no longer before it, giving 2. Partial days round away from zero, and the loop
	 * runs once per day of difference.
	 */
	public static int daysBetween(String dateStringFromJSON) {
		Calendar startDate = Calendar.getInstance();
		String[] dateParts = dateStringFromJSON.replace("/Date(", "").replace(")/", "").split("[+-]");
		Calendar endDate = Calendar.getInstance();
		endDate.setTimeInMillis(Long.parseLong(dateParts[0]));
		int daysBetween = 0;
		if (startDate.before(endDate)) {
			while (startDate.before(endDate)) {
				startDate.add(Calendar.DAY_OF_MONTH, 1);
				daysBetween++;
			}
			return daysBetween;
		}
		while (startDate.after(endDate)) {
			startDate.add(Calendar.DAY_OF_MONTH, -1);
			daysBetween--;
		}
		return daysBetween;
	}
	
	/**
	 * Looks up a drawable id by field name through reflection. An unknown name, or a failed
	 * decode, returns null.
	 */
	public static Bitmap getImage(Context c, String nome){
		
		Bitmap bm = null;
		try
        {
                int icon_id = R.drawable.class.getField(nome).getInt(new Integer(0));
                bm = BitmapFactory.decodeResource(c.getResources(), icon_id);
        }
        catch(Exception e)
        {
        
        }
		return bm;
	}
	
	/**
	 * Width and height scale on their own, so aspect ratio is not kept. For example 200x100 to
	 * 100x100 uses factors 0.5 and 1.0.
	 */
	public static Bitmap recizeImage(Bitmap bmp,int newWidth,int newHeight){
		
		Bitmap resizedBitmap = null;
		
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		float scaleWidth = ((float) newWidth) / width;			
		float scaleHeight = ((float) newHeight) / height;
		
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		
		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);
		
		// recreate the new Bitmap
		resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
		
		return resizedBitmap;
		
		
	}
	
	/**
	 * Network and protocol errors all give null, and BitmapFactory also returns null when the
	 * bytes are not an image.
	 */
	public static Bitmap fetchBitmap(String urlString) {
	    
		Bitmap bitmap = null;
	    
		try {    
	        InputStream is = fetch(urlString);
	        bitmap = BitmapFactory.decodeStream(is);
	    } catch (MalformedURLException e) {
	      
	    } catch (IOException e) {
	      
	    } catch (IllegalStateException e) {
	      
	    }
	    
	    return bitmap;
	    
	}
	    
	/**
	 * Uses a new client for each call and returns the response body stream, which the caller must
	 * close. The HTTP status is not checked, so the body of any response is returned.
	 */
	public static InputStream fetch(String urlString) throws MalformedURLException, IOException, IllegalStateException {
	    
		DefaultHttpClient httpClient = new DefaultHttpClient();
	    HttpGet request = new HttpGet(urlString);
	    HttpResponse response = httpClient.execute(request);
	    return response.getEntity().getContent();
	
	}
	
	/**
	 * Removes every entry equal to deleteMe and keeps the order of the rest. Null items are kept,
	 * but a null deleteMe throws.
	 */
	public static String[] removeElements(String[] input, String deleteMe) {
	    
		List<String> result = new LinkedList<String>();

	    for(String item : input)            
	         if(!deleteMe.equals(item))
	             result.add(item);

	    return result.toArray(new String[result.size()]);
	
	}
	
	/**
	 * The first decode reads only the dimensions. The sample size is then the larger of the two
	 * ceiling ratios, raised to an even number. For example a 3000x2000 file shrunk to 800x600
	 * gives ratios 4 and 4, so inSampleSize is 4 and the decode is 750x500. An odd ratio of 3
	 * would become 4.
	 */
	public static Bitmap ShrinkBitmap(String file, float width, float height){

        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, bmpFactoryOptions);

        int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight / height);
        int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth / width);

        if (heightRatio > 1 || widthRatio > 1){
            if (heightRatio > widthRatio){
            	
                if(heightRatio%2 != 0) {
                	heightRatio++;
                }
                bmpFactoryOptions.inSampleSize = heightRatio;                   
            } else {
				if (widthRatio % 2 != 0) {
					widthRatio++;
				}
				bmpFactoryOptions.inSampleSize = widthRatio;
            }
        }

        bmpFactoryOptions.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, bmpFactoryOptions);

    }
	
	/**
	 * Compresses as JPEG at quality 80 and returns the bytes as Base64 text.
	 */
	public static String encodeImage(Bitmap bmp){
				
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 80 , bos);	        
        byte [] b=bos.toByteArray(); 
       
        return Base64.encodeBytes(b);
        
	}
	
	/**
	 * Writes Homepage.emails to emails.json as an array of {"Email": value} objects. It runs on a
	 * new thread and ignores failures.
	 */
	public static void saveEmails(final Context c){
		new Thread() {
			public void run() {
				JSONArray emailsArray = new JSONArray();
				JSONObject e = new JSONObject();
				try {
					for (String str : Homepage.emails) {
						e = new JSONObject();
						e.put("Email", str);
						emailsArray.put(e);
					}
					FileOutputStream fOut = c.openFileOutput("emails.json",0);
			    	OutputStreamWriter osw = new OutputStreamWriter(fOut); 
			    	osw.write(emailsArray.toString());
			    	osw.flush();
			    	osw.close();
				} catch (Exception ex) {}
			 
			}
		}.start();
		 
	}
	
	/**
	 * Moves an existing address to the end instead of adding a duplicate. For example [a,b,c] with
	 * a added becomes [b,c,a], so the most recent address is always last.
	 */
	public static void addEmail(String email){
		if (Homepage.emails.contains(email)) {
			int index = Homepage.emails.indexOf(email);
			Homepage.emails.remove(index);
		}
		Homepage.emails.add(email);
	}

	/**
	 * Deletes children depth-first before the directory itself. The result reflects only whether
	 * the path itself was deleted, and a missing path gives false.
	 */
	public static boolean deleteDirectory(File path) {
		if( path.exists() ) {
	      File[] files = path.listFiles();
	      if (files == null) {
	      	return true;
	      }
	   	  for(int i=0; i<files.length; i++) {
	         if(files[i].isDirectory()) {
	           deleteDirectory(files[i]);
	           }
	       else {
	           files[i].delete();
	       }
	     }
	   }
	   return( path.delete() );
	}
	
	
	public static String pullLink(String text) {
	    String regex = "\\(?\\b(http://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
	    Pattern p = Pattern.compile(regex);
	    Matcher m = p.matcher(text);
	    String s;
	    if(m.find()) {
	        s = m.group();
	        if(s.startsWith("(") && s.endsWith(")")) {
	            s = s.substring(1, s.length() - 1);
	        }
	    } else {
	        s = "";
	    }
	    return s;
	}
	

}
