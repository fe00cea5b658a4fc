/*
 * Menu action that asks the user for a name pattern and hands it to the DeploymentViewNameFilter
 * it creates for the viewer. The filter also keeps its pattern across sessions through init and
 * saveState, which only delegate to it.
 */
package com.lorvidor.development.deploy.actions;

import com.lorvidor.development.deploy.views.DeploymentViewNameFilter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;

/**
 * A simple action for getting a name filter pattern from the user
 * and passing it to a DeploymentViewNameFilter.
 * 
 * @see DeploymentViewNameFilter
 */
public class DeploymentViewFilterAction extends Action {

    private final Shell shell;
    private final DeploymentViewNameFilter nameFilter;

    public DeploymentViewFilterAction(StructuredViewer viewer, String name) {
        super(name);

        // Taken once here, so each dialog opened by run is parented to the viewer's shell.
        shell = viewer.getControl().getShell();

        nameFilter = new DeploymentViewNameFilter(viewer);

    }

    @Override
    public void run() {
        InputDialog dialog = new InputDialog(shell,
                "Deployment View Filter",
                "Enter a name filter pattern (* = any string, ? = any character)"
                        + System.getProperty("line.separator")
                        + "or an empty string for no filtering:",
                nameFilter.getPattern(), null);
        // Cancel leaves the pattern unchanged. On OK the text is trimmed, so input of only spaces
        // becomes the empty pattern.
        if (dialog.open() == Window.OK)
            nameFilter.setPattern(dialog.getValue().trim());
    }

    public void saveState(IMemento memento) {
        nameFilter.saveState(memento);
    }

    /**
     * Restores the pattern from a memento written by saveState.
     */
    public void init(IMemento memento) {
        nameFilter.init(memento);
    }

}
