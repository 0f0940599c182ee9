package obvatia.forms.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.garment.GenerateWorkOrderForm;
import obvatia.forms.garment.JABSWearerEmploymentSearchField;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JModalGenerationProgress;
import java.awt.Frame;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;

public class JReturnToStock extends JABSPresentationObject implements ABSProcessListener {
	ABSRBBtnGroup btnReturnToStock;
	JABSCheckBox cbRelatedToCustomer;
	QualityGradeComboBox cmbStockGrade;
	ArrayList<QualityGrade> qualityGrades;
	UniqueItem uniqueitem;
	boolean pantsNU;
	StockAvailableDTO currentStockAvailableDTO;

	JABSCustomerSearchField srfCustomer;
	JABSWearerEmploymentSearchField srfWearer;
	NonUniqueItemsTable garmentsTable;
	ReasonCodeComboBox cmbReasonNU;
	ABSRBBtnGroup btnReturnToStockNU;
	JABSCheckBox cbRelatedToCustomerNU;
	QualityGradeComboBox cmbStockGradeNU;
	SizeDefinitionComboBox cmbSizeNU;
	JABSComboBox cmbLengthNU;
	RagReasonComboBox cmbRagReasonNU;

	Customer customer;
	WearerInventory wearerInventory;
	int ageInWeeksNU;

	boolean modifications;

	JTabbedPane tabbedPanel;
	private JDialog parentDialog;

	boolean stockRoomModule;
	RagReason prevRagReasonNU;
	JABSRedisplayField txtActualStock;
	JABSRedisplayField txtActualStockNU;
	GenerateWorkOrderForm dialogGenerateWorkOrder;
	DetachEmblemDialog detachEmblemDlg;
	ProductListPerCustomer plpcNU;
	ArrayList emblems;
	private boolean isLST;
	private boolean allowFreeInventorySetting;
	private int allowReplaceFreeInventorySetting;
	private boolean isDefaultAllowReplaceFreeInventorySetting;
	long stockAvailable;
	long stockAvailableNU;


