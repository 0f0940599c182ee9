package obvatia.forms.customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.forms.garment.JABSPriceField;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.TableModelListener;

public class JProductListPerCustomer extends JABSPresentationObject
    implements TableModelListener {

    transient ABSResourceBundle res;
    transient ABSResourceBundle resStockRoom;
    private boolean deliveryDaysUS = false;
    private JLabel lblCustomer;
    private JABSRedisplayField txtCustomer;
    private JLabel lblProduct;
    private JABSProductSearchField srfProduct;
    private ProductComboBox cmbProduct;
    private JLabel lblSizeDefinition;
    private SizeDefinitionComboBox cmbSizeDefinition;
    private JLabel lblFinishingMethod;
    private FinishingMethodComboBox cmbFinishingMethod;
    private JLabel lblStartDate;
    private JABSDateField dfStartDate;
    private JLabel lblEndDate;
    public JABSDateField dfEndDate;
    private JABSFaddingLabel titleBilling;
    private JLabel lblBillingMethod;
    private JABSOptionsComboBox cmbBillingMethod;
    private JLabel lblResidualValueScheme;
    private ResidualValueSchemeComboBox cmbResidualValueScheme;
    private JABSCheckBox cbResetRvUponReissue;
    private JABSPriceField txtCustomerReissuePrice;

    private JLabel lblEndRentDateMethod;
    private JABSOptionsComboBox cmbEndRentDateMethod;
    private JABSCheckBox cbMinResidualValueAmount;
    private JGenericPriceField minResValueAmountField;
    private JLabel lblDepreciationLossScheme;
    private ResidualValueSchemeComboBox cmbDepreciationLossScheme;
    private JButton btnPerReasonCode;
    private JPanel cardPanel;
    private ButtonGroup btnGroup1;
    private boolean hasFreeCleanChange;
    private JABSFaddingLabel titlePrices;

    private transient PricesContainer pricesContainer;

    private JABSFaddingLabel titleLogistics;
    private JABSRadioButton rbDelayedEvenExchange;
    private JABSRadioButton rbFixedDeliveryScheme;
    private JABSCheckBox cbStraightEvenExchange;
    private JLabel lblInclude;
    private JABSCheckBox cbDeeDeliveryFrequency;
    private JLabel lblReturnMerchandise;
    private JABSOptionsComboBox cmbReturnMerchandise;
    private JABSCheckBox cbSeasonRelated;
    private SeasonTypeComboBox cmbSeasonType;
    private JLabel lblSeasonalRent;
    private JABSOptionsComboBox cmbSeasonalRent;
    private JABSCheckBox cbChargeRentInactive;
    private JLabel lblDeliveryScheme;
    private JABSRedisplayField txtDeliveryScheme;
    private DeliverySchemeComboBox cmbDeliveryScheme;
    private JLabel lblDeliveryDays;
    private JProductDeliveryDays dfAllWeek;
    private JButton btnDefineDeliveryQuantity;
    private JABSFaddingLabel titleNewLogistics;
    private JABSCheckBox cbSoilCounted;
    private JLabel lblSoilCountMethod;
    private JABSOptionsComboBox cmbSoilCountMethod;
    private JLabel lblOnSiteInventory;
    private JABSRentalQtysField dfOnSiteInventory;
    private JABSCheckBox cbCleanCounted;
    private JABSCheckBox cbOnSiteInventoryCount;
    private JABSCheckBox cbSRCChargeRent;
    private JABSFaddingLabel titleCustSpecificDefinition;
    private JABSCheckBox cbChargeResValueNewOnly;

    private JABSCheckBox cbCodeUniquely;
    private JButton btnViewUI;

    private JABSCheckBox cbAutomaticSales;
    private JABSCheckBox cbCustomerRelated;
    private JABSCheckBox cbAutoReplAfterLifeTime;
    private JABSCheckBox cbAllowSales;
    private JABSFaddingLabel titleInventoryControl;
    private JABSCheckBox cbSystematicReplacement;
    private ABSRBBtnGroup btnGroupSystematicReplacement;
    private JABSRealTextField dfPercOfSoilCount;
    private JABSRealTextField dfPercOfCircInv;
    private JABSNumberTextField dfFixedQtyInventory;
    private JABSRealTextField dfPercOfBilledQty;
    private JABSCheckBox cbDeliverReplaceQty;
    private JLabel lblCalculateEvery;
    private JABSOptionsComboBox cmbCalculateEvery;

    private JABSFaddingLabel titleCustSpecDef;
    private JLabel lblCode;
    private JABSStringTextField txtCode;
    private JLabel lblDescription;
    private JABSStringTextField txtDescription;
    private JLabel lblLocation;
    private JABSStringTextField txtLocation;
    private JABSCheckBox cbUniqueLocation;
    private JABSCheckBox cbSpecificBundleSize;
    private JABSSpinField spSpecificBundleSize;
    private JABSCheckBox cbMaxWashes;
    private JABSSpinField spMaxWashes;
    private JLabel lblAvgWeight;
    private JABSRealTextField dfAvgWeight;
    private JLabel lblQtyFreeOfCharge;
    private JABSSpinField spQtyFreeOfCharge;
    private JLabel lblEmblemTemplate;

    /**
     * Builds the whole form. Module flags and system settings are read first because every panel
     * builder and layout branch below reads them to decide which components exist and which rows
     * they take; moving a read below its first use makes that branch see the field's default.
     */
    protected void jbInit() {
        try {
            hasEdiFakt = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                "EDIFAKT");

        } catch (Exception ex) {
            hasEdiFakt = false;
        }

        try {
            hasUnderUse = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                "UNDERUSE");
        } catch (Exception ex) {
            hasUnderUse = false;
        }

        // Wash COG charging needs both settings: the boolean must be true and the integer setting
        // must equal exactly 2. Any failure turns it off.
        try {
            boolean s1 = ProxyAppServer.getInstance().getBooleanSettingValue(
                "CHARGEWASHCOGCHG/WEEK");
            boolean s2 = (ProxyAppServer.getInstance().
                          getIntegerSettingValue("CHANGESWEEKRELATEDTOMAX") == 2);
            ssCOGEnabled = s1 && s2;
        } catch (Exception ex) {
            ssCOGEnabled = false;
        }



        try {
            useMatStorage = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                "MATSTORAGE");
        } catch (Exception ex) {
            useMatStorage = false;
        }

     try {
      hasDepositStock = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
          "DEPOSITSTOCK");
    } catch (Exception ex) {
      hasDepositStock = false;
    }

    try {
      hasRentOnStock = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
          "RENTONSTOCK");
    } catch (Exception ex) {
      hasRentOnStock = false;
    }


     try {
      hasSRCRent = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
          "SRCRENT");
    } catch (Exception ex) {
      hasSRCRent = false;
    }


    try {
      hasRAS = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
          "RAS");
    } catch (Exception ex) {
      hasRAS = false;
    }


    try {
      isBNLCustomer = CustomerCode.BNL.getCode().equalsIgnoreCase(
          ProxyAppServer.getInstance().getCompanyShortName());
    } catch (Exception e) {ExceptionHandler.handle(e);
    }

    try {
      isBDECustomer = CustomerCode.BDE.getCode().equalsIgnoreCase(
          ProxyAppServer.getInstance().getCompanyShortName());
    } catch (Exception e) {ExceptionHandler.handle(e);
    }

        useWearerGarmentsBudget = false;
        try {
          useWearerGarmentsBudget = ProxyAppServer.getInstance().hasModule(
              ABSSettings.getCurrentBusinessUnit().getPlant().
              getCode(), "WEARERGARMENTSBUDGET");
        }
        catch (Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex,"");
          useWearerGarmentsBudget = false;
        }

        useMasterAccountManagement = false;
        try {
            useMasterAccountManagement = ProxyAppServer.getInstance().
                hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                          getCode(), "MASTERACCOUNTMANAGEMENT");

        } catch (Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex, "Cannot check module MASTERACCOUNTMANAGEMENT");
            useMasterAccountManagement = false;
        }


            hasRelatedLoanBilling = false;
    try {
      hasRelatedLoanBilling = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"RELATEDLOANBILLING");

    } catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex, "Cannot check module RELATEDLOANBILLING");
      hasRelatedLoanBilling = false;
    }

        hasHeavySoil = false;
        try{
        hasHeavySoil = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
            "HEAVYSOIL");
            }
            catch(Exception ex){
            ExceptionHandler.handleWithLogOnly(ex, "Cannot check module HEAVYSOIL");
            hasHeavySoil = false;}

        hasAutoReplaceDifference = false;
        try {
            hasAutoReplaceDifference = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().
                getCode(), "AUTOREPLACEDIFFERENCE");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Cannot check module AUTOREPLACEDIFFERENCE");
            hasAutoReplaceDifference = false;
        }

        try {
            hasInvoicePerActivity = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().
                getCode(), "INVOICEPERACTIVITY");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Cannot check module INVOICEPERACTIVITY");
            hasInvoicePerActivity = false;
        }




        hasFillPercentage = false;
        try{
            hasFillPercentage = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"FILLPERCENTAGE");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Cannot check module FILLPERCENTAGE");
        }


        try {
            hasInvoicePerActivity = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().
                getCode(), "INVOICEPERACTIVITY");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Cannot check module INVOICEPERACTIVITY");
            hasInvoicePerActivity = false;
        }

        hasORS = false;
        try {
            hasORS = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"ORS");
       } catch (Exception ex) {
           ExceptionHandler.handleWithLogOnly(ex, "Cannot check module ORS");
       }
       hasImageCare=false;
       try {
          hasImageCare = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"IMAGECARE");
       } catch (Exception ex) {
         ExceptionHandler.handleWithLogOnly(ex, "Cannot check module FILLPERCENTAGE");
       }

       hasCustomerProductConversion = false;
       try {
         hasCustomerProductConversion = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"PHASEINOUTPLPC");
       } catch (Exception ex) {
         ExceptionHandler.handleWithLogOnly(ex, "Cannot check module PHASEINOUTPLPC");
       }

       useTreatmentCheck = 0;
                try {
            useTreatmentCheck = ProxyAppServer.getInstance().
                               getIntegerSettingValue(
                                   "USETREATMENTCHECK");
        } catch(Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "");
        }

       commissionExtension = 0;
       try {
        commissionExtension = ProxyAppServer.getInstance().
                              getIntegerSettingValue(
                                  "COMMISSIONEXTENSION");
       } catch (Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex, "");
       }

        // This read has no try, so an exception here leaves jbInit and nothing after it is built.
        freeOfChargeInclPerDate = ProxyAppServer.getInstance().
                                  getBooleanSettingValue("FREEOFCHARGEINCPLPERDATE");

        deliveryQtyMessage = 0;
        try {
          deliveryQtyMessage = ProxyAppServer.getInstance().getIntegerSettingValue(
              "DELIVERYQTYMESSAGE");
        }
        catch (Exception e) {
          deliveryQtyMessage=0;
          ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }

        // Same condition as ssCOGEnabled, but without a catch; a failing lookup stops the form
        // build.
        cogEnabled = ProxyAppServer.getInstance().getBooleanSettingValue(
            "CHARGEWASHCOGCHG/WEEK") &&
                (ProxyAppServer.getInstance().getIntegerSettingValue("CHANGESWEEKRELATEDTOMAX")==2);

        try {
          invWashBasedOnSoilCount =  ProxyAppServer.getInstance().getBooleanSettingValue("INVWASHBASEDONSOILCOUNT");
          // "Fixed" means the plant has its own value, so the setting is not the default.
          invWashBasedOnSoilCountFixed =  !ProxyAppServer.getInstance().isSettingUsedAsDefault("INVWASHBASEDONSOILCOUNT");

      }
      catch (Exception e) {
        ExceptionHandler.handle(e);
        invWashBasedOnSoilCount = false;
        invWashBasedOnSoilCountFixed = false;
      }


      hasZipSalesEmployee = false;
      try {
          hasZipSalesEmployee = ProxyAppServer.getInstance().hasModule(
              ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                  "ZIPSALESEMPLOYEE");
      }
      catch(Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex, "");
      }

      hasCommission = false;
      try {
          hasCommission = ProxyAppServer.getInstance().hasModule(
              ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                  "COMMISSION");
      }
      catch(Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex, "");
      }

      // The duplicate sales person setting is only read when the ZIPSALESEMPLOYEE module is
      // present; otherwise the field keeps its prior value.
      if (hasZipSalesEmployee) {
        try {
          allowDuplicateSalesPersonSysSetting =
              ProxyAppServer.getInstance().getBooleanSettingValue(
                  "ALLOWDUPLSALESPERSONPLPC");
        }
        catch (Exception ex) {
          ExceptionHandler.handle(ex,res.getString("msgErrorGettingSystemSetting") + " " + "ALLOWDUPLSALESPERSONPLPC");
          allowDuplicateSalesPersonSysSetting = false;
        }
      }

      minMaxQtyToDeliverSetting=0;
      try {
        minMaxQtyToDeliverSetting = ProxyAppServer.getInstance().getIntegerSettingValue(
            "MINMAXQTYTODELIVER");
      }
      catch (Exception e) {
        minMaxQtyToDeliverSetting=0;
        ExceptionHandler.handleWithLogOnly(e, e.getMessage());
      }

      noOfWashesNoCheckpoint = 0;
      try {
       noOfWashesNoCheckpoint = ProxyAppServer.getInstance().getIntegerSettingValue("NOOFWASHESNOCHECKPOINT");
      } catch (Exception e) {
       noOfWashesNoCheckpoint = 0;
       ExceptionHandler.handleWithLogOnly(e,e.getMessage());
      }

      // Both bundles must be loaded before the layout below, which takes all tab titles and label
      // texts from res.
      res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
      resStockRoom = ABSResourceBundle.getBundle("StockRoom_Res");
      try {
        comboFixedInfo = ProxyAppServer.getInstance().
                         getContractMgr().
                         getFixedInfoForCombosInPLPCScreen();
      }
      catch (Exception e) {
        ExceptionHandler.handle(e);
      }

      hasCentralStock = false;
      try {
       hasCentralStock = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
      }
      catch(Exception e) {
       ExceptionHandler.handleWithLogOnly(e, e.getMessage());
      }

      hasCustomerCostSpec = false;
      try {
      hasCustomerCostSpec = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                "CUSTOMERCOSTSPEC");
      }
      catch(Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, "");
      }

      hasServiceCosts = false;
      try {
        hasServiceCosts = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                "SERVICECOSTS");
      }
      catch(Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, "");
      }

      try {
        hasInternalCalc = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
            "INTERNALCALC");
      }
      catch(Exception e) {
        hasInternalCalc = false;
      }

      try {
                hasContractPo = ProxyAppServer.getInstance().hasModule(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                    "CONTRACTPO");
      }
        catch (Exception e) {
        ExceptionHandler.handleWithLogOnly(e, "");
        hasContractPo = false;
      }


            hasTextileControlling = false;
      try {
        hasTextileControlling = ProxyAppServer.getInstance().hasModule(
                  ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                      "TEXTILECONTROLLING");
            }
            catch(Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, "");
            }

    try {
        ProxyAppServer.getInstance().getIntegerSettingValue("CHARGELOSSUNIQUEPOOLDAYS");
      }catch(Exception ex){
        ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
      }

      hasRelatedLoanBilling = false;
      try {
        hasRelatedLoanBilling = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                    "RELATEDLOANBILLING");
      }
      catch(Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, "");
      }

      hasSelfPayingClients = false;
      try {
          hasSelfPayingClients = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SELFPAYINGCLIENTS");
      }
      catch(Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex, "");
      }

      hasRouteAssistant = false;
      try {
          // Either the classic or the Android route assistant module turns on the route assistant
          // fields.
          hasRouteAssistant = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANT") ||
        				              ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTANDROID");

      }
      catch(Exception e) { ExceptionHandler.handle(e); }

      hasCleanroomBatches = false;
      try {
          hasCleanroomBatches = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOMBATCHES");
      }

      catch(Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "");
      }

      autoSoilSystemSetting = 0;
      try {
        autoSoilSystemSetting = ProxyAppServer.getInstance().getIntegerSettingValue("AUTOSOIL");
      }
      catch (Exception e) {
        autoSoilSystemSetting = 0;
        ExceptionHandler.handleWithLogOnly(e, e.getMessage());
      }

      plpcResetRvOnReissueSystemSetting = 0;
      try {
        plpcResetRvOnReissueSystemSetting = ProxyAppServer.getInstance().getIntegerSettingValue(
            "PLPCRESETRVONREISSUE");
      }
      catch (Exception e) {
        plpcResetRvOnReissueSystemSetting = 0;
        ExceptionHandler.handleWithLogOnly(e, e.getMessage());
      }

      settingPLPCDETERMINEENDRENTDATE = 0;
      try {
        settingPLPCDETERMINEENDRENTDATE = ProxyAppServer.getInstance().getIntegerSettingValue("PLPCDETERMINEENDRENTDATE");
      }
      catch (Exception e) {
        ExceptionHandler.handle(e);
      }

      isDefaultAutoSoilSystemSetting = false;
      try {
        isDefaultAutoSoilSystemSetting = ProxyAppServer.getInstance().isSettingUsedAsDefault("AUTOSOIL");
      }
      catch (Exception e) {
        isDefaultAutoSoilSystemSetting = false;
        ExceptionHandler.handleWithLogOnly(e, e.getMessage());
      }

      hasEasyCare = false;
      try {
        hasEasyCare = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().
            getCode(), "EASYCARE");
        }
      catch (Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex, "Cannot check module EASYCARE");
       }


      hasCustomerInsurancePriceProduct = false;
      try {
      hasCustomerInsurancePriceProduct = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().
            getCode(), "CUSTOMERINSURANCEPRICEPRODUCT");
          }
      catch (Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex, "Cannot check module CUSTOMERINSURANCEPRICEPRODUCT");
       }

      hasMinResidualValueAmount = false;
      try {
        hasMinResidualValueAmount = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
            "MINRESIDUALVALUEAMOUNT");
      }
      catch (Exception e) {
        ExceptionHandler.handle(e);
      }

 
      settingDEFINEDEFAULTSUPPLIERPLPC = 0;
      try {
        settingDEFINEDEFAULTSUPPLIERPLPC = ProxyAppServer.getInstance().getIntegerSettingValue("DEFINEDEFAULTSUPPLIERPLPC");
      }
      catch (Exception e) {
        settingDEFINEDEFAULTSUPPLIERPLPC = 0;
        ExceptionHandler.handleWithLogOnly(e, e.getMessage());
      }

      // All these flags share one try. If one lookup fails, the ones after it in this block keep
      // their earlier values.
      try {
          hasBudgetControl = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
              "BUDGETCONTROL");
          hasBudgetControlReallocate = ProxyAppServer.getInstance().hasModule(
              ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
              "BUDGETCONTROLREALLOCATE");
          hasWebPortalBI = ProxyAppServer.getInstance().hasModule(
              ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
              "WEBPORTALBI");
          hasBudgetMGMInvoiceing = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
    "BUDGETMGMTINVOICING");

              //A BUDGETCONTROL module with value REALLOCATE does not count as the budget module.
              if (hasBudgetControl) {
                  hasBudgetModule =
                        true;
                  String moduleValue = ProxyAppServer.getInstance().getModuleValue(
                      ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                      "BUDGETCONTROL");
                  if ("REALLOCATE".equalsIgnoreCase(moduleValue))
                      hasBudgetModule = false;
              }

              // Budget BI needs both BUDGETCONTROL and WEBPORTALBI, whatever the BUDGETCONTROL
              // module value is.
              hasBudgetBI = hasBudgetControl && hasWebPortalBI;

              hasFreeCleanChange = ProxyAppServer.getInstance().hasModule(ABSSettings.
                  getCurrentBusinessUnit().getPlant().getCode(),
                  "FREECLEANCHANGE");

        }
        catch(Exception e) {
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }



            try {
              hasFlexFields = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FLEXFIELDS");
          } catch (Exception ex) {
              hasFlexFields = false;
          }

      try {
        systemSettingFixedWearersChanges = ProxyAppServer.getInstance().getIntegerSettingValue("FIXEDWEARERSCHANGESINV");
      }
      catch(Exception ex) {
        systemSettingFixedWearersChanges = 0;
      }

      try {
        systemSettingChargeWashChGPerWeek = ProxyAppServer.getInstance().getBooleanSettingValue("CHARGEWASHCHG/WEEK");
      }
      catch(Exception ex) {
        systemSettingChargeWashChGPerWeek = false;
      }



        // The button group must exist before the panel builders, which may add radio buttons to
        // it.
        btnGroup1 = new ButtonGroup();

        // Each builder creates the components that the layout code below places. They must all run
        // before any addComponent call, or a null component would be added.
        createHeaderPanel();
        createBillingPanel();
        createPricesPanel();
        createLogisticsPanel();
        createNewLogisticsPanel();
        createCustSpecDefPanel();
        createInvControlPanel();
        createGainLostPanel();
        createDepositStockPanel();
        createSpecialPanel();
        createProductConversion();
        createRaggedItemActions();

        if (hasInternalCalc) {
          createInternalCalculationPanel();
        }
      // This is true when the AUTOSOIL setting is non-zero, or when it is zero only because it is
      // the default. The same test decides the auto soil tab below.
      if (autoSoilSystemSetting != 0 || (autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting))
        createAutoSoilPanel();

      createFlexFieldsTab();

