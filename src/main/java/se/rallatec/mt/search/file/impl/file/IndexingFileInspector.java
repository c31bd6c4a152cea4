/*
 * Extracts text from each accepted file with Tika and writes it as a "file" document into a Lucene
 * index, the kind IndexSearcher reads back. Documents are keyed by the file's display path, so
 * indexing the same path again replaces the earlier document. begin resets the indexed and ignored
 * counters and end logs them, while accepted commits the writer after every tenth call.
 */
package se.rallatec.mt.search.file.impl.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

import se.rallatec.mt.search.file.impl.RelativePath;

public class IndexingFileInspector implements FileInspector {

    /**
     * Counts each accepted call that reaches the commit check, including ones ignored for lack of
     * content; begin does not reset it.
     */
    private long callCounter = 0;
    private int commitAfter = 10;
    private final IndexWriter writer;
    private long indexed = 0;
    private long ignored = 0;

    public IndexingFileInspector(IndexWriter writer) throws IOException {
        this.writer = writer;
    }

    @Override
    public void accepted(RelativePath rp) throws Exception {
        String path = rp.getDisplayPath();
        // Full file URI stored as "source", separate from the display path used as the key.
        String source = rp.getRealPath().toUri().toASCIIString();
        Path file = rp.getRealPath();
        long lastModified = Files.getLastModifiedTime(file).toMillis();
        String contents = null;

        Metadata metadata = new Metadata();
        // -1 removes the handler's character limit so the whole body is kept.
        ContentHandler contenthandler = new BodyContentHandler(-1);

        // Files of 100MB or more are not parsed, leave contents null and are counted as ignored
        // with "no content".
        if (Files.size(file) < 100 * 1024 * 1024) {// only parse files smaller than 100MB
            try (InputStream input = Files.newInputStream(file)) {
                //Getting the document's stream and parsing the document 
                ParseContext context = new ParseContext();
                //set the file name to help tika detect the type:
                metadata.set("resourceName", file.getFileName().toString());
                try {
                    Parser parser = new AutoDetectParser(); //tika parser            
                    parser.parse(input, contenthandler, metadata, context);
                } catch (SAXException | TikaException ex) {
                    // Parse failures propagate as IOException and skip both indexing and the
                    // commit check.
                    throw new IOException(ex.getMessage(), ex);
                } catch (OutOfMemoryError oom) {
                    long size = -1;
                    try {
                        size = Files.size(file);
                    } catch (IOException ex1) {
                        //ignore
                    }
                    Logger.getLogger(IndexingFileInspector.class.getName()).log(Level.SEVERE, "Out of memory: Failed to parse {0}. Size={1}", new Object[]{file, size});
                    // Returning here skips the ignored count and the commit check, so the file is
                    // neither indexed nor counted.
                    return;
                }
            }

            contents = contenthandler.toString();
        }
        if (contents != null && contents.length() > 0) {
            Document doc = new Document();
            doc.add(new TextField("name", file.getFileName().toString(), Field.Store.YES));
            // Untokenized so the exact path can serve as the update key below and as the duplicate
            // key in search.
            doc.add(new StringField("path", path, Field.Store.YES));
            doc.add(new StringField("source", source, Field.Store.YES));
            doc.add(new StringField("type", "file", Field.Store.YES));
            doc.add(new LongField("last-modified", lastModified, Field.Store.YES));
            String title = metadata.get(TikaCoreProperties.TITLE);
            if (title != null) {
                doc.add(new TextField("title", title, Field.Store.YES));
            }

            String creator = metadata.get(TikaCoreProperties.CREATOR);
            if (creator != null) {
                doc.add(new StringField("creator", creator, Field.Store.YES));
            }

            // Stored so the searcher can build highlight fragments from the field value.
            doc.add(new TextField("contents", contents, Field.Store.YES));
            indexed++;
            Term key = new Term("path", path);
            writer.updateDocument(key, doc);
        } else {
            ignored(rp, "no content");
        }
        // With commitAfter at 10, calls 10, 20, 30 commit; updates after the last multiple are not
        // committed by this class, since close does nothing.
        if (++callCounter % commitAfter == 0) {
            writer.commit();
        }
    }

    @Override
    public void ignored(RelativePath path, String reason) {
        // Only counted; the path and reason are discarded.
        ignored++;
    }

    @Override
    public void begin() {
        indexed = 0;
        ignored = 0;
    }

    @Override
    public void end() {
        Logger.getLogger(IndexingFileInspector.class.getName()).log(Level.INFO, "Indexed files {0} ignored {1}", new Object[]{indexed, ignored});
    }

    @Override
    public void close() throws Exception {
        //nothing to close
    }

}
