package es.valridor.lib.network.rest;

import android.os.AsyncTask;

import es.valridor.lib.util.Encryption;
import es.valridor.lib.util.TLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class RestTask handles the communication with the Rest API.
 */
public abstract class RestTask extends AsyncTask<String, Integer, JSONObject> {

	/** The Constant ERROR_NONE. */
	public static final int ERROR_NONE = -1;
	
	/** The Constant OK. */
	public static final int OK = 0;
	
	/** The Constant ERROR_MALFORMED_URL. */
	public static final int ERROR_MALFORMED_URL = -100;

	/** The Constant ERROR_CANNOT_CONNECT. */
	public static final int ERROR_CANNOT_CONNECT = -101;

	/** The Constant ERROR_BAD_RESPONSE. */
	public static final int ERROR_BAD_RESPONSE = -102;

	/** The Constant ERROR_NO_200_RESPONSE. */
	public static final int ERROR_NO_200_RESPONSE = -103;

	/** The client. */
	private static HttpClient client = null;
	
	/** The listener. */
	private IRestTaskListener listener = null;
	
	/** The parameters. */
	private Map<String, String> parameters = null;
	
	/** The file. */
	private String file = null;

	/** The result. */
	private int result = ERROR_NONE;
	
	/** The secret challenge. */
	private String secretChallenge;

	/**
	 * Gets the listener.
	 * 
	 * @return the listener
	 */
	public IRestTaskListener getListener() {
		return listener;
	}

	/**
	 * Sets the listener.
	 * 
	 * @param listener
	 *            the new listener
	 */
	public void setListener(IRestTaskListener listener) {
		this.listener = listener;
	}
	
	public RestTask(IRestTaskListener listener) {
		this.listener = listener;
	}

	static {
		// Automatically execute when RestTask class gets loaded. This
		// is actually java syntax.

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		
		//Connection timeout to 5 seconds
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		//Connection read timeout to 10 seconds
		HttpConnectionParams.setSoTimeout(params, 10000);

		try {
			// Register http and https schemes
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);

			org.apache.http.conn.ssl.SSLSocketFactory sf = SSLSocketFactory
					.getSocketFactory();

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			client = new DefaultHttpClient(ccm, params);

		} catch (Exception e) {
			// No ssl managing

			client = new DefaultHttpClient(params);
		}
	}

	/**
	 * Adds a key value string parameter pair.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public void addParameter(String key, String value) {
		if (value == null || key == null) {
			return;
		}
		if (parameters == null) {
			parameters = new HashMap<String, String>();
		}
		parameters.put(key, value);
	}

	/**
	 * Adds a key value int parameter pair.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public void addParameter(String key, int value) {
		addParameter(key, "" + value);
	}

	/**
	 * Adds a key value Long parameter pair.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public void addParameter(String key, Long value) {
		addParameter(key, value.toString());
	}

	private URL createURL(String url)throws MalformedURLException{

		StringBuilder myURL = new StringBuilder();

		if (file != null) {
			myURL.append(file);
		}

		char separator = '?';

		if (parameters != null) {
			for (Map.Entry<String, String> e : parameters.entrySet()) {

				try {
					myURL.append(separator).append(e.getKey()).append("=")
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
					separator = '&';
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		// The challenge is the MD5 of the request path plus the shared secret
		String[] completeUrl = getBaseUrl().split("/", 4);
		String pathToChallenge = "/" + completeUrl[3] + url + myURL.toString();
		String urlToChallenge = pathToChallenge + "&" + getSecret();
		
		secretChallenge = Encryption.getMD5forString(urlToChallenge);
		TLog.i("SECURE", pathToChallenge);
		return new URL(getBaseUrl()+ url + myURL.toString());
	
	}
	/**
	 * Sets the file.
	 * 
	 * @param file
	 *            the new file
	 */
	public void setFile(String file) {
		this.file = file;
	}

	/**
	 * Gets the base url.
	 * 
	 * @return the base url
	 */
	protected abstract String getBaseUrl();
	
	/**
	 * Gets the secret.
	 * 
	 * @return the secret
	 */
	protected abstract String getSecret();
	
	/**
	 * Gets the secret header.
	 * 
	 * @return the secret header
	 */
	protected abstract String getSecretHeader();
	
	/**
	 * Gets the secret encryption algorithm.
	 * 
	 * @return the secret encryption algorithm
	 */
	protected abstract Encryption.Types getSecretEncryptionAlgorithm();

	@Override
	protected JSONObject doInBackground(String... urls) {
		JSONObject result = null;

		BufferedReader in = null;
		try {
			if (urls == null || urls.length <= 0) {
				this.result = ERROR_MALFORMED_URL;
				TLog.d("TCHI-REST", "<< result: " + this.result);
				return null;
			}

			URL url = createURL(urls[0]);

			TLog.d("TCHI-REST", ">>> " + url.toString());
			HttpGet request = new HttpGet(url.toURI());
			request.setHeader(this.getSecretHeader(), secretChallenge);

			InputStream is = null;
			try {
				// Execute the HTTP request
				HttpResponse response = client.execute(request);

				// Get back the content of the message
				HttpEntity entity = response.getEntity();
				for(Header h : response.getAllHeaders()){
					TLog.i("TCHI-REST", "Response header: " + h);
				}
				try {
					if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
						//HTTP calls was succesffull buy not the answer we are waiting
						this.result = ERROR_NO_200_RESPONSE;
						if (entity != null) {
							entity.consumeContent();
						}
					}else{
						is = entity.getContent();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (is != null) {
					this.result = OK;
				} else if (this.result != ERROR_NO_200_RESPONSE) {

					this.result = ERROR_CANNOT_CONNECT;
				}
			} catch (IOException e) {
				e.printStackTrace();
				TLog.w("TCHI-REST", "IOException :" + e.getMessage());
			}

			if (is == null) {
				if (this.result != ERROR_NO_200_RESPONSE) {
					this.result = ERROR_CANNOT_CONNECT;
				}
				TLog.d("TCHI-REST", "<< result: " + this.result);
				return null;
			}

			// Setup the reader
			in = new BufferedReader(new InputStreamReader(is));
			String inputLine;
			StringBuffer sb = new StringBuffer();

			// Read all content
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine);
			}

			TLog.d("TCHI-REST", "<<< " + sb.toString());
			result = new JSONObject(sb.toString());
			this.result = result.getInt("error");
			if (this.result == OK) {
				try {
					// Data always under response
					result = result.getJSONObject("response");
				} catch (JSONException e) {
					// Eat this no data
				}
			}

			in.close();
		} catch (MalformedURLException e) {
			this.result = ERROR_MALFORMED_URL;
			TLog.d("TCHI-REST", "MalformedURLException - no incidencies");
		} catch (IOException e) {
			this.result = ERROR_CANNOT_CONNECT;
			TLog.d("TCHI-REST", "IOException - no incidencies");
		} catch (JSONException e) {
			this.result = ERROR_BAD_RESPONSE;
			TLog.d("TCHI-REST", "JSONException - no incidencies");
		} catch (URISyntaxException e) {
			this.result = ERROR_MALFORMED_URL;
			TLog.d("TCHI-REST", "URISyntaxException - no incidencies");
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Throwable ignored) {
				// Ignore
			}

		}

		TLog.d("TCHI-REST", "<< result: " + this.result);
		return result;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (listener != null) {
			listener.onCancelled();
		}
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onPostExecute(this.result, result);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onPreExecute();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (listener != null) {
			listener.onProgressUpdate(values);
		}
	}

}
