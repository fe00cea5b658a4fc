/*
 * Opens the repository version of each selected deployment item's file in an editor, at the
 * revision stored on the item. Items are handled in selection order. The first element that is not
 * an IDeploymentItem, lacks an IFile adapter or has no SVN repository file ends the whole handler,
 * so later items are not opened. An editor that fails to open is logged, and the loop moves on to
 * the next item.
 */
package com.lorvidor.development.deploy.handlers;

import com.lorvidor.development.deploy.DeploymentLog;
import com.lorvidor.development.deploy.model.IDeploymentItem;
import com.lorvidor.development.deploy.util.SvnUtil;

import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.team.svn.core.connector.SVNRevision;
import org.eclipse.team.svn.core.resource.IRepositoryFile;
import org.eclipse.team.svn.core.svnstorage.SVNRepositoryFile;
import org.eclipse.team.svn.ui.operation.OpenRemoteFileOperation;
import org.eclipse.team.svn.ui.utility.UIMonitorUtility;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenSvnDeploymentHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event)
            throws ExecutionException {

        ISelection selection =
                HandlerUtil.getCurrentSelection(event);

        Iterator<?> iter = ((IStructuredSelection) selection).iterator();
        while (iter.hasNext()) {
            Object elem = iter.next();
            if (!(elem instanceof IDeploymentItem)) return null;

            IDeploymentItem item = (IDeploymentItem) elem;
            IFile file = item.getAdapter(IFile.class);
            if (file == null) return null;

            SVNRepositoryFile remoteResource = SvnUtil.getRepositoryFile(file);
            if (remoteResource == null) return null;
            // The revision comes from the item, so the editor shows that recorded revision rather
            // than the working copy's.
            remoteResource.setSelectedRevision(SVNRevision.fromNumber(item.getRevision()));

            try {
                UIMonitorUtility.doTaskScheduledActive(new OpenRemoteFileOperation(
                        new IRepositoryFile[] {remoteResource}, 0));
            } catch (Exception e) {
                DeploymentLog
                    .logError("Open editor failed: " + file.toString(), e);
            }
        }


        return null;
    }

}