//---------------- General Tab --------------------------------------
        panelGeneral = new ABSGridBagPanel(new Insets(1, 2, 0, 2));
        // The card panel fills rows 3 to 14 of columns 1 to 8. The right-hand logistics panel
        // starts at row 2 and spans CARD_H + 1 = 13 rows, so it also ends at row 14.
        final int CARD_H = 12;
        final int PRICE_H=5;
        // The right-column lower block starts at row 15, level with the prices title, so both
        // columns stay aligned.
        int savLine2=15;
        panelGeneral.addFilledComponent(titleBilling, 1, 1, 8, 1, 2);
        panelGeneral.addComponent(lblBillingMethod, 2, 1, 1, 1);
        panelGeneral.addFilledComponent(cmbBillingMethod, 2, 2, 7, 1, 2);

        // The left half uses columns 1 to 8 and the right half columns 9 to 14.
        panelGeneral.addFilledComponent(cardPanel, 3, 1, 8, CARD_H, GridBagConstraints.BOTH);

        ABSGridBagPanel gridBagPanel1;
        int line = 1;
        panelGeneral.addFilledComponent(titleLogistics, line++, 9, 6, 1, 2);
        gridBagPanel1 = new ABSGridBagPanel();
        // Rows inside gridBagPanel1 are counted again from 1. It is a separate grid, and its
        // column numbers are only local.
        line = 1;
        gridBagPanel1.addComponent(rbDelayedEvenExchange, line, 9, 6, 1);
        line++;

        gridBagPanel1.addComponent(Box.createRigidArea(ABSGridBagPanel.
                DUMMY_FIELD), line, 9);
        gridBagPanel1.addComponent(lblReturnMerchandise, line, 10);
        gridBagPanel1.addFilledComponent(cmbReturnMerchandise, line++, 11, 4, 1, 2);

        gridBagPanel1.addComponent(Box.createRigidArea(ABSGridBagPanel.
                DUMMY_FIELD), line, 9);
        gridBagPanel1.addComponent(lblInclude, line, 10);
        gridBagPanel1.addFilledComponent(cbDeeDeliveryFrequency, line++, 11, 4, 1, 2);

        gridBagPanel1.addComponent(rbFixedDeliveryScheme, line, 9, 4, 1);
        gridBagPanel1.addComponent(cbStraightEvenExchange, line++, 13, 2, 1);

        gridBagPanel1.addComponent(cbSeasonRelated, line, 9, 3, 1);
        gridBagPanel1.addFilledComponent(cmbSeasonType, line++, 12, 3, 1, 2);

        gridBagPanel1.addComponent(lblSeasonalRent, line, 9, 3, 1);
        gridBagPanel1.addFilledComponent(cmbSeasonalRent, line++, 12, 3, 1, 2);

        gridBagPanel1.addComponent(cbChargeRentInactive, line++, 9, 6, 1);

        gridBagPanel1.addFilledComponent(btnDefineDeliveryQuantity, line++, 12, 3, 1, 2);

        gridBagPanel1.addComponent(lblResidualValueScheme, line, 9, 3, 1);
        gridBagPanel1.addFilledComponent(cmbResidualValueScheme, line, 12, 2, 1, 2);
        gridBagPanel1.addAnchoredComponent(btnPerReasonCode, line++, 14, 13);

      if (plpcResetRvOnReissueSystemSetting == 1) {

        gridBagPanel1.addFilledComponent(cbResetRvUponReissue, line, 9, 5, 1, 2);
        gridBagPanel1.addAnchoredComponent(txtCustomerReissuePrice, line++, 14, 13);
      }

      if (hasMinResidualValueAmount) {
        gridBagPanel1.addFilledComponent(cbMinResidualValueAmount,line, 9, 5, 1, 2);
        gridBagPanel1.addAnchoredComponent(minResValueAmountField, line++, 14, 13);
      }

      if (settingPLPCDETERMINEENDRENTDATE == 1) {
          gridBagPanel1.addComponent(lblEndRentDateMethod, line, 9, 6, 1);
        gridBagPanel1.addFilledComponent(cmbEndRentDateMethod, line++, 13, 6, 1, 2);
      }

      //Per-product settings for Delivery Schemes/Logistics

      gridBagPanel1.addComponent(lblDeliveryScheme, line, 9, 3, 1);
      // The text field and the combo box take the same cell.
      gridBagPanel1.addFilledComponent(txtDeliveryScheme, line, 12, 3, 1, 2);
      gridBagPanel1.addFilledComponent(cmbDeliveryScheme, line++, 12, 3, 1, 2);

        deliveryDaysUS = ProxyAppServer.getInstance().
            getBooleanSettingValue("DELIVERYDAYS_US");
      // Per-product delivery days
        if (deliveryDaysUS) { //only if enabled in the system settings
          gridBagPanel1.addComponent(lblDeliveryDays, line, 9, 2, 1);
          gridBagPanel1.addFilledComponent(dfAllWeek, line++, 11, 4, 1, 2);
        }

      gridBagPanel1.addComponent(lblDepreciationLossScheme, line, 9, 2, 1);
      gridBagPanel1.addFilledComponent(cmbDepreciationLossScheme, line++, 11, 4, 1, 2);

        JPanel panel2 = new JPanel(new BorderLayout());
        panel2.add(gridBagPanel1, BorderLayout.NORTH);

        // The BorderLayout NORTH wrapper keeps the logistics rows packed at the top of the 13-row
        // cell rather than spread over it.
        panelGeneral.addFilledComponent(panel2, 2, 9, 8, CARD_H + 1,GridBagConstraints.BOTH);

        panelGeneral.addFilledComponent(titlePrices, 15, 1, 8, 1, 2);
      panelGeneral.addComponent(pricesContainer.createPricesPanel(true), 16, 1, 8, PRICE_H, GridBagConstraints.NORTH,2);


      if (hasEasyCare) {
        // The prices panel takes rows 16 to 20 (PRICE_H = 5), so these extras go on row 21 and the
        // insurance price on row 22.
        panelGeneral.addAnchoredComponent(cbEasyCare, 16+PRICE_H, 1, GridBagConstraints.EAST);
        panelGeneral.addAnchoredComponent(easyCarePriceField, 16+PRICE_H, 3, GridBagConstraints.WEST);

      }

      if(hasCustomerInsurancePriceProduct) {
        panelGeneral.addAnchoredComponent(lblPlpcInsurance, 17+PRICE_H, 1, GridBagConstraints.WEST);
        panelGeneral.addAnchoredComponent(plpcInsurancePriceField, 17+PRICE_H, 3, GridBagConstraints.WEST);
      }
        panelGeneral.addFilledComponent(titleNewLogistics, savLine2++, 9, 6, 1, 2);

        // Column 13 starts at the same row as the soil-count checkbox, so it runs alongside column
        // 9 with its own counter.
        int savLine=savLine2;

        panelGeneral.addComponent(cbSoilCounted, savLine2++, 9, 4, 1);
        panelGeneral.addComponent(lblSoilCountMethod, savLine2, 10);
        panelGeneral.addAnchoredComponent(cmbSoilCountMethod, savLine2++, 11, 2, 1,GridBagConstraints.EAST);

        if (recOnSiteInv) {
          panelGeneral.addComponent(lblOnSiteInventory, savLine2, 10, 2, 1);
          panelGeneral.addAnchoredComponent(dfOnSiteInventory, savLine2++, 12, 13);
        }

       panelGeneral.addComponent(cbCleanCounted, savLine2++, 9, 4, 1);
       if(hasRelatedLoanBilling){
         panelGeneral.addComponent(cbNotChargeOutstandingLoans, savLine2++, 9);
       }

        JPanel dummyPanel2 = new JPanel();
        dummyPanel2.setLayout(new BorderLayout());
        dummyPanel2.add(cbCodeUniquely, BorderLayout.WEST);
        dummyPanel2.add(btnViewUI, BorderLayout.EAST);
        panelGeneral.addComponent(dummyPanel2, savLine++, 13, 2, 1);

        panelGeneral.addComponent(cbAutomaticSales, savLine++, 13, 2, 1);
        panelGeneral.addComponent(cbCustomerRelated, savLine++, 13, 2, 1);

        panelGeneral.addComponent(cbAutoReplAfterLifeTime, savLine++, 13, 2, 1);
        if(hasRelatedLoanBilling)
          panelGeneral.addComponent(cbAllowSales,savLine++, 13, 2, 1);

        ABSGridBagPanel panelAdditional = new ABSGridBagPanel();

