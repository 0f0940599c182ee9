/*
 * Issues pool garments from stock, as a variant of IssuePoolGarmentsDirectForm.
 * createPresentationObject chooses a multi-read presentation when an RFID reader setup is found,
 * and JIssuePoolItem otherwise. It then sets issue type 0, narrows the work order search with
 * extra criteria and calls actionEnterPressed when that search field confirms a value. A purchase
 * order line set through setPurchaseOrderLine is handed to the multi-read presentation when it
 * asks.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.forms.garment.JReceiveItemsPO;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Issue Pool Garments from Stock Form
 */
public class IssuePoolGarmentsFromStockForm extends IssuePoolGarmentsDirectForm {

	ABSResourceBundle res = ABSResourceBundle.getBundle("IssuePoolItem_Res");

	/**
	 * Both flags are worked out in createPresentationObject and decide which presentation is
	 * built.
	 */
	private boolean isMultiScanRFID, hasUHFREADER;
	
	/**
	 * Read each time the multi-read presentation calls getPurchaseOrderLine, so it may be set
	 * after that presentation exists.
	 */
	private PurchaseOrderLine purchaseOrderLine;


	public IssuePoolGarmentsFromStockForm(final Frame frame) {
		this(frame, false);
	}

	/** Constructs a new frame */
	public IssuePoolGarmentsFromStockForm(final Frame frame, boolean openedAsDialog) {
		super(frame, openedAsDialog);
		setTitle(res.getString("titleIssue2"));
	}

	/**
	 * Opened from receive items from PO (the screen given): the items issued are the ones just
	 * received.
	 */
	public IssuePoolGarmentsFromStockForm(Frame frame, boolean openedAsDialog, JReceiveItemsPO receiveItemsPO) {
		this(frame, openedAsDialog);
		// A non-null receive screen marks the form as opened from receiving items on a purchase
		// order.
		setCalledFromReceiveItemsFromPO(receiveItemsPO != null);
	}

	@Override
	protected JABSPresentationObject createPresentationObject() {
		JABSPresentationObject presentation = null;
		try {
			// If the module check fails, the error is handled and hasUHFREADER stays false.
			hasUHFREADER = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "UHFREADER");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		WorkstationUHFReader reader = ABSSettings.getUhfReaderConfiguration(1);
		// Multi-read is used when the plant has the UHF reader module and reader configuration 1
		// exists, or when the workstation has a multi-read scanner attached.
		isMultiScanRFID = (hasUHFREADER && reader != null) || ABSSettings.getWorkstationSettings().isMultiReadScannerAttached();
		if (isMultiScanRFID) {
			// The multi-read presentation places the two stock-type radio buttons in a two-row
			// panel and adds the ID code panel with it and its scan field hidden.
			presentation = new JIssuePoolItemMultiRead(this) {
				@Override
				protected void jbInitDetails() {
					super.jbInitDetails();
					JPanel smallPanel = new JPanel(new GridLayout(2,1));
					smallPanel.add(rbUniqueOrNOTStock.getRBButton(1));
					smallPanel.add(rbUniqueOrNOTStock.getRBButton(2));
					gridBagPanel.addAnchoredComponent(smallPanel, lineNo, 2, 2, 1, 16);
					
					gridBagPanel.addAnchoredComponent(idCodesPanel, lineNo, 4, 6, 1, 13);
					idCodesPanel.setVisible(false);
					idCodesPanel.setVisibleInnerComponents(false);
					idCodesPanel.lblScanIDCode.setVisible(false);
					idCodesPanel.txtIDCode.setVisible(false);
				}
				@Override
				protected int getIssueType() {
					return 8;
				}
				@Override
				protected PurchaseOrderLine getPurchaseOrderLine() {
					return IssuePoolGarmentsFromStockForm.this.purchaseOrderLine;
				}
			};
		} else {
			presentation = new JIssuePoolItem(this);
		}
		// set issue type, regardless of stock delivery
		((JIssuePoolItem) presentation).setIssueType(0);
		// additional selection criteria for the work order search field
		SelectionCriteria sc = new SelectionCriteria();
		// Both presentation kinds get the same extra work order search conditions.
		sc.addCondition("deliverFrom", 1, Long.valueOf(2L),
				9);
		sc.addCondition("code", 2, "05", 9);
		((JIssuePoolItem) presentation).srfWorkOrder.setAdditionalSelectionCriteria(sc);

		presentation.setParentPresentationObject(this);
		((JIssuePoolItem) presentation).srfWorkOrder.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only these three commands of the work order field start actionEnterPressed;
				// other actions from it are ignored.
				if (e.getActionCommand() == "enterPressed" || e.getActionCommand() == "focusLost"
						|| e.getActionCommand() == "returnToField") {
					actionEnterPressed();
				}
			}
		});
		// The form starts with an empty WorkOrder as the current object.
		presentation.setCurrentObject(new WorkOrder());
		return presentation;
	}

	public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine) {
		this.purchaseOrderLine = purchaseOrderLine;
	}
}
