// Subversive stand-in (stubs/subversive): the SVN state of a workspace resource, read with the svn client.
package org.eclipse.team.svn.core.resource;

import org.eclipse.core.resources.IResource;

public interface ILocalResource {
	IResource getResource();

	/** svn's status word, capitalized and interned: "Normal", "Modified", "Unversioned", ... ("None" outside a working copy). */
	String getStatus();

	/** The last-changed revision, -1 when not versioned. */
	long getRevision();

	String getAuthor();

	/** The last-changed date in epoch milliseconds, 0 when not versioned. */
	long getLastCommitDate();
}
