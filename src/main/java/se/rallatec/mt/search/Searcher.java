/*
 * Queries several sources for one query string and gathers their hits into one
 * SearchResultCollection, keyed by source. The file index is always queried, while
 * sharepointSearcher and centuriSearcher are queried only when their settings say they are
 * enabled. Each source runs in its own try block, so a failure is logged and leaves only that
 * source's key out of the map.
 */
package se.rallatec.mt.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.rallatec.mt.search.centuri.CenturiSearcher;
import se.rallatec.mt.search.file.IndexSearcher;
import se.rallatec.mt.search.sharepoint.SharePointSearcher;

public class Searcher {

    private final IndexSearcher fileIndexSearcher;
    private final SharePointSearcher sharepointSearcher;
    private final CenturiSearcher centuriSearcher;

    public Searcher(IndexSearcher fileIndexSearcher, SharePointSearcher sharepointSearcher, CenturiSearcher centuriSearcher) {
        this.fileIndexSearcher = fileIndexSearcher;
        this.sharepointSearcher = sharepointSearcher;
        this.centuriSearcher = centuriSearcher;
    }

    /**
     * A key that is absent from the returned map means its source was either disabled or failed.
     * The two cases can only be told apart from the log.
     */
    public SearchResultCollection search(String queryString) {
        Map<String, List<SearchResult>> result = new HashMap<>();
        try {
            List<SearchResult> fres = new ArrayList<>();
            // Copies each result the searcher returns into a new list, so the map holds a plain
            // List whatever the searcher returns.
            for (SearchResult sr : fileIndexSearcher.search(queryString)) {
                fres.add(sr);
            }
            result.put("files", fres);
        } catch (Exception ex) {
            Logger.getLogger(Searcher.class.getName()).log(Level.SEVERE, "File search failed", ex);
        }
        // Checked on every call, so turning a source on or off in its settings takes effect on the
        // next search without rebuilding the Searcher.
        if (sharepointSearcher.getSettings().isEnabled()) {
            try {
            List<SearchResult> sres = new ArrayList<>();
            for (SearchResult sr : sharepointSearcher.search(queryString)) {
                sres.add(sr);
            }
            result.put("sharepoint", sres);
        } catch (Exception ex) {
            Logger.getLogger(Searcher.class.getName()).log(Level.SEVERE, "SharePoint search failed", ex);
            }
            }
        if (centuriSearcher.getSettings().isEnabled()) {
            try {
                List<SearchResult> sres = new ArrayList<>();
                for (SearchResult sr : centuriSearcher.search(queryString)) {
                    sres.add(sr);
                }
                result.put("centuri", sres);
            } catch (Exception ex) {
                Logger.getLogger(Searcher.class.getName()).log(Level.SEVERE, "Centuri search failed", ex);
            }
        }
        return new SearchResultCollection(result);
    }

}
