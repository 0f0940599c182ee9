package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSArrayList;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@SuppressWarnings("serial")
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	private IPDWearerInventory pdWearerInventory;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDRaggedItem pdRaggedItem;
	private IPDProductListPerCustomer pdProductListPerCustomer;

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList dynamicGetCollectionNonUnique(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		ResultSet rs = null;
		ABSArrayList al = null;
		PreparedStatement stmtRCCollection = null;
		Connection con = trans.getConnection();
		String sqlStatement = null;
		String sqlWhere = null;
		String sqlStatement1 = null;
		// Referenced objects of these classes are cached for the whole load; caching is stopped in
		// the finally block even if the query fails.
		Class[] cache = new Class[] { Product.class,
				UniqueItemFlag.class,
				SizeDefinition.class,
				FinishingMethod.class,
				Modification.class,
				WearerInventoryModification.class,
				UniqueItemFlag.class};
		trans.startCaching(cache);

		setDuplicateColumnsByRowNumOverride(new int[][] {});

		// Rows 7 and 8 of the column definition pull in the flag id and flag start date as extra
		// columns; they are read through extraColumns[0] below.
		persistenceDelegateHelper.setAdditionalColumnsByRowNumOverride(new Object[][] { { 7, 8, "A.FLAG_ID" },
				{ 7, 8, "A.FLAGSTARTDATE" }}, getClass());

		// non-unique items
		setItemType(2);
		try {
			sqlStatement1 = "A.NONUNIQUEITEM_ID, A.WEARERINVENTORY_ID, " + "A.REPLACEMENTWORKORDERLINE_ID, " + "WORKORDERLINE.WORKORDER_ID, "
					+ "A.SUBSTITUTEFORPRODUCT_ID, A.SUBSTITUTEFORSIZEDEFINITION_ID, " + "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, "
					+ "WEAREREMPLOYMENT.WEARERFUNCTION_ID, " + "WEARERINVENTORY.PRODUCT_ID, WEARERINVENTORY.SIZEDEFINITION_ID," + " WEARERINVENTORY.FINISHINGMETHOD_ID, "
					+ "WEARERINVENTORY.SPECIALGRADE_ID, " + "PRODUCT.SUPPLIER_ID, " + "WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, " + "WEARER.CUSTOMER_ID,"
					+ "A.REASONCODE_ID ";

			sqlStatement = " from NONUNIQUEITEM A"
					+ "         left outer join FLAG on A.FLAG_ID = FLAG.FLAG_ID"
					+ "         left outer join (WORKORDERLINE left outer join WORKORDER ON WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID) on A.REPLACEMENTWORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID"
					+ "         left outer join PRODUCT P2 on A.SUBSTITUTEFORPRODUCT_ID = P2.PRODUCT_ID"
					+ "         left outer join SIZEDEFINITION S2 on A.SUBSTITUTEFORSIZEDEFINITION_ID = S2.SIZEDEFINITION_ID"
					+ "         left outer join REASONCODE ON A.REASONCODE_ID = REASONCODE.REASONCODE_ID"
					+ " , WEARERINVENTORY" + "         left outer join QUALITYGRADE on WEARERINVENTORY.SPECIALGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID"
					+ " ,WEAREREMPLOYMENT, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD, WEARER "
					+ "where A.WEARERINVENTORY_ID = WEARERINVENTORY.WEARERINVENTORY_ID AND "
					+ "WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID and "
					+ "WEARERINVENTORY.PRODUCT_ID = PRODUCT.PRODUCT_ID AND "
					+ "WEARERINVENTORY.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND "
					+ "WEARERINVENTORY.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID AND "
					+ "WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID ";

			// The wearer, employment and wearer inventory conditions are turned into literal SQL
			// here and removed from the criteria so getSQLWhere does not add them a second time.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerID");
			if (sc != null && co != null) {
				long wiID = ((Long) co.value).longValue();
				// A wearer id of zero or less adds no filter but the condition is still removed.
				if (wiID > 0) {
					sqlStatement += " AND WEARER.WEARER_ID = " + String.valueOf(wiID);
				}
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("employmentNr");
			if (sc != null && co != null) {
				short valueCO = ((Short) co.value).shortValue();
				sqlStatement += " AND WEAREREMPLOYMENT.SEQUENCENUMBER =  " + String.valueOf(valueCO);
				sc.removeCondition(co);
			}

			co = sc.getConditionForField("wearerInventoryID");
			if (sc != null && co != null) {
				long wiID = ((Long) co.value).longValue();
				if (wiID > 0) {
					sqlStatement += " AND A.WEARERINVENTORY_ID = " + String.valueOf(wiID);
				}
				sc.removeCondition(co);
			}

			sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			// 48 is the number of optional columns this query knows about; indexes 10 to 29 and 35
			// to 40 are never read below.
			boolean[] columns = getVisibleColumns(sc, 48);
			boolean[] extraColumns = getVisibleAdditionalColumns(sc);

			// The id column is passed separately so the helper can build both the row select and
			// the count select from the same statement.
			stmtRCCollection = con.prepareStatement(persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlStatement1, "A.NONUNIQUEITEM_ID", this));

			boolean isBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

			doBindRowLoadVariables(stmtRCCollection, sc);
			rs = stmtRCCollection.executeQuery();
			al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());
			// For a count select the list holds the single count as a Long instead of items.
			if (isCountSelect(sc) && rs.next()) {
				al.add(Long.valueOf(rs.getLong(1)));
				return (al);
			}
			// Columns are read strictly by position, so every optional block below must advance i
			// exactly as the dynamic SQL laid the columns out; a block that reads a value must
			// skip it with ++i when the target object is null.
			while (rs.next()) {
				int i = 1;
				long id = rs.getLong(i++);
				NonUniqueItem obj = new NonUniqueItem(id);

				obj.setWearerInventory(new WearerInventory(rs.getLong(i++)));
				id = rs.getLong(i++);

				if (rs.wasNull()) {
					obj.setReplacementWorkOrderLine(null);
					++i;
				} else {
					obj.setReplacementWorkOrderLine(new WorkOrderLine(id));
					id = rs.getLong(i++);
					obj.getReplacementWorkOrderLine().setWorkOrder(new WorkOrder(id));
				}
				// The replacement work-order line branch always consumes two columns (line id and
				// work order id); when the line is null the second is skipped with ++i so the
				// following reads stay aligned with the select list.
				id = rs.getLong(i++); // substitute product id
				if (rs.wasNull()) {
					obj.setSubstituteProduct(null);
				} else {
					obj.setSubstituteProduct(new Product(id));
				}
				id = rs.getLong(i++); // substitute size def id
				// A substitute size is kept only together with a substitute product; a size id
				// without a product is dropped.
				if (rs.wasNull() || obj.getSubstituteProduct() == null) {
					obj.setSubstituteSizeDefinition(null);
				} else {
					obj.setSubstituteSizeDefinition(new SizeDefinition(id));
				}
				obj.getWearerInventory().setWearerEmployment(new WearerEmployment(rs.getLong(i++)));
				id = rs.getLong(i++);

				if (rs.wasNull()) {
					obj.getWearerInventory().getWearerEmployment().setWearerFunction(null);
				} else {
					obj.getWearerInventory().getWearerEmployment().setWearerFunction(new WearerFunction(id));
				}

				obj.getWearerInventory().setProduct(new Product(rs.getLong(i++)));
				obj.getWearerInventory().setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
				obj.getWearerInventory().setFinishingMethod(new FinishingMethod(rs.getLong(i++)));

				long gradeID = rs.getLong(i++);

				if (rs.wasNull())
					obj.getWearerInventory().setSpecialGrade(null);
				else
					obj.getWearerInventory().setSpecialGrade(new QualityGrade(gradeID));
				obj.getWearerInventory().getProduct().setSupplier(new Supplier(rs.getLong(i++))); // supplier

				obj.getWearerInventory().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(i++))); // distribution point

				// Load customer ID
				long custID = rs.getLong(i++);
				// Only for the BNL company the product list per customer valid today is looked up
				// once per row, which adds a query for every item returned.
				if (isBNL) {
					ProductListPerCustomer plpc = (pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()),
							custID, obj.getWearerInventory().getProduct().getID(), obj.getWearerInventory().getSizeDefinition().getID(), obj.getWearerInventory()
									.getFinishingMethod().getID()));

					// Without a matching product list entry the replace and unique-coding flags
					// keep their defaults.
					if (plpc != null) {
						obj.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
					}

					if (plpc != null && plpc.isCodeUniquely()) {
						obj.setCanBeUniquelyCoded(true);
					}

					if (plpc != null) {
						obj.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
					}
				}
				// Reason code is always created, even when the column is null, so blocks 44 and 45
				// can set code and description without a null check.
				obj.setReasonCode(new ReasonCode(rs.getLong(i++)));

				// Additional columns 0 and 1 are the flag id and flag start date registered by the
				// row-number override above; the start date is only read when the flag id is
				// non-null, otherwise it is skipped to keep i aligned.
				if (extraColumns[0]) {
					id = rs.getLong(i++);
					if (!rs.wasNull()) {
						obj.setFlag(new Flag(id));
						obj.setFlagStartDate(rs.getDate(i++));
					} else {
						++i;
					}
				}
				// Product code and substitute product code come as a pair, so the substitute slot
				// is skipped when there is no substitute product.
				if (columns[1]) {
					obj.getWearerInventory().getProduct().setCode(rs.getString(i++));
					if (obj.getSubstituteProduct() != null){
                        obj.getSubstituteProduct().setCode(rs.getString(i++));
                    } else {
                        ++i;
                    }
				}
				if (columns[2]) {
					if (obj.getWearerInventory().getSizeDefinition() != null){
                        obj.getWearerInventory().getSizeDefinition().setCode(rs.getString(i++));
                    } else {
                        ++i;
                    }
					if (obj.getSubstituteSizeDefinition() != null){
                        obj.getSubstituteSizeDefinition().setCode(rs.getString(i++));
                    } else {
                        ++i;
                    }
				}
				if (columns[3]) {
					DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
					ArrayList descr = new ArrayList();
					descr.add(dob);
					obj.getWearerInventory().getProduct().setAllDescriptions(descr);
					if (obj.getSubstituteProduct() != null) {
						dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
						descr = new ArrayList();
						descr.add(dob);
						obj.getSubstituteProduct().setAllDescriptions(descr);
					} else {
                        ++i;
                    }
				}
				if (columns[4]) obj.getWearerInventory().getWearerEmployment().setSequenceNumber(rs.getShort(i++));
				if (columns[5]) obj.setIssueDate(rs.getDate(i++));

				// Modifications come from a separate query and take no column of this result set,
				// so i is not advanced here.
				if (columns[6]) {
					// Get the modifications of the wearer inventory
					obj.getWearerInventory().setAllModifications(pdWearerInventory.loadAllModifications(trans, obj.getWearerInventory().getID()));
				}
				if (columns[7]) {
					if (obj.getFlag() != null) {
						obj.getFlag().setCode(rs.getString(i++));
					} else {
						++i;
					}
				}

				if (columns[8]) {
					if (obj.getFlag() != null) {
						DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
						ArrayList descr = new ArrayList();
						descr.add(dob);
						obj.getFlag().setAllDescriptions(descr);
					} else {
						++i;
					}
				}
				if (columns[9]) {
					DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
					ArrayList descr = new ArrayList();
					descr.add(dob);
					// Unlike block 2, the wearer inventory size definition is not null-checked
					// here; it is always set earlier from the mandatory join.
					obj.getWearerInventory().getSizeDefinition().setAllDescriptions(descr);
					if (obj.getSubstituteSizeDefinition() != null) {
						dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
						descr = new ArrayList();
						descr.add(dob);
						obj.getSubstituteSizeDefinition().setAllDescriptions(descr);
					} else {
                        ++i;
                    }
				}
				if (columns[30]) {
					if (obj.getWearerInventory().getFinishingMethod() != null) {
						obj.getWearerInventory().getFinishingMethod().setCode(rs.getString(i++));
					} else {
						++i;
					}
				}
				if (columns[31]) {
					if (obj.getWearerInventory().getFinishingMethod() != null) {
						DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
						ArrayList descr = new ArrayList();
						descr.add(dob);
						obj.getWearerInventory().getFinishingMethod().setAllDescriptions(descr);
					} else {
						++i;
					}
				}
				if (columns[32]) {
					if (obj.getWearerInventory().getSpecialGrade() != null) {
						obj.getWearerInventory().getSpecialGrade().setCode(rs.getString(i++));
					} else {
						++i;
					}
				}
				if (columns[33]) {
					if (obj.getWearerInventory().getSpecialGrade() != null) {
						DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
						ArrayList descr = new ArrayList();
						descr.add(dob);
						obj.getWearerInventory().getSpecialGrade().setAllDescriptions(descr);
					} else {
						++i;
					}
				}
				if (columns[34]) obj.setSequenceNumber(rs.getInt(i++));
				if (columns[41]) obj.setSystemUserID(rs.getLong(i++));
				if (columns[42]) obj.setTimestamp(rs.getTimestamp(i++));

				if (columns[43]) {
					if (obj.getReplacementWorkOrderLine() != null) {
						// This replaces the work order created from the id column with a new one
						// carrying only the number, so the work order id read earlier is lost when
						// this column is selected.
						obj.getReplacementWorkOrderLine().setWorkOrder(new WorkOrder());
						obj.getReplacementWorkOrderLine().getWorkOrder().setWorkOrderNumber(rs.getLong(i++));
					} else {
						++i;
					}
				}
				if (columns[44]) {
					obj.getReasonCode().setCode(rs.getString(i++));
				}
				if (columns[45]) {
					DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
					ArrayList descr = new ArrayList();
					descr.add(dob);
					obj.getReasonCode().setAllDescriptions(descr);
				}
				if (columns[46]) obj.setStartRentDate(rs.getDate(i++));
				// A null value in this column would throw here; only the exact string "Y" counts
				// as charged for loss.
				if (columns[47]) obj.setChargedForLoss((rs.getString(i++)).equals("Y"));
				al.add(obj);
			}
		} catch (SQLException e) {
			// On SQL errors the handler is called and the partly filled list, or null if the query
			// never ran, is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			trans.stopCaching();
			DbUtils.close(rs, stmtRCCollection);
		}
		return (al);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList dynamicGetCollectionRags(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		ResultSet rs = null;
		ABSArrayList al = null;
		PreparedStatement stmtRCCollection = null;
		Connection con = trans.getConnection();
		String sqlStatement = null;
		String sqlStatement1 = null;
		String sqlWhere = null;

		setDuplicateColumnsByRowNumOverride(new int[][] {});

		persistenceDelegateHelper.setAdditionalColumnsByRowNumOverride(new Object[][] {}, getClass());

		// ragged items
		setItemType(3);
		try {
			sqlStatement1 = "R.RAGGEDITEM_ID, WE.SEQUENCENUMBER ";
			// A ragged item is matched to its current wearer employment, or to its last one when
			// the current link is null or zero.
			sqlStatement = " from RAGGEDITEM R, WEAREREMPLOYMENT WE, PRODUCT, SIZEDEFINITION, BUSINESSUNIT, RAGREASON, STATUS, STAY, QUALITYGRADE"
					+
					"\t  where ((R.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID) OR "
					+
					" (nvl(R.WEAREREMPLOYMENT_LINK_ID, 0) = 0 and" + "\n\t           R.LASTWEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID)) "
					+
					"and PRODUCT.PRODUCT_ID = R.PRODUCT_LINK_ID AND SIZEDEFINITION.SIZEDEFINITION_id = r.sizedefinition_link_id AND BUSINESSUNIT.BUSINESSUNIT_ID = R.BUSINESSUNIT_ID AND R.PREVSTATUS_ID = STATUS.STATUS_ID AND R.PREVSTAY_ID = STAY.STAY_ID AND QUALITYGRADE.QUALITYGRADE_ID = R.QUALITYGRADE_ID AND RAGREASON.RAGREASON_ID = R.RAGREASON_ID";

			// As in the non-unique query, these conditions become literal SQL and are removed so
			// the generic where clause skips them; ids of zero or less add no filter.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerID");
			if (sc != null && co != null) {
				long wiID = ((Long) co.value).longValue();
				if (wiID > 0) {
					sqlStatement += " AND WE.WEARER_ID = " + String.valueOf(wiID);
				}
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("employmentNr");
			if (sc != null && co != null) {
				sqlStatement += " AND WE.SEQUENCENUMBER =  " + String.valueOf(((Short) co.value).shortValue());
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("productID");
			if (sc != null && co != null) {
				long prID = ((Long) co.value).longValue();
				if (prID > 0)
					sqlStatement += " AND R.PRODUCT_LINK_ID = " + String.valueOf(prID);
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("sizeID");
			if (sc != null && co != null) {
				long szID = ((Long) co.value).longValue();
				if (szID > 0)
					sqlStatement += " AND R.SIZEDEFINITION_LINK_ID = " + String.valueOf(szID);
				sc.removeCondition(co);
			}
			sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmtRCCollection = con.prepareStatement(persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlStatement1, "R.RAGGEDITEM_ID", this));

			doBindRowLoadVariables(stmtRCCollection, sc);
			rs = stmtRCCollection.executeQuery();
			al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());
			if (isCountSelect(sc) && rs.next()) {
				al.add(Long.valueOf(rs.getLong(1)));
				return (al);
			}
			// Only the id and the employment sequence number come from this query; the rest of the
			// item is loaded per row by the ragged item and business unit delegates.
			while (rs.next()) {
				long id = rs.getLong(1);
				RaggedItem obj = new RaggedItem(id);

				pdRaggedItem.load(trans, obj);
				// The sequence number from the query overwrites what the ragged item load put on
				// its wearer employment.
				obj.getWearerEmployment().setSequenceNumber(rs.getShort(2));
				pdBusinessUnit.loadInfo(trans, obj.getBusinessUnit());
				al.add(obj);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtRCCollection);
		}
		return (al);
	}
}
