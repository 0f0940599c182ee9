package obvatia.forms.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.Employee;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOReasonCode;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmployment;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.delivery.JABSConsumptionPointSearchField;
import obvatia.forms.delivery.RouteComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.sql.Date;
import javax.swing.JOptionPane;

public class JWorkOrder extends JABSPresentationObject {
    
    transient ABSResourceBundle res;
    protected JABSOptionsComboBox cmbWorkOrderType;
    protected JABSCustomerSearchField srfCustomer;
    protected JABSWearerEmploymentSearchField srfWearerEmployment;
    protected JABSSpinField sfEmployeeNr;
    protected StockRoomComboBox cmbStockRoom;
    protected JABSDateField dfDeliveryDate;
    protected ABSRBBtnGroup rbType;
    DepartmentComboBox cmbDepartment;
    DistributionPointComboBox cmbDistributionPoint;
    protected JABSConsumptionPointSearchField srfConsumptionPoint;
    RouteComboBox cmbRoute;
    protected WorkOrderLinesTable linesTable;
    Customer customer;
    
    boolean create = false;
    int startedFrom;
    
    boolean fromWorkOrderStatusControl;
    
    boolean hasCustomerRouteStops;
    
    int defaultRequestedDeliveryDays;
    
    boolean callfromSales = false;
    
    // True only when the form is initialized from WorkOrderWizzard panel
    boolean callFromWizz = false;
    
    int keep1SalesPersonSalesNote;
    int keep2SalesPersonSalesNote;
    protected JABSEmployeeSearchField srfSalesPerson1;
    protected JABSEmployeeSearchField srfSalesPerson2;
    boolean hasWashRoom = false;
    boolean routeChanged = false;
    boolean canChangeRoute = false;
    
    // Zip employees related variables
    boolean zipSalesEmployee;
    
    protected long prevDeliverFrom;
    protected boolean loadedSalesNote = false;
    protected long oldProcessingStockroomID = -1L;
    private JABSRedisplayField txtCurrency;
    JABSRealTextField txtTotalNetAmount;
    private int decimals;
    private JABSComboBox cmbWOReferenceNumber;
    private boolean eddWasRecalculated;
    private boolean isdWasRecalculated;
    private Date originalEDD;
    private Date originalISD;
            
