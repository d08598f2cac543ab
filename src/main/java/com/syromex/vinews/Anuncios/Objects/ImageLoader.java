package com.syromex.vinews.Anuncios.Objects;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syromex.vinews.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Loads ad photos on one low-priority daemon thread, with a memory cache and a disk cache. While a
 * photo loads, the given LinearLayout is shown instead of the ImageView, and they swap when it
 * ends.
 */
public class ImageLoader {

	// cache de imagens
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private File cacheDir;

	PhotosQueue photosQueue = new PhotosQueue();
	PhotosLoader photoLoaderThread = new PhotosLoader();

	public ImageLoader(Context context) {
		// prioridade abaixo do normal
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		photoLoaderThread.setDaemon(true);

		// verifica disponibilidade de sdcard
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			cacheDir = new File(MainActivity.path + "/anuncios/thumbs");
		else
			cacheDir = context.getCacheDir();
	}

	public void DisplayImage(String url, Activity activity, ImageView imageView, LinearLayout layout) {
		// se imagem se encontra em cache
		if (cache.containsKey(url)) {
			// On a cache hit, the loading layout is hidden at once, just as BitmapDisplayer would
			// do.
			imageView.setImageBitmap(cache.get(url));
			layout.setVisibility(View.INVISIBLE);
			imageView.setVisibility(View.VISIBLE);
		} else {
			// guarda na fila para descarregar
			queuePhoto(url, activity, imageView, layout);
		}
	}

	private void queuePhoto(String url, Activity activity, ImageView imageView, LinearLayout layout) {
		// limpar imagens previamente requeridas para associar na mesma imageView
		PhotoToLoad p = new PhotoToLoad(url, activity, imageView, layout);
		synchronized (photosQueue.photosToLoad) {
			// Leaves at most one pending request per ImageView. The stack is LIFO, so the last row
			// requested loads first.
			photosQueue.Clean(imageView);
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// inicia a thread se ainda não foi iniciada
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}

	// retorna bmp da imagem correspondente ao url (sdcard ou download)
	private Bitmap getBitmap(String url) {
		// The disk file name is the decimal hashCode of the URL.
		File f = new File(cacheDir, String.valueOf(url.hashCode()));

		// se a imagem foi previamente guardada em sdcard
		Bitmap b = BitmapFactory.decodeFile(f.getPath());
		if (b != null)
			return b;

		try {
			// faz download da imagem a partir do url e guarda em sdcard (cria a pasta de cache se preciso)
			if (!cacheDir.exists())
				cacheDir.mkdirs();
			InputStream is = Utils.fetch(url);
			OutputStream os = new FileOutputStream(f);
			Utils.CopyStream(is, os);
			os.close();
			is.close();
			// Any failure to fetch, write or decode returns null.
			return BitmapFactory.decodeFile(f.getPath());
		} catch (Exception e) {
			return null;
		}
	}

	// classe imagem a carregar
	private class PhotoToLoad {
		public String url;
		public Activity activity;
		public ImageView imageView;
		public LinearLayout linearLayout;

		public PhotoToLoad(String u, Activity a, ImageView i, LinearLayout l) {
			url = u;
			activity = a;
			imageView = i;
			linearLayout = l;
		}
	}

	// elemento de execução para carregar imagens em background
	class PhotosLoader extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					PhotoToLoad photoToLoad;
					synchronized (photosQueue.photosToLoad) {
						while (photosQueue.photosToLoad.size() == 0)
							photosQueue.photosToLoad.wait();
						photoToLoad = photosQueue.photosToLoad.pop();
					}

					// descarrega bmp
					Bitmap bmp = getBitmap(photoToLoad.url);
					// A failed load is not cached, so the next DisplayImage for the URL tries
					// again.
					if (bmp != null)
						cache.put(photoToLoad.url, bmp);

					// a imageView pode ter sido reutilizada para outro url
					Object tag = photoToLoad.imageView.getTag();
					// The displayer runs even when bmp is null, so the loading layout is always
					// replaced by the ImageView. The only exception is when the view's tag has
					// since changed.
					if (tag != null && tag.equals(photoToLoad.url))
						photoToLoad.activity.runOnUiThread(new BitmapDisplayer(bmp,
								photoToLoad.imageView, photoToLoad.linearLayout));

					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	class PhotosQueue {
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		// limpa imagens previamente requeridas para associar na mesma imageView
		public void Clean(ImageView image) {
			synchronized (photosToLoad) {
				for (int j = 0; j < photosToLoad.size();) {
					if (photosToLoad.get(j).imageView == image)
						photosToLoad.remove(j);
					else
						++j;
				}
			}
		}
	}

	// seta imagem bmp descarregada em imageView
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;
		LinearLayout linearLayout;

		public BitmapDisplayer(Bitmap b, ImageView i, LinearLayout l) {
			bitmap = b;
			imageView = i;
			linearLayout = l;
		}

		public void run() {
			// With no bitmap, the view keeps whatever image it already had, such as the adapter's
			// no_foto placeholder.
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			linearLayout.setVisibility(View.INVISIBLE);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears memory only. Files on disk stay, so getBitmap reads them back without downloading.
	 */
	public void clearCache() {
		cache.clear();
	}

}
