/*
 * Abstract check-in or check-out at a point of interest, optionally with an image. execute first
 * uploads the image through UploadFileRequest, with this object as the listener. The returned file
 * name is kept in imageName, and only then is the POST sent, so doFillParams sees the uploaded
 * name. A reply with error 0 becomes a CheckinItem completed with the local poi, promo, text and
 * image name; upload errors, HTTP errors and non-zero errors all reach onFailed.
 */
package es.valridor.vojo.requests;

import android.content.Context;
import android.graphics.Bitmap;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.TLog;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.CheckinItem;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NewCheckinRequest extends VojoRegisteredRequest implements UploadFileRequest.UploadFileRequestListener {

	/**
	 * The bitmap to upload; null skips the upload step.
	 */
	private Bitmap image;
	private String text;
	
	private String poiId;
	private String promoId;
	
	private double lat = 0;
	private double lng = 0;
	
	/**
	 * Set by onfileUploadedSucces before the POST is sent; null when there is no image.
	 */
	private String imageName;
	
	/**
	 * Kept from execute so the send that follows the upload uses the same setting.
	 */
	private boolean showProgress;
	
	
	/**
	 * in picks the checkin path segment or the other one; promoId stays null with this
	 * constructor, so no promo is sent.
	 */
	public NewCheckinRequest(Context c, String poiId, String text, Bitmap image, double lat, double lng, boolean in) throws NoUserIdException {
		super(	c,
				FastAsyncRequest.HttpMethod.POST,
				"/poi/" + to24(poiId) + (in?"/checkin":"/chekout"));
		this.poiId = poiId;
		this.text = text;
		this.image = image;
		this.lat = lat;
		this.lng = lng;
	}
	
	/**
	 * Same as the first constructor, but it also sends and records a promo id.
	 */
	public NewCheckinRequest(Context c, String poiId, String promoId, String text, Bitmap image, double lat, double lng, boolean in) throws NoUserIdException {
		super(	c,
				FastAsyncRequest.HttpMethod.POST,
				"/poi/" + to24(poiId) + (in?"/checkin":"/chekout"));
		this.poiId = poiId;
		this.promoId = promoId;
		this.text = text;
		this.image = image;
		this.lat = lat;
		this.lng = lng;
	}
	
	@Override
	protected void doFillParams(JSONObject params) throws JSONException {
		super.doFillParams(params);
		
		try {
			params.put("userId", VojoPrefs.getUserId(c));
			
			// Text is sent only when non-empty, and the image key only when a bitmap was given,
			// holding the uploaded name.
			if (text != null && text.length() > 0)
				params.put("text", text);
			
			if (image != null)
				params.put("image", imageName);
			
			if (promoId != null)
				params.put("promo", promoId);
			
			// lat and lng are always sent, including 0 when the caller passed 0.
			params.put("lat", lat);
			params.put("lng", lng);
		} catch (Exception e) {
			// Failures are only logged; the request is still sent with whatever parameters were
			// put before the failure.
			TLog.e("REST.SendMessageRequest","Exception while filling params ", e); //$NON-NLS-1$
		}
	}

	@Override
	public void execute(boolean showProgress) {
		// This must be stored before the upload starts, because the listener callback reads it
		// later.
		this.showProgress = showProgress;
		
		// the image, if any, is uploaded first; the request itself is sent once the upload succeeds
		if (image == null) {
			// Without an image, the upload step is skipped by calling the success callback
			// directly with a null name.
			onfileUploadedSucces(null);
		} else {
			UploadFileRequest req = new UploadFileRequest(c, image, this);
			req.execute();
		}
	}
	
	@Override
	protected final void onSuccessfulRequest(RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			JSONObject checkinJSON = result.result.optJSONObject("checkin");
			
			// The item is built from the reply's checkin object, and the local values then
			// overwrite its poi, promo, text and image fields.
			CheckinItem item = new CheckinItem(checkinJSON);
			item.poiId = to24(poiId);
			item.promoId = promoId;
			
			// A missing date is filled with the current time.
			if (item.date == null)
				item.date = new Date();
			
			item.text = text;
			item.image = imageName;
			
			onSuccess(item);
		} else {
			onFailed(result);
		}
	}

	@Override
	protected void onHTTPError(int errorCode) {
		onFailed(null);
	}

	// upload file listener
	
	@Override
	public void onfileUploadedError(int errorCode) {
		// A failed upload ends the check-in; the POST is never sent.
		onFailed(null);
	}

	@Override
	public void onfileUploadedSucces(String name) {
		imageName = name;
		// super.execute is called rather than this.execute, so the upload does not start again.
		super.execute(showProgress);
	}
	
	protected abstract void onSuccess(CheckinItem item);
	protected abstract void onFailed(RequestResult result);
}
