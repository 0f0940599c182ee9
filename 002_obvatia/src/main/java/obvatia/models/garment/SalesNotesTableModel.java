/*
 * Supplies a Swing table model that shows sales-note work orders, held as
 * DTOWorkOrderSalesNotesTable rows in the ABSPOTableModel base, as numbered columns. Four parallel
 * switches keyed by the same column index give each column its cell value, localized header from
 * the MaintainSalesNotes_Res bundle, declared class and query property name, so a column number
 * must mean the same thing in all four. Which columns are shown depends on the modules of the
 * current business unit's plant, asked through ProxyAppServer: the fixed reference module once in
 * the constructor, the stock room and trade/salesforce modules lazily on first use, then cached.
 * WorkOrder objects that are added or updated are converted to the DTO first, so value lookups can
 * cast every stored row to that type.
 */
package obvatia.models.garment;

import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.IWorkOrderSalesNoteColumns;
import obvatia.bl.garment.WorkOrder;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.sql.Date;

public class SalesNotesTableModel extends ABSPOTableModel
{
    /**
     * Marked transient so it is left out when the model is serialized; the constructor loads the
     * bundle again.
     */
    transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainSalesNotes_Res");

    /**
     * Each lazily loaded module flag is paired with a Read flag that records whether the server
     * has already been asked, so the lookup runs at most once per model.
     */
    private boolean hasStockRoomManagement;
    private boolean hasStockRoomManagementRead;
    /**
     * Loaded eagerly in the constructor, unlike the stock room and trade flags.
     */
    private boolean hasFixedWOReference;
    private boolean hasTrade;
    private boolean hasTradeRead;
    /**
     * Has no Read flag of its own: it is filled only as a side effect of hasTrade(), so it stays
     * false until hasTrade() has run once.
     */
    private boolean hasSalesForce;