    protected void setDTOObjects(WorkOrder pwo) {
        if (pwo == null) return;
        // DTOs are only filled when the form was opened from the work order status control. In
        // every other case the work order is left untouched.
        if (!fromWorkOrderStatusControl) {
            return;
        }
        pwo.setDTOStatus(new DTOCodeDesc(pwo.getStatus().getCode()));
        if (pwo.getWearerEmployment()!=null) {
            pwo.setDTOWearerEmployment(new DTOWearerEmployment(
                    pwo.getWearerEmployment().getID()));
            if (pwo.getWearerEmployment().getWearer()!=null)    {
                DTOWearer dtoWearer = new DTOWearer(pwo.getWearerEmployment().getWearer().getRemark(),
                                                    pwo.getWearerEmployment().getWearer().getDateInactive(),
                                                    pwo.getWearerEmployment().getWearer().getWearerNumber(),
                                                    pwo.getWearerEmployment().getWearer().getFullName());
                pwo.getDTOWearerEmployment().setDTOWearer(dtoWearer);
            }
        }
        if (pwo.getCustomer()!=null) {
            pwo.setDTOCustomer(new DTONumber(pwo.getCustomer().getID(),
                    pwo.getCustomer().getNumber(),
                    pwo.getCustomer().getName()));
        }
        if (pwo.getInvoiceBusinessUnit()!=null) {
            pwo.setDTOInvoiceBusinessUnit(new DTOCodeDesc(pwo.getInvoiceBusinessUnit().getID(), 
                    pwo.getInvoiceBusinessUnit().getCode()));
        }
        if (pwo.getDistributionPoint()!= null) {
            // Only the description is known here, so the ID is -1 and the code is empty, as with
            // the other display-only DTOs below.
            pwo.setDTODistributionPoint(new DTOCodeDesc(-1,"",pwo.getDistributionPoint().getDescription()));    
        }
        
        if (pwo.getCustomer()!=null && pwo.getCustomer().getServiceTeam()!=null) {
            pwo.setDTOServiceTeam(new DTOCodeDesc(
                    -1, 
                    pwo.getCustomer().getServiceTeam().getCode(), 
                    pwo.getCustomer().getServiceTeam().getDescription()));
        }
        
        
        if (pwo.getReasonCode()!=null) 
        {
            DescriptionObject dd = pwo.getReasonCode().getDescription(ABSSettings.getCurrentLanguage());
            pwo.setDTOReasonCode(new DTOReasonCode(
                    -1, 
                    pwo.getReasonCode().getCode(), 
                    pwo.getReasonCode().getInventoryTrigger(),
                    dd));
        }
        
        if (pwo.getPlantDepartment()!=null) 
        {
            pwo.setDTOPlantDepartment(new DTOCodeDesc(
                    -1, 
                    pwo.getPlantDepartment().getCode(), 
                    pwo.getPlantDepartment().getDescription()));
        }
      
        if (pwo.getDistributionPoint()!=null && pwo.getDistributionPoint().getDepartment()!=null)
        {
            Department d = pwo.getDistributionPoint().getDepartment();
                pwo.setDTODepartmentPerDistribPoint(new DTONumber(-1,d.getNumber(),d.getDescription()));
        }
        
        if (pwo.getWearerEmployment()!=null && pwo.getWearerEmployment().getDistributionPoint()!=null
                && pwo.getWearerEmployment().getDistributionPoint().getDepartment()!=null)
        {
            Department d = pwo.getWearerEmployment().getDistributionPoint().getDepartment();
                pwo.getDTOWearerEmployment().setDTODeptPerDistributionPoint(new DTONumber(-1,d.getNumber(),d.getDescription()));
        }
        
        if (pwo.getDriverEmployee()!=null)
        {
                pwo.setDTODriverEmployee(new DTONumber(-1,pwo.getDriverEmployee().getEmployeeNumber(),pwo.getDriverEmployee().getName()));
        }

        if (pwo.getTruck()!=null)
        {
                pwo.setDTOTruck(new DTOCodeDesc(-1,pwo.getTruck().getCode(),pwo.getTruck().getDescription()));
        }
        
        if (pwo.getRoute()!=null) {
            // A route without a driving day gets one from the weekday of the delivery date field,
            // so the DTO below can always show a day description. If loading the Day fails, a bare
            // Day holding only that ID is used instead.
            if (pwo.getRoute().getDrivingDay()==null){
                long dayID = (ABSUtil.getABSDayOfWeek(dfDeliveryDate.getSQLDate()));
                Day day = null;
                try {
                    day = (Day) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(dayID, Day.class);
                } catch (Exception e) {
                    day = new Day(dayID);
                }
                pwo.getRoute().setDrivingDay(day);
             }
                pwo.setDTORoute(new DTORoute(pwo.getRoute().getID(),
                        pwo.getRoute().getRouteNumber(),
                        pwo.getRoute().getDescription(),
                        new DTOCodeDesc(-1, "", pwo.getRoute().getDrivingDay().getDescription(ABSSettings.getCurrentLanguage()))));
        }
    }
    
