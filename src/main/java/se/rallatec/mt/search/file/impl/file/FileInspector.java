package se.rallatec.mt.search.file.impl.file;

import se.rallatec.mt.search.file.impl.RelativePath;

/**
 * Is handed every file of one crawl: begin() first, then accepted() or ignored() per file, then
 * end() and close().
 */
public interface FileInspector {

    void begin();

    /**
     * A throw here is logged by the walk, which goes on with the next file.
     */
    void accepted(RelativePath path) throws Exception;

    void ignored(RelativePath path, String reason);

    void end();

    void close() throws Exception;
}
