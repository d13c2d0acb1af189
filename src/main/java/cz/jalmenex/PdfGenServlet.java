/*
 * Turns a posted XML body into a PDF, using an XSLT template and an XSD given as init parameters.
 * init resolves those paths, the FOP user config and a servlet-context URI resolver once. doPost
 * wraps the request and response so that, when the context parameter outPath is set, the body and
 * the resulting PDF are also written to files. Those files are named from a timestamp, a random
 * id, the user and the requested path. doPost then hands everything to a new PdfGenWorker.
 */
package cz.jalmenex;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.UUID;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.URIResolver;

import org.apache.fop.servlet.ServletContextURIResolver;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfGenServlet extends HttpServlet {

    private final Logger logger = LoggerFactory.getLogger(PdfGenServlet.class);


    private static final long serialVersionUID = 1L;
    private URIResolver uriResolver;
    String outPath;
    String pdfTemplate;
    String xsdFilePath;
    String fopUserConfig;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        outPath = getServletContext().getInitParameter("outPath");
        logger.info("outPath: " + outPath);
        String pdfTemplateParam = getServletConfig().getInitParameter("pdfTemplate");
        logger.info("pdfTemplateParam: " + pdfTemplateParam);
        // getRealPath maps the init parameter to a file system path under the deployed web app.
        pdfTemplate = config.getServletContext().getRealPath(pdfTemplateParam);
        logger.info("pdfTemplate: " + pdfTemplate);
        String xsdFilePathParam = getServletConfig().getInitParameter("xsdFilePath");
        logger.info("xsdFilePathParam: " + xsdFilePathParam);
        xsdFilePath = config.getServletContext().getRealPath(xsdFilePathParam);
        logger.info("xsdFilePath: " + xsdFilePath);

        // This resolver is passed to the worker and set on its transformer, so that URIs such as
        // imports in the template are resolved through the servlet context.
        uriResolver= new ServletContextURIResolver(getServletContext());

        fopUserConfig = config.getServletContext().getRealPath("/WEB-INF/userconfig.xml");
        logger.info("fopUserConfig: " + fopUserConfig);


    }

    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException, IOException {

        // The random UUID's 32 hex digits keep file names distinct for requests made within the
        // same timestamp.
        String rqUuid = UUID.randomUUID().toString().replaceAll("-","");

        String requestedDocument = request.getRequestURI().substring(request.getContextPath().length()) + "?" + request.getQueryString();
        logger.info(String.format("requestedDocument:%s", requestedDocument));

        // The timestamp comes first in the file name, so the copied files sort by request time.
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyyMMddHHmmssS");

        String userName = null;
        if(request.getUserPrincipal() != null)
        {
            userName = request.getUserPrincipal().getName();
        }

        // The name is prefixed with outPath exactly as given, so outPath needs its own trailing
        // separator. An anonymous request puts "null" in the user slot. The requested path is
        // URL-encoded so that it fits in a file name; for example, "/inv?id=7" becomes
        // "%2Finv%3Fid%3D7".
        String teeFileName = String.format("%s%s-%s-%s-%s", outPath
                ,new DateTime().toString(dateTimeFormatter)
                ,rqUuid
                ,userName
                ,URLEncoder.encode(requestedDocument, "windows-1250"));
        String rqTeeFileName;
        // A null name makes the wrappers skip copying; the name is used only when outPath is set.
        if (outPath != null) {
            rqTeeFileName = teeFileName+".xml";
        } else {
            rqTeeFileName = null;
        }

        String rsTeeFileName;
        if (outPath != null) {
            rsTeeFileName = teeFileName+".pdf";
        } else {
            rsTeeFileName = null;
        }


        logger.info("+doPost");


        // A new worker for each request means its TransformerFactory is never shared between
        // concurrent requests.
        PdfGenWorker pdfGenWorker = new PdfGenWorker();

            RequestWrapper rqWrapper = new RequestWrapper(request, rqTeeFileName);
            try
            {
                // The response wrapper is opened inside the request wrapper's try. The request
                // copy file is therefore closed even if the response file cannot be created, and
                // the two wrappers close in reverse order.
                ResponseWrapper rsWrapper = new ResponseWrapper(response, rsTeeFileName);
                try
                {
                    pdfGenWorker.produce(rqWrapper,rsWrapper, pdfTemplate, xsdFilePath, uriResolver, fopUserConfig);
                }
                finally
                {
                    rsWrapper.close();
                }
            }
            finally {
                rqWrapper.close();

            }

        logger.info("-doPost");

    }
}
