/*
 * Replaces the Centuri reader's SOAP client that is normally generated from the service's WSDL:
 * only what CenturiSearcher calls, over plain HTTP.
 */
package se.centuri.webservices;

import java.net.MalformedURLException;
import java.net.URL;

public class CenturiReader {

    private final URL address;

    /**
     * The service address is the WSDL location without its query.
     */
    public CenturiReader(URL wsdlLocation) throws MalformedURLException {
        address = new URL(wsdlLocation.getProtocol(), wsdlLocation.getHost(), wsdlLocation.getPort(), wsdlLocation.getPath());
    }

    public CenturiReaderSoap getCenturiReaderSoap() {
        return new CenturiReaderSoap(address);
    }
}
