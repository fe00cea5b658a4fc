// Subversive stand-in (stubs/subversive): work that UIMonitorUtility runs in a job.
package org.eclipse.team.svn.core.operation;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IActionOperation {
	void run(IProgressMonitor monitor) throws Exception;
}
