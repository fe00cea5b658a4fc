package com.lorvidor.development.deploy.model;

import java.util.EventObject;

/**
 * Event that is fired when the cache is changed.
 * 
 */
public class DeploymentManagerEvent extends EventObject {
	private static final long serialVersionUID = 3697053173951102953L;
	
	private final IDeploymentItem[] added;
    private final IDeploymentItem[] removed;
    /**
     * Construct a deployment manager event with all of the related information.
     * @param source the source that caused the events
     * @param itemsAdded the items added to the cache
     * @param itemsRemoved the items removed from the cache.
     */
	public DeploymentManagerEvent(DeploymentManager source, IDeploymentItem[] itemsAdded, IDeploymentItem[] itemsRemoved) {
		// The source is always the DeploymentManager that fired the event.
		super(source);
		// The arrays are stored without copying, and every listener receives the same ones, so
		// receivers must not modify them.
		added = itemsAdded;
		removed = itemsRemoved;
	}
    
    /**
     * @return the items added to the cache, or an empty array if none.
     */
    public IDeploymentItem[] getItemsAdded() { return added; }
    
    /**
     * @return the items removed from the cache, or an empty array if none.
     */
    public IDeploymentItem[] getItemsRemoved() { return removed; }
}
