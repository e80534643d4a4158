package es.valridor.lib.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import es.valridor.lib.io.IO;
import es.valridor.lib.util.TLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class TView {
	
	private static final String TAG = TView.class.getName();
	
	/**
	 * Draws the view into a bitmap and writes it into the given folder of the external pictures
	 * directory, named after the current time.
	 * @return the file written, or null if the view could not be drawn or written
	 */
	public static File saveToExternalFolder(View view, String folder, Bitmap.CompressFormat format) {
		File file = null;
		FileOutputStream fos = null;
		try {
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			
			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
			dir.mkdirs();
			file = new File(dir, System.currentTimeMillis() + "." + format.name().toLowerCase(Locale.US));
			fos = new FileOutputStream(file);
			if (!bitmap.compress(format, 100, fos)) {
				file = null;
			}
			bitmap.recycle();
		} catch (Exception e) {
			TLog.e(TAG, "Error while saving view", e);
			file = null;
		} finally {
			IO.close(fos);
		}
		return file;
	}
}
