/*
 * Adapts a servlet response to IMyHttpServletResponse. When given a file name, it also duplicates
 * every body byte written into that file, which is truncated when the wrapper is constructed.
 */
package cz.jalmenex;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.output.TeeOutputStream;

public class ResponseWrapper implements IMyHttpServletResponse {
    HttpServletResponse response;
    FileOutputStream teeOutputStream;

    public ResponseWrapper(HttpServletResponse response, String teeFileName) throws FileNotFoundException {
        this.response = response;
        if(teeFileName != null && teeFileName.length()>0){
            teeOutputStream = new FileOutputStream (teeFileName, false);
        }
        else {
            teeOutputStream = null;
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        OutputStream result;
        if (teeOutputStream != null) {
            // Each call builds a new tee over the servlet stream and the file. Writes go to both,
            // and closing the tee closes both, the file included.
            result = new TeeOutputStream(response.getOutputStream(), teeOutputStream);
        } else {
            result = response.getOutputStream();
        }

        return result;

    }

    @Override
    public void setContentLength(int size) {
        response.setContentLength(size);
    }

    @Override
    public void setContentType(String contentType) {
        response.setContentType(contentType);
    }

    /**
     * Closes the copy file. If a tee was already closed, this is a second close of the same
     * FileOutputStream, which it tolerates.
     */
    public void close() throws IOException {
        if(teeOutputStream != null)
        {
            teeOutputStream.close();
        }
    }
}
