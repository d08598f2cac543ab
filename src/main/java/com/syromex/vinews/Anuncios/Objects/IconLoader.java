package com.syromex.vinews.Anuncios.Objects;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Loads icons on one low-priority daemon thread. Icons are cached in memory at full size and on
 * disk under cacheDir/icons. They are resized to the requested width and height each time they are
 * shown.
 */
public class IconLoader {

	// cache de icones (tamanho original; redimensionados ao mostrar)
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private File cacheDir;

	IconsQueue iconsQueue = new IconsQueue();
	/**
	 * Started lazily by the first queueIcon, since a Thread can only be started once.
	 */
	IconsLoader iconLoaderThread = new IconsLoader();

	public IconLoader(Context context) {
		// prioridade abaixo do normal
		iconLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		iconLoaderThread.setDaemon(true);

		cacheDir = new File(context.getCacheDir(), "icons");
	}

	public void DisplayImage(String url, Activity activity, ImageView imageView, int width, int height) {
		// se o icone se encontra em cache
		if (cache.containsKey(url)) {
			imageView.setImageBitmap(Utils.recizeImage(cache.get(url), width, height));
		} else {
			// guarda na fila para descarregar
			queueIcon(url, activity, imageView, width, height);
		}
	}

	private void queueIcon(String url, Activity activity, ImageView imageView, int width, int height) {
		IconToLoad p = new IconToLoad(url, activity, imageView, width, height);
		synchronized (iconsQueue.iconsToLoad) {
			// limpar icones previamente requeridos para associar na mesma imageView
			iconsQueue.Clean(imageView);
			iconsQueue.iconsToLoad.push(p);
			iconsQueue.iconsToLoad.notifyAll();
		}

		// inicia a thread se ainda não foi iniciada
		if (iconLoaderThread.getState() == Thread.State.NEW)
			iconLoaderThread.start();
	}

	// retorna bmp do icone correspondente ao url (cache em disco ou download)
	private Bitmap getBitmap(String url) {
		// The disk file name is the decimal hashCode of the URL.
		File f = new File(cacheDir, String.valueOf(url.hashCode()));

		Bitmap b = BitmapFactory.decodeFile(f.getPath());
		if (b != null)
			return b;

		try {
			// faz download do icone e guarda em disco
			if (!cacheDir.exists())
				cacheDir.mkdirs();
			InputStream is = Utils.fetch(url);
			OutputStream os = new FileOutputStream(f);
			Utils.CopyStream(is, os);
			os.close();
			is.close();
			// Decodes from the file just written. A failed fetch, write or decode returns null and
			// nothing is cached.
			return BitmapFactory.decodeFile(f.getPath());
		} catch (Exception e) {
			return null;
		}
	}

	// classe icone a carregar
	private class IconToLoad {
		public String url;
		public Activity activity;
		public ImageView imageView;
		public int width, height;

		public IconToLoad(String u, Activity a, ImageView i, int w, int h) {
			url = u;
			activity = a;
			imageView = i;
			width = w;
			height = h;
		}
	}

	// elemento de execução para carregar icones em background
	class IconsLoader extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					IconToLoad iconToLoad;
					synchronized (iconsQueue.iconsToLoad) {
						while (iconsQueue.iconsToLoad.size() == 0)
							iconsQueue.iconsToLoad.wait();
						iconToLoad = iconsQueue.iconsToLoad.pop();
					}

					// descarrega bmp
					Bitmap bmp = getBitmap(iconToLoad.url);
					// On failure the view is left untouched. A later DisplayImage for the same URL
					// tries again.
					if (bmp != null) {
						cache.put(iconToLoad.url, bmp);

						// a imageView pode ter sido reutilizada para outro url
						Object tag = iconToLoad.imageView.getTag();
						if (tag != null && tag.equals(iconToLoad.url))
							iconToLoad.activity.runOnUiThread(new BitmapDisplayer(
									Utils.recizeImage(bmp, iconToLoad.width, iconToLoad.height),
									iconToLoad.imageView));
					}

					// Checked after each item; an interrupt while waiting ends the loop through
					// InterruptedException.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	class IconsQueue {
		private Stack<IconToLoad> iconsToLoad = new Stack<IconToLoad>();

		// limpa icones previamente requeridos para associar na mesma imageView
		public void Clean(ImageView image) {
			// Locks the same stack that queueIcon already holds. Java monitors are reentrant, so
			// this does not block.
			synchronized (iconsToLoad) {
				for (int j = 0; j < iconsToLoad.size();) {
					if (iconsToLoad.get(j).imageView == image)
						iconsToLoad.remove(j);
					else
						++j;
				}
			}
		}
	}

	// seta icone descarregado em imageView
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
		}

		public void run() {
			imageView.setImageBitmap(bitmap);
		}
	}

}
