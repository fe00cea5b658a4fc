/*
 * Asks the user for a task ID and passes the trimmed value to setJiraTask. The handler always
 * returns null.
 */
package com.lorvidor.development.deploy.handlers;

import com.lorvidor.development.deploy.DeploymentLog;
import com.lorvidor.development.deploy.model.DeploymentManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenDeploymentHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);

        // The prompt starts with the current task, so pressing OK without editing sets the same ID
        // again.
        InputDialog dialog = new InputDialog(shell, "Open Deployment Items",
                "Enter a JIRA Task ID: ", DeploymentManager.getManager()
                        .getJiraTask(), null);

        if (dialog.open() == Window.OK) {
            String value = dialog.getValue();

            // getValue is checked for null before trimming, since trim on null would throw.
            if (value != null) {
                value = value.trim();

                // Blank or cancelled input leaves the current task unchanged; an error while
                // setting it leaves the current task too, and is logged.
                if (!"".equals(value)) {
                    try {
						DeploymentManager.getManager().setJiraTask(value);
					} catch (Exception e) { 
						DeploymentLog.logError(e);
					} 
                }
            }
        }
        return null;
    }
}
