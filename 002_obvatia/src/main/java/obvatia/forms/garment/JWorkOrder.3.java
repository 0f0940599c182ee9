package obvatia.forms.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.PlantDepartment;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.delivery.JABSConsumptionPointSearchField;
import obvatia.forms.delivery.RouteComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;

public class JWorkOrder extends JABSPresentationObject {
	protected JABSOptionsComboBox cmbWorkOrderType;
	protected JABSStringTextField  txtCustomerReference;
	protected JABSWorkOrderSearchField srfCreditForSalesNote;
	protected JABSCustomerSearchField srfCustomer;
	protected JABSWearerEmploymentSearchField srfWearerEmployment;
	protected JABSSpinField sfEmployeeNr;
	
	protected ReasonCodeComboBox cmbReasonCode;
	protected JABSTextArea txtRemark;
	
	protected StockRoomComboBox cmbStockRoom;
	protected JABSDateField dfEntryDate;
	protected JABSDateField dfOrderedByCustomer;
	protected JABSDateField dfDeliveryDate;
	protected JABSDateField dfExpectedFullfillmentDate;
	protected JABSDateField dfFullfillmentDate;
	protected ABSRBBtnGroup rbType;
	protected JABSCheckBox cbAllowPhasedDelivery;
	private JABSStringTextField txtOpportunity;
	JABSCheckBox cbDirectInvoice;
	private JABSCheckBox cbInvoicePastRequestedDelDate;
	DepartmentComboBox cmbDepartment;
	DistributionPointComboBox cmbDistributionPoint;
	protected JABSConsumptionPointSearchField srfConsumptionPoint;
	RouteComboBox cmbRoute;
	protected WorkOrderLinesTable linesTable;
	boolean hasAxapta;
	JABSCheckBox cbExported;
	int determineStartRent;
	int extConsumpPointSelection;
	JABSOptionsComboBox cmbStartRent;
	JABSDateField dfStartDateRent;
	
	protected JABSRedisplayField txtCreationUserName;
	protected JABSRedisplayField txtWebName;
	protected JABSDateField dfTimestamp;
	protected JABSRedisplayField txtSystemUserName;
	
	protected JABSRedisplayField txtPackingDept;
	protected JABSRedisplayField txtExecutedBy;
	
	protected JABSCheckBox cbReplacement;
	protected JABSCheckBox cbOrdered;
	protected JABSCheckBox cbPickListPrinted;
	protected JABSCheckBox cbEmblemPickList;
	protected JABSCheckBox cbLabels;
	protected JABSCheckBox cbWO;
	int updateWOPrinted;
	
	int keep1SalesPersonSalesNote;
	int keep2SalesPersonSalesNote;
	protected JABSEmployeeSearchField srfSalesPerson1;
	protected JABSEmployeeSearchField srfSalesPerson2;
	
	boolean zipSalesEmployee;
	
	protected JABSCheckBox cbFixedStockroom;
	protected JABSDateField dfInternalShippingDate;
	protected OrderPriorityComboBox cmbPriority;
	private JABSComboBox cmbWOReferenceNumber;
		
	protected JABSDateField dfCreationDate1;
	protected JABSDateField dfCreationDate2;
	protected JABSDateField dfApproved;
	protected JABSDateField dfPicked;
	
	private JABSRedisplayField txtApproved;
	private JABSRedisplayField txtPicked;
	
	private JABSDateField dfApprovedDate;
	private JABSRedisplayField txtApprovedBy;
	
	private boolean hasSalesForce;
	
	protected void mapObjectToScreenSupervision(WorkOrder wo) {
		dfApprovedDate.setDate(wo.getWebOrderApprovalDate());
		txtApprovedBy.setText(wo.getWebOrderApprovalUser());
	}

