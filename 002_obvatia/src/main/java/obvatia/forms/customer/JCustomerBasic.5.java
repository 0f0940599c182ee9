package obvatia.forms.customer;
import obvatia.forms.GenericAddressMapPanel;
import obvatia.forms.GenericEmailAddressPanel;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.plant.FormLayoutComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.swing.JABSTextField;
import obvatia.swing.button.JABSButton;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Shared layout and enable/disable logic for the customer form's General, Delivery and Garments
 * tabs. The feature flags below decide which optional rows are placed and which controls are
 * disabled, so each condition here has to match its counterpart in the layout method.
 */
public abstract class JCustomerBasic extends JCustomerInner
{
   //Tab General
   protected JABSFaddingLabel  titleContactInfo, titleMiscellaneous;
   protected JLabel            lblSearchName, lblSiccode,
                               lblPhone, lblFax, lblEmail, lblCountry, lblLanguage, lblCurrency,
                               lblMarketSegment, lblSalesArea, lblChain, lblRemark,
                               lblDateActive, lblDateInactive,
                               lblDefaultBU, lblDefaultInvoiceBU, lblServiceEmployee, lblSalesEmpl1, lblSalesEmpl2;
   protected JABSStringTextField txtSearchName, txtPhone, txtFax, txtLegalName;
   protected JABSLabel lblNationalAccount, lblLegalName, lblAccountReceivable, lblCocNumber, lblMasterAccount;
   protected JABSCheckBox      cbInternalCustomer;
   protected JABSDateField     dfDateActive, dfDateInactive;
   protected JABSButton        btnContactPersons, btnContracts, btnSurvey, btnServicePeriods;
   protected JABSTextArea      txtRemark;
   protected JABSTextField     txtPnNumber, txtCocNumber;
   protected JABSCustomerSearchField srfAccountReceivable, srfCommonCustomer;
   /**
    * This panel is excluded from Java serialization of the form.
    */
   protected transient GenericEmailAddressPanel emailAddressPanel;
   protected GenericAddressMapPanel mailAddressPanel;
   protected MasterAccountField txtMasterAccount;
   protected CountryComboBox   cmbCountry;
   protected LanguageComboBox  cmbLanguage;
   protected CurrencyComboBox  cmbCurrency;
   protected MarketSegmentComboBox cmbMarketSegment;
   protected SalesAreaComboBox cmbSalesArea;
   protected NationalAccountComboBox cmbNationalAccount;
   protected ChainComboBox     cmbChain;
   protected CustomerRankingComboBox   cmbRanking;
   protected AcquisitionCodeComboBox cmbAcquisitionCode;
   protected BusinessUnitComboBox cmbDefaultBU, cmbDefaultInvoiceBU;
   protected JABSSicCodeSearchField srfSicCode;
   protected JABSEmployeeSearchField srfServiceEmployee,srfSalesEmpl1,srfSalesEmpl2;
   protected JABSOptionsComboBox	cmbCustomerType;
//Tab Delivery
   protected JLabel            lblPhasedDeliveryWO;
   protected JABSCheckBox      cbConsignmentNote, cbDeliveryNotePrices, cbShortages, cbPasserByCustomer, cbBulkDelivery,
                               cbOverDeliveries, cbSignatureRequired, cbUsesBundles, cbAllocationMethod, cbOnSiteSoilScan, cbLockerManagement, cbUseGarmentDispenser, 
                               cbCodeUniquely, cbSwingSuitDelivery;
   protected JABSOptionsComboBox cmbConsignmentNoteLevel, cmbPhasedDeliveryWO;
   protected FormLayoutComboBox  cmbConsignmentNoteLayout;
   protected ContactPersonComboBox	cmbConsignmentContactPerson;
   protected JABSCheckBox cbConsignmentNoteToEmail;
//Tab Garments
   protected JABSCheckBox      cbCogAllowedOnlyPlpc;

   //Properties
   protected boolean           hasWashRoom, usePointOfSale, hasRouteAssistantEU, settingInternalBU;
   protected boolean           hasSiccodes, hasBde, useRouteAssistant, useMAG, isAMM, hasRouteAssistantSoilScan;
   protected String            taxdefinition;

