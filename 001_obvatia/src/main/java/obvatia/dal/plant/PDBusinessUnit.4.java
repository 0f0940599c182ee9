package obvatia.dal.plant;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {
	//Function to get the last generated number was used to extract the last pack note number, consignment number and etc. from a set of sequences...
	private BusinessUnit getSequenceLastAndNextNumber(Transaction trans, ArrayList seqNames, BusinessUnit bu) throws ServerArchipelException
	{
		//	First check whether seqNames is null or not.
		if (seqNames != null && seqNames.size() != 0)
		{
			//Declare variable for Connection, PreparedStatement ResultSet.
			PreparedStatement stmt = null;
			ResultSet rs = null;			
			//Get the connection from transaction.
			Connection conn = trans.getConnection();
			boolean first = true;
			StringBuffer inClause = new StringBuffer();
			//Create an iterator for the arraylist.
			Iterator it  = seqNames.iterator();
			// One "?" is emitted per element, separated by " ,", so three names give "? ,? ,?";
			// it.next() only advances the iterator, the values are bound later.
			while(it.hasNext()) {
				if (!first)
					inClause = inClause.append(" ,");
				inClause = inClause.append("?");
				it.next();
				first = false;
			}
			// Overwritten for each row, so a value never carries over from one sequence to the
			// next.
			long noteNumber = 0;
			String seqName = null;
			String sqlStatement =	"select SEQUENCE_NAME, last_number, min_value, max_value from user_sequences " +
				                    "where sequence_name in (" + inClause + ")";			

			try
			{
				//Initialize the prepared statement.
				stmt = conn.prepareStatement(sqlStatement);
				//Bind the sequence names to the placeholders of the in clause.
				int index = 1;
				// Binding order must follow the iteration order used to build the placeholders;
				// String.valueOf turns a null element into the text "null".
				for (Object name : seqNames)
					stmt.setString(index++, String.valueOf(name));
			//	set the data in resultset.
				rs = stmt.executeQuery();
				while (rs.next())
				{
					seqName = rs.getString(1);
					noteNumber = rs.getLong(2);
					// Each row is matched against every per-unit prefix plus bu.getCode(); a
					// returned name that matches none of them leaves bu unchanged, and only
					// SEQUENCE_NAME values equal to one of the bound names can come back.
					if(seqName.equals("SEQ_DELIVERYNOTE_" + bu.getCode()))
					{
						// user_sequences.last_number is the value the sequence will hand out next,
						// so the last issued number is one lower; with last_number 1500 the last
						// note is 1499 and the next is "1500".
						bu.setLastPackNoteNumber(noteNumber - 1);//last_number holds the next value of the sequence
						bu.setNextPackNoteNumber(Long.toString(noteNumber));
						// The free gap is taken from the sequence's min_value and max_value read
						// as doubles, because max_value can exceed the range of long.
						bu.setPackNoteFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_CONSIGNMENT_" + bu.getCode()))
					{
						bu.setLastConsignmentNoteNumber(noteNumber - 1);
						bu.setNextConsignmentNoteNumber(Long.toString(noteNumber));
						bu.setConsignmentNoteFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_WEIGHINGTICKET_" + bu.getCode()))
					{
						bu.setLastWeighingTicketNumber(noteNumber - 1);
						bu.setNextWeighingTicketNumber(Long.toString(noteNumber));
						bu.setWeighingTicketFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_INVOICE_" + bu.getCode()))
					{
						bu.setLastInvoiceNumber(noteNumber - 1);
						bu.setNextInvoiceNumber(Long.toString(noteNumber));
						bu.setInvoiceFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_STATEMENT_" + bu.getCode()))
					{
						bu.setLastStatementNumber(noteNumber - 1);
						bu.setNextStatementNumber(Long.toString(noteNumber));
						bu.setStatementFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_SOILTICKET_" + bu.getCode()))
					{
						bu.setLastSoilTicketNumber(noteNumber - 1);
						bu.setNextSoilTicketNumber(Long.toString(noteNumber));
						bu.setSoilTicketFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_REMITBATCH_" + bu.getCode()))
					{
						bu.setLastRemitBatchNumber(noteNumber - 1);
						bu.setNextRemitBatchNumber(Long.toString(noteNumber));
						bu.setRemitBatchFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_CONTACTMGR_" + bu.getCode()))
					{
						bu.setLastContactMgrNumber(noteNumber - 1);
						bu.setNextContactMgrNumber(Long.toString(noteNumber));
						bu.setContactMgrFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}	
					else if(seqName.equals("SEQ_WORKORDER_" + bu.getCode()))
					{
						bu.setLastWorkOrderNumber(noteNumber - 1);
						bu.setNextWorkOrderNumber(Long.toString(noteNumber));
						bu.setWorkOrderFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_PURCHASEORDER_" + bu.getCode()))
					{
						bu.setLastPurchaseOrderNumber(noteNumber - 1);
						bu.setNextPurchaseOrderNumber(Long.toString(noteNumber));
						bu.setPurchaseOrderFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_CLIENTDELNOTE_" + bu.getCode()))
					{
						bu.setLastClientDelNoteNumber(noteNumber - 1);
						bu.setNextClientDelNoteNumber(Long.toString(noteNumber));
						bu.setClientDelNoteFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_CLIENTINVOICE_" + bu.getCode()))
					{
						bu.setLastClientInvoiceNumber(noteNumber - 1);
						bu.setNextClientInvoiceNumber(Long.toString(noteNumber));
						bu.setClientInvoiceFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_PICKLIST_" + bu.getCode()))
					{
						bu.setLastPickListNumber(noteNumber - 1);
						bu.setNextPickListNumber(Long.toString(noteNumber));
						bu.setPickListFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_WEBORDER_" + bu.getCode()))
					{
						bu.setLastWebOrderNumber(noteNumber - 1);
						bu.setNextWebOrderNumber(Long.toString(noteNumber));
						bu.setWebOrderFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_WOREFERENCENUMBER_" + bu.getCode()))
					{
						bu.setLastWorkOrderReferenceNumber(noteNumber - 1);
						bu.setNextWorkOrderReferenceNumber(Long.toString(noteNumber));
						bu.setWorkOrderReferenceFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_EXTPRINTINVOICES_" + bu.getCode()))
					{
						bu.setLastExtInvoicesNumber(noteNumber - 1);
						bu.setNextExtInvoicesNumber(Long.toString(noteNumber));
						bu.setExtInvoicesFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_SHIPMENTLIST_" + bu.getCode()))
					{
						bu.setLastShipmentListInvoicesNumber(noteNumber - 1);
						bu.setNextShipmentListInvoicesNumber(Long.toString(noteNumber));
						bu.setShipmentListFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_CLEANROOMBATCHNR_" + bu.getCode()))
					{
						bu.setLastCleanRoomBatchNumber(noteNumber - 1);
						bu.setNextCleanRoomBatchNumber(Long.toString(noteNumber));
						bu.setCleanRoomBatchFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}//if
				}//while
			}
			catch (Exception e)
			{
				// Errors are passed to the server exception handler instead of being rethrown
				// here; bu is still returned with whatever fields were set before the failure.
				ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName(), getSession());
			}
			finally
			{	
				// Closing is wrapped separately so a failure while closing goes to the same
				// handler and does not hide the result.
				try
				{
					//close the ResultSet and PreparedStatement if it open.
					DbUtils.close(rs,stmt);
				}
				catch(Exception e)
				{
					ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName(), getSession());
				}
			}//finally
		}
		return bu;
	}//getSequenceLastAndNextNumber

	//Next number of the given sequence, "1" if it cannot be read.
	protected String getSeqNextNumber(Transaction trans, String seqName)
	{
		// Any SQLException reading the sequence is swallowed, and the caller gets "1" as if the
		// sequence were new.
		try
		{
			return getSequenceNextNumber(trans, seqName);
		}
		catch(SQLException sqle)
		{
			return "1";
		}		
	}

	/**
	 * Same as the criteria overload with no criteria, which lists every business unit.
	 */
	public ArrayList getCollectionForCombo(Transaction trans) throws ServerArchipelException
	{
		return getCollectionForCombo(trans, null);
	}

	/**
	 * Lists business units for a combo box, optionally narrowed by the "plantID" and
	 * "ORServicingBU" conditions in sc; both conditions are removed from sc, so the caller's
	 * criteria object is modified.
	 */
	public ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		//	Declare variable for arraylist which contains the collection of business unit objects.
		ArrayList dataArray = new ArrayList();
		//Get the connection from transaction.
		Connection con = trans.getConnection();
		//Declare variable for PreparedStatement and ResultSet.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		//Create the sql statement.
		String sqlStatement = "select B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION,B.PLANT_ID from BUSINESSUNIT B ";
		
		// "0=0" is always true so each optional filter can be appended with " and " without
		// checking whether it is the first.
		String sqlWhere = " WHERE 0=0 ";
		Object plantID = null;
		boolean filterByPlant = false;
		try
		{
			if (sc != null && sc.getConditionForField("plantID") != null) {
					sqlWhere = sqlWhere + " and B.PLANT_ID = ? ";
					// The plant value is bound as an object, so its type must be one the driver
					// can compare with PLANT_ID.
					plantID = sc.getConditionForField("plantID").value;
					filterByPlant = true;
					// The condition is removed after its value has been read, because
					// getConditionForField would no longer find it afterwards.
					sc.removeCondition (sc.getConditionForField("plantID"));
			}
			if (sc != null && sc.getConditionForField("ORServicingBU") != null) {					
					// This filter takes no parameter, so the plant id is always the only bind
					// variable at index 1.
					sqlWhere = sqlWhere + " and B.ORSERVICINGBU = 1 ";
					sc.removeCondition (sc.getConditionForField("ORServicingBU"));
			}
			//Initialize PreparedStatement, with the connection and sql statement.
			stmt = con.prepareStatement(sqlStatement + sqlWhere);
			if (filterByPlant)
				stmt.setObject(1, plantID);
			//Get the data to the ResultSet.
			rs = stmt.executeQuery();
			//Get the data from ResultSet until end of data.
			while (rs.next())
			{
				//Create an object of BUsinessUnit and fill with data from ResultSet.
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				// Only the plant id is set here; the Plant holds no other data read by this query.
				bu.setPlant(new Plant(rs.getLong(4)));
				//Insert the object into the collection.
				dataArray.add(bu);
			}
		}
		catch(Exception e)
		{
			// On error the rows already read are still returned, so a partial list is possible.
			ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName(), getSession());
		}
		finally
		{
			try
			{
				//close the ResultSet and PreparedStatement.
				DbUtils.close(rs,stmt);
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName(), getSession());
			}
		}//finally
		//Return the collection.
		return dataArray;
	}//getCollectionForCombo
	//get collection for Acitvity.
	public ArrayList getCollectionForActivity(Transaction trans, long activity_id) throws ServerArchipelException
	{
		//	Declare variable for arraylist which contains the collection of business unit objects.
		ArrayList dataArray = new ArrayList();
		//Get the connection from transaction.
		Connection con = trans.getConnection();
		//Declare variable for PreparedStatement and ResultSet.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		//Create the sql statement.
		String sqlStatement = "select B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION from BUSINESSUNIT B,BUSINESSUNITACTIVITIES A where B.BUSINESSUNIT_ID = A.BUSINESSUNIT_ID and A.ACTIVITY_ID = ?";
		
		// The join returns one row per link in BUSINESSUNITACTIVITIES, so a unit linked twice to
		// the same activity appears twice.
		try
		{
			//Initialize PreparedStatement,with the connection and sql statement.
			stmt = con.prepareStatement(sqlStatement);
			//activity_id for the whereclause.
			stmt.setLong(1, activity_id);
			//Get the data to the ResultSet.
			rs = stmt.executeQuery();
			//Get the data from ResultSet until end of data.
			while (rs.next())
			{
				//Create an object of BUsinessUnit and fill with data from ResultSet.
				BusinessUnit bu = new BusinessUnit();
				// Plant is not selected by this query, so units returned here carry no plant.
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				//Insert the object into the collection.
				dataArray.add(bu);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName(), getSession());
		}
		finally
		{
			try
			{
				//close the ResultSet and PreparedStatement.
				DbUtils.close(rs,stmt);
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName(), getSession());
			}
		}//finally
		//	Return the collection.
		return dataArray;
	}//getCollectionForActivity
}//end of class
