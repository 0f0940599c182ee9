/*
 * A modal dialog that shows one checkbox per emblem line, all checked, and optionally the fields
 * for a missing emblem flag. Because the dialog is modal, the constructor blocks in setVisible
 * until OK or close calls dispose. Callers can therefore read isOkPressed and the getters as soon
 * as the constructor returns. With show false, actionOK runs straight away, so every line is taken
 * and no flag is set. The static checkAvailableStockEmblems is separate: it asks the stock room
 * manager for each stock emblem's stock before the dialog is used.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.StockRoom;
import obvatia.bl.scan.UniqueItemEmblem;
import obvatia.forms.ABSSimpleDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * When garments are issued, the emblems to attach to them are confirmed one by one; for emblems
 * not attached a missing emblem flag can be put on the garments.
 */
public class EmblemAttachDlg extends ABSSimpleDialog {

	/**
	 * Field initializers run after super(owner) returns, so the bundle is ready when the
	 * constructor reads the title from it.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	/**
	 * Holds UniqueItemEmblem entries; index i matches cbEmblems[i], and actionOK relies on that
	 * pairing.
	 */
	private final ArrayList uiEmblemLines;
	private final JABSCheckBox[] cbEmblems;
	private JABSCheckBox cbPutMissingFlag;
	private JABSDateField dfMissingFlagDate;
	private JABSStringTextField txtMissingFlagRemark;

	/**
	 * Stays false until actionOK; actionClose sets it false again.
	 */
	private boolean okPressed;
	/**
	 * Starts empty, so a closed dialog reports no emblems to attach.
	 */
	private ArrayList uiEmblems = new ArrayList();
	private boolean putMissingFlag;
	private Date date;
	private String remark;

	public EmblemAttachDlg(Frame owner, ArrayList uiEmblemLines, int qty, boolean showPutMissingFlag, int action, Object attachedEmblems,
			boolean isGenerate) {
		this(owner, uiEmblemLines, qty, showPutMissingFlag, action, attachedEmblems, isGenerate, null);
	}

	public EmblemAttachDlg(Frame owner, ArrayList uiEmblemLines, int qty, boolean showPutMissingFlag, int action, Object attachedEmblems,
			boolean isGenerate, StockRoom processingStockRoom) {
		this(owner, uiEmblemLines, qty, showPutMissingFlag, action, attachedEmblems, isGenerate, processingStockRoom, true);
	}

	/**
	 * @param qty the number of garments issued
	 * @param action what the emblems are attached for (the issue that opened the dialog)
	 * @param isGenerate the ID codes of the garments are generated
	 * @param processingStockRoom the stock room the emblems are taken from, null for the default
	 * @param show false: all emblems are attached without asking
	 */
	public EmblemAttachDlg(Frame owner, ArrayList uiEmblemLines, int qty, boolean showPutMissingFlag, int action, Object attachedEmblems,
			boolean isGenerate, StockRoom processingStockRoom, boolean show) {
		super(owner);
		setModal(true);
		setTitleDialog(res.getString("titleAttachEmblems") + " (" + qty + ")");
		// A null list becomes empty, which gives no checkboxes and an empty result.
		this.uiEmblemLines = uiEmblemLines != null ? uiEmblemLines : new ArrayList();

		ABSGridBagPanel panel = new ABSGridBagPanel();
		int lineNo = 1;
		cbEmblems = new JABSCheckBox[this.uiEmblemLines.size()];
		for (int i = 0; i < cbEmblems.length; i++) {
			UniqueItemEmblem uie = (UniqueItemEmblem) this.uiEmblemLines.get(i);
			// For product "P1", size "M", placement "Left chest" and requested quantity 2 the
			// label reads "P1 M - Left chest x 2"; each missing part is left out.
			String text = (uie.getProduct() != null ? uie.getProduct().getCode() : "")
					+ (uie.getSizeDefinition() != null ? " " + uie.getSizeDefinition().getCode() : "")
					+ (uie.getPlacement() != null ? " - " + uie.getPlacement() : "") + " x " + uie.getRequestedQty();
			cbEmblems[i] = new JABSCheckBox(text);
			// Every line starts checked, so OK without changes attaches all emblems.
			cbEmblems[i].setSelected(true);
			panel.addComponent(cbEmblems[i], lineNo++, 1, 2, 1);
		}
		// The flag components are created even when they are hidden, so actionOK can always read
		// them; the unchecked checkbox then yields no flag.
		cbPutMissingFlag = new JABSCheckBox(res.getString("cbPutMissingEmblemFlag"));
		dfMissingFlagDate = new JABSDateField();
		dfMissingFlagDate.setDate(new Date(System.currentTimeMillis()));
		txtMissingFlagRemark = new JABSStringTextField(60);
		txtMissingFlagRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// Puts the checkbox and its start date on one row, and the remark label and field on the
		// next.
		if (showPutMissingFlag) {
			panel.addComponent(cbPutMissingFlag, lineNo, 1);
			panel.addComponent(dfMissingFlagDate, lineNo++, 2);
			panel.addComponent(new JLabel(res.getString("lblRemark_Text")), lineNo, 1);
			panel.addComponent(txtMissingFlagRemark, lineNo, 2);
		}

		JABSOKButton btnOK = new JABSOKButton();
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		buttonPanel.add(btnOK, 0);
		getContentPane().add(panel, BorderLayout.CENTER);
		pack();
		centerDialog();
		// Without show the dialog is never made visible, and OK is taken at once with every line
		// checked.
		if (show) {
			setVisible(true);
		} else {
			actionOK();
		}
	}

