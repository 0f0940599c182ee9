/*
 * Shows purchase order headers as read-only table rows with 57 columns (indexes 0 to 56), turning
 * each column index into one value read from the PurchaseOrderHeader at that row. Four switches
 * over the same indexes must stay aligned: getValueAt gives the cell, getColumnName the localized
 * header, getColumnClass the reported type, and getColumnProperty a property name for a few
 * columns. The constructor checks three plant module licences once, and isColumnSuposeToShow uses
 * those flags to hide groups of columns. getColumnName lazily loads the resource bundle into res1,
 * which getValueAt also reads for column 35.
 */
package obvatia.models.garment;

import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.forms.garment.GeneratePurchaseRequisitionForm;
import obvatia.forms.garment.JPurchaseOrder;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.Color;

/**
 * Plugs into ABSPOTableModel by overriding its value, name, class, property, visibility and
 * editability hooks; rows come from the base class through getObjectAt.
 */
public class PurchaseOrdersStatusControlTableModel extends ABSPOTableModel {

    /**
     * Null until the first getColumnName call loads it. Column 35 in getValueAt reads it without
     * loading it, so at least one header must be requested before that column's values.
     */
    ABSResourceBundle res1;
    /**
     * Set once by the constructor. Together with hasADVANCEDPURCHASING, it decides whether columns
     * 30 to 41 are shown.
     */
    private boolean hasPOSPLITmodule = false;
    /**
     * Licence flag for columns 42 and 43, and false after any failure of the licence check.
     */
    boolean hasModulePOSHIPMENT;
    /**
     * Licence flag that alone controls every column from 44 up and also opens the two earlier
     * optional groups.
     */
    boolean hasADVANCEDPURCHASING;

