package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory
{
	private IPDEmblemTemplate pdEmblemTemplate;
	private IPDProductListPerCustomer pdProductListPerCustomer;

	@Override
	public ArrayList getWearerInvToIssue(Transaction trans, long wEmpID, Date deliveryDate) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try
		{

			sqlStatement =
					"select WINV.WEARERINVENTORY_ID, WINV.CHANGESPERWEEK, WINV.CIRCINVENTORY, WINV.FREEOFCHARGEQTY, WINV.MAXINVENTORY, WINV.MAXFREEOFCHARGE, "
							+ "WINV.DATEACTIVE, WINV.DATEINACTIVE, WINV.SWINGSUITSTATUS, WINV.SYSTEMUSER_ID, WINV.TIMESTAMP,  "
							+ "WINV.PRODUCT_ID, PROD.CODE, " + getCFsDescriptionSubSelect("WINV.PRODUCT_ID", "PRODUCT") + ", "
							+ "WINV.SIZEDEFINITION_ID, SDEF.CODE, "
							+ getCFsDescriptionSubSelect("WINV.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " + "SDEF.UNFINISHEDLENGTH, SDEF.WIDTH, SDEF.LENGTH, "
							+ "WINV.FINISHINGMETHOD_ID, FINMETH.CODE, "
							+ getCFsDescriptionSubSelect("WINV.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", "
							+ "WINV.EMBLEMTEMPLATE_ID, ET.CODE, ET.DESCRIPTION, " + "WINV.SPECIALGRADE_ID, QG.CODE, "
							+ getCFsDescriptionSubSelect("WINV.SPECIALGRADE_ID", "QUALITYGRADE")
							+ ", QG.PRIORITY, " + "WINV.SEASON_ID, SEASON.CODE, "
							+ "PROD.RECORDPASSIVESTOCK, SDEF.UNFINISHEDSIZEDEFINITION_ID, USDEF.CODE, "
							+ "WINV.WEAREREMPLOYMENT_ID, WE.Garmentdispenser_Id "
						+" from WEARERINVENTORY WINV " +
				"        left outer join EMBLEMTEMPLATE ET on WINV.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID " +
				"        left outer join QUALITYGRADE QG on WINV.SPECIALGRADE_ID = QG.QUALITYGRADE_ID " +
				"        left outer join SEASON on WINV.SEASON_ID = SEASON.SEASON_ID " +
				"      " +
				"        , PRODUCT PROD, SIZEDEFINITION SDEF left outer join SIZEDEFINITION USDEF on (SDEF.UNFINISHEDSIZEDEFINITION_ID = USDEF.SIZEDEFINITION_ID) " +
				"    " +
				"    	, FINISHINGMETHOD FINMETH, WEAREREMPLOYMENT WE " +
				"where WINV.WEAREREMPLOYMENT_ID = ? and  " +
				" WINV.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID AND  " +
				"WINV.PRODUCT_ID = PROD.PRODUCT_ID and " +
				"WINV.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID and " +
				"WINV.FINISHINGMETHOD_ID = FINMETH.FINISHINGMETHOD_ID and " +
				"WINV.DATEACTIVE <= ? and " +
				"WINV.DATEINACTIVE >= ? ";

				stmt = con.prepareStatement(sqlStatement);
				// Parameters 1-4 are the language ids consumed by the four description
				// sub-selects, in the order they appear in the select list; parameter 5 is the
				// employment id and 6-7 the delivery date. Adding or moving a sub-select shifts
				// every later index.
				stmt.setLong(1, getSession().getCurrentLanguage().getID());
				stmt.setLong(2, getSession().getCurrentLanguage().getID());
				stmt.setLong(3, getSession().getCurrentLanguage().getID());
				stmt.setLong(4, getSession().getCurrentLanguage().getID());
				stmt.setLong(5, wEmpID);
				stmt.setDate(6, deliveryDate);
				stmt.setDate(7, deliveryDate);

			rs = stmt.executeQuery();

			ArrayList result = new ArrayList(rs.getFetchSize());

			while (rs.next())
			{
				WearerInventory wInv = new WearerInventory(rs.getLong(1));
				wInv.setChangesPerWeek(rs.getInt(2));
				wInv.setCircInventory(rs.getInt(3));
				wInv.setFreeOfChargerQty(rs.getInt(4));
				wInv.setMaxInventory(rs.getInt(5));
				wInv.setMaxFreeOfCharge(rs.getInt(6));
				wInv.setDateActive(rs.getDate(7));
				wInv.setDateInActive(rs.getDate(8));
				wInv.setSwingSuitStatus(rs.getShort(9));
				wInv.setSystemUserID(rs.getLong(10));
				wInv.setTimestamp(rs.getTimestamp(11));

				wInv.setProduct(new Product(rs.getLong(12)));
				wInv.getProduct().setCode(rs.getString(13));
				wInv.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(14)));

				wInv.setSizeDefinition(new SizeDefinition(rs.getLong(15)));
				wInv.getSizeDefinition().setCode(rs.getString(16));
				wInv.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(17)));
				// A null UNFINISHEDLENGTH would throw here and the whole call would return null
				// through the handler, so the column is expected to be non-null.
				wInv.getSizeDefinition().setUnfinishedLength(rs.getString(18).equals("Y"));
				wInv.getSizeDefinition().setWidth(rs.getString(19));
				wInv.getSizeDefinition().setLength(rs.getString(20));

				wInv.setFinishingMethod(new FinishingMethod(rs.getLong(21)));
				wInv.getFinishingMethod().setCode(rs.getString(22));
				wInv.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(23)));

				// getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
				// emblem template from id 0; the same pattern is used for grade, season,
				// unfinished size and dispenser.
				long emblemTemplateID = rs.getLong(24);
				if (rs.wasNull())
				{
					wInv.setEmblemTemplate(null);
				}
				else
				{
					wInv.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
					wInv.getEmblemTemplate().setCode(rs.getString(25));
					wInv.getEmblemTemplate().setDescription(rs.getString(26));
				}

				long qualityGradeID = rs.getLong(27);
				if (rs.wasNull())
					wInv.setSpecialGrade(null);
				else
				{
					wInv.setSpecialGrade(new QualityGrade(qualityGradeID));
					wInv.getSpecialGrade().setCode(rs.getString(28));
					wInv.getSpecialGrade().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(29)));
					wInv.getSpecialGrade().setPriority(rs.getInt(30));
				}

				long seasonID = rs.getLong(31);
				if (rs.wasNull())
				{
					wInv.setSeason(null);
				}
				else
				{
					wInv.setSeason(new Season(seasonID));
					wInv.getSeason().setCode(rs.getString(32));
				}

				// Same non-null expectation as the unfinished length flag: a null
				// RECORDPASSIVESTOCK fails the whole result.
				wInv.getProduct().setRecordPassiveStock(rs.getString(33).equals("Y"));

				long unfinishedSizeDefID = rs.getLong(34);
				if (!rs.wasNull())
				{
					wInv.getSizeDefinition().setUnfinishedSizeDefinition(new SizeDefinition(unfinishedSizeDefID));
					wInv.getSizeDefinition().getUnfinishedSizeDefinition().setCode(rs.getString(35));
				}

				wInv.setWearerEmployment(new WearerEmployment(rs.getLong(36)));

				long gdID = rs.getLong(37);
				if (!rs.wasNull())
					wInv.getWearerEmployment().setGarmentDispenser(new GarmentDispenser(gdID));

				result.add(wInv);
			}
			return result;

		}
		catch (Exception er)
		{
			// On any failure the handler is invoked and null is returned instead of a partial
			// list, so callers must handle null.
			ExceptionHandlerServer.handle(er);

			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 *
	 * @param trans Transaction
	 * @param wInvID long
	 * @return WearerInventory
	 */
	@Override
	public WearerInventory getWearerInvInfoToIssue(Transaction trans, long wInvID) throws ServerArchipelException
	{
		WearerInventory wInv = new WearerInventory(wInvID);
		// The emblem template from load carries only what load filled in; it is loaded separately
		// so the full template is available for issuing.
		load(trans, wInv);

		// load the emblem template if needed
		if (wInv.getEmblemTemplate() != null)
		{
			pdEmblemTemplate.load(trans, wInv.getEmblemTemplate());
		}

		return wInv;
	}

	@Override
	public void updateWearerInventoryForReturnToStockNonUnique(Transaction trans, long wearerInventoryID, int freeItems, int quantity, int replaced, boolean incrementReturn, boolean returnDecreaseMax, boolean decreaseMaxInventory) throws
	ServerArchipelException
	{

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Flag flagReplacement = null;
		Flag flagDecreaseWInventory = null;
		// The replacement flag is only needed when replaced items are being returned; it is used
		// as a query parameter below.
		if (replaced > 0 && !incrementReturn)
		{
			try
			{
				// Auto flags are looked up per plant of the current business unit, with -1 when
				// there is no session, business unit or plant.
				flagReplacement = AppServer.getInstance().getAutoFlag(trans, 4,
						(getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) ?
						getSession().getCurrentBusinessUnit().getPlant().getID() : -1L);
			}
			catch (Exception x)
			{
				// A lookup failure is only logged, leaving the flag null; the replacement query
				// below then fails on getID and the update is abandoned through the outer handler.
				ExceptionHandlerServer.handleWithLogOnly(x, "");
			}
		}
		try
		{
			flagDecreaseWInventory = AppServer.getInstance().getAutoFlag(trans, 7,
					(getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) ?
					getSession().getCurrentBusinessUnit().getPlant().getID() : -1L);
		}
		catch (Exception x)
		{
			ExceptionHandlerServer.handleWithLogOnly(x, "");
		}
		int weeksWarnLossCharge = AppServer.getIntSettingValue("WEEKSWARNLOSSCHARGE");

		try
		{

			String sqlStatement = null;
			long idCust = 0;
			long idProd = 0;
			long idSize = 0;
			long idFinMeth = 0;
			Date wiDate = null;
			Date wDate = null;

			sqlStatement = "select w.customer_id, wi.product_id, wi.sizedefinition_id, wi.finishingmethod_id, wi.DATEINACTIVE, w.DATEINACTIVE "
					+ "from wearerinventory wi, wearer w, weareremployment we " + "where wi.wearerinventory_id = ? and "
					+ "wi.weareremployment_id = we.weareremployment_id and " + "we.wearer_id = w.wearer_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);

			rs = stmt.executeQuery();

			if (!rs.next())
			{
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			idCust = rs.getLong(1);
			idProd = rs.getLong(2);
			idSize = rs.getLong(3);
			idFinMeth = rs.getLong(4);
			wiDate = rs.getDate(5);
			wDate = rs.getDate(6);

			Date currentDate = new Date(System.currentTimeMillis());
			// Looked up for the current date, not a delivery date; a null result changes how
			// charged-for-loss returns adjust the returned quantity.
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, idCust, idProd, idSize, idFinMeth,
					-1, false, true);

			/**
			 * check if the item was chargedforloss
			 */

			boolean chargedForLoss = false;
			Date startDateFlagRepl = null;

			if (!incrementReturn) //is it a return?
			{
				// With replaced items the check is limited to non-unique items carrying the
				// replacement or decrease-inventory flag and also reads the flag start date; only
				// the first matching row is used.
				sqlStatement = "select nu.chargedforloss " +
				(replaced > 0 ? ",nu.FLAGSTARTDATE ": "")+
				"from wearerinventory wi ,nonuniqueitem nu " +
				"where wi.wearerinventory_id = ? " +
				" and nu.wearerinventory_id = wi.wearerinventory_id " +
				(replaced > 0 ? " and nu.flag_id in ( ?, ?) " : "");

				DbUtils.close(stmt);
				DbUtils.close(rs);

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, wearerInventoryID);
				if (replaced > 0)
				{
					stmt.setLong(2, flagReplacement.getID());
					stmt.setLong(3, flagDecreaseWInventory.getID());
				}

				rs = stmt.executeQuery();

				if (rs.next())
				{
					String strChargedForLoss = rs.getString(1);
					if (!rs.wasNull())
					{
						chargedForLoss = "Y".equals(strChargedForLoss);
					}

					if (replaced > 0)
					{
						startDateFlagRepl = rs.getDate(2);
					}

				}
			}

			// Reads the counters with a row lock, FOR UPDATE on Oracle and a holdlock hint
			// otherwise, so concurrent returns on the same line cannot overwrite each other's
			// read-modify-write.
			sqlStatement =
					"select wi.circinventory,wi.freeofchargeqty,wi.qtytobereturnedreplacement, wi.returnedqty, wi.qtytobereturneddecreasemax, wi.maxinventory from wearerinventory wi " +
					(isOracleServer() ? "" : " with (holdlock,rowlock) ") +
					"where wi.wearerinventory_id = ? "+(isOracleServer()?"for update ": "");
			DbUtils.close(stmt);
			DbUtils.close(rs);

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);

			rs = stmt.executeQuery();

			int circInventory = 0;
			int freeOfCharge = 0;
			int qtyReplaced = 0;
			int qtyReturned = 0;
			int qtytobereturneddecreasemax = 0;
			int maxinventory = 0;

			if (!rs.next())
			{
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			circInventory = rs.getInt(1);
			freeOfCharge = rs.getInt(2);
			qtyReplaced = rs.getInt(3);
			qtyReturned = rs.getInt(4);
			qtytobereturneddecreasemax = rs.getInt(5);
			maxinventory = rs.getInt(6);

			sqlStatement =
					"update wearerinventory " +
					"  set " +
					"circinventory = ? , " +
					"freeofchargeqty = ?, " +
					"systemuser_id = ?, " +
					"timestamp = ?,  " +
					"qtytobereturnedreplacement = ?, " +
					"returnedqty = ?, " +
					"qtytobereturneddecreasemax = ?,  " +
					"maxinventory = ? where wearerinventory_id = ?";

			DbUtils.close(stmt);

			stmt = con.prepareStatement(sqlStatement);

			//we always decrement

			circInventory = circInventory - (quantity -  freeItems);
			if (circInventory < 0)
				circInventory = 0;

			stmt.setInt(1, circInventory);
			freeOfCharge = freeOfCharge - freeItems;
			if (freeOfCharge < 0)
				freeOfCharge = 0;
			stmt.setInt(2, freeOfCharge);
			stmt.setLong(3, trans.getSysUserID());
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			qtyReplaced = qtyReplaced - replaced;
			if (qtyReplaced < 0)
				qtyReplaced = 0;
			stmt.setInt(5, qtyReplaced);

			// Different on qtyreturned
			if (incrementReturn)
			{
				qtyReturned = qtyReturned + (quantity - freeItems);
			}
			else
			{

				if (chargedForLoss)
				{
					/*
					 * if the wearerinventory or wearer is not active, we cancel the return without taking the week warn for loss charge in to account
					 */
					if (wiDate.before(currentDate) || wDate.before(currentDate))
					{
						qtyReturned = qtyReturned - (quantity - freeItems);
					}
					else
					/*
					 * Without a product list per customer record the amount is decreased; otherwise only when the replacement
					 * flag started before the week warn for loss charge period.
					 */
					if (
							plpc == null ||
							(replaced > 0 &&
							startDateFlagRepl.before(ABSUtil.getDatePlusDays(currentDate,-1*weeksWarnLossCharge*7)))
						)
					{
						qtyReturned = qtyReturned - (quantity - freeItems);
					}

				}
			}
			stmt.setInt(6, qtyReturned > 0 ? qtyReturned : 0);

			//Different on qtyToBeReturnedDecreaseMax
			if (qtytobereturneddecreasemax > 0 && !returnDecreaseMax && !decreaseMaxInventory)
			{
				qtytobereturneddecreasemax = qtytobereturneddecreasemax - quantity;
				if (qtytobereturneddecreasemax < 0)
					qtytobereturneddecreasemax = 0;
			}
			stmt.setInt(7, qtytobereturneddecreasemax > 0 ? qtytobereturneddecreasemax : 0);
			// Decrease field maxinventory by the quantity if the user
			// chose to decrease inventory of the wearerinventory record.
			if (decreaseMaxInventory && (maxinventory - quantity) > 0)
			{
				stmt.setInt(8, (int) (maxinventory - quantity));
			}
			else
			{
				stmt.setInt(8, decreaseMaxInventory ? 0 : maxinventory);
			}
			stmt.setLong(9, wearerInventoryID);

			stmt.executeUpdate();

		}

		catch (Exception er)
		{
			// Errors go to the handler without rethrowing here; no update is made when the row is
			// missing or a lookup fails.
			ExceptionHandlerServer.handle(er);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

	}

}
