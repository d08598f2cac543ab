/*
 * Static helpers that style views from the app's theme settings. Images come from PNG files under
 * imgs in the app's files directory, named after a key; colours, fonts, sizes and alpha come from
 * MainActivityNoticias.getConfigValue. Each styling step sits in its own try, so a bad file or an
 * unparsable value skips only that step and leaves the view as it was.
 */
package com.syromex.vinews.Noticias.Objects;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syromex.vinews.Noticias.MainActivityNoticias;

import java.io.File;

public class UtilsNews {

	// define drawable de navegação em layout específico
	public static void setImageDrawable(String keyImage, ImageView image,
			Activity activity) {

		// verifica existencia de imagem
		String imgPath = activity.getFilesDir() + "/imgs/" + keyImage + ".png";
		// A file that exists but is empty is skipped, and the ImageView keeps its current
		// drawable.
		if (new File(imgPath).exists()) {
			if (new File(imgPath).length() > 0)
				try {
					image
							.setImageDrawable(new BitmapDrawable(activity
									.getResources(), BitmapFactory
									.decodeFile(imgPath)));
				} catch (Exception e) {
				}
		}
	}

	// define fonts de navegação em layout específico
	public static void setFont(String keyType, String keyStyle,
			String keyColor, String keySColor, String keySize,
			TextView textView) {
		// keyType gives the family name and keyStyle a Typeface style integer; a non-numeric style
		// skips the whole typeface change.
		try {
			textView.setTypeface(Typeface.create(MainActivityNoticias
					.getConfigValue(keyType), Integer
					.parseInt(MainActivityNoticias.getConfigValue(keyStyle))));
		} catch (Exception e) {
		}

		if (MainActivityNoticias.getConfigValue(keyColor).length() > 0
				&& MainActivityNoticias.getConfigValue(keySColor).length() > 0)
			try {
				// The pressed entry must come first, because ColorStateList uses the first
				// matching entry and the empty set matches every state.
				textView
						.setTextColor(new ColorStateList(
								new int[][] {
										new int[] { android.R.attr.state_pressed },
										new int[] {} },
								new int[] {
										Color
												.parseColor(MainActivityNoticias
														.getConfigValue(keySColor)),
										Color
												.parseColor(MainActivityNoticias
														.getConfigValue(keyColor)) }));
			} catch (Exception e) {
			}
		try {
			// Size is read as whole density-independent pixels.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer
					.parseInt(MainActivityNoticias.getConfigValue(keySize)));
		} catch (Exception e) {
		}
	}

	public static void setStateListDrawable(String keySImage,
			String keySColorTop, String keySColorBottom, String keyImage,
			String keyColorTop, String keyColorBottom, String keyAlpha, View view, Activity activity) {
		// States are added with pressed first and the default last, because StateListDrawable
		// picks the first match and the reverse order would hide the pressed look.
		StateListDrawable sld = new StateListDrawable();

		// se imagem foi correctamente descarregada e guardada e está a ser
		// pressionada
		String imgSPath = activity.getFilesDir() + "/imgs/" + keySImage
				+ ".png";
		// The gradient is used only when no file exists, so an existing but empty file leaves the
		// pressed state with no drawable.
		if (new File(imgSPath).exists()) {
			if (new File(imgSPath).length() > 0)
				try {
					sld.addState(new int[] { android.R.attr.state_pressed },
							new BitmapDrawable(activity.getResources(),
									BitmapFactory.decodeFile(imgSPath)));
				} catch (Exception e) {
				}
		} else if (MainActivityNoticias.getConfigValue(keySColorTop).length() > 0
				&& MainActivityNoticias.getConfigValue(keySColorBottom)
						.length() > 0)
			try {
				sld.addState(
						new int[] { android.R.attr.state_pressed },
						new GradientDrawable(
								GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] {
										Color
												.parseColor(MainActivityNoticias
														.getConfigValue(keySColorTop)),
										Color
												.parseColor(MainActivityNoticias
														.getConfigValue(keySColorBottom)) }));
			} catch (Exception e) {
			}

		// se imagem foi correctamente descarregada e guardada
		String imgPath = activity.getFilesDir() + "/imgs/" + keyImage + ".png";
		if (new File(imgPath).exists()) {
			if (new File(imgPath).length() > 0)
				try {
					sld.addState(new int[] {}, new BitmapDrawable(activity
							.getResources(), BitmapFactory
							.decodeFile(imgPath)));
				} catch (Exception e) {
				}
		} else if (MainActivityNoticias.getConfigValue(keyColorTop).length() > 0
				&& MainActivityNoticias.getConfigValue(keyColorBottom).length() > 0)
			try {
				sld.addState(
						new int[] {},
						new GradientDrawable(
								GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] {
										Color
												.parseColor(MainActivityNoticias
														.getConfigValue(keyColorTop)),
										Color
												.parseColor(MainActivityNoticias
														.getConfigValue(keyColorBottom)) }));
			} catch (Exception e) {
			}
		// se alpha estiver definido
		if (MainActivityNoticias.getConfigValue(keyAlpha).length() > 0) {
			try {
				// keyAlpha is a percentage mapped onto 0–255 with integer division, so 50 gives
				// 50*255/100 = 127.
				sld.setAlpha(Integer.parseInt(MainActivityNoticias
						.getConfigValue(keyAlpha))
						* 255 / 100);
			} catch (Exception e) {
			}
		}
		// The list is set even when no state was added, which replaces any earlier background with
		// one that draws nothing.
		view.setBackgroundDrawable(sld);
	}
}
