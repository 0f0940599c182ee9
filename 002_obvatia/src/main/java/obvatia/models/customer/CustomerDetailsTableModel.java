/*
 * Turns partly filled Customer objects into table rows for the customer switchboard and dashboard.
 * The constructor registers the columns in model order: 215 for the switchboard, or six for the
 * dashboard. mapObjectToRow turns one customer into a row by asking valueOf for every column.
 * valueOf first translates a dashboard column to its switchboard number, then picks one getter per
 * column. Related objects go through display, which reduces them to a code, number or text. The
 * column indexes in the constructor, in DEFAULT_VISIBLE and in the switch cases must stay in step.
 */
package obvatia.models.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.customer.DTOMasterAccount;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.table.ABSDefaultTableModel;
import obvatia.util.ABSResourceBundle;

import java.util.ArrayList;

/**
 * Table model of the customer tables (switchboard and dashboard). The model index of a column is
 * its index in CustomerDetailsTableRowHelper, which is also its place in the column mask the
 * server reads from the visible columns (CustomerMgr.getCustomerDetailsDataContainer); column 0
 * is the key of the customer. The server returns partly filled customers; each is turned into a
 * row holding the value of every column (null for the values the server does not fill).
 * The mode chooses the columns: 1 the switchboard (all, some shown by default), 2 the dashboard
 * (its own six: key, name, search name, street, city, zip code).
 */
public class CustomerDetailsTableModel extends ABSDefaultTableModel {

    /**
     * Mode values for the constructor; only MODE_DASHBOARD is ever tested, so any other value
     * builds the switchboard columns.
     */
    public static final byte MODE_SWITCHBOARD = 1;
    public static final byte MODE_DASHBOARD = 2;

    /** Columns shown by default: number, name, visit address, phone, active. */
    private static final int[] DEFAULT_VISIBLE = {168, 171, 174, 172, 173, 177, 202};

    /**
     * The field initializer runs before the constructor body, so every addColumn call below
     * already has the bundle for its header text; being transient, the bundle is not part of
     * serialized state.
     */
    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerDetails_Res");

    /**
     * Final and set once; valueOf reads it on every cell to decide whether the column index needs
     * translating, so it must agree with the columns the constructor built.
     */
    private final byte mode;

    /**
     * The no-argument form builds the full switchboard column set.
     */
    public CustomerDetailsTableModel() {
        this(MODE_SWITCHBOARD);
    }

