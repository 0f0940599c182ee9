/*
 * Builds a modal dialog that splits a quantity to issue over the non-unique stock reservations per
 * grade of one product size. A show overload loads the reservations from the stock room manager,
 * and allocate fills one table row per reservation in list order. The user then corrects the issue
 * column and the direct quantity spinner. actionOK checks each row against its stock and the total
 * against the quantity; when the dialog was opened for a packing note line of a delivery note
 * table, it also stores that line and lowers the stock. Callers then read isCancel,
 * getStockReservations and getIssueDirectQty.
 */
package obvatia.forms.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.MainFrame;
import obvatia.forms.delivery.DeliveryNoteLinesTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

/**
 * Lets the user split a quantity to issue over the non-unique stock reservations per grade of a
 * product and size (and over a quantity issued directly, not from stock). The quantity is first
 * allocated over the reservations in the order the stock room manager gives them; the dialog
 * shows that allocation for correction.
 */
public class StockReservationPerGradeNUForm extends JDialog {

	private static final Logger logger = Logger.getLogger(StockReservationPerGradeNUForm.class);

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockReservationPerGradeNUForm_Res");

	/**
	 * These are the column indexes of the table model. COLUMN_KEYS holds the header resource keys
	 * in the same order, and every row built in allocate has COLUMN_KEYS.length cells.
	 */
	private static final int COL_SIZE = 0;
	private static final int COL_GRADE = 1;
	private static final int COL_ROW = 2;
	private static final int COL_LOCATION = 3;
	private static final int COL_QTYONSTOCK = 4;
	private static final int COL_QTYRESERVED = 5;
	private static final int COL_QTYISSUE = 6;
	private static final String[] COLUMN_KEYS = {"colSize", "colGrade", "colRow", "colLocation", "colQtyOnStock",
			"colQtyReserved", "colQtyIssue"};

	private DeliveryNoteLinesTable parentTable;
	private PackingNoteLine packingNoteLine;

	/**
	 * Kept in the same order as the table rows, so model row i describes reservations.get(i).
	 * getStockReservations relies on this.
	 */
	private ArrayList reservations = new ArrayList();
	private int quantity;
	private long workOrderLineID = -1;
	/**
	 * Starts true. The full show overload sets it false and displayForm sets it true again, so
	 * after a displayed dialog only a successful actionOK leaves it false.
	 */
	private boolean cancel = true;
	private boolean openComportsOnCurrentForm = true;

