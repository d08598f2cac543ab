package com.syromex.vinews.Noticias.Objects;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syromex.vinews.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Stack;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Loads images on one background thread. Bitmaps are kept in memory by name and on disk as name +
 * ".jpg" in cacheDir, so the same name must always mean the same image.
 */
public class ImageLoaderNews {

	// cache de imagens
	private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private File cacheDir;

	PhotosQueue photosQueue = new PhotosQueue();
	PhotosLoader photoLoaderThread = new PhotosLoader();

	public ImageLoaderNews(Context context) {
		// prioridade abaixo do normal
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

		// verifica disponibilidade de sdcard
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			cacheDir = new File(
					MainActivity.path
							+ "/noticias");
		else
			cacheDir = context.getCacheDir();

		// cria pasta de cache das imagens
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public void DisplayImage(String url, String name, Activity activity,
			ImageView imageView, LinearLayout layout, int size) {
		// se imagem se encontra em cache
		if (cache.containsKey(name)) {
			// A name cached with a null bitmap (a failed load) still counts as cached. The view is
			// shown with its current image and no new download is queued.
			if (cache.get(name) != null)
				imageView.setImageBitmap(cache.get(name));
			layout.setVisibility(View.INVISIBLE);
			imageView.setVisibility(View.VISIBLE);
		} else {
			// guarda na fila para descarregar
			queuePhoto(url, name, activity, imageView, layout, size);
		}
	}

	private void queuePhoto(String url, String name, Activity activity,
			ImageView imageView, LinearLayout layout, int size) {
		// limpar imagens previamente requeridas para associar na mesma imageView
		photosQueue.Clean(imageView);
		// Clean first drops older pending requests for this ImageView, so a reused view loads only
		// its newest image. The stack is popped last-in-first-out, so the latest request loads
		// first.
		PhotoToLoad p = new PhotoToLoad(url, name, imageView, layout, size);
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// inicia a thread se ainda não foi iniciada
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}

	// retorna bmp da imagem correspondente ao url e nome
	private Bitmap getBitmap(String str_url, String name, int size) {
		// The disk copy is tried first. decodeFile returns null when the file does not exist.
		File f = new File(cacheDir, name + ".jpg");

		// se a imagem foi previamente guardada em sdcard
		Bitmap b = decodeFile(f, size);
		if (b != null)
			return b;

		Bitmap bitmap = null;
		// Any failure (network, decode, or a null bitmap at compress) is swallowed and the bitmap
		// is returned as it stands, possibly null.
		try {
			// faz download da imagem a partir do url
			URL imageUrl = new URL(str_url);
			URLConnection conn = imageUrl.openConnection();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 8190);

			// coloca imagem em bytearraybuffer
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			while ((current = bis.read()) != -1)
				baf.append((byte) current);

			// coloca bytearraybuffer em array de bytes
			byte[] imageData = baf.toByteArray();
			int quality = 90;

			// redimensiona a imagem
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The bounds-only pass reads the dimensions without allocating pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(imageData, 0, imageData.length, o);

			int width_tmp = o.outWidth;
			int scale = 1;
			int margem = 0;
			// For images 480 wide or more, the target drops to two thirds of size.
			if (width_tmp >= 480)
				margem = size / 3;

			// Halves while half the width still reaches the target, so scale is a power of two.
			// Example: width 1600, size 300, target 200 gives 800, 400, 200, so scale is 8 and the
			// result is 200 wide.
			while (true) {
				if ((width_tmp / 2) < (size - margem))
					break;
				width_tmp /= 2;
				scale *= 2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			bitmap = BitmapFactory.decodeByteArray(imageData, 0,
					imageData.length, o2);

			// save image to cache

			FileOutputStream fos = new FileOutputStream(f);
			BufferedOutputStream output = new BufferedOutputStream(fos, 8190);
			// The downsampled bitmap is saved at quality 90, and decodeFile reads it on later
			// calls.
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
			output.flush();
			output.close();

		} catch (Exception e) {
		}

		return bitmap;
	}

	// decodifica imagem a partir de guardada em sdcard no formato File
	private Bitmap decodeFile(File f, int size) {
		try {
			System.gc();
			// redimensionar
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			// The file is opened twice, once for bounds and once to decode. Only a missing file is
			// caught.
			BitmapFactory.decodeStream(new FileInputStream(f), null, o);

			// find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth;
			int scale = 1;
			int margem = 0;
			if (width_tmp >= 480)
				margem = size / 3;

			while (true) {
				if ((width_tmp / 2) < (size - margem))
					break;
				width_tmp /= 2;
				scale *= 2;
			}
			System.gc();
			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			System.gc();
			return BitmapFactory.decodeStream(new FileInputStream(f),
					null, o2);
		} catch (FileNotFoundException e) {
		}

		return null;
	}

	// classe imagem a carregar
	private class PhotoToLoad {
		public String url, name;
		public ImageView imageView;
		public LinearLayout linearLayout;
		public int size;

		public PhotoToLoad(String u, String l, ImageView i,
				LinearLayout layout, int s) {
			url = u;
			name = l;
			imageView = i;
			this.linearLayout = layout;
			this.size = s;
		}
	}

	// elemento de execução para carregar imagens em background
	class PhotosLoader extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					// The size is read outside the lock. The check under the lock below covers a
					// Clean that runs in between.
					if (photosQueue.photosToLoad.size() == 0)
						synchronized (photosQueue.photosToLoad) {
							photosQueue.photosToLoad.wait();
						}
					if (photosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad = null;
						synchronized (photosQueue.photosToLoad) {
							if (photosQueue.photosToLoad.size() != 0)
								photoToLoad = photosQueue.photosToLoad.pop();
						}
						if (photoToLoad == null)
							continue;
						
						//descarrega bmp
						Bitmap bmp = getBitmap(photoToLoad.url, photoToLoad.name,
								photoToLoad.size);
						// Null results are cached too, so DisplayImage will not retry that name.
						cache.put(photoToLoad.name, bmp);

						// Callers must set the view's tag to the name as a String. If the view was
						// reused for another name meanwhile, the result is not shown.
						Object tag = photoToLoad.imageView.getTag();
						if (tag != null
								&& ((String) tag).equals(photoToLoad.name)) {
							BitmapDisplayer bd = new BitmapDisplayer(bmp,
									photoToLoad.imageView,
									photoToLoad.linearLayout);
							// The view's context must be an Activity, because the view is only
							// touched on the UI thread.
							Activity a = (Activity) photoToLoad.imageView
									.getContext();
							a.runOnUiThread(bd);
						}
					}
					// An interrupt during a download is seen here. An interrupt while waiting
					// throws and ends the loop.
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
				if (photosToLoad.size() > 0) {
					// The index advances only when nothing was removed, because remove shifts
					// later elements down.
					for (int j = 0; j < photosToLoad.size();) {
						if (photosToLoad.get(j).imageView == image) {
							photosToLoad.remove(j);
						} else {
							++j;
						}
					}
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
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			// The layout is hidden even when the bitmap is null, the same as in the cached branch
			// of DisplayImage.
			linearLayout.setVisibility(View.INVISIBLE);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	public void stopThread() {
		photoLoaderThread.interrupt();
	}

	public void clearCache() {
		try {
			// Only the memory cache is cleared. Files on disk stay.
			cache.clear();
		} catch (Exception e) {
		}
	}

}
