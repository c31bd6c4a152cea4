/*
 * Filters files by detected media type before handing them to another inspector. accepted asks
 * Tika to detect the type of the file and forwards only types listed in the bundled
 * content-types.txt resource, routing the rest through ignored with the detected type as the
 * reason. All other calls pass straight to the delegate.
 */
package se.rallatec.mt.search.file.impl.file;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.tika.Tika;

import se.rallatec.mt.search.file.impl.RelativePath;

public class ContentTypeFileInspector implements FileInspector {

    private final FileInspector delegate;
    private final Set<String> allowedContentTypes;
    private final Tika tika = new Tika();

    public ContentTypeFileInspector(FileInspector delegate) {
        this.delegate = delegate;
        this.allowedContentTypes = loadAllowedContentTypes();
    }

    @Override
    public void accepted(RelativePath path) throws Exception {
        String contentType = tika.detect(path.getRealPath().toFile());
        if (allowedContentTypes.contains(contentType)) {
            delegate.accepted(path);
        } else {
            ignored(path, "unknown content-type: " + contentType);
        }
    }

    @Override
    public void ignored(RelativePath path, String reason) {
        delegate.ignored(path, reason);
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
    public void close() throws Exception {
        delegate.close();
    }

    /**
     * Each line is trimmed and kept unless it begins with "#"; that test runs before trimming, so
     * an indented "#" line is kept, and a blank line adds an empty string. A missing resource or
     * read error makes the constructor throw.
     */
    private static Set<String> loadAllowedContentTypes() {
        Set<String> result = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(ContentTypeFileInspector.class.getResourceAsStream("/content-types.txt"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("#")) {
                    result.add(line.trim());
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException("Failed to load allowed content types");
        }
        return result;
    }

}
