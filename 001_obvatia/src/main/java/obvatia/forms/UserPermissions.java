/*
 * An immutable holder of three permission flags. They are boxed from primitives in the constructor
 * and have no setters, so the getters never return null.
 */
package obvatia.forms;

/**
 * The backup permissions of one database user, as the DBA tool shows them: import (reading the
 * backup location), export (writing it) and access to the backup directory itself.
 */
public class UserPermissions
{
	private Boolean importPermission;
	private Boolean exportPermission;
	private Boolean directoryPermission;

	public UserPermissions(DlgDBATool owner, boolean importPermission, boolean exportPermission, boolean directoryPermission)
	{
		this.importPermission = Boolean.valueOf(importPermission);
		this.exportPermission = Boolean.valueOf(exportPermission);
		this.directoryPermission = Boolean.valueOf(directoryPermission);
	}

	public Boolean isImportPermission()
	{
		return importPermission;
	}

	public Boolean isExportPermission()
	{
		return exportPermission;
	}

	public Boolean isDirectoryPermission()
	{
		return directoryPermission;
	}
}
