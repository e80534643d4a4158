/*
 * Runs one HTTP request to a REST endpoint on a background thread and hands the outcome to a
 * subclass. A subclass supplies the URL parts, method, client id and hash, and adds parameters in
 * doPreFillParams and then doFillParams. executeSync checks connectivity, builds a connection for
 * the chosen method, signs it with SHA1 headers when a hash is given, and turns the response into
 * a RequestResult or HTTPErrorResult. onPostExecute passes that result, or null when there was no
 * network or an error escaped, to onFinally and then drops the Context.
 */
package es.valridor.lib.network.rest;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import es.valridor.lib.io.IO;
import es.valridor.lib.net.TNetworkInfo;
import es.valridor.lib.network.multipart.MultipartEntity;
import es.valridor.lib.network.multipart.Part;
import es.valridor.lib.util.TLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Iterator;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FastAsyncRequest extends AsyncTask<String, Void, AbstractResult> {
	
	private static final String TAG = FastAsyncRequest.class.getName();
	
	/**
	 * Request kind chosen by getHttpMethod; executeSync maps each value to its own create method.
	 */
	public enum HttpMethod {
		/**
		 * GET EndPoint
		 */
		GET,
		/**
		 * Post EndPoint
		 */
		POST,
		/**
		 * POST whose body is multipart/form-data, built only from the Part values among the
		 * params.
		 */
		POST_MULTIPART,
		/**
		 * DELETE EndPoint
		 */
		DELETE;
	}
	
	/**
	 * Prefix of the request URL; createConnection appends getUri and then any query string,
	 * skipping empty pieces.
	 */
	protected abstract String getBaseUrl();
	
	protected abstract String getUri();
	
	protected abstract HttpMethod getHttpMethod();
	
	/**
	 * Sent as x-client-id, but only on requests that are signed because getHash is non-empty.
	 */
	protected abstract String getClientID();
	
	/**
	 * Secret appended to the signed text; null or empty turns signing off, and no auth headers are
	 * sent.
	 */
	protected abstract String getHash();
	
	/**
	 * Called on the UI thread after a finished run, not after cancellation; result is null when
	 * there was no network or the request could not be processed.
	 */
	protected abstract void onFinally(final AbstractResult result);
	
	/**
	 * Context for the connectivity check; it is set to null after completion or cancellation, so a
	 * later executeSync finds no network and returns null.
	 */
	protected Context c;
	
	public FastAsyncRequest(Context c) {
		this.c = c;
	}
	
	@Override
	protected AbstractResult doInBackground(String... params) {
		// The execute arguments are ignored; everything comes from the abstract getters and the
		// fill hooks.
		return executeSync();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		c = null;
	}
	
	@Override
	protected final void onPostExecute(AbstractResult result) {
		super.onPostExecute(result);
		onFinally(result);
		c = null;
	}
	
	public AbstractResult executeSync() {
		AbstractResult result = null;
		// No usable network, or no Context: return null without touching the network.
		if (!TNetworkInfo.isConnected(c)) {
			result = null;
		} else {
			HttpURLConnection conn = null;
			JSONObject params = new JSONObject();
			
			// A failure while filling leaves params partly filled, and the request still goes out
			// with whatever was added.
			try {
				fillParams(params);
			} catch (Exception e) {
				TLog.e(TAG, "errow while fillParams", e);
			}
			
			try {
				// A null from getHttpMethod throws here and is caught below, leaving result null.
				switch (getHttpMethod()) {
					case GET: {
						conn = createGetRequest(params);
						break;
					}
					case POST: {
						conn = createPostRequest(params);
						break;
					}
					case POST_MULTIPART: {
						conn = createPostMultipartRequest(params);
						break;
					}
					case DELETE: {
						conn = createDeleteRequest(params);
						break;
					}
				}
				
				// conn is null if the create method failed; handleResponse then ends in its catch
				// and reports NO_CONNECTION.
				result = handleResponse(conn);
				
			} catch (Throwable e) {
				TLog.e(TAG, "error while processing response", e);
			} finally {
				// Runs even when handleResponse threw, so the connection is released on every
				// path.
				IO.close(conn);
			}
		}
		
		return result;
	}
	
	/**
	 * A 200 with a readable JSON body gives a RequestResult whose code is the body's error field,
	 * or NO_ERROR_CODE (-10) when that field is absent. Any other status gives an HTTPErrorResult
	 * with that status, e.g. 404. A timeout, an unparsable body or a null conn gives NO_CONNECTION
	 * (-100).
	 */
	private final AbstractResult handleResponse(HttpURLConnection conn) {
		TLog.v(TAG, "handleResponse start");
		
		InputStream is = null;
		try {
			int responseCode = conn.getResponseCode();
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				if (is == null) {
					TLog.d(TAG, "InputStream is null");
					return new HTTPErrorResult(HTTPErrorResult.NO_CONNECTION);
				}
				
				String response = IO.readIt(is);
				
				TLog.d(TAG, "<-- " + response);
				
				JSONObject json = new JSONObject(response);
				
				int result = json.optInt("error", RequestResult.NO_ERROR_CODE);
				
				return new RequestResult(result, json);
				
			} else {
				
				TLog.d(TAG, "Response is not 200 OK");
				return new HTTPErrorResult(responseCode);
			}
			
		} catch (SocketTimeoutException e) {
			TLog.e(TAG, "Socket Timeout " + conn);
		} catch (Throwable e) {
			TLog.e(TAG, "Error while processing response in method");
		} finally {
			IO.close(is);
		}
		
		TLog.d(TAG, "handleResponse end. No connection");
		
		return new HTTPErrorResult(HTTPErrorResult.NO_CONNECTION);
	}
	
	/**
	 * Signs the request with the SHA1 of parameters, the current Unix time in seconds and the
	 * hash, hex-encoded and sent with timestamp, type and client id headers. Each caller passes
	 * the exact text it sends or represents, and this must run before connect because headers
	 * cannot be added afterward.
	 */
	private void authenticateConnection(HttpURLConnection conn, final String parameters) {
		String hash = getHash();
		if (!TextUtils.isEmpty(hash)) {
			TLog.d(TAG, "authenticated");
			// Como tenemos unos headers que nos autentican, la URL sale sin firmar
			long now = System.currentTimeMillis() / 1000;
			
			// Any failure is logged, and the request proceeds without the auth headers.
			try {
				MessageDigest md = MessageDigest.getInstance("SHA1");
				String toSign = parameters + now + hash;
				
				TLog.d(TAG, "SIGN : " + parameters + now);
				
				md.update(toSign.getBytes());
				byte[] sha1hash = md.digest();
				String sha1 = convertToHex(sha1hash);
				
				conn.addRequestProperty("x-timestamp", "" + now);
				conn.addRequestProperty("x-authentication-type", "SHA1");
				conn.addRequestProperty("x-signature", sha1);
				conn.addRequestProperty("x-client-id", getClientID());
			} catch (Throwable e) {
				TLog.e(TAG, "Error while authenticating", e);
			}
		}
	}
	
	/**
	 * Builds the URL as base + uri + params; e.g. base B, uri /u and params ?q give B/u?q. Opens
	 * it with 5 s read and connect timeouts; isJSON adds JSON Content-Type and Accept headers, and
	 * multipart passes false so it can set its own.
	 */
	private HttpURLConnection createConnection(String params, boolean isJSON) throws IOException {
		
		StringBuilder file = new StringBuilder();
		if (!TextUtils.isEmpty(getBaseUrl())) {
			file.append(getBaseUrl());
		}
		if (!TextUtils.isEmpty(getUri())) {
			file.append(getUri());
		}
		if (!TextUtils.isEmpty(params)) {
			file.append(params);
		}
		TLog.v(TAG, "--> (" + getHttpMethod().name() + ") " + file.toString());
		
		URL url = new URL(file.toString());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		
		conn.setReadTimeout(5000);
		conn.setConnectTimeout(5000);
		conn.setDoInput(true);
		
		if (isJSON) {
			conn.addRequestProperty("Content-Type", "application/json;charset=utf-8");
			conn.addRequestProperty("Accept", "application/json");
		}
		
		return conn;
	}
	
	private HttpURLConnection createConnection() throws IOException {
		return createConnection(null, true);
	}
	
	private HttpURLConnection createConnection(String params) throws IOException {
		return createConnection(params, true);
	}
	
	/**
	 * Parameters go into the URL after '?', and the signed text is the query string without the
	 * '?'.
	 */
	private HttpURLConnection createGetRequest(JSONObject parameters) throws Exception {
		HttpURLConnection conn = null;
		StringBuilder myURL = new StringBuilder();
		
		String thequery = "";
		
		if (parameters != null) {
			JSONQueryString query = new JSONQueryString();
			thequery = query.buildQueryString(parameters);
			myURL.append("?").append(thequery);
		}
		
		try {
			conn = createConnection(myURL.toString());
			conn.setRequestMethod("GET");
			authenticateConnection(conn, thequery);
			conn.connect();
		} catch (Throwable e) {
			TLog.e(TAG, "Error while creating GET", e);
		}
		
		return conn;
	}
	
	/**
	 * Sends the params JSON as a UTF-8 body; the signed text is that same JSON string.
	 */
	private HttpURLConnection createPostRequest(JSONObject parameters) {
		HttpURLConnection conn = null;
		
		try {
			conn = createConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			
			StringEntity stringEntity = new StringEntity(parameters.toString(), "UTF-8");
			String body = parameters.toString();
			
			// StringEntity gives the UTF-8 byte length, which can exceed the character count of
			// body for non-ASCII text.
			conn.setRequestProperty("Content-Length", Long.toString(stringEntity.getContentLength()));
			
			authenticateConnection(conn, body);
			// Length and auth headers must be set before connect; the body is written afterward
			// through the output stream.
			conn.connect();
			
			if (parameters != null) {
				
				TLog.v(TAG, "--> (body) " + body);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				stringEntity.writeTo(baos);
				
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				stringEntity.writeTo(wr);
				wr.flush();
				
				IO.close(wr);
				
			}
			
		} catch (Throwable e) {
			TLog.e(TAG, "Error while creating POST", e);
		}
		
		return conn;
	}
	
	
	
	/**
	 * Builds a multipart body from the params values that implement Part; other values are left
	 * out of the body but still appear in the signed JSON text.
	 */
	private HttpURLConnection createPostMultipartRequest(JSONObject parameters) {
		HttpURLConnection conn = null;
		
		try {
			conn = createConnection(null, false);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			
			conn.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			
			MultipartEntity entity = new MultipartEntity(null);
			
			Iterator<String> it = parameters.keys();
			
			while (it.hasNext()) {
				String key = it.next();
				Object value = parameters.opt(key);
				if (value != null) {
					if (value instanceof Part) {
						entity.addPart((Part) value);
					}
				}
			}
			
			// The length is computed before anything is written, so Content-Length can be set
			// before connect.
			long length = entity.getContentLength();
			conn.setRequestProperty("Content-Length", Long.toString(length));
			
			conn.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + entity.getBoundary());
			authenticateConnection(conn, parameters.toString());
			
			conn.connect();
			
			if (parameters != null) {
				
				TLog.v(TAG, "--> (body " + length + ")");
				
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				entity.writeTo(wr);
				wr.flush();
				
				IO.close(wr);
			}
			
		} catch (Throwable e) {
			TLog.e(TAG, "Error while creating POST multipart/form-data", e);
		}
		
		return conn;
		
	}
	
	/**
	 * Like GET, parameters go in the query string, but the signed text is the params JSON rather
	 * than the query.
	 */
	private HttpURLConnection createDeleteRequest(JSONObject parameters) throws Exception {
		HttpURLConnection conn = null;
		StringBuilder myURL = new StringBuilder();
		
		if (parameters != null) {
			JSONQueryString query = new JSONQueryString();
			myURL.append("?").append(query.buildQueryString(parameters));
		}
		
		try {
			conn = createConnection(myURL.toString());
			conn.setRequestMethod("DELETE");
			authenticateConnection(conn, parameters.toString());
			conn.connect();
			
		} catch (Throwable e) {
			TLog.e(TAG, "Error while creating GET", e);
		}
		
		return conn;
	}
	
	/**
	 * Runs the pre-fill hook before the main one; exceptions from either are logged here and not
	 * rethrown.
	 */
	private final void fillParams(final JSONObject params) throws JSONException {
		try {
			doPreFillParams(params);
			doFillParams(params);
		} catch (Exception e) {
			TLog.e(TAG, "Exception fillParams " + e.getMessage());
		}
	}
	
	protected void doFillParams(final JSONObject params) throws JSONException {
		//override me to add params
	}

	protected void doPreFillParams(final JSONObject params) throws JSONException {
		//override me to pre add params
	}
	/**
	 * Hex-encodes bytes as two lowercase digits per byte, high half first, so the loop body runs
	 * twice per byte. Example: byte 0x3F gives '3' then 'f', and byte -1 gives "ff" because the
	 * masks drop the sign bits.
	 */
	private static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				buf.append(0 <= halfbyte && halfbyte <= 9 ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}
}
