/*
 * Shows and edits the pre wash day definitions of one business unit in an 8-column grid: the start
 * date, then seven columns read and written through getPreWashDays and setPreWashDays with the
 * column number 1 to 7. setBu must be called before loading; with no stored unit the grid is empty
 * and add does nothing. Adding a definition and every cell edit go straight to the server, without
 * a dialog.
 */
package obvatia.forms.plant;

import obvatia.bl.plant.BUPreWashDaysDefinition;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The pre wash days of the business unit per day of the week, each definition in force from its
 * start date on. A definition is added with today's start date and no days; its cells are edited
 * in the grid and stored at once.
 */
public class PreWashDaysDefinitionTable extends JABSTablePanel {

	private transient ABSResourceBundle res;

	private BusinessUnit bu;

	public PreWashDaysDefinitionTable(JABSPresentationObject parent) {
		super(false, BTN_ADD | BTN_DELETE);
		setTitle(getRes().getString("titlePreWashDays"));
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
	}

	/**
	 * Loaded on first use, and again if the transient field is null after deserialization.
	 */
	private ABSResourceBundle getRes() {
		if (res == null) {
			res = ABSResourceBundle.getBundle("BusinessUnit_Res");
		}
		return res;
	}

	/** The business unit whose definitions are shown. */
	public void setBu(BusinessUnit bu) {
		this.bu = bu;
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		if (bu == null || bu.getID() <= 0) {
			// A unit without an ID above 0 yields an empty grid instead of a server query.
			return new ArrayList();
		}
		return ProxyAppServer.getInstance().getPlantMgr().genericGetAll(conditions, BUPreWashDaysDefinition.class);
	}

	/** A new definition of the business unit, in force from today. */
	protected boolean actionsBeforeAdd() throws Exception {
		if (bu == null || bu.getID() <= 0) {
			return false;
		}
		BUPreWashDaysDefinition def = new BUPreWashDaysDefinition();
		def.setBusinessUnit(bu);
		// The start date carries the current time in its milliseconds, not only today's date.
		def.setStartDate(new Date(System.currentTimeMillis()));
		def.setID(ProxyAppServer.getInstance().getPlantMgr().genericCreate(def));
		((ABSPOTableModel) getTableModel()).addObject(def);
		displayCounter();
		refreshButtons();
		// Returns false on every path: the row is already stored and added here.
		return false;
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getPlantMgr().genericDelete(id, BUPreWashDaysDefinition.class);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	protected IABSTableModel initTableModel() {
		return new ABSPOTableModel() {
			public int getColumnCount() {
				return 8;
			}

			public String getColumnName(int column) {
				return column == 0 ? getRes().getString("colStartDate") : getRes().getString("colPreWashDay" + column);
			}

			public Class getColumnClass(int column) {
				return column == 0 ? Date.class : Integer.class;
			}

			public boolean isCellEditable(int row, int column) {
				// Every cell, the start date included, is editable only at access level 0.
				return getAccessLevel() == 0;
			}

			public Object getValueAt(int row, int column) {
				BUPreWashDaysDefinition def = (BUPreWashDaysDefinition) getObjectAt(row);
				if (def == null) {
					return null;
				}
				return column == 0 ? def.getStartDate() : Integer.valueOf(def.getPreWashDays(column));
			}

			/** The changed definition is stored at once. */
			public void setValueAt(Object value, int row, int column) {
				BUPreWashDaysDefinition def = (BUPreWashDaysDefinition) getObjectAt(row);
				if (def == null || value == null) {
					return;
				}
				if (column == 0) {
					// A value that is not a date keeps the old start date, yet the row is still
					// stored.
					def.setStartDate(value instanceof java.util.Date ? new Date(((java.util.Date) value).getTime()) : def.getStartDate());
				} else {
					try {
						// Text such as " 3 " is trimmed and parsed to 3; text that is not a number
						// leaves the definition unchanged and nothing is stored.
						def.setPreWashDays(column, value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim()));
					} catch (NumberFormatException ex) {
						return;
					}
				}
				try {
					ProxyAppServer.getInstance().getPlantMgr().genericUpdate(def);
				} catch (Exception ex) {
					// A failed update is reported, but the edited value stays in the row and is
					// shown.
					ExceptionHandler.handle(ex);
				}
				fireTableRowsUpdated(row, row);
			}
		};
	}
}
