/*
 * Shows the version screen: sets the sobre_versao layout, then runs the configBotaoLevelMenu setup
 * inherited from MainActivity.
 */
package com.syromex.vinews.Anuncios.Sobre;

import android.os.Bundle;

import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

public class SobreVersao extends MainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sobre_versao);
		configBotaoLevelMenu();
	}
}
