package es.valridor.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import es.valridor.lib.io.IO;

import java.io.File;
import java.io.InputStream;

/**
 * Picks an image from the camera or the gallery. openIntentCameraAndGallery shows a chooser with
 * both; onActivityResult leaves the picked image in imageUri and its decoded copy in bitmap.
 */
public class TCamera {
	
	private static final String TAG = TCamera.class.getName();
	
	/**
	 * Longest side of the bitmaps decoded by getBitmap: larger images are subsampled.
	 */
	private static final int MAX_SIZE = 1024;
	
	/**
	 * The image picked, or the file the camera writes to while the camera is open
	 */
	public Uri imageUri;
	
	/**
	 * The image picked by the last successful onActivityResult
	 */
	public Bitmap bitmap;
	
	/**
	 * Opens a chooser with the gallery and, when an app can take pictures, the camera. The camera
	 * writes into a new file of the external pictures directory, kept in imageUri.
	 * @param chooserTitle string resource with the chooser title
	 * @param noCameraError string resource shown when no camera app is installed
	 */
	public void openIntentCameraAndGallery(Activity activity, int requestCode, int chooserTitle, int noCameraError) {
		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.setType("image/*");
		Intent chooser = Intent.createChooser(galleryIntent, activity.getString(chooserTitle));
		
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			dir.mkdirs();
			imageUri = Uri.fromFile(new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent });
		} else {
			Toast.makeText(activity, noCameraError, Toast.LENGTH_SHORT).show();
		}
		
		activity.startActivityForResult(chooser, requestCode);
	}
	
	/**
	 * Reads the result of the chooser. A gallery pick comes as the intent's data; a picture from
	 * the camera is in the file of imageUri. Nothing changes unless the result is RESULT_OK. The
	 * callers only hand in the result of their image request, so requestCode is not checked.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (data != null && data.getData() != null) {
				imageUri = data.getData();
			}
			if (imageUri != null) {
				bitmap = getBitmap(activity, imageUri);
			}
		}
	}
	
	/**
	 * Decodes the image of a content or file Uri, subsampled so its longest side stays near
	 * MAX_SIZE. Null if it cannot be read.
	 */
	public static Bitmap getBitmap(Context context, Uri uri) {
		InputStream is = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			is = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			IO.close(is);
			
			int sampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_SIZE) {
				sampleSize *= 2;
			}
			
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			is = context.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(is, null, options);
		} catch (Exception e) {
			TLog.e(TAG, "Error while reading " + uri, e);
		} finally {
			IO.close(is);
		}
		return null;
	}
	
	/**
	 * Asks the media scanner to add the file to the gallery.
	 */
	public static void galleryAddPic(Context context, File file) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(file));
		context.sendBroadcast(mediaScanIntent);
	}
}
