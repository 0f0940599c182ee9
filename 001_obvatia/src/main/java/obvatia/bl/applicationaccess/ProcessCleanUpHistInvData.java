/*
 * Runs a scheduled clean-up over the invoice headers that a query returns. For each one it deletes
 * that invoice's COSTCENTERHISTINVDATA rows and sets a status on the header, committing every
 * invoice separately. The temporary-table delete runs before the query and again in the finally
 * block, so it runs whether the run succeeds or fails. Progress messages and counts go to a
 * scheduled-process log file built from the plant process.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCostCenterHistInvData;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class ProcessCleanUpHistInvData extends MethodObject{

	/**
	 * Static, so it is shared by all instances, and every constructor call reassigns it.
	 */
	protected static ABSResourceBundle res;
	private Transaction trans;
	private PlantProcess plantProcess;

	private ScheduledProcessLogFile log 		= null;

	protected IPDCostCenterHistInvData pdCostCenterHistInvData;
	private IPDInvoiceHeader pdInvoiceHeader;

	public ProcessCleanUpHistInvData(Transaction trans, PlantProcess plantProcess) throws ServerArchipelException{
		this.trans = trans;
		this.plantProcess = plantProcess;
		res = ABSResourceBundle.getBundle("ProcessCleanUpHistInvData_Res");
	}

	public void run() throws Exception {
		// Stays -1 when the plant process has no log job.
		long absLogProcessJobID = -1;
		try {
			// Database errors here, meaning a SQLException or a message containing "Database", are
			// ignored and the run goes on. Any other exception leaves run() before the log file
			// exists.
			pdInvoiceHeader.deleteTempTableInvoiceHeadersForCleanUpHistInvData(trans);
		} catch (Exception e1) {
			if(e1.getMessage().contains("Database")||e1 instanceof SQLException) {
				//ignore: database errors here do not stop the process
			}else {
				throw e1;
			}
		}
		try {
			AbsLogProcessJob absLogProcessJob = plantProcess.getAbsLogProcessJob();
    		if(absLogProcessJob!=null){
    			absLogProcessJobID = absLogProcessJob.getID();
    		}
			log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantProcess.getLastRun()), "", 0, absLogProcessJobID, ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()), null);

			log.addMessageLinePlusNewLine(res.getString("msgCleanUpHistInvDataStarted"));

			int noOfCleanedUpInvoices = 0;

			// The log is passed in so the query can write its own messages to it.
			ArrayList invoices =  pdInvoiceHeader.getInvoiceHeadersForCleanUpHistInvData(trans, log);
			if(invoices!=null && invoices.size()>0) {

				Iterator<InvoiceHeader> it = invoices.iterator();
				while (it.hasNext()) {
					InvoiceHeader ih = it.next();
					// Each invoice commits on its own. A failure rolls back only that invoice, is
					// logged at level 3 and the loop moves on, so the counter grows only for
					// committed invoices.
					try {
						pdCostCenterHistInvData.removeRecords(trans, "COSTCENTERHISTINVDATA", "INVOICEHEADER_ID", ih.getID());
						pdInvoiceHeader.updateCostCenterHistInvDataStatus(trans, ih.getID(), 2L);
						noOfCleanedUpInvoices += 1;
						trans.commit();
					}catch (Exception e) {
						// log to log-file - dont let the process fail because of 1 failed record
						log.addMessageLinePlusNewLine(res.getString("msgDeleteError1") + " " + ih.getInvoiceNumber() + " " + res.getString("msgDeleteError2"), 3);
						trans.rollback();
					}
				}
			}
			
			// The initial count is 0 when the query returned null. For example, 10 found and 8
			// cleaned up gives lines with 10 and 8.
			log.addMessageLinePlusNewLine(res.getString("msgInitially1") + " " + (invoices!=null?invoices.size():0) + " " + res.getString("msgInitially2"));
			log.addMessageLinePlusNewLine(res.getString("msgCleanedUp1") + " " + noOfCleanedUpInvoices + " " + res.getString("msgCleanedUp2"));
			
			log.addMessageLinePlusNewLine(res.getString("msgEnded"));
			
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"");
		}finally{
			 // The temporary table is cleared and the log closed here, even after a failure.
			 try {
				 pdInvoiceHeader.deleteTempTableInvoiceHeadersForCleanUpHistInvData(trans);
				if(log!=null)log.end();
			} catch (Exception lastException) {
				ExceptionHandlerServer.handleWithLogOnly(lastException,"");
			}
		}

		log = null;
	}
}
