package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import java.sql.Connection;
import java.sql.PreparedStatement;

public class StatusQuoScheduledProcess extends MethodObject {
	/**
	 * Size id of the star size: a product list entry with this size applies to every size of the
	 * product that has no entry of its own; -1 until set.
	 */
	private long sizeStarID = -1L;
	/**
	 * Wrapped around both business unit columns so the comparison ignores sign, so a business unit
	 * stored as a negative id still matches its positive counterpart; set both to empty strings to
	 * compare the raw values.
	 */
	private String absBEGIN = "abs(";
	private String absEND = ")";
	// checkInvoicedBU: if false, the invoice business unit of the customer
	// activity is ignored.
	private boolean checkInvoicedBU = true;

	/**
	 * Counts unique items in circulation that are still within full rent and whose customer
	 * product list entry allows deposit stock, grouped per wearer employment, distribution point,
	 * product, size and finishing method; with sqOnWearerLevel false the SQ item lookup gets null
	 * in place of the wearer employment.
	 */
	private PreparedStatement prepareSQItemInCircOnUniqueItemForRent(Connection conn, boolean sqOnWearerLevel) throws Exception {
		String strSQL = new StringBuilder()
			.append("select we.distributionpoint_id, ")
			.append("       dp.department_id, ")
			.append("       we.weareremployment_id, ")
			.append("       ui.product_id, ")
			.append("       ui.sizedefinition_id, ")
			.append("       (").append(sqlWearerInventoryFinishingMethod(sqOnWearerLevel)).append("), ")
			.append("       w.customer_id, ")
			.append("       (").append(getsqitemincirculation("we.distributionpoint_id", (sqOnWearerLevel ? "we.weareremployment_id" : "null"), "ui.product_id", "ui.sizedefinition_id", "(" + sqlWearerInventoryFinishingMethod(sqOnWearerLevel) + ")")).append("), ")
			.append("       count(ui.uniqueitem_id) ")	
			.append("  from uniqueitem ui, uniqueitemfixedinfo uifi, reasoncode rc, ")
			.append("       weareremployment we, wearer w, distributionpoint dp, ")
			.append("       product p, productgroup pg, customeractivities ca ")
			.append(" where ui.status_id = ? ")
			.append("   and ui.uniqueitem_id = uifi.uniqueitem_id ")
			.append("   and uifi.reasoncode_id = rc.reasoncode_id ")
			.append("   and rc.calculaterentonstock = 'Y' ")
			.append("   and ui.lastweareremployment_link_id = we.weareremployment_id ")
			.append("   and we.wearer_id = w.wearer_id ")
			.append("   and we.distributionpoint_id = dp.distributionpoint_id ")
			.append("   and p.product_id = ui.product_id ")
			.append("   and pg.productgroup_id = p.productgroup_id ")
			.append("   and ca.activity_id = pg.activity_id ")
			.append("   and ca.customer_id = w.customer_id ")
			.append("   and ca.processbusinessunit_id = ? ")
			.append("   and ").append(checkInvoicedBU ? "ca.invoicebusinessunit_id = ? " : " 1=1 ")
			.append("   and ").append(absBEGIN).append("ca.processbusinessunit_id").append(absEND).append(" = ").append(absBEGIN).append("ui.businessunit_id").append(absEND)
			.append("   and 'Y' = ")	
			.append("       (select p.depositstockallowed ")
			.append("          from productlistpercustomer p ")
			.append("         where p.productlistpercustomer_id = ")
			.append("              (select coalesce((select productlistpercustomer_id ")
			.append("                                  from productlistpercustomer ")
			.append("                                 where customer_id = w.customer_id ")
			.append("                                   and product_id = ui.product_id ")
			.append("                                   and sizedefinition_id = ui.sizedefinition_id ")
			.append("                                   and finishingmethod_id = (").append(sqlWearerInventoryFinishingMethod(sqOnWearerLevel)).append(")")
			.append("                                   and productlistpercustomer.dateactive <= ? ") // only the productslistpercustomer available during the current sq are used
			.append("                                   and productlistpercustomer.dateinactive >= ? ")
			.append("                                   ), ")
			.append("                                (case ui.sizedefinition_id  ")
			.append("                                  when ? then ") // StarSizeID
			.append("                                   -1 ")
			.append("                                  else ")
			.append("                                  coalesce((select productlistpercustomer_id ")
			.append("                                              from productlistpercustomer ")
			.append("                                             where customer_id = w.customer_id ")
			.append("                                               and product_id = ui.product_id ")
			.append("                                               and sizedefinition_id = ? ") // StarSizeID
			.append("                                               and finishingmethod_id = (").append(sqlWearerInventoryFinishingMethod(sqOnWearerLevel)).append(")")
			.append("                                               and productlistpercustomer.dateactive <= ? ") // only the productslistpercustomer available during the current sq are used
			.append("                                               and productlistpercustomer.dateinactive >= ? ")
			.append("                                               ), ")
			.append("                                            -1) ") // -1 matches no product list entry
			.append("                                end)) ")
			.append("                  from dual)) ")
			.append("   and uifi.enddatefullrent > ? ")
			.append(" group by we.weareremployment_id, ")
			.append("          dp.department_id, ")
			.append("          w.customer_id, ")
			.append("          we.distributionpoint_id, ")
			.append("          ui.product_id, ")
			.append("          ui.sizedefinition_id, ")
			.append("          ui.finishingmethod_id, ")
			.append("          6 ").toString();
		// The statement has eleven placeholders when checkInvoicedBU is true and ten when it is
		// false, because the invoice business unit parameter is left out; the caller must bind in
		// the same order: status, process business unit, optional invoice business unit, two SQ
		// period dates, the star size twice, two more SQ period dates, then the full-rent end
		// date.
		return conn.prepareStatement(strSQL);
	}

