/*
 * Service over customer data that chains data-access calls under a Transaction supplied by the
 * caller; no method here commits or rolls back, so that stays with the caller. Plant-level values
 * come from AppServer settings, and the invoice-frequency default uses the session's current
 * business unit. Several methods take dates as longs and convert them with ABSUtil before
 * querying. Results are mail sends, cut-off dates, delivery dates and lists built by combining and
 * filtering several queries.
 */
package obvatia.bl.customer;

import obvatia.bl.GenericService;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.erp.ErpUtils;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.customer.IPDCluster;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDTargetUsagePerBudgetUnit;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class CustomerService extends GenericService {
	
	/**
	 * Data-access objects for every read and write. Each call is given the caller's Transaction.
	 */
	private IPDCustomer pdCustomer;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDDepartment pdDepartment;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDStandardDelivery pdStandardDelivery;
	private IPDCluster pdCluster;
	private IPDEmailSetting pdEmailSetting;
	private IPDPlant pdPlant;
	private IPDPlantInvoiceFrequency pdPlantInvoiceFrequency;
	private IPDNonBusinessDay pdNonBusinessDay;
	private IPDTargetUsagePerBudgetUnit pdTargetUsagePerBudgetUnit;
	private IPDWEBUser pdWebUser;

	public CustomerService() {
		super();
	}

	/**
	 * Method to send  a new password to the WEBUser
	 *
	 * @throws ServerArchipelException
	 *             :
	 * @param emailAddress
	 *            String
	 * @param wu  WEBUser
	 * @param ret
	 *            int
	 * @param password
	 *            String
	 * @param trans
	 */
	public int sendEmail(Transaction trans, String emailAddress, String password, WEBUser wu, int ret) throws ServerArchipelException{
		// The result is 0 when the mail is sent and otherwise the ret passed in. For example, a
		// caller passing 1 gets 1 back when sending fails.
		MailSender mailSender = new MailSender();
		try {
			// A failed mail API version check becomes a ServerArchipelException whose message
			// names the mail API and server versions.
			AppServer.getInstance().checkMailApiVersion(ServerMgr.isNoRevision());
		} catch (Exception e) {
			throw new ServerArchipelException(getResourceBundle().getString("msgEmail3")+" "+AppServer.getInstance().getMailApiVersion()+" "+getResourceBundle().getString("msgEmail4")+" "+AppServer.getInstance().getServerVersion());
		}

		// Debug is on for any DEBUG_LEVEL other than 0.
		mailSender.setDebug(AppServer.getInstance().getIntSettingValue(wu.getPlant(), "DEBUG_LEVEL")==0?false:true);

		SelectionCriteria sc = new SelectionCriteria();
		// Selects the email settings of the web user's plant for document type 4.
		sc.addCondition("PLANT_ID", 1, Long.valueOf(wu.getPlant().getID()), 9);
		//Document type id for web user
		sc.addCondition("documentType", 1, Long.valueOf(4L), 9);

		ArrayList alEmailSettings = pdEmailSetting.getCollection(trans, sc);

		// Exactly one matching setting is required. Zero or several both go to the exception in
		// the else branch.
		if ((alEmailSettings != null) && (alEmailSettings.size() == 1)) {
			String smtpServerName = "";
			String mailUserName = "";
			String mailUserPass = "";

			// Each of the four server settings is read on its own. A failed read is logged and
			// keeps its default, "" or port 0, and sending is still attempted.
			try {
				smtpServerName = AppServer.getInstance().getStringSettingValue(wu.getPlant(), "SMTPSERVERNAME");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting SMTPSERVERNAME");
			}

			try {
				mailUserName = AppServer.getInstance().getStringSettingValue(wu.getPlant(), "MAILUSERNAME");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERNAME");
			}

			try {
				mailUserPass = AppServer.getInstance().getStringSettingValue(wu.getPlant(), "MAILUSERPASSWORD");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERPASSWORD");
			}

			int mailPort = 0;
			try {
				mailPort = AppServer.getInstance().getIntSettingValue(wu.getPlant(), "MAILPORT");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILPORT");
			}

			EmailSetting emailSetting = (EmailSetting) alEmailSettings.get(0);
			mailSender.setSmtpServer(smtpServerName);
			mailSender.setMailPort(mailPort);
			mailSender.setUserName(mailUserName);
			mailSender.setPassword(mailUserPass);

			// A send failure is logged, not thrown, so ret keeps the value passed in.
			try {
				String bodyMessage = emailSetting.getBodyForPassword(password);
				mailSender.sendEmail(emailAddress, emailSetting.getFromAccount(), emailSetting.getSubject(), bodyMessage);
				ret = 0;
			} catch (SendEmailException see) {
				ExceptionHandlerServer.handleWithLogOnly(see, "Error sending mail to " + emailAddress);
			}
		} else {
			// Plant info is loaded before the plant code is put into the error message.
			pdPlant.loadInfo(trans, wu.getPlant());
			throw new ServerArchipelException(getResourceBundle().getString("msgEmail1")+" "+wu.getPlant().getCode()+" "+getResourceBundle().getString("msgEmail2"));
		}
		return ret;
	}

	/*
	 * This method will be used to update InvoiceFrequency in CustomerActivities.
	 */
	public void updateInvoiceFrequencyInCustomerActivities(Transaction trans, Customer customer)throws ServerArchipelException {

		// IDs 0 and 200 are replaced by the smallest invoice frequency of the plant of the
		// session's current business unit. If there is none the ID becomes -1 and nothing is
		// updated. Any other ID is written as it is.
		long invFreqID = customer.getInvoiceFrequency().getID();

		if ((invFreqID == 0) || (invFreqID == 200L)) {
			invFreqID = -1;
			InvoiceFrequency invFreq = pdPlantInvoiceFrequency.getSmallestInvoiceFrequencyForPlant(trans, getSession().getCurrentBusinessUnit().getPlant().getID());

			if (invFreq != null) {
				invFreqID = invFreq.getID();
			}
		}

		if (invFreqID != -1) {
			pdCustomerActivities
					.updateInvoiceFrequencyForCustomer(
							trans,
							customer.getID(), //customerID
							invFreqID);
		}
	}


	public boolean isCustomerDeliveredOnDate(Transaction trans, long customerID, long ldate) throws ServerArchipelException {
		// The long date is converted to java.sql.Date before the data-access query.
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		return  pdCustomer.isCustomerDeliveredOnDate(trans, customerID, date);
	}

	public long getCutOffDate(Transaction trans, long customerID, long invBusinessUnitID,  Boolean separateInvoice, InvoiceFrequency frequency, boolean hasInvoicePerActivity ,boolean orderByCutOffDate)throws ServerArchipelException
	{
		// The customer's default frequency is loaded only when no frequency is given. frequencyID
		// is then the given frequency's ID, else the default's ID, else -1.
		InvoiceFrequency frequencyCust = frequency==null?pdCustomer.getCustomerDefaultFrequency(trans, customerID):null;
		long frequencyID = frequency==null?frequencyCust==null? -1:frequencyCust.getID():frequency.getID();
		
	
		ArrayList al = pdCustomerActivities.getAllActivitiesInvoicedByBU(
														trans,
														customerID,
														invBusinessUnitID,
														separateInvoice,
														-1L,
														frequencyID,
														orderByCutOffDate);

		// With no activities and a known customer and frequency, invoice-per-activity returns the
		// day before the default cut-off computed from today. Every other case here returns
		// fromDateToLong(null).
		if ((al == null) || (al.size() == 0)) {
			try {
				if(hasInvoicePerActivity && frequencyID!=-1 && customerID !=-1) { //return a date if no activity is found
					int clusterFinacialYearStart = pdCluster.getClusterFinancialYearStart(trans, customerID,frequencyID);
					// Any financial-year start other than 1 counts as a cluster financial year.
					// For example, a start of 4 gives true.
					boolean clusterFinancial = clusterFinacialYearStart!=1;
					return ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(InvoiceFrequency.getDefaultCutOffDateForInvoicePerActivity(new java.sql.Date(System.currentTimeMillis()), frequency!=null?frequency.getInvoiceFrequencyNumber():frequencyCust.getInvoiceFrequencyNumber(), clusterFinancial, clusterFinacialYearStart), -1));
				}
				return ABSUtil.fromDateToLong(null);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		// Otherwise only the first activity's cut-off date is returned, so the data-access
		// ordering chosen by orderByCutOffDate decides which one.
		Iterator<CustomerActivities> it = al.iterator();
		if (it.hasNext()) {
			CustomerActivities ca = it.next();
			return ABSUtil.fromDateToLong(ca.getCutOffDate());
		}
		return ABSUtil.fromDateToLong(null);
	}

	public long addDistributionPoint(Transaction trans, PersistentObject obj , boolean correctShortages, boolean correctOverDeliveries, PlantDepartment plantDepartment, TransportArticle transportArticle, int linenReduction)throws ServerArchipelException{
		DistributionPoint dip = (DistributionPoint)obj;
		// The distribution point is created first, then one standard delivery for it with fixed
		// defaults: sequence 1, one transport article, no plant department, no zero lines and an
		// empty truck position. The sterile and clean-return flags come from app settings.
		long id = pdDistributionPoint.create(trans, dip);

		//Add StandardDelivery
		StandardDelivery sd = new StandardDelivery();
		sd.setDistributionPoint(dip);
		sd.setPlantDepartment(null);
		sd.setTransportArticle(transportArticle);
		sd.setSequenceNumber((byte)1);
		sd.setDeliverSterile(AppServer.getBooleanSettingValue("DEFAULTDELIVERSTERILE"));
		sd.setCleanReturn(AppServer.getBooleanSettingValue("DEFAULTCLEANRETURN"));
		sd.setGeneratingZeroLines(false);
		sd.setNumberOfTransportArticles((byte)1);
		sd.setLastPackingDate(null);
		sd.setCorrectShortages(correctShortages);
		sd.setCorrectOverDeliveries(correctOverDeliveries);

		sd.setTruckLoadPosition("");
		sd.setLinenReduction(linenReduction);
		pdStandardDelivery.create(trans, sd);


		// A positive transfer ID is reported to ErpUtils with value 1 after both records are
		// created.
		if(dip.getTransferId()>0){
			ErpUtils erpUtils = new ErpUtils();
			erpUtils.updateSuccessfullyTransferredObject(trans,  dip.getTransferId(),  1);
		}

		// Returns the distribution point's ID, not the standard delivery's.
		return id;
	}


	public ArrayList<DistributionPoint> getAllDistributionPointsPerCustomer(Transaction trans, long customerID, boolean onlyActive, long deliveryDateLong ) throws ServerArchipelException {

		Date deliveryDate = ABSUtil.fromLongToDate(deliveryDateLong);

		ArrayList<DistributionPoint> dPoints = new ArrayList<DistributionPoint>();

		// A non-null delivery date turns on department filtering: only active departments that are
		// delivered on the checked weekday. onlyActive applies separately to the points
		// themselves.
		boolean onlyActiveDep = deliveryDate!=null;
		ArrayList<Department> departments = pdDepartment.getInfoCollection(trans, customerID, onlyActiveDep);


		Iterator<Department> it = departments.iterator();
		java.util.Date delDateToCheckDepartments = null;
		if(onlyActiveDep){
			// The date used to check departments comes from the delivery service and can differ
			// from deliveryDate. Null gives an empty list.
			delDateToCheckDepartments = this.deliveryService.getDateToCheckDepartmentsFor(trans,customerID, deliveryDate);
			//the delivery date is cancelled
			if(delDateToCheckDepartments==null){
				return dPoints;
			}
		}
		while (it.hasNext()) {
			Department dep = it.next();
			if(onlyActiveDep){
				// Departments not delivered on that ABS weekday are skipped along with their
				// points.
				if(!dep.isDeliveredOn(ABSUtil.getABSDayOfWeek(delDateToCheckDepartments))){
					continue;
				}
			}
			ArrayList<DistributionPoint> dPointsPerDep = pdDistributionPoint.loadAll(trans,dep.getID(), onlyActive);
			if (dPointsPerDep != null) {
				Iterator<DistributionPoint> it1 = dPointsPerDep.iterator();
				// Each loaded point gets its department object attached before it is added.
				while(it1.hasNext()){
					DistributionPoint dp = it1.next();
					dp.setDepartment(dep);
				}
				dPoints.addAll(dPointsPerDep);
			}
		}
		// Sorts by combined transportation number, ascending. Collections.sort is stable, so equal
		// numbers keep department order.
		Collections.sort(dPoints,new MyDistributionPointComparator());
		return dPoints;
	}

	/**
	 * Orders distribution points by getCombinedTransportationNr through the int overload. For
	 * example, 3 against 7 gives -1 and 7 against 7 gives 0.
	 */
	protected static class MyDistributionPointComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			DistributionPoint dp1 = (DistributionPoint) o1;
			DistributionPoint dp2 = (DistributionPoint) o2;
			return compare(dp1.getCombinedTransportationNr(), dp2.getCombinedTransportationNr());

		}
		public int compare(int v1, int v2) {
			if (v1 == v2) {
				return 0;
			} else if (v1 < v2) {
				return -1;
			} else if (v1 > v2) {
				return 1;
			} else{
				return 0;
			}
		}
	}

	public Date getNextDeliveryDateForCustomer(Transaction trans, long customerID,  Date startingDate)  throws ServerArchipelException{
		Date deliveryDate = null;
		Customer customer = (Customer)genericLoad(trans, customerID, Customer.class);
		// Only days after startingDate are checked. The first pass takes the earliest of the next
		// 7 days where isDeliveredGarmOnDate is true.
		for(int i=0;i<7;i++){
			deliveryDate = ABSUtil.getDatePlusDays(startingDate, i+1);
			if(customer.isDeliveredGarmOnDate(deliveryDate)){
				return 	deliveryDate;
			}
		}
		// The second pass uses the linen delivery check over the same 7 days.
		for(int i=0;i<7;i++){
			deliveryDate = ABSUtil.getDatePlusDays(startingDate, i+1);
			if(customer.isDeliveredLinenOnDate(deliveryDate)){
				return 	deliveryDate;
			}
		}
		// The third pass takes the first of the next 30 days whose close status for the customer
		// is 0 or 3.
		for(int i=0;i<30;i++){
			deliveryDate = ABSUtil.getDatePlusDays(startingDate, i+1);
			int status = pdNonBusinessDay.getCloseStatusForCustomer(trans,customerID, deliveryDate);
			if(status==0||status==3){
				return 	deliveryDate;
			}
		}

		// When no pass matches, this is startingDate plus 30, the last day tried.
		return deliveryDate;
	}

	public List<TargetUsagePerBudgetUnit> getTargetUsagePerBudgetUnit(Transaction trans, Date startDate, Date validAtDate, long departmentID, long budgetUnitID, long webUserLanguageId, long plantLanguageId, long productID, long sizeDefID, long finishingMethodID, long webUser, long customer)throws ServerArchipelException{
		SelectionCriteria sc = new SelectionCriteria();
		List<TargetUsagePerBudgetUnit> list = null;
		List<Department> depList = null;
		// Stays empty unless a web user and a customer are both given and the user has
		// departments. Empty means no department filtering below.
		List<Long> depIDs = new ArrayList<Long>();
		
		//if a web user and customer are given, only get departments that this user can access
		if(webUser > 0 && customer > 0) {
			// Accessible department IDs become a single condition on department_link_id. An empty
			// list adds no condition.
			depList = pdWebUser.getAllDepartmentsForWEBUserAndCustomer(trans, webUser, customer);
			depIDs = depList.stream().map(dep -> dep.getID()).collect(Collectors.toList());
			if(!depIDs.isEmpty()) {
				sc.addCondition("tubu.department_link_id", 17, depIDs, 9);
			}
		} 
		
		// A positive department ID replaces the product, size and finishing-method conditions.
		// Otherwise all three are added, even when their IDs are 0.
		if(departmentID>0) {
			sc.addCondition("tubu.department_link_id", 1, Long.valueOf(departmentID), 9);
		}else {
			sc.addCondition("tubu.product_id", 1, Long.valueOf(productID), 9);
			sc.addCondition("tubu.sizedefinition_id", 1, Long.valueOf(sizeDefID), 9);
			sc.addCondition("tubu.finishongmethod_id", 1, Long.valueOf(finishingMethodID), 9);
		}
		// A validAtDate adds conditions on both the start and end date columns and enables the
		// second query below.
		if(validAtDate!=null) {
			sc.addCondition("tubu.startdate", 5, validAtDate, 9);
			sc.addCondition("tubu.enddate", 4, validAtDate, 9);
		}
		// The budget unit condition is always added.
		sc.addCondition("tubu.budgetunit_id", 1, Long.valueOf(budgetUnitID), 9);
		list = pdTargetUsagePerBudgetUnit.getCollectionInfo(trans, sc, webUserLanguageId,plantLanguageId);
		TargetUsagePerBudgetUnit tubu = null;
		if(validAtDate!=null) {

			//to load lines that are inactive but that have a starting date included.. (lines from browser where in this case have no targetUsage and therefore are removed when saving
			ArrayList<TargetUsagePerBudgetUnit> list2 = pdTargetUsagePerBudgetUnit.getActiveStandardDeliveryLinesForInsert(trans, startDate, validAtDate, departmentID, budgetUnitID, webUserLanguageId,plantLanguageId, productID, sizeDefID, finishingMethodID, customer);
			
			// Lines for insert from the second query are appended to the first list. When
			// department IDs are known, only lines whose department is in that list are kept.
			if (list2 != null) {
				//only keep lines of departments that this user can access
				if(!depIDs.isEmpty()) {
					for(Iterator<TargetUsagePerBudgetUnit> it = list2.iterator(); it.hasNext();) {
						tubu = it.next();
						if(depIDs.contains(tubu.getDepartment().getID())) {
							list.add(tubu);
						}
					}
				}else {
					list.addAll(list2);
				}
				
				
			}
		}

		return list;
	}
	
	public void updateTargetUsagesPerBudgetUnit(Transaction trans, List<TargetUsagePerBudgetUnit> list)throws ServerArchipelException{
		// Each line is handled by ID and target usage. An existing ID with a value is stored, and
		// an existing ID with null is removed. A new line with a value is created, and a new line
		// with null is skipped; for example, ID 0 with a null usage changes nothing.
		for(TargetUsagePerBudgetUnit tubu : list) {
			if(tubu.getID()>0) {
				if(tubu.getTargetUsage()!=null) {
					pdTargetUsagePerBudgetUnit.store(trans, tubu);
				}else {
					pdTargetUsagePerBudgetUnit.remove(trans, tubu.getID());
				}
			}else {
				if(tubu.getTargetUsage()!=null) {
					pdTargetUsagePerBudgetUnit.create(trans, tubu);
				}
			}
		}
		
	}

}