    public CustomerDetailsTableModel(byte mode) {
        // Stored before any column is added, so the mode is set even on the dashboard path that
        // returns early.
        this.mode = mode;
        // The dashboard branch returns early, so it never adds the switchboard columns, and its
        // six columns are all visible regardless of DEFAULT_VISIBLE.
        if (mode == MODE_DASHBOARD) {
            // the dashboard's own columns (CustomerDetailsTableRowHelper for the dashboard); it loads them all
            addColumn("COLUMN_0", res.getString("colId"), Long.class, true, "id");
            addColumn("COLUMN_1", res.getString("colName"), String.class, true, "name");
            addColumn("COLUMN_2", res.getString("colSearchName"), String.class, true, "searchname");
            addColumn("COLUMN_3", res.getString("colVisitAddressStreet"), String.class, true, "visitaddressstreet");
            addColumn("COLUMN_4", res.getString("colVisitAddressCity"), String.class, true, "visitaddresscity");
            addColumn("COLUMN_5", res.getString("colVisitAddressZipCode"), String.class, true, "visitaddresszipcode");
            // Without this return, the switchboard columns would be appended after the six, and
            // valueOf would fail on column 6 because its translation table has only six entries.
            return;
        }
        // From here on, each column's model index equals the number in its identifier, and the
        // visible flag comes from DEFAULT_VISIBLE. For example, isDefaultVisible(168) is true, so
        // the customer number starts shown, while isDefaultVisible(0) is false, so the key column
        // starts hidden.
        addColumn("COLUMN_0", res.getString("colId"), Long.class, isDefaultVisible(0), "id");
        addColumn("COLUMN_1", res.getString("colIlnNumber"), Long.class, isDefaultVisible(1), "ilnnumber");
        addColumn("COLUMN_2", res.getString("colPaymentType"), Integer.class, isDefaultVisible(2), "paymenttype");
        addColumn("COLUMN_3", res.getString("colSalesEmplNumber1"), String.class, isDefaultVisible(3), "salesemplnumber1");
        addColumn("COLUMN_4", res.getString("colSalesEmplNumber2"), String.class, isDefaultVisible(4), "salesemplnumber2");
        addColumn("COLUMN_5", res.getString("colSalesEmplName1"), String.class, isDefaultVisible(5), "salesemplname1");
        addColumn("COLUMN_6", res.getString("colSalesEmplName2"), String.class, isDefaultVisible(6), "salesemplname2");
        addColumn("COLUMN_7", res.getString("colEdiInfoCode"), String.class, isDefaultVisible(7), "ediinfocode");
        addColumn("COLUMN_8", res.getString("colSubcontractPartnerCode"), String.class, isDefaultVisible(8), "subcontractpartnercode");
        addColumn("COLUMN_9", res.getString("colSubcontractPartnerName"), String.class, isDefaultVisible(9), "subcontractpartnername");
        // The timestamp column is declared java.sql.Timestamp, and valueOf passes the customer's
        // timestamp through unchanged.
        addColumn("COLUMN_10", res.getString("colTimestamp"), java.sql.Timestamp.class, isDefaultVisible(10), "timestamp");
        addColumn("COLUMN_11", res.getString("colTransportArticleDesc"), String.class, isDefaultVisible(11), "transportarticledesc");
        addColumn("COLUMN_12", res.getString("colDeliveryTermDesc"), String.class, isDefaultVisible(12), "deliverytermdesc");
        addColumn("COLUMN_13", res.getString("colInvoiceFrequencyDesc"), String.class, isDefaultVisible(13), "invoicefrequencydesc");
        addColumn("COLUMN_14", res.getString("colDeliverySchemeDesc"), String.class, isDefaultVisible(14), "deliveryschemedesc");
        addColumn("COLUMN_15", res.getString("colLossChargeGraceSchemeDescription"), String.class, isDefaultVisible(15), "losschargegraceschemedescription");
        addColumn("COLUMN_16", res.getString("colConsignmentNoteLayoutCode"), String.class, isDefaultVisible(16), "consignmentnotelayoutcode");
        addColumn("COLUMN_17", res.getString("colConsignmentNoteLevel"), Integer.class, isDefaultVisible(17), "consignmentnotelevel");
        addColumn("COLUMN_18", res.getString("colInternetOrdering"), Boolean.class, isDefaultVisible(18), "internetordering");
        addColumn("COLUMN_19", res.getString("colImportOccupancyHHT"), Boolean.class, isDefaultVisible(19), "importoccupancyhht");
        addColumn("COLUMN_20", res.getString("colReturnLinen"), Integer.class, isDefaultVisible(20), "returnlinen");
        addColumn("COLUMN_21", res.getString("colReturnGarments"), Integer.class, isDefaultVisible(21), "returngarments");
        addColumn("COLUMN_22", res.getString("colCodeGarmentsUniquely"), Boolean.class, isDefaultVisible(22), "codegarmentsuniquely");
        addColumn("COLUMN_23", res.getString("colSystemUserID"), Long.class, isDefaultVisible(23), "systemuserid");
        addColumn("COLUMN_24", res.getString("colSwingSuitDelivery"), Boolean.class, isDefaultVisible(24), "swingsuitdelivery");
        addColumn("COLUMN_25", res.getString("colPrintLoadOptimizerDocument"), Integer.class, isDefaultVisible(25), "printloadoptimizerdocument");
        addColumn("COLUMN_26", res.getString("colGarmentRentSpecification"), Integer.class, isDefaultVisible(26), "garmentrentspecification");
        addColumn("COLUMN_27", res.getString("colChargeRepairs"), Integer.class, isDefaultVisible(27), "chargerepairs");
        addColumn("COLUMN_28", res.getString("colDaysNoPrepCharge"), Integer.class, isDefaultVisible(28), "daysnoprepcharge");
        addColumn("COLUMN_29", res.getString("colDaysSpecialGrade"), Integer.class, isDefaultVisible(29), "daysspecialgrade");
        addColumn("COLUMN_30", res.getString("colFirstDaysGradeCode"), String.class, isDefaultVisible(30), "firstdaysgradecode");
        addColumn("COLUMN_31", res.getString("colFirstIssueGradeCode"), String.class, isDefaultVisible(31), "firstissuegradecode");
        addColumn("COLUMN_32", res.getString("colQualityGradeCode"), String.class, isDefaultVisible(32), "qualitygradecode");
        addColumn("COLUMN_33", res.getString("colServiceTeamCode"), String.class, isDefaultVisible(33), "serviceteamcode");
        addColumn("COLUMN_34", res.getString("colCorrectOverDeliveries"), Boolean.class, isDefaultVisible(34), "correctoverdeliveries");
        addColumn("COLUMN_35", res.getString("colInvoiceLayoutCode"), String.class, isDefaultVisible(35), "invoicelayoutcode");
        addColumn("COLUMN_36", res.getString("colInvoiceCopies"), Integer.class, isDefaultVisible(36), "invoicecopies");
        // The Double class of column 37 matches the boxing in valueOf case 37; changing one
        // without the other would put a value of the wrong class into the column.
        addColumn("COLUMN_37", res.getString("colMinimumInvoiceAmount"), Double.class, isDefaultVisible(37), "minimuminvoiceamount");
        addColumn("COLUMN_38", res.getString("colTaxable"), Boolean.class, isDefaultVisible(38), "taxable");
        addColumn("COLUMN_39", res.getString("colPaymentMethod"), Integer.class, isDefaultVisible(39), "paymentmethod");
        addColumn("COLUMN_40", res.getString("colStatesName"), String.class, isDefaultVisible(40), "statesname");
        addColumn("COLUMN_41", res.getString("colCountyTaxAuthorityName"), String.class, isDefaultVisible(41), "countytaxauthorityname");
        addColumn("COLUMN_42", res.getString("colCityTaxAuthorityName"), String.class, isDefaultVisible(42), "citytaxauthorityname");
        addColumn("COLUMN_43", res.getString("colMarkingGarment"), String.class, isDefaultVisible(43), "markinggarment");
        addColumn("COLUMN_44", res.getString("colInvoiceFrequencyId"), Long.class, isDefaultVisible(44), "invoicefrequencyid");
        addColumn("COLUMN_45", res.getString("colCodeLabelLayoutDescription"), String.class, isDefaultVisible(45), "codelabellayoutdescription");
        addColumn("COLUMN_46", res.getString("colNameLabelLayoutDescription"), String.class, isDefaultVisible(46), "namelabellayoutdescription");
        addColumn("COLUMN_47", res.getString("colAllowPrepChargePerTemplate"), Boolean.class, isDefaultVisible(47), "allowprepchargepertemplate");
        addColumn("COLUMN_48", res.getString("colEmblemSpecification"), Integer.class, isDefaultVisible(48), "emblemspecification");
        addColumn("COLUMN_49", res.getString("colAllowNegativeStockCount"), Boolean.class, isDefaultVisible(49), "allownegativestockcount");
        addColumn("COLUMN_50", res.getString("colOutScanSort"), Integer.class, isDefaultVisible(50), "outscansort");
        addColumn("COLUMN_51", res.getString("colChargeWashFirstIssue"), Boolean.class, isDefaultVisible(51), "chargewashfirstissue");
        addColumn("COLUMN_52", res.getString("colAllowAutomaticSales"), Boolean.class, isDefaultVisible(52), "allowautomaticsales");
        addColumn("COLUMN_53", res.getString("colCustomerRelated"), Integer.class, isDefaultVisible(53), "customerrelated");
        addColumn("COLUMN_54", res.getString("colChargeResidualValue"), Boolean.class, isDefaultVisible(54), "chargeresidualvalue");
        addColumn("COLUMN_55", res.getString("colCustomersPerCluster"), String.class, isDefaultVisible(55), "customerspercluster");
        addColumn("COLUMN_56", res.getString("colRentPeriod"), Integer.class, isDefaultVisible(56), "rentperiod");
        addColumn("COLUMN_57", res.getString("colSplitInvoices"), Integer.class, isDefaultVisible(57), "splitinvoices");
        addColumn("COLUMN_58", res.getString("colVatNumber"), String.class, isDefaultVisible(58), "vatnumber");
        addColumn("COLUMN_59", res.getString("colChainCode"), String.class, isDefaultVisible(59), "chaincode");
        addColumn("COLUMN_60", res.getString("colChainName"), String.class, isDefaultVisible(60), "chainname");
        addColumn("COLUMN_61", res.getString("colGarmentInsurance"), Integer.class, isDefaultVisible(61), "garmentinsurance");
        addColumn("COLUMN_62", res.getString("colUsesBundles"), Boolean.class, isDefaultVisible(62), "usesbundles");
        addColumn("COLUMN_63", res.getString("colExtraname1"), String.class, isDefaultVisible(63), "extraname1");
        addColumn("COLUMN_64", res.getString("colExtraname2"), String.class, isDefaultVisible(64), "extraname2");
        addColumn("COLUMN_65", res.getString("colScansOnDeliveryNote"), Integer.class, isDefaultVisible(65), "scansondeliverynote");
        addColumn("COLUMN_66", res.getString("colAssociationType"), Integer.class, isDefaultVisible(66), "associationtype");
        addColumn("COLUMN_67", res.getString("colDirectInvDeliveries"), Boolean.class, isDefaultVisible(67), "directinvdeliveries");
        addColumn("COLUMN_68", res.getString("colDirectInvCleanWeights"), Boolean.class, isDefaultVisible(68), "directinvcleanweights");
        addColumn("COLUMN_69", res.getString("colDirectInvSoilWeights"), Boolean.class, isDefaultVisible(69), "directinvsoilweights");
        addColumn("COLUMN_70", res.getString("colDirectInvMinimumAmount"), Double.class, isDefaultVisible(70), "directinvminimumamount");
        addColumn("COLUMN_71", res.getString("colUseCoverPage"), Boolean.class, isDefaultVisible(71), "usecoverpage");
        addColumn("COLUMN_72", res.getString("colOrderSalesItems"), String.class, isDefaultVisible(72), "ordersalesitems");
        addColumn("COLUMN_73", res.getString("colOrderGarments"), String.class, isDefaultVisible(73), "ordergarments");
        addColumn("COLUMN_74", res.getString("colOrderLinen"), String.class, isDefaultVisible(74), "orderlinen");
        addColumn("COLUMN_75", res.getString("colMaintainStockLevels"), String.class, isDefaultVisible(75), "maintainstocklevels");
        addColumn("COLUMN_76", res.getString("colMaintainStdDeliv"), String.class, isDefaultVisible(76), "maintainstddeliv");
        addColumn("COLUMN_77", res.getString("colBulkDelivery"), Boolean.class, isDefaultVisible(77), "bulkdelivery");
        addColumn("COLUMN_78", res.getString("colOwnedContainer"), Integer.class, isDefaultVisible(78), "ownedcontainer");
        addColumn("COLUMN_79", res.getString("colEdiMethod"), Integer.class, isDefaultVisible(79), "edimethod");
        addColumn("COLUMN_80", res.getString("colDelnoteForBulkputupItems"), Integer.class, isDefaultVisible(80), "delnoteforbulkputupitems");
        addColumn("COLUMN_81", res.getString("colPasserByCustomer"), Boolean.class, isDefaultVisible(81), "passerbycustomer");
        addColumn("COLUMN_82", res.getString("colMISTurnoverSegmentCode"), String.class, isDefaultVisible(82), "misturnoversegmentcode");
        addColumn("COLUMN_83", res.getString("colDepositStockAllowed"), Boolean.class, isDefaultVisible(83), "depositstockallowed");
        addColumn("COLUMN_84", res.getString("colSeasonAutoflagAllowed"), Boolean.class, isDefaultVisible(84), "seasonautoflagallowed");
        addColumn("COLUMN_85", res.getString("colSignatureRequired"), Boolean.class, isDefaultVisible(85), "signaturerequired");
        addColumn("COLUMN_86", res.getString("colWeeklyMinInvAmount"), Boolean.class, isDefaultVisible(86), "weeklymininvamount");
        addColumn("COLUMN_87", res.getString("colOutscanconfirmwearerchng"), Boolean.class, isDefaultVisible(87), "outscanconfirmwearerchng");
        addColumn("COLUMN_88", res.getString("colFlatRatedTypeCharge"), Boolean.class, isDefaultVisible(88), "flatratedtypecharge");
        addColumn("COLUMN_89", res.getString("colInscanBasedForecast"), Boolean.class, isDefaultVisible(89), "inscanbasedforecast");
        addColumn("COLUMN_90", res.getString("colLoadingProgram"), String.class, isDefaultVisible(90), "loadingprogram");
        addColumn("COLUMN_91", res.getString("colDirectInvSalesNotes"), Boolean.class, isDefaultVisible(91), "directinvsalesnotes");
        addColumn("COLUMN_92", res.getString("colDeliveryNoteWithPrices"), Boolean.class, isDefaultVisible(92), "deliverynotewithprices");
        addColumn("COLUMN_93", res.getString("colAutoLoadPacking"), Boolean.class, isDefaultVisible(93), "autoloadpacking");
        addColumn("COLUMN_94", res.getString("colChargePreCharge"), Boolean.class, isDefaultVisible(94), "chargeprecharge");
        addColumn("COLUMN_95", res.getString("colChargeRestockingFee"), Boolean.class, isDefaultVisible(95), "chargerestockingfee");
        addColumn("COLUMN_96", res.getString("colChargeStockCharge"), Boolean.class, isDefaultVisible(96), "chargestockcharge");
        addColumn("COLUMN_97", res.getString("colPlantDepartmentCode"), String.class, isDefaultVisible(97), "plantdepartmentcode");
        addColumn("COLUMN_98", res.getString("colChargeLossCharge"), Boolean.class, isDefaultVisible(98), "chargelosscharge");
        addColumn("COLUMN_99", res.getString("colNationalAccountCode"), String.class, isDefaultVisible(99), "nationalaccountcode");
        addColumn("COLUMN_100", res.getString("colNationalAccountName"), String.class, isDefaultVisible(100), "nationalaccountname");
        addColumn("COLUMN_101", res.getString("colInheritMAPriceList"), Boolean.class, isDefaultVisible(101), "inheritmapricelist");
        addColumn("COLUMN_102", res.getString("colRestrictOnMAProducts"), Boolean.class, isDefaultVisible(102), "restrictonmaproducts");
        addColumn("COLUMN_103", res.getString("colChargeRepairCog"), Integer.class, isDefaultVisible(103), "chargerepaircog");
        addColumn("COLUMN_104", res.getString("colCompletnessCheckContainer"), Boolean.class, isDefaultVisible(104), "completnesscheckcontainer");
        addColumn("COLUMN_105", res.getString("colAllocationMethod"), Integer.class, isDefaultVisible(105), "allocationmethod");
        addColumn("COLUMN_106", res.getString("colCOGAllowedOnlyPLPC"), Boolean.class, isDefaultVisible(106), "cogallowedonlyplpc");
        addColumn("COLUMN_107", res.getString("colCustomerRanking"), String.class, isDefaultVisible(107), "customerranking");
        addColumn("COLUMN_108", res.getString("colCocNumber"), String.class, isDefaultVisible(108), "cocnumber");
        addColumn("COLUMN_109", res.getString("colPnNumber"), String.class, isDefaultVisible(109), "pnnumber");
        addColumn("COLUMN_110", res.getString("colCustomerType"), Integer.class, isDefaultVisible(110), "customertype");
        addColumn("COLUMN_111", res.getString("colOrderingStockRoomCode"), String.class, isDefaultVisible(111), "orderingstockroomcode");
        addColumn("COLUMN_112", res.getString("colOrderingStockRoomName"), String.class, isDefaultVisible(112), "orderingstockroomname");
        addColumn("COLUMN_113", res.getString("colSoldToCustomer"), String.class, isDefaultVisible(113), "soldtocustomer");
        addColumn("COLUMN_114", res.getString("colBillToCustomer"), String.class, isDefaultVisible(114), "billtocustomer");
        addColumn("COLUMN_115", res.getString("colMinInvoiceAmountToBeReached"), Double.class, isDefaultVisible(115), "mininvoiceamounttobereached");
        addColumn("COLUMN_116", res.getString("colSplitInvoicesPerActivity"), Boolean.class, isDefaultVisible(116), "splitinvoicesperactivity");
        addColumn("COLUMN_117", res.getString("colCustomerBillingInfoPaymentTerms"), String.class, isDefaultVisible(117), "customerbillinginfopaymentterms");
        addColumn("COLUMN_118", res.getString("colServiceEmplNumber"), String.class, isDefaultVisible(118), "serviceemplnumber");
        addColumn("COLUMN_119", res.getString("colServiceEmplName"), String.class, isDefaultVisible(119), "serviceemplname");
        addColumn("COLUMN_120", res.getString("colCRMCustomerNumber"), String.class, isDefaultVisible(120), "crmcustomernumber");
        addColumn("COLUMN_121", res.getString("colTaxExemptCode"), String.class, isDefaultVisible(121), "taxexemptcode");
        addColumn("COLUMN_122", res.getString("colPrintInvoice"), String.class, isDefaultVisible(122), "printinvoice");
        addColumn("COLUMN_123", res.getString("colConsolidatedInvoiceLayoutCode"), String.class, isDefaultVisible(123), "consolidatedinvoicelayoutcode");
        addColumn("COLUMN_124", res.getString("colExportDelNoteInfo"), Boolean.class, isDefaultVisible(124), "exportdelnoteinfo");
        addColumn("COLUMN_125", res.getString("colTransportLabel"), String.class, isDefaultVisible(125), "transportlabel");
        addColumn("COLUMN_126", res.getString("colDefaultBUDescription"), String.class, isDefaultVisible(126), "defaultbudescription");
        addColumn("COLUMN_127", res.getString("colCommonCustomerNumber"), String.class, isDefaultVisible(127), "commoncustomernumber");
        addColumn("COLUMN_128", res.getString("colDeliveryTermCode"), String.class, isDefaultVisible(128), "deliverytermcode");
        addColumn("COLUMN_129", res.getString("colAllowPartialInvoicing"), Boolean.class, isDefaultVisible(129), "allowpartialinvoicing");
        addColumn("COLUMN_130", res.getString("colTransportArticleCode"), String.class, isDefaultVisible(130), "transportarticlecode");
        addColumn("COLUMN_131", res.getString("colDeliverySchemeCode"), String.class, isDefaultVisible(131), "deliveryschemecode");
        addColumn("COLUMN_132", res.getString("colAutoApproveWebWorkOrder"), String.class, isDefaultVisible(132), "autoapprovewebworkorder");
        // Date columns use java.sql.Date, and valueOf returns the customer's dates without
        // conversion.
        addColumn("COLUMN_133", res.getString("colMainOrderCutoffDate"), java.sql.Date.class, isDefaultVisible(133), "mainordercutoffdate");
        addColumn("COLUMN_134", res.getString("colMainOrderExpectedDeliveryDate"), java.sql.Date.class, isDefaultVisible(134), "mainorderexpecteddeliverydate");
        addColumn("COLUMN_135", res.getString("colTargetAccount"), Boolean.class, isDefaultVisible(135), "targetaccount");
        addColumn("COLUMN_136", res.getString("colMainLockerCustomerType"), Integer.class, isDefaultVisible(136), "mainlockercustomertype");
        addColumn("COLUMN_137", res.getString("colSortCustomer"), String.class, isDefaultVisible(137), "sortcustomer");
        addColumn("COLUMN_138", res.getString("colCertificate"), String.class, isDefaultVisible(138), "certificate");
        addColumn("COLUMN_139", res.getString("colCertifRecDate"), java.sql.Date.class, isDefaultVisible(139), "certifrecdate");
        addColumn("COLUMN_140", res.getString("colAllowChargeReturnRent"), Integer.class, isDefaultVisible(140), "allowchargereturnrent");
        addColumn("COLUMN_141", res.getString("colReturnRentWeeks"), Integer.class, isDefaultVisible(141), "returnrentweeks");
        addColumn("COLUMN_142", res.getString("colAllowChargeMinRent"), Integer.class, isDefaultVisible(142), "allowchargeminrent");
        addColumn("COLUMN_143", res.getString("colMinRentWeeks"), Integer.class, isDefaultVisible(143), "minrentweeks");
        addColumn("COLUMN_144", res.getString("colPrewashforgarments"), Integer.class, isDefaultVisible(144), "prewashforgarments");
        addColumn("COLUMN_145", res.getString("colLossChargeDays"), Integer.class, isDefaultVisible(145), "losschargedays");
        addColumn("COLUMN_146", res.getString("colLossChargeGraceSchemeCodes"), String.class, isDefaultVisible(146), "losschargegraceschemecodes");
        addColumn("COLUMN_147", res.getString("colLossChargeTrigger"), Integer.class, isDefaultVisible(147), "losschargetrigger");
        addColumn("COLUMN_148", res.getString("colChargeLossForPool"), Integer.class, isDefaultVisible(148), "chargelossforpool");
        addColumn("COLUMN_149", res.getString("colWearerInternetOrdering"), String.class, isDefaultVisible(149), "wearerinternetordering");
        addColumn("COLUMN_150", res.getString("colWearerInternetOrderingReplyAddress"), String.class, isDefaultVisible(150), "wearerinternetorderingreplyaddress");
        addColumn("COLUMN_151", res.getString("colBonusPaidTo"), Integer.class, isDefaultVisible(151), "bonuspaidto");
        addColumn("COLUMN_152", res.getString("colBonusCustomerID"), String.class, isDefaultVisible(152), "bonuscustomerid");
        addColumn("COLUMN_153", res.getString("colOtherCustomer"), String.class, isDefaultVisible(153), "othercustomer");
        addColumn("COLUMN_154", res.getString("colSecondLanguage"), String.class, isDefaultVisible(154), "secondlanguage");
        addColumn("COLUMN_155", res.getString("colEdiInfoDescription"), String.class, isDefaultVisible(155), "ediinfodescription");
        addColumn("COLUMN_156", res.getString("colIdentifier1"), String.class, isDefaultVisible(156), "identifier1");
        addColumn("COLUMN_157", res.getString("colIdentifier2"), String.class, isDefaultVisible(157), "identifier2");
        addColumn("COLUMN_158", res.getString("colIdentifier3"), String.class, isDefaultVisible(158), "identifier3");
        addColumn("COLUMN_159", res.getString("colIdentifier4"), String.class, isDefaultVisible(159), "identifier4");
        addColumn("COLUMN_160", res.getString("colEdiValue1"), String.class, isDefaultVisible(160), "edivalue1");
        addColumn("COLUMN_161", res.getString("colEdiValue2"), String.class, isDefaultVisible(161), "edivalue2");
        addColumn("COLUMN_162", res.getString("colEdiValue3"), String.class, isDefaultVisible(162), "edivalue3");
        addColumn("COLUMN_163", res.getString("colEdiValue4"), String.class, isDefaultVisible(163), "edivalue4");
        addColumn("COLUMN_164", res.getString("colSubcontractor"), Integer.class, isDefaultVisible(164), "subcontractor");
        addColumn("COLUMN_165", res.getString("colReceiveFromLaundryScan"), Boolean.class, isDefaultVisible(165), "receivefromlaundryscan");
        addColumn("COLUMN_166", res.getString("colSendToLaundryScan"), Boolean.class, isDefaultVisible(166), "sendtolaundryscan");
        addColumn("COLUMN_167", res.getString("colAllowRecalcPlannedData"), Integer.class, isDefaultVisible(167), "allowrecalcplanneddata");
        // Column 168 is the first entry of DEFAULT_VISIBLE, and 171, 174, 172, 173, 177 and 202
        // are the rest. These columns, not the first ones added, are what a fresh switchboard
        // shows.
        addColumn("COLUMN_168", res.getString("colNumber"), Long.class, isDefaultVisible(168), "number");
        addColumn("COLUMN_169", res.getString("colLegalName"), String.class, isDefaultVisible(169), "legalname");
        addColumn("COLUMN_170", res.getString("colSearchName"), String.class, isDefaultVisible(170), "searchname");
        addColumn("COLUMN_171", res.getString("colName"), String.class, isDefaultVisible(171), "name");
        addColumn("COLUMN_172", res.getString("colVisitAddressZipCode"), String.class, isDefaultVisible(172), "visitaddresszipcode");
        addColumn("COLUMN_173", res.getString("colVisitAddressCity"), String.class, isDefaultVisible(173), "visitaddresscity");
        addColumn("COLUMN_174", res.getString("colVisitAddressStreet"), String.class, isDefaultVisible(174), "visitaddressstreet");
        addColumn("COLUMN_175", res.getString("colVisitAddressStreet2"), String.class, isDefaultVisible(175), "visitaddressstreet2");
        addColumn("COLUMN_176", res.getString("colVisitAddressState"), String.class, isDefaultVisible(176), "visitaddressstate");
        addColumn("COLUMN_177", res.getString("colPhoneNo"), String.class, isDefaultVisible(177), "phoneno");
        addColumn("COLUMN_178", res.getString("colFaxNo"), String.class, isDefaultVisible(178), "faxno");
        addColumn("COLUMN_179", res.getString("colEMail"), String.class, isDefaultVisible(179), "email");
        addColumn("COLUMN_180", res.getString("colDateActive"), java.sql.Date.class, isDefaultVisible(180), "dateactive");
        addColumn("COLUMN_181", res.getString("colDateInactive"), java.sql.Date.class, isDefaultVisible(181), "dateinactive");
        addColumn("COLUMN_182", res.getString("colSicCode"), String.class, isDefaultVisible(182), "siccode");
        addColumn("COLUMN_183", res.getString("colRemark"), String.class, isDefaultVisible(183), "remark");
        addColumn("COLUMN_184", res.getString("colOccupancyFromStockCount"), Boolean.class, isDefaultVisible(184), "occupancyfromstockcount");
        addColumn("COLUMN_185", res.getString("colLegacyCustomerNumber"), String.class, isDefaultVisible(185), "legacycustomernumber");
        addColumn("COLUMN_186", res.getString("colDefaultBUCode"), String.class, isDefaultVisible(186), "defaultbucode");
        addColumn("COLUMN_187", res.getString("colDebtorNumber"), Long.class, isDefaultVisible(187), "debtornumber");
        addColumn("COLUMN_188", res.getString("colUseMasterAccount"), Integer.class, isDefaultVisible(188), "usemasteraccount");
        addColumn("COLUMN_189", res.getString("colMasterAccountNumber"), Long.class, isDefaultVisible(189), "masteraccountnumber");
        addColumn("COLUMN_190", res.getString("colMarketSegmentCode"), String.class, isDefaultVisible(190), "marketsegmentcode");
        addColumn("COLUMN_191", res.getString("colSalesAreaCode"), String.class, isDefaultVisible(191), "salesareacode");
        addColumn("COLUMN_192", res.getString("colCurrencyCode"), String.class, isDefaultVisible(192), "currencycode");
        addColumn("COLUMN_193", res.getString("colCountryCode"), String.class, isDefaultVisible(193), "countrycode");
        addColumn("COLUMN_194", res.getString("colLanguageCode"), String.class, isDefaultVisible(194), "languagecode");
        addColumn("COLUMN_195", res.getString("colCommunicationMethodCode"), String.class, isDefaultVisible(195), "communicationmethodcode");
        addColumn("COLUMN_196", res.getString("colSoilCount"), Boolean.class, isDefaultVisible(196), "soilcount");
        addColumn("COLUMN_197", res.getString("colDeliveryNoteLayoutCode"), String.class, isDefaultVisible(197), "deliverynotelayoutcode");
        addColumn("COLUMN_198", res.getString("colLockerManagement"), Boolean.class, isDefaultVisible(198), "lockermanagement");
        addColumn("COLUMN_199", res.getString("colUsesGarmentDispenser"), Boolean.class, isDefaultVisible(199), "usesgarmentdispenser");
        addColumn("COLUMN_200", res.getString("colStandardQtyDefinition"), Integer.class, isDefaultVisible(200), "standardqtydefinition");
        addColumn("COLUMN_201", res.getString("colCorrectShortages"), Boolean.class, isDefaultVisible(201), "correctshortages");
        // Column 202 is the last entry of DEFAULT_VISIBLE, so the active flag is visible from the
        // start.
        addColumn("COLUMN_202", res.getString("colActive"), Boolean.class, isDefaultVisible(202), "active");
        addColumn("COLUMN_203", res.getString("colWearerGarmentsBudget"), String.class, isDefaultVisible(203), "wearergarmentsbudget");
        addColumn("COLUMN_204", res.getString("colCustomerBillingInfoConsolidateInvoice"), Boolean.class, isDefaultVisible(204), "customerbillinginfoconsolidateinvoice");
        addColumn("COLUMN_205", res.getString("colDefaultInvoiceBUCode"), String.class, isDefaultVisible(205), "defaultinvoicebucode");
        addColumn("COLUMN_206", res.getString("colConsignmentNoteContactPersonNumber"), String.class, isDefaultVisible(206), "consignmentnotecontactpersonnumber");
        addColumn("COLUMN_207", res.getString("colConsignmentNoteContactPersonName"), String.class, isDefaultVisible(207), "consignmentnotecontactpersonname");
        addColumn("COLUMN_208", res.getString("colConsignmentNoteToEmail"), Boolean.class, isDefaultVisible(208), "consignmentnotetoemail");
        addColumn("COLUMN_209", res.getString("colInternalCalcLOG"), Double.class, isDefaultVisible(209), "internalcalclog");
        addColumn("COLUMN_210", res.getString("colInternalCalcCOG"), Double.class, isDefaultVisible(210), "internalcalccog");
        addColumn("COLUMN_211", res.getString("colInvoiceFrequencyNumber"), Long.class, isDefaultVisible(211), "invoicefrequencynumber");
        addColumn("COLUMN_212", res.getString("colBonus"), Double.class, isDefaultVisible(212), "bonus");
        addColumn("COLUMN_213", res.getString("colBonusInterval"), Integer.class, isDefaultVisible(213), "bonusinterval");
        // The last column is 214, so the switchboard has 215 columns and every row built by
        // mapObjectToRow holds 215 values.
        addColumn("COLUMN_214", res.getString("colBonusPayable"), String.class, isDefaultVisible(214), "bonuspayable");
    }

