/*
 * The constructor first calls initialize to create the labels, fields and buttons and read the
 * bundle. It then calls jbInit to lay them out, then adds the toolbar buttons the workstation and
 * plant allow. The base scan panel calls scanStart, actionIDCodeScanned and scanEnd around each
 * garment read. This class fills the fields from the scan info and enables the per-garment buttons
 * only once a garment is known. The day total is always read from the base panel's countInfo;
 * refreshCountInfo reloads it from the server. The new batch and multi-read dialogs are opened
 * from the toolbar, and actionDestroy closes them along with the panel.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.forms.billing.SoilCountEntryPerConsPointForm;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JGenericScanPanel;
import obvatia.scan.JScanButton;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The inscan: each garment read coming into the plant is registered (scan type 1), and what
 * is known of it is shown.
 */
public class InScanForm extends JGenericScanPanel {

	/**
	 * Set in initialize rather than at declaration; jbInit and the title in the constructor read
	 * it afterwards.
	 */
	private transient ABSResourceBundle res;

	private JLabel lblCustomer;
	private JABSRedisplayCustomer txtCustomer;
	private JLabel lblDepartment;
	private JABSRedisplayField txtDepartment;
	private JLabel lblWearerConsPoint;
	private JABSRedisplayField txtWearerConsPoint;
	private JLabel lblProduct;
	private JABSRedisplayField txtProduct;
	private JLabel lblSize;
	private JABSRedisplayField txtSize;
	private JLabel lblStatus;
	private JABSRedisplayField txtStatus;
	private JLabel lblLastStay;
	private JABSRedisplayField txtLastStay;
	private JLabel lblWashes;
	private JABSRedisplayField txtWashes;
	private JLabel lblDayTotal;
	private JABSRedisplayField txtDayTotal;

	private JScanButton btnPutFlag;
	private JScanButton btnRepairPointer;
	private JScanPrintButton btnReprintLabel;
	private JScanButton btnMultiReadScan;
	private JScanButton btnNewBatch;
	/**
	 * Only one multi-read dialog is kept; opening another disposes the one before.
	 */
	private MultiReadScanDialog multiReadScanDialog;

	public InScanForm(Frame f) throws Exception {
		super(f, 1);
		// initialize must come before jbInit, because jbInit lays out the components it creates.
		initialize();
		jbInit();
		setTitle(res.getString("titleInscan"));

		addToToolBar(btnPutFlag);
		addToToolBar(btnRepairPointer);
		addToToolBar(btnReprintLabel);
		// The multi-read button is shown only when the workstation has a multi-read scanner
		// attached or a UHF multi-reader exists.
		if (ABSSettings.getWorkstationSettings().isMultiReadScannerAttached() || MultiReadScanPanel.existsUHFMultiReader()) {
			addToToolBar(btnMultiReadScan);
		}
		// The new batch button is shown only when the current business unit's plant has the
		// BATCHJOB module.
		if (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BATCHJOB")) {
			addToToolBar(btnNewBatch);
		}
		// The flag, repair and reprint buttons act on a scanned garment, so they start disabled
		// until scanEnd has one.
		btnPutFlag.setEnabled(false);
		btnRepairPointer.setEnabled(false);
		btnReprintLabel.setEnabled(false);
		txtDayTotal.setText("" + countInfo.getDayTotal());
	}

	private void initialize() {
		res = ABSResourceBundle.getBundle("Inscan_Res");
		lblCustomer = new JLabel(res.getString("lblCustomer_Text"));
		txtCustomer = new JABSRedisplayCustomer(parentFrame, "InScan");
		txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDepartment = new JLabel(res.getString("lblDepartment_Text"));
		txtDepartment = new JABSRedisplayField();
		lblWearerConsPoint = new JLabel(res.getString("lblWearer_Text"));
		txtWearerConsPoint = new JABSRedisplayField();
		lblProduct = new JLabel(res.getString("lblProduct_Text"));
		txtProduct = new JABSRedisplayField();
		lblSize = new JLabel(res.getString("lblSize_Text"));
		txtSize = new JABSRedisplayField();
		lblStatus = new JLabel(res.getString("lblStatus_Text"));
		txtStatus = new JABSRedisplayField();
		lblLastStay = new JLabel(res.getString("lblLastStay_Text"));
		txtLastStay = new JABSRedisplayField();
		lblWashes = new JLabel(res.getString("lblWashes"));
		txtWashes = new JABSRedisplayField();
		txtWashes.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblDayTotal = new JLabel(res.getString("lblDayTotal_Text"));
		txtDayTotal = new JABSRedisplayField();
		txtDayTotal.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		txtDayTotal.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);

