/*
 * Replaces the Centuri reader's SOAP client that is normally generated from the service's WSDL:
 * only what CenturiSearcher calls, as a SOAP 1.1 request over plain HTTP and DOM.
 */
package se.centuri.webservices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CenturiReaderSoap {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String NS = "http://webservices.centuri.se/";

    private final URL address;

    CenturiReaderSoap(URL address) {
        this.address = address;
    }

    public SearchResponse.SearchResult search(String connectionString, String userName, String xmlSearchFor, int mode) throws Exception {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        final Document request = dbf.newDocumentBuilder().newDocument();
        final Element envelope = request.createElementNS(SOAP_NS, "soap:Envelope");
        request.appendChild(envelope);
        final Element body = request.createElementNS(SOAP_NS, "soap:Body");
        envelope.appendChild(body);
        final Element search = request.createElementNS(NS, "Search");
        body.appendChild(search);
        final String[][] values = {{"connectionString", connectionString}, {"userName", userName},
            {"xmlSearchFor", xmlSearchFor}, {"mode", Integer.toString(mode)}};
        for (String[] value : values) {
            final Element element = request.createElementNS(NS, value[0]);
            element.setTextContent(value[1]);
            search.appendChild(element);
        }

        final HttpURLConnection con = (HttpURLConnection) address.openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        con.setRequestProperty("SOAPAction", "\"" + NS + "Search\"");
        try (OutputStream out = con.getOutputStream()) {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request), new StreamResult(out));
        }
        final Document answer;
        // A SOAP fault comes with status 500, and any HTTP error makes getInputStream throw.
        try (InputStream in = con.getInputStream()) {
            answer = dbf.newDocumentBuilder().parse(in);
        }
        final NodeList results = answer.getElementsByTagNameNS(NS, "SearchResult");
        if (results.getLength() == 0) {
            throw new IOException("No SearchResult in the answer from " + address);
        }
        for (Node child = results.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return new SearchResponse.SearchResult(child);
            }
        }
        return new SearchResponse.SearchResult(null);
    }
}
