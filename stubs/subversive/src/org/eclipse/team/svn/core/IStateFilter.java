// Subversive stand-in (stubs/subversive): filters on the svn status of a local resource.
package org.eclipse.team.svn.core;

import java.util.Set;

import org.eclipse.team.svn.core.resource.ILocalResource;

public interface IStateFilter {
	/** Accepts what svn does not hold: outside a working copy, unversioned or ignored. */
	IStateFilter SF_INTERNAL_INVALID = local -> Set.of("None", "Unversioned", "Ignored").contains(local.getStatus());

	/** Accepts a versioned resource with a local change (modified, added, deleted, ...). */
	IStateFilter SF_MODIFIED_NOT_IGNORED = local -> !SF_INTERNAL_INVALID.accept(local)
			&& !Set.of("Normal", "External").contains(local.getStatus());

	boolean accept(ILocalResource local);
}
