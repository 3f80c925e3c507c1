/*
 * Turns either the app's own icon or an input stream into a Bitmap on a task executor. Each task's
 * compute stores the bitmap or the caught exception in its fields and returns whether it
 * succeeded. onResult uses that flag to call onBitmapLoaded or onBitmapError, and does nothing
 * when the callback is null.
 */
package com.ogury.analytics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;

import java.io.InputStream;

public class BitmapLoader {

	public class AppIconTask extends ExecutableTask<Void, Void, Boolean> {
		public Bitmap bitmap;
		public Exception error;
		public BitmapCallback callback;
		public Context context;

		public AppIconTask(Context context, BitmapCallback callback) {
			this.context = context;
			this.callback = callback;
		}

		@Override
		public Boolean compute(Void... params) {
			try {
				Drawable d = context.getPackageManager().getApplicationIcon(context.getPackageName());
				// From API 26 an adaptive icon has no single backing bitmap, so its background and
				// foreground are stacked in a LayerDrawable and rasterized onto an ARGB_8888
				// bitmap at the layer's intrinsic size.
				if (Build.VERSION.SDK_INT >= 26 && d instanceof AdaptiveIconDrawable) {
					Drawable backgroundDr = ((AdaptiveIconDrawable) d).getBackground();
					Drawable foregroundDr = ((AdaptiveIconDrawable) d).getForeground();

					Drawable[] layers = new Drawable[2];
					layers[0] = backgroundDr;
					layers[1] = foregroundDr;

					LayerDrawable layerDrawable = new LayerDrawable(layers);

					int width = layerDrawable.getIntrinsicWidth();
					int height = layerDrawable.getIntrinsicHeight();

					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

					Canvas canvas = new Canvas(bitmap);
					// A drawable's bounds default to empty, so without matching them to the canvas
					// nothing would be drawn.
					layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					layerDrawable.draw(canvas);
				} else if (Build.VERSION.SDK_INT >= 21 && d instanceof VectorDrawable) {
					int width = d.getIntrinsicWidth();
					int height = d.getIntrinsicHeight();
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					d.draw(canvas);
				} else
					bitmap = ((BitmapDrawable) d).getBitmap();
			} catch (Exception e) {
				// A missing package, a non-bitmap drawable failing the BitmapDrawable cast, or a
				// non-positive intrinsic size rejected by createBitmap all end here and are
				// reported as errors.
				error = e;
				return false;
			}
			return true;
		}

		@Override
		public void onResult(Boolean loaded) {
			if (loaded) {
				if (callback != null)
					callback.onBitmapLoaded(bitmap);
			} else {
				if (callback != null)
					callback.onBitmapError(error);
			}
		}
	}

	public class StreamDecodeTask extends ExecutableTask<Void, Void, Boolean> {

		public InputStream stream;
		public boolean closeStream;
		public BitmapCallback callback;
		public Bitmap bitmap;
		public Exception error;

		public StreamDecodeTask(InputStream stream, boolean closeStream, BitmapCallback callback) {
			this.stream = stream;
			this.closeStream = closeStream;
			this.callback = callback;
		}

		@Override
		public Boolean compute(Void... params) {
			try {
				// BitmapFactory returns null rather than throwing on undecodable data, so a null
				// bitmap can still be reported as loaded.
				bitmap = BitmapFactory.decodeStream(stream);
				// The stream is closed here only when closeStream is set; otherwise the caller
				// keeps ownership of it.
				if (closeStream)
					stream.close();
			} catch (Exception e) {
				error = e;
				return false;
			}
			return true;
		}

		@Override
		public void onResult(Boolean loaded) {
			if (loaded) {
				if (callback != null)
					callback.onBitmapLoaded(bitmap);
			} else {
				if (callback != null)
					callback.onBitmapError(error);
			}
		}
	}

	public interface BitmapCallback {
		void onBitmapLoaded(Bitmap result);
		void onBitmapError(Exception error);
	}

}
