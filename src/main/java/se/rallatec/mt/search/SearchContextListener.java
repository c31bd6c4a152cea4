/*
 * Runs the search back end for the web application's lifetime. At start it reads its folders from
 * system properties, opens one Lucene IndexWriter on the index folder and builds the Searcher from
 * the index and the SharePoint and Centuri searchers. It then schedules crawl on a single
 * background thread. At shutdown it stops that thread before closing the writer. The writer is the
 * state that the crawl thread and both lifecycle methods share.
 */
package se.rallatec.mt.search;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.Version;

import se.rallatec.mt.search.centuri.CenturiSearcher;
import se.rallatec.mt.search.file.IndexSearcher;
import se.rallatec.mt.search.file.impl.RelativePath;
import se.rallatec.mt.search.file.impl.file.ContentTypeFileInspector;
import se.rallatec.mt.search.file.impl.file.FileInspector;
import se.rallatec.mt.search.file.impl.file.IndexingFileInspector;
import se.rallatec.mt.search.file.impl.publish.IndexingPublishInspector;
import se.rallatec.mt.search.file.impl.publish.PublishCrawler;
import se.rallatec.mt.search.file.impl.publish.RemoveUnusedPublishInspector;
import se.rallatec.mt.search.sharepoint.SharePointSearcher;

/**
 * Starts the back end: opens the index under the data folder, puts the SearchContext in the servlet
 * context under "search-context", and crawls the file share and the published sites on one
 * background thread, at start and then every "search.interval" minutes.
 */
@WebListener
public class SearchContextListener implements ServletContextListener {

    private static final Logger LOG = Logger.getLogger(SearchContextListener.class.getName());

