package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine {

    private IPDSizeDefinition pdSizeDefinition;
    private IPDPackContents pdPackContents;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDDistributionPoint pdDistributionPoint;

    // Cached ID of the star size; -999 means not looked up yet
    private static long sizeStarID = -999;
 	
    @Override
    public ArrayList getLinesForOutscanPerRoute(Transaction trans, long routeControlID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
 	
        try {
			
            String sqlStatement = "select b.packingnoteline_id," +
            "a.packingnote_id,b.product_id, b.sizedefinition_id, b.finishingmethod_id, " +
            "b.standardamount, b.variationamount,c.code," + getCFsDescriptionSubSelect("b.product_id","product") + "," +
            "g.code," + getCFsDescriptionSubSelect("b.sizedefinition_id","sizedefinition") + ",s.code " +
            " from packingnote a, packingnoteline b, product c, " +
            "sizedefinition g, status s " +
            "where a.routecontrol_id = ? " +
            "and a.packingnote_id = b.packingnote_id " +
            "and b.product_id = c.product_id " +
            "and b.sizedefinition_id = g.sizedefinition_id " + 
            "and b.putuptype = 4 " +
            "and a.status_id = s.status_id and (s.code = ? or s.code = ?) ";
		   	
            stmt = con.prepareStatement( sqlStatement );
											
            // The two language bindings come first because the description subselects precede the
            // where clause in the statement text, so the route control ID is parameter 3 and the
            // status codes are 4 and 5.
            stmt.setLong( 1, getSession().getCurrentLanguage().getID() );
            stmt.setLong( 2, getSession().getCurrentLanguage().getID() );
            stmt.setLong( 3, routeControlID );
            stmt.setString( 4, "10" );
            stmt.setString( 5, "20" );

            ArrayList al = new ArrayList();

            rs = stmt.executeQuery();
            while ( rs.next() ) {
		
                // Product, size, finishing method and packing note are built with their IDs only;
                // codes and descriptions are filled in for product, size and status and nothing
                // else is loaded.
                PackingNoteLine pnl = new PackingNoteLine( rs.getLong( 1 ) );

                pnl.setPackingNote( new PackingNote( rs.getLong( 2 ) ) );
                pnl.setProduct( new Product( rs.getLong( 3 ) ) );
                pnl.setSizeDefinition( new SizeDefinition( rs.getLong( 4 ) ) );
                pnl.setFinishingMethod( new FinishingMethod( rs.getLong( 5 ) ) );
                pnl.setStandardAmount( rs.getInt( 6 ) );
                pnl.setVariationAmount( rs.getInt( 7 ) );
				
		        pnl.getProduct().setCode( rs.getString( 8 ) );
		        pnl.getProduct().addDescription( 
			        new DescriptionObject(
				        ' ', 
				        getSession().getCurrentLanguage(), 
				        rs.getString( 9 ) ) );

                pnl.getSizeDefinition().setCode( rs.getString( 10 ) );
                pnl.getSizeDefinition().addDescription(
			        new DescriptionObject(
				        ' ', 
				        getSession().getCurrentLanguage(), 
				        rs.getString( 11 ) ) );
								
				pnl.getPackingNote().setStatus( new Status() );
				pnl.getPackingNote().getStatus().setCode( rs.getString( 12 ) );
				al.add( pnl );
            }//while

            return al;
        } catch( Exception e ) {
            ExceptionHandlerServer.handle( e );
            // On any failure the handler is called and null is returned instead of a list, so
            // callers must allow for null.
            return null;
        } finally {
            DbUtils.close( rs, stmt );
        }//finally 
    }
		
    public ReasonCode getFreeOfChargeReason( Transaction trans, long packingnoteID ) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
 	
        try {
			
            String sqlStatement = "select freeofchargereason_id from packingnote where packingnote_id = ? ";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, packingnoteID );
            rs = stmt.executeQuery();
			
            // Returns null both when the packing note does not exist and when it has no
            // free-of-charge reason.
            if( !rs.next() ) return null;
			
            long id = rs.getLong( 1 );
            // A null reason column yields null rather than a ReasonCode with ID 0.
            if( rs.wasNull() ) return null;
			
            return new ReasonCode( id );
        } catch( Exception e ) {
            ExceptionHandlerServer.handle( e );
            return null;
        } finally {
            DbUtils.close( rs, stmt );
        }//finally 
    }

    /**
     * Locks the line row and reads its user and timestamp; the statement differs because Oracle
     * locks with "for update" while the other server needs table hints.
     */
    private static String getLockAndGetUpdateInfo() {
        if( isOracleServer() )
            return "select systemuser_id, timestamp from PACKINGNOTELINE where packingnoteline_id = ? for update";
        else
            return "select systemuser_id, timestamp from PACKINGNOTELINE with (holdlock,rowlock) where packingnoteline_id = ?";
    }
		
    @Override
    protected void actionsBeforeStore( Transaction trans, PackingNoteLine po ) throws ServerArchipelException {
		
        // The parent's store actions run before the custom code and description are filled in.
        super.actionsBeforeStore( trans, po );

        PackingNoteLine pnl = ( PackingNoteLine )po;		
        // Fill in the customer's custom code and description when neither is set
       if ( (pnl.getCustomCode()==null || pnl.getCustomCode().equals("")) && (pnl.getCustomDesc()==null || pnl.getCustomDesc().equals(""))) {
            setCustomCodeAndDesc(trans, po);
       }		
    }

    @Override
    protected void actionsBeforeCreate(Transaction trans, PackingNoteLine obj) throws ServerArchipelException {
        // Creation goes through actionsBeforeCreatePO, which also calls the parent's create
        // actions.
        actionsBeforeCreatePO(trans, obj);
    }

    @Override
    protected void actionsBeforeCreatePO(Transaction trans, PackingNoteLine po) throws ServerArchipelException {
		
        super.actionsBeforeCreate( trans, po );

        PackingNoteLine pnl = ( PackingNoteLine )po;

        // Fill in the customer's custom code and description when neither is set
        if ( (pnl.getCustomCode()==null || pnl.getCustomCode().equals("")) && (pnl.getCustomDesc()==null || pnl.getCustomDesc().equals("")))
            setCustomCodeAndDesc(trans, po);

        // Plant settings are applied only on request and only when the packing note has a
        // distribution point; the returned line replaces the one in use for the checks below.
        if( pnl.isDetPlantProductSettings() && 
            pnl.getPackingNote() != null &&
            pnl.getPackingNote().getDistributionPoint() != null ){
            pnl = getProductPlantSettings( trans, pnl, pnl.getPackingNote().getDistributionPoint().getID() );
        }//if
		
        // Unless the workstation may add any product, the product must be in the customer's product list
        if( getSession().getWorkstation() != null &&
            getSession().getWorkstation().getDelNoteAllowAddProducts().intValue() != 1 ){
            if( pnl.getPackingNote() != null ){
                // Any missing reference triggers a full load so the product list checks below have
                // product, size and finishing method IDs.
                if( pnl.getProduct() == null || pnl.getSizeDefinition() == null || 
                    pnl.getFinishingMethod() == null || pnl.getPackingNote() == null ){
                    load( trans, pnl, true );
                }//if
			
			    // A customer ID of -1 or 0 skips the product list check, so lines for notes
			    // without a customer are never rejected here.
			    long custID = pnl.getPackingNote().getCustomer() == null ? -1 : pnl.getPackingNote().getCustomer().getID();
			
                if( custID > 0 ){
                    // First check: the exact product, size and finishing method valid on the
                    // delivery date.
                    ProductListPerCustomer plpc = pdProductListPerCustomer.isInProductListPerCustomer( 
				        trans, -1, pnl.getPackingNote().getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), pnl.getPackingNote().getDeliveryDate(), true );
				
                    // Second check: the line's substitute product and size, tried only when both
                    // substitute IDs are positive.
                    if( plpc == null && pnl.getSubstituteProductID() > 0 && pnl.getSubstituteSizeID() > 0 ){
                        plpc = pdProductListPerCustomer.isInProductListPerCustomer(
					        trans, -1, pnl.getPackingNote().getCustomer().getID(), pnl.getSubstituteProductID(), pnl.getSubstituteSizeID(), pnl.getFinishingMethod().getID(), pnl.getPackingNote().getDeliveryDate(), true );
                    }//if
				 
                    // An ID of -1 counts the same as no entry, so the fallbacks below still run.
                    if( plpc == null || plpc.getID() == -1 ){
                        // Third check: the product list entry without the delivery date condition.
                        plpc = pdProductListPerCustomer.getProductListPerCustomer( 
					        trans, null, pnl.getPackingNote().getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID() );
					
                        if( plpc == null ){
                            // Last check: the substitute item found for the product and size, with
                            // the line's finishing method, on the delivery date.
                            PackingNoteLine pnl2 = getSubstituteItemForPNLProduct( 
						        trans, pnl.getProduct().getID(), pnl.getSizeDefinition().getID() );
						
                            if( pnl2 != null ){
                                plpc = pdProductListPerCustomer.isInProductListPerCustomer( 
							        trans, -1, pnl.getPackingNote().getCustomer().getID(), pnl2.getProduct().getID(), pnl2.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), pnl.getPackingNote().getDeliveryDate(), true );
                            }//if
                        }//if
					
                        // When every check fails the create is stopped with a message naming
                        // product, size, finishing method and workstation code.
                        if( plpc == null || plpc.getID() == -1 ){
                            throw new ServerArchipelException( 
						        (getResourceBundle( "DeliveryNote_Res" )).getString( "msgRelatedRecord" ) + " " + pnl.getProduct().getCode() + "/" + 
						        pnl.getSizeDefinition().getCode() + "/" + pnl.getFinishingMethod().getCode() + " " +
						        (getResourceBundle( "DeliveryNote_Res" )).getString( "msgWorkstationCode" ) + " " + getSession().getWorkstation().getCode() + " " +
						        (getResourceBundle( "DeliveryNote_Res" )).getString( "msgNotAllowProd" ) );
                        }//if
                    }//if
                }//if
            }//if
        }//if
    }//actionsBeforeCreatePO

    private void setCustomCodeAndDesc(Transaction trans, PersistentObject po) throws ServerArchipelException {
        PackingNoteLine pnl = (PackingNoteLine) po;
        if (pnl == null) {
            return;
        }
        
        // The star size ID is looked up once per class and cached for all instances; -999 is the
        // only value that triggers the lookup, so a lookup that yields -999 would repeat on every
        // call.
        if (sizeStarID == -999) {
            synchronized (PDPackingNoteLine.class) {
                sizeStarID = pdSizeDefinition.getSizeStarID(trans);
            }
        }
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long customerID = -1;
        
        try {
            if ( pnl.getPackingNote() == null )
                load( trans, pnl, false);
            // Without a distribution point no customer can be found, so the line keeps no custom
            // code or description.
            if ( pnl.getPackingNote().getDistributionPoint() == null)
                return;
            
            // The packing note's customer wins; the distribution point's customer is used only
            // when the note has none.
            if (pnl.getPackingNote().getCustomer() != null ) {
                customerID = pnl.getPackingNote().getCustomer().getID();
            } else {
                customerID = pdDistributionPoint.getCustomerOfDistributionPoint(trans, pnl.getPackingNote().getDistributionPoint().getID());
            }
            
            // The entry for the exact size comes first, the entry for the star size second
            String sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ a.customcode, a.customdescription, 1, \n" +
                                   "        a.product_id, a.sizedefinition_id, a.finishingmethod_id,\n" +
                                   "        a.productlistpercustomer_id, a.dateactive, a.dateinactive, a.timestamp\n" +
                                   "  \t\t\tfrom productlistpercustomer a \n" +
                                   "  \t\t\twhere a.product_id = ? \n" +
                                   "  \t\t\t  and a.sizedefinition_id = ? \n" +
                                   "  \t\t\t  and a.finishingmethod_id = ? \n" +
                                   "         and a.customer_id = ? \n" +
                                   "    \t\t  and ? between a.dateactive and a.dateinactive \n" +
                                   "         and (a.customcode is not null or a.customdescription is not null) \n" +
                                   "union all \n" +
                                   "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ a.customcode, a.customdescription, 2, \n" +
                                   "        a.product_id, a.sizedefinition_id, a.finishingmethod_id,\n" +
                                   "        a.productlistpercustomer_id, a.dateactive, a.dateinactive, a.timestamp\n" +
                                   "  \t\t\tfrom productlistpercustomer a \n" +
                                   "  \t\t\twhere a.product_id = ? \n" +
                                   "  \t\t\t  and a.sizedefinition_id = ? \n" +
                                   "  \t\t\t  and a.finishingmethod_id = ? \n" +
                                   "         and a.customer_id = ? \n" +
                                   "    \t\t  and ? between a.dateactive and a.dateinactive \n" +
                                   "         and (a.customcode is not null or a.customdescription is not null) \n" +
                                   "order by 3";
            
            stmt = con.prepareStatement( sqlStatement );
            int i = 1;            
            stmt.setLong( i++, pnl.getProduct().getID() );
            stmt.setLong( i++, pnl.getSizeDefinition().getID() );
            stmt.setLong( i++, pnl.getFinishingMethod().getID() );
            stmt.setLong( i++, customerID);           
            stmt.setDate( i++, pnl.getPackingNote().getDeliveryDate());
                
            stmt.setLong( i++, pnl.getProduct().getID() );
            // The second half of the union binds the star size instead of the line's size, giving
            // the customer's generic entry for the product when there is no size-specific one.
            stmt.setLong( i++, sizeStarID);
            stmt.setLong( i++, pnl.getFinishingMethod().getID());            
            stmt.setLong( i++, customerID);     
            stmt.setDate( i++, pnl.getPackingNote().getDeliveryDate());                            

            rs = stmt.executeQuery();
            
            // With no matching row the custom code and description stay as they were, so a later
            // store will try the lookup again.
            if ( rs.next() ) {
                pnl.setCustomCode( rs.getString( 1 ) );
                pnl.setCustomDesc( rs.getString( 2 ) );
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle( e );
            return;
        } finally {
            DbUtils.close( rs, stmt );
        }
    }	
	
    @Override
    public long getPackingNoteLine( Transaction trans, long packingnoteID, long productID, long sizeID, long finishingID ) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
 	
        try {
			
            // Only the first matching line is returned if more than one exists.
            String sqlStatement = "select a.packingnoteline_id from packingnoteline a where a.packingnote_id = ? and a.product_id = ? and a.sizedefinition_id = ? and a.finishingmethod_id = ? ";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, packingnoteID );
            stmt.setLong( 2, productID );
            stmt.setLong( 3, sizeID );
            stmt.setLong( 4, finishingID );
            rs = stmt.executeQuery();
			
            // 0 means no line exists for that packing note, product, size and finishing method; 0
            // is also returned after a failure.
            if( !rs.next() ) return 0;
			
            return rs.getLong( 1 );
        } catch( Exception e ) {
            ExceptionHandlerServer.handle( e );
            return 0;
        } finally {
            DbUtils.close( rs, stmt );
        }//finally 
    }

    @Override
    public ArrayList getDeliveryNoteLinesForAsciiPrinting(Transaction trans, long packingnoteID, long custLanguageID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
 	
        // On failure the handler is called and the rows read so far are still returned.
        ArrayList result = new ArrayList<PackingNoteLine>();
        try {
            // Rows are sorted by product code so the merge below sees all lines of one product
            // next to each other.
            String sqlStatement = "select l.packingnoteline_id, l.product_id, pg.productgroup_id, pg.code pg_code, " +
                "       (select pgd.description from productgroup_desc pgd " + 
                "        where pgd.productgroup_id = pg.productgroup_id and " +
                "              pgd.language_id = " + custLanguageID + ") pg_desc, " +
                "       p.code prod_code, l.customcode, l.customdescription, " +
                "       (select pd.description from product_desc pd " +
                "        where pd.product_id = p.product_id and " +
                "              pd.language_id = " + custLanguageID + ") prod_desc, " +
                "       p.registrationunit_id, ru.code ru_code, " +
                "       (select rud.description from registrationunit_desc rud " +
                "        where rud.registrationunit_id = ru.registrationunit_id and " +
                "              rud.language_id = " + custLanguageID + ") ru_desc, " +
                "       l.tobedeliveredamount, l.deliveredamount, " +
                "       l.standardamount, l.variationamount, " +
                "       (select sum(t.amount) from deliveryvariations t " +
                "                 where t.product_id = l.product_id " +
                "                  and t.sizedefinition_id = l.sizedefinition_id " +
                "                  and t.finishingmethod_id = l.finishingmethod_id " +
                "                  and t.origin = 1 " + 
                "                  and t.packingnote_id = l.packingnote_id) countAmt, " + 
                "       p.pack isPack " +
                "       , (select sum(t.amount) from deliveryvariations t " +
                "                 where t.product_id = l.product_id " + 
                "                  and t.sizedefinition_id = l.sizedefinition_id " + 
                "                  and t.finishingmethod_id = l.finishingmethod_id " + 
                "                  and t.origin = 3 " + 
                "                  and t.packingnote_id = l.packingnote_id) countAmt2 " + 
                "from packingnoteline l, product p, sizedefinition s, finishingmethod f, " +
                "     productgroup pg, registrationunit ru " + 
                "where l.product_id = p.product_id " +
                "      and l.sizedefinition_id = s.sizedefinition_id " +
                "      and l.finishingmethod_id = f.finishingmethod_id " +
                "      and pg.productgroup_id = p.productgroup_id " +
                "      and ru.registrationunit_id = p.registrationunit_id " +
                "      and l.packingnote_id = ? " +
                "order by p.code ";
 			
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, packingnoteID );
            rs = stmt.executeQuery();
			
            // oldCode starts empty so the first row always starts a new line.
            String oldCode = "", newCode = "";
            PackingNoteLine line = null;
            while( rs.next() ) {
                newCode = rs.getString( 6 );
                // Rows with the same product code are added up into one line
                if( oldCode.equals( newCode ) ) {
                    line.setToBeDeliveredAmount(line.getToBeDeliveredAmount() + rs.getInt( 13 ));
                    line.setDeliveredAmount(line.getDeliveredAmount() + rs.getInt( 14 ));
                    line.setStandardAmount(line.getStandardAmount() + rs.getInt( 15 ));
                    line.setVariationAmount(line.getVariationAmount() + rs.getInt( 16 ));
                    int qty = rs.getInt( 17 );
                    // A null variation sum adds nothing, so the replacement quantity keeps its
                    // total.
                    if (!rs.wasNull()) 
                        line.setReplacementQty(line.getReplacementQty() + qty);

                    qty = rs.getInt( 19 );
                    if (!rs.wasNull()) 
                        line.setAutoReplacementQty(line.getAutoReplacementQty() + qty);                
                    continue;
                }//if

                line = new PackingNoteLine( rs.getLong( 1 ) );
                line.setProduct( new Product( rs.getLong( 2 ) ) );
                line.getProduct().setProductGroup( new ProductGroup( rs.getLong( 3 ) ) );
                line.getProduct().getProductGroup().setCode( rs.getString( 4 ) );
                line.getProduct().getProductGroup().addDescription(
                    new DescriptionObject( 'X', new Language( custLanguageID ), rs.getString( 5 ) ) );
				
                line.getProduct().setCode( rs.getString( 6 ) );
                
                line.setCustomCode( rs.getString( 7 ) );
                line.setCustomDesc( rs.getString( 8 ) );
                
                line.getProduct().addDescription( new DescriptionObject( 'X', new Language( custLanguageID), rs.getString( 9 ) ) );
                line.getProduct().setRegistrationUnit( new RegistrationUnit( rs.getLong( 10 ) ) );
                line.getProduct().getRegistrationUnit().setCode( rs.getString( 11 ) );
                line.getProduct().getRegistrationUnit().addDescription(
                    new DescriptionObject( 'X', new Language( custLanguageID ), rs.getString( 12 ) ) );
				
                line.setToBeDeliveredAmount( rs.getInt( 13 ) );
                line.setDeliveredAmount( rs.getInt( 14 ) );
                line.setStandardAmount( rs.getInt( 15 ) );
                line.setVariationAmount( rs.getInt( 16 ) );
                int qty = rs.getInt( 17 );
                // A null sum means no variations of that origin and is stored as 0.
                if (!rs.wasNull())
                    line.setReplacementQty(qty);
                else
                    line.setReplacementQty( 0 );
				
                boolean isPack = ( ( String )rs.getString( 18 ) ).equals( "Y" );

                line.getProduct().setPack( isPack );
                // Pack contents are fetched only for products whose pack flag is "Y", once for
                // each merged line.
                if( isPack ){
                    line.getProduct().setAllPackContents( 
                        pdPackContents.getPackContentsForASCIIDeliveryNote( trans, line.getProduct().getID(), custLanguageID ) );
                }//if
				
                qty =  rs.getInt( 19 );
                if (!rs.wasNull())
                    line.setAutoReplacementQty(qty);
                else
                    line.setAutoReplacementQty( 0 );
                
				result.add( line );
				// The code is remembered only after a new line is added, so continued rows leave
				// it unchanged.
				oldCode = newCode;
			}//while
        } catch (Exception e) {
            ExceptionHandlerServer.handle( e );
        } finally {
            DbUtils.close( rs, stmt );
        }//finally 
		
        return result;
    }
}
