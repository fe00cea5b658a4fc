/*
 * Helpers around the SVN team provider's local and repository views of workspace resources.
 */
package com.lorvidor.development.deploy.util;

import org.eclipse.core.resources.IResource;
import org.eclipse.team.svn.core.IStateFilter;
import org.eclipse.team.svn.core.resource.ILocalResource;
import org.eclipse.team.svn.core.svnstorage.SVNLocalFile;
import org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage;
import org.eclipse.team.svn.core.svnstorage.SVNRepositoryFile;
import org.eclipse.team.svn.core.utility.FileUtility;

public class SvnUtil {
	public static boolean isSvnResource(IResource resource) {
		ILocalResource local = SVNRemoteStorage.instance().asLocalResource(resource);
		return isSvnResource(local);
	}

	/**
	 * A null view or one in the internal invalid state counts as non-SVN before revision and
	 * author are checked.
	 */
	public static boolean isSvnResource(ILocalResource local) {
		if (local == null || IStateFilter.SF_INTERNAL_INVALID.accept(local)) {
			return false;
		}
		
		// 只有带有版本号和作者的资源才视为SVN资源
		if (local.getRevision() > -1 && local.getAuthor() != null) {
			return true;
		}
		
		return false;
	}

	/**
	 * Files report their own status. A folder whose own status is "Normal" but which has any
	 * modified, non-ignored descendant reports "Modified", and DeploymentResource and
	 * DeploymentTester both depend on this.
	 */
	public static String getStatus(ILocalResource local) {
		if (local.getResource().getType() == IResource.FILE) {
			return local.getStatus();
		}
		
		// 查找目录内是否存在修改
		if (local.getStatus() == "Normal"
				&& FileUtility.checkForResourcesPresenceRecursive(
						new IResource[] { local.getResource() },
						IStateFilter.SF_MODIFIED_NOT_IGNORED)) {
			return "Modified";
		}
		
		return local.getStatus();
	}
	
	/**
	 * The results are cast to the SVN file types, so these helpers are meant for file resources.
	 */
	public static SVNRepositoryFile getRepositoryFile(IResource resource) {
		return (SVNRepositoryFile) SVNRemoteStorage.instance().asRepositoryResource(resource);
	}
	
	public static SVNLocalFile getLocalFile(IResource resource) {
		return (SVNLocalFile) SVNRemoteStorage.instance().asLocalResource(resource);
	}
}
