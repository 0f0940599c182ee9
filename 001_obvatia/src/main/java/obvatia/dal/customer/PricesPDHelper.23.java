package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerSpecialChargePrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralSpecialChargePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class PricesPDHelper extends MethodObject implements IPricesPDHelper
{
	private boolean hasPriceRatification;

	/**
	 * Finds the price for the CustomerSpecialCharge and date given.
	 */
	public GenericSpecialChargePrice findCustomerSpecialChargePrice(Transaction trans, SpecialCharge specialCharge,
			Customer customer,	Date date, boolean searchPriorTo) throws ServerArchipelException 
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			Connection con = trans.getConnection();
			
			String sqlStatement = 
				"select 	CUSTOMERSPECIALCHARGEPRICE_ID, " +
				"		PRICE, " +
				"		STARTDATE, " +
				"		PERCENTAGE, " +
				"		MINIMUMAMOUNT, " +
				"		MAXIMUMAMOUNT, " +
				"		SYSTEMUSER_ID, " +
				"		TIMESTAMP  " +
				"	from CUSTOMERSPECIALCHARGEPRICE " +
				"	where CUSTOMER_ID = ? " +
				"		and SPECIALCHARGE_ID = ? " ;
			// With searchPriorTo false, every start date matches, so the newest price is returned
			// even if it starts after the given date. The date parameter is then ignored.
			if(searchPriorTo)
			{
				sqlStatement += "and STARTDATE <= ? " ;
			}
			sqlStatement += "order by STARTDATE desc" ;
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			stmt.setLong(2, specialCharge.getID());
			// Parameter 3 exists only when the STARTDATE clause was appended above. Binding it in
			// any other case would fail.
			if(searchPriorTo)
			{
				stmt.setDate(3, date);
			}
			rs = stmt.executeQuery();
			// Rows are sorted newest first, so only the first row is read: the latest price that
			// qualifies. If no row matches, the result is null.
			if(!rs.next())
			{
			    return null;
			}
			
			CustomerSpecialChargePrice cscp = new CustomerSpecialChargePrice(rs.getLong(1));
			cscp.setPrice(rs.getDouble(2));
			cscp.setStartDate(rs.getDate(3));
			cscp.setPercentage(rs.getDouble(4));
			// getDouble returns 0 for a SQL NULL, so wasNull() is what tells an unset bound apart
			// from a real zero. A NULL is stored as -999.0.
			double minimumAmount = rs.getDouble(5);
			if(!rs.wasNull())
			{
			    cscp.setMinimumAmount(minimumAmount);
			}
			else
			{
			    cscp.setMinimumAmount(-999.0);
			}
			double maximumAmount = rs.getDouble(6);
			if(!rs.wasNull())
			{
			    cscp.setMaximumAmount(maximumAmount);
			}
			else
			{
			    cscp.setMaximumAmount(-999.0);
			}
			cscp.setCustomer(customer);
			cscp.setSpecialCharge(specialCharge);
			cscp.setSystemUserID(rs.getLong(7));
			cscp.setTimestamp(rs.getTimestamp(8));
			return cscp;
		} catch (Exception e) 
		{
			// Any failure, including a null argument, goes to the exception handler, and the
			// method then returns null. A null therefore means "no price" or "error".
			ExceptionHandlerServer.handle(e);
			return null;
		} finally 
		{
		    DbUtils.close(rs,stmt);
		}
	}
	
	/**
	 * Just looks for  the general price for the SpecialCharge and date given.
	 */
	public GenericSpecialChargePrice findGeneralSpecialChargePrice( Transaction trans,
					GeneralPriceList generalPriceList, 
					SpecialCharge specialCharge,
					Date date)
			throws ServerArchipelException
		{
			Connection con = trans.getConnection();
			
			PreparedStatement stmt = null;
			ResultSet rs = null;
			
			try {
				String sqlStatement = 
					"select GENERALSPECIALCHARGEPRICE_ID, " +
					"		PRICE, " +
					"		STARTDATE, " +
					"		PERCENTAGE, " + 
					"		MINIMUMAMOUNT, " +
					"		MAXIMUMAMOUNT, " +
					"		SYSTEMUSER_ID, " +
					"		TIMESTAMP " +
					"from GENERALSPECIALCHARGEPRICE " +
					"where GENERALPRICELIST_ID = ? " +
					"	and SPECIALCHARGE_ID = ? " +
					"	and STARTDATE <= ? " +
					"order by STARTDATE desc";
		
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, generalPriceList.getID());
				stmt.setLong(2, specialCharge.getID());
				stmt.setDate(3, date);
				rs = stmt.executeQuery();
				
				if(!rs.next())
				{
					// We return null.
				    return null;
				}
				GeneralSpecialChargePrice gscp = new GeneralSpecialChargePrice(rs.getLong(1));
				gscp.setPrice(rs.getDouble(2));
				gscp.setStartDate(rs.getDate(3));
				gscp.setPercentage(rs.getDouble(4));
				// A NULL bound is stored as -999.0, and a zero in the column stays zero. wasNull()
				// must be checked right after the getDouble it refers to.
				double minAmount = rs.getDouble(5);
				if(rs.wasNull())
				{
				    gscp.setMinimumAmount(-999.0);
				}
				else
				{
			    	gscp.setMinimumAmount(minAmount);
				}
				double maxAmount = rs.getDouble(6);
				if(rs.wasNull())
				{
				    gscp.setMaximumAmount(-999.0);
				}
				else
				{
			    	gscp.setMaximumAmount(maxAmount);
				}
				gscp.setSystemUserID(rs.getLong(7));
				gscp.setTimestamp(rs.getTimestamp(8));
				gscp.setGeneralPriceList(generalPriceList);
				gscp.setSpecialCharge(specialCharge);
				return gscp;
			} catch (Exception e) 
			{
				ExceptionHandlerServer.handle(e);
				return null;
			} finally 
			{
			    DbUtils.close(rs,stmt);
			}
	}
	
	/**
	 * Returns an ArrayList with all the CustomerSpecialChargePrices for 
	 * the CustomerSpecialCharge.
	 */
	public ArrayList getAllCustomerSpecialChargePrices(Transaction trans, CustomerSpecialCharge csc) 
			throws ServerArchipelException 
		{
			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList al = null; 
			int index;
	
			try 
			{
				String sqlStatement = 
					"select CUSTOMERSPECIALCHARGEPRICE_ID, " +
					"		STARTDATE, " +
					"		PRICE, " +
					"		PERCENTAGE, " +
					"		MINIMUMAMOUNT, " +
					"		MAXIMUMAMOUNT, " +
					"		SYSTEMUSER_ID, " +
					"		TIMESTAMP  " +
					"from CUSTOMERSPECIALCHARGEPRICE " +
					"where CUSTOMER_ID = ? " +
			        "	and SPECIALCHARGE_ID = ? " ;		
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, csc.getCustomer().getID());
				stmt.setLong(2, csc.getID());
	
				rs = stmt.executeQuery();
				// The fetch size only sets the list's starting capacity, not how many rows it
				// holds. If the query throws, al stays null and null is returned.
				al = new ArrayList(rs.getFetchSize());
				long id;
				
				while (rs.next())
				{
					// Columns are read by position, so the order of the getters must follow the
					// select list exactly.
					index = 1;
	
					id = rs.getLong(index++);
					CustomerSpecialChargePrice customerspecialchargeprice = new CustomerSpecialChargePrice(id);
					// Fresh objects carrying only the ids are attached, not the caller's
					// instances.
					customerspecialchargeprice.setCustomer(new Customer(csc.getCustomer().getID()));
					customerspecialchargeprice.setSpecialCharge(new SpecialCharge(csc.getID()));
					customerspecialchargeprice.setStartDate(rs.getDate(index++));
					customerspecialchargeprice.setPrice(rs.getDouble(index++));	
					customerspecialchargeprice.setPercentage(rs.getDouble(index++));
				    // NULL bounds become -999.0, the same as in the single-price finders, so
				    // callers see one convention for both.
				    double minimumAmount = rs.getDouble(index++);
					if(!rs.wasNull())
					{
					    customerspecialchargeprice.setMinimumAmount(minimumAmount);
					}
					else
					{
					    customerspecialchargeprice.setMinimumAmount(-999.0);
					}
				    double maximumAmount = rs.getDouble(index++);
					if(!rs.wasNull())
					{
					    customerspecialchargeprice.setMaximumAmount(maximumAmount);
					}
					else
					{
					    customerspecialchargeprice.setMaximumAmount(-999.0);
					}
		        	customerspecialchargeprice.setSystemUserID(rs.getLong(index++));
		        	customerspecialchargeprice.setTimestamp(rs.getTimestamp(index++));
					al.add(customerspecialchargeprice);
				}
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			finally
	        {
	            DbUtils.close(rs,stmt);
	        }
			return al;
	   }
	
	/**
	 * Returns an open, bound statement, or null if preparing it failed. The caller owns it and
	 * must close it.
	 */
	private PreparedStatement selectCustomerEmblemSalesPrice(Transaction trans, EmblemTemplateLine etl, Date date) 
			throws ServerArchipelException	
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		try 
		{
			String sqlStatement = 
			"select CUSTOMERSALESPRICE_ID, " +
			"		PRICE, " +
			"		STARTDATE, " +
			"		SYSTEMUSER_ID, " +
			"		TIMESTAMP, " +
			"		SIZEDEFINITION_ID " +
			"from CUSTOMERSALESPRICE " +
			"where CUSTOMER_ID = ? " +
			"	and PRODUCT_ID = ? " +
			"	and SIZEDEFINITION_ID = ? "+
			"	and STARTDATE <= ? " +
			"order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, etl.getCustomerID());
			stmt.setLong(index++, etl.getProduct().getID());
			stmt.setLong(index++, etl.getSizeDefinition().getID());
			stmt.setDate(index++, date);
			return stmt;
		} catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		} 
	}
	
	public PersistentObject findCustomerEmblemSalesPrice(Transaction trans,EmblemTemplateLine etl, Date date)
		throws ServerArchipelException 
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try 
		{
			// If preparing the statement failed, stmt is null and executeQuery throws. That
			// exception is caught below, so the method returns null.
			stmt = selectCustomerEmblemSalesPrice(trans,etl, date);
			rs = stmt.executeQuery();
			
			GenericPrice po = null;
			if(!rs.next())
			{
				// We return null.
				return null;
			}
			// The column numbers follow the select list in selectCustomerEmblemSalesPrice: 4 and 5
			// are the user and timestamp, 6 is the size definition.
			CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(1));
			csp.setPrice(rs.getDouble(2));
			csp.setStartDate(rs.getDate(3));
			// The customer id here comes from the emblem template, while the query was bound with
			// etl.getCustomerID().
			csp.setCustomerID(etl.getEmblemTemplate().getCustomer().getID());
			csp.setProduct(etl.getProduct());
			csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
			csp.setSystemUserID(rs.getLong(4));
			csp.setTimestamp(rs.getTimestamp(5));
			po = csp;
			return po;
		} catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		} finally 
		{
	        DbUtils.close(rs,stmt);
		}

	}

	private ArrayList getAllCustomerSalesPrice(Transaction trans, EmblemTemplateLine etl) 
			throws ServerArchipelException 
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null; 
		int index;
		long id;
		
		// Without a product or size definition there is nothing to bind, so an empty list is
		// returned instead of querying.
		if(etl.getProduct() == null || etl.getSizeDefinition() == null) return new ArrayList();

		try 
		{
			String sqlStatement = 
				"select CUSTOMERSALESPRICE_ID, " +
				"		PRICE, " +
				"		STARTDATE, " +
				"		SYSTEMUSER_ID, " +
				"       TIMESTAMP " +
				" , CREATIONUSER_ID \n" + 
				" , CREATIONTIMESTAMP \n"+
				(hasPriceRatification() ?
				", RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : ""		)+
				"from CUSTOMERSALESPRICE " +
				"where CUSTOMER_ID = ? and " +
				"		PRODUCT_ID = ? and " +
				"		SIZEDEFINITION_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, etl.getCustomerID());
			stmt.setLong(2, etl.getProduct().getID());
			stmt.setLong(3, etl.getSizeDefinition().getID());
			rs = stmt.executeQuery();
			
			// Unlike the early return above, a query failure leaves al null, so callers can get
			// either an empty list or null.
			al = new ArrayList(rs.getFetchSize());
			
			while (rs.next())
			{
				index = 1;
				id = rs.getLong(index++);
				CustomerSalesPrice csp = new CustomerSalesPrice(id);
				csp.setPrice(rs.getDouble(index++));		
				csp.setStartDate(rs.getDate(index++));
				csp.setCustomerID(etl.getCustomerID());
				csp.setProduct(etl.getProduct());
				csp.setSizeDefinition(etl.getSizeDefinition());
				csp.setSystemUserID(rs.getLong(index++));
				csp.setTimestamp(rs.getTimestamp(index++));
				csp.setCreationUserID(rs.getLong(index++));
				csp.setCreationTimestamp(rs.getTimestamp(index++));	
				// This check must give the same answer as the one used to build the query. If it
				// flips, the loop reads columns that were never selected.
				if(hasPriceRatification())
				{
					csp.setRatificationStartDate(rs.getDate(index++));
					csp.setRatificationUserID(rs.getLong(index++));
					csp.setRatificationTimestamp(rs.getTimestamp(index++));
				}
				al.add(csp);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
        {
            DbUtils.close(rs,stmt);
        }
		return al;
		}
	
	/**
	 * Returns the newest general sales price that starts on or before the date, or null if there
	 * is none or the query fails.
	 */
	private GenericPrice findGeneralEmblemSalesPrice( Transaction trans,
			GeneralPriceList generalPriceList, 
	    	EmblemTemplateLine etl,
	        Date date)
		throws ServerArchipelException
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try 
		{
			stmt = selectGeneralEmblemSalesPrice(trans, generalPriceList, etl, date);
			rs = stmt.executeQuery();
			if(!rs.next())
			{
				 return null;
			}
			GenericPrice po = null;
			GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
			gsp.setPrice(rs.getDouble(2));
			gsp.setStartDate(rs.getDate(3));
			gsp.setGeneralPriceList(generalPriceList);
			gsp.setProduct(etl.getProduct());
			// The column numbers follow the select list in selectGeneralEmblemSalesPrice.
			gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
			gsp.setSystemUserID(rs.getLong(4));
			gsp.setTimestamp(rs.getTimestamp(5));
			po = gsp;
			return po;
			} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null; 
		} 
		finally
		{
		    DbUtils.close(rs,stmt);
		}

	}

	
	/**
	 * Returns an open, bound statement, or null if preparing it failed. Closing it is left to the
	 * caller.
	 */
	private PreparedStatement selectGeneralEmblemSalesPrice(Transaction trans, GeneralPriceList generalPriceList, 
			EmblemTemplateLine etl, Date date) 
		 throws ServerArchipelException 
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		try 
		{
			String sqlStatement = 
			"select GENERALSALESPRICE_ID, " +
			"		PRICE, " +
			"		STARTDATE, " +
			"		SYSTEMUSER_ID, " +
			"		TIMESTAMP, " +
			"		SIZEDEFINITION_ID " +
			"from GENERALSALESPRICE "  +
			"where GENERALPRICELIST_ID = ? " +
			"	and PRODUCT_ID = ? " +
			"	and SIZEDEFINITION_ID = ? " +
			"	and STARTDATE <= ? " +
			"order by STARTDATE desc";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, etl.getProduct().getID());
			stmt.setLong(index++, etl.getSizeDefinition().getID());
			stmt.setDate(index++, date);
			return stmt;
			} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		} 
	}
	
	/**
		 * Returns an ArrayList with all the CustomerRentPrice of the loan type for 
		 * the ProductListPerCustomer.
		 */
		public ArrayList getAllCustomerLoanPrices(Transaction trans, ProductListPerCustomer plpc) 
				throws ServerArchipelException 
			{
				Connection con = trans.getConnection();
				PreparedStatement stmt = null;
				ResultSet rs = null;
				ArrayList al = null; 
				int index;
		
				try 
				{
					String sqlStatement = 
						"select CUSTOMERRENTPRICE_ID, " +
						"		PRICE, " +
						"		STARTDATE, " +
						"		SYSTEMUSER_ID, " +
						"       TIMESTAMP " + 
						" , CREATIONUSER_ID \n" + 
						" , CREATIONTIMESTAMP \n"+
						(hasPriceRatification() ?
						" , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : ""		)+
						"from CUSTOMERRENTPRICE " +
						"where PRODUCTLISTPERCUSTOMER_ID = ? and " +
				         "TYPEOFRENT = ?";
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, plpc.getID());
					// 10 is the loan type of rent
					stmt.setInt(2, 10);
					rs = stmt.executeQuery();
					al = new ArrayList(rs.getFetchSize());
					long id;
					while (rs.next())
					{
						index = 1;
						id = rs.getLong(index++);
						CustomerRentPrice crp = new CustomerRentPrice(id);
						crp.setPrice(rs.getDouble(index++));		
						crp.setStartDate(rs.getDate(index++));
						crp.setProductListPerCustomer(plpc);
						crp.setTypeOfRent(10);
						crp.setSystemUserID(rs.getLong(index++));
						crp.setTimestamp(rs.getTimestamp(index++));
						crp.setCreationUserID(rs.getLong(index++));
						crp.setCreationTimestamp(rs.getTimestamp(index++));		
						// This must match the condition used when building the select list.
						// Otherwise getDate/getLong would be called on columns that are not in the
						// result.
						if(hasPriceRatification())
						{
							crp.setRatificationStartDate(rs.getDate(index++));
							crp.setRatificationUserID(rs.getLong(index++));
							crp.setRatificationTimestamp(rs.getTimestamp(index++));
						}
						al.add(crp);
					}
				}
				catch (Exception e)
				{
					ExceptionHandlerServer.handle(e);
				}
				finally
		        {
		            DbUtils.close(rs,stmt);
		        }
		        return al;
		    }
		
		
		/**
		 * Returns an ArrayList with all the CustomerWashPrice for 
		 * the ProductListPerCustomer and the given price type.
		 */
		public ArrayList getAllCustomerWashPricesType(Transaction trans, ProductListPerCustomer plpc, int washType) 
				throws ServerArchipelException 
		{
			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList al = null; 
			int index;
			
			
			try 
			{
				String sqlStatement = 
					"select CUSTOMERWASHPRICE_ID, " +
					"		PRICE, " +
					"		STARTDATE, " +
					"		SYSTEMUSER_ID, " +
					"       TIMESTAMP " +
					" , CREATIONUSER_ID \n" + 
					" , CREATIONTIMESTAMP \n"+					
					(hasPriceRatification() ?
					" , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : ""		)+
					"from CUSTOMERWASHPRICE " +
					"where PRODUCTLISTPERCUSTOMER_ID = ? and " +
					"PRICETYPE = ?";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, plpc.getID());
				// washType is used both as the filter and as the price type set on every returned
				// object, so all of them carry the requested type.
				stmt.setInt(2, washType);

				rs = stmt.executeQuery();
				al = new ArrayList(rs.getFetchSize());
				long id;
				
				while (rs.next())
				{
					index = 1;
					id = rs.getLong(index++);
					CustomerWashPrice crp = new CustomerWashPrice(id);
					crp.setPrice(rs.getDouble(index++));		
					crp.setStartDate(rs.getDate(index++));
					crp.setProductListPerCustomer(plpc);
					crp.setPriceType(washType);
					crp.setSystemUserID(rs.getLong(index++));
					crp.setTimestamp(rs.getTimestamp(index++));
					crp.setCreationUserID(rs.getLong(index++));
					crp.setCreationTimestamp(rs.getTimestamp(index++));	
					// This must match the condition used when building the select list, for the
					// same reason as in the loan prices loop.
					if(hasPriceRatification())
					{
						crp.setRatificationStartDate(rs.getDate(index++));
						crp.setRatificationUserID(rs.getLong(index++));
						crp.setRatificationTimestamp(rs.getTimestamp(index++));
					}
					al.add(crp);
				}
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			finally
	        {
	            DbUtils.close(rs,stmt);
	        }
			
			return al;
		}
		
		/**
		 * Finds the latest loan price for the ProductListPerCustomer starting on or before the date given.
		 */
		private GenericPrice findCustomerLoanPrice(Transaction trans, ProductListPerCustomer plpc, Date startDate) 
				throws ServerArchipelException 
			{
				Connection con = trans.getConnection();
				PreparedStatement stmt = null;
				ResultSet rs = null;
				GenericPrice po = null;
		
				try 
				{
					String sqlStatement = 
						"select CUSTOMERRENTPRICE_ID, " +
						"		PRICE, " +
						"		STARTDATE, " +
						"		SYSTEMUSER_ID, " +
						"		TIMESTAMP " +
						"from CUSTOMERRENTPRICE " +
						"where PRODUCTLISTPERCUSTOMER_ID = ? " +
						"	and STARTDATE <= ? " +
						"	and TYPEOFRENT = ? " +
						"order by STARTDATE desc";
			
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, plpc.getID());
					stmt.setDate(2, startDate);
					// The same rent-type value as in getAllCustomerLoanPrices. Both methods must
					// change together.
					stmt.setInt(3, 10);
					rs = stmt.executeQuery();
					
					if(!rs.next())
					{
						// We return null.
					    return null;
					}
					CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(rs.getDate(3));
					crp.setProductListPerCustomer(plpc);
					crp.setTypeOfRent(10);
					crp.setSystemUserID(rs.getLong(4));
					crp.setTimestamp(rs.getTimestamp(5));
					po = crp;
				} catch (Exception e) 
				{
					ExceptionHandlerServer.handle(e);
					return po;
				} finally 
				{
		            DbUtils.close(rs,stmt);
				}
				return po;
			}

	
	
}
