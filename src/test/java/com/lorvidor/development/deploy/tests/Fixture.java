/*
 * Builds, once per JVM, a workspace Java project backed by a fresh SVN working copy, and empties
 * the two deployment tables. It also offers helpers to change that copy, run SQL, find items, run
 * commands and property tests, answer modal dialogs and wait on the UI thread. project() must run
 * first: file() calls it, and revert and commit need the workingCopy it sets. All state is static
 * and shared by every test class in the run.
 */
package com.lorvidor.development.deploy.tests;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvidor.development.deploy.model.DeploymentManager;
import com.lorvidor.development.deploy.model.IDeploymentItem;
import com.lorvidor.development.deploy.views.DeploymentView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.handlers.IHandlerService;
import org.w3c.dom.Element;

/**
 * What the tests share: the workspace project "melon-www-web", an SVN working copy that svnadmin and svn
 * make in a temporary folder (committed by "tester"), the database, dialogs, commands and stand-ins.
 */
public class Fixture {
    public static final String PROJECT = "melon-www-web";
    /**
     * Captured at class load, this is the one manager instance that the tests and the plug-in
     * share.
     */
    public static final DeploymentManager MANAGER = DeploymentManager.getManager();
    private static IProject project;
    private static File workingCopy;

    /**
     * synchronized plus the null check means the repository and project are built only once,
     * however many tests call this.
     */
    public static synchronized IProject project() throws Exception {
        if (project == null) {
            File dir = Files.createTempDirectory("deploy-svn").toFile();
            File tree = new File(dir, "import");
            write(tree, "src/com/example/Hello.java", "package com.example;\npublic class Hello {}\n", UTF_8);
            write(tree, "WebContent/js/app.js", "var message = \"안녕\";\n", UTF_8);
            // One script file is written in MS949 rather than UTF-8, so the imported files don't
            // share a single encoding.
            write(tree, "WebContent/js/legacy.js", "var message = \"반갑습니다\";\n", Charset.forName("MS949"));
            write(tree, "WebContent/js/none.js", "var none;\n", UTF_8);
            write(tree, "WebContent/js/broken.js", "var = ;\n", UTF_8);
            write(tree, "WebContent/css/site.css", "body {\n  color: red;\n}\n", UTF_8);
            write(tree, "WebContent/css/print.css", "body { color: black; }\n", UTF_8);
            // One text file per letter from a to q, each holding its letter and first, for example
            // doc/o.txt holds o first. Tests compare revision contents against these texts.
            for (char c = 'a'; c <= 'q'; c++) {
                write(tree, "doc/" + c + ".txt", c + " first\n", UTF_8);
            }
            String url = "file://" + dir + "/repo/" + PROJECT;
            run(dir, "svnadmin", "create", "repo");
            // The import creates revision 1, which is why freshly added items carry revision 1.
            run(dir, "svn", "import", "-q", "-m", "init", "--username", "tester", "import", url);
            run(dir, "svn", "checkout", "-q", url, PROJECT);
            workingCopy = new File(dir, PROJECT);
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IProjectDescription description = workspace.newProjectDescription(PROJECT);
            // The project's location is the checkout itself, outside the workspace folder, so
            // workspace edits are working-copy changes.
            description.setLocation(new Path(workingCopy.getPath()));
            description.setNatureIds(new String[] { JavaCore.NATURE_ID });
            project = workspace.getRoot().getProject(PROJECT);
            project.create(description, null);
            project.open(null);
            // Only src is a source folder, so com.example becomes a package while WebContent and
            // doc stay plain folders.
            JavaCore.create(project).setRawClasspath(
                    new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")) }, null);
            // In a full Java IDE, JDT UI adapts Java elements to their resources; this host has JDT core alone.
            Platform.getAdapterManager().registerAdapters(new IAdapterFactory() {
                // Maps any Java element to its resource, so a compilation unit or a package
                // resolves to its file or folder.
                public <T> T getAdapter(Object element, Class<T> type) {
                    return type.cast(((IJavaElement) element).getResource());
                }

                public Class<?>[] getAdapterList() {
                    return new Class<?>[] { IResource.class };
                }
            }, IJavaElement.class);
            // Both tables are emptied at first use so that earlier runs leave nothing behind.
            // open() then clears each test's own task again.
            sql("DELETE FROM MELON_DEPLOY_ITEMS");
            sql("DELETE FROM MELON_STATIC_DEPLOY_ITEMS");
        }
        return project;
    }

    public static IFile file(String path) throws Exception {
        return project().getFile(path);
    }

    private static void write(File root, String path, String text, Charset charset) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(charset));
    }

    public static String run(File dir, String... command) throws Exception {
        // stderr is merged into stdout, and the output is read fully before waitFor, so the
        // process can't stall on a full pipe. The output becomes the assertion message when the
        // exit code isn't 0.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), UTF_8);
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    /** Edits the file in the workspace, without committing. */
    public static void edit(IFile file, String text) throws Exception {
        // force is true, so the write goes through even when the resource is out of sync with
        // disk. keepHistory is false, so no local history entry is made.
        file.setContents(new ByteArrayInputStream(text.getBytes(UTF_8)), true, false, null);
    }

    public static void revert(IFile file) throws Exception {
        // svn revert restores the committed text on disk. refreshLocal then brings the workspace
        // resource back in line with that file.
        run(workingCopy, "svn", "revert", file.getProjectRelativePath().toString());
        file.refreshLocal(IResource.DEPTH_ZERO, null);
    }

    /** Commits new text of the file as "tester" and gives its new revision. */
    public static long commit(IFile file, String text) throws Exception {
        edit(file, text);
        run(workingCopy, "svn", "commit", "-q", "-m", "change", "--username", "tester", file.getProjectRelativePath().toString());
        // The new revision is read from the SVN plug-in's view of the local resource.
        return SVNRemoteStorage.instance().asLocalResource(file).getRevision();
    }

    public static String url(IResource resource) {
        return SVNRemoteStorage.instance().asRepositoryResource(resource).getUrl();
    }

    /** Opens a task that has no rows yet: a fresh, empty list. */
    public static void open(String task) throws Exception {
        project();
        // Deleting the task's rows first makes setJiraTask load an empty list, whatever earlier
        // tests saved under that id.
        sql("DELETE FROM MELON_DEPLOY_ITEMS WHERE JIRA_TASK = ?", task);
        MANAGER.setJiraTask(task);
    }

    public static IDeploymentItem item(IResource resource) {
        for (IDeploymentItem item : MANAGER.getDeployment()) {
            // Returns the first item that claims the resource, or null when no item does.
            if (item.isDeploymentFor(resource)) {
                return item;
            }
        }
        return null;
    }

    /** Runs SQL with these values; gives a query's rows, each as its columns joined with "|". */
    public static List<String> sql(String sql, Object... values) throws Exception {
        List<String> rows = new ArrayList<>();
        // The connection comes from the manager's getDBConn, so the tests use the plug-in's own
        // database. Try-with-resources closes the statement and the connection.
        try (Connection conn = DeploymentManager.getDBConn(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are numbered from 1.
                ps.setObject(i + 1, values[i]);
            }
            // execute returns true only when there is a result set, so updates and deletes yield
            // an empty list.
            ResultSet rs = ps.execute() ? ps.getResultSet() : null;
            while (rs != null && rs.next()) {
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    columns.add(rs.getString(i));
                }
                // For example, LOCAL_PATH, REVISION and TYPE become
                // /melon-www-web/doc/g.txt|1|WBFile. A null column is joined as null.
                rows.add(String.join("|", columns));
            }
        }
        return rows;
    }

    /**
     * Answers the next dialog with this title, which is modal: types the text into its field (when not
     * null) and presses OK. Gives the dialog's message once it is answered.
     */
    public static AtomicReference<String> answer(String title, String text) {
        AtomicReference<String> message = new AtomicReference<>();
        // Must run on the UI thread, before the call that opens the dialog, because
        // Display.getCurrent is null on any other thread.
        Display display = Display.getCurrent();
        // The modal dialog's own event loop still runs timers, so polling every 100 ms finds it.
        // After 300 tries, about 30 seconds, polling stops and the message stays null.
        display.timerExec(100, new Runnable() {
            int tries = 300;

            public void run() {
                for (Shell shell : display.getShells()) {
                    // A shell matches only by its exact title and only once it is visible, so a
                    // dialog still being built is left for a later tick.
                    if (title.equals(shell.getText()) && shell.isVisible()) {
                        StringBuilder labels = new StringBuilder();
                        Button[] ok = new Button[1];
                        answer(shell, labels, text, ok);
                        // The message is set before OK is pressed, because the caller reads it
                        // right after its blocking call returns.
                        message.set(labels.toString());
                        // A Selection event runs the OK button's listeners as a click would, which
                        // closes the dialog.
                        ok[0].notifyListeners(SWT.Selection, new Event());
                        return;
                    }
                }
                if (--tries > 0) {
                    display.timerExec(100, this);
                }
            }
        });
        return message;
    }

    private static void answer(Control control, StringBuilder labels, String text, Button[] ok) {
        // Labels are concatenated without separators, in tree order, and that string is the
        // message the tests compare.
        if (control instanceof Label) {
            labels.append(((Label) control).getText());
        } else if (control instanceof Text && text != null) {
            ((Text) control).setText(text);
        } else if (control instanceof Button && "OK".equals(((Button) control).getText())) {
            // If several OK buttons exist, the last one found in the walk is kept.
            ok[0] = (Button) control;
        } else if (control instanceof Composite) {
            // Recurses into containers, starting from the shell, so nested fields and buttons are
            // reached.
            for (Control child : ((Composite) control).getChildren()) {
                answer(child, labels, text, ok);
            }
        }
    }

    /**
     * Runs one of the plug-in's commands through the workbench's handler service, with this selection, or
     * with the workbench's own (the active part's) when none is given.
     */
    public static void execute(String command, Object... selected) throws Exception {
        IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
        ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
        // With no selection, the snapshot includes the workbench's current selection, which comes
        // from the active part. With a selection, the snapshot leaves that variable out and only
        // the given selection is added.
        IEvaluationContext context = handlers.createContextSnapshot(selected.length == 0);
        if (selected.length > 0) {
            context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(selected));
        }
        // The command id is the plug-in's prefix plus the short name; for example, add becomes
        // com.lorvidor.development.deploy.commands.add. Exceptions from the handler reach the
        // test.
        handlers.executeCommandInContext(new ParameterizedCommand(
                commands.getCommand("com.lorvidor.development.deploy.commands." + command), null), null, context);
    }

    /** Evaluates a property of the plug-in's property tester, as the menus' visibleWhen does. */
    public static boolean test(String property, Object receiver) throws Exception {
        // Builds in memory the same test element a visibleWhen uses, with the property prefixed by
        // the tester's namespace.
        Element test = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("test");
        test.setAttribute("property", "com.lorvidor.development.deploy." + property);
        // Any result other than TRUE, NOT_LOADED included, counts as false.
        return ExpressionConverter.getDefault().perform(test).evaluate(new EvaluationContext(null, receiver)) == EvaluationResult.TRUE;
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The limit is 30 seconds. Each pass dispatches one pending UI event, or sleeps 20 ms when
        // there is none, so UI work such as opening editors can progress while the test waits.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (!Display.getCurrent().readAndDispatch()) {
                Thread.sleep(20);
            }
        }
    }

    /** The text of the plug-in's console. */
    public static String console() {
        // The console is found by the name consolePrintln gives it. The result is empty text when
        // nothing has been printed yet.
        for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
            if ("Deployment".equals(console.getName())) {
                return ((MessageConsole) console).getDocument().get();
            }
        }
        return "";
    }

    public static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
    }

    public static DeploymentView showView() throws Exception {
        return (DeploymentView) page().showView(DeploymentView.ID);
    }

    public static TableViewer viewer(DeploymentView view) {
        // The view sets its TableViewer as the site's selection provider, so this cast recovers
        // the viewer.
        return (TableViewer) view.getSite().getSelectionProvider();
    }

    public static void set(Object target, String field, Object value) throws Exception {
        // A Class target means a static field, set with a null receiver. Otherwise only fields
        // declared on the object's own class are found, not inherited ones.
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(field);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    /** Starts stubs/NAME/target/NAME-standin.jar on a free loopback port and gives the port. */
    public static int standIn(String name, String... args) throws Exception {
        int port;
        // Binding port 0 picks a free port. The socket closes before the jar starts, so the jar
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-jar",
                System.getProperty("deploy.stubs") + "/" + name + "/target/" + name + "-standin.jar", String.valueOf(port)));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        // The started process is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // The jar counts as ready once a connection to its port succeeds, within waitUntil's 30
        // seconds.
        waitUntil(() -> {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return port;
    }
}