    /**
     * Lets callers tell which of the two column sets this model holds.
     */
    public byte getMode() {
        return mode;
    }

    /**
     * A linear search of the seven entries, run once per switchboard column during construction; a
     * column that is not listed, or any number beyond the last column, returns false.
     */
    private boolean isDefaultVisible(int column) {
        for (int i = 0; i < DEFAULT_VISIBLE.length; i++) {
            if (DEFAULT_VISIBLE[i] == column) {
                return true;
            }
        }
        return false;
    }

    /** A row: the value of every column, in model order; the first value is the key. */
    protected ArrayList mapObjectToRow(Object obj) {
        // The row is sized by whatever column count the mode produced: six values on the
        // dashboard, 215 on the switchboard.
        Customer c = (Customer) obj;
        int count = getColumnCount();
        ArrayList row = new ArrayList(count);
        for (int column = 0; column < count; column++) {
            // A null customer still yields a full row of nulls, so the row length always matches
            // the column count; otherwise each slot holds whatever valueOf returns, including null
            // for columns that have no case.
            row.add(c == null ? null : valueOf(c, column));
        }
        return row;
    }

    /** Code objects show their code (their description when there is no code), accounts their number. */
    private static Object display(Object value) {
        // Null stays null, so a missing related object gives an empty cell rather than the text
        // null.
        if (value == null) {
            return null;
        }
        // The type tests run in this order and the first match wins, so an object that fits
        // several branches is shown by the earliest one.
        if (value instanceof DTOCode) {
            DTOCode code = (DTOCode) value;
            // A code that is null or of length zero falls back to the description; any other code,
            // such as AB, is shown as it is, whatever the description.
            return code.getCode() != null && code.getCode().length() > 0 ? code.getCode() : code.getDescription();
        }
        if (value instanceof DTOMasterAccount) {
            // Master accounts and numbered objects are shown as a Long of their number, which
            // matches the Long class of columns such as 189.
            return Long.valueOf(((DTOMasterAccount) value).getNumber());
        }
        if (value instanceof DTONumber) {
            return Long.valueOf(((DTONumber) value).getNumber());
        }
        if (value instanceof Customer) {
            // Customers and contact persons are shown as their number in text form; for example, a
            // contact person numbered 3 shows 3, matching String columns such as 206.
            return String.valueOf(((Customer) value).getNumber());
        }
        if (value instanceof obvatia.bl.customer.ContactPerson) {
            return String.valueOf(((obvatia.bl.customer.ContactPerson) value).getContactPersonNumber());
        }
        // For any other persistent object, the public getters getCode, getName and getDescription
        // are looked up by reflection in that order, and the first non-null result is shown as
        // text.
        if (value instanceof PersistentObject) {
            for (String getter : new String[] {"getCode", "getName", "getDescription"}) {
                try {
                    // getMethod finds only public methods, inherited ones included; a missing
                    // method or a failing call throws, the catch swallows it, and the loop moves
                    // on to the next getter.
                    Object v = value.getClass().getMethod(getter).invoke(value);
                    if (v != null) {
                        return v.toString();
                    }
                } catch (Exception ignored) {
                    // the object has no such getter; try the next
                }
            }
        }
        // The last resort is toString: for any value with no match, or for a persistent object
        // whose three getters are all missing or return null.
        return value.toString();
    }

