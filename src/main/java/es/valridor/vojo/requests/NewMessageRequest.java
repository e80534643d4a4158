/*
 * Sends a message with optional text, image, target location and recipient list, uploading the
 * image first when there is one. execute stores the progress flag, then either goes straight to
 * onfileUploadedSucces with a null name or starts an UploadFileRequest that calls back into this
 * object. onfileUploadedSucces records the uploaded file name and only then runs the real request,
 * so doFillParams can put that name under image. Upload errors, HTTP errors and a nonzero error
 * field all end in onFailedSendMessageRequest.
 */
package es.valridor.vojo.requests;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.TLog;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Message;
import es.valridor.vojoapp.VojoApp;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NewMessageRequest extends VojoRegisteredRequest 
implements UploadFileRequest.UploadFileRequestListener {
	/**
	 * The sender's own location, read from VojoApp when params are filled and sent as ulocation;
	 * it is separate from the location field, which holds the location passed in.
	 */
	private Location myLocation;

	private Location location;
	private String text;
	private Bitmap image;

	/**
	 * Server-side name of the uploaded image, set by onfileUploadedSucces before the request runs.
	 */
	private String imageName;
	private List<String> toId;
	
	private boolean showProgress = false;
	
	private boolean geofence = false;

	public NewMessageRequest(final Context c, final Location l, final String textMessage, final Bitmap imageMessage, final List<String> to, final boolean geofence) throws NoUserIdException {
		super(c, FastAsyncRequest.HttpMethod.POST, "/messages/sendd");
		
		this.location   = l;
		this.text       = textMessage;
		this.image      = imageMessage;
		this.toId       = to;
		this.geofence   = geofence;
		
	}
	
	public NewMessageRequest(final Context c, final Location l, final String textMessage, final Bitmap imageMessage, final List<String> to) throws NoUserIdException {
this (c, l, textMessage, imageMessage, to, false);
	}

	@Override
	protected void doFillParams(final JSONObject params) throws JSONException {
		super.doFillParams(params);
		try{
			params.put("from",     VojoPrefs.getUserId(c));
			params.put("geofence",geofence);
			// For a null or empty recipient list the to key is left out entirely rather than sent
			// as an empty array.
			if(toId!=null && toId.size()>0){
				JSONArray recipes = new JSONArray();
				for(String toelement:toId){
					recipes.put(toelement);
				}
				params.put("to", recipes);
			}
			if(this.text!=null && this.text.length()>0){
				params.put("text",     this.text);
			}
			if(this.image!=null){
				// The check is on the bitmap, not the name: with an image, this sends the name the
				// upload returned.
				params.put("image",     this.imageName);
			}
	
			if(this.location!=null){
				JSONObject jlocation = new JSONObject();
				jlocation.put("lat", this.location.getLatitude());
				jlocation.put("lng", this.location.getLongitude());
				
				params.put("location",  jlocation);
			}
			this.myLocation = VojoApp.getFixedLocation();
			if (myLocation != null) {
				JSONObject jlocation = new JSONObject();
				jlocation.put("lat", this.myLocation.getLatitude());
				jlocation.put("lng", this.myLocation.getLongitude());
				params.put("ulocation", jlocation);
			}
		}catch(Exception e){
			// Any exception while filling is logged and not rethrown, so the keys put before it
			// stay in params.
			TLog.e("REST.SendMessageRequest", "Exception while filling params ", e);
		}
	}
	
	@Override
	public void execute() {	
		// The no-argument form always shows progress.
		execute(true);
	}
	
	@Override
	public void execute(final boolean showProgress) {
		this.showProgress = showProgress;
		if (image == null) {
			onfileUploadedSucces(null);
		} else {
			UploadFileRequest req = new UploadFileRequest(c, image, this);
			req.execute();
		}
	}
	
	@Override
	protected void onSuccessfulRequest(final RequestResult result) {
		if (result.result != null && result.result.optInt("error", 1) == 0) {
			//Extract message info.
			Message[] messages = Message.parseSendMessageResponse(result.result.optJSONObject("message"));
			onSuccessfulSendMessageRequest(messages);
		} else {
			onFailedSendMessageRequest(result);
		}
	}
	
	@Override
	protected void onHTTPError(int errorCode) {
		onFailedSendMessageRequest(null);
	}

	protected abstract void onFailedSendMessageRequest(RequestResult result);

	protected abstract void onSuccessfulSendMessageRequest(final Message[] newMessages);

	@Override
	public void onfileUploadedError(int errorCode) {
		onFailedSendMessageRequest(null);
	}

	@Override
	public void onfileUploadedSucces(String filename) {
		this.imageName = filename;
		super.execute(this.showProgress);
	}


}
