/*
 * Defines a deployable item: its display name, repository location, stored SVN revision, date and
 * author, and a persisted info string. Items are adaptable so views can map them back to
 * resources.
 */
package com.lorvidor.development.deploy.model;

import org.eclipse.core.runtime.IAdaptable;

public interface IDeploymentItem extends IAdaptable {
	/**
	 * Shared empty array to use instead of allocating a new one.
	 */
	IDeploymentItem[] NONE = new IDeploymentItem[0];

	String getName();

	String getLocation();

	String getRemoteLocation();
	
	boolean isDeploymentFor(Object obj);

	DeploymentItemType getType();

	String getInfo();

	Long getRevision();

	void setRevision(Long revision);
	
	Long getDate();

	void setDate(Long date);

	String getAuthor();

	void setAuthor(String author);
}
