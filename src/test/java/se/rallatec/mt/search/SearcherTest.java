/*
 * Checks that Searcher leaves out the key of a source whose search fails, while still returning
 * the index results under "files".
 */
package se.rallatec.mt.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.rallatec.mt.search.centuri.CenturiSearcher;
import se.rallatec.mt.search.file.IndexSearcher;
import se.rallatec.mt.search.sharepoint.SharePointSearcher;

public class SearcherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void failingSourceLeavesItsKeyOut() throws Exception {
        Path dir = tmp.getRoot().toPath();
        FSDirectory index = FSDirectory.open(tmp.newFolder("index"));
        // Opening and closing a writer creates an empty committed index for IndexSearcher to read.
        new IndexWriter(index, new IndexWriterConfig(Version.LATEST, new StandardAnalyzer())).close();
        int port;
        // The socket is closed again at once, so nothing listens on this port and the request is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The temporary root holds no settings files, so both searchers start from their defaults.
        // The Centuri settings are then changed in memory.
        CenturiSearcher centuri = new CenturiSearcher(dir);
        centuri.getSettings().setWebServiceAddress("http://127.0.0.1:" + port + "/reader.asmx");
        centuri.getSettings().setEnabled(true);

        JSONObject result = new Searcher(new IndexSearcher(index), new SharePointSearcher(dir), centuri).search("harbour").toJSON();
        assertTrue(result.has("files"));
        assertFalse(result.has("centuri"));
    }
}
