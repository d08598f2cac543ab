/*
 * Turns a list of named sections, each split into rows of up to three news items, into an
 * expandable list where every child row is a three-tile mosaic. The constructor reads all styling
 * once from config values through initConfigs: fonts, colours, sizes, paddings, backgrounds and
 * the placeholder bitmap. That styling is applied only when a row or header view is first
 * inflated, and view holders carry it through recycling. A tile click turns its row and slot into
 * a flat item index and posts it as a Message to the Latest or Highlights handler chosen by
 * setModulo, so setModulo must be called before any click.
 */
package com.syromex.vinews.Noticias.Objects;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syromex.vinews.Noticias.Highlights.Highlights;
import com.syromex.vinews.Noticias.Latest.Latest;
import com.syromex.vinews.Noticias.MainActivityNoticias;
import com.syromex.vinews.Noticias.MainNoticias;
import com.syromex.vinews.R;

import java.io.File;
import java.util.ArrayList;

public class ExpandableListAdapter_Mosaic extends BaseExpandableListAdapter {
	
	/**
	 * Outer index is the section, middle index is a mosaic row, and the inner list holds the items
	 * shown in that row. It must have one entry per entry in groups, because getChildrenCount
	 * indexes it by group position.
	 */
	private ArrayList<ArrayList<ArrayList<Noticia>>> children = new ArrayList<ArrayList<ArrayList<Noticia>>>();
	private ArrayList<String> groups = new ArrayList<String>();
	
	/**
	 * These two values are compared with modulo in goNoticia; any other value makes tile clicks do
	 * nothing.
	 */
	private final String LAST = "Last";
	private final String HIGHLIGHT = "Highlight";
	
	private Activity activity;
	private LayoutInflater mInflater;
	private ImageLoaderNews imageLoader;
	
	private Bitmap no_image;
	private String modulo;
	
	// Estilos da Seções
	private Typeface face_section = null;
	/**
	 * -1 means not configured, and configSectionHeader then leaves the layout's own colour in
	 * place; the same rule holds for the title fields below.
	 */
	private int color_section = -1;
	private float size_section = -1;
	private Drawable background_section;
	
	// Estilos do Titulo
	private Typeface face_title = null;
	private int color_title = -1;
	private float size_title = -1;
	
	/**
	 * Paddings for a tile's image and title; configMosaicsRow applies them only when all four were
	 * parsed to values above -1.
	 */
	private int borderLeft=-1;
	private int borderTop=-1;
	private int borderRight=-1;
	private int borderBottom=-1;
	
	private Drawable backgroud_mosaic;

	public ExpandableListAdapter_Mosaic(Activity activity) {
		this.activity = activity;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Image loader
		imageLoader = new ImageLoaderNews(activity.getApplicationContext());
		
		// Must run after activity is set, since it reads the app's files directory and resources.
		initConfigs();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the whole row list of up to three items, not a single Noticia.
		return children.get(groupPosition).get(childPosition);
	}
	
	public void setChildren(ArrayList<ArrayList<ArrayList<Noticia>>> children) {
		this.children = children;
	}
	
	public void setGroups(ArrayList<String> groups) {
		this.groups = groups;
	}