    @Override
    public PersistentObject load(long id) throws Exception {
        WorkOrder wo = null;
        PersistentObject po = null;
        // A startedFrom value of 2 loads through the sales variant of the call. Any other value
        // uses the normal work order load.
        if (startedFrom == 2) {
            po = ProxyAppServer.getInstance().getGarmentMgr().getWorkOrderForSales(id);
            wo = (WorkOrder)po;
        } else {
            po = ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(id);
            wo = (WorkOrder)po;
        }
        setDTOObjects(wo);        
        // Kept so store() can spot a change of the deliver-from choice against rbType.
        prevDeliverFrom = wo.getDeliverFrom();
        // loadedSalesNote is set when the origin is 6, the same origin setSalesEmployees checks.
        loadedSalesNote = (wo.getOrigin() == 6);
        return po;
    }
    
    
    @Override
    public void store() throws Exception {
        //check if the route is changed and warn the user
        long processingStockRoomID1 = -1; 
        long processingStockRoomID2;        
        
        long reasonCodeID1 = -1;
        long reasonCodeID2;
        
        WorkOrder wo1 = (WorkOrder) currentObject;
        // When the route was cleared and route changes are not allowed, the user is told the order
        // is on a truck load list, and the old route is selected again before saving.
        if (routeChanged){
            if (cmbRoute.getSelectedItem() == null && !canChangeRoute) {
                JOptionPane.showMessageDialog(getParent(),res.getString("msgTruckLoadList1")+" "
                        +wo1.getWorkOrderNumber() +" "+res.getString("msgTruckLoadList2")+ " "+
                        wo1.getRoute().getRouteNumber()+ "."+res.getString("msgTruckLoadList3"),res.getString("msgError"),JOptionPane.ERROR_MESSAGE);
                cmbRoute.setSelectedItem(wo1.getRoute());
            }
            // Read only when the route changed. Otherwise it stays -1, so the "> 0" test below can
            // never take the full stock room update for this reason.
            processingStockRoomID1 = wo1.getProcessingStockRoom().getID();
           
           // reset route control object
           wo1.setRouteControl(null);
           
        }
        
       
        // Taken from currentObject before getCurrentObject() is called. The two objects may
        // differ, which is why "1" and "2" values are compared.
        reasonCodeID1 = wo1.getReasonCode().getID();
                
        PersistentObject po = getCurrentObject();
        WorkOrder wo = (WorkOrder) po;
        processingStockRoomID2 = wo.getProcessingStockRoom().getID();
        reasonCodeID2 = wo.getReasonCode().getID();
        
        wo.setAllWorkOrderLines(linesTable.getTableModel().getDataArray());
        for (WorkOrderLine wol : wo.getAllWorkOrderLines()) {
            // Lines with an ID of 0 or less have not been stored yet and have no update info to
            // check.
            if (wol.getID()>0) {
                POUpdateInfo poInfo = ProxyAppServer.getInstance().getConfigurationMgr().getPOUpdateInfo("WORKORDERLINE", 
                                                                                                wol.getID());
                // Lines edited elsewhere since loading get the stored timestamp and user copied
                // in, so the update below is sent with the current row version instead of the
                // stale one from the table.
                if (!poInfo.getTimestamp().equals(wol.getTimestamp())) {
                  wol.setTimestamp(poInfo.getTimestamp());
                  wol.setSystemUserID(poInfo.getSystemUserID());
                }
            }
        }
        
        try {
            // Two comparisons pick the server call. The first branch runs when the route changed
            // and the processing stock room ID differs from the one read before saving, or when
            // the deliver-from radio value differs from the value captured at load. The second
            // runs when the stock room combo moved away from oldProcessingStockroomID.
            if ((processingStockRoomID1 > 0 && processingStockRoomID1 != processingStockRoomID2) || 
                  prevDeliverFrom != rbType.getSelectedValue()) {
                ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrderAndProcessingStockRoom(wo, true);
            } else if (oldProcessingStockroomID > 0 && oldProcessingStockroomID != wo.getProcessingStockRoom().getID())  {
                ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrderForChangedProcessingStockRoom(wo);
            } else {
                // The EDD is only recalculated when it was recalculated in the form,
                // shouldComputeEDD() agrees, and it now differs from originalEDD. If any of these
                // fails, the server keeps the date as entered.
                boolean shouldRecalculateEDD = eddWasRecalculated && 
                                               ABSUtil.compareSQLDates(originalEDD, wo.getExpectedCompleteDate()) != 0 && 
                                               shouldComputeEDD();
                // The ISD rule mirrors the EDD rule, including the shouldComputeEDD() gate, but
                // compares against originalISD.
                boolean shouldRecalculateISD = isdWasRecalculated && 
                                               ABSUtil.compareSQLDates(originalISD, wo.getInternalShippingDate()) != 0 && 
                                               shouldComputeEDD();
                ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrder(wo, shouldRecalculateEDD, shouldRecalculateISD);
            }
            
            // The reason code pass only runs when there are lines and a previous reason code ID
            // above 0 that differs from the current one. The previous ID is passed first.
            if (wo.getAllWorkOrderLines()!=null && wo.getAllWorkOrderLines().size()>0 && reasonCodeID1 > 0 && reasonCodeID1!=reasonCodeID2){
                ProxyAppServer.getInstance().getGarmentMgr().updateWOLwithNewReasonCode(wo.getAllWorkOrderLines(), reasonCodeID1, reasonCodeID2);
            }
        } catch (Exception e) {
            // On failure the stock room combo is put back to the ID remembered in
            // oldProcessingStockroomID. The method then returns, so no DTOs are rebuilt, the
            // parent is not notified and start rent dates are not pushed.
            cmbStockRoom.setSelectedItem(new StockRoom(oldProcessingStockroomID));
            ExceptionHandler.handleWithDialog(e, "", getParentFrame());
            return;
        }
        
        setDTOObjects(wo);
        
        // let the parent form check the completed lines
        if (getParentDataEntryForm().getClass()==WorkOrderForm.class) {
            ((WorkOrderForm)getParentDataEntryForm()).checkCompletedLines(wo);
        } else if (getParentDataEntryForm().getClass()==WorkOrderDialog.class) {
            ((WorkOrderDialog)getParentDataEntryForm()).checkCompletedLines(wo);
        } else if (getParentDataEntryForm().getClass()==SalesNotesTable.WorkOrderDialog.class) {
            ((SalesNotesTable.WorkOrderDialog)getParentDataEntryForm()).checkCompletedLines(wo);
        }
        
        //update the start rent date of existing lines
        if (wo.getID() >0 && wo.getAllWorkOrderLines()!=null){
            // Every line, new or existing, gets the header start rent date before the lines are
            // sent in one call. This only happens once the work order has an ID above 0.
            wo.getAllWorkOrderLines().stream().forEach(wol -> wol.setStartRentDate(wo.getStartRentDate()));
            ProxyAppServer.getInstance().getGarmentMgr().updateWOLwithNewStartRentDate(wo.getAllWorkOrderLines());
        }
    }
    
