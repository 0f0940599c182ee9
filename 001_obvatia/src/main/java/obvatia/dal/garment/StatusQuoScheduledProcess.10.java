package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.StatusQuoHeader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Helpers that bind status quo parameters to prepared statements and build the SQL text
 * for items in circulation on unique items, along with statements for active product list
 * and wearer inventory lookups.
 */
public class StatusQuoScheduledProcess extends MethodObject {

    /**
     * Binds 56 values from paramAux on, in the exact order of the placeholders in the matching
     * Oracle select text. Any reorder or omission shifts every later value onto the wrong
     * placeholder. Values of the same JDBC type mismatch without any error, so the only symptom is
     * wrong quantities.
     */
    private int getBindSQItemInCircOnUniqueItemOracle(PreparedStatement stmtB, int paramAux, StatusQuoHeader sqHeader,
	    													long statusInCirculationID, long statusAssignedID, long stayDepositStockID, 
	    													long flagReplacementID, long flagSubstituteID) throws SQLException {
		// Bind the parameters.
	    int param = paramAux;
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getYear());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, statusAssignedID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, flagReplacementID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, flagReplacementID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setLong(param++, flagSubstituteID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setLong(param++, stayDepositStockID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, flagReplacementID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setLong(param++, flagSubstituteID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
		
	    // Returns the next free index, so the caller can keep binding after this block. With
	    // paramAux = 1 it returns 57.
	    return param;
	}

	/**
	 * Gets the SQL statement for return the items in circulation calculating on details.
	 * @return -  The SQL statement to execute in MS SQL.
	 */
	private String getSQItemInCircOnUniqueItemMSSql() {
		// Holds 30 placeholders in total (1+2+2+2+3+3+1+1+4+5+6).
		// getBindSQItemInCircOnUniqueItemMSSql binds exactly 30 values in this order, so both must
		// change together.
		return "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYTOTAL(b.uniqueitem_id)) qtyTotal, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYCOG(b.uniqueitem_id, ?)) qtyCOG, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYFREE(b.uniqueitem_id, ?, ?)) qtyFree, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYCUSTRENTSTOP(i.customer_id, ?, ?)) qtyCustRentStop, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYRENTSTOP(b.uniqueitem_id, ?, ?)) qtyRentStop, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYFREESEASON(b.uniqueitem_id, ?, ?, ?)) qtyFreeSeason, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYBEYONDLIFETIME(b.uniqueitem_id, ?, ?, ?)) qtyBeyondLifeTime, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYASSIGNED(b.uniqueitem_id, ?)) qtyAssigned, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYLEASE(b.uniqueitem_id, ?)) qtyLease, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYREPLACEMENT(b.uniqueitem_id, ?, ?, ?, ?)) qtyReplacement, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYSUBSTITUTE(b.uniqueitem_id, ?, ?, ?, ?, ?)) qtySubstitute, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYDEPOSITSTOCK(b.uniqueitem_id, ?, ?, ?, ?, ?, ?)) qtyDepositStock \n";
	}
	
	/**
	 * Binds the 30 placeholders of getSQItemInCircOnUniqueItemMSSql in the order they appear,
	 * starting at paramAux. This differs from the Oracle binding, which uses 56 values, so the two
	 * lists cannot be swapped.
	 */
	private int getBindSQItemInCircOnUniqueItemMSSql(PreparedStatement stmtB, int paramAux, StatusQuoHeader sqHeader,
	    										long statusInCirculationID, long statusAssignedID, long stayDepositStockID,
	    										long flagReplacementID, long flagSubstituteID) throws SQLException {
		// Bind the parameters.
	    int param = paramAux;
	    // The first two values go to QTYCOG and QTYFREE, the third to QTYFREE's date. Each
	    // following group follows the argument list of one function in the select text.
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getYear());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, statusAssignedID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, flagReplacementID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, flagReplacementID);
	    stmtB.setLong(param++, flagSubstituteID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, flagReplacementID);
	    stmtB.setLong(param++, flagSubstituteID);
	    stmtB.setLong(param++, stayDepositStockID);
		
	    // Returns the next free index. With paramAux = 1 it returns 31.
	    return param;
	}

