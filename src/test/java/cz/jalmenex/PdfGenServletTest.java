/*
 * Starts one embedded Jetty server on a loopback port with two deployments of the same webapp,
 * then drives them over HTTP with example bodies from the examples directory and checks the
 * replies and archived files with PDFBox. The server, base URL and archive directory are static,
 * built once before any test and stopped after all of them. Each test posts a body, reads the
 * reply whatever its status, and then inspects PDF text, XMP metadata, fonts and images, or error
 * messages. The archive test counts files in the shared directory, so it relies on no other test
 * posting under "/archive".
 */
package cz.jalmenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deploys src/main/webapp as web.xml declares it: once as shipped at "/", and once at "/archive"
 * with the context-param outPath pointing at a temporary directory.
 */
public class PdfGenServletTest {
    private static Server server;
    private static String baseUrl;
    private static Path archiveDir;

    @BeforeClass
    public static void start() throws Exception {
        // A fresh temporary directory per run, so the archive starts empty and the later count of
        // two files holds.
        archiveDir = Files.createTempDirectory("pdfgen-archive");
        server = new Server();
        // No port is set, so the OS picks a free one; its number is only known after start, which
        // is why baseUrl is built last.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext archiving = new WebAppContext("src/main/webapp", "/archive");
        // The separator is appended so outPath ends with a directory separator and archived files
        // land inside archiveDir.
        archiving.setInitParameter("outPath", archiveDir.toString() + File.separator);
        // Jetty routes each request to the context with the longest matching path, so
        // "/archive/..." reaches the archiving deployment and everything else reaches "/".
        server.setHandler(new ContextHandlerCollection(new WebAppContext("src/main/webapp", "/"), archiving));
        server.start();
        baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String example(String name) throws IOException {
        // Paths are relative to the working directory, so the tests must run from the project
        // root.
        return new String(Files.readAllBytes(Paths.get("examples", name)), StandardCharsets.UTF_8);
    }

    private static HttpURLConnection post(String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        // Turning on output makes HttpURLConnection send a POST; the request only completes when
        // the response is first read.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/xml");
        connection.setRequestProperty("Accept", "text/plain");
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        // getInputStream throws for status 400 and above, so error replies are read from the error
        // stream.
        try (InputStream is = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return is.readAllBytes();
        }
    }

    private static String text(byte[] pdf) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    public void invoiceAndProformaRenderToPdf() throws Exception {
        HttpURLConnection connection = post("/pdfgen", example("invoice.xml"));
        byte[] pdf = read(connection);
        assertEquals(200, connection.getResponseCode());
        assertEquals("application/pdf", connection.getContentType());
        assertEquals(pdf.length, connection.getContentLength());
        String text = text(pdf);
        assertTrue(text, text.contains("Invoice 2026-0042"));
        assertTrue(text, text.contains("Paper, A4 ream") && text.contains("Toner cartridge"));
        assertFalse(text, text.contains("Proforma"));

        // String.replace renames both the opening and closing root tags, keeping the XML
        // well-formed.
        String proforma = example("invoice.xml").replace("InvoiceRequest", "ProformaInvoiceRequest");
        assertTrue(text(read(post("/pdfgen", proforma))).contains("Proforma invoice 2026-0042"));
    }

    @Test
    public void archiveKeepsRequestAndPdf() throws Exception {
        String request = example("invoice.xml");
        byte[] pdf = read(post("/archive/pdfgen?id=7", request));
        File[] files = archiveDir.toFile().listFiles();
        assertEquals(2, files.length);
        for (File file : files) {
            String name = file.getName();
            // For the query id=7 the request path "/pdfgen?id=7" appears URL-encoded as
            // "%2Fpdfgen%3Fid%3D7", with either extension.
            assertTrue(name, name.matches("\\d+-[0-9a-f]{32}-null-%2Fpdfgen%3Fid%3D7\\.(xml|pdf)"));
            // The .xml file must equal the UTF-8 request bytes exactly and the .pdf file the bytes
            // the client received.
            byte[] expected = name.endsWith(".xml") ? request.getBytes(StandardCharsets.UTF_8) : pdf;
            // The tee copies each write to the client first, so the file can trail the response.
            for (long deadline = System.currentTimeMillis() + 10000; file.length() < expected.length
                    && System.currentTimeMillis() < deadline; ) {
                // Polls every 20 ms for up to 10 s; if the deadline passes, the array comparison
                // below reports the short file.
                Thread.sleep(20);
            }
            assertArrayEquals(name, expected, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void rejectsBodiesThatAreNotValid() throws Exception {
        // Swapping the number 129.90 for "abc" keeps the XML well-formed but breaks validation of
        // the value. ISO-8859-1 maps every byte to one character, so decoding never fails.
        HttpURLConnection badPrice = post("/pdfgen", example("invoice.xml").replace("129.90", "abc"));
        String message = new String(read(badPrice), StandardCharsets.ISO_8859_1);
        assertEquals(500, badPrice.getResponseCode());
        assertTrue(message, message.contains("sax_errors > ") && message.contains("'abc'"));

        // An unclosed root element is not well-formed XML.
        HttpURLConnection malformed = post("/pdfgen", "<InvoiceRequest>");
        assertEquals(500, malformed.getResponseCode());
        assertFalse(new String(read(malformed), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        // The direct servlet streams, so at most a truncated header reaches the client.
        String direct = new String(read(post("/pdfgendirect", "<fo:root")), StandardCharsets.ISO_8859_1);
        assertFalse(direct, direct.contains("%%EOF"));
    }

    @Test
    public void directFoRendersPdfA1b() throws Exception {
        byte[] pdf = read(post("/pdfgendirect", example("direct.fo")));
        // Trimming drops the line break that may follow the end-of-file marker.
        assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).trim().endsWith("%%EOF"));
        try (PDDocument document = PDDocument.load(pdf)) {
            assertTrue(new PDFTextStripper().getText(document).contains("Hello from XSL-FO."));
            String xmp = new String(document.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8);
            // Part 1 with conformance B is the PDF/A-1b identification.
            assertTrue(xmp, xmp.contains("<pdfaid:part>1</pdfaid:part>") && xmp.contains("<pdfaid:conformance>B</pdfaid:conformance>"));
            PDResources resources = document.getPage(0).getResources();
            // PDF/A requires every font used on the page to be embedded.
            for (COSName font : resources.getFontNames()) {
                assertTrue(font.getName(), resources.getFont(font).isEmbedded());
            }
        }

        // A file that the FO body names is not read from the server: the PDF carries no image.
        File png = File.createTempFile("pdfgen", ".png");
        // A valid 4x4 PNG is enough; its pixels are never checked.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Every closing block tag gets an image reference pointing at the local file URI.
        String withImage = example("direct.fo").replace("</fo:block>", "<fo:external-graphic src=\"" + png.toURI() + "\"/></fo:block>");
        try (PDDocument document = PDDocument.load(read(post("/pdfgendirect", withImage)))) {
            // Images would appear as XObjects, so an empty name set means nothing was loaded.
            assertFalse(document.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        }
    }
}
