/*
 * Runs SearchContextListener.crawl against a temporary file share, published root and index, then
 * checks the hits through IndexSearcher's JSON results keyed by path. setUp gives each test fresh
 * folders and a new writer, and tearDown closes the writer. SearchServletTest reuses writeSite and
 * write to lay out the same data folder.
 */
package se.rallatec.mt.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.rallatec.mt.search.file.IndexSearcher;

/**
 * One crawl as the listener runs it, then searches of the index it wrote.
 */
public class CrawlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path files;
    private Path published;
    private IndexWriter writer;
    private IndexSearcher searcher;

    @Before
    public void setUp() throws Exception {
        files = tmp.newFolder("files").toPath();
        published = tmp.newFolder("published").toPath();
        FSDirectory index = FSDirectory.open(tmp.newFolder("index"));
        writer = new IndexWriter(index, new IndexWriterConfig(Version.LATEST, new StandardAnalyzer()));
        searcher = new IndexSearcher(index);
    }

    @After
    public void tearDown() throws Exception {
        writer.close();
    }

    /** Writes a site with one model and one search index under the published root. */
    static Path writeSite(Path published) throws Exception {
        // The models and the search index of site1 each go in their own folder under data.
        Path models = Files.createDirectories(published.resolve("site1/data/models"));
        Path index = Files.createDirectories(published.resolve("site1/data/search-index"));
        // Model m1 has an English title, a translated Swedish title and a translated German
        // description. Its symbol s1 is a Gate with variant And, titled Gatekeeper, with a German
        // description Portier. The assertions below query these words.
        write(models.resolve("m1.js"), "model_m1({xml:\"<model id='m1'><type>Process</type>"
                + "<title><language id='en' lang='English'>Harbour handling</language>"
                + "<language id='sv' lang='Svenska' translated='true'>Hamnhantering</language></title>"
                + "<descriptions><description><type id='d1'/><text><language id='en' lang='English'>Ships in port</language>"
                + "<language id='de' lang='Deutsch' translated='true'>Schiffe im Hafen</language>"
                + "</text></description></descriptions><contains><vertex><symbol id='s1'><type>Gate</type><variant>And</variant>"
                + "<title><language id='en' lang='English'>Gatekeeper</language></title><descriptions><description><type id='d2'/>"
                + "<text><language id='de' lang='Deutsch' translated='true'>Portier</language></text></description></descriptions>"
                + "</symbol></vertex></contains></model>\"});");
        // One entry whose key holds escaped bold markup and whose value is a path relative to the
        // site.
        write(index.resolve("en.xml"), "<index><e t=\"d\"><k>&lt;b&gt;Dockside&lt;/b&gt; manual</k>"
                + "<v>documents/manual.pdf</v></e></index>");
        // Returned so that a test can delete the model and crawl again.
        return models.resolve("m1.js");
    }

    static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, JSONObject> search(String query) throws Exception {
        Map<String, JSONObject> result = new HashMap<>();
        for (SearchResult sr : searcher.search(query)) {
            JSONObject json = sr.toJSON();
            // Results are keyed by path, so if two hits share a path only the last is kept.
            result.put(json.getString("path"), json);
        }
        return result;
    }

    @Test
    public void fileShare() throws Exception {
        // A nested file, expected back as sub/notes.txt with a forward slash.
        write(Files.createDirectories(files.resolve("sub")).resolve("notes.txt"), "Minutes of the harbour meeting");
        write(files.resolve("plan.html"), "<html><head><title>Expansion plan</title></head><body>New harbour quay</body></html>");
        // The only match comes after 20000 other words, so finding log.txt shows the end of a long
        // text is indexed.
        write(files.resolve("log.txt"), String.join(" ", Collections.nCopies(20000, "berth")) + " harbour");
        // The test expects exactly three hits, so image.png is not among them.
        Files.write(files.resolve("image.png"), new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 'h', 'a', 'r', 'b', 'o', 'u', 'r'});
        SearchContextListener.crawl(writer, files, published);

        Map<String, JSONObject> result = search("harbour");
        // The message lists the paths found if the count is wrong. The three are sub/notes.txt,
        // plan.html and log.txt.
        assertEquals(result.keySet().toString(), 3, result.size());
        assertEquals("notes.txt", result.get("sub/notes.txt").getString("name"));
        assertEquals("Expansion plan", result.get("plan.html").getString("title"));
        // The matched word is marked with &bh; before it and &eh; after it.
        assertTrue(result.get("plan.html").getString("highlight").contains("&bh;harbour&eh;"));
        // The fragment arbou, from inside harbour, finds the same three files.
        assertEquals(result.keySet(), search("arbou quay").keySet());
        // An unbalanced parenthesis in the query still gives the same hits instead of an error.
        assertEquals(result.keySet(), search("arbou (quay").keySet());
        // A two-letter query gives no hits.
        assertTrue(searcher.search("ha").isEmpty());
    }

    @Test
    public void publishedSites() throws Exception {
        Path model = writeSite(published);
        SearchContextListener.crawl(writer, files, published);

        // A model hit is reported as the site's index.html with the model id as a query parameter.
        JSONObject found = search("handling").get("site1/index.html?model=m1");
        assertEquals("model", found.getString("type"));
        assertEquals("Process", found.getString("modelType"));
        found = search("gatekeeper").get("site1/index.html?model=m1&symbol=s1");
        assertEquals("symbol", found.getString("type"));
        // The symbol type Gate and variant And give the icon gate-and.png.
        assertEquals("gate-and.png", found.getString("icon"));
        // The translated German description Schiffe im Hafen is found under language id de.
        assertEquals("de", search("hafen").get("site1/index.html?model=m1").getString("langId"));
        assertEquals("de", search("portier").get("site1/index.html?model=m1&symbol=s1").getString("langId"));
        // The bold markup in the entry's key is gone from the title, and the path is prefixed with
        // the site folder.
        assertEquals("Dockside manual", search("dockside").get("site1/documents/manual.pdf").getString("title"));

        Files.delete(model);
        // A second crawl over the same writer runs after the model file is deleted.
        SearchContextListener.crawl(writer, files, published);
        assertTrue(search("handling").isEmpty());
        assertTrue(search("gatekeeper").isEmpty());
        // The model and its symbol are gone, while the unchanged index entry is still found
        // exactly once, not twice.
        assertEquals(1, search("dockside").size());
    }
}
