/*
 * Gives the worker the three response operations it needs: content type, content length and the
 * body output stream.
 */
package cz.jalmenex;

import java.io.IOException;
import java.io.OutputStream;

public interface IMyHttpServletResponse {
    void setContentType(String contentType);
    void setContentLength(int size);
    OutputStream getOutputStream() throws IOException;
}
