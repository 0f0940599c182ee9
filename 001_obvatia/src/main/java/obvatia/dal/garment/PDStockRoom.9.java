package obvatia.dal.garment;

import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate that computes available, physical and reserved stock with hand-built SQL.
 * In each query the order of parameter binding must follow the order in which the optional clauses
 * were appended.
 */
@Repository
public final class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom {
	private IPDProduct pdProduct;
	
	private IPDProductSize pdProductSize;
	
	private IPDWorkOrderLine pdWorkOrderLine;
	
	private IPDWorkOrder pdWorkOrder;

	/**
	 * Returns the quantity of one product and size that can still be reserved, for quality grades
	 * whose priority is at most the given one. Any exception is handled and the method returns 0,
	 * so a failed lookup looks the same as no stock.
	 */
	public long getAvailableStock(Transaction trans, long customerID,
			boolean customerOwned, long productID, long sizeDefinitionID,
			int priority, boolean onlyNonUnique, boolean addModif,
			boolean isBillToCustomer, long prefferedStockroomID, int originWO, boolean woForWearers) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> result = new ArrayList<Long>();

		long actualStock = 0;
		long actualStockNU = 0;
		long actualStockReserved = 0;
		int index = 1;
		boolean usePickingLocation = false;
		boolean useStockroomPriority = false;
		long stockroomID = -1;
		long standardSizeID = -1;
		boolean hasPSPOOS = false;
		
		try {
			// If the module check fails, the OOS filter stays off and stock is counted without
			// out-of-service exclusions.
			hasPSPOOS = AppServer.getInstance().hasModule("PSPOOS");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}

