/*
 * Holds the connection settings for the SOAP search source and keeps them in an XML file. The
 * constructor reads the file once if it exists, and otherwise keeps the field defaults. Each
 * setter updates its field and then rewrites the whole file through save, so the file always
 * mirrors the current in-memory values. The file has a centuri root element whose enabled and
 * trusted attributes hold the flags, and one child element for each string setting, matching the
 * paths the constructor reads.
 */
package se.rallatec.mt.search.centuri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class CenturiSettings {
    private final Path cfgFile;
    /**
     * Defaults used when no file exists: disabled, trusted connection, and empty strings.
     */
    private boolean enabled = false;
    private String serverAddress = "";
    private String databaseName = "";
    private String webServiceAddress = "";
    private boolean trustedConnection = true;
    private String username = "";
    private String password = "";

    /**
     * A missing file is not created here. It first appears when a setter calls save.
     */
    public CenturiSettings(Path cfgFile) throws IOException {
        this.cfgFile = cfgFile;
        if (Files.exists(cfgFile)) {
            try {
                final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Parsing fails on any DOCTYPE declaration, and the resulting SAXException is
                // rethrown below as a RuntimeException.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                final Document doc = dbf.newDocumentBuilder().parse(cfgFile.toFile());
                final XPath xpath = XPathFactory.newInstance().newXPath();
                // A missing attribute evaluates to an empty string, which parseBoolean turns into
                // false. So a file that lacks the trusted attribute yields false, unlike the
                // default of true.
                enabled = Boolean.parseBoolean((String) xpath.evaluate("centuri/@enabled", doc, XPathConstants.STRING));
                trustedConnection = Boolean.parseBoolean((String) xpath.evaluate("centuri/@trusted", doc, XPathConstants.STRING));
                // A missing element likewise evaluates to an empty string, so no string field is
                // ever left null after loading.
                serverAddress = (String) xpath.evaluate("centuri/server-address/text()", doc, XPathConstants.STRING);
                databaseName = (String) xpath.evaluate("centuri/database-name/text()", doc, XPathConstants.STRING);
                webServiceAddress = (String) xpath.evaluate("centuri/web-service-address/text()", doc, XPathConstants.STRING);
                username = (String) xpath.evaluate("centuri/username/text()", doc, XPathConstants.STRING);
                password = (String) xpath.evaluate("centuri/password/text()", doc, XPathConstants.STRING);
            } catch (ParserConfigurationException | SAXException | XPathExpressionException ex) {
                // IOException from reading the file passes through unwrapped, as the constructor
                // declares. Parser and XPath errors become unchecked.
                throw new RuntimeException(ex);
            }
        }
    }

    public Path getCfgFile() {
        return cfgFile;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public boolean isTrustedConnection() {
        return trustedConnection;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
    
    public String getWebServiceAddress() {
        return webServiceAddress;
    }

    /**
     * Each setter writes the file at once, so changing several fields rewrites it once per field.
     * If save throws, the field has already been changed in memory.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        save();
    }

    
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
        save();
    }
    
    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        save();
    }

    public void setTrustedConnection(boolean useTrustedConnection) {
        this.trustedConnection = useTrustedConnection;
        save();
    }
    
    public void setUsername(String username) {
        this.username = username;
        save();
    }

    public void setPassword(String password) {
        this.password = password;
        save();
    }

    public void setWebServiceAddress(String addr) {
        this.webServiceAddress = addr;
        save();
    }

    /**
     * Rebuilds the document from every field on each call instead of editing the loaded one. Names
     * and layout match the XPath expressions in the constructor, so a saved file reads back to the
     * same values.
     */
    private void save() {
        try {
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final Element root = doc.createElement("centuri");
            root.setAttribute("enabled", Boolean.toString(enabled));
            root.setAttribute("trusted", Boolean.toString(trustedConnection));
            doc.appendChild(root);
            Element serverElement = doc.createElement("server-address");
            serverElement.setTextContent(serverAddress);
            root.appendChild(serverElement);
            Element databaseElement = doc.createElement("database-name");
            databaseElement.setTextContent(databaseName);
            root.appendChild(databaseElement);
            Element webServiceElement = doc.createElement("web-service-address");
            webServiceElement.setTextContent(webServiceAddress);
            root.appendChild(webServiceElement);
            Element usernameElement = doc.createElement("username");
            usernameElement.setTextContent(username);
            root.appendChild(usernameElement);
            Element passwordElement = doc.createElement("password");
            passwordElement.setTextContent(password);
            root.appendChild(passwordElement);
            // FileOutputStream truncates the existing file before the new content is written, and
            // the writer encodes it as UTF-8.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(cfgFile.toFile()), "UTF-8")) { 
                final StreamResult result = new StreamResult(writer);
                final Transformer tf = TransformerFactory.newInstance().newTransformer();
                tf.transform(new DOMSource(doc), result);
            }
        } catch (ParserConfigurationException | DOMException | TransformerException | IOException ex) {
            // All failures surface as unchecked exceptions from the setters, which declare no
            // checked exceptions.
            throw new RuntimeException(ex);
        }
    }
}
