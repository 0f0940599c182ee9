package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.util.ArrayList;

/**
 * Imports a garment dispenser wearer file line by line, one database commit per accepted line.
 * Each line is a fixed-width record whose field widths depend on the company short name of the
 * running application server.
 */
public class GarmentDispenserInterface extends MethodObject {

	private Charset asciiCharset;
	private ScanService scanService;
	private HelperService helperService;
	private IPDCustomer pdCustomer;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDQualityGrade pdQualityGrade;
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private	IPDWearer pdWearer;
	private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDWearerInventory pdWearerInventory;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDStatus pdStatus;
	private IPDProduct pdProduct;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDDepartment pdDepartment;
	private IPDCurrency pdCurrency;
	ABSResourceBundle res;
	private Plant processPlant = null;
	private ScanProcedures scanProcedures;

	/**
	 * Import GarmentDispenser Wearer Information.
	 * For Add a Wearer: Error when Wearer Exists, Wrong Department, no active Department for the Customer,
	 * Wrong Dispenser Number, Wearer Name not filled. Warning when the FunctionCode is not found.
	 * For Change a Wearer: Error when Wearer not Exists, no active Department for the Customer, Wrong Dispenser Number.
	 * For Delete a Wearer: see deleteWearerForGD.
	 * For Issue Garment: Error when Customer.IssueGarment.Flag is not yet set, no reason code, Wearer not found or inactive,
	 * Product, Size or Product List per Customer not found.
	 * For DeleteGarment:  The Customer.IssueGarment.Flag must be set and the garment must be in circulation at the wearer.
	 * Returns the number of imported lines, rejected lines, total lines and successful operations per type,
	 * or null when the file cannot be read.
	 */
	private ArrayList importGDWearerInformation (Transaction trans, ScheduledProcessLogFile log, String path, Customer customer,
				CustomerGarmentDispenser customerGarmentDispenser, boolean isExportSecondary, UniqueIdConfiguration idConfig) throws ServerArchipelException {
		BufferedReader bufferedReader = null;
		String errorMsg = ""; //errors which should be displayed to the user
		int position;
		int crtLine = 0;
		Date date, inactiveDate;
		String transaction = "";
		int noOfImportedLines = 0;

		String code, dateStr, cardNumber, functionCode, sex, size, wearerName;
		String prodDep;
		int dipenserNrPosition;

		Long wearerNumber;
		String dateInactive;
		int noWashings1Position;
		int addOpOk = 0;
		int changeOpOk = 0;
		int deleteOpOk = 0;
		int issueOpOk = 0;
		int ragOpOk = 0;
		boolean isNumeric;

		ArrayList pairSuccessError = null;

		try {

			File file = new File(path);
			FileInputStream readingFile = new FileInputStream(file);
			bufferedReader = new BufferedReader(new InputStreamReader(readingFile, asciiCharset));

			String importLine = null;

			try {

				while ((importLine = bufferedReader.readLine()) != null) {
					crtLine ++;
					//The first two lines of the input file are skipped
					if (crtLine == 1 || crtLine == 2) {
						continue;
					}
					boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
					boolean isBOH = CustomerCode.BOH.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
					boolean isVOS = CustomerCode.VOS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
					// The ID code field is 15 characters wide for most companies and 16 for LTS,
					// BOH and VOS. Every later field shifts by one position for those three.
					int IDCodeLength = (!isLTS && !isBOH && !isVOS) ? 15 : 16;
					// The size field, and the three skipped size fields further on, are 10
					// characters wide for LTS and 3 for everyone else. This alone widens an LTS
					// record by 28 characters.
					int sizeCodeLength = isLTS ? 10 : 3;
					// Worked totals: default 1+15+16+6+15+8+3+3+10+2+1+2+9+1+4+8 = 104. BOH/VOS
					// have a one-character-wider ID code, giving 105. LTS has a 16-character ID
					// code and 10-character size fields, giving
					// 1+15+16+6+16+8+10+3+10+2+1+2+30+1+4+8 = 133.
					int totalLength = (!isLTS && !isBOH && !isVOS) ? 104 : (!isBOH && !isVOS) ? (isLTS ? 133 : 132) : 105;
					// Any other length is rejected before parsing, so every substring below stays
					// within the line. The first character is still logged as the transaction when
					// the line is not empty.
					if (importLine.length() != totalLength) {
						if (importLine.length() >= 1) {
							transaction = importLine.substring(0, 1);
						}
						else {
							transaction = "";
						}
						writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineLengthNotOk"));
						continue;
					}
					// Field offsets from here on are cumulative. Each substring advances position,
					// so reordering or resizing one field shifts all the fields after it.
					position = 0;
					code = importLine.substring(0, ++position); // l -> Transaction Code; position=1
					transaction = code;

					if(code.equals("1")){
						transaction = res.getString("addNewWearerGDTrans");
					}
					else if(code.equals("5")){
						transaction = res.getString("changeWearerGDTrans");;
					}
					else if(code.equals("7")){
						transaction = res.getString("deleteWearerGDTrans");
					}
					else if(code.equals("2")){
						transaction = res.getString("transIssueGarment");
					}
					else if(code.equals("3") || code.equals("4")){
						transaction = res.getString("transDeleteGarment");
					}
					else {
						transaction = "";
						writeImportError(log, crtLine, importLine, res.getString("Unknown"), res.getString("Transaction_not"));
						continue;
					}
					// Wearer number spans positions 1 to 16. Long.valueOf throws on a blank or
					// non-numeric value. That exception is not caught per line: it ends the whole
					// import and the method returns null.
					errorMsg = res.getString("msgWrongWearer") + " " + importLine.substring(position, position+=15);
					wearerNumber =  Long.valueOf(importLine.substring(position-15, position).trim()); // l -> Wearer Number; 15 characters; Position = 16;
					wearerName = importLine.substring(position, position+= 16).trim(); // l -> Wearer Name; max. 16 characters, Position = 32;
					prodDep =""; // can contain the Name or Number of the Department
					// Positions 32 to 38 hold a department number or name for wearer lines. For
					// issue lines the same field is used as the product code.
					prodDep = importLine.substring(position, position+= 6).trim(); //l -> Department;6 characters; position=38
					Long departmentNumber = null;
					// Default layout offsets: ID 38-53, date 53-61, size 61-64, dispenser 64-67,
					// card 67-77, sex 79, function 80-82, grade 91, washings 92-96, inactive date
					// 96-104. LTS: ID 38-54, date 54-62, size 62-72, dispenser 72-75, card 75-85,
					// sex 87, function 88-90, grade 120, washings 121-125, inactive date 125-133.
					String idCode = importLine.substring(position, position+= IDCodeLength).trim(); //l - > Bar code / ID nr. Length depends of the company. position=53 for all companies except LTS, BOH and VOS where 54;
					dateStr = importLine.substring(position, position+=8).trim(); // l -> Booking Date; 8 characters, position= 61 for all companies except LTS, BOH and VOS where it is 62;
					date = getDateFromString(dateStr);
					size = importLine.substring(position, position+=sizeCodeLength).trim(); //l -> Size; 3 characters (10 for LTS)
					// The dispenser field's start is remembered so the add and change branches can
					// reread it after position has moved past it.
					dipenserNrPosition = position;
					importLine.substring(position, position+=3).trim(); //l -> not used; 3 characters
					cardNumber = importLine.substring(position, position+=10).trim();		//l -> Card Number; 10 characters
					position+=2; // l -> ignore 2 characters
					// Sex is a single character and is later read with charAt(0). A blank sex
					// field trims to an empty string, and charAt(0) then throws.
					sex = importLine.substring(position, ++position).trim(); //l -> Sex; 1 character
					functionCode = importLine.substring(position, position+=2).trim();  //l -> Function; 2 characters
					// Three size fields are skipped, 9 characters in total by default or 30 for
					// LTS.
					position+=(3*sizeCodeLength); //l -> skip three size fields
					String gradeType = importLine.substring(position, ++position).trim(); //l -> Grade type; 1 character
					// The washings offset is remembered because only issue lines parse this field,
					// and they do so later.
					noWashings1Position = position;
					importLine.substring(position, position+=4).trim(); //l -> No Washings 1st; 4 characters
					dateInactive = importLine.substring(position, position+=8).trim(); 	//l -> Date InActive; 8 characters
					inactiveDate = getDateFromString(dateInactive);

					// Add wearer. The wearer number must not already exist for this customer. A
					// department is resolved by number, by description, or by falling back to the
					// customer's first active department.
					if (code.equals("1")) { // add new wearer
						if (customerGarmentDispenser.isImportWearerTrans() == false) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgCreateWearerNotAllowed"));
							continue;
						}
						long newWearerID = -1;
						try {
							newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", wearerNumber);
						} catch (ExhaustedResultSetException erse) {
							newWearerID = -1;
						}
						if (newWearerID != -1) { // the Wearer exists
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgWearerExists"));
							continue;
						}
						long depID = -1;
						isNumeric = ABSUtil.containsJustDigits(prodDep);
						boolean isActiveDep = false;
						// The department is looked up by number only when the field is all digits.
						// Otherwise it is matched against the description, which also covers an
						// empty field.
						if (!prodDep.trim().equals("") && isNumeric) {
							errorMsg = res.getString("msgWrongDepartment") + " " + importLine.substring(32, 38);
							// Fixed positions 32 to 38 are the same span that prodDep was read
							// from.
							departmentNumber =   Long.valueOf(importLine.substring(32, 38).trim()); // Department is a Number
							try {
								depID = HelperService.getIDByCode(trans, "DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(), "DEPARTMENTNUMBER", departmentNumber); // search department
							} catch (ExhaustedResultSetException erse) {
								depID = -1;
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgDepartmentDoesNotExists"));
								continue;
							}
						}
						else {
							try {
								depID = HelperService.getIDByCode(trans, "DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(), "DESCRIPTION", prodDep); // search department
							} catch (ExhaustedResultSetException erse) {
								depID = -1;
							}

							// A failed description lookup falls back to the first active
							// department without any warning. A department found this way is
							// already active, so isActiveDep skips the activity check below.
							if (depID <=0) { // try to get the 'First' active department set up for customer
								try {
									depID = pdDepartment.getFirstDepartmentOfCustomer(trans, customer.getID(), true);
									isActiveDep = true;
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
									writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoDepartmentFoundForCustomer"));
									continue;
								}
							}
						}

						if (!isActiveDep) {
							Department depart = new Department(depID);
							pdDepartment.loadInfo(trans, depart);
							// An inactive department found by number or description is replaced by
							// the first active one. The replacement is only logged as a warning,
							// so the line still imports.
							if (!depart.isActive()) {
								// try to get the 'First' active department set up for customer
								try {
									depID = pdDepartment.getFirstDepartmentOfCustomer(trans, customer.getID(), true);
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
									writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoDepartmentFoundForCustomer"));
									continue;
								}
								Department depart2 = new Department(depID);
								pdDepartment.loadInfo(trans, depart2);
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgDepartmentInactive") + depart2.getNumber(), true);
							}
						}

						errorMsg = res.getString("msgWrongDispenserNumber") + " " + importLine.substring(dipenserNrPosition, dipenserNrPosition + 3);
						// Only the first character of the three-character dispenser field is
						// parsed, so dispenser numbers are limited to a single digit. A non-digit
						// there throws and ends the import.
						Integer dispNr = Integer.valueOf(importLine.substring(dipenserNrPosition, dipenserNrPosition + 1).trim()); // Search Garment dispenser by DispenserNumber
						long gdID = -1;
						try {
							gdID = HelperService.getIDByCode(trans, "GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID", customer.getID(), "DISPENSERNUMBER", dispNr);
						} catch (ExhaustedResultSetException e) {
							gdID = -1;
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongDispenserNumberForCust"));
							continue;
						}
						long wfID = -1;
						// The function code is matched first against EXPORTGDCODE and then against
						// CODE. If neither matches, the wearer is created without a function and a
						// warning is logged.
						if (functionCode != null && !functionCode.trim().equals("")) {
							try {
								wfID = HelperService.getIDByCode(trans, "WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", customer.getID(), "EXPORTGDCODE", functionCode); //search the Wearer Function
							} catch (ExhaustedResultSetException e) {
								wfID = -1;
								try {
									wfID =	HelperService.getIDByCode(trans, "WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", customer.getID(), "CODE", functionCode); //search the Wearer Function
								} catch (ExhaustedResultSetException ex) {
									wfID = -1;
								}
							}
						}
						if (wfID ==-1) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerFunction"), true); // with warning
						}

						if (wearerName == null || wearerName.trim().equals("")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerName"));
							continue;
						}
						Wearer w = new Wearer();
						w.setCustomer(customer);
						w.setFullName(wearerName);
						w.setWearerNumber(wearerNumber);

						// A missing booking date means active from today. A missing inactive date
						// means the maximum ABS date, so the wearer stays active indefinitely.
						if (date == null) {
							w.setDateActive(new Date(System.currentTimeMillis())); //actual date
						} else {
							w.setDateActive(date);
						}
						if (inactiveDate == null) {
							w.setDateInactive(ABSUtil.getABSMaxDate()); //active for ever
						}
						else {
							w.setDateInactive(inactiveDate);
						}
						w.setDummyForPool(false);
						w.setSex(sex.charAt(0));
						w.setCustomerEmployeeNumber(null);
						w.setEmblemName(null);
						w.setSearchName(wearerName);
						w.setFlag(null);
						w.setFlagStartDate(null);
						// The first name and search name both receive the full name from the file,
						// because the record has only one name field.
						w.setFirstName(wearerName);
						w.setCustomerEmployeeNumber(cardNumber);
						WearerEmployment we = new WearerEmployment();
						we.setWearer(w);
						// A new wearer always gets employment sequence 1.
						we.setSequenceNumber ((short)1);
						we.setFlag(null);
						we.setDeliveryPoint(null); // optional
						we.setGarmentDispenser(new GarmentDispenser(gdID));
						we.setLocker(null); //optional
						long dipID = -1;
						DistributionPoint dip = null;
						try {
							// The employment is attached to the first distribution point of the
							// department. A department without one rejects the line before
							// anything is written.
							dipID = helperService.getFirstID(trans, "DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", depID);
							dip = new DistributionPoint(dipID);
							pdDistributionPoint.loadInfo(trans, dip);
							pdDepartment.loadInfo(trans, dip.getDepartment());
						} catch (ExhaustedResultSetException ex) {
							dipID = -1;
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoDIPFoundForDepartment"));
							continue;
						}
						we.setDistributionPoint(dip);
						we.setWearerFunction(wfID == -1 ? null : new WearerFunction(wfID));

						// Dispense credit stays 0 on the employment because credit is tracked per
						// wearer inventory. Issue lines create inventories with credit 1.
						we.setDispenseCredit(0); // the credit is stored in the wearer inventory
						we.setFlagStartDate(null);
						we.setCardNumber(cardNumber);
						// The wearer is created before the employment that references it.
						pdWearer.createInfo(trans, w);
						pdWearerEmployment.createInfo(trans, we);
						addOpOk++;
					}

					// Change wearer. The wearer must exist and already have an employment linked
					// to a garment dispenser.
					if (code.equals("5")) { // change wearer
						if (customerGarmentDispenser.isImportWearerTrans() == false) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearerNotAllowed"));
							continue;
						}
						long newWearerID = -1;
						try {
							newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", wearerNumber);
						} catch (ExhaustedResultSetException erse) {
							newWearerID = -1;
						}
						if (newWearerID == -1) { // the Wearer does not exist
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer"));
							continue;
						}
						Wearer w = new Wearer(newWearerID);
						pdWearer.loadInfo(trans, w);
						// The old active and inactive dates are kept so that inventories can be
						// realigned after the update.
						Date dateActiveWearer = w.getDateActive();
						Date dateInactiveWearer = w.getDateInactive();
						long depID = -1;
						// A blank department field leaves depID at -1. The distribution point on
						// the employment is then left unchanged.
						if (!prodDep.trim().equals("")) {
							isNumeric = ABSUtil.containsJustDigits(prodDep);
							if (isNumeric) {
								errorMsg = res.getString("msgWrongDepartment") + " " + importLine.substring(32, 38);
								departmentNumber =  Long.valueOf(importLine.substring(32, 38).trim()); // Department
								try {
									depID = HelperService.getIDByCode(trans, "DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(), "DEPARTMENTNUMBER", departmentNumber); // search department
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
								}
							}
							else {
								try {
									depID = HelperService.getIDByCode(trans, "DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(), "DESCRIPTION", prodDep); // search department
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
								}
							}
							Department depart = null;
							if (depID != -1) {
								depart = new Department(depID);
								pdDepartment.loadInfo(trans, depart);
							}
							if (depID == -1 || depart == null || !depart.isActive()) {
								// try to get the 'First' active department set up for customer
								try {
									depID = pdDepartment.getFirstDepartmentOfCustomer(trans, customer.getID(), true);
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
									writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoDepartmentFoundForCustomer"));
									continue;
								}
								if (depID == -1) {
									writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer1"));
									continue;
								}
								Department depart2 = new Department(depID);
								pdDepartment.loadInfo(trans, depart2);
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgDepartmentInactive") + depart2.getNumber(), true);
							}
						}
						long wfID = -1;
						errorMsg = res.getString("msgWrongDispenserNumber") + " " + importLine.substring(dipenserNrPosition, dipenserNrPosition + 3);
						Integer dispNr = Integer.valueOf(importLine.substring(dipenserNrPosition, dipenserNrPosition + 1).trim()); // Search Garment dispenser by DispenserNumber
						long gdID = -1;
						try {
							gdID = HelperService.getIDByCode(trans, "GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID", customer.getID(), "DISPENSERNUMBER", dispNr);
						} catch (ExhaustedResultSetException e) {
							gdID = -1;
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer2"));
							continue;
						}
						long weID = -1;
						weID = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, newWearerID);
						if (weID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgSPWearer") + " " + res.getString("msgNotWithGD"));
							continue;
						}
						// Moving the inactive date earlier than the stored one is allowed but
						// logged as a warning.
						if (inactiveDate != null && ABSUtil.compareSQLDates(inactiveDate, w.getDateInactive()) < 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer3"), true);
						}
						boolean dateWarningGiven = false;
						// A booking date of today or later only replaces the active date when the
						// wearer has no inventory in circulation. Otherwise a warning is logged.
						if (date != null && ABSUtil.compareSQLDates(date, new Date(System.currentTimeMillis())) >= 0) {
							if (pdWearer.hasWearerInvetoriesInCirc(trans, newWearerID, -1)) {
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer4"), true);
								dateWarningGiven = true;
							}
							else {
								w.setDateActive(date);
							}
						}
						if (!dateWarningGiven && date != null && ABSUtil.compareSQLDates(date, dateActiveWearer) != 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer5"), true);
						}
						// Any booking date that differs from the stored active date is applied
						// here, including the case just warned about. In practice, the checks
						// above only decide which warning is logged.
						if (date != null && ABSUtil.compareSQLDates(date, dateActiveWearer) != 0) {
							w.setDateActive(date);
						}
						w.setFullName(wearerName);
						// A blank inactive date resets the wearer to the maximum ABS date. It is
						// not kept at the stored value.
						w.setDateInactive(inactiveDate == null ? ABSUtil.getABSMaxDate() : inactiveDate);
						w.setSex(sex.charAt(0));
						w.setSearchName(wearerName);
						w.setCustomerEmployeeNumber(cardNumber);

						WearerEmployment we = new WearerEmployment(weID);
						pdWearerEmployment.loadInfo(trans, we);
						we.setGarmentDispenser(new GarmentDispenser(gdID));

						if (depID != -1) {
							DistributionPoint dp = null;
							try {
								long dipID = helperService.getFirstID(trans, "DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", depID);
								dp = new DistributionPoint(dipID);
								pdDistributionPoint.loadInfo(trans, dp);
								pdDepartment.loadInfo(trans, dp.getDepartment());
							} catch (ExhaustedResultSetException ex) {
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoDIPFoundForDepartment"));
								continue;
							}
							we.setDistributionPoint(dp);
						}
						if (functionCode != null && !functionCode.trim().equals("")) {
							try {
								wfID = HelperService.getIDByCode(trans, "WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", customer.getID(), "EXPORTGDCODE", functionCode); //search the Wearer Function
							} catch (ExhaustedResultSetException e) {
								wfID = -1;
								try {
									wfID =	HelperService.getIDByCode(trans, "WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", customer.getID(), "CODE", functionCode); //search the Wearer Function
								} catch (ExhaustedResultSetException ex) {
									wfID = -1;
								}
							}
						}
						if (wearerName == null || wearerName.trim().equals("")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerName"));
							continue;
						}
						we.setWearerFunction(wfID == -1 ? null : new WearerFunction(wfID));
						we.setCardNumber(cardNumber);
						we.setWearer(w);
						pdWearer.storeInfo(trans, w);
						pdWearerEmployment.storeInfo(trans, we);
						//update inventory for GDWearer
						if (ABSUtil.compareSQLDates(dateActiveWearer, w.getDateActive()) != 0 || ABSUtil.compareSQLDates(dateInactiveWearer, w.getDateInactive()) != 0) {
							pdWearerInventory.updateInventoriesForGDWearer(trans, w.getID(), w.getDateActive(), w.getDateInactive(), dateActiveWearer, dateInactiveWearer);
						}
						changeOpOk++;
					}

					// Delete wearer. deleteWearerForGD performs the checks and writes its own
					// error lines, so a false return only skips this line.
					if (code.equals("7")) { // delete wearer
						if (!deleteWearerForGD(trans, transaction, wearerNumber, customer.getID(), customerGarmentDispenser.isImportWearerTrans(), log, crtLine, importLine, 0)) {
							continue;
						}
						deleteOpOk++;
					}

					// Issue garment. This needs garment import allowed, a reason code, an ID code
					// length and a booking date, plus an existing, not-yet-inactive wearer with a
					// dispenser employment.
					if (code.equals("2")) { // Issue Garment

						if (customerGarmentDispenser.isImportGarmTrans() == false) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNotAllowed"));
							continue;
						}

						if (customerGarmentDispenser.getImportReasonCode() == null) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNotAllowedNoReason"));
							continue;
						}

						if (customerGarmentDispenser.getImportIDCodeLength() <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentIDCodeNotFilled"));
							continue;
						}

						if (date == null) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentDate"));
							continue;
						}

						errorMsg = res.getString("msgWrongNoOfWashings") + " " + importLine.substring(noWashings1Position, noWashings1Position + 4);
						// A blank or non-numeric washings field throws NumberFormatException,
						// which ends the whole import.
						int noOfWashings = Integer.parseInt(importLine.substring(noWashings1Position, noWashings1Position + 4).trim());

						long newWearerID = -1;
						try {
							newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", wearerNumber);
						} catch (ExhaustedResultSetException erse) {
							newWearerID = -1;
						}
						if (newWearerID <= 0) { // the Wearer does not exist
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoWearer"));
							continue;
						}

						Wearer w = new Wearer(newWearerID);
						pdWearer.loadInfo(trans, w);
						Date dateActiveWearer = w.getDateActive();
						Date dateInactiveWearer = w.getDateInactive();

						// A wearer whose inactive date is before today is rejected. One who
						// becomes active only in the future is accepted, with a warning if the
						// booking date precedes that start.
						if (ABSUtil.compareSQLDates(dateInactiveWearer, new Date(System.currentTimeMillis())) < 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentWearerInactive"));
							continue;
						}

						if (ABSUtil.compareSQLDates(dateActiveWearer, new Date(System.currentTimeMillis())) > 0) {
							if (ABSUtil.compareSQLDates(date, dateActiveWearer) < 0) {
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentWearerInactive1"), true);
							}
						}

						long weID = -1;
						weID = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, newWearerID);
						if (weID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoWEWithGD"));
							continue;
						}

						// Longer ID codes keep only their rightmost characters. Example: with a
						// configured length of 8, "0000123456789ABC" becomes "56789ABC".
						if (idCode.length() > customerGarmentDispenser.getImportIDCodeLength()) {
							idCode = idCode.substring(idCode.length() - customerGarmentDispenser.getImportIDCodeLength(), idCode.length());
						}
						// check the ID code against the configured unique ID range (1 = numeric, 2 = hexadecimal, 3 = alphanumeric)
						boolean inRange = false;
						if (idConfig != null && idCode != null && idCode.trim().length() > 0) {
							int format = idConfig.getFormat();
							switch (format) {
							case 1: {
								inRange = (idConfig.getLength() == idCode.length() &&
													idConfig.getMinimumRange().compareTo(idCode) <= 0 &&
													idConfig.getMaximumRange().compareTo(idCode) >= 0 &&
													ABSUtil.containsJustDigits(idCode));
								break;
							}
							case 2 : {
								inRange = true;
								if (inRange && !ABSUtil.isHexaNumeric(idCode)) {
									inRange = false;
								}
								if (inRange && (idConfig.getLength() != idCode.length())) {
									inRange = false;
								}
								if (inRange) {
									try {
										// Parsing a bound or a code that does not fit in a signed
										// long throws. The exception is logged and the code is
										// treated as out of range.
										long minRangeLong = Long.parseLong(idConfig.getMinimumRange(), 16);
										long maxRangeLong = Long.parseLong(idConfig.getMaximumRange(), 16);
										long idCodeLong = Long.parseLong(idCode, 16);
										inRange = (minRangeLong <= idCodeLong && idCodeLong <= maxRangeLong);
									}
									catch (Exception e) {
										ExceptionHandlerServer.handleWithLogOnly(e, "");
										inRange = false;
									}
								}
								break;
							}
							case 3 : {
								inRange = (idConfig.getLength() == idCode.length() &&
													idConfig.getMinimumRange().compareTo(idCode) <= 0 &&
													idConfig.getMaximumRange().compareTo(idCode) >= 0);
								break;
							}
							}
						}
						// The line is rejected when inRange is true.
						if (inRange){
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNotInRange"));
							continue;
						}

						// The last two flags choose whether the code is looked up as a primary or
						// a secondary ID, following isExportSecondary.
						long uniqueItemID = pdUniqueItem.getUniqueItemID(trans, idCode, false, false, !isExportSecondary, isExportSecondary);
						UniqueItem uniqueItem = null;
						// An ID code that is already known always rejects the line. The message
						// differs depending on whether the item is a non-pool item of this wearer,
						// a non-pool item of another wearer, or a pool item.
						if (uniqueItemID > 0) {
							if (pdUniqueItem.uniqueItemNonPoolExists(trans, uniqueItemID)) {
								uniqueItem = new UniqueItemNonPool(uniqueItemID);
								pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool) uniqueItem);
								pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool)uniqueItem).getWearerEmployment());
								long wNr = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getWearerNumber();
								long cNr = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer().getNumber();

								if (wNr == wearerNumber.longValue() && cNr == customer.getNumber()) {
									writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentSameWearer"));
									continue;
								} else {
									pdUniqueItem.loadInfo(trans, uniqueItem);
									if (uniqueItem.getStatus() != null) {
										pdStatus.loadInfo(trans, uniqueItem.getStatus());
									}
									errorMsg = res.getString("msgIssueGarmentAnotherWearer")
											+ " " + cNr
											+ res.getString("msgIssueGarmentAnotherWearer1")
											+ " " + wNr
											+ (uniqueItem.getProduct() == null ? ""
													: res.getString("msgIssueGarmentAnotherWearer2") + " " + uniqueItem.getProduct().getCode())
											+ (uniqueItem.getStatus() == null ? ""
													: res.getString("msgIssueGarmentAnotherWearer3")+ " "
													+ (uniqueItem.getStatus().getDescription(processPlant.getLanguage()) != null ? uniqueItem.getStatus().getDescription(processPlant.getLanguage()).getDescription() : ""));
									writeImportError(log, crtLine, importLine, transaction, errorMsg);
									continue;
								}

							} else {
								errorMsg = res.getString("msgUniqueitem") + " "
										+ (isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary"))
										+ " " + idCode + " " + res.getString("msgNonPoolItem");
									writeImportError(log, crtLine, importLine, transaction, errorMsg);
									continue;
							}
						}

						long prodID = -1;

						//look first for product by legacy code, then by code
						try {
							prodID = HelperService.getIDByCode(trans, "PRODUCT", "LEGACYPRODUCTCODE", "PRODUCT_ID", prodDep);
						} catch (ExhaustedResultSetException erse) {
							prodID = -1;
						}
						if (prodID == -1) {
							try {
								prodID = HelperService.getIDByCode(trans, "PRODUCT", "CODE", "PRODUCT_ID", prodDep);
							} catch (ExhaustedResultSetException erse) {
								prodID = -1;
							}
						}
						if (prodID == -1 || prodDep.trim().equals("")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoProduct"));
							continue;
						}
						Product product = new Product(prodID);
						pdProduct.loadInfo(trans, product);

						if (!product.isActive()) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentProductNotActive"));
							continue;
						}
						// Only products whose merchandise type is 2 can be issued through the
						// dispenser.
						if (product.getTypeOfMerchandise() != 2) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentProductNotGarment"));
							continue;
						}
						long sizeID = -1;
						//look first for size by legacy code, then by code
						try {
							sizeID = HelperService.getIDByCode(trans, "SIZEDEFINITION", "LEGACYSIZECODE", "SIZEDEFINITION_ID", size);
						} catch (ExhaustedResultSetException erse) {
							sizeID = -1;
						}
						// The size is matched the same way, first by legacy code and then by code.
						if (sizeID == -1) {
							try {
								sizeID = HelperService.getIDByCode(trans, "SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", size);
							} catch (ExhaustedResultSetException erse) {
								sizeID = -1;
							}
						}
						if (sizeID == -1 || size.trim().equals("")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoSize"));
							continue;
						}
						long prodSizeSeq = -1;
						// The product must be defined in that size. Here the sequence number
						// merely serves as a presence check.
						try {
							prodSizeSeq = HelperService.getIDByCode(trans, "PRODUCTSIZE", "SEQUENCENUMBER", "PRODUCT_ID", prodID, "SIZEDEFINITION_ID", sizeID);
						} catch (ExhaustedResultSetException erse) {
							prodSizeSeq = -1;
						}
						if (prodSizeSeq == -1) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoProductSize"));
							continue;
						}
						ProductListPerCustomer plpc = null;
						// The customer's product list entry is looked up as of the booking date.
						// It supplies the finishing method and emblem for a new inventory and its
						// ID for the issue.
						plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, date, customer.getID(), prodID, sizeID, -1);
						if (plpc == null) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoPLPC"));
							continue;
						}
						SizeDefinition sizeDefinition = new SizeDefinition(sizeID);
						pdSizeDefinition.loadInfo(trans, sizeDefinition);

						WearerEmployment we =  new WearerEmployment(weID);
						pdWearerEmployment.loadInfo(trans, we);
						long wiID =-1;
						WearerInventory wi =  new WearerInventory();
						// A wearer inventory is reused when one exists for this product, size and
						// employment. Otherwise one is created with max 1, credit 1, active from
						// the booking date until the wearer's inactive date.
						try {
							wiID = HelperService.getIDByCode(trans, "WEARERINVENTORY", "WEARERINVENTORY_ID", "PRODUCT_ID", prodID, "SIZEDEFINITION_ID", sizeID, "WEAREREMPLOYMENT_ID", weID);
						} catch (ExhaustedResultSetException erse) {
							wi = new WearerInventory();
							wi.setProduct(product);
							wi.setSizeDefinition(new SizeDefinition(sizeID));
							wi.setFinishingMethod(plpc.getFinishingMethod());
							wi.setWearerEmployment(new WearerEmployment(weID));
							wi.setEmblemTemplate(plpc.getEmblemTemplate());
							wi.setSpecialGrade(null);
							wi.setMaxFreeOfCharge(0);
							wi.setChangesPerWeek(1);
							wi.setCircInventory(0);
							wi.setFreeOfChargerQty(0);
							wi.setMaxInventory(1); // default
							wi.setDateActive(date);
							wi.setDateInActive(dateInactiveWearer);
							wi.setSwingSuitStatus((short)0);
							wi.setSeason(null);
							wi.setReturnedQty(0);
							wi.setQtyToBeReturnedReplacement(0);
							wi.setQtyToBeReturnedDecreaseMax(0);
							wi.setTemporaryRentStopStartDate(null);
							wi.setTemporaryRentStopEndDate(null);
							wi.setRemark(null);
							wi.setDispenseCredit(1);
							wi.setPersonalizedGarment(true);
							try {
								wiID = pdWearerInventory.createInfo(trans, wi);
							} catch (Exception ex) {
								errorMsg = res.getString("msgIssueGarmentNoWearerInventory") + " " + wearerNumber  + "/" + we.getSequenceNumber() + "/" + product.getCode() + "/" + sizeDefinition.getCode();
								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								// A failed inventory creation rolls back the transaction, which
								// discards only this line's work because earlier lines are already
								// committed.
								trans.rollback();
								continue;
							}
						}

						// The ID is set on wi in both paths, so the reused and new inventories are
						// both loaded fresh here.
						wi.setID(wiID);
						pdWearerInventory.loadInfo(trans, wi);

						long qgID = -1;
						// Grade type "N" selects the conversion quality grade for true; any other
						// value selects the one for false. The same grade is passed twice to the
						// issue call.
						if (gradeType != null && gradeType.equals("N"))
							qgID = pdQualityGrade.getQualityGradeForConversion(trans, true);
						else
							qgID = pdQualityGrade.getQualityGradeForConversion(trans, false);

						if (qgID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoQualityGrade"));
							continue;
						}

						try {
							errorMsg = "Fail to issue";
							// The item is issued with the booking-line washings and the wearer's
							// inactive date, under the customer's default business unit and the
							// dispenser's import reason code.
							scanService.issueNonPoolItemDirect(trans, noOfWashings, null, -1, wiID, customer.getDefaultBU().getID(), true, customerGarmentDispenser.getImportReasonCode().getID(), qgID, qgID, 0, null, dateInactiveWearer, null, false, false, true, true, idCode, 1, null, null, -1, -1, false, 0.0, false, null, null, null, null, null, false, null, we.getID(), customer.getID(), plpc.getID(), null, -1, null, true);
							issueOpOk++;
						} catch (ServerArchipelException ex) {
							writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
							trans.rollback();
							continue;
						}
					}

					// Codes 3 and 4 are handled the same way: the item is scrapped (ragged) with
					// the dispenser's rag reason.
					if (code.equals("3") || code.equals("4")) { // Delete / Scrap  GD Garment
						if (customerGarmentDispenser.isImportGarmTrans() == false) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentNotAllowed"));
							continue;
						}

						if (customerGarmentDispenser.getImportIDCodeLength() <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentIDCodeNotFilled"));
							continue;
						}

						// The ID code is trimmed to the configured length the same way as for
						// issues, so both transaction types find the same item.
						if (idCode.length() > customerGarmentDispenser.getImportIDCodeLength()) {
							idCode = idCode.substring(idCode.length() - customerGarmentDispenser.getImportIDCodeLength(), idCode.length());
						}
						long uniqueItemID = pdUniqueItem.getUniqueItemID(trans, idCode, false, false, !isExportSecondary, isExportSecondary);
						if (uniqueItemID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentIDCodeDoesNotExists"));
							continue;
						}
						UniqueItem uniqueItem = null;
						if (!pdUniqueItem.uniqueItemNonPoolExists(trans, uniqueItemID)){ // Unique item does not exist or UniqueItem is not NonPoolItem
							errorMsg = res.getString("msgUniqueitem") + " " +
								(isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " " + idCode +
								" " + res.getString("msgNonPoolItem");
							writeImportError(log, crtLine, importLine, transaction, errorMsg);
							continue;
						}
						uniqueItem =  new UniqueItemNonPool(uniqueItemID);
						try {
							pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool)uniqueItem);
							pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool)uniqueItem).getWearerEmployment());
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
							writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
							continue;
						}
						long wNr = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getWearerNumber();
						long cNr = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().getNumber();

						// The item must belong to this customer and to this wearer number. The
						// customer is checked first so that the more specific message is logged.
						if (cNr != customer.getNumber()) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentAnotherWearer2"));
							continue;
						}

						if (wNr != wearerNumber.longValue()) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentAnotherWearer"));
							continue;
						}

						pdUniqueItem.loadInfo(trans, uniqueItem);
						if (uniqueItem.getStatus() != null) {
							pdStatus.loadInfo(trans, uniqueItem.getStatus());
						}

						// Only items with status type "UI" and code "20" count as in circulation.
						if (uniqueItem.getStatus() == null || !uniqueItem.getStatus().getStatusType().equals("UI") ||
								!uniqueItem.getStatus().getCode().equals("20")){ // not in circulation
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentNotInCirc"));
							continue;
						}
						uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
						pdUniqueItemFixedInfo.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo());

						// Customer and currency are loaded only for items without lease weeks,
						// because only those items need them for the rag.
						if (uniqueItem.getLeaseWeeks() == null && uniqueItem.getCustomer() != null) {
							pdCustomer.loadInfo(trans, uniqueItem.getCustomer());
							pdCurrency.loadInfo(trans, uniqueItem.getCustomer().getCurrency());
						}
						try {
							scanProcedures.ragUniqueItem(trans, false, uniqueItem, uniqueItem.getSizeDefinition(), 0.0, 0.0, 0, customerGarmentDispenser.getImportRagReason(), null, null, customerGarmentDispenser.getImportReasonCode());
							ragOpOk++;
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
							writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
							trans.rollback();
							continue;
						}

					}

					// Reached only when the line passed its branch, since every rejection above
					// uses continue. Rejected lines are therefore neither counted nor committed.
					noOfImportedLines ++;
					// Committing per line keeps every accepted line even if a later line fails.
					trans.commit();

				}
			}
			catch (IOException|ServerArchipelException e) {
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineFormat"));
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				trans.rollback();
			}
		}
		catch (FileNotFoundException e) {
			errorMsg = res.getString("msgImportFile")+" "+path+" "+res.getString("msgnot_found_1");
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		}
		catch (ServerArchipelException ex) {
			errorMsg = res.getString("msgFailReadImportFile")+" "+path;
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		}
		catch(Exception exx) {
			ExceptionHandlerServer.handleWithLogOnly(exx, "");
			return null;
		}
		finally {
			try {
				if(bufferedReader != null){
					bufferedReader.close();
				}
			}
			catch (IOException ioe) {
				ExceptionHandlerServer.handle(ioe);
			}
			// Result order: imported, rejected, total, then adds, changes, deletes, issues and
			// rags. The two header lines are excluded. Example: 12 lines read with 7 imported
			// gives 7, 3, 10.
			pairSuccessError = new ArrayList();
			pairSuccessError.add(Integer.valueOf(noOfImportedLines));
			pairSuccessError.add(Integer.valueOf(crtLine - noOfImportedLines - 2));
			pairSuccessError.add(Integer.valueOf(crtLine - 2));
			pairSuccessError.add(Integer.valueOf(addOpOk));
			pairSuccessError.add(Integer.valueOf(changeOpOk));
			pairSuccessError.add(Integer.valueOf(deleteOpOk));
			pairSuccessError.add(Integer.valueOf(issueOpOk));
			pairSuccessError.add(Integer.valueOf(ragOpOk));
		}
		return pairSuccessError;
	}
}
