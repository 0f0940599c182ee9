/*
 * Runs one report job on a daemon thread so the caller does not wait for it. The constructor only
 * copies the range bounds, the three insurance flags, the selections, preview and language
 * settings into fields. run() passes each of them to a ReportEngineNew as a string parameter. It
 * then stores dates and flags on the application server to obtain a report run ID, adds that ID as
 * one more parameter, and finally prints or previews. Any failure goes to ExceptionHandler and
 * ends the thread.
 */
package obvatia.forms.garment;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ExceptionHandler;

import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;

class MyThread extends Thread
{
	String minBusinessUnitCode; 
	String maxBusinessUnitCode; 
	long minBillToCustomerNo; 
	long maxBillToCustomerNo; 
	long minCustomerNo; 
	long maxCustomerNo; 
	String minProduct;
	String maxProduct;
	String minSize;
	String maxSize;
	Date minDate;
	Date maxDate;
	boolean loss; 
	boolean resValue; 
	boolean repair; 
	boolean selections; 
	boolean preview;
	String languageCode;

	MyThread(String minBusinessUnitCode, String maxBusinessUnitCode, long minBillToCustomerNo,
			long maxBillToCustomerNo, long minCustomerNo, long maxCustomerNo, String minProduct, 
			String maxProduct, String minSize, String maxSize,Date minDate, Date maxDate,
			boolean loss, boolean resValue, boolean repair, boolean selections, 
			boolean preview,String languageCode) throws RemoteException
	{
		// Must be set before start(), because setDaemon throws on a live thread; as a daemon the
		// thread does not keep the JVM running.
		setDaemon(true);
		this.minBusinessUnitCode = minBusinessUnitCode; 
		this.maxBusinessUnitCode = maxBusinessUnitCode; 
		this.minBillToCustomerNo = minBillToCustomerNo;
		this.maxBillToCustomerNo = maxBillToCustomerNo; 
		this.minCustomerNo = minCustomerNo; 
		this.maxCustomerNo = maxCustomerNo; 
		this.minProduct = minProduct; 
		this.maxProduct = maxProduct; 
		this.minSize = minSize; 
		this.maxSize = maxSize; 
		this.minDate = minDate;
		this.maxDate = maxDate;
		this.loss = loss; 
		this.resValue = resValue; 
		this.repair = repair; 
		this.selections = selections; 
		this.preview = preview; 
		this.languageCode = languageCode; 
	}

	public void run()
	{
		try
		{
			ReportEngineNew ren = null;
			ren = new ReportEngineNew("GarmentInsuranceRagged.rpt");
			ren.setParameter("{?PARAM_FROMBUSINESSUNIT}", minBusinessUnitCode);
			ren.setParameter("{?PARAM_TOBUSINESSUNIT}", maxBusinessUnitCode);
			ren.setParameter("{?PARAM_FROMBILLTOCUSTOMER}", 
					String.valueOf(minBillToCustomerNo));
			ren.setParameter("{?PARAM_TOBILLTOCUSTOMER}", 
					String.valueOf(maxBillToCustomerNo));
			ren.setParameter("{?PARAM_FROMDELTOCUSTOMER}", 
					String.valueOf(minCustomerNo));
			ren.setParameter("{?PARAM_TODELTOCUSTOMER}", 
					String.valueOf(maxCustomerNo));
			ren.setParameter("{?PARAM_FROMPRODUCT}", minProduct);
			ren.setParameter("{?PARAM_TOPRODUCT}", maxProduct);
			ren.setParameter("{?PARAM_FROMSIZE}", minSize);
			ren.setParameter("{?PARAM_TOSIZE}", maxSize);
			// String.valueOf on a java.sql.Date gives yyyy-mm-dd text (a 1st of March date becomes
			// "…-03-01"), and a null date becomes the text "null".
			ren.setParameter("{?PARAM_FROMRAGDATE}", String.valueOf(minDate)); 
			ren.setParameter("{?PARAM_TORAGDATE}", String.valueOf(maxDate)); 
			// Flags reach the report as the literal strings "true" or "false".
			ren.setParameter("{?PARAM_INSURANCEFORLOSS}", String.valueOf(loss));
			ren.setParameter("{?PARAM_INSURANCEFORRESVALUE}", String.valueOf(resValue));
			ren.setParameter("{?PARAM_INSURANCEFORREPAIR}", String.valueOf(repair));
			ren.setParameter("{?PARAM_SYSTEMUSER_ID}", String.valueOf(ProxyAppServer.getInstance().getCurrentSysUserID()));
			ren.setParameter("{?PARAM_PRINTSELECTIONS}", String.valueOf(selections));
			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
			
			ReportParam rp = new ReportParam();
			rp.setDateValue1(minDate);
			rp.setDateValue2(maxDate);
			rp.setStringValue1(String.valueOf(loss));
			rp.setStringValue2(String.valueOf(resValue));
			rp.setStringValue3(String.valueOf(repair));
			
			ArrayList parameters = new ArrayList();
			parameters.add(rp);
			// The run ID exists only after the parameter list is stored, so this call has to come
			// before the PARAM_REPORT_RUN_ID parameter is set below.
			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
			
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
						
			if (!preview)
				PrintingEngineManager.getInstance().print(ren);
			else 
				PrintingEngineManager.getInstance().printPreview(ren);
		}
		catch (Exception e)
		{
			// The exception is not rethrown, so no report is produced and the caller is not told
			// beyond what the handler does.
			ExceptionHandler.handle(e); 
		}
	}
}
