package se.rallatec.mt.search;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The results of one search, listed per source.
 */
public class SearchResultCollection {

    private final Map<String, List<SearchResult>> results;

    public SearchResultCollection(Map<String, List<SearchResult>> results) {
        // The map is kept as given, so later changes to it show up in toJSON.
        this.results = results;
    }

    /**
     * One key per source, each holding an array of that source's results.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, List<SearchResult>> entry : results.entrySet()) {
            JSONArray array = new JSONArray();
            for (SearchResult sr : entry.getValue()) {
                array.put(sr.toJSON());
            }
            // A source with an empty list still gets its key with an empty array; a source absent
            // from the map gets no key.
            json.put(entry.getKey(), array);
        }
        return json;
    }
}