    /**
     * Each licence lookup sits in its own try block, so one failing check does not skip the
     * others. Each flag stays false when its check throws. The three failures are reported in
     * different ways: log only, a dialog, or the generic handler.
     */
    public PurchaseOrdersStatusControlTableModel() {
        try {
            hasPOSPLITmodule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "POSPLIT");
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }
        try {
            hasModulePOSHIPMENT = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "POSHIPMENT");
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Module POSHIPMENT is not in the licence of the plant");
            hasModulePOSHIPMENT = false;
        }
        // Clears the flag before the lookup, so an exception thrown by hasModule leaves it false.
        hasADVANCEDPURCHASING = false;
        try {
            hasADVANCEDPURCHASING = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

    }

    @Override
    public Object getValueAt(int row, int col) {
        // Every row object must be a PurchaseOrderHeader, because the cast is unchecked. Column
        // indexes outside 0 to 56 fall through to the null return at the end.
        PurchaseOrderHeader po = (PurchaseOrderHeader) getObjectAt(row);
        switch (col) {
            case 0:
                return po.getPurchaseOrderNumber();
            case 1:
                // Casts the supplier number to long, so the boxed cell value is a Long and agrees
                // with column 1's class.
                return (long) po.getSupplier().getSupplierNumber();
            case 2:
                return po.getSupplier().getName();
            case 3:
                return po.getOrderDate();
            case 4:
                return po.getRequestedDate();
            case 5:
                // Status, like SDO status and shipment type further down, is described in the
                // current UI language from ABSSettings.
                return po.getStatus().getDescription(ABSSettings.getCurrentLanguage());
            case 6:
                return po.getApprovalDate();
            case 7:
                return po.getRemark();
            case 8:
                return po.getBusinessUnit().getDescription();

            case 9:
                // The order type number becomes localized text through getOrderTypeDescription,
                // which loads its own bundle and so does not depend on res1.
                return getOrderTypeDescription(po.getOrdertype());
            case 10:
                return po.getExportDate();
            case 11:
                // An export batch number of -999 is shown as an empty string, and any other number
                // is returned boxed. For example, -999 gives "" and 42 gives 42.
                return po.getExportBatchnumber() == -999 ? "" : po.getExportBatchnumber();
            case 12:
                return po.getConfirmDate();
            case 13:
                // Columns 13 to 15, 21, 23 and 24 turn stored user ids into names through
                // ProxyAppServer. Each cell request for these columns makes a new getSysUserName
                // call.
                return ProxyAppServer.getInstance().getSysUserName(po.getApprovalUser_id());
            case 14:
                return ProxyAppServer.getInstance().getSysUserName(po.getExportUser_id());
            case 15:
                return ProxyAppServer.getInstance().getSysUserName(po.getConfirmedUser_id());

            case 16:
                return po.getFirstReceivingDate();
            case 17:
                return po.getCurrency().getCode();
            case 18:
                return po.getOrigin();
            case 19:
                return po.getLastReceivingDate();
            case 20:
                return po.getCancelDate();
            case 21:
                return ProxyAppServer.getInstance().getSysUserName(po.getCancelUser_id());
            case 22:
                return po.getOrderAmount();
            case 23:
                return ProxyAppServer.getInstance().getSysUserName(po.getOrderUser_id());
            case 24:
                return ProxyAppServer.getInstance().getSysUserName(po.getSystemUserID());
            case 25:
                return po.getTimestamp();
            case 26:
                return po.getSupplier().getSendPurchaseOrder();
            case 27:
                // True only when the purchase order type is exactly 1. Columns 27 and 28 both
                // depend on this value.
                return po.getPurchaseorderType() == 1;
            case 28:
                // Gives the SDO number as a string only when the order type is 1 and the number is
                // non-zero. For example, type 1 with SDO 1234 gives "1234", type 1 with SDO 0
                // gives null, and type 2 with any number gives null.
                return po.getSDONumber() == 0 || po.getPurchaseorderType() != 1 ? null : Long.valueOf(po.getSDONumber()).toString();
            case 29: {
                if (po.getSDOStatus() == null) {
                    return null;
                }
                // The language lookup returns an object that holds the text, so there are two null
                // checks: one on the status and one on its description for the current language.
                return po.getSDOStatus().getDescription(ABSSettings.getCurrentLanguage()) != null ? po.getSDOStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : null;
            }
            case 30:
                return po.getOrderPriority() != null ? po.getOrderPriority().getSequenceNumber() : null;
            case 31:
                return po.getOrderPriority() != null ? po.getOrderPriority().getPriorityCode() : null;
            case 32:
                return po.getOrderPriority() != null ? po.getOrderPriority().getFactoryDescription() : null;
            case 33:
                // The priority colour is stored as a hex string and is converted by ABSUtil into a
                // java.awt.Color, which matches column 33's class.
                return po.getOrderPriority().getPriorityColor() != null ? ABSUtil.getColorFromHexaValue(po.getOrderPriority().getPriorityColor()) : null;
            case 34:
                return po.getCreationBusinessUnit() != null ? po.getCreationBusinessUnit().getCode() : null;
            case 35:
                // Executed-by code 1 gives the localized "Internal" and 2 gives "External". Any
                // other code gives an empty cell.
                if (po.getExecutedBy() == 1) {
                    return res1.getString("Internal");
                } else if (po.getExecutedBy() == 2) {
                    return res1.getString("External");
                } else {
                    return null;
                }
            case 36:
                return po.getSplitCustomerLink() != null ? Long.valueOf(po.getSplitCustomerLink().getNumber()) : null;
            case 37:
                return po.getSplitCustomerLink() != null ? po.getSplitCustomerLink().getName() : null;
            case 38:
                // Returns the same requested date as column 4, shown under the
                // requested-delivery-date header.
                return po.getRequestedDate(); //RequestedDeliveryDate
            case 39:
                return po.getReasonCode() != null ? po.getReasonCode().getCode() : null;
            case 40:
                return po.getReasonCode() != null ? po.getReasonCode().getPriorityDescription() : null;
            case 41:
                // True only when the flag string equals "Y" exactly. For example, "y" or "N" give
                // false.
                return po.getAllowPhasedDelivery().equals("Y") ? true : false;
            case 42:
                return po.getShipmentType() == null ? null : po.getShipmentType().getCode();
            case 43:
                return po.getShipmentType() == null ? null : po.getShipmentType().getDescription(ABSSettings.getCurrentLanguage());
            case 44:
                return po.getOrderPriority().getPurchaseCategory();
            case 45:
                return po.getShipTo();
            case 46:
                // A ship-to code of 0 takes the stockroom from the order itself. Any other code
                // uses the separate ship-to stockroom, or null when none is set. Column 47 uses
                // the same rule for the name.
                if (po.getShipTo() == 0) {
                    return po.getStockRoom().getCode();
                } else {
                    if (po.getShipToStockroom() != null) {
                        return po.getShipToStockroom().getCode();
                    } else {
                        return null;
                    }
                }
            case 47:
                if (po.getShipTo() == 0) {
                    return po.getStockRoom().getName();
                } else {
                    if (po.getShipToStockroom() != null) {
                        return po.getShipToStockroom().getName();
                    } else {
                        return null;
                    }
                }
            case 48:
                // Columns 48 to 51 all read from the optional delivery point link: its customer's
                // number and name, then the link's own code and description. Each gives null when
                // no link is set.
                if (po.getDeliveryPointLinkId() != null) {
                    return po.getDeliveryPointLinkId().getCustomer().getNumber();
                } else {
                    return null;
                }
            case 49:
                if (po.getDeliveryPointLinkId() != null) {
                    return po.getDeliveryPointLinkId().getCustomer().getName();
                } else {
                    return null;
                }
            case 50:
                if (po.getDeliveryPointLinkId() != null) {
                    return po.getDeliveryPointLinkId().getCode();
                } else {
                    return null;
                }
            case 51:
                if (po.getDeliveryPointLinkId() != null) {
                    return po.getDeliveryPointLinkId().getDescription();
                } else {
                    return null;
                }
            case 52:
                return po.getBillToCompany();
            case 53:
                // A bill-to code of 0 takes the legal entity from the order's stockroom. Any other
                // code uses the legal entity set on the order. Either way the cell is null when
                // that entity is absent. Column 54 uses the same rule for the name.
                if (po.getBillToCompany() == 0) {
                    if (po.getStockRoom().getLegalEntity() != null) {
                        return po.getStockRoom().getLegalEntity().getCode();
                    } else {
                        return null;
                    }
                } else {
                    if (po.getLegalEntity() != null) {
                        return po.getLegalEntity().getCode();
                    } else {
                        return null;
                    }
                }
            case 54:
                if (po.getBillToCompany() == 0) {
                    if (po.getStockRoom().getLegalEntity() != null) {
                        return po.getStockRoom().getLegalEntity().getName();
                    } else {
                        return null;
                    }
                } else {
                    if (po.getLegalEntity() != null) {
                        return po.getLegalEntity().getName();
                    } else {
                        return null;
                    }
                }
            case 55:
                // Columns 55 and 56 show the approving employee's number and name, and are null
                // when no approval employee is set.
                if (po.getApprovalEmployee() != null) {
                    return po.getApprovalEmployee().getEmployeeNumber();
                } else {
                    return null;
                }
            case 56:
                if (po.getApprovalEmployee() != null) {
                    return po.getApprovalEmployee().getName();
                } else {
                    return null;
                }

        }
        return null;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Every cell is read-only, whatever the row or column.
        return false;
    }

    @Override
    public int getColumnCount() {
        // Must equal the number of cases shared by the four column switches: indexes 0 to 56.
        return 57;
    }

    @Override
    public boolean isColumnSuposeToShow(int col) {
        // Columns 0 to 29 are always shown. Columns 30 to 41 need POSPLIT or ADVANCEDPURCHASING,
        // columns 42 and 43 need POSHIPMENT or ADVANCEDPURCHASING, and columns 44 and up need
        // ADVANCEDPURCHASING. For example, a plant with only POSHIPMENT shows columns 0 to 29 plus
        // 42 and 43.
        if ((col > 29) && (col < 42)) {
            return hasPOSPLITmodule || hasADVANCEDPURCHASING;
        } else if (col == 42 || col == 43) {
            return hasModulePOSHIPMENT || hasADVANCEDPURCHASING;
        } else if (col > 43) {
            return hasADVANCEDPURCHASING;
        } else {
            return true;
        }
    }

    @Override
    public String getColumnName(int col) {
        // Loads the bundle on the first header request and keeps it in the shared field, which
        // getValueAt later uses for column 35.
        if (res1 == null) {
            res1 = ABSResourceBundle.getBundle("PurchaseOrder_Res");
        }
        switch (col) {
            case 0:
                return res1.getString("Order_number");
            case 1:
                return res1.getString("Supplier_number");
            case 2:
                return res1.getString("Name");
            case 3:
                return res1.getString("Order_Date");
            case 4:
                return res1.getString("Request_Date");
            case 5:
                return res1.getString("Status");
            case 6:
                return res1.getString("Approval_Date");
            case 7:
                return res1.getString("Remark");
            case 8:
                return res1.getString("Business_Unit");

            case 9:
                return res1.getString("Ordertype");
            case 10:
                return res1.getString("Export_Date");
            case 11:
                return res1.getString("Export_batch_number");
            case 12:
                return res1.getString("Confirmed_Date1");
            case 13:
                return res1.getString("Approval_User");
            case 14:
                return res1.getString("Export_User");
            case 15:
                return res1.getString("Confirm_User1");

            case 16:
                return res1.getString("First_Receiving_Date");
            case 17:
                return res1.getString("Currency");
            case 18:
                return res1.getString("Origin");
            case 19:
                return res1.getString("Last_Receiving_Date");
            case 20:
                return res1.getString("Cancel_Date");
            case 21:
                return res1.getString("Cancel_User");
            case 22:
                return res1.getString("Order_Amount");
            case 23:
                return res1.getString("Order_User");
            case 24:
                return res1.getString("System_User1");
            case 25:
                return res1.getString("Timestamp1");
            case 26:
                return res1.getString("Send_By");
            case 27:
                return res1.getString("Internal_Order");
            case 28:
                return res1.getString("SDO_Number");
            case 29:
                return res1.getString("SDO_Status");
            case 30:
                return res1.getString("lblPriority");
            case 31:
                return res1.getString("PriorityCode");
            case 32:
                return res1.getString("PriorityDesc");
            case 33:
                return res1.getString("PriorityColor");
            case 34:
                return res1.getString("lblCreationBU");
            case 35:
                return res1.getString("lblExecutedBy");
            case 36:
                return res1.getString("SplitCust");
            case 37:
                return res1.getString("SplitCustName");
            case 38:
                return res1.getString("lblRequestedDeliveryDate");
            case 39:
                return res1.getString("lblReasonCode");
            case 40:
                return res1.getString("ReasonCodeDesc");
            case 41:
                return res1.getString("lblAllowPhasedDelivery");
            case 42:
                return res1.getString("shipmentType_Code");
            case 43:
                return res1.getString("shipmentType_Desc");
            case 44:
                return res1.getString("colPriorityCategory");
            case 45:
                return res1.getString("colShipTo");
            case 46:
                return res1.getString("colShipToStockroomCode");
            case 47:
                return res1.getString("colShipToStockroomName");
            case 48:
                return res1.getString("colShipToCustomer");
            case 49:
                return res1.getString("colShipToCustomerName");
            case 50:
                return res1.getString("colDeliveryPointCode");
            case 51:
                return res1.getString("colDeliveryPointDescription");
            case 52:
                return res1.getString("colBillToCompany");
            case 53:
                return res1.getString("colBillToCompanyCode");
            case 54:
                return res1.getString("colBillToCompanyName");
            case 55:
                return res1.getString("colEmployeeNumber");
            case 56:
                return res1.getString("colEmployeeName");
            // Indexes past 56 get an empty header rather than an exception.
            default:
                return "";
        }
    }

    @Override
    public Class getColumnClass(int col) {
        // Columns 18, 26, 44, 45 and 52 report radio-button group model classes instead of plain
        // value types. Their cells hold raw codes. For origin and send-by, those codes match the
        // optionValues defined in the nested groups below.
        switch (col) {
            case 0:
                return Long.class;
            case 1:
                return Long.class;
            case 2:
                return String.class;
            case 3:
                return java.sql.Date.class;
            case 4:
                return java.sql.Date.class;
            case 5:
                return String.class;
            case 6:
                return java.sql.Date.class;
            case 7:
                return String.class;
            case 8:
                return String.class;

            case 9:
                return String.class;
            case 10:
                return java.sql.Date.class;
            case 11:
                return Integer.class;
            case 12:
                return java.sql.Date.class;
            case 13:
                return String.class;
            case 14:
                return String.class;
            case 15:
                return String.class;

            case 16:
                return java.sql.Date.class;
            case 17:
                return String.class;
            case 18:
                return OriginRBBtnGroup.class;
            case 19:
                return java.sql.Date.class;
            case 20:
                return java.sql.Date.class;
            case 21:
                return String.class;
            case 22:
                return Double.class;
            case 23:
                return String.class;
            case 24:
                return String.class;
            case 25:
                return java.sql.Timestamp.class;
            case 26:
                return SendByRBGroup.class;
            case 27:
                return Boolean.class;
            case 28:
                return String.class;
            case 29:
                return String.class;
            case 30:
                return Long.class;
            case 31:
                return String.class;
            case 32:
                return String.class;
            case 33:
                return Color.class;
            case 34:
                return String.class;
            case 35:
                return Integer.class;
            case 36:
                return Long.class;
            case 37:
                return String.class;
            case 38:
                return java.sql.Date.class;
            case 39:
                return String.class;
            case 40:
                return String.class;
            case 41:
                return Boolean.class;
            case 42:
                return String.class;
            case 43:
                return String.class;
            case 44:
                return GeneratePurchaseRequisitionForm.PurchaseCategoryBtnGroup.class;
            case 45:
                return JPurchaseOrder.ShipToRBtnGroup.class;
            case 46:
                return String.class;
            case 47:
                return String.class;
            case 48:
                return Long.class;
            case 49:
                return String.class;
            case 50:
                return String.class;
            case 51:
                return String.class;
            case 52:
                return JPurchaseOrder.BillToRBtnGroup.class;
            case 53:
                return String.class;
            case 54:
                return String.class;
            case 55:
                return Long.class;
            case 56:
                return String.class;
            // Any index without its own case is reported as String.
            default:
                return String.class;
        }
    }

    @Override
    public String getColumnProperty(int col) {
        // Only ten columns have a property name, and all others return null. The names mix camel
        // case, lower case and upper case, so each must be kept exactly as written.
        switch (col) {
            case 0:
                return "purchaseOrderNumber";

            case 1:
                return "supplierNumber";

            case 3:
                return "orderDate";
            case 31:
                return "PRIORITY_CODE";
            case 34:
                return "code";
            case 35:
                return "executedby";
            case 36:
                return "customernumber";
            case 37:
                return "name";
            case 38:
                return "requesteddeliverydate";
            case 41:
                return "allowphaseddelivery";
            default:
                return null;
        }
    }

    /**
     * Pairs each send-by code with its localized label for column 26. Each instance loads its own
     * copy of the bundle through the instance field.
     */
    public static class SendByRBGroup extends ABSRBBtnGroupModel {

        ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

        public SendByRBGroup() {
            // optionValues and optionText are parallel arrays in which index i pairs code i+1 with
            // its label. For example, index 1 pairs code 2 with the rbEmail text. Both arrays must
            // keep the same length.
            optionValues = new int[4];
            optionText = new String[4];
            optionValues[0] = 1;
            optionText[0] = res.getString("rbFax");
            optionValues[1] = 2;
            optionText[1] = res.getString("rbEmail");
            optionValues[2] = 3;
            optionText[2] = res.getString("rbEdi");
            optionValues[3] = 4;
            optionText[3] = res.getString("rbFile");
        }
    }

    /**
     * Pairs the six origin codes with their localized labels for column 18. Unlike SendByRBGroup,
     * the bundle is held in a static field, so it is loaded once when the class is initialized and
     * shared by all instances.
     */
    public static class OriginRBBtnGroup extends ABSRBBtnGroupModel {

        static ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

        /**
         * Codes 1 to 6 map to txtOrigin_Text, then txtOrigin_Text1 to txtOrigin_Text5, in that
         * order. For example, code 3 shows txtOrigin_Text2.
         */
        public OriginRBBtnGroup() {
            optionValues = new int[6];
            optionText = new String[6];
            optionValues[0] = 1;
            optionText[0] = res.getString("txtOrigin_Text");
            optionValues[1] = 2;
            optionText[1] = res.getString("txtOrigin_Text1");
            optionValues[2] = 3;
            optionText[2] = res.getString("txtOrigin_Text2");
            optionValues[3] = 4;
            optionText[3] = res.getString("txtOrigin_Text3");
            optionValues[4] = 5;
            optionText[4] = res.getString("txtOrigin_Text4");
            optionValues[5] = 6;
            optionText[5] = res.getString("txtOrigin_Text5");
        }
    }

    /**
     * Maps order type 0 to the manual text, 1 to personalized and 2 to standard. Any other number
     * gives an empty string. The bundle is fetched on every call.
     */
    private String getOrderTypeDescription(int orderType) {
        ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

        switch (orderType) {
            case 0:
                return res.getString("txtOrderTypeManual");
            case 1:
                return res.getString("txtOrderTypePersonalized");
            case 2:
                return res.getString("txtOrderTypeStandard");
            default:
                return "";
        }
    }
}
