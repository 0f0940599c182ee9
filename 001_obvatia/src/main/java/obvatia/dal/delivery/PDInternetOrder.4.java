package obvatia.dal.delivery;

import obvatia.bl.AmountPerDay;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInternetOrder extends PersistenceDelegate<InternetOrder>
		implements IPDInternetOrder {

	private IPDDistributionPoint pdDistributionPoint;
	private IPDDepartment pdDepartment;
	private IPDCustomer pdCustomer;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, InternetOrder po) throws Exception {

		ResultSet rs = null;

		try {

			InternetOrder internetorder = po;
			int i = 1;
			stmt.setLong(i++, internetorder.getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				// column index continues after the bound parameter index
				internetorder.setDate(rs.getDate(i++));
				internetorder.setStatus(rs.getInt(i++));
				internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
				internetorder.setSystemUserID(rs.getLong(i++));
				internetorder.setTimestamp(rs.getTimestamp(i++));
				long id = rs.getLong(i++);

				// A null web user column is read by getLong as 0, so wasNull is the only way to
				// tell "no web user" from id 0.
				if (rs.wasNull()) {
					internetorder.setWebUser(null);
				} else {
					internetorder.setWebUser(new WEBUser(id));
				}
			} else {
				// Zero rows means the order id does not exist; callers see it as the NO_DATA_FOUND
				// code rather than an empty order.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

		} finally {
			DbUtils.close(rs);
		}

	}

	/*
	 * Loads readable reference details (supplement to codes/id's) for internet
	 * order lines
	 */
	public void loadInternetOrderLineReferenceDetails(Transaction trans, InternetOrder internetorder)
			throws ServerArchipelException {

		// A null order or an order without loaded lines is a no-op.
		ArrayList lines = internetorder == null ? null : internetorder.getInternetOrderLines();

		if (lines == null) {
			return;
		}

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = new StringBuilder()
			.append("SELECT dv.reference \n").append("       , ")
			.append(getCFsDescriptionSubSelect("iol.PRODUCT_LINK_ID", "PRODUCT"))
			.append(" \n")
			.append("       , ")
			.append(getCFsDescriptionSubSelect("iol.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION"))
			.append(" \n")
			.append("       , ").append(getCFsDescriptionSubSelect("iol.FINISHINGMETHOD_ID", "FINISHINGMETHOD"))
			.append(" \n")
			.append(
					"FROM internetorderline iol left outer join deliveryvariations dv on dv.deliveryvariations_id = iol.deliveryvariations_id \n")
			.append("WHERE iol.internetorderline_id = ? ")
			.toString();

			stmt = con.prepareStatement(sqlStatement);
			InternetOrderLine iol = null;

			Language language = getSession().getCurrentLanguage();
			Iterator it = lines.iterator();

			while (it.hasNext()) {

				iol = (InternetOrderLine) it.next();

				// Parameters 1 to 3 feed the three description sub-selects in product, size,
				// finishing order; parameter 4 is the line id.
				stmt.setLong(1, language.getID());
				stmt.setLong(2, language.getID());
				stmt.setLong(3, language.getID());
				stmt.setLong(4, iol.getID());

				// The statement is reused for every line, so the previous result set is replaced
				// on each pass and only the last one is closed in finally.
				rs = stmt.executeQuery();

				// A line with no matching row keeps its existing reference and descriptions.
				if (rs.next()) {
					iol.getProduct().setABCCode(rs.getString(1));
					iol.getProduct().addDescription(new DescriptionObject('X', language, rs.getString(2)));
					iol.getSizeDefinition().addDescription(
							new DescriptionObject('X', language, rs.getString(3)));
					iol.getFinishingMethod().addDescription(
							new DescriptionObject('X', language, rs.getString(4)));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	@Override
	public void loadDetails(Transaction trans, InternetOrder po) throws ServerArchipelException {

		InternetOrder internetorder = po;

		// Distribution point must be loaded first because its department, and then the
		// department's customer, are read from it in the next steps.
		pdDistributionPoint.loadInfo(trans, internetorder.getDistributionPoint());
		pdDepartment.loadInfo(trans, internetorder.getDistributionPoint().getDepartment());
		pdCustomer.loadInfo(trans, internetorder.getDistributionPoint().getDepartment().getCustomer());

		// Details load all lines, including blank ones, both count and order types, with standard
		// quantities but no totals.
		internetorder.setInternetOrderLines(getLines(trans, internetorder, true, true, true, true));

	}

	private ArrayList getLines(Transaction trans, InternetOrder internetorder, boolean blank, boolean count,
			boolean order, boolean calculateStdAmount) throws ServerArchipelException {

		return getLines(trans, internetorder, blank, count, order, calculateStdAmount, false);

	}

	private ArrayList getLines(Transaction trans, InternetOrder internetorder, boolean blank, boolean count,
			boolean order, boolean calculateStdAmount, boolean calculateTotals) throws ServerArchipelException {

		return getLines(trans, internetorder, blank, count, order, calculateStdAmount, calculateTotals, null);

	}

	private ArrayList getLines(Transaction trans, InternetOrder internetorder, boolean blank, boolean count,
			boolean order, boolean calculateStdAmount, boolean calculateTotals, String typeOfMerchendise) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// This flag is computed from the company short name but is not read later in this method.
		final boolean isFromSmg = CustomerCode.SMG.getCode().equalsIgnoreCase(
				AppServer.getInstance().getCompanyShortName());

		try {

			String sqlStatement = new StringBuilder()
			.append("select IOLINE.INTERNETORDERLINE_ID, IOLINE.PRODUCT_LINK_ID, IOLINE.PRODUCTCODE, IOLINE.PRODUCTDESCRIPTION, IOLINE.SIZEDEFINITION_LINK_ID, S.CODE, ")
			.append(getCFsDescriptionSubSelect("IOLINE.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")).append(", ")
			.append("IOLINE.FINISHINGMETHOD_ID, F.CODE, ")
			.append(getCFsDescriptionSubSelect("IOLINE.FINISHINGMETHOD_ID", "FINISHINGMETHOD")).append(", ")
			.append("IOLINE.TYPE, IOLINE.QUANTITY, IOLINE.FIXEDAMOUNT, ")
			.append("IOLINE.DELIVERYVARIATIONS_ID, ")
			.append(blank
					?
							" null, 0, "
					:
								" (select s.code from   deliveryvariations dv, packingnote pn, status s where  dv.packingnote_id = pn.packingnote_id and    pn.status_id = s.status_id and    dv.deliveryvariations_id = ioline.deliveryvariations_id) code,"
								+ " (select pn.notenumber from   deliveryvariations dv, packingnote pn where  dv.packingnote_id = pn.packingnote_id and    dv.deliveryvariations_id = ioline.deliveryvariations_id) notenumber, ")
			.append("IOLINE.SYSTEMUSER_ID, IOLINE.TIMESTAMP, P.OCCUPANCYRELATED, ")
			.append("IOLINE.NORMSTOCKAMOUNT, IOLINE.STANDARDDELIVERYAMOUNT ")
			.append("from  SIZEDEFINITION S, FINISHINGMETHOD F, PRODUCT P, ")
			.append("INTERNETORDERLINE IOLINE ")
			.append("where IOLINE.INTERNETORDER_ID = ? and ")
			.append("IOLINE.SIZEDEFINITION_LINK_ID = S.SIZEDEFINITION_ID and ")
			.append("IOLINE.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID and ")
			.append("IOLINE.PRODUCT_LINK_ID = P.PRODUCT_ID ")
			.toString();

			// Without blank, lines with no quantity are left out of the result.
			if (!blank) {
				sqlStatement += "and IOLINE.QUANTITY is not null ";
			}

			// Type 1 lines are count lines and type 2 order lines; each flag set to false filters
			// that type out.
			if (!count) {
				sqlStatement = new StringBuilder().append(sqlStatement).append("and IOLINE.TYPE != ")
				.append(1).append(" ")
				.toString();
			}

			if (!order)
				sqlStatement = new StringBuilder().append(sqlStatement).append("and IOLINE.TYPE != ")
				.append(2).append(" ")
				.toString();

			// The value is placed into the SQL text as is, so it must already be a valid
			// comma-separated list for the in clause.
			if(typeOfMerchendise != null)
				sqlStatement += "and P.TYPEOFMERCHANDISE in (  " + typeOfMerchendise + ") ";

			// Ordering by line id keeps the returned list in a stable order.
			sqlStatement += " order by IOLINE.INTERNETORDERLINE_ID ";

			// Parameters 1 and 2 are the language ids taken by the two description sub-selects,
			// which come before the order id in the text; inserting another sub-select or
			// placeholder before the where clause changes these positions.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, internetorder.getID());
			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint; the list grows as rows are added.
			ArrayList al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {

				InternetOrderLine ioLine = new InternetOrderLine(rs.getLong(1));
				ioLine.setProduct(new Product(rs.getLong(2)));
				ioLine.getProduct().setCode(rs.getString(3));

				ioLine.getProduct().addDescription(new DescriptionObject('X', null, rs.getString(4)));

				ioLine.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
				ioLine.getSizeDefinition().setCode(rs.getString(6));
				ioLine.getSizeDefinition().addDescription(
						new DescriptionObject('X', 
								getSession().getCurrentLanguage(), rs.getString(7)));
				ioLine.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
				ioLine.getFinishingMethod().setCode(rs.getString(9));
				ioLine.getFinishingMethod().addDescription(
						new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(10)));
				ioLine.setType(rs.getInt(11));
				int qty = rs.getInt(12);

				// A null quantity marks a blank line with status -1; the quantity is still set to
				// 0 because getInt returns 0 for null.
				if (rs.wasNull()) {
					ioLine.setStatus(-1);
				}

				ioLine.setQuantity(qty);
				// Throws if the fixed amount column is null, since equals is called on the
				// returned string.
				ioLine.setFixedAmount(rs.getString(13).equals("Y"));

				long delVarsID = rs.getLong(14);

				if (rs.wasNull()) {

					// Status -1 from a null quantity is kept; otherwise a line without a delivery
					// variation gets status 0 and the marker id -999.
					if (ioLine.getStatus() != -1) {
						ioLine.setStatus(0);
					}
					ioLine.setDeliveryVariationID(-999L);
				} else {

					String statusCode = rs.getString(15);

					// With blank set the query selects a literal null here, so every line that has
					// a delivery variation then gets status 1 and no note number.
					if (rs.wasNull()) {
						ioLine.setStatus(1);
					} else {
						// Packing note status code "30" maps to line status 3, any other code to
						// 2.
						if ("30".equals(statusCode)) {
							ioLine.setStatus(3);
						} else {
							ioLine.setStatus(2);
						}
						ioLine.setNoteNumber(rs.getLong(16));
					}
					ioLine.setDeliveryVariationID(delVarsID);
				}

				ioLine.setSystemUserID(rs.getLong(17));
				ioLine.setTimestamp(rs.getTimestamp(18));
				ioLine.getProduct().setOccupancyRelated(rs.getString(19).equals("Y"));

				// Norm stock and standard delivery amounts stay null when the column is null
				// instead of becoming 0.
				int amt = rs.getInt(20);
				if (rs.wasNull()) {
					ioLine.setNormStockAmount(null);
				} else {
					ioLine.setNormStockAmount(amt);
				}

				amt = rs.getInt(21);
				if (rs.wasNull()) {
					ioLine.setStandardDeliveryAmount(null);
				} else {
					ioLine.setStandardDeliveryAmount(amt);
				}

				if (calculateStdAmount) {

					ioLine.setStdQuantity(getInternetOrderLineStandardQty(trans, internetorder, ioLine));
					// Count sequence is reset to 0 and only replaced when a product list entry
					// exists for this distribution point, product, size and finishing method.
					ioLine.setCountSequence((short) 0);

					ProductListPerDistributionPoint plpd = null;

					long plpdID = pdProductListPerDistributionPoint.getPLPDPID(trans,
							internetorder.getDistributionPoint().getID(), ioLine.getProduct().getID(),
							ioLine.getSizeDefinition().getID(), ioLine.getFinishingMethod().getID());

					if (plpdID > 0) {
						plpd = new ProductListPerDistributionPoint(plpdID);
						pdProductListPerDistributionPoint.loadInfo(trans, plpd);

						ioLine.setCountSequence(plpd.getCountSequence());
					}

					if (calculateTotals) {
						/*
	                	 Bereken de norm voorraad
	                	 Bij een telling: bepaal de norm voorraad door de actuele datum te vergelijken
	                	 met de ingelezen voorraad
	                	 Bij bestellingen eventuele afwijking van de faste norm door de standaard aantallen
	                	 te verwerken
						 */

						if (ioLine.getType() == 1) {

							// For a count line the norm stock level comes from the product list
							// amount whose day number matches the order date's day; without a
							// product list entry or matching day it is not set.
							if (plpd != null) {
								int dayID = ABSUtil.getABSDayOfWeek(internetorder.getDate());
								ArrayList stockLevels = plpd.getAllAmounts();
								AmountPerDay nsa;
								if (stockLevels != null && stockLevels.size() > 0) {
									Iterator it = stockLevels.iterator();

									while (it.hasNext()) {
										nsa = (AmountPerDay) it.next();
										if (nsa.getDayNumber() == dayID) {
											ioLine.setNormStockLevel(nsa.getAmount());
										}
									}
								}
							}
						} else {
							// Order
							if (ioLine.isFixedAmount()) {
								// Alleen het vaste aantal meegeven als vaste norm
								ioLine.setNormStockLevel(ioLine.getQuantity());
							} else {
								// Variabele aantal met standaard aantal
								ioLine.setNormStockLevel(ioLine.getQuantity() + ioLine.getStdQuantity());
							}
						}
					}
				}

				al.add(ioLine);
			}

			return al;

		} catch (SQLException | ServerArchipelException e) {
			// After the handler the method returns null, so callers of getLines must allow a null
			// list.
			ExceptionHandlerServer.handle(e);
			return null;

		} finally {
			DbUtils.close(rs, stmt);
		}

	}

}
