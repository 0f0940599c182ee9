package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {
	
	private IPDProductListPerCustomer pdProductListPerCustomer;

	/**
	 * Opens its own transaction and always releases it afterwards.
	 */
	public PersistentObject getDefaultEmblemTemplate(long customer_id,
			long product_id, long wearerFunction_id)
			throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			return getDefaultEmblemTemplate(trans, customer_id, product_id,
					wearerFunction_id);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PersistentObject getDefaultEmblemTemplate(Transaction trans,
			long customer_id, long product_id, long wearerFunction_id)
			throws ServerArchipelException {
		// The -1 ids and false mean only the wearer function and the customer's product list are
		// consulted.
		return getEmblemTemplateFromWearerFunctionOrPLPC(trans, customer_id,
				product_id, wearerFunction_id, -1L, -1L, false);
	}

	/**
	 * Opens its own transaction and always releases it, even when the query fails.
	 */
	public long existNotCompletedWorkOrderForWearerInventory(
			long wearerEmployment_id, long product_id, long size_id,
			long finishingMethod_id) throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			return existNotCompletedWorkOrderForWearerInventory(trans,
					wearerEmployment_id, product_id, size_id,
					finishingMethod_id);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns the number of the first open work order found, or 0 when none matches or the query
	 * fails.
	 */
	public long existNotCompletedWorkOrderForWearerInventory(
			Transaction trans, long wearerEmployment_id, long product_id,
			long size_id, long finishingMethod_id) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = null;

			// A work order is open when its status is a WO status other than codes 30 and 40 and
			// one of its lines still has quantity left, i.e. filled plus cancelled below ordered.
			sqlStatement = "select  w.workordernumber from workorder w, status s, workorderline l where w.weareremployment_link_id = ? and w.status_id = s.status_id and s.statustype = ? and s.code != ? and s.code != ? and w.workorder_id = l.workorder_id and l.product_link_id = ? and l.sizedefinition_link_id = ? and l.finishingmethod_id = ? and (l.quantityfilled + l.quantitycancelled) < l.quantityordered ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerEmployment_id);
			stmt.setString(2, "WO");
			stmt.setString(3, "30");
			stmt.setString(4, "40");
			stmt.setLong(5, product_id);
			stmt.setLong(6, size_id);
			stmt.setLong(7, finishingMethod_id);
			
			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getLong(1);
			} else {
				return 0;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			// Close all the resources opened in this try-catch block.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the ids of all open work-order lines matching the same criteria; on failure the list
	 * holds what was read so far.
	 */
	public ArrayList getAllNotCompletedWorkOrderLinesForWearerInventory(Transaction trans,
			long wearerEmployment_id, long product_id, long size_id,
			long finishingMethod_id) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = new ArrayList();

		try {
			String sqlStatement = null;

			sqlStatement = "select  l.workorderline_id from workorder w, status s, workorderline l where w.weareremployment_link_id = ? and w.status_id = s.status_id and s.statustype = ? and s.code != ? and s.code != ? and w.workorder_id = l.workorder_id and l.product_link_id = ? and l.sizedefinition_link_id = ? and l.finishingmethod_id = ? and (l.quantityfilled + l.quantitycancelled) < l.quantityordered ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerEmployment_id);
			stmt.setString(2, "WO");
			stmt.setString(3, "30");
			stmt.setString(4, "40");
			stmt.setLong(5, product_id);
			stmt.setLong(6, size_id);
			stmt.setLong(7, finishingMethod_id);
			
			rs = stmt.executeQuery();

			while (rs.next()) {
				all.add(rs.getLong(1));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return all;
		} finally {
			// Close all the resources opened in this try-catch block.
			DbUtils.close(rs, stmt);
		}
		
		return all;
	}

	/**
	 * Fills the id, finishing method, emblem template and remark of an inventory line found by
	 * wearer employment, product and size, with descriptions in the given language.
	 */
	public void loadInfoForPrintQueue(Transaction trans, WearerInventory wearerInventory, Language language) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = (new StringBuilder())
				.append("select WINV.WEARERINVENTORY_ID, WINV.FINISHINGMETHOD_ID, FM.CODE, ")
				.append(getCFsDescriptionSubSelect("WINV.FINISHINGMETHOD_ID", "FINISHINGMETHOD"))
				.append(", ")
				.append("WINV.EMBLEMTEMPLATE_ID, ET.CODE, ET.DESCRIPTION, WINV.REMARK ")
				.append("from WEARERINVENTORY WINV left outer join EMBLEMTEMPLATE ET ")
				.append("        on WINV.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID")
				.append("   , FINISHINGMETHOD FM ")
				.append("where WINV.WEAREREMPLOYMENT_ID = ? and ")
				.append("WINV.PRODUCT_ID = ? and ")
				.append("WINV.SIZEDEFINITION_ID = ? and ")
				.append("WINV.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID ").toString();
			
	    	// A known finishing method narrows the match to it; otherwise the first row found
	    	// supplies the finishing method.
	    	if (wearerInventory.getFinishingMethod() != null) {
	    		sqlStatement += " and WINV.FINISHINGMETHOD_ID = ? ";
	    	}

			stmt = con.prepareStatement(sqlStatement);

			// The SQL has five placeholders here (six with a finishing method): the language id
			// from the description sub-select comes first, so the three key ids sit at 2 to 4.
			stmt.setLong(1, language.getID());
			stmt.setLong(2, wearerInventory.getWearerEmployment().getID());
			stmt.setLong(3, wearerInventory.getProduct().getID());
			stmt.setLong(4, wearerInventory.getSizeDefinition().getID());

	    	if (wearerInventory.getFinishingMethod() != null) {
				stmt.setLong(5, wearerInventory.getFinishingMethod().getID());
	    	}
			
			rs = stmt.executeQuery();

			// A missing inventory line raises ExhaustedResultSetException, which is not an
			// SQLException and so is not caught here.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}

			wearerInventory.setID(rs.getLong(1));
			
	    	if (wearerInventory.getFinishingMethod() == null) {
	    		wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(2)));
	    		wearerInventory.getFinishingMethod().setCode(rs.getString(3));
	    		wearerInventory.getFinishingMethod().addDescription(new DescriptionObject('X', language, rs.getString(4)));
	    	}
	    	
			long emblemTemplateID = rs.getLong(5);
			
			// The emblem template is outer-joined, so a null id means the line has no template and
			// any previous template is cleared.
			if (rs.wasNull()) {
				wearerInventory.setEmblemTemplate(null);
			} else {
				wearerInventory.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
				wearerInventory.getEmblemTemplate().setCode(rs.getString(6));
				wearerInventory.getEmblemTemplate().setDescription(rs.getString(7));
			}
			
		    wearerInventory.setRemark(rs.getString(8));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close all the resources opened in this try-catch block.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Maps a sortable or filterable property name to its qualified column; an unknown name throws
	 * IllegalArgumentException.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("weareremployment_id"))
			return "WEARERINVENTORY.WEAREREMPLOYMENT_ID";
		else if (property.equals("wearerNumber"))
			return "WEARER.WEARERNUMBER";
		else if (property.equals("fullName"))
			return "WEARER.FULLNAME";
		else if (property.equals("sequenceNumber"))
			return "WEAREREMPLOYMENT.SEQUENCENUMBER";
		else if (property.equals("product.code"))
			return "PRODUCT.CODE";
		else if (property.equals("sizedefinition.code"))
			return "SIZEDEFINITION.CODE";
		else if (property.equals("circInventory"))
			return "WEARERINVENTORY.CIRCINVENTORY";
		else if (property.equals("changesPerWeek"))
			return "WEARERINVENTORY.CHANGESPERWEEK";
		else if (property.equals("finishingmethod.code"))
			return "FINISHINGMETHOD.CODE";
		else if (property.equals("maxInventory"))
			return "WEARERINVENTORY.MAXINVENTORY";
		else if (property.equals("freeOfChargerQty"))
			return "WEARERINVENTORY.FREEOFCHARGEQTY";
		else if (property.equals("qualitygrade.code"))
			return "QUALITYGRADE.CODE";
		else if (property.equals("emblemtemplate.code"))
			return "EMBLEMTEMPLATE.CODE";
		else if (property.equals("wearer.dateactive"))
			return "WEARER.DATEACTIVE";
		else if (property.equals("wearer.dateinactive"))
			return "WEARER.DATEINACTIVE";
		else if (property.equals("dateActive"))
			return "WEARERINVENTORY.DATEACTIVE";
		else if (property.equals("dateInactive"))
			return "WEARERINVENTORY.DATEINACTIVE";
		else if (property.equals("emblemTemplate"))
			return "WEARERINVENTORY.EMBLEMTEMPLATE_ID";
		else if (property.equals("product"))
			return "WEARERINVENTORY.PRODUCT_ID";
		else if (property.equals("sizeDefinition"))
			return "WEARERINVENTORY.SIZEDEFINITION_ID";
		else if (property.equals("finishingMethod"))
			return "WEARERINVENTORY.FINISHINGMETHOD_ID";
		else if (property.equals("issuedQuit"))
			return "WEARERINVENTORY.ISSUEDQUIT";
		else if (property.equals("distributionPoint"))
			return "WEAREREMPLOYMENT.DELIVERYPOINT_ID";
		else if (property.equals("wearerFunction"))
			return "WEAREREMPLOYMENT.WEARERFUNCTION_ID";
		else if (property.equals("wearer_ID"))
			return "WEARER.WEARER_ID";
		else
			throw new IllegalArgumentException("Wrong property : " + property);
	}

	protected String getErrorMessage(PersistentObject po) {
		WearerInventory wearerinventory = (WearerInventory) po;
		return "WearerInventory" + wearerinventory.getWearerEmployment().getSequenceNumber();
	}

	protected long getParentID(PersistentObject po) {
		WearerInventory wearerinventory = (WearerInventory) po;
		return wearerinventory.getWearerEmployment().getID();
	}
	
	/**
	 * Same as the six-argument form with decreaseMaxInventory false.
	 */
	public void updateWearerInventoryForReturnToStock(Transaction trans, long uniqueitemID, boolean decreaseReplaced, boolean returnDecreaseMax, 
			boolean returnAutoDecreaseMax) throws ServerArchipelException{
		
		updateWearerInventoryForReturnToStock(trans, uniqueitemID, decreaseReplaced, returnDecreaseMax, returnAutoDecreaseMax, false);
	}
	

	/**
	 * Decrements the counters of the wearer inventory line holding the given unique item after it
	 * is returned to stock. Every stored count is floored at zero.
	 */
	public void updateWearerInventoryForReturnToStock(Transaction trans, long uniqueitemID, boolean decreaseReplaced, boolean returnDecreaseMax, 
			boolean returnAutoDecreaseMax, boolean decreaseMaxInventory) throws ServerArchipelException{
		
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		Flag flagReplacement = null;
		// The replacement flag (auto flag 4) is only needed to join the item's replacement flag
		// row; a lookup failure is only logged.
		if(decreaseReplaced){
			try {
				// Without a session, business unit or plant, -1 is passed as the plant id.
				flagReplacement = AppServer.getInstance().getAutoFlag(trans, 4, getSession()==null ||
						getSession().getCurrentBusinessUnit()==null ||
						getSession().getCurrentBusinessUnit().getPlant()==null ? -1L : 
						getSession().getCurrentBusinessUnit().getPlant().getID());
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		
		try {

			// The result of this auto-flag lookup is not used; failures are only logged.
			AppServer.getInstance().getAutoFlag(trans, 7, getSession()==null ||
					getSession().getCurrentBusinessUnit()==null ||
					getSession().getCurrentBusinessUnit().getPlant()==null ? -1L : 
					getSession().getCurrentBusinessUnit().getPlant().getID());
		} catch (Exception e) {

			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		int weeksWarnLossCharge = AppServer.getIntSettingValue("WEEKSWARNLOSSCHARGE");
		
		
		try{
			String sqlStatement = null;
			
			// Rows of the inventory line are locked for the following update
			sqlStatement = "select wi.wearerinventory_id," +
			               "uinp.freeextragarment," +
			               "wi.circinventory," +
			               "wi.freeofchargeqty, " +
			               "wi.qtytobereturnedreplacement, " +
			               "wi.returnedqty, " +
			               "wi.qtytobereturneddecreasemax, " +
			               "wi.maxinventory, " +
			               "wi.maxfreeofcharge, " +
			               "wi.DATEINACTIVE, " +
			               "w.DATEINACTIVE, " +
			               "w.customer_id, " +
			               "wi.product_id, " +
			               "wi.sizedefinition_id, " +
			               "wi.finishingmethod_id, " +
			               "uifi.losschargeinvoiceline_id, " +
			               "uinp.chargedforloss " + 
			               (decreaseReplaced ? ",uif.STARTDATE ":"")+
			        "from wearerinventory wi "+
			                (isOracleServer()?"" : " with (holdlock,rowlock) ") +
			        		",uniqueitem ui, "+
			                "uniqueitemnonpool uinp, "+
			                "uniqueitemfixedinfo uifi, "+
			                "wearer w, "+ 
			                "weareremployment we "+
			                (decreaseReplaced ? ",uniqueitemflag uif " : "")+
			        "where ui.uniqueitem_id = ? "+ 
			        "and uinp.uniqueitem_id = ui.uniqueitem_id "+
			        "and uifi.uniqueitem_id = ui.uniqueitem_id "+
			        (decreaseReplaced? "and ui.uniqueitem_id = uif.uniqueitem_id "+
			        "and uif.flag_id = ? "		:"")+
			        "and uinp.weareremployment_id = wi.weareremployment_id "+
			        "and wi.weareremployment_id = we.weareremployment_id "+
			        "and we.wearer_id = w.wearer_id " +
			        "and wi.wearerinventory_id = uinp.wearerinventory_id "+
			        (isOracleServer()? "for update of wi.wearerinventory_id ":"");
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, uniqueitemID);
			
			// The flag placeholder exists only when decreaseReplaced added the uniqueitemflag
			// join; if the flag lookup failed above, flagReplacement is null here and the
			// exception is handled below.
			if(decreaseReplaced)
        		stmt.setLong(2, flagReplacement.getID());

			rs = stmt.executeQuery();
			
		    long id = 0;

		    boolean freeExtraGarment = false;
		    int circInventory = 0;
		    int freeOfCharge = 0;
		    int qtyReplaced = 0;
		    int qtyReturned = 0;
		    int qtytobereturneddecreasemax = 0;
		    int maxinventory = 0;
		    int maxfreeofcharge = 0;
		    java.sql.Date wiDate = null;
		    java.sql.Date wDate = null;
		    long idCust = 0, idProd = 0, idSize = 0, idFinMeth = 0;
		    boolean chargedForLoss = false;
		    java.sql.Date startDateFlagRepl = null;
		    
			if (rs.next()){
		          id = rs.getLong(1);
		          // Free-extra-garment and charged-for-loss are stored as "Y" flags; any other
		          // value reads as false.
		          freeExtraGarment = rs.getString(2).equals("Y");
		          circInventory = rs.getInt(3);
		          freeOfCharge = rs.getInt(4); 
		          qtyReplaced = rs.getInt(5); 
		          qtyReturned = rs.getInt(6);
		          qtytobereturneddecreasemax = rs.getInt(7);
		          maxinventory = rs.getInt(8);
		          maxfreeofcharge = rs.getInt(9);
		          wiDate = rs.getDate(10);
		          wDate = rs.getDate(11);
		          idCust = rs.getLong(12);
		          idProd = rs.getLong(13);
		          idSize = rs.getLong(14);
		          idFinMeth = rs.getLong(15);
		          rs.getLong(16);
		          chargedForLoss = rs.getString(17).equals("Y");
		          if(decreaseReplaced)
		        	  startDateFlagRepl = rs.getDate(18);
			} 
			
			// Update inventory
			if (id > 0){

			  sqlStatement = "update wearerinventory  "+ 
		      " set circinventory = ? "+ 
		      ", freeofchargeqty = ?"+
			  ", systemuser_id = ?"+
			  ", timestamp = ?"+
		      ",  qtytobereturnedreplacement = ?"+
		      ", returnedqty = ?"+
		      ", qtytobereturneddecreasemax  = ?"+
		      ",  maxinventory = ?"+
		      ", maxfreeofcharge = ? "+
		      "where wearerinventory_id = ?";
			 
				// The select statement is closed before reuse of the variable, while rs from it is
				// closed only in finally.
				DbUtils.close(stmt);
			
				stmt = con.prepareStatement(sqlStatement);
				
			  // A free extra garment counts against the free-of-charge quantity and leaves the
			  // circulating inventory as it was; any other garment lowers circulating inventory by
			  // one. Both values are floored at zero, e.g. circ 0 stays 0 rather than -1.
			  if (freeExtraGarment){
				  stmt.setInt(1, circInventory > 0 ? circInventory : 0);
				  stmt.setInt(2, (freeOfCharge < 1) ? 0 : (freeOfCharge - 1));
			  } else {
				  stmt.setInt(1, (circInventory < 1) ? 0 : (circInventory - 1));
				  stmt.setInt(2, (freeOfCharge > 0) ? (freeOfCharge) : 0);
			  }
			  stmt.setLong(3, trans.getSysUserID());
			  stmt.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
			  if(decreaseReplaced)
				  qtyReplaced--;
			  stmt.setInt(5, (qtyReplaced > 0) ? (qtyReplaced) : 0);
			  java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
			  // A loss-charged item whose wearer or inventory line is already inactive always
			  // lowers the returned quantity; otherwise the current product-list entry decides.
			  if(chargedForLoss && (wiDate.before(currentDate) || wDate.before(currentDate))){
				  qtyReturned--;
			  } else {
				  ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, 
						  idCust, 
						  idProd, 
						  idSize, 
						  idFinMeth);
				  // With no product-list entry valid today, the returned quantity is lowered
				  // without further checks.
				  if(plpc == null){
					  qtyReturned--;
				  } else if (chargedForLoss && decreaseReplaced){
					  if(qtyReturned > 0){
						  // The loss-charged item only counts as returned once its replacement
						  // flag started more than WEEKSWARNLOSSCHARGE weeks ago, e.g. 2 weeks
						  // back from today is 14 days.
						  if(startDateFlagRepl.before(ABSUtil.getDatePlusDays(currentDate, -1 * weeksWarnLossCharge * 7))){
							qtyReturned--;  
						  }
					  }
				  }
			  }
			  stmt.setInt(6, (qtyReturned > 0) ? qtyReturned : 0);
			  // The pending decrease-max return is consumed only when neither flag says this
			  // return itself reduces the maximum.
			  if(qtytobereturneddecreasemax > 0 && !returnDecreaseMax && !decreaseMaxInventory){
				  qtytobereturneddecreasemax--;
			  }
			  stmt.setInt(7, (qtytobereturneddecreasemax > 0) ? qtytobereturneddecreasemax : 0);
			  // Maximum inventory drops by one only for a regular garment and only while above
			  // zero; a free extra garment lowers the maximum free-of-charge quantity instead.
			  if ((decreaseMaxInventory || returnAutoDecreaseMax) && !freeExtraGarment && maxinventory > 0){
				  stmt.setInt(8, (maxinventory - 1));
			  } else {
				  stmt.setInt(8, (maxinventory > 0) ? maxinventory : 0);
			  }
			  if ((decreaseMaxInventory || returnAutoDecreaseMax) && freeExtraGarment && maxfreeofcharge > 0){
				  stmt.setInt(9, (maxfreeofcharge - 1));
			  } else {
				  stmt.setInt(9, (maxfreeofcharge > 0) ? maxfreeofcharge : 0);
			  }
			  stmt.setLong(10, id);

			  stmt.executeUpdate();
		}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close all the resources opened in this try-catch block.
			DbUtils.close(rs, stmt);
		}
	}

}
