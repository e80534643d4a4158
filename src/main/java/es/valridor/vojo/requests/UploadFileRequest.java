package es.valridor.vojo.requests;

import android.content.Context;
import android.graphics.Bitmap;

import es.valridor.lib.network.multipart.FileArrayPart;
import es.valridor.lib.network.multipart.Part;
import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a bitmap as a multipart JPEG and reports the server's stored filename or an error code
 * to an optional listener. doFillParams scales the image, compresses it and attaches the bytes as
 * the "image" part. A reply without "error" 0 is routed into onHTTPError, so the listener receives
 * one error callback for both kinds of failure.
 */
public class UploadFileRequest extends VojoAsyncRequest {
	/**
	 * Replaced by the scaled copy once the params are filled.
	 */
	private Bitmap bitmap;
	
	private UploadFileRequestListener listener;
	private static final int MAX_IMAGE_SIZE = 800;
	private static final int IMAGE_QUALITY = 80;
	private static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.JPEG;
	
	public UploadFileRequest(Context c,Bitmap bitmap,UploadFileRequestListener listener) {
		super(c, FastAsyncRequest.HttpMethod.POST_MULTIPART,"/messages/upload");
		this.bitmap = bitmap;
		this.listener = listener;
	}
	
	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		int h = bitmap.getHeight(),w = bitmap.getWidth();
		double f;
		
		// Scale down so the longest side is at most MAX_IMAGE_SIZE
		if (h>w&&h>MAX_IMAGE_SIZE){
			// Portrait case, e.g. 500 wide by 1000 tall: f is 0.8, giving 400 by 800.
			f = (double)MAX_IMAGE_SIZE / (double)h;
			h = MAX_IMAGE_SIZE;
			w = (int)(f*w);
		}else{
			// Covers landscape and square images, e.g. 1600 by 1200: f is 0.5, giving 800 by 600;
			// 1000 by 1000 becomes 800 by 800.
			if (w>MAX_IMAGE_SIZE){
				f = (double)MAX_IMAGE_SIZE/ (double)w;
				w = MAX_IMAGE_SIZE;
				h = (int)(f*h);
			}
		}
		
		// Called even when no scaling was needed, in which case the size is unchanged.
		bitmap =  Bitmap.createScaledBitmap(bitmap, w, h, true);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG at quality 80, matching the "image/jpeg" type and ".jpg" name given to the part
		// below.
		bitmap.compress(IMAGE_FORMAT, IMAGE_QUALITY, stream);
		
		byte[] byteArray = stream.toByteArray();
		Part p = new FileArrayPart("image",byteArray, "image.jpg", "image/jpeg");
		params.put("image",p);
	}
	
	@Override
	protected void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error",1)==0){
			String filename = result.result.optString("filename");
			if (listener!=null){
				listener.onfileUploadedSucces(filename);
			}
		}else{
			// Passes the result's own error code to the same listener path as an HTTP failure.
			onHTTPError(result.errorCode);
		}
	}
	
	@Override
	protected void onHTTPError(int errorCode) {
		// With no listener, failures are dropped silently.
		if (listener!=null){
			listener.onfileUploadedError(errorCode);
		}
	}
	
	
	public interface UploadFileRequestListener{
		public void onfileUploadedSucces(String filename);
		public void onfileUploadedError(int errorCode);
	}

}
