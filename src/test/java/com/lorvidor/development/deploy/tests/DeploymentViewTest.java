/*
 * Exercises the Deployment view in the running workbench. The table follows the manager's list and
 * task, and a double-click opens the file. The name filter hides rows, and its pattern survives
 * closing the view. The compare and open-revision commands show SVN contents. Dialogs are answered
 * through the fixture, and editors that open asynchronously are awaited with waitUntil.
 */
package com.lorvidor.development.deploy.tests;

import static com.lorvidor.development.deploy.tests.Fixture.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.lorvidor.development.deploy.views.DeploymentView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

public class DeploymentViewTest {
    private static int filter(DeploymentView view, String pattern) {
        // The answer must be armed before the action runs, because the action opens a modal input
        // dialog. The action is taken as the first item of the view's pull-down menu, where
        // createPartControl adds it.
        answer("Deployment View Filter", pattern);
        ((ActionContributionItem) view.getViewSite().getActionBars().getMenuManager().getItems()[0]).getAction().run();
        return viewer(view).getTable().getItemCount();
    }

    private static String text(Object element) throws Exception {
        // Reads a compare side's whole content as UTF-8, the encoding the fixture wrote it in.
        return new String(((IStreamContentAccessor) element).getContents().readAllBytes(), UTF_8);
    }

    @Test
    public void viewFollowsChangesAndOpensAnItemOnDoubleClick() throws Exception {
        open("DEP-2");
        DeploymentView view = showView();
        assertEquals("JIRA Task: DEP-2", view.getContentDescription());
        IFile file = file("doc/l.txt");
        MANAGER.addDeployment(new Object[] { file });
        Table table = viewer(view).getTable();
        TableItem row = table.getItem(0);
        // Columns 1, 2, 3 and 5 are the name, repository URL, revision and author.
        assertEquals(List.of("l.txt", url(file), "1", "tester"), List.of(row.getText(1), row.getText(2), row.getText(3), row.getText(5)));
        // The date is matched only by its shape because the commit time varies. The first column
        // must carry an image.
        assertTrue(row.getText(4).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") && row.getImage(0) != null);
        viewer(view).setSelection(new StructuredSelection(item(file)));
        // The viewer treats SWT.DefaultSelection as a double-click, so this fires the open
        // listener for the selected row.
        table.notifyListeners(SWT.DefaultSelection, new Event());
        assertEquals(file, page().getActiveEditor().getEditorInput().getAdapter(IFile.class));
        MANAGER.removeDeployment(new Object[] { file });
        assertEquals(0, table.getItemCount());
        // Opening another task must update the description of the view that is already open.
        open("DEP-21");
        assertEquals("JIRA Task: DEP-21", view.getContentDescription());
    }

    @Test
    public void nameFilterHidesOtherNamesAndOutlivesTheView() throws Exception {
        open("DEP-3");
        MANAGER.addDeployment(new Object[] { file("doc/m.txt"), file("doc/n.txt"), project().getFolder("doc") });
        DeploymentView view = showView();
        // Case is ignored, so ?.TXT matches m.txt and n.txt but not the folder doc, leaving 2 of 3
        // rows.
        assertEquals(2, filter(view, "?.TXT"));
        // Hiding and reshowing the view saves and restores its memento, so the new view starts
        // with the pattern applied.
        page().hideView(view);
        view = showView();
        assertEquals(2, viewer(view).getTable().getItemCount());
        // The empty pattern removes the filter, so all 3 rows show again.
        assertEquals(3, filter(view, ""));
    }

    @Test
    public void compareOpensTheWorkingFileAgainstTheItemRevision() throws Exception {
        open("DEP-11");
        IFile file = file("doc/o.txt");
        MANAGER.addDeployment(new Object[] { file });
        // After this commit and the following edit, the working text, the committed head and the
        // item's revision all differ.
        commit(file, "o second\n");
        edit(file, "o edited\n");
        try {
            // The item was added at the first revision, so the right side must hold the first text
            // rather than the committed second one.
            execute("compareSvn", item(file));
            // The compare editor opens asynchronously. Waiting keeps the test from reading an
            // earlier active editor.
            waitUntil(() -> page().getActiveEditor() != null && page().getActiveEditor().getEditorInput() instanceof CompareEditorInput);
            DiffNode node = (DiffNode) ((CompareEditorInput) page().getActiveEditor().getEditorInput()).getCompareResult();
            assertEquals("o edited\n", text(node.getLeft()));
            assertEquals("o first\n", text(node.getRight()));
        } finally {
            revert(file);
        }
    }

    @Test
    public void openSvnShowsEachItemAtItsRevision() throws Exception {
        open("DEP-12");
        IFile first = file("doc/p.txt");
        MANAGER.addDeployment(new Object[] { first, file("doc/q.txt") });
        // p gets a newer commit after being added, so seeing p first proves each item is read at
        // its stored revision rather than at head.
        commit(first, "p second\n");
        execute("openSvn", MANAGER.getDeployment());
        List<String> texts = new ArrayList<>();
        waitUntil(() -> {
            texts.clear();
            for (IEditorReference reference : page().getEditorReferences()) {
                IEditorPart part = reference.getEditor(true);
                // Only read-only text editors on storage inputs are counted. These are the
                // revision contents, not workspace files.
                if (part instanceof ITextEditor && part.getEditorInput() instanceof IStorageEditorInput && !((ITextEditor) part).isEditable()) {
                    texts.add(((ITextEditor) part).getDocumentProvider().getDocument(part.getEditorInput()).get());
                }
            }
            return texts.size() == 2;
        });
        assertTrue(texts.toString(), texts.containsAll(List.of("p first\n", "q first\n")));
    }
}
