/*
 * Wraps a workspace resource as a deployment item and records its SVN revision, author,
 * last-commit date and repository URL once, when the item is built. Items come from
 * createDeployment, given a resource, or from loadDeployment, given the workspace path that
 * getInfo produces, so a stored item can be rebuilt later. Equality and hashing use only the
 * wrapped resource, so two records of the same file taken at different revisions count as equal.
 */
package com.lorvidor.development.deploy.model;

import com.lorvidor.development.deploy.util.ExceptionUtils;
import com.lorvidor.development.deploy.util.SvnUtil;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.team.svn.core.resource.ILocalResource;
import org.eclipse.team.svn.core.resource.IRepositoryResource;
import org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage;

public class DeploymentResource implements IDeploymentItem {
	private DeploymentItemType type;
	private IResource resource;
	private String name;
	private Long revision;
	private String remotePath;
	private String author;
	private Long date;

	/**
	 * Private so that every instance passes the SVN checks in createDeployment first. Both the
	 * local and the remote resource must be non-null here.
	 */
	private DeploymentResource(DeploymentItemType type, IResource resource,
			ILocalResource localResource, IRepositoryResource remoteResource) {
		this.type = type;
		this.resource = resource;

		this.revision = localResource.getRevision();
		this.remotePath = remoteResource.getUrl();
		this.author = localResource.getAuthor();
		this.date = localResource.getLastCommitDate();
	}

	/**
	 * Returns null when SVN gives no local or repository view of the resource. Any status other
	 * than "Normal" shows an error dialog and throws instead of returning.
	 */
	public static DeploymentResource createDeployment(DeploymentItemType type,
			IResource resource) {
		ILocalResource localResource = SVNRemoteStorage.instance()
				.asLocalResource(resource);
		if (localResource == null) {
			return null;
		}
		String state = SvnUtil.getStatus(localResource);

		// A folder holding any modified descendant also fails here, because SvnUtil.getStatus
		// reports such a folder as "Modified".
		if (!"Normal".equals(state)) {
			ExceptionUtils.throwIllegalStateException("Can not support "
					+ state.toUpperCase() + " state of svn: "
					+ localResource.getResource().getFullPath());
		}
		IRepositoryResource remoteResource = SVNRemoteStorage.instance()
				.asRepositoryResource(resource);

		if (remoteResource == null) {
			return null;
		}
		return new DeploymentResource(type, resource, localResource,
				remoteResource);
	}

	/**
	 * The info string is a full workspace path such as "/proj/src/A.java", the same form getInfo
	 * returns. A resource that no longer exists gives null, not an exception.
	 */
	public static DeploymentResource loadDeployment(DeploymentItemType type,
			String info) {
		IResource resource = ResourcesPlugin.getWorkspace().getRoot()
				.findMember(new Path(info));
		if (resource == null) {
			return null;
		}

		return createDeployment(type, resource);
	}

	@Override
	public String getName() {
		// The name is read from the resource on first use and cached.
		if (name == null) {
			name = resource.getName();
		}
		return name;
	}

	@Override
	public String getLocation() {
		// getLocation and getRemoteLocation both return the repository URL captured at
		// construction.
		return remotePath;
	}

	@Override
	public boolean isDeploymentFor(Object obj) {
		// Compares against a raw workspace resource, not against another deployment item.
		return resource.equals(obj);
	}

	@Override
	public DeploymentItemType getType() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof DeploymentResource))
			return false;

		return resource.equals(((DeploymentResource) obj).resource);
	}

	@Override
	public int hashCode() {
		return resource.hashCode();
	}

	@Override
	public Object getAdapter(Class adapter) {
		return getAdapterDelegate(adapter);
	}

	/**
	 * When the requested type matches the wrapped resource, for example IFile.class for a wrapped
	 * file, the resource itself is returned. EditorUtil relies on this to open the item. Any other
	 * type is passed to the platform adapter manager.
	 */
	private Object getAdapterDelegate(Class<?> adapter) {
		if (adapter.isInstance(resource)) {
			return resource;
		}
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	@Override
	public String getInfo() {
		return resource.getFullPath().toString();
	}

	@Override
	public Long getRevision() {
		return revision;
	}

	@Override
	public Long getDate() {
		return date;
	}

	@Override
	public String getAuthor() {
		return author;
	}

	@Override
	public String getRemoteLocation() {
		return remotePath;
	}

	/**
	 * The setters overwrite the recorded SVN values only; equality stays based on the resource.
	 */
	public void setRevision(Long revision) {
		this.revision = revision;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	@Override
	public void setAuthor(String author) {
		this.author = author;
	}
}