	protected void mapObjectToScreenRepresentatives(WorkOrder wo) {
		srfSalesPerson1.setPersistentObject(null);
		srfSalesPerson2.setPersistentObject(null);
		// The sales person fields are only filled for origins 6 and 7. For every other origin both
		// fields stay empty after the reset above.
		if ((wo.getOrigin() == 6) || (wo.getOrigin() == 7)) {
			if ((keep1SalesPersonSalesNote > 0 && wo.getOrigin() == 6) || zipSalesEmployee) {
				if (zipSalesEmployee) {
					// For ZIP sales employees a new order (mode 1) shows the employee derived for
					// the order. Other modes show the stored employee.
					if (getMode() == 1) {
						srfSalesPerson1.setPersistentObject(redisplayEmployeeForZIPSales(wo, 1));
					} else {
						srfSalesPerson1.setPersistentObject(wo.getSalesEmployee1());
					}
					srfSalesPerson1.setVisible(true);
					srfSalesPerson1.setNotNull(false);
				} else {
					srfSalesPerson1.setPersistentObject(wo.getSalesEmployee1());
				}
				// Once the order has an invoice header with a positive ID, the sales persons can
				// no longer be edited.
				if (wo.getInvoiceHeader() != null && wo.getInvoiceHeader().getID() > 0) {
					srfSalesPerson1.setEnabled(false);
				} else if (getMode() == 2 && !zipSalesEmployee) { // zip sales employee fields are read-only
					srfSalesPerson1.setEnabled(true);
				}
				if (zipSalesEmployee) {
					srfSalesPerson1.setEnabled(false);				
				}
			}
			if ((keep2SalesPersonSalesNote > 0 && wo.getOrigin() == 6) || zipSalesEmployee) {
				if (zipSalesEmployee) {
					if (getMode() == 1) {
						srfSalesPerson2.setPersistentObject(redisplayEmployeeForZIPSales(wo, 2));
					} else {
						srfSalesPerson2.setPersistentObject(wo.getSalesEmployee2());
					}
					srfSalesPerson2.setVisible(true);
					srfSalesPerson2.setNotNull(false);
				} else {
					srfSalesPerson2.setPersistentObject(wo.getSalesEmployee2());
				}
				if (wo.getInvoiceHeader() != null && wo.getInvoiceHeader().getID() > 0) {
					srfSalesPerson2.setEnabled(false);
				} else if (getMode() == 2) {
					srfSalesPerson2.setEnabled(true);
				}
				if (zipSalesEmployee) {
					srfSalesPerson2.setEnabled(false);				
				}
			}		
		} 
		// The creation and approval dates are shown read-only. The second creation date only holds
		// the creation date for orders with a web user; otherwise it shows the maximum date.
		dfCreationDate1.setDate(ABSUtil.fromTimestampToDate(wo.getCreationTimestamp()));
		dfCreationDate2.setDate(wo.getWebUserName() != null ? ABSUtil.fromTimestampToDate(wo.getCreationTimestamp()) : ABSUtil.getABSMaxDate());
		dfApproved.setDate(ABSUtil.fromTimestampToDate(wo.getApprovalTimestamp()));
		txtApproved.setText(wo.getApprovalUser() != null ? wo.getApprovalUser().getName() : "");
		dfPicked.setDate(wo.getPickDate());
		txtPicked.setText(wo.getPickUserID()>0 ? ProxyAppServer.getInstance().getSysUserName(wo.getPickUserID()) : "");
		
		dfCreationDate1.setEnabled(false);
		dfCreationDate2.setEnabled(false);
		dfApproved.setEnabled(false);
		dfPicked.setEnabled(false);
		dfTimestamp.setEnabled(false);
		// In mode 1 the user and timestamp fields show the current user and today's date, because
		// the order has not been saved yet.
		if (getMode() == 1) {
			txtCreationUserName.setText(ProxyAppServer.getInstance().getSysUserProfile().getName());
			txtSystemUserName.setText(ProxyAppServer.getInstance().getSysUserProfile().getName());
			dfTimestamp.setDate(new java.sql.Date(System.currentTimeMillis()));
		} else {
			txtCreationUserName.setText(ProxyAppServer.getInstance().getSysUserName(wo.getCreationUserID()));
			txtSystemUserName.setText(ProxyAppServer.getInstance().getSysUserName(wo.getSystemUserID()));
			txtWebName.setText(wo.getWebUserName());
			Timestamp t = wo.getTimestamp();
			if (t != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(t);
				dfTimestamp.setDate(new java.sql.Date(cal.getTime().getTime()));
			}
		}
	}
	
