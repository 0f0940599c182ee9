package obvatia.dal.garment;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

    private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
    private IPDCustomerActivities pdCustomerActivities;
    private GarmentService garmentService;

    /**
     * Builds the line query for one work order. A stockTransferHeaderID of -1 or below leaves out
     * the stock transfer join and its bind parameter.
     */
    protected String getSelectAllForIssuePush(long stockTransferHeaderID) {
        String sqlStatement;

        sqlStatement = "select " +
                "WORKORDERLINE_ID, " +
                "WORKORDER.WORKORDER_ID, " +
                "WORKORDERLINE.PRODUCT_LINK_ID, " +
                " WORKORDERLINE.SIZEDEFINITION_LINK_ID, " +
                "WORKORDERLINE.FINISHINGMETHOD_ID, " +
                " WORKORDERLINE.REQUESTEDGRADE_ID, " +
                "WORKORDERLINE.REASONCODE_ID, " +
                " WORKORDERLINE.QUANTITYORDERED, " +
                " WORKORDERLINE.COMPLETIONDATE, " +
                " WORKORDERLINE.CODEUNIQUELY, " +
                " WORKORDERLINE.INSTRUCTIONS, " +
                " WORKORDERLINE.QUANTITYFILLED, " +
                " WORKORDERLINE.QUANTITYPENDINGORDER, " +
                " WORKORDERLINE.QUANTITYCANCELLED, " +
                "WORKORDERLINE.SYSTEMUSER_ID, WORKORDERLINE.TIMESTAMP, " +
                " PRODUCT.CODE, " +
                "PRODUCT_DESC.DESCRIPTION, " +
                " SDEF.CODE, SIZEDEFINITION_DESC.DESCRIPTION, " +
                " FINISHINGMETHOD.CODE, " +
                "FINISHINGMETHOD_DESC.DESCRIPTION, " +
                " QUALITYGRADE.CODE, " +
                "QUALITYGRADE_DESC.DESCRIPTION, " +
                " REASONCODE.CODE, " +
                "REASONCODE_DESC.DESCRIPTION, " +
                " QUALITYGRADE.PRIORITY, " +
                "REASONCODE.INVENTORYTRIGGER " +
                " , PRODUCT.RECORDPASSIVESTOCK" +
                ", PRODUCT.typeofmerchandise" +
                ",(select sr.usegradecategorydefect from " +
                        "stockroom sr, " +
                        "workorder wo where " +
                        "sr.stockroom_id = wo.processingstockroom_id " +
                        "and wo.workorder_id=WORKORDERLINE.Workorder_Id) " +
                " , product.usegradecategorydefect ";

        // stock transfer columns are only available when a stock transfer header is given
        if (stockTransferHeaderID > -1L) {
            // The second value is the quantity still open on the transfer line: shipped minus
            // accepted minus rejected, e.g. 10 shipped, 6 accepted, 1 rejected gives 3.
            sqlStatement += " ,STL.QTYACCEPTED, " +
                    "STL.QTYSHIPPED-" +
                    "STL.QTYACCEPTED-" +
                    "STL.QTYREJECTED, " +
                    "STL.STOCKTRANSFERLINE_ID, " +
                    "STL.UNIQUELYCODED, " +
                    "STL.QUALITYGRADE_ID, " +
                    "STL.CODE ";
        } else {
            // Six nulls keep the column count and positions the same as the six stock transfer
            // columns, so the row reader can use one fixed layout whether or not a header is
            // given.
            sqlStatement += " , null, null, null, null, null, null ";
        }

        sqlStatement += " ,CUSTOMER.CUSTOMER_ID, " +
                "CUSTOMER.MASTERACCOUNT_ID, " +
                "CUSTOMER.DEBTOR_ID, " +
                "CUSTOMER.COMMONCUSTOMER_ID, " +
                "CUSTOMER.OTHERCUSTOMER_ID " +
                " from WORKORDERLINE " +
                getCFsDescription("WORKORDERLINE.PRODUCT_LINK_ID", "PRODUCT") +
                getCFsDescription("WORKORDERLINE.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") +
                getCFsDescription("WORKORDERLINE.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +
                getCFsDescription("WORKORDERLINE.REQUESTEDGRADE_ID", "QUALITYGRADE") +
                getCFsDescription("WORKORDERLINE.REASONCODE_ID", "REASONCODE");

                if (stockTransferHeaderID > -1L) {
                    sqlStatement += " LEFT OUTER JOIN ( " +
                            "SELECT " +
                            "STL_IN.QTYACCEPTED, " +
                            "STL_IN.QTYSHIPPED, " +
                            "STL_IN.QTYREJECTED, " +
                            "STL_IN.STOCKTRANSFERLINE_ID, " +
                            "STL_IN.UNIQUELYCODED, " +
                            "STL_IN.QUALITYGRADE_ID, " +
                            "QG_IN.CODE, " +
                            "STL_IN.SIZEDEFINITION_LINK_ID, " +
                            "STL_IN.PRODUCT_LINK_ID, " +
                            "STL_IN.STOCKTRANSFERHEADER_ID " +
                            " FROM " +
                            "STOCKTRANSFERLINE STL_IN, " +
                            "QUALITYGRADE QG_IN " +
                            " WHERE " +
                            "STL_IN.QUALITYGRADE_ID = QG_IN.QUALITYGRADE_ID " +
                            " )STL ON ";
                } else {
                    sqlStatement += " " ;
                }

                // The ON condition is appended separately and must follow the derived table
                // directly, because the previous block ends with "STL ON".
                if (stockTransferHeaderID > -1L) {
                    // The first ? is bound to the stock transfer header only when this branch
                    // runs; otherwise the work order ID is the first and only parameter.
                    sqlStatement += "  STL.STOCKTRANSFERHEADER_ID = ? " +
                            " AND STL.PRODUCT_LINK_ID=WORKORDERLINE.PRODUCT_LINK_ID " +
                            " AND STL.SIZEDEFINITION_LINK_ID=WORKORDERLINE.SIZEDEFINITION_LINK_ID " ;
                }
                // The outer join binds only WORKORDERLINE to STL; the remaining tables are comma
                // joins filtered in the WHERE clause.
                sqlStatement += ", " +
                "PRODUCT, " +
                "SIZEDEFINITION" +
                " SDEF left outer join " +
                "SIZEDEFINITION USDEF on (" +
                "SDEF.UNFINISHEDSIZEDEFINITION_ID = USDEF.SIZEDEFINITION_ID) " +
                ", " +
                "FINISHINGMETHOD, " +
                "QUALITYGRADE, " +
                "REASONCODE, " +
                "WORKORDER, " +
                "CUSTOMER  " +
                "where " +
                "WORKORDERLINE.WORKORDER_ID = ? " +
                "AND " +
                " PRODUCT.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID " +
                "AND " +
                " SDEF.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID " +
                "AND " +
                " FINISHINGMETHOD.FINISHINGMETHOD_ID = WORKORDERLINE.FINISHINGMETHOD_ID " +
                "AND " +
                " QUALITYGRADE.QUALITYGRADE_ID = WORKORDERLINE.REQUESTEDGRADE_ID " +
                "AND " +
                " REASONCODE.REASONCODE_ID = WORKORDERLINE.REASONCODE_ID " +
                " AND " +
                "WORKORDER.WORKORDER_ID=WORKORDERLINE.WORKORDER_ID " +
                " AND " +
                "WORKORDER.CUSTOMER_LINK_ID=CUSTOMER.CUSTOMER_ID" +
                ""
                + (stockTransferHeaderID > -1L ? " AND STL.UNIQUELYCODED = DECODE (" +
                "WORKORDERLINE.CODEUNIQUELY, 'Y', 2, 'N', 0) " : " ");

        // Lines come back ordered by product, size and finishing method codes.
        sqlStatement += " order by " +
                "PRODUCT.CODE, " +
                "SDEF.CODE, " +
                "FINISHINGMETHOD.CODE ";

        return sqlStatement;
    }

    @Override
    protected void actionsAfterCreate(Transaction trans, WorkOrderLine po) throws ServerArchipelException {
        WorkOrderLine wo;

        wo = po;

        // Modifications and emblems are stored under the line ID, so this must run after the line
        // has its ID.
        storeAllModifications(trans, wo.getID(), wo.getAllWorkOrderLineModification());
        updateWorkOrderLineExecutedBy(trans, wo.getID());
        // Any failure while updating the parent work order is swallowed, so the remaining steps
        // still run.
        try {
            garmentService.updateWorkOrderExecutedBy(trans, wo.getWorkOrder().getID());
        } catch (Exception e) {
        }
        pdWorkOrderLineEmblem.storeAll(trans, wo.getID(), wo.getAllEmblems());
        // Internal business unit lookup applies only to work orders of origin 1 or 2 when internal
        // calculation is enabled.
        if (hasInternalCalc() && wo.getWorkOrder() != null &&
                (wo.getWorkOrder().getOrigin() == 2 ||
                wo.getWorkOrder().getOrigin() == 1)) {
            int noLines;
            
            noLines = getNoWOLines(trans, wo.getWorkOrder().getID());
            // the internal business unit is set only when the first line is added
            if (noLines == 1) {
                WorkOrder parentWO;

                parentWO = getWorkOrderMinInfo(trans, wo.getWorkOrder().getID());
                if (parentWO != null) {
                    BusinessUnit internalBU;

                    // Fallback order: customer, product and the work order's business unit; then
                    // customer and product with -1 for any unit; then the session's current
                    // business unit. A null or ID 0 moves on to the next step.
                    internalBU = pdCustomerActivities.getInternalBUForProduct(trans, parentWO.getCustomer().getID(), wo.getProduct().getID(), parentWO.getBusinessUnit().getID());

                    if (internalBU == null || internalBU.getID() == 0) {
                        internalBU = pdCustomerActivities.getInternalBUForProduct(trans, parentWO.getCustomer().getID(), wo.getProduct().getID(), -1L);
                    }

                    if (internalBU == null || internalBU.getID() == 0) {
                        internalBU = getSession().getCurrentBusinessUnit();
                    }

                    // The session unit is the last fallback and is not checked, so it is assumed
                    // to be present here.
                    updateWorkOrderInternalBU(trans, wo.getWorkOrder().getID(), internalBU.getID());
                }
            }
        }

        // Invoice business unit lookup applies only to work orders of origin 4 when trade is
        // enabled.
        if (hasTrade() && wo.getWorkOrder() != null &&
                wo.getWorkOrder().getOrigin() == 4) {
            int noLines;
            
            noLines = getNoWOLines(trans, wo.getWorkOrder().getID());
            // the invoice business unit is set only when the first line is added
            if (noLines == 1) {
                WorkOrder parentWO;

                parentWO = getWorkOrderMinInfo(trans, wo.getWorkOrder().getID());
                if (parentWO != null) {
                    long invoiceBU;
                    
                    invoiceBU = pdCustomerActivities.getInvoiceBUForCustProduct(trans, parentWO.getCustomer().getID(), wo.getProduct().getID(), parentWO.getBusinessUnit().getID());

                    // A value of zero or below means no match and moves on to the next source.
                    if (invoiceBU <= 0) {
                        invoiceBU = pdCustomerActivities.getInvoiceBUForProduct(trans, parentWO.getCustomer().getID(), wo.getProduct().getID());
                    }
                    
                    if (invoiceBU <= 0) {
                        invoiceBU = getSession().getCurrentBusinessUnit().getID();
                    }

                    updateWorkOrderInvoiceBU(trans, wo.getWorkOrder().getID(), invoiceBU);
                }
            }
        }
    }

    @Override
    protected void actionsAfterStore(Transaction trans, WorkOrderLine po) throws ServerArchipelException {
        // A store repeats every step of a create, so the first-line checks run again after each
        // update.
        this.actionsAfterCreate(trans, po);
    }

    /**
     * Each overload fills the missing flags with false and calls the next longer form.
     */
    @Override
    public ArrayList loadAll(Transaction trans, long parentID) throws ServerArchipelException {
        return this.loadAll(trans, parentID, false, false);
    }

    @Override
    public ArrayList loadAll(Transaction trans, long parentID, boolean loadProductInfo) throws ServerArchipelException {
        return this.loadAll(trans, parentID, loadProductInfo, false);
    }

    @Override
    public ArrayList loadAll(Transaction trans, long parentID, boolean loadProductInfo, boolean loadFulfillmentGroupInfo) throws ServerArchipelException {
        return loadAll(trans, parentID, loadProductInfo, loadFulfillmentGroupInfo, false);
    }

    @Override
    public ArrayList loadAll(Transaction trans, long parentID, boolean loadProductInfo, boolean loadFulfillmentGroupInfo, boolean forSales) throws ServerArchipelException {
        return this.loadAll(trans, parentID, loadProductInfo, loadFulfillmentGroupInfo, forSales, false);
    }
}