    private void setSalesEmployees(WorkOrder wo) {
        // Sales persons are copied only for origin 6 when zipSalesEmployee is not set, and only
        // when the matching keep counter is above 0 and a person is selected. Otherwise the
        // employees already on the order are kept.
        if (wo.getOrigin() == 6 && !zipSalesEmployee) {
            if (keep1SalesPersonSalesNote > 0) {
                if (srfSalesPerson1.getPersistentObject() != null) {
                    wo.setSalesEmployee1((Employee)srfSalesPerson1.getPersistentObject());
                }
            }
            if (keep2SalesPersonSalesNote > 0) {
                if (srfSalesPerson2.getPersistentObject() != null) {
                    wo.setSalesEmployee2((Employee)srfSalesPerson2.getPersistentObject());
                }
            }        
        } 
    }
    
    
    @Override
    public void create() throws Exception {
        WorkOrder wo;
        PersistentObject po = getCurrentObject();
        wo = (WorkOrder) po;
        // -999 is sent as the work order number on insert. The stored order is reloaded below, so
        // the form shows what the server saved.
        wo.setWorkOrderNumber(-999);
        
        
        wo.setAllWorkOrderLines(linesTable.getTableModel().getDataArray());
       
        wo.setID(ProxyAppServer.getInstance().getGarmentMgr().addWorkOrder(wo));
        if (getParentDataEntryForm().getClass()==WorkOrderForm.class) {
            ((WorkOrderForm)getParentDataEntryForm()).checkCompletedLines(wo);
        } else if (getParentDataEntryForm().getClass()==WorkOrderDialog.class) {
            ((WorkOrderDialog)getParentDataEntryForm()).checkCompletedLines(wo);
        }
        
        wo = (WorkOrder) ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(wo.getID());
        setDTOObjects(wo);
        // create is true only while setCurrentObject runs, so code reacting to that call can tell
        // a fresh insert from a normal load.
        create = true;
        setCurrentObject(wo);
        create = false;       
    }
    
    
    public void remove() throws Exception {
        ProxyAppServer.getInstance().getGarmentMgr().deleteWorkOrder(getCurrentObject().getID());
    }
    
    
    protected void customerSelected() {
        customer = srfCustomer.getSelectedCustomer();
        srfConsumptionPoint.setCustomer(customer);
        
        if (srfCustomer.getSelectedCustomer()!=null) {
            ((JABSWearerEmploymentSearchField)srfWearerEmployment).setCustomerToFilterFor(srfCustomer.getSelectedCustomer());
            
            // In mode 1 the delivery date starts as today plus defaultRequestedDeliveryDays, when
            // that is above 0, and is then moved to the customer's next delivery date. For
            // example, with 3 days, the search starts three days from today. On error the date
            // field is cleared.
            if (getMode()==1) {
                Date startDate = new Date(System.currentTimeMillis());
                if (defaultRequestedDeliveryDays>0) {
                    startDate = ABSUtil.getDatePlusDays(startDate, defaultRequestedDeliveryDays);
                }
                
                Date custDelivDate = null;
                try {
                    custDelivDate= ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getContractMgr().
                                                        getNextDeliveryDate(ABSUtil.fromDateToLong(startDate),
                                                                            customer.getID(), -1, 
                                                                            2, true));
                } catch (Exception ex) {
                    ExceptionHandler.handle(ex);
                    custDelivDate = null;
                } 
                dfDeliveryDate.setDate(custDelivDate);
            }
          
            try {
                // The customer is replaced with the fuller record for work orders before the type
                // checks below use its fields.
                customer = (Customer)ProxyAppServer.getInstance().getCustomerMgr().getInfoCustomerForWorkOrder(customer);

                srfCustomer.setPersistentObject(customer);
                ((WorkOrder)getObject()).setCustomer(customer);
                
                // Type 3 in mode 1 needs a customer with getCustomerRelated() other than 0.
                // Otherwise the selection is rejected and the rest of the method is skipped.
                if (cmbWorkOrderType.getSelectedOption()==3 && 
                    (getMode()==1) && customer.getCustomerRelated()==0) {
                        JOptionPane.showMessageDialog(this, res.getString("msgFor_this_customer_is"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        srfCustomer.setPersistentObject(null);
                        customer = null;
                        return;
                }
                
                hasCustomerRouteStops = false;
                
                if (cmbWorkOrderType.getSelectedOption()==3) {
                    // The department selected before the refresh is reselected afterwards, so a
                    // refresh for the same customer keeps the user's choice.
                    Object prevObj = cmbDepartment.getSelectedItem();
                    
                        cmbDepartment.refresh(customer.getID(),true);
                    cmbDepartment.setSelectedItem(prevObj);
                    
                    cmbDistributionPoint.refreshForCustomer(customer.getID());
                }
                if (cmbWorkOrderType.getSelectedOption()==4 ||
                         cmbWorkOrderType.getSelectedOption()==5) {
                    Object prevObj = cmbDepartment.getSelectedItem();
                    
                        cmbDepartment.refresh(customer.getID(),true);
                        //if the customer has only one department, select it when called from sales or the wizzard
                        if (cmbDepartment.getModel().getSize() ==1 && 
                             (callfromSales || callFromWizz) && getMode()==1){
                            cmbDepartment.setSelectedIndex(0);
                            departmentChanged();
                        } else {
                            cmbDepartment.setSelectedItem(prevObj);
                            
                        }

                        try {
                            long id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("ROUTESTOP", "CUSTOMER_ID", "ROUTE_ID", 
                                                                                              Long.valueOf(customer.getID()));
                            // No route stop row for the customer ends in
                            // ExhaustedResultSetException. In that case hasCustomerRouteStops
                            // stays false, which is intended, so that exception is ignored.
                            hasCustomerRouteStops = (id>0);
                        } catch (ExhaustedResultSetException ere) {
                            
                        } catch (Exception ex) {
                            ExceptionHandler.handle(ex);
                        }
                    
                        // The route is calculated for type 5 always, and for type 4 only when
                        // there is no wash room.
                        if (!hasWashRoom || cmbWorkOrderType.getSelectedOption()!=4)  {
                            calculateRoute();
                        }
                }
                refreshStockRoom();
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        } else {
            // Without a customer the wearer fields are disabled and the department and
            // distribution point lists are cleared, since both depend on the customer.
            srfWearerEmployment.setEnabled(false);
            sfEmployeeNr.setEnabled(false);
            cmbDepartment.removeAllItems();
            cmbDistributionPoint.removeAllItems();
        }
        
        
       if (getMode()==1) {
            // Type 2 needs no customer, department or distribution point, so these fields become
            // neither editable nor required.
            if (cmbWorkOrderType.getSelectedOption()==2) {
                srfCustomer.setEnabled(false);
                srfCustomer.setNotNull(false);
                cmbDepartment.setEnabled(false);
                cmbDepartment.setNotNull(false);
                cmbDistributionPoint.setEnabled(false);
                cmbDistributionPoint.setNotNull(false);
            }
            
            enablePhasedDelivery();
            if (customer != null) {
                if (customer.getCurrency() != null) {
                    // The total is shown with the customer currency's number of decimals. Without
                    // a currency, the previous decimals and currency text stay.
                    decimals = customer.getCurrency().getDecimals();
                    txtTotalNetAmount.setFractionDigits(decimals);
                    txtCurrency.setText(customer.getCurrency().getCode());
                }
                txtTotalNetAmount.setValue(getTotalNetAmount());
            }
        }
        checkWOReferenceNumberVisible(fromWOTypeToWOOrigin(cmbWorkOrderType.getSelectedOption()));
        checkWOReferenceNumberEnabled((WorkOrder)getObject());
        ((WorkOrderReferenceNumberComboBox)cmbWOReferenceNumber).refresh((srfCustomer.getSelectedCustomer() != null ? srfCustomer.getSelectedCustomer().getID() : -1), (getMode() == 1 || getMode() == 4));
        cmbWOReferenceNumber.setSelectedNullItem();
    }

}
