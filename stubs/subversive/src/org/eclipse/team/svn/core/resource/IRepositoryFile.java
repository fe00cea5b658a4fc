// Subversive stand-in (stubs/subversive): a file in the repository.
package org.eclipse.team.svn.core.resource;

import java.io.IOException;

public interface IRepositoryFile extends IRepositoryResource {
	/** The file's bytes at its selected revision. */
	byte[] getContents() throws IOException;
}
