/*
 * Lets the user pick an ad group and then a category from two chained spinners, and hands the
 * choice back to the screen that opened it. The shared static results and arrayCategories,
 * together with Adapter_HomePage's titles and ids, are filtered so only groups and categories with
 * matching results appear. Choosing a group starts CategoriesTask, which fills the category lists
 * off the UI thread and rebuilds the category spinner when done. The select button stays disabled
 * until a real category is chosen. It then either sets SearchResults statics and signals a
 * SearchResults handler, or sends a Message to MyClassifiedAds, and finishes.
 */
package com.syromex.vinews.Anuncios.Pesquisar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_HomePage;
import com.syromex.vinews.Anuncios.Login.MyAds.MyClassifiedAds;
import com.syromex.vinews.Anuncios.Objects.IconLoader;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class SelectCategory extends Activity
{
	private Adapter_Spinner_Group adapter_grupos;
	private Adapter_Spinner_Category adapter_categorias;
	private Spinner spinner_grupos;
	private Spinner spinner_categorias;
	private Button bt_select;
	
	/**
	 * Read in onCreate through getGrupos and by trataCategorias, so their contents when this
	 * activity starts decide which groups and categories can be offered.
	 */
	public static JSONArray arrayCategories = new JSONArray();
	public static ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
	
	/**
	 * categorias, idsCategorias and qtsCategorias are parallel lists: entry k holds the name, id
	 * and result count shown at category spinner position k+1, since position 0 is the prompt row.
	 */
	private ArrayList<String> categorias = new ArrayList<String>();
	private ArrayList<String> idsCategorias = new ArrayList<String>();
	private ArrayList<String> qtsCategorias = new ArrayList<String>();
	
	/**
	 * Group id for group spinner position k+1; filled once by getGrupos in the same order as the
	 * group labels.
	 */
	private ArrayList<String> idsGrupos = new ArrayList<String>();

	/**
	 * Both hold spinner positions, where 0 is the prompt; -1 means nothing has been chosen yet.
	 */
	private int current_grupo = -1;
	private int current_categoria = -1;
	private int option = 0;	//0 - Pesquisar - 1 - FilterByCategory - 2 - OrderCategory - 3 - Anunciar -
	/**
	 * Positions to restore when editing an ad; only read when option is 3 or more, and cleared by
	 * CategoriesTask after their first use.
	 */
	private int pre_selected_grupo = -1;
	private int pre_selected_categoria = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_category);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		Intent i = getIntent();
    	if(i!=null)
    	{
    		Bundle b = i.getBundleExtra(Intent.EXTRA_INTENT);
    		if(b!=null)
    		{
    			option = b.getInt("option");
    			if(option >= 3)
    			{
    				// Only these options carry a previous choice; for the search options both
    				// pre-selections stay -1.
    				pre_selected_grupo = b.getInt("grupo");
    				pre_selected_categoria = b.getInt("categoria");
    			}
    		}
    	}

		spinner_grupos = (Spinner) findViewById(R.id.select_category_spinner_grupos);
		// The group list comes from getGrupos, which also fills idsGrupos, so the adapter and the
		// id list share the same offset-by-one indexing.
		adapter_grupos = new Adapter_Spinner_Group(SelectCategory.this, R.layout.row_spinner, getGrupos(), Homepage.urlTemplateCategories);
		spinner_grupos.setAdapter(adapter_grupos);
		spinner_categorias = (Spinner) findViewById(R.id.select_category_spinner_categorias);
		adapter_categorias = new Adapter_Spinner_Category(SelectCategory.this, R.layout.row_spinner);

		spinner_grupos.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
			{
				// The check skips a reload when the selected group did not change, so a repeat
				// callback for the same position starts no new CategoriesTask.
				if(current_grupo!=position)
				{
					current_grupo = position;
					getCategorias(position);
					// Position 0 is the prompt row: getCategorias(0) only clears the category
					// adapter, and the button is disabled because no category can be valid.
					if(position==0)
					{
						spinner_categorias.setEnabled(false);
						bt_select.setTextColor(Color.argb(100, 0, 0, 0));
						bt_select.setClickable(false);
						bt_select.setFocusable(false);
						bt_select.setEnabled(false);
					}
					else
						spinner_categorias.setEnabled(true); 
				}
			}

			public void onNothingSelected(AdapterView<?> parentView) 
			{}
		});
		// A count of 2 or less means the prompt plus at most one group, so the group row is hidden
		// and the single group is loaded directly; current_grupo is set to 1 so later
		// idsGrupos.get(current_grupo-1) lookups resolve to it.
		if(adapter_grupos.getCount() <= 2)
		{
			findViewById(R.id.select_category_lauyout_grupos).setVisibility(View.GONE);
			current_grupo = 1;
			getCategorias(1);
		}
		
		spinner_categorias.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
			{
				current_categoria = position;
				// Any position but the prompt is a real category, so the button becomes usable;
				// returning to 0 disables it again.
				if(position!=0)
				{
					bt_select.setTextColor(Color.argb(255, 0, 0, 0));
					bt_select.setClickable(true);
					bt_select.setFocusable(true);
					bt_select.setEnabled(true);
				}
				else				
				{
					bt_select.setTextColor(Color.argb(100, 0, 0, 0));
					bt_select.setClickable(false);
					bt_select.setFocusable(false);
					bt_select.setEnabled(false);
				}
			}

			public void onNothingSelected(AdapterView<?> parentView) 
			{}
		});

		bt_select = (Button) findViewById(R.id.select_category_bt_select);
		bt_select.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The lists are indexed one below the spinner position because of the prompt row;
				// for example current_categoria 2 reads categorias.get(1). Only the search options
				// write these SearchResults statics.
				if(option < 3)
				{
					SearchResults.title = categorias.get(current_categoria-1);
					SearchResults.hasCategoria = true;
					SearchResults.selectedCategoria = idsCategorias.get(current_categoria-1);
					// Outside the vertical layout the chosen group is also recorded, using the
					// same offset-by-one mapping into idsGrupos.
					if(!Homepage.isVertical)
						Homepage.currentGroup = idsGrupos.get(current_grupo-1);
				}

				switch(option)
				{
					case 0:
						SearchResults.handlerSearch.sendEmptyMessage(0);
						SelectCategory.this.finish();
						break;
					
					case 1:
						SearchResults.handlerGoFilter.sendEmptyMessage(0);
						FilterAndSort.fromSelectCategory = true;
						SelectCategory.this.finish();
						break;
						
					case 2:
						SearchResults.handlerGoOrder.sendEmptyMessage(0);
						Order.fromSelectCategory = true;
						SelectCategory.this.finish();
						break;
						
					case 3:
						// Option 3 passes name, id and both spinner positions back in the message
						// data, so the caller can reopen this screen later with the same grupo and
						// categoria pre-selected.
						Message msg = new Message();
		   			 	Bundle b = new Bundle();
		   			 	b.putString("categoria", categorias.get(current_categoria-1));
		   			 	b.putString("idCategoria", idsCategorias.get(current_categoria-1));
		   			 	b.putInt("current_grupo", current_grupo);
		   			 	b.putInt("current_categoria", current_categoria);
		   			 	msg.setData(b);
		   			 	MyClassifiedAds.handlerFromSelectCategory.sendMessage(msg);
						SelectCategory.this.finish();
						break;
						
					// For any other option nothing is sent and the activity stays open.
					default:
						break;
				}
				
			}
		});				
		// Starts disabled because both spinners begin on their prompt rows.
		bt_select.setTextColor(Color.argb(100, 0, 0, 0));
		bt_select.setClickable(false);
		bt_select.setFocusable(false);
		bt_select.setEnabled(false);
		
		findViewById(R.id.select_category_bt_clear).setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// In the vertical layout only the category is reset; otherwise resetting the group
				// fires the group listener, which clears the categories and disables the button.
				if(Homepage.isVertical)
					spinner_categorias.setSelection(0);
				else
					spinner_grupos.setSelection(0);
			}
		});
		
		// Selecting the stored group fires the group listener, which starts CategoriesTask; its
		// onPostExecute then applies pre_selected_categoria.
		if(option==3)
			if(pre_selected_grupo>-1)
				spinner_grupos.setSelection(pre_selected_grupo);
	}	

	/**
	 * Category spinner adapter; its items are added by CategoriesTask.onPostExecute, prompt first,
	 * and its icons come from idsCategorias using the same offset-by-one positions.
	 */
	public class Adapter_Spinner_Category extends ArrayAdapter<String>
	{
		private Bitmap bmp;
		private Bitmap bmp_small;
		private IconLoader iconLoader;
		private Activity activity;
		
		public Adapter_Spinner_Category(Activity activity, int textViewResourceId) 
		{
			super(activity, textViewResourceId);
			this.activity = activity;
		    iconLoader = new IconLoader(activity.getApplicationContext());
		    bmp = Utils.getImage(activity, "icone_website");
		    bmp_small = Utils.getImage(activity, "expander_ic_maximized");
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) 
		{
			// The open list uses getCustomView, which adds a radio button marking the current
			// category; the closed spinner uses getView.
			return getCustomView(position, convertView, parent, getItem(position));
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A new row is inflated on every call; convertView is not reused.
			View row = getLayoutInflater().inflate(R.layout.row_spinner_drop_down, parent, false);
			row.findViewById(R.id.row_spinner_drop_down_layout_icon).setVisibility(View.GONE);
            TextView label = (TextView) row.findViewById(R.id.row_spinner_drop_down_tag);
            label.setText(getItem(position));
			ImageView icon = (ImageView) row.findViewById(R.id.row_spinner_drop_down_icon);
			if(position!=0)
			{
				row.findViewById(R.id.row_spinner_drop_down_layout_icon).setVisibility(View.VISIBLE);
				// The sub-category URL template gets the category id and a string resource filled
				// in, so the row for position 3 uses idsCategorias.get(2).
				String icon_url = Homepage.urlTemplateSubCategories.replace("{IdSubCategory}", idsCategorias.get(position-1));
				icon_url = icon_url.replace("{ImageNumber}", activity.getString(R.string.clilibrary));
				icon.setImageBitmap(null);
		        if(icon_url.length()>0)
		        {
	        		icon.setTag(icon_url);
	        		// The closed row asks for a square icon sized to the width of the smaller
	        		// bitmap, while the drop-down row uses the larger bitmap's width and height.
	        		iconLoader.DisplayImage(icon_url, activity, icon, bmp_small.getWidth(), bmp_small.getWidth());
		        }
		        else
		        {
	        		icon.setTag("");
	        		icon.setImageBitmap(null);
		        }
			}
			else
			{
        		// The prompt row shows no icon, and its tag and bitmap are cleared.
        		icon.setTag("");
        		icon.setImageBitmap(null);
			}
            return row;
		}

	    public View getCustomView(int position, View convertView, ViewGroup parent, String item) 
	    {
	        View row = getLayoutInflater().inflate(R.layout.row_spinner, parent, false);
	        row.findViewById(R.id.row_spinner_layout_icon).setVisibility(View.GONE);
            TextView label = (TextView) row.findViewById(R.id.row_spinner_tag);
            label.setText(item);
			ImageView icon = (ImageView) row.findViewById(R.id.row_spinner_icon);
			if(position!=0)
			{
				row.findViewById(R.id.row_spinner_layout_icon).setVisibility(View.VISIBLE);
				String icon_url = Homepage.urlTemplateSubCategories.replace("{IdSubCategory}", idsCategorias.get(position-1));
				icon_url = icon_url.replace("{ImageNumber}", activity.getString(R.string.clilibrary));
	        	icon.setImageBitmap(null);
		        if(icon_url.length()>0)
		        {
	        		icon.setTag(icon_url);
		        	iconLoader.DisplayImage(icon_url, activity, icon, bmp.getWidth(), bmp.getHeight());
		        }
		        else
		        {
	        		icon.setTag("");
	        		icon.setImageBitmap(null);
		        }
			}
			else
			{
        		icon.setTag("");
        		icon.setImageBitmap(null);
			}
            RadioButton radio = (RadioButton) row.findViewById(R.id.row_spinner_radio);
            // Marks the row matching the last position chosen in the category spinner.
            radio.setChecked(position==current_categoria);
	        return row;
	    }
	}	    

	/**
	 * Group spinner adapter, built the same way as the category adapter, but filling the category
	 * URL template from idsGrupos and marking current_grupo.
	 */
	public class Adapter_Spinner_Group extends ArrayAdapter<String>
	{
		private Bitmap bmp;
		private Bitmap bmp_small;
		private IconLoader iconLoader;
		private Activity activity;
		
		public Adapter_Spinner_Group(Activity activity, int textViewResourceId, String[] objects, String categories_url) 
		{
			super(activity, textViewResourceId, objects);
			this.activity = activity;
		    iconLoader = new IconLoader(activity.getApplicationContext());
		    bmp = Utils.getImage(activity, "icone_website");
		    bmp_small = Utils.getImage(activity, "expander_ic_maximized");
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) 
		{
			return getCustomView(position, convertView, parent, getItem(position));
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row = getLayoutInflater().inflate(R.layout.row_spinner_drop_down, parent, false);
			row.findViewById(R.id.row_spinner_drop_down_layout_icon).setVisibility(View.GONE);
            TextView label = (TextView) row.findViewById(R.id.row_spinner_drop_down_tag);
            label.setText(getItem(position));
			ImageView icon = (ImageView) row.findViewById(R.id.row_spinner_drop_down_icon);
			if(position!=0)
			{
				row.findViewById(R.id.row_spinner_drop_down_layout_icon).setVisibility(View.VISIBLE);
				// The group at spinner position k uses idsGrupos.get(k-1), matching the order
				// getGrupos built.
				String icon_url = Homepage.urlTemplateCategories.replace("{IdCategory}", idsGrupos.get(position-1));
				icon_url = icon_url.replace("{ImageNumber}", activity.getString(R.string.clilibrary));
				icon.setImageBitmap(null);
		        if(icon_url.length()>0)
		        {
	        		icon.setTag(icon_url);
	        		iconLoader.DisplayImage(icon_url, activity, icon, bmp_small.getWidth(), bmp_small.getWidth());
		        }
		        else
		        {
	        		icon.setTag("");
	        		icon.setImageBitmap(null);
		        }
			}
			else
			{
        		icon.setTag("");
        		icon.setImageBitmap(null);
			}
            return row;
		}

	    public View getCustomView(int position, View convertView, ViewGroup parent, String item) 
	    {
	        View row = getLayoutInflater().inflate(R.layout.row_spinner, parent, false);
	        row.findViewById(R.id.row_spinner_layout_icon).setVisibility(View.GONE);
            TextView label = (TextView) row.findViewById(R.id.row_spinner_tag);
            label.setText(item);
			ImageView icon = (ImageView) row.findViewById(R.id.row_spinner_icon);
			if(position!=0)
			{
				row.findViewById(R.id.row_spinner_layout_icon).setVisibility(View.VISIBLE);
				String icon_url = Homepage.urlTemplateCategories.replace("{IdCategory}", idsGrupos.get(position-1));
				icon_url = icon_url.replace("{ImageNumber}", activity.getString(R.string.clilibrary));
	        	icon.setImageBitmap(null);
		        if(icon_url.length()>0)
		        {
	        		icon.setTag(icon_url);
		        	iconLoader.DisplayImage(icon_url, activity, icon, bmp.getWidth(), bmp.getHeight());
		        }
		        else
		        {
	        		icon.setTag("");
	        		icon.setImageBitmap(null);
		        }
			}
			else
			{
        		icon.setTag("");
        		icon.setImageBitmap(null);
			}
            RadioButton radio = (RadioButton) row.findViewById(R.id.row_spinner_radio);
            radio.setChecked(position==current_grupo);
	        return row;
	    }
	}

	/**
	 * Walks Adapter_HomePage titles in order and keeps a title only if some entry in results has
	 * the same idAggregator; titles without results are left out. For a kept group, resultsFound
	 * is summed over every result of that aggregator, skipping values that do not parse; for
	 * example counts "3" and "5" give 8, shown after the title for the search options. The break
	 * stops after the first matching result, so each title is added once, with its id appended to
	 * idsGrupos in step.
	 */
	private String[] getGrupos()
	{
		ArrayList<String> grupos = new ArrayList<String>();
		grupos.add(getString(R.string.select_grupo));
		int numAds; 
		for(int i=0; i<Adapter_HomePage.titles.size(); i++)
			for(HashMap<String, String> res : results)
				if(Adapter_HomePage.ids.get(i).equals(res.get("idAggregator")))
				{
					numAds = 0;
					for(HashMap<String, String> r : results)
						if(res.get("idAggregator").equals(r.get("idAggregator")))
							try
							{
								numAds += Integer.parseInt(r.get("resultsFound"));
							}
							catch (Exception e)
							{}
					if(option<3)
						grupos.add(Adapter_HomePage.titles.get(i) + " (" + Utils.customFormat(this, 1.0*numAds) + ")");
					else
						grupos.add(Adapter_HomePage.titles.get(i));
					idsGrupos.add(Adapter_HomePage.ids.get(i));
					break;
				}		
		return grupos.toArray(new String[grupos.size()]);
	}
	
	/**
	 * pos is a group spinner position; the task gets pos-1 so it can index idsGrupos directly.
	 */
	private void getCategorias(int pos)
	{
		if(pos>0)
		{
			final CategoriesTask categoriesTask = new CategoriesTask();
			categoriesTask.position = pos-1;
			categoriesTask.execute();
			// The cancel listener is attached after execute; the dialog was already shown in
			// onPreExecute, and cancelling it stops the task and closes the dialog.
			categoriesTask.progressDialog.setOnCancelListener(new OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					categoriesTask.cancel(true);
					categoriesTask.progressDialog.dismiss();
				}
			});
		}
		else
			adapter_categorias.clear();
	}
	
	private class CategoriesTask extends AsyncTask<Object, Object, Object>
	{
		private ProgressDialog progressDialog = new ProgressDialog(SelectCategory.this);
		private int position = 0;
		
		protected Object doInBackground(Object... params) 
		{
			trataCategorias(position);
			return null;
		}

		protected void onPreExecute()
		{
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			// Runs on the UI thread before doInBackground, so the three parallel lists start empty
			// for every group loaded.
			categorias.clear();
			idsCategorias = new ArrayList<String>();
			qtsCategorias = new ArrayList<String>();
		}
		
		protected void onPostExecute(final Object obj)
		{
			progressDialog.dismiss();
			adapter_categorias.clear();
			adapter_categorias.add(getString(R.string.select_category));
			// The prompt goes first so each category lands at its list index plus one. For search
			// options the count is taken from qtsCategorias at the same index as the name.
			for(String categoria : categorias)
				if(option<3)
					adapter_categorias.add(categoria + " (" + Utils.customFormat(SelectCategory.this, Double.parseDouble(qtsCategorias.get(categorias.indexOf(categoria)))) + ")");
				else
					adapter_categorias.add(categoria);
    		spinner_categorias.setAdapter(adapter_categorias);
    		spinner_categorias.setSelection(0);
    		// A pending pre-selection is applied once and then both pre-selections are reset, so
    		// later group changes open on the prompt row.
    		if(pre_selected_categoria>-1)
    		{
    			spinner_categorias.setSelection(pre_selected_categoria);
    			pre_selected_categoria = -1;
    			pre_selected_grupo = -1;
    		}
    		else
    			spinner_categorias.setSelection(0);
		}
	}

	/**
	 * Fills the parallel category lists from arrayCategories, keeping only categories whose
	 * IdCategory appears as idCategory in results; the count comes from the first matching result.
	 * Runs on the background thread of CategoriesTask.
	 */
	private void trataCategorias(int position)
	{
		String IdCategory;
		JSONArray arrayCategorias;
		if(Homepage.isVertical)
		{
			// use the first entry that parses; on error try the next one
			for(int i=0; i<arrayCategories.length(); i++)
				try
				{
					arrayCategorias = arrayCategories.getJSONObject(i).getJSONArray("Categories");
					for(int j=0; j<arrayCategorias.length(); j++)
					{
						IdCategory = arrayCategorias.getJSONObject(j).getString("IdCategory");
						for(HashMap<String, String> res : results)
							if(IdCategory.equals(res.get("idCategory")))
							{
								categorias.add(arrayCategorias.getJSONObject(j).getString("Name"));
								idsCategorias.add(arrayCategorias.getJSONObject(j).getString("IdCategory"));
								qtsCategorias.add(res.get("resultsFound"));
								break;
							}
					}
					// Stops after the first entry whose categories were all read without an
					// exception.
					break;
				}
				catch(Exception e)
				{}
		}
   		else
   		{
   			for(int i=0; i<arrayCategories.length(); i++)
   				try
   				{
   					// Outside the vertical layout, the entry is chosen by matching its
   					// IdAggregator to the selected group's id; position is already the idsGrupos
   					// index.
   					if(arrayCategories.getJSONObject(i).getString("IdAggregator").contentEquals(idsGrupos.get(position)))
   					{
   						arrayCategorias = arrayCategories.getJSONObject(i).getJSONArray("Categories");
   	   					for(int j=0; j<arrayCategorias.length(); j++)
   	   					{
   	   						IdCategory = arrayCategorias.getJSONObject(j).getString("IdCategory");
   	   						for(HashMap<String, String> res : results)
								if(IdCategory.equals(res.get("idCategory")))
   	   	   					{
   	   	   						categorias.add(arrayCategorias.getJSONObject(j).getString("Name"));
   	   	   						idsCategorias.add(arrayCategorias.getJSONObject(j).getString("IdCategory"));
   									qtsCategorias.add(res.get("resultsFound"));
								break;
   	   	   					}
   	   					}
   	   					// Only the first entry with a matching aggregator is used; an exception
   	   					// while reading an entry moves on to the next one.
   	   					break;
   					}
   				}
   				catch(Exception e)
   				{}
   		}
	}
}
