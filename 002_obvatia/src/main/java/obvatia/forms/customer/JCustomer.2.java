package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.customer.AcquisitionCode;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Competitor;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.EDIInfo;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.Municipality;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.customer.WasteSite;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.product.MISTurnoverSegment;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.bl.scan.LossGraceScheme;
import obvatia.models.billing.CityCountyComboModel;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSUtil;
import java.awt.Color;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class JCustomer extends JCustomerAction implements ICustomerComponentNames {

	/**
     * Maps the screen values to the internal object. 
     */
    protected void mapScreenToObject(PersistentObject po) {

        if (po == null) {
            return;
        }

        Customer c = (Customer) po;

        if (contractCustDialog != null){
        }
        // Account nr
        if(srfCustomer.getText() != null && !srfCustomer.getText().equals("")
                && !srfCustomer.getText().equals(srfCustomer.getNotNullText())){
            long custNumber = (Long.parseLong(srfCustomer.getText()));
            c.setNumber(custNumber);

        c.setName(
                txtName.getText());
        c.setLegacyCustomerNumber(
                txtLegacyCode.getText());
        c.setLegalName(
                txtLegalName.getText()
        );

        
        // The debtor is rebuilt from the selected receivable account, copying only these fields,
        // rather than storing that Customer object directly.
        if (srfAccountReceivable.getSelectedCustomer()!=null){
            Customer account = (Customer)srfAccountReceivable.getSelectedCustomer();
            Debtor debtor = new Debtor(account.getID());
            debtor.setNumber(account.getNumber());
            debtor.setName(account.getName());
            debtor.setPaymentType(account.getPaymentType());
            debtor.setOwnedContainer(account.getOwnedContainer());
            debtor.setEdiMethod(account.getEdiMethod());
            debtor.setCustomerBillingInfo(account.getCustomerBillingInfo());
            debtor.setActive(account.isActive());
            debtor.setDateInactive(account.getDateInactive());
                    
            c.setDebtor(debtor);
        }
        c.setContractPeriod(contractPeriod);
        c.setProlongationPeriod(prolongationPeriod);
        c.setCancelAdvancePeriod(cancelAdvancePeriod);
        if(hasContractPO){
            c.setSubcontractor(cbSubcontractor.isSelected() ? 1 : 0);
            c.setSubcontractPartner((Competitor)cmbSubcontractPartner.getSelectedItem());
        }

        // BusinessUnit
        c.setDefaultBU((BusinessUnit)cmbDefaultBU.getSelectedItem());
        c.setDefaultInvoiceBU((BusinessUnit)cmbDefaultInvoiceBU.getSelectedItem());
        // Account administration
        c.setSearchName(
                txtSearchName.getText()
        );

        // Address
        Address mailAddress = null;
        mailAddress = (Address)c.getMailAddress();
        if(mailAddress == null) {
            mailAddress = new Address();
        }
        mailAddressPanel.mapPanelToObject(mailAddress);
        c.setMailAddress(mailAddress);
        c.setCountry((Country)cmbCountry.getSelectedItem());
        // The currency is first taken from the country default. The currency combo overrides it
        // further down, so the combo value wins when both are set.
        if (c.getCountry() != null){
           c.setCurrency(c.getCountry().getDefaultCurrency());
        }
        // contacts        
        c.setEMail(emailAddressPanel.getEmailAddress());
        
        // Without a phone-format list the raw text is always stored. With one, text that still
        // contains the mask leaves the stored phone number unchanged, while the fax branch clears
        // the fax to "".
        if (pfdList == null) {
            c.setPhoneNo(txtPhone.getText());
        } else if (!containsMask(txtPhone.getText())) {
            c.setPhoneNo(txtPhone.getText());
        }
        
        if (pfdList == null) {
            c.setFaxNo(txtFax.getText());
        } else if (!containsMask(txtFax.getText())){
            c.setFaxNo(txtFax.getText());
        } else {
            c.setFaxNo("");
        }
        
        // Properties
        c.setLanguage((Language)cmbLanguage.getSelectedItem());
        c.setCurrency((Currency)cmbCurrency.getSelectedItem());
        c.setMarketSegment((MarketSegment)cmbMarketSegment.getSelectedItem());
        c.setSalesArea((SalesArea)cmbSalesArea.getSelectedItem());
        c.setChain((Chain)cmbChain.getSelectedItem());
        c.setNationalAccount((NationalAccount)cmbNationalAccount.getSelectedItem());
        c.setServiceEmployee(srfServiceEmployee.getSelectedEmployee());
        // An empty CoC or PN number is stored as "0", never as an empty string.
        c.setCocNumber(txtCocNumber.getText() != null && !txtCocNumber.getText().equals("") ? txtCocNumber.getText() : "0");
        c.setPnNumber(txtPnNumber.getText() != null && !txtPnNumber.getText().equals("") ? txtPnNumber.getText() : "0");
        c.setCustomerRanking((CustomerRanking)cmbRanking.getSelectedItem());        
        c.setAcquisitionCode((AcquisitionCode)cmbAcquisitionCode.getSelectedItem());
        c.setCommonCustomer((Customer)srfCommonCustomer.getPersistentObject());
        if (hasSiccodes){
            // With SIC codes, the code and ID are only replaced when a record with a non-zero ID
            // is selected. Otherwise free text is stored with the ID -999, which marks it as not
            // linked.
            if (srfSicCode.getPersistentObject() != null && srfSicCode.getObjectID() != 0){
                c.setSicCodeId(srfSicCode.getObjectID());
                c.setSicCode(srfSicCode.getDisplayedCode());
            }
        }else{
            c.setSicCode(txtSiccode.getText());
            c.setSicCodeId(-999L);
        }   
        c.setRemark(txtRemark.getText());
        c.setDateActive(dfDateActive.getSQLDate());
        c.setDateInactive(dfDateInactive.getSQLDate());
        c.setActive(cbActive.isSelected());
        
        // Calculation
        c.setReturnLinen(cmbReturnLinen.getSelectedOption());
        c.setStandardQtyDefinition(rbStandardQuantities.getSelectedValue());
        c.setSoilCount(cbSoilCount.isSelected());

        c.setStandardsBasedOn(cmbStandardsBasedOn.getSelectedOption());
        c.setCommunicationMethod((CommunicationMethod) cmbCommunicationMethod.getSelectedItem());
        if(hasLinenDeliveryStabilizer){
            c.setLinenOrderingMethod(cbLinenOrderingMethod.isSelected() ? 1 : 0);
        }else{
            c.setLinenOrderingMethod(0);
        }
        // When neither the MAG module nor the internal-BU setting is on, customer type, ordering
        // stock room and internal BU are all reset.
        if (!useMAG && !settingInternalBU){ //if not selected from Module Settings wizard
            c.setCustomerType(0);
            c.setOrderingStockRoom(null);
            c.setInternalBU(null);
        }else{
        	if (cbInternalCustomer.isSelected()){
                c.setCustomerType(cmbCustomerType.getSelectedOption());
            }else{
                c.setCustomerType(0);
            }
            // The internal BU is kept only when customer type option 2 is chosen, even if the
            // internal-customer box is unticked.
            if (cmbCustomerType.getSelectedOption() == 2){ //Internal BU selected
                c.setInternalBU((BusinessUnit)cmbInternalBU.getSelectedItem());
            }else{
                c.setInternalBU(null);
            }
        }
       
        if(settingBillingTab > 0 && useLossForPool){
            c.setChargeLossForPoolItems(cbChargeLossForPoolAfterXDays.isSelected() ? 1 : 0);
        }
            
        if(isAMM){
            c.setTargetAccount(cbTargetAccount.isSelected());
        }
        if(useMAG){
        	if (cmbOrderingStockRoom.getSelectedItem() != null) {
        		c.setOrderingStockRoom((StockRoom)cmbOrderingStockRoom.getSelectedItem());	
			}else
				c.setOrderingStockRoom(null);
        }               
        c.setImportOccupancyHHT(cbImportOccupancyHHT.isSelected());
        c.setAllowNegativeStockCount(cbAllowNegativeStockCount.isSelected());
        if(useSortingSystemDVT)
            c.setInscanBasedForecast(cbInscanBasedForecast.isSelected());
        c.setCleanReturnFreeOfCharge(hasBM2Excess ? cbCleanReturnsFreeOfCharge.isSelected() : false);
        if(hasORS)
            c.setSecondLanguage((Language)cmbSecondLanguage.getSelectedItem());
        c.setAllowRecalcPlannedData(cbAllowRecalcPlannedData.isSelected() ? 1 : 0);
        
        if (useLinenSmoothener){
            // determine reduce factor
            c.setLinenReduceFactor(cmbLinenReduceFactor.getSelectedOption());
        }else{
           c.setLinenReduceFactor(0);
        }
        // Delivery address
        Address deliveryAddress = null;
        deliveryAddress = (Address)c.getVisitAddress();
        if(deliveryAddress == null) {
            deliveryAddress = new Address();
        }
        deliveryAddressPanel.mapPanelToObject(deliveryAddress);
        c.setVisitAddress(deliveryAddress);
        
        if(cmbDeliveryNoteLayout.isVisible()){
        	c.setDeliveryNoteLayout((FormLayout)cmbDeliveryNoteLayout.getSelectedItem());	
        }else{
        	c.setDeliveryNoteLayout(defaultClientDelNoteLayout != null ? (FormLayout)defaultClientDelNoteLayout : new FormLayout());
        }       
            
        c.setSuppressPrintDelNote(cbSuppressPrintingDelNotes.isSelected());
        c.setSuppressColDelNoteLinen(cbSuppressColDelNoteLinen.isSelected());
        c.setConsignmentNoteLevel(cmbConsignmentNoteLevel.getSelectedOption());
        c.setConsignmentNoteLayout((FormLayout)cmbConsignmentNoteLayout.getSelectedItem());
        // Correct inventory
        c.setCorrectShortages(cbShortages.isSelected());
        c.setCorrectOverDeliveries(cbOverDeliveries.isSelected());
        // Supply and fetch
        c.setPasserByCustomer(cbPasserByCustomer.isSelected());
        c.setSignatureRequired(cbSignatureRequired.isSelected());
        c.setRouteAssistantOnSiteSoilScan(cbOnSiteSoilScan.isSelected());
        // Logical units AND Delivery
        if(getMode() != 1 && getMode() != 4){
            c.setLinenDeliveryDays(getLinenDeliveryDays());
            
        }else{
            c.setLinenDeliveryDays(getLinenDeliveryDays());
            c.setAllDeliverySchemes(deliverySchemesTable.getTableModel().getDataArray()); 
        }


        c.setUsesBundles(cbUsesBundles.isSelected());
        c.setBulkDelivery(cbBulkDelivery.isSelected());
        if(hasBudgetControlReallocate)
            c.setAllocationMethod(cbAllocationMethod.isSelected() ? 2 : 0);
        else
            c.setAllocationMethod(0);
        c.setDelnoteForBulkputupItems(cbPrintPackingNoteForBulk.isSelected() ? sfCopies.getIntValue() : 0);
        c.setDeliveryNoteWithPrices(cbDeliveryNotePrices.isSelected());
        
        if (!useTRADE){
            c.setPhasedDeliverySalesNotes(cmbPhasedDeliverySN.getSelectedOption());
        }else{
            c.setPhasedDeliverySalesNotes(cmbPhasedDeliveryWO.getSelectedOption());
        }
            
        /******* Garment ******/
        c.setGarmentDeliveryDays(getGarmentDeliveryDays());
        c.setLockerManagement(cbLockerManagement.isSelected());
        // Runs the locker-management action with the saved state so the dependent screen controls
        // are refreshed.
        actionLockerManagement(true,true);
        c.setUsesGarmentDispenser(cbUseGarmentDispenser.isSelected());
        
        c.setCodeGarmentsUniquely(cbCodeUniquely.isSelected());
        if(useExtendedCodeUniqueCog){
        c.setCOGAllowedOnlyPLPC(cbCogAllowedOnlyPlpc.isSelected());
        c.setAddCogPrice(addCogPrice);
        }
        c.setPreWashForGarments(cbPreWashForGarments.isSelected() ? 1 : 0);
        c.setSwingSuitDelivery(cbSwingSuitDelivery.isSelected());
        c.setServiceTeam((ServiceTeam)cmbServiceTeam.getSelectedItem());
        c.setReturnGarments(cmbReturnGarments.getSelectedOption());
        c.setOutScanSort(cmbOutScanSort.getSelectedOption());
        c.setCustomerRelated(cmbCustomerRelated.getSelectedOption());
        
        // The four screen choices are packed into one value by the Customer helper; the first
        // argument is true when quantities are shown per value 1.
        c.setScansOnDeliveryNote(Customer.computeShowOnDeliveryNote( rbQuantitiesPer.getSelectedValue() == 1, cbOutscannedItems.isSelected(),cbItemsDeliveredFromStock.isSelected(),cbItemsReturnedToStock.isSelected()));
        
        
        c.setSuppressPrintDelNoteBatch(cbSuppressPrintingDelNotesBatch.isSelected());
        c.setAllowAutomaticSales(cbAllowAutomaticSales.isSelected());
        c.setChargeWashFirstIssue(cbChargeWashFirstIssue.isSelected());
        c.setChargeResidualValue(cbChargeResidualValue.isSelected());
        // Three-state value: 0 when not allowed, 1 when allowed but not charged, 2 when allowed
        // and charged. The same encoding is used for COG repairs and variable services.
        c.setChargeRepairs(cbAllow.isSelected() ? cbChargeRepairs.isSelected() ? 2 : 1 : 0);
        c.setChargeRepairCog(cbAllowCOG.isSelected() ? cbChargeRepairsCOG.isSelected() ? 2 : 1 : 0);
            if(hasVariableServices)
                c.setVariableServices(cbAllowVariable.isSelected() ? cbChargeVariableServices.isSelected() ? 2 : 1 : 0);
               
        c.setChargeLossCharge(cbChargeLossCharge.isSelected());
        c.setDepreciationLossCharge(cbDepreciationLossCharge.isSelected());
        
        if(useFakt)
            c.setRepairSpecifOnInvoice(cmbRepairSpecifOnInvoice.getSelectedOption());
               
        if(hasRentBasedOnReturnWeeks && !settlementActive){
            c.setAllowChargeReturnRent(cbReturnRent.isSelected() ? (byte)1 : 0);
            if(cbReturnRent.isSelected())
                c.setReturnRentWeeks(sfReturnRentWeeks.getIntValue());
            else
                c.setReturnRentWeeks(0);

            c.setAllowChargeMinRent(cbMinRent.isSelected() ? (byte)1 : 0);
            if(cbMinRent.isSelected())
                c.setMinRentWeeks(sfMinRentWeeks.getIntValue());
            else
                c.setMinRentWeeks(0);
        }        
        if(hasResidualValueHistory){
            c.setChargeAmortizedUniqueItems(cbChargeAmortizedUniqueItems.isSelected() ? 1 : 0);
        }
        c.setMarkingGarment(txtCustNameOnLabel.getText());
        
            if (cmbRentSpecification.getSelectedItem()!=null) {
                c.setGarmentRentSpecification(cmbRentSpecification.getSelectedOption());
            }
        c.setDaysNoPrepCharge((short)sfNoPrepChargesFor.getIntValue());
        c.setDaysSpecialGrade((short)sfFirst.getIntValue());
        c.setFirstDaysGrade((QualityGrade)cmbFirstDayGrade.getSelectedItem());
        c.setFirstIssueGrade((QualityGrade)cmbFirstIssueGrade.getSelectedItem());
        c.setQualityGrade((QualityGrade)cmbQualityGrade.getSelectedItem());
        
        c.setCodeLabelLayout((LabelLayout)cmbCodeLabelLayout.getSelectedItem());
        c.setNameLabelLayout((LabelLayout)cmbNameLabelLayout.getSelectedItem());
        c.setAllCodeLabelLayoutPrices(txtCodeLabelLayoutPrice.getAllPrices());
        c.setAllNameLabelLayoutPrices(txtNameLabelLayoutPrice.getAllPrices());
        c.setAllPrepChargePrices(txtPrepChargePrice.getAllPrices());
        if ((cmbEmblemSpecification.getSelectedItem()!= null || cmbEmblemSpecification.isEnabled()))
            c.setEmblemSpecification(cmbEmblemSpecification.getSelectedOption());

        c.setAllRestockingFeePrices(txtRestockingPrice.getAllPrices());
        c.setAllStockChargePrices(txtStockChargePrice.getAllPrices());
        // Insurance is reset to 0 with image care, or when the customer has no garment delivery
        // days.
        if(hasImageCare || c.getGarmentDeliveryDays()==null || c.getGarmentDeliveryDays().size()==0){
            c.setGarmentInsurance(0);
        }
        c.setSeasonAutoflagAllowed(cbSeasonAutoflagAllowed.isSelected());
        c.setDepositStockAllowed(cbDepositStockAllowed.isSelected()); 
        c.setOutscanconfirmwearerchng(cbOutscanConfirmWearerChange.isSelected());
        c.setShowReasonCodeOutscan(cbShowReasonCodeOutscan.isSelected());
        c.setFlatRatedTypeCharge(cbFlatRatedTypeCharge.isSelected());
        
        if (cbLockerManagement.isSelected()){
            CustomerLockerManagement clm = c.getCustomerLockerManagement();
            // A new locker record gets the customer ID and flag 'I' so it is inserted; an existing
            // one keeps its flag.
            if(clm == null){
                clm = new CustomerLockerManagement(c.getID());
                clm.setDBFlag('I');
            }
            clm.setUseLockerObligated(cbUseLockerObligated.isSelected());
            
            if (cbChargeRent.isSelected()){
                clm.setChargeRent(rbChargeRent.getSelectedValue());
                clm.setActualRentPrice(txtRentPrice.getPersistentObject());
                clm.setAllRentPrices(txtRentPrice.getAllPrices());
                // In mode 4 every rent price not marked 'D' is flagged 'I', so the copied prices
                // are inserted as new rows instead of updating the source rows.
                if(getMode() == 4){
                    if(clm.getAllRentPrices() != null){
                        Iterator it = clm.getAllRentPrices().iterator();
                        while(it.hasNext()){
                            IPOPrice price = (IPOPrice)it.next();
                            if(price.getDbFlag() != 'D'){
                                price.setDbFlag('I');
                            }
                        }
                    }
                }
                clm.setFixedNumberBank(sfNrBankLockers.getIntValue());
            }else{
                clm.setChargeRent(0);
                clm.setFixedNumberBank(0);
            }
      
            if (cbChargeService.isSelected()){
                clm.setChargeService(rbChargeService.getSelectedValue());
                clm.setActualServicePrice(txtServicePrice.getPersistentObject());
                clm.setAllServicePrices(txtServicePrice.getAllPrices());
                // Same mode-4 rule for service prices: every price not marked for deletion is
                // re-inserted.
                if(getMode() == 4){
                    if(clm.getAllServicePrices() != null){
                        Iterator it = clm.getAllServicePrices().iterator();
                        while(it.hasNext()){
                            IPOPrice price = (IPOPrice)it.next();
                            if(price.getDbFlag() != 'D'){
                                price.setDbFlag('I');
                            }
                        }
                    }
                }
            }else{
                clm.setChargeService(0);
            }
            clm.setShowLockerOnRouteList(cbShowLockerOnRouteList.isSelected());
            c.setCustomerLockerManagement(clm);
        }else{
            c.setCustomerLockerManagement(null);
        }
        c.setChargePreCharge(cbGeneralPrepCharge.isSelected());
        c.setChargeRestockingFee(cbRestockingPrice.isSelected());
        c.setChargeStockCharge(cbStockChargePrice.isSelected());
        if(cbChargeServiceCosts != null){
            c.setChargeServiceCosts(cbChargeServiceCosts.isSelected());
        }
            
        c.setPhasedDeliveryWO(cmbPhasedDeliveryWO.getSelectedOption());
        if(hasGarmentBatchSort){
            c.setGarmentBatchSorting(cmbGarmentBatchSorting.getSelectedOption());
            c.setBoxDeliveryDocument(cbBoxDeliveryDocument.isSelected());
        }
        c.setUseMasterAccount(txtMasterAccount.getValue());
        // A master account object is stored only for association value 3; every other value clears
        // it.
        if (c.getUseMasterAccount() == 3){
            c.setMasterAccount(txtMasterAccount.getMasterAccount());
        }else{
            c.setMasterAccount(null);
        }
        c.setAssociationType(txtMasterAccount.getAssociationType());
        c.setAllowOtherContracts(txtMasterAccount.isAllowOtherContracts());
        c.setAllowOtherPriceLists(txtMasterAccount.isAllowOtherPriceList());
        // Restriction and price-list inheritance are only taken from the field when master account
        // management is off; with it on, both are forced to false.
        if (!useMasterAccountManagement){
        	c.setRestrictOnMAProducts(txtMasterAccount.isRestrictOnMAProducts());
            c.setInheritMaPriceList(txtMasterAccount.isInheritMAPriceList());
        }else{
        	c.setRestrictOnMAProducts(false);
            c.setInheritMaPriceList(false);
        }
        // The relation is stored only under master account management with a value other than 1 or
        // 3; otherwise it is 0.
        if(useMasterAccountManagement && txtMasterAccount.getValue() != 1 && txtMasterAccount.getValue() != 3){
            c.setMasterAccountRelation(txtMasterAccount.getMasterAccountRelation());
        }else{
            c.setMasterAccountRelation(0);
        }
        // all records must be in debtor set as well as records with debtor nr
        if (srfCustomer.getSelectedCustomer()!=null) {
            if(srfAccountReceivable.getSelectedCustomer()!=null){
                // Billing info is only kept when the account receivable is the customer itself,
                // matched by ID or by displayed code. Any other debtor, or none, turns it off.
                // When no customer is selected, the previous flag value is kept.
                if(srfCustomer.getSelectedCustomer().getID() == srfAccountReceivable.getSelectedCustomer().getID() ||
                        srfCustomer.getDisplayedCode().equals(srfAccountReceivable.getDisplayedCode()) ){
                    customerBillingInfoActivated = true;
                }else{
                    customerBillingInfoActivated = false;
                }

            }else{
                customerBillingInfoActivated = false;
            }
        }
        // tab invoice to -------------------------------------------------
        if(settingBillingTab == 2){

            c.setInvoiceLayout((FormLayout)cmbInvoiceLayout.getSelectedItem());
            // Frequency radio value 1 stores frequency ID 0. Cluster and split settings are only
            // read for value 2.
            c.setInvoiceFrequency(rbFrequency.getSelectedValue() == 1 ? new InvoiceFrequency(0L) : (InvoiceFrequency)cmbInvoiceFrequency.getSelectedItem());
            if(rbFrequency.getSelectedValue() == 2){
                // modify cluster mapping
                setSingleCluster(c, (Cluster)cmbCluster.getSelectedItem());
                c.setSplitInvoices(cmbSplitInvoice.getSelectedOption());
            }
            c.setPaymentMethod(rbPaymentMethod.getSelectedValue());
            c.setPaymentType(cmbPaymentType.getSelectedOption());
             // Called after the payment type is set so that controls depending on a US payment
             // type match the new value.
             actionPaymentTypeUSSelected();
            c.setInvoiceCopies(sfInvoiceCopies.getIntValue());
            
            c.setMinimumInvoiceAmount(txtMinInvoiceAmount.getValue());
            c.setWeeklyMinInvAmount(cbWeeklyMinInvAmount.isSelected());
            
            c.setTaxable(rbTax.getSelectedValue() == 1);
            c.setStates((States)cmbStates.getSelectedItem());
           
            // For Canada with US tax definitions, the county authority is the first entry in the
            // county model (null when the model is empty) and the city authority is always
            // cleared.
            if(isInCanada && isTaxDefinitionUS){
                ArrayList data = ((CityCountyComboModel)cmbCountyTax.getModel()).getDataArray();
                if(data != null && data.size() > 0){
                    c.setCountyTaxAuthority((CityCounty)data.get(0));
                }else{
                    c.setCountyTaxAuthority(null);
                }
                c.setCityTaxAuthority(null);
            }else{
                if (cbCity.isSelected())
                    c.setCityTaxAuthority((CityCounty)cmbCityTax.getSelectedItem());
                else
                    c.setCityTaxAuthority(null);
                if (cbCounty.isSelected())
                    c.setCountyTaxAuthority((CityCounty)cmbCountyTax.getSelectedItem());
                else
                    c.setCountyTaxAuthority(null);
            }
            c.setSendInvoiceTo(rbSendInvoiceTo.getSelectedValue());
            if(customerBillingInfoActivated){
                CustomerBillingInfo cbi = c.getCustomerBillingInfo();
                if(cbi == null){
                    cbi = new CustomerBillingInfo();
                    cbi.setDbFlag('I');
                    // A new billing record shares the customer's ID in mode 2, the mode in which
                    // that ID is used here.
                    if(getMode() == 2){
                        cbi.setID(c.getID());
                    }

                }
                // The statement cut-off date is carried over from the loaded customer except in
                // mode 1, where it starts empty.
                if(initialCustomer.getCustomerBillingInfo() != null && getMode() != 1){
                    cbi.setStatementCutOffDate(initialCustomer.getCustomerBillingInfo().getStatementCutOffDate());
                }else{
                    cbi.setStatementCutOffDate(null);
                }
                cbi.setSendStatement(rbSendStatement.getSelectedValue());
                cbi.setStatementFrequency((InvoiceFrequency)cmbFrequencyStatement.getSelectedItem());

                cbi.setSendDirectInvoiceByEmail(cbSendByEmailDir.isSelected());
                cbi.setSendStatementByEMail(cbSendByEmailStat.isSelected());
                cbi.setSendInvoiceByEmail(cbSendByEmail.isSelected());
                cbi.setSendDirectInvoiceByFax(cbSendByFaxDir.isSelected());
                cbi.setSendStatementByFax(cbSendByFaxStat.isSelected());
                cbi.setSendInvoiceByFax(cbSendByFax.isSelected());

                cbi.setAttachInvoiceCopies(cbAttachInvoice.isSelected());
                cbi.setStatementPerCustomer(cbStatementPerCustomer.isSelected());
                cbi.setStatementLayout((FormLayout)cmbStatementLayout.getSelectedItem());
                cbi.setStatementCopies(sfStatementCopies.getIntValue());


                cbi.setContactPerson((ContactPerson)cmbStatementContactPerson.getSelectedItem());

                if(cbi.getInvoiceAddress() == null){
                    cbi.setInvoiceAddress(new Address());
                }
                billingAddress.mapPanelToObject(cbi.getInvoiceAddress());
                c.setInvoiceAddress(cbi.getInvoiceAddress());


                if(cbFinancialCharge.isSelected()){
                    if(settingAragingMethod == 3){
                        // Under ageing method 3 the system-wide day count applies to every
                        // customer, and a configured 0 is raised to 1. The per-customer day field
                        // is ignored.
                        cbi.setFinanceChargeDays(settingFinanceChargeDays == 0 ? 1 : settingFinanceChargeDays); // under this method this number of days applies to all customers
                    }else{
                        cbi.setFinanceChargeDays(sfFinancialChargeDays.getIntValue());
                    }
                    }else{
                    cbi.setFinanceChargeDays(0);
                }
                cbi.setPaymentTerms((PaymentTerms)cmbPaymentTerms.getSelectedItem());
                cbi.setPayByCustomer(srfPayByCustomer.getSelectedCustomer());
                // Pay-by type is 1 only when its checkbox is visible and ticked.
                cbi.setPayByCustomerType(cbPayByCustomer.isVisible() && cbPayByCustomer.isSelected() ? 1 : 0);
                cbi.setFinanceChargePutOn(rbPutOn.getSelectedValue());
                cbi.setCreditLimit(txtCreditLimit.getValue());
                cbi.setCollectionResponsible(srfCollectionResponsible.getSelectedEmployee());
                cbi.setDelinquentMarkAfter(sfDelinquentAfter.getIntValue());

                cbi.setConsolidatedReportInv(cbConsolidatedReportInvoice.isSelected());
                if(rbFrequency.getSelectedValue() == 2){
                    cbi.setConsolidatedInvoice(cbConsolidatedInvoices.isSelected());
                }else{
                    cbi.setConsolidatedInvoice(false);
                }
                cbi.setCreditSqueezePerc(txtCreditSqueeze.getValue());


                if(hasCreditCardInterface){
                    cbi.setGeneratePayment(rbCreditCardPayment.getSelectedValue());
                    cbi.setProfileNumber(txtCreditCardProfileNumber.getText());
                    cbi.setCreditCardInfo(txtCreditCardInternalInfo.getText());
                }

                // These four checks cover every email/fax combination, so sendInvoiceBy always
                // ends up 0, 1 or 2. Both boxes ticked still gives 2 (email), with the fax flag
                // also set.
                if(!cbSendByEmail.isSelected() && !cbSendByFax.isSelected()){
                    cbi.setSendInvoiceBy(0);
                    cbi.setSendInvoiceByEmail(false);
                    cbi.setSendInvoiceByFax(false);
                }
                if(!cbSendByEmail.isSelected() && cbSendByFax.isSelected()){
                    cbi.setSendInvoiceBy(1);
                    cbi.setSendInvoiceByEmail(false);
                    cbi.setSendInvoiceByFax(true);
                }
                if(cbSendByEmail.isSelected() && !cbSendByFax.isSelected()){
                    cbi.setSendInvoiceBy(2);
                    cbi.setSendInvoiceByEmail(true);
                    cbi.setSendInvoiceByFax(false);
                }
                if(cbSendByEmail.isSelected() && cbSendByFax.isSelected()){
                    cbi.setSendInvoiceBy(2);
                    cbi.setSendInvoiceByEmail(true);
                    cbi.setSendInvoiceByFax(true);
                }
                c.setCustomerBillingInfo(cbi);
            }else{
                // Billing info that existed before and was not flagged 'I' is marked 'D' so it is
                // deleted on save. This assumes c still holds that object, because
                // getCustomerBillingInfo() is dereferenced without a null check.
                if(initialCustomer.getCustomerBillingInfo() != null && initialCustomer.getCustomerBillingInfo().getDbFlag() != 'I'){
                    c.getCustomerBillingInfo().setDbFlag('D');
                }
                c.setInvoiceAddress(null);
            }

            // Invoice-to value 1 without own billing info drops the separate invoice address and
            // extra names; otherwise they are filled from the second billing address panel.
            if(rbFrequency.getSelectedValue() == 2){
                if(rbSendInvoiceTo.getSelectedValue() == 1 && !customerBillingInfoActivated){
                    c.setInvoiceAddress(null);
                    c.setExtraname1("");
                    c.setExtraname2("");
                }else{
                    if(c.getInvoiceAddress() == null){
                        c.setInvoiceAddress(new Address());
                    }
                    billingAddress2.mapPanelToObject(c.getInvoiceAddress());
                    c.setExtraname1(txtExtraname1.getText());
                    c.setExtraname2(txtExtraname2.getText());
                }
            }else{
                // reset
                c.setExtraname1("");
                c.setExtraname2("");
                // Any frequency other than 2 clears the cluster and split settings.
                setSingleCluster(c,null);
                c.setSplitInvoices(0);
                if(!customerBillingInfoActivated){
                    c.setInvoiceAddress(null);
                }

            }
            c.setUseCoverPage(cbUseCoverPage.isSelected());
            c.setTaxExemptCode(txtTaxExemptCode.getText());
            c.setCertificate(txtCertificate.getText());
            c.setCertifRecDate(dfCertifRecDate.getSQLDate());
            c.setMinInvoicePerSplitGroup(cbMinInvoicePerCostCenter.isSelected());
            if(useLossForPool){
                // if lossForPool has an option to purge an item after [c.getChargeLossUniquePoolDays()] from depreciation date
                if(lossForPoolMethod == 2 && cbChargeLossForPoolAfterXDays.isSelected()){
                    c.setChargeLossUniquePoolDays(sfChargeLossForPoolNoDays.getIntValue());
                }
                c.setLossGraceScheme((LossGraceScheme)cmbLossGraceScheme.getSelectedItem());
                c.setLossChargeTrigger(cmbLossChargeTrigger.getSelectedIndex());
            }
        }

        // invoice to----------------------------------- -------------------
         if(settingBillingTab == 1){
            c.setInvoiceFrequency((InvoiceFrequency)cmbInvoiceFrequency.getSelectedItem());
            // The cluster combo exists only without invoice-per-activity.
            if(!hasInvoicePerActivity){ // then we have cluster combo
                setSingleCluster(c, (Cluster)cmbCluster.getSelectedItem());
            }
            c.setMinimumInvoiceAmount(txtMinInvoiceAmount.getValue());

            if(hasMinInvoiceAmntToBeReached)
                c.setMinInvoiceAmountToBeReached(txtMinInvoiceAmountToBeReached.getValue());
            else
                c.setMinInvoiceAmountToBeReached(0.0);

            if(hasInvoicePerActivity){
                // Access levels 1 and 6 always store false for per-activity splitting.
                if(getAccessLevel() != 1 && getAccessLevel() != 6){
                    c.setSplitInvoicesPerActivity(cbSplitInvoicesPerActivity.isSelected());
                }else{
                    c.setSplitInvoicesPerActivity(false); // force it
                }
            }
            c.setWeeklyMinInvAmount(cbWeeklyMinInvAmount.isSelected());
            c.setSplitInvoices(cmbSplitInvoice.getSelectedOption());
            c.setInvoiceLayout((FormLayout)cmbInvoiceLayout.getSelectedItem());
            c.setInvoiceCopies(sfInvoiceCopies.getIntValue());
            int rentPeriod = rbRentPeriod.getSelectedValue();
            // Rent period 1 without "correct additions only" is stored as 2, so period 1 is only
            // saved together with that checkbox.
            if(rentPeriod == 1 && !cbCorrectAdditionsOnly.isSelected()){
                rentPeriod = 2;
            }
            c.setRentPeriod(rentPeriod);
            c.setTaxable(cbChargeVat.isSelected());
            c.setVatNumber(txtVatNumber.getText());

            if(useTRADE){
                c.setSalesOrderDisc(txtSalesOrderDisc.getValue());
            }

            if(settingBillingTab > 0 && useLossForPool){ // if lossForPool has an option to purge an item after [c.getChargeLossUniquePoolDays()] from depreciation date
                if(lossForPoolMethod == 2 && cbChargeLossForPoolAfterXDays.isSelected()){
                    c.setChargeLossUniquePoolDays(sfChargeLossForPoolNoDays.getIntValue());
                }
                if(cmbLossGraceScheme != null){
                    c.setLossGraceScheme((LossGraceScheme)cmbLossGraceScheme.getSelectedItem());
                    if((LossGraceScheme)cmbLossGraceScheme.getSelectedItem() != null){
                        String lossGraceSchemeDescription = ((LossGraceScheme)cmbLossGraceScheme.getSelectedItem()).getDescription(ABSSettings.getCurrentLanguage()) != null ?
                            ((LossGraceScheme)cmbLossGraceScheme.getSelectedItem()).getDescription(ABSSettings.getCurrentLanguage()).getDescription() : "";
                         c.setLossGraceSchemeCurrentLanguageDesc(lossGraceSchemeDescription!= null ? lossGraceSchemeDescription : "");
                            
                        c.setLossChargeTrigger(cmbLossChargeTrigger.getSelectedIndex());
                     }
                }
            }
            if(useModuleEditFakt || useModuleEDIFAKTOIO){
                if (txtILNNumber.isFilled()) {
                    this.updateCheckDigit();
                    // The ILN is the base field followed by the check digit from
                    // updateCheckDigit(). For example, base "123456789012" and digit "8" give
                    // 1234567890128. Long.parseLong throws if the joined text is not numeric.
                    c.setIlnNumber(Long.parseLong(txtILNNumber.getText() + txt13Digit.getText()));
                }else{
                    c.setIlnNumber(0L);
                }
            }

            c.setPaymentType(cmbPaymentType.getSelectedOption());
            // Payment method is derived, not entered: payment type 0 gives method 1, and every
            // other type gives method 2.
            if(c.getPaymentType() == 0){
                c.setPaymentMethod(1);
            }else{
                c.setPaymentMethod(2);
            }

            c.setSendInvoiceTo(rbSendInvoiceTo.getSelectedValue());
            
            if(chainPerGeneralPriceListSystemSetting == 1){ // chains inherit price from master
                c.setInformPriceUpdate(cbInformPriceUpdate.isSelected());
            }

            if(customerBillingInfoActivated){
                CustomerBillingInfo cbi = c.getCustomerBillingInfo();
                // New billing info created here gets defaults: 0 statement copies, send-statement
                // 3, and the default invoice layout.
                if(cbi == null){ // if cbi == null than it is a new customer with customer = debtor at first invoicing selection
                    cbi = new CustomerBillingInfo();
                    cbi.setStatementCopies(0);
                    cbi.setSendStatement(3);
                    cbi.setStatementLayout(cmbInvoiceLayout.getDefaultFormLayout());
                    cbi.setDbFlag('I');
                    if(getMode() == 2){
                        cbi.setID(c.getID());
                    }
                }
                cbi.setContactPerson((ContactPerson)cmbStatementContactPerson.getSelectedItem());
                if(cbi.getInvoiceAddress() == null){
                    cbi.setInvoiceAddress(new Address());
                }
                billingAddress.mapPanelToObject(cbi.getInvoiceAddress());
                // Falls back to the default layout, then to the customer's own invoice layout, so
                // the statement layout is set whenever either exists.
                if(cbi.getStatementLayout() == null){
                    cbi.setStatementLayout(cmbInvoiceLayout.getDefaultFormLayout());
                    if(cbi.getStatementLayout() == null){
                        cbi.setStatementLayout(c.getInvoiceLayout());
                    }
                }
                cbi.setConsolidatedReportInv(cbConsolidatedReportInvoice.isSelected());
                cbi.setConsolidatedInvoice(cbConsolidatedInvoices.isSelected());
                cbi.setConsolidatedInvoiceLayout((FormLayout)cmbConsolidatedInvoiceLayout.getSelectedItem());
                cbi.setPaymentTerms((PaymentTerms)cmbPaymentTerms.getSelectedItem());
                cbi.setCreditSqueezePerc(txtCreditSqueeze.getValue());
                cbi.setBankInstitution((BankInstitution)cmbBankInstitution.getSelectedItem());
                cbi.setBankAccount(txtBankAccount.getText());
                cbi.setLaundryBankInstitution((BankInstitution)cmbLaundryBankInstitution.getSelectedItem());
                cbi.setIbanno(txtIbanno.getText());
                cbi.setCreditLimit(txtCreditLimit.getValue());
                cbi.setCollectionResponsible(srfCollectionResponsible.getSelectedEmployee());
                cbi.setDelinquentMarkAfter(sfDelinquentAfter.getIntValue());
                if(cbPrintInvoice.isSelected()){
                    cbi.setPrintInvoice(cmbPrintInvoiceType.getSelectedOption());
                }else{
                    cbi.setPrintInvoice(0);
                }
                cbi.setPayByCustomer(srfPayByCustomer.getSelectedCustomer());
                cbi.setPayByCustomerType(cbPayByCustomer.isSelected() ? rbPayByCustomerType.getSelectedValue() : 0);
                if(hasCappedClientInvoices || hasResidentialFlatRate){
                    cbi.setCustomerRole(cbInsuranceCompany.isSelected() ? (byte)1 : (byte)0);
                }
                
                // The option value maps straight to sendInvoiceBy: 0 none, 1 fax, 2 email. Any
                // other option becomes 3 only with an EDI module; without one, the earlier values
                // are left unchanged.
                if(cmbSendInvoiceBy.getSelectedOption() == 0){
                    cbi.setSendInvoiceBy(0);
                    cbi.setSendInvoiceByEmail(false);
                    cbi.setSendInvoiceByFax(false);
                }else if(cmbSendInvoiceBy.getSelectedOption() == 1){
                    cbi.setSendInvoiceBy(1);
                    cbi.setSendInvoiceByEmail(false);
                    cbi.setSendInvoiceByFax(true);
                }else if(cmbSendInvoiceBy.getSelectedOption() == 2){
                    cbi.setSendInvoiceBy(2);
                    cbi.setSendInvoiceByEmail(true);
                    cbi.setSendInvoiceByFax(false);
                }else{
                    if(useModuleEDIFAKTOIO || useModuleEditFakt){
                        cbi.setSendInvoiceBy(3);
                        cbi.setSendInvoiceByEmail(false);
                        cbi.setSendInvoiceByFax(false);
                    }
                }
                cbi.setSEPAAuthorizationNumber(txtSEPAAuthorizationNumber.getText());
                cbi.setSEPAEndDate(dfSEPAEndDate.getSQLDate());

                // In this branch the database flag follows the ID rather than the mode: a positive
                // ID means 'U' and anything else means 'I'. This overrides the 'I' set a few lines
                // above.
                if (cbi.getID() > 0){
                	cbi.setDbFlag('U');
                }else{
                	cbi.setDbFlag('I');	
                }
                c.setCustomerBillingInfo(cbi);
            }else{ // delete CBI if necessary
                // Same deletion rule as the invoice-to tab: existing billing info not flagged 'I'
                // is marked 'D'. The statement contact person is still written to it below when
                // invoices go to value 0.
                if(initialCustomer.getCustomerBillingInfo() != null &&
                        initialCustomer.getCustomerBillingInfo().getDbFlag() != 'I'){
                    c.getCustomerBillingInfo().setDbFlag('D');
                }
                 // Before the contact person is replaced, the previous one's ID is saved in
                 // prevContactPersonId, or -1 when there was none.
                 if(rbSendInvoiceTo.getSelectedValue() == 0 &&  initialCustomer.getCustomerBillingInfo() != null){
                    if(initialCustomer.getCustomerBillingInfo().getContactPerson() != null){
                        prevContactPersonId = initialCustomer.getCustomerBillingInfo().getContactPerson().getID();
                    }else{
                        prevContactPersonId = -1;
                    }
                    c.getCustomerBillingInfo().setContactPerson((ContactPerson)cmbStatementContactPerson.getSelectedItem());
                }
            }

            if(rbSendInvoiceTo.getSelectedValue() == 1 && !customerBillingInfoActivated){
                c.setInvoiceAddress(null);
                c.setExtraname1("");
                c.setExtraname2("");
            }else{
                if(c.getInvoiceAddress() == null){
                    c.setInvoiceAddress(new Address());
                }
                billingAddress.mapPanelToObject(c.getInvoiceAddress());
                c.setExtraname1(txtExtraname1.getText());
                c.setExtraname2(txtExtraname2.getText());
            }

            c.setUseCoverPage(cbUseCoverPage.isSelected());

            // With the EDI billing module and payment type 4, the EDI method follows the
            // master-account choice: 1 gives 0, 2 gives the combo value, and 3 copies the master
            // account's method (the master account must be set). Any other master value leaves the
            // method unchanged.
            if(useModuleEdiFaktLgr){
                if(cmbPaymentType.getSelectedOption() == 4){
                    if(txtMasterAccount.getValue() == 1){
                        c.setEdiMethod(0);
                     }else if(txtMasterAccount.getValue() == 2){
                         c.setEdiMethod(cmbEdiFaktMethod.getSelectedOption());
                     }else if(txtMasterAccount.getValue() == 3){
                         c.setEdiMethod(txtMasterAccount.getMasterAccount().getEdiMethod());
                    }
                }else{
                    c.setEdiMethod(0);
                }
            }else if (useModuleEDIFAKTOIO){
                c.setEdiMethod(getEdiMethod());
            }else{
                c.setEdiMethod(0);
            }

            c.setMinInvoicePerSplitGroup(cbMinInvoicePerCostCenter.isSelected());
            c.setUseContractCoefficient(cbContractCoefficient.isSelected());
            c.setContractCoefficient(txtContractCoefficientValue.getValue());

        }
        // no billing tab
        if(settingBillingTab == 0){
            // With no billing tab, frequency ID 0 is always stored.
            c.setInvoiceFrequency(new InvoiceFrequency(0L));
        }
        // Cost specification
        if (hasCustomerCostSpec){
            c.setPrintTaxOnAppendix(cbPrintTaxOnAppendix.isSelected());
        }else{
            // Without cost specification, tax is printed on the appendix exactly when the customer
            // is taxable, so this must run after both billing tabs have set the taxable flag.
            c.setPrintTaxOnAppendix(c.isTaxable());// indicate in appendix if taxable
        }
        if(useMisInterface){
            c.setMISTurnoverSegment((MISTurnoverSegment)cmbMisTurnoverSegment.getSelectedItem());
        }
        if(useMicross){
            c.setLoadingProgram(txtLoadingProgram.getText());
        }
        if (useCRMCustomerNumber){
            c.setCrmCustomerNumber(txtCRMCustomerNumber.getText());
        }else{
            // In mode 1 the CRM number is set to null when the CRM module is off; in other modes
            // the value is left unchanged.
            if(getMode()==1){
                c.setCrmCustomerNumber(null);// customer number to be null for the moment
            }
        }
        if(useLoadOptimizer){
            c.setAutoLoadPacking(cbAutoLoadPacking.isSelected());
            c.setPrintLoadOptimizerDocument(cbAutoLoadPackingDocument.isSelected() ? (byte)1 : (byte)0);
        }
        if(useBatchJob){
            c.setPlantDepartment((PlantDepartment)cmbPlantDepartment.getSelectedItem());
        }
        // Finance fields go on the billing info, so they are skipped when the customer has none.
        if(useFinPos && c.getCustomerBillingInfo() != null){
            c.getCustomerBillingInfo().setDistrict(sfDistrict.getIntValue());
            c.getCustomerBillingInfo().setStatementFlagCode(cmbStatementFlagCode.getSelectedOption());
            c.setExportDateFin((Timestamp)txtLastExportDate.getDate());
        }

        if(useProteus){
            c.setPriceConcernCode(txtPriceConcernCode.getText());
            c.setInvoiceCouplingCode(txtInvoiceCouplingCode.getText());
        }

        if(useExportToCSV){
            // Option 1 means a comma separator; every other option gives a semicolon.
            c.setCsvFileSeparator(cmbCSVFileSeparator.getSelectedOption() == 1 ? "," : ";");
        }
        if(hasEdiFaktUS){
            if(cbEdiInfo.isSelected()){
                c.setEdiInfo((EDIInfo)cmbEDIInfo.getSelectedItem());
                // Hidden EDI value fields are stored as "" rather than their text.
                c.setEdiValue1(txtEdivalue1.isVisible() ? txtEdivalue1.getText() : "");
                c.setEdiValue2(txtEdivalue2.isVisible() ? txtEdivalue2.getText() : "");
                c.setEdiValue3(txtEdivalue3.isVisible() ? txtEdivalue3.getText() : "");
                c.setEdiValue4(txtEdivalue4.isVisible() ? txtEdivalue4.getText() : "");
            }else{
                c.setEdiInfo(null);
                c.setEdiValue1("");
                c.setEdiValue2("");
                c.setEdiValue3("");
                c.setEdiValue4("");
            }
        }
        
        if(hasExportDelNoteInfo){
            c.setExportDelNoteInfo(cbExportDelNoteInfo.isSelected());
        }
        
        if(hasPrintTransportLabelsInAdv){
            c.setLabelColor(btnTransportLabelColorChooser.getHexadecimalColor());
        }else{
            c.setLabelColor(ABSUtil.getHexaCodeColor(Color.BLACK));
        }
        
        // -999.0 marks "not set" when internal calculation is off or the field is empty.
        c.setInternalCalcPercentageLog((hasInternalCalc && txtInternalCalcLOG.isFilled() ? txtInternalCalcLOG.getValue() : -999.0));
        c.setInternalCalcPercentageCog((hasInternalCalc && txtInternalCalcCOG.isFilled() ? txtInternalCalcCOG.getValue() : -999.0));
        if(hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER == 1){
            c.setMainOrderCutOffDate(mainOrderCutOffDate.getSQLDate());
            c.setMainOrderExpectedDeliveryDate(mainOrderExpectedDeliveryDate.getSQLDate());
        }
        if (hasCGPWorkspots){
            c.setCgpSortDefinition(cmbCGPSortingDefinition.getSelectedOption());
            c.setCgpSeal(cbCGPSealCustomer.isSelected() ? (byte)1 : (byte)0);
            c.setCgpContainer(cbCGPContainerCustomer.isSelected() ? (byte)1 : (byte)0);
        }
        
        if (hasCUSTOMERBONUS){
            c.setBonusPaidTo(rbBonusPaidTo.getSelectedValue());
            if (rbBonusPaidTo.getSelectedValue() == 1){ // normal
                c.setBonusCustomer(null);
                // For each bonus target except 4, the bonus customer field is cleared and made
                // optional. The bonus values are copied from the chosen source, or set to zero
                // when that source is missing.
                srfCustomerBonus.setPersistentObject(null);
                srfCustomerBonus.setNotNull(false);
                c.setBonus(txtBonus.getValue()) ;
                c.setBonusPayable(cbBonusPayable.isSelected());
                c.setBonusInterval((int)txtBonusInterval.getValue());
            }else if (rbBonusPaidTo.getSelectedValue() == 2){ // account receivable
                c.setBonusCustomer(null);
                srfCustomerBonus.setPersistentObject(null);
                srfCustomerBonus.setNotNull(false);
                if (srfAccountReceivable.getSelectedCustomer() != null){
                    c.setBonus(srfAccountReceivable.getSelectedCustomer().getBonus());
                    c.setBonusPayable(srfAccountReceivable.getSelectedCustomer().isBonusPayable());
                    c.setBonusInterval(srfAccountReceivable.getSelectedCustomer().getBonusInterval());
                }else{ // should not be the case
                    c.setBonus(0.0);
                    c.setBonusPayable(false);
                    c.setBonusInterval(0);
                }
            }else if (rbBonusPaidTo.getSelectedValue() == 3){ // master account
                c.setBonusCustomer(null);
                srfCustomerBonus.setPersistentObject(null);
                srfCustomerBonus.setNotNull(false);
                if (txtMasterAccount.getMasterAccount() != null){
                    c.setBonus(txtMasterAccount.getMasterAccount().getBonus());
                    c.setBonusPayable(txtMasterAccount.getMasterAccount().isBonusPayable());
                    c.setBonusInterval(txtMasterAccount.getMasterAccount().getBonusInterval());
                }else{ // should not be the case
                    c.setBonus(0.0);
                    c.setBonusPayable(false);
                    c.setBonusInterval(0);
                }
            }else if (rbBonusPaidTo.getSelectedValue() == 4){ // Pay to another account 
                c.setBonusCustomer(srfCustomerBonus.getSelectedCustomer());
                if (srfCustomerBonus.getSelectedCustomer() != null){
                    c.setBonus(srfCustomerBonus.getSelectedCustomer().getBonus());
                    c.setBonusPayable(srfCustomerBonus.getSelectedCustomer().isBonusPayable());
                    c.setBonusInterval(srfCustomerBonus.getSelectedCustomer().getBonusInterval());
                }else{ // should not be the case
                    c.setBonus(0.0);
                    c.setBonusPayable(false);
                    c.setBonusInterval(0);
                }
            }
            c.setBonusRemark(txtBonusRemark.getText());
        }
        
        if (usePWB){
            c.setPwbDeliveryDays(getPwbDeliveryDays());
            // Residential settings exist only while there are PWB delivery days. Without days, a
            // stored record is marked 'D' and a not-yet-saved one is dropped.
            if (c.getPwbDeliveryDays()!= null && c.getPwbDeliveryDays().size() > 0){
            // update pwb settings
                if (c.getCustomerResidentialSettings() == null) {
                	c.setCustomerResidentialSettings(new CustomerResidentialSettings(c.getID()));
                	c.getCustomerResidentialSettings().setDbFlag('I');
                }else if (getMode() == 2 && c.getCustomerResidentialSettings().getDbFlag() != 'I') {
                	c.getCustomerResidentialSettings().setDbFlag('U');
                }
                c.getCustomerResidentialSettings().setCustomerClients(rbClients.getSelectedValue());
                if (useFakt){
                      c.getCustomerResidentialSettings().setClientInvoiceFormLayout((FormLayout)cmbInvoiceLayoutPWB.getSelectedItem());	
                }
                if(hasCappedClientInvoices || hasResidentialFlatRate){
                    c.getCustomerResidentialSettings().setCappedClientInvoice(cbCappedClientInvoicesPWB.isSelected() ? (byte)1 : 0);
                    c.getCustomerResidentialSettings().setExcessAmountInvoiceLayout((FormLayout)cmbExcessInvoiceLayoutPWB.getSelectedItem());
                }else{
                    c.getCustomerResidentialSettings().setCappedClientInvoice((byte)0);
                }
                
                c.getCustomerResidentialSettings().setInscanBulkAllowed(cbInscan.isSelected() ? rbInscan.getSelectedValue() : 0);
                int outReg = 0;
                if (cbNotRegisteredOut.isSelected()) outReg = 1;
                c.getCustomerResidentialSettings().setOutRegistration(outReg); //supervisor authorisation : 0 is false, 1 is true
                c.getCustomerResidentialSettings().setAcceptOtherClients(cbAcceptItems.isSelected() ? rbReturn.getSelectedValue() : 0);
                c.getCustomerResidentialSettings().setAcceptAllProducts(rbAcceptProducts.getSelectedValue() == 1);
                c.getCustomerResidentialSettings().setAllowInactiveClients(cbAcceptItemsInactive.isVisible() && cbAcceptItemsInactive.isSelected() ? rbReturnInactive.getSelectedValue() : 0);
                c.getCustomerResidentialSettings().setPrintStickerAtPackingStation(cbPrintSticker.isSelected());
                c.getCustomerResidentialSettings().setPrintWashList(cbPrintWashList.isSelected());
                c.getCustomerResidentialSettings().setPresortCustomer(cbPresortCustomer.isSelected());
                c.getCustomerResidentialSettings().setOutscanBulk(cbOutscanBulk.isSelected());
                // Return-items option 0 is changed to 1 on the screen itself before being stored,
                // so 0 is never saved.
                if (cmbReturnItems.getSelectedOption() == 0){
                	cmbReturnItems.setSelectedOption(1);
                }
                c.getCustomerResidentialSettings().setReturnItems(cmbReturnItems.getSelectedOption());
                c.getCustomerResidentialSettings().setSortOrder(cmbSortPer.getSelectedOption());
                c.getCustomerResidentialSettings().setOutScanSort(cmbOutScanSortForResidential.getSelectedOption());
                if(useLAUNDRYTECHNIX){
                    c.getCustomerResidentialSettings().setLtxSortingMethod((LTXSortingMethod)cmbLtxSortingMethod.getSelectedItem());
                    c.getCustomerResidentialSettings().setSortGroup(txtSortGroup.getText());
                    c.getCustomerResidentialSettings().setRejectOnDeviceFull(cbRejectOnDeviceFull.isSelected());
                }
                c.getCustomerResidentialSettings().setLabelLayout((LabelLayout)cmbLabelLayout.getSelectedItem());
                c.getCustomerResidentialSettings().setAllPrices(txtLabelPrice.getAllPrices());
                c.getCustomerResidentialSettings().setAllPatchPrices(txtPatchPrice.getAllPrices());
                c.getCustomerResidentialSettings().setFirstTimeFreeOfChargeLabels(txtFirstTimeFreeOfCharge.getIntValue());
                c.setMarkingGarment(txtCustomerNameOnLabelPwb.getText());
                c.getCustomerResidentialSettings().setPrintQtyReceived(cbShowQtyReceived.isSelected());
                c.getCustomerResidentialSettings().setPrintIDCode(cbShowIDCodes.isSelected());
                c.getCustomerResidentialSettings().setPrintLatePieces(cbPrintLatePieces.isSelected());
                c.getCustomerResidentialSettings().setPrintPriceOnDelNote(cmbPricePWB.getSelectedOption());
                   c.getCustomerResidentialSettings().setClientDelNoteFormLayout((FormLayout)cmbLayoutClient.getSelectedItem());
                c.getCustomerResidentialSettings().setPrintClientDeliveryNote(cmbPrintClientDeliveryNote.getSelectedOption());
                if (usePwbRent && cbAllowRentPWB.isVisible() && cbAllowRentPWB.isEnabled()){
                    int allowRent = 0;
                    if (cbAllowRentPWB.isSelected()) allowRent = 1;
                    c.getCustomerResidentialSettings().setRentForClients(allowRent);
                }
                if (cbOneTimeCharge != null){
                    c.getCustomerResidentialSettings().setOneTimeCharge(cbOneTimeCharge.isSelected() ? 1 : 0);
                    if(c.getCustomerResidentialSettings().getOneTimeCharge() == 1){
                        c.getCustomerResidentialSettings().setOneTimeChargeProduct(srfOneTimeChargeProduct.getSelectedProduct());
                    }
                } 
                if(useResidentDelNote){
                     c.getCustomerResidentialSettings().setDeliveryNoteLayout((FormLayout)cmbResDeliveryNoteLayout.getSelectedItem());
                }
            }else{
                if (c.getCustomerResidentialSettings() != null && c.getCustomerResidentialSettings().getDbFlag() != 'I'){
                	c.getCustomerResidentialSettings().setDbFlag('D');
            	}else{
                    c.setCustomerResidentialSettings(null); 
                }
            }
            
            if (c.getCustomerResidentialSettings() != null){
                c.getCustomerResidentialSettings().setAllowUnknownClients(cbAllowUnknownClient.isVisible() && cbAllowUnknownClient.isSelected() ? 1 : 0);
                // 0 when the pool box is hidden or unticked. Otherwise the combo option is stored
                // when that combo is shown and enabled, else 1.
                c.getCustomerResidentialSettings().setAllowPoolClients(cbAllowPoolClient.isVisible() && cbAllowPoolClient.isSelected()? cmbAllowPoolClient.isVisible()&&cmbAllowPoolClient.isEnabled() ? cmbAllowPoolClient.getSelectedOption():1: 0);
                c.getCustomerResidentialSettings().setInactiveClientsServiceDays((Integer)sfInactiveClientsServiceDays.getValue());
                c.getCustomerResidentialSettings().setAllowClientInvoiceEmailing(cbAllowClientInvoiceEmailing.isVisible() && cbAllowClientInvoiceEmailing.isSelected());
            }
            
            
        }
       
        if (useFakt && c.getCustomerResidentialSettings() != null && usePWB){
            c.getCustomerResidentialSettings().setEndUserPriceList((GeneralPriceList)cmbEndUserPriceList.getSelectedItem());
        }
        
        c.setInternetOrdering(cbInternetOrdering.isSelected());
        if (cbInternetOrdering.isSelected()){
        	CustomerInternetOptions cio = null; 
        	cio= c.getCustomerInternetOptions();
        	if (cio == null){
        		cio= new CustomerInternetOptions();
        	}
            cio.setStockCountWebPortal(cbStockCountWebPortal.isSelected());
            cio.setOrderByDateWebPortal(cbOrderByDateWebPortal.isSelected());
            cio.setMaintainStockLevels(cbMaintainStockLevels.isSelected());
            cio.setMaintainStdDeliv(cbMaintainStandardDelivery.isSelected());
            cio.setOrderLinen(cbOrderLinen.isSelected());
            cio.setOrderGarments(cbOrderGarments.isSelected());
            cio.setOrderSalesItems(cbOrderSalesItems.isSelected());
            cio.setGarmentsWebPortal(cbGarmentsWebPortal.isSelected());
            cio.setWearerWebPortal(cbWearerWebPortal.isSelected());
            if (cbWearerWebPortal.isSelected()){
            	cio.setWebWearersEmailAddress(emailAddressForWebTabPanel.getEmailAddress());
            	cio.setWebWearersPassword(txtPassword.getText());
            }else{
            	cio.setWebWearersEmailAddress("");
            	cio.setWebWearersPassword("");
            }
            cio.setGarmentsUseFunctions(cbGarmentsUseFunctions.isSelected());
            cio.setResidentialWebPortal(cbResidentialWebPortal.isSelected());
            int appWOrder = 0;
            if(cbAutoApproveWebWorkOrder.isSelected())appWOrder = 1;
            cio.setAutoApproveWebWorkOrder(appWOrder);
            cio.setWorkOrderSupApprovalReq(cbApproveSupervisorRequired.isSelected());
            c.setCustomerInternetOptions(cio);
            
            CustomerResidentialSettings crs = c.getCustomerResidentialSettings();
            if (crs != null){
            	crs.setWebPortalBilling(cbShowWebPortalBilling.isSelected() ? 1 : 0);
            	crs.setWebPortalDelayedPieces(cbShowWebPortalDelayedPieces.isSelected() ? 1 : 0);
            	// The label radio is 1-based and is stored 0-based.
            	crs.setWebPortalLabels(rbLabels.getSelectedValue()- 1);
            	crs.setLabelPrinter((LabelPrinter)cmbLabelPrinter.getSelectedItem());
            }
        }else{
        	// Internet options are removed whenever ordering is off, even if they were set up
        	// earlier.
        	c.setCustomerInternetOptions(null);// this might already exist with PWB
        }
        c.setReceiveFromLaundryScan(cbItemsReceivedFromLaundry.isSelected());
        c.setSendToLaundryScan(cbItemsToSendToLaundry.isSelected());
        if (getMode() == 1){
            c.setAlternateSorting(alternateSorting);
        }
        if(hasBde){
        	c.setTdcCode(txtTdcCode.getValue());
            c.setAllVisitingMonths(srfVisitingMonths.getVisitingMonths());
            c.setBonusAgreement(cbBonusAgreement.isSelected());
        }
        
        if(useWearerGarmentsBudget){
           c.setWearerGarmentsBudget(cbUseWearerGarmentsBudget.isSelected());
        }else{
           c.setWearerGarmentsBudget(false); // if not set in module settings (useWearerGarmentsBudget) - set to false
        }
         
        if(hasCleanroomBatches){
           c.setReturnSameContainer(cbReturnSameContainer.isSelected()); //Reverse Wash 
           c.setOwnBatch(cbOwnBatch.isSelected()); // Individual Batch
        }
        if(hasEnvServices){
           CustomerEnvInfo cei = null;
           // Environmental info is kept only for a non-zero waste amount; a zero amount stores
           // null.
           if(txtWastePerYear.getValue()!=0){
            cei = new CustomerEnvInfo();
            cei.setWastePerYear(txtWastePerYear.getValue());
            cei.setStartDatePowerOfAtt(dfPowerStartDate.getSQLDate());
            cei.setEndDatePowerOfAtt(dfPowerEndDate.getSQLDate());
            cei.setMunicipality((Municipality)cmbMunicipality.getSelectedItem());
            cei.setWasteSite((WasteSite)cmbWasteSite.getSelectedItem());
           }
            c.setCustomerEnvInfo(cei);
        }
        if(hasScrutiny){
             c.setScrutinyExcludeCheckBags(cbExcludeBags.isSelected() ? 1 : 0);
             c.setScrutinyExcludeCheckDV(cbExcludeDeliveryVariations.isSelected() ? 1 : 0);
        }
        if(isMAL){
            c.setSoldToCustomer(txtSoldToCustomer.getText());
            c.setBillToCustomer(txtBillToCustomer.getText());
        } 
        if(hasZipSalesEmpl){
            c.setSalesEmployee1(srfSalesEmpl1.getSelectedEmployee());
            c.setSalesEmployee2(srfSalesEmpl2.getSelectedEmployee());
        }
        if (txtCustomerServiceCostsPrice != null){
            c.setAllCustomerServiceCostsPrices(txtCustomerServiceCostsPrice.getAllPrices());
        }
        //if unchecking "Charge Service Costs" all prices should be deleted when confirmed/saved
        if (cbChargeServiceCosts != null && !cbChargeServiceCosts.isSelected()){
            if (c.getAllCustomerServiceCostsPrices() != null && c.getAllCustomerServiceCostsPrices().size() > 0){
                Iterator it = c.getAllCustomerServiceCostsPrices().iterator();
                IPOPrice price = null;
                while(it.hasNext()){
                    price = (IPOPrice)it.next();
                    price.setDbFlag('D');
                }
           }
        }

        // Delivery days are flagged for saving only when they differ from those loaded, except in
        // modes 1 and 4.
        if(getMode() != 1 && getMode() != 4){
            c.setSaveLinenDeliveryDays(!compareDeliveryDays(initialLinenDeliverydays,c.getLinenDeliveryDays()));
            c.setSaveGarmentDeliveryDays(!compareDeliveryDays(initialGarmentDeliverydays,c.getGarmentDeliveryDays())); 
            c.setSavePwbDeliveryDays(usePWB && !compareDeliveryDays(initialPwbDeliverydays, c.getPwbDeliveryDays()));
        }
        
        if(getMode() == 2){
            c.setAddedNewLinenDeliveryDay(isDeliveryDayAdded(initialLinenDeliverydays, c.getLinenDeliveryDays()));
            c.setAddedNewGarmentDeliveryDay(isDeliveryDayAdded(initialGarmentDeliverydays,c.getGarmentDeliveryDays()));
        }
        
        c.setConsignmentContactPerson((ContactPerson)cmbConsignmentContactPerson.getSelectedItem());
        c.setConsignmentnoteToEmail(cbConsignmentNoteToEmail.isSelected());
        if(cbInOutscanConfirmDept!=null && cbInOutscanConfirmDept.isVisible())
        	c.setInOutscanConfirmDept(cbInOutscanConfirmDept.isSelected());
        else
        	c.setInOutscanConfirmDept(false);
        if(settingBillingTab == 2){
        	 if(customerBillingInfoActivated && c.getCustomerBillingInfo() != null){
        		 // Under billing tab 2, the print-invoice flag follows the copy count: 0 copies
        		 // gives 0, any other count gives 1.
        		 c.getCustomerBillingInfo().setPrintInvoice((sfInvoiceCopies.getIntValue() == 0 ? 0 : 1));
        	 }
        }
        if(useTRADE){
            c.setDeliveryTerm((DeliveryTerm)cmbDeliveryTerm.getSelectedItem());
            if(c.getDeliveryTerm() != null && cmbDeliveryTerm.getSelectedItem() != null && ((DeliveryTerm)cmbDeliveryTerm.getSelectedItem()).getDescription(ABSSettings.getCurrentLanguage()) != null){
	            c.getDeliveryTerm().setDescriptionUserLang(((DeliveryTerm)cmbDeliveryTerm.getSelectedItem()).getDescription(ABSSettings.getCurrentLanguage()).getDescription());
            }
            if(cbAllowPartialInvoicing!=null){
            	c.setAllowPartialInvoicing(cbAllowPartialInvoicing.isSelected());
            }
        }
    	// Only when customer locker sharing is switched on are the main-customer type and sort
    	// customer taken from the locker field; otherwise a type of zero or below becomes 1, and a
    	// positive stored type is kept as it is.
    	if(ssALLOWCUSTLOCKERSHARING==(short)1){
            c.setMainCustomerType(txtLockerMainCustomer.getValue());
            c.setSortCustomer(txtLockerMainCustomer.getMainLockerCustomer());
        }
    	else if (c.getMainCustomerType()<=0)
            c.setMainCustomerType(1);
    	if(hasRelatedLoanBilling)
    		c.setNotChargeOutstandingLoans(cbNotChargeOutstandingLoans.isSelected());
    	
    	// In mode 1, a customer-related option of 3 or lower clears the other customer; in every
    	// other case the customer from the search field is stored, which may be null.
    	if(getMode() == 1 && cmbCustomerRelated.getSelectedOption()<=3){
    		c.setOtherCustomer(null);
    	}else
    		c.setOtherCustomer(srfOtherCustomer.getSelectedCustomer());
    	//new fields coming from flex
    	if(hasFlexFields)
    		jFlexComp.mapScreenToObject(c);
    	
    }
 // else: no account number needed
    }
}
