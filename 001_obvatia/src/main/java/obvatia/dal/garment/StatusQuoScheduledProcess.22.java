package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.SQCostsPBA;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/**
 * This class provides the actions to execute in the <b>StatusQuo</b> scheduled process.
 * For all the functional documentation about the status quo process, see the StatusQuoHeader class documentation.
 */
public class StatusQuoScheduledProcess extends MethodObject {
	/** Resource bundle for the log messages. */
	ABSResourceBundle res = null;

	/**	This interface contains the method declarations to access the SQCostsPBA data. */
	private IPDSQCostsPBA pdSQCostsPBA;
	
	private String dbo = "";
	private boolean checkInvoicedBU = true;

	/**
	 * This method executes the load of SQCostsPBA objects with purchase costs.
	 *
	 * @param trans The transaction that contains this DDBB link.
	 * @param sqHeader The StatusQuo header with period, bu, etc. and to link the SQCostsPBA objects to.
	 * @param sizeStarID The size ID for the 'Rest' size.
	 * @param logOk Application thread log for creation of OK.
	 * @param logFailed Application thread log for creation of failed.
	 * @throws ServerArchipelException If any RDBMS error or other programming error in application occurs.
	 */
	private void createSQCostsPBAPurchase(Transaction trans, StatusQuoHeader sqHeader, long sizeStarID,
										  ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed)
			throws ServerArchipelException {

		Connection conn = trans.getConnection();
		PreparedStatement stmt = null, stmtUpd = null;
		ResultSet rs = null;

		Customer customer = new Customer();
		Product product = new Product();
		SizeDefinition size = new SizeDefinition();
		FinishingMethod finMeth = new FinishingMethod();
		// A single SQCostsPBA and single customer, product, size and finishing method are reused
		// for every row; fillDefaultValues resets sq, and each row overwrites the IDs, so no row's
		// values may be kept past its iteration.
		SQCostsPBA sq = new SQCostsPBA();		// Only one object.
		boolean existsCostPriceListsPerPlant = false;

		// Every branch selects sales or deliveries between the first day of the status quo week
		// and the status quo date itself, so one run covers a single week to date.
		Date startDayOfWeek = ABSUtil.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate());
		// The same update type prepares and runs the update, so both must agree on which columns
		// are written.
		int updateType = 2;

