package obvatia.bl.garment;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.Iterator;

public class GarmentDispenserInterface extends MethodObject
{
	private Session session;
	private IPDUniqueItem pdUniqueItem;
	private IPDRaggedItem pdRaggedItem;
	private IPDProduct pdProduct;
	private IPDPlant pdPlant;
	ABSResourceBundle res;
	private Plant processPlant = null;

	/**
	 * Returns one export record for adding a wearer: record type "1" followed by quoted,
	 * comma-separated fields. On any exception the error is only logged and the partial string
	 * built so far is returned.
	 */
	private String getAddWearer(long wearerNr, String wName, 
			Wearer w, long deptNr, String garmDispCode,
			Customer cust, String functionCode, String sex, 
			ScheduledProcessLogFile log, long maxGarmNr, long gdID, String adminNr) throws ServerArchipelException
	{
		String hlpStr = "";
		try
		{
			hlpStr = "\"" + "1\",";	//1: add wearer
			// get wearerNumber
			hlpStr += getWearerNumber(wearerNr, gdID, log);
			// A caller-supplied admin number is used when gdID is set; otherwise it is looked up
			// from the wearer.
			if(gdID!=-1)
				hlpStr += "\"" + adminNr + "\",";
			else
				hlpStr += getAdminNr(w, gdID, log);
			hlpStr += getExportStr(wName, 40) + ",";
			hlpStr += getGarmDispenser(garmDispCode, gdID, log);
			hlpStr += getFunctionCode(functionCode, gdID, log);
			hlpStr += "\"" + sex + "\",";
			hlpStr += getCustNr(cust, gdID, log);
			// Fields over three digits keep only the first three digits and are logged, e.g. dept
			// 12345 is exported as "123", not its last digits.
			if(deptNr > 999)
			{
				log.addMessageLinePlusNewLine("\t" + res.getString("Dept_BigValue") + " " + deptNr + " " + res.getString("GarmentDisp_BigValue"));
				hlpStr += "\"" + String.valueOf(deptNr).trim().substring(0,3) + "\",";
			}
			else
				hlpStr += "\"" + String.valueOf(deptNr).trim() + "\",";
			if(maxGarmNr > 999)
			{
				log.addMessageLinePlusNewLine("\t" + res.getString("MaxNrOfGarm") + " " + maxGarmNr);
				// The last field has no trailing comma, since it ends the record.
				hlpStr += "\"" + String.valueOf(maxGarmNr).substring(0, 3) + "\"";
			}
			else
				hlpStr += "\"" + maxGarmNr + "\"";
		}
		catch(Exception e)
		{
			try
			{
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0,-1));
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			}
			catch(ServerArchipelException ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
		}
		return hlpStr;
	}

	private String getIssueGarmentsToWearer(Transaction trans, long wearerNr, 
			Wearer w, String primaryID, String prodCode, 
			String sizeCode, String garmDispCode, 
			Customer cust, long gdID, String orgProdCode, ScheduledProcessLogFile log) throws ServerArchipelException
	{
		String hlpStr = "";
		long prodID;
		try
		{
			hlpStr = "\"" + "2\",";	//2: issue garments to wearer
			// get wearerNumber
			hlpStr += getWearerNumber(wearerNr, gdID, log);
			hlpStr += getAdminNr(w, gdID, log);
			hlpStr += getPrimaryID(primaryID, gdID, log);
			hlpStr += getProductCode(prodCode, gdID, log);
			prodID = -1;
			// A failed lookup leaves prodID at -1, so the description field is exported empty
			// rather than aborting the record.
			if(orgProdCode != null && !orgProdCode.equals(""))
			{
				try
				{
					prodID = HelperService.getIDByCode(trans,"PRODUCT_LINK","CODE","PRODUCT_LINK_ID",orgProdCode);
				}
				catch(Exception e){
					prodID = -1;
					if(gdID!=-1)
						log.addMessageLinePlusNewLine("\t" + gdID + ": " + res.getString("ProdDesc") + " " + orgProdCode);
					else
						log.addMessageLinePlusNewLine("\t" + res.getString("ProdDesc") + " " + orgProdCode);
				}
			}
			if(prodID != -1)
			{
				// determine plant language:
				long plantLanguageID=-1;
				// Without a process plant the session's business-unit plant supplies the language;
				// its info is loaded only when its language is not yet set.
				if(this.processPlant==null)
				{
					try
					{
						if(session.getCurrentBusinessUnit()!=null && session.getCurrentBusinessUnit().getPlant()!=null)
						{
							if(session.getCurrentBusinessUnit().getPlant().getLanguage()==null)
								this.pdPlant.loadInfo(trans, session.getCurrentBusinessUnit().getPlant());
							plantLanguageID = session.getCurrentBusinessUnit().getPlant().getLanguage().getID();
						}
					}
					catch(Exception e)
					{
						// session not present, when method is executed manually
						log.addMessageLinePlusNewLine("\t" + res.getString("msgErrProcessPlant") +  " started manually ");
					}
				}
				else
				{
					try
					{
						if(this.processPlant.getLanguage()==null)
							this.pdPlant.loadInfo(trans, this.processPlant);
						plantLanguageID = this.processPlant.getLanguage().getID();
					}
					catch(Exception e)
					{
						log.addMessageLinePlusNewLine("\t" + res.getString("msgErrProcessPlant"));
					}
				}
				
				// When no plant language is found, an empty description is written so the field
				// count stays fixed.
				if(plantLanguageID!=-1)
					hlpStr += "\"" + this.pdProduct.getLinkDescription(trans, prodID, plantLanguageID) + "\",";
				else
					hlpStr += "\"" + "" + "\",";
			}
			else
				hlpStr += "\"" + "" + "\",";
			// A null size writes an empty field; longer sizes are cut to 4 chars, e.g. "XXXXL"
			// becomes "XXXX".
			if(sizeCode == null)
				hlpStr += "\"" + "" + "\",";
			else if(sizeCode.length() > 4)
			{
				hlpStr += "\"" + sizeCode.substring(0,4) + "\",";
				if(gdID!=-1)
					log.addMessageLinePlusNewLine("\t" + gdID + ": " + res.getString("SizeCode_BigStr1") + " " + sizeCode + " " + res.getString("SizeCode_BigStr2"));
				else
					log.addMessageLinePlusNewLine("\t" + res.getString("SizeCode_BigStr1") + " " + sizeCode + " " + res.getString("SizeCode_BigStr2"));
			}
			else
				hlpStr += "\"" + sizeCode + "\",";
			hlpStr += getGarmDispenser(garmDispCode, gdID, log);
			hlpStr += getCustNr(cust, gdID, log);
			hlpStr += "\"" + "\",\"" + "\",\"" + "\",\"" + "\"";
		}
		catch(Exception e)
		{
			try
			{
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0,-1));
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			}
			catch(ServerArchipelException ex)
			{
			}
		}
		return hlpStr;
	}

	/**
	 * Counts the transactions that would be exported, applying the same skip rules: excluded
	 * types, unknown dispenser code, grade check failure, unknown item, and, when exportSecondary
	 * is set, no secondary ID on either the transaction or the item.
	 */
	private int getNrOfTransactionsOK(Transaction trans, Customer customer, ArrayList transactions, ArrayList grades, boolean exportSecondary) throws ServerArchipelException
	{
		int numberOfTransactionsOK=0;
		Iterator it3 = transactions.iterator();
		while(it3.hasNext())
		{
			GDTransaction gdTrans = (GDTransaction)it3.next();
			//ignore given transactions types
			if(gdTrans.getGdTransactionType()==31 
					|| gdTrans.getGdTransactionType()==32 
					|| gdTrans.getGdTransactionType()==33 
					|| gdTrans.getGdTransactionType()==34
					|| gdTrans.getGdTransactionType()==40 
					|| gdTrans.getGdTransactionType()==41 
					|| gdTrans.getGdTransactionType()==42 
					|| gdTrans.getGdTransactionType()==50
					|| gdTrans.getGdTransactionType()==51
					|| gdTrans.getGdTransactionType()==52)
			{
				continue;	
			}
			long dispenserNr=0;
			if(gdTrans.getGarmentDispenserCode()== null || gdTrans.getGarmentDispenserCode().equals(""))
				dispenserNr=0;
			else
			{
				try{
				// A dispenser code not found for this customer skips the transaction; an empty
				// code counts as dispenser 0.
				dispenserNr = HelperService.getIDByCode(trans,"GARMENTDISPENSER","DISPENSERNUMBER","CUSTOMER_ID",new Long(customer.getID()),"CODE",gdTrans.getGarmentDispenserCode());
				}
				catch(ExhaustedResultSetException e)
				{
					continue;
				}
			}
			boolean isNewGrade=false;
			try{
				isNewGrade=isGradeNew(gdTrans.getGradeCode(), grades);
			}
			catch(Exception e)
			{
				continue;
			}				
			UniqueItem ui=null;
			RaggedItem rag=null;
			// A primary ID not found as a unique item is looked up as a ragged item; if neither
			// exists the transaction is skipped. With no primary ID both stay null and the
			// secondary-ID checks are not applied.
			if(gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals(""))
			try{
				ui = this.pdUniqueItem.getUniqueItemByIDCode(trans, gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());	
			}
			catch(Exception e)
			{
				rag = (RaggedItem)this.pdRaggedItem.getRaggedItem(trans, gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());
				if(rag == null)
					continue;
			}
			String secondaryID = "";
			secondaryID = gdTrans.getSecondaryID();
			if(exportSecondary && ui!=null)
			{
				// With a known item, the count needs a secondary ID on the transaction or the
				// item; the item's value then overrides the transaction's.
				if((secondaryID==null || secondaryID.equals("")) && (ui.getSecondaryID()==null || ui.getSecondaryID().equals("")))
					continue;
				else
					secondaryID = ui.getSecondaryID();
			}
			if(exportSecondary && rag!=null)
			{
				if((secondaryID==null || secondaryID.equals("")) && (rag.getSecondaryID()==null || rag.getSecondaryID().equals("")))
					continue;
				else
					secondaryID = rag.getSecondaryID();
			}
			numberOfTransactionsOK++;
		}
		return numberOfTransactionsOK;
	}
}
