package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDAddress;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOReasonCode;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

    /**
     * Used only for tabs other than 0 and 1, to load a delivery address for each row. That means
     * one extra lookup per row with an address.
     */
    private IPDAddress pdAddress;

    @Override
    public ArrayList dynamicGetCollection(Transaction trans, SelectionCriteria sc, boolean onlyApproved, boolean hasAxapta, int tabNr) throws ServerArchipelException {
        // The tab number must be set before any SQL is built, because the base query, the fixed
        // columns and the row mapping all branch on it.
        setTabNr(tabNr);
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        Long poNumber = 0L; // put poNumber from purchase order by work-order selection into a variable
        boolean showWOlinkedPO = false;
        boolean hasWearerWeb = false;
        try {
            // A failure to read module availability is logged and treated as "module absent", so
            // the approval mapping below falls back to value 0.
            hasWearerWeb = AppServer.getInstance().hasModule("WEARERWEB");
        } catch (Exception ex) {
            hasWearerWeb = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        try {
            // get purchaseordernumber
            if (sc.getConditionForField("PONumber") != null) {
                poNumber = (Long) sc.getConditionForField("PONumber").value;
                showWOlinkedPO = true;
                // The condition is removed here so that getSQLWhere and doBindVariables neither
                // render nor bind it a second time.
                sc.removeCondition(sc.getConditionForField("PONumber"));
            }
            // The PONumber condition must already be removed at this point, so the base statement
            // is built without it.
            ArrayList SQLs = getResultWOForDynamicGetCollection(sc, onlyApproved, hasAxapta, getTabNr());
            String sqlStatement = (String) SQLs.get(0);
            // check customer select
            SelectionCriteria.ConditionObject co = (SelectionCriteria.ConditionObject) sc.getConditionForField("custsel");
            long customerID = -999;
            if (co != null) {
                customerID = ((Long) co.value).longValue();
                sc.removeCondition(co);
            }
            // check approved by customer field
            SelectionCriteria.ConditionObject conditionForField = (SelectionCriteria.ConditionObject) sc.getConditionForField("APPROVEDBYCUSTOMER");
            if (conditionForField != null) {
                // This compares the stored value against the String "true". A condition whose
                // value is not a String of that form stays unchanged.
                if (conditionForField.value.equals("true")) {
                    conditionForField.value = "2";
                }
                if (conditionForField.value.equals("false")) {
                    if (hasWearerWeb) {
                        conditionForField.value = "1";
                    } else {
                        conditionForField.value = "0";
                    }
                }
            }
            // The three UNION branches find work orders linked to the purchase order in three
            // ways: directly on the work order line, through the line-to-PO-line link table, or
            // through an emblem or emblem-PO link. Each branch has one placeholder, and all three
            // get the same PO number.
            if (showWOlinkedPO) {
                // Appended text starts with "and", so the base statement must already end inside a
                // WHERE clause.
                sqlStatement += "and A.workorder_id in     (select distinct a.workorder_id\n"
                        + "                          from workorder           a,\n"
                        + "                               workorderline       b,\n"
                        + "                               purchaseorderline pol,\n"
                        + "                               purchaseorderheader poh\n"
                        + "                         where a.workorder_id = b.workorder_id\n"
                        + "                           and pol.purchaseorderheader_id =\n"
                        + "                               poh.purchaseorderheader_id\n"
                        + "                           and b.purchaseorderline_id =\n"
                        + "                               pol.purchaseorderline_id\n"
                        + "                           and poh.purchaseordernumber = ?\n"
                        + "                        \n"
                        + "                        UNION\n"
                        + "                        select distinct a.workorder_id\n"
                        + "                          from workorder a, workorderline b\n"
                        + "                          join workorderlinepurchordline wolpol\n"
                        + "                            on b.workorderline_id = wolpol.workorderline_id,\n"
                        + "                         purchaseorderline pol, purchaseorderheader poh\n"
                        + "                         where (a.workorder_id = b.workorder_id)\n"
                        + "                           and pol.purchaseorderheader_id =\n"
                        + "                               poh.purchaseorderheader_id\n"
                        + "                           and wolpol.purchaseorderline_id =\n"
                        + "                               pol.purchaseorderline_id\n"
                        + "                           and poh.purchaseordernumber = ?\n"
                        + "                        UNION\n"
                        + "                        select distinct a.workorder_id\n"
                        + "                          from workorder a, workorderline b\n"
                        + "                          left outer join workorderlineemblem e\n"
                        + "                          left outer join workorderlineemblempoline wolepol\n"
                        + "                            on wolepol.workorderlineemblem_id =\n"
                        + "                               e.workorderlineemblem_id on\n"
                        + "                         e.workorderline_id = b.workorderline_id,\n"
                        + "                         purchaseorderline pol, purchaseorderheader poh\n"
                        + "                         where (a.workorder_id = b.workorder_id)\n"
                        + "                           and pol.purchaseorderheader_id =\n"
                        + "                               poh.purchaseorderheader_id\n"
                        + "                           and pol.purchaseorderline_id =\n"
                        + "                               coalesce(e.purchaseorderline_id,\n"
                        + "                                        wolepol.purchaseorderline_id)\n"
                        + "                           and poh.purchaseordernumber = ? )   ";
            }
            // Built after the custom conditions are removed. When this is non-null, the criteria
            // still carry conditions that need binding.
            String sqlWhere = getSQLWhere(sc);

            // 116 is the size of the visible-column flag array. Indexes used below go up to 115,
            // and some indexes in that range are never read here.
            boolean[] columns = getVisibleColumns(sc, 116);
            // The additional-column flags decide which extra id columns follow the fixed columns.
            // Their order must match the reads in the extraColumns blocks.
            boolean[] extraColumns = getVisibleAdditionalColumns(sc);

            /* Dynamically add all columns to the primary key column (and hidden columns). */
            String sqlFixedColumns =
                    "A.workorder_id, a.workordernumber, a.processingstockroom_id,  a.origin, a.blocked, a.offer, a.subtype, a.ordered, a.picklistprinted, a.ALLOWPHASEDELIVERY, a.workorderpicked, a.systemuser_id, a.timestamp, a.approvaluser_id, a.approvaltimestamp, a.EXECUTEDBY, a.STOCKROOMTRANSFERTIMESTAMP, a.INTERNALSHIPPINGDATE ";
            // Only tabs other than 0 and 1 carry an address column. Either the real subquery or a
            // literal -1 is used, so the column count stays the same. The reader treats -1 and
            // null as "no address".
            if (getTabNr() != 0 && getTabNr() != 1) {
                // The address subquery is added only when at least one of the address-related
                // columns 99 to 102 is visible, which keeps the extra subquery off otherwise.
                if (sc.getVisibleColumns().contains(102)
                        || sc.getVisibleColumns().contains(99)
                        || sc.getVisibleColumns().contains(100)
                        || sc.getVisibleColumns().contains(101)) {
                    sqlFixedColumns += ", " + getAddressSubquery(getTabNr());
                } else {
                    sqlFixedColumns += ", -1 as address_id";
                }
            }

            // DTO tabs add status, business unit, five stockroom picking flags, deliver-from,
            // exported and a count of lines linked to a PO. Tabs 0 and 1 instead add driver sales,
            // reason code, its description and needed date.
            if (getTabNr() != 0 && getTabNr() != 1) {
                // The count feeds existPurchaseOrder and is true when greater than 0. A line
                // counts when it references a PO line either directly or through the link table.
                sqlFixedColumns += ",A.status_id, s.code, bu3.businessunit_id, sr.registerpickingforworkorder, sr.registerpickingforsalesnote, sr.registerpickingforgeneralpool, sr.registerpickingforcustomerpool, sr.registerpickingforstockdeliver, a.deliverfrom, a.exported, (select count(wol.workorderline_id)\n"
                        + "          from workorderline wol left outer join workorderlinepurchordline wolpol on wolpol.workorderline_id = wol.workorderline_id\n"
                        + "         where wol.workorder_id = a.workorder_id\n"
                        + "           and (wol.purchaseorderline_id is not null or wolpol.purchaseorderline_id is not null)) ";

                // Either the PO number subquery or the literal 0 is appended, so the column is
                // always present. The reader always consumes it. The PO chosen is the lowest
                // purchaseorderheader_id among the linked lines.
                if (sc.getVisibleColumns().contains(105)) {
                    sqlFixedColumns += " ,(select pot.purchaseordernumber\n"
                            + " from purchaseorderheader pot\n"
                            + " where pot.purchaseorderheader_id =\n"
                            + " (select min(poh.purchaseorderheader_id)\n"
                            + " from purchaseorderline   pol,\n"
                            + " purchaseorderheader poh,\n"
                            + " workorderline       wol\n"
                            + " left outer join workorderlinepurchordline wolpol\n"
                            + " on wolpol.workorderline_id = wol.workorderline_id\n"
                            + " where wol.workorder_id = a.workorder_id\n"
                            + " and nvl(wol.purchaseorderline_id,\n"
                            + " wolpol.purchaseorderline_id) =\n"
                            + " pol.purchaseorderline_id\n"
                            + " and pol.purchaseorderheader_id =\n"
                            + " poh.purchaseorderheader_id\n"
                            + " )) ponumber \n";
                } else {
                    sqlFixedColumns += " ,0 ";
                }
                // Either the confirmed date of that same lowest PO or getABSMaxDate is appended,
                // which keeps the column position fixed for the reader.
                if (sc.getVisibleColumns().contains(104)) {
                    sqlFixedColumns += " ,(select pot.confirmeddate\n"
                            + " from purchaseorderheader pot\n"
                            + " where pot.purchaseorderheader_id =\n"
                            + " (select min(poh.purchaseorderheader_id)\n"
                            + " from purchaseorderline   pol,\n"
                            + " purchaseorderheader poh,\n"
                            + " workorderline       wol\n"
                            + " left outer join workorderlinepurchordline wolpol\n"
                            + " on wolpol.workorderline_id = wol.workorderline_id\n"
                            + " where wol.workorder_id = a.workorder_id\n"
                            + " and nvl(wol.purchaseorderline_id,\n"
                            + " wolpol.purchaseorderline_id) =\n"
                            + " pol.purchaseorderline_id\n"
                            + " and pol.purchaseorderheader_id =\n"
                            + " poh.purchaseorderheader_id\n"
                            + " )) poconfirmdate \n";
                } else {
                    sqlFixedColumns += " ,getABSMaxDate ";
                }

            } else {
                // The reason code description is selected in the session language. The reader
                // attaches it as a DescriptionObject in that same language.
                sqlFixedColumns += ", A.DRIVERSALES, a.reasoncode_id, rc.code, " + getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", getSession().getCurrentLanguage().getID() + "") + ", rc.inventorytrigger, a.neededdate ";
            }
            // Combines the base statement, the fixed columns, the visible and extra columns and
            // the WHERE clause into the final text. The binding order below must follow the
            // placeholder order in that text.
            String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlFixedColumns, "A.workorder_id", this);
            stmt = con.prepareStatement(sqlToExecute);
            // Parameter order is fixed: business unit (one or two), date range, user, customer
            // pair, WHERE conditions, the three PO numbers, then row-load variables.
            int sqlPosition = 1;
            // set bu if needed
            if (getRetrieveDataOption() != 0 && getRetrieveDataOption() != 2) {
                stmt.setLong(sqlPosition++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(sqlPosition++, getSession().getCurrentBusinessUnit().getID());
            } else {
                stmt.setLong(sqlPosition++, getSession().getCurrentBusinessUnit().getID());
            }
            // set dates
            if (getDateSelect() != 1) {
                stmt.setDate(sqlPosition++, getDateFrom());
                stmt.setDate(sqlPosition++, getDateTo());
            }
            // set user
            if (!onlyApproved) {
                stmt.setLong(sqlPosition++, getSession().getSysUserProfile().getID());
            }
            // set customer if present
            if (customerID != -999) {
                stmt.setLong(sqlPosition++, customerID);
                stmt.setLong(sqlPosition++, customerID);
            }

            // set already selected or entered parameters in where clause
            if (sqlWhere != null) {
                // The position is advanced by the number of conditions the helper bound, so the
                // placeholders that follow line up.
                doBindVariables(sqlPosition, stmt, sc);
                sqlPosition += sc.getNoOfConditionsUsedToBindVariables();
            }
            // These must come after the WHERE conditions, because the PO subquery text was
            // appended to the base statement after them.
            if (showWOlinkedPO) {
                stmt.setLong(sqlPosition++, poNumber);
                stmt.setLong(sqlPosition++, poNumber);
                stmt.setLong(sqlPosition++, poNumber);
            }
            // This is bound last. It covers any row-window or paging placeholders added by
            // prepareDynamicSql.
            doBindRowLoadVariables(stmt, sc);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint. The list grows as needed.
            al = new ArrayList(rs.getFetchSize());
            
            // A count select returns a single row holding the count. The result is a one-element
            // list with that Long. If there is no row, the loop below runs against an empty
            // result.
            if (isCountSelect(sc)) {
                if (rs.next()) {
                    al.add(rs.getLong(1));
                    return al;
                }
            }
            
            while (rs.next()) {
                // retrieve primary key
                int columnPos = 1;
                // Column 1 is the primary key, A.workorder_id. The variable id is reused later as
                // scratch space for nullable foreign keys.
                long id = rs.getLong(columnPos++);
                WorkOrder wo = new WorkOrder(id);
                wo.setWorkOrderNumber(rs.getLong(columnPos++));
                wo.setProcessingStockRoom(new StockRoom(rs.getLong(columnPos++)));
                wo.setOrigin(rs.getInt(columnPos++));
                // Flag columns hold "Y" or "N". Any other value, and null, reads as false.
                wo.setBlocked("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                wo.setOffer("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                wo.setSubType(rs.getInt(columnPos++));
                wo.setOrdered("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                wo.setPickListPrinted("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                wo.setAllowPhasedDelivery("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                wo.setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                wo.setSystemUserID(rs.getLong(columnPos++));
                wo.setTimestamp(rs.getTimestamp(columnPos++));
                // approval user id: a SQL NULL leaves approvalUser unset. Because of that, columns
                // 96 and 97 skip their value.
                id = rs.getLong(columnPos++);
                if (!rs.wasNull()) {
                    wo.setApprovalUser(new SysUserProfile(id));
                }
                wo.setApprovalTimestamp(rs.getTimestamp(columnPos++));
                wo.setExecutedBy(rs.getInt(columnPos++));
                wo.setStockroomTransferTimeStamp(rs.getTimestamp(columnPos++));
                wo.setInternalShippingDate(rs.getDate(columnPos++));
                // This reads the address column added only for DTO tabs. A null value or an id of
                // 0 or less clears the address.
                if (getTabNr() != 0 && getTabNr() != 1) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull() && id > 0) {
                        wo.setDeliveryAddress(new Address(id));
                        pdAddress.loadInfo(trans, wo.getDeliveryAddress());
                    } else {
                        wo.setDeliveryAddress(null);
                    }
                }
                // retrieve non-attributes
                if (getTabNr() != 0 && getTabNr() != 1) {
                    //set status
                    wo.setDTOStatus(new DTOCodeDesc(rs.getLong(columnPos++)));
                    wo.getDTOStatus().setCode(rs.getString(columnPos++));
                    // set businessunit
                    wo.getProcessingStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(columnPos++)));
                    wo.getProcessingStockRoom().setRegisterPickingForWorkorder("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                    wo.getProcessingStockRoom().setRegisterPickingForSalesNote("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                    wo.getProcessingStockRoom().setRegisterPickingForGeneralPool("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                    wo.getProcessingStockRoom().setRegisterPickingForCustomerPool("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                    wo.getProcessingStockRoom().setRegisterPickingForStockDeliver("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                    wo.setDeliverFrom(rs.getLong(columnPos++));
                    wo.setExported("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                    // A count of linked lines above 0 marks the order as having a purchase order.
                    wo.setExistPurchaseOrder(rs.getLong(columnPos++) > 0);
                    wo.setPoh(new PurchaseOrderHeader());
                    // This reads either the real PO number or the placeholder literal 0. Likewise,
                    // the next read gets either the confirm date or getABSMaxDate.
                    wo.getPoh().setPurchaseOrderNumber(rs.getLong(columnPos++));
                    wo.getPoh().setConfirmDate(rs.getDate(columnPos++));

                } else {
                    // Tabs 0 and 1 read the four reason code columns and the needed date in
                    // exactly the order they were appended in sqlFixedColumns.
                    wo.setDriverSales("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                    wo.setReasonCode(new ReasonCode(rs.getLong(columnPos++)));
                    wo.getReasonCode().setCode(rs.getString(columnPos++));
                    DescriptionObject desc = new DescriptionObject();
                    desc.setLanguage(getSession().getCurrentLanguage());
                    desc.setDescription(rs.getString(columnPos++));
                    wo.getReasonCode().addDescription(desc);
                    wo.getReasonCode().setInventoryTrigger(rs.getInt(columnPos++));
                    wo.setNeededDate(rs.getDate(columnPos++));
                }
                // If requested, set all data on fixed attributes
                if (extraColumns[0]) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        // DTO tabs already got their status from the fixed columns, so this status
                        // id is skipped.
                        columnPos++;
                    } else {
                        wo.setStatus(new Status(rs.getLong(columnPos++)));
                    }
                }
                if (extraColumns[1]) {
                    // A null route id clears the route. The driving-day and route-name blocks then
                    // skip their columns.
                    long routeID = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        if (getTabNr() != 0 && getTabNr() != 1) {
                            wo.setDTORoute(new DTORoute(routeID));
                        } else {
                            wo.setRoute(new Route(routeID));
                        }
                    } else {
                        if (getTabNr() != 0 && getTabNr() != 1) {
                            wo.setDTORoute(null);
                        } else {
                            wo.setRoute(null);
                        }
                    }
                }
                // The driving day is attached to whichever route object the tab uses. With no
                // route, the position still moves on.
                if (extraColumns[2]) {
                    if (getTabNr() == 0 || getTabNr() == 1) {
                        if (wo.getRoute() != null) {
                            wo.getRoute().setDrivingDay(new Day(rs.getLong(columnPos++)));
                        } else {
                            columnPos++;
                        }
                    }
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (wo.getDTORoute() != null) {
                            wo.getDTORoute().setDrivingDay(new DTOCodeDesc(rs.getLong(columnPos++)));
                        } else {
                            columnPos++;
                        }
                    }
                }
                if (extraColumns[3]) {
                    // wasNull still refers to the getLong just above, so checking it again in the
                    // second branch is valid.
                    id = rs.getLong(columnPos++);
                    if (getTabNr() == 0 || getTabNr() == 1) {
                        if (!rs.wasNull()) {
                            wo.setCustomer(new Customer(id));
                        } else {
                            wo.setCustomer(null);
                        }
                    }
                    
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (!rs.wasNull()) {
                            wo.setDTOCustomer(new DTONumber(id));
                        } else {
                            wo.setDTOCustomer(null);
                        }
                    }
                }
                if (extraColumns[4]) {
                    // DTO tabs store the service team on the work order. Tabs 0 and 1 hang it
                    // under the customer and skip the column when there is no customer.
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        wo.setDTOServiceTeam(new DTOCodeDesc(rs.getLong(columnPos++)));
                    }
                    if (getTabNr() == 0 || getTabNr() == 1) {
                        if (wo.getCustomer() != null) {
                            wo.getCustomer().setServiceTeam(new ServiceTeam(rs.getLong(columnPos++)));
                        } else {
                            columnPos++;
                        }
                    }
                }
                if (extraColumns[5]) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        wo.setDTODistributionPoint(new DTOCodeDesc(rs.getLong(columnPos++)));
                    } else {
                        wo.setDistributionPoint(new DistributionPoint(rs.getLong(columnPos++)));
                    }
                }
                if (extraColumns[6]) {
                    // This tests only tab 0, unlike the blocks around it. Tab 1 therefore takes
                    // the DTO department branch.
                    id = rs.getLong(columnPos++);
                    if (getTabNr() == 0) {
                        if (wo.getDistributionPoint() != null) {
                            if (!rs.wasNull()) {
                                wo.getDistributionPoint().setDepartment(new Department(id));
                            } else {
                                wo.getDistributionPoint().setDepartment(null);
                            }
                        }
                    } else {
                        if (!rs.wasNull()) {
                            wo.setDTODepartmentPerDistribPoint(new DTONumber(id));
                        } else {
                            wo.setDTODepartmentPerDistribPoint(null);
                        }
                    }
                }
                if (extraColumns[7]) {
                    id = rs.getLong(columnPos++);
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (!rs.wasNull()) {
                            wo.setDTOWearerEmployment(new DTOWearerEmployment(id));
                        } else {
                            wo.setDTOWearerEmployment(null);
                        }
                    } else {
                        if (!rs.wasNull()) {
                            wo.setWearerEmployment(new WearerEmployment(id));
                        } else {
                            wo.setWearerEmployment(null);
                        }
                    }
                }
                if (extraColumns[8]) {
                    id = rs.getLong(columnPos++);
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (wo.getDTOWearerEmployment() != null) {
                            if (!rs.wasNull()) {
                                wo.getDTOWearerEmployment().setDTODeptPerDistributionPoint(new DTONumber(id));
                            } else {
                                wo.getDTOWearerEmployment().setDTODeptPerDistributionPoint(null);
                            }
                        }
                    } else if (wo.getWearerEmployment() != null) {
                        if (!rs.wasNull()) {
                            wo.getWearerEmployment().setDistributionPoint(new DistributionPoint(id));
                        } else {
                            wo.getWearerEmployment().setDistributionPoint(null);
                        }
                    }
                }
                if (extraColumns[9]) {
                    // This only sets a value for tabs 0 and 1 with a wearer-employment
                    // distribution point. In every other case the column is consumed and dropped.
                    if (getTabNr() != 0 && getTabNr() != 1 || wo.getWearerEmployment() == null || wo.getWearerEmployment().getDistributionPoint() == null) {
                        columnPos++;
                    } else {
                        wo.getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(columnPos++)));
                    }
                }
                if (extraColumns[10]) {
                    id = rs.getLong(columnPos++);
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (!rs.wasNull()) {
                            wo.setDTOBusinessUnit(new DTOCodeDesc(id));
                        } else {
                            wo.setDTOBusinessUnit(null);
                        }
                    } else {
                        if (!rs.wasNull()) {
                            wo.setBusinessUnit(new BusinessUnit(id));
                        } else {
                            wo.setBusinessUnit(null);
                        }
                    }
                }
                if (extraColumns[11]) {
                    id = rs.getLong(columnPos++);
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (!rs.wasNull()) {
                            wo.setDTOInvoiceBusinessUnit(new DTOCodeDesc(id));
                        } else {
                            wo.setDTOInvoiceBusinessUnit(null);
                        }
                    } else {
                        if (!rs.wasNull()) {
                            wo.setInvoiceBusinessUnit(new BusinessUnit(id));
                        } else {
                            wo.setInvoiceBusinessUnit(null);
                        }
                    }
                }
                // Tabs 0 and 1 already read the reason code from the fixed columns, so this extra
                // id is skipped for them.
                if ((extraColumns[12])) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        wo.setDTOReasonCode(new DTOReasonCode(rs.getLong(columnPos++)));
                    } else {
                        columnPos++;
                    }
                }
                if (extraColumns[13]) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        wo.setDTOPlantDepartment(new DTOCodeDesc(rs.getLong(columnPos++)));
                    } else {
                        wo.setPlantDepartment(new PlantDepartment(rs.getLong(columnPos++)));
                    }
                }
                // This overrides the managing business unit that was set from the fixed columns.
                // DTO tabs skip it and keep the fixed value.
                if (extraColumns[14]) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        columnPos++;
                    } else if (wo.getProcessingStockRoom() != null) {
                        wo.getProcessingStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(columnPos++)));
                    } else {
                        columnPos++;
                    }
                }
                // The plant hangs under the managing business unit. For DTO tabs that unit always
                // exists after the fixed columns.
                if (extraColumns[15]) {
                    if (wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null) {
                        wo.getProcessingStockRoom().getManagedByBU().setPlant(new Plant(rs.getLong(columnPos++)));
                    } else {
                        columnPos++;
                    }
                }
                if (extraColumns[16]) {
                    long movedWE = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setMovedWearerEmploymentLink(new WearerEmploymentLink(movedWE));
                    } else {
                        wo.setMovedWearerEmploymentLink(null);
                    }
                }
                if (extraColumns[17]) {
                    wo.setOrderPriority(new OrderPriority(rs.getLong(columnPos++)));
                }
                if (extraColumns[18]) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (wo.getDTOWearerEmployment() != null) {
                            wo.getDTOWearerEmployment().setDTOWearer(new DTOWearer(rs.getLong(columnPos++)));
                        } else {
                            columnPos++;
                        }
                    } else if (wo.getWearerEmployment() != null) {
                        wo.getWearerEmployment().setWearer(new Wearer(rs.getLong(columnPos++)));
                    } else {
                        columnPos++;
                    }
                }
                if (extraColumns[19]) {
                    if (getTabNr() == 0 || getTabNr() == 1) {
                        columnPos++;
                    } else {
                        if (wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
                            wo.getDTOWearerEmployment().getDTOWearer().setDateInactive(rs.getDate(columnPos++));
                        } else {
                            columnPos++;
                        }
                    }
                }
                if (extraColumns[20]) {
                    id = rs.getLong(columnPos++);
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (!rs.wasNull()) {
                            wo.setDTODriverEmployee(new DTONumber(id));
                        } else {
                            wo.setDTODriverEmployee(null);
                        }
                    } else {
                        if (!rs.wasNull()) {
                            wo.setDriverEmployee(new Employee(id));
                        } else {
                            wo.setDriverEmployee(null);
                        }
                    }
                }
                if (extraColumns[21]) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        wo.setDTOTruck(new DTOCodeDesc(rs.getLong(columnPos++)));
                    } else {
                        wo.setTruck(new Truck(rs.getLong(columnPos++)));
                    }
                }
                if (extraColumns[22]) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id));
                    } else {
                        wo.setWorkOrderReferenceNumber(null);
                    }
                }
                // Columns 23 to 29 leave the field unset on SQL NULL instead of clearing it.
                if (extraColumns[23]) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setInternalProcessingBU(new BusinessUnit(id));
                    }
                }
                if (extraColumns[24]) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setDebtor(new Customer(id));
                    }
                }
                if (extraColumns[25]) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setDeliveryTerms(new DeliveryTerm(id));
                    }
                }
                if (extraColumns[26]) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setShipmentType(new ShipmentType(id));
                    }
                }
                if (extraColumns[27]) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setContactPerson(new ContactPerson(id));
                    }
                }
                if (extraColumns[28]) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setCommunicationMethod(new CommunicationMethod(id));
                    }
                }
                if (extraColumns[29]) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setDtoInternalPO(new DTOPurchaseOrderPriorityInfo(id));
                    }
                }

                DescriptionObject descObj = new DescriptionObject();
                
                // depending on view, retrieve certain fields

                // if status needed but not retrieved, then get status
                if (columns[1]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOStatus() != null) {
                        wo.getDTOStatus().setCode(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getStatus() != null) {
                        wo.getStatus().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Column 2, the needed date, is read only on DTO tabs. Tabs 0 and 1 already got it
                // from the fixed columns.
                if (getTabNr() != 0 && getTabNr() != 1 && columns[2]) {
                    wo.setNeededDate(rs.getDate(columnPos++));
                }
                if (columns[3]) {
                    wo.setExpectedCompleteDate(rs.getDate(columnPos++));
                }
                if (columns[4]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTORoute() != null) {
                        wo.getDTORoute().setNumber(rs.getInt(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getRoute() != null) {
                        wo.getRoute().setRouteNumber(rs.getInt(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[5]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTORoute() != null) {
                        wo.getDTORoute().setDescription(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getRoute() != null) {
                        wo.getRoute().setDescription(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // if driving day needed but not retrieved, then get driving day
                if (columns[6]) {
                    descObj = new DescriptionObject();
                    descObj.setLanguage(getSession().getCurrentLanguage());
                    descObj.setDescription(rs.getString(columnPos++));
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTORoute() != null) {
                        wo.getDTORoute().getDrivingDay().addDescription(descObj);
                    }
                    if (((getTabNr() == 0 || getTabNr() == 1) && wo.getRoute() != null)) {
                        wo.getRoute().getDrivingDay().addDescription(descObj);
                    }
                }
                if (columns[7]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOCustomer() != null) {
                        wo.getDTOCustomer().setNumber(rs.getLong(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getCustomer() != null) {
                        wo.getCustomer().setNumber(rs.getLong(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // This tests only tab 0, so tab 1 rows go to the DTO customer branch for the name.
                if (columns[8]) {
                    if (getTabNr() != 0 && wo.getDTOCustomer() != null) {
                        wo.getDTOCustomer().setName(rs.getString(columnPos++));
                    } else if (getTabNr() == 0 && wo.getCustomer() != null) {
                        wo.getCustomer().setName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // department number
                if (columns[9]) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (wo.getDTODistributionPoint() != null && wo.getDTODepartmentPerDistribPoint() != null) {
                            wo.getDTODepartmentPerDistribPoint().setNumber(rs.getLong(columnPos++));
                        } else if (wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint() != null) {
                            wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint().setNumber(rs.getLong(columnPos++));
                        } else {
                            columnPos++;
                        }
                    } else {
                        if (wo.getDistributionPoint() != null && wo.getDistributionPoint().getDepartment() != null) {
                            wo.getDistributionPoint().getDepartment().setNumber(rs.getLong(columnPos++));
                        } else if (wo.getWearerEmployment() != null && wo.getWearerEmployment().getDistributionPoint() != null && wo.getWearerEmployment().getDistributionPoint().getDepartment() != null) {
                            wo.getWearerEmployment().getDistributionPoint().getDepartment().setNumber(rs.getLong(columnPos++));
                        } else {
                            columnPos++;
                        }
                    }
                }

                // department description
                if (columns[10]) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (wo.getDTODistributionPoint() != null && wo.getDTODepartmentPerDistribPoint() != null) {
                            wo.getDTODepartmentPerDistribPoint().setName(rs.getString(columnPos++));
                        } else if (wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint() != null) {
                            wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint().setName(rs.getString(columnPos++));
                        } else {
                            columnPos++;
                        }
                    } else {
                        if (wo.getDistributionPoint() != null && wo.getDistributionPoint().getDepartment() != null) {
                            wo.getDistributionPoint().getDepartment().setDescription(rs.getString(columnPos++));
                        } else if (wo.getWearerEmployment() != null && wo.getWearerEmployment().getDistributionPoint() != null && wo.getWearerEmployment().getDistributionPoint().getDepartment() != null) {
                            wo.getWearerEmployment().getDistributionPoint().getDepartment().setDescription(rs.getString(columnPos++));
                        } else {
                            columnPos++;
                        }
                    }
                }
                // creation user
                if (columns[11]) {
                    wo.setSystemUserID(rs.getLong(columnPos++));
                }
                // creation date
                if (columns[12]) {
                    wo.setTimestamp(rs.getTimestamp(columnPos++));
                }
                // deliver from
                if ((getTabNr() == 0 || getTabNr() == 1)
                        && columns[13]) {
                    wo.setDeliverFrom(rs.getInt(columnPos++));
                }
                // ordered
                if (columns[14]) {
                    wo.setOrdered("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                if (columns[15]) {
                    wo.setReferenceNumber(rs.getString(columnPos++));
                }
                // entry date
                if (columns[17]) {
                    wo.setEntryDate(rs.getDate(columnPos++));
                }
                // request date
                if (columns[18]) {
                    wo.setRequestDate(rs.getDate(columnPos++));
                }
                // completion date
                if (columns[19]) {
                    wo.setCompletionDate(rs.getDate(columnPos++));
                }
                // customer owned
                if (columns[20]) {
                    wo.setCustomerOwned("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                // bill to customer related
                if (columns[21]) {
                    wo.setBillToCustomerRelated("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                // phased delivery
                if (columns[22]) {
                    wo.setAllowPhasedDelivery("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                //labels printed
                if (columns[23]) {
                    wo.setLabelsPrinted("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                // emblem pick list printed
                if (columns[24]) {
                    wo.setEmblemPickListPrinted("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                // business unit
                if (columns[26]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOBusinessUnit() != null) {
                        wo.getDTOBusinessUnit().setCode(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getBusinessUnit() != null) {
                        wo.getBusinessUnit().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                } // remark
                if (columns[27]) {
                    wo.setRemark(rs.getString(columnPos++));
                }
                // availability
                if (columns[28]) {
                    wo.setAvailability(rs.getInt(columnPos++));
                } // substitutes
                if (columns[29]) {
                    wo.setExistSubstitutes("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                } // direct invoice
                if (columns[30]) {
                    wo.setDirectInvoice("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                } // invoice business unit
                if (columns[31]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOInvoiceBusinessUnit() != null) {
                        wo.getDTOInvoiceBusinessUnit().setCode(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getInvoiceBusinessUnit() != null) {
                        wo.getInvoiceBusinessUnit().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // distribution point description
                if (columns[32]) {
                    String desc = rs.getString(columnPos++);
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTODistributionPoint() != null) {
                        wo.getDTODistributionPoint().setDescription(desc);
                    }
                    if ((getTabNr() == 0 || getTabNr() == 1) && wo.getDistributionPoint() != null) {
                        wo.getDistributionPoint().setDescription(desc);
                    }
                }
                if (columns[33]) {
                    if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOServiceTeam() != null) {
                        wo.getDTOServiceTeam().setCode(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getCustomer() != null && wo.getCustomer().getServiceTeam() != null) {
                        wo.getCustomer().getServiceTeam().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[34]) {
                    if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOServiceTeam() != null) {
                        wo.getDTOServiceTeam().setDescription(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getCustomer() != null && wo.getCustomer().getServiceTeam() != null) {
                        wo.getCustomer().getServiceTeam().setDescription(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Reason code columns 35 and 36 apply only to DTO tabs. For tabs 0 and 1 the code
                // and description came from the fixed columns.
                if (getTabNr() != 0 && getTabNr() != 1 && columns[35]) {
                    if (wo.getDTOReasonCode() != null) {
                        wo.getDTOReasonCode().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (getTabNr() != 0 && getTabNr() != 1 && columns[36]) {
                    descObj = new DescriptionObject();
                    descObj.setLanguage(getSession().getCurrentLanguage());
                    // The description is read unconditionally to advance the position, then
                    // attached only when a DTO reason code exists.
                    descObj.setDescription(rs.getString(columnPos++));
                    wo.getDTOReasonCode();
                    if (wo.getDTOReasonCode() != null) {
                        wo.getDTOReasonCode().addDescription(descObj);
                    }
                }
                if (columns[37]) {
                    wo.setStartRentFrom(rs.getInt(columnPos++));
                } // start rent date
                if (columns[38]) {
                    wo.setStartRentDate(rs.getDate(columnPos++));
                } // internal cost point code
                if (columns[39]) {
                    if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOPlantDepartment() != null) {
                        wo.getDTOPlantDepartment().setCode(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getPlantDepartment() != null) {
                        wo.getPlantDepartment().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                } // internal cost point description
                if (columns[40]) {
                    if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOPlantDepartment() != null) {
                        wo.getDTOPlantDepartment().setDescription(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getPlantDepartment() != null) {
                        wo.getPlantDepartment().setDescription(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // creation user id
                if ((columns[41])) {
                    wo.setCreationUserID(rs.getLong(columnPos++));
                }
                // web user name
                if ((columns[42])) {
                    wo.setWebUserName(rs.getString(columnPos++));
                }

                // replacement
                if (columns[43]) {
                    wo.setReplacement("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                // work order printed
                if (columns[44]) {
                    wo.setWorkOrderPrinted("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }

                // Active PickListNumber
                if (columns[45]) {
                    wo.setActivePickListNumbers(rs.getString(columnPos++));
                }

                // LastPrintedDate
                if (columns[46]) {
                    wo.setLastPrintedDate(rs.getDate(columnPos++));
                }

                // LastPrintedSystemUserID
                if (columns[47]) {
                    wo.setLastPrintedSystemUserID(rs.getLong(columnPos++));
                }
                // Processing Stockroom Code
                if (columns[48]) {
                    if (wo.getProcessingStockRoom() != null) {
                        wo.getProcessingStockRoom().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Processing Stockroom Description
                if (columns[49]) {
                    if (wo.getProcessingStockRoom() != null) {
                        wo.getProcessingStockRoom().setName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Processing Stockroom Bu Code
                if (columns[50]) {
                    if ((wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null)) {
                        wo.getProcessingStockRoom().getManagedByBU().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Processing Stockroom Plant Code
                if (columns[51]) {
                    if ((wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null && wo.getProcessingStockRoom().getManagedByBU().getPlant() != null)) {
                        wo.getProcessingStockRoom().getManagedByBU().getPlant().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[52]) {
                    wo.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                if (columns[53]) {
                    wo.setExpressOrder("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                if (columns[54]) {
                    wo.setAvailabilityTimestamp(rs.getTimestamp(columnPos++));
                }
                // Moved wearer number
                if (columns[55]) {
                    if (wo.getMovedWearerEmploymentLink() != null) {
                        wo.getMovedWearerEmploymentLink().setWearerNumber(rs.getLong(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Moved wearer name
                if (columns[56]) {
                    if (wo.getMovedWearerEmploymentLink() != null) {
                        wo.getMovedWearerEmploymentLink().setWearerName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Moved customer number
                if (columns[57]) {
                    // The moved customer number is kept as null on SQL NULL instead of becoming 0.
                    Long custNr = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setMovedCustomerNumber(custNr);
                    } else {
                        wo.setMovedCustomerNumber(null);
                    }
                }
                // priority sequencenumber
                if (columns[58]) {
                    if (wo.getOrderPriority() != null) {
                        wo.getOrderPriority().setSequenceNumber(rs.getShort(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[59]) {
                    if (wo.getOrderPriority() != null) {
                        wo.getOrderPriority().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[60]) {
                    if (wo.getOrderPriority() != null) {
                        descObj = new DescriptionObject();
                        descObj.setLanguage(getSession().getCurrentLanguage());
                        descObj.setDescription(rs.getString(columnPos++));
                        wo.getOrderPriority().addDescription(descObj);
                    } else {
                        columnPos++;
                    }
                }
                if (columns[61]) {
                    if (wo.getOrderPriority() != null) {
                        wo.getOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[62]) {
                    if (wo.getOrderPriority() != null) {
                        wo.getOrderPriority().setPriorityColor(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Ranking
                if (columns[63]) {
                    wo.setRanking(rs.getString(columnPos++));
                }
                if (columns[64]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
                        wo.getDTOWearerEmployment().getDTOWearer().setNumber(rs.getLong(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
                        wo.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[65]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
                        wo.getDTOWearerEmployment().getDTOWearer().setFullName(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
                        wo.getWearerEmployment().getWearer().setFullName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[66]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
                        wo.getDTOWearerEmployment().getDTOWearer().setRemark(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
                        wo.getWearerEmployment().getWearer().setRemark(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Axapta sales note number
                if (columns[67]) {
                    wo.setAxaptaVKONr(rs.getString(columnPos++));
                }
                // exported
                if (columns[68]) {
                    wo.setExported("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                // export date
                if (columns[69]) {
                    wo.setExportDate(rs.getDate(columnPos++));
                }
                if ((getTabNr() != 0 && getTabNr() != 1) && (columns[70])) {
                    wo.setDriverSales("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                if (columns[71]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTODriverEmployee() != null) {
                        wo.getDTODriverEmployee().setNumber(rs.getLong(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getDriverEmployee() != null) {
                        wo.getDriverEmployee().setEmployeeNumber(rs.getLong(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[72]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTODriverEmployee() != null) {
                        wo.getDTODriverEmployee().setName(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getDriverEmployee() != null) {
                        wo.getDriverEmployee().setName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[73]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOTruck() != null) {
                        wo.getDTOTruck().setCode(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getTruck() != null) {
                        wo.getTruck().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[74]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOTruck() != null) {
                        wo.getDTOTruck().setDescription(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getTruck() != null) {
                        wo.getTruck().setDescription(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if ((columns[75])) {
                    wo.setSLADeliveryDate(rs.getDate(columnPos++));
                }
                if ((columns[76])) {
                    wo.setLineNumber(rs.getString(columnPos++));
                }
                if ((columns[77])) {
                    wo.setReservationTimestamp(rs.getTimestamp(columnPos++));
                }
                // Reference number
                if (columns[78]) {
                    if (wo.getWorkOrderReferenceNumber() != null) {
                        wo.getWorkOrderReferenceNumber().setReferenceNumber(rs.getLong(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // reference description
                if (columns[79]) {
                    if (wo.getWorkOrderReferenceNumber() != null) {
                        wo.getWorkOrderReferenceNumber().setDescription(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // internal processing bu
                if (columns[80]) {
                    if (wo.getInternalProcessingBU() != null) {
                        wo.getInternalProcessingBU().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // debtor name
                if (columns[82]) {
                    if (wo.getDebtor() != null) {
                        wo.getDebtor().setName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // debtor number
                if (columns[83]) {
                    if (wo.getDebtor() != null) {
                        wo.getDebtor().setNumber(rs.getLong(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // deliveryterms code
                if (columns[84]) {
                    if (wo.getDeliveryTerms() != null) {
                        wo.getDeliveryTerms().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // deliveryterms description
                if (columns[85]) {
                    if (wo.getDeliveryTerms() != null) {
                        // Delivery term and shipment type descriptions are stored under the
                        // session language, matching the language the SQL selects in.
                        wo.getDeliveryTerms().setDescription(getSession().getCurrentLanguage(), rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // shipmenttype code
                if (columns[86]) {
                    if (wo.getShipmentType() != null) {
                        wo.getShipmentType().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // shipmenttype description
                if (columns[87]) {
                    if (wo.getShipmentType() != null) {
                        wo.getShipmentType().setDescription(getSession().getCurrentLanguage(), rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // CONTACTPERSON NAME
                if (columns[88]) {
                    if (wo.getContactPerson() != null) {
                        wo.getContactPerson().setName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // CONTACTPERSON NR
                if (columns[89]) {
                    if (wo.getContactPerson() != null) {
                        wo.getContactPerson().setContactPersonNumber(rs.getInt(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // COMMUNICATIONMETHOD CODE
                if (columns[92]) {
                    if (wo.getCommunicationMethod() != null) {
                        wo.getCommunicationMethod().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // COMMUNICATIONMETHOD DESCRIPTION
                if (columns[93]) {
                    if (wo.getCommunicationMethod() != null) {
                        descObj = new DescriptionObject();
                        descObj.setLanguage(getSession().getCurrentLanguage());
                        descObj.setDescription(rs.getString(columnPos++));
                        wo.getCommunicationMethod().addDescription(descObj);
                    } else {
                        columnPos++;
                    }
                }

                // OPPORTUNITY REF NR
                if (columns[94]) {
                    wo.setOpportunity(rs.getString(columnPos++));
                }
                if (columns[95]) {
                    wo.setAddedToItemPickingPool(rs.getInt(columnPos++));
                }
                if (columns[96]) {
                    if (wo.getApprovalUser() != null) {
                        wo.getApprovalUser().setName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[97]) {
                    if (wo.getApprovalUser() != null) {
                        wo.getApprovalUser().setFullName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Column indexes 98 to 105 are not read in this section. Columns 99 to 102 only
                // switch on the address subquery, and 104 and 105 switch on the PO subqueries
                // among the fixed columns.
                if ((columns[106])) {
                    wo.setHistoryPickListNumbers(rs.getString(columnPos++));
                }
                if ((columns[107])) {
                    // The raw code (0, 1 or 2) is kept alongside the boolean. Only 2 counts as
                    // approved by the customer, matching the filter mapping above.
                    int iApprovedByCustomer = rs.getInt(columnPos++);
                    wo.setApprovedByCustomer(iApprovedByCustomer == 2);
                    wo.setiApprovedByCustomer(iApprovedByCustomer);
                }
                if (columns[109]) {
                    if (wo.getDtoInternalPO() != null) {
                        wo.getDtoInternalPO().setPrioritySequenceNumber(rs.getInt(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[110]) {
                    if (wo.getDtoInternalPO() != null) {
                        wo.getDtoInternalPO().setPriorityCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[111]) {
                    if (wo.getDtoInternalPO() != null) {
                        descObj = new DescriptionObject();
                        descObj.setLanguage(getSession().getCurrentLanguage());
                        descObj.setDescription(rs.getString(columnPos++));
                        // Only the description text is stored on the internal PO DTO. The language
                        // on the wrapper object is not kept.
                        wo.getDtoInternalPO().setPriorityDescription(descObj.getDescription());
                    } else {
                        columnPos++;
                    }
                }
                if (columns[112]) {
                    if (wo.getDtoInternalPO() != null) {
                        wo.getDtoInternalPO().setPriorityColor(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[113]) {
                    if (wo.getDtoInternalPO() != null) {
                        wo.getDtoInternalPO().setPriorityPurchaseCategory(rs.getInt(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // If visible, this overwrites the internal shipping date already read from the
                // fixed columns.
                if (columns[114]) {
                    wo.setInternalShippingDate(rs.getDate(columnPos++));
                }
                if (columns[115]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
                        wo.getDTOWearerEmployment().getDTOWearer().setFirstName(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
                        wo.getWearerEmployment().getWearer().setFirstName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Every row is added, including rows whose optional parents were missing and whose
                // dependent columns were skipped.
                al.add(wo);
            }
        } catch (SQLException e) {
            // When the handler does not rethrow, the method returns whatever was collected so far,
            // or null if the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the result set and statement on every path, including the early return for a
            // count select. The connection belongs to the transaction and stays open.
            DbUtils.close(rs, stmt);
        }
        return al;
    }
}