		try {
			usePickingLocation = AppServer.getBooleanSettingValue("STORENONUNIQUEPERLOCATION");
			useStockroomPriority = AppServer.getBooleanSettingValue("USESTOCKROOMPRIORITY");

			// These work order origins never use the stockroom priority, so the preferred
			// stockroom below is applied for them.
			if (originWO == 8 || originWO == 9)
				useStockroomPriority = false; // these work order origins never use the stockroom priority
			
            boolean settingAlternativeSizeReservation = AppServer.getBooleanSettingValue("ALLOWALTERNATIVESIZES");
            // Alternative sizes need the global setting, the product flag and a work order for
            // wearers. Only the setting itself decides the standard-size clause below.
            boolean isAlternativeSizeReservation = settingAlternativeSizeReservation && pdProduct.isAlternativeSizeReservation(trans, productID) && woForWearers;
            
            if(settingAlternativeSizeReservation) {
            	ProductSize standardSize =
				pdProductSize.getStandardSizeForProductSize(trans, productID, sizeDefinitionID);
                if(standardSize != null) {
					standardSizeID = standardSize.getID();
                }
            }

			// A stockroomID of -1 means every stockroom that services the session's current
			// business unit. A preferred stockroom is used only when stockroom priority is off.
			if(!useStockroomPriority) {
				if(prefferedStockroomID > 0) {
					stockroomID = prefferedStockroomID;
				}
			}

			// The location-level query is needed only for unique stock or for non-unique stock
			// kept per picking location. Otherwise only the reservation query below runs.
			if(usePickingLocation || !onlyNonUnique) {
				String sqlStatement =
					"SELECT sum(SQ.QTYUNIQUE" + (addModif ? " + SQ.QTYUNIQUEWITHMODIFICATIONS) " : ")") + " , sum(SQ.QTYNONUNIQUE) " +
					" FROM STOCKROOMLOCATION SRL, STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ, QUALITYGRADE QG ";
	
				if(stockroomID == -1) {
					sqlStatement += ", STOCKROOMSSERVICINGBU SRBU ";
				}
	
				if(usePickingLocation) {
					sqlStatement += " , LOCATIONTYPE LT ";
				}
	
				sqlStatement += "WHERE ";
	
				if(stockroomID == -1) {
					sqlStatement += " SRBU.BUSINESSUNIT_ID = ? AND SRL.STOCKROOM_ID = SRBU.STOCKROOM_ID  ";
				} else {
					sqlStatement += " SRL.STOCKROOM_ID = ? ";
				}
	
				sqlStatement +=
					" AND SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID AND SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND  SDPI.STOCKROOM_ID = SRL.STOCKROOM_ID AND " +
					"SDPI.PRODUCT_ID = ? " +
					" AND ((SDPI.SIZEDEFINITION_ID = ?) ";
	            // Exactly one of the unfinished-size clause and the standard-size clause is added.
	            // The bindings at the matching conditions further down must use the same tests.
	            if(!settingAlternativeSizeReservation || standardSizeID <= 0){
	                sqlStatement += " OR ( SDPI.SIZEDEFINITION_ID = " +
					                " (select ss.unfinishedsizedefinition_id from sizedefinition ss where ss.sizedefinition_id =  ?)) ";
	            } 
	            if (isAlternativeSizeReservation) {
					sqlStatement += " OR (SDPI.SIZEDEFINITION_ID IN " +
					                " (SELECT A.ALTERNATIVESIZEDEFINITION_ID FROM ALTERNATIVESIZEDEFINITION A WHERE A.SIZEDEFINITION_ID = ?))";
	            }
	            if(settingAlternativeSizeReservation && standardSizeID > 0){
	                sqlStatement += " OR (SDPI.SIZEDEFINITION_ID = ?) ";
	            }
	            sqlStatement += ") " +
					"" +
					"AND " +
					"SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID AND SRPG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID AND " +
					"(nvl(SDPI.CUSTOMER_ID, 0) = 0 " + (isBillToCustomer ? " OR SDPI.CUSTOMER_ID = ?) " : ")") +
					"AND QG.PRIORITY <= ? ";
	
				if(usePickingLocation) {
					sqlStatement +=
						" AND SRPG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID " + " AND SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID " + " AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID " + " AND LT.PICKINGLOCATION = 'Y'";
				}
				
				// Excludes grades whose latest out-of-service record has the bound status, unless
				// the stockroom has no matching OOS action and restriction.
				if (hasPSPOOS) {
					sqlStatement +=
							" AND (NOT exists\n" +
							"        (SELECT osp.status\n" +
							"           FROM outofserviceproduct osp\n" +
							"          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n" +
							"                SRPG.stockreservationpergrade_id\n" +
							"            AND osp.sequencenumber =\n" +
							"                (SELECT max(osp.sequencenumber)\n" +
							"                   FROM outofserviceproduct osp\n" +
							"                  WHERE osp.stockreservationpergrade_id =\n" +
							"                        SRPG.stockreservationpergrade_id)) OR NOT exists\n" +
							"        (SELECT sa.oosrestriction_id\n" +
							"           FROM stockroomoosactions sa\n" +
							"          WHERE sa.stockroom_id = SDPI.stockroom_id\n" +
							"            AND sa.oosaction_id = ?\n" +
							"            AND sa.oosrestriction_id = ?))";
		        }
	
				stmt = con.prepareStatement(sqlStatement);
	
				// Placeholders are bound in the order the clauses were appended: stockroom or
				// business unit, product, size, optional size variants, customer, priority, then
				// the three OOS values.
				index = 1;
	
				if(stockroomID == -1) {
					stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				} else {
					stmt.setLong(index++, stockroomID);
				}
	
	            stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeDefinitionID);
	            if(!settingAlternativeSizeReservation || standardSizeID <= 0){
	                stmt.setLong(index++, sizeDefinitionID);
	            } 
	            if (isAlternativeSizeReservation) {
	            	stmt.setLong(index++, sizeDefinitionID);
	            }
	            if(settingAlternativeSizeReservation && standardSizeID > 0){
	            	stmt.setLong(index++, standardSizeID);
	            }
				if(isBillToCustomer) {
					stmt.setLong(index++, customerID);
				}
	
				stmt.setInt(index++, priority);
				
				if (hasPSPOOS) {
					stmt.setLong(index++, 1L);
					stmt.setLong(index++, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
					stmt.setLong(index++, 2L);
				}
	
				rs = stmt.executeQuery();
	
				// Aggregate sums always return one row. A SQL NULL sum reads as 0 through getLong.
				if(rs.next()) {
					if(!onlyNonUnique) {
						actualStock = rs.getLong(1);
					}
					if(usePickingLocation) {
						actualStockNU = rs.getLong(2);
					}
				}
			}

			// Closed here because rs and stmt are reassigned for the second query. The finally
			// block closes only the last pair.
			if(rs != null) {
				rs.close();
			}

			DbUtils.close(stmt);
			// The first column is non-unique quantity minus the reservations, and the second is
			// the reservations alone, negated. For example, non-unique 10, non-unique reserved 3
			// and unique reserved 2 give 5 and -5.
			String sqlStatement =
				"SELECT sum(SRPG.QTYNONUNIQUE-srpg.qtynonuniquereserved " +
				(onlyNonUnique ? "" : "-srpg.qtyuniquereserved " ) + (addModif ? "-srpg.qtyuniquewiithmodifreserved " : "") + ") " +
				" , sum(-srpg.qtynonuniquereserved " +
				(onlyNonUnique ? "" : "-srpg.qtyuniquereserved ") + (addModif ? "-srpg.qtyuniquewiithmodifreserved " : "")+ ") " +
				"FROM STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, QUALITYGRADE QG ";

			if(stockroomID == -1) {
				sqlStatement += ", STOCKROOMSSERVICINGBU SRBU ";
			}

			sqlStatement += "WHERE ";

			if(stockroomID == -1) {
				sqlStatement += " SRBU.BUSINESSUNIT_ID = ? AND SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID  ";
			} else {
				sqlStatement += " SDPI.STOCKROOM_ID = ? ";
			}

			sqlStatement +=
				" AND SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND " +
				"SDPI.PRODUCT_ID = ? " +
				" AND ((SDPI.SIZEDEFINITION_ID = ?) ";
	        if(!settingAlternativeSizeReservation || standardSizeID <= 0){
	            sqlStatement += " OR ( SDPI.SIZEDEFINITION_ID = " +
					            " (select ss.unfinishedsizedefinition_id from sizedefinition ss where ss.sizedefinition_id =  ?)) ";
	        } 
	        if (isAlternativeSizeReservation) {
	        	sqlStatement += " OR (SDPI.SIZEDEFINITION_ID IN " +
	        					" (SELECT A.ALTERNATIVESIZEDEFINITION_ID FROM ALTERNATIVESIZEDEFINITION A WHERE A.SIZEDEFINITION_ID = ?))";
	        }
	        if(settingAlternativeSizeReservation && standardSizeID > 0){
	            sqlStatement += " OR (SDPI.SIZEDEFINITION_ID = ?) ";
	        }
	        // The customer placeholder comes before priority here as well, so the bindings below
	        // keep the same order as in the first query.
	        sqlStatement += ") " +
				" AND (nvl(SDPI.CUSTOMER_ID, 0) = 0 " + (isBillToCustomer ? " OR SDPI.CUSTOMER_ID = ?) " : ")") +
				"AND SRPG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID AND " +
				"QG.PRIORITY <= ? ";

			if (hasPSPOOS) {
				sqlStatement +=
					" AND (NOT exists\n" +
					"        (SELECT osp.status\n" +
					"           FROM outofserviceproduct osp\n" +
					"          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n" +
					"                SRPG.stockreservationpergrade_id\n" +
					"            AND osp.sequencenumber =\n" +
					"                (SELECT max(osp.sequencenumber)\n" +
					"                   FROM outofserviceproduct osp\n" +
					"                  WHERE osp.stockreservationpergrade_id =\n" +
					"                        SRPG.stockreservationpergrade_id)) OR NOT exists\n" +
					"        (SELECT sa.oosrestriction_id\n" +
					"           FROM stockroomoosactions sa\n" +
					"          WHERE sa.stockroom_id = SDPI.stockroom_id\n" +
					"            AND sa.oosaction_id = ?\n" +
					"            AND sa.oosrestriction_id = ?))";
	        }

			stmt = con.prepareStatement(sqlStatement);

			index = 1;

			if(stockroomID == -1) {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			} else {
				stmt.setLong(index++, stockroomID);
			}

			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
	        if(!settingAlternativeSizeReservation || standardSizeID <= 0){
	            stmt.setLong(index++, sizeDefinitionID);
	        } 
            if (isAlternativeSizeReservation) {
            	stmt.setLong(index++, sizeDefinitionID);
            }
            if(settingAlternativeSizeReservation && standardSizeID > 0){
            	stmt.setLong(index++, standardSizeID);
            }
			if(isBillToCustomer) {
				stmt.setLong(index++, customerID);
			}

			stmt.setInt(index++, priority);
			
			if (hasPSPOOS) {
				stmt.setLong(index++, 1L);
				stmt.setLong(index++, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
				stmt.setLong(index++, 2L);
			}

			rs = stmt.executeQuery();

			// Without picking locations, the net figure from column 1 is added to any unique
			// stock. With picking locations, non-unique stock comes from picking locations and the
			// negated reservations are added instead. For example, a picking quantity of 8 with 3
			// reserved adds 5.
			if(rs.next()) {
				if(!usePickingLocation)
					actualStock += rs.getLong(1);
				else {
					actualStockReserved = rs.getLong(2);
					actualStock += actualStockNU + actualStockReserved; 
				}
			}

		} catch (Exception e1) {
			ExceptionHandlerServer.handle(e1);
			// Returning 0 lets callers treat errors as no available stock.
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return actualStock;
	}

	/**
	 * Returns a two-element list of physical and reserved stock. When the phase-in module applies,
	 * it includes the stock of the phase-in destination product and size. On an exception the list
	 * from before the failure is returned, which may be empty.
	 */
	@Override
    public ArrayList getPhysicalAndReservedStock(Transaction trans, long customerID,
                                                     boolean customerOwned, long productID,
                                                     long sizeDefinitionID, int priority, boolean addUnique, long processingStockRoomID, long workorderLineID)
                throws ServerArchipelException
    {
            ArrayList<Long> result = new ArrayList<Long>();
            boolean storeNonUnique = false;
            boolean useStockroomPriority = false;
            long stockroomID = -1;
            boolean settingAlternativeSizeReservation = false;
            boolean lineHasModification = false;
            boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
            // Exactly one of the two flags is true. A customer-specific filter applies only for a
            // positive, non-customer-owned customer outside AMM. For example, customerID 0 sets
            // condOnCustOwned.
            boolean condOnCustId = customerID > 0 && !customerOwned && !isAMM; 
            boolean condOnCustOwned = customerID <= 0 || ( (customerID > 0 && customerOwned) || (customerID > 0 && !customerOwned && isAMM) ); 
            boolean hasPSPOOS = false;
            
    		try {
    			hasPSPOOS = AppServer.getInstance().hasModule("PSPOOS");
    		} catch (Exception ex) {
    			ExceptionHandlerServer.handle(ex);
    		}
    		
    		boolean hasPHASEINOUTPLPC = false;
    		try {
    			hasPHASEINOUTPLPC = AppServer.getInstance().hasModule("PHASEINOUTPLPC");
    		} catch (Exception ex) {
    			ExceptionHandlerServer.handle(ex);
    		}
        
            try
            {
                lineHasModification = pdWorkOrderLine.existsWorkOrderLineModification(trans, workorderLineID);
                storeNonUnique = AppServer.getBooleanSettingValue("STORENONUNIQUEPERLOCATION");
                useStockroomPriority = AppServer.getBooleanSettingValue("USESTOCKROOMPRIORITY");
                if(!useStockroomPriority)
                {
                    // The processing stockroom restricts the search only when stockroom priority
                    // is off. Otherwise -1 keeps all stockrooms of the business unit.
                    if(processingStockRoomID > 0)
                            stockroomID = processingStockRoomID;
                }
                settingAlternativeSizeReservation = AppServer.getBooleanSettingValue("ALLOWALTERNATIVESIZES");
                
                WorkOrder wo = null;
                boolean checkAlternativeSizes = false;
                
                // The work order is loaded only when alternative sizes or phase-in handling need
                // it. Alternative sizes are checked only for work orders with a wearer employment.
                if (settingAlternativeSizeReservation || hasPHASEINOUTPLPC) {
                	wo = pdWorkOrder.getMinimumInfoForAvailability(trans, workorderLineID);
                	checkAlternativeSizes = (wo.getWearerEmployment() != null);  
                }
                
                // The last argument false marks the lookup for the requested product itself. The
                // phase-in call below passes true.
                result = computePhysicalAndReservedStock(trans, customerID, customerOwned, productID, sizeDefinitionID, priority, addUnique, storeNonUnique, stockroomID, settingAlternativeSizeReservation, checkAlternativeSizes, lineHasModification, condOnCustId, condOnCustOwned, hasPSPOOS, false);

                // add the stock of the phase-in destination product and size
                if (hasPHASEINOUTPLPC && wo != null) {
                	ProductConversionSize pcs = new ReserveProductSizeGradeOnStock(getSession()).getProductConversionSize(trans, wo, workorderLineID, productID);
                	
                	// No conversion means there is no phase-in destination, and the result stays
                	// as computed for the requested product alone.
                	if (pcs != null) {
                		ArrayList<Long> resultPhaseIn = 
                			computePhysicalAndReservedStock(trans, customerID, customerOwned, pcs.getProductConversion().getDestinationProduct().getID(), pcs.getDestinationSizeDefinition().getID(), priority, addUnique, storeNonUnique, stockroomID, settingAlternativeSizeReservation, checkAlternativeSizes, lineHasModification, condOnCustId, condOnCustOwned, hasPSPOOS, true);
                		// Physical and reserved totals are added element by element, so both lists
                		// must hold at least two entries.
                		result.set(0, result.get(0) + resultPhaseIn.get(0));
                		result.set(1, result.get(1) + resultPhaseIn.get(1));
                	}
                }

            } catch (Exception e1) {
                    ExceptionHandlerServer.handle(e1);
            }

            return result;
    } 

}
