package es.valridor.lib.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Stream helpers. The close methods accept null and swallow the error.
 */
public class IO {
	
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
	
	/**
	 * HttpURLConnection is not Closeable: it is disconnected instead.
	 */
	public static void close(HttpURLConnection conn) {
		if (conn != null) {
			conn.disconnect();
		}
	}
	
	/**
	 * Reads the whole stream as UTF-8 text. The stream is left open.
	 */
	public static String readIt(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = is.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toString("UTF-8");
	}
}
