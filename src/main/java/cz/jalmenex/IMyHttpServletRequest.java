/*
 * Gives the worker a read-only view of an incoming request: its body stream and named parameters.
 */
package cz.jalmenex;

import java.io.IOException;
import java.io.InputStream;

public interface IMyHttpServletRequest {
    InputStream getInputStream() throws IOException;
    String getParameter(String parameter);
}
