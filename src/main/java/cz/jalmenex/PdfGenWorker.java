/*
 * Produces one PDF for one request. It validates the body against the XSD, renders it through the
 * XSLT template into FOP, and only then writes the finished bytes to the response. PdfGenParser
 * first reads the entire body, returns it buffered together with any recorded problems, and any
 * problem aborts with a ServletException. Otherwise the buffered bytes are parsed again,
 * transformed with the compiled template, and rendered into an in-memory stream. The response
 * receives the content type, the exact length and the bytes only after all of this succeeds, so a
 * failure sends no partial PDF.
 */
package cz.jalmenex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class PdfGenWorker {
    /**
     * Messages are logged under the PdfGenServlet logger name.
     */
    private final Logger logger = LoggerFactory.getLogger(PdfGenServlet.class);

    /**
     * There is one factory per worker; produce compiles the template again on every call.
     */
    TransformerFactory tFactory = TransformerFactory.newInstance();

    /**
     * Reader for the second parse of the buffered body. It is namespace aware, unlike the
     * validating parse, because XSLT matches elements by namespace. It neither fetches external
     * entities nor loads an external DTD.
     */
    private static XMLReader createXmlReader() throws ParserConfigurationException, SAXException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return spf.newSAXParser().getXMLReader();
    }
    public void produce(IMyHttpServletRequest request, IMyHttpServletResponse response
            , String pdfTemplate, String xsdFilePath, URIResolver resolver, String fopUserConfig)  throws IOException, FileNotFoundException, ServletException {
        logger.info(String.format("+produce|%s|%s", pdfTemplate, xsdFilePath));
        PdfGenParser parser = new PdfGenParser();
        // Rendering into memory lets the content length be set exactly and keeps a failed render
        // from reaching the client.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            InputStream is = request.getInputStream();
            try {
                FileInputStream isTemplate = new FileInputStream(pdfTemplate);
                try {
                    InputResult inputResult;
                    Set<Map.Entry<SaxParseErrorSeverity, SAXParseException>> saxErrors;
                    try {
                        // This reads the entire request body. Everything after this point uses
                        // inputResult.getData(), because the request stream cannot be read a
                        // second time.
                        inputResult =  parser.parseParameters(is, xsdFilePath);
                        saxErrors = inputResult.getErrors();

                    }catch (SAXException e) {
                        throw new ServletException("SAXException", e);
                    } catch (ParserConfigurationException e) {
                        throw new ServletException("ParserConfigurationException errors", e);
                    }

                    // Any recorded problem, warnings included, stops the request before rendering,
                    // with every problem joined into one message.
                    if(saxErrors.size()>0) {
                        StringBuffer errbuilder = new StringBuffer();
                        errbuilder.append("sax_errors > ");
                        for (Map.Entry<SaxParseErrorSeverity, SAXParseException> saxError : saxErrors) {
                            // The prefix is appended first, so this check always passes and every
                            // entry gets a "; " before it, giving for example "sax_errors > ;
                            // error:..." followed by "; warning:...".
                            if (errbuilder.length() > 0) {
                                errbuilder.append("; ");
                            }
                            errbuilder.append(String.format("%s:%s", saxError.getKey().toString(), saxError.getValue().toString()));
                        }
                        throw new ServletException(errbuilder.toString());
                    }

                    logger.info("DIRECTORY: " + new File(".").toURI().getPath());

                    File userConfigFile = new File(fopUserConfig);
                    // The factory reads the user config from disk on every call, and FOP writes
                    // the rendered PDF into os.
                    FopFactory fopFactory = FopFactory.newInstance(userConfigFile);
                    Fop fop = fopFactory.newFop("application/pdf", os);

                    // pdf transformation
                    Source xsltSrc = new StreamSource(new File(pdfTemplate));
                    Transformer transformer = tFactory.newTransformer(xsltSrc);
                    // With no resolver, the transformer keeps the factory's default URI
                    // resolution.
                    if (resolver != null) {
                        transformer.setURIResolver(resolver);
                    }
                    Result res = new SAXResult(fop.getDefaultHandler());
                    // Reparses the buffered copy of the body, so the transform sees the same bytes
                    // that passed validation.
                    Source src = new SAXSource(createXmlReader(), new InputSource(new ByteArrayInputStream(inputResult.getData())));

                    transformer.transform(src, res);

                } catch (FOPException e) {
                    throw new ServletException("FOPException", e);

                } catch (SAXException e) {
                    throw new ServletException("SAXException", e);

                } catch (ParserConfigurationException e) {
                    throw new ServletException("ParserConfigurationException", e);

                } catch (TransformerConfigurationException e) {
                    throw new ServletException("TransformerConfigurationException", e);
                } catch (TransformerException e) {
                    throw new ServletException("TransformerException", e);

                }


                finally {
                    isTemplate.close();
                }
            }
            finally {
                is.close();
            }

            os.flush();

            response.setContentType("application/pdf");
            // The length is the buffer's size. It must be set before any body bytes go to the
            // response.
            response.setContentLength(os.size());

            OutputStream wos = response.getOutputStream();
            try {
                wos.write(os.toByteArray());

            }
            finally {
                // When the wrapper copies to a file, closing this stream closes that file as well.
                wos.close();
            }


        } finally {
            os.close();
        }

        logger.info("-produce");
    }

}