   protected boolean           hasZipSalesEmpl, hasBudgetControlReallocate, isCustomerCodeBDE, hasRouteAssitantPDS, hasBusinessIntelligence;
   
   /**
    * This flag is package-private, unlike the other flags, and it decides whether the PLPC-only
    * COG checkbox is disabled.
    */
   boolean useExtendedCodeUniqueCog;
  
   /**
    * Reduced General tab with only the remark, phone, fax and contact-persons controls, for the
    * limited form variant. The title row puts miscellaneous on the left and contact info on the
    * right.
    */
   protected ABSGridBagPanel buildTabGeneralLimited()
   {
      ABSGridBagPanel generalTab = new ABSGridBagPanel();

      int idx = 1;
      
      generalTab.addFilledComponent(titleMiscellaneous, idx, 1, 4, 1, GridBagConstraints.HORIZONTAL);
      generalTab.addFilledComponent(titleContactInfo,   idx, 5, 4, 1, GridBagConstraints.HORIZONTAL);
      
      idx ++;

      //Col 1
      generalTab.addComponent(lblRemark, idx, 1);
      
      JScrollPane scrollPane = new JScrollPane(txtRemark);
         scrollPane.setPreferredSize(new Dimension(275, 60));
         int noOfRows = 2;
         // The remark area covers this row and the next in columns 2-4, so the fax row below only
         // places items in columns 5-6.
         generalTab.addFilledComponent(scrollPane, idx, 2, 3, noOfRows, GridBagConstraints.HORIZONTAL);
      //Col 3
      generalTab.addComponent(lblPhone, 		idx,             5);
      generalTab.addComponent(txtPhone, 		idx,             6, 1, 1);
      generalTab.addFilledComponent(btnContactPersons, 	idx,             7, 2, 1, GridBagConstraints.HORIZONTAL);
      
      idx ++;
      
      //Col 3      
      generalTab.addComponent(lblFax, idx, 	5, 1, 1);
      generalTab.addComponent(txtFax, idx,   		6, 1, 1);
      
      idx ++;      
      idx = Math.max(idx, idx + 2);
      
      return generalTab;
   }

   /**
    * Greys out the General-tab controls that the limited variant must not edit. Each optional
    * control is touched only under the flag that decides whether it is shown.
    */
   protected void disableLimitedComponentsGeneral()
   {
      lblLegalName.setEnabled(false);
      txtLegalName.setEnabled(false);
      
      lblSearchName.setEnabled(false);
      txtSearchName.setEnabled(false);
      
      btnContracts.setEnabled(false);
      
      lblAccountReceivable.setEnabled(false);
      srfAccountReceivable.setEnabled(false);
      
      lblDateActive.setEnabled(false);
      dfDateActive.setEnabled(false);
      
      lblDefaultBU.setEnabled(false);
      cmbDefaultBU.setEnabled(false);
    
      lblDateInactive.setEnabled(false);
      dfDateInactive.setEnabled(false);
      
      cbInternalCustomer.setEnabled(false);
      // The customer-type combo is placed only under this same condition in buildTabGeneral. The
      // internal-customer checkbox is disabled either way.
      if(useMAG || settingInternalBU)
      {
         cmbCustomerType.setEnabled(false);
      }
      
      
      lblDefaultInvoiceBU.setEnabled(false);
      cmbDefaultInvoiceBU.setEnabled(false);
      // Disabling the panel on its own is not enough for its address labels. Each one is greyed
      // out explicitly to match the other disabled labels.
      mailAddressPanel.setEnabled(false);
      mailAddressPanel.lblAddress2.setEnabled(false);
      mailAddressPanel.lblCity_State_ZipCode.setEnabled(false);
      mailAddressPanel.lblStreetHouse.setEnabled(false);
      mailAddressPanel.lblAddress1.setEnabled(false);
      lblCountry.setEnabled(false);
      cmbCountry.setEnabled(false);
      lblEmail.setEnabled(false);
      // The email panel's text field is disabled directly rather than through the panel.
      emailAddressPanel.getTxtEmailAddress().setEnabled(false);
      lblLanguage.setEnabled(false);
      cmbLanguage.setEnabled(false);
      
      lblServiceEmployee.setEnabled(false);
      srfServiceEmployee.setEnabled(false);
      // The sales employee fields exist on the tab only when zip-based sales employees are
      // enabled, so they are disabled only then.
      if(hasZipSalesEmpl)
      {
         lblSalesEmpl1.setEnabled(false);
         srfSalesEmpl1.setEnabled(false);
         
         lblSalesEmpl2.setEnabled(false);
         srfSalesEmpl2.setEnabled(false);
      }
      
      lblMarketSegment.setEnabled(false);
      cmbMarketSegment.setEnabled(false);
      
      lblSiccode.setEnabled(false);
      if(hasSiccodes)
      {
         srfSicCode.setEnabled(false);	
      }
      
      lblSalesArea.setEnabled(false);
      cmbSalesArea.setEnabled(false);
      
      lblNationalAccount.setEnabled(false);
      cmbNationalAccount.setEnabled(false);
      
      lblChain.setEnabled(false);
      cmbChain.setEnabled(false);
      
      lblMasterAccount.setEnabled(false);
      txtMasterAccount.setEnabled(false);

      if(hasBde||isAMM||hasBusinessIntelligence)
      {
         srfCommonCustomer.setEnabled(false);
      }
      
      lblCurrency.setEnabled(false);
      cmbCurrency.setEnabled(false);
      
      btnSurvey.setEnabled(false);
      lblCocNumber.setEnabled(false);
      txtCocNumber.setEnabled(false);
      txtPnNumber.setEnabled(false);
      
      cmbRanking.setEnabled(false);
      
      if(hasWashRoom)
      {
         btnServicePeriods.setEnabled(false);
      }
      
      if(hasBde)
      {
         cmbAcquisitionCode.setEnabled(false);
      }
   }

