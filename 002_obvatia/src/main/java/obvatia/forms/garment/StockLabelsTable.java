/*
 * Shows one tick table of reception stickers for a stock room, either for new or for used items,
 * as set by the constructor flag. populate loads the rows from the stock room manager into an
 * ABSPOTableModel. The anonymous model maps column 0 to the dialog name and columns 1 to 4 to the
 * four sticker flags, and it marks the parent form as changed on every tick. saveStockLabels or
 * actionSave then stamp every row with the stock room ID and the new/used flag and send them to
 * updateStockLabels.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.StockLabels;
import obvatia.bl.garment.StockRoom;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Which reception stickers (labels) a stock room prints by itself, per dialog, for new or
 * used items: general, garments, sales and emblems, ticked in the table. A new stock room
 * gets the sticker rows first (StockRoomMgr.fillTable); the ticks are stored with
 * updateStockLabels.
 */
public class StockLabelsTable extends JABSTablePanel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");

	protected final JStockRoom parentForm;
	private final boolean newLabels;

	public StockLabelsTable(JStockRoom parentForm, boolean newLabels) {
		super(false, 0);
		// If the field initializer left res null, it is fetched again here, because setTitle below
		// needs it.
		if (res == null) {
			res = ABSResourceBundle.getBundle("StockRoom_Res");
		}
		this.parentForm = parentForm;
		this.newLabels = newLabels;
		setNoRemoteDataContainer(true);
		setTitle(res.getString(newLabels ? "titleStockLabelsNew" : "titleStockLabelsUsed"));
	}

	public boolean isNewLabels() {
		return newLabels;
	}

	/**
	 * The labels of the stock room; without all (a new stock room) the dialogs with nothing
	 * ticked.
	 */
	public void populate(StockRoom sr, boolean isNew, boolean all) {
		ArrayList rows = null;
		try {
			// Only a stored stock room (ID above 0) with all set gets its stored rows. In every
			// other case, including a null stock room, the empty dialog rows are requested, with
			// -1 as the ID when there is no stock room.
			if (all && sr != null && sr.getID() > 0) {
				rows = ProxyAppServer.getInstance().getStockRoomMgr().getAllStockLabels(isNew, sr.getID());
			} else {
				rows = ProxyAppServer.getInstance().getStockRoomMgr().getEmptyStockLabels(isNew, sr != null ? sr.getID() : -1);
			}
		} catch (Exception ex) {
			// On failure rows stays null, and the model then gets an empty list rather than null.
			ExceptionHandler.handle(ex);
		}
		((ABSPOTableModel) tableModel).setDataArray(rows != null ? rows : new ArrayList());
	}

	/** A duplicated stock room keeps the ticks of the original; the rows belong to no stock room yet. */
	public void setTableForDuplicateMode() {
		// Only the stock room ID is reset and the ticks stay, so a later actionSave with the new
		// ID stores them for the copy.
		for (Object o : ((ABSPOTableModel) tableModel).getDataArray()) {
			((StockLabels) o).setStockRoomID(-1);
		}
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		return ((ABSPOTableModel) tableModel).getDataArray();
	}

	public void deleteRecord(long id) throws Exception {
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	/** For a new stock room: its sticker rows are made, then the ticks are stored. */
	public void saveStockLabels(StockRoom sr, boolean isNew) {
		// A stock room without a stored ID (0 or less) gets nothing stored.
		if (sr == null || sr.getID() <= 0) {
			return;
		}
		try {
			// fillTable must run first so that the stock room has its sticker rows before
			// updateStockLabels. If it fails, the ticks are not sent.
			ProxyAppServer.getInstance().getStockRoomMgr().fillTable(isNew, sr.getID());
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			return;
		}
		actionSave(sr.getID());
	}

	/** Stores the ticks of the stock room. */
	public void actionSave(long stockRoomID) {
		// An empty table sends nothing to the server.
		ArrayList rows = ((ABSPOTableModel) tableModel).getDataArray();
		if (rows == null || rows.isEmpty()) {
			return;
		}
		// Every row gets the given stock room ID and this panel's new/used flag. This covers rows
		// loaded with -1 as well as rows from a duplicated stock room.
		for (Object o : rows) {
			StockLabels l = (StockLabels) o;
			l.setStockRoomID(stockRoomID);
			l.setNew(newLabels);
		}
		try {
			ProxyAppServer.getInstance().getStockRoomMgr().updateStockLabels(rows);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	protected IABSTableModel initTableModel() {
		return new ABSPOTableModel() {
			/** the model is made while the panel is built, before the fields of the panel are set */
			private transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");

			// Column 0 is the dialog name. Columns 1 to 4 are the general, garments, sales and
			// emblems ticks, in the same order that getColumnName, getValueAt and setValueAt use.
			public int getColumnCount() {
				return 5;
			}

			public String getColumnName(int col) {
				switch (col) {
				case 0:
					return res.getString("colDialog");
				case 1:
					return res.getString("colLabelGeneral");
				case 2:
					return res.getString("colLabelGarments");
				case 3:
					return res.getString("colLabelSales");
				default:
					return res.getString("colLabelEmblems");
				}
			}

			public Class getColumnClass(int col) {
				return col == 0 ? String.class : Boolean.class;
			}

			public boolean isCellEditable(int row, int col) {
				// Dialog names are read-only. Ticks can be changed only while the panel is enabled
				// and the access level is 0.
				return col > 0 && StockLabelsTable.this.isEnabled() && getAccessLevel() == 0;
			}

			public void setValueAt(Object value, int row, int col) {
				StockLabels l = (StockLabels) getObjectAt(row);
				if (l == null || col == 0) {
					return;
				}
				// A null or non-Boolean value counts as unticked. Any column above 3 sets the
				// emblems flag.
				boolean b = Boolean.TRUE.equals(value);
				switch (col) {
				case 1:
					l.setGeneral(b);
					break;
				case 2:
					l.setGarments(b);
					break;
				case 3:
					l.setSales(b);
					break;
				default:
					l.setEmblems(b);
					break;
				}
				// The edit flag and the row event refresh the table. The parent form is then told
				// about an unsaved change, but only if one was given to the constructor.
				isAnythingEdited = true;
				fireTableRowsUpdated(row, row);
				if (parentForm != null) {
					parentForm.setSomethingChanged(true);
				}
			}

			public Object getValueAt(int row, int col) {
				StockLabels l = (StockLabels) getObjectAt(row);
				if (l == null) {
					return null;
				}
				switch (col) {
				case 0:
					return l.getDialogName();
				case 1:
					return Boolean.valueOf(l.isGeneral());
				case 2:
					return Boolean.valueOf(l.isGarments());
				case 3:
					return Boolean.valueOf(l.isSales());
				default:
					return Boolean.valueOf(l.isEmblems());
				}
			}
		};
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// The dialog name column is 200 wide and the four tick columns are 70 each. The model
		// indexes 0 to 4 match getColumnCount.
		tcm.addColumn(new TableColumn(0, 200));
		for (int i = 1; i < 5; i++) {
			tcm.addColumn(new TableColumn(i, 70));
		}
		return tcm;
	}
}