	protected void calculateAvailableStock() {

		// Stock is only computed when the stock room module or LST is active. With LST alone the
		// value is stored in stockAvailable but never shown.
		if (!stockRoomModule && !isLST) {
			return;
		}
		try {

			long customerID = -1;
			if (ABSSettings.getCurrentCustomer() != null) {
				customerID = ABSSettings.getCurrentCustomer().getID();
			}
			boolean customerOwned = uniqueitem.isCustomerOwned();

			long productID = uniqueitem.getProduct().getID();
			long sizeID = uniqueitem.getSizeDefinition().getID();
			int priority;
			// A grade chosen in the combo overrides the item's own fixed quality grade for the
			// priority used in the stock query.
			QualityGrade qg = (QualityGrade)cmbStockGrade.getSelectedItem();
			if (qg != null) {
				priority = qg.getPriority();
			} else {
				priority = uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getPriority();
			}
			boolean onlyNonUnique = false;
			boolean addModif = modifications;

			// Reuse the cached value when the query parameters have not changed
			if (isSameStockAvailableDTO(customerID, customerOwned, productID, sizeID, priority, onlyNonUnique,
					addModif, cbRelatedToCustomer.isSelected(), 0, true)) {
				// The cached DTO holds the result of the last identical query, so repeated
				// selection events on the grade combo or checkbox do not hit the stock room
				// manager again.
				stockAvailable = currentStockAvailableDTO.getStockAvailable();
			} else {
				stockAvailable = ProxyAppServer.getInstance().getStockRoomMgr().getAvailableStock(customerID,
						customerOwned, productID,
						sizeID, priority, onlyNonUnique, addModif, cbRelatedToCustomer.isSelected(), 0, true);

				// The DTO is rebuilt from the same ten arguments passed to getAvailableStock, so
				// the next isSameStockAvailableDTO check compares against exactly this query.
				currentStockAvailableDTO = new StockAvailableDTO(customerID,
						customerOwned, productID,
						sizeID, priority, onlyNonUnique, addModif, cbRelatedToCustomer.isSelected(), 0, true);
				currentStockAvailableDTO.setStockAvailable(stockAvailable);
			}

			onlyNonUnique = true;
			addModif = false;

			// Negative availability from the server is shown as 0, so the field never displays a
			// negative count.
			if (stockAvailable < 0) {
				stockAvailable = 0;
			}
			if (stockRoomModule) {
				txtActualStock.setText(stockAvailable + "");
			}
		} catch (NullPointerException e) {
			txtActualStock.setText("");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	protected void calculateAvailableStockNU() {

		if (!stockRoomModule && !isLST) {
			return;
		}
		try {
			long customerID = -1;
			long productID = wearerInventory.getProduct().getID();
			long sizeID = 0;
			// For pants the length combo carries the size definition used for stock, and for other
			// garments the size combo does.
			if (pantsNU) {
				sizeID = ((SizeDefinition)cmbLengthNU.getSelectedItem()).getID();
			} else {
				sizeID = ((SizeDefinition)cmbSizeNU.getSelectedItem()).getID();
			}
			boolean customerOwned = false;
			int priority = 1;
			// The priority is taken from the first source that yields a grade: the selected grade,
			// then the theoretical grade for the garment age, then the customer's default grade.
			// If none applies it stays 1.
			QualityGrade qg = (QualityGrade)cmbStockGradeNU.getSelectedItem();
			if (qg != null) {
				priority = qg.getPriority();
			} else {
				QualityGrade grade = determineTheoreticalGradeForAgeInWeeksNU(ageInWeeksNU);
				if (grade != null) {
					priority = grade.getPriority();
				} else {
					Customer customer = srfCustomer.getSelectedCustomer();
					WearerEmployment we = (WearerEmployment)srfWearer.getPersistentObject();
					// With no customer selected no default grade can be derived, so the method
					// returns without querying and leaves the previous stock text unchanged.
					if (customer == null) {
						return;
					}
					try {
						customer = (Customer)ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(customer.getID());
						we = (WearerEmployment)ProxyAppServer.getInstance().getGarmentMgr().getWearerEmployment(we.getID());
					} catch (Exception e) {
						ExceptionHandler.handle(e);
					}
					grade = QualityGrade.determineDefaultGrade(productID, wearerInventory.getSizeDefinition().getID(), customer, we, (ReasonCode)cmbReasonNU.getSelectedItem());
					if (grade != null) {
						// The grade is swapped for the matching instance from qualityGrades, so
						// the priority comes from the list that backs the combo.
						grade = qualityGrades.get(qualityGrades.indexOf(grade));
						priority = grade.getPriority();
					}
				}
			}
			boolean onlyNonUnique = true;
			boolean addModif = false;

			// This is the field customer, not the local one declared inside the default-grade
			// branch. A refreshed customer from that branch does not affect the query.
			if (customer != null) {
				customerID = customer.getID();
			}
			stockAvailableNU = 	ProxyAppServer.getInstance().getStockRoomMgr().getAvailableStock(customerID,
						customerOwned, productID,
						sizeID, priority, onlyNonUnique, addModif, cbRelatedToCustomerNU.isSelected(), 0, true);
			if (stockAvailableNU < 0) {
				stockAvailableNU = 0;
			}
			if (stockRoomModule) {
				txtActualStockNU.setText(stockAvailableNU + "");
			}
		} catch (NullPointerException e) {
			txtActualStockNU.setText("");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	public void actionReplace(ReasonCode reason) {

		try {
			Customer customer = null;
			Wearer wearer = null;
			ArrayList inventories = null;
			// Tab 0 works on the scanned unique item and the other tab works on the selected
			// wearer. The unique-item path assumes the item is a UniqueItemNonPool.
			if (tabbedPanel.getSelectedIndex() == 0) {
				customer = uniqueitem.getCustomer();
				wearer = ((UniqueItemNonPool)uniqueitem).getWearerEmployment().getWearer();
				if (((UniqueItemNonPool)uniqueitem).getWearerInventory() != null) {
					inventories = new ArrayList();
					inventories.add(((UniqueItemNonPool)uniqueitem).getWearerInventory());
				}
			} else {
				customer = srfCustomer.getSelectedCustomer();
				wearer = ((WearerEmployment)srfWearer.getPersistentObject()).getWearer();
				inventories = ((WearerEmployment)srfWearer.getPersistentObject()).getWearerInventories();
			}
			try {
				Customer cust = (Customer)ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(customer.getID());

				// Only one work order dialog is kept open, so any earlier one is disposed before a
				// new one is created.
				if (dialogGenerateWorkOrder != null) {
					dialogGenerateWorkOrder.dispose();
				}

				//Free inventory radio button initialization
				boolean generateFreeInventory = false;
				boolean allowFreeInventory = false;
				// Free inventory can be offered only when the global setting, the replace setting
				// (value 1) and the item's free-extra flag all hold. Whether it is preselected
				// depends on the default setting.
				if (allowFreeInventorySetting && uniqueitem != null && uniqueitem instanceof UniqueItemNonPool &&
						((UniqueItemNonPool)uniqueitem).isFreeExtraGarment() && allowReplaceFreeInventorySetting == 1) {
					allowFreeInventory = true;
					if (isDefaultAllowReplaceFreeInventorySetting) {
						generateFreeInventory = true;
					} else {
						generateFreeInventory = false;
					}
				}

				// The chosen rag reason is remembered before the dialog opens, so it is still
				// available when the rag action runs after replacement.
				if (btnReturnToStockNU.getSelectedValue() == 2) {
					prevRagReasonNU = (RagReason)cmbRagReasonNU.getSelectedItem();
				}

				if (getParentFrame() != null) {
					dialogGenerateWorkOrder = new GenerateWorkOrderForm(
							getParentFrame(), wearer, null, true, generateFreeInventory,
							allowFreeInventory, false, false, cust, inventories, false,
							reason, true, this, true, false, true, true, allowFreeInventory);
				} else {
					// Without a parent frame the dialog is parented to the enclosing dialog's
					// owner, and no wearer or inventories are passed.
					dialogGenerateWorkOrder = new GenerateWorkOrderForm(
							(Frame)parentDialog.getParent(), null, null, true, generateFreeInventory,
							allowFreeInventory, false, false, cust, null, false,
							reason, true, this, true, false, true, true, allowFreeInventory);

				}
				dialogGenerateWorkOrder.setReplacementRenewal(this, cust, wearer, reason);

				//Requested date attributes are taken from the item's wearer employment
				if (uniqueitem != null) {
					dialogGenerateWorkOrder.setAttributesForRequestedDate(((UniqueItemNonPool)uniqueitem).
							getWearerEmployment());
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	public void startReplace(String customerReference, Date orderedDate, Date requestedDate,
            ReasonCode reasonCode, int deliverFrom,
			boolean customerOwned, boolean customerRelated,
			int activateFlag, boolean printWorkOrders,
			String remark, long stockroomID, boolean isExpressOrder, long priorityID, 
			long workOrderReferenceNumberID, ReasonCode reasonCodeFreeOfCharge, boolean allowPhasedDelivery

		) {

		try {
			ArrayList selections = new ArrayList();

			ReplacementRenewal rr = new ReplacementRenewal();
			// customerID stays 0 when the unique item has no customer.
			long customerID = 0;
			if (tabbedPanel.getSelectedIndex() == 0) {
				if (uniqueitem != null) {
					if (uniqueitem.getCustomer() != null) {
						customerID = uniqueitem.getCustomer().getID();
					}
					rr.setWearerEmployment(((UniqueItemNonPool)uniqueitem).getWearerEmployment());
					rr.setEmploymentNr(((UniqueItemNonPool)uniqueitem).getWearerEmployment().getSequenceNumber());
					rr.setProduct(uniqueitem.getProduct());
					rr.setSize(uniqueitem.getSizeDefinition());
					rr.setFinishingMethod(uniqueitem.getFinishingMethod());
					// -1 marks a replacement with no linked wearer inventory.
					rr.setWearerInventoryId(((UniqueItemNonPool)uniqueitem).getWearerInventory() != null ? 
							((UniqueItemNonPool)uniqueitem).getWearerInventory().getID() : -1);
					rr.addUniqueID(uniqueitem.getID());
				}
				rr.setStartDate(orderedDate);
			} else {
				customerID = srfCustomer.getSelectedCustomer().getID();
				rr.setWearerEmployment((WearerEmployment)srfWearer.getPersistentObject());
				rr.setEmploymentNr(((WearerEmployment)srfWearer.getPersistentObject()).getSequenceNumber());
				rr.setProduct(wearerInventory.getProduct());
				rr.setSize(wearerInventory.getSizeDefinition());
				rr.setFinishingMethod(wearerInventory.getFinishingMethod());
				rr.setWearerInventoryId(wearerInventory != null ? wearerInventory.getID() : -1);
				// Only rows ticked in the garments table are added to the replacement.
				ArrayList dataArray = garmentsTable.getTableModel().getDataArray();
				if (dataArray != null) {
					Iterator it = dataArray.iterator();
					while (it.hasNext()) {
						NonUniqueItem obj = (NonUniqueItem)it.next();
						if (obj.isSelected()) {
							rr.addNonUniqueID(obj.getID());
						}
					}
				}
			}
			selections.add(rr);
			ABSResourceBundle resReplacement = ABSResourceBundle.getBundle("ReplacementRenewal_Res");
			JModalGenerationProgress progressDlg = new JModalGenerationProgress(resReplacement.getString("Replacement_Renewal1"), false, true, true);
			progressDlg.setSize(600, 300);
			progressDlg.setModal(true);
			
			// The worker thread must be started before setVisible, because the modal progress
			// dialog blocks this thread until it closes.
			new ReplaceThread(selections, customerID, false, customerReference, orderedDate,
            		requestedDate, reasonCode, deliverFrom, customerOwned, customerRelated,
					(tabbedPanel.getSelectedIndex() == 0), activateFlag, printWorkOrders,
					remark, stockroomID, uniqueitem, isExpressOrder, priorityID, workOrderReferenceNumberID, 
					uniqueitem != null ? uniqueitem.getBusinessUnit() : ABSSettings.getCurrentBusinessUnit(), 
					reasonCodeFreeOfCharge, allowPhasedDelivery, progressDlg).start();
			
			// This form is told when processing ends, in addition to the thread's own listener.
			progressDlg.addABSProcessListener(this);
			progressDlg.setVisible(true);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}


	private class ReplaceThread extends Thread implements ABSProcessListener {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ReplacementRenewal_Res");
		ArrayList selections;
		long customerID;
		boolean test;
		String customerReference;
		String remark;
		Date orderedDate;
		Date requestedDate;
		ReasonCode reasonCode;
		int deliverFrom;
		boolean customerOwned;
		boolean customerRelated;
		JModalGenerationProgress progressDlg;
		boolean tabUnique;
		int activateFlag;
		boolean printWorkOrders;
		long stockroomID;
		boolean isExpressOrder;
		ArrayList workorders;
		UniqueItem ui;
		long priority;
		private long workOrderReferenceNumberID;
		BusinessUnit bu;
		ReasonCode reasonCodeFreeOfCharge;
		boolean allowPhasedDelivery;

		ReplaceThread(ArrayList selections, long customerID, boolean test, String customerReference,
            Date orderedDate, Date requestedDate, ReasonCode reasonCode, int deliverFrom,
			boolean customerOwned, boolean customerRelated, boolean tabUnique, int activateFlag, boolean printWorkOrders,
			String remark, long stockroomID, UniqueItem ui, boolean isExpressOrder, long priorityID, 
			long workOrderReferenceNumberID, BusinessUnit bu, ReasonCode reasonCodeFreeOfCharge, boolean allowPhasedDelivery, 
			JModalGenerationProgress progressDlg) throws RemoteException {
			// As a daemon thread it does not keep the application alive if the client exits
			// mid-run.
			setDaemon(true);
			this.selections = selections;
			this.customerID = customerID;
			this.test = test;
			this.customerReference = customerReference;
			this.remark = remark;
			this.orderedDate = orderedDate;
			this.requestedDate = requestedDate;
			this.reasonCode = reasonCode;
			this.deliverFrom = deliverFrom;
			this.customerOwned = customerOwned;
			this.customerRelated = customerRelated;
			this.tabUnique = tabUnique;
			this.activateFlag = activateFlag;
			this.printWorkOrders = printWorkOrders;
			this.stockroomID = stockroomID;
			this.ui = ui;
			this.isExpressOrder = isExpressOrder;
			this.priority = priorityID;
			this.workOrderReferenceNumberID = workOrderReferenceNumberID;
			this.bu = bu;
			this.reasonCodeFreeOfCharge = reasonCodeFreeOfCharge;
			this.allowPhasedDelivery = allowPhasedDelivery;

			this.progressDlg = progressDlg;
			progressDlg.addABSProcessListener(this);

			// The callback object is keyed by this thread's hash code, so progress updates from
			// the server reach this dialog's callback thread.
			CallbackObject callbackObj = new CallbackObject(this.hashCode() + "");

			progressDlg.setCallbackObject(callbackObj);
			CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
			callbackThread.start();
		}

		public void run() {
			try {
				workorders = ProxyAppServer.getInstance().getGarmentMgr().replacementRenewalWithPhasedDelivery(
                		progressDlg.getCallbackObject(),
						customerID, selections, test, 
						customerReference, ABSUtil.fromDateToLong(orderedDate), ABSUtil.fromDateToLong(requestedDate), 
						reasonCode, deliverFrom, customerOwned, customerRelated,  
						activateFlag, remark, false, "ReturnToStock", stockroomID, isExpressOrder, allowPhasedDelivery, priority,
						workOrderReferenceNumberID, bu, reasonCodeFreeOfCharge);
			} catch (Exception ex) {
				progressDlg.dispose();
				ExceptionHandler.handleWithDialog(ex, res.getString("Failed_to_make"));
			}
		}
		public void processFinished() {
			if (tabUnique) {
				long replacementWorkOrderID = -1;
				WorkOrder wo = null;
				// Only the first generated work order is linked to the return or rag action.
				if (workorders != null && workorders.size() > 0) {
					wo = (WorkOrder)workorders.get(0);
					replacementWorkOrderID = wo.getID();
				}
				if (btnReturnToStock.getSelectedValue() == 1)
				{
					// The item takes the work order's user and timestamp, so the following return
					// to stock matches the record the server just changed.
					if (wo != null) {
						uniqueitem.setSystemUserID(wo.getSystemUserID());
						uniqueitem.setTimestamp(wo.getTimestamp());
					}
					actionReturnToStock(replacementWorkOrderID);
				}
				else
					actionRag(ui, replacementWorkOrderID);
			} else {
				if (btnReturnToStockNU.getSelectedValue() == 1) {
					actionReturnToStockNU(true);
				} else {
					// Non-unique rag uses the emblem list held in the emblems field.
					actionRagNU(emblems, true);
				}
				// The table is reloaded so that returned or ragged garments reflect the server
				// state.
				garmentsTable.populate(wearerInventory);
			}
			if (printWorkOrders) {
				// Printing runs on its own thread so the finish callback is not held up by the
				// print job.
				new Thread() {
					public void run() {
						GenerateWorkOrderForm.printWorkOrders(workorders);
					}
				}.start();
			}
		}
		public void processStarted() {};
	}

	public void rag() {
	}
	
	public boolean hasUniqueItemEmblems() {
		try {
			
			// Reports true if at least one emblem row links to this unique item. Any lookup error
			// counts as no emblems.
			long id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("UNIQUEITEMEMBLEM", 
					"UNIQUEITEM_LINK_ID", "UNIQUEITEMEMBLEM_ID", Long.valueOf(uniqueitem.getID()));
			return id > 0;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean hasNonUniqueItemEmblems() {
		EmblemTemplate et = wearerInventory.getEmblemTemplate();
		if (et == null) {
			try {
				// The product list entry is first looked up with the inventory's finishing method.
				// If none is found, it is retried without one (-1). The result is kept in plpcNU
				// for later calls.
				if (plpcNU == null && wearerInventory.getFinishingMethod() != null) {
					plpcNU = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(srfCustomer.getPersistentObject().getID(), 
							wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID(), wearerInventory.getFinishingMethod().getID(), 
							ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));
				}
				if (plpcNU == null) {
					plpcNU = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(srfCustomer.getPersistentObject().getID(), 
							wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID(), -1, 
							ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));
				}
				if (plpcNU != null) {
					et = plpcNU.getEmblemTemplate();
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
		// Emblems exist only if the template has at least one line. Errors again count as none.
		if (et == null) {
			return false;
		} else {
			try {
				
				long id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("EMBLEMTEMPLATELINE", 
						"EMBLEMTEMPLATE_ID", "EMBLEMTEMPLATELINE_ID", Long.valueOf(et.getID()));
				return id > 0;
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	protected static boolean hasAdvancedPickingModule() {
		try {
			// The check is made for the plant of the current business unit. On error the user is
			// told and false is returned.
			boolean hasAdvPicking = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPICKING");
			return hasAdvPicking;
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, "Cannot determine if ADVANCEDPICKING module is installed");
			return false;
		}
	}
	
	public void actionDetachEmblems() {
		if (detachEmblemDlg != null) {
			detachEmblemDlg.dispose();
		}
		try {
			// Mode 1 is passed for return to stock and 3 for rag. Any earlier detach dialog was
			// disposed first.
			detachEmblemDlg = new DetachEmblemDialog(MainFrame.getInstance(), false, 
					this, 
					uniqueitem, 
					null, 0, (btnReturnToStock.getSelectedValue() == 1 ? 1 : 3), 
					null);
		} catch (Exception e) {
			// If the detach dialog cannot be built, the flow continues with the return-to-stock or
			// rag step without detaching emblems.
			this.actionReturnToStockOrRagReason();
        }
	}


}
