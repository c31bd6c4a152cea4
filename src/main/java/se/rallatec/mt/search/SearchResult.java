package se.rallatec.mt.search;

import org.json.JSONObject;

/**
 * One hit from any search source, written out as a JSON object.
 */
public interface SearchResult {

    /**
     * Called once per hit when SearchResultCollection writes its JSON.
     */
    JSONObject toJSON();
}
