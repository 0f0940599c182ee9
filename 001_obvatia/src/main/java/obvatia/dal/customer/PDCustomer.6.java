package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * Spring repository that writes Customer rows through the shared PersistenceDelegate base;
 * booleans are stored as "Y"/"N" strings and absent references as SQL NULL.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    /*
     * Updates an existing customer and its linked customer record.
     */
    @Override
    public void store(Connection conn, PreparedStatement stmt, Customer customer, long sysUserID) throws Exception {
        int rows;
        int i;
        // Parameters are bound strictly by position, so the order here must match the column order
        // of the UPDATE the caller prepared on stmt. Adding, removing or reordering a field shifts
        // every later index. The final parameter is the customer ID for the WHERE clause.
        i = 1;
        stmt.setLong(i++, customer.getNumber());
        stmt.setString(i++, customer.getName());
        stmt.setString(i++, customer.getPhoneNo());
        stmt.setString(i++, customer.getLegalName());
        stmt.setString(i++, customer.getFaxNo());
        stmt.setString(i++, customer.getEMail());
        stmt.setDate(i++, customer.getDateActive());
        stmt.setDate(i++, customer.getDateInactive());
        stmt.setString(i++, (customer.isActive()) ? "Y" : "N");
        stmt.setString(i++, customer.getRemark());
        stmt.setString(i++, customer.getSicCode());
        stmt.setString(i++, customer.getSearchName());
        stmt.setString(i++, customer.getLegacyCustomerNumber());
        stmt.setString(i++, (customer.isOccupancyFromStockCount()) ? "Y" : "N");
        // Debtor, default BU, market segment, sales area, currency, country, language, both
        // addresses, communication method, delivery note layout, invoice layout, invoice frequency
        // and default invoice BU are bound without a null check, so each must be set before
        // storing.
        stmt.setLong(i++, customer.getDebtor().getID());
        stmt.setLong(i++, customer.getDefaultBU().getID());
        // A missing master account is replaced on the customer object itself with one built from
        // the customer's own ID. The caller sees this change afterwards, and relation type 3 below
        // relies on it being non-null.
        if (customer.getMasterAccount() == null) {
            customer.setMasterAccount(new MasterAccount(customer.getID()));
        }
        stmt.setLong(i++, customer.getMasterAccount().getID());
        stmt.setInt(i++, customer.getUseMasterAccount());
        stmt.setLong(i++, customer.getMarketSegment().getID());
        stmt.setLong(i++, customer.getSalesArea().getID());
        stmt.setLong(i++, customer.getCurrency().getID());
        stmt.setLong(i++, customer.getCountry().getID());
        stmt.setLong(i++, customer.getLanguage().getID());
        stmt.setLong(i++, customer.getVisitAddress().getID());
        stmt.setLong(i++, customer.getMailAddress().getID());
        stmt.setLong(i++, customer.getCommunicationMethod().getID());
        stmt.setString(i++, (customer.isSoilCount()) ? "Y" : "N");
        stmt.setLong(i++, customer.getDeliveryNoteLayout().getID());
        if (customer.getConsignmentNoteLayout() == null) {
            // Optional references are bound as NUMERIC NULL so the column is cleared rather than
            // left at its old value.
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getConsignmentNoteLayout().getID());
        }
        stmt.setInt(i++, customer.getConsignmentNoteLevel());
        stmt.setString(i++, (customer.isInternetOrdering()) ? "Y" : "N");
        stmt.setString(i++, (customer.isImportOccupancyHHT()) ? "Y" : "N");
        stmt.setInt(i++, customer.getReturnLinen());
        stmt.setInt(i++, customer.getReturnGarments());
        stmt.setString(i++, (customer.isCodeGarmentsUniquely()) ? "Y" : "N");
        stmt.setShort(i++, customer.getDaysNoPrepCharge());
        stmt.setInt(i++, customer.getChargeRepairs());
        stmt.setInt(i++, customer.getGarmentRentSpecification());
        stmt.setString(i++, (customer.isSwingSuitDelivery()) ? "Y" : "N");
        stmt.setString(i++, (customer.isUsesGarmentDispenser()) ? "Y" : "N");
        stmt.setString(i++, (customer.isLockerManagement()) ? "Y" : "N");
        if (customer.getFirstDaysGrade() != null) {
            stmt.setLong(i++, customer.getFirstDaysGrade().getID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        stmt.setShort(i++, customer.getDaysSpecialGrade());
        if (customer.getFirstIssueGrade() != null) {
            stmt.setLong(i++, customer.getFirstIssueGrade().getID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        if (customer.getQualityGrade() != null) {
            stmt.setLong(i++, customer.getQualityGrade().getID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        if (customer.getServiceTeam() != null) {
            stmt.setLong(i++, customer.getServiceTeam().getID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        stmt.setLong(i++, customer.getStandardQtyDefinition());
        stmt.setString(i++, (customer.isCorrectShortages()) ? "Y" : "N");
        stmt.setString(i++, (customer.isCorrectOverDeliveries()) ? "Y" : "N");
        stmt.setLong(i++, customer.getInvoiceLayout().getID());
        stmt.setInt(i++, customer.getInvoiceCopies());
        stmt.setDouble(i++, customer.getMinimumInvoiceAmount());
        stmt.setString(i++, customer.isTaxable() ? "Y" : "N");
        stmt.setInt(i++, customer.getPaymentMethod());
        stmt.setInt(i++, customer.getPaymentType());
        if (customer.getStates() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getStates().getID());
        }
        if (customer.getCountyTaxAuthority() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getCountyTaxAuthority().getID());
        }
        if (customer.getCityTaxAuthority() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getCityTaxAuthority().getID());
        }
        stmt.setString(i++, customer.getMarkingGarment());
        stmt.setLong(i++, customer.getInvoiceFrequency().getID());
        if (customer.getCodeLabelLayout() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getCodeLabelLayout().getID());
        }
        if (customer.getNameLabelLayout() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getNameLabelLayout().getID());
        }
        stmt.setString(i++, (customer.isAllowPrepChargePerTemplate() ? "Y" : "N"));
        stmt.setInt(i++, customer.getEmblemSpecification());
        stmt.setString(i++, (customer.isAllowNegativeStockCount() ? "Y" : "N"));
        stmt.setInt(i++, customer.getOutScanSort());
        stmt.setString(i++, (customer.isChargeWashFirstIssue() ? "Y" : "N"));
        stmt.setString(i++, (customer.isAllowAutomaticSales() ? "Y" : "N"));
        stmt.setInt(i++, customer.getCustomerRelated());
        stmt.setString(i++, (customer.isChargeResidualValue() ? "Y" : "N"));
        stmt.setInt(i++, customer.getRentPeriod());
        stmt.setInt(i++, customer.getSplitInvoices());
        stmt.setString(i++, customer.getVatNumber());
        if (customer.getChain() != null) {
            stmt.setLong(i++, customer.getChain().getID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        stmt.setLong(i++, sysUserID);
        // The change time comes from the application server clock, not the database clock.
        stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(i++, customer.getGarmentInsurance());
        if (customer.getInvoiceAddress() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getInvoiceAddress().getID());
        }
        stmt.setLong(i++, customer.getIlnNumber());
        stmt.setString(i++, (customer.isUsesBundles()) ? "Y" : "N");
        stmt.setString(i++, customer.getExtraname1());
        stmt.setString(i++, customer.getExtraname2());
        stmt.setInt(i++, customer.getScansOnDeliveryNote());
        stmt.setInt(i++, customer.getAssociationType());
        stmt.setString(i++, (customer.isDirectInvDeliveries()) ? "Y" : "N");
        stmt.setString(i++, (customer.isDirectInvCleanWeights()) ? "Y" : "N");
        stmt.setString(i++, (customer.isDirectInvSoilWeights()) ? "Y" : "N");
        stmt.setDouble(i++, customer.getDirectInvMinimumAmount());
        stmt.setString(i++, (customer.isUseCoverPage()) ? "Y" : "N");
        stmt.setString(i++, (customer.isBulkDelivery()) ? "Y" : "N");
        stmt.setInt(i++, customer.getOwnedContainer());
        stmt.setInt(i++, customer.getEdiMethod());
        stmt.setInt(i++, customer.getDelnoteForBulkputupItems());
        stmt.setInt(i++, customer.getInsurancePriceType());
        stmt.setString(i++, (customer.isPasserByCustomer()) ? "Y" : "N");
        if (customer.getMISTurnoverSegment() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getMISTurnoverSegment().getID());
        }
        stmt.setString(i++, (customer.isDepositStockAllowed() ? "Y" : "N"));
        stmt.setString(i++, (customer.isSeasonAutoflagAllowed() ? "Y" : "N"));
        stmt.setString(i++, (customer.isSignatureRequired() ? "Y" : "N"));
        stmt.setString(i++, (customer.isWeeklyMinInvAmount() ? "Y" : "N"));
        stmt.setString(i++, (customer.isOutscanconfirmwearerchng() ? "Y" : "N"));
        stmt.setString(i++, (customer.isFlatRatedTypeCharge() ? "Y" : "N"));
        stmt.setString(i++, (customer.isInscanBasedForecast() ? "Y" : "N"));
        stmt.setString(i++, customer.getLoadingProgram());
        stmt.setString(i++, (customer.isDirectInvSalesNotes() ? "Y" : "N"));
        stmt.setString(i++, (customer.isDeliveryNoteWithPrices() ? "Y" : "N"));
        stmt.setString(i++, (customer.isAutoLoadPacking() ? "Y" : "N"));
        stmt.setString(i++, (customer.isChargePreCharge() ? "Y" : "N"));
        stmt.setString(i++, (customer.isChargeRestockingFee() ? "Y" : "N"));
        stmt.setString(i++, (customer.isChargeStockCharge() ? "Y" : "N"));
        if (customer.getPlantDepartment() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getPlantDepartment().getID());
        }
        stmt.setString(i++, (customer.isChargeLossCharge() ? "Y" : "N"));
        if (customer.getNationalAccount() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getNationalAccount().getID());
        }
        stmt.setString(i++, customer.isAlternateSorting() ? "Y" : "N");
        stmt.setString(i++, customer.isInheritMAPriceList() ? "Y" : "N");
        stmt.setString(i++, customer.isRestrictOnMAProducts() ? "Y" : "N");
        if (customer.getLostDate() != null) {
            stmt.setDate(i++, customer.getLostDate());
        } else {
            // Optional dates use Types.DATE for NULL so the driver gets the column's type.
            stmt.setNull(i++, Types.DATE);
        }
        stmt.setLong(i++, customer.getContractWeeksLeft());
        stmt.setDouble(i++, customer.getLostRevenueAmount());
        stmt.setInt(i++, customer.getChargeRepairCog());
        stmt.setString(i++, (customer.isCompletnessCheckContainer() ? "Y" : "N"));
        stmt.setInt(i++, customer.getAllocationMethod());
        stmt.setString(i++, (customer.isCOGAllowedOnlyPLPC() ? "Y" : "N"));
        stmt.setInt(i++, customer.getStandardsBasedOn());
        stmt.setString(i++, customer.getCocNumber());
        stmt.setString(i++, customer.getPnNumber());
        if (customer.getServiceEmployee() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getServiceEmployee().getID());
        }
        if (customer.getCommonCustomer() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getCommonCustomer().getID());
        }
        stmt.setString(i++, customer.isBonusAgreement() ? "Y" : "N");
        if (customer.getAcquisitionCode() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getAcquisitionCode().getID());
        }
        if (customer.getCustomerRanking() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getCustomerRanking().getID());
        }
        stmt.setLong(i++, customer.getTdcCode());
        stmt.setInt(i++, customer.getSendInvoiceTo());
        stmt.setString(i++, (customer.isWearerGarmentsBudget() ? "Y" : "N"));
        stmt.setTimestamp(i++, customer.getExportDateFin());
        stmt.setString(i++, (customer.isAllowOtherContracts() ? "Y" : "N"));
        stmt.setString(i++, (customer.isAllowOtherPriceLists() ? "Y" : "N"));
        stmt.setInt(i++, customer.getMasterAccountRelation());
        stmt.setString(i++, customer.getPriceConcernCode());
        stmt.setString(i++, customer.getInvoiceCouplingCode());
        stmt.setString(i++, (customer.isSuppressPrintDelNote() ? "Y" : "N"));
        stmt.setString(i++, (customer.isSuppressPrintDelNoteBatch() ? "Y" : "N"));
        stmt.setInt(i++, customer.getCustomerType());
        if (customer.getOrderingStockRoom() != null) {
            stmt.setLong(i++, customer.getOrderingStockRoom().getID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        // Sold-to and bill-to values are written only when the server's company short name equals
        // CustomerCode.MAL's code, ignoring case. For any other company both columns are set to
        // NULL, even if the customer object carries values.
        if (CustomerCode.MAL.getCode().equalsIgnoreCase(((AppServer.getInstance()).getCompanyShortName()))) {
            stmt.setString(i++, customer.getSoldToCustomer());
            stmt.setString(i++, customer.getBillToCustomer());
        } else {
            stmt.setNull(i++, Types.CHAR);
            stmt.setNull(i++, Types.CHAR);
        }
        stmt.setDouble(i++, customer.getMinInvoiceAmountToBeReached());
        stmt.setString(i++, customer.isSplitInvoicesPerActivity() ? "Y" : "N");
        stmt.setInt(i++, customer.getContractPeriod());
        stmt.setInt(i++, customer.getProlongationPeriod());
        stmt.setInt(i++, customer.getCancelAdvancePeriod());
        stmt.setString(i++, customer.getTaxExemptCode());
        stmt.setInt(i++, customer.getContractUsage());
        if (customer.getSalesEmployee1() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getSalesEmployee1().getID());
        }
        if (customer.getSalesEmployee2() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getSalesEmployee2().getID());
        }
        stmt.setInt(i++, customer.getVariableServices());
        stmt.setString(i++, customer.isExportDelNoteInfo() ? "Y" : "N");
        stmt.setString(i++, customer.getCsvFileSeparator());
        stmt.setString(i++, customer.isChargeServiceCosts() ? "Y" : "N");
        stmt.setString(i++, customer.getLabelColor());
        stmt.setString(i++, customer.getCrmCustomerNumber());
        stmt.setString(i++, customer.isPrintTaxOnAppendix() ? "Y" : "N");
        stmt.setString(i++, customer.isMinInvoicePerSplitGroup() ? "Y" : "N");
        if (customer.getInternalBU() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getInternalBU().getID());
        }
        stmt.setInt(i++, customer.getPhasedDeliveryWO());
        stmt.setInt(i++, customer.getPhasedDeliverySalesNotes());
        stmt.setLong(i++, customer.getDefaultInvoiceBU().getID());
        if (customer.getConsignmentContactPerson() != null) {
            stmt.setLong(i++, customer.getConsignmentContactPerson().getID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        stmt.setString(i++, customer.isConsignmentnoteToEmail() ? "Y" : "N");
        stmt.setInt(i++, customer.getLinenOrderingMethod());
        stmt.setInt(i++, customer.getChargeLossForPoolItems());
        stmt.setString(i++, (customer.isInOutscanConfirmDept() ? "Y" : "N"));
        stmt.setString(i++, (customer.isDirectInvAllServices() ? "Y" : "N"));
        // -999 marks "no percentage" and becomes NULL. Any other value, including 0, is stored as
        // given.
        if (customer.getInternalCalcPercentageLog() == -999) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setDouble(i++, customer.getInternalCalcPercentageLog());
        }
        if (customer.getInternalCalcPercentageCog() == -999) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setDouble(i++, customer.getInternalCalcPercentageCog());
        }
        stmt.setByte(i++, customer.getPrintLoadOptimizerDocument());
        if (customer.getDeliveryTerm() != null) {
            stmt.setLong(i++, customer.getDeliveryTerm().getID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        stmt.setString(i++, (customer.isInformPriceUpdate() ? "Y" : "N"));
        stmt.setString(i++, (customer.isAllowPartialInvoicing() ? "Y" : "N"));
        stmt.setString(i++, (customer.isCleanReturnFreeOfCharge() ? "Y" : "N"));
        // -999 marks "no SIC code ID" and becomes NULL.
        if (customer.getSicCodeId() == -999) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, customer.getSicCodeId());
        }
        if (customer.getMainOrderCutOffDate() == null) {
            stmt.setNull(i++, Types.DATE);
        } else {
            stmt.setDate(i++, customer.getMainOrderCutOffDate());
        }
        if (customer.getMainOrderExpectedDeliveryDate() == null) {
            stmt.setNull(i++, Types.DATE);
        } else {
            stmt.setDate(i++, customer.getMainOrderExpectedDeliveryDate());
        }
        stmt.setString(i++, (customer.isRouteAssistantOnSiteSoilScan() ? "Y" : "N"));
        stmt.setString(i++, (customer.isTargetAccount() ? "Y" : "N"));
        stmt.setInt(i++, customer.getMainCustomerType());
        if (customer.getSortCustomer() != null) {
            stmt.setLong(i++, customer.getSortCustomer().getID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        stmt.setInt(i++, customer.getScrutinyExcludeCheckBags());
        stmt.setInt(i++, customer.getScrutinyExcludeCheckDV());
        stmt.setString(i++, customer.getCertificate());
        stmt.setDate(i++, customer.getCertifRecDate());
        stmt.setString(i++, customer.getEncryptedId());
        stmt.setString(i++, customer.isNotChargeOutstandingLoans() ? "Y" : "N");
        stmt.setInt(i++, customer.getGarmentBatchSorting());
        stmt.setString(i++, customer.isBoxDeliveryDocument() ? "Y" : "N");
        stmt.setByte(i++, customer.getAllowChargeReturnRent());
        stmt.setInt(i++, customer.getReturnRentWeeks());
        stmt.setByte(i++, customer.getAllowChargeMinRent());
        stmt.setInt(i++, customer.getMinRentWeeks());
        stmt.setInt(i++, customer.getChargeLossUniquePoolDays());
        if (customer.getLossGraceScheme() != null) {
            stmt.setLong(i++, customer.getLossGraceScheme().getID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        stmt.setInt(i++, customer.getLossChargeTrigger());
        stmt.setInt(i++, customer.getCgpSortDefinition());
        stmt.setByte(i++, customer.getCgpSeal());
        stmt.setByte(i++, customer.getCgpContainer());
        stmt.setInt(i++, customer.getPreWashForGarments());
        stmt.setInt(i++, customer.getBonusPaidTo());
        // Bonus-paid-to value 4 requires a bonus customer. Any other value stores NULL for it,
        // even when a bonus customer is set.
        if (customer.getBonusPaidTo() == 4) {
            stmt.setLong(i++, customer.getBonusCustomer().getID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        stmt.setString(i++, (customer.isBonusPayable() ? "Y" : "N"));
        stmt.setDouble(i++, customer.getBonus());
        stmt.setInt(i++, customer.getBonusInterval());
        stmt.setString(i++, customer.getBonusRemark());
        // Relation types 4 and 5 bind the other customer's ID into the slot that the switch below
        // fills for types 0 to 3.
        if (customer.getOtherCustomer() != null && (customer.getCustomerRelated() == 4 || customer.getCustomerRelated() == 5)) {
            stmt.setLong(i++, customer.getOtherCustomer().getID());
        }
        // Relation 0 means no related ID, 1 uses this customer's own ID, 2 the debtor's ID and 3
        // the master account's ID.
        switch (customer.getCustomerRelated()) {
            case 0:
                stmt.setNull(i++, Types.NUMERIC);
                break;
            case 1:
                stmt.setLong(i++, customer.getID());
                break;
            case 2:
                stmt.setLong(i++, customer.getDebtor().getID());
                break;
            case 3:
                stmt.setLong(i++, customer.getMasterAccount().getID());
                break;
        }
        if (customer.getSecondLanguage() != null) {
            stmt.setLong(i++, customer.getSecondLanguage().getID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        stmt.setDate(i++, customer.getInsuranceStartDate());
        stmt.setInt(i++, customer.getInvWearerBreakdown());
        if (customer.getEdiInfo() != null) {
            stmt.setLong(i++, customer.getEdiInfo().getID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        stmt.setString(i++, customer.getEdiValue1());
        stmt.setString(i++, customer.getEdiValue2());
        stmt.setString(i++, customer.getEdiValue3());
        stmt.setString(i++, customer.getEdiValue4());
        stmt.setString(i++, (customer.isDepreciationLossCharge() ? "Y" : "N"));
        stmt.setString(i++, (customer.isReceiveFromLaundryScan() ? "Y" : "N"));
        stmt.setString(i++, (customer.isSendToLaundryScan() ? "Y" : "N"));
        stmt.setInt(i++, customer.getRepairSpecifOnInvoice());
        stmt.setInt(i++, customer.getPoRequired());
        stmt.setString(i++, (customer.isShowReasonCodeOutscan() ? "Y" : "N"));
        stmt.setString(i++, (customer.isSuppressColDelNoteLinen() ? "Y" : "N"));
        stmt.setInt(i++, customer.getAllowRecalcPlannedData());
        stmt.setDouble(i++, customer.getSalesOrderDisc());
        stmt.setInt(i++, customer.getChargeAmortizedUniqueItems());
        stmt.setInt(i++, customer.getSubcontractor());

        if (customer.getSubcontractPartner() != null) {
            stmt.setLong(i++, customer.getSubcontractPartner().getID());
        }
        else {
            stmt.setNull(i++, Types.NUMERIC);
        }

        stmt.setString(i++, customer.iscNTUsageReportToEmail() ? "Y" : "N");

        // A contact person whose ID is 0 or negative is treated like no contact person and stored
        // as NULL.
        if ((customer.getcNTUsageReportContactPerson() != null) && (customer.getcNTUsageReportContactPerson().getID() > 0)) {
            stmt.setLong(i++, customer.getcNTUsageReportContactPerson().getID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        stmt.setInt(i++, customer.getLinenReduceFactor());
        stmt.setDouble(i++, customer.getContractCoefficient());
        stmt.setString(i++, customer.isUseContractCoefficient() ? "Y" : "N");
        stmt.setString(i++, customer.isReturnSameContainer() ? "Y" : "N");
        stmt.setString(i++, customer.isOwnBatch() ? "Y" : "N");
        stmt.setLong(i++, customer.getID());
        // Zero affected rows means no customer row matched the ID. This becomes an SQLException
        // with vendor code NO_DATA_FOUND, and customer_link is then left untouched.
        rows = stmt.executeUpdate();
        if (rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        } else {
            PreparedStatement stmtLink = null;
            try {
                // The link statement is prepared on stmt's own connection, so it runs in the same
                // session as the customer update. The language subquery therefore reads the
                // language_id just written for this customer.
                stmtLink = stmt.getConnection().prepareStatement(
                        "update customer_link set customernumber = ? , name = ? , "
                        + "\t\tlanguagecode = (select l.code from customer c, languages l"
                        + "                    where c.language_id = l.language_id and"
                        + "                           c.customer_id = ?), "
                        + "\t\tlegacycustomernumber = ?,    systemuser_id = ?, timestamp = ? where customer_id = ? ");
                // The link SQL has seven placeholders: customer number, name, customer ID for the
                // language lookup, legacy number, system user, timestamp, and customer ID for the
                // WHERE clause.
                storeLink(stmtLink, customer, sysUserID);
            } finally {
                // The link statement is closed even when binding or execution throws. stmt is not
                // closed here because the caller created it.
                if (stmtLink != null) {
                    stmtLink.close();
                }
            }
        }
    }

}