   /**
    * Greys out the Delivery-tab controls for the limited variant. Feature-dependent checkboxes are
    * only disabled when their feature flag is set.
    */
   protected void disableLimitedComponentsDelivery()
   {
      if(hasBudgetControlReallocate)
      {
         cbAllocationMethod.setEnabled(false);   
      }
      
      cbBulkDelivery.setEnabled(false);
      cbUsesBundles.setEnabled(false);
      
      cbShortages.setEnabled(false);
      
      cbOverDeliveries.setEnabled(false);
   
      cbPasserByCustomer.setEnabled(false);
      // The signature checkbox is only disabled under the route-assistant flags. Its layout
      // presumably uses the same condition.
      if(useRouteAssistant || hasRouteAssistantEU || hasRouteAssitantPDS)
      {
         cbSignatureRequired.setEnabled(false);
      }
      if(hasRouteAssistantSoilScan)
      {
         cbOnSiteSoilScan.setEnabled(false);
      }
      // taxdefinition is read only when one of the two flags is set, because of the short-circuit.
      // When either flag is true it has to be non-null, or equals throws.
      if ((usePointOfSale || isCustomerCodeBDE)&& taxdefinition.equals("EU"))
      {
         cbDeliveryNotePrices.setEnabled(false);
      }
      cbConsignmentNote.setEnabled(false);
      cmbConsignmentNoteLevel.setEnabled(false);
      cmbConsignmentNoteLayout.setEnabled(false);
      cmbConsignmentContactPerson.setEnabled(false);
      cbConsignmentNoteToEmail.setEnabled(false);
   }

