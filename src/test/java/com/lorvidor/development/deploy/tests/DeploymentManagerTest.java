/*
 * Runs the manager through its commands and checks its list against the deployment table. Opening
 * a task loads that task's rows, and adding takes several element kinds but refuses some. A newer
 * revision replaces an item, a failed save keeps the list, and remove followed by save rewrites
 * the task's rows. Each test opens its own task id first, which deletes that id's rows, so tests
 * don't see each other's items.
 */
package com.lorvidor.development.deploy.tests;

import static com.lorvidor.development.deploy.tests.Fixture.*;
import static org.junit.Assert.*;

import com.lorvidor.development.deploy.model.IDeploymentItem;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

public class DeploymentManagerTest {
    /**
     * Inserts a file row straight into the table with a fixed author and date. This lets loading
     * be checked independently of adding.
     */
    private static void row(String task, IFile file, long revision) throws Exception {
        sql("INSERT INTO MELON_DEPLOY_ITEMS (JIRA_TASK, REVISION, REMOTE_PATH, LOCAL_PATH, AUTHOR, LAST_MOD_DATE, TYPE)"
                + " VALUES (?, ?, ?, ?, 'alice', '2020-01-02 03:04:05', 'WBFile')", task, revision, url(file), file.getFullPath().toString());
    }

    private static String names() {
        // Gives the names sorted in list form, such as [g.txt, h.txt], so the assertions don't
        // depend on the list's order.
        return Arrays.toString(Arrays.stream(MANAGER.getDeployment()).map(IDeploymentItem::getName).sorted().toArray());
    }

    /**
     * Arms the Error answer before running add, because the dialog is modal and blocks execute
     * until it is answered. The command must then fail, show the given message, and leave the list
     * length unchanged.
     */
    private static void refused(String message, Object selected) throws Exception {
        int before = MANAGER.getDeployment().length;
        AtomicReference<String> error = answer("Error", null);
        assertThrows(ExecutionException.class, () -> execute("add", selected));
        assertEquals(message, error.get());
        assertEquals(before, MANAGER.getDeployment().length);
    }

    @Test
    public void openReadsTheTaskRowsFromTheDatabase() throws Exception {
        IFile file = file("doc/c.txt");
        // Rows are inserted for DEP-4 while another task is current, and then DEP-3 is opened. The
        // open command must therefore really switch tasks and read DEP-4 from the database.
        open("DEP-4");
        row("DEP-4", file, 5);
        open("DEP-3");
        answer("Open Deployment Items", "DEP-4");
        execute("open");
        assertEquals("DEP-4", MANAGER.getJiraTask());
        IDeploymentItem item = item(file);
        assertEquals(1, MANAGER.getDeployment().length);
        assertEquals(5, (long) item.getRevision());
        assertEquals("alice", item.getAuthor());
        // The date comes back as epoch milliseconds of the stored timestamp, which
        // Timestamp.valueOf reads in the JVM's default time zone.
        assertEquals(Timestamp.valueOf("2020-01-02 03:04:05").getTime(), (long) item.getDate());
        // This row's local path names no workspace resource, so opening its task must fail with an
        // error and leave DEP-4 current.
        sql("INSERT INTO MELON_DEPLOY_ITEMS (JIRA_TASK, REVISION, REMOTE_PATH, LOCAL_PATH, TYPE) VALUES ('DEP-41', 1, 'gone', '/gone.txt', 'WBFile')");
        answer("Open Deployment Items", "DEP-41");
        AtomicReference<String> error = answer("Error", null);
        execute("open");
        assertEquals("Could not detecte a resource: /gone.txt", error.get());
        assertEquals("DEP-4", MANAGER.getJiraTask());
    }

    @Test
    public void addTakesFilesFoldersCompilationUnitsAndPackages() throws Exception {
        open("DEP-5");
        ICompilationUnit unit = (ICompilationUnit) JavaCore.create(file("src/com/example/Hello.java"));
        // The selection mixes a file, a folder, a compilation unit and its package. The Java
        // elements reach their resources through the adapter the fixture registers.
        execute("add", file("doc/d.txt"), project().getFolder("WebContent"), unit, unit.getParent());
        assertEquals("[Hello.java, WebContent, d.txt, example]", names());
        // A package is listed as a folder item, found through its folder resource.
        assertEquals("WBFolder", item(unit.getParent().getResource()).getType().getId());
    }

    @Test
    public void addRefusesWithoutTaskAndForModifiedFiles() throws Exception {
        open("DEP-51");
        IFile file = file("doc/e.txt");
        // The edit without a commit makes the working copy modified. The revert in finally keeps
        // later tests from seeing that change.
        edit(file, "edited\n");
        try {
            refused("Can not support MODIFIED state of svn: /melon-www-web/doc/e.txt", file);
        } finally {
            revert(file);
        }
        set(MANAGER, "jiraTask", null);
        refused("Please select a JIRA Task.", file);
    }

    @Test
    public void addReplacesAnItemWithItsNewerRevision() throws Exception {
        open("DEP-52");
        IFile file = file("doc/f.txt");
        execute("add", file);
        execute("add", file);
        // Adding the same file twice keeps a single item at revision 1, the revision the fixture's
        // import created.
        assertEquals(1, (long) item(file).getRevision());
        // After the commit, adding again swaps the item for the newer revision rather than adding
        // a second item.
        long newer = commit(file, "f second\n");
        execute("add", file);
        assertEquals("[f.txt]", names());
        assertEquals(newer, (long) item(file).getRevision());
    }

    @Test
    public void aFailedSaveKeepsTheItems() throws Exception {
        // The task id is 69 characters long, and the test expects saving it to fail while the list
        // survives.
        open("DEP-7" + "0".repeat(64));
        execute("add", file("doc/j.txt"));
        AtomicReference<String> error = answer("Error", null);
        assertThrows(IllegalStateException.class, MANAGER::saveDeploymentDb);
        assertTrue(error.get(), error.get().startsWith("Could not save the deployment items: "));
        assertEquals("[j.txt]", names());
    }

    @Test
    public void removeAndSaveUpdateTheTaskRows() throws Exception {
        IFile kept = file("doc/g.txt"), older = file("doc/h.txt"), removed = file("doc/i.txt");
        open("DEP-6");
        row("DEP-6", older, 0);
        row("DEP-6", removed, 1);
        // setJiraTask loads the two rows: older at revision 0 and removed at revision 1.
        MANAGER.setJiraTask("DEP-6");
        assertEquals(0, (long) item(older).getRevision());
        // Adding older again replaces its revision-0 item with the working copy's revision 1.
        execute("add", kept, older);
        // Remove acts on the view's selection, so it runs with no explicit selection after the
        // item is selected in the view.
        viewer(showView()).setSelection(new StructuredSelection(item(removed)));
        execute("remove");
        AtomicReference<String> confirmation = answer("Save Information", null);
        execute("save");
        assertEquals("Save the deployment items.", confirmation.get());
        // Only the kept file and the re-added file remain, both at revision 1 with the committing
        // user as author. The removed file's row is gone.
        List<String> rows = sql("SELECT LOCAL_PATH, REVISION, AUTHOR, TYPE FROM MELON_DEPLOY_ITEMS WHERE JIRA_TASK = 'DEP-6' ORDER BY 1");
        assertEquals("[/melon-www-web/doc/g.txt|1|tester|WBFile, /melon-www-web/doc/h.txt|1|tester|WBFile]", rows.toString());
        assertEquals("[g.txt, h.txt]", names());
    }
}
