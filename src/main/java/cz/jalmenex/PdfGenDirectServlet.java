/*
 * Renders a PDF straight from an XSL-FO document posted in the request body, with no schema check
 * and no XSLT template. On each POST it builds a FopFactory from the user config path stored by
 * init. An identity transformer then copies the SAX events of the body into FOP's default handler,
 * and FOP writes PDF/A-1b output directly into the response stream. Any checked failure on the way
 * is logged and rethrown as a ServletException, and the nested finally blocks close both streams
 * whether rendering succeeds or not.
 */
package cz.jalmenex;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.io.ResourceResolverFactory;
import org.apache.xmlgraphics.io.Resource;
import org.apache.xmlgraphics.io.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PdfGenDirectServlet extends HttpServlet {
    private final Logger logger = LoggerFactory.getLogger(PdfGenDirectServlet.class);


    private static final long serialVersionUID = 1L;
    /**
     * Set once in init and read by every doPost. It is the servlet context's file system path for
     * the user config, so the web app must be deployed where getRealPath can map that resource to
     * a real file.
     */
    String fopUserConfig;

    /**
     * Builds the reader for the request body. It is namespace aware because FOP's handler
     * recognises FO elements by their namespace. It neither fetches external entities nor loads an
     * external DTD, so parsing reads only the posted bytes.
     */
    private static XMLReader createXmlReader() throws ParserConfigurationException, SAXException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return spf.newSAXParser().getXMLReader();
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        logger.info("+init");
        try {
            // The base init must run first so that getServletConfig and getServletContext work in
            // later calls.
            super.init(config);

            fopUserConfig = config.getServletContext().getRealPath("/WEB-INF/userconfig.xml");
            logger.info("fopUserConfig: " + fopUserConfig);
        }
        finally {
            logger.info("-init");
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.info("+doPost");
        try {
            // This is only for logging. It is the URI without the context path, plus "?" and the
            // query; with no query string, getQueryString yields null and the text ends in
            // "?null".
            String requestedDocument = request.getRequestURI().substring(request.getContextPath().length()) + "?" + request.getQueryString();
            logger.info(String.format("requestedDocument:%s", requestedDocument));

            File userConfigFile = new File(fopUserConfig);
            // The user config is reread and a factory is built on every POST. Only the fonts it
            // names are read; what the FO body names (images, colour profiles) is refused, so no
            // request reads server-side files or URLs.
            FopFactory fopFactory = new FopConfParser(userConfigFile, new ResourceResolver() {
                public Resource getResource(URI uri) throws IOException {
                    throw new IOException("external resource refused: " + uri);
                }

                public OutputStream getOutputStream(URI uri) throws IOException {
                    throw new IOException("external resource refused: " + uri);
                }
            }).getFopFactoryBuilder().build();
            // Fonts listed in the config with relative paths are resolved against the config
            // file's own location rather than the working directory.
            fopFactory.getFontManager().setResourceResolver(
                    ResourceResolverFactory.createDefaultInternalResourceResolver(userConfigFile.toURI()));

            logger.info("retrieving output stream");
            // The content type must be set before getOutputStream and before any PDF bytes are
            // written, or the header can no longer change once the response is committed.
            response.setContentType("application/pdf");
            OutputStream responseOutStream = response.getOutputStream();
            try{
                logger.info("creating fop");
                FOUserAgent userAgent = fopFactory.newFOUserAgent();
                // Asks the PDF renderer to produce PDF/A-1b conformant output for every document
                // from this servlet.
                userAgent.getRendererOptions().put("pdf-a-mode", "PDF/A-1b");
                Fop fop = fopFactory.newFop("application/pdf", userAgent, responseOutStream);


                logger.info("creating identity transformer");
                TransformerFactory factory = TransformerFactory.newInstance();
                // Created without a stylesheet, so it passes the parsed body to FOP unchanged.
                Transformer transformer = factory.newTransformer(); // identity transformer

                logger.info("retrieving input stream");

                ServletInputStream rqInputStream = request.getInputStream();
                try {
                    Source src = new SAXSource(createXmlReader(), new InputSource(rqInputStream));

                    logger.info("redirecting SAX events");
                    Result res = new SAXResult(fop.getDefaultHandler());

                    logger.info("performing transform");
                    // FOP writes PDF bytes into the response while SAX events arrive, so output
                    // can start before the whole body has been read.
                    transformer.transform(src, res);
                }
                finally {
                    logger.info("closing input stream");
                    // The input is closed in an inner finally, so it is closed before the output
                    // and even when the transform throws.
                    rqInputStream.close();
                }
            }
            finally{
                logger.info("closing output stream");
                responseOutStream.close();
            }

        } catch (FOPException e) {
            logger.error(e.toString());
            throw new ServletException(e);
        } catch (TransformerException e) {
            logger.error(e.toString());
            throw new ServletException(e);
        } catch (SAXException e) {
            logger.error(e.toString());
            throw new ServletException(e);
        } catch (ParserConfigurationException e) {
            logger.error(e.toString());
            throw new ServletException(e);
        } catch (IOException e) {
            logger.error(e.toString());
            throw new ServletException(e);
        }
        finally {
            logger.info("-doPost");
        }


    }
}
