package se.rallatec.mt.search.file.impl.publish;

import org.apache.lucene.document.Document;

/**
 * Is handed every Lucene document that PublishCrawler builds from the published sites.
 */
public interface PublishInspector {

    /**
     * Same order as FileInspector: begin, then once per document, then end and close.
     */
    void begin();

    void accepted(Document doc) throws Exception;

    void ignored(Document doc, String reason);

    void end();

    void close() throws Exception;
}
