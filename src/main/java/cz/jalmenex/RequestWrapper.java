/*
 * Adapts a servlet request to IMyHttpServletRequest. When given a file name, it also copies every
 * body byte that is read into that file.
 */
package cz.jalmenex;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.input.TeeInputStream;

public class RequestWrapper implements IMyHttpServletRequest {
    HttpServletRequest request;
    FileOutputStream teeOutputStream;

    public RequestWrapper(HttpServletRequest request, String teeFileName) throws FileNotFoundException {
        this.request = request;
        if(teeFileName != null && teeFileName.length()>0){
            // Opens the file at construction, truncating any existing file, even if the body is
            // never read.
            teeOutputStream = new FileOutputStream (teeFileName, false);
        }
        else {
            teeOutputStream = null;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        InputStream result;
        if (teeOutputStream != null) {
            // Each call wraps the servlet stream anew. Bytes reach the file only as they are read,
            // and closing the tee does not close the file.
            result = new TeeInputStream(request.getInputStream(), teeOutputStream);
        } else {
            result = request.getInputStream();
        }

        return result;

    }

    @Override
    public String getParameter(String parameter) {
        return request.getParameter(parameter);
    }

    /**
     * Closes only the copy file, not the request stream; the servlet calls this after the worker
     * has finished.
     */
    public void close() throws IOException {
        if(teeOutputStream != null)
        {
            teeOutputStream.close();
        }
    }
}
