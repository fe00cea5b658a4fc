package com.lorvidor.development.deploy.handlers;

import com.lorvidor.development.deploy.model.DeploymentManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Removes the items selected in the Deployment view from the deployment list; the next save deletes their rows.
 */
public class RemoveDeploymentHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        // Only structured selections, such as the Deployment view's table gives, are taken; any
        // other selection leaves the list unchanged and the command ends normally.
        if (selection instanceof IStructuredSelection) {
            DeploymentManager.getManager().removeDeployment(((IStructuredSelection) selection).toArray());
        }
        return null;
    }
}