	private void fillProductInformation(WorkOrder wo) {
		try {
			cbOrdered.setEnabled(false);
			cbReplacement.setEnabled(false);
			cbPickListPrinted.setEnabled(false);
			cbEmblemPickList.setEnabled(false);
			cbLabels.setEnabled(false);
			cbWO.setEnabled(false);
			// The printed checkbox is only shown when updateWOPrinted is non-zero.
			cbWO.setVisible(updateWOPrinted != 0);
			
			txtPackingDept.setText("");
			txtExecutedBy.setText("");
			PlantDepartment pd;
			
			if (getMode() == 1) {
				if (ABSSettings.getWorkstationSettings() != null && ABSSettings.getWorkstationSettings().getPlantDepartment() != null) {
					pd = (PlantDepartment) ProxyAppServer.getInstance().getPlantMgr().genericLoad(ABSSettings.getWorkstationSettings().getPlantDepartment().getID(), PlantDepartment.class);
					txtPackingDept.setText(pd.getCode(), pd.getDescription());
				}
				cbOrdered.setSelected(false);
				cbReplacement.setSelected(false);
				cbPickListPrinted.setSelected(false);
				cbEmblemPickList.setSelected(false);
				cbLabels.setSelected(false);
				cbWO.setSelected(false);
			} else {
				if (wo.getPlantDepartment() != null) {
					pd = (PlantDepartment) ProxyAppServer.getInstance().getPlantMgr().genericLoad(wo.getPlantDepartment().getID(), PlantDepartment.class);
					txtPackingDept.setText(pd.getCode(), pd.getDescription());
				}
				cbReplacement.setSelected(wo.isReplacement());
				cbOrdered.setSelected(wo.isOrdered());
				cbPickListPrinted.setSelected(wo.isPickListPrinted());
				cbEmblemPickList.setSelected(wo.isEmblemPickListPrinted());
				cbLabels.setSelected(wo.isLabelsPrinted());
				// This box is filled from the labels-printed flag, the same flag as cbLabels.
				cbWO.setSelected(wo.isLabelsPrinted());
			}
			
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Copies screen values into the given WorkOrder. A null argument is ignored.
	 */
	protected void mapScreenToObject(PersistentObject po) {
		if (po == null) {
			return;
		}
		WorkOrder wo = (WorkOrder)po;
		
		wo.setReferenceNumber(txtCustomerReference.getText());
		wo.setWorkOrderType(cmbWorkOrderType.getSelectedOption());	
		wo.setCustomer(srfCustomer.getSelectedCustomer());
		//preserve employment information correct a WorkOrder comes from:
		//object will then have a correct state when stored in DB in case of changes
		//or when nothing has been changed in the screen
		if (srfWearerEmployment.getPersistentObject() != null) {
			WearerEmployment wearerEmployment = (WearerEmployment)srfWearerEmployment.getPersistentObject();
			// A matching sequence number keeps the employment object from the search field as is;
			// any other number stands for a different employment of the same wearer.
			if (wearerEmployment.getSequenceNumber() == sfEmployeeNr.getIntValue()) {
				wo.setWearerEmployment(wearerEmployment);
			} else {
				long wearer_id = wearerEmployment.getWearer().getID();
				long seq = (long) sfEmployeeNr.getIntValue();
				long employmentID = 0;
				try {
					// Looks up the employment ID by wearer and sequence number. If the lookup
					// throws, employmentID stays 0 and the order is still given an employment
					// object holding that 0 ID.
					employmentID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", "WEARER_ID", wearer_id, "SEQUENCENUMBER", seq);
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
				wo.setWearerEmployment(new WearerEmployment(employmentID));
				wo.getWearerEmployment().setWearer(wearerEmployment.getWearer());
				wo.getWearerEmployment().setSequenceNumber((short) sfEmployeeNr.getIntValue());
			}
		} else {
			wo.setWearerEmployment(null);
		}
		// The stock room is kept when the combo is empty and the order already has one. It is only
		// cleared when nothing was set before.
		if (wo.getProcessingStockRoom() == null || cmbStockRoom.getSelectedItem() != null) {
			wo.setProcessingStockRoom((StockRoom)cmbStockRoom.getSelectedItem());
		}
		wo.setReasonCode((ReasonCode)cmbReasonCode.getSelectedItem());
		wo.setRemark(txtRemark.getText());
		setSalesEmployees(wo);
		wo.setDeliverFrom(rbType.getSelectedValue());
		wo.setAllowPhasedDelivery(cbAllowPhasedDelivery.isSelected());
		// The entry date is only overwritten when the field yields a date, so an empty field
		// leaves the stored entry date in place.
		if (dfEntryDate.getSQLDate() != null && !dfEntryDate.getSQLDate().toString().isEmpty()) {
			wo.setEntryDate(dfEntryDate.getSQLDate());
		}
		wo.setRequestDate(dfOrderedByCustomer.getSQLDate());
		wo.setNeededDate(dfDeliveryDate.getSQLDate());
		wo.setExpectedCompleteDate(dfExpectedFullfillmentDate.getSQLDate());
		wo.setCompletionDate(dfFullfillmentDate.getSQLDate());
		// Origin and sub type are only derived in modes 1 and 4, so a stored order keeps its
		// origin in other modes. The later checks win: type 4 gives origin 6, type 5 gives 7,
		// types 7 and 91 give 9, and anything else gives 2. Only type 91 sets sub type 1.
		if (getMode() == 1 || getMode() == 4) {
			wo.setOrigin(2);
			if (cmbWorkOrderType.getSelectedOption() == 4) {
				wo.setOrigin(6);
			}
			if (cmbWorkOrderType.getSelectedOption() == 5) {
				wo.setOrigin(7);
				
				// A credit sales note takes over the invoice business unit of the work order it
				// credits, when one is chosen.
				wo.setCreditWorkOrder((WorkOrder) srfCreditForSalesNote.getPersistentObject());
				if (wo.getCreditWorkOrder() != null) {
					wo.setInvoiceBusinessUnit(wo.getCreditWorkOrder().getInvoiceBusinessUnit());
				}
			}
			if (cmbWorkOrderType.getSelectedOption() == 7 ||
				 cmbWorkOrderType.getSelectedOption() == 91) {
				wo.setOrigin(9);
			}	
			wo.setSubType(cmbWorkOrderType.getSelectedOption()==91?1:0);
		}		
		wo.setDirectInvoice(cbDirectInvoice.isSelected());	
		
		if (cmbWorkOrderType.getSelectedOption() == 4 ||
				 cmbWorkOrderType.getSelectedOption() == 5) {
			
			// For type 4 with external consumption point selection, the distribution point only
			// comes from the consumption point field. The distribution point combo is not used
			// there.
			if (cmbWorkOrderType.getSelectedOption() == 4 && extConsumpPointSelection == 1) {
				if (srfConsumptionPoint.getPersistentObject() != null) {
					wo.setDistributionPoint((DistributionPoint)srfConsumptionPoint.getPersistentObject());
				}	
			} else if (cmbDistributionPoint.getSelectedItem() != null) {
				wo.setDistributionPoint((DistributionPoint)cmbDistributionPoint.getSelectedItem());
			}
			if (cmbDepartment.getSelectedItem() != null && wo.getDistributionPoint() != null) {
				// The chosen department is written onto the distribution point object itself, not
				// onto the work order.
				wo.getDistributionPoint().setDepartment((Department)cmbDepartment.getSelectedItem());
			}				
			if (cmbRoute.getSelectedItem() != null) {
				wo.setRoute((Route) cmbRoute.getSelectedItem());								
			} else {
				wo.setRoute(null);				
			}
			// A route without a driving day gets the weekday of the delivery date. If loading that
			// Day fails, a bare Day with only the ID is used so the route still gets a day.
			if (wo.getRoute() != null && wo.getRoute().getDrivingDay() == null) {
				long dayID = ABSUtil.getABSDayOfWeek(dfDeliveryDate.getSQLDate());
				Day day = null;
				try {
					day = (Day) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(dayID, Day.class);
				} catch (Exception e) {
					day = new Day(dayID);
				}
				wo.getRoute().setDrivingDay(day);
			}						
		}
		if (cmbWorkOrderType.getSelectedOption() == 3) {				
			wo.setDistributionPoint((DistributionPoint)cmbDistributionPoint.getSelectedItem());
			if (cmbDepartment.getSelectedItem() != null && wo.getDistributionPoint() != null) {
				wo.getDistributionPoint().setDepartment((Department)cmbDepartment.getSelectedItem());
			}		
		}
		// A type 4 order with no lines has its invoice business unit cleared. This also drops a
		// unit set earlier in this method.
		if (cmbWorkOrderType.getSelectedOption() == 4 && linesTable.getTableModel().getRowCount() == 0) {
			wo.setInvoiceBusinessUnit(null);
		}
		
		// For a new type 3 order with no route, the customer's next route stop from the request
		// date supplies a default route. If the lookup fails, the route stays empty.
		if (cmbWorkOrderType.getSelectedOption() == 3 &&
			getMode() == 1 && wo.getRoute() == null && wo.getCustomer() != null) {
			try {
				wo.setRoute(
					ProxyAppServer.getInstance().getContractMgr().getNextRouteStopForCustomer(
						ABSUtil.fromDateToLong(wo.getRequestDate()), wo.getCustomer().getID(), -1, 2, true, -2).getRoute());				
			} catch (Exception e) {
				//no default route determined
			}
		}

		if (hasAxapta) {
			wo.setExported(cbExported.isSelected());
			// Clearing the exported flag also clears the export date, so an un-exported order
			// never keeps an old export date.
			if (!wo.isExported()) {
				wo.setExportDate(null);
			}
		}

		if (cmbWorkOrderType.getSelectedOption() == 1 && determineStartRent > 0) {
			wo.setStartRentFrom(cmbStartRent.getSelectedOption());
			final Date startRentDate = dfStartDateRent.getSQLDate();
			wo.setStartRentDate(startRentDate);
			if (startRentDate != null) {
				wo.getAllWorkOrderLines().stream().forEach(
					wol -> { if ((determineStartRent == 0 || determineStartRent == 2) && wol.getStartRentDate() == null) {
								wol.setStartRentDate(startRentDate);
							}
						}
					);
			}
		}
		
		// A new order takes the workstation's plant department. If loading it fails, the
		// department is left unchanged.
		if (getMode() == 1 && ABSSettings.getWorkstationSettings() != null && ABSSettings.getWorkstationSettings().getPlantDepartment() != null) {
			try {
				PlantDepartment pd = (PlantDepartment) ProxyAppServer.getInstance().getPlantMgr().genericLoad(ABSSettings.getWorkstationSettings().getPlantDepartment().getID(), PlantDepartment.class);
				wo.setPlantDepartment(pd);
			} catch (Exception e1) {
				
			}
		}

		wo.setFixedStockRoom(cbFixedStockroom.isSelected());
		wo.setOrderPriority((OrderPriority) cmbPriority.getSelectedItem());
		wo.setWorkOrderReferenceNumber((WorkOrderReferenceNumber) cmbWOReferenceNumber.getSelectedItem());
		
		// The checkbox is stored as 1 or 0.
		wo.setSalesNoteReadyForInvoicing(cbInvoicePastRequestedDelDate.isSelected() ? 1 : 0);
		// The opportunity is only written when SalesForce is in use and the field is shown, so a
		// hidden field never clears a stored value.
		if (hasSalesForce && txtOpportunity.isVisible()) {
			wo.setOpportunity(txtOpportunity.getText());
		}
		
		wo.setInternalShippingDate(dfInternalShippingDate.getSQLDate());
	}

}
