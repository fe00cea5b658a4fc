package com.lorvidor.development.deploy;

import org.eclipse.ui.IStartup;

/**
 * Registered as a workbench startup hook; the body is empty, so loading it only activates the
 * plugin.
 */
public class StartupClass implements IStartup
{
	/**
	 * Called after the workbench has finished being initialized.
	 */
	public void earlyStartup()
	{
	}
}
