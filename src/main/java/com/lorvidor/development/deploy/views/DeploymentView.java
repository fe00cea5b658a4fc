/*
 * Binds a six-column table to the DeploymentManager singleton and publishes the table's selection
 * to the workbench. Commands and context-menu contributions then act on the selected items. init
 * runs before createPartControl and keeps the restored memento. createPartControl builds the table
 * and the name filter, then restores the filter's pattern from that memento. saveState writes the
 * pattern back when the workbench saves the view. A double-click opens the selected row in an
 * editor.
 */
package com.lorvidor.development.deploy.views;

import com.lorvidor.development.deploy.actions.DeploymentViewFilterAction;
import com.lorvidor.development.deploy.model.DeploymentManager;
import com.lorvidor.development.deploy.util.EditorUtil;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

/**
 * The Deployment view: the current JIRA task's deployment items in a table, the task in the view's
 * description. Its selection feeds the commands of its context menu.
 */
public class DeploymentView extends ViewPart {
    public static final String ID = "com.lorvidor.development.deploy.views.DeploymentView"; //$NON-NLS-1$

    /**
     * COLUMNS and WIDTHS are read with the same index, so they must stay the same length. The
     * untitled first column is the one whose cell carries the row's image.
     */
    private static final String[] COLUMNS = { "", "Name", "Location", "Revision", "Date", "Author" };
    private static final int[] WIDTHS = { 24, 180, 420, 70, 140, 100 };

    private TableViewer viewer;
    private DeploymentViewFilterAction filterAction;
    /**
     * Null when the view opens with no saved state. It is only read once, in createPartControl.
     */
    private IMemento memento;

    @Override
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        super.init(site, memento);
        this.memento = memento;
    }

    @Override
    public void createPartControl(Composite parent) {
        viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        Table table = viewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        for (int i = 0; i < COLUMNS.length; i++) {
            TableColumn column = new TableColumn(table, SWT.LEFT);
            column.setText(COLUMNS[i]);
            column.setWidth(WIDTHS[i]);
        }
        viewer.setContentProvider(new DeploymentViewContentProvider(this));
        viewer.setLabelProvider(new DeploymentViewLabelProvider());
        // The manager itself is the input, so the content provider derives the rows from it rather
        // than from a copied list.
        viewer.setInput(DeploymentManager.getManager());
        viewer.addDoubleClickListener(event -> EditorUtil.openEditor(getSite().getPage(), event.getSelection()));
        // Registering the viewer as the site's selection provider lets the handlers' current
        // selection contain the selected items.
        getSite().setSelectionProvider(viewer);

        MenuManager menuManager = new MenuManager("#PopupMenu"); //$NON-NLS-1$
        // The additions group lets menu contributions from plugin XML appear in the context menu.
        // Registering the menu with the viewer lets those contributions be filtered by the
        // viewer's selection.
        menuManager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        table.setMenu(menuManager.createContextMenu(table));
        getSite().registerContextMenu(menuManager, viewer);

        filterAction = new DeploymentViewFilterAction(viewer, "Name Filter...");
        getViewSite().getActionBars().getMenuManager().add(filterAction);
        // On a first opening there is no memento, and the filter keeps its empty pattern, so it is
        // not installed.
        if (memento != null) {
            filterAction.init(memento);
        }
        refreshTaskName();
    }

    @Override
    public void saveState(IMemento memento) {
        // filterAction exists only after createPartControl has run, so this relies on that order.
        filterAction.saveState(memento);
    }

    /**
     * Shows the current JIRA task in the view's description.
     */
    public void refreshTaskName() {
        // String concatenation turns a null task into the text null in the description.
        setContentDescription("JIRA Task: " + DeploymentManager.getManager().getJiraTask());
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }
}
