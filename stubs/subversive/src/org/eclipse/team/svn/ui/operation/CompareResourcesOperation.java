// Subversive stand-in (stubs/subversive): a compare editor (org.eclipse.compare) of the working file
// against the repository file at its selected revision.
package org.eclipse.team.svn.ui.operation;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.svn.core.operation.IActionOperation;
import org.eclipse.team.svn.core.resource.ILocalResource;
import org.eclipse.team.svn.core.resource.IRepositoryFile;
import org.eclipse.team.svn.ui.utility.UIMonitorUtility;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.IWorkbenchPage;

public class CompareResourcesOperation implements IActionOperation {
	/** The last input opened under each id, to find the editor to reuse. */
	private static final Map<String, CompareEditorInput> OPENED = new HashMap<>();

	private final ILocalResource local;
	private final IRepositoryFile remote;
	private String forceId;

	public CompareResourcesOperation(ILocalResource local, IRepositoryFile remote) {
		this.local = local;
		this.remote = remote;
	}

	/** Compares run with the same id share one editor: a later one replaces the input of the earlier. */
	public void setForceId(String forceId) {
		this.forceId = forceId;
	}

	public void run(IProgressMonitor monitor) throws Exception {
		IResource file = local.getResource();
		RevisionContents revision = new RevisionContents(remote.toString(), file.getFileExtension(), remote.getContents());
		CompareConfiguration configuration = new CompareConfiguration();
		configuration.setLeftLabel(file.getFullPath().toString());
		configuration.setRightLabel(remote.getUrl() + " " + remote);
		CompareEditorInput input = new CompareEditorInput(configuration) {
			@Override
			protected Object prepareInput(IProgressMonitor pm) {
				return new DiffNode(new ResourceNode(file), revision);
			}
		};
		input.setTitle(file.getName() + " - " + remote);
		Display.getDefault().asyncExec(() -> {
			IWorkbenchPage page = UIMonitorUtility.getActivePage();
			CompareEditorInput previous = forceId == null ? null : OPENED.put(forceId, input);
			IEditorPart editor = previous == null ? null : page.findEditor(previous);
			if (editor instanceof IReusableEditor) {
				CompareUI.reuseCompareEditor(input, (IReusableEditor) editor);
				page.activate(editor);
			} else {
				CompareUI.openCompareEditorOnPage(input, page);
			}
		});
	}
}