//--------------- Additional Tab ---------------------------------
        int paLine = 1;

        // The Additional tab has two columns with separate counters. paLine is for columns 1 to 7
        // and lines, further down, is for columns 8 and up.
        panelAdditional.addFilledComponent(titleCustSpecDef, paLine++, 1, 7, 1, 2);
        if (hasEdiFakt) {
            panelAdditional.addComponent(lblCode, paLine, 1);
            panelAdditional.addComponent(txtCode, paLine, 2, 2, 1);
            panelAdditional.addComponent(lblEANNumber, paLine, 4, 1, 1, GridBagConstraints.WEST, 2);
            panelAdditional.addComponent(txtILNNumber, paLine, 5, 1, 1, GridBagConstraints.WEST, 2);
            panelAdditional.addComponent(dfEANNumber, paLine, 6, 1, 1);
            panelAdditional.addComponent(dfCheckDigit, paLine++, 7, 1, 1);
            panelAdditional.addComponent(lblDescription, paLine, 1);
            panelAdditional.addComponent(txtDescription, paLine, 2, 6, 1);
        }
        else {
            JLabel lblCodeDescription = new JLabel();
            lblCodeDescription.setText(res.getString("lblCode_Text") + " / " +
                                       res.getString("lblDescription_Text"));
            panelAdditional.addComponent(lblCodeDescription, paLine, 1);
            panelAdditional.addComponent(txtCode, paLine, 2, 2, 1);
            panelAdditional.addComponent(txtDescription, paLine++, 4, 6, 1);
        }
        if (hasEdiFakt) {
          panelAdditional.addComponent(lblNANNumber, paLine, 4, 1, 1, GridBagConstraints.WEST, 2);
          panelAdditional.addComponent(txtNANNumber, paLine++, 5, 1, 1, GridBagConstraints.WEST, 2);
        }

        panelAdditional.addComponent(lblLocation,paLine,1,1,1);
      panelAdditional.addComponent(txtLocation, paLine, 2, 1, 1);
        // A row is used either way, so the next rows stay on the same lines whether or not the
        // unique-location checkbox is shown.
        if (isBDECustomer)
          panelAdditional.addComponent(cbUniqueLocation,paLine++,3,1,1);
        else paLine++;

        panelAdditional.addComponent(cbSpecificBundleSize,paLine,2,3,1);
        panelAdditional.addComponent(spSpecificBundleSize,paLine++,5,2,1);
        // Treatment check setting 0 shows the max washes and special treatment fields. Any other
        // value swaps in the treatment check scheme combo.
        if (useTreatmentCheck == 0) {
        panelAdditional.addComponent(cbMaxWashes,paLine,2,3,1);
        panelAdditional.addComponent(spMaxWashes,paLine++,5,2,1);
        }

        panelAdditional.addComponent(lblBulkPutUp,paLine,1);
        panelAdditional.addComponent(cbBulkPutUp,paLine,2,1,1);
        panelAdditional.addFilledComponent(cmbBulkPutUp,paLine++,3,5,1, 2);

        panelAdditional.addComponent(lblWashingProcess,paLine,1);
        panelAdditional.addComponent(cbWashingProcess,paLine,2,1,1);
        panelAdditional.addFilledComponent(cmbWashingProcess,paLine++,3,5,1, 2);

        panelAdditional.addComponent(lblFinishingCode,paLine,1);
        panelAdditional.addComponent(cbFinishingCode,paLine,2,1,1);
        panelAdditional.addFilledComponent(cmbFinishingCode,paLine++,3,5,1, 2);


        if (useTreatmentCheck == 0) {
          panelAdditional.addComponent(lblWashesSpecialTreatment1,paLine,1);
        panelAdditional.addComponent(cbWashesSpecialTreatment,paLine,2);
        panelAdditional.addComponent(spWashesSpecialTreatment,paLine,3);
        panelAdditional.addComponent(lblWashesSpecialTreatment2,paLine++,4,3,1);
        }
        else {
            panelAdditional.addComponent(lblTreatmentCheckScheme,paLine,1);
            panelAdditional.addComponent(cbTreatmentCheckScheme,paLine,2,1,1);
            panelAdditional.addFilledComponent(cmbTreatmentCheckScheme,paLine++,3,5,1, 2);
        }

        //Cleanroom fields
        if (hasCleanroomBatches) {
                panelAdditional.addComponent(lblSterilisationRequired, paLine, 1);
                panelAdditional.addComponent(cbSterilisationRequired, paLine++, 2);
                panelAdditional.addComponent(lblSubcontractor, paLine, 1);
            panelAdditional.addFilledComponent(cmbSubcontractor, paLine++, 2, 5, 1, 2);
            panelAdditional.addComponent(lblTreatmentsPerSubcontractor, paLine, 1);
            panelAdditional.addFilledComponent(cmbTreatmentsPerSubcontractor, paLine++, 2, 5, 1, 2);
        }

        //Route Assistant fields
        if (hasRouteAssistant) {
                panelAdditional.addComponent(lblConfirmProductOnPda, paLine, 1);
            panelAdditional.addFilledComponent(cmbConfirmProductOnPda, paLine++, 2, 5, 1, 2);
        }

        panelAdditional.addComponent(lblAvgWeight, paLine, 1);
        panelAdditional.addComponent(dfAvgWeight, paLine, 2);
        panelAdditional.addComponent(btnCustomLogoMatDetails,paLine++,3,6,1 );

        panelAdditional.addComponent(lblQtyFreeOfCharge, paLine, 1);
        panelAdditional.addComponent(spQtyFreeOfCharge, paLine, 2);
        panelAdditional.addComponent(btnGroupFreeOfChargeFreqency.getRBButton(
                                       0), paLine, 3);
        panelAdditional.addComponent(btnGroupFreeOfChargeFreqency.getRBButton(
                                       1), paLine++, 4, 3, 1);
        panelAdditional.addComponent(lblEmblemTemplate, paLine, 1);
        panelAdditional.addFilledComponent(cmbEmblemTemplate, paLine, 2, 3, 1, 2);
        panelAdditional.addFilledComponent(btnConnectTmpToWearer, paLine++, 5, 3, 1, 2);

        panelAdditional.addComponent(lblSalesPerson, paLine, 1);
        // With the commission extension the sales person field gets 3 columns next to the payable
        // checkbox; otherwise it spans 6.
        if (hasCommission && (commissionExtension == 1)) {
          panelAdditional.addFilledComponent(srfSalesPerson, paLine, 2, 3, 1, 2);
          panelAdditional.addFilledComponent(cbCommissionPayable, paLine++, 5, 3, 1, 2);}
          else {
          panelAdditional.addFilledComponent(srfSalesPerson, paLine++, 2, 6, 1, 2);
        }

        if (hasZipSalesEmployee) {
            panelAdditional.addComponent(lblSalesEmployee2, paLine, 1);
            panelAdditional.addFilledComponent(srfSalesEmployee2, paLine++, 2, 6, 1, 2);
        }

        if (useWearerGarmentsBudget) {
            panelAdditional.addComponent(lblValueWearerBudget, paLine, 1, 1, 1);
            panelAdditional.addComponent(spValueWearerBudget, paLine, 2, 1, 1);
            panelAdditional.addComponent(lblPoints, paLine++, 3, 1, 1);
            panelAdditional.addComponent(cbAllowModificationsForSales,paLine++,2,2,1);
            panelAdditional.addComponent(cbAllowModificationsForRent,paLine++,2,2,1);
        }

        if(hasORS){
            panelAdditional.addComponent(cbDeliveryLabelLayout, paLine, 2, 1, 1);
            panelAdditional.addFilledComponent(cmbDeliveryLabelLayout, paLine++, 3, 5, 1, 2);
        }
        else paLine++;

       panelAdditional.addComponent(lblAllowReturnToStock, paLine, 1, 1, 1);
        panelAdditional.addComponent(cmbAllowReturnToStock, paLine++, 2, 3, 1);

        panelAdditional.addComponent(cbOrderViaWeb, paLine++, 2, 1, 1);

        if (minMaxQtyToDeliverSetting > 0) {
          panelAdditional.addComponent(lblMinQtyToDeliver, paLine, 1, 1, 1);
          panelAdditional.addComponent(spMinQtyToDeliver, paLine, 2, 2, 1);
          panelAdditional.addComponent(lblMaxQtyToDeliver, paLine, 3, 1, 1);
          panelAdditional.addComponent(spMaxQtyToDeliver, paLine++, 4, 2, 1);
        }

        if(hasContractPo) {
            panelAdditional.addComponent(lblPurchaseOrderNumber,paLine,1,1,1);
            panelAdditional.addComponent(cbSpecificPurchaseOrderNumber,paLine,2,1,1);
            panelAdditional.addComponent(cmbPurchaseOrderNumber,paLine,3,5,1);
            panelAdditional.addComponent(cmbPurchaseOrderLine,paLine,5,5,1);
            paLine++;
        }

        panelAdditional.addComponent(cbShowFOCInv, paLine++, 2);
        panelAdditional.addComponent(cbAllowPreWash, paLine++, 2, 1, 1);

        int lines=1;

          panelAdditional.addFilledComponent(titleInventoryControl, lines++, 8, 4, 1, 2);
          panelAdditional.addComponent(cbSystematicReplacement, lines++, 8, 4, 1);
          panelAdditional.addComponent(btnGroupSystematicReplacement.getRBButton(1), lines, 8, 2, 1);
          panelAdditional.addAnchoredComponent(dfPercOfSoilCount, lines, 10, 13);
          panelAdditional.addComponent(new JLabel("%"), lines++, 11);
          panelAdditional.addComponent(btnGroupSystematicReplacement.getRBButton(2), lines, 8, 2, 1);
          panelAdditional.addAnchoredComponent(dfPercOfCircInv, lines, 10, 13);
          panelAdditional.addComponent(new JLabel("%"), lines++, 11);
          panelAdditional.addComponent(btnGroupSystematicReplacement.getRBButton(3), lines, 8, 2, 1);
          panelAdditional.addAnchoredComponent(dfFixedQtyInventory,  lines++, 10, 13);
        if(hasRAS){
          panelAdditional.addComponent(btnGroupSystematicReplacement.getRBButton(4), lines, 8, 2, 1);
          panelAdditional.addAnchoredComponent(dfPercOfBilledQty, lines, 10, 13);
        }
          panelAdditional.addComponent(new JLabel("%"), lines++, 11);
          panelAdditional.addComponent(cbDeliverReplaceQty, lines++, 8, 3, 1);

          panelAdditional.addComponent(lblCalculateEvery, lines,  8,1,1);
          panelAdditional.addComponent(cmbCalculateEvery, lines++,9,4,1);

          if(hasSRCRent)
            panelAdditional.addComponent(cbSRCChargeRent, lines++, 8, 3, 1 );
          panelAdditional.addComponent(cbOnSiteInventoryCount, lines++, 8, 3, 1 );


        try{
          // The budget title is added only once, by whichever of the three blocks below is shown
          // first.
          boolean faddingLabelAdded = false;
          if (hasBudgetModule || hasBudgetControlReallocate) {
            if (!faddingLabelAdded) {
              panelAdditional.addFilledComponent(titleBudgetControl, lines++, 8, 4, 1, 2);
              faddingLabelAdded = true;
              }
            panelAdditional.addComponent(cbBudgetRelevant, lines++, 8, 4, 1);
           }
                if (hasBudgetControlReallocate || (hasBudgetControl && hasWebPortalBI) ) {
              if (!faddingLabelAdded) {
                panelAdditional.addFilledComponent(titleBudgetControl, lines++, 8, 4, 1, 2);
                faddingLabelAdded = true;
              }
                panelAdditional.addComponent(lblcostReportingPrice, lines, 8, 1, 1);
                JPanel listPane = new JPanel();
                listPane.setLayout(new BoxLayout(listPane, BoxLayout.PAGE_AXIS));
                Box box = Box.createHorizontalBox();
                box.add(totalPriceRedisplayInPLPC);
                box.add(costReportingButton);
                panelAdditional.addComponent(box, lines++, 9, 2, 1);
            }
            if (hasTextileControlling || hasBudgetMGMInvoiceing ||hasBudgetBI){
              if (!faddingLabelAdded) {
                 panelAdditional.addFilledComponent(titleBudgetControl, lines++, 8, 4, 1, 2);
                 faddingLabelAdded = true;
              }

              int col = 8;
                panelAdditional.addComponent(lblBudgetUsage, lines, col++, 1, 1);
                ABSGridBagPanel internalPane = new ABSGridBagPanel();
                internalPane.addComponent(btnGroupBudgetUsage.getRBButton(2),1,1);
                // Textile controlling or invoicing without BI uses the budget combo; with BI it
                // uses the search field instead.
                if ((hasTextileControlling || hasBudgetMGMInvoiceing) && !hasBudgetBI) {
                  internalPane.addComponent(cmbCustomerBudgetDef,1,2);
                }
                else if (hasBudgetBI){
                internalPane.addComponent(srfCustomerBudgetDefinition,1, 2);
                  }
                 panelAdditional.addComponent(internalPane, lines++, col, 2, 1);
                 panelAdditional.addComponent(btnGroupBudgetUsage.getRBButton(0), lines++, col, 2, 1);
                 panelAdditional.addComponent(btnGroupBudgetUsage.getRBButton(1), lines++, col, 2, 1);
           }
          }
      catch(Exception ex){ ExceptionHandler.handleWithDialog(ex, "Error"); }

        // This read has no try; a failure goes to the catch-less path and ends the build.
        chargeResValueForGrade = ProxyAppServer.getInstance().getIntegerSettingValue("CHARGERESVALUEFORGRADE");
        if ((chargeResValueForGrade != 0) || hasCentralStock) panelAdditional.addFilledComponent(titleCustSpecificDefinition, lines++, 8, 4, 1, 2);

        if (chargeResValueForGrade != 0) panelAdditional.addComponent(cbChargeResValueNewOnly, lines++, 8, 3, 1);

        if (hasCentralStock) {
          panelAdditional.addComponent(cbStockroom, lines++, 8, 1, 1);
          // The stockroom combo and its dummy twin, with their checkboxes, share the same cells.
          panelAdditional.addComponent(cmbStockroom, lines, 8, 3, 1);
          panelAdditional.addAnchoredComponent(cbFixedStockroom, lines, 11, 17);
          panelAdditional.addComponent(cmbStockroomDummy, lines, 8, 3, 1);
          panelAdditional.addAnchoredComponent(cbFixedStockroomDummy, lines++, 11, 17);
          panelAdditional.addAnchoredComponent(txtStockroomDefinedAtLevel, lines++, 8, 3, 1, 17);
        }

        if(settingDEFINEDEFAULTSUPPLIERPLPC == 1){
          panelAdditional.addComponent(cbDefaultSupplier,lines++,8,4,1);
          panelAdditional.addComponent(srfDefaultSupplier,lines++,8,4,1);
        }