	public void setModulo(String modulo) {
		this.modulo = modulo;
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Styling is applied only on inflation, so a recycled row keeps the styling it got when
		// first created.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.mosaic_row, null);
			holder = new ViewHolder();
			holder.mosaic1 = (View) convertView.findViewById(R.id.mosaic_row_mosaic1);
			holder.mosaic2 = (View) convertView.findViewById(R.id.mosaic_row_mosaic2);
			holder.mosaic3 = (View) convertView.findViewById(R.id.mosaic_row_mosaic3);

			configMosaicsRow(holder.mosaic1);
			configMosaicsRow(holder.mosaic2);
			configMosaicsRow(holder.mosaic3);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Listeners are set again on every bind because the positions they capture change when
		// views are recycled. The flat index is childPosition*3 + slot; for row 2, third tile,
		// that is 2*3+2 = 8, which matches the item's position only if every earlier row in the
		// section holds exactly three items.
		holder.mosaic3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goNoticia(groupPosition,childPosition*3+2);
			}
		});

		holder.mosaic2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goNoticia(groupPosition,childPosition*3+1);
			}
		});

		holder.mosaic1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goNoticia(groupPosition,childPosition*3);
			}
		});

		// Missing tiles are made INVISIBLE rather than GONE so a short last row keeps its
		// three-column spacing; for example, a row of two items shows tiles 1 and 2 and blanks
		// tile 3.
		if (children.get(groupPosition).get(childPosition).size()>2){
			populaMosaic(holder.mosaic3, children.get(groupPosition).get(childPosition).get(2));
			holder.mosaic3.setVisibility(View.VISIBLE);
		}else{
			holder.mosaic3.setVisibility(View.INVISIBLE);
		}
		if (children.get(groupPosition).get(childPosition).size()>1){
			populaMosaic(holder.mosaic2, children.get(groupPosition).get(childPosition).get(1));
			holder.mosaic2.setVisibility(View.VISIBLE);
		}else{
			holder.mosaic2.setVisibility(View.INVISIBLE);
		}
		// Tile 1 is always filled, so every row list must hold at least one item.
		populaMosaic(holder.mosaic1, children.get(groupPosition).get(childPosition).get(0));
		
		return convertView;
	}

	/**
	 * Puts the section index in arg1 and the flat item index in arg2 for the receiving handler.
	 */
	private void goNoticia(int posSection,int posNoticia){
		Message msg = new Message();
		msg.arg1 = posSection;
		msg.arg2 = posNoticia;
		
		// modulo must be non-null here, since equals is called on it.
		if (modulo.equals(LAST)){
			Latest.handlerMosaicViewLast.sendMessage(msg);
		}else if (modulo.equals(HIGHLIGHT)){
			Highlights.handlerMosaicViewHighlights.sendMessage(msg);
		}
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View viewRetn = null;
		ViewHolderGroup holder;
		// With only one section the header is an empty plain View, so no section title is shown
		// and convertView is not reused.
		if (groups.size()==1){
			viewRetn = new View(activity);
		}else{
			// Any exception while inflating or binding is swallowed, and whatever convertView
			// holds at that point is returned.
			try {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.mosaic_header, null);
					holder = new ViewHolderGroup();
					
					holder.title = (TextView) convertView.findViewById(R.id.mosaic_header_section);
					
					configSectionHeader(convertView);
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolderGroup) convertView.getTag();
				}

				if (groupPosition < groups.size()){
					holder.title.setText(groups.get(groupPosition));
				}
			}catch (Exception e) {}
			viewRetn = convertView;
		}
		return viewRetn;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * If the item has a thumbnail URL, the title text is cleared and the image is loaded;
	 * otherwise the title is shown and the image and loading views are hidden. getThumbnail_url
	 * must not return null.
	 */
	private void populaMosaic(View mosaic, Noticia noticia){
		if (noticia.getThumbnail_url().length()>0){
			// Habilita a view do mosaico
			((TextView) mosaic.findViewById(R.id.mosaic_field_title)).setText("");
			
			LinearLayout loading = (LinearLayout) mosaic.findViewById(R.id.mosaic_layout_loading);
			ImageView image = (ImageView) mosaic.findViewById(R.id.mosaic_image);
			
			Display display = activity.getWindowManager().getDefaultDisplay();
			String str_url = noticia.getThumbnail_url();
			
			// Target image size is 20% of the shorter screen side; on a 1080x1920 display that is
			// 216 pixels.
			int size = (int) (Math.min(display.getWidth(), display.getHeight())*0.2);
			
			// Adiciona o "http://" na frente para caso não tenha para a imagem funcionar
			if (!str_url.startsWith("http://") && !str_url.startsWith("https://"))
				str_url = "http://" + str_url;
			
			// Shows the loading view and resets the image to the placeholder, so a recycled tile
			// drops the previous item's picture before the loader is called.
			loading.setVisibility(View.VISIBLE);
			image.setVisibility(View.INVISIBLE);
			image.setImageBitmap(no_image);
			
			// Baixa thumb da noticia
			String image_name = "thumb_" + noticia.getId();
			// The name is built from the item id, e.g. thumb_123, and is passed both as the view
			// tag and as the loader's image name.
			image.setTag(image_name);
			imageLoader.DisplayImage(str_url, image_name, activity, image, loading, size);
				
		}else{
			// Desabilita a view do mosaico
			((TextView) mosaic.findViewById(R.id.mosaic_field_title)).setText(noticia.getTitle());
			mosaic.findViewById(R.id.mosaic_image).setVisibility(View.INVISIBLE);
			mosaic.findViewById(R.id.mosaic_layout_loading).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Each setting is parsed in its own try block, so a missing or malformed value leaves only
	 * that field at its default (null or -1) and the rest still load.
	 */
	private void initConfigs(){
		// Seta background da seção
		background_section = getBackground("STNBImage", "STNTColor", "STNBColor", "");
		
		// The pressed state uses the system list selector; the normal state comes from the
		// PCBBImage file or a PCTColor-to-PCBColor gradient.
		backgroud_mosaic = getStateListDrawable("PCBBImage","PCTColor","PCBColor","");

		// Seta a fonte
		try {face_section = Typeface.create(MainActivityNoticias.getConfigValue("STNType"),Integer.parseInt(MainActivityNoticias.getConfigValue("STNStyle")));}catch (Exception e) {}
		
		// Seta a color
		try {color_section = Color.parseColor(MainActivityNoticias.getConfigValue("STNColor"));}catch (Exception e) {}
		
		// Seta o tamanho
		try {size_section = (Integer.parseInt(MainActivityNoticias.getConfigValue("STNSize")));}catch (Exception e) {}
		
		
		// Seta a fonte
		try {face_title = Typeface.create(MainActivityNoticias.getConfigValue("NPNTType"),Integer.parseInt(MainActivityNoticias.getConfigValue("NPNTStyle")));}catch (Exception e) {}
		
		// Seta a color
		try {color_title = Color.parseColor(MainActivityNoticias.getConfigValue("NPNTColor"));}catch (Exception e) {}
		
		// Seta o tamanho
		try {size_title = (Integer.parseInt(MainActivityNoticias.getConfigValue("NPNTSize")));}catch (Exception e) {}
		
		// Values are used as pixel paddings by setPadding in configMosaicsRow.
		try {borderLeft = Integer.parseInt(MainActivityNoticias.getConfigValue("NMNBorderLeft"));}catch (Exception e) {}
		try {borderTop = Integer.parseInt(MainActivityNoticias.getConfigValue("NMNBorderTop"));}catch (Exception e) {}
		try {borderRight = Integer.parseInt(MainActivityNoticias.getConfigValue("NMNBorderRight"));}catch (Exception e) {}
		try {borderBottom = Integer.parseInt(MainActivityNoticias.getConfigValue("NMNBorderBottom"));}catch (Exception e) {}

		// Seta imagem padrão quando não houver em nenhuma noticia
		no_image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_foto);
		
		// Imagem padrão para o caso de não ter thumbnail
		if (new File(activity.getFilesDir()+"/imgs/NCNPImage.png").exists() && new File(activity.getFilesDir()+"/imgs/NCNPImage.png").length()>0){
			// A non-empty imgs/NCNPImage.png in the app's files directory replaces the bundled
			// placeholder.
			try {
				no_image = BitmapFactory.decodeFile(activity.getFilesDir()+"/imgs/NCNPImage.png");
			}catch (Exception e) {}
		}
	}

	/**
	 * Runs once per tile of each newly inflated row. Background and borders are applied only when
	 * the bundled config_version string differs from MainActivityNoticias.configVersion; title
	 * font, colour and size are applied in every case.
	 */
	private void configMosaicsRow(View view){
		// Seta background e bordas do mosaico
		
		if (! activity.getString(R.string.config_version).equals(MainActivityNoticias.configVersion)){
			if (backgroud_mosaic != null){
				view.findViewById(R.id.mosaic_layout).findViewById(R.id.mosaic_layout).setBackgroundDrawable(backgroud_mosaic);
			}
			if (borderBottom>-1&&borderLeft>-1&&borderRight>-1&&borderTop>-1){
				view.findViewById(R.id.mosaic_image).setPadding(borderLeft, borderTop, borderRight, borderBottom);
				view.findViewById(R.id.mosaic_field_title).setPadding(borderLeft, borderTop, borderRight, borderBottom);
			}
		}
		// Seta a fonte
		if (face_title != null) ((TextView) view.findViewById(R.id.mosaic_field_title)).setTypeface(face_title);
		
		// Seta a color
		if (color_title != -1){
			((TextView) view.findViewById(R.id.mosaic_field_title)).setTextColor(color_title);
		}
		
		// Seta o tamanho
		if (size_title > -1) {
			((TextView) view.findViewById(R.id.mosaic_field_title)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size_title);
		}
	}
	
	/**
	 * Runs once per newly inflated header, with the section fields filled in by initConfigs.
	 */
	private void configSectionHeader(View view){
		
		// Seta a fonte
		if (face_section != null) ((TextView) view.findViewById(R.id.mosaic_header_section)).setTypeface(face_section);
		
		// Seta a color
		if (color_section != -1) ((TextView) view.findViewById(R.id.mosaic_header_section)).setTextColor(color_section);
		
		// Seta o tamanho
		if (size_section > -1) ((TextView) view.findViewById(R.id.mosaic_header_section)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size_section);
		
		// Seta background da seção
		if (background_section != null) {
			view.findViewById(R.id.mosaic_layout).setBackgroundDrawable(background_section);
		}
	}
	
	/**
	 * Caches the three tile views so a recycled row skips the lookups; it is stored as the row
	 * view's tag.
	 */
	static class ViewHolder {
		View mosaic1;
		View mosaic2;
		View mosaic3;
	}
	
	static class ViewHolderGroup {
		LinearLayout layout;
		TextView title;
	}

	/**
	 * Uses imgs/<keyImage>.png from the files directory if that file exists, otherwise a
	 * top-to-bottom gradient of the two configured colours, otherwise null.
	 */
	protected Drawable getBackground(String keyImage, String keyColorTop, String keyColorBottom, String keyAlpha){
		
		// Libera memória (aparentemente pode ser que nem resolva)
		System.gc();
		
		String imgPath = activity.getFilesDir()+"/imgs/"+keyImage+".png";
		// Usa a imagem se existir, senão um gradiente das cores configuradas
		if (new File(imgPath).exists()){
			if (new File(imgPath).length()>0){
				try {
					return (new BitmapDrawable(activity.getResources(), BitmapFactory.decodeFile(imgPath)));
				} catch (Exception e) {}
			}
		}else if (MainActivityNoticias.getConfigValue(keyColorTop).length() > 0
				&& MainActivityNoticias.getConfigValue(keyColorBottom).length() > 0) {
			try {
				Drawable dn = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.parseColor(MainActivityNoticias.getConfigValue(keyColorTop)), Color.parseColor(MainActivityNoticias.getConfigValue(keyColorBottom)) });
				// Alpha is a percentage scaled to 0-255 with integer division; a value of 50 gives
				// 50*255/100 = 127.
				if (MainActivityNoticias.getConfigValue(keyAlpha).length() > 0)
					dn.setAlpha(Integer.parseInt(MainNoticias
							.getConfigValue(keyAlpha)) * 255 / 100);
				return dn;
			} catch (Exception e) {}
		}
		return null;
	}

	/**
	 * Builds a drawable whose pressed state shows the system list selector and whose other states
	 * show the configured image or gradient.
	 */
	protected StateListDrawable getStateListDrawable(String keyImage, String keyColorTop, String keyColorBottom, String keyAlpha){
		// Libera memória (aparentemente pode ser que nem resolva)
		System.gc();
		
		int[] sdPressed = { android.R.attr.state_pressed };
		int[] sdEmpty = {};

		StateListDrawable sld = new StateListDrawable();

		Drawable d_news_pressed = new BitmapDrawable(BitmapFactory.decodeResource(activity.getResources(), android.R.drawable.list_selector_background));
		// The pressed state is added first because StateListDrawable uses the first matching state
		// set, and the empty set added later matches every state.
		sld.addState(sdPressed, d_news_pressed);
		String imgPath = activity.getFilesDir()+"/imgs/"+keyImage+".png";
		// Usa a imagem se existir, senão um gradiente das cores configuradas
		if (new File(imgPath).exists()){
			if (new File(imgPath).length()>0){
				try {
					sld.addState(sdEmpty, new BitmapDrawable(activity.getResources(), BitmapFactory.decodeFile(imgPath)));
				} catch (Exception e) {}
			}
		}else if (MainActivityNoticias.getConfigValue(keyColorTop).length() > 0
				&& MainActivityNoticias.getConfigValue(keyColorBottom).length() > 0) {
			try {
				sld.addState(sdEmpty, new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.parseColor(MainActivityNoticias.getConfigValue(keyColorTop)), Color.parseColor(MainActivityNoticias.getConfigValue(keyColorBottom)) }));
			} catch (Exception e) {}
		}

		// Alpha applies to the whole drawable, both states, using the same percentage scaling as
		// getBackground.
		if (MainActivityNoticias.getConfigValue(keyAlpha).length() > 0) {
			try {
				sld.setAlpha(Integer.parseInt(MainActivityNoticias.getConfigValue(keyAlpha)) * 255 / 100);
			} catch (Exception e) {}
		}

		return sld;
	}
}
