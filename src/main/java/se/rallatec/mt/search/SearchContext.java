package se.rallatec.mt.search;

/**
 * What SearchServlet finds in the servlet context under "search-context".
 */
public class SearchContext {

    /**
     * One instance per web app, put in place when the context starts.
     */
    private final Searcher searcher;

    public SearchContext(Searcher searcher) {
        this.searcher = searcher;
    }

    public Searcher getSearcher() {
        return searcher;
    }
}
