package es.valridor.lib.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Clase para obtener información relativa a la red.
 */
public class TNetworkInfo {
	
	/**
	 * Indica si existe o no conexion a internet.
	 */
	public static boolean isConnected(Context context) {
		boolean connected = false;
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				connected = ((ni != null) && (ni.isConnected()));
			}
		}
		return connected;
	}
}
