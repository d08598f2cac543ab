package com.syromex.vinews.Noticias.Highlights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syromex.vinews.Anuncios.Pesquisar.Twitter;
import com.syromex.vinews.Noticias.Favorites.FavoritesNews;
import com.syromex.vinews.Noticias.MainActivityNoticias;
import com.syromex.vinews.Noticias.Objects.DataBaseHandler;
import com.syromex.vinews.Noticias.Objects.ImageLoaderNews;
import com.syromex.vinews.Noticias.Objects.Noticia;
import com.syromex.vinews.R;

import java.io.File;
import java.util.ArrayList;

/** Class called after selecting a News received by intent.
 * Onde verifica qual a posição da notícia que deverá ser mostrada,
 * a partir da array estática de notícias.
 * Permite deslizar para os lados e alterar o tamanho do texto,
 * assim como partilhar e marcar como favorita.
 *
 */
public class NewsDetails extends MainActivityNoticias
{

	// Array contendo todas as notícias
	public static ArrayList<Noticia> noticias=new ArrayList<Noticia>();
	
	/**
	 * This is the index into the static noticias list. The pager, the views list and the favourite
	 * buttons all use it.
	 */
	protected int current_noticia=0;// Variável contendo a posição da notícia na lista
	protected String section="";// Selection in which the news is
	
	// Icons of the favourite button
	protected Bitmap ic_favorito_on,ic_favorito_off;

	/**
	 * Used both on the UI thread and by the background favourites save.
	 */
	protected DataBaseHandler dataBaseHandler;
	
	protected ImageLoaderNews imageLoader;// Displays the Pictures

	protected File dir;// Folder where the News are saved.

	protected ViewPager myPager;// Handles noticeboard deslize
	protected MyPagerAdapter myPagerAdapter;// Adaptador das notícias do pager
	protected GestureDetector gestureDetector;// Factor of deslizar
	protected boolean isImage=false;// Whether the last touch started on the news image

	protected DialogMoreOptions dialogMoreOptions;// More options
	protected DialogShare dialogShare;// Options of the Share

	protected ImageButton bt_decrease,bt_increase;// Buttons to change te text size

	protected int size_texto=0;// Holds the value of the text size

	/**
	 * Set and cleared by the save thread while it holds the lock on this activity.
	 */
	protected Boolean isSavingFavoritos=false;// Indica se os Favoritos estão a ser guardados
	/**
	 * Both queues are shared with the save thread and are only changed under the lock on this
	 * activity.
	 */
	protected ArrayList<String> newFavoritos =new ArrayList<String>();// Holds a new array of Favorito to Save
	protected ArrayList<String> deleteFavoritos =new ArrayList<String>();// Holds a new array of Favorito to Delete

	protected ArrayList<View> views=new ArrayList<View>();// Array which guards all the views.

