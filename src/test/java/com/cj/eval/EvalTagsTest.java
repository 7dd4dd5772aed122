/*
 * Runs the eval tags end to end. start rebuilds target/example-test as a fresh copy of example/,
 * adds an inc.jsp that prints 3, and serves the folder with embedded Tomcat on a free port. Each
 * test writes a JSP through run, which puts the taglib directive in front, requests the page over
 * HTTP and returns the status and body as one string. assertFails and list build on run and on
 * folder listings to check error pages and the files the tags leave. The shared server lives from
 * start until stop.
 */
package com.cj.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Stream;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Each tag run by Tomcat 9 from pages written into a copy of example/.
public class EvalTagsTest {

    private static final String TAGLIB = "<%@ taglib uri=\"urn:com.cj.eval\" prefix=\"eval\" %>";
    private static final File WEB = new File("target/example-test");
    private static Tomcat tomcat;

    @BeforeClass
    public static void start() throws Exception {
        Path web = WEB.toPath();
        // Files.copy refuses to overwrite an existing target, so a copy left by an earlier run is
        // removed first.
        if (WEB.exists()) {
            try (Stream<Path> old = Files.walk(web)) {
                // Reverse sorted order puts each child path before its parent directory, so every
                // directory is already empty when it is deleted.
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Path example = new File("example").toPath();
        try (Stream<Path> files = Files.walk(example)) {
            // Files.walk yields a directory before its contents, so each directory is created
            // before files are copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, web.resolve(example.relativize(p)));
            }
        }
        Files.write(web.resolve("inc.jsp"), "<%= 1 + 2 %>".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets Tomcat pick a free port, and run reads the real port back from the
        // connector.
        tomcat = Launcher.start(WEB, 0);
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    // writes a page that uses the tags and requests it: "status body"
    private static String run(String name, String body) throws IOException {
        Files.write(new File(WEB, name).toPath(), (TAGLIB + body).getBytes(StandardCharsets.UTF_8));
        URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/" + name);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        int status = http.getResponseCode();
        // On a status other than 200, the body, such as a failing tag's message, comes on the
        // error stream.
        try (InputStream in = status == 200 ? http.getInputStream() : http.getErrorStream();
             Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return status + " " + (all.hasNext() ? all.next() : "");
        }
    }

    // a page that a tag fails: status 500 with the tag's message
    private static void assertFails(String message, String name, String body) throws IOException {
        String failed = run(name, body);
        assertTrue(failed, failed.startsWith("500 ") && failed.contains(message));
    }

    private static List<String> list(String dir) {
        String[] names = new File(WEB, dir).list();
        Arrays.sort(names);
        // The names are copied into an ArrayList because Arrays.asList is fixed-size and callers
        // remove entries.
        return new ArrayList<>(Arrays.asList(names));
    }

    @Test
    public void evalCodeEvaluatesCodeAndDeletesItsPage() throws Exception {
        List<String> before = list(".");
        assertEquals("200 [42]", run("code.jsp", "[<eval:evalCode code=\"&lt;%= 6 * 7 %&gt;\"/>]"));
        List<String> after = list(".");
        // Only the page this test wrote may differ, so the tag must leave no file of its own in
        // the web root.
        after.remove("code.jsp");
        assertEquals(before, after);
    }

    @Test
    public void evalCodeKeepsOnePageInCacheDir() throws Exception {
        int cached = list("cache").size();
        String page = "[<eval:evalCode code=\"&lt;%= 7 * 6 %&gt;\" cacheDir=\"cache\"/>]";
        assertEquals("200 [42]", run("cached.jsp", page));
        assertEquals(cached + 1, list("cache").size());
        // The same code requested from a second page still leaves one cached page more than at the
        // start, not two.
        assertEquals("200 [42]", run("cached2.jsp", page));
        assertEquals(cached + 1, list("cache").size());

        assertFails("could not use cache directory missing", "nocache.jsp",
            "<eval:evalCode code=\"x\" cacheDir=\"missing\"/>");
    }

    @Test
    public void evalBodyPrintsOrStoresItsResult() throws Exception {
        // Without id the tag prints AB; with id it prints nothing, and the result is read back
        // through b.
        assertEquals("200 [AB][]AB", run("body.jsp",
            "[<eval:evalBody><%= \"ab\".toUpperCase() %></eval:evalBody>]"
            + "[<eval:evalBody id=\"b\"><%= \"ab\".toUpperCase() %></eval:evalBody>]<%= b %>"));
    }

    @Test
    public void evalPagePrintsOrStoresThePage() throws Exception {
        assertEquals("200 [3][]3", run("page.jsp",
            "[<eval:evalPage src=\"inc.jsp\"/>][<eval:evalPage src=\"inc.jsp\" id=\"p\"/>]<%= p %>"));

        assertFails("could not include file missing.jsp", "nopage.jsp", "<eval:evalPage src=\"missing.jsp\"/>");
    }

    @Test
    public void condFalseDoesNothing() throws Exception {
        // With cond false each tag prints nothing, and b and p print as null; the last cond comes
        // from the expression 1 > 2.
        assertEquals("200 [][][][][]null null", run("cond.jsp",
            "[<eval:evalCode code=\"x\" cond=\"false\"/>]"
            + "[<eval:evalBody cond=\"false\">x</eval:evalBody>]"
            + "[<eval:evalBody id=\"b\" cond=\"false\">x</eval:evalBody>]"
            + "[<eval:evalPage src=\"inc.jsp\" cond=\"false\"/>]"
            + "[<eval:evalPage src=\"inc.jsp\" id=\"p\" cond=\"<%= 1 > 2 %>\"/>]<%= b %> <%= p %>"));
    }
}
