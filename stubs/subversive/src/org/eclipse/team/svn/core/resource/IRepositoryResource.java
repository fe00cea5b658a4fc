// Subversive stand-in (stubs/subversive): a resource's place in the repository.
package org.eclipse.team.svn.core.resource;

public interface IRepositoryResource {
	String getUrl();
}
