/*
 * Opens each element of a structured selection in its default editor on the given page, after
 * adapting the element to an IFile.
 */
package com.lorvidor.development.deploy.util;

import com.lorvidor.development.deploy.DeploymentLog;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public class EditorUtil {
    /**
     * openEditor : open the selected file.
     */
    public static void openEditor(IWorkbenchPage page, ISelection selection)
    {
        // 不是支持的格式时不做任何操作
        if (!(selection instanceof IStructuredSelection))
        {
            // Any other kind of selection is ignored.
            return;
        }
     
        IStructuredSelection structured = (IStructuredSelection)selection;
     
        // 获得选择项的迭代
        @SuppressWarnings("rawtypes")
		Iterator iter = structured.iterator();
     
        // Elements are handled in selection order, and each one is opened before the next is
        // checked.
        while (iter.hasNext())
        {
            Object elem = iter.next();
     
            // 如果该项目不是IAdaptable不做任何处理并退出
            if (!(elem instanceof IAdaptable))
            {
                // This return ends the whole loop, so later elements stay unopened even if they
                // could be opened.
                return;
            }
     
            // 取得IAdaptable
            IAdaptable adaptable = (IAdaptable)elem;
     
            // 尝试取得对应资源文件
            IFile file = adaptable.getAdapter(IFile.class);
     
            // 如果没有取到则放弃不再继续
            if (file == null)
            {
                // The same applies here: the first element that cannot adapt to IFile stops all
                // remaining elements.
                return;
            }
     
            // 打开编辑器，失败时记录错误
            try
            {
                IDE.openEditor(page, file);
            }
            catch (PartInitException e)
            {
            	// A failed open is only logged, and the loop moves on to the next element.
            	DeploymentLog.logError("Open editor failed: " + file.toString(), e);
            }
        }
    }

}
