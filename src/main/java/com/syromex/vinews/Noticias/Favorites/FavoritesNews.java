/*
 * Shows the news saved as favorites in the local "favoritos" table, in two views: a flat list
 * ordered by pubdate and an expandable list grouped by category. updateScreen rebuilds both from
 * the database on create and on every resume. The grouped lists hold the same Noticia objects as
 * favorites, so a selected flag set in either view is seen by sharing and deleting, which walk
 * favorites only. A delete mode, keyed on the date adapter's show-box flag, turns taps into
 * selection toggles counted in numDelAds. Deletion runs in an AsyncTask with a cancellable
 * progress dialog, then leaves delete mode and reloads.
 */
package com.syromex.vinews.Noticias.Favorites;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.vinews.Noticias.Highlights.NewsDetails;
import com.syromex.vinews.Noticias.MainActivityNoticias;
import com.syromex.vinews.Noticias.Objects.Adapter_FavoritesNews;
import com.syromex.vinews.Noticias.Objects.DataBaseHandler;
import com.syromex.vinews.Noticias.Objects.ExpandableListAdapter_FavoritesNews;
import com.syromex.vinews.Noticias.Objects.Noticia;
import com.syromex.vinews.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Each news item can be opened, shared by email or deleted, either from a long-press context menu
 * or from the delete-mode buttons.
 */
