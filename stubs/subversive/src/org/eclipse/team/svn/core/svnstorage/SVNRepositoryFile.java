// Subversive stand-in (stubs/subversive): a repository file, read with svn cat at its selected revision.
package org.eclipse.team.svn.core.svnstorage;

import java.io.IOException;

import org.eclipse.team.svn.core.connector.SVNRevision;
import org.eclipse.team.svn.core.resource.IRepositoryFile;

public class SVNRepositoryFile implements IRepositoryFile {
	private final String url;
	private SVNRevision selectedRevision;

	SVNRepositoryFile(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setSelectedRevision(SVNRevision revision) {
		selectedRevision = revision;
	}

	/** svn cat -r REV URL, or the head revision when none is selected. */
	public byte[] getContents() throws IOException {
		return selectedRevision == null ? SVNRemoteStorage.svn("cat", url)
				: SVNRemoteStorage.svn("cat", "-r", selectedRevision.toString(), url);
	}

	/** The file name and revision, as editors show it. */
	@Override
	public String toString() {
		return url.substring(url.lastIndexOf('/') + 1) + " " + (selectedRevision == null ? "HEAD" : selectedRevision);
	}
}
