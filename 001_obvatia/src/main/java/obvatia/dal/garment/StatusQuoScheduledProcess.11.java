package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class StatusQuoScheduledProcess extends MethodObject
{
	private Session session;
    private IPDSQItemInCirculation pdSQItemInCirculation;
    private boolean checkInvoicedBU = true;

    /**
     * Works out for every circulation item of the given SQ how much each quantity changed against
     * the latest earlier SQ of the same business unit and type. Matching items get the difference,
     * items gone since the old SQ are added back with zero quantities and negative variations, and
     * with no earlier SQ the variation is the current value. Errors are passed to the server
     * exception handler instead of being thrown.
     */
    private void updateVariationSQItemsInCirculation(Transaction trans, StatusQuoHeader sqHeader)
        throws ServerArchipelException
    {
        Connection conn = trans.getConnection();
		PreparedStatement stmt = null, stmtCurrAndPrev = null, stmtPrev = null, stmtCurr = null, stmtUpd = null, stmtStoreInfo = null;
		ResultSet rs = null, rsCurrAndPrev = null, rsPrev = null, rsCurr = null;
        SQItemInCirculation sqItem = new SQItemInCirculation();
        boolean oldSQHeaderFound = false;
        long oldSQHeaderID = 0L;
        // The user from the session goes to the variation store call, while the prepared updates
        // stamp the user from the transaction.
        long sysUserID = this.session.getSysUserProfile().getID();

        try
        {
	        // Server type 0 stores items through the persistence layer; any other type uses the prepared variation update
	        if (ServerMgr.getInstance().getServerType() != 0)
	        	stmtStoreInfo = prepareStoreInfoSQItemInCirculationVariation(conn);

	        // The parameter order here is a contract with the column order of the variation
	        // queries: parameters 1 to 20 are the variations, 21 the user, 22 the time stamp, 23
	        // the item ID.
	        stmtUpd = conn.prepareStatement("update sqitemincirculation " + 
	        	"	set variationmaxinv = ?,  " +
				"		variationtotalcircinv  = ?,   " +
				"		variationchangesperweek  = ?,   " +
				"		variationmaxfreeinv  = ?,  " +
				"		variationrentedperpiece  = ?,   " +
				"		variationrentedother  = ?,   " +
				"		variationfreeissuedcircinv  = ?,  " +
				"		variationcogcircinv  = ?, " +
				"		variationfreeseasoncircinv  = ?, " +
				"		variationbeyondlifetimecirc  = ?, " +
				"		variationqtycustomerrentstop  = ?,   " +
				"		variationqtyrentstop  = ?, " +
				"		variationqtyrentemblem  = ?, " +
				"		variationqtyreplacement  = ?, " +
				"		variationqtyassigned  = ?, " +
				"		variationrenteddepositstock  = ?, " +
				"		variationqtysubstitute  = ?," +
				" 	 variationrentedperpiecepool  = ?,"+
				" 	 variationqtyrentedreturnrent  = ?,"+
				" 	 variationqtyrentedminrent  = ?," +
				" 	 systemuser_id = ?, timestamp = ? " +
	        	"	where sqitemincirculation_id = ?");

	        // The newest other SQ with the same process business unit and status quo type is the
	        // baseline, found by date descending; only the first row is used. With the invoice
	        // check on, the invoice business unit must match too.
	        stmt = conn.prepareStatement(
	        	"select x.statusquoheader_id from statusquoheader x " +
				"	where x.statusquoheader_id != ? and " +
				"			x.processbusinessunit_id = ? and " + 
				(this.checkInvoicedBU ? "	x.invoicebusinessunit_id = ? and " : "") +
				"			x.statusquotype = ? " + 
				"	order by x.statusquodate desc");

			stmt.setLong(1, sqHeader.getID());
			stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());

			// The parameter index after the business unit depends on whether the invoice clause
			// was added, so it is counted here rather than fixed.
			int idx = 3;
			
			if (this.checkInvoicedBU)
				stmt.setLong(idx++, sqHeader.getInvoiceBusinessUnit().getID());

			stmt.setInt(idx++, sqHeader.getStatusQuoType());

			rs = stmt.executeQuery();

			try
			{
				oldSQHeaderFound = false;

				// No earlier SQ is not an error: the exception is caught right below and leaves
				// the flag false, which selects the first-SQ branch.
				if (rs.next() == false)
					throw new ExhaustedResultSetException("No Old SQHeader Found");

				oldSQHeaderID = rs.getLong(1);
				oldSQHeaderFound = true;
			}
			catch (ExhaustedResultSetException erse)
			{
				// By design an exception is thrown when there are no rows found
			}
			catch (Exception erse)
			{
				// Any other failure here is handled but not rethrown, so processing carries on as
				// if no earlier SQ exists.
				ExceptionHandlerServer.handle(erse);
			}

	        if (oldSQHeaderFound == true)
	        {
				// Items present in both old and new SQ
		        stmtCurrAndPrev = prepareVariationSQCurrentAndPrevious(conn);

		        // Items in old SQ that are not in new SQ
		        stmtPrev = prepareVariationSQPrevious(conn);

		        // Items in new SQ that are not in old SQ
		        stmtCurr = prepareVariationSQCurrent(conn);

		        // Updates all existing DP, WAE, product, sizedefinition, finishingmethod between old and this SQ
				stmtCurrAndPrev.setLong(1, sqHeader.getID());
				stmtCurrAndPrev.setLong(2, oldSQHeaderID);

				rsCurrAndPrev = stmtCurrAndPrev.executeQuery();

				try
				{
					while (rsCurrAndPrev.next())
					{
						// Parameter n takes column n+1 because column 1 holds the row ID.
						stmtUpd.setLong(1, rsCurrAndPrev.getLong(2));
						stmtUpd.setLong(2, rsCurrAndPrev.getLong(3));
						stmtUpd.setLong(3, rsCurrAndPrev.getLong(4));
						stmtUpd.setLong(4, rsCurrAndPrev.getLong(5));
						stmtUpd.setLong(5, rsCurrAndPrev.getLong(6));
						stmtUpd.setLong(6, rsCurrAndPrev.getLong(7));
						stmtUpd.setLong(7, rsCurrAndPrev.getLong(8));
						stmtUpd.setLong(8, rsCurrAndPrev.getLong(9));
						stmtUpd.setLong(9, rsCurrAndPrev.getLong(10));
						stmtUpd.setLong(10, rsCurrAndPrev.getLong(11));
						stmtUpd.setLong(11, rsCurrAndPrev.getLong(12));   
						stmtUpd.setLong(12, rsCurrAndPrev.getLong(13));
						stmtUpd.setLong(13, rsCurrAndPrev.getLong(14));
						stmtUpd.setLong(14, rsCurrAndPrev.getLong(15));   
						stmtUpd.setLong(15, rsCurrAndPrev.getLong(16));
						stmtUpd.setLong(16, rsCurrAndPrev.getLong(17));
						stmtUpd.setLong(17, rsCurrAndPrev.getLong(18));
						stmtUpd.setLong(18, rsCurrAndPrev.getLong(19));
						stmtUpd.setLong(19, rsCurrAndPrev.getLong(20));
						stmtUpd.setLong(20, rsCurrAndPrev.getLong(21));
						stmtUpd.setLong(21, trans.getSysUserID());
						stmtUpd.setTimestamp(22, new Timestamp(System.currentTimeMillis()));
						// The row ID from column 1 goes last, into the where clause; the twenty
						// differences fill parameters 1 to 20 in column order.
						stmtUpd.setLong(23, rsCurrAndPrev.getLong(1));

						stmtUpd.executeUpdate();	
					}
				}
				catch (Exception erse)
				{
					// A failure on one row ends this loop but not the method; the later steps
					// still run on the same transaction.
					ExceptionHandlerServer.handle(erse);
				}

				stmtPrev.setLong(1, oldSQHeaderID);
				stmtPrev.setLong(2, sqHeader.getID());

				rsPrev = stmtPrev.executeQuery();

				try
				{
					while (rsPrev.next())
					{
						// One item object is reused for every row, so each loaded item overwrites
						// the previous one before it is saved.
						sqItem.setID(rsPrev.getLong(1));
						this.pdSQItemInCirculation.loadInfo(trans, sqItem);

						// Carries items missing from this SQ over with zero quantities and negative variations
						sqItem.setStatusQuoHeader(sqHeader);
						// Year and week combine into a single number, for example year 2024, week
						// 7 gives 202407.
						sqItem.setYearWeek(sqHeader.getYear() * 100 + sqHeader.getWeek());
						// Each variation is taken before its quantity is cleared; doing it the
						// other way round would record a zero variation.
						sqItem.setVariationMaxInv(-sqItem.getMaxInv());
						sqItem.setMaxInv(0L);
						sqItem.setVariationTotalCircInv(-sqItem.getTotalCircInv());
						sqItem.setTotalCircInv(0L);
						sqItem.setVariationChangesPerWeek(-sqItem.getChangesPerWeek());
						sqItem.setChangesPerWeek(0L);
						sqItem.setVariationMaxFreeInv(-sqItem.getMaxFreeInv());
						sqItem.setMaxFreeInv(0L);
				        sqItem.setVariationRentedPerPiece(-sqItem.getQtyRentedPerPiece());
        				sqItem.setQtyRentedPerPiece(0L);
						sqItem.setVariationRentedOther(-sqItem.getQtyRentedOther());
						sqItem.setQtyRentedOther(0L);
						sqItem.setVariationFreeIssuedCircInv(-sqItem.getFreeIssuedCircInv());
						sqItem.setFreeIssuedCircInv(0L);
						sqItem.setVariationCogCircInv(-sqItem.getCogCircInv());
						sqItem.setCogCircInv(0L);
						sqItem.setVariationFreeSeasonCircInv(-sqItem.getFreeSeasonCircInv());
						sqItem.setFreeSeasonCircInv(0L);
						sqItem.setVariationBeyondLifeTimeCirc(-sqItem.getBeyondLifeTimeCirc());
						sqItem.setBeyondLifeTimeCirc(0L);
				        sqItem.setVariationQtyCustomerRentStop( - sqItem.getQtyCustomerRentStop() );  
				        sqItem.setQtyCustomerRentStop(0L);
				        sqItem.setVariationQtyRentStop(- sqItem.getQtyRentStop() );  
				        sqItem.setQtyRentStop(0L);
				        sqItem.setVariationQtyRentEmblem(- sqItem.getQtyRentEmblem() );  
				        sqItem.setQtyRentEmblem(0L);
				        sqItem.setVariationQtyReplacement( - sqItem.getQtyReplacement() );  
				        sqItem.setQtyReplacement(0L);                                 
				        sqItem.setVariationQtyAssigned(- sqItem.getQtyAssigned() );  
				        sqItem.setQtyAssigned(0L);
				        sqItem.setVariationRentedDepositStock( - sqItem.getQtyRentedDepositStock() );  
				        sqItem.setQtyRentedDepositStock(0L);                                 
				        sqItem.setVariationQtySubstitute(- sqItem.getQtySubstitute() );  
				        sqItem.setQtySubstitute(0L);
				        sqItem.setVariationRentedPerPiecePool( - sqItem.getQtyRentedPerPiecePool() );  
				        sqItem.setQtyRentedPerPiecePool(0L);
				        sqItem.setVariationQtyRentedReturnRent( - sqItem.getQtyRentedReturnRent() );  
				        sqItem.setQtyRentedReturnRent(0L);
				        sqItem.setVariationQtyRentedMinRent( - sqItem.getQtyRentedMinRent() );  
				        sqItem.setQtyRentedMinRent(0L);
				        
						// The carried-over item is inserted under the new SQ header, so it appears
						// in the new SQ with all quantities at zero.
						this.pdSQItemInCirculation.createInfo(trans, sqItem);
					}
				}
				catch (ExhaustedResultSetException erse)
				{
					// By design an exception is thrown when there are no rows found
				}
				catch (Exception erse)
				{
					ExceptionHandlerServer.handle(erse);
				}

				// Items in new SQ that are not in old SQ
				stmtCurr.setLong(1, sqHeader.getID());
				stmtCurr.setLong(2, oldSQHeaderID);

				rsCurr = stmtCurr.executeQuery();

				try
				{
					while (rsCurr.next())
					{
						// Same column-to-parameter mapping as the current-and-previous update
						// above.
						stmtUpd.setLong(1, rsCurr.getLong(2));
						stmtUpd.setLong(2, rsCurr.getLong(3));
						stmtUpd.setLong(3, rsCurr.getLong(4));
						stmtUpd.setLong(4, rsCurr.getLong(5));
						stmtUpd.setLong(5, rsCurr.getLong(6));
						stmtUpd.setLong(6, rsCurr.getLong(7));
						stmtUpd.setLong(7, rsCurr.getLong(8));
						stmtUpd.setLong(8, rsCurr.getLong(9));
						stmtUpd.setLong(9, rsCurr.getLong(10));
						stmtUpd.setLong(10, rsCurr.getLong(11));
						stmtUpd.setLong(11, rsCurr.getLong(12));   
						stmtUpd.setLong(12, rsCurr.getLong(13));   
						stmtUpd.setLong(13, rsCurr.getLong(14));
						stmtUpd.setLong(14, rsCurr.getLong(15));   
						stmtUpd.setLong(15, rsCurr.getLong(16));   
						stmtUpd.setLong(16, rsCurr.getLong(17));   
						stmtUpd.setLong(17, rsCurr.getLong(18));   
						stmtUpd.setLong(18, rsCurr.getLong(19));   
						stmtUpd.setLong(19, rsCurr.getLong(20));   
						stmtUpd.setLong(20, rsCurr.getLong(21)); 
						stmtUpd.setLong(21, trans.getSysUserID());
						stmtUpd.setTimestamp(22, new Timestamp(System.currentTimeMillis()));
						stmtUpd.setLong(23, rsCurr.getLong(1));
						
						stmtUpd.executeUpdate();
					}
				}
				catch (Exception erse)
				{
					ExceptionHandlerServer.handle(erse);
				}
	        }
	        else
	        {
				// No previous SQ found: every item's variation equals its current value
				stmtCurr = conn.prepareStatement("select sqitemincirculation_id from sqitemincirculation where statusquoheader_id = ?");
				stmtCurr.setLong(1, sqHeader.getID());
				rsCurr = stmtCurr.executeQuery();

				try
				{
					while (rsCurr.next())
					{
						sqItem.setID(rsCurr.getLong(1));
						this.pdSQItemInCirculation.loadInfo(trans, sqItem);

						// With no baseline, each variation is the full current quantity, as if the
						// previous values were all zero.
						sqItem.setVariationMaxInv(sqItem.getMaxInv());
						sqItem.setVariationTotalCircInv(sqItem.getTotalCircInv());
						sqItem.setVariationChangesPerWeek(sqItem.getChangesPerWeek());
						sqItem.setVariationMaxFreeInv(sqItem.getMaxFreeInv());
						sqItem.setVariationRentedPerPiece(sqItem.getQtyRentedPerPiece());
           		 		sqItem.setVariationRentedOther(sqItem.getQtyRentedOther());
						sqItem.setVariationFreeIssuedCircInv(sqItem.getFreeIssuedCircInv());
						sqItem.setVariationCogCircInv(sqItem.getCogCircInv());
						sqItem.setVariationFreeSeasonCircInv(sqItem.getFreeSeasonCircInv());
						sqItem.setVariationBeyondLifeTimeCirc(sqItem.getBeyondLifeTimeCirc());
				        sqItem.setVariationQtyCustomerRentStop(sqItem.getQtyCustomerRentStop() );  
				        sqItem.setVariationQtyRentStop( sqItem.getQtyRentStop() );  
				        sqItem.setVariationQtyRentEmblem( sqItem.getQtyRentEmblem() );  
				        sqItem.setVariationQtyReplacement(sqItem.getQtyReplacement() );              
				        sqItem.setVariationQtyAssigned(sqItem.getQtyAssigned() );  
				        sqItem.setVariationRentedDepositStock( sqItem.getQtyRentedDepositStock() );       
				        sqItem.setVariationQtySubstitute(sqItem.getQtySubstitute() );  
				        sqItem.setVariationRentedPerPiecePool(sqItem.getQtyRentedPerPiecePool() );  
				        sqItem.setVariationQtyRentedReturnRent( sqItem.getQtyRentedReturnRent() );  
				        sqItem.setVariationQtyRentedMinRent(sqItem.getQtyRentedMinRent() );
				        
						// The store path follows the same server type test used when the store
						// statement was prepared; the prepared statement is only non-null when the
						// type is not 0.
						if (ServerMgr.getInstance().getServerType() == 0)
							this.pdSQItemInCirculation.storeInfo(trans, sqItem);
						else
	 						storeInfoSQItemInCirculationVariation(trans, conn, stmtStoreInfo, sqItem, sysUserID);    
					}
				}
				catch (ExhaustedResultSetException erse)
				{
					// By design an exception is thrown when there are no rows found
				}
				catch (Exception erse)
				{
					ExceptionHandlerServer.handle(erse);
				}
			}
        }
        catch (Exception ex)
        {
			ExceptionHandlerServer.handle(ex);
        }
		finally
		{
			// Everything opened above is closed here, whichever branch ran; a failure while
			// closing stops the remaining closes.
			try
			{ 
				DbUtils.close(rs);

				if (rsCurrAndPrev != null)
					rsCurrAndPrev.close();

				if (rsPrev != null)
					rsPrev.close();

				if (rsCurr != null)
					rsCurr.close();

				DbUtils.close(stmt);

				if (stmtUpd != null)
					stmtUpd.close();

				if (stmtCurrAndPrev != null)
					stmtCurrAndPrev.close();

				if (stmtPrev != null)
					stmtPrev.close();

				if (stmtCurr != null)
					stmtCurr.close();

				if (stmtStoreInfo != null)
					stmtStoreInfo.close();
			}
			catch (Exception e)
			{
				// errors while closing are ignored
			}
        }
    }

	private PreparedStatement prepareVariationSQCurrentAndPrevious(Connection conn) throws Exception
	{
		// Column 1 is the new item's ID and columns 2 to 21 are new minus old, in the same order
		// as the update's parameters 1 to 20. Adding or reordering a quantity here needs the same
		// change in the update and in both loops that copy columns across.
		return conn.prepareStatement("select a.sqitemincirculation_id, " +
			"			a.maxinv - b.maxinv, a.totalcircinv - b.totalcircinv, " +
			"			a.changesperweek - b.changesperweek, a.maxfreeinv - b.maxfreeinv, " + 
			"			a.qtyrentedperpiece - b.qtyrentedperpiece, a.qtyrentedother - b.qtyrentedother, " +
			"			a.freeissuedcircinv - b.freeissuedcircinv, a.cogcircinv - b.cogcircinv, " +
			"			a.freeseasoncircinv - b.freeseasoncircinv, a.beyondlifetimecirc - b.beyondlifetimecirc, " +
			"       	a.qtycustomerrentstop - b.qtycustomerrentstop, a.qtyrentstop - b.qtyrentstop, " +
			"       	a.qtyrentemblem - b.qtyrentemblem, a.qtyreplacement - b.qtyreplacement, " +
			"       	a.qtyassigned - b.qtyassigned, a.qtyrenteddepositstock - b.qtyrenteddepositstock, " +
			"       	a.qtysubstitute - b.qtysubstitute, a.qtyrentedperpiecepool - b.qtyrentedperpiecepool, a.qtyrentedreturnrent - b.qtyrentedreturnrent, " +
			"       	a.qtyrentedminrent - b.qtyrentedminrent " + 
			"	from sqitemincirculation a, sqitemincirculation b " +
			"	where a.statusquoheader_id = ? and b.statusquoheader_id = ? and " +
			"			a.distributionpoint_link_id = b.distributionpoint_link_id and " +
			"			nvl(a.weareremployment_link_id, 0) = nvl(b.weareremployment_link_id, 0) and " +
			"			a.product_link_id = b.product_link_id and " +
			"			a.sizedefinition_link_id = b.sizedefinition_link_id and " +
			"			a.finishingmethod_id = b.finishingmethod_id");
	}

	private PreparedStatement prepareVariationSQPrevious(Connection conn) throws Exception
	{
		// Only old rows with at least one nonzero quantity count, and only when the new SQ has no
		// row with the same distribution point, wearer employment, product, size definition and
		// finishing method; all-zero old rows are not carried forward, so gaps do not repeat week
		// after week.
		return conn.prepareStatement("select /*+ index(oldsq, XAK1SQITEMINCIRCULATION) */ oldsq.sqitemincirculation_id " +
			"	from sqitemincirculation oldsq " +
			"	where oldsq.statusquoheader_id = ? and " +
			"				( oldsq.maxinv != 0 or oldsq.totalcircinv != 0 or oldsq.changesperweek != 0 or " +
			"				  oldsq.maxfreeinv != 0 or oldsq.qtyrentedperpiece != 0 or oldsq.qtyrentedother != 0 or " +
			"				  oldsq.freeissuedcircinv != 0 or oldsq.cogcircinv != 0 or " +
			"				  oldsq.freeseasoncircinv != 0 or oldsq.beyondlifetimecirc != 0 or " +
			"		          oldsq.qtycustomerrentstop != 0 or oldsq.qtyrentstop != 0 or oldsq.qtyrentemblem != 0 or " +
			"		          oldsq.qtyreplacement != 0 or oldsq.qtyassigned != 0 or qtyrenteddepositstock != 0 or " +
			"		          oldsq.qtysubstitute != 0 or oldsq.qtyrentedperpiecepool != 0 or oldsq.qtyrentedreturnrent != 0 or oldsq.qtyrentedminrent != 0) and " +
			"				0 = (select count(newsq.sqitemincirculation_id) from sqitemincirculation newsq " +
			"						where newsq.statusquoheader_id = ? and " +
			"									newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and " +
			"									nvl(newsq.weareremployment_link_id, 0) = nvl(oldsq.weareremployment_link_id, 0) and " +
			"									newsq.product_link_id = oldsq.product_link_id and " +
			"									newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and " +
			"									newsq.finishingmethod_id = oldsq.finishingmethod_id)");
	}
}
