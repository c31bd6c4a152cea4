/*
 * Tests CenturiSearcher against StandInServer serving a temporary folder, and tests how
 * CenturiSettings defaults and persists its values in an XML file.
 */
package se.rallatec.mt.search.centuri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.rallatec.mt.search.SearchResult;
import stubs.StandInServer;

public class CenturiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void searchSendsMarkupAsText() throws Exception {
        Path remote = tmp.newFolder("remote").toPath();
        Files.write(remote.resolve("plan.txt"), "Budget for R&D <draft> only".getBytes(StandardCharsets.UTF_8));
        Files.write(remote.resolve("other.txt"), "R&D final".getBytes(StandardCharsets.UTF_8));
        StandInServer standIn = new StandInServer(0, remote);
        standIn.start();
        try {
            CenturiSearcher searcher = new CenturiSearcher(tmp.getRoot().toPath());
            searcher.getSettings().setWebServiceAddress("http://127.0.0.1:" + standIn.getPort() + "/reader.asmx");
            List<SearchResult> result = searcher.search("R&D <draft>");
            assertEquals(1, result.size());
            assertEquals("plan.txt", result.get(0).toJSON().getString("name"));
            // The path is the file's URI in the remote folder.
            assertEquals(remote.resolve("plan.txt").toUri().toString(), result.get(0).toJSON().getString("path"));
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void settingsAreSavedAndDefaulted() throws Exception {
        Path file = tmp.getRoot().toPath().resolve("centuri-settings.xml");
        // The file does not exist yet, so every value is a default: disabled, trusted connection,
        // empty address and password.
        CenturiSettings defaults = new CenturiSettings(file);
        assertFalse(defaults.isEnabled());
        assertTrue(defaults.isTrustedConnection());
        assertEquals("", defaults.getWebServiceAddress());
        assertEquals("", defaults.getPassword());

        defaults.setEnabled(true);
        defaults.setTrustedConnection(false);
        defaults.setServerAddress("db");
        defaults.setDatabaseName("models");
        defaults.setWebServiceAddress("http://127.0.0.1:1/reader.asmx");
        defaults.setUsername("reader");
        defaults.setPassword("secret");
        // A fresh instance reads the file back, so the setters' values reached the file without
        // any separate save call.
        CenturiSettings saved = new CenturiSettings(file);
        assertTrue(saved.isEnabled());
        assertFalse(saved.isTrustedConnection());
        assertEquals("db", saved.getServerAddress());
        assertEquals("models", saved.getDatabaseName());
        assertEquals("http://127.0.0.1:1/reader.asmx", saved.getWebServiceAddress());
        assertEquals("reader", saved.getUsername());
        assertEquals("secret", saved.getPassword());
    }
}
