package obvatia.dal.garment;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {

    private IPDWearerFunction pdWearerFunction;
    private IPDFlag pdFlag;
    private IPDDeliveryPoint pdDeliveryPoint;
    private IPDLocker pdLocker;
    private IPDGarmentDispenser pdGarmentDispenser;
    private IPDLabelLayout pdLabelLayout;
    private IPDAddress pdAddress;

    @Override
    public void loadRelatedInfo(Transaction trans, WearerEmployment wemp) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select WEMP.WEARER_ID, "
                    + "WEARER.WEARERNUMBER, WEARER.FULLNAME, "
                    + "WEMP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, "
                    + "DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.CUSTOMER_ID, "
                    + "CUST.CUSTOMERNUMBER, CUST.NAME, CUST.RETURNGARMENTS, "
                    + "WEMP.FLAG_ID, WEMP.FLAGSTARTDATE, WEARER.FLAG_ID, WEARER.FLAGSTARTDATE, WEARER.REMARK ,  "
                    + "WEMP.LOCKER_ID, WEMP.GARMENTDISPENSER_ID, "
                    + "WEMP.DELIVERYPOINT_ID, "
                    + "WEMP.SEQUENCENUMBER, CUST.OUTSCANSORT, "
                    + "CUST.CODELABELLAYOUT_ID, LLCUSTCODE.CODE, LLCUSTCODE.DESCRIPTION, LLWFCODE.LABELLAYOUT_ID, LLWFCODE.CODE, LLWFCODE.DESCRIPTION, "
                    + "WEMP.SEQUENCENUMBER, CUST.chargewashfirstissue , "
                    + "CUST.CUSTOMERRELATED , CUST.DEBTOR_ID , CUST.MASTERACCOUNT_ID , "
                    + "CUST.swingsuitdelivery, WEMP.DISPENSECREDIT, WEMP.SYSTEMUSER_ID, WEMP.TIMESTAMP, WEMP.WEARERFUNCTION_ID, CUST.GARMENTINSURANCE, WEARER.DUMMYFORPOOL, DIP.DELIVERYPOINT_ID, DELP.SORTADDRESS, CUST.SERVICETEAM_ID , "
                    + "CUST.DEPOSITSTOCKALLOWED , CUST.OUTSCANCONFIRMWEARERCHNG, CUST.flatratedtypecharge, CUST.CHARGEPRECHARGES, "
                    + "DEP.PLANTDEPARTMENT_ID,CUST.PLANTDEPARTMENT_ID, CC.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION, CC2.COSTCENTER_ID, CC2.CODE, CC2.DESCRIPTION, "
                    + "CUST.VARIABLESERVICES, CUST.defaultbusinessunit_id, WEARER.customeremployeenumber, DELP.CODE,"
                    + "CUST.CGPSEAL, CUST.CGPSORTDEFINITION, CUST.COMMONCUSTOMER_ID, CUST.OTHERCUSTOMER_ID, CUST.SHOWREASONCODEOUTSCAN "
                    + "from WEARER, "
                    + "DISTRIBUTIONPOINT DIP, "
                    + "DEPARTMENT DEP, "
                    + "COSTCENTER CC, "
                    + "COSTCENTER CC2, "
                    + "CUSTOMER CUST "
                    + "left outer join LABELLAYOUT LLCUSTCODE on LLCUSTCODE.LABELLAYOUT_ID = CUST.CODELABELLAYOUT_ID, "
                    + "WEAREREMPLOYMENT WEMP "
                    + "left outer join "
                    + "(WEARERFUNCTION WEARERFUNC left outer join LABELLAYOUT LLWFCODE "
                    + "on LLWFCODE.LABELLAYOUT_ID = WEARERFUNC.CODELABELLAYOUT_ID ) "
                    + "on WEARERFUNC.WEARERFUNCTION_ID = WEMP.WEARERFUNCTION_ID , "
                    + "DELIVERYPOINT DELP "
                    + "where WEMP.WEAREREMPLOYMENT_ID = ? "
                    + "and WEMP.WEARER_ID = WEARER.WEARER_ID "
                    + "and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
                    + "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
                    + "and DEP.CUSTOMER_ID = CUST.CUSTOMER_ID "
                    + "and DELP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID "
                    + "and CC.COSTCENTER_ID = DEP.COSTCENTER_ID  "
                    + "AND CC2.COSTCENTER_ID = DIP.COSTCENTER_ID ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wemp.getID());

            rs = stmt.executeQuery();
            if (rs.next()) {

                wemp.setWearer(new Wearer(rs.getLong(1)));
                wemp.getWearer().setWearerNumber(rs.getLong(2));
                wemp.getWearer().setFullName(rs.getString(3));

                // Column 30 repeats WEMP.SEQUENCENUMBER from the select list, and it is read again
                // from column 22 further down with the same result.
                wemp.setSequenceNumber(rs.getShort(30));

                wemp.setDistributionPoint(new DistributionPoint(rs.getLong(4)));
                wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong(5));
                wemp.getDistributionPoint().setDescription(rs.getString(6));

                wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(7)));
                wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong(8));
                wemp.getDistributionPoint().getDepartment().setDescription(rs.getString(9));

                wemp.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(10)));
                wemp.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(11));
                wemp.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(12));
                wemp.getDistributionPoint().getDepartment().getCustomer().setReturnGarments(rs.getInt(13));
                wemp.getDistributionPoint().getDepartment().getCustomer().setOutScanSort(rs.getInt(23));

                wemp.getWearer().setCustomer(wemp.getDistributionPoint().getDepartment().getCustomer());

                // getLong returns 0 for SQL NULL, so wasNull has to be checked straight after each
                // read, before any other column is read, to tell "no flag" apart from id 0.
                long id = rs.getLong(14);
                wemp.setFlag(rs.wasNull() ? null : new Flag(id));
                wemp.setFlagStartDate(rs.getDate(15));
                if (wemp.getFlag() != null) {
                    // The flag details are loaded in the same transaction, and only when the
                    // employment has a flag of its own.
                    pdFlag.loadInfo(trans, wemp.getFlag());
                }

                wemp.setDispenseCredit(rs.getInt(36));
                wemp.setSystemUserID(rs.getLong(37));
                wemp.setTimestamp(rs.getTimestamp(38));

                id = rs.getLong(39);
                if (rs.wasNull()) {
                    wemp.setWearerFunction(null);
                } else {
                    wemp.setWearerFunction(new WearerFunction(id));
                    pdWearerFunction.loadInfo(trans, wemp.getWearerFunction());
                }

                id = rs.getLong(16);
                // The wearer's flag is kept apart from the employment's flag, and for the wearer
                // only the id is set, with no details loaded.
                wemp.getWearer().setFlag(rs.wasNull() ? null : new Flag(id));
                wemp.getWearer().setFlagStartDate(rs.getDate(17));
                wemp.getWearer().setRemark(rs.getString(18));

                id = rs.getLong(19);
                if (!rs.wasNull()) {
                    wemp.setLocker(new Locker(id));
                } else {
                    wemp.setLocker(null);
                }

                id = rs.getLong(20);
                if (!rs.wasNull()) {
                    wemp.setGarmentDispenser(new GarmentDispenser(id));
                    // A second dispenser object with the same id keeps the dispenser that was
                    // loaded, so later code can see whether the dispenser has changed.
                    wemp.setPrevGarmentDispenser(new GarmentDispenser(id));
                } else {
                    wemp.setGarmentDispenser(null);
                }

                id = rs.getLong(21);
                if (!rs.wasNull()) {
                    wemp.setDeliveryPoint(new DeliveryPoint(id));
                } else {
                    wemp.setDeliveryPoint(null);
                }

                // Column 22 is the same WEMP.SEQUENCENUMBER as column 30, so this second read
                // leaves the value set earlier unchanged.
                wemp.setSequenceNumber(rs.getShort(22));
                // The wearer function's label layout takes precedence over the customer's
                LabelLayout codeLabelLayout = null;
                // Column 27 is the wearer function's label layout id, which is null when the
                // employment has no function or the function has no layout, because both joins are
                // outer joins.
                id = rs.getLong(27);
                if (!rs.wasNull()) {
                    codeLabelLayout = new LabelLayout(id, rs.getString(28), rs.getString(29));
                } else {
                    // This read reuses id and checks wasNull on column 24 alone, so the customer
                    // layout is taken only when the function layout was null.
                    id = rs.getLong(24);
                    if (!rs.wasNull()) {
                        codeLabelLayout = new LabelLayout(id, rs.getString(25), rs.getString(26));
                    }
                }

                if (codeLabelLayout == null) {
                    // When neither the wearer function nor the customer supplies a layout, the
                    // default layout for key 1 is used, so the customer's code label layout is
                    // never left null here.
                    codeLabelLayout = pdLabelLayout.getDefaultLabelLayout(trans, 1);
                }

                wemp.getDistributionPoint().getDepartment().getCustomer().setCodeLabelLayout(codeLabelLayout);
                // These Y/N columns are compared with equals on the returned string, so a NULL
                // value throws a NullPointerException, which is not an SQLException and is not
                // caught here.
                wemp.getDistributionPoint().getDepartment().getCustomer().setChargeWashFirstIssue(rs.getString(31).equals("Y"));
                wemp.getDistributionPoint().getDepartment().getCustomer().setCustomerRelated(rs.getInt(32));
                wemp.getDistributionPoint().getDepartment().getCustomer().setDebtor(new Debtor(rs.getLong(33)));
                wemp.getDistributionPoint().getDepartment().getCustomer().setMasterAccount(new MasterAccount(rs.getLong(34)));
                wemp.getDistributionPoint().getDepartment().getCustomer().setSwingSuitDelivery(rs.getString(35).equals("Y"));
                wemp.getDistributionPoint().getDepartment().getCustomer().setGarmentInsurance(rs.getInt(40));

                // WEARER.DUMMYFORPOOL is read the same way and needs a non-null value.
                wemp.getWearer().setDummyForPool(rs.getString(41).equals("Y"));
                wemp.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(42)));
                wemp.getDistributionPoint().getDeliveryPoint().setSortAddress(rs.getString(43));

                long id44 = rs.getLong(44);
                if (rs.wasNull()) {
                    wemp.getDistributionPoint().getDepartment().getCustomer().setServiceTeam(null);
                } else {
                    wemp.getDistributionPoint().getDepartment().getCustomer().setServiceTeam(new ServiceTeam(id44));
                }
                // A dispenser or locker overrides the employment's own delivery point with the
                // delivery point loaded for it. The dispenser wins when both are set, and the
                // stored WEMP.DELIVERYPOINT_ID is kept only when neither is set.
                if (wemp.getGarmentDispenser() != null) {
                    pdGarmentDispenser.loadInfo(trans, wemp.getGarmentDispenser());
                    wemp.setDeliveryPoint(wemp.getGarmentDispenser().getDeliveryPoint());
                } else if (wemp.getLocker() != null) {
                    pdLocker.loadInfo(trans, wemp.getLocker());
                    wemp.setDeliveryPoint(wemp.getLocker().getDeliveryPoint());
                }
                wemp.getDistributionPoint().getDepartment().getCustomer().setDepositStockAllowed(rs.getString(45).equals("Y"));
                wemp.getDistributionPoint().getDepartment().getCustomer().setOutscanconfirmwearerchng(rs.getString(46).equals("Y"));
                wemp.getDistributionPoint().getDepartment().getCustomer().setFlatRatedTypeCharge(rs.getString(47).equals("Y"));
                wemp.getDistributionPoint().getDepartment().getCustomer().setChargePreCharge(rs.getString(48).equals("Y"));

                long id49 = rs.getLong(49);
                if (rs.wasNull()) {
                    wemp.getDistributionPoint().getDepartment().setPlantDepartment(null);
                } else {
                    wemp.getDistributionPoint().getDepartment().setPlantDepartment(new PlantDepartment(id49));
                }

                long id50 = rs.getLong(50);
                if (rs.wasNull()) {
                    wemp.getDistributionPoint().getDepartment().getCustomer().setPlantDepartment(null);
                } else {
                    wemp.getDistributionPoint().getDepartment().getCustomer().setPlantDepartment(new PlantDepartment(id50));
                }

                // From here on the columns are read in select-list order with a running index,
                // starting at CC.COSTCENTER_ID, so adding or moving a column before the end of the
                // list shifts every read after it.
                int idx = 51;

                CostCenter cc = new CostCenter(rs.getLong(idx++));
                cc.setCode(rs.getString(idx++));
                cc.setDescription(rs.getString(idx++));
                wemp.getDistributionPoint().getDepartment().setCostCenter(cc);

                CostCenter cc2 = new CostCenter(rs.getLong(idx++));
                cc2.setCode(rs.getString(idx++));
                cc2.setDescription(rs.getString(idx++));
                wemp.getDistributionPoint().setCostCenter(cc2);
                // The wearer's customer is the same object as the department's customer, because
                // it was assigned from it above.
                wemp.getWearer().getCustomer().setVariableServices(rs.getInt(idx++));
                wemp.getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                wemp.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
                wemp.getDistributionPoint().getDeliveryPoint().setCode(rs.getString(idx++));
                wemp.getDistributionPoint().getDepartment().getCustomer().setCgpSeal(rs.getByte(idx++));
                wemp.getDistributionPoint().getDepartment().getCustomer().setCgpSortDefinition(rs.getInt(idx++));
                // The common and other customer ids are wrapped without a null check, so a NULL
                // column gives a Customer with id 0.
                wemp.getDistributionPoint().getDepartment().getCustomer().setCommonCustomer(new Customer(rs.getLong(idx++)));
                wemp.getDistributionPoint().getDepartment().getCustomer().setOtherCustomer(new Customer(rs.getLong(idx++)));
                // Only this flag is compared case-insensitively and is null-safe, so NULL counts
                // as false.
                wemp.getDistributionPoint().getDepartment().getCustomer().setShowReasonCodeOutscan("Y".equalsIgnoreCase(rs.getString(idx++)));
            } else {
                // An id that matches no row, or a row missing any inner-joined record such as a
                // cost center or delivery point, causes this exception.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (SQLException e) {
            // Only SQLException is passed to the handler here. Runtime exceptions such as a
            // NullPointerException from a NULL Y/N column are thrown on to the caller.
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set and statement are closed on every path, while the connection belongs
            // to the transaction and is left open.
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void loadInfoForPrintQueue(Transaction trans, WearerEmployment wearerEmployment)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION,\n"
                    + "WEMP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION,\n"
                    + "WEMP.DELIVERYPOINT_ID, DP.CODE, DP.DESCRIPTION, \n"
                    + "WEMP.WEARER_ID, WEARER.WEARERNUMBER, WEARER.CUSTOMEREMPLOYEENUMBER, WEARER.SEARCHNAME, WEARER.FULLNAME, WEARER.EMBLEMNAME, WEMP.SEQUENCENUMBER, \n"
                    + "WEARER.SEX,\n"
                    + "WEMP.GARMENTDISPENSER_ID, GDISP.CODE, GDISP.DELIVERYPOINT_ID,\n"
                    + "WEMP.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, LOCKER.DELIVERYPOINT_ID,\n"
                    + "WEMP.WEARERFUNCTION_ID, WF.CODE, WF.DESCRIPTION, WF.SPECIALMINIMUMGRADE_ID, QG.CODE, \n"
                    + "WEARER.FIRSTNAME, WEARER.REMARK, DEP.LEGACYDEPARTMENTCODE,  coalesce (dp.deliveryaddress_id, \n"
                    + "          (select p.deliveryaddress_id from deliverypoint p where p.deliverypoint_id = LOCKER.DELIVERYPOINT_ID),\n"
                    + "          (select p.deliveryaddress_id from deliverypoint p where p.deliverypoint_id = gdisp.deliverypoint_id))"
                    + "from WEAREREMPLOYMENT WEMP "
                    + "        left outer join GARMENTDISPENSER GDISP on WEMP.GARMENTDISPENSER_ID = GDISP.GARMENTDISPENSER_ID "
                    + "        left outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID "
                    + "        left outer join DELIVERYPOINT DP on WEMP.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID "
                    + "        left outer join "
                    + "                    (WEARERFUNCTION WF left outer join QUALITYGRADE QG "
                    + "                              on WF.SPECIALMINIMUMGRADE_ID = QG.QUALITYGRADE_ID ) "
                    + "                on WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID "
                    + "   , WEARER, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP where WEMP.WEAREREMPLOYMENT_ID = ? and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and WEMP.WEARER_ID = WEARER.WEARER_ID ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmployment.getID());

            rs = stmt.executeQuery();
            if (rs.next()) {

                wearerEmployment.setDistributionPoint(new DistributionPoint(rs.getLong(4)));
                wearerEmployment.getDistributionPoint().setDepartment(new Department(rs.getLong(1)));
                wearerEmployment.getDistributionPoint().getDepartment().setNumber(rs.getLong(2));
                wearerEmployment.getDistributionPoint().getDepartment().setDescription(rs.getString(3));
                wearerEmployment.getDistributionPoint().setDistributionPointNumber(rs.getLong(5));
                wearerEmployment.getDistributionPoint().setDescription(rs.getString(6));

                // Column 33 coalesces the delivery address of the employment's own delivery point,
                // then the locker's, then the dispenser's, so there is a single address per row.
                Address address = new Address(rs.getLong(33));
                // The Address is built before wasNull is checked, and it is dropped when all three
                // sources are null.
                if (rs.wasNull()) {
                    address = null;
                }

                long deliveryPointID = rs.getLong(7);
                if (rs.wasNull()) {
                    wearerEmployment.setDeliveryPoint(null);
                } else {
                    wearerEmployment.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    wearerEmployment.getDeliveryPoint().setCode(rs.getString(8));
                    wearerEmployment.getDeliveryPoint().setDescription(rs.getString(9));

                    // The same Address instance is shared by the delivery point, the dispenser's
                    // delivery point and the locker's delivery point, and it is loaded once at the
                    // end.
                    wearerEmployment.getDeliveryPoint().setDeliveryAddress(address);
                }

                wearerEmployment.setWearer(new Wearer(rs.getLong(10)));
                wearerEmployment.getWearer().setWearerNumber(rs.getLong(11));
                wearerEmployment.getWearer().setCustomerEmployeeNumber(rs.getString(12));
                wearerEmployment.getWearer().setSearchName(rs.getString(13));
                wearerEmployment.getWearer().setFullName(rs.getString(14));
                wearerEmployment.getWearer().setEmblemName(rs.getString(15));
                wearerEmployment.setSequenceNumber(rs.getShort(16));
                // charAt(0) takes the first character of WEARER.SEX, so a NULL or empty value
                // throws. The catch below handles every Exception, so that error goes to the
                // handler.
                wearerEmployment.getWearer().setSex(rs.getString(17).charAt(0));

                long garmentDispenserID = rs.getLong(18);
                if (rs.wasNull()) {
                    wearerEmployment.setGarmentDispenser(null);
                } else {
                    wearerEmployment.setGarmentDispenser(new GarmentDispenser(garmentDispenserID));
                    wearerEmployment.getGarmentDispenser().setCode(rs.getString(19));
                    // The dispenser's delivery point is wrapped without a null check, so a NULL
                    // GDISP.DELIVERYPOINT_ID gives id 0.
                    wearerEmployment.getGarmentDispenser().setDeliveryPoint(new DeliveryPoint(rs.getLong(20)));

                    wearerEmployment.setPrevGarmentDispenser(new GarmentDispenser(garmentDispenserID));
                    wearerEmployment.getGarmentDispenser().getDeliveryPoint().setDeliveryAddress(address);
                }

                long lockerID = rs.getLong(21);
                if (rs.wasNull()) {
                    wearerEmployment.setLocker(null);
                } else {
                    wearerEmployment.setLocker(new Locker(lockerID));
                    wearerEmployment.getLocker().setBank(rs.getString(22));
                    wearerEmployment.getLocker().setLocker(rs.getString(23));
                    wearerEmployment.getLocker().setDeliveryPoint(new DeliveryPoint(rs.getLong(24)));

                    wearerEmployment.getLocker().getDeliveryPoint().setDeliveryAddress(address);
                }

                long wearerFunctionID = rs.getLong(25);
                if (rs.wasNull()) {
                    wearerEmployment.setWearerFunction(null);
                } else {
                    wearerEmployment.setWearerFunction(new WearerFunction(wearerFunctionID));
                    wearerEmployment.getWearerFunction().setCode(rs.getString(26));
                    wearerEmployment.getWearerFunction().setDescription(rs.getString(27));

                    long qualityGradeID = rs.getLong(28);
                    if (rs.wasNull()) {
                        wearerEmployment.getWearerFunction().setSpecialMinimumGrade(null);
                    } else {
                        wearerEmployment.getWearerFunction().setSpecialMinimumGrade(new QualityGrade(qualityGradeID));
                        wearerEmployment.getWearerFunction().getSpecialMinimumGrade().setCode(rs.getString(29));
                    }
                }

                wearerEmployment.getWearer().setFirstName(rs.getString(30));                wearerEmployment.getWearer().setRemark(rs.getString(31));
                wearerEmployment.getDistributionPoint().getDepartment().setLegacyDepartmentCode(rs.getString(32));

                // A locker or dispenser supplies the delivery point only when the employment has
                // none of its own. Here the locker wins over the dispenser, the opposite order
                // from loadRelatedInfo.
                if (wearerEmployment.getDeliveryPoint() == null) {
                    if (wearerEmployment.getLocker() != null) {
                        wearerEmployment.setDeliveryPoint(wearerEmployment.getLocker().getDeliveryPoint());
                    } else if (wearerEmployment.getGarmentDispenser() != null) {
                        wearerEmployment.setDeliveryPoint(wearerEmployment.getGarmentDispenser().getDeliveryPoint());
                    }
                    if (wearerEmployment.getDeliveryPoint() != null) {
                        // Full delivery point details are loaded only for a delivery point
                        // borrowed from a locker or dispenser. The employment's own delivery point
                        // has only the code and description from the query.
                        pdDeliveryPoint.loadInfo(trans, wearerEmployment.getDeliveryPoint());
                    }
                }

                if (address != null) {
                    // Loading the address after all references are set fills in the one shared
                    // instance, so every holder sees the details.
                    pdAddress.loadInfo(trans, address);
                }

            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            // Every exception, including the ExhaustedResultSetException thrown just above, is
            // passed to the same handler.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
