package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class PricesPDHelper extends MethodObject implements IPricesPDHelper {
	
	ABSResourceBundle resPrice = null;

	/**
	 * Header widths must match the field widths in writeLineLogSign so the columns line up. Both
	 * dashed rules are 132 characters wide.
	 */
	private void writeHeaderLogSign(ScheduledProcessLogFile log) throws ServerArchipelException {

		log.addMessageLinePlusNewLine(ABSUtil.rightPad("-", 132, '-'));
		// The first title line leaves 35 + 1 blanks, which is the width of the number and name
		// columns (9 + 1 + 24 + 1) in the second title line. The three labels after that sit above
		// the date, weeks and CPI columns.
		log.addMessageLinePlusNewLine(
				ABSUtil.rightPad(" ", 35, ' ') + " " + 
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_22"), 12, ' ') + "  " +
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_24"), 15, ' ') + "  " +
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_26"), 5, ' ') + "  " +
				ABSUtil.rightPad(" ", 57, ' '));

		// Each "%" column is left padded (right aligned), the same way the values are in
		// writeLineLogSign.
		log.addMessageLinePlusNewLine(
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_20"), 9, ' ') + " " + 
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_21"), 24, ' ') + "  " +
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_23"), 12, ' ') + "  " +
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_25"), 15, ' ') + "  " +
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_27"), 5, ' ') + "  " +
				
				ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_4") + "%", 7, ' ') + "  " +
				ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_5") + "%", 7, ' ') + "  " +
				ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_30") + "%", 12, ' ') + "  " +
				ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_7") + "%", 7, ' ') + "  " +
				ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_8") + "%", 7, ' ') + "  " +
				ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_31") + "%", 7, ' ') + "  ");

		log.addMessageLinePlusNewLine(ABSUtil.rightPad("-", 132, '-'));

	}


	/**
	 * Writes one row per customer under the header. The percentage columns are blank when cpiBased
	 * is true or when the percentage is zero, so only fixed, non-zero adjustments are printed.
	 */
	private void writeLineLogSign(ScheduledProcessLogFile log, String customerNumber, String customerName, Date dt,
			long weeks, boolean cpiBased, double rent, double wash, double repl, double sales, double weight) 
			throws ServerArchipelException {
				
		// A new formatter is made on each call because SimpleDateFormat keeps state and is not
		// thread safe.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		log.addMessageLinePlusNewLine(
				ABSUtil.rightPad(customerNumber, 9, ' ') + " " + 
				ABSUtil.rightPadAndTrim(customerName, 24, ' ') + "  " +
				ABSUtil.rightPad(df.format(dt), 12, ' ') + "  " +
				ABSUtil.LeftPad("" + weeks, 15, ' ') + "  " +
				ABSUtil.rightPad(cpiBased ? resPrice.getString("msgUpdPriceAnniversaryDate_28") : resPrice.getString("msgUpdPriceAnniversaryDate_29"), 5, ' ') + "  " +
				
				ABSUtil.LeftPad((cpiBased==false && rent!=0) ? (formatPercentage(rent)  + "%"): " ", 7, ' ') + "  " +
				ABSUtil.LeftPad((cpiBased==false && wash!=0) ? (formatPercentage(wash)  + "%"): " ", 7, ' ') + "  " +
				ABSUtil.LeftPad((cpiBased==false && repl!=0) ? (formatPercentage(repl)  + "%"): " ", 12, ' ') + "  " +
				ABSUtil.LeftPad((cpiBased==false && sales!=0) ? (formatPercentage(sales) + "%"): " ", 7, ' ') + "  " +
				ABSUtil.LeftPad((cpiBased==false && weight!=0) ? (formatPercentage(weight)+ "%"): " ", 7, ' ') + "  " +
				ABSUtil.LeftPad((cpiBased==false && rent!=0) ? (formatPercentage(rent) + "%") : " ", 7, ' ') + "  ");

	}
	

	/**
	 * Formats a percentage as exactly two decimals, with no grouping, left padded to 5 characters.
	 * For example, 5.5 gives " 5.50" and 12.345 gives "12.35" when the decimal separator is ".".
	 * NumberFormat.getInstance uses the default locale, so the separator can be "," instead.
	 * setMaximumIntegerDigits(2) drops the high digits of larger values, so 123.4 prints as
	 * "23.40".
	 */
	private String formatPercentage(double val){
		
		NumberFormat nf = NumberFormat.getInstance();
		
		nf.setMaximumFractionDigits(2); 
		nf.setMinimumFractionDigits(2); 
		nf.setMaximumIntegerDigits(2);
		nf.setGroupingUsed(false);
		
		return ABSUtil.LeftPad(nf.format(val),5,' ');
	}
	
		
	/**
	 * This method returns a prepared statement for customers' updates and checks.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateCustomer(Connection conn, boolean groupByRoute) throws SQLException {

		// Both queries bind the same five parameters in the same order: plant, the date active
		// limit, the next anniversary date limit, and the inactive date twice.
		String sql = "";
		
		// Each customer is placed by the lowest route number among its route stops in the
		// customer's own plant. A customer with no route stop gets a null routeNumber, and where
		// nulls sort depends on the database.
		if(groupByRoute) { // order by route, then by customerNumber

			// Only the latest contract row per customer is kept. That row must be active by the
			// given date, must have anniversarypriceadj other than 1, and must have its
			// anniversary already due. The row must also still be active, or be inactive with
			// continueservice = 'Y'.
			sql = "select c.customer_id, cpc.anniversarypriceadj, cpc.nextanniversarydate, " +
					" \t\t\t\tcpc.signalingweeks, cpc.cpibased, cc.decimals, " +
					" \t\t\t\tcpc.fixedrentperc, cpc.fixedwashperc, cpc.fixedweightperc, " +
					"        cpc.fixedreplaceperc, cpc.fixedsalesperc, cpc.fixedimagecareperc, " +
					"        c.customernumber, c.name, cpc.contractspercustomer_id, " +
					"        c.garmentrentspecification, " +
					" \t\t\t\t(select min(r.routenumber) from route r, routestop rs " +
					"\t\t\t\t\twhere c.customer_id = rs.customer_id and rs.route_id = r.route_id and r.plant_id = b.plant_id) routeNumber " +
					"\tfrom contractspercustomer cpc, " +
					" \t\t\t\tcustomer c,  " +
					" \t\t\t\tcurrency cc, businessunit b   " +
					"\twhere cpc.customer_id = c.customer_id and " +
					" \t\t\t\tc.currency_id = cc.currency_id and " +
					" \t\t\t\tc.defaultbusinessunit_id = b.businessunit_id and " +
					" \t\t\t\tb.plant_id = ? and " +
					" \t\t\t\tcpc.dateactive = (select max(y.dateactive) from contractspercustomer y   " +
											"\t\t\t\t\t\t\t\t\t\t\t\twhere y.dateactive <= ? and   " +
											"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.anniversarypriceadj != 1 and   " +
											"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.nextanniversarydate <= ? and  " +
											"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.customer_id = cpc.customer_id) and  " +
					"\t\t\t\t( cpc.dateinactive >= ? OR ( cpc.dateinactive <= ? and cpc.continueservice = 'Y' ) )    " +
				"order by routeNumber, c.customernumber ";
			
		} else { //normal order by Customer Number only !
			
			sql = "select cpc.customer_id, cpc.anniversarypriceadj, cpc.nextanniversarydate, " +
					"\t\t\t\tcpc.signalingweeks, cpc.cpibased, cc.decimals, " +
					"\t\t\t\tcpc.fixedrentperc, cpc.fixedwashperc, cpc.fixedweightperc, " +
					"       cpc.fixedreplaceperc, cpc.fixedsalesperc, cpc.fixedimagecareperc, " +
					"       c.customernumber, c.name, cpc.contractspercustomer_id, " +
					"       c.garmentrentspecification " +
					"\tfrom contractspercustomer cpc, customer c,  " +
					"currency cc, businessunit b  " +
					"\twhere cpc.customer_id = c.customer_id and " +
					"\t\t\t\tc.currency_id = cc.currency_id and " +
					"\t\t\t\tc.defaultbusinessunit_id = b.businessunit_id and " +
					"\t\t\t\tb.plant_id = ? and " +
					"\t\t\t\tcpc.dateactive = (select max(y.dateactive) from contractspercustomer y  " +
	 										"\t\t\t\t\t\t\t\t\t\t\t\twhere y.dateactive <= ? and  " +
	 										"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.anniversarypriceadj != 1 and  " +
	 										"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.nextanniversarydate <= ? and " +
	 										"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.customer_id = cpc.customer_id) and " +
					"\t\t\t\t( cpc.dateinactive >= ? OR ( cpc.dateinactive <= ? and cpc.continueservice = 'Y' ) )   " +
				"order by c.customernumber ";
			
		}
		
		return conn.prepareStatement(sql);
	}
	
		
	/**
	 * This is the preparation for the query on washes.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateWash(Connection conn) throws SQLException {

		// Returns the wash price in effect just before the given date for each product line of one
		// customer. A product line that already has a price starting on or after that date is left
		// out, so it is not repriced twice. The product line itself must be active on that date.
		// There are six parameters: date, date, date, date active, date inactive, customer id.
		String sql = "select a.productlistpercustomer_id, null, a.price, " + 
				"\t\t\t\tC.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, E.CODE, " +
				"\t\t\t\ta.pricetype " +
				"\tfrom customerwashprice a, productlistpercustomer b, product c, sizedefinition d, finishingmethod e " +
				"\twhere a.productlistpercustomer_id = b.productlistpercustomer_id and " +
				"\t\t\t\tb.product_id = c.product_id and " +
				"\t\t\t\tb.sizedefinition_id = d.sizedefinition_id and " +
				"\t\t\t\tb.finishingmethod_id = e.finishingmethod_id and " +
				"\t\t\t\ta.startdate < ? and " +
				"\t\t\t\ta.startdate = (select max(y.startdate) from customerwashprice y  " +
				"\t\t\t\t\t\t\t\t\t\t\t\twhere y.productlistpercustomer_id = a.productlistpercustomer_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.startdate < ? ) and  " +
				"\t\t\t\tnot exists (select x.customerwashprice_id from customerwashprice x  " +
				"\t\t\t\t\t\t\t\t\t\twhere x.productlistpercustomer_id = a.productlistpercustomer_id and  " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.startdate >= ?) and " +
				"\t\t\t\texists (select z.productlistpercustomer_id from productlistpercustomer z " +
				"\t\t\t\t\t\t\t\t\t\twhere a.productlistpercustomer_id = z.productlistpercustomer_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tz.dateactive <= ? and ? <= z.dateinactive) and " +
				"\t\t\t\tb.customer_id = ?";
										

		return conn.prepareStatement(sql);
	}


	
	/**
	 * This is the preparation for the query on image care.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateImageCare(Connection conn) throws SQLException {
			
		// The current price is found per customer, product and size. Products that already have a
		// price on or after the date are skipped. There are four parameters: date, date, date,
		// customer id. The finishing code column is an empty string because this table has no
		// finishing method.
		String sql = "select c.product_id, d.sizedefinition_id, a.price, " +
		"    C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, '' " +
		" from CUSTOMERIMAGECAREPRICE a, product c, sizedefinition d " +
		" where a.product_id = c.product_id and " +
		"       a.sizedefinition_id = d.sizedefinition_id and " +
		"       a.startdate < ? and " +
		"       a.startdate = (select max(y.startdate) from CUSTOMERIMAGECAREPRICE y " +
		"                       where y.customer_id = a.customer_id and " +
		"                             y.product_id = a.product_id and " +
		"                             y.sizedefinition_id = a.sizedefinition_id and " +
		"                             y.startdate < ?) and " +
		"       not exists (select x.CUSTOMERIMAGECAREPRICE_id from CUSTOMERIMAGECAREPRICE x " +
		"                   where x.customer_id = a.customer_id and " +
		"                         x.product_id = a.product_id and " +
		"                         x.sizedefinition_id = a.sizedefinition_id and " +
		"                         x.startdate >= ?) and " +
		"       a.customer_id = ?";
		
		return conn.prepareStatement(sql);
	}

	
	private PreparedStatement preparePriceUpdateAtAnniversaryDateWearerFunction(Connection conn) throws SQLException {
		// There are four parameters, in this order: customer id, the date limit for the latest
		// start, the date again, and the date for the "already has a new price" check. The result
		// is ordered by function code.
		String sql = "select distinct f.wearerfunction_id, d.price, f.code, f.description \n"
					+"from  wearerfunction f, defaultwearerprice d \n"
					+"where d.wearerfunction_id = f.wearerfunction_id\n"
					+"and f.customer_id = ?\n"
					+"and d.startdate = (select max(dd.startdate) from defaultwearerprice dd where dd.wearerfunction_id = f.wearerfunction_id and dd.startdate < ?)\n"
					+"and d.startdate < ?\n"
					+"and not exists (select dd.defaultwearerprice_id from defaultwearerprice dd where dd.wearerfunction_id = f.wearerfunction_id and dd.startdate >= ?)\n"
					+"order by f.code";
		
		return conn.prepareStatement(sql);
	}
		

	/**
	 * This is the preparation for the query on rent.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateRent(Connection conn) throws SQLException {
					
		// The latest price is chosen separately for each combination of changesperweek, typeofrent
		// and invoicefrequencynumber, so one product line can give several rows. Those three
		// values are returned as extra columns after the common layout. There are six parameters:
		// date, date, date, date active, date inactive, customer id.
		String sql = "select a.productlistpercustomer_id, null, a.price, " +
				"       C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, E.CODE, " +
				"       a.changesperweek, a.typeofrent, a.invoicefrequencynumber " +
	 			" from customerrentprice a, productlistpercustomer b, product c, sizedefinition d, finishingmethod e " +
		 		" where a.productlistpercustomer_id = b.productlistpercustomer_id and " +
		 		"       b.product_id = c.product_id and " +
		 		"       b.sizedefinition_id = d.sizedefinition_id and " +
		 		"       b.finishingmethod_id = e.finishingmethod_id and " +
		 		"       a.startdate < ? and " +
		 		"       a.startdate = (select max(y.startdate) from customerrentprice y  " +
		 		"                       where y.productlistpercustomer_id = a.productlistpercustomer_id and " +
		 		"                             y.startdate < ? and y.changesperweek = a.changesperweek and y.typeofrent = a.typeofrent and " +
		 		"                             y.invoicefrequencynumber = a.invoicefrequencynumber) and  " +
		 		"       not exists (select x.customerrentprice_id from customerrentprice x  " +
		 		"                   where x.productlistpercustomer_id = a.productlistpercustomer_id and  " +
		 		"                         x.startdate >= ? and x.changesperweek = a.changesperweek and x.typeofrent = a.typeofrent and " +
		 		"                         x.invoicefrequencynumber = a.invoicefrequencynumber) and " +
		 		"       exists (select z.productlistpercustomer_id from productlistpercustomer z " +
		 		"                   where a.productlistpercustomer_id = z.productlistpercustomer_id and " +
		 		"                         z.dateactive <= ? and ? <= z.dateinactive) and " +
		 		"       b.customer_id = ?";

		return conn.prepareStatement(sql);
	}
	

	
	/**
	 * This is the preparation for the query on replacements.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateRepl(Connection conn) throws SQLException {
		// The current replacement price is found per customer, product and size. Entries that
		// already have a price on or after the date are skipped. There are four parameters: date,
		// date, date, customer id.
		String sql = "select c.product_id, d.sizedefinition_id, a.price, " +
				"    C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, ''  " +
				"\tfrom customerreplacementprice a, product c, sizedefinition d " +
				"\twhere a.product_id = c.product_id and " +
				"\t\t\t\ta.sizedefinition_id = d.sizedefinition_id and " +
				"\t\t\t\ta.startdate < ? and " +
				"\t\t\t\ta.startdate = (select max(y.startdate) from customerreplacementprice y " +
				"\t\t\t\t\t\t\t\t\t\t\t\twhere y.customer_id = a.customer_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.product_id = a.product_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.sizedefinition_id = a.sizedefinition_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.startdate < ?) and " +
				"\t\t\t\tnot exists (select x.customerreplacementprice_id from customerreplacementprice x " +
				"\t\t\t\t\t\t\t\t\t\twhere x.customer_id = a.customer_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.product_id = a.product_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.sizedefinition_id = a.sizedefinition_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.startdate >= ?) and " +
				"\t\t\t\ta.customer_id = ?";

		return conn.prepareStatement(sql);

	}
	
	
	/**
	 * This is the preparation for the query on sales.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateSales(Connection conn) throws SQLException {
		
		// The same rule applies to sales prices, keyed by customer, product and size, with four
		// parameters: date, date, date, customer id.
		String sql = "select c.product_id, d.sizedefinition_id, a.price, " +
				"    C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, '' " +
				"\tfrom customersalesprice a, product c, sizedefinition d " +
				"\twhere a.product_id = c.product_id and " +
				"\t\t\t\ta.sizedefinition_id = d.sizedefinition_id and " +
				"\t\t\t\ta.startdate < ? and " +
				"\t\t\t\ta.startdate = (select max(y.startdate) from customersalesprice y " +
				"\t\t\t\t\t\t\t\t\t\t\t\twhere y.customer_id = a.customer_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.product_id = a.product_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.sizedefinition_id = a.sizedefinition_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.startdate < ?) and " +
				"\t\t\t\tnot exists (select x.customersalesprice_id from customersalesprice x " +
				"\t\t\t\t\t\t\t\t\t\twhere x.customer_id = a.customer_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.product_id = a.product_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.sizedefinition_id = a.sizedefinition_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.startdate >= ?) and " +
				"\t\t\t\ta.customer_id = ?";

		return conn.prepareStatement(sql);
	}


	private PreparedStatement preparePriceUpdateAtAnniversaryDateWeight(Connection conn) throws SQLException {

		// Prices are kept apart per soil value, and the soil is returned as the last column. The
		// size and finishing code columns are empty strings because weighing categories have none.
		// The weighing category must be active on the date. There are six parameters: date, date,
		// date, date active, date inactive, customer id.
		String sql = "select a.weighingcategpercustomer_id, null, a.price, " + 
				" \t\t\t\tC.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY") + ", '', '', A.SOIL " +
				"\tfrom customerweightprice a, weighingcategpercustomer b, weighingcategory c " +
				"\twhere a.weighingcategpercustomer_id = b.weighingcategpercustomer_id and  " +
				"\t\t\t\tb.weighingcategory_id = c.weighingcategory_id and  " +
				"\t\t\t\ta.startdate < ? and  " +
				"\t\t\t\ta.startdate = (select max(y.startdate) from customerweightprice y  " +
				"\t\t\t\t\t\t\t\t\t\t\t\twhere y.weighingcategpercustomer_id = a.weighingcategpercustomer_id and  " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.soil = a.soil and  " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.startdate < ?) and  " +
				"\t\t\t\tnot exists (select x.customerweightprice_id from customerweightprice x  " +
				"\t\t\t\t\t\t\t\t\t\twhere x.weighingcategpercustomer_id = a.weighingcategpercustomer_id and  " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.soil = a.soil and  " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.startdate >= ?) and " +
				"\t\t\t\texists (select z.weighingcategpercustomer_id from weighingcategpercustomer z " +
				"\t\t\t\t\t\t\t\twhere a.weighingcategpercustomer_id = z.weighingcategpercustomer_id and " +
				"\t\t\t\t\t\t\t\tz.dateactive <= ? and ? <= z.dateinactive) and " +
				"\t\t\t\tb.customer_id = ?";
			
		return conn.prepareStatement(sql);
	}

	
	private PreparedStatement preparePriceUpdateAtAnniversaryWearerEmp(Connection conn) throws SQLException {
		
		// Returns the price per wearer employment. A price is kept only while the wearer is active
		// on the date, and is left out when a newer price already starts on or after the date.
		// There are six parameters: date, date, date, date active, date inactive, customer id.
		String sql = "select b.weareremployment_id, a.price, c.wearernumber, c.fullname, b.sequencenumber " +
				"\tfrom wearerempprice a, weareremployment b, wearer c " +
				"\twhere a.weareremployment_id = b.weareremployment_id and " +
				"\t\t\t\tb.wearer_id = c.wearer_id and  " +
				"\t\t\t\ta.startdate < ? and  " +
				"\t\t\t\ta.startdate = (select max(y.startdate) from wearerempprice y  " +
				"\t\t\t\t\t\t\t\t\t\t\t\twhere y.weareremployment_id = a.weareremployment_id and  " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.startdate < ?) and  " +
				"\t\t\t\tnot exists (select x.wearerempprice_id from wearerempprice x  " +
				"\t\t\t\t\t\t\t\t\t\twhere x.weareremployment_id = a.weareremployment_id and  " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.startdate >= ?) and " +
				"\t\t\t\texists (select z.wearer_id from wearer z " +
				"\t\t\t\t\t\t\t\twhere c.wearer_id = z.wearer_id and " +
				"\t\t\t\t\t\t\t\tz.dateactive <= ? and ? <= z.dateinactive) and " +
				"\t\t\t\tc.customer_id = ?";
				
		return conn.prepareStatement(sql);
		
	}
	
	
	
}
