package obvatia.bl.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class GarmentDispenserInterface extends MethodObject {
	private Charset asciiCharset;
	private String charsetName;

	private Session session;
	private IPDCustomer pdCustomer;
	private IPDWearerEmployment pdWearerEmployment;
	ABSResourceBundle res;
	private Plant processPlant = null;

	
	private int interfaceType;
	
	private ArrayList prodCodeIssue = null;
	
	private ArrayList recordsUnimat = null;
	

	/**
	 * Export of the garments in circulation of a customer for a KR garment dispenser
	 * 
	 * @throws IOException
	 * @throws ServerArchipelException 
	 */
	public void exportGarmentsKR(Transaction trans,
			ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, BufferedWriter file, long customerID, 
			String minGDCode, String maxGDCode,
			Date fromIssueDate, Date toIssueDate, boolean includeAssigned,CustomerGarmentDispenser cgd) throws IOException, ServerArchipelException {

		Customer customer = pdCustomer.getCustomerMinimalInfo(trans, customerID);
		proxyPL.setMessage(res.getString(" proxyPL_Message88"));
		log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message88"));
		prodCodeIssue = new ArrayList();
		boolean exportSecondary = false;
		try {
			// If the setting cannot be read, the export for this customer stops before any garment
			// is read or written.
			exportSecondary = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTSECONDARYIDCODE");
		} catch (Exception e) {
			proxyPL.setMessage(res.getString(" proxyPL_Message6") + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_"));
			log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message6") + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_"));
			ExceptionHandlerServer.handle(e);
			return;
		}
		
		ArrayList garments = pdWearerEmployment.getGarmentsInCirculation(trans, customerID,   
				minGDCode, maxGDCode,
				fromIssueDate, toIssueDate, includeAssigned);
		
		//If no garments to issue
		if (garments == null || garments.size() == 0){
			proxyPL.setMessage("\t" + res.getString(" proxyPL_Message89"));
			log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message89"));
			return;
		}
		
		// recordsUnimat is created only once and never cleared here, so records from earlier calls
		// on the same object are kept and added to.
		if (recordsUnimat == null)
			recordsUnimat = new ArrayList();
		Customer cust = null;
		
		try {
			cust = pdCustomer.getCustomerMinimalInfo(trans, customerID);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		proxyPL.setNoOfUnitsBar(garments.size());
		Iterator it = garments.iterator();
		long prevWearer = -1;
		
		String prdCode = "";
		String sizeCode = "";
		
		while (it.hasNext()) {
			UniqueItemNonPool ui = (UniqueItemNonPool) it.next();
			// Garments are expected grouped by wearer; the wearer heading is logged only when the
			// wearer number changes from the previous garment.
			if (prevWearer != ui.getWearerEmployment().getWearer().getWearerNumber()){
				proxyPL.setMessage("\t" + res.getString(" proxyPL_Message71") + " " + ui.getWearerEmployment().getWearer().getWearerNumber());
				log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message71") + " " + ui.getWearerEmployment().getWearer().getWearerNumber());
			prevWearer = ui.getWearerEmployment().getWearer().getWearerNumber();
			}
			
			// With EXPORTSECONDARYIDCODE on, a garment without a secondary ID produces no record;
			// the bar is still incremented so the count matches the size set by setNoOfUnitsBar.
			if (exportSecondary &&  (ui.getSecondaryID() == null || ui.getSecondaryID().equals(""))){
				proxyPL.setMessage("\t" + res.getString(" proxyPL_Message92") + " " +  ui.getPrimaryID() + "." + res.getString("Line_not_exported"));
				log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message92") + " " +  ui.getPrimaryID() + "." + res.getString("Line_not_exported"));
				proxyPL.incrementBar();
				continue;
			} else if (exportSecondary){
				proxyPL.setMessage("\t" +res.getString(" proxyPL_Message94") + " " + ui.getSecondaryID());
				log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message94") + " " + ui.getSecondaryID());
			} else {
				proxyPL.setMessage("\t\t" + res.getString(" proxyPL_Message90") + " " + ui.getPrimaryID());
				log.addMessageLinePlusNewLine("\t\t" + res.getString(" proxyPL_Message90") + " " + ui.getPrimaryID());
			}
			
			// prdCode uses the legacy product code when it is non-null and non-empty, otherwise
			// the product code; the next if/else decides the final value, so an empty legacy code
			// falls back to the product code.
			prdCode = ui.getProduct().getLegacyProductCode() == null? ui.getProduct().getCode(): ui.getProduct().getLegacyProductCode();
			if (ui.getProduct().getLegacyProductCode() != null && !ui.getProduct().getLegacyProductCode().equals(""))
				prdCode = ui.getProduct().getLegacyProductCode();
			else
				prdCode = ui.getProduct().getCode();
			
			// Unlike the product code, an empty (non-null) legacy size code is kept as is and
			// written as a blank 12-character field.
			sizeCode = ui.getSizeDefinition().getLegacySizeCode() == null? ui.getSizeDefinition().getCode(): ui.getSizeDefinition().getLegacySizeCode();
			
			// interface types 3 and 4 collect issue records instead of writing file lines
			if (interfaceType == 3 || interfaceType == 4) {

				prdCode = ui.getProduct().getLegacyProductCode() == null? ui.getProduct().getCode(): ui.getProduct().getLegacyProductCode();
				String expID = ui.getPrimaryID(); 
				if (exportSecondary){
					expID = ui.getSecondaryID();
				}
				if (ui.getProduct().getLegacyProductCode() != null && !ui.getProduct().getLegacyProductCode().equals(""))
					prdCode = ui.getProduct().getLegacyProductCode();
				else
					prdCode = ui.getProduct().getCode();

				// Issue records are built only for dispensers whose code is all digits; any other
				// dispenser code is logged and its garment is skipped, though the progress bar
				// still advances.
				if (ABSUtil.containsJustDigits(ui.getWearerEmployment().getGarmentDispenser().getCode())){
					String hlpStr = getIssueGarmentsToWearer(trans, ui.getWearerEmployment().getWearer().getWearerNumber(),
							ui.getWearerEmployment().getWearer(), expID, prdCode, sizeCode, ui.getWearerEmployment().getGarmentDispenser().getCode(), cust, -1, ui.getProduct().getCode(), log);
					recordsUnimat.add(hlpStr);
					// prodCodeIssue keeps each product code once, however many garments carry it.
					if (!prodCodeIssue.contains(prdCode))
						prodCodeIssue.add(prdCode);
				} else {
					log.addMessageLinePlusNewLine("\t" + res.getString("GarmentDisp_NotNumeric1") + " " + ui.getWearerEmployment().getGarmentDispenser().getCode() + " " +  res.getString("GarmentDisp_NotNumeric2"));
				}
				proxyPL.incrementBar();
				continue;
			}
			
			// Fixed-width record: "500", two 24-character IDs, 12-character product, size, wearer
			// and customer fields, a 2-character dispenser number, then CRLF. That gives 3 + 48 +
			// 48 + 2 = 101 characters before the line end.
			file.write("500"); // record number
			String hlpStr="";
			
			if (exportSecondary){
				hlpStr = ui.getSecondaryID(); // itemIdentifier
				file.write(ABSUtil.rightPad(hlpStr, 24, ' '));

				hlpStr = ui.getPrimaryID(); // itemIdentifier
				file.write(ABSUtil.rightPad(hlpStr, 24, ' '));
			} else {
				hlpStr = ui.getPrimaryID(); // itemIdentifier
				file.write(ABSUtil.rightPad(hlpStr, 24, ' '));

				hlpStr = ""; // itemIdentifier
				file.write(ABSUtil.rightPad(hlpStr, 24, ' '));
			}
			
			file.write(ABSUtil.rightPad(prdCode, 12, ' '));

			file.write(ABSUtil.rightPad(sizeCode, 12, ' '));
			
			// For a pool dummy wearer, the garment with sequence number 2 is written with a blank
			// wearer field.
			if (ui.getWearerEmployment().getWearer().isDummyForPool() && ui.getGarmentSequenceNumber() == 2 )
				hlpStr = "";
			else {
				// The customer employee number replaces the wearer number only for interface type
				// 2 when the dispenser settings ask for the wearer ID field.
				boolean useAdminNumber = interfaceType == 2 && cgd != null && cgd.getUseWearerIDField() == 1;
				hlpStr = useAdminNumber ? ui.getWearerEmployment().getWearer().getCustomerEmployeeNumber()
					: String.valueOf(ui.getWearerEmployment().getWearer().getWearerNumber());
			}
			file.write(ABSUtil.rightPad(hlpStr, 12, ' '));

			hlpStr = String.valueOf(customer.getNumber());
			file.write(ABSUtil.rightPad(hlpStr, 12, ' '));

			hlpStr = String.valueOf(ui.getWearerEmployment().getGarmentDispenser()
					.getDispenserNumber()).trim();
			// The dispenser field holds 2 characters, so a longer number is cut, e.g. "123"
			// becomes "12", and a warning is logged.
			if (hlpStr.length() > 2) {
				hlpStr = hlpStr.substring(0, 2);
				proxyPL.setMessage("\t" + res.getString("proxyPL_Message702") + " " + res.getString(" proxyPL_Message86"));
				log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message702") + " " + res.getString(" proxyPL_Message86"));
			}
			
			file.write(ABSUtil.rightPad(hlpStr, 2, ' '));
			file.write("\r\n");
			proxyPL.incrementBar();
		}
		// Commits only after every line is written or collected; the early returns above leave
		// without committing.
		trans.commit();
	}


	/**
	 * Export to Garment Dispenser
	 * 
	 * @throws ServerArchipelException 
	 */
	public void exportToGarmentDispenser(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException {
		AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
		long absLogProcessJobID = -1;
		int systemSettingLogDestination = 1;
		
		ScheduledProcessLogFile log = null;
        
        try {
    		int chset = 0;
    		try {
    			chset = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(),  "EXPORTCHARSET");
    		} catch (Exception ex){
    			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
    			chset = 0;
    		}
    		// Failure to read EXPORTCHARSET falls back to setting value 0 instead of aborting the
    		// export.
    		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
			asciiCharset 	= Charset.forName(charsetName);

        	processPlant = plantprocess.getPlant();
        	
    		if (absLogProcessJob != null){
    	         absLogProcessJobID = absLogProcessJob.getID();
    	         // With a job attached, the destination is 2 when the job also writes to a file,
    	         // otherwise 0; without a job it stays 1.
    	         systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
    		}
            log = new ScheduledProcessLogFile("ExportGarmentDispenser", ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())),absLogProcessJobID ,systemSettingLogDestination){
            	   @Override
            	   public void addMessageLine(String msg, int priority, boolean addNewLine) throws ServerArchipelException {
            		   // When a message contains the text of proxyPL_Message871, the current stack
            		   // trace is also written to the server log.
            		   if (msg != null && msg.indexOf(res.getString(" proxyPL_Message871")) >= 0)
            		   ExceptionHandlerServer.addToLog(new Timestamp(System.currentTimeMillis()) + " " + ABSUtil.getPrintStackTrace(0, -1 ));
            		   
            		   super.addMessageLine( msg,  priority,  addNewLine);
            	   }
            	   
            };
			
    		// The five exports run in this order on one transaction; an exception in any of them
    		// rolls back the whole transaction and skips the ones after it.
    		exportToLCTGarmentDispenser(trans,log,  plantprocess);
    		exportToKRGarmentDispenser(trans,  log,  plantprocess);
    		exportToUNIMATGarmentDispenser(trans, log,  plantprocess);
    		exportABSStandardGarmentDispenser(trans,log,  plantprocess);
    		exportWalkAndClosetGarmentDispenser(trans,log,  plantprocess);

		} catch (Exception e) {
			trans.rollback();
			try {
				// An error while logging the failure is ignored so that the original exception
				// still gets handled.
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException e1) {
			}
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			// The log is closed on every path, including failures, as long as it was created.
			if (log != null) {
				try {
					log.end(true);
				} catch (ServerArchipelException e) {
				}
			}
		}
	}

	/**
	 * Enhanced names use a lowercase "s" plus a full timestamp with seconds, e.g.
	 * s20240305143012.dat. The classic name encodes the month in one character, so it stays short.
	 */
	private String getKRFileName(boolean isEnhanced){
		if (isEnhanced){
			String result = "s";
			result = result + new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
			return result + ".dat";
		}
		String result = "S";
		Calendar cal= Calendar.getInstance();
		int month = cal.get(Calendar.MONTH) + 1;
		// Months 1-9 are written as digits and 10, 11 and 12 as A, B and C. For example, 5 March
		// 09:07 gives S3050907.TXT, so names repeat within the same minute and again each year.
		if( month < 10 ){
			result = result + String.valueOf(month);
		} else
		if( month == 10 ){
			result = result + "A";
		} else
		if( month == 11 ){
			result = result + "B"; 
		} else{
			result = result + "C";
		}
			
		result = result 
			+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))
			+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))
			+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));
		return result + ".TXT";
	}
}
