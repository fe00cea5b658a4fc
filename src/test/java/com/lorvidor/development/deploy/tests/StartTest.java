/*
 * Workbench tests of three things: the plug-in's startup, persistence of the deployment list
 * across a bundle restart, and the svn status words SvnUtil reports. They share Fixture's MANAGER
 * and helpers (open, file, set, edit, revert). Any test that swaps the DeploymentManager singleton
 * or edits a file restores it in a finally block, because later tests in the same run reuse that
 * state.
 */
package com.lorvidor.development.deploy.tests;

import static com.lorvidor.development.deploy.tests.Fixture.*;
import static org.junit.Assert.*;

import com.lorvidor.development.deploy.DeploymentActivator;
import com.lorvidor.development.deploy.StartupClass;
import com.lorvidor.development.deploy.model.DeploymentManager;
import com.lorvidor.development.deploy.model.IDeploymentItem;
import com.lorvidor.development.deploy.tests.harness.UITestApplication;
import com.lorvidor.development.deploy.util.SvnUtil;

import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.team.svn.core.resource.ILocalResource;
import org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class StartTest {
    @Test
    public void startupActivatesBundleAndViewShowsItsColumns() throws Exception {
        // ACTIVE_AT_START is filled before any test class loads. A hit there shows the platform
        // started the bundle, not the loading of this test.
        assertTrue(UITestApplication.ACTIVE_AT_START.contains(DeploymentActivator.PLUGIN_ID));
        assertTrue(Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup"))
                .anyMatch(e -> StartupClass.class.getName().equals(e.getAttribute("class"))));
        Table table = viewer(showView()).getTable();
        // The first column has an empty header, hence the leading empty entry in the expected
        // text.
        assertEquals("[, Name, Location, Revision, Date, Author]",
                Arrays.toString(Arrays.stream(table.getColumns()).map(TableColumn::getText).toArray()));
    }

    @Test
    public void stopSavesTheListAndTheNextStartReadsItBack() throws Exception {
        open("DEP-8");
        IFile file = file("doc/a.txt");
        MANAGER.addDeployment(new Object[] { file });
        Bundle bundle = FrameworkUtil.getBundle(DeploymentManager.class);
        java.io.File state = DeploymentActivator.getDefault().getStateLocation().append("deploymentItems.xml").toFile();
        // Stopping the bundle writes deploymentItems.xml into the state location, and the file is
        // read right after the restart. A missing or empty file would fail the assertion below.
        bundle.stop();
        bundle.start();
        String xml = Files.readString(state.toPath());
        assertTrue(xml, xml.contains("JiraTask=\"DEP-8\"") && xml.contains("Info=\"/melon-www-web/doc/a.txt\""));
        try {
            set(DeploymentManager.class, "manager", null);
            IDeploymentItem[] items = DeploymentManager.getManager().getDeployment();
            assertEquals("DEP-8", DeploymentManager.getManager().getJiraTask());
            assertEquals(1, items.length);
            assertTrue(items[0].isDeploymentFor(file));
            set(DeploymentManager.class, "manager", null);
            DeploymentManager.getManager().setJiraTask("DEP-81");
            assertEquals("DEP-81", DeploymentManager.getManager().getJiraTask());
        } finally {
            set(DeploymentManager.class, "manager", MANAGER);
        }
    }

    @Test
    public void svnReportsCommittedAndEditedResources() throws Exception {
        IFile file = file("doc/b.txt");
        ILocalResource local = SVNRemoteStorage.instance().asLocalResource(file);
        assertEquals("Normal", SvnUtil.getStatus(local));
        assertEquals(1, local.getRevision());
        assertEquals("tester", local.getAuthor());
        assertTrue(url(file).endsWith("/repo/melon-www-web/doc/b.txt"));
        // A committed, unchanged file leaves its parent folder "Normal" too.
        assertEquals("Normal", SvnUtil.getStatus(SVNRemoteStorage.instance().asLocalResource(file.getParent())));
        edit(file, "edited\n");
        try {
            assertEquals("Modified", SvnUtil.getStatus(SVNRemoteStorage.instance().asLocalResource(file)));
            // A local edit to a file also marks its parent folder "Modified".
            assertEquals("Modified", SvnUtil.getStatus(SVNRemoteStorage.instance().asLocalResource(file.getParent())));
        } finally {
            // Reverting in finally keeps doc/b.txt "Normal" for other tests, even if an assertion
            // above fails.
            revert(file);
        }
    }
}
