/*
 * Wraps another PublishInspector so stale entries are dropped from the index. It starts from every
 * id in lastModifiedMap and crosses off the id of each accepted document. On close it deletes the
 * ids that remain from both the map and the index, then commits, so close must come after the
 * whole crawl.
 */
package se.rallatec.mt.search.file.impl.publish;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

public class RemoveUnusedPublishInspector implements PublishInspector {
    
    private final Map<String,Long> lastModifiedMap;
    private final Set<String> ids;
    private final PublishInspector delegate;
    private final IndexWriter writer;

    public RemoveUnusedPublishInspector(PublishInspector delegate, Map<String,Long> lastModifiedMap, IndexWriter writer) {
        this.lastModifiedMap = lastModifiedMap;
        // A separate set, so the map keeps its entries until close.
        ids = new HashSet<>(lastModifiedMap.keySet());
        this.delegate = delegate;
        this.writer = writer;
    }

    @Override
    public void begin() {
        delegate.begin();
    }

    @Override
    public void end() {
        delegate.end();
    }

    @Override
    public void accepted(Document doc) throws Exception {
        String id = doc.get("id");
        // Documents without an id pass through but keep no entry alive.
        if(id != null)
            ids.remove(id);
        delegate.accepted(doc);
    }

    @Override
    public void ignored(Document doc, String reason) {
        delegate.ignored(doc, reason);
    }

    @Override
    public void close() throws Exception {
        // The delegate is closed first, then the leftover ids are removed.
        delegate.close();
        Iterator<String> it = ids.iterator();
        while(it.hasNext()){
            String id = it.next();
            lastModifiedMap.remove(id);
            writer.deleteDocuments(new Term("id", id));
            it.remove();
        }
        writer.commit();
    }
    
}
