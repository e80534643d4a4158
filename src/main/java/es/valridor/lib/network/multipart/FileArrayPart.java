package es.valridor.lib.network.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A file part held in memory: its delimiter line, the Content-Disposition and Content-Type
 * headers, a blank line, the bytes and a CRLF.
 */
public class FileArrayPart implements Part {
	
	private static final byte[] CRLF = { '\r', '\n' };
	
	private final byte[] data;
	private final byte[] headers;
	
	public FileArrayPart(String name, byte[] data, String fileName, String contentType) {
		this.data = data;
		String h = "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
			+ "Content-Type: " + contentType + "\r\n"
			+ "\r\n";
		headers = h.getBytes(Charset.forName("UTF-8"));
	}
	
	@Override
	public long getContentLength(Boundary boundary) {
		return boundary.getStartingBoundary().length + headers.length + data.length + CRLF.length;
	}
	
	@Override
	public void writeTo(OutputStream out, Boundary boundary) throws IOException {
		out.write(boundary.getStartingBoundary());
		out.write(headers);
		out.write(data);
		out.write(CRLF);
	}
}
