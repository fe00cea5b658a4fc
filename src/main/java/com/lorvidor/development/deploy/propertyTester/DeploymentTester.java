/*
 * Answers three expression properties for files, folders, compilation units and packages by
 * checking SVN state and the DeploymentManager's current deployment list. Each branch resolves the
 * receiver to its SVN local resource, requires status "Normal", and then treats css and js files
 * as static. "notDeployment" and "notStaticDeployment" are true for a non-static or a static
 * resource that is either not listed yet or listed at an older revision. "searchStatic" is true
 * for any committed static file. Any other property or receiver type yields false.
 */
package com.lorvidor.development.deploy.propertyTester;

import com.lorvidor.development.deploy.model.DeploymentManager;
import com.lorvidor.development.deploy.model.IDeploymentItem;
import com.lorvidor.development.deploy.util.SvnUtil;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.team.svn.core.resource.ILocalResource;
import org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage;

public class DeploymentTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		// 验证文件是否不在子环境中
		// 要求：1. 文件存在于SVN，且是已提交的文件
		// 2. 文件不在子环境中
		// 3. 文件不是资源文件（css, js）
		if ("notDeployment".equals(property)
				&& (receiver instanceof IFile || receiver instanceof IFolder
						|| receiver instanceof ICompilationUnit || receiver instanceof IPackageFragment)) {
			ILocalResource localResource = null;
			// Files and folders go straight to SVN, while Java elements are first reduced to their
			// underlying resource.
			if (receiver instanceof IFile || receiver instanceof IFolder) {
				localResource = SVNRemoteStorage.instance().asLocalResource(
						(IResource) receiver);
			} else {
				localResource = SVNRemoteStorage.instance().asLocalResource(
						((IJavaElement) receiver).getResource());
			}

			String state = SvnUtil.getStatus(localResource);
			if (!"Normal".equals(state)) {
				return false;
			}

			IResource resource = localResource.getResource();
			String ext = resource.getFileExtension();
			if (isStaticResource(ext)) {
				return false;
			}

			// A fresh item is built only to read the resource's current revision for comparison
			// with the listed one.
			IDeploymentItem deploymentItem = DeploymentManager.getManager()
					.newDeploymentFor(resource);
			boolean found = false;
			for (IDeploymentItem item : DeploymentManager.getManager()
					.getDeployment()) {
				// The loop stops at the first listed item for this resource. If that item is at
				// revision 100 and the working copy is at 105, found is reset to false and the
				// test returns true, so the newer revision can be deployed again.
				found = item.isDeploymentFor(resource);
				if (found) {
					if (deploymentItem.getRevision() > item.getRevision())
						found = false;
					break;
				}
			}

			return !found;
		} else if ("notStaticDeployment".equals(property)
				&& (receiver instanceof IFile
						|| receiver instanceof ICompilationUnit)) {
			ILocalResource localResource = null;
			if (receiver instanceof IFile || receiver instanceof IFolder) {
				localResource = SVNRemoteStorage.instance().asLocalResource(
						(IResource) receiver);
			} else {
				localResource = SVNRemoteStorage.instance().asLocalResource(
						((IJavaElement) receiver).getResource());
			}

			String state = SvnUtil.getStatus(localResource);
			if (!"Normal".equals(state)) {
				return false;
			}

			IResource resource = localResource.getResource();
			// The resource must also map to a version code from its path.
			if (getVersion(resource) == null) {
				return false;
			}

			String ext = resource.getFileExtension();
			if (isStaticResource(ext)) {
				IDeploymentItem deploymentItem = DeploymentManager.getManager()
						.newDeploymentFor(resource);
				boolean found = false;
				for (IDeploymentItem item : DeploymentManager.getManager()
						.getDeployment()) {
					found = item.isDeploymentFor(resource);
					if (found) {
						if (deploymentItem.getRevision() > item.getRevision())
							found = false;
						break;
					}
				}

				return !found;
			}
		} else if ("searchStatic".equals(property)
				&& (receiver instanceof IFile
						|| receiver instanceof ICompilationUnit)) {
			ILocalResource localResource = null;
			if (receiver instanceof IFile || receiver instanceof IFolder) {
				localResource = SVNRemoteStorage.instance().asLocalResource(
						(IResource) receiver);
			} else {
				localResource = SVNRemoteStorage.instance().asLocalResource(
						((IJavaElement) receiver).getResource());
			}

			String state = SvnUtil.getStatus(localResource);
			if (!"Normal".equals(state)) {
				return false;
			}

			IResource resource = localResource.getResource();
			if (getVersion(resource) == null) {
				return false;
			}

			String ext = resource.getFileExtension();
			if (isStaticResource(ext)) {
				return true;
			}
		}
		// Reached for an unmatched property or receiver, and for non-static files in the two
		// static branches.
		return false;
	}

	/**
	 * The match is exact and case-sensitive, so "CSS" is not static. A null extension, as for a
	 * folder, gives false.
	 */
	public static boolean isStaticResource(final String ext) {
		if ("css".equals(ext) || "js".equals(ext)) {
			return true;
		}

		return false;
	}

	/**
	 * Maps the resource's full path to a short code by substring. The checks run in order and the
	 * first match wins, so "/melon-www-web/a.js" gives "w1", and a path matching none gives "o1".
	 */
	public static String getVersion(IResource resource) {
		String path = resource.getFullPath().toOSString();

		if (path.contains("melon-mobile-mcom-web")) {
			return "m1";
		}

		if (path.contains("melon-mobile-tcom-web")) {
			return "t1";
		}

		if (path.contains("melon-www-web")) {
			return "w1";
		}

		if (path.contains("melon-cmt-web")) {
			return "c1";
		}

		if (path.contains("melon-partrct-web")) {
			return "p1";
		}

		if (path.contains("melon-faqs-web")) {
			return "f1";
		}
		if (path.contains("melon-example-web")) {
			return "e1";
		}
		
		if (path.contains("melon-member-web")) {
			return "me1";
		}
		
		return "o1";
	}
}
