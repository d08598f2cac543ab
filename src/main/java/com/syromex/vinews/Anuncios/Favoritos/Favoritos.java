/*
 * Shows the user's saved classified ads as an expandable list grouped by sub-category, and lets
 * them open, delete or email one ad or a selected set. The static lists favoritos and groups are
 * handed to ExpandableListAdapter_Favoritos, so removals made through the adapter's children
 * change the same lists this activity counts and saves. On creation it either refreshes every
 * favourite from the web service in parallel threads, or waits for a server load started by Login
 * to finish, before binding the list. A selection mode, tracked by the adapter's static showBox
 * flag, switches child clicks from opening an ad to toggling its checkbox and keeps numDelAds in
 * step.
 */
package com.syromex.vinews.Anuncios.Favoritos;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.ExpandableListAdapter_Favoritos;
import com.syromex.vinews.Anuncios.Login.Login;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Pesquisar.SearchResults;
import com.syromex.vinews.Anuncios.Webservices.GetAd;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.Date;

public class Favoritos extends MainActivity {
	/**
	 * Rebuilt in onCreate and onResume from the package string plus ".FAVORITOS", so other screens
	 * can read the intent for this screen from here.
	 */
	public static Intent intent;

	/**
	 * One inner list per group, in the same order as groups; inicializaLista passes this same
	 * object to the adapter as children.
	 */
	public static ArrayList<ArrayList<Anuncio>> favoritos = new ArrayList<ArrayList<Anuncio>>();
	public static ArrayList<String> groups = new ArrayList<String>();
	/**
	 * Epoch milliseconds of the last successful refresh, kept as a string; "0" makes hasExpired
	 * true on first use.
	 */
	public static String lastUpdate = "0";
	private ExpandableListView mList;
	private ExpandableListAdapter_Favoritos mAdapter;
	private Button btOptions, btCancel, btDelete;
	/**
	 * Total ads over all groups, recomputed by setTextContador and compared with numDelAds to
	 * choose the "all" wording.
	 */
	private int numFavoritos = 0;
	private TextView contador;
	private AlertDialog deletar_dialog, selecionar_dialog;
	/**
	 * Group and child of the ad picked from the context menu; -1 means none, which goSendByMail
	 * relies on before using them as a fallback.
	 */
	private int mAnuncioCorrente = -1;
	private int mGrupoCorrente = -1;
	/**
	 * Number of ads currently checked in selection mode; it goes up or down by one per child click
	 * and is reset to 0 by goBack.
	 */
	private int numDelAds = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favoritos);
		FavoritosLayout();
	}

	/**
	 * When Login is still loading favourites, a task waits for it before binding; otherwise the
	 * list is bound at once.
	 */
	private void checkNewFavoritos() {
		if (Login.loadingFavoritesFromServer) {
			SynchronizeFavoritosTask task = new SynchronizeFavoritosTask();
			task.execute();
		} else {
			inicializaLista();
		}

	}

	/**
	 * Points the adapter's static lists at the current static lists on each call, which matters
	 * after UpdateFavoritosTask replaces favoritos and groups with new objects.
	 */
	private void inicializaLista() {
		ExpandableListAdapter_Favoritos.showBox = false;
		ExpandableListAdapter_Favoritos.groups = groups;
		ExpandableListAdapter_Favoritos.children = favoritos;
		mList.setAdapter(mAdapter);
		int count = mList.getExpandableListAdapter().getGroupCount();

		// fazer todos os grupos aparerecerem já expandidos
		for (int i = 0; i < count; i++) {
			mList.expandGroup(i);
		}

		// Both calls read favoritos, so they must come after the lists are bound.
		statusFavoritos();
		setTextContador();
	}

	@Override
	protected void onResume() {
		super.onResume();
		intent = new Intent(getString(R.string.str_package) + ".FAVORITOS");
		// Leaves any selection mode and clears checkboxes before rebinding, so returning from
		// another screen always starts in plain list mode.
		goBack();
		inicializaLista();
		setLevelMenuSelected(A_FAVORITOS);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Persists the lists on every pause, so deletions survive the activity being stopped.
		saveFavoritos();
	}

	private void FavoritosLayout() {

		intent = new Intent(getString(R.string.str_package) + ".FAVORITOS");

		// Botoes menu *
		btOptions = (Button) findViewById(R.id.favoritos_bt_options);
		// Enters selection mode: 0 is View.VISIBLE and 8 is View.GONE, so the delete bar and
		// Cancel appear and Options hides.
		btOptions.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						findViewById(R.id.favorito_layout_barra_remover)
								.setVisibility(0);
						btCancel.setVisibility(0);
						btOptions.setVisibility(8);

						String texto = numDelAds
								+ " "
								+ getResources().getQuantityString(
										R.plurals.favorites_selected, numDelAds,
										numDelAds);

						// With 3 favourites and 3 checked, the label uses the "all" string instead
						// of the number.
						if (numDelAds == numFavoritos) {
							texto = getString(R.string.all)
									+ " "
									+ getResources()
											.getQuantityString(
													R.plurals.favorites_selected,
													numDelAds, numDelAds);
						}

						contador.setText(texto);

						// Setting showBox before notifyDataSetChanged makes the redrawn rows show
						// checkboxes, and also changes what child clicks and the back key do.
						ExpandableListAdapter_Favoritos.showBox = true;
						mAdapter.notifyDataSetChanged();
						analytics = getString(R.string.analytics_language)
								+ getString(R.string.analytics_ads)
								+ getString(R.string.analytics_favorites)
								+ getString(R.string.analytics_edit);
						trackPageView();
						// Cleared after tracking so later page views do not reuse the edit path.
						analytics = "";
					}
				});
		btCancel = (Button) findViewById(R.id.favoritos_bt_cancel);
		btCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
		btDelete = (Button) findViewById(R.id.favoritos_bt_delete);
		btDelete.setText(getString(R.string.delete));
		btDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With nothing checked, the select-one dialog appears instead of the confirmation
				// dialog.
				if (numDelAds > 0) {
					deletar_dialog
							.setTitle(getResources()
									.getQuantityString(
											R.plurals.delete_favorites,
											numDelAds, numDelAds));
					deletar_dialog
							.setMessage(getResources().getQuantityString(
									R.plurals.certeza_delete, numDelAds,
									numDelAds));
					deletar_dialog.show();
				} else {
					selecionar_dialog
							.setTitle(getResources()
									.getQuantityString(
											R.plurals.delete_favorites,
											numDelAds, numDelAds));
					selecionar_dialog.show();
				}

			}
		});
		findViewById(R.id.favoritos_bt_receber).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						// goSendByMail option 1 means receive, 0 means send, matching the Bundle
						// note in that method.
						if (numDelAds > 0) {
							goSendByMail(1);
						} else {
							selecionar_dialog
									.setTitle(getString(R.string.receber_favorites));
							selecionar_dialog.show();
						}

					}
				});
		findViewById(R.id.favoritos_bt_enviar).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						if (numDelAds > 0) {
							goSendByMail(0);
						} else {
							selecionar_dialog
									.setTitle(getString(R.string.enviar_favorites));
							selecionar_dialog.show();
						}

					}
				});
		// Montar a lista dos favoritos *
		mAdapter = new ExpandableListAdapter_Favoritos(this);
		mList = (ExpandableListView) findViewById(R.id.favoritos_list);
		mList.setOnChildClickListener(new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// In selection mode a click toggles the ad's flag; the counter changes before the
				// flag is flipped, so it reads the old state: an unchecked ad adds one, a checked
				// ad subtracts one.
				if (ExpandableListAdapter_Favoritos.showBox) {
					try {
						if (ExpandableListAdapter_Favoritos.children.get(
								groupPosition).get(childPosition).isSelected() == false) {
							numDelAds++;
						} else {
							numDelAds--;
						}
						ExpandableListAdapter_Favoritos.children.get(
								groupPosition).get(childPosition).setSelected(
								!ExpandableListAdapter_Favoritos.children.get(
										groupPosition).get(childPosition)
										.isSelected());
						mAdapter.notifyDataSetChanged();

						actualizaBotaoDelete();
					} catch (Exception e) {
						// falhas ao alternar a seleção são ignoradas
					}
				} else {
					// Outside selection mode a click opens the ad's detail screen.
					goAnuncio(groupPosition, childPosition);
				}
				// Returning false leaves the click unconsumed by this listener.
				return false;
			}
		});

		// dialog sim/nao
		deletar_dialog = (new AlertDialog.Builder(this)).create();
		deletar_dialog.setButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The Options button is only visible outside selection mode, so a visible
						// button means the dialog came from the context menu for a single ad;
						// otherwise it deletes every checked ad.
						if (btOptions.getVisibility() == 0) {
							deleteFavorito();
						} else {
							deleteSelectedAds();
						}
					}
				});
		deletar_dialog.setButton2(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		// diálogo notificar que é necessário selecionar ao menos um anúncio
		selecionar_dialog = (new AlertDialog.Builder(this)).create();
		selecionar_dialog.setButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		selecionar_dialog.setMessage(getString(R.string.seleccione_um));

		// context menu (Quando o Botão e Pressionado)
		registerForContextMenu(mList);

		// configurando o textview que contem informações sobre os favoritos
		contador = (TextView) findViewById(R.id.favoritos_text_contador);

		// Forma de popular a aba favoritos(onCreate):
		// 1. caso a ultima versão for alterada ou os favoritos tiverem de ser
		// atualizados, atualiza automaticamente sem importar a data
		// 2. caso contrário aguarda um dia(24hrs) desde a última
		// atualização antes de atualizar
		if (Homepage.last_appVersion.equals(getString(R.string.about_versao))
				&& !Homepage.updateFavoritos) {
			// Same app version and no forced refresh: refresh only after a day, and let the user
			// cancel it; otherwise refresh now with no cancel.
			if (this.hasExpired()) {
				updateFavoritos(true);
			} else {
				checkNewFavoritos();
			}
		} else {
			updateFavoritos(false);

		}

		// publicidade
		gerePublicidadeBanner();
		configBotaoLevelMenu();
		// Sets the page path that goBack and other tracking calls report for this screen.
		analytics = getString(R.string.analytics_language)
				+ getString(R.string.analytics_ads)
				+ getString(R.string.analytics_favorites);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int group = ExpandableListView
				.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView
				.getPackedPositionChild(info.packedPosition);
		// The menu is offered only for ad rows, not group headers, and not while in selection
		// mode.
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD
				&& !ExpandableListAdapter_Favoritos.showBox) {
			menu.setHeaderTitle(R.string.que_fazer);
			menu.add(0, 0, 0, getString(R.string.apagar_anuncio));
			menu.add(0, 1, 0, getString(R.string.abrir_anuncio));
			menu.add(0, 2, 0, getString(R.string.receber_favorites));
			menu.add(0, 3, 0, getString(R.string.enviar_favorites));

			// Saved here because onContextItemSelected receives no position; deleteFavorito,
			// goAnuncio and goSendByMail read these later.
			mAnuncioCorrente = child;
			mGrupoCorrente = group;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean toReturn = true;
		switch (menuItem.getItemId()) {
		case 0:
			// Item ids 0 to 3 match the menu.add calls above; 0 asks for confirmation of one
			// deletion, with the plurals built for a count of 1.
			deletar_dialog.setTitle(getResources().getQuantityString(R.plurals.delete_favorites, 1, 1));		
			deletar_dialog.setMessage(getResources().getQuantityString(R.plurals.certeza_delete, 1, 1));
			deletar_dialog.show();
			break;
		case 1:
			goAnuncio(mGrupoCorrente, mAnuncioCorrente);
			break;
		case 2:
			goSendByMail(1);
			break;
		case 3:
			goSendByMail(0);
			break;

		default:
			toReturn = super.onContextItemSelected(menuItem);
			break;
		}
		return toReturn;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Repeat count 0 ignores auto-repeat events from a held key, so one press leaves selection
		// mode or closes the screen, not both.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (ExpandableListAdapter_Favoritos.showBox) {
				goBack();
			} else {
				finish();
			}
			result = true;

		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Leaves selection mode and clears every ad's checked flag and the counter; a page view is
	 * tracked only when selection mode was active.
	 */
	private void goBack() {
		if (ExpandableListAdapter_Favoritos.showBox) {
			analytics = getString(R.string.analytics_language)
					+ getString(R.string.analytics_ads)
					+ getString(R.string.analytics_favorites);
			trackPageView();
		}
		try {
			findViewById(R.id.favorito_layout_barra_remover).setVisibility(8);
			btCancel.setVisibility(8);
			btOptions.setVisibility(0);
			ExpandableListAdapter_Favoritos.showBox = false;
			mAdapter.notifyDataSetChanged();
			// Every selected flag is cleared, not just the visible ones, because goSendByMail and
			// the delete task read the flags directly.
			for (int i = 0; i < ExpandableListAdapter_Favoritos.children.size(); i++) {
				for (int k = 0; k < ExpandableListAdapter_Favoritos.children
						.get(i).size(); k++) {
					ExpandableListAdapter_Favoritos.children.get(i).get(k)
							.setSelected(false);
				}

			}

			numDelAds = 0;
			actualizaBotaoDelete();
			setTextContador();
		} catch (Exception e) {
			// Any failure while resetting the views closes the activity.
			finish();
		}
	}

	/**
	 * Computes the ad's flat index across groups: for group sizes 3 and 2, group 1 child 1 gives 3
	 * + 1 = 4.
	 */
	private void goAnuncio(int group, int child) {
		int position = 0;
		for (int i = 0; i < group; i++) {
			for(int k=0; k < favoritos.get(i).size(); k++)
				{
				position++;
				}
		}
		
		position +=child;

		// The detail activity receives the ad and its positions through ClassifiedAd_Favoritos
		// static fields, and the favourites count through the Bundle.
		ClassifiedAd_Favoritos.anuncio = ExpandableListAdapter_Favoritos.children
				.get(group).get(child);
		ClassifiedAd_Favoritos.group = group;
		ClassifiedAd_Favoritos.child = child;
		ClassifiedAd_Favoritos.position = position;

		final Intent itemintent = new Intent(getString(R.string.str_package)
				+ ".CLASSIFIEDAD_FAVORITOS");
		Bundle b = new Bundle();
		b.putInt("numFavoritos", numFavoritos);
		itemintent.putExtra(Intent.EXTRA_INTENT, b);
		startActivity(itemintent);

	}

	/**
	 * Removes every checked ad on a background thread, reporting a running count to a progress
	 * dialog that the user can cancel.
	 */
	private class DeleteFavoritosTask extends AsyncTask<Object, Integer, Object> {
		private int current = 0;
		private ProgressDialog progressDialog = new ProgressDialog(Favoritos.this);
		private Boolean cancel = false;

		@Override
		protected Object doInBackground(Object... arg0) {

			// Both loops test cancel so a cancelled dialog stops further deletions at the next ad.
			for (int i = 0; i < favoritos.size() && !cancel; i++) {
				for (int k = 0; k < favoritos.get(i).size() && !cancel; k++) {
					try {
						if (ExpandableListAdapter_Favoritos.children.get(i)
								.get(k).isSelected()) {
							// The ad is unflagged in the search results both by indexOf on its key
							// and by a scan comparing keys, so the results screen no longer shows
							// it as a favourite.
							int pos = SearchResults.anuncios
									.indexOf(ExpandableListAdapter_Favoritos.children
											.get(i).get(k).getAdPubKey());
							if (pos > -1) {
								SearchResults.anuncios.get(pos).setFavorito(false);
							}
							// ###verificar se não trará problemas
							for (Anuncio add : SearchResults.anuncios) {
								if (add.getAdPubKey()
										.equals(ExpandableListAdapter_Favoritos.children
												.get(i).get(k).getAdPubKey())) {
									add.setFavorito(false);
									break;
								}
							}

							Homepage.idsFavoritos
									.remove(ExpandableListAdapter_Favoritos.children
											.get(i).get(k).getAdPubKey());
							ExpandableListAdapter_Favoritos.children.get(i)
									.remove(k);
							// The list shifted left after remove, so k is stepped back to examine
							// the ad that moved into this index.
							--k;
							current++;

							publishProgress(current);
						}
					} catch (Exception e) {
						// falhas ao remover um favorito são ignoradas
					}
				}
				// A group left empty is dropped along with its name, and i steps back so the next
				// group, now at this index, is not skipped.
				if (favoritos.get(i).size() <= 0) {
					ExpandableListAdapter_Favoritos.children.remove(i);
					ExpandableListAdapter_Favoritos.groups.remove(i);
					--i;
				}
			}

			return null;
		}

		protected void onPreExecute() {
			// current starts at 1 and each removal increments it and publishes it for the dialog
			// text.
			current = 1;
			progressDialog.setMessage(getString(R.string.eliminando) + " "
					+ current + " " + getString(R.string.de) + " "
					+ getResources().getQuantityString(R.plurals.favoritos,
							numDelAds, numDelAds));
			progressDialog.show();
			progressDialog.setCancelable(true);
		}

		protected void onProgressUpdate(Integer... progress) {
			if (!cancel) {
				progressDialog.setMessage(getString(R.string.eliminando) + " "
						+ current + " " + getString(R.string.de) + " "
						+ getResources().getQuantityString(R.plurals.favoritos,
								numDelAds, numDelAds));
			}

		}

		protected void onPostExecute(Object result) {
			progressDialog.dismiss();
			numDelAds = 0;
			mAdapter.notifyDataSetChanged();
			actualizaBotaoDelete();
			setTextContador();
			// goBack clears any flags left on ads that were not removed and hides the delete bar.
			goBack();

			// Only an empty list needs the empty-state layout switched on.
			if (favoritos.size() <= 0) {
				statusFavoritos();
			}
		}
	}

	private void deleteSelectedAds() {
		final DeleteFavoritosTask deleteTask = new DeleteFavoritosTask();
		deleteTask.execute();
		// The cancel listener subtracts the progress count from numDelAds, stops the loops through
		// the cancel flag, and then resets the screen the same way onPostExecute does.
		deleteTask.progressDialog.setOnCancelListener(new OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				deleteTask.cancel = true;
				numDelAds = numDelAds - deleteTask.current;
				mAdapter.notifyDataSetChanged();
				actualizaBotaoDelete();
				setTextContador();
				deleteTask.progressDialog.dismiss();
				goBack();
				if (favoritos.size() <= 0) {
					statusFavoritos();
				}

			}
		});

	}

	/**
	 * Refreshes the selection label only in selection mode; outside it the label shows the total
	 * from setTextContador.
	 */
	private void actualizaBotaoDelete() {
		if (ExpandableListAdapter_Favoritos.showBox) {
			String texto = numDelAds
					+ " "
					+ getResources().getQuantityString(
							R.plurals.favorites_selected, numDelAds, numDelAds);

			if (numDelAds == numFavoritos) {
				texto = getString(R.string.all)
						+ " "
						+ getResources().getQuantityString(
								R.plurals.favorites_selected, numDelAds,
								numDelAds);
			}

			contador.setText(texto);
		}
	}

	/**
	 * Deletes the single ad chosen from the context menu, using mGrupoCorrente and
	 * mAnuncioCorrente, and drops its group if that leaves it empty.
	 */
	private void deleteFavorito() {
		// ##### DELETAR UM ANÚNCIO SELECIONADO ######
		// verificando se o anuncio está na lista "anuncios").
		// Caso esteja deverá ser desmarcado no botão favoritos.
		for (Anuncio add : SearchResults.anuncios) {
			if (add.getAdPubKey().equals(
					ExpandableListAdapter_Favoritos.children.get(mGrupoCorrente)
							.get(mAnuncioCorrente).getAdPubKey())) {
				add.setFavorito(false);
				break;
			}

		}

		Homepage.idsFavoritos.remove(ExpandableListAdapter_Favoritos.children
				.get(mGrupoCorrente).get(mAnuncioCorrente).getAdPubKey());
		ExpandableListAdapter_Favoritos.children.get(mGrupoCorrente).remove(
				mAnuncioCorrente);
		// verificando se um grupo ficou vazio e tem que ser excluido
		if (favoritos.get(mGrupoCorrente).size() <= 0) {
			ExpandableListAdapter_Favoritos.children.remove(mGrupoCorrente);
			ExpandableListAdapter_Favoritos.groups.remove(mGrupoCorrente);

		}
		mAdapter.notifyDataSetChanged();
		// Reset to -1 so goSendByMail does not fall back to an ad that no longer exists at those
		// indexes.
		mAnuncioCorrente = -1;
		mGrupoCorrente = -1;
		setTextContador();
		statusFavoritos();
	}

	/**
	 * Shows the empty-state view and hides the list, counter and Options button when there are no
	 * groups, and the reverse otherwise.
	 */
	private void statusFavoritos() {
		if (favoritos.size() <= 0) {
			findViewById(R.id.favoritos_layout_empty).setVisibility(View.VISIBLE);
			findViewById(R.id.favoritos_layout_lista).setVisibility(View.GONE);
			findViewById(R.id.favoritos_layout_contador).setVisibility(View.GONE);
			btOptions.setVisibility(View.GONE);
		} else {
			findViewById(R.id.favoritos_layout_empty).setVisibility(View.GONE);
			findViewById(R.id.favoritos_layout_lista).setVisibility(View.VISIBLE);
			findViewById(R.id.favoritos_layout_contador).setVisibility(View.VISIBLE);
			btOptions.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Recounts numFavoritos from the group sizes, which the "all" checks elsewhere depend on, then
	 * shows the total.
	 */
	private void setTextContador() {
		numFavoritos = 0;
		for (int i = 0; i < favoritos.size(); i++) {
			numFavoritos += favoritos.get(i).size();
		}
		contador.setText(getResources().getQuantityString(R.plurals.favoritos,
				numFavoritos, numFavoritos));
	}

	/**
	 * Builds a comma-separated list of the public keys of all checked ads; if none are checked, it
	 * uses the ad from the context menu instead.
	 */
	private void goSendByMail(int option) {
		String stringAdIds = "";
		for (ArrayList<Anuncio> grupo : favoritos) {
			for (Anuncio add : grupo) {
				if (add.isSelected() == true) {
					stringAdIds += (stringAdIds.length() > 0) ? ", " + add.getAdPubKey() : add.getAdPubKey();
				}
			}
		}
		if (stringAdIds.length() == 0 && mGrupoCorrente > -1 && mAnuncioCorrente > -1) {
			stringAdIds = favoritos.get(mGrupoCorrente).get(mAnuncioCorrente).getAdPubKey();
		}

		final Intent mItent = new Intent(getString(R.string.str_package)+ ".SENDBYMAIL");
		Bundle b = new Bundle();
		b.putInt("option", option); // 0 = enviar [to] e 1= receber [by]
		b.putInt("from", 1); // 0 = anuncios e 1= favoritos
		// The count sent is at least 1: with nothing checked but a long-pressed ad, numDelAds 0
		// becomes "1"; when every ad is checked, the "all" string is sent.
		int auxNumDelAds = (numDelAds>0)? numDelAds: 1;
		b.putString("favoritos", (numDelAds == numFavoritos)? getString(R.string.all): Integer.toString(auxNumDelAds));
		b.putString("adPublicKeyList", stringAdIds);
		mItent.putExtra(Intent.EXTRA_INTENT, b);
		startActivity(mItent);
	}

	/**
	 * Shows a progress dialog until Login finishes loading favourites, then binds the list on the
	 * main thread.
	 */
	private class SynchronizeFavoritosTask extends
			AsyncTask<Object, Integer, Object> {

		private ProgressDialog progressDialog = new ProgressDialog(
				Favoritos.this);

		@Override
		protected Object doInBackground(Object... params) {
			// Returns only once Login.loadingFavoritesFromServer becomes false.
			while (Login.loadingFavoritesFromServer) {

			}
			return null;
		}

		protected void onPreExecute() {
			progressDialog.setMessage("Loading Favorites From Server");
			progressDialog.show();
		}

		protected void onPostExecute(Object result) {
			progressDialog.dismiss();
			inicializaLista();
		}
	};

	// ATUALIZAR FAVORITOS
	private class UpdateFavoritosTask extends AsyncTask<Object, Object, Object> {
		private ArrayList<ArrayList<Anuncio>> arrayFavoritos = new ArrayList<ArrayList<Anuncio>>();
		private ArrayList<String> arrayGroups = new ArrayList<String>();
		private Boolean noConnection = false;
		private ProgressDialog progressDialog = new ProgressDialog(
				Favoritos.this);
		private Handler myHandler;
		/**
		 * Count of fetch threads still running; the worker loop reads it and the main-thread
		 * handler decrements it.
		 */
		private volatile int num_fav_updating = 0;
		private Boolean showAlerta = false;

		@Override
		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(Favoritos.this)) {
				final ArrayList<Thread> threads = new ArrayList<Thread>();
				// deixar executando os processos em segundo plano sem
				// esperar
				// o retorno concatenando o retorno dentro de um arrayholder
				for (int i = 0; i < favoritos.size(); i++) {
					// Fills the result lists with nulls first so each thread can set its own slot
					// by index.
					arrayFavoritos.add(new ArrayList<Anuncio>());
					arrayGroups.add("");
					for (int k = 0; k < favoritos.get(i).size(); k++) {
						arrayFavoritos.get(i).add(null);
					}
				}

				for (int i = 0; i < favoritos.size(); i++) {
					for (int k = 0; k < favoritos.get(i).size(); k++) {

						final int grupo = i;
						final int pos = k;
						// limita o número de atualizações em curso
						// ao mesmo tempo
						while (num_fav_updating > 10) {
							// aguarda
						}
						synchronized (UpdateFavoritosTask.this) {
							num_fav_updating++;
						}

						Thread updateFavorito = new Thread() {
							public void run() {
								try {
									GetAd getAd = new GetAd(Favoritos.this);
									getAd.setApplicationKey(getString(R.string.ws_applicationKey));
									getAd.setAdPublickey(favoritos.get(grupo)
											.get(pos).getAdPubKey());
									getAd.execute();

									Anuncio add = getAd.getAnuncio();
									// The group's name is taken from each fetched ad's
									// sub-category, so the last fetch to finish in a group sets
									// its name.
									arrayFavoritos.get(grupo).set(pos, add);
									arrayGroups.set(grupo,
											add.getSubCategoryName());

								} catch (Exception e) {
									// retornar ao objeto que já possuia
									// anteriormente da versão antiga
									arrayFavoritos.get(grupo).set(pos,
											favoritos.get(grupo).get(pos));
									showAlerta = true;
								}
								// Each thread sends a message whether its fetch worked or not, so
								// the running count always goes down.
								myHandler.sendEmptyMessage(0);
							}
						};
						updateFavorito.start();
						threads.add(updateFavorito);
					}
				}
				// Waits for every thread so onPostExecute sees complete lists.
				for (Thread t : threads) {
					try {
						t.join();
					} catch (InterruptedException e) {
						break;
					}
				}
			} else {
				noConnection = true;
			}

			return null;
		}

		protected void onPreExecute() {
			// Created here, on the main thread, so decrements run there and are serialised with
			// the same lock as increments.
			myHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					synchronized (UpdateFavoritosTask.this) {
						num_fav_updating--;
					}
				}
			};

			noConnection = false;
			progressDialog.setMessage(getString(R.string.loading_favoritos));
			progressDialog.show();
		}

		protected void onPostExecute(Object result) {
			progressDialog.dismiss();
			if (noConnection == false) {
				// The static lists now point to new objects; the checkNewFavoritos call below
				// rebinds the adapter to them.
				favoritos = arrayFavoritos;
				groups = arrayGroups;
				mAdapter.notifyDataSetChanged();
				// After a refresh forced by a version change or the updateFavoritos flag, the
				// flags are cleared so the next opening uses the one-day rule.
				if (!Homepage.last_appVersion.equals(getString(R.string.about_versao))
						|| Homepage.updateFavoritos) {
					Homepage.last_appVersion = getString(R.string.about_versao);
					Homepage.updateFavoritos = false;
				}
				Date data_actual = new Date();
				// Stamps the refresh time that hasExpired compares against.
				lastUpdate = Long.toString(data_actual.getTime());
				Homepage.handlerConfig.sendEmptyMessage(0);

				saveFavoritos();
			} else if(showAlerta ==true){
				alertDialog.setTitle(R.string.favorites);
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.setButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
			}
			// Runs after every refresh, connected or not, to bind and show whichever lists are
			// current.
			checkNewFavoritos();
		}
	};

	/**
	 * Starts a refresh; when podeCancelar is true, cancelling the dialog stops the task and shows
	 * the existing list through checkNewFavoritos.
	 */
	private void updateFavoritos(Boolean podeCancelar) {
		final UpdateFavoritosTask updateFavoritosTask = new UpdateFavoritosTask();
		updateFavoritosTask.execute();
		if (podeCancelar) {
			updateFavoritosTask.progressDialog.setCancelable(true);
			updateFavoritosTask.progressDialog
					.setOnCancelListener(new OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							updateFavoritosTask.cancel(true);
							updateFavoritosTask.progressDialog.dismiss();
							checkNewFavoritos();
						}
					});
		}

	}

	/**
	 * True when more than 86400000 ms, that is 24 × 60 × 60 × 1000, have passed since lastUpdate;
	 * the default "0" always counts as expired.
	 */
	private Boolean hasExpired() {
		Date data_actual = new Date();
		Long result = data_actual.getTime() - Long.parseLong(lastUpdate);

		// expira após um dia (em milissegundos)
		return (result > 86400000L) ? true : false;
	}

	/**
	 * Selecting Favourites from the menu while already here only leaves selection mode.
	 */
	@Override
	public void goFavorites() {
		if (ExpandableListAdapter_Favoritos.showBox) {
			goBack();
		}

	}
}
