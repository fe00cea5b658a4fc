package com.lorvidor.development.deploy.model;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * There are different types of items that can be deployed.
 * This abstract class is a representation of the different deployment types.  Each type is required to
 * create a deployment item for a specific object it can handle (newDeployment()) and
 * to restore a deployment item from its serialized form (loadDeployment()).
 * 
 */
public abstract class DeploymentItemType implements Comparable<DeploymentItemType>{

    /**
     * This is read once, when the class is loaded, so the workbench must already be running at
     * that point.
     */
    private static final ISharedImages PLATFORM_IMAGES = PlatformUI.getWorkbench().getSharedImages();

    /**
     * This type handles a workbench file.
     */
    public static final DeploymentItemType WORKBENCH_FILE =  new DeploymentItemType("WBFile", "Workbench File", 1) { //$NON-NLS-1$ //$NON-NLS-2$
        public Image getImage() { return PLATFORM_IMAGES.getImage(ISharedImages.IMG_OBJ_FILE); }

        // IFile 또는 ICompilationUnit 만 처리된다.  
        public IDeploymentItem newDeployment(Object object) {
            // Only IFile and ICompilationUnit are accepted. Anything else returns null so
            // DeploymentManager.newDeploymentFor can try the next type.
            IResource file = null;
            if (object instanceof IFile) {
                file = (IFile)object;
            } else if (object instanceof ICompilationUnit) {
                IJavaElement je = (IJavaElement)object;
                // A compilation unit is mapped to its underlying resource through the IResource
                // adapter.
                file = je.getAdapter(IResource.class);
            } else {
                return null;
            }
            return DeploymentResource.createDeployment(this, file);
        }

        // Restoring goes through DeploymentResource with this type, so the restored item carries
        // the type whose id it was saved under.
        public IDeploymentItem loadDeployment(String info) {
            return DeploymentResource.loadDeployment(this, info);
        }
    };

    /**
     * This type handles a workbench folder.
     */
    public static final DeploymentItemType WORKBENCH_FOLDER = new DeploymentItemType("WBFolder", "Workbench Folder", 2) {  //$NON-NLS-1$ //$NON-NLS-2$
        public Image getImage() { return PLATFORM_IMAGES.getImage(ISharedImages.IMG_OBJ_FOLDER); }

        // IFolder 또는 IPackageFragment 만 처리된다. 
        public IDeploymentItem newDeployment(Object object) {
            // Only IFolder and IPackageFragment are accepted; any other object returns null.
            IResource folder = null;
            if (object instanceof IFolder) {
                folder = (IFolder)object;
            } else if (object instanceof IPackageFragment) {
                IJavaElement je = (IJavaElement)object;
                folder = je.getAdapter(IResource.class);
            } else {
                return null;
            }
            return DeploymentResource.createDeployment(this, folder);
        }

        public IDeploymentItem loadDeployment(String info) {
            return DeploymentResource.loadDeployment(this, info);
        }
    };

    /**
     * newDeploymentFor(Object) tries types in this order and takes the first non-null result. This
     * is also the complete set of type ids that can be restored.
     */
    private static final DeploymentItemType[] TYPES = new DeploymentItemType[] {WORKBENCH_FILE, WORKBENCH_FOLDER};
    
    /**
     * Return the collections of deployment types that are known.
     * @return an array of deployment types.
     */
    public static DeploymentItemType[] getTypes() {
        // The internal array itself is returned, so writing into it changes the known types for
        // every caller.
        return TYPES;
    }

    /**
     * Used only by compareTo, giving the order file (1) before folder (2).
     */
    private final int ordinal;
    private final String id;
    private final String printName;
    
    /**
     * The private constructor means the anonymous instances declared in this class are the only
     * types.
     */
    private DeploymentItemType(String id, String name, int ordinal) {
        this.id = id;
        this.ordinal = ordinal;
        this.printName = name;
    }
    
    /**
     * Return the unique identifier of this deployment type.  The following is a list of types
     * that are currently recognized:
     * <ul>
     * <li>WBFile - A complete file in the workbench</li>
     * <li>WBFolder - A complete folder in the workbench</li></ul>
     * @return the id of the deployment type
     */
    public String getId() { return id; }
    
    /**
     * Return a human readable name associated with this deployment type.
     * The following is a list of names that are currently recognized:
     * <ul>
     * <li>Workbench File - A complete file in the workbench</li>
     * <li>Workbench Folder - A complete folder in the workbench</li></ul>
     * @return An human readable name associated with this type.
     */
    public String getName() { return printName; }
    
    /**
     * Return an image that references this type.  The following images are recognized.
     * <ul>
     * <li>IMG_OBJ_FILE - A complete file in the workbench</li>
     * <li>IMG_OBJ_FOLDER - A complete folder in the workbench</li></ul>
     * @return an image associated with this deployment type.
     */
    public abstract Image getImage();

    /**
     * Return a new deployment item corresponding to this type for a Java Element.
     * @param object a java element to be deployed.
     * <li>- IFile or ICompilationUnit if type DeploymentItemType.WORKBENCH_FILE</li>
     * <li>- IFolder or IPackageFragment if type DeploymentItemType.WORKBENCH_FOLDER</li>
     * 
     * @return a deployment item associated with this type, or null if the object is not handled.
     */
    public abstract IDeploymentItem newDeployment(Object object);

    /**
     * Deserialize a specific deployment item.
     * @param info the serialized string to convert back to a deployment item.
     * @return a deployment item associated with this type.
     */
    public abstract IDeploymentItem loadDeployment(String info);
    
    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(DeploymentItemType other) {
        // Subtraction cannot overflow with these small positive ordinals. For example,
        // WORKBENCH_FILE compared with WORKBENCH_FOLDER gives 1 - 2 = -1.
        return this.ordinal - other.ordinal;
    }
}
