/*
 * Replaces the Centuri reader's SOAP client that is normally generated from the service's WSDL:
 * only what CenturiSearcher calls.
 */
package se.centuri.webservices;

public class SearchResponse {

    /**
     * The content of the answer's SearchResult element.
     */
    public static class SearchResult {

        private final Object any;

        SearchResult(Object any) {
            this.any = any;
        }

        /**
         * The first element inside SearchResult.
         */
        public Object getAny() {
            return any;
        }
    }
}
