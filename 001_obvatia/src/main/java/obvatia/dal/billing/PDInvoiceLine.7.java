package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for invoice lines.
 */
@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {

	private IPDInvoiceLineType pdInvoiceLineType;

	private IPDUnrelatedLoan pdUnrelatedLoan;

	private IPDWearerInventory pdWearerInventory;

	@Override
	public double getAmountForStatesForTaxUS(final Transaction trans, final long invoiceHeaderID, final int taxType, final long taxGroupID, final long statesID)
			throws ServerArchipelException {

		// check if Tax Definition is US
		AppServer.getInstance().isTaxDefinitionUS(getSession());

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Line type 18 is excluded from the sum, so existing tax lines never count toward
			// their own taxable base.
			InvoiceLineType invoiceLineTypeTax = pdInvoiceLineType.getInvoiceLineTypeForType(trans, 18);
			double overAmount = 0.0;

			String sqlStatement = new StringBuilder().append(" SELECT SUM(AMOUNT) FROM INVOICELINE ")
					.append(" where INVOICELINE.INVOICEHEADER_ID = ?")
					.append(" AND INVOICELINE.EXTEND = 'Y'")
					.append(" AND INVOICELINE.INVOICELINETYPE_ID <> ")
					.append(String.valueOf(invoiceLineTypeTax.getID()))
					.append(" AND ")

					// to find out if the taxgroup from INVOICELINE is the same
					// as suppressStates
					// this mean we should out of the sum Statetax for this
					// taxgroup
					.append("not exists (select stg.states_id from statetaxgroup stg, statestaxrate str, TAXGROUP TG \n")
					.append(" where stg.states_id = str.states_id and str.taxtype = INVOICELINE.TAXTYPE and\n")
					.append(" stg.taxgroup_id = TG.TAXGROUP_ID \n")
					.append(" and INVOICELINE.TAXGROUPCODE = TG.CODE and stg.suppressstatetax = 'Y' and stg.states_id = ? ) ")
					.append(" AND INVOICELINE.TAXTYPE = ? ").toString();

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setLong(index++, statesID);
			stmt.setInt(index++, taxType);
			rs = stmt.executeQuery();

			// SUM over no rows returns SQL NULL, which getDouble reads as 0.0, so an empty invoice
			// gives 0.
			if (rs.next()) {
				overAmount = rs.getDouble(1);
			}
			return overAmount;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Errors are handled by the exception handler and 0.0 is returned, which callers
			// cannot tell apart from an empty sum.
			return 0.0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public long updateAmountForTaxInvoiceLine(final Transaction trans, final InvoiceLineVarious taxInvoiceLine, final int taxType, final String taxGroupCode)
			throws ServerArchipelException {
		return updateAmountForTaxInvoiceLine(trans, taxInvoiceLine, taxType, taxGroupCode, 0);
	}

	@Override
	public long updateAmountForTaxInvoiceLine(final Transaction trans, final InvoiceLineVarious taxInvoiceLine, final int taxType, final String taxGroupCode,
			final int roundTotalAmntInvoice) throws ServerArchipelException {

		AppServer.getInstance().isTaxDefinitionUS(getSession());

		double overAmount;
		// The taxable base is computed before the rounding below. For example, a base of 250.00 at
		// 8.25% with 2 decimals gives 20.63; in mode 3 it gives 21.
		overAmount = getAmountForTax(trans, taxInvoiceLine.getInvoiceHeader().getID(), taxType, taxGroupCode);

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			int decimals = taxInvoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();

			// rounding mode 3 rounds the result to whole units
			double amount = (roundTotalAmntInvoice == 3) ? ABSUtil.round((overAmount * taxInvoiceLine.getPercentage() / 100), 0)
					: ABSUtil.round((overAmount * taxInvoiceLine.getPercentage() / 100), decimals);

			// A tax amount that rounds to zero deletes the tax line and returns -1 in place of the
			// line id, so callers must not keep using the id. The INVOICELINEVARIOUS row is not
			// touched on this path.
			if (amount == 0.0) {
				// delete invoice line
				final String sqlStatement = "DELETE INVOICELINE WHERE INVOICELINE.INVOICELINE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, taxInvoiceLine.getID());

				stmt.execute();
				return -1;
			} else {
				// update amount of inv line
				String sqlStatement = "UPDATE INVOICELINE SET INVOICELINE.SYSTEMUSER_ID = ?,  INVOICELINE.TIMESTAMP = ?, INVOICELINE.AMOUNT = ?  "
						+ "WHERE INVOICELINE.INVOICELINE_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, trans.getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setDouble(3, amount);
				stmt.setLong(4, taxInvoiceLine.getID());
				stmt.execute();

				// The statement is closed before it is reused, because the finally block only
				// closes the last statement.
				DbUtils.close(stmt);

				// update overamount of invoice line various
				sqlStatement = "UPDATE INVOICELINEVARIOUS SET INVOICELINEVARIOUS.SYSTEMUSER_ID = ?,  INVOICELINEVARIOUS.TIMESTAMP = ?, INVOICELINEVARIOUS.OVERAMOUNT = ?  "
						+ "WHERE INVOICELINEVARIOUS.INVOICELINE_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, trans.getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setDouble(3, overAmount);
				stmt.setLong(4, taxInvoiceLine.getID());
				stmt.execute();

			}
			return taxInvoiceLine.getID();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On error the line id is still returned, so success cannot be detected from the
			// return value.
			return taxInvoiceLine.getID();
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	@Override
	public long updateAmountForStatesTaxInvoiceLine(final Transaction trans, final InvoiceLineVarious taxInvoiceLine, final double tmpOverAmountForStates)
			throws ServerArchipelException {
		return updateAmountForStatesTaxInvoiceLine(trans, taxInvoiceLine, tmpOverAmountForStates, 0);
	}

	@Override
	public long updateAmountForStatesTaxInvoiceLine(final Transaction trans, final InvoiceLineVarious taxInvoiceLine, final double overAmountForStatesParam,
			final int roundTotalAmntInvoice) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		double overAmountForStates = overAmountForStatesParam;

		try {
			int decimals = taxInvoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();

			// rounding mode 3 rounds the result to whole units
			overAmountForStates = (roundTotalAmntInvoice == 3) ? ABSUtil.round(overAmountForStates, 0) : ABSUtil.round(
					overAmountForStates, decimals);

			if (overAmountForStates == 0.0) {
				final String sqlStatement = "DELETE INVOICELINE WHERE INVOICELINE.INVOICELINE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, taxInvoiceLine.getID());
				stmt.execute();
				return -1;
			} else {

				String sqlStatement = "UPDATE INVOICELINE SET INVOICELINE.SYSTEMUSER_ID = ?,  INVOICELINE.TIMESTAMP = ?, INVOICELINE.AMOUNT = ?  "
						+ "WHERE INVOICELINE.INVOICELINE_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, trans.getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));

				// The stored line amount is the rounded base times the percentage, rounded again.
				// For example, a base of 100.004 at 2 decimals becomes 100.00, and at 6% gives
				// 6.00. OVERAMOUNT stores the rounded base.
				stmt.setDouble(3, (roundTotalAmntInvoice == 3) ? ABSUtil.round(
						(overAmountForStates * taxInvoiceLine.getPercentage() / 100), 0) : ABSUtil.round(
						(overAmountForStates * taxInvoiceLine.getPercentage() / 100), decimals));

				stmt.setLong(4, taxInvoiceLine.getID());

				stmt.execute();

				DbUtils.close(stmt);

				// update overamount of invoice line various
				sqlStatement = "UPDATE INVOICELINEVARIOUS SET INVOICELINEVARIOUS.SYSTEMUSER_ID = ?,  INVOICELINEVARIOUS.TIMESTAMP = ?, INVOICELINEVARIOUS.OVERAMOUNT = ?  "
						+ "WHERE INVOICELINEVARIOUS.INVOICELINE_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, trans.getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setDouble(3, overAmountForStates);
				stmt.setLong(4, taxInvoiceLine.getID());
				stmt.execute();
			}
			return taxInvoiceLine.getID();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return taxInvoiceLine.getID();
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	@Override
	public ArrayList processPossibleLossInvoiceLine(final Transaction trans, final long customerID, final Date invoiceDate, final int garmentInsurance,
			final int weeksWarnLossCharge, final boolean processLossInSettlement) throws ServerArchipelException {
		ArrayList wiLines = null;
		// Only garmentInsurance modes 2 and 3 are processed; every other mode returns null. The
		// inventories to invoice are selected from the date weeksWarnLossCharge weeks before
		// invoiceDate, e.g. 2 weeks gives invoiceDate minus 14 days.
		if (garmentInsurance == 2 || garmentInsurance == 3) {
			ArrayList wiList = pdWearerInventory.getOldWearerInvOrWithReplacedItemsToInvoice(trans, customerID,
					ABSUtil.getDatePlusDays(invoiceDate, (-1) * weeksWarnLossCharge * 7), weeksWarnLossCharge, true);
			// An empty or null list returns null, even when processLossInSettlement is true.
			if (wiList == null || wiList.size() < 1) {
				return wiLines;
			}

			// The result list is built only in settlement mode; in any other case the method
			// returns null after the updates.
			if (processLossInSettlement) {
				wiLines = new ArrayList(wiList.size());
			}
			Iterator it = wiList.iterator();
			while (it.hasNext()) {
				WearerInventory wi = (WearerInventory) it.next();
				// set the returned quantity to the circulating inventory (column type 4: integer)
				updateColumn(trans, "WEARERINVENTORY", "RETURNEDQTY", wi.getID(), Integer.valueOf(wi.getCircInventory()), 4);
				if (processLossInSettlement) {
					wiLines.add(wi);
				}
			}

		}
		return wiLines;
	}

	// for processLossInSettlement mode values are:
	// 0- PROCESS_LOSS_BEFORE_SETTLEMENT
	// 1- PROCESS_LOSS_FULL_DISCHARGE
	// 2- PROCESS_LOSS_DISCHARGE_UP_TO_FULL_LOSS_CHARGE
	// if processLossInSettlement > 0 (or within the weeks loss charge period) the returned
	// collection contains the ids of the processed wearer inventories
	@Override
	public ArrayList processLossInvoiceLine(final Transaction trans, final long customerID, final long productID, final long sizeID, final long finMethID,
			final long wearerEmploymentID, final Date invoiceDate, final double billedQty, final long subType, final int relatedProduct,
			final String referenceNumber, final int processLossInSettlement, final boolean weeksLossChargePeriod, final boolean isManualInvoice,
			final long invoiceLineID) throws ServerArchipelException {

		ArrayList wiLines = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int rows = 0;
		int processLossManualInvoice = 0;
		try {
			// A missing or unreadable setting is logged only and treated as 0, which means the
			// product list is always adjusted.
			processLossManualInvoice = AppServer.getIntSettingValue("PROCESSLOSSMANUALINVOICE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			processLossManualInvoice = 0;
		}
		try {
			// The product list is adjusted only for plain lines (subType 0, relatedProduct 0).
			// With PROCESSLOSSMANUALINVOICE = 1, a manual invoice is included only when its line
			// has been credited; any other setting value skips this block.
			if (subType == 0L
					&& relatedProduct == 0
					&& (processLossManualInvoice == 0 || (processLossManualInvoice == 1 && (!isManualInvoice || (isManualInvoice && isInvoiceLineCredited(trans,
							invoiceLineID)))))) {
				// Adds billedQty to quantityreturned only on the row with the greatest
				// dateinactive for this customer/product/size/finishing method, and only if that
				// date lies before invoiceDate; if the latest row is not yet inactive at
				// invoiceDate, no row is changed.
				stmt = con.prepareStatement("update productlistpercustomer " + "\tset quantityreturned = quantityreturned + ?, "
						+ "systemuser_id = ?, " + "timestamp = ? " + "\twhere customer_id = ? and "
						+ "       product_id = ? and " + "       sizedefinition_id = ? and "
						+ "       finishingmethod_id = ? and " + "\t\t\t\tdateinactive < ? and "
						+ "       dateinactive = (select max(dateinactive) "
						+ "                       from productlistpercustomer "
						+ "                       where customer_id = ? and "
						+ "                             product_id = ? and "
						+ "                             sizedefinition_id = ? and "
						+ "                             finishingmethod_id = ?) ");

				stmt.setDouble(1, billedQty);
				stmt.setLong(2, trans.getSysUserID());
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(4, customerID);
				stmt.setLong(5, productID);
				stmt.setLong(6, sizeID);
				stmt.setLong(7, finMethID);
				stmt.setDate(8, invoiceDate);
				stmt.setLong(9, customerID);
				stmt.setLong(10, productID);
				stmt.setLong(11, sizeID);
				stmt.setLong(12, finMethID);

				rows = stmt.executeUpdate();
				stmt.close();

				// Clamp pass: the increment above can push quantityreturned below zero when
				// billedQty is negative, so any negative value on the latest inactive row before
				// the invoice date is reset to 0.
				stmt = con.prepareStatement("update productlistpercustomer " + "\tset quantityreturned = 0 "
						+ "\twhere customer_id = ? and " + "       product_id = ? and "
						+ "       sizedefinition_id = ? and " + "       finishingmethod_id = ? and "
						+ "       quantityreturned < 0 and " + "\t\t\t\tdateinactive < ? and "
						+ "       dateinactive = (select max(dateinactive) "
						+ "                       from productlistpercustomer "
						+ "                       where customer_id = ? and "
						+ "                             product_id = ? and "
						+ "                             sizedefinition_id = ? and "
						+ "                             finishingmethod_id = ?) ");
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
				stmt.setLong(3, sizeID);
				stmt.setLong(4, finMethID);
				stmt.setDate(5, invoiceDate);
				stmt.setLong(6, customerID);
				stmt.setLong(7, productID);
				stmt.setLong(8, sizeID);
				stmt.setLong(9, finMethID);

				rows = stmt.executeUpdate();
				stmt.close();
			}

			if ((subType == 33L
					|| subType == 36L
					|| subType == 35L
					|| subType == 34L
					|| subType == 39L || subType == 1L)
					&& relatedProduct == 0) {

				// Update Circulation in Wearerinventory
				stmt = con.prepareStatement(new StringBuilder().append("update wearerinventory  ").append("\tset returnedqty = returnedqty + ")
						.append(processLossInSettlement == 2 && subType != 36L
								&& subType != 39L ? " CIRCINVENTORY " : " ? ")
						.append(", systemuser_id = ?, timestamp = ? ")
						.append(subType != 36L ? " " : "")
						.append("  where exists (select 1\n").append("          from uniqueitemfixedinfo, uniqueitemnonpool unp\n")
						.append("         where uniqueitemfixedinfo.losschargeinvoiceline_id = ?\n")
						.append("         and uniqueitemfixedinfo.uniqueitem_id = unp.uniqueitem_id\n")
						.append("         and unp.wearerinventory_id = wearerinventory.wearerinventory_id\n")
						.append("        union\n").append("        select 1\n").append("          from nonuniqueitem non\n")
						.append("         where non.losschargeinvoiceline_id = ?\n")
						.append("         and non.wearerinventory_id = wearerinventory.wearerinventory_id ) ").toString());

				int i = 1;

				// Binding for the returnedqty increment: mode 0 adds billedQty, mode 1 adds 0. In
				// mode 2 a value is bound only for subTypes 36 and 39; for the other subTypes the
				// SQL uses CIRCINVENTORY and i stays at 1.
				if (processLossInSettlement == 0) {
					stmt.setDouble(i++, billedQty);
				} else if (processLossInSettlement == 1) {
					stmt.setDouble(i++, 0.0);
				} else {
					if (subType == 36L
							|| subType == 39L) {

						// process of all loss record for this garment is equal to a full discharge
						// (overwriting processLossInSettlement == 2)

						stmt.setDouble(i++, 0.0);
					}
				}

				// Either the user id or the increment is the first bound parameter, depending on
				// the branch above. Both losschargeinvoiceline_id placeholders (unique-item and
				// non-unique-item parts of the UNION) get the same invoiceLineID.
				stmt.setLong(i++, trans.getSysUserID());
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(i++, invoiceLineID);
				stmt.setLong(i++, invoiceLineID);
				rows = stmt.executeUpdate();
				stmt.close();

				i = 1;
				// update UIF
				if (weeksLossChargePeriod
						&& (subType != 36L && subType != 39L)) {

					// Records invoiceDate as the loss charge date on the unique items charged by
					// this invoice line; this runs only inside the weeks loss charge period and
					// never for subTypes 36 and 39.
					String updateUIF = "update uniqueitemfixedinfo\nset systemuser_id = ?, "
							+ "timestamp = ? , losschargedate = ?  where uniqueitemfixedinfo.losschargeinvoiceline_id = ?";

					stmt = con.prepareStatement(updateUIF);

					stmt.setLong(i++, trans.getSysUserID());
					stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
					stmt.setDate(i++, invoiceDate);
					stmt.setLong(i++, invoiceLineID);
					rows = stmt.executeUpdate();
					stmt.close();
				}

				// update if discharge should not be larger than circulation
				stmt = con
						.prepareStatement("update wearerinventory  "
								+ "\tset returnedqty = circinventory "
								+ "\twhere returnedqty > circinventory and   exists (select 1\n          from uniqueitemfixedinfo, uniqueitemnonpool unp\n         where uniqueitemfixedinfo.losschargeinvoiceline_id = ?\n         and uniqueitemfixedinfo.uniqueitem_id = unp.uniqueitem_id\n         and unp.wearerinventory_id = wearerinventory.wearerinventory_id\n        union\n        select 1\n          from nonuniqueitem non\n         where non.losschargeinvoiceline_id = ?\n         and non.wearerinventory_id = wearerinventory.wearerinventory_id) ");

				i = 1;
				stmt.setLong(i++, invoiceLineID);
				stmt.setLong(i++, invoiceLineID);

				rows = stmt.executeUpdate();
				stmt.close();

				// update if discharge should not be < 0
				stmt = con
						.prepareStatement("update wearerinventory  " + "\tset returnedqty = 0 "
								+ "\twhere returnedqty < 0 and   exists (select 1\n          from uniqueitemfixedinfo, uniqueitemnonpool unp\n         where uniqueitemfixedinfo.losschargeinvoiceline_id = ?\n         and uniqueitemfixedinfo.uniqueitem_id = unp.uniqueitem_id\n         and unp.wearerinventory_id = wearerinventory.wearerinventory_id\n        union\n        select 1\n          from nonuniqueitem non\n         where non.losschargeinvoiceline_id = ?\n         and non.wearerinventory_id = wearerinventory.wearerinventory_id)");

				i = 1;
				stmt.setLong(i++, invoiceLineID);
				stmt.setLong(i++, invoiceLineID);

				rows = stmt.executeUpdate();
				stmt.close();

				// collect the wearer inventories of the wearer for this product and size
				if (processLossInSettlement > 0
						|| (weeksLossChargePeriod
								&& (subType != 36L && subType != 39L))) {
					stmt = con
							.prepareStatement("select wi.wearerinventory_id "
									+ "\tfrom weareremployment we, wearerinventory wi "
									+ "\twhere we.weareremployment_id = wi.weareremployment_id and "
									+ "\twe.weareremployment_id = ? and "
									+ "\twi.product_id = ? and "
									+ "\twi.sizedefinition_id = ? ");
					stmt.setLong(1, wearerEmploymentID);
					stmt.setLong(2, productID);
					stmt.setLong(3, sizeID);

					rs = stmt.executeQuery();

					wiLines = new ArrayList();
					while (rs.next()) {
						wiLines.add(Long.valueOf(rs.getLong(1)));
					}
				}
			}

			// only unrelated products (relatedProduct == 2) are updated directly here
			if (relatedProduct == 2) {
				pdUnrelatedLoan.processUnrelatedLoan(trans, customerID, productID, sizeID, billedQty, referenceNumber, "billedforlossqty", true);
			}

		}

		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// If an exception is handled, the updates already run on the caller's transaction
		// connection are not rolled back here.
		return wiLines;
	}

	@Override
	public void updateTurnoverGroupForInvoiceLine(final Transaction trans, final InvoiceLine invoiceline, final ArrayList taxes, final boolean isTaxDefinitionUS,
			final TurnoverGroup[] turnoverGroups, final Customer customer, final Currency currency, final boolean turnoverGroupObligated,
			final boolean getTurnoverGroupOnCustomerLevel) throws ServerArchipelException {

		updateTurnoverGroupForInvoiceLine(trans, invoiceline, taxes, isTaxDefinitionUS, turnoverGroups, customer, currency, turnoverGroupObligated,
				getTurnoverGroupOnCustomerLevel, true);
	}

	@Override
	public void updateTurnoverGroupForInvoiceLine(final Transaction trans, final InvoiceLine invoiceline, final ArrayList taxes, final boolean isTaxDefinitionUS,
			final TurnoverGroup[] turnoverGroups, final Customer customer, final Currency currency, final boolean turnoverGroupObligated,
			final boolean getTurnoverGroupOnCustomerLevel, final boolean updateInvoiceLine) throws ServerArchipelException {

		updateTurnoverGroupForInvoiceLine(trans, invoiceline, taxes, isTaxDefinitionUS, turnoverGroups, customer, currency, turnoverGroupObligated,
				getTurnoverGroupOnCustomerLevel, updateInvoiceLine, null);
	}

	@Override
	public void updateTurnoverGroupForInvoiceLine(final Transaction trans, final InvoiceLine invoiceline, final ArrayList taxes, final boolean isTaxDefinitionUS,
			final TurnoverGroup[] turnoverGroups, final Customer customer, final Currency currency, final boolean turnoverGroupObligated,
			final boolean getTurnoverGroupOnCustomerLevel, final boolean updateInvoiceLine, final ArrayList taxAuthoritiesUS) throws ServerArchipelException {
		updateTurnoverGroupForInvoiceLine(trans, invoiceline, taxes, isTaxDefinitionUS, turnoverGroups, customer, currency, turnoverGroupObligated,
				getTurnoverGroupOnCustomerLevel, updateInvoiceLine, taxAuthoritiesUS, null);
	}

}