//-------------Miscellaneous Tab--------------------------------------------------------
        ABSGridBagPanel panelMiscellaneous = new ABSGridBagPanel();
        int misLine1 = 1;

        panelMiscellaneous.addFilledComponent(titleLostReason, misLine1++, 1, 4, 1, 2);

        panelMiscellaneous.addComponent(lblGainReason, misLine1, 1, 1, 1);
          panelMiscellaneous.addFilledComponent(cmbGainReason, misLine1++, 2, 3, 1, 2);
          panelMiscellaneous.addComponent(lblGainFrom, misLine1, 1, 1, 1);
          panelMiscellaneous.addFilledComponent(cmbGainCompetitor, misLine1++, 2, 3, 1, 2);
          panelMiscellaneous.addComponent(lblLostReason, misLine1, 1, 1, 1);
          panelMiscellaneous.addFilledComponent(cmbLostReason, misLine1++, 2, 3, 1, 2);
          panelMiscellaneous.addComponent(lblLostFrom, misLine1, 1, 1, 1);
          panelMiscellaneous.addFilledComponent(cmbLostCompetitor, misLine1++, 2, 3, 1, 2);

      // The deposit stock block in columns 5 to 7 counts rows from 1, beside the gain/lost block
      // in columns 1 to 4.
      int misLine11 = 1;
      if (hasDepositStock || hasRentOnStock) {
        panelMiscellaneous.addFilledComponent(titleDepositStock, misLine11++, 5, 3, 1, 2);
        panelMiscellaneous.addFilledComponent(cbAllowDepositStock, misLine11++, 5, 3, 1, 2);
        if (!hasRentOnStock) {
          panelMiscellaneous.addComponent(lblDepositStockLocation, misLine11, 5, 1, 1);
          panelMiscellaneous.addComponent(txtDepositStockLocation, misLine11++, 6, 2, 1);
        }
        panelMiscellaneous.addComponent(lblDepositStockChargePerc, misLine11, 5, 1, 1);
        panelMiscellaneous.addComponent(dfDepositStockChargePerc, misLine11, 6, 1, 1);
        panelMiscellaneous.addComponent(lblDepositStockChargePerc2, misLine11++, 7, 1, 1);

        panelMiscellaneous.addComponent(txtCalculatedRentPrice, misLine11, 6, 1, 1);
        panelMiscellaneous.addComponent(lblCalculatedRentPriceCurrency, misLine11++, 7, 1, 1);

      }
      // The shared section starts below whichever of the two columns is taller. For example, 5
      // rows on the left and 7 on the right start it at row 7.
      if (misLine1 > misLine11)
      misLine11 = misLine1;

        panelMiscellaneous.addFilledComponent(titleSpecial, misLine11++, 1, 7, 1, 2);
        panelMiscellaneous.addComponent(lblRemark,misLine11,1);
        panelMiscellaneous.addFilledComponent(txtRemark,misLine11++,2,6,1,2);

        if(this.isBNLCustomer){
          panelMiscellaneous.addComponent(cbAllowToReplace,misLine11,2,3,1);
        }



        if(hasFillPercentage){
                ABSGridBagPanel myPanel = new ABSGridBagPanel(new Insets(0,0,0,0));
                myPanel.addComponent(cbSpecificFillPercentage,misLine11,1,1,1);
                myPanel.addComponent(spSpecificFillPercentage,misLine11,2,1,1);
                myPanel.addComponent(lblPercent,misLine11,3,1,1);
                panelMiscellaneous.addComponent(myPanel,misLine11,5,3,1);
        }
        // The replace checkbox and the fill percentage panel share one row, so the row advances
        // once if either is shown.
        if(hasFillPercentage || isBNLCustomer)
            misLine11++;


        panelMiscellaneous.addComponent(lblRentBU,misLine11,5,1,1);
        panelMiscellaneous.addFilledComponent(cmbRentBU,misLine11++,6,2,1,2);

        if(hasCommission && (commissionExtension == 1)) {
          panelMiscellaneous.addComponent(lblCommissionEndDate,misLine11,5,1,1);
          panelMiscellaneous.addFilledComponent(dfCommissionEndDate,misLine11++,6,2,1,2);
        }

        if(hasSelfPayingClients){
            panelMiscellaneous.addComponent(lblSelfPayment,misLine11,5);
            panelMiscellaneous.addComponent(rbSelfPayment.getRBButton(1),misLine11++,6);
            panelMiscellaneous.addComponent(rbSelfPayment.getRBButton(2),misLine11++,6);
        }

        panelMiscellaneous.addComponent(cbGDImportRelevant,misLine11++,6);

        hasAMTSORT = false;
      try {
            hasAMTSORT = ProxyAppServer.getInstance().hasModule(
                 ABSSettings.getCurrentBusinessUnit().getPlant().
                 getCode(), "AMTSORT");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Cannot check module AMTSORT");
            hasAMTSORT = false;
        }

        hasSORTINGSYSTEM = false;
        try {
            hasSORTINGSYSTEM = ProxyAppServer.getInstance().hasModule(
                 ABSSettings.getCurrentBusinessUnit().getPlant().
                 getCode(), "SORTINGSYSTEM");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Cannot check module SORTINGSYSTEM");
            hasSORTINGSYSTEM = false;
        }

        hasMULTIPLANTSETTING = false;
        try {
            hasMULTIPLANTSETTING = ProxyAppServer.getInstance().hasModule(
                 ABSSettings.getCurrentBusinessUnit().getPlant().
                 getCode(), "MULTIPLANTSETTINGS");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Cannot check module MULTIPLANTSETTINGS");
            hasMULTIPLANTSETTING = false;
        }

     try {
        settingSortBatchInterface = ProxyAppServer.getInstance().getIntegerSettingValue("SORTBATCHINTERFACE");
     } catch(Exception e) {ExceptionHandler.handle(e);}

    if (hasAMTSORT || (hasSORTINGSYSTEM && (settingSortBatchInterface == 1))) {
            panelMiscellaneous.addComponent(lblSortAddress, misLine11, 1);
            panelMiscellaneous.addComponent(txtSortAddress, misLine11, 2);
        }

        if (hasImageCare) {
            panelMiscellaneous.addComponent(lblImageCare,misLine11,5);
            panelMiscellaneous.addComponent(cmbImageCare,misLine11,6,2,1);
        }
        // The sort address and the image care fields share a row; it advances once if any of them
        // is present.
        if (hasImageCare || hasAMTSORT || (hasSORTINGSYSTEM && (settingSortBatchInterface == 1)) )
            misLine11++;

        if(hasCustomerCostSpec){
            panelMiscellaneous.addComponent(lblCustomerCostSpecification,misLine11,1);
            panelMiscellaneous.addFilledComponent(cmbCustomerCostSpecification,misLine11,2,6,1,2);
            misLine11++;
        }

        // This remembers where the product conversion block starts. Ragged item actions go in
        // column 5 from this same row.
        int idxProductPhase = misLine11;
        if(hasCustomerProductConversion){

          panelMiscellaneous.addFilledComponent(titleProductConversion, misLine11, 1, 4, 1, 2);
          misLine11++;
          panelMiscellaneous.addComponent(cbConvert, misLine11, 2, 1, 1);
          misLine11++;
          panelMiscellaneous.addComponent(lblDestProduct, misLine11, 1, 1, 1);
          panelMiscellaneous.addFilledComponent(txtDestProduct, misLine11, 2, 3, 1, 2);
          misLine11++;
          panelMiscellaneous.addComponent(lblSizeType, misLine11, 1, 1, 1);
          panelMiscellaneous.addComponent(txtSizeType, misLine11, 2, 1, 1);
          misLine11++;
          panelMiscellaneous.addComponent(lblConversionStartDate, misLine11, 1, 1, 1);
          panelMiscellaneous.addComponent(dfConversionStartDate, misLine11, 2, 1, 1);
          misLine11++;
          panelMiscellaneous.addFilledComponent(conversionTable, misLine11, 1, 3, 1, 2);
          misLine11++;
        }

      // This row is past the conversion block. It equals idxProductPhase only when the block is
      // not shown.
      int idxtextileControlling = misLine11;
      misLine11 = idxProductPhase;
      panelMiscellaneous.addFilledComponent(titleRaggedItemActions,misLine11,5,3,1,2);
      misLine11++;
      panelMiscellaneous.addComponent(lblRaggedItemAction,misLine11,5,1,1);
      panelMiscellaneous.addFilledComponent(cmbRaggedItemAction,misLine11,6,2,1,2);
      misLine11++;

      // With the product conversion block shown, the checkpoint fields go to the right column
      if (noOfWashesNoCheckpoint > 0) {
        // Example: with conversion from row 10 taking 6 rows, ragged items use rows 10 and 11, and
        // the checkpoint fields go to row 12, column 5. Without it, they go to row 10, column 1.
        boolean hasProdConversionAndTextileContr = (idxtextileControlling != idxProductPhase);
        int col = hasProdConversionAndTextileContr ? 5 : 1;
        int l = hasProdConversionAndTextileContr ? misLine11 : idxtextileControlling;

        ABSGridBagPanel internalPane = new ABSGridBagPanel();
        internalPane.addComponent(cbBypassCheckpoint,1,1);
        internalPane.addComponent(spNoOfWashesNoCheckPoint,1,2);
        internalPane.addComponent(lblNoOfWashesNoCheckPoint2,1,3);
        panelMiscellaneous.addComponent(internalPane,l,col++,4,1);
      }

        ABSGridBagPanel panelInternalCalculation = new ABSGridBagPanel();
        if (hasInternalCalc) {
            int idx2 = 1;



            panelInternalCalculation.addFilledComponent(titleInternalCalculation,idx2++,1,6,1,2);

            panelInternalCalculation.addComponent(lblWashPriceLOG,idx2,1);
            panelInternalCalculation.addComponent(txtWashPriceLOG,idx2,2);

            panelInternalCalculation.addComponent(cbInternalCalcLOG,idx2,3);
            panelInternalCalculation.addComponent(txtInternalCalcLOG,idx2,4);

            panelInternalCalculation.addComponent(lblCalcPriceLOG,idx2,5);
            panelInternalCalculation.addComponent(txtCalcPriceLOG,idx2++,6);

            panelInternalCalculation.addComponent(lblWashPriceCOG,idx2,1);
            panelInternalCalculation.addComponent(txtWashPriceCOG,idx2,2);

            panelInternalCalculation.addComponent(cbInternalCalcCOG,idx2,3);
            panelInternalCalculation.addComponent(txtInternalCalcCOG,idx2,4);

            panelInternalCalculation.addComponent(lblCalcPriceCOG,idx2,5);
            panelInternalCalculation.addComponent(txtCalcPriceCOG,idx2++,6);

        }

        ABSGridBagPanel panelAutoSoilContent = new ABSGridBagPanel();
        if (autoSoilSystemSetting != 0 || (autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting)) {
          int idxAutoSoil = 1;
          panelAutoSoilContent.addFilledComponent(titleAutoSoil, idxAutoSoil++, 1, 6, 1, 2);
          panelAutoSoilContent.addComponent(cbAutoSoil, idxAutoSoil, 1);
          panelAutoSoilContent.addComponent(btnGroupAutoSoil.getRBButton(1), idxAutoSoil, 2, 2, 1);
          panelAutoSoilContent.addComponent(dfAutoSoilPercentage, idxAutoSoil, 4);
          panelAutoSoilContent.addComponent(new JLabel("%"), idxAutoSoil++, 5);
          panelAutoSoilContent.addComponent(btnGroupAutoSoil.getRBButton(2), idxAutoSoil++, 2, 2, 1);
          // One row per weekday, seven in all, starting below the second radio button.
          for (int i = 0; i < 7; i++) {
            panelAutoSoilContent.addComponent(cbAutoSoilDay[i], idxAutoSoil + i, 2, 1, 1);
            panelAutoSoilContent.addFilledComponent(lblAutoSoilDay[i], idxAutoSoil + i, 3, 1, 1, 1);
            panelAutoSoilContent.addComponent(txtAutoSoilQty[i], idxAutoSoil + i, 4, 3, 1);
          }

        }
