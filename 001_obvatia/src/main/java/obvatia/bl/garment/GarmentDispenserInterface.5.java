package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Writes garment dispenser export data for one customer, either as fixed-width text lines or as
 * records collected in recordsUnimat, depending on interfaceType.
 */
public class GarmentDispenserInterface extends MethodObject
{
	private IPDCustomer pdCustomer;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDWearer pdWearer;
	private IPDWearerInventory pdWearerInventory;
	ABSResourceBundle res;
	private int interfaceType;
	
	private ArrayList recordsUnimat=null;
	
	public void exportWearersKR(Transaction trans, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, BufferedWriter file, long customerID, String minGDCode, String maxGDCode, CustomerGarmentDispenser cgd) 
		throws IOException, ServerArchipelException
	{
		Customer customer = pdCustomer.getCustomerMinimalInfo(trans, customerID);
	
		proxyPL.setMessage(res.getString(" proxyPL_Message97"));   
		log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message97"));
		//fetching all employments that are linked to a garment dispenser
		ArrayList employments = pdWearerEmployment.getEmploymentsWithGarmentDispenser(trans, customerID, minGDCode, maxGDCode);

		if(employments!=null && employments.size()!=0){
			proxyPL.setNoOfUnitsBar(employments.size());
			Iterator it = employments.iterator();
			while(it.hasNext()){
				WearerEmployment we = (WearerEmployment)it.next();
				proxyPL.setMessage("\t" + res.getString(" proxyPL_Message71") + " " +  we.getWearer().getWearerNumber());
				log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message71") + " " +  we.getWearer().getWearerNumber());
				String hlpStr = "";
				// Interface types 3 and 4 write nothing to the file here; each numeric dispenser
				// employment instead adds one string from getAddWearer to recordsUnimat.
				if (!(interfaceType==3 || interfaceType==4))
				{
					//if configured, the customer's employee number is exported instead of the wearer number
					file.write("400");
					// The customer employee number replaces the wearer number only for interface
					// type 2 with a dispenser whose wearer ID field flag is 1; the same rule is
					// repeated for the 600 lines so both record kinds carry the same key.
					boolean useAdminNumber = interfaceType==2 && cgd!=null && cgd.getUseWearerIDField()==1;
					hlpStr = useAdminNumber ? we.getWearer().getCustomerEmployeeNumber() : String.valueOf(we.getWearer().getWearerNumber());
					// Each 400 line is a fixed-width record, so field order and widths set the
					// column positions the receiver reads.
					file.write(ABSUtil.rightPad(hlpStr,12,' '));
					if (we.getCardNumber()==null) we.setCardNumber("");
					file.write(ABSUtil.rightPad(we.getCardNumber(),24,' '));
					file.write(ABSUtil.rightPad(we.getWearer().getSearchName(),40,' '));
					if (we.getWearer().getFirstName()==null) we.getWearer().setFirstName("");
					// First names longer than 20 characters are cut to 20 and a message is logged;
					// shorter names are padded to 20.
					if(we.getWearer().getFirstName().length()>20){
						file.write(we.getWearer().getFirstName().substring(0,20));
						proxyPL.setMessage("\t\t" + res.getString("proxyPL_Message711"));
						log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message711"));
					}else{
						file.write(ABSUtil.rightPad(we.getWearer().getFirstName(),20,' '));
					}
					hlpStr =  String.valueOf(customer.getNumber()).trim();
					// Customer and department numbers keep at most 12 characters; cutting them
					// still writes a full 12-character field.
					if(hlpStr.length()>12){
						file.write(ABSUtil.rightPad(hlpStr.substring(0,12),12,' '));
						proxyPL.setMessage("\t\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
						log.addMessageLinePlusNewLine("\t\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
					}else{
						file.write(ABSUtil.rightPad(hlpStr,12,' '));
					}
					hlpStr =  String.valueOf(we.getDistributionPoint().getDepartment().getNumber()).trim();
					if(hlpStr.length()>12){
						file.write(ABSUtil.rightPad(hlpStr.substring(0,12),12,' '));
						proxyPL.setMessage("\t\t" + res.getString(" proxyPL_Message99") + " " + res.getString("proxyPL_Message712"));
						log.addMessageLinePlusNewLine("\t\t" + res.getString(" proxyPL_Message99") + " " + res.getString("proxyPL_Message712"));
					}else{
						file.write(ABSUtil.rightPad(hlpStr,12,' '));
					}
					
					
					// Enhanced dispensers send the distribution point number in this 12-character
					// field; otherwise the cost center code is sent.
					if(cgd.isEnhanced()){
						hlpStr = String.valueOf(we.getDistributionPoint().getDistributionPointNumber());
					} else
					hlpStr =  we.getDistributionPoint().getCostCenter().getCode();
					file.write(ABSUtil.rightPad(hlpStr,12,' '));
					Calendar cal2 = Calendar.getInstance();
					// Dates are written as eight characters, year then two-digit month then day,
					// e.g. 2 March 2021 becomes 20210302; MONTH counts from zero, hence the 1+.
					cal2.setTime(we.getWearer().getDateActive());
					file.write(String.valueOf(cal2.get(Calendar.YEAR))+
							ABSUtil.fill2chars(String.valueOf(1+cal2.get(Calendar.MONTH)))+
							ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DAY_OF_MONTH))));
					cal2.setTime(we.getWearer().getDateInactive());
					file.write(String.valueOf(cal2.get(Calendar.YEAR))+
							ABSUtil.fill2chars(String.valueOf(1+cal2.get(Calendar.MONTH)))+
							ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DAY_OF_MONTH))));
					hlpStr = String.valueOf(we.getGarmentDispenser().getDispenserNumber()).trim();
					// Dispenser number and dispense credit have only two characters; a value such
					// as 123 is cut to 12 and a message is logged.
					if(hlpStr.length()>2){
						hlpStr = hlpStr.substring(0,2);
						proxyPL.setMessage("\t" + res.getString("proxyPL_Message702") + " " + res.getString(" proxyPL_Message86"));
						log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message702") + " " + res.getString(" proxyPL_Message86"));
					}
					file.write(ABSUtil.rightPad(hlpStr,2,' '));
					hlpStr = String.valueOf(we.getDispenseCredit()).trim();
					if(hlpStr.length()>2){
						hlpStr = hlpStr.substring(0,2);
						proxyPL.setMessage("\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
						log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
					}
					file.write(ABSUtil.rightPad(hlpStr,2,' '));
					
					// With no wearer function, six blanks are written so the line length stays
					// fixed.
					if (we.getWearerFunction()==null)
						file.write(ABSUtil.rightPad(" ",6,' '));
					else
						file.write(ABSUtil.rightPad(we.getWearerFunction().getCode(),6,' '));
					
					// Lines end with CR LF whatever the platform line separator is.
					file.write("\r\n");
				}
				else
				{
					// If the credit sum cannot be read, the error is logged and the wearer is
					// still processed with a maximum of 0.
					long maxGarmNr = 0;					
					try {
						maxGarmNr = pdWearer.getSumDispensCredit(trans, we.getWearer().getID());
					} catch (Exception ex) {
						ExceptionHandlerServer.handle(ex);
						log.addMessageLinePlusNewLine("\t"+res.getString("msgErrorWhenDetMaxNrOfGarm")+" " + we.getWearer().getFullName());
					}
					String garmCode = "";
					if(we.getGarmentDispenser()==null)
						garmCode = "";
					else 
						garmCode = we.getGarmentDispenser().getCode();
					// A dispenser code that is not all digits is logged and produces no record.
					boolean isNum = ABSUtil.containsJustDigits(garmCode);
					if(!isNum)
						log.addMessageLinePlusNewLine("\t" + res.getString("GarmentDisp_NotNumeric1") + " " + garmCode +" " + res.getString("GarmentDisp_NotNumeric2"));
					else
					{
						long deptNumber = 0;
						// The list is created lazily and never cleared here, so records add up
						// across calls on the same instance.
						if (recordsUnimat==null) recordsUnimat = new ArrayList();
						if (we.getDistributionPoint()!=null && we.getDistributionPoint().getDepartment()!=null)
							deptNumber = we.getDistributionPoint().getDepartment().getNumber(); 
						// The function's export code is used when it is non-empty; otherwise the
						// function code is used, and with no function the value is empty.
						hlpStr = getAddWearer(we.getWearer().getWearerNumber(), we.getWearer().getFullName(), we.getWearer(), deptNumber, garmCode, customer, (we.getWearerFunction()==null?"" : ((we.getWearerFunction().getExportGDCode() != null && ! we.getWearerFunction().getExportGDCode().isEmpty()) ? we.getWearerFunction().getExportGDCode() : we.getWearerFunction().getCode())), String.valueOf(we.getWearer().getSex()), log, maxGarmNr, -1, "");
						recordsUnimat.add(hlpStr);
					}
				}
				// Inventory 600 lines follow the 400 line of the same employment, only for types
				// other than 3 and 4.
				if (!(interfaceType==3 || interfaceType==4))
				{
					//fetching employments inventory
					ArrayList winv = pdWearerInventory.getWInvForInitialUpload(trans, we.getID());
					if(winv==null || winv.size()==0){
						proxyPL.setMessage("\t\t" + res.getString("proxyPL_Message714"));
						log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message714"));
					}else{
						Iterator it1 = winv.iterator();
						String prdCode = "";
						String sizeCode = "";
						while(it1.hasNext()){
							//WearerInventory has a reference to product and size definition
							WearerInventory wi = (WearerInventory)it1.next();
							prdCode = wi.getProduct().getLegacyProductCode()==null?wi.getProduct().getCode(): wi.getProduct().getLegacyProductCode();
							// A null or empty legacy product code falls back to the product code;
							// this decision overrides the value set on the line above.
							if(wi.getProduct().getLegacyProductCode()==null || wi.getProduct().getLegacyProductCode().equals("")){
								prdCode = wi.getProduct().getCode();
							}else{
								prdCode = wi.getProduct().getLegacyProductCode();
							}
							// Size falls back to its own code only when the legacy size code is
							// null, not when it is empty.
							sizeCode= wi.getSizeDefinition().getLegacySizeCode()==null?wi.getSizeDefinition().getCode():wi.getSizeDefinition().getLegacySizeCode();
							proxyPL.setMessage("\t\t" + res.getString("proxyPL_Message715")+ " " + prdCode + " " + sizeCode);
							log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message715")+ " " + prdCode + " " + sizeCode);
							file.write("600");
							boolean useAdminNumber = interfaceType==2 && cgd!=null && cgd.getUseWearerIDField()==1;
							hlpStr = useAdminNumber ? we.getWearer().getCustomerEmployeeNumber() : String.valueOf(we.getWearer().getWearerNumber());
							file.write(ABSUtil.rightPad(hlpStr,12,' '));
							file.write(ABSUtil.rightPad(prdCode,12,' '));
							file.write(ABSUtil.rightPad(sizeCode,12,' '));
							hlpStr = String.valueOf(wi.getDispenseCredit()).trim();
							if(hlpStr.length()>2){
								hlpStr = hlpStr.substring(0,2);
								proxyPL.setMessage("\t\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
								log.addMessageLinePlusNewLine("\t\t\t\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
							}
							file.write(ABSUtil.rightPad(hlpStr,2,' '));
							
							hlpStr = String.valueOf(wi.getChangesPerWeek()).trim();
							if(hlpStr.length()>2){
								hlpStr = hlpStr.substring(0,2);
								proxyPL.setMessage("\t\t\t\t" + res.getString("proxyPL_Message716") + " " + res.getString(" proxyPL_Message86"));
								log.addMessageLinePlusNewLine("\t\t\t\t" + res.getString("proxyPL_Message716") + " " + res.getString(" proxyPL_Message86"));
							}
							// Changes per week are zero-padded on the left, e.g. 5 becomes 05,
							// while other numeric fields are padded on the right with spaces.
							file.write(ABSUtil.LeftPad(hlpStr,2,'0'));
							
							hlpStr = "0";
							// The last character is 1 for a personalized garment and 0 otherwise.
							if(wi.isPersonalizedGarment())
								hlpStr ="1";
							file.write(hlpStr);
							
							file.write("\r\n");
						}
					}	
				}
				// The bar advances once per employment, matching the unit count set from the list
				// size.
				proxyPL.incrementBar();
			}
		}else{
			proxyPL.setMessage("\t" + res.getString(" proxyPL_Message98"));
			log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message98"));
		}
	}
}
