/*
 * A saved view of a Grid, with a description, an owner, a shared flag and an auto-load flag. The
 * columns, misc filter and filters are held as plain Object, so their real types depend on the
 * code that writes and reads them, and nothing here checks those types.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.DescriptionObject;
import java.util.ArrayList;

import obvatia.bl.PersistentObjectDesc;

public class GridView extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public GridView() {
		super();
	}

	public GridView(long id) {
		this();
		setID(id);
	}

	private Grid grid;
	/**
	 * shared and ownerUser are separate fields; nothing here ties one to the other.
	 */
	private boolean shared;
	private SysUserProfile ownerUser;
	/**
	 * A plain flag, false for a new view until set.
	 */
	private boolean autoLoadAllRows;
	private Object viewColumns;
	private Object viewMiscFilter;
	private Object viewFilters;

	public Grid getGrid() {
		return grid;
	}

	public void setGrid(Grid grid) {
		this.grid = grid;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public SysUserProfile getOwnerUser() {
		return ownerUser;
	}

	public void setOwnerUser(SysUserProfile ownerUser) {
		this.ownerUser = ownerUser;
	}

	public boolean isAutoLoadAllRows() {
		return autoLoadAllRows;
	}

	public void setAutoLoadAllRows(boolean autoLoadAllRows) {
		this.autoLoadAllRows = autoLoadAllRows;
	}

	public Object getViewColumns() {
		return viewColumns;
	}

	public void setViewColumns(Object viewColumns) {
		this.viewColumns = viewColumns;
	}

	public Object getViewMiscFilter() {
		return viewMiscFilter;
	}

	public void setViewMiscFilter(Object viewMiscFilter) {
		this.viewMiscFilter = viewMiscFilter;
	}

	public Object getViewFilters() {
		return viewFilters;
	}

	public void setViewFilters(Object viewFilters) {
		this.viewFilters = viewFilters;
	}

}
