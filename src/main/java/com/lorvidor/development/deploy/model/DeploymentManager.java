package com.lorvidor.development.deploy.model;

import com.lorvidor.development.deploy.DeploymentActivator;
import com.lorvidor.development.deploy.DeploymentLog;
import com.lorvidor.development.deploy.util.ExceptionUtils;
import com.lorvidor.development.jira.support.JiraUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;

/**
 * The deployment manager is responsible for holding the current lists of deployment
 * items to be deployed.
 */
public class DeploymentManager {
    private static DeploymentManager manager;

    private static final String TAG_DEPLOYMENT_ITEMS = "DeploymentItems"; //$NON-NLS-1$
    private static final String TAG_DEPLOYMENT_ITEM = "DeploymentItem"; //$NON-NLS-1$
    private static final String TAG_JIRA_TASK = "JiraTask"; //$NON-NLS-1$
    private static final String TAG_TYPEID = "TypeId"; //$NON-NLS-1$
    private static final String TAG_INFO = "Info"; //$NON-NLS-1$

    private String jiraTask;
    /**
     * This stays null until the first loadDeployment. An equal item can be held only once.
     */
    private Collection<IDeploymentItem> deploymentItems;        // 배포할 Deployment Item list
    private List<DeploymentManagerListener> listeners = new ArrayList<DeploymentManagerListener>();
    
    /**
     * These are items removed since the last saveDeploymentDb. Their rows are deleted from the
     * database on the next save, and the list is cleared after commit or in setJiraTask.
     */
    private List<IDeploymentItem> deleteItems = new ArrayList<IDeploymentItem>();
    
    private DeploymentManager() { }
    
    /**
     * Singleton convenience method.
     * @return the deployment manager.
     */
    public static DeploymentManager getManager() {
        if (manager == null) {
            manager = new DeploymentManager();
        }
        return manager;
    }
    
    /**
     * 현재 Deployment 대상인 item list를 return  
     * @return an array of deployment items to be deployed.
     */
    public IDeploymentItem[] getDeployment() {
        // On first access the items are loaded lazily from the plugin state file.
        if (deploymentItems == null) {
            loadDeployment();
        }
        if(jiraTask == null) {
            deploymentItems.toArray(new IDeploymentItem[0]);
        }
        return deploymentItems.toArray(new IDeploymentItem[deploymentItems.size()]);
    }
    
    /**
     * 배포 대상 item을 목록에 추가  
     * @param objects an array of resources to be included in deployment.
     */
    public void addDeployment(Object[] objects) {
        if (objects == null) { return; }
        // Adding items requires a JIRA task; without one ExceptionUtils is called to raise an
        // IllegalStateException.
        if(jiraTask == null) {
            // JIRA Task가 입력되어 있지 않은 경우 Exception 처리  
            ExceptionUtils.throwIllegalStateException("Please select a JIRA Task.");
        }
        if (deploymentItems == null) {
            loadDeployment();
        }
        Collection<IDeploymentItem> removeItems = new HashSet<IDeploymentItem>(objects.length);
        Collection<IDeploymentItem> items = new HashSet<IDeploymentItem>(objects.length);
        for (int i = 0; i < objects.length; i++) {
            // 기존에 동일 경로의 아이템이 존재하는지 여부 
            IDeploymentItem item = existingDeploymentFor(objects[i]);
            
            // 동일경로의 아이템이 존재하지 않는 경우 신규 작업 아이템 추가
            if (item == null) {
                // 대상 Object에 대한 신규에 Deployment Item 생성
                item = newDeploymentFor(objects[i]);
                // add returns false for an item already present, so such an item is not reported
                // as added.
                if (item != null && deploymentItems.add(item)) {
                    items.add(item);
                }
            } else {
                // 현재 revision의 deploy item 생성  
                IDeploymentItem updateItem = newDeploymentFor(objects[i]);
                
                // An existing item is replaced only when the workspace now gives a strictly higher
                // revision. For example, stored 120 and current 125 means it is replaced; current
                // 120 leaves it unchanged.
                if(updateItem != null && item.getRevision() < updateItem.getRevision()) {
                    // 이전 revision deploy item 삭제
                    if(deploymentItems.remove(item)) {
                        removeItems.add(item);
                        
                        // 새로운 리비젼의 deploy item 추가  
                        deploymentItems.add(updateItem);
                        items.add(updateItem);
                    }
                }
            }
        }
        // 배포 대상 아이템이 추가 되었을 경우 listener들에게 이벤트 발생 
        if (items.size() > 0) {
            IDeploymentItem[] added = items.toArray(new IDeploymentItem[items.size()]);
            IDeploymentItem[] removed = removeItems.toArray(new IDeploymentItem[removeItems.size()]);
            fireDeploymentChanged(added, removed);
        }
    }
    
