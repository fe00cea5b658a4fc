/*
 * Asks the DeploymentManager to save its deployment data, then shows a fixed information dialog on
 * the active shell. The dialog appears only if saveDeploymentDb returns without throwing, and its
 * text does not depend on the result.
 */
package com.lorvidor.development.deploy.handlers;

import com.lorvidor.development.deploy.model.DeploymentManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class SaveDeploymentHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        DeploymentManager.getManager().saveDeploymentDb();

        Shell shell = HandlerUtil.getActiveShell(event);

        MessageDialog.openInformation(shell, "Save Information",
                "Save the deployment items.");

        return null;
    }
}
