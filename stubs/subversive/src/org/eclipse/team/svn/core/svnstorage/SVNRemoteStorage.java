// Subversive stand-in (stubs/subversive): answers every question with the svn command-line client
// (Debian's subversion package): svn status -v --xml for the state, svn info --xml for the URL.
package org.eclipse.team.svn.core.svnstorage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.team.svn.core.resource.ILocalResource;
import org.eclipse.team.svn.core.resource.IRepositoryResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SVNRemoteStorage {
	private static final SVNRemoteStorage INSTANCE = new SVNRemoteStorage();

	public static SVNRemoteStorage instance() {
		return INSTANCE;
	}

	/** The state of the resource itself; "None" when it lies outside a working copy. */
	public ILocalResource asLocalResource(IResource resource) {
		List<ILocalResource> found = status(resource, "empty");
		return found.isEmpty() ? newLocal(resource, "none", -1, null, 0) : found.get(0);
	}

	/** The resource's repository URL, or null when svn does not hold it. */
	public IRepositoryResource asRepositoryResource(IResource resource) {
		Document info = xml("info", "--xml", resource.getLocation().toOSString());
		NodeList url = info == null ? null : info.getElementsByTagName("url");
		if (url == null || url.getLength() == 0) {
			return null;
		}
		String location = url.item(0).getTextContent();
		return resource.getType() == IResource.FILE ? new SVNRepositoryFile(location) : () -> location;
	}

	/** Every entry that svn status lists under the resource at this depth ("empty", "infinity"), itself first. */
	public List<ILocalResource> status(IResource root, String depth) {
		List<ILocalResource> result = new ArrayList<>();
		Document doc = xml("status", "-v", "--xml", "--depth", depth, root.getLocation().toOSString());
		NodeList entries = doc == null ? null : doc.getElementsByTagName("entry");
		for (int i = 0; entries != null && i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			String path = entry.getAttribute("path");
			IPath relative = new Path(path).makeRelativeTo(root.getLocation());
			IResource resource = relative.isEmpty() ? root
					: new File(path).isDirectory() ? ((IContainer) root).getFolder(relative) : ((IContainer) root).getFile(relative);
			Element wc = (Element) entry.getElementsByTagName("wc-status").item(0);
			Element commit = (Element) wc.getElementsByTagName("commit").item(0);
			result.add(commit == null ? newLocal(resource, wc.getAttribute("item"), -1, null, 0)
					: newLocal(resource, wc.getAttribute("item"), Long.parseLong(commit.getAttribute("revision")),
							text(commit, "author"), Instant.parse(text(commit, "date")).toEpochMilli()));
		}
		return result;
	}

	private static ILocalResource newLocal(IResource resource, String item, long revision, String author, long date) {
		// "normal" becomes "Normal": interned, so it is the very constant that callers compare with ==
		String status = (Character.toUpperCase(item.charAt(0)) + item.substring(1)).intern();
		return resource.getType() == IResource.FILE ? new SVNLocalFile(resource, status, revision, author, date)
				: new SVNLocalResource(resource, status, revision, author, date);
	}

	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static Document xml(String... args) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(svn(args)));
		} catch (Exception e) {
			return null;
		}
	}

	/** Runs svn non-interactively and returns what it printed; fails with svn's message. */
	static byte[] svn(String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of("svn", "--non-interactive"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).start();
		byte[] out = process.getInputStream().readAllBytes();
		String err = new String(process.getErrorStream().readAllBytes());
		try {
			if (process.waitFor() != 0) {
				throw new IOException(err.trim());
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return out;
	}
}
