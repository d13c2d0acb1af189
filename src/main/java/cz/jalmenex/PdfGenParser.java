/*
 * Validates an XML request body against an XSD and, at the same time, copies every byte the parser
 * reads into memory; it returns both the recorded problems and that copy. parseParameters builds a
 * schema-aware SAX parser and feeds it the source through a tee. The caller can therefore
 * transform the buffered bytes later without reading the request twice. The inner handler records
 * each error callback as a severity/exception pair, skipping two specific messages, and keeps a
 * stack of the open element path.
 */
package cz.jalmenex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.input.TeeInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class PdfGenParser {

    private final Logger logger = LoggerFactory.getLogger(PdfGenParser.class);

    /**
     * parseParameters creates a fresh handler for each call, so the stack, the item counter and
     * the error set all start empty for each document.
     */
    class InvoiceSaxParsingHandler extends DefaultHandler {
        private final Logger logger = LoggerFactory.getLogger(InvoiceSaxParsingHandler.class);


        public InvoiceSaxParsingHandler() {
        }
        Stack<String> xpathStack = new Stack<String>();


        /**
         * Joins the stack from the root to the current element with "/". For example, a stack
         * holding InvoiceRequest then Invoice gives "/InvoiceRequest/Invoice", and an empty stack
         * gives "".
         */
        private String getXpath(){
            StringBuffer sb = new StringBuffer();
            for(String s : xpathStack){
                sb.append("/");
                sb.append(s);
            }
            return sb.toString();
        }

        /**
         * Counts InvoiceItem elements directly under /InvoiceRequest/Invoice/InvoiceItems across
         * the whole document; the first match gets 1.
         */
        int itemCounter = 0;

        /**
         * Each entry pairs a severity with its exception. Because SAXParseException compares by
         * identity, every reported exception gets its own entry, even when two messages have the
         * same text.
         */
        Set<Map.Entry<SaxParseErrorSeverity, SAXParseException>> errors = new HashSet<Map.Entry<SaxParseErrorSeverity, SAXParseException>>();

        private void addError(SaxParseErrorSeverity severity, final SAXParseException ex){
            // Only error-level reports whose text matches one of these two exact messages are
            // dropped. The same text at warning or fatal level, or any other wording, is recorded.
            if(severity == SaxParseErrorSeverity.error && (ex.getMessage().equals("cvc-complex-type.3.2.2: Attribute 'xsi:noNamespaceSchemaLocation' is not allowed to appear in element 'InvoiceRequest'.")
            || ex.getMessage().equals("cvc-complex-type.3.2.2: Attribute 'xsi:noNamespaceSchemaLocation' is not allowed to appear in element 'ProformaInvoiceRequest'."))) {
                logger.info("ignoring sax error: " + ex.getMessage());
            }
            else {
                final Map.Entry<SaxParseErrorSeverity,SAXParseException> entry = new AbstractMap.SimpleImmutableEntry<SaxParseErrorSeverity, SAXParseException>(severity, ex);
                errors.add(entry);
            }

        }
        @Override
        public void characters(char[] ch,
                               int start,
                               int length)
                throws SAXException {

            super.characters(ch, start, length);
        }


        @Override
        public void startElement(String uri, String name, String qName, Attributes atts) {
            String xpiece;

            // The path is checked before the push, so it tests the parent of the new element. For
            // example, the third InvoiceItem under that parent is pushed as "InvoiceItem[3]";
            // every other element is pushed as its bare qName.
            if(getXpath().equals("/InvoiceRequest/Invoice/InvoiceItems")
                    && qName.equals("InvoiceItem")){
                xpiece = String.format("%s[%d]", qName, ++itemCounter);
            }
            else {
                xpiece = qName;
            }
            xpathStack.push(xpiece);
        }

        @Override
        public void endElement(String uri, String name, String qName) {
           // Pops once per end tag, which keeps the stack in step with the pushes in startElement.
           xpathStack.pop();
        }

        @Override
        public void error(SAXParseException e) throws SAXException {
            addError(SaxParseErrorSeverity.error, e);

            // DefaultHandler's error and warning do nothing, so parsing continues and every
            // non-fatal problem is collected.
            super.error(e);
        }

        @Override
        public void warning(SAXParseException e) throws SAXException {
            addError(SaxParseErrorSeverity.warning, e);
            super.warning(e);
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            addError(SaxParseErrorSeverity.fatalError, e);
            // DefaultHandler.fatalError rethrows, so after recording it the parse stops and
            // parseParameters throws instead of returning a result.
            super.fatalError(e);
        }

        public Set<Map.Entry<SaxParseErrorSeverity, SAXParseException>> getErrors() {
            return errors;
        }
    }


    /**
     * Blocks until the parser has consumed the source. A missing or invalid XSD makes newSchema
     * throw SAXException before any input is read.
     */
    public InputResult parseParameters(InputStream source, String xsdFilePath) throws SAXException, ParserConfigurationException, IOException {

        logger.info(String.format("+parseParameters|%s", xsdFilePath));

        SchemaFactory factory =
                SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

        File schemaLocation = new File(xsdFilePath);
        final Schema schema = factory.newSchema(schemaLocation);

        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setValidating(true);
        spf.setNamespaceAware(false);
        spf.setSchema(schema);
        spf.setXIncludeAware(false);
        spf.setNamespaceAware(false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        spf.setFeature("http://xml.org/sax/features/validation", false);
        // do not resolve external entities from the request body
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);


        SAXParser saxParser = spf.newSAXParser();
        InvoiceSaxParsingHandler handler = new InvoiceSaxParsingHandler();

        ByteArrayOutputStream teeOutputStream = new ByteArrayOutputStream();
        // The tee copies each byte into the buffer as the parser reads it, so the buffer holds
        // exactly what was parsed.
        TeeInputStream teeSource = new TeeInputStream(source, teeOutputStream);

        saxParser.parse(teeSource,handler);


        // Returns the handler's own set rather than a copy.
        return new InputResult(handler.getErrors(), teeOutputStream.toByteArray());
    }
}
