package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineAddition;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Query methods that load invoice lines, additions and related data for electronic invoice exports.
 */
@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {

    @Override
    public ArrayList getInvoiceLinesAddition( Transaction trans, long invoiceLineID ) throws ServerArchipelException {
        Connection con = trans.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            try {
                String sqlStatement =
                    "select ILA.WEAREREMPLOYMENT_LINK_ID, ILA.QUANTITY, " +
                    "ILA.YEAR, ILA.WEEK, ILA.SYSTEMUSER_ID, ILA.TIMESTAMP, ILA.SEQUENCENUMBER " +
                    "from INVOICELINEADDITION ILA " +
                    "where ILA.INVOICELINE_ID = ? ";

                stmt = con.prepareStatement( sqlStatement );
                stmt.setLong( 1, invoiceLineID );

                rs = stmt.executeQuery();
                ArrayList result = new ArrayList();

                while ( rs.next() ) {
                    InvoiceLineAddition ila = new InvoiceLineAddition();
                    long weID = rs.getLong( 1 );
                    // A null employment link leaves the addition without a wearer employment. All
                    // other columns are copied even when they are null, in which case primitives
                    // read as 0 and the timestamp as null.
                    if ( !rs.wasNull() ) {
                        ila.setWearerEmployment( new WearerEmployment( weID ) );
                    }
                    ila.setQuantity( rs.getDouble( 2 ) );
                    ila.setYear( rs.getInt( 3 ) );
                    ila.setWeek( rs.getInt( 4 ) );
                    ila.setSystemUserID( rs.getLong( 5 ) );
                    ila.setTimestamp( rs.getTimestamp( 6 ) );
                    ila.setSequenceNumber( rs.getInt( 7 ) );

                    result.add( ila );
                }
                return result;
            } catch ( Exception e ) {
                // Any failure is passed to the handler and null is returned instead of a partial
                // list. The statement and result set are still closed in the finally block.
                ExceptionHandlerServer.handle( e );
                return null;
            }
        } finally {
            DbUtils.close( rs, stmt );
        }
    }

    @Override
    public ArrayList getLinesForEDIFaktSeeburger( Transaction trans, InvoiceHeader invoiceHeader ) throws ServerArchipelException {
        Connection con = trans.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            try {
                String sqlStatement =
                    "select CRI.YEAR, CRI.WEEK, " +
                    "IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.LINENUMBER, " +
                    "IL.CODE, IL.DESCRIPTION, IL.PRICE, IL.DISCOUNTPERCENTAGE, " +
                    "ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID, " +
                    "IL.TAXGROUPCODE, sum(CRI.QUANTITY), sum(CRI.AMOUNT) " +
                    "from COSTREPORTINFO CRI, INVOICELINE IL, INVOICELINEPRODUCT ILP " +
                    "where CRI.INVOICELINE_ID = IL.INVOICELINE_ID " +
                    "and IL.INVOICELINE_ID = ILP.INVOICELINE_ID " +
                    "and IL.INVOICEHEADER_ID = ? " +
                    "and IL.EXTEND = 'Y' " +
                    "and IL.INVOICELINETYPE_ID in ( 1, 2, 5 ) " +
                    "group by CRI.YEAR, CRI.WEEK, " +
                    "IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.LINENUMBER, " +
                    "IL.CODE, IL.DESCRIPTION, IL.PRICE, IL.DISCOUNTPERCENTAGE, " +
                    "ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID, " +
                    "IL.TAXGROUPCODE " +
                    "order by 1, 2 ";

                stmt = con.prepareStatement( sqlStatement );
                stmt.setLong( 1, invoiceHeader.getID() );

                rs = stmt.executeQuery();
                ArrayList result = new ArrayList();
                int lastYear = 0;
                int lastWeek = 0;
                InvoiceHeader ih = null;

                while ( rs.next() ) {

                    double qty = rs.getDouble( 14 );
                    // lines without quantity are skipped, except lines of type 10
                    if ( qty == 0 && 10L != rs.getLong( 4 ) )
                        continue;

                    int year = rs.getInt( 1 );
                    int week = rs.getInt( 2 );

                    // one invoice copy per year/week
                    if ( year != lastYear || week != lastWeek ) {
                        lastYear = year;
                        lastWeek = week;
                        // Each copy starts with its own empty line list, so lines of one week
                        // never land on the original header or on another week's copy.
                        ih = (InvoiceHeader)invoiceHeader.makeCopy();
                        // The copy is dated on day 2 of the grouped year/week, so every line in
                        // the copy shares that date.
                        ih.setInvoiceDate( ABSUtil.getDateFromYearWeekDay( year, week, 2 ) );
                        ih.setInvoiceLines( new ArrayList() );
                        result.add( ih );
                    }

                    InvoiceLineProduct ilp = new InvoiceLineProduct( rs.getLong( 3 ) );
                    ilp.setInvoiceLineType( new InvoiceLineType( rs.getLong( 4 ) ) );
                    ilp.setLineNumber( rs.getInt( 5 ) );
                    ilp.setCode( rs.getString( 6 ) );
                    ilp.setDescription( rs.getString( 7 ) );
                    ilp.setPrice( rs.getDouble( 8 ) );
                    ilp.setDiscountPercentage( rs.getDouble( 9 ) );

                    long id = rs.getLong( 10 );
                    ilp.setProduct( ( rs.wasNull() ) ? null : new Product( id ) );
                    id = rs.getLong( 11 );
                    ilp.setSizeDefinition( ( rs.wasNull() ) ? null : new SizeDefinition( id ) );
                    id = rs.getLong( 12 );
                    ilp.setFinishingMethod( ( rs.wasNull() ) ? null : new FinishingMethod( id ) );
                    String taxGroupCode = rs.getString( 13 );
                    if ( ! rs.wasNull() ) {
                        ilp.setTaxGroup( new TaxGroup() );
                        ilp.getTaxGroup().setCode( taxGroupCode );
                    }
                    ilp.setBilledQty( qty );
                    ilp.setAmount( rs.getDouble( 15 ) );

                    // Type-10 lines reach this point only with a non-zero summed quantity or
                    // through the skip exception above. They are reported as one unit priced at
                    // their summed amount. For example, an amount of 37.50 becomes price 37.50
                    // with quantity 1, whatever the summed quantity was.
                    if ( ilp.getInvoiceLineType().getID() == 10L ) {
                        ilp.setPrice( ilp.getAmount() );
                        ilp.setBilledQty( 1 );
                    }
                    ih.getInvoiceLines().add( ilp );
                }
                return result;
            } catch ( Exception e ) {
                ExceptionHandlerServer.handle( e );
                return null;
            }
        } finally {
            DbUtils.close( rs, stmt );
        }
    }

    @Override
    public InvoiceLineProduct getResidualLineForEDIFaktSeeburger( Transaction trans, InvoiceHeader invoiceHeader ) throws ServerArchipelException {
        Connection con = trans.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            try {
                String sqlStatement =
                    "select IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.LINENUMBER, " +
                    "IL.CODE, IL.DESCRIPTION, IL.PRICE, IL.DISCOUNTPERCENTAGE, " +
                    "IL.TAXGROUPCODE, IL.AMOUNT " +
                    "from INVOICELINE IL " +
                    "where IL.INVOICEHEADER_ID = ? " +
                    "and IL.EXTEND = 'Y' " +
                    "and IL.INVOICELINETYPE_ID = 10 ";

                stmt = con.prepareStatement( sqlStatement );
                stmt.setLong( 1, invoiceHeader.getID() );

                rs = stmt.executeQuery();
                InvoiceLineProduct ilp = null;
                // Only the first type-10 line is read. Any further matching rows are ignored, and
                // null is returned when there are none.
                if ( rs.next() ) {
                    ilp = new InvoiceLineProduct( rs.getLong( 1 ) );
                    ilp.setInvoiceLineType( new InvoiceLineType( rs.getLong( 2 ) ) );
                    ilp.setLineNumber( rs.getInt( 3 ) );
                    ilp.setCode( rs.getString( 4 ) );
                    ilp.setDescription( rs.getString( 5 ) );
                    ilp.setPrice( rs.getDouble( 6 ) );
                    ilp.setDiscountPercentage( rs.getDouble( 7 ) );
                    String taxGroupCode = rs.getString( 8 );
                    if ( ! rs.wasNull() ) {
                        ilp.setTaxGroup( new TaxGroup() );
                        ilp.getTaxGroup().setCode( taxGroupCode );
                    }

                    ilp.setAmount( rs.getDouble( 9 ) );
                    // The residual line is reported as one unit priced at its full amount. Its
                    // stored price and billed quantity are overwritten.
                    ilp.setPrice( ilp.getAmount() );
                    ilp.setBilledQty( 1 );
                }
                return ilp;
            } catch ( Exception e ) {
                ExceptionHandlerServer.handle( e );
                return null;
            }
        } finally {
            DbUtils.close( rs, stmt );
        }
    }

    @Override
    public ArrayList getResValueLinesForEDIFaktSeeburger( Transaction trans, InvoiceHeader invoiceHeader, long plantLanguageID ) throws ServerArchipelException {
        Connection con = trans.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            try {
                String sqlStatement =
                    "SELECT och.outofcircyear, och.outofcircweek, och.outofcircdate, och.outofcirculationhistory_id, " +
                    "       och.quantity, och.amount, och.residualvalue, " +
                    "       och.product_link_id, p.code , (select pd.description from product_link_desc pd, languages l " +
                    "                where pd.product_link_id = p.product_link_id and pd.language_id = l.language_id and l.code = cl.languagecode) c_desc , " +
                    "(select pd.description from product_link_desc pd " +
                    "where pd.product_link_id = p.product_link_id and pd.language_id = " + plantLanguageID + ") p_desc " +
                    ", sl.sizedefinition_link_id, sl.code " +
                    ", cu.currency_id, cu.decimals, cu.invoiceamountdecimals " +
                    ", och.weareremployment_link_id, we.wearer_id, wel.wearername " +
                    "FROM outofcirculationhistory och " +
                    " left outer join (weareremployment_link wel " +
                    "        left outer join weareremployment we on we.weareremployment_id = wel.weareremployment_id) " +
                    "        on wel.weareremployment_link_id = och.weareremployment_link_id " +
                    ", product_link p, customer_link cl, sizedefinition_link sl, currency cu " +
                    ", invoiceheader ih " +
                    "where och.invoiceheader_id = ? and  " +
                    "      och.status = 0 and och.chargetype = 1 and " +
                    "      p.product_link_id = och.product_link_id and  " +
                    "      sl.sizedefinition_link_id = och.sizedefinition_link_id and " +
                    "      cl.customer_link_id = och.customer_link_id " +
                    "      and cu.currency_id = ih.currency_id " +
                    "      and ih.invoiceheader_id = och.invoiceheader_id " +
                    "      and och.amount > 0 " +
                    "order by 1, 2 ";

                // The parameter binds only the invoice header. Only rows with status 0, charge
                // type 1 and a positive amount are returned, and they are ordered by year and week
                // so the grouping below works.
                stmt = con.prepareStatement( sqlStatement );
                stmt.setLong( 1, invoiceHeader.getID() );

                rs = stmt.executeQuery();
                ArrayList result = new ArrayList();
                int lastYear = 0;
                int lastWeek = 0;
                InvoiceHeader ih = null;

                while ( rs.next() ) {
                    int year = rs.getInt( 1 );
                    int week = rs.getInt( 2 );

                    // one invoice copy per year/week
                    if ( year != lastYear || week != lastWeek ) {
                        lastYear = year;
                        lastWeek = week;
                        ih = (InvoiceHeader)invoiceHeader.makeCopy();
                        java.sql.Date ocdate = rs.getDate( 3 );
                        // This date comes from the out-of-circulation date of the first row of the
                        // week, not from the grouped year/week columns. Later rows of the same
                        // week do not change it.
                        ih.setInvoiceDate( ABSUtil.getDateFromYearWeekDay( ABSUtil.getYearNumberOfWeek( ocdate ), ABSUtil.getWeekNumber( ocdate ), 2 ) );
                        ih.setInvoiceLines( new ArrayList() );
                        result.add( ih );
                    }

                    OutOfCirculationHistory och = new OutOfCirculationHistory( rs.getLong( 4 ) );

                    och.setOutOfCircYear( year );
                    och.setOutOfCircWeek( week );
                    och.setOutOfCircDate( rs.getTimestamp( 3 ) );
                    och.setQuantity( rs.getInt( 5 ) );
                    och.setAmount( rs.getDouble( 6 ) );
                    och.setResidualValue( rs.getDouble( 7 ) );

                    Product p = new Product( rs.getLong( 8 ) );
                    p.setCode( rs.getString( 9 ) );
                    String hlpDesc = rs.getString( 10 );
                    // The description prefers the customer-language text (column 10), then falls
                    // back to the plant-language text (column 11), then to "". The second wasNull
                    // check refers to column 11, because that was the last column read.
                    if ( rs.wasNull() || hlpDesc == null || hlpDesc.equals( "" ) ) {
                        hlpDesc = rs.getString( 11 );
                    }
                    if ( rs.wasNull() || hlpDesc == null || hlpDesc.equals( "" ) ) {
                        hlpDesc = "";
                    }
                    // The description is always stored under plantLanguageID, even when the
                    // customer-language text was chosen.
                    p.addDescription( new DescriptionObject( 'X', new Language( plantLanguageID ), hlpDesc ) );
                    och.setProduct( p );

                    SizeDefinition s = new SizeDefinition( rs.getLong( 12 ) );
                    s.setCode( rs.getString( 13 ) );
                    och.setSizeDefinition( s );

                    Currency cu = new Currency( rs.getLong( 14 ) );
                    cu.setInvoiceAmountDecimals( rs.getInt( 16 ) );
                    cu.setDecimals( rs.getInt( 15 ) );
                    och.setCurrency( cu );

                    // When no employment link is present, the wearer employment is left unset and
                    // columns 18 and 19 are not read.
                    long id = rs.getLong( 17 );
                    if ( !rs.wasNull() ) {
                        och.setWearerEmployment( new WearerEmployment( id ) );
                        // Column 18 comes from a nested left join, so it can be null when the
                        // employment link exists. In that case the wearer id is set to -1 rather
                        // than left as null, while the name is still read from column 19.
                        id = rs.getLong( 18 );
                        if ( rs.wasNull() ) {
                            id = -1;
                        }
                        och.getWearerEmployment().setWearer( new Wearer( id ) );
                        och.getWearerEmployment().getWearer().setFullName( rs.getString( 19 ) );
                    }

                    ih.getInvoiceLines().add( och );
                }
                return result;
            } catch ( Exception e ) {
                ExceptionHandlerServer.handle( e );
                return null;
            }
        } finally {
            DbUtils.close( rs, stmt );
        }
    }

    @Override
    public double getTaxPercForEDIFaktSeeburger( Transaction trans, long masterAccountID, java.sql.Date startDate, java.sql.Date endDate ) throws ServerArchipelException {
        Connection con = trans.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        // This returns 0 when nothing matches. max() over zero rows gives SQL NULL, and getDouble
        // reads that as 0. On an exception the handler runs and the value read so far, initially
        // 0, is returned.
        double perc = 0;
        try {
            String sqlStatement =
                "select max(ILV.PERCENTAGE) " +
                "from INVOICELINE IL, INVOICELINEVARIOUS ILV, INVOICEHEADER IH, CUSTOMER DEBT, STATUS " +
                "where ILV.INVOICELINE_ID = IL.INVOICELINE_ID " +
                "and IL.INVOICELINETYPE_ID = 18 " +
                "and IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID " +
                "and IH.INVOICEBUSINESSUNIT_ID = ? " +
                "and IH.INVOICEDATE >= ? " +
                "and IH.INVOICEDATE <= ? " +
                "and IH.STATUS_ID = STATUS.STATUS_ID " +
                "and STATUS.CODE = '2' " +
                "and IH.BILLTOCUSTOMER_LINK_ID = DEBT.CUSTOMER_ID " +
                "and DEBT.MASTERACCOUNT_ID = ? " +
                "and DEBT.MASTERACCOUNT <> 1 ";

            stmt = con.prepareStatement( sqlStatement );
            // The business unit comes from the current session, not from a parameter. The dates
            // bound at positions 2 and 3 are inclusive bounds on the invoice date.
            stmt.setLong( 1, getSession().getCurrentBusinessUnit().getID() );
            stmt.setDate( 2, startDate );
            stmt.setDate( 3, endDate );
            stmt.setLong( 4, masterAccountID );
            rs = stmt.executeQuery();

            // An aggregate query always returns one row, so this branch is reached only if the
            // driver returns none.
            if ( !rs.next() ) {
                return 0;
            }
            perc = rs.getDouble( 1 );
        } catch ( Exception e ) {
            ExceptionHandlerServer.handle( e );
        } finally {
            DbUtils.close( rs, stmt );
        }
        return perc;
    }

    @Override
    public ArrayList getLinesForEDIFaktRipplinger( Transaction trans, InvoiceHeader invoiceHeader ) throws ServerArchipelException {

        Connection con = trans.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {
            try {
                String sqlStatement =
                    "select il.invoiceline_id, il.linenumber, il.invoicelinetype_id, ilt.type, il.amount, " +
                    "       il.price, il.billedqty, il.code, il.description,  " +
                    "       ilp.inventoryqty, ilp.wearernumber, ilp.wearername, " +
                    "       (select MIN(cl.code) from costcenterinvoiceline cil, costcenter_link cl " +
                    "       where cl.costcenter_link_id = cil.costcenter_link_id  " +
                    "             and cil.invoiceline_id = il.invoiceline_id) cc_code, " +
                    "       ilp.sizedefinition_link_id, ilp.sizecode,  " +
                    "       ilp.finishingmethod_id, ilp.finishingmethodcode, " +
                    "       ilp.weighingcategory_link_id, ilt.eannumber ilt_ean, ilp.PRODUCT_LINK_ID  " +
                    "from invoiceline il, invoicelineproduct ilp, invoicelinetype ilt  " +
                    "where il.invoicelinetype_id = ilt.invoicelinetype_id " +
                    "       and il.invoiceline_id = ilp.invoiceline_id " +
                    "       and il.extend = 'Y' and il.amount <> 0 " +
                    "      and il.invoiceheader_id = ? " +
                    "       and ((ilt.type = 1)  " +
                    "          or (ilt.type = 2)  " +
                    "          or (ilt.type = 5))  " +
                    "UNION " +
                    "select il.invoiceline_id, il.linenumber, il.invoicelinetype_id, ilt.type, il.amount, " +
                    "       il.amount, 1, il.code, il.description,  " +
                    "       0, 0, '', " +
                    "       (select MIN(cl.code) from costcenterinvoiceline cil, costcenter_link cl " +
                    "       where cl.costcenter_link_id = cil.costcenter_link_id  " +
                    "             and cil.invoiceline_id = il.invoiceline_id) cc_code, " +
                    "       null, '', null, '', null, ilt.eannumber ilt_ean, null " +
                    "from invoiceline il, invoicelinetype ilt " +
                    "where il.invoicelinetype_id = ilt.invoicelinetype_id  " +
                    "      and il.extend = 'Y' and il.amount <> 0 " +
                    "      and il.invoiceheader_id = ?  " +
                    "      and (ilt.type = 10)  " +
                    "order by 2 asc ";

                stmt = con.prepareStatement( sqlStatement );
                stmt.setLong( 1, invoiceHeader.getID() );
                // The same header id is bound once for each branch of the UNION.
                stmt.setLong( 2, invoiceHeader.getID() );

                rs = stmt.executeQuery();

                InvoiceLine il = null;
                InvoiceLineProduct ilp = null;
                InvoiceLineVarious ilv = null;
                ArrayList result = new ArrayList();

                while ( rs.next() ) {

                    int lineType = rs.getInt( 4 );
                    long lineID = rs.getLong( 1 );
                    // Type-10 rows become InvoiceLineVarious and carry no product details. Every
                    // other type becomes InvoiceLineProduct.
                    if ( lineType == 10 ) {
                        ilv = new InvoiceLineVarious( lineID );
                        il = ilv;
                    } else {
                        ilp = new InvoiceLineProduct( lineID );
                        il = ilp;
                    }

                    il.setLineNumber( rs.getInt( 2 ) );
                    il.setInvoiceLineType( new InvoiceLineType( rs.getLong( 3 ) ) );
                    il.getInvoiceLineType().setType( lineType );
                    il.setAmount( rs.getDouble( 5 ) );

                    // product lines keep their own price and quantity, other lines are billed once at their amount
                    boolean nullPrice = il instanceof InvoiceLineProduct;
                    // For type-10 rows the second SQL branch already returns price equal to amount
                    // and quantity 1, and this line applies the same rule again on the Java side.
                    il.setPrice( nullPrice ? rs.getDouble( 6 ) : il.getAmount() );
                    il.setBilledQty( nullPrice ? rs.getDouble( 7 ) : 1 );

                    il.setCode( rs.getString( 8 ) );
                    il.setDescription( rs.getString( 9 ) );

                    if ( il instanceof InvoiceLineProduct ) {
                        ( (InvoiceLineProduct)il ).setInventoryQty( rs.getDouble( 10 ) );
                        // only wearer number and name are filled in
                        ( (InvoiceLineProduct)il ).setWearerEmployment( new WearerEmployment() );
                        ( (InvoiceLineProduct)il ).getWearerEmployment().setWearer( new Wearer() );
                        ( (InvoiceLineProduct)il ).getWearerEmployment().getWearer().setWearerNumber( rs.getLong( 11 ) );
                        ( (InvoiceLineProduct)il ).getWearerEmployment().getWearer().setFullName( rs.getString( 12 ) );

                        // A null id leaves the size, finishing method or weighing category
                        // explicitly null, and its code column is not read.
                        long idSizeDefinition = rs.getLong( 14 );
                        if ( rs.wasNull() ) {
                            ( (InvoiceLineProduct)il ).setSizeDefinition( null );
                        } else {
                            ( (InvoiceLineProduct)il ).setSizeDefinition( new SizeDefinition( idSizeDefinition ) );
                            ( (InvoiceLineProduct)il ).getSizeDefinition().setCode( rs.getString( 15 ) );
                        }

                        long idFinMeth = rs.getLong( 16 );
                        if ( rs.wasNull() ) {
                            ( (InvoiceLineProduct)il ).setFinishingMethod( null );
                        } else {
                            ( (InvoiceLineProduct)il ).setFinishingMethod( new FinishingMethod( idFinMeth ) );
                            ( (InvoiceLineProduct)il ).getFinishingMethod().setCode( rs.getString( 17 ) );
                        }

                        long idWeighCateg = rs.getLong( 18 );
                        if ( rs.wasNull() ) {
                            ( (InvoiceLineProduct)il ).setWeighingCategory( null );
                        } else {
                            ( (InvoiceLineProduct)il ).setWeighingCategory( new WeighingCategory( idWeighCateg ) );
                        }
                        ( (InvoiceLineProduct)il ).setProduct( new Product( rs.getLong( 20 ) ) );
                    }

                    il.getInvoiceLineType().setEANNumber( rs.getLong( 19 ) );

                    // Each line gets exactly one cost-center entry, built from the smallest
                    // cost-center code (MIN). The code may be null when the line has no cost
                    // centers.
                    ArrayList c = new ArrayList();
                    CostCenterInvoiceLine cil = new CostCenterInvoiceLine();
                    cil.setCostCenter( new CostCenter() );
                    cil.getCostCenter().setCode( rs.getString( 13 ) );
                    c.add( cil );
                    il.setAllCostCenterInvoiceLines( c );

                    // Every returned line points to the same header instance that was passed in.
                    il.setInvoiceHeader( invoiceHeader );
                    result.add( il );
                }
                return result;
            } catch ( Exception e ) {
                ExceptionHandlerServer.handle( e );
                return null;
            }
        } finally {
            DbUtils.close( rs, stmt );
        }
    }

}
