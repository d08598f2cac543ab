/*
 * Shows the news of one module's sections, read from the local database, in one of three modes:
 * list (a ViewPager with one page and one tab per section), mosaic (an expandable list with one
 * group per section and rows of three) or photos (a gallery of every item that has a content URL).
 * initEcra reloads all sections from the database and rebuilds only the current mode; mudaVista,
 * onCreate and unknown section ids all go through it. Section downloads arrive through the static
 * handlerNoticias, which this screen points at its own handlerSeccoes, and refresh only the
 * affected section. While the remaining sections are still downloading, a background thread polls
 * all_sections_ready and then hides the loading indicators. Opening an item hands that section's
 * list to NewsDetails and uses the section index as the request code, so onActivityResult can
 * scroll back to the last item read.
 */
package com.syromex.vinews.Noticias.Highlights;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.Noticias.Favorites.FavoritesNews;
import com.syromex.vinews.Noticias.MainActivityNoticias;
import com.syromex.vinews.Noticias.Objects.Adapter_Noticias;
import com.syromex.vinews.Noticias.Objects.Adapter_Photo_Noticias;
import com.syromex.vinews.Noticias.Objects.DataBaseHandler;
import com.syromex.vinews.Noticias.Objects.ExpandableListAdapter_Mosaic;
import com.syromex.vinews.Noticias.Objects.Noticia;
import com.syromex.vinews.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Destaques: as notícias das secções do módulo "Highlight", em lista (uma página por secção),
 * em mosaico ou em fotos. As Últimas (Latest) usam o mesmo ecrã para o módulo "Last".
 */
public class Highlights extends MainActivityNoticias {

	// modos de vista
	private static final int LISTA = 0;
	/**
	 * Mode values stored in viewMode and compared in initEcra, actualizaSeccao and
	 * onActivityResult.
	 */
	private static final int MOSAICO = 1;
	private static final int FOTOS = 2;

	/**
	 * Static, so a newly created screen opens in the mode last chosen on any instance.
	 */
	public static int viewMode = LISTA;

	// secção descarregada (NoticiasHandler: msg.arg1 = id da secção)
	public static Handler handlerNoticias = new Handler(Looper.getMainLooper());
	// foto da galeria a mostrar (Adapter_Photo_Noticias: msg.arg1 = posição)
	public static Handler handlerPhotosViewHighlights = new Handler(Looper.getMainLooper());
	// mosaico escolhido (ExpandableListAdapter_Mosaic: msg.arg1 = secção, msg.arg2 = notícia)
	public static Handler handlerMosaicViewHighlights = new Handler(Looper.getMainLooper());

	// módulo e configurações da secção
	protected String tag = "";
	/**
	 * Screen part of the analytics path, "/" plus the title; setAnalyticsString may append the
	 * section name.
	 */
	protected String analytics_screen = "";
	/**
	 * Configuration keys read through getConfigValue when each list page's adapter is built.
	 */
	protected String key_highlight_first_news = "";
	protected String key_show_strapline = "";

	// visibilidade da barra "a verificar actualizações" (msg.what)
	protected Handler handlerLast;
	/**
	 * True while sections are still downloading; it shows per-page spinners and keeps the results
	 * layout up even when every section is empty.
	 */
	protected Boolean checkingUpdates = false;

	protected Adapter_Photo_Noticias adapter_photos;
	protected ExpandableListAdapter_Mosaic adapter_mosaics;

	// secções do módulo e as suas notícias
	private ArrayList<Integer> ids_seccoes = new ArrayList<Integer>();
	/**
	 * nomes_seccoes and noticias are parallel to ids_seccoes: index i names the same section in
	 * all three, and seccao_actual indexes them.
	 */
	private ArrayList<String> nomes_seccoes = new ArrayList<String>();
	private ArrayList<ArrayList<Noticia>> noticias = new ArrayList<ArrayList<Noticia>>();
	/**
	 * Index of the shown section, kept within ids_seccoes by initEcra and updated by the pager
	 * listener.
	 */
	private int seccao_actual = 0;

