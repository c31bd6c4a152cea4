/*
 * Reads the enabled flag and the site address from an XML file at construction and exposes them
 * read-only.
 */
package se.rallatec.mt.search.sharepoint;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Holds the SharePoint settings, which are loaded from the file once.
 */
public class SharePointSettings {
    /**
     * These defaults stay in force when the file does not exist: disabled, empty address.
     */
    private boolean enabled = false;
    private String siteAddress = "";

    public SharePointSettings(Path cfgFile) throws IOException {
        if (Files.exists(cfgFile)) {
            try {
                final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // A file with any DOCTYPE fails to parse, so no entity declarations in it are
                // processed. The resulting SAXException is rethrown unchecked.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                final Document doc = dbf.newDocumentBuilder().parse(cfgFile.toFile());
                final XPath xpath = XPathFactory.newInstance().newXPath();
                // Only "true", in any case, enables the source. A missing attribute evaluates to
                // "" and "yes" gives false.
                enabled = Boolean.parseBoolean((String) xpath.evaluate("sharepoint/@enabled", doc, XPathConstants.STRING));
                // A missing element gives "". Whitespace around the address is kept as written.
                siteAddress = (String) xpath.evaluate("sharepoint/site-address/text()", doc, XPathConstants.STRING);
            } catch (ParserConfigurationException | SAXException | XPathExpressionException ex) {
                // An IOException from reading the file is not caught here, so it leaves the
                // constructor as declared.
                throw new RuntimeException(ex);
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getSiteAddress() {
        return siteAddress;
    }
}
