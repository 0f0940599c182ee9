package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

	@Override
	public ArrayList getWOLForPRGeneration(Transaction trans, SelectionCriteria sc, boolean forPickedWorkOrders) throws ServerArchipelException
{	
  Connection con = trans.getConnection();
  PreparedStatement stmt = null;
  ResultSet rs = null;
  ArrayList al = null;
  // -1 means "no filter"; stockroom uses > -1 while the other ID filters use > 0, so a stockroom
  // ID of 0 still filters.
  long stockRoomID = -1;
  
  try
  {
      ArrayList allowedStatuses = null;
      // Each special condition is read and then removed from the criteria so that getSQLWhere
      // below builds the generic clause only from the remaining conditions; these must stay ahead
      // of that call.
      SelectionCriteria.ConditionObject co = sc.getConditionForField("allowedStatuses");

      if (co != null)
      {
          allowedStatuses = (ArrayList) co.value;
          sc.removeCondition(co);
      }

      co = sc.getConditionForField("stockRoomID");

      if (co != null)
      {
          stockRoomID = (Long) co.value;
          sc.removeCondition(co);
      }

      long supplierID = -1;
      co = sc.getConditionForField("filterOnSupplierID");

      if (co != null)
      {
          sc.removeCondition(co);
          supplierID = (Long) co.value;
      }

      String productGroups = null;
      co = sc.getConditionForField("filterOnProductGroupMultiple");

      if (co != null)
      {
          sc.removeCondition(co);
          productGroups = (String) co.value;
      }

      long productID = -1;
      co = sc.getConditionForField("filterProductID");

      if (co != null)
      {
          sc.removeCondition(co);
          productID = (Long) co.value;
      }

      long productRankingID = -1;
      co = sc.getConditionForField("filterProductRankingID");

      if (co != null)
      {
          sc.removeCondition(co);
          productRankingID = (Long) co.value;
      }

      long MRPCodeID = -1;
      co = sc.getConditionForField("filterMRPCodeID");

      if (co != null)
      {
          sc.removeCondition(co);
          MRPCodeID = (Long) co.value;
      }

      long customerRankingID = -1;
      co = sc.getConditionForField("filterForCustomerRanking");

      if (co != null)
      {
          sc.removeCondition(co);
          customerRankingID = (Long) co.value;
      }

      String filterOrigin = null;
      co = sc.getConditionForField("filterOrigin");

      if (co != null)
      {
          sc.removeCondition(co);
          filterOrigin = (String) co.value;
      }

      long customerID = -1;
      co = sc.getConditionForField("customer_link_id");

      if (co != null)
      {
          sc.removeCondition(co);
          customerID = (Long) co.value;
      }

      // Status codes "40" and "50" resolve to the completed and cancelled purchase order statuses
      // used in the SQL.
      long statusIDCompleted = AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale());
      long statusIDCancelled = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
      String sqlWhere = getSQLWhere(sc);

      long languageID = getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();
      String sqlStatement = "SELECT WORKORDERLINE_ID,\n" +
                            "       WORKORDERLINE.QUANTITYORDERED,\n" +
                            "       WORKORDERLINE.QUANTITYCANCELLED,\n" +
                            "       WORKORDERLINE.QUANTITYFILLED,\n" +
                            "       WORKORDERLINE.PRODUCT_LINK_ID,\n" +
                            "       WORKORDERLINE.SIZEDEFINITION_LINK_ID,\n" +
                            "       PRODUCT.CODE,\n" +
                            "       SIZEDEFINITION.CODE,\n" +
                            "       WO.WORKORDER_ID,\n" +
                            "       WO.NEEDEDDATE,\n" +
                            "       WO.WORKORDERNUMBER,\n" +
                            "       WO.CUSTOMER_LINK_ID,\n" +
                            "       WO.CUSTOMEROWNED,\n" +
                            "       PRODUCT.SUPPLIER_ID,\n" +
                            "       QUANTITYPICKED,\n" +
                            "       WORKORDERLINE.REQUESTEDGRADE_ID,\n" +
                            "       QG.CODE,\n" +
                            getCFsDescriptionSubSelect("WORKORDERLINE.REQUESTEDGRADE_ID", "QUALITYGRADE") +
                            ", " + "       WORKORDERLINE.SYSTEMUSER_ID,\n" +
                            "       WORKORDERLINE.TIMESTAMP,\n" +
                            "       WORKORDERLINE.PURCHASEORDERLINE_ID,\n" +
                            "       POL.QUANTITYORDERED,\n" +
                            "       POL.QUANTITYRECEIVED,\n" +
                            "       POL.QUANTITYCANCELLED,\n" +
                            "       POH.PURCHASEORDERHEADER_ID,\n" +
                            "       POH.STATUS_ID   \n" +
                            "  FROM WORKORDERLINE\n" +
                            "  LEFT OUTER JOIN PURCHASEORDERLINE POL JOIN PURCHASEORDERHEADER POH ON POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID ON WORKORDERLINE.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID,\n" +
                            "       WORKORDER WO,\n" + "       PRODUCT,\n" + "       SIZEDEFINITION,\n";

      // Stockroom filtering needs this extra table in the FROM list; its join conditions are added
      // only under the same stockRoomID test further down.
      if (stockRoomID > -1)
      {
          sqlStatement += " STOCKROOMSSERVICINGBU, ";
      }

      sqlStatement += "       QUALITYGRADE QG " +
                      " WHERE WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID " +
                      "   AND PRODUCT.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID " +
                      "   AND SIZEDEFINITION.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID " +
                      "   AND WORKORDERLINE.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID " +
                      "   AND (nvl(WORKORDERLINE.PURCHASEORDERLINE_ID, 0) = 0 OR " +
                      "       (WORKORDERLINE.PURCHASEORDERLINE_ID is not null " +
                      "            AND (" +
                      "                 (POH.STATUS_ID IN (?, ?) AND WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED " +
                      (forPickedWorkOrders ? " - WORKORDERLINE.QUANTITYPICKED " :
                       "") + "- WORKORDERLINE.QUANTITYCANCELLED > 0 AND WO.DELIVERFROM = ? ) " +
                       
                      "                 OR (POL.QUANTITYORDERED - POL.QUANTITYCANCELLED >= 0 AND POL.QUANTITYRECEIVED = 0 AND POL.QUANTITYCANCELLED > 0 " +
                      "                     AND POH.STATUS_ID NOT IN (?, ?)" + ") " +
                      "                 OR (POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED <= 0 " +
                      "                     AND POH.STATUS_ID NOT IN (?, ?)) " + "                 )" + ")) ";

      if (stockRoomID > -1)
      {
          sqlStatement += " AND WO.PROCESSINGSTOCKROOM_ID = ? ";
          sqlStatement += 
                          " AND STOCKROOMSSERVICINGBU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID AND ";
          // Unlike the other filters, the stockroom ID is written into the text rather than bound,
          // so it takes no parameter index.
          sqlStatement += 
                          " STOCKROOMSSERVICINGBU.STOCKROOM_ID =  " + 
                          String.valueOf(stockRoomID);
      }

      if (supplierID > 0)
      {
          sqlStatement += "AND PRODUCT.PRODUCT_ID IN\n" + 
                          " (SELECT PSPSP.PRODUCT_ID\n" + 
                          "    FROM PRODUCTSIZEPERSUPPRODUCT PSPSP\n" + 
                          "   WHERE PSPSP.SUPPLIERPRODUCT_ID IN\n" + 
                          "        (SELECT SP.SUPPLIERPRODUCT_ID\n" + 
                          "           FROM SUPPLIERPRODUCT SP\n" + 
                          "          WHERE SP.SUPPLIER_ID = ?))";
      }

      String[] productGroupValues = null;

      if (productGroups != null)
      {
          // Each value gets its own placeholder, e.g. "'A', 'B'" becomes two values A and B bound
          // as strings, so the IN list never carries raw text.
          productGroupValues = splitInList(productGroups);
          sqlStatement += " and PRODUCT.PRODUCTGROUP_ID in (" + inPlaceholders(productGroupValues.length) + ") ";
      }

      if (productID > 0)
      {
          sqlStatement += " and PRODUCT.PRODUCT_ID = ? ";
      }

      if (productRankingID > 0)
      {
          sqlStatement += " and PRODUCT.PRODUCTRANKING_ID = ? ";
      }

      if (MRPCodeID > 0)
      {
          sqlStatement += " and PRODUCT.MRPCODE_ID = ? ";
      }

      if (customerRankingID > 0)
      {
          // Refers to CUSTOMER, which is not in this query's FROM list, so the statement relies on
          // that table being joinable by name.
          sqlStatement += " and WO." + "CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID " + 
                          "and CUSTOMER." + "CUSTOMERRANKING_ID = ? ";
      }

      if (customerID > 0)
      {
          sqlStatement += " and WO.CUSTOMER_LINK_ID = ? ";
      }

      String[] originValues = null;

      if ((filterOrigin != null) && (filterOrigin.length() > 0))
      {
          originValues = splitInList(filterOrigin);
          // An empty origin string is treated the same as no origin filter.
          sqlStatement += " and WO.ORIGIN in (" + inPlaceholders(originValues.length) + ") ";
      }

      if (sqlWhere != null)
      {
          sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      if (allowedStatuses != null)
      {
          sqlStatement = sqlStatement.concat(" AND " + getEquivalentINStatement("WO.STATUS_ID", allowedStatuses,
                  false));
      }

      stmt = con.prepareStatement(sqlStatement);

      // Parameter indexes start at 1 and advance with every bind, so each optional filter below
      // shifts the index of all later ones; binding under a different condition than the one that
      // appended the "?" misaligns every later parameter.
      int i = 1;
      stmt.setLong(i++, languageID);
      stmt.setLong(i++, statusIDCompleted);
      stmt.setLong(i++, statusIDCancelled);

      // DELIVERFROM value the work orders must have
      if (forPickedWorkOrders)
      {
          // Picked work orders must have DELIVERFROM 2 and also subtract QUANTITYPICKED from the
          // open quantity; otherwise DELIVERFROM must be 1.
          stmt.setLong(i++, 2);
      }
      else
      {
          stmt.setLong(i++, 1);
      }

      // Second and third pairs bind the NOT IN lists for the partly cancelled and fully covered
      // purchase order line cases.
      stmt.setLong(i++, statusIDCompleted);
      stmt.setLong(i++, statusIDCancelled);
      stmt.setLong(i++, statusIDCompleted);
      stmt.setLong(i++, statusIDCancelled);

      if (stockRoomID > -1)
      {
          stmt.setLong(i++, stockRoomID);
      }

      if (supplierID > 0)
      {
          stmt.setLong(i++, supplierID);
      }

      if (productGroupValues != null)
      {
          for (String value : productGroupValues)
          {
              stmt.setString(i++, value);
          }
      }

      if (productID > 0)
      {
          stmt.setLong(i++, productID);
      }

      if (productRankingID > 0)
      {
          stmt.setLong(i++, productRankingID);
      }

      if (MRPCodeID > 0)
      {
          stmt.setLong(i++, MRPCodeID);
      }

      if (customerRankingID > 0)
      {
          stmt.setLong(i++, customerRankingID);
      }

      if (customerID > 0)
      {
          stmt.setLong(i++, customerID);
      }

      if (originValues != null)
      {
          for (String value : originValues)
          {
              stmt.setString(i++, value);
          }
      }

      if (sqlWhere != null)
      {
          // Bound last because the generic WHERE clause was appended after every explicit filter;
          // i already points past them.
          doBindVariables(i, stmt, sc);
      }

      int idx = 1;
      rs = stmt.executeQuery();
      // getFetchSize is only an initial capacity hint; the list still grows with every row.
      al = new ArrayList(rs.getFetchSize());

      while (rs.next())
      {
          idx = 1;

          WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
          wol.setQuantityOrdered(rs.getInt(idx++));
          wol.setQuantityCancelled(rs.getInt(idx++));
          wol.setQuantityFilled(rs.getInt(idx++));
          wol.setProduct(new Product(rs.getLong(idx++)));
          wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
          wol.getProduct().setCode(rs.getString(idx++));
          wol.getSizeDefinition().setCode(rs.getString(idx++));
          wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
          wol.getWorkOrder().setNeededDate(rs.getDate(idx++));
          wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
          wol.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));

          // wasNull refers to the customer column just read; a NULL customer yields null instead
          // of a customer with ID 0.
          if (rs.wasNull() == true)
          {
              wol.getWorkOrder().setCustomer(null);
          }

          // Throws if CUSTOMEROWNED is NULL; only "Y" maps to true.
          wol.getWorkOrder().setCustomerOwned((rs.getString(idx++).equals("Y")) ? true : false);
          wol.getProduct().setSupplier(new Supplier(rs.getLong(idx++)));
          wol.setQuantityPicked(rs.getInt(idx++));
          wol.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
          wol.getRequestedGrade().setCode(rs.getString(idx++));
          wol.getRequestedGrade().addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
          wol.setSystemUserID(rs.getLong(idx++));
          wol.setTimestamp(rs.getTimestamp(idx++));

          // A NULL purchase order line ID means the outer join found nothing, so the five purchase
          // order columns are skipped and the line keeps no purchase order line.
          long idPol = rs.getLong(idx++);

          if (rs.wasNull() == false)
          {
              PurchaseOrderLine pol = new PurchaseOrderLine(idPol);
              pol.setQuantityOrdered(rs.getInt(idx++));
              pol.setQuantityReceived(rs.getInt(idx++));
              pol.setQuantityCancelled(rs.getInt(idx++));

              PurchaseOrderHeader poh = new PurchaseOrderHeader(rs.getLong(idx++));
              poh.setStatus(new Status(rs.getLong(idx++)));
              pol.setPurchaseOrderHeader(poh);

              wol.setPurchaseOrderLine(pol);
          }

          al.add(wol);
      }
  }
  catch (SQLException e)
  {
      ExceptionHandlerServer.handle(e);
  }
  finally
  {
      DbUtils.close(rs, stmt);
  }

  // Returns null when a SQLException is handled without being rethrown.
  return al;
}

	/**
	 * Splits a comma list, trims each entry and strips one pair of surrounding single quotes;
	 * "'x'" becomes x, while a lone "'" stays as it is.
	 */
	private static String[] splitInList(String list) {
		String[] values = list.split(",");
		for (int k = 0; k < values.length; k++) {
			String value = values[k].trim();
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1);
			}
			values[k] = value;
		}
		return values;
	}

	/**
	 * Builds count comma-separated placeholders, e.g. 3 gives "?, ?, ?"; 0 gives an empty string.
	 */
	private static String inPlaceholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < count; k++) {
			sb.append(k == 0 ? "?" : ", ?");
		}
		return sb.toString();
	}


	@Override
	public ArrayList<WorkOrderLine> getCollectionForWEB(Transaction trans, long workOrderID, long languageID) throws ServerArchipelException {
	    Connection con = trans.getConnection();
	  	PreparedStatement stmt = null;
	  	ResultSet rs = null;
	  	
		try {
			try {
				String sqlStatement =
					"select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, P.CODE, " +
				    getCFsDescriptionSubSelect("WOL.PRODUCT_LINK_ID", "PRODUCT") +
				    ", " +
					"WOL.SIZEDEFINITION_LINK_ID, SDEF.CODE, " +
					getCFsDescriptionSubSelect("WOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") +
					", " +
					"WOL.FINISHINGMETHOD_ID, FM.CODE, " +
					getCFsDescriptionSubSelect("WOL.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +
					", " +
					"WOL.REQUESTEDGRADE_ID, QG.CODE, " +
					getCFsDescriptionSubSelect("WOL.REQUESTEDGRADE_ID", "QUALITYGRADE") +
					", " +
					"WOL.QUANTITYORDERED, WOL.QUANTITYFILLED, WOL.QUANTITYCANCELLED " +
					"from WORKORDERLINE WOL, PRODUCT P, " +
					"SIZEDEFINITION SDEF, FINISHINGMETHOD FM, QUALITYGRADE QG " +
					"where WOL.WORKORDER_ID = ? and " +
					"WOL.PRODUCT_LINK_ID = P.PRODUCT_ID and " +
					"WOL.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID and " +
					"WOL.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and " +
					"WOL.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID ";
                
                stmt= con.prepareStatement(sqlStatement);
                // The four language bindings feed the four description sub-selects, which precede
                // the work order ID in the statement text.
                stmt.setLong(1, languageID);
                stmt.setLong(2, languageID);
                stmt.setLong(3, languageID);
                stmt.setLong(4, languageID);
                stmt.setLong(5, workOrderID);
                
                rs = stmt.executeQuery();
                ArrayList<WorkOrderLine> result = new ArrayList<WorkOrderLine>();
                while (rs.next()) {
                	WorkOrderLine wol = new WorkOrderLine(rs.getLong(1));
                	wol.setProduct(new Product(rs.getLong(2)));
                	wol.getProduct().setCode(rs.getString(3));
                	String description = rs.getString(4);
                	// When no description exists in the session language's sub-select, a fallback
                	// lookup uses the current language of the session.
                	if (description == null)
                		description = DescriptionObjectPDHelper.getDescription(con, "PRODUCT", wol.getProduct().getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                	wol.getProduct().addDescription(new DescriptionObject('X', null, description));
                	wol.getProduct().setABCCode(description);  // ABCCode of product carries the product description

                	wol.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
                	wol.getSizeDefinition().setCode(rs.getString(6));
                	description = rs.getString(7);
                	if (description == null)
                		description = DescriptionObjectPDHelper.getDescription(con, "SIZEDEFINITION", wol.getSizeDefinition().getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                	wol.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));
                	
                	wol.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
                	wol.getFinishingMethod().setCode(rs.getString(9));
                	description = rs.getString(10);
                	if (description == null)
                		description = DescriptionObjectPDHelper.getDescription(con, "FINISHINGMETHOD", wol.getFinishingMethod().getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                	wol.getFinishingMethod().addDescription(new DescriptionObject('X', null, description));

                	wol.setRequestedGrade(new QualityGrade(rs.getLong(11)));
                	wol.getRequestedGrade().setCode(rs.getString(12));
                	// The grade description gets no fallback, so it may stay null.
                	wol.getRequestedGrade().addDescription(new DescriptionObject('X', null, rs.getString(13)));

                	wol.setQuantityOrdered(rs.getInt(14));
                	wol.setQuantityFilled(rs.getInt(15));
                	wol.setQuantityCancelled(rs.getInt(16));
                	result.add(wol);
                }
                
                return result;
			} catch (SQLException e) {
			    ExceptionHandlerServer.handle(e);
			    return null;
			}
		} finally {
		  	 DbUtils.close(rs, stmt);
		}
	}
	

	/**
	 * Maps a criteria property to its column for the generic WHERE clause; the WO prefix matches
	 * the alias used in getWOLForPRGeneration. Unknown properties throw rather than producing an
	 * unfiltered query.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("purchaseRequestID")) {
			return "PURCHASEREQUEST_ID";
		}
	    else
	    if (property.equals("customer_link_id")) {
	       return "CUSTOMER_LINK_ID";
	    } else         
	    if (property.equals("customernumber"))
	    {
            return "CUSTOMER.CUSTOMERNUMBER";
        }

		// Reached only when none of the first three properties matched, since each of those
		// returns.
		if (property.equals("workOrderNumber")) {
			return "WO.WORKORDERNUMBER";
		} else
		if (property.equals("neededDate")) {
			return "WO.NEEDEDDATE";
		} else
		if (property.equals("referenceNumber")) {
			return "WO.REFERENCENUMBER";
		} else
		if (property.equals("deliverFrom")) {
			return "WO.DELIVERFROM";
		} else
		if (property.equals("status")) {
			return "WO.STATUS_ID";
		} else
		if (property.equals("origin")) {
			return "WO.ORIGIN";
		} else
		if (property.equals("WORKORDER")) {
			return "A.WORKORDER_ID";
		} else
		if (property.equals("product")) {
			return "PRODUCT_LINK_ID";
		} else
		if (property.equals("sizeDefinition")) {
			return "SIZEDEFINITION_LINK_ID";
		} else
		if (property.equals("qualityGrade")) {
			return "REQUESTEDGRADE_ID";
		} else
		if (property.equals("codeUniquely")) {
			return "CODEUNIQUELY";
		}else
		if (property.equals("processingstockroom_id")) {
			return "WO.PROCESSINGSTOCKROOM_ID";
		}else        
	    if (property.equals("APPROVALUSERNAME")) {
		    return "SYSTEMUSER.USERNAME";
		}	else
	    if (property.equals("APPROVALFULLUSERNAME")) {
		    return "SYSTEMUSER.FULLNAME";
	    }
		 
		throw new IllegalArgumentException("Wrong property : " + property);
	}

}
