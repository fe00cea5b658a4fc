// Subversive stand-in (stubs/subversive): questions about whole resource trees.
package org.eclipse.team.svn.core.utility;

import org.eclipse.core.resources.IResource;
import org.eclipse.team.svn.core.IStateFilter;
import org.eclipse.team.svn.core.resource.ILocalResource;
import org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage;

public class FileUtility {
	/** Whether the filter accepts a resource in one of the trees (one svn status call per root). */
	public static boolean checkForResourcesPresenceRecursive(IResource[] roots, IStateFilter filter) {
		for (IResource root : roots) {
			for (ILocalResource local : SVNRemoteStorage.instance().status(root, "infinity")) {
				if (filter.accept(local)) {
					return true;
				}
			}
		}
		return false;
	}
}
