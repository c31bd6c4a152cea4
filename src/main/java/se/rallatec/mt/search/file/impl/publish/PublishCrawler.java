/*
 * Turns files of a published site into Lucene documents and hands each one to a PublishInspector.
 * accepted works out the site's base paths from where the file sits and unwraps the content into
 * XML when it is wrapped in a function call. It then picks a reader by folder: files in a
 * search-index folder are read as entry lists that yield link documents, and other files are read
 * as model XML that yields model and symbol documents for titles and descriptions. The base paths,
 * the modification time and the current model id live in fields that one accepted call sets and
 * the parsing methods below it read, so calls must not overlap on one instance. begin, end and
 * close are passed straight on to the inspector.
 */
package se.rallatec.mt.search.file.impl.publish;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.json.JSONObject;

import se.rallatec.mt.search.file.impl.RelativePath;
import se.rallatec.mt.search.file.impl.file.FileInspector;
import se.conciliate.mt.tools.text.StringUtil;

public class PublishCrawler implements FileInspector {

    /**
     * Base of the link paths written into documents: the published folder's display path relative
     * to the crawl root, or its URI when the file has no root, kept without a trailing slash.
     */
    private String rewrittenBasePath;
    /**
     * URI of the published folder, without a trailing slash, used to build the source fields.
     */
    private String sourceBasePath;
    /**
     * Id attribute of the model being read; readModel sets it and readSymbol builds symbol ids and
     * paths from it, so symbols are only meaningful inside their model.
     */
    private String modelUuid;
    /**
     * Modification time of the file being crawled, in milliseconds, stamped on every document made
     * from that file.
     */
    private long lastModified;
    private final PublishInspector publishInspector;
    /**
     * Matches a whole text of the form name({xml...}); where the name may hold letters, digits,
     * underscores and dots; group 1 is the object literal between the parentheses. Because the
     * lines are joined before matching, a wrapper spread over several lines still matches even
     * though '.' stops at line ends.
     */
    private final Pattern pattern = Pattern.compile("[a-zA-Z0-9_\\.]+\\((\\{xml.*)\\);", Pattern.MULTILINE);

    /**
     * The inspector receives every document built here as well as the begin, end and close calls.
     */
    public PublishCrawler(PublishInspector publishInspector) throws IOException {
        this.publishInspector = publishInspector;
    }

