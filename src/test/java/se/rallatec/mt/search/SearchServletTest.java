/*
 * Starts the listener and SearchServlet in an embedded Jetty and queries them over HTTP. Before
 * that it prepares the data folder in a temporary folder and points both remote settings files at
 * StandInServer. The search.dir property is what connects the test's folder to the listener.
 */
package se.rallatec.mt.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StandInServer;

/**
 * The web app as it is joined: the listener and SearchServlet in Jetty, SharePoint and Centuri
 * answered by the stand-in server.
 */
public class SearchServletTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole body one token, and an empty body gives "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    @Test
    public void search() throws Exception {
        // The remote folder holds two files, and only harbour.txt contains the query word.
        Path remote = tmp.newFolder("remote").toPath();
        CrawlTest.write(remote.resolve("harbour.txt"), "Tides in the harbour");
        CrawlTest.write(remote.resolve("other.txt"), "Nothing here");
        // Port 0 lets the server pick a free port, read back with getPort.
        StandInServer standIn = new StandInServer(0, remote);
        standIn.start();
        Path dir = tmp.newFolder("data").toPath();
        CrawlTest.write(Files.createDirectories(dir.resolve("files")).resolve("notes.txt"), "Harbour notes");
        CrawlTest.writeSite(dir.resolve("published"));
        String address = "http://127.0.0.1:" + standIn.getPort();
        CrawlTest.write(Files.createDirectories(dir.resolve("sharepoint")).resolve("sharepoint-settings.xml"),
                "<sharepoint enabled=\"true\"><site-address>" + address + "</site-address></sharepoint>");
        CrawlTest.write(Files.createDirectories(dir.resolve("centuri")).resolve("centuri-settings.xml"),
                "<centuri enabled=\"true\" trusted=\"true\"><web-service-address>" + address + "/reader.asmx</web-service-address></centuri>");
        // This must be set before server.start, since contextInitialized reads it then.
        System.setProperty("search.dir", dir.toString());

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Only the loopback address is bound. The port is chosen at start and read back with
        // getLocalPort.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addEventListener(new SearchContextListener());
        context.addServlet(SearchServlet.class, "/search");
        server.setHandler(context);
        server.start();
        try {
            String search = "http://127.0.0.1:" + connector.getLocalPort() + "/search?q=";
            JSONObject result = new JSONObject(get(search + "harbour"));
            // The crawl runs on the listener's background thread, so the first replies may lack
            // index hits. The test polls up to 100 times at 300 ms, about 30 seconds in all.
            for (int i = 0; i < 100 && result.getJSONArray("files").length() < 2; i++) {
                Thread.sleep(300);
                result = new JSONObject(get(search + "harbour"));
            }
            // The two index hits are notes.txt and model m1, whose title is Harbour handling.
            assertEquals(2, result.getJSONArray("files").length());
            assertEquals("harbour.txt", result.getJSONArray("sharepoint").getJSONObject(0).getString("name"));
            assertEquals(1, result.getJSONArray("sharepoint").length());
            // The Centuri source answers from the same remote folder and also finds only
            // harbour.txt.
            assertEquals("harbour.txt", result.getJSONArray("centuri").getJSONObject(0).getString("name"));
            assertEquals(1, result.getJSONArray("centuri").length());

            String jsonp = get(search + "harbour&callback=cb");
            // With a plain callback name, the JSON is wrapped as cb({...});
            assertTrue(jsonp.startsWith("cb({") && jsonp.endsWith("});"));
            // A callback containing parentheses gets plain JSON back, not a wrapped reply.
            assertTrue(get(search + "harbour&callback=alert(1)").startsWith("{"));
            // A two-letter query gives no index hits.
            assertEquals(0, new JSONObject(get(search + "ab")).getJSONArray("files").length());
        } finally {
            server.stop();
            standIn.stop();
            // Cleared so that later tests in the same JVM see the default data folder.
            System.clearProperty("search.dir");
        }
    }
}
