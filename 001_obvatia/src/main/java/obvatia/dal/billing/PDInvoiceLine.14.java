package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineDetail;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for InvoiceLine objects (DAL layer)
 * @see  obvatia.bl.billing.InvoiceLine
 */
@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine
{

	/** Reference to object to handle invoice line details */
	private IPDInvoiceLineDetail pdInvoiceLineDetail;

	/**
	 * Retrieve all invoicelines for given invoiceheader in a specific format needed for the ExportCost Stralfors
	 *
	 * @param trans a Transaction object
	 * @param invoiceheaderID invoiceHeaderID
	 * @param parentInvoiceHeaderID parentInvoiceHeaderID
	 * @param lang language for description fields
	 * @return an ArrayList with CostCenterReport objects
	 * @exception ServerArchipelException in case of errors
	 * @see obvatia.bl.billing.InvoiceLine
	 */
	@Override
    public  ArrayList getAllInvoiceLinesForStralforsExportCostReport(Transaction trans, long invoiceheaderID, long parentInvoiceHeaderID, Language lang) throws ServerArchipelException
    {
		// Builds one CostCenterReport per cost report row, so a single invoice line can appear
		// once per cost center, year and week. Columns are read by position with a running index.
		// Every branch below must consume exactly as many columns as the select lists, or all
		// later fields shift.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
		ArrayList lines = new ArrayList();

		try
		{
			String sqlStatement =
				new StringBuilder()
				.append("select \n")
				.append("        ilp.invoiceline_id, ilv.invoiceline_id,  \n")
				.append("        ih.invoiceheader_id, ih.billtocustomer_link_id, ih.deltocustomer_link_id, ih.deltocustomernumber, ih.deltocustomername, \n")
				.append("        ih.totalamountexclvat, ih.paythisamount, \n")
				.append("        ih.deltostreet, ih.deltostreet2, ih.deltocity, ih.deltocounty, ih.deltostate, ih.deltozipcode, \n")
				.append("        ih.invoicecomments, ih.splitupcode, ih.splitupdescription, \n")
				.append("        ih.invoicefrequency_id, ifq.invoicefrequencynumber, \n")
				.append("        cri.costcenter_link_id, ccl.code, ccl.description, \n")
				.append("        il.invoicelinetype_id, ilt.type, \n")
				.append("        (select iltd.description from invoicelinetype_desc iltd where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?), \n")
				.append("        nvl((select ils_d.description \n")
				.append("             from invoicelinesubtype_desc ils_d, invoicelinesubtype ils \n")
				.append("            where ils_d.invoicelinesubtype_id = ils.invoicelinesubtype_id \n")
				.append("              and ils.invoicelinetype_id = il.invoicelinetype_id \n")
				.append("              and ils.subtype = il.invoicelinesubtype \n")
				.append("              and ils_d.language_id = ?), \n")
				.append("           (select ils.factorydescription \n")
				.append("              from invoicelinesubtype ils \n")
				.append("             where ils.invoicelinetype_id = il.invoicelinetype_id \n")
				.append("               and ils.subtype = il.invoicelinesubtype))")
				.append(" InvoicelineSubtypeDescription, \n")
				.append("       il.code, il.description, il.invoicelinesubtype, \n")
				.append("        il.price, \n")
				.append("        ilp.product_link_id, ilp.productgroupcode, ilp.productgroupdescription, ilp.billingmethod, \n")
				.append("        ilp.sizedefinition_link_id, ilp.sizecode, ilp.sizedescription, \n")
				.append("        ilp.finishingmethod_id, ilp.finishingmethodcode, ilp.finishingmethoddescription, \n")
				.append("        ilp.deliveryschemecode, \n")
				.append("        cri.quantity, cri.week, cri.year, cri.amount \n")
				.append(" from invoiceheader ih, businessunit bu, invoicefrequency ifq, \n")
				.append("      invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id \n")
				.append("                     left outer join invoicelinevarious ilv on il.invoiceline_id = ilv.invoiceline_id, \n")
				.append("      invoicelinetype ilt, plantinvoicelinetype pilt, \n")
				.append("      costreportinfo cri, costcenter_link ccl \n")
				.append(" where ih.invoiceheader_id = il.invoiceheader_id \n ")
				.append((parentInvoiceHeaderID > 0) ? "      and ih.parentinvoiceheader_id = ? \n ":"      and ih.invoiceheader_id = ? \n ")
				.append("      and ih.invoicebusinessunit_id = bu.businessunit_id \n ")
				.append("      and ih.invoicefrequency_id = ifq.invoicefrequency_id \n ")
				.append("      and il.invoicelinetype_id = ilt.invoicelinetype_id \n ")
				.append("      and pilt.plant_id = bu.plant_id \n ")
				.append("      and pilt.invoicelinetype_id = il.invoicelinetype_id \n ")
				.append("      and il.invoiceline_id = cri.invoiceline_id \n ")
				.append("      and cri.costcenter_link_id = ccl.costcenter_link_id \n ")
				.append("      and ilt.type <> 18 \n ")
				.toString();

			// The sort keeps rows grouped by business unit, delivery customer and plant line-type
			// sequence, and puts each line's cost rows in year then week order.
			sqlStatement += "order by " +
			                "  bu.code, ih.deltocustomernumber, pilt.sequencenumber, ilp.productgroupcode, il.code, ilp.sizecode, ilp.finishingmethodcode " +
			                " , cri.year, cri.week ";

			// Parameters are bound in placeholder order: the language id twice for the two
			// description subqueries, then the header filter.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++,lang.getID());
			stmt.setLong(idx++,lang.getID());
			// A positive parent id selects every header under that parent; otherwise only the
			// given header is selected.
			if (parentInvoiceHeaderID > 0)
				stmt.setLong(idx++,parentInvoiceHeaderID);
			else
				stmt.setLong(idx++,invoiceheaderID);


			CostCenterReport ccr = null;
			InvoiceHeader ih = null;

			long id = -1;
			rs = stmt.executeQuery();
			while( rs.next() )
			{
				idx = 1;
				ccr = new CostCenterReport();
				// Column 1 is the product line id and column 2 the various line id. A product line
				// skips column 2; otherwise column 2 is read. Either way both columns are consumed
				// and the index lands on column 3.
				id = rs.getLong(idx++); if( !rs.wasNull() )
				{
					ccr.setInvoiceLine(new InvoiceLineProduct(id));
					idx++;
				}else
				{
					ccr.setInvoiceLine(new InvoiceLineVarious(rs.getLong(idx++)));
				}

				// The bill-to customer link id becomes the debtor, which takes the requested
				// language so the descriptions read below match it.
				ih = new InvoiceHeader(rs.getLong(idx++));
					ih.setDebtor( new Debtor(rs.getLong(idx++)) );
					ih.getDebtor().setLanguage(lang);
				ccr.getInvoiceLine().setInvoiceHeader(ih);

				// With no delivery customer link, the customer stays null and its number and name
				// columns are skipped to keep the index aligned.
				id = rs.getLong(idx++);
				if( !rs.wasNull() )
				{
	   				ih.setCustomer( new Customer(id) );
	   					ih.getCustomer().setNumber(rs.getLong(idx++));
	   					ih.getCustomer().setName(rs.getString(idx++));
	   			}else
	   			{
	   				ih.setCustomer(null);
	   				idx++;
	   				idx++;
	   			}
	   				   			
				// getDouble yields 0 for a NULL amount, so a missing total or pay amount reads as
				// 0.
				ih.setTotalAmountExclVAT( rs.getDouble(idx++) );
				ih.setPayThisAmount( rs.getDouble(idx++) );
				ih.setDeliveryAddress( new Address() );
					ih.getDeliveryAddress().setStreet(rs.getString(idx++));
					ih.getDeliveryAddress().setStreet2(rs.getString(idx++));
					ih.getDeliveryAddress().setCity(rs.getString(idx++));
					ih.getDeliveryAddress().setCounty(rs.getString(idx++));
					ih.getDeliveryAddress().setState(rs.getString(idx++));
					// A NULL zip code is stored as an empty string, so it is never null on the
					// address.
					String zipCode = rs.getString(idx++);
					if( rs.wasNull() )
						ih.getDeliveryAddress().setZipCode("");
					else
						ih.getDeliveryAddress().setZipCode(zipCode);
				ih.setInvoiceComments( rs.getString(idx++) );
				ih.setSplitUpCode( rs.getString(idx++) );
				ih.setSplitUpDesc( rs.getString(idx++) );
				ih.setInvoiceFrequency( new InvoiceFrequency(rs.getLong(idx++)) );
					ih.getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(idx++));
				ccr.setCostCenter(new CostCenter(rs.getLong(idx++)));
					ccr.getCostCenter().setCode(rs.getString(idx++));
					ccr.getCostCenter().setDescription(rs.getString(idx++));
				ccr.getInvoiceLine().setInvoiceLineType( new InvoiceLineType(rs.getLong(idx++)) );
					ccr.getInvoiceLine().getInvoiceLineType().setType(rs.getInt(idx++));
					// For type 11 lines with EasyCare active, the description comes from the
					// resource bundle instead of the query. The query's description column is
					// still skipped so the index stays aligned.
					if ((ccr.getInvoiceLine().getInvoiceLineType().getType() == 11) && this.hasEasyCare())
					{
						ccr.getInvoiceLine().getInvoiceLineType().addDescription(new DescriptionObject('X', lang, getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare")));
						idx++;
					}else
					{
						ccr.getInvoiceLine().getInvoiceLineType().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
					}
				
				// This is the subtype description from the query: the language-specific text, or
				// the factory description when no translation exists.
				ccr.getInvoiceLine().setInvoicelineSubTypeDescription(rs.getString(idx++));
				ccr.getInvoiceLine().setCode(rs.getString(idx++));
				ccr.getInvoiceLine().setDescription(rs.getString(idx++));

				// getLong yields 0 for a NULL subtype.
				ccr.getInvoiceLine().setInvoiceLineSubType(rs.getLong(idx++));
				ccr.getInvoiceLine().setPrice(rs.getDouble(idx++));

				// The product columns are only populated for product lines. Various lines skip all
				// eleven of them in the else branch.
				if( ccr.getInvoiceLine() instanceof InvoiceLineProduct)
				{
					id = rs.getLong(idx++);if( !rs.wasNull() )
					{
						((InvoiceLineProduct)ccr.getInvoiceLine()).setProduct( new Product(id) );
					}else
					{
						((InvoiceLineProduct)ccr.getInvoiceLine()).setProduct( null );
					}
						
					((InvoiceLineProduct)ccr.getInvoiceLine()).setProductGroup( new ProductGroup() );
						((InvoiceLineProduct)ccr.getInvoiceLine()).getProductGroup().setCode( rs.getString(idx++) );
						((InvoiceLineProduct)ccr.getInvoiceLine()).getProductGroup().addDescription(new DescriptionObject('X',lang,rs.getString(idx++)));
					((InvoiceLineProduct)ccr.getInvoiceLine()).setBillingMethod( rs.getInt(idx++) );
					// With no size definition, its code and description columns are skipped and
					// the size stays unset.
					id = rs.getLong(idx++);if( !rs.wasNull() )
					{
						((InvoiceLineProduct)ccr.getInvoiceLine()).setSizeDefinition(new SizeDefinition(id));
						((InvoiceLineProduct)ccr.getInvoiceLine()).getSizeDefinition().setCode( rs.getString(idx++) );
						((InvoiceLineProduct)ccr.getInvoiceLine()).getSizeDefinition().addDescription(new DescriptionObject('X',lang,rs.getString(idx++)));
					}else
					{
						idx++;
						idx++;
					}
						
					// With no finishing method, its code and description columns are skipped and
					// the method stays unset.
					id = rs.getLong(idx++);if( !rs.wasNull() )
					{
						((InvoiceLineProduct)ccr.getInvoiceLine()).setFinishingMethod(new FinishingMethod(id));
						((InvoiceLineProduct)ccr.getInvoiceLine()).getFinishingMethod().setCode(rs.getString(idx++));
						((InvoiceLineProduct)ccr.getInvoiceLine()).getFinishingMethod().addDescription(new DescriptionObject('X',lang,rs.getString(idx++)));
					}else
					{
						idx++;
						idx++;
					}
					((InvoiceLineProduct)ccr.getInvoiceLine()).setDeliverySchemeCode( rs.getString(idx++) );
				}else
				{
					// These eleven skips match the eleven ilp columns: product link, group code,
					// group description, billing method, size link, size code, size description,
					// finishing method id, its code and description, and delivery scheme code.
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
				}
				ccr.setQuantity(rs.getDouble(idx++));
				ccr.setWeek(rs.getInt(idx++));
				ccr.setYear(rs.getInt(idx++));
				ccr.setAmount(rs.getDouble(idx++));
				
				lines.add(ccr);
			}
		}
		catch (Exception e)
		{
			// On error the handler runs instead of propagating here; if it returns, the rows
			// collected so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return lines;
    }

	/**
	 * Retrieve cummulated quantities by cost centre, product, productsize and finishingmethod for the given invoice frequency for daily/weekly invoicing
	 * This function is used when creating the daily/weekly invoice
	 *
	 * @param trans a Transaction object
	 * @param customerID customerID
	 * @param date needed date
	 * @return an ArrayList with InvoiceLineProduct objects,
	   						 with cummulated quantitiy, costcentercode, productcode, productsizecode, finishingmethodcode
	 * @exception ServerArchipelException in case of errors
	 * @see obvatia.bl.billing.InvoiceLine
	 */
	@Override
    public  ArrayList getCummulatedInvoiceLineInfo(Transaction trans, long customerID, java.sql.Date date) throws ServerArchipelException
    {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList lines = new ArrayList();

        //Determine the week of the given date
        java.sql.Date firstDayOfDate = ABSUtil.getDateFirstDayOfWeek(date);
        java.sql.Date lastDayOfDate = ABSUtil.getDateLastDayOfWeek(date);
        int year = ABSUtil.getYearNumberOfWeek(date);
        int week = ABSUtil.getWeekNumber(date);

		try
		{
			String sqlStatement =
								"  SELECT SUM(CRI.QUANTITY), CRI.COSTCENTER_LINK_ID, " +
								"         ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID " +
								"  FROM INVOICEHEADER IH, INVOICELINE IL, INVOICELINEPRODUCT ILP, COSTREPORTINFO CRI " +
								"  WHERE IL.INVOICELINETYPE_ID = ? and IL.INVOICELINE_ID = ILP.INVOICELINE_ID AND " +
								"        IL.INVOICELINE_ID = CRI.INVOICELINE_ID AND " +
								"        IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND " +
								"        IH.INVOICEFREQUENCY_ID = ? AND IH.DELTOCUSTOMER_LINK_ID = ? AND " +
								"        IH.INVOICETYPE = ? AND " +
								"         IH.INVOICEDATE >= ? AND IH.INVOICEDATE <= ? AND " +
								"        IH.STATUS_ID != ? and IH.DOCUMENTTYPE = ? AND " +
								"        (nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0 or " +
								"        IH.PARENTINVOICEHEADER_ID <> IH.INVOICEHEADER_ID) AND " +
								"        nvl(IH.CREDITEDINVOICEHEADER_ID, 0) = 0 AND " +
								"        ih.credited = 0 AND " +
								"        CRI.YEAR = ? AND CRI.WEEK = ? " +
								"  GROUP BY CRI.COSTCENTER_LINK_ID, ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Values are bound in placeholder order: line type, invoice frequency, customer,
			// invoice type, first and last day, excluded status, document type, then year and
			// week.
			stmt.setLong(idx++,1);
			stmt.setLong(idx++,0);
			stmt.setLong(idx++,customerID);
			stmt.setLong(idx++,1);
			stmt.setDate(idx++,firstDayOfDate);
			stmt.setDate(idx++,lastDayOfDate);
			// The excluded status id is looked up per call using the session locale.
			stmt.setLong(idx++,AppServer.getInstance().getStatusID("IN","3",getSession().getLocale()));
			stmt.setLong(idx++,1);
			stmt.setInt(idx++, year);
			stmt.setInt(idx++, week);

			rs = stmt.executeQuery();
			
			while( rs.next() )
			{
				double qty = rs.getDouble(1);
				// Groups whose quantities cancel out are dropped. For example, +5 and -5 sum to 0
				// and produce no line.
				if (qty == 0) continue;
				CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
					ccil.setQuantity(qty);
					ccil.setCostCenter(new CostCenter(rs.getLong(2)));

				// Each grouped row becomes its own InvoiceLineProduct holding a single cost center
				// line. The same product in two cost centers therefore gives two entries.
				InvoiceLineProduct sumILP = new InvoiceLineProduct();
					sumILP.setProduct(new Product(rs.getLong(3)));
					sumILP.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
					sumILP.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
					// Ids read as 0 from NULL group columns still produce Product, SizeDefinition
					// and FinishingMethod objects with id 0.
					ArrayList ccils = new ArrayList();
					ccils.add(ccil);
					sumILP.setAllCostCenterInvoiceLines(ccils);

				lines.add(sumILP);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return lines;
    }

	/**
	 * Retrieve all invoicelines that satifies the criteria, but only the ID's!!!
	 *
	 * @param trans a Transaction object
	 * @param sc a SelectionCriteria object
	 * @return an ArrayList with InvoiceLine objects
	 * @exception ServerArchipelException in case of errors
	 * @see obvatia.bl.billing.InvoiceLine
	 * @see obvatia.util.SelectionCriteria
	 */
	@Override
    public  ArrayList getCollectionSimple(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
    {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
		ArrayList al = null;

		try
		{
			// The subtype is decided by which outer join matched: a product id gives
			// InvoiceLineProduct and a various id gives InvoiceLineVarious.
			String sqlStatement = "select A.INVOICELINE_ID, B.INVOICELINE_ID, C.INVOICELINE_ID "+
								  "FROM INVOICELINE A "+
								  "      left outer join  INVOICELINEPRODUCT B on A.INVOICELINE_ID = B.INVOICELINE_ID "+
								  "      left outer join INVOICELINEVARIOUS C on A.INVOICELINE_ID = C.INVOICELINE_ID " +
								  " WHERE 0=0 ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			sqlStatement = sqlStatement.concat(" ORDER BY A.LINENUMBER ");

			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when a where clause was produced, since without one the
			// statement has no placeholders.
			if (sqlWhere != null) doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			// The fetch size is only the initial capacity; the list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			int i=1;
			InvoiceLine invoiceline = null;
			while( rs.next() )
			{
				long id = rs.getLong(1);
				id = rs.getLong(2);if( !rs.wasNull() )invoiceline = new InvoiceLineProduct(id);
				id = rs.getLong(3);if( !rs.wasNull() )invoiceline = new InvoiceLineVarious(id);

				al.add(invoiceline);
			}
		}
        catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		// The result is null when the error handler returns before the list is created.
		return al;
	}

	/**
	 * Create invoiceline details in the database
	 *
	 * @param trans a Transaction object
	 * @param invoiceLine invoiceLine
	 * @param invoiceLineDetails an ArrayList with InvoiceLineDetail objects
	 * @exception ServerArchipelException in case of errors
	 */
	@Override
    public void createInvoiceLineDetail(Transaction trans, InvoiceLine invoiceLine, ArrayList invoiceLineDetails) throws ServerArchipelException
	{
		try
		{
			// Each detail is linked to the line and to that line's header before it is stored. An
			// empty list creates nothing.
			Iterator it = invoiceLineDetails.iterator();
			while (it.hasNext())
			{
				InvoiceLineDetail ild = (InvoiceLineDetail)it.next();
				ild.setInvoiceLine(invoiceLine);
				ild.setInvoiceHeader(invoiceLine.getInvoiceHeader());
				pdInvoiceLineDetail.create(trans,ild);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Retrieve the total invoice amount.
	 *
	 * @param trans a Transaction object
	 * @param invoiceHeaderID a invoiceHeader ID
	 * @return total invoice amount
	 * @exception ServerArchipelException
	 */
	@Override
    public double getTotalInvoiceAmount( Transaction trans,long invoiceHeaderID ) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
		String sqlStatement = null;

        try 
        {
            double tia = 0;

			// Only lines with EXTEND = 'Y' count. SUM over no rows gives NULL, which getDouble
			// reads as 0.
			sqlStatement = " SELECT SUM(AMOUNT) FROM INVOICELINE " +
						   " where INVOICELINE.INVOICEHEADER_ID = ? AND INVOICELINE.EXTEND = 'Y' ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,invoiceHeaderID);

			rs = stmt.executeQuery();
			if(rs.next())
				tia = rs.getDouble(1);
			return tia;
		}
        catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// After a handled error the total is reported as 0, the same value as for a header
			// with no counted lines.
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Retrieve whether the PLPC for the given product was already invoiced in the same week
	 * for the given invoiceheader (Image Care + PLPC's only)
	 *
	 * @param trans a Transaction object
	 * @param minDate lower bound for invoicedate
	 * @param maxDate upper bound for invoicedate
	 * @param delToCustomerID delivery-to Customer ID
	 * @param productID productID
	 * @param sizeID productsizeID
	 * @param finishingMethodID finishingmethodID
	 * @return true if the PLPC was invoiced, else false
	 * @exception ServerArchipelException
	 */
	@Override
    public boolean isPlpcAlreadyInvoicedForImageCareInSameWeek(Transaction trans, java.sql.Date minDate, java.sql.Date maxDate,
													           long delToCustomerID,
													           long productID, long sizeID, long finishingMethodID) throws ServerArchipelException
	{
		boolean exists = false;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
		String sqlStatement = null;

		try
		{
		    // Cancelled headers are excluded, and the invoice date bounds are inclusive on both
		    // ends.
		    sqlStatement = "select ih.invoiceheader_id, ih.invoicenumber \n"+
			               "from invoicelineproduct ilp, invoiceline il, invoiceheader ih \n"+
			               "where ilp.invoiceline_id = il.invoiceline_id \n"+
			               "      and il.invoiceheader_id = ih.invoiceheader_id \n"+
			               "      and ih.status_id <> ? \n"+
			               "      and ih.deltocustomer_link_id = ? \n"+
			               "      and ih.invoicedate >= ? and ih.invoicedate <= ? \n"+
			               "      and ilp.product_link_id = ? \n"+
			               "      and ilp.sizedefinition_link_id = ? \n"+
			               "      and ilp.finishingmethod_id = ? \n"+
			               "      and il.invoicelinetype_id = 11 \n"+
			               "      and il.invoicelinesubtype >= 19 \n"+ //Image Care
			               "      and il.invoicelinesubtype <= 25 \n";
		    stmt = con.prepareStatement(sqlStatement);
		    int idx = 1;
		    stmt.setLong(idx++, getCancelledInvoiceStatusID());
		    stmt.setLong(idx++,delToCustomerID);
		    stmt.setDate(idx++,minDate);
		    stmt.setDate(idx++,maxDate);
		    stmt.setLong(idx++,productID);
		    stmt.setLong(idx++,sizeID);
		    stmt.setLong(idx++,finishingMethodID);

		    rs = stmt.executeQuery();
		    // One matching row is enough, so the result is true as soon as any header has this
		    // product, size and finishing method in the range.
		    exists = rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		// The result stays false if the handler returns after an error.
		return exists;

	}

	/**
	 * Reteive the Cost Center(first) from an Invoice Header invoice lines if any
	 *
	 * @param trans a Transaction object
	 * @param invoiceHeader a InvoiceHeader
	 * @return CostCenter
	 * @exception ServerArchipelException
	 */
	@Override
    public CostCenter getFirstCostCenterInvLineForInvHeader(Transaction trans,InvoiceHeader invoiceHeader) throws ServerArchipelException
	{

		ArrayList costCenterAr = new ArrayList();
		CostCenter costCenter = null;
		InvoiceLine invoiceLine = null;
		try
		{
			// Lines are checked in list order, and the first one that has any cost center lines
			// supplies the result. With no lines, or none that has a cost center, the result is
			// null.
			ArrayList invLine = invoiceHeader.getInvoiceLines();
			if(invLine != null){
				for (Iterator invLineIt = invLine.iterator(); invLineIt.hasNext();)
				{
					invoiceLine = (InvoiceLine)(invLineIt.next());
					costCenterAr = getCostCenterInvoiceLines(trans,invoiceLine.getID());
					if (costCenterAr != null && costCenterAr.size() > 0)
					{
						costCenter = ((CostCenterInvoiceLine)(costCenterAr.get(0))).getCostCenter();
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}

		return costCenter;
	}


}