    /**
     * 배포 대상 아이템 목록으로 부터 제거 
     * @param objects an array of objects that are to have their associated 
     * deployment object removed from deployment.
     */
    public void removeDeployment(Object[] objects) {
        // Without a JIRA task, removal does nothing.
        if (objects != null && jiraTask != null) {
            if (deploymentItems == null) {
                loadDeployment();
            }
            Collection<IDeploymentItem> items = new HashSet<IDeploymentItem>(objects.length);
            for (int i = 0; i < objects.length; i++) {
                // 기존에 등록된 아이템인지 확인  
                IDeploymentItem item = existingDeploymentFor(objects[i]);
                
                // 등록된 아이템이 존재할 경우 목록에서 제거 
                if (item != null && deploymentItems.remove(item)) {
                    // 제거된 아이템을 별도의 collection에 담아 둔다.  
                    items.add(item);
                    
                    // 삭제된 deploy item은 별도의 리스트에 보관하여 삭제 대상을 식별할수 있도록 한다.  
                    deleteItems.add(item);
                }
            }
            // 등록된 아이템이 삭제된 경우 listener들에게 이벤트 발생 
            if (items.size() > 0) {
                IDeploymentItem[] removed = items.toArray(new IDeploymentItem[items.size()]);
                fireDeploymentChanged(IDeploymentItem.NONE, removed);
            }
        }
    }
    
    /**
     * 대상 Object에 대한 신규에 Deployment Item 생성
     * @param object an object that is used to determine the deployment 
     * item to use for deployment.
     * @return deployment object associated with the specified object
     */
    public IDeploymentItem newDeploymentFor(Object object) {
        // Deployment Item 형태 별로 Deployment Item 생성 여부 검사 (WBFile, WBFolder 2개만 해당)
        DeploymentItemType[] types = DeploymentItemType.getTypes();
        for (int i = 0; i < types.length; i++) {
            IDeploymentItem item = types[i].newDeployment(object);  // 해당 Deployment Item Type이 아닌 경우 null  
            if (item != null) {
                return item;
            }
        }
        return null;
    }
    
