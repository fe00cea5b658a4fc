/*
 * Supplies the icon and text for each column of the deployment table. Column 0 shows only the item
 * type's image, columns 1 to 5 show name, location, revision, date and author of an
 * IDeploymentItem, and any other column or object gives an empty cell.
 */
package com.lorvidor.development.deploy.views;

import com.lorvidor.development.deploy.model.IDeploymentItem;

import org.apache.commons.lang.time.DateFormatUtils;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

class DeploymentViewLabelProvider extends LabelProvider implements ITableLabelProvider
{

	public String getColumnText(Object obj, int index)
	{
		switch (index)
		{
		case 0:
			return "";
		// Unlike the other columns, a non-item object still shows here through its toString.
		case 1:
			if (obj instanceof IDeploymentItem)
				return ((IDeploymentItem) obj).getName();
			else if (obj != null)
				return obj.toString();
			else
				return "";
		case 2:
			if (obj instanceof IDeploymentItem)
				return ((IDeploymentItem) obj).getLocation();
			else
				return "";
		case 3:
			// Any exception in revision, date or author, such as a null revision, becomes an empty
			// cell instead of breaking the row.
			try
			{
				if (!(obj instanceof IDeploymentItem))
					return "";
				return ((IDeploymentItem) obj).getRevision().toString();
			} catch (Exception e)
			{
				return "";
			}
		case 4:
			try
			{
				if (!(obj instanceof IDeploymentItem))
					return "";
				// Zero-padded, 24-hour format, so a time of seven past three in the afternoon
				// shows as 15:07:00.
				return DateFormatUtils.format(((IDeploymentItem) obj).getDate(),
						"yyyy-MM-dd HH:mm:ss");
			} catch (Exception e)
			{
				return "";
			}
		case 5:
			try
			{
				if (!(obj instanceof IDeploymentItem))
					return "";
				return ((IDeploymentItem) obj).getAuthor();
			} catch (Exception e)
			{
				return "";
			}
		default:
			return "";
		}
	}

	public Image getColumnImage(Object obj, int index)
	{
		if (index == 0 && obj instanceof IDeploymentItem)
			return ((IDeploymentItem) obj).getType().getImage();
		else
			return null;
	}
}
