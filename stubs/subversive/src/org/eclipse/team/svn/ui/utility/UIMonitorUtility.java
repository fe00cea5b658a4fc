// Subversive stand-in (stubs/subversive): runs operations in jobs and finds the workbench's shell.
package org.eclipse.team.svn.ui.utility;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.svn.core.operation.IActionOperation;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class UIMonitorUtility {
	public static Shell getShell() {
		return getActivePage().getWorkbenchWindow().getShell();
	}

	/** The active window's page, or the first window's where none is active (no window manager). */
	public static IWorkbenchPage getActivePage() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		return (window != null ? window : workbench.getWorkbenchWindows()[0]).getActivePage();
	}

	/** Runs the operation in a job scheduled now; a failure becomes the job's error status. */
	public static Job doTaskScheduledActive(IActionOperation op) {
		Job job = Job.create(op.getClass().getSimpleName(), monitor -> {
			try {
				op.run(monitor);
				return Status.OK_STATUS;
			} catch (Exception e) {
				return Status.error(String.valueOf(e.getMessage()), e);
			}
		});
		job.schedule();
		return job;
	}
}