    /**
     * Opened once in contextInitialized, used by every crawl run and closed in contextDestroyed.
     * An open IndexWriter holds the index folder's write lock, so a second writer on the same
     * folder cannot open.
     */
    private IndexWriter writer;
    private ScheduledExecutorService crawler;

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // A relative default resolves against the working directory of the server process.
        final Path dir = Paths.get(System.getProperty("search.dir", "search-data"));
        // Unless set, both roots are folders of the data folder. With the default data folder they
        // are search-data/files and search-data/published.
        final Path files = Paths.get(System.getProperty("search.files", dir.resolve("files").toString()));
        final Path published = Paths.get(System.getProperty("search.published", dir.resolve("published").toString()));
        // Minutes between the end of one run and the start of the next. A non-numeric value throws
        // NumberFormatException here, before anything is opened. A value of zero or less makes
        // scheduleWithFixedDelay throw.
        final long interval = Long.parseLong(System.getProperty("search.interval", "60"));
        try {
            final FSDirectory index = FSDirectory.open(dir.resolve("index").toFile());
            writer = new IndexWriter(index, new IndexWriterConfig(Version.LATEST, new StandardAnalyzer()));
            // A search before the first crawl then finds an empty index rather than none.
            writer.commit();
            // The searcher reads the same FSDirectory that the writer fills. The remote searchers
            // read their settings files under the data folder now, once.
            final Searcher searcher = new Searcher(new IndexSearcher(index), new SharePointSearcher(dir), new CenturiSearcher(dir));
            sce.getServletContext().setAttribute("search-context", new SearchContext(searcher));
        } catch (Exception ex) {
            // Any failure here stops the context from starting instead of serving without an
            // index.
            throw new IllegalStateException("Failed to open the search index in " + dir, ex);
        }
        // One thread, so two crawl runs never overlap or use the writer at the same time.
        crawler = Executors.newSingleThreadScheduledExecutor();
        // The initial delay of 0 starts the first crawl at once. The delay is measured from the
        // end of a run: with 60 minutes and a run of 10, runs start at 0, 70 and 140.
        crawler.scheduleWithFixedDelay(() -> crawl(writer, files, published), 0, interval, TimeUnit.MINUTES);
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // shutdownNow interrupts a running crawl. The wait of up to one minute comes before close,
        // so the writer is closed after the crawl thread has stopped or the wait has run out.
        crawler.shutdownNow();
        try {
            crawler.awaitTermination(1, TimeUnit.MINUTES);
            writer.close();
        } catch (Exception ex) {
            // An InterruptedException from the wait lands here too, and then the writer is not
            // closed.
            LOG.log(Level.SEVERE, "Failed to close the search index", ex);
        }
    }

    /**
     * One crawl run: the file share, then the published sites. A run that fails is logged, so the
     * next one still comes.
     */
    static void crawl(IndexWriter writer, Path files, Path published) {
        try {
            // The file share is committed before the published walk starts, so its changes stay in
            // the index even if the published walk then fails.
            walk(files, new ContentTypeFileInspector(new IndexingFileInspector(writer)), false);
            writer.commit();
            // Arguments are evaluated left to right, so publishedIds takes its snapshot before
            // this run adds any published document. That snapshot is handed to
            // RemoveUnusedPublishInspector.
            walk(published, new PublishCrawler(new RemoveUnusedPublishInspector(new IndexingPublishInspector(writer), publishedIds(writer), writer)), true);
        } catch (Exception ex) {
            // Only Exception is caught. An Error would escape, and a periodic task that throws is
            // not run again.
            LOG.log(Level.SEVERE, "Crawl failed", ex);
        }
    }

    /**
     * Hands every regular file below the root to the inspector; with onlyPublished, only the ones
     * whose name ends in ".js" or ".xml".
     */
    private static void walk(Path dir, FileInspector inspector, boolean onlyPublished) throws Exception {
        final RelativePath root = new RelativePath(dir);
        // If the root does not exist, Files.walk throws and the whole run stops before begin(). A
        // missing file share therefore also skips the published sites.
        try (Stream<Path> paths = Files.walk(dir)) {
            inspector.begin();
            // The stream is only iterable through this cast. Files are produced lazily as the walk
            // goes.
            for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                final String name = file.getFileName().toString();
                // For example, m1.js and en.xml pass, while index.html under a published site is
                // skipped.
                if (onlyPublished && !name.endsWith(".js") && !name.endsWith(".xml")) {
                    continue;
                }
                try {
                    // Inspectors get paths relative to the walked root, such as sub/notes.txt.
                    inspector.accepted(root.relativize(file));
                } catch (Exception ex) {
                    // One bad file is logged and the walk goes on with the next.
                    LOG.log(Level.WARNING, "Failed to index " + file, ex);
                }
            }
            // An exception from the walk itself skips both end() and close().
            inspector.end();
        }
        inspector.close();
    }

    /**
     * The id of every live document in the index that has one, with its last-modified time.
     */
    private static Map<String, Long> publishedIds(IndexWriter writer) throws Exception {
        final Map<String, Long> ids = new HashMap<>();
        final Set<String> fields = new HashSet<>(Arrays.asList("id", "last-modified"));
        // A near-real-time reader on the writer sees changes that are not yet committed. Passing
        // true applies pending deletes, so removed documents are not counted.
        try (DirectoryReader reader = DirectoryReader.open(writer, true)) {
            // Null means the index has no deletions, so every slot up to maxDoc is live.
            final Bits live = MultiFields.getLiveDocs(reader);
            for (int i = 0; i < reader.maxDoc(); ++i) {
                if (live == null || live.get(i)) {
                    final Document doc = reader.document(i, fields);
                    // Documents without an id are left out of the map.
                    if (doc.get("id") != null) {
                        // A document with an id must store a numeric last-modified field, or this
                        // line throws and fails the run. If an id appears twice, the later
                        // document's time is kept.
                        ids.put(doc.get("id"), doc.getField("last-modified").numericValue().longValue());
                    }
                }
            }
        }
        return ids;
    }
}
