package com.syromex.vinews.Anuncios.Ajuda;

import com.syromex.vinews.MainActivity;

public class Ajuda extends MainActivity {

	@Override
	public void goAbout() {
	}
	
}
