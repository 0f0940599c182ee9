package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ScanAndCount;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.scan.WebUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem
{

	private ContractService contractService;

	private IPDProductListPerCustomer pdProductListPerCustomer;

	/**
	* Returns the scans per distribution point of the given delivery point, excluding the given distribution point.
	*/
	private ArrayList getScansAndCountsPerCustomerOtherDep(
		Transaction trans,
		long customerID,
		java.sql.Date dateOfNextDelivery,
		long deliveryPointID,
		long distributionPointID,
		long statusPackingNoteInProgress,
		boolean hasInternalCalc,
		boolean scanByRoute,
		long processingPlantDepartmentID,
		long internalPlantDepartmentID,
		long processingPlantID,
		long processingBusinessUnitID,
		long internalPlantID,
		long internalBusinessUnitID,
		HashMap<Long, DTORouteDeliveryDateInfo> nextDeliveryDatePerDeliveryPoint)
		throws ServerArchipelException
	{
		ArrayList dipList = new ArrayList();
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		DistributionPoint distributionPoint = null;
		ScanAndCount scanAndCount = null;
		int plantDepartmentSelection = 0;

		long countsIN = 0;
		long countsOUT = 0;
		long scansIN = 0;
		long scansOUT = 0;
		long scansOUTandIN = 0;

		DTORouteDeliveryDateInfo dto = null;
		Date dDate;

		try
		{
			// scansOUT and scansOUTANDIN are computed as sub-selects of the main statement
			if (hasInternalCalc)
			{
				// Selection 4 applies only when an internal plant is given without an internal
				// plant department. In every other case the selection stays 0, and this value
				// steers both the SQL filter text and the binding of its parameters.
				if (internalPlantID != -1 && internalPlantDepartmentID == -1)
				{
					plantDepartmentSelection = 4;
				}
			}
			// The same flags build both sub-selects. The only difference is the last argument,
			// which asks for the out-and-in variant, so both sub-selects bind their parameters in
			// the same order.
			String sqlScansOUT = this.getSqlScansOut(true, hasInternalCalc, scanByRoute, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, false);
			String statementSCANSOUTandIN = this.getSqlScansOut(true, hasInternalCalc, scanByRoute, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, true);
			sqlStatement =
				" SELECT DELP.DELIVERYPOINT_ID, \n"
					+ "        DIP.DISTRIBUTIONPOINT_ID, \n"
					+ "        DEP.DEPARTMENT_ID, \n"
					+ "        DEP.DEPARTMENTNUMBER, \n"
					+ "        DEP.DESCRIPTION, \n"
					+ "        DIP.DISTRIBUTIONPOINTNUMBER, \n"
					+ "        DIP.DESCRIPTION, \n"
					+ "        DELP.CODE, \n"
					+ "        DELP.DESCRIPTION, \n"
					+ "        0 as countsIN, \n"
					+ "        0 as countsOUT, \n"
					+ "        0 as scansIN, \n"
					+ " ( "
					+ sqlScansOUT
					+ " ) scansOUT "
					+ ", \n"
					+ " ( "
					+ statementSCANSOUTandIN
					+ " ) scansOUTANDIN"
					+ " FROM DELIVERYSCAN, \n"
					+ "      department        dep, \n"
					+ "      distributionpoint dip, \n"
					+ "      deliverypoint     delp \n"
					+ " WHERE ( NVL(DELIVERYSCAN.PACKINGNOTE_ID, 0) IN \n"
					+ "         (select 0 from dual \n"
					+ "          UNION ALL \n"
					+ "         SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n"
					+ "               AND PN2.ORIGIN = 2 \n"
					+ "               AND PN2.DISTRIBUTIONPOINT_ID = DELIVERYSCAN.Distributionpoint_Link_Id \n"
					+ "               AND PN2.DELIVERYPOINT_ID = DELIVERYSCAN.deliverypoint_link_id \n"
					+ "               AND PN2.DELIVERYDATE = ?) \n"
					+ "       ) \n"
					+ "       and dep.department_id = dip.department_id \n"
					+ "       and dip.distributionpoint_id = DELIVERYSCAN.Distributionpoint_Link_Id \n"
					+ "       and deliveryscan.deliverypoint_link_id = delp.deliverypoint_id \n"
					+ "       AND deliveryscan.deliverypoint_link_id = ? \n"
					+ "       and DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID <> ? \n"
					+ "       AND DELIVERYSCAN.BUSINESSUNIT_ID = ? \n";

			if (hasInternalCalc)
			{
				sqlStatement += "       AND DELIVERYSCAN.INTERNALPROCESSINGBU_ID = ? \n";
			}
			sqlStatement +=
				this.getSqlForPlantDepartmentFilter(
					"DELIVERYSCAN.PLANTDEPARTMENT_ID",
					hasInternalCalc,
					internalPlantDepartmentID,
					processingPlantDepartmentID,
					plantDepartmentSelection);
			sqlStatement +=
				" group by DELP.DELIVERYPOINT_ID,\n"
					+ "          DIP.DISTRIBUTIONPOINT_ID,\n"
					+ "          DEP.DEPARTMENT_ID,\n"
					+ "          DEP.CUSTOMER_ID,\n"
					+ "          DEP.DEPARTMENTNUMBER,\n"
					+ "          DEP.DESCRIPTION,\n"
					+ "          DIP.DISTRIBUTIONPOINTNUMBER,\n"
					+ "          DIP.DESCRIPTION,\n"
					+ "          DELP.CODE,\n"
					+ "          DELP.DESCRIPTION";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			//scansOUT sub-select
			stmt.setLong(index++, statusPackingNoteInProgress);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			// Two sub-selects precede the main WHERE clause in the SQL text, so their parameters
			// are bound first. Each one takes the packing-note status, three delivery dates, its
			// plant department filter, the processing business unit and, with internal
			// calculation, the internal business unit. If the parameter list of getSqlScansOut
			// changes, this sequence must change with it.
			index =
				this.bindVariablesForPlantDepartmentFilter(
					stmt,
					index,
					plantDepartmentSelection,
					hasInternalCalc,
					internalPlantDepartmentID,
					processingPlantDepartmentID,
					processingPlantID,
					internalPlantID,
					this.getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(index++, processingBusinessUnitID);
			if (hasInternalCalc)
			{
				stmt.setLong(index++, internalBusinessUnitID);
			}

			//scansOUTANDIN sub-select
			stmt.setLong(index++, statusPackingNoteInProgress);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			index =
				this.bindVariablesForPlantDepartmentFilter(
					stmt,
					index,
					plantDepartmentSelection,
					hasInternalCalc,
					internalPlantDepartmentID,
					processingPlantDepartmentID,
					processingPlantID,
					internalPlantID,
					this.getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(index++, processingBusinessUnitID);
			if (hasInternalCalc)
			{
				stmt.setLong(index++, internalBusinessUnitID);
			}

			//PN2.STATUS_ID = ?
			stmt.setLong(index++, statusPackingNoteInProgress);
			//PN2.DELIVERYDATE = ?
			stmt.setDate(index++, dateOfNextDelivery);
			//deliverypoint_link_id = ?
			stmt.setLong(index++, deliveryPointID);
			//and DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID <> ?
			stmt.setLong(index++, distributionPointID);
			//AND DELIVERYSCAN.BUSINESSUNIT_ID = ?
			stmt.setLong(index++, processingBusinessUnitID);
			//AND DELIVERYSCAN.INTERNALPROCESSINGBU_ID = ?
			if (hasInternalCalc)
			{
				stmt.setLong(index++, internalBusinessUnitID);
			}
			//plant department filter
			index =
				this.bindVariablesForPlantDepartmentFilter(
					stmt,
					index,
					plantDepartmentSelection,
					hasInternalCalc,
					internalPlantDepartmentID,
					processingPlantDepartmentID,
					processingPlantID,
					internalPlantID,
					this.getSession().getCurrentBusinessUnit().getPlant().getID());

			dto = null;
			distributionPoint = null;
			scanAndCount = null;
			countsIN = 0;
			countsOUT = 0;
			scansIN = 0;
			scansOUT = 0;
			scansOUTandIN = 0;
			for (rs = stmt.executeQuery(); rs.next();)
			{
				index = 1;
				distributionPoint = new DistributionPoint();
				distributionPoint.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				distributionPoint.setID(rs.getLong(index++));

				distributionPoint.setDepartment(new Department(rs.getLong(index++)));

				distributionPoint.getDepartment().setNumber(rs.getLong(index++));
				distributionPoint.getDepartment().setDescription(rs.getString(index++));
				distributionPoint.setDistributionPointNumber(rs.getLong(index++));
				distributionPoint.setDescription(rs.getString(index++));
				distributionPoint.getDeliveryPoint().setCode(rs.getString(index++));
				distributionPoint.getDeliveryPoint().setDescription(rs.getString(index++));
				distributionPoint.getDepartment().setCustomer(new Customer(customerID));

				//SCANS and COUNTS
				countsIN = rs.getLong(index++);
				countsOUT = rs.getLong(index++);
				scansIN = rs.getLong(index++);
				scansOUT = rs.getLong(index++);
				scansOUTandIN = rs.getLong(index++);

				dDate = dateOfNextDelivery;
				// The map is checked first. A route stop is looked up again only for delivery
				// points that already have an entry, and the result, which may be null, replaces
				// that entry.
				dto = nextDeliveryDatePerDeliveryPoint.get(distributionPoint.getDeliveryPoint().getID());
				if (dto != null)
				{
					try
					{
						dto =
							this.contractService.getNextDeliveryDateAndRouteStop(
								trans,
								dateOfNextDelivery,
								processingPlantID,
								customerID,
								2,
								true,
								distributionPoint.getDeliveryPoint().getID());
					}
					catch (ServerArchipelException e)
					{
					}
					nextDeliveryDatePerDeliveryPoint.put(distributionPoint.getDeliveryPoint().getID(), dto);
				}
				dDate = (dto == null) ? dateOfNextDelivery : dto.getDeliveryDate();
				// Scans in and scans out-and-in are added together into the single scans-in
				// figure, for example 3 + 2 = 5. The counts columns are always 0 in this query.
				scanAndCount =
					new ScanAndCount(
						distributionPoint,
						countsIN,
						countsOUT,
						(scansIN + scansOUTandIN),
						scansOUT,
						dDate,
						dto);
				dipList.add(scanAndCount);
			}
		}
		catch (SQLException e)
		{
			// When an SQL error occurs, whatever rows were already read are returned after the
			// handler runs.
			ExceptionHandlerServer.handle(e);
			return dipList;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return dipList;
	}

	@Override
	public ArrayList getNonPoolGarmentsPerCustomerForWEB(Transaction trans, long customerID, long languageID, SelectionCriteria sc) throws ServerArchipelException
	{
		return this.getNonPoolGarmentsPerCustomerForWEB(trans, customerID, languageID, sc, false);
	}

	@Override
	public ArrayList getNonPoolGarmentsPerCustomerForWEB(Transaction trans, long customerID, long languageID, SelectionCriteria sc, boolean optimizeSelect)
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		String sqlStatement = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		UniqueItemNonPool uniqueitem = null;
		ProductListPerCustomer plpc = null;

		String description = null;
		int indexProduct = -1;
		int i, noOfFlags = 0;
		boolean bSelectProduct = false;
		String sqlWhere = null;

		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());

		try
		{
			sqlStatement =
				"select UNIQUEITEM.UNIQUEITEM_ID, UNIQUEITEM.PRIMARYID, UNIQUEITEM.PRODUCT_ID, PRODUCT.CODE, "
					+ PersistenceDelegate.getCFsDescriptionSubSelect("UNIQUEITEM.PRODUCT_ID", "PRODUCT")
					+ ", "
					+ "UNIQUEITEM.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, "
					+ PersistenceDelegate.getCFsDescriptionSubSelect("UNIQUEITEM.SIZEDEFINITION_ID", "SIZEDEFINITION")
					+ ", "
					+ "UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID, WEAREREMPLOYMENT.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, "
					+ "UNIQUEITEM.FINISHINGMETHOD_ID, UNIQUEITEMNONPOOL.GARMENTSEQUENCENUMBER "
					+ ", UNIQUEITEM.LASTSCANDATE "
					+ (!optimizeSelect
						? ", (select count(*) from UNIQUEITEMFLAG uif, flag f" //Total No Of flags
						+ "        where uif.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID"
						+ "              and uif.flag_id = f.flag_id"
						+ "              and f.useinwebapplication = 'Y'"
						+ "              and uif.startdate <= ? ) "
						: ", 0 ")
					+ ", UNIQUEITEM.CUSTOMEROWNED, UNIQUEITEMNONPOOL.FREEEXTRAGARMENT "
					+ (optimizeSelect ? ",   plpc.PRODUCTLISTPERCUSTOMER_ID, plpc.CUSTOMCODE, plpc.CUSTOMDESCRIPTION " : "")
					+ " from UNIQUEITEM   "
					+ (optimizeSelect
						? "\t  left outer join PRODUCTLISTPERCUSTOMER plpc on"
						+ "   plpc.CUSTOMER_ID = ? and   "
						+ "\t  plpc.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID and "
						+ "\t  plpc.SIZEDEFINITION_ID = UNIQUEITEM.SIZEDEFINITION_ID  and   "
						+ "\t  ((UNIQUEITEM.FINISHINGMETHOD_ID = plpc.FINISHINGMETHOD_ID and UNIQUEITEM.FINISHINGMETHOD_ID is not null) OR  "
						+ "\t   (UNIQUEITEM.FINISHINGMETHOD_ID is null)) and"
						+ "     plpc.DATEACTIVE <= ? and  plpc.DATEINACTIVE >= ?   "
						: "")
					+ ", UNIQUEITEMNONPOOL, WEAREREMPLOYMENT, WEARER, PRODUCT, SIZEDEFINITION "
					+ "where UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID and "
					+ "UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID and "
					+ "WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and "
					+ "WEARER.CUSTOMER_ID = ? and "
					+ "UNIQUEITEM.PRODUCT_ID = PRODUCT.PRODUCT_ID and "
					+ "UNIQUEITEM.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID ";

			// If several conditions use the field "code", only the last one is kept for in-memory
			// matching. Any "code" condition stops all criteria from being added to the SQL WHERE
			// clause.
			for (i = 0; i < sc.getNoConditions(); i++)
				if (sc.getField(i).equals("code"))
				{
					bSelectProduct = true;
					indexProduct = i;
				}
			sqlWhere = null;
			if (!bSelectProduct)
			{
				sqlWhere = this.getSQLWhere(sc);
				if (sqlWhere != null)
					sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			// Parameters 1 and 2 are the language for the product and size definition description
			// sub-selects. When optimizeSelect is set, the customer and today's date for the
			// product-list join come next, then the wearer's customer, so the criteria start at 7.
			// Without it, the flag date comes before the customer, so the criteria start at 5.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			if (optimizeSelect)
			{
				stmt.setLong(3, customerID);
				stmt.setDate(4, today);
				stmt.setDate(5, today);
				stmt.setLong(6, customerID);

				if (sqlWhere != null)
					this.doBindVariables(7, stmt, sc);
			}
			else
			{
				stmt.setDate(3, today);
				stmt.setLong(4, customerID);

				if (sqlWhere != null)
					this.doBindVariables(5, stmt, sc);
			}

			// The list is sized from the driver's fetch size, which is only a capacity hint and
			// not a row count.
			for (rs = stmt.executeQuery(), al = new ArrayList(rs.getFetchSize()); rs.next();)
			{
				// 1.UniqueItem
				uniqueitem = new UniqueItemNonPool(rs.getLong(1));
				// 2.PrimaryID
				uniqueitem.setPrimaryID(rs.getString(2));
				// 3.Product
				uniqueitem.setProduct(new Product(rs.getLong(3)));
				uniqueitem.getProduct().setCode(rs.getString(4));
				description = rs.getString(5);
				// If the sub-select finds no description in the requested language, a lookup is
				// made with the session's current language and locale instead.
				if (description == null)
					description =
						DescriptionObjectPDHelper.getDescription(
							con,
							"PRODUCT",
							uniqueitem.getProduct().getID(),
							this.getSession().getCurrentLanguage().getID(),
							this.getSession().getLocale());
				uniqueitem.getProduct().addDescription(new DescriptionObject('X', null, description));
				// SizeDef
				uniqueitem.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				uniqueitem.getSizeDefinition().setCode(rs.getString(7));
				description = rs.getString(8);
				if (description == null)
					description =
						DescriptionObjectPDHelper.getDescription(
							con,
							"SIZEDEFINITION",
							uniqueitem.getSizeDefinition().getID(),
							this.getSession().getCurrentLanguage().getID(),
							this.getSession().getLocale());
				uniqueitem.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));
				// Employee
				uniqueitem.setWearerEmployment(new WearerEmployment(rs.getLong(9)));
				uniqueitem.getWearerEmployment().setWearer(new Wearer(rs.getLong(10)));
				uniqueitem.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(11));
				uniqueitem.getWearerEmployment().getWearer().setFullName(rs.getString(12));
				// FinishingMethod
				uniqueitem.setFinishingMethod(new FinishingMethod(rs.getLong(13)));
				uniqueitem.setGarmentSequenceNumber(rs.getInt(14));
				// LastScandate
				uniqueitem.setLastScanDate(rs.getTimestamp(15));
				// No of flags
				noOfFlags = rs.getInt(16);
				// Only the flag count is known here. An empty list sized to that count marks an
				// item as flagged, and null means it has none.
				if (noOfFlags > 0)
					uniqueitem.setAllUniqueItemFlags(new ArrayList(noOfFlags));
				else
					uniqueitem.setAllUniqueItemFlags(null);
				uniqueitem.setCustomerOwned("Y".equalsIgnoreCase(rs.getString(17)));
				uniqueitem.setFreeExtraGarment("Y".equalsIgnoreCase(rs.getString(18)));

				plpc = null;
				if (!optimizeSelect)
				{
					plpc =
						pdProductListPerCustomer.getProductListPerCustomer(
							trans,
							today,
							customerID,
							uniqueitem.getProduct().getID(),
							uniqueitem.getSizeDefinition().getID(),
							uniqueitem.getFinishingMethod().getID(),
							-1,
							false,
							true);
				}
				else
				{
					// With optimizeSelect set, the left outer join yields a null ID when there is
					// no active product-list entry, and wasNull tells that apart from a real 0.
					long idPlpc = rs.getLong(19);
					if (!rs.wasNull())
					{
						plpc = new ProductListPerCustomer(idPlpc);
						plpc.setCustomCode(rs.getString(20));
						plpc.setCustomDescription(rs.getString(21));
					}
				}

				// A customer-specific code replaces the product code. A custom description
				// replaces all product descriptions, but only when a custom code is also present.
				if (plpc != null && plpc.getCustomCode() != null)
				{
					uniqueitem.getProduct().setCode(plpc.getCustomCode());
					if (plpc.getCustomDescription() != null)
					{
						uniqueitem.getProduct().setAllDescriptions(new ArrayList());
						uniqueitem.getProduct().addDescription(new DescriptionObject('X', null, plpc.getCustomDescription()));
					}
				}

				// Product code filter is applied on the (custom) code in memory
				if (bSelectProduct)
				{
					// Matching ignores case. Operators 8 and 11 test for a prefix, and 7 and 12
					// test for containment. Any other operator never matches, so no rows are
					// returned for it.
					String mask = ((String)sc.getValue(indexProduct)).toUpperCase();
					if (plpc != null && plpc.getCustomCode() != null)
					{
						if ((sc.getRelOperator(indexProduct) == 8
							|| sc.getRelOperator(indexProduct) == 11)
							&& plpc.getCustomCode().toUpperCase().startsWith(mask)
							&& !al.contains(uniqueitem))
						{
							al.add(uniqueitem);
						}
						if ((sc.getRelOperator(indexProduct) == 7
							|| sc.getRelOperator(indexProduct) == 12)
							&& plpc.getCustomCode().toUpperCase().indexOf(mask) != -1
							&& !al.contains(uniqueitem))
						{
							al.add(uniqueitem);
						}
					}
					else
					{
						if ((sc.getRelOperator(indexProduct) == 8
							|| sc.getRelOperator(indexProduct) == 11)
							&& uniqueitem.getProduct().getCode().toUpperCase().startsWith(mask)
							&& !al.contains(uniqueitem))
						{
							al.add(uniqueitem);
						}
						if ((sc.getRelOperator(indexProduct) == 7
							|| sc.getRelOperator(indexProduct) == 12)
							&& uniqueitem.getProduct().getCode().toUpperCase().indexOf(mask) != -1
							&& !al.contains(uniqueitem))
						{
							al.add(uniqueitem);
						}
					}
				}
				else
				{
					// Rows already in the list are skipped, so each item appears once even if the
					// joins produce duplicates.
					if (!al.contains(uniqueitem))
					{
						al.add(uniqueitem);
					}
				}
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return al;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<WebUniqueItemNonPool> getNonPoolGarmentsPerCustomerForNewWeb(
		Transaction trans,
		long customerID,
		long languageID,
		SelectionCriteria sc,
		boolean webUserProductDescriptionOnly)
		throws ServerArchipelException
	{
		return this.retrieveNonPoolGarmentsPerCustomerForNewWeb(
			trans,
			customerID,
			languageID,
			sc,
			false,
			webUserProductDescriptionOnly);
	}

	@Override
	public int countNonPoolGarmentsPerCustomerForNewWeb(
		Transaction trans,
		long customerID,
		long languageID,
		SelectionCriteria sc,
		boolean webUserProductDescriptionOnly)
		throws ServerArchipelException
	{
		// Count mode is expected to return a single row that carries the total in its flag-count
		// field. Any other result size gives 0.
		ArrayList<WebUniqueItemNonPool> data =
			this.retrieveNonPoolGarmentsPerCustomerForNewWeb(
				trans,
				customerID,
				languageID,
				sc,
				true,
				webUserProductDescriptionOnly);
		int count = 0;
		// With null or a row count other than one, the count stays 0.
		if (data != null && data.size() == 1)
			count = data.get(0).getNumberOfFlags();
		return count;
	}
}
