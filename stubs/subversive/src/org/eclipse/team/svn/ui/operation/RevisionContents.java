// Subversive stand-in (stubs/subversive): a repository file's bytes at a revision, as a read-only
// editor input and as one side of a compare.
package org.eclipse.team.svn.ui.operation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

/**
 * Serves fixed bytes under a label as read-only storage, editor input and compare side; each
 * getContents call opens a new stream, and exists reports false.
 */
class RevisionContents implements IStorage, IStorageEditorInput, ITypedElement, IStreamContentAccessor {
	private final String label;
	private final String type;
	private final byte[] contents;

	RevisionContents(String label, String type, byte[] contents) {
		this.label = label;
		this.type = type;
		this.contents = contents;
	}

	public InputStream getContents() {
		return new ByteArrayInputStream(contents);
	}

	public IPath getFullPath() {
		return null;
	}

	public String getName() {
		return label;
	}

	public boolean isReadOnly() {
		return true;
	}

	public IStorage getStorage() {
		return this;
	}

	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return label;
	}

	public Image getImage() {
		return null;
	}

	public String getType() {
		return type;
	}

	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}
}
