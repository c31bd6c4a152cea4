/*
 * Runs a free-text search over a Lucene index held in a directory and turns each hit into a typed
 * search result. search opens a fresh reader on each call and queries the contents, name and title
 * fields in that order with wildcard-wrapped words. It keeps only the first hit for each stored
 * path, so a document matched in several fields appears once, with the highlight from the earliest
 * field. The stored type field picks the result class, and getHighlightedField builds the marked
 * fragment from the stored value of the matched field.
 */
package se.rallatec.mt.search.file;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.SimpleSpanFragmenter;
import org.apache.lucene.store.BaseDirectory;

import se.rallatec.mt.search.SearchResult;
import se.rallatec.mt.search.file.impl.result.DocumentSearchResult;
import se.rallatec.mt.search.file.impl.result.FileSearchResult;
import se.rallatec.mt.search.file.impl.result.ModelSearchResult;
import se.rallatec.mt.search.file.impl.result.SymbolSearchResult;

public class IndexSearcher {

    /**
     * Directory holding the index; it is never opened or closed here, only read through a reader
     * that each search call opens and closes.
     */
    private final BaseDirectory idx;

    public IndexSearcher(BaseDirectory idx) {
        this.idx = idx;
    }

    public List<SearchResult> search(String qStr) throws IOException {
        // Upper bound on hits per field; with page fixed at 0 the slice read below starts at
        // offset 0 and holds up to 10000 hits.
        int maxResultCount = 10000;
        int page = 0;
        List<SearchResult> result = new ArrayList<>();
        // Null or strings of two characters or fewer return an empty list without touching the
        // index; the check uses the raw length, so "ab " with a trailing space passes and is
        // trimmed later.
        if (qStr != null && qStr.length() > 2) {
            try (Analyzer analyzer = new StandardAnalyzer(); IndexReader reader = DirectoryReader.open(idx)) {
                org.apache.lucene.search.IndexSearcher searcher = new org.apache.lucene.search.IndexSearcher(reader);
                // Paths already reported, shared across all three field passes to drop duplicates.
                Set<String> uniqueResults = new HashSet<>();
                for (String field : Arrays.asList("contents", "name", "title")) {

                    TopScoreDocCollector collector = TopScoreDocCollector.create(maxResultCount, true);
                    Query query;
                    try {
                        // A new parser per field makes that field the default for unqualified
                        // words; the classic parser joins words with OR by default, so "foo bar"
                        // becomes "*foo* *bar*" and matches either word.
                        QueryParser parser = new QueryParser(field, analyzer);
                        parser.setAllowLeadingWildcard(true);
                        // Query syntax is escaped and each word is wrapped in wildcards, so "abc"
                        // becomes "*abc*" and matches any term containing it; leading wildcards
                        // must be enabled on the parser for this to parse.
                        query = parser.parse("*" + QueryParser.escape(qStr).trim().replaceAll("\\s+", "* *") + "*");
                        searcher.search(query, collector);
                    } catch (Exception ex) {
                        // Parse and search failures, including IOException, are rethrown unchecked
                        // and end the whole search.
                        throw new RuntimeException("Failed to search", ex);
                    }
                    ScoreDoc[] hits = collector.topDocs(maxResultCount * page , maxResultCount).scoreDocs;
                    for (int i = 0; i < hits.length; ++i) {
                        int docId = hits[i].doc;
                        Document doc = searcher.doc(docId);
                        String name = doc.get("name");
                        String path = doc.get("path");
                        String title = doc.get("title");
                        String creator = doc.get("creator");
                        String contentType = doc.get("content-type");
                        String type = doc.get("type");
                        String langId = doc.get("langId");
                        String langName = doc.get("langName");
                        String modelType = doc.get("modelType");
                        String symbolType = doc.get("symbolType");
                        String variant = doc.get("variant");
                        String icon = doc.get("icon");

                        // Built before the duplicate check, so a fragment is made even for hits
                        // that are then dropped.
                        String highlight = getHighlightedField(query, analyzer, field, doc.get(field));
                        
                        if (!uniqueResults.contains(path)) {
                            uniqueResults.add(path);
                            if ("symbol".equals(type)) {
                                // Symbols get an icon name rebuilt from symbolType and variant,
                                // replacing the stored icon: "Task" with variant "User" gives
                                // "task-user.png", while an empty variant or one equal to
                                // symbolType ignoring case gives "task.png".
                                if (variant != null && variant.length() > 0 && !variant.equalsIgnoreCase(symbolType)) {
                                    icon = (symbolType + "-" + variant + ".png").toLowerCase();
                                } else {
                                    icon = (symbolType + ".png").toLowerCase();
                                }
                                result.add(new SymbolSearchResult(path, title, langId, langName, symbolType, variant, highlight, icon));
                            } else if ("model".equals(type)) {
                                result.add(new ModelSearchResult(path, title, langId, langName, modelType, highlight));
                            } else if ("document".equals(type)) {
                                result.add(new DocumentSearchResult(path, title, langId, langName, icon, highlight));
                            } else if ("file".equals(type)) {
                                result.add(new FileSearchResult(path, title, name, creator, highlight));
                            } else {
                                // Any other type value, including a missing one, aborts the search
                                // instead of skipping the hit.
                                throw new RuntimeException("Unknown result type in file index: " + type);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the best fragment of the given field value for the query, with
     * matches wrapped in "&amp;bh;" and "&amp;eh;" markers.
     *
     * @param query The query to highlight.
     * @param analyzer Analyzer used to tokenize the field value.
     * @param fieldName Name of the field.
     * @param fieldValue Value of the field.
     * @return The highlighted fragment.
     */
    private static String getHighlightedField(Query query, Analyzer analyzer, String fieldName, String fieldValue) {
        try {
            Formatter formatter = new SimpleHTMLFormatter("&bh;", "&eh;");
            QueryScorer queryScorer = new QueryScorer(query);
            Highlighter highlighter = new Highlighter(formatter, queryScorer);
            // Fragments are sized around 200 characters and split so matched spans stay whole.
            highlighter.setTextFragmenter(new SimpleSpanFragmenter(queryScorer, 200));
            // The whole value is analyzed instead of the highlighter's default prefix, so matches
            // deep in long contents still yield a fragment.
            highlighter.setMaxDocCharsToAnalyze(Integer.MAX_VALUE);
            return highlighter.getBestFragment(analyzer, fieldName, fieldValue);
        } catch (IOException | InvalidTokenOffsetsException ex) {
            throw new RuntimeException("failed to create highlight", ex);
        }
    }

}
