package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

/**
 * Spring picks this class up as a repository bean, so the constructor runs when the bean is
 * created and the SQL text below is built at that point.
 */
@Repository 
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

  /**
   * Final, so it can only be set in the constructor. It copies TABLE_FIELDS as it stands at that
   * moment, and a later change to TABLE_FIELDS does not reach it.
   */
  protected final String TABLE_FIELDS_INI;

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

}
