package es.valridor.lib.network.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data body: each part (with its own delimiter line) and then the closing
 * delimiter. getContentLength is the exact number of bytes writeTo writes.
 */
public class MultipartEntity {
	
	private final Boundary boundary;
	private final List<Part> parts = new ArrayList<Part>();
	
	/**
	 * @param boundary the boundary text, or null for a random one
	 */
	public MultipartEntity(String boundary) {
		this.boundary = new Boundary(boundary);
	}
	
	public void addPart(Part part) {
		parts.add(part);
	}
	
	public String getBoundary() {
		return boundary.getBoundary();
	}
	
	public long getContentLength() {
		long length = 0;
		for (Part part : parts) {
			length += part.getContentLength(boundary);
		}
		return length + boundary.getClosingBoundary().length;
	}
	
	public void writeTo(OutputStream out) throws IOException {
		for (Part part : parts) {
			part.writeTo(out, boundary);
		}
		out.write(boundary.getClosingBoundary());
	}
}
