package obvatia.dal.customer;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.garment.IPDDefaultWearerPrice;
import obvatia.dal.garment.IPDWearerInvPrice;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PricesPDHelper extends MethodObject implements IPricesPDHelper
{

	ABSResourceBundle resPrice = null;
	
	private IPDWearerInvPrice pdWearerInvPrice;
	private IPDSysUserProfile pdSysUserProfile;
	private IPDDefaultWearerPrice pdDefaultWearerPrice;
	
	private Session session;

	/**
	 * Creates new default wearer prices for the wearer functions of a customer, raised by the specified percent, starting at the given date.
	 */
	
	private void createWearerFunctionPriceUpdateAtAnniversaryDate(Transaction trans, PreparedStatement stmt, DefaultWearerPrice price, WearerFunction wearerFunction, long customerID, double perc, int decimals, Date checkDate, ScheduledProcessLogFile log) throws ServerArchipelException 
	{
		String msgNotUpd = resPrice.getString("msgUpdPriceAnniversaryDate_10");

		log.addMessageLine("");
		log.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_11") +  " " + resPrice.getString("msgUpdPriceAnniversaryDate_9") +": " + perc + "%");

		ResultSet rs = null;
		try {
			int i = 1;
			stmt.setLong(i++, customerID);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				wearerFunction.setID(rs.getLong(1));				
				double priceOld =  rs.getDouble(2);
				wearerFunction.setCode(rs.getString(3));
				wearerFunction.setDescription(rs.getString(4));
				
				// Worked example: priceOld 12.50, perc 3, decimals 2 gives 12.50 + 0.375 = 12.875,
				// rounded by ABSUtil.round to 2 places. A negative perc lowers the price; perc 0
				// always leaves it unchanged.
				double priceNew = ABSUtil.round(priceOld + priceOld * perc/100, decimals);
				
				// Rows whose rounded price equals the old one get no new record, so a tiny percent
				// on a small price is logged as not updated instead of inserted.
				if (priceOld != priceNew) {
					price.setPrice(priceNew);
					price.setStartDate(checkDate);
					price.setWearerFunction(wearerFunction);
	
					try  {
						// The same price and wearerFunction objects are reused for every row; only
						// price, start date and function are set here, so any other field left on
						// them carries into each insert.
						pdDefaultWearerPrice.create(trans, price);
						
					} catch (Exception ex) {
						// look up the price that already exists with the same start date,
						// log who created it and abort with the error
						
						String fields[] ={"wearerfunction_id", "startdate"};
						Object values[] = {price.getWearerFunction().getID(), checkDate};

						// Any failure of create is treated as a clash on (wearerfunction_id,
						// startdate); the existing row is looked up by those two columns so its
						// creator can be logged.
						long ID = HelperService.getIDByCode(trans, "defaultwearerprice", "defaultwearerprice_id", fields.length, fields, values);
						price.setID(ID);

						pdDefaultWearerPrice.loadInfo(trans, price);
						String message = resPrice.getString("msgDuplicatePriceFound") +" " + pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID()) + " - " + price.getTimestamp();
						
						 log.addLinePrice("","","", "",
								priceOld, message);
						 
						// The first failed insert ends the whole run with the original message;
						// rows after it are neither priced nor logged.
						throw new ServerArchipelException(ex.getMessage());
					}			
						
					log.addLinePrice("","","", "","",
							"",
							"",
							priceOld, priceNew);
				} else {
					log.addLinePrice("","","", "","",
							"",
							"",
							priceOld, msgNotUpd);
				}
			}
		} catch (SQLException ex) {
			// SQL errors from binding, the query or the cursor go to the server handler instead of
			// being thrown, so this method can return normally after a partial run.
			ExceptionHandlerServer.handle(ex);
		} finally {
			// The result set is closed here, but the statement is not; it belongs to the caller
			// and may be reused.
			try { DbUtils.close(rs);} catch (Exception ex) {ExceptionHandlerServer.handle(ex); };	
		}
	}


	/**
	 * Same anniversary update as for wearer functions, applied to the prices of each wearer
	 * inventory item of the customer.
	 */
	private void createWearerInvPriceUpdateAtAnniversaryDate(Transaction trans, PreparedStatement stmt, WearerInvPrice price, WearerInventory wearerInv, long customerID, double perc, int decimals, Date checkDate, ScheduledProcessLogFile log) throws ServerArchipelException 
	{

		String msgNotUpd = resPrice.getString("msgUpdPriceAnniversaryDate_10");

		log.addMessageLine("");
		log.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_12") +  " " + resPrice.getString("msgUpdPriceAnniversaryDate_9") +": " + perc + "%");

		ResultSet rs = null;
		try {
			int i = 1;
			// Parameter order must match the caller's query: language first, then seven dates,
			// then the customer, unlike the wearer function query, which takes the customer first.
			stmt.setLong(i++, session.getCurrentLanguage().getID());
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setLong(i++, customerID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				wearerInv.setID(rs.getLong(1));				
				double priceOld =  rs.getDouble(2);
				long wearerNumber = rs.getLong(3);
				String wearerName = rs.getString(4);
				// Missing product, size or finishing method values become empty strings so the log
				// columns stay aligned.
				String productCode = rs.getString(5);	if (rs.wasNull()) productCode="";
				String productDesc = rs.getString(6);	if (rs.wasNull()) productDesc="";
				String sizeCode = rs.getString(7);		if (rs.wasNull()) sizeCode="";
				String finMethCode = rs.getString(8);	if (rs.wasNull()) finMethCode="";
				
				double priceNew = ABSUtil.round(priceOld + priceOld * perc/100, decimals);
				
				if (priceOld != priceNew) {
					price.setPrice(priceNew);
					price.setStartDate(checkDate);
					price.setWearerInventory(wearerInv);
	
					try  {
						pdWearerInvPrice.create(trans, price);
					} catch (Exception ex) {
						// look up the price that already exists with the same start date,
						// log who created it and abort with the error
						String fields[] ={"wearerinventory_id", "startdate"};
						Object values[] = {price.getWearerInventory().getID(), checkDate};

						// Both table and column names are passed to a lookup by the pair
						// (wearerinventory_id, startdate), the same key that blocks a second price
						// on one start date.
						long ID = HelperService.getIDByCode(trans, "WearerInvPrice", "WearerInvPrice_id", fields.length, fields, values);
						price.setID(ID);

						pdWearerInvPrice.loadInfo(trans, price);
						String message = resPrice.getString("msgDuplicatePriceFound") +" " + pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID()) + " - " + price.getTimestamp();
						
						log.addLinePrice(String.valueOf(wearerNumber), 
								wearerName, 
								"", 
								productCode, 
								productDesc, 
								sizeCode, 
								finMethCode,
								priceOld, message);
						throw new ServerArchipelException(ex.getMessage());
					}					

					log.addLinePrice(String.valueOf(wearerNumber), 
							wearerName, 
							"", 
							productCode, 
							productDesc, 
							sizeCode, 
							finMethCode,
							priceOld, priceNew);
				} else {
						log.addLinePrice(String.valueOf(wearerNumber), 
								wearerName, 
								"", 
								productCode, 
								productDesc, 
								sizeCode, 
								finMethCode,
								priceOld, msgNotUpd);
				}
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try { DbUtils.close(rs);} catch (Exception ex) {ExceptionHandlerServer.handle(ex); };	
		}
	}
}