	// vista em lista: uma página por secção
	private ViewPager pager;
	/**
	 * One inflated page and one adapter per section, in the same order as ids_seccoes; rebuilt by
	 * configLista.
	 */
	private ArrayList<View> paginas = new ArrayList<View>();
	private ArrayList<Adapter_Noticias> adapters_noticias = new ArrayList<Adapter_Noticias>();

	// vista em mosaico
	private ExpandableListView lista_mosaicos;

	// vista em fotos: as notícias com imagem de todas as secções
	private Gallery gallery;
	/**
	 * fotos and posicoes_fotos are parallel: posicoes_fotos[i] holds {section index, item index}
	 * for fotos[i].
	 */
	private ArrayList<Noticia> fotos = new ArrayList<Noticia>();
	private ArrayList<int[]> posicoes_fotos = new ArrayList<int[]>();
	/**
	 * Gallery positions already handled by updatePhotoView, so each is read or downloaded only
	 * once until configFotos resets the set.
	 */
	private HashSet<Integer> fotos_pedidas = new HashSet<Integer>();

	/**
	 * Created in onCreate on the main thread, so messages and runnables posted to it run on the UI
	 * thread.
	 */
	private Handler handlerSeccoes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// checkingUpdates must be set and handlerSeccoes published before initSection, because
		// initSection shows the updates bar and builds the screen, and the spinners depend on that
		// flag.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.highlights);

		dataBaseHandler = new DataBaseHandler(this);

		// a MainNoticias ainda está a descarregar as restantes secções
		checkingUpdates = !all_sections_ready;

