/*
 * Manages the viewer filter's installation as three states: off, on, and on with a new pattern.
 * setPattern moves between them. The filter is added to the viewer only while the pattern is
 * non-empty, and removed again when the pattern is cleared. init and saveState carry the pattern
 * through the view's memento.
 */
package com.lorvidor.development.deploy.views;

import com.lorvidor.development.deploy.model.IDeploymentItem;

import org.eclipse.core.text.StringMatcher;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.ui.IMemento;

/**
 * Shows only the items whose names match a pattern (* = any string, ? = any character, case
 * ignored); the empty pattern shows all. The pattern is kept in the view's memento.
 */
public class DeploymentViewNameFilter extends ViewerFilter {
    private static final String TAG_PATTERN = "NamePattern"; //$NON-NLS-1$

    private final StructuredViewer viewer;
    private String pattern = "";
    private StringMatcher matcher;

    public DeploymentViewNameFilter(StructuredViewer viewer) {
        this.viewer = viewer;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String newPattern) {
        // The filter counts as installed exactly when the old matcher is non-null, so this is read
        // before matcher is replaced.
        boolean filtering = matcher != null;
        pattern = newPattern;
        // The arguments turn case-ignoring on and leave wildcards active. Example: ?.TXT matches
        // m.txt but not doc.
        matcher = newPattern.length() > 0 ? new StringMatcher(newPattern, true, false) : null;
        if (matcher == null) {
            // When turning off, removing the filter shows every item again. If the filter was
            // never installed, nothing is done.
            if (filtering) viewer.removeFilter(this);
        } else if (filtering) {
            // The filter is already installed, so a refresh re-runs select with the new matcher.
            viewer.refresh();
        } else {
            viewer.addFilter(this);
        }
    }

    @Override
    public boolean select(Viewer v, Object parentElement, Object element) {
        // select is reached only while the filter is installed, which is only while matcher is
        // non-null. Each element is cast to IDeploymentItem, so the viewer must hold nothing else.
        return matcher.match(((IDeploymentItem) element).getName());
    }

    public void saveState(IMemento memento) {
        memento.putString(TAG_PATTERN, pattern);
    }

    public void init(IMemento memento) {
        String saved = memento.getString(TAG_PATTERN);
        // A memento without the key leaves the empty pattern as it is.
        if (saved != null) {
            setPattern(saved);
        }
    }
}
