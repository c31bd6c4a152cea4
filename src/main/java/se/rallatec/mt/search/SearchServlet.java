package se.rallatec.mt.search;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.SimpleSpanFragmenter;
import org.json.JSONObject;

/**
 * Serves search results as JSON, or as JSONP when a "callback" parameter passes the identifier
 * check below.
 */
@WebServlet(name = "SearchServlet", urlPatterns = {"/search"})
public class SearchServlet extends HttpServlet {

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * Handles the HTTP
     * <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Must run before getParameter is first called, or "q" and "callback" are decoded with the
        // container default charset.
        request.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=UTF-8");
        // The SearchContext must be placed in the servlet context under "search-context" before
        // any request arrives; without it every GET fails with a ServletException.
        SearchContext searchCtx = (SearchContext) getServletContext().getAttribute("search-context");
        if (searchCtx == null) {
            throw new ServletException("no SearchContext avaliable");
        }
        // May be null when "q" is absent; it is passed on to Searcher unchanged.
        final String keyword = request.getParameter("q");
        
        Logger.getLogger(SearchServlet.class.getName()).log(Level.INFO, "Searching for " + keyword);
        Searcher searcher = searchCtx.getSearcher();
        SearchResultCollection src = searcher.search(keyword);

        JSONObject result = src.toJSON();
        try (PrintWriter out = response.getWriter()) {
            String callback = request.getParameter("callback");
            // only plain JavaScript identifiers are accepted as JSONP callback
            if (callback != null && !callback.matches("[A-Za-z_$][\\w$.]*")) {
                callback = null;
            }
            if (callback != null) {
                out.printf("%s(", callback);
            }
            out.print(result.toString());
            if (callback != null) {
                out.print(");");
            }
        }
        
    }

    private static String getHighlightedField(Query query, Analyzer analyzer, String fieldName, String fieldValue) throws IOException, InvalidTokenOffsetsException {
        // The markers "&bh;" and "&eh;" surround matched terms; they are not standard HTML
        // entities, so whoever reads the fragment has to recognise them.
        Formatter formatter = new SimpleHTMLFormatter("&bh;", "&eh;");
        QueryScorer queryScorer = new QueryScorer(query);
        Highlighter highlighter = new Highlighter(formatter, queryScorer);
        // Fragments are sized to about 200 characters around query spans.
        highlighter.setTextFragmenter(new SimpleSpanFragmenter(queryScorer, 200));
        // Analyses the whole field value, so matches far into a long text can still be
        // highlighted.
        highlighter.setMaxDocCharsToAnalyze(Integer.MAX_VALUE);
        return highlighter.getBestFragment(analyzer, fieldName, fieldValue);
    }

    /**
     * Handles the HTTP
     * <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
