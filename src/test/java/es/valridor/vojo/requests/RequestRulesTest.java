/*
 * Exercises the request base class against the running server: which outcomes reach the success
 * and failure callbacks, what an HTTP status other than 200 or a missing network produces, the
 * refusal of requests that need a signed-in user, and an upload checked byte for byte. Probe is a
 * minimal request whose params copy a given JSON body. It records whichever of onHTTPError or
 * onSuccessfulRequest fires, and run() executes it and polls until one of those fields is set.
 */
package es.valridor.vojo.requests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import es.valridor.lib.network.rest.FastAsyncRequest;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.AppTest;
import es.valridor.vojo.model.CheckinItem;
import es.valridor.vojo.model.Friend;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojo.ui.poi.PoiDetailActivity;
import es.valridor.vojoapp.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The rules every request rests on: what counts as success, the error paths, the guard and the bodies. */
public class RequestRulesTest extends AppTest {

	/** A request that keeps how it ended: the code passed to onHTTPError, or the result. */
	private static class Probe extends VojoAsyncRequest {
		private final JSONObject body;
		/**
		 * Both fields stay null until their callback runs; run() waits until either is set, so a
		 * request that ends in neither keeps it waiting.
		 */
		Integer httpError;
		RequestResult result;

		Probe(HttpMethod method, String uri, JSONObject body) {
			super(app(), method, uri);
			this.body = body;
		}

		@Override
		protected void doFillParams(JSONObject params) throws org.json.JSONException {
			// Every key of the body is copied into the request params, so a Probe sends exactly
			// the JSON it was built with, and an empty JSONObject gives empty params.
			for (java.util.Iterator<String> it = body.keys(); it.hasNext();) {
				String k = it.next();
				params.put(k, body.get(k));
			}
		}

		@Override
		protected void onHTTPError(int error) {
			httpError = error;
		}

		@Override
		protected void onSuccessfulRequest(RequestResult r) {
			result = r;
		}

		Probe run() {
			execute(false);
			waitFor("the request", () -> httpError != null || result != null);
			return this;
		}
	}

	@Test
	public void onlyErrorZeroSucceedsAndErrorsReachTheirHandlers() throws Exception {
		// out[0] receives the friend for the known id and out[1] the result for the other id. Both
		// requests run at once, and the wait ends only when both slots are filled.
		Object[] out = new Object[2];
		for (String id : new String[] { "550000000000000000000004", "000000000000000000000bad" }) {
			new UserInfoRequest(app(), id) {
				@Override
				protected void onSuccess(Friend friend) {
					out[0] = friend;
				}

				@Override
				protected void onFailed(RequestResult result) {
					out[1] = result;
				}
			}.execute(false);
		}
		waitFor("both users", () -> out[0] != null && out[1] != null);
		assertEquals("Ana Pereira", ((Friend) out[0]).name);
		// The unknown user comes back through onFailed, with 404 as the result's errorCode, not
		// through onSuccess.
		assertEquals(404, ((RequestResult) out[1]).errorCode);

		// a promo with no items left: the second check-in of two gets {"error":429}
		login();
		RequestResult[] failed = new RequestResult[1];
		int[] ended = { 0 };
		for (int i = 0; i < 2; i++) {
			new NewCheckinRequest(app(), "000000000000000000000009", "560000000000000000000002", "Cheese!", null, 42.92, -8.16, true) {
				@Override
				protected void onSuccess(CheckinItem item) {
					ended[0]++;
				}

				@Override
				protected void onFailed(RequestResult result) {
					failed[0] = result;
					ended[0]++;
				}
			}.execute(false);
			// Each check-in is awaited before the next is sent, so the second one finds no items
			// left. n is a final copy of i + 1 for the lambda, so the waits expect ended to reach
			// 1 and then 2.
			int n = i + 1;
			waitFor("check-in " + n, () -> ended[0] == n);
		}
		// Only the second check-in calls onFailed, so failed[0] holds its result.
		assertEquals(429, failed[0].errorCode);

		// a status other than 200
		assertEquals(Integer.valueOf(404), new Probe(FastAsyncRequest.HttpMethod.GET, "/no/such/path", new JSONObject()).run().httpError);
	}

