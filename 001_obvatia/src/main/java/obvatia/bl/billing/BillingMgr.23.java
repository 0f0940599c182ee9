package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDSoilBagTag;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * The Billing Manager 
 */
@Service
@Scope(proxyMode= ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr {
	// independent data accesses needed 
	private transient IPDEmployee pdEmployee;
	private transient IPDEmailSetting pdEmailSetting;
	private transient IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
	private transient IPDRouteTransaction pdRouteTransaction;
	private transient IPDAutoSoilQuantity pdAutoSoilQuantity;
	private transient IPDSoilBagTag pdSoilBagTag;
	
	
	/**
	 * Resets the selected invoices for resend, then exports all pending OIOUBL invoices under a
	 * new process-log part. The whole run uses one transaction and one progress unit.
	 */
	public void exportInvoicesOIOUBL(CallbackObject pl,ArrayList selectedInvoices) throws ServerArchipelException{
		Transaction trans = null;
		long absLogProcessJobPartID=-1;
		long absLogProcessJobID=-1;
		int settingLogDestination = -1;
		ScheduledProcessLogFile logProcessing = null;
		
		String folderName=null;		

		
		Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);
			
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
			folderName = AppServer.getStringSettingValue("FINEXPORTDIRECTORY");
			
			long workstation_id = (getSession().getWorkstation()!=null)?getSession().getWorkstation().getID():-1;
			long systemUser_ID = (getSession().getSysUserProfile()!=null)?getSession().getSysUserProfile().getID():-1;
			
			AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject("MaintainInvoices", 
					    getSession().getCurrentBusinessUnit().getPlant().getID(), 
						workstation_id, systemUser_ID);
			
			if (absLogProcessJob!=null){
				absLogProcessJobID = absLogProcessJob.getID();
			}
			
			try {
				// If constructing the log file fails, the error is only logged and logProcessing
				// stays null.
				logProcessing = new ScheduledProcessLogFile("Export OIOUBL",String.valueOf(startTimestamp),null,0,absLogProcessJobID,settingLogDestination,folderName);
			} catch (ServerArchipelException e1) {
				ExceptionHandlerServer.handleWithLogOnly(e1,"");
			}
			// If the ScheduledProcessLogFile constructor throws, the error is only logged and
			// logProcessing stays null, so this call then throws a NullPointerException that none
			// of this method's catch blocks handle.
			absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();
			
			// reset all selected invoices so that they can be resent
			if (selectedInvoices!=null && selectedInvoices.size() > 0){
				// Previously exported selected invoices are reset first so the export that follows
				// picks them up again. An empty or null selection skips the reset and exports only
				// what is already pending.
				pdGenericInvoiceHeaderForExport.updateInvoiceHeaderEdiInfoForResendOIOUBL(trans,selectedInvoices);
			}
			// just export
			pdGenericInvoiceHeaderForExport.exportInvoicesOIOUBL(trans, absLogProcessJobPartID);			
			proxyPL.incrementBar();
			// The reset and the export are committed together. On an SQLException or a
			// cancellation there is no commit, and the transaction is only released.
			trans.commit();
		}
		catch(ProcessCancelledException e){
		}
		catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			try{
			proxyPL.endProcess(getSession());
			if(trans !=null)
				TransactionManager.getInstance().releaseTransaction(trans);
			}
			catch(Exception ex1){
				ExceptionHandlerServer.handle(ex1);
			}
		}
	}
	
	/**
	 * Export the Commission By Sales Person Report
	 * Parameters:  
	 * @param pl CallbackObject
	 * @param plantID long: Plant ID needed for creating the employee collection, email settings and employee email address      
	 * @param minDate long 
	 * @param maxDate long
	 * @param minRoute long 
	 * @param maxRoute long 
	 * @param showDrivers boolean 
	 * @param showSalesPersons boolean 
	 * @param showAccountManagers boolean
	 * @param showLevel int; 2 shows totals per turnover group  
	 * @param showTotalsPerEmployee boolean
	 * @param preview boolean
	 * @param printSelections boolean
	 * @param langCode String
	 * @throws ServerArchipelException
	 */
	public void exportCommissionBySalesPersonReport(CallbackObject pl,
			                            long plantID,
									    long minDate, 
									    long maxDate, 
									    long minRoute, 
									    long maxRoute, 
									    boolean showDrivers, 
									    boolean showSalesPersons, 
									    boolean showAccountManagers,
									    int showLevel,
									    boolean showTotalsPerEmployee,
									    boolean preview,
									    boolean printSelections,
									    String langCode,
									    boolean showInvoiceDetails,
									    boolean emailReport, 
									    boolean exportReport) throws ServerArchipelException{
		
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		
		try{
			long absLogProcessJobPartID=-1;
			long absLogProcessJobID=-1;
			int settingLogDestination = -1;
			ScheduledProcessLogFile logProcessing = null;
			
			String folderName=null;		
			
			
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL.startProcess();
			
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
	        folderName = AppServer.getStringSettingValue("COMMISSIONEXPORTDIR");
			
			long workstation_id = (getSession().getWorkstation()!=null)?getSession().getWorkstation().getID():-1;
			long systemUser_ID = (getSession().getSysUserProfile()!=null)?getSession().getSysUserProfile().getID():-1;
			
			AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject("ReportCommissionBySalesPerson",
																							getSession().getCurrentBusinessUnit().getPlant().getID(), 
																							workstation_id, systemUser_ID);
			
			if (absLogProcessJob!=null){
				absLogProcessJobID = absLogProcessJob.getID();
			}
			
			try {
				logProcessing = new ScheduledProcessLogFile("Email_Export_CommissionReport","",null,0,absLogProcessJobID,settingLogDestination,folderName);
			} catch (ServerArchipelException e1) {
				ExceptionHandlerServer.handleWithLogOnly(e1,"");
			}
			// If the constructor above failed, logProcessing is null here and the
			// NullPointerException goes to the outer catch. The run then ends before any employee
			// is processed.
			absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();
			
			// create the employee collection
            ArrayList<Employee> employeeList = pdEmployee.getAllEmployeeForCommissionReport(trans, plantID, langCode, ABSUtil.fromLongToDate(minDate),ABSUtil.fromLongToDate(maxDate));

            if (employeeList.size()>0) {
            	proxyPL.setNoOfUnitsBar(employeeList.size());
            	Iterator it = employeeList.iterator();
            
			    // check if folder for pdf to export exists
				String pathExportPDF=AppServer.getStringSettingValue("COMMISSIONEXPORTDIR")+File.separatorChar+"COMMISSION";
				File dir = new File(pathExportPDF);
				boolean folderCreated = false;
			    // The folder check runs only when at least one employee is found, so an empty
			    // selection never creates the directory. If mkdirs fails, the exception ends the
			    // whole run through the outer catch.
			    if (! dir.isDirectory()) {
					folderCreated = dir.mkdirs();
					if (!folderCreated){
						throw new Exception("Failed to create file!");
					}
				}
				
				
				//  populate the email setting: one object will be populated and than reused
				MailSender mailSender = billingService.getMailSender(trans, plantID); 
				SelectionCriteria sc = new SelectionCriteria();	
				sc.addCondition("PLANT_ID",1,Long.valueOf(plantID),9);
				sc.addCondition("documentType",1,Long.valueOf(15L),9);
				ArrayList alEmailSettings = pdEmailSetting.getCollection(trans,sc);
				// Zero matching settings and more than one matching setting are both rejected
				// here. A duplicate is treated the same as a missing setting, so get(0) further
				// down is never ambiguous.
				if (alEmailSettings==null || alEmailSettings.size() != 1){
					showMessage(proxyPL,logProcessing, "There is no email setting defined for commission document type!\r\n");
					// The empty exception is thrown only to jump to the outer catch, which hands
					// it to ExceptionHandlerServer. No employee gets a mail or an export unless
					// exactly one email setting matches the plant and document type 15.
					throw new Exception();
				}
				EmailSetting emailSetting = (EmailSetting)alEmailSettings.get(0);
		
				
			    while (it.hasNext()){
		    		Employee empl  = (Employee) it.next();
			    		
					ReportEngineNew ren = new ReportEngineNew("CommissionBySalesPerson.rpt");
					ren.setParameter("{?PARAM_EXPORT}", String.valueOf(true));
					ren.setParameter("{?PARAM_EMPLOYEENUMBER}", String.valueOf(empl.getEmployeeNumber()));
					ren.setParameter("{?PARAM_PLANT}", String.valueOf(plantID));
					ren.setParameter("{?PARAM_STARTDATE}", String.valueOf(minDate));
					ren.setParameter("{?PARAM_ENDDATE}", String.valueOf(maxDate));
					ren.setParameter("{?PARAM_FROM_ROUTE}", String.valueOf(minRoute));
					ren.setParameter("{?PARAM_TO_ROUTE}", String.valueOf(maxRoute));
					ren.setParameter("{?PARAM_SHOW_DRIVERS}", String.valueOf(showDrivers));					
					ren.setParameter("{?PARAM_SHOW_SALESPERSONS}", String.valueOf(showSalesPersons));
					ren.setParameter("{?PARAM_SHOW_ACCOUNTMANAGERS}", String.valueOf(showAccountManagers));					
					ren.setParameter("{?PARAM_TOTALS_PER_TURNOVERGROUP}", String.valueOf(showLevel == 2));
					ren.setParameter("{?PARAM_TOTALS_PER_EMPLOYEE}", String.valueOf(showTotalsPerEmployee));
					ren.setParameter("{?PARAM_PRINT_SELECTIONS}", String.valueOf(printSelections));
					ren.setParameter("{?PARAM_LANGUAGE_CODE}", String.valueOf(langCode));
					ren.setParameter("{?PARAM_SHOW_INVOICE_DETAILS}", String.valueOf(showInvoiceDetails));				
					
					// The report server connection is set and opened again for every employee,
					// before either the email branch or the export branch exports the PDF.
					PrintingEngineManager.getInstance().setReportServerName(ServerMgr.getInstance().getReportServerHost());
				    PrintingEngineManager.getInstance().setReportServerRMIport(ServerMgr.getInstance().getReportServerRMIPort());
				    PrintingEngineManager.getInstance().connectReportServer();
				    
					if (emailReport) {
						showMessage(proxyPL,logProcessing, ((getSendInvoiceResourceBundle().getString("msgEmailEmployee"))+ (empl.getEmployeeNumber())+"\r\n"));
						
						// create filename
						String pathExportPDFEmail=AppServer.getStringSettingValue("PDFEXPORTPATH")+File.separatorChar+"COMMISSION";
						Calendar cal = Calendar.getInstance();
						// The timestamp is built from the year, month, day, hour, minute and
						// second, each passed through fill2chars. The month is 1-based because
						// Calendar.MONTH counts from 0, so March 5 09:07:03 gives month "03", day
						// "05" and "090703" for the time.
						String nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR)))+
								ABSUtil.fill2chars(String.valueOf(1+cal.get(Calendar.MONTH)))+
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE)))+
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))+
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)))+
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.SECOND)));
						String path=pathExportPDFEmail+File.separatorChar+String.valueOf(empl.getEmployeeNumber());
						// The email file name is "<employeeNumber> - <nameDate>". The path rebuilt
						// for fileName further down must match this pattern and setPdfExportPath
						// exactly, or the exists() check will never find the PDF.
						ren.setFileNameForExport(String.valueOf(empl.getEmployeeNumber()+" - "+nameDate));
						ren.setPdfExportPath(path);
						ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(1,4,1L));
						PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren,
																					     getSession().getWorkstationCode(),
																					     getSession().getLocale(),
																					     "PDF",null,2);
					
						// send mail
						String fileName = path+File.separatorChar+String.valueOf(empl.getEmployeeNumber())+" - "+nameDate+".pdf";
						File fileToSend = new File(fileName);
						// If the exported PDF is not found, no mail is sent and no message is
						// shown for this employee.
						if (fileToSend.exists()){
							String employeeMailAddress = pdEmployee.getEmployeeEmailAddressForEmpNumberAndPlant(trans, empl.getEmployeeNumber(), plantID);
							// With no address, the bar is incremented here and again at the end of
							// the loop, so this employee advances the progress bar twice.
							if(employeeMailAddress==null){
								showMessage(proxyPL,logProcessing, (getSendInvoiceResourceBundle().getString("msgNotSentToEmployee")+ (empl.getEmployeeNumber())+ " because there is no email address specified."+"\r\n"));
								proxyPL.incrementBar();
							}
							else{
								String to[] = {employeeMailAddress};
								String cc[] = {emailSetting.getToCC()};
								String bcc[] = {emailSetting.getToBCC()};
								mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(),fileName);
								// The delay is taken from the email setting and is applied only
								// after a mail has actually been sent. A delay of 0 skips the
								// sleep.
								if (emailSetting.getDelay()!=0){
									Thread.sleep(emailSetting.getDelay());
								}
								showMessage(proxyPL,logProcessing, (getSendInvoiceResourceBundle().getString("msgSuccessfulSentToEmployee")+ (empl.getEmployeeNumber())+"\r\n"));
							}
						}					
					}
				
				
					// Email and export are independent flags. When both are set, the report is
					// exported twice: once under PDFEXPORTPATH for the mail and once under
					// COMMISSIONEXPORTDIR. Each copy gets its own timestamp.
					if (exportReport) {
						// just export					
				    	showMessage(proxyPL,logProcessing, (getSendInvoiceResourceBundle().getString("msgExportEmployee")+ (empl.getEmployeeNumber())+"\r\n"));
			    		
			    		// export PDF file on server
			    		String pathExportPDFEmail=AppServer.getStringSettingValue("COMMISSIONEXPORTDIR")+File.separatorChar+"COMMISSION";
			    		String path=pathExportPDFEmail+File.separatorChar+String.valueOf(empl.getEmployeeNumber());
			    		Calendar cal = Calendar.getInstance();
						String nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR)))+
						                  ABSUtil.fill2chars(String.valueOf(1+cal.get(Calendar.MONTH)))+
						                  ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE)))+
						                  ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))+
						                  ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)))+
						                  ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.SECOND)));  	
						// The export file name also includes the employee name,
						// "<number>-<name>-<nameDate>", unlike the email file name.
						ren.setFileNameForExport(String.valueOf(empl.getEmployeeNumber())+"-"+empl.getName()+"-"+nameDate);
						ren.setPdfExportPath(path);
						ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(1,4,1L));
						PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren,
						                                             getSession().getWorkstationCode(),
						                                             getSession().getLocale(),
						                                             "PDF",null,2);
					    showMessage(proxyPL,logProcessing, (getSendInvoiceResourceBundle().getString("msgSuccessfulExportedToEmployee")+ (empl.getEmployeeNumber())+"\r\n"));
						showMessage(proxyPL,logProcessing, (getSendInvoiceResourceBundle().getString("msgFolder")+ (path) + "\r\n"));
					}
				proxyPL.incrementBar();
			}// end while
            }
            else{
            	// With no employees, the bar is given a single unit so the progress run still
            	// completes.
            	proxyPL.setNoOfUnitsBar(1);
            	showMessage(proxyPL,logProcessing, "No Employee to send email / export.\r\n");
            	proxyPL.incrementBar();
            }
		}
		catch(Exception ex){
			// Every failure inside the run, including the deliberate throws above, ends here. No
			// transaction is committed or rolled back in this method.
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			try{
				proxyPL.endProcess(getSession());
				if (trans!=null){
					TransactionManager.getInstance().releaseTransaction(trans);
				}
			}
			catch(Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
		
	public ArrayList getOrderTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException{
		Transaction trans = null;
		ArrayList allData = new ArrayList();
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			allData = pdRouteTransaction.getOrderTransactionsForCheckInScreen(trans, conditions);	    
    	}
		catch(Exception ex){
    		ExceptionHandlerServer.handle(ex);
    	}
		finally{
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return allData;		
	}

	public int countRouteTransPerCategory(long routeControl_id,long routeTransCategory_id,boolean approveManually) throws ServerArchipelException{
		Transaction trans = null;
    	try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdRouteTransaction.countRouteTransPerCategory(trans, routeControl_id,routeTransCategory_id,approveManually);
    	}
    	catch(Exception ex){
    		ExceptionHandlerServer.handle(ex);
    	}
    	finally{
    		if (trans != null){
    			TransactionManager.getInstance().releaseTransaction(trans);
    		}
    	}
    	// -1 is returned only after a handled exception, which lets callers tell a failure apart
    	// from a real count of 0.
    	return -1;
	}
		
	public void storeAllRouteTransactions(ArrayList<RouteTransaction> routeTransactionList) throws ServerArchipelException{
		Transaction trans = null;
    	try{
    		
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// All updates share one transaction. The first failure rolls back every update in the
    		// list, and a null list also ends in a rollback through the catch.
    		for (RouteTransaction rt : routeTransactionList){
    			pdRouteTransaction.updateRouteTransaction(trans, rt);		
    		}
    		trans.commit();
    	}
    	catch(Exception ex){
    		if (trans!=null){
				trans.rollback();
			}
    		ExceptionHandlerServer.handle(ex);
    	}
    	finally{
    		if (trans!=null){
    			TransactionManager.getInstance().releaseTransaction(trans);
    		}
    	}
	}
	
	/**
	 * Checks whether an auto soil quantity exceeds the delivered quantity
	 * @param plpcID
	 * @param quantity                                                     
	 */
	public boolean existsAutoSoilThatExceedsDelQty(long plpcID,int quantity,int dayNr,long standardDeliveryLineID)throws ServerArchipelException{
    	Transaction trans = null;
    	try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdAutoSoilQuantity.existsAutoSoilThatExceedsDelQty(trans, plpcID, quantity, dayNr, standardDeliveryLineID);
    	}
		finally{
    		if(trans !=null)
    			TransactionManager.getInstance().releaseTransaction(trans);
    	}
	}
	
        
	/**
	 * Returns the soil bag tag with the given number, or null on error
	 * @param soilBagTagNumber
	 */
	public PersistentObject getSoilBagTag(String soilBagTagNumber) throws ServerArchipelException{
		Transaction trans = null;
		SoilBagTag sbt = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			sbt = pdSoilBagTag.getSoilBagTag(trans,soilBagTagNumber);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			// Returns null after a handled error. A null result can also mean no tag matches the
			// number.
			return null;
		}
		finally{
			if (trans!=null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return sbt;
	}
	public ArrayList getSoilBagTagNumbersForSoilTicket(long soilTicketID) throws ServerArchipelException {
		Transaction trans=null;
		try{
			trans= TransactionManager.getInstance().getTransaction(getSession());
			return pdSoilBagTag.getSoilBagTagNumbersForSoilTicket(trans,soilTicketID);
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			// Returns null on a handled error.
			return null;
		}finally{			
			// This release has no null check, so a failure inside getTransaction passes a null
			// transaction to releaseTransaction.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public void updateStatus(String scannedSoilBagTag) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdSoilBagTag.updateStatus(trans,scannedSoilBagTag);
			// Only a successful update is committed. On an exception the transaction is released
			// uncommitted.
			trans.commit();
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			if(trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	public void updateASQ(long plpcID,int dayNr,int amount) throws ServerArchipelException{
		Transaction trans=null;
		try{
			trans= TransactionManager.getInstance().getTransaction(getSession());
			pdAutoSoilQuantity.updateASQ(trans, plpcID,dayNr,amount);
			// Only a successful update is committed. On an exception the transaction is released
			// uncommitted.
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if(trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}
	
	public void removeASQ(long plpcID,int dayNr) throws ServerArchipelException{
		Transaction trans=null;
		try{
			trans= TransactionManager.getInstance().getTransaction(getSession());
			pdAutoSoilQuantity.removeASQ(trans, plpcID, dayNr);
			// Only a successful removal is committed. On an exception the transaction is released
			// uncommitted.
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if(trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}
}
