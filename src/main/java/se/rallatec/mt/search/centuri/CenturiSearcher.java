/*
 * Sends a text search to a SOAP web service and turns each returned item into a FileSearchResult.
 * search escapes the query with encode and embeds it in a fixed XML request. It then builds a
 * connection string from CenturiSettings and calls the reader from getReader. Finally it reads the
 * Name and UrlReference child values of every Items element in the response. Settings live in the
 * centuri folder under the given directory, and the reader is cached until the configured service
 * address changes.
 */
package se.rallatec.mt.search.centuri;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.centuri.webservices.CenturiReader;
import se.centuri.webservices.CenturiReaderSoap;
import se.centuri.webservices.SearchResponse;
import se.rallatec.mt.search.SearchResult;
import se.rallatec.mt.search.file.impl.result.FileSearchResult;

public class CenturiSearcher {

    /**
     * One shared document and transformer serve encode; a Transformer is not thread-safe, so
     * encode is synchronized.
     */
    private final Document doc;
    private final Transformer tf;

    private final CenturiSettings settings;
    /**
     * Cached SOAP port, together with the address it was built for. Both are read and replaced
     * only inside the synchronized getReader.
     */
    private CenturiReaderSoap crs;
    private String currentWSAddress;

    /**
     * The centuri folder is created up front so that a later settings save can write its file
     * there. If the settings file does not exist yet, the settings keep their defaults, which
     * leave this source disabled.
     */
    public CenturiSearcher(Path dir) throws IOException {
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            tf = TransformerFactory.newInstance().newTransformer();
            tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        } catch (ParserConfigurationException | TransformerConfigurationException ex) {
            // Wrapped in an Error rather than declared, since the constructor only admits
            // IOException.
            throw new Error(ex); // this should never happen
        }
        final Path cfgDir = dir.resolve("centuri");
        final Path cfgFile = cfgDir.resolve("centuri-settings.xml");
        if (!Files.exists(cfgDir)) {
            Files.createDirectories(cfgDir);
        }
        settings = new CenturiSettings(cfgFile);
    }

    /**
     * Builds a new reader on the first call and whenever the configured address differs from the
     * cached one. For example, address X fetches the WSDL from "X?WSDL". Otherwise it returns the
     * existing port, so the WSDL is not fetched again on every search.
     */
    private synchronized CenturiReaderSoap getReader() throws MalformedURLException {
        final String wsAddress = settings.getWebServiceAddress();
        if (currentWSAddress == null || ! currentWSAddress.equals(wsAddress)) {
            final URL url = new URL(settings.getWebServiceAddress() + "?WSDL");
            CenturiReader cr = new CenturiReader(url);
            crs = cr.getCenturiReaderSoap();
            currentWSAddress = wsAddress;
        }
        return crs;
    }
    
    public CenturiSettings getSettings() {
        return settings;
    }

    public List<SearchResult> search(String query) throws Exception {
        final List<SearchResult> result = new ArrayList<>();
        // The user's text passes through encode first, so characters such as < or & stay text
        // inside SearchText instead of breaking the request XML.
        final String xmlSearchFor = String.format("<Search Type='SearchText'>"
                + "<Output>"
                + "<OrderBy></OrderBy>"
                + "</Output>"
                + "<Scope>"
                + "<ItemTypeMask>14</ItemTypeMask>"
                + "<PhaseMask>1</PhaseMask>"
                + "</Scope>"
                + "<FavoritePlaces>False</FavoritePlaces>"
                + "<SearchText>%s</SearchText>"
                + "<Relations>"
                + "</Relations>"
                + "<View Type='GridView'></View>"
                + "</Search>", encode(query));
        // With a trusted connection, server "s" and database "d" give
        // "server=s;database=d;trusted_connection=true". Otherwise the string also carries the
        // username and password.
        final String conStr = settings.isTrustedConnection() ? "server=" + settings.getServerAddress() + ";database=" + settings.getDatabaseName() + ";trusted_connection=true" 
                : "server=" + settings.getServerAddress() + ";database=" + settings.getDatabaseName() + ";trusted_connection=false;User ID=" + settings.getUsername() + ";password=" + settings.getPassword();
        // The user name is sent empty for trusted connections. It is the only credential that goes
        // into the log line below, which leaves out both the password and conStr.
        final String userName = settings.isTrustedConnection() ? "" : settings.getUsername();
        Logger.getLogger(CenturiSearcher.class.getName()).log(Level.INFO, String.format("Centuri search - server=%s, database=%s, trusted=%s, userName=%s, xmlSearchFor=%s", settings.getServerAddress(), settings.getDatabaseName(), settings.isTrustedConnection(), userName, xmlSearchFor));
                        
        final SearchResponse.SearchResult sr = getReader().search(conStr, userName, xmlSearchFor, 1);
        Node node = (Node) sr.getAny();
        // Items are looked up from the owner document, so matching elements anywhere in the
        // response are found, not only those under the returned node.
        final Document responseDoc = node.getOwnerDocument();
        final NodeList nl = responseDoc.getElementsByTagName("Items");
        for (int i = 0; i < nl.getLength(); ++i) {
            Element element = (Element) nl.item(i);
            final Map<String, String> map = parseValues(element);
            final String name = map.get("Name");
            final String ref = map.get("UrlReference");
            // A missing Name or UrlReference child makes the map return null, and that null is
            // passed on as is. Name fills both of the first two name arguments.
            result.add(new FileSearchResult(ref, name, name, null, null));
        }
        return result;
    }

    /**
     * Serialising a lone text node with the XML declaration switched off yields just the escaped
     * text, for example "a<b" becomes "a&lt;b".
     */
    private synchronized String encode(String str) {
        Node node = doc.createTextNode(str);
        StringWriter sw = new StringWriter();
        try {
            tf.transform(new DOMSource(node), new StreamResult(sw));
        } catch (TransformerException ex) {
            throw new RuntimeException(ex);
        }
        return sw.toString();
    }

    /**
     * Maps each direct child element's name to its full text content. Text and whitespace nodes
     * are skipped, and if a name repeats, the last child with that name wins.
     */
    private static Map<String, String> parseValues(Element element) {
        final Map<String, String> result = new HashMap<>();
        final NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); ++i) {
            Node child = nl.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            final String name = child.getNodeName();
            final String value = child.getTextContent();
            result.put(name, value);
        }
        return result;
    }
}
