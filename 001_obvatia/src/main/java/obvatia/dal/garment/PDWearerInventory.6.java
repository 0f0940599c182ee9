package obvatia.dal.garment;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOContractPurchaseOrder;
import obvatia.dto.garment.DTOContractPurchaseOrderLine;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmploymentSmall;
import obvatia.dto.garment.DTOWearerInventorySmall;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSArrayList;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {
	private IPDSizeDefinition pdSizeDefinition;

	@SuppressWarnings("rawtypes")
	public ArrayList getShortWearerInventoryForCustomer(Transaction trans, long customerID,
				boolean onlyActive, SelectionCriteria sc, boolean onlyNotCompletedChargeable, boolean onlyNotCompletedFreeExtra, boolean showPrice)
	throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ABSArrayList al = null;
		PreparedStatement stmtModif = null;
		ResultSet rsModif = null;

		// now and today both hold the current date. now feeds the product-list subselects, and
		// today feeds the remaining date placeholders.
		Date now = new Date(System.currentTimeMillis());
		long sizeStarID = pdSizeDefinition.getSizeStarID(trans);
		
		boolean hasContractPo = false;
		
		try {
			// If the module lookup fails, the error is only logged and the query runs as if there
			// were no contract purchase orders. In that case columns 77 to 83 are neither selected
			// nor read.
			hasContractPo = AppServer.getInstance().hasModule("CONTRACTPO");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}

		try {
			// DISTINCT collapses duplicate rows that the joins could produce for one inventory
			// line.
			String sqlStatement = "select DISTINCT WEARER.WEARER_ID, WEARER.WEARERNUMBER" +
				", WEARER.FULLNAME, WEARER.DATEACTIVE, WEARER.DATEINACTIVE" +
				",  PRODUCT.PRODUCT_ID" +
				",  SIZEDEFINITION.SIZEDEFINITION_ID" +
				",   FINISHINGMETHOD.FINISHINGMETHOD_ID" + 
				",   WEARERINVENTORY.WEARERINVENTORY_ID" +
				", WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID" +
				", WEAREREMPLOYMENT.SEQUENCENUMBER" +
				",  WEARERINVENTORY.SYSTEMUSER_ID" +
				", WEARERINVENTORY.TIMESTAMP" + 
				",  WEARERINVENTORY.SPECIALGRADE_ID" +
				",  WEARERINVENTORY.MAXINVENTORY" +
				", WEARERINVENTORY.FREEOFCHARGEQTY" +
				", WEARERINVENTORY.CIRCINVENTORY" + 
				",  WEARERINVENTORY.CHANGESPERWEEK" +
				", WEARERINVENTORY.EMBLEMTEMPLATE_ID" +
				", WEARERINVENTORY.MAXFREEOFCHARGE" +
				", WEARERINVENTORY.DATEACTIVE" +
				",  WEARERINVENTORY.DATEINACTIVE" + 
				", WEARERINVENTORY.SWINGSUITSTATUS" +
				", WEARERINVENTORY.SEASON_ID, SEASON.CODE" +
				
				",  WEARERINVENTORY.TEMPORARYRENTSTOPSTARTDATE" +
				", WEARERINVENTORY.TEMPORARYRENTSTOPENDDATE" +
				", WEARER.SEARCHNAME" +
				", WEARERINVENTORY.REMARK" +
				",  WEARERINVENTORY.DISPENSECREDIT" +
				", WEARERINVENTORY.PERSONALIZEDGARMENT, " +
				
				" PRODUCT.CODE, " +
				getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID())) +
				",SIZEDEFINITION.CODE," + 
				getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID","SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID())) +
				",FINISHINGMETHOD.CODE," +
				getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(getSession().getCurrentLanguage().getID())) +
				",QUALITYGRADE.CODE," +
				getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(getSession().getCurrentLanguage().getID())) +
				",EMBLEMTEMPLATE.CODE, EMBLEMTEMPLATE.DESCRIPTION, " +
				getCFsDescriptionSubSelect("SEASONTYPE.SEASONTYPE_ID", "SEASONTYPE", String.valueOf(getSession().getCurrentLanguage().getID())) +
				(showPrice ? ", (select t.price from wearerinvprice t where t.wearerinventory_id = WEARERINVENTORY.wearerinventory_id\n" +
				"        and t.startdate = (select max(w.startdate) from wearerinvprice w\n" +
				"                       where w.wearerinventory_id = t.wearerinventory_id and w.startdate <= ?)) " : ", null")+
				", " +
				" DP.DELIVERYPOINT_ID, DP.CODE, DP.DESCRIPTION, " +
				" DEPARTMENT.DEPARTMENT_ID, DEPARTMENT.DEPARTMENTNUMBER, DEPARTMENT.DESCRIPTION, " +
				" DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID, DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER, DISTRIBUTIONPOINT.DESCRIPTION, " +
				" CC.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION, " +
				" CC2.COSTCENTER_ID, CC2.CODE, CC2.DESCRIPTION, " +
				" WEARERINVENTORY.ISSUEDQUIT , " +
				getExistPLPCForWearerInventory("WEARERINVENTORY", false, false) + ", " +
				getExistPLPCForWearerInventory("WEARERINVENTORY", true, false) + ", " +
				getExistPLPCForWearerInventory("WEARERINVENTORY", true, true) + ", " +
				"PRODUCT.ACTIVE, FINISHINGMETHOD.ACTIVE, " +
				" WEAREREMPLOYMENT.Locker_ID," + 
				" DP2.CODE, DP2.description, " +
				" WEAREREMPLOYMENT.GarmentDispenser_ID, " +
				" DP3.CODE, DP3.description, " +
				" WEARERINVOICECATEGORY.WEARERINVOICECATEGORY_ID, WEARERINVOICECATEGORY.CODE, WEARERINVOICECATEGORY.DESCRIPTION, " +
	 			" LOCKER.LOCKER_ID, " + 
				" LOCKER.BANK, " +
				" LOCKER.LOCKER " +
				(hasContractPo ? 
				", WEARERINVENTORY.CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDER.PURCHASEORDERNUMBER, CONTRACTPURCHASEORDER.EXPIRATIONDATE " +
				", CONTRACTPURCHASEORDER.VALUE, CONTRACTPURCHASEORDER.INVOICEDAMOUNT, WEARERINVENTORY.CONTRACTPURCHASEORDERLINE_ID, CONTRACTPURCHASEORDERLINE.LINENUMBER "	: " ");
			

			sqlStatement = sqlStatement +
				" from WEARER, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD, WEAREREMPLOYMENT" +
				"             left outer join DELIVERYPOINT DP on WEAREREMPLOYMENT.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID" +    
				"   left outer join (LOCKER join DELIVERYPOINT DP2 on LOCKER.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID" +
				"  left outer join (garmentdispenser join DELIVERYPOINT DP3 on garmentdispenser.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) on garmentdispenser.garmentdispenser_ID = WEAREREMPLOYMENT.garmentdispenser_ID" +  
				"," +
				"      DEPARTMENT, DISTRIBUTIONPOINT, COSTCENTER CC, COSTCENTER CC2, WEARERINVENTORY" +
				"             left outer join (SEASON left outer join SEASONTYPE on SEASON.SEASONTYPE_ID = SEASONTYPE.SEASONTYPE_ID) on SEASON.SEASON_ID = WEARERINVENTORY.SEASON_ID" +
				"             left outer join EMBLEMTEMPLATE on EMBLEMTEMPLATE.EMBLEMTEMPLATE_id = WEARERINVENTORY.EMBLEMTEMPLATE_ID" +
				"             left outer join QUALITYGRADE on QUALITYGRADE.QUALITYGRADE_ID =  WEARERINVENTORY.SPECIALGRADE_ID" +
				"             left outer join WEARERINVOICECATEGORY on WEARERINVOICECATEGORY.WEARERINVOICECATEGORY_ID =  WEARERINVENTORY.WEARERINVOICECATEGORY_ID " +
				(hasContractPo ?
						"       left outer join CONTRACTPURCHASEORDER on CONTRACTPURCHASEORDER.CONTRACTPURCHASEORDER_ID = WEARERINVENTORY.CONTRACTPURCHASEORDER_ID" +
						"        left outer join CONTRACTPURCHASEORDERLINE on CONTRACTPURCHASEORDERLINE.CONTRACTPURCHASEORDERLINE_ID = WEARERINVENTORY.CONTRACTPURCHASEORDERLINE_ID "
						: "") + 
				" where" +
				" WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID and " +
				" WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and " +
				" WEARERINVENTORY.PRODUCT_ID = PRODUCT.PRODUCT_ID and  " +
				" WEARERINVENTORY.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID and " +
				" WEARERINVENTORY.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID " +
				" AND WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
				" AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
				" AND CC.COSTCENTER_ID = DEPARTMENT.COSTCENTER_ID " +
				" AND CC2.COSTCENTER_ID = DISTRIBUTIONPOINT.COSTCENTER_ID ";
			
			// These two pseudo-fields have no column, so they become fixed SQL here. They are
			// removed from sc so getSQLWhere does not render them again. The caller's sc is
			// changed by this.
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("totalcircInventory");
				if (co != null) {
					sqlStatement = sqlStatement +
					"AND ((WEARERINVENTORY.Circinventory + WEARERINVENTORY.FREEOFCHARGEQTY) > 0) ";
					sc.removeCondition(co);
				}
				co = sc.getConditionForField("totalmaxInventory");
				if (co != null) {
					sqlStatement = sqlStatement +
					"AND ((WEARERINVENTORY.Maxinventory + WEARERINVENTORY.MAXFREEOFCHARGE) > 0) ";
					sc.removeCondition(co);
				}
			}

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			// The activity check binds today in the position right after the selection-criteria
			// values.
			if (onlyActive) {
				sqlStatement = sqlStatement + " and ? between WEARER.DATEACTIVE and WEARER.Dateinactive ";
			} 

			sqlStatement = sqlStatement.concat(" AND WEARER.CUSTOMER_ID = ? ");
			
			// Both completion filters require the inventory to be active today, and the wearer to
			// be a pool dummy or the garment to be personalized. This shared condition takes one
			// date placeholder.
			if (onlyNotCompletedChargeable || onlyNotCompletedFreeExtra) {			
				sqlStatement = sqlStatement +
					"and ? between WEARERINVENTORY.Dateactive and " +
					"WEARERINVENTORY.Dateinactive " +
					"AND (WEARER.DUMMYFORPOOL = 'Y' OR " +
					"(WEARER.DUMMYFORPOOL = 'N' AND " +
					"WEARERINVENTORY.PERSONALIZEDGARMENT = 'Y')) ";
			}

			// Chargeable rows are kept only if their earliest product conversion start is after
			// today. With no conversion, nvl gives the maximum date, so the row passes. The
			// customer, size-star, max-date and today values bound later belong to this subselect,
			// in that order.
			if (onlyNotCompletedChargeable) {
				sqlStatement = sqlStatement +
					"and (nvl((SELECT MIN(PC.STARTDATE) "+
					PDProductConversion.getSqlProdConvForWearerInventoryCustomer("WEARERINVENTORY", false) + 
					"),?) > ?) ";
				
				// Remaining chargeable quota is max inventory minus circulating inventory, where
				// substituted unique and non-unique items are not counted as circulating. The row
				// is kept only if this quota exceeds the open quantity (ordered minus filled minus
				// cancelled) on matching work order lines. Lines with inventory trigger 5 and the
				// two status codes bound later are excluded. Example: max 10, circ 8 of which 2
				// substituted gives quota 4, so it passes if open work order lines total 3 or
				// less.
				sqlStatement = sqlStatement +
					"and (WEARERINVENTORY.Maxinventory - (WEARERINVENTORY.Circinventory - " +
					" (select nvl(count(ui.uniqueitem_id), 0)\r\n" + 
					"  from uniqueItem ui, Uniqueitemnonpool uinp\r\n" + 
					" where ui.uniqueitem_id = uinp.uniqueitem_id\r\n" + 
					"   and uinp.wearerinventory_id = WEARERINVENTORY.wearerinventory_id \r\n" + 
					"   and (ui.substituteforproduct_id is not null or ui.substituteforsizedefinition_id is not null)) - " +
					"   (select nvl(count(nui.nonuniqueitem_id), 0)\r\n" + 
					"          from nonuniqueitem nui\r\n" + 
					"         where nui.wearerinventory_id =  WEARERINVENTORY.wearerinventory_id \r\n" + 
					"           and (nui.substituteforproduct_id is not null or\r\n" + 
					"               nui.substituteforsizedefinition_id is not null))\r\n" + 
					"               ) )> " +
						"(select  /*+index(WORKORDERLINE, XIE2WORKORDERLINE) */ coalesce(SUM(WORKORDERLINE.QUANTITYORDERED - " +
					"WORKORDERLINE.QUANTITYFILLED - " +
					"WORKORDERLINE.QUANTITYCANCELLED),0) " +
					"from WORKORDERLINE, WORKORDER, STATUS, REASONCODE " +
					"where WORKORDER.WEAREREMPLOYMENT_LINK_ID = " +
					"WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID " +
					" AND WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID " +
					" AND WORKORDER.STATUS_ID = STATUS.STATUS_ID" +
					" AND REASONCODE.REASONCODE_ID = WORKORDERLINE.REASONCODE_ID " +
					" AND REASONCODE.INVENTORYTRIGGER <>  " + 5 +
					" AND STATUS.CODE <> ? " +
					" AND STATUS.CODE <> ? " +
					" AND WORKORDERLINE.PRODUCT_LINK_ID = WEARERINVENTORY.PRODUCT_ID " +
					" AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = " +
					"WEARERINVENTORY.SIZEDEFINITION_ID " +
					" AND WORKORDERLINE.FINISHINGMETHOD_ID = " +
					"WEARERINVENTORY.FINISHINGMETHOD_ID) ";
			}
			
			// The free-extra rule keeps a row while the unused free quota (max free of charge
			// minus free qty) exceeds open garment-reason work order lines. The trigger and
			// invoice-adjustment values for this subselect are bound last.
			if (onlyNotCompletedFreeExtra) {
				
				sqlStatement = sqlStatement +
					"AND (WEARERINVENTORY.MAXFREEOFCHARGE - WEARERINVENTORY.FREEOFCHARGEQTY) > " +
					"(SELECT coalesce(SUM(WORKORDERLINE.QUANTITYORDERED - " +
					"WORKORDERLINE.QUANTITYFILLED - " +
					"WORKORDERLINE.QUANTITYCANCELLED),0) " +
					"from WORKORDERLINE, WORKORDER, STATUS, REASONCODE " +
					"where WORKORDER.WEAREREMPLOYMENT_LINK_ID = " +
					"WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID " +
					"AND WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID " +
					"AND WORKORDER.STATUS_ID = STATUS.STATUS_ID " +
	   				"AND STATUS.CODE <> ? " +
					"AND STATUS.CODE <> ? " +
					"AND WORKORDERLINE.PRODUCT_LINK_ID = WEARERINVENTORY.PRODUCT_ID " +
					"AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = " +
					"WEARERINVENTORY.SIZEDEFINITION_ID " +
					"AND WORKORDERLINE.FINISHINGMETHOD_ID = " +
					"WEARERINVENTORY.FINISHINGMETHOD_ID " +
					"AND WORKORDERLINE.REASONCODE_ID = REASONCODE.REASONCODE_ID " +
					"AND REASONCODE.GARMENTREASON = 'Y' " +
					"AND REASONCODE.INVENTORYTRIGGER = ? " +
					"AND REASONCODE.INVOICEADJUSTMENT <> ? ) ";
			}

			stmt = con.prepareStatement(sqlStatement);
			java.sql.Date today = new java.sql.Date(System.currentTimeMillis());

			//set parameters
			int idx = 1;
			
			// The price subselect is the first placeholder in the statement, so its date must be
			// bound before anything else. When showPrice is false, the column is the literal null,
			// which keeps every later column index unchanged.
			if(showPrice) 	stmt.setDate(idx++, today);
			
			// These eleven values fill the placeholders of the three
			// getExistPLPCForWearerInventory subselects in the select list. They must stay in the
			// order those subselects emit them and ahead of any WHERE placeholders.
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, sizeStarID);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, sizeStarID);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);

			// idx must advance by exactly the number of values doBindVariables binds. Conditions
			// with relational operator 13 or 14 are not counted, so the later bindings start at
			// the right position.
			if (sqlWhere != null) {
				int condNo = 0;
				if (sc != null && sc.getNoConditions() > 0) {
					for (int i = 0; i < sc.getNoConditions(); i++) {
						if (sc.getRelOperator(i) != 14 &&
								sc.getRelOperator(i) != 13) {
							condNo++;
						}
					}					
				}
				doBindVariables(idx, stmt, sc);
				idx += condNo;
			}
			

			if (onlyActive) {
				stmt.setDate(idx++, today);
			} 

			stmt.setLong(idx++, customerID);
			
			if (onlyNotCompletedChargeable || onlyNotCompletedFreeExtra) {			
				stmt.setDate(idx++, today);
			}
			
			// The order here must match the placeholder order in the chargeable SQL: conversion
			// subselect first, then the two status codes.
			if (onlyNotCompletedChargeable) {
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, sizeStarID);
				stmt.setDate(idx++, ABSUtil.getABSMaxDate());
				stmt.setDate(idx++, today);
				stmt.setString(idx++, "40");
				stmt.setString(idx++, "30");

			}
			
			// Same status codes as the chargeable filter, followed by inventory trigger 5 and
			// invoice adjustment 1.
			if (onlyNotCompletedFreeExtra) {
				stmt.setString(idx++, "40");
				stmt.setString(idx++, "30");
				stmt.setInt(idx++, 5);
				stmt.setInt(idx++, 1);
			}

			if (logger.isDebugEnabled()) {					
				logger.debug("getShortWearerInventoryForCustomer, SQL: " + sqlStatement);
			};

			rs = stmt.executeQuery();
			// The list is sized from the fetch size. Its add result decides below whether reading
			// goes on.
			al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());

			//prepare statement for getting modification DTOCode's 
			String sqlModif = "SELECT WIM.MODIFICATION_ID, \n" +
						   "       M.CODE, \n" +
						   "       (SELECT MD.DESCRIPTION FROM MODIFICATION_DESC MD WHERE MD.MODIFICATION_ID = M.MODIFICATION_ID AND MD.LANGUAGE_ID = ?) \n" +
						   "FROM WEARERINVENTORYMODIFICATION WIM, MODIFICATION M \n" +
						   "WHERE WIM.WEARERINVENTORY_ID = ? \n" +
						   "      AND WIM.SEQUENCENUMBER = ? \n" +
						   "      AND WIM.MODIFICATION_ID = M.MODIFICATION_ID ";

			stmtModif = con.prepareStatement(sqlModif);
			
			long id = -1;
			DTOWearer dtoWearer = null;
			DTOCode dtoSpecialGrade = null;
			DTOCode dtoEmblemTemplate = null;
			DTOWearerEmploymentSmall dtoWearerEmployment = null;
			DTOWearerInventorySmall dtoWearerInventory = null;
			DTOContractPurchaseOrder dtoContractPurchaseOrder = null;
			DTOContractPurchaseOrderLine dtoContractPurchaseOrderLine = null;
			
			Double actualPrice = null;
			
			DTOCode dtoDeliveryPoint = null;
			
			DTOCode[] wearerInventoryModification = new DTOCode[3];
			
			while (rs.next()) {
				// Column positions follow the select list exactly. Inserting a column shifts every
				// later getXxx index, including the optional price at 43 and contract columns from
				// 77.
				dtoWearer = new DTOWearer(rs.getLong(1), null, rs.getDate(5), rs.getLong(2), 
												  rs.getString(3), rs.getString(28), 
												  rs.getDate(4));
				dtoDeliveryPoint = null;
	            // A delivery point is built only for a positive, non-null id. Otherwise the field
	            // stays null for this row.
	            id = rs.getLong(44);
	            if (id > 0 && (!rs.wasNull())) {
	                dtoDeliveryPoint = new DTOCode(id, rs.getString(45), rs.getString(46));
	            }

	            // Column 65 is the employment's locker id. Its delivery point comes from the inner
	            // join, so code and description exist whenever the id is not null.
	            long lockerID = rs.getLong(65);
	            DTOCode lockerDelPoint = null;
	            if (!rs.wasNull())
	                lockerDelPoint = new DTOCode(lockerID, rs.getString(66), rs.getString(67));
	            
	            long garmDispenserID = rs.getLong(68);
	            DTOCode garmDispenserDelPoint = null;
	            if (!rs.wasNull())
	            {
	                garmDispenserDelPoint = new DTOCode(garmDispenserID, rs.getString(69), rs.getString(70));
	            }
	            // Department, distribution point and cost center come from inner joins, so they
	            // are always present for a row.
	            dtoWearerEmployment = 
				new DTOWearerEmploymentSmall(rs.getLong(10), dtoWearer,
											 new DTONumber(rs.getLong(47), rs.getLong(48), rs.getString(49)), // department
											 rs.getShort(11),
											 null,
											 dtoDeliveryPoint,
											 new DTONumber(rs.getLong(50), rs.getLong(51), rs.getString(52)), // distribution point
											 new DTOCode(rs.getLong(56), rs.getString(57), rs.getString(58)), // cost center
											 null,
											 lockerDelPoint,
											 null,
											 garmDispenserDelPoint,
											 0,
											 null, 
											 null,
											 'X');


	            // Special grade and emblem template are outer joins. A null or non-positive id
	            // leaves the DTO null.
	            dtoSpecialGrade = null;
	            id = rs.getLong(14);
	            if (id > 0 && (!rs.wasNull())) {
	                dtoSpecialGrade = new DTOCode(id, rs.getString(38), rs.getString(39));
	            }

	            dtoEmblemTemplate = null;
	            id = rs.getLong(19);
	            if (id > 0 && (!rs.wasNull())) {
	                dtoEmblemTemplate = new DTOCode(id, rs.getString(40), rs.getString(41));
	            }

                // The price stays null when no wearerinvprice row starts on or before today, or
                // when showPrice is false.
                actualPrice = null;
                double price = rs.getDouble(43);
                if(! rs.wasNull())
                    actualPrice = price;

				// get modifications
                long wiID = rs.getLong(9);
				
				// Up to three modifications per inventory line, keyed by sequence numbers 1 to 3.
				// Each slot is reset first, so a missing sequence gives null instead of the
				// previous row's value. Only the first matching row per sequence is used.
				for (int i = 0; i < 3; i++) {
					wearerInventoryModification[i] = null;
					stmtModif.setLong(1, getSession().getCurrentLanguage().getID());
					stmtModif.setLong(2, wiID);
					stmtModif.setInt(3, i + 1); 
					rsModif = stmtModif.executeQuery();
					if (rsModif.next()) {
						wearerInventoryModification[i] = new DTOCode(rsModif.getLong(1), rsModif.getString(2), rsModif.getString(3));
					}
				}

				// init contract purchase order
				if (hasContractPo) {
					// These objects are rebuilt per row only with the module. Without it they stay
					// null for every row.
					dtoContractPurchaseOrder = new DTOContractPurchaseOrder(rs.getLong(77), rs.getString(78), rs.getDate(79), rs.getDouble(80), rs.getDouble(81));
					dtoContractPurchaseOrderLine = new DTOContractPurchaseOrderLine(rs.getLong(82), rs.getInt(83));
				}
				// construct complete DTO
	            dtoWearerInventory = new DTOWearerInventorySmall(wiID,
																 dtoWearerEmployment,
																 rs.getInt(17), // circ inventory
																 rs.getInt(18), // changes per week
																 new DTOCode(rs.getLong(6), rs.getString(32), rs.getString(33)), // product
																 new DTOCode(rs.getLong(7), rs.getString(34), rs.getString(35)), // size definition
																 new DTOCode(rs.getLong(8), rs.getString(36), rs.getString(37)), // finishing method
																 wearerInventoryModification[0],
																 wearerInventoryModification[1],
																 wearerInventoryModification[2],
																 rs.getInt(15), // max inventory
																 rs.getInt(16), // free of charge qty
																 rs.getInt(20), // max free of charge
																 dtoSpecialGrade,
																 dtoEmblemTemplate,
																 rs.getDate(21), // from date
																 rs.getDate(22), // to date
																 rs.getString(25), // season code
																 rs.getString(42), // season type description
																 rs.getDate(26),
																 rs.getDate(27), 
																 rs.getString(29),
																 rs.getInt(30),
																 rs.getString(31).equals("Y"),
																 actualPrice,
																 dtoContractPurchaseOrder,
																 dtoContractPurchaseOrderLine);

	            dtoWearerInventory.setSystemUserID(rs.getLong(12));
	            dtoWearerInventory.setTimestamp(rs.getTimestamp(13));
	            dtoWearerInventory.setIssuedQuit(rs.getInt(59));
	            // "Defined" flags need both a product-list entry and active master data. Product
	            // defined also requires the product to be active. Size plus finishing method also
	            // requires the finishing method to be active.
	            dtoWearerInventory.setProductDefined(rs.getString(60).equals("Y") && rs.getString(63).equals("Y"));
	            dtoWearerInventory.setProductSizeDefined(rs.getString(61).equals("Y"));
	            dtoWearerInventory.setProductSizeFmDefined(rs.getString(62).equals("Y") && rs.getString(64).equals("Y"));

	            // The invoice category is an outer join, so it is set only when present.
	            id = rs.getLong(71);
	            if (!rs.wasNull()) {
	                dtoWearerInventory.setWearerInvoiceCategory(
	                        		new DTOCode(id, rs.getString(72), rs.getString(73)));
	            }	 			
	            
	            // Locker bank and number are set only when a locker row was joined. Otherwise they
	            // stay unset.
	            id = rs.getLong(74);
	            if (!rs.wasNull()) {
	            	dtoWearerInventory.setLockerBank(rs.getString(75));
	            	dtoWearerInventory.setLockerLocker(rs.getString(76));
	            }
	            
	            // With the easy-care module, an insurance price is looked up per row for today's
	            // date. This runs an extra query for each inventory line. No price found leaves
	            // the easy-care price unset.
	            if (hasEasyCareModule()) {
	                ProductListPerCustomer plpc = new ProductListPerCustomer();
	                plpc.setCustomerID(customerID);
	                plpc.setProduct(new Product(rs.getLong(6)));
	                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
	                GenericPrice gp = null;
					PricesPDHelper pdPrices = new PricesPDHelper(); 
					gp = pdPrices.findInsurancePrice(trans, customerID, rs.getLong(6), rs.getLong(7), 
							rs.getLong(8), today, false);
					if (gp != null) {
	                	dtoWearerInventory.setEasyCarePrice(gp.getPrice());
	                }
	                
	            }
	            
				// When the list refuses an element, reading stops. The caller gets the rows
				// collected so far.
				if (!al.add(dtoWearerInventory)) {
					break;
				}
			}
		} catch (SQLException e) {
			// On a SQL error the exception handler decides the outcome. If the failure happens
			// before the list is created, al is still null when returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// The main result set and statement are closed first, then the last modification
			// result set and statement. A failure while closing is also passed to the handler.
			try {
				DbUtils.close(rs, stmt);
				if (rsModif != null) rsModif.close();
				if (stmtModif != null) stmtModif.close();
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
		return al;
	}// end getShortWearerInventoryForCustomer

}
