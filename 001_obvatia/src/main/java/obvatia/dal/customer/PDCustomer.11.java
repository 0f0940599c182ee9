package obvatia.dal.customer;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Repository for Customer rows. Its main job is the search-field lookup, which counts, loads and,
 * when a lookup by customer number finds nothing, explains which filter rejected that customer.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
    private IPDBusinessUnit pdBusinessUnit;
    private IPDCurrency pdCurrency;
    private IPDDeliveryTerm pdDeliveryTerm;
    private IPDSizeDefinition pdSizeDefinition;

    @Override
    public void doBindVariables(PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
        super.doBindVariables(stmt, sc);
    }

    @Override
    public Object getBinding(int index, SelectionCriteria sc) {
        return super.getBinding(index, sc);
    }

    @Override
    public String getOneWhereClause(String fieldName, String propertyName, int relOperator) {
        return super.getOneWhereClause(fieldName, propertyName, relOperator);
    }

    /**
     * The empty column specification makes the main overload fall back to getVisibleColumns.
     * Passing null insurances skips the garment-insurance check.
     */
    @Override
    public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, boolean haveSoilWCateg, boolean haveCleanWCateg) throws ServerArchipelException {
        return getCollectionForSearchField(pl, trans, sc, onlyDebtors, alsoNotExisting, haveSoilWCateg, haveCleanWCateg, "", null);
    }


    /**
     * Builds and runs the customer search from sc. The result is a list of customers, or a single
     * Long for a count select. It returns null on any failure, including a customer-number lookup
     * that finds nothing. Several conditions are taken out of sc here so that only the rest
     * reaches the SQL builder.
     */
    public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc,
                                                 boolean onlyDebtors, boolean alsoNotExisting, boolean haveSoilWCateg, boolean haveCleanWCateg,
                                                 String visibleColumnsSpecification,
                                                 ArrayList allowedGarmentInsurances) throws ServerArchipelException {

        ArrayList dataArray;
        ProxyCallbackProgressListener proxyPL = null;
        dataArray = new ArrayList();
        Connection con = trans.getConnection();
        PreparedStatement pstmt = null;
        PreparedStatement pstmt1 = null;
        PreparedStatement pstmt2 = null;
        ResultSet rs = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        long filterForBUID = 0;
        long filterForPlantID = 0;
        long filterForDefBUofPlantID = 0;
        String filterForRemitIdentification = null;
        String filterForMasterAgreement = null;
        String filterForReferenceNoPayByOrBillToCust = null;
        String filterForConsolidatedInvoice = null;
        UserGroup filterForBUPerUserGroup = null;
        UserGroup filterForDefaultBUOrInvoicedBUPerUserGroup = null;
        String sqlFiltersOnCustDelDays = "";
        String sqlFilterForNotDebtors = "";
        boolean selectBUSSINESSUNIT_ID_DorIorCAIorP = false;
        boolean selectBUSSINESSUNIT_ID_DorPorI = false;
        boolean selectBUSSINESSUNIT_ID_DorI = false;
        boolean selectBUSSINESSUNIT_ID_DorP = false;
        boolean selectBUSSINESSUNIT_ID_DorPandPD = false;
        boolean selectBUSSINESSUNIT_ID_DorP_SR = false;
        boolean selectBUSSINESSUNIT_ID_PorIorDandnotCA = false;
        boolean selectBUSSINESSUNIT_ID_CAPBUinORDBUforBU = false;
        boolean selectPLANT_ID_DorP = false;
        boolean selectPLANT_ID_Default = false;
        boolean selectBUSSINESSUNIT_ID_PorI = false;
        boolean selectFutureDate = false;
        boolean selectBUSSINESSUNIT_ID_AndNotCA = false;
        boolean selectExistsInSortBatchContents = false;
        boolean selectIsLinkedToWebUser = false;

        boolean filterHasSurveyType = false;
        Boolean filterForPWB = null;
        Integer filterForPWBScannedOut = null;
        boolean justFirstRecord = false;
        boolean isFilterForEDIFAKTOIO = false;
        boolean isFilterForInvoiceFrequencyPerAcitvity = false;
        boolean hasGarmentsWearersPortal = false;
        // -1 marks "no frequency given". Most id filters below use -1 likewise and are applied
        // only when they are above zero.
        long invFreqNrForInvoiceFrequencyPerAcitvity = -1;
        String sqlWhere = "";
        Date futureDate = null;
        long filterForBUPerUserGroupID = -1;
        long filterForBU_orPBUPerUserGroupID = -1;
        long filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU = -1;
        long filterCUST_ACTIVITIES_INTERNAL_PROCESS = -1;
        long filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE = -1;
        boolean filterForRegularOrInternalCustomersOnly = false;
        long filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU = -1;
        boolean searchForQualityGrade = false;
        boolean customerRagReason = false;
        boolean onlyMainLockerCustomers = false;
        long filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = -1;
        long filterForDefaultOrProcessingOrInvoicingBusinessUnitId = -1;
        long filterForDeliveryDayID = -1;
        long filterForPackingDayID = -1;
        // -999, not -1, is the "unset" value here, because -1 is itself a usable filter value for
        // the OR delivery check.
        long filterForORDeliveryBU = -999;
        long filterForORProcessingBU = -1;
        String filterForNationalAccount = null;
        String filterForChain = null;
        long filterForBelongsToMA = -1;
        long filterForBelongsToDebtor = -1;
        long filterForRelatedPLPCProductID = -1;
        long filterForRelatedPLPCSizeID = -1;
        long filterForExistInvoiceHeaderForBusinessUnitID = -1;
        boolean filterForPLPCCustomerRelated = false;
        boolean filterForReferenceWeighingSoilOrClean = false;
        try {
            // The 100 units are only a placeholder until the real row count is known. Without a
            // listener, no progress is reported.
            if (pl != null) {
                proxyPL = new ProxyCallbackProgressListener(pl);
                proxyPL.setNoOfUnitsBar(100);
                proxyPL.startProcess();
                proxyPL.setMessage("");
            }


            // Each module flag defaults to false when the lookup fails, so a missing module
            // service narrows the query instead of failing it.
            boolean hasBDE = false;
            try {
                hasBDE = AppServer.getInstance().hasModule("BDE");
            } catch (Exception ex) {
                hasBDE = false;
            }
            boolean hasCUSTOMERBONUS = false;
            try {
                hasCUSTOMERBONUS = AppServer.getInstance().hasModule("CUSTOMERBONUS");
            } catch (Exception ex) {
                hasCUSTOMERBONUS = false;
            }

            boolean hasTrade = false;
            try {
                hasTrade = AppServer.getInstance().hasModule("TRADE");
            } catch (Exception ex) {
                hasTrade = false;
            }

            boolean hasMasterAccountManagement = false;
            try {
                hasMasterAccountManagement = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
            } catch (Exception ex) {
                hasMasterAccountManagement = false;

            }

            boolean hasInternalCalc = false;
            try {
                hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
            } catch (Exception ex) {
                hasInternalCalc = false;
            }

            boolean hasDirectInvoiceAllServices = false;
            try {
                hasDirectInvoiceAllServices = AppServer.getInstance().hasModule("DIRECTINVOICEALLSERVICES");
            } catch (Exception ex) {
                hasDirectInvoiceAllServices = false;
            }

            // Settings default to 0 on failure. Only the value 1 switches a feature on further
            // down.
            int chainPerGeneralPriceListSystemSetting = 0;
            try {
                chainPerGeneralPriceListSystemSetting = AppServer.getIntSettingValue("CHAINPERGENERALPRICELIST");
            } catch (Exception e) {
                chainPerGeneralPriceListSystemSetting = 0;
            }

            int ssALLOWCUSTLOCKERSHARING = 0;
            try {
                ssALLOWCUSTLOCKERSHARING = AppServer.getIntSettingValue("ALLOWCUSTLOCKERSHARING");
            } catch (Exception e) {
                ssALLOWCUSTLOCKERSHARING = 0;
            }

            boolean loadInformPriceUpdate = (chainPerGeneralPriceListSystemSetting == 1);
            // The pay-by flag depends only on the condition being present. Its value is ignored.
            boolean bPayByCust = sc.getConditionForField("paybycustomer") != null;
            // These two lookups report their failure through the handler, but they still continue
            // with false.
            boolean hasWebPlannedData = false;
            try {
                hasWebPlannedData = AppServer.getInstance().hasModule("WEBPLANNEDDATA");
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }

            boolean hasCustomerRagReason = false;
            try {
                hasCustomerRagReason = AppServer.getInstance().hasModule("CUSTOMERRAGREASON");
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }

            SelectionCriteria.ConditionObject co;

            // Only some conditions are removed from sc: justFirstRecord, QUALITYGRADE,
            // customerRagReason and ALLOWWEBWEARERS. They then act only through flags, while the
            // others stay in sc and still shape the generated SQL.
            co = sc.getConditionForField("justFirstRecord");
            if (co != null) {
                // A value of another type throws here and ends in the generic handler with a null
                // result. The same holds for every cast below.
                justFirstRecord = ((Boolean) co.value).booleanValue();
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("filterForEDIFAKTOIO");
            if (co != null) {
                isFilterForEDIFAKTOIO = true;
            }

            co = sc.getConditionForField("INVOICEFREQUENCYPERACTIVITY");
            if (co != null) {
                isFilterForInvoiceFrequencyPerAcitvity = true;
                // A condition without a value still enables the check, with -1 as the wanted
                // number.
                invFreqNrForInvoiceFrequencyPerAcitvity = co.value != null ? ((Long) co.value).longValue() : -1;
            }
            co = sc.getConditionForField("filterForRemitIdentification");
            if (co != null) {
                filterForRemitIdentification = (String) co.value;
            }
            
            co = sc.getConditionForField("filterForMasterAgreement");
            if (co != null) {
                filterForMasterAgreement = (String) co.value;
            }
            
            co = sc.getConditionForField("filterForReferenceNoPayByOrBillToCust");
            if (co != null) {
                filterForReferenceNoPayByOrBillToCust = (String) co.value;
            }
            
            // Every business-unit condition below writes the same filterForBUID, so when several
            // are present the last one in this sequence supplies the id for every check that was
            // enabled. For example, businessunit_id 5 followed by DIbusinessunit_id 7 leaves 7,
            // and the DorPorI check later compares against 7. Only this first condition enables
            // its check without requiring an id above zero.
            co = sc.getConditionForField("businessunit_id");
            if (co != null) {
                filterForBUID = ((Long) co.value).longValue();
                selectBUSSINESSUNIT_ID_DorPorI = true;
            }
            co = sc.getConditionForField("EXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU");
            if (co != null) {
                filterForBUID = ((Long) co.value).longValue();
                // From here on a condition enables its check only when the id is above zero. A
                // zero or negative id still overwrites filterForBUID.
                selectBUSSINESSUNIT_ID_DorIorCAIorP = filterForBUID > 0;
            }

            co = sc.getConditionForField("PIbusinessunit_id");
            if (co != null) {
                filterForBUID = ((Long) co.value).longValue();
                selectBUSSINESSUNIT_ID_PorI = filterForBUID > 0;
            }

            co = sc.getConditionForField("DIbusinessunit_id");
            if (co != null) {
                filterForBUID = ((Long) co.value).longValue();
                selectBUSSINESSUNIT_ID_DorI = filterForBUID > 0;
            }
            co = sc.getConditionForField("DPbusinessunit_id");
            if (co != null) {
                filterForBUID = ((Long) co.value).longValue();
                selectBUSSINESSUNIT_ID_DorP = filterForBUID > 0;
            }
            co = sc.getConditionForField("DPbusinessunit_idAndPlantDepartment");
            if (co != null) {
                filterForBUID = ((Long) co.value).longValue();
                selectBUSSINESSUNIT_ID_DorPandPD = filterForBUID > 0;
            }
            co = sc.getConditionForField("DPbusinessunit_id_sr");
            if (co != null) {
                filterForBUID = ((Long) co.value).longValue();
                selectBUSSINESSUNIT_ID_DorP_SR = filterForBUID > 0;
            }
            co = sc.getConditionForField("CPInotCAbusinessunit_id");
            if (co != null) {
                filterForBUID = ((Long) co.value).longValue();
                selectBUSSINESSUNIT_ID_PorIorDandnotCA = filterForBUID > 0;
            }
            co = sc.getConditionForField("CAPBUinORDBUforBUbusinessunit_id");
            if (co != null) {
                filterForBUID = ((Long) co.value).longValue();
                selectBUSSINESSUNIT_ID_CAPBUinORDBUforBU = filterForBUID > 0;
            }
            co = sc.getConditionForField("ExistsInSortBatchContents");
            if (co != null) {
                selectExistsInSortBatchContents = true;
            }
            
            co = sc.getConditionForField("IsLinkedToWebUser");
            if (co != null) {
                selectIsLinkedToWebUser = true;
            }


            co = sc.getConditionForField("DPplant_id");
            if (co != null) {
                filterForPlantID = ((Long) co.value).longValue();
                selectPLANT_ID_DorP = filterForPlantID > 0;
            }

            co = sc.getConditionForField("DefaultPlant_id");
            if (co != null) {
                filterForDefBUofPlantID = ((Long) co.value).longValue();
                selectPLANT_ID_Default = filterForDefBUofPlantID > 0;
            }

            co = sc.getConditionForField("consolidatedinvoice");
            if (co != null) {
                filterForConsolidatedInvoice = (String) co.value;
            }

            co = sc.getConditionForField("userGroupForFilterBU");
            if (co != null) {
                // Two of these conditions keep the user-group object and two keep only its id. All
                // of them take the group of the session's user, not the condition value.
                filterForBUPerUserGroup = getSession().getSysUserProfile().getUserGroup();
            }

            co = sc.getConditionForField("userGroupForFilterBU_orPBU_orI");
            if (co != null) {
                filterForBUPerUserGroupID = getSession().getSysUserProfile().getUserGroup().getID();
            }

            co = sc.getConditionForField("userGroupForFilterBU_orPBU");
            if (co != null) {
                filterForBU_orPBUPerUserGroupID = getSession().getSysUserProfile().getUserGroup().getID();
            }

            co = sc.getConditionForField("userGroupForFilterBU_orIBU");
            if (co != null) {
                filterForDefaultBUOrInvoicedBUPerUserGroup = getSession().getSysUserProfile().getUserGroup();
            }

            co = sc.getConditionForField("selectgarmentcustomers");
            if (co != null) {

                // The same merchandise type 2 is checked again in the cause search further down.
                // The two must stay in step.
                sqlFiltersOnCustDelDays = " AND (CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERDELIVERYDAY CD WHERE CD.TYPEOFMERCHADISE = 2))";
            }
            co = sc.getConditionForField("CUSTOMERFUTUREACTIVE");
            futureDate = null;
            // This value is replaced by the helper's future date after the data query is built,
            // and that replacement is what the cause search uses.
            if (co != null) {
                futureDate = (java.sql.Date) co.value;
                selectFutureDate = true;
            }

            co = sc.getConditionForField("hassurveytype");
            if (co != null) {
                filterHasSurveyType = ((Boolean) co.value).booleanValue();
            }

            co = sc.getConditionForField("filterForPWB");
            if (co != null) {
                filterForPWB = (Boolean) co.value;
            }

            co = sc.getConditionForField("filterForPWBScannedOut");
            if (co != null) {
                filterForPWBScannedOut = (Integer) co.value;
            }

            co = sc.getConditionForField("filterForNotDebtors");
            if (co != null) {
                sqlFilterForNotDebtors = " AND CUSTOMER.CUSTOMER_ID <> CUSTOMER.DEBTOR_ID";
            }
            // When both conditions are present, the debtor-only filter wins because it is assigned
            // last.
            co = sc.getConditionForField("searchForDebtor");
            if (co != null) {
                sqlFilterForNotDebtors = " AND (CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID)";
            }

            // This overwrites filterForBUID after all the other BU conditions, so when it is
            // present its id wins for every BU check.
            co = sc.getConditionForField("BUSSINESSUNIT_ID_AndNotCA");
            if (co != null) {
                filterForBUID = ((Long) co.value).longValue();
                selectBUSSINESSUNIT_ID_AndNotCA = (filterForBUID > 0);
            }

            co = sc.getConditionForField("CAinternalprocesssingbu_id");
            if (co != null) {
                filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU = ((Long) co.value).longValue();
            }

            co = sc.getConditionForField("BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv_or_Intern");
            if (co != null) {
                filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = ((Long) co.value).longValue();
            }

            co = sc.getConditionForField("BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv");
            if (co != null) {
                filterForDefaultOrProcessingOrInvoicingBusinessUnitId = ((Long) co.value).longValue();
            }

            co = sc.getConditionForField("CAinternalProcesssBU_id");
            if (co != null) {
                filterCUST_ACTIVITIES_INTERNAL_PROCESS = ((Long) co.value).longValue();
            }

            co = sc.getConditionForField("CAinternalProcesssBU_id_StandAlone");
            if (co != null) {
                filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE = ((Long) co.value).longValue();
            }

            co = sc.getConditionForField("CAinternalOrProcesssBU_id");
            if (co != null) {
                filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU = ((Long) co.value).longValue();
            }

            co = sc.getConditionForField("filterForRegularOrInternalCustomersOnly");
            if (co != null) {
                filterForRegularOrInternalCustomersOnly = ((Boolean) co.value).booleanValue();
            }

            co = sc.getConditionForField("QUALITYGRADE");
            if (co != null) {
                searchForQualityGrade = ((Boolean) co.value).booleanValue();
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("customerRagReason");
            if (co != null) {
                customerRagReason = ((Boolean) co.value).booleanValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("filterForDeliveryDayID");
            if (co != null) {
                filterForDeliveryDayID = ((Long) co.value).longValue();
            }
            co = sc.getConditionForField("filterForPackingDayID");
            if (co != null) {
                filterForPackingDayID = ((Long) co.value).longValue();
            }
            co = sc.getConditionForField("filterForORDeliveryBU");
            if (co != null) {
                filterForORDeliveryBU = ((Long) co.value).longValue();
            }

            co = sc.getConditionForField("filterForNationalAccount");
            if (co != null) {
                filterForNationalAccount = (String) co.value;
            }

            co = sc.getConditionForField("filterForChain");
            if (co != null) {
                filterForChain = (String) co.value;
            }

            co = sc.getConditionForField("filterForBelongsToMA");
            if (co != null) {
                filterForBelongsToMA = ((Long) co.value).longValue();
            }

            co = sc.getConditionForField("filterForBelongsToDebtor");
            if (co != null) {
                filterForBelongsToDebtor = ((Long) co.value).longValue();
            }
            co = sc.getConditionForField("filterForExistInvoiceHeaderForBusinessUnitID");
            if (co != null) {
                filterForExistInvoiceHeaderForBusinessUnitID = ((Long) co.value).longValue();
            }

            co = sc.getConditionForField("ALLOWWEBWEARERS");
            if (co != null) {
                // Only the exact string "Y" enables the portal. The condition is then removed so
                // it does not reach the SQL builder.
                hasGarmentsWearersPortal = Boolean.valueOf(co.value.equals("Y")).booleanValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("filterForPLPCCustomerRelated");
            if (co != null) {
                filterForPLPCCustomerRelated = ((Boolean) co.value).booleanValue();
            }
            co = sc.getConditionForField("filterForRelatedPLPCProductID");
            if (co != null) {
                filterForRelatedPLPCProductID = ((Long) co.value).longValue();
            }
            co = sc.getConditionForField("filterForRelatedPLPCSizeID");
            if (co != null) {
                filterForRelatedPLPCSizeID = ((Long) co.value).longValue();
            }
            co = sc.getConditionForField("filterForReferenceWeighingSoilAndClean");
            if (co != null) {
                filterForReferenceWeighingSoilOrClean = ((Boolean) co.value).booleanValue();
            }
                       
            CustomerPDHelper pdCustomerHelper = new CustomerPDHelper();
            
            // After this line the specification is never null. Later code relies on that when it
            // tests whether it is empty.
            if (visibleColumnsSpecification == null || visibleColumnsSpecification.equals("")) {
                visibleColumnsSpecification = getVisibleColumns(sc);
            }
            
            DbUtils.close(rs, pstmt);

            // The copy is taken before the counting call, and the data query below is built from
            // the copy. Whatever the counting call does to sc therefore never reaches the data
            // query.
            SelectionCriteria originalSelectionCriteria = (SelectionCriteria) sc.makeCopy();
            
            // The trailing true requests the counting form of the statement. Its rows are used
            // only to size the progress bar.
            pstmt = pdCustomerHelper.createAndPrepareStatement(trans, this, sc, 
                    getSession(), visibleColumnsSpecification,
                    onlyDebtors, haveSoilWCateg, haveCleanWCateg, alsoNotExisting,
                    hasBDE, hasMasterAccountManagement, hasInternalCalc,
                    hasDirectInvoiceAllServices, loadInformPriceUpdate, ssALLOWCUSTLOCKERSHARING == 1, hasCUSTOMERBONUS,
                    hasGarmentsWearersPortal, hasWebPlannedData,
                    allowedGarmentInsurances,
                    true);
            rs = pstmt.executeQuery();
            // row counts used to size the progress bar
            int unitsBar = 1;
            // If there is no row the bar keeps 1 unit. When alsoNotExisting is set, a second row
            // is added to the first. For example, 120 existing customers plus 15 not-existing
            // entries give a bar of 135.
            if (rs.next())
                unitsBar = rs.getInt(1);
            if (alsoNotExisting && rs.next())
                unitsBar += rs.getInt(1);

            if (rs != null)
                rs.close();
            DbUtils.close(pstmt);

            pstmt = pdCustomerHelper.createAndPrepareStatement(trans, this, originalSelectionCriteria, getSession(), visibleColumnsSpecification,
                    onlyDebtors, haveSoilWCateg, haveCleanWCateg, alsoNotExisting,
                    hasBDE, hasMasterAccountManagement, hasInternalCalc,
                    hasDirectInvoiceAllServices, loadInformPriceUpdate, ssALLOWCUSTLOCKERSHARING == 1, hasCUSTOMERBONUS,
                    hasGarmentsWearersPortal, hasWebPlannedData,
                    allowedGarmentInsurances);
            rs = pstmt.executeQuery();

            // Prepared only when not-existing entries are wanted. The helper uses it to look up a
            // link id by customer number.
            if (alsoNotExisting)
                pstmt1 = con.prepareStatement("select CUSTOMER_LINK_ID from CUSTOMER_LINK where CUSTOMERNUMBER = ?");
            // The helper's state comes from the second, full statement, not from the counting one.
            futureDate = pdCustomerHelper.getFutureDate();
            sqlWhere = pdCustomerHelper.getSqlWhere();
            dataArray = new ArrayList(rs.getFetchSize());
            // A count select yields a single Long. The finally block still runs on this early
            // return. Without a row, reading continues as a normal search.
            if (sc.getVisibleColumns() != null) {
                if (isCountSelect(sc)) {
                    if (rs.next())
                    {
                        dataArray.add(Long.valueOf(rs.getLong(1)));
                        return dataArray;
                    }
                }
            }
            boolean oneRecordFound = false;
            // The placeholder 100 units are replaced by the counted rows before reading starts.
            if (unitsBar > 0 && proxyPL != null)
                proxyPL.setNoOfUnitsBar(unitsBar);
            // The third-from-last flag of the first call tells the helper whether an explicit
            // column list is in use.
            dataArray = pdCustomerHelper.getArrayCollection(rs, getSession(), proxyPL, alsoNotExisting, justFirstRecord, pstmt1, !visibleColumnsSpecification.equals(""), pdBusinessUnit, pdCurrency, pdDeliveryTerm, trans, bPayByCust, hasBDE, hasMasterAccountManagement, hasTrade, unitsBar, hasDirectInvoiceAllServices, loadInformPriceUpdate, searchForQualityGrade, ssALLOWCUSTLOCKERSHARING == 1, hasCUSTOMERBONUS, hasWebPlannedData, hasCustomerRagReason);

            oneRecordFound = dataArray != null && dataArray.size() > 0;

            // The cause search runs only when nothing came back and the generated where clause
            // contained the exact customer-number test. It re-reads that one customer without the
            // other filters and names each filter it fails.
            if (oneRecordFound == false && sqlWhere.indexOf("CUSTOMER.CUSTOMERNUMBER = ?") >= 0) {
                // if no record found based on customernumber then we try to identify the cause
                String errorMsg = "";
                if (hasGarmentsWearersPortal)
                    errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer61");
                // if other fields were specified ===============================================================
                long filterByCustActivitiesProcessBu = -1;
                String newSql = "SELECT distinct CUSTOMER.CUSTOMER_ID, CUSTOMER.DEBTOR_ID, CUSTOMER.DEFAULTBUSINESSUNIT_ID, BU.PLANT_ID, CUSTOMER.PAYMENTTYPE, CBI.sendinvoiceby, BU.CODE, BU.DESCRIPTION ";
                StringBuilder builder = new StringBuilder();
                ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{newSql});
                int noOfCond = sc.getNoConditions();
                int saveIndexCustomerNumber = 0;
                // Each condition except customernumber adds one column, in condition order, and
                // the checking loop below reads them back in that order. The two loops must change
                // together.
                for (int i = 0; i < noOfCond; i++) {
                    if (sc.getField(i).equals("customernumber"))
                        saveIndexCustomerNumber = i;
                    else
                        ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{", ", getDBColumnByProperty(sc.getField(i))});
                }
                // CUSTOMERTYPE is appended after all condition columns, so it is read only after
                // the checking loop has finished, at the position it left behind.
                if (filterForRegularOrInternalCustomersOnly)
                    ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{", ", "CUSTOMER.CUSTOMERTYPE"});

                newSql = builder.toString();
                String newSqlTables = " FROM CUSTOMER ";

                newSqlTables = newSqlTables
                        + " left outer join CUSTOMERBILLINGINFO CBI"
                        + "                   on CBI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
                
                // The customer has to join its visit address and its default business unit. If
                // either row is missing, no row comes back and only the generic not-found message
                // is given.
                String newSqlWhere = " where ADDRESS.ADDRESS_ID = VISITADDRESS_ID AND BU.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID and "
                        + getDBColumnByProperty("customernumber") + " = ? ";

                // Each view or alias is joined only when a selected column refers to it. The match
                // is case-sensitive, so the prefixes must be spelled exactly as
                // getDBColumnByProperty returns them.
                if (newSql.indexOf("V_CUSTOMERSPERBUSINESSUNIT.") != -1)
                    newSqlTables = newSqlTables.concat(" left outer join V_CUSTOMERSPERBUSINESSUNIT  on CUSTOMER.CUSTOMER_ID = V_CUSTOMERSPERBUSINESSUNIT.CUSTOMER_ID ");
                // This join text has no leading space. It relies on the previous fragment ending
                // in one, as every fragment here does.
                if (newSql.indexOf("v_customersperbusinessunitDI.") != -1)
                    newSqlTables = newSqlTables.concat("left outer join V_customersperbusinessunitDI  on CUSTOMER.CUSTOMER_ID = V_customersperbusinessunitDI.CUSTOMER_ID ");
                if (newSql.indexOf("v_customersperbusinessunitDP.") != -1)
                    newSqlTables = newSqlTables.concat("left outer join V_customersperbusinessunitDP  on CUSTOMER.CUSTOMER_ID = V_customersperbusinessunitDP.CUSTOMER_ID ");
                if (newSql.indexOf("CUSTOMERACTIVITIESI.") != -1)
                    newSqlTables = newSqlTables.concat("left outer join CUSTOMERACTIVITIES CUSTOMERACTIVITIESI  on CUSTOMER.CUSTOMER_ID = CUSTOMERACTIVITIESI.CUSTOMER_ID ");
                if (newSql.indexOf("CUSTOMERACTIVITIESP.") != -1)
                    newSqlTables = newSqlTables.concat("left outer join CUSTOMERACTIVITIES CUSTOMERACTIVITIESP  on CUSTOMER.CUSTOMER_ID = CUSTOMERACTIVITIESP.CUSTOMER_ID ");

                boolean isFilterForCommonCust = false;
                int filterOpForCommonCust = 0;
                Long filterValue = null;
                Long foundValue = null;


                // BUSINESSUNIT and ADDRESS are comma-joined after the outer joins. The where
                // clause above links them to the customer.
                newSql += newSqlTables + ", BUSINESSUNIT BU, ADDRESS " + newSqlWhere;
                DbUtils.close(pstmt);
                pstmt = con.prepareStatement(newSql);
                // This is the only placeholder. If no customernumber condition is found the index
                // stays 0, and if there are several the last one is used.
                pstmt.setObject(1, sc.getValue(saveIndexCustomerNumber));

                rs = pstmt.executeQuery();
                // Only the first matching row is examined. With no row the whole message is
                // replaced by the not-found text.
                if (rs.next()) {
                    long customerID = rs.getLong(1);
                    long debtorID = rs.getLong(2);
                    long defaultBUID = rs.getLong(3);
                    long defaultBUPlantID = rs.getLong(4);
                    long paymentType = rs.getLong(5);
                    long sendInvoiceBy = rs.getLong(6);
                    String defaultBUCode = rs.getString(7);
                    String defaultBUDescription = rs.getString(8);

                    // Columns 1 to 8 are fixed by the select list above, so the extra values start
                    // at 9 and appear in the same order as the conditions that the select loop
                    // appended. Both loops skip "customernumber" in the same way, so the positions
                    // line up. With conditions (customernumber, active_YN, dateactive), active_YN
                    // is read from 9 and dateactive from 10.
                    int posToTakeObject = 9; // starting position of extra fields 
                    if (onlyDebtors && customerID != debtorID)
                        errorMsg += "\n  - " + getResourceBundle().getString("msgis_not_it_s_own");
                    if (!sqlFilterForNotDebtors.equals("") && customerID == debtorID)
                        errorMsg += "\n  - " + getResourceBundle().getString("msgis_it_s_own");
                    for (int i = 0; i < noOfCond; i++) {
                        if (!sc.getField(i).equals("customernumber")) {
                            Object dbObj = rs.getObject(posToTakeObject);
                            Object wantedObg = sc.getValue(i);
                            if (sc.getField(i).equals("businessunit_id")
                                    || sc.getField(i).equals("EXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU")) {
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject))) {
                                    errorMsg += "\n - "
                                            + getResourceBundle().getString("msgPDCustomer1");
                                    errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer2");
                                }
                            } else if (sc.getField(i).equals("defaultbu_id")) {
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, defaultBUID))
                                    errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer36");
                            } else if (sc.getField(i).equals("processedbu_id")) {
                                // The processed BU is kept for the cross-check on internal
                                // processing further down. A value that is not a Long leaves it at
                                // -1, which skips that check.
                                try {
                                    filterByCustActivitiesProcessBu = ((Long) wantedObg).longValue();
                                } catch (Exception e) {
                                }
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject)))
                                    errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer3");
                            } else if (sc.getField(i).equals("invoicedbu_id")) {
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject)))
                                    errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer4");
                            } else if (sc.getField(i).equals("DIbusinessunit_id")) {
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject))) {
                                    errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer5");
                                    errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer6");
                                }
                            } else if (sc.getField(i).equals("DPbusinessunit_id")) {
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject))) {
                                    errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer7");
                                    errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer8");
                                }
                            } else if (sc.getField(i).equals("active_YN")) {
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getString(posToTakeObject)))
                                    if (wantedObg.equals("Y"))
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer9");
                                    else
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer10");
                            } else if (sc.getField(i).equals("dateactive")) {
                                java.sql.Date dbDate = rs.getDate(posToTakeObject);
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate))
                                    errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer18") + " " + dbDate;
                            } else if (sc.getField(i).equals("dateinactive")) {
                                java.sql.Date dbDate = rs.getDate(posToTakeObject);
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate)) {
                                    java.sql.Date wantedDate = (java.sql.Date) sc.getValue(i);
                                    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
                                    // Key 17_1 is used only for operator 5, when the stored date
                                    // is after the wanted one and the wanted date is not later
                                    // than today. Every other mismatch prints the stored date.
                                    if (sc.getRelOperator(i) == 5 && dbDate.after(wantedDate) && wantedDate.compareTo(today) <= 0)
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17_1");
                                    else
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17") + " " + dbDate;
                                }
                            } else if (sc.getField(i).equals("debtorID")) {
                                // This field always adds a line. The only choice is between two
                                // texts, depending on whether the stored value equals the wanted
                                // one.
                                if (wantedObg.equals(dbObj) && dbObj != null)
                                    errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer12");
                                else
                                    errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer11");
                            } else if (sc.getField(i).equals("masteraccount")) {
                                // As with debtorID, a line is always added here, and equality only
                                // selects the text.
                                if (wantedObg.equals(dbObj) && dbObj != null)
                                    errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer14");
                                else
                                    errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer13");

                            } else if (sc.getField(i).equals("customerRelated")) {
                                int dbCustRelated = rs.getInt(posToTakeObject);
                                int wantedCustRelated = ((Integer) wantedObg).intValue();
                                // Only operators 1, 2 and 5 are checked. Any other operator adds
                                // nothing for this field.
                                if (sc.getRelOperator(i) == 1 && dbCustRelated != wantedCustRelated
                                        ||
                                        sc.getRelOperator(i) == 2 && dbCustRelated == wantedCustRelated
                                        ||
                                        sc.getRelOperator(i) == 5 && dbCustRelated > wantedCustRelated
                                        ) {
                                    if (dbCustRelated == 0)
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer19");
                                    else if (dbCustRelated == 2)
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer20");
                                    else if (dbCustRelated == 3)
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer21");
                                    else if (dbCustRelated == 1)
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer22");
                                    else if (dbCustRelated == 4)
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerCommonCustRelated");
                                    else if (dbCustRelated == 5)
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerOtherCustRelated");

                                }
                            } else if (sc.getField(i).equals("usesgarmentdispenser")) {
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getString(posToTakeObject)))
                                    if (wantedObg.equals("Y"))
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer23");
                                    else
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer24");
                            } else if (sc.getField(i).equals("invoicefrequency")) {
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject)))
                                    errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer27") + " " + rs.getLong(posToTakeObject);
                            } else if (sc.getField(i).equals("ownedcontainer")) {
                                int dbOwnedCont = rs.getInt(posToTakeObject);
                                int wantedOwnedCont = ((Integer) wantedObg).intValue();
                                // Only operators 1 and 2 are checked, and the text is chosen by
                                // the stored value 0 to 3. Any other stored value adds nothing.
                                if (sc.getRelOperator(i) == 1 && dbOwnedCont != wantedOwnedCont
                                        ||
                                        sc.getRelOperator(i) == 2 && dbOwnedCont == wantedOwnedCont
                                        ) {
                                    if (dbOwnedCont == 0)
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer29");
                                    else if (dbOwnedCont == 1)
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer30");
                                    else if (dbOwnedCont == 2)
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer31");
                                    else if (dbOwnedCont == 3)
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer32");
                                }
                            } else if (sc.getField(i).equals("cluster_id")) {
                                long clusterID = rs.getLong(posToTakeObject);
                                // Operators 13 and 14 are decided by whether the column is NULL.
                                // All other operators compare the cluster id by value.
                                if (sc.getRelOperator(i) == 13) {
                                    if (!rs.wasNull())
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer33");
                                } else if (sc.getRelOperator(i) == 14) {
                                    if (rs.wasNull())
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer34");
                                } else
                                    if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), clusterID))
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer35");
                            } else if (sc.getField(i).equals("COMMONCUSTOMER")) {
                                // The common-customer test is only recorded here and is evaluated
                                // after the loop. If the field appears more than once, the last
                                // occurrence wins.
                                isFilterForCommonCust = true;
                                filterValue = null;
                                filterOpForCommonCust = sc.getRelOperator(i);
                                long ccustID = rs.getLong(posToTakeObject);
                                foundValue = null;
                                if (!rs.wasNull())
                                    foundValue = ccustID;
                            } else if (sc.getField(i).equals("MAIN_LOCKER_CUSTOMER_TYPE")) {
                                int dbValue = rs.getInt(posToTakeObject);
                                int wantedOwnedCont = ((Integer) wantedObg).intValue();
                                // A wanted value of 2 with operator 1 always adds its text,
                                // whatever is stored.
                                if (wantedOwnedCont == 2 && sc.getRelOperator(i) == 1)
                                    errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerMainCustomer31");
                                else if (sc.getRelOperator(i) == 1 && dbValue != wantedOwnedCont
                                        ||
                                        sc.getRelOperator(i) == 2 && dbValue == wantedOwnedCont
                                        ) {
                                    if (dbValue == 2)
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerMainCustomer3");
                                    else if (dbValue == 1)
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerMainCustomer1");
                                    else if (dbValue == 3)
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerMainCustomer2");
                                }
                            } else {
                                // Values other than Long and Integer are compared with the raw
                                // column object. Numeric values are read as long, and SQL NULL is
                                // treated as 0.
                                if (!(wantedObg instanceof Long) && !(wantedObg instanceof Integer)) {
                                    if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, dbObj)) {
                                        errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") + " " + getDBColumnByPropertyName(sc.getField(i)) + ". " +
                                                getResourceBundle().getString("msgPDCustomer37") + " " + dbObj + ", " +
                                                getResourceBundle().getString("msgPDCustomer38") + " " + getMsgShouldBe(sc.getRelOperator(i)) + " ";
                                        if (wantedObg instanceof Boolean)
                                            errorMsg += ((Boolean) wantedObg).booleanValue() ? "Y" : "N";
                                        else
                                            errorMsg += wantedObg;
                                    }
                                } else {
                                    long dbObjAsLong = rs.getLong(posToTakeObject);
                                    // Mapping NULL to 0 sends a missing value into the dbObjAsLong
                                    // <= 0 branch below.
                                    if (rs.wasNull())
                                        dbObjAsLong = 0L;
                                    if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, new Long(dbObjAsLong)))
                                        if (sc.getField(i).equalsIgnoreCase("customertype"))
                                            errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") + " " + getDBColumnByPropertyName(sc.getField(i)) + " " +
                                                    getResourceBundle().getString("msgPDCustomer38") + " " +
                                                    getResourceBundle().getString("msgPDCustomer45");
                                        else if (sc.getField(i).equalsIgnoreCase("VARIABLESERVICES")) {
                                            // Only 1 and 2 have their own text. Every other value,
                                            // 0 included, falls back to the 4911 key.
                                            int val = (int) dbObjAsLong;
                                            String msg1 = getResourceBundle().getString("msgPDCustomer4911");
                                            switch (val) {
                                                case 1:
                                                    msg1 = getResourceBundle().getString("msgPDCustomer4912");
                                                    break;
                                                case 2:
                                                    msg1 = getResourceBundle().getString("msgPDCustomer4913");
                                                    break;
                                                default:
                                                    msg1 = getResourceBundle().getString("msgPDCustomer4911");
                                                    break;
                                            }
                                            errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer491") + " " + msg1;
                                        } else if (sc.getField(i).equalsIgnoreCase("contractusage")) {
                                            String msg1 = "-";
                                            // Only 0 and 1 have texts. Any other value prints "-".
                                            switch ((int) dbObjAsLong) {
                                                case 0:
                                                    msg1 = getResourceBundle().getString("msgPDCustomer4920") + getResourceBundle().getString("msgPDCustomer4920add");
                                                    break;
                                                case 1:
                                                    msg1 = getResourceBundle().getString("msgPDCustomer4921");
                                                    break;
                                            }
                                            errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer492") + " " + msg1;
                                        } else if (dbObjAsLong <= 0)
                                            errorMsg += "\n - " + getResourceBundle().getString("msgCustomerExistance");
                                        else if (getDBColumnByPropertyName(sc.getField(i)).equals("CUSTOMER.PLANTDEPARTMENT_ID"))
                                            errorMsg += "\n - " + getResourceBundle().getString("msgItem") + " " + getResourceBundle().getString("Plant_department") + ": " + getPlantDeparment(trans, dbObjAsLong);
                                }
                            }
                            // This advance has to run once for every condition other than
                            // customernumber, including branches that never read their column. If
                            // it is skipped or moved, every later field reads a neighbour's value.
                            posToTakeObject++;
                        }
                    } // for all fields ========================================================================
                    if (filterForRegularOrInternalCustomersOnly) {
                        // Only customer types 0 and 1 pass this filter.
                        int dbValue = rs.getInt(posToTakeObject++);
                        if (dbValue != 0 && dbValue != 1)
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer_CustomerTypeMismatch");
                    }

                    // additional info other than that in customer table =======================================================
                    if (filterForConsolidatedInvoice != null) {
                        // The consolidated-invoice flag is read from the debtor's billing info,
                        // not from the customer's own.
                        newSql = "SELECT CONSOLIDATEDINVOICE FROM CUSTOMERBILLINGINFO WHERE CUSTOMER_ID = ? ";
                        // pstmt2 is reused by every check below. Closing the previous statement
                        // before preparing the next keeps at most one open, and under JDBC closing
                        // it also closes the rs2 it produced. The finally block closes the last
                        // one.
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, debtorID);
                        rs2 = pstmt2.executeQuery();
                        if (rs2.next()) {
                            String consolidatedInvoiced = rs2.getString(1);
                            if (!filterForConsolidatedInvoice.equals(consolidatedInvoiced))
                                if (consolidatedInvoiced.equals("Y"))
                                    errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer25");
                                else
                                    errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer26");
                        }
                    }

                    if (filterHasSurveyType) {
                        newSql = "SELECT CUSTOMER_ID FROM CUSTOMERSURVEYTYPE WHERE CUSTOMER_ID = ? ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        rs2 = pstmt2.executeQuery();
                        if (!rs2.next())
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer42");
                    }

                    if (filterForBUPerUserGroup != null) {
                        // The ids are longs concatenated into the statement text, so there is no
                        // placeholder to bind.
                        newSql = "SELECT BUUG.BUSINESSUNIT_ID"
                                + " FROM BUSINESSUNITSPERUSERGROUP BUUG"
                                + " WHERE BUUG.BUSINESSUNIT_ID = " + defaultBUID + " AND "
                                + "BUUG.USERGROUP_ID = " + filterForBUPerUserGroup.getID();
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        rs2 = pstmt2.executeQuery();
                        if (!rs2.next())
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer28") + filterForBUPerUserGroup.getGroupName();
                    }
                    if (filterForDefaultBUOrInvoicedBUPerUserGroup != null) {
                        // UNION ALL passes the customer when either branch has a row: its default
                        // BU belongs to the user group, or one of its activities is invoiced by a
                        // BU of that group.
                        newSql = "SELECT 1\n"
                                + "  FROM BUSINESSUNITSPERUSERGROUP BUUG\n"
                                + " WHERE BUUG.USERGROUP_ID = " + filterForDefaultBUOrInvoicedBUPerUserGroup.getID()
                                + "   AND BUUG.BUSINESSUNIT_ID = " + defaultBUID
                                + " UNION ALL\n"
                                + "SELECT 2\n"
                                + "  FROM CUSTOMERACTIVITIES CA\n"
                                + " WHERE CA.INVOICEBUSINESSUNIT_ID IN\n"
                                + "       (SELECT BUPUG.BUSINESSUNIT_ID\n"
                                + "          FROM BUSINESSUNITSPERUSERGROUP BUPUG\n"
                                + "         WHERE BUPUG.Usergroup_Id = " + filterForDefaultBUOrInvoicedBUPerUserGroup.getID() + " )\n"
                                + "   AND CA.CUSTOMER_ID = " + customerID;
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        rs2 = pstmt2.executeQuery();
                        if (!rs2.next())
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer57");
                    }

                    if (selectFutureDate) {
                        newSql = "SELECT C.CUSTOMER_ID, C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE FROM CUSTOMER C WHERE C.CUSTOMER_ID = ? ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        rs2 = pstmt2.executeQuery();
                        if (!rs2.next()) {
                            boolean isActive = "Y".equals(rs2.getString(2));
                            if (isActive) {
                                java.sql.Date dbDate1 = rs2.getDate(3);
                                java.sql.Date dbDate2 = rs2.getDate(4);
                                if (futureDate.compareTo(dbDate2) < 0)
                                    errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer18") + " " + dbDate1;
                                else
                                    errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17") + " " + dbDate2;
                            } else {
                                errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer9");
                            }
                        }
                    }

                    if (selectBUSSINESSUNIT_ID_DorPorI) {
                        newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and (CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?)";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterForBUID);
                        pstmt2.setLong(3, filterForBUID);
                        rs2 = pstmt2.executeQuery();
                        // The default business unit counts as a match even without an activity
                        // row. Only a BU other than the default needs a processing or invoicing
                        // activity.
                        if (!rs2.next() && filterForBUID != defaultBUID) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer39");
                            errorMsg += "\n - " + getResourceBundle().getString("msgDefaultBUIs") + defaultBUCode + " " + defaultBUDescription;
                        }
                    }
                    if (selectBUSSINESSUNIT_ID_DorIorCAIorP) {
                        newSql = " SELECT CUSTOMER_ID FROM CUSTOMER CUSTOMER WHERE CUSTOMER_ID = ? AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? OR CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID = ? OR \n" +
                                "            CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE \n" +
                                "                          CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?))";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterForBUID);
                        pstmt2.setLong(3, filterForBUID);
                        pstmt2.setLong(4, filterForBUID);
                        pstmt2.setLong(5, filterForBUID);
                        rs2 = pstmt2.executeQuery();
                        if (!rs2.next() && filterForBUID != defaultBUID) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer39");
                            errorMsg += "\n - " + getResourceBundle().getString("msgDefaultBUIs") + defaultBUCode + " " + defaultBUDescription;
                        }
                    }

                    // The processing BU must be one of the deliver-to BUs of the OR business unit
                    // given in the filter.
                    if (selectBUSSINESSUNIT_ID_CAPBUinORDBUforBU) {
                        newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and CA.PROCESSBUSINESSUNIT_ID in\n" +
                                "       (SELECT ORBU.DELIVERTOBUSINESSUNIT_ID\n" +
                                "          FROM ORDELIVERBUSINESSUNIT ORBU\n" +
                                "         WHERE ORBU.ORBUSINESSUNIT_ID = ?)";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterForBUID);
                        rs2 = pstmt2.executeQuery();
                        if (!rs2.next()) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer50");
                        }
                    }
                    if (selectExistsInSortBatchContents) {
                        newSql = "SELECT 1\n" +
                                "          FROM CUSTOMER C\n" +
                                "         WHERE C.CUSTOMER_ID IN\n" +
                                "               (SELECT DISTINCT S.CUSTOMER_ID FROM SORTBATCHCONTENTS S)";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        rs2 = pstmt2.executeQuery();
                        if (!rs2.next()) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer51");
                        }
                    }

                    if (selectIsLinkedToWebUser) {
                        newSql = "SELECT 1\n" +
                                "          FROM CUSTOMER C\n" +
                                "         WHERE C.CUSTOMER_ID IN\n" +
                                "               (SELECT DISTINCT WUC.CUSTOMER_ID FROM WEBUSERCUSTOMER WUC)" +
                                "\t\t\t\t\tAND (C.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?)) ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, filterForBUID);
                        pstmt2.setLong(2, filterForBUID);

                        rs2 = pstmt2.executeQuery();
                        if (!rs2.next()) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer52");
                        }
                    }

                    if (selectBUSSINESSUNIT_ID_PorIorDandnotCA) {
                        newSql = "SELECT 1 FROM CUSTOMERACTIVITIES CA \n" +
                                "WHERE CA.CUSTOMER_ID = ? and (CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?) ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterForBUID);
                        pstmt2.setLong(3, filterForBUID);

                        rs2 = pstmt2.executeQuery();
                        boolean existsCASpecific = rs2.next();

                        //  takes into account default BU
                        newSql = "select 1 from customeractivities ca where ca.customer_id = ?";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        rs2 = pstmt2.executeQuery();
                        boolean existsCA = rs2.next();

                        // A customer with no activities at all passes when the filter BU is its
                        // default. Once any activity exists, it needs an activity whose invoicing
                        // or processing BU is the filter BU.
                        if ((filterForBUID != defaultBUID || existsCA) && !existsCASpecific) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer46");
                            errorMsg += "\n - " + getResourceBundle().getString("msgDefaultBUIs") + defaultBUCode + " " + defaultBUDescription;
                        }
                    }

                    if (selectBUSSINESSUNIT_ID_DorP_SR) {
                        newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = ?";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterForBUID);
                        rs2 = pstmt2.executeQuery();
                        if (!rs2.next() && filterForBUID != defaultBUID) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer40");
                        }
                        // The second test passes when the customer's processing BU is served by a
                        // stockroom that the filter BU manages.
                        newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA, STOCKROOMSSERVICINGBU SRSBU, STOCKROOM SR" +
                                " WHERE CA.CUSTOMER_ID = ? and CA.PROCESSBUSINESSUNIT_ID = SRSBU.BUSINESSUNIT_ID" +
                                " and SRSBU.STOCKROOM_ID = SR.STOCKROOM_ID AND SR.MANAGEDBYBU_ID = ? ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterForBUID);
                        rs2 = pstmt2.executeQuery();
                        if (!rs2.next() && filterForBUID != defaultBUID) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer47");
                        }
                    }

                    // Unlike the checks around it, this one makes no exception for the default
                    // business unit.
                    if (selectBUSSINESSUNIT_ID_PorI) {
                        newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and  (CA.PROCESSBUSINESSUNIT_ID = ? or CA.INVOICEBUSINESSUNIT_ID = ?) ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterForBUID);
                        pstmt2.setLong(3, filterForBUID);
                        rs2 = pstmt2.executeQuery();
                        if (!rs2.next()) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer2");
                        }
                    }
                    // The processing BU must match, unless the filter BU is the default one.
                    if (selectBUSSINESSUNIT_ID_DorP) {
                        newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = ?";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterForBUID);
                        rs2 = pstmt2.executeQuery();
                        if (!rs2.next() && filterForBUID != defaultBUID) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer40");
                        }
                    }
                    // This applies the processing-BU test, then additionally requires the
                    // session's plant department.
                    if (selectBUSSINESSUNIT_ID_DorPandPD) {
                        newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = ?";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterForBUID);
                        rs2 = pstmt2.executeQuery();
                        if (!rs2.next() && filterForBUID != defaultBUID) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer40");
                        }

                        newSql = "SELECT C.PLANTDEPARTMENT_ID FROM CUSTOMER C WHERE C.CUSTOMER_ID = ?";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        rs2 = pstmt2.executeQuery();
                        rs2.next();
                        // The customer's plant department must equal the current plant department
                        // of the session.
                        if (rs2.getLong(1) != getSession().getCurrentPlantDepartmentID())
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer401");
                    }
                    // The processing BU must lie in the filter plant, unless that plant is the
                    // plant of the default BU.
                    if (selectPLANT_ID_DorP) {
                        newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA, BUSINESSUNIT bu WHERE CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and bu.PLANT_ID = ? ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterForPlantID);
                        rs2 = pstmt2.executeQuery();
                        if (!rs2.next() && filterForPlantID != defaultBUPlantID) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer45");
                        }
                    }
                    if (selectPLANT_ID_Default) {
                        newSql = "SELECT CUSTOMER_ID FROM CUSTOMER C, BUSINESSUNIT BU WHERE C.CUSTOMER_ID = ?  " +
                                " AND C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID AND BU.PLANT_ID = ? ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterForDefBUofPlantID);
                        rs2 = pstmt2.executeQuery();
                        if (!rs2.next() && filterForPlantID != defaultBUPlantID) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer49");
                        }
                    }
                    // The invoicing BU must match, unless the filter BU is the default one.
                    if (selectBUSSINESSUNIT_ID_DorI) {
                        newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and CA.INVOICEBUSINESSUNIT_ID = ? ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterForBUID);
                        rs2 = pstmt2.executeQuery();
                        if (!rs2.next() && filterForBUID != defaultBUID) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer41");
                        }
                    }
                    // A true filter needs a residential-settings row, and a false filter needs its
                    // absence.
                    if (filterForPWB != null) {
                        newSql = "SELECT CUSTOMER_ID FROM CUSTOMERRESIDENTIALSETTINGS WHERE CUSTOMER_ID = ? ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        rs2 = pstmt2.executeQuery();
                        boolean hasOneRecord = rs2.next();
                        if (filterForPWB.booleanValue() && !hasOneRecord)
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer43");
                        else if (!filterForPWB.booleanValue() && hasOneRecord)
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer44");
                    }
                    if (filterForPWBScannedOut != null) {
                        newSql = "SELECT OUTREGISTRATION FROM CUSTOMERRESIDENTIALSETTINGS WHERE CUSTOMER_ID = ? ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        rs2 = pstmt2.executeQuery();
                        boolean hasOneRecord = rs2.next();
                        // A customer without a residential-settings row adds nothing here. Only
                        // the wanted values 1 and 0 have texts.
                        if (hasOneRecord && filterForPWBScannedOut.intValue() != rs2.getInt(1)) {
                            if (filterForPWBScannedOut.intValue() == 1)
                                errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer53");
                            else if (filterForPWBScannedOut.intValue() == 0)
                                errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer54");
                        }
                    }
                    
                  
                    // At least one weighing category marked for soiled weight is required. Count
                    // zero, or no row, adds the message.
                    if (haveSoilWCateg) {
                        newSql = "SELECT count(1) from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = ? and WCPC.WEIGHTSOILED = 'Y'";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        rs2 = pstmt2.executeQuery();
                        int count = 0;
                        if (rs2.next()) {
                            count = rs2.getInt(1);
                        }
                        if (count == 0) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerSWC");
                        }
                    }

                    // This is the clean-weight counterpart of the soiled check above.
                    if (haveCleanWCateg) {
                        newSql = "SELECT count(*) from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = ? and WCPC.WEIGHTCLEAN = 'Y'";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        rs2 = pstmt2.executeQuery();
                        int count = 0;
                        if (rs2.next()) {
                            count = rs2.getInt(1);
                        }
                        if (count == 0) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerCWC");
                        }
                    }
                    // Both ids must be above zero. The size may be the one asked for or the id
                    // returned by getSizeStarID, and the row must be active at the database time.
                    if (filterForRelatedPLPCProductID > 0 && filterForRelatedPLPCSizeID > 0) {
                        newSql = "SELECT count(*) FROM PRODUCTLISTPERCUSTOMER PLPC" +
                                "      WHERE PLPC.CUSTOMER_ID = ?" +
                                "      AND PLPC.PRODUCT_ID = ?" +
                                "      AND (PLPC.SIZEDEFINITION_ID = ? OR PLPC.SIZEDEFINITION_ID = ?)" +
                                "      AND PLPC.DATEACTIVE <= SYSDATE" +
                                "      AND PLPC.DATEINACTIVE > SYSDATE" +
                                (filterForPLPCCustomerRelated ? " AND PLPC.CUSTOMERRELATED = 'Y'" : "");
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterForRelatedPLPCProductID);
                        pstmt2.setLong(3, filterForRelatedPLPCSizeID);
                        pstmt2.setLong(4, pdSizeDefinition.getSizeStarID());
                        // The previous result set is closed before the new query runs.
                        if (rs2 != null)
                            rs2.close();
                        rs2 = pstmt2.executeQuery();
                        int count = 0;
                        if (rs2.next()) {
                            count = rs2.getInt(1);
                        }
                        if (count == 0) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerRelatedPLPC");
                        }
                    }

                    if (isFilterForCommonCust) {
                        // With operator 13 the customer must have no common customer. The message
                        // shows that customer's number, or -1 if the number lookup finds nothing.
                        if (filterOpForCommonCust == 13) {
                            if (foundValue != null) {
                                newSql = "select c.customernumber from customer c where c.customer_id = ? ";
                                long ccNr = -1L;
                                if (pstmt2 != null) {
                                    pstmt2.close();
                                }
                                pstmt2 = con.prepareStatement(newSql);
                                pstmt2.setLong(1, foundValue);
                                rs2 = pstmt2.executeQuery();
                                if (rs2.next()) {
                                    ccNr = rs2.getLong(1);
                                }
                                errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerCommon42") + " " + ccNr;
                            }
                        } else if (filterOpForCommonCust == 14) {
                            if (foundValue == null)
                                errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerCommon43");
                        } else
                            errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") + " COMMONCUSTOMER_ID. " +
                                    getResourceBundle().getString("msgPDCustomer37") + " " + foundValue + ", " +
                                    getResourceBundle().getString("msgPDCustomer38") + " " + filterValue;

                    }

                    if (isFilterForEDIFAKTOIO) {
                        newSql = "SELECT CUSTOMERBILLINGINFO.CUSTOMER_ID" +
                                "   FROM CUSTOMERBILLINGINFO, CUSTOMER payByCust, CUSTOMERBILLINGINFO cbi" +
                                "  WHERE CUSTOMERBILLINGINFO.PAYBYCUSTOMER_LINK_ID = payByCust.CUSTOMER_id" +
                                " AND cbi.CUSTOMER_id = payByCust.CUSTOMER_id " +
                                " AND " +
                                "       cbi.sendinvoiceby = 3" +
                                " and CUSTOMERBILLINGINFO.CUSTOMER_ID = ? ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        rs2 = pstmt2.executeQuery();
                        boolean foundEDIForPayBy = false;
                        if (rs2.next() && rs2.getLong(1) == customerID && !rs.wasNull()) {
                            foundEDIForPayBy = true;
                        }

                        // This check passes when the customer itself has sendinvoiceby 3, or when
                        // its pay-by customer does.
                        if ((sendInvoiceBy != 3L) && foundEDIForPayBy == false)
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerEDI");
                    }

                    if (filterForRemitIdentification != null) {
                        // This count is made per business unit of the session, not per customer.
                        // The message is added when no bill-to customer there has the given remit
                        // identification.
                        long bu_ID = getSession().getCurrentBusinessUnit().getID();
                        newSql = " select count(distinct(a.billtocustomer_link_id)) " +
                                "  from artransaction a" +
                                " where a.businessunit_id = ?" +
                                " and a.remitidentification = ? ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }

                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, bu_ID);
                        pstmt2.setString(2, filterForRemitIdentification);
                        rs2 = pstmt2.executeQuery();

                        boolean noReceivalCustomerForBU_ID = false;
                        if (rs2.next() && rs2.getLong(1) == 0 && !rs.wasNull()) {
                            noReceivalCustomerForBU_ID = true;
                        }

                        if (noReceivalCustomerForBU_ID) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerRemitIdentification");
                        }
                    }
                    if (filterForReferenceNoPayByOrBillToCust != null) {
                        long systemUser_ID = getSession().getSysUserProfile().getID();
                        // The system user id is a long concatenated into the text, three times
                        // over.
                        newSql = " select count(distinct(nvl(VPAYBY.CUSTOMER_ID ,a.billtocustomer_link_id)))\n"
                                + "  from artransaction a\n"
                                + "  LEFT OUTER JOIN((INVOICEHEADER H\n"
                                + "  LEFT OUTER JOIN (SELECT IEX.INVOICEHEADER_ID,\n"
                                + "                          PB.CUSTOMER_ID,\n"
                                + "                          PB.DEFAULTBUSINESSUNIT_ID\n"
                                + "                     FROM INVOICEHEADEREXTRAINFO IEX, CUSTOMER PB\n"
                                + "                    WHERE IEX.PAYBYCUSTOMER_LINK_ID = PB.CUSTOMER_ID\n"
                                + "                      AND PB.Defaultbusinessunit_Id IN (SELECT BUPUG.BUSINESSUNIT_ID\n"
                                + "                                    FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n"
                                + "                                         USERGROUP                 UG,\n"
                                + "                                         SYSTEMUSER                SU\n"
                                + "                                   WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n"
                                + "                                     AND SU.USERGROUP_ID = UG.USERGROUP_ID\n"
                                + "                                     AND SU.SYSTEMUSER_ID = " + systemUser_ID + " )) VPAYBY ON VPAYBY.INVOICEHEADER_ID =\n"
                                + "                                                                     H.INVOICEHEADER_ID)) ON A.INVOICEHEADER_ID = H.INVOICEHEADER_ID\n"
                                + " where (  (select billTo.Defaultbusinessunit_Id\n"
                                + "            from customer billTo\n"
                                + "            where billTo.Customer_Id = a.billtocustomer_link_id) IN (SELECT BUPUG.BUSINESSUNIT_ID\n"
                                + "                                    FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n"
                                + "                                         USERGROUP                 UG,\n"
                                + "                                         SYSTEMUSER                SU\n"
                                + "                                   WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n"
                                + "                                     AND SU.USERGROUP_ID = UG.USERGROUP_ID\n"
                                + "                                     AND SU.SYSTEMUSER_ID = " + systemUser_ID + " ) \n"
                                + "        OR VPAYBY.Defaultbusinessunit_Id IN (SELECT BUPUG.BUSINESSUNIT_ID\n"
                                + "                                    FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n"
                                + "                                         USERGROUP                 UG,\n"
                                + "                                         SYSTEMUSER                SU\n"
                                + "                                   WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n"
                                + "                                     AND SU.USERGROUP_ID = UG.USERGROUP_ID\n"
                                + "                                     AND SU.SYSTEMUSER_ID = " + systemUser_ID + " ) )\n"
                                + "   and a.remitidentification = ? ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        // the user id is part of the statement text; the only placeholder is the reference number
                        pstmt2.setString(1, filterForReferenceNoPayByOrBillToCust);
                        rs2 = pstmt2.executeQuery();

                        boolean noReceivalCustomerReferenceNobyCustomer = false;
                        if (rs2.next() && rs2.getLong(1) == 0 && !rs.wasNull()) {
                            noReceivalCustomerReferenceNobyCustomer = true;
                        }

                        if (noReceivalCustomerReferenceNobyCustomer) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerRemitIdentification");
                        }
                    }

                    if (isFilterForInvoiceFrequencyPerAcitvity) {
                        newSql = "select C.CUSTOMER_ID, C.SPLITINVOICESPERACTIVITY, C.INVOICEFREQUENCY_ID, IFQ.INVOICEFREQUENCYNUMBER \n" +
                                "from CUSTOMER C, INVOICEFREQUENCY IFQ \n" +
                                "WHERE C.CUSTOMER_ID = ? \n" +
                                "      AND IFQ.INVOICEFREQUENCY_ID = C.INVOICEFREQUENCY_ID ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        rs2 = pstmt2.executeQuery();
                        // When the customer has an invoice frequency, a line is always added. With
                        // split invoices per activity it shows the requested frequency number, and
                        // otherwise the customer's own. The inner join gives no row when the
                        // customer has no frequency.
                        if (rs2.next()) {
                            boolean isSplitInvoice = "Y".equalsIgnoreCase(rs2.getString(2));
                            String errStmnt = "msgPDCustomerInvoiceFrequencyPerAcitvity1";
                            String errSplit = "";
                            if (isSplitInvoice) {
                                errStmnt = "msgPDCustomerInvoiceFrequencyPerAcitvity2";
                                errSplit = getResourceBundle().getString(errStmnt) + " " + invFreqNrForInvoiceFrequencyPerAcitvity;
                            } else {
                                errSplit = getResourceBundle().getString(errStmnt) + " " + rs2.getLong(4);
                            }
                            errorMsg += "\n - " + errSplit;
                        }
                    }

                    // This mirrors the garment filter added to the main query, so that a customer
                    // with no merchandise-type-2 delivery day is named as the cause.
                    if (!sqlFiltersOnCustDelDays.trim().equals("")) {
                        newSql = " SELECT CUSTOMER_ID" +
                                "   FROM CUSTOMERDELIVERYDAY" +
                                "  WHERE CUSTOMER_ID = ? " +
                                "and TYPEOFMERCHADISE = 2";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        rs2 = pstmt2.executeQuery();
                        boolean foundGarmentDeliveryDays = false;
                        if (rs2.next() && rs2.getLong(1) == customerID && !rs.wasNull()) {
                            foundGarmentDeliveryDays = true;
                        }
                        if (!foundGarmentDeliveryDays)
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerGarmDelDays");
                    }

                    if (selectFutureDate) {
                        // A row here means the customer is not active on futureDate. A customer
                        // counts as future-active if it is active and either covers the date or
                        // starts on or after it. For example, active from 01-05 to 31-12 with a
                        // date of 15-06 is not returned, and the same customer with ACTIVE = 'N'
                        // is returned.
                        newSql = " SELECT CUSTOMER_ID" +
                                "   FROM CUSTOMER" +
                                "  WHERE CUSTOMER_ID = ? " +
                                "AND  " +
                                "NOT ((CUSTOMER.ACTIVE = 'Y' AND CUSTOMER.DATEACTIVE <= ?" +
                                " AND CUSTOMER.DATEINACTIVE >= ?)" +
                                "    OR   " +
                                " (CUSTOMER.ACTIVE = 'Y' AND CUSTOMER.DATEACTIVE >= ?" +
                                " ))  ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setDate(2, futureDate);
                        pstmt2.setDate(3, futureDate);
                        pstmt2.setDate(4, futureDate);
                        rs2 = pstmt2.executeQuery();
                        if (rs2.next())
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerNotFutureActive") + " " + futureDate + "!";
                    }

                    if (selectBUSSINESSUNIT_ID_AndNotCA) {
                        newSql = "select 1 from customeractivities ca where ca.customer_id = ? ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        rs2 = pstmt2.executeQuery();
                        boolean existsCA = rs2.next();
                        // With no activities at all, only the default business unit is accepted.
                        // Once activities exist, one of them must be invoiced by the filter BU.
                        if (!existsCA) {
                            if (filterForBUID != defaultBUID)
                                errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer48");
                        } else {
                            // search if exists CA for specified BU
                            newSql = "select 1 from customeractivities ca where ca.customer_id = ? and " +
                                    " ca.invoicebusinessunit_id = ?";
                            if (pstmt2 != null) {
                                pstmt2.close();
                            }
                            pstmt2 = con.prepareStatement(newSql);
                            pstmt2.setLong(1, customerID);
                            pstmt2.setLong(2, filterForBUID);
                            rs2 = pstmt2.executeQuery();
                            existsCA = rs2.next();
                            if (!existsCA)
                                errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer48");
                        }
                    }

                    // Filters on the internal processing BU run only for ids above zero. The -1
                    // default skips them.
                    if (filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU > 0) {
                        newSql = "select 1 from customeractivities ca where ca.customer_id = ? and " +
                                " ca.internalprocessingbu_id = ?";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU);
                        rs2 = pstmt2.executeQuery();
                        boolean existsCA = rs2.next();
                        if (!existsCA)
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer55");
                    }

                    if (filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0) {
                        newSql = "select 1 from customeractivities ca where ca.customer_id = ? and " +
                                "(ca.INTERNALPROCESSINGBU_ID = ? or ca.PROCESSBUSINESSUNIT_ID = ? or ca.INVOICEBUSINESSUNIT_ID = ?)";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
                        pstmt2.setLong(3, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
                        pstmt2.setLong(4, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
                        rs2 = pstmt2.executeQuery();
                        boolean existsCA = rs2.next();
                        if (!existsCA)
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer223");
                    }

                    if (filterForDefaultOrProcessingOrInvoicingBusinessUnitId > 0) {
                        newSql = "select 1 from customeractivities ca where ca.customer_id = ? and " +
                                "(ca.PROCESSBUSINESSUNIT_ID = ? or ca.INVOICEBUSINESSUNIT_ID = ?)";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterForDefaultOrProcessingOrInvoicingBusinessUnitId);
                        pstmt2.setLong(3, filterForDefaultOrProcessingOrInvoicingBusinessUnitId);
                        rs2 = pstmt2.executeQuery();
                        boolean existsCA = rs2.next();
                        if (!existsCA)
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer223");
                    }

                    if (filterCUST_ACTIVITIES_INTERNAL_PROCESS > 0) {
                        newSql = "select 1 from customeractivities ca where ca.customer_id = ? and " +
                                " ca.internalprocessingbu_id = ?";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterCUST_ACTIVITIES_INTERNAL_PROCESS);
                        rs2 = pstmt2.executeQuery();
                        boolean existsCA = rs2.next();
                        if (!existsCA)
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer56");

                        // When both a processed-BU filter and an internal-processing filter are
                        // given, and the customer has activities with each BU, any activity that
                        // differs in either BU is reported.
                        if (filterByCustActivitiesProcessBu > 0) {
                            newSql = "select 1 from customeractivities ca where ca.customer_id = ? and " +
                                    "(ca.processbusinessunit_id <> ? or ca.internalprocessingbu_id <> ?)";
                            newSql += "\n and exists (select 2 from customeractivities ca2 where ca2.customer_id = ca.customer_id and " +
                                    "ca2.processbusinessunit_id = ?)";
                            newSql += "\n and exists (select 2 from customeractivities ca2 where ca2.customer_id = ca.customer_id and " +
                                    "ca2.internalprocessingbu_id = ?)";
                            if (pstmt2 != null) {
                                pstmt2.close();
                            }
                            pstmt2 = con.prepareStatement(newSql);
                            pstmt2.setLong(1, customerID);
                            pstmt2.setLong(2, filterByCustActivitiesProcessBu);
                            pstmt2.setLong(3, filterCUST_ACTIVITIES_INTERNAL_PROCESS);
                            pstmt2.setLong(4, filterByCustActivitiesProcessBu);
                            pstmt2.setLong(5, filterCUST_ACTIVITIES_INTERNAL_PROCESS);
                            rs2 = pstmt2.executeQuery();
                            existsCA = rs2.next();
                            if (existsCA) // if found, means that we have mismatch for customer in the other bu
                                errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer58");
                        }
                    }
                    if (filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE > 0) {
                        newSql = "select 1 from customeractivities ca where ca.customer_id = ? and " +
                                " ca.internalprocessingbu_id = ?";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE);
                        rs2 = pstmt2.executeQuery();
                        boolean existsCA = rs2.next();
                        if (!existsCA)
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer56");
                    }

                    if (filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU > 0) {
                        newSql = "select 1 from customeractivities ca where ca.customer_id = ? and " +
                                " ( ca.internalprocessingbu_id = ? " +
                                " or ca.PROCESSBUSINESSUNIT_ID = ? ) ";

                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        pstmt2.setLong(2, filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU);
                        pstmt2.setLong(3, filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU);
                        rs2 = pstmt2.executeQuery();
                        boolean existsCA = rs2.next();
                        if (!existsCA)
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer55");
                    }

                    // The customer needs a route stop on a route for the given driving day.
                    if (filterForDeliveryDayID > 0) {
                        newSql = "SELECT 1\n" +
                                "  FROM ROUTESTOP RS, ROUTE R\n" +
                                " WHERE RS.ROUTE_ID = R.ROUTE_ID\n" +
                                "   AND R.DRIVINGDAY_ID = ? \n"
                                + "   AND RS.CUSTOMER_ID = ? ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, filterForDeliveryDayID);
                        pstmt2.setLong(2, customerID);
                        rs2 = pstmt2.executeQuery();
                        boolean existRouteStop = rs2.next();
                        if (!existRouteStop) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer59");
                        }
                    }
                    // The same test as above, keyed on the packing day of the route.
                    if (filterForPackingDayID > 0) {
                        newSql = "SELECT 1\n" +
                                "  FROM ROUTESTOP RS, ROUTE R\n" +
                                " WHERE RS.ROUTE_ID = R.ROUTE_ID\n" +
                                "   AND R.PACKINGDAY_ID = ? \n"
                                + "   AND RS.CUSTOMER_ID = ? ";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, filterForPackingDayID);
                        pstmt2.setLong(2, customerID);
                        rs2 = pstmt2.executeQuery();
                        boolean existRouteStop = rs2.next();
                        if (!existRouteStop) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer60");
                        }
                    }

                    // The default of -999 marks "not requested", so -1 is accepted as a real
                    // filter value. With internal calculation, -1 adds no BU condition. Without
                    // it, the value, -1 included, is bound to ORBUSINESSUNIT_ID.
                    if (filterForORDeliveryBU >= -1) {
                        newSql = "SELECT 1\n" +
                                "  FROM CUSTOMERACTIVITIES CA, ORDELIVERBUSINESSUNIT OD\n" +
                                " WHERE CA.CUSTOMER_ID = ?\n" +
                                "   AND CA.PROCESSBUSINESSUNIT_ID = OD.DELIVERTOBUSINESSUNIT_ID\n";

                        if (hasInternalCalc) {
                            newSql += "   AND CA.INTERNALPROCESSINGBU_ID = OD.ORBUSINESSUNIT_ID\n";
                        } else
                            newSql += " AND OD.ORBUSINESSUNIT_ID = ? ";

                        if (filterForORDeliveryBU > -1 && hasInternalCalc) {
                            newSql += "  AND CA.Internalprocessingbu_Id = ? ";
                        }
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        // The binding order must follow the same two conditions that built the
                        // text above. Otherwise the parameter count and the placeholders diverge.
                        int index = 1;
                        pstmt2.setLong(index++, customerID);
                        if (!hasInternalCalc) {
                            pstmt2.setLong(index++, filterForORDeliveryBU);
                        }
                        if (filterForORDeliveryBU > -1 && hasInternalCalc)
                            pstmt2.setLong(index++, filterForORDeliveryBU);
                        rs2 = pstmt2.executeQuery();
                        boolean existCustomerORDelBU = rs2.next();
                        if (!existCustomerORDelBU) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgExistCustomerORDelBU");
                        }
                    }

                    if (filterForORProcessingBU > -1) {
                        newSql = "SELECT 1\n" +
                                "  FROM CUSTOMERACTIVITIES CA, ORDELIVERBUSINESSUNIT OD\n" +
                                " WHERE CA.CUSTOMER_ID = ?\n" +
                                "   AND CA.PROCESSBUSINESSUNIT_ID = OD.DELIVERTOBUSINESSUNIT_ID\n";

                        if (hasInternalCalc) {
                            newSql += "   AND CA.INTERNALPROCESSINGBU_ID = OD.ORBUSINESSUNIT_ID\n";
                        } else
                            newSql += " AND OD.ORBUSINESSUNIT_ID = ? ";

                        if (filterForORProcessingBU > -1 && hasInternalCalc) {
                            newSql += "  AND CA.PROCESSBUSINESSUNIT_ID = ? ";
                        }
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        int index = 1;
                        pstmt2.setLong(index++, customerID);
                        if (!hasInternalCalc) {
                            pstmt2.setLong(index++, filterForORProcessingBU);
                        }
                        if (filterForORProcessingBU > -1 && hasInternalCalc)
                            pstmt2.setLong(index++, filterForORProcessingBU);
                        rs2 = pstmt2.executeQuery();
                        boolean existCustomerORDelBU = rs2.next();
                        if (!existCustomerORDelBU) {
                            errorMsg += "\n - " + getResourceBundle().getString("msgExistCustomerORProcBU");
                        }
                    }

                    // Either a clean category with reference weighing or a soiled category with
                    // soiled reference weighing is enough.
                    if (filterForReferenceWeighingSoilOrClean) {
                        newSql = "SELECT 1 " +
                                "  from WEIGHINGCATEGPERCUSTOMER WCPC" +
                                " where WCPC.CUSTOMER_ID = ? " +
                                "   and ((WCPC.WEIGHTCLEAN = 'Y' and " +
                                "WCPC.REFERENCEWEIGHING = 'Y') or " +
                                "       (WCPC.WEIGHTSOILED = 'Y' and " +
                                "WCPC.REFERENCEWEIGHINGSOIL = 'Y'))";
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                        pstmt2 = con.prepareStatement(newSql);
                        pstmt2.setLong(1, customerID);
                        rs2 = pstmt2.executeQuery();
                        boolean hasWCPC = rs2.next();
                        if (!hasWCPC)
                            errorMsg += "\n - " + getResourceBundle().getString("msgNoReferenceWeighing");
                    }

                    if (allowedGarmentInsurances != null && !allowedGarmentInsurances.isEmpty()) {
                        // contains(0) boxes the zero as an Integer, so a Long zero in the list
                        // does not count. When zero is not allowed, a customer whose insurance is
                        // 0 is reported.
                        if (allowedGarmentInsurances.contains(0) == false) { // if not able to return the 0, then we look if it has 0 here
                            newSql = "select 1\n" +
                                    "  from CUSTOMER C\n" +
                                    " where C.CUSTOMER_ID = ?\n" +
                                    "   and C.GARMENTINSURANCE = 0";
                            if (pstmt2 != null) {
                                pstmt2.close();
                            }
                            pstmt2 = con.prepareStatement(newSql);
                            pstmt2.setLong(1, customerID);
                            rs2 = pstmt2.executeQuery();
                            if (rs2.next()) {
                                errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer62");
                            }
                        }
                    }

                } else
                    errorMsg = "\n - " + getResourceBundle().getString("msgPDCustomer16");
                // The warning is thrown even when no cause was collected. It is raised inside this
                // try, so the generic catch below takes it and the caller receives null, not an
                // empty list.
                throw new WarningException(errorMsg, "");
            }
        } catch (ProcessCancelledException pce) {
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Any failure returns null after it has been passed to the handler. This covers SQL
            // errors, a cast error on a condition value, and the diagnostic warning from the
            // customer-number check. Callers have to tell null apart from an empty list.
            return null;
        } finally {
            // The cleanup runs on every path, including the early return of a count and the error
            // paths, so the progress bar is always ended. pstmt1 is closed only under
            // alsoNotExisting because it is prepared only in that case.
            try {
                DbUtils.close(rs, pstmt);
                if (alsoNotExisting && pstmt1 != null)
                    pstmt1.close();
                if (rs2 != null) {
                    rs2.close();
                }
                if (pstmt2 != null) {
                    pstmt2.close();
                }
                if (proxyPL != null)
                    proxyPL.endProcess(getSession());
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return dataArray;
    }
}