    /**
     * 기존에 등록된 아이템인지 확인  
     * @param object an object to find the associated deployment object
     * for
     * @return the associated deployment object for the specified object,
     * or null if there is none.
     */
    private IDeploymentItem existingDeploymentFor(Object object) {
        if (object == null) return null;
        // An IDeploymentItem passed in is returned as it is, even if it is not in the set. The
        // caller's remove() result decides whether anything changes.
        if (object instanceof IDeploymentItem) {
            return (IDeploymentItem)object;
        } else {
            // This is a linear scan, and the first item whose isDeploymentFor matches is returned.
            Iterator<IDeploymentItem> iter = deploymentItems.iterator();
            IDeploymentItem item;
            while (iter.hasNext()) {
                item = iter.next();
                if (item.isDeploymentFor(object)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * 기존에 등록된 아이템인지 확인  
     * @param iter an iterator on objects that are needed to find 
     * the associated deployment objects for.
     * @return an array of deployment objects for the specified objects.
     * The array may be smaller than the number of objects in the iterator, or empty.
     */
    public IDeploymentItem[] existingDeploymentFor(Iterator<?> iter) {
        // Objects with no matching item are skipped, so the result can be shorter than the input.
        List<IDeploymentItem> result = new ArrayList<IDeploymentItem>(10);
        while (iter.hasNext()) {
            IDeploymentItem item = existingDeploymentFor(iter.next());
            if (item != null) {
                result.add(item);
            }
        }
        return result.toArray(new IDeploymentItem[result.size()]);
    }
    
    /**
     * Add a deployment listener
     * @param listener a listener that will be notified of deployment events
     */
    public void addDeploymentManagerListener(DeploymentManagerListener listener) {
        // A second registration of the same listener is ignored, so each listener is notified once
        // per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    /**
     * Remove a deployment listener   
     * @param listener a deployment that will no longer be notified of 
     * deployment events.
     */
    public void removeDeploymentManagerListener(DeploymentManagerListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * 배포 대상 아이템 리스트가 변경된 경우 listener들에게 이벤트 send 
     * @param itemsAdded an array of deployment resources that were added
     * to the deployment cache
     * @param itemsRemoved an array of deployment resources that were 
     * removed from the deployment cache
     */
    private void fireDeploymentChanged(IDeploymentItem[] itemsAdded, IDeploymentItem[] itemsRemoved) {
        DeploymentManagerEvent event = new DeploymentManagerEvent(this, itemsAdded, itemsRemoved);
        // Listeners are called synchronously in registration order. They must not add or remove
        // listeners from inside deploymentChanged while this iterator is open.
        Iterator<DeploymentManagerListener> iter = listeners.iterator();
        while (iter.hasNext()) {
            iter.next().deploymentChanged(event);
        }
    }

    /**
     * 기존 등록되어 있는 deploy items loading  
     */
    private void loadDeployment() {
        // The set is created before reading, so a missing or unreadable file leaves it empty
        // rather than null.
        deploymentItems = new HashSet<IDeploymentItem>(20);
        FileReader reader = null;
        try {
            reader = new FileReader(getDeploymentFile());
            loadDeployment(XMLMemento.createReadRoot(reader));
        } catch (FileNotFoundException e) {
            // File에서 로딩시 파일이 존재 하지 않는 경우
        } catch (Exception e) {
            // Error 로그 남김
            DeploymentLog.logError(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    DeploymentLog.logError(e);
                }
            }
        }
    }

    /**
     * 신규 deploy item 객체 생성  
     * @param memento the memento to restore values out of
     */
    private void loadDeployment(XMLMemento memento) {
        // The JIRA task is restored from the file too, and stays null if the attribute is absent.
        jiraTask = memento.getString(TAG_JIRA_TASK);
        IMemento[] children = memento.getChildren(TAG_DEPLOYMENT_ITEM);
        for (int i = 0; i < children.length; i++) {
            // Entries that yield no item are dropped.
            IDeploymentItem item = newDeploymentFor(children[i].getString(TAG_TYPEID), children[i].getString(TAG_INFO));
            if (item != null) {
                deploymentItems.add(item);
            }
        }
    }

    /**
     * Deploy Item 형태 별로 저장된 정보로부터 deploy item 생성  
     * @param typeID the id of the DeploymentItemType to create
     * @param info the information from which the deployment item was
     * originally created
     * @return the deployment item created from the id and info inputs
     */
    public IDeploymentItem newDeploymentFor(String typeID, String info) {
        DeploymentItemType[] types = DeploymentItemType.getTypes();
        for (int i = 0; i < types.length; i++) {
            // Type ids are compared exactly; an unknown id returns null.
            if (types[i].getId().equals(typeID)) {
                return types[i].loadDeployment(info);
            }
        }
        return null;
    }

    /**
     * 수정된 deploy items 저장(local)  
     */
    public void saveDeployment() {
        // Nothing is written without a JIRA task, so the file keeps its earlier content.
        if (jiraTask != null) {
            if (deploymentItems == null) return;
            XMLMemento memento = XMLMemento.createWriteRoot(TAG_DEPLOYMENT_ITEMS);
            saveDeployment(memento);
            FileWriter writer = null;
            try {
                writer = new FileWriter(getDeploymentFile());
                memento.save(writer);
            } catch (IOException e) {
                DeploymentLog.logError(e);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        DeploymentLog.logError(e);
                    }
                }
            }
        }
    }

    /**
     * 메모리를 XML로 변환  
     * @param memento the memento to save the deployment manager to
     */
    private void saveDeployment(XMLMemento memento) {
        memento.putString(TAG_JIRA_TASK, jiraTask);
        Iterator<IDeploymentItem> iter = deploymentItems.iterator();
        while (iter.hasNext()) {
        	IDeploymentItem item = iter.next();
            IMemento child = memento.createChild(TAG_DEPLOYMENT_ITEM);
            // TypeId and Info are the pair newDeploymentFor(String, String) reads back on load.
            child.putString(TAG_TYPEID, item.getType().getId()); 
            child.putString(TAG_INFO, item.getInfo());
        }
    }
    
    /**
     * deploy item 저장 파일의 plugin state 위치를 반환한다.  
     * @return the file that contains the current state of the deployment manager
     */
    private File getDeploymentFile() {
        return DeploymentActivator.getDefault().getStateLocation().append("deploymentItems.xml").toFile(); //$NON-NLS-1$
    }
    
    /**
     * JIRA Task 반환  
     * @return the jira task associated with this deployment.
     */
    public String getJiraTask() {
        if (jiraTask != null) {
            return jiraTask;
        } else {
            // Callers receive an empty string instead of null when no task is set.
            return ""; //$NON-NLS-1$
        }
    }
    
    /**
     * JIRA Task ID 지정 및 해당 JIRA Task ID로 등록된 개발 Item을 조회하여 
     * Deploy Item에 등록해 준다.  
     * JIRA task가 입력 되면 이에 해당하는 deploy item이 반환 된다.
     * @param jiraTask a jira task that is to be associated with this deployment.
     */
    public void setJiraTask(String jiraTask) {
        // The task id is checked before any database access.
        if(!JiraUtil.isDevTask(jiraTask)) {
            ExceptionUtils.throwIllegalArgumentException(jiraTask + " is not a deployment task of JIRA. Please enter a deployment task.");
        }
        
        // 개발서버에 해당 Task를 통해 이미 입력된 개발자 작업 ITEM을 조회한다.  
        Set<IDeploymentItem> newDeploymentItems = new HashSet<IDeploymentItem>(20);
        Connection conn = null;
        try{
            conn = getDBConn();
            
            PreparedStatement ps = conn.prepareStatement("SELECT REVISION, REMOTE_PATH, LOCAL_PATH, AUTHOR, LAST_MOD_DATE, TYPE FROM MELON_DEPLOY_ITEMS WHERE JIRA_TASK = ?");
            ps.setString(1, jiraTask);
            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                // LOCAL_PATH holds the serialized info that saveDeploymentDb wrote from getInfo(),
                // so it can be restored through the item type.
                IDeploymentItem item = newDeploymentFor(rs.getString("TYPE"), rs.getString("LOCAL_PATH"));
                if (item != null) {
                    item.setRevision(rs.getLong("REVISION"));
                    item.setAuthor(rs.getString("AUTHOR"));
                    // LAST_MOD_DATE is read back as epoch milliseconds, matching the Timestamp
                    // written from getDate().
                    item.setDate(rs.getTimestamp("LAST_MOD_DATE").getTime());
                    newDeploymentItems.add(item);
                } else {
                    // 데이터상에는 있으나 로컬에서 해당 Item를 찾을 수 없다.
                    ExceptionUtils.throwIllegalStateException("Could not detecte a resource: " + rs.getString("LOCAL_PATH"));
                }
            }
            
            rs.close();
            ps.close();
        } catch (SQLException e) {
            ExceptionUtils.throwIllegalStateException("Could not connect the development database. Please check the 203.0.113.20 DB server.");
        } finally {
            // The connection is closed here only; after an error this also closes its statement
            // and result set.
            if (conn != null) {try {conn.close();} catch(SQLException se) {}}
        }

        // The current items are captured before clearing, so the event can report them as removed.
        IDeploymentItem[] orgItems = getDeployment();
        // The task is set only once its rows are read, and after the lazy load in getDeployment,
        // which would otherwise replace it with the task of the state file.
        this.jiraTask = jiraTask;
        // removeAllDeployment also fills deleteItems and fires a removal event. deleteItems is
        // cleared right afterwards so those rows are not deleted on the next save.
        removeAllDeployment();
        deploymentItems = newDeploymentItems;
        deleteItems.clear();
        
        // 개발서버 등록 아이템을 Deploy Item에 추가하였음을 Listener 들에게 알린다.
        fireDeploymentChanged(getDeployment(), orgItems);
    }

    /**
     * Deployment 대상 아이템 제거 
     */
    public void removeAllDeployment() {
        removeDeployment(deploymentItems.toArray());
    }

    /**
     * 개발서버에서 개발자 작업 item 정보를 사용하기 위해 connection 생성 
     * @return 개발서버 DB connection
     * @throws SQLException DB 연결에 실패한 경우
     */
    public static Connection getDBConn() throws SQLException {
        try {
            // This loads the MySQL JDBC driver. A failure is only logged, and getConnection then
            // fails with SQLException.
            Class.forName("com.mysql.jdbc.Driver").newInstance(); 
        } catch (Exception e) { 
            DeploymentLog.logError(e); 
        }
        // Each call opens a new connection, which the caller must close.
        return DriverManager.getConnection(System.getProperty("deploy.db.url", "jdbc:mysql://203.0.113.10:3306/deploy"),
                System.getProperty("deploy.db.user", "deploy"), System.getProperty("deploy.db.password", "<DB_PASSWORD>"));
    }
    
    /**
     * Deployment Item 을 개발서버에 저장한다.  
     * 신규 등록: Deployment Item을 신규로 등록       
     * 재 등록: 기존 Deployment Item을 삭제하고 더 높은 revision으로 새로 등록  
     */
    public void saveDeploymentDb() {
        Iterator<IDeploymentItem> iter = deploymentItems.iterator();
        Connection conn = null;
        try {
            conn = getDBConn();
            // With auto-commit off, the deletes and inserts below take effect together at commit.
            conn.setAutoCommit(false);
            
            PreparedStatement validPs = conn.prepareStatement("SELECT REVISION FROM MELON_DEPLOY_ITEMS WHERE JIRA_TASK = ? AND REMOTE_PATH = ?");
            PreparedStatement ps = conn.prepareStatement("INSERT INTO MELON_DEPLOY_ITEMS (JIRA_TASK, REVISION, REMOTE_PATH, LOCAL_PATH, AUTHOR, LAST_MOD_DATE, TYPE) " +
                    " VALUES(?, ?, ?, ?, ?, ?, ?)");
            PreparedStatement deletePs = conn.prepareStatement("DELETE FROM MELON_DEPLOY_ITEMS WHERE JIRA_TASK = ? AND REMOTE_PATH = ?");
            
            // 삭제된 아이템 처리 
            for(int i = 0; i < deleteItems.size(); i++) {
                IDeploymentItem item = deleteItems.get(i);
                deletePs.setString(1, jiraTask);
                deletePs.setString(2, item.getRemoteLocation());
                deletePs.executeUpdate();
            }
            
            // 신규로 추가된 아이템 처리 
            while (iter.hasNext()) {
            	IDeploymentItem item = iter.next();
                
                // 기존에 등록된 Remote Path를 조회 한다.  
                validPs.setString(1, jiraTask);
                validPs.setString(2, item.getRemoteLocation());
                ResultSet rs = validPs.executeQuery();
                
                // 기존에 JIRA Task ID로 동일 REMOTE_PATH가 등록되어 있을 경우 새로 등록하려는 리비전이 낮거나 같으면 등록하지 않고 넘어간다.
                if(rs.next()) {
                    Long revision = rs.getLong(1);
                    // A row with an equal or higher revision is kept. For example, with the
                    // database at 130, local 128 is skipped and local 135 replaces the row.
                    if(revision >= item.getRevision()) {
                        continue;
                    } else {
                        // 기존 아이템을 삭제한다.  
                        deletePs.setString(1, jiraTask);
                        deletePs.setString(2, item.getRemoteLocation());
                        deletePs.executeUpdate();
                    }
                }
                
                // REMOTE_PATH를 신규로 등록한다.  
                ps.setString(1, jiraTask);
                ps.setLong(2, item.getRevision());
                ps.setString(3, item.getRemoteLocation());
                // LOCAL_PATH stores getInfo() so that setJiraTask can rebuild the item from it.
                ps.setString(4, item.getInfo());
                ps.setString(5, item.getAuthor());
                ps.setTimestamp(6, new Timestamp(item.getDate()));
                ps.setString(7, item.getType().getId());
                ps.executeUpdate();
            }
            
            ps.close();
            validPs.close();
            deletePs.close();
            conn.commit();
            conn.close();
            // deleteItems is cleared only after a successful commit; after a failure it is kept
            // for the next save.
            deleteItems.clear();
        } catch (Exception e) {
            DeploymentLog.logError(e);
            // Nothing of this save is kept, and the items stay as they are in memory, unsaved.
            if (conn != null) {try {conn.rollback(); conn.close();} catch(SQLException se) {}}
            ExceptionUtils.throwIllegalStateException("Could not save the deployment items: " + e.getMessage());
        }
        // After a save the items are reloaded from the database, so memory then reflects what is
        // stored for this task.
        setJiraTask(this.jiraTask);
    }
}