	/**
	 * Returns only the SQL text, not a prepared statement; the five placeholders are header id,
	 * distribution point, product, size and finishing method, in that order, and the connection is
	 * not used.
	 */
	private String prepareSQItemIDOnUniqueItemForRent(Connection conn) throws Exception {
		String strSQL = "select sq.sqitemincirculation_id\n" +
								"from sqitemincirculation sq \n" +
								"where sq.statusquoheader_id = ? and\n" +
								"      sq.distributionpoint_link_id = ? and\n" +
								"      sq.product_link_id = ? and\n" +
								"      sq.sizedefinition_link_id = ? and\n" +
								"      sq.finishingmethod_id = ? ";
		return strSQL;
	}

	/**
	 * Rolls SQ items in circulation up into the customer product list entries active during the
	 * status quo period, only for products whose type of merchandise is 2.
	 */
	private PreparedStatement prepareSQTotalItemsInCirculationInThePLPC(Connection conn) throws Exception {
		// The same condition is used for both subqueries, so its three placeholders (header id,
		// period start, period end) are bound twice, followed by the two date placeholders of the
		// outer where clause: eight in total.
		String sqlWhere = new StringBuilder()
			.append("sqi.statusquoheader_id = ?\n")
			.append("and sqi.customer_link_id = plpc.customer_id\n")
			.append("and sqi.product_link_id = plpc.product_id\n")
			.append("and sqi.finishingmethod_id = plpc.finishingmethod_id\n")
			.append("and (    sqi.sizedefinition_link_id = plpc.sizedefinition_id ")
			.append("   or   (plpc.sizedefinition_id = ").append(sizeStarID).append(" \n")
			.append("   and not exists(\n")
			.append("          select 1\n")
			.append("          from productlistpercustomer plpc2\n")
			.append("          where sqi.customer_link_id = plpc2.customer_id\n")
			.append("            and sqi.product_link_id = plpc2.product_id\n")
			.append("            and sqi.sizedefinition_link_id = plpc2.sizedefinition_id\n")
			.append("            and sqi.finishingmethod_id = plpc2.finishingmethod_id\n")
			.append("            and plpc2.dateactive <= ?\n")
			.append("            and plpc2.dateinactive > ?\n")
			.append("           )\n")
			.append("  )\n")
			.append(" )").toString();
		String strSQL = new StringBuilder()
			.append("update productlistpercustomer plpc\n")
			.append("set plpc.totalincirculation = nvl(plpc.totalincirculation, 0) + (\n")
			.append("select nvl(sum(sqi.totalcircinv), 0)\n")
			.append("from sqitemInCirculation sqi \n")
			.append("where\n")
			.append(sqlWhere).append("),\n")
			.append("plpc.totalincirculationcharged = nvl(plpc.totalincirculationcharged, 0) + (\n")
			.append("select nvl(sum(sqi.qtyrentedperpiece + sqi.qtyrentedother + sqi.qtyrenteddepositstock + ")
			.append("               decode(sqi.chargeafterdepreciation , 'Y', sqi.beyondlifetimecirc,0) \n")
			.append("       ), 0) \n")
			.append("from sqitemInCirculation sqi \n")
			.append("where\n")
			.append(sqlWhere).append(")\n")
			.append("where\n")
			.append("    plpc.dateactive <= ?\n") // the query must processed only the productslistpercustomer available during the current sq
			.append("    and plpc.dateinactive > ?\n")
			.append("    and ").append(2)
			.append(" = (select p.typeofmerchandise from product p where plpc.product_id = p.product_id) ")
			.toString();
		// Adds to the running totals rather than replacing them, so running it twice for the same
		// status quo header counts the items twice; nvl makes a null total start from 0 and an
		// empty sum add 0.
		return conn.prepareStatement(strSQL);
	}

