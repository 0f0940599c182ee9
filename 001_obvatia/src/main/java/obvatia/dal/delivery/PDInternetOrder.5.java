package obvatia.dal.delivery;

import obvatia.bl.AmountPerDay;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInternetOrder extends PersistenceDelegate<InternetOrder> implements IPDInternetOrder {

	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;

	private ArrayList getInternetOrderLines(Transaction trans, InternetOrder internetorder, boolean blank, boolean count, boolean order, String typeOfMerchendise, int deliveryDayDetermination) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		CallableStatement callStmt = null;
		ResultSet rs = null;

		int webWksAveradeDelivery = 0;
		try{
		// A failed read of the setting is only logged, and the value defaults to 1, which later
		// selects 2 weeks.
		webWksAveradeDelivery = AppServer.getIntSettingValue("WEBWKSAVERAGEDELIVERY");
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex,ex.getMessage());
			webWksAveradeDelivery =1;
		}

		try {
			//Returns the internetorderlines of the specified internetorder.
			//IO Line status: -1 = av type line, 0 = av counting line, 1 = counting and empty delivery (lege bon), 2 = counting and delivery, 3 = only delivery

			//Status 30 means that the internetorderline is a Tip.
			String strStatus = 	" (select s.code from   deliveryvariations dv, packingnote pn, status s where  dv.packingnote_id = pn.packingnote_id and    pn.status_id = s.status_id and    dv.deliveryvariations_id = ioline.deliveryvariations_id) code, ";

			String strNoteNumber = "(select pn.notenumber from   deliveryvariations dv, packingnote pn where  dv.packingnote_id = pn.packingnote_id and    dv.deliveryvariations_id = ioline.deliveryvariations_id) notenumber, ";

			// Blank mode skips the status and note subqueries; with the quantity filter dropped
			// below, it also returns lines whose quantity is null.
			if (blank) {
				strStatus = " null, ";
				strNoteNumber = "0, ";
			}

			int ssMinMaxQtyToDeliver = getMinMaxQtyToDeliver();
			String sqlStatement =
				"select IOLINE.INTERNETORDERLINE_ID, IOLINE.PRODUCT_LINK_ID, IOLINE.PRODUCTCODE, IOLINE.PRODUCTDESCRIPTION, IOLINE.SIZEDEFINITION_LINK_ID, S.CODE, "
				+ getCFsDescriptionSubSelect("IOLINE.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") + ", "
				+ "IOLINE.FINISHINGMETHOD_ID, F.CODE, "
				+ getCFsDescriptionSubSelect("IOLINE.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", "
				+ "IOLINE.TYPE, IOLINE.QUANTITY, IOLINE.FIXEDAMOUNT, "
				+ "IOLINE.DELIVERYVARIATIONS_ID, "
				+ strStatus
				+ strNoteNumber
				+ "IOLINE.SYSTEMUSER_ID, IOLINE.TIMESTAMP, P.OCCUPANCYRELATED, "
				+ "IOLINE.NORMSTOCKAMOUNT, IOLINE.STANDARDDELIVERYAMOUNT, P.TYPEOFMERCHANDISE  "
				//Haal MaxQtyToDeliver op uit PLPC i.p.v. uit P
				+ (ssMinMaxQtyToDeliver == 2
							 ? ", (SELECT max(PLPC.MAXQTYTODELIVER) FROM PRODUCTLISTPERCUSTOMER PLPC WHERE PLPC.PRODUCT_ID = P.PRODUCT_ID AND\n"
							 + "                PLPC.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID AND\n"
							 + "                PLPC.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID AND\n"
							 + "                PLPC.CUSTOMER_ID = ?), P.MAXQTYTODELIVER "
							 : "")
				+ "from  SIZEDEFINITION S, FINISHINGMETHOD F, PRODUCT P, "
				+ "INTERNETORDERLINE IOLINE "
				+ "where IOLINE.INTERNETORDER_ID = ? and "
				+ "IOLINE.SIZEDEFINITION_LINK_ID = S.SIZEDEFINITION_ID and "
				+ "IOLINE.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID and "
				+ "IOLINE.PRODUCT_LINK_ID = P.PRODUCT_ID ";

			if (!blank) {
				sqlStatement += "and IOLINE.QUANTITY is not null ";
			}

			//Limiteer de lijst tot de gevraagde bestelregeltypes
			if (!count)
				sqlStatement+= "and IOLINE.TYPE != " + 1 + " ";
			if (!order)
				sqlStatement+= "and IOLINE.TYPE != " + 2 + " ";
			// A null filter gives an empty array, so no IN clause is added and the loop over
			// merchandise types binds nothing. Each entry must parse as an int; a blank entry such
			// as "1,,2" throws NumberFormatException, which the catch below does not handle.
			String[] merchandiseTypes = typeOfMerchendise != null ? typeOfMerchendise.split(",") : new String[0];
			if(typeOfMerchendise!=null) {
					StringBuilder placeholders = new StringBuilder();
					for (int i = 0; i < merchandiseTypes.length; i++) {
						placeholders.append(i > 0 ? ", ?" : "?");
					}
					sqlStatement+= "and P.TYPEOFMERCHANDISE in (  " + placeholders + ") ";
			}

			sqlStatement +=	" order by IOLINE.INTERNETORDERLINE_ID ";
			int index = 1;

			stmt = con.prepareStatement(sqlStatement);

			// The first two parameters are the language IDs for the two description sub-selects,
			// so the bind order must follow the placeholder order in the SQL: sub-selects, the
			// optional customer ID, the order ID, then the merchandise types.
			stmt.setLong(index ++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index ++, getSession().getCurrentLanguage().getID());
			if (ssMinMaxQtyToDeliver == 2) {
				// This is bound only when the PLPC sub-select was added, so every later index
				// moves up by one in that mode.
				stmt.setLong(index ++, internetorder.getDistributionPoint().getDepartment().getCustomer().getID());
			}
			stmt.setLong(index ++, internetorder.getID());
			for (String merchandiseType : merchandiseTypes) {
				stmt.setInt(index ++, Integer.parseInt(merchandiseType.trim()));
			}
			rs = stmt.executeQuery();

			ArrayList lines = new ArrayList(rs.getFetchSize());

			callStmt = con.prepareCall("{? = call GetAverageDeliveryLastWeeks(?,?,?,?,?,?,?)}");

			InternetOrderLine ioLine;
			Product product;
			SizeDefinition sizedefinition;
			FinishingMethod finmeth;
			while (rs.next()) {
				ioLine = new InternetOrderLine(rs.getLong(1));

				product = new Product(rs.getLong(2));
				product.setCode(rs.getString(3));
				product.addDescription(new DescriptionObject('X', null, rs.getString(4)));
				ioLine.setProduct(product);

				sizedefinition = new SizeDefinition(rs.getLong(5));
				sizedefinition.setCode(rs.getString(6));
				sizedefinition.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(7)));
				ioLine.setSizeDefinition(sizedefinition);

				finmeth = new FinishingMethod(rs.getLong(8));
				finmeth.setCode(rs.getString(9));
				finmeth.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(10)));
				ioLine.setFinishingMethod(finmeth);

				ioLine.setType(rs.getInt(11));

				int qty = rs.getInt(12);
				// A null quantity marks a stock-list line (status -1). The quantity is still set,
				// and reads as 0 through getInt.
				if (rs.wasNull()) {
					ioLine.setStatus(-1);
				}
				ioLine.setQuantity(qty);

				ioLine.setFixedAmount(rs.getString(13).equals("Y"));

				long delVarsID = rs.getLong(14);
				if (rs.wasNull()) {
					// A missing delivery variation gives status 0 unless the line is already -1.
					// The sentinel -999 stands in for SQL null and is turned back into null on
					// insert and update.
					if (ioLine.getStatus() != -1) {
						ioLine.setStatus(0);
					}
					ioLine.setDeliveryVariationID(-999L);
				} else {
					String statusCode = rs.getString(15);
					// A null status code means the packing note was not found; in blank mode the
					// column is a literal null, so every linked line gets status 1.
					if (rs.wasNull()) {
						ioLine.setStatus(1);
					} else {
						// Status code 30 marks a Tip and maps to line status 3; any other code
						// maps to 2. The note number is read only for these two.
						if ("30".equals(statusCode))
							ioLine.setStatus(3);
						else
							ioLine.setStatus(2);
						ioLine.setNoteNumber(rs.getLong(16));
					}
					ioLine.setDeliveryVariationID(delVarsID);
				}

				ioLine.setSystemUserID(rs.getLong(17));
				ioLine.setTimestamp(rs.getTimestamp(18));

				ioLine.getProduct().setOccupancyRelated(rs.getString(19).equals("Y"));

				int amt = rs.getInt(20);
				if (rs.wasNull())
					ioLine.setNormStockAmount(null);
				else
					ioLine.setNormStockAmount(amt);
				amt = rs.getInt(21);
				if (rs.wasNull())
					ioLine.setStandardDeliveryAmount(null);
				else
					ioLine.setStandardDeliveryAmount(amt);
				ioLine.getProduct().setTypeOfMerchandise(rs.getInt(22));

				if (ssMinMaxQtyToDeliver == 2) {
					int maxQtyToDeliver = rs.getInt(23);
					// A per-customer maximum that is null or not positive falls back to the
					// product's own maximum in column 24.
					if (rs.wasNull() || maxQtyToDeliver <= 0) {
						ioLine.getProduct().setMaxQtyToDeliver(rs.getInt(24));
					} else {
						ioLine.getProduct().setMaxQtyToDeliver(maxQtyToDeliver);
					}
				}

				// This runs once per row with its own queries, so the cost grows with the number
				// of lines.
				ioLine.setStdQuantity(getInternetOrderLineStandardQty(trans, internetorder, ioLine, false, deliveryDayDetermination, ioLine.getProduct().getTypeOfMerchandise()));

				ioLine.setCountSequence((short) 0);	//products placed on the order manually are not on the list
				ProductListPerDistributionPoint plpd = null;
				// Lines not on the distribution point's product list keep count sequence 0 and get
				// no norm stock level.
				long plpdID = pdProductListPerDistributionPoint.getPLPDPID(trans, internetorder.getDistributionPoint().getID(), ioLine.getProduct().getID(), ioLine.getSizeDefinition().getID(), ioLine.getFinishingMethod().getID());
				if (plpdID > 0) {
					plpd = new ProductListPerDistributionPoint(plpdID);
					pdProductListPerDistributionPoint.loadInfo(trans, plpd);					
					ioLine.setCountSequence(plpd.getCountSequence());
				}
				if (ioLine.getType() == 1) {
					if (plpd != null) {								
						int dayID = ABSUtil.getABSDayOfWeek(internetorder.getDate());
						ArrayList stockLevels = plpd.getAllAmounts();
						if (stockLevels != null && stockLevels.size() > 0) {
							Iterator it = stockLevels.iterator();
							// If several amounts share the day number, the last one wins.
							while (it.hasNext()) {
								AmountPerDay nsa = (AmountPerDay) it.next();
								if (nsa.getDayNumber() == dayID) {
									ioLine.setNormStockLevel(nsa.getAmount());
								}
							}
						}
					}
					// Counting line: to deliver = norm stock - counted quantity + standard
					// quantity; for example, norm 10, counted 4 and standard 2 give 8. A null norm
					// stock gives 0 and ignores the standard quantity.
					ioLine.setTobeDeliveredAmount(
									ioLine.getNormStockAmount() == null ? 0 : ioLine.getNormStockAmount().intValue() - ioLine.getQuantity() + ioLine.getStdQuantity());
				} else {	//ordering type
					ioLine.setNormStockLevel(0);
					// A fixed amount ignores the standard quantity; otherwise, quantity 5 and
					// standard 2 give 7.
					if (ioLine.isFixedAmount())
						ioLine.setTobeDeliveredAmount(ioLine.getQuantity()); // if fixedAmount then set tobedeliveredamount to quantity
					else
						ioLine.setTobeDeliveredAmount(ioLine.getQuantity() + ioLine.getStdQuantity());
				}

				// The callable statement is prepared once and its parameters are rebound for every
				// row.
				int idx = 1;
				callStmt.registerOutParameter(idx++, Types.INTEGER);
				callStmt.setLong(idx++, internetorder.getDistributionPoint().getID());
				callStmt.setLong(idx++, ioLine.getProduct().getID()); // productID
				callStmt.setLong(idx++, ioLine.getSizeDefinition().getID()); // sizeDefinitionId
				callStmt.setLong(idx++, ioLine.getFinishingMethod().getID()); // finishingMethodId
				callStmt.setDate(idx++, internetorder.getDate());	//order date
				// A setting of 0 passes 1 week; any other value, including the fallback 1 after a
				// failed read, passes 2.
				callStmt.setInt(idx++, webWksAveradeDelivery == 0 ? 1 : 2);	//weeks back in time
				callStmt.setLong(idx++, getSession().getCurrentLanguage().getID()); //languageID
				callStmt.execute();

				int result = callStmt.getInt(1);
				ioLine.setAverageDelivery(result);
				
				lines.add(ioLine);
			}

			return lines;
		} catch (SQLException | ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// Closing happens in this order so the call statement is closed even after a query
			// failure.
			try {
				DbUtils.close(rs, stmt);
				if (callStmt != null) callStmt.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}	//end getInternetOrderLines

	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		//if createOperation: return InternetorderiD | else return 0
		long id = 0;
		int idx = 1;
		InternetOrder internetorder = (InternetOrder) po;
		// The timestamp is set on the object before binding, so the object keeps the value that
		// was written.
		internetorder.setTimestamp(new Timestamp(System.currentTimeMillis()));

		// On create, the new ID is bound first and then assigned to the object; on store, the ID
		// is bound last, for the WHERE clause. The SQL in stmt must match this layout.
		if (createOperation) {
			id = getTableNextID(conn, "INTERNETORDER");
			stmt.setLong(idx ++, id);
			po.setID(id); //now we know the id of this internetorder
		}
		stmt.setDate(idx ++, internetorder.getDate());
		stmt.setInt(idx ++, internetorder.getStatus());
		stmt.setLong(idx ++, internetorder.getDistributionPoint().getID());
		stmt.setLong(idx ++, sysUserID);
		stmt.setTimestamp(idx++, internetorder.getTimestamp());
		if (internetorder.getWebUser() == null) {
			stmt.setNull(idx ++, Types.NUMERIC);
		} else {
			stmt.setLong(idx ++, internetorder.getWebUser().getID());
		}
		if (!createOperation) {
			//Now we know the id of the internetorder which needs to be updated
			stmt.setLong(idx ++, po.getID());
		}

		int rows = stmt.executeUpdate();

		// If in storing mode, and no rows are updated, then the internetorder no longer exists
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, InternetOrder po, long sysUserID) throws Exception {
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, InternetOrder po, long sysUserID) throws Exception {
		createOrStore(conn, stmt, po, sysUserID, false);
	}

	private final String CREATE_LINE;

	@Override
	protected void actionsAfterCreatePO(Transaction trans, InternetOrder obj) throws ServerArchipelException {
		InternetOrder internetOrder = obj;
		ArrayList internetOrderLines = internetOrder.getInternetOrderLines();

		if (internetOrderLines == null) {
			return;
		}

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement(CREATE_LINE);

			Iterator it = internetOrderLines.iterator();

			while (it.hasNext()) {
				InternetOrderLine ioline = (InternetOrderLine) it.next();

				long id = getTableNextID(con, "INTERNETORDERLINE");
				stmt.setLong(1, id);
				ioline.setID(id);

				// The quantity is always inserted as null here, whereas createLine stores a
				// positive quantity.
				stmt.setNull(2, Types.NUMERIC);
				stmt.setInt(3, ioline.getType());
				stmt.setString(4, ioline.isFixedAmount() ? "Y" : "N");
				stmt.setLong(5, internetOrder.getID());
				stmt.setLong(6, ioline.getProduct().getID());
				stmt.setLong(7, ioline.getSizeDefinition().getID());
				if (ioline.getDeliveryVariationID() == -999L) {
					stmt.setNull(8, Types.NUMERIC);
				} else {
					stmt.setLong(8, ioline.getDeliveryVariationID());
				}
				stmt.setLong(9, ioline.getFinishingMethod().getID());
				stmt.setString(10, ioline.getProduct().getCode());

				stmt.setString(11, ioline.getProduct().getStrDescription());

				stmt.setLong(12, trans.getSysUserID());
				stmt.setTimestamp(13, new Timestamp(System.currentTimeMillis()));

				if (ioline.getNormStockAmount() == null) {
					stmt.setNull(14, Types.INTEGER);
				} else {
					stmt.setInt(14, ioline.getNormStockAmount());
				}

				if (ioline.getStandardDeliveryAmount() == null) {
					stmt.setNull(15, Types.INTEGER);
				} else {
					stmt.setInt(15, ioline.getStandardDeliveryAmount());
				}

				stmt.executeUpdate();
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

		return;
	}		//end actionsAfterCreatePO

	private final String STORE_LINE;

	@Override
	protected void actionsAfterStorePO(Transaction trans, InternetOrder obj) throws ServerArchipelException {
		InternetOrder internetOrder = obj;
		ArrayList internetOrderLines = internetOrder.getInternetOrderLines();

		if (internetOrderLines == null) {
			return;
		}

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement(STORE_LINE);
		
			Iterator it = internetOrderLines.iterator();
			int rows;

			while (it.hasNext()) {
				InternetOrderLine ioline = (InternetOrderLine) it.next();

				// Stock-list lines (status -1) write a null quantity so they keep being read back
				// as status -1.
				if (ioline.getStatus() == -1) { //voorraadlijn
					stmt.setNull(1, Types.NUMERIC);
				} else
					stmt.setInt(1, ioline.getQuantity());

				stmt.setString(2, ioline.isFixedAmount() ? "Y" : "N");

				if (ioline.getDeliveryVariationID() == -999L) {
					stmt.setNull(3, Types.NUMERIC);
				} else {
					stmt.setLong(3, ioline.getDeliveryVariationID());
				}

				stmt.setLong(4, trans.getSysUserID());
				stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));

				if (ioline.getNormStockAmount() == null) {
					stmt.setNull(6, Types.INTEGER);
				} else {
					stmt.setInt(6, ioline.getNormStockAmount());
				}

				if (ioline.getStandardDeliveryAmount() == null) {
					stmt.setNull(7, Types.INTEGER);
				} else {
					stmt.setInt(7, ioline.getStandardDeliveryAmount());
				}

				stmt.setLong(8, ioline.getID());
				rows = stmt.executeUpdate();

				// If no rows are updated, then the internetorderline no longer exists
				if (rows == 0) {
					// Closing here as well as in finally closes the statement twice.
					DbUtils.close(stmt);
					throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
				}
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

		return;
	}		//end actionsAfterStorePO


	@Override
	public void createLine(Transaction trans, long headerID, InternetOrderLine ioline) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement(CREATE_LINE);

			long id = getTableNextID(con, "INTERNETORDERLINE");
			stmt.setLong(1, id);
			ioline.setID(id);

			// A quantity of zero or less is stored as null, so the line reads back as status -1.
			if (ioline.getQuantity() > 0) {
				stmt.setInt(2, ioline.getQuantity());
			} else
				stmt.setNull(2, Types.NUMERIC);

			stmt.setInt(3, ioline.getType());
			stmt.setString(4, ioline.isFixedAmount() ? "Y" : "N");
			stmt.setLong(5, headerID);
			stmt.setLong(6, ioline.getProduct().getID());
			stmt.setLong(7, ioline.getSizeDefinition().getID());
			if (ioline.getDeliveryVariationID() == -999L) {
				stmt.setNull(8, Types.NUMERIC);
			} else {
				stmt.setLong(8, ioline.getDeliveryVariationID());
			}
			stmt.setLong(9, ioline.getFinishingMethod().getID());
			stmt.setString(10, ioline.getProduct().getCode());

			// Falls back to getDescription when no string description is set.
			stmt.setString(11, ioline.getProduct().getStrDescription() != null ? ioline.getProduct().getStrDescription() : ioline.getProduct().getDescription());

			stmt.setLong(12, trans.getSysUserID());
			stmt.setTimestamp(13, new Timestamp(System.currentTimeMillis()));

			if (ioline.getNormStockAmount() == null) {
				stmt.setNull(14, Types.INTEGER);
			} else {
				stmt.setInt(14, ioline.getNormStockAmount());
			}

			if (ioline.getStandardDeliveryAmount() == null) {
				stmt.setNull(15, Types.INTEGER);
			} else {
				stmt.setInt(15, ioline.getStandardDeliveryAmount());
			}

			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

		return;
	}		//end createLine

}
