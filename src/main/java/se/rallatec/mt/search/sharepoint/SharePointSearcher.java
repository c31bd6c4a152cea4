/*
 * Sends one query to the search REST endpoint under the configured site address and turns each row
 * of the JSON reply into a FileSearchResult. Settings are read once, in the constructor. Each
 * search builds the URL, reads the reply, then flattens each row's Key/Value cells into a map
 * before picking the fields.
 */
package se.rallatec.mt.search.sharepoint;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import se.rallatec.mt.search.SearchResult;
import se.rallatec.mt.search.file.impl.result.FileSearchResult;

/**
 * Searches SharePoint through its search REST API using the settings in
 * "sharepoint/sharepoint-settings.xml" under the given directory.
 */
public class SharePointSearcher {

    private final SharePointSettings settings;

    public SharePointSearcher(Path dir) throws IOException {
        // A missing settings file leaves the defaults, so construction still succeeds. A file that
        // fails to parse throws out of the constructor.
        settings = new SharePointSettings(dir.resolve("sharepoint").resolve("sharepoint-settings.xml"));
    }

    public SharePointSettings getSettings() {
        return settings;
    }

    public List<SearchResult> search(String query) throws Exception {
        // Example: the query O'Neil plan becomes O''Neil plan, then is URL-encoded to
        // O%27%27Neil+plan between the two single quotes.
        final List<SearchResult> result = new ArrayList<>();
        // The query is a quoted KQL string, so a quote in it is doubled.
        final URL url = new URL(settings.getSiteAddress() + "/_api/search/query?querytext='"
                + URLEncoder.encode(query.replace("'", "''"), "UTF-8") + "'");
        Logger.getLogger(SharePointSearcher.class.getName()).log(Level.INFO, "SharePoint search - " + url);
        final HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // With odata=nometadata the reply is plain JSON without OData metadata fields.
        con.setRequestProperty("Accept", "application/json;odata=nometadata");
        final JSONObject json;
        // An HTTP error status makes getInputStream throw.
        try (InputStream in = con.getInputStream()) {
            json = new JSONObject(new JSONTokener(in));
        }
        // If any level of this path is missing, a JSONException fails the whole search, so no
        // partial list is returned.
        final JSONArray rows = json.getJSONObject("PrimaryQueryResult").getJSONObject("RelevantResults")
                .getJSONObject("Table").getJSONArray("Rows");
        for (int i = 0; i < rows.length(); ++i) {
            // Each row is a list of Key/Value cells.
            final Map<String, String> cells = new HashMap<>();
            final JSONArray cellArray = rows.getJSONObject(i).getJSONArray("Cells");
            for (int j = 0; j < cellArray.length(); ++j) {
                final JSONObject cell = cellArray.getJSONObject(j);
                // A cell without a Value maps to null. If a Key appears twice in a row, the later
                // cell wins.
                cells.put(cell.getString("Key"), cell.optString("Value", null));
            }
            final String title = cells.get("Title");
            // The title goes in as both the second and the third argument. A Path, Author or
            // summary cell that is absent gives null.
            result.add(new FileSearchResult(cells.get("Path"), title, title, cells.get("Author"), cells.get("HitHighlightedSummary")));
        }
        return result;
    }
}
