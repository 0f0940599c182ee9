package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.DTOMissingItemsParameters;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dto.id.ItemDispenseUIFlagDTO;
import obvatia.dto.id.ItemDispenseUniqueItemDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem
        extends PersistenceDelegate<UniqueItem>
implements IPDUniqueItem {

    private IPDBusinessUnit pdBusinessUnit;
  

    //##############################################################################################

    /** Get the unique items according to the given statement
     * @param trans	Transaction context in which the operation is executed
     * @param parameters DTOMissingItemsParameters choosing the parameters for the report
     * @throws ServerArchipelException
     * @return ArrayList<UniqueItem> of UniqueItem
     */
    @Override
    public ArrayList<UniqueItem> getUniqueItemsForReportMissingItems(Transaction trans,
            DTOMissingItemsParameters parameters)
            throws ServerArchipelException
                    {
        ArrayList<UniqueItem> itemList = new ArrayList<UniqueItem>();

        String sqlStatement = "select UQ.POOLITEM, UQ.UNIQUEITEM_ID ";

        if ( parameters.getMinWearerNo() > 0) {
            sqlStatement += ", CU3.CUSTOMER_ID CUSTOMERID ";
        }
        else if ( parameters.getMinDepartmentNo() > 0) {
            sqlStatement += ", (case UQ.POOLITEM when 2 then CU3.CUSTOMER_ID " +
                    "\t\t\t\t\t\t\t\t\t when 1\tthen CU2.CUSTOMER_ID " +
                    "\t\t\t\t\t\t\t\t\t else -1 " +
                    "\tend) CUSTOMERID ";
        }
        else {
            sqlStatement += ", (case when UQ.POOLITEM  = 2 then CU3.CUSTOMER_ID " +
                    "\t\t\t\twhen UQ.POOLITEM  = 1 and NVL(UQ.DISTRIBUTIONPOINT_ID, 0) > 0 then CU2.CUSTOMER_ID " +
                    "\t\t\t\telse CU1.CUSTOMER_ID\t" +
                    "\tend) CUSTOMERID ";
        }

        sqlStatement +=
                ", UQ.PRODUCT_ID, UQ.SIZEDEFINITION_ID, UQ.FINISHINGMETHOD_ID, UQ.RESIDUALVALUE, UQ.RESIDUALVALUEAMOUNT," +
                        "        (select CL.CUSTOMER_ID " +
                        "          from WEAREREMPLOYMENT_LINK  WEMP, " +
                        "               DISTRIBUTIONPOINT_LINK DIPL, " +
                        "               DEPARTMENT_LINK        DEPL, " +
                        "               CUSTOMER_LINK          CL " +
                        "         where WEMP.DISTRIBUTIONPOINT_LINK_ID = DIPL.DISTRIBUTIONPOINT_LINK_ID " +
                        "           and DIPL.DEPARTMENT_LINK_ID = DEPL.DEPARTMENT_LINK_ID " +
                        "           and DEPL.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID " +
                        "\t\t\t\t\t\tand UQ.LASTWEAREREMPLOYMENT_LINK_ID = WEMP.WEAREREMPLOYMENT_LINK_ID) " +
                        ", UQ.WASHESTOTAL, UF.LASTISSUEDATE, UF.DAYSINCIRCPREVISSUE, UF.FIRSTISSUEDATE " +
                        "  from UNIQUEITEM UQ join UNIQUEITEMFIXEDINFO UF on UQ.UNIQUEITEM_ID = UF.UNIQUEITEM_ID " +

                (     parameters.getMinDepartmentNo() == 0 ?
                        "  left outer join CUSTOMER CU1 " +
                                (!parameters.getMinChainCode().equals(" ")? " join CHAIN CH1 on CH1.CHAIN_ID = CU1.CHAIN_ID and CH1.CODE < ? and CH1.CODE > ?  " : "") +
                                "    on UQ.RELATEDCUSTOMER_ID = CU1.CUSTOMER_ID "
                        : "") +

                (     parameters.getMinWearerNo() == 0 ?
                        "  left outer join(DISTRIBUTIONPOINT DP1 " +
                                "  join(DEPARTMENT DT1 " +
                                "  join CUSTOMER CU2 " +
                                (!parameters.getMinChainCode().equals(" ")? " join CHAIN CH2 on CH2.CHAIN_ID = CU2.CHAIN_ID and CH2.CODE < ? and CH2.CODE > ?  " : "") +
                                "    on DT1.CUSTOMER_ID = CU2.CUSTOMER_ID)" +
                                " on DP1.DEPARTMENT_ID = DT1.DEPARTMENT_ID)" +
                                " on UQ.DISTRIBUTIONPOINT_ID = DP1.DISTRIBUTIONPOINT_ID "

                        : "") +

                "  left outer join(UNIQUEITEMNONPOOL UQNOO " +
                        "  join(WEAREREMPLOYMENT WEMP " +
                        "  join WEARER WE " +
                        "    on WEMP.WEARER_ID = WE.WEARER_ID " +
                        "  join(DISTRIBUTIONPOINT DP2 " +
                        "  join(DEPARTMENT DT2 " +
                        "  join CUSTOMER CU3 " +
                        (!parameters.getMinChainCode().equals(" ")? " join CHAIN CH3 on CH3.CHAIN_ID = CU3.CHAIN_ID and CH3.CODE < ? and CH3.CODE > ?  " : "") +
                        "    on DT2.CUSTOMER_ID = CU3.CUSTOMER_ID)" +
                        " on DP2.DEPARTMENT_ID = DT2.DEPARTMENT_ID)" +
                        " on WEMP.DISTRIBUTIONPOINT_ID = DP2.DISTRIBUTIONPOINT_ID) " +
                        " on UQNOO.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID)" +

                " on UQ.UNIQUEITEM_ID = UQNOO.UNIQUEITEM_ID " +

                ( !parameters.getMinProductCode().equals(" ")?
                        "\t join PRODUCT PRD on UQ.PRODUCT_ID = PRD.PRODUCT_ID" : "") +

                ( !parameters.getMinSizeCode().equals(" ")?
                        " join SIZEDEFINITION SIZEDEF on UQ.SIZEDEFINITION_ID = SIZEDEF.SIZEDEFINITION_ID" : "") +

                ( !parameters.getMinFinCode().equals(" ")?
                        " join FINISHINGMETHOD FM on UQ.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID" : "") +

                ( !parameters.getMinStayCode().equals(" ")?
                        " join STAY on UQ.STAY_ID = STAY.STAY_ID " : "") +

                " where  UQ.STATUS_ID = ? " +
                "\t\tand  UQ.BUSINESSUNIT_ID = ? ";

        // Customer filtering excludes POOLITEM 0 rows. The customer number comes from the wearer's
        // customer first, then the distribution point customer when CU2 is joined, else 0, so rows
        // with no linked customer fall outside any range starting above 0.
        if (parameters.getMinCustomerNo() > 0) {
            sqlStatement += " and UQ.POOLITEM <> ? ";
            sqlStatement += "   and (COALESCE(CU3.CUSTOMERNUMBER,";
            if (parameters.getMinWearerNo() == 0) {
                sqlStatement += "CU2.CUSTOMERNUMBER,";
            }
            sqlStatement += " 0) between ? and ? ";
            if (parameters.getMinDepartmentNo() == 0 &&
                    parameters.getMinWearerNo() == 0) {
                sqlStatement += "or CU1.CUSTOMERNUMBER between ? and ? ";
            }
            sqlStatement += ")";
        }
        // With a department range the COALESCE uses the wearer's department first and the
        // distribution point department only when DT1 is joined. The customer number bounds above
        // are also used for these placeholders when a customer range is set.
        if (parameters.getMinDepartmentNo() > 0)
        {
            sqlStatement += " and COALESCE(DT2.DEPARTMENTNUMBER,";
            if (parameters.getMinWearerNo() == 0) {
                sqlStatement += "DT1.DEPARTMENTNUMBER, ";
            }
            sqlStatement += " 0) between ? and ? ";
        }
        // A wearer range restricts results to POOLITEM 2 items, the only ones linked to a wearer.
        if (parameters.getMinWearerNo() > 0)
        {
            sqlStatement += " and UQ.POOLITEM = ? and WE.WEARERNUMBER between ? and ? ";
        }
        if (!parameters.getMinProductCode().equals(" ")) {
            sqlStatement += " and PRD.CODE between ? and ? ";
        }
        if (!parameters.getMinSizeCode().equals(" ")) {
            sqlStatement += " and SIZEDEF.CODE between ? and ? ";
        }
        if (!parameters.getMinFinCode().equals(" ")) {
            sqlStatement += " and FM.CODE between ? and ? ";
        }
        // The stay filter is disabled by "0", unlike the other code filters, which use a single
        // space; the bounds are parsed as integers when bound.
        if (!parameters.getMinStayCode().equals("0")) {
            sqlStatement += " and STAY.STAYNR between ? and ? ";
        }
        // Only items whose last scan is strictly before the cut-off date are reported.
        sqlStatement += " and UQ.LASTSCANDATE < ? ";

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = trans.getConnection();
            stmt = con.prepareStatement(sqlStatement);
            // The status id is resolved from the code for the session locale and reused for every
            // returned item.
            long statusID = AppServer.getInstance().getStatusID("UI", parameters.getStatusCode(), getSession().getLocale());
            int index = 1;

            // Chain parameters must be bound in the same order as the optional CHAIN joins appear
            // in the SQL: CU1 join, CU2 join, then CU3 join. Each join compares CODE < max and
            // CODE > min, so max is bound before min and both bounds are exclusive.
            if (parameters.getMinDepartmentNo() == 0 &&
                    !parameters.getMinChainCode().equals(" ")) {
                stmt.setString(index++, parameters.getMaxChainCode());
                stmt.setString(index++, parameters.getMinChainCode());
            }
            if (parameters.getMinWearerNo() == 0 &&
                    !parameters.getMinChainCode().equals(" ")) {
                stmt.setString(index++, parameters.getMaxChainCode());
                stmt.setString(index++, parameters.getMinChainCode());
            }

            // The CU3 chain join is always present in the SQL whenever a chain filter is set, so
            // its pair is bound unconditionally.
            if (!parameters.getMinChainCode().equals(" ")) {
                stmt.setString(index++, parameters.getMaxChainCode());
                stmt.setString(index++, parameters.getMinChainCode());
            }

            stmt.setLong(index++, statusID);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());


            // Bind order must mirror the where clause built above: POOLITEM <> 0, the COALESCE
            // customer range, then the optional CU1 customer range.
            if (parameters.getMinCustomerNo() > 0) {
                stmt.setInt(index++, 0);
                stmt.setLong(index++, parameters.getMinCustomerNo());
                stmt.setLong(index++, parameters.getMaxCustomerNo());

                // When a department range is set, the CU1 branch of the customer clause is not
                // emitted, and the next two placeholders are the department range instead, so the
                // department bounds are bound here. The department block of the SQL has no
                // separate binding below.
                if (parameters.getMinDepartmentNo() > 0) {
                    stmt.setLong(index++, parameters.getMinDepartmentNo());
                    stmt.setLong(index++, parameters.getMaxDepartmentNo());
                }
                else {
                    // The CU1 customer range exists in the SQL only when neither department nor
                    // wearer ranges are set, matching the condition used when it was appended.
                    if (parameters.getMinWearerNo() == 0) {
                        stmt.setLong(index++, parameters.getMinCustomerNo());
                        stmt.setLong(index++, parameters.getMaxCustomerNo());
                    }
                }
            }
            if (parameters.getMinWearerNo() > 0)
            {
                stmt.setInt(index++, 2);
                stmt.setLong(index++, parameters.getMinWearerNo());
                stmt.setLong(index++, parameters.getMaxWearerNo());
            }
            if (!parameters.getMinProductCode().equals(" ")) {
                stmt.setString(index++, parameters.getMinProductCode());
                stmt.setString(index++, parameters.getMaxProductCode());
            }
            if (!parameters.getMinSizeCode().equals(" ")) {
                stmt.setString(index++, parameters.getMinSizeCode());
                stmt.setString(index++, parameters.getMaxSizeCode());
            }
            if (!parameters.getMinFinCode().equals(" ")) {
                stmt.setString(index++, parameters.getMinFinCode());
                stmt.setString(index++, parameters.getMaxFinCode());
            }
            if (!parameters.getMinStayCode().equals("0")) {
                stmt.setInt(index++, Integer.valueOf(parameters.getMinStayCode()));
                stmt.setInt(index++, Integer.valueOf(parameters.getMaxStayCode()));
            }

            stmt.setDate(index++, parameters.getNotScannedAfter());

            rs = stmt.executeQuery();

            // The column index is reset per row; the result columns are read strictly in select
            // order, so any change to the select list must be reflected here.
            while ( rs.next() ) {
                index = 1;
                int poolItem = rs.getInt(index++);
                long id = rs.getLong(index++);
                long customerID = rs.getLong(index++);
                // Items default to pool items with no customer; the customer is attached only when
                // CUSTOMERID is not null. POOLITEM 2 is a non-pool wearer item, 1 is a
                // distribution point item, and any other value gets the related customer.
                UniqueItem ui = new UniqueItemPool(id);
                if ( !rs.wasNull() ) {
                    if (poolItem == 2) {
                        ui = new UniqueItemNonPool(id);
                        ((UniqueItemNonPool)ui).setWearerEmployment(new WearerEmployment());
                        ((UniqueItemNonPool)ui).getWearerEmployment().setWearer(new Wearer());
                        ((UniqueItemNonPool)ui).getWearerEmployment().getWearer().setCustomer(new Customer(customerID));
                    }
                    else {
                        if (poolItem == 1) {
                            ((UniqueItemPool)ui).setDistributionPoint(new DistributionPoint());
                            ((UniqueItemPool)ui).getDistributionPoint().setDepartment(new Department());
                            ((UniqueItemPool)ui).getDistributionPoint().getDepartment().setCustomer(new Customer(customerID));
                        }
                        else {
                            ui.setRelatedCustomer(new Customer(customerID));
                        }
                    }
                }

                ui.setPoolItem(poolItem);
                ui.setProduct(new Product(rs.getLong(index++)));
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));

                long fmID = rs.getLong(index++);
                if (!rs.wasNull())
                    ui.setFinishingMethod(new FinishingMethod(fmID));

                ui.setResidualValue(rs.getDouble(index++));
                ui.setResidualValueAmount(rs.getDouble(index++));

                // The customer from the last wearer employment link is kept only for POOLITEM 0
                // items. For other items the column is skipped so the following indexes stay
                // aligned.
                if (poolItem == 0) {
                    long custLinkID = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        ui.setLastWearerEmploymentLink( new WearerEmploymentLink());
                        ui.getLastWearerEmploymentLink().setDistributionPoint( new DistributionPointLink());
                        ui.getLastWearerEmploymentLink().getDistributionPoint().setDepartmentLink(new DepartmentLink());
                        ui.getLastWearerEmploymentLink().getDistributionPoint().getDepartmentLink().
                        setCustomerLink(new CustomerLink(custLinkID));
                    }
                }
                else {
                    ++index;
                }

                ui.setWashesTotal(rs.getInt(index++));

                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
                ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(index++));
                ui.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(index++));
                ui.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(index++));

                ui.setStatus(new Status(statusID));
                ui.getStatus().setCode(parameters.getStatusCode());

                itemList.add(ui);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return itemList;
                    }

    /**
     * Sets the cleanroom batch number of a unique item.
     * @param trans
     * @param uniqueItemId
     * @param cleanroomBatchNo
     * @throws ServerArchipelException
     */
    @Override
    public void updateBatchNumber(Transaction trans, long uniqueItemId, long cleanroomBatchNo)
            throws ServerArchipelException
                    {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = trans.getConnection();

            String sqlStatement = "UPDATE UNIQUEITEM UI SET UI.BATCHNUMBER = ? WHERE UI.UNIQUEITEM_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, cleanroomBatchNo);
            stmt.setLong(2, uniqueItemId);

            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(stmt);
        }
                    }

    /** 
     * Return the list of all unique items of the given products for the customers
     * of the web user (filled in the webuser) together with their flags.
     * Note that this method also returns a set of all size definition id's of
     * these unique items.
     * @param trans	Transaction context in which the operation is executed
     * @param webUserDTO the webuser to add the list as member 
     * @param productIds the products to restrict the unique items to
     * @throws ServerArchipelException
     * @return Set<Long>
     */
    @Override
    public Set<Long> fillAllUniqueItemsAndFlagsAndRetrieveSizeIds(Transaction trans, 
            ItemDispenseWebUserDTO webUserDTO,
            List<Long> productIds)
            throws ServerArchipelException
                    {
        // The connection belongs to the transaction and is not closed here; only the result set
        // and statement are closed.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<ItemDispenseUniqueItemDTO> uniqueItemList = new ArrayList<ItemDispenseUniqueItemDTO>();
        List<ItemDispenseUIFlagDTO> uniqueItemFlagList = new ArrayList<ItemDispenseUIFlagDTO>();
        Set<Long> hsSizeDefIds = new HashSet<Long>();

        // The sentinel id -1 ensures the first row always starts a new item.
        ItemDispenseUniqueItemDTO prevUI = new ItemDispenseUniqueItemDTO();
        prevUI.setId(-1L);

        try {
            String sqlStatement =
                    "select UI.UNIQUEITEM_ID, \r\n" +
                            "       UI.PRIMARYID, \r\n" +
                            "       SI.SECONDARYID, \r\n" +
                            "       UI.PRODUCT_ID, \r\n" +
                            "       UI.SIZEDEFINITION_ID, \r\n" +
                            "       UI.WASHESTOTAL, \r\n" +
                            "       UI.RELATEDCUSTOMER_ID, \r\n" +
                            "       UIF.FLAG_ID, \r\n" +
                            "       UIF.STARTDATE \r\n" +
                            "  from UNIQUEITEM UI \r\n" +
                            "  left outer join SECONDARYUNIQUEITEM SI \r\n" +
                            "    on UI.UNIQUEITEM_ID = SI.UNIQUEITEM_ID \r\n" +
                            "  left outer join UNIQUEITEMFLAG UIF \r\n" +
                            "    on UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID \r\n" +
                            " where UI.RELATEDCUSTOMER_ID in \r\n" +
                            "       (select WC.CUSTOMER_ID \r\n" +
                            "          from WEBUSERCUSTOMER WC \r\n" +
                            "         where WC.WEBUSER_ID = ?) \r\n" +
                            "   and " + ABSUtil.prepareConditionsForSqlInSplitted("UI.PRODUCT_ID", productIds, productIds.size()) +
                            " order by UI.UNIQUEITEM_ID";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webUserDTO.getWebUserID());

            rs = stmt.executeQuery();

            // A left join to the flags yields one row per flag, so an item with several flags
            // spans consecutive rows. The order by unique item id keeps them adjacent.
            while ( rs.next() ) {
                int index = 1;
                long uiId = rs.getLong(index++);

                // Rows are ordered by unique item; a repeated id only adds another flag
                if (prevUI.getId().longValue() != uiId) {
                    ItemDispenseUniqueItemDTO uniqueItem = new ItemDispenseUniqueItemDTO();

                    uniqueItem.setId(uiId);
                    uniqueItem.setPrimaryId(rs.getString(index++));
                    uniqueItem.setSecondaryId(rs.getString(index++));
                    uniqueItem.setProductId(rs.getLong(index++));
                    uniqueItem.setSizeDefinitionId(rs.getLong(index++));
                    uniqueItem.setWashes(rs.getInt(index++));
                    uniqueItem.setRelatedCustomerId(rs.getLong(index++));
                    // The size definition ids are collected per distinct item; the set drops
                    // duplicates.
                    hsSizeDefIds.add(uniqueItem.getSizeDefinitionId());

                    uniqueItemList.add(uniqueItem);
                    prevUI = uniqueItem;
                }
                else {
                    // On a repeated item the six item columns are skipped, so the flag columns are
                    // read at the same positions as for a first row.
                    index += 6;
                }

                long flagId = rs.getLong(index++);
                // A null flag id means the item has no flags; no flag entry is added.
                if (!rs.wasNull()) {
                    ItemDispenseUIFlagDTO uiFlag = new ItemDispenseUIFlagDTO();
                    uiFlag.setUniqueItemId(prevUI.getId());
                    uiFlag.setFlagId(flagId);
                    uiFlag.setRaisedDate(ABSUtil.fromDateToLong(rs.getDate(index++)));

                    uniqueItemFlagList.add(uiFlag);
                }
            }

            // The lists are attached to the web user only after every row is read. On an exception
            // they are not set, and an empty set is returned.
            webUserDTO.setUniqueItemList(uniqueItemList);
            webUserDTO.setUniqueItemFlagList(uniqueItemFlagList);
        }
        catch (Exception e)	{
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return hsSizeDefIds;
                    }

    /** 
     * @param trans Transaction context in which the operation is executed
     * @param uniqueItemID The ID of the uniqueitem 
     * @throws ServerArchipelException
     * @return true when the unique item is customer owned
     */
    @Override
    public boolean isUniqueItemCOG(Transaction trans, long uniqueItemID)
            throws ServerArchipelException
                    {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean result = false;

        try {
            String sql = "select UI.CUSTOMEROWNED from UNIQUEITEM UI where UI.UNIQUEITEM_ID = ?";
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            // An unknown id yields false, the same as an item that is not customer owned.
            if (rs.next()) {
                // Only the exact value "Y" counts as customer owned; null or any other value is
                // false.
                result = "Y".equals(rs.getString(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return result;
                    }

    /**
     * @param trans
     * @param IDCode
     * @throws ServerArchipelException
     * @return <code> ArrayList<UniqueItem> </code> All the uniqueitems for a given ID
     */
    @Override
    public ArrayList getAllUniqueItemsForReceiveInStock(Transaction trans, String IDCode) throws ServerArchipelException {
        ArrayList<UniqueItem> itemList = new ArrayList<UniqueItem>();

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = trans.getConnection();

            String sqlStatement =
                    "select ui.uniqueitem_id, ui.businessunit_id\n" +
                            "  from uniqueitem ui\n" +
                            " where ui.primaryID = ?\n";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, IDCode);

            rs = stmt.executeQuery();

            // A primary id can match several items, for example in different business units, so
            // every match is returned with its business unit loaded.
            while ( rs.next() ) {
                UniqueItem ui = null;
                long uiId = rs.getLong(1);
                // The item subtype is decided by a separate query per row, depending on whether a
                // non-pool record exists.
                if (this.uniqueItemNonPoolExists(trans, uiId)) {
                    ui = new UniqueItemNonPool(uiId);
                } else {
                    ui = new UniqueItemPool(uiId);
                }
                long buId = rs.getLong(2);
                BusinessUnit bu = new BusinessUnit(buId);
                pdBusinessUnit.loadInfo(trans, bu);
                ui.setBusinessUnit(bu);
                itemList.add(ui);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return itemList;
    }

} //-- class PDUniqueItem
