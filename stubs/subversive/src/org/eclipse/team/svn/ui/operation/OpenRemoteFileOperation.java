// Subversive stand-in (stubs/subversive): opens repository files at their selected revisions in
// read-only editors.
package org.eclipse.team.svn.ui.operation;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.svn.core.operation.IActionOperation;
import org.eclipse.team.svn.core.resource.IRepositoryFile;
import org.eclipse.team.svn.ui.utility.UIMonitorUtility;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;

public class OpenRemoteFileOperation implements IActionOperation {
	private final IRepositoryFile[] files;

	/** The stand-in opens one way only, whatever the type: in the editor registered for the name, else the text editor. */
	public OpenRemoteFileOperation(IRepositoryFile[] files, int type) {
		this.files = files;
	}

	public void run(IProgressMonitor monitor) throws Exception {
		for (IRepositoryFile file : files) {
			String name = file.getUrl().substring(file.getUrl().lastIndexOf('/') + 1);
			RevisionContents input = new RevisionContents(file.toString(), null, file.getContents());
			IEditorDescriptor editor = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(name);
			String editorId = editor != null ? editor.getId() : EditorsUI.DEFAULT_TEXT_EDITOR_ID;
			Display.getDefault().asyncExec(() -> {
				try {
					UIMonitorUtility.getActivePage().openEditor(input, editorId);
				} catch (PartInitException e) {
					throw new IllegalStateException(e);
				}
			});
		}
	}
}