	@Test
	public void offlineNothingIsSent() throws Exception {
		// The nanoTime suffix makes the text unique, so finding it in the comment list can only
		// mean that this run's post arrived.
		String text = "Offline " + System.nanoTime();
		JSONObject comment = new JSONObject().put("from", "550000000000000000000003").put("text", text);
		String poi = "/poi/000000000000000000000011/comment";
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network info is kept so it can be restored after the offline half.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network the request reports -100 to onHTTPError.
		assertEquals(Integer.valueOf(-100), new Probe(FastAsyncRequest.HttpMethod.POST, poi, comment).run().httpError);
		// Appending s turns the post path into the comment-list path, and that list must not
		// contain the text.
		assertTrue(!serverCall("GET", poi + "s", null).toString().contains(text));

		shadowOf(cm).setActiveNetworkInfo(online);
		// Back online, the same body posts with errorCode 0, and the list now contains the text.
		assertEquals(0, new Probe(FastAsyncRequest.HttpMethod.POST, poi, comment).run().result.errorCode);
		assertTrue(serverCall("GET", poi + "s", null).toString().contains(text));
	}

	@Test
	public void notSignedInARegisteredRequestIsRefusedAndTheScreenSaysSo() throws Exception {
		// This test never calls login(), so the NewPoiLikeRequest constructor itself throws
		// NoUserIdException, before anything is executed.
		PointOfInterest poi = PointOfInterest.find("000000000000000000000005");
		try {
			new NewPoiLikeRequest(app(), poi, true) {
				@Override
				protected void onSuccessfulLikeRequest(PointOfInterest p, boolean like) {
				}

				@Override
				protected void onFailedLikeRequest(RequestResult result) {
				}
			};
			fail("NoUserIdException");
		} catch (NoUserIdException expected) {
		}
		PoiDetailActivity screen = open(PoiDetailActivity.class, new Intent(app(), PoiDetailActivity.class).putExtra(PoiDetailActivity.EXTRA_POI_ID, poi.id));
		screen.findViewById(R.id.poi_like).performClick();
		// Through the screen, the same refusal appears as a feedback dialog titled with the
		// not-registered string.
		assertEquals(app().getString(R.string.alert_error_user_not_registered), ((FeedbackDialog) ShadowDialog.getLatestDialog()).title);
	}

	@Test
	public void anUploadArrivesWhole() throws Exception {
		// This is a 1600x1200 bitmap filled with one colour. The expected bytes come from scaling
		// it to 800x600 and compressing it as JPEG at quality 80, and the file served under
		// /static/ must equal them exactly, so any change to how the request scales or compresses
		// breaks this check.
		Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 120, 40));
		String[] name = new String[1];
		new UploadFileRequest(app(), photo, new UploadFileRequest.UploadFileRequestListener() {
			@Override
			public void onfileUploadedSucces(String filename) {
				name[0] = filename;
			}

			@Override
			public void onfileUploadedError(int errorCode) {
				// An error also fills name[0], so the wait ends whether the upload succeeds or
				// fails.
				name[0] = "error " + errorCode;
			}
		}).execute(false);
		waitFor("the upload", () -> name[0] != null);

		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		Bitmap.createScaledBitmap(photo, 800, 600, true).compress(Bitmap.CompressFormat.JPEG, 80, sent);
		// The server's base URL comes from the vojo.server system property.
		try (InputStream in = new URL(System.getProperty("vojo.server") + "/static/" + name[0]).openStream()) {
			assertArrayEquals(sent.toByteArray(), in.readAllBytes());
		}
	}
}