	private DefaultTableModel model;
	private JTable table;
	private JLabel lblProduct = new JLabel();
	/**
	 * Holds the quantity issued directly, not from stock: whole numbers from 0 up, reset to 0 by
	 * every allocate.
	 */
	private JSpinner spnDirectQty = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));

	/**
	 * Without a parent table, actionOK never updates a packing note line.
	 */
	public StockReservationPerGradeNUForm(Frame parent) {
		super(parent, true);
		jbInit(parent);
	}

	/** @param issueType the kind of issue (1 from a delivery note); the lines of the table are issued */
	public StockReservationPerGradeNUForm(Frame parent, int issueType, DeliveryNoteLinesTable parentTable) {
		super(parent, true);
		this.parentTable = parentTable;
		jbInit(parent);
	}

	private void jbInit(Frame parent) {
		setTitle(res.getString("title"));
		Object[] headers = new Object[COLUMN_KEYS.length];
		for (int i = 0; i < headers.length; i++) {
			headers[i] = res.getString(COLUMN_KEYS[i]);
		}
		// Only the issue column can be edited. Columns from COL_QTYONSTOCK on are typed Long, so
		// the table edits them as numbers and the casts to Number in this class hold.
		model = new DefaultTableModel(headers, 0) {
			public boolean isCellEditable(int row, int col) {
				return col == COL_QTYISSUE;
			}

			public Class getColumnClass(int col) {
				return col >= COL_QTYONSTOCK ? Long.class : String.class;
			}
		};
		table = new JTable(model);
		JButton btnOK = new JButton(res.getString("btnOK"));
		btnOK.addActionListener(e -> actionOK());
		JButton btnCancel = new JButton(res.getString("btnCancel"));
		btnCancel.addActionListener(e -> actionCancel());
		JPanel north = new JPanel(new FlowLayout(FlowLayout.LEFT));
		north.add(lblProduct);
		JPanel south = new JPanel(new BorderLayout());
		JPanel direct = new JPanel(new FlowLayout(FlowLayout.LEFT));
		direct.add(new JLabel(res.getString("lblDirectQty")));
		direct.add(spnDirectQty);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOK);
		buttons.add(btnCancel);
		south.add(direct, BorderLayout.WEST);
		south.add(buttons, BorderLayout.EAST);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(north, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		setSize(700, 350);
		setLocationRelativeTo(parent);
	}

	/**
	 * Issue for a packing note line: the quantity taken from stock is added to its delivered
	 * amount and taken off the stock of the reservations.
	 */
	public void show(Product product, SizeDefinition size, int quantity, PackingNoteLine pnl) {
		// The stock room is the highest-priority one of the packing note's customer. Without a
		// packing note or customer, both the customer and the stock room stay null, no
		// reservations are loaded and the table is empty.
		this.packingNoteLine = pnl;
		Customer customer = (pnl != null && pnl.getPackingNote() != null) ? pnl.getPackingNote().getCustomer() : null;
		StockRoom stockRoom = null;
		try {
			if (customer != null) {
				stockRoom = ProxyAppServer.getInstance().getStockRoomMgr().getStockRoomHighestPriorityForCustomerBU(customer.getID());
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// Passes no grade, no customer-related stock, work order line -1, and display true.
		show(product, size, quantity, customer, false, null, false, null, stockRoom, -1, true);
	}

	public void show(Product product, SizeDefinition size, int quantity, Customer customer, boolean customerRelated,
			QualityGrade grade, boolean existsWOLRForUnfSize, Boolean existsWOLRForAlternativeSize, StockRoom stockRoom,
			boolean display) {
		show(product, size, quantity, customer, customerRelated, grade, existsWOLRForUnfSize, existsWOLRForAlternativeSize,
				stockRoom, -1, display);
	}

	public void show(Product product, SizeDefinition size, int quantity, Customer customer, boolean customerRelated,
			QualityGrade grade, boolean existsWOLRForUnfSize, Boolean existsWOLRForAlternativeSize, StockRoom stockRoom,
			long workOrderLineID) {
		show(product, size, quantity, customer, customerRelated, grade, existsWOLRForUnfSize, existsWOLRForAlternativeSize,
				stockRoom, workOrderLineID, true);
	}

	/**
	 * Loads the reservations and allocates the quantity over them. With display set the dialog is
	 * shown (modal); otherwise the caller may call displayForm() later.
	 */
	public void show(Product product, SizeDefinition size, int quantity, Customer customer, boolean customerRelated,
			QualityGrade grade, boolean existsWOLRForUnfSize, Boolean existsWOLRForAlternativeSize, StockRoom stockRoom,
			long workOrderLineID, boolean display) {
		// cancel is set false here, so a caller that passes display false and never shows the
		// dialog reads isCancel as false.
		this.quantity = quantity;
		this.workOrderLineID = workOrderLineID;
		this.cancel = false;
		lblProduct.setText((product != null ? product.getCode() : "") + " / " + (size != null ? size.getCode() : "") + "   "
				+ res.getString("lblQuantity") + " " + quantity);
		// The list is renewed before loading, so a failed or skipped load leaves no rows from an
		// earlier call.
		reservations = new ArrayList();
		// without a stock room given (the wearer issue screen), the stock of the customer's stock room of highest priority
		if (stockRoom == null && customer != null) {
			try {
				stockRoom = ProxyAppServer.getInstance().getStockRoomMgr().getStockRoomHighestPriorityForCustomerBU(customer.getID());
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
		// Without a product, size or stock room, the list stays empty and allocate only clears the
		// table.
		if (product != null && size != null && stockRoom != null) {
			try {
				// A customer turns on customer stock, and customerRelated counts only with a
				// customer. The unfinished size ID is sent only when existsWOLRForUnfSize is set
				// and the size has one; otherwise -1 is sent. A null alternative-size flag counts
				// as false.
				ArrayList list = ProxyAppServer.getInstance().getStockRoomMgr().getMixedStockReservationsPerGrade(stockRoom.getID(),
						product.getID(), size.getID(), customer != null, customer != null && customerRelated,
						customer != null ? customer.getID() : -1,
						grade != null ? grade.getPriority() : 99, // no grade: every grade is acceptable
						existsWOLRForUnfSize && size.getUnfinishedSizeDefinition() != null ? size.getUnfinishedSizeDefinition().getID() : -1,
						Boolean.TRUE.equals(existsWOLRForAlternativeSize), workOrderLineID);
				if (list != null) {
					reservations = list;
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
		allocate();
		if (display) {
			displayForm();
		}
	}

	/** Fills the rows, taking the quantity from the reservations in their order. */
	private void allocate() {
		// Fills the rows greedily: each reservation takes the smaller of what is left and its
		// non-unique stock, never below 0. For example, quantity 5 over stocks 3 and 4 gives 3 and
		// 2. Over stocks 2 and 1 it gives 2 and 1, leaving 2 that the user must place in the
		// spinner or another row before OK passes.
		model.setRowCount(0);
		long remaining = quantity;
		for (int i = 0; i < reservations.size(); i++) {
			StockReservationPerGrade srg = (StockReservationPerGrade) reservations.get(i);
			long take = Math.max(0, Math.min(remaining, srg.getQtyNonUnique()));
			remaining -= take;
			Object[] row = new Object[COLUMN_KEYS.length];
			row[COL_SIZE] = srg.getStockDefinitionPerItem() != null && srg.getStockDefinitionPerItem().getSizeDefinition() != null
					? srg.getStockDefinitionPerItem().getSizeDefinition().getCode() : "";
			row[COL_GRADE] = srg.getQualityGrade() != null ? srg.getQualityGrade().getCode() : "";
			row[COL_ROW] = srg.getFirstLocation() != null ? srg.getFirstLocation().getRowCode() : "";
			row[COL_LOCATION] = srg.getFirstLocation() != null ? srg.getFirstLocation().getLocationCode() : "";
			row[COL_QTYONSTOCK] = Long.valueOf(srg.getQtyNonUnique());
			row[COL_QTYRESERVED] = Long.valueOf(srg.getQtyNonUniqueReserved());
			row[COL_QTYISSUE] = Long.valueOf(take);
			model.addRow(row);
		}
		spnDirectQty.setValue(Integer.valueOf(0));
	}

	public void displayForm() {
		// Reset before the modal setVisible blocks, so closing the window any way other than
		// through a successful actionOK leaves cancel true.
		cancel = true;
		setVisible(true);
		// The comports are opened only after the dialog has closed, because setVisible(true) on
		// this modal dialog blocks until then.
		if (openComportsOnCurrentForm) {
			MainFrame.getInstance().openComportsOnCurrentForm();
		}
	}

	private long getQtyFromStock() {
		// An open cell editor is stopped first, so a value still being typed is committed before
		// the sum is taken.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		long sum = 0;
		for (int i = 0; i < model.getRowCount(); i++) {
			Object value = model.getValueAt(i, COL_QTYISSUE);
			sum += value == null ? 0 : ((Number) value).longValue();
		}
		return sum;
	}

	/** True when the allocation covers the whole quantity to issue. */
	public boolean isQtyOkForIssue() {
		// The total must match exactly: for a quantity of 5, 3 from stock plus 2 direct passes,
		// while totals of 4 or 6 both fail.
		return getQtyFromStock() + getIssueDirectQty() == quantity;
	}

	private void actionOK() {
		// Each row must lie between 0 and its stock on hand, and a null issue cell counts as 0.
		// The first failing row stops OK.
		for (int i = 0; i < model.getRowCount(); i++) {
			Object value = model.getValueAt(i, COL_QTYISSUE);
			long qty = value == null ? 0 : ((Number) value).longValue();
			if (qty < 0 || qty > ((Number) model.getValueAt(i, COL_QTYONSTOCK)).longValue()) {
				JOptionPane.showMessageDialog(this, res.getString("msgQtyNotOnStock"), getTitle(), JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		if (!isQtyOkForIssue()) {
			JOptionPane.showMessageDialog(this, res.getString("msgQtyNotEqual") + " " + quantity, getTitle(),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (packingNoteLine != null && parentTable != null) {
			try {
				// The stock quantity, cast to int, is passed to the delivery note table, which
				// returns the packing note line to store.
				PackingNoteLine pnl = parentTable.getSelectedPackingNoteLine((int) getQtyFromStock());
				if (pnl != null) {
					ProxyAppServer.getInstance().getDeliveryMgr().updatePackingNoteLine(pnl);
					// the quantities delivered leave the non-unique stock of their locations
					ArrayList taken = getStockReservations();
					// Each reservation is corrected by minus its ordered quantity, which
					// getStockReservations has just set to the issued amount.
					for (int i = 0; i < taken.size(); i++) {
						StockReservationPerGrade srg = (StockReservationPerGrade) taken.get(i);
						ProxyAppServer.getInstance().getStockRoomMgr().correctStockReservation(srg, -(int) srg.getQtyNonUniqueOrdered(),
								null, srg.getFirstLocation() != null ? srg.getFirstLocation().getID() : -1, true);
					}
					parentTable.refreshTable();
				}
			} catch (Exception e) {
				logger.error("updating the packing note line failed", e);
				ExceptionHandler.handleWithDialog(e, res.getString("msgIssueFailed"));
				return;
			}
		}
		cancel = false;
		setVisible(false);
	}

	private void actionCancel() {
		cancel = true;
		setVisible(false);
	}

	public boolean isCancel() {
		return cancel;
	}

	/** The reservations a quantity is taken from, each with that quantity as its non-unique ordered quantity. */
	public ArrayList getStockReservations() {
		// Called for its side effect: an open cell edit is committed before the rows are read.
		getQtyFromStock();
		ArrayList result = new ArrayList();
		// Row i maps to reservations.get(i), and rows with 0 are left out. The returned objects
		// are the loaded reservations themselves, changed in place.
		for (int i = 0; i < model.getRowCount() && i < reservations.size(); i++) {
			long qty = ((Number) model.getValueAt(i, COL_QTYISSUE)).longValue();
			if (qty > 0) {
				StockReservationPerGrade srg = (StockReservationPerGrade) reservations.get(i);
				srg.setQtyNonUniqueOrdered(qty);
				result.add(srg);
			}
		}
		return result;
	}

	public int getIssueDirectQty() {
		// The spinner model holds Integer values, which are read through Number.
		return ((Number) spnDirectQty.getValue()).intValue();
	}

	public long getWorkOrderLineID() {
		return workOrderLineID;
	}

	public void setOpenComportsOnCurrentForm(boolean openComportsOnCurrentForm) {
		this.openComportsOnCurrentForm = openComportsOnCurrentForm;
	}
}
