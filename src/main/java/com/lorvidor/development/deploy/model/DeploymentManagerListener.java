package com.lorvidor.development.deploy.model;

/**
 * A listener to be notified of changes that occur to the deployment
 * mechanism.
 * 
 */
public interface DeploymentManagerListener {
	/**
	 * Called whenever the deployment manager changes.
	 * @param event the event that caused the deployment manager 
	 * to change.
	 */
	public void deploymentChanged(DeploymentManagerEvent event);
}
