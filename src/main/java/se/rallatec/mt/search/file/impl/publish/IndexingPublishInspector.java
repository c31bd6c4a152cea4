/*
 * Writes published documents into a Lucene index keyed by their "id" field, so a document with an
 * existing id replaces the old one, and commits after every tenth accepted document.
 */
package se.rallatec.mt.search.file.impl.publish;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

public class IndexingPublishInspector implements PublishInspector {

    private final IndexWriter writer;
    private final int commitAfter = 10;
    private long callCounter = 0;

    public IndexingPublishInspector(IndexWriter writer) {
        this.writer = writer;
    }

    @Override
    public void begin() {
    }

    @Override
    public void end() {
    }

    @Override
    public void accepted(Document doc) throws Exception {
        String id = doc.get("id");
        Term key = new Term("id", id);
        writer.updateDocument(key, doc);
        // Calls 10, 20 and so on commit; begin, end and close do nothing, so documents after the
        // last such call are not committed here.
        if (++callCounter % commitAfter == 0) {
            writer.commit();
        }
    }

    @Override
    public void ignored(Document doc, String reason) {
    }

    @Override
    public void close() throws Exception {
    }
}
