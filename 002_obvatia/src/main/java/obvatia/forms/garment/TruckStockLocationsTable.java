/*
 * Lists, read only, the trucks whose stock is kept in one stock room, with the area, row and
 * location code of each truck's stock room location. populate(StockRoom) records the room and then
 * runs the panel's load, whose rows come from getCollection; that asks the stock room manager for
 * the trucks of the room's ID. The anonymous model turns each Truck into five string columns, and
 * the column model gives them fixed widths in the same order.
 */
package obvatia.forms.garment;

import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The trucks whose stock is kept in a stock room, each with its stock location (area, row and
 * location code), shown only (StockRoomMgr.getTruckStockLocations).
 */
public class TruckStockLocationsTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");

	private StockRoom stockRoom;

	public TruckStockLocationsTable(JABSPresentationObject parent) {
		super(false, 0);
		if (res == null) {
			res = ABSResourceBundle.getBundle("StockRoom_Res");
		}
		setNoRemoteDataContainer(true);
		setTitle(res.getString("titleTruckLocations"));
	}

	/** The truck locations of the stock room. */
	public void populate(StockRoom sr) {
		// The room must be stored before populate() runs, because getCollection reads it.
		this.stockRoom = sr;
		populate();
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// A missing room, or one whose ID is 0 or less, gives an empty table without asking the
		// server. A null answer from the server is also turned into an empty list.
		if (stockRoom == null || stockRoom.getID() <= 0) {
			return new ArrayList();
		}
		ArrayList trucks = ProxyAppServer.getInstance().getStockRoomMgr().getTruckStockLocations(stockRoom.getID());
		return trucks != null ? trucks : new ArrayList();
	}

	public void deleteRecord(long id) throws Exception {
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	protected IABSTableModel initTableModel() {
		return new ABSPOTableModel() {
			/** the model is made while the panel is built, before the fields of the panel are set */
			private transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");

			public int getColumnCount() {
				return 5;
			}

			public String getColumnName(int col) {
				switch (col) {
				case 0:
					return res.getString("colTruck");
				case 1:
					return res.getString("colDescription");
				case 2:
					return res.getString("colArea");
				case 3:
					return res.getString("colRow");
				default:
					return res.getString("colLocation");
				}
			}

			public Class getColumnClass(int col) {
				return String.class;
			}

			public Object getValueAt(int row, int col) {
				Truck t = (Truck) getObjectAt(row);
				if (t == null) {
					return null;
				}
				// A truck without a stock room location still shows its code and description; the
				// three location columns are then empty.
				StockRoomLocation l = t.getStockRoomLocation();
				switch (col) {
				case 0:
					return t.getCode();
				case 1:
					return t.getDescription();
				case 2:
					return l != null ? l.getAreaCode() : null;
				case 3:
					return l != null ? l.getRowCode() : null;
				default:
					return l != null ? l.getLocationCode() : null;
				}
			}
		};
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Model indexes 0 to 4 match the cases of getValueAt and getColumnName, so a new column
		// needs an entry here as well as a higher getColumnCount.
		tcm.addColumn(new TableColumn(0, 100));
		tcm.addColumn(new TableColumn(1, 200));
		tcm.addColumn(new TableColumn(2, 70));
		tcm.addColumn(new TableColumn(3, 70));
		tcm.addColumn(new TableColumn(4, 90));
		return tcm;
	}
}