	  /** Build sql sentence for get the id of the item in circulation of a status quo header.
	   * @param sqlFinishingMethod a sentence return the finishing method on employment.
	   * @return A sql sentence with this params.
	   */
	  private String getsqitemincirculation(String sqlDistributionPoint, String sqlWearerEmployment,
	                                        String sqlProduct, String sqlSize, String sqlFinishingMethod) {
		  // The five arguments are spliced into the text as SQL expressions, not bound, so each
		  // must be valid SQL in the enclusing query. The text still has four placeholders, each
		  // taking the status quo header id. All four must be bound even though only one branch is
		  // evaluated.
		  return "select \t(case coalesce("+sqlWearerEmployment+", -1) " +
	             "\n" +
	             "\t\twhen -1 then  " +
	             "\n" +
	             "\t\t\t\t\t(case coalesce("+sqlFinishingMethod+", -1) " +
	             "\n" +
	             "\t\t\t\t\t\twhen -1 then  " +
	             "\n" +
	             "\t\t\t\t\t\t\t(select min(x.sqitemincirculation_id)  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\tfrom sqitemincirculation x  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\twhere x.statusquoheader_id = ? and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.distributionpoint_link_id = "+sqlDistributionPoint+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tnvl(x.weareremployment_link_id, 0) = 0 and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.product_link_id = "+sqlProduct+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.sizedefinition_link_id = "+sqlSize+")  " +
	             "\n" +
	             "\t\t\t\t\t\t\telse  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t(select x.sqitemincirculation_id  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\tfrom sqitemincirculation x  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\twhere x.statusquoheader_id = ? and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\t\tx.distributionpoint_link_id = "+sqlDistributionPoint+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\t\tnvl(x.weareremployment_link_id, 0) = 0 and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\t\tx.product_link_id = "+sqlProduct+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\t\tx.sizedefinition_link_id = "+sqlSize+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\t\tx.finishingmethod_id = "+sqlFinishingMethod+")  " +
	             "\n" +
	             "\t\t\t\t\tend)  " +
	             "\n" +
	             "\t\telse  " +
	             "\n" +
	             "\t\t\t\t\t(case coalesce("+sqlFinishingMethod+", -1) " +
	             "\n" +
	             "\t\t\t\t\t\twhen -1 then  " +
	             "\n" +
	             "\t\t\t\t\t\t\t(select min(sqitemincirculation_id)  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\tfrom sqitemincirculation x  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\twhere x.statusquoheader_id = ? and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.distributionpoint_link_id = "+sqlDistributionPoint+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.weareremployment_link_id = "+sqlWearerEmployment+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.product_link_id = "+sqlProduct+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.sizedefinition_link_id = "+sqlSize+")  " +
	             "\n" +
	             "\t\t\t\t\t\telse  " +
	             "\n" +
	             "\t\t\t\t\t\t\t(select sqitemincirculation_id " +
	             "\n" +
	             "\t\t\t\t\t\t\t\tfrom sqitemincirculation x   " +
	             "\n" +
	             "\t\t\t\t\t\t\t\twhere x.statusquoheader_id = ? and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.distributionpoint_link_id = "+sqlDistributionPoint+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.weareremployment_link_id = "+sqlWearerEmployment+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.product_link_id = "+sqlProduct+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.sizedefinition_link_id = "+sqlSize+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.finishingmethod_id = "+sqlFinishingMethod+")  " +
	             "\n" +
	             "\t\t\t\t\t\tend)  " +
	             "\n" +
	             "\t\tend) from dual ";
	  }
	  
	  /**
	   * Only the value 2 selects the date-range variant; every other value, including 0 and
	   * negatives, selects the latest-inactive-date variant. The two texts take different numbers
	   * of parameters: 22 for the default and 14 for 2. The caller must bind according to the same
	   * inactivePLPC value.
	   */
	  private PreparedStatement prepareActivePLPC(Connection conn, int inactivePLPC) throws Exception {
	    String sqlStatement = null;
	    PreparedStatement stm;
	    
	    // For 2 the product list entry must still be active at the given date; otherwise the one with the latest inactive date is used.
	    if (inactivePLPC != 2) {
	      // First tries the row for customer, product, size and finishing method that became
	      // active by the date and has the greatest dateinactive. If none is found, the case
	      // compares its two parameters. When they are equal it yields -1, otherwise it repeats
	      // the lookup with the second set of keys. The -1 is then compared with
	      // productlistpercustomer_id.
	      sqlStatement = "select x.billingmethod, " +
	                     "   (select a.seasontype_id from seasontype a " +
	                     "     where a.seasontype_id = x.seasontype_id and " +
	                     "          a.active = 'Y'), " +
	                     "  x.emblemtemplate_id, x.depositstockallowed, x.percentageafterdepreciation, x.dateinactive, x.inventorybillingtype, x.seasonalrent " +
	                     " from productlistpercustomer x " +
	                     " where x.productlistpercustomer_id = (select coalesce((select PRODUCTLISTPERCUSTOMER_ID from  " +
	                     " PRODUCTLISTPERCUSTOMER " +
	                     "where  CUSTOMER_ID = ? and " +
	                     "PRODUCT_ID = ? and " +
	                     "SIZEDEFINITION_ID = ? and " +
	                     "FINISHINGMETHOD_ID = ? and " +
	                     "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? " +
	                     " and " +
	                     "PRODUCTLISTPERCUSTOMER.DATEINACTIVE =  " +
	                     "(select max(PRODUCTLISTPERCUSTOMER.DATEINACTIVE) " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom  PRODUCTLISTPERCUSTOMER " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere  CUSTOMER_ID = ? and PRODUCT_ID = ? and " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSIZEDEFINITION_ID = ? and " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFINISHINGMETHOD_ID = ? and " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tPRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? " +
	                     ") " +
	                     "), " +
	                     "(case ? when ? then -1 else coalesce( " +
	                     "(select PRODUCTLISTPERCUSTOMER_ID " +
	                     "from PRODUCTLISTPERCUSTOMER " +
	                     "where CUSTOMER_ID = ? and " +
	                     "PRODUCT_ID = ? and " +
	                     "SIZEDEFINITION_ID = ? and " +
	                     "FINISHINGMETHOD_ID = ? and " +
	                     "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? " +
	                     " and " +
	                     "PRODUCTLISTPERCUSTOMER.DATEINACTIVE " +
	                     " =  " +
	                     "(select max(PRODUCTLISTPERCUSTOMER.DATEINACTIVE) " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom  PRODUCTLISTPERCUSTOMER " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere  CUSTOMER_ID = ? and PRODUCT_ID = ? and " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSIZEDEFINITION_ID = ? and " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFINISHINGMETHOD_ID = ? and " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tPRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? " +
	                     ") " +
	                     "), -1) end " +
	                     ")) from DUAL) ";
	    } else {
	      // Accepts only rows whose active period contains the date: dateactive <= ? and
	      // dateinactive >= ?. If more than one row matches, the scalar subquery fails at run
	      // time.
	      sqlStatement = "select x.billingmethod,  " +
			"  (select a.seasontype_id from seasontype a " +
			"     where a.seasontype_id = x.seasontype_id and " +
			                            "           a.active = 'Y' ), " +
			                            "   x.emblemtemplate_id, x.depositstockallowed, x.percentageafterdepreciation, x.dateinactive, x.inventorybillingtype, x.seasonalrent " +
			                            " from productlistpercustomer x " +
			                            " where x.productlistpercustomer_id = (select coalesce((select PRODUCTLISTPERCUSTOMER_ID from  " +
			                            " PRODUCTLISTPERCUSTOMER " +
			                                                                                    "where  CUSTOMER_ID = ? and " +
			                                                                                    "PRODUCT_ID = ? and " +
			                                                                                    "SIZEDEFINITION_ID = ? and " +
			                                                                                    "FINISHINGMETHOD_ID = ? and " +
			                                                                                    "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? " +
			                                                                                    " and " +
			                                                                                    "PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ?), " +
			                                                                                    "(case ? when ? then -1 else coalesce( " +
			                                                                                    "(select PRODUCTLISTPERCUSTOMER_ID " +
			                                                                                    "from PRODUCTLISTPERCUSTOMER " +
			                                                                                    "where CUSTOMER_ID = ? and " +
			                                                                                    "PRODUCT_ID = ? and " +
			                                                                                    "SIZEDEFINITION_ID = ? and " +
			                                                                                    "FINISHINGMETHOD_ID = ? and " +
			                                                                                    "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? " +
			                                                                                    "and " +
			                                                                                    "PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ?), -1) end " +
			                                                                                    ")) from DUAL) ";
	    }
	    
	    // The statement is only prepared here. The caller owns the returned statement and must
	    // bind, execute and close it.
	    stm = conn.prepareStatement(sqlStatement);
	    return stm;
	  }
	  
	  /**
	   * Both variants take three parameters in the same positions: product second and size third.
	   * The first parameter is the wearer employment id on wearer level, and the distribution
	   * point id otherwise.
	   */
	  private PreparedStatement prepareWearerInventoryFinishingMethod(Connection conn,
																	  boolean sqOnWearerLevel) throws Exception {
		  PreparedStatement stmWIFM;
		  if (sqOnWearerLevel) {
			  // May return several rows or none. Which row the caller reads is decided outside
			  // this method.
			  stmWIFM = conn.prepareStatement("select w.finishingmethod_id " +
                      						  "\tfrom wearerinventory w " +
                      						  " \twhere w.weareremployment_id = ? and " +
                      						  " \t\t\t\tw.product_id = ? and " +
                      						  "\t\t\t\tw.sizedefinition_id = ?" );
		  } else {
			  // Joins through weareremployment, so every wearer on the distribution point counts.
			  // Different wearers can yield different finishing methods.
			  stmWIFM = conn.prepareStatement("select w.finishingmethod_id " +
                      					      " \tfrom wearerinventory w, weareremployment e" +
                      					      " \twhere w.weareremployment_id = e.weareremployment_id and " +
                      					      "\t\t\t\te.distributionpoint_id = ? and " +
                      					      " \t\t\t\tw.product_id = ? and " +
                      					      "\t\t\t\tw.sizedefinition_id = ?" );
		  }
		  
		  return stmWIFM;
	  }
	  
	  /**
	   * Returns an expression, not a statement. It depends on aliases ui and we being defined in
	   * the enclosing query.
	   */
	  private String sqlWearerInventoryFinishingMethod(boolean sqOnWearerLevel) throws Exception {
		  String sql = "";
		  
		  if (sqOnWearerLevel) {
			  // The item's own finishing method wins. The inventory lookup is used only when that
			  // is null.
			  sql = "coalesce( ui.finishingmethod_id, (" +
	    	             " select w2.finishingmethod_id  " + 
	    	             " from wearerinventory w2  " + 
	    	             " where w2.weareremployment_id = we.weareremployment_id and " +
	    	             "        w2.product_id = ui.product_id and" +
	    	             "        w2.sizedefinition_id = ui.sizedefinition_id and" +
	    	             "        rownum = 1)) ";
		  } else {
	    	// Looks up inventory of any wearer on the same distribution point. rownum = 1 keeps
	    	// the subquery scalar here as well.
	    	sql = "coalesce( ui.finishingmethod_id, (" +
		             " select w2.finishingmethod_id   " + 
		             " from wearerinventory w2, weareremployment e2 " + 
		             " where w2.weareremployment_id = e2.weareremployment_id and" +
		             "        e2.distributionpoint_id = we.distributionpoint_id and " +
		             "        w2.product_id = ui.product_id and" +
		             "        w2.sizedefinition_id = ui.sizedefinition_id and" +
		             "        rownum = 1)) ";
		  }
		  
		  return sql;
	  }
	  
}
