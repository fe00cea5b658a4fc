/*
 * For each selected workbench resource or Java element with a static-resource file extension,
 * looks up its SVN repository URL. It then queries the static deploy table for the rows at that
 * URL with the highest revision. The hash path, revision and author of the first such row go to
 * the plugin console, or a "not exists" line if no row matches. Each qualifying element gets its
 * own connection, which is opened and closed inside the loop. An exception inside the try is
 * printed, and the loop moves on to the next element.
 */
package com.lorvidor.development.deploy.handlers;

import com.lorvidor.development.deploy.DeploymentActivator;
import com.lorvidor.development.deploy.model.DeploymentManager;
import com.lorvidor.development.deploy.propertyTester.DeploymentTester;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.team.svn.core.resource.IRepositoryResource;
import org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage;
import org.eclipse.ui.handlers.HandlerUtil;

public class SearchLastHashPathOfStaticResourceHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        ISelection sel = HandlerUtil.getCurrentSelection(event);
        
        // Selections that are not structured, such as a text selection, do nothing here.
        if(sel instanceof IStructuredSelection) {
            Object[] sels = ((IStructuredSelection)sel).toArray();
            
            for(int i = 0; i < sels.length; i++) {
                // Reset for each element, so an element of neither kind yields null and never
                // reuses the previous element's resource.
                IResource source = null;
                
                if(sels[i] instanceof IResource) {
                    source = (IResource)sels[i];
                } else if(sels[i] instanceof IJavaElement) {
                    // IJavaElement인 경우 IResource로 변환 
                    source = ((IJavaElement)sels[i]).getResource();
                }
                
                // Anything without a resource has no extension, so it is skipped.
                String ext = source == null ? null : source.getFileExtension();
                if(DeploymentTester.isStaticResource(ext)) {
                    IRepositoryResource repoRes = SVNRemoteStorage.instance().asRepositoryResource(source);
                    // The repository URL, not the workspace path, is what the query matches
                    // against PATH.
                    String remotePath = repoRes.getUrl();
                    
                    // DB 체크 
                    Connection conn = null;
                    PreparedStatement validPs = null;
                    ResultSet rs = null;
                    try {
                        conn = DeploymentManager.getDBConn();
                        
                        // 기존에 등록된 소스재원의 최신 revision hash 경로 조회 
                        validPs = conn.prepareStatement("SELECT HASH_PATH, REVISION, AUTHOR FROM MELON_STATIC_DEPLOY_ITEMS" +
                                " WHERE PATH = ? AND REVISION = (SELECT MAX(REVISION) FROM MELON_STATIC_DEPLOY_ITEMS WHERE PATH = ?)");
                        // The same URL is bound twice, once for the outer filter and once for the
                        // MAX subquery. For example, with revisions 12 and 15 stored for a path,
                        // only the row with 15 is printed.
                        validPs.setString(1, remotePath);
                        validPs.setString(2, remotePath);
                        rs = validPs.executeQuery();
                        
                        // 기존에 등록된 소스재원이 있을 경우 이를 로그로 남긴다.  
                        if(rs.next()) {
                            String hashPath = rs.getString(1);
                            // getLong gives 0 when REVISION is SQL NULL.
                            Long revision = rs.getLong(2);
                            String author = rs.getString(3);
                            
                            DeploymentActivator.consolePrintln("Hash exists:\t" + hashPath + "\t" + source.getFullPath() + ", revision: " + revision + ", author: " + author);
                        } else {
                            // 기존에 등록된 소스재원이 없을 경우 
                            DeploymentActivator.consolePrintln("Hash not exists:\t" + source.getFullPath());
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closed in reverse order of opening, and each close failure is ignored so
                        // the later closes still run.
                        if(rs != null) {try {rs.close();}catch(SQLException se) {}}
                        if(validPs != null) {try {validPs.close();}catch(SQLException se) {}}
                        if(conn != null) {try {conn.close();}catch(SQLException se) {}}
                    }
                }
            }
        }
        
        return null;
    }
    
    
}
