/*
 * Turns selected static resources into stored deploy records and starts a remote build for each
 * one. execute snapshots the selection and schedules a background Job. For each item that
 * isStaticResource accepts, the job builds a random hash path and reads the SVN URL, author and
 * revision. It skips the item if that URL and revision are already stored; otherwise it detects
 * the charset, minifies the text, inserts both versions into the static deploy table and POSTs the
 * hash path to a build URL. Items whose build request succeeds go into a shared list, which a
 * job-done listener hands to the DeploymentManager on the UI thread.
 */
package com.lorvidor.development.deploy.handlers;

import com.lorvidor.development.deploy.DeploymentActivator;
import com.lorvidor.development.deploy.model.DeploymentManager;
import com.lorvidor.development.deploy.propertyTester.DeploymentTester;
import com.lorvidor.development.deploy.util.HttpUtil;
import com.yahoo.platform.yui.compressor.CssCompressor;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.svn.core.resource.ILocalResource;
import org.eclipse.team.svn.core.resource.IRepositoryResource;
import org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage;
import org.eclipse.ui.handlers.HandlerUtil;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.universalchardet.UniversalDetector;

public class AddStaticDeploymentHandler extends AbstractHandler {
    /**
     * Returns null at once and does all work later in the job. A selection that is not structured
     * schedules nothing.
     */
    @Override
    @SuppressWarnings("restriction")
    public Object execute(ExecutionEvent event) throws ExecutionException {
        final ISelection selection = HandlerUtil.getCurrentSelection(event);

        if (selection instanceof IStructuredSelection) {
            // The job reads this array, not the live selection, so later selection changes do not
            // affect it.
            final Object[] items = ((IStructuredSelection) selection)
                    .toArray();

            // Written by the job thread and read only by the done listener after the job ends. It
            // is sized to the selection because each item is added at most once.
            final List<Object> addItems = new ArrayList<Object>(items.length);

            // Runs the per-item work off the UI thread. The anonymous run method closes over items
            // and addItems.
            Job job = new Job("Generate the minify resources.") {
                @SuppressWarnings("deprecation")
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    // Total work equals the number of selected items.
                    monitor.beginTask("Generating the minify resources...",
                            items.length);
                    for (int i = 0; i < items.length; i++) {
                        IResource resource = null;

                        if (items[i] instanceof IResource) {
                            resource = (IResource) items[i];
                        } else if (items[i] instanceof IJavaElement) {
                            resource = ((IJavaElement) items[i]).getResource();
                        }

                        // A selection item that is neither an IResource nor an IJavaElement, or
                        // a Java element without a resource, has no extension and is skipped.
                        String ext = resource == null ? null : resource.getFileExtension();

                        // Only extensions accepted by isStaticResource go further. Other items
                        // touch neither the database nor the network.
                        if (DeploymentTester.isStaticResource(ext)) {
                            // The random path is made before the duplicate check. If that check
                            // finds a row, this value is replaced by the stored one and never
                            // saved. A null result, meaning no version was found, skips the item.
                            String hashPath = hashPath(resource);

                            if (hashPath != null) {
                                // The repository URL becomes the PATH key of the row. Author and
                                // revision come from the working-copy resource.
                                ILocalResource localResource = SVNRemoteStorage
                                        .instance().asLocalResource(resource);

                                IRepositoryResource remoteResource = SVNRemoteStorage
                                        .instance().asRepositoryResource(
                                                resource);

                                String remotePath = remoteResource.getUrl();
                                String author = localResource.getAuthor();
                                long revision = localResource.getRevision();
                                // Stored with the row. It is an empty string when no site-local
                                // address is found.
                                String ip = getClientIp();

                                // Declared outside the try so the finally block can close
                                // whichever of these were opened. Each close error is ignored so
                                // the remaining ones still close.
                                Connection conn = null;
                                PreparedStatement validPs = null;
                                ResultSet rs = null;
                                PreparedStatement ps = null;
                                InputStream in = null;

                                try {
                                    conn = DeploymentManager.getDBConn();
                                    // Looks up an earlier record for the same repository URL at
                                    // the same revision.
                                    validPs = conn
                                            .prepareStatement("SELECT HASH_PATH, REVISION, AUTHOR FROM MELON_STATIC_DEPLOY_ITEMS "
                                                    + "WHERE PATH = ? AND REVISION = ?");

                                    validPs.setString(1, remotePath);
                                    validPs.setLong(2, revision);
                                    rs = validPs.executeQuery();

                                    if (rs.next()) { // 이미 최신 리비전 처리됨
                                        // The stored hash path, revision and author replace the
                                        // fresh values, so the log shows what was recorded
                                        // earlier.
                                        hashPath = rs.getString(1);
                                        revision = rs.getLong(2);
                                        author = rs.getString(3);
                                        DeploymentActivator
                                                .consolePrintln(new StringBuilder(
                                                        "Hash exists:\t")
                                                        .append(hashPath)
                                                        .append("\t")
                                                        .append(resource
                                                                .getFullPath())
                                                        .append(", revision: ")
                                                        .append(revision)
                                                        .append(", author: ")
                                                        .append(author)
                                                        .toString());
										// continue still runs the finally block, so the result
										// set, statement and connection are closed. The item is
										// not added to addItems.
										continue;
									} 
                                    
                                    
                                    // The cast assumes the resource is a file. The charset is
                                    // detected from the raw bytes before the text is decoded with
                                    // it.
                                    String charset = getDetectedCharset((IFile) resource); 
                                    // Only the file name, without its folders, goes into the
                                    // trailing comment.
                                    String resourceName = new File(resource
                                            .getFullPath().toOSString())
                                                    .getName();
                                    in = ((IFile) resource).getContents();
                                    String contents = new StringBuilder().append(IOUtils.toString(
                                            in,
                                            charset))
                                            .append("/* ")
                                            .append(resourceName)
                                            .append(" */")
                                            .toString();
                                    // The name comment is appended again after compression. The
                                    // minified text therefore ends with it even if the compressor
                                    // dropped the copy inside contents.
                                    String minifyContents = new StringBuilder()
                                    		.append(compress(
                                                    (IFile) resource, contents))
                                            .append("/* ")
                                            .append(resourceName)
                                            .append(" */")
                                            .toString();
                                    
                                    // Both the original and the minified text are stored under the
                                    // new hash path, together with the charset used to decode
                                    // them.
                                    ps = conn
                                            .prepareStatement("INSERT INTO MELON_STATIC_DEPLOY_ITEMS "
                                                    + "(PATH, REVISION, HASH_PATH, "
                                                    + "AUTHOR, IP, CONTENTS, MINIFY_CONTENTS, CHARSET) "
                                                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

                                    ps.setString(1, remotePath);
                                    ps.setLong(2, revision);
                                    ps.setString(3, hashPath);
                                    ps.setString(4, author);
                                    ps.setString(5, ip);
                                    ps.setString(6, contents);
                                    ps.setString(7, minifyContents);
                                    ps.setString(8, charset);
                                    ps.executeUpdate();

                                    // Hudson 호출.
                                    PostMethod method = new PostMethod(System.getProperty("deploy.hudson.url",
                                            "http://deploy.example/view/MLCP-STAGE-APP/job/STAGE_Static_deploy/build?delay=0sec"));
                                    method.setParameter("Submit", "Build");
                                    // The hash path is sent twice: once inside a JSON parameter
                                    // named res and once as plain name/value fields.
                                    method.setParameter(
                                            "json",
                                            new StringBuilder(
                                                    "{\"parameter\": {\"name\": \"res\", \"value\": \"")
                                                    .append(hashPath)
                                                    .append("\"}}")
                                                    .toString());
                                    method.setParameter("name", "res");
                                    method.setParameter("value", hashPath);

                                    // Only the status code is kept. The connection is released
                                    // before the code is checked.
                                    int result = HttpUtil.getClient()
                                            .executeMethod(method);
                                    method.releaseConnection();

                                    // Any status of 400 or above counts as failure. The row just
                                    // inserted is removed by its hash path, so a later run does
                                    // not find it and skip the item. Errors in that cleanup are
                                    // ignored.
                                    if (result >= 400) {
                                        DeploymentActivator
                                                .consolePrintln(new StringBuilder(
                                                        "Deployment Hudson responses a error(")
                                                        .append(result)
                                                        .append("):\t")
                                                        .append(hashPath)
                                                        .append("\t")
                                                        .append(resource
                                                                .getFullPath())
                                                        .toString());
                                        try { // fail
                                            // The insert statement is closed before ps is reused
                                            // for the delete. The finally block then closes the
                                            // delete statement.
                                            ps.close();
                                            ps = conn
                                                    .prepareStatement("DELETE FROM MELON_STATIC_DEPLOY_ITEMS WHERE HASH_PATH = ?");
                                            ps.setString(1, hashPath);
                                            ps.executeUpdate();
                                        } catch (Exception e) {

                                        }
                                    } else {
                                        DeploymentActivator
                                                .consolePrintln(new StringBuilder(
                                                        "Hash:\t")
                                                        .append(hashPath)
                                                        .append("\t")
                                                        .append(resource
                                                                .getFullPath())
                                                        .toString());
                                        // Only items whose row was stored and whose build request
                                        // succeeded reach the manager.
                                        addItems.add(items[i]);
                                    }
                                } catch (Exception e) {
                                    // A failure for one item ends the whole job, and later items
                                    // are not processed. Items collected before the failure are
                                    // still handed over by the done listener.
                                    throw new IllegalStateException(
                                            "Could not add a static resource.",
                                            e);
                                } finally {
                                    IOUtils.closeQuietly(in);
                                    if (rs != null) {
                                        try {
                                            rs.close();
                                        } catch (SQLException ignore) {

                                        }
                                    }
                                    if (validPs != null) {
                                        try {
                                            validPs.close();
                                        } catch (SQLException ignore) {

                                        }
                                    }
                                    if (ps != null) {
                                        try {
                                            ps.close();
                                        } catch (SQLException ignore) {

                                        }
                                    }
                                    if (conn != null) {
                                        try {
                                            conn.close();
                                        } catch (SQLException ignore) {

                                        }
                                    }
                                }
                            }
                        }
                        monitor.worked(1);
                    }

                    monitor.done();
                    // Reports OK even when items were skipped or their build request was rejected.
                    return new Status(Status.OK, "com.lorvidor.development.deploy",
                            "Job finished");
                }
            };
            // Marks the job as short and user-facing, so it is scheduled ahead of lower-priority
            // jobs.
            job.setPriority(Job.INTERACTIVE);
            // done fires when the job ends, whether it succeeded or threw. asyncExec runs the
            // manager update on the UI thread rather than on the job thread.
            job.addJobChangeListener(new JobChangeAdapter() {
                @Override
                public void done(IJobChangeEvent event) {
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            DeploymentManager.getManager().addDeployment(
                                    addItems.toArray());
                        }
                    });
                }
            });
            job.schedule();
        }
        return null;
    }

    /**
     * Builds a random deploy path for a static resource.
     * 
     * @param resource
     * @return /resource/script(or style)/:version/:random/:random/:reversed_time.ext,
     *         or null when no version is found
     */
    private String hashPath(IResource resource) {
        String ext = resource.getFileExtension(); // js
        String prefix = "/resource/script/";

        // Only the exact lowercase extension css selects the style prefix. Every other static type
        // uses the script prefix.
        if ("css".equals(ext)) {
            prefix = "/resource/style/";
        }

        // Each of s1, s2 and s3 is one base-36 digit, 0-9 or a-z.
        String s1 = Integer.toString(RandomUtils.nextInt(36), 36);
        String s2 = Integer.toString(RandomUtils.nextInt(36), 36);
        String s3 = Integer.toString(RandomUtils.nextInt(36), 36);
        // A 13-digit clock value plus 11 and a digit from 0 to 7 gives 16 digits, and reversing
        // them puts the fast-changing digits first. Example: 1234567890123 becomes
        // 1234567890123115, reversed 5113210987654321. That value fits in a long and is then
        // written in base 36.
        String time = String.valueOf(System.currentTimeMillis())
                + "11"
                + RandomUtils.nextInt(8);

        String reversedTime = StringUtils.reverse(time);
        String data = Long.toString(Long.parseLong(reversedTime), 36);
        // The random parts are computed first, but a null version discards them. The method then
        // returns null, which the caller treats as a skip.
        String version = DeploymentTester.getVersion(resource);

        if (version == null) {
            return null;
        }

        // Example: with digits a, 7 and k and extension js, the result is
        // /resource/script/<version>/a7/k/<data>.js.
        return new StringBuilder(prefix)
                .append(version)
                .append("/")
                .append(s1).append(s2)
                .append("/")
                .append(s3).append("/")
                .append(data)
                .append(".")
                .append(ext)
                .toString();
    }

    /**
     * Walks the interfaces and their addresses in the order the JDK lists them. Returns the first
     * site-local address, such as 192.168.x.x, that is neither loopback nor link-local. Returns an
     * empty string when none matches or the interfaces cannot be read.
     */
    @SuppressWarnings("unchecked")
    private String getClientIp() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();

            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();

                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()
                            && !inetAddress.isLinkLocalAddress()
                            && inetAddress.isSiteLocalAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {

        }

        return "";
    }
    
    /**
     * Reads the file in 4 KB chunks until the end of the file or until the detector has decided.
     * An error while opening or reading falls back to UTF-8, unlike an undetected result.
     */
    protected String getDetectedCharset(IFile resource) {
    	try (InputStream is = resource.getContents()) {
    		UniversalDetector detector = new UniversalDetector(null);
            byte[] buf = new byte[4096];
            int nread;
            
            // The stream is closed by try-with-resources on every path.
            while ((nread = is.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            } 
			// dataEnd must come before getDetectedCharset so the detector settles on an answer
			// from the bytes seen. getDetectedCharset returns null when nothing was detected.
			detector.dataEnd();

			String encoding = detector.getDetectedCharset();
			
			detector.reset();
			
			// anything not detected as UTF-8 is treated as MS949
			if ("UTF-8".equals(encoding)) {
                return "UTF-8";
			} else {
				return "MS949";
			}
		} catch (Exception e) {
			 return "UTF-8";
		}
    }

    /**
     * Minifies content according to the file extension, ignoring case. js goes through the
     * JavaScript compressor and css through the CSS compressor. Any other extension leaves the
     * writer empty, so an empty string is returned. Errors are printed to the console and then
     * passed, with the file path, to the project's throwIllegalStateException helper.
     */
    protected String compress(IFile resource, String content) throws IOException {
        // Effectively final, so the anonymous ErrorReporter can print it.
        String localFilename = resource.getFullPath().toOSString();
        String type = resource.getFileExtension();

        Reader in = new StringReader(content);
        Writer out = new StringWriter();
        try {
            if (type.equalsIgnoreCase("js")) { // JS

                try {
                    // The reporter only prints to the plugin console. Runtime errors are also
                    // routed through error, and then turned into an EvaluatorException.
                    JavaScriptCompressor compressor = new JavaScriptCompressor(
                            in, new ErrorReporter() {

                                @Override
                                public void warning(String message,
                                        String sourceName, int line,
                                        String lineSource, int lineOffset) {

                                    DeploymentActivator
                                            .consolePrintln(new StringBuilder(
                                                    "\n[WARNING] in ")
                                                    .append(localFilename)
                                                    .toString());

                                    // A negative line means the report has no position, so only
                                    // the message is printed. Otherwise the form is
                                    // line:offset:message, for example 12:4:message.
                                    if (line < 0) {
                                        DeploymentActivator
                                                .consolePrintln(new StringBuilder(
                                                        "  ").append(message)
                                                        .toString());
                                    } else {
                                        DeploymentActivator
                                                .consolePrintln(new StringBuilder(
                                                        "  ").append(line)
                                                        .append(':')
                                                        .append(lineOffset)
                                                        .append(':')
                                                        .append(message)
                                                        .toString());
                                    }

                                }

                                @Override
                                public void error(String message,
                                        String sourceName, int line,
                                        String lineSource, int lineOffset) {

                                    DeploymentActivator
                                            .consolePrintln(new StringBuilder(
                                                    "[ERROR] in ")
                                                    .append(localFilename)
                                                    .toString());

                                    if (line < 0) {
                                        DeploymentActivator
                                                .consolePrintln(new StringBuilder(
                                                        "  ").append(message)
                                                        .toString());
                                    } else {
                                        DeploymentActivator
                                                .consolePrintln(new StringBuilder(
                                                        "  ").append(line)
                                                        .append(':')
                                                        .append(lineOffset)
                                                        .append(':')
                                                        .append(message)
                                                        .toString());
                                    }

                                }

                                @Override
                                public EvaluatorException runtimeError(
                                        String message, String sourceName,
                                        int line, String lineSource,
                                        int lineOffset) {

                                    error(message, sourceName, line,
                                            lineSource, lineOffset);
                                    // Returned, not thrown. The parser throws it, and it then
                                    // lands in the EvaluatorException catch below.
                                    return new EvaluatorException(message);
                                }

                            });

                    // The arguments in order: no forced line breaks (-1), munge local names, not
                    // verbose, do not preserve all semicolons, and keep optimizations enabled.
                    compressor.compress(out, -1, true, false, false, false);
                } catch (EvaluatorException e) {
                    // A JS parse failure is logged and rethrown, so it fails below like any other
                    // and no partial output is stored.
                    DeploymentActivator.consolePrintln(ExceptionUtils
                            .getFullStackTrace(e));
                    throw e;
                }
            } else if (type.equalsIgnoreCase("css")) { // CSS
                CssCompressor compressor = new CssCompressor(in);
                // -1 again means no forced line breaks in the output.
                compressor.compress(out, -1);
            }
        } catch (Exception e) {
            DeploymentActivator.consolePrintln(ExceptionUtils.getFullStackTrace(e));
            com.lorvidor.development.deploy.util.ExceptionUtils.throwIllegalStateException(new StringBuilder(
                    "Could not compile a resource: ").append(localFilename)
                    .toString());
        }

        return out.toString();
    }
}
