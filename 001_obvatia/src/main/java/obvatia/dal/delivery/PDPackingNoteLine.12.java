package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine {

    private IPDInvoiceHeader pdInvoiceHeader;

    @Override
	public ArrayList getAllLinesForStralforsDelNoteAppendix(Transaction trans, long invoiceHeaderID, long parentInvoiceHeaderID, 
			Language lang) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			ArrayList result = new ArrayList();
			// Two row kinds share one column layout. The first select gives one row per packing
			// note line whose packing note has no consignment note (null, 0 or -1). The second
			// select sums lines over all packing notes of one consignment note, with -1 or null
			// placeholders for per-note fields, so both selects must keep the same column count
			// and order.
			sqlStatement =
				"select  pnl.packingnoteline_id, pn.packingnote_id, pn.consignmentnote_id, \n" +
				"       pn.processbusinessunit_id, bu.code, bu.description, \n" +
				"       bu.division_id, dv.code, \n" +
				"       (select dvd.description from division_desc dvd where dvd.division_id = bu.division_id and dvd.language_id = ?), \n" +
				"       bu.plant_id, pl.phoneno, pl.faxno, \n" +
				"       c.customernumber, \n" +
				"       (select e.name from customer cust, employee e where cust.customernumber =  \n" +
				"          (select min(cu.customernumber) from customer cu where cu.defaultbusinessunit_id = c.defaultbusinessunit_id \n" +
				"          and cu.serviceemployee_id is not null) \n" +
				"          and cust.serviceemployee_id = e.employee_id) srv_emp_name, \n" +
				"       ih.invoiceheader_id, ih.parentinvoiceheader_id, ih.invoicenumber, \n" +
				"       ih.deltocustomer_link_id, ih.deltocustomernumber, ih.deltocustomername, \n" +
				"       ih.deltostreet, ih.deltostreet2, ih.deltocity, ih.deltocounty, ih.deltostate, ih.deltozipcode, ih.invoicecomments, \n" +
				"       ih.splitupcode, ih.splitupdescription, \n" +
				"       ie.PAYBYCUSTOMER_LINK_ID, ie.formlayoutcode,\n" +
				"       pn.deliverydate, pn.notenumber, pn.origin, pn.totalamount, pn.totalamountexcludingvat, \n" +
				"       pnl.customcode, pnl.customdescription, \n" +
				"       p.product_id, p.code, \n" +
				"       (select pd.description from product_desc pd where pd.product_id = pnl.product_id and pd.language_id = ?), \n" +
				"       s.sizedefinition_id, s.code, \n" +
				"       (select sd.description from sizedefinition_desc sd where sd.sizedefinition_id = pnl.sizedefinition_id and sd.language_id = ?), \n" +
				"       f.finishingmethod_id, f.code, \n" +
				"       (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = pnl.finishingmethod_id and fd.language_id = ?), \n" +
				"       (case when pnl.pricecog is null then pnl.price else pnl.pricecog end) price,\n" +
				"       pnl.discount, pnl.deliveredamount, pnl.deliveredcogqty, pnl.amount, pn.remark \n" + 
				"from invoiceheader ih, invoiceheaderextrainfo ie, \n" +
				"     packingnote pn, businessunit bu, division dv, plant pl, \n" +
				"     distributionpoint dp, department d, customer c, \n" +
				"     packingnoteline pnl, product p, sizedefinition s, finishingmethod f \n" +
				"where pnl.invoiceheader_id = ih.invoiceheader_id \n" + 
				"      and ih.invoiceheader_id = ie.invoiceheader_id\n" +
				(parentInvoiceHeaderID > 0 ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ") +
				"      and pn.processbusinessunit_id = bu.businessunit_id \n" + 
				"      and bu.division_id = dv.division_id \n" + 
				"      and bu.plant_id = pl.plant_id \n" + 
				"      and pn.distributionpoint_id = dp.distributionpoint_id \n" + 
				"      and dp.department_id = d.department_id \n" + 
				"      and d.customer_id = c.customer_id \n" + 
				"      and pn.packingnote_id = pnl.packingnote_id \n" + 
				"      and pnl.product_id = p.product_id \n" + 
				"      and pnl.sizedefinition_id = s.sizedefinition_id \n" + 
				"      and pnl.finishingmethod_id = f.finishingmethod_id \n" +
				"      and ((nvl(pn.consignmentnote_id,0)= 0) or (nvl(pn.consignmentnote_id,-1)=-1)) \n" +
				"UNION\n" +
				"select  -1, -1, pn.consignmentnote_id, \n" +
				"       pn.processbusinessunit_id, bu.code, bu.description, \n" +
				"       bu.division_id, dv.code, \n" +
				"       (select dvd.description from division_desc dvd where dvd.division_id = bu.division_id and dvd.language_id = ?), \n" +
				"       bu.plant_id, pl.phoneno, pl.faxno \n" +
				"       , c.customernumber,\n" +
				"       (select e.name from customer cust, employee e where cust.customernumber =  \n" +
				"          (select min(cu.customernumber) from customer cu where cu.defaultbusinessunit_id = c.defaultbusinessunit_id \n" +
				"          and cu.serviceemployee_id is not null) \n" +
				"          and cust.serviceemployee_id = e.employee_id) srv_emp_name, \n" +
				"       MAX(pnl.invoiceheader_id), -1, -1, \n" +
				"       -1, -1, null,\n" +
				"       null, null, null, null, null, null, null, \n" +
				"       null, null, \n" +
				"       -1, null, \n" +
				"       CN.deliverydate, CN.Consignmentnotenumber, -1, SUM(pn.totalamount), SUM(pn.totalamountexcludingvat), \n" +
				"       pnl.customcode, pnl.customdescription, \n" +
				"       p.product_id, p.code, \n" +
				"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ?), \n" +
				"       s.sizedefinition_id, s.code, \n" +
				"       (select sd.description from sizedefinition_desc sd where sd.sizedefinition_id = s.sizedefinition_id and sd.language_id = ?), \n" +
				"       f.finishingmethod_id, f.code, \n" +
				"       (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = f.finishingmethod_id and fd.language_id = ?), \n" +
				"      (case when pnl.deliveredcogqty = pnl.deliveredamount then \n" +
				"      (case when pnl.pricecog is null then 0 else pnl.pricecog end)\n" +
				"      else\n" +
				"      (case when pnl.price is null then 0 else pnl.price end)\n" +
				"      end) price,\n" +
				"       SUM(pnl.discount), SUM(pnl.deliveredamount), SUM(pnl.deliveredcogqty), SUM(pnl.amount), null \n" + 
				"       \n" +
				"from packingnote pn, businessunit bu, division dv, plant pl, \n" +
				"     distributionpoint dp, department d, customer c, \n" +
				"     packingnoteline pnl, product p, sizedefinition s, finishingmethod f \n" +
				"     , consignmentnote CN, invoiceheader ih\n" +
				"where  ih.invoiceheader_id = pnl.invoiceheader_id\n" +
				(parentInvoiceHeaderID > 0 ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ") +
				"      and pn.processbusinessunit_id = bu.businessunit_id \n" + 
				"      and bu.division_id = dv.division_id \n" + 
				"      and bu.plant_id = pl.plant_id \n" + 
				"      and pn.distributionpoint_id = dp.distributionpoint_id \n" + 
				"      and dp.department_id = d.department_id \n" + 
				"      and d.customer_id = c.customer_id \n" + 
				"      and pn.packingnote_id = pnl.packingnote_id \n" + 
				"      and pnl.product_id = p.product_id \n" + 
				"      and pnl.sizedefinition_id = s.sizedefinition_id \n" + 
				"      and pnl.finishingmethod_id = f.finishingmethod_id \n" +
				"      and pn.consignmentnote_id = CN.Consignmentnote_Id\n" +
				"group by bu.code, pn.processbusinessunit_id, bu.description, bu.division_id, dv.code, bu.plant_id, pl.phoneno, pl.faxno,\n" +
				"      c.customernumber, c.defaultbusinessunit_id, \n" +
				"      CN.deliverydate, CN.Consignmentnotenumber, \n" +
				"      p.code, p.product_id, pnl.customcode, pnl.customdescription,\n" +
				"      s.code, s.sizedefinition_id,\n" +
				"      f.code, f.finishingmethod_id,\n" +
				"      (case when pnl.deliveredcogqty = pnl.deliveredamount then \n" +
				"      (case when pnl.pricecog is null then 0 else pnl.pricecog end)\n" +
				"      else\n" +
				"      (case when pnl.price is null then 0 else pnl.price end)\n" +
				"      end),pn.consignmentnote_id  \n" +
				"order by 5,13,32,33,40,43,46";
			// The UNION needs ten binds in fixed order: four language ids for the first select's
			// description subqueries, one invoice filter, then the same five for the second
			// select. Adding a description subquery or moving the filter shifts every later index.
			stmt = con.prepareStatement(sqlStatement);
			//select 1
			int idx = 1;
			stmt.setLong(idx++, lang.getID());
			stmt.setLong(idx++, lang.getID());
			stmt.setLong(idx++, lang.getID());
			stmt.setLong(idx++, lang.getID());
			//select 1 where
			if (parentInvoiceHeaderID > 0) {
				stmt.setLong(idx++,	parentInvoiceHeaderID);}
			else {
				stmt.setLong(idx++,	invoiceHeaderID);
			}
			//select 2
			stmt.setLong(idx++, lang.getID());
			stmt.setLong(idx++, lang.getID());
			stmt.setLong(idx++, lang.getID());
			stmt.setLong(idx++, lang.getID());
			//select 2 where
			if (parentInvoiceHeaderID > 0) {
				stmt.setLong(idx++, parentInvoiceHeaderID);}
			else {
				stmt.setLong(idx++, invoiceHeaderID);
			}
			//initialize helping variables
			PackingNoteLine pnl = null;
			PackingNote pn = null;
			InvoiceHeader ih = null;
			long id = -1;
			//execute query
			rs = stmt.executeQuery();
			// Result order follows the ORDER BY positions: business unit code, customer number,
			// delivery date, note number, product code, size code, finishing code. Consignment
			// rows use the consignment date and number in those positions.
			while (rs.next()) {
				idx = 1;
				// For consignment rows the line id and packing note id are -1, so these objects do
				// not match stored rows.
				pnl = new PackingNoteLine(rs.getLong(idx++)); //packingnoteline id 1
				//packingnote_id, consignmentnote_id
				pnl.setPackingNote(new PackingNote(rs.getLong(idx++))); //packingnote id 2
				pn = pnl.getPackingNote();
				//consignmentnote_id
				id = rs.getLong(idx++); //consignmentnote_id  3
				// Consignment rows carry a positive id. Null (read as 0), 0 and -1 all become -1,
				// so callers test a single value.
				if (id > 0) {
					pn.setConsignmentNoteID(id);
				}
				else {
					pn.setConsignmentNoteID(-1);
				}
				pnl.setInvoiceHeader(new InvoiceHeader());
				ih = pnl.getInvoiceHeader();
				ih.setCustomer(new Customer());
				// bu code
				ih.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++))); //bu id 4
				ih.getCustomer().getDefaultBU().setCode(rs.getString(idx++)); //bu code 5
				ih.getCustomer().getDefaultBU().setDescription(rs.getString(idx++)); //bu description 6
				// division
				ih.getCustomer().getDefaultBU().setDivision(new Division(rs.getLong(idx++))); //division id 7
				ih.getCustomer().getDefaultBU().getDivision().setCode(rs.getString(idx++)); //division code 8
				ih.getCustomer().getDefaultBU().getDivision().addDescription(new DescriptionObject('X', lang , rs.getString(idx++))); //division description 9
				// plant
				ih.getCustomer().getDefaultBU().setPlant(new Plant(rs.getLong(idx++))); //plant set 10
				ih.getCustomer().getDefaultBU().getPlant().setPhoneNo(rs.getString(idx++)); //plant phoneno 11
				ih.getCustomer().getDefaultBU().getPlant().setFaxNo(rs.getString(idx++)); //plant faxno 12
				// customer
				idx++; //customerNumber 13
				// Column 14 is the service employee name of the lowest-numbered customer with a
				// service employee in the same default business unit. It is stored as the plant
				// name, not as a customer field.
				ih.getCustomer().getDefaultBU().getPlant().setName(rs.getString(idx++)); //plant name 14 (delivery service employee)
				// invoiceheader, parentinvoiceheader, invoicenumber
				ih.setID(rs.getLong(idx++)); //invoiceheader id 15
				// getLong gives 0 for SQL null, so wasNull is what tells a missing parent apart
				// from a real id. Consignment rows always give -1 here.
				id = rs.getLong(idx++); //ih parentheader id 16
				if (rs.wasNull()) {
					ih.setParentInvoiceHeaderID(-1);
				}
				else {
					ih.setParentInvoiceHeaderID(id);
				}
				ih.setInvoiceNumber(rs.getLong(idx++)); //ih number 17
				// delto customer: id, number, name
				ih.getCustomer().setID(rs.getLong(idx++)); //delto customer id 18
				ih.getCustomer().setNumber(rs.getLong(idx++)); //delto customer number 19
				ih.getCustomer().setName(rs.getString(idx++)); //delto customer name 20
				// delto street, street2, city, county, state, zipcode
				ih.setDeliveryAddress(new Address());
				ih.getDeliveryAddress().setStreet(rs.getString(idx++)); //delto street 21
				ih.getDeliveryAddress().setStreet2(rs.getString(idx++)); //delto street2 22
				ih.getDeliveryAddress().setCity(rs.getString(idx++)); //delto city 23
				ih.getDeliveryAddress().setCounty(rs.getString(idx++)); //delto county 24
				ih.getDeliveryAddress().setState(rs.getString(idx++)); //delto state 25
				ih.getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++)); //delto zipcode 26
				ih.setInvoiceComments(rs.getString(idx++)); //ih comments 27
				ih.setSplitUpCode(rs.getString(idx++)); //ih splitupcode 28
				ih.setSplitUpDesc(rs.getString(idx++)); //ih splitupdesc 29
				// pay by customer
				id = rs.getLong(idx++); //pay by customer id 30
				if (rs.wasNull()) {
					ih.setPayByCustomer(null);
				}
				else {
					ih.setPayByCustomer(new Customer(id));
				}
				ih.setFormLayoutCode(rs.getString(idx++)); //ih formlayoutcode 31
				//right info -- InvoiceHeaderInfo for Stralfors
				ih = pdInvoiceHeader.getInvoiceHeaderInfoForStralfors(trans, ih.getID(), lang);
				// packingnote
				pn.setDeliveryDate(rs.getDate(idx++)); // delivery date 32
				pn.setNoteNumber(rs.getLong(idx++)); //pn number 33
				pn.setOrigin(rs.getInt(idx++)); //pn origin 34
				pn.setTotalAmount(rs.getDouble(idx++)); //pn totalamount 35
				pn.setTotalAmountExcludingVat(rs.getDouble(idx++)); //pn totalamountexcludingvat 36
				// packingnote line
				pnl.setCustomCode(rs.getString(idx++)); //pnl customcode 37
				pnl.setCustomDesc(rs.getString(idx++)); //pnl customdesc 38
				// product
				pnl.setProduct(new Product(rs.getLong(idx++))); //pnl product set 39
				pnl.getProduct().setCode(rs.getString(idx++)); //pnl product code 40
				pnl.getProduct().addDescription(new DescriptionObject('X', lang , rs.getString(idx++))); //pnl product desc 41
				// sizedefinition
				pnl.setSizeDefinition(new SizeDefinition(rs.getLong(idx++))); //pnl sizedef set 42
				pnl.getSizeDefinition().setCode(rs.getString(idx++)); //pnl sizedef code 43
				pnl.getSizeDefinition().addDescription(new DescriptionObject('X', lang , rs.getString(idx++))); //pnl sizedef desc 44
				// finishingmethod
				pnl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++))); //pnl fin meth set 45
				pnl.getFinishingMethod().setCode(rs.getString(idx++)); //pnl fin method code 46
				pnl.getFinishingMethod().addDescription(new DescriptionObject('X', lang , rs.getString(idx++))); //pnl fin meth desc 47
				// other pnl stuff
				double price = rs.getDouble(idx++); //pnl price 48
				if(!rs.wasNull()) {pnl.setPrice(price);	} else {pnl.setPrice(null);}
				// Discount is read as a byte. In consignment rows it is SUM(discount), which can
				// go past the byte range.
				pnl.setDiscount(rs.getByte(idx++)); //pnl discount 49
				pnl.setDeliveredAmount(rs.getInt(idx++)); //pnl delamount 50
				pnl.setDeliveredCogQty(rs.getInt(idx++)); //pnl delcogqty 51
				pnl.setAmount(rs.getDouble(idx++)); //pnl amount 52
				pn.setRemark(rs.getString(idx++)); //pn remark 53
				// set ih
				pnl.setInvoiceHeader(ih);
				result.add(pnl);
			}
			return result;
		}
		catch (Exception e) {
			// Errors go to the handler and the caller receives null, not an empty list.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the distinct note numbers of packing notes with status code 30 of type PN in one
	 * consignment note, joined by commas in ascending order, e.g. "101,102,105". Returns an empty
	 * string if none match, or null on error.
	 */
	@Override
	public String getConsignmentNoteConnectedNotes(Transaction trans, long invoiceHeaderID, long parentInvoiceHeaderID, 
			long consignmentNoteID, Language lang) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		String result = "";
		try {
			sqlStatement =
				"select distinct(pn.notenumber)\n" +
				"from packingnote pn, packingnoteline pnl, status s, invoiceheader ih\n" +
				"where pn.status_id = s.status_id\n" +
				"   and s.code = ? \n" +
				"   and s.statustype = ? \n" +
				"   and pnl.packingnote_id = pn.packingnote_id\n" +
				"   and ih.invoiceheader_id = pnl.invoiceheader_id\n" +
				(parentInvoiceHeaderID > 0 ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ") +
				"   and pn.consignmentnote_id = ? " +
				"   order by pn.notenumber  ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, "30");
			stmt.setString(idx++, "PN");
			// With a positive parent id, every child header of that parent is matched. Otherwise
			// only the one header is matched. This matches the filter built into the SQL above.
			if (parentInvoiceHeaderID > 0) {
				stmt.setLong(idx++, parentInvoiceHeaderID);}
			else {
				stmt.setLong(idx++, invoiceHeaderID);
			}
			stmt.setLong(idx++, consignmentNoteID);
			rs = stmt.executeQuery();
			StringBuilder resultSB = new StringBuilder();
			while (rs.next()) {
				idx = 1;
				if (resultSB.length() > 0) {
					resultSB.append(",");
				}
				resultSB.append(rs.getLong(idx));
			}
			result += resultSB.toString();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Sums totalamountexcludingvat over all packing notes whose note number appears among the
	 * qualifying notes of the consignment note. Any other packing note sharing such a number is
	 * counted as well.
	 */
	@Override
	public double getConsignmentNoteTotalAmount(Transaction trans, long consignmentNoteID, long invoiceHeaderID, 
			long parentInvoiceHeaderID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		double result = 0;
		try {
			sqlStatement =
				"select sum(pn.totalamountexcludingvat)\n" +
				"           from packingnote pn\n" +
				"           where pn.notenumber in (select  distinct pn.notenumber \n" +
				"           from packingnote pn, status s, invoiceheader ih ,  packingnoteline pnl\n" +
				"           where pn.consignmentnote_id = ?\n" +
				"              and pn.status_id = s.status_id \n" +
				"              and s.code = ? \n" +
				"              and s.statustype = ?\n" +
				(parentInvoiceHeaderID > 0 ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ") +
				"           and pn.packingnote_id = pnl.packingnote_id\n" +
				"           and pnl.invoiceheader_id = ih.invoiceheader_id)";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, consignmentNoteID);
			stmt.setString(idx++, "30");
			stmt.setString(idx++, "PN");
			if (parentInvoiceHeaderID > 0) {
				stmt.setLong(idx++, parentInvoiceHeaderID);}
			else {
				stmt.setLong(idx++, invoiceHeaderID);
			}
			rs = stmt.executeQuery();
			// The aggregate always returns one row. SUM over no rows is null, and getDouble reads
			// it as 0.
			if (rs.next()) {
				idx = 1;
				result = rs.getDouble(idx);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Failure returns 0, which looks the same as a consignment with no amount.
			return 0;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns the route control of the line's packing note. Returns null when the line is missing
	 * or its note has no route control, and also on error.
	 */
	@Override
	public RouteControl getRouteControlPerPackingNoteLine(Transaction trans, long pnlID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"select PN.ROUTECONTROL_ID\n" +
				"        from PACKINGNOTELINE PNL, PACKINGNOTE PN\n" +
				"        where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.ROUTECONTROL_ID IS NOT NULL AND " +
				" PNL.PACKINGNOTELINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pnlID);		
			RouteControl rc = null;
			rs = stmt.executeQuery();
			if (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
			}
			return rc;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
}
