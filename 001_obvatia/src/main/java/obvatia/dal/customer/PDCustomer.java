package obvatia.dal.customer;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerInvoiceAppendix;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDFormLayout;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.plant.IPDServiceTeam;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.scan.IPDLossGraceScheme;
import java.text.SimpleDateFormat;

import org.springframework.stereotype.Repository;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import obvatia.bl.billing.InvoiceFrequency;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.bl.customer.CustomerInterface;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.dal.DbUtils;
import obvatia.exceptions.NoDataFoundException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.stream.Collectors;
import obvatia.bl.customer.MasterAccount;
import java.sql.SQLException;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerInsurancePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.WarningException;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.ContactPerson;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.States;
import obvatia.bl.customer.AcquisitionCode;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Competitor;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.EDIInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.product.MISTurnoverSegment;
import obvatia.bl.scan.LossGraceScheme;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.callback.CallbackObject;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.PaymentTerms;
import obvatia.dal.TransactionManager;
import obvatia.dto.customer.DTOPayByCustomer;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CustomerDetailsTableRowHelper;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.util.ABSCripto;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.Plant;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.util.ABSResourceBundle;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.HashMap;
import obvatia.bl.billing.CustomerCreditHistory;
import obvatia.dto.DTONumber;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.pwb.Client;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.ga.GACustomerDTO;
import obvatia.dto.la.LACustomerDTO;
import java.util.List;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private static final int LINEN_TYPE = 1;

    private static final int GARMENT_TYPE = 2;

    private static final int PWB_TYPE = 5;

    /**
     * Fixed CR LF, whatever the platform's line separator is.
     */
    private static final String NEWLINE = "\r\n";

    private static final String TAB = "\t";

    /**
     * SimpleDateFormat keeps mutable state, so calls on this one shared instance must not overlap
     * across threads. The pattern uses the 12-hour hour field and has no AM/PM marker.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");

    /**
     * Being final, this must be assigned exactly once in each constructor.
     */
    protected final String TABLE_FIELDS_INI;

    private static final String LOAD_DELIVERYDAYS = "select DAY_ID, DELIVERYTYPE, SYSTEMUSER_ID,TIMESTAMP from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and TYPEOFMERCHADISE = ? ";

    /**
     * The count given to getParams must stay equal to the six columns listed, and it has to be
     * static because it runs while this constant is initialised.
     */
    private static final String ADD_DELIVERYDAY = "insert into CUSTOMERDELIVERYDAY(  CUSTOMER_ID,DAY_ID,TYPEOFMERCHADISE,DELIVERYTYPE,SYSTEMUSER_ID,TIMESTAMP)  values ("
            + getParams(6) + ") ";

    /**
     * Deletes every delivery day of one customer for the given merchandise type, not a single day.
     */
    private static final String REMOVEALL_DELIVERYDAYS = "delete from CUSTOMERDELIVERYDAY "
            + " where CUSTOMER_ID=? and TYPEOFMERCHADISE=? ";

    /**
     * Reads by the link's own id, whereas STORELINK matches on customer_id and so rewrites every
     * link row of that customer.
     */
    private static final String LOAD_CUSTOMER_LINK = "select CUSTOMERNUMBER,NAME,LEGACYCUSTOMERNUMBER,SYSTEMUSER_ID,TIMESTAMP from CUSTOMER_LINK where CUSTOMER_LINK_ID = ?";

    private static final String LOAD_CUSTOMER_SHORTINFO = "select c.customernumber, c.name, c.defaultbusinessunit_id,\n"
            + "       c.systemuser_id, c.timestamp, c.active, c.dateInactive\n" + "  from customer c "
            + "where c.customer_id = ? ";
    private HelperService helperService;
    private IPDBusinessUnit pdBusinessUnit;

    private IPDMarketSegment pdMarketSegment;

    private IPDSalesArea pdSalesArea;

    private IPDCurrency pdCurrency;

    private IPDChain pdChain;

    private IPDCountry pdCountry;

    private IPDLanguage pdLanguage;

    private IPDAddress pdAddress;

    private IPDCommunicationMethod pdCommunicationMethod;

    private IPDFormLayout pdFormLayout;

    private IPDCustomerInternetOptions pdCustomerInternetOptions;

    private IPDCustomerEnvInfo pdCustomerEnvInfo;

    private IPDContactPerson pdContactPerson;

    private IPDCostCenter pdCostCenter;

    private IPDServiceTeam pdServiceTeam;

    private IPDDay pdDay;

    private IPDCustomerBillingInfo pdCustomerBillingInfo;

    private IPDCustomerSpecialCharge pdCustomerSpecialCharge;

    private IPDCustomerBillingComment pdCustomerBillingComment;

    private IPDCustomerPrepCharge pdCustomerPrepCharge;

    private IPDCustomerLabelLayoutPrice pdCustomerLabelLayoutPrice;

    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

    private IPDCustomerInsurancePrice pdCustomerInsurancePrice;

    private IPDCustomerRouteInfo pdCustomerRouteInfo;

    private IPDCustomerRestockingFeePrice pdCustomerRestockingFeePrice;

    private IPDCustomerInvoiceAppendix pdCustomerInvoiceAppendix;

    private IPDCustomerLockerManagement pdCustomerLockerManagement;

    private IPDCustomerStockChargePrice pdCustomerStockChargePrice;

    private IPDCustomerResidentialSettings pdCustomerResidentialSettings;

    private IPDCustomerInterface pdCustomerInterface;

    private IPDPriceListPerCustomer pdPriceListPerCustomer;

    private IPDCustomerRanking pdCustomerRanking;

    private IPDVisitingMonth pdVisitingMonth;

    private IPDEmployee pdEmployee;

    private IPDStockRoom pdOrderingStockRoom;

    private IPDCustomersPerCluster pdCustomersPerCluster;

    private IPDCustomerServiceCostsPrice pdCustomerServiceCostsPrice;

    private IPDNationalAccount pdNationalAccount;

    private IPDLabelLayout pdLabelLayout;

    private IPDPlantDepartment pdPlantDepartment;

    private IPDAcquisitionCode pdAcquisitionCode;

    private IPDClientBillingInfo pdClientBillingInfo;

    private IPDCustomerTransportArticle pdCustomerTransportArticle;

    private IPDBankInstitution pdBankInstitution;

    private IPDDeliveryTerm pdDeliveryTerm;

    private IPDInvoiceFrequency pdInvoiceFrequency;

    private IPDLossGraceScheme pdLossGraceScheme;

    private IPDProductListPerCustomer pdProductListPerCustomer;

    private IPDEDIInfo pdEDIInfo;

    private IPDGeneralPriceList pdGeneralPriceList;

    private IPDCompetitor pdCompetitor;

    private IPDDeliveryPoint pdDeliveryPoint;

    private IPDDialogFlexFields pdDialogFlexFields;

    private IPDSizeDefinition pdSizeDefinition;

    private IPDCustomerDownPayment pdCustomerDownPayment;

    private IPDCustomerContainerType pdCustomerContainerType;

    /**
     * Eight placeholders, bound in the listed column order; the tabs only pad the statement text.
     */
    private static final String CREATELINK = "insert into customer_link ( "
            + "\t\tcustomer_link_id, " + "\t\tcustomer_id, " + "\t\tcustomernumber, " + "\t\tname, "
            + "\t\tlegacycustomernumber, " + "\t\tlanguagecode, " + "\t\tsystemuser_id, "
            + "\t\ttimestamp) " + "\tvalues ( ?, ?, ?, ?, ?, ?, ?, ?) ";

    /**
     * Seven placeholders bind in this order: customer number, name, customer id for the subquery,
     * legacy number, user, timestamp, customer id again. Language code is never bound; it is read
     * from the customer's row, so with no matching language it becomes null.
     */
    private static final String STORELINK = "update customer_link set " + "customernumber = ? , " + "name = ? , "
            + "\t\tlanguagecode = (select l.code from customer c, languages l "
            + "                   where c.language_id = l.language_id and "
            + "                          c.customer_id = ?), " + "\t\tlegacycustomernumber = ?, "
            + "   systemuser_id = ?, timestamp = ? where customer_id = ? ";


  /**
   * The order of assignments matters. TABLE_FIELDS_NOTLOADED must be set before TABLE_FIELDS,
   * which indexes into it. TABLE_FIELDS must be complete before LOAD and TABLE_FIELDS_INI are
   * built from it. isOracleServer() is called here, so it has to work once the superclass
   * constructor has run.
   */
  public PDCustomer() {
    // The column list fixes the order in which the 241 values are bound. The count given to
    // getParams has to change with every column added or removed here. The order here is not the
    // same as in TABLE_FIELDS or STORE; for example, systemuser_id and timestamp come right after
    // citytaxauthority_id here, but after chain_id in the other two. Each statement must therefore
    // be bound in its own order.
    CREATE = 
	  "insert into CUSTOMER (customer_id, customernumber, name, phoneno, legalname, faxno " +
	  "	, email, dateactive, dateinactive, active, remark, siccode " +
	  "	, searchname, legacycustomernumber, occupancyfromstockcount, debtor_id, defaultbusinessunit_id, masteraccount_id " + 
	  "	, masteraccount, marketsegment_id, salesarea_id, currency_id, country_id, language_id " + 
	  "	, visitaddress_id, mailaddress_id, communicationmethod_id, soilcount, deliverynotelayout_id, consignmentnotelayout_id " + 
	  "	, consignmentnotelevel, internetordering, importoccupancyhht, returnlinen, returngarments, codegarmentsuniquely " + 
	  "	, daysnoprepcharge, chargerepairs, garmentrentspecification, swingsuitdelivery, usesgarmentdispenser, lockermanagement " +  
	  "	, firstdaysgrade_id, daysspecialgrade, firstissuegrade_id, qualitygrade_id, serviceteam_id, standardqtydefinition " + 
	  "	, correctshortages, correctoverdeliveries, invoicelayout_id, invoicecopies, minimuminvoiceamount, taxable " + 
	  "	, paymentmethod, paymenttype, states_id, countytaxauthority_id, citytaxauthority_id, systemuser_id " + 
	  "	, timestamp, customermarkinggarment, invoicefrequency_id, codelabellayout_id " + 
	  "	, namelabellayout_id, allowprepchargepertemplate, emblemspecification, allownegativestockcount, outscansort, chargewashfirstissue " + 
	  "	, allowautomaticsales, customerrelated, chargeresidualvalue, rentperiod, splitinvoices " + 
	  "	, vatnumber, chain_id, garmentinsurance, invoiceaddress_id, ilnnumber, usesbundles " + 
	  "	, extraname1, extraname2, scansondeliverynote, associationtype " +  
	  "	, directinvdeliveries, directinvcleanweights, directinvsoilweights, directinvminimumamount, usecoverpage, bulkpacking " + 
	  "	, ownedcontainer, edimethod, delnoteforbulkputupitems, insurancepricetype,passerbycustomer,misturnoversegment_id " +
      " , depositstockallowed,seasonautoflagallowed,signaturerequired, weeklyMinInvAmount, outscanconfirmwearerchng, flatratedtypecharge, inscanbasedforecast, loadingprogram,"+
      " directinvsalesnotes, deliverynotewithprices " + 
      " , autoloadpacking,chargeprecharges,chargerestockingfee,chargestockcharge,plantdepartment_id,chargelosscharge,nationalaccount_id, alternatesorting" +
      " , inheritmapricelist,restrictonmaproducts, LOSTDATE, CONTRACTWEEKSLEFT, LOSTREVENUEAMOUNT, chargerepaircog, completnesscheckcontainer, allocationmethod, cogallowedonlyplpc" +
      " , standardsbasedon" +
      " , COCNUMBER, PNNUMBER, SERVICEEMPLOYEE_ID, COMMONCUSTOMER_ID, BONUSAGREEMENT, ACQUISIONCODE_ID, CUSTOMERRANKING_ID, TDCCode, SENDINVOICETO, USEWEARERGARMENTSBUDGET, exportDateFin" +
      ",allowothercontracts, allowotherpricelists, masteraccountrelation" +
      " , priceconcerncode, invoicecouplingcode, SUPPRESSPRINTDELNOTE, SUPPRESSPRINTDELNOTEBATCH, customertype, orderingstockroom_id" +
      " , soldtocustomer, billtocustomer, mininvamounttobereached, splitinvoicesperactivity " +
      " , contractperiod, prolongationperiod, canceladvanceperiod, taxexemptcode, contractusage, salesemployee1_id, salesemployee2_id, variableservices" +
      ", exportdelnoteinfo" +
      " , csvFileSeparator, chargeservicecosts, labelcolor, crmcustomernumber, printtaxonappendix, mininvoicepersplitgroup, internalbusinessunit_id, phaseddeliverywo" +
      ", phaseddeliverysalesnote" +
      "	, defaultinvoicebusinessunit_id, consignmentcontactperson_id, consignmentnotetoemail, linenOrderingMethod, CHARGELOSSFORPOOLITEMS, inoutscanconfirmdeptchange, directinvallservices" +
      " , internalcalcpercentagelog, internalcalcpercentagecog, printloadoptimizerdocument, deliveryterm_id, informpriceupdate, allowpartialinvoicing, cleanReturnFreeOfCharge, siccode_id" +
      ", mainordercutoffdate , mainorderexpecteddeliverydate, routeassistantonsitesoilscan, targetaccount, maincustomertype, sortcustomer_id, scrutinyexcludecheckbags, scrutinyexcludecheckdv, " +
      " taxexemptcertificatedocument, taxexemptcertificatereceived, encryptedId" +
      ", notchargeoutstandingloans" +
      " , garmentbatchsorting" +
      ", boxdeliverydocument" +
      ", allowchargereturnrent, returnrentweeks, allowchargeminrent, minrentweeks, chargelossuniquepooldays, lossgracescheme_id, CUSTOMER.LOSSCHARGETRIGGER" +
      " ,cgpSortDefinition, cgpSeal, cgpContainer, preWashForGarments, bonuspaidto" +
      " , bonuscustomer_id, bonuspayable, bonus, bonusinterval, bonusremark, othercustomer_id" +
      ", secondlanguage_id, insurancestartdate, invwearerbreakdown, ediinfo_id, edivalue1, edivalue2, edivalue3, edivalue4" +
      ", depreciationlosscharge, receivefromlaundryscan, sendtolaundryscan, repairspecificationoninvoice, porequired " + 
      " , showreasoncodeoutscan, suppresscoldelnotelinen, allowrecalcplanneddata, salesorderdiscount, chargeamortizeduniqueitems, subcontractor, competitor_id, CNTUsageReportToEmail, CNTUsageReportContactPerson_ID, linenReduceFactor" +
      ", contractcoefficient, usecontractcoefficient, returnsamecontainer, ownbatch" +
	  ") values (" + getParams(241) + ")";
    
    //This part of the table fields is NOT loaded for all relation types.
    TABLE_FIELDS_NOTLOADED = new String[] {
		          ", c.TAXEXEMPTCODE, c.contractusage, c.salesemployee1_id,c.salesemployee2_id, c.variableservices "
		          ," , ma.allowothercontracts, ma.allowotherpricelists, ma.masteraccountrelation, ma.ASSOCIATIONTYPE  "                           
    };
		          
    // The customer key is not in this list, because LOAD takes it as its only parameter. The two
    // TABLE_FIELDS_NOTLOADED pieces are spliced in at fixed spots: [1] after
    // CNTUsageReportContactPerson_ID and [0] after canceladvanceperiod. Each piece starts with its
    // own comma, so the joins stay valid SQL. Moving a piece, or a column around it, shifts the
    // position of every later column in the result. Piece [1] reads allowothercontracts,
    // allowotherpricelists, masteraccountrelation and associationtype from the master account row
    // ma, while the same names are also selected from c. The result therefore holds those names
    // twice and they can only be told apart by position.
    TABLE_FIELDS =
	  " c.CUSTOMERNUMBER, c.NAME, c.PHONENO, c.LEGALNAME, c.FAXNO,c.EMAIL, c.DATEACTIVE, c.DATEINACTIVE, c.ACTIVE, c.REMARK, c.SICCODE," +
	  "c.SEARCHNAME, c.LEGACYCUSTOMERNUMBER, c.OCCUPANCYFROMSTOCKCOUNT, c.DEBTOR_ID, c.DEFAULTBUSINESSUNIT_ID, c.MASTERACCOUNT_ID," +
	  "c.MASTERACCOUNT, c.MARKETSEGMENT_ID, c.SALESAREA_ID, c.CURRENCY_ID, c.COUNTRY_ID, c.LANGUAGE_ID," +
	  "c.VISITADDRESS_ID, c.MAILADDRESS_ID, c.COMMUNICATIONMETHOD_ID, c.SOILCOUNT, c.DELIVERYNOTELAYOUT_ID, c.CONSIGNMENTNOTELAYOUT_ID," +
	  "c.consignmentnotelevel, c.INTERNETORDERING, c.IMPORTOCCUPANCYHHT, c.RETURNLINEN, c.RETURNGARMENTS, c.CODEGARMENTSUNIQUELY," +
	  "c.DAYSNOPREPCHARGE, c.CHARGEREPAIRS, c.GARMENTRENTSPECIFICATION, c.SWINGSUITDELIVERY, c.USESGARMENTDISPENSER, c.LOCKERMANAGEMENT," +
	  "c.FIRSTDAYSGRADE_ID, c.DAYSSPECIALGRADE, c.FIRSTISSUEGRADE_ID, c.QUALITYGRADE_ID, c.SERVICETEAM_ID, c.STANDARDQTYDEFINITION," +
	  "c.CORRECTSHORTAGES, c.CORRECTOVERDELIVERIES, c.INVOICELAYOUT_ID, c.INVOICECOPIES, c.MINIMUMINVOICEAMOUNT, c.TAXABLE," +
	  "c.PAYMENTMETHOD, c.PAYMENTTYPE, c.STATES_ID, c.COUNTYTAXAUTHORITY_ID, c.CITYTAXAUTHORITY_ID, c.CUSTOMERMARKINGGARMENT, c.INVOICEFREQUENCY_ID," +
	  "c.CODELABELLAYOUT_ID, c.NAMELABELLAYOUT_ID, c.ALLOWPREPCHARGEPERTEMPLATE, c.EMBLEMSPECIFICATION, c.ALLOWNEGATIVESTOCKCOUNT, c.OUTSCANSORT, c.CHARGEWASHFIRSTISSUE," +
	  "c.ALLOWAUTOMATICSALES, c.CUSTOMERRELATED, c.CHARGERESIDUALVALUE, c.RENTPERIOD, c.SPLITINVOICES," +
	  "c.VATNUMBER, c.CHAIN_ID, c.SYSTEMUSER_ID, c.TIMESTAMP, c.GARMENTINSURANCE, c.INVOICEADDRESS_ID, c.ILNNUMBER, c.USESBUNDLES," +
	  "c.EXTRANAME1, c.EXTRANAME2, c.SCANSONDELIVERYNOTE, c.ASSOCIATIONTYPE," +
	  "c.DIRECTINVDELIVERIES, c.DIRECTINVCLEANWEIGHTS, c.DIRECTINVSOILWEIGHTS, c.DIRECTINVMINIMUMAMOUNT, c.USECOVERPAGE, c.BULKPACKING," +
	  "c.OWNEDCONTAINER, c.EDIMETHOD, c.delnoteforbulkputupitems, c.insurancepricetype, c.passerbycustomer, c.misturnoversegment_id," +
      "c.depositstockallowed, c.seasonautoflagallowed, c.signaturerequired, c.weeklyMinInvAmount, c.outscanconfirmwearerchng, c.flatratedtypecharge, c.inscanbasedforecast, c.loadingprogram," +
      "c.directinvsalesnotes, c.deliverynotewithprices, c.autoloadpacking, c.chargeprecharges, c.chargerestockingfee, c.chargestockcharge," +
      "c.plantdepartment_id, c.chargelosscharge, c.nationalaccount_id, c.alternatesorting, c.inheritmapricelist, c.restrictonmaproducts," +
      "c.LOSTDATE, c.CONTRACTWEEKSLEFT, c.LOSTREVENUEAMOUNT, c.chargerepaircog, c.completnesscheckcontainer, c.allocationmethod, c.cogallowedonlyplpc," +
      " c.standardsbasedon " +      
      ", c.COCNUMBER, c.PNNUMBER, c.SERVICEEMPLOYEE_ID, c.COMMONCUSTOMER_ID, c.BONUSAGREEMENT, c.ACQUISIONCODE_ID, c.CUSTOMERRANKING_ID, c.TDCCode, c.SENDINVOICETO, c.USEWEARERGARMENTSBUDGET, c.exportDateFin" +
      ", c.allowothercontracts, c.allowotherpricelists, c.masteraccountrelation, c.crmcustomernumber, c.printtaxonappendix, c.internalbusinessunit_id, c.consignmentcontactperson_id, c.consignmentnotetoemail" +
      ", c.linenOrderingMethod, c.CHARGELOSSFORPOOLITEMS, c.internalcalcpercentagelog, c.internalcalcpercentagecog, c.printLoadOptimizerDocument, c.deliveryterm_id, c.informpriceupdate, c.allowpartialinvoicing" +
      ", c.cleanReturnFreeOfCharge, c.scrutinyexcludecheckbags, c.scrutinyexcludecheckdv, c.NOTCHARGEOUTSTANDINGLOANS, c.insurancestartdate, c.invwearerbreakdown, c.salesorderdiscount" +
      ", c.CNTUsageReportToEmail, c.CNTUsageReportContactPerson_ID "
    + TABLE_FIELDS_NOTLOADED[1]
    + ",c.priceconcerncode, c.invoicecouplingcode, c.SUPPRESSPRINTDELNOTE, c.SUPPRESSPRINTDELNOTEBATCH, c.customertype, c.orderingstockroom_id, " +
      "c.soldtocustomer, c.billtocustomer, c.mininvamounttobereached, c.splitinvoicesperactivity, " +
      "c.contractperiod, c.prolongationperiod, c.canceladvanceperiod "
    + TABLE_FIELDS_NOTLOADED[0]
    + ", c.exportdelnoteinfo, c.csvfileseparator, c.chargeservicecosts, c.labelcolor, c.mininvoicepersplitgroup, c.phaseddeliverywo, c.phaseddeliverysalesnote" +
  	", c.defaultinvoicebusinessunit_id, c.inoutscanconfirmdeptchange, c.directinvallservices" + 
  	",  c.mainordercutoffdate, c.mainorderexpecteddeliverydate" +
  	", c.routeassistantonsitesoilscan, c.targetaccount, c.maincustomertype, c.sortcustomer_id" +
  	", c.taxexemptcertificatedocument, c.taxexemptcertificatereceived, c.encryptedId, c.garmentbatchsorting" +
  	", c.boxdeliverydocument" +
  	", c.allowchargereturnrent, c.returnrentweeks, c.allowchargeminrent, c.minrentweeks, c.chargelossuniquepooldays, c.lossgracescheme_id, c.LOSSCHARGETRIGGER" +
  	", c.cgpSortDefinition, c.cgpSeal, c.cgpContainer, c.preWashForGarments, c.bonuspaidto" +
  	", c.bonuscustomer_id, c.bonuspayable, c.bonus, c.bonusinterval, c.bonusremark, c.othercustomer_id" +
  	", c.secondlanguage_id, c.ediinfo_id, c.edivalue1, c.edivalue2, c.edivalue3, c.edivalue4" +
  	", c.depreciationlosscharge, c.receivefromlaundryscan, c.sendtolaundryscan, c.repairspecificationoninvoice, c.porequired " +
  	", c.showreasoncodeoutscan, c.suppresscoldelnotelinen, c.allowrecalcplanneddata, c.chargeamortizeduniqueitems, c.subcontractor, c.competitor_id" +
  	", c.linenReduceFactor," +
      "c.contractcoefficient, c.usecontractcoefficient, c.returnsamecontainer, c.ownbatch ";

    // This is an inner self-join on CUSTOMER. A row comes back only when masteraccount_id matches
    // an existing customer_id. With a null masteraccount_id, or one that points to no row, the
    // query returns nothing, even though the customer row exists. Aliases c and ma are required
    // because TABLE_FIELDS refers to both.
    LOAD = "select  " + TABLE_FIELDS + " from CUSTOMER c, CUSTOMER ma " + " where c.CUSTOMER_ID = ? and c.masteraccount_id = ma.customer_id";
  
    // Values are bound in the order of the SET list, and the customer id comes last for the WHERE
    // clause. Adding a column means inserting its value at the same position in the binding code.
    // Otherwise every later value lands in the wrong column, or the key slot gets a non-key value.
    STORE =
    "update CUSTOMER set " +
    "CUSTOMERNUMBER = ?," + "NAME = ?," + "PHONENO = ?," + "LEGALNAME = ?," + "FAXNO = ?," + "EMAIL = ?," +
    "DATEACTIVE = ?," + "DATEINACTIVE = ?," + "ACTIVE = ?, " + "REMARK = ?," + "SICCODE = ?," +
    "SEARCHNAME = ?," + "LEGACYCUSTOMERNUMBER = ?," +  "OCCUPANCYFROMSTOCKCOUNT = ?," + "DEBTOR_ID = ?," +
    "DEFAULTBUSINESSUNIT_ID = ?," + "MASTERACCOUNT_ID = ?,"+"MASTERACCOUNT=?,"+"MARKETSEGMENT_ID=?," + "SALESAREA_ID = ?,"+
    "CURRENCY_ID = ?," + "COUNTRY_ID = ?," + "LANGUAGE_ID = ?,"+
    "VISITADDRESS_ID = ?," + "MAILADDRESS_ID = ?," + "COMMUNICATIONMETHOD_ID = ?," + "SOILCOUNT=?,"+"DELIVERYNOTELAYOUT_ID=?," +
    "CONSIGNMENTNOTELAYOUT_ID=?,"+"consignmentnotelevel=?,"+"INTERNETORDERING=?," + "IMPORTOCCUPANCYHHT=?,"+"RETURNLINEN=?,"+
    "RETURNGARMENTS=?," + "CODEGARMENTSUNIQUELY=?,"+"DAYSNOPREPCHARGE=?,"+"CHARGEREPAIRS=?,"+"GARMENTRENTSPECIFICATION=?," +
    "SWINGSUITDELIVERY=?,"+"USESGARMENTDISPENSER=?,"+"LOCKERMANAGEMENT=?," +"FIRSTDAYSGRADE_ID=?,"+"DAYSSPECIALGRADE=?,"+
    "FIRSTISSUEGRADE_ID=?,"+"QUALITYGRADE_ID=?,"+"SERVICETEAM_ID=?,"+"STANDARDQTYDEFINITION=?," +
    "CORRECTSHORTAGES=?,"+"CORRECTOVERDELIVERIES=?,"+"INVOICELAYOUT_ID=?,"+"INVOICECOPIES=?,"+"MINIMUMINVOICEAMOUNT=?,"+"TAXABLE=?,"+
    "PAYMENTMETHOD=?,"+"PAYMENTTYPE=?,"+"STATES_ID=?," +"COUNTYTAXAUTHORITY_ID=?,"+"CITYTAXAUTHORITY_ID=?,"+
    "CUSTOMERMARKINGGARMENT=?," + "INVOICEFREQUENCY_ID=?,"+"CODELABELLAYOUT_ID=?,"+"NAMELABELLAYOUT_ID=?," +"ALLOWPREPCHARGEPERTEMPLATE=?,"+
    "EMBLEMSPECIFICATION=?,"+"ALLOWNEGATIVESTOCKCOUNT=?,"+"OUTSCANSORT=?," +"CHARGEWASHFIRSTISSUE=?,"+"ALLOWAUTOMATICSALES=?,"+
    "CUSTOMERRELATED=?,"+"CHARGERESIDUALVALUE=?,"+"RENTPERIOD=?,"+"SPLITINVOICES=?," +"VATNUMBER=?,"+"CHAIN_ID=?,"+"SYSTEMUSER_ID=?,"+
    "TIMESTAMP=?,"+"GARMENTINSURANCE=?," +"INVOICEADDRESS_ID=?,"+"ILNNUMBER=?,"+"USESBUNDLES=?,"+"EXTRANAME1=?,"+"EXTRANAME2=?," +
    "SCANSONDELIVERYNOTE=?,"+"ASSOCIATIONTYPE=?," +"DIRECTINVDELIVERIES=?,"+"DIRECTINVCLEANWEIGHTS=?,"+"DIRECTINVSOILWEIGHTS=?," +
    "DIRECTINVMINIMUMAMOUNT=?,"+"USECOVERPAGE=?,"+"BULKPACKING=?," + "OWNEDCONTAINER=?,"+"EDIMETHOD=?,"+"delnoteforbulkputupitems=?,"+
    "insurancepricetype = ?," +"passerbycustomer = ?, " +"misturnoversegment_id = ?,"+
    "depositstockallowed = ?," +"seasonautoflagallowed = ?, " +"signaturerequired = ?, " +
    "weeklyMinInvAmount = ?, " + "outscanconfirmwearerchng = ?, flatratedtypecharge = ?, inscanbasedforecast  = ?, loadingprogram = ?, directinvsalesnotes = ?, deliverynotewithprices = ?, " +
    "autoloadpacking = ?,chargeprecharges = ?,chargerestockingfee = ?,chargestockcharge = ?, plantdepartment_id = ?, chargelosscharge = ?, " +
    "nationalaccount_id = ?, alternatesorting = ?, inheritmapricelist = ?, restrictonmaproducts = ?, LOSTDATE = ?, CONTRACTWEEKSLEFT = ?, " +
    "LOSTREVENUEAMOUNT = ?, chargerepaircog = ?, completnesscheckcontainer = ?, allocationmethod = ?, cogallowedonlyplpc = ?, standardsbasedon = ?, " +
    "COCNUMBER = ?, PNNUMBER = ?, SERVICEEMPLOYEE_ID = ?, COMMONCUSTOMER_ID = ?, BONUSAGREEMENT = ?, ACQUISIONCODE_ID = ?, CUSTOMERRANKING_ID = ?, "+
    "TDCCode = ?, SENDINVOICETO = ?, USEWEARERGARMENTSBUDGET = ?, exportDateFin = ? ,allowothercontracts = ?, allowotherpricelists = ?, masteraccountrelation = ?, priceconcerncode = ?, " +
    " invoicecouplingcode = ?, SUPPRESSPRINTDELNOTE = ?, SUPPRESSPRINTDELNOTEBATCH = ? , customertype = ?, orderingstockroom_id = ?, "+
    "SOLDTOCUSTOMER = ?, BILLTOCUSTOMER = ?, mininvamounttobereached = ?, splitinvoicesperactivity = ?, " +
    "contractperiod = ?, prolongationperiod = ?, canceladvanceperiod = ?, TAXEXEMPTCODE=?, contractusage = ?, salesemployee1_id = ?, " +
    "salesemployee2_id = ?, variableservices = ?, exportdelnoteinfo = ?, csvFileSeparator = ?, chargeservicecosts = ? , labelcolor = ?, " +
    "crmcustomernumber = ?, printtaxonappendix = ?, mininvoicepersplitgroup = ?, internalbusinessunit_id = ?, phaseddeliverywo = ?, " +
    "phaseddeliverysalesnote = ?, DEFAULTINVOICEBUSINESSUNIT_ID = ?, consignmentcontactperson_id = ?, consignmentnotetoemail = ? , "+
    "linenOrderingMethod = ?, CHARGELOSSFORPOOLITEMS = ?, inoutscanconfirmdeptchange = ? , directinvallservices = ?, internalcalcpercentagelog = ?, " +
    "internalcalcpercentagecog =? , printloadoptimizerdocument = ?, deliveryterm_id = ?, informpriceupdate = ?, allowpartialinvoicing = ?, " +
    "cleanReturnFreeOfCharge = ?, siccode_id = ?," +
    "mainordercutoffdate = ?, mainorderexpecteddeliverydate = ?, " + 
    "routeassistantonsitesoilscan = ?, targetaccount = ?, maincustomertype = ?, sortcustomer_id = ?, " +
    "scrutinyexcludecheckbags = ?, scrutinyexcludecheckdv = ?, taxexemptcertificatedocument = ?, taxexemptcertificatereceived = ?, " + "encryptedId = ?, NOTCHARGEOUTSTANDINGLOANS = ?, " +
    "garmentbatchsorting = ?, " + 
    "boxdeliverydocument = ?, " +
    "allowchargereturnrent = ?, returnrentweeks = ?, allowchargeminrent = ?, minrentweeks = ?, chargelossuniquepooldays = ?, lossgracescheme_id = ?, CUSTOMER.LOSSCHARGETRIGGER = ?," +
    "cgpSortDefinition = ?, cgpSeal = ?, cgpContainer = ?, preWashForGarments = ?, bonuspaidto = ?, bonuscustomer_id = ?, bonuspayable = ?, bonus = ?, bonusinterval = ?, bonusremark = ?, othercustomer_id = ?, " +
    "secondlanguage_id = ?, insurancestartdate = ?, invwearerbreakdown = ?, ediinfo_id = ?, edivalue1 = ?, edivalue2 = ?, edivalue3 = ?, edivalue4 = ? " +
    ", depreciationlosscharge = ?, receivefromlaundryscan = ?, sendtolaundryscan = ?, repairspecificationoninvoice = ?, porequired = ?" +
    ", showreasoncodeoutscan = ? , suppresscoldelnotelinen = ?, allowrecalcplanneddata = ?, salesorderdiscount = ?, chargeamortizeduniqueitems = ?, subcontractor = ?, competitor_id = ?, CNTUsageReportToEmail = ?, " +
    		"CNTUsageReportContactPerson_ID = ?, linenReduceFactor = ? , " +
    "contractcoefficient = ?, usecontractcoefficient = ?, returnsamecontainer = ?, ownbatch = ? " + 
    " where CUSTOMER_ID = ? ";

    // This deletes only the CUSTOMER row itself.
    REMOVE = "delete from CUSTOMER where customer_id = ? ";

    // This reads systemuser_id and timestamp while locking the row, with the syntax of the server
    // in use. On Oracle, "for update" holds a row lock until the transaction ends. On SQL Server,
    // the holdlock and rowlock table hints keep a row-level lock until the transaction ends. In
    // either case the lock only lasts past this statement inside an open transaction. Under
    // autocommit it is released as soon as the select finishes.
    if (isOracleServer())
      LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from CUSTOMER where customer_id = ?  for update";
    else LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from CUSTOMER with (holdlock,rowlock) where customer_id = ?  ";

    // This is the select list without a FROM clause. Whatever FROM and WHERE are appended must
    // define both aliases, c and ma, because TABLE_FIELDS reads columns from each.
    TABLE_FIELDS_INI = "select  " + TABLE_FIELDS;
  }

    
  private boolean isAMM() {
    return CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
	}

	
	/**
	 * Any failure while checking for the module is logged and treated as the module being absent.
	 */
	private boolean hasORS() {
		try {
			return AppServer.getInstance().hasModule( "ORS" );
		} catch( Exception e ) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			return false;
		}
	}

	private boolean hasEasyCare() {
		try {
			return AppServer.getInstance().hasModule( "EASYCARE" );
		} catch( Exception e ) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			return false;
		}
	}

	@Override
	protected void actionsBeforeCreatePO(Transaction trans, Customer obj) throws ServerArchipelException {
	  Customer customer = obj ;

	  checkCRMNumber(trans, -1L, customer.getCrmCustomerNumber()) ;

	  pdAddress.create(trans, customer.getMailAddress()) ;
	  pdAddress.create(trans, customer.getVisitAddress()) ;
	  if (customer.getInvoiceAddress() == null) {
	    customer.setInvoiceAddress(customer.getMailAddress()) ;
	  }
	  // Checked again because the mail address used as fallback may itself be null, leaving no
	  // invoice address.
	  if (customer.getInvoiceAddress() != null) {
	    pdAddress.create(trans, customer.getInvoiceAddress());
	  }

	  // Use the default invoice layout if there is one, otherwise the delivery note layout.
	  if (customer.getInvoiceLayout() == null) {
      SelectionCriteria sc = new SelectionCriteria() ;
      sc.addCondition("type", 1, "IN", 9);
      sc.addCondition("defaultlayout", 1, "Y", 9);
	    ArrayList layouts = null;
	    // A failed lookup is only logged; layouts stays null, so the delivery note layout is used.
	    try {
	      layouts = pdFormLayout.getCollection(trans, sc);
	    } catch (Exception e) {
	      ExceptionHandlerServer.handleWithLogOnly(e, "");
	    }
	    if (layouts == null || layouts.size() == 0) {
	      customer.setInvoiceLayout(customer.getDeliveryNoteLayout());
	    } else {
	      // When several default layouts match, the first one returned is taken.
	      FormLayout fl = (FormLayout) layouts.get(0);
	      customer.setInvoiceLayout(fl);
	    }
	  }

	}

	
	/**
	 * Takes the next CUSTOMER ID, binds every column, executes the insert, then saves the links
	 * and returns the new ID. The passed customer is changed along the way: its ID, own-debtor and
	 * own-master-account flags, currency and invoice frequency may all be filled in.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, Customer obj, long sysUserID) throws Exception
	{
		// Create The New Instance In The Database
		Customer customer = obj;
		long id = 0;
		
		// Get New ID
		id = this.getTableNextID(conn, "CUSTOMER");

		// Set New ID
		stmt.setLong(1, id);
		// obj and customer are the same reference, so the new ID is seen by getID below and by the
		// caller after return.
		obj.setID(id);
		
		//Start To Insert The Fields
		stmt.setLong(1, customer.getID());
		stmt.setLong(2, customer.getNumber());
		stmt.setString(3, customer.getName());
		stmt.setString(4, customer.getPhoneNo());
		stmt.setString(5, customer.getLegalName());
		stmt.setString(6, customer.getFaxNo());
		stmt.setString(7, customer.getEMail());
		stmt.setDate(8, customer.getDateActive());
		stmt.setDate(9, customer.getDateInactive());
		// Booleans are stored as "Y"/"N" strings throughout.
		stmt.setString(10, customer.isActive()?"Y":"N");
		stmt.setString(11, customer.getRemark());
		stmt.setString(12, customer.getSicCode());
		stmt.setString(13, customer.getSearchName());
		stmt.setString(14, customer.getLegacyCustomerNumber());
		stmt.setString(15, customer.isOccupancyFromStockCount()?"Y":"N");
		long debtorID = -1;
		// An own debtor, or a debtor whose ID is 0 or -1, makes the column point at the customer's
		// own new ID. For example, a new ID of 5012 with debtor ID 0 sets the own-debtor flag on
		// the customer and stores 5012. The 1L is replaced by the check below. When the customer
		// is not its own debtor, getDebtor must be non-null.
		if(customer.isOwnDebtor())
		{
			debtorID = 1L;
		}
		else
		{
			debtorID = customer.getDebtor().getID();
			if(customer.getDebtor().getID() ==0 || customer.getDebtor().getID() == -1)
			{
				customer.setOwnDebtor(true);
			}
			
		}
		if (customer.isOwnDebtor()){
			debtorID =  customer.getID();
		}
		
		stmt.setLong(16, debtorID);
		stmt.setLong(17, customer.getDefaultBU().getID());
		// A customer that is its own master account, or has none, is flagged as own and gets its
		// own ID, e.g. 5012. Only a non-own customer with a set master account keeps that
		// account's ID. The 1L is replaced by the check below.
		long masterAccountID = -1;
		if(!customer.isOwnMasterAccount() && customer.getMasterAccount() != null)
			masterAccountID = customer.getMasterAccount().getID();
		else
		{
			masterAccountID = 1L;
			customer.setOwnMasterAccount(true);
		}
		if (customer.isOwnMasterAccount()){
			masterAccountID = customer.getID();
			
		}
		stmt.setLong(18, masterAccountID);
		stmt.setInt(19, customer.getUseMasterAccount());
		stmt.setLong(20, customer.getMarketSegment().getID());
		stmt.setLong(21, customer.getSalesArea().getID());
		
		// The default is written back onto the customer, so later reads see it. A customer without
		// a currency must have a country.
		if(customer.getCurrency() == null) //Default To The Country's Currency
			customer.setCurrency(customer.getCountry().getDefaultCurrency());
		
		stmt.setLong(22, customer.getCurrency().getID());
		stmt.setLong(23, customer.getCountry().getID());
		stmt.setLong(24, customer.getLanguage().getID());
		stmt.setLong(25, customer.getVisitAddress().getID());
		stmt.setLong(26, customer.getMailAddress().getID());
		stmt.setLong(27, customer.getCommunicationMethod().getID());
		stmt.setString(28, customer.isSoilCount()?"Y":"N");
		stmt.setLong(29, customer.getDeliveryNoteLayout().getID());
		// Optional references bind a typed SQL NULL. References bound without such a check, like
		// the default BU above, must be non-null or getID throws a NullPointerException.
		if(customer.getConsignmentNoteLayout() == null)
			stmt.setNull(30,Types.NUMERIC);
		else
			stmt.setLong(30, customer.getConsignmentNoteLayout().getID());
		stmt.setInt(31, customer.getConsignmentNoteLevel());
		stmt.setString(32, customer.isInternetOrdering()?"Y":"N");
		stmt.setString(33, customer.isImportOccupancyHHT()?"Y":"N");
		stmt.setInt(34, customer.getReturnLinen());
		stmt.setInt(35, customer.getReturnGarments());
		stmt.setString(36, customer.isCodeGarmentsUniquely() ? "Y" : "N");
		stmt.setShort(37, customer.getDaysNoPrepCharge());
		stmt.setInt(38,customer.getChargeRepairs());
		stmt.setInt(39, customer.getGarmentRentSpecification());
		stmt.setString(40, customer.isSwingSuitDelivery()?"Y":"N");
		stmt.setString(41, customer.isUsesGarmentDispenser()?"Y":"N");
		stmt.setString(42, customer.isLockerManagement()?"Y":"N");
		if(customer.getFirstDaysGrade() != null)
			stmt.setLong(43, customer.getFirstDaysGrade().getID());
		else
			stmt.setNull(43,Types.NUMERIC);
		
		stmt.setShort(44, customer.getDaysSpecialGrade());
		
		if(customer.getFirstIssueGrade() != null)
			stmt.setLong(45, customer.getFirstIssueGrade().getID());
		else
			stmt.setNull(45,Types.NUMERIC);
		
		if(customer.getQualityGrade() != null)
			stmt.setLong(46, customer.getQualityGrade().getID());
		else
			stmt.setNull(46,Types.NUMERIC);
		
		if(customer.getServiceTeam() != null)
			stmt.setLong(47, customer.getServiceTeam().getID());
		else
			stmt.setNull(47,Types.NUMERIC);
		
		stmt.setInt(48, customer.getStandardQtyDefinition());
		stmt.setString(49, customer.isCorrectShortages()?"Y":"N");
		stmt.setString(50, customer.isCorrectOverDeliveries()?"Y":"N");
		stmt.setLong(51, customer.getInvoiceLayout().getID());
		stmt.setInt(52, customer.getInvoiceCopies());
		stmt.setDouble(53, customer.getMinimumInvoiceAmount());
		stmt.setString(54, customer.isTaxable()?"Y":"N");
		
		//Add Some More Fields
		int index = 55;
		stmt.setInt(index++, customer.getPaymentMethod());
		stmt.setInt(index++, customer.getPaymentType());
		
		if (customer.getStates() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getStates().getID());
		
		if (customer.getCountyTaxAuthority() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getCountyTaxAuthority().getID());
		
		
		
		if (customer.getCityTaxAuthority() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getCityTaxAuthority().getID());
		
		// The creator is the user passed in. The creation time comes from the application server's
		// clock at bind time, not the database's.
		stmt.setLong(index++,sysUserID);
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		
		stmt.setString(index++, customer.getMarkingGarment());
		
		//Default Invoice Frequency When None Is Set
		if(customer.getInvoiceFrequency() == null)
			customer.setInvoiceFrequency(new InvoiceFrequency(100L));
		
		// The default frequency set above is kept on the customer object as well as in the row.
		stmt.setLong(index++,customer.getInvoiceFrequency().getID());
		
		if(customer.getCodeLabelLayout() == null)
			stmt.setNull(index,Types.NUMERIC);
		else
			stmt.setLong(index,customer.getCodeLabelLayout().getID());
		index++;
		
		if(customer.getNameLabelLayout() == null)
			stmt.setNull(index,Types.NUMERIC);
		else
			stmt.setLong(index,customer.getNameLabelLayout().getID());
		index++;
		
		stmt.setString(index++,(customer.isAllowPrepChargePerTemplate()?"Y":"N"));
		
		stmt.setInt(index++,customer.getEmblemSpecification());
		stmt.setString(index++,(customer.isAllowNegativeStockCount()?"Y":"N"));
		stmt.setInt(index++, customer.getOutScanSort());
		stmt.setString(index++,(customer.isChargeWashFirstIssue()?"Y":"N"));
		stmt.setString(index++,(customer.isAllowAutomaticSales()?"Y":"N"));
		stmt.setInt(index++, customer.getCustomerRelated());
		stmt.setString(index++,(customer.isChargeResidualValue()?"Y":"N"));
		stmt.setInt(index++, customer.getRentPeriod());
		stmt.setInt(index++, customer.getSplitInvoices());
		
		stmt.setString(index++, customer.getVatNumber());
		if(customer.getChain() != null)
			stmt.setLong(index,customer.getChain().getID());
		else
			stmt.setNull(index,Types.NUMERIC);
		index++;
		
		stmt.setLong(index++,(customer.getGarmentInsurance() ));
		if(customer.getInvoiceAddress() == null)
			stmt.setNull(index,Types.NUMERIC);
		else
			stmt.setLong(index,customer.getInvoiceAddress().getID());
		index++;
		
		stmt.setLong(index++, customer.getIlnNumber());
		
		stmt.setString(index++, customer.isUsesBundles() ? "Y" : "N");
		stmt.setString(index++, customer.getExtraname1());
		stmt.setString(index++, customer.getExtraname2());
		stmt.setInt(index++, customer.getScansOnDeliveryNote());
		stmt.setInt(index++, customer.getAssociationType());
		stmt.setString(index++, customer.isDirectInvDeliveries()?"Y":"N");
		stmt.setString(index++, customer.isDirectInvCleanWeights()?"Y":"N");
		stmt.setString(index++, customer.isDirectInvSoilWeights()?"Y":"N");
		stmt.setDouble(index++,customer.getDirectInvMinimumAmount());
		stmt.setString(index++, customer.isUseCoverPage() ? "Y" : "N");
		stmt.setString(index++, customer.isBulkDelivery()?"Y":"N");
		stmt.setInt(index++, customer.getOwnedContainer());
		stmt.setInt(index++, customer.getEdiMethod());
		stmt.setInt(index++, customer.getDelnoteForBulkputupItems());
		stmt.setInt(index++, customer.getInsurancePriceType());
		stmt.setString(index++, customer.isPasserByCustomer() ? "Y" : "N");
		
		if(customer.getMISTurnoverSegment() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getMISTurnoverSegment().getID());
		
		stmt.setString(index++, customer.isDepositStockAllowed() ? "Y" : "N");
		stmt.setString(index++, customer.isSeasonAutoflagAllowed() ? "Y" : "N");
		stmt.setString(index++, customer.isSignatureRequired() ? "Y" : "N");
		stmt.setString(index++, customer.isWeeklyMinInvAmount() ? "Y" : "N");
		stmt.setString(index++, customer.isOutscanconfirmwearerchng() ? "Y" : "N");
		stmt.setString(index++, customer.isFlatRatedTypeCharge() ? "Y" : "N");
		stmt.setString(index++, customer.isInscanBasedForecast() ? "Y" : "N");
		stmt.setString(index++, customer.getLoadingProgram());
		stmt.setString(index++, customer.isDirectInvSalesNotes() ? "Y" : "N");
		stmt.setString(index++, customer.isDeliveryNoteWithPrices() ? "Y" : "N");
		stmt.setString(index++, customer.isAutoLoadPacking() ? "Y" : "N");
		stmt.setString(index++, customer.isChargePreCharge() ? "Y" : "N");
		stmt.setString(index++, customer.isChargeRestockingFee() ? "Y" : "N");
		stmt.setString(index++, customer.isChargeStockCharge() ? "Y" : "N");
		
		if(customer.getPlantDepartment() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getPlantDepartment().getID());
		
		stmt.setString(index++, customer.isChargeLossCharge() ? "Y" : "N");
		
		if(customer.getNationalAccount() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getNationalAccount().getID());
		
		stmt.setString(index++, customer.isAlternateSorting() ? "Y" : "N");
		stmt.setString(index++, customer.isInheritMAPriceList() ? "Y" : "N");
		stmt.setString(index++, customer.isRestrictOnMAProducts() ? "Y" : "N");
		
		if(customer.getLostDate() != null)
			stmt.setDate(index++, (customer.getLostDate()));
		else
			stmt.setNull(index++, Types.DATE);
		
		stmt.setLong(index++, customer.getContractWeeksLeft());
		stmt.setDouble(index++, customer.getLostRevenueAmount());
		stmt.setInt(index++, customer.getChargeRepairCog());
		
		stmt.setString(index++, customer.isCompletnessCheckContainer() ? "Y" : "N");
		stmt.setInt(index++, customer.getAllocationMethod());
		stmt.setString(index++, customer.isCOGAllowedOnlyPLPC() ? "Y" : "N");
		stmt.setInt(index++, customer.getStandardsBasedOn());
		stmt.setString(index++, customer.getCocNumber());
		stmt.setString(index++, customer.getPnNumber());
		
		if(customer.getServiceEmployee() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getServiceEmployee().getID());
		
		if(customer.getCommonCustomer() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getCommonCustomer().getID());
		
		stmt.setString(index++, customer.isBonusAgreement()?"Y":"N");
		
		if(customer.getAcquisitionCode() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getAcquisitionCode().getID());
		
		if(customer.getCustomerRanking() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getCustomerRanking().getID());
		
		stmt.setLong(index++, customer.getTdcCode());
		stmt.setInt(index++, customer.getSendInvoiceTo());
		stmt.setString(index++, customer.isWearerGarmentsBudget() ? "Y" : "N");
		stmt.setTimestamp(index++, customer.getExportDateFin());
		stmt.setString(index++, customer.isAllowOtherContracts() ? "Y" : "N");
		stmt.setString(index++, customer.isAllowOtherPriceLists() ? "Y" : "N");
		stmt.setInt(index++, customer.getMasterAccountRelation());
		stmt.setString(index++, customer.getPriceConcernCode());
		stmt.setString(index++, customer.getInvoiceCouplingCode());
		stmt.setString(index++, customer.isSuppressPrintDelNote() ? "Y" : "N");
		stmt.setString(index++, customer.isSuppressPrintDelNoteBatch() ? "Y" : "N");
		stmt.setInt(index++, customer.getCustomerType());
		
		if(customer.getOrderingStockRoom() != null)
			stmt.setLong(index++, customer.getOrderingStockRoom().getID());
		else
			stmt.setNull(index++,Types.NUMERIC);
		
		// Sold-to and bill-to codes are written only when the company short name matches the MAL
		// code, ignoring case. Otherwise two CHAR nulls still fill both positions so later
		// parameters stay aligned.
		if(CustomerCode.MAL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName()))
		{
			stmt.setString(index++, customer.getSoldToCustomer());
			stmt.setString(index++, customer.getBillToCustomer());
		}
		else
		{
			stmt.setNull(index++,Types.CHAR);
			stmt.setNull(index++,Types.CHAR);
		}
		
		stmt.setDouble(index++, customer.getMinInvoiceAmountToBeReached());
		stmt.setString(index++, customer.isSplitInvoicesPerActivity() ? "Y" : "N");
		stmt.setInt(index++, customer.getContractPeriod());
		stmt.setInt(index++, customer.getProlongationPeriod());
		stmt.setInt(index++, customer.getCancelAdvancePeriod());
		stmt.setString(index++, customer.getTaxExemptCode());
		stmt.setInt(index++, customer.getContractUsage());
		
		if(customer.getSalesEmployee1() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getSalesEmployee1().getID());
		
		if(customer.getSalesEmployee2() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getSalesEmployee2().getID());
		
		stmt.setInt(index++, customer.getVariableServices());
		stmt.setString(index++, customer.isExportDelNoteInfo() ? "Y" : "N");
		stmt.setString(index++, customer.getCsvFileSeparator());
		stmt.setString(index++, customer.isChargeServiceCosts() ? "Y" : "N");
		stmt.setString(index++, customer.getLabelColor());
		stmt.setString(index++, customer.getCrmCustomerNumber());
		stmt.setString(index++, customer.isPrintTaxOnAppendix() ? "Y" : "N");
		stmt.setString(index++, customer.isMinInvoicePerSplitGroup() ? "Y" : "N");
		
		if(customer.getInternalBU() == null)
			stmt.setNull(index++,Types.NUMERIC);
		else
			stmt.setLong(index++,customer.getInternalBU().getID());
		
		stmt.setInt(index++, customer.getPhasedDeliveryWO());
		stmt.setInt(index++, customer.getPhasedDeliverySalesNotes());
		stmt.setLong(index++, customer.getDefaultInvoiceBU().getID());
		
		if(customer.getConsignmentContactPerson() != null)
			stmt.setLong(index++, customer.getConsignmentContactPerson().getID());
		else
			stmt.setNull(index++,Types.NUMERIC);
		
		stmt.setString(index++, customer.isConsignmentnoteToEmail() ? "Y" : "N");
		stmt.setInt(index++, customer.getLinenOrderingMethod());
		stmt.setInt(index++, customer.getChargeLossForPoolItems());
		stmt.setString(index++, customer.isInOutscanConfirmDept() ? "Y" : "N");
		stmt.setString(index++, customer.isDirectInvAllServices() ? "Y" : "N");
		
		// -999 Marks A Value That Is Not Set
		if(customer.getInternalCalcPercentageLog() == -999.0)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setDouble(index++, customer.getInternalCalcPercentageLog());
		
		if(customer.getInternalCalcPercentageCog() == -999.0)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setDouble(index++, customer.getInternalCalcPercentageCog());
			
		stmt.setByte(index++, customer.getPrintLoadOptimizerDocument());
		if(customer.getDeliveryTerm() != null)
			stmt.setLong(index++, customer.getDeliveryTerm().getID());
		else
			stmt.setNull(index++,Types.NUMERIC);
		
		stmt.setString(index++, customer.isInformPriceUpdate() ? "Y" : "N");
		stmt.setString(index++, customer.isAllowPartialInvoicing() ? "Y" : "N");
		stmt.setString(index++, customer.isCleanReturnFreeOfCharge() ? "Y" : "N");
		
		// The SIC code ID uses the same -999 marker for an unset value, here as a long.
		if(customer.getSicCodeId() == -999L)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getSicCodeId());
		
		if(customer.getMainOrderCutOffDate() == null)
			stmt.setNull(index++, Types.DATE);
		else
			stmt.setDate(index++, customer.getMainOrderCutOffDate());
			
		if(customer.getMainOrderExpectedDeliveryDate() == null)
			stmt.setNull(index++, Types.DATE);
		else
			stmt.setDate(index++, customer.getMainOrderExpectedDeliveryDate());
			
		stmt.setString(index++, customer.isRouteAssistantOnSiteSoilScan() ? "Y" : "N");
		
		stmt.setString(index++, customer.isTargetAccount() ? "Y" : "N");
		stmt.setInt(index++, customer.getMainCustomerType());
		
		if(customer.getSortCustomer() != null)
			stmt.setLong(index++, customer.getSortCustomer().getID());
		else
			stmt.setNull(index++,Types.NUMERIC);

		stmt.setInt(index++, customer.getScrutinyExcludeCheckBags());
		stmt.setInt(index++, customer.getScrutinyExcludeCheckDV());
		stmt.setString(index++, customer.getCertificate());
		stmt.setDate(index++, customer.getCertifRecDate());
		stmt.setString(index++, customer.getEncryptedId());
		stmt.setString(index++, customer.isNotChargeOutstandingLoans() ? "Y" : "N");
		stmt.setInt(index++, customer.getGarmentBatchSorting());
		stmt.setString(index++, customer.isBoxDeliveryDocument() ? "Y" : "N");
		stmt.setByte(index++, customer.getAllowChargeReturnRent());
		stmt.setInt(index++, customer.getReturnRentWeeks());
		stmt.setByte(index++, customer.getAllowChargeMinRent());
		stmt.setInt(index++, customer.getMinRentWeeks());
		stmt.setInt(index++, customer.getChargeLossUniquePoolDays());
		
		if (customer.getLossGraceScheme() != null)
			stmt.setLong(index++, customer.getLossGraceScheme().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		
		stmt.setInt(index++, customer.getLossChargeTrigger());
		stmt.setInt(index++, customer.getCgpSortDefinition());
		stmt.setByte(index++, customer.getCgpSeal());
		stmt.setByte(index++, customer.getCgpContainer());
		stmt.setInt(index++, customer.getPreWashForGarments());
		stmt.setInt(index++, customer.getBonusPaidTo());
		// A bonus customer ID is stored only when bonus is paid to 4, and in that case
		// getBonusCustomer must be non-null.
		if (customer.getBonusPaidTo() == 4)
			stmt.setLong(index++, customer.getBonusCustomer().getID());
		else
			stmt.setNull(index++,Types.NUMERIC);
		stmt.setString(index++, customer.isBonusPayable() ? "Y" : "N");
		stmt.setDouble(index++, customer.getBonus());
		stmt.setInt(index++, customer.getBonusInterval());
		stmt.setString(index++, customer.getBonusRemark());

		// Exactly one value must fill the related-customer position. This bind covers 4 and 5, and
		// the switch below covers 0 to 3. So getCustomerRelated must lie in 0 to 5, and 4 or 5
		// needs an other customer; otherwise nothing is bound here and every later parameter lands
		// one position early.
		if (customer.getOtherCustomer() != null && (customer.getCustomerRelated() == 4 
				|| customer.getCustomerRelated() == 5)) 
			stmt.setLong(index++, customer.getOtherCustomer().getID());
		
		// Case 1 points at the new row itself. Case 2 reads the debtor object rather than
		// debtorID, so getDebtor must be non-null here. Case 3 likewise needs a master account.
		switch (customer.getCustomerRelated()) {
		case 0:
			stmt.setNull(index++, Types.NUMERIC);
			break;
		case 1: // Is The Same As.
			stmt.setLong(index++, customer.getID());
			break;
		case 2:
			stmt.setLong(index++, customer.getDebtor().getID());
			break;
		case 3:
			stmt.setLong(index++, customer.getMasterAccount().getID());
			break;
		
		}
		
		if (customer.getSecondLanguage() != null)
			stmt.setLong(index++, customer.getSecondLanguage().getID());
		else
			stmt.setNull(index++,Types.NUMERIC);

		stmt.setDate(index++, customer.getInsuranceStartDate());
		stmt.setInt(index++, customer.getInvWearerBreakdown());

		if (customer.getEdiInfo() != null)
			stmt.setLong(index++, customer.getEdiInfo().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);

		stmt.setString(index++, customer.getEdiValue1());
		stmt.setString(index++, customer.getEdiValue2());
		stmt.setString(index++, customer.getEdiValue3());
		stmt.setString(index++, customer.getEdiValue4());
		stmt.setString(index++, customer.isDepreciationLossCharge() ? "Y" : "N");
		stmt.setString(index++, customer.isReceiveFromLaundryScan() ? "Y" : "N");
		stmt.setString(index++, customer.isSendToLaundryScan() ? "Y" : "N");
		stmt.setLong(index++, customer.getRepairSpecifOnInvoice());
		stmt.setInt(index++, customer.getPoRequired());
		stmt.setString(index++, customer.isShowReasonCodeOutscan() ? "Y" : "N");
		stmt.setString(index++, customer.isSuppressColDelNoteLinen() ? "Y" : "N");
		stmt.setInt(index++, customer.getAllowRecalcPlannedData());
		
		stmt.setDouble(index++, customer.getSalesOrderDisc());
		
		stmt.setInt(index++, customer.getChargeAmortizedUniqueItems());
		
		stmt.setInt(index++, customer.getSubcontractor());
		
		if(customer.getSubcontractPartner() != null)
			stmt.setLong(index++, customer.getSubcontractPartner().getID());
		else
			stmt.setNull(index++,Types.NUMERIC);
		
		stmt.setString(index++, customer.iscNTUsageReportToEmail()? "Y":"N");
		
		if(customer.getcNTUsageReportContactPerson() != null)
			stmt.setLong(index++, customer.getcNTUsageReportContactPerson().getID());
		else
			stmt.setNull(index++,Types.NUMERIC);
		
		stmt.setInt(index++, customer.getLinenReduceFactor());
		stmt.setDouble(index++, customer.getContractCoefficient());
		stmt.setString(index++, customer.isUseContractCoefficient()? "Y":"N");
		stmt.setString(index++, customer.isReturnSameContainer()? "Y":"N");
		stmt.setString(index++, customer.isOwnBatch()? "Y":"N");
		
		// Links are saved only after the customer row is inserted, on the same connection, so they
		// can refer to its ID.
		stmt.execute();

		//Save The Links With The Item
		createLink(conn,customer, sysUserID);
		return customer.getID();
	
	}

	
	/**
	 *  after create
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, Customer obj) throws ServerArchipelException 
	{
		Customer customer = obj;
		// An own debtor whose debtor has no ID yet takes the customer's ID. That keeps customer_id
		// equal to debtor_id, which is the test isCustDebtor relies on.
		if (customer.isOwnDebtor() && customer.getDebtor().getID() <= 0) 					
		{
		    customer.getDebtor().setID(customer.getID());
		}
			
		CustomerInternetOptions cio = obj.getCustomerInternetOptions();
		if(cio != null)
		{
			cio.setID(customer.getID());
			pdCustomerInternetOptions.create(trans, cio);
		}
		
		CustomerEnvInfo cei = obj.getCustomerEnvInfo();
		if(cei != null)
		{
			cei.setID(customer.getID());
			pdCustomerEnvInfo.create(trans, cei);			
		}
	
		this.storeDeliveryDays(trans, customer.getID(), 1, customer.getLinenDeliveryDays());
		this.storeDeliveryDays(trans, customer.getID(), 2, customer.getGarmentDeliveryDays());
		this.storeDeliveryDays(trans, customer.getID(), 5, customer.getPwbDeliveryDays());
		storeDeliverySchemes(trans, customer, false);
		
		// Billing info and the statement comment are created only for an own debtor. A comment
		// with a null or empty description is skipped.
		if(customer.isOwnDebtor())
		{
			if(customer.getCustomerBillingInfo() != null)
			{
				customer.getCustomerBillingInfo().setID(customer.getID());
				pdCustomerBillingInfo.create(trans, customer.getCustomerBillingInfo());
				if(customer.getStatementComment() != null
						&& customer.getStatementComment().getDescription() != null
						&& !customer.getStatementComment().getDescription().equals(""))
				{
					customer.getStatementComment().setID(customer.getID());
					pdCustomerBillingComment.create(trans, customer.getStatementComment());
				}
			}
		}
		
		// The invoice comment does not depend on debtor status. Empty descriptions are skipped.
		if(customer.getInvoiceComment() != null
				&& customer.getInvoiceComment().getDescription() != null
				&& !customer.getInvoiceComment().getDescription().equals(""))
		{
			customer.getInvoiceComment().setID(customer.getID());
			pdCustomerBillingComment.create(trans, customer.getInvoiceComment());
		}
		
		pdCustomerSpecialCharge.storeAll(trans, customer.getID(), customer.getAllSpecialCharges());
		pdCustomerPrepCharge.storeAll(trans, customer.getID(), customer.getAllPrepChargePrices());
		pdCustomerLabelLayoutPrice.storeAll(trans, customer.getID(), customer.getAllCodeLabelLayoutPrices(), 1);
		pdCustomerLabelLayoutPrice.storeAll(trans, customer.getID(), customer.getAllNameLabelLayoutPrices(), 2);
		pdCustomerInsurancePrice.storeAll(trans, customer.getID(), customer.getAllInsurancePrices());
		pdCustomerRestockingFeePrice.storeAll(trans, customer.getID(), customer.getAllRestockingFeePrices());
		pdCustomerStockChargePrice.storeAll(trans, customer.getID(), customer.getAllStockChargePrices());

		pdCustomersPerCluster.storeAll(trans, customer.getID(), customer.getAllCustomersPerCluster());
		pdCustomerTransportArticle.storeAll(trans, customer.getID(),customer.getTransportArticles());
		// A null container type list is passed on as an empty list, so storeAll always gets a
		// list.
		pdCustomerContainerType.storeAll(trans, customer.getID(), 
				customer.getCustomerContainerTypes()==null?new ArrayList<>():
						customer.getCustomerContainerTypes().stream()
						.collect(Collectors.toCollection(ArrayList::new)));
		
		if(customer.getCustomerRouteInfo() != null)
		{
			customer.getCustomerRouteInfo().setID(customer.getID());
			pdCustomerRouteInfo.create(trans, customer.getCustomerRouteInfo());			
		}

		if(customer.getCustomerLockerManagement() != null)
		{
			customer.getCustomerLockerManagement().setID(customer.getID());
			pdCustomerLockerManagement.create(trans, customer.getCustomerLockerManagement());			
		}	
		
		if(hasPWBBASSIS() && customer.getCustomerResidentialSettings() != null)
		{
			customer.getCustomerResidentialSettings().setID(customer.getID());
			pdCustomerResidentialSettings.create(trans, customer.getCustomerResidentialSettings());			
		}
		
		if(hasCRM() && customer.getCustInterfaceID() > 0)
		{
			CustomerInterface ciNew = new CustomerInterface(customer.getCustInterfaceID());
			ciNew.setAbsDelToCustNr(customer.getABSDelToCustomer());																							
			ciNew.setPlantNumber(getSession().getCurrentBusinessUnit().getPlant().getCode());
			ciNew.setRecNum(customer.getCustInterfaceRecNum());
			// The export only runs for a CRM interface ID above 0. Its failures are passed to the
			// handler and are not rethrown here.
			try
			{
				pdCustomerInterface.loadInfoOnRecNum(trans,ciNew);
				ciNew.setAbsBillToCustNr(customer.getDebtor().getNumber());
				ciNew.setAbsDelToCustNr(String.valueOf(customer.getNumber()));
				ciNew.setInsertStatus(1);
				// A failure storing the interface row is handled on its own, so the market segment
				// load and the export are still attempted if the handler returns.
				try
				{
					pdCustomerInterface.storeOnUniqueIndex(trans, ciNew);
				}
				catch (Exception e)
				{
					ExceptionHandlerServer.handle(e);
				}
				// The export needs the market segment code, so it is loaded only when missing.
				if(customer.getMarketSegment().getCode() == null)
				    pdMarketSegment.loadInfo(trans, customer.getMarketSegment());
				pdCustomerInterface.exportCustomerInterface(trans, getSession().getCurrentBusinessUnit().getPlant(), customer, null, "N"); 	
			} 
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}

		if(hasBDE())
			pdVisitingMonth.storeAll(trans, customer.getID(), customer.getAllVisitingMonths());		
			
		if(customer.addCogPrice())
			createCogPriceListPerCustomer(trans, customer.getID());
		
		pdCustomerServiceCostsPrice.storeAll(trans, customer.getID(), customer.getAllCustomerServiceCostsPrices());
		export_AxaptaDK(trans, customer, null);
		
		if(hasFlexFields()) {
			// Flex fields are replaced in full: every existing row for this customer and dialog is
			// removed, then all current ones are inserted with flag 'I'. An empty list leaves no
			// rows.
			long dialogID = HelperService.getIDByCode(trans, "DIALOGS", "CODE", "DIALOG_ID", "Customer");
	    	pdDialogFlexFields.removeAll(trans, obj.getID(), dialogID);
			if(obj.getAllDialogFlexFields() != null && obj.getAllDialogFlexFields().size() > 0) {
				Iterator<DialogFlexFields> it = obj.getAllDialogFlexFields().iterator();
				while(it.hasNext()) {
					DialogFlexFields dff = it.next();
					dff.setDialog(new Dialogs(dialogID));
					dff.setEntityID(obj.getID());
					dff.setDbFlag('I');
				}
				pdDialogFlexFields.storeAll(trans, obj.getID(), obj.getAllDialogFlexFields());
			}
		}
	}

	
	private boolean hasCRM() throws ServerArchipelException
	{
		try
		{
			// A failure while checking the module is handled and treated as "module not present".
			return AppServer.getInstance().hasModule("CRMINTERFACE");
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
	}

	
	/**
	 * check if the customer with the given id is debtor
	 */
	@Override
	public boolean isCustDebtor(Transaction trans, long cust_id) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean customerIsDebtor = false;

		try
		{
			// A customer counts as its own debtor exactly when its stored row has debtor_id equal
			// to customer_id.
			sqlStatement = " select 1 from customer c " + 
			" where c.customer_id = c.debtor_id and c.customer_id = ? " ;
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cust_id);
			rs = stmt.executeQuery();
			
			// An unknown customer ID gives no row and so false. An error also leaves the result
			// false.
			if(!rs.next())
				customerIsDebtor = false;
			else
				customerIsDebtor = true;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		return customerIsDebtor;	
	}

	
	/**
	 *  before store
	 */
	@Override
	protected void actionsBeforeStorePO(Transaction trans, Customer obj) throws ServerArchipelException 
	{
		Customer customer = obj;
		
		checkCRMNumber(trans, obj.getID(), customer.getCrmCustomerNumber());
		
		boolean isNewCustDebtor = false;
		
		// Decides from the in-memory debtor whether the customer will be its own debtor, to be
		// compared with the stored state read next.
		if(customer.getID() == customer.getDebtor().getID()) 
			isNewCustDebtor  = true;
		else
			isNewCustDebtor  = false;

		//store changes if any to the billing info record of the specified customer.
		
		//check whether the given customer id is currently stored as its own debtor
		boolean isCustDebtor = isCustDebtor(trans, customer.getID());
		
		CustomerBillingInfo cbi = customer.getCustomerBillingInfo();
		if(cbi != null)
		{
			cbi.setID(customer.getID());
			
			// Billing info is created, stored or removed by comparing the stored debtor state with
			// the new one. This runs before the customer row is written, so isCustDebtor still
			// sees the old debtor_id. A customer that was not a debtor and still isn't gets
			// nothing.
			if(!isCustDebtor && isNewCustDebtor)
			{	//customer is new debtor
				//create billinginfo record in the CUSTOMERBILLINFO table 
				pdCustomerBillingInfo.create(trans, cbi);
			}
			else if(isCustDebtor && isNewCustDebtor)
			{	//customer is already debtor and stays a debtor 
				// Flag 'I' marks billing info that has no row yet, though the customer was already
				// a debtor.
				if(cbi.getDbFlag() == 'I')
				{	//is new billinginfo
					pdCustomerBillingInfo.create(trans, cbi);
				}
				else
				{
					pdCustomerBillingInfo.store(trans, cbi);
				}
			}
			else if(isCustDebtor && !isNewCustDebtor)
			{	//customer is no longer debtor 
				//customer should remove his billinginfo in the CUSTOMERBILLINFO table 
				pdCustomerBillingInfo.remove(trans, cbi.getID());
			}
		}	
			
		pdAddress.store(trans, customer.getMailAddress());
		pdAddress.store(trans, customer.getVisitAddress());

		if(customer.getInvoiceAddress() != null) 
		{
			try 
			{
				// If no invoice address row exists, it is created instead. The customer's cost
				// centers are pointed at the new address ID, and with split invoices 4 also the
				// cost center groups.
				pdAddress.store(trans, customer.getInvoiceAddress(), true, false); 
			}
			catch (NoDataFoundException e) 
			{
				pdAddress.create(trans, customer.getInvoiceAddress());
				pdCostCenter.updateCostCenterInvoiceAddressForCustomer(trans, customer.getInvoiceAddress().getID(), customer.getID());
				if(customer.getSplitInvoices() == 4)
					pdCostCenter.updateCostCenterGroupInvoiceAddressForCustomer(trans, customer.getInvoiceAddress().getID(), customer.getID());
			}
		}
		
		//if invoicelayout is null then we simply set it to default layout.
		if(customer.getInvoiceLayout() == null)
		{
			// default invoice layout instead of delivery note layout
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("type", 1, "IN", 9);
			sc.addCondition("defaultlayout", 1, "Y", 9);
			
			ArrayList layouts = null;
			
			try
			{
				// Lookup errors are ignored. With no match the delivery note layout is used,
				// otherwise the first default layout found.
				layouts = pdFormLayout.getCollection(trans, sc);
			}
			catch (Exception e) {}
			
			if(layouts == null || layouts.size() == 0)
				customer.setInvoiceLayout(customer.getDeliveryNoteLayout());
			else
			{
				FormLayout fl = (FormLayout)layouts.get(0);
				customer.setInvoiceLayout(fl);
			}
		}
		
		//customer no longer gets direct invoice deliveries: move the cut-off date
		if(AppServer.getInstance().hasModule("BDE"))
		{
			// DIRECTINVDELIVERIES is read from the stored row before the store overwrites it. The
			// cut-off date is moved only on the change from "Y" to not direct.
			if(!customer.isDirectInvDeliveries() && customerWasDirectInvDeliveries(trans, customer.getID()))
				updateCutOffDate(trans, customer.getID());
		}

		if(AppServer.getInstance().hasModule("RELATEDLOANBILLING"))
		{
			if(customer.isNotChargeOutstandingLoans())
			{
				String [] colNames = {"CUSTOMER_ID"};
				Object [] colValues = {customer.getID()};
		    	Object result = HelperService.getObjectByCode(trans, "CUSTOMER", "NOTCHARGEOUTSTANDINGLOANS", 1, colNames, colValues);
		    	
		    	// Product lists are updated only when the stored flag is still "N", that is, when
		    	// the option has just been switched on.
		    	if(result.toString().equals("N"))
		    		updatePLPCNotChargeOutstandingLoans(trans, customer.getID());
			}
		}

		boolean isPrewashForGarmentsDefault = true;
		try
		{
			// Defaults to true when the setting cannot be read, so the prewash check still runs.
			isPrewashForGarmentsDefault = AppServer.getInstance().isSettingUsedAsDefault(getSession().getCurrentBusinessUnit().getPlant(), "PREWASHFORGARMENTS");
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting PREWASHFORGARMENTS");
		}
		
		if(isPrewashForGarmentsDefault)
		{
			String [] colNames = {"CUSTOMER_ID"};
			Object [] colValues = {customer.getID()};
	    	Object result = HelperService.getObjectByCode(trans, "CUSTOMER", "PREWASHFORGARMENTS", 1, colNames, colValues);
		
	    	// Pushes prewash to the product lists only on the change from stored 0 to new 1.
	    	if(Integer.parseInt(result.toString()) == 0 && customer.getPreWashForGarments() == 1)
	    		pdProductListPerCustomer.updatePLPCPreWashFromCustomer(trans, customer.getID(), customer.getPreWashForGarments());
		}
		
		if(customer.getSplitInvoices() == 4)
			pdCostCenter.connectUnlinkedCostCentersToCostCenterGroup(trans, customer.getID());
	}

	
	private void updateCutOffDate(Transaction trans, long customerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
			//get max invoice date of this customer's invoices having lines of the given type
			sqlStatement = "SELECT MAX(IH.INVOICEDATE) " +
			"FROM INVOICEHEADER IH " +
			"WHERE IH.DELTOCUSTOMER_LINK_ID = ? " +
			"AND IH.INVOICEFREQUENCY_ID = ? " +
			"AND EXISTS " +
			"(SELECT IL.INVOICELINE_ID FROM INVOICELINE IL " +
			"WHERE IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID " +
			"AND IL.INVOICELINETYPE_ID = ?) ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			// Only invoices with frequency ID 0 that have at least one line of type 1 count.
			stmt.setLong(2, 0L);
			stmt.setInt(3, 1);
			rs = stmt.executeQuery();
			
			if (rs.next())
			{
				Date lastInvoiceDate = rs.getDate(1);
				
				// MAX over no matching invoices still returns one row, holding NULL, so the NULL
				// check is what skips the update.
				if (!rs.wasNull() && lastInvoiceDate != null)
				{
					stmt.close();
					//move older cut-off dates to the last day of the week of the last invoice
					
					Date lastSunday = ABSUtil.getDateLastDayOfWeek(lastInvoiceDate);
					
					// Only cut-off dates earlier than the last invoice date are moved, to the last
					// day of that invoice's week.
					stmt = con.prepareStatement(" UPDATE CUSTOMERACTIVITIES " +
								" SET CUTOFFDATE = ?, " +
									"SYSTEMUSER_ID = ?, " +
									"TIMESTAMP = ? " +
								" WHERE CUSTOMER_ID = ? AND CUTOFFDATE < ?");
					
					stmt.setDate(1, lastSunday);
					stmt.setLong(2, trans.getSysUserID());
					stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
					stmt.setLong(4, customerID);
					stmt.setDate(5, lastInvoiceDate);
					
					stmt.executeUpdate();
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	
	//check if this customer is currently stored with direct invoice deliveries
	private boolean customerWasDirectInvDeliveries(Transaction trans, long customerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
			sqlStatement = "SELECT DIRECTINVDELIVERIES FROM CUSTOMER WHERE CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			
			if (!rs.next())
				return false;
			
			return rs.getString(1).equals("Y");
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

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

    public void createLink(Transaction trans, Customer customer) throws ServerArchipelException {
        createLink(trans.getConnection(), customer, trans.getSysUserID());
    }

    /**
     * Reads the language code from the stored customer row, so the customer must already exist.
     * With no row, ExhaustedResultSetException is passed to ExceptionHandlerServer and no link is
     * inserted.
     */
    public void createLink(Connection con, Customer customer, long sysUserID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt =
                    con.prepareStatement(
                            "select l.code from customer c, languages l "
                                    + "where c.language_id = l.language_id and c.customer_id = ?");
            stmt.setLong(1, customer.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                String languageCode = rs.getString(1);
                // The lookup statement and result set are closed before stmt is reused, so the
                // finally block only closes the insert statement.
                stmt.close();
                rs.close();
                stmt =
                        con.prepareStatement(
                                "insert into customer_link ( "
                                        + "\t\tcustomer_link_id, "
                                        + "\t\tcustomer_id, "
                                        + "\t\tcustomernumber, "
                                        + "\t\tname, "
                                        + "\t\tlegacycustomernumber, "
                                        + "\t\tlanguagecode, "
                                        + "\t\tsystemuser_id, "
                                        + "\t\ttimestamp) "
                                        + "\tvalues ( ?, ?, ?, ?, ?, ?, ?, ?) ");
                createLink(stmt, customer, sysUserID, languageCode);
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Parameters follow the insert column order. The customer ID fills both customer_link_id and
     * customer_id. The statement is closed here after the insert.
     */
    public void createLink(PreparedStatement stmt, Customer customer, long sysUserID, String languageCode)
            throws SQLException {
        stmt.setLong(1, customer.getID());
        stmt.setLong(2, customer.getID());
        stmt.setLong(3, customer.getNumber());
        stmt.setString(4, customer.getName());
        stmt.setString(5, customer.getLegacyCustomerNumber());
        stmt.setString(6, languageCode);
        stmt.setLong(7, sysUserID);
        stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
        stmt.executeUpdate();
        stmt.close();
    }

    public void storeLink(Transaction trans, Customer customer) throws ServerArchipelException {
        storeLink(trans.getConnection(), customer, trans.getSysUserID());
    }

    /**
     * The language code comes from a subquery on the customer row, so the customer must be stored
     * first. The update count is not checked, so a missing link row changes nothing and raises no
     * error.
     */
    public void storeLink(Connection con, Customer customer, long sysUserID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt =
                    con.prepareStatement(
                            "update customer_link set customernumber = ? , name = ? , "
                                    + "\t\tlanguagecode = (select l.code from customer c, languages l"
                                    + "                    where c.language_id = l.language_id and"
                                    + "                           c.customer_id = ?), "
                                    + "\t\tlegacycustomernumber = ?,    systemuser_id = ?, timestamp = ? where customer_id = ? ");
            storeLink(stmt, customer, sysUserID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ee) {
                ExceptionHandlerServer.handle(ee);
            }
        }
    }

    /**
     * Index 3 feeds the language subquery and index 7 the where clause; both take the customer ID.
     * The statement is closed here after the update.
     */
    public void storeLink(PreparedStatement stmt, Customer customer, long sysUserID) throws SQLException {
        stmt.setLong(1, customer.getNumber());
        stmt.setString(2, customer.getName());
        stmt.setLong(3, customer.getID());
        stmt.setString(4, customer.getLegacyCustomerNumber());
        stmt.setLong(5, sysUserID);
        stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(7, customer.getID());
        stmt.executeUpdate();
        stmt.close();
    }

    // The delivery schemes the customer is given on the customer screen, on their days: all of them
    // for a new customer, the ones added on the screen (flag 'I') when it is changed; a stored scheme
    // removed from the screen's list (or added again) is deleted then.
    private void storeDeliverySchemes(Transaction trans, Customer customer, boolean onlyAdded) throws ServerArchipelException {
		if (customer.getAllDeliverySchemes() != null)
		{
			for (Object stored : onlyAdded ? pdCustomerDeliveryScheme.getAllDistinctCustomerDeliverySchemes(trans, customer.getID()) : new ArrayList())
			{
				boolean kept = false;
				for (DeliveryScheme ds : customer.getAllDeliverySchemes())
					kept |= ds.getID() == ((DeliveryScheme) stored).getID() && ds.getDbFlag() != 'I';
				if (!kept)
					pdCustomerDeliveryScheme.deleteCustomerDeliverySchemes(trans, customer.getID(), ((DeliveryScheme) stored).getID());
			}
			for (DeliveryScheme ds : customer.getAllDeliverySchemes())
			{
				for (int i = 0; (!onlyAdded || ds.getDbFlag() == 'I') && ds.getAllDays() != null && i < ds.getAllDays().size(); i++)
				{
					CustomerDeliveryScheme cds = new CustomerDeliveryScheme(ds.getID());
					cds.setCustomerID(customer.getID());
					cds.setDay((Day) ds.getAllDays().get(i));
					cds.setActive(true);
					pdCustomerDeliveryScheme.create(trans, cds);
				}
			}
		}
    }

    // Saves the data linked to the customer once the customer itself is stored.
    @Override
    protected void actionsAfterStorePO(Transaction trans, Customer obj) throws ServerArchipelException {
        // Runs after the customer row is stored, so the customer ID is assigned; every dependent
        // record below is keyed on that ID. Order matters: steps that return early skip all steps
        // after them.
        Customer customer = obj;
        CustomerInternetOptions cio = obj.getCustomerInternetOptions();
        if (cio != null) {
            cio.setID(customer.getID());
            boolean result = pdCustomerInternetOptions.existsInternetOptionsForCustomer(trans, cio.getID());
            if (result) {
                pdCustomerInternetOptions.store(trans, cio);
            } else {
                pdCustomerInternetOptions.create(trans, cio);
            }
        } else {
            // With no internet options, any stored options are removed. A missing row and any
            // other failure are swallowed, so the rest of the save continues.
            try {
                pdCustomerInternetOptions.remove(trans, customer.getID(), false);
            } catch (NoDataFoundException e) {
                cio = null;
            } catch (Exception e) {
            }
        }

        CustomerEnvInfo cei = obj.getCustomerEnvInfo();
        if (cei != null) {
            // Store is tried first. A NoDataFoundException means no row exists yet, so the env
            // info is created instead.
            try {
                cei.setID(customer.getID());
                pdCustomerEnvInfo.store(trans, cei, false);
            } catch (NoDataFoundException nfe) {
                pdCustomerEnvInfo.create(trans, cei);
            }
        }
        storeDeliverySchemes(trans, customer, true);
        // Each delivery day set is written only when its save flag is set; otherwise the stored
        // days stay unchanged.
        if (customer.isSaveLinenDeliveryDays()) {
            storeDeliveryDays(
                    trans,
                    customer.getID(),
                    1,
                    customer.getLinenDeliveryDays());
        }
        if (customer.isSaveGarmentDeliveryDays()) {
            storeDeliveryDays(
                    trans,
                    customer.getID(),
                    2,
                    customer.getGarmentDeliveryDays());
        }
        if (customer.isSavePwbDeliveryDays()) {
            storeDeliveryDays(
                    trans,
                    customer.getID(),
                    5,
                    customer.getPwbDeliveryDays());
        }
        CustomerBillingInfo cbi = customer.getCustomerBillingInfo();
        if (cbi != null) {
            // The statement comment is saved only for a customer that is its own debtor (debtor ID
            // equals customer ID) and has billing info. A null or empty description writes
            // nothing.
            if (customer.getDebtor().getID() == customer.getID()) {
                cbi.setID(obj.getID());
                if (customer.getStatementComment() != null
                        && customer.getStatementComment().getDescription() != null
                        && !(customer.getStatementComment().getDescription().equals(""))) {
                    customer.getStatementComment().setID(customer.getID());
                    if (customer.getStatementComment().getDbFlag() == 'I') {
                        pdCustomerBillingComment.create(trans, customer.getStatementComment());
                    } else {
                        pdCustomerBillingComment.store(trans, customer.getStatementComment());
                    }
                }
            }
        }
        // The invoice comment is saved whatever the debtor. Flag 'I' creates it; any other flag
        // updates it.
        if (customer.getInvoiceComment() != null
                && customer.getInvoiceComment().getDescription() != null
                && !(customer.getInvoiceComment().getDescription().equals(""))) {
            customer.getInvoiceComment().setID(customer.getID());
            if (customer.getInvoiceComment().getDbFlag() == 'I') {
                pdCustomerBillingComment.create(trans, customer.getInvoiceComment());
            } else {
                pdCustomerBillingComment.store(trans, customer.getInvoiceComment());
            }
        }
        // With the pre-charge flag off, all stored pre-charge prices are removed; otherwise the
        // current list is saved.
        if (customer.isChargePreCharge() == false) {
            pdCustomerPrepCharge.removeAll(trans, customer.getID(), false);
        } else {
            pdCustomerPrepCharge.storeAll(trans, customer.getID(), customer.getAllPrepChargePrices());
        }
        pdCustomerLabelLayoutPrice.storeAll(
                trans,
                customer.getID(),
                customer.getAllCodeLabelLayoutPrices(), 1);
        pdCustomerLabelLayoutPrice.storeAll(
                trans,
                customer.getID(),
                customer.getAllNameLabelLayoutPrices(), 2);
        pdCustomersPerCluster.storeAll(trans, customer.getID(), customer.getAllCustomersPerCluster());
        pdCustomerTransportArticle.storeAll(trans, customer.getID(), customer.getTransportArticles());
        // storeAll always gets a fresh list; null container types become an empty list.
        pdCustomerContainerType.storeAll(
                trans,
                customer.getID(),
                customer.getCustomerContainerTypes() != null ? customer.getCustomerContainerTypes().stream()
                        .collect(Collectors.toCollection(ArrayList::new)) : new ArrayList<>());
        // With garment insurance 0 or insurance price type 1, the in-memory insurance prices are
        // replaced by the stored ones, all flagged 'D', so the storeAll call below deletes every
        // stored insurance price instead of saving edits.
        if ((customer.getGarmentInsurance() == 0)
                || (customer.getInsurancePriceType() == 1)) {
            customer.setAllInsurancePrices(pdCustomerInsurancePrice.loadAll(trans, customer.getID()));
            if (customer.getAllInsurancePrices() != null) {
                Iterator<CustomerInsurancePrice> it = customer.getAllInsurancePrices().iterator();
                while (it.hasNext()) {
                    CustomerInsurancePrice price = it.next();
                    price.setDbFlag('D');
                }
            }
        }
        pdCustomerInsurancePrice.storeAll(trans, customer.getID(), customer.getAllInsurancePrices());
        if (customer.isChargeRestockingFee() == false) {
            pdCustomerRestockingFeePrice.removeAll(trans, customer.getID(), false);
        } else {
            pdCustomerRestockingFeePrice.storeAll(
                    trans,
                    customer.getID(),
                    customer.getAllRestockingFeePrices());
        }
        if (customer.isChargeStockCharge() == false) {
            pdCustomerStockChargePrice.removeAll(trans, customer.getID(), false);
        } else {
            pdCustomerStockChargePrice.storeAll(
                    trans,
                    customer.getID(),
                    customer.getAllStockChargePrices());
        }
        // Only flags 'I' and 'U' write route info; any other flag, or an empty description, leaves
        // it untouched.
        if ((customer.getCustomerRouteInfo() != null)
                && (customer.getCustomerRouteInfo().getRouteDescription() != null)
                && !(customer.getCustomerRouteInfo().getRouteDescription().equals(""))) {
            if (customer.getCustomerRouteInfo().getDbFlag() == 'I') {
                pdCustomerRouteInfo.create(trans, customer.getCustomerRouteInfo());
            } else if (customer.getCustomerRouteInfo().getDbFlag() == 'U') {
                pdCustomerRouteInfo.store(trans, customer.getCustomerRouteInfo());
            }
        }
        // The standard pack amount is updated only when the bundle setting changed and the
        // customer has exactly one active department.
        if ((customer.isPreviousUsesBundles() != customer.isUsesBundles())
                && getNrActiveDepartments(trans, customer.getID()) == 1) {
            updateStandardPackAmount(trans, customer.getID(), customer.isUsesBundles());
        }
        int billingtab = AppServer.getIntSettingValue("BILLINGTAB");
        // With BILLINGTAB set to 2 and invoice frequency ID 0, every invoice appendix of the
        // customer is removed one by one.
        if (billingtab == 2 && customer.getInvoiceFrequency().getID() == 0) {
            ArrayList appendixes = pdCustomerInvoiceAppendix.loadAllCustomerInvoiceAppendixes(
                    trans,
                    customer.getID(),
                    false);
            if (appendixes != null) {
                Iterator it = appendixes.iterator();
                while (it.hasNext()) {
                    PersistentObject po = (PersistentObject) it.next();
                    pdCustomerInvoiceAppendix.remove(trans, customer.getID(), po.getID());
                }
            }
        }
        // Locker management is removed when the flag is off. A later object with a flag other than
        // 'I' is stored only if a row still exists, so it is not brought back after this removal.
        if (customer.isLockerManagement() == false && existsCustomerLockerManagement(trans, customer.getID())) {
            pdCustomerLockerManagement.remove(trans, customer.getID());
        }
        if (customer.getCustomerLockerManagement() != null) {
            customer.getCustomerLockerManagement().setID(customer.getID());
            if (customer.getCustomerLockerManagement().getDBFlag() == 'I') {
                pdCustomerLockerManagement.create(trans, customer.getCustomerLockerManagement());
            } else {
                if (existsCustomerLockerManagement(trans, customer.getID())) {
                    pdCustomerLockerManagement.store(trans, customer.getCustomerLockerManagement());
                }
            }
        }
        if (hasPWBBASSIS() == true) {
            if (customer.getCustomerResidentialSettings() != null) {
                customer.getCustomerResidentialSettings().setID(customer.getID());
                // Flags other than 'D', 'I' and 'U' leave the residential settings untouched.
                switch (customer.getCustomerResidentialSettings().getDbFlag()) {
                case 'D':
                    pdCustomerResidentialSettings.remove(trans, customer.getID());
                    break;
                case 'I':
                    pdCustomerResidentialSettings.create(trans, customer.getCustomerResidentialSettings());
                    break;
                case 'U':
                    pdCustomerResidentialSettings.store(trans, customer.getCustomerResidentialSettings());
                    break;
                }
            }
        }
        if (hasCRM()) {
            try {
                int r = pdCustomerInterface.updateBillCust(trans, customer.getNumber(), customer.getDebtor()
                        .getNumber());
                // No updated row raises a warning, which the catch below passes to
                // ExceptionHandlerServer with any other failure from this call.
                if (r == 0) {
                    throw new WarningException(getResourceBundle().getString("msgPDCustomerInterface") + " " + customer
                            .getNumber(), "");
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        if (hasCRM() && customer.isInformationChanged()) {
            // The market segment is loaded when its code is missing, so it has one before the
            // customer is exported.
            if (customer.getMarketSegment().getCode() == null) {
                pdMarketSegment.loadInfo(trans, customer.getMarketSegment());
            }
            // The last argument is "N" for the new CRM interface and "C" otherwise.
            if (customer.isNewCRMInterface()) {
                pdCustomerInterface.exportCustomerInterface(
                        trans,
                        getSession().getCurrentBusinessUnit().getPlant(),
                        customer,
                        null,
                        "N");
            } else {
                pdCustomerInterface.exportCustomerInterface(
                        trans,
                        getSession().getCurrentBusinessUnit().getPlant(),
                        customer,
                        null,
                        "C");
            }
        }
        if (customer.addCogPrice()) {
            createCogPriceListPerCustomer(trans, customer.getID());
        }
        if (hasBDE()) {
            pdVisitingMonth.storeAll(trans, customer.getID(), customer.getAllVisitingMonths());
        }
        if (hasCRM()) {
            // The default business unit is loaded first so its plant code is available.
            pdBusinessUnit.load(trans, customer.getDefaultBU());
            pdCustomerInterface.updatePlantForCustomer(
                    trans,
                    customer.getDefaultBU().getPlant().getCode(),
                    customer.getNumber());
        }
        if (customer.isChargeServiceCosts()) {
            pdCustomerServiceCostsPrice.storeAll(
                    trans,
                    customer.getID(),
                    customer.getAllCustomerServiceCostsPrices());
        }
        export_AxaptaDK(trans, customer, null);

        // Leaving this EasyCare block early, when no default general price list exists or the
        // customer's price list is left as it is, goes on with the KNT usage report and flex
        // field steps below.
        easyCare:
        if (hasEasyCare()) {
            pdProductListPerCustomer.updateImageCare(trans, customer.getID(), customer.getGarmentInsurance());
            if (customer.getGarmentInsurance() != 0) {
                SelectionCriteria sc = new SelectionCriteria();
                // Looks for general price lists with price type 9 that are marked as default; the
                // first one found is used.
                sc.addCondition("pricetype", 1, Long.valueOf(9L), 9);
                sc.addCondition("defaultpricelist", 1, "Y", 9);
                ArrayList<GeneralPriceList> gpls = pdGeneralPriceList.getCollection(trans, sc);
                if (gpls == null || gpls.size() == 0) {
                    break easyCare;
                }
                GeneralPriceList defaultGeneralPriceList = gpls.get(0);
                sc = new SelectionCriteria();
                sc.addCondition("customer_id", 1, Long.valueOf(customer.getID()), 9);
                sc.addCondition("generalPriceListID", 1, Long.valueOf(defaultGeneralPriceList.getID()), 9);
                ArrayList<PriceListPerCustomer> plcs = pdPriceListPerCustomer.getCollection(trans, sc);
                if (plcs == null || plcs.size() == 0) {
                    pdPriceListPerCustomer.addPriceListPerCustomer(trans, customer, 9L, 99L,
                            defaultGeneralPriceList.getID());
                } else {
                    PriceListPerCustomer plc = plcs.get(0);
                    if (ABSUtil.compareSQLDates(plc.getDateInactive(), ABSUtil.getABSMaxDate()) == 0) {
                        break easyCare;
                    }
                    Date currentDate = new Date(System.currentTimeMillis());
                    // The price list becomes active on the later of today and the insurance start
                    // date, going by a result of 1 meaning the first date is later. A start date
                    // in the past gives today; one in the future gives the start date.
                    if (ABSUtil.compareSQLDates(currentDate, customer.getInsuranceStartDate()) == 1) {
                        plc.setDateActive(currentDate);
                    } else {
                        plc.setDateActive(customer.getInsuranceStartDate());
                    }
                    plc.setDateInactive(ABSUtil.getABSMaxDate());
                    pdPriceListPerCustomer.store(plc);
                }

            } else {
                pdPriceListPerCustomer.inactivateAllPlcsEasyCare(trans, customer.getID());
            }
        }
        if (hasKNT() && !customer.iscNTUsageReportToEmail()) {
            pdDeliveryPoint.inactivateAllContainerUsageReportsByEmail(trans, customer.getID());
        }
        if (hasFlexFields()) {
            // Flex fields are rewritten in full: all rows for this customer and the Customer
            // dialog are removed, then every field in the list is reflagged 'I' and inserted. An
            // empty or null list leaves the customer with no flex fields.
            long dialogID = HelperService.getIDByCode(trans, "DIALOGS", "CODE", "DIALOG_ID", "Customer");
            pdDialogFlexFields.removeAll(trans, obj.getID(), dialogID);
            if (obj.getAllDialogFlexFields() != null && obj.getAllDialogFlexFields().size() > 0) {
                Iterator<DialogFlexFields> it = obj.getAllDialogFlexFields().iterator();
                while (it.hasNext()) {
                    DialogFlexFields dff = it.next();
                    dff.setDialog(new Dialogs(dialogID));
                    dff.setEntityID(obj.getID());
                    dff.setDbFlag('I');
                }
                pdDialogFlexFields.storeAll(trans, obj.getID(), obj.getAllDialogFlexFields());
            }
        }
    }

    public void export_AxaptaDK(Transaction trans, Customer customer, Contact contact) throws ServerArchipelException {
        boolean hasAxaptaDK = false;
        try {
            // If the module check throws, hasAxaptaDK stays false and nothing is exported.
            hasAxaptaDK = AppServer.getInstance().hasModule("AXAPTADK");
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        if (!hasAxaptaDK) {
            return;
        }
        // The billing info is read below without further null checks, so a customer without it is
        // never exported.
        if (customer.getCustomerBillingInfo() == null) {
            return;
        }
        String charsetName = ABSUtil.getCharsetForSystemSetting(0);
        String exportDirName = null;
        try {
            exportDirName = AppServer.getStringSettingValue("EXPDIRAXAPTA");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
            return;
        }

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

        SimpleDateFormat sdfExp = new SimpleDateFormat("ddMMyyyy");
        // get the correct customer number for the file name

        long custNr = customer.getNumber();
        // A customer paid by another customer takes the payer's number, and the contact person
        // lookup below uses the payer's ID to match.
        if (customer.getCustomerBillingInfo().getPayByCustomer() != null) {
            custNr=customer.getCustomerBillingInfo().getPayByCustomer().getNumber();
        }

        // With custNr 1234 the name is "Export_Customer_" + 8 digits + "_" + 6 digits +
        // "_1234.xml"; the stream below opens with append false, so two exports for one number
        // within the same second overwrite each other.
        String FileName = "Export_Customer_" + sdf.format(new Timestamp(System.currentTimeMillis())) + "_" + custNr + ".xml";
        // Any exception after the file is opened is handled below and the file is closed, not
        // deleted, so a half-written XML file can stay in the export directory.
        try {
            File file = new File(exportDirName, FileName);
            fos = new FileOutputStream(file.getAbsolutePath(), false);
            osw = new OutputStreamWriter(fos, charsetName);

            // The declared encoding is the same charset the writer encodes with, so the header
            // matches the bytes.
            osw.write("<?xml version=\"1.0\" encoding =\"" + charsetName + "\"?>" + "\r\n");
            osw.write("<Customer>" + "\r\n");
            osw.write("\t<DATEACTIVE>" + sdfExp.format(customer.getDateActive()) + "</DATEACTIVE>" + "\r\n");
            // An inactive date equal to the system maximum date means the customer has no end
            // date, so the element is left empty.
            if ((customer.getDateInactive() != null) && (ABSUtil.compareSQLDates(ABSUtil.getABSMaxDate(), customer.getDateInactive()) != 0)) {
                osw.write("\t<DATEINACTIVE>" + sdfExp.format(customer.getDateInactive()) + "</DATEINACTIVE>" + "\r\n");
            } else {
                osw.write("\t<DATEINACTIVE>" + "</DATEINACTIVE>" + "\r\n");
            }
            // Fields below come from useCust. If the customer is its own debtor, the pay-by
            // customer is used when set, otherwise the customer itself. If another debtor is set,
            // the debtor is used. load fills in a referenced customer before its fields are read.
            Customer useCust = customer;
            if ((customer.getDebtor() != null &&
                 customer.getID() == customer.getDebtor().getID())
                &&
                (customer.getCustomerBillingInfo().getPayByCustomer() != null)) {
                useCust = customer.getCustomerBillingInfo().getPayByCustomer();
                load(trans, useCust);
            }
            else if ((customer.getDebtor() != null &&
                      customer.getID() == customer.getDebtor().getID()) &&
                      (customer.getCustomerBillingInfo().getPayByCustomer() == null)) {
                useCust = customer;
            }
            else if (customer.getDebtor() != null) {
                useCust = customer.getDebtor();
                load(trans, useCust);
            }
            if (useCust == null) {
                useCust = customer;
            }

            // Default BU, country, currency, language and market segment are dereferenced
            // unchecked and must be set on useCust.
            osw.write("\t<BUSINESSUNITCODE>" + ABSUtil.formatXMLString(useCust.getDefaultBU().getCode()) + "</BUSINESSUNITCODE>" + "\r\n");
            osw.write("\t<LEGALNAME>" + ABSUtil.formatXMLString(useCust.getLegalName()) + "</LEGALNAME>" + "\r\n");
            osw.write("\t<NAME>" + ABSUtil.formatXMLString(useCust.getName()) + "</NAME>" + "\r\n");
            osw.write("\t<EXTRANAME2>" + ABSUtil.formatXMLString(useCust.getExtraname2()) + "</EXTRANAME2>" + "\r\n");
            Customer invoiceCust = null;
            // Only 0 (the customer itself) and 1 (the debtor) are handled; any other value leaves
            // invoiceCust null, so the next write throws and the file stops there.
            if (customer.getSendInvoiceTo() == 0) {
                invoiceCust = customer;
            } else if (customer.getSendInvoiceTo() == 1) {
                invoiceCust = customer.getDebtor();
                load(trans, invoiceCust);
            }
            osw.write("\t<INVOICEADDRESS>" + ((invoiceCust.getInvoiceAddress() != null) ? ABSUtil.formatXMLString(invoiceCust.getInvoiceAddress().getStreet()) : "") + "</INVOICEADDRESS>" + "\r\n");
            osw.write("\t<COUNTRYCODE>" + ABSUtil.formatXMLString(useCust.getCountry().getCode()) + "</COUNTRYCODE>" + "\r\n");
            osw.write("\t<CURRENCYCODE>" + ABSUtil.formatXMLString(useCust.getCurrency().getCode()) + "</CURRENCYCODE>" + "\r\n");
            osw.write("\t<LANGUAGECODE>" + ABSUtil.formatXMLString(useCust.getLanguage().getCode()) + "</LANGUAGECODE>" + "\r\n");
            osw.write("\t<INVOICEZIPCODE>" + ((invoiceCust.getInvoiceAddress() != null) ? ABSUtil.formatXMLString(invoiceCust.getInvoiceAddress().getZipCode()) : "") + "</INVOICEZIPCODE>" + "\r\n");
            osw.write("\t<INVOICECITY>" + ((invoiceCust.getInvoiceAddress() != null) ? ABSUtil.formatXMLString(invoiceCust.getInvoiceAddress().getCity()) : "") + "</INVOICECITY>" + "\r\n");
            osw.write("\t<PHONENO>" + ABSUtil.formatXMLString(useCust.getPhoneNo()) + "</PHONENO>" + "\r\n");
            long custID = customer.getID();
            if (customer.getCustomerBillingInfo().getPayByCustomer() != null) {
                custID = customer.getCustomerBillingInfo().getPayByCustomer().getID();
            }
            //get the contactperson for the contactpersontype boghol
            ContactPerson cp = getContactPersonForExportAxaptaDK(trans, custID);

            if (cp != null) {
                osw.write("\t<CONTACTPERSONNAME>" + ABSUtil.formatXMLString(cp.getName()) + "</CONTACTPERSONNAME>" + "\r\n");
                if (cp.getPhone() != null) {
                    osw.write("\t<CONTACTPERSONPHONE>" + ABSUtil.formatXMLString(cp.getPhone()) + "</CONTACTPERSONPHONE>" + "\r\n");
                }
                else {
                    osw.write("\t<CONTACTPERSONPHONE>" + "</CONTACTPERSONPHONE>" + "\r\n");
                }
            }
            else {
                osw.write("\t<CONTACTPERSONNAME>" + "</CONTACTPERSONNAME>" + "\r\n");
                osw.write("\t<CONTACTPERSONPHONE>" + "</CONTACTPERSONPHONE>" + "\r\n");
            }

            osw.write("\t<FAX>" + ((useCust.getFaxNo() != null) ? ABSUtil.formatXMLString(useCust.getFaxNo()) : "") + "</FAX>" + "\r\n");
            if (customer.getDebtor() != null) {
                osw.write("\t<BILLTOCUSTOMERNUMBER>" + customer.getDebtor().getNumber() + "</BILLTOCUSTOMERNUMBER>" + "\r\n");
            }
            else {
                osw.write("\t<BILLTOCUSTOMERNUMBER>" + "</BILLTOCUSTOMERNUMBER>" + "\r\n");
            }

            // The debtor's billing info is loaded only when missing, because the pay-by and
            // payment term elements below read it.
            if (customer.getDebtor() != null) {
                if (customer.getDebtor().getCustomerBillingInfo() == null) {
                    load(trans, customer.getDebtor());
                }
            }

            // Fallback order: the debtor's payer, then the debtor, then the customer itself.
            if ((customer.getDebtor() != null) && (customer.getDebtor().getCustomerBillingInfo() != null) &&
                (customer.getDebtor().getCustomerBillingInfo().getPayByCustomer() != null)) {
                osw.write("\t<PAYBYCUSTOMERNUMBER>" + customer.getDebtor().getCustomerBillingInfo().getPayByCustomer().getNumber() + "</PAYBYCUSTOMERNUMBER>" + "\r\n");
            }
            else {
                osw.write("\t<PAYBYCUSTOMERNUMBER>" + ((customer.getDebtor() != null) ? customer.getDebtor().getNumber() : customer.getNumber()) + "</PAYBYCUSTOMERNUMBER>" + "\r\n");
            }
            String marketSegmentDescription = "";
            // A description missing in the session language gives an empty element.
            if (useCust.getMarketSegment().getDescription(getSession().getCurrentLanguage()) != null) {
                marketSegmentDescription = useCust.getMarketSegment().getDescription(getSession().getCurrentLanguage()).getDescription();
            }
            osw.write("\t<MARKETSEGMENTDESC>" + ABSUtil.formatXMLString(marketSegmentDescription) + "</MARKETSEGMENTDESC>" + "\r\n");
            osw.write("\t<TAXABLE>" + ((useCust.isTaxable()) ? "Y" : "N") + "</TAXABLE>" + "\r\n");
            osw.write("\t<COCNUMBER>" + (useCust.getCocNumber()) + "</COCNUMBER>" + "\r\n");

            // A value of 1 marks the master of the group, which gets an empty element. Otherwise
            // the master's number is written, or the own number when the master points to itself.
            if (useCust.getUseMasterAccount() == 1) {
                //this customer is the master of the group
                osw.write("\t<MASTERACCOUNTNUMBER>" + "" + "</MASTERACCOUNTNUMBER>" + "\r\n");
            }
            else {
                if (useCust.getMasterAccount() != null) {
                    if (useCust.getMasterAccount().getID() == useCust.getID()) {
                        //use his customernumber
                        osw.write("\t<MASTERACCOUNTNUMBER>" + useCust.getNumber() + "</MASTERACCOUNTNUMBER>" + "\r\n");
                    }
                    else {
                        //use the customer marked as master of the master group
                        osw.write("\t<MASTERACCOUNTNUMBER>" + useCust.getMasterAccount().getNumber() + "</MASTERACCOUNTNUMBER>" + "\r\n");
                    }
                }
                else {
                    osw.write("\t<MASTERACCOUNTNUMBER>" + "" + "</MASTERACCOUNTNUMBER>" + "\r\n");
                }
            }

            osw.write("\t<ILNNUMBER>" + (useCust.getIlnNumber()) + "</ILNNUMBER>" + "\r\n");

            if ((customer.getDebtor() != null) && (customer.getDebtor().getCustomerBillingInfo() != null) && (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms() != null)) {
                osw.write("\t<PAYMENTTERMCODE>" + ABSUtil.formatXMLString(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getCode()) + "</PAYMENTTERMCODE>" + "\r\n");
            }
            else {
                osw.write("\t<PAYMENTTERMCODE>" + "</PAYMENTTERMCODE>" + "\r\n");
            }

            if (useCust.getAcquisitionCode() != null) {
                osw.write("\t<ACQUISITIONDESC>" + ABSUtil.formatXMLString(useCust.getAcquisitionCode().getDescription()) + "</ACQUISITIONDESC>" + "\r\n");
            }
            else {
                osw.write("\t<ACQUISITIONDESC>" + "</ACQUISITIONDESC>" + "\r\n");
            }

            // A limit of 0.0 counts as unset. The value is truncated to int, so 1500.75 is written
            // as 1500. The debtor's limit is used only when useCust has no billing info at all.
            if (useCust.getCustomerBillingInfo() != null && useCust.getCustomerBillingInfo().getCreditLimit() != 0.0) {
                osw.write("\t<CREDITLIMIT>" + Double.valueOf(useCust.getCustomerBillingInfo().getCreditLimit()).intValue() + "</CREDITLIMIT>" + "\r\n");
            }
            else if (useCust.getCustomerBillingInfo() == null && useCust.getDebtor() != null && useCust.getDebtor().getCustomerBillingInfo() != null && useCust.getDebtor().getCustomerBillingInfo().getCreditLimit() != 0.0) {
                osw.write("\t<CREDITLIMIT>" + Double.valueOf(useCust.getDebtor().getCustomerBillingInfo().getCreditLimit()).intValue() + "</CREDITLIMIT>" + "\r\n");
            }

            else {
                osw.write("\t<CREDITLIMIT>" + "</CREDITLIMIT>" + "\r\n");
            }
            osw.write("\t<EXTRANAME1>" + ABSUtil.formatXMLString(useCust.getExtraname1()) + "</EXTRANAME1>" + "\r\n");

            //write the contacts:
            osw.write("\t<CUSTOMERCONTACTS>" + "\r\n");
            if (contact != null) {
                osw.write("\t\t<CONTACT>" + "\r\n");
                // The date is written with its own toString, not the ddMMyyyy format used above.
                // Notes must not be null; newlines become spaces so each note stays on one line.
                osw.write("\t\t\t<CONTACTDATE>" + contact.getNewDate() + "</CONTACTDATE>" + "\r\n");
                osw.write("\t\t\t<CALLNUMBER>" + contact.getCallNumber() + "</CALLNUMBER>" + "\r\n");
                osw.write("\t\t\t<CONTACTNOTE>" + ABSUtil.formatXMLString(contact.getContactNotes().replaceAll("\n", " ")) + "</CONTACTNOTE>" + "\r\n");
                osw.write("\t\t</CONTACT>" + "\r\n");
            }
            osw.write("\t</CUSTOMERCONTACTS>" + "\r\n");

            osw.write("</Customer>" + "\r\n");
        }
        catch (IOException ex) {
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
        }
        finally {
            // Closing the writer first flushes its buffered characters into fos.
            try {
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
            catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
            }
        }
    }

    /**
     * get the contactperson with function BOGHOL for the customer
     *
     * @param trans Transaction
     * @param customerID long
     * @return ContactPerson - the first matching contactperson, or null
     * @throws ServerArchipelException
     */
    private ContactPerson getContactPersonForExportAxaptaDK(Transaction trans, long customerID) throws ServerArchipelException {
        // The connection belongs to the transaction; only the statement and result set are closed
        // here.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ContactPerson cp = null;
        try {
            //haal alles op
            String sqlStatement = " select cp.contactperson_id, cp.name, cp.phone  from contactperson cp   where cp.customer_id = ? and        cp.contactpersonfunction_id = (                                        select cpf.contactpersonfunction_id                                        from contactpersonfunction cpf                                        where cpf.code = 'BOGHOL'                                      ) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // There is no ORDER BY, so with several BOGHOL persons the one returned is whichever
            // row the database yields first.
            if (rs.next()) {
                //return only the first one with BOGHOL
                cp = new ContactPerson(rs.getLong(1));
                cp.setName(rs.getString(2));
                cp.setPhone(rs.getString(3));
            }
        }
        catch (Exception e) {
            // On error the result is null, the same as no match, so the export writes empty
            // contact person elements.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return cp;
    }

    private ArrayList getContactsForExportAxaptaDK(Transaction trans, long customerID, Timestamp ts) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ar = new ArrayList();
        try {
            //haal alles op
            String sqlStatement = " select c.newdate, c.callnumber, c.contactnotes    from contact c   where c.customer_link_id = ? and         c.newdate >= trunc( ? ) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setTimestamp(2, ts);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Contact c = new Contact();
                c.setNewDate(rs.getDate(1));
                c.setCallNumber(rs.getLong(2));
                c.setContactNotes(rs.getString(3));
                ar.add(c);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return ar;
    }
//end getContactsForExportAxaptaDK



	@Override
	
	public int readDataIntoObject(ResultSet rs, Customer object, int index, boolean loadAll) throws SQLException {
		Customer o = object;
		o.setNumber(rs.getLong(index++));
		o.setName(rs.getString(index++));
		o.setPhoneNo(rs.getString(index++));
		o.setLegalName(rs.getString(index++));
		o.setFaxNo(rs.getString(index++));
		o.setEMail(rs.getString(index++));
		o.setDateActive(rs.getDate(index++));
		o.setDateInactive(rs.getDate(index++));
		// This column must be non-null; a null raises NullPointerException here. The
		// "Y".equals(...) reads elsewhere treat null as false instead.
		o.setActive(rs.getString(index++).equals("Y"));
		o.setRemark(rs.getString(index++));
		o.setSicCode(rs.getString(index++));
		o.setSearchName(rs.getString(index++));
		o.setLegacyCustomerNumber(rs.getString(index++));
		o.setOccupancyFromStockCount(rs.getString(index++).equals("Y"));
		o.setDebtor(new Debtor(rs.getLong(index++)));
		o.setDefaultBU(new BusinessUnit(rs.getLong(index++)));
		o.setMasterAccount(new MasterAccount(rs.getLong(index++)));
		o.setUseMasterAccount(rs.getInt(index++));
		o.setMarketSegment(new MarketSegment(rs.getLong(index++)));
		o.setSalesArea(new SalesArea(rs.getLong(index++)));

		// The currency is loaded fully for every row. A load failure is only logged, and the
		// customer still gets a Currency holding just the id, so one bad currency does not stop
		// the row from being read.
		Currency currency = new Currency(rs.getLong(index++));
		try {
			pdCurrency.load(currency);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Could not load currency, error is " + ex.getMessage());
		}
		o.setCurrency(currency);
		
		o.setCountry(new Country(rs.getLong(index++)));
		o.setLanguage(new Language(rs.getLong(index++)));
		o.setVisitAddress(new Address(rs.getLong(index++)));
		o.setMailAddress(new Address(rs.getLong(index++)));
		o.setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
		o.setSoilCount(rs.getString(index++).equals("Y"));
		o.setDeliveryNoteLayout(new FormLayout(rs.getLong(index++)));

		// getLong returns 0 for SQL NULL, so wasNull, called right after the getter, is what
		// separates "no layout" from id 0. The same pattern is used for each optional reference
		// below.
		long id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setConsignmentNoteLayout(null);
		} else {
			o.setConsignmentNoteLayout(new FormLayout(id));
		}

		o.setConsignmentNoteLevel(rs.getInt(index++));
		o.setInternetOrdering(rs.getString(index++).equals("Y"));
		o.setImportOccupancyHHT(rs.getString(index++).equals("Y"));
		o.setReturnLinen(rs.getInt(index++));
		o.setReturnGarments(rs.getInt(index++));
		o.setCodeGarmentsUniquely(rs.getString(index++).equals("Y"));
		o.setDaysNoPrepCharge(rs.getShort(index++));
		o.setChargeRepairs(rs.getInt(index++));
		o.setGarmentRentSpecification(rs.getInt(index++));
		o.setSwingSuitDelivery("Y".equals(rs.getString(index++)));
		o.setUsesGarmentDispenser("Y".equals(rs.getString(index++)));
		o.setLockerManagement("Y".equals(rs.getString(index++)));

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setFirstDaysGrade(null);
		} else {
			o.setFirstDaysGrade(new QualityGrade(id));
		}

		o.setDaysSpecialGrade(rs.getShort(index++));
		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setFirstIssueGrade(null);
		} else {
			o.setFirstIssueGrade(new QualityGrade(id));
		}

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setQualityGrade(null);
		} else {
			o.setQualityGrade(new QualityGrade(id));
		}

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setServiceTeam(null);
		} else {
			o.setServiceTeam(new ServiceTeam(id));
		}

		o.setStandardQtyDefinition(rs.getInt(index++));
		o.setCorrectShortages(rs.getString(index++).equals("Y"));
		o.setCorrectOverDeliveries(rs.getString(index++).equals("Y"));
		o.setInvoiceLayout(new FormLayout(rs.getLong(index++)));
		o.setInvoiceCopies(rs.getInt(index++));
		o.setMinimumInvoiceAmount(rs.getDouble(index++));
		o.setTaxable(rs.getString(index++).equals("Y"));
		o.setPaymentMethod(rs.getInt(index++));
		o.setPaymentType(rs.getInt(index++));

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setStates(null);
		} else {
			o.setStates(new States(id));
		}

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setCountyTaxAuthority(null);
		} else {
			o.setCountyTaxAuthority(new CityCounty(id));
		}

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setCityTaxAuthority(null);
		} else {
			o.setCityTaxAuthority(new CityCounty(id));
		}

		o.setMarkingGarment(rs.getString(index++));
		o.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setCodeLabelLayout(null);
		} else {
			o.setCodeLabelLayout(new LabelLayout(id));
		}

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setNameLabelLayout(null);
		} else {
			o.setNameLabelLayout(new LabelLayout(id));
		}

		o.setAllowPrepChargePerTemplate(rs.getString(index++).equals("Y"));
		o.setEmblemSpecification(rs.getInt(index++));
		o.setAllowNegativeStockCount(rs.getString(index++).equals("Y"));
		o.setOutScanSort(rs.getInt(index++));
		o.setChargeWashFirstIssue(rs.getString(index++).equals("Y"));
		o.setAllowAutomaticSales(rs.getString(index++).equals("Y"));
		o.setCustomerRelated(rs.getInt(index++));
		o.setChargeResidualValue(rs.getString(index++).equals("Y"));
		o.setRentPeriod(rs.getInt(index++));
		o.setSplitInvoices(rs.getInt(index++));
		o.setVatNumber(rs.getString(index++));

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setChain(null);
		} else {
			o.setChain(new Chain(id));
		}
		
		o.setSystemUserID(rs.getLong(index++));
		o.setTimestamp(rs.getTimestamp(index++));
		o.setGarmentInsurance(rs.getInt(index++));

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setInvoiceAddress(null);
		} else {
			o.setInvoiceAddress(new Address(id));
		}

		o.setIlnNumber(rs.getLong(index++));
		o.setUsesBundles(rs.getString(index++).equals("Y"));
		// Keeps the value as loaded, so a later change to usesBundles can be compared against it.
		o.setPreviousUsesBundles(o.isUsesBundles());
		o.setExtraname1(rs.getString(index++));
		o.setExtraname2(rs.getString(index++));
		o.setScansOnDeliveryNote(rs.getInt(index++));
		o.setAssociationType(rs.getInt(index++));
		o.setDirectInvDeliveries(rs.getString(index++).equals("Y"));
		o.setDirectInvCleanWeights(rs.getString(index++).equals("Y"));
		o.setDirectInvSoilWeights(rs.getString(index++).equals("Y"));
		o.setDirectInvMinimumAmount(rs.getDouble(index++));
		o.setUseCoverPage(rs.getString(index++).equals("Y"));
		o.setBulkDelivery(rs.getString(index++).equals("Y"));
		o.setOwnedContainer(rs.getInt(index++));
		o.setEdiMethod(rs.getInt(index++));
		o.setDelnoteForBulkputupItems(rs.getInt(index++));
		o.setInsurancePriceType(rs.getInt(index++));
		o.setPasserByCustomer(rs.getString(index++).equals("Y"));

		id = rs.getLong(index++);
		if (rs.wasNull()) {
			o.setMISTurnoverSegment(null);
		} else {
			o.setMISTurnoverSegment(new MISTurnoverSegment(id));
		}

		o.setDepositStockAllowed(rs.getString(index++).equals("Y"));
		o.setSeasonAutoflagAllowed(rs.getString(index++).equals("Y"));
		o.setSignatureRequired(rs.getString(index++).equals("Y"));
		o.setWeeklyMinInvAmount(rs.getString(index++).equals("Y"));
		o.setOutscanconfirmwearerchng(rs.getString(index++).equals("Y"));
		o.setFlatRatedTypeCharge(rs.getString(index++).equals("Y"));
		o.setInscanBasedForecast(rs.getString(index++).equals("Y"));
		o.setLoadingProgram(rs.getString(index++));
		o.setDirectInvSalesNotes(rs.getString(index++).equals("Y"));
		o.setDeliveryNoteWithPrices(rs.getString(index++).equals("Y"));
		o.setAutoLoadPacking(rs.getString(index++).equals("Y"));
		o.setChargePreCharge(rs.getString(index++).equals("Y"));
		o.setChargeRestockingFee(rs.getString(index++).equals("Y"));
		o.setChargeStockCharge(rs.getString(index++).equals("Y"));

		id = rs.getLong(index++);
		if (rs.wasNull())
			o.setPlantDepartment(null);
		else
			o.setPlantDepartment(new PlantDepartment(id));

		o.setChargeLossCharge(rs.getString(index++).equals("Y"));

		id = rs.getLong(index++);
		if (rs.wasNull())
			o.setNationalAccount(null);
		else
			o.setNationalAccount(new NationalAccount(id));

		o.setAlternateSorting(rs.getString(index++).equals("Y"));
		o.setInheritMaPriceList(rs.getString(index++).equals("Y"));
		o.setRestrictOnMAProducts(rs.getString(index++).equals("Y"));

		Date date = rs.getDate(index++);
		o.setLostDate(rs.wasNull() ? null : date);

		o.setContractWeeksLeft(rs.getLong(index++));
		o.setLostRevenueAmount(rs.getDouble(index++));
		o.setChargeRepairCog(rs.getInt(index++));
		o.setCompletnessCheckContainer(rs.getString(index++).equals("Y"));
		o.setAllocationMethod(rs.getInt(index++));
		o.setCOGAllowedOnlyPLPC(rs.getString(index++).equals("Y"));
		o.setStandardsBasedOn(rs.getInt(index++));
		// Both flags compare this customer's ID with the ids read into the master account and
		// debtor objects above, so they must stay after those reads.
		o.setOwnMasterAccount(o.getID() == o.getMasterAccount().getID());
		o.setOwnDebtor(o.getID() == o.getDebtor().getID());
		o.setCocNumber(rs.getString(index++));
		o.setPnNumber(rs.getString(index++));

		id = rs.getLong(index++);
		if (rs.wasNull())
			o.setServiceEmployee(null);
		else
			o.setServiceEmployee(new Employee(id));

		id = rs.getLong(index++);
		if (rs.wasNull())
			o.setCommonCustomer(null);
		else
			o.setCommonCustomer(new Customer(id));

		o.setBonusAgreement(rs.getString(index++).equals("Y"));

		id = rs.getLong(index++);
		if (rs.wasNull())
			o.setAcquisitionCode(null);
		else
			o.setAcquisitionCode(new AcquisitionCode(id));

		id = rs.getLong(index++);
		if (rs.wasNull())
			o.setCustomerRanking(null);
		else
			o.setCustomerRanking(new CustomerRanking(id));

		o.setTdcCode(rs.getLong(index++));
		o.setSendInvoiceTo(rs.getInt(index++));
		o.setWearerGarmentsBudget(rs.getString(index++).equals("Y"));
		o.setExportDateFin(rs.getTimestamp(index++));
		o.setAllowOtherContracts(rs.getString(index++).equals("Y"));
		o.setAllowOtherPriceLists(rs.getString(index++).equals("Y"));
		o.setMasterAccountRelation(rs.getInt(index++));
		o.setCrmCustomerNumber(rs.getString(index++));
		o.setPrintTaxOnAppendix(rs.getString(index++).equals("Y"));
		long internalBuId = rs.getLong(index++);
		if (!rs.wasNull())
			o.setInternalBU(new BusinessUnit(internalBuId));
		else
			o.setInternalBU(null);
		
		// There is no else branch. On NULL, the consignment contact person is left as the object
		// already held it, not cleared.
		long consignmentContactPersonID = rs.getLong(index++);
		if (!rs.wasNull())
			o.setConsignmentContactPerson(new ContactPerson(consignmentContactPersonID));
		
		o.setConsignmentnoteToEmail("Y".equals(rs.getString(index++)));
		o.setLinenOrderingMethod(rs.getInt(index++));
		o.setChargeLossForPoolItems(rs.getInt(index++));
		
		// SQL NULL is stored as -999.0 so that "not set" stays distinct from a real 0 percentage.
		double intCalc = rs.getDouble(index++);
		if (rs.wasNull()) {
			o.setInternalCalcPercentageLog(-999.0);
		} else
			o.setInternalCalcPercentageLog(intCalc);
		
		// Same -999.0 marker for NULL as above.
		intCalc = rs.getDouble(index++);
		if (rs.wasNull()) {
			o.setInternalCalcPercentageCog(-999.0);
		} else
			o.setInternalCalcPercentageCog(intCalc);
		
		o.setPrintLoadOptimizerDocument(rs.getByte(index++));
		long deliveryTermID = rs.getLong(index++);
		// On NULL, the delivery term is left unchanged rather than set to null.
		if (!rs.wasNull()) {
			o.setDeliveryTerm(new DeliveryTerm(deliveryTermID));
		}

		o.setInformPriceUpdate("Y".equals(rs.getString(index++)));
		o.setAllowPartialInvoicing("Y".equals(rs.getString(index++)));
		o.setCleanReturnFreeOfCharge("Y".equals(rs.getString(index++)));
		o.setScrutinyExcludeCheckBags(rs.getInt(index++));
		o.setScrutinyExcludeCheckDV(rs.getInt(index++));
		o.setNotChargeOutstandingLoans("Y".equals(rs.getString(index++)));
		o.setInsuranceStartDate(rs.getDate(index++));
		o.setInvWearerBreakdown(rs.getInt(index++));
		o.setSalesOrderDisc(rs.getDouble(index++));

		// CNT usage report email
		o.setcNTUsageReportToEmail("Y".equals(rs.getString(index++)));

		// This tests for a positive id instead of calling wasNull. NULL (read as 0), 0 and
		// negative ids all leave the contact person unchanged.
		long contactPersonId = rs.getLong(index++);
		if (contactPersonId > 0) {
			ContactPerson contactperson = new ContactPerson(contactPersonId);
			o.setcNTUsageReportContactPerson(contactperson);
		}

		// These four columns exist only in the loadAll query. They are written onto the
		// MasterAccount object created from the master account id above.
		if (loadAll) {
			o.getMasterAccount().setAllowOtherContracts("Y".equals(rs.getString(index++)));
			o.getMasterAccount().setAllowOtherPriceLists("Y".equals(rs.getString(index++)));
			o.getMasterAccount().setMasterAccountRelation(rs.getInt(index++));
			o.getMasterAccount().setAssociationType(rs.getInt(index++));
		}

		o.setPriceConcernCode(rs.getString(index++));
		o.setInvoiceCouplingCode(rs.getString(index++));
		o.setSuppressPrintDelNote(rs.getString(index++).equals("Y"));
		o.setSuppressPrintDelNoteBatch(rs.getString(index++).equals("Y"));
		o.setCustomerType(rs.getInt(index++));

		long orderingStockRoomId = rs.getLong(index++);
		if (!rs.wasNull()) {
			o.setOrderingStockRoom(new StockRoom(orderingStockRoomId));
		} else {
			o.setOrderingStockRoom(null);
		}
		
		// The two sold-to and bill-to columns are always in the row. For other companies they are
		// skipped by advancing index by 2, so the columns after them keep their positions.
		if (CustomerCode.MAL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
			o.setSoldToCustomer(rs.getString(index++));
			o.setBillToCustomer(rs.getString(index++));
		} else {
			// Must stay equal to the number of columns read in the branch above.
			index += 2;
		}

		o.setMinInvoiceAmountToBeReached(rs.getDouble(index++));
		// equalsIgnoreCase also accepts "y". A null value raises NullPointerException.
		o.setSplitInvoicesPerActivity(rs.getString(index++).equalsIgnoreCase("Y"));
		o.setContractPeriod(rs.getInt(index++));
		o.setProlongationPeriod(rs.getInt(index++));
		o.setCancelAdvancePeriod(rs.getInt(index++));

		// Five more columns that exist only in the loadAll query.
		if (loadAll) {
			o.setTaxExemptCode(rs.getString(index++));
			o.setContractUsage(rs.getInt(index++));
			long employeeId = rs.getLong(index++);
			if (!rs.wasNull())
				o.setSalesEmployee1(new Employee(employeeId));
			else
				o.setSalesEmployee1(null);

			employeeId = rs.getLong(index++);
			if (!rs.wasNull())
				o.setSalesEmployee2(new Employee(employeeId));
			else
				o.setSalesEmployee2(null);

			o.setVariableServices(rs.getInt(index++));
		}

		// equalsIgnoreCase accepts "Y" or "y", and null counts as false.
		o.setExportDelNoteInfo("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setCsvFileSeparator(rs.getString(index++));
		o.setChargeServiceCosts("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setLabelColor(rs.getString(index++));
		o.setMinInvoicePerSplitGroup("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setPhasedDeliveryWO(rs.getInt(index++));
		o.setPhasedDeliverySalesNotes(rs.getInt(index++));
		// Always creates a BusinessUnit; a NULL id gives id 0.
		o.setDefaultInvoiceBU(new BusinessUnit(rs.getLong(index++)));
		o.setInOutscanConfirmDept("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setDirectInvAllServices("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setMainOrderCutOffDate(rs.getDate(index++));
		o.setMainOrderExpectedDeliveryDate(rs.getDate(index++));
		o.setRouteAssistantOnSiteSoilScan("Y".equals(rs.getString(index++)));
		o.setTargetAccount("Y".equals(rs.getString(index++)));
		o.setMainCustomerType(rs.getInt(index++));
		
		id = rs.getLong(index++);
		if (!rs.wasNull()) {
			o.setSortCustomer( new Customer(id) );
		} else {
			o.setSortCustomer(null);
		}
		
		o.setCertificate(rs.getString(index++));
		o.setCertifRecDate(rs.getDate(index++));
		o.setEncryptedId(rs.getString(index++));
		o.setGarmentBatchSorting(rs.getInt(index++));
		o.setBoxDeliveryDocument("Y".equals(rs.getString(index++)));		
		o.setAllowChargeReturnRent(rs.getByte(index++));
		o.setReturnRentWeeks(rs.getInt(index++));
		o.setAllowChargeMinRent(rs.getByte(index++));
		o.setMinRentWeeks(rs.getInt(index++));
		o.setChargeLossUniquePoolDays(rs.getInt(index++));
		
		long lossGraceSchemeId = rs.getLong(index++);
		if (!rs.wasNull()) {
			o.setLossGraceScheme(new LossGraceScheme(lossGraceSchemeId));
		} else {
			o.setLossGraceScheme(null);
		}
		
		int lossChargeTrigger = rs.getInt(index++);
		o.setLossChargeTrigger(lossChargeTrigger);
		o.setCgpSortDefinition(rs.getInt(index++));
		o.setCgpSeal(rs.getByte(index++));
		o.setCgpContainer(rs.getByte(index++));
		o.setPreWashForGarments(rs.getInt(index++));
		
		o.setBonusPaidTo(rs.getInt(index++));
		// No NULL check here: a NULL id gives a Customer with id 0 rather than null. The same
		// applies to the other customer below.
		o.setBonusCustomer(new Customer(rs.getLong(index++)));
		o.setBonusPayable("Y".equals(rs.getString(index++)));
		o.setBonus(rs.getDouble(index++));
		o.setBonusInterval(rs.getInt(index++));
		o.setBonusRemark(rs.getString(index++));
		o.setOtherCustomer(new Customer(rs.getLong(index++)));
		
		long secondLanguageId = rs.getLong(index++);
		// On NULL, the second language is left unchanged.
		if (!rs.wasNull()) {
			o.setSecondLanguage(new Language(secondLanguageId));
		}
		
		// The column is always consumed to keep positions aligned. EDI info is set only when
		// hasEDIFaktUS() holds and the id is positive; otherwise it is cleared.
		long ediInfoID = rs.getLong(index++);
		if (this.hasEDIFaktUS() && ediInfoID > 0) {
			o.setEdiInfo(new EDIInfo(ediInfoID));	
		} else {
			o.setEdiInfo(null);
		}
		
		o.setEdiValue1(rs.getString(index++));
		o.setEdiValue2(rs.getString(index++));
		o.setEdiValue3(rs.getString(index++));
		o.setEdiValue4(rs.getString(index++));
		o.setDepreciationLossCharge("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setReceiveFromLaundryScan("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setSendToLaundryScan("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setRepairSpecifOnInvoice(rs.getInt(index++));
		o.setPoRequired(rs.getInt(index++));
		o.setShowReasonCodeOutscan("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setSuppressColDelNoteLinen("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setAllowRecalcPlannedData(rs.getInt(index++));
		o.setChargeAmortizedUniqueItems(rs.getInt(index++));
		o.setSubcontractor(rs.getInt(index++));	
		
		// The column is always read. A partner is set only when hasContractPO() holds and the id
		// is positive.
		long competitorID = rs.getLong(index++);
		if (this.hasContractPO() && competitorID > 0) {
			o.setSubcontractPartner(new Competitor(competitorID));
		} else {
			o.setSubcontractPartner(null);
		}	
		
		o.setLinenReduceFactor(rs.getInt(index++));
		o.setContractCoefficient(rs.getDouble(index++));
		o.setUseContractCoefficient("Y".equals(rs.getString(index++)));
		
		o.setReturnSameContainer("Y".equalsIgnoreCase(rs.getString(index++)));
		o.setOwnBatch("Y".equalsIgnoreCase(rs.getString(index++)));

		// Callers continue reading any further columns of the same row from this index.
		return index;
	}

	

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Customer obj) throws Exception {
		ResultSet rs = null;
		try {
			hasCappedClientInvoices();
			hasResidentialFlatRate();
			Customer customer = obj;
			int index = 1;
			stmt.setLong(index, customer.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The index of the last bound parameter (1) is passed on to the row reader.
				readDataIntoObject(rs, customer, index, true);
			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Load all details of the Customer including its delivery schemes.<br>
	 * 
	 * @param trans
	 * @param obj
	 * @throws ServerArchipelException
	 */
	@Override
	public void loadDetails(Transaction trans, Customer obj) throws ServerArchipelException {
		// A plain detail load always includes the delivery schemes.
		loadDetails(trans, obj, true);
	}

	/**
	 * Retrieves the info from the database related to the customer for web.<br>
	 * 
	 * @param trans
	 * @param c
	 * @throws ServerArchipelException
	 */
	public void loadDetailForWeb(Transaction trans, Customer c) throws ServerArchipelException {
		if (c.isInternetOrdering()) {
			CustomerInternetOptions cio = new CustomerInternetOptions();
			cio.setID(c.getID());
			c.setCustomerInternetOptions(cio);
			try {
				pdCustomerInternetOptions.loadInfo(trans, c.getCustomerInternetOptions(), false);
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
		
	}

	/**
	 * Load all details of the Customer<br>
	 * This includes Customer setup details and, if requested, delivery schemes<br>
	 * 
	 * @param trans
	 * @param obj
	 * @param withDeliverySchemes
	 * @throws ServerArchipelException
	 */
	@Override
	public void loadDetails(Transaction trans, PersistentObject obj, boolean withDeliverySchemes) throws ServerArchipelException {
		hasEDIFaktUS();
		Customer c = (Customer) obj;
		// A customer that is its own debtor already holds the debtor's data, so those fields are
		// copied from the customer itself instead of being queried again.
		if (c.getID() == c.getDebtor().getID()) {
			// debtor
			// debtor could be a subset of customer info, but as we know it we copy it inside the debtor customer
			// related to itself
			c.getDebtor().setNumber(c.getNumber());
			c.getDebtor().setName(c.getName());
			c.getDebtor().setActive(c.isActive());
			c.getDebtor().setDateActive(c.getDateActive());
			c.getDebtor().setDateInactive(c.getDateInactive());
			c.getDebtor().setInformPriceUpdate(c.isInformPriceUpdate());
			c.getDebtor().setBonus(c.getBonus());
			c.getDebtor().setBonusInterval(c.getBonusInterval());
			c.getDebtor().setBonusPayable(c.isBonusPayable());
		} else {
			// When the debtor is another customer, it is read through a minimal-info query, and
			// only the fields copied below are filled in.
			Customer debtor = this.getCustomerMinimalInfo(trans, c.getDebtor().getID());
			c.getDebtor().setNumber(debtor.getNumber());
			c.getDebtor().setName(debtor.getName());
			c.getDebtor().setPaymentType(debtor.getPaymentType());
			c.getDebtor().setOwnedContainer(debtor.getOwnedContainer());
			c.getDebtor().setEdiMethod(debtor.getEdiMethod());
			c.getDebtor().setActive(debtor.isActive());
			c.getDebtor().setDateInactive(debtor.getDateInactive());
			c.getDebtor().setInformPriceUpdate(debtor.isInformPriceUpdate());
			// load the billing info of the debtor as well
			CustomerBillingInfo cbi = new CustomerBillingInfo();
			cbi.setID(debtor.getID());
			cbi.setCustomer(c);
			try {
				pdCustomerBillingInfo.load(trans, cbi);
				// The 'U' flag is set only when a billing row exists. Without one, the debtor gets
				// an unflagged billing object that has only its ID and customer set.
				cbi.setDbFlag('U');
			} catch(NoDataFoundException e) {
				
			}
			c.getDebtor().setCustomerBillingInfo(cbi);
			c.getDebtor().setBonus(debtor.getBonus());
			c.getDebtor().setBonusInterval(debtor.getBonusInterval());
			c.getDebtor().setBonusPayable(debtor.isBonusPayable());
		}
		pdBusinessUnit.loadInfo(trans, c.getDefaultBU());
		if (c.getID() == c.getMasterAccount().getID()) {
			// master account is the customer itself
			c.getMasterAccount().setNumber(c.getNumber());
			c.getMasterAccount().setName(c.getName());
			c.getMasterAccount().setBonus(c.getBonus());
			c.getMasterAccount().setBonusInterval(c.getBonusInterval());
			c.getMasterAccount().setBonusPayable(c.isBonusPayable());
		} else {
			// master account
			Customer macc = this.getCustomerMinimalInfo(trans, c.getMasterAccount().getID());
			c.getMasterAccount().setNumber(macc.getNumber());
			c.getMasterAccount().setName(macc.getName());
			c.getMasterAccount().setEdiMethod(macc.getEdiMethod());
			c.getMasterAccount().setOwnedContainer(macc.getOwnedContainer());
			c.getMasterAccount().setActive(macc.isActive());
			c.getMasterAccount().setDateInactive(macc.getDateInactive());
			c.getMasterAccount().setBonus(macc.getBonus());
			c.getMasterAccount().setBonusInterval(macc.getBonusInterval());
			c.getMasterAccount().setBonusPayable(macc.isBonusPayable());
		}
		pdMarketSegment.loadInfo(trans, c.getMarketSegment());
		pdSalesArea.loadInfo(trans, c.getSalesArea());
		pdCurrency.loadInfo(trans, c.getCurrency());
		if (c.getChain() != null) {
			pdChain.loadInfo(trans, c.getChain());
		}
		pdCountry.loadInfo(trans, c.getCountry());
		pdLanguage.loadInfo(trans, c.getLanguage());

		if (c.getInvoiceAddress() != null) {
			pdAddress.loadInfo(trans, c.getInvoiceAddress());
		}
		// The visit and mail addresses are loaded unconditionally, while the invoice address is
		// optional.
		pdAddress.loadInfo(trans, c.getVisitAddress());
		pdAddress.loadInfo(trans, c.getMailAddress());
		pdCommunicationMethod.loadInfo(trans, c.getCommunicationMethod());

		// The delivery note layout is loaded with no null check, so every customer must have one.
		// The invoice layout gets only its info, not a full load.
		pdFormLayout.load(trans, c.getDeliveryNoteLayout());
		if (c.getConsignmentNoteLayout() != null) {
			pdFormLayout.load(trans, c.getConsignmentNoteLayout());
		}
		if (c.getInvoiceLayout() != null) {
			pdFormLayout.loadInfo(trans, c.getInvoiceLayout());
		}

		if (c.isInternetOrdering()) {
			CustomerInternetOptions cio = new CustomerInternetOptions();
			cio.setID(c.getID());
			c.setCustomerInternetOptions(cio);
			try {
				// A missing options row is ignored. The customer keeps an options object that
				// carries only its ID.
				pdCustomerInternetOptions.loadInfo(trans, c.getCustomerInternetOptions(), false);
			} catch (NoDataFoundException e) {
			}
		}

		try {
			CustomerEnvInfo cei = new CustomerEnvInfo();
			cei.setID(c.getID());
			pdCustomerEnvInfo.loadInfo(trans, cei, false);
			c.setCustomerEnvInfo(cei);
		} catch (NoDataFoundException nfe) {
			// A missing environment row resets the env info to null, while a missing route row
			// below leaves the previous route info in place.
			c.setCustomerEnvInfo(null);
		}

		//we load delivery days (linen, garment, pwb)
		c.setLinenDeliveryDays(loadDeliveryDays(trans, c.getID(), 1)); 
		c.setGarmentDeliveryDays(loadDeliveryDays(trans, c.getID(), 2)); 
		c.setPwbDeliveryDays(loadDeliveryDays(trans, c.getID(), 5)); 

		// Billing info and the statement comment are loaded only for a customer that is its own
		// debtor. A missing row is only logged, which leaves both values as they were.
		if (c.getID() == c.getDebtor().getID()) {
			CustomerBillingInfo debtor = new CustomerBillingInfo();
			debtor.setID(c.getID());
			try {
				pdCustomerBillingInfo.load(trans, debtor);
				debtor.setDbFlag('U');
				c.setCustomerBillingInfo(debtor);
				c.setStatementComment(pdCustomerBillingComment.loadStatementComment(trans, c.getID()));
			} catch (NoDataFoundException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		c.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(trans, c.getID(), false, false, false, true));

		c.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(trans, c.getID()));

		// Delivery schemes are skipped when the caller does not need them.
		if (withDeliverySchemes) {
			c.setAllDeliverySchemes(pdCustomerDeliveryScheme.loadAll(trans, c.getID()));
		}
		c.setAllCustomersPerCluster(pdCustomersPerCluster.loadAll(trans, c.getID()));
		c.setTransportArticles(pdCustomerTransportArticle.loadAll(trans, c.getID()));
		c.setCustomerContainerTypes(pdCustomerContainerType.loadAll(trans, c.getID()));

		try {
			CustomerRouteInfo routeInfo = new CustomerRouteInfo(c.getID());
			pdCustomerRouteInfo.loadInfo(trans, routeInfo, false);
			c.setCustomerRouteInfo(routeInfo);
		} catch (NoDataFoundException nfe) {
		}
		// The number of active departments is recomputed on every detail load.
		c.setNrActiveDepartments(this.getNrActiveDepartments(trans, c.getID()));

		if (c.isLockerManagement()) {
			try {
				CustomerLockerManagement clm = new CustomerLockerManagement(c.getID());
				pdCustomerLockerManagement.loadInfo(trans, clm, false);
				c.setCustomerLockerManagement(clm);
			} catch (NoDataFoundException e) {

			}
		}
		if (this.hasPWBBASSIS()) {
			loadCustomerResidentialSettings(trans, c);
		}
		// The insurance company flag is read only when capped client invoices or residential flat
		// rate is enabled, and otherwise keeps its current value.
		if (this.hasCappedClientInvoices() || this.hasResidentialFlatRate()) {
			c.setInsuranceCompany(pdClientBillingInfo.isInsuranceCompany(trans, c.getID()));//set info if this client is insurance company or not
		}
		//load short info for BDE common customer
		if (hasBDE() && c.getCommonCustomer() != null) {
			Customer commonCustomer = this.getCustomerMinimalInfo(trans, c.getCommonCustomer().getID());
			c.getCommonCustomer().setNumber(commonCustomer.getNumber());
			c.getCommonCustomer().setName(commonCustomer.getName());
			c.getCommonCustomer().setActive(commonCustomer.isActive());
			c.getCommonCustomer().setDateInactive(commonCustomer.getDateInactive());
		}
		if (c.getCustomerRanking() != null) {
			pdCustomerRanking.loadInfo(trans, c.getCustomerRanking());
		}
		if (hasBDE()) {
			c.setAllVisitingMonths(pdVisitingMonth.loadAll(trans, c.getID()));
		}
		if (c.getServiceEmployee() != null) {
			pdEmployee.load(trans, c.getServiceEmployee());
		}
		if (c.getServiceTeam() != null) {
			pdServiceTeam.load(trans, c.getServiceTeam());
		}

		try {
			if (c.getOrderingStockRoom() != null) {
				pdOrderingStockRoom.loadInfo(trans, c.getOrderingStockRoom(), false);
			}
		} catch (NoDataFoundException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		if (c.getCommonCustomer() != null) {
			loadCustomerShortInfo(trans, c.getCommonCustomer());
		}
		if (c.getSalesEmployee1() != null) {
			pdEmployee.load(trans, c.getSalesEmployee1());
		}
		if (c.getSalesEmployee2() != null) {
			pdEmployee.load(trans, c.getSalesEmployee2());
		}
		if (c.getNationalAccount() != null) {
			pdNationalAccount.loadInfo(trans, c.getNationalAccount());
		}
		if (c.getCodeLabelLayout() != null) {
			pdLabelLayout.loadInfo(trans, c.getCodeLabelLayout());
		}
		if (c.getPlantDepartment() != null) {
			pdPlantDepartment.loadInfo(trans, c.getPlantDepartment());
		}
		if (c.getInternalBU() != null) {
			pdBusinessUnit.loadInfo(trans, c.getInternalBU());
		}
		if (c.getAcquisitionCode() != null) {
			pdAcquisitionCode.loadInfo(trans, c.getAcquisitionCode());
		}

		if (c.getDeliveryTerm() != null) {
			pdDeliveryTerm.loadInfo(trans, c.getDeliveryTerm());
		}
		if (c.getInvoiceFrequency() != null) {
			pdInvoiceFrequency.loadInfo(trans, c.getInvoiceFrequency());
			// Stores the description in the session's current language, or null when there is
			// none.
			c.getInvoiceFrequency().setCustLanguageDescription((c.getInvoiceFrequency().getDescription(this.getSession().getCurrentLanguage()) != null) ? c.getInvoiceFrequency().getDescription(this.getSession().getCurrentLanguage()).getDescription() : null); 
		}
		// Only a scheme with a positive ID is loaded, so a placeholder with ID 0 or less is
		// skipped.
		if (c.getLossGraceScheme() != null && c.getLossGraceScheme().getID() > 0) {
			pdLossGraceScheme.loadInfo(trans, c.getLossGraceScheme());
			// Without a description in the session language, this falls back to an empty string,
			// whereas the invoice frequency above falls back to null.
			c.setLossGraceSchemeCurrentLanguageDesc(c.getLossGraceScheme().getDescription(this.getSession().getCurrentLanguage()) != null ? c.getLossGraceScheme().getDescription(this.getSession().getCurrentLanguage()).getDescription() : "");
		}
		if (c.getSortCustomer() != null) {
			this.loadInfo(trans, c.getSortCustomer());
		}
		// Any ServerArchipelException while resolving the bonus customer drops the reference
		// instead of failing the whole load. After the minimal fields are copied, the bonus
		// customer is also loaded through loadInfo.
		if (c.getBonusCustomer() != null) {
			try {
				Customer bonusCustomer = this.getCustomerMinimalInfo(trans, c.getBonusCustomer().getID());
				c.getBonusCustomer().setNumber(bonusCustomer.getNumber());
				c.getBonusCustomer().setName(bonusCustomer.getName());
				c.getBonusCustomer().setPaymentType(bonusCustomer.getPaymentType());
				c.getBonusCustomer().setOwnedContainer(bonusCustomer.getOwnedContainer());
				c.getBonusCustomer().setEdiMethod(bonusCustomer.getEdiMethod());
				c.getBonusCustomer().setActive(bonusCustomer.isActive());
				c.getBonusCustomer().setDateInactive(bonusCustomer.getDateInactive());
				this.loadInfo(trans, c.getBonusCustomer());
			} catch (ServerArchipelException e) {
				c.setBonusCustomer(null);
			}
		}
		// This works like the bonus customer but without the extra loadInfo. On any
		// ServerArchipelException the reference is cleared.
		if (c.getOtherCustomer() != null) {
			try {
				Customer otherCustomer = this.getCustomerMinimalInfo(trans, c.getOtherCustomer().getID());
				c.getOtherCustomer().setNumber(otherCustomer.getNumber());
				c.getOtherCustomer().setName(otherCustomer.getName());
				c.getOtherCustomer().setPaymentType(otherCustomer.getPaymentType());
				c.getOtherCustomer().setOwnedContainer(otherCustomer.getOwnedContainer());
				c.getOtherCustomer().setEdiMethod(otherCustomer.getEdiMethod());
				c.getOtherCustomer().setActive(otherCustomer.isActive());
				c.getOtherCustomer().setDateInactive(otherCustomer.getDateInactive());
			} catch (ServerArchipelException e) {
				c.setOtherCustomer(null);
			}
		}
		//second language
		if (c.getSecondLanguage() != null && this.hasORS()) {
			pdLanguage.loadInfo(trans, c.getSecondLanguage());
		}
		// EDI info is loaded only when the EDIFaktUS option is enabled and the reference has a
		// positive ID.
		if (hasEDIFaktUS() && c.getEdiInfo() != null && c.getEdiInfo().getID() > 0 ) {
			pdEDIInfo.loadInfo(trans, c.getEdiInfo());
		}
		// The subcontract partner is loaded only with contract PO enabled and a positive partner
		// ID.
		if (this.hasContractPO() && c.getSubcontractPartner() != null && c.getSubcontractPartner().getID() > 0) {
			pdCompetitor.loadInfo(trans, c.getSubcontractPartner());
		}
		if(c.getcNTUsageReportContactPerson() != null) {
			pdContactPerson.loadInfo(trans, c.getcNTUsageReportContactPerson());
		}
		loadEncryptedIds(trans, c);
		if (hasFlexFields()) {
			c.setAllDialogFlexFields(pdDialogFlexFields.loadAll(trans, c.getID(), "Customer"));
		}
		if (hasDownPayments()) {
			c.setAllCustomerDownPayments(pdCustomerDownPayment.loadAll(trans, c.getID()));
		}
		

	}

	
    /**
     * Load the residential settings of the customer with their details<br>
	 * 
	 * @param trans
	 * @param customer
	 * @throws ServerArchipelException
	 */
    	@Override
		public void loadCustomerResidentialSettings(Transaction trans, Customer customer) throws ServerArchipelException {
    		// Missing residential settings clear the customer's settings to null. Details are
    		// loaded only after the base row was found.
    		CustomerResidentialSettings crs = new CustomerResidentialSettings(customer.getID());
			try {
				pdCustomerResidentialSettings.loadInfo(trans, crs, false);
				pdCustomerResidentialSettings.loadDetails(trans, crs);
				customer.setCustomerResidentialSettings(crs);
			} catch (NoDataFoundException e) {
				customer.setCustomerResidentialSettings(null);
			}
		}

		
		/**
	 * Load deliveryNoteLayout details
	 * 
	 * @param trans
	 * @param customer
	 * @throws ServerArchipelException
	 */
	@Override
	public void loadDeliveryNoteLayout(Transaction trans, Customer customer) throws ServerArchipelException {
		pdFormLayout.load(trans, customer.getDeliveryNoteLayout());
	}

	/**
	 * Read out all short customer info and create an array of objects<br>
	 * 
	 * @param pl
	 * @param trans
	 * @param sc
	 * @return array of objects.
	 * @throws ServerArchipelException
	 */
	public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		// Defaults: every customer, whether debtor or not, and only existing ones.
		return getCollectionForSearchField(pl, trans, sc, false, false);
	}

	public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc, boolean alsoNotExisting) throws ServerArchipelException {
		return getCollectionForSearchField(pl, trans, sc, false, alsoNotExisting);
	}

	public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting) throws ServerArchipelException {
		// No visible-column restriction and no garment insurance filter.
		return getCollectionForSearchField(pl, trans, sc, onlyDebtors, alsoNotExisting, "");
	}

	/**
	 * Read out all short customer info and create an array of objects<br>
	 * Filter out just debtors customers if onlyDebtors is true<br>
	 * 
	 * @param pl
	 * @param trans
	 * @param sc
	 * @param onlyDebtors
	 * @return array of objects.
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, String visibleColumns) throws ServerArchipelException {
		return getCollectionForSearchField(pl, trans, sc, onlyDebtors, alsoNotExisting, false, false, visibleColumns, null);
	}

	/**
	 * Read out all short customer info and create an array of objects<br>
	 * Filter out just debtors customers if onlyDebtors is true<br>
	 * 
	 * @param pl
	 * @param trans
	 * @param sc
	 * @param onlyDebtors
	 * @param allowedGarmentInsurances
	 * @return array of objects.
	 * @throws ServerArchipelException
	 */
	
	@Override
	public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, String visibleColumns,
			ArrayList allowedGarmentInsurances) throws ServerArchipelException {
		// Both extra flags default to false in the full overload.
		return getCollectionForSearchField(pl, trans, sc, onlyDebtors, alsoNotExisting, false, false, visibleColumns, allowedGarmentInsurances);
	}

	/**
	 * Do all important subsidiary binding actions for specific customer field.<br>
	 * 
	 * @param startBindingFrom
	 * @param stmt
	 * @param sc
	 * @throws SQLException
	 */
	@Override
	public void doBindVariables(int startBindingFrom, PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
		super.doBindVariables(startBindingFrom, stmt, sc);
	}

	/**
	 * Return the String statement for one conditional criteria.<br>
	 * Use buildValue parameter to activate start with, contains etc.<br>
	 * 
	 * @param fieldName
	 * @param propertyName
	 * @param relOperator
	 * @param value
	 * @param buildValue
	 *            if true then value will be argument for start with, contains etc. else it will be bind variable
	 * @return the String statement
	 */
	@Override
	public String getOneWhereClause(String fieldName, String propertyName, int relOperator, String value, boolean buildValue) {
		return super.getOneWhereClause(fieldName, propertyName, relOperator, value, buildValue);
	}

	/**
	 * Return the SQL WHERE string, including the subcontractor condition
	 * 
	 * @param sc
	 * @return the SQL WHERE string
	 * @see obvatia.dal.PersistenceDelegate#getSQLWhere(obvatia.util.SelectionCriteria)
	 */
	@Override
	public String getSQLWhere(SelectionCriteria sc) {
		String whereClause = "";
		if ((sc != null) && (sc.getConditionForField("subcontractor") != null)) {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("subcontractor");
			// A value of "Y" gives " AND CUSTOMER.subcontractor = 1". Any other value, including
			// null, compares with 0.
			whereClause += " AND CUSTOMER.subcontractor"
					+ " = " + ("Y".equals((String) co.value) ? "1" : "0");
			// The subcontractor condition is removed from the criteria so the base WHERE builder
			// does not also render it. This changes the caller's SelectionCriteria, and a second
			// call on the same object no longer sees that condition.
			sc.removeCondition(co); // remove this criteria object
		}

		if (whereClause.equals("")) {
			return super.getSQLWhere(sc);
		} else {
			// The base clause is built after the removal, so both calls see the same reduced
			// criteria. When the base returns null, only the subcontractor clause is returned.
			return (super.getSQLWhere(sc) == null) ? whereClause : super.getSQLWhere(sc) + whereClause;
		}
	}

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

    /**
     * Loads a customer by its number with the fields needed for the search field.
     *
     * @param trans
     * @param customerNumber
     * @param searchForNotExisting - means that if we didn't found an customer, we search inside the CUSTOMER_LINK
     */
    @Override
	public Customer loadCustForSearchField(Transaction trans, long customerNumber, boolean searchForNotExisting) throws ServerArchipelException {
		return loadCustForSearchField(trans, customerNumber, searchForNotExisting, null);
	}

	/**
	 * Loads a customer by number for the search field. Returns null when the number matches no
	 * customer and no link.
	 */
	public Customer loadCustForSearchField(Transaction trans, long customerNumber, boolean searchForNotExisting,
			ArrayList allowedGarmentInsurances) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        try {
	        // A failing module lookup counts as the module being absent, and a failing setting
	        // read counts as 0.
	        boolean hasBDE = false;
	        try {
		        hasBDE = AppServer.getInstance().hasModule("BDE");
	        } catch (Exception ex) {
	            hasBDE = false;
	        }
	        boolean hasTrade = false;
	        try {
		        hasTrade = AppServer.getInstance().hasModule("TRADE");
	        } catch (Exception ex) {
	            hasTrade = false;
	        }
	        boolean hasCUSTOMERRAGREASON = false;
	        try {
		        hasCUSTOMERRAGREASON = AppServer.getInstance().hasModule("CUSTOMERRAGREASON");
		    } catch (Exception ex) {
	            hasCUSTOMERRAGREASON = false;
	        }
	        boolean hasMasterAccountManagement = false;
	        try {
	            hasMasterAccountManagement = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
	        } catch (Exception ex) {
	             hasMasterAccountManagement = false;
	        }
	        boolean hasCUSTOMERBONUS = false;
	        try {
	            hasCUSTOMERBONUS = AppServer.getInstance().hasModule("CUSTOMERBONUS");
	        } catch (Exception ex) {
	             hasCUSTOMERBONUS = false;
	        }
	        boolean hasDirectInvoiceAllServices = false;
	        try {
	            hasDirectInvoiceAllServices = AppServer.getInstance().hasModule("DIRECTINVOICEALLSERVICES");
	        } catch (Exception ex) {
	            hasDirectInvoiceAllServices = false;
	        }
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
	        // The price update data is loaded only when the setting is exactly 1.
	        boolean loadInformPriceUpdate = (chainPerGeneralPriceListSystemSetting == 1);

	        boolean hasWebPlannedData = false;
	        try {
	        	hasWebPlannedData = AppServer.getInstance().hasModule("WEBPLANNEDDATA");
	        } catch (Exception e) {
	        	// Unlike the other flags, a failure here goes to the exception handler. If that
	        	// returns, the flag stays false.
	        	ExceptionHandlerServer.handle(e);
	        }

            CustomerPDHelper pdCustomerHelper = new CustomerPDHelper();
            String sqlColumns = pdCustomerHelper.getAllSqlColumnsSearchField(true, hasBDE,
            		hasMasterAccountManagement, hasDirectInvoiceAllServices, loadInformPriceUpdate,
            		(ssALLOWCUSTLOCKERSHARING == 1), false, hasCUSTOMERBONUS, hasWebPlannedData);

            String sqlTables =
                    " from CUSTOMER " +
                    "   left outer join " +
                    "           ( CUSTOMERBILLINGINFO CBI " +
                    "           left outer join CUSTOMER C1 " +
                    "                          on C1.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID ) " +
                    "            on CBI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
            // The column list is built with the same hasBDE flag, so it only references C2 when
            // this join exists.
            if (hasBDE)
                sqlTables += " left outer join CUSTOMER C2 on CUSTOMER.COMMONCUSTOMER_ID = C2.CUSTOMER_ID ";

            // These are inner joins. A customer without a visit address, debtor, master account or
            // default business unit is not found.
            sqlTables +=
                " , ADDRESS " +
                ", CUSTOMER A" +
                ", CUSTOMER B" +
                ", BUSINESSUNIT BU   " +
                " where ADDRESS.ADDRESS_ID = CUSTOMER.VISITADDRESS_ID " +
                " AND CUSTOMER.DEBTOR_ID = A.CUSTOMER_ID " +
                " AND B.CUSTOMER_ID = CUSTOMER.MASTERACCOUNT_ID " +
                " AND BU.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID AND " +
                " CUSTOMER.CUSTOMERNUMBER = ? ";

            String sqlStatement = sqlColumns + sqlTables;
            if (searchForNotExisting) {
	            // This second column list is appended to the first query without a bind parameter
	            // of its own, so the customer number bound at position 1 is the only parameter.
	            sqlStatement += pdCustomerHelper.getAllSqlColumnsSearchField(true, hasBDE,
	            		hasMasterAccountManagement, hasDirectInvoiceAllServices, loadInformPriceUpdate,
	            		(ssALLOWCUSTLOCKERSHARING == 1), true, hasCUSTOMERBONUS, hasWebPlannedData) +
	                " from CUSTOMER_LINK " +
	                " where nvl(CUSTOMER_LINK.CUSTOMER_ID, 0) = 0 and " +
	                " CUSTOMER_LINK.CUSTOMERNUMBER NOT IN (SELECT CUSTOMER.CUSTOMERNUMBER from CUSTOMER)";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerNumber);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long id = rs.getLong(1);
                // A first column of 0 can only come from the CUSTOMER_LINK part, since that part
                // requires a null or 0 CUSTOMER_ID. The link is then looked up again by number,
                // and the returned Customer carries the CUSTOMER_LINK_ID as its ID with no other
                // fields set. If no link row matches, the method returns null.
                if (searchForNotExisting && id == 0) {
                    // Each old statement and result set is closed before its variable is
                    // reassigned, so the finally block only has to close the newest pair.
                    DbUtils.close(stmt);
                    stmt = con.prepareStatement("select CUSTOMER_LINK_ID from CUSTOMER_LINK where CUSTOMERNUMBER = ?");
                    stmt.setLong(1, customerNumber);
                    DbUtils.close(rs);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        cust = new Customer(rs.getLong(1));
	                    return cust;
                    }
                } else {
                    cust = pdCustomerHelper.fillCustomer_ForAllColumns(
                            rs, getSession(), pdBusinessUnit, pdCurrency, pdDeliveryTerm, trans, true,
                            hasBDE, hasMasterAccountManagement, hasDirectInvoiceAllServices,
                            loadInformPriceUpdate, hasTrade, (ssALLOWCUSTLOCKERSHARING == 1),
                            hasCUSTOMERBONUS, hasWebPlannedData);

                    // Any matching row sets the flag. With no row, the flag keeps whatever
                    // fillCustomer_ForAllColumns gave it.
                    if (hasCUSTOMERRAGREASON) {
	                    String newSql = "select 1 from customerragreason cr\n" +
	                            "where cr.customer_id = ? ";
	                    PreparedStatement stmt2 = null;
	                    ResultSet rs2 = null;
	                    try {
	                        stmt2 = con.prepareStatement(newSql);
	                        stmt2.setLong(1, cust.getID());
	                        rs2 = stmt2.executeQuery();
	                        if (rs2.next()) {
		                        rs2.getLong(1);
		                        if (rs2.wasNull())
			                        cust.setHasRagReasons(false);
		                        else
			                        cust.setHasRagReasons(true);
	                        }
	                    } finally {
	                        if(rs2 != null)
	                            rs2.close();
	                        if(stmt2 != null)
	                            stmt2.close();
	                    }
                    }
                    return cust;
                }
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return  cust;
    }

	@Override
	public ArrayList getAllPayByCustomersForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList lines = null;
		try {
			Customer cust = null;
			DTOPayByCustomer dtoCust = null;
			int idx = 1;

			Language lang = this.getSession().getCurrentLanguage();

			if(sc == null)
				sc = new SelectionCriteria();

			boolean sendPayByList = false;
			SelectionCriteria.ConditionObject co = null;
			// These keys steer the query and must be gone before getSQLWhere and doBindVariables
			// run. A value of the wrong type throws ClassCastException, which the catch below does
			// not handle.
			co = sc.getConditionForField("sendPayByList");
			if(co != null) {
				sendPayByList = true;

				// Not a table field, so remove it from the criteria
				sc.removeCondition(co);
				co = null;
			}

	        // exclude Customer
			long excludeCustomerID = -1;
			co = sc.getConditionForField("excludeCustomerID");
			if(co != null) {
				excludeCustomerID = (Long)co.value;
				// Not a table field, so remove it from the criteria
				sc.removeCondition(co);
				co = null;
			}

	        // return all data of the first record only
			boolean justFirstRecord = false;
			co = sc.getConditionForField("justFirstRecord");
			if(co != null) {
				justFirstRecord = (Boolean)co.value;
				// Not a table field, so remove it from the criteria
				sc.removeCondition(co);
				co = null;
			}

			String sqlStatement =
                "select CUSTOMER.customer_id, CUSTOMER.name, CUSTOMER.customernumber, CUSTOMER.SEARCHNAME, CUSTOMER.Phoneno, CUSTOMER.active, CUSTOMER.dateactive, CUSTOMER.dateinactive \n ";

            if (justFirstRecord) {
                sqlStatement +=
                       "       , CUSTOMER.invoiceaddress_id, CUSTOMER.extraname1, CUSTOMER.extraname2, CUSTOMER.edimethod, CBI.sendinvoiceby \n " +
	                   "       , CBI.paymentterms_id, pt.code \n " +
	                   "       , (select ptd.description from paymentterms_desc ptd where ptd.paymentterms_id = pt.paymentterms_id and ptd.language_id = ?)\n" +
	                   "       , ia.street, ia.zipcode, ia.city, ia.state, ia.county, ia.street2, ia.housenumber, ia.housenumberext, ia.systemuser_id, ia.timestamp \n ";
            }

            // In first-record mode payment terms are an inner join, so customers without payment
            // terms are left out.
            sqlStatement +=
                "from customer " +
                (justFirstRecord ? " left outer join address ia on ia.address_id = CUSTOMER.invoiceaddress_id " : " ") +
                "     , customerbillinginfo cbi" +
                (justFirstRecord ? " , paymentterms pt \n " : " ") +
                "where CUSTOMER.customer_id = CBI.customer_id and CBI.paybycustomer <> ? \n " +
                (justFirstRecord ? " and CBI.paymentterms_id = pt.paymentterms_id \n "  : " " );

			if(sendPayByList)
			{
				// These are the same pay-by values 1 or 2 and printinvoice 1 that the diagnosis
				// below checks.
				sqlStatement += " and CBI.paybycustomer in (1,2) \n ";
				sqlStatement += " and CBI.printinvoice = " + 1 + "\n ";
			}

			// exclude Customer
	        if(excludeCustomerID > 0)
				sqlStatement += " and CUSTOMER.customer_id <> ? ";

			String sqlWhere = getSQLWhere(sc);

			if(sqlWhere == null)
				sqlWhere = "";
			else
				sqlWhere = " AND " + sqlWhere;

			// Without an order by in first-record mode, the single row returned is whichever row
			// the database yields first.
			sqlStatement += sqlWhere + (justFirstRecord ? "" : " order by CUSTOMER.customernumber ");

			stmt = con.prepareStatement(sqlStatement);

			// Bind order follows placeholder order in the text: the language in the select list
			// first, then the pay-by value 0, then the excluded customer, then the criteria
			// values.
			idx = 1;
			if (justFirstRecord)
			    stmt.setLong(idx++, lang.getID());

			stmt.setInt(idx++, 0);

	        // exclude Customer
			if (excludeCustomerID > 0)
				stmt.setLong(idx++, excludeCustomerID);

			doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();

			lines = new ArrayList();
			while(rs.next())
			{
                idx = 1;
	            if (justFirstRecord) {
		            cust = new Customer(rs.getLong(idx++));
		            cust.setName(rs.getString(idx++));
	                cust.setNumber(rs.getLong(idx++));
	                cust.setSearchName(rs.getString(idx++));
	                cust.setPhoneNo(rs.getString(idx++));
	                cust.setActive(rs.getString(idx++).equalsIgnoreCase("Y"));
	                cust.setDateActive(rs.getDate(idx++));
	                cust.setDateInactive(rs.getDate(idx++));

	                // getLong gives 0 for a null column, so wasNull decides whether there is an
	                // invoice address at all.
	                cust.setInvoiceAddress(new Address(rs.getLong(idx++)));
	                if (rs.wasNull())
	                	cust.setInvoiceAddress(null);
		            cust.setExtraname1(rs.getString(idx++));
		            cust.setExtraname2(rs.getString(idx++));
		            cust.setEdiMethod(rs.getInt(idx++));
	                cust.setCustomerBillingInfo(new CustomerBillingInfo(cust.getID()));
	                cust.getCustomerBillingInfo().setSendInvoiceBy(rs.getInt(idx++));

	                cust.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
		            cust.getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(idx++));
		            cust.getCustomerBillingInfo().getPaymentTerms().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
		            if (cust.getInvoiceAddress() != null) {
			            cust.getInvoiceAddress().setStreet(rs.getString(idx++));
			            cust.getInvoiceAddress().setZipCodeNotNull(rs.getString(idx++));
			            cust.getInvoiceAddress().setCity(rs.getString(idx++));
			            cust.getInvoiceAddress().setState(rs.getString(idx++));
			            cust.getInvoiceAddress().setCounty(rs.getString(idx++));
			            cust.getInvoiceAddress().setStreet2(rs.getString(idx++));
			            cust.getInvoiceAddress().setHouseNr(rs.getLong(idx++));
			            cust.getInvoiceAddress().setHouseNrExt(rs.getString(idx++));
			            cust.getInvoiceAddress().setSystemUserID(rs.getLong(idx++));
			            cust.getInvoiceAddress().setTimestamp(rs.getTimestamp(idx++));
		            }
	                else
	                	idx+=10;
	                lines.add(cust);
	                // Only the first row is used; the finally block still closes the statement.
	                return lines;
	            } else {
					dtoCust = new DTOPayByCustomer(rs.getLong(idx++));
					dtoCust.setName(rs.getString(idx++));
					dtoCust.setNumber(rs.getLong(idx++));
					dtoCust.setSearchName(rs.getString(idx++));
					dtoCust.setPhoneNo(rs.getString(idx++));
					dtoCust.setActive(rs.getString(idx++).equalsIgnoreCase("Y"));
					dtoCust.setDateActive(rs.getDate(idx++));
					dtoCust.setDateInactive(rs.getDate(idx++));
					lines.add(dtoCust);
	            }
			}

            boolean oneRecordFound = (lines != null && lines.size() > 0);
			// The diagnosis runs only when nothing was found and the criteria text contains
			// exactly "CUSTOMER.CUSTOMERNUMBER = ?". It re-reads the customer without the pay-by
			// filters to explain why it was rejected, and it always ends in a WarningException,
			// even when no reason is found.
			if(!oneRecordFound && (sqlWhere.indexOf("CUSTOMER.CUSTOMERNUMBER = ?") >= 0)) {
                String errorMsg = "";

				// Investigate if there is a record in CUSTOMER table
		        String newSql = "SELECT CUSTOMER.CUSTOMER_ID, CBI.CUSTOMER_ID, CBI.PAYBYCUSTOMER, CBI.printinvoice ";

		        // Create String builder
		        StringBuilder builder = new StringBuilder();

	            ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { newSql, });

	            int noOfCond = sc.getNoConditions();

		        // The customernumber condition is kept out of the select list and bound on its
		        // own. Every other condition adds one column, which keeps posToTakeObject in step
		        // below.
		        int saveIndexCustomerNumber = 0;
		        for(int i=0; i<noOfCond; i++)
		        {
                    if (sc.getField(i).equals("customernumber")) {
                        saveIndexCustomerNumber = i;
                        continue;
	                }
                    ABSUtil.concatenateStringsToStringBuilder(builder, new String[] {", ",
	                        getDBColumnByProperty(sc.getField(i)) });
		        }

	            // Set new SQL in SQL variable
	            newSql = builder.toString();

	            // The outer join still finds a customer without billing info. Its CBI columns then
	            // read as 0 through getInt, and it is reported as not a pay-by.
	            String newSqlTables = " FROM CUSTOMER left outer join CUSTOMERBILLINGINFO CBI on CBI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";

                String newSqlWhere =    " where " +
	                    getDBColumnByProperty("customernumber")+ " = ? ";

	            // Concatenate strings to new Sql
	            newSql += newSqlTables + newSqlWhere;

                DbUtils.close(stmt);

	            stmt = con.prepareStatement(newSql);

	            stmt.setObject(1, sc.getValue(saveIndexCustomerNumber));
	            rs = stmt.executeQuery();
	            if(rs.next())
	            {
	                int cbiPayByCustomer = rs.getInt(3);
	                int cbiPrintInvoice = rs.getInt(4);

                    // The first four columns are fixed, so criteria columns start at 5 in criteria
                    // order, skipping customernumber. Example: criteria [businessunit_id,
                    // customernumber, active_YN] put businessunit_id at 5 and active_YN at 6.
                    int posToTakeObject = 5;

                    if (cbiPayByCustomer == 0) {
                        errorMsg += "\n  - " + this.getResourceBundle().getString("msgis_not_a_pay_by");
	                }

                    if (sendPayByList) {
	                    if (!(cbiPayByCustomer == 1 || cbiPayByCustomer == 2) ||
	                        !(cbiPrintInvoice == 1))
                            errorMsg += "\n  - " + this.getResourceBundle().getString("msgis_not_set_to_receive_paybylist");
	                }

		            for(int i=0; i<noOfCond; i++) {
                        if (sc.getField(i).equals("customernumber"))
			                continue;
		                Object dbObj = rs.getObject(posToTakeObject);
		                Object wantedObg = sc.getValue(i);

                        if (sc.getField(i).equals("businessunit_id")) {
			               if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject))) {
                               errorMsg += "\n - " + this.getResourceBundle().getString("msgPDCustomer1");
                               errorMsg += "\n   " + this.getResourceBundle().getString("msgPDCustomer2");
				           }
                        } else if (sc.getField(i).equals("active_YN")) {
			               if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getString(posToTakeObject))) {
                               if (wantedObg.equals("Y"))
                                   errorMsg += "\n - " + this.getResourceBundle().getString("msgPDCustomer9");
				               else
                                   errorMsg += "\n - " + this.getResourceBundle().getString("msgPDCustomer10");
				           }
                        } else if (sc.getField(i).equals("dateactive")) {
			               Date dbDate = rs.getDate(posToTakeObject);
			               if(!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate)) {
                               errorMsg += "\n - " + this.getResourceBundle().getString("msgPDCustomer18") + " " + dbDate;
				           }
                        } else if (sc.getField(i).equals("dateinactive")) {
			               Date dbDate = rs.getDate(posToTakeObject);
			               if(!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate)) {

                               Date wantedDate = (Date)sc.getValue(i);
				               Date today = new Date(System.currentTimeMillis());
                               if (sc.getRelOperator(i) == 5 && dbDate.after(wantedDate) && wantedDate.compareTo(today) <= 0)
                                   errorMsg += "\n - " + this.getResourceBundle().getString("msgPDCustomer17_1");
				               else
                                   errorMsg += "\n - " + this.getResourceBundle().getString("msgPDCustomer17") + " " + dbDate;
				           }
		               } else if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, dbObj)) {
                           errorMsg += "\n -  " + this.getResourceBundle().getString("msgPDCustomer15") + " " +
	                                                      getDBColumnByPropertyName(sc.getField(i)) + ". " +
                               this.getResourceBundle().getString("msgPDCustomer37") + " " + dbObj + ", " +
                               this.getResourceBundle().getString("msgPDCustomer38") + " " +
	                                                      getMsgShouldBe(sc.getRelOperator(i)) + " ";
		                       // Booleans are shown as Y or N to match the column form.
		                       if (wantedObg instanceof Boolean)
		                           errorMsg += ((Boolean) wantedObg).booleanValue() ? "Y" : "N";
		                       else
		                           errorMsg += wantedObg;
		               }
		               posToTakeObject++;
		            }
		        }
	            else
                    errorMsg = "\n - " + this.getResourceBundle().getString("msgPDCustomer16");

                throw new WarningException(errorMsg , "");
			}
		} catch (IllegalArgumentException | WarningException | SQLException e) {
	        ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(rs, stmt);
		}
        return lines;
	}

	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		return getDetailsCollection(trans, sc);
	}

    /**
     * Uses its own transaction, released even when loading throws.
     */
    @Override
    public ArrayList getDetailsCollection(SelectionCriteria sc) throws ServerArchipelException {
	    ArrayList array = null;
        Transaction trans = null;
        try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        array = getDetailsCollection(trans, sc);
        } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
        }
        return array;
    }

	/**
	 * Reads the table rows through a transaction obtained for this session. The flags are passed
	 * to the helper unchanged.
	 */
	@Override
	public ArrayList getDetailsCollectionForTable(CustomerDetailsTableRowHelper customerDetailsTableRowHelper, SelectionCriteria sc, boolean hasInvoicePerActivity, boolean isMAL, boolean hasMinInvoiceAmntToBeReached, boolean hasZipSalesEmpl, boolean hasExportDelNoteInfo, boolean hasPrintTransportLabelsInAdv, boolean hasInternalCalc,
			boolean hasTRADE, boolean isAMM, boolean hasEDIFaktUS, boolean hasContractPO) throws ServerArchipelException {
		ArrayList array = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			CustomerTablePDHelper pdCustomerTableHelper = new CustomerTablePDHelper(customerDetailsTableRowHelper);
			array = pdCustomerTableHelper.dynamicGetCollection(trans, getSession(), this, sc, hasInvoicePerActivity, isMAL, hasMinInvoiceAmntToBeReached, hasZipSalesEmpl, hasExportDelNoteInfo, hasPrintTransportLabelsInAdv, hasInternalCalc, hasTRADE, isAMM,
					hasEDIFaktUS, hasContractPO);
		} finally {
			// The transaction is released even when the helper throws. In that case the exception
			// propagates and nothing is returned.
			TransactionManager.getInstance().releaseTransaction(trans);

		}
		return array;
	}

	/**
	 * Same query without either weighing-category filter.
	 */
	public ArrayList getDetailsCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		return getDetailsCollection(trans, sc, false, false);
	}

	/**
	 * Returns the customers matching sc, ordered by customer number, one per customer. The two
	 * flags keep only customers that have a soiled or a clean weighing category. The connection
	 * comes from trans and stays open afterwards.
	 */
	public ArrayList getDetailsCollection(Transaction trans, SelectionCriteria sc, boolean haveSoilWCateg, boolean haveCleanWCateg) throws ServerArchipelException {

		ArrayList dataArray = new ArrayList();
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean hasMinInvoiceAmntToBeReached = AppServer.getBooleanSettingValue("MININVOICEAMNTTOBEREACHED");
		try {
			String whereClause = getSQLWhere(sc);

			String sqlColumns = "select distinct CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER,  CUSTOMER.NAME, CUSTOMER.PHONENO, CUSTOMER.LEGALNAME, CUSTOMER.FAXNO, CUSTOMER.EMAIL, CUSTOMER.DATEACTIVE, CUSTOMER.DATEINACTIVE, CUSTOMER.ACTIVE, CUSTOMER.REMARK, CUSTOMER.SICCODE, CUSTOMER.SEARCHNAME, CUSTOMER.LEGACYCUSTOMERNUMBER, CUSTOMER.OCCUPANCYFROMSTOCKCOUNT, CUSTOMER.DEBTOR_ID, CUSTOMER.DEFAULTBUSINESSUNIT_ID, CUSTOMER.MASTERACCOUNT_ID, CUSTOMER.MASTERACCOUNT, CUSTOMER.MARKETSEGMENT_ID, CUSTOMER.SALESAREA_ID, CUSTOMER.CURRENCY_ID, CUSTOMER.COUNTRY_ID, CUSTOMER.LANGUAGE_ID, CUSTOMER.VISITADDRESS_ID, CUSTOMER.MAILADDRESS_ID, CUSTOMER.COMMUNICATIONMETHOD_ID, CUSTOMER.SOILCOUNT, CUSTOMER.DELIVERYNOTELAYOUT_ID, CUSTOMER.CONSIGNMENTNOTELAYOUT_ID, CUSTOMER.consignmentnotelevel, CUSTOMER.INTERNETORDERING, CUSTOMER.IMPORTOCCUPANCYHHT, CUSTOMER.RETURNLINEN, CUSTOMER.RETURNGARMENTS, CUSTOMER.CODEGARMENTSUNIQUELY, "
					+ " CUSTOMER.SYSTEMUSER_ID, CUSTOMER.TIMESTAMP, ADDRESS.ZIPCODE, ADDRESS.CITY, BUSINESSUNIT.CODE, A.CUSTOMERNUMBER,  B.CUSTOMERNUMBER, MARKETSEGMENT.CODE,  SALESAREA.CODE, CURRENCY.CODE, LANGUAGES.CODE, COMMUNICATIONMETHOD.CODE, FORMLAYOUT.CODE,  COUNTRY.CODE, DNL.CODE, "
					+ " CUSTOMER.LOCKERMANAGEMENT, CUSTOMER.USESGARMENTDISPENSER,  CUSTOMER.SWINGSUITDELIVERY, CUSTOMER.GARMENTRENTSPECIFICATION, CUSTOMER.CHARGEREPAIRS,  CUSTOMER.DAYSNOPREPCHARGE, CUSTOMER.DAYSSPECIALGRADE, CUSTOMER.FIRSTDAYSGRADE_ID, CUSTOMER.FIRSTISSUEGRADE_ID,  CUSTOMER.QUALITYGRADE_ID, CUSTOMER.SERVICETEAM_ID, "
					+ " CUSTOMER.STANDARDQTYDEFINITION,CUSTOMER.CORRECTSHORTAGES,CUSTOMER.CORRECTOVERDELIVERIES , "
					+ " Q1.CODE, Q2.CODE, Q3.CODE, SERVICETEAM.CODE, "
					+ " CUSTOMER.INVOICELAYOUT_ID,INVL.CODE,CUSTOMER.INVOICECOPIES,CUSTOMER.MINIMUMINVOICEAMOUNT,CUSTOMER.TAXABLE,CUSTOMER.PAYMENTMETHOD, "
					+ " CUSTOMER.PAYMENTTYPE, CUSTOMER.STATES_ID, STATES.NAME, CUSTOMER.COUNTYTAXAUTHORITY_ID, COUNTY.NAME, "
					+ " CUSTOMER.CITYTAXAUTHORITY_ID, CITY.NAME , CUSTOMER.CUSTOMERMARKINGGARMENT, CUSTOMER.INVOICEFREQUENCY_ID, "
					+ " ADDRESS.STATE, ADDRESS.STREET, ADDRESS.STREET2, "
					+ " CUSTOMER.CODELABELLAYOUT_ID,CUSTOMER.NAMELABELLAYOUT_ID,CUSTOMER.ALLOWPREPCHARGEPERTEMPLATE,CUSTOMER.EMBLEMSPECIFICATION, LABELLAYOUT.DESCRIPTION, LABELLAYOUT2.DESCRIPTION, "
					+ " CUSTOMER.ALLOWNEGATIVESTOCKCOUNT, CUSTOMER.OUTSCANSORT, "
					+ " CUSTOMER.CHARGEWASHFIRSTISSUE,CUSTOMER.ALLOWAUTOMATICSALES,CUSTOMER.CUSTOMERRELATED, "
					+ " CUSTOMER.CHARGERESIDUALVALUE, "
					+ " CUSTOMERCLUSTER.CLUSTER_ID, case WHEN 1 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) THEN CUSTOMERCLUSTER.CODE "
					+ " WHEN 0 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) THEN null " + " ELSE '<multiple>' END,CUSTOMER.RENTPERIOD,CUSTOMER.SPLITINVOICES,CUSTOMER.VATNUMBER, " + " CHAIN.CHAIN_ID,CHAIN.CODE, "
					+ "CUSTOMER.GARMENTINSURANCE, " + " CUSTOMER.INVOICEADDRESS_ID, CUSTOMER.ILNNUMBER, "
					+ " CUSTOMER.USESBUNDLES, " + " CUSTOMER.EXTRANAME1, CUSTOMER.EXTRANAME2, CUSTOMER.SCANSONDELIVERYNOTE, CUSTOMER.ASSOCIATIONTYPE,  "
					+ " CUSTOMER.DIRECTINVDELIVERIES, CUSTOMER.DIRECTINVCLEANWEIGHTS, CUSTOMER.DIRECTINVSOILWEIGHTS, CUSTOMER.DIRECTINVMINIMUMAMOUNT, "
					+ " CUSTOMER.USECOVERPAGE, CUSTOMERINTERNETOPTIONS.ORDERSALESITEMS, CUSTOMERINTERNETOPTIONS.ORDERGARMENTS, "
					+ " CUSTOMERINTERNETOPTIONS.ORDERLINEN, CUSTOMERINTERNETOPTIONS.MAINTAINSTOCKLEVELS, CUSTOMERINTERNETOPTIONS.MAINTAINSTDDEL, CUSTOMER.BULKPACKING, "
					+ " CUSTOMER.OWNEDCONTAINER, CUSTOMER.EDIMETHOD, B.EDIMETHOD, CUSTOMER.delnoteforbulkputupitems, "
					+ " B.OWNEDCONTAINER mastAccnt_OwnedContainer, A.OWNEDCONTAINER bill_OwnedContainer, "
					+ " CUSTOMER.INSURANCEPRICETYPE, CUSTOMER.PASSERBYCUSTOMER, " + " CUSTOMER.MISTURNOVERSEGMENT_ID, MISTURNOVERSEGMENT.CODE, " + " CUSTOMER.DEPOSITSTOCKALLOWED,CUSTOMER.SEASONAUTOFLAGALLOWED,CUSTOMER.SIGNATUREREQUIRED, CUSTOMER.Weeklymininvamount, " + " CUSTOMER.outscanconfirmwearerchng,"
					+ " CUSTOMER.flatratedtypecharge, customer.inscanbasedforecast, customer.loadingprogram, " + " CUSTOMER.DIRECTINVSALESNOTES, CUSTOMER.DELIVERYNOTEWITHPRICES, CUSTOMER.AUTOLOADPACKING, " + " CUSTOMER.chargeprecharges, CUSTOMER.chargerestockingfee, CUSTOMER.chargestockcharge,"
					+ " CUSTOMER.PLANTDEPARTMENT_ID, PD.CODE, CUSTOMER.CHARGELOSSCHARGE, CUSTOMER.NATIONALACCOUNT_ID, NATIONALACCOUNT.NAME, " + " CUSTOMER.INHERITMAPRICELIST, CUSTOMER.RESTRICTONMAPRODUCTS, "
					+ " CUSTOMER.CHARGEREPAIRCOG" + " ,CUSTOMER.COMPLETNESSCHECKCONTAINER, CUSTOMER.ALLOCATIONMETHOD, CUSTOMER.cogallowedonlyplpc, "
					+ " CUSTOMER.standardsbasedon," + "CUSTOMER.CUSTOMERRANKING_ID, CUSTOMERRANKING.RANKING, CUSTOMER.COCNUMBER, CUSTOMER.PNNUMBER, CUSTOMER.USEWEARERGARMENTSBUDGET, "
					+ " CBI.CONSOLIDATEDINVOICE," + "CUSTOMER.allowothercontracts,Customer.allowotherpricelists, Customer.masteraccountrelation,"
					+ " CUSTOMER.priceconcerncode, CUSTOMER.invoicecouplingcode,"
					+ " CUSTOMER.SUPPRESSPRINTDELNOTE, CUSTOMER.SUPPRESSPRINTDELNOTEBATCH ," + " CHAIN.NAME, NATIONALACCOUNT.CODE, CUSTOMER.customertype, CUSTOMER.orderingstockroom_id, STOCKROOM.CODE, STOCKROOM.NAME, " + " CUSTOMER.SOLDTOCUSTOMER, CUSTOMER.BILLTOCUSTOMER, CUSTOMER.MININVAMOUNTTOBEREACHED, "
					+ " CUSTOMER.SPLITINVOICESPERACTIVITY, CUSTOMER.CONTRACTPERIOD, CUSTOMER.PROLONGATIONPERIOD, "
					+ " CUSTOMER.CANCELADVANCEPERIOD, PT.CODE, CUSTOMER.TAXEXEMPTCODE, CUSTOMER.CONTRACTUSAGE, CUSTOMER.INOUTSCANCONFIRMDEPTCHANGE, CUSTOMER.DIRECTINVALLSERVICES, CUSTOMER.INTERNALCALCPERCENTAGELOG, CUSTOMER.INTERNALCALCPERCENTAGECOG, CUSTOMER.PRINTLOADOPTIMIZERDOCUMENT, CUSTOMER.TARGETACCOUNT, CUSTOMER.ALLOWCHARGERETURNRENT,"
					+ " CUSTOMER.RETURNRENTWEEKS, CUSTOMER.ALLOWCHARGEMINRENT, CUSTOMER.MINRENTWEEKS, CUSTOMER.SHOWREASONCODEOUTSCAN ";

			// These tables are left-joined, so their columns can be NULL and are guarded with
			// wasNull or a null check when read. The comma-listed tables after them are
			// inner-joined through sqlWhere.
			String sqlTables = " from CUSTOMER "
					+ " left outer join FORMLAYOUT on CUSTOMER.CONSIGNMENTNOTELAYOUT_ID = FORMLAYOUT.FORMLAYOUT_ID "
					+ " left outer join QUALITYGRADE Q1 on CUSTOMER.FIRSTDAYSGRADE_ID = Q1.QUALITYGRADE_ID "
					+ " left outer join QUALITYGRADE Q2 on CUSTOMER.FIRSTISSUEGRADE_ID = Q2.QUALITYGRADE_ID "
					+ " left outer join QUALITYGRADE Q3 on CUSTOMER.QUALITYGRADE_ID = Q3.QUALITYGRADE_ID "
					+ " left outer join SERVICETEAM on CUSTOMER.SERVICETEAM_ID = SERVICETEAM.SERVICETEAM_ID "
					+ " left outer join STATES on CUSTOMER.STATES_ID = STATES.STATES_ID "
					+ " left outer join CITYCOUNTY COUNTY on CUSTOMER.COUNTYTAXAUTHORITY_ID = COUNTY.CITYCOUNTY_ID "
					+ " left outer join CITYCOUNTY CITY on CUSTOMER.CITYTAXAUTHORITY_ID = CITY.CITYCOUNTY_ID "
					+ " left outer join LABELLAYOUT on CUSTOMER.CODELABELLAYOUT_ID = LABELLAYOUT.LABELLAYOUT_ID "
					+ " left outer join LABELLAYOUT LABELLAYOUT2 on CUSTOMER.NAMELABELLAYOUT_ID = LABELLAYOUT2.LABELLAYOUT_ID "
					+ " left outer join CUSTOMERSPERCLUSTER on CUSTOMERSPERCLUSTER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
					+ " left outer join CUSTOMERCLUSTER on CUSTOMERSPERCLUSTER.CLUSTER_ID = CUSTOMERCLUSTER.CLUSTER_ID "
					+ " left outer join CHAIN on CUSTOMER.CHAIN_ID = CHAIN.CHAIN_ID "
					+ " left outer join CUSTOMERINTERNETOPTIONS on CUSTOMER.CUSTOMER_ID = CUSTOMERINTERNETOPTIONS.CUSTOMER_ID "
					+ " left outer join CUSTOMERBILLINGINFO CBI on CUSTOMER.CUSTOMER_ID = CBI.CUSTOMER_ID "
					+ " left outer join PAYMENTTERMS PT on PT.PAYMENTTERMS_ID = CBI.PAYMENTTERMS_ID "
					+ " left outer join MISTURNOVERSEGMENT on CUSTOMER.MISTURNOVERSEGMENT_ID = MISTURNOVERSEGMENT.MISTURNOVERSEGMENT_ID "
					+ " left outer join PLANTDEPARTMENT PD on CUSTOMER.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID "
					+ " left outer join NATIONALACCOUNT on CUSTOMER.NATIONALACCOUNT_ID = NATIONALACCOUNT.NATIONALACCOUNT_ID "
					+ " left outer join CUSTOMERRANKING on CUSTOMER.CUSTOMERRANKING_ID = CUSTOMERRANKING.CUSTOMERRANKING_ID" + " left outer join STOCKROOM on CUSTOMER.ORDERINGSTOCKROOM_ID = STOCKROOM.STOCKROOM_ID"
					+ ", ADDRESS, BUSINESSUNIT, CUSTOMER A, CUSTOMER B, MARKETSEGMENT, SALESAREA, " + " CURRENCY, LANGUAGES, COMMUNICATIONMETHOD, COUNTRY, FORMLAYOUT DNL, FORMLAYOUT INVL ";

			// These equalities act as inner joins. A customer missing any of these references
			// (visit address, business unit, debtor, master account, market segment, sales area,
			// currency, language, communication method, country, delivery note layout or invoice
			// layout) is left out of the result.
			String sqlWhere = " where ADDRESS.ADDRESS_ID = CUSTOMER.VISITADDRESS_ID and BUSINESSUNIT.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID "
					+ " and A.CUSTOMER_ID = CUSTOMER.DEBTOR_ID and B.CUSTOMER_ID = CUSTOMER.MASTERACCOUNT_ID "
					+ " and MARKETSEGMENT.MARKETSEGMENT_ID = CUSTOMER.MARKETSEGMENT_ID and SALESAREA.SALESAREA_ID = CUSTOMER.SALESAREA_ID "
					+ " and CURRENCY.CURRENCY_ID = CUSTOMER.CURRENCY_ID and LANGUAGES.LANGUAGE_ID = CUSTOMER.LANGUAGE_ID "
					+ " and COMMUNICATIONMETHOD.COMMUNICATIONMETHOD_ID = CUSTOMER.COMMUNICATIONMETHOD_ID " + " and CUSTOMER.COUNTRY_ID = COUNTRY.COUNTRY_ID "
					+ " and CUSTOMER.DELIVERYNOTELAYOUT_ID = DNL.FORMLAYOUT_ID "
					+ " and CUSTOMER.INVOICELAYOUT_ID = INVL.FORMLAYOUT_ID ";

			// A null clause means the criteria add no filter. In that case there is nothing to
			// bind either, which is why the binding below also depends on it.
			if (whereClause != null) {
				sqlWhere += " and " + whereClause;
				// The extra tables are joined only when the generated clause refers to their
				// alias. Otherwise the clause would name a table that is not in the FROM list.
				if (whereClause.indexOf("V_CUSTOMERSPERBUSINESSUNIT.") != -1) {
					sqlTables = sqlTables.concat(", V_CUSTOMERSPERBUSINESSUNIT ");
					sqlWhere = sqlWhere.concat(" and V_CUSTOMERSPERBUSINESSUNIT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}

				// CUSTOMERACTIVITIES is joined twice under separate aliases, so that conditions on
				// one alias do not restrict rows of the other.
				if (whereClause.indexOf("CUSTOMERACTIVITIESI.") != -1) {
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESI ");
					sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}

				if (whereClause.indexOf("CUSTOMERACTIVITIESP.") != -1) {
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESP ");
					sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}
			}

			// Both filters can apply together. Each one only requires some matching
			// WEIGHINGCATEGPERCUSTOMER row, not necessarily the same row.
			if (haveSoilWCateg) {
				sqlWhere = sqlWhere.concat(" and exists (select 1 from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and WCPC.WEIGHTSOILED = 'Y') ");
			}
			if (haveCleanWCateg) {
				sqlWhere = sqlWhere.concat(" and exists (select 1 from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and WCPC.WEIGHTCLEAN = 'Y') ");
			}

			// Ordering by number is also what keeps repeated rows of one customer next to each
			// other for the duplicate check below.
			String sqlStatement = sqlColumns + sqlTables + sqlWhere + " ORDER BY CUSTOMER.CUSTOMERNUMBER";

			stmt = con.prepareStatement(sqlStatement);
			if (whereClause != null) {
				// The binding must match the placeholders produced by getSQLWhere for the same
				// criteria.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list still grows as rows are added.
			dataArray = new ArrayList(rs.getFetchSize());
			long prev_id = -1;
			int idx = 1;
			while (rs.next()) {
				// Each row is read positionally from 1: CUSTOMER_ID is column 1 and CUSTOMERNUMBER
				// column 2. Inserting a column into sqlColumns shifts every later read by one, so
				// the matching getXxx or idx++ must be added at the same place below.
				idx = 1;
				long custId = rs.getLong(idx++);
				// the cluster join can repeat a customer; only its first row is used
				if (prev_id == custId)
					continue;

				prev_id = custId;
				Customer customer = new Customer();

				customer.setID(prev_id);
				customer.setNumber(rs.getLong(idx++));
				customer.setName(rs.getString(idx++));
				customer.setPhoneNo(rs.getString(idx++));
				customer.setLegalName(rs.getString(idx++));
				customer.setFaxNo(rs.getString(idx++));
				customer.setEMail(rs.getString(idx++));
				customer.setDateActive(rs.getDate(idx++));
				customer.setDateInactive(rs.getDate(idx++));
				// Columns read with getString(..).equals("Y") must be non-null. A null throws
				// NullPointerException, which is not caught by this method. Any value other than
				// "Y" maps to false.
				customer.setActive(rs.getString(idx++).equals("Y"));
				customer.setRemark(rs.getString(idx++));
				customer.setSicCode(rs.getString(idx++));
				customer.setSearchName(rs.getString(idx++));
				customer.setLegacyCustomerNumber(rs.getString(idx++));
				customer.setOccupancyFromStockCount(rs.getString(idx++).equals("Y"));
				customer.setDebtor(new Debtor(rs.getLong(idx++)));
				customer.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
				customer.setMasterAccount(new MasterAccount(rs.getLong(idx++)));
				// The MASTERACCOUNT column is read as an int flag, separate from MASTERACCOUNT_ID
				// read just before it.
				customer.setUseMasterAccount(rs.getInt(idx++));

				customer.setMarketSegment(new MarketSegment(rs.getLong(idx++)));
				customer.setSalesArea(new SalesArea(rs.getLong(idx++)));
				customer.setCurrency(new Currency(rs.getLong(idx++)));
				customer.setCountry(new Country(rs.getLong(idx++)));
				customer.setLanguage(new Language(rs.getLong(idx++)));
				customer.setVisitAddress(new Address(rs.getLong(idx++)));
				customer.setMailAddress(new Address(rs.getLong(idx++)));
				customer.setCommunicationMethod(new CommunicationMethod(rs.getLong(idx++)));
				customer.setSoilCount(rs.getString(idx++).equals("Y"));
				customer.setDeliveryNoteLayout(new FormLayout(rs.getLong(idx++)));
				long consigID = rs.getLong(idx++);
				// getLong returns 0 for SQL NULL, so wasNull is what tells an unset consignment
				// layout apart from id 0. The other optional references below use the same check.
				if (rs.wasNull()) {
					customer.setConsignmentNoteLayout(null);
				} else {
					customer.setConsignmentNoteLayout(new FormLayout(consigID));
				}
				customer.setConsignmentNoteLevel(rs.getInt(idx++));
				customer.setInternetOrdering(rs.getString(idx++).equals("Y"));
				customer.setImportOccupancyHHT(rs.getString(idx++).equals("Y"));
				customer.setReturnLinen(rs.getInt(idx++));
				customer.setReturnGarments(rs.getInt(idx++));
				customer.setCodeGarmentsUniquely(rs.getString(idx++).equals("Y"));
				customer.setSystemUserID(rs.getLong(idx++));
				customer.setTimestamp(rs.getTimestamp(idx++));

				// ZIPCODE and CITY come from the visit address, because ADDRESS is joined on
				// VISITADDRESS_ID.
				customer.getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
				customer.getVisitAddress().setCity(rs.getString(idx++));

				customer.getDefaultBU().setCode(rs.getString(idx++));
				// A and B are CUSTOMER rows joined as debtor and master account, so these are
				// their customer numbers.
				customer.getDebtor().setNumber(rs.getLong(idx++));
				customer.getMasterAccount().setNumber(rs.getLong(idx++));

				customer.getMarketSegment().setCode(rs.getString(idx++));
				customer.getSalesArea().setCode(rs.getString(idx++));
				customer.getCurrency().setCode(rs.getString(idx++));
				customer.getLanguage().setCode(rs.getString(idx++));
				customer.getCommunicationMethod().setCode(rs.getString(idx++));

				// FORMLAYOUT is left-joined, so its code is read only when the layout id was
				// present. Otherwise the column is skipped with idx++ to keep the positions
				// aligned.
				if (customer.getConsignmentNoteLayout() != null) {
					customer.getConsignmentNoteLayout().setCode(rs.getString(idx++));
				} else
					idx++;
				customer.getCountry().setCode(rs.getString(idx++));
				customer.getDeliveryNoteLayout().setCode(rs.getString(idx++));

				customer.setLockerManagement(rs.getString(idx++).equals("Y"));
				customer.setUsesGarmentDispenser(rs.getString(idx++).equals("Y"));
				customer.setSwingSuitDelivery(rs.getString(idx++).equals("Y"));
				customer.setGarmentRentSpecification(rs.getInt(idx++));
				customer.setChargeRepairs(rs.getInt(idx++));
				customer.setDaysNoPrepCharge((short) rs.getInt(idx++));
				customer.setDaysSpecialGrade((short) rs.getInt(idx++));

				long firstDaysGradeId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setFirstDaysGrade(null);
				} else {
					customer.setFirstDaysGrade(new QualityGrade(firstDaysGradeId));
				}

				long firstIssueGradeId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setFirstIssueGrade(null);
				} else {
					customer.setFirstIssueGrade(new QualityGrade(firstIssueGradeId));
				}

				long qualityGradeId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setQualityGrade(null);
				} else {
					customer.setQualityGrade(new QualityGrade(qualityGradeId));
				}

				long serviceTeamId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setServiceTeam(null);
				} else {
					customer.setServiceTeam(new ServiceTeam(serviceTeamId));
				}

				customer.setStandardQtyDefinition(rs.getInt(idx++));
				customer.setCorrectShortages(rs.getString(idx++).equals("Y"));
				customer.setCorrectOverDeliveries(rs.getString(idx++).equals("Y"));

				if (customer.getFirstDaysGrade() != null) {
					customer.getFirstDaysGrade().setCode(rs.getString(idx++));
				} else
					idx++;

				if (customer.getFirstIssueGrade() != null) {
					customer.getFirstIssueGrade().setCode(rs.getString(idx++));
				} else
					idx++;

				if (customer.getQualityGrade() != null) {
					customer.getQualityGrade().setCode(rs.getString(idx++));
				} else
					idx++;

				if (customer.getServiceTeam() != null) {
					customer.getServiceTeam().setCode(rs.getString(idx++));
				} else
					idx++;

				customer.setInvoiceLayout(new FormLayout(rs.getLong(idx++)));
				customer.getInvoiceLayout().setCode(rs.getString(idx++));

				customer.setInvoiceCopies(rs.getInt(idx++));
				customer.setMinimumInvoiceAmount(rs.getDouble(idx++));
				customer.setTaxable(rs.getString(idx++).equals("Y"));
				customer.setPaymentMethod(rs.getInt(idx++));
				customer.setPaymentType(rs.getInt(idx++));
				long states_id = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setStates(null);
					// The name column follows its id, so it must be skipped when the id is NULL.
					idx++; //STATES.NAME
				} else {
					customer.setStates(new States(states_id));
					customer.getStates().setName(rs.getString(idx++));
				}
				long county_id = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setCountyTaxAuthority(null);
					idx++; //COUNTY.NAME
				} else {
					customer.setCountyTaxAuthority(new CityCounty(county_id));
					customer.getCountyTaxAuthority().setName(rs.getString(idx++));
				}
				long city_id = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setCityTaxAuthority(null);
					idx++; //CITY.NAME
				} else {
					customer.setCityTaxAuthority(new CityCounty(city_id));
					customer.getCityTaxAuthority().setName(rs.getString(idx++));
				}

				customer.setMarkingGarment(rs.getString(idx++));
				customer.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
				customer.getVisitAddress().setState(rs.getString(idx++));
				customer.getVisitAddress().setStreet(rs.getString(idx++));
				customer.getVisitAddress().setStreet2(rs.getString(idx++));

				long codeLabelLayoutId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setCodeLabelLayout(null);
				} else {
					customer.setCodeLabelLayout(new LabelLayout(codeLabelLayoutId));
				}

				long nameLabelLayoutId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setNameLabelLayout(null);
				} else {
					customer.setNameLabelLayout(new LabelLayout(nameLabelLayoutId));
				}

				customer.setAllowPrepChargePerTemplate(rs.getString(idx++).equals("Y"));
				customer.setEmblemSpecification(rs.getInt(idx++));
				if (customer.getCodeLabelLayout() != null) {
					customer.getCodeLabelLayout().setDescription(rs.getString(idx++));
				} else
					idx++;

				if (customer.getNameLabelLayout() != null) {
					customer.getNameLabelLayout().setDescription(rs.getString(idx++));
				} else
					idx++;

				customer.setAllowNegativeStockCount(rs.getString(idx++).equals("Y"));
				customer.setOutScanSort(rs.getInt(idx++));
				customer.setChargeWashFirstIssue(rs.getString(idx++).equals("Y"));
				customer.setAllowAutomaticSales(rs.getString(idx++).equals("Y"));
				customer.setCustomerRelated(rs.getInt(idx++));
				customer.setChargeResidualValue(rs.getString(idx++).equals("Y"));

				// With no cluster, the CASE column that follows is skipped. The CASE gives the
				// cluster code only when the customer belongs to exactly one cluster, null for
				// none, and '<multiple>' for more than one.
				long invoiceClusterId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setInvoiceCluster(null);
					idx++;
				} else {
					Cluster clust = new Cluster(invoiceClusterId);
					clust.setCode(rs.getString(idx++));

					CustomersPerCluster cpc = new CustomersPerCluster();
					cpc.setCluster(clust);

					// The list always holds one entry, even for a customer in several clusters;
					// the code may then be '<multiple>'.
					ArrayList all = new ArrayList();
					all.add(cpc);
					customer.setAllCustomersPerCluster(all);
				}

				customer.setRentPeriod(rs.getInt(idx++));
				customer.setSplitInvoices(rs.getInt(idx++));
				customer.setVatNumber(rs.getString(idx++));

				long chainId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setChain(null);
					idx++;
				} else {
					customer.setChain(new Chain(chainId));
					customer.getChain().setCode(rs.getString(idx++));
				}

				customer.setGarmentInsurance(rs.getInt(idx++));

				long invoiceAddressId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setInvoiceAddress(null);
				} else {
					customer.setInvoiceAddress(new Address(invoiceAddressId));
				}

				customer.setIlnNumber(rs.getLong(idx++));
				customer.setUsesBundles(rs.getString(idx++).equals("Y"));
				customer.setExtraname1(rs.getString(idx++));
				customer.setExtraname2(rs.getString(idx++));
				customer.setScansOnDeliveryNote(rs.getInt(idx++));
				customer.setAssociationType(rs.getInt(idx++));
				customer.setDirectInvDeliveries(rs.getString(idx++).equals("Y"));
				customer.setDirectInvCleanWeights(rs.getString(idx++).equals("Y"));
				customer.setDirectInvSoilWeights(rs.getString(idx++).equals("Y"));
				customer.setDirectInvMinimumAmount(rs.getDouble(idx++));
				customer.setUseCoverPage(rs.getString(idx++).equals("Y"));

				CustomerInternetOptions cio = new CustomerInternetOptions();
				cio.setID(customer.getID());

				// CUSTOMERINTERNETOPTIONS is left-joined, so these flags may be null. A missing
				// options row gives all of them false.
				String hlp = "";
				hlp = rs.getString(idx++);
				cio.setOrderSalesItems(hlp != null ? hlp.equals("Y") : false);
				hlp = rs.getString(idx++);
				cio.setOrderGarments(hlp != null ? hlp.equals("Y") : false);
				hlp = rs.getString(idx++);
				cio.setOrderLinen(hlp != null ? hlp.equals("Y") : false);
				hlp = rs.getString(idx++);
				cio.setMaintainStockLevels(hlp != null ? hlp.equals("Y") : false);
				hlp = rs.getString(idx++);
				cio.setMaintainStdDeliv(hlp != null ? hlp.equals("Y") : false);

				customer.setCustomerInternetOptions(cio);

				customer.setBulkDelivery(rs.getString(idx++).equals("Y"));
				customer.setOwnedContainer(rs.getInt(idx++));
				customer.setEdiMethod(rs.getInt(idx++));
				// B.EDIMETHOD and the aliased OWNEDCONTAINER columns belong to the master account
				// and the debtor, not to this customer.
				customer.getMasterAccount().setEdiMethod(rs.getInt(idx++));
				customer.setDelnoteForBulkputupItems(rs.getInt(idx++));
				customer.getMasterAccount().setOwnedContainer(rs.getInt(idx++));
				customer.getDebtor().setOwnedContainer(rs.getInt(idx++));
				customer.setInsurancePriceType(rs.getInt(idx++));
				customer.setPasserByCustomer(rs.getString(idx++).equals("Y"));
				// Billing info is set on every customer here, so the consolidated-invoice flag and
				// the payment-terms code below are always filled on it.
				customer.setCustomerBillingInfo(new CustomerBillingInfo());

				long misTurnoverSegmentId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setMISTurnoverSegment(null);
					idx++;
				} else {
					customer.setMISTurnoverSegment(new MISTurnoverSegment(misTurnoverSegmentId));
					customer.getMISTurnoverSegment().setCode(rs.getString(idx++));
				}
				customer.setDepositStockAllowed(rs.getString(idx++).equals("Y"));
				customer.setSeasonAutoflagAllowed(rs.getString(idx++).equals("Y"));
				customer.setSignatureRequired(rs.getString(idx++).equals("Y"));
				customer.setWeeklyMinInvAmount(rs.getString(idx++).equals("Y"));
				customer.setOutscanconfirmwearerchng(rs.getString(idx++).equals("Y"));
				customer.setFlatRatedTypeCharge(rs.getString(idx++).equals("Y"));
				customer.setInscanBasedForecast(rs.getString(idx++).equals("Y"));
				customer.setLoadingProgram(rs.getString(idx++));
				customer.setDirectInvSalesNotes(rs.getString(idx++).equals("Y"));
				customer.setDeliveryNoteWithPrices(rs.getString(idx++).equals("Y"));
				customer.setAutoLoadPacking(rs.getString(idx++).equals("Y"));
				customer.setChargePreCharge(rs.getString(idx++).equals("Y"));
				customer.setChargeRestockingFee(rs.getString(idx++).equals("Y"));
				customer.setChargeStockCharge(rs.getString(idx++).equals("Y"));

				long plantDepartmentId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setPlantDepartment(null);
					idx++;
				} else {
					customer.setPlantDepartment(new PlantDepartment(plantDepartmentId));
					customer.getPlantDepartment().setCode(rs.getString(idx++));
				}

				customer.setChargeLossCharge(rs.getString(idx++).equals("Y"));

				long nationalAccountId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setNationalAccount(null);
					idx++;
				} else {
					customer.setNationalAccount(new NationalAccount(nationalAccountId));
					customer.getNationalAccount().setName(rs.getString(idx++));
				}
				customer.setInheritMaPriceList(rs.getString(idx++).equals("Y"));
				customer.setRestrictOnMAProducts(rs.getString(idx++).equals("Y"));
				customer.setChargeRepairCog(rs.getInt(idx++));
				customer.setCompletnessCheckContainer(rs.getString(idx++).equals("Y"));
				customer.setAllocationMethod(rs.getInt(idx++));
				customer.setCOGAllowedOnlyPLPC(rs.getString(idx++).equals("Y"));
				customer.setStandardsBasedOn(rs.getInt(idx++));

				long customerRankingId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setCustomerRanking(null);
					idx++;
				} else {
					customer.setCustomerRanking(new CustomerRanking(customerRankingId));
					customer.getCustomerRanking().setRanking(rs.getString(idx++));
				}
				customer.setCocNumber(rs.getString(idx++));
				customer.setPnNumber(rs.getString(idx++));
				customer.setWearerGarmentsBudget(rs.getString(idx++).equals("Y"));

				// CBI is left-joined, so a customer without billing info reads as not
				// consolidated.
				String isConsolidatedInv = rs.getString(idx++);
				if (rs.wasNull()) {
					customer.getCustomerBillingInfo().setConsolidatedInvoice(false);
				} else {
					customer.getCustomerBillingInfo().setConsolidatedInvoice(isConsolidatedInv.equals("Y"));
				}

				customer.setAllowOtherContracts(rs.getString(idx++).equals("Y"));
				customer.setAllowOtherPriceLists(rs.getString(idx++).equals("Y"));
				customer.setMasterAccountRelation(rs.getInt(idx++));
				customer.setPriceConcernCode(rs.getString(idx++));
				customer.setInvoiceCouplingCode(rs.getString(idx++));
				customer.setSuppressPrintDelNote(rs.getString(idx++).equals("Y"));
				customer.setSuppressPrintDelNoteBatch(rs.getString(idx++).equals("Y"));

				// The chain name is read before the check so that the column is consumed whether
				// or not a chain exists.
				String chainName = rs.getString(idx++);
				if (customer.getChain() != null) {
					customer.getChain().setName(chainName);
				}

				String nationalAccountCode = rs.getString(idx++);
				if (customer.getNationalAccount() != null) {
					customer.getNationalAccount().setCode(nationalAccountCode);
				}

				customer.setCustomerType(rs.getInt(idx++));
				long orderingStockRoom_id = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setOrderingStockRoom(null);
					// Code and name both follow the stock room id, so both are skipped when it is
					// NULL.
					idx++; // STOCKROOM.CODE
					idx++; // STOCKROOM.NAME
				} else {
					customer.setOrderingStockRoom(new StockRoom(orderingStockRoom_id));
					customer.getOrderingStockRoom().setCode(rs.getString(idx++));
					customer.getOrderingStockRoom().setName(rs.getString(idx++));
				}

				// Sold-to and bill-to are kept only when the company short name matches the MAL
				// code, ignoring case. Otherwise both columns are skipped.
				if (CustomerCode.MAL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
					customer.setSoldToCustomer(rs.getString(idx++));
					customer.setBillToCustomer(rs.getString(idx++));
				} else {
					idx++;
					idx++;
				}
				// This setting is read once per call, before the query runs. With it off, the
				// column is selected but ignored.
				if (hasMinInvoiceAmntToBeReached) {
					customer.setMinInvoiceAmountToBeReached(rs.getDouble(idx++));
				} else
					idx++;

				// When hasInvoicePerActivity() is false, the column is skipped. When it is true,
				// the value must be non-null.
				if (hasInvoicePerActivity()) {
					customer.setSplitInvoicesPerActivity(rs.getString(idx++).equalsIgnoreCase("Y"));
				} else
					idx++;

				customer.setContractPeriod(rs.getInt(idx++));
				customer.setProlongationPeriod(rs.getInt(idx++));
				customer.setCancelAdvancePeriod(rs.getInt(idx++));

				// Always true, because billing info is set for every row above. PT.CODE is
				// therefore always read here, and it may be null because PAYMENTTERMS is
				// left-joined.
				if (customer.getCustomerBillingInfo() != null) {
					customer.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms());
					customer.getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(idx++));
				}
				customer.setTaxExemptCode(rs.getString(idx++));
				customer.setContractUsage(rs.getInt(idx++));
				customer.setInOutscanConfirmDept("Y".equalsIgnoreCase(rs.getString(idx++)));
				customer.setDirectInvAllServices("Y".equalsIgnoreCase(rs.getString(idx++)));

				// A NULL percentage is stored as -999.00 so it can be told apart from a real 0.
				double intCalc = rs.getDouble(idx++);
				if (rs.wasNull()) {
					customer.setInternalCalcPercentageLog(-999.00);
				} else {
					customer.setInternalCalcPercentageLog(intCalc);
				}

				intCalc = rs.getDouble(idx++);
				if (rs.wasNull()) {
					customer.setInternalCalcPercentageCog(-999.00);
				} else {
					customer.setInternalCalcPercentageCog(intCalc);
				}

				customer.setPrintLoadOptimizerDocument(rs.getByte(idx++));

				// TARGETACCOUNT is used only when isAMM() is true. Otherwise the column is
				// skipped.
				if (this.isAMM()) {
					customer.setTargetAccount("Y".equalsIgnoreCase(rs.getString(idx++)));
				} else
					idx++;
				customer.setAllowChargeReturnRent(rs.getByte(idx++));
				customer.setReturnRentWeeks(rs.getInt(idx++));
				customer.setAllowChargeMinRent(rs.getByte(idx++));
				customer.setMinRentWeeks(rs.getInt(idx++));
				customer.setShowReasonCodeOutscan("Y".equalsIgnoreCase(rs.getString(idx++)));

				dataArray.add(customer);
			}
		} catch (IllegalArgumentException | SQLException e) {
			ExceptionHandlerServer.handle(e);
			return dataArray;
		} finally {
			// Only the result set and statement are closed. The connection belongs to the caller's
			// transaction.
			DbUtils.close(rs, stmt);
		}

		return dataArray;
	}

    @SuppressWarnings("rawtypes")
    public ArrayList getInUseByCustomerCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        ArrayList dataArray = new ArrayList();           
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // deal with extra prepare for filtering on Customer Cluster
            SelectionCriteria.ConditionObject co =  sc.getConditionForField("customercluster");
            long filterForCluster = -1;
            boolean isCustomerCluster = false;
            if (co != null) {
                isCustomerCluster = true;
                // The condition value must be a Long. Any other type throws ClassCastException,
                // and a null value throws NullPointerException; neither is caught below.
                filterForCluster = (Long) co.value;
                // The cluster condition is removed from the criteria before the WHERE text is
                // built, so it is bound once, as the last parameter. This changes the caller's
                // criteria object.
                sc.removeCondition(co);
            }

            String whereClause = getSQLWhere(sc);
            String sqlColumns = "select distinct CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER,  CUSTOMER.NAME, CUSTOMER.DATEACTIVE, CUSTOMER.DATEINACTIVE, CUSTOMER.ACTIVE, CUSTOMER.SYSTEMUSER_ID, CUSTOMER.TIMESTAMP";
            String sqlTables = " from CUSTOMER ";
            String sqlWhere = "";
            if (whereClause != null) {
                sqlWhere = " where " + whereClause;
                // A joined table is added only when the generated WHERE text names its alias.
                // Otherwise the query would produce a cross product.
                if (whereClause.indexOf("V_CUSTOMERSPERBUSINESSUNIT.") != -1) {
                    sqlTables = sqlTables.concat(", V_CUSTOMERSPERBUSINESSUNIT ");
                    sqlWhere = sqlWhere.concat(" and V_CUSTOMERSPERBUSINESSUNIT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
                }
                if (whereClause.indexOf("CUSTOMERACTIVITIESI.") != -1) {
                    sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESI ");
                    sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
                }
                if (whereClause.indexOf("CUSTOMERACTIVITIESP.") != -1) {
                    sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESP ");
                    sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
                }
            }
            if (isCustomerCluster) {
                // With no criteria there is no WHERE yet, so the cluster filter has to open it.
                sqlWhere = sqlWhere.concat(whereClause != null ? " AND " : " WHERE ");
                sqlWhere = sqlWhere.concat(" CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERSPERCLUSTER CPC WHERE  CPC.CLUSTER_ID = ?) ");
            }
            
            String sqlStatement = sqlColumns + sqlTables + sqlWhere + " ORDER BY CUSTOMER.CUSTOMERNUMBER";
            
            stmt = con.prepareStatement(sqlStatement);           
           
            int index = 1;
            if (whereClause != null) {
                doBindVariables(stmt, sc);
                // The cluster parameter follows all criteria parameters. With three conditions,
                // for example, it binds at position 4.
                index = sc.getNoConditions() + 1;
            }
            // if filtered on customer cluster, bind the filter-value for the customercluster
            if (isCustomerCluster) {
                stmt.setLong(index++, filterForCluster);
            }
            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity. A value of 0 still works.
            dataArray = new ArrayList(rs.getFetchSize());
            // Only a row whose ID matches the previous row is skipped. This relies on the ordering
            // by customer number keeping each customer's rows adjacent.
            long prev_id = -1;
            while (rs.next()) {
                if (prev_id == rs.getLong(1)) {
                    continue;
                }
                prev_id = rs.getLong(1);
                Customer customer = new Customer();
                customer.setID(prev_id);
                customer.setNumber(rs.getLong(2));
                customer.setName(rs.getString(3));
                customer.setDateActive(rs.getDate(4));
                customer.setDateInactive(rs.getDate(5));
                // ACTIVE must not be null. Only "Y" maps to true.
                customer.setActive(rs.getString(6).equals("Y"));
                customer.setSystemUserID(rs.getLong(7));
                customer.setTimestamp(rs.getTimestamp(8));
                dataArray.add(customer);
            }
        } catch (IllegalArgumentException | SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dataArray;
    }

    /*
    Verify if customer is processed by business unit
     */
    @Override
    public boolean isCustomerProcessedByBusinessUnit(Transaction trans, long customerID, long businessUnitID) throws ServerArchipelException {
        // Only the process business unit is checked; the invoice unit is ignored.
        return isCustomerProcessedOrInvoicedByBU(trans, customerID, businessUnitID, true, false);
    }

    @Override
    public boolean isCustomerProcessedOrInvoicedByBU(Transaction trans, long customerID, long businessUnitID, boolean processed, boolean invoiced) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Parameters are bound in the same order the clauses are appended. With both flags
            // false, any activity of the customer counts. With both true, one activity row must
            // have the unit as both its process and its invoice unit.
            String sqlStatement = "select COUNT(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ?";
            if (processed) {
                sqlStatement += " and PROCESSBUSINESSUNIT_ID = ?";
            }
            if (invoiced) {
                sqlStatement += " and INVOICEBUSINESSUNIT_ID = ?";
            }
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, customerID);
            if (processed) {
                stmt.setLong(i++, businessUnitID);
            }
            if (invoiced) {
                stmt.setLong(i++, businessUnitID);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
            return false;
        } catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
            	ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public Language getCustomerLanguage(Transaction trans, long customerNumber) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Language lang = null;
        try {
            // The lookup is by customer number, not by ID. If no customer matches, the result is
            // null. A NULL language_id reads as 0 through getLong, giving Language(0).
            String sqlStatement = "select language_id from CUSTOMER where CUSTOMERNUMBER = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerNumber);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long langID = rs.getLong(1);
                lang = new Language(langID);
                pdLanguage.loadInfo(trans, lang);
            }
            return lang;
        } catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
            return lang;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
            	ExceptionHandlerServer.handle(ex);
            }
        }

    }

    @Override
    public boolean isCustomerProcessedOrInvoicedByBUPerUserGroup(Transaction trans, long customerID, long businessUnitID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "";
            // A business unit ID of zero or less means any business unit of the session user's
            // group. A positive ID must itself belong to that group.
            if (businessUnitID <= 0) {
                // The inner join with customeractivities means a customer with no activity rows
                // yields false, even when its default business unit matches.
                sqlStatement = "SELECT 1 \n"
                        + "FROM customeractivities ca, customer c \n"
                        + "WHERE c.customer_id = ca.customer_id \n"
                        + "      AND c.customer_id = ? \n"
                        + "      AND \n"
                        + "      ( c.defaultbusinessunit_id IN (SELECT buug.businessunit_id FROM businessunitsperusergroup buug WHERE buug.usergroup_id = ?) \n"
                        + "       OR \n"
                        + "       ca.processbusinessunit_id IN (SELECT buug.businessunit_id FROM businessunitsperusergroup buug WHERE buug.usergroup_id = ?) \n"
                        + "       OR \n"
                        + "       ca.invoicebusinessunit_id IN (SELECT buug.businessunit_id FROM businessunitsperusergroup buug WHERE buug.usergroup_id = ?) \n"
                        + "      ) \n";
            } else {

                sqlStatement = "SELECT 1 \n"
                        + "FROM customeractivities ca, customer c \n"
                        + "WHERE c.customer_id = ca.customer_id \n"
                        + "      AND c.customer_id = ? \n"
                        + "      AND (c.defaultbusinessunit_id = ? OR ca.processbusinessunit_id = ? OR ca.invoicebusinessunit_id = ?) \n"
                        + "      AND EXISTS (SELECT 1 FROM businessunitsperusergroup buug WHERE buug.businessunit_id = ? AND buug.usergroup_id = ?) \n";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (businessUnitID <= 0) {
                stmt.setLong(idx++, customerID);
                stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
                // The group ID is bound three times, once for each subquery, in text order.
                stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
                stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
            } else {
                stmt.setLong(idx++, customerID);
                stmt.setLong(idx++, businessUnitID);
                stmt.setLong(idx++, businessUnitID);
                stmt.setLong(idx++, businessUnitID);
                // The business unit is bound four times: three times in the OR and once in the
                // EXISTS check.
                stmt.setLong(idx++, businessUnitID);
                stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
            return false;
        } catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
            	ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public Customer getMinInvCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException {
        // Flags in order: min, not processed, invoiced unit, not debtors only, no default BU,
        // active only, not consolidated only. This overload leaves defaultOrInvoicedBU false.
        return getMinMaxCustomer(trans, true, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, filterForNullCluster, null);
    }

    @Override
    public Customer getMaxInvCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException {
        // Same flags as the min variant, except min is false.
        return getMinMaxCustomer(trans, false, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, filterForNullCluster, null);
    }

    @Override
    public Customer getMinInvConsolidatedCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
        // Here the debtors-only, consolidated-only and defaultOrInvoicedBU flags are true, and
        // there is no null-cluster filter.
        return getMinMaxCustomer(trans, true, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, false, true, null);
    }

    @Override
    public Customer getMaxInvConsolidatedCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
        return getMinMaxCustomer(trans, false, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, false, true, null);
    }

    public Customer getMinInvConsolidatedCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException {
        return getMinMaxCustomer(trans, true, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null);
    }

    public Customer getMaxInvConsolidatedCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException {
        return getMinMaxCustomer(trans, false, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null);
    }

    @Override
    public Customer getMinInvCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
        return getMinMaxCustomer(trans, true, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, false, null);
    }

    @Override
    public Customer getMaxInvCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
        return getMinMaxCustomer(trans, false, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, false, null);
    }

    @Override
    public Customer getMinInvConsolidatedCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA) throws ServerArchipelException {
        return getMinMaxCustomer(trans, true, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null, filterInvBUOrNotCA);
    }

    @Override
    public Customer getMaxInvConsolidatedCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA) throws ServerArchipelException {
        return getMinMaxCustomer(trans, false, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null, filterInvBUOrNotCA);
    }

    /**
     * Each overload passes false for the one extra flag it lacks, then hands off to the next
     * longer overload.
     */
    public Customer getMinMaxCustomer(Transaction trans, boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id,
            boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, SelectionCriteria sc) throws ServerArchipelException {
        return getMinMaxCustomer(trans, min, processedbusinessunit, invoicedbusinessunit, businessunit_id, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID, onlyConsolidatedInvoice, filterForNullCluster, false, sc);
    }

    public Customer getMinMaxCustomer(Transaction trans, boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id,
            boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU, SelectionCriteria sc) throws ServerArchipelException {
        return getMinMaxCustomer(trans, min, processedbusinessunit, invoicedbusinessunit, businessunit_id, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID, onlyConsolidatedInvoice, filterForNullCluster, defaultOrInvoicedBU, sc, false);
    }

    @Override
    public Customer getMinMaxCustomer(Transaction trans, boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id,
            boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU, SelectionCriteria sc, boolean filterInvBUOrNotCA) throws ServerArchipelException {
        // The trailing null is passed through unchanged.
        return getMinMaxCustomer(trans, min, processedbusinessunit, invoicedbusinessunit, businessunit_id, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID, onlyConsolidatedInvoice, filterForNullCluster, defaultOrInvoicedBU, sc, filterInvBUOrNotCA, null);
    }

    public Customer getMinMaxCustomer(Transaction trans, boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU, SelectionCriteria sc, boolean filterInvBUOrNotCA, ArrayList allowedGarmentInsurances) throws ServerArchipelException {
        Connection con = trans.getConnection();
        SelectionCriteria.ConditionObject co = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // When both default and processed business unit are asked for, one OR clause replaces the
        // two separate clauses: the default unit, or an activity processed by it.
        // defaultOrInvoicedBU plays the same role for invoiced units.
        boolean defaultOrProcessedBU = defaultBU && processedbusinessunit;

        try {
            // The outer query fetches the customer whose number equals the min or max found by the
            // inner query built below. It also fetches that customer's residential settings id,
            // which is null when there is no settings row. For example, with min and onlyDebtors
            // the text ends in "where CUSTOMERNUMBER = (select min(CUSTOMER.CUSTOMERNUMBER) from
            // CUSTOMER  where CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID )".
            String sqlStatement = "select CUSTOMER.CUSTOMER_ID, "
                    + " (select CRS.CUSTOMER_ID from CustomerResidentialSettings CRS where   CRS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) from CUSTOMER where CUSTOMERNUMBER = ";
            String sqlAddit = "";
            if (min) {
                sqlAddit = "select min(CUSTOMER.CUSTOMERNUMBER) ";
            } else {
                sqlAddit = "select max(CUSTOMER.CUSTOMERNUMBER) ";
            }
            String sqlTables = "from CUSTOMER ";
            String sqlWhere = null;
            if (onlyDebtors) {
                sqlWhere = " where CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID ";
            }
            if (onlyActive) {
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                // The date is bound to today's server time. Because of "between", both DATEACTIVE
                // and DATEINACTIVE are inclusive, and a null bound matches nothing.
                sqlWhere += " CUSTOMER.ACTIVE = 'Y' and ? between CUSTOMER.DATEACTIVE and CUSTOMER.DATEINACTIVE ";
            }
            if (defaultBU && !defaultOrInvoicedBU && !defaultOrProcessedBU) {
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                sqlWhere += " CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? ";
            }
            if (invoicedbusinessunit && !defaultOrInvoicedBU) {
                // Joining CUSTOMERACTIVITIES can repeat a customer once per activity, which does
                // not change the min or max. The indexOf check keeps the table from being listed
                // twice when both the invoiced and processed filters apply.
                if (sqlTables.indexOf(", CUSTOMERACTIVITIES ") == -1) {
                    sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES ");
                }
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                sqlWhere = sqlWhere.concat(" CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? ");
            }
            if (defaultOrInvoicedBU) {
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                sqlWhere = sqlWhere.concat(" ((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?) or exists "
                        + "(    select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where    iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and iac.INVOICEBUSINESSUNIT_ID = ?)) ");
            }
            if (processedbusinessunit && !defaultOrProcessedBU) {
                if (sqlTables.indexOf(", CUSTOMERACTIVITIES ") == -1) {
                    sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES ");
                }
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                sqlWhere = sqlWhere.concat(" CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? ");
            }
            if (defaultOrProcessedBU) {
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                sqlWhere = sqlWhere.concat(" ((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?) or exists "
                        + "(    select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where    iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and iac.PROCESSBUSINESSUNIT_ID = ?)) ");
            }
            if (onlyConsolidatedInvoice) {
                sqlTables = sqlTables.concat(", CUSTOMERBILLINGINFO ");
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                sqlWhere = sqlWhere.concat(" CUSTOMERBILLINGINFO.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMERBILLINGINFO.CONSOLIDATEDINVOICE = 'Y' ");
            }
            // -1 means no frequency filter. The id is written into the SQL text rather than bound,
            // so it takes no parameter slot below.
            if (invoiceFrequencyID != -1) { // INVOICEFREQUENCY FILTER
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                boolean hasInvoicePerActivity = AppServer.getInstance().hasModule("INVOICEPERACTIVITY");
                // With the INVOICEPERACTIVITY module, customers that split invoices per activity
                // are matched on the frequency of any of their activities rather than their own.
                if (hasInvoicePerActivity) {
                    sqlWhere = sqlWhere.concat("  ( (CUSTOMER.SPLITINVOICESPERACTIVITY = 'N' AND CUSTOMER.INVOICEFREQUENCY_ID = " + invoiceFrequencyID + ") \n "
                            + "  OR \n"
                            + "   (CUSTOMER.SPLITINVOICESPERACTIVITY = 'Y' AND EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES \n"
                            + "                                         WHERE CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID \n"
                            + "                                         AND CUSTOMERACTIVITIES.INVOICEFREQUENCY_ID = " + invoiceFrequencyID + ")) "
                            + " ) ");
                } else {
                    sqlWhere = sqlWhere.concat(" CUSTOMER.INVOICEFREQUENCY_ID = " + invoiceFrequencyID + " ");
                }
            }
            if (filterForNullCluster) {
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                // nvl makes a null cluster count as 0, so customers with no cluster and customers
                // with cluster 0 both match.
                sqlWhere = sqlWhere.concat(" nvl(CUSTOMER.CLUSTER_ID, 0) = 0");
            }
            if (filterInvBUOrNotCA) {
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                // This matches customers of the default unit that have no activities at all, or
                // any customer with an activity invoiced by the unit. Both "?" take
                // businessunit_id.
                sqlWhere = sqlWhere.concat(" ((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? and not exists( select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where \n" +
                        "    iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) ) " +
                        " or exists (select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where    iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and iac.INVOICEBUSINESSUNIT_ID = ?)) ");
            }
            // Insurance values are taken to lie in 0 to 7. An empty list, or one with eight or
            // more values, adds no filter. One value uses "=", seven use "<>" against the one
            // value left out, and two to six use IN.
            if (allowedGarmentInsurances != null && allowedGarmentInsurances.size() > 0 && allowedGarmentInsurances.size() < 8) {
                if (allowedGarmentInsurances.size() == 1) {
                    sqlWhere += " and CUSTOMER.GARMENTINSURANCE = ? ";
                } else if (allowedGarmentInsurances.size() == 7) {
                    sqlWhere += " and CUSTOMER.GARMENTINSURANCE <> ? ";
                } else {
                    // This writes one placeholder per value. Three values give "IN (?, ?, ?)": the
                    // loop writes two "?, " and the last "?) " closes the list.
                    sqlWhere += " and CUSTOMER.GARMENTINSURANCE IN (";
                    StringBuilder result = new StringBuilder(sqlWhere);
                    for (int i = 0; i < allowedGarmentInsurances.size() - 1; i++) {
                        ABSUtil.concatenateStringsToStringBuilder(result, new String[]{"?, "});
                    }
                    sqlWhere = result.toString();
                    sqlWhere += "?) ";
                }
            }

            String sqlAdditionalWhere = getSQLWhere(sc);

            // The criteria text may come back as the literal string "null", which is treated the
            // same as no criteria.
            if (sqlAdditionalWhere != null && !sqlAdditionalWhere.equals("null")) {
                sqlWhere = sqlWhere.concat(" AND " + sqlAdditionalWhere);
            }

            if (sqlWhere != null) {
                sqlStatement += "(" + sqlAddit + sqlTables + sqlWhere + ")";
            } else {
                sqlStatement += "(" + sqlAddit + sqlTables + ")";
            }
            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound in the same order the clauses were appended above. A new clause
            // with a "?" must be bound at the matching position here, before the garment insurance
            // values and the selection criteria. For example, onlyActive with defaultBU and
            // processedbusinessunit binds the date at 1 and the business unit at 2 and 3.
            int i = 1;
            if (onlyActive) {
                stmt.setDate(i++, new java.sql.Date(System.currentTimeMillis()));
            }
            if (defaultBU && !defaultOrInvoicedBU && !defaultOrProcessedBU) {
                stmt.setLong(i++, businessunit_id);
            }
            if (invoicedbusinessunit && !defaultOrInvoicedBU) {
                stmt.setLong(i++, businessunit_id);
            }
            if (defaultOrInvoicedBU) {
                stmt.setLong(i++, businessunit_id);
                stmt.setLong(i++, businessunit_id);
            }
            if (processedbusinessunit && !defaultOrProcessedBU) {
                stmt.setLong(i++, businessunit_id);
            }
            if (defaultOrProcessedBU) {
                stmt.setLong(i++, businessunit_id);
                stmt.setLong(i++, businessunit_id);
            }
            if (filterInvBUOrNotCA) {
                stmt.setLong(i++, businessunit_id);
                stmt.setLong(i++, businessunit_id);
            }

            if (allowedGarmentInsurances != null && allowedGarmentInsurances.size() > 0 && allowedGarmentInsurances.size() < 8) {
                // The checks run from 0 upward and bind the first value missing from the list. For
                // example, a list holding 0, 1, 2, 4, 5, 6 and 7 binds 3. contains only matches if
                // the elements are Integer, since the int literals box to Integer.
                if (allowedGarmentInsurances.size() == 7) {
                    // bind the single insurance value that is not allowed
                    if (!allowedGarmentInsurances.contains(0)) {
                        stmt.setInt(i++, 0);
                    } else if (!allowedGarmentInsurances.contains(1)) {
                        stmt.setInt(i++, 1);
                    } else if (!allowedGarmentInsurances.contains(2)) {
                        stmt.setInt(i++, 2);
                    } else if (!allowedGarmentInsurances.contains(3)) {
                        stmt.setInt(i++, 3);
                    } else if (!allowedGarmentInsurances.contains(4)) {
                        stmt.setInt(i++, 4);
                    } else if (!allowedGarmentInsurances.contains(5)) {
                        stmt.setInt(i++, 5);
                    } else if (!allowedGarmentInsurances.contains(6)) {
                        stmt.setInt(i++, 6);
                    } else if (!allowedGarmentInsurances.contains(7)) {
                        stmt.setInt(i++, 7);
                    }
                } else {
                    Iterator it = allowedGarmentInsurances.iterator();
                    while (it.hasNext()) {
                        Object obj = it.next();
                        // Each element is cast to int, so the list must hold Integer values.
                        // Values are bound in iteration order, one per placeholder written above.
                        stmt.setInt(i++, (int) obj);
                    }
                }
            }

            // The selection criteria variables are bound last, starting at the next free position
            // i.
            doBindVariables(i, stmt, sc);

            rs = stmt.executeQuery();
            // Only the first row is read. If several customers share the min or max number, which
            // one comes first is up to the database.
            if (rs.next()) { // daca are date in cursor

                long id = rs.getLong(1);
                Customer cust = new Customer(id);
                long crsID = rs.getLong(2);
                // A null settings id becomes -1, and only a positive id attaches a
                // CustomerResidentialSettings.
                if (rs.wasNull()) {
                    crsID = -1;
                }
                loadInfo(trans, cust);
                if (crsID > 0) {
                    cust.setCustomerResidentialSettings(new CustomerResidentialSettings(crsID));
                }
                return cust;
            } else {
                // A missing customer raises this inside the try, so it goes through the same
                // handler as SQL errors. If the handler returns, the method returns null.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (SQLException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

    @Override
    public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
                                           long businessunit_id, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException {
        return getMinCustomer(processedbusinessunit, invoicedbusinessunit, businessunit_id, defaultBU, sc, null);
    }

    @Override
    public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
                                           long businessunit_id, boolean defaultBU, SelectionCriteria sc, ArrayList allowedGarmentInsurances) throws ServerArchipelException {
        Transaction trans = null;
        try {
            // The transaction is released in finally whether the lookup returns or throws. The
            // other filters are passed as false, and -1 means no invoice frequency filter.
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return getMinMaxCustomer(trans, true, processedbusinessunit, invoicedbusinessunit, businessunit_id, false, defaultBU, false, -1, false, false, false, sc, false, allowedGarmentInsurances);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    @Override
    public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
                                           long businessunit_id, boolean defaultBU, boolean onlyActive) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return getMinMaxCustomer(trans, true, processedbusinessunit, invoicedbusinessunit,
                    businessunit_id, false, defaultBU, onlyActive, -1, false, false, null);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    @Override
    public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
                                           long businessunit_id, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException {
        return getMaxCustomer(processedbusinessunit, invoicedbusinessunit, businessunit_id, defaultBU, sc, null);
    }

    @Override
    public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
                                           long businessunit_id, boolean defaultBU, SelectionCriteria sc, ArrayList allowedGarmentInsurances) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return getMinMaxCustomer(trans, false, processedbusinessunit, invoicedbusinessunit, businessunit_id, false, defaultBU, false, -1, false, false, false, sc, false, allowedGarmentInsurances);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    @Override
    public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
                                           long businessunit_id, boolean defaultBU, boolean onlyActive) throws ServerArchipelException {

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return getMinMaxCustomer(trans, false, processedbusinessunit, invoicedbusinessunit,
                    businessunit_id, false, defaultBU, onlyActive, -1, false, false, null);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public Customer findByInternetLoginInfo(String userName, String password) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return findByInternetLoginInfo(trans, userName, password);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Finds the customer by internet login name and password and loads its internet options.
     */
    public Customer findByInternetLoginInfo(Transaction trans, String userName, String password) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select CUSTOMER_ID from CUSTOMERINTERNETOPTIONS where LOGINNAME = ? and PASSWORD = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, userName);
            // The PASSWORD column is compared in encrypted form, so the plain password is
            // encrypted before binding.
            stmt.setString(2, ABSCripto.encryptPassword(password));

            rs = stmt.executeQuery();
            if (rs.next()) {
                Customer cust = new Customer(rs.getLong(1));
                loadInfo(trans, cust);
                // The internet options share the customer's id. The id is set before load so the
                // delegate reads the matching row.
                CustomerInternetOptions cio = new CustomerInternetOptions();
                cio.setID(cust.getID());
                cust.setCustomerInternetOptions(cio);
                pdCustomerInternetOptions.load(trans, cust.getCustomerInternetOptions());
                return cust;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public boolean isCustomerDeliveredOnDate(Transaction trans, long customerID, java.sql.Date date) throws ServerArchipelException {
        return isCustomerDeliveredOnDate(trans, customerID, date, 0);
    }

    public boolean isCustomerDeliveredOnDate(Transaction trans, long customerID, java.sql.Date date, int closeStatus) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        String sqlStatement = null;

        try {
            // Returns true when the customer exists and has no customer-wide non-business day on
            // the date. A row whose department id is other than 0 does not count. closeStatus 4
            // checks only status 4. Any other value, including the default 0, checks statuses 1
            // and 2. An unknown customer id gives false.
            sqlStatement = "select c.customer_id  from customer c where c.customer_id = ? and not exists (select 1 from  nonbusinessday  where nonbusinessday = ? and nonbusinessday.customer_id = c.customer_id and nvl(nonbusinessday.department_id, 0) = 0 and " +
                    ((closeStatus == 4) ?
                            "nonbusinessday.closestatus = 4) " :
                            "(nonbusinessday.closestatus = 1 or nonbusinessday.closestatus = 2)) "
                    );

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setDate(2, date);

            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public boolean isAnotherCustomerWithSameLoginName(String loginName, String password, long customerID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return isAnotherCustomerWithSameLoginName(trans, loginName, password, customerID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean isAnotherCustomerWithSameLoginName(Transaction trans, String loginName, String password, long customerID) throws ServerArchipelException {
        long nr = 0;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        String sqlStatement = null;

        try {
            // Counts other customers with the same login name and password. The customer itself is
            // excluded so it can keep its own credentials.
            sqlStatement = "SELECT COUNT(*) FROM CUSTOMERINTERNETOPTIONS WHERE LOGINNAME = ? AND PASSWORD = ? AND CUSTOMER_ID != ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, loginName);
            // The password is bound exactly as passed. No encryption is applied here, unlike in
            // findByInternetLoginInfo.
            stmt.setString(2, password);
            stmt.setLong(3, customerID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                nr = rs.getLong(1);
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return nr > 0;
    }

    @Override
    public long getNoCustomersUsingGarmentDispenser() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return getNoCustomersUsingGarmentDispenser(trans);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public long getNoCustomersUsingGarmentDispenser(Transaction trans) throws ServerArchipelException {
        long nr = 0;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        String sqlStatement = null;

        try {
            // Counts dispenser customers of the current session's business unit, either by default
            // unit or through a processing activity. The exists clause keeps a customer with
            // several activities counted once. Both parameters take the same unit id.
            sqlStatement = "select count(*) from customer a where a.usesgarmentdispenser = 'Y' and (a.defaultbusinessunit_id = ? or exists (select customer_id from CUSTOMERACTIVITIES where CUSTOMER_ID = a.customer_id and PROCESSBUSINESSUNIT_ID = ?))";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());

            rs = stmt.executeQuery();
            if (rs.next()) {
                nr = rs.getLong(1);
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return nr;
    }

    /**
     * Loads all delivery days for a customer. In this case type of merchandise is really important
     *
     * @param trans (Transaction)
     * @param customerID (long)
     * @param typeOfMerchandise (int)
     * @throws ServerArchipelException ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList loadDeliveryDays(Transaction trans, long customerID, int typeOfMerchandise) throws
        ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            stmtLoadAll = con.prepareStatement(
                "select DAY_ID, DELIVERYTYPE, SYSTEMUSER_ID," +
                "TIMESTAMP from CUSTOMERDELIVERYDAY where " +
                "CUSTOMER_ID = ? and TYPEOFMERCHADISE = ? ");
            stmtLoadAll.setLong(1, customerID);
            stmtLoadAll.setInt(2, typeOfMerchandise);
            rs = stmtLoadAll.executeQuery();
            ArrayList deliveryDays = new ArrayList();
            while (rs.next()) {
                int idx = 1;
                Day day = new Day(rs.getLong(idx++));
                // Each row costs an extra day lookup on the same transaction.
                pdDay.loadInfo(trans, day);
                DeliveryDay deliveryDay = new DeliveryDay(day);
                // A null or empty DELIVERYTYPE throws here. The catch passes it to the handler,
                // and no partial list is returned.
                deliveryDay.setDeliveryType(rs.getString(idx++).charAt(0));
                deliveryDays.add(deliveryDay);
            }
            return deliveryDays;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            try {
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
                DbUtils.close(rs);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Returns the days in the customer's delivery scheme, once each, in ascending day_id order,
     * with day details loaded.
     */
    @Override
    public ArrayList getSchemeDeliveryDaysOnCustomer(Transaction trans,
        long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select distinct d.day_id , d.customer_id "
                + " from customerdeliveryscheme d"
                + " where d.customer_id = ? order by d.day_id asc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // getFetchSize is only a capacity hint; the list grows past it.
            ArrayList days = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Day day = new Day(rs.getLong(1));
                pdDay.loadInfo(trans, day);
                days.add(day);
            }
            return days;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Store the actual delivery days
     *
     * @param trans (Transaction)
     * @param customerID (long)
     * @param typeOfMerchandise (int)
     * @param deliveryDays (ArrayList)
     * @throws ServerArchipelException ServerArchipelException
     */
    public void storeDeliveryDays(Transaction trans, long customerID,
                                  int typeOfMerchandise,
                                  ArrayList deliveryDays) throws
        ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        // Taken once, so every inserted row carries the same timestamp.
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        try {
            // The set for one customer and merchandise type is replaced as a whole: existing rows
            // are deleted first, then the list is inserted. Nothing is committed here; that is
            // left to the transaction.
            stmt = con.prepareStatement(
                "delete from CUSTOMERDELIVERYDAY " +
                " where CUSTOMER_ID=? and TYPEOFMERCHADISE=? ");
            stmt.setLong(1, customerID);
            stmt.setLong(2, typeOfMerchandise);
            stmt.execute();
            // Closed before stmt is reused for the inserts, so the delete statement is not left
            // open.
            DbUtils.close(stmt);
            // A null or empty list leaves the customer with no delivery days for this type.
            if ( (deliveryDays == null) || (deliveryDays.size() == 0)) {
                return;
            }
            stmt = con.prepareStatement(ADD_DELIVERYDAY);
            Iterator it = deliveryDays.iterator();
            while (it.hasNext()) {
                // An element that is not a DeliveryDay throws ClassCastException, which the
                // SQLException handler does not catch.
                DeliveryDay deliveryDay = (DeliveryDay) it.next();
                stmt.setLong(1, customerID);
                stmt.setLong(2, deliveryDay.getID());
                stmt.setInt(3, typeOfMerchandise);
                stmt.setString(4, String.valueOf(deliveryDay.getDeliveryType()));
                stmt.setLong(5, trans.getSysUserID());
                stmt.setTimestamp(6, sysDate);
                stmt.execute();
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * @param trans Transaction
     * @param customerID long
     * @param typeOfMerchandise int
     * @throws ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList getAllDeliveryDays(Transaction trans, long customerID,
                                        int typeOfMerchandise) throws
        ServerArchipelException {
        return loadDeliveryDays(trans, customerID, typeOfMerchandise);
    }

    /**
     * Passes no plant and false, so only regular delivery days count and incidental stops are
     * ignored.
     */
    public ArrayList getAllActiveCustomersProcessedByBU(Transaction trans,
        Date deliveryDate, long businessUnitID, long minCustomerNumber,
        long maxCustomerNumber) throws ServerArchipelException {
        return getAllActiveCustomersProcessedByBU(trans, deliveryDate,
            businessUnitID, minCustomerNumber, maxCustomerNumber, -1, false);
    }

    /**
     * Returns a list of customers which are active and
     * which deliveries are processed by the business unit
     * with the given id. The customers are limited by
     * their customer numbers.
     *
     * @param trans Transaction
     * @param deliveryDate Date
     * @param businessUnitID BusinessUnit ID
     * @param minCustomerNumber long
     * @param maxCustomerNumber long
     * @return ArrayList
     * @throws ServerArchipelException ServerArchipelException
     */
    @Override
    public ArrayList getAllActiveCustomersProcessedByBU(Transaction trans,
        Date deliveryDate, long businessUnitID, long minCustomerNumber,
        long maxCustomerNumber, long plantID, boolean alsoIncidentalStops) throws
        ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList customers = null;
        try {
            Connection con = trans.getConnection();
            // The inner join on ma drops customers whose masteraccount_id matches no customer row.
            // The last parenthesis wraps the delivery-day test and, with alsoIncidentalStops, the
            // stop test. A customer then qualifies through either one, while the number range,
            // active flag and business unit still apply to both.
            String sqlStatement = "select c.customer_id, " +
                getTableFields(true) +
                " from CUSTOMER C " +
                " ,CUSTOMER ma " +
                " where C.CUSTOMERNUMBER >= ? and " +
                " C.CUSTOMERNUMBER <= ? and " +
                " C.ACTIVE = 'Y' and " +
                "   c.masteraccount_id = ma.customer_id " +
                " and exists (select 1 from CUSTOMERACTIVITIES "
                + "where CUSTOMERACTIVITIES.CUSTOMER_ID = C.CUSTOMER_ID and " +
                "CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) " +
                " and (exists (select 1 from CUSTOMERDELIVERYDAY, DAY "
                + "where CUSTOMERDELIVERYDAY.CUSTOMER_ID = C.CUSTOMER_ID and "
                +
                "CUSTOMERDELIVERYDAY.DAY_ID = DAY.DAY_ID and "
                + "DAY.DAYNUMBER = ?) " +
                (alsoIncidentalStops ?
                 " or exists (select 1 from ROUTECONTROL RC, STOP S "
                 + " where RC.DRIVINGDATE = ? "
                 + "  and RC.PLANT_ID = ? "
                 + " and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                 + " and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID "
                 + " and S.STATUS NOT IN (?, ?)) " : "")
                + ")";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, minCustomerNumber);
            stmt.setLong(index++, maxCustomerNumber);
            stmt.setLong(index++, businessUnitID);
            // Regular delivery days match on the day number that ABSUtil.getABSDayOfWeek gives for
            // deliveryDate.
            stmt.setInt(index++, ABSUtil.getABSDayOfWeek(deliveryDate));
            if (alsoIncidentalStops) {
                stmt.setDate(index++, deliveryDate);
                stmt.setLong(index++, plantID);
                // stop statuses that are excluded
                stmt.setInt(index++, 1);
                stmt.setInt(index++, 2);
            }

            rs = stmt.executeQuery();
            customers = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Customer cust = new Customer(rs.getLong(1));
                // Column 1 is customer_id, so the getTableFields(true) columns begin at 2, which
                // is the offset passed here.
                readDataIntoObject(rs, cust, 2, true);
                customers.add(cust);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Stays null when an exception is handled without being rethrown.
        return customers;
    }

    /**
     * Fetch the list of distinct customers deliveries processed by a processingBU and invoiced by the invoicingBU.
     * @param trans Transaction
     * @param processBUID long
     * @param invoiceBUID long
     * @throws ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList getAllCustomersProcessedAndInvoicedByBU(Transaction trans,
        long processBUID, long invoiceBUID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList customers = null;
        try {
            Connection con = trans.getConnection();
            // An invoiceBUID of 0 or less drops the invoicing filter and its placeholder. The
            // group by yields one row per customer, and the returned Customer objects carry only
            // their id.
            String sqlStatement =
                "\tselect g.customer_id\n" +
                "        from   customeractivities g\n" +
                "        where  g.processbusinessunit_id = ?\n" +
                (invoiceBUID > 0 ?
                 "        and    g.invoicebusinessunit_id = ?\n" : "") +
                "        group by g.customer_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, processBUID);
            if (invoiceBUID > 0) {
                stmt.setLong(2, invoiceBUID);
            }
            rs = stmt.executeQuery();
            customers = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Customer cust = new Customer(rs.getLong(1));
                customers.add(cust);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customers;
    }

    /**
     * Returns customer ids of type Long, not Customer objects. A defaultBUId of -1 drops the
     * business-unit filter, and a frequencyID below 0 drops the frequency filter. A null
     * minChainCode drops the chain range, and formLayoutID filters only when it is above 0.
     */
    public ArrayList getSelectedCustomersForStatement(Transaction trans,
        int sortOn, long minCustNo, long maxCustNo,
        long frequencyID, String minChainCode, String maxChainCode, long formLayoutID,
        long defaultBUId) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList customerIds = null;
        try {
            // Four branches are joined by UNION ALL: debtors without route stops, debtors with one
            // row per route stop, and the same two again for customers whose debtor has
            // statementpercustomer = 'Y'. The branches without route stops fill stop number, route
            // number and driving day with -1 so that every branch has the same columns. In the
            // last two branches the customer-number and business-unit limits apply to the debtor
            // (c1), and neither the frequency nor the sendstatement condition is checked.
            String sqlStatement =
                "select distinct c.customer_id, c.customernumber, c.name, a.zipcode, -1, -1, -1 "
                + (sortOn == 5 ?
                   ", ch.code " : "")
                + " from customer c" +
                (minChainCode == null && sortOn != 5 ? "" :
                 " left outer join chain ch on c.chain_id = ch.chain_id ") +
                ", invoicefrequency i, customerbillinginfo b, address a "
                + "where " +
                " c.customernumber >= ? and " +
                " c.customernumber <= ? and " +
                ( (defaultBUId == -1) ? "" :
                 " c.defaultbusinessunit_id = ? and ") +
                " c.mailaddress_id = a.address_id and " +
                " c.debtor_id = c.customer_id and " +
                " c.customer_id = b.customer_id  " +
                (formLayoutID > 0 ? " and b.statementlayout_id = " + formLayoutID + " " : "")
                + (minChainCode == null ? "" :
                    " and ch.code >= ? and ch.code <= ? ")
                + " and ((b.statementfrequency_id = i.invoicefrequency_id ";
            // The frequency row is pinned only when a frequency is given. Rows with sendstatement
            // = 2 pass the OR regardless, and for them i is not tied to b, so distinct folds the
            // repeated rows this causes.
            if (frequencyID > -1) {
                sqlStatement += "   and i.invoicefrequency_id = ?  ";
            }
            sqlStatement += "  )or( " +
                "   b.sendstatement = 2  " +
                " )) " +
                "and not exists (select routestop.customer_id from routestop where routestop.customer_id = c.customer_id) " +
                "union all   " +
                "select distinct c.customer_id, c.customernumber, c.name, a.zipcode, rs.stopnumber, r.routenumber, r.drivingday_id " +
                (sortOn == 5 ?
                 ", ch.code " : "")
                + " from customer c " +
                (minChainCode == null && sortOn != 5 ? "" :
                 " left outer join chain ch on c.chain_id = ch.chain_id ") +
                ", invoicefrequency i, customerbillinginfo b, address a, routestop rs, route r " +
                "where " +
                " c.customernumber >= ? and " +
                " c.customernumber <= ? and " +
                ( (defaultBUId == -1) ? "" :
                 " c.defaultbusinessunit_id = ? and ") +
                " c.mailaddress_id = a.address_id and " +
                " c.debtor_id = c.customer_id and " +
                " c.customer_id = b.customer_id  " +
                (formLayoutID > 0 ? " and b.statementlayout_id = " + formLayoutID + " " : "")
                + " and ((b.statementfrequency_id = i.invoicefrequency_id ";
            if (frequencyID > -1) {
                sqlStatement += "   and i.invoicefrequency_id = ?  ";
            }
            sqlStatement += "  )or( " +
                "   b.sendstatement = 2  " +
                " )) " +
                "and c.customer_id = rs.customer_id " +
                "and rs.route_id = r.route_id " +
                ( (minChainCode == null) ? "" :
                 " and ch.code >= ? and ch.code <= ? ") +
                "union all   " +
                "select distinct c.customer_id, c.customernumber, c.name, a.zipcode, -1, -1, -1" +
                (sortOn == 5 ?
                 ", ch.code " : "")
                + " from customer c " +
                (minChainCode == null && sortOn != 5 ? "" :
                 " left outer join chain ch on c.chain_id = ch.chain_id ") +
                ", address a " +
                "where   " +
                "  c.mailaddress_id = a.address_id  " +
                "  and c.customer_id in ( " +
                "    select c.customer_id " +
                "    from customer c, customer c1, customerbillinginfo b " +
                "    where c.customer_id != c.debtor_id and " +
                "    c.debtor_id = c1.customer_id and " +
                "    c1.customer_id = b.customer_id and " +
                (formLayoutID > 0 ? " b.statementlayout_id = " + formLayoutID + " and " : "") +
                "    c1.customernumber >= ? and " +
                "    c1.customernumber <= ?  and " +
                ( (defaultBUId == -1) ? "" :
                 " c1.defaultbusinessunit_id = ? and ") +
                "    b.statementpercustomer = 'Y' " +
                "  )  " +
                "and not exists (select routestop.customer_id from routestop where routestop.customer_id = c.customer_id) " +
                ( (minChainCode == null) ? "" :
                 " and ch.code >= ? and ch.code <= ? ") +

                "union all   " +
                "select distinct c.customer_id, c.customernumber, c.name, a.zipcode, rs.stopnumber, r.routenumber, r.drivingday_id " +
                (sortOn == 5 ?
                 ", ch.code " : "")
                + " from customer c" +
                (minChainCode == null && sortOn != 5 ? "" :
                 " left outer join chain ch on c.chain_id = ch.chain_id ") +
                ", address a, routestop rs, route r " +
                "where   " +
                "  c.mailaddress_id = a.address_id and " +
                "  c.customer_id in ( " +
                "    select c.customer_id " +
                "    from customer c, customer c1, customerbillinginfo b " +
                "    where c.customer_id != c.debtor_id and " +
                "    c.debtor_id = c1.customer_id and " +
                "    c1.customer_id = b.customer_id and " +
                (formLayoutID > 0 ? " b.statementlayout_id = " + formLayoutID + " and " : "") +
                "    b.statementpercustomer = 'Y' and " +
                "    c1.customernumber >= ? and " +
                "    c1.customernumber <= ? " +
                ( (defaultBUId == -1) ? "" : " and c1.defaultbusinessunit_id = ? ") +
                "  )  " +
                "and c.customer_id = rs.customer_id " +
                "and rs.route_id = r.route_id " +
                ( (minChainCode == null) ? "" :
                    " and ch.code >= ? and ch.code <= ? ");

            // The sort keys are column positions: 2 is customer number, 3 is name and 4 is zip
            // code. Column 8 is the chain code, and 6, 7, 5, 2 are route number, driving day, stop
            // number and customer number. Column 8 exists only when sortOn is 5, which is also
            // when the chain join is added even without a chain range.
            if (sortOn == 1) {
                sqlStatement += " order by 2 ";
            } else if (sortOn == 2) {
                sqlStatement += " order by 3 ";
            } else if (sortOn == 3) {
                sqlStatement += " order by 4 ";
            } else if (sortOn == 5) {
                sqlStatement += " order by 8, 2 ";
            } else {
                sqlStatement += " order by 6,7,5,2 "; //sort of route
            }
            // The setters below must follow the placeholder order of the four branches exactly.
            // Branch 1 binds its customer-number range, business unit and chain codes before its
            // frequency, so that frequency value sits between branch 1's chain codes and branch
            // 2's customer numbers. Branch 2 binds its frequency before its chain codes.
            // formLayoutID is written into the text and takes no placeholder.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, minCustNo);
            stmt.setLong(index++, maxCustNo);
            if (defaultBUId != -1) {
                stmt.setLong(index++, defaultBUId);
            }
            if (minChainCode != null) {
                stmt.setString(index++, minChainCode);
                stmt.setString(index++, maxChainCode);
            }
            if (frequencyID > -1) {
                stmt.setLong(index++, frequencyID);
                stmt.setLong(index++, minCustNo);
                stmt.setLong(index++, maxCustNo);
                if (defaultBUId != -1) {
                    stmt.setLong(index++, defaultBUId);
                }

                stmt.setLong(index++, frequencyID);
            } else {
                stmt.setLong(index++, minCustNo);
                stmt.setLong(index++, maxCustNo);
                if (defaultBUId != -1) {
                    stmt.setLong(index++, defaultBUId);
                }
            }
            if (minChainCode != null) {
                stmt.setString(index++, minChainCode);
                stmt.setString(index++, maxChainCode);
            }
            stmt.setLong(index++, minCustNo);
            stmt.setLong(index++, maxCustNo);
            if (defaultBUId != -1) {
                stmt.setLong(index++, defaultBUId);
            }
            if (minChainCode != null) {
                stmt.setString(index++, minChainCode);
                stmt.setString(index++, maxChainCode);
            }
            stmt.setLong(index++, minCustNo);
            stmt.setLong(index++, maxCustNo);
            if (defaultBUId != -1) {
                stmt.setLong(index++, defaultBUId);
            }
            if (minChainCode != null) {
                stmt.setString(index++, minChainCode);
                stmt.setString(index++, maxChainCode);
            }

            rs = stmt.executeQuery();
            customerIds = new ArrayList(rs.getFetchSize());
            // A customer can come back once per route stop or from several branches. Only its
            // first row is kept, so the list holds distinct customer ids as Long, in sort order.
            while (rs.next()) {
                Long id = rs.getLong(1);
                if (customerIds.contains(id) == false) {
                    customerIds.add(id);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customerIds;
    }

    public PersistentObject getCustomerForStatement(Transaction trans, long customerID)
        throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        try {
            // The debtor d is the row named by debtor_id and can be the customer itself. Without
            // billing info or a currency row for the debtor, no row comes back and null is
            // returned. The invoice address is optional through the outer join.
            String sqlStatement =
                "select c.customernumber, c.name,  c.paymentmethod, d.customer_id, d.customernumber, d.name, d.currency_id, "
                + " d.paymentmethod, d.paymenttype, a.address_id, a.county, a.city, a.state, a.zipcode, a.street, a.street2, " +
                " b.statementfrequency_id, b.financechargeputon, b.financechargedays, b.generatepayment, b.profilenumber,"+
                "r.invoiceamountdecimals, c.legalname, d.legalname, c.visitaddress_id, c.active, b.statementpercustomer, b.statementcutoffdate "
                + "from customer c, customer d left outer join address a on d.invoiceaddress_id = a.address_id, customerbillinginfo b, currency r "
                + "where c.customer_id = ? and c.debtor_id = d.customer_id and b.customer_id = d.customer_id "
                + "and d.currency_id = r.currency_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                cust = new Customer(customerID);
                int idx = 1;
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                cust.setPaymentMethod(rs.getInt(idx++));
                Debtor debtor = new Debtor(rs.getLong(idx++));
                debtor.setNumber(rs.getLong(idx++));
                debtor.setName(rs.getString(idx++));
                Currency currency = new Currency(rs.getLong(idx++));
                debtor.setCurrency(currency);
                debtor.setPaymentMethod(rs.getInt(idx++));
                debtor.setPaymentType(rs.getInt(idx++));
                // With no invoice address these columns are null, so the Address gets id 0 and
                // null fields. The debtor's invoice address becomes the customer's mail address.
                Address address = new Address(rs.getLong(idx++));
                address.setCounty(rs.getString(idx++));
                address.setCity(rs.getString(idx++));
                address.setState(rs.getString(idx++));
                address.setZipCodeNotNull(rs.getString(idx++));
                address.setStreet(rs.getString(idx++));
                address.setStreet2(rs.getString(idx++));
                cust.setMailAddress(address);
                CustomerBillingInfo cb = new CustomerBillingInfo(debtor.getID());
                cb.setStatementFrequency(new InvoiceFrequency(rs.getLong(idx++)));
                // This reads no column, so it can sit between the frequency and finance-charge
                // columns without shifting idx.
                cb.setContactPerson(pdContactPerson.getInvoiceContactPerson(
                    trans, debtor.getID()));
                cb.setFinanceChargePutOn(rs.getInt(idx++));
                cb.setFinanceChargeDays(rs.getInt(idx++));
                cb.setGeneratePayment(rs.getInt(idx++));
                // The profile number is stored encrypted and decrypted on load.
                cb.setProfileNumber(ABSCripto.decryptPassword(rs.getString(idx++)));
                currency.setInvoiceAmountDecimals(rs.getInt(idx++));
                cust.setLegalName(rs.getString(idx++));
                debtor.setLegalName(rs.getString(idx++));
                // Only the id comes from this row; the rest of the visit address is loaded
                // separately.
                cust.setVisitAddress(new Address(rs.getLong(idx++)));
                pdAddress.loadInfo(trans, cust.getVisitAddress());
                debtor.setCustomerBillingInfo(cb);
                debtor.setStatementComment(pdCustomerBillingComment.loadStatementComment(trans, debtor.getID()));
                cust.setDebtor(debtor);
                // A null ACTIVE value throws here.
                cust.setActive(rs.getString(idx++).equals("Y"));
                if (debtor.getCustomerBillingInfo() != null){
                    debtor.getCustomerBillingInfo().setStatementPerCustomer(rs.getString(idx++).equals("Y"));
                    debtor.getCustomerBillingInfo().setStatementCutOffDate(rs.getDate(idx++));
                }
                else{
                    idx += 2;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cust;
    }

	
	
	/**
	 * Returns the first debtor for the given business unit filters; differs from getMaxDebtor only
	 * in the second and eighth boolean arguments.
	 */
	@Override
	public PersistentObject getMinDebtor (boolean processedbusinessunit, boolean invoicedbusinessunit,long businessunit_id) throws ServerArchipelException {
		// Kept outside the try so the finally block can see it; it is still null there if
		// getTransaction throws, so the release call can receive null.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The second argument is true here and false in getMaxDebtor; all other fixed
			// arguments match that method, so change both together.
			return getMinMaxCustomer(trans, true, processedbusinessunit, invoicedbusinessunit,businessunit_id,true, false, true, -1L, false, false, null);
		} 
		finally {
			// Runs on both a normal return and an exception, so the transaction is handed back
			// even when the lookup fails.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Mirror of getMinDebtor; see there for how the two calls differ.
	 */
	@Override
	public PersistentObject getMaxDebtor (boolean processedbusinessunit, boolean invoicedbusinessunit,long businessunit_id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The second and eighth arguments are false here, against true and true in
			// getMinDebtor.
			return getMinMaxCustomer(trans, false, processedbusinessunit, invoicedbusinessunit,businessunit_id,true, false, false, -1L, false, false, null);
		} 
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Sets DATEINACTIVE and stamps the row with the session user and the current time. It uses the
	 * caller's connection and neither commits nor closes it, so the caller owns commit and
	 * rollback.
	 */
	@Override
	public void setCustomerInactive (Transaction trans, Customer customer, Date inactiveDate) throws SQLException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		// Read before the statement is prepared, so a missing session profile fails before any SQL
		// runs.
		long sysUserID = getSession().getSysUserProfile().getID();
		// Taken from the JVM clock, not the database clock, so it follows this server's time zone
		// and clock.
		java.sql.Timestamp timeStamp = new java.sql.Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement =
				"UPDATE " + "CUSTOMER " + 
				" SET " + "DATEINACTIVE = ? , " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? "+
				" WHERE CUSTOMER_ID = ? ";

			// Bound parameters keep the date and IDs out of the SQL text.
			stmt = con.prepareStatement(sqlStatement);
			// Indexes 1 to 4 must follow the placeholder order in sqlStatement: date, user,
			// timestamp, customer ID.
			stmt.setDate(1, inactiveDate);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, timeStamp);
			stmt.setLong(4, customer.getID());
			// If no row has this CUSTOMER_ID, nothing is updated and no exception is raised.
			stmt.execute();
		} finally {
			// Only the statement is closed here; the connection belongs to the transaction.
			DbUtils.close(stmt);
		}

	}

	/**
	 * Maps a UI or filter property name to the SQL column or expression used for it. Matching is
	 * case-sensitive except for taxexemptcertificatedocument. Checks run top to bottom and the
	 * first match wins. A null property throws NullPointerException at the first equals call, and
	 * an unknown name throws IllegalArgumentException. Many results use table aliases such as A,
	 * B, Q1 to Q3, C1, C2, EMP1 or CBI, so the result is only usable in a query that defines those
	 * aliases.
	 */
	public static String getDBColumnByPropertyName (String property) {
		// These four names resolve to columns of separate per-business-unit views, so the query
		// must join the matching view.
		if (property.equals("businessunit_id")) return "V_CUSTOMERSPERBUSINESSUNIT.BUSINESSUNIT_ID";
		if (property.equals("DIbusinessunit_id")) return "v_customersperbusinessunitDI.BUSINESSUNIT_ID";
		if (property.equals("DPbusinessunit_id")) return "v_customersperbusinessunitDP.BUSINESSUNIT_ID";
		if (property.equals("DPbusinessunit_id_sr")) return "v_customersperbusinessunitDPSR.BUSINESSUNIT_ID";
		if (property.equals("processedbu_id")) return "CUSTOMERACTIVITIESP.PROCESSBUSINESSUNIT_ID";
		if (property.equals("invoicedbu_id")) return "CUSTOMERACTIVITIESI.INVOICEBUSINESSUNIT_ID";
		if (property.equals("defaultbu_id")) return "CUSTOMER.DEFAULTBUSINESSUNIT_ID";
		if (property.equals("defaultinvoicebu_id")) return "CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID";
		if (property.equals("customernumber")) return "CUSTOMER.CUSTOMERNUMBER";
		if (property.equals("name")) return "CUSTOMER.NAME";
		if (property.equals("searchname")) return "CUSTOMER.SEARCHNAME";
		if (property.equals("phoneno")) return "CUSTOMER.PHONENO";
		if (property.equals("faxno")) return "CUSTOMER.FAXNO";
		if (property.equals("additionalname")) return "CUSTOMER.ADDITIONALNAME";
		if (property.equals("email")) return "CUSTOMER.EMAIL";
		if (property.equals("dateactive")) return "CUSTOMER.DATEACTIVE";
		if (property.equals("dateinactive")) return "CUSTOMER.DATEINACTIVE";
		if (property.equals("masteraccount")) return "CUSTOMER.MASTERACCOUNT";
		if (property.equals("legalname")) return "CUSTOMER.LEGALNAME";
		if (property.equals("siccode")) return "CUSTOMER.SICCODE";
		if (property.equals("remark")) return "CUSTOMER.REMARK";
		if (property.equals("occupancy_from_stock")) return "CUSTOMER.OCCUPANCYFROMSTOCKCOUNT";
		if (property.equals("legacycode")) return "CUSTOMER.LEGACYCUSTOMERNUMBER";
		if (property.equals("defaultbu")) return "BUSINESSUNIT.CODE";
		if (property.equals("defaultbudesc")) return "BUSINESSUNIT.DESCRIPTION";
		// A and B are two aliases of the customer table. Here A supplies the debtor number and B
		// the master account number.
		if (property.equals("debtor")) return "A.CUSTOMERNUMBER";
		if (property.equals("masteraccountnumber")) return "B.CUSTOMERNUMBER";
		if (property.equals("marketsegment")) return "MARKETSEGMENT.CODE";
		if (property.equals("salesarea")) return "SALESAREA.CODE";
		if (property.equals("currency")) return "CURRENCY.CODE";
		if (property.equals("country")) return "COUNTRY.CODE";
		if (property.equals("language")) return "LANGUAGES.CODE";
		if (property.equals("communicationmethod")) return "COMMUNICATIONMETHOD.CODE";
		if (property.equals("soilcount")) return "CUSTOMER.SOILCOUNT";
		if (property.equals("deliverynote_layout")) return "DNL.CODE";
		if (property.equals("consignmentnote")) return "FORMLAYOUT.CODE";
		if (property.equals("consignmentlevel")) return "CUSTOMER.CONSIGNMENTNOTELEVEL";
		if (property.equals("internet_ordering")) return "CUSTOMER.INTERNETORDERING";
		if (property.equals("import_occupancy")) return "CUSTOMER.IMPORTOCCUPANCYHHT";
		if (property.equals("returnlinen")) return "CUSTOMER.RETURNLINEN";
		if (property.equals("returngarments")) return "CUSTOMER.RETURNGARMENTS";
		if (property.equals("codegarmentsuniquely")) return "CUSTOMER.CODEGARMENTSUNIQUELY";
		if (property.equals("lockermanagement")) return "CUSTOMER.LOCKERMANAGEMENT";
		if (property.equals("usesgarmentdispenser")) return "CUSTOMER.USESGARMENTDISPENSER";
		if (property.equals("swingsuitdelivery")) return "CUSTOMER.SWINGSUITDELIVERY";
		if (property.equals("garmentrentspecification")) return "CUSTOMER.GARMENTRENTSPECIFICATION";
		if (property.equals("chargerepairs")) return "CUSTOMER.CHARGEREPAIRS";
		if (property.equals("daysnoprepcharge")) return "CUSTOMER.DAYSNOPREPCHARGE";
		if (property.equals("daysspecialgrade")) return "CUSTOMER.DAYSSPECIALGRADE";
		// Q1, Q2 and Q3 are separate aliases of one grade table, one per grade role.
		if (property.equals("firstdaysgrade")) return "Q1.CODE";
		if (property.equals("firstissuegrade")) return "Q2.CODE";
		if (property.equals("qualitygrade")) return "Q3.CODE";
		if (property.equals("serviceteam")) return "SERVICETEAM.CODE";
		if (property.equals("standardqtydefinition")) return "CUSTOMER.STANDARDQTYDEFINITION";
		if (property.equals("correctshortages")) return "CUSTOMER.CORRECTSHORTAGES";
		if (property.equals("correctoverdeliveries")) return "CUSTOMER.CORRECTOVERDELIVERIES";
		if (property.equals("BUSSINESSUNIT_ID_AndNotCA")) return "v_customersperbusinessunitDNOI.BUSINESSUNIT_ID";
		if (property.equals("active_YN")) return "CUSTOMER.ACTIVE";
		// The suffixed variants 1 and 2 return the same column as the bare name. The same pattern
		// holds for the groups that follow.
		if (property.equals("invoicelayout") ||
				property.equals("invoicelayout1") ||
				property.equals("invoicelayout2") )
			return "INVL.CODE" ;
		if (property.equals("invoicecopies") ||
				property.equals("invoicecopies1") ||
				property.equals("invoicecopies2") )
			return "CUSTOMER.INVOICECOPIES";
		if (property.equals("mininvoiceamount") ||
				property.equals("mininvoiceamount1") ||
				property.equals("mininvoiceamount2") )
			return "CUSTOMER.MINIMUMINVOICEAMOUNT";
		if (property.equals("taxable") ||
				property.equals("taxable1") ||
				property.equals("taxable2") )
			return "CUSTOMER.TAXABLE";
		if (property.equals("paymentmethod")) return "CUSTOMER.PAYMENTMETHOD";
		if (property.equals("paymenttype") ||
				property.equals("paymenttype1") ||
				property.equals("paymenttype2") )
			return "CUSTOMER.PAYMENTTYPE";
		if (property.equals("states")) return "STATES.NAME";
		if (property.equals("countytax")) return "COUNTY.NAME";
		if (property.equals("citytax")) return "CITY.NAME";
		if (property.equals("markinggarment")) return "CUSTOMER.CUSTOMERMARKINGGARMENT";
		if (property.equals("invoicefrequency") ||
				property.equals("invoicefrequency1") ||
				property.equals("invoicefrequency2") )
			return "CUSTOMER.INVOICEFREQUENCY_ID";        
		if (property.equals("debtorID")) return "CUSTOMER.DEBTOR_ID";
		if (property.equals("masteraccount_id")) return "CUSTOMER.MASTERACCOUNT_ID";
		if (property.equals("codelabellayout")) return "LABELLAYOUT.DESCRIPTION";
		if (property.equals("namelabellayout")) return "LABELLAYOUT2.DESCRIPTION";
		if (property.equals("allowprepchargepertemplate")) return "CUSTOMER.ALLOWPREPCHARGEPERTEMPLATE";
		if (property.equals("emblemspecification")) return "CUSTOMER.EMBLEMSPECIFICATION";
		if (property.equals("allownegativestockcount")) return "CUSTOMER.ALLOWNEGATIVESTOCKCOUNT";
		if (property.equals("outscansort")) return "CUSTOMER.OUTSCANSORT";
		if (property.equals("chargeWashFirstIssue")) return "CUSTOMER.CHARGEWASHFIRSTISSUE";
		if (property.equals("allowAutomaticSales")) return "CUSTOMER.ALLOWAUTOMATICSALES";
		if (property.equals("customerRelated")) return "CUSTOMER.CUSTOMERRELATED";
		if (property.equals("chargeResidualValue")) return "CUSTOMER.CHARGERESIDUALVALUE";
		// Both counts and the code lookup are correlated on CUSTOMER.CUSTOMER_ID, so the outer
		// query must expose the table under the name CUSTOMER. For example, a customer in 2
		// clusters gives '<multiple>'.
		if (property.equals("invoicecluster") || property.equals("invoicecluster1") || property.equals("invoicecluster2")) {
			// cluster code when the customer is in exactly one cluster, NULL for none, '<multiple>' otherwise
			return "(CASE \n" +
			"WHEN (1 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)) \n" +
			"THEN (SELECT CC.CODE FROM CUSTOMERCLUSTER CC, CUSTOMERSPERCLUSTER CPC2 \n" +
			"      WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND CC.CLUSTER_ID = CPC2.CLUSTER_ID)\n" +
			"WHEN (0 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)) \n" +
			"THEN NULL \n" +
			"ELSE '<multiple>' \n" +
			"END) ";
		}

		if (property.equals("rentperiod")) return "CUSTOMER.RENTPERIOD";
		if (property.equals("splitinvoices") || property.equals("splitinvoices1") || property.equals("splitinvoices2")) return "CUSTOMER.SPLITINVOICES";
		if (property.equals("vatnumber")) return "CUSTOMER.VATNUMBER";
		if (property.equals("cluster_id")) return "CUSTOMER.CLUSTER_ID";
		if (property.equals("chain")) return "CHAIN.CODE";
		if (property.equals("garmentinsurance")) return "CUSTOMER.GARMENTINSURANCE";
		if (property.equals("ilnnumber")) return "CUSTOMER.ILNNUMBER";
		if (property.equals("usesbundles")) return "CUSTOMER.USESBUNDLES";
		if (property.equals("extraname1") || property.equals("extraname11") || property.equals("extraname12")) return "CUSTOMER.EXTRANAME1";
		if (property.equals("extraname2") || property.equals("extraname21") || property.equals("extraname22")) return "CUSTOMER.EXTRANAME2";
		// The trailing space, like the leading or trailing spaces in other results, only adds
		// whitespace when the text is concatenated into SQL.
		if (property.equals("SCANSONDELIVERYNOTE")) return "CUSTOMER.SCANSONDELIVERYNOTE ";
		if (property.equals("associationType")) return "CUSTOMER.ASSOCIATIONTYPE";
		if (property.equals("directinvdeliveries")) return "CUSTOMER.DIRECTINVDELIVERIES";
		if (property.equals("directinvcleanweights")) return "CUSTOMER.DIRECTINVCLEANWEIGHTS";
		if (property.equals("directsoilweights")) return "CUSTOMER.DIRECTINVSOILWEIGHTS";
		if (property.equals("directinvminiumamount")) return "CUSTOMER.DIRECTINVMINIMUMAMOUNT";
		if (property.equals("usecoverpage")) return "CUSTOMER.USECOVERPAGE";
		if (property.equals("bulkdelivery")) return "CUSTOMER.BULKPACKING";
		if (property.equals("ownedcontainer")) return "CUSTOMER.OWNEDCONTAINER";
		if (property.equals("EDIMETHOD")) return "CUSTOMER.EDIMETHOD";
		if (property.equals("delnoteforbulkputupitems")) return "CUSTOMER.DELNOTEFORBULKPUTUPITEMS";
		if (property.equals("passerbycustomer")) return "CUSTOMER.PASSERBYCUSTOMER";
		if (property.equals("misturnoversegment_code")) return "MISTURNOVERSEGMENT.CODE";
		if (property.equals("seasonautoflagallowed")) return "CUSTOMER.SEASONAUTOFLAGALLOWED";
		if (property.equals("depositStockAllowed")) return "CUSTOMER.DEPOSITSTOCKALLOWED";
		if (property.equals("signaturerequired")) return "CUSTOMER.SIGNATUREREQUIRED";
		if (property.equals("weeklyMinInvAmount")) return "CUSTOMER.WEEKLYMININVAMOUNT";
		if (property.equals("outscanconfirmwearerchng")) return "CUSTOMER.OUTSCANCONFIRMWEARERCHNG";
		if (property.equals("flatratedtypecharge")) return "CUSTOMER.FLATRATEDTYPECHARGE";
		if (property.equals("inscanbasedforecast")) return "CUSTOMER.INSCANBASEDFORECAST";
		if (property.equals("loadingprogram")) return "CUSTOMER.LOADINGPROGRAM";
		if (property.equals("directInvSalesNotes")) return "CUSTOMER.DIRECTINVSALESNOTES";
		if (property.equals("deliverynotewithprices")) return "CUSTOMER.DELIVERYNOTEWITHPRICES";
		if (property.equals("autoloadpacking")) return "CUSTOMER.AUTOLOADPACKING";
		if (property.equals("chargeprecharges")) return "CUSTOMER.CHARGEPRECHARGES";
		if (property.equals("chargerestockingfee")) return "CUSTOMER.CHARGERESTOCKINGFEE";
		if (property.equals("chargestockcharge")) return "CUSTOMER.CHARGESTOCKCHARGE";
		if (property.equals("plantdepartment")) return "PD.CODE";
		if (property.equals("plantdepartment_id")) return "CUSTOMER.PLANTDEPARTMENT_ID";
		if (property.equals("chargelosscharge")) return "CUSTOMER.CHARGELOSSCHARGE";
		if (property.equals("nationalaccount")) return "NATIONALACCOUNT.NAME";
		if (property.equals("inheritmapricelist")) return "CUSTOMER.INHERITMAPRICELIST";
		if (property.equals("restrictonmaproducts")) return "CUSTOMER.RESTRICTONMAPRODUCTS";
		if (property.equals("completnessCheckContainer")) return "CUSTOMER.COMPLETNESSCHECKCONTAINER";
		if (property.equals("chargerepaircog")) return "CUSTOMER.CHARGEREPAIRCOG";
		if (property.equals("allocationmethod")) return "CUSTOMER.ALLOCATIONMETHOD";
		if (property.equals("cogallowedonlyplpc")) return "CUSTOMER.COGALLOWEDONLYPLPC";
		// Both keys return the same column.
		if (property.equals("COMMONCUSTOMER")) return "CUSTOMER.COMMONCUSTOMER_ID";
		if (property.equals("COMMONCUSTOMER2")) return "CUSTOMER.COMMONCUSTOMER_ID";
		if (property.equals("COMMONCUSTOMERNUMBER")) return "COMMON.CUSTOMERNUMBER";
		if (property.equals("useWearerGarmentsBudget")) return "CUSTOMER.USEWEARERGARMENTSBUDGET";
		if (property.equals("paybycustomer")) return "C1.CUSTOMERNUMBER";
		if (property.equals("isPayByCustomer")) return "CBI.PAYBYCUSTOMER";
		if (property.equals("commoncustomernr")) return "C2.CUSTOMERNUMBER";
		// The key contains '#', so it must be passed exactly as written.
		if (property.equals("COC#")) return " CUSTOMER.COCNUMBER";
		if (property.equals("consolidatedinvoice")) return "CBI.CONSOLIDATEDINVOICE";
		// The mixed-case "Customer." prefix resolves to the same table as "CUSTOMER." as long as
		// identifiers are unquoted.
		if (property.equals("allowOtherContracts")) return "Customer.ALLOWOTHERCONTRACTS";
		if (property.equals("allowOtherPricelists")) return "Customer.ALLOWOTHERPRICELISTS";
		if (property.equals("masterAccountRelation")) return "Customer.MASTERACCOUNTRELATION";
		if (property.equals("INFORMPRICEUPDATE")) return "CUSTOMER.INFORMPRICEUPDATE";
		if (property.equals("priceconcerncode")) return "Customer.PRICECONCERNCODE";
		if (property.equals("invoicecouplingcode")) return "Customer.INVOICECOUPLINGCODE";
		if (property.equals("SUPPRESSPRINTDELNOTE")) return "Customer.SUPPRESSPRINTDELNOTE";
		if (property.equals("SUPPRESSPRINTDELNOTEBATCH")) return "Customer.SUPPRESSPRINTDELNOTEBATCH";
		if (property.equals("chainname")) return "CHAIN.NAME";
		if (property.equals("nacode")) return "NATIONALACCOUNT.CODE";
		if (property.equals("customertype")) return "CUSTOMER.CUSTOMERTYPE";
		if (property.equals("stockroomcode")) return "STOCKROOM.CODE";
		if (property.equals("stockroomname")) return "STOCKROOM.NAME";
		if (property.equals("PaymentTermsCode")) return "PT.CODE";
		if (property.equals("contractusage"))return "Customer.CONTRACTUSAGE";
		if (property.equals("Customer_id")) return "Customer.Customer_ID";
		if (property.equals("taxexemptcode")) return "CUSTOMER.TAXEXEMPTCODE";
		if (property.equals("printInvoice")) return "CBI.PRINTINVOICE";
		if (property.equals("consolidatedinvoicelayout")) return "FL.CODE";
		if (
				property.equals("SALESEMPLNUMBER1") ||
				property.equals("SALESEMPLNUMBER10")
		) return "EMP1.EMPLOYEENUMBER";
		if (property.equals("SALESEMPLNAME1")) return "EMP1.NAME";
		if (property.equals("SALESEMPLNUMBER1")) return "EMP2.EMPLOYEENUMBER";
		if (property.equals("SALESEMPLNAME2")) return "EMP2.NAME";
		if (property.equals("VARIABLESERVICES")) return "Customer.VARIABLESERVICES";
		if (property.equals("CUSTOMERRANKING_ID")) return "Customer.CUSTOMERRANKING_ID";

		if (property.equals("EXPORTDELNOTEINFO")) return "CUSTOMER.EXPORTDELNOTEINFO";
		if (property.equals("servEmpNo")) return " SEMP.EMPLOYEENUMBER ";
		if (property.equals("servEmpName")) return " SEMP.NAME ";
		if (property.equals("CRMCUSTOMERNUMBER")) return "CUSTOMER.CRMCUSTOMERNUMBER ";
		if (property.equals("defaultinvoicebu")) return "INVOICEBU.CODE";
		if (property.equals("CPNUMBER")) return "CP.CONTACTPERSONNUMBER";
		if (property.equals("CPNAME")) return "CP.NAME";
		if (property.equals("LABELCOLOR")) return "CUSTOMER.LABELCOLOR";
		if (property.equals("CONSIGNMENTNOTETOEMAIL")) return "CUSTOMER.CONSIGNMENTNOTETOEMAIL ";
		if (property.equals("CUSTOMERSPERCLUSTER.CLUSTER_ID")) return "CUSTOMERSPERCLUSTER.CLUSTER_ID ";
		if (property.equals("contactpersonname")) return "CP.NAME";
		if (property.equals("contactpersonphone")) return "CP.PHONE";
		if (property.equals("PRINTLOADOPTIMIZERDOCUMENT")) return "CUSTOMER.PRINTLOADOPTIMIZERDOCUMENT";
		if (property.equals("ranking")) return "CUSTOMERRANKING.RANKING";
		if (property.equals("TARGETACCOUNT")) return "CUSTOMER.TARGETACCOUNT";
		if (property.equals("MAIN_LOCKER_CUSTOMER_TYPE")) return "CUSTOMER.MAINCUSTOMERTYPE";
		if (property.equals("SORT_CUSTOMER")) return "CUSTOMER.SORTCUSTOMER_ID";
		// The only case-insensitive match. "TAXEXEMPTCERTIFICATEDOCUMENT" is also accepted.
		if (property.equalsIgnoreCase("taxexemptcertificatedocument")) return "CUSTOMER.TAXEXEMPTCERTIFICATEDOCUMENT";
		if (property.equals("RETURNRENTWEEKS")) return "CUSTOMER.RETURNRENTWEEKS";
		if (property.equals("ALLOWCHARGEMINRENT")) return "CUSTOMER.ALLOWCHARGEMINRENT";
		if (property.equals("MINRENTWEEKS")) return "CUSTOMER.MINRENTWEEKS";
		if (property.equals("OTHERCUSTOMER_ID")) return "CUSTOMER.OTHERCUSTOMER_ID";
		if (property.equals("OTHERCUSTOMERNUMBER")) return "OTHER.CUSTOMERNUMBER";
		if (property.equals("BONUSPAIDTO")) return "CUSTOMER.BONUSPAIDTO";
		// A scalar subquery correlated on CUSTOMER.SECONDLANGUAGE_ID. It yields NULL when no
		// language matches and must return at most one row.
		if (property.equals("secondlanguage")) return " (SELECT L.CODE\n" +
			"FROM LANGUAGES L\n" +
			"WHERE L.LANGUAGE_ID = CUSTOMER.SECONDLANGUAGE_ID )";
		
		// These require the query to join CUSTOMERINTERNETOPTIONS.
		if (property.equals("ALLOWWEBWEARERS")) return "CUSTOMERINTERNETOPTIONS.ALLOWWEBWEARERS";
		if (property.equals("WEBWEARERSEMAILADDRESS")) return "CUSTOMERINTERNETOPTIONS.WEBWEARERSEMAILADDRESS";
		if (property.equals("GARMENTSPORTAL")) return "CUSTOMERINTERNETOPTIONS.GARMENTSWEBPORTAL";
		if (property.equals("ediinfocode")) return "EDIINFO.CODE";
		if (property.equals("ediinfodescription")) return "EDIINFO.DESCRIPTION";
		if (property.equals("edivalue1")) return "CUSTOMER.edivalue1";
		if (property.equals("edivalue2")) return "CUSTOMER.edivalue2";
		if (property.equals("edivalue3")) return "CUSTOMER.edivalue3";
		if (property.equals("edivalue4")) return "CUSTOMER.edivalue4";
		if (property.equals("porequired")) return "CUSTOMER.porequired";
		if (property.equals("subcontractor")) return "CUSTOMER.subcontractor";

		// The property name is already the qualified column and is returned unchanged.
		if (property.equals("COMPETITOR.CODE")) return "COMPETITOR.CODE";
		if (property.equals("COMPETITOR.NAME")) return "COMPETITOR.NAME";

		
		// Reached only when no name above matched. The message includes the rejected name.
		throw new IllegalArgumentException("Wrong column property " + property);
	}

	
	/**
	 * Each address prefix is stripped and the remainder is resolved through PDAddress, so
	 * "deliveryaddress.street" is looked up as "street". All three prefixes use the same address
	 * mapping, so the returned column does not say which address it came from. Properties without
	 * a prefix resolve against the customer's own columns.
	 */
	public String getDBColumnByProperty(String property){
		if (property.startsWith("deliveryaddress.")) {
			return PDAddress.getDBColumnByPropertyName(property.substring("deliveryaddress.".length()));
		}
		if (property.startsWith("invoiceaddress.")) {
			return PDAddress.getDBColumnByPropertyName(property.substring("invoiceaddress.".length()));
		}
		if (property.startsWith("mailaddress.")) {
			return PDAddress.getDBColumnByPropertyName(property.substring("mailaddress.".length()));
		}
		return getDBColumnByPropertyName(property);		
	}

	@Override
	public void loadInfoLink(Transaction trans, PersistentObject po)throws ServerArchipelException{
		CustomerLink customerLink = (CustomerLink)po;
		Connection con = trans.getConnection();
		PreparedStatement stmtLoadLink = null;
		ResultSet rs = null;
		try {
			// LEGACYCUSTOMERNUMBER stays in the select list, so the read positions below must step
			// over column 3.
			String sqlStatement = "select CUSTOMERNUMBER,NAME,LEGACYCUSTOMERNUMBER,SYSTEMUSER_ID,TIMESTAMP from CUSTOMER_LINK where CUSTOMER_LINK_ID = ?";			
			stmtLoadLink = con.prepareStatement(sqlStatement);
			int idx = 0;
			stmtLoadLink.setLong(++idx, customerLink.getID());
			rs = stmtLoadLink.executeQuery();
			if (!rs.next()) {
				// A missing link row is raised as NO_DATA_FOUND and handed to the same handler as
				// real SQL errors.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}		
			idx = 0;
			customerLink.setCustomerNumber(rs.getLong(++idx));
			customerLink.setName(rs.getString(++idx));
			// LEGACYCUSTOMERNUMBER is skipped
			++idx;
			// This reads column 4 because the legacy number was skipped.
			customerLink.setSystemUserID(rs.getLong(++idx));
			customerLink.setTimestamp(rs.getTimestamp(++idx));
		} catch (SQLException sqlE) {
			ExceptionHandlerServer.handle(sqlE);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadLink != null) stmtLoadLink.close();
			} catch (Exception ex2) {
				ExceptionHandlerServer.handle(ex2);
			}
		}		
		
	}

	
	
	@Override
	public void loadCustomerShortInfo(Transaction trans, PersistentObject po)throws ServerArchipelException{
		Customer customerLink = (Customer)po;
		Connection con = trans.getConnection();
		PreparedStatement stmtLoadLink = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select c.customernumber, c.name, c.defaultbusinessunit_id,\n"
								 +"       c.systemuser_id, c.timestamp, c.active, c.dateInactive\n" 
								 +"  from customer c where c.customer_id = ? ";
			stmtLoadLink = con.prepareStatement(sqlStatement);
			int idx = 0;
			stmtLoadLink.setLong(++idx, customerLink.getID());
			rs = stmtLoadLink.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}		
			idx = 0;
			customerLink.setNumber(rs.getLong(++idx));
			customerLink.setName(rs.getString(++idx));
			customerLink.setDefaultBU(new BusinessUnit(rs.getLong(++idx)));
			customerLink.setSystemUserID(rs.getLong(++idx));
			customerLink.setTimestamp(rs.getTimestamp(++idx));
			// Only the exact value "Y" counts as active. Null, lowercase or any other value gives
			// false.
			customerLink.setActive("Y".equals(rs.getString(++idx)));
			customerLink.setDateInactive(rs.getDate(++idx));
		} catch (SQLException sqlE) {
			ExceptionHandlerServer.handle(sqlE);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadLink != null) stmtLoadLink.close();
			} catch (Exception ex2) {
				ExceptionHandlerServer.handle(ex2);
			}
		}		
		
	}

	
	@Override
	public void loadInfoForPrintQueue(Transaction trans, Customer customer)throws ServerArchipelException{
	    Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    try {
	        // Every join is an inner join. A customer with no debtor row, default business unit or
	        // plant returns no row and ends in ExhaustedResultSetException. Column 8 is the
	        // customer's number and column 13 is the debtor's number.
	        String sqlStatement = "select BU.PLANT_ID, PLANT.CODE, PLANT.NAME, PLANT.LANGUAGE_ID," +
	        		              " CUST.DEFAULTBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION, CUST.CUSTOMERNUMBER, CUST.SEARCHNAME, " +
	                              "CUST.NAME, CUST.CUSTOMERMARKINGGARMENT, " +
	                              "CUST.DEBTOR_ID, DEBT.CUSTOMERNUMBER " +
	                              "from CUSTOMER CUST, CUSTOMER DEBT, BUSINESSUNIT BU, PLANT " +
	                              "where CUST.CUSTOMER_ID = ? " +
	                              "and CUST.DEBTOR_ID = DEBT.CUSTOMER_ID " +
	                              "and CUST.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
	                              "and BU.PLANT_ID = PLANT.PLANT_ID ";
	        stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			rs = stmt.executeQuery();
			if(!rs.next())
			   throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
	        // The default business unit must be set first, because the next lines reach the plant
	        // through getDefaultBU().
	        customer.setDefaultBU(new BusinessUnit(rs.getLong(5)));
	        customer.getDefaultBU().setPlant(new Plant(rs.getLong(1)));
	        customer.getDefaultBU().getPlant().setCode(rs.getString(2));
	        customer.getDefaultBU().getPlant().setName(rs.getString(3));
	        customer.getDefaultBU().getPlant().setLanguage(new Language(rs.getLong(4)));
	        customer.getDefaultBU().setCode(rs.getString(6));
	        customer.getDefaultBU().setDescription(rs.getString(7));
	        customer.setNumber(rs.getLong(8));
	        customer.setSearchName(rs.getString(9));
	        customer.setName(rs.getString(10));
	        customer.setMarkingGarment(rs.getString(11));
	        customer.setDebtor(new Debtor(rs.getLong(12)));
	        customer.getDebtor().setNumber(rs.getLong(13));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	    finally {
	        DbUtils.close(rs, stmt);
	        
	    }
	}

	
	 
	@Override
	public PersistentObject getInfoCustomerForWorkOrder(Transaction trans, Customer customer) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The left outer joins keep the customer row when a related customer is absent; its id
			// and number then both come back null.
			String sqlStatement = "select a.customerrelated,\r\n" + 
								  "       b.customer_id,\r\n" + 
								  "       b.customernumber,\r\n" + 
								  "       c.customer_id,\r\n" + 
								  "       c.customernumber,\r\n" + 
								  "       d.customer_id,\r\n" + 
								  "       d.customernumber,\r\n" + 
								  "       e.customer_id,\r\n" + 
								  "       e.customernumber,\r\n" + 
								  "       a.orderingstockroom_id,\r\n" + 
								  "       a.phaseddeliverywo,\r\n" +   
								  "       a.phaseddeliverysalesnote,\r\n" +   
								  "       a.directinvsalesnotes\r\n" +
								  "  from customer a\r\n" + 
								  "  left outer join customer b\r\n" + 
								  "    on a.debtor_id = b.customer_id\r\n" + 
								  "  left outer join customer c\r\n" + 
								  "    on a.masteraccount_id = c.customer_id\r\n" + 
								  "  left outer join customer d\r\n" + 
								  "    on a.commoncustomer_id = d.customer_id\r\n" + 
								  "  left outer join customer e\r\n" + 
								  "    on a.othercustomer_id = e.customer_id\r\n" + 
								  " where a.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 0;
			stmt.setLong(++index, customer.getID());
			rs = stmt.executeQuery();
			// With no row the customer is returned unchanged and no exception is raised.
			if(rs.next()){
				index = 1;
				customer.setCustomerRelated(rs.getInt(index++));
				long rslong = rs.getLong(index++);
				if(!rs.wasNull()){
					customer.setDebtor(new Debtor(rslong));
				}
				rslong = rs.getLong(index++);
				if(!rs.wasNull()){
					// This dereference relies on the join: a null debtor id always gives a null
					// number too, so a number is only applied after the Debtor was created. The
					// same holds for the three pairs below.
					customer.getDebtor().setNumber(rslong);
				}
				rslong = rs.getLong(index++);
				if(!rs.wasNull()){
					customer.setMasterAccount(new MasterAccount(rslong));
				}
				rslong = rs.getLong(index++);
				if(!rs.wasNull()){
					customer.getMasterAccount().setNumber(rslong);
				}
				rslong = rs.getLong(index++);
				if(!rs.wasNull()){
					customer.setCommonCustomer(new Customer(rslong));
				}
				rslong = rs.getLong(index++);
				if(!rs.wasNull()){
					customer.getCommonCustomer().setNumber(rslong);
				}
				rslong = rs.getLong(index++);
				if(!rs.wasNull()){
					customer.setOtherCustomer(new Customer(rslong));
				}
				rslong = rs.getLong(index++);
				if(!rs.wasNull()){
					customer.getOtherCustomer().setNumber(rslong);
				}
				long orderingStockRoomId = rs.getLong(index++);
				if(!rs.wasNull()){
					customer.setOrderingStockRoom(new StockRoom(orderingStockRoomId));
				} else {
					// Clears any stock room set earlier, so a null column always wins.
					customer.setOrderingStockRoom(null);
				}
				customer.setPhasedDeliveryWO(rs.getInt(index++));
				customer.setPhasedDeliverySalesNotes(rs.getInt(index++));
				customer.setDirectInvSalesNotes("Y".equals(rs.getString(index++)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs,stmt);
		}	
		return customer;	
	}

	
	@Override
	public Customer getCustomerRelatedInfo(Transaction trans, long id)throws ServerArchipelException{
		return getCustomerRelatedInfo(trans, id, true);
	}

	@Override
	public Customer getCustomerRelatedInfo(Transaction trans, long id, boolean loadMinimalInfo) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select CUSTOMERRELATED, DEBTOR_ID, MASTERACCOUNT_ID, COMMONCUSTOMER_ID, OTHERCUSTOMER_ID from CUSTOMER where CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, id);
			rs = stmt.executeQuery();
			if(rs.next()){
				int customerRelated = rs.getInt(1);
				// CUSTOMERRELATED selects whose data stands for this customer: 0 none, 1 itself, 2
				// DEBTOR_ID, 3 MASTERACCOUNT_ID, 4 COMMONCUSTOMER_ID, 5 OTHERCUSTOMER_ID. Any
				// other code leaves cust null and null is returned.
				if(customerRelated == 0){
					return null;
				} else {
					Customer cust = null;
					if(customerRelated == 1){
						cust = new Customer(id);
					}
					if(customerRelated == 2){
						cust = new Customer(rs.getLong(2));
					}
					if(customerRelated == 3){
						cust = new Customer(rs.getLong(3));
					}
					boolean allowCommonCustomer = false;
					// Code 4 is honoured only with the BDE or BUSINESSINTELLIGENCE module, or
					// database code "AMM". Otherwise cust stays null and the method returns null.
					allowCommonCustomer = AppServer.getInstance().hasModule("BDE") 
							|| AppServer.getInstance().hasModule("BUSINESSINTELLIGENCE")
							||AppServer.getInstance().getDatabaseCode().equals("AMM");
					if(customerRelated == 4 && allowCommonCustomer ){
						long customerID = rs.getLong(4);
						if(rs.wasNull()){
							return null;
						} else {
							cust = new Customer(customerID );
						}
					}
					if(customerRelated == 5){
						long customerID = rs.getLong(5);
						if(rs.wasNull()){
							return null;
						} else {
							cust = new Customer(customerID );							
						}
					}
					if(cust != null) {
						if(loadMinimalInfo) {
							// The reloaded customer carries its own CUSTOMERRELATED value, not the
							// code read here. The code is only copied onto cust when the minimal
							// load is skipped.
							cust = getCustomerMinimalInfo( trans, cust.getID());
						}
						else
						{
							cust.setCustomerRelated(customerRelated);
						}
					}
					return cust;
				}
			} else {
				// When the handler does not rethrow, control falls through to the final return
				// null.
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs,stmt);
		}	
		return null;
	}

	
	@Override
	public Customer getCustomerMinimalInfo(Transaction trans, long id)throws ServerArchipelException{
		// For id 42 the key is "#class obvatia.dal.customer.PDCustomer#42#". The class name keeps
		// it apart from other delegates that use cache 4.
		Object cacheKey = "#" + PDCustomer.class + "#" + id + "#";
		try {
			if (trans.isCaching() && trans.getCacheManager().getCache(4).isCached(cacheKey)) {
				return (Customer) trans.getCacheManager().getCache(4).get(cacheKey);
			}
		} catch (Exception ex) {
			// A failing cache lookup is only logged and the row is read from the database instead.
			ExceptionHandlerServer.addToLogOnly(ex.toString());
		}
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// CURRENCY is inner-joined, so a customer without a currency row gives no result and
			// ends in ExhaustedResultSetException. PLANTDEPARTMENT is outer-joined and may be
			// null.
			String sqlStatement = "SELECT C.CUSTOMERNUMBER, C.NAME,C.PAYMENTTYPE,C.SEARCHNAME,C.LEGALNAME, C.GARMENTINSURANCE, C.EDIMETHOD, C.OWNEDCONTAINER,  C.INSCANBASEDFORECAST , C.MASTERACCOUNT_ID,  C.DEFAULTBUSINESSUNIT_ID, P.PLANTDEPARTMENT_ID,  P.CODE, P.DESCRIPTION,  C.USEWEARERGARMENTSBUDGET, C.ORDERINGSTOCKROOM_ID, C.DEBTOR_ID, C.COMMONCUSTOMER_ID, C.OTHERCUSTOMER_ID, C.CUSTOMERRELATED  , C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE , C.SERVICETEAM_ID "
					+ ",(select cr.ranking from customerranking cr  where cr.customerranking_id = C.customerranking_id) "
					+", C.CURRENCY_ID, CC.DECIMALS, CC.CODE, C.INOUTSCANCONFIRMDEPTCHANGE, C.INVOICEFREQUENCY_ID, C.EMAIL, C.INFORMPRICEUPDATE, C.SORTCUSTOMER_ID, C.BONUS, C.BONUSINTERVAL, C.BONUSPAYABLE, C.RETURNSAMECONTAINER "
					+" FROM CUSTOMER C LEFT OUTER JOIN PLANTDEPARTMENT P ON C.PLANTDEPARTMENT_ID=P.PLANTDEPARTMENT_ID  JOIN CURRENCY CC ON CC.CURRENCY_ID = C.CURRENCY_ID "
					+" WHERE CUSTOMER_ID = ? ";					
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				Customer cust = new Customer(id);
				index = 1;
				cust.setNumber(rs.getLong(index++));
				cust.setName(rs.getString(index++));
				cust.setPaymentType(rs.getInt(index++));
				cust.setSearchName(rs.getString(index++));
				cust.setLegalName(rs.getString(index++));
				cust.setGarmentInsurance(rs.getInt(index++));
				cust.setEdiMethod(rs.getInt(index++));
				cust.setOwnedContainer(rs.getInt(index++));
				cust.  setInscanBasedForecast((rs.getString(index++)).equals ("Y")? true: false);
				cust.setMasterAccount(new MasterAccount(rs.getLong(index++)));
				cust.setDefaultBU(new BusinessUnit(rs.getLong(index++)));
				long id101 = rs.getLong(index++);
				if(rs.wasNull()){
					cust.setPlantDepartment(null);
					// Skips the department code and description so the later columns stay aligned.
					index +=2;
				} else {
					cust.setPlantDepartment(new PlantDepartment(id101));
					cust.getPlantDepartment().setCode(rs.getString(index++));
					cust.getPlantDepartment().setDescription(rs.getString(index++));
				}

				cust.setWearerGarmentsBudget("Y".equals(rs.getString(index++)));
				long idStockroom = rs.getLong(index++);
				if (!rs.wasNull()) {
					cust.setOrderingStockRoom(new StockRoom(idStockroom));
				} else {
					cust.setOrderingStockRoom(null);
				}
				long idDebtor = rs.getLong(index++);
				if (!rs.wasNull()) {
					cust.setDebtor(new Debtor(idDebtor));
				}
				long idCommonCust = rs.getLong(index++);
				if (!rs.wasNull()) {
					cust.setCommonCustomer(new Customer(idCommonCust));
				}
				long idOtherCust = rs.getLong(index++);
				if (!rs.wasNull()) {
					cust.setOtherCustomer(new Customer(idOtherCust));
				}
				cust.setCustomerRelated(rs.getInt(index++));
				cust.setActive(rs.getString(index++).equalsIgnoreCase("Y"));
				cust.setDateActive(rs.getDate (index++));  
				cust.setDateInactive(rs.getDate(index++));
				long idServiceTeam = rs.getLong(index++);
				if (!rs.wasNull()) {
					cust.setServiceTeam(new ServiceTeam(idServiceTeam));
				}
				// This object carries only the ranking text from the scalar subquery, which is
				// null when the customer has no ranking.
				CustomerRanking cr = new CustomerRanking(-1L);
				cr.setRanking(rs.getString(index++));
				cust.setCustomerRanking(cr);
				
				cust.setCurrency(new Currency(rs.getLong(index++)));
				cust.getCurrency().setDecimals(rs.getInt(index++));
				cust.getCurrency().setCode(rs.getString(index++));
				
				cust.setInOutscanConfirmDept("Y".equalsIgnoreCase(rs.getString(index++)));
				cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
				cust.setEMail(rs.getString(index++));
				cust.setInformPriceUpdate("Y".equalsIgnoreCase(rs.getString(index++)));
			    // The parameter id is reused for the sort customer. This is only harmless because
			    // cacheKey and cust were already built from the original id.
			    id = rs.getLong(index++);
			    if (!rs.wasNull()) {
			        cust.setSortCustomer(new Customer(id));
			    }
			    cust.setBonus(rs.getDouble(index++));
			    cust.setBonusInterval(rs.getInt(index++));
			    cust.setBonusPayable("Y".equals(rs.getString(index++)));
			    cust.setReturnSameContainer("Y".equals(rs.getString(index++)));
				// The customer is cached only after every field is filled. A cache failure is
				// logged and the loaded customer is still returned.
				try {
					if (trans.isCaching()) {
						trans.getCacheManager().getCache(4).addToCache(cacheKey, cust);
					}
				} catch(Exception ex) {
					ExceptionHandlerServer.addToLogOnly(ex.toString());
				}
			    return cust;
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			
		} catch (ExhaustedResultSetException | SQLException |IllegalArgumentException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Get the customerVariableServices
	 */
	public Customer getCustomerVariableServices(Transaction trans, long id)throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT  C.VARIABLESERVICES  FROM CUSTOMER C  WHERE CUSTOMER_ID = ? ";			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, id);
			rs = stmt.executeQuery();
			if(rs.next()){
				Customer cust = new Customer(id);
				// The returned Customer holds only the id and VARIABLESERVICES.
				cust.setVariableServices(rs.getInt(1));
				return cust;
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));	
			}					
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs,stmt);
		}	
		return null;
	}

	@Override
	public Customer getCustomerMinimalInfoForPDA(Transaction trans, long id) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The inner join on CURRENCY means a customer without a currency row is reported as no
			// data found. The result carries only the id, currency, decimals and minimum invoice
			// amount.
			String sqlStatement = " SELECT C.CURRENCY_ID , C.MINIMUMINVOICEAMOUNT, CC.DECIMALS " 
					+ " 	FROM CUSTOMER C, CURRENCY CC WHERE C.CURRENCY_ID = CC.CURRENCY_ID  AND C.CUSTOMER_ID = ? ";					
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				Customer cust = new Customer(id);
				cust.setCurrency(new Currency(rs.getLong(1)));
				cust.setMinimumInvoiceAmount(rs.getDouble(2));
				cust.getCurrency().setDecimals(rs.getInt(3));
				return cust;
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

  @Override
  public long getLastDistibutionOfLastDepartment(Transaction trans, long customerID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    /*returneaza ultimul distribution point(ca si toate datele acestuia) al ultimului department(care contine macar 1 ditributionpoint)
    al clientului. Ultimul department - cel cu departmentnumber ordonat descendent*/
    try {
      // Picks the highest active department number among the customer's departments that have at
      // least one active distribution point, then the highest active distribution point number in
      // that department.
      String sqlStatement =
          "select a.distributionpoint_id \n" +
          "  from distributionpoint a\n" +
          "   where a.distributionpointnumber =\n" +
          "       (select max(distributionpointnumber)\n" +
          "          from distributionpoint c\n" +
          "         where c.active = 'Y'\n" +
          "           and a.department_id = c.department_id\n" +
          "           and c.department_id =\n" +
          "               (select b.department_id\n" +
          "                  from department b\n" +
          "                 where b.customer_id = ? \n" +
          "                   and b.departmentnumber =\n" +
          "                       (select max(department.departmentnumber)\n" +
          "                          from department\n" +
          "                         where customer_id = ? \n" +
          "                           and active = 'Y'\n" +
          "                           and 1 <= (select count(*)\n" +
          "                                       from distributionpoint dp\n" +
          "                                      where dp.active = 'Y'\n" +
          "                                        and dp.department_id =\n" +
          "                                            department.department_id))))";
      stmt = con.prepareStatement(sqlStatement);
      // The customer ID is bound twice because both the department lookup and the max department
      // number subquery filter on it.
      stmt.setLong(1, customerID);
      stmt.setLong(2, customerID);
      rs = stmt.executeQuery();
      // This exception is caught by the catch below, so a customer with no matching point gets the
      // handler's outcome and 0, not an exception.
      if (!rs.next()) {
        throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found")); //$NON-NLS-1$
      }
      return rs.getLong(1);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // 0 is the result whenever the handler returns, both for no data and for any other failure.
      return 0L;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public ArrayList getVisitDaysOfCustomer(Transaction trans, long customerID, long departmentID, int typeOfMerchandise) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      try {
        String sqlStatement = "select distinct c.day_id from customerdeliveryday c where c.customer_id = ? "; //$NON-NLS-1$
        // Clauses are appended in the same order as the binds below, so a new filter must be added
        // to both places in the same position.
        if (departmentID > 0) {
          sqlStatement = sqlStatement + "and not exists (select dd.day_id from deliveryday dd where  " + //$NON-NLS-1$
                         "dd.department_id = ? and " + //$NON-NLS-1$
                         "dd.day_id = c.day_id) "; //$NON-NLS-1$
        }
        if (typeOfMerchandise > 0) {
          sqlStatement = sqlStatement + "and c.typeofmerchadise = ? "; //$NON-NLS-1$
        }
        sqlStatement = sqlStatement + "order by c.day_id asc ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, customerID);
        // Placeholder indexes shift with the optional clauses. With both filters the department is
        // 2 and the merchandise type 3; with only the type, the type is 2.
        if (departmentID > 0) {
          stmt.setLong(2, departmentID);
          if (typeOfMerchandise > 0) {
            stmt.setInt(3, typeOfMerchandise);
          }
        }
        else if (typeOfMerchandise > 0) {
          stmt.setInt(2, typeOfMerchandise);
        }
        rs = stmt.executeQuery();
        // Fetch size is only a starting capacity. The list holds distinct Integer day IDs in
        // ascending order.
        ArrayList a = new ArrayList(rs.getFetchSize());
        while (rs.next()) {
          a.add(rs.getInt(1));
        }
        return a;
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
        // Null marks a failure. A customer with no matching days gets an empty list.
        return null;
      }
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  public ArrayList getCustomersToInvoice(Transaction trans, long clusterID, boolean onlyConsolidated) throws
      ServerArchipelException {
    // Shorter overloads fill the remaining arguments with null business unit and rent periods and
    // every extra flag false.
    return getCustomersToInvoice(trans, clusterID, onlyConsolidated, null, null, false);
  }

  public ArrayList getCustomersToInvoice(Transaction trans, long clusterID, boolean onlyConsolidated,
                                         ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU,
                                         boolean onlyGenerateCorectionInv) throws ServerArchipelException {
    return getCustomersToInvoice(trans, clusterID, onlyConsolidated, allowedCustomerRentPeriods, invoicedBU,
                                 onlyGenerateCorectionInv, false);
  }

  public ArrayList getCustomersToInvoice(Transaction trans, long clusterID, boolean onlyConsolidated,
                                         ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU,
                                         boolean onlyGenerateCorectionInv,
                                         boolean filterOnDefaultOrProcessedBU) throws ServerArchipelException {
    return getCustomersToInvoice(trans, clusterID, onlyConsolidated, allowedCustomerRentPeriods, invoicedBU,
                                 onlyGenerateCorectionInv, filterOnDefaultOrProcessedBU, false, false, false, false);
  }

  @Override
  public ArrayList getCustomersToInvoice(Transaction trans, long clusterID, boolean onlyConsolidated,
                                         ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU,
                                         boolean onlyGenerateCorectionInv, boolean filterOnDefaultOrProcessedBU,
                                         boolean onlyPWBCustomers, boolean corectionsOnly,
                                         boolean fromConsolidatedInvoice, boolean finalizeRevenueInvoices) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // One timestamp for all six date binds of each correction flag, so every date check in the
    // statement uses the same moment.
    Date dateActive = new Date(System.currentTimeMillis());
    try {
      String sqlStatement = getStatementCustomersToInvoice(-1, -1, -1, onlyConsolidated, false,
                                                           allowedCustomerRentPeriods, invoicedBU,
                                                           onlyGenerateCorectionInv, filterOnDefaultOrProcessedBU,
                                                           onlyPWBCustomers, false, clusterID, corectionsOnly, fromConsolidatedInvoice,
                                                           finalizeRevenueInvoices);
      // The ordering is appended after the builder, so the builder's text must end where an order
      // by clause can follow.
      sqlStatement += "order by CUST.CUSTOMERNUMBER ";
      stmt = con.prepareStatement(sqlStatement);
      int bind = 1;
      // Bind order must match the placeholder order in the text from
      // getStatementCustomersToInvoice: cluster ID first, then the business unit ID (three times
      // when filtering on default or processed unit, twice when that finalizes revenue invoices
      // from a consolidated invoice, once otherwise unless finalizing or from a consolidated
      // invoice), then a type code and six dates for each correction flag that is set.
      stmt.setLong(bind++, clusterID);
      if (invoicedBU != null) {
        if (filterOnDefaultOrProcessedBU) {
          stmt.setLong(bind++, invoicedBU.getID());
          stmt.setLong(bind++, invoicedBU.getID());
          if (!(finalizeRevenueInvoices && fromConsolidatedInvoice))
            stmt.setLong(bind++, invoicedBU.getID());
        }
        else if (!finalizeRevenueInvoices && !fromConsolidatedInvoice) {
          stmt.setLong(bind++, invoicedBU.getID());
        }
      }
      if (onlyGenerateCorectionInv) {
        stmt.setInt(bind++, 1); //corection
        for (int j = 0; j < 6; j++) {
          stmt.setDate(bind++, dateActive);
        }
      }
      if (corectionsOnly) {
        stmt.setInt(bind++, 3); //corection fara sold
        for (int j = 0; j < 6; j++) {
          stmt.setDate(bind++, dateActive);
        }
      }
      rs = stmt.executeQuery();
      // Rows must be fully read here, because the result set is closed in finally once this
      // returns.
      return getCustomersToInvoiceFromRS(trans, rs);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  public ArrayList getCustomersToInvoice(Transaction trans, long invoiceFrequencyID, long minCustomerNo,
                                         long maxCustomerNo,
                                         boolean onlyConsolidated, boolean excludeCustomersInCluster) throws
      ServerArchipelException {
    // Same defaults as the cluster variant: no rent periods, no business unit, and all extra flags
    // false.
    return getCustomersToInvoice(trans, invoiceFrequencyID, minCustomerNo, maxCustomerNo, onlyConsolidated,
                                 excludeCustomersInCluster, null, null, false);
  }

  @Override
  public ArrayList getCustomersToInvoice(Transaction trans, long invoiceFrequencyID, long minCustomerNo,
                                         long maxCustomerNo,
                                         boolean onlyConsolidated, boolean excludeCustomersInCluster,
                                         ArrayList allowedCustomerRentPeriods,
                                         BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv) throws
      ServerArchipelException {
    return getCustomersToInvoice(trans, invoiceFrequencyID, minCustomerNo, maxCustomerNo, onlyConsolidated,
                                 excludeCustomersInCluster, allowedCustomerRentPeriods, invoicedBU,
                                 onlyGenerateCorectionInv, false);
  }

  public ArrayList getCustomersToInvoice(Transaction trans, long invoiceFrequencyID, long minCustomerNo,
                                         long maxCustomerNo,
                                         boolean onlyConsolidated, boolean excludeCustomersInCluster,
                                         ArrayList allowedCustomerRentPeriods,
                                         BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv,
                                         boolean filterOnDefaultOrProcessedBU) throws ServerArchipelException {
    return getCustomersToInvoice(trans, invoiceFrequencyID, minCustomerNo, maxCustomerNo, onlyConsolidated,
                                 excludeCustomersInCluster, allowedCustomerRentPeriods, invoicedBU,
                                 onlyGenerateCorectionInv, filterOnDefaultOrProcessedBU, false, false, false, false);
  }

    /**
     * Builds the customer selection SQL from the flags. Each flag adds a condition, with or
     * without placeholders, in a fixed order that callers must bind in the same sequence.
     */
    public String getStatementCustomersToInvoice(
            long invoiceFrequencyID, 	long minCustomerNo, long maxCustomerNo,
            boolean onlyConsolidated, 	boolean excludeCustomersInCluster,
            ArrayList allowedCustomerRentPeriods,
            BusinessUnit invoicedBU,
            boolean onlyGenerateCorectionInv,
            boolean filterOnDefaultOrProcessedBU,
            boolean onlyPWBCustomers,
            boolean onlyFirstColumn,
            long clusterID,
            boolean corectionsOnly,
            boolean fromConsolidatedInvoice,
            boolean finalizeRevenueInvoices ) throws ServerArchipelException {	
        String strSqlStatement = "select CUST.CUSTOMER_ID "
            + ((onlyFirstColumn) ? "" : ", CUST.CUSTOMERNUMBER, CUST.NAME, CUST.PAYMENTMETHOD, CUST.DATEACTIVE, CUST.DATEINACTIVE, CUST.INVOICEFREQUENCY_ID, CUST.CURRENCY_ID, CURRENCY.INVOICEAMOUNTDECIMALS, "
                    + "CUST.DEBTOR_ID, DEBT.CUSTOMERNUMBER, DEBT.NAME, CBI.CREDITSQUEEZEPERC, DEBT.INVOICEADDRESS_ID, CUST.STATES_ID, "
                    + "CUST.CITYTAXAUTHORITY_ID, CUST.COUNTYTAXAUTHORITY_ID, CUST.LANGUAGE_ID, CUST.MINIMUMINVOICEAMOUNT, CUST.TAXABLE, CUST.CHARGEREPAIRS, "
                    + "CUST.CHARGERESIDUALVALUE, CUST.DAYSNOPREPCHARGE, DEBT.COUNTRY_ID, CUST.SPLITINVOICES, CUST.COUNTRY_ID, CUST.GARMENTRENTSPECIFICATION, "
                    + "CUST.LEGALNAME, DEBT.LEGALNAME, CUST.INVOICEADDRESS_ID, CUST.EXTRANAME1, CUST.EXTRANAME2, DEBT.EXTRANAME1, DEBT.EXTRANAME2, "
                    + "CURRENCY.EXCHANGERATE, CBI.CONSOLIDATEDINVOICE, CUST.DIRECTINVDELIVERIES, CUST.DIRECTINVCLEANWEIGHTS, CUST.DIRECTINVSOILWEIGHTS, CUST.DIRECTINVMINIMUMAMOUNT, "
                    + "PT.PAYMENTTERMS_ID, PT.NETPAYMENTDAYS, PT.DISCOUNTDAYS, "
                    + "CUST.VISITADDRESS_ID, CLM.CUSTOMER_ID, CLM.CHARGERENT, CLM.CHARGESERVICE, CLM.FIXEDNUMBERBANK, CUST.GARMENTRENTSPECIFICATION, CUST.RENTPERIOD, "
                    + "CUST.CODELABELLAYOUT_ID, CUST.NAMELABELLAYOUT_ID, LLCODE.CODE, LLNAME.CODE, PT.PAYMENTDISCOUNT, CUST.WEEKLYMININVAMOUNT, CURRENCY.CODE,  "
                    + " CBI.financechargeputon, CBI.financechargedays, CUST.chargelosscharge, CUST.garmentinsurance, CUST.INSURANCEPRICETYPE, "
                    + "CUST.chargerepaircog, CUST.emblemspecification, CUST.DEFAULTBUSINESSUNIT_ID, CURRENCY.DECIMALS "
                    + " , CBI.printinvoice,"
                    + "CBI.paybycustomer_link_id "
                    + " , (SELECT pCBI.PAYBYCUSTOMER FROM CUSTOMERBILLINGINFO pCBI WHERE pCBI.CUSTOMER_ID = CBI.paybycustomer_link_id) "
            + " , CR.CUSTOMER_ID "
            + ", CUST.CONTRACTUSAGE "
            + " , clust.CLUSTER_ID, \n"
            + "CUST.SPLITINVOICESPERACTIVITY, cust.mininvamounttobereached, CC.CLUSTER_ID "
            + ", (select COUNTRY.CODE from COUNTRY where COUNTRY.COUNTRY_ID = DEBT.COUNTRY_ID), "
            + "CUST.VARIABLESERVICES, CUST.CHARGESERVICECOSTS, CUST.MININVOICEPERSPLITGROUP "
            + ", CBI.sendinvoiceby, CUST.chargelossforpoolitems,  DEBT.EMAIL, CUST.sendinvoiceto, CUST.EMAIL,"
            + "CUST.DEPRECIATIONLOSSCHARGE, CUST.RECEIVEFROMLAUNDRYSCAN, "
            + "CUST.SENDTOLAUNDRYSCAN, CUST.REPAIRSPECIFICATIONONINVOICE, CUST.CONTRACTCOEFFICIENT ");
        // Only a positive invoiceFrequencyID limits the CC and clust derived tables to clusters
        // with that frequency. Otherwise they hold every cluster membership and add no
        // placeholder.
        strSqlStatement +=
            "from CUSTOMER CUST "
            + "left outer join CUSTOMERLOCKERMANAGEMENT CLM "
            + "on CUST.CUSTOMER_ID = CLM.CUSTOMER_ID "
            + " left outer join (select CC.CUSTOMER_ID,CC.CLUSTER_ID from CUSTOMERSPERCLUSTER CC "
            + (invoiceFrequencyID > 0
            ? ", \tCUSTOMERCLUSTER C                                  \t\t\t\twhere C.INVOICEFREQUENCY_ID = ? and                                       \tCC.CLUSTER_ID  = C.CLUSTER_ID ) " : ")")
            + " CC "
            + "\t\t\t\t\t\ton CC.CUSTOMER_ID = CUST.CUSTOMER_ID "
            + " left outer join LABELLAYOUT LLCODE "
            + "ON LLCODE.LABELLAYOUT_ID = CUST.CODELABELLAYOUT_ID "
            + " left outer join LABELLAYOUT LLNAME ON LLNAME.LABELLAYOUT_ID = CUST.NAMELABELLAYOUT_ID "
            + " left outer join CUSTOMERRESIDENTIALSETTINGS CR ON CR.CUSTOMER_ID = CUST.CUSTOMER_ID, "
            + " CUSTOMER DEBT "
            + "left outer join (select CC2.CUSTOMER_ID,CC2.CLUSTER_ID from CUSTOMERSPERCLUSTER CC2  "
            + (invoiceFrequencyID > 0
            ? ", CUSTOMERCLUSTER C2 \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere C2.INVOICEFREQUENCY_ID = ? and\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t    CC2.CLUSTER_ID  = C2.CLUSTER_ID ) " : ")")
            + " clust "
            + "\t\t\t\t\t\t\t on DEBT.CUSTOMER_ID = clust.CUSTOMER_ID "
            + ", CURRENCY, CUSTOMERBILLINGINFO CBI, PAYMENTTERMS PT "
            + "where CUST.DEBTOR_ID = DEBT.CUSTOMER_ID and "
            + ((clusterID > 0)
            ? " CC.CLUSTER_ID = ? and "
            : "")

            + "CUST.DEBTOR_ID = CBI.CUSTOMER_ID and "
            + "CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID and "
            + "CUST.ACTIVE = 'Y' and "
            + "CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID ";

        if (minCustomerNo > 0 || maxCustomerNo > 0) { //Ako se trazi za range of customers, minCustomerNo i maxCustomerNo nece biti -1
            if (finalizeRevenueInvoices) {
                // When finalizing, the range is matched on customer numbers of any customer and
                // mapped to their debtors. An out-of-range debtor is still returned if one of its
                // customers falls inside.
                strSqlStatement += "and CUST.CUSTOMER_ID in (select distinct CT.DEBTOR_ID from CUSTOMER CT where CT.CUSTOMERNUMBER >= ? and CT.CUSTOMERNUMBER <= ?)";
            } else {
                strSqlStatement += "and CUST.CUSTOMERNUMBER >= ? and CUST.CUSTOMERNUMBER <= ? ";
            }
        }

        // Any value except -1 adds this filter, including 0, which gets no cluster placeholders at
        // line 61 but is still bound here as a frequency.
        if (invoiceFrequencyID != -1) {
            // Split-per-activity customers match through any activity with the frequency. When
            // coming from a consolidated invoice, only the customer's own frequency counts.
            if (hasInvoicePerActivity() && !fromConsolidatedInvoice) {
                strSqlStatement = strSqlStatement
                    + "  and ((CUST.SPLITINVOICESPERACTIVITY = 'N' and \n"
                    + "         \t\t\t\t\t\t\t\t\t\t\t\t\t\t CUST.INVOICEFREQUENCY_ID = ? ) \n"
                    + "         \t\t\t\t\t\t\t\t\t\t\t\t\t\t or \n"
                    + "        \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t(CUST.SPLITINVOICESPERACTIVITY = 'Y' and \n"
                    + "        \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t exists (select 1\n"
                    + "                 \t\t\t\t\t\t\t\t\t\t\t\t\t\t from  CUSTOMERACTIVITIES CA \n"
                    + "                 \t\t\t\t\t\t\t\t\t\t\t\t\t\t where CA.INVOICEFREQUENCY_ID = ? and \n"
                    + "                       \t\t\t\t\t\t\t\t\t\t\t\t\t\t CA.CUSTOMER_ID = CUST.CUSTOMER_ID)))";
            } else {
                strSqlStatement += "and CUST.INVOICEFREQUENCY_ID = ? ";
            }
        }

        // When finalizing revenue invoices over a customer range, line 93 already restricts CUST
        // to debtor ids, so the consolidated-debtor condition is left out.
        if (onlyConsolidated && !(finalizeRevenueInvoices && (minCustomerNo >= 1 || maxCustomerNo >= 1))) {
            strSqlStatement += "and CUST.CUSTOMER_ID = DEBT.CUSTOMER_ID and "
                + "CBI.CONSOLIDATEDINVOICE = 'Y' ";
        }

        if (excludeCustomersInCluster) {
            if (hasInvoicePerActivity()) {
                strSqlStatement =
                    strSqlStatement + " and not exists ( select 1 \n"
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom CUSTOMERSPERCLUSTER CC1, CUSTOMERCLUSTER C1 \n"
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere CC1.CUSTOMER_ID = CUST.CUSTOMER_ID and \n"
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t      CC1.CLUSTER_ID  = C1.CLUSTER_ID and \n"
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t  C1.INVOICEFREQUENCY_ID = ? )";
            } else {
                strSqlStatement =
                    strSqlStatement + " and not exists ( select 1 \n"
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom CUSTOMERSPERCLUSTER CC3 \n"
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere CC3.CUSTOMER_ID = CUST.CUSTOMER_ID) \n";
            }
        }

        // Rent periods are written into the SQL as integer literals, not bound. For example, [1,
        // 4] gives " and CUST.RENTPERIOD IN (1, 4 ) ". Each element must be an Integer or the cast
        // throws ClassCastException. An empty or null list adds no filter.
        if (allowedCustomerRentPeriods != null && allowedCustomerRentPeriods.size() >= 1) {
            Iterator itRentPeriods;
            StringBuilder sbSqlStatement;

            itRentPeriods = allowedCustomerRentPeriods.iterator();

            strSqlStatement += " and CUST.RENTPERIOD IN (";

            sbSqlStatement = new StringBuilder();

            ABSUtil.concatenateStringsToStringBuilder(sbSqlStatement, new String[]{strSqlStatement});

            // Puts a separator before every element except the first.
            boolean flega = true;
            while (itRentPeriods.hasNext()) {
                if (!flega) {
                    ABSUtil.concatenateStringsToStringBuilder(sbSqlStatement, new String[]{", "});
                }
                flega = false;

                ABSUtil.concatenateStringsToStringBuilder(sbSqlStatement, new String[]{((Integer) itRentPeriods.next()).intValue() + ""});

            }

            ABSUtil.concatenateStringsToStringBuilder(sbSqlStatement, new String[]{" ) "});

            strSqlStatement = sbSqlStatement.toString();
        }

        if (invoicedBU != null) {
            if (filterOnDefaultOrProcessedBU) {
                // Matches debtors of any customer whose default business unit or an activity's
                // invoice business unit is the given one.
                if (finalizeRevenueInvoices && fromConsolidatedInvoice) {

                    strSqlStatement = strSqlStatement+"and CUST.CUSTOMER_ID in"+
                            " (select distinct CT.DEBTOR_ID"+
                            " from CUSTOMER CT where ((CT.DEFAULTBUSINESSUNIT_ID = ?) or exists"+
                            "  (select CA.CUSTOMER_ID from CUSTOMERACTIVITIES CA"+
                            "   where CA.CUSTOMER_ID = CT.CUSTOMER_ID and CA.INVOICEBUSINESSUNIT_ID = ?)))";

                } else {
                    strSqlStatement += "and ((CUST.DEFAULTBUSINESSUNIT_ID = ?) or (CUST.DEFAULTINVOICEBUSINESSUNIT_ID = ?) or exists (select CA.CUSTOMER_ID from CUSTOMERACTIVITIES CA ";
                    strSqlStatement += "where CA.CUSTOMER_ID = CUST.CUSTOMER_ID and ";
                    strSqlStatement += "CA.INVOICEBUSINESSUNIT_ID = ?)) ";
                }
            } else {
                // When finalizing or coming from a consolidated invoice without the default-BU
                // option, no BU condition is added. The bind at line 285 mirrors this.
                if (!finalizeRevenueInvoices && !fromConsolidatedInvoice) {
                    strSqlStatement += "and exists (select 1 from CUSTOMERACTIVITIES CA ";
                    strSqlStatement += "where CA.CUSTOMER_ID = CUST.CUSTOMER_ID and ";
                    strSqlStatement += "CA.INVOICEBUSINESSUNIT_ID = ?) ";
                }
            }
        }

        // Seven placeholders: billing method, then six dates, bound at line 291 as billing method
        // 1 and the current date.
        if (onlyGenerateCorectionInv) {
            strSqlStatement += "and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC \n"
                + "                      where PLPC.CUSTOMER_ID = CUST.CUSTOMER_ID and \n"
                + "                            PLPC.CHANGESPERWEEK = 'N' AND PLPC.BILLINGMETHOD = ? AND \n"
                + "                            ((PLPC.DATEACTIVE <= ? AND ? <= CUST.DATEINACTIVE ) or (PLPC.DATEACTIVE <= CUST.DATEINACTIVE AND CUST.DATEINACTIVE <= ? ))\n"
                + "                            and ((PLPC.DATEINACTIVE >= ? AND ? <= CUST.DATEINACTIVE) or (PLPC.DATEINACTIVE >= CUST.DATEINACTIVE AND CUST.DATEINACTIVE <= ?)))";
        }
        if (onlyPWBCustomers) {
            strSqlStatement += "and exists (select 1 from customerresidentialsettings crs "
                + "where crs.customer_id = CUST.customer_id)";
        }
        // Same seven placeholders as line 188, bound at line 298 with billing method 3.
        if (corectionsOnly) {
            strSqlStatement += "and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC "
                + "                      where PLPC.CUSTOMER_ID = CUST.CUSTOMER_ID and "
                + "                            PLPC.INVOICEFREQRELATEDRENTPRICE = 'Y' AND PLPC.INVENTORYBILLINGTYPE = 0 AND "
                + "                            PLPC.BILLINGMETHOD = ? AND "
                + "                            ((PLPC.DATEACTIVE <= ? AND ? <= CUST.DATEINACTIVE ) or (PLPC.DATEACTIVE <= CUST.DATEINACTIVE AND CUST.DATEINACTIVE <= ? ))\n"
                + "                            and ((PLPC.DATEINACTIVE >= ? AND ? <= CUST.DATEINACTIVE) or (PLPC.DATEINACTIVE >= CUST.DATEINACTIVE AND CUST.DATEINACTIVE <= ?)))";
        }

        return strSqlStatement;
    }

    @Override
    public ArrayList getCustomersToInvoice(
            Transaction trans, long invoiceFrequencyID,
            long minCustomerNo, long maxCustomerNo,
            boolean onlyConsolidated, boolean excludeCustomersInCluster,
            ArrayList allowedCustomerRentPeriods,
            BusinessUnit invoicedBU,
            boolean onlyGenerateCorectionInv,
            boolean filterOnDefaultOrProcessedBU,
            boolean onlyPWBCustomers,
            boolean corectionsOnly,
            boolean fromConsolidatedInvoice,
            boolean finalizeRevenueInvoices) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Taken once, so all six date comparisons of a correction filter use the same instant.
        java.sql.Date dateActive = new java.sql.Date(System.currentTimeMillis());

        try {
            String strSqlStatement = getStatementCustomersToInvoice(
                    invoiceFrequencyID, minCustomerNo, maxCustomerNo,
                    onlyConsolidated, excludeCustomersInCluster,
                    allowedCustomerRentPeriods, invoicedBU,
                    onlyGenerateCorectionInv,
                    filterOnDefaultOrProcessedBU,
                    onlyPWBCustomers,
                    false,
                    -1,
                    corectionsOnly,
                    fromConsolidatedInvoice,
                    finalizeRevenueInvoices);
            strSqlStatement += "order by CUST.CUSTOMERNUMBER ";

            // Each setXxx call below must follow the order in which the placeholders appear in the
            // built SQL: the two cluster subqueries, the customer number range, the invoice
            // frequency filter, the cluster exclusion, the business unit filter and then the
            // correction filters. A new condition in getStatementCustomersToInvoice needs its bind
            // added here at the same position.
            int bind = 1; //trenutna pozicija za setLong
            stmt = con.prepareStatement(strSqlStatement);

            // The first of two identical binds: the derived tables CC (joined to CUST) and clust
            // (joined to DEBT) each get a frequency placeholder when invoiceFrequencyID > 0.
            if (invoiceFrequencyID > 0) {
                stmt.setLong(bind, invoiceFrequencyID);
                bind++;
            }
            if (invoiceFrequencyID > 0) {
                stmt.setLong(bind, invoiceFrequencyID);
                bind++;
            }

            if (minCustomerNo > 0 || maxCustomerNo > 0) { //Ako se trazi za range of customers, minCustomerNo i maxCustomerNo nece biti -1
                stmt.setLong(bind, minCustomerNo);
                bind++;
                stmt.setLong(bind, maxCustomerNo);
                bind++;
            }

            // The per-activity variant has two placeholders, one for the split 'N' branch and one
            // for the CUSTOMERACTIVITIES branch, so it binds the frequency twice. The other
            // variant binds it once.
            if (invoiceFrequencyID != -1) {
                if (hasInvoicePerActivity() && !fromConsolidatedInvoice) {
                    stmt.setLong(bind, invoiceFrequencyID);
                    bind++;
                }
                stmt.setLong(bind, invoiceFrequencyID);
                bind++;
            }

            // Only the per-activity exclusion carries a frequency placeholder. The plain variant
            // excludes customers in any cluster and binds nothing.
            if (excludeCustomersInCluster && hasInvoicePerActivity()) {
                stmt.setLong(bind, invoiceFrequencyID);
                bind++;
            }

            if (invoicedBU != null) {
                if (filterOnDefaultOrProcessedBU) {
                    stmt.setLong(bind, invoicedBU.getID());
                    bind++;
                    stmt.setLong(bind, invoicedBU.getID());
                    bind++;
                    // Finalizing revenue invoices from a consolidated invoice compares it twice only.
                    if (!(finalizeRevenueInvoices && fromConsolidatedInvoice)) {
                        stmt.setLong(bind, invoicedBU.getID());
                        bind++;
                    }
                } else if (!finalizeRevenueInvoices && !fromConsolidatedInvoice) {
                    stmt.setLong(bind, invoicedBU.getID());
                    bind++;
                }
            }

            if (onlyGenerateCorectionInv) {
                // Billing method 1 matches the onlyGenerateCorectionInv filter. The six dates that
                // follow fill its date comparisons in order.
                stmt.setInt(bind++, 1);
                for (int j = 0; j < 6; j++) {
                    stmt.setDate(bind++, dateActive);
                }
            }

            if (corectionsOnly) {
                // Billing method 3 matches the corectionsOnly filter.
                stmt.setInt(bind++, 3);
                for (int j = 0; j < 6; j++) {
                    stmt.setDate(bind++, dateActive);
                }
            }

            rs = stmt.executeQuery();

            return getCustomersToInvoiceFromRS(trans, rs);
        } catch (SQLException | ServerArchipelException e) {
            // Errors go to the handler and the method returns null, so callers must handle a null
            // list.
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // Only the result set and statement are closed. The connection belongs to the
            // transaction.
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the latest of the earliest cut-off dates of the customers selected
     * for invoicing, or null when none of them has a cut-off date.
     */
    @Override
    public Date getLastCustomerCutOffDate(Transaction trans,
            Cluster cluster,
            InvoiceFrequency invoiceFrequency,
            long minCustomerNo,
            long maxCustomerNo,
            boolean onlyConsolidated,
            boolean excludeCustomersInCluster, ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU,
            boolean onlyGenerateCorectionInv, boolean filterOnDefaultOrProcessedBU, boolean onlyPWBCustomers)
            throws ServerArchipelException {
        // The connection belongs to the transaction, so only the result set and statement are
        // closed below.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Taken once so that all six date binds for the correction-invoice filter use the same
        // instant.
        Date dateActive = new Date(System.currentTimeMillis());

        try {
            // -1 marks "not given". The binds below skip a placeholder when its value is -1, so
            // the generated customer subquery must leave out the same clauses.
            long invoiceFrequencyID = -1;
            if (invoiceFrequency != null){
                invoiceFrequencyID = invoiceFrequency.getID();
            }
            long clusterID = -1;
            if (cluster != null){
                clusterID = cluster.getID();
            }

            // A customer number of 0 is treated as no bound. If only one bound is given, both
            // placeholders are still bound and the other one carries -1.
            if (minCustomerNo == 0){
                minCustomerNo = -1;
            }
            if (maxCustomerNo == 0){
                maxCustomerNo = -1;
            }

            String sqlSelectCustomers = getStatementCustomersToInvoice(
                    invoiceFrequencyID,
                    minCustomerNo,
                    maxCustomerNo,
                    onlyConsolidated,
                    excludeCustomersInCluster, allowedCustomerRentPeriods, invoicedBU, onlyGenerateCorectionInv,
                    filterOnDefaultOrProcessedBU, onlyPWBCustomers,
                    true, clusterID, false, false, false);

            // The customer subquery is placed inline, so its placeholders come before the
            // INVOICEBUSINESSUNIT_ID placeholder. Sorting the per-customer minimum cut-off dates
            // descending puts the latest of them in the first row.
            String sqlStatement = "select min(CUSTOMERACTIVITIES.CUTOFFDATE), CUSTOMER_ID \n" 
            	+ "from CUSTOMERACTIVITIES \n"
                + "where CUSTOMER_ID in ( "
            	+ sqlSelectCustomers 
            	+ ") and INVOICEBUSINESSUNIT_ID = ? and CUTOFFDATE is not null \n"
                + "group by CUSTOMER_ID \n"
            	+ "order by min(CUSTOMERACTIVITIES.CUTOFFDATE) desc";

            stmt = con.prepareStatement(sqlStatement);

            // The binding order must match the order of the placeholders in the generated SQL
            // exactly. Adding or moving a clause there means changing this sequence as well.
            int bind = 1;

            // With a positive frequency ID, the cluster derived tables CC and clust each have a
            // frequency placeholder, so it is bound twice.
            if (invoiceFrequencyID > 0) {
                stmt.setLong(bind, invoiceFrequencyID);
                ++bind;
                stmt.setLong(bind, invoiceFrequencyID);
                ++bind;
            }

            if (clusterID != -1) {
                stmt.setLong(bind, clusterID);
                ++bind;
            }

            if ((minCustomerNo != -1) || (maxCustomerNo != -1)) {
                stmt.setLong(bind, minCustomerNo);
                ++bind;
                stmt.setLong(bind, maxCustomerNo);
                ++bind;
            }

            if (invoiceFrequencyID != -1) {
                if (hasInvoicePerActivity()) {
                    stmt.setLong(bind, invoiceFrequencyID);
                    ++bind;
                }
                stmt.setLong(bind, invoiceFrequencyID);
                ++bind;
            }

            // This is bound even when the frequency ID is -1.
            if (excludeCustomersInCluster && hasInvoicePerActivity()) {
                stmt.setLong(bind, invoiceFrequencyID);
                ++bind;
            }

            if (invoicedBU != null) {
                // This flag makes the subquery compare the business unit three times (default,
                // default invoice and activity business unit), so the ID is bound three times.
                if (filterOnDefaultOrProcessedBU) {
                    stmt.setLong(bind, invoicedBU.getID());
                    ++bind;
                    stmt.setLong(bind, invoicedBU.getID());
                    ++bind;
                    stmt.setLong(bind, invoicedBU.getID());
                    ++bind;
                }
                else {
                    stmt.setLong(bind, invoicedBU.getID());
                    ++bind;
                }
            }

            if (onlyGenerateCorectionInv) {
                // The correction-invoice filter takes a flag of 1 followed by six dates, all set
                // to the current instant.
                stmt.setInt(bind++, 1);
                stmt.setDate(bind++, dateActive);
                stmt.setDate(bind++, dateActive);
                stmt.setDate(bind++, dateActive);
                stmt.setDate(bind++, dateActive);
                stmt.setDate(bind++, dateActive);
                stmt.setDate(bind++, dateActive);
            }

            // The final placeholder is INVOICEBUSINESSUNIT_ID in the outer query. It is bound to
            // the session's business unit, not to invoicedBU.
            stmt.setLong(bind, getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();

            // Only the first row is read. With the descending sort, that row holds the latest
            // earliest date.
            if (rs.next()) {
                return rs.getDate(1);
            } else {
                return null;
            }
        } catch (Exception e) {
            // A failure is handled here and also returns null, so a caller cannot tell it apart
            // from "no cut-off date".
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Builds one Customer per row from fixed column positions, so the select list and these
     * indexes must change together. Each wasNull() check must directly follow the read it refers
     * to.
     */
    private ArrayList getCustomersToInvoiceFromRS(Transaction trans, ResultSet rs)
            throws SQLException, ServerArchipelException {
        // The fetch size is only a capacity hint; a value of 0 still gives a usable list.
        ArrayList result = new ArrayList(rs.getFetchSize());

        while (rs.next()) {
            Customer cust = new Customer(rs.getLong(1));
            
            cust.setNumber(rs.getLong(2));
            cust.setName(rs.getString(3));
            cust.setPaymentMethod(rs.getInt(4));
            cust.setDateActive(rs.getDate(5));
            cust.setDateInactive(rs.getDate(6));
            cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(7)));

            cust.setCurrency(new Currency(rs.getLong(8)));
            cust.getCurrency().setInvoiceAmountDecimals(rs.getInt(9));

            cust.setDebtor(new Debtor(rs.getLong(10)));

            cust.getDebtor().setNumber(rs.getLong(11));
            cust.getDebtor().setName(rs.getString(12));
            cust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo());
            cust.getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(13));
            cust.getDebtor().getCustomerBillingInfo().setPrintInvoice(rs.getInt("printinvoice"));
            long cpi = rs.getLong("paybycustomer_link_id");
            // The pay-by customer is set only when the link column is non-null.
            if (!rs.wasNull()) {
            	cust.getDebtor().getCustomerBillingInfo().setPayByCustomer(new Customer(cpi));
            }

            long id = rs.getLong(14);
            if (rs.wasNull()) {
            	cust.getDebtor().setInvoiceAddress(null);
            }
            else {
            	cust.getDebtor().setInvoiceAddress(new Address(id));
            }

            id = rs.getLong(15);
            if (rs.wasNull()) {
                cust.setStates(null);
            }
            else {
                cust.setStates(new States(id));
            }

            id = rs.getLong(16);
            if (rs.wasNull()) {
                cust.setCityTaxAuthority(null);
            }
            else {
                cust.setCityTaxAuthority(new CityCounty(id));
            }

            id = rs.getLong(17);
            if (rs.wasNull()) {
                cust.setCountyTaxAuthority(null);
            }
            else {
                cust.setCountyTaxAuthority(new CityCounty(id));
            }

            // language
            Language lang = new Language(rs.getLong(18));
            pdLanguage.load(lang);
            cust.setLanguage(lang);

            cust.setMinimumInvoiceAmount(rs.getDouble(19));

            // Columns 20, 36-39, 56, 60, 73 and 78-79 must not be null here. Columns 22 and 85-87
            // treat null as "not Y".
            cust.setTaxable(rs.getString(20).equals("Y"));
            cust.setChargeRepairs(rs.getInt(21));
            cust.setChargeResidualValue("Y".equals(rs.getString(22)));
            cust.setDaysNoPrepCharge(rs.getShort(23));

            // Debtor Country
            cust.getDebtor().setCountry(new Country(rs.getLong(24)));

            cust.setSplitInvoices(rs.getInt(25));

            // Customer Country
            cust.setCountry(new Country(rs.getLong(26)));

            cust.setGarmentRentSpecification(rs.getInt(27));

            cust.setLegalName(rs.getString(28));
            cust.getDebtor().setLegalName(rs.getString(29));

            id = rs.getLong(30);
            if (rs.wasNull()){
                cust.setInvoiceAddress(null);
            }else{
                cust.setInvoiceAddress(new Address(id));
            }

            // The debtor and customer invoice addresses are loaded only when their IDs were
            // non-null.
            if (cust.getDebtor().getInvoiceAddress() != null){
                pdAddress.loadInfo(trans, cust.getDebtor().getInvoiceAddress());
            }

            if (cust.getInvoiceAddress() != null){
                pdAddress.loadInfo(trans, cust.getInvoiceAddress());
            }

            cust.setExtraname1(rs.getString(31));
            cust.setExtraname2(rs.getString(32));
            cust.getDebtor().setExtraname1(rs.getString(33));
            cust.getDebtor().setExtraname2(rs.getString(34));
            cust.getCurrency().setExchangeRate(rs.getDouble(35));
            cust.getDebtor().getCustomerBillingInfo().setConsolidatedInvoice(
                    rs.getString(36).equals("Y"));

            cust.setDirectInvDeliveries(rs.getString(37).equals("Y"));
            cust.setDirectInvCleanWeights(rs.getString(38).equals("Y"));
            cust.setDirectInvSoilWeights(rs.getString(39).equals("Y"));
            cust.setDirectInvMinimumAmount(rs.getDouble(40));

            cust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(41)));
            cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(42));
            cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(43));

            id = rs.getLong(44);
            if (rs.wasNull()) {
                cust.setVisitAddress(null);
            } else {
                cust.setVisitAddress(new Address(id));
                pdAddress.loadInfo(trans, cust.getVisitAddress());
            }

            // Column 45 only signals that locker settings exist. If it is null, columns 46-48 are
            // ignored.
            id = rs.getLong(45);
            if (!rs.wasNull()) {
                cust.setCustomerLockerManagement(new CustomerLockerManagement());
                cust.getCustomerLockerManagement().setChargeRent(rs.getInt(46));
                cust.getCustomerLockerManagement().setChargeService(rs.getInt(47));
                cust.getCustomerLockerManagement().setFixedNumberBank(rs.getInt(48));
            }

            cust.setGarmentRentSpecification(rs.getInt(49));
            cust.setRentPeriod(rs.getInt(50));
            // getLong(51) is the last read before wasNull(). A null column therefore discards the
            // layout that was just created.
            cust.setCodeLabelLayout(new LabelLayout(rs.getLong(51)));
            if(rs.wasNull()) {
                cust.setCodeLabelLayout(null);
            }else {
                cust.getCodeLabelLayout().setCode(rs.getString(53));
            }

            // Same pattern for the name label layout, whose code comes from column 54.
            cust.setNameLabelLayout(new LabelLayout(rs.getLong(52)));
            if(rs.wasNull()) {
                cust.setNameLabelLayout(null);
            }else {
                cust.getNameLabelLayout().setCode(rs.getString(54));
            }

            cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setPaymentDiscount(rs.getDouble(55));
            cust.setWeeklyMinInvAmount(rs.getString(56).equals("Y"));

            cust.getCurrency().setCode(rs.getString(57));
            cust.getDebtor().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(58));
            cust.getDebtor().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(59));

            cust.setChargeLossCharge(rs.getString(60).equals("Y"));
            cust.setGarmentInsurance(rs.getInt(61));
            cust.setInsurancePriceType(rs.getInt(62));
            cust.setChargeRepairCog(rs.getInt(63));
            cust.setEmblemSpecification(rs.getInt(64));
            cust.setDefaultBU(new BusinessUnit(rs.getLong(65)));
            cust.getCurrency().setDecimals(rs.getInt(66));

            // Built only when the pay-by link was non-null; its type is taken from column 69.
            if (cust.getDebtor().getCustomerBillingInfo().getPayByCustomer() != null) {
                cust.getDebtor().getCustomerBillingInfo().getPayByCustomer().setCustomerBillingInfo(
                        new CustomerBillingInfo(cust.getDebtor().getCustomerBillingInfo().getPayByCustomer().getID()));
                cust.getDebtor().getCustomerBillingInfo().getPayByCustomer().getCustomerBillingInfo()
                        .setPayByCustomerType(rs.getInt(69));
            }

            // Only the presence of column 70 matters; the settings object is created empty.
            id = rs.getLong(70);
            if (!rs.wasNull()) {
                cust.setCustomerResidentialSettings(new CustomerResidentialSettings());
            }

            cust.setContractUsage(rs.getInt(71));

            // The debtor cluster is always created. A null column gives ID 0, because getLong
            // returns 0 for SQL NULL.
            cust.getDebtor().setInvoiceCluster(new Cluster(rs.getLong(72)));
            cust.setSplitInvoicesPerActivity(rs.getString(73).equals("Y"));
            cust.setMinInvoiceAmountToBeReached(rs.getDouble(74));
            // Unlike the debtor cluster, the customer's invoice cluster is set only when the
            // column is non-null.
            long clustId = rs.getLong(75);
            if(!rs.wasNull()) {
                cust.setInvoiceCluster(new Cluster(clustId));
            }
            cust.getDebtor().getCountry().setCode(rs.getString(76));
            cust.setVariableServices(rs.getInt(77));
            cust.setChargeServiceCosts(rs.getString(78).equals("Y"));
            cust.setMinInvoicePerSplitGroup(rs.getString(79).equals("Y"));
            cust.getDebtor().getCustomerBillingInfo().setSendInvoiceBy(rs.getInt(80));
            cust.setChargeLossForPoolItems(rs.getInt(81));
            cust.getDebtor().setEMail(rs.getString(82));
            cust.setSendInvoiceTo(rs.getInt(83));
            cust.setEMail(rs.getString(84));
            cust.setDepreciationLossCharge("Y".equals(rs.getString(85)));
            cust.setReceiveFromLaundryScan("Y".equals(rs.getString(86)));
            cust.setSendToLaundryScan("Y".equals(rs.getString(87)));
            cust.setRepairSpecifOnInvoice(rs.getInt(88));
            cust.setContractCoefficient(rs.getDouble(89));
            
            result.add(cust);
        }

        return result;
    }

    /**
     * This procedure fills the customer with the data needed for
     * invoicing etc.
     * It also fills the debtor the customer belongs to, with the data needed for invoicing.
     *
     * @param trans
     * 			the transaction
     * @param cust
     * 			the customer which should be filled
     * @throws ServerArchipelException
     * 			thrown by the ExceptionHandler in case of an error
     */
    @Override
    public void loadCustomerInfoForInvoice (Transaction trans, Customer cust) throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
	    // Columns 1 to 3 are constant padding, so the first real column, PAYMENTMETHOD, sits at
	    // index 4 and the numbered notes match the getter indexes below. CBI, DEBT, CURRENCY and
	    // BU are inner joins, so a customer without a billing info row for its debtor, or without
	    // a default business unit, returns no row and stays unfilled. The contact person and
	    // cluster outer joins can produce several rows; rownum = 1 keeps one of them, with no
	    // ordering.
	    String sqlStatement =
		    "select 1, 1, 1,  " +
		    "CUST.PAYMENTMETHOD, " +			//4
		    "CUST.DATEACTIVE, " +				//5	
		    "CUST.DATEINACTIVE, " +			//6
		    "CUST.INVOICEFREQUENCY_ID, " +		//7
		    "CUST.CURRENCY_ID, " +				//8
		    "CURRENCY.INVOICEAMOUNTDECIMALS, " + //9
		    "CUST.DEBTOR_ID, " +				//10
		    "DEBT.CUSTOMERNUMBER, " +			//11
		    "DEBT.NAME, " +					//12
		    "CBI.CUSTOMER_ID, " +				//13
		    "CBI.CREDITLIMIT, " +				//14
		    "DEBT.INVOICEADDRESS_ID, " +		//15
		    "CUST.STATES_ID, " +				//16
		    "CUST.CITYTAXAUTHORITY_ID, " +		//17	
		    "CUST.COUNTYTAXAUTHORITY_ID, " +	//18
		    "CUST.LANGUAGE_ID, " +				//19
		    "CUST.MINIMUMINVOICEAMOUNT, " +    //20
		    "CUST.TAXABLE, " +				   //21	
		    "CUST.COUNTRY_ID, " +			   //22
		    "CUST.VISITADDRESS_ID, " +		   //23
		    "CUST.paymentmethod, " +		   //24
		    "CURRENCY.DECIMALS, " +		  		//25
		    "CUST.LEGALNAME, " +
		    "DEBT.LEGALNAME, " +
		    "CUST.INVOICEADDRESS_ID, " +
		    "CUST.EXTRANAME1, " +
		    "CUST.EXTRANAME2, " +
		    "DEBT.EXTRANAME1, " +
		    "DEBT.EXTRANAME2, " +
		    "CBI.CONSOLIDATEDINVOICE, " +
		    "CBI.CREDITSQUEEZEPERC, " +
		    "CBI.PAYMENTTERMS_ID, " +		//35
		    "CUST.PASSERBYCUSTOMER, " +		//36
		    "CUST.INVOICECOPIES, " +		//37
		    "CUST.ACTIVE, " +			   	//38
		    "cc.cluster_id," +			   //39
		    "CUST.WEEKLYMININVAMOUNT, " +   //40
		    "CUST.GARMENTINSURANCE, " +     //41
		    "CUST.rentperiod, " +			//42
		    "CUST.PAYMENTTYPE, " + 			//43
		    "CUST.DEFAULTBUSINESSUNIT_ID, " +	//44
		    "CUST.remark , " +			//45
		    " BU.CODE, BU.DESCRIPTION, " + //46, 47
		    "ST.SERVICETEAM_ID, " +  //48
		    " ST.CODE , ST.DESCRIPTION,  " + //49, 50
		    " CUST.SPLITINVOICES, " +  //51
		    "DEBT.COUNTRY_ID , " +   //52
		    "(select COUNTRY.CODE from COUNTRY where COUNTRY.COUNTRY_ID = DEBT.COUNTRY_ID), " + //53
		    "DEBT.CURRENCY_ID, " +		//54, payment..
		    "CBI.paybycustomer_link_id, " +  //55
		    "CUST.CHARGELOSSCHARGE, " +    //56
		    "cbi.paymentterms_id, " + 		//57, payment..
		    "cbi.statementcutoffdate, " + 		//58, payment..
		    "cbi.statementfrequency_id  " + //59, payment..
		    " , (select pt.netpaymentdays from paymentterms pt where cbi.paymentterms_id = pt.paymentterms_id), " +		//60
		    "DEBT.paymentmethod, " +
		    "DEBT.paymenttype, " +
		    "CBI.generatepayment, " +
		    "CBI.profilenumber " +
		    ",(select min(ccom.description) from customerbillingcomment ccom where  ccom.customer_id =\n" +
		                "                                                 CUST.CUSTOMER_ID and ccom.type = ?),\n" +
		     "contpers.customer_id, contpers.name, contpers.email, contpers.phone , DEBT.EMAIL, " +
			 "CBI.SENDDIRECTINVOICEBYEMAIL, CBI.SENDDIRECTINVOICEBYFAX, " +
			 " DEBT.Contractusage, CUST.POREQUIRED, CUST.SUBCONTRACTOR " +
		    " from CUSTOMER CUST " +
            " left outer join contactperson contpers on contpers.customer_id = CUST.CUSTOMER_ID and contpers.invoicecontactperson = 'Y' \n" +
            " left outer join (customerspercluster cpc left outer join customercluster cc on cc.cluster_id = cpc.cluster_id) on cpc.customer_id = CUST.customer_id" +
            " left outer join  SERVICETEAM ST  on ST.SERVICETEAM_ID = CUST.SERVICETEAM_ID " +
		    "  , CUSTOMERBILLINGINFO CBI, CUSTOMER DEBT, CURRENCY ,  BUSINESSUNIT BU " +
		    "where CUST.DEBTOR_ID = DEBT.CUSTOMER_ID " +
		    "and CUST.DEBTOR_ID = CBI.CUSTOMER_ID " + //question who sends the invoice to the debitor
		    "and CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID " +
		    "and CUST.CUSTOMER_ID = ?  " +
		    "and rownum = 1 "+
			" AND BU.BUSINESSUNIT_ID = CUST.DEFAULTBUSINESSUNIT_ID "
		    ;

	    stmt = con.prepareStatement(sqlStatement);
	    // type of the billing comment used as statement comment
	    stmt.setInt(1, 2);
	    // The customer id binds to the second placeholder because the billing comment subquery in
	    // the select list comes earlier in the statement text than the where clause.
	    stmt.setLong(2, cust.getID());
	    rs = stmt.executeQuery();
	    if (rs.next()) {
		cust.setPaymentMethod(rs.getInt(4));
		cust.setDateActive(rs.getDate(5));
		cust.setDateInactive(rs.getDate(6));
		cust.setInvoiceFrequency(new InvoiceFrequency(rs. getLong(7)));
		// The invoice frequency number is taken as the frequency id narrowed to int.
		cust.getInvoiceFrequency().setInvoiceFrequencyNumber((int)cust.getInvoiceFrequency().getID());

		cust.setCurrency(new Currency (rs.getLong(8)));
		cust.getCurrency().setInvoiceAmountDecimals(rs.getInt(9));
		cust.getCurrency().setDecimals(rs.getInt(25));
		cust.setDebtor(new Debtor (rs.getLong(10)));
		cust.getDebtor().setNumber(rs.getLong(11));
		cust.getDebtor().setName(rs.getString(12));

		long cbiID = rs.getLong(13);
		if (!rs.wasNull()) {
		    cust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(cbiID));
		    cust.getDebtor().getCustomerBillingInfo().setCreditLimit(rs.getDouble(14));
		    cust.getDebtor().getCustomerBillingInfo().setConsolidatedInvoice(rs.getString(33).equals("Y"));
		    cust.getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(34));
		}else {
		    cust.getDebtor().setCustomerBillingInfo(null);
		}


		// getLong returns 0 for SQL NULL, so wasNull must be checked right after the read to tell
		// a missing id from id 0.
		long id = rs.getLong(15);
		if (rs.wasNull()) {
		    cust.getDebtor().setInvoiceAddress(null);
		} else {
		    cust.getDebtor().setInvoiceAddress(new Address (id));
		}

		id = rs.getLong(16);
		if (rs.wasNull()) {
		    cust.setStates(null);
		} else {
		    cust.setStates(new States (id));
		}

		id = rs.getLong(17);
		if (rs.wasNull()) {
		    cust.setCityTaxAuthority(null);
		} else {
		    cust.setCityTaxAuthority(new CityCounty (id));
		}

		id = rs.getLong(18);
		if (rs.wasNull()) {
		    cust.setCountyTaxAuthority(null);
		} else {
		    cust.setCountyTaxAuthority(new CityCounty	(id));
		}

		// The language is fully loaded here, not just referenced by id.
		Language lang = new Language(rs.getLong(19));
		pdLanguage.load(lang);
		cust.setLanguage(lang);
		cust.setMinimumInvoiceAmount(rs.getDouble(20));
		// The TAXABLE, PASSERBYCUSTOMER, ACTIVE, WEEKLYMININVAMOUNT, CHARGELOSSCHARGE and
		// CONSOLIDATEDINVOICE flags are compared with equals on the column value. A NULL in any of
		// them raises NullPointerException, which goes to ExceptionHandlerServer.
		cust.setTaxable(rs.getString(21).equals("Y"));
		cust.setCountry(new Country(rs.getLong(22)));
		// VISITADDRESS_ID is read without a null check, so a NULL becomes an Address with id 0,
		// and that address is still loaded further down.
		cust.setVisitAddress(new Address(rs.getLong(23)));
		cust.setPaymentMethod(rs.getInt(24));
		// The billing info shares the debtor's invoice Address instance, so loading that address
		// later fills both.
		if(cust.getDebtor().getCustomerBillingInfo() != null)
			cust.getDebtor().getCustomerBillingInfo().setInvoiceAddress(cust.getDebtor().getInvoiceAddress());
		
		cust.setLegalName(rs.getString(26));
		cust.getDebtor().setLegalName(rs.getString(27));
		
		id = rs.getLong(28);
		if(rs.wasNull())
			cust.setInvoiceAddress(null);
		else
			cust.setInvoiceAddress(new Address(id));
		if(cust.getInvoiceAddress() != null)
			pdAddress.loadInfo(trans, cust.getInvoiceAddress());
		
		cust.setExtraname1(rs.getString(29));
		cust.setExtraname2(rs.getString(30));
		cust.getDebtor().setExtraname1(rs.getString(31));
		cust.getDebtor().setExtraname2(rs.getString(32));

		pdAddress.loadInfo(trans, cust.getVisitAddress());

		if(cust.getDebtor().getInvoiceAddress() != null) 
		    pdAddress.loadInfo(trans, cust.getDebtor().getInvoiceAddress());

		if(cust.getInvoiceAddress() != null) 
		    pdAddress.loadInfo(trans, cust.getInvoiceAddress());

		if (cust.getDebtor().getCustomerBillingInfo() != null)
		    cust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(35)));

		cust.setPasserByCustomer(rs.getString(36).equals("Y"));
		cust.setInvoiceCopies(rs.getInt(37));
		cust.setActive(rs.getString(38).equals("Y"));

		// The cluster is left unset, not cleared, when the customer belongs to no cluster.
		long clusterID = rs.getLong(39);
		if (!rs.wasNull())
		    cust.setInvoiceCluster(new Cluster(clusterID));

		cust.setWeeklyMinInvAmount(rs.getString(40).equals("Y"));
		cust.setGarmentInsurance(rs.getInt(41));
		cust.setRentPeriod(rs.getInt(42));
		cust.setPaymentType(rs.getInt(43));

		cust.setDefaultBU(new BusinessUnit(rs.getLong(44)));
		cust.setRemark(rs.getString(45));
		cust.getDefaultBU().setCode(rs.getString(46));
		cust.getDefaultBU().setDescription(rs.getString(47));
		
		long servTeamID = rs.getLong(48);
		if(!rs.wasNull())
		{
			cust.setServiceTeam(new ServiceTeam(servTeamID));
			cust.getServiceTeam().setCode(rs.getString(49));
			cust.getServiceTeam().setDescription(rs.getString(50));
		}
		
		cust.setSplitInvoices(rs.getInt(51));
		cust.getDebtor().setCountry(new Country(rs.getLong(52)));
		cust.getDebtor().getCountry().setCode(rs.getString(53));
		cust.getDebtor().setCurrency(new Currency(rs.getLong(54)));
		
		// wasNull reflects only the most recent getter, so it is captured before column 56 is
		// read.
		long payByCust_id = rs.getLong(55);
		boolean payByCustIsNull = rs.wasNull();
		cust.setChargeLossCharge(rs.getString(56).equals("Y"));
		if (!payByCustIsNull && cust.getDebtor().getCustomerBillingInfo() != null)
		    cust.getDebtor().getCustomerBillingInfo().setPayByCustomer(new Customer(payByCust_id));

		// payment..
		int idx = 57;
		// From here columns are read by a running index that starts at 57 (cbi.paymentterms_id).
		// Every branch that reads nothing must still advance idx by as many columns as it skips;
		// here 4 columns are skipped (57 to 60), which leaves idx at 61, DEBT.paymentmethod.
		if(cust.getDebtor().getCustomerBillingInfo() != null)
		{
			// Columns 35 and 57 hold the same cbi.paymentterms_id. This replaces the PaymentTerms
			// set earlier, and the net payment days (column 60) are set only on this new object.
			cust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
			cust.getDebtor().getCustomerBillingInfo().setStatementCutOffDate(rs.getDate(idx++));
			cust.getDebtor().getCustomerBillingInfo().setStatementFrequency(new InvoiceFrequency(rs.getLong(idx++)));
			cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));
		}
		else
			idx += 4;

		cust.getDebtor().setPaymentMethod(rs.getInt(idx++));
		cust.getDebtor().setPaymentType(rs.getInt(idx++));
		
		if(cust.getDebtor().getCustomerBillingInfo() != null)
        {
			cust.getDebtor().getCustomerBillingInfo().setGeneratePayment(rs.getInt(idx++));
			// The profile number is stored encrypted and is decrypted before it is placed on the
			// billing info.
			cust.getDebtor().getCustomerBillingInfo().setProfileNumber(ABSCripto.decryptPassword(rs.getString(idx++)));
        }

		// min(description) picks one comment when the customer has several of the bound type. When
		// there is none the column is NULL and no statement comment is set.
		String comm = rs.getString(idx++);
		if(!rs.wasNull())
        {
			CustomerBillingComment comments = new CustomerBillingComment();
			comments.setDescription(comm);
			cust.getDebtor().setStatementComment(comments);
        }
		
		id = rs.getLong(idx++);
		if(!rs.wasNull())
        {
			ContactPerson cp = new ContactPerson(id);
			cp.setName(rs.getString(idx++));
			cp.setEMail(rs.getString(idx++));
			cp.setPhone(rs.getString(idx++));
			cust.getDebtor().getCustomerBillingInfo().setContactPerson(cp);
        }
		else {
			// Name, email and phone are skipped so that idx lands on DEBT.EMAIL.
			idx++;
			idx++;
			idx++;
		}
		
		cust.getDebtor().setEMail(rs.getString(idx++));
		
		if(cust.getDebtor().getCustomerBillingInfo() != null)
        {
			cust.getDebtor().getCustomerBillingInfo().setSendDirectInvoiceByEmail("Y".equalsIgnoreCase(rs.getString(idx++)));
			cust.getDebtor().getCustomerBillingInfo().setSendDirectInvoiceByFax("Y".equalsIgnoreCase(rs.getString(idx++)));
        } else {
			// The two send-by flags are skipped so that idx lands on DEBT.Contractusage.
			idx++;
			idx++;
		}
		
		cust.getDebtor().setContractUsage(rs.getInt(idx++));
		cust.setPoRequired(rs.getInt(idx++));
		cust.setSubcontractor(rs.getInt(idx++));
	    }
	}catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	}finally {
	    DbUtils.close(rs, stmt);
	}
    }

    /**
     * This procedure fills the debtor with the data needed for
     * invoicing etc.
     *
     * @param trans
     * 			the transaction
     * @param debtor
     * 			the debtor which should be filled
     * @throws ServerArchipelException
     * 			thrown by the ExceptionHandler in case of an error
     */
    @Override
    public void loadDebtorInfoForInvoice(Transaction trans, Debtor debtor) throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try {
	    String sqlStatement = "select CBI.CONSOLIDATEDINVOICE " +
	    "from CUSTOMERBILLINGINFO CBI " +
	    "where CBI.CUSTOMER_ID = ? "
	    ;

	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, debtor.getID());
	    rs = stmt.executeQuery();
	    // The billing info id is the debtor id. When there is no row, the debtor's existing
	    // billing info is left as it was.
	    if (rs.next()) {
		debtor.setCustomerBillingInfo(new CustomerBillingInfo (debtor.getID()));
		debtor.getCustomerBillingInfo().setConsolidatedInvoice(rs.getString(1).equals("Y"));
	    }
	}catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	}finally {
	    DbUtils.close(rs, stmt);
	}
    }

    /**
     * This procedure fills the customer with the data needed for
     * capped invoicing etc.
     *
     * @param trans
     * 			the transaction
     * @param cust
     * 			the customer which should be filled
     * @throws ServerArchipelException
     * 			thrown by the ExceptionHandler in case of an error
     */
    public void loadCustomerInfoForCappedInvoice (Transaction trans, Customer cust) throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try {
	    String sqlStatement = "select cust.taxable, cust.country_id\n" +
	    "from customer cust\n" +
	    "where cust.customer_id = ?";

	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, cust.getID());
	    rs = stmt.executeQuery();
	    // When no row exists the customer is left unchanged. Unlike the invoice query, a NULL
	    // taxable flag here reads as false.
	    if (rs.next()) {
		cust.setTaxable("Y".equals(rs.getString(1)));
		cust.setCountry(new Country(rs.getLong(2)));
	    }
	}catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	}finally {
	    DbUtils.close(rs, stmt);
	}
    }

    /**
     * This procedure gets the customerCurrency object for a specific customer.
     * @param trans
     * 			the transaction
     * @param customer_id
     * 			the id of the customer
     * @return 	the currency object
     * @throws ServerArchipelException thrown by the ExceptionHandler in case of an error
     */
    @Override
    public Currency getCustomerCurrency (Transaction trans, long customer_id) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement = "select CURRENCY_ID " +
            "from CUSTOMER " +
            "where CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer_id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                Currency currency = new Currency(rs.getLong(1));
                pdCurrency.loadInfo(trans, currency);
                return currency;
            }

            // Thrown inside the try, so a missing customer also goes through the handler, and null
            // is returned only if the handler does not throw.
            throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    
    
    /**
     * Checks whether the business unit is in the list of the internal processing business unit of 
     * the customer. 
     * @param trans
     * 			the <code>Transaction</code>
     * @param customer_id
     * 			the customer id
     * @param bu_id
     * 			the business unit id
     * @return	true if id is in the list, false otherwise
     * @throws ServerArchipelException
     * 			thrown in case of an error
     */
    @Override
    public boolean isCurrentBUAnInternalProcessingBUForCustomer(Transaction trans, long customer_id, long bu_id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        String sqlStatement = null;

        try {
        	 sqlStatement = "select 1 "+
             "from customeractivities ca "+
             "where ca.customer_id = ? and "+ 
             " ca.internalprocessingbu_id = ? ";

        	 stmt = con.prepareStatement(sqlStatement);
        	 stmt.setLong(1, customer_id);
        	 stmt.setLong(2, bu_id);
        	 
        	 rs = stmt.executeQuery();
        	 // Any single matching row is enough; the constant select avoids fetching data.
        	 if (rs.next()) 
        		 return true;
        	 else
        		 return false;
        	 
        }catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        }finally {
        	DbUtils.close(rs, stmt);
        }
        return false; 
    }

    
    /**
     * This procedure gets Boolean whether a debtor has customers
     * @param trans
     * 			the Transaction
     * @param debtor_id
     * 			the id of the debtor
     * @param onlyActiveDeliveryCust
     * 			boolean whether only active delivery address should be searched for
     * @param dateInactive
     *          Inactive Date of customer 
     * @return
     * 			true if such a customer exists, false otherwise
     * */
    @Override
    public boolean existsCustomersForDebtor(Transaction trans,long debtor_id,boolean onlyActiveDeliveryCust,Date dateInactive) 
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        
        try {
                // Debtor rows have CUSTOMER_ID equal to DEBTOR_ID, so this excludes the debtor
                // itself and counts only its other customers.
                sqlStatement = "SELECT CUSTOMER_ID FROM CUSTOMER WHERE CUSTOMER_ID <> DEBTOR_ID AND DEBTOR_ID = ? ";
                if(onlyActiveDeliveryCust)
                {
                    // With a date given, rows whose DATEINACTIVE is NULL do not match, because a
                    // comparison with NULL is never true.
                    if(dateInactive != null)
                        sqlStatement += " AND ( (ACTIVE = 'Y') AND (DATEINACTIVE > ?)) ";
                    else
               	         sqlStatement += " AND (ACTIVE = 'Y') ";
                }
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, debtor_id);
                // The date placeholder exists only when the date clause was appended, so it is
                // bound under the same condition.
                if(onlyActiveDeliveryCust && dateInactive != null)
                    stmt.setDate(2,dateInactive);
                
                rs = stmt.executeQuery();                
                if (rs.next()) 
                    return true;
                else
                    return false;
                
        }catch (Exception e) {
                ExceptionHandlerServer.handle(e);
        }finally {
                DbUtils.close(rs, stmt);
        }
        return false; 
    }

 // end of existsCustomersForDebtor
    
    
    /**
     * changes the customerRelatedField for a customer
     * @param trans
     * 			the transaction
     * @param customer_id
     * 			the id of the customer
     * @param value
     * 			the new Customer related value
     * @throws ServerArchipelException
     * 			thrown by the ExceptionHandler in case of an error
     */
    @Override
    public void updateCustomerRelated(Transaction trans, long customer_id, int value) throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	String sqlStatement = null;
	try {
	    sqlStatement = "update customer set customerrelated = ? where customer_id = ? ";
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setInt(1, value);
	    stmt.setLong(2, customer_id);
	    // An unknown customer id updates no row and raises no error.
	    stmt.execute();
	}
	catch (Exception e)
	{
	    ExceptionHandlerServer.handle(e);
	}
	finally
	{
	    DbUtils.close(stmt);
	}
    }

    /**
     * gets the customerRelatedField from a customer
     * @param trans
     * 			the transaction
     * @param id
     * 			the id of the record
     * @return
     * 			the Customer related value
     * @throws ServerArchipelException
     * 			thrown by the ExceptionHandler in case of an error
     */
    @Override
    public int getCustomerRelatedValue(Transaction trans, long id) throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try {
	    String sqlStatement = "select CUSTOMERRELATED " +
	    "from CUSTOMER " +
	    "where CUSTOMER_ID = ? ";

	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, id);
	    rs = stmt.executeQuery();
	    if (rs.next()) {
		// A NULL CUSTOMERRELATED is returned as 0, the same value returned when the handler
		// swallows a missing-row error.
		return rs.getInt(1);
	    }

	    throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
	}catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	}finally {
	    DbUtils.close(rs, stmt);
	}
	return 0;
    }

    /**
     * Find out the contracttype of the debtor customer.
     * @param trans
     *			Transaction
     * @param id
     *			long
     * @return
     *			int
     * @throws ServerArchipelException
     *			thrown by the ExceptionHandler in case of an error
     * */
    @Override
    public int getCustomerContractType(Transaction trans, long id) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select c.contractusage " +
            "from customer c " +
            "where c.customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // A NULL contractusage is returned as 0.
                return rs.getInt(1);
            }

            throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
        }catch (Exception e) {
                ExceptionHandlerServer.handle(e);
        }finally {
                DbUtils.close(rs, stmt);
        }
        return  0;
    }

    /**
     * This procedure gets a list of Debtors(customer)
     * @param trans
     * 			the transaction
     * @return 	an ArrayList of Debtors
     * @throws ServerArchipelException thrown by the ExceptionHandler in case of an error
     */
    @Override
    public ArrayList getAllDebtors (Transaction trans) throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	String sqlStatement = null;
	try {            
            ArrayList result = new ArrayList();
            // A debtor is a customer row that is its own debtor. Only ids are filled, in customer
            // number order. When there are no debtors the list is empty, not null.
            sqlStatement = "select CUSTOMER_ID " +
            "from CUSTOMER " +
            "where CUSTOMER_ID = DEBTOR_ID " + 
            "order by CUSTOMERNUMBER";
    		
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Debtor debt = new Debtor(rs.getLong(1));
                result.add(debt);
    		}
            return result;
        }
	    catch (Exception e)
	    {
	        ExceptionHandlerServer.handle(e);
	    }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

	/**
	 * Returns only customers with an invoice in this plant and none of the given document type
	 * that matches the status code, the email or fax status and the status type. The result is
	 * sorted by default business unit.
	 */
	@Override
	public ArrayList<Customer> getAllPayByCustomers(Transaction trans, long plantID, int documentType, boolean directInvoice, boolean sendEmail) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			ArrayList result = new ArrayList();
			sqlStatement = "select c.customer_id, c.customernumber, c.name, bu.businessunit_id, p.plant_id, p.name, p.code" + "\n  from customerbillinginfo cbi, customer c, businessunit bu, plant p" + "\n where cbi.customer_id = c.customer_id" + "\n   and c.defaultbusinessunit_id = bu.businessunit_id" + "\n   and bu.plant_id = p.plant_id " + "\n   and cbi.paybycustomer = ?" + "\n   and cbi.sendinvoiceby in (?, ?)" + "\n   and exists" + "\n (select 1 from invoiceheader i" + "\n where i.billtocustomer_link_id = cbi.customer_id" + "\n and i.invoicebusinessunit_id in ( " + "\n           select bu.businessunit_id " + "\n             from businessunit bu" + "\n             where bu.plant_id = ? " + "\n     )) " + "\n   and not exists" + "\n (select 1" + "\n  from invoiceheader i, status s " + "\n where i.billtocustomer_link_id = cbi.customer_id" + "\n and i.status_id=s.status_id" + "\n  and i.documenttype=?" + "\n  and s.code=?" + "\n ";
			if (sendEmail) {
				sqlStatement += " and i.emailstatus=?" + "\n ";
			} else {
				sqlStatement += " and i.faxstatus=?" + "\n ";
			}
			if (documentType == 1) {
				if (directInvoice) {
					sqlStatement += " and i.invoicefrequency_id=0 " + "\n";
				} else {
					sqlStatement += " and i.invoicefrequency_id<>0" + "\n ";
				}
			}
			sqlStatement += " and s.statustype=?" + "\n  and i.invoicebusinessunit_id in ( " + "\n           select bu.businessunit_id " + "\n             from businessunit bu" + "\n             where bu.plant_id = ? " + "\n     )) " + "\norder by c.defaultbusinessunit_id";
			stmt = con.prepareStatement(sqlStatement);
			// Bound in the order the placeholders occur in the SQL. The invoicefrequency clause
			// has no placeholder, so indexes 7 to 9 stay the same whether or not it is added.
			stmt.setLong(1, 1L);
			stmt.setLong(2, 1L);
			stmt.setLong(3, 2L);
			stmt.setLong(4, plantID);
			stmt.setInt(5, documentType);
			stmt.setString(6, "2");
			stmt.setInt(7, 1);
			// Status type is IN for document type 1, and ST for all other types.
			stmt.setString(8, documentType == 1 ? "IN" : "ST");
			stmt.setLong(9, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Customer cust = new Customer(rs.getLong(1));
				cust.setNumber(rs.getLong(2));
				cust.setName(rs.getString(3));
				cust.setDefaultBU(new BusinessUnit(rs.getLong(4)));
				cust.getDefaultBU().setPlant(new Plant(rs.getLong(5)));
				cust.getDefaultBU().getPlant().setName(rs.getString(6));
				cust.getDefaultBU().getPlant().setCode(rs.getString(7));
				result.add(cust);
			}
			return result;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

 // getAllPayByCustomers

	@Override
	public Address getVisitAddress(Transaction trans, long customerID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Customer cust = null;
		try {
			String sqlStatement = "select a.visitaddress_id,b.street,b.zipcode,b.city, b.street2 from customer a, address b where a.customer_id = ? and a.visitaddress_id = b.address_id";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// Returns null when the customer has no visit address row. Only the first row is read.
			if (!rs.next()) {
				return null;
			} else {
				Address address = new Address(rs.getLong(1));
				address.setStreet(rs.getString(2));
				address.setZipCodeNotNull(rs.getString(3));
				address.setCity(rs.getString(4));
				address.setStreet2(rs.getString(5));
				return address;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public ArrayList getCustomersToPrintOrderForm(Transaction trans, RouteControl rc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			Connection con = trans.getConnection();
			// The first branch takes stops that have a delivery point, but only for customers with
			// no stop lacking one on this route control. The second branch takes the stops without
			// a delivery point. A customer is therefore listed either by delivery point or by its
			// stops without one, never both.
			String sqlStatement =

			"select * from (select distinct a.customer_id," + "                b.stopnumber," + "                b.routestop_id," + "                b.deliverypoint_id," + "                r.routenumber || ' ' || r.description "
					+ " from customer a, stop b, communicationmethod c, routestop rs, route r where a.customer_id = b.customer_link_id" + "   and a.communicationmethod_id = c.communicationmethod_id" + "   and c.code = 'ORDER'"
					+ "   and b.routecontrol_id = ? and b.routestop_id = rs.routestop_id and rs.route_id = r.route_id" + "   and b.status in (0,3)" + "    and b.deliverypoint_id is not null"
					+ " and not exists (select                 b1.deliverypoint_id" + "  from stop b1, routestop rs1 where a.customer_id = b1.customer_link_id   and b1.routecontrol_id = ? and b1.routestop_id = rs1.routestop_id   and b1.deliverypoint_id is null) union"
					+ " select distinct a.customer_id,                b.stopnumber,                b.routestop_id,                b.deliverypoint_id,                "
					+ "r.routenumber || ' ' || r.description  from customer a, stop b, communicationmethod c, routestop rs, route r" + " where a.customer_id = b.customer_link_id   and a.communicationmethod_id = c.communicationmethod_id   and c.code = 'ORDER'"
					+ "   and b.routecontrol_id = ? and b.routestop_id = rs.routestop_id and rs.route_id = r.route_id   and b.status in (0,3)" + "    and b.deliverypoint_id is null) order by 2";

			// Column 2 is the stop number, so the result runs ascending when the route's print
			// order form flag is 1 and descending otherwise.
			if (rc.getRoute().getPrintOrderForm() == 1) {
				sqlStatement += " asc";
			} else {
				sqlStatement += " desc";
			}
			stmt = con.prepareStatement(sqlStatement);
			// The same route control ID fills the placeholders in the first branch, its subquery
			// and the second branch.
			stmt.setLong(1, rc.getID());
			stmt.setLong(2, rc.getID());
			stmt.setLong(3, rc.getID());
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Customer c = new Customer(rs.getLong(1));
				long id = rs.getLong(3);
				// A NULL routestop or delivery point is stored as 0.
				if (!rs.wasNull()) {
					c.setTdcCode(id);
				} else {
					c.setTdcCode(0L);
				}
				id = rs.getLong(4);
				if (!rs.wasNull()) {
					c.setIlnNumber(id);
				} else {
					c.setIlnNumber(0L);
				}
				// Column 5 is the route number and description joined by a space.
				c.setExtraname1(rs.getString(5));
				al.add(c);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

 // getCustomersToPrintOrderForm

	@Override
	public boolean existsInvoiceCoverPageInfo(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select count(*) from INVOICEHEADER IH, CUSTOMER C where IH.INVOICEHEADER_ID = ?"
					+ " and C.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID and C.USECOVERPAGE = 'Y'");
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	@Override
	public boolean isCustomerCommMethodOrder(Transaction trans, ArrayList customerIDs) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// An empty list returns false before any SQL is built. Without this check the query would
		// end in "and ( )", which is not valid SQL.
		if (customerIDs == null || customerIDs.size() == 0) {
			return false;
		}
		try {
			Connection con = trans.getConnection();
			String sqlStatement = "select c.customer_id from customer c, communicationmethod cm where c.communicationmethod_id = cm.communicationmethod_id " + "      and cm.code = 'ORDER' " + "      and (  ";

			StringBuilder builder = new StringBuilder();
			ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { sqlStatement });

			// One OR-ed placeholder per ID. For example, 3 IDs give "(c.customer_id = ?) OR
			// (c.customer_id = ?) OR (c.customer_id = ?)".
			for (int k = 0; k < customerIDs.size(); k++) {
				ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { " (c.customer_id = ? ) " });
				// Check if this is the last line. If not add "OR".
				if (k < customerIDs.size() - 1) {
					ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { " OR " });
				}
			}

			ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { "          ) " });

			sqlStatement = builder.toString();

			stmt = con.prepareStatement(sqlStatement);
			for (int k = 0; k < customerIDs.size(); k++) {
				// Each element must be a Long. Any other type fails the cast here.
				long custID = (Long) customerIDs.get(k);
				stmt.setLong(k + 1, custID);
			}
			rs = stmt.executeQuery();

			// True if at least one of the given customers uses the ORDER communication method.
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;

	}

 // isCustomerCommMethodOrder

	/**
	 * Overridden because there may be a filter on a businessunit here.
	 */
	@Override
	public ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		ArrayList dataArray = new ArrayList();
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("DPbusinessunit_id");
			long filterForBUID = -1;

			String sqlFilters = "";
			if (co != null) {
				sqlFilters = " (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? or CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.PROCESSBUSINESSUNIT_ID = ?)) ";
				filterForBUID = (Long) co.value;
				// Removed from the criteria so getSQLWhere does not add this field again. Its two
				// placeholders are bound separately below.
				sc.removeCondition(co);
			}

			co = sc.getConditionForField("filterForDebtorsOnly");
			String sqlFilterForDebtors = "";
			if (co != null) {
				sqlFilterForDebtors = " AND CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID ";
				sc.removeCondition(co);
			}

			co = sc.getConditionForField("usesgarmentdispenser");
			String sqlCustomerGD = "";
			if (co != null) {
				sqlCustomerGD = " AND CUSTOMER.CUSTOMER_ID = CGD.CUSTOMER_ID ";
			}

			co = sc.getConditionForField("CustomerRole");
			String sqlCustomerRole = "";
			if (co != null) {
				sqlCustomerRole = " AND CUSTOMER.CUSTOMER_ID = CBI.CUSTOMER_ID " + " AND CBI.CUSTOMERROLE = ?" + " AND  CUSTOMER.ACTIVE = ?";
				sc.removeCondition(co);
			}

			// Standard SQL statement
			String sqlWhere = getSQLWhere(sc);
			// "0 = 0" lets every later filter begin with AND. The garment dispenser column and
			// join are added only when that condition is present.
			String sqlStatement = "select CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER,  CUSTOMER.NAME " + (!sqlCustomerGD.isEmpty() ? " , CGD.INTERFACE " : "") + "from CUSTOMER" + (!sqlCustomerRole.isEmpty() ? " , CustomerBillingInfo cbi " : "")
					+ (!sqlCustomerGD.isEmpty() ? " ,CUSTOMERGARMENTDISPENSER CGD " : "") + "  WHERE  0 = 0 " + sqlFilterForDebtors + " " + sqlCustomerRole + " " + sqlCustomerGD;

			if (!sqlFilters.trim().equals("")) {
				sqlStatement = sqlStatement.concat(" AND " + sqlFilters);
			}

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			sqlStatement = sqlStatement.concat(" ORDER BY CUSTOMER.CUSTOMERNUMBER");

			// Prepare Statement

			stmt = con.prepareStatement(sqlStatement);

			int i = 1;
			// The role placeholders come before the business unit ones in the statement.
			if (!sqlCustomerRole.isEmpty()) {
				stmt.setInt(i++, 1);
				stmt.setString(i++, "Y");
			}

			if (filterForBUID != -1) {
				stmt.setLong(i++, filterForBUID);
				stmt.setLong(i++, filterForBUID);
			}

			if (sqlWhere != null) {
				doBindVariables(i, stmt, sc);
			}

			rs = stmt.executeQuery();
			dataArray = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Customer customer = new Customer();
				customer.setID(rs.getLong(1));
				customer.setNumber(rs.getLong(2));
				customer.setName(rs.getString(3));
				// Column 4 exists only when the garment dispenser table is joined.
				if (!sqlCustomerGD.isEmpty()) {
					customer.setGarmentBatchSorting(rs.getInt(4));
				}
				dataArray.add(customer);
			}
		} catch (IllegalArgumentException | SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dataArray;
	}

	public int getNrActiveDepartments(Transaction trans, long customerID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(*) from DEPARTMENT where CUSTOMER_ID = ? AND ACTIVE = 'Y' ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// count(*) always returns one row, so this branch only guards an unexpected empty
			// result.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			} else {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	public void updateStandardPackAmount(Transaction trans, long customerID, boolean value) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			// Sets the flag on every active department of the customer, stored as 'Y' or 'N'.
			String sqlStatement = "update DEPARTMENT set STANDARDPACKAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? AND ACTIVE = 'Y' ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, value ? "Y" : "N");
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void updateUsesBundles(Transaction trans, long customerID, boolean value) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement = "update CUSTOMER set USESBUNDLES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, value ? "Y" : "N");
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void copyDeliveryDay(Transaction trans, long customerID, long fromDayID, long toDayID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		// One timestamp is shared by every row written in this call.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			ArrayList days = getAllDeliveryDays(trans, customerID, 1);
			// First check if the item is already present.
			boolean dayExists = days.contains(new Day(toDayID));
			// Copies each merchandise type's row from the source day to the target day, skipping
			// types the target day already has. Those pre-existing rows are reconciled by the two
			// updates that follow.
			String sqlStatement =
			// copy customer delivery day from A to B
			"insert into CUSTOMERDELIVERYDAY(CUSTOMER_ID, DAY_ID, DELIVERYTYPE, TYPEOFMERCHADISE, SYSTEMUSER_ID, TIMESTAMP) " + "select CUSTOMER_ID, ?, DELIVERYTYPE, TYPEOFMERCHADISE, ?, ? from CUSTOMERDELIVERYDAY CDD1 where CDD1.CUSTOMER_ID = ? and CDD1.DAY_ID = ? " + "and not exists (select 1 from CUSTOMERDELIVERYDAY CDD2 "
					+ "where CDD2.CUSTOMER_ID = CDD1.CUSTOMER_ID and CDD2.DAY_ID = ? and CDD2.TYPEOFMERCHADISE = CDD1.TYPEOFMERCHADISE)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, toDayID);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, customerID);
			stmt.setLong(5, fromDayID);
			stmt.setLong(6, toDayID);
			stmt.executeUpdate();
			// Each statement is closed before the variable is reused. The finally block closes
			// only the last one.
			stmt.close();
			// A target row of the same merchandise type becomes 'B' when the source row is 'B'.
			// Rows just inserted already carry the source type, so this only changes rows that
			// existed before.
			sqlStatement =
			// If A is Both then DELIVERYTYPE of B = Both
			"update CUSTOMERDELIVERYDAY set DELIVERYTYPE = 'B' where CUSTOMER_ID = ? and DAY_ID = ? and DELIVERYTYPE != 'B' " + "and exists (select 1 from CUSTOMERDELIVERYDAY CDD2 " + "where CDD2.CUSTOMER_ID = CUSTOMERDELIVERYDAY.CUSTOMER_ID " + "and CDD2.DAY_ID = ? " + "and CDD2.DELIVERYTYPE = 'B' "
					+ "and CDD2.TYPEOFMERCHADISE = CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, toDayID);
			stmt.setLong(3, fromDayID);
			stmt.executeUpdate();
			stmt.close();

			// Only a target row of 'P' is changed, and only when the source row of the same
			// merchandise type is 'D'.
			sqlStatement =
			// If Pickup + Delivery then DELIVERYTYPE = Delivery
			"update CUSTOMERDELIVERYDAY "
					+ " set DELIVERYTYPE = 'D' "
					+ "where CUSTOMER_ID = ? and DAY_ID = ? and DELIVERYTYPE = 'P' "
					+ "and exists (select 1 from CUSTOMERDELIVERYDAY CDD2 "
					+ "where CDD2.CUSTOMER_ID = CUSTOMERDELIVERYDAY.CUSTOMER_ID "
					+ "and CDD2.DAY_ID = ? "
					+ "and CDD2.DELIVERYTYPE = 'D' "
					+ "and CDD2.TYPEOFMERCHADISE = CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, toDayID);
			stmt.setLong(3, fromDayID);
			stmt.executeUpdate();
			stmt.close();

			// Removes the target day from each of this customer's departments that lacks the
			// source day, so department days mirror the source before the insert below.
			sqlStatement = "delete from DELIVERYDAY where DAY_ID = ? and exists (select 1 from DEPARTMENT where DELIVERYDAY.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and DEPARTMENT.CUSTOMER_ID = ?) " + "and not exists (select 1 from DELIVERYDAY DD1 where DD1.DEPARTMENT_ID = DELIVERYDAY.DEPARTMENT_ID and DD1.DAY_ID = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, toDayID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, fromDayID);
			stmt.executeUpdate();
			stmt.close();
			if (!dayExists) {

				// Adds the target day to every department of this customer that has the source day
				// and does not yet have the target day.
				sqlStatement = "insert into DELIVERYDAY(DAY_ID, DEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP) " + "select ?, DEPARTMENT_ID, ?, ? from DELIVERYDAY DD1 where DD1.DAY_ID = ? " + "and not exists (select 1 from DELIVERYDAY DD2 where DD2.DEPARTMENT_ID = DD1.DEPARTMENT_ID and DD2.DAY_ID = ?) "
						+ "and exists (select 1 from DEPARTMENT where DEPARTMENT.DEPARTMENT_ID = DD1.DEPARTMENT_ID and DEPARTMENT.CUSTOMER_ID = ?)";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, toDayID);
				stmt.setLong(2, trans.getSysUserID());
				stmt.setTimestamp(3, timestamp);
				stmt.setLong(4, fromDayID);
				stmt.setLong(5, toDayID);
				stmt.setLong(6, customerID);
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.customer.IPDCustomer#deleteDeliveryDay(obvatia.dal.Transaction, long, long)
	 */
	@Override
	public void deleteDeliveryDay(Transaction trans, long customerID,
			long fromDayID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// Rows in CUSTOMERDELIVERYDAY go first, so no row of this customer still points at a
			// day that the second statement removes.
			String sqlStatement = "delete from " + "CUSTOMERDELIVERYDAY" + " where " + "CUSTOMER_ID" + " = ? and "
					+ "DAY_ID" + " = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setLong(2, fromDayID);

			stmt.executeUpdate();
			// stmt is reassigned below, so this first statement has to be closed here; the finally
			// block only sees the last one.
			stmt.close();

			// Only DELIVERYDAY rows that belong to one of this customer's departments are removed;
			// the same DAY_ID under another customer's department is kept.
			sqlStatement = "delete from " + "DELIVERYDAY" + " where " + "DAY_ID"  + " = ? "
					  + "and exists (select 1 from DEPARTMENT " + 
					  				"where DELIVERYDAY.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and " +
					  				"DEPARTMENT.CUSTOMER_ID = ?) ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, fromDayID);
			stmt.setLong(2, customerID);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {ExceptionHandlerServer.handle(e);}
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.customer.IPDCustomer#getCustomersToPrintOrderForm(obvatia.dal.Transaction, java.sql.Date, int, java.lang.String, java.lang.String, long, long, long, long, java.lang.String, java.lang.String, long, long)
	 */
	@Override
	public ArrayList getCustomersToPrintOrderForm(Transaction trans,
			Date deliveryDate, int selectionType, String minDepotCode,
			String maxDepotCode, long minRouteNr, long maxRouteNr,
			long minCustomerNr, long maxCustomerNr, String minCommMeth,
			String maxCommMeth, long languageID, long plantID)
			throws ServerArchipelException {
		// A delivery scheme that was in effect on the deliveryDate is checked    
        DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures(); 

		PreparedStatement stmt  = null;
		ResultSet         rs    = null;
		ArrayList         al    = null;

		try {
			// find the day of the week for the deliveryDate
			int dayNr = ABSUtil.getABSDayOfWeek(deliveryDate);
			
			Connection con = trans.getConnection();
		    String sqlStatement = "";
			
		    // The SQL and the binding switch below must stay in step: every placeholder added or
		    // moved here needs the matching set call in the same position there.
		    switch(selectionType) {
		    	case 1: // customers visited by a route on the delivery day
		    		// Per customer and route, the first half returns stops with a delivery point
		    		// only when the customer has no stop on that route without one. The second
		    		// half returns the stops without one. So a customer never gets both kinds on
		    		// the same route.
		    		sqlStatement = 
		    			// Visited by Route
		    			"select * from (select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id, " + 
		    		    " r.routenumber || ' ' || r.description " + 
		    			" from route r, routestop rs, customer c, day dy, communicationmethod cm " +
		    		    "where " +
		    		    "       dy.daynumber = ? and " +
		    		    "       r.drivingday_id = dy.day_id" + 
		    		    "       and rs.route_id = r.route_id" +
		    		    "       and rs.customer_id = c.customer_id" +
		    		    "       and cm.communicationmethod_id = c.communicationmethod_id" +
		    		    "       and cm.code >= ? and cm.code <= ?" + 
		    		    "       and rs.deliverypoint_id is not null and not exists (select rs1.deliverypoint_id " +
		    		    " from routestop rs1 where c.customer_id = rs1.customer_id " +
		    		    "  and rs1.route_id = r.route_id " +
		    		    "  and rs1.deliverypoint_id is null) " +
		    		    (languageID!=-1l?" and c.language_id = ? ":"") + 
		    		    
		    		    
		    		    "union " +
		    		    "select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id " +
		    		    " ,  r.routenumber || ' ' || r.description " +
		    		    "from route r, routestop rs, customer c, day dy, communicationmethod cm " +
		    		    "where  " +
		    		    "      dy.daynumber = ? and  " +
		    		    "      r.drivingday_id = dy.day_id " +
		    		    "      and rs.route_id = r.route_id " +
		    		    "      and rs.customer_id = c.customer_id " +
		    		    "      and cm.communicationmethod_id = c.communicationmethod_id " +
		    		    "      and cm.code >= ? and cm.code <= ? " + 
		    		    "      and rs.deliverypoint_id is null " + 
		    		    (languageID!=-1l?" and c.language_id = ? ":"") + 
		    		    ")";
		        	break;
		    	case 2: // delivery driving days related to depots
		    		// Each half of the union has 7 range and day placeholders, an optional
		    		// language placeholder and a plant placeholder. That is 16 bound values
		    		// without a language and 18 with one.
		    		sqlStatement =
		    			// Visited by Route
		    			"select * from (select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id" + 
		    				" ,  r.routenumber || ' ' || r.description " +
		    			"from route r, depot d, routestop rs, customer c, day dy, communicationmethod cm " +
		    		    "where " +
		    		    "       d.code >= ? and d.code <= ? " +
		    		    "       and dy.daynumber = ? " +
		    		    "       and r.depot_id = d.depot_id" + 
		    		    "       and r.drivingday_id = dy.day_id" + 
		    		    "       and rs.route_id = r.route_id" +
		    		    "       and rs.customer_id = c.customer_id" +
		    		    "       and cm.communicationmethod_id = c.communicationmethod_id" +
		    		    "       and cm.code >= ? and cm.code <= ?" + 
		    		    "       and r.routenumber >= ? and r.routenumber <= ?" +
		    		    "       and rs.deliverypoint_id is not null and not exists (select rs1.deliverypoint_id " +
		    		    " from routestop rs1 where c.customer_id = rs1.customer_id " +
		    		    "  and rs1.route_id = r.route_id " +
		    		    "  and rs1.deliverypoint_id is null) " +
		    		    (languageID!=-1l?" and c.language_id = ? ":"") + 
		    		    "    and d.plant_id=? " +
		    		    "union " +
		    			"select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id" +
		    			" ,  r.routenumber || ' ' || r.description " +
		    			"from route r, depot d, routestop rs, customer c, day dy, communicationmethod cm " +
		    		    "where  " +
		    		    "      d.code >= ? and d.code <= ?  " +
		    		    "      and dy.daynumber = ?  " +
		    		    "      and r.depot_id = d.depot_id " +
		    		    "      and r.drivingday_id = dy.day_id " +
		    		    "      and rs.route_id = r.route_id " +
		    		    "      and rs.customer_id = c.customer_id " +
		    		    "      and cm.communicationmethod_id = c.communicationmethod_id " +
		    		    "      and cm.code >= ? and cm.code <= ? " +
		    		    "      and r.routenumber >= ? and r.routenumber <= ? " +
		    		    "      and rs.deliverypoint_id is null " +
		    		    (languageID!=-1l?" and c.language_id = ?":"") + 
		    		    "      and d.plant_id=? " +
		    		    ")";
		            break;
		        case 3: // customers by number
		            sqlStatement = "select c.customer_id, c.customernumber from customer c, communicationmethod cm where " +
		              "c.customernumber >= ? and c.customernumber <= ? and " +
		              "      cm.code >= ? and cm.code <= ? and " +
		              "      cm.communicationmethod_id = c.communicationmethod_id and " +
		              "      c.active = 'Y' and ? between c.dateactive and c.dateinactive " +
		              (languageID!=-1l?" and c.language_id = ? ":"");
		            break;
		    }
			// For the route selections, positions 3 and 4 are routenumber and stopnumber of the
			// inner select, so the output follows route and stop order.
			if(selectionType == 1 || selectionType == 2) {
				sqlStatement += " ORDER BY 3, 4 ";
			}
			if(selectionType == 3) {
				sqlStatement += " ORDER BY c.customernumber ";
			}
			stmt = con.prepareStatement(sqlStatement);

		    // cond is the running placeholder index. A skipped language filter shifts every later
		    // index down by one, so the language sets must stay conditional on the same test as
		    // the SQL.
		    int cond = 1;
		    switch(selectionType) {
	            case 1:
	            	// Selection 1 binds 3 values per union half, plus the language when one was
	            	// chosen: 6 or 8 in all.
	            	stmt.setInt   (cond++, dayNr);
	            	stmt.setString(cond++, minCommMeth);
	            	stmt.setString(cond++, maxCommMeth);
	            	// the language is only a parameter when a specific language was selected
	            	if (languageID!=-1l)					 
	            		stmt.setLong(cond++, languageID);
	            	stmt.setInt   (cond++, dayNr);
	            	stmt.setString(cond++, minCommMeth);
	            	stmt.setString(cond++, maxCommMeth);
	            	if (languageID!=-1l)
	            		stmt.setLong  (cond, languageID);
	        		break;
	            case 2:
	            	stmt.setString(cond++, minDepotCode);
	            	stmt.setString(cond++, maxDepotCode);
	            	stmt.setInt   (cond++, dayNr);
	            	stmt.setString(cond++, minCommMeth);
	            	stmt.setString(cond++, maxCommMeth);
	            	stmt.setLong  (cond++, minRouteNr);
	            	stmt.setLong  (cond++, maxRouteNr);
	            	// the language is only a parameter when a specific language was selected
	            	if(languageID!=-1l)
	            		stmt.setLong(cond++, languageID);
	            	// plant filter of the first sub query
	            	stmt.setLong( cond++, plantID);
	            	
	            	// parameters of the second sub query of the union
	            	stmt.setString(cond++, minDepotCode);
	            	stmt.setString(cond++, maxDepotCode);
	            	stmt.setInt   (cond++, dayNr);
	            	stmt.setString(cond++, minCommMeth);
	            	stmt.setString(cond++, maxCommMeth);
	            	stmt.setLong  (cond++, minRouteNr);
	            	stmt.setLong  (cond++, maxRouteNr);
	            	if(languageID!=-1l)
	            		stmt.setLong  (cond++, languageID);
	            	
	    			stmt.setLong(cond++, plantID);
	            	break;
	            case 3:
	            	stmt.setLong  (cond++, minCustomerNr);
	            	stmt.setLong  (cond++, maxCustomerNr);
	            	stmt.setString(cond++, minCommMeth);
	            	stmt.setString(cond++, maxCommMeth);
	            	// Selection 3 checks the active window against today's date, not against
	            	// deliveryDate.
	            	stmt.setDate  (cond++, new java.sql.Date(System.currentTimeMillis()));
	            	if(languageID!=-1l)
	            		stmt.setLong(cond, languageID);
	            	break;
		    }
		    rs = stmt.executeQuery();
		    al = new ArrayList(rs.getFetchSize());
		    while (rs.next()) {
		        Customer c = new Customer(rs.getLong(1));
		        if (selectionType != 3) {
		        	// Selections 1 and 2 keep a row only when the customer is visited on
		        	// deliveryDate. A customer with several stops can still be added once per
		        	// returned row.
		        	if (deliverySchemeProcedures.isCustomerVisited(trans, deliveryDate, c.getID() , false, true)) {
		        		// route stop
		        		long idrsID = rs.getLong(5);
                        if (!rs.wasNull()) {
				            // exists            
	                        c.setTdcCode(idrsID);
                        } else {
	                        // default value if not exists
	                		 c.setTdcCode(0l);
                        }
    				            
                        // delivery point
		        		idrsID = rs.getLong(6);
                        if (!rs.wasNull()) {
                        	// exists            
                        	c.setIlnNumber(idrsID);
                        } else {
                        	// default value if not exists
                        	 c.setIlnNumber(0l);
                        }

		        		// route
		        		idrsID = rs.getLong(7);
                        if (!rs.wasNull()) {
				            // exists            
	                        c.setContractWeeksLeft(idrsID);
                        } else {
	                        // default value if not exists
	                		 c.setContractWeeksLeft(0l);
                        }
                        
                        // Column 8 is the route number and description joined by a space.
                        c.setExtraname1(rs.getString(8));
                        al.add(c);
                    } 
		        }
		        if (selectionType == 3) {
                	// Selection 3 skips a customer that the list already holds, judged by
                	// Customer's equals.
                	if(!al.contains(c))
                		al.add(c);
                }
		    }
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	protected void actionsAfterRemovePO(Transaction trans, long id)
			throws ServerArchipelException {
		// The address id was saved by actionsBeforeRemovePO. The address is deleted only now,
		// after the customer row that refers to it is gone. The variable is then cleared so a
		// later removal cannot delete the same address again.
		if (getSessionVariable("visitAddressID", null) != null)  {
			    removeAddress(trans, (Long)getSessionVariable("visitAddressID", null));
		        setSessionVariable("visitAddressID", null);
		}
	}

	protected void actionsBeforeRemovePO(Transaction trans, long id)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt  = null;
		ResultSet         rs    = null;
		try {
			// distribution link
	      	String sqlStatement = "UPDATE " + "distributionpoint_link" +
			  " SET " + "distributionpoint_id" + " = null" +
			  " WHERE " + "department_link_id"  + " IN " +
			  "       (select department_link_id from department_link a, customer_link b \t\t\t" +
			  "where a.customer_link_id = b.customer_link_id and b.customer_id = ?) ";
		    stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, id);

			stmt.executeUpdate();
			stmt.close();

			// department link
	      	sqlStatement = "UPDATE " + "department_link" +
			  " SET " + "department_id" + " = null" +
			  " WHERE " + "department_link_id"  + " IN " +
			  "      (select department_link_id from department_link a, customer_link b \t\t\t" +
			  "where a.customer_link_id = b.customer_link_id and b.customer_id = ?) ";
		    stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, id);

			stmt.executeUpdate();
			stmt.close();

			// customer link
	      	sqlStatement = "update " + "customer_link" + " set " +
			  "customer_id" + " = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where " +
			  "customer_id" + " = ? ";
		    stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);

			stmt.executeUpdate();
			stmt.close();

			// cost center link
			sqlStatement = "update " + "costcenter_link" + " set " +
			   "costcenter_id" + " = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where " +
			   "customer_link_id" + " = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);

			stmt.executeUpdate();
			stmt.close();

			// delivery point link
			sqlStatement = "update " + "deliverypoint_link" + " set " +
			 	"deliverypoint_id" + " = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where " +
			  	   "customer_link_id" + " = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);

			stmt.executeUpdate();
			stmt.close();

			// Cleared first, so a missing customer row leaves no address id from an earlier
			// removal behind.
			setSessionVariable("visitAddressID", null);
			// find visit address
			sqlStatement = "select visitaddress_id from customer where customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, id);

			rs = stmt.executeQuery();
			if (rs.next()) {
				setSessionVariable("visitAddressID", rs.getLong(1));
			}
			// Only the first row's visit address is recorded.
			stmt.close(); rs.close();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Deletes by id only; a missing row is not an error.
	 */
	private void removeAddress(Transaction trans, long addressID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt  = null;
		try {
			String sqlStatement = "delete from " + "address" +
			 " where " + "address_id"  + " = ?";
		    stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, addressID);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {ExceptionHandlerServer.handle(e);}
		}
	}

	
	/**
	 * @param trans
	 * @param customerID
	 * @return Check if the customer No. exists in Customer Locker Management
	 * @throws ServerArchipelException
	 */
	private boolean existsCustomerLockerManagement (Transaction trans, long customerID) throws ServerArchipelException{

		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;

	    try {

	    	// any locker management row of the customer
	    	sqlStatement = "SELECT CUSTOMER_ID " +
					 "FROM CUSTOMERLOCKERMANAGEMENT " +
					 "WHERE CUSTOMER_ID = ? "; 
	    	
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			// Any row at all counts. A failed query also yields false.
			if (!rs.next()) return false;
			return true;

		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	@Override
	public long getBulkDeliveryDepartment(Transaction trans, long customerID) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;

	    try {
	    	// Returns the first matching department; -1 means none was found or the query failed.
	    	sqlStatement = "SELECT D.DEPARTMENT_ID FROM DEPARTMENT D WHERE D.BULKDELIVERIESDEPT = 'Y' " + 
	    			"AND D.CUSTOMER_ID = ? " ;
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			if (!rs.next()) return -1l;
			return rs.getLong(1);

		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1l;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * @param trans
	 * @param customerID
	 * @throws ServerArchipelException
	 */
	private void updateDepartmentsForBulkDelivery(Transaction trans,
			long customerID) throws ServerArchipelException {

		Connection con = trans.getConnection();

		PreparedStatement stmt = null;

		String sqlStatement = null;

	    try {

	      	// The bulk flag is cleared on every department of the customer, not on a single one.
	      	sqlStatement = "UPDATE DEPARTMENT" +
				  " SET DEPARTMENT.BULKDELIVERIESDEPT = 'N'" +
				  " WHERE DEPARTMENT.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID); 

			stmt.executeUpdate();
			stmt.close();

		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}		
	}

	public boolean isCustomerActive(Transaction trans, long customerID, Date date) throws ServerArchipelException {
		Connection con = trans.getConnection();
	    PreparedStatement stmt  = null;
	    ResultSet         rs    = null;
		String sqlStatement = null;

		try	{
			// Both date bounds are inclusive. A NULL DATEACTIVE or DATEINACTIVE never matches, so
			// such a customer counts as inactive. A failed query also gives false.
			sqlStatement = "SELECT C.CUSTOMER_ID" +
	         ", C.ACTIVE" +
	         ", C.DATEACTIVE" +
	         ", C.DATEINACTIVE" +
	         " FROM CUSTOMER C WHERE C.CUSTOMER_ID = ? " +
	         "      AND C.ACTIVE = 'Y' " +
	         "      AND C.DATEACTIVE <= ? " +
	         "      AND C.DATEINACTIVE >= ? ";

		   stmt = con.prepareStatement(sqlStatement);
		   stmt.setLong(1, customerID);
		   stmt.setDate(2, date);
		   stmt.setDate(3, date);
		   rs = stmt.executeQuery();

		   if (!rs.next())
           	return false;
		   return true;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see obvatia.dal.customer.IPDCustomer#getCustomerInfoForActive(obvatia.dal.
	 * Transaction, long)
	 */
	@Override
	public Customer getCustomerInfoForActive(Transaction trans, long customerID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Customer customer = null;

		try {
			// Returns null when the customer id has no row. A NULL PHASEDDELIVERYWO is read as 0.
			String sqlStatement = "SELECT C.ACTIVE" + ", C.DATEACTIVE"
					+ ", C.DATEINACTIVE" + ", C.PHASEDDELIVERYWO"
					+ " FROM CUSTOMER C"
					+ " WHERE C.CUSTOMER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
		    stmt.setLong(1, customerID);
		    rs = stmt.executeQuery();

		    if (rs.next()) {
		    	customer = new Customer(customerID);
		    	customer.setActive(rs.getString(1).equals("Y"));
		    	customer.setDateActive(rs.getDate(2));
		    	customer.setDateInactive(rs.getDate(3));
		    	customer.setPhasedDeliveryWO(rs.getInt(4));
		    }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return customer;
	}

	
	@Override
	public long getMaxCustomerNumber(Transaction trans)
			throws ServerArchipelException {

		Connection con = trans.getConnection();

		PreparedStatement stmt  = null;
	    ResultSet         rs    = null;
	    long              number = 0;

	    try {
	    	// max() gives NULL on an empty table, which getLong reads as 0, so the result is 1.
	    	// With a highest number of 1047 the result is 1048.
	    	String sqlStatement = "select max(" + "CUSTOMERNUMBER" + ") " +
				  "  from " + "CUSTOMER" + "  ";
		    stmt = con.prepareStatement(sqlStatement);
		    rs = stmt.executeQuery();
		    if (rs.next()) {
		    	number = rs.getLong(1);
		    }
		    // next number after the highest one in use
		    number++;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return number;
	}

	
	@Override
	public long getFirstFreeCustomerNumber(Transaction trans) throws ServerArchipelException {
		return this.getFirstFreeCustomerNumber(trans, -1L, -1L);				
	}

	@Override
	public long getFirstFreeCustomerNumber(Transaction trans, long custMin, long custMax) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long   n = 0;
		try {
			long nPruef = -1;
			String sqlStatement = " select CUSTOMERNUMBER  "+
    			                  " from CUSTOMER ";
			if (custMin != -1 && custMax != -1) {
				sqlStatement += " where customernumber >= ? and customernumber <= ? ";
			}
			sqlStatement += " order by CUSTOMERNUMBER ";
			stmt  = con.prepareStatement(sqlStatement);
			if (custMin != -1 && custMax != -1) {
    		   stmt.setLong(1, custMin); 
    		   stmt.setLong(2, custMax);
			}
			rs = stmt.executeQuery();
			while (rs.next()){
				n = rs.getLong(1);
			    // Since the rows are sorted, the first jump of more than one marks the lowest free
			    // number.
			    if ((nPruef != -1) && (n - nPruef) > 1){  // wenn was dazwischen liegt
					n = nPruef + 1;
					return n;
				}
				// This check runs only on the first row: if the smallest number is above the lower
				// bound (1, or custMin), the lower bound itself is free.
				if ((nPruef == -1) && 
					((n > 1 && custMin == -1) || (custMin != -1 && n > custMin)) ){  // oder nicht 1 und nichts dazwischen
					n = (custMin == -1 ? 1 : custMin);
					return n;
				}
				nPruef = n;
			}
			// The range counts as full only when the last number read equals custMax. With no gap,
			// the next number is then outside the range.
			if (custMin != -1 && custMax != -1 && nPruef == custMax) {  // range is full
				n = -1;
			    return n;
			}
			if (nPruef == -1) {  // no customer numbers found: start at the lower bound
				n = (custMin == -1 ? 1 : custMin);
				return n;
			}
			n = nPruef + 1;  // the easy option: next (not used) customer number
		} catch (Exception e) {
			ExceptionHandlerServer.handle( e );
		}finally{
			DbUtils.close(rs, stmt);
		}
		return n;
	}

	@Override
	public long getFirstFreeCustomerNumberCRM(Transaction trans) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long   n = 0;
		try {
			int defaultCustNr = AppServer.getIntSettingValue("DEFAULTCUSTOMERNR");		
			if(defaultCustNr == 2){
				boolean isFreeNr = false;
				n = getMaxCustomerNumber(trans);
				stmt = con.prepareStatement("select absdeltocustomernr "+ 
											"      from  customerinterface "+
											"  where absdeltocustomernr = ?");
				// Probing starts at the value from getMaxCustomerNumber itself, not one above it.
				// It moves up by one while customerinterface already holds that delivery-to
				// number.
				while(!isFreeNr){
				   stmt.setLong(1,  n);
				   rs = stmt.executeQuery();
				   if(rs.next()){
					   n = n+1;
				   }else{
					   isFreeNr = true;
				   }
				}
			}else{
			    // This finds the lowest customer number whose successor is free in both tables. It
			    // never returns a number below the smallest existing one. If no row matches, the
			    // result stays 0.
			    stmt  = con.prepareStatement("select CUSTOMERNUMBER \n"+
                                             "      from CUSTOMER c \n"+
			                                 "      where\n"+
			                                 "       (c.customernumber + 1 )not in (select customernumber from customer ) and \n"+ 
			                                 "       (c.customernumber + 1) not in (select absdeltocustomernr from customerinterface where absdeltocustomernr is not null)  \n"+
			                                 "       order by CUSTOMERNUMBER ");	
				
			    rs = stmt.executeQuery();
				if (rs.next()) {
					n = rs.getLong(1);
					n = n+1;
				}
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle( e );
		}finally {
			DbUtils.close(rs, stmt);
		}
		return n;
	}

	

	@Override
	public ArrayList existsCustomersForMasterAccount(Transaction trans, long masterAccountID) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList ar = new ArrayList();
        try{
           sqlStatement = "SELECT CUSTOMER_ID FROM CUSTOMER WHERE CUSTOMER_ID <> MASTERACCOUNT_ID AND MASTERACCOUNT_ID = ? ";
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, masterAccountID);
           rs = stmt.executeQuery();
           Customer c = null;
           while(rs.next()){
                   c = new Customer(rs.getLong(1));
                   ar.add(c);
           }
        }catch (Exception e) {
    		ExceptionHandlerServer.handle( e );
    	}finally {
   			DbUtils.close(rs, stmt);
        }
        return ar;
	}

	
	@Override
	public boolean isPayByCustomerForOthers(Transaction trans, long customerID)	throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select 1 \n"+
			               "from customer c, customerbillinginfo cbi\n"+
			               "where cbi.customer_id = c.customer_id \n"+
			               "and cbi.paybycustomer_link_id = ? \n"+
			               "and cbi.customer_id <> ? \n" +
			               "and c.active =  ? ";
			stmt  = con.prepareStatement(sqlStatement); 			
			stmt.setLong(1, customerID);            
            stmt.setLong(2, customerID);
            stmt.setString(3, "Y");
            rs = stmt.executeQuery();
            if (rs.next()){
            	return true;
            }else{
            	return false;
            }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}		
	}

	@Override
	public void updateLastSurveyDate(Transaction trans, long customerID, java.sql.Date date) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());   
    	String sqlStatement = null;
		try {
		   // Each update also stamps the acting system user and the server time. An unknown
		   // customerID updates no row.
		   sqlStatement = "update CUSTOMER set LASTSURVEYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? ";
           stmt = con.prepareStatement(sqlStatement);
	       stmt.setDate(1, date);
	       stmt.setLong(2, trans.getSysUserID());
	       stmt.setTimestamp(3, timestamp);
	       stmt.setLong(4, customerID);
	       stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean isCustomerInscanBasedForecast(Transaction trans, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
    	
        try{
            sqlStatement = "SELECT inscanbasedforecast FROM CUSTOMER WHERE CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();            
            if(!rs.next())
                return (false);
            
            // A missing customer gives false. A null flag value throws here and goes to the
            // exception handler.
            return (rs.getString(1).equals("Y"));
            
     	}catch (Exception e) {
	    	ExceptionHandlerServer.handle( e);
		  }finally {
			DbUtils.close(rs, stmt);
		  }
     	return (false);
   	
    }

	@Override
    	 public long getFirstDeliverToCustomerNumber(Transaction trans, long debtorID) throws ServerArchipelException{
   
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       String sqlStatement = null;
   	
       try{
           sqlStatement = "SELECT c1.customer_id FROM CUSTOMER c1 WHERE c1.debtor_id = ?  and c1.customernumber = (select min(c2.customernumber)"
   		                                          + "                  from customer c2 where c2.debtor_id = c1.debtor_id) ";
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, debtorID);
           rs = stmt.executeQuery();            
           if(!rs.next())
                 return (-1);
           
           return (rs.getLong(1));
           
    	}catch (Exception e) {
	    	ExceptionHandlerServer.handle( e);
		  }finally {
			DbUtils.close(rs, stmt);
		  }
    	return (-1);
 	
    }

	//Check, if business unit is the default business unit for a customer
	//or the customer processes that business unit
	public boolean isCustomerDefaultOrProcessedBusinessUnit(Transaction trans, long customerID, long businessUnitID) throws ServerArchipelException{
		Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;

	    try{
	    	String sqlStatement = "select count(*) from customer where customer_id = ? and (defaultbusinessunit_id = ? or exists (select 1 from customeractivities where customer_id = ? and processbusinessunit_id = ?))";
	    	stmt = con.prepareStatement(sqlStatement);
	    	stmt.setLong(1, customerID);
	    	stmt.setLong(2, businessUnitID);
	    	stmt.setLong(3, customerID);
	    	stmt.setLong(4, businessUnitID);
	        rs = stmt.executeQuery();
	        if(rs.next()){
	        	return rs.getInt(1) > 0;
		    }
	    }catch (Exception e) {
		    ExceptionHandlerServer.handle( e);
		}finally {
		    // Close failures are handled here on their own, so they cannot escape from the finally
		    // block.
		    try {
		        DbUtils.close(rs, stmt);
		    } catch (Exception e) {
		        ExceptionHandlerServer.handle( e);
		    }
		}
	    return false ;
	}

	@Override
	public boolean isCustomerChargeRestockingFee(Transaction trans, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
    	
        try{
            sqlStatement = "SELECT chargerestockingfee FROM CUSTOMER WHERE CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();            
            if(!rs.next())
                return (false);
            
            return (rs.getString(1).equals("Y"));
            
     	}catch (Exception e) {
	    	ExceptionHandlerServer.handle( e);
		  }finally {
			DbUtils.close(rs, stmt);
		  }
     	return (false);
	}

	/**
	 * Each module check logs any failure and reports the module as absent.
	 */
	private boolean hasPWBBASSIS(){
		try{
			return AppServer.getInstance().hasModule("PWBBASIS");
		}catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage());
		}	
		return false;
	}

	private boolean hasResidentialFlatRate() {
		try {
			return AppServer.getInstance().hasModule("CLIENTCEILINGAMOUNT");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return false;
	}

	private boolean hasCappedClientInvoices() {
		try {
			return AppServer.getInstance().hasModule("CAPPEDCLIENTINVOICES");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return false;
	}

	private boolean hasBDE() {
		try {
			return AppServer.getInstance().hasModule("BDE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return false;
	}

	private boolean hasInvoicePerActivity() {
		try {
			return AppServer.getInstance().hasModule("INVOICEPERACTIVITY");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return false;
	}

	private boolean hasEDIFaktUS() {
		try {
			return AppServer.getInstance().hasModule("EDIFAKTUS");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return false;
	}

	private boolean hasContractPO() {
		try {
			return AppServer.getInstance().hasModule("CONTRACTPO");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return false;
	}

	private boolean hasKNT() {
		try {
			return AppServer.getInstance().hasModule("KNT");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return false;
	}

	/**
	 * Writes one line per customer row to the export file named by the plant's FINEXPORTDIRECTORY
	 * and FINEXPACCFILENAME settings. Fields are separated by the caller's TAB string, and
	 * failures are written to the "_Failed" log.
	 */
	public void exportOracleAccountReceivableCustomerInfo (Transaction trans, ABSResourceBundle res, 
			PlantProcess plantprocess, String TAB) throws ServerArchipelException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ScheduledProcessLogFile logOk = null;
		ScheduledProcessLogFile logFailed = null;
		File exportFile = null;
		BufferedWriter buf = null;
		String dbo = "";
		
		try {
			conn = trans.getConnection();
			
			// On server type 1 the stringlength and concatenate functions in the query are
			// qualified with "dbo.".
			if (ServerMgr.getInstance().getServerType() == 1) {
				dbo = "dbo.";
			}
	
			// create the ok and failed log files
			
			logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), 
					ABSUtil.getTimestampToString(plantprocess.getLastRun()), 
					"_Ok", 
					3);
			logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), 
					ABSUtil.getTimestampToString(plantprocess.getLastRun()), 
					"_Failed", 
					3);
		
			logOk.addMessageLine("");			
			
			String exportDirName = null;
			
			try {
				exportDirName = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "FINEXPORTDIRECTORY");
			} catch (Exception ex) {			
				logFailed.addMessageLine(getResourceBundle().getString("msgError_getting_system") + " "+ "FINEXPORTDIRECTORY");
				ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
				// Each early return still passes through the finally block, so the log files are
				// ended and any open writer is closed.
				return;
			}
			
			String exportFileName = null;
			
			try {
				exportFileName = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "FINEXPACCFILENAME");
			} catch (Exception ex) {			
				logFailed.addMessageLine(getResourceBundle().getString("msgError_getting_system") + " "+ "FINEXPACCFILENAME");
				ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());	
				return;
			}
			
			File dir = new File(exportDirName);
			
			if (!dir.isDirectory()) {
				// The result of mkdirs is not checked. If the directory cannot be made, creating
				// the writer fails and is logged below.
				dir.mkdirs();
			}
			
			exportFile = new File(dir.getPath() + File.separatorChar + exportFileName);
					
			// Create file 
			try {
				// FileWriter replaces an existing file of the same name.
				buf = new BufferedWriter(new FileWriter(exportFile));
			} catch (Exception ex) {			
				logFailed.addMessageLine(getResourceBundle().getString("msgFail_to_create_export_file") + " " + exportFile.getPath());
				ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
				return;
			}

			// Three branches, each bound to the same plant. The first gives an 'S' row with the
			// visit address and the second a 'B' row with the invoice address. The third gives an
			// extra 'S' row for customers billed through a different debtor, using the debtor's
			// billing info and contact person. Rows are ordered by customer number.
			stmt = conn.prepareStatement("select distinct c.customernumber, c.name, \n" +
				"\t\t\t\t(case when "+dbo+"stringlength(def.code) < 2 then "+dbo+"concatenate('0', def.code) else def.code end), \n" +
				"\t\t\t\t'S', a.street, a.street2, '', '',  \n" +
				"\t\t\t\ta.city, a.state, cc.name, a.zipcode, country.code, pt.code, \n" +
				"\t\t\t\t'', (select cp.name from contactperson cp where cp.customer_id = c.customer_id and cp.invoicecontactperson = 'Y'), \n" +
				"\t\t\t\t'', '', c.phoneno , '', \n" +
				"       (case when c.active = 'N' then 'Y' else '' end) ,'', \n" +
				"       (case when nvl(c.chain_id, 0) = 0  then '' else ch.code end), c.legacycustomernumber, m.code,\n" +
				"       (case when cbi.sendstatement < 3 then 'Y' else 'N' end),\n" +
				"       (select (case when x.invoicefrequencynumber = 110 then 'M' else (case when x.invoicefrequencynumber = 10 then 'W' else '' end)end) \n" +
				"          from invoicefrequency x, customerbillinginfo y \n" +
				"          where x.invoicefrequency_id = y.statementfrequency_id and y.customer_id = c.customer_id ), \n" +
				"       (case when cbi.financechargedays > 0 then 'Y' else 'N' end ), \n" +
				"       (select min(r.routenumber) from route r, routestop s, deliveryschemesperstop d where \n" +
				"        r.route_id = s.route_id and  s.customer_id = c.customer_id and d.routestop_id = s.routestop_id " +
				"        and d.customer_id = c.customer_id  ), \n" +
				"        c.states_id \n" +
				"\tfrom  customer c left outer join citycounty cc on c.countytaxauthority_id = cc.citycounty_id \n" +
				"\t      left outer join chain ch on c.chain_id = ch.chain_id, \n" +
				"       customeractivities ca, businessunit b, businessunit def,  \n" +
				"\t\t\t\tcustomerbillinginfo cbi, address a, country, paymentterms pt,  \n" +
				"       marketsegment m \n" +
				"\twhere c.customer_id = ca.customer_id and \n" +
				"\t\t\t\tca.invoicebusinessunit_id = b.businessunit_id and \n" +
				"\t\t\t\tc.defaultbusinessunit_id = def.businessunit_id and \n" +
				"\t\t\t\tc.customer_id = cbi.customer_id and \n" +
				"\t\t\t\tc.visitaddress_id = a.address_id and \n" +
				"\t\t\t\tc.country_id = country.country_id and \n" +
				"\t\t\t\tcbi.paymentterms_id = pt.paymentterms_id and \n" +
				"       c.marketsegment_id = m.marketsegment_id and "+
				"\t\t\t\tb.plant_id = ? \n" +
				"union all \n" +
				"select distinct c.customernumber, c.name, \n" +
				"\t\t\t\t(case when "+dbo+"stringlength(def.code) < 2 then "+dbo+"concatenate('0', def.code) else def.code end), \n" +
				"\t\t\t\t'B', a.street, a.street2, '', '',  \n" +
				"\t\t\t\ta.city, a.state, cc.name, a.zipcode, country.code, pt.code, \n" +
				"\t\t\t\t'', (select cp.name from contactperson cp where cp.customer_id = c.customer_id and cp.invoicecontactperson = 'Y'), \n" +
				"\t\t\t\t'', '', c.phoneno, '', \n" +
				"       (case when c.active = 'N' then 'Y' else '' end) ,'', \n" +
				"       (case when nvl(c.chain_id, 0) = 0  then '' else ch.code end), c.legacycustomernumber,  m.code,\n" +
				"       (case when cbi.sendstatement < 3 then 'Y' else 'N' end),\n" +
				"       (select (case when x.invoicefrequencynumber = 110 then 'M' else (case when x.invoicefrequencynumber = 10 then 'W' else '' end)end) \n" +
				"          from invoicefrequency x, customerbillinginfo y \n" +
				"          where x.invoicefrequency_id = y.statementfrequency_id and y.customer_id = c.customer_id ), \n" +
				"       (case when cbi.financechargedays > 0 then 'Y' else 'N' end), \n" +
				"       (select min(r.routenumber) from route r, routestop s, deliveryschemesperstop d where \n" +
				"        r.route_id = s.route_id and  s.customer_id = c.customer_id and d.routestop_id = s.routestop_id " +
				"        and d.customer_id = c.customer_id  ), \n" +
				"        c.states_id \n" +
				"\tfrom customer c left outer join citycounty cc on c.countytaxauthority_id = cc.citycounty_id \n" +
				"\t      left outer join chain ch on c.chain_id = ch.chain_id, \n" +
				"       customeractivities ca, businessunit b, businessunit def,  \n" +
				"\t\t\t\tcustomerbillinginfo cbi, address a, country, paymentterms pt, \n" +
				"       marketsegment m \n" +
				"\twhere c.customer_id = ca.customer_id and \n" +
				"\t\t\t\tca.invoicebusinessunit_id = b.businessunit_id and \n" +
				"\t\t\t\tc.defaultbusinessunit_id = def.businessunit_id and \n" +
				"\t\t\t\tc.customer_id = cbi.customer_id and \n" +
				"\t\t\t\tc.invoiceaddress_id = a.address_id and \n" +
				"\t\t\t\tc.country_id = country.country_id and \n" +
				"\t\t\t\tcbi.paymentterms_id = pt.paymentterms_id and \n" +
				"       c.marketsegment_id = m.marketsegment_id and "+				
				"\t\t\t\tb.plant_id = ? \n" +
				"union all \n" +
				"select distinct c.customernumber, c.name, \n" +
				"\t\t\t\t(case when "+dbo+"stringlength(def.code) < 2 then "+dbo+"concatenate('0', def.code) else def.code end), \n" +
				"\t\t\t\t'S', a.street, a.street2, '', '',  \n" +
				"\t\t\t\ta.city, a.state, cc.name, a.zipcode, country.code, pt.code, \n" +
				"\t\t\t\t'', (select cp.name from contactperson cp where cp.customer_id = c.debtor_id and cp.invoicecontactperson = 'Y'), \n" +
				"\t\t\t\t'', '', c.phoneno, '', \n" +
				"       (case when c.active = 'N' then 'Y' else '' end) ,'', \n" +
				"       (case when nvl(c.chain_id, 0) = 0  then '' else ch.code end), c.legacycustomernumber,  m.code,\n" +
				"       (case when cbi.sendstatement < 3 then 'Y' else 'N' end),\n" +
				"       (select (case when x.invoicefrequencynumber = 110 then 'M' else (case when x.invoicefrequencynumber = 10 then 'W' else '' end)end) \n" +
				"          from invoicefrequency x, customerbillinginfo y \n" +
				"          where x.invoicefrequency_id = y.statementfrequency_id and y.customer_id = c.customer_id ), \n" +
				"       (case when cbi.financechargedays > 0 then 'Y' else 'N' end), \n" +
				"       (select min(r.routenumber) from route r, routestop s, deliveryschemesperstop d where \n" +
				"        r.route_id = s.route_id and  s.customer_id = c.customer_id and d.routestop_id = s.routestop_id " +
				"        and d.customer_id = c.customer_id  ), \n" +
				"        c.states_id \n" +
				"\tfrom customer c left outer join citycounty cc on c.countytaxauthority_id = cc.citycounty_id \n" +
				"\t      left outer join chain ch on c.chain_id = ch.chain_id, \n" +
				"       customeractivities ca, businessunit b, businessunit def,  \n" +
				"\t\t\t\tcustomerbillinginfo cbi, address a, country, paymentterms pt, \n" +
				"       marketsegment m \n" +
				"\twhere c.customer_id = ca.customer_id and \n" +
				"\t\t\t\tca.invoicebusinessunit_id = b.businessunit_id and \n" +
				"\t\t\t\tc.defaultbusinessunit_id = def.businessunit_id and \n" +
				"\t\t\t\tc.customer_id != c.debtor_id and \n" +
				"\t\t\t\tc.debtor_id = cbi.customer_id and \n" +
				"\t\t\t\tc.visitaddress_id = a.address_id and \n" +
				"\t\t\t\tc.country_id = country.country_id and \n" +
				"\t\t\t\tcbi.paymentterms_id = pt.paymentterms_id and \n" +
				"       c.marketsegment_id = m.marketsegment_id and "+				
				"\t\t\t\tb.plant_id = ? \n" +
				"\torder by 1");
			
			// One placeholder per union branch, all bound to the same plant id.
			stmt.setLong(1, plantprocess.getPlant().getID());
			stmt.setLong(2, plantprocess.getPlant().getID());
			stmt.setLong(3, plantprocess.getPlant().getID());
			
			rs = stmt.executeQuery();
			// The column count comes from the result metadata, so adding a select column adds a
			// field to every exported line.
			int countColumns = rs.getMetaData().getColumnCount();
			while (rs.next()) {

				StringBuilder line = new StringBuilder("");
				
				// Every column except the last is written as is. The last column (states_id) is
				// never written; a tax percentage or "0" goes in its place, so states_id must stay
				// the final select column.
				for (int i = 1; i < countColumns; i++) {
					Object o = rs.getObject (i);
					// Null columns still get a separator and an empty value, so every field keeps
					// its position in the line.
					if (!rs.wasNull()) 						
						ABSUtil.concatenateStringsToStringBuilder(line, new String[] {	((i == 1) ? "" : TAB), o.toString() });
					else 
						ABSUtil.concatenateStringsToStringBuilder(line, new String[] { ((i == 1) ? "" : TAB), "" });
				}
				
				// the last column (states_id) decides whether a tax percentage is exported
				rs.getLong(countColumns);
				
				if (rs.wasNull()) {
					ABSUtil.concatenateStringsToStringBuilder(line, new String[] { ((countColumns == 1) ? "" : TAB), "0" });
				} else {
					// Column 1 is the customer number. It is read as a long because
					// getPercentageForExport looks the rates up by customer number.
					long custNr = rs.getLong(1);
					double perc = getPercentageForExport(trans, custNr);
					ABSUtil.concatenateStringsToStringBuilder(line, new String[] { ((countColumns == 1) ? "" : TAB), String.valueOf(perc) });
				}

				buf.write(line.toString());
				buf.newLine();
			}
			
			buf.flush();
			
		} catch (ServerArchipelException se){
			ExceptionHandlerServer.handle(se, " ", null, Locale.getDefault());
		} catch (IOException io){			
			ExceptionHandlerServer.handle(io, " ", null, Locale.getDefault());
		} catch (SQLException se){
			ExceptionHandlerServer.handle(se, " ", null, Locale.getDefault());
		} finally {
			try {
				if (buf != null) buf.close();
				DbUtils.close(rs, stmt);
				if (logFailed != null) logFailed.end();  
				if (logOk != null) logOk.end();  
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
			}
		}
			
		return;
	}

	/**
	 * Returns the sum of the state, city and county tax rates for a customer. A component is added
	 * only when the customer has that authority set. For example, state old 4.0 with new 4.5 still
	 * pending, plus city new 1.0, gives 5.0. If the join gives several rows, all of them are added
	 * together.
	 */
	private double getPercentageForExport(Transaction trans, long custNr) throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// The sum is kept as a float, so the returned double has only float precision.
		float perc = 0;
		
		try {
			
			// The connection belongs to the transaction and is not closed here; only the statement
			// and result set are.
			Connection con = trans.getConnection();				
			String sqlStatement = "\tselect c.states_id, s.startdatetaxrate, s.oldtaxrate, s.newtaxrate,  c.citytaxauthority_id, t.startdatetaxrate, t.oldtaxrate, t.newtaxrate,  c.countytaxauthority_id, t1.startdatetaxrate, t1.oldtaxrate, t1.newtaxrate   FROM customer c  left outer join statestaxrate s on c.states_id = s.states_id and s.taxtype = 1      left outer join (citycounty cc             left join citycountytaxrate t                on  cc.citycounty_id = t.citycounty_id and  t.taxtype = 1 )               on  c.citytaxauthority_id = cc.citycounty_id and cc.type = 1     left outer join (citycounty cc1                 left join citycountytaxrate t1                  on  cc1.citycounty_id = t1.citycounty_id and  t1.taxtype = 1 )                on  c.countytaxauthority_id = cc1.citycounty_id and cc1.type = 2  where c.customernumber = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custNr);

			rs = stmt.executeQuery();
			Date today = new Date(System.currentTimeMillis()); 
			
			while (rs.next()) {
		
				// state, city and county rates: the old rate applies before the start date, the new one after
				rs.getLong(1);
				
				if (!rs.wasNull()) {
					
					if (ABSUtil.compareSQLDates(rs.getDate(2), today) > 0) {
	    				perc = (float)(perc + rs.getDouble(3));
	    			} else {
	    				perc = (float)(perc + rs.getDouble(4));		    			
	    			}
				}
				
    			rs.getLong(5);
				
				if (!rs.wasNull()) {
					
    				if (ABSUtil.compareSQLDates(rs.getDate(6), today) > 0) {
	    				perc = (float)(perc + rs.getDouble(7));
	    			} else {
	    				perc = (float)(perc + rs.getDouble(8));
	    			}
				}     			
				    			
	    			
    			rs.getLong(9);
				
				if (!rs.wasNull()) {
					
    				if (ABSUtil.compareSQLDates(rs.getDate(10), today) > 0) {
	    				perc = (float)(perc + rs.getDouble(11));
	    			} else {
	    				perc = (float)(perc + rs.getDouble(12));
	    			}
				}     			
				    			
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return perc;
		
	}

	/**
	 * Passes null for the last argument of the longer overload.
	 */
	public boolean importPaymentConditionsFromFromAxapta(Transaction trans, ArrayList updateInfo, ScheduledProcessLogFile logFailed, ABSResourceBundle res) throws ServerArchipelException {
		return importPaymentConditionsFromFromAxapta(trans, updateInfo, logFailed, res, null);
	}

	/**
	 * updateInfo holds the customer number as text at 0, the payment terms code at 1, the payment
	 * method code at 2 and the bank account at 3. Any failure is written to logFailed and gives
	 * false, so one bad record does not stop the caller's batch.
	 */
	public boolean importPaymentConditionsFromFromAxapta(Transaction trans, ArrayList updateInfo,
			ScheduledProcessLogFile logFailed, ABSResourceBundle res, PlantProcess plantprocess) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			long customerNumber;

			try {
				customerNumber = Long.valueOf((String) updateInfo.get(0)).intValue();
			} catch (NumberFormatException nfe) {
				throw new Exception(getResourceBundle().getString("msgImportFromAxapta_5"));
			}

			String paymentCode = (String) updateInfo.get(1);

			// Default payment type comes from the system setting DEFAULTPAYMENTTYPE
			int defaultPaymentType = 1;
			// A failed settings lookup is only logged, and the default payment type stays 1. With
			// a plant process the plant's own setting is read, otherwise the global one.
			try {
				if (plantprocess == null) {
					defaultPaymentType = AppServer.getIntSettingValue("DEFAULTPAYMENTTYPE");
				} else {
					defaultPaymentType = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "DEFAULTPAYMENTTYPE");
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting DEFAULTPAYMENTTYPE");
			}

			// "INCC" maps to payment type 6 and any other code to the default. A null code throws
			// here and is logged by the outer catch.
			int paymentType = ((String) updateInfo.get(2)).equals("INCC") ? 6 : defaultPaymentType; //incollation or default
			String bankAccount = (String) updateInfo.get(3);

			conn = trans.getConnection();
			stmt = conn.prepareStatement("select customer_id, debtor_id from customer where customernumber = ?");
			stmt.setLong(1, customerNumber);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				logFailed.addMessageLine(getResourceBundle().getString("Customer") + " " + customerNumber + " " + getResourceBundle().getString("msgImportFromAxapta_6"));
				return false;
			}

			long customerID = rs.getLong(1);
			long debtorID = rs.getLong(2);

			// Payment conditions are only imported for debtor accounts, whose customer_id equals
			// their debtor_id. For example, customer 100 billed through debtor 90 is rejected and
			// logged.
			if (customerID != debtorID) {
				logFailed.addMessageLine(getResourceBundle().getString("Customer") + " " + customerNumber + " " + getResourceBundle().getString("msgImportFromAxapta_7"));
				return false;
			}

			// The lookup statement is closed here because the finally block only closes the last
			// statement held in stmt.
			stmt.close();

			//update payment type
			long sysUserID = getSession().getSysUserProfile().getID();
			// Both updates are stamped with the same user and the same timestamp.
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());

			stmt = conn.prepareStatement("update customer set paymenttype = ?, systemuser_id = ?, timestamp = ? where customer_id = ?");
			stmt.setInt(1, paymentType);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, customerID);
			stmt.executeUpdate();
			stmt.close();

			//update paymentconditions
			stmt = conn.prepareStatement(
					"update customerbillinginfo " +
							"\tset paymentterms_id = (select paymentterms_id from paymentterms where code = ?), " +
							"\t\t\tbankaccount = ?, systemuser_id = ?, timestamp = ? " +
							"\twhere customer_id = ?");
			// An unknown payment code sets paymentterms_id to NULL, because the scalar subquery
			// then returns no row.
			stmt.setString(1, paymentCode);
			stmt.setString(2, bankAccount);
			stmt.setLong(3, sysUserID);
			stmt.setTimestamp(4, timestamp);
			stmt.setLong(5, customerID);
			stmt.executeUpdate();

			return true;
		} catch (Exception ex) {
			// The raw text of element 0 is logged, so an unparsable number still identifies its
			// record.
			logFailed.addMessageLine("ACCOUNTNR " + (String) updateInfo.get(0) + ": " + ex.getMessage());
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * 	Get the split invoices setting of the customer, 0 if the customer is not found
	 * @param customerID
	 */
	@Override
	public int getCustomerSplitInvoices(Transaction trans, long customerID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select splitinvoices from customer where customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// A missing customer and an error both give 0, and a SQL NULL also reads as 0, so
			// callers cannot tell these cases apart.
			if (!rs.next())
				return 0;
			return rs.getInt(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * 	checking is it allow for all products or not
	 * @param customerID
	 */
	@Override
	public boolean isCustomerAcceptAllProducts(Transaction trans, long customerID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "SELECT acceptallproduct FROM customerresidentialsettings WHERE customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			// A NULL column throws here and ends in the catch, so it yields false. Only an exact
			// "Y" counts as true.
			return rs.getString(1).equals("Y");

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * 	get the maximum legacy customer number from the database function getmaxlegacycustomernumber
	 * @param trans having transaction
	 * @throws ServerArchipelException
	 */
	@Override
	public long getMaxLegacyCustomerNumber(Transaction trans)
			throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			// Oracle calls the function without a schema, while the other server needs the dbo
			// prefix.
			if (isOracleServer())
				sqlStatement = "select getmaxlegacycustomernumber() from dual ";
			else
				sqlStatement = "select dbo.getmaxlegacycustomernumber() from dual ";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			// If the function returns NULL, getLong reads it as 0.
			return rs.getLong(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	//inheritmapricelist
	/**
	 * 	checking is master account inherit price list or not
	 * @param customerID
	 */
	@Override
	public boolean isMasterAccountInheritPriceList(Transaction trans, long customerID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "SELECT inheritmapricelist FROM customer WHERE customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			// A NULL column yields false through the catch, and only an exact "Y" counts as true.
			return rs.getString(1).equals("Y");

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public void updateCustomerForRecordLost(Transaction trans, Customer customer) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		//parameters
		int index = 1;
		long sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

		try {
			//prepare
			sqlStatement = "UPDATE CUSTOMER SET " +
					"LOSTDATE = ?, " +
					"CONTRACTWEEKSLEFT = ?, " +
					"LOSTREVENUEAMOUNT = ? , " +
					"SYSTEMUSER_ID = ?, " +
					"TIMESTAMP = ? " +
					" WHERE CUSTOMER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			//set
			stmt.setDate(index++, customer.getLostDate());
			stmt.setLong(index++, customer.getContractWeeksLeft());
			stmt.setDouble(index++, customer.getLostRevenueAmount());
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timeStamp);
			stmt.setLong(index++, (customer.getID()));

			//execute!
			stmt.execute();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	/**
	 * 	getCustomerContainerOwner is customer or debtor as the receiver to packaging service
	 * @param customerID id of any customer that we want to know the rights as container owner
	 * @return long customer id
	 */
	public long getCustomerContainerOwner(Transaction trans, long customerID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select a.ownedcontainer, a.debtor_id, a.masteraccount_id, a.commoncustomer_id, a.othercustomer_id from customer a where a.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			// A missing customer is handled like any other error in the catch below.
			if (!rs.next())
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));

			int ownedContainer = rs.getInt(1);
			// Codes 1 to 5 select the owner column. Any other code leaves the switch and 0 is
			// returned. A NULL owner column also reads as 0.
			switch (ownedContainer) {
				case 1:
					// own by customer
					return customerID;
				case 2:
					// own by debtor
					return rs.getLong(2);
				case 3:
					// own by master account
					return rs.getLong(3);
				case 4:
					// own by common customer
					return rs.getLong(4);
				case 5:
					// own by other customer
					return rs.getLong(5);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * 	get maximum priority given the price type for any customer
	 * @param trans having transaction
	 * @param customerID
	 * @param priceType
	 * @return the highest priority, 0 if none is found
	 * @throws ServerArchipelException
	 */
	private int getMaxPriorityPriceList(Transaction trans, long customerID, int priceType) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			// max() over no matching rows still returns one row holding NULL, which getInt reads
			// as 0, so a customer's first list gets priority 1.
			sqlStatement = "select max(priority) from pricelistpercustomer where customer_id = ? and pricetype = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setInt(2, priceType);
			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			return rs.getInt(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * 	create general price for COG price using table setting COGPRICETABLECODE
	 * @param trans
	 * @param customerID id of customer to add COG general price list as its price list per customer
	 * @throws ServerArchipelException
	 */
	@Override
	public void createCogPriceListPerCustomer(Transaction trans, long customerID) throws ServerArchipelException {
		long cogGenPriceID = 0;
		try {
			// A failed lookup leaves the id at 0, which the check below treats as no COG list.
			cogGenPriceID = HelperService.getIDByCode(trans, "GENERALPRICELIST", "GENERALPRICELIST_ID", "CODE",
					AppServer.getStringSettingValue("COGPRICETABLECODE"), "PRICETYPE", 1);
		} catch (ServerArchipelException | IllegalArgumentException e) {
			// Ignore error
		}

		// no COG price list found, skip
		if (cogGenPriceID <= 0)
			return;

		// place after the highest existing priority
		int priority = getMaxPriorityPriceList(trans, customerID, 1) + 1;

		PriceListPerCustomer plpc = new PriceListPerCustomer();
		plpc.setCustomer(new Customer(customerID));
		plpc.setPriceType((short) 1);
		// For example, existing type-1 lists with priorities 1, 2 and 3 give this list priority 4,
		// cast to short.
		plpc.setPriority((short) priority);
		plpc.setGeneralPriceList(new GeneralPriceList(cogGenPriceID));
		// The list is active from today and stays open-ended until the ABS maximum date.
		plpc.setDateActive(new java.sql.Date(System.currentTimeMillis()));
		plpc.setDateInactive(ABSUtil.getABSMaxDate());

		// The insert is skipped when the customer already has this COG list for price type 1, so
		// repeated calls do not create duplicates.
		if (!pdPriceListPerCustomer.existsCustAndPriceTypeAndPriceListCodeCombination(trans, customerID, 1, cogGenPriceID))
			pdPriceListPerCustomer.create(trans, plpc);
	}

	/**
	 * Returns customers that are not their own debtor and belong to a cluster whose code lies in
	 * the inclusive range from minClusterCode to maxClusterCode, ordered by customer number.
	 * DISTINCT keeps a customer that sits in several clusters in the range from being listed
	 * twice. The market segment description is NULL when none exists in lang.
	 */
	public ArrayList getCustomerForCobraExport(Transaction trans, String minClusterCode, String maxClusterCode, Language lang)
			throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList all = new ArrayList();

		try {
			sqlStatement = "select DISTINCT c.customer_id, d.customer_id, d.customernumber, d.name, d.invoiceaddress_id, " +
					"       c.customernumber, c.name, c.visitaddress_id, " +
					"       c.phoneno, c.faxno, c.dateactive, c.dateinactive, " +
					"       c.marketsegment_id, mg.code, " +
					"       (select mgd.description from marketsegment_desc mgd " +
					"        where mgd.marketsegment_id = mg.marketsegment_id " +
					"              and mgd.language_id = ?) " +
					"from customer c, customer d, customercluster cc, marketsegment mg, customerspercluster cpc " +
					"where cpc.customer_id = c.customer_id and cpc.cluster_id = cc.cluster_id " +
					"      and cc.code >= ? and cc.code <= ? " +
					"      and c.debtor_id <> c.customer_id " +
					"      and c.debtor_id = d.customer_id " +
					"      and c.marketsegment_id = mg.marketsegment_id ORDER BY c.customernumber";

			stmt = con.prepareStatement(sqlStatement);

			// idx restarts at 1 for every row, so the getters below must follow the order of the
			// select list.
			int idx = 1;
			stmt.setLong(idx++, lang.getID());
			stmt.setString(idx++, minClusterCode);
			stmt.setString(idx++, maxClusterCode);

			long id;
			Customer cust = null;

			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;

				// Customer
				cust = new Customer(rs.getLong(idx++));

				// Debtor
				cust.setDebtor(new Debtor(rs.getLong(idx++)));
				cust.getDebtor().setNumber(rs.getLong(idx++));
				cust.getDebtor().setName(rs.getString(idx++));

				// InvoiceAddress
				id = rs.getLong(idx++);
				// wasNull separates a NULL invoice address from id 0. The visit address gets no
				// such check and is always created and loaded.
				if (rs.wasNull())
					cust.getDebtor().setInvoiceAddress(null);
				else
					cust.getDebtor().setInvoiceAddress(new Address(id));

				// Invoice Address
				if (cust.getDebtor().getInvoiceAddress() != null)
					pdAddress.loadInfo(trans, cust.getDebtor().getInvoiceAddress());

				// Customer
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));

				// Visit Address
				cust.setVisitAddress(new Address(rs.getLong(idx++)));

				// Visit Address
				pdAddress.loadInfo(trans, cust.getVisitAddress());

				// Customer
				cust.setPhoneNo(rs.getString(idx++));
				cust.setFaxNo(rs.getString(idx++));
				cust.setDateActive(rs.getDate(idx++));
				cust.setDateInactive(rs.getDate(idx++));

				// Market Segment
				cust.setMarketSegment(new MarketSegment(rs.getLong(idx++)));
				cust.getMarketSegment().setCode(rs.getString(idx++));
				cust.getMarketSegment().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));

				all.add(cust);
			}

			return all;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// After a handled error, the customers read before the failure are returned.
		return all;
	}

	/** Returns an arraylist with all active customers of the plant whose standards are based
	 *  on a standard delivery setting, or null on error
	 * @return ArrayList with customers
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getAllCustomersForAverageCalcDelStd(Transaction trans, long plantID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			ArrayList result = new ArrayList();
			// A customer belongs to the plant through its default business unit or through any
			// activity processed by one of the plant's business units. DISTINCT collapses
			// customers matched by several units. Only customers with STANDARDSBASEDON above 0 are
			// returned.
			sqlStatement = "select DISTINCT CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.STANDARDSBASEDON " +
					"from CUSTOMER, PLANT, BUSINESSUNIT " +
					"where CUSTOMER.ACTIVE = 'Y' " +
					"AND PLANT.PLANT_ID = ? " +
					"AND BUSINESSUNIT.PLANT_ID = PLANT.PLANT_ID " +
					"AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID " +
					"or CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA " +
					"WHERE CA.PROCESSBUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID)) " +
					"AND CUSTOMER.STANDARDSBASEDON > 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Customer cust = new Customer(rs.getLong(1));
				cust.setNumber(rs.getLong(2));
				cust.setName(rs.getString(3));
				cust.setStandardsBasedOn(rs.getInt(4));
				result.add(cust);
			}

			return result;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Returns -1 when the customer is not found or an error is handled. A SQL NULL reads as 0.
	 */
	@Override
	public int getScansOnDeliveryNoteForCustomer(Transaction trans, long customerID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = " select c.scansondeliverynote from customer c where c.customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return -1;
			return rs.getInt(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * True as soon as the customer has at least one delivery-day row with TYPEOFMERCHADISE 2.
	 */
	@Override
	public boolean isGarmentCust(Transaction trans, long customerID) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "  SELECT CUSTOMER_ID FROM CUSTOMERDELIVERYDAY CD WHERE CD.TYPEOFMERCHADISE = 2   and cd.customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			else return true;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	@Override
	public void updateCustomerEdiMethod(Transaction trans, long customer_id, int value)
			throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {
			sqlStatement = "update customer set edimethod = ? where customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, value);
			stmt.setLong(2, customer_id);
			stmt.execute();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}

    @Override
    public ArrayList getAllCustomersForPosExport(Transaction trans, Date cDate, Language lang) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int idx;
        Customer cust = null;

        String sqlStatement = null;
        ArrayList result = null;

        try
        {
            // Only customers never exported (EXPORTDATEFIN null or 01/01/0001) or whose billing
            // info timestamp is later than the last export are picked up. Customers whose
            // DATEINACTIVE is before cDate are dropped. The inner joins also drop customers
            // without billing info, business unit, plant or country.
            sqlStatement =
                    "select c.customer_id, c.customernumber, c.phoneno, c.legalname, \n" +
                    "       c.exportdatefin, c.dateactive, c.dateinactive, c.remark, \n" +
                    "       c.mailaddress_id, \n" +
                    "       cbi.district, cbi.statementflagcode, \n" +
                    "       cbi.paymentterms_id, (select pyd.description from paymentterms_desc pyd where pyd.paymentterms_id = cbi.paymentterms_id and pyd.language_id = ?), \n" +
                    "       c.country_id, country.code, \n" +
                    "       c.defaultbusinessunit_id, bu.code, plant.plant_id, plant.code, plant.name \n" +
                    "from customer c, customerbillinginfo cbi, businessunit bu, plant, country \n" +
                    "where c.customer_id = cbi.customer_id AND \n" +
                    "      c.defaultbusinessunit_id = bu.businessunit_id AND \n" +
                    "      c.country_id = country.country_id AND \n" +
                    "      bu.plant_id = plant.plant_id and \n" +
                    "      (nvl(c.exportdatefin, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or (c.exportdatefin is not null and c.exportdatefin < cbi.timestamp)) AND \n" +
                    "      c.dateinactive >= ? \n" +
                    "order by c.customernumber ";


            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
			// Bind order follows the placeholders: first the language of the payment terms
			// description subquery, then the inactive cutoff date.
			stmt.setLong(idx++, lang.getID());
            stmt.setDate(idx++, cDate);

            result = new ArrayList();

            rs = stmt.executeQuery();
			while (rs.next())
			{
                // Columns are read by position, so this sequence must match the select list
                // exactly; adding a column means updating both.
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setPhoneNo(rs.getString(idx++));
                cust.setLegalName(rs.getString(idx++));
				cust.setExportDateFin(rs.getTimestamp(idx++));
				cust.setDateActive(rs.getDate(idx++));
				cust.setDateInactive(rs.getDate(idx++));
				cust.setRemark(rs.getString(idx++));

                //mail address
                cust.setMailAddress(new Address(rs.getLong(idx++)));
                // This loads the address with a further query per row while this result set is
                // still open on the same connection.
                pdAddress.loadInfo(trans, cust.getMailAddress());

                //billing info, keyed by the customer ID
				cust.setCustomerBillingInfo(new CustomerBillingInfo(cust.getID()));
		        cust.getCustomerBillingInfo().setDistrict(rs.getInt(idx++));
                cust.getCustomerBillingInfo().setStatementFlagCode(rs.getInt(idx++));
				cust.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
                // The scalar subquery yields null when the payment terms have no description in
                // this language, so the description text may be null.
                cust.getCustomerBillingInfo().getPaymentTerms().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));

                //country
                cust.setCountry(new Country(rs.getLong(idx++)));
                cust.getCountry().setCode(rs.getString(idx++));

                //bu and plant
                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                cust.getDefaultBU().setCode(rs.getString(idx++));
                cust.getDefaultBU().setPlant(new Plant(rs.getLong(idx++)));
                cust.getDefaultBU().getPlant().setCode(rs.getString(idx++));
                cust.getDefaultBU().getPlant().setName(rs.getString(idx++));

                result.add(cust);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // If the handler returns, the caller gets null rather than the rows read before the
            // failure.
            result = null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public void updateCustomerForPosExport(Transaction trans, long custID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement;
        // The user is read outside the try, so a failure here reaches the caller instead of the
        // exception handler.
        long sysUserID = getSession().getSysUserProfile().getID();
		// One instant is written to both EXPORTDATEFIN and TIMESTAMP. The export query compares
		// EXPORTDATEFIN with the billing info timestamp, not this one, so the customer stays out
		// of the next export until its billing info changes.
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

        try
        {
            sqlStatement =
				    "UPDATE CUSTOMER SET EXPORTDATEFIN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				    " WHERE CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index++, custID);

            // The row count is not checked; an unknown custID updates nothing and raises no error.
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * 
     * Counts how many customers are affected by an EDI check in the following cases:
     *  case 1 - customers of debtor X, other than the debtor itself, that have no EDI info
     *  case 2 - customers paid by customer X that have no EDI info
     *  case 3 - customers of debtor X other than the debtor itself
     * Any other type gives -1.
     * 
     **/
    @Override
    public int getCustForEDIFAKTOIO(Transaction trans, long id, int type) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        try
        {
            // Each branch returns straight from the try; the finally still closes the statement
            // and result set.
            if (type == 1) 
			{      
				sqlStatement = "SELECT count(C.CUSTOMER_ID)\n" +
                               "  from CUSTOMER C " +
                               " where C.DEBTOR_ID = ? and c.customer_id != c.debtor_id" +
                               "    and not exists (SELECT cei.CUSTOMER_ID " +
                               "           FROM CUSTOMEREDIINFO cei " +
                               "          WHERE C.CUSTOMER_ID = CEI.CUSTOMER_ID) ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, id);
				rs = stmt.executeQuery();
			    
                if (rs.next())
                {
					return rs.getInt(1);
			    }
                else
				{
				    // A count query always returns one row, so this branch is only a guard.
				    throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
				}
		   }
           else if (type == 2) 
		   {
               sqlStatement = "select count(*) from customerbillinginfo cbi where cbi.paybycustomer_link_id = ? and " +
                              "      not exists (SELECT cei.CUSTOMER_ID " +
                              "           FROM CUSTOMEREDIINFO cei " +
                              "          WHERE Cbi.CUSTOMER_ID = CEI.CUSTOMER_ID)";

			   stmt = con.prepareStatement(sqlStatement);
			   stmt.setLong(1, id);
			   rs = stmt.executeQuery();
               
               if (rs.next())
			   {
                   return rs.getInt(1);
			   }
               else
			   {
                   throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			   }
		   }            
           else if (type == 3) // other customers belonging to the debtor besides the debtor's own customer
           {
               sqlStatement = "SELECT count(C.CUSTOMER_ID) from CUSTOMER C " +
                              " where C.DEBTOR_ID = ? and C.customer_id != C.debtor_id";

               stmt = con.prepareStatement(sqlStatement);
               stmt.setLong(1, id);
               rs = stmt.executeQuery();

               if (rs.next())
               {
                   return rs.getInt(1);
               }
               else
               {
                   throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
               }
           }
           else
		   {
                // An unknown type gives -1, the same value as a failed query, so callers cannot
                // tell the two apart.
                return -1;
		   }		
        }
        catch (Exception e)
		{
             ExceptionHandlerServer.handle(e);
			 return -1;
        }
        finally
		{
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns null when no customer has this number. If several do, the first row returned is
     * used.
     */
    public Customer getCustomerAndCurrencyByCustomerNumber(Transaction trans, long customerNumber) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        Customer cust = null;

        try {

            sqlStatement =
                    " select c.customer_id from customer c where c.customernumber = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerNumber);

            rs = stmt.executeQuery();
            if (rs.next()) {
                cust = new Customer(rs.getLong(1));
                loadInfo(trans, cust);
                // The currency is loaded after loadInfo because it is the customer's own currency
                // object that gets filled.
                pdCurrency.loadInfo(trans, cust.getCurrency());
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cust;
    }

    /**
     * Get all Delto customers whose debtor is the given customer, or, when searchForMasterAccount is set,
     * whose master account is the given customer. The given customer itself is excluded and, unless allBu
     * is set, only customers of the current business unit are returned.
     * <br>It fills in only: customer id, customer code, customer name, visit address, system user, timestamp, default business unit
     *
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getDeltoCustomersForDebtorMasterAccount(Transaction trans, long customerID, boolean searchForMasterAccount, boolean allBu) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        ArrayList customers;
        Customer cust;
        int idx = 0;
        // -1 means there is no current business unit. In that case no business unit filter is
        // applied even when allBu is false.
        long businessUnitId = getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1;

        try {
            // The optional placeholders here are bound below under the same two conditions and in
            // the same order. For example, with searchForMasterAccount and a business unit filter
            // there are four parameters: the id three times, then the unit. The joins on business
            // unit and visit address leave out customers lacking either.
            sqlStatement =
                    " select c.customer_id, c.customernumber, c.name," +
                    "        c.visitaddress_id, a.street, a.zipcode, a.city, " +
                    "        c.systemuser_id, c.timestamp, \n" +
                    "         c.defaultbusinessunit_id, bu.code, bu.description \n" +
                    "  from customer c, businessunit bu, address a \n" +
                    "  where c.customer_id <> ? and \n" +
                    "        c.defaultbusinessunit_id = bu.businessunit_id and" +
                    "        a.address_id = c.visitaddress_id and \n" +
                    "       (c.debtor_id = ? " + (searchForMasterAccount ? " or c.masteraccount_id = ? " : " ") + " ) " +
                    (!allBu && businessUnitId != -1 ? " and c.defaultbusinessunit_id = ? " : " ") +
                    " order by c.customernumber "
                    ;

            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);

            if (searchForMasterAccount)
            {
                stmt.setLong(idx++, customerID);
            }
            
            if (!allBu && businessUnitId != -1)
            {
                stmt.setLong(idx++, businessUnitId);
            }



            rs = stmt.executeQuery();
            // The fetch size only sizes the initial list capacity; a value of 0 is valid.
            customers = new ArrayList(rs.getFetchSize());
            cust = null;

            while (rs.next()) {
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));

                //visit address
                cust.setVisitAddress(new Address(rs.getLong(idx++)));
                cust.getVisitAddress().setStreet(rs.getString(idx++));
                cust.getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
                cust.getVisitAddress().setCity(rs.getString(idx++));

                cust.setSystemUserID(rs.getLong(idx++));
                cust.setTimestamp(rs.getTimestamp(idx++));

                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                cust.getDefaultBU().setCode(rs.getString(idx++));
                cust.getDefaultBU().setDescription(rs.getString(idx++));

                customers.add(cust);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure the caller gets null, not the rows read so far.
            customers = null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return customers;
    }

    /**
     * Get the number of customers related to Pay By customer.
     *
     * @throws ServerArchipelException
     */
    @Override
    public int getNumberOfCustomersConnectedToPayBy(Transaction trans, long customerID) throws ServerArchipelException{
       
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        int idx;
        int nr = 0;

        try {

            sqlStatement =
                    " select count(cb.customer_id) from customerbillinginfo cb where cb.paybycustomer_link_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx, customerID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                nr = rs.getInt(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Returns 0 both when no customer pays through this one and when the query fails.
        return nr;
    }

    /**
     * Get Debtor, master account info.
     */
    @Override
    public Customer getCustomerInfoMasterAcc(Transaction trans, long custID) throws ServerArchipelException{
                
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        int idx;
        Customer c = null;

        try {

                // The MASTERACCOUNT column is read as an int flag, separate from MASTERACCOUNT_ID.
                sqlStatement =
                        " select c.customer_id, c.customernumber, c.name, c.debtor_id, c.masteraccount_id, c.masteraccount\n" +
                        "from customer c\n" +
                        "where c.customer_id = ? ";

              stmt = con.prepareStatement(sqlStatement);
              idx = 1;
              stmt.setLong(1, custID);

              rs = stmt.executeQuery();
              if (rs.next()) {

                  idx = 1;
                  c = new Customer(rs.getLong(idx++));
                  c.setNumber(rs.getLong(idx++));
                  c.setName(rs.getString(idx++));
                  // getLong returns 0 for SQL NULL, so a customer without a debtor or master
                  // account gets a Debtor or MasterAccount with ID 0 rather than null.
                  c.setDebtor(new Debtor(rs.getLong(idx++)));
                  c.setMasterAccount(new MasterAccount(rs.getLong(idx++)));
                  c.setUseMasterAccount(rs.getInt(idx++));

              }

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return c;
    }

    /**
     * Get the customer with the given customer number.
     */
    @Override
    public Customer getCustomerInfoByNumber(Transaction trans, long customerNumber) throws ServerArchipelException{

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        Customer c = null;

        try {

                sqlStatement =
                        " select c.customer_id from customer c where c.customernumber = ? ";

              stmt = con.prepareStatement(sqlStatement);
              stmt.setLong(1, customerNumber);

              rs = stmt.executeQuery();
              // Returns null when the number is unknown; with duplicate numbers the first row
              // returned is used.
              if (rs.next()) {

                c = new Customer(rs.getLong(1));

                loadInfo(trans, c);
              }

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return c;
    }

    public Customer getFirstCustomerByName(Transaction trans, String customerName) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        Customer c = null;

        try {

            // The match ignores case, and with no ORDER BY the customer picked among same-named
            // ones is not defined.
            sqlStatement =
                    " select c.customer_id from customer c where UPPER(c.name) = UPPER(?) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, customerName);

            rs = stmt.executeQuery();
            if (rs.next()) {

                c = new Customer(rs.getLong(1));

                loadInfo(trans, c);

                // Residential settings are loaded after the general info, into the same customer
                // object.
                loadCustomerResidentialSettings(trans, c);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return c;
    }

    /**
     * Get the active customers which should be exported to Route Planning module.
     *
     * <p>Search for customers: id, no, name, dateact, dateinact, mkt seg, mkt segcode, salesarea, sales area code
     *              filters when isMer is true:
     *                  -  the customer's cluster code must be between 40 and 49
     *                  -  the customer must have product group = 30
     *                  -  the customer cannot be on routes 0-39 or on route 42 of driving day 1
     * <p>The charge repairs field receives the number of delivery days with merchandise type 1.
     *              
     * @param isMer true if we search for Mer customers
     */

    public ArrayList getCustomersForRoutePlanningExport(Transaction trans, boolean isMer) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        ArrayList customers = null;
        Customer cust;
        int idx = 0;

        try {
            // No bind parameters are used; isMer only adds the cluster join and its filters. The
            // cluster code bounds compare strings, so for example '400' and '4A' also pass. Both
            // route number ranges are inclusive, so routes 0 and 39 are excluded. Only customers
            // with ACTIVE = 'Y' and with both a market segment and a sales area are returned.
            sqlStatement =

                    " select c.customer_id, c.customernumber, c.name, c.dateactive, c.dateinactive, \n" +
                    "         c.marketsegment_id, m.code, \n" +
                    "         c.salesarea_id, s.code \n" +
                    "         , (Select count(cdd.day_id) from CustomerDeliveryDay cdd where cdd.Typeofmerchadise = 1 and cdd.customer_id = c.customer_id) \n" +
                    "  from customer c, marketsegment m, salesarea s \n " +
                    (isMer ? "     , customercluster cc \n " : " ") +
                    " where c.active = 'Y' \n " +
                    "      and c.marketsegment_id = m.marketsegment_id \n " +
                    "      and c.salesarea_id = s.salesarea_id \n " +
                    (isMer ? 
                    "      and c.cluster_id = cc.cluster_id and cc.code >= '40' and cc.code <= '49' \n" + 
                    "       and exists (select pg.productgroup_id from productgrouppercustomer pgc, productgroup pg where pgc.customer_id = c.customer_id \n " +
                        "                   and pgc.productgroup_id = pg.productgroup_id and pg.code = '30') \n " +
                    "       and not exists (select 1 from routestop rs, route r \n " +
                    "                      where rs.customer_id = c.customer_id \n " +
                    "                            and rs.route_id = r.route_id \n " +
                    "                            and ((r.routenumber = 42 and r.drivingday_id = 1) or (r.routenumber between 0 and 39))) " 
                    : " ") +
                    " order by c.customernumber ";


            stmt = con.prepareStatement(sqlStatement);
            idx = 1;



            rs = stmt.executeQuery();
            customers = new ArrayList(rs.getFetchSize());
            cust = null;

            while (rs.next()) {
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                cust.setDateActive(rs.getDate(idx++));
                cust.setDateInactive(rs.getDate(idx++));
                cust.setMarketSegment(new MarketSegment(rs.getLong(idx++)));
                cust.getMarketSegment().setCode(rs.getString(idx++));

                cust.setSalesArea(new SalesArea(rs.getLong(idx++)));
                cust.getSalesArea().setCode(rs.getString(idx++));
                // The delivery day count subquery yields 0 for customers without merchandise type
                // 1 days, never null.
                cust.setChargeRepairs(rs.getInt(idx++));

                customers.add(cust);
            }

        } catch (Exception e) {
            // Unlike the other list queries, the list is not reset here. A failure during the loop
            // returns the rows read so far, and a failure before it returns null.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return customers;
    }

    /**
     * Loads the customers of the session's current business unit, whether as default or as
     * invoicing business unit, for export to Proteus, ordered by customer number. custMin and
     * custMax bound the customer number inclusively, but only when neither is -1. valueSelected 1
     * keeps never-exported customers, 2 also keeps those changed after their last export, and any
     * other value applies no export filter.
     */
    public ArrayList exportCustomerToProteus(Transaction trans, long custMin, long custMax, int valueSelected) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtCP1 = null;
        PreparedStatement stmtCP2 = null;
        PreparedStatement stmtIBU = null;
        PreparedStatement stmtCPC = null;
        PreparedStatement stmtPaymentTerm = null;
        ResultSet rs = null;
        ResultSet rsCP1 = null;
        ResultSet rsCP2 = null;
        ResultSet rsIBU = null;
        ResultSet rsCPC = null;
        ResultSet paymentTermRS = null;
        ArrayList customers = null;
        try {
            // Visit address, country, sales area, currency, language, default business unit and
            // debtor are inner-joined, so a customer missing any of them is not exported. Cluster,
            // billing info, service team, invoice address, employee, national account and chain
            // are optional. The trailing numbers count result columns, e.g. 51 is c.siccode and 55
            // deb.legalname.
            String sqlStatement = " " +
                " select  c.customer_id, c.customernumber, c.name, bu.code, bu.proteuslaundrycode, c.searchname,    \n" +
                "                 c.salesarea_id,  sa.code, c.visitaddress_id, c.legalname, a.street, a.zipcode, a.city, \n" +
                "                 ct.description, c.phoneno, c.faxno, c.priceconcerncode,  \n" +
                "                 cc.cluster_id, cc.code, c.invoicecouplingcode, c.remark,   \n" +
                "                 cbi.customer_id, cbi_deb.customer_id, cr.code,  \n" +
                "                 c.paymentmethod, c.vatnumber, ct.code, \n" +
                "                 c.minimuminvoiceamount, c.extraname1 , l.code ,  l.legacylanguagecode , " +
                "                  c.serviceemployee_id, e.employeenumber, c.serviceteam_id, st.code , \n" +
                "                 ad.address_id, ad.street, ad.zipcode, ad.city , deb.invoiceaddress_id ,  \n" +
                "                 ad_deb.zipcode, ad_deb.street, ad_deb.city , deb.customernumber , c.taxable, " +
                "                 c.exportdatefin , na.nationalaccount_id,  na.code , ch.chain_id, ch.code, " +
                "                  c.siccode, l.description, c.priceconcerncode, " +                          //--       51,      52,     53      
                " (select e.searchname from contractspercustomer cpc,employee e where cpc.accountmanager_id=e.employee_id " +
                " and c.customer_id=cpc.customer_id and rownum=1 ),deb.legalname " +                          // 54       55
                " " +
                "          from   customer c  	\n" +
                "                 left outer join ( customerbillinginfo cbi  \n" +
                "                       left outer join bankinstitution bi on bi.bankinstitution_id = cbi.bankinstitution_id) \n" +
                "                       on cbi.customer_id = c.customer_id \n" +
                "                 left outer join customerbillinginfo cbi_deb on  c.debtor_id = cbi_deb.customer_id  \n" +
                "                 left outer join (customerspercluster cpc left outer join customercluster cc on cc.cluster_id = cpc.cluster_id) on cpc.customer_id = c.customer_id " +
                "                 left outer join serviceteam st on st.serviceteam_id = c.serviceteam_id  \n" +
                "                 left outer join address ad on ad.address_id = c.invoiceaddress_id \n" +
                "                 left outer join employee e on e.employee_id = c.serviceemployee_id  \n" +
                "                 left outer join nationalaccount na on na.nationalaccount_id = c.nationalaccount_id  \n" +
                "                 left outer join chain ch on ch.chain_id = c.chain_id ,  \n" +
                "                 customer deb \n" +                                                                       
                "                 left outer join address ad_deb on ad_deb.address_id = deb.invoiceaddress_id ,\n" +
                "                 businessunit bu , \n" +
                "                 address a , country ct , salesarea sa , currency cr  , languages l    \n" +
                "       where\n " +
                "    (c.defaultbusinessunit_id = ? or \n" +        //-- vestigingnr
                "     exists (select * from customeractivities ca where ca.invoicebusinessunit_id = ? \n" +
                "                            and  ca.customer_id=c.customer_id))\n" +
                "     and bu.businessunit_id = c.defaultbusinessunit_id \n" +
                "     and a.address_id = c.visitaddress_id \n" +
                "     and ct.country_id = c.country_id \n" +
                "     and sa.salesarea_id = c.salesarea_id\n" +
                "     and cr.currency_id = c.currency_id \n" +
                "     and l.language_id = c.language_id \n " +
                "      and  deb.customer_id = c.debtor_id \n";

            if ( custMin != -1 && custMax != -1 )
                sqlStatement += " and c.customernumber >= ? and c.customernumber <= ? ";
            // A null exportDateFin and the date 01/01/0001 both mean never exported; nvl maps null
            // to that date so one comparison covers both.
            if (valueSelected == 1) { // Alleen nieuwe klanten, dit zijn klanten die nog niet zijn gekopieerd naar Proteus, dit is gebaseerd op 1 januari van het jaar 0 (dus zonder datum)
                sqlStatement += " and nvl(c.exportDateFin, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
            }
            // Alle klanten; gewijzigde en nieuwe
            if (valueSelected == 2) {   //nieuwgewijzigd
                // cbi comes from a left join. For a customer without billing info cbi.timestamp is
                // null, that comparison is unknown, and only the other two conditions can select
                // the row.
                sqlStatement += " and (nvl(c.exportDateFin, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') " +
                        "or c.exportDateFin < c.timestamp " +
                        "or c.exportDateFin < cbi.timestamp ) ";
            }
            
            sqlStatement += " order by c.customernumber";
            stmt = con.prepareStatement(sqlStatement);
            // Placeholders 1 and 2 are the two business unit checks. Placeholders 3 and 4 exist
            // only when the range clause was appended, so this condition must stay identical to
            // the one that appends it.
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            if ( custMin != -1 && custMax != -1) {
                stmt.setLong(3, custMin);
                stmt.setLong(4, custMax);
            }
            int idx = 1;
            rs = stmt.executeQuery();
            // The fetch size is a driver hint, not the row count, so it only sets the list's
            // starting capacity.
            customers = new ArrayList(rs.getFetchSize());
            Customer cust = null;

            stmtCP1 = con.prepareStatement(" select cp.phone from contactperson cp  where cp.customer_id = ? and\n" +
                    " cp.invoicecontactperson = 'Y' order by cp.contactpersonnumber ");
            stmtCP2 = con.prepareStatement(" select cp.name from contactperson cp  where cp.customer_id = ? \n" +
                    " order by cp.contactpersonnumber ");
            stmtIBU = con.prepareStatement(" select bu.proteuslaundrycode from customer c, customeractivities ca, businessunit bu\n" +
                " where c.customer_id = ca.customer_id and\n" +
                " ca.invoicebusinessunit_id  = bu.businessunit_id and c.customer_id = ? ");
            stmtCPC = con.prepareStatement("select cc.contractspercustomer_id, e1.employeenumber, e2.employeenumber  \n" +
                "            from contractspercustomer cc  \n" +
                "            left outer join employee e1 on cc.salesemployee_id = e1.employee_id \n" +
                "            left outer join employee e2 on cc.accountmanager_id = e2.employee_id  \n" +
                "            where cc.customer_id = ? and \n" +
                "            cc.dateactive <= ? and cc.dateinactive >= ?   \n" +
                "            order by cc.dateactive desc");

             stmtPaymentTerm = con.prepareStatement("select pt.code, pt.netpaymentdays\n" +
                " from paymentterms pt where pt.paymentterms_id = ?");
             Date today = new Date(java.util.Calendar.getInstance().getTimeInMillis());

            while (rs.next()) {
                idx = 1;
                long idCust = rs.getLong(idx++);
                cust = new Customer(idCust);


                // Telefoonnummer van de debiteur
                stmtCP1.setLong(1, idCust);
                // Each per-customer statement is prepared once before the loop and re-executed for
                // every customer, closing the previous ResultSet first.
                if (rsCP1 != null)
                    rsCP1.close();
                rsCP1 = stmtCP1.executeQuery();
                if (rsCP1.next())
                    cust.setABSDelToCustomer(rsCP1.getString(1));

                // Eerste 2 contactpersonen
                stmtCP2.setLong(1, idCust);
                if (rsCP2 != null)
                    rsCP2.close();
                rsCP2 = stmtCP2.executeQuery();
                // Only the first two contact persons by contactpersonnumber are used. A null name
                // becomes empty, a longer one is cut to 15 characters, and each is right-padded to
                // 25. So "Jansen" then "De Vries" give a 50-character extraname2, with the second
                // name starting at position 26.
                int firstTwo = 1;
                while (rsCP2.next() ) {
                    String contactPers = rsCP2.getString(1);
                    if (contactPers == null)
                        contactPers = "";
                    else if (contactPers.length() > 15)
                        contactPers = contactPers.substring(0, 15);

                    // plak de contactpersonen in de extra naam 2
                    if (cust.getExtraname2() != null) {
                        cust.setExtraname2(cust.getExtraname2() + ABSUtil.rightPad(contactPers, 25, ' '));
                    } else {
                        cust.setExtraname2(ABSUtil.rightPad(contactPers, 25, ' '));
                    }
                    firstTwo++;
                    // firstTwo starts at 1 and reaches 3 after the second row.
                    if (firstTwo >= 3)
                        break;
                }

                // Haal de eerste invoice bu op
                stmtIBU.setLong(1, idCust);
                if (rsIBU != null)
                    rsIBU.close();
                // This query has no ORDER BY, so with several invoicing business units the prefix
                // comes from whichever row the database returns first.
                rsIBU = stmtIBU.executeQuery();
                cust.setDefaultBU(new BusinessUnit(getSession().getCurrentBusinessUnit().getID()));
                if (rsIBU.next())
                    cust.getDefaultBU().setClientInvoiceNumberPrefix(rsIBU.getString(1));

                // Haal de laatste contractlengte op
                stmtCPC.setLong(1, idCust);
                // The same date bounds both ends, so a contract counts only if today lies between
                // dateactive and dateinactive inclusive.
                stmtCPC.setDate(2, today);
                stmtCPC.setDate(3, today);
                if (rsCPC != null)
                    rsCPC.close();
                rsCPC = stmtCPC.executeQuery();
                // Only the first row is used, the active contract with the latest dateactive.
                // Column 2 is the sales employee's number and column 3 the account manager's; each
                // is null when that employee is not set.
                if (rsCPC.next()) {
                    cust.setContractWeeksLeft(rsCPC.getLong(2));
                    cust.setCocNumber(rsCPC.getString(3));
                }

                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                cust.getDefaultBU().setCode(rs.getString(idx++));
                cust.getDefaultBU().setProteusLaundryCode(rs.getString(idx++));
                cust.setSearchName(rs.getString(idx++));
                cust.setSalesArea(new SalesArea(rs.getLong(idx++)));
                cust.getSalesArea().setCode(rs.getString(idx++));
                cust.setVisitAddress(new Address(rs.getLong(idx++)));
                cust.setLegalName(rs.getString(idx++));
                cust.getVisitAddress().setStreet(rs.getString(idx++));
                cust.getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
                cust.getVisitAddress().setCity(rs.getString(idx++));
                cust.setCountry(new Country());
                cust.getCountry().setDescription(rs.getString(idx++));
                cust.setPhoneNo(rs.getString(idx++));
                cust.setFaxNo(rs.getString(idx++));
                cust.setPriceConcernCode(rs.getString(idx++));
                // Each optional id/code pair must still use up two columns when the id is null,
                // hence the idx++ in the else branch; without it every later idx read shifts by
                // one.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setInvoiceCluster(new Cluster(id));
                    cust.getInvoiceCluster().setCode(rs.getString(idx++));
                }
                else
                    idx++;
                cust.setInvoiceCouplingCode(rs.getString(idx++));
                cust.setRemark(rs.getString(idx++));
                // Column 22 is the customer's own billing info and column 23 the debtor's. When
                // the customer's own billing info exists, column 23 is skipped, so the debtor's is
                // only a fallback; either way idx ends at 24.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setCustomerBillingInfo(new CustomerBillingInfo(id));
                    pdCustomerBillingInfo.load(trans, cust.getCustomerBillingInfo());
                    idx++;
                }
                else {
                    // maar er kan nog een debiteurenadres aan zijn gekoppeld
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        try {
                            // The billing info is attached before loading. If loading the debtor's
                            // billing info fails, the customer keeps an object holding only its ID
                            // and the export goes on. A failure in the customer's own load above
                            // is not caught there and leaves the loop.
                            cust.setCustomerBillingInfo(new CustomerBillingInfo(id));
                            pdCustomerBillingInfo.load(trans, cust.getCustomerBillingInfo());

                        }
                        catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                    }
                }
                if (cust.getCustomerBillingInfo() != null &&
                        cust.getCustomerBillingInfo().getPaymentTerms() != null) {
                    // Hier halen we de payment terms op
                    stmtPaymentTerm.setLong(1, cust.getCustomerBillingInfo().getPaymentTerms().getID());
                    if (paymentTermRS != null)
                        paymentTermRS.close();
                    paymentTermRS = stmtPaymentTerm.executeQuery();
                    // Looked up by ID; if several rows came back, the last row's code and days
                    // would remain.
                    while (paymentTermRS.next()) {
                        cust.getCustomerBillingInfo().getPaymentTerms().setCode(paymentTermRS.getString(1));
                        cust.getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(paymentTermRS.getInt(2));
                    }
                }


                cust.setCurrency(new Currency());
                cust.getCurrency().setCode(rs.getString(idx++));
                cust.setPaymentMethod(rs.getInt(idx++));
                cust.setVatNumber(rs.getString(idx++));
                cust.getCountry().setCode(rs.getString(idx++));
                cust.setMinimumInvoiceAmount(rs.getDouble(idx++));
                cust.setExtraname1(rs.getString(idx++));
                cust.setLanguage(new Language());
                cust.getLanguage().setCode(rs.getString(idx++));
                cust.getLanguage().setLegacyLanguageCode(rs.getString(idx++));

                // Servicemedewerker dat bij deze klant werkzaam is
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setServiceEmployee(new Employee());
                    cust.getServiceEmployee().setEmployeeNumber(rs.getLong(idx++));
                }
                else {
                    cust.setServiceEmployee(null);
                    idx++;
                }
                // Serviceteam van deze klant
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setServiceTeam(new ServiceTeam());
                    cust.getServiceTeam().setCode(rs.getString(idx++));
                }
                else {
                    cust.setServiceTeam(null);
                    idx++;
                }

                // From column 36 on, columns are read by absolute position instead of idx. idx
                // equals 36 here only because each read above advances it once per column, so
                // adding or removing a column before 36 means shifting both the idx reads and
                // these numbers.
                id = rs.getLong(36); // bevindt zich het dezelfde resultset
                if (!rs.wasNull()) {
                    cust.setInvoiceAddress(new Address(id));
                    cust.getInvoiceAddress().setStreet(rs.getString(37));
                    cust.getInvoiceAddress().setZipCodeNotNull(rs.getString(38));
                    cust.getInvoiceAddress().setCity(rs.getString(39));
                }
                else {
                    // haal het factuuradres van de debiteur op
                    id = rs.getLong(40);
                    if (!rs.wasNull()) {
                        cust.setInvoiceAddress(new Address(id));
                        cust.getInvoiceAddress().setZipCodeNotNull(rs.getString(41));
                        cust.getInvoiceAddress().setStreet(rs.getString(42));
                        cust.getInvoiceAddress().setCity(rs.getString(43));
                    }
                }

                // A debtor row is always present, because the query inner-joins it.
                cust.setDebtor(new Debtor());
                cust.getDebtor().setNumber(rs.getLong(44));
                // Only the exact value "Y" marks the customer as taxable.
                cust.setTaxable(rs.getString(45).equals("Y")?true:false);
                cust.setExportDateFin(rs.getTimestamp(46));

                long idNA = rs.getLong(47);
                if (!rs.wasNull()) {
                    cust.setNationalAccount(new NationalAccount(idNA));
                    cust.getNationalAccount().setCode(rs.getString(48));
                }
                else
                    cust.setNationalAccount(null);

                long idCH = rs.getLong(49);
                if (!rs.wasNull()) {
                    cust.setChain(new Chain(idCH));
                    cust.getChain().setCode(rs.getString(50));
                }
                else
                    cust.setChain(null);

                // Columns 51 to 55 come from the customer, its language and its debtor, not from
                // the chain, so they are read whenever the debtor's row (column 44) is there.
                if (rs.getObject(44) != null) {
                    cust.setSicCode(rs.getString(51));

                    cust.getLanguage().setDescription(rs.getString(52));
                    cust.setPriceConcernCode(rs.getString(53));
                    cust.setLoadingProgram(rs.getString(54));
                    cust.getDebtor().setLegalName(rs.getString(55));

                }
                else {
                    cust.setSicCode(null);
                    cust.getLanguage().setDescription(null);
                    cust.setPriceConcernCode(null);
                    cust.setLoadingProgram(null);
                    cust.getDebtor().setLegalName("");
                }

                customers.add(cust);
            }
        } catch (IllegalArgumentException | SQLException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (rsCP1 != null)
                    rsCP1.close();
                if (stmtCP1 != null)
                    stmtCP1.close();
                if (rsCP2 != null)
                    rsCP2.close();
                if (stmtCP2 != null)
                    stmtCP2.close();
                if (rsIBU != null)
                    rsIBU.close();
                if (stmtIBU != null)
                    stmtIBU.close();
                if (stmtCPC != null)
                    stmtCPC.close();
                if (rsCPC != null)
                    rsCPC.close();
                if (paymentTermRS != null)
                    paymentTermRS.close();
                if (stmtPaymentTerm != null)
                    stmtPaymentTerm.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return customers;
    }

            
    
    /**
     * The value is compared by its string form, and only "Y" gives true.
     */
    @Override
    public boolean isCustomerSuppressPrintDelNote(Transaction trans, long customerID) throws ServerArchipelException {
        String[] colNames = {"CUSTOMER_ID"};
        Object[] colValues = {customerID};
        Object result = helperService.getObjectByCode(trans, "CUSTOMER", "SUPPRESSPRINTDELNOTE", 1, colNames, colValues);
        return result.toString().equals("Y");
    }

    /**
     * Same rule as the single variant: only "Y" gives true.
     */
    @Override
    public boolean isCustomerSuppressPrintDelNoteBatch(Transaction trans, long customerID) throws ServerArchipelException {
        String[] colNames = {"CUSTOMER_ID"};
        Object[] colValues = {customerID};
        Object result = helperService.getObjectByCode(trans, "CUSTOMER", "SUPPRESSPRINTDELNOTEBATCH", 1, colNames, colValues);
        return result.toString().equals("Y");
    }

    /**
     * True when the user group holds at least one business unit that is the customer's default
     * business unit. When the flags ask for it, the customer's invoicing or processing business
     * units in customeractivities also count.
     */
    @Override
    public boolean isCustomerAccesibleForUserGroup(Transaction trans, long customerID, long userGroupID, boolean checkInvoiced, boolean checkProcessed) throws ServerArchipelException {
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
                
        try{
            String sqlStatement = "" +
                "  select count(1) " +   
                "  from businessunitsperusergroup buug " +  
                "  where buug.usergroup_id = ? " +
                "  and buug.businessunit_id in (" +
                "       select c.defaultbusinessunit_id from customer c where c.customer_id = ? ";
             // Each enabled flag appends a union branch with one more placeholder; the binds below
             // must follow the same order: default, invoiced, processed.
             if (checkInvoiced) {
                 sqlStatement += "" +
                "    union " +
                "    select distinct ca.invoicebusinessunit_id from customeractivities ca where ca.customer_id = ? ";
             }
             if (checkProcessed) {
                 sqlStatement += "" +
                "    union " +
                "    select distinct ca.processbusinessunit_id from customeractivities ca where ca.customer_id = ? ";
             }
                
             sqlStatement += "" +
                "  )";
             
             stmt = con.prepareStatement(sqlStatement);
             int idx = 0;
             stmt.setLong(++idx, userGroupID);
             stmt.setLong(++idx, customerID);
             if (checkInvoiced) {
                 stmt.setLong(++idx, customerID);
             }
             if (checkProcessed) {
                 stmt.setLong(++idx, customerID);
             }
                           
             rs = stmt.executeQuery();
                
             if (rs.next())
                 return (rs.getInt(1) > 0);
             else
                 return false;
        }
        catch (Exception ex) {
            // Any failure, including an error in the statement, counts as not accessible.
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

	@Override
	public boolean existsPLPCForCustWithAutomaticSalesON(Transaction trans, long customerID) throws ServerArchipelException {
	    Connection con =  trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    try{
	      String sqlStatement= "select COUNT(1) from productlistpercustomer plpc, product p "+
	      						" where plpc.customer_id = ? " +
	      						" and   plpc.automaticsales = 'Y'  " +
                				" and   p.product_id = plpc.product_id " +
                				" and   p.typeofmerchandise = 2 ";
	      stmt = con.prepareStatement(sqlStatement);
	      stmt.setLong(1, customerID);
	      rs = stmt.executeQuery();
	      // True only for automatic-sales product lines whose product has typeofmerchandise 2. A
	      // query error also yields false, so the two cases cannot be told apart.
	      if(rs.next()){
	      	return (rs.getInt(1) > 0);
	      }
	      return false;
	    }catch(Exception ex) {
	      ExceptionHandlerServer.handle(ex);
	      return false;
	    } finally {
	      try{
	        DbUtils.close(rs, stmt);
	      }catch(Exception ex) {
	        ExceptionHandlerServer.handle(ex);
	      }
	     }
	  }

	private String getPlantDeparment(Transaction trans, long id) throws ServerArchipelException {
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    try {
	        Connection con =  trans.getConnection();
	        String sqlStatement = "select pd.description from plantdepartment pd "+
	                              "where pd.plantdepartment_id = ? ";
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, id);
	        rs = stmt.executeQuery();
	        // A missing department and a failed query both return a single space rather than null.
	        // A NULL description is returned as null.
	        if (!rs.next()) {
	            return " ";
	        }else{
		        return rs.getString(1);
	        }
	    } catch(Exception e) {
	        ExceptionHandlerServer.handle(e);
	        return " ";
	    } finally {
	        DbUtils.close(rs, stmt);
	    }
	}

	/**
	 * Load collection of customers for the Indaut export
	 *
	 */
	public ArrayList getCustomersForExportToIndaut(Transaction trans, long plantId) throws ServerArchipelException {
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList al = new ArrayList();
	    Address madr = null;
	    Address vadr = null;
	    Address invadr = null;
	    MarketSegment mkseg = null;
	    Debtor debt = null;
	    CustomerBillingInfo cbi = null;
	    ServiceTeam st = null;
	    SalesArea sa = null;
	    String remark = null;

	    try {
	        Connection con =  trans.getConnection();
	          String sqlStatement = "select cu.customer_id, cu.customernumber, cu.searchname, cu.name, cu.mailaddress_id, mailadr.street, mailadr.zipcode, mailadr.city, \n" +
	                                "       cu.visitaddress_id, adr.street, adr.zipcode, adr.city, coalesce(invadr.address_id, debtadr.address_id), \n" +
	                                "       cu.phoneno, cu.faxno, debt.customernumber, mark.code, coalesce((select cbid.consolidatedinvoice\n" +
	                                "                                                                                               from customerbillinginfo cbid\n" +
	                                "                                                                                               where cbid.customer_id=debt.customer_id ),'N') consolidated,\n" +	                                
	                                "       cu.remark , cu.active, cu.dateactive ,cu.extraname1, \n" +
	                                "       serv.code, s.code, cu.dateinactive, (select r.code\n" +
	                                "                                            from reasoncode r, contractspercustomer cc\n" +
	                                "                                            where cc.customer_id=cu.customer_id\n" +
	                                "                                            and cc.lostreason_id=r.reasoncode_id\n" +
	                                "                                            and cc.dateactive >= (select max(cc2.dateactive)\n" +
	                                "                                                                  from contractspercustomer cc2\n" +
	                                "                                                                  where cc2.customer_id=cu.customer_id )) reasoncd,\n" +
	                                "       cu.legalname,cu.legacycustomernumber                                                                \n" +
	                                "from   customer cu left outer join address invadr on cu.invoiceaddress_id=invadr.address_id\n" +
	                                "       left outer join serviceteam serv on cu.serviceteam_id=serv.serviceteam_id\n" +
	                                "       , address mailadr, address adr, \n" +
	                                "        customer debt left outer join address debtadr on debt.invoiceaddress_id=debtadr.address_id,\n" +
	                                "       marketsegment mark, salesarea s, businessunit dbu \n" +
	                                "where cu.defaultbusinessunit_id = dbu.businessunit_id and \n"+
	                                "(dbu.plant_id = ? \n"+
	                                "or exists (select 1\n"+
	                                "          from customeractivities cua , businessunit buproc\n"+
	                                "          where cua.processbusinessunit_id = buproc.businessunit_id\n"+
	                                "          and cua.customer_id=cu.customer_id\n"+
	                                "          and buproc.plant_id = ? )\n"+
	                                "or exists (select 1\n"+
	                                "          from customeractivities cua , businessunit buinv\n"+
	                                "          where cua.processbusinessunit_id = buinv.businessunit_id\n"+
	                                "          and cua.customer_id=cu.customer_id\n"+
	                                "          and buinv.plant_id = ? ))\n"+
	                                "and cu.mailaddress_id = mailadr.address_id\n" +
	                                "and cu.visitaddress_id = adr.address_id\n" +
	                                "and cu.debtor_id = debt.customer_id\n" +
	                                "and cu.marketsegment_id=mark.marketsegment_id\n" +
	                                "and cu.salesarea_id =s.salesarea_id" ;

	          stmt = con.prepareStatement(sqlStatement);
	          // All three placeholders take the same plant. A customer qualifies through its
	          // default business unit's plant or through a customer activity whose business unit
	          // belongs to that plant.
	          stmt.setLong(1, plantId);
	          stmt.setLong(2, plantId);
	          stmt.setLong(3, plantId);
	          Customer cu = null;
	          rs = stmt.executeQuery();
	          while(rs.next()) {
	        	  // Columns are read strictly by position, so every getter here must follow the
	        	  // select list's order. Adding, removing or moving a column shifts every later
	        	  // index.
	        	  int idx = 1;
	        	  cu = new Customer(rs.getLong(idx++));
	        	  cu.setNumber(rs.getLong(idx++));
	        	  cu.setSearchName(rs.getString(idx++));
	        	  cu.setName(rs.getString(idx++));
	        	  madr = new Address(rs.getLong(idx++));
	        	  madr.setStreet(rs.getString(idx++)); 
	        	  madr.setZipCodeNotNull(rs.getString(idx++));
	        	  madr.setCity(rs.getString(idx++));
	        	  cu.setMailAddress(madr);

		          vadr = new Address(rs.getLong(idx++));
		          vadr.setStreet(rs.getString(idx++)); 
		          vadr.setZipCodeNotNull(rs.getString(idx++));
		          vadr.setCity(rs.getString(idx++));
		          cu.setVisitAddress(vadr);

	          	  // The coalesce in the select uses the customer's own invoice address and falls
	          	  // back to the debtor's. If both are NULL, getLong yields 0, so an Address with
	          	  // id 0 is passed to loadInfo.
	          	  invadr = new Address(rs.getLong(idx++));
	          	  pdAddress.loadInfo(trans,invadr);
	          	  cu.setInvoiceAddress(invadr);
	        
		          cu.setPhoneNo(rs.getString(idx++));
		          cu.setFaxNo(rs.getString(idx++));
		          debt = new Debtor();
		          debt.setNumber(rs.getLong(idx++));
		          cu.setDebtor(debt);
		          mkseg = new MarketSegment();
		          mkseg.setCode(rs.getString(idx++));
		          cu.setMarketSegment(mkseg);
		          cbi = new CustomerBillingInfo();
		          // The select wraps this column in coalesce(..., 'N'), so it is never NULL here
		          // and a missing billing row reads as not consolidated.
		          cbi.setConsolidatedInvoice(rs.getString(idx++).equals("Y")? true:false);
		          cu.getDebtor().setCustomerBillingInfo(cbi);
		          remark = rs.getString(idx++);
		          // Semicolons and line breaks become spaces, so the exported remark contains
		          // neither. NULL and empty remarks are passed through unchanged.
		          if (remark!=null && !remark.equals("")) {
		        	  remark = remark.replace(';', ' ');
		        	  remark = remark.replace('\n', ' ');
		          }
		          cu.setRemark(remark);
		          cu.setActive(rs.getString(idx++).equals("Y")? true:false);
		          cu.setDateActive(rs.getDate(idx++));
		          cu.setExtraname1(rs.getString(idx++));
		          st = new ServiceTeam();
		          st.setCode(rs.getString(idx++));
		          cu.setServiceTeam(st);
		          sa = new SalesArea();
		          sa.setCode(rs.getString(idx++));
		          cu.setSalesArea(sa);
		          cu.setDateInactive(rs.getDate(idx++));
		          cu.setVatNumber(rs.getString(idx++));
		          cu.setLegalName(rs.getString(idx++));
		          cu.setLegacyCustomerNumber(rs.getString(idx++));

	        	  // If a row fails, the exception is handled below and the customers added so far
	        	  // are still returned.
	        	  al.add(cu);
	           }
	      } catch(Exception e) {
	        ExceptionHandlerServer.handle(e);
	      } finally {
	        DbUtils.close(rs, stmt);
	      }

	      return al;

	}

	/** get customer for distribution point */
	@Override
	public PersistentObject getCustomerForDistributionPoint(Transaction trans, long id) throws ServerArchipelException {

		Customer customer = null;
		Connection con =  trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = new StringBuilder(
					"SELECT B.CUSTOMER_ID ")
					.append(" FROM DISTRIBUTIONPOINT A ")
					.append(" LEFT OUTER JOIN DELIVERYPOINT B ON A.DELIVERYPOINT_ID = B.DELIVERYPOINT_ID")
					.append(" where a.DISTRIBUTIONPOINT_ID = ? ").toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			// No row means the distribution point does not exist. Because of the left outer join,
			// a point without a delivery point still returns a row with a NULL customer id, which
			// getLong turns into a Customer with id 0.
			if (!rs.next()) {
				return null;
			}
			customer = new Customer(rs.getLong(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customer;
	}

	/** get collection of customers with customerNumber in range */
	@Override
	public ArrayList<Customer> getCollectionByCustomerNumberRange(Transaction trans, long minNumber, long maxNumber) throws ServerArchipelException {

		ArrayList<Customer> list = new ArrayList<Customer>();
		Connection con =  trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Customer cust = null;
		try {
			// Both bounds are inclusive. For example, 100 and 199 return customer numbers 100
			// through 199. If minNumber is greater than maxNumber, the list is empty.
			String sqlStatement = new StringBuilder(" select c.customer_id, c.customernumber ")
					.append(" from customer c ")
					.append("where c.customernumber >= ? ").append(" and c.customernumber <= ? ").toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, minNumber);
			stmt.setLong(2, maxNumber);
			rs = stmt.executeQuery();
			while (rs.next()) {
				cust = new Customer(rs.getLong(1));
				cust.setNumber(rs.getLong(2));
				list.add(cust);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** get the customer's default invoice frequency */
	@Override
	public InvoiceFrequency getCustomerDefaultFrequency(Transaction trans, long custID) throws ServerArchipelException {

		Customer customer = null;
		Connection con =  trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = new StringBuilder()
					.append("SELECT CU.INVOICEFREQUENCY_ID,I.INVOICEFREQUENCYNUMBER, I.FACTORYDESCRIPTION, ")
					.append(getCFsDescriptionSubSelect("I.INVOICEFREQUENCY_ID", "INVOICEFREQUENCY"))
					.append("FROM CUSTOMER CU, INVOICEFREQUENCY I\n")
					.append("WHERE CU.CUSTOMER_ID = ? \n")
					.append("AND I.INVOICEFREQUENCY_ID = CU.INVOICEFREQUENCY_ID").toString();

			stmt = con.prepareStatement(sqlStatement);
			// The language ID is bound to the first placeholder, which is expected in the
			// description sub-select appended before the WHERE clause. The customer ID follows as
			// the second. Reordering the appends shifts these indices. The description read below
			// is tagged with this same language.
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(1, languageID);
			stmt.setLong(2, custID);

			rs = stmt.executeQuery();
			// The inner join means a customer without an invoice frequency gives no row, the same
			// as an unknown customer: both return null.
			if (!rs.next()) {
				return null;
			}
			InvoiceFrequency invf = new InvoiceFrequency(rs.getLong(1));//InvoiceFrequency id
			invf.setInvoiceFrequencyNumber(rs.getInt(2));
			invf.setFactoryDescription(rs.getString(3));
			DescriptionObject dobj = new DescriptionObject();
			dobj.setDescription(rs.getString(4));//description
			dobj.setLanguage(new Language(languageID));
			invf.addDescription(dobj);
			return invf;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/** get default customer businessunit id */
	@Override
	public long getCustomerDefaultBusinessUnitID(Transaction trans, long custID) throws ServerArchipelException {

		Customer customer =null;
		Connection con =  trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = new StringBuilder("SELECT CU.DEFAULTBUSINESSUNIT_ID FROM CUSTOMER CU WHERE CU.CUSTOMER_ID = ?").toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custID);
			 
			rs = stmt.executeQuery();
			// -1 marks an unknown customer or a failed query. A NULL business unit column comes
			// back as 0, not -1.
			if (!rs.next()) {
				return -1;
			}
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

    /** get plant_id by customer id */
    @Override
    public long getCustomerPlantID(Transaction trans, long custID) throws ServerArchipelException {
        Connection con =  trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select PLANT_ID from CUSTOMER C, PLANTDEPARTMENT P where C.CUSTOMER_ID = ? and C.PLANTDEPARTMENT_ID = P.PLANTDEPARTMENT_ID";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID);

            rs = stmt.executeQuery();
            // The inner join with PLANTDEPARTMENT makes a customer without a plant department
            // return -1, like an unknown customer.
            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

	public HashMap<Customer, ArrayList<Customer>> getDebtorsForFinanceChargeGenerationMap(Transaction trans, long businessUnitID, boolean onlyActive) throws ServerArchipelException {
		HashMap<Customer,ArrayList<Customer>> ret = new HashMap<Customer,ArrayList<Customer>>();
		ArrayList<Customer> list = null;
		Connection con =  trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = new StringBuilder(" SELECT C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.DEBTOR_ID, D.CUSTOMERNUMBER, D.NAME, CBI.FINANCECHARGEPUTON, CBI.STATEMENTPERCUSTOMER \n")
					.append(" FROM CUSTOMER C, CUSTOMER D, CUSTOMERBILLINGINFO CBI\n")
					.append(" WHERE C.DEBTOR_ID = D.CUSTOMER_ID\n")
					.append("       AND D.CUSTOMER_ID = CBI.CUSTOMER_ID\n")
					.append("       AND C.ACTIVE = ? \n")
					.append("       AND (C.DEFAULTBUSINESSUNIT_ID = ? \n")
					.append("             OR\n")
					.append("            C.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA \n")
					.append("                                     WHERE CA.INVOICEBUSINESSUNIT_ID = ?)\n")
					.append("           ) order by c.debtor_id").toString();
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// With onlyActive false this binds 'N', so only inactive customers are returned, not
			// all of them. The inner join on CUSTOMERBILLINGINFO drops debtors that have no
			// billing row.
			stmt.setString(idx++, onlyActive ? "Y":"N");	// customer is active
			stmt.setLong(idx++, businessUnitID);
			stmt.setLong(idx++, businessUnitID);
			Customer cust = null;
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
				Debtor debtor = new Debtor(rs.getLong(idx++));
				debtor.setNumber(rs.getLong(idx++)); // CUSTOMERNUMBER
				debtor.setName(rs.getString(idx++));
				CustomerBillingInfo cbi = new CustomerBillingInfo();
				cbi.setFinanceChargePutOn(rs.getInt(idx++));
				cbi.setStatementPerCustomer("Y".equalsIgnoreCase(rs.getString(idx++)));
				debtor.setCustomerBillingInfo(cbi);
				cust.setDebtor(debtor);
				
				// Each row creates a new Debtor object, so grouping depends on Debtor equality
				// letting rows of the same debtor find the same key. The first row for a debtor
				// creates its list. That row's customer is skipped only if it is the debtor
				// itself; later rows are always added.
				if(!ret.keySet().contains(debtor))
					ret.put(debtor, null);
				
				list = ret.get(debtor);
				if(list == null) {
					list = new ArrayList<Customer>();
					if(cust.getID() != debtor.getID())
						list.add(cust);
					ret.put(debtor, list);
				}	
				else list.add(cust);
				 
				
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}

	public ArrayList getDebtorsForFinanceChargeGeneration(Transaction trans, long businessUnitID, boolean onlyActive) throws ServerArchipelException {
		ArrayList list = new ArrayList();
		Connection con =  trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = new StringBuilder(" SELECT CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME \n")
					.append(" FROM CUSTOMER \n")
					.append(" WHERE CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID \n")
					.append("       AND CUSTOMER.ACTIVE = ? \n")
					.append("       AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? \n")
					.append("             OR\n")
					.append("            CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA \n")
					.append("                                     WHERE CA.INVOICEBUSINESSUNIT_ID = ?) \n")
					.append("           ) ").toString();
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Only customers that are their own debtor (CUSTOMER_ID = DEBTOR_ID) are selected. A
			// false onlyActive selects inactive ones only.
			stmt.setString(idx++, onlyActive ? "Y":"N");	// debtor is active
			stmt.setLong(idx++, businessUnitID);
			stmt.setLong(idx++, businessUnitID);
			Customer cust = null;
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
				list.add(cust);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

    /**
     * -1 as typeOfMerchandise means no merchandise filter.
     */
    public long isDeliveryDay(Transaction trans, long customerID, int dayNumber) throws ServerArchipelException{
    	return isDeliveryDay(trans, customerID, dayNumber, -1);
    }

    
    public long isDeliveryDay(Transaction trans, long customerID, int dayNumber, int typeOfMerchandise) throws ServerArchipelException {
    	Connection con =  trans.getConnection();
    	PreparedStatement stmtLoadAll = null;
      	ResultSet rs = null;
      	try {
        	// The extra placeholder exists only when typeOfMerchandise > 0. The binding below must
        	// use the same test, or index 3 is missing or unexpected. The result is the matching
        	// DAY_ID, or -1 when the customer has no delivery on that day.
        	stmtLoadAll = con.prepareStatement("select  c.DAY_ID from CUSTOMERDELIVERYDAY c, DAY d where CUSTOMER_ID = ? and d.DAYNUMBER = ? and c.DAY_ID = d.DAY_ID "+
        			(typeOfMerchandise > 0 ? " and c.TYPEOFMERCHADISE = ? " : ""));
		    stmtLoadAll.setLong(1,customerID);
		    stmtLoadAll.setInt(2,dayNumber);
			// merchandise types 3 and 4 are looked up as type 1
			if(typeOfMerchandise > 0)
				if(typeOfMerchandise != 3 && typeOfMerchandise != 4) 
					stmtLoadAll.setInt(3, typeOfMerchandise);
		    	else stmtLoadAll.setInt(3, 1);
		    rs = stmtLoadAll.executeQuery();
		    if(rs.next()) return rs.getLong(1);
		    return -1;
      	} catch(Exception ex) {
        	ExceptionHandlerServer.handle(ex);
        	return -1;
      	}
      	finally {
       		try{
          		if(stmtLoadAll != null){
              		stmtLoadAll.close();
          		}
		  		DbUtils.close(rs);
        	} catch(Exception ex) {
        		ExceptionHandlerServer.handle(ex);
        	}
		}
    }

    
    public boolean existsCommonCustomer(Transaction trans, long customerID) throws ServerArchipelException{
    	SelectionCriteria sc = new SelectionCriteria();
    	// WHERE 1 = 1 gives the criteria conditions a clause to follow. toInt falls back to -1
    	// when the result cannot be read, which also yields false.
    	String sql = "SELECT COUNT(*) FROM CUSTOMER C WHERE 1 = 1 ";    	
    	sc.addCondition("C.COMMONCUSTOMER_ID", 1, Long.valueOf(customerID), 9);
    	int count = ABSUtil.toInt(selectOneColumnGeneric(trans, sql, sc), -1);
    	return count > 0;
    }

    /**
     * Checks whether the customer has standard delivery lines that are no longer active.
     */
    public boolean existsNonActiveSDLPerCustomer(Transaction trans, long customerID) throws ServerArchipelException{
    	SelectionCriteria sc = new SelectionCriteria();
    	// Rows whose DATEINACTIVE is NULL never satisfy the comparison with SYSDATE, so only lines
    	// with an inactive date in the past are counted.
    	String sql = "SELECT COUNT(*)   FROM CUSTOMERDELIVERYSCHEME  A," +
    	        "DELIVERYSCHEME B, DAY   ," +
    	        "STANDARDDELIVERYLINE C  , PRODUCTLISTPERCUSTOMER D  WHERE   A.DAY_ID = DAY.DAY_ID    " +
    	        "AND A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID    " +
    	        "AND C.DELIVERYSCHEME_ID = A.DELIVERYSCHEME_ID " +
    	        "AND   C.PRODUCTLISTPERCUSTOMER_ID = D.PRODUCTLISTPERCUSTOMER_ID " +
    	        "AND   D.CUSTOMER_ID =A.CUSTOMER_ID    AND C.DATEINACTIVE < SYSDATE     ";    	
    	sc.addCondition("A.CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
    	int count = ABSUtil.toInt(selectOneColumnGeneric(trans, sql, sc), -1);
    	return count > 0;
    }

	/**
	 * This method returns the customers for a cluster.
	 * 
	 * @param proxyPL
	 * @param trans
	 * @param customersIDs
	 * @param clusterID
	 * @param invoiceDate
	 * @param currentBU_ID
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getCustomerInACluster(ProxyCallbackProgressListener proxyPL, Transaction trans, ArrayList customersIDs,
			long clusterID, Date invoiceDate, long currentBU_ID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ArrayList custnotInvoiced = null;
		
		ResultSet rs = null;
		try {
			int nr = 0;
			String sqlStatement = "select cu.customer_id, cu.customernumber, cu.name, bu.code\n" +
								  "  from customer cu, customerspercluster cc, businessunit bu, customeractivities cua \n" +
								  " where cu.customer_id = cc.customer_id \n" +
								  "   and cu.defaultbusinessunit_id = bu.businessunit_id\n" +
								  "   and cc.cluster_id = ? " + 
								  "   and cu.dateactive < ? " +
								  "   and bu.businessunit_id = ? " +
								  "   and cua.customer_id = cu.customer_id " + 
								  "   and cua.invoicebusinessunit_id = ? " + 
								  "and cua.cutoffdate <= ? " ;
			 
			if (customersIDs != null && customersIDs.size() > 0){
				String sqlStatement1 = null;
				// There are two iterators over the same list: itVar only counts placeholders, and
				// itValue later supplies the values to bind.
				Iterator itVar = customersIDs.iterator();
				Iterator itValue = customersIDs.iterator();
				sqlStatement1 = sqlStatement;
				
				StringBuilder builder = new StringBuilder();
				ABSUtil.concatenateStringsToStringBuilder(builder, sqlStatement1);
				
				// exclude the given customers in blocks of at most 900 ids
				int k = 0, j = 0;
				// Each pass writes one "not in" block of up to 900 placeholders, which keeps every
				// list under Oracle's limit of 1000 expressions per IN list. The blocks are joined
				// with AND, so a customer in any block is excluded. For example, 1900 ids give
				// passes k = 0..2 and blocks of 900, 900 and 100. When the size is an exact
				// multiple of 900, the last pass finds no next id and adds nothing.
				for(k = 0; k <= (customersIDs.size()/900); k++){
					if(itVar.hasNext()){
						itVar.next();
						ABSUtil.concatenateStringsToStringBuilder(builder, " and cu.customer_id not in (? ");
						for(j = 1; itVar.hasNext() && j < 900; j++){
							itVar.next();
							ABSUtil.concatenateStringsToStringBuilder(builder, ",? ");
						}
						ABSUtil.concatenateStringsToStringBuilder(builder, " ) ");
						if(logger.isDebugEnabled()){
							logger.debug("sqlStatement = " + builder.toString());
						}
					}
				}
				sqlStatement1 = builder.toString();
								
				stmt = con.prepareStatement(sqlStatement1);
				stmt.setLong(1, clusterID);
				stmt.setDate(2, invoiceDate);
				stmt.setLong(3, currentBU_ID);
				stmt.setLong(4, currentBU_ID);
				stmt.setDate(5, invoiceDate);
				
				int i = 6;
				long customerID = -1;
				// This must walk the ids in the same order and block sizes as the placeholder loop
				// above. Binding starts at 6, after the five fixed parameters, so 1900 ids fill
				// parameters 6 through 1905. Every element must be a Long, or the cast fails.
				for(k = 0; k <= (customersIDs.size()/900); k++){
					for(j = 0; itValue.hasNext() && j < 900; j++){
						customerID = (Long)itValue.next();
						if(logger.isDebugEnabled()){
							logger.debug("customerID = " + i+" " + customerID);
						}
						stmt.setLong(i, customerID);
						i++;
					}
				}
				
				//get the resultset
				rs = stmt.executeQuery();				
			}else{
				//get the prepared statement
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, clusterID);
				stmt.setDate(2, invoiceDate);
				stmt.setLong(3, currentBU_ID);
				stmt.setLong(4, currentBU_ID);
				stmt.setDate(5, invoiceDate);
				
				//get the resultset
				rs = stmt.executeQuery();
			}
						
			while (rs.next()) {
				long custId = rs.getLong(1);
				if (custnotInvoiced == null) {
					custnotInvoiced = new ArrayList();
				}
				
				String buCode = rs.getString(4);
				// Rows whose business unit code is reported from LST are dropped from both the
				// result and the count. The list stays null when every row is dropped or no row
				// matches.
				if (!AppServer.getInstance().isBUCodeFromLST(buCode)) {
					custnotInvoiced.add(custId);
				
					proxyPL.setMessage(ABSUtil.LeftPadAndTrim(String.valueOf(custId), 20, ' ')+ABSUtil.LeftPadAndTrim(String.valueOf(rs.getLong(2)),20, ' '));
					nr++;
				}
			}

			proxyPL.setMessage("Number of customers updated  "+ nr);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return custnotInvoiced;
	}

	/**
	 * This method returns the extraname1 of a customer.
	 * 
	 * @param trans
	 * @param customerId
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public String getExtraname1ByCustomerId( Transaction trans, long customerId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		String extraname1 = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Customer c = null;
		try {
			String sqlStatement = " select c.extraname1 from customer c where c.customer_id=?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerId);
			rs = stmt.executeQuery();
			// This returns null when the customer does not exist.
			if (rs.next()) {
				extraname1=rs.getString(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return extraname1;
	}

	/**
	 * @param trans
	 * @param selectZIPCode
	 * @param zipCode
	 * @param selectReplace
	 * @param currentSalesPersonID
	 * @param currentPerson
	 * @param newSalesPersonID
	 * @param newPerson
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList updateSalesPerson(Transaction trans, int selectZIPCode, String zipCode,
						   			   int selectReplace, long currentSalesPersonID, String currentPerson,
						   			   long newSalesPersonID, String newPerson) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		
		String line = "";
		String plpcIDs = "";
		try {
			String sqlStatement = "SELECT CU.CUSTOMERNUMBER, CU.NAME, A.ZIPCODE, " +
							     "(SELECT AC.CODE FROM ACTIVITY AC WHERE AC.ACTIVITY_ID = CA.ACTIVITY_ID) \"ACTIVITY\", " +
							     "PG.CODE \"PRODUCTGROUP\"," +
							     "PR.CODE \"PRODUCT\", " +
							     "(SELECT SD.CODE FROM SIZEDEFINITION SD WHERE SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID) \"SIZE\", " +
								 "(SELECT FM.CODE FROM FINISHINGMETHOD FM WHERE FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID) \"FM\", " + 
								 " PLPC.SALESEMPLOYEE_ID, PLPC.PRODUCTLISTPERCUSTOMER_ID, " +
								 "(SELECT RPAD(TO_CHAR(E.EMPLOYEENUMBER),5,' ') || RPAD(E.SEARCHNAME,10,' ') FROM EMPLOYEE E " +
								 "WHERE E.EMPLOYEE_ID = PLPC.SALESEMPLOYEE_ID) \"OLDEMP\" " +
							     "FROM CUSTOMER CU, ADDRESS A, CUSTOMERACTIVITIES CA,  PRODUCTGROUPPERCUSTOMER PGC, PRODUCTGROUP PG, PRODUCTLISTPERCUSTOMER PLPC, PRODUCT PR " +
							     "WHERE CU.VISITADDRESS_ID = A.ADDRESS_ID ";
			
			// A selectZIPCode of 1 means an exact match. Any other value means a prefix match, and
			// "%" is appended to the zip code when it is bound.
			if (selectZIPCode == 1)
				sqlStatement += "AND A.ZIPCODE = ? ";
			else
				sqlStatement += "AND A.ZIPCODE LIKE ? ";
				    sqlStatement = sqlStatement     +
						    	   "AND CA.CUSTOMER_ID = CU.CUSTOMER_ID "  + 
					               "AND (CU.DEFAULTBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?) " +
							       "AND PGC.CUSTOMER_ID = CU.CUSTOMER_ID " +
							       "AND PG.PRODUCTGROUP_ID = PGC.PRODUCTGROUP_ID " +
						           "AND PG.ACTIVITY_ID = CA.ACTIVITY_ID " +
						           "AND PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
							       "AND PLPC.CUSTOMER_ID = CU.CUSTOMER_ID " +
							       "AND PLPC.PRODUCT_ID = PR.PRODUCT_ID " +
							       "AND PLPC.DATEINACTIVE > SYSDATE ";
			// only the products of the current sales person
			if (selectReplace == 2)
				sqlStatement += " AND PLPC.SALESEMPLOYEE_ID = ? ";
			
							   sqlStatement = sqlStatement + " ORDER BY CU.CUSTOMERNUMBER," +
							   					"\"ACTIVITY\", PG.CODE, \"PRODUCT\", \"SIZE\",\"FM\" ";
			
			//get the prepared statement
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			if (selectZIPCode == 1)
				stmt.setString(index++, zipCode);
			else
				stmt.setString(index++, zipCode + "%");
			
			// This requires a current business unit in the session. The same id is bound twice,
			// once for the default unit and once for the process unit in the OR.
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			
			if (selectReplace == 2)
				stmt.setLong(index++, currentSalesPersonID);
				
			//get the resultset
			rs = stmt.executeQuery();
			
			//prepare StringBuilder
			StringBuilder builder = new StringBuilder();
			ABSUtil.concatenateStringsToStringBuilder(builder, plpcIDs);
			
			while (rs.next()) {
				// The columns are padded to widths 9, 20, 15, 15, 8, 10, 15, 4 and 4, which add up
				// to 100. Column 11, the previous employee, is placed fourth, after the zip code.
				line = ABSUtil.rightPad(rs.getString(1), 9, ' ') +
				       ABSUtil.rightPad(rs.getString(2), 20, ' ') + 
					   ABSUtil.rightPad(rs.getString(3), 15, ' ') + 
					   ABSUtil.rightPad(rs.getString(11), 15, ' ') + 
					   ABSUtil.rightPad(rs.getString(4), 8, ' ') + 
					   ABSUtil.rightPad(rs.getString(5), 10, ' ') + 
					   ABSUtil.rightPad(rs.getString(6), 15, ' ') + 
					   ABSUtil.rightPad(rs.getString(7), 4, ' ') + 
					   ABSUtil.rightPad(rs.getString(8), 4, ' ');
				
				result.add(line);
				
				//concatenate keys
				ABSUtil.concatenateStringsToStringBuilder(builder, rs.getString(10), ", ");
			}
			
			//re-get plpc list and proceed with update
			plpcIDs = builder.toString();
			// An empty builder means no row matched, so no update runs. Otherwise the last two
			// characters, the trailing separator, are cut before the ids are wrapped. For example,
			// "11, 12, " becomes "( 11, 12 )".
			if (plpcIDs.length() > 2) {
				plpcIDs = "( " + plpcIDs.substring(0, plpcIDs.length() - 2) + " )";
				// Every row listed above is reassigned to the new sales person and stamped with
				// the current time. The returned lines therefore show the state before this
				// update.
				String sqlUpdate = "UPDATE PRODUCTLISTPERCUSTOMER PLPC SET PLPC.SALESEMPLOYEE_ID = ?, " +
				   				   "PLPC.TIMESTAMP = ? WHERE PLPC.PRODUCTLISTPERCUSTOMER_ID IN " + plpcIDs;
				
				//close the previous statement first
				DbUtils.close(stmt);
				
				//get the prepared statement for update
				stmt = con.prepareStatement(sqlUpdate);
			
				//set the parameters
				stmt.setLong(1, newSalesPersonID);
				stmt.setTimestamp(2, new Timestamp (System.currentTimeMillis()));
				
				stmt.executeUpdate();
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return result;
	}

	/**
	 * This method returns the customers in a hierarchy for product
	 * conversion.
	 * 
	 * @param trans
	 * @param customerID
	 * @param selectionType
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getCustomersForProductConversion(Transaction trans, long customerID, int selectionType) throws ServerArchipelException {		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		
		try {
			String sqlStatement = "SELECT c.customer_id, c.customernumber, c.name, c.contractusage \n" +
								  "FROM customer c \n" + 
								  "WHERE ";
			String sqlWhere = "";
			
			// Types 1 to 4 select the active customers that share the given debtor, master
			// account, common customer or other customer id. Any other value returns only the
			// customer itself, whether active or not.
			switch (selectionType) {
				case 1 : sqlWhere = " c.debtor_id = ? AND c.active = 'Y' "; break;
				case 2 : sqlWhere = " c.masteraccount_id = ? AND c.masteraccount in (?, ?) AND c.active = 'Y' "; break;
				case 3 : sqlWhere = " c.commoncustomer_id = ? AND c.active = 'Y' "; break;
				case 4 : sqlWhere = " c.othercustomer_id = ? AND c.active = 'Y' "; break;
				default : sqlWhere = " c.customer_id = ? "; break; 
			}
			
			sqlStatement = sqlStatement + sqlWhere + " ORDER BY c.customernumber ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			Customer c = null;
			
			stmt.setLong(idx++, customerID);
			// Only type 2 has the two extra masteraccount parameters, so the binding order must
			// follow the where clause.
			if(selectionType == 2) {
				stmt.setInt(idx++, 2);
				stmt.setInt(idx++, 3);
			}
			
			rs = stmt.executeQuery();
			
			// The fetch size only sets the initial list capacity; the list grows as rows are
			// added.
			data = new ArrayList(rs.getFetchSize());
			
			while(rs.next()) {
				idx = 1;
				c = new Customer(rs.getLong(idx++), rs.getLong(idx++));
				c.setName(rs.getString(idx++));
				c.setContractUsage(rs.getInt(idx++));
				
				data.add(c);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return data;		
	}

	/**
	 * This method retrieves the countryID for a customerID.
	 * 
	 * @param customerID
	 * @param trans
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public long getCountryIDForCustomerID(long customerID, Transaction trans) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long countryID = 0;
		
		try {
			String sqlStatement = "SELECT COUNTRY_ID FROM CUSTOMER WHERE CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			
			// This returns 0 both when the customer does not exist and when COUNTRY_ID is NULL.
			if(rs.next()) {
				countryID = rs.getLong(1);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return countryID;
	}

	/**
	 * This method retrieves the delToCustomers for a debtor ID or
	 * PayBy Customer such as the selected Customer.
	 *  
	 * @param trans
	 * @param customerID
	 * @param allBu
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getDeltoCustomersForDebtorOrPayBy(Transaction trans,
													   long customerID, boolean allBu) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long businessUnitId = -1;
		
		if (getSession().getCurrentBusinessUnit() != null)
			businessUnitId = getSession().getCurrentBusinessUnit().getID();
		
		try {
			String sqlStatement = " select c.customer_id,\n" + 
								  "       c.customernumber,\n" +
								  "       c.name,\n" +
								  "       c.visitaddress_id," +
								  "       a.street, a.zipcode, a.city, \n" +
								  "       c.systemuser_id,\n" +
								  "       c.timestamp,\n" +
								  "       c.defaultbusinessunit_id,\n" +
								  "       bu.code, bu.description,\n" +
								  "       billTo.Customernumber, billTo.Name,\n" +
								  "       p.code, p.name\n" +
								  "  from customer c, businessunit bu, customerbillinginfo cbi, customer_link billTo, plant p," +
								  "       address a \n" +
								  " where c.customer_id <> ? \n" +
								  "   and c.defaultbusinessunit_id = bu.businessunit_id\n" +
								  "   and bu.plant_id = p.plant_id\n" +
								  "   and c.debtor_id = billTo.Customer_Link_Id\n" +
								  "   and cbi.customer_id = billTo.Customer_Link_Id\n" +
								  "   and (cbi.paybycustomer_link_id = ? OR cbi.customer_id = ?) " +
								  "   and a.address_id = c.visitaddress_id \n ";
			
			// The business unit filter applies only when allBu is false and the session has a
			// current unit. Its parameter is bound under the same condition below.
			sqlStatement += (!allBu && businessUnitId != -1 ? " and c.defaultbusinessunit_id = ? " : " ");
					
					sqlStatement += " order by c.customernumber ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			Customer cust = null;
			
			// The same id is bound three times: to exclude the customer itself, as the pay-by
			// link, and as the billing customer.
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, customerID);

			if (!allBu && businessUnitId != -1)
				stmt.setLong(idx++, businessUnitId);
			
			rs = stmt.executeQuery();
			
			ArrayList a = new ArrayList(rs.getFetchSize());
			
			// The getters read the sixteen select columns in order, so any change to the select
			// list must be matched here.
			while(rs.next()) {
				idx = 1;
				cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
				cust.setVisitAddress(new Address(rs.getLong(idx++)));
				cust.getVisitAddress().setStreet(rs.getString(idx++));
				cust.getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
				cust.getVisitAddress().setCity(rs.getString(idx++));
				cust.setSystemUserID(rs.getLong(idx++));
				cust.setTimestamp(rs.getTimestamp(idx++));
				cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
				cust.getDefaultBU().setCode(rs.getString(idx++));
				cust.getDefaultBU().setDescription(rs.getString(idx++));
				cust.setDebtor(new Debtor());
				cust.getDebtor().setNumber(rs.getLong(idx++));
				cust.getDebtor().setName(rs.getString(idx++));
				cust.getDefaultBU().setPlant(new Plant());
				cust.getDefaultBU().getPlant().setCode(rs.getString(idx++));
				cust.getDefaultBU().getPlant().setName(rs.getString(idx++));
				
				a.add(cust);
			}
			
			return a;
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * This method will retrieve the restrict on masteraccount products flag.
	 * 
	 * @param trans
	 * @param customerID
	 * @return
	 * @throws ServerArchipelException
	 */

	@Override
	public boolean isRestrictOnMAProducts (Transaction trans, long customerID) throws ServerArchipelException {
		String colNames[] = new String[1];
		Object colValues[] = new Object[1];
		
		colNames[0] = "CUSTOMER_ID";
		colValues[0] = customerID;
		
		Object result = helperService.getObjectByCode(trans,"CUSTOMER", "RESTRICTONMAPRODUCTS", 1, colNames, colValues);
				
		// Only the value "Y" counts as restricted; any other stored value yields false.
		return result.toString().equals("Y");
	}

	/**
	 * This method returns the billTo customerID for a delTo customerID.
	 * 
	 * @param trans
	 * @param delToCustomerID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public long getBillToCustomerID(Transaction trans, long delToCustomerID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long billToCustomerID = -1;
		
		try {
			String sqlStatement = "SELECT DEBTOR_ID FROM CUSTOMER WHERE CUSTOMER_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
				
			stmt.setLong(1, delToCustomerID);
			rs = stmt.executeQuery();
			
			// This returns -1 when the customer does not exist. A NULL DEBTOR_ID reads as 0,
			// because JDBC getLong maps SQL NULL to 0.
			if (rs.next()) {
				billToCustomerID = rs.getLong(1);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
				
		return billToCustomerID;
	}

	/**
	 * This method will return the address(visit address or shipping address).
	 * 
	 * @param trans
	 * @param customerID
	 * @param addressType
	 * @throws ServerArchipelException
	 */

	@Override
	public Address getAddressForCustomer(Transaction trans, long customerID, String addressType) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Address address = new Address();

		try {
			// the address type becomes part of a column name, so only identifier characters are allowed
			if (addressType != null && !addressType.matches("\\w*")) {
				throw new IllegalArgumentException("Invalid address type: " + addressType);
			}
			String sqlStatement =
				   "select a.street, a.zipcode, a.city\n" +
				   "  from customer c, address a\n" +
				   " where c." + addressType + "address_id = a.address_id\n"+
				   "   and c.customer_id = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			
			// When no row matches, the empty Address created above is returned rather than null.
			if (rs.next()) {
				address.setStreet(rs.getString(1));
				address.setZipCodeNotNull(rs.getString(2));
				address.setCity(rs.getString(3));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
		
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		
		}

		return address;
	}

	/* Checks whether the customer has an invoice BU that its debtor does not have */
	@Override
	public boolean existsInvBUForCustButNotDebtor(Transaction trans, long customerID, long debtorID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		String sqlStatement = " select count(1)  " 
				+ " from customer cu, customeractivities cca " 
				+ " where cu.customer_id = cca.customer_id " 
				+ " and cu.customer_id = ? " 
				+ " and 'Y' = (select cbi.consolidatedinvoice " 
				+ "            from customerbillinginfo cbi " 
				+ "            where cbi.customer_id = ?) " 

				// invoice BU that is assigned to customer but not to its debtor 
				+ " and cca.invoicebusinessunit_id not in (select dca.invoicebusinessunit_id " 
				+ "  from customer deb, customeractivities dca " 
				+ "  where deb.customer_id = dca.customer_id and deb.customer_id = ?) " 
				// and not the debtor's default BU 
				+ " and cca.invoicebusinessunit_id != (select deb.defaultbusinessunit_id " 
				+ "  from customer deb where deb.customer_id = ?) ";
		
	
		try{  
			stmt = con.prepareStatement(sqlStatement);
			// customerID is bound only to the first placeholder and the debtor's id to the other
			// three. The consolidated invoice flag checked is therefore the debtor's, not the
			// customer's.
			stmt.setLong(1, customerID);
			stmt.setLong(2, debtorID);
			stmt.setLong(3, debtorID);
			stmt.setLong(4, debtorID);
			rs = stmt.executeQuery();			
			if (rs.next()) {
				result = rs.getLong(1) > 0;
			}	
		}catch(java.lang.Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}  		
		// This is also false when no row comes back, or when an error is passed to the handler and
		// it returns.
		return result;    
	}

	/*
	 *  read main customer, customerbillinginfo and customercredithistory
	 */
	@Override
	public ArrayList getCustomerInfoForCFD(Transaction trans, long id) throws ServerArchipelException{

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList customerInfo = null;
		
		try{  
			String sqlStatement = " select c.customernumber, c.name, "
					+ "       c.defaultbusinessunit_id, "
					+ "       c.phoneno, "
					+ "       c.debtor_id, "
					+ "       cu.currency_id, cu.code, cu.description, cu.exchangerate, cu.decimals, cu.invoiceamountdecimals "
					+ "  from customer c, currency cu "
					+ " where c.customer_id = ? "
					+ "   and c.currency_id = cu.currency_id "
					;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();

			// Currency is an inner join, so a customer without a matching currency row is reported
			// as not found as well.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			customerInfo = new ArrayList();
			Customer cust = new Customer(id);
			

			// Column reads are positional, so idx must advance in the same order as the select
			// list.
			int idx = 1;
			cust.setNumber(rs.getLong(idx++));
			cust.setName(rs.getString(idx++));
			cust.setDefaultBU( new BusinessUnit( rs.getLong(idx++)));
			cust.setPhoneNo(rs.getString(idx++));
			long debtor_id = rs.getLong(idx++);
			//debtor and its customerbillinginfo
			cust.setDebtor(new Debtor(debtor_id)); 
			// The billing info is created with the debtor's id, so the billing info and credit
			// history read below belong to the debtor, not to this customer.
			cust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(debtor_id));
			Currency curr = new Currency(rs.getLong(idx++));
			cust.setCurrency(curr);
			cust.getCurrency().setCode(rs.getString(idx++));
			cust.getCurrency().setDescription(rs.getString(idx++));
			cust.getCurrency().setExchangeRate(rs.getDouble(idx++));
			cust.getCurrency().setDecimals(rs.getInt(idx++));
			cust.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
			pdCustomerBillingInfo.load(cust.getDebtor().getCustomerBillingInfo());
			
			// The list holds the Customer at index 0 and the debtor's CustomerCreditHistory at
			// index 1.
			customerInfo.add( cust);
			CustomerCreditHistory custCreditHist = pdCustomerBillingInfo.getCustomerCreditHistory(trans, cust.getDebtor().getID());
			customerInfo.add(custCreditHist);

		}catch(SQLException | IllegalArgumentException | ServerArchipelException e){
			ExceptionHandlerServer.handle(e);
			// When a step fails and the handler returns, callers receive null rather than a
			// partial list.
			return null;

		}finally{
			DbUtils.close(rs,stmt);

		}  		
		return customerInfo;    
	}

	/*
	 * Counts the product list and weighing category entries of the customer using the cost specification
	 */
	@Override
	public int getCountCustomerCostSpecificationForPLPC(Transaction trans, long customerID, long customerCostSpecificationID) throws ServerArchipelException{
		// The ids are appended as long values, so only digits and a minus sign reach the SQL text.
		String sql = new StringBuilder()
		.append(" SELECT SUM(TC.OCCURRENCES) FROM ( ")
		.append(" SELECT COUNT(*) OCCURRENCES FROM PRODUCTLISTPERCUSTOMER PLPC ")
		.append(" WHERE PLPC.CUSTOMER_ID = ")
		.append(customerID)		
		.append(" AND PLPC.CUSTOMERCOSTSPECIFICATION_ID = ") 
		.append(customerCostSpecificationID) 
		.append(" UNION")
		.append(" SELECT COUNT(*) OCCURRENCES")
		.append(" FROM WEIGHINGCATEGPERCUSTOMER WCPC")
		.append(" WHERE WCPC.CUSTOMER_ID = ")
		.append(customerID) 
		.append(" AND WCPC.CUSTOMERCOSTSPECIFICATION_ID = ") 
		.append(customerCostSpecificationID) 
		.append(") TC ")
		.toString();

		return ABSUtil.toInt(selectOneColumnGeneric(trans, sql),0);	   
	}

	/*
	 * Counts the other active cost specifications of the customer
	 */
	@Override
	public int getCountCustomerCostSpecificationForActive(Transaction trans, long customerID, long customerCostSpecificationID) throws ServerArchipelException{
		// customerID is matched against CUSTOMER_LINK_ID. The given specification is excluded, so
		// the count covers only the others.
		String sql = "SELECT COUNT(*) "
				+ "FROM CUSTOMERCOSTSPECIFICATION CCS "
				+ "WHERE CCS.ACTIVE = 'Y' "
				+ "AND CCS.CUSTOMER_LINK_ID = " + customerID
				+ " AND CCS.CUSTOMERCOSTSPECIFICATION_ID != " + customerCostSpecificationID;

		return ABSUtil.toInt(selectOneColumnGeneric(trans, sql),0);	   
	}

	/*
	 * read the csv file separator for customerno
	 */
	@Override
	public String getCsvFileSeparatorByCustomerNo(long customernumber) throws ServerArchipelException {
		Transaction trans = null;
		String csvFileSeparator=null;
		Connection con ;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{  
			// Unlike the other methods, which use the caller's transaction, this one takes its own
			// transaction from the session and releases it in the finally block.
			trans  = TransactionManager.getInstance().getTransaction( getSession()); 
			con = trans.getConnection();
			// The lookup is by customer number, not customer_id. null comes back when no row
			// matches.
			String sqlStatement=" select c.csvFileSeparator from customer c where c.customernumber=?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customernumber);
			rs = stmt.executeQuery();
			if(rs.next()){
				csvFileSeparator=rs.getString(1);
			}
		}catch(java.lang.Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return csvFileSeparator ;

	}

	/**
	 * Is customer using delivery note csv export 
	 */
	@Override
	public boolean isExportDeliveryNotesToCSV(Transaction trans, long ID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			String sqlStatement = "select exportdelnoteinfo from customer c where c.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, ID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			// Any other value, including null, means false; the comparison ignores case.
			return "Y".equalsIgnoreCase(rs.getString(1));
		}
		catch (java.lang.Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/*
	 * Finds the customer by its search name
	 */
	public Customer getCustomerForLCTTransaction (Transaction trans, String customerName, ABSResourceBundle res) throws ServerArchipelException{
		// Uses the message keys without the "1" suffix.
		return getCustomerForLCTTransaction  (trans,customerName,res,false );
	}

	
	/* Finds the customer by its search name; exactly one match is expected */
	@Override
	public Customer getCustomerForLCTTransaction(Transaction trans, String customerName, ABSResourceBundle res,	boolean forIssueBagContents) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
		Customer cust = null;

		try{
			String sqlStatement =  
					"SELECT C.CUSTOMERNUMBER, C.NAME,C.PAYMENTTYPE,C.SEARCHNAME,C.LEGALNAME, C.GARMENTINSURANCE, C.EDIMETHOD, C.OWNEDCONTAINER,  "
					+ " C.INSCANBASEDFORECAST , C.MASTERACCOUNT_ID,  C.DEFAULTBUSINESSUNIT_ID, P.PLANTDEPARTMENT_ID,  P.CODE, P.DESCRIPTION,  "
					+ " C.USEWEARERGARMENTSBUDGET, C.ORDERINGSTOCKROOM_ID, C.DEBTOR_ID, C.COMMONCUSTOMER_ID, C.OTHERCUSTOMER_ID, C.CUSTOMERRELATED  , "
					+ " C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE , C.SERVICETEAM_ID ,(select cr.ranking from customerranking cr  "
					+ " where cr.customerranking_id = C.customerranking_id) , C.CURRENCY_ID, CC.DECIMALS, CC.CODE, C.CUSTOMER_ID  "
					+ "FROM CUSTOMER C LEFT OUTER JOIN PLANTDEPARTMENT P ON C.PLANTDEPARTMENT_ID=P.PLANTDEPARTMENT_ID  "
					+ "JOIN CURRENCY CC ON CC.CURRENCY_ID = C.CURRENCY_ID  "
					+ "WHERE searchname = ? ";


			stmt = con.prepareStatement(sqlStatement);				
			stmt.setString(1, customerName);
			int rows = 0;
			rs = stmt.executeQuery();

			// Rows are counted as they are read, so a second row for the same search name stops
			// before it overwrites the first customer.
			while(rs.next()){
				// forIssueBagContents only chooses between the two sets of message keys; the
				// search itself is the same.
				if (++rows > 1)	throw new ServerArchipelException(forIssueBagContents?res.getString("msgMultipleCustomers1"):res.getString("msgMultipleCustomers"));
				// Column 29 is the customer id. The indexes below are positional and must be
				// renumbered together if the select list changes.
				cust = new Customer(rs.getLong(29));
				cust.setNumber(rs.getLong(1));
				cust.setName(rs.getString(2));
				cust.setPaymentType(rs.getInt(3));
				cust.setSearchName(rs.getString(4));
				cust.setLegalName(rs.getString(5));
				cust.setGarmentInsurance(rs.getInt(6));
				cust.setEdiMethod(rs.getInt(7));
				cust.setOwnedContainer(rs.getInt(8));
				cust.setInscanBasedForecast((rs.getString(9)).equals("Y")); 
				cust.setMasterAccount(new MasterAccount(rs.getLong(10)));
				cust.setDefaultBU(new BusinessUnit(rs.getLong(11)));
				long idPlantDepartment = rs.getLong(12);
				// wasNull refers to the most recently read column, so it has to follow the getLong
				// for that column directly.
				if (rs.wasNull()) {
					cust.setPlantDepartment(null);
				}
				else {
					cust.setPlantDepartment(new PlantDepartment(idPlantDepartment));
					cust.getPlantDepartment().setCode(rs.getString(13));
					cust.getPlantDepartment().setDescription(rs.getString(14));
				}
				cust.setWearerGarmentsBudget((rs.getString(15)).equals("Y"));
				long idStockroom = rs.getLong(16);
				boolean wasNotNull = !rs.wasNull();
				if (wasNotNull) {
					cust.setOrderingStockRoom(new StockRoom(idStockroom));
				} else {
					cust.setOrderingStockRoom(null);
				}
				long idDebtor=rs.getLong(17);
				if(!rs.wasNull()){
					cust.setDebtor(new Debtor(idDebtor));
				} 
				long idCommonCust=rs.getLong(18);
				if(!rs.wasNull()){
					cust.setCommonCustomer(new Customer(idCommonCust));
				}
				long idOtherCust=rs.getLong(19);
				if(!rs.wasNull()){
					cust.setOtherCustomer(new Customer(idOtherCust));
				}
				cust.setCustomerRelated(rs.getInt(20));
				cust.setActive(rs.getString(21).equalsIgnoreCase("Y"));
				
				cust.setDateActive(rs.getDate(22));
				cust.setDateInactive(rs.getDate(23));

				long idServiceTeam =rs.getLong(24);
				if(!rs.wasNull()){
					cust.setServiceTeam(new ServiceTeam(idServiceTeam)); 
				}

				// The ranking object is given id -1 and only the ranking text, because the
				// subquery selects no ranking id.
				CustomerRanking cr = new CustomerRanking(-1L);
				cr.setRanking(rs.getString(25));

				cust.setCustomerRanking( cr);
				cust.setCurrency(new Currency(rs.getLong(26)));
				cust.getCurrency().setDecimals(rs.getInt(27));
				cust.getCurrency().setCode(rs.getString(28));
			}
			// The not-found check comes after the loop, so zero rows and more than one row raise
			// separate messages.
			if(rows == 0) throw new ServerArchipelException(forIssueBagContents?res.getString("msgCustomerNotFound1"):res.getString("msgCustomerNotFound"));

		}catch(SQLException | IllegalArgumentException | ServerArchipelException e){
			ExceptionHandlerServer.handle(e);
			return null;

		}finally{
			DbUtils.close(rs,stmt);
		}  	
		return cust;
	}

	/* Check that no other customer has this crm customer number */
	private void checkCRMNumber(Transaction trans, long exceptThisID, String crmNo) throws ServerArchipelException {
		// exceptThisID excludes the customer being saved, so it may keep its own CRM number. The
		// message names the other customer that was found.
		DTONumber dto = getCustomerForCrmNumber(trans, exceptThisID, crmNo);
		if (dto != null)
			throw new ServerArchipelException( getResourceBundle().getString("CRMAlreadyExists")
					+ " " + dto.getNumber() + " "+ dto.getName());
	}

	/* Find another customer with this crm customer number */
	@Override
	public DTONumber getCustomerForCrmNumber (Transaction trans, long exceptThisID, String crmNo) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		DTONumber dto = null;

		try{
			String sqlStatement = "select c.customer_id, c.customernumber, c.name   from customer c  where c.customer_id <> ? "
					+ "   and c.crmcustomernumber = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, exceptThisID);
			stmt.setString(2, crmNo);
			rs = stmt.executeQuery();

			// Only the first matching row is used.
			if (rs.next())
				dto = new DTONumber(rs.getLong(1), rs.getLong(2), rs.getString(3));
		}  catch(java.lang.Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return dto;
	}

	/* Select highest customernumber from InternalBU */
	@Override
	public long getHighstCustNoForInternalBU (Transaction trans, long internalBUID, long exceptCustNo) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			// nvl turns an empty set into -1, and exceptCustNo is left out. For example, numbers
			// 100 and 105 with exceptCustNo 105 give 100.
			String sqlStatement = "select nvl(max(c.customernumber), -1)   from customer c  where c.internalbusinessunit_id = ?    and c.customernumber <> ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, internalBUID);
			stmt.setLong(2, exceptCustNo);
			rs = stmt.executeQuery();

			if (!rs.next())
				return -1l;
			return rs.getLong(1);
		}  catch(java.lang.Exception e){
			ExceptionHandlerServer.handle(e);
			// -1 is also returned when an error is handled, the same value as for a unit without
			// customers.
			return -1l;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}

	@Override
	public PersistentObject getCustomerInfoForCostCenter(Transaction trans, long id) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;

		Customer customer = new Customer(id);
		ResultSet rs = null;

		try {
			conn = trans.getConnection();

			// The first columns come from TABLE_FIELDS_INI and are read by readDataIntoObject. The
			// nine invoice address columns must stay directly after them and in this order. The
			// address id and each address field are coalesced separately, so a customer address
			// with an empty field takes that field from the debtor's invoice address.
			String sqlString = new StringBuilder()
					.append(TABLE_FIELDS_INI)
					
					
					.append("      ,coalesce(c.invoiceaddress_id,d.invoiceaddress_id), ")
					.append("\t\t\t\tcoalesce(CIA.street, DIA.street), ")
					.append("       coalesce(CIA.street2, DIA.street2), ")
					.append("       coalesce(CIA.zipcode, DIA.zipcode), ")
					.append("       coalesce(CIA.city, DIA.city), ")
					.append("       coalesce(CIA.state, DIA.state), ")
					.append("       coalesce(CIA.county, DIA.county), ")
					.append("       coalesce(CIA.housenumber, DIA.housenumber), ")
					.append("       coalesce(CIA.housenumberext, dIA.housenumberext) ")
					.append("  from customer c ")
					.append("  left outer join address CIA on c.invoiceaddress_id = cia.address_id, ")
					.append(" customer d ")
					.append("  left outer join address DIA on d.invoiceaddress_id = dia.address_id, " )
					.append(" CUSTOMER ma ")
					.append(" where c.customer_id = ? ")
					.append("   and c.debtor_id = d.customer_id ")
					.append("   and c.masteraccount_id = ma.customer_id ")
					
					.toString();


			stmt = conn.prepareStatement(sqlString);

			int index = 1;
			stmt.setLong(index, customer.getID());

			rs = stmt.executeQuery();
			// The debtor and master account are inner joins. A customer whose debtor_id or
			// masteraccount_id has no matching customer row therefore also ends up here.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			int idx = readDataIntoObject (rs, customer, 1, true);

			// When the address id is null, none of the eight address fields are read, and idx is
			// moved past them so it still points after the last address column.
			long idInvoiceAddress = rs.getLong(idx++);
			if (!rs.wasNull()) {
				Address address = new Address(idInvoiceAddress);
				customer.setInvoiceAddress(address);
				customer.getInvoiceAddress().setStreet(rs.getString(idx++));
				customer.getInvoiceAddress().setStreet2(rs.getString(idx++));
				customer.getInvoiceAddress().setZipCodeNotNull(rs.getString(idx++));
				customer.getInvoiceAddress().setCity(rs.getString(idx++));
				customer.getInvoiceAddress().setState(rs.getString(idx++));
				customer.getInvoiceAddress().setCounty(rs.getString(idx++));
				customer.getInvoiceAddress().setHouseNr(rs.getLong(idx++));
				customer.getInvoiceAddress().setHouseNrExt(rs.getString(idx++));
			}
			else
				idx += 8;
			
		} catch (IllegalArgumentException | SQLException ex) {
			ExceptionHandlerServer.handle(ex);

		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}

		}
		return customer;
	}

	/**
	 * Checks whether any unique item is related to the customer, its debtor or any of the given
	 * related customers. An id of zero or below is left out of the search.
	 */
	@Override
	public boolean existCOGItemsInCirculation (Transaction trans, long customerID, long debtorID, long masterAccountID, long commonCustomerID, long otherCustomerID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Two placeholders are always bound, for the customer and the debtor. Each optional id
		// adds one only when it is positive; for example master account 7, common customer 0 and
		// other customer 9 give four. The setLong calls below must follow the same conditions and
		// order.
		int noParam = 2;		
		if (masterAccountID > 0) noParam++;
		if (commonCustomerID > 0) noParam++;
		if (otherCustomerID > 0) noParam++;
		
		try{
			String sqlStatement = " select 1 from uniqueitem ui "
					+ " where  ui.relatedcustomer_id in (" + getParams(noParam) + ")";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, debtorID);
			if (masterAccountID > 0) stmt.setLong(index++, masterAccountID);
			if (commonCustomerID > 0) stmt.setLong(index++, commonCustomerID);
			if (otherCustomerID > 0) stmt.setLong(index++,otherCustomerID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			return true;
		} catch(java.lang.Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return false;

	}

    /**
     * Always returns a non-null Customer carrying the given ID. The inner join with
     * CUSTOMERBILLINGINFO means a customer without a billing row gets only its ID.
     */
    public Customer loadCustInfoForCCT(Transaction trans, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Customer cust = new Customer(customerID);
        try {
            String sqlStatement = " select c.customernumber, c.name, cbi.profilenumber\n" +
                    "  from customer c, customerbillinginfo cbi\n" +
                    " where c.customer_id = cbi.customer_id\n" +
                    "   and c.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                cust.setNumber(rs.getLong(1));
                cust.setName(rs.getString(2));
                cust.setCustomerBillingInfo(new CustomerBillingInfo());
                // The profile number is stored encrypted and is decrypted before it is set.
                cust.getCustomerBillingInfo().setProfileNumber(ABSCripto.decryptPassword(rs.getString(3)));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Close failures are caught here so they also go to the handler.
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return cust;
    }

    /**
     * Must retrieve Customers sorting group field from CustomerResidentialSettings!
     */
    @Override
    public ArrayList getCustomersForNewSortSession(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Each filter is removed from sc once read, so the caller's criteria lose these three
        // conditions.
        SelectionCriteria.ConditionObject co = null;
        String filterSortGroup = null;
        String filterShortName = null;
        // With no workstation_id condition, -1 is bound, so the session count is taken for
        // workstation -1.
        long workstationId = -1;

        if (sc != null) {
            co = sc.getConditionForField("filterSortGroup");
            if (co != null) {
                filterSortGroup = (String) co.value;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("filterShortName");
            if (co != null) {
                filterShortName = (String) co.value;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("workstation_id");
            if (co != null) {
                workstationId = ((Long) co.value).longValue();
                sc.removeCondition(co);
            }
        }


        try {
            // using sub query for the number of clients for the customer
            String sql = "SELECT C.CUSTOMER_ID, C.CUSTOMERNUMBER ,  C.NAME, upper(CRS.SORTGROUP),  " +
                    "SM.LTXSORTINGMETHOD_ID,  SM.CODE,  SM.DESCRIPTION,  SM.SORTTYPE,  " +
                    "(SELECT COUNT (0) FROM \t\tCLIENT CLI , CLIENTRESIDENT CLIR \t\tWHERE CLI.CUSTOMER_ID=C.CUSTOMER_ID \t\tAND CLI.CLIENT_ID=CLIR.CLIENT_ID \t\tAND CLI.DATEACTIVE <= SYSDATE \t\tAND CLI.DATEINACTIVE > SYSDATE \t\tAND CLIR.CLIENT_ID=CLI.CLIENT_ID \t\tAND CLIR.LAUNDRYSERVICESPARTICIPANT='Y'  ) AS NO_OF_CLIENTS  " +
                    ", (select count(0) " +
                    "          from LTXSortSession LSS, Ltxsortingstation LSST " +
                    "         where LSS.Customer_ID = c.Customer_ID " +
                    "           and LSS.LTXSORTINGSTATION_ID = lsst.ltxsortingstation_id " +
                    "           and lsst.workstation_id = ? ) " +
                    " FROM CUSTOMER C, CUSTOMERRESIDENTIALSETTINGS CRS, LTXSORTINGMETHOD SM " +
                    " WHERE C.CUSTOMER_ID=CRS.CUSTOMER_ID " +
                    " AND CRS.LTXSORTINGMETHOD_ID=SM.LTXSORTINGMETHOD_ID " +
                    (filterSortGroup != null ? " AND UPPER(CRS.SORTGROUP) LIKE UPPER(?)" : "") +
                    (filterShortName != null ? " AND UPPER(C.NAME) like UPPER(?)" : "") +
                    " AND CRS.CUSTOMERCLIENTS = 0 " +
                    "\tORDER BY C.CUSTOMERNUMBER";

            // The workstation placeholder sits in a subquery in the select list, ahead of both
            // optional filters, so it is always parameter 1. The filters follow from 2 in the
            // order they appear in the SQL.
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, workstationId);
            // filter values are bound as prefix patterns
            int param = 2;
            // The SQL and the binding must stay in step: each filter adds its placeholder only
            // when non-null. "ab" binds as "ab%", a case-insensitive prefix match through UPPER on
            // both sides.
            if (filterSortGroup != null) {
                stmt.setString(param++, filterSortGroup + "%");
            }
            if (filterShortName != null) {
                stmt.setString(param++, filterShortName + "%");
            }

            rs = stmt.executeQuery();
            ArrayList customerList = new ArrayList();
            while (rs.next()) {
                int idx = 1;

                // The column order is C.CUSTOMER_ID, CUSTOMERNUMBER, NAME, SORTGROUP, the four SM
                // columns, NO_OF_CLIENTS and then the session count. idx must advance by one per
                // column even when a value is skipped.
                Customer customer = new Customer(rs.getLong(idx++));  //C.CUSTOMER_ID, 
                customer.setNumber(rs.getLong(idx++));                //C.CUSTOMERNUMBER, 
                customer.setName(rs.getString(idx++));                //C.NAME,
                customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
                customer.getCustomerResidentialSettings().setSortGroup(rs.getString(idx++));  //SORTINGGROUP
                //SortingMethod
                long idSortingMethod = rs.getLong(idx++);  //SM.LTXSORTINGMETHOD_ID
                if (!rs.wasNull()) {
                    customer.getCustomerResidentialSettings().setLtxSortingMethod(new LTXSortingMethod(idSortingMethod));
                    customer.getCustomerResidentialSettings().getLtxSortingMethod().setCode(rs.getString(idx++)); //SM.CODE
                    customer.getCustomerResidentialSettings().getLtxSortingMethod().setDescription(rs.getString(idx++)); //SM.DESCRIPTION
                    customer.getCustomerResidentialSettings().getLtxSortingMethod().setSortType(rs.getInt(idx++));  //SM.SORTTYPE
                } else {
                    // Skips the three SM columns so the next two reads stay at 9 and 10.
                    idx++; //SM.CODE
                    idx++; //SM.DESCRIPTION
                    idx++; //SM.SORTTYPE
                }
                // Column 9 is the count of clients with a current active window that take part in
                // laundry services.
                customer.setOwnedContainer(rs.getInt(idx++));
                // Column 10 counts sort sessions for this customer at the workstation. The
                // customer is marked active only when that count is 0.
                customer.setActive(rs.getInt(idx++) == 0);
                customerList.add(customer);
            }
            return customerList;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler returns without throwing.
        return null;
    }

    @Override
    public void loadCustomerInfoForInvoiceHeader(Transaction trans, InvoiceHeader invoiceheader) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The customer columns and their joins are included only when the header's customer is
            // the debtor. That condition must match the one guarding the reads below, or the
            // column indexes shift. getDebtor() must be non-null here.
            String sqlStatement = "select " +
                    (invoiceheader.getCustomer() == null || invoiceheader.getCustomer().getID() != invoiceheader.getDebtor().getID() ? "" : "CUSTOMER.ACTIVE, CUSTOMER.SERVICETEAM_ID, SERVICETEAM.CODE, SERVICETEAM.DESCRIPTION, " +
                    "CUSTOMER.DEFAULTBUSINESSUNIT_ID, defBU.CODE, defBU.DESCRIPTION, CUSTOMER.COUNTRY_ID, p.code, p.name, ") +
                    "cbi.consolidatedinvoice, CBI.PRINTINVOICE" +
                    ", ( select FL.CODE" +
                    "    from   FORMLAYOUT FL" +
                    "    where  FL.FORMLAYOUT_ID = cbi.CONSOLIDATEDINVOICELAYOUT_ID) " +
                    "from CUSTOMER " +
                    (invoiceheader.getCustomer() == null || invoiceheader.getCustomer().getID() != invoiceheader.getDebtor().getID() ? "" : "left outer join SERVICETEAM on CUSTOMER.SERVICETEAM_ID = SERVICETEAM.SERVICETEAM_ID " +
                    "left outer join (BUSINESSUNIT defBU join plant p on p.plant_id = defbu.plant_id) on  " +
                    "    CUSTOMER.DEFAULTBUSINESSUNIT_ID = defBU.BUSINESSUNIT_ID  " +
                    "    ") +
                    "left outer join CUSTOMERBILLINGINFO cbi on CUSTOMER.CUSTOMER_ID = cbi.CUSTOMER_ID " +
                    "where CUSTOMER.CUSTOMER_ID = ?";


            stmt = con.prepareStatement(sqlStatement);
            // The row is always fetched by debtor ID, whichever customer the header holds.
            stmt.setLong(1, invoiceheader.getDebtor().getID());
            rs = stmt.executeQuery();
            int index = 1;
            if (rs.next()) {
                if (invoiceheader.getCustomer() != null && invoiceheader.getCustomer().getID() == invoiceheader.getDebtor().getID()) {

                    String active = rs.getString(index++);
                    // The wasNull check guards the "Y" comparison against a NULL ACTIVE column.
                    // Any value other than "Y" counts as inactive.
                    if (!rs.wasNull()) {
                        invoiceheader.getCustomer().setActive(active.equals("Y"));
                    }
                    long serviceTeamID = rs.getLong(index++);  //SERVICETEAM_ID
                    if (!rs.wasNull()) {
                        invoiceheader.getCustomer().setServiceTeam(new ServiceTeam(serviceTeamID));
                        invoiceheader.getCustomer().getServiceTeam().setCode(rs.getString(index++)); //CODE
                        invoiceheader.getCustomer().getServiceTeam().setDescription(rs.getString(index++));  //DESCRIPTION 
                    } else {
                        // Skips SERVICETEAM.CODE and DESCRIPTION to keep the index aligned.
                        index++;
                        index++;
                    }
                    // getLong returns 0 for SQL NULL, so a customer without a default business
                    // unit still gets a BusinessUnit with ID 0 and null code and description.
                    invoiceheader.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
                    invoiceheader.getCustomer().getDefaultBU().setCode(rs.getString(index++));       //CODE
                    invoiceheader.getCustomer().getDefaultBU().setDescription(rs.getString(index++));       //DESCRIPTION   
                    invoiceheader.getCustomer().setCountry(new Country(rs.getLong(index++)));
                    invoiceheader.getCustomer().getDefaultBU().setPlant(new Plant());
                    invoiceheader.getCustomer().getDefaultBU().getPlant().setCode(rs.getString(index++));
                    invoiceheader.getCustomer().getDefaultBU().getPlant().setName(rs.getString(index++));
                }

                // cbi.consolidatedinvoice, CBI.PRINTINVOICE
                invoiceheader.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo());
                // This index is 1 or 11, depending on whether the customer columns were selected.
                String consolidatedInv = rs.getString(index++);
                // With a NULL CONSOLIDATEDINVOICE, the flag keeps CustomerBillingInfo's default.
                if (!rs.wasNull() && consolidatedInv != null) {
                    invoiceheader.getDebtor().getCustomerBillingInfo().setConsolidatedInvoice(consolidatedInv.equals("Y"));
                }
                if (invoiceheader.getDebtor() != null && invoiceheader.getDebtor().getCustomerBillingInfo() != null) {
                    invoiceheader.getDebtor().getCustomerBillingInfo().setPrintInvoice(rs.getInt(index++));
                    invoiceheader.getDebtor().getCustomerBillingInfo().setConsolidatedInvoiceLayout(new FormLayout());
                    invoiceheader.getDebtor().getCustomerBillingInfo().getConsolidatedInvoiceLayout().setCode(rs.getString(index++));
                } else {
                    index++;
                    index++;
                }
            }

            // When the customer differs from the debtor, its fields come from a second query keyed
            // by the customer's own ID. It reads the same ten columns in the same order as the
            // first branch.
            if (invoiceheader.getCustomer() != null && invoiceheader.getCustomer().getID() != invoiceheader.getDebtor().getID()) {
                sqlStatement = "select CUSTOMER.ACTIVE, CUSTOMER.SERVICETEAM_ID, SERVICETEAM.CODE, SERVICETEAM.DESCRIPTION, " +
                        "CUSTOMER.DEFAULTBUSINESSUNIT_ID, defBU.CODE, defBU.DESCRIPTION, CUSTOMER.COUNTRY_ID, p.code, p.name " +
                        "from CUSTOMER " +
                        "left outer join SERVICETEAM on CUSTOMER.SERVICETEAM_ID = SERVICETEAM.SERVICETEAM_ID " +
                        "left outer join (BUSINESSUNIT defBU join plant p on p.plant_id = defbu.plant_id) on  " +
                        "    CUSTOMER.DEFAULTBUSINESSUNIT_ID = defBU.BUSINESSUNIT_ID  " +
                        "    " +
                        "where CUSTOMER.CUSTOMER_ID = ?";

                // Both must be closed before the variables are reused, because the finally block
                // closes only the last pair.
                rs.close();
                stmt.close();
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, invoiceheader.getCustomer().getID());

                rs = stmt.executeQuery();
                index = 1;
                if (rs.next()) {
                    String active = rs.getString(index++);
                    if (!rs.wasNull()) {
                        invoiceheader.getCustomer().setActive(active.equals("Y"));
                    }
                    long serviceTeamID = rs.getLong(index++);  //SERVICETEAM_ID
                    if (!rs.wasNull()) {
                        invoiceheader.getCustomer().setServiceTeam(new ServiceTeam(serviceTeamID));
                        invoiceheader.getCustomer().getServiceTeam().setCode(rs.getString(index++)); //CODE
                        invoiceheader.getCustomer().getServiceTeam().setDescription(rs.getString(index++));  //DESCRIPTION 
                    } else {
                        index++;
                        index++;
                    }
                    invoiceheader.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
                    invoiceheader.getCustomer().getDefaultBU().setCode(rs.getString(index++));       //CODE
                    invoiceheader.getCustomer().getDefaultBU().setDescription(rs.getString(index++));       //DESCRIPTION   
                    invoiceheader.getCustomer().setCountry(new Country(rs.getLong(index++)));
                    invoiceheader.getCustomer().getDefaultBU().setPlant(new Plant());
                    invoiceheader.getCustomer().getDefaultBU().getPlant().setCode(rs.getString(index++));
                    invoiceheader.getCustomer().getDefaultBU().getPlant().setName(rs.getString(index++));
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Customer loadCustomerGarmentDispenserAndLockerManagement(Transaction trans, Customer cu) throws ServerArchipelException {
        // A null customer is returned as is, without touching the connection.
        if (cu == null) {
            return cu;
        }

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT CGD.USEDISPENSEROBLIGATED, CGD.INTERFACE, CGD.USEWEARERIDFIELD, " +
                    "       CLM.USELOCKEROBLIGATED,  C.USEWEARERGARMENTSBUDGET, C.SORTCUSTOMER_ID, C.MAINCUSTOMERTYPE "
                    + "\n  FROM CUSTOMER C\n"
                    + "  LEFT OUTER JOIN CUSTOMERGARMENTDISPENSER CGD ON CGD.CUSTOMER_ID = C.CUSTOMER_ID\n"
                    + "  LEFT OUTER JOIN  CUSTOMERLOCKERMANAGEMENT CLM ON CLM.CUSTOMER_ID = C.CUSTOMER_ID\n"
                    + " WHERE \n C.CUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cu.getID());
            rs = stmt.executeQuery();
            int i = 1;
            if (rs.next()) {
                // Outer joins can yield NULLs. "Y".equals maps NULL to false instead of throwing.
                cu.setUseDispenserObligated("Y".equals(rs.getString(i++)));
                // The second column (CGD.INTERFACE) fills chargeRepairs. A NULL value, including
                // when there is no CUSTOMERGARMENTDISPENSER row, is stored as -1.
                cu.setChargeRepairs(rs.getInt(i++));
                if (rs.wasNull()) {
                    cu.setChargeRepairs(-1);
                }
                // The third column (CGD.USEWEARERIDFIELD) is read as a short. A NULL becomes 0.
                cu.setDaysNoPrepCharge(rs.getShort(i++));
                cu.setUseLockerObligated("Y".equals(rs.getString(i++)));
                cu.setWearerGarmentsBudget("Y".equals(rs.getString(i++)));
                long id = rs.getLong(i++);
                // A NULL SORTCUSTOMER_ID clears any sort customer set earlier.
                if (!rs.wasNull()) {
                    cu.setSortCustomer(new Customer(id));
                } else {
                    cu.setSortCustomer(null);
                }
                cu.setMainCustomerType(rs.getInt(i++));
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cu;
    }

    @Override
    public int getOutstandingWOTypePerCustomer(Transaction trans, long customerId) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Each branch yields exactly one row, because count(1) always returns a row. The
            // distinct checkNo keeps UNION from merging branches with equal counts. Branches 1 and
            // 2 use status type 'WO' with origins 6/7 and 8/9. Branch 3 uses type 'MO' with
            // origins 10/11. All three exclude codes '30' and '40'.
            String sqlStatement = "(select count(1), 1 checkNo\n"
                    + "from workorder wo, status s\n"
                    + "where s.status_id = wo.status_id\n"
                    + "and s.statustype = 'WO'\n"
                    + "and s.code not in ('30','40')\n"
                    + "and wo.customer_link_id = ?\n"
                    + "and wo.origin in (6,7)\n"
                    + ")\n"
                    + "UNION\n"
                    + "(\n"
                    + "select count(1), 2 checkNo\n"
                    + "from workorder wo, status s\n"
                    + "where s.status_id = wo.status_id\n"
                    + "and s.statustype = 'WO'\n"
                    + "and s.code not in ('30','40')\n"
                    + "and wo.customer_link_id = ?\n"
                    + "and wo.origin in (8,9)\n"
                    + ")\n"
                    + "UNION\n"
                    + "(\n"
                    + "select count(1), 3 checkNo\n"
                    + "from workorder wo, status s\n"
                    + "where s.status_id = wo.status_id\n"
                    + "and s.statustype = 'MO'\n"
                    + "and s.code not in ('30','40')\n"
                    + "and wo.customer_link_id = ?\n"
                    + "and wo.origin in (10,11)\n"
                    + ")\n"
                    + "order by checkNo";
            stmt = con.prepareStatement(sqlStatement);
            // The same customer ID fills the placeholder in each of the three branches.
            stmt.setLong(1, customerId);
            stmt.setLong(2, customerId);
            stmt.setLong(3, customerId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                if (rs.getInt(1) > 0) {
                    return rs.getInt(2);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    @Override
    public void loadCustomerInfoForPackingNote(Transaction trans, Customer cust) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select c.invoicefrequency_id, c.directinvdeliveries\n"
                    + "from customer c\n"
                    + "where c.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // A NULL INVOICEFREQUENCY_ID becomes an InvoiceFrequency with ID 0.
                cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(1)));
                // Expects DIRECTINVDELIVERIES to be non-null. Only "Y" maps to true.
                cust.setDirectInvDeliveries(rs.getString(2).equals("Y"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void loadCustomerInfoForInsuranceCompany(Transaction trans, Customer cust) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select c.customernumber, c.name \n"
                    + "from customer c\n"
                    + "where c.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust.getID());
            rs = stmt.executeQuery();
            // When no row matches, cust is left unchanged.
            if (rs.next()) {
                cust.setNumber(rs.getLong(1));
                cust.setName(rs.getString(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Builds one invoice header per unlinked excess-amount invoice line (customerinvoiceline_id is
     * null) for the given customers. Rows come sorted by customer number, delivered-to customer
     * number, client number, line subtype and tax group code.
     */
    @Override
    public ArrayList getCustomersForClientExcessAmountInvoice(Transaction trans, ArrayList customers) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // The status id is looked up on every call with the session locale. Only headers in
            // that status are returned.
            long finalisedStatusID = AppServer.getInstance().getStatusID("IN", "2", this.getSession().getLocale());
            String sqlStatement =
                    "select ih.invoiceheader_id,\n" +
                    "       c.customer_id, c.customernumber, c.name, c.legalname, c.invoicefrequency_id, c.taxable, ih.deltocustomer_link_id,ih.deltocustomernumber, ih.deltocustomername, \n" +
                    "       c.invoiceaddress_id, c.visitaddress_id, c.paymentmethod,\n" +
                    "       c.currency_id,  c.country_id, c.contractusage, c.states_id, c.citytaxauthority_id, c.countytaxauthority_id,\n" +
                    "       cbi.paymentterms_id, cbi.creditsqueezeperc, pt.paymentdiscount,\n" +
                    "       ih.deltostreet, ih.deltostreet2, ih.deltozipcode, ih.deltocity, ih.deltostate, ih.deltocounty,\n" +
                    "       il.amount,\n" +
                    "       ihc.client_link_id,\n" +
                    "       ihc.clientnumber,\n" +
                    "       ihc.name,\n" +
                    "       ilt.subtype, ilea.invoiceline_id, il.taxgroupcode, ih.startdate, ih.enddate \n" +
                    "from invoicelineexcessamount ilea,\n" +
                    "       invoiceheader           ih,\n" +
                    "       invoiceline             il,\n" +
                    "       invoiceheaderclient     ihc, customer c, invoicelinesubtype ilt, customerbillinginfo cbi, paymentterms pt\n" +
                    " where ilea.invoiceline_id = il.invoiceline_id\n" +
                    "   and ih.invoiceheader_id = il.invoiceheader_id\n" +
                    "   and ihc.invoiceheader_id = ih.invoiceheader_id\n" +
                    "   and ilea.customerinvoiceline_id is null \n";
            // The customer ids are bound by position before the status, in list order. The
            // condition text must expose exactly customers.size() placeholders ahead of the status
            // placeholder, or every later bind shifts.
            sqlStatement += "   and (" + ABSUtil.prepareConditionsForSqlInSplitted("ilea.invoicecustomer_link_id", customers.size()) + ")";
            sqlStatement += "   and  c.customer_id = ilea.invoicecustomer_link_id\n";
            sqlStatement += "   and il.invoicelinetype_id = ilt.invoicelinesubtype_id\n";
            sqlStatement += "   and ih.billtocustomer_link_id = cbi.customer_id\n";
            sqlStatement += "   and pt.paymentterms_id = cbi.paymentterms_id\n";
            sqlStatement +=
                    "   and ih.status_id = ? \n" +
                            " order by c.customernumber, ih.deltocustomernumber, ihc.clientnumber, ilt.subtype, il.taxgroupcode";
            stmt = con.prepareStatement(sqlStatement);
            int i = 0;
            int index = 1;
            // After this loop index holds the last customer position, so the status parameter goes
            // at the next one. For example, with three customers the ids bind to positions 1 to 3
            // and the status binds to position 4.
            for (i = 0; i < customers.size(); i++) {
                stmt.setLong(i + 1, ((Customer) customers.get(i)).getID());
                index = i + 1;
            }
            index++;
            stmt.setLong(index++, finalisedStatusID);
            rs = stmt.executeQuery();
            // getFetchSize is only an initial capacity here; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Each row is read strictly in select-list order. Adding, removing or reordering a
                // column in the SQL means changing this sequence at the same spot.
                index = 1;
                InvoiceHeader ih = new InvoiceHeader(rs.getLong(index++));
                Debtor billToCust = new Debtor(rs.getLong(index++));
                billToCust.setNumber(rs.getLong(index++));
                billToCust.setName(rs.getString(index++));
                billToCust.setLegalName(rs.getString(index++));
                billToCust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
                billToCust.setTaxable("Y".equals(rs.getString(index++)));
                Customer delToCust = new Customer(rs.getLong(index++));
                delToCust.setNumber(rs.getLong(index++));
                delToCust.setName(rs.getString(index++));
                // The two reads above still matter because they advance the column index. The
                // object itself is replaced by a freshly loaded customer.
                delToCust = this.getCustomerMinimalInfo(trans, delToCust.getID());
                long id = rs.getLong(index++);
                if (rs.wasNull()) {
                    billToCust.setInvoiceAddress(null);
                } else {
                    billToCust.setInvoiceAddress(new Address(id));
                    // Only the invoice address is loaded in full; the visit address below carries
                    // just its id.
                    pdAddress.loadInfo(trans, billToCust.getInvoiceAddress());
                }
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    billToCust.setVisitAddress(null);
                } else {
                    billToCust.setVisitAddress(new Address(id));
                }
                billToCust.setPaymentMethod(rs.getInt((index++)));
                billToCust.setCurrency(new Currency(rs.getLong(index++)));
                billToCust.setCountry(new Country(rs.getLong(index++)));
                billToCust.setContractUsage(rs.getInt(index++));
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    billToCust.setStates(null);
                } else {
                    billToCust.setStates(new States(id));
                }
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    billToCust.setCityTaxAuthority(null);
                } else {
                    billToCust.setCityTaxAuthority(new CityCounty(id));
                }
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    billToCust.setCountyTaxAuthority(null);
                } else {
                    billToCust.setCountyTaxAuthority(new CityCounty(id));
                }
                delToCust.setDebtor(billToCust);
                // The billing info is keyed by the debtor's id, not the delivered-to customer's.
                delToCust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(delToCust.getDebtor().getID()));
                delToCust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(index++)));
                delToCust.getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(index++));
                delToCust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setPaymentDiscount(rs.getDouble(index++));
                // The delivered-to customer shares the same invoice address object as the bill-to
                // debtor.
                delToCust.setInvoiceAddress(billToCust.getInvoiceAddress());
                // The delivery address has no id. It is assembled only from the delivery fields
                // stored on the invoice header.
                Address deliveryAddress = new Address();
                deliveryAddress.setStreet(rs.getString(index++));
                deliveryAddress.setStreet2(rs.getString(index++));
                deliveryAddress.setZipCode(rs.getString(index++));
                deliveryAddress.setCity(rs.getString(index++));
                deliveryAddress.setState(rs.getString(index++));
                deliveryAddress.setCounty(rs.getString(index++));
                delToCust.setVisitAddress(deliveryAddress);
                ih.setCustomer(delToCust);
                // Each row is one excess-amount invoice line, so this "sum" holds that single
                // line's amount.
                ih.setSumInvoiceLineAmounts(rs.getDouble(index++));
                ih.setInvoiceHeaderClient(new InvoiceHeaderClient(ih.getID()));
                ih.getInvoiceHeaderClient().setClient(new Client(rs.getLong(index++)));
                ih.getInvoiceHeaderClient().getClient().setClientNumber(rs.getLong(index++));
                ih.getInvoiceHeaderClient().getClient().setName(rs.getString(index++));
                // these header fields carry the line subtype, the invoice line id and the tax group code
                ih.setEDIMethod(rs.getInt(index++));
                ih.setSystemUserID(rs.getLong(index++));
                ih.setAccountingString(rs.getString(index++));
                ih.setDebtor(delToCust.getDebtor());
                // The customer's states is reset to a new States before the capped-invoice info is
                // loaded for it.
                ih.getCustomer().setStates(new States());
                ih.setStartDate(rs.getDate(index++));
                ih.setEndDate(rs.getDate(index++));
                loadCustomerInfoForCappedInvoice(trans, ih.getCustomer());
                al.add(ih);
            }

        } catch (IllegalArgumentException | SQLException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns the debtor recorded on the given customer, with id, number and name. Returns null
     * when the customer is missing or has no debtor, since the self-join then finds no row.
     */
    @Override
    public Customer getDebtorForCustomer(Transaction trans, long custID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int idx = 1;
        Customer customer = null;
        try {
            String sqlStatement = "select b.customer_id, b.customernumber, b.name from customer a,customer b where a.customer_id = ? and a.debtor_id = b.customer_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                customer = new Customer(rs.getLong(idx++));
                customer.setNumber(rs.getLong(idx++));
                customer.setName(rs.getString(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customer;
    }

    /**
     * Returns the customer's default business unit, or null when none is set or the customer is
     * missing.
     */
    @Override
    public BusinessUnit getCustomerDefalutBU(Transaction trans, long custID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int idx = 1;
        BusinessUnit bu = null;
        try {
            String sqlStatement = "select bu.businessunit_id, bu.code, bu.description\n" +
                    "                                  from customer c, businessunit bu\n" +
                    "                                  where c.defaultbusinessunit_id = bu.businessunit_id\n" +
                    "                                  and c.customer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                bu = new BusinessUnit(rs.getLong(idx++));
                bu.setCode(rs.getString(idx++));
                bu.setDescription(rs.getString(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return bu;
    }

    /**
     * Loads the customer with its related lookups. A missing customer throws
     * ExhaustedResultSetException inside the try, so the handler decides what the caller sees;
     * null is returned if it does not rethrow.
     */
    @Override
    public Customer getCustomerMinimalInfoForWO(Transaction trans, long id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT C.CUSTOMERNUMBER,\n" +
                    "       C.NAME,\n" +
                    "       C.PAYMENTTYPE,\n" +
                    "       C.SEARCHNAME,\n" +
                    "       C.LEGALNAME,\n" +
                    "       C.GARMENTINSURANCE,\n" +
                    "       C.EDIMETHOD,\n" +
                    "       C.OWNEDCONTAINER,\n" +
                    "       C.INSCANBASEDFORECAST,\n" +
                    "       C.MASTERACCOUNT_ID,\n" +
                    "       C.DEFAULTBUSINESSUNIT_ID,\n" +
                    "       P.PLANTDEPARTMENT_ID,\n" +
                    "       P.CODE,\n" +
                    "       P.DESCRIPTION,\n" +
                    "       C.USEWEARERGARMENTSBUDGET,\n" +
                    "       C.ORDERINGSTOCKROOM_ID,\n" +
                    "       C.DEBTOR_ID,\n" +
                    "       C.COMMONCUSTOMER_ID,\n" +
                    "       C.OTHERCUSTOMER_ID,\n" +
                    "       C.CUSTOMERRELATED,\n" +
                    "       C.ACTIVE,\n" +
                    "       C.DATEACTIVE,\n" +
                    "       C.DATEINACTIVE,\n" +
                    "       C.SERVICETEAM_ID,\n" +
                    "       C.CUSTOMERRANKING_ID, \n" +
                    "       C.CURRENCY_ID,\n" +
                    "       CC.DECIMALS,\n" +
                    "       CC.CODE,\n" +
                    "       C.INOUTSCANCONFIRMDEPTCHANGE,\n" +
                    "       C.INVOICEFREQUENCY_ID,\n" +
                    "       C.EMAIL, C.VISITADDRESS_ID, C.COUNTRY_ID, C.MARKETSEGMENT_ID, C.SALESAREA_ID, C.REMARK, C.DELIVERYTERM_ID, C.CUSTOMERTYPE, \n" +
                    "       CBI.CUSTOMER_ID, CBI.BANKINSTITUTION_ID, CBI.LAUNDRYBANKINSTITUTION_ID,\n" +
                    "       C.DEFAULTINVOICEBUSINESSUNIT_ID, C.DIRECTINVSALESNOTES\n" +
                    "  FROM CUSTOMER C\n" +
                    "  LEFT OUTER JOIN PLANTDEPARTMENT P\n" +
                    "    ON C.PLANTDEPARTMENT_ID = P.PLANTDEPARTMENT_ID\n" +
                    "  JOIN CURRENCY CC\n" +
                    "    ON CC.CURRENCY_ID = C.CURRENCY_ID\n" +
                    "LEFT OUTER JOIN CUSTOMERBILLINGINFO CBI ON C.CUSTOMER_ID = CBI.CUSTOMER_ID\n" +
                    " WHERE C.CUSTOMER_ID = ?\n";
            // Currency uses an inner join, so a customer without a currency yields no row and ends
            // in the not-found branch. Plant department and billing info are optional.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // idx is bound here without being advanced, so the column reads below start at
            // position 1 as well.
            stmt.setLong(idx, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                Customer cust = new Customer(id);
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                cust.setPaymentType(rs.getInt(idx++));
                cust.setSearchName(rs.getString(idx++));
                cust.setLegalName(rs.getString(idx++));
                cust.setGarmentInsurance(rs.getInt(idx++));
                cust.setEdiMethod(rs.getInt(idx++));
                cust.setOwnedContainer(rs.getInt(idx++));
                cust.setInscanBasedForecast(rs.getString(idx++).equals("Y"));
                cust.setMasterAccount(new MasterAccount(rs.getLong(idx++)));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                // With no plant department, the two columns holding its code and description are
                // skipped with idx++ so that every later read stays aligned with the select list.
                long id101 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    cust.setPlantDepartment(null);
                    idx++;
                    idx++;
                } else {
                    cust.setPlantDepartment(new PlantDepartment(id101));
                    cust.getPlantDepartment().setCode(rs.getString(idx++));
                    cust.getPlantDepartment().setDescription(rs.getString(idx++));
                }
                cust.setWearerGarmentsBudget(rs.getString(idx++).equals("Y"));
                long idStockroom = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setOrderingStockRoom(new StockRoom(idStockroom));
                } else {
                    cust.setOrderingStockRoom(null);
                }
                long idDebtor = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setDebtor(new Debtor(idDebtor));
                }
                long idCommonCust = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setCommonCustomer(new Customer(idCommonCust));
                }

                long idOtherCust = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setOtherCustomer(new Customer(idOtherCust));
                }
                cust.setCustomerRelated(rs.getInt(idx++));
                // The active flag is compared case-insensitively, unlike the "Y" checks on other
                // flags.
                cust.setActive(rs.getString(idx++).equalsIgnoreCase("Y"));
                cust.setDateActive(rs.getDate(idx++));
                cust.setDateInactive(rs.getDate(idx++));
                // From here on the id parameter is reused for the nullable foreign keys. The
                // customer object already holds the real customer id.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setServiceTeam(new ServiceTeam(id));
                    this.pdServiceTeam.load(trans, cust.getServiceTeam());
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setCustomerRanking(new CustomerRanking(id));
                    pdCustomerRanking.loadInfo(trans, cust.getCustomerRanking());
                }
                cust.setCurrency(new Currency(rs.getLong(idx++)));
                cust.getCurrency().setDecimals(rs.getInt(idx++));
                cust.getCurrency().setCode(rs.getString(idx++));
                cust.setInOutscanConfirmDept("Y".equalsIgnoreCase(rs.getString(idx++)));
                cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
                cust.setEMail(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setVisitAddress(new Address(id));
                    pdAddress.loadInfo(trans, cust.getVisitAddress());
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setCountry(new Country(id));
                    pdCountry.loadInfo(trans, cust.getCountry());
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setMarketSegment(new MarketSegment(id));
                    pdMarketSegment.loadInfo(trans, cust.getMarketSegment());
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setSalesArea(new SalesArea(id));
                    pdSalesArea.loadInfo(trans, cust.getSalesArea());
                }
                cust.setRemark(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setDeliveryTerm(new DeliveryTerm(id));
                    pdDeliveryTerm.loadInfo(trans, cust.getDeliveryTerm());
                }
                cust.setCustomerType(rs.getInt(idx++));
                // CBI.CUSTOMER_ID is null when the customer has no billing info row, because of
                // the left outer join. In that case no billing info is set.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setCustomerBillingInfo(new CustomerBillingInfo(id));
                    pdCustomerBillingInfo.load(trans, cust.getCustomerBillingInfo());
                }
                // The bank ids are applied only when billing info was loaded above. Otherwise they
                // are read and dropped to keep the columns aligned.
                id = rs.getLong(idx++);
                if (!rs.wasNull() && cust.getCustomerBillingInfo() != null) {
                    cust.getCustomerBillingInfo().setBankInstitution(new BankInstitution(id));
                    pdBankInstitution.load(trans, cust.getCustomerBillingInfo().getBankInstitution());
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull() && cust.getCustomerBillingInfo() != null) {
                    cust.getCustomerBillingInfo().setLaundryBankInstitution(new BankInstitution(id));
                    pdBankInstitution.load(trans, cust.getCustomerBillingInfo().getLaundryBankInstitution());
                }
                // The default invoice business unit is always set, even when the column is null,
                // since getLong then returns 0.
                cust.setDefaultInvoiceBU(new BusinessUnit(rs.getLong(idx++)));
                cust.setDirectInvSalesNotes(rs.getString(idx++).equals("Y"));
                return cust;
            } else {
                throw new ExhaustedResultSetException(this.getResourceBundle().getString("No_data_found"));
            }
        } catch (SQLException | ServerArchipelException | IllegalArgumentException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;

    }

//getCustomerMinimalInfoForWO


    /**
     * Returns false when the work order is not found. Any nonzero customerrelated value counts as
     * set up, and a SQL null reads as 0, so it gives false.
     */
    @Override
    public boolean isCustomerRelatedSetUpForWorkorder(Transaction trans, long workorderID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        String sqlStatement = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            sqlStatement = "select cu.customerrelated\n" +
                    "  from customer cu, workorder wo\n" +
                    " where cu.customer_id = wo.customer_link_id\n" +
                    "   and wo.workorder_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx, workorderID);
            rs = stmt.executeQuery();
            // A work order with no matching customer row is treated as not set up.
            if (!rs.next()) return false;

            int customerrelated = rs.getInt(1);
            if (customerrelated != 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

//isCustomerRelatedSetUpForWorkorder

    /**
     * Only an exact upper-case "Y" gives true. A missing customer or a null value gives false.
     */
    @Override
    public boolean getCleanReturnFreeOfCharge(Transaction trans, long customerID) throws ServerArchipelException {
        String sqlStatement = "select cleanReturnFreeOfCharge  from customer where customer_id = ? ";
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (!rs.next()) return false;
            String cleanReturnFreeOfCharge = rs.getString(1);
            if (rs.wasNull()) return false;
            return "Y".equals(cleanReturnFreeOfCharge);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

//getCleanReturnFreeOfCharge


    /**
     * Ranks a customer by how many visit days it has. A null list counts as zero days.
     */
    @Override
    public int getCustomerSortingPriority(Transaction trans, long customerID) throws ServerArchipelException {
        ArrayList visitDays = this.getVisitDaysOfCustomer(trans, customerID, 0L, 0);
        int priority = 0;
        priority = visitDays != null ? visitDays.size() : 0;
        // map the number of visit days to a sorting priority
        switch (priority) {
            case 1:
                priority = 4;
                break;
            case 5:
                priority = 1;
                break;
            case 6:
            case 7:
                priority = 2;
                break;
            // Counts of 0, 2, 3 and 4, and anything above 7, all land here with priority 3. For
            // example, 5 days gives 1, 6 or 7 give 2, and 1 gives 4.
            default:
                priority = 3;
        }//switch
        return priority;

    }
//getCustomerSortingPriority



    /**
     * Returns an empty list when no customer has the SIC code, and null after an error.
     */
    @Override
    public ArrayList getCustomersPerSicCode(Transaction trans, long sicCodeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select c.customer_id, c.customernumber, c.name, c.searchname, c.systemuser_id from customer c where c.siccode_id = ?";
            stmtLoadAll = con.prepareStatement(sqlStatement);
            stmtLoadAll.setLong(1, sicCodeID);
            rs = stmtLoadAll.executeQuery();
            ArrayList customers = new ArrayList();
            int idx = 1;
            Customer c;
            while (rs.next()) {
                idx = 1;
                c = new Customer(rs.getLong(idx++));
                c.setNumber(rs.getLong(idx++));
                c.setName(rs.getString(idx++));
                c.setSearchName(rs.getString(idx++));
                c.setSystemUserID((rs.getLong(idx++)));

                customers.add(c);
            }
            return customers;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            try {
                // The statement is closed before the result set here. Other methods close both
                // through DbUtils in result-set-first order.
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
                DbUtils.close(rs);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public boolean isWearerGarmentBudget(Transaction trans, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select c.usewearergarmentsbudget from customer c where c.customer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            int idx = 1;
            if (rs.next()) {
                // Only "Y" counts. A null column or an unknown customer id both give false.
                return "Y".equals(rs.getString(idx));
            }
            return false;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void addCustomerSpecialPriceList(Transaction trans, long customerID) throws ServerArchipelException {
        // Creates a customer-specific price list with price type 10, no general list behind it and
        // priority 1. It is active from now until the ABS maximum date.
        PriceListPerCustomer plpc = new PriceListPerCustomer();
        plpc.setCustomer(new Customer(customerID));
        plpc.setPriceType((short) 10);
        plpc.setGeneralPriceList(null);
        plpc.setPriority((short) 1);
        // Built from currentTimeMillis, so the value carries the current time of day as well as
        // the date.
        plpc.setDateActive(new Date(System.currentTimeMillis()));
        plpc.setDateInactive(ABSUtil.getABSMaxDate());
        pdPriceListPerCustomer.create(trans, plpc);
    }

    /**
     * One Customer per customer linked to the batch through a delivery note, limited to those with
     * items in a special-scan stay inside the time window.
     */
    @Override
    public ArrayList getCustomersWithSpecialScan(Transaction trans, long batchID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int showSpecialScansAfter = 0;
        int specialScansExpiration = 0;
        // If either setting cannot be read, both fall back to 0, so the query still runs with a
        // zero-hour delay and a zero-day window.
        try {
            showSpecialScansAfter = AppServer.getIntSettingValue("SHOWSPECIALSCANSAFTER");
            specialScansExpiration = AppServer.getIntSettingValue("SPECIALSCANSEXPIRATION");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            showSpecialScansAfter = 0;
            specialScansExpiration = 0;
        }

        try {
            // The two settings are ints, so only digits are pasted into the SQL text. With
            // SHOWSPECIALSCANSAFTER = 24 and SPECIALSCANSEXPIRATION = 7, an item counts when its
            // timestamp is more than 24 hours old and getdateonly of it is later than sysdate - 7.
            String sqlStatement = "" +
                    "select c.customer_id, c.name, c.customernumber , count(uri.primaryid)\n" +
                    "from uniqueresidentialitem uri,customer_link c, client cl , specialscans ss\n" +
                    "where uri.client_id = cl.client_id\n" +
                    "and cl.customer_id = c.customer_id\n" +
                    "and exists (select 1 from clientdeliverynote cdn where cdn.customer_link_id = c.customer_id and cdn.batch_id = ?)\n" +
                    "and uri.stay_id = ss.stay_id and uri.timestamp < sysdate - numtodsinterval(" + showSpecialScansAfter + " ,'hour')\n" +
                    "and getdateonly(uri.timestamp) > sysdate - (" + specialScansExpiration + ")\n" +
                    "group by c.customer_id, c.name, c.customernumber";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            rs = stmt.executeQuery();
            ArrayList customers = new ArrayList();
            int idx = 1;
            Customer c;
            while (rs.next()) {
                idx = 1;
                c = new Customer(rs.getLong(idx++));
                c.setName(rs.getString(idx++));
                c.setNumber(rs.getLong(idx++));
                // Column four is the per-customer item count from the group by. It is carried in
                // the allocation method field.
                c.setAllocationMethod(rs.getInt(idx++));

                customers.add(c);
            }
            return customers;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getCustomersWithSpecialScanInfo(Transaction trans, long batchID) throws ServerArchipelException {
        // -1 for both client and presort number leaves both filters out of the query.
        return getCustomersWithSpecialScanInfo(trans, batchID, -1, -1);
    }

    @Override
    public ArrayList getCustomersWithSpecialScanInfo(Transaction trans, long batchID, long clientID, int presortNumber) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int showSpecialScansAfter = 0;
        int specialScansExpiration = 0;
        // Same fallback as getCustomersWithSpecialScan: both values become 0 when a setting cannot
        // be read.
        try {
            showSpecialScansAfter = AppServer.getIntSettingValue("SHOWSPECIALSCANSAFTER");
            specialScansExpiration = AppServer.getIntSettingValue("SPECIALSCANSEXPIRATION");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            showSpecialScansAfter = 0;
            specialScansExpiration = 0;
        }

        try {
            // The settings are pasted in as in getCustomersWithSpecialScan. The presort and client
            // filters are added to the text only when their argument is above zero, and the binds
            // below must follow the same rule.
            String sqlStatement = "" +
                    "select uri.primaryid, " +
                    " c.customernumber, cl.clientnumber, p.code,\n" +
                    getCFsDescriptionSubSelect("p.product_id", "product", "" + getSession().getCurrentLanguage().getID()) + ", " +
                    getCFsDescriptionSubSelect("s.stay_id", "stay", "" + getSession().getCurrentLanguage().getID()) +
                    ",(select Max (RIS.Timestamp) from residentialitemscan RIS where RIS.UNIQUERESIDENTIALITEM_LINK_ID = URI.UniqueResidentialItem_ID and RIS.TransactionType_ID = ss.TransactionType_ID )\n" +
                    "from uniqueresidentialitem uri,customer_link c, client cl , specialscans ss, product_link p, uniqueresidentialitemproduct up, stay s \n" +
                    "where uri.client_id = cl.client_id\n" +
                    "and cl.customer_id = c.customer_id\n" +
                    "and exists (select 1 from clientdeliverynote cdn where cdn.customer_link_id = c.customer_id and cdn.batch_id = ?" +
                            (presortNumber > 0 ? " and cdn.presortnumber = ? " : "") + " )\n" +
                    "and uri.stay_id = ss.stay_id\n" +
                    "and uri.uniqueresidentialitem_id = up.uniqueresidentialitem_id\n" +
                    "and up.product_id = p.product_id and s.stay_id = ss.stay_id \n" +
                    "and uri.timestamp < sysdate - numtodsinterval(" + showSpecialScansAfter + " , 'hour')\n" +
                    "and getdateonly(uri.timestamp) > sysdate - (" + specialScansExpiration + ")\n" +
                    (clientID > 0? "and cl.client_id = ?\n" : "") +
                    "order by c.CustomerNumber, cl.ClientNumber, p.Code";
            stmt = con.prepareStatement(sqlStatement);
            // Bind order must match placeholder order: batch first, then presort number, then
            // client. A skipped filter takes no slot, so with presortNumber -1 and clientID 5 the
            // client goes to index 2.
            int index = 1;
            stmt.setLong(index++, batchID);
                    if(presortNumber > 0){
                        stmt.setInt(index++, presortNumber);
                     }
                    if(clientID > 0){
                        stmt.setLong(index++, clientID);
                     }

            rs = stmt.executeQuery();
            ArrayList customers = new ArrayList();
            int idx = 1;
            while (rs.next()) {
                // One row as a list, in select order: primary id, customer number, client number,
                // product code, product description, stay description, and the latest scan
                // timestamp whose transaction type matches the special scan.
                ArrayList AL = new ArrayList();
                idx = 1;
                AL.add(rs.getString(idx++));
                AL.add(rs.getLong(idx++));
                AL.add(rs.getLong(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getTimestamp(idx++));
                customers.add(AL);
            }

            return customers;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList<Customer> getAllCustomersWithWebPlannedData(Transaction trans, long webUserID) throws
            ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Customer> result = new ArrayList<Customer>();
        try {
            // Only customers linked to the web user through WEBUSERCUSTOMER are returned, ordered
            // by customer number.
            String sqlStatement = "select CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.ALLOWRECALCPLANNEDDATA from WEBUSERCUSTOMER, CUSTOMER where WEBUSERCUSTOMER.WEBUSER_ID = ? and WEBUSERCUSTOMER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID order by CUSTOMER.CUSTOMERNUMBER";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webUserID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Customer cust = new Customer(rs.getLong(1));
                cust.setNumber(rs.getLong(2));
                cust.setName(rs.getString(3));
                cust.setAllowRecalcPlannedData(rs.getInt(4));
                result.add(cust);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Unlike the other lookups, an error yields the rows read so far, never null.
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getCustomerInfoForAspect4(Transaction trans, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The max() in each subselect gives one value even when several contracts are active
            // today. With no active contract the column is null.
            String sqlStatement =
                    "select c.active, c.dateactive, c.dateinactive, " +
                    "      (select max(glr.description) " +
                    "        from   contractspercustomer cc " +
                    "        join   gainlostreason_desc glr " +
                    "        on     glr.gainlostreason_id = cc.gainreason_id " +
                    "        where  sysdate between cc.dateactive and cc.dateinactive " +
                    "        and    cc.customer_id = c.customer_id " +
                    "        and    glr.language_id = ?) gainreasondesc, " +
                    "      (select max(lcp.name) " +
                    "        from   contractspercustomer cc " +
                    "        join   competitor lcp " +
                    "        on     lcp.competitor_id = cc.lostcompetitor_id " +
                    "        where  sysdate between cc.dateactive and cc.dateinactive " +
                    "        and    cc.customer_id = c.customer_id) lostcompetitorname, " +
                    "      (select max(glr.description) " +
                    "        from   contractspercustomer cc " +
                    "        join   gainlostreason_desc glr " +
                    "        on     glr.gainlostreason_id = cc.lostreason_id " +
                    "        where  sysdate between cc.dateactive and cc.dateinactive " +
                    "        and    cc.customer_id = c.customer_id " +
                    "        and    glr.language_id = ?) lostreasondesc, " +
                    "      c.masteraccount masteraccount, " +
                    "      se.employeenumber salesemployeenumber, coalesce(scc.code, c.siccode) siccode, " +
                    "      scc.description siccodedesc, " +
                    "      decode(c.paymenttype, 0, 'Cash', 1, 'Check', 2, 'Credit Card', 3, 'EFT', 4, 'EDI', " +
                    "             5, 'Accept Giro', 6, 'Automatic Collection', '7', 'Via Pay by Customer', " +
                    "             'Unknown') paymenttype, c.ilnnumber, cedi.requisitionnumber, " +
                    "      cedi.accountingstring, c.customernumber, c.name customername, " +
                    "      (select ac.employeenumber " +
                    "        from   employee ac " +
                    "        where  ac.employee_id = x.accountmanager_id) accountmanagernumber, " +
                    "      (select ac.name from employee ac where ac.employee_id = x.accountmanager_id) accountmanagername, " +
                    "      se.name salesemployeename, " +
                    "      c.legacycustomernumber " +
                    "from customer c " +
                    "left outer join customerediinfo cedi " +
                    "on cedi.customer_id = c.customer_id " +
                    "left outer join (select max(cc.accountmanager_id) accountmanager_id, cc.customer_id " +
                    "                 from   contractspercustomer cc " +
                    "                 where  sysdate between cc.dateactive and cc.dateinactive " +
                    "                 group  by cc.customer_id) x " +
                    "on x.customer_id = c.customer_id " +
                    "left outer join siccode scc " +
                    "on to_char(scc.siccode_id) = c.siccode " +
                    "left outer join employee se " +
                    "on se.employee_id = c.salesemployee1_id " +
                    "where c.customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            // The language id is bound twice, once for each reason-description subselect. The
            // customer id takes the third slot.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, customerID);

            rs = stmt.executeQuery();
            // Twenty values in select column order. The list is empty when the customer does not
            // exist. Numeric columns read with getLong come back as 0 when the database value is
            // null.
            ArrayList AL = new ArrayList();
            int idx = 1;
            if (rs.next()) {
                AL.add(rs.getString(idx++));
                AL.add(rs.getDate(idx++));
                AL.add(rs.getDate(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getLong(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getLong(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getLong(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getLong(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
            }
            return AL;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Customer getCustomerInfo(Transaction trans, long id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select SCANSONDELIVERYNOTE, chargerestockingfee from CUSTOMER where CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            // When no row matches, the customer carries only its id, and the two flags stay at
            // their defaults.
            Customer cust = new Customer(id);
            if (rs.next()) {
                cust.setScansOnDeliveryNote(rs.getInt(1));
                // Only "Y" sets the flag; null or any other value leaves it false.
                cust.setChargeRestockingFee("Y".equals(rs.getString(2)));
            }
            return cust;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * True when at least one other customer uses this customer as its sort customer.
     */
    @Override
    public boolean existsCustomersForLockerMainCustomer(Transaction trans, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            // Rows whose sort customer is themselves are excluded, so a main customer does not
            // count itself.
            sqlStatement = "SELECT CUSTOMER_ID FROM CUSTOMER WHERE CUSTOMER_ID <> SORTCUSTOMER_ID AND SORTCUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            // Any one matching row is enough.
            if (rs.next()) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * True when the sub customer has a delivery point whose main delivery point belongs to the
     * main customer.
     */
    @Override
    public boolean existsCustomersForLockerSubCustomer(Transaction trans, long mainCustomerID, long subCustomerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement = "select dp.deliverypoint_id from deliverypoint dp\n"
                             + "where dp.customer_id = ?\n"
                             + "and dp.maincustomerdeliverypoint_id in (\n"
                             + "    select dpl.deliverypoint_id from deliverypoint_link dpl where dpl.customer_link_id = ?\n"
                             + ") ";

            stmt = con.prepareStatement(sqlStatement);
            // The sub customer fills the first placeholder and the main customer the second,
            // matching the order in the query.
            stmt.setLong(1, subCustomerID);
            stmt.setLong(2, mainCustomerID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList existsRoutesForLockerSubCustomer(Transaction trans, long subCustomerID) throws ServerArchipelException {
        // -1 means no route id is bound.
        return existsRoutesForLockerSubCustomer(trans, subCustomerID, -1);
    }

    @Override
    public ArrayList existsRoutesForLockerSubCustomer(Transaction trans, long subCustomerID, long routeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList a = new ArrayList();

        try {
            // The inner query is ordered by route id before rownum is applied. This keeps the cap
            // on the first rows by route id, not on arbitrary rows.
            sqlStatement = "select dynamicsql.*, rownum rnum\n"
                    + "          from (\n\n" 
                    + "select  x.route_id, x.dpcode, r.routenumber, r.description, mc.customernumber, mc.name, x.maindp \n"
                    + "        from (select c.sortcustomer_id maincustomer_id, dp.code dpcode, rs.route_id ,maindp.code maindp\n"
                    + "                from customer c, deliverypoint dp, routestop rs , customer mainc, deliverypoint maindp\n"
                    + "               where dp.customer_id = c.customer_id \n"
                    + "                 and dp.deliverypoint_id = rs.deliverypoint_id \n"
                    + "                 and c.customer_id = ?\n"
                    + "                 and c.maincustomertype = ?\n"
                    + "                 and c.sortcustomer_id=mainc.customer_id\n"
                    + "                 and mainc.maincustomertype=?\n"
                    + "                 and dp.maincustomerdeliverypoint_id=maindp.deliverypoint_id\n"
                    + "                 and maindp.customer_id=mainc.customer_id \n"
                    + "               group by c.sortcustomer_id, rs.route_id,dp.code,maindp.code) x, \n"
                    + "             route r, \n"
                    + "             customer mc \n"
                    + "       where r.route_id = x.route_id \n"
                    + "         and mc.customer_id = x.maincustomer_id \n"
                    + "         and not exists \n"
                    + "       (select 1 \n"
                    + "                from customer c2, deliverypoint dp2, routestop rs2 \n"
                    + "               where dp2.customer_id = c2.customer_id \n"
                    + "                 and rs2.deliverypoint_id = dp2.deliverypoint_id \n"
                    + "                 and c2.customer_id = x.maincustomer_id \n"
                    + "                 and rs2.route_id = x.route_id) \n" 
                    + (routeID > 0 ? "         and x.route_id = ? \n" : "")
                    + "               \n"
                    + "       order by 1)dynamicsql\n"
                    + "         where rownum <= ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The sub customer must have maincustomertype 3 and its sort customer maincustomertype
            // 2.
            stmt.setLong(idx++, subCustomerID);
            stmt.setLong(idx++, 3L);
            stmt.setLong(idx++, 2L);
            if(routeID>0)
                stmt.setLong(idx++, routeID);
            // Maximum number of rows returned.
            stmt.setLong(idx++, 15);

            rs = stmt.executeQuery();
            DTORoute route = null;

            // Only routes that stop at the sub customer's delivery points but not at any of the
            // main customer's are listed.
            while (rs.next()) {

                idx = 1;
                
                // DTORoute fields are reused: the delivery scheme code holds the delivery point
                // code, the driving day holds the main customer's number and name, and the
                // scheme's user-language description holds the main delivery point code.
                route = new DTORoute(rs.getLong(idx++));
                route.setDeliveryScheme(new DeliveryScheme());
                route.getDeliveryScheme().setCode(rs.getString(idx++));
                route.setNumber(rs.getInt(idx++));
                route.setDescription(rs.getString(idx++));
                route.setDrivingDay(new DTOCodeDesc(rs.getLong(idx++), rs.getString(idx++)));
                route.getDeliveryScheme().setDescriptionUserLang(rs.getString(idx++));
                
                a.add(route);
            }
            return a;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	@Override
	public DTORoute findRouteAtMainCustomer(Transaction trans, long subCustomerID, long routeID,long deliveryPointID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		DTORoute route = null;
		try
		{
			sqlStatement =
			    "select r.route_id,\n" +
			        "       r.routenumber,\n" +
			        "       r.description, \n" +
			        "       c.customernumber, \n" +
			        "       c.name\n" +
			        "  from customer c, deliverypoint dp,  routestop rs ,  route r\n" +
			        " where dp.customer_id = c.customer_id\n" +
			        "   and rs.deliverypoint_id = dp.deliverypoint_id\n" +
			        "   and c.customer_id = ( select c2.sortcustomer_id from customer c2 where c2.customer_id = ? )\n" +
			        "   and r.route_id = rs.route_id\n" +
			        "   and rs.route_id = ?\n";

			// The extra predicate and the third bind below must share the same deliveryPointID > 0
			// test, or the placeholder count will not match the bindings.
			if(deliveryPointID > 0){
				sqlStatement = sqlStatement +
						"and rs.deliverypoint_id = ?";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, subCustomerID);
			stmt.setLong(2, routeID);
			
			if(deliveryPointID > 0){
				stmt.setLong(3, deliveryPointID);
			}

			rs = stmt.executeQuery();

			// Only the first matching row is used. A null return means either no match or a
			// handled failure.
			if (!rs.next())
			{
				return null;
			}

			route = new DTORoute(rs.getLong(1));
			route.setNumber(rs.getInt(2));
			route.setDescription(rs.getString(3));
			// Columns 4 and 5 are the main customer's number and name, stored here as the driving
			// day.
			route.setDrivingDay(new DTOCodeDesc(rs.getLong(4), rs.getString(5)));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return route;
	}

 //findRouteAtMainCustomer


	@Override
	public ArrayList existsRoutesForLockerMainCustomer(Transaction trans, long mainCustomerID) throws ServerArchipelException
	{
		// A routeID of -1 leaves out the route filter, so all qualifying routes are returned, up
		// to the row limit.
		return existsRoutesForLockerMainCustomer(trans, mainCustomerID, -1);
	}

	@Override
	public ArrayList existsRoutesForLockerMainCustomer(Transaction trans, long mainCustomerID,long routeID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		ArrayList routes = new ArrayList();

		try
		{
			// rownum is applied outside the ordered inline view, so at most 15 routes come back,
			// lowest route_id first. The trailing rnum column is never read.
			sqlStatement =
			    "select dynamicsql.*, rownum rnum\n" +
			        "          from (\n" +
			        "          select   x.route_id, x.code, r.routenumber, r.description, mc.customernumber, mc.name,x.subdpcode\n" +
			        "  from (select rs.route_id, dp.code,subdp.code subdpcode\n" +
			        "          from customer c, deliverypoint dp, routestop rs, customer subc, deliverypoint subdp\n" +
			        "         where dp.customer_id = c.customer_id\n" +
			        "           and dp.deliverypoint_id = rs.deliverypoint_id\n" +
			        "           and c.customer_id = ? \n" + // MainCustomerID
			        "           and c.maincustomertype = ?\n" + // TYPE_MAIN_CUSTOMER
			        "           and subc.sortcustomer_id=c.customer_id\n" +
			        "            and subc.maincustomertype = ?\n" + // TYPE_SUB_CUSTOMER
			        "           and subdp.maincustomerdeliverypoint_id=dp.deliverypoint_id\n" +
			        "           and subdp.customer_id=subc.customer_id\n" +
			        "         group by c.sortcustomer_id, rs.route_id,dp.code,subdp.code) x,\n" +
			        "       route r,\n" +
			        "       customer mc\n" +
			        " where r.route_id = x.route_id\n" +
			        "   and mc.sortcustomer_id = ? \n" + // MainCustomerID
			        "   and mc.maincustomertype = ?\n" + // TYPE_SUB_CUSTOMER
			        "   and not exists\n" +
			        " (select 1\n" +
			        "          from deliverypoint dp2, routestop rs2\n" +
			        "         where dp2.customer_id = mc.customer_id\n" +
			        "           and rs2.deliverypoint_id = dp2.deliverypoint_id\n" +
			        "           and rs2.route_id = x.route_id)\n"+
			        (routeID > 0 ? "and x.route_id=?\n" : "")+
			        "          order by 1 )dynamicsql\n" +
			        "         where rownum <= ?";

			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are bound in text order: main customer, main type 2, sub type 3, main
			// customer again, sub type 3, the route only when routeID > 0, and the row limit last.
			// The limit must stay the final bind.
			int idx = 1;
			stmt.setLong(idx++, mainCustomerID);
			stmt.setLong(idx++, 2L);
			stmt.setLong(idx++, 3L);
			stmt.setLong(idx++, mainCustomerID);
			stmt.setLong(idx++, 3L);
			
			if(routeID > 0)
			stmt.setLong(idx++, routeID);
			
			// maximum number of rows returned
			stmt.setLong(idx++, 15L);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				idx = 1;
				DTORoute route = new DTORoute(rs.getLong(idx++));
				
				route.setDeliveryScheme(new DeliveryScheme());
				route.getDeliveryScheme().setCode(rs.getString(idx++));
				route.setNumber(rs.getInt(idx++));
				route.setDescription(rs.getString(idx++));
				route.setDrivingDay(new DTOCodeDesc(rs.getLong(idx++), rs.getString(idx++)));
				// The seventh column is the sub customer's delivery point code (subdpcode), stored
				// as the scheme's user-language description.
				route.getDeliveryScheme().setDescriptionUserLang(rs.getString(idx++));
				routes.add(route);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// On failure this returns null, while no matches gives an empty list.
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return routes;
	}

 //existsRoutesForLockerMainCustomer


	

	@Override
	public boolean areLockersLinkedToSubCustomer(Transaction trans, long subCustomerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean exists = false;

		try
		{
			sqlStatement =
				"SELECT MIN(dp.deliverypoint_id) FROM deliverypoint dp WHERE dp.customer_id = ? AND dp.maincustomerdeliverypoint_id IS NOT NULL";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, subCustomerID);
			rs = stmt.executeQuery();

			if(rs.next()){
				long id = rs.getLong(1);
				
				// MIN always returns one row, with NULL when nothing matches. getLong turns that
				// NULL into 0, so wasNull is what tells "no linked delivery point" apart from a
				// real id.
				exists = !rs.wasNull() && id > 0;
			}
		}
		catch (Exception e)
		{
			// On failure the handled exception leaves exists false, so an error reads the same as
			// "not linked".
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return exists;
	}

//areLockersLinkedToSubCustomer


	@Override
	public void unlinkLockersForSubCustomer(Transaction trans, long subCustomerID,int customerType) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		Timestamp today = new java.sql.Timestamp(System.currentTimeMillis());

		try
		{
			// Discharge la locker du wearer
			sqlStatement =
				"update locker l\n" +
				"   set l.lockerstatus = 1   ,l.timestamp=?,l.systemuser_id=?\n" +
				" where l.locker_id in (select we.locker_id\n" +
				"                         from wearer w, weareremployment we\n" +
				"                        where w.customer_id = ?\n" +
				"                          and we.wearer_id = w.wearer_id " +
				"                          and we.externallocker_id is not null )";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, today);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setLong(3, subCustomerID);
			stmt.executeUpdate();
			
			stmt.close();
			
			// Discharge la locker du wearer
			sqlStatement =
				"update locker l\n" +
				"   set l.lockerstatus = 1   ,l.timestamp=?,l.systemuser_id=?\n" +
				" where l.locker_id in (select we.externallocker_id\n" +
				"                         from wearer w, weareremployment we\n" +
				"                        where w.customer_id = ?\n" +
				"                          and we.wearer_id = w.wearer_id)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, today);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setLong(3, subCustomerID);
			stmt.executeUpdate();
			
			stmt.close();
					
			
			// Discahrge les external locker affectés au employé 
			
			sqlStatement = "update weareremployment we\n"+
			"   set we.externallocker_id = null, we.timestamp = ?, we.systemuser_id = ?,   we.deliverypoint_id =\n"+
			"       (select l.deliverypoint_id\n"+
			"          from locker l\n"+
			"         where l.locker_id = we.locker_id), we.locker_id = null \n"+
			" where we.wearer_id in (select w.wearer_id from wearer w where w.customer_id = ? ) and we.externallocker_id is not null";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, today);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setLong(3, subCustomerID);
			stmt.executeUpdate();
			
			stmt.close();
		
			sqlStatement =
				" update deliverypoint dp\n" +
				"    set dp.maincustomerdeliverypoint_id = null,dp.timestamp=?,dp.systemuser_id=?\n" +
				"    where dp.customer_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, today);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setLong(3, subCustomerID);
			stmt.executeUpdate();
			
			stmt.close();
					
			// The customer type is reset to the caller's customerType, and sortcustomer_id is
			// cleared last, after the delivery point links are removed.
			sqlStatement=
				"update customer c set c.maincustomertype=?,c.timestamp=?,c.systemuser_id=?,c.sortcustomer_id = null\n" +
				"where c.customer_id=?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, customerType);
			stmt.setTimestamp(2, today);
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			stmt.setLong(4, subCustomerID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

//unlinkLockersForSubCustomer


	@Override
	public ArrayList<DTOCodeDesc> existsConnectedDeliveryPointsForSubCustomer(Transaction trans, long subCustomerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList<DTOCodeDesc> list = null;
		
		try
		{
			// rownum = 1 is applied to the view ordered by dp.code, so only the sub customer
			// delivery point with the lowest code is reported.
			sqlStatement =
				"select *\n" +
				"  from (select sc.customer_id,\n" +
				"               sc.maincustomertype,\n" +
				"               sc.sortcustomer_id,\n" +
				"               sc.customernumber   sc_customerno,\n" +
				"               sc.name             sc_customername,\n" +
				"               dp.code             sc_depcode,\n" +
				"               dp.description      sc_depdesc,\n" +
				"               mc.customernumber   mc_customerno,\n" +
				"               mc.name             mc_customername,\n" +
				"               mcdp.code           mc_depcode,\n" +
				"               mcdp.description    mc_depdesc\n" +
				"          from customer      sc,\n" +
				"               deliverypoint dp,\n" +
				"               deliverypoint mcdp,\n" +
				"               customer      mc\n" +
				"         where dp.customer_id = sc.customer_id\n" +
				"           and sc.lockermanagement = 'Y'\n" +
				"           and sc.maincustomertype = 3\n" +
				"           and dp.maincustomerdeliverypoint_id is not null\n" +
				"           and sc.sortcustomer_id is not null\n" +
				"           and sc.customer_id = ?\n" +
				"           and mcdp.customer_id = sc.sortcustomer_id\n" +
				"           and mcdp.deliverypoint_id = dp.maincustomerdeliverypoint_id\n" +
				"           and mc.customer_id = sc.sortcustomer_id\n" +
				"         order by dp.code) x\n" +
				" where rownum = 1";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, subCustomerID);
			rs = stmt.executeQuery();
			list = new ArrayList<DTOCodeDesc>();
			if (rs.next())
			{
				DTOCodeDesc scDep =  new DTOCodeDesc(-1 , rs.getString(6) , rs.getString(7));
				DTOCodeDesc mcCust = new DTOCodeDesc(rs.getLong(8), rs.getString(9)) ;
				DTOCodeDesc mcDep= new DTOCodeDesc(-1 ,rs.getString(10) , rs.getString(11) ) ;
				
				// Callers read this list by position: main customer delivery point, then sub
				// customer delivery point, then main customer. The list is empty when nothing
				// matches and null only if the query fails before it is created.
				list.add(mcDep);
				list.add(scDep);
				list.add(mcCust);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return list;
	}

//existsConnectedDeliveryPointsForSubCustomer

	/**
	 * Check if the customer has activity with one of the business units
	 * associated with the user group
	 * 
	 * @param trans
	 *            The transaction
	 * @param customer_id
	 *            The customer_id
	 * @return True if the customer satisfies the above condition.
	 */
	@Override
	public boolean existsCustomersForBUPerUserGroup(Transaction trans, long customer_id) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList array = new ArrayList();
		
		try
		{
			
			sqlStatement = 
				"select bug.businessunit_id from businessunitsperusergroup bug where\n"+
				"bug.usergroup_id = ? " ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getSysUserProfile().getUserGroup().getID());
			rs = stmt.executeQuery();
			while (rs.next())
				array.add(rs.getLong(1));
			rs.close();
			stmt.close();
			
			// An empty user group returns false before any IN list is built, so an empty IN ()
			// never reaches the database.
			if(array.size() == 0)
				return false;
			else
			{	
			sqlStatement =
				"SELECT 1\n"+
				"FROM CUSTOMER CUSTOMER WHERE\n"+
				" EXISTS (SELECT 1 \n"+
				"          FROM CUSTOMERACTIVITIES CA  \n"+
				"          WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID  \n"+
				"           AND (CA.PROCESSBUSINESSUNIT_ID in ("+getParams(array.size())+") OR CA.INVOICEBUSINESSUNIT_ID in ("+getParams(array.size())+"))\n"+
				"            OR CUSTOMER.DEFAULTBUSINESSUNIT_ID in ("+getParams(array.size())+") OR \n"+
				"            CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID in ("+getParams(array.size())+"))                \n"+
				"   AND CUSTOMER.CUSTOMER_ID =? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			// getParams(n) must yield exactly n placeholders. The four IN lists use the same ids
			// in the same order, and customer_id is bound last.
			Iterator it = array.iterator();
			int idx = 1;
			while(it.hasNext())
				stmt.setLong(idx++, (Long) it.next());
			
			it = array.iterator();
			while(it.hasNext())
				stmt.setLong(idx++, (Long) it.next());
			
			it = array.iterator();
			while(it.hasNext())
				stmt.setLong(idx++, (Long) it.next());
			
			it = array.iterator();
			while(it.hasNext())
				stmt.setLong(idx++, (Long) it.next());

			stmt.setLong(idx++, customer_id);
			
			rs = stmt.executeQuery();

			// Any returned row means the customer qualifies. Failures fall through to false below.
			if (!rs.next())
			{
				return false;
			}
			return true;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

//existsCustomersForBUPerUserGroup


	@Override
	public ArrayList loadTimestampAndSysuser(Transaction trans, long customerID) throws ServerArchipelException
	{
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList list = null;
		
		try
		{
			sqlStatement =
				"select c.timestamp,c.systemuser_id from customer c where c.customer_id=?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			if (!rs.next())
			{
				return null;
			}
			list = new ArrayList();
			// The list holds the timestamp first, then the system user id as a Long. null means
			// either that no such customer exists or that the query failed.
			list.add(rs.getTimestamp(1));
			list.add(rs.getLong(2));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
}

//loadTimestampAndSysuser


	@Override
public DTORoute findRouteAtSubCustomer(Transaction trans, long mainCustomerID, long routeID) throws ServerArchipelException
{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		DTORoute route = null;
		try
		{
			// Only the first type-3 customer under the main customer that has no stop on the route
			// is returned.
			sqlStatement =
			    "select c.customernumber, \n" +
			        "       c.name\n" +
			        "  from customer c\n" +
			        " where c.sortcustomer_id = ? \n" +
			        "   and c.maincustomertype = 3\n" +
			        "and not exists (   \n" +
			        "    select 1\n" +
			        "  from deliverypoint dp2,  routestop rs2 \n" +
			        " where dp2.customer_id  = c.customer_id\n" +
			        "   and rs2.deliverypoint_id = dp2.deliverypoint_id\n" +
			        "   and rs2.route_id = ?\n" +
			        ")";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, mainCustomerID);
			stmt.setLong(2, routeID);
			
			rs = stmt.executeQuery();

			if (!rs.next())
			{
				return null;
			}

			// The route id stays -1. setID receives the sub customer's number and the description
			// receives its name, so this DTO identifies a customer, not a route.
			route = new DTORoute(-1);
			route.setID(rs.getLong(1));
			route.setDescription(rs.getString(2));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return route;
}

	@Override
	public String getPathToOpenFile(Transaction trans, long customerID) throws ServerArchipelException
	{
	    Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        String path = null;
        try
        {
            sqlStatement = "select cu.taxexemptcertificatedocument\n"+
                             "  from customer cu\n"+
                             " where cu.customer_id = ? \n" ;
                           


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            
            rs = stmt.executeQuery();

            if (rs.next())
            {
                // path stays null when the customer is missing, when the column is NULL, or when
                // the query fails.
                path = rs.getString(1);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return path;
	}

//getPathToOpenFile

	@Override
	public void updateAllCustomersForCurrentPlant(Transaction trans, long plantID, boolean customerExcludeScrutiny) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try	{
			// Both scrutiny flags get the same 1/0 value. Customers are matched through their
			// default business unit's plant only.
			sqlStatement = "update customer c "
					+ "   set c.scrutinyexcludecheckbags = ?, "
					+ "c.scrutinyexcludecheckdv = ? "
					+ " where c.defaultbusinessunit_id in "
					+ "       (select bu.businessunit_id from businessunit bu where bu.plant_id = ?) ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, customerExcludeScrutiny?1:0);
			stmt.setInt(2, customerExcludeScrutiny?1:0);
			stmt.setLong(3, plantID);
			
			stmt.executeUpdate();
			
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(rs, stmt);
		}
	}

	private void updatePLPCNotChargeOutstandingLoans(Transaction trans, long customerID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		try	{
			/*
			 * Sets the "not charge outstanding loans" flag on all PLPC records of the customer.
			 */
			stmt = con.prepareStatement(
					" UPDATE PRODUCTLISTPERCUSTOMER PLPC "+
					" SET PLPC.NOTCHARGEOUTSTANDINGLOANS = ?, PLPC.SYSTEMUSER_ID = ?, PLPC.TIMESTAMP = ? "+
					" WHERE PLPC.CUSTOMER_ID = ? ");			
			stmt.setString(1,"Y");
			stmt.setLong(2,trans.getSysUserID());
			stmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));			
			stmt.setLong(4,customerID);			
			stmt.executeUpdate();
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(stmt);
		}		
	}

	


	@Override
	public boolean getCustomerReturnCleanPerPLPC(Transaction trans, long plpcID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try	{
			
			String sqlStatement = "SELECT C.CLEANRETURNFREEOFCHARGE "
					+ "FROM CUSTOMER C, PRODUCTLISTPERCUSTOMER PLPC "
					+ "WHERE C.CUSTOMER_ID = PLPC.CUSTOMER_ID "
					+ "AND PLPC.PRODUCTLISTPERCUSTOMER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				// false when no PLPC row matches, when the value is anything but "Y", or when the
				// query fails.
				result = "Y".equals(rs.getString(1));
			}
			
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(rs, stmt);
		}
		
		return result;
	}

    @Override
    public ArrayList<Customer> getAllActiveCustomersProcessedByBUHavingDVAndNotHavingRSID(
            Transaction trans, Date deliveryDate, long plantID, long businessUnitID, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber) throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Customer> al = null;

        try {
            Connection con = trans.getConnection();
            // Inside the second EXISTS the alias D means DEPARTMENT. The D.CODE filters appended
            // below sit outside it and so refer to DEPOT.
            String sqlStatement = new StringBuilder("select c.customer_id, ").append(getTableFields(true))
                    .append("FROM ROUTECONTROL RC, ROUTE R LEFT OUTER JOIN DEPOT D ON D.DEPOT_ID = R.DEPOT_ID, STOP S, CUSTOMER C, CUSTOMER MA ")
                    .append(" WHERE RC.ROUTE_ID = R.ROUTE_ID ")
                    .append("   AND R.DRIVINGDAY_ID = ? ")
                    .append("   AND MA.CUSTOMER_ID = C.CUSTOMER_ID ")
                    .append("   AND RC.DRIVINGDATE = ? ")
                    .append("   AND S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID ")
                    .append("   AND S.CUSTOMER_LINK_ID = C.CUSTOMER_ID ")
                    .append("   AND EXISTS (SELECT 1 ")
                    .append("          FROM CUSTOMERACTIVITIES\n")
                    .append("         WHERE CUSTOMERACTIVITIES.CUSTOMER_ID = C.CUSTOMER_ID ")
                    .append("           AND CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) ")
                    .append("   AND C.ACTIVE = 'Y' ")
                    .append("   AND EXISTS (SELECT 1 ")
                    .append("          FROM DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DP, DEPARTMENT D ")
                    .append("         WHERE DV.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID ")
                    .append("           AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID ")
                    .append("           AND D.CUSTOMER_ID = C.CUSTOMER_ID ")
                    .append("           AND DV.DELIVERYDATE <= ?  AND DV.PROCESSED = ?) ")
                    .append("   AND S.STATUS NOT IN (?, ?) ")
                    .append("   AND NVL (S.ROUTESTOP_ID, 0) = 0 ")
                    .toString();

            // Equal min and max depot codes select one depot, limited to a route-number range.
            // Different codes select a depot-code range, and the route numbers are ignored. With
            // no depot code, a route number other than -1 limits to routes without a depot.
            // Otherwise no extra filter is added.
            if (minDepotCode != null) {
                if (minDepotCode.equals(maxDepotCode)) {
                    sqlStatement += " and D.CODE = ? and R.ROUTENUMBER >= ? and R.ROUTENUMBER <= ?";
                } else {
                    sqlStatement += " and D.CODE >= ? and D.CODE <= ?";
                }
            } else if (minRouteNumber != -1) {
                sqlStatement += " and nvl(R.DEPOT_ID, 0) = 0 and R.ROUTENUMBER >= ? and R.ROUTENUMBER <= ?";
            }

            stmt = con.prepareStatement(sqlStatement);

            // Values must be bound in the same order as the placeholders, including the optional
            // ones appended above.
            int index = 1;
            stmt.setInt(index++, ABSUtil.getABSDayOfWeek(deliveryDate));
            // The delivery date is bound twice: here as the exact driving date, and below as an
            // upper bound, so earlier unprocessed delivery variations still qualify.
            stmt.setDate(index++, deliveryDate);
            stmt.setLong(index++, businessUnitID);
            stmt.setDate(index++, deliveryDate);
            stmt.setString(index++, "N");
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);

            if (minDepotCode != null) {
                if (minDepotCode.equals(maxDepotCode)) {
                    stmt.setString(index++, minDepotCode);
                    stmt.setInt(index++, minRouteNumber);
                    stmt.setInt(index++, maxRouteNumber);
                } else {
                    stmt.setString(index++, minDepotCode);
                    stmt.setString(index++, maxDepotCode);
                }
            } else if (minRouteNumber != -1) {
                stmt.setInt(index++, minRouteNumber);
                stmt.setInt(index++, maxRouteNumber);
            }

            rs = stmt.executeQuery();
            // The fetch size only sets the initial capacity; the list grows as rows are added.
            al = new ArrayList<Customer>(rs.getFetchSize());

            while (rs.next()) {
                Customer cust = new Customer(rs.getLong(1));
                // Column 1 is the customer ID, so the fields from getTableFields(true) are read
                // starting at column 2.
                readDataIntoObject(rs, cust, 2, true);
                al.add(cust);
            }

        } catch (Exception e) {
            // If the handler returns instead of throwing, the method returns al. That is null when
            // the failure came before the query ran, otherwise the rows read so far.
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public Customer getCustomerDetailsForUniqueItem(Transaction trans, long id) throws ServerArchipelException {
        // Defaults to the full load, which also fetches the customer's variable services.
        return getCustomerDetailsForUniqueItem(trans, id, false);
    }

    /**
     * Binding order must follow placeholder order: six values, the same customer and web user pair
     * repeated for the outer filter, the department subquery and the NOT EXISTS branch.
     */
    public Customer getCustomerDetailsForUniqueItem(Transaction trans, long id, boolean fromContract) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT  C.GARMENTBATCHSORTING, C.CUSTOMERNUMBER, C.NAME"
                    + "   FROM CUSTOMER C "
                    + " WHERE CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);

            rs = stmt.executeQuery();

            // This exception is caught below and passed to the handler, so the method returns null
            // if the handler does not rethrow.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            Customer cust = null;
            // From a contract only the ID, batch sorting, number and name are set; variable
            // services are not loaded.
            if (!fromContract) {
                cust = getCustomerVariableServices(trans, id);
            } else {
                cust = new Customer(id);
            }
            // set garment batch sorting, customer number and name
            cust.setGarmentBatchSorting(rs.getInt(1));
            cust.setNumber(rs.getLong(2));
            cust.setName(rs.getString(3));
            return cust;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public void loadCustomerGrades(Transaction trans, Customer customer) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Left outer joins keep the customer row even when some or all grades are unset, so a
            // null grade shows up as a null ID, not a missing row.
            String sqlStatement = "select \n"
                    + "c.qualitygrade_id, qg.code, qg.priority ,\n"
                    + "c.firstdaysgrade_id, fday.code, fday.priority,\n"
                    + "c.firstissuegrade_id, fissue.code, fissue.priority\n\n"
                    + "from customer c \n\n"
                    + "left outer join qualitygrade qg on qg.qualitygrade_id=c.qualitygrade_id\n\n"
                    + "left outer join qualitygrade fday on fday.qualitygrade_id=c.firstdaysgrade_id\n\n"
                    + "left outer join qualitygrade fissue on fissue.qualitygrade_id=c.firstissuegrade_id\n\n"
                    + "where c.customer_ID=? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer.getID());

            rs = stmt.executeQuery();
            int index = 1;

            // With no customer row, the grades already on the object are left unchanged.
            if (rs.next()) {

                // quality grade
                long id1 = rs.getLong(index++);
                // wasNull reports on the most recent getter, so it must directly follow the
                // getLong for the ID.
                if (rs.wasNull()) {
                    customer.setQualityGrade(null);
                    index++;
                    index++;
                } else {
                    customer.setQualityGrade(new QualityGrade(id1));
                    customer.getQualityGrade().setCode(rs.getString(index++));
                    customer.getQualityGrade().setPriority(rs.getInt(index++));
                }

                // first days grade
                long id2 = rs.getLong(index++);
                if (rs.wasNull()) {
                    customer.setFirstDaysGrade(null);
                    index++;
                    index++;
                } else {
                    customer.setFirstDaysGrade(new QualityGrade(id2));
                    customer.getFirstDaysGrade().setCode(rs.getString(index++));
                    customer.getFirstDaysGrade().setPriority(rs.getInt(index++));
                }

                // first issue grade
                long id3 = rs.getLong(index++);
                if (rs.wasNull()) {
                    customer.setFirstIssueGrade(null);
                    index++;
                    index++;
                } else {
                    customer.setFirstIssueGrade(new QualityGrade(id3));
                    customer.getFirstIssueGrade().setCode(rs.getString(index++));
                    customer.getFirstIssueGrade().setPriority(rs.getInt(index++));
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public LACustomerDTO loadLACustomer(Transaction trans, LACustomerDTO customer) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Read before the try, so a failure here is not passed to this method's handler.
        boolean hasShipmentCheckScanModule = AppServer.getInstance().hasModule("SHIPMENTCHECKSCAN");

        try {
            // The inner joins to address, business unit, country and the RECORDONSITEINVENTORY
            // system setting of the default business unit's plant mean a customer missing any of
            // these yields no row, and the method returns null.
            String sqlStatement
                    = "select c.customer_id,\n"
                    + "       c.name,\n"
                    + "       c.customernumber,\n"
                    + "       a.street,\n"
                    + "       a.street2,\n"
                    + "       a.zipcode,\n"
                    + "       a.city,\n"
                    + "       a.state,\n"
                    + "       co.code,\n"
                    + "       co.description,\n"
                    + "       case when s.value = 'Y'   \n"
                    + "         then \n"
                    + "           case when (select count(1)\n"
                    + "           from productlistpercustomer p\n"
                    + "          where p.customer_id=c.customer_id\n"
                    + "            and p.dateactive <= trunc(sysdate)\n"
                    + "            and p.dateinactive >= trunc(sysdate)\n"
                    + "            and p.onsiteinventorycount='Y') > 0\n"
                    + "          then 'Y'\n"
                    + "      else 'N'\n"
                    + "         end\n"
                    + "         else 'N'\n"
                    + "       end inventoryYN,\n"
                    + "       case when (select count(1) \n"
                    + "         from stockcountschedule sc \n"
                    + "        where sc.customer_id=c.customer_id \n"
                    + "          and sc.replenishmenttype=0) > 0\n"
                    + "         then 'Y'\n"
                    + "         else 'N'\n"
                    + "       end stockcountYN,\n"
                    + "       nvl(ci.orderbydatewebportal,'N') orderbydateYN,\n"
                    + "       case when c.allocationmethod > 0 then 'Y' else 'N' end ReallocationYN,\n"
                    + "       nvl(ci.orderlinen,'N') OrderLinenYN,\n"
                    + "       nvl(ci.ordergarments,'N') OrderGarmentsYN,\n"
                    + "       nvl(ci.ordersalesitems,'N') OrderSalesItemsYN, \n"
                    + "       c.importoccupancyhht RecordOccupancyYN, \n"
                    + "       c.allownegativestockcount AllowNegStockCountYN, \n"
                    + "       c.SENDTOLAUNDRYSCAN sendtolaundryscanYN, \n"
                    + "       c.RECEIVEFROMLAUNDRYSCAN receivefromlaundryscanYN \n"
                    + "  from customer c \n"
                    + "       left outer join customerinternetoptions ci on (ci.customer_id = c.customer_id),\n"
                    + "       address a, \n"
                    + "       businessunit b,\n"
                    + "       systemsetting s,\n"
                    + "       country co\n"
                    + " where c.customer_id = ?\n"
                    + "   and a.address_id = c.visitaddress_id\n"
                    + "   and b.businessunit_id = c.defaultbusinessunit_id\n"
                    + "   and s.plant_id = b.plant_id\n"
                    + "   and c.country_id = co.country_id\n"
                    + "   and s.name = 'RECORDONSITEINVENTORY'";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer.getCustomerID());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            // Column 1 repeats the customer ID already held by the DTO, so reading starts at
            // column 2. The getter calls must keep the select-list order.
            int index = 2;
            customer.setCustomerName(rs.getString(index++));
            customer.setCustomerNumber(rs.getLong(index++));

            String street1 = rs.getString(index++);
            String street2 = rs.getString(index++);
            String zipCode = rs.getString(index++);
            String city = rs.getString(index++);
            String state = rs.getString(index++);
            String countryCode = rs.getString(index++);
            String countryDescription = rs.getString(index++);

            Address address = new Address();
            address.setStreet(street1);
            address.setStreet2(street2);
            address.setZipCode(zipCode);
            address.setCity(city);
            address.setState(state);
            boolean displayStreet = true;
            // A failure reading the setting is handled, and the street2 display then defaults to
            // true.
            try {
                displayStreet = AppServer.getBooleanSettingValue("DISPLAYSTREET2");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
            customer.setCustomerAddressString(address.getAddressFormatedByCountryCode(countryCode, countryDescription, displayStreet));

            customer.setInventoryYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setStockCountYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setOrderByDateYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setReallocationYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setOrderLinenYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setOrderGarmentsYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setOrderSalesYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setRecordOccupancyYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setAllowNegStockCountYN("Y".equalsIgnoreCase(rs.getString(index++)));
            // Both laundry-scan flags are forced to false unless the SHIPMENTCHECKSCAN module is
            // present, whatever the customer row says.
            customer.setSendToLaundryScanYN("Y".equalsIgnoreCase(rs.getString(index++)) && hasShipmentCheckScanModule);
            customer.setReceiveFromLaundryScanYN("Y".equalsIgnoreCase(rs.getString(index++)) && hasShipmentCheckScanModule);

            return customer;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    public GACustomerDTO loadGACustomer(Transaction trans, GACustomerDTO customer) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Same joins as loadLACustomer, so a missing address, business unit, country or plant
            // setting gives null. The select list is shorter, so only four flags follow the
            // address columns.
            String sqlStatement
                    = "select c.customer_id,\n"
                    + "       c.name,\n"
                    + "       c.customernumber,\n"
                    + "       a.street,\n"
                    + "       a.street2,\n"
                    + "       a.zipcode,\n"
                    + "       a.city,\n"
                    + "       a.state,\n"
                    + "       co.code,\n"
                    + "       co.description,\n"
                    + "       case when s.value = 'Y'   \n"
                    + "         then \n"
                    + "           case when (select count(1)\n"
                    + "           from productlistpercustomer p\n"
                    + "          where p.customer_id=c.customer_id\n"
                    + "            and p.dateactive <= trunc(sysdate)\n"
                    + "            and p.dateinactive >= trunc(sysdate)\n"
                    + "            and p.onsiteinventorycount='Y') > 0\n"
                    + "          then 'Y'\n"
                    + "      else 'N'\n"
                    + "         end\n"
                    + "         else 'N'\n"
                    + "       end inventoryYN,\n"
                    + "       nvl(ci.orderlinen,'N') OrderLinenYN,\n"
                    + "       nvl(ci.ordergarments,'N') OrderGarmentsYN,\n"
                    + "       nvl(ci.ordersalesitems,'N') OrderSalesItemsYN\n"
                    + "  from customer c \n"
                    + "       left outer join customerinternetoptions ci on (ci.customer_id = c.customer_id),\n"
                    + "       address a, \n"
                    + "       businessunit b,\n"
                    + "       systemsetting s,\n"
                    + "       country co\n"
                    + " where c.customer_id = ?\n"
                    + "   and a.address_id = c.visitaddress_id\n"
                    + "   and b.businessunit_id = c.defaultbusinessunit_id\n"
                    + "   and s.plant_id = b.plant_id\n"
                    + "   and c.country_id = co.country_id\n"
                    + "   and s.name = 'RECORDONSITEINVENTORY'";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer.getCustomerID());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            // Column 1 is the customer ID already set on the DTO.
            int index = 2;
            customer.setCustomerName(rs.getString(index++));
            customer.setCustomerNumber(rs.getLong(index++));

            String street1 = rs.getString(index++);
            String street2 = rs.getString(index++);
            String zipCode = rs.getString(index++);
            String city = rs.getString(index++);
            String state = rs.getString(index++);
            String countryCode = rs.getString(index++);
            String countryDescription = rs.getString(index++);

            Address address = new Address();
            address.setStreet(street1);
            address.setStreet2(street2);
            address.setZipCode(zipCode);
            address.setCity(city);
            address.setState(state);
            boolean displayStreet = true;
            try {
                displayStreet = AppServer.getBooleanSettingValue("DISPLAYSTREET2");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
            customer.setCustomerAddressString(address.getAddressFormatedByCountryCode(countryCode, countryDescription, displayStreet));

            customer.setInventoryYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setOrderLinenYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setOrderGarmentsYN("Y".equalsIgnoreCase(rs.getString(index++)));
            customer.setOrderSalesYN("Y".equalsIgnoreCase(rs.getString(index++)));

            return customer;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public long getTimeZoneHrsDiff(Transaction trans, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long timestampDiff = 0;

        try {
            // nvl and the else branch both yield 0: a plant without a value and a customer with no
            // matching row give no offset.
            String sqlStatement
                    = "select nvl(p.timezonehrsdiff, 0)\n"
                    + "  from plant p, businessunit b, customer c\n"
                    + " where p.plant_id = b.plant_id\n"
                    + "   and b.businessunit_id = c.defaultbusinessunit_id\n"
                    + "   and c.customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                timestampDiff = rs.getLong(1);
            } else {
                timestampDiff = 0;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return timestampDiff;
    }

    @Override
    public ArrayList<Customer> loadCustomersForMoveWearerEmployment(Transaction trans, long customerID, long webUserID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtLoadCustomers = null;
        ResultSet rs = null;
        // The cut-off comes from the application server clock, not the database clock. trunc keeps
        // customers whose inactive date is later than the start of that day.
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        // The customer is excluded from the result on both the customer and the web-user-customer
        // side; both placeholders get the same ID.
        String query = "select c.customer_id, c.customernumber, c.name from customer c, \n"
                + "webusercustomer wuc, customerinternetoptions cio\n"
                + "where c.customer_id = wuc.customer_id\n"
                + "and c.customer_id = cio.customer_id\n"
                + "and c.dateinactive > trunc( ? )\n"
                + "and c.customer_id != ?\n"
                + "and wuc.webuser_id = ?\n"
                + "and wuc.customer_id != ?\n"
                + "and exists (select 1 from customerdeliveryday cdd where cdd.customer_id = c.customer_id and cdd.typeofmerchadise = ?) "
                + "and cio.garmentsWebPortal= ? ";

        try {
            stmtLoadCustomers = con.prepareStatement(query);
            stmtLoadCustomers.setTimestamp(1, sysDate);
            stmtLoadCustomers.setLong(2, customerID);
            stmtLoadCustomers.setLong(3, webUserID);
            stmtLoadCustomers.setLong(4, customerID);
            stmtLoadCustomers.setLong(5, 2L);
            stmtLoadCustomers.setString(6, "Y");

            rs = stmtLoadCustomers.executeQuery();

            ArrayList<Customer> customersForMoveWearerEmployment = new ArrayList<Customer>();
            while (rs.next()) {
                int idx = 1;
                Customer customer = new Customer(rs.getLong(idx++));
                customer.setNumber(rs.getLong(idx++));
                customer.setName(rs.getString(idx++));
                customersForMoveWearerEmployment.add(customer);
            }
            // No matching customers gives an empty list. null is returned only when the handler
            // does not rethrow.
            return customersForMoveWearerEmployment;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Result set and statement are closed separately here, and a close failure is passed
            // to the handler rather than replacing the method's outcome.
            try {
                DbUtils.close(rs);
                if (stmtLoadCustomers != null) {
                    stmtLoadCustomers.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return null;
    }

    @Override
    public int countMoveToCostCentersForCustomerWebUserCount(Transaction trans, long customerID, long webUserID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int costCenterCount = 0;

        try {
            // A web user with department rows for this customer only counts cost centers of those
            // departments. A user with none counts every cost center of the customer's active
            // departments.
            String sqlStatement
                    = "select count(distinct cc.costcenter_id)\n"
                    + "from webusercustomer wcu, costcenter cc, distributionpoint dp, department dpt \n"
                    + "where cc.customer_id = wcu.customer_id \n"
                    + "and dp.costcenter_id = cc.costcenter_id\n"
                    + "and dpt.department_id = dp.department_id\n"
                    + "and dpt.active = 'Y'\n"
                    + "and wcu.customer_id = ?\n"
                    + "and wcu.webuser_id = ?\n"
                    + "and ((dp.department_id in (select wd.department_id\n"
                    + "                             from webusercustomer wc, webuserdepartment wd\n"
                    + "                            where wd.webusercustomer_id = wc.webusercustomer_id\n"
                    + "                              and wc.customer_id = ?\n"
                    + "                              and wc.webuser_id = ?))\n"
                    + " or  (not exists (select 1\n"
                    + "                    from webusercustomer wc, webuserdepartment wd\n"
                    + "                   where wd.webusercustomer_id = wc.webusercustomer_id\n"
                    + "                     and wc.customer_id = ?\n"
                    + "                     and wc.webuser_id = ?)))\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, webUserID);
            stmt.setLong(3, customerID);
            stmt.setLong(4, webUserID);
            stmt.setLong(5, customerID);
            stmt.setLong(6, webUserID);
            rs = stmt.executeQuery();

            // Without a row the count stays 0.
            if (rs.next()) {
                costCenterCount = rs.getInt(1);
            }
            return costCenterCount;
        } catch (Exception e) {
            // A failure is reported and counted as zero cost centers. The finally block still
            // closes the resources.
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

		
    /**
     * Checks if the given common customer is related
     * 
     * @param trans contains the database connection
     * @param commonCustomerID identifies the common customer
     *
     * @return true if related otherwise false
     * 
     * @throws ServerArchipelException thrown in case of an error
     */
    @Override
    public boolean isRelatedCommonCustomer (Transaction trans, long commonCustomerID) throws ServerArchipelException
    {
        Connection con = trans.getConnection() ;                
        PreparedStatement stmt = null;
        ResultSet rs = null ;
        
        String sqlStatement = null ;
        
        try
        {
            // CUSTOMERRELATED = 1 is the flag being tested. A customer that exists but has any
            // other value gives false.
            sqlStatement =                 "SELECT C.CUSTOMER_ID " +
                                         "FROM CUSTOMER C " +
                                         "WHERE C.CUSTOMER_ID = ? " +
                                                "      AND C.CUSTOMERRELATED = ? ";
                
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, commonCustomerID);
            stmt.setInt(2, 1);
            
            rs = stmt.executeQuery();
            
            if (rs.next())
            {
                return true;
            }
            else
            {
                return false;
            }                        
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Haalt bonuspaidto, debtor, masteraccount en bonuscustomer_id van een klant op
     * 
     * @param trans contains the database connection
     * @param customerID identifies the Customer
     *
     * @return ArrayList met bonuspaidto en de id's van de debtor, masteraccount en bonuscustomer
     * van de desbetreffende klant. Indien de klant niet gevonden wordt, wordt een lege lijst
     * terug gegeven    
     * 
     * @throws ServerArchipelException thrown in case of an error
     */    
    @SuppressWarnings("unchecked")
    public ArrayList getDebtorMAAndBonusCustomer (Transaction trans, long customerID) throws ServerArchipelException
    {
        Connection con = trans.getConnection() ;
        PreparedStatement stmt = null ;
        ResultSet rs = null ;        
        // The list stays empty if no customer row matches. It also stays empty if the query fails
        // and ExceptionHandlerServer.handle returns instead of throwing.
        ArrayList debtMABns = new ArrayList() ;
        
        try
        {
            String sqlStatement = "select c.bonuspaidto, c.debtor_id, c.masteraccount_id, c.bonuscustomer_id\n" +
                                  "  from customer c\n" +
                                  " where c.customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            
            rs = stmt.executeQuery();
            
            int bonuspaidto = 0;
            long debtID = -1, maID = -1, bnsID = -1 ;
            
            if (rs.next())
            {
                bonuspaidto = rs.getInt(1);
                debtID = rs.getLong(2);
                maID = rs.getLong(3);
                bnsID = rs.getLong(4);
                
                // Positional contract for callers: index 0 is bonuspaidto (Integer), then
                // debtor_id, masteraccount_id and bonuscustomer_id (Long). A NULL id column comes
                // back as 0 from getLong, not as the -1 initial value.
                debtMABns.add(bonuspaidto);
                debtMABns.add(debtID);
                debtMABns.add(maID);
                debtMABns.add(bnsID);                
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        
        return debtMABns;        
    }

    
    @Override
    public void updateCustomerEdiValues(Transaction trans, long ediinfo_id, boolean ident1, boolean ident2, boolean ident3, boolean ident4)
    throws ServerArchipelException
    {
        Connection con = trans.getConnection();        
        PreparedStatement stmt = null;
        String sqlStatement = null;
        String setString = "";
        
        try
        {
            
            // The SET clause is built in the fixed order edivalue1..4, and the bind loop below
            // must follow that same order. Example: with ident2 and ident4 true, the clause is "
            // set c.edivalue2 = ? , c.edivalue4 = ? ", those two take indexes 1 and 2, and
            // ediinfo_id takes index 3.
            if (ident1)
            {
                setString = " set c.edivalue1 = ? ";
            }
            
            if (ident2)
            {
                
                // An empty setString means no column has been added yet, so this column opens the
                // clause with "set". Otherwise it is appended after a comma.
                if (setString.equals(""))
                {
                    setString = " set c.edivalue2 = ? ";
                }
                else
                {
                    setString = setString + ", c.edivalue2 = ? ";
                }
                
            }
            
            if (ident3)
            {
                
                if (setString.equals(""))
                {
                    setString = " set c.edivalue3 = ? ";
                }
                else
                {
                    setString = setString + ", c.edivalue3 = ? ";
                }
                
            }
            
            if (ident4)
            {
                
                if (setString.equals(""))
                {
                    setString = " set c.edivalue4 = ? ";
                }
                else
                {
                    setString = setString + ", c.edivalue4 = ? ";
                }
                
            }            
            
            // Every customer row that shares this ediinfo_id is updated, not just one customer.
            sqlStatement =     "update customer c " + setString +
                               " where c.ediinfo_id = ? ";
                
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            
            // Placeholders are bound in the same ident order used to build the SQL, so each value
            // lands on the matching edivalue column.
            if (ident1)
            {
                stmt.setString(index++, "");
            }
            
            if (ident2)
            {
                stmt.setString(index++, "");
            }
            
            if (ident3)
            {
                stmt.setString(index++, "");                
            }
            
            if (ident4)
            {                
                stmt.setString(index++, "");
            }            
            
            // ediinfo_id is always the last placeholder, after however many SET columns were
            // added.
            stmt.setLong(index++, ediinfo_id);

            stmt.execute();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }        
    }

    @Override
    public void updateCustomerForReplacedPerson(Transaction trans, long contactPersonID, long replaceContactPersonID)
    throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        
        try
        {            
            DbUtils.close(stmt);
            // Three tables are repointed from contactPersonID to replaceContactPersonID, each with
            // its own statement on the same connection. They commit or roll back together only
            // through the caller's transaction.
            sqlStatement =     "update customer c\n" +
                               "   set c.consignmentcontactperson_id = ?\n" +
                               " where c.consignmentcontactperson_id = ?";
                
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, replaceContactPersonID);
            stmt.setLong(2, contactPersonID);

            stmt.executeUpdate();
            // Each statement is closed before stmt is reassigned. The finally block can only close
            // the last one, so skipping this would leave the earlier statements open.
            DbUtils.close(stmt);
                
            sqlStatement =     "update customerediinfo c\n" +
                               "   set c.edicontactperson_id = ?\n" +
                               " where c.edicontactperson_id = ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, replaceContactPersonID);
            stmt.setLong(2, contactPersonID);

            stmt.executeUpdate();
            DbUtils.close(stmt);

            sqlStatement =     "update customersurveytype c\n" +
                               "   set c.contactperson_id = ?\n" +
                               " where c.contactperson_id = ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, replaceContactPersonID);
            stmt.setLong(2, contactPersonID);

            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Retrieves the customernumber for a given Customer_ID
     * @param trans
     * @param customerID
     *
     * @return the customer number, or -1 if not found
     */
    @Override
    public long getCustomerNumberById(Transaction trans, long customerID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        // -1 is returned when no row matches. A row whose customernumber is NULL yields 0, because
        // getLong maps SQL NULL to 0.
        long customerNumber = -1;

        try
        {
            sqlStatement = "select c.customernumber "
                    + "from customer c "
                    + "where c.customer_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            if (rs.next())
            {
                customerNumber = rs.getLong(1);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return customerNumber;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return customerNumber;

    }

    
    /**
     * Zet alle klanten waarvan de Default Business Units plant en 'Default-Invoice Business Unit
     * plant horen aan de gegeven subcontractor waarde
     *
     * @param trans
     * @param subcontractorValue
     * @param plantID
     *
     * @throws ServerArchipelException
     */
    public void updateCustomerSubContractor(Transaction trans, int subcontractorValue, long plantID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        String setString = "";

        try
        {
            // plantID is bound twice, once per subquery. A customer is updated only if both its
            // default and its default-invoice business unit belong to that plant.
            sqlStatement = "update customer c "
                    + "   set c.subcontractor = ?, c.timestamp = ?, c.systemuser_id = ? "
                    + " where c.defaultbusinessunit_id in "
                    + "       (select bu.businessunit_id from businessunit bu where bu.plant_id = ?) "
                    + "   and c.defaultinvoicebusinessunit_id in "
                    + "       (select bu.businessunit_id from businessunit bu where bu.plant_id = ?)";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setInt(index++, subcontractorValue);
            // The timestamp comes from the application server clock, not the database clock, and
            // it records the transaction's system user.
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, trans.getSysUserID());
            stmt.setLong(index++, plantID);
            stmt.setLong(index++, plantID);

            stmt.execute();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Laadt de encrypted id's van de klant en van zijn debtor, masteraccount en common customer
     *
     * @param trans
     * @param customer
     *
     * @throws ServerArchipelException
     */
    public void loadEncryptedIds(Transaction trans, Customer customer) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            // Each scalar subselect yields NULL when the referenced id is NULL or matches no
            // customer. In that case the related object receives a null encrypted id.
            String sqlStatement = " select c.encryptedid, "+
					"\t\t\t\t(select dp.encryptedid from customer dp where dp.customer_id = c.debtor_id), "+
					"\t\t\t\t(select ma.encryptedid from customer ma where ma.customer_id = c.masteraccount_id), "+
					"\t\t\t\t(select cc.encryptedid from customer cc where cc.customer_id = c.commoncustomer_id) "+
					" from customer c "+
					" where c.customer_id = ? ";
			
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer.getID());

            rs = stmt.executeQuery();

            if (rs.next())
            {
				customer.setEncryptedId(rs.getString(1));
				// Encrypted ids are set only on related objects already attached to the customer.
				// Nothing is loaded or created here.
				if ( customer.getDebtor() != null)
				{
					customer.getDebtor().setEncryptedId(rs.getString(2));
				}
				
				if ( customer.getMasterAccount() != null)
				{
					customer.getMasterAccount().setEncryptedId(rs.getString(3));
				}
				
				if ( customer.getCommonCustomer() != null)
				{
					customer.getCommonCustomer().setEncryptedId(rs.getString(4));
				}
				
            }
            else
			{
				// This exception is thrown inside the try, so the catch below passes it to
				// ExceptionHandlerServer rather than straight to the caller.
				throw new ExhaustedResultSetException ( this.getResourceBundle().getString( "No_data_found" ) ) ;
			}
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    private boolean hasFlexFields()
    {
        boolean hasFlexFields = false;
        try
        {
            // Any failure while checking the module is treated as the module being absent, and
            // nothing is logged.
            hasFlexFields = AppServer.getInstance().hasModule( "FLEXFIELDS" );
        }
        catch ( Exception ex )
        {
            hasFlexFields = false;
        }
        return hasFlexFields;
    }

    /**
     * Retrieves a customer based on a delivery point.
     *
     * @param trans contains database connection
     * @param deliveryPointID identifies the used delivery point
     * 
     * @return retrieved data in case found otherwise null
     * 
     * @throws ServerArchipelException thrown in case of an error
     */
    @Override
    public Customer getCustomerForDeliveryPoint (Transaction trans, long deliveryPointID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // null is returned if the delivery point does not exist or its customer row is missing,
        // because the join drops such rows.
        Customer cust = null;
        
        try
        {
            String sqlStatement = "SELECT C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME "+
                                    " FROM DELIVERYPOINT DP, CUSTOMER C "+
                                    " WHERE DP.CUSTOMER_ID = C.CUSTOMER_ID "+
                                    " AND DP.DELIVERYPOINT_ID = ? ";
            
            stmt = con.prepareStatement( sqlStatement );
                stmt.setLong( 1, deliveryPointID );
                    rs = stmt.executeQuery();
                    if ( rs.next() )
                    {
                        // The column order in the SELECT must match these reads: id, number, name.
                        int idx = 1;
                        cust = new Customer( rs.getLong( idx++) );
                        cust.setNumber(rs.getLong( idx++ ));
                        cust.setName( rs.getString( idx++ ) );
                    }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return cust;
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
        
        return cust;
    }

    @Override
    public boolean existsCustomerWithAddress (Transaction trans, long prevAddressID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            String sqlStatement = "select c.customer_id\n" +
                                  "  from customer c\n" +
                                  " where c.invoiceaddress_id = ?\n" +
                                  "    or c.mailaddress_id = ?\n" +
                                  "    or c.visitaddress_id = ?\n";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            // The same address id fills all three placeholders. The result is true if any customer
            // uses it as invoice, mail or visit address.
            stmt.setLong(index++, prevAddressID);
            stmt.setLong(index++, prevAddressID);
            stmt.setLong(index++, prevAddressID);

            rs = stmt.executeQuery();

            return rs.next();
        }
        catch (SQLException sqlException)
        {
            ExceptionHandlerServer.handle(sqlException);
            return false;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    private boolean hasDownPayments()
    {
        try
        {
            return obvatia.bl.session.AppServer.getInstance().hasModule(
                                         "DOWNPAYMENTS" );
        }
        catch (Exception e)
        {
            // Unlike hasFlexFields, a failure here is logged before falling back to false.
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            return false;
        }
    }

    
    /**
     * Retrieves the language code for a customer.
     *
     * @param trans contains the database connection
     * @param customerID identifies the customer
     *
     * @return language code
     *
     */
     @Override    
    public String getCustomerLanguageCode (Transaction trans, long customerID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt= null;
        ResultSet rs = null ;
        
        String sqlStatement  = null ;
        // The result is null if the customer is missing, or if its language_id has no row in
        // LANGUAGES, because of the inner join.
        String languageCode = null;
        
        try
        {
                sqlStatement = "select l.code from customer c, languages l \n"+
                               "where c.language_id = l.language_id \n"+
                               "and c.customer_id = ? \n";
                
                stmt = con.prepareStatement(sqlStatement);
                
                stmt.setLong(1, customerID);
                rs = stmt.executeQuery();
                
                if ( rs.next() )
                {
                    languageCode = rs.getString(1);
                }             
                             
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
		// Resources are closed by hand here, and a failure while closing also goes to
		// ExceptionHandlerServer.
		try
		{
                    if (rs != null)
			rs.close();
                    if (stmt != null)
			stmt.close();
                }
		catch(Exception e)
		{
                    ExceptionHandlerServer.handle(e);
                }
        }
        
        return languageCode;
    }

    
     /**
     * Laadt de returngarments en returnlinen waarden van de klant
     *
     * @param trans bevat de database connectie
     * @param c de klant waarin de waarden worden opgeslagen
     * @exception ServerArchipelException Er is een fout opgetreden
     */
     @Override
    public void loadCustReturnGarmentAndLinen( Transaction trans, Customer c) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt= null;
        ResultSet rs = null ;
        
        String sqlStatement  = null ;
        String languageCode = null;
        
        try
        {
            sqlStatement =     "SELECT c.returngarments, c.returnlinen "+
                               "FROM customer c " +
                               "WHERE c.customer_id = ?";                            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, c.getID());
            rs = stmt.executeQuery();
            
            // If no customer row matches, the customer object keeps its previous values. NULL
            // columns are set as 0 by getInt.
            if ( rs.next() )
            {
                c.setReturnGarments(rs.getInt(1));
                c.setReturnLinen(rs.getInt(2));
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    public List<DTONumber> findAllCustomersForProcessBuffer(Transaction trans, long plantID)
    throws ServerArchipelException
    {
        // DISTINCT collapses the many buffer rows that can point to one customer. The display name
        // is built as "name (customernumber)", for example "Name (1234)".
        String sql = " SELECT DISTINCT c.customer_id, \n" +
                     "          c.name || ' (' || c.customernumber || ')' name \n" +
                     "     FROM uniqueitembufferinfo ubi, customer c \n" +
                     "    WHERE ubi.plant_id = ? \n" +
                     "      AND c.customer_id = ubi.relatedcustomer_link_id";
    
        List<DTONumber> customers = new ArrayList<DTONumber>();
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plantID);

            rs = stmt.executeQuery();

            // Each element carries the customer id and the display name. An empty list means no
            // buffered items for the plant.
            while (rs.next())
            {
                DTONumber customer = new DTONumber(rs.getLong( 1 ));
                customer.setName(rs.getString(2));
                customers.add(customer);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return customers;    
    }

    
    public List<DTONumber> findCustomersForProcessBufferWithFilterOnProductGroup(Transaction trans, long plantID, long productGroupID)
    throws ServerArchipelException
    {
        // Joins product only to filter on its productgroup_id. The name and the distinct rule are
        // the same as findAllCustomersForProcessBuffer.
        String sql = " select distinct c.customer_id, \n" +
                     "                c.name || ' (' || c.customernumber || ')' name \n" +
                     "  from uniqueitembufferinfo ubi, product p, customer c \n" +
                     " where ubi.plant_id = ? \n" +
                     "   and p.product_id = ubi.product_link_id \n" +
                     "   and p.productgroup_id = ? \n" +
                     "   and c.customer_id = ubi.relatedcustomer_link_id";
    
        List<DTONumber> customers = new ArrayList<DTONumber>();
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plantID);
            stmt.setLong(2, productGroupID);

            rs = stmt.executeQuery();

            while (rs.next())
            {
                DTONumber customer = new DTONumber(rs.getLong( 1 ));
                customer.setName(rs.getString(2));
                customers.add(customer);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return customers;    
    }

    public List<DTONumber> findCustomersForProcessBufferWithFilterOnProduct(Transaction trans, long plantID, long productID)
    throws ServerArchipelException
    {
        // Filters on the buffered item's own product link, so the product table is not needed
        // here.
        String sql = " select distinct c.customer_id, \n" +
                     "                c.name || ' (' || c.customernumber || ')' name \n" +
                     "  from uniqueitembufferinfo ubi, customer c \n" +
                     " where ubi.plant_id = ? \n" +
                     "   and ubi.product_link_id = ? \n" +
                     "   and c.customer_id = ubi.relatedcustomer_link_id";
    
        List<DTONumber> customers = new ArrayList<DTONumber>();
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plantID);
            stmt.setLong(2, productID);

            rs = stmt.executeQuery();

            while (rs.next())
            {
                DTONumber customer = new DTONumber(rs.getLong( 1 ));
                customer.setName(rs.getString(2));
                customers.add(customer);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return customers;    
    }

    public List<DTONumber> findCustomersForProcessBufferWithFilterOnProductAndSize(Transaction trans, long plantID, long productID, long sizeID)
    throws ServerArchipelException
    {
        // Narrows by size as well as product. The result shape is the same as the other
        // process-buffer lookups.
        String sql = "select distinct c.customer_id, \n" +
                     "                c.name || ' (' || c.customernumber || ')' name \n" +
                     "  from uniqueitembufferinfo ubi, customer c \n" +
                     " where ubi.plant_id = ? \n" +
                     "   and ubi.product_link_id = ? \n" +
                     "   and ubi.sizedefinition_link_id = ? \n" +
                     "   and c.customer_id = ubi.relatedcustomer_link_id";
    
        List<DTONumber> customers = new ArrayList<DTONumber>();
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plantID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);

            rs = stmt.executeQuery();

            while (rs.next())
            {
                DTONumber customer = new DTONumber(rs.getLong( 1 ));
                customer.setName(rs.getString(2));
                customers.add(customer);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return customers;    
    }

    
    @Override
    public boolean isReturnSameContainer(Transaction trans, long customerID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try
        {
            String sqlStatement = "select C.RETURNSAMECONTAINER \n"+
		       				 "  from CUSTOMER C \n"+
			 			     " where C.CUSTOMER_ID = ? ";

            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, customerID );
            rs = stmt.executeQuery();

            if ( rs.next() )
            {
                // Only an exact "Y" counts as true. NULL, "N", lowercase "y" or a missing customer
                // all give false.
                result = ("Y".equals(rs.getString(1)));
            }
        }
        catch ( SQLException sqlException )
        {
            ExceptionHandlerServer.handle( sqlException );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }

        return result;
    }

    
    @Override
    public int getVariableServicesForCustomer(Transaction trans, long customerID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;
        
        try
        {
            String sqlStatement = " select C.VARIABLESERVICES from CUSTOMER C where C.CUSTOMER_ID = ? ";

            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, customerID );
            rs = stmt.executeQuery();

            if ( rs.next() )
            {
                // 0 is returned both when the customer is missing and when VARIABLESERVICES is
                // NULL, because getInt maps NULL to 0.
                result = rs.getInt(1);
            }
        }
        catch ( SQLException sqlException )
        {
            ExceptionHandlerServer.handle( sqlException );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
        
        return result;
    }

    
    @Override
    public Date getLastInvoiceDate(Transaction trans, long customerID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        Date lastInvoiceDate = null;
        
        try
        {            
            // MAX without GROUP BY always returns exactly one row. When the customer has no
            // invoices, that row holds NULL and the method returns null.
            sqlStatement = "SELECT MAX(IH.INVOICEDATE) FROM INVOICEHEADER IH WHERE IH.DELTOCUSTOMER_LINK_ID = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            
            if (rs.next())
            {
                lastInvoiceDate = rs.getDate(1);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        
        return lastInvoiceDate;
    }

    /**
     * The SIC codes (industry classification), by code.
     */
    public ArrayList getAllSicCodes(Transaction trans) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select SICCODE_ID, CODE, DESCRIPTION from SICCODE order by CODE");
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(new DTOCodeDesc(rs.getLong(1), rs.getString(2), rs.getString(3)));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