	protected String path_analytics="";
	protected String analytics_noticia="";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noticia);

		// It is received from the parent, the selected News is
		Intent startingIntent = getIntent();
		if(startingIntent!=null){
			// Parameters come in a Bundle stored under EXTRA_INTENT. Without it the first news is
			// shown with an empty section.
			Bundle b=startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
			if(b!=null){
				current_noticia=b.getInt("position");
				section=b.getString("section");
				path_analytics=b.getString("analytics");
			}
		}

		initActivity();

		/** Creates the publicity */
		gerePublicidadeBanner();
	}

	@Override
	protected void setAnalyticsString(){
		if(current_noticia<noticias.size()){
			// The key has the form "/id@title", for example "/12@Title". It is appended to
			// path_analytics. The index check keeps an empty or shorter list from throwing.
			analytics_noticia="/"+noticias.get(current_noticia).getId()
					+"@"+noticias.get(current_noticia).getTitle();
			analytics=path_analytics+analytics_noticia;
			trackPageView();
		}
	}


	/** Begins the Activity. */
	protected void initActivity(){

		/** Initialize all screens */
		initScreen();
	}


	/** Initializes the objects in the screen. */
	protected void initScreen(){
		// Creates the Image Loader
		imageLoader=new ImageLoaderNews(this);

		dataBaseHandler=new DataBaseHandler(this);

		// Gets the Pager
		myPager=(ViewPager) findViewById(R.id.noticia_myfivepanelpager);

		// Creates the PagerAdapter
		myPagerAdapter=new MyPagerAdapter();
		// And puts the adapter in the pager
		myPager.setAdapter(myPagerAdapter);

		// Puts a listener for which has to be executed for each view when you screen slides.
		ViewPager.OnPageChangeListener onPageChange=new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position)
			{
				// This reads the pager's current item rather than the position argument.
				current_noticia=myPager.getCurrentItem();
				// Actualizes the number of the photo that appears in the top right corner.
				((TextView) findViewById(R.id.noticia_field_current_news)).setText((current_noticia+1)+"/"+noticias.size());

				// The work is skipped when the selected news is the one already tracked, so
				// reselecting the same page neither re-tracks it nor shows another interstitial.
				if(current_noticia<noticias.size() && !analytics_noticia.equals("/"
						+noticias.get(current_noticia).getId()
						+"@"+noticias.get(current_noticia).getTitle())){

					// The favourite flag is refreshed from FavoritesNews.ids_favorites every time
					// a news becomes visible.
					noticias.get(current_noticia).setFavorito(FavoritesNews.ids_favorites.contains(
							noticias.get(current_noticia).getId()));

					updateBotaoFavoritos();
					setAnalyticsString();
					gerePublicidadeInterstitial();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		};
		myPager.setOnPageChangeListener(onPageChange);

		// Shows the selected News
		myPager.setCurrentItem(current_noticia);
		// The pager does not announce the page it is already on
		if(current_noticia==0)
			onPageChange.onPageSelected(0);

		// Creating the slide factor
		gestureDetector = new GestureDetector(new MyGestureDetector());

		// Puts as many null values has the news on the array
		for(int i=0;i<noticias.size();i++){
			// The views list must have one slot per news, because instantiateItem and
			// changeTextSize index it by pager position.
			views.add(null);
		}

		// Creating the folder which the Images are saved
		dir=new File(path);
		if(!dir.exists() || !dir.isDirectory()){
			// Create
			dir.mkdirs();
		}

		dialogMoreOptions=new DialogMoreOptions(this);
		dialogShare=new DialogShare(this);

		configScreen();

		// More options dialog
		findViewById(R.id.noticia_bt_options).setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dialogMoreOptions.setUrl(noticias.get(current_noticia).getLink());
				dialogMoreOptions.show();
			}
		});

		// Options of the text size 
		bt_decrease=(ImageButton) findViewById(R.id.noticia_bt_decrease);
		bt_decrease.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				changeTextSize(-1);
			}
		});
		bt_increase=(ImageButton) findViewById(R.id.noticia_bt_increase);
		bt_increase.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				changeTextSize(1);
			}
		});

		// Options of the Share
		findViewById(R.id.noticia_bt_share).setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dialogShare.setNoticia(noticias.get(current_noticia));
				dialogShare.show();
			}
		});

		// Makes the Favorite News
		findViewById(R.id.noticia_bt_favorite).setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				setFavorito();
			}
		});

		// Text section News
		((TextView) findViewById(R.id.noticia_field_section)).setText(section);
		setFont("","","HFColor","",(TextView) findViewById(R.id.noticia_field_section));
		// Text current news
		setFont("","","HFColor","",(TextView) findViewById(R.id.noticia_field_current_news));

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wow.AdClip.CLOSENEWS");
		// Closes when the close-news broadcast is received
		registerReceiver(bReceiver=new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent){
				// Closing through goBack still returns the current position as the result.
				goBack();
			}
		}, intentFilter);

		configBotaoLevelMenu();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean goback;
		// A repeat count of zero makes a held back key act only once.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
		{
			goBack();
			goback=true;	
		}else{goback=super.onKeyDown(keyCode, event);}
		return goback;
	}

	public void goBack(){
		// The receiver may already be unregistered. onDestroy tries again, and errors are ignored
		// both times.
		try{unregisterReceiver(bReceiver);}catch(Exception e){}
		try{
			ic_favorito_off=null;
			ic_favorito_on=null;
		}catch(Exception e){}
		Intent item = new Intent();
		Bundle b=new Bundle();
		// Número da notícia que tinhamos anteriormente no Iten e que agora
		// verificamos na array quando deslizamos a galeria de noticias
		b.putInt("position", current_noticia);
		item.putExtras(b);

		setResult(RESULT_OK, item);
		finish();
		// Esvazia o lixo no final
		System.gc();
	}

	protected void onDestroy(){
		super.onDestroy();
		try{unregisterReceiver(bReceiverKillAll);}catch(Exception e){}
		try{unregisterReceiver(bReceiver);}catch(Exception e){}
	}
	
	public void onResume(){
		super.onResume();

		// Upadtes the Favorite Button
		updateBotaoFavoritos();
		
		// Twitter Status
		try{
			// 1 means success, and 0 or 2 means error. Resetting to -1 makes each message show
			// only once. Any other value shows nothing.
			switch (Twitter.stateTwitter){
			// Enviado
			case 1: alertDialog.setMessage(getString(R.string.twitter_success));
			alertDialog.show();
			Twitter.stateTwitter=-1;
			break;
			// Erro
			case 0:
				alertDialog.setMessage(getString(R.string.twitter_error));
				alertDialog.show();
				Twitter.stateTwitter=-1;
				break;
			case 2:
				alertDialog.setMessage(getString(R.string.twitter_error));
				alertDialog.show();
				Twitter.stateTwitter=-1;
				break;
			}
		}catch (Exception e){}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Pending favourite changes are written whenever the activity leaves the foreground, not
		// on each tap.
		saveFavoritosNews();
	}
	
	/** Each new touch starts as not being on the news image */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		if(ev.getAction()==MotionEvent.ACTION_DOWN)
			isImage=false;
		return super.dispatchTouchEvent(ev);
	}

	/** Passes the screen touches to the gesture detector */
	public boolean onTouchEvent(MotionEvent event){
		// Defines the factor of deslizer  
		return gestureDetector.onTouchEvent(event);
	}



	/** Obtêm a posição do dedo na imagem ao clicar, para que quando li xo der um clicle simples
	 * então vai chamar a imagem e mostrá-la em tamanho total.
	 *
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * This only fires after the double-tap timeout. isImage tells an image tap, which opens
		 * the full picture, from any other tap, which toggles the bottom bar.
		 */
		public boolean onSingleTapConfirmed(MotionEvent e){
			// Uma vez que as funcionalidades no slide são iguais, 
			//verifica se está na imagem para que possa chamar a imagem em tamanho total.
			if(isImage){
				// Launch in the preview of the Image 
				Intent itemintent = new Intent(getString(R.string.str_package)+".FULLPICTUREVIEW");
				Bundle b=new Bundle();
				// Sends as wanted parameters
				// path
				b.putString("pathName", dir+"/noticias/"+noticias.get(current_noticia).getId()+".jpg");
				b.putString("section",section);
				// Analytics
				b.putString("analytics",analytics+getString(R.string.analytics_photo)+"/"
						+noticias.get(current_noticia).getContent_url());
				itemintent.putExtra(Intent.EXTRA_INTENT, b);
				// Launches the Intent
				startActivity(itemintent);
				// Clearing the stored key makes the check in onPageSelected treat the next
				// selection of this news as new, so it is tracked again.
				analytics_noticia="";
			}else{
				setVisibilityBottombar();
			}
			isImage=false;
			return true;
		}
	}
	// End MyGestureDetector


	/** Realiza o deslize da galeria para a esquerda e direita 
	 * para se poderem seleccionar as notícias existentes
	 *
	 */
	private class MyPagerAdapter extends PagerAdapter {
		public int getCount() { return noticias.size(); }
		public Object instantiateItem(View collection, int position) 
		{	// Creates a new view
			View view=null;
			// Views are built once per position and kept in the views list. destroyItem only
			// detaches them, so cached pages keep their loaded image and text size when the pager
			// brings them back.
			if(views.get(position)==null){
				LayoutInflater inflater = (LayoutInflater) collection.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflate the lisview 
				view = inflater.inflate(R.layout.noticia_details, null);

				// Config noticia
				configNoticia(view);

				// Update the new
				updateNoticia(view,position);
				views.set(position, view);
			}else{
				view=views.get(position);
			}
			// add it to the ViewPager
			((ViewPager) collection).addView(view, 0);
			return view;
		}

		public void destroyItem(View collection, int position, Object view) 
		{ ((ViewPager) collection).removeView((View) view); }

		public boolean isViewFromObject(View view, Object object) 
		{ return view==((View)object); }

		public void finishUpdate(View arg0) { }

		public void restoreState(Parcelable arg0, ClassLoader arg1) { }

		/**
		 * Returning null means the pager keeps no saved state. The page shown comes from
		 * current_noticia.
		 */
		public Parcelable saveState() { return null; }

		@Override 
		public void startUpdate(View arg0) { }
	}




	/**
	 * Configures the bottom bar and its buttons.
	 */
	protected void configScreen(){
		// Contatiner in the bottom toolbar
		setBackground("BBBImage","BBBTColor","BBBBColor","BBBOPercentage",findViewById(R.id.noticia_layout_bottom_bar));
		// Image Decrease buttons
		setImageButton("BDTSImage",(ImageButton) findViewById(R.id.noticia_bt_decrease));
		// Increase Button Image
		setImageButton("BITSBImage",(ImageButton) findViewById(R.id.noticia_bt_increase));
		// Buttons Share Image
		setImageButton("BSImage",(ImageButton) findViewById(R.id.noticia_bt_share));

		// Put icon favorite_on 
		ic_favorito_on=getIcon("BFOImage");
		// A custom icon from the files folder takes priority over the bundled one.
		ic_favorito_on=ic_favorito_on!=null?
				ic_favorito_on:BitmapFactory.decodeResource(getResources(),R.drawable.ic_favorite_on);
		ic_favorito_off=getIcon("BFOFImage");
		ic_favorito_off=ic_favorito_off!=null?
				ic_favorito_off:BitmapFactory.decodeResource(getResources(),R.drawable.ic_favorite_off);


		// Verification for the favorite option
		updateBotaoFavoritos();
	}

	/**
	 * Returns null when the file is missing, empty or fails to decode. Callers then fall back to
	 * the bundled drawable.
	 */
	protected Bitmap getIcon(String keyIcon){
		String imgPath = getFilesDir()+"/imgs/"+keyIcon+".png";
		if(new File(imgPath).exists() && new File(imgPath).length()>0){
			try{
				return BitmapFactory.decodeFile(imgPath);
			}catch(Exception e){}
		}
		return null;
	}

	/**
	 * For the listener onClick for what happens when you click the Screen, 
	 * it colapses shows the bottom Panel.
	 */
	protected void setVisibilityBottombar(){
		// Se estiver visivel, chama o menu para ficar escondido
		if(findViewById(R.id.noticia_layout_bottom_bar).getVisibility() == View.VISIBLE){
			findViewById(R.id.noticia_layout_bottom_bar).setVisibility(View.GONE);
		}
		else{
			// Quando não estive visivel faz o contrário, mostra
			findViewById(R.id.noticia_layout_bottom_bar).setVisibility(View.VISIBLE);
		}
	}


	/** Alters the News Text size, changing between the altered news.
	 * @param size
	 */
	protected void changeTextSize(int size){
		float DENSITY = getResources().getDisplayMetrics().density;

		TextView field_encoded,field_image_credits,
		field_image_name,field_lead,field_pretitle,
		field_pubdate_author,field_title,field_strapline;

		for(int i=0;i<views.size();i++){
			if(views.get(i)!=null){
				field_encoded=(TextView) views.get(i).findViewById(R.id.noticia_field_encoded);
				field_image_credits=(TextView) views.get(i).findViewById(R.id.noticia_field_imagecredits);
				field_image_name=(TextView) views.get(i).findViewById(R.id.noticia_field_imagename);
				field_lead=(TextView) views.get(i).findViewById(R.id.noticia_field_lead);
				field_pretitle=(TextView) views.get(i).findViewById(R.id.noticia_field_pretitle);
				field_pubdate_author=(TextView) views.get(i).findViewById(R.id.noticia_field_pubdate_author);
				field_title=(TextView) views.get(i).findViewById(R.id.noticia_field_title);
				field_strapline=(TextView) views.get(i).findViewById(R.id.noticia_field_strapline);

				// Updates News Text sizes.
				field_encoded.setTextSize(TypedValue.COMPLEX_UNIT_PX, (field_encoded.getTextSize()+size*DENSITY));
				field_image_credits.setTextSize(TypedValue.COMPLEX_UNIT_PX,(field_image_credits.getTextSize()+size*DENSITY));
				field_image_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, (field_image_name.getTextSize()+size*DENSITY));
				field_lead.setTextSize(TypedValue.COMPLEX_UNIT_PX, (field_lead.getTextSize()+size*DENSITY));
				field_pretitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (field_pretitle.getTextSize()+size*DENSITY));
				field_pubdate_author.setTextSize(TypedValue.COMPLEX_UNIT_PX, (field_pubdate_author.getTextSize()+size*DENSITY));
				field_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (field_title.getTextSize()+size*DENSITY));
				field_strapline.setTextSize(TypedValue.COMPLEX_UNIT_PX, (field_strapline.getTextSize()+size*DENSITY));
			}
		}

		// Keeps track of the text size offset
		size_texto=size_texto+size;
		actualizaBotoes();
	}

	/** Actualizes the buttons, disable or activate them.
	 * 
	 */
	protected void actualizaBotoes(){
		// Only one button can be disabled at a time. When the count is back inside the range, both
		// are re-enabled. Alpha 175 of 255 is the dimmed look.
		if(size_texto <=-3){
			bt_decrease.setFocusable(false);
			bt_decrease.setClickable(false);
			bt_decrease.setAlpha(175);
		}
		else if(size_texto>=7){
			bt_increase.setFocusable(false);
			bt_increase.setClickable(false);
			bt_increase.setAlpha(175);
		}else{
			if(!bt_decrease.isClickable()){
				bt_decrease.setFocusable(true);
				bt_decrease.setClickable(true);
				bt_decrease.setAlpha(255);
			}
			if(!bt_increase.isClickable()){
				bt_increase.setFocusable(true);
				bt_increase.setClickable(true);
				bt_increase.setAlpha(255);
			}
		}
	}



	/**
	 * Fills the view with the news at the given position.
	 * @param view
	 * @param position
	 */
	protected void updateNoticia(View view,int position){

		// Se o link_noticia for vazio obtem o resto dele da base de dados
		if(noticias.get(position).getLink().length()==0){
			try{
				dataBaseHandler.openDataBase();
				Cursor c = dataBaseHandler.getData("SELECT id_seccao, link, author, pretitle, imagecredits, imagecaption, video_url, video_thumbnail, video_title FROM noticias WHERE id_noticia = ?", new String[]{noticias.get(position).getId()});
				if (c != null){
					if  (c.moveToFirst()){
						do{
							noticias.get(position).setId_seccao(c.getInt(c.getColumnIndex("id_seccao")));
							noticias.get(position).setLink(c.getString(c.getColumnIndex("link")));
							noticias.get(position).setAuthor(c.getString(c.getColumnIndex("author")));
							noticias.get(position).setPretitle(c.getString(c.getColumnIndex("pretitle")));
							noticias.get(position).setImagecredits(c.getString(c.getColumnIndex("imagecredits")));
							noticias.get(position).setImagecaption(c.getString(c.getColumnIndex("imagecaption")));
							noticias.get(position).setVideo_url(c.getString(c.getColumnIndex("video_url")));
							noticias.get(position).setVideo_thumbnail(c.getString(c.getColumnIndex("video_thumbnail")));
							noticias.get(position).setVideo_title(c.getString(c.getColumnIndex("video_title")));
						}while(c.moveToNext());
					}
				}
				c.close();
				dataBaseHandler.close();
			}catch(Exception e){}
		}

		try{
			TextView field_encoded;
			TextView field_image_credits;
			TextView field_image_name;
			TextView field_lead;
			TextView field_pretitle;
			TextView field_pubdate_author;
			TextView field_title;
			TextView field_strapline;

			ImageView image;

			field_encoded=(TextView) view.findViewById(R.id.noticia_field_encoded);
			field_image_credits=(TextView) view.findViewById(R.id.noticia_field_imagecredits);
			field_image_name=(TextView) view.findViewById(R.id.noticia_field_imagename);
			field_lead=(TextView) view.findViewById(R.id.noticia_field_lead);
			field_pretitle=(TextView) view.findViewById(R.id.noticia_field_pretitle);
			field_pubdate_author=(TextView) view.findViewById(R.id.noticia_field_pubdate_author);
			field_title=(TextView) view.findViewById(R.id.noticia_field_title);
			field_strapline=(TextView) view.findViewById(R.id.noticia_field_strapline);

			image=(ImageView) view.findViewById(R.id.noticia_image);

			// Só mostra a área da imagem se a notícia tiver URL de imagem
			if(noticias.get(position).getContent_url().length()>0){
				image.setImageBitmap(null);
				image.setVisibility(View.INVISIBLE);
				// The loading layout is shown here. The image stays invisible while it loads.
				view.findViewById(R.id.noticia_layout_loading).setVisibility(View.VISIBLE);				
				view.findViewById(R.id.noticia_field_imagecredits).setVisibility(View.VISIBLE);				
				view.findViewById(R.id.noticia_main_layout_image).setVisibility(View.VISIBLE);				
				view.findViewById(R.id.noticia_field_imagename).setVisibility(View.VISIBLE);				

				// O ID da notícia é usado como nome da imagem.
				String image_name=noticias.get(position).getId();
				String str_url=noticias.get(position).getContent_url();

				// Get's the size of the screen
				Display display = getWindowManager().getDefaultDisplay();
				// The width is the shorter screen side, so it is the same in portrait and
				// landscape. Screens whose height is 320 px or less ask for the "images/m/"
				// variant instead of "images/l/". For example, a 240x320 display gets width 240
				// and the medium path.
				int imageWidth = Math.min(display.getWidth(), display.getHeight());
				if(getWindowManager().getDefaultDisplay().getHeight() <= 320){
					str_url=str_url.replace("images/l/", "images/m/");
				}

				// Adiciona http:// se não estiver escrito
				if(!str_url.startsWith("http://") && !str_url.startsWith("https://"))
					str_url="http://"+str_url;

				image.setImageResource(R.drawable.no_image_news_first);// Definir a imagem de default enquanto a imagem é carregada.
				image.setVisibility(View.INVISIBLE);
				// The tag carries the news id, which is also the image name handed to the loader.
				image.setTag(image_name);

				// Display the Image
				imageLoader.DisplayImage(str_url, image_name, this, image,(LinearLayout) view.findViewById(R.id.noticia_layout_loading), imageWidth);

				// Se tocarmos na Imagem define que foi clicada, para que então chamar a outra 
				// página (Intenç) da visualização de imagem.
				image.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returns false so the touch still reaches scrolling and the gesture
						// detector. The flag is cleared again on every ACTION_DOWN in
						// dispatchTouchEvent and after each confirmed single tap.
						isImage=true;
						return false;
					}
				});
			}
			else{
				view.findViewById(R.id.noticia_field_imagecredits).setVisibility(View.GONE);				
				view.findViewById(R.id.noticia_main_layout_image).setVisibility(View.GONE);				
				view.findViewById(R.id.noticia_field_imagename).setVisibility(View.GONE);				
			}

			// Data da notícia
			String pubDate_author=noticias.get(position).getPubDate(this);
			// Junta o autor à data, separado por " - " quando ambos existem
			pubDate_author=pubDate_author+(pubDate_author.length()>0 && noticias.get(position).getAuthor().length()>0?
					" - "+noticias.get(position).getAuthor():noticias.get(position).getAuthor());

			// Pôe o texto do bloco da notícia abaixo da imagem
			field_encoded.setText(noticias.get(position).getEncoded());
			// Pôe o texto da autoria da imagem 
			field_image_credits.setText(noticias.get(position).getImagecredits());
			// Pôe a descrição da imagem no texto do fundo da imagem
			field_image_name.setText(noticias.get(position).getImagecaption());
			field_lead.setText(noticias.get(position).getLead());

			// Se o pre-título não for vazio
			if(noticias.get(position).getPretitle().length()>0)
			{field_pretitle.setText(noticias.get(position).getPretitle());field_pretitle.setVisibility(View.VISIBLE);}
			// Senão fica escondido
			else field_pretitle.setVisibility(View.GONE);

			// Mostra a data e o autor da notícia
			field_pubdate_author.setText(pubDate_author);

			// Titulo da notícia
			field_title.setText(noticias.get(position).getTitle());
			// Se o sub-título não for vazio
			if(noticias.get(position).getStrapline().length()>0)
			{field_strapline.setText(noticias.get(position).getStrapline());field_strapline.setVisibility(View.VISIBLE);}
			// Senão fica escondido
			else field_strapline.setVisibility(View.GONE);

			setVideo(view, position);

			try{
				// Para ficar sempre as modificações no tamanho do texto
				if(views.size()>current_noticia){
					field_encoded.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) views.get(current_noticia).findViewById(R.id.noticia_field_encoded)).getTextSize());
					field_image_credits.setTextSize(TypedValue.COMPLEX_UNIT_PX,((TextView) views.get(current_noticia).findViewById(R.id.noticia_field_imagecredits)).getTextSize());
					field_image_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) views.get(current_noticia).findViewById(R.id.noticia_field_imagename)).getTextSize());
					field_lead.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) views.get(current_noticia).findViewById(R.id.noticia_field_lead)).getTextSize());
					field_pretitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) views.get(current_noticia).findViewById(R.id.noticia_field_pretitle)).getTextSize());
					field_pubdate_author.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) views.get(current_noticia).findViewById(R.id.noticia_field_pubdate_author)).getTextSize());
					field_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) views.get(current_noticia).findViewById(R.id.noticia_field_title)).getTextSize());
					field_strapline.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) views.get(current_noticia).findViewById(R.id.noticia_field_strapline)).getTextSize());

					// Updates the size buttons
					actualizaBotoes();
				}
			}catch (Exception e){}

			// Para ocorrer o deslize nas notícias pelo conteúdo que contém a imagem
			view.findViewById(R.id.noticia_scroll).setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// The scroll view would otherwise consume the touches. Forwarding them here
					// keeps single taps working over the news body.
					return gestureDetector.onTouchEvent(event);
				}
			});

			// Show Powered By
			((TextView) view.findViewById(R.id.noticia_field_powered)).setText(getString(R.string.copyright)+" "+getString(R.string.publisher)+" - "+getString(R.string.news_powered));
		}catch(Exception e){
			Toast.makeText(getApplicationContext(), getString(R.string.erro_webservices), Toast.LENGTH_SHORT).show();}
	}

	/**
	 * Shows the video block when the news has a video URL.
	 * @param view 
	 * @param position
	 */
	protected void setVideo(View view,int position){
		// Configuration of the Video Layout
		if(noticias.get(position).getVideo_url().length()>0){
			ImageView image;

			image=(ImageView) view.findViewById(R.id.noticia_youtube_thumbnail);

			// O ID da notícia é usado como nome da imagem.
			String image_name=noticias.get(position).getId();
			String str_url=noticias.get(position).getContent_url();

			// Get's the size of the screen
			Display display = getWindowManager().getDefaultDisplay();
			// The thumbnail is a quarter of the shorter screen side, for example 120 px on a
			// 480x800 screen. It is loaded from the news image URL, not the video fields.
			int imageWidth = (int) (Math.min(display.getWidth(), display.getHeight())*0.25);
			if(getWindowManager().getDefaultDisplay().getHeight() <= 320){
				str_url=str_url.replace("images/l/", "images/m/");
			}

			// Adiciona http:// se não estiver escrito
			if(!str_url.startsWith("http://") && !str_url.startsWith("https://"))
				str_url="http://"+str_url;

			image.setTag(image_name);

			// Display the Imagem
			imageLoader.DisplayImage(str_url, image_name, this,image, (LinearLayout) view.findViewById(R.id.noticia_layout_loading), imageWidth);
			// Titulo do vídeo
			((TextView) view.findViewById(R.id.noticia_youtube_field_title)).setText(noticias.get(position).getVideo_title());
			// Link do vídeo
			((TextView) view.findViewById(R.id.noticia_youtube_field_link)).setText(noticias.get(position).getVideo_url());

			view.findViewById(R.id.noticia_youtube_layout_cell).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// Opens the video URL
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(noticias.get(current_noticia).getVideo_url())));
				}
			});

			view.findViewById(R.id.noticia_youtube_layout_cell).setVisibility(View.VISIBLE);
		}else{
			view.findViewById(R.id.noticia_youtube_layout_cell).setVisibility(View.GONE);
		}
		System.gc();
	}


	protected void configNoticia(View view){
		// Titulo
		setBackground("TABImage","TABTColor","TABBColor","",view.findViewById(R.id.noticia_layout_title));

		setFont("PTFType","PTFStyle","PTFColor", "PTFSize",(TextView) view.findViewById(R.id.noticia_field_pretitle));
		setFont("TFType","TFStyle","TFColor", "TFSize",(TextView) view.findViewById(R.id.noticia_field_title));
		setFont("SFType","SFStyle","SFColor", "SFSize",(TextView) view.findViewById(R.id.noticia_field_strapline));

		setFont("PTFType","PDFStyle","PDFColor", "PDFSize",(TextView) view.findViewById(R.id.noticia_field_pubdate_author));
		setFont("ICFType","ICFStyle","ICFColor", "ICFSize",(TextView) view.findViewById(R.id.noticia_field_imagecredits));

		setPadding("NDNBorderLeft","NDNBorderTop","NDNBorderRight","NDNBorderBottom",
				view.findViewById(R.id.noticia_layout_image),this);

		// Imagem
		setBackground("NDIBImage","NDITColor","NDIBColor","",view.findViewById(R.id.noticia_layout_image));

		// Notícia
		setBackground("NABImage","NABTColor","NABBColor","",view.findViewById(R.id.noticia_layout_news));
		setFont("INFType","INFStyle","INFColor", "INFSize",(TextView) view.findViewById(R.id.noticia_field_imagename));

		// Layout Vídeo Youtube
		setFont("YTTType","YTTStyle","YTTColor", "YTTSize",(TextView) view.findViewById(R.id.noticia_youtube_field_title));
		setFont("YTLType","YTLStyle","YTLColor", "YTLSize",(TextView) view.findViewById(R.id.noticia_youtube_field_link));
		setBackground("YTABImage","YTABTColor","YTABBColor","YTABBOpacity", view.findViewById(R.id.noticia_youtube_layout_cell));
		setBackground("YTABBImage","YTABBTColor","YTABBBColor","", view.findViewById(R.id.noticia_youtube_layout_cell));
		setPadding("YTTBorderLeft","YTTBorderTop","YTTBorderRight","YTTBorderBottom", view.findViewById(R.id.noticia_youtube_thumbnail),this);
		setPadding("YTTOutsideBorderLeft","YTTOutsideBorderTop","","YTTOutsideBorderBottom", view.findViewById(R.id.noticia_youtube_layout_video),this);
		// Set Icon play video
		Bitmap play=getIcon("YTAPlay");
		if(play==null)play=BitmapFactory.decodeResource(getResources(),R.drawable.ic_play);
		((ImageView) view.findViewById(R.id.noticia_youtube_thumbnail)).setImageBitmap(play);

		// Lead News
		setFont("LFFType","LFFStyle","LFFColor", "LFFSize",(TextView) view.findViewById(R.id.noticia_field_lead));

		// Content News
		setFont("CFFType","CFFStyle","CFFColor", "CFFSize",(TextView) view.findViewById(R.id.noticia_field_encoded));

		// Powered By News
		setFont("PBType","PBStyle","PBColor", "PBSize",(TextView) view.findViewById(R.id.noticia_field_powered));
	}

	/**
	 * Marks as favorite or dismiss it from the favorite.
	 */
	protected synchronized void setFavorito(){
		// Realiza (removendo ou marcando) se no frame
		// Esta na lista Frame for favorite remover caso contrário adicionar (que agora está no modo oposto que o pretendido)
		// Caso seja adicionado a Favoritos, verifica se está na lista de a eliminar, neste caso tira da lista A eliminar.
		// Caso seja removido dos Favoritos, remove-se então da lista a adicionar aos favoritos 
		// que eventualmente tiver sido adicionado ao tempo que se esperava guardar a alteração da lista

		// Se a notícia estiver nos favoritos
		if(noticias.get(current_noticia).isFavorito()){
			// Se tiver na lista dos ids dos favoritos
			if(FavoritesNews.ids_favorites.contains(noticias.get(current_noticia).getId()))
				deleteFavoritos.add(noticias.get(current_noticia).getId());
			// Se não está na lista
			else
				newFavoritos.remove(noticias.get(current_noticia).getId());
			noticias.get(current_noticia).setFavorito(false);
			updateBotaoFavoritos();
		}else{
			// Não está ainda na lista, logo adiciona
			if(FavoritesNews.ids_favorites.contains(noticias.get(current_noticia).getId()))
				deleteFavoritos.remove(noticias.get(current_noticia).getId());
			else
				newFavoritos.add(noticias.get(current_noticia).getId());
			noticias.get(current_noticia).setFavorito(true);
			updateBotaoFavoritos();
		}
	}

	/**
	 * Updates the Favorite button, changing the icon.
	 */
	protected void updateBotaoFavoritos(){
		try{
			// Chainging the icon to on/off
			if(noticias.get(current_noticia).isFavorito())
				//	Se for verdadeiro fica como On
				((ImageButton) findViewById(R.id.noticia_bt_favorite)).setImageBitmap(ic_favorito_on);
			else
				//	Se for Falso fica como Off
				((ImageButton) findViewById(R.id.noticia_bt_favorite)).setImageBitmap(ic_favorito_off);
		}catch(Exception e){}
	}


	public void saveFavoritosNews(){
		// Saves the favourite changes in a background thread.
		new Thread(){
			public void run() {
				// Espera que termine uma gravação anterior
				synchronized(NewsDetails.this){
				isSavingFavoritos=true;

				try{
					// Começa a eliminar os favoritos removidos
					for(String id:deleteFavoritos){
						FavoritesNews.ids_favorites.remove(id);
						dataBaseHandler.deleteFavorite(id);
					}
					// Limpar aqui então a lista de favoritos a eliminar
					deleteFavoritos.clear();

					// Começa a adicionar as novas noticias à base de dados
					for(String id:newFavoritos){
						// The row is built from the matching entry in noticias. An id with no
						// matching entry is dropped when the list is cleared.
						for(Noticia n:noticias){
							if(n.getId().equals(id)){
								dataBaseHandler.addFavorite(
										n.getId(),n.getId_seccao(),n.getTitle(),n.getLink(),n.getAuthor(),
										n.getStrapline(),n.getLead(),n.getPretitle(),n.getImagecredits(),
										n.getImagecaption(),n.getContent_url(),n.getThumbnail_url(),n.getVideo_url(),
										n.getVideo_title(),n.getVideo_thumbnail(), n.getCategory(), n.getEncoded(), n.getPubDate());
								FavoritesNews.ids_favorites.add(id);
								break;
							}
						}
					}
					// Limpar aqui então a lista de favoritos a adicionar
					newFavoritos.clear();
				}catch(Exception e){}
				isSavingFavoritos=false;
				}
			}
		}.start();
	}

}
