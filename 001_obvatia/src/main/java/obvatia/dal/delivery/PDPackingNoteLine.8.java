package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine {

	/**
	 * Geeft de code van het levertype (delivery scheme) terug voor klant, product, maat en afwerkmethode op de leverdatum.
	 * Eerst wordt de productListPerCustomer voor de specifieke maat gezocht, daarna die voor maat '*'.
	 * Als productListPerCustomer.delayedEvenExchange <> 0 wordt een lege code teruggegeven; anders wordt in de
	 * standardDeliveryLines de code van het levertype gezocht, met de seizoenscode als alternatief.
	 */
	@Override
	public String getDelSchemeCodeForPackingNoteLine(Transaction trans, long customerID, long productID, long sizeID, long finMethID, Date deliveryDate) throws ServerArchipelException {

		Connection con = trans.getConnection();
        int delayed = -1;
		String code = "";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ plpc.delayedevenexchange, plpc.productlistpercustomer_id " +
				  "from productlistpercustomer plpc " +
				 "where plpc.customer_id = ? " +
				   "and plpc.product_id = ? " +
				   "and plpc.sizedefinition_id = ? " +
				   "and plpc.finishingmethod_id = ? " +
				   "and plpc.dateactive <= ? " +
				   "and plpc.dateinactive >= ? ";

			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, customerID );
			stmt.setLong( 2, productID );
			stmt.setLong( 3, sizeID );
			stmt.setLong( 4, finMethID );
			stmt.setDate( 5, deliveryDate );
			stmt.setDate( 6, deliveryDate );
			rs = stmt.executeQuery();

			// Lookup falls back in two steps: first a product list entry for the exact size, then
			// one for the size with code '*'. Only the first row of either query is used if
			// several entries are active on the delivery date.
			if ( !rs.next() ) {  // geen record voor de specifieke maat: zoek met maat '*'
				rs.close();
				stmt.close();

				sqlStatement =
				    "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ plpc.delayedevenexchange, plpc.productlistpercustomer_id " +
				      "from productlistpercustomer plpc, sizedefinition s " +
				     "where plpc.customer_id = ? " +
				       "and plpc.product_id = ? " +
				       "and plpc.sizedefinition_id = s.sizedefinition_id " +
				       "and s.code = '*' " +
				       "and plpc.finishingmethod_id = ? " +
				       "and plpc.dateactive <= ? " +
				       "and plpc.dateinactive >= ? ";

				stmt = con.prepareStatement( sqlStatement );
				stmt.setLong( 1, customerID );
				stmt.setLong( 2, productID );
				stmt.setLong( 3, finMethID );
				stmt.setDate( 4, deliveryDate );
				stmt.setDate( 5, deliveryDate );
				rs = stmt.executeQuery();

				if ( rs.next() ) {
					delayed = rs.getInt( 1 );
					long plpcID = rs.getLong( 2 );
					// A nonzero delayedevenexchange ends the lookup with an empty code, before any
					// delivery line is read.
					if ( delayed != 0 ) {  // dan heb je geen exchange-logist levertypes meer nodig voor dit record
						return "";
					}
					rs.close();
					stmt.close();

					sqlStatement =
						"select t.season_id, " +
						"        (select season.code from season " +
						"            where season.season_id = t.season_id) season_code, " +
						"       t.deliveryscheme_id, " +
						"       (select ds.code from deliveryscheme ds " +
						"            where ds.deliveryscheme_id = t.deliveryscheme_id) ds_code " +
						"from standarddeliveryline t " +
						"where t.productlistpercustomer_id = ? " +
						"    and t.dateactive <= ? " +
						"    and t.dateinactive >= ? ";
					stmt = con.prepareStatement( sqlStatement );
					stmt.setLong( 1, plpcID );
					stmt.setDate( 2, deliveryDate );
					stmt.setDate( 3, deliveryDate );
					rs = stmt.executeQuery();

					if ( rs.next() ) {
						// Column 4 is the delivery scheme code; when the line has no scheme,
						// column 2 (season code) is used instead, and when that is null too the
						// result is empty.
						code = rs.getString( 4 );
						if ( rs.wasNull() ) {
							code = rs.getString( 2 );
							if ( rs.wasNull() ) {
								code = "";
							}
						}
					}
				}
			}
			else {
				delayed = rs.getInt( 1 );
				long plpcID = rs.getLong( 2 );
				if ( delayed != 0 ) {  // dan heb je geen exchange-logist levertypes meer nodig voor dit record
					return "";
				}
				rs.close();
				stmt.close();

				sqlStatement =
					"select t.season_id, " +
					"        (select season.code from season " +
					"            where season.season_id = t.season_id) season_code, " +
					"       t.deliveryscheme_id, " +
					"       (select ds.code from deliveryscheme ds " +
					"            where ds.deliveryscheme_id = t.deliveryscheme_id) ds_code " +
					"from standarddeliveryline t " +
					"where t.productlistpercustomer_id = ? " +
					"    and t.dateactive <= ? " +
					"    and t.dateinactive >= ? ";
				stmt = con.prepareStatement( sqlStatement );
				stmt.setLong( 1, plpcID );
				stmt.setDate( 2, deliveryDate );
				stmt.setDate( 3, deliveryDate );
				rs = stmt.executeQuery();

				if ( rs.next() ) {
					code = rs.getString( 4 );
					if ( rs.wasNull() ) {
						code = rs.getString( 2 );
						if ( rs.wasNull() ) {
							code = "";
						}
					}
				}
			}
			// The method never returns null: every path without a found code returns an empty
			// string, including the error path after handle returns.
			if ( code == null ) {
				code = "";
			}
			return code;
		} catch ( Exception e ) {
		    ExceptionHandlerServer.handle( e );
		} finally {
            DbUtils.close( rs, stmt );
        }
		return "";
	}

	/**
	 * Update van packinglines verzorgen van de bulkpacknotelines.
	 *
	 * @param trans Transaction
	 * @param packingNoteID long
	 * @param productID long
	 * @param sizeID long
	 * @param finMethID long
	 * @param toBeDeliveredAmount int
	 * @param varAmount int
	 * @param standardAmount int
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateBulkPackingNoteLine( Transaction trans, long packingNoteID, long productID, long sizeID, long finMethID, int toBeDeliveredAmount,
			int varAmount, int standardAmount) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// All amounts are added to the stored values, not written over them: a line holding 5
			// that receives toBeDeliveredAmount 3 ends at 8. If no line matches the note, product,
			// size and finishing method, nothing is updated and no error is raised.
			String sqlStatement = "update PACKINGNOTELINE " +
								  "set TOBEDELIVEREDAMOUNT      = TOBEDELIVEREDAMOUNT + ?, " +
								  	  "VARIATIONAMOUNT          = VARIATIONAMOUNT + ?, " +
								  	  "STANDARDAMOUNT           = STANDARDAMOUNT + ?, " +
								  	  "ACTUALDELIVERY       	= ACTUALDELIVERY + ?, " +
									  "SYSTEMUSER_ID 	        = ?, " +
									  "TIMESTAMP 	            = ? " +
							      "where PACKINGNOTE_ID 		= ?  " +
							      "and PRODUCT_ID 	    		= ?  " +
							      "and SIZEDEFINITION_ID 		= ?  " +
							      "and FINISHINGMETHOD_ID 	    = ? ";

			stmt = con.prepareStatement( sqlStatement );
			int index = 1;
			stmt.setInt( index++, toBeDeliveredAmount );
			stmt.setInt( index++, varAmount );
			stmt.setInt( index++, standardAmount );
			// The same toBeDeliveredAmount is added to both TOBEDELIVEREDAMOUNT and
			// ACTUALDELIVERY, so the two columns move by the same delta; passing a negative value
			// lowers both.
			stmt.setInt( index++, toBeDeliveredAmount );
			stmt.setLong( index++, trans.getSysUserID() );
			stmt.setTimestamp( index++, new Timestamp( System.currentTimeMillis() ) );
			stmt.setLong( index++, packingNoteID );
			stmt.setLong( index++, productID );
			stmt.setLong( index++, sizeID );
			stmt.setLong( index++, finMethID );
			stmt.executeUpdate();
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( stmt );
		}
	}

	@Override
	public void updateBulkPackingNoteLineWithDelivered( Transaction trans, long packingNoteID, long productID, long sizeID, long finMethID, int toBeDeliveredAmount,
			int varAmount, int standardAmount, int deliveredAmount) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// Same incremental update as updateBulkPackingNoteLine, with DELIVEREDAMOUNT also
			// increased by deliveredAmount; parameter order must match the SET list exactly.
			String sqlStatement = "update PACKINGNOTELINE " +
								  "set TOBEDELIVEREDAMOUNT      = TOBEDELIVEREDAMOUNT + ?, " +
								  	  "VARIATIONAMOUNT          = VARIATIONAMOUNT + ?, " +
								  	  "STANDARDAMOUNT           = STANDARDAMOUNT + ?, " +
								  	  "ACTUALDELIVERY       	= ACTUALDELIVERY + ?, " +
								  	  "DELIVEREDAMOUNT       	= DELIVEREDAMOUNT + ?, " +
									  "SYSTEMUSER_ID 	        = ?, " +
									  "TIMESTAMP 	            = ? " +
							      "where PACKINGNOTE_ID 		= ?  " +
							      "and PRODUCT_ID 	    		= ?  " +
							      "and SIZEDEFINITION_ID 		= ?  " +
							      "and FINISHINGMETHOD_ID 	    = ? ";
			stmt = con.prepareStatement( sqlStatement );
			int index = 1;
			stmt.setInt( index++, toBeDeliveredAmount );
			stmt.setInt( index++, varAmount );
			stmt.setInt( index++, standardAmount );
			stmt.setInt( index++, toBeDeliveredAmount );
			stmt.setInt( index++, deliveredAmount );
			stmt.setLong( index++, trans.getSysUserID() );
			stmt.setTimestamp( index++, new Timestamp( System.currentTimeMillis() ) );
			stmt.setLong( index++, packingNoteID );
			stmt.setLong( index++, productID );
			stmt.setLong( index++, sizeID );
			stmt.setLong( index++, finMethID );
			stmt.executeUpdate();
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( stmt );
		}
	}

	/**
	 * Bepaal of de ingelezen PackingnoteLine behoort tot een PackingNote met origin 7.
	 *
	 * @param trans Transaction
	 * @param packingnotelineID long
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	public boolean isBinPackingNoteLine( Transaction trans, long packingnotelineID)
		throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select b.origin from packingnoteline a,packingnote b where a.packingnote_id = b.packingnote_id and a.packingnoteline_id = ? ";
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, packingnotelineID );
			rs = stmt.executeQuery();
			if ( !rs.next() ) {
				return false;
			}
			// Only origin 7 counts as a bin line; a line that is not found also gives false.
			return (rs.getInt(1) == 7);
		} catch ( Exception e ) {
		    ExceptionHandlerServer.handle( e );
		} finally {
            DbUtils.close( rs, stmt );
        }
		return false;
	}

	/**
	 * Bepaal de ID van de bulkPackingNote van de ingelezen PackingnoteLine.
	 *
	 * @param trans Transaction
	 * @param packingnotelineID long
	 * @return long
	 * @throws ServerArchipelException
	 */
	public long getBulkNoteID( Transaction trans, long packingnotelineID)
		throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select b.bulkpackingnote_id from packingnoteline a,packingnote b where a.packingnote_id = b.packingnote_id and a.packingnoteline_id = ? ";
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, packingnotelineID );
			rs = stmt.executeQuery();
			if ( ! rs.next() ) {
				// Returns 0 when the line does not exist.
				return 0L;
			}
			return rs.getLong(1);
		} catch ( Exception e ) {
		    ExceptionHandlerServer.handle( e );
		} finally {
            DbUtils.close( rs, stmt );
        }
		return 0L;
	}

	/**
	 * Bepaal of de ingelezen PackingnoteLine reeds in de bulk note behoort.
	 *
	 * @param trans Transaction
	 * @param bulkNoteID long
	 * @param productID long
	 * @param sizeID long
	 * @param finishingMethodID long
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	public boolean existLineInBulkNote( Transaction trans, long bulkNoteID, long productID, long sizeID,
										long finishingMethodID)
		throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select a.packingnoteline_id from packingnoteline a" +
								  " where a.packingnote_id = ? " +
								  "and a.product_id = ? " +
								  "and a.sizedefinition_id = ? " +
								  "and a.finishingmethod_id = ? ";
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, bulkNoteID );
			stmt.setLong( 2, productID );
			stmt.setLong( 3, sizeID );
			stmt.setLong( 4, finishingMethodID );
			rs = stmt.executeQuery();
			// True when at least one line on the note matches product, size and finishing method;
			// duplicates are not counted.
			if ( !rs.next() ) {
				return false;
			}
			return true;
		} catch ( Exception e ) {
		    ExceptionHandlerServer.handle( e );
		} finally {
            DbUtils.close( rs, stmt );
        }
		return false;
	}

	/**
	 * Synchronize de PackingnoteLine met de historie in de bin.
	 *
	 * @param trans Transaction
	 * @param bulkNoteID long
	 * @param productID long
	 * @param sizeID long
	 * @param finishingMethodID long
	 * @throws ServerArchipelException
	 */
	@Override
	public void synchronizeBulkPackingNoteLine( Transaction trans, long bulkNoteID, long productID, long sizeID,
												long finishingMethodID)
		throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// deliveredAmount = tot de datum is dit bedrag het totaal van al geleverd
			String sqlStatement = "update packingnoteline set " +
								  "deliveredamount = coalesce((" +
								  " select --+index(a XAK2PACKINGNOTELINE) \n" +
								  " sum(a.deliveredamount) from packingnoteline a,packingnote b,status s " +
								  " where a.packingnote_id = b.packingnote_id " +
								  " and b.bulkpackingnote_id = ? " +
								  " and b.packingnote_id <> b.bulkpackingnote_id" +
								  " and b.status_id = s.status_id " +
								  " and s.code <> ?" +
								  " and a.product_id = ? " +
								  " and a.sizedefinition_id = ? " +
								  " and a.finishingmethod_id = ?) " +
								  ",0), " +
								  "systemuser_id  	= ?, " +
								  "timestamp       	= ? " +
							      "where packingnote_id 		= ?  " +
							      "and product_id 	    		= ?  " +
							      "and sizedefinition_id 		= ?  " +
							      "and finishingmethod_id 	    = ? ";
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, bulkNoteID );
			stmt.setString( 2, "40" );  // notes met deze statuscode tellen niet mee
			stmt.setLong( 3, productID );
			stmt.setLong( 4, sizeID );
			stmt.setLong( 5, finishingMethodID );
			stmt.setLong( 6, trans.getSysUserID() );
			stmt.setTimestamp( 7, new Timestamp( System.currentTimeMillis() ) );
			// Parameters 8 to 11 select the line on the bulk note itself, so the same bulkNoteID,
			// product, size and finishing method are bound twice: once for the sum and once for
			// the row to overwrite.
			stmt.setLong( 8, bulkNoteID );
			stmt.setLong( 9, productID );
			stmt.setLong( 10, sizeID );
			stmt.setLong( 11, finishingMethodID );
			stmt.executeUpdate();
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( stmt );
		}
	}

	@Override
	protected void actionsBeforeRemove( Transaction trans, long parentID, PackingNoteLine po ) throws ServerArchipelException {
		// Runs before the row is deleted, because the line must still be loadable and the origin
		// and bulk note IDs are read through a join on it.
		actionsBeforeRemovePO( trans, po.getID() );
	}

	/**
	 * indien de packinglijn een bulklijn vertegenwoordigt moet bij het verwijderen van de lijn een synchonisatie plaatsvinden
	 * met de bijbehorende bulklijn. Deze methode laadt de packinglijn in, waarna de synchronisatie
	 * plaatsvindt (mits het een lijn betreft van een packingnote met "origin" =  7).
	 *
	 * @param trans Transaction
	 * @param id long
	 * @throws ServerArchipelException
	 */
	protected void actionsBeforeRemovePO( Transaction trans, long id ) throws ServerArchipelException {
		PackingNoteLine pnl = new PackingNoteLine( id );
		// The loaded line must carry product, size and finishing method, since their IDs are used
		// as the key of the bulk line to synchronize.
		load( trans, pnl, false );

		// Only lines of a note with origin 7 are synchronized; for any other origin, or an unknown
		// line, nothing happens.
		if ( isBinPackingNoteLine( trans, pnl.getID() ) ) {
			// packing Note voor de bulk meegeven:
			long bulkNoteID = getBulkNoteID( trans, pnl.getID() );
			// This sum still includes the line being removed, because the delete has not happened
			// yet.
			synchronizeBulkPackingNoteLine( trans, bulkNoteID, pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID() );
		}
	}

	@Override
	public void removeLinesWithDeliveredAmountZero( Transaction trans, long packingnoteID ) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
            // activestockdelivery rows are removed first, while the packing note lines they refer
            // to still exist, because the subquery needs those lines to find them; reversing the
            // two deletes would leave these rows untouched.
            stmt = con.prepareStatement(
                    // delete uit ACTIVESTOCKDELIVERY alleen indien alle hoeveelheden van de lijn = 0:
                    "delete from activestockdelivery " +
                        "where exists (select pnl.packingnoteline_id from packingnoteline pnl " +
                            "where pnl.packingnoteline_id = activestockdelivery.packingnoteline_id and " +
                                    "pnl.packingnote_id = ? and " +
                                    "pnl.deliveredamount = 0 and pnl.standardamount = 0 " +
                                            "and pnl.variationamount = 0 " +
                                            "and pnl.autoreplacementqty = 0 " +
                                            "and pnl.noDeliveryAmount = 0 " +
                                    ")"
                    );
            stmt.setLong(1, packingnoteID);
            stmt.executeUpdate();

            stmt.close();

            // A line is deleted only when all five quantities are zero; a line with any nonzero
            // quantity, or a null in any of these columns, is kept.
            stmt = con.prepareStatement( "delete from PACKINGNOTELINE " +
								  "where PACKINGNOTE_ID 		= ?  " +
								  "and DELIVEREDAMOUNT          = 0 " +
								  "AND STANDARDAMOUNT           = 0 " +
								  "AND VARIATIONAMOUNT          = 0 " +
								  "AND AUTOREPLACEMENTQTY       = 0 " +
								  "AND NODELIVERYAMOUNT       = 0 "
		);

			stmt.setLong( 1, packingnoteID );
			long rowsDeleted = stmt.executeUpdate();
			logger.debug("removeLinesWithDeliveredAmountZero, rowsDeleted: " + rowsDeleted);

		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( stmt );
		}
	}

	/**
	 * GEEFT STATUS origin VAN DE PACKING NOTE.
	 *
	 * @param trans Transaction
	 * @param packingnoteID long
	 * @return int
	 * @throws ServerArchipelException
	 */
	public int getOriginPackingNote(Transaction trans, long packingnoteID) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select origin from packingnote where packingnote_id = ? ";
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, packingnoteID );
			rs = stmt.executeQuery();
			// Returns 0 when the note does not exist, which cannot be told apart from a stored
			// origin of 0.
			if ( !rs.next() ) {
				return 0;
			}
			else {
				return rs.getInt( 1 );
			}
		} catch ( Exception e ) {
		    ExceptionHandlerServer.handle( e );
		} finally {
            DbUtils.close( rs, stmt );
        }
		return 0;
	}

	/**
	 * RETURNS PACKING NOTE LINES FOR ACTIVE STOCK DELIVERY OF THE ROUTE CONTROL WHERE THE PACKING NOTE STATUS CODE IS "10" OR "20".
	 *
	 * @param trans Transaction
	 * @param routeControlID long
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getLinesForActiveStockDelivery( Transaction trans, long routeControlID ) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement =
				"select b.packingnoteline_id,a.packingnote_id," +
				"a.distributionpoint_id,e.department_id, " +
				"f.customer_id,f.customerrelated, f.debtor_id, f.masteraccount_id, f.commoncustomer_id, f.othercustomer_id, " +
				"b.product_id, b.sizedefinition_id, b.finishingmethod_id, b.standardamount, b.variationamount, b.putuptype, " +
				"c.typeofmerchandise, c.uniquepoolitem, " +
				"a.stopnumber," +
				"f.customernumber, " +
				"f.name, " +
				"c.code, " + getCFsDescriptionSubSelect( "b.product_id", "product" ) + ", " +
				"g.code, " + getCFsDescriptionSubSelect( "b.sizedefinition_id", "sizedefinition" ) + "," +
				"a.notenumber " +
				"from packingnote a, packingnoteline b, product c ,distributionpoint d," +
				"department e,customer f, sizedefinition g, status s "  +
				"where a.routecontrol_id = ? " +
				"and a.packingnote_id = b.packingnote_id " +
				"and b.product_id = c.product_id " +
				"and b.sizedefinition_id = g.sizedefinition_id " +
				"and c.storeactivestocklocation = 'Y' " +
				"and a.distributionpoint_id = d.distributionpoint_id " +
				"and d.department_id = e.department_id " +
				"and e.customer_id = f.customer_id " +
				"and a.status_id = s.status_id and (s.code = ? or s.code = ?) ";

			stmt = con.prepareStatement( sqlStatement );
			// The first two placeholders belong to the description sub-selects built by
			// getCFsDescriptionSubSelect, which come before the route-control placeholder in the
			// SQL text; moving those sub-selects or adding placeholders ahead of them shifts every
			// index after them.
			stmt.setLong( 1, getSession().getCurrentLanguage().getID() );
			stmt.setLong( 2, getSession().getCurrentLanguage().getID() );
			stmt.setLong( 3, routeControlID );
			stmt.setString(4, "10");
			stmt.setString(5, "20");

			ArrayList al = new ArrayList();
			rs = stmt.executeQuery();

			while ( rs.next() ) {
				PackingNoteLine pnl = new PackingNoteLine( rs.getLong( 1 ) );
				pnl.setPackingNote( new PackingNote( rs.getLong( 2) ) );
				pnl.getPackingNote().setDistributionPoint( new DistributionPoint( rs.getLong( 3) ) );
				pnl.getPackingNote().getDistributionPoint().setDepartment( new Department( rs.getLong( 4 ) ) );
				pnl.getPackingNote().getDistributionPoint().getDepartment().setCustomer( new Customer( rs.getLong( 5 ) ) );
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setCustomerRelated( rs.getInt( 6 ) );
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setDebtor( new Debtor( rs.getLong( 7 ) ) );
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setMasterAccount( new MasterAccount( rs.getLong( 8 ) ) );
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setCommonCustomer( new Customer( rs.getLong( 9 ) ) );
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setOtherCustomer( new Customer( rs.getLong( 10 ) ) );
				pnl.setProduct( new Product( rs.getLong( 11 )) );
				pnl.setSizeDefinition(new SizeDefinition( rs.getLong( 12 )) );
				pnl.setFinishingMethod(new FinishingMethod( rs.getLong( 13 )) );
				pnl.setStandardAmount( rs.getInt( 14 ) );
				pnl.setVariationAmount( rs.getInt( 15 ) );
				pnl.setPutUpType( rs.getInt( 16 ) );
				pnl.getProduct().setTypeOfMerchandise( rs.getInt( 17 ) );
				// Calls equals on the column value directly, so a null uniquepoolitem makes this
				// line throw and the whole method returns null through the catch.
				pnl.getProduct().setUniquePoolItem( rs.getString( 18 ).equals( "Y" ) );
				pnl.getPackingNote().setStopNumber( rs.getInt( 19 ) );
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setNumber( rs.getLong( 20 ) );
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setName( rs.getString( 21) );
				pnl.getProduct().setCode( rs.getString( 22 ) );
				// The description is attached in the session's current language, the same language
				// ID that was bound into the sub-selects, so the text and its language tag always
				// agree.
				pnl.getProduct().addDescription( new DescriptionObject( ' ', getSession().getCurrentLanguage(), rs.getString( 23 ) ) );
				pnl.getSizeDefinition().setCode( rs.getString( 24 ) );
				pnl.getSizeDefinition().addDescription( new DescriptionObject( ' ', getSession().getCurrentLanguage(), rs.getString( 25 ) ) );
				pnl.getPackingNote().setNoteNumber( rs.getLong( 26 ) );

				al.add( pnl );
			}
			return al;
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
            DbUtils.close( rs, stmt );
        }
		// Reached only after ExceptionHandlerServer.handle returns without throwing; callers then
		// get null, not an empty list, whereas a query with no matching lines returns an empty
		// list.
		return null;
	}

}