    /** The value of one column for the customer. */
    protected Object valueOf(Customer c, int column) {
        // The dashboard has its own index order, so its columns are first translated to the
        // switchboard index that holds the same field; everything below then works in switchboard
        // numbering.
        if (mode == MODE_DASHBOARD) {
            // Dashboard column i maps to entry i. For example, dashboard column 3, the street,
            // becomes 174 and is read through the visit address, and dashboard column 1 becomes
            // 171, the name.
            final int[] switchboardColumn = {0, 171, 170, 174, 173, 172};
            column = switchboardColumn[column];
        }
        // Each case reads one getter from the customer; primitives are boxed to the wrapper class
        // that the matching addColumn declared, so the value fits the column.
        switch (column) {
        case 0:
            // Column 0 is the customer's ID, and so the key that every row starts with.
            return Long.valueOf(c.getID());
        case 1:
            // The ILN number is boxed to Long like the ID, matching the Long class given to column
            // 1.
            return Long.valueOf(c.getIlnNumber());
        case 2:
            // Coded settings such as the payment type are shown as the raw Integer the customer
            // holds, with no lookup of a text.
            return Integer.valueOf(c.getPaymentType());
        case 10:
            // Passed through unchanged, so the cell holds whatever timestamp object the customer
            // returns, null included.
            return c.getTimestamp();
        case 15:
            // The customer's own getter supplies this text, so it is shown without passing through
            // display.
            return c.getLossGraceSchemeCurrentLanguageDesc();
        case 16:
            // Related objects go through display, which turns null into an empty cell and any
            // other object into a code, number or text.
            return display(c.getDTOConsignmentNoteLayout());
        case 17:
            // The level is an int, boxed to Integer for the class declared for column 17.
            return Integer.valueOf(c.getConsignmentNoteLevel());
        case 18:
            // Flags are boxed with Boolean.valueOf to fit the Boolean column class. Because the
            // getter returns a primitive, this cell is never null, so a field the server left
            // unfilled still shows a value rather than an empty cell.
            return Boolean.valueOf(c.isInternetOrdering());
        case 19:
            return Boolean.valueOf(c.isImportOccupancyHHT());
        case 20:
            // Return settings are int codes boxed to Integer; the number is shown as stored, with
            // no translation into text.
            return Integer.valueOf(c.getReturnLinen());
        case 21:
            return Integer.valueOf(c.getReturnGarments());
        case 22:
            return Boolean.valueOf(c.isCodeGarmentsUniquely());
        case 23:
            // Like the other numeric getters, the ID is boxed, here to match the Long class of
            // column 23.
            return Long.valueOf(c.getSystemUserID());
        case 24:
            return Boolean.valueOf(c.isSwingSuitDelivery());
        case 25:
            return Integer.valueOf(c.getPrintLoadOptimizerDocument());
        case 26:
            return Integer.valueOf(c.getGarmentRentSpecification());
        case 27:
            return Integer.valueOf(c.getChargeRepairs());
        case 28:
            return Integer.valueOf(c.getDaysNoPrepCharge());
        case 29:
            return Integer.valueOf(c.getDaysSpecialGrade());
        case 30:
            // The grade references in columns 30 to 32 and the service team in column 33 all use
            // display, so each cell shows a code, number or text instead of the object.
            return display(c.getDTOFirstDaysGrade());
        case 31:
            return display(c.getDTOFirstIssueGrade());
        case 32:
            return display(c.getDTOQualityGrade());
        case 33:
            return display(c.getDTOServiceTeam());
        case 34:
            return Boolean.valueOf(c.isCorrectOverDeliveries());
        case 35:
            // The invoice layout is a reference object and goes through display before it fills
            // column 35.
            return display(c.getDTOInvoiceLayout());
        case 36:
            // The number of invoice copies is boxed to Integer, so zero copies shows 0 rather than
            // an empty cell.
            return Integer.valueOf(c.getInvoiceCopies());
        case 37:
            // Amounts are boxed to Double; because the getter returns a primitive, the cell is
            // never empty.
            return Double.valueOf(c.getMinimumInvoiceAmount());
        case 38:
            return Boolean.valueOf(c.isTaxable());
        case 39:
            return Integer.valueOf(c.getPaymentMethod());
        case 40:
            // The states and the two tax authorities are objects, not names, so their cells show
            // whatever display chooses for them.
            return display(c.getStates());
        case 41:
            return display(c.getCountyTaxAuthority());
        case 42:
            return display(c.getCityTaxAuthority());
        case 43:
            return c.getMarkingGarment();
        case 44:
            return display(c.getDTOInvoiceFrequency());
        case 45:
            // The code and name label layouts in columns 45 and 46 are reduced by display, like
            // the other references.
            return display(c.getDTOCodeLabelLayout());
        case 46:
            return display(c.getDTONameLabelLayout());
        case 47:
            return Boolean.valueOf(c.isAllowPrepChargePerTemplate());
        case 48:
            // Specification settings such as this one are int values shown as Integer, for the
            // Integer class of column 48.
            return Integer.valueOf(c.getEmblemSpecification());
        case 49:
            return Boolean.valueOf(c.isAllowNegativeStockCount());
        case 50:
            return Integer.valueOf(c.getOutScanSort());
        case 51:
            return Boolean.valueOf(c.isChargeWashFirstIssue());
        case 52:
            return Boolean.valueOf(c.isAllowAutomaticSales());
        case 53:
            return Integer.valueOf(c.getCustomerRelated());
        case 54:
            return Boolean.valueOf(c.isChargeResidualValue());
        case 55:
            // The invoice cluster in column 55 is reduced by display to a single code, number or
            // text.
            return display(c.getDTOInvoiceCluster());
        case 56:
            return Integer.valueOf(c.getRentPeriod());
        case 57:
            return Integer.valueOf(c.getSplitInvoices());
        case 58:
            return c.getVatNumber();
        case 60:
            // The chain object is reduced by display; if it is a persistent object with no more
            // specific branch, it shows its code, or its name when the code is null.
            return display(c.getChain());
        case 61:
            return Integer.valueOf(c.getGarmentInsurance());
        case 62:
            return Boolean.valueOf(c.isUsesBundles());
        case 63:
            return c.getExtraname1();
        case 64:
            return c.getExtraname2();
        case 65:
            // The counts and types in columns 65 and 66 are boxed to Integer, matching the classes
            // declared for them in the constructor.
            return Integer.valueOf(c.getScansOnDeliveryNote());
        case 66:
            return Integer.valueOf(c.getAssociationType());
        case 67:
            return Boolean.valueOf(c.isDirectInvDeliveries());
        case 68:
            return Boolean.valueOf(c.isDirectInvCleanWeights());
        case 69:
            return Boolean.valueOf(c.isDirectInvSoilWeights());
        case 70:
            // The same Double boxing as column 37, so the cell for the direct invoice minimum
            // amount is never empty.
            return Double.valueOf(c.getDirectInvMinimumAmount());
        case 71:
            return Boolean.valueOf(c.isUseCoverPage());
        case 77:
            return Boolean.valueOf(c.isBulkDelivery());
        case 78:
            return Integer.valueOf(c.getOwnedContainer());
        case 79:
            // The EDI method is an int code boxed to Integer, shown as the number itself in column
            // 79.
            return Integer.valueOf(c.getEdiMethod());
        case 80:
            return Integer.valueOf(c.getDelnoteForBulkputupItems());
        case 81:
            return Boolean.valueOf(c.isPasserByCustomer());
        case 82:
            // display applies to the MIS turnover segment as it does to the other references.
            return display(c.getDTOMISTurnoverSegment());
        case 83:
            return Boolean.valueOf(c.isDepositStockAllowed());
        case 84:
            return Boolean.valueOf(c.isSeasonAutoflagAllowed());
        case 85:
            return Boolean.valueOf(c.isSignatureRequired());
        case 86:
            return Boolean.valueOf(c.isWeeklyMinInvAmount());
        case 87:
            return Boolean.valueOf(c.isOutscanconfirmwearerchng());
        case 88:
            return Boolean.valueOf(c.isFlatRatedTypeCharge());
        case 89:
            return Boolean.valueOf(c.isInscanBasedForecast());
        case 90:
            return c.getLoadingProgram();
        case 91:
            return Boolean.valueOf(c.isDirectInvSalesNotes());
        case 92:
            return Boolean.valueOf(c.isDeliveryNoteWithPrices());
        case 93:
            return Boolean.valueOf(c.isAutoLoadPacking());
        case 94:
            return Boolean.valueOf(c.isChargePreCharge());
        case 95:
            return Boolean.valueOf(c.isChargeRestockingFee());
        case 96:
            return Boolean.valueOf(c.isChargeStockCharge());
        case 97:
            // The plant department goes through display, like the other references.
            return display(c.getDTOPlantDepartment());
        case 98:
            return Boolean.valueOf(c.isChargeLossCharge());
        case 100:
            // The national account object fills column 100 through display.
            return display(c.getNationalAccount());
        case 101:
            return Boolean.valueOf(c.isInheritMaPriceList());
        case 102:
            return Boolean.valueOf(c.isRestrictOnMAProducts());
        case 103:
            return Integer.valueOf(c.getChargeRepairCog());
        case 104:
            return Boolean.valueOf(c.isCompletnessCheckContainer());
        case 105:
            return Integer.valueOf(c.getAllocationMethod());
        case 106:
            return Boolean.valueOf(c.isCOGAllowedOnlyPLPC());
        case 107:
            // The ranking is a related object here, so column 107 shows its display form rather
            // than the object itself.
            return display(c.getCustomerRanking());
        case 108:
            return c.getCocNumber();
        case 109:
            return c.getPnNumber();
        case 110:
            // The customer type is the int the customer holds, boxed to Integer for column 110.
            return Integer.valueOf(c.getCustomerType());
        case 112:
            // Column 112 shows the ordering stock room through display.
            return display(c.getOrderingStockRoom());
        case 113:
            return c.getSoldToCustomer();
        case 114:
            return c.getBillToCustomer();
        case 115:
            // Boxed to Double for column 115, like the other amounts.
            return Double.valueOf(c.getMinInvoiceAmountToBeReached());
        case 116:
            return Boolean.valueOf(c.isSplitInvoicesPerActivity());
        case 119:
            // The service employee object is shown through display in column 119.
            return display(c.getServiceEmployee());
        case 120:
            return c.getCrmCustomerNumber();
        case 121:
            return c.getTaxExemptCode();
        case 124:
            return Boolean.valueOf(c.isExportDelNoteInfo());
        case 125:
            return c.getLabelColor();
        case 129:
            return Boolean.valueOf(c.isAllowPartialInvoicing());
        case 133:
            // Dates are passed through unchanged, so whatever the customer holds, null included,
            // reaches the cell.
            return c.getMainOrderCutOffDate();
        case 134:
            return c.getMainOrderExpectedDeliveryDate();
        case 135:
            // Flags read from the customer never give null here, so a Boolean column such as 135
            // always has a value to render.
            return Boolean.valueOf(c.isTargetAccount());
        case 136:
            return Integer.valueOf(c.getMainCustomerType());
        case 137:
            // The sort customer is an object; when it is a Customer, display shows its number as
            // text, matching the String class of column 137.
            return display(c.getSortCustomer());
        case 138:
            return c.getCertificate();
        case 139:
            return c.getCertifRecDate();
        case 140:
            // The rent settings in columns 140 to 143 are ints boxed to Integer for their Integer
            // columns.
            return Integer.valueOf(c.getAllowChargeReturnRent());
        case 141:
            return Integer.valueOf(c.getReturnRentWeeks());
        case 142:
            return Integer.valueOf(c.getAllowChargeMinRent());
        case 143:
            return Integer.valueOf(c.getMinRentWeeks());
        case 144:
            return Integer.valueOf(c.getPreWashForGarments());
        case 145:
            return Integer.valueOf(c.getChargeLossUniquePoolDays());
        case 147:
            // The loss charge trigger and the pool setting are int values boxed for their Integer
            // columns, 147 and 148.
            return Integer.valueOf(c.getLossChargeTrigger());
        case 148:
            return Integer.valueOf(c.getChargeLossForPoolItems());
        case 151:
            return Integer.valueOf(c.getBonusPaidTo());
        case 152:
            // The bonus customer, the other customer and the second language are objects; a
            // Customer among them is shown by display as its number in text.
            return display(c.getBonusCustomer());
        case 153:
            return display(c.getOtherCustomer());
        case 154:
            // The second language and the EDI info are reduced by display; a DTOCode among them
            // shows its code or, when it has none, its description.
            return display(c.getSecondLanguage());
        case 155:
            return display(c.getEdiInfo());
        case 160:
            // The four EDI values are returned as the customer holds them, feeding columns 160 to
            // 163, which are declared String.
            return c.getEdiValue1();
        case 161:
            return c.getEdiValue2();
        case 162:
            return c.getEdiValue3();
        case 163:
            return c.getEdiValue4();
        case 164:
            return Integer.valueOf(c.getSubcontractor());
        case 165:
            return Boolean.valueOf(c.isReceiveFromLaundryScan());
        case 166:
            return Boolean.valueOf(c.isSendToLaundryScan());
        case 167:
            return Integer.valueOf(c.getAllowRecalcPlannedData());
        case 168:
            // The customer number is boxed to Long, matching column 168, the first of the default
            // visible columns.
            return Long.valueOf(c.getNumber());
        case 169:
            return c.getLegalName();
        case 170:
            // On the dashboard, columns 2 and 1 land on this case and the next after being
            // translated to 170 and 171.
            return c.getSearchName();
        case 171:
            return c.getName();
        case 172:
            // The visit address is checked for null before each of its parts is read, so a
            // customer loaded without an address leaves these five cells empty instead of failing.
            return c.getDTOVisitAddress() == null ? null : c.getDTOVisitAddress().getZipCode();
        case 173:
            return c.getDTOVisitAddress() == null ? null : c.getDTOVisitAddress().getCity();
        case 174:
            return c.getDTOVisitAddress() == null ? null : c.getDTOVisitAddress().getStreet();
        case 175:
            return c.getDTOVisitAddress() == null ? null : c.getDTOVisitAddress().getStreet2();
        case 176:
            return c.getDTOVisitAddress() == null ? null : c.getDTOVisitAddress().getState();
        case 177:
            // The contact details in columns 177 to 179 are passed through; the phone, at 177, is
            // one of the default visible columns.
            return c.getPhoneNo();
        case 178:
            return c.getFaxNo();
        case 179:
            return c.getEMail();
        case 180:
            return c.getDateActive();
        case 181:
            return c.getDateInactive();
        case 182:
            return c.getSicCode();
        case 183:
            return c.getRemark();
        case 184:
            // This flag is boxed like the others, so its Boolean column 184 never receives null.
            return Boolean.valueOf(c.isOccupancyFromStockCount());
        case 185:
            return c.getLegacyCustomerNumber();
        case 186:
            // From here, most business references, such as the business unit, debtor, currency and
            // country, are shown through display.
            return display(c.getDTODefaultBU());
        case 187:
            return display(c.getDTODebtor());
        case 188:
            // The master account setting is an int in column 188; the account itself follows in
            // column 189.
            return Integer.valueOf(c.getUseMasterAccount());
        case 189:
            // A master account becomes a Long through display, matching the Long class of column
            // 189.
            return display(c.getDTOMasterAccount());
        case 190:
            return display(c.getDTOMarketSegment());
        case 191:
            return display(c.getDTOSalesArea());
        case 192:
            // The currency, country, language and communication method in columns 192 to 195 each
            // go through display and reach String columns.
            return display(c.getDTOCurrency());
        case 193:
            return display(c.getDTOCountry());
        case 194:
            return display(c.getDTOLanguage());
        case 195:
            return display(c.getDTOCommunicationMethod());
        case 196:
            return Boolean.valueOf(c.isSoilCount());
        case 197:
            // The delivery note layout, like the consignment note layout in column 16, is shown
            // through display.
            return display(c.getDTODeliveryNoteLayout());
        case 198:
            return Boolean.valueOf(c.isLockerManagement());
        case 199:
            return Boolean.valueOf(c.isUsesGarmentDispenser());
        case 200:
            // The standard quantity definition is an int code boxed to Integer for column 200.
            return Integer.valueOf(c.getStandardQtyDefinition());
        case 201:
            return Boolean.valueOf(c.isCorrectShortages());
        case 202:
            // Unlike the billing flag below, this flag never gives null, since the getter returns
            // a primitive.
            return Boolean.valueOf(c.isActive());
        case 204:
            // The billing info may be absent; the null check then leaves the cell empty, while a
            // present billing info has its flag boxed to Boolean.
            return c.getDTOCustomerBillingInfo() == null ? null : Boolean.valueOf(c.getDTOCustomerBillingInfo().isConsolidatedInvoice());
        case 205:
            return display(c.getDTODefaultInvoiceBU());
        case 206:
            // The contact person is checked for null before display; when it is a ContactPerson,
            // display shows its contact person number as text, while column 207 shows its name
            // instead.
            return c.getConsignmentContactPerson() == null ? null : display(c.getConsignmentContactPerson());
        case 207:
            return c.getConsignmentContactPerson() == null ? null : c.getConsignmentContactPerson().getName();
        case 208:
            // The e-mail flag for consignment notes is boxed to Boolean for column 208.
            return Boolean.valueOf(c.isConsignmentnoteToEmail());
        case 209:
            // The two internal calculation percentages are doubles boxed for the Double columns
            // 209 and 210.
            return Double.valueOf(c.getInternalCalcPercentageLog());
        case 210:
            return Double.valueOf(c.getInternalCalcPercentageCog());
        case 211:
            // The invoice frequency number is read from the invoice frequency object, not from the
            // object used in column 44, and the cell is empty when that object is null.
            return c.getInvoiceFrequency() == null ? null : Long.valueOf(c.getInvoiceFrequency().getInvoiceFrequencyNumber());
        case 212:
            // The bonus and its interval are boxed to Double and Integer to fit columns 212 and
            // 213.
            return Double.valueOf(c.getBonus());
        case 213:
            return Integer.valueOf(c.getBonusInterval());
        // Cases 117, 122 and 123 come after 213, but case order does not matter in a switch; all
        // three read the billing info and give null when it is absent.
        case 117:
            return c.getDTOCustomerBillingInfo() == null ? null : c.getDTOCustomerBillingInfo().getPaymentTerms();
        case 122:
            // The print invoice value is turned into text with String.valueOf, to fit the String
            // class of column 122.
            return c.getDTOCustomerBillingInfo() == null ? null : String.valueOf(c.getDTOCustomerBillingInfo().getPrintInvoice());
        case 123:
            return c.getDTOCustomerBillingInfo() == null ? null : c.getDTOCustomerBillingInfo().getConsolidatedInvoiceLayoutCode();
        // On the switchboard, any column with no case returns null for every customer: for example
        // 3 to 9, 11 to 14, 59, 72 to 76, 99, 111, 118, 126 to 128, 130 to 132, 146, 149, 150, 156
        // to 159, 203 and 214.
        default:
            return null;
        }
    }

    /**
     * The choices for generating the payment of a customer paying by credit card: 0 by hand,
     * 1 automatically when the invoice is made.
     */
    public static class CreditCardGeneratePaymentRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Fills the inherited parallel arrays in the same order: optionValues[i] is the value
         * chosen by the button labelled optionText[i], so 0 pairs with the manual text and 1 with
         * the automatic text.
         */
        public CreditCardGeneratePaymentRBBtnGroup() {
            // Looks up its own bundle because the nested class is static and cannot reach the
            // outer model's res field.
            ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerDetails_Res");
            optionValues = new int[] {0, 1};
            optionText = new String[] {res.getString("rbGeneratePaymentManual"), res.getString("rbGeneratePaymentAutomatic")};
        }
    }
}
