/*
 * Checks the three property-tester values that decide menu visibility against file type, SVN state
 * and list membership. A plain committed file or folder tests as not yet deployed, while script
 * and style files test as static. Once listed, each loses its not-listed value, and a newer commit
 * makes a listed file addable again. A modified file and its folder test false on all three.
 */
package com.lorvidor.development.deploy.tests;

import static com.lorvidor.development.deploy.tests.Fixture.*;
import static org.junit.Assert.*;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.junit.Test;

public class DeploymentTesterTest {
    /** notDeployment, notStaticDeployment and searchStatic. */
    private static List<Boolean> menus(Object receiver) throws Exception {
        return List.of(test("notDeployment", receiver), test("notStaticDeployment", receiver), test("searchStatic", receiver));
    }

    @Test
    public void menusFollowStateTypeAndList() throws Exception {
        open("DEP-13");
        IFile file = file("doc/j.txt"), js = file("WebContent/js/app.js"), edited = file("doc/k.txt");
        assertEquals(List.of(true, false, false), menus(file));
        assertEquals(List.of(false, true, true), menus(js));
        assertEquals(List.of(false, true, true), menus(file("WebContent/css/site.css")));
        assertEquals(List.of(true, false, false), menus(file.getParent()));
        MANAGER.addDeployment(new Object[] { file, js });
        assertEquals(List.of(false, false, false), menus(file));
        assertEquals(List.of(false, false, true), menus(js));
        commit(file, "j second\n");
        assertEquals(List.of(true, false, false), menus(file));
        edit(edited, "edited\n");
        try {
            assertEquals(List.of(false, false, false), menus(edited));
            assertEquals(List.of(false, false, false), menus(edited.getParent()));
        } finally {
            revert(edited);
        }
    }
}
