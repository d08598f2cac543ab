/*
 * Shows the help layout inside the inherited MainActivity screen, sets up its menu button, and
 * turns goAbout into a no-op.
 */
package com.syromex.vinews.Anuncios.Ajuda;

import android.os.Bundle;

import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

public class Ajuda extends MainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ajuda);
		configBotaoLevelMenu();
	}

	@Override
	public void goAbout() {
	}
	
}