    public void accepted(RelativePath file) throws Exception {

        // The published folder is three levels above the file: for site/data/search-index/a.js the
        // parents are search-index, data and site, so site is used.
        Path publishedDir = file.getRealPath().getParent().getParent().getParent();

        // With a crawl root, the written path is relative to that root while the source stays an
        // absolute URI; without a root, both are the URI.
        if (file.getRoot() != null) {
            RelativePath rp = file.getRoot().relativize(publishedDir);
            rewrittenBasePath = rp.getDisplayPath();
            sourceBasePath = publishedDir.toUri().toASCIIString();
        } else {
            sourceBasePath = publishedDir.toUri().toASCIIString();
            rewrittenBasePath = publishedDir.toUri().toASCIIString();
        }

        // A trailing slash, which a directory URI usually has, is removed so that later appending
        // "/index.html" or "/" plus a link never yields a double slash.
        if (rewrittenBasePath.endsWith("/")) {
            rewrittenBasePath = rewrittenBasePath.substring(0, rewrittenBasePath.length() - 1);
        }

        if (sourceBasePath.endsWith("/")) {
            sourceBasePath = sourceBasePath.substring(0, sourceBasePath.length() - 1);
        }

        lastModified = Files.getLastModifiedTime(file.getRealPath()).toMillis();

        // The file stream is closed when parsing ends, whichever branch is taken.
        try (BufferedInputStream input = new BufferedInputStream(Files.newInputStream(file.getRealPath()));) {
            // Peeks at the first byte and rewinds. A '<' means plain XML; anything else, including
            // an empty file where read gives -1, is handled as wrapped text.
            input.mark(1);
            char ch = (char) input.read();
            input.reset();
            if (ch != '<') {
                // Lines are joined without separators, so the pattern sees the file as one line;
                // if the whole text does not match the wrapper, the file yields no documents.
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    responseStrBuilder.append(inputStr);
                }
                Matcher matcher = pattern.matcher(responseStrBuilder.toString());
                if (matcher.matches()) {
                    String jsonStr = matcher.group(1);

                    // The wrapper's argument is parsed as JSON, and its "xml" string holds the
                    // real XML, re-encoded as UTF-8 bytes for the stream reader; a missing "xml"
                    // key makes getString throw out of accepted.
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String xmlStr = jsonObject.getString("xml");
                    InputStream stream = new ByteArrayInputStream(xmlStr.getBytes(StandardCharsets.UTF_8));
                    parseDocOrIdx(file, stream);
                }
            } else {
                // The buffered stream was reset, so the parser starts at the '<'.
                parseDocOrIdx(file, input);
            }
        }

    }

    /**
     * Chooses the format by the name of the file's own folder: files in search-index hold link
     * entries, and any other file is read as model XML.
     */
    private void parseDocOrIdx(RelativePath file, InputStream xml) throws Exception {
        Path parent = file.getRealPath().getParent();

        if (parent != null && parent.getFileName().toString().equals("search-index")) {
            parseIdx(file, xml);
        } else {
            parseDoc(xml);
        }
    }

    /**
     * Streams the index and hands each <e> start tag to readIdx, which consumes the entry up to
     * its closing tag; external entities are switched off on the factory.
     */
    private void parseIdx(RelativePath file, InputStream xml) throws Exception {

        Logger.getLogger(PublishCrawler.class.getName()).log(Level.INFO, "Indexing 2c8 search index: " + file);
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = factory.createXMLStreamReader(xml);

        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamReader.START_ELEMENT) {
                if ("e".equals(reader.getLocalName())) {
                    readIdx(file, reader);
                }
            }
        }
    }

    /**
     * Reads one <e> entry: its t attribute gives the entry kind, and the texts of the child
     * elements k, m, v, t and i are captured as their end tags arrive. Only kind "d" makes a
     * document, with the k text as title and the v text as link. Returns at </e>, so parseIdx
     * resumes after the entry.
     */
    private void readIdx(RelativePath file, XMLStreamReader reader) throws Exception {
        String type = null;
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            if ("t".equals(reader.getAttributeName(i).getLocalPart())) {
                type = reader.getAttributeValue(i);
                break;
            }
        }
        // Cleared after every end element, so each child's value is the text read since the
        // previous closing tag, including any whitespace between elements.
        StringBuilder tagContent = new StringBuilder();
        String keyName = null;
        String metaName = null;
        String valueName = null;
        String titleName = null;
        String idName = null;
        loop:
        while (reader.hasNext()) {
            switch (reader.next()) {
                case XMLStreamReader.CHARACTERS:
                    tagContent.append(reader.getText());
                    break;

                case XMLStreamReader.END_ELEMENT:
                    switch (reader.getLocalName()) {
                        case "k":
                            keyName = tagContent.toString();
                            break;
                        case "m":
                            metaName = tagContent.toString();
                            break;
                        case "v":
                            valueName = tagContent.toString();
                            break;
                        case "t":
                            titleName = tagContent.toString();
                            break;
                        case "i":
                            idName = tagContent.toString();
                            break;
                        // Entries of another kind, or with no t attribute, are passed over without
                        // a document.
                        case "e":
                            if("d".equals(type)){
                                createLinkFromIdx(file, keyName, valueName);
                            }
                            break loop;
                    }
                    tagContent = new StringBuilder();
                    break;
            }
        }
    }

    private void createLinkFromIdx(RelativePath file, String title, String link) {
        try {
            // A name-based UUID of the link's UTF-8 bytes, so the same link gets the same id on
            // every crawl and the index can replace or remove it by id.
            String id = UUID.nameUUIDFromBytes(link.getBytes("UTF-8")).toString();

            String path = "";
            // Links under documents/ are relative to the published folder and get its written path
            // in front: base pub/site and link documents/a.pdf give pub/site/documents/a.pdf.
            // Other links are kept as given.
            if (link.startsWith("documents/")) {
                path = rewrittenBasePath + "/" + link;
            } else {
                path = link;
            }

            Document doc = new Document();
            // The title is cleaned in this order: markup removed and trimmed, character references
            // decoded, then characters not allowed in XML dropped.
            String contents = StringUtil.removeTags(title).trim();
            contents = StringUtil.decodeCharacterReferences(contents);
            contents = StringUtil.stripInvalidXMLCharacters(contents);
            // The source points at the site's index page with a document parameter that is a
            // name-based UUID of the cleaned title, so entries with equal titles share one source.
            String uniqueHashOfDocumentSrc = UUID.nameUUIDFromBytes(contents
                    .getBytes("UTF-8")).toString();

            String source = sourceBasePath + "/index.html?document=" + uniqueHashOfDocumentSrc;
            doc.add(new StringField("id", id, Field.Store.YES));
            doc.add(new TextField("title", contents, Field.Store.YES));
            doc.add(new StringField("path", path, Field.Store.YES));
            doc.add(new StringField("source", source, Field.Store.YES));
            // add the document type
            doc.add(new StringField("type", "file", Field.Store.YES));
            // add the last modified date
            doc.add(new LongField("last-modified", lastModified, Field.Store.YES));
            doc.add(new TextField("contents", contents, Field.Store.YES));

            Logger.getLogger(PublishCrawler.class.getName()).log(Level.INFO, "Found document in search index: '"+contents+"' "+path);
            
            publishInspector.accepted(doc);
        } catch (Exception ex) {
            Logger.getLogger("publish crawler").log(Level.SEVERE, "Failed to index link", ex);
        }

    }

    /**
     * Streams model XML and hands each <model> start tag to readModel; several models in one file
     * are each handled in turn.
     */
    private void parseDoc(InputStream xml) throws Exception {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = factory.createXMLStreamReader(xml);

        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamReader.START_ELEMENT) {
                if ("model".equals(reader.getLocalName())) {
                    readModel(reader);
                }
            }
        }
    }

    /**
     * Reads one <model> up to its closing tag. Title and description documents are collected and
     * sent only at </model>, once the model type is known, while symbols under <contains> are sent
     * during the walk, so they reach the inspector before their model.
     */
    private void readModel(XMLStreamReader reader) throws Exception {
        StringBuilder tagContent = new StringBuilder();
        String type = "";
        // Stored before any child is read, because readSymbol builds symbol ids and paths from it.
        modelUuid = reader.getAttributeValue(null, "id");
        List<Document> documents = new ArrayList<>();
        Map<String, String> titles = new HashMap<>();
        while (reader.hasNext()) {
            int event = reader.next();
            switch (event) {
                case XMLStreamReader.START_ELEMENT:

                    if (reader.getLocalName() != null) {
                        switch (reader.getLocalName()) {
                            case "title":
                                documents.addAll(readTitle(reader, modelUuid));
                                // Rebuilds the language-to-title map from every document collected
                                // so far, so descriptions can later take the title of their
                                // language.
                                for (Document title : documents) {
                                    titles.put(title.get("langId"), title.get("title"));
                                }
                                break;
                            case "descriptions":
                                documents.addAll(readDescriptions(reader, modelUuid));
                                break;
                            case "documents":
                                readDocuments(reader);
                                break;
                            case "contains":
                                readVertices(reader);
                                break;
                            // The start of <type> is let through so its text collects in
                            // tagContent and is taken at </type>.
                            case "type":

                                break;
                            default:
                                // Unknown elements are skipped whole, so their nested text and any
                                // children with the same names, such as title, are not picked up.
                                ignoreSubTree(reader);
                        }
                    }
                    break;

                case XMLStreamReader.CHARACTERS:
                    tagContent.append(reader.getText());
                    break;

                case XMLStreamReader.END_ELEMENT:
                    switch (reader.getLocalName()) {

                        case "type":
                            type = tagContent.toString();
                            break;

                        case "model":
                            // Every collected document gets the model type, link path, source and
                            // modification time before it is handed on.
                            for (Document document : documents) {
                                if (document.get("title") == null && titles.get(document.get("langId")) != null) {
                                    // Description documents take the title of their own language,
                                    // and none when that language has no title.
                                    document.add(new StringField("title", titles.get(document.get("langId")), Field.Store.YES));
                                }
                                document.add(new StringField("type", "model", Field.Store.YES));
                                document.add(new StringField("modelType", type, Field.Store.YES));
                                String path = rewrittenBasePath + "/index.html?model="+modelUuid;
                                String source = sourceBasePath + "/index.html?model="+modelUuid;
                                document.add(new StringField("path", path, Field.Store.YES));
                                document.add(new StringField("source", source, Field.Store.YES));
                                document.add(new LongField("last-modified", lastModified, Field.Store.YES));
                                publishInspector.accepted(document);
                            }
                            // Returning here ends this model; parseDoc goes on scanning for
                            // further <model> elements.
                            return;
                    }

                    // Cleared after each end element, so <type> keeps only the text since the
                    // previous closing tag.
                    tagContent = new StringBuilder();
                    break;
            }
        }
    }

    /**
     * Skips the rest of an element whose start tag was just read. It returns at the first end tag
     * at its own depth and recurses once per nested start, so inner end tags are not taken for its
     * own: for <a><b/></a>, the call after <a> recurses at <b>, that call returns at </b>, and the
     * first call returns at </a>.
     */
    private void ignoreSubTree(XMLStreamReader reader) throws XMLStreamException {
        while (reader.hasNext()) {
            switch (reader.next()) {
                case XMLStreamReader.END_ELEMENT:
                    return;
                case XMLStreamReader.START_ELEMENT:
                    ignoreSubTree(reader);
                    break;
            }
        }
    }

    /**
     * Walks the <contains> section, reading each <vertex> it meets, and returns at </contains>.
     */
    private void readVertices(XMLStreamReader reader) throws XMLStreamException, IOException, Exception {
        while (reader.hasNext()) {
            int event = reader.next();
            switch (event) {
                case XMLStreamReader.START_ELEMENT:
                    if (reader.getLocalName().equals("vertex")) {
                        readVertex(reader);
                    }
                    break;
                case XMLStreamReader.END_ELEMENT:
                    if ("contains".equals(reader.getLocalName())) {
                        return;
                    }
            }
        }
    }

    /**
     * Reads each <symbol> inside a vertex and returns at the first </vertex> end tag.
     */
    private void readVertex(XMLStreamReader reader) throws XMLStreamException, IOException, Exception {
        while (reader.hasNext()) {
            int event = reader.next();
            switch (event) {
                case XMLStreamReader.START_ELEMENT:
                    if (reader.getLocalName().equals("symbol")) {
                        readSymbol(reader);
                    }
                    break;
                case XMLStreamReader.END_ELEMENT:
                    if ("vertex".equals(reader.getLocalName())) {
                        return;
                    }
            }
        }
    }

    /**
     * Reads one <symbol> the way readModel reads a model, with ids prefixed by the model id and
     * symbol id. Its documents are sent at </symbol> and carry symbolType and variant, taken from
     * the texts of those elements.
     */
    private void readSymbol(XMLStreamReader reader) throws XMLStreamException, IOException, Exception {
        StringBuilder tagContent = new StringBuilder();

        String uuid = reader.getAttributeValue(null, "id");
        // Model m1 and symbol s7 give m1/s7, which becomes the prefix of the title and description
        // ids.
        String id = modelUuid + "/" + uuid;

        String type = "";
        String variant = "";
        Map<String, String> titles = new HashMap<>();
        List<Document> documents = new ArrayList<>();
        loop:
        while (reader.hasNext()) {
            int event = reader.next();
            switch (event) {
                case XMLStreamReader.START_ELEMENT:
                    if (reader.getLocalName() != null) {
                        switch (reader.getLocalName()) {
                            case "title":
                                documents.addAll(readTitle(reader, id));
                                for (Document title : documents) {
                                    titles.put(title.get("langId"), title.get("title"));
                                }
                                break;
                            case "descriptions":
                                documents.addAll(readDescriptions(reader, id));
                                break;
                            case "documents":
                                readDocuments(reader);
                                break;
                            case "type":
                            case "variant":
                                break;
                            default:
                                ignoreSubTree(reader);
                                break;
                        }
                    }
                    break;
                case XMLStreamReader.CHARACTERS:
                    tagContent.append(reader.getText());
                    break;

                case XMLStreamReader.END_ELEMENT:
                    switch (reader.getLocalName()) {
                        case "type":
                            type = tagContent.toString();
                            break;

                        case "variant":
                            variant = tagContent.toString();
                            break;

                        case "symbol":
                            for (Document document : documents) {
                                // As for models, a document with no title takes the title of its
                                // own language when one was read.
                                if (document.get("title") == null && titles.get(document.get("langId")) != null) {
                                    document.add(new StringField("title", titles.get(document.get("langId")), Field.Store.YES));
                                }
                                document.add(new StringField("type", "symbol", Field.Store.YES));
                                document.add(new StringField("symbolType", type, Field.Store.YES));
                                document.add(new StringField("variant", variant, Field.Store.YES));
                                // Symbol links open the model's page with the symbol selected,
                                // such as base/index.html?model=m1&symbol=s7; unlike model
                                // documents, no source field is added.
                                String path = rewrittenBasePath + "/index.html?";
                                path += "model="+modelUuid;
                                path += "&symbol="+uuid;
                                document.add(new StringField("path", path, Field.Store.YES));
                                document.add(new LongField("last-modified", lastModified, Field.Store.YES));
                                publishInspector.accepted(document);
                            }
                            // Leaving the loop at </symbol> returns control to readVertex.
                            break loop;

                    }

                    tagContent = new StringBuilder();
                    break;
            }
        }
    }

    /**
     * Makes one document per <language> inside a <title>, with the language's text as both title
     * and contents; returns at </title>.
     */
    private List<Document> readTitle(XMLStreamReader reader, String id) throws XMLStreamException {

        StringBuilder tagContent = new StringBuilder();
        List<Document> documents = new ArrayList<>();
        String langId = "";
        String langName = "";
        boolean translated = true;
        boolean defaultLanguage = false;

        title:
        while (reader.hasNext()) {
            int event = reader.next();
            switch (event) {
                case XMLStreamReader.START_ELEMENT:
                    if (reader.getLocalName().equals("language")) {
                        langId = reader.getAttributeValue(null, "id");
                        langName = reader.getAttributeValue(null, "lang");
                        // A language without a translated attribute is marked as the default
                        // language; otherwise translated takes the attribute's value.
                        String trans = reader.getAttributeValue(null, "translated");
                        if (trans != null) {
                            translated = Boolean.parseBoolean(trans);
                        } else {
                            defaultLanguage = true;
                        }

                    }
                    break;
                case XMLStreamReader.CHARACTERS:
                    tagContent.append(reader.getText());
                    break;

                case XMLStreamReader.END_ELEMENT:
                    switch (reader.getLocalName()) {
                        case "title":

                            break title;
                        case "language":
                            Document doc = new Document();
                            // Id m1/s7 and language en give m1/s7/title/en.
                            doc.add(new StringField("id", id + "/title/" + langId, Field.Store.YES));
                            doc.add(new StringField("defaultLanguage", Boolean.toString(defaultLanguage), Field.Store.YES));
                            // The translated field is written only for languages that are not the
                            // default.
                            if (!defaultLanguage) {
                                doc.add(new StringField("translated", Boolean.toString(translated), Field.Store.YES));
                            }
                            doc.add(new StringField("subType", "title", Field.Store.YES));
                            doc.add(new StringField("langId", langId, Field.Store.YES));
                            doc.add(new StringField("langName", langName, Field.Store.YES));
                            doc.add(new StringField("title", tagContent.toString(), Field.Store.YES));
                            doc.add(new TextField("contents", tagContent.toString(), Field.Store.YES));
                            documents.add(doc);
                            // The flags go back to their starting values so the next language
                            // starts fresh.
                            translated = true;
                            defaultLanguage = false;
                            break;

                    }

                    tagContent = new StringBuilder();
                    break;
            }
        }

        return documents;
    }

    /**
     * Gathers the documents of each <description> until </descriptions>.
     */
    private List<Document> readDescriptions(XMLStreamReader reader, String id) throws XMLStreamException, IOException {

        List<Document> documents = new ArrayList<>();
        descriptions:
        while (reader.hasNext()) {
            int event = reader.next();
            switch (event) {
                case XMLStreamReader.START_ELEMENT:
                    if ("description".equals(reader.getLocalName())) {
                        documents.addAll(readDescription(reader, id));
                    }
                    break;

                case XMLStreamReader.END_ELEMENT:
                    if ("descriptions".equals(reader.getLocalName())) {
                        break descriptions;
                    }
            }
        }

        return documents;
    }

    private void readDocuments(XMLStreamReader reader) throws XMLStreamException, IOException, Exception {
        documents:
        while (reader.hasNext()) {
            int event = reader.next();
            switch (event) {
                case XMLStreamReader.START_ELEMENT:
                    if ("document".equals(reader.getLocalName())) {
                        readDocument(reader);
                    }
                    break;

                case XMLStreamReader.END_ELEMENT:
                    if ("documents".equals(reader.getLocalName())) {
                        break documents;
                    }
            }
        }
    }

    // Only language entries inside a <text> element become description documents
    private List<Document> readDescription(XMLStreamReader reader, String id) throws XMLStreamException, IOException {

        StringBuilder tagContent = new StringBuilder();
        String langId = "";
        String langName = "";
        boolean text = false;
        boolean translated = true;
        boolean defaultLanguage = false;
        List<Document> documents = new ArrayList<>();

        description:
        while (reader.hasNext()) {
            int event = reader.next();
            switch (event) {
                case XMLStreamReader.START_ELEMENT:
                    switch (reader.getLocalName()) {
                        case "text":
                            text = true;
                            break;
                        case "language":
                            if (text) {
                                langId = reader.getAttributeValue(null, "id");
                                langName = reader.getAttributeValue(null, "lang");
                                String trans = reader.getAttributeValue(null, "translated");
                                if (trans != null) {
                                    translated = Boolean.parseBoolean(trans);
                                } else {
                                    defaultLanguage = true;
                                }
                            }
                            break;
                        case "type":
                            // Extends the id with the type element's id attribute: m1 with type d2
                            // becomes m1/description/d2, and each language then adds its own id,
                            // giving m1/description/d2/en.
                            id = id + "/description/" + reader.getAttributeValue(null, "id");
                            break;
                    }
                    break;
                case XMLStreamReader.CHARACTERS:
                    tagContent.append(reader.getText());
                    break;

                case XMLStreamReader.END_ELEMENT:
                    switch (reader.getLocalName()) {
                        case "description":
                            // Returns at </description> with the documents made so far.
                            break description;
                        case "text":
                            text = false;
                            break;
                        case "language":
                            if (text) {
                                Document doc = new Document();
                                // Cleaned like index titles: markup removed and trimmed, character
                                // references decoded, invalid XML characters dropped. No title
                                // field is set here; readModel or readSymbol adds the
                                // matching-language title later.
                                String contents = StringUtil.removeTags(tagContent.toString()).trim();
                                contents = StringUtil.decodeCharacterReferences(contents);
                                contents = StringUtil.stripInvalidXMLCharacters(contents);
                                doc.add(new StringField("id", id + "/" + langId, Field.Store.YES));
                                doc.add(new StringField("defaultLanguage", Boolean.toString(defaultLanguage), Field.Store.YES));
                                if (!defaultLanguage) {
                                    doc.add(new StringField("translated", Boolean.toString(translated), Field.Store.YES));
                                }
                                doc.add(new StringField("subType", "description", Field.Store.YES));
                                doc.add(new StringField("langId", langId, Field.Store.YES));
                                doc.add(new StringField("langName", langName, Field.Store.YES));
                                doc.add(new TextField("contents", contents, Field.Store.YES));
                                documents.add(doc);
                                // The flags go back to their starting values for the next
                                // language.
                                translated = true;
                                defaultLanguage = false;
                            }
                            break;
                    }

                    tagContent = new StringBuilder();
                    break;
            }
        }

        return documents;
    }

    /**
     * Lifecycle calls are forwarded to the inspector unchanged.
     */
    @Override
    public void begin() {
        publishInspector.begin();
    }

    /**
     * Ignored files produce no documents and are not reported to the inspector.
     */
    @Override
    public void ignored(RelativePath path, String reason) {
    }

    @Override
    public void end() {
        publishInspector.end();
    }

    @Override
    public void close() throws Exception {
        publishInspector.close();
    }

    private enum DocumentType {
        MANAGED, URL, FILE, UNKNOWN
    }

    private void readDocument(XMLStreamReader reader) throws XMLStreamException, IOException, Exception {
    }

}
