/*
 * A title-less dialog that opens the stored address in a viewer app, copies it to the clipboard,
 * or just closes. Callers must call setUrl before the user taps a button. Each button runs its
 * action and then dismisses the dialog.
 */
package com.syromex.vinews.Noticias.Highlights;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Toast;

import com.syromex.vinews.R;

/**
 * Mais opções da notícia: abrir o endereço no browser ou copiá-lo.
 */
public class DialogMoreOptions extends Dialog {
	private Activity activity;
	private String url = "";

	public DialogMoreOptions(Activity a) {
		super(a);
		activity = a;

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_more_options);

		// Sets the dialog to 80% of the display width, truncated by the int cast: a 720-pixel
		// display gives 576. The height wraps the content.
		int layout_width = (int)((double)a.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
		getWindow().setLayout(layout_width, LayoutParams.WRAP_CONTENT);

		// Listener Botões
		findViewById(R.id.dialog_more_options_bt_browser).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				openBrowser();
				dismiss();
			}
		});

		findViewById(R.id.dialog_more_options_bt_copy).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				copyUrl();
				dismiss();
			}
		});

		findViewById(R.id.dialog_more_options_bt_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dismiss();
			}
		});
	}

	public void setUrl(String url) {
		this.url = url;
	}

	// BROWSER
	private void openBrowser() {
		try {
			// A failure to start the activity, such as no app handling the address, is caught and
			// shown as a short toast instead.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			Toast.makeText(activity, activity.getString(R.string.problem_opening), Toast.LENGTH_SHORT).show();
		}
	}

	// COPIAR
	private void copyUrl() {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy_url string is only the clip's label; the address itself is the clip's text.
		clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.copy_url), url));
	}
}