   /**
    * Greys out the Garments-tab controls for the limited variant. Several of these fields are
    * declared outside this class.
    */
   protected void disableLimitedComponentsGarments()
   {
      lblServiceTeam.setEnabled(false);
      cmbServiceTeam.setEnabled(false);
      lblReturnGarments.setEnabled(false);
      cmbReturnGarments.setEnabled(false);
      lblOutScanSort.setEnabled(false);
      cmbOutScanSort.setEnabled(false);

      lblPhasedDeliveryWO.setEnabled(false);
      cmbPhasedDeliveryWO.setEnabled(false);

      cbLockerManagement.setEnabled(false);
      cbUseLockerObligated.setEnabled(false);
      cbUseGarmentDispenser.setEnabled(false);
      cbCodeUniquely.setEnabled(false);
      cbSwingSuitDelivery.setEnabled(false);      
      
      cbAllowAutomaticSales.setEnabled(false);
      cbSeasonAutoflagAllowed.setEnabled(false);
      // The deposit-stock checkbox only applies when deposit stock or rent-on-stock is in use.
      if(useDepositStock||useRentOnStock)
      {
         cbDepositStockAllowed.setEnabled(false);
      }
      cbOutscanConfirmWearerChange.setEnabled(false);
      cbShowReasonCodeOutscan.setEnabled(false);
      cbInOutscanConfirmDept.setEnabled(false);

      // The checkbox for COG allowed only with PLPC is only touched when extended unique coding is
      // enabled.
      if(useExtendedCodeUniqueCog)
      {
         cbCogAllowedOnlyPlpc.setEnabled(false);
      }
      
      lblFirst.setEnabled(false);
      lblDays1.setEnabled(false);
      sfFirst.setEnabled(false);
      cmbFirstDayGrade.setEnabled(false);
      lblFirstIssue.setEnabled(false);
      cmbFirstIssueGrade.setEnabled(false);
      lblAfterwards.setEnabled(false);
      cmbQualityGrade.setEnabled(false);
      cbShowLockerOnRouteList.setEnabled(false);
      cbNameTapeLayout.setEnabled(false);
	}

