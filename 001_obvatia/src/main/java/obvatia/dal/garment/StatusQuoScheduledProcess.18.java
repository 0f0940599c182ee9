package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.SQLeaseDetail;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class StatusQuoScheduledProcess extends MethodObject {
	ABSResourceBundle res = null;

	private Session session;
	// Services
	private StockRoomService stockRoomService;
	// DAL
	private IPDSizeDefinition pdSizeDefinition;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private PricesPDHelper pdPrices;
	private IPDSQLease pdSQLease;
	private IPDUniqueItem pdUniqueItem;

	// For debugging
	private int debugLevel;// 6 logs every unique item that becomes customer owned
	private String plantCode = "";
	/**
	 * When true, the lease query also filters on the invoice business unit and binds an extra
	 * parameter per block.
	 */
	private boolean checkInvoicedBU = true;

	/**
	 * Pairs rows of two status quo headers that match on every link key and returns the difference
	 * current minus previous per quantity; rows present in only one header are left out.
	 */
	private PreparedStatement prepareVariationSQMatsCurrentAndPrevious(Connection conn) throws Exception {
		return conn.prepareStatement(
				"select a.sqmatincirculation_id, " + 
				"\t\t\t\ta.qtyrented - b.qtyrented, " + 
				"\t\t\t\ta.qtyfreeseason - b.qtyfreeseason, " + 
				"\t\t\t\ta.qtyrentstop - b.qtyrentstop, " + 
				"\t\t\t\ta.qtySample - b.qtySample " + 
				"\tfrom sqmatincirculation a, sqmatincirculation b " + 
				"\twhere a.statusquoheader_id = ? and b.statusquoheader_id = ? and " + 
				"\t\t\t\ta.CUSTOMER_LINK_ID = b.CUSTOMER_LINK_ID and " + 
				"\t\t\t\ta.department_link_id = b.department_link_id and " + 
				"\t\t\t\ta.distributionpoint_link_id = b.distributionpoint_link_id and  " + 
				"\t\t\t\ta.product_link_id = b.product_link_id and " + 
				"\t\t\t\ta.sizedefinition_link_id = b.sizedefinition_link_id and " + 
				"\t\t\t\ta.finishingmethod_id = b.finishingmethod_id");
	}

	/**
	 * Rows with any non-zero quantity under the previous header that have no match under the
	 * current one, meaning items that have left circulation.
	 */
	private PreparedStatement prepareVariationSQMatsPrevious(Connection conn) throws Exception {
		return conn.prepareStatement(
				"select oldsq.sqmatincirculation_id " + 
				"\tfrom sqmatincirculation oldsq " + 
				"\twhere oldsq.statusquoheader_id = ? and  " + 
				"\t\t\t\t(oldsq.qtyrented != 0 or oldsq.qtyfreeseason != 0 or oldsq.qtyrentstop != 0 or oldsq.qtysample != 0) and " + 
				"\t\t\t\tnot exists (select newsq.sqmatincirculation_id from sqmatincirculation newsq  " + 
				"\t\t\t\t\t\t\t\t\t\twhere newsq.statusquoheader_id = ? and " + 
				"\t\t\t\t                  newsq.CUSTOMER_LINK_ID = oldsq.CUSTOMER_LINK_ID and " + 
				"\t\t\t\t                  newsq.department_link_id = oldsq.department_link_id and " + 
				"\t\t\t\t                  newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and  " + 
				"\t\t\t\t                  newsq.product_link_id = oldsq.product_link_id and " + 
				"\t\t\t\t                  newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and " + 
				"\t\t\t\t                  newsq.finishingmethod_id = oldsq.finishingmethod_id)");
	}

	/**
	 * Rows under the current header with no match under the previous one, returned with their full
	 * quantities as the variation.
	 */
	private PreparedStatement prepareVariationSQMatsCurrent(Connection conn) throws Exception {
		return conn.prepareStatement(
				"select newsq.SQMATINCIRCULATION_ID, " + 
				"\t\t\t\tnewsq.qtyrented, newsq.qtyfreeseason, newsq.qtyrentstop, newsq.qtysample  " + 
				"\tfrom SQMATINCIRCULATION newsq " + 
				"\twhere newsq.statusquoheader_id = ? and  " + 
				"\t\t\t\tnot exists (select oldsq.SQMATINCIRCULATION_ID from SQMATINCIRCULATION oldsq  " + 
				"\t\t\t\t\t\t\t\t\t\twhere\toldsq.statusquoheader_id = ? and " + 
				"\t\t\t\t                  newsq.CUSTOMER_LINK_ID = oldsq.CUSTOMER_LINK_ID and " + 
				"\t\t\t\t                  newsq.department_link_id = oldsq.department_link_id and " + 
				"\t\t\t\t                  newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and  " + 
				"\t\t\t\t                  newsq.product_link_id = oldsq.product_link_id and " + 
				"\t\t\t\t                  newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and " + 
				"\t\t\t\t                  newsq.finishingmethod_id = oldsq.finishingmethod_id)");
	}

	/**
	 * Logs plant-wide totals and variations per quantity column for one status quo type and date.
	 */
	private void writeLogSQMatsInCirculation(Transaction trans, long plantID, int sqType, Date sqDate, ScheduledProcessLogFile logOk) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean hasSampleModule = false;
		try {
			// The sample columns are added to the query and the log only when the plant has the
			// SAMPLE module; if the module check fails, they are left out.
			hasSampleModule = AppServer.getInstance().hasModule(plantCode, "SAMPLE");
		} catch (Exception eSample) {
			ExceptionHandlerServer.handle(eSample);
		}
		try {
			stmt = conn.prepareStatement(
					"select sum(qtyrented), sum(variationqtyrented), sum(qtyfreeseason) , sum(variationqtyfreeseason), " + 
					"  sum(qtyrentstop), sum(variationqtyrentstop) " + 
					(hasSampleModule ? ", sum(qtysample), sum(variationqtysample) " : " ") + 
					"from statusquoheader a, SQMATINCIRCULATION b, businessunit c  " + 
					"where a.statusquoheader_id = b.statusquoheader_id and  " + 
					"a.processbusinessunit_id = c.businessunit_id and  " + 
			"c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");
			stmt.setLong(1, plantID);
			stmt.setInt(2, sqType);
			stmt.setDate(3, sqDate);
			rs = stmt.executeQuery();
			// An aggregate query without GROUP BY always returns one row, so next() is not tested;
			// getLong turns null sums into 0.
			rs.next();
			logOk.addLineSQ("", res.getString("msgColCurrent"), res.getString("msgColVariation"));
			logOk.addLineSQ(res.getString("msgSQ_105"), String.valueOf(rs.getLong(1)), String.valueOf(rs.getLong(2)));
			logOk.addLineSQ(res.getString("msgSQ_9"), String.valueOf(rs.getLong(3)), String.valueOf(rs.getLong(4)));
			logOk.addLineSQ(res.getString("msgSQ_101"), String.valueOf(rs.getLong(5)), String.valueOf(rs.getLong(6)));
			if (hasSampleModule) {
				logOk.addLineSQ(res.getString("msgSQ_117"), String.valueOf(rs.getLong(7)), String.valueOf(rs.getLong(8)));
			}

		} 
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			try {
				DbUtils.close(rs, stmt);
			} 
			catch (Exception e) {
			}
		}
	}

	// Return array with:
  // 1- how many unique items processed for SQ type 20 (in circulation)
  // 2- how many unique items processed for SQ type 10 (in stock)
  // 3- how many unique items were owned by customer after processing. 
  //		When customer pays replacement price, customer owns the UI.
  // 4- how many messages are written for customer products when price not found (price returned as -999)
	
	private long[] createSQLease(Transaction trans, StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed
			, boolean runFromInvoiceGeneration, long customerID) throws ServerArchipelException {
		// Counters: circulation items, stock items, items that became customer owned, and
		// price-not-found messages.
		long[] result = {0, 0, 0, 0};
		SQLease sq = new SQLease();
		SQLease sqCopy = null;
		ArrayList <SQLeaseDetail> sqDetails = new ArrayList();
		sq.setStatusQuoHeader(sqHeader);
		double price  = 0;
		long statusUICirc = AppServer.getInstance().getStatusID("UI", "20", session.getLocale());
		long statusUIStock = AppServer.getInstance().getStatusID("UI", "10", session.getLocale());
		boolean noLines = true;
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The placeholder order below must match the SQL built by prepareSQLease: three
			// circulation blocks, then two stock blocks only when not run from invoice generation.
			// The invoice business unit and customer parameters are bound only when
			// checkInvoicedBU is set or customerID is above -1, and the SQL must include or omit
			// them the same way.
			stmt = prepareSQLease(conn, runFromInvoiceGeneration, !runFromInvoiceGeneration, customerID);
			int i = 1;
			// The size-star ID opens the circulation part and, further down, the stock part.
			stmt.setLong(i++, pdSizeDefinition.getSizeStarID(trans));
			stmt.setLong(i++, statusUICirc);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			stmt.setDate(i++, ABSUtil.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
			stmt.setDate(i++, ABSUtil.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
			if (customerID > -1) {
				stmt.setLong(i++, customerID);
			}
			stmt.setLong(i++, statusUICirc);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			stmt.setDate(i++, ABSUtil.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
			stmt.setDate(i++, ABSUtil.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
			if (customerID > -1) {
				stmt.setLong(i++, customerID);
			}
			stmt.setLong(i++, statusUICirc);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			stmt.setDate(i++, ABSUtil.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
			stmt.setDate(i++, ABSUtil.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
			if (customerID > -1) {
				stmt.setLong(i++, customerID);
			}
			if (!runFromInvoiceGeneration) {
				stmt.setLong(i++, pdSizeDefinition.getSizeStarID(trans));
				stmt.setLong(i++, statusUIStock);
				stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
				if (checkInvoicedBU) {
					stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
				}
				stmt.setDate(i++, ABSUtil.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
				stmt.setDate(i++, ABSUtil.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
				if (customerID > -1) {
					stmt.setLong(i++, customerID);
				}
				stmt.setLong(i++, statusUIStock);
				stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
				if (checkInvoicedBU) {
					stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
				}
				stmt.setDate(i++, ABSUtil.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
				stmt.setDate(i++, ABSUtil.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
				if (customerID > -1) {
					stmt.setLong(i++, customerID);
				}
			}
			
			try {
				noLines = true;
				rs = stmt.executeQuery();
				while (rs.next()) {
					noLines = false;
					Customer customer =  new Customer(rs.getLong(1));
					sq.setCustomer(customer);
					long id = rs.getLong(2);
					if (rs.wasNull()) {
						sq.setDistributionPoint(null);
					} 
					else {
						DistributionPoint dip = new DistributionPoint(id);
						sq.setDistributionPoint(dip);
					}
					id = rs.getLong(3);
					if (rs.wasNull()) {
						sq.setWearerEmployment(null);
					} 
					else {
						WearerEmployment dip = new WearerEmployment(id);
						sq.setWearerEmployment(dip);
					}
					Product product =  new Product(rs.getLong(4));
					sq.setProduct(product);
					SizeDefinition sizeSQ =  new SizeDefinition(rs.getLong(5));
					sq.setSizeDefinition(sizeSQ);
					UniqueItem ui;
					
					// Item control type 2 is treated as a non-pool item; any other value gives a
					// pool item.
					if(rs.getInt(6) == 2) {//UI_ITEMCONTROLTYPE
						ui = new UniqueItemNonPool(rs.getLong(7));
					}
					else {
						ui = new UniqueItemPool(rs.getLong(7));
					}
					// Column 8 is read but its value is not used.
					rs.getLong(8);
					double residualValueAmount = rs.getDouble(9);
					double replacementPrice = rs.getDouble(10);
					int leaseWeeks = rs.getInt(11);
					// A null in column 12 throws here and stops the whole batch through the outer
					// handler.
					ui.setCustomerOwned(rs.getString(12).equals("Y"));
					long statusID = rs.getLong(13);
					ui.setPrimaryID(rs.getString(14));
					product.setCode(rs.getString(15));
					SizeDefinition size = new SizeDefinition(rs.getLong(16));
					ui.setProduct(product);
					ui.setSizeDefinition(size);
					// Each row counts toward circulation or, for any other status, stock.
					if (statusID == statusUICirc) {
						result[0] = result[0] + 1;
					} 
					else {
						result[1] = result[1] + 1;
					}
					// Rows are expected to arrive grouped by the lease key; when the key changes,
					// the details gathered for the previous key are saved as one lease with
					// quantity equal to their count. The same key split across non-adjacent rows
					// would create separate leases.
					if (sqCopy != null && !sqCopy.isEqual(sq)) {
						// Saving
						sqCopy.setQuantity(sqDetails.size());
						sqCopy.setAllSQLeaseDetails(sqDetails);
						pdSQLease.create(trans, sqCopy);
						sqDetails.clear();
					}
					// The price is looked up once per lease group, on its first row, and reused
					// for every item in that group.
					if (sqDetails.size() == 0) {
						// First get the price
						ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, sqHeader.getStatusQuoDate(), sq.getCustomer().getID(), sq.getProduct().getID(), sq.getSizeDefinition().getID(), -1L);
						if (plpc != null) {
							plpc.setCurrentPrice(2, pdPrices.findPrice(trans, 2, plpc, sqHeader.getStatusQuoDate()));
							price = plpc.getCurrentPriceValue(2);
							// -999 is the lookup's "no price" value; it is replaced by 0 so
							// residuals are not raised, and a failure line is logged and counted
							// in result[3].
							if (price == -999) {
								price = 0;
								writeMsgPriceNotFound(trans, logFailed, customer, product.getCode(), size);
								result[3] = result[3] + 1;
							}
						} 
						else {
							price = 0;
							writeMsgPriceNotFound(trans, logFailed, customer, product.getCode(), size);
							result[3] = result[3] + 1;
						}
						sq.setPrice(price);
					}
					SQLeaseDetail sqDetail = new SQLeaseDetail();
					sqDetail.setDbFlag('I');
					sqDetail.setSQLease(sq);
					sqDetail.setUniqueItem(ui);
					// The residual stored on the detail is capped at the price, so it never
					// exceeds what is charged this period.
					sqDetail.setResidualValue(Math.min(residualValueAmount, price));
					sqDetails.add(sqDetail);
					boolean moved = updateUniqueItem(trans, ui
							, leaseWeeks 
							, residualValueAmount
							, price
							, replacementPrice
							, statusID == statusUIStock
							, sqHeader.getStatusQuoDate()
							, logOk);
					if (moved) {
						result[2] = result[2] + 1;
						if (debugLevel == 6) {
							logOk.addMessageLinePlusNewLine(res.getString("msgSQ_111") + " " + ui.getPrimaryID());
						}
					}
					// getLeaseWeeks is null only after updateUniqueItem has just made the item
					// customer owned, so the stock move happens once, at the moment ownership
					// starts.
					if (statusID == statusUIStock && ui.getLeaseWeeks() == null) {
						// Move UIs to stock of customer owned when customer is starting to own the UIs and there is a module MAG.
						if (AppServer.getInstance().hasModule(plantCode, "MAG")) {
							stockRoomService.moveUIFromCustomerRelatedStockToCustomerOwnedStock(trans, ui, customer.getID());
						}
					}
					// The copy taken after each row is compared on the next row to detect the
					// group boundary; sq itself is mutated on every row.
					sqCopy = (SQLease) sq.makeCopy();
				} 
				// The last group is never saved inside the loop, so it is saved here; nothing is
				// written when the query returned no rows.
				if (!noLines) {
					if (runFromInvoiceGeneration) {
						// if a sq lease is generated by the invoice task group
						// first check if a sq lease already exists
						// yes --> add the lines to the existing leases
						// no --> create
						long sqLeaseID = pdSQLease.getUnique(trans, sq);
						if (sqLeaseID <= 0) {
							sq.setQuantity(sqDetails.size());
							sq.setAllSQLeaseDetails(sqDetails);
							pdSQLease.create(trans, sq);
						} 
						else {
							sq.setID(sqLeaseID);
							pdSQLease.load(trans, sq);
							// The loaded details are replaced by a new list holding only this
							// run's lines, and quantity is set from that list.
							sq.setAllSQLeaseDetails(new ArrayList <SQLeaseDetail> ());
							sq.getAllSQLeaseDetails().addAll(sqDetails);
							sq.setQuantity(sq.getAllSQLeaseDetails().size());
							pdSQLease.store(trans, sq);
						}
					} else {
						sq.setQuantity(sqDetails.size());
						sq.setAllSQLeaseDetails(sqDetails);
						pdSQLease.create(trans, sq);
					}
				}
			} 
			catch (ExhaustedResultSetException ex) {
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} 
		finally {
			try {
				DbUtils.close(rs, stmt);
			} 
			catch (Exception e) {
			}
		}
		return result;
	}
	
	private boolean updateUniqueItem(Transaction trans, UniqueItem ui, int leaseWeeks, double residualValueAmount, double price, double replacementPrice, boolean stock, Date sqDate, ScheduledProcessLogFile logOk) throws Exception {
		boolean moved = false;
		// Residual amount drops by this period's price; e.g. 30.00 residual and 12.50 price leaves
		// 17.50, while 10.00 residual and 12.50 price goes to -2.50 and triggers ownership below.
		ui.setResidualValueAmount(residualValueAmount - price);
		ui.setLastSQLeaseDate(sqDate);
		// Zero or below means the customer has paid the full residual: lease weeks are cleared,
		// residual values zeroed and the item becomes customer owned, so the caller counts it as
		// moved.
		if (ui.getResidualValueAmount() <= 0) {
			ui.setLeaseWeeks(null);
			ui.setResidualValueAmount(0.0);
			ui.setResidualValue(0.0);
			ui.setCustomerOwned(true);
			moved = true;
		} 
		else {
			// Only items still under lease get another week added; owned items keep a null week
			// count, which createSQLease tests after this call.
			ui.setLeaseWeeks(leaseWeeks + 1);
			// Residual is stored as a whole percentage of replacement price; e.g. 17.50 of 35.00
			// gives 50. A zero replacement price divides to infinity or NaN before rounding.
			ui.setResidualValue(Math.round(ui.getResidualValueAmount() / replacementPrice * 100));
		}
		pdUniqueItem.updateResidualValueForLease(trans, ui);
		return moved;
	}
}