		try {
            stmtUpd = prepareUpdateSQCostsPBA(conn, updateType);

			// Four branches are combined with union all: sales with a finishing method, sales
			// whose unique item has none, sales with no unique item, and invoiced packing note
			// deliveries. Column order must be the same in all four because rows are read by
			// position; ordering by columns 7-10 sorts by customer number, product, size and
			// finishing method code.
			String sqlStatement = "select g.customer_link_id, g.product_link_id, g.sizedefinition_link_id, ui.finishingmethod_id, " +
				"\n\t\t\t\tsum(g.quantity), " + dbo + "f_purchaseprice(p.supplier_id, g.product_link_id, g.sizedefinition_link_id, ?), " +
				"\n" +
				"\t\t\t\tc.customernumber, p.code, s.code, f.code, f.pricefactor " + "\n" +
				"\tfrom garmentsaleshistory g, customer_link c, product p, sizedefinition s, uniqueitem ui, finishingmethod f " +
				"\n" +
				"\twhere g.customer_link_id = c.customer_link_id and " + "\n" +
				"\t\t\t\tg.product_link_id = p.product_id and " + "\n" +
				"\t\t\t\tg.sizedefinition_link_id = s.sizedefinition_id and " + "\n" +
				"\t\t\t\tg.uniqueitem_link_id = ui.uniqueitem_id and " + "\n" +
				"\t\t\t\tui.finishingmethod_id = f.finishingmethod_id and " + "\n" +
				"\t\t\t\tg.processbusinessunit_id = ? and " + "\n" +
				(checkInvoicedBU ? " g.invoicebusinessunit_id = ? and " : "")
																							+ "\n" +
				"\t\t\t\tg.salesdate between ? and ? " + "\n" +
				"\tgroup by g.customer_link_id, g.product_link_id, g.sizedefinition_link_id, ui.finishingmethod_id,  " + "\n" +
				"\t\t\t\t\t\tp.supplier_id, c.customernumber, p.code, s.code, f.code, f.pricefactor " + "\n" +
				"union all " + "\n" +
				"select g.customer_link_id, g.product_link_id, g.sizedefinition_link_id, -1,  " + "\n" +
				"\t\t\t\tsum(g.quantity), " + dbo + "f_purchaseprice(p.supplier_id, g.product_link_id, g.sizedefinition_link_id, ?), " +
				"\n" +
				"\t\t\t\tc.customernumber, p.code, s.code, " + dbo + "getminfinishingmethod(g.product_link_id), 1 " + "\n" +
				"\tfrom garmentsaleshistory g, customer_link c, product p, sizedefinition s, uniqueitem ui " + "\n" +
				"\twhere g.customer_link_id = c.customer_link_id and " + "\n" +
				"\t\t\t\tg.product_link_id = p.product_id and " + "\n" +
				"\t\t\t\tg.sizedefinition_link_id = s.sizedefinition_id and " + "\n" +
				"\t\t\t\tg.uniqueitem_link_id = ui.uniqueitem_id and " + "\n" +
				"\t\t\t\tnvl(ui.finishingmethod_id, 0) = 0 and " + "\n" +
				"\t\t\t\tg.processbusinessunit_id = ? and " + "\n" +
				(checkInvoicedBU ? "  g.invoicebusinessunit_id = ? and " : "")
																							+ "\n" +
				"\t\t\t\tg.salesdate between ? and ? " + "\n" +
				"\tgroup by g.customer_link_id, g.product_link_id, g.sizedefinition_link_id,  " + "\n" +
				"\t\t\t\t\t\tp.supplier_id, c.customernumber, p.code, s.code " + "\n" +
				"union all " + "\n" +
				"select g.customer_link_id, g.product_link_id, g.sizedefinition_link_id, -1, " + "\n" +
				"\t\t\t\tsum(g.quantity), " + dbo + "f_purchaseprice(p.supplier_id, g.product_link_id, g.sizedefinition_link_id, ?), " +
				"\n" +
				"\t\t\t\tc.customernumber, p.code, s.code, " + dbo + "getminfinishingmethod(g.product_link_id), 1 " + "\n" +
				"\tfrom garmentsaleshistory g, customer_link c, product p, sizedefinition s " + "\n" +
				"\twhere g.customer_link_id = c.customer_link_id and " + "\n" +
				"\t\t\t\tg.product_link_id = p.product_id and " + "\n" +
				"\t\t\t\tg.sizedefinition_link_id = s.sizedefinition_id and " + "\n" +
				"\t\t\t\tnvl(g.uniqueitem_link_id, 0) = 0 and " + "\n" +
				"\t\t\t\tg.processbusinessunit_id = ? and " + "\n" +
				(checkInvoicedBU ? "\tg.invoicebusinessunit_id = ? and " : "")
																							+ "\n" +
				"\t\t\t\tg.salesdate between ? and ? " + "\n" +
				"\tgroup by g.customer_link_id, g.product_link_id, g.sizedefinition_link_id,  " + "\n" +
				"\t\t\t\t\t\tp.supplier_id, c.customernumber, p.code, s.code " + "\n" +
				"union all " + "\n" +
				"select dep.customer_id, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, " + "\n" +
				"\t\t\t\tsum(pnl.deliveredamount),  " + "\n" +
				"\t\t\t\t" + dbo + "f_costprice(pn.processbusinessunit_id, ?, pnl.product_id,  " + "\n" +
				"\t\t\t\t\t\t\t\t\t\t\t\tpnl.sizedefinition_id, ?, pnl.finishingmethod_id, ?), " + "\n" +
				"\t\t\t\tc.customernumber, p.code, sz.code, f.code, f.pricefactor " + "\n" +
				"\tfrom packingnote pn, packingnoteline pnl, product p, sizedefinition sz, finishingmethod f,  " + "\n" +
				"\t\t\t\tdistributionpoint dip, department dep, customer c " + "\n" +
				"\twhere pn.packingnote_id = pnl.packingnote_id and " + "\n" +
				"\t\t\t\tpnl.product_id = p.product_id and " + "\n" +
				"\t\t\t\tpnl.sizedefinition_id = sz.sizedefinition_id and " + "\n" +
				"\t\t\t\tpnl.finishingmethod_id = f.finishingmethod_id and " + "\n" +
				"\t\t\t\tpn.distributionpoint_id = dip.distributionpoint_id and " + "\n" +
				"\t\t\t\tdip.department_id = dep.department_id and " + "\n" +
				"\t\t\t\tdep.customer_id = c.customer_id and " + "\n" +
				"\t\t\t\tpn.status_id = ? and " + "\n" +
				"\t\t\t\tpn.deliverydate between ? and ? and " + "\n" +
				"\t\t\t\tpn.processbusinessunit_id = ? and " + "\n" +
				(checkInvoicedBU ? "  pn.invoicebusinessunit_id = ? and " : "")
																							+ "\n" +
				"\t\t\t\tpn.invoiceStatus =  " + 2 + " and \n" + "\t\t\t\tp.typeofmerchandise = ? "
				+ "\n" +
				"\tgroup by dep.customer_id, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, " + "\n" +
				"\t\t\t\t\t\tpn.processbusinessunit_id, c.customernumber, p.code, sz.code, f.code, f.pricefactor " + "\n" +
				"\torder by 7, 8, 9, 10";

			// Placeholders are bound strictly in text order; each checkInvoicedBU clause adds one
			// placeholder per branch, so the conditional binds here must match the conditional SQL
			// fragments or every later parameter shifts.
			int i;
			stmt = conn.prepareStatement(sqlStatement);
			i = 1;
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			stmt.setDate(i++, startDayOfWeek);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			stmt.setDate(i++, startDayOfWeek);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			stmt.setDate(i++, startDayOfWeek);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			// This is the second f_costprice argument in the packing note branch, fixed at 2; the
			// ? after it takes sizeStarID and the last takes the status quo date.
			stmt.setInt(i++, 2);
			stmt.setLong(i++, sizeStarID);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			// Only packing notes with the status looked up for "PN"/"30" are counted as delivered.
			stmt.setLong(i++, AppServer.getInstance().getStatusID("PN", "30", Locale.getDefault()));
			stmt.setDate(i++, startDayOfWeek);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			// Binds p.typeofmerchandise, the last placeholder; only packing note lines of this
			// merchandise type are costed.
			stmt.setInt(i++, 3);

			rs = stmt.executeQuery();

			try {
				while (rs.next()) {
					sq.fillDefaultValues();

					i = 1;
					sq.setStatusQuoHeader(sqHeader);

					customer.setID(rs.getLong(i++)); sq.setCustomer(customer);
					product.setID(rs.getLong(i++)); sq.setProduct(product);
					size.setID(rs.getLong(i++)); sq.setSizeDefinition(size);
					finMeth.setID(rs.getLong(i++)); sq.setFinishingMethod(finMeth);

					sq.setSoldQty(rs.getLong(i++));

					double price = rs.getDouble(i++);
					// A negative purchase price is stored as zero; the raw value is kept in price
					// so the log check below can still see it.
					sq.setPurchaseCostPrice( price < 0.00d ? 0.00d : price);

					customer.setNumber(rs.getLong(i++));
					product.setCode(rs.getString(i++));
					size.setCode(rs.getString(i++));
					String fmCode = rs.getString(i++);
					int priceFactor = rs.getInt(i++);

					// Without a finishing method the code holds the code, price factor and ID of the minimal one.
					if (finMeth.getID() == -1) {
						finMeth.setCode(fmCode.substring(0, 6).trim());
						priceFactor = Integer.parseInt(fmCode.substring(6, 12).trim());
						finMeth.setID(Long.parseLong(fmCode.substring(12)));
						sq.setPriceFactor(priceFactor);
					} else {
						finMeth.setCode(fmCode);
						sq.setPriceFactor(priceFactor);
					}

					// Each row is first tried as an update; only a NO_DATA_FOUND error means the
					// row is new and is then created. Any other SQL error closes the statements
					// and propagates.
					try {
                        updateSQCostsPBA(stmtUpd, sq, updateType);
					} catch (SQLException sqle) {
						if (sqle.getErrorCode() != ExceptionHandlerServer.NO_DATA_FOUND) {
                            DbUtils.close(stmt);
                            if (stmtUpd != null) stmtUpd.close();
							throw sqle;
						}

						pdSQCostsPBA.createInfo(trans, sq);
					}

					// existsCostPriceListsPerPlant is always false here, so this logging never
					// runs.
					if (existsCostPriceListsPerPlant && price < 0.00d) {
						logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " " + product.getCode() +
								", " + res.getString("msgSQPBA_5") + " " + size.getCode() +
								", " + res.getString("msgSQPBA_6") + " " + finMeth.getCode() +
								": " + res.getString("msgSQPBA_11"), 3);
						logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " " + product.getCode() +
								", " + res.getString("msgSQPBA_5") + " " + size.getCode() +
								", " + res.getString("msgSQPBA_6") + " " + finMeth.getCode() +
								": " + res.getString("msgSQPBA_11"), 3);
					}
				}
			} catch (SQLException sqle) {
				// An exhausted result set is ignored; processing continues.
				if (sqle.getErrorCode() != ExceptionHandlerServer.EXHAUSTED_RESULTSET) throw sqle;
			}
		} catch(Exception ex) {
			// Every failure, including the rethrown SQL errors, is passed to the handler rather
			// than thrown directly.
			ExceptionHandlerServer.handle( ex );
		} finally {
			// Closing happens in finally so statements and the result set are released on every
			// path; a close failure is handled and not rethrown.
			try {
                DbUtils.close(rs, stmt);
                if (stmtUpd != null) stmtUpd.close();
			} catch(Exception ex2) {
				ExceptionHandlerServer.handle( ex2, " ", null, Locale.getDefault());
			}
		}
	}

}
