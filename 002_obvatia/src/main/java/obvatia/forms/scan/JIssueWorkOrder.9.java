package obvatia.forms.scan;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class JIssueWorkOrder extends JIssueGarments {

	/** The current work order */
	protected WorkOrder crtWorkOrder;

	/** Flag to indicate whether the background color must be restored. */
	private boolean restoreColor = false;

	/** The purchase order line id, when is working in context with a purchase order. */
	private long purchaseOrderLineID = -1;

	/** The purchase order work order association flag. */
	private boolean isAssignedToPurchaseOrder = false;
	
	/** The selected grade option. */
	int optionSelected = 0;

	/**
	 * Returns the quantity available in the stock rooms for non unique stock
	 * items.
	 *
	 * @return long The quantity available in the stock
	 */
	protected long getAvailableNUStock() {
		long qtyNU = -1;
		boolean settingUseStockRoomPriority = ProxyAppServer.getInstance().getBooleanSettingValue("USESTOCKROOMPRIORITY");
		try {
			int priorityGrade = 9;
			long customerID = -1;
			long productID = -1;
			long sizeDefinitionID = -1;
			long unfinishedSizeID = -1;
			// Without a substitute product, the stock query uses the line's product, the issued
			// size, the selected grade and the related customer. With one, it uses the
			// substitute's product, size and grade, and leaves customer and unfinished size at -1.
			if (substituteProduct==null){
				if (customer!=null && customer.getRelatedCustomer() != null) {
					customerID = customer.getRelatedCustomer().getID();
				}
				priorityGrade = ((obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem()).getPriority();
				productID = crtWorkOrderLine.getProduct().getID();
				sizeDefinitionID = issuedSize.getID();
				if (issuedSize.getUnfinishedSizeDefinition() != null) {
					unfinishedSizeID = issuedSize.getUnfinishedSizeDefinition().getID();
				}
			} else {
				priorityGrade = substituteSize.getQualityGrade().getPriority();
				productID = substituteProduct.getProduct().getID();
				sizeDefinitionID = substituteSize.getSize().getID();				
			}
			long stockroomId = -1L;
			// With the stock-room priority setting on, the query is limited to the processing
			// stock room of the work order in the search field; otherwise -1 is passed.
			if (settingUseStockRoomPriority) {
				WorkOrder wo = (WorkOrder)getWorkOrderSearchField().getPersistentObject();
				stockroomId = wo.getProcessingStockRoom().getID();
			}
			qtyNU = ProxyAppServer.getInstance().getStockRoomMgr().getNUQuantityOnStock(
				productID, sizeDefinitionID, customerID, priorityGrade, unfinishedSizeID, true, stockroomId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return qtyNU;
	}

	/**
	 * Retrieves the mixed stock reservations per quality grade for the current
	 * work order line.
	 *
	 * @return ArrayList The reservations per grade, or null if they could not be retrieved
	 */
	protected ArrayList getMixedStockReservationsPerGrade(){
		ArrayList reservationsNU = null;
		StockRoom defaultStockRoom = (getCurrentObject() != null) ? ((WorkOrder)getCurrentObject()).getProcessingStockRoom() : null;
		obvatia.bl.garment.QualityGrade grade = (obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem();
		try{
			reservationsNU = ProxyAppServer.getInstance().getStockRoomMgr().getMixedStockReservationsPerGrade(
				(defaultStockRoom!=null)?defaultStockRoom.getID():-1,
				(crtWorkOrderLine!=null && (crtWorkOrderLine.getProduct()!=null))?crtWorkOrderLine.getProduct().getID():-1,
				(crtWorkOrderLine!=null && (crtWorkOrderLine.getSizeDefinition()!=null))?crtWorkOrderLine.getSizeDefinition().getID():-1,
				true,
				true,
				(crtWorkOrder!=null && crtWorkOrder.getCustomer()!=null)?crtWorkOrder.getCustomer().getID():-1,
				(grade != null)? grade.getPriority(): 99, //If there is no grade selected then consider it the maximum acceptable grade.
				(crtWorkOrderLine!=null && (crtWorkOrderLine.getSizeDefinition().getUnfinishedSizeDefinition()!=null))?crtWorkOrderLine.getSizeDefinition().getUnfinishedSizeDefinition().getID():-1,
				false,
				(crtWorkOrderLine != null)?crtWorkOrderLine.getID():-1);
		}catch(Exception e){
			// Any failure in the lookup becomes null, so callers cannot tell a failed call from a
			// line that has no reservations.
			reservationsNU = null;
		}
		// Both branches return the same list, so an empty list is returned as it is, not turned
		// into null.
		if (reservationsNU != null && reservationsNU.size() != 0) {
			return reservationsNU;
		}
		return reservationsNU;
	}

	/**
	 * @see obvatia.forms.scan.JIssueGarments#actionsAfterScanPerformedForIssueGarments()
	 */
	@Override
	protected void actionsAfterScanPerformedForIssueGarments(){
		// The panel's background is reset to the customer label's background only once, on the
		// first scan after the flag was raised, and then the flag is cleared.
		if (restoreColor) {
          this.panelAssignIDCode.setBackground(lblCustomer.getBackground());
          restoreColor = false;
		}
	}

	/**
	 * Sets the purchase order line id, when used in context of a purchase order.
	 *
	 * @param purchaseOrderLineID The purchase order line id.
	 */
	public void setPurchaseOrderLineID(long purchaseOrderLineID) {
		// The id is also passed to the lines table, so the table and this form always hold the
		// same purchase order context.
		this.purchaseOrderLineID = purchaseOrderLineID;
		((WorkOrderLinesToIssueTable)tablePanel).setPurchaseOrderLineID(purchaseOrderLineID);
	}

	/**
	 * sets the purchase order work order association flag.
	 *
	 * @param isAssignedToPurchaseOrder the purchase order work order association flag.
	 */
	public void setAssignedToPurchaseOrder(boolean isAssignedToPurchaseOrder) {
		this.isAssignedToPurchaseOrder = isAssignedToPurchaseOrder;
		((WorkOrderLinesToIssueTable)tablePanel).setAssignedToPurchaseOrder(isAssignedToPurchaseOrder);
	}

	/**
	 * Gets the purchase order line id.
	 *
	 * @return long the purchase order line id.
	 */
	public long getPurchaseOrderLineID() {
		return this.purchaseOrderLineID;
	}

	/**
	 * Gets the purchase order work order association flag.
	 *
	 * @return boolean the purchase order work order association flag.
	 */
	public boolean getAssignedToPurchaseOrder() {
		return this.isAssignedToPurchaseOrder;
	}

	/**
	 * Selects the first row on the table. Place the focus on the field and grabs it.
	 */
	public void selectFirstRowOnTable() {
		int position = 0;
		// A row is selected only when the table has data. Focus then goes to the ID code field
		// when value 1 is selected in the scan-or-generate group, and to the quantity field
		// otherwise.
		if (tablePanel.getTableModel().getDataArray().size() >= 1) {
			tablePanel.getTable().grabFocus();
			tablePanel.getTable().setRowSelectionInterval(position, position);
		}
		if (panelAssignIDCode.rbScanOrGenerate.getSelectedValue() == 1) {
			panelAssignIDCode.txtIDCode.requestFocusInWindow();
		} else {
			panelAssignIDCode.txtQuantity.requestFocusInWindow();
		}
	}

	/**
	 * Check if the secondary id must be issued before any other action.
	 * This kind of scenario is happened if the secondary pid/scan setting is or 1 or 2.
	 *
	 * @param evt
	 * @return boolean
	 */
	public boolean checkSecondaryIDCode(ScanEvent evt) {
		//If the user settings says YES for assigning secondaryPID/Scan. (Setting Type = 1)
		if (ui != null && ABSUtil.isEmpty(ui.getSecondaryID())
			&& (((settingSecondaryIDCode == 1) && (
				(wearerInventory != null  && (wearerInventory.getWearerEmployment() != null) &&
					(wearerInventory.getWearerEmployment().getGarmentDispenser() != null)
				)))
			|| (settingSecondaryIDCode == 2))) {
				// When setting 1 applies and the wearer has a garment dispenser, or setting 2
				// always applies, a unique item without a secondary ID must get one before
				// anything else. The scanned code becomes the primary ID of a copy that carries
				// the same id and business unit.
				UniqueItemNonPool uinp = new UniqueItemNonPool(ui.getID());
				uinp.setPrimaryID(evt.getIDCode());
				uinp.setBusinessUnit(ui.getBusinessUnit());
				// A result below 1 from addSecondaryID stops further processing of this scan.
				if (addSecondaryID(uinp, direct) < 1) {
					return false;
				}
			}
		return true;
	}

	/**
	 * Popup showing the issued grade and the requested grade, letting the user
	 * choose between them or a third option.
	 */
	class IssueGradeWOOptionPane extends JDialog{
		private JABSOKButton btnOk;
		private ABSRBBtnGroup btnOption;
		private JLabel lblMessage1;
		private JLabel lblMessage2;
		private JLabel lblMessage3;
		private JLabel lblIssuedGrade;
		private JLabel lblReqGrade;
		private int option;

		/**
		 * Resources
		 */
		ABSResourceBundle res1 = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
		/**
		 * @param issuedGrade the quality grade that actually is able to issue.
		 * @param requestedGrade the quality grade that would be issue.
		 * @param message the main message for the current grade option.
		  */
		public IssueGradeWOOptionPane(Frame parentFrame, String issuedGrade, String requestedGrade, String message, int optionSelected){
			// Created non-modal, then made modal just before it is shown, so the constructor
			// blocks at setVisible until OK disposes the dialog; the caller reads getOption only
			// after that.
			super(parentFrame, "", false);
			setTitle(res1.getString("titleWarning"));
			btnOption = new IssueGradeRBGroup().createABSRBBtnGroup();
			btnOk=new JABSOKButton(false);
			btnOk.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					// Only the OK button stores the choice. If the dialog is closed any other way,
					// getOption still returns the radio group's current value, which is the
					// preselected option.
					setOption(btnOption.getSelectedValue());
					dispose();
				}
			});
			lblMessage1 = new JLabel(message,SwingConstants.LEFT);
			Font fontBold = new Font(ABSSettings.getABSFontName(), Font.BOLD, lblMessage1.getFont().getSize());
			lblMessage1.setFont(fontBold);
			lblMessage2 = new JLabel(res1.getString("msgQuestionGrade"),SwingConstants.LEFT);
			lblMessage3 = new JLabel(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Question.gif"));
			lblMessage3.setPreferredSize(new Dimension(120,40));
			lblIssuedGrade = new JLabel(issuedGrade, SwingConstants.LEFT);
			lblIssuedGrade.setFont(fontBold);
			lblReqGrade = new JLabel(requestedGrade, SwingConstants.LEFT);
			lblReqGrade.setFont(fontBold);
			getContentPane().setLayout(new BorderLayout());
			ABSGridBagPanel mainPanel = new ABSGridBagPanel();
			mainPanel.addComponent(lblMessage1,1,1,4,1);
			mainPanel.addComponent(lblMessage3,2,1,1,1);
			mainPanel.addComponent(lblMessage2,2,2,3,1);
			mainPanel.addComponent(btnOption.getRBButton(1),3,1,2,1);
			mainPanel.addComponent(lblIssuedGrade,3,3);
			mainPanel.addComponent(btnOption.getRBButton(2),4,1,2,1);
			mainPanel.addComponent(lblReqGrade,4,3);
			mainPanel.addComponent(btnOption.getRBButton(3),5,1,2,1);
			// Option 4 means the requested grade may not be chosen: the dialog falls back to
			// option 1 and disables option 2 and its label, so the user can only take the issued
			// grade or the third option.
			if (optionSelected == 4) {
				optionSelected = 1;
				btnOption.getRBButton(2).setEnabled(false);
				lblReqGrade.setEnabled(false);
			}
			btnOption.setSelectedValue(optionSelected);
			getContentPane().add(mainPanel,BorderLayout.NORTH);
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.add(btnOk);
			getContentPane().add(buttonPanel,BorderLayout.CENTER);
			validate();
			pack();
			setModal(true);
			setLocationRelativeTo(parentFrame);
			setVisible(true);
		}

		/**
		 * Keeps the radio group and the stored field in step, so getOption and the buttons agree.
		 */
		public void setOption(int option){
			btnOption.setSelectedValue(option);
			this.option = option;
		}

		public int getOption(){
			this.option = btnOption.getSelectedValue();
			return this.option;
		}
	}
	/**
	 *
	 * Small wrapper for the currently selected work order line
	 * and its line number.
	 *
	 */
	private class SelectedWOLWrapper {

		/**
		 * Creates the wrapper for the given line and work order line.
		 */
		public SelectedWOLWrapper(int currentLine, WorkOrderLine currentWOL) {
			this.currentLine = currentLine;
			this.currentWOL = currentWOL;
		}

		/**
		 * Returns the current line.
		 *
		 * @return int
		 */
		public int getCurrentLine() {
			return currentLine;
		}

		/**
		 * Returns the current work order line.
		 *
		 * @return WorkOrderLine
		 */
		public WorkOrderLine getCurrentWOL() {
			return currentWOL;
		}

		/**
		 * Contains the current line.
		 */
		private int currentLine = -1;

		/**
		 * Contains the current work order line.
		 */
		private WorkOrderLine currentWOL = null;
	}
}
