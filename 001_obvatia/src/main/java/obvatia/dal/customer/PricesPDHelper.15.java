package obvatia.dal.customer;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.CustomerEasyCarePrice;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.billing.IPDCustomerEasyCarePrice;
import obvatia.dal.billing.IPDCustomerImageCarePrice;
import obvatia.dal.garment.IPDWearerEmpPrice;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Applies percentage price updates at anniversary dates to customer and wearer
 * prices, recording each outcome in the process log.
 */
public class PricesPDHelper extends MethodObject implements IPricesPDHelper{
	ABSResourceBundle resPrice = null;
	private IPDCustomerWashPrice pdCustomerWashPrice;
	private IPDCustomerRentPrice pdCustomerRentPrice;
	private IPDCustomerReplacementPrice pdCustomerReplacementPrice;
	private IPDCustomerSalesPrice pdCustomerSalesPrice;
	private IPDCustomerWeightPrice pdCustomerWeightPrice;
	private IPDCustomerImageCarePrice pdCustomerImageCarePrice;
	private IPDCustomerEasyCarePrice pdCustomerEasyCarePrice;
	private IPDWearerEmpPrice pdWearerEmpPrice;
	private IPDSysUserProfile pdSysUserProfile;
    private Session session;
    
    /**
	 * Create sql statement for queries on an anniversary date
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryWearerInv(Connection conn)
			throws SQLException {
		// Selects, per wearer inventory of one customer, the latest price that started before the
		// check date, and only when no price exists on or after that date. The inventory and the
		// wearer must both be active on that date. Bind the check date at all seven date
		// placeholders, then the customer id at the last one. Result columns: inventory id, price,
		// wearer number, full name, product code, product description, size code, finishing method
		// code.
		PreparedStatement stmt = conn.prepareStatement("select b.wearerinventory_id, a.price, "
				+ "d.wearernumber, d.fullname, "
				+ "\t\t\t\tP.CODE, " + 
						PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", S.CODE, F.CODE "
				+ "\tfrom wearerinvprice a, wearerinventory b, weareremployment c, wearer d, "
				+ "\t\t\t\tproduct p, sizedefinition s, finishingmethod f "
				+ "\twhere a.wearerinventory_id = b.wearerinventory_id and "
				+ "\t\t\t\tb.weareremployment_id = c.weareremployment_id and  "
				+ "\t\t\t\tc.wearer_id = d.wearer_id and  "
				+ "\t\t\t\tb.product_id = p.product_id and "
				+ "\t\t\t\tb.sizedefinition_id = s.sizedefinition_id and "
				+ "\t\t\t\tb.finishingmethod_id = f.finishingmethod_id and "
				+ "\t\t\t\ta.startdate < ? and  "
				+ "\t\t\t\ta.startdate = (select max(y.startdate) from wearerinvprice y  "
				+ "\t\t\t\t\t\t\t\t\t\t\t\twhere y.wearerinventory_id = a.wearerinventory_id and  "
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.startdate < ?) and  "
				+ "\t\t\t\tnot exists (select x.wearerinvprice_id from wearerinvprice x  "
				+ "\t\t\t\t\t\t\t\t\t\twhere x.wearerinventory_id = a.wearerinventory_id and "
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\tx.startdate >= ?) and "
				+ "\t\t\t\texists (select wi.wearerinventory_id from wearerinventory wi "
				+ "\t\t\t\t\t\t\t\twhere b.wearerinventory_id = wi.wearerinventory_id and "
				+ "\t\t\t\t\t\t\t\twi.dateactive <= ? and ? <= wi.dateinactive) and "
				+ "\t\t\t\texists (select w.wearer_id from wearer w "
				+ "\t\t\t\t\t\t\t\twhere d.wearer_id = w.wearer_id and "
				+ "\t\t\t\t\t\t\t\tw.dateactive <= ? and ? <= w.dateinactive) and "
				+ "\t\t\t\td.customer_id = ? ");
		return stmt;
	}
	
	/**
	 * Create sql statement for queries on an anniversary date
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateRoute(Connection conn)
			throws SQLException {
		// Takes the route number first and the plant id second. Rows come back in driving day
		// order.
		PreparedStatement stmt = conn.prepareStatement("select description from route where routenumber = ? and plant_id = ? order by drivingday_id");
		return stmt;
	}
    
	/**
	 * Create the new price at an anniversary date
	 */
	private void createPriceUpdateAtAnniversaryDate(Transaction trans, PreparedStatement stmt, GenericPrice price,
			ProductListPerCustomer plpc, WeighingCategoryPerCustomer wcpc, Product product, SizeDefinition size,
			long customerID, double perc, int decimals, Date checkDate, ScheduledProcessLogFile log) throws ServerArchipelException {
		ResultSet rs = null;
		String msg = "";
		String msgNotUpd = resPrice.getString("msgUpdPriceAnniversaryDate_10");
		String msgDuplicatePriceFound = resPrice.getString("msgDuplicatePriceFound");
		
		// When more than one type matches, the last matching check decides the log heading. The
		// heading stays empty when no type matches.
		if(price instanceof CustomerRentPrice){
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_4");
		}
		if(price instanceof CustomerWashPrice){
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_5");
		}
		if(price instanceof CustomerReplacementPrice){
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_6");
		}
		if(price instanceof CustomerSalesPrice){
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_7");
		}
		if(price instanceof CustomerWeightPrice){
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_8");
		}
		if(price instanceof CustomerImageCarePrice){
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_15");
		}
        if(price instanceof CustomerEasyCarePrice){
            msg = resPrice.getString("msgUpdPriceAnniversaryDate_16");
        }

		// A blank line separates this block from earlier blocks in the log. It is followed by the
		// heading and the percentage applied.
		log.addMessageLine("");
		log.addMessageLinePlusNewLine(msg + " " + resPrice.getString("msgUpdPriceAnniversaryDate_9") + ": "
				+ perc + "%");
		try {
			long firstID, secondID;
			int i = 1;
			// The binding order must match the statement the caller prepared for this price type.
			// The session language id comes first, then three check dates. Rent, wash, weight and
			// easy care statements take two more dates. The customer id always comes last.
			stmt.setLong(i++, session.getCurrentLanguage().getID());

			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			if(price instanceof CustomerRentPrice || price instanceof CustomerWashPrice
				|| price instanceof CustomerWeightPrice || price instanceof CustomerEasyCarePrice){
				stmt.setDate(i++, checkDate);
				stmt.setDate(i++, checkDate);
			}
			stmt.setLong(i++, customerID);
			rs = stmt.executeQuery();

			int cnt = 0;
			while (rs.next()) {
				// Every statement must share this column layout: columns 1 and 2 are the owner
				// ids, 3 is the current price, and 4 to 7 are the log texts. Columns from 8 on are
				// read only by the price type that needs them.
				firstID = rs.getLong(1);
				secondID = rs.getLong(2);
				double priceOld = rs.getDouble(3);
				String productCode = rs.getString(4);
				// A null code or description is logged as an empty string, so the price line is
				// still written.
				if(rs.wasNull()){
					productCode = "";
				}
				String productDesc = rs.getString(5);
				if(rs.wasNull()){
					productDesc = "";
				}
				String sizeCode = rs.getString(6);
				if(rs.wasNull()){
					sizeCode = "";
				}
				String finMethCode = rs.getString(7);
				if(rs.wasNull()){
					finMethCode = "";
				}
				// The percentage applies to the current price, then the result is rounded to the
				// given decimals. For example, 10.00 at 2.5 percent with 2 decimals gives 10.25. A
				// negative percentage lowers the price.
				double priceNew = ABSUtil.round(priceOld + (priceOld * perc / 100), decimals);
				// When rounding leaves the price unchanged, no row is inserted and the line is
				// logged as not updated.
				if(priceOld != priceNew){
					// The same price object and its owner objects are reused for every row. Each
					// row overwrites the fields that the insert reads, so every branch must set
					// all of its key fields before calling create.
					price.setPrice(priceNew);
					price.setStartDate(checkDate);

					if(price instanceof CustomerWashPrice){
						plpc.setID(firstID);
						((CustomerWashPrice) price).setProductListPerCustomer(plpc);
						((CustomerWashPrice) price).setPriceType(rs.getInt(8));
						try{
							pdCustomerWashPrice.create(trans, (CustomerWashPrice) price);
						} catch (Exception ex){
							// These field names and values must match the unique key of the table,
							// or the lookup will not find the conflicting row.
							String[] fields = { "Productlistpercustomer_Id", "Startdate", "Pricetype" };
							Object[] values = { firstID, checkDate, ((CustomerWashPrice) price).getPriceType() };
							long ID = HelperService.getIDByCode(trans,
									"CustomerWashPrice",
									"CustomerWashPrice_id",
									fields.length, fields, values);
							price.setID(ID);
							pdCustomerWashPrice.loadInfo(trans, (CustomerWashPrice) price);
							String message = msgDuplicatePriceFound + " " 
									+ pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID())
									+ " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					if (price instanceof CustomerRentPrice) {
						plpc.setID(firstID);
						((CustomerRentPrice) price).setProductListPerCustomer(plpc);
						
						((CustomerRentPrice) price).setChangesPerWeek(rs.getInt(8));
						((CustomerRentPrice) price).setTypeOfRent(rs.getInt(9));
						((CustomerRentPrice) price).setInvoiceFrequencyNumber(rs.getInt(10));
						try{
							pdCustomerRentPrice.create(trans, (CustomerRentPrice) price);
						} catch (Exception ex){
							String[] fields = { "Productlistpercustomer_Id", "Startdate", "Changesperweek", "Typeofrent", "Invoicefrequencynumber" };
							Object[] values = { firstID, checkDate,
									((CustomerRentPrice) price).getChangesPerWeek(),
									((CustomerRentPrice) price).getTypeOfRent(),
									((CustomerRentPrice) price).getInvoiceFrequencyNumber() };
							long ID = HelperService.getIDByCode(trans,
									"CustomerRentPrice",
									"CustomerRentPrice_id",
									fields.length, fields, values);
							price.setID(ID);
							pdCustomerRentPrice.loadInfo(trans, (CustomerRentPrice) price);
							String message = msgDuplicatePriceFound + " " 
									+ pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID())
									+ " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					// Sales, replacement and image care prices are keyed by product and size. For
					// these, column 2 holds the size definition id.
					if (price instanceof CustomerSalesPrice) {
						product.setID(firstID);
						size.setID(secondID);
						((CustomerSalesPrice) price).setProduct(product);
						((CustomerSalesPrice) price).setSizeDefinition(size);
						((CustomerSalesPrice) price).setCustomerID(customerID);
						try{
							pdCustomerSalesPrice.create(trans, (CustomerSalesPrice) price);
						} catch (Exception ex){
							String[] fields = { "customer_id", "product_id", "sizedefinition_id", "startdate" };
							Object[] values = { customerID, firstID,
									secondID,
									checkDate };
							long ID = HelperService.getIDByCode(trans,
									"CustomerSalesPrice",
									"CustomerSalesPrice_id",
									fields.length, fields, values);
							price.setID(ID);
							pdCustomerSalesPrice.loadInfo(trans, (CustomerSalesPrice) price);
							String message = msgDuplicatePriceFound + " " 
									+ pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID())
									+ " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					if (price instanceof CustomerReplacementPrice) {
						product.setID(firstID);
						size.setID(secondID);
						((CustomerReplacementPrice) price).setProduct(product);
						((CustomerReplacementPrice) price).setSizeDefinition(size);
						((CustomerReplacementPrice) price).setCustomerID(customerID);
						try{
							pdCustomerReplacementPrice.create(trans, (CustomerReplacementPrice) price);
						} catch (Exception ex){
							String[] fields = { "customer_id", "product_id", "sizedefinition_id", "startdate" };
							Object[] values = { customerID, firstID,
									secondID, 
									checkDate };
							long ID = HelperService.getIDByCode(trans,
									"CustomerReplacementPrice",
									"CustomerReplacementPrice_id",
									fields.length, fields, values);
							price.setID(ID);
							pdCustomerReplacementPrice.loadInfo(trans, (CustomerReplacementPrice) price);
							String message = msgDuplicatePriceFound + " " 
									+ pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID())
									+ " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					// The soil flag is true only when column 8 holds exactly "Y".
					if (price instanceof CustomerWeightPrice) {
						wcpc.setID(firstID);
						((CustomerWeightPrice) price).setWeighingCategPercustomer(wcpc);
						((CustomerWeightPrice) price).setSoil(rs.getString(8).equals("Y"));
						try{
							pdCustomerWeightPrice.create(trans, (CustomerWeightPrice) price);
						} catch (Exception ex){
							String[] fields = { "weighingcategpercustomer_id", "soil", "startdate" };
							Object[] values = { firstID, 
									((CustomerWeightPrice) price).isSoil(), 
									checkDate };
							long ID = HelperService.getIDByCode(trans,
									"CustomerWeightPrice",
									"CustomerWeightPrice_id",
									fields.length, fields,values);
							price.setID(ID);
							pdCustomerWeightPrice.loadInfo(trans, (CustomerWeightPrice) price);
							String message = msgDuplicatePriceFound + " " 
									+ pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID())
									+ " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					if (price instanceof CustomerImageCarePrice) {
						product.setID(firstID);
						size.setID(secondID);
						((CustomerImageCarePrice) price).setProduct(product);
						((CustomerImageCarePrice) price).setSizeDefinition(size);
						((CustomerImageCarePrice) price).setCustomer(new Customer(customerID));
						try{
							pdCustomerImageCarePrice.create(trans, (CustomerImageCarePrice) price);
						} catch (Exception ex){
							String[] fields = { "customer_id", "product_id", "sizedefinition_id", "startdate" };
							Object[] values = { customerID, firstID,
									secondID, 
									checkDate };
							long ID = HelperService.getIDByCode(trans,
									"CustomerImageCarePrice",
									"CustomerImageCarePrice_id",
									fields.length, fields, values);
							price.setID(ID);
							pdCustomerImageCarePrice.loadInfo(trans, (CustomerImageCarePrice) price);
							String message = msgDuplicatePriceFound + " " 
									+ pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID())
									+ " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
                    // Easy care prices are keyed only by the product list entry and the start
                    // date. No type-specific columns are read for them.
                    if(price instanceof CustomerEasyCarePrice){
                        plpc.setID(firstID);
                        ((CustomerEasyCarePrice) price).setProductListPerCustomer(plpc);
                        try{
                            pdCustomerEasyCarePrice.create(trans, (CustomerEasyCarePrice) price);
                        } catch (Exception ex){
                            String[] fields = { "Productlistpercustomer_Id", "startdate"};
                            Object[] values = { firstID, checkDate };
                            long ID = HelperService.getIDByCode(trans,
                                    "CustomerEasyCarePrice",
                                    "CustomerEasyCarePrice_id",
                                    fields.length, fields, values);
                            price.setID(ID);
                            pdCustomerEasyCarePrice.loadInfo(trans, (CustomerEasyCarePrice) price);
                            String message = msgDuplicatePriceFound + " " 
                                    + pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID())
                                    + " - " + price.getTimestamp();
                            log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
                            throw new ServerArchipelException(ex.getMessage());
                        }
                    }
					
					// The new price is logged only after a successful insert.
					log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, priceNew);
				} else {
					log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, msgNotUpd);
				}
				cnt++;
			}

			// No prices found
			if (cnt == 0) {
				log.addMessageLinePlusNewLine(resPrice.getString("msgNoPricesFound"));
				log.addMessageLinePlusNewLine(" ");
			}

		} catch (java.sql.SQLException ex) {
			// SQL errors go to the server exception handler. Exceptions of the type this method
			// declares are not caught here and reach the caller.
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Only the result set is closed here. The statement belongs to the caller, which may
			// reuse it for further calls.
			try{
				DbUtils.close(rs);
			} catch (Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	/**
	 * Create the new wearer employment price at an anniversary date
	 */
	private void createWearerEmpPriceUpdateAtAnniversaryDate(Transaction trans, PreparedStatement stmt, 
			WearerEmpPrice price, WearerEmployment wearerEmp, long customerID, double perc, 
			int decimals, Date checkDate, ScheduledProcessLogFile log) throws ServerArchipelException {
		ResultSet rs = null;
		String msgNotUpd = resPrice.getString("msgUpdPriceAnniversaryDate_10");
		
		log.addMessageLine("");
		log.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_11") + " " 
				+ resPrice.getString("msgUpdPriceAnniversaryDate_9") + ": " + perc + "%");
		try {
			int i = 1;
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setLong(i++, customerID);
			rs = stmt.executeQuery();

			// Unlike the customer price variant, an empty result writes no no-prices line, so only
			// the heading appears in the log.
			while (rs.next()) {
				// The single employment object is re-pointed at each row's id before it is
				// attached to the reused price object.
				wearerEmp.setID(rs.getLong(1));
				double priceOld = rs.getDouble(2);
				long wearerNumber = rs.getLong(3);
				String wearerName = rs.getString(4);
				int sequence = rs.getInt(5);
				
				// Same rounding rule as for customer prices. For example, 20.00 at 3 percent with
				// 2 decimals gives 20.60.
				double priceNew = ABSUtil.round(priceOld + (priceOld * perc / 100), decimals);
				if(priceOld != priceNew){
					price.setPrice(priceNew);
					price.setStartDate(checkDate);
					price.setWearerEmployment(wearerEmp);
					try{
						pdWearerEmpPrice.create(trans, price);
					} catch (Exception ex){
						String[] fields = { "weareremployment_id", "startdate"};
						Object[] values = { price.getWearerEmployment().getID(), checkDate };
						long ID = HelperService.getIDByCode(trans,
								"WearerEmpPrice",
								"WearerEmpPrice_id",
								fields.length, fields, values);
						price.setID(ID);
						pdWearerEmpPrice.loadInfo(trans, price);
						String message = resPrice.getString("msgDuplicatePriceFound") + " " 
								+ pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID())
								+ " - " + price.getTimestamp();
						// The wearer number, name and sequence fill the product, description and
						// size columns of the log. The remaining text columns are left empty.
						log.addLinePrice(String.valueOf(wearerNumber), wearerName, String.valueOf(sequence), 
								"", "", "", "", priceOld, message);
						throw new ServerArchipelException(ex.getMessage());
					}
					log.addLinePrice(String.valueOf(wearerNumber), wearerName, String.valueOf(sequence), 
							"", "", "", "", priceOld, priceNew);
				} else {
					log.addLinePrice(String.valueOf(wearerNumber), wearerName, String.valueOf(sequence), 
							"", "", "", "", priceOld, msgNotUpd);
				}

			}

		} catch (java.sql.SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try{
				DbUtils.close(rs);
			} catch (Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

}
