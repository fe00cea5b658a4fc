/*
 * Tests the addStatic and searchStatic commands. For each file, addStatic stores a hash path,
 * revision, author, source, minified source and charset in MELON_STATIC_DEPLOY_ITEMS. It then
 * posts the hash path to a Hudson job and adds a deployment item. The commands run asynchronously,
 * so each test polls with waitUntil. Each test also reads only the console text written after its
 * own mark, so output from earlier tests cannot satisfy a check. Failure paths are covered as
 * well: a Hudson 404 removes the stored row, and a minify error stores nothing.
 */
package com.lorvidor.development.deploy.tests;

import static com.lorvidor.development.deploy.tests.Fixture.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.BeforeClass;
import org.junit.Test;

public class StaticResourceTest {
    /**
     * Port of the Hudson server, started once for the whole class.
     */
    private static int hudson;

    @BeforeClass
    public static void startHudson() throws Exception {
        hudson = standIn("hudson");
    }

    private static void useJob(String job) {
        // Selects the job that the following addStatic posts to. A job the server lacks, such as
        // STAGE_Missing, answers 404.
        System.setProperty("deploy.hudson.url", "http://127.0.0.1:" + hudson + "/view/MLCP-STAGE-APP/job/" + job + "/build?delay=0sec");
    }

    private static List<String> stored(IFile file) throws Exception {
        // Each row comes back as one string with its columns joined by "|", which the split and
        // the expected strings below rely on.
        return sql("SELECT HASH_PATH, REVISION, AUTHOR, CONTENTS, MINIFY_CONTENTS, CHARSET FROM MELON_STATIC_DEPLOY_ITEMS WHERE PATH = ?", url(file));
    }

    @Test
    public void addStaticStoresMinifiesPublishesAndAdds() throws Exception {
        open("DEP-9");
        useJob("STAGE_Static_deploy");
        IFile js = file("WebContent/js/app.js"), legacy = file("WebContent/js/legacy.js");
        int mark = console().length();
        // The non-resource argument is skipped, so only two deployment items result.
        execute("addStatic", "not a resource", js, legacy);
        waitUntil(() -> MANAGER.getDeployment().length == 2);
        String hash = stored(js).get(0).split("\\|")[0];
        // For example "/resource/script/w1/ab/c/xyz.js": two characters, then one, then the name.
        assertTrue(hash, hash.matches("/resource/script/w1/[0-9a-z]{2}/[0-9a-z]/[0-9a-z]+\\.js"));
        assertEquals(hash + "|1|tester|var message = \"안녕\";\n/* app.js */|var message=\"안녕\";/* app.js */|UTF-8", stored(js).get(0));
        // legacy.js is stored with charset MS949 while app.js is stored with UTF-8, so the charset
        // is recorded per file.
        assertTrue(stored(legacy).get(0).endsWith("|var message = \"반갑습니다\";\n/* legacy.js */|var message=\"반갑습니다\";/* legacy.js */|MS949"));
        // A GET on the job page lists every queued hash path, one per line.
        String queued = new String(new URL("http://127.0.0.1:" + hudson + "/job/STAGE_Static_deploy/").openStream().readAllBytes(), UTF_8);
        assertTrue(queued, queued.contains(hash));
        waitUntil(() -> console().substring(mark).contains("Hash:\t" + hash + "\t/melon-www-web/WebContent/js/app.js"));
        // Adding the same file again reports the existing hash and does not insert a second row.
        execute("addStatic", js);
        waitUntil(() -> console().substring(mark).contains("Hash exists:\t" + hash + "\t/melon-www-web/WebContent/js/app.js, revision: 1, author: tester"));
        assertEquals(1, stored(js).size());
    }

    @Test
    public void hudsonErrorDeletesTheRowAndAddsNothing() throws Exception {
        open("DEP-91");
        useJob("STAGE_Missing");
        IFile css = file("WebContent/css/site.css");
        int mark = console().length();
        execute("addStatic", css);
        // The wait also requires the row to be gone, because the row is deleted only after the
        // error is reported.
        waitUntil(() -> console().substring(mark).contains("Deployment Hudson responses a error(404):\t/resource/style/w1/") && stored(css).isEmpty());
        assertEquals(0, MANAGER.getDeployment().length);
    }

    @Test
    public void minifyErrorStoresAndAddsNothing() throws Exception {
        open("DEP-92");
        useJob("STAGE_Static_deploy");
        IFile broken = file("WebContent/js/broken.js");
        execute("addStatic", broken);
        // Waits until the minify jobs have ended. Checking for an empty table any earlier would
        // pass before the job had run.
        waitUntil(() -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(j -> j.getName().startsWith("Generate the minify")));
        assertEquals("[]", stored(broken).toString());
        assertEquals(0, MANAGER.getDeployment().length);
    }

    @Test
    public void searchPrintsTheNewestStoredHashPath() throws Exception {
        IFile stored = file("WebContent/css/print.css");
        // Revision 7 is inserted before revision 3, yet the expected line shows r7. So the highest
        // revision is chosen, not the latest insert.
        for (int revision : new int[] { 7, 3 }) {
            sql("INSERT INTO MELON_STATIC_DEPLOY_ITEMS (PATH, REVISION, HASH_PATH, AUTHOR) VALUES (?, ?, ?, 'alice')",
                    url(stored), revision, "/resource/style/w1/aa/b/r" + revision + ".css");
        }
        int mark = console().length();
        execute("searchStatic", "not a resource", stored, file("WebContent/js/none.js"));
        waitUntil(() -> console().substring(mark).contains("Hash not exists:\t/melon-www-web/WebContent/js/none.js"));
        assertTrue(console().substring(mark).contains(
                "Hash exists:\t/resource/style/w1/aa/b/r7.css\t/melon-www-web/WebContent/css/print.css, revision: 7, author: alice"));
    }
}