		// F3, F5 and F6 trigger the flag, repair and reprint actions, which come from the base
		// scan panel.
		btnPutFlag = new JScanButton(KeyEvent.VK_F3, res.getString("btnPut_Flag"), new JGenericScanPanel.PutFlagAction());
		btnPutFlag.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/placeflag.gif"));
		btnRepairPointer = new JScanButton(KeyEvent.VK_F5, res.getString("btnRepair_Pointer"), new JGenericScanPanel.RepairAction(false));
		btnRepairPointer.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/repairpointer.gif"));
		btnReprintLabel = new JScanPrintButton(KeyEvent.VK_F6, res.getString("btnReprint_Label"), new JGenericScanPanel.ReprintAction());
		btnMultiReadScan = new JScanButton(77, 2, res.getString("btnMultiReadScan"), new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				actionMultiReadScan();
			}
		});
		btnMultiReadScan.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/multiread.gif"));
		btnNewBatch = new JScanButton(KeyEvent.VK_F9, res.getString("btnNewBatch"), new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				actionNewBatch();
			}
		});
		btnNewBatch.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/newbatch.gif"));
	}

	/**
	 * Batch job: the soil count of a new batch is entered from the inscan; the button stays off
	 * until the soil count is saved (or its window closed).
	 */
	public void actionNewBatch() {
		final SoilCountEntryPerConsPointForm soilCountForm = new SoilCountEntryPerConsPointForm(parentFrame, true);
		// The soil count form is handed this inscan, which lets its processing report back here;
		// actionsAfterProcess shows the day total again.
		soilCountForm.getPresentation().setFromInscan(this);
		// The dialog is not modal, so scanning goes on while the soil count is entered.
		JDialog dialog = new JDialog(parentFrame, btnNewBatch.getText(), false);
		dialog.getContentPane().add(soilCountForm);
		// windowClosed only fires once the window is disposed. DISPOSE_ON_CLOSE below makes the
		// close button dispose it, so the button comes back on either way.
		dialog.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosed(java.awt.event.WindowEvent e) {
				btnNewBatch.setEnabled(true);
			}
		});
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Disabling the button before showing the dialog keeps a second batch window from opening.
		btnNewBatch.setEnabled(false);
		dialog.pack();
		dialog.setLocationRelativeTo(parentFrame);
		dialog.setVisible(true);
	}

	public JScanButton getBtnNewBatch() {
		return btnNewBatch;
	}

	private void jbInit() {
		ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
		int lineNo = 1;
		// The previous scan title spans all four columns of the top row.
		gridBagPanel.addFilledComponent(titlePreviousScan, lineNo, 1, 4, 1, GridBagConstraints.HORIZONTAL);
		lineNo++;
		gridBagPanel.addComponent(lblCustomer, lineNo, 1);
		gridBagPanel.addFilledComponent(txtCustomer, lineNo, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		lineNo++;
		gridBagPanel.addComponent(lblDepartment, lineNo, 1);
		gridBagPanel.addFilledComponent(txtDepartment, lineNo, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		lineNo++;
		gridBagPanel.addComponent(lblWearerConsPoint, lineNo, 1);
		gridBagPanel.addFilledComponent(txtWearerConsPoint, lineNo, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		lineNo++;
		gridBagPanel.addComponent(lblProduct, lineNo, 1);
		gridBagPanel.addFilledComponent(txtProduct, lineNo, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		lineNo++;
		gridBagPanel.addComponent(lblSize, lineNo, 1);
		// The size spans one column, so the washes fit on the same row in columns 3 and 4.
		gridBagPanel.addFilledComponent(txtSize, lineNo, 2, 1, 1, GridBagConstraints.HORIZONTAL);
		gridBagPanel.addComponent(lblWashes, lineNo, 3);
		gridBagPanel.addComponent(txtWashes, lineNo, 4);
		lineNo++;
		gridBagPanel.addComponent(lblStatus, lineNo, 1);
		gridBagPanel.addFilledComponent(txtStatus, lineNo, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		lineNo++;
		gridBagPanel.addComponent(lblLastStay, lineNo, 1);
		gridBagPanel.addFilledComponent(txtLastStay, lineNo, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		lineNo++;
		// The day total sits alone on the last row, in the right-hand columns.
		gridBagPanel.addComponent(lblDayTotal, lineNo, 3);
		gridBagPanel.addComponent(txtDayTotal, lineNo, 4);

		contentPanel.setLayout(new BorderLayout());
		JPanel innerPanel = new JPanel(new BorderLayout());
		innerPanel.add(gridBagPanel, BorderLayout.CENTER);
		contentPanel.add(innerPanel, BorderLayout.NORTH);
	}

	protected void actionIDCodeScanned(UniqueItemScanInfo uniqueItemScanInfo) throws Exception {
		Customer customer = null;
		// A customer number of 0 or less passes null, which clears the customer field.
		if (uniqueItemScanInfo.getCustomerNumber() > 0) {
			customer = new Customer(uniqueItemScanInfo.getCustomerID());
			customer.setNumber(uniqueItemScanInfo.getCustomerNumber());
			customer.setName(uniqueItemScanInfo.getCustomerName());
		}
		txtCustomer.setCustomer(customer);
		// -1 marks a missing department or wearer / consumption point
		if (uniqueItemScanInfo.getDepartmentID() != -1) {
			txtDepartment.setText("" + uniqueItemScanInfo.getDepartmentNumber(), uniqueItemScanInfo.getDepartmentDescription());
		}
		// The label reads consumption point for pool garments and wearer for the others.
		lblWearerConsPoint.setText(res.getString(uniqueItemScanInfo.isPoolItem() ? "lblConsPoint_Text" : "lblWearer_Text"));
		if (uniqueItemScanInfo.getWearerConsNumber() != -1) {
			txtWearerConsPoint.setText("" + uniqueItemScanInfo.getWearerConsNumber(), uniqueItemScanInfo.getWearerConsDescription());
		}
		txtProduct.setText(uniqueItemScanInfo.getProductCode(), uniqueItemScanInfo.getProductDescription());
		txtSize.setText(uniqueItemScanInfo.getSizeDescription());
		txtStatus.setText(uniqueItemScanInfo.getStatusDescription());
		txtLastStay.setText(uniqueItemScanInfo.getStayDescription());
		txtWashes.setText("" + uniqueItemScanInfo.getWashes());
		// The day total is taken again from countInfo after each garment.
		txtDayTotal.setText("" + countInfo.getDayTotal());
	}

	protected boolean validateUniqueItem(UniqueItemScanInfo newUniqueItemScanInfo) throws Exception {
		// Any exception from the business unit check propagates to the caller; otherwise the
		// garment is always accepted.
		super.validateCurrentBusinessUnit(newUniqueItemScanInfo);
		return true;
	}

	protected void scanStart() {
		// The per-garment buttons stay off while a scan is being processed.
		btnPutFlag.setEnabled(false);
		btnRepairPointer.setEnabled(false);
		btnReprintLabel.setEnabled(false);
	}

	protected void scanEnd() {
		// The buttons are enabled only when the base panel has scan info for the garment.
		if (uniqueItemScanInfo != null) {
			btnPutFlag.setEnabled(true);
			btnRepairPointer.setEnabled(true);
			btnReprintLabel.setEnabled(true);
		}
	}

	/**
	 * The counts of the workstation are read again (a multi-read counted on the server).
	 */
	public void refreshCountInfo() {
		try {
			// Reloads the counts of this workstation for scan type 1, as passed to the base
			// constructor.
			countInfo = ProxyAppServer.getInstance().getConfigurationMgr().getCountInfo(ABSSettings.getWorkstationSettings().getID(), 1);
			txtDayTotal.setText("" + countInfo.getDayTotal());
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * The multi-read of the inscan; the readers of this screen are released while it is open.
	 */
	public void actionMultiReadScan() {
		IDCodeField.closeComPorts();
		// Disposing the earlier dialog keeps only one multi-read window open.
		if (multiReadScanDialog != null) {
			multiReadScanDialog.dispose();
		}
		multiReadScanDialog = new MultiReadScanDialog(parentFrame, this, countInfo, 2);
		multiReadScanDialog.showDialog(parentFrame);
	}

	/**
	 * A scan was processed (also the soil count of the batch job): the day total is shown again.
	 */
	public void actionsAfterProcess(boolean accept) {
		txtDayTotal.setText("" + countInfo.getDayTotal());
	}

	public boolean actionDestroy() {
		// The customer field's instructions screen and any open multi-read dialog are closed
		// before the base panel is destroyed; the base result is returned unchanged.
		txtCustomer.disposeInstructionsScreen();
		if (multiReadScanDialog != null) {
			multiReadScanDialog.actionClose();
		}
		return super.actionDestroy();
	}
}
