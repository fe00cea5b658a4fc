/*
 * Opens an SVN comparison between the working copy of a deployment item's file and the repository
 * version at the revision recorded on that item. Each missing link ends the handler silently with
 * null: no element, an element that is not an IDeploymentItem, no IFile adapter, or no repository
 * or local SVN file from SvnUtil. The comparison runs as a scheduled SVN UI operation. A failure
 * to start it is logged rather than thrown.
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
import org.eclipse.team.svn.core.svnstorage.SVNLocalFile;
import org.eclipse.team.svn.core.svnstorage.SVNRepositoryFile;
import org.eclipse.team.svn.ui.operation.CompareResourcesOperation;
import org.eclipse.team.svn.ui.utility.UIMonitorUtility;
import org.eclipse.ui.handlers.HandlerUtil;

public class CompareSvnDeploymentHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event)
            throws ExecutionException {

        ISelection selection =
                HandlerUtil.getCurrentSelection(event);

        // only the first selected item is compared
        Iterator<?> iter = ((IStructuredSelection) selection).iterator();
        if (!iter.hasNext()) return null;

        Object elem = iter.next();
        if (!(elem instanceof IDeploymentItem)) return null;

        IDeploymentItem item = (IDeploymentItem) elem;
        IFile file = item.getAdapter(IFile.class);
        if (file == null) return null;

        SVNRepositoryFile remoteResource = SvnUtil.getRepositoryFile(file);
        if (remoteResource == null) return null;
        // Pins the repository side to the item's recorded revision rather than the resource's own.
        remoteResource.setSelectedRevision(SVNRevision.fromNumber(item.getRevision()));

        SVNLocalFile localResource = SvnUtil.getLocalFile(file);
        if (localResource == null) return null;

        try {
            CompareResourcesOperation op = 
                new CompareResourcesOperation(localResource, remoteResource);
            // A fixed id built from this handler's class name is given to the operation.
            op.setForceId(CompareSvnDeploymentHandler.class.getName());

            UIMonitorUtility.doTaskScheduledActive(op);
        } catch (Exception e) {
            DeploymentLog
                .logError("Open compare editor failed: " + file.toString(), e);
        }
        return null;
    }

}
