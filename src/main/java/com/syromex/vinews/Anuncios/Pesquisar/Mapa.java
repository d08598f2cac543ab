/*
 * Shows one marker on a Google map for a place passed in the starting intent, given either as
 * coordinates or as a name resolved with the platform Geocoder. onCreate first settles latitudeE6
 * and longitudeE6, then builds the marker overlay, centres on it and adds the user's location
 * overlay. On its first fix, that overlay recentres and zooms the map. Two static handlers are
 * exposed: a message to handler offers to open the initial place in an external map app, while
 * handlerZoom ignores its messages. The options menu switches between map and satellite views.
 */
package com.syromex.vinews.Anuncios.Pesquisar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.syromex.vinews.Anuncios.Objects.MyItemizedOverlay;
import com.syromex.vinews.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Mapa extends MapActivity
{
	private MapView mapView;
	private MapController mapController;
	private AlertDialog dialogMapa;
	private AlertDialog alertMapa;
	/**
	 * Public static so other classes can post to them; each onCreate replaces them.
	 */
	public static Handler handler, handlerZoom;
	
	private MyItemizedOverlay itemizedoverlay;
	private MyLocationOverlay myLocationOverlay;
	
	/**
	 * location is the text passed to the geocoder; localizacao_incial keeps the original name for
	 * the external map query.
	 */
	private String latitude = "", longitude = "", location = "", localizacao_incial = "", top_location = "";
	private Boolean isCoordenadas = false;
	/**
	 * Microdegrees, as GeoPoint expects; 0,0 means the place was not resolved.
	 */
	private int latitudeE6 = 0, longitudeE6 = 0;
	private String title = "", subtitle = "";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapa);
		
		Intent startingIntent = getIntent();
	    if (startingIntent != null) {
	        // Extras are read from a Bundle stored under Intent.EXTRA_INTENT, not from the
	        // intent's own extras; without it, every field keeps its empty default.
	        Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
	        if (b != null) {
	        	latitude = b.getString("latitude");
	        	longitude = b.getString("longitude");
	        	localizacao_incial = b.getString("location");
	        	top_location = b.getString("top_location");
	        	isCoordenadas = b.getBoolean("is_coordenadas");
	        	title = b.getString("title");
	        	subtitle = b.getString("subtitle");
	        }
	    }
	    
	    location = localizacao_incial;
	    // A name is tried up to three ways, each only while still at 0,0: the place alone, then
	    // "place, top_location", then top_location alone, e.g. "Baixa", "Baixa, Lisboa", "Lisboa".
	    if(isCoordenadas)
	    {convertCoordenadas();}
	    else
	    {
	    	getCoordenadas();
	    	if(latitudeE6 == 0 && longitudeE6 == 0)
	    	{
	    		location += ", " + top_location;
	    		getCoordenadas();
	    		
	    		if(latitudeE6 == 0 && longitudeE6 == 0)
	    		{	
	    			location = top_location;
	    			getCoordenadas();
	    		}
	    	}
	    }
	    
		mapView = (MapView)findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);//Para os botões '+' e '-' do zoom
		
		//Objecto de 'mapView' para adicionar elementos ao mapa
		List<Overlay> mapOverlays = mapView.getOverlays();
		
		//Carrega a marca (imagem indicadora de localizacao constante da directoria res/drawable)
		//para o 'drawable'
		Drawable drawable = this.getResources().getDrawable(R.drawable.marquer);
		
		//Cria a class "itemizedoverlay" para exibir o marcador ou marcadores no mapa
		itemizedoverlay = new MyItemizedOverlay(drawable, mapView);
		
		//Cria um GeoPoint com as coordenadas da nossa escolha
		GeoPoint point = new GeoPoint(latitudeE6,longitudeE6);
				
		//Cria um overlay com a coordenada anterior
		//podemos ainda passar uma msg para ser exibida
		OverlayItem overlayitem = new OverlayItem(point, title, subtitle);
		
		//Adiciona overlay a lista de overlays
		itemizedoverlay.addOverlay(overlayitem);
		
		//Adiciona overlays ao mapa
		mapOverlays.add(itemizedoverlay);
		
		//Para que seja exibido o balao com o nome do local
		itemizedoverlay.addBalloon(0);
		
		//Habilita o controlador de navegacao
		mapController = mapView.getController();
		// Starts centred on the marker at zoom 14; userLocation may later move and zoom the map.
		mapController.animateTo(point);
		mapController.setZoom(14);
		
		userLocation();
		
		// Item order matters: index 0 turns satellite off and index 1 turns it on.
		final CharSequence[] items = {getString(R.string.mapa), getString(R.string.satelite)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.mapa_modo);
	    builder.setItems(items, new DialogInterface.OnClickListener()
	    {
	    	public void onClick(DialogInterface dialog, int item)
	        {
	            switch(item)
	            {
	                case 0: mapView.setSatellite(false); break;
	                case 1: mapView.setSatellite(true); break;
	            }
	        }
	    });
	    alertMapa = builder.create();
	   
	    dialogMapa = new AlertDialog.Builder(Mapa.this).create();
		dialogMapa.setTitle(getString(R.string.take_me));
		dialogMapa.setButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The query uses the original place name, not the coordinates or the fallback text
				// used for geocoding.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + localizacao_incial));
				startActivity(intent);
			}
		});
		dialogMapa.setButton2(getString(R.string.no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{}
		});
		dialogMapa.setMessage(getString(R.string.open_loacation));
		
	    // Any message shows the prompt; a no-argument Handler is bound to the thread running
	    // onCreate.
	    handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				dialogMapa.show();
			}
		};
		
		// Receives a message after each first-fix zoom and does nothing with it.
		handlerZoom = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
			}
		};
	}
	
	private void userLocation()
	{
		// Compass and location updates stay on until onDestroy.
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();
		myLocationOverlay.enableMyLocation();
		// On the first fix, the centre is the midpoint of marker and user, pushed toward the
		// marker's side by 1.25 degrees latitude and 3.75 degrees longitude. For example, marker
		// latitude 40,000,000 and user latitude 38,000,000 give (78,000,000 + 2,500,000) / 2 =
		// 40,250,000.
		myLocationOverlay.runOnFirstFix(new Runnable(){
			public void run() {
				// Centra o mapa entre o marcador e a localizacao actual
				int latidude = (latitudeE6+myLocationOverlay.getMyLocation().getLatitudeE6())+(latitudeE6>myLocationOverlay.getMyLocation().getLatitudeE6()?2500000:-2500000);
				int longitude = (longitudeE6+myLocationOverlay.getMyLocation().getLongitudeE6())+(longitudeE6>myLocationOverlay.getMyLocation().getLongitudeE6()?7500000:-7500000);
				mapController.animateTo(new GeoPoint((latidude/2), (longitude/2)));
				
				//Zoom
				int latSpan = (myLocationOverlay.getMyLocation().getLatitudeE6() + (latitudeE6<=myLocationOverlay.getMyLocation().getLatitudeE6()?-2500000:2500000));
				int lonSpan = (myLocationOverlay.getMyLocation().getLongitudeE6() + (longitudeE6<=myLocationOverlay.getMyLocation().getLongitudeE6()?-7500000:7500000));
				// The user's coordinate is shifted 2,500,000 in latitude or 7,500,000 in longitude
				// toward the marker, then measured from the marker. With the latitudes above,
				// |38,000,000 + 2,500,000 - 40,000,000| = 500,000.
				latSpan = Math.abs(latSpan - latitudeE6);
				lonSpan = Math.abs(lonSpan - longitudeE6);
				mapController.zoomToSpan(latSpan, lonSpan);
				handlerZoom.sendEmptyMessage(0);
			} 
		});
	}
	
	/**
	 * MapActivity requires this; false reports that no route is drawn.
	 */
	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}
	
	private void convertCoordenadas()
	{
		// Parsed as float, which keeps about seven significant digits, so "38.7223" gives roughly
		// 38,722,300 with the last digits rounded; a parse failure is not caught here.
		latitudeE6 = (int)(Float.valueOf(latitude).floatValue() * 1E6);
		longitudeE6 = (int)(Float.valueOf(longitude).floatValue() * 1E6);
	}
  
	private void getCoordenadas()
	{
		Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
		try
		{
			// Up to five matches are requested, but only the first is used; no match or an
			// IOException leaves the fields as they were, so callers test for 0,0.
			List<Address> addresses = geoCoder.getFromLocationName(location, 5);
			
			if(addresses.size() > 0)
			{
				latitudeE6 = (int) (addresses.get(0).getLatitude() * 1E6);
				longitudeE6 = (int) (addresses.get(0).getLongitude() * 1E6);
				// The string fields are refreshed too, holding the geocoded values in full double
				// precision.
				latitude = Double.toString(addresses.get(0).getLatitude());
				longitude = Double.toString(addresses.get(0).getLongitude());
			}
		} 
		catch (IOException e) {}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the location updates started in userLocation.
		myLocationOverlay.disableMyLocation();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_mapa, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the mode item has an action, yet every selection is reported as handled.
		switch(item.getItemId()){
			case R.id.bt_modo:
				alertMapa.show();
				break;
		}
		
		return true;
	}
}
