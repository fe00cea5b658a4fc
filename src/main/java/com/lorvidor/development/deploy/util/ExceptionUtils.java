/*
 * Shows a modal error dialog with the message on the SVN UI shell and then throws the matching
 * runtime exception. The caller therefore never continues after either call, and it runs only once
 * the user dismisses the dialog.
 */
package com.lorvidor.development.deploy.util;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.team.svn.ui.utility.UIMonitorUtility;

public class ExceptionUtils {
	public static void throwIllegalArgumentException(String exceptionMsg) {
		MessageDialog.openError(UIMonitorUtility.getShell(), "Error", exceptionMsg);
		throw new IllegalArgumentException(exceptionMsg);
	}
	
	public static void throwIllegalStateException(String exceptionMsg) {
		MessageDialog.openError(UIMonitorUtility.getShell(), "Error", exceptionMsg);
		throw new IllegalStateException(exceptionMsg);
	}
}
