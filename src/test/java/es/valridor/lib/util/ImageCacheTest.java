/*
 * Uploads a 2000 by 2000 pixel PNG to the test server and checks that ImageCache hands back a 1000
 * by 1000 bitmap. The picture goes to /messages/upload as a one-part multipart body. The server's
 * JSON answer names the stored file, which is then loaded from VServer.staticFile with that name
 * as the cache key.
 */
package es.valridor.lib.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.VServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;

public class ImageCacheTest extends AppTest {

	@Test
	public void aLargePictureFromTheServerIsDecodedAtHalfItsSides() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// sent by another client, which does not scale its pictures down as the app does
		HttpURLConnection c = (HttpURLConnection) new URL(VServer.getUrlRoot() + "/messages/upload").openConnection();
		c.setDoOutput(true);
		// The boundary token must match the --picture delimiters written below; the closing one
		// ends with two extra dashes.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=picture");
		try (OutputStream out = c.getOutputStream()) {
			out.write("--picture\r\nContent-Disposition: form-data; name=\"file\"; filename=\"big.png\"\r\n\r\n".getBytes("UTF-8"));
			out.write(png.toByteArray());
			out.write("\r\n--picture--\r\n".getBytes("UTF-8"));
		}
		String name = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getString("filename");

		Bitmap[] shown = new Bitmap[1];
		ImageCache.getInstance().loadImage(image -> {
			shown[0] = image.bitmap;
			return true;
		}, VServer.staticFile(name), name);
		// waitFor runs the looper and the started services until the callback has stored the
		// bitmap, failing after 15 s.
		waitFor("the picture", () -> shown[0] != null);
		// Each side is halved: 2000 / 2 = 1000.
		assertEquals(1000, shown[0].getWidth());
		assertEquals(1000, shown[0].getHeight());
	}
}
