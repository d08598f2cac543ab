package com.syromex.vinews.Anuncios.Objects;

public class Base64 {

	// codifica os bytes em Base64 (sem quebras de linha)
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
