/*
 * Lets the user drill down through a hierarchy of regions and pick one as Homepage.localizacao
 * before the screen closes. The static localizacoes list holds one list of Localizacao per level
 * visited, and profundidade picks the level shown. The adapter's static name and children-flag
 * lists mirror that level, possibly filtered by the text box. Tapping an entry with children runs
 * LocationManualTask, which fetches the children off the UI thread and, on success, pushes them as
 * a new level; tapping a leaf or the leading "all" row stores it and finishes. Back pops a level,
 * or at level 0 with stored parent_locs reloads the grandparent's children instead.
 */
package com.syromex.vinews.Anuncios.Pesquisar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_Locations;
import com.syromex.vinews.Anuncios.Objects.Localizacao;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Webservices.GetChildRegions;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class ManualLocation extends Activity
{
	/**
	 * One list per level visited; in a sublevel, index 0 is the parent itself, shown as the "all"
	 * row. It should hold profundidade + 1 levels: going deeper appends one and goBack removes the
	 * last.
	 */
	public static ArrayList<ArrayList<Localizacao>> localizacoes = 
		new ArrayList<ArrayList<Localizacao>>();
	
	private ListView locations_list;
	private AlertDialog alertDialog;
	private Adapter_Locations adapter;
	private EditText autoComplete;
	private AlertDialog connectionDialog;
	private Button bt_back;
	private TextView title;
	private int profundidade = 0;
	/**
	 * Ancestors above the top loaded level. Here only the last one is popped, after going up
	 * succeeds, and the second-last serves as the back target and back label.
	 */
	public static ArrayList<Localizacao> parent_locs = new ArrayList<Localizacao>();
	private boolean showAlerta = false;
	/**
	 * Index into the current level of the last tapped entry; LocationManualTask reads it in state
	 * 1 to build the leading row.
	 */
	private int pos = -1;
	/**
	 * 1 while descending into a child, 0 while going back to a parent level; decides how
	 * LocationManualTask builds and stores its result.
	 */
	private int state = -1;
	/**
	 * Country id given to the chosen location; once non-empty it is kept, otherwise it is filled
	 * from the tapped top-level entry, the fetched parents or Homepage.
	 */
	private String idPais = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manual_location);
		
		adapter = new Adapter_Locations(this);
		locations_list = (ListView)findViewById(R.id.manual_location_list);
		locations_list.setAdapter(adapter);
		locations_list.setClickable(true);
		locations_list.setTextFilterEnabled(true);
		
		locations_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v,int position, long id)
			{
				// The list may be filtered, so the tapped row's position need not match the
				// level's index; the name is searched from index 1, since index 0 is the parent
				// row. The prefixed "all" row, or a name not found, maps to index 0.
				if(!Adapter_Locations.localizacoes.get(position).contains(getString(R.string.todos)))
				{
					pos = 0;
					for(int i = 1; i < localizacoes.get(profundidade).size(); i++)
					{
						if(localizacoes.get(profundidade).get(i).getNome().equals(Adapter_Locations.localizacoes.get(position)))
						{
							pos = i;
							break;
						}
					}
				}else pos = 0;
				
				// The flag comes from the adapter row; the "all" row was set to false, so it goes
				// straight to setLocation.
				if(Adapter_Locations.childrens.get(position)){
					state = 1;
					goSubLocation(pos);
				}
				else setLocation(pos);
			}
		});
		
		Button bt_cancel = (Button)findViewById(R.id.manual_location_bt_cancel);
		bt_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		bt_back = (Button)findViewById(R.id.manual_location_bt_back);
		bt_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goBack();
			}
		});
		
		title = (TextView)findViewById(R.id.manual_location_text_tag);
		updateTitle();
		
		connectionDialog = new AlertDialog.Builder(ManualLocation.this).create();
		connectionDialog.setTitle(R.string.ooopsss);
		connectionDialog.setMessage(getString(R.string.error_connection));
		// Opens the wireless settings; if that activity cannot start, the error is ignored.
		connectionDialog.setButton(getString(R.string.definicoes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					startActivity(intent);
				} 
				catch (Exception e){}
			}
		});
		connectionDialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which){}
		});
		
		autoComplete = (EditText)findViewById(R.id.manual_location_autocomplete);
		autoComplete.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{}
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Clearing the box does not call filtraLista, so the list keeps its last filtered
				// content until goBack or a new level resets it.
				if(s.length() > 0){filtraLista(s);}
			}
		});
	}
	
	private void filtraLista(CharSequence s)
	{
		// Rebuilds the adapter lists from the whole current level. A single character shows every
		// entry; two or more keep names containing the text, ignoring case, so "li" keeps
		// "Lisboa".
		String aux = "", exp = s.toString().toLowerCase();
		Adapter_Locations.localizacoes.clear();
		Adapter_Locations.childrens.clear();
		for(Localizacao l:localizacoes.get(profundidade))
		{
			if(s.length() <= 1)
			{
				Adapter_Locations.localizacoes.add(l.getNome());
				Adapter_Locations.childrens.add(l.hasFilhos());
			}else
			{
				aux = l.getNome().toLowerCase();
				if(aux.contains(exp.toString()))
				{
					Adapter_Locations.localizacoes.add(l.getNome());
					Adapter_Locations.childrens.add(l.hasFilhos());
				}
			}
		}
		
		// If the level's first entry, its parent, survived the filter at the top, it gets the
		// "all" prefix and a false children flag again. The top list of countries, whose first
		// father id is "0" at level 0, is left as is.
		if(Adapter_Locations.localizacoes.size() > 0 && 
		   localizacoes.get(profundidade).size() > 0 && 
		   Adapter_Locations.localizacoes.get(0).equals(localizacoes.get(profundidade).get(0).getNome()) && 
		   !(localizacoes.get(profundidade).get(0).getIdFather().equals("0") && 
		   profundidade == 0))
		{
			Adapter_Locations.localizacoes.set(0, getString(R.string.todos) + " " + Adapter_Locations.localizacoes.get(0));
			Adapter_Locations.childrens.set(0, false);
		}
		adapter.notifyDataSetChanged();
	}
	
	private void goSubLocation(int pos)
	{
		// The flag is read from the level entry at pos, not the adapter row; with children the
		// task loads them by id, otherwise the entry is chosen directly.
		if(localizacoes.get(profundidade).get(pos).hasFilhos())
		{goLocationManual(localizacoes.get(profundidade).get(pos).getId());}
		else{setLocation(pos);}
	}
	
	private void setLocation(int pos)
	{
		
		// At the very top, with nothing above the list, the tapped entry is itself the country,
		// unless idPais is already set.
		if(profundidade <= 0 && parent_locs.size() <= 0)
		{idPais = idPais.length() > 0 ? idPais : localizacoes.get(profundidade).get(pos).getId();	}
		else
		{
			// Deeper, the country comes from earlier state or from Homepage's current location; a
			// father id of "0" is replaced by the country id.
			idPais = idPais.length() > 0 ? idPais : Homepage.localizacao.getIdPais();
			String s = localizacoes.get(profundidade).get(pos).getIdFather().equalsIgnoreCase("0") ? idPais : localizacoes.get(profundidade).get(pos).getIdFather();
			localizacoes.get(profundidade).get(pos).setIdFather(s);
		}
		
		// The chosen entry object itself becomes Homepage.localizacao and is then given the
		// country id.
		Homepage.localizacao = localizacoes.get(profundidade).get(pos);
		Homepage.localizacao.setIdPais(idPais);
		finish();
	}
	
	private void goBack()
	{
		ArrayList<String> nomes;
		ArrayList<Boolean> childrens;
		
		// Within loaded levels, going back needs no network: the last level is dropped and the
		// previous one is shown unfiltered.
		if(profundidade > 0)
		{
			localizacoes.remove(profundidade);
			profundidade--;
			nomes = new ArrayList<String>();
			childrens = new ArrayList<Boolean>();
			
			for(Localizacao loc:localizacoes.get(profundidade))
			{
				nomes.add(loc.getNome());
				childrens.add(loc.hasFilhos());
			}
			
			Adapter_Locations.localizacoes = nomes;
			Adapter_Locations.childrens = childrens;
			adapter.notifyDataSetChanged();
			autoComplete.setText("");
			locations_list.setSelection(0);
			updateTitle();
		}else if(parent_locs.size() > 0)
		{
			state = 0;
			if(parent_locs.size() > 1)
			{goLocationManual(parent_locs.get(parent_locs.size() - 2).getId());}
			else
			{goLocationManual("0");}
		}
		else finish();
	}
	
	private void updateTitle()
	{
		// Runs only when a first level with entries exists; the else below belongs to the inner
		// if.
		if(localizacoes.size() > 0 && localizacoes.get(0).size() > 0)
		if(localizacoes.get(profundidade).get(0).getIdFather().equals("0") && profundidade == 0)
		{
			// Top list of countries: nothing to go back to, so the back button is hidden.
			title.setText(R.string.paises);
			bt_back.setVisibility(View.GONE);
		}else
		{
			// Sublevel: index 0 is the parent, so its name titles the screen and its adapter row
			// gets the "all" prefix. Callers rebuild the adapter lists just before this, so the
			// prefix is not doubled.
			title.setText(localizacoes.get(profundidade).get(0).getNome());
			Adapter_Locations.localizacoes.set(0, getString(R.string.todos) + " " + Adapter_Locations.localizacoes.get(0));
			Adapter_Locations.childrens.set(0, false);
			bt_back.setVisibility(View.VISIBLE);
			// Back is labelled with the level it returns to: the previous level's parent, or
			// countries when that level is the top. At level 0 it uses the second-last ancestor,
			// or countries with one ancestor or none.
			if(profundidade > 0)
			{
				if(localizacoes.get(profundidade - 1).get(0).getIdFather().equals("0") && profundidade == 1)
				{bt_back.setText(R.string.paises);}
				else bt_back.setText(localizacoes.get(profundidade - 1).get(0).getNome());
			}else
			{
				if(parent_locs.size() <= 1)
				bt_back.setText(R.string.paises);
				else bt_back.setText(parent_locs.get(parent_locs.size() - 2).getNome());
			}
		}
	}
	
	/**
	 * Fetches the children of idLoc through GetChildRegions in doInBackground, then shows them on
	 * the UI thread in onPostExecute; state tells it whether this is a step down or up.
	 */
	private class LocationManualTask extends AsyncTask<Object, Object, Object>
	{
		private GetChildRegions getChildRegions;
		private String idLoc;
		private ArrayList<Localizacao> locs = new ArrayList<Localizacao>();
		private ArrayList<String> nomes = new ArrayList<String>();
		private ArrayList<Boolean> childrens = new ArrayList<Boolean>();
		private ProgressDialog progressDialog = new ProgressDialog(ManualLocation.this);
		private Boolean noConnection = false;
		
		@Override
		protected Object doInBackground(Object... params)
		{
			// Without a connection nothing is fetched, and onPostExecute shows the settings
			// dialog, leaving all levels unchanged.
			if(Utils.checkConnection(ManualLocation.this))
			{
				getChildRegions = new GetChildRegions(ManualLocation.this);
				getChildRegions.setIdLoc(idLoc);
				getChildRegions.execute();
				nomes = getChildRegions.getNomes();
				locs = getChildRegions.getLocs();
				childrens = getChildRegions.getChildrens();
				
				// Going down: the tapped parent is inserted at index 0 as a childless row, which
				// becomes the level's "all" row.
				if(state == 1)
				{
					if(localizacoes.get(profundidade).get(pos).getId() != (localizacoes.get(profundidade).get(pos).getIdFather()))
					{
						nomes.add(0, localizacoes.get(profundidade).get(pos).getNome());
						locs.add(0, new Localizacao(
								localizacoes.get(profundidade).get(pos).getId(),
								localizacoes.get(profundidade).get(pos).getNome(),
								Boolean.toString(localizacoes.get(profundidade).get(pos).hasFilhos()),
								localizacoes.get(profundidade).get(pos).getIdFather()
								));
						childrens.add(0, false);
					}
				}else
				{	
					// Going up: the grandparent, if there is one, becomes row 0 of the reloaded
					// level and serves as its "all" row.
					if(parent_locs.size() > 1)
					{
						nomes.add(0, parent_locs.get(parent_locs.size() - 2).getNome());
						locs.add(0, new Localizacao(
								parent_locs.get(parent_locs.size() - 2).getId(),
								parent_locs.get(parent_locs.size() - 2).getNome(),
								"true",
								""
								));
						childrens.add(0, false);
					}
				}
				
				try
				{
					// idPais takes the id of the first parent that GetChildRegions reports; any
					// failure, such as an empty list, leaves it unchanged.
					idPais = getChildRegions.getParent_locs().get(0).getId();
				}catch(Exception e){}
			}
			else noConnection = true;
			
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			noConnection = false;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			progressDialog.dismiss();
			if(noConnection){connectionDialog.show();}
			else if(showAlerta){alertDialog.show();}
			else
			{
				// Depth rises only here, after a successful fetch, so the list of levels grows by
				// one. Going up instead replaces level 0 and drops the last ancestor.
				if(state == 1)
				{
					profundidade ++;
				}else
				{
					localizacoes.remove(profundidade);
					parent_locs.remove(parent_locs.size() - 1);
				}
				
				localizacoes.add(locs);
				Adapter_Locations.localizacoes = nomes;
				Adapter_Locations.childrens = childrens;
				adapter.notifyDataSetChanged();
				// Clearing the filter text triggers no refilter, since empty text is ignored.
				autoComplete.setText("");
				locations_list.setSelection(0);
				updateTitle();
			}
		}
	}
	
	private void goLocationManual(String idLoc)
	{
		final LocationManualTask lmt = new LocationManualTask();
		lmt.idLoc = idLoc;
		lmt.execute();
		// Cancelling the progress dialog cancels the task, so onPostExecute does not run and no
		// level or depth changes.
		lmt.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				lmt.cancel(true);
				lmt.progressDialog.dismiss();
			}
		});
	}
}
