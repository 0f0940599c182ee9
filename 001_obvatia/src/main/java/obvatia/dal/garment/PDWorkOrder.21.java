package obvatia.dal.garment;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.QuantityDTO;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.VCreatePickListRscWoas;
import obvatia.bl.garment.VCreatePickListRscWops;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

	@SuppressWarnings({ "unchecked" })
	@Override
	public ArrayList getCollectionFromVCreatePickListRscWoas(Transaction trans, long routeControlId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		QuantityDTO quantityDTO = new QuantityDTO(-1L);
		try {
			String sqlString =
				" SELECT PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, " +
				" CODEUNIQUELY, WORKORDERLINE_ID, SUM( QUANTITY ), " + 
				"  PRODUCT_CODE, SIZE_DEFINITION_CODE, WORKORDER_ID, WORKORDERNUMBER, ORIGIN  " +
				" FROM V_CREATEPICKLIST_RSC_WOAS  " +
				" WHERE ROUTECONTROL_ID = ? " +
				" GROUP BY PRODUCT_ID, PRODUCT_CODE, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, CODEUNIQUELY, FINISHINGMETHOD_ID, WORKORDERLINE_ID, WORKORDER_ID, WORKORDERNUMBER, ORIGIN  " +
				" ORDER BY PRODUCT_ID, PRODUCT_CODE, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, CODEUNIQUELY, FINISHINGMETHOD_ID, WORKORDER_ID, WORKORDERLINE_ID ";

			stmt = con.prepareStatement( sqlString );
			stmt.setLong(1, routeControlId);
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint for the list. It is not a row count, and it
			// may be zero.
			al = new ArrayList(rs.getFetchSize());
			
			VCreatePickListRscWoas vcplRscWoas = new VCreatePickListRscWoas();
			// The -1 start values mean the first row never matches the "previous" keys, so it
			// always opens a new entry. The same holds if a real ID were 0, because getLong
			// returns 0 for SQL NULL.
			long crtProductID = -1L;
			long crtSizeDefinitionID = -1L;
			long crtFinishingMethodID = -1L;
			boolean crtUniquelyCoded = false;
			
			long prevProductID = -1L;
			long prevSizeDefinitionID = -1L;
			long prevFinishingMethodID = -1L;
			boolean prevUniquelyCoded = false;
			
            while ( rs.next() ) {
                crtProductID = rs.getLong( 1 );
               	crtSizeDefinitionID = rs.getLong( 2 );
               	crtFinishingMethodID = rs.getLong( 3 );
		        crtUniquelyCoded = ( "Y".equals( rs.getString(4) ) );
		        
                // Rows arrive sorted by product, size and finishing method first, so rows sharing
                // the same product, size, finishing method and unique-coding flag sit next to each
                // other. Comparing only with the previous row is enough to merge them; changing
                // the ORDER BY so these keys are no longer leading would split one group into
                // several entries.
                if ( (crtProductID == prevProductID) && (crtSizeDefinitionID == prevSizeDefinitionID)
                     && (crtFinishingMethodID == prevFinishingMethodID) && (crtUniquelyCoded == prevUniquelyCoded) ) {
                	
                	quantityDTO = new QuantityDTO( rs.getLong( 5 ) );
                	quantityDTO.setQuantity(rs.getInt( 6 ));
                	quantityDTO.setOrigin(rs.getInt( 11 ));
    		    	vcplRscWoas.getWorkOrderLineIDs().add( quantityDTO );
    		    	// The running total adds each merged row's quantity, so the entry's quantity
    		    	// is the sum over all its work order lines. For example, lines with 3 and 5
    		    	// give 8, while the entry keeps its first row's work order and codes.
    		    	vcplRscWoas.setQuantity( vcplRscWoas.getQuantity() + rs.getInt( 6 ) );
                } else {
                	vcplRscWoas = new VCreatePickListRscWoas();
                	
                	vcplRscWoas.setProduct( new Product( rs.getLong( 1 ) ) );
                	vcplRscWoas.setSizeDefinition( new SizeDefinition( rs.getLong( 2 ) ) );
                	vcplRscWoas.setFinishingMethod( new FinishingMethod( rs.getLong( 3 ) ) );
                    vcplRscWoas.setCodeUniquely( "Y".equals( rs.getString(4) ) );

					if ( vcplRscWoas.getWorkOrderLineIDs() == null ) {
						vcplRscWoas.setWorkOrderLineIDs( new ArrayList<QuantityDTO>() );
					}

                    quantityDTO = new QuantityDTO( rs.getLong( 5 ) );
                    quantityDTO.setQuantity(rs.getInt( 6 ));
                    quantityDTO.setOrigin(rs.getInt( 11 ));
					vcplRscWoas.getWorkOrderLineIDs().add( quantityDTO );
					vcplRscWoas.setQuantity( rs.getInt( 6 ) );
					vcplRscWoas.getProduct().setCode( rs.getString( 7 ) );
					vcplRscWoas.getSizeDefinition().setCode( rs.getString( 8 ) );
                    vcplRscWoas.setWorkOrder( new WorkOrder( rs.getLong( 9 )) );
                    vcplRscWoas.getWorkOrder().setWorkOrderNumber( rs.getLong(10) );
                    vcplRscWoas.getWorkOrder().setOrigin( rs.getInt(11) );

	               	// The previous keys are updated only when a new group starts. Inside a group
	               	// they already equal the current keys, so there is nothing to update there.
	               	prevProductID = crtProductID;
    	           	prevSizeDefinitionID = crtSizeDefinitionID;
        	       	prevFinishingMethodID = crtFinishingMethodID;
            	   	prevUniquelyCoded = crtUniquelyCoded;
					
					al.add( vcplRscWoas );
				}
			}
			
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle(e);
			// After the handler returns, the caller gets whatever was built so far. This is null
			// if the failure happened before the query ran.
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public ArrayList getCollectionFromVCreatePickListRscWops(
			Transaction trans, long routeControlId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// The -1 start values make the first fetched row always create a new entry.
		long crtSrpgID = -1L;
		long crtStockType = -1L;
		long prevSrpgID = -1L;
		long prevStockType = -1L;
		QuantityDTO quantityDTO = new QuantityDTO(-1L);
		try {
			String sqlString =
				" SELECT STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, WORKORDERLINE_ID, " +
				"  SUM( QUANTITY ), PRODUCT_ID, SIZEDEFINITION_ID, " + 
				" PRODUCT_CODE, SIZE_DEFINITION_CODE, QUALITYGRADE_ID, " +
				" QUALITY_GRADE_CODE, WORKORDER_ID, WORKORDERNUMBER, " + 
				" ORIGIN, MAX(DELFROMACTIVE), " +
				" STOCKROOM_ID, TRUCKSTOCKROOM_ID " +
				" FROM V_CREATEPICKLIST_RSC_WOPS  " +
				" WHERE ROUTECONTROL_ID = ? " +
				" GROUP BY PRODUCT_ID, SIZEDEFINITION_ID, STOCKRESERVATIONPERGRADE_ID, PRODUCT_CODE, SIZE_DEFINITION_CODE, STOCKTYPE, " +
				" WORKORDER_ID, WORKORDERNUMBER, ORIGIN, WORKORDERLINE_ID, QUALITYGRADE_ID, " +
				" QUALITY_GRADE_CODE, STOCKROOM_ID, TRUCKSTOCKROOM_ID " +
				" ORDER BY PRODUCT_ID, SIZEDEFINITION_ID, STOCKRESERVATIONPERGRADE_ID, PRODUCT_CODE, SIZE_DEFINITION_CODE, STOCKTYPE, " +
 				" WORKORDERLINE_ID, QUALITYGRADE_ID, QUALITY_GRADE_CODE ";

			stmt = con.prepareStatement( sqlString );
			stmt.setLong(1, routeControlId);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			
			// This stays null until the first row. The merge branch is safe because the -1 start
			// values force the first row into the else branch.
			VCreatePickListRscWops vcplRscWops = null;
			
            while ( rs.next() ) {
                crtSrpgID = rs.getLong( 1 );
               	crtStockType = rs.getLong( 2 );
               	
                // Rows are merged only while both the reservation-per-grade ID and the stock type
                // match the previous row. The ORDER BY puts STOCKRESERVATIONPERGRADE_ID right
                // after product and size, but STOCKTYPE only comes later, after the codes. So for
                // one reservation ID, any change in stock type starts a new entry.
                if ( (crtSrpgID == prevSrpgID) && (crtStockType == prevStockType) ) {
                	// acelasi srpg, poate fi cu WOop diferit
                	
                	quantityDTO = new QuantityDTO( rs.getLong( 3 ) );
                	quantityDTO.setQuantity(rs.getInt( 4 ));
                	quantityDTO.setOrigin(rs.getInt( 13 ));
                	vcplRscWops.getWorkOrderLineIDs().add( quantityDTO );
                	vcplRscWops.setQuantity( vcplRscWops.getQuantity() + rs.getInt( 4 ) );
                	// MAX(DELFROMACTIVE) is taken per grouped row, and those values are then added
                	// up across the merged rows. The result is a sum of the per-row maxima, not
                	// one overall maximum.
                	vcplRscWops.setDelFromActive(vcplRscWops.getDelFromActive() + rs.getInt( 14 ));
                } else {
                	vcplRscWops = new VCreatePickListRscWops();
                	
                	vcplRscWops.setStockReservationPerGrade( new StockReservationPerGrade( rs.getLong( 1 ) ) );
                	vcplRscWops.setStockType( rs.getInt( 2 ) );

					if ( vcplRscWops.getWorkOrderLineIDs() == null ) {
						vcplRscWops.setWorkOrderLineIDs( new ArrayList<QuantityDTO>() );
					}

                    quantityDTO = new QuantityDTO( rs.getLong( 3 ) );
                    quantityDTO.setQuantity(rs.getInt( 4 ));
                    quantityDTO.setOrigin(rs.getInt( 13 ));
                	vcplRscWops.getWorkOrderLineIDs().add( quantityDTO );
					vcplRscWops.setQuantity( rs.getInt( 4 ) );
                    vcplRscWops.setProduct( new Product( rs.getLong( 5 )) );
                    vcplRscWops.setSizeDefinition( new SizeDefinition( rs.getLong( 6 )) );
                    vcplRscWops.getProduct().setCode( rs.getString( 7 ) );
					vcplRscWops.getSizeDefinition().setCode( rs.getString( 8 ) );
                    vcplRscWops.setQualityGrade( new QualityGrade( rs.getLong( 9 )) ); 
                    vcplRscWops.getQualityGrade().setCode( rs.getString(10) );
                    vcplRscWops.setWorkOrder( new WorkOrder( rs.getLong( 11 )) );
                    vcplRscWops.getWorkOrder().setWorkOrderNumber( rs.getLong(12) );
                    vcplRscWops.getWorkOrder().setOrigin( rs.getInt(13) );
                    vcplRscWops.setDelFromActive( rs.getInt(14) );
                    vcplRscWops.setStockroom_id( rs.getLong(15) );
                    vcplRscWops.setTruckstockroom_id( rs.getLong(16) );

	               	prevSrpgID = crtSrpgID;
    	           	prevStockType = crtStockType;
				
					al.add( vcplRscWops );
				}
			}
			
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@Override
	public int updateWorkOrderForTruckLoadList(Transaction trans, ArrayList workOrderLineForUpdateIDs) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
		int noOfRecs = 0;
		try {
			String sqlStatement = "UPDATE WORKORDER   " +
						" SET WORKORDER.PICKLISTPRINTED = 'Y', " +
						"        WORKORDER.SYSTEMUSER_ID   = ?, " +
						"        WORKORDER.TIMESTAMP       = ?  " +
						" WHERE WORKORDER.WORKORDER_ID IN       " +
						"        ( SELECT DISTINCT WO.WORKORDER_ID " + 
						" FROM WORKORDERLINE WOL, WORKORDER WO " +
						" WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID " +
						" AND " + 
						ABSUtil.prepareConditionsForOptimizedSqlIn("WOL.WORKORDERLINE_ID", workOrderLineForUpdateIDs) + " ) ";
			
            stmt = con.prepareStatement( sqlStatement );
            int idx = 1;
            // The parameter order must match the two placeholders in the SET clause: the system
            // user first, then the timestamp.
            stmt.setLong( idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp( idx++, new Timestamp( System.currentTimeMillis() ));
            // The count is the number of WORKORDER rows marked as printed, not the number of lines
            // passed in.
            noOfRecs = stmt.executeUpdate();
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle(e);
			return noOfRecs;
		} finally {
			DbUtils.close(stmt);
		}
		return noOfRecs;
	}

	@Override
	public boolean hasTruckLoadForRoute(Transaction trans, long routeControlId) {
		int recs = 0;
		// This adds the row counts from the four pick list views for the route. The route ID is a
		// long, so putting it into the text cannot bring in anything other than digits and a sign.
		String sql = (new StringBuilder())
			.append("select  ( select count (*) FROM V_CREATEPICKLIST_RSC_WOAS WHERE ROUTECONTROL_ID = ").append( routeControlId ).append(") + ")
			.append(" ( select count (*) FROM V_CREATEPICKLIST_RSC_WOPS WHERE ROUTECONTROL_ID = ").append( routeControlId ).append(") + ")
			.append(" ( select count (*) FROM V_CREATEPICKLIST_RSC_PNAS WHERE ROUTECONTROL_ID = ").append( routeControlId ).append(") + ")
			.append(" ( select count (*) FROM V_CREATEPICKLIST_RSC_PNPS WHERE ROUTECONTROL_ID = ").append(routeControlId).append(")")
			.append(" from dual")			
			.toString();
		try {
			// The sum comes back as a BigDecimal and is narrowed to an int. If the query fails,
			// the result is treated as zero rows, so the method answers false rather than
			// throwing.
			recs = ((BigDecimal)selectOneColumnGeneric(trans, sql)).intValue();
		} catch (ServerArchipelException e) {
			recs = 0;
		}
		return recs > 0;
	}

	@Override
	public ArrayList<PickList> getPickListsForWorkOrder(Transaction trans, long workOrderID, ArrayList<Long> pickListStatuses ) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PickList> res = new ArrayList<PickList>();
		String plStatuses = null;
		
		try {
			if ( pickListStatuses != null && pickListStatuses.size() > 0 ) {
				// The status list's toString gives "[1, 2]". Replacing the brackets turns it into
				// the SQL list "(1, 2)". A null or empty list leaves out the status filter
				// completely, so every status is returned.
				plStatuses = pickListStatuses.toString().replace("[", "(").replaceFirst("]", ")");
			}
			
			String sqlStatement = new StringBuilder()
			.append("SELECT pl.picklist_id, pl.picklistnumber, pl.status_id \n")
			.append("  FROM picklist           pl, \n")
			.append("       picklistline       pll, \n")
			.append("       picklistlineorigin plo, \n")
			.append("       workorderline      wol, \n")
			.append("\t\t\t\tworkorder \t\t\t\t wo \t\n")
			.append(" WHERE pl.picklist_id = pll.picklist_id \n")
			.append("   AND pll.picklistline_id = plo.picklistline_id \n")
			.append("   AND UPPER(plo.baselinetable) = '").append( "WORKORDERLINE" ).append("' \n")
			.append("   AND plo.baselinetable_link_id = wol.workorderline_id \n")
			.append("   AND wol.workorder_id = wo.workorder_id \n")
			.append("   AND plo.baselinetype = wo.origin \n")
			.append("   AND wo.workorder_id = ? \n")
			.append(plStatuses != null ? " AND pl.status_id in " + plStatuses : "")
			
			.append("union \n")
			.append("SELECT pl.picklist_id, pl.picklistnumber, pl.status_id \n")
			.append("  FROM picklist             pl, \n")
			.append("       picklistlineas       pll, \n")
			.append("       picklistlineoriginas plo, \n")
			.append("       workorderline        wol, \n")
			.append("       workorder            wo   \n")
			.append(" WHERE pl.picklist_id = pll.picklist_id \n")
			.append("   AND pll.picklistlineas_id = plo.picklistlineas_id \n")
			.append("   AND UPPER(plo.baselinetable) = '").append( "WORKORDERLINE" ).append("' \n")
			.append("   AND plo.baselinetable_link_id = wol.workorderline_id \n")
			.append("   AND wol.workorder_id = wo.workorder_id \n")
			.append("   AND plo.baselinetype = wo.origin \n")
			.append("   AND wo.workorder_id = ? \n")
			.append(plStatuses != null ? " AND pl.status_id in " + plStatuses : "").toString();


            stmt = con.prepareStatement( sqlStatement );
            int idx = 1;
            stmt.setLong( idx++, workOrderID );
            stmt.setLong( idx++, workOrderID );
            rs = stmt.executeQuery();
            
            while ( rs.next() ) {
            	long id = rs.getLong( 1 );
            	PickList pl = new PickList( id );

            	pl.setPicklistNumber( rs.getLong( 2 ) );
            	
            	long statusID = rs.getLong( 3 );
            	// A NULL status leaves the pick list's status unset instead of creating a Status
            	// with ID 0.
            	if ( !rs.wasNull() ) {
            		pl.setStatus( new Status( statusID ) );
            	}
            	
            	res.add( pl );
            }

		} catch ( Exception ex ) {
			ExceptionHandlerServer.handle(ex);
			return res;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return res;
	}

	@Override
	public boolean hasLocationsForCreatingPickList(Transaction trans, long workOrderID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean ret = false;
		
		try {
			String sqlStatement = new StringBuilder()
			.append(" SELECT COUNT(*) ")
			.append(" FROM WORKORDER                WO, ")
			.append("      WORKORDERLINE            WOL, ")
			.append("      WORKORDERLINERESERVATION WOLR, ")
			.append("      STOCKRESERVATIONPERGRADE SRG")
			.append(" WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID ")
			.append("  AND WOLR.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID ")
			.append("  AND SRG.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID ")
			.append("  AND WO.WORKORDER_ID = ? ")
			.append(" AND NOT EXISTS (SELECT 1 ")
			.append("         FROM STOCKROOMLOCATION SL, LOCATIONTYPE L, STOCKQUANTITY SQ ")
			.append("        WHERE L.LOCATIONTYPE_ID = SL.LOCATIONTYPE_ID ")
			.append("          AND L.PICKINGLOCATION = 'Y' ")
			.append("          AND SQ.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID ")
			.append("          AND SQ.STOCKRESERVATIONPERGRADE_ID = ")
			.append("              SRG.STOCKRESERVATIONPERGRADE_ID) ")
			
			.toString();
			
	        stmt = con.prepareStatement( sqlStatement );
	        int idx = 1;
	        stmt.setLong( idx++, workOrderID );
	        rs = stmt.executeQuery();
	
	        // True means none of the work order's reserved stock lacks a picking location that
	        // holds it; this includes the case where the work order has no reservations at all.
	        if ( rs.next() ) {
	        	if ( rs.getLong( 1 ) == 0 ) {
	        		ret = true;
	        	} else {
	        		ret = false;
	        	}
	        }
		} catch ( Exception ex ) {
			ExceptionHandlerServer.handle(ex);
			return ret;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return ret;
	}
	
	
	@Override
	public WorkOrder getWorkOrderForApparelCenter(Transaction trans, WorkOrder wo, int step) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = new StringBuilder()
				.append(" SELECT WO.WORKORDERNUMBER, WO.WEAREREMPLOYMENT_LINK_ID, RC.CODE ")
				.append(" FROM WORKORDER WO, REASONCODE RC, BUSINESSUNIT BU ") 
				.append(" WHERE WO.REASONCODE_ID = RC.REASONCODE_ID ")
				.append("AND WO.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID ") 
				.append("  AND WO.WORKORDER_ID = ? ")
				.append("   AND EXISTS (SELECT 1 ")
				.append("   FROM WORKORDERLINE WOL ")
				.append("  WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID ")
				.append("    AND (COALESCE( (SELECT PPS.FULFILLMENTGROUP ")
				.append("                    FROM PLANTPRODUCTSETTINGS PPS ")
				.append("                   WHERE PPS.PLANT_ID = BU.PLANT_ID ")
				.append("                     AND PPS.PRODUCT_ID = WOL.PRODUCT_LINK_ID), ")
				.append("                  (SELECT P.FULFILLMENTGROUP ")
				.append("                     FROM PRODUCT P ")
				.append("                    WHERE P.PRODUCT_ID = WOL.PRODUCT_LINK_ID)) IN (1, 3) ) ")
				.append(")")
				.toString();
			
			// Step 2 additionally requires at least one line emblem with ATTACHMENTBY = 2. Step 1
			// instead limits the reason code to '11' or '28'. Any other step applies only the base
			// conditions.
			if ( step == 2 ) {
				sqlStatement += new StringBuilder()
					.append("  AND EXISTS (SELECT 1 ")
					.append("  FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE ")
					.append(" WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID ")
					.append("   AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID ")
					.append("   AND WOLE.ATTACHMENTBY = 2)").toString();
			}
			
			if ( step == 1 ) {
				sqlStatement += " AND RC.CODE IN ('11', '28')";
			}
			
	        stmt = con.prepareStatement( sqlStatement );
	        int idx = 1;
	        stmt.setLong( idx++, wo.getID() );
	        rs = stmt.executeQuery();
	        if ( rs.next() ) {
	        	// Only the reason code is copied onto the given work order. This assumes
	        	// getReasonCode() is not null, and any failure, including a null there, ends in
	        	// the handler and a null return.
	        	wo.getReasonCode().setCode( rs.getString( 3 ) );
	        } else {
	        	// Null means the work order does not meet the conditions for this step.
	        	return null;
	        }
	        
	        return wo;
	        
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( rs, stmt );
		}
		return null;
	}

	
	@Override
	public int getQtyFirstServed(Transaction trans, long workOrderID, long buID, long woNumber, Date dateNeeded, long productID, long sizeDefinitionID, long finMetID) 
	throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int sum = 0;
		
		try {
			
			String sqlStatement = new StringBuilder()
			.append("SELECT SUM(B.QUANTITYORDERED - B.QUANTITYFILLED - B.QUANTITYCANCELLED) ")
			.append("FROM WORKORDER A,WORKORDERLINE B ")
			.append("WHERE A.WORKORDER_ID <> ? ")
			.append("AND A.BUSINESSUNIT_ID = ? ")
			.append("AND A.DELIVERFROM = ? ")
			.append("AND A.AVAILABILITY = ? ")
			.append("AND (A.NEEDEDDATE < ? ")
			.append(	"OR (A.NEEDEDDATE = ? ")
			.append( 			"AND A.WORKORDERNUMBER < ?)) ")
			.append("AND B.WORKORDER_ID = A.WORKORDER_ID ")
			.append("AND B.PRODUCT_LINK_ID = ? ")
			.append("AND B.SIZEDEFINITION_LINK_ID = ? ")
			.append("AND B.FINISHINGMETHOD_ID =? ").toString();
			
	        stmt = con.prepareStatement( sqlStatement );
	        stmt.setLong( 1, workOrderID );
	        stmt.setLong( 2, buID );
	        // The constants 2 and 1 are bound for DELIVERFROM and AVAILABILITY. They set which
	        // other work orders count as competing.
	        stmt.setLong( 3, 2L );
	        stmt.setInt( 4, 1 );
	        stmt.setDate( 5, dateNeeded );
	        stmt.setDate( 6, dateNeeded );
	        stmt.setLong( 7, woNumber );

	        stmt.setLong( 8, productID );
	        stmt.setLong( 9, sizeDefinitionID );
	        stmt.setLong( 10, finMetID );
	        rs = stmt.executeQuery();
        
        	// SUM always returns one row. When no order matches, its value is NULL, and getInt
        	// turns that into 0.
        	rs.next();
        	sum = rs.getInt( 1 );
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( rs, stmt );
		}
		return sum;
	}
	
}
