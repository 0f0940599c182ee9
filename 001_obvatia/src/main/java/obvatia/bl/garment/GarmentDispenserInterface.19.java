package obvatia.bl.garment;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.Transaction;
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
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class GarmentDispenserInterface extends MethodObject {
    private	Charset asciiCharset;
    private ScanService scanService;
    private GarmentService garmentService;
    private HelperService helperService;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDQualityGrade pdQualityGrade;
    private IPDUniqueItem pdUniqueItem;
    private IPDUniqueItemNonPool pdUniqueItemNonPool;
    private IPDWearer pdWearer;
    private IPDScan pdScan;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDWearerInventory pdWearerInventory;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDStatus pdStatus;
    private IPDProduct pdProduct;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDDepartment pdDepartment;
    ABSResourceBundle res;
    private Stay stayClean;
    private Stay stayIssue;
    private Stay staySoil;
    private Stay stayOutOfGD;
    private TransactionType transactionTypeClean;
    private TransactionType transactionTypeIssue;
    private TransactionType transactionTypeSoil;
    private TransactionType transactionTypeOutOfGD;
    private Plant processPlant = null;
    
    /**
     * Reads a semicolon-separated garment dispenser import file line by line and applies each line
     * inside the given transaction. Each line is committed on its own. On success it returns seven
     * counts in this order: imported lines, failed lines, lines read, wearers added, wearers
     * changed, wearers deleted, garments issued. It returns null when the file cannot be opened or
     * read.
     */
    private	ArrayList importGDInformationForABSStandardInterface(Transaction trans, ScheduledProcessLogFile log, String path, 
            Customer customer, CustomerGarmentDispenser customerGarmentDispenser, 
            boolean isExportSecondary, UniqueIdConfiguration idConfig) throws ServerArchipelException {		
        BufferedReader bufferedReader = null;
        String errorMsg = "";
        String transaction = "";
        int noOfImportedLines = 0;
        int crtLine = 0;

        int addOpOk = 0, 
            changeOpOk = 0, 
            deleteOpOk = 0,
            issueOpOk = 0,
            ragOpOk = 0;
        
        ArrayList pairSuccessError = null;
        try {
            File file = new File(path);
            FileInputStream readingfile = new FileInputStream(file);
            bufferedReader = new BufferedReader(new InputStreamReader(readingfile, asciiCharset));
            String importLine = null;
            try {
                // A line that is skipped with continue is not committed and not counted as
                // imported. Any exception that escapes a line is caught outside this loop, so it
                // ends the import of the remaining lines. Lines committed before that point stay
                // stored.
                while ((importLine = bufferedReader.readLine()) != null) {
                    crtLine++;
                    int position = 0;
                    // A split limit of 0 drops trailing empty fields. A line whose last fields are
                    // empty therefore yields a shorter array, and reading past its end throws.
                    // That throw ends the loop through the outer catch.
                    String[] importline = importLine.split(";", 0);
                    
                    // Set the transaction description
                    String code = importline[0];
                    // The raw code is kept as the description until a known code replaces it. An
                    // unknown code clears it again before the error is written.
                    transaction = code;
                    if (code.equals("30"))
                        transaction = res.getString("addNewWearerGDTrans");
                    else if (code.equals("31"))
                        transaction = res.getString("deleteWearerGDTrans");
                    else if (code.equals("32"))
                        transaction = res.getString("changeWearerGDTrans");
                    else if (code.equals("50"))
                        transaction = res.getString("transIssueGarment");
                    else if (code.equals("100"))
                        transaction = res.getString("transGarmLoadInDispenser");
                    else if (code.equals("110"))
                        transaction = res.getString("transGarmIssuedToWearer");
                    else if (code.equals("111"))
                        transaction = res.getString("transGarmUnloadedByDispenser");
                    else if (code.equals("120"))
                        transaction = res.getString("transGarmSoilScanKIA");
                    else {
                        // An unknown transaction code only skips this line. Later lines are still
                        // read.
                        transaction = "";
                        writeImportError(log, crtLine, importLine, 
                            res.getString("Unknown"), res.getString("Transaction_not"));
                        continue;
                    }
                    // 30 - add a new wearer for the garment dispenser
                    if (code.equals("30")) {
                        // Field 0 is the transaction code, so the fields of this record are read
                        // from index 1 onwards. The order of the reads must match the record
                        // layout of code 30.
                        int i = 1;
                        String transactionNumber 	= importline[i++];
                        // The label number is parsed only so that a non-numeric value throws. Its
                        // value is not used.
                        Long.parseLong(importline[i++]);		// Label Nr (= PrimairID)
                        long wearerNumber   = Long.parseLong(importline[i++]);
                        String wearerName           = importline[i++];
                        String unit                 = importline[i++];
                        String sex                  = importline[i++];
                        long garmentType  = Long.parseLong(importline[i++]);
                        String cardNumber           = importline[i++];
                        String firstName            = importline[i++];
                        String prodDep                 = importline[i++];				
                        long departmentNumber = -1;
                        if (prodDep == null)
                            prodDep = "";						
                        String costCenter           = importline[i++];		
                        
                        /* Start Date */
                        Date startDate = new Date(System.currentTimeMillis());
                        // An empty start date means the wearer starts today. The index still
                        // advances past the empty field, so the fields after it stay aligned.
                        if (importline[i] == null || importline[i].trim().equals("")) {
                            i++;
                        } else {
                            String dateString = importline[i++];
                            // The three dash-separated parts are joined in the order first, third,
                            // second before they are parsed as an 8-character value. For example,
                            // "2024-05-11" becomes "20241105".
                            String[] dateSplit = dateString.split("-", 0);
                            startDate = getDateFromString(String.valueOf(dateSplit[0] + dateSplit[2] + dateSplit[1]), 8);
                        }
                        
                        /* End Date */
                        Date endDate = ABSUtil.getABSMaxDate();
                        if (importline[i] == null || importline[i].trim().equals("")) {
                            i++;
                        } else {
                            String dateString = importline[i++];
                            String[] dateSplit = dateString.split("-", 0);
                            endDate = getDateFromString(String.valueOf(dateSplit[0] + dateSplit[2] + dateSplit[1]), 8);
                        }
                                        
                        String credit               = importline[i++];
                        String functionCode         = importline[i++];
                        // The permission check runs only after all fields are parsed. A malformed
                        // line therefore still fails in the outer catch, even when wearer import
                        // is not allowed.
                        if (!customerGarmentDispenser.isImportWearerTrans()) {	
                            writeImportError(log, crtLine, importLine, transaction,
                            res.getString("msgCreateWearerNotAllowed"));
                            continue;
                        }
                        
                        //check if the wearer exists
                        long newWearerID = -1;
                        try {
                            // A wearer number must be new for this customer. The lookup throwing
                            // means no wearer exists, so -1 is kept as "not found".
                            newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "WEARERNUMBER", Long.valueOf(wearerNumber));
                        } catch (ExhaustedResultSetException erse) {
                            newWearerID = -1;
                        }
                        if (newWearerID != -1) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgWearerExists"));
                            continue;			
                        }
                        
                        //find the department
                        long depID = -1;
                        boolean isNumeric = ABSUtil.containsJustDigits(prodDep);
                        boolean isActiveDep = false;
                        // An empty or non-numeric department value is matched against the
                        // department description. If that match fails, the first active department
                        // of the customer is used instead.
                        if (prodDep.trim().equals("") || !isNumeric) {
                            try {
                                    depID = HelperService.getIDByCode(trans, "DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "DESCRIPTION", prodDep);
                            } catch (ExhaustedResultSetException erse) {
                                    depID = -1;					
                            }
                            if (depID <= 0) {
                                    try {
                                            depID = pdDepartment.getFirstDepartmentOfCustomer(trans, customer.getID(), true);
                                            // The fallback lookup asks for an active department.
                                            // The active check below can therefore be skipped for
                                            // it.
                                            isActiveDep = true;
                                    } catch (ExhaustedResultSetException erse) {
                                            depID = -1;
                                            writeImportError(log, crtLine, importLine, transaction,
                                                    res.getString("msgNoDepartmentFoundForCustomer"));
                                            continue;
                                    }
                            }				
                        } else {
                            // A purely numeric department value is matched against the department
                            // number. Unlike a description, a number that is not found rejects the
                            // line.
                            departmentNumber = Long.parseLong(prodDep);
                            try {
                                    depID = HelperService.getIDByCode(trans, "DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "DEPARTMENTNUMBER", Long.valueOf(departmentNumber));
                            } catch (ExhaustedResultSetException erse) {
                                    depID = -1;
                                    writeImportError(log, crtLine, importLine, transaction,
                                                    res.getString("msgDepartmentDoesNotExists"));
                                    continue;
                            }
                        }
                        // A department that was found but is inactive is replaced by the
                        // customer's first active department. The extra true argument on the
                        // message keeps the line going, so the wearer is still created there.
                        if (!isActiveDep) {
                            Department depart = new Department(depID);
                            pdDepartment.loadInfo(trans, depart);
                            if (!depart.isActive()) {
                                try {
                                        depID = pdDepartment.getFirstDepartmentOfCustomer(trans, customer.getID(), true);
                                } catch (ExhaustedResultSetException erse) {
                                        depID = -1;
                                        writeImportError(log, crtLine, importLine, transaction,
                                                res.getString("msgNoDepartmentFoundForCustomer"));
                                        continue;
                                }

                                Department depart2 = new Department(depID);
                                pdDepartment.loadInfo(trans, depart2);	
                                writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgDepartmentInactive") + depart2.getNumber(), true);
                            }
                        }

                        //find the garment dispenser
                        long gdID = -1;
                        try {
                            // Here the dispenser is looked up by CODE, while the change record
                            // (32) uses DISPENSERNUMBER. The unit field must be numeric, or the
                            // Long conversion throws and ends the file.
                            gdID = HelperService.getIDByCode(trans, "GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID", 
                                    Long.valueOf(customer.getID()), "CODE", Long.valueOf(unit));
                        } catch (ExhaustedResultSetException e) {
                            gdID = -1;
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgWrongDispenserNumberForCust"));
                            continue;		
                        }		

                        //find the wearer function	
                        long wfID = -1;
                        // A function code is matched on EXPORTGDCODE first and then on CODE.
                        if (functionCode != null && !functionCode.trim().equals("")) {
                            try {
                                wfID = HelperService.getIDByCode(trans, "WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "EXPORTGDCODE", functionCode);
                            } catch (ExhaustedResultSetException e) {
                                wfID = -1;
                                
                                try {
                                    wfID = HelperService.getIDByCode(trans, "WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "CODE", functionCode);
                                } catch (ExhaustedResultSetException ex) {
                                    wfID = -1;
                                }
                            }			
                        }
                        
                        // An unknown or empty function only produces a message. The wearer is
                        // still stored, without a function.
                        if (wfID == -1) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgWrongWearerFunction"), true);
                        }

                        // The name check comes after all the lookups, so a line with several
                        // problems reports the lookup failure first.
                        if (wearerName == null || wearerName.trim().equals("")) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgWrongWearerName"));
                            continue;
                        }
                        
                        Wearer w = new Wearer();
                        w.setFullName(wearerName);
                        w.setWearerNumber(wearerNumber);
                        w.setCustomer(customer);
                        w.setRemark(null);
                        w.setDateInactive(endDate);
                        w.setDateActive(startDate);
                        // Garment type 0 marks the wearer as a dummy for pool use. Any other value
                        // creates a normal wearer.
                        w.setDummyForPool(garmentType == 0 ? true : false);
                        // The sex field must be at least one character, or charAt throws and ends
                        // the file.
                        w.setSex(sex.charAt(0));
                        w.setCustomerEmployeeNumber(null);
                        w.setEmblemName(null);
                        w.setSearchName(wearerName);
                        w.setFlag(null);
                        w.setFlagStartDate(null);
                        // The wearer name is also stored as the first name. The parsed firstName
                        // field is not used.
                        w.setFirstName(wearerName);
                        w.setDateActive(startDate);
                        w.setDateInactive(endDate);

                        WearerEmployment we = new WearerEmployment();
                        we.setWearer(w);
                        // A new wearer always gets employment sequence number 1.
                        we.setSequenceNumber((short) 1);
                        we.setFlag(null);
						
                        we.setDeliveryPoint(null);

                        we.setGarmentDispenser(new GarmentDispenser(gdID));
                        we.setLocker(null);

                        long dipID = -1;
                        DistributionPoint dip = null;
                        try {
                            // The wearer is attached to the first distribution point of the
                            // resolved department. A department without one rejects the line
                            // before anything is stored.
                            dipID = helperService.getFirstID(trans, "DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", depID);
                            dip = new DistributionPoint(dipID);
                            pdDistributionPoint.loadInfo(trans, dip);
                            pdDepartment.loadInfo(trans, dip.getDepartment());
                        } catch (ExhaustedResultSetException ex) {
                            dipID = -1;
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgNoDIPFoundForDepartment"));
                            continue;
                        }

                        we.setDistributionPoint(dip);

                        we.setWearerFunction((wfID == -1) ? null : new WearerFunction(wfID));
                        we.setDispenseCredit(0);
                        we.setFlagStartDate(null);
                        we.setCardNumber(cardNumber);

                        // The wearer is created before the employment, which references it through
                        // setWearer.
                        pdWearer.createInfo(trans, w);
                        pdWearerEmployment.createInfo(trans, we);
                        addOpOk++;
                    }
                    // 31 - delete a wearer for the garment dispenser
                    if (code.equals("31")) {
                        int i = 1;
                        String transactionNumber 	= importline[i++];
                        // The label number is converted only to check that it is numeric.
                        Long.valueOf(importline[i++]).longValue();	// Label Nr
                        long wearerNumber       	= Long.valueOf(importline[i++]).longValue();
                        if (!customerGarmentDispenser.isImportWearerTrans()) {	
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgDeleteWearerNotAllowed"));
                            continue;
                        }
                        //check if the wearer exists
                        long newWearerID = -1;
                        try {
                            // Deleting requires an existing wearer. A missing one rejects the
                            // line.
                            newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "WEARERNUMBER", Long.valueOf(wearerNumber));
                        } catch (ExhaustedResultSetException erse) {
                            newWearerID = -1;
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgDeleteWearer"));
                            continue;
                        }
                        long weID = -1;				
                        // Only an employment that is linked to a garment dispenser can be deleted
                        // through this interface. Zero or a negative value means there is none.
                        weID = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, newWearerID);
                        if (weID <= 0L) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgDeleteWearer1"));
                            continue;
                        }

                        // Deletion is refused while the wearer still has inventory in circulation.
                        if (pdWearer.hasWearerInvetoriesInCirc(trans, newWearerID, weID)) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgDeleteWearer2"));
                            continue;
                        }

                        //check if there are any unclosed workorders for the wearer
                        ArrayList inventories = null;
                        inventories = pdWearerInventory.getInfoWearerInventory(trans, weID);
                        if (inventories != null && inventories.size() > 0) {
                            Iterator it = inventories.iterator();
                            boolean found = false;
                            WearerInventory wi;
                            // The search stops at the first wearer inventory with outstanding
                            // workorders. One such inventory is enough to refuse the delete.
                            while (it.hasNext() && !found) {
                                wi = (WearerInventory) it.next();
                                if (wearerHasOutstandingWorkorders(trans, weID, wi))
                                    found = true;				
                            }
                            if (found) {
                                writeImportError(log, crtLine, importLine, transaction,
                                        res.getString("msgDeleteWearer3"));
                                continue;
                            }
                        }
                        try {
                            garmentService.deleteWearerEmploymentAndWearer(trans, weID, true);
                        } catch (ServerArchipelException ex) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    ex.getMessage());
                            // The rollback discards any partial delete of this line before the
                            // next line is read.
                            trans.rollback();
                            continue;
                        }

                        // The wearer can keep other employments after this one is deleted. That is
                        // reported with the extra true argument, and the line still counts as a
                        // successful delete.
                        if (pdWearerEmployment.getNumberOfEmployments(trans, newWearerID) != 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgDeleteWearer4"), true);
                        }
                        deleteOpOk++;
                    }
                    // 32 - change wearer for the garment dispenser
                    if (code.equals("32")) {
                        int i = 1;
                        String transactionNumber 	= importline[i++];
                        Long.valueOf(importline[i++]).longValue();	// Label Nr				
                        long wearerNumber       	= Long.valueOf(importline[i++]).longValue();
                        String wearerName           = importline[i++];
                        String unit                 = importline[i++];
                        String sex                  = importline[i++];
                        Long.valueOf(importline[i++]).longValue();	// garment type
                        // In the change record the card number is optional. An empty field leaves
                        // it null, which later clears both the employee number and the card
                        // number.
                        String cardNumber = null;
                        if (importline[i] == null || importline[i].trim().equals(""))
                            i++;
                        else
                            cardNumber              = importline[i++];

                        String firstName            = importline[i++];
                        String prodDep                 = importline[i++];				
                        long departmentNumber = -1;
                        if (prodDep == null)
                            prodDep = "";						
                        String costCenter           = importline[i++];
                        
                        /* Start Date */
                        Date startDate = new Date(System.currentTimeMillis());
                        if (importline[i] == null || importline[i].trim().equals("")) {
                            i++;
                        } else {
                            String dateString = importline[i++];
                            String[] dateSplit = dateString.split("-", 0);
                            startDate = getDateFromString(String.valueOf(dateSplit[0] + dateSplit[2] + dateSplit[1]), 8);
                        }
                        
                        /* End Date */
                        Date endDate = ABSUtil.getABSMaxDate();
                        if (importline[i] == null || importline[i].trim().equals("")) {
                            i++;
                        } else {
                            String dateString = importline[i++];
                            String[] dateSplit = dateString.split("-", 0);
                            endDate = getDateFromString(String.valueOf(dateSplit[0] + dateSplit[2] + dateSplit[1]), 8);
                        }
                                        
                        String credit               = importline[i++];
                        String functionCode         = importline[i++];
                        if (!customerGarmentDispenser.isImportWearerTrans()) {	
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgChangeWearerNotAllowed"));
                            continue;
                        }
                        //check if the wearer exists
                        long newWearerID = -1;
                        try {
                            newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "WEARERNUMBER", Long.valueOf(wearerNumber));
                        } catch (ExhaustedResultSetException erse) {
                            newWearerID = -1;
                        }
                        if (newWearerID == -1) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgChangeWearer"));
                            continue;
                        }
                        
                        Wearer w = new Wearer(newWearerID);
                        pdWearer.loadInfo(trans, w);
                        
                        Date dateActiveWearer = w.getDateActive();
                        Date dateInactiveWearer = w.getDateInactive();
                        
                        long depID = -1;
                        // An empty department keeps the current distribution point of the
                        // employment. A given department that is unknown or inactive falls back to
                        // the customer's first active department, with a message.
                        if (!prodDep.trim().equals("")) {
                            boolean isNumeric = ABSUtil.containsJustDigits(prodDep);
                            if (isNumeric) {
                                // errorMsg is set here but not written for this line.
                                errorMsg = res.getString("msgWrongDepartment") + " " + prodDep;
                                departmentNumber = Long.valueOf(prodDep);
                                try {
                                    depID = HelperService.getIDByCode(trans, "DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "DEPARTMENTNUMBER", Long.valueOf(departmentNumber));
                                } catch (ExhaustedResultSetException erse) {
                                    depID = -1;
                                }
                            } else {
                                try {
                                    depID = HelperService.getIDByCode(trans, "DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "DESCRIPTION", prodDep);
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
                                try {
                                    depID = pdDepartment.getFirstDepartmentOfCustomer(trans, customer.getID(), true);
                                } catch (ExhaustedResultSetException erse) {
                                    depID = -1;
                                    writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgNoDepartmentFoundForCustomer"));
                                    continue;
                                }
                                if (depID == -1) {
                                    writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgChangeWearer1"));
                                    continue;
                                }
                                Department depart2 = new Department(depID);
                                pdDepartment.loadInfo(trans, depart2);	
                                writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgDepartmentInactive") + depart2.getNumber(), true);
                            }
                        }
                        
                        //find the garment dispenser
                        long gdID = -1;
                        try {
                            // For a change, the dispenser is matched on DISPENSERNUMBER, not on
                            // CODE as for a new wearer.
                            gdID = HelperService.getIDByCode(trans, "GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "DISPENSERNUMBER", Long.valueOf(unit));
                        } catch (ExhaustedResultSetException e) {
                            gdID = -1;
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgChangeWearer2"));
                            continue;
                        }		
                        
                        //Find the wearer employment ID and load it
                        long weID = -1;
                        weID = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, newWearerID);
                        if (weID <= 0L) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgSPWearer") + " " + res.getString("msgNotWithGD"));
                            continue;
                        } 
                        // An end date earlier than the stored inactive date only produces a
                        // message. The new end date is still stored below.
                        if (endDate != null && ABSUtil.compareSQLDates(endDate, w.getDateInactive()) < 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgChangeWearer3"), true);
                        }
                        
                        boolean dateWarningGiven = false;
                        // A start date of today or later is refused while inventory is in
                        // circulation. This path gives the one date message and keeps the old
                        // start date for the moment.
                        if (startDate != null && ABSUtil.compareSQLDates(startDate, new Date(System.currentTimeMillis())) >= 0) {
                            if (pdWearer.hasWearerInvetoriesInCirc(trans, newWearerID, -1L)) {
                                writeImportError(log, crtLine, importLine, transaction,
                                        res.getString("msgChangeWearer4"), true);
                                dateWarningGiven = true;
                            } else
                                w.setDateActive(startDate);
                        }
                        // A start date that differs from the stored one is reported unless the
                        // circulation message was already given.
                        if  (dateWarningGiven == false && startDate != null && ABSUtil.compareSQLDates(startDate, dateActiveWearer) != 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgChangeWearer5"), true);                        
                        }
                        // Any start date that differs from the stored one is applied here. This
                        // includes the case the circulation check declined above.
                        if (startDate != null && ABSUtil.compareSQLDates(startDate, dateActiveWearer) != 0)
                            w.setDateActive(startDate);
                        
                        w.setFullName(wearerName);
                        w.setDateInactive((endDate == null) ? ABSUtil.getABSMaxDate() : endDate);
                        w.setSex(sex.charAt(0));
                        w.setSearchName(wearerName);
                        // The card number is written to the wearer's customer employee number as
                        // well as to the employment card number.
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
                                writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgNoDIPFoundForDepartment"));
                                continue;
                            }

                            we.setDistributionPoint(dp);
                        } 
                        long wfID = -1;						
                        if (functionCode != null && !functionCode.trim().equals("")) {
                            try {
                                wfID = HelperService.getIDByCode(trans, "WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "EXPORTGDCODE", functionCode);
                            } catch (ExhaustedResultSetException e) {
                                wfID = -1;
                                try {
                                    wfID = HelperService.getIDByCode(trans, "WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "CODE", functionCode);
                                } catch (ExhaustedResultSetException ex) {
                                    wfID = -1;
                                }
                            }			
                        }
                        if (wearerName == null || wearerName.trim().equals("")) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgWrongWearerName"));
                            continue;
                        }

                        we.setWearerFunction((wfID == -1) ? null : new WearerFunction(wfID));
                        we.setCardNumber(cardNumber);

                        we.setWearer(w);

                        // The wearer and the employment are stored before the inventories are
                        // adjusted. The adjustment below compares the dates stored before the
                        // change with the new ones.
                        pdWearer.storeInfo(trans, w);
                        pdWearerEmployment.storeInfo(trans, we);
                        // Wearer inventories are updated only when the active or inactive date
                        // actually changed. The old dates are passed so the update can tell what
                        // moved.
                        if ((ABSUtil.compareSQLDates(dateActiveWearer, w.getDateActive()) != 0)|| 
                            (ABSUtil.compareSQLDates(dateInactiveWearer, w.getDateInactive()) != 0))
                                pdWearerInventory.updateInventoriesForGDWearer(trans, w.getID(), w.getDateActive(), 
                                w.getDateInactive(), dateActiveWearer, dateInactiveWearer);
                        changeOpOk++;
                    }
                    // 50 - issue garmet
                    if (code.equals("50")) {
                        int i = 1;
                        String transactionNumber 	= importline[i++];
                        // The primary ID code may be longer than the configured import length. It
                        // is shortened further down.
                        String idCode           	= importline[i++];		// primair ID code
                        String secondaryID          = importline[i++];
                        // The transaction code and the wearer employment number are parsed only so
                        // that non-numeric values throw.
                        Integer.parseInt(importline[i++]);	// transaction code
                        String productCode       	= importline[i++];
                        String size             	= importline[i++];
                        Long.parseLong(importline[i++]);	// wearer employment number
                        String wearerNo        	= importline[i++];
                        long wearerNumber   = -1;
                        // An empty wearer number stays -1, which cannot match a wearer, so the
                        // line is rejected with the no-wearer message.
                        if (wearerNo != null && !wearerNo.trim().equals(""))
                            wearerNumber = Long.parseLong(wearerNo);           			
                        String unit       	= importline[i++];
                        String coglog         	= importline[i++];
                        
                        String dateString = importline[i++];
                        String[] dateSplit = dateString.split("-", 0);
                        Date date = getDateFromString(String.valueOf(dateSplit[0] + dateSplit[2] + dateSplit[1]), 8);
                        
                        String noOfW = importline[i++];
                        // An empty washing count means 0 washings.
                        int noOfWashings = 0;
                        if (noOfW != null && !noOfW.trim().equals(""))
                            noOfWashings = Integer.parseInt(noOfW);
                        String gradeType = null;

                        if (!customerGarmentDispenser.isImportGarmTrans()) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgIssueGarmentNotAllowed"));
                            continue;
                        }
                        // Issuing needs an import reason code and a positive ID code length on the
                        // dispenser setup. Both are checked before any database lookup.
                        if (customerGarmentDispenser.getImportReasonCode() == null) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgIssueGarmentNotAllowedNoReason"));
                            continue;
                        }
			if (customerGarmentDispenser.getImportIDCodeLength() <= 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgIssueGarmentIDCodeNotFilled"));
                            continue;
			}
                        if (date == null) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgIssueGarmentDate"));
                            continue;
                        } 
                        //check if the wearer exists
                        long newWearerID = -1;
                        try {
                            newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "WEARERNUMBER", Long.valueOf(wearerNumber));
                        } catch (ExhaustedResultSetException erse) {
                            newWearerID = -1;
                        }
                        if (newWearerID <= 0L) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoWearer"));
                            continue;
                        }
                        
                        Wearer w = new Wearer(newWearerID);
                        pdWearer.loadInfo(trans, w);
                        
                        Date dateActiveWearer = w.getDateActive();
                        Date dateInactiveWearer = w.getDateInactive();
                        
                        //Check if the wearer is active
                        if (ABSUtil.compareSQLDates(dateInactiveWearer, new Date(System.currentTimeMillis())) < 0) {
                            writeImportError(log, crtLine, importLine, transaction, 
                                    res.getString("msgIssueGarmentWearerInactive"));
                            continue;
                        } if (ABSUtil.compareSQLDates(dateActiveWearer, new Date(System.currentTimeMillis())) > 0 && 
                            ABSUtil.compareSQLDates(date, dateActiveWearer) < 0) {
                            writeImportError(log, crtLine, importLine, transaction, 
                                    res.getString("msgIssueGarmentWearerInactive1"), true);
                        }
                        
                        long weID = -1;
                        weID = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, newWearerID);
                        if (weID <= 0L) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoWEWithGD"));
                            continue;
                        } 						
                        // Only the rightmost configured number of characters is kept. For example,
                        // a 10-character code with length 8 keeps characters 3 to 10.
                        if (idCode.length() > customerGarmentDispenser.getImportIDCodeLength())
                            idCode = idCode.substring(idCode.length()- customerGarmentDispenser.getImportIDCodeLength(), idCode.length());
                        // The code is searched as a primary or as a secondary ID, depending on
                        // isExportSecondary.
                        long uniqueItemID = pdUniqueItem.getUniqueItemID(trans, idCode, false, false, !isExportSecondary, isExportSecondary);
                        UniqueItem uniqueItem = null;
                        // An item that already exists is never issued again. If it belongs to this
                        // wearer, the line is rejected as a duplicate. If it belongs to another
                        // wearer, the message names that wearer, the product and the status. A
                        // pool item is rejected as well.
                        if (uniqueItemID > 0) {
                            if (pdUniqueItem.uniqueItemNonPoolExists(trans, uniqueItemID)) {
                                uniqueItem = new UniqueItemNonPool(uniqueItemID);
                                pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool) uniqueItem);
                                pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());
                                long wNr = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getWearerNumber();
                                long cNr = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer().getNumber();
                                if (wNr == wearerNumber && cNr == customer.getNumber()) {
                                    writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentSameWearer"));
                                    continue;		
                                } else {
                                    pdUniqueItem.loadInfo(trans, uniqueItem);
									
                                    if (uniqueItem.getStatus() != null)
                                        pdStatus.loadInfo(trans, uniqueItem.getStatus());
                                    errorMsg = res.getString("msgIssueGarmentAnotherWearer") + " " + cNr + 
                                        res.getString("msgIssueGarmentAnotherWearer1") + " " + wNr + 
                                        ((uniqueItem.getProduct() == null) ? "" : res.getString("msgIssueGarmentAnotherWearer2") + " " + uniqueItem.getProduct().getCode()) + 
                                        ((uniqueItem.getStatus() == null) ? "" : res.getString("msgIssueGarmentAnotherWearer3") + " " + 
                                        (uniqueItem.getStatus().getDescription(processPlant.getLanguage()) != null ? uniqueItem.getStatus().
                                        getDescription(processPlant.getLanguage()).getDescription() : ""));
                                    writeImportError(log, crtLine, importLine, transaction,
                                            errorMsg);
                                    continue;
                                }
                            } else {
                                errorMsg = res.getString("msgUniqueitem") + " " + 
                                    (isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary")) 
                                    + " " + idCode + " " + res.getString("msgNonPoolItem");
                                writeImportError(log, crtLine, importLine, transaction,
                                            errorMsg);
                                continue;
                            }
                        }
                        
                        long prodID = -1;
                        try {
                            // The product code is matched on the legacy code first and then on the
                            // normal code. An empty code is rejected even if a lookup matched it.
                            prodID = HelperService.getIDByCode(trans, "PRODUCT", "LEGACYPRODUCTCODE", "PRODUCT_ID", productCode);
                        } catch (ExhaustedResultSetException erse) {
                            prodID = -1;
                        }

                        if (prodID == -1) {
                            try {
                                prodID = HelperService.getIDByCode(trans, "PRODUCT", "CODE", "PRODUCT_ID", productCode);
                            } catch (ExhaustedResultSetException erse) {
                                prodID = -1;
                            }
                        }
                        
                        if (prodID == -1 || productCode.trim().equals("")) {
                            writeImportError(log, crtLine, importLine, transaction, 
                                    res.getString("msgIssueGarmentNoProduct"));
                            continue;
                        }
            
                        Product product = new Product(prodID);
                        pdProduct.loadInfo(trans, product);
                        if (!product.isActive()) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgIssueGarmentProductNotActive"));
                            continue;
                        }
                        // type of merchandise 2: garment
                        if (product.getTypeOfMerchandise() != 2) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgIssueGarmentProductNotGarment"));
                            continue;
                        }
                        long sizeID = -1;
                        try {
                            // The size is resolved in the same order, legacy size code first and
                            // then the normal code.
                            sizeID = HelperService.getIDByCode(trans, "SIZEDEFINITION", "LEGACYSIZECODE", "SIZEDEFINITION_ID", size);
                        } catch (ExhaustedResultSetException erse) {
                            sizeID = -1;
                        }

                        if (sizeID == -1) {
                            try {
                                sizeID = HelperService.getIDByCode(trans, "SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", size);
                            } catch (ExhaustedResultSetException erse) {
                                sizeID = -1;
                            }
                        }
                        
                        if (sizeID == -1 || size.trim().equals("")) {
                            writeImportError(log, crtLine, importLine, transaction, 
                                    res.getString("msgIssueGarmentNoSize"));
                            continue;
                        }	
                        
                        long prodSizeSeq = -1;
                        try {
                            // The product must be defined in this size. Otherwise there is no
                            // product size sequence and the line is rejected.
                            prodSizeSeq = HelperService.getIDByCode(trans, "PRODUCTSIZE", "SEQUENCENUMBER", "PRODUCT_ID",  Long.valueOf(prodID), "SIZEDEFINITION_ID", Long.valueOf(sizeID));
                        } catch (ExhaustedResultSetException erse) {
                            prodSizeSeq = -1;
                        }
                
                        if (prodSizeSeq == -1) {
                            writeImportError(log, crtLine, importLine, transaction, 
                                    res.getString("msgIssueGarmentNoProductSize"));
                            continue;
                        }
                        
                        //Check if product list per customer exists
                        ProductListPerCustomer plpc = null;
                        // The customer's product list entry must be valid on the issue date, not
                        // on today's date.
                        plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, date, customer.getID(), prodID, 
                            sizeID, -1L);
                        if (plpc == null) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgIssueGarmentNoPLPC"));
                            continue;
                        }
                        SizeDefinition sizeDefinition = new SizeDefinition(sizeID);
                        pdSizeDefinition.loadInfo(trans, sizeDefinition);
                        
                        WearerEmployment we = new WearerEmployment(weID);
                        pdWearerEmployment.loadInfo(trans, we);
                        
                        long wiID = -1;
                        WearerInventory wi = new WearerInventory();
                        // The wearer inventory for this product, size and employment is reused
                        // when it exists. Otherwise one is created with a maximum inventory of 1
                        // and a dispense credit of 1, valid from the issue date to the wearer's
                        // inactive date.
                        try {
                            wiID = HelperService.getIDByCode(trans, "WEARERINVENTORY", "WEARERINVENTORY_ID", "PRODUCT_ID", Long.valueOf(prodID), "SIZEDEFINITION_ID", Long.valueOf(sizeID), "WEAREREMPLOYMENT_ID", Long.valueOf(weID));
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
                            wi.setMaxInventory(1);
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
                                errorMsg = res.getString("msgIssueGarmentNoWearerInventory") + " " + wearerNumber + "/" +
                                    we.getSequenceNumber() + "/" + product.getCode() + "/" + sizeDefinition.getCode();
                                writeImportError(log, crtLine, importLine, transaction, errorMsg);
                                // A failed inventory creation rolls back this line before moving
                                // on.
                                trans.rollback();
                                continue;
                            }
                        }
                        wi.setID(wiID);
                        pdWearerInventory.loadInfo(trans, wi);
                        long qgID = -1;
                        // A grade type of "N" selects the conversion quality grade for new
                        // garments. Any other value, including null, selects the other one.
                        if (gradeType != null && gradeType.equals("N"))
                            qgID = pdQualityGrade.getQualityGradeForConversion(trans, true);
                        else
                            qgID = pdQualityGrade.getQualityGradeForConversion(trans, false);
                        if (qgID <= 0L) {
                            writeImportError(log, crtLine, importLine, transaction, 
                                    res.getString("msgIssueGarmentNoQualityGrade"));
                            continue;
                        }
                        try {
                            errorMsg = "Fail to issue";
                            // The item is issued directly to the employment with the dispenser's
                            // import reason code. The same quality grade is passed twice, and
                            // validity runs until the wearer's inactive date.
                            scanService.issueNonPoolItemDirect(trans, noOfWashings, null, -1L, wiID, 
                                customer.getDefaultBU().getID(), true, customerGarmentDispenser.getImportReasonCode().getID(), 
                                qgID, qgID, 0, null, dateInactiveWearer, null, false, false, true, true, idCode, 1, null, 
                                null, -1L, -1L, false, 0.0, false, null, null, null, null, null, false, null, we.getID(), customer.getID(),
                                plpc.getID(), null, -1L, null);
                            issueOpOk++;
                        } catch (ServerArchipelException ex) {
                            writeImportError(log, crtLine, importLine, transaction,
                            ex.getMessage());
                            // An issue failure rolls back the inventory created for this line as
                            // well.
                            trans.rollback();
                            continue;
                        }
                    }	
                    // 100 - load in the garment dispenser
		    // 110 - issued to wearer
                    // 111 - unloaded from the garment dispenser
                    // 120 - soiled
                    if (code.equals("100") || code.equals("110") || code.equals("111") || code.equals("120") ) {
                        int i = 1;
                        // Records 100 to 120 share the ID code and the date as fields 1 and 2.
                        // Only 100, 110 and 120 carry a third field: the unit, the wearer number
                        // and the flag code.
                        String idCode           = importline[i++];		// primair ID code
                        
                        String dateString = importline[i++];
                        String[] dateSplit = dateString.split("-", 0);
                        Date date = getDateFromString(String.valueOf(dateSplit[0] + dateSplit[2] + dateSplit[1]), 8);

                        String unit 		= null;
                        long wearerNumber = -1;
                        String flagCode = null;
                        if (code.equals("100"))
                            unit       = importline[i++];
                        if (code.equals("110"))
                            wearerNumber = Long.valueOf(importline[i++]);
                        if (code.equals("120"))
                            flagCode = importline[i++];
                        
			if (idCode.length() > customerGarmentDispenser.getImportIDCodeLength())
                            idCode = idCode.substring(idCode.length()- customerGarmentDispenser.getImportIDCodeLength(), idCode.length());
					
			long uniqueItemID = pdUniqueItem.getUniqueItemID(trans, idCode, false, false, !isExportSecondary, 
						isExportSecondary);
			UniqueItem uniqueItem = null;
			// An unknown garment throws instead of continuing. This ends the import of the rest of
			// the file.
			if (uniqueItemID <= 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                res.getString("msgGarmentNotInDatabase"));
                            throw new Exception();	
                        } if (!pdUniqueItem.uniqueItemNonPoolExists(trans, uniqueItemID) && code.equals("100")) {
                            errorMsg = res.getString("msgGarmentNotLoadInDispenser");
                            writeImportError(log, crtLine, importLine, transaction,
                                errorMsg);
                            continue;
                        } else {
                            uniqueItem = new UniqueItemNonPool(uniqueItemID);
                            pdUniqueItem.loadInfo(trans, uniqueItem);			
                            //Set the automatic flag if it's not set yet
                            ArrayList uiFlags = null;
                            // On a soil scan with a flag code, the automatic flag for the garment
                            // dispenser event is used first. If there is none, the flag given by
                            // its code is used.
                            if (code.equals("120") && flagCode != null && !flagCode.trim().equals("")) {
				long flagID = -1;
				try {
                                    flagID = HelperService.getIDByCode(trans, "AUTOMATICFLAG", "AUTOMATICFLAG_ID", "FLAGTYPE", Integer.valueOf(1), "EVENT", "Garment Dispenser");
                                } catch (ExhaustedResultSetException erse) {
                                    try {
                                        // The message is prepared before the lookup by code, so it
                                        // is the text written if that lookup fails.
                                        errorMsg = res.getString("msgFlag") + " " + flagCode + " " + res.getString("msgdoesnotexist");
                                        flagID = HelperService.getIDByCode(trans, "FLAG", "CODE", "FLAG_ID", flagCode);
                                    } catch (ExhaustedResultSetException erse1) {
                                        writeImportError(log, crtLine, importLine, transaction,
                                            errorMsg);
                                    }
				}
                                // A flag is added only when the item does not already carry it, so
                                // repeated soil scans do not duplicate it.
                                if (flagID != -1) {
                                    try {
                                        HelperService.getIDByCode(trans, "UNIQUEITEMFLAG", "UNIQUEITEM_ID", "UNIQUEITEM_ID", Long.valueOf(uniqueItemID), "FLAG_ID", Long.valueOf(flagID));
                                    } catch (ExhaustedResultSetException erse) {
                                        UniqueItemFlag uif = new UniqueItemFlag(flagID);
                                        uif.setStartDate(new java.sql.Date(date.getTime()));
                                        uif.setDbFlag('I');

                                        uiFlags = new ArrayList();
                                        uiFlags.add(uif);
                                        uniqueItem.setAllUniqueItemFlags(uiFlags);
                                    }
				}
                            }
                            // Each record code sets its own stay. The stay change date and the
                            // last scan date take the file date, not the current time.
                            if (code.equals("100"))
                                uniqueItem.setStay(stayClean);
                            if (code.equals("110"))
                                uniqueItem.setStay(stayIssue);
                            if (code.equals("111"))
                                uniqueItem.setStay(stayOutOfGD);
                            if (code.equals("120"))
                                uniqueItem.setStay(staySoil);
                            uniqueItem.setStayChangeDate(new Timestamp(date.getTime()));
                            uniqueItem.setLastScanDate(new Timestamp(date.getTime()));	
                            uniqueItem.setPrevStay(uniqueItem.getPrevStay());
                            try {
                                pdUniqueItem.storeInfo(trans, uniqueItem);
                            } catch (Exception e) {
                                errorMsg = e.getMessage();
                                ExceptionHandlerServer.handle(e);
                                // A failure storing the item is rethrown, so it ends the import of
                                // the rest of the file.
                                throw e;
                            }
                            UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
                            pdUniqueItemNonPool.loadInfo(trans, uniqueItemNonPool);
                            if (uniqueItemNonPool.getWearerEmployment() != null) {
                                try {
                                    // A failure loading the owner only logs a message. The scan is
                                    // still created.
                                    pdWearerEmployment.loadJustInfo(trans, uniqueItemNonPool.getWearerEmployment());
                                    pdWearer.loadInfo(trans, uniqueItemNonPool.getWearerEmployment().getWearer());
                                } catch (Exception e) {
                                    errorMsg = res.getString("msgLoadWearerEmployment");
                                    ExceptionHandlerServer.handleWithLogOnly(e, errorMsg);
                                }
                            }
                            // Store the new Scan
                            Scan scan = new Scan();
                            try {
                                errorMsg = null;
                                scan.setBusinessUnit(uniqueItem.getBusinessUnit());
                                scan.setPrimaryID(uniqueItem.getPrimaryID());
                                scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
                                scan.setScanTimestamp(new Timestamp(date.getTime()));
                                scan.setSecondaryID(uniqueItem.getSecondaryID());
                                scan.setCustomerLink(new CustomerLink(customer.getID()));
                                if (uniqueItemNonPool.getWearerEmployment() != null && scan.getWearerEmploymentLink() == null) {
                                    scan.setWearerEmploymentLink(
                                            new WearerEmploymentLink(uniqueItemNonPool.getWearerEmployment().getID()));
                                }
                                if (uniqueItemNonPool.getWearerEmployment().getDistributionPoint() != null) {
                                    scan.setDistributionPointLink(
                                    new DistributionPointLink(uniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID()));
                                }
                                scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
                                scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
                                if (code.equals("100")) {
                                    scan.setStay(stayClean);
                                    scan.setTransactionType(transactionTypeClean);
                                }
                                if (code.equals("110")) {
                                    scan.setStay(stayIssue);
                                    scan.setTransactionType(transactionTypeIssue);
                                    // For an issue to a wearer, the wearer number is recorded as
                                    // the scan's batch number.
                                    scan.setBatchnumber(String.valueOf(wearerNumber));
                                }
                                if (code.equals("111")) {
                                    scan.setStay(stayOutOfGD);
                                    scan.setTransactionType(transactionTypeOutOfGD);
                                }
                                if (code.equals("120")) {
                                    scan.setStay(staySoil);
                                    scan.setTransactionType(transactionTypeSoil);
                                }
                                scan.setPrevStay(uniqueItem.getPrevStay());
                                scan.setScanStation(null);
                                scan.setStatus(uniqueItem.getStatus());
                                scan.setIssueDate(null);
                                scan.setDaysLate(0);
                                scan.setReasonCode(null);
                                scan.setRoute(null);
                                scan.setCustomerOwned(uniqueItem.isCustomerOwned());
                                if (uniqueItem.getUniqueItemFixedInfo() != null)
                                    scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
								
                                // Year, week and day number come from the file date, so the scan
                                // is filed under the period in which it happened.
                                scan.setYear(ABSUtil.getYearNumberOfWeek(date));
                                scan.setWeek(ABSUtil.getWeekNumber(date));
                                scan.setDayNo(ABSUtil.getABSDayOfWeek(date));
                                // The duplicate-scan text is prepared just before the create. A
                                // failure in create then reports the primary ID and timestamp.
                                errorMsg = res.getString("msgScanExists") + " " + scan.getPrimaryID() + 
                                    ", " + res.getString("msgTimestamp") + " " + scan.getScanTimestamp();
                                pdScan.create(trans, scan);
                            } catch (Exception e) {
                                // A failed scan is only logged. The line still counts as imported
                                // and is committed with the item's new stay.
                                errorMsg = errorMsg == null ? e.getMessage() : errorMsg;
                                ExceptionHandlerServer.handle(e);
                            }
                        }
                    }
                    noOfImportedLines++;
                    // Committing after every line keeps each successful line stored even if a
                    // later line fails.
                    trans.commit();
                } 
            } catch (Exception e) {   
		// This is reached by any exception from a line. It reports the line being read, rolls it
		// back and stops reading further lines.
		writeImportError(log, crtLine, importLine, transaction,
                    res.getString("msgLineFormat"));
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                trans.rollback();
            }
	} catch (FileNotFoundException e) {
            // These catches return null. The finally block still closes the reader, but the counts
            // it builds are not returned.
            errorMsg = res.getString("msgImportFile") + " " + path + " " + res.getString("msgnot_found_1");
            log.addMessageLinePlusNewLine(errorMsg, 3);
            return null;
	} catch (ServerArchipelException ex) {
            errorMsg = res.getString("msgFailReadImportFile") + " "+ path;
            log.addMessageLinePlusNewLine(errorMsg, 3);
            return null;
        } catch (Exception exx) {
            ExceptionHandlerServer.handleWithLogOnly(exx, "");
            return null;
	} finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException ioe) {
		ExceptionHandlerServer.handle(ioe);
            }
        
            pairSuccessError = new ArrayList();
            pairSuccessError.add(Integer.valueOf(noOfImportedLines));
            // Failed lines are all lines read minus the imported ones. For example, 10 lines read
            // with 7 imported gives 3.
            pairSuccessError.add(Integer.valueOf(crtLine - noOfImportedLines));
            pairSuccessError.add(Integer.valueOf(crtLine));
            pairSuccessError.add(Integer.valueOf(addOpOk));
            pairSuccessError.add(Integer.valueOf(changeOpOk));
            pairSuccessError.add(Integer.valueOf(deleteOpOk));
            pairSuccessError.add(Integer.valueOf(issueOpOk));
            
	}
	return pairSuccessError;
    } 
    
}
