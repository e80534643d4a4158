package es.valridor.lib.network.multipart;

import java.nio.charset.Charset;
import java.util.Random;

/**
 * Boundary of a multipart/form-data body, with the delimiter lines the parts and the entity
 * write.
 */
public class Boundary {
	
	private static final char[] CHARS = "-_0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	
	private final String boundary;
	private final byte[] startingBoundary;
	private final byte[] closingBoundary;
	
	/**
	 * @param boundary the boundary text, or null for a random one of 30 characters
	 */
	public Boundary(String boundary) {
		if (boundary == null) {
			Random random = new Random();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 30; i++) {
				sb.append(CHARS[random.nextInt(CHARS.length)]);
			}
			boundary = sb.toString();
		}
		this.boundary = boundary;
		Charset ascii = Charset.forName("US-ASCII");
		startingBoundary = ("--" + boundary + "\r\n").getBytes(ascii);
		closingBoundary = ("--" + boundary + "--\r\n").getBytes(ascii);
	}
	
	public String getBoundary() {
		return boundary;
	}
	
	/**
	 * "--boundary" and CRLF, written before each part
	 */
	public byte[] getStartingBoundary() {
		return startingBoundary;
	}
	
	/**
	 * "--boundary--" and CRLF, written after the last part
	 */
	public byte[] getClosingBoundary() {
		return closingBoundary;
	}
}
