/*
 * Carries the result of one validating parse: the problems that were recorded and every byte the
 * parser read. The worker renders from those bytes after the request stream has been consumed.
 */
package cz.jalmenex;

import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXParseException;

public class InputResult {
    public InputResult(Set<Map.Entry<SaxParseErrorSeverity, SAXParseException>> errors, byte[] data) {
        this.data = data;
        this.errors = errors;
    }

    Set<Map.Entry<SaxParseErrorSeverity, SAXParseException>> errors;
    public Set<Map.Entry<SaxParseErrorSeverity, SAXParseException>> getErrors() {
        return errors;
    }

    byte[] data;
    public byte[] getData() {
        return data;
    }
}
