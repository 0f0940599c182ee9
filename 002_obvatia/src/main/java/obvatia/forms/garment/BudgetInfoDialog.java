/*
 * Non-modal dialog showing the budget of one wearer employment. refreshFields fills the read-only
 * fields from the employment in we and falls back to the wearer given for the name line.
 * repopulateTable reads the employment's budget transactions into a read-only table model. The
 * constructor calls both once; setWe only replaces the field, so a caller must call both again
 * afterwards.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.bl.garment.WearerEmployment;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The garments budget of a wearer's employment: the actual and reserved budget, the annual
 * increase and its due date, and the budget transactions of the employment.
 */
public class BudgetInfoDialog extends JDialog {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("Wearer_Res");

	/** The employment whose budget is shown. */
	public WearerEmployment we;

	private Wearer wearer;
	private JABSRedisplayField txtWearer;
	private JABSRedisplayField txtActualBudget;
	private JABSRedisplayField txtReservedBudget;
	private JABSRedisplayField txtAnnualIncrease;
	private JABSRedisplayField txtDueDate;
	private DefaultTableModel transactions;

	public BudgetInfoDialog(Frame parent, JWearer wearerScreen, Wearer wearer, WearerEmployment we) {
		super(parent, false);
		this.wearer = wearer;
		this.we = we;
		setTitle(res.getString("titleBudgetInfo"));
		txtWearer = new JABSRedisplayField();
		txtWearer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtActualBudget = new JABSRedisplayField();
		txtReservedBudget = new JABSRedisplayField();
		txtAnnualIncrease = new JABSRedisplayField();
		txtDueDate = new JABSRedisplayField();
		ABSGridBagPanel p = new ABSGridBagPanel();
		// addRow returns the next row number, so each call places its label and field one grid row
		// lower, starting at row 1.
		int row = 1;
		row = addRow(p, row, "lblWearerNumber_Text", txtWearer);
		row = addRow(p, row, "lblActualBudget", txtActualBudget);
		row = addRow(p, row, "lblReservedBudget", txtReservedBudget);
		row = addRow(p, row, "lblAnnualBudgetIncrease", txtAnnualIncrease);
		row = addRow(p, row, "lblAnnualBudgetDueDate", txtDueDate);
		transactions = new DefaultTableModel(new Object[] {res.getString("colTransactionDate"), res.getString("colWorkOrder"),
				res.getString("colProduct"), res.getString("colBudgetAdjustment"), res.getString("colActualBudget"),
				res.getString("colReservedAdjustment")}, 0) {
			// No cell is ever editable; the table only displays rows.
			public boolean isCellEditable(int r, int c) {
				return false;
			}
		};
		JScrollPane sp = new JScrollPane(new JTable(transactions));
		sp.setPreferredSize(new java.awt.Dimension(650, 220));
		JButton close = new JButton(res.getString("btnClose"));
		// Close only hides the dialog, so it can be shown again.
		close.addActionListener(e -> actionClose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(p, BorderLayout.NORTH);
		getContentPane().add(sp, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		refreshFields();
		// null means no extra conditions, only the employment.
		repopulateTable(null);
		pack();
		setLocationRelativeTo(parent);
	}

	private int addRow(ABSGridBagPanel p, int row, String key, java.awt.Component field) {
		JLabel label = new JLabel(res.getString(key));
		label.setLabelFor(field);
		p.addFilledComponent(label, row, 1, 1, 1, 2);
		p.addFilledComponent(field, row, 2, 1, 1, 2);
		return row + 1;
	}

	public void setWe(WearerEmployment we) {
		this.we = we;
	}

	/** Shows the budget of the employment. */
	public void refreshFields() {
		// The employment's own wearer is used first; the wearer given to the constructor is used
		// when the employment has none.
		Wearer w = we != null && we.getWearer() != null ? we.getWearer() : wearer;
		// The wearer is shown as number and full name; a missing full name gives the number
		// followed by a space.
		txtWearer.setText(w != null ? w.getWearerNumber() + " " + (w.getFullName() == null ? "" : w.getFullName()) : "");
		// Without an employment, every budget field is left empty.
		txtActualBudget.setText(we != null ? String.valueOf(we.getActualBudget()) : "");
		txtReservedBudget.setText(we != null ? String.valueOf(we.getReservedBudget()) : "");
		txtAnnualIncrease.setText(we != null ? String.valueOf(we.getAnnualBudgetIncrease()) : "");
		txtDueDate.setText(we != null && we.getAnnualBudgetDueDate() != null ? we.getAnnualBudgetDueDate().toString() : "");
	}

	/**
	 * Reads the budget transactions of the employment again (the conditions given are added to
	 * the employment; null: none).
	 */
	public void repopulateTable(SelectionCriteria extra) {
		// Old rows are cleared first, so an employment without an id above 0 shows an empty table.
		transactions.setRowCount(0);
		if (we == null || we.getID() <= 0) {
			return;
		}
		// The employment condition is added to the result of extra.makeCopy(), not to extra
		// itself.
		SelectionCriteria sc = extra != null ? (SelectionCriteria) extra.makeCopy() : new SelectionCriteria();
		sc.addCondition("WEAREREMPLOYMENT_ID", 1, Long.valueOf(we.getID()), 9);
		try {
			ArrayList rows = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, WearerBudgetTransaction.class);
			if (rows == null) {
				return;
			}
			for (Iterator it = rows.iterator(); it.hasNext();) {
				WearerBudgetTransaction t = (WearerBudgetTransaction) it.next();
				// Row values follow the header order: date, work order number, product code (null
				// without a product), budget adjustment, actual budget and reserved adjustment.
				transactions.addRow(new Object[] {t.getTransactionDate(), Long.valueOf(t.getWorkWorderNumber()),
						t.getProduct() != null ? t.getProduct().getCode() : null, Double.valueOf(t.getBudgetAdjustment()),
						Double.valueOf(t.getActualBudget()), Integer.valueOf(t.getReservedAdjustment())});
			}
		} catch (Exception e) {
			// A failed read is handled without a dialog here, and rows added before the failure
			// stay in the table.
			ExceptionHandler.handle(e);
		}
	}

	public boolean actionClose() {
		setVisible(false);
		return true;
	}

	/**
	 * Does the same as actionClose: the dialog is only hidden.
	 */
	public boolean actionDestroy() {
		setVisible(false);
		return true;
	}
}
