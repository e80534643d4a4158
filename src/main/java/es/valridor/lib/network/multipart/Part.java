/*
 * Contract for one piece of a multipart body, sized and written against a shared boundary.
 */
package es.valridor.lib.network.multipart;

import java.io.IOException;
import java.io.OutputStream;

public interface Part {
	long getContentLength(Boundary boundary);
	void writeTo(OutputStream out, Boundary boundary) throws IOException;
	
}