    /**
     * Default constructor
     */
    public SalesNotesTableModel()
    {
        res = ABSResourceBundle.getBundle("MaintainSalesNotes_Res");

        try {
            // If the lookup throws, the flag keeps its default false, which hides the fixed
            // reference columns 41 and 42.
            hasFixedWOReference=ProxyAppServer.getInstance().hasModule(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FIXEDWOREFERENCE");

        }
        catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Returns the cached MAG module flag, asking the server only on the first call.
     */
    private boolean hasStockRoomManagement(){
        if(hasStockRoomManagementRead)
            return hasStockRoomManagement;
        try {
            hasStockRoomManagement=ProxyAppServer.getInstance().hasModule(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MAG");
        }
        catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex,"");
        }
        // Set even when the lookup failed, so a failed lookup is not retried and the flag stays
        // false for the life of the model.
        hasStockRoomManagementRead = true;
        return hasStockRoomManagement;
    }
    /**
     * Asks the server for both TRADE and SALESFORCE on the first call and caches them; only the
     * trade flag is returned.
     */
    private boolean hasTrade(){
        if(hasTradeRead)
            return hasTrade;
        try {
            hasTrade=ProxyAppServer.getInstance().hasModule(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TRADE");
            // This second lookup is skipped if the TRADE lookup throws, which leaves hasSalesForce
            // false.
            hasSalesForce=ProxyAppServer.getInstance().hasModule(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SALESFORCE");
        }
        catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex,"");
        }
        // Set even after a failure, so neither module is asked for again.
        hasTradeRead = true;
        return hasTrade;
    }
    /**
     * Return the count of the columns
     * @return int
     */
    public int getColumnCount()
    {
        // The column count is the number of public fields of IWorkOrderSalesNoteColumns, so that
        // interface must have exactly as many fields as the column indexes handled below (0 to
        // 61); any index past the switches gets a null value, an empty name and String as its
        // class.
        return IWorkOrderSalesNoteColumns.class.getFields().length;
    }

    /**
     * Return the value at a specific row and column
     * @param row int
     * @param col int
     * @return Object
     */
    public Object getValueAt(int row, int col)
    {
        // Rows are expected to be DTOs; addObject and updateObject convert WorkOrder objects so
        // that this cast holds.
        DTOWorkOrderSalesNotesTable wo = (DTOWorkOrderSalesNotesTable) getObjectAt(row);

        // A missing row yields null for every column.
        if(wo==null)
            return null;

        switch (col)
        {
        /****** MAIN BROWSE */
            case 0:
                return wo.getWorkOrderNumber();
            case 1:
                return wo.getStatusCode();
            case 2:
                return wo.getNeededDate();
            case 3:
                return wo.getExpectedCompleteDate();
            case 4:
                // Route numbers of zero or less show as an empty cell instead of 0.
                if (wo.getRouteNumber()>0)
                    return wo.getRouteNumber();
                else
                    return null;
            case 5:
                // The driving day shows only when the order has a positive route ID and a
                // driving-day object; otherwise the cell is empty.
                if(wo.getRouteID()>0 && wo.getDTODrivingDay()!=null){
                    return wo.getDTODrivingDay().getDescription();
                }else{
                    return null;
                }

            case 6:
                // String.valueOf turns a null customer name into the text "null" rather than an
                // empty cell.
                return String.valueOf(wo.getCustomerName());
            case 7:
                // Three cases: a negative invoice number gives null, zero gives an empty string,
                // and a positive one gives its digits, e.g. 1234 becomes "1234".
                if(wo.getInvoiceHeaderNumber()<0)
                    return null;
                if (wo.getInvoiceHeaderNumber()==0)
                    return "";
                else
                    return String.valueOf(wo.getInvoiceHeaderNumber());
            case 8:
                try {
                    // Any exception from the user-name lookup is swallowed and the cell shows
                    // null.
                    return ProxyAppServer.getInstance().getSysUserName(wo.getSystemUserID());
                }
                catch (Exception e) {
                    return null;
                }
            case 9:
                return wo.getTimestamp();
            case 10:
                return wo.getOrigin();
            case 11:
                return wo.isDirectInvoice();
            case 12:
                return wo.getCreditWorkOrderNumber();
            case 13:
                return wo.getReferenceNumber();
            case 14:
                return wo.getRemark();
            case 15:
                // Customer number, currency and net amount (columns 15, 29 and 30) are all gated
                // on the customer name, not on the number, so an order without a name shows none
                // of them.
                return (wo.getCustomerName()!=null)? wo.getCustomerNumber():null;
            case 16:
                return (wo.getDTODistributionPoint()!=null)?Long.valueOf(wo.getDTODistributionPoint().getCode()):null;
            case 17:
                return (wo.getDTODistributionPoint()!=null)?wo.getDTODistributionPoint().getDescription():null;
            case 18:
                // Shows the same status code as column 1; the two differ only in their header and
                // query property ("StatusDesc" versus "code").
                return wo.getStatusCode();
            case 19:
                return wo.getDTOReasonCode()!=null?wo.getDTOReasonCode().getCode():null;
            case 20:
                return wo.getDTOReasonCode()!=null?wo.getDTOReasonCode().getDescription(ABSSettings.getCurrentLanguage()):null;
            case 21:
                // The mounting order number appears only for mounting-order sales with a positive
                // number.
                if(wo.isMountingOrderSales()&& wo.getMountingOrderNumber()>0){
                    return wo.getMountingOrderNumber();
                }else{
                    return null;
                }
            case 22:
                // The department is shown only when a distribution point is also present; a
                // department without one gives an empty cell.
                if(wo.getDTODistributionPoint()!=null&&wo.getDTODepartment()!=null){
                    return Long.valueOf(wo.getDTODepartment().getCode());
                }else{
                    return null;
                }
            case 23:
                if(wo.getDTODistributionPoint()!=null&&wo.getDTODepartment()!=null){
                    return wo.getDTODepartment().getDescription();
                }else{
                    return null;
                }
            case 24:
                return wo.getCompletionDate();
            case 25:

                // Salesperson numbers of zero or less show as an empty cell.
                if (wo.getSalesEmployee1Number()>0)
                    return wo.getSalesEmployee1Number();
                else
                    return null;
            case 26:
                return wo.getSalesEmployee1Name();
            case 27:
                if (wo.getSalesEmployee2Number()>0)
                    return wo.getSalesEmployee2Number();
                else
                    return null;
            case 28:
                if (wo.getSalesEmployee2Name()!=null)
                    return wo.getSalesEmployee2Name();
                else
                    return null;
            case 29:
                return (wo.getCustomerName()!=null)? wo.getCustomerCurrencyCode():null;
            case 30:
                if (wo.getCustomerName()!=null){
                    // The default-locale NumberFormat is fixed to exactly the currency's number of
                    // decimals, so with 2 decimals an amount of 5 shows as "5.00" and 1234.5 as
                    // "1,234.50" in an English locale.
                    java.text.NumberFormat numberFormat = java.text.NumberFormat.getInstance();
                    numberFormat.setMaximumFractionDigits(
                            wo.getCustomerCurrencyDecimals());
                    numberFormat.setMinimumFractionDigits(
                            wo.getCustomerCurrencyDecimals());

                    double netVal = wo.getTotalNetAmount();
                    // The amount goes through ABSUtil.round with the same decimals before
                    // formatting, so the text shows that rounded value.
                    netVal = obvatia.util.ABSUtil.round(netVal,
                            wo.getCustomerCurrencyDecimals());


                    // The amount is returned as formatted text, which is why getColumnClass
                    // declares column 30 as String.
                    return numberFormat.format(netVal);
                }else{
                    return null;
                }

            case 31:
                return wo.getProcessingStockRoomCode();
            case 32:
                return wo.getProcessingStockRoomName();
            case 33:
                // deliver-from value 2 means delivery from the stock room
                return wo.getDeliverFrom()==2L;

                /***** Priority **/
            case 34:
                // Columns 34 to 38 all read the order priority and give null when the order has
                // none.
                return wo.getDTOOrderPriority()==null? null : wo.getDTOOrderPriority().getNumber();
            case 35:
                return wo.getDTOOrderPriority()==null? null : wo.getDTOOrderPriority().getCode();
            case 36:
                try{
                    // Catching NullPointerException covers both a missing priority and a missing
                    // description for the current language; either one gives an empty cell.
                    return (wo.getDTOOrderPriority().getDescription(ABSSettings.getCurrentLanguage())).getDescription();
                }catch(NullPointerException npe){
                    return null;
                }

            case 37:
                return wo.getDTOOrderPriority()==null? null : wo.getDTOOrderPriority().isActive();
            case 38:
                // The priority's string value is passed to ABSUtil.getColorFromHexaValue, and the
                // resulting Color matches the Color class declared for column 38.
                return wo.getDTOOrderPriority()==null? null : ABSUtil.getColorFromHexaValue(wo.getDTOOrderPriority().getMyString());

            case 39:
                return wo.getAvailability();
            case 40:
                return wo.getAvailabilityTimestamp();
            case 41:
                // Reference number columns are filled only when a reference object exists; they
                // are shown only if the fixed reference module is present.
                if(wo.getDTOWorkOrderReferenceNumber()!=null)
                    return wo.getDTOWorkOrderReferenceNumber().getNumber();
                else
                    return null;

            case 42:
                if(wo.getDTOWorkOrderReferenceNumber()!=null)
                    return wo.getDTOWorkOrderReferenceNumber().getDescription();
                else
                    return null;
            case 43:
                return wo.getDebtorName();
            case 44:
                return wo.getDebtorNumber();
            case 45:
                return wo.getDTODeliveryTerms() != null ? wo.getDTODeliveryTerms().getCode() : null;
            case 46:
                // The delivery term, shipment type and communication method descriptions are all
                // fetched in the current language of ABSSettings.
                return wo.getDTODeliveryTerms() != null ? wo.getDTODeliveryTerms().getDescription(ABSSettings.getCurrentLanguage()) : null;
            case 47:
                return wo.getDTOShipmentType() != null ? wo.getDTOShipmentType().getCode() : null;
            case 48:
                return wo.getDTOShipmentType() != null ? wo.getDTOShipmentType().getDescription(ABSSettings.getCurrentLanguage()) : null;
            case 49:
                return wo.getContactPersonName();
            case 50:
                return wo.getContactPersonNumber();
            case 51:
                return wo.isBlocked();
            case 52:
                return wo.isOffer();
            case 53:
                return wo.getDTOCommunicationMethod() != null ? wo.getDTOCommunicationMethod().getCode() : null;
            case 54:
                return wo.getDTOCommunicationMethod() != null ?  wo.getDTOCommunicationMethod().getDescription(ABSSettings.getCurrentLanguage()) : null;
            case 55:
                return wo.getOpportunity();
            case 56:
                return wo.getInvoiceStatus();
            case 57:
                return wo.isPickListPrinted();
            case 58:
                return wo.getActivePickListNumbers();
            case 59:
                // Creation user IDs of zero or less give null without a server call.
                return wo.getCreationUserID()>0?ProxyAppServer.getInstance().getSysUserName(wo.getCreationUserID()):null;
            case 60:
                return wo.getCreationTimestamp();
            case 61:
                return wo.getHistoryPickListNumbers();
        }// end switch

        // Reached for any column index outside 0 to 61.
        return null;
    }

    /**
     * Return the column name at the specific col
     * @param col int
     * @return String
     */
    public String getColumnName(int col)
    {
        // Headers come from the resource bundle by key; any index without a case gets an empty
        // string.
        switch (col)
        {
        /***** MAIN BROWSE */
            case 0:
                return res.getString("colNumber");
            case 1:
                return res.getString("colStatus");
            case 2:
                return res.getString("colNeeded_Date");
            case 3:
                return res.getString("colExpected_FulFill_Date");
            case 4:
                return res.getString("colRoute");
            case 5:
                return res.getString("colRoute_day");
            case 6:
                return res.getString("colCustomer");
            case 7:
                return res.getString("colInvoice");

            case 8:
                return res.getString("colSystem_User");
            case 9:
                return res.getString("colTimestamp");

            case 10:
                return res.getString("colOrigin");
            case 11:
                return res.getString("colDirectInvoice");
            case 12:
                return res.getString("colCreditNote");
            case 13:
                return res.getString("colRefNr");
            case 14:
                return res.getString("colRemark");

            case 15:
                return res.getString("colCustNr");
            case 16:
                return res.getString("colDipNr");
            case 17:
                return res.getString("colDipDescr");
            case 18:
                return res.getString("colStatusCode");
            case 19:
                return res.getString("colReasonCode");
            case 20:
                return res.getString("colReasonDesc");
            case 21:
                return res.getString("colMountingNr");
            case 22:
                return res.getString("colDeptNo");
            case 23:
                return res.getString("colDeptDesc");
            case 24:
                return res.getString("colCompletionDate");
            case 25:
                return res.getString("colEmp1No");
            case 26:
                return res.getString("colEmp1Name");
            case 27:
                return res.getString("colEmp2No");
            case 28:
                return res.getString("colEmp2Name");
            case 29:
                return res.getString("colCurrency");
            case 30:
                return res.getString("colTotalNetAmount");

            case 31:
                return res.getString("colStockRoomCode");
            case 32:
                return res.getString("colStockRoomName");
            case 33:
                return res.getString("colFromStock");
                    /***** Priority **/
            case 34:
                return res.getString("colPriority");
            case 35:
                return res.getString("colPriorityCode");
            case 36:
                return res.getString("colPriorityDescription");
            case 37:
                return res.getString("colPriorityActive");
            case 38:
                return res.getString("colPriorityColor");
            case 39:
                return res.getString("colAvailability");
            case 40:
                return res.getString("colAvailabilityTimestamp");
            case 41:
                return res.getString("colWOReferenceNumber_Number");
            case 42:
                return res.getString("colWOReferenceNumber_Description");
            case 43:
                return res.getString("colDebtorName");
            case 44:
                return res.getString("colDebtorNumber");
            case 45:
                return res.getString("colDeliveryTerms_Code");
            case 46:
                return res.getString("colDeliveryTerms_Desc");
            case 47:
                return res.getString("colShipmentType_Code");
            case 48:
                return res.getString("colShipmentType_Desc");
            case 49:
                return res.getString("colContPerson_Name");
            case 50:
                return res.getString("colContPerson_Number");
            case 51:
                return res.getString("colBlock");
            case 52:
                return res.getString("colOffer");
            case 53:
                return res.getString("colCommunicationMethod_Code");
            case 54:
                return res.getString("colCommunicationMethod_Desc");
            case 55:
                return res.getString("colOpportunity");
            case 56:
                return res.getString("colInvoicedStatus");
            case 57:
                return res.getString("colpicklistprinted");
            case 58:
                return res.getString("colPickListNumber");
            case 59:
                return res.getString("colCreationUser");
            case 60:
                return res.getString("colCreationDate");
            case 61:
                return res.getString("colIssuedPickListNumber");
        }

        return "";
    }

    /**
     * Return the class type of the specific column
     * @param col int
     * @return Class
     */
    public Class getColumnClass(int col)
    {
        // The cases are not in numeric order; each index from 0 to 61 appears once, and any other
        // index falls through to String.
        switch (col)
        {
        /***** MAIN BROWSE */
            case 0:
                return Long.class;
            case 1:
                return String.class;
            case 4:
                return Integer.class;
            case 10:
                // Columns 10, 39 and 56 declare radio-button group classes instead of plain value
                // types; column 10's class and the type of getOrigin() must stay in step for the
                // table to render and sort the column.
                return WorkOrderStatusControlTableModel.OriginRBBtnGroup.class;
            case 7:
                return String.class;
            case 12:
                return Long.class;
            case 3:
                return java.sql.Date.class;
            case 2:
                return java.sql.Date.class;
            case 9:
                return java.sql.Timestamp.class;
            case 11:
                return Boolean.class;
            case 6:
                return String.class;
            case 5:
                return String.class;
            case 8:
                return String.class;

            case 16:
                return Long.class;
            case 17:
                return String.class;
            case 18:
                return String.class;
            case 38:
                return java.awt.Color.class;
            case 26:
                return String.class;
            case 25:
                return Long.class;
            case 28:
                return String.class;
            case 27:
                return Long.class;
            case 15:
                return Long.class;
            case 13:
                return String.class;
            case 21:
                return Long.class;
            case 22:
                return Long.class;
            case 23:
                return String.class;
            case 14:
                return String.class;
            case 24:
                return java.sql.Date.class;
            case 30:
                return String.class;
            case 29:
                return String.class;
            case 37:
                return Boolean.class;
            case 36:
                return String.class;
            case 35:
                return String.class;
            case 34:
                // Declared as Short; the priority number returned for column 34 must match this
                // type.
                return Short.class;
            case 20:
                return String.class;
            case 19:
                return String.class;
            case 31:
                return String.class;
            case 32:
                return String.class;
            case 33:
                return Boolean.class;
            case 39:
                return WorkOrderStatusControlTableModel.AvailabilityRBBtnGroup.class;
            case 40:
                return java.sql.Timestamp.class;
            case 41:
                return Long.class;
            case 42:
                return String.class;
            case 43:
                return String.class;
            case 44:
                return String.class;
            case 45:
                return String.class;
            case 46:
                return String.class;
            case 47:
                return String.class;
            case 48:
                return String.class;
            case 49:
                return String.class;
            case 50:
                return String.class;
            case 51:
                return Boolean.class;
            case 52:
                return Boolean.class;
            case 53:
                return String.class;
            case 54:
                return String.class;
            case 55:
                return String.class;
            case 56:
                return InvoicingStatusRBBtnGroup.class;
            case 57:
                return Boolean.class;
            case 58:
                return String.class;
            case 59:
                return String.class;
            case 60:
                // This Date is java.sql.Date through the file's import, the same class used for
                // columns 2, 3 and 24.
                return Date.class;
            case 61:
                return String.class;

        }

        return String.class;
    }

    /**
     * Return the column property for the customquery
     *
     * @param col int
     * @return String
     */
    public String getColumnProperty(int col)
    {
        // Gives each column's property name for the custom query; the names mix several spellings
        // (camel case, upper case with underscores, and dotted names such as "dpoint.description")
        // and must be kept exactly as they are.
        switch (col)
        {
        /****** MAIN BROWSING */
            case 0:
                return "workOrderNumber";
            case 1:
                return "StatusDesc";
            case 2:
                return "neededDate";
            case 3:
                return "expectedCompleteDate";
            case 4:
                return "ROUTENUMBER";
            case 5:
                return "DRIVINGDAY";
            case 6:
                return "customernumber";
            case 7:
                return "invoicenumber";
            case 10:
                return "origin";
            case 11:
                return "directinvoice";
            case 12:
                return "creditnn";
            case 16:
                return "dpoint.distributionpointnumber";
            case 17:
                return "dpoint.description";
            case 18:
                return "code";
            case 21:
                return "mountingnn";
            case 22:
                return "dept.departmentnumber";
            case 23:
                return "dept.description";
            case 24:
                return "completionDate";
            case 25:
                return "salEmp1.number";
            case 26:
                return "salEmp1.name";
            case 27:
                return "salEmp2.number";
            case 28:
                return "salEmp2.name";
            case 35:
                return "ORDERPRIORITY_CODE";
            case 39:
                return "availability";
            case 41:
                return "REFERENCENUMBER_NUMBER";
            case 42:
                return "REFERENCENUMBER_DESC";
            case 43:
                return "DEBTOR_NAME";
            case 44:
                return "DEBTOR_NUMBER";
            case 45:
                return "DELIVERY_TERMS_CODE";
            case 46:
                return "DELIVERY_TERMS_DESC";
            case 47:
                return "SHIPMENT_TYPE_CODE";
            case 48:
                return "SHIPMENT_TYPE_DESC";
            case 49:
                return "CONTACTPERS_NAME";
            case 50:
                return "CONTACTPERS_NUMBER";
            case 51:
                return "BLOCK";
            case 52:
                return "OFFER";
            case 53:
                return "COMMUNICATION_METHOD_CODE";
            case 54:
                return "COMMUNICATION_METHOD_DESC";
            case 55:
                return "OPPORTUNITY";
            case 57:
                return "pickListPrinted";
            case 58:
                return "pl.picklistnumber";
            case 59:
                return "creationuser_id";
            case 60:
                return "creationtimestamp";

        }

        // Columns 8, 9, 13 to 15, 19, 20, 29 to 34, 36 to 38, 40, 56 and 61 have no case and get
        // null here.
        return null;
    }
    /**
     * Decides visibility from the module flags; a column passes only if none of the rules below
     * hides it.
     */
    @Override
    public boolean isColumnSuposeToShow(int column){

        // Availability and its timestamp (39, 40) need the stock room module.
        if(!hasStockRoomManagement() && (column==39||column==40)){
            return false;
        }
        // Fixed reference columns 41 and 42 need the module read in the constructor.
        if(!hasFixedWOReference && (column==41||column==42)){
            return false;
        }
        // Debtor, delivery term, shipment type, contact person, block, offer, communication method
        // and invoicing status columns need the trade module. Because hasTrade() is evaluated
        // first in this condition, it has always run by the salesforce check below, so
        // hasSalesForce is loaded by then.
        if(!hasTrade() && (column==43||column==44||column==45||
                column==46||column==47||column==48||
                column==49||column==50||column==51||column==52||
                column==53||column==54|| column==56)){
            return false;
        }
        // The opportunity column needs the salesforce module.
        if(column==55 &&!hasSalesForce){
            return false;
        }
        // The reverse rule: the invoice number column is hidden when the trade module is present,
        // e.g. a trade plant sees the invoicing status column 56 instead of column 7.
        if(column==7 &&hasTrade()){
            return false;
        }

        return true;
    }

    /**
     * Converts a WorkOrder to the DTO before storing it, so the row keeps the type getValueAt
     * casts to; other objects are passed to the base class unchanged.
     */
    public void updateObject(int row, Object obj, boolean fire){
        if (obj instanceof obvatia.bl.garment.WorkOrder) {
            DTOWorkOrderSalesNotesTable dtowo = WorkOrder.toDTOObject((WorkOrder)obj);
            super.updateObject(row, dtowo, fire);
        }
        else
            super.updateObject(row, obj, fire);
    }

    /**
     * Same conversion as updateObject, applied to new rows.
     */
    public void addObject(Object obj) {
        if (obj instanceof obvatia.bl.garment.WorkOrder) {
            DTOWorkOrderSalesNotesTable dtowo = WorkOrder.toDTOObject((WorkOrder)obj);
            super.addObject(dtowo);
        }
        else
            super.addObject(obj);
    }

    /**
     * Returns the ID of the row's DTO, or of a WorkOrder if one is stored directly; any other row
     * type causes a ClassCastException, which is answered with -1.
     */
    public long getRowID(int row) {
        try {
            Object obj = getObjectAt(row);
            if (obj instanceof DTOWorkOrderSalesNotesTable)
                return ((DTOWorkOrderSalesNotesTable)obj).getID();
            else
                return ((WorkOrder)obj).getID();
        }
        catch (ClassCastException cce) {
            return -1;
        }
    }


}
