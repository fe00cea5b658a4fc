package com.lorvidor.development.deploy;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Writes errors to the plug-in's log (the workspace's .metadata/.log and the Error Log).
 */
public class DeploymentLog {
    public static void logError(Throwable exception) {
        logError(exception.getMessage(), exception);
    }

    /**
     * Needs the activator started: getDefault gives null before start and after stop.
     */
    public static void logError(String message, Throwable exception) {
        DeploymentActivator.getDefault().getLog()
                .log(new Status(IStatus.ERROR, DeploymentActivator.PLUGIN_ID, message, exception));
    }
}
