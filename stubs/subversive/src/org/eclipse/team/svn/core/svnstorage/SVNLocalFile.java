// Subversive stand-in (stubs/subversive): the svn state of a workspace file.
package org.eclipse.team.svn.core.svnstorage;

import org.eclipse.core.resources.IResource;

public class SVNLocalFile extends SVNLocalResource {
	SVNLocalFile(IResource resource, String status, long revision, String author, long date) {
		super(resource, status, revision, author, date);
	}
}