//-------------------------------------
      tabbedPane = new JTabbedPane();

      tabbedPane.addTab(res.getString("tabGeneral "), wrapForScroll(panelGeneral));
        tabbedPane.addTab(res.getString("Additional"), wrapForScroll(panelAdditional));
        tabbedPane.addTab(res.getString("Miscellaneous"), wrapForScroll(panelMiscellaneous));
        if (hasInternalCalc) {
          tabbedPane.addTab(res.getString("InternalCalculation"),
                            wrapForScroll(panelInternalCalculation));
        }
        if (autoSoilSystemSetting != 0 || (autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting))
        tabbedPane.addTab(res.getString("AutoSoil"), wrapForScroll(panelAutoSoilContent));

            if (hasFlexFields) {
              // A null panel means no flex fields tab is added.
              JPanel p = jFlexComp.initialize();
                  if ( p != null )
                    tabbedPane.addTab(res.getString("titleFlexFields"), wrapForScroll(p));
            }

        ABSGridBagPanel headerPanel = new ABSGridBagPanel();
        headerPanel.addComponent(lblCustomer, 1, 1);
        headerPanel.addFilledComponent(txtCustomer, 1, 2, 4, 1, 2);
        headerPanel.addComponent(lblFinishingMethod, 1, 6, 2, 1);
        headerPanel.addComponent(lblProduct, 2, 1);
        // The product search field and the product combo take the same cell.
        headerPanel.addFilledComponent(srfProduct, 2, 2, 4, 1, 2);
        headerPanel.addFilledComponent(cmbProduct, 2, 2, 4, 1, 2);
        headerPanel.addComponent(cmbFinishingMethod, 2, 6, 2, 1);
        headerPanel.addComponent(lblSizeDefinition, 3, 1);
        headerPanel.addFilledComponent(cmbSizeDefinition, 3, 2, 2, 1, 2);
      headerPanel.addAnchoredComponent(lblStartDate, 3, 4, GridBagConstraints.EAST);
        headerPanel.addAnchoredComponent(dfStartDate, 3, 5, GridBagConstraints.EAST);
        headerPanel.addComponent(lblEndDate, 3, 6);
        headerPanel.addAnchoredComponent(dfEndDate, 3, 7, GridBagConstraints.EAST);
        this.setLayout(new BorderLayout());
        this.add(headerPanel,BorderLayout.NORTH);
        this.add(tabbedPane,BorderLayout.CENTER);

    }

}