		// Section downloads send the section id in arg1; this handler rereads that section and
		// refreshes the view.
		handlerSeccoes = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				actualizaSeccao(msg.arg1);
			}
		};
		// Published through the static field so the code that downloads sections delivers them to
		// this instance.
		handlerNoticias = handlerSeccoes;

		configEcra();

		initSection();

		// Starts the polling thread only when sections were still missing at creation.
		if (checkingUpdates)
			esperaActualizacoes();

		configBotaoLevelMenu();

		gerePublicidadeBanner();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Another Highlights instance created meanwhile would have replaced the shared static
		// handler, so it is pointed back at this one.
		handlerNoticias = handlerSeccoes;
		setLevelMenuSelected(N_DESTAQUES);
	}

	@Override
	protected void setAnalyticsString() {
		// For example, with analytics_screen "/Highlights" and the list showing section "Sport",
		// the path ends in "/Highlights/Sport"; mosaic and photo modes, and an empty section list,
		// get no suffix.
		analytics = getString(R.string.analytics_language) + getString(R.string.analytics_news) + analytics_screen;
		if (viewMode == LISTA && seccao_actual < nomes_seccoes.size())
			analytics += "/" + nomes_seccoes.get(seccao_actual);
		trackPageView();
	}

	/** Módulo, textos, handlers e adaptadores da secção; depois o ecrã */
	protected void initSection() {
		// Falls back to the string resource when the configured title is empty.
		String titulo = str_highlights.length() > 0 ? str_highlights : getString(R.string.highlights);
		analytics_screen = "/" + titulo;

		// tag selects the module whose sections carregaSeccoes reads and is also given to both
		// adapters.
		tag = "Highlight";
		key_highlight_first_news = "HFNHSection";
		key_show_strapline = "SStraplineNewsListHighlights";

		((TextView)findViewById(R.id.highlights_text_tag)).setText(titulo);
		((ImageView)findViewById(R.id.highlights_no_results_image)).setImageResource(R.drawable.ic_no_highlights);

		// msg.what carries the visibility constant itself, for example View.GONE sent by
		// esperaActualizacoes.
		handlerLast = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				findViewById(R.id.highlights_layout_checking_updates).setVisibility(msg.what);
			}
		};

		if (checkingUpdates)
			findViewById(R.id.highlights_layout_checking_updates).setVisibility(View.VISIBLE);

		// Replaces the static handler so the photo adapter's requests, with the position in arg1,
		// reach this instance.
		handlerPhotosViewHighlights = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				updatePhotoView(msg.arg1);
			}
		};

		adapter_photos = new Adapter_Photo_Noticias(this);
		adapter_photos.setModulo(tag);

		handlerMosaicViewHighlights = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				goNoticia(msg.arg1, msg.arg2);
			}
		};

		adapter_mosaics = new ExpandableListAdapter_Mosaic(this);
		adapter_mosaics.setModulo(tag);

		// Builds the screen starting at the first section.
		initEcra(0);
	}

	/** Botões do ecrã */
	private void configEcra() {
		setFont("", "", "HFColor", "", (TextView)findViewById(R.id.highlights_text_tag));

		// escolha do modo de vista
		findViewById(R.id.highlights_bt_vista).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View vista = findViewById(R.id.highlights_layout_vista);
				// Toggles the mode chooser; initEcra hides it again after a mode is picked.
				vista.setVisibility(vista.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		findViewById(R.id.highlights_bt_vista_list_view).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mudaVista(LISTA);
			}
		});
		findViewById(R.id.highlights_bt_vista_mosaic_view).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mudaVista(MOSAICO);
			}
		});
		findViewById(R.id.highlights_bt_vista_photos_view).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mudaVista(FOTOS);
			}
		});

		// capas dos jornais
		findViewById(R.id.highlights_bt_frontpage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getString(R.string.str_package) + ".FRONTPAGE"));
			}
		});

		// secção anterior / seguinte
		findViewById(R.id.highlights_scroll_left).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only moves the pager; the page listener then updates seccao_actual, the tabs and
				// the arrows.
				if (seccao_actual > 0)
					pager.setCurrentItem(seccao_actual - 1);
			}
		});
		findViewById(R.id.highlights_scroll_right).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (seccao_actual < paginas.size() - 1)
					pager.setCurrentItem(seccao_actual + 1);
			}
		});

		// foto anterior / seguinte
		findViewById(R.id.highlights_photos_view_bt_prev).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Bounds follow the gallery size, that is, fotos.size(); the selection listener
				// then refreshes the caption.
				if (gallery.getSelectedItemPosition() > 0)
					gallery.setSelection(gallery.getSelectedItemPosition() - 1, true);
			}
		});
		findViewById(R.id.highlights_photos_view_bt_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (gallery.getSelectedItemPosition() < fotos.size() - 1)
					gallery.setSelection(gallery.getSelectedItemPosition() + 1, true);
			}
		});
	}

	private void mudaVista(int modo) {
		// Keeps the current section and rebuilds from the database in the new mode, then reports
		// the new page.
		viewMode = modo;
		initEcra(seccao_actual);
		setAnalyticsString();
	}

	/**
	 * Lê as secções e as notícias e monta o ecrã no modo de vista actual
	 * @param seccao secção a mostrar
	 */
	protected void initEcra(int seccao) {
		// Every rebuild rereads the database, so the lists always reflect stored data.
		carregaSeccoes();
		// Clamps an out-of-range section to the first, for example section 5 with 3 sections gives
		// 0.
		seccao_actual = seccao < ids_seccoes.size() ? seccao : 0;

		findViewById(R.id.highlights_layout_vista).setVisibility(View.GONE);
		findViewById(R.id.highlights_scroll_layout_father).setVisibility(viewMode == LISTA ? View.VISIBLE : View.GONE);
		findViewById(R.id.highlights_layout_list_view).setVisibility(viewMode == LISTA ? View.VISIBLE : View.GONE);
		findViewById(R.id.highlights_layout_mosaic_view).setVisibility(viewMode == MOSAICO ? View.VISIBLE : View.GONE);
		findViewById(R.id.highlights_layout_photos_view).setVisibility(viewMode == FOTOS ? View.VISIBLE : View.GONE);
		((ImageButton)findViewById(R.id.highlights_bt_vista_list_view)).setImageResource(viewMode == LISTA ? R.drawable.ic_list_on : R.drawable.ic_list_off);
		((ImageButton)findViewById(R.id.highlights_bt_vista_mosaic_view)).setImageResource(viewMode == MOSAICO ? R.drawable.ic_mosaic_on : R.drawable.ic_mosaic_off);
		((ImageButton)findViewById(R.id.highlights_bt_vista_photos_view)).setImageResource(viewMode == FOTOS ? R.drawable.ic_photos_on : R.drawable.ic_photos_off);

		// Only the visible mode is built; the others keep whatever they held and stay hidden.
		if (viewMode == MOSAICO)
			configMosaicos();
		else if (viewMode == FOTOS)
			configFotos();
		else
			configLista();

		// While updates are pending, results stay visible even if empty, so the loading spinners
		// can be seen.
		if (temNoticias() || checkingUpdates)
			mostraResultados();
		else
			showNoResults();
	}

	private void carregaSeccoes() {
		// The lists are replaced rather than cleared; any exception is swallowed and leaves only
		// what was read before it.
		ids_seccoes = new ArrayList<Integer>();
		nomes_seccoes = new ArrayList<String>();
		noticias = new ArrayList<ArrayList<Noticia>>();
		try {
			dataBaseHandler.openDataBase();
			// Sections of the module named by tag, in _id order, which also fixes the order of
			// tabs, groups and photos.
			Cursor c = dataBaseHandler.getData("SELECT seccoes._id, seccoes.name FROM seccoes, modulos" +
					" WHERE seccoes.id_modulo = modulos._id AND modulos.name = ? ORDER BY seccoes._id", new String[]{tag});
			if (c != null && c.moveToFirst()) {
				do {
					ids_seccoes.add(c.getInt(0));
					// A null section name becomes "" so tabs and captions never receive null.
					nomes_seccoes.add(c.getString(1) != null ? c.getString(1) : "");
				} while (c.moveToNext());
			}
			if (c != null)
				c.close();
			// Items are read while the database is still open, as lerNoticias requires.
			for (int id : ids_seccoes)
				noticias.add(lerNoticias(id));
			dataBaseHandler.close();
		} catch (Exception e) {}
	}

	/** Notícias de uma secção pela ordem do feed (a base de dados tem de estar aberta) */
	private ArrayList<Noticia> lerNoticias(int id_seccao) {
		ArrayList<Noticia> lista = new ArrayList<Noticia>();
		try {
			// Ordering by _id keeps the order in which rows were stored.
			Cursor c = dataBaseHandler.getData("SELECT id_noticia, id_seccao, title, strapline, lead, encoded, pubdate, category, thumbnail_url, content_url" +
					" FROM noticias WHERE id_seccao = ? ORDER BY _id", new String[]{String.valueOf(id_seccao)});
			if (c != null && c.moveToFirst()) {
				do {
					Noticia noticia = new Noticia();
					noticia.setId(c.getString(c.getColumnIndex("id_noticia")));
					noticia.setId_seccao(c.getInt(c.getColumnIndex("id_seccao")));
					noticia.setTitle(c.getString(c.getColumnIndex("title")));
					noticia.setStrapline(c.getString(c.getColumnIndex("strapline")));
					noticia.setLead(c.getString(c.getColumnIndex("lead")));
					noticia.setEncoded(c.getString(c.getColumnIndex("encoded")));
					noticia.setPubDate(c.getString(c.getColumnIndex("pubdate")));
					noticia.setCategory(c.getString(c.getColumnIndex("category")));
					noticia.setThumbnail_url(c.getString(c.getColumnIndex("thumbnail_url")));
					noticia.setContent_url(c.getString(c.getColumnIndex("content_url")));
					// The favourite flag comes from the in-memory set of favourite ids, not from
					// this table.
					noticia.setFavorito(FavoritesNews.ids_favorites.contains(noticia.getId()));
					lista.add(noticia);
				} while (c.moveToNext());
			}
			if (c != null)
				c.close();
		} catch (Exception e) {}
		return lista;
	}

	/**
	 * True as soon as any section has at least one item.
	 */
	private boolean temNoticias() {
		for (ArrayList<Noticia> lista : noticias)
			if (lista.size() > 0)
				return true;
		return false;
	}

	/** Uma secção acabou de ser descarregada: relê-a e actualiza a vista */
	private void actualizaSeccao(int id_seccao) {
		// An id not in the current list, such as a newly added section, triggers a full rebuild
		// instead of a single refresh.
		int i = ids_seccoes.indexOf(id_seccao);
		if (i < 0) {
			initEcra(seccao_actual);
			return;
		}
		try {
			dataBaseHandler.openDataBase();
			// Only this section's list is replaced; the others keep their current items.
			noticias.set(i, lerNoticias(id_seccao));
			dataBaseHandler.close();
		} catch (Exception e) {}

		// Mosaic and photo modes combine every section, so they are rebuilt entirely; list mode
		// updates only that section's page and hides its spinner.
		if (viewMode == MOSAICO)
			configMosaicos();
		else if (viewMode == FOTOS)
			configFotos();
		else if (i < adapters_noticias.size()) {
			adapters_noticias.get(i).setNoticias(noticias.get(i));
			adapters_noticias.get(i).notifyDataSetChanged();
			paginas.get(i).findViewById(R.id.noticias_list_view_loading).setVisibility(View.GONE);
		}

		// Can switch from no-results to results, but never the other way; esperaActualizacoes
		// handles the empty case.
		if (temNoticias())
			mostraResultados();
	}

	/** Espera que a MainNoticias descarregue todas as secções */
	private void esperaActualizacoes() {
		new Thread() {
			public void run() {
				// Polls every 500 ms until the flag is set or the activity is finishing; an
				// interrupt returns without hiding anything.
				while (!all_sections_ready && !isFinishing()) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						return;
					}
				}
				// Written from this background thread; the UI changes below are all sent to
				// main-thread handlers.
				checkingUpdates = false;
				handlerLast.sendEmptyMessage(View.GONE);
				// Runs on the main thread through handlerSeccoes, so the pages and layouts are
				// touched there.
				handlerSeccoes.post(new Runnable() {
					public void run() {
						for (View pagina : paginas)
							pagina.findViewById(R.id.noticias_list_view_loading).setVisibility(View.GONE);
						if (temNoticias())
							mostraResultados();
						else
							showNoResults();
					}
				});
			}
		}.start();
	}

	/*********************************** LISTA ***********************************/

	private void configLista() {
		LinearLayout tabs = (LinearLayout)findViewById(R.id.highlights_scroll_layout);
		// Tabs, pages and adapters are rebuilt from scratch, so calling this again never
		// duplicates them.
		tabs.removeAllViews();
		paginas = new ArrayList<View>();
		adapters_noticias = new ArrayList<Adapter_Noticias>();
		LayoutInflater inflater = getLayoutInflater();

		for (int i = 0; i < ids_seccoes.size(); i++) {
			// Final copy of the index for the listeners, which open items of this section.
			final int seccao = i;

			// separador da secção
			View tab = inflater.inflate(R.layout.tabs_bg, null);
			((TextView)tab.findViewById(R.id.tabsText)).setText(nomes_seccoes.get(i));
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pager.setCurrentItem(seccao);
				}
			});
			tabs.addView(tab);

			// página da secção
			View pagina = inflater.inflate(R.layout.noticias_list_view, null);
			Adapter_Noticias adapter = new Adapter_Noticias(this);
			// Boolean.parseBoolean gives true only for "true", ignoring case; any other or empty
			// value turns the option off.
			adapter.setHighlight_first_news(Boolean.parseBoolean(getConfigValue(key_highlight_first_news)));
			adapter.setShow_strapline(Boolean.parseBoolean(getConfigValue(key_show_strapline)));
			adapter.setNoticias(noticias.get(i));

			ListView lista = (ListView)pagina.findViewById(R.id.noticias_list_view_list);
			lista.setAdapter(adapter);
			lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					goNoticia(seccao, position);
				}
			});
			// A spinner shows only on a section that is still empty while updates are pending.
			pagina.findViewById(R.id.noticias_list_view_loading).setVisibility(
					noticias.get(i).size() == 0 && checkingUpdates ? View.VISIBLE : View.GONE);

			paginas.add(pagina);
			adapters_noticias.add(adapter);
		}

		pager = (ViewPager)findViewById(R.id.highlights_myfivepanelpager);
		pager.setAdapter(new PaginasAdapter());
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				seccao_actual = position;
				marcaSeccao();
				setAnalyticsString();
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			public void onPageScrollStateChanged(int state) {}
		});
		// Restores the section chosen by initEcra; marcaSeccao is also called directly so tabs and
		// arrows match without relying on the listener.
		pager.setCurrentItem(seccao_actual);
		marcaSeccao();
	}

	/** Marca o separador da secção actual e mostra as setas das secções vizinhas */
	private void marcaSeccao() {
		LinearLayout tabs = (LinearLayout)findViewById(R.id.highlights_scroll_layout);
		for (int i = 0; i < tabs.getChildCount(); i++)
			tabs.getChildAt(i).setSelected(i == seccao_actual);
		// Guards against having no tabs, for example a module with no sections.
		if (seccao_actual < tabs.getChildCount())
			((HorizontalScrollView)findViewById(R.id.highlights_scroll)).smoothScrollTo(tabs.getChildAt(seccao_actual).getLeft(), 0);

		// Arrows appear only where a neighbouring section exists: left from index 1, right up to
		// the second-last page.
		findViewById(R.id.highlights_scroll_left).setVisibility(seccao_actual > 0 ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.highlights_scroll_right).setVisibility(seccao_actual < paginas.size() - 1 ? View.VISIBLE : View.INVISIBLE);
	}

	/** Páginas das secções */
	private class PaginasAdapter extends PagerAdapter {
		/**
		 * Serves the pre-built pages: instantiateItem adds the stored view, destroyItem removes
		 * it, and the view itself is the key.
		 */
		public int getCount() {
			return paginas.size();
		}

		public Object instantiateItem(View collection, int position) {
			((ViewPager)collection).addView(paginas.get(position), 0);
			return paginas.get(position);
		}

		public void destroyItem(View collection, int position, Object view) {
			((ViewPager)collection).removeView((View)view);
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/********************************** MOSAICO **********************************/

	/** Um grupo por secção, linhas de três notícias */
	private void configMosaicos() {
		ArrayList<ArrayList<ArrayList<Noticia>>> linhas_seccoes = new ArrayList<ArrayList<ArrayList<Noticia>>>();
		for (ArrayList<Noticia> lista : noticias) {
			ArrayList<ArrayList<Noticia>> linhas = new ArrayList<ArrayList<Noticia>>();
			for (int i = 0; i < lista.size(); i++) {
				// Starts a new row every third item, so 7 items give rows [0,1,2], [3,4,5] and
				// [6].
				if (i % 3 == 0)
					linhas.add(new ArrayList<Noticia>());
				linhas.get(linhas.size() - 1).add(lista.get(i));
			}
			linhas_seccoes.add(linhas);
		}
		adapter_mosaics.setGroups(nomes_seccoes);
		adapter_mosaics.setChildren(linhas_seccoes);

		lista_mosaicos = (ExpandableListView)findViewById(R.id.highlights_mosaic_view_lista);
		lista_mosaicos.setAdapter(adapter_mosaics);
		// Every group is expanded so all sections show at once.
		for (int i = 0; i < nomes_seccoes.size(); i++)
			lista_mosaicos.expandGroup(i);
	}

	/*********************************** FOTOS ***********************************/

	private void configFotos() {
		fotos = new ArrayList<Noticia>();
		posicoes_fotos = new ArrayList<int[]>();
		fotos_pedidas = new HashSet<Integer>();
		// Collects, in section then item order, every item with a non-empty content URL and
		// records where it came from.
		for (int s = 0; s < noticias.size(); s++)
			for (int p = 0; p < noticias.get(s).size(); p++)
				if (noticias.get(s).get(p).getContent_url().length() > 0) {
					fotos.add(noticias.get(s).get(p));
					posicoes_fotos.add(new int[]{s, p});
				}
		// The adapter gets only the count; images are supplied later by position through setPhoto.
		adapter_photos.setPhotos(fotos.size());

		gallery = (Gallery)findViewById(R.id.highlights_photos_view_gallery);
		// Read before setAdapter so the earlier selection can be restored after the rebuild.
		int seleccionada = gallery.getSelectedItemPosition();
		gallery.setAdapter(adapter_photos);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mostraFoto(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Maps the gallery position back to its section and item before opening it.
				goNoticia(posicoes_fotos.get(position)[0], posicoes_fotos.get(position)[1]);
			}
		});
		// Selection 0 or a position beyond the new count falls back to the first photo.
		if (seleccionada > 0 && seleccionada < fotos.size())
			gallery.setSelection(seleccionada);
		mostraFoto(seleccionada > 0 && seleccionada < fotos.size() ? seleccionada : 0);
	}

	/** Contador, data, secção e título da foto */
	private void mostraFoto(int position) {
		if (position < 0 || position >= fotos.size())
			return;
		Noticia foto = fotos.get(position);
		((TextView)findViewById(R.id.highlights_photos_view_field_counter)).setText((position + 1) + "/" + fotos.size());
		((TextView)findViewById(R.id.highlights_photos_view_field_date)).setText(foto.getPubDate(this));
		((TextView)findViewById(R.id.highlights_photos_view_field_section)).setText(nomes_seccoes.get(posicoes_fotos.get(position)[0]));
		((TextView)findViewById(R.id.highlights_photos_view_field_titulo)).setText(foto.getTitle());
		findViewById(R.id.highlights_photos_view_bt_prev).setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.highlights_photos_view_bt_next).setVisibility(position < fotos.size() - 1 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * A galeria pede a foto da posição: usa a imagem guardada em path/noticias/&lt;id&gt;.jpg
	 * ou descarrega-a
	 */
	protected void updatePhotoView(final int position) {
		// Position is marked as requested before anything else, so repeated calls from the adapter
		// for the same photo do nothing.
		if (position < 0 || position >= fotos.size() || fotos_pedidas.contains(position))
			return;
		fotos_pedidas.add(position);

		final String nome = fotos.get(position).getId() + ".jpg";
		final File ficheiro = new File(MainActivity.path + "/noticias/" + nome);
		// An existing non-empty file is used without any download.
		if (ficheiro.exists() && ficheiro.length() > 0) {
			adapter_photos.setPhoto(position, nome);
			adapter_photos.notifyDataSetChanged();
			return;
		}

		String str_url = fotos.get(position).getContent_url();
		if (!str_url.startsWith("http://") && !str_url.startsWith("https://"))
			str_url = "http://" + str_url;
		final String url = str_url;

		new Thread() {
			public void run() {
				// Stays "" when the download fails; the position remains marked as requested, so
				// it is not tried again until configFotos resets the set.
				String foto = "";
				try {
					ficheiro.getParentFile().mkdirs();
					InputStream is = new URL(url).openStream();
					OutputStream os = new FileOutputStream(ficheiro);
					Utils.CopyStream(is, os);
					os.close();
					is.close();
					foto = nome;
				} catch (Exception e) {}

				final String imagem = foto;
				// The adapter is updated on the main thread through handlerSeccoes, since this
				// runs on the download thread.
				handlerSeccoes.post(new Runnable() {
					public void run() {
						adapter_photos.setPhoto(position, imagem);
						adapter_photos.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	/******************************** SEM NOTÍCIAS ********************************/

	private void mostraResultados() {
		findViewById(R.id.highlights_layout_no_results).setVisibility(View.GONE);
		findViewById(R.id.highlights_layout_results).setVisibility(View.VISIBLE);
		findViewById(R.id.highlights_bt_vista).setVisibility(View.VISIBLE);
		findViewById(R.id.highlights_bt_frontpage).setVisibility(View.VISIBLE);
	}

	protected void showNoResults() {
		// Tracks the page without a section suffix, since no section is shown.
		analytics = getString(R.string.analytics_language) + getString(R.string.analytics_news) + analytics_screen;
		trackPageView();

		configNoResults();

		// Configured texts fall back to string resources when empty.
		String line1 = getConfigValue("NHText");
		if (line1.length() == 0)
			line1 = getString(R.string.no_highlights);
		((TextView)findViewById(R.id.highlights_no_results_field1)).setText(line1);

		String line2 = getConfigValue("NHSText");
		if (line2.length() == 0)
			line2 = getString(R.string.highlight_empty);
		((TextView)findViewById(R.id.highlights_no_results_field2)).setText(line2);

		findViewById(R.id.highlights_layout_no_results).setVisibility(View.VISIBLE);

		// The results layout becomes INVISIBLE, not GONE, and the mode and front-page buttons are
		// removed.
		findViewById(R.id.highlights_layout_results).setVisibility(View.INVISIBLE);
		findViewById(R.id.highlights_bt_vista).setVisibility(View.GONE);
		findViewById(R.id.highlights_bt_frontpage).setVisibility(View.GONE);
	}

	/** Estilos dos textos de "sem notícias" */
	protected void configNoResults() {
		setFont("NNRTitleType", "NNRTitleStyle", "NNRTitleColor", "NNRTitleSize", (TextView)findViewById(R.id.highlights_no_results_field1));
		setFont("NNRSubTitleType", "NNRSubTitleStyle", "NNRSubTitleColor", "NNRSubTitleSize", (TextView)findViewById(R.id.highlights_no_results_field2));
	}

	/******************************** NOTÍCIA ********************************/

	/**
	 * Abre a notícia na NewsDetails, com as notícias da secção
	 * @param seccao posição da secção
	 * @param position posição da notícia na secção
	 */
	protected void goNoticia(int seccao, int position) {
		// Out-of-range indexes do nothing, for example a click that arrives after a rebuild shrank
		// the lists.
		if (seccao >= 0 && seccao < noticias.size() && position >= 0 && position < noticias.get(seccao).size()) {
			// NewsDetails reads the whole section through this static field; only the position and
			// names go in the bundle.
			NewsDetails.noticias = noticias.get(seccao);

			Intent itemintent = new Intent(getString(R.string.str_package) + ".NEWSDETAILS");
			Bundle b = new Bundle();
			b.putInt("position", position);
			b.putString("section", nomes_seccoes.get(seccao));
			b.putString("analytics", analytics);
			itemintent.putExtra(Intent.EXTRA_INTENT, b);

			// The section index is the request code, which onActivityResult uses to find the
			// section again.
			startActivityForResult(itemintent, seccao);
		}
	}

	/** Ao voltar da notícia, mostra a última notícia lida */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is a section index, checked against the current lists because they may have
		// been rebuilt while away.
		if (resultCode == RESULT_OK && data != null && requestCode < noticias.size()) {
			int position = data.getIntExtra("position", 0);
			if (viewMode == MOSAICO) {
				// The row is the item index divided by three, for example item 7 is in row 2.
				lista_mosaicos.setSelectedChild(requestCode, position / 3, true);
			} else if (viewMode == FOTOS) {
				// Finds the gallery entry for that section and item; an item with no photo leaves
				// the selection unchanged.
				for (int i = 0; i < posicoes_fotos.size(); i++)
					if (posicoes_fotos.get(i)[0] == requestCode && posicoes_fotos.get(i)[1] == position)
						gallery.setSelection(i);
			} else if (requestCode < paginas.size()) {
				// Shows the section's page first, then scrolls its list to the item.
				pager.setCurrentItem(requestCode);
				((ListView)paginas.get(requestCode).findViewById(R.id.noticias_list_view_list)).setSelection(position);
			}
		}
	}
}