	/**
	 * Builds the select list of per-category quantities for unique items; each column sums a
	 * correlated count over the outer alias b, so the outer query must join uniqueitem as b and
	 * customer information as i.
	 */
	private String getSQItemInCircOnUniqueItemOracle() {
    // The placeholders must be bound strictly in textual order across all columns; adding or
    // reordering a column shifts every later binding. A date of 01/01/0001 stands for an empty
    // date, so a null or that date on enddatefreeextra means the free extra garment never ends.
    String strSQL ="\t\t\t\tsum((select count(*) from uniqueitem x where x.uniqueitem_id = b.uniqueitem_id)) qtyTotal, \n" + 
				           "\t\t\t\tsum((select count(*) from uniqueitem x, uniqueitemnonpool y \n" + 
    			           "\t\t\t\t\t\t\twhere x.uniqueitem_id = b.uniqueitem_id and \n" + 
    			           "\t\t\t\t\t\t\t\t\t\tx.uniqueitem_id = y.uniqueitem_id and \n" + 
                           "                    x.status_id = ? and \n" + 
    			           "\t\t\t\t\t\t\t\t\t\tx.customerowned = 'Y')) qtyCOG, \n" + 
    			           "\t\t\t\tsum((select count(*) from uniqueitem x, uniqueitemnonpool y \n" + 
    			           "\t\t\t\t\t\t\twhere x.uniqueitem_id = b.uniqueitem_id and  \n" + 
    			           "\t\t\t\t\t\t\t\t\t\tx.uniqueitem_id = y.uniqueitem_id and \n" +
                           "                    nvl(x.leaseweeks, 0) = 0 and x.status_id = ? and \n" + 
    			           "\t\t\t\t\t\t\t\t\t\ty.freeextragarment = 'Y' and \n" +  
                           "                    (y.enddatefreeextra > ? or nvl(y.enddatefreeextra, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) and \n" + 
                           "                    not (x.customerowned = 'Y'))) qtyFree, \n" + 		
    		 	           "\t\t \t\tsum((select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t \n" + 
                           " \t\t\t\t\t\t\t\twhere t.customer_id = i.customer_id and \n" + 
    			           "\t\t\t\t\t\t\t\t\t\t\tf_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1)) qtyCustRentStop, \n" + 
                           " \t\t\t\tsum((select count(x.uniqueitem_id) from uniqueitemnonpool x, wearerinventory wi, uniqueitem z, uniqueitemfixedinfo zfi \n" + 
                           " \t\t\t\t\t\t\t\twhere x.wearerinventory_id = wi.wearerinventory_id and \n" + 
    			           "\t\t\t\t\t\t\t\t\t\t\tx.uniqueitem_id = b.uniqueitem_id and x.uniqueitem_id = z.uniqueitem_id and zfi.uniqueitem_id = z.uniqueitem_id and \n" + 
                           "                      nvl(z.leaseweeks, 0) = 0 and z.status_id = ? and \n" + 
    			           "\t\t\t\t\t\t\t\t\t\t\tnot (x.freeextragarment = 'Y' and (x.enddatefreeextra > ? or nvl(x.enddatefreeextra, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
    			           "\t\t\t\t\t\t\t\t\t\t\tnot (z.customerowned = 'Y') and \n" + 
                           "\t\t\t\t\t\t\t\t\t\t\t? between wi.temporaryrentstopstartdate and wi.temporaryrentstopenddate)) qtyRentStop, \n" + 
                           "\t\t\t\tsum((select count(*) from uniqueitem x, uniqueitemnonpool y, wearerinventory wi  \n" + 	
                           "\t\t\t\t\t\t\twhere x.uniqueitem_id = b.uniqueitem_id and   \n" + 
                           "\t\t\t\t\t\t\t\t\t\tx.uniqueitem_id = y.uniqueitem_id and  \n" + 
                           "\t\t\t\t\t\t\t\t\t\ty.wearerinventory_id = wi.wearerinventory_id and \n" + 
                           "\t\t\t\t\t\t\t\t\t\twi.season_id is not null and \n" + 
                           "\t\t\t\t\t\t\t\t\t\tnot exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?) and \n" + 
    			           "                    nvl(x.leaseweeks, 0) = 0 and x.status_id = ? and  \n" + 
                           "\t\t\t\t\t\t\t\t\t\tnot ((y.freeextragarment = 'Y' and (y.enddatefreeextra > ? or nvl(y.enddatefreeextra, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')))) and  \n" + 
                           "\t\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? >temporaryrentstopenddate) or \n" + 
                           "\t\t\t\t\t\t\t\t\t\t  (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
                           "                    not (x.customerowned = 'Y'))) qtyFreeSeason, \n" + 	
               "        sum((select count(*) from uniqueitem x, uniqueitemnonpool y, uniqueitemfixedinfo z, wearerinventory wi \n" + 	
               "              where x.uniqueitem_id = b.uniqueitem_id and  \n" + 
               "                    x.uniqueitem_id = y.uniqueitem_id and \n" + 
               "                    x.uniqueitem_id = z.uniqueitem_id and \n" + 
               "                    y.wearerinventory_id = wi.wearerinventory_id and \n" + 
               "                    nvl(x.leaseweeks, 0) = 0 and x.status_id = ? and \n" + 
               "                    z.enddatefullrent < ? and \n" + 
               "                    not ((y.freeextragarment = 'Y' and (y.enddatefreeextra > ? or nvl(y.enddatefreeextra, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')))) and \n" + 
               "                    ( (? < wi.temporaryrentstopstartdate or ? >temporaryrentstopenddate) or \n" + 
               "                      (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
               "                    (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and \n" + 
               "                    not (x.customerowned = 'Y'))) qtyBeyondLifeTime, \n" + 																				
               "        sum((select count(*) from uniqueitem x, uniqueitemnonpool y, uniqueitemfixedinfo z, wearerinventory wi \n" + 	
               "              where x.uniqueitem_id = b.uniqueitem_id and  \n" + 
               "                    x.uniqueitem_id = y.uniqueitem_id and \n" + 
               "                    x.uniqueitem_id = z.uniqueitem_id and \n" + 
               "                    y.wearerinventory_id = wi.wearerinventory_id and \n" + 
               "                    nvl(x.leaseweeks, 0) = 0 and x.status_id = ? and \n" + 
               "                    z.enddatefullrent>= ? and \n" + 
               "                    not ((y.freeextragarment = 'Y' and (y.enddatefreeextra > ? or nvl(y.enddatefreeextra, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')))) and \n" + 
               "                    ( (? < wi.temporaryrentstopstartdate or ? >temporaryrentstopenddate) or \n" + 
               "                      (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
               "                    (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and \n" + 
               "                    not (x.customerowned = 'Y') and i.ChargeAmortizedUniqueItems = 0 " +
               "                    and x.ResidualValueAmount = 0)) qtyFullyAmortized, \n" + 																
    			           "\t\t\t\tsum((select count(*) from uniqueitem x where x.uniqueitem_id = b.uniqueitem_id and x.status_id = ?)) qtyAssigned, \n" + 
    		   	           "\t\t\t\tsum((select count(*) from uniqueitem x where x.uniqueitem_id = b.uniqueitem_id and x.leaseweeks is not null and x.status_id = ?)) qtyLease, \n" + 
    		   	           " \t\t\t\tsum((select count(x.uniqueitem_id) from uniqueitemnonpool x, wearerinventory wi, uniqueitem z, uniqueitemfixedinfo zfi  \n" + 
    		   	           "\t\t\t\t\t\t\twhere x.wearerinventory_id = wi.wearerinventory_id and  \n" + 
    		   	           "  \t\t\t\t\t\t\t\t\tx.uniqueitem_id = b.uniqueitem_id and  \n" + 
    		   	           "                    x.uniqueitem_id = z.uniqueitem_id and  \n" + 
                           "                    zfi.uniqueitem_id = z.uniqueitem_id and  \n" +                 		   	 
                           "                    nvl(z.leaseweeks, 0) = 0 and \n" + 
    		   	           "                    z.status_id = ? and  \n" +                          		   	           
    		   	           "\t\t\t\t\t\t\t\t\t\tnot (x.freeextragarment = 'Y' and (x.enddatefreeextra > ? or nvl(x.enddatefreeextra, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\tnot (z.customerowned = 'Y') and \n" + 
                           "\t\t\t\t\t\t\t\t\t\tnot (zfi.enddatefullrent < ?) and \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? >temporaryrentstopenddate) or \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\t  (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
                           "                    (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and \n" + 
    		   	           "                    exists (select r.uniqueitem_id from uniqueitemflag r  \n" + 
    		   	           "                            where r.uniqueitem_id = z.uniqueitem_id and  \n" +  
    		   	           "                                  r.flag_id = ? and r.startdate <= ?))) qtyReplacement,  \n" + 
    		   	           " \t\t\t\tsum((select count(x.uniqueitem_id) from uniqueitemnonpool x, wearerinventory wi, uniqueitem z, uniqueitemfixedinfo zfi  \n" + 
    		   	           "\t\t\t\t\t\t\twhere x.wearerinventory_id = wi.wearerinventory_id and  \n" + 
    		   	           "  \t\t\t\t\t\t\t\t\tx.uniqueitem_id = b.uniqueitem_id and  \n" + 
                           "                    x.uniqueitem_id = z.uniqueitem_id and  \n" + 
                           "                    zfi.uniqueitem_id = z.uniqueitem_id and  \n" +                   		   	 
                           "                    nvl(z.leaseweeks, 0) = 0 and \n" + 
                           "                    z.status_id = ? and  \n" +                           		   	           
    		   	           "\t\t\t\t\t\t\t\t\t\tnot (x.freeextragarment = 'Y' and (x.enddatefreeextra > ? or nvl(x.enddatefreeextra, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\tnot (z.customerowned = 'Y') and \n" + 
                           "\t\t\t\t\t\t\t\t\t\tnot (zfi.enddatefullrent < ?) and \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? >temporaryrentstopenddate) or \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\t  (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
                           "                    (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and \n" + 
    		   	           "                    not exists (select r.uniqueitem_id from uniqueitemflag r  \n" + 
    		   	           "                            where r.uniqueitem_id = z.uniqueitem_id and  \n" +  
    		   	           "                                  r.flag_id = ? and r.startdate <= ?) and  \n" + 
    		   	           "                    exists (select r.uniqueitem_id from uniqueitemflag r  \n" + 
    		   	           "                            where r.uniqueitem_id = z.uniqueitem_id and  \n" +  
    		   	           "                                  r.flag_id = ? and r.startdate <= ?))) qtySubstitute,  \n" + 		   	           
    		   	           " \t\t\t\tsum((select count(x.uniqueitem_id) from uniqueitemnonpool x, wearerinventory wi, uniqueitem z, uniqueitemfixedinfo zfi  \n" + 
    		   	           "\t\t\t\t\t\t\twhere x.wearerinventory_id = wi.wearerinventory_id and  \n" + 
    		   	           "  \t\t\t\t\t\t\t\t\tx.uniqueitem_id = b.uniqueitem_id and  \n" + 
                           "                    x.uniqueitem_id = z.uniqueitem_id and  \n" + 
                           "                    zfi.uniqueitem_id = z.uniqueitem_id and  \n" +                  		   	 
                           "                    nvl(z.leaseweeks, 0) = 0 and \n" + 
                           "                    z.stay_id = ? and  \n" +                                                      		   	 
    		   	           "                    z.status_id = ? and  \n" +                          		   	           
    		   	           "\t\t\t\t\t\t\t\t\t\tnot (x.freeextragarment = 'Y' and (x.enddatefreeextra > ? or nvl(x.enddatefreeextra, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\tnot (z.customerowned = 'Y') and \n" + 
                           "\t\t\t\t\t\t\t\t\t\tnot (zfi.enddatefullrent < ?) and \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? >temporaryrentstopenddate) or \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\t  (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
                           "                    (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and \n" + 
    		   	           "                    not exists (select r.uniqueitem_id from uniqueitemflag r  \n" + 
    		   	           "                            where r.uniqueitem_id = z.uniqueitem_id and  \n" +  
    		   	           "                                  r.flag_id = ? and r.startdate <= ?) and  \n" + 
    		   	           "                    not exists (select r.uniqueitem_id from uniqueitemflag r  \n" + 
    		   	           "                            where r.uniqueitem_id = z.uniqueitem_id and  \n" +  
    		   	           "                                  r.flag_id = ? and r.startdate <= ?))) qtyDepositStock  \n"; 
    			  return strSQL;
	}	
}
