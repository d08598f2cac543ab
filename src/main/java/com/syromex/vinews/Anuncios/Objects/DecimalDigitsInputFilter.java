package com.syromex.vinews.Anuncios.Objects;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalDigitsInputFilter implements InputFilter {

	private int casasDecimais;

	public DecimalDigitsInputFilter(int casasDecimais) {
		this.casasDecimais = casasDecimais;
	}

	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		// texto que resultaria da alteração
		String resultado = dest.subSequence(0, dstart).toString()
				+ source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());

		int separador = resultado.indexOf('.');
		if (separador < 0)
			separador = resultado.indexOf(',');

		// rejeita a alteração se ficar com mais casas decimais que as permitidas
		if (separador >= 0 && resultado.length() - separador - 1 > casasDecimais)
			return dest.subSequence(dstart, dend);

		return null;
	}
}
