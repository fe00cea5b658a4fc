// Subversive stand-in (stubs/subversive): the svn state of a workspace folder or project.
package org.eclipse.team.svn.core.svnstorage;

import org.eclipse.core.resources.IResource;
import org.eclipse.team.svn.core.resource.ILocalResource;

public class SVNLocalResource implements ILocalResource {
	private final IResource resource;
	private final String status;
	private final long revision;
	private final String author;
	private final long date;

	SVNLocalResource(IResource resource, String status, long revision, String author, long date) {
		this.resource = resource;
		this.status = status;
		this.revision = revision;
		this.author = author;
		this.date = date;
	}

	public IResource getResource() {
		return resource;
	}

	public String getStatus() {
		return status;
	}

	public long getRevision() {
		return revision;
	}

	public String getAuthor() {
		return author;
	}

	public long getLastCommitDate() {
		return date;
	}
}
