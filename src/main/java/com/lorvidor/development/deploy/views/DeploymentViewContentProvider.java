/*
 * Feeds a JFace table from a DeploymentManager and keeps it in step through the manager's change
 * events. inputChanged moves this listener from the old manager to the new one, getElements reads
 * the current deployment, and each change refreshes the view's task name before removing and
 * adding only the changed items.
 */
package com.lorvidor.development.deploy.views;

import com.lorvidor.development.deploy.model.DeploymentManager;
import com.lorvidor.development.deploy.model.DeploymentManagerEvent;
import com.lorvidor.development.deploy.model.DeploymentManagerListener;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

class DeploymentViewContentProvider implements IStructuredContentProvider, DeploymentManagerListener
{

	private TableViewer      viewer;
	private DeploymentManager manager;
	private DeploymentView view;
	
	public DeploymentViewContentProvider(DeploymentView view)
	{
		this.view = view;
	}

	public void inputChanged(Viewer v, Object oldInput, Object newInput)
	{
		viewer = (TableViewer) v;
		if (manager != null)
			manager.removeDeploymentManagerListener(this);
		manager = (DeploymentManager) newInput;
		if (manager != null)
			manager.addDeploymentManagerListener(this);
	}

	public void dispose()
	{
	}

	public Object[] getElements(Object parent)
	{
		return manager.getDeployment();
	}

	public void deploymentChanged(DeploymentManagerEvent event)
	{
		//task name refresh
		view.refreshTaskName();
		
		// Redraw is off so the remove and add show as one update; the finally turns it back on
		// even if either call throws.
		viewer.getTable().setRedraw(false);
		try
		{
			viewer.remove(event.getItemsRemoved());
			viewer.add(event.getItemsAdded());
		} finally
		{
			viewer.getTable().setRedraw(true);
		}
	}
}
