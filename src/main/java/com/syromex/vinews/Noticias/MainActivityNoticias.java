package com.syromex.vinews.Noticias;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.Noticias.Objects.DataBaseHandler;
import com.syromex.vinews.Noticias.Objects.UtilsNews;
import com.syromex.vinews.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;

/**
 * Base dos ecrãs de notícias: estado partilhado (versões, configurações),
 * estilos lidos das configurações e navegação entre os ecrãs de notícias.
 */
public class MainActivityNoticias extends MainActivity {

	// versões e estado das notícias (guardados em configNoticias.xml)
	public static String newsVersion = "-1";
	public static String configVersion = "-1";
	public static String lastUpdate = "";
	public static volatile Boolean all_sections_ready = false;

	// configurações: chave -> valor
	public static HashMap<String, String> configs = new HashMap<String, String>();

	protected DataBaseHandler dataBaseHandler;

	/**
	 * Valor de uma configuração
	 * @param key
	 * @return o valor, ou "" se a chave não existir
	 */
	public static String getConfigValue(String key) {
		String value = null;
		try {
			value = configs.get(key);
		} catch (Exception e) {}
		return value != null ? value : "";
	}

	/**
	 * Aplica a uma view as margens interiores configuradas (em dip);
	 * um lado sem valor configurado mantém a margem que tem
	 */
	public static void setPadding(String keyLeft, String keyTop, String keyRight, String keyBottom, View view, Context context) {
		try {
			float density = context.getResources().getDisplayMetrics().density;
			view.setPadding(getBorder(keyLeft, view.getPaddingLeft(), density),
					getBorder(keyTop, view.getPaddingTop(), density),
					getBorder(keyRight, view.getPaddingRight(), density),
					getBorder(keyBottom, view.getPaddingBottom(), density));
		} catch (Exception e) {}
	}

	private static int getBorder(String key, int actual, float density) {
		try {
			return (int) (Integer.parseInt(getConfigValue(key)) * density + 0.5f);
		} catch (Exception e) {
			return actual;
		}
	}

	/** Fonte, estilo, cor e tamanho configurados de um texto */
	protected void setFont(String keyType, String keyStyle, String keyColor, String keySize, TextView textView) {
		UtilsNews.setFont(keyType, keyStyle, keyColor, keyColor, keySize, textView);
	}

	/** Fundo configurado (imagem, ou gradiente das cores) com a opacidade em percentagem */
	protected void setBackground(String keyImage, String keyColorTop, String keyColorBottom, String keyAlpha, View view) {
		UtilsNews.setStateListDrawable("", "", "", keyImage, keyColorTop, keyColorBottom, keyAlpha, view, this);
	}

	/** Imagem configurada de um botão */
	protected void setImageButton(String keyImage, ImageButton button) {
		UtilsNews.setImageDrawable(keyImage, button, this);
	}

	/**
	 * Grava as versões em configNoticias.xml (lido pelo ConfigNoticiasHandler)
	 */
	protected void saveConfigNoticias() {
		String SAVESTRING = "";
		SAVESTRING += "<config>\n";
		SAVESTRING += "\t<configVersion>" + configVersion + "</configVersion>\n";
		SAVESTRING += "\t<newsVersion>" + newsVersion + "</newsVersion>\n";
		SAVESTRING += "\t<lastUpdate>" + lastUpdate + "</lastUpdate>\n";
		SAVESTRING += "</config>\n";

		try {
			FileOutputStream fOut = openFileOutput("configNoticias.xml", MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);
			osw.write(SAVESTRING);
			osw.flush();
			osw.close();
		} catch (IOException ioe) {}
	}

	/**
	 * Navegação: os ecrãs de notícias abrem aqui; os classificados (0 a 7)
	 * fecham a notícia aberta e seguem pelo MainActivity
	 */
	@Override
	protected void goMenu(int idMenu) {
		switch (idMenu) {
		case N_DESTAQUES:
			goAway(new Intent(getString(R.string.str_package) + ".HIGHLIGHTS"));
			break;
		case N_ULTIMAS:
			goAway(new Intent(getString(R.string.str_package) + ".LATEST"));
			break;
		case N_FAVORITOS:
			goAway(new Intent(getString(R.string.str_package) + ".FAVORITESNEWS"));
			break;
		case N_PESQUISAR:
			goAway(new Intent(getString(R.string.str_package) + ".SEARCH"));
			break;
		default:
			// os classificados abrem pela sua homepage, que abre o ecrã escolhido
			sendBroadcast(new Intent("com.wow.AdClip.CLOSENEWS"));
			firstSplash = false;
			itemintent = new Intent(getString(R.string.str_package) + Homepage.name);
			Bundle b = new Bundle();
			b.putInt("idMenu", idMenu);
			itemintent.putExtra(Intent.EXTRA_INTENT, b);
			startActivity(itemintent);
			break;
		}
	}

	/********************************* MENU DAS NOTÍCIAS *********************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_noticias, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// o menu das notícias não tem o botão de login que o MainActivity actualiza
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.bt_news_highlights:
			goMenu(N_DESTAQUES);
			break;
		case R.id.bt_news_latest:
			goMenu(N_ULTIMAS);
			break;
		case R.id.bt_news_favorites:
			goMenu(N_FAVORITOS);
			break;
		case R.id.bt_news_search:
			goMenu(N_PESQUISAR);
			break;
		case R.id.bt_news_send_report:
			goFeedback();
			break;
		}
		return true;
	}
}