	/**
	 * Copies the checked lines in list order and keeps the date and remark only when the flag is
	 * checked; otherwise both are null.
	 */
	private void actionOK() {
		uiEmblems = new ArrayList();
		for (int i = 0; i < cbEmblems.length; i++) {
			if (cbEmblems[i].isSelected()) {
				uiEmblems.add(uiEmblemLines.get(i));
			}
		}
		putMissingFlag = cbPutMissingFlag.isSelected();
		date = putMissingFlag ? dfMissingFlagDate.getSQLDate() : null;
		remark = putMissingFlag ? txtMissingFlagRemark.getText() : null;
		okPressed = true;
		dispose();
	}

	/**
	 * Leaves the result fields as they were, which is empty with no flag unless OK ran before.
	 */
	public void actionClose() {
		okPressed = false;
		dispose();
	}

	public boolean isOkPressed() {
		return okPressed;
	}

	/** The emblems to attach. */
	public ArrayList getUIEmblems() {
		return uiEmblems;
	}

	public boolean isPutMissingFlag() {
		return putMissingFlag;
	}

	/** The start date of the missing emblem flag. */
	public Date getDate() {
		return date;
	}

	/** The remark of the missing emblem flag. */
	public String getRemark() {
		return remark;
	}

	/**
	 * Whether the stock holds the emblems taken from stock for the garments issued; when it does
	 * not, the user is told and may go on anyway.
	 */
	public static boolean checkAvailableStockEmblems(Component parent, int qty, ArrayList uiEmblemLines) {
		// With no lines there is nothing to check, so issuing may go on.
		if (uiEmblemLines == null) {
			return true;
		}
		ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
		StringBuilder missing = new StringBuilder();
		for (Object o : uiEmblemLines) {
			UniqueItemEmblem uie = (UniqueItemEmblem) o;
			// Only lines taken from stock that have both a product and a size are checked; the
			// rest are skipped.
			if (!uie.isFromStock() || uie.getProduct() == null || uie.getSizeDefinition() == null) {
				continue;
			}
			// For 3 garments and a requested quantity of 2 per garment, 6 emblems are needed.
			long needed = qty * uie.getRequestedQty();
			try {
				long available = ProxyAppServer.getInstance().getStockRoomMgr().getAvailableStock(-1, false, uie.getProduct().getID(),
						uie.getSizeDefinition().getID(), 1, true, false, false, -1, false);
				// For example, 4 available against 6 needed adds the line "P1 M: 4 / 6".
				if (available < needed) {
					missing.append(uie.getProduct().getCode()).append(' ').append(uie.getSizeDefinition().getCode()).append(": ")
							.append(available).append(" / ").append(needed).append("\n");
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
				// A server error is shown and ends the check with false, leaving the remaining
				// lines unchecked.
				return false;
			}
		}
		if (missing.length() == 0) {
			return true;
		}
		// Yes lets the issue go on despite the shortage; No or closing the box returns false.
		return JOptionPane.showConfirmDialog(parent, res.getString("msgNotEnoughEmblems") + "\n" + missing,
				res.getString("Warning"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}
}
