package com.lorvidor.development.deploy;

import com.lorvidor.development.deploy.model.DeploymentManager;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator: it gives the plug-in's state location and console, and on stop saves the
 * deployment list to the state file.
 */
public class DeploymentActivator extends AbstractUIPlugin {
    public static final String PLUGIN_ID = "com.lorvidor.development.deploy"; //$NON-NLS-1$

    private static DeploymentActivator plugin;
    private static MessageConsoleStream console;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // getDefault gives this instance only between start and stop; before start and after stop
        // it gives null.
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // The list is saved while plugin is still set, since getDefault gives null once it is
        // cleared below.
        DeploymentManager.getManager().saveDeployment();
        plugin = null;
        super.stop(context);
    }

    public static DeploymentActivator getDefault() {
        return plugin;
    }

    /**
     * Prints a line on the plug-in's console ("Deployment" in the Console view), from any thread.
     */
    public static synchronized void consolePrintln(String message) {
        // The console is made and registered on the first message only; later messages reuse its
        // stream. synchronized keeps two threads from making two consoles.
        if (console == null) {
            MessageConsole messageConsole = new MessageConsole("Deployment", null);
            ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { messageConsole });
            console = messageConsole.newMessageStream();
        }
        // The Console view is brought up on every message, not only the first.
        ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console.getConsole());
        console.println(message);
    }
}