   /**
    * Builds the full General tab as a grid with two column groups: a left group in columns 1-4 and
    * a right group in columns 5-8. idxLeft and idxRight track the next free row of each group, and
    * they are brought together at every section title.
    */
   protected ABSGridBagPanel buildTabGeneral()
   {
      int idxLeft = 1, idxRight = 1;
      ABSGridBagPanel generalTab = new ABSGridBagPanel();
      
      generalTab.addFilledComponent(titleGeneral, 1, 1, 8, 1, GridBagConstraints.HORIZONTAL);
//Col 1
      generalTab.addComponent(lblLegalName, 		2, 1);
      generalTab.addFilledComponent(txtLegalName, 	2, 2, 3, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblSearchName, 2, 5, 1, 1);
      generalTab.addFilledComponent(txtSearchName, 	2, 6, 1, 1, GridBagConstraints.HORIZONTAL);
      generalTab.addFilledComponent(btnContracts, 	2, 7, 2, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addFilledComponent(titleGeneral, idxLeft++, 1, 8, 1, GridBagConstraints.HORIZONTAL);
      
      // The right column starts on the same row as the left one, so both halves of the section
      // line up side by side.
      idxRight = idxLeft;
      
      generalTab.addComponent(lblLegalName, idxLeft, 1);
      generalTab.addFilledComponent(txtLegalName, idxLeft ++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblAccountReceivable, idxLeft, 1);
      generalTab.addFilledComponent(srfAccountReceivable, idxLeft ++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
      
      if(hasContractPO)
      {
      	 generalTab.addComponent(cbSubcontractor, idxLeft ++, 2);
      	 generalTab.addComponent(lblSubcontractPartner, idxLeft, 1);
      	 generalTab.addFilledComponent(cmbSubcontractPartner, idxLeft ++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
      }
      generalTab.addComponent(lblDefaultBU, idxLeft, 1);
      generalTab.addFilledComponent(cmbDefaultBU, idxLeft ++, 2, 3, 1, GridBagConstraints.HORIZONTAL);

      generalTab.addComponent(lblDefaultInvoiceBU, idxLeft, 1);
      generalTab.addFilledComponent(cmbDefaultInvoiceBU, idxLeft ++, 2, 3, 1, GridBagConstraints.HORIZONTAL);

//Col 3
      generalTab.addComponent(lblSearchName, 	 		idxRight, 5, 1, 1);
      generalTab.addFilledComponent(txtSearchName, 		idxRight, 6, 1, 1, GridBagConstraints.HORIZONTAL);
      generalTab.addFilledComponent(btnContracts, 	 	idxRight ++, 7, 2, 1, GridBagConstraints.HORIZONTAL);

//Col 3-4      
      generalTab.addComponent(lblDateActive, 	idxRight,               5);
      generalTab.addComponent(dfDateActive,  	idxRight,            6);
      generalTab.addComponent(cbActive,      	idxRight ++,            7);

      generalTab.addComponent(lblDateInactive, 	idxRight,               5);
      generalTab.addComponent(dfDateInactive,  	idxRight,            6);
      if(useMAG||settingInternalBU)
      {
         generalTab.addComponent(cbInternalCustomer, idxRight ++, 7);
         generalTab.addFilledComponent(cmbCustomerType, idxRight ++,  7, 2,  1, GridBagConstraints.HORIZONTAL);	
      }
      else
      {
         // The internal-customer checkbox and the customer-type combo take two right-column rows.
         // Skip the same two rows when they are hidden so the rows below keep the same positions
         // with either flag setting.
         idxRight ++;
         idxRight ++;
      }
      		   
      generalTab.addFilledComponent(titleContactInfo, idxLeft ++, 1, 8, 1, GridBagConstraints.HORIZONTAL);
      // Move the left cursor down to the taller of the two columns so the next section title
      // starts below both columns and overlaps neither.
      idxLeft = Math.max(idxLeft, idxRight);
      
      generalTab.addFilledComponent(titleContactInfo, idxLeft ++, 1, 8, 1, GridBagConstraints.HORIZONTAL);

      // Both columns of the contact section start on the row just below its title.
      idxRight = idxLeft;
      
      // The address panel places its own labels and fields starting at this row in column 1, four
      // columns wide. It fills three rows, which is why the cursor moves on by 3 below.
      mailAddressPanel.setComponentsOnPanel(generalTab, idxLeft, 1, 4);
      idxLeft += 3;      
      //Wegen Adresse drei Zeilen
            
      generalTab.addComponent(lblCountry, 		idxLeft ,     1);
      generalTab.addFilledComponent(cmbCountry,	idxLeft ++,   2, 3, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblEmail, 	  	idxLeft ,              1);
      emailAddressPanel.setComponentsOnPanel(generalTab, idxLeft ++, 2, 3, 2);
      if(hasZipSalesEmpl)
      {
         generalTab.addComponent(lblSalesEmpl1, idxLeft,1);
         generalTab.addFilledComponent(srfSalesEmpl1, idxLeft ++, 2, 3, 1,  GridBagConstraints.HORIZONTAL);
      }
      
//Col 3      
      generalTab.addComponent(lblPhone, 		idxRight,             5);
      generalTab.addComponent(txtPhone, 		idxRight,             6, 1, 1);
      generalTab.addFilledComponent(btnContactPersons, 	idxRight ++,               7, 2, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblFax, idxRight, 5, 1, 1);
      generalTab.addComponent(txtFax, idxRight ++, 6, 1, 1);
      // One more right-column row is skipped, so the language row sits one row below fax and
      // leaves an empty row between them.
      idxRight ++;
      //Col 3      
      
      generalTab.addComponent(lblLanguage, 		idxRight,                 5);
      generalTab.addFilledComponent(cmbLanguage,   idxRight ++,                 6, 3, 1,  GridBagConstraints.HORIZONTAL);
            
      generalTab.addComponent(lblServiceEmployee, 		idxRight,                 5);
      generalTab.addFilledComponent(srfServiceEmployee,   idxRight ++,           6, 3, 1,  GridBagConstraints.HORIZONTAL);
        
      if(hasZipSalesEmpl)
      {
         generalTab.addComponent(lblSalesEmpl2, idxRight,5);
         generalTab.addFilledComponent(srfSalesEmpl2, idxRight ++, 6, 3, 1,  GridBagConstraints.HORIZONTAL);
      }
      // Both columns meet again before the categories title. For example, left ending at row 12
      // and right at row 11 puts the title on row 12.
      idxLeft = Math.max(idxLeft, idxRight);
      
      generalTab.addFilledComponent(titleCategories, idxLeft ++,   1, 8, 1, GridBagConstraints.HORIZONTAL);

      idxRight = idxLeft;
      
      generalTab.addComponent(lblMarketSegment, 	idxLeft,               1);
      // Market segment and the SIC code share one row. The row cursor only moves forward on the
      // SIC field.
      generalTab.addFilledComponent(cmbMarketSegment, 	idxLeft,                   2, 1, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblSiccode, 	        	idxLeft,         3);
      // With SIC codes enabled a search field goes in this cell, otherwise a plain text field. The
      // disable method only touches the search field, and only under the same flag.
      if(hasSiccodes)
      {
         generalTab.addFilledComponent(srfSicCode,       idxLeft ++,              4, 1, 1, GridBagConstraints.HORIZONTAL);
      }
      else
      {
         generalTab.addFilledComponent(txtSiccode,       idxLeft ++,             4, 1, 1, GridBagConstraints.HORIZONTAL);
      }

      generalTab.addComponent(lblSalesArea, 		idxLeft,                 1);
      generalTab.addFilledComponent(cmbSalesArea, 		idxLeft ++,                 2, 3, 1, GridBagConstraints.HORIZONTAL);
      
      // The right column started at the first categories row, so national account lines up with
      // market segment and chain with sales area.
      generalTab.addComponent(lblNationalAccount, 	idxRight,              5);
      generalTab.addFilledComponent(cmbNationalAccount, 	idxRight ++,               6, 3, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblChain, 			idxRight,               5);
      generalTab.addFilledComponent(cmbChain,    idxRight ++,               6, 3, 1, GridBagConstraints.HORIZONTAL);
      
      idxLeft = Math.max(idxLeft, idxRight);
     
      generalTab.addFilledComponent(titleMiscellaneous, idxLeft ++,   1, 8, 1, GridBagConstraints.HORIZONTAL);

      idxRight = idxLeft;

      generalTab.addComponent(lblMasterAccount, 			idxLeft,                 1);
      generalTab.addFilledComponent(txtMasterAccount, 	    idxLeft ++,         2, 3, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblRemark, idxLeft,1);
      
      JScrollPane scrollPane = new JScrollPane(txtRemark);
         scrollPane.setPreferredSize(new Dimension(275, 60));
         int noOfRows = 2;
         // The remark area covers two grid rows, so the left cursor moves on by the same noOfRows
         // and the next field does not land inside it.
         generalTab.addFilledComponent(scrollPane, idxLeft, 2, 3, noOfRows, GridBagConstraints.HORIZONTAL);
         idxLeft += noOfRows;
         
      // This flag combination must stay identical to the one in disableLimitedComponentsGeneral,
      // which only disables the common-customer field when it has been placed.
      if(hasBde||isAMM||hasBusinessIntelligence)
      {
      
         generalTab.addComponent(lblCommonCustomer, idxLeft, 		   1);
         generalTab.addFilledComponent(srfCommonCustomer, idxLeft ++, 2, 3, 1, GridBagConstraints.HORIZONTAL);
      }            
//END SPLIT Col 1

//BEGIN COl3/4      
      generalTab.addComponent(lblCurrency, 	idxRight,             5);
      generalTab.addComponent(cmbCurrency, 	idxRight,             6, 1, 1);
      generalTab.addFilledComponent(btnSurvey, 	idxRight ++,               7, 2, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblCocNumber, 	    	idxRight,              5);
      generalTab.addComponent(txtCocNumber, 	        idxRight,              6);
      generalTab.addFilledComponent(txtPnNumber, 	idxRight ++,               7, 2, 1, GridBagConstraints.HORIZONTAL);
      
      generalTab.addComponent(lblRanking,      idxRight,              5);
      generalTab.addComponent(cmbRanking,      idxRight,               6);
      // The ranking row always uses one right-column row. Without the service-periods button the
      // row is still counted, so the acquisition row stays in the same place.
      if(hasWashRoom)
      {
         generalTab.addFilledComponent(btnServicePeriods, idxRight ++,               7, 2, 1, GridBagConstraints.HORIZONTAL);
      }
      else
      {
         idxRight ++;
      }
      
      if(hasBde)
      {
         generalTab.addComponent(lblAcquisition, idxRight, 				5);
         generalTab.addFilledComponent(cmbAcquisitionCode, idxRight ++,    6, 3, 1, GridBagConstraints.HORIZONTAL);
      }
	  return generalTab;      		   
   }
}
