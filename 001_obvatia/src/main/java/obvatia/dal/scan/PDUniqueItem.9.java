package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.garment.IPDWearerEmploymentLink;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.scan.WebUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSArrayList;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for unique items.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	//############ DELEGATE FIELDS
			private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
			private IPDStatus pdStatus;
			private IPDStay pdStay;
			private IPDCustomer pdCustomer;
			private IPDProduct pdProduct;
			private IPDSizeDefinition pdSizeDefinition;
			private IPDFinishingMethod pdFinishingMethod;
			private IPDBusinessUnit pdBusinessUnit;
			private IPDUniqueItemFlag pdUniqueItemFlag;
			private IPDProductListPerCustomer pdProductListPerCustomer;
			private IPDUnrelatedLoan pdUnrelatedLoan;
			private IPDWearerEmploymentLink pdWearerEmploymentLink;

	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Retrieve a list of non pool garments (garments related to a wearer of the customer)
	 * for a specified customer.	
	 * 
	 * @param trans
	 * @param customerID The id of the customer
	 * @param languageID The id of the language for product and size descriptions
	 * @param sc A selection criteria object that specifies the selection criteria
	 * @param countOnly Whether to return just the garment count (value of the boolean parameter is TRUE) 
	 *        or the full list of non pool garments (value of the boolean parameter is FALSE).
	 * @param webUserProductDescriptionOnly Not used
	 * @return an ArrayList<WebUniqueItemNonPool> containing the resulting garments
	 * @throws ServerArchipelException
	 */
	private ArrayList<WebUniqueItemNonPool> retrieveNonPoolGarmentsPerCustomerForNewWeb(
			Transaction trans
		  , long customerID
		  , long languageID
		  , SelectionCriteria sc
		  , boolean countOnly
		  , boolean webUserProductDescriptionOnly // not used now in the actual implementation
		  ) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ABSArrayList<WebUniqueItemNonPool> al = null;
		// Today's date is taken once, so the flag counts, the flag description and the
		// product-list lookup all use the same day.
		Date today = new Date(System.currentTimeMillis());

		try {

			boolean showLongDescriptions = false;

			String sqlStatement = "";
			
			if (countOnly) {
				sqlStatement = "SELECT COUNT(1) ";				
			} else {
				// The long-description setting is only read when full rows are built, since count
				// mode returns no descriptions.
				showLongDescriptions = AppServer.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
				sqlStatement = 
					"SELECT uniqueitem.uniqueitem_id, uniqueitem.primaryid, uniqueitem.lastscandate, wearer.fullname \n" +
					"       , uniqueitem.product_id, product.code \n" +
					"       , (SELECT pd.description FROM product_desc pd WHERE pd.product_id = product.product_id AND pd.language_id = ?) \n" +
					"       , (SELECT pd.longdescription FROM product_desc pd WHERE pd.product_id = product.product_id AND pd.language_id = ?) \n" +
					"       , uniqueitem.sizedefinition_id, sizedefinition.code \n" +
					"       , (SELECT sd.description FROM sizedefinition_desc sd WHERE sd.sizedefinition_id = sizedefinition.sizedefinition_id AND sd.language_id = ?) \n" +
					"       , uniqueitem.finishingmethod_id \n" +
					"       , (SELECT fd.description FROM finishingmethod_desc fd WHERE fd.finishingmethod_id = uniqueitem.finishingmethod_id AND fd.language_id = ?) \n" +
					"       , v_noOfFlags.noOfFlags \n" +
					"       , (SELECT MIN(fld.description) \n" + 
					"          FROM uniqueitemflag uif, flag f, flag_desc fld \n" +  
					"          WHERE uif.uniqueitem_id = uniqueitem.uniqueitem_id \n" +
					"                AND uif.flag_id = f.flag_id \n" +
					"                AND f.useinwebapplication = 'Y' \n" +
					"                AND uif.startdate = (SELECT MIN(uif2.startdate) FROM uniqueitemflag uif2, flag f2, flag_desc fld2 \n" + 
					"                                     WHERE uif2.uniqueitem_id = uif.uniqueitem_id \n" +
					"                                           AND uif2.flag_id = f2.flag_id \n" +
					"                                           AND f2.useinwebapplication = 'Y' \n" +
					"                                           AND fld2.language_id = ? \n" +
					"                                           AND uif2.startdate <= TRUNC(?)) \n" +
					"                AND fld.flag_id = f.flag_id \n" +
					"                AND fld.language_id = ? \n" +
					"          ) flagdesc \n" +
					"       , (SELECT sui.secondaryid FROM secondaryuniqueitem sui WHERE sui.uniqueitem_id = uniqueitem.uniqueitem_id) secIdCode, \n" +
					"       uniqueitemnonpool.garmentsequencenumber, \n" +
					"\t\t\t\twearer.wearernumber, wearer.customeremployeenumber, locker.locker ";
			}
			
			sqlStatement += " FROM uniqueitem \n";
			
			// The flag-count join is only needed for the full select, because only that select
			// reads v_noOfFlags.noOfFlags. Leaving it out in count mode also keeps its date
			// placeholder out of the bind order.
			if (!countOnly) {
				sqlStatement += " LEFT OUTER JOIN \n" +
					"     (SELECT uif.uniqueitem_id, COUNT(1) noOfFlags FROM uniqueitemflag uif, flag f \n" +
					"        WHERE uif.flag_id = f.flag_id AND \n" +
					"                f.useinwebapplication = 'Y' AND \n" +
					"                uif.startdate <= ? \n" +
					"        GROUP BY uif.uniqueitem_id \n" +
					"     ) v_noOfFlags ON v_noOfFlags.uniqueitem_id = uniqueitem.uniqueitem_id ";		
			}
			
			// The remaining tables are comma-joined after the ANSI join, and their join conditions
			// are in the WHERE clause below. Locker is outer-joined so employments without a
			// locker still return rows.
			sqlStatement += ", uniqueitemnonpool, weareremployment left outer join locker on locker.locker_id = weareremployment.locker_id, wearer, product, sizedefinition ";

			sqlStatement +=
					"WHERE uniqueitem.uniqueitem_id = uniqueitemnonpool.uniqueitem_id AND \n" +
					"      uniqueitemnonpool.weareremployment_id = weareremployment.weareremployment_id AND \n" +
					"      weareremployment.wearer_id = wearer.wearer_id AND \n" +
					"      wearer.customer_id = ? AND \n" +
					"      uniqueitem.product_id = product.product_id AND \n" +
					"      uniqueitem.sizedefinition_id = sizedefinition.sizedefinition_id AND \n" +					
					"      uniqueitem.status_id = ? ";
			
			// the code field of a garment is matched in memory, since the code of the product
			// is replaced by the customer product code, if the customer has one;
			// its condition is therefore removed from the SelectionCriteria object.
			boolean bSelectProduct = false;
			String mask = null;
			int productRelOperator = -1;
			// The "code" condition is taken out of the caller's SelectionCriteria, so the caller's
			// object is changed. getSQLWhere then never sees it, and it is applied per row below
			// instead.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("code"); 
			if (co != null) {
				bSelectProduct = true;
				// The mask and the product code are both upper-cased, so the in-memory match
				// ignores case.
				mask = ((String) co.value).toUpperCase();
				productRelOperator = co.relOperator;
				sc.removeCondition(co);
			}
			
			String sqlWhere = null;
			
			sqlWhere = getSQLWhere(sc);
			
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			
			// Binding order must follow the placeholders in the text above. There are four
			// language IDs for the product, long product, size and finishing method descriptions.
			// Next come the flag subquery's language, its TRUNC(?) date and its outer language.
			// Last is the date in the v_noOfFlags join. Moving any subquery means reordering these
			// eight binds.
			if (!countOnly) {
				stmt.setLong(idx++, languageID);
				stmt.setLong(idx++, languageID);
				stmt.setLong(idx++, languageID);
				stmt.setLong(idx++, languageID);
				stmt.setLong(idx++, languageID);
				stmt.setDate(idx++, today);
				stmt.setLong(idx++, languageID);
				stmt.setDate(idx++, today);
			}
			
			stmt.setLong(idx++, customerID);
			// Customer and status are always bound after the optional column binds, because the
			// WHERE clause follows the SELECT list and the join in the text.
			stmt.setLong(idx++, AppServer.getInstance().getStatusID("UI", "20", this.getSession().getLocale()));
			
			if (sqlWhere != null) {
				// Criteria binds start at idx, right after the fixed parameters, matching the "
				// AND " clause appended at the end of the statement.
				doBindVariables(idx, stmt, sc);
			}
			
			rs = stmt.executeQuery();
			
			al = new ABSArrayList<WebUniqueItemNonPool>(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());
			WebUniqueItemNonPool wuinp = null;
			long productId;
			String productCode;
			String productDesc;
			String productLongDesc;
			boolean productMatch;
			long sizeId;
			long finMethId;
			int numberOfFlags = 0;
			ProductListPerCustomer plpc = null;
			String productCustomDescription = null;
			boolean added = false;
			
			while (rs.next()) {
				// In count mode the query yields one row. Its count is carried in numberOfFlags of
				// a single element, and the method returns on that first row.
				if (countOnly) { // the count is returned in the number of flags of a single element
					wuinp = new WebUniqueItemNonPool();
					numberOfFlags = rs.getInt(1);
					wuinp.setNumberOfFlags(numberOfFlags);
					al.add(wuinp);
					return al;
				} else {
					idx = 1;
					wuinp = new WebUniqueItemNonPool(rs.getLong(idx++));
					wuinp.setPrimaryID(rs.getString(idx++));
					wuinp.setLastScanDate(rs.getTimestamp(idx++));
					wuinp.setWearerFullName(rs.getString(idx++));
					productId = rs.getLong(idx++);
					productCode = rs.getString(idx++);
					productDesc = rs.getString(idx++);
					productLongDesc = rs.getString(idx++);
					sizeId = rs.getLong(idx++);
					wuinp.setSizeCode(rs.getString(idx++));
					wuinp.setSizeDesc(rs.getString(idx++));
					finMethId = rs.getLong(idx++);
					// A null finishing method is passed to the product-list lookup as -1 rather
					// than 0.
					if (rs.wasNull())
						finMethId = -1L;
					wuinp.setFinishingMethodDesc(rs.getString(idx++));
					wuinp.setNumberOfFlags(rs.getInt(idx++));
					wuinp.setUniqueItemFlagDescription(rs.getString(idx++));
					wuinp.setSecondaryID(rs.getString(idx++));					
					wuinp.setGarmentSequenceNumber(rs.getInt(idx++));
					// wearer info:
					wuinp.setWearerNumber(rs.getLong(idx++));
					wuinp.setAdminNumber(rs.getString(idx++));
					wuinp.setLocker(rs.getString(idx++));
					
					// check if the product is in the list of the customer:
					plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, today, customerID, productId, sizeId, finMethId, -1, false, true);
					
					productCustomDescription = null;
					
					// A customer-specific code or description replaces the standard one only when
					// it is non-blank. This is why the code filter must run after this lookup, on
					// the replaced code.
					if (plpc != null) {
						if (plpc.getCustomCode() != null && !plpc.getCustomCode().trim().equals(""))
							productCode = plpc.getCustomCode();
					
						if (plpc.getCustomDescription() != null && !plpc.getCustomDescription().trim().equals(""))
							productCustomDescription = plpc.getCustomDescription();
					}
					
					productMatch = true;
					
					// Only operators 8 and 11 (prefix), 7 and 12 (substring) and 1 (equality) are
					// handled. With any other operator productMatch stays false and every row is
					// skipped.
					if (bSelectProduct) {
						productMatch = false;
						if (productRelOperator == 8 || productRelOperator == 11) {
							productMatch = productCode.toUpperCase().startsWith(mask);
						}
						if (productRelOperator == 7 || productRelOperator == 12) {
							productMatch = productCode.toUpperCase().indexOf(mask) != -1;
						}
						if (productRelOperator == 1) {
							productMatch = productCode.toUpperCase().equals(mask);
						}						
					}
					
					wuinp.setProductCode(productCode);
					wuinp.setProductDesc(productDesc);
					
					if (productCustomDescription != null) {
						wuinp.setProductCodeDesc(productCustomDescription);						
					} else {
						if (showLongDescriptions) {
							wuinp.setProductCodeDesc(productLongDesc);
						} else {
							wuinp.setProductCodeDesc(productDesc);						
						}					
					}
					
					added = false;
					
					if (bSelectProduct) {
						if (!productMatch) {
							continue;
						} else {
							added = al.add(wuinp);
						}
					} else {
						added = al.add(wuinp);
					}
					
					// If the list refuses an element, the rows read so far are returned and the
					// rest of the result set is ignored.
					if (!added)
						return(al);					
				}	
			}
			return al;

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, UniqueItem po) throws Exception {
		ResultSet rs = null;
		try {
			UniqueItem uniqueitem = po;
			// The statement is prepared by the caller, and the item's ID is its only parameter.
			// The result columns are read by fixed position 2 to 45, so the select list must keep
			// this order.
			stmt.setLong(1, uniqueitem.getID());
			rs = stmt.executeQuery();
			// A missing row is reported as an SQLException carrying the NO_DATA_FOUND code instead
			// of leaving the item unset.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			} else {
				// primaryID
				uniqueitem.setPrimaryID(rs.getString(2));

				// idCodeSequenceNumber
				uniqueitem.setIdCodeSequenceNumber(rs.getInt(3));

				// statusChangeDate
				Timestamp statusChangeDate = rs.getTimestamp(4);
				if (rs.wasNull()) {
					uniqueitem.setStatusChangeDate(null);
				} else {
					uniqueitem.setStatusChangeDate(statusChangeDate);
				}

				// stayChangeDate
				Timestamp stayChangeDate = rs.getTimestamp(5);
				if (rs.wasNull()) {
					uniqueitem.setStayChangeDate(null);
				} else {
					uniqueitem.setStayChangeDate(stayChangeDate);
				}

				// lastInScanDate
				Timestamp lastInScanDate = rs.getTimestamp(6);
				if (rs.wasNull()) {
					uniqueitem.setLastInScanDate(null);
				} else {
					uniqueitem.setLastInScanDate(lastInScanDate);
				}

				// lastOutScanDate
				Timestamp lastOutScanDate = rs.getTimestamp(7);
				if (rs.wasNull()) {
					uniqueitem.setLastOutScanDate(null);
				} else {
					uniqueitem.setLastOutScanDate(lastOutScanDate);
				}

				// lastScanDate
				Timestamp lastScanDate = rs.getTimestamp(8);
				if (rs.wasNull()) {
					uniqueitem.setLastScanDate(null);
				} else {
					uniqueitem.setLastScanDate(lastScanDate);
				}

				// itemInfoUpdateDate
				uniqueitem.setItemInfoUpdateDate(rs.getDate(9));

				// poolItem
				uniqueitem.setPoolItem(rs.getInt(10));

				// washesTotal
				uniqueitem.setWashesTotal(rs.getInt(11));

				// repairsTotal
				uniqueitem.setRepairsTotal(rs.getInt(12));

				// reWashTotal
				uniqueitem.setRewashTotal(rs.getInt(13));

				// customerOwned
				uniqueitem.setCustomerOwned("Y".equals(rs.getString(14)));

				// businessUnit
				long businessUnitID = rs.getLong(15);
				if (rs.wasNull()) {
					uniqueitem.setBusinessUnit(null);
				} else {
					uniqueitem.setBusinessUnit(new BusinessUnit(businessUnitID));
				}

				// status
				long statusID = rs.getLong(16);
				if (rs.wasNull()) {
					uniqueitem.setStatus(null);
				} else {
					uniqueitem.setStatus(new Status(statusID));
				}

				// prevStatus
				long prevStatusID = rs.getLong(17);
				if (rs.wasNull()) {
					uniqueitem.setPrevStatus(null);
				} else {
					uniqueitem.setPrevStatus(new Status(prevStatusID));
				}

				// prevStay
				long prevStayID = rs.getLong(18);
				if (rs.wasNull()) {
					uniqueitem.setPrevStay(null);
				} else {
					uniqueitem.setPrevStay(new Stay(prevStayID));
				}

				// stay
				long stayID = rs.getLong(19);
				if (rs.wasNull()) {
					uniqueitem.setStay(null);
				} else {
					uniqueitem.setStay(new Stay(stayID));
				}

				// product
				long productID = rs.getLong(20);
				if (rs.wasNull()) {
					uniqueitem.setProduct(null);
				} else {
					uniqueitem.setProduct(new Product(productID));
				}

				// sizeDefinition
				long sizeDefinitionID = rs.getLong(21);
				if (rs.wasNull()) {
					uniqueitem.setSizeDefinition(null);
				} else {
					uniqueitem.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				}

				// finishingMethod
				long finishingMethodID = rs.getLong(22);
				if (rs.wasNull()) {
					uniqueitem.setFinishingMethod(null);
				} else {
					uniqueitem.setFinishingMethod(new FinishingMethod(finishingMethodID));
				}

				// relatedCustomer
				long customerID = rs.getLong(23);
				if (rs.wasNull()) {
					uniqueitem.setRelatedCustomer(null);
				} else {
					uniqueitem.setRelatedCustomer(new Customer(customerID));
				}

				// Columns 24 and 25 are read only for pool items. For other items they are
				// skipped, but the positions after them stay the same.
				if (uniqueitem instanceof UniqueItemPool) {
					// distributionPoint
					long distributionPointID = rs.getLong(24);
					if (rs.wasNull()) {
						((UniqueItemPool) uniqueitem).setDistributionPoint(null);
					} else {
						((UniqueItemPool) uniqueitem).setDistributionPoint(new DistributionPoint(distributionPointID));
					}

					// lastDistributionPointLink
					long distributionPointLinkID = rs.getLong(25);
					if (rs.wasNull()) {
						((UniqueItemPool) uniqueitem).setLastDistributionPointLink(null);
					} else {
						((UniqueItemPool) uniqueitem).setLastDistributionPointLink(new DistributionPointLink(
								distributionPointLinkID));
					}
				}

				// plannedDeliveryDate
				uniqueitem.setPlannedDeliveryDate(rs.getDate(26));

				// deliveryFromStock
				uniqueitem.setDeliveryFromStock(rs.getString(27).equals("Y"));

				// startRentFrom
				uniqueitem.setStartRentFrom(rs.getInt(28));

				// unrelatedLoan
				long unrelatedLoanID = rs.getLong(29);
				if (rs.wasNull()) {
					uniqueitem.setUnrelatedLoan(null);
				} else {
					uniqueitem.setUnrelatedLoan(new UnrelatedLoan(unrelatedLoanID));
				}

				// systemUserID
				uniqueitem.setSystemUserID(rs.getLong(30));

				// timestamp
				uniqueitem.setTimestamp(rs.getTimestamp(31));

				// residualValue
				uniqueitem.setResidualValue(rs.getDouble(32));

				// replacementPrice
				double replacementPrice = rs.getDouble(33);
				// A null replacement price is stored as -999.0, because the setter takes a
				// primitive double.
				if (rs.wasNull()) {
					uniqueitem.setReplacementPrice(-999.0);
				} else {
					uniqueitem.setReplacementPrice(replacementPrice);
				}

				// residualValueAmount
				double residualValueAmount = rs.getDouble(34);
				// A null residual value amount is stored as -999.0, the same marker as the
				// replacement price.
				if (rs.wasNull()) {
					uniqueitem.setResidualValueAmount(-999.0);
				} else {
					uniqueitem.setResidualValueAmount(residualValueAmount);
				}

				// activeStockLocation
				long activeStockLocationID = rs.getLong(35);
				if (rs.wasNull()) {
					uniqueitem.setActiveStockLocation(null);
				} else {
					uniqueitem.setActiveStockLocation(new ActiveStockLocation(activeStockLocationID));
				}

				// leaseWeeks
				int leaseWeeks = rs.getInt(36);
				// A null lease-weeks value is kept as null and not turned into 0 the way getInt
				// would.
				if (!rs.wasNull()) {
					uniqueitem.setLeaseWeeks(leaseWeeks);
				} else {
					uniqueitem.setLeaseWeeks(null);
				}

				// lastWearerEmploymentLink
				long lastWearerEmploymentLinkID = rs.getLong(37);
				if (rs.wasNull()) {
					uniqueitem.setLastWearerEmploymentLink(null);
				} else {
					uniqueitem.setLastWearerEmploymentLink(new WearerEmploymentLink(lastWearerEmploymentLinkID));
				}

				// uniqueBundle
				long uniqueBundleID = rs.getLong(38);
				if (rs.wasNull()) {
					uniqueitem.setUniqueBundle(null);
				} else {
					uniqueitem.setUniqueBundle(new UniqueBundle(uniqueBundleID));
				}

				// substituteProduct
				long substituteProductID = rs.getLong(39);
				if (rs.wasNull()) {
					uniqueitem.setSubstituteProduct(null);
				} else {
					uniqueitem.setSubstituteProduct(new Product(substituteProductID));
				}

				// substituteSizeDefinition
				long substituteSizeDefinitionID = rs.getLong(40);
				if (rs.wasNull()) {
					uniqueitem.setSubstituteSizeDefinition(null);
				} else {
					uniqueitem.setSubstituteSizeDefinition(new SizeDefinition(substituteSizeDefinitionID));
				}

				// substituteWorkOrderLine
				long substituteWorkOrderLineID = rs.getLong(41);
				if (rs.wasNull()) {
					uniqueitem.setSubstituteWorkOrderLine(null);
				} else {
					uniqueitem.setSubstituteWorkOrderLine(new WorkOrderLine(substituteWorkOrderLineID));
				}

				// batchnumber
				uniqueitem.setBatchNumber(rs.getString(42));

				// expiration date
				uniqueitem.setExpirationDate(rs.getDate(43));
				
				// last delivery note number
				uniqueitem.setLastDeliveryNoteNumber(rs.getLong(44));
				
				// replacement work order
				long replacementWorkOrderID = rs.getLong(45); 
				// A null replacement work order clears any previous reference on the item.
				if (!rs.wasNull()) {
					uniqueitem.setReplacementWorkOrder(new WorkOrder(replacementWorkOrderID)); 
				} else {
					uniqueitem.setReplacementWorkOrder(null); 
				}				
			}
		} finally {
			DbUtils.close(rs);
		}
	}
	
	@Override
	public void loadDetails(Transaction trans, UniqueItem po) throws ServerArchipelException {
		UniqueItem uniqueitem = po;

		//load product and sizedefinition:
		pdProduct.loadInfo(trans, uniqueitem.getProduct());
		pdSizeDefinition.loadInfo(trans, uniqueitem.getSizeDefinition());
		
		// The finishing method, previous status, previous stay and unrelated loan are optional and
		// loaded only when present.
		if (uniqueitem.getFinishingMethod() != null) {
			pdFinishingMethod.loadInfo(trans, uniqueitem.getFinishingMethod());
		}
		
		//load status information:
		pdStatus.loadInfo(trans, uniqueitem.getStatus());
		pdStay.loadInfo(trans, uniqueitem.getStay());		
		
		if (uniqueitem.getPrevStatus() != null) {
			pdStatus.loadInfo(trans, uniqueitem.getPrevStatus());
		}
		
		if (uniqueitem.getPrevStay() != null) {
			pdStay.loadInfo(trans, uniqueitem.getPrevStay());		
		}
		
		// load unrelated loan:		
		if (uniqueitem.getUnrelatedLoan() != null) {
			pdUnrelatedLoan.loadInfo(trans, uniqueitem.getUnrelatedLoan());
		}
		
		//load modifications list:
		uniqueitem.setAllUniqueItemModifications(loadAllModifications(trans, uniqueitem.getID()));
		
		//load active unique item flags list:
		uniqueitem.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(trans, uniqueitem.getID(), true));
		
		//load full list of unique item flags:
		uniqueitem.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(trans, uniqueitem.getID(), false));	
		
		//load unique item fixed info:
		UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueitem.getID());
		// The fixed-info object is attached to the item before it is loaded, so the load fills the
		// instance the item already holds.
		uniqueitem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
		pdUniqueItemFixedInfo.load(trans, uniqueitem.getUniqueItemFixedInfo());
		
		//load secondary ids:
		loadSecondaryIDInfo(trans, uniqueitem);		
		
		// load customer info:
		if (uniqueitem.getRelatedCustomer() != null) {
			// The ID-only customer reference is replaced by a new object with minimal info, not
			// filled in place.
			uniqueitem.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(trans, uniqueitem.getRelatedCustomer().getID()));
		}
		
		// load wearer that lastly uses the garment:
		if (uniqueitem.getLastWearerEmploymentLink() != null) {
			// Only the connection is passed here, so this load runs on the same transaction's
			// connection.
			pdWearerEmploymentLink.loadRelatedInfo(trans.getConnection(), uniqueitem.getLastWearerEmploymentLink());
		}
		
		// LOAD THINGS THAT BNL needs
		loadDetailsForBNL(trans, uniqueitem);
		
		//load business unit info: 
		uniqueitem.setBusinessUnit(pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, uniqueitem.getBusinessUnit().getID()));
		
	}

}
