package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineAddition;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine{	
	@Override
	public ArrayList getLinesRotaformExport_ConsInvoice(Transaction trans, long invoiceHeaderID, Language language) throws ServerArchipelException{
		Connection con = trans.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;				
		ArrayList invLines = new ArrayList();

		try{
			String sqlStatement =
					"select il.invoiceline_id, il.linenumber, il.code, il.description, " +
					"       il.invoicelinetype_id, ilt.type, " +
					"        (select iltd.description from invoicelinetype_desc iltd " +
					"           where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?)," +
					"       il.invoicelinesubtype, il.billedqty, il.price, il.amount, il.discountpercentage " +
					"       , h.nextperiodstartdate, h.nextperiodstartweek, h.nextperiodendweek, h.nextperiodnoweeks " +
					"       , h.startweek, h.endweek " +
					"       , ilp.pricefactor, " +
					"       (select pli.suppressprinting " +
					"                      from plantinvoicelinetype pli, businessunit bu " +
					"                      where h.invoicebusinessunit_id=bu.businessunit_id " +
					"                      and bu.plant_id=pli.plant_id " +
					"                      and pli.invoicelinetype_id=il.invoicelinetype_id " +
					"                      and h.invoiceheader_id=il.invoiceheader_id)" +
					"from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id " +
					"     , invoicelinetype ilt, invoiceheader h " +
					"where il.invoiceheader_id = h.invoiceheader_id " +
					"      and h.parentinvoiceheader_id = ? " +
					"      and h.parentinvoiceheader_id <> h.invoiceheader_id " +
					"      and il.invoicelinetype_id = ilt.invoicelinetype_id " +
					"      and ilT.Type <> 18 order by ilT.Type, il.invoicelinesubtype, IL.LINENUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, language.getID());			
			stmt.setLong(idx++, invoiceHeaderID);
			InvoiceLineProduct line = null;
			Date dDate = null;
			int pf = 0;
			rs = stmt.executeQuery();
			while (rs.next()){
				idx = 1;
				// Column order is positional: every getter here must match the select list
				// exactly, so adding or reordering a selected column means shifting every later
				// read.
				line = new InvoiceLineProduct(rs.getLong(idx++));
				line.setLineNumber(rs.getInt(idx++));
				line.setCode(rs.getString(idx++));
				line.setDescription(rs.getString(idx++));
				line.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
				line.getInvoiceLineType().setType(rs.getInt(idx++));
				if(line.getInvoiceLineType().getType() == 11 && hasEasyCare()){
					line.getInvoiceLineType().addDescription(new DescriptionObject('X', language, getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare")));
					// The description column is still consumed so the following reads stay aligned
					// with the select list; type 11 lines take their label from the resource
					// bundle instead.
					idx ++;
				}
				else line.getInvoiceLineType().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
				line.setInvoiceLineSubType(rs.getLong(idx++));
				line.setBilledQty(rs.getDouble(idx++));
				line.setPrice(rs.getDouble(idx++));
				line.setAmount(rs.getDouble(idx++));
				line.setDiscountPercentage(rs.getDouble(idx++));
				// The header is built from the parent ID passed in, not from the child header each
				// row actually belongs to, so the period and week fields vary per row while the
				// header ID stays the same.
				line.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
				dDate = rs.getDate(idx++);
				// getDate already returns null for SQL null, so both branches store the same
				// value; wasNull is checked only after the read.
				if(rs.wasNull()) line.getInvoiceHeader().setNextPeriodStartDate(null);
				else line.getInvoiceHeader().setNextPeriodStartDate(dDate);
				line.getInvoiceHeader().setNextPeriodStartWeek(rs.getInt(idx++));
				line.getInvoiceHeader().setNextPeriodEndWeek(rs.getInt(idx++));
				line.getInvoiceHeader().setNextPeriodNoWeeks(rs.getInt(idx++));
				line.getInvoiceHeader().setStartWeek(rs.getInt(idx++));
				line.getInvoiceHeader().setEndWeek(rs.getInt(idx++));
				// The suppressprinting subquery result is stored through setService; it is null
				// when the plant has no row for this line type, and getInt then yields 0.
				line.setService(rs.getInt(idx++));
				// The price factor comes from a left outer join, so lines without an
				// invoicelineproduct row read as SQL null; those get -999 rather than the 0 that
				// getInt would return.
				pf = rs.getInt(idx++);
				if(rs.wasNull()) line.setPriceFactor(-999);
				else line.setPriceFactor(pf);
				invLines.add(line);
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			
		}finally{
			DbUtils.close(rs,stmt);			
		}
		return invLines;	
	}

	@Override
	public ArrayList getLinesRotaformExport_ConsInvoiceLayout3(Transaction trans, long invoiceHeaderID, Language language) throws ServerArchipelException{
		Connection con = trans.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;				
		ArrayList invLines = new ArrayList();

		try{
			String sqlStatement =
					"select il.invoiceline_id, il.linenumber, il.code, il.description, " +
					"       il.invoicelinetype_id, ilt.type, " +
					"        (select iltd.description from invoicelinetype_desc iltd " +
					"           where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?)," +
					"       il.invoicelinesubtype, il.billedqty, il.price, il.amount, il.discountpercentage " +
					"       , h.nextperiodstartdate, h.nextperiodstartweek, h.nextperiodendweek, h.nextperiodnoweeks " +
					"       , h.startweek, h.endweek " +
					"       , ilp.pricefactor " +
					"from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id " +
					"     , invoicelinetype ilt, invoiceheader h " +
					"where il.invoiceheader_id = h.invoiceheader_id " +
					"      and h.invoiceheader_id = ? " +
					"      and il.invoicelinetype_id = ilt.invoicelinetype_id " +
					"      and ilT.Type <> 18 order by ilT.Type, il.invoicelinesubtype, IL.LINENUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, language.getID());			
			stmt.setLong(idx++, invoiceHeaderID);
			InvoiceLineProduct line = null;
			Date dDate = null;
			int pf = 0;
			rs = stmt.executeQuery();
			while (rs.next()){
				idx = 1;
				line = new InvoiceLineProduct(rs.getLong(idx++));
				line.setLineNumber(rs.getInt(idx++));
				line.setCode(rs.getString(idx++));
				line.setDescription(rs.getString(idx++));
				line.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
				line.getInvoiceLineType().setType(rs.getInt(idx++));
				if(line.getInvoiceLineType().getType() == 11 && hasEasyCare()){
					line.getInvoiceLineType().addDescription(new DescriptionObject('X', language, getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare")));
					idx ++;
				}
				else line.getInvoiceLineType().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
				line.setInvoiceLineSubType(rs.getLong(idx++));
				line.setBilledQty(rs.getDouble(idx++));
				line.setPrice(rs.getDouble(idx++));
				line.setAmount(rs.getDouble(idx++));
				line.setDiscountPercentage(rs.getDouble(idx++));
				line.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
				dDate = rs.getDate(idx++);
				if(rs.wasNull()) line.getInvoiceHeader().setNextPeriodStartDate(null);
				else line.getInvoiceHeader().setNextPeriodStartDate(dDate);
				line.getInvoiceHeader().setNextPeriodStartWeek(rs.getInt(idx++));
				line.getInvoiceHeader().setNextPeriodEndWeek(rs.getInt(idx++));
				line.getInvoiceHeader().setNextPeriodNoWeeks(rs.getInt(idx++));
				line.getInvoiceHeader().setStartWeek(rs.getInt(idx++));
				line.getInvoiceHeader().setEndWeek(rs.getInt(idx++));
				// Here the price factor is the last column, directly after the end week.
				pf = rs.getInt(idx++);
				if(rs.wasNull()) line.setPriceFactor(-999);
				else line.setPriceFactor(pf);
				invLines.add(line);
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			
		}finally{
			DbUtils.close(rs,stmt);			
		}
		return invLines;	
	}
			
	@Override
	public ArrayList getLinesRotaformExport_Additions(Transaction trans, long invoiceHeaderID) throws ServerArchipelException{
		Connection con = trans.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;				
		ArrayList additions = new ArrayList();

		try{
			String sqlStatement =
					"select il.linenumber, ILADD.weareremployment_link_id, " +
					"       (CASE WHEN (welk.wearername is null) THEN ''" +
					"               ELSE welk.wearername END) wearername, " +
					"        il.code, il.description, iladd.minyearweek, iladd.year, iladd.week, ILADD.NO_OF_WEEKS, " + 
					"        iladd.quantity, il.price, ILADD.sequencenumber, " +
					"				(select pli.suppressprinting " +
					"                                        from plantinvoicelinetype pli, invoiceheader ih, businessunit bu " +
					"                     where ih.invoicebusinessunit_id=bu.businessunit_id " +
					"                      and bu.plant_id=pli.plant_id " +
					"                      and pli.invoicelinetype_id=il.invoicelinetype_id " +
					"                      and ih.invoiceheader_id=il.invoiceheader_id), il.extend " +
					"from invoiceline il, " +
					"     (select ia.invoiceline_id, ia.weareremployment_link_id, ia.sequencenumber, " +
					"	      MIN(ia.year) YEAR, MIN(ia.week) WEEK, MIN(ia.year*100+ia.week) minyearweek, " +
					"       MIN(ia.quantity) QUANTITY, COUNT(distinct (IA.YEAR*100+IA.WEEK)) NO_OF_WEEKS " +
					"      from invoicelineaddition ia " +
					"       group by ia.invoiceline_id, ia.weareremployment_link_id, ia.sequencenumber)" +
					"      iladd " +
					"    left outer join weareremployment_link welk " +
					"          on iladd.weareremployment_link_id = welk.weareremployment_link_id " +
					"where il.invoiceheader_id = ? and il.invoiceline_id = iladd.invoiceline_id order by 3, 2, 4, 6, 7, 10 ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1, minyearweek = 0, year = 0, week = 0;
			long id = -1;
			
			stmt.setLong(idx++, invoiceHeaderID);
			InvoiceLineAddition line = null;
			
			rs = stmt.executeQuery();
			while (rs.next()){
				idx = 1;
				line = new InvoiceLineAddition();
				line.setInvoiceLine(new InvoiceLineProduct());
				line.getInvoiceLine().setLineNumber(rs.getInt(idx++));
				line.setWearerEmployment(new WearerEmployment());
				id = rs.getLong(idx++);
				// A missing wearer employment link becomes -1; the wearer name is already turned
				// into an empty string by the CASE in the query.
				if(rs.wasNull()) id = -1;				
				line.getWearerEmployment().setID(id);				
				line.getWearerEmployment().setWearer(new Wearer());
				line.getWearerEmployment().getWearer().setFullName(rs.getString(idx++));							
				line.getInvoiceLine().setCode(rs.getString(idx++));
				line.getInvoiceLine().setDescription(rs.getString(idx++));
				
				// minyearweek is encoded as year*100+week
				minyearweek = rs.getInt(idx++);
				// For example 202407 gives week 7 and year 2024; this relies on weeks never
				// exceeding 99.
				week = minyearweek % 100;
				year = (minyearweek - week) / 100;
				
				// The separate year and week columns are skipped because they are the minimum of
				// each on its own and need not belong to the same row, unlike minyearweek.
				line.setYear(year);idx++;
				line.setWeek(week);idx++;
				line.setNumberOfDistinctWeeks(rs.getInt(idx++));
				line.setQuantity(rs.getDouble(idx++));
				line.getInvoiceLine().setPrice(rs.getDouble(idx++));
				line.setSequenceNumber(rs.getInt(idx++));
				line.setPlantSuppressPrinting(rs.getInt(idx++));
				line.setExtended("Y".equals(rs.getString(idx++)));
				
				additions.add(line);
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			
		}finally{
			DbUtils.close(rs,stmt);			
		}
		return additions;	
	}

	@Override
	public ArrayList getAllLinesForConsolidatedVolvoExport(Transaction trans, long parentInvoiceHeaderID) throws ServerArchipelException{
		Connection con = trans.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;				
		ArrayList lines = new ArrayList();

		try{
			String sqlStatement =
					"select il.code, il.description, il.price, il.discountpercentage, " + 
					"        sum(il.billedqty), sum(il.amount), " + 
					"        il.taxgroupcode " +
					" from invoiceheader ih, invoiceline il, invoicelinetype ilt " +
					" where ih.invoiceheader_id = il.invoiceheader_id " + 
					"       and il.invoicelinetype_id = ilt.invoicelinetype_id " + 
					"       and ilt.type <> ? " +
					"       and il.extend = 'Y' " + 
					"       and ih.parentinvoiceheader_id = ? " +
					"group by il.invoicelinetype_id, il.invoicelinesubtype, il.code, il.description, il.taxgroupcode, il.price, il.discountpercentage ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			double price = 0;
			String str = null;
			stmt.setInt(idx++, 18);
			stmt.setLong(idx++, parentInvoiceHeaderID);
			InvoiceLineProduct line = null;
			
			rs = stmt.executeQuery();
			while (rs.next()){
				idx = 1;
				line = new InvoiceLineProduct();
				line.setCode(rs.getString(idx++));
				line.setDescription(rs.getString(idx++));
				price = rs.getDouble(idx++);
				// A null price becomes 0; a null tax group code leaves the line without a tax
				// group.
				if (!rs.wasNull()){
					line.setPrice(price);
				}else line.setPrice(0);
				line.setDiscountPercentage(rs.getDouble(idx++));
				line.setBilledQty(rs.getDouble(idx++));
				line.setAmount(rs.getDouble(idx++));
				str = rs.getString(idx++);
				if (!rs.wasNull() && str!=null){
					line.setTaxGroup(new TaxGroup());
					line.getTaxGroup().setCode(str);
				}else line.setTaxGroup(null);
				lines.add(line);
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			
		}finally{
			DbUtils.close(rs,stmt);			
		}
		return lines;		
	}

	@Override
	public ArrayList getAllLinesForVolvoExport(Transaction trans, long invoiceHeaderID) throws ServerArchipelException{
		Connection con = trans.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;				
		ArrayList lines = new ArrayList();

		try{
			String sqlStatement =
					"select ilp.invoiceline_id, ilp.product_link_ID, ilp.sizedefinition_link_id, ilp.finishingmethod_id, il.code, il.description, il.price, il.discountpercentage, " + 
					"        il.billedqty, il.amount, " + 
					"        il.taxgroupcode " +
					" from invoiceheader ih, invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id, invoicelinetype ilt " +
					" where ih.invoiceheader_id = il.invoiceheader_id " + 
					"       and il.invoicelinetype_id = ilt.invoicelinetype_id " + 
					"       and ilt.type <> ? " +
					"       and il.extend = 'Y' " + 
					"       and ih.invoiceheader_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			double price = 0;
			String str = null;
			stmt.setInt(idx++, 18);
			stmt.setLong(idx++, invoiceHeaderID);
			InvoiceLineProduct line = null;
			
			rs = stmt.executeQuery();
			while (rs.next()){
				idx = 1;
				// The line ID from the outer join decides whether the product columns are read;
				// when it is null the four product columns are skipped to keep idx aligned.
				if (rs.getString(idx) != null){
					// The ID is parsed through int, so IDs above Integer.MAX_VALUE throw and end
					// the read through the exception handler.
					line = new InvoiceLineProduct(Integer.parseInt(rs.getString(idx++)));
					line.setProduct(new Product(rs.getLong(idx++)));
					line.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
					line.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				}
				else{
					line = new InvoiceLineProduct();
					idx += 4;
				}
				line.setCode(rs.getString(idx++));
				line.setDescription(rs.getString(idx++));
				price = rs.getDouble(idx++);
				if (!rs.wasNull()){
					line.setPrice(price);
				}else line.setPrice(0);
				line.setDiscountPercentage(rs.getDouble(idx++));
				line.setBilledQty(rs.getDouble(idx++));
				line.setAmount(rs.getDouble(idx++));
				str = rs.getString(idx++);
				if (!rs.wasNull() && str!=null){
					line.setTaxGroup(new TaxGroup());
					line.getTaxGroup().setCode(str);
				}else line.setTaxGroup(null);
				lines.add(line);
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			
		}finally{
			DbUtils.close(rs,stmt);			
		}
		return lines;		
	}

	@Override
	public ArrayList getAllTaxLinesForVolvoExport(Transaction trans, long invoiceHeaderID) throws ServerArchipelException{
		Connection con = trans.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;				
		ArrayList lines = new ArrayList();

		try{
			String sqlStatement =
					"select il.code, il.description, il.amount, ilv.overamount, ilv.percentage " + 
					" from invoiceheader ih, invoiceline il, invoicelinevarious ilv, invoicelinetype ilt " +
					" where ih.invoiceheader_id = il.invoiceheader_id " + 
					"       and il.invoiceline_id = ilv.invoiceline_id " + 
					"       and il.invoicelinetype_id = ilt.invoicelinetype_id " + 
					"       and ilt.type = ? " +
					"       and ih.invoiceheader_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			double price = 0;
			String str = null;
			stmt.setInt(idx++, 18);
			stmt.setLong(idx++, invoiceHeaderID);
			InvoiceLineVarious line = null;
			
			rs = stmt.executeQuery();
			while (rs.next()){
				idx = 1;
				line = new InvoiceLineVarious();
				line.setCode(rs.getString(idx++));
				line.setDescription(rs.getString(idx++));
				line.setAmount(rs.getDouble(idx++));
				price = rs.getDouble(idx++);
				if (!rs.wasNull()){
					line.setOverAmount(price);
				}else line.setOverAmount(0);
				price = rs.getDouble(idx++);
				if (!rs.wasNull()){
					line.setPercentage(price);
				}else line.setPercentage(0);
				lines.add(line);
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			
		}finally{
			DbUtils.close(rs,stmt);			
		}
		return lines;		
	}

	@Override
	public long getInvoiceLineForLossCharge(Transaction trans, long wiID) throws ServerArchipelException{
		Connection con = trans.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;				
		long invoiceID = 0;

		try{
			String sqlStatement =
				" select  uifi.losschargeinvoiceline_id from uniqueitemnonpool uinp, uniqueitemfixedinfo uifi " +
				" where uinp.wearerinventory_id = ? and " +
				"   uinp.uniqueitem_id = uifi.uniqueitem_id and uifi.losschargeinvoiceline_id > 0 " +
				"UNION \n" +
				" select nu.losschargeinvoiceline_id from nonuniqueitem nu where nu.wearerinventory_id = ? and nu.losschargeinvoiceline_id > 0 ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, wiID);
			stmt.setLong(idx++, wiID);
			rs = stmt.executeQuery();
			// more than one loss charge line is reported as -1
			if (rs.next()){
				// UNION removes duplicates, so two rows here mean two different invoice lines.
				invoiceID = rs.getLong(1);
				if (rs.next()){
					invoiceID = -1;
					return invoiceID;
				}
			}
			// The first cursor and statement are closed before reuse of the variables; the finally
			// block only closes the last pair.
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			sqlStatement =
				" select distinct ri.losschargeinvoiceline_id from raggeditem ri, weareremployment_link wel, wearerinventory wi " +
				"  where ri.losschargeinvoiceline_id <> 0 and ri.weareremployment_link_id = wel.weareremployment_link_id and " +
				" wel.weareremployment_id = wi.weareremployment_id " +
				" and wi.wearerinventory_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, wiID);
			rs = stmt.executeQuery();
			if (rs.next()){
				// A ragged item line on top of one already found counts as ambiguous, even if it
				// is the same ID.
				if (invoiceID > 0){
					invoiceID = -1;
					return invoiceID;
				}
				invoiceID = rs.getLong(1);
				if (rs.next()){
					invoiceID = -1;
					return invoiceID;
				}
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			
		}finally{
			DbUtils.close(rs,stmt);			
		}
		// Early returns still run the finally block, so resources are closed on every path.
		return invoiceID;			
	}
	
}
