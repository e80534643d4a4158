package es.valridor.vojo;

import es.valridor.vojo.requests.VojoAsyncRequest;
import es.valridor.vojo.requests.VojoSSLSocketFactory;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class identify the server to use to execute request
 */
public class VServer {
	
	//Change this line to try connect to different server
	private static final boolean isDev = false;
	
	// Local variables
	private static String URL = null;
	/**
	 * Root plus the static folder, built on the first staticFile call and then reused.
	 */
	private static String URL_STATIC = null;
	
	// Development servers
	private static final String P_URL_DEV_ROOT = "http://dev.appserver.example/service";
	private static final String P_URL_DEV_ROOT_SSL = "https://dev.appserver.example/service";

	// Production servers
	private static final String P_URL_ROOT = "http://appserver.example/service";
	private static final String P_URL_ROOT_SSL = "https://appserver.example/service";

	private static final String P_REAL_SERVER_STATIC_FILES = "http://appserver.example/service/static/";

	//Static files folder
	private static final String  P_SERVER_STATIC_FOLDER = "/static/";
	
	/**
	 * External call to get the server to use with http request
	 * @return String
	 */
	public static String getUrlRoot() {
		// Chosen once per process. SSL is used only when the default SSL factory is a
		// VojoSSLSocketFactory, and later changes to it are not seen. The system property
		// vojo.server, when set, replaces the root.
		if(URL == null) {
			// Determine whether SSL should be used
			SocketFactory sSLSocketFactory = SSLSocketFactory.getDefault();
			if (sSLSocketFactory instanceof VojoSSLSocketFactory) {
				URL = P_URL_ROOT_SSL;
			} else {
				URL = P_URL_ROOT;
			}
			URL = System.getProperty("vojo.server", URL);
		} 
		return URL;
	}
	
	/**
	 * e.g. staticFile("a.png") gives getUrlRoot() + "/static/a.png".
	 */
	public static String staticFile(String file){
		if(URL_STATIC == null) {
			URL_STATIC = new StringBuilder()
				.append(getUrlRoot())
				.append(P_SERVER_STATIC_FOLDER).toString();
		}
		return new StringBuilder().append(URL_STATIC).append(file).toString();
	}
	
	/**
	 * Uses the fixed production static folder, regardless of the root chosen in getUrlRoot, unless
	 * the system property vojo.server replaces the root.
	 */
	private static String REALStaticFile(String file) {
		return new StringBuilder()
			.append(System.getProperty("vojo.server") == null ? P_REAL_SERVER_STATIC_FILES : System.getProperty("vojo.server") + P_SERVER_STATIC_FOLDER)
			.append(file).toString();
	}
	
	/**
	 * e.g. wayId "42" gives ".../static/map/w42.json".
	 */
	public static String getMapURLForWay(String wayId) {
		return REALStaticFile(String.format("map/w%s.json", wayId));
	}
	//********************************************************************************
	//************************************************* DYNAMIC FILES
	//********************************************************************************
	public static String avatar(String id) {
		return String.format("%s/users/%s/avatar", getUrlRoot(), id);
	}
	public static String poiImage(String id){
		// The id is used as converted by VojoAsyncRequest.to24.
		return String.format("%s/poi/%s/image", getUrlRoot(), VojoAsyncRequest.to24(id));
	}
	public static String poiThumbnail(String id) {
		return String.format("%s/poi/%s/thumbnail", getUrlRoot(), VojoAsyncRequest.to24(id));
	}
}