public class FavoritesNews
   extends MainActivityNoticias
{
   // Listas
   private ArrayList<Noticia> favorites = new ArrayList<Noticia>();
   /**
    * Category names in order of first appearance; index i matches news.get(i).
    */
   private ArrayList<String> grupos = new ArrayList<String>();
   /**
    * One list per entry in grupos, holding references to the Noticia objects in favorites, not
    * copies.
    */
   private ArrayList<ArrayList<Noticia>> news = new ArrayList<ArrayList<Noticia>>();
   /**
    * Static id list shared with other screens; the delete task removes each deleted favorite's id
    * from it.
    */
   public static ArrayList<String> ids_favorites = new ArrayList<String>();

   // Listas e adaptadores
   private Adapter_FavoritesNews adapter_by_date;
   private ExpandableListAdapter_FavoritesNews adapter_by_section;
   private ListView list_by_date;
   private ExpandableListView list_by_section;

   // Dialog de apagar
   private AlertDialog dialogDelete;

   // Dialog de apoio
   private AlertDialog dialogSelect;

   // Base de dados
   private DataBaseHandler dataBaseHandler;

   // Indica o anuncio selecionado no contextmenu
   private int currentAd = -1;
   /**
    * -1 means the context menu came from the date list; otherwise it is the group index for
    * currentAd in the section view.
    */
   private int currentGroup = -1;

   // Indica o numero de noticias seleccionadas para apagar
   private int numDelAds = 0;

   // Google Analytics
   protected String analytics_option = "";

   /**
    * The adapters get their data through static fields, so each list must be reassigned there
    * whenever loadFavorites or configBySection replaces it.
    */
   public void onCreate(Bundle savedInstanceState)
   {
      // Initialize
      super.onCreate(savedInstanceState);
      setContentView(R.layout.favoritos_news);

      // Google Analytics
      analytics_option = getString(R.string.analytics_favorites);

      // Create the database handler
      dataBaseHandler = new DataBaseHandler(this);

      // Ler config do straplines
      Boolean show_strapline = true;
      try
      {
         // Boolean.parseBoolean returns false for null or any text other than "true" in any case,
         // so the default of true only survives if getConfigValue throws.
         show_strapline = Boolean.parseBoolean(getConfigValue("SStraplineNewsListFavorites"));
      }
      catch (Exception e)
      {
      }

      // ByDate - Create Adapter
      adapter_by_date = new Adapter_FavoritesNews(this);
      adapter_by_date.setShow_strapline(show_strapline);
      // Stored in a static field, so the adapter reads the activity's current list; updateScreen
      // reassigns it after each reload.
      Adapter_FavoritesNews.noticias = favorites;

      // ByDate - Create List
      list_by_date = (ListView)findViewById(R.id.favorites_news_list_by_date);
      list_by_date.setAdapter(adapter_by_date);

      // ByDate - Set On Item Click Listener
      list_by_date.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         // In delete mode a tap toggles the item's selection; otherwise it opens the news.
         public void onItemClick(AdapterView<?> parent, View v, int position, long id)
         {
            // Se a opção activa é de apagar favoritos
            if (adapter_by_date.getShowBox())
            {
               try
               {
                  // The counter is adjusted from the state before the toggle: an unselected item
                  // adds one, a selected one takes one away.
                  if (favorites.get(position).isSelected() == false)
                  {
                     numDelAds++;
                  }
                  else
                  {
                     numDelAds--;
                  }
                  favorites.get(position).setSelected(!favorites.get(position).isSelected());

                  // Redraws the row so its checkbox shows the new state before the counter text
                  // changes.
                  adapter_by_date.notifyDataSetChanged();
                  actualizaContador();
               }
               catch (Exception e)
               {
               }
            }
            else
            {
               goNoticia(position);
            }
         }
      });

      // BySection - Create Adapter
      adapter_by_section = new ExpandableListAdapter_FavoritesNews(this);
      ExpandableListAdapter_FavoritesNews.groups = grupos;
      ExpandableListAdapter_FavoritesNews.children = news;

      // BySection - Create List
      list_by_section = (ExpandableListView)findViewById(R.id.favorites_news_list_by_section);
      list_by_section.setAdapter(adapter_by_section);

      // BySection - Set On Item Click Listener
      list_by_section.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
      {
         // Uses the date adapter's show-box flag for this list too, since goOptions and goBack
         // always set both adapters together.
         public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
         {
            // Se a opção activa é de apagar favoritos
            if (adapter_by_date.getShowBox())
            {
               try
               {
                  // Same toggle-and-count logic as the date list; the object is shared with
                  // favorites, so sharing and deleting see this selection.
                  if (news.get(groupPosition).get(childPosition).isSelected() == false)
                  {
                     numDelAds++;
                  }
                  else
                  {
                     numDelAds--;
                  }

                  news.get(groupPosition).get(childPosition).setSelected(!news.get(groupPosition).get(childPosition).isSelected());

                  adapter_by_section.notifyDataSetChanged();
                  actualizaContador();
               }
               catch (Exception e)
               {
               }
            }
            else
            {
               goNoticia(groupPosition, childPosition);
            }

            // Returning false reports the click as not consumed.
            return false;
         }
      });

      // Create the Delete Dialog
      dialogDelete = new AlertDialog.Builder(this).create();

      // The positive button starts the actual deletion through the no-argument deleteNoticias.
      dialogDelete.setButton(getString(R.string.yes), new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            deleteNoticias();
         }
      });
      // The negative button only closes the dialog, leaving the selection and delete mode as they
      // are.
      dialogDelete.setButton2(getString(R.string.no), new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            // Fazer nada
         }
      });

      // Create the Select Dialog
      dialogSelect = new AlertDialog.Builder(this).create();

      // Tells the user to select at least one item; the title is set by whichever action opened
      // it.
      dialogSelect.setButton("Ok", new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            // Fazer nada
         }
      });

      dialogSelect.setMessage(getString(R.string.seleccione_uma));

      // Opções contextuais
      registerForContextMenu(list_by_section);
      // Both lists are registered so long-pressing a row calls onCreateContextMenu with that list
      // as the view.
      registerForContextMenu(list_by_date);

      // Inicia favoritos
      updateScreen();

      // Inicia botão do menu de nivel
      configBotaoLevelMenu();

      // Gere publicidade
      gerePublicidadeBanner();
   }

   /**
    * Builds the tracked page name from language, section and the current option (favorites or
    * edit), then reports it.
    */
   protected void setAnalyticsString()
   {
      analytics = getString(R.string.analytics_language) + getString(R.string.analytics_news) + analytics_option;
      trackPageView();
   }

   /**
    * Order matters: favorites must be loaded before the empty check and before grouping, and
    * grouping builds new lists that the static adapter fields must then point to.
    */
   private void updateScreen()
   {
      loadFavorites();

      // Verifica se tem favoritos
      checkHasFavorites();

      // Configurar o layout
      configScreen();

      // ByDate - Load Data
      Adapter_FavoritesNews.noticias = favorites;
      adapter_by_date.notifyDataSetChanged();

      // BySection - Load Data
      configBySection();
      ExpandableListAdapter_FavoritesNews.groups = grupos;
      ExpandableListAdapter_FavoritesNews.children = news;
      adapter_by_section.notifyDataSetChanged();

      // Expande as seccoes com ate 10 noticias
      for (int i = 0; i < list_by_section.getExpandableListAdapter().getGroupCount(); i++)
      {
         // Only small sections open automatically: a category with 10 favorites is expanded, one
         // with 11 stays collapsed. The loop bound comes from the adapter and indexes news, so
         // both must have the same group count.
         if (news.get(i).size() <= 10)
         {
            list_by_section.expandGroup(i);
         }
      }

      // Actualiza o contador
      actualizaContador();
   }

   // Load da BD as noticias favoritas
   private void loadFavorites()
   {
      // Limpar favoritos da lista
      favorites = new ArrayList<Noticia>();

      // Any failure is swallowed, leaving favorites with whatever rows were read so far, possibly
      // none.
      try
      {
         // Open Database
         dataBaseHandler.openDataBase();

         // No direction is given, so SQL sorts by pubdate ascending; this order also fixes group
         // order and order within each group in configBySection.
         String sqlGetFavorites = "SELECT " +
                                  "id_seccao, " +
                                  "id_noticia, " +
                                  "title, " +
                                  "strapline, " +
                                  "lead, " +
                                  "encoded, " +
                                  "pubdate, " +
                                  "category, " +
                                  "thumbnail_url, " +
                                  "content_url, " +
                                  "link " +
                                  "FROM favoritos " +
                                  "ORDER BY pubdate";

         // No selection arguments are needed because the query has no placeholders.
         Cursor c = dataBaseHandler.getData(sqlGetFavorites, null);
         // moveToFirst is false on an empty result, so an empty table leaves favorites empty.
         if (c != null && c.moveToFirst())
         {
            do
            {
               Noticia noticia = new Noticia();
               noticia.setId(c.getString(c.getColumnIndex("id_noticia")));
               noticia.setTitle(c.getString(c.getColumnIndex("title")));
               noticia.setStrapline(c.getString(c.getColumnIndex("strapline")));
               noticia.setLead(c.getString(c.getColumnIndex("lead")));
               noticia.setEncoded(c.getString(c.getColumnIndex("encoded")));
               noticia.setPubDate(c.getString(c.getColumnIndex("pubdate")));
               noticia.setCategory(c.getString(c.getColumnIndex("category")));
               noticia.setThumbnail_url(c.getString(c.getColumnIndex("thumbnail_url")));
               noticia.setContent_url(c.getString(c.getColumnIndex("content_url")));
               noticia.setLink(c.getString(c.getColumnIndex("link")));

               favorites.add(noticia);
            }
            while (c.moveToNext());
         }
         c.close();

         // The database is opened and closed on every load, which runs on every updateScreen.
         dataBaseHandler.close();
      }
      catch (Exception e)
      {
      }
   }

   // Ir para a noticia correcta
   private void goNoticia(int groupPosition, int childPosition)
   {
      // A noticia certa
      for (Noticia f : favorites)
      {
         // Maps a section-view position to the favorites index by comparing ids, because the
         // detail screen is given the whole favorites list; the first match wins, and nothing
         // opens if there is none.
         if (f.getId().equals(news.get(groupPosition).get(childPosition).getId()))
         {
            goNoticia(favorites.indexOf(f));
            break;
         }
      }
   }

   // Ir para a noticia seleccionada
   private void goNoticia(int position)
   {
      // Validações
      if (position >= 0 && position < favorites.size())
      {
         // The detail screen reads the list from this static field and the index from the bundle,
         // so position must index favorites.
         NewsDetails.noticias = favorites;

         // The action is built at run time from the configured package string.
         Intent itemintent = new Intent(getString(R.string.str_package) + ".FAVORITESNEWSDETAILS");

         Bundle b = new Bundle();
         b.putInt("position", position);
         b.putString("section", str_favorites);
         b.putBoolean("show_favorites", false);
         b.putString("analytics", analytics);

         // The extras are nested in a Bundle stored under EXTRA_INTENT rather than set directly on
         // the intent.
         itemintent.putExtra(Intent.EXTRA_INTENT, b);
         // On return, onResume reloads from the database, so changes made in the detail screen
         // appear in the list.
         startActivityForResult(itemintent, 0);
      }
   }

   // Actualiza o contador
   private void actualizaContador()
   {
      String str;
      if (adapter_by_date.getShowBox())
      {
         // In delete mode the text is the selected count, e.g. "2" followed by the plural phrase
         // for 2.
         str = numDelAds + " " + getResources().getQuantityString(R.plurals.favorites_selected, numDelAds, numDelAds);

         // When every favorite is selected, e.g. 3 of 3, the number is replaced by the "all" text.
         if (numDelAds == favorites.size())
         {
            str = getString(R.string.all) + " " + getResources().getQuantityString(R.plurals.favorites_selected, numDelAds, numDelAds);
         }

         ((TextView)findViewById(R.id.favorites_news_text_contador)).setText(str);
      }
      else
      {
         // Outside delete mode it shows the total number of favorites.
         str = getResources().getQuantityString(R.plurals.favoritos, favorites.size(), favorites.size());
      }

      ((TextView)findViewById(R.id.favorites_news_text_contador)).setText(str);
   }

   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // Back in delete mode only leaves that mode; otherwise it closes the screen. Repeated back
      // events from a held key go to the superclass.
      boolean ret;

      // Back button
      if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
      {
         // Se está no modo de apagar sai desse modo, senão chama o finish
         if (adapter_by_date.getShowBox())
         {
            goBack();
         }
         else
         {
            finish();
         }
         ret = true;
      }
      else
      {
         ret = super.onKeyDown(keyCode, event);
      }

      return (ret);
   }

   // Va para tras
   private void goBack()
   {
      // Restores the favorites page name for analytics, replacing the edit name set by goOptions.
      analytics_option = getString(R.string.analytics_favorites);
      setAnalyticsString();

      try
      {
         adapter_by_date.setShowBox(false);
         adapter_by_date.notifyDataSetChanged();

         adapter_by_section.setShowBox(false);
         adapter_by_section.notifyDataSetChanged();

         findViewById(R.id.favorito_layout_barra_remover).setVisibility(View.GONE);
         findViewById(R.id.favorites_news_holder_bts_right).setVisibility(View.VISIBLE);
         findViewById(R.id.bt_level_menu).setVisibility(View.VISIBLE);

         // Clearing through the grouped lists also clears favorites, since both hold the same
         // objects.
         for (ArrayList<Noticia> noticias : news)
         {
            for (Noticia n : noticias)
            {
               n.setSelected(false);
            }
         }

         numDelAds = 0;
         actualizaContador();
      }
      catch (Exception e)
      {
         // If restoring the normal layout fails, the screen is closed instead of being left half
         // in delete mode.
         finish();
      }
   }

   protected void onResume()
   {
      // Initialize
      super.onResume();
      // Reloads every time the screen comes back, for example after a favorite is removed in the
      // detail screen.
      updateScreen();

      // Altera o nivel do menu
      setLevelMenuSelected(N_FAVORITOS);
   }

   protected void onPause()
   {
      super.onPause();
   }

   protected void onStop()
   {
      super.onStop();
      // Only a hint to the runtime to collect garbage when the screen is no longer visible.
      System.gc();
   }

   // Activa o modo de apagar
   public void goOptions(View v)
   {
      // Enters delete mode: both adapters show checkboxes, the remove bar appears, and the normal
      // right-hand buttons and level menu are hidden.
      analytics_option = getString(R.string.analytics_edit);
      setAnalyticsString();

      adapter_by_date.setShowBox(true);
      adapter_by_date.notifyDataSetChanged();

      adapter_by_section.setShowBox(true);
      adapter_by_section.notifyDataSetChanged();

      findViewById(R.id.favorito_layout_barra_remover).setVisibility(View.VISIBLE);
      findViewById(R.id.favorites_news_holder_bts_right).setVisibility(View.GONE);
      findViewById(R.id.bt_level_menu).setVisibility(View.GONE);

      actualizaContador();

   }

   // Activa a vista por seccao
   public void switchToBySection(View v)
   {
      // Zera seleccao
      for (Noticia n : favorites)
      {
         // Selection is cleared on every view switch, but numDelAds is not reset here.
         n.setSelected(false);
      }

      findViewById(R.id.favorites_news_bt_section).setVisibility(View.GONE);
      findViewById(R.id.favorites_news_bt_date).setVisibility(View.VISIBLE);
      findViewById(R.id.favorites_news_layout_by_date).setVisibility(View.GONE);
      findViewById(R.id.favorites_news_layout_by_section).setVisibility(View.VISIBLE);

      // The date list is redrawn so its checkboxes show the cleared state.
      adapter_by_date.notifyDataSetChanged();
   }

   // Activa a vista por data
   public void switchToByDate(View v)
   {
      // Zera seleccao
      for (Noticia n : favorites)
      {
         n.setSelected(false);
      }

      findViewById(R.id.favorites_news_bt_section).setVisibility(View.VISIBLE);
      findViewById(R.id.favorites_news_bt_date).setVisibility(View.GONE);
      findViewById(R.id.favorites_news_layout_by_date).setVisibility(View.VISIBLE);
      findViewById(R.id.favorites_news_layout_by_section).setVisibility(View.GONE);

      // The section list is redrawn so its checkboxes show the cleared state.
      adapter_by_section.notifyDataSetChanged();
   }

   // Configura por seccao
   private void configBySection()
   {

      // Inicializar listas
      grupos = new ArrayList<String>();
      // Groups by category in order of first appearance: categories A, B, A become grupos [A, B]
      // and news [[1st, 3rd], [2nd]], keeping pubdate order inside each group.
      news = new ArrayList<ArrayList<Noticia>>();

      for (Noticia n : favorites)
      {
         // contains and indexOf use equals, and ArrayList accepts null, so items with a null
         // category share one group.
         if (grupos.contains(n.getCategory()))
         {
            int pos = grupos.indexOf(n.getCategory());
            news.get(pos).add(n);
         }
         else
         {
            grupos.add(n.getCategory());
            news.add(new ArrayList<Noticia>());
            news.get(news.size() - 1).add(n);
         }
      }
   }

   // Verifica se tem favoritos
   private void checkHasFavorites()
   {
      // INVISIBLE keeps the hidden layout's space, while GONE on the buttons removes it; the
      // options buttons are hidden when there is nothing to edit.
      if (favorites.size() == 0)
      {
         findViewById(R.id.favorites_news_layout_no_results).setVisibility(View.VISIBLE);
         findViewById(R.id.favorites_news_layout_results).setVisibility(View.INVISIBLE);
         findViewById(R.id.favorites_news_holder_bts_right).setVisibility(View.GONE);
      }
      else
      {
         findViewById(R.id.favorites_news_layout_no_results).setVisibility(View.INVISIBLE);
         findViewById(R.id.favorites_news_layout_results).setVisibility(View.VISIBLE);
         findViewById(R.id.favorites_news_holder_bts_right).setVisibility(View.VISIBLE);
      }
   }

   // Configura a nota de não existe noticias
   protected void showNoResults()
   {
      // Fonts come from configuration keys through inherited helpers.
      setFont("FAVTType", "FAVTTStyle", "FAVTTColor", "FAVTTSize", (TextView)findViewById(R.id.favorites_news_no_results_field1));
      setFont("FAVSType", "FAVSTStyle", "FAVSTColor", "FAVSTSize", (TextView)findViewById(R.id.favorites_news_no_results_field2));

      String pathImage = getFilesDir() + "/imgs/" + "FAVNFIcon.png";
      // The icon is only replaced when the file exists and is not empty; decoding errors are
      // ignored and the layout image stays.
      if (new File(pathImage).exists() && new File(pathImage).length() > 0)
      {
         try
         {
            ((ImageView)findViewById(R.id.favorites_news_no_results_image)).setImageBitmap(BitmapFactory.decodeFile(pathImage));
         }
         catch (Exception e)
         {
         }
      }

      String line1 = getConfigValue("NHText");
      // An empty configured text falls back to the resource string.
      if (line1.length() == 0)
      {
         line1 = getString(R.string.no_highlights);
      }
      ((TextView)findViewById(R.id.favorites_news_no_results_field1)).setText(line1);

      String line2 = getConfigValue("NHText");
      // As with the first line, an empty configured value falls back to a resource string.
      if (line2.length() == 0)
      {
         line2 = getString(R.string.highlight_empty);
      }
      ((TextView)findViewById(R.id.favorites_news_no_results_field2)).setText(line2);

      findViewById(R.id.favorites_news_layout_no_results).setVisibility(View.VISIBLE);
      findViewById(R.id.favorites_news_layout_results).setVisibility(View.INVISIBLE);
   }

   // Configurar o layout
   private void configScreen()
   {
      // Background, font and button icons are styled from configuration keys through inherited
      // helpers, on each updateScreen.
      setBackground("FAVTBBImage", "FAVTBTColor", "FAVTBBColor", "FAVTBBOpacity", findViewById(R.id.favorites_news_layout_contador));
      setFont("FAVTBTextType", "FAVTBTextStyle", "FAVTBTextColor", "FAVTBTextSize", (TextView)findViewById(R.id.favorites_news_text_contador));
      setImageButton("FAVT3Icon", (ImageButton)findViewById(R.id.favorites_news_bt_date));
      setImageButton("FAVT1Icon", (ImageButton)findViewById(R.id.favorites_news_bt_section));
      setImageButton("FAVT2Icon", (ImageButton)findViewById(R.id.favorites_news_bt_options));
   }

   /* BUTTONS */

   public void shareNoticias(View v)
   {
      // Sharing needs at least one selected item; otherwise the select dialog is shown with the
      // share title.
      if (numDelAds > 0)
      {
         shareEmail();
      }
      else
      {
         // Dialog
         dialogSelect.setTitle(getString(R.string.enviar_favorites));
         dialogSelect.show();
      }
   }

   // Envia por email
   private void shareEmail()
   {
      // The email body comes from a configuration template with {ArticleLink}, {AppName} and {Os}
      // placeholders.
      String body = MainActivityNoticias.getConfigValue("NSEMAILText");
      String links = "";

      for (Noticia noticia : favorites)
      {
         if (noticia.isSelected())
         {
            // The first link gets no prefix and later ones get ", <br><br>", so two selections
            // give "T1 - L1, <br><br>T2 - L2".
            links += (links.length() > 0 ? ", " + "<br><br>" : "");
            links += noticia.getTitle() + " - " + noticia.getLink();
         }
      }

      body = body.replace("{ArticleLink}", "<br><br>" + links + "<br>");
      body = body.replace("{AppName}", getString(R.string.app_name)).replace("{Os}", "Android");

      Intent intent = new Intent(android.content.Intent.ACTION_SEND);
      intent.setType("text/html");
      intent.putExtra(Intent.EXTRA_SUBJECT, "");
      // Html.fromHtml turns the template's markup into styled text for the mail app.
      intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
      startActivity(Intent.createChooser(intent, getString(R.string.chooser)));
   }

   public void deleteNoticias(View v)
   {
      // With a selection, ask for confirmation with titles pluralised on the count; with none,
      // show the select dialog.
      if (numDelAds > 0)
      {
         // Dialog
         dialogDelete.setTitle(getResources().getQuantityString(R.plurals.delete_favorites, numDelAds, numDelAds));
         dialogDelete.setMessage(getResources().getQuantityString(R.plurals.certeza_delete, numDelAds, numDelAds));
         dialogDelete.show();
      }
      else
      {
         // Dialog
         dialogSelect.setTitle(getResources().getQuantityString(R.plurals.delete_favorites, numDelAds, numDelAds));
         dialogSelect.show();
      }
   }

   // Apaga os favoritos seleccionados
   private void deleteNoticias()
   {
      // execute runs onPreExecute on this thread before returning, so the progress dialog exists
      // and is shown when the cancel listener is attached.
      DeleteFavoritosTask deleteFavoritosTask = new DeleteFavoritosTask();
      deleteFavoritosTask.execute();
      deleteFavoritosTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
         public void onCancel(DialogInterface dialog)
         {
            // Setting the flag stops the background loop at its next check; items already deleted
            // stay deleted.
            deleteFavoritosTask.cancel = true;
            // Takes the task's count off the selection count; current starts at 1 in onPreExecute,
            // so after k deletions it holds k + 1.
            numDelAds -= deleteFavoritosTask.current;
            deleteFavoritosTask.progressDialog.dismiss();
            // Leaves delete mode and reloads, so the list shows what is left in the database.
            afterDelete();
         }
      });
   }

   // Depois de apagado
   private void afterDelete()
   {
      // Abandona o modo de apagar
      goBack();

      // Actualiza a listas
      updateScreen();
   }

   // Tarefa especifica para apagar favoritos
   private class DeleteFavoritosTask
      extends AsyncTask<Object, Integer, Object>
   {
      /**
       * Count used in the progress message; onPreExecute sets it to 1 and each deletion adds one.
       */
      private int current = 0;
      /**
       * Created when the task is built, on the thread that calls deleteNoticias.
       */
      private ProgressDialog progressDialog = new ProgressDialog(FavoritesNews.this);
      /**
       * Set from the UI thread by the cancel listener and read by the background loop.
       */
      private Boolean cancel = false;

      protected Object doInBackground(Object... res)
      {
         // Walks favorites by index and acts only on selected items, whichever view selected them.
         for (int i = 0; i < favorites.size() && cancel == false; i++)
         {
            if (favorites.get(i).isSelected())
            {
               // Actualizar a Lista de ids de favoritos
               ids_favorites.remove(favorites.get(i).getId());

               // Delete
               dataBaseHandler.deleteFavorite(favorites.get(i).getId());

               current++;
            }
         }

         return null;
      }

      protected void onPreExecute()
      {
         // Starting at 1 makes the first message read "1 of N".
         current = 1;

         progressDialog.setMessage(getString(R.string.eliminando) + " " + current + " " + getString(R.string.de) + " " + getResources().getQuantityString(R.plurals.favoritos, numDelAds, numDelAds));
         progressDialog.show();
         // Cancelling with back runs the listener attached in deleteNoticias.
         progressDialog.setCancelable(true);
      }

      protected void onProgressUpdate(Integer... progress)
      {
         // Refreshes the "n of N" message with current unless the user has cancelled.
         if (cancel == false)
         {
            progressDialog.setMessage(getString(R.string.eliminando) + " " + current + " " + getString(R.string.de) + " " + getResources().getQuantityString(R.plurals.favoritos, numDelAds, numDelAds));
         }
      }

      protected void onPostExecute(Object result)
      {
         progressDialog.dismiss();

         // Clears the count before afterDelete, whose goBack also clears every selected flag.
         numDelAds = 0;

         afterDelete();
      }
   }

   // Menus contextuais
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      // Selection left by an earlier menu that was dismissed or not confirmed is cleared, unless
      // delete mode owns the selection.
      super.onCreateContextMenu(menu, v, menuInfo);

      // Zera a seleccao deixada por um menu anterior (cancelado ou nao confirmado)
      if (!adapter_by_date.getShowBox())
      {
         for (Noticia n : favorites)
         {
            n.setSelected(false);
         }
      }

      switch (v.getId())
      {
      // List By Section
      case R.id.favorites_news_list_by_section:
         // The cast holds because only the two registered lists reach this method, and this case
         // is the ExpandableListView.
         ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;

         // The packed position encodes whether a group or child row was long-pressed, plus its
         // group and child indexes.
         int type = ExpandableListView.getPackedPositionType(info.packedPosition);
         int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
         final int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

         // Child clicked
         if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
         {
            // Group rows and delete mode get no menu items, so no menu opens for them.
            if (!adapter_by_date.getShowBox())
            {
               menu.setHeaderTitle(R.string.que_fazer);
               // Item ids 0, 1 and 2 are the delete, open and share cases in
               // onContextItemSelected.
               menu.add(0, 0, 0, getString(R.string.apagar_anuncio));
               menu.add(0, 1, 0, getString(R.string.abrir_anuncio));
               menu.add(0, 2, 0, getString(R.string.enviar));

               currentAd = child;
               currentGroup = group;

               // Marking the item selected lets the delete task and shareEmail, which only act on
               // selected items, act on this one; numDelAds is left unchanged.
               news.get(currentGroup).get(currentAd).setSelected(true);
            }
         }
         break;

      // List By Date
      case R.id.favorites_news_list_by_date:
         AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo)menuInfo;

         if (!adapter_by_date.getShowBox())
         {
            menu.setHeaderTitle(R.string.que_fazer);
            menu.add(0, 0, 0, getString(R.string.apagar_anuncio));
            menu.add(0, 1, 0, getString(R.string.abrir_anuncio));
            menu.add(0, 2, 0, getString(R.string.enviar));

            // For the flat list the adapter position is the favorites index, and currentGroup -1
            // picks the single-index goNoticia.
            currentAd = info1.position;
            currentGroup = -1;

            favorites.get(currentAd).setSelected(true);
         }
         break;
      }
   }

   // Opção dentro do menu contextual
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      boolean ret = false;

      switch (menuItem.getItemId())
      {
      // Delete: confirmation texts are fixed at one item; "yes" runs the task, which removes the
      // item marked selected when the menu opened.
      case 0:

         // Dialog
         dialogDelete.setTitle(getResources().getQuantityString(R.plurals.delete_favorites, 1, 1));
         dialogDelete.setMessage(getResources().getQuantityString(R.plurals.certeza_delete, 1, 1));
         dialogDelete.show();

         ret = true;
         break;
      // Open: a set group means the position is in the section view and is mapped to favorites by
      // id.
      case 1:

         if (currentGroup > -1)
         {
            goNoticia(currentGroup, currentAd);
         }
         else
         {
            goNoticia(currentAd);
         }

         ret = true;
         break;
      // Share: sends the item marked selected when the menu opened.
      case 2:

         shareEmail();

         ret = true;
         break;
      // Other items go to the superclass.
      default:
         ret = super.onContextItemSelected(menuItem);
         break;
      }

      return ret;
   }
}
