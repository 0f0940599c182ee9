package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine
extends PersistenceDelegate<InvoiceLine>
implements IPDInvoiceLine {
    
    private final String STORE_PRODUCT_LINE;
    
    private final String STORE_VAR_LINE;
    
    private final String STORE_EXCESS_AMOUNT_LINE;
    
    private IPDInvoiceLineType pdInvoiceLineType;
    
    @Override
    public void store(Connection conn, PreparedStatement stmt, InvoiceLine po,
        long sysUserID) throws Exception {
        
        // The base INVOICELINE row is written first, then the row of the matching subtype table.
        // The three instanceof checks are independent, so a line matching none of them only gets
        // its base row.
        createOrStore(conn, stmt, po, sysUserID, false);
        PreparedStatement stmt1 = null;
        try {
            if (po instanceof InvoiceLineProduct) {
                stmt1 = conn.prepareStatement(STORE_PRODUCT_LINE);
                createOrStoreProductInfo(stmt1, po, sysUserID, false);
            }
            if (po instanceof InvoiceLineVarious) {
                stmt1 = conn.prepareStatement(STORE_VAR_LINE);
                createOrStoreVarInfo(stmt1, po, sysUserID, false);
            }
            if (po instanceof InvoiceLineExcessAmount) {
                stmt1 = conn.prepareStatement(STORE_EXCESS_AMOUNT_LINE);
                createOrStoreExcessAmountInfo(stmt1, po, sysUserID, false);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (stmt1 != null) {
                stmt1.close();
            }
        }
    }
    
    /**
     * Maps a property name used in a SelectionCriteria to a column. The result carries a table
     * alias (A, D or ilea), so it only works in queries that declare that alias. Any unknown
     * property throws IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("invoiceHeader")) {
            return "A.INVOICEHEADER_ID";
        } else if (property.equals("subjectToMinimum")) {
            return "A.SUBJECTTOMINIMUM";
        } else if (property.equals("invoiceLineType")) {
            return "D." + "TYPE";
        } else if (property.equals("invoiceLine_id")) {
            return "A.INVOICELINE_ID";
        } else if (property.equals("code")) {
            return "A.CODE";
        } else if (property.equals("extend")) {
            return "A.EXTEND";
        } else if (property.equals("taxGroup")) {
            return "A.TAXGROUPCODE";
        } else if (property.equals("taxType")) {
            return "A.TAXTYPE";
        } else if (property.equals("invoiceLineType_id")) {
        	return "A.INVOICELINETYPE_ID";
        } else if(property.equals("invoiceLineSubType")) {
        	return "A.INVOICELINESUBTYPE";
        } else if (property.equals("invoicecustomer_link_id")) {
        	return "ilea" + ".invoicecustomer_link_id";
        	}
        else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }
   
    @Override
    public int getMaxLineNumber(Transaction trans, long invoiceHeaderID, int minStartRange,
        int maxStartRange) throws ServerArchipelException {
		int nextVal;

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // The range bounds are plain ints added to the SQL text, while the header id is bound.
            // The lower bound is inclusive and the upper bound exclusive.
            String sqlStatement = "select max(LINENUMBER) from INVOICELINE "
                + " WHERE LINENUMBER >= " + String.valueOf(minStartRange) 
                + " AND LINENUMBER < " + String.valueOf(maxStartRange)
                + " and INVOICEHEADER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);            
            stmt.setLong(1, invoiceHeaderID);
            
            rs = stmt.executeQuery();
            
            // An aggregate query always returns one row. When no line lies in the range, MAX is
            // SQL NULL and JDBC getInt returns 0 for it, so the nextVal == 0 branch handles both
            // cases.
            if (rs.next()) {
                nextVal = rs.getInt(1);
                
                // The range is full once its last usable number is taken. For example, with range
                // 1000..2000, a max of 1999 throws, a max of 1500 gives 1501, and no lines gives
                // 1001. The first line number is always minStartRange + 1.
                if (nextVal == (maxStartRange - 1)) {
                	throw new SeqNextValFailure(getServerResourceBundle().
                    getString("msgInvoice_line_cannot"), 
                    getServerResourceBundle().getString("msgMaximum_possible"));
                } else if (nextVal == 0){
                	return (minStartRange + 1);
                } else {
                	return nextVal + 1;
                }
            } else {
                return (minStartRange + 1);
            }
        } 
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // The method returns -1 only when the handler returns instead of throwing.
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    @Override
    public InvoiceLineType getInvoiceLineTypeForInvoiceLine(Transaction trans, long invoiceLineID)
	throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InvoiceLineType invoiceLineType = null;
		
		try {
			// The method returns null when no line has this id. Otherwise the type is loaded with
			// its full info, not just its id.
			stmt = con.prepareStatement("select INVOICELINETYPE_ID from INVOICELINE where INVOICELINE_ID = ? ");
			stmt.setLong(1, invoiceLineID);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				invoiceLineType = new InvoiceLineType(rs.getLong(1));
				pdInvoiceLineType.loadInfo(trans, invoiceLineType);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return invoiceLineType;
	}
    
    /** 
     * Returns sum of the invoiceline amounts satisfying the given criteria
     */
    @Override
    public double getSumOfInvoiceLineAmounts(Transaction trans, SelectionCriteria sc) 
        throws ServerArchipelException {
        return getSumAmount(trans, "A.AMOUNT", "INVOICELINE A", sc);
    }
    
    @Override
    public void updateAmount(Transaction trans, long invoiceLineID, double amount)
        throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;        
        
        try {
            stmt = con.prepareStatement("UPDATE INVOICELINE SET AMOUNT = ?, "
                + "SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE INVOICELINE.INVOICELINE_ID = ? ");
            stmt.setDouble(1, amount);
            stmt.setLong(2, trans.getSysUserID());
            // Every amount write also stamps the acting user and the current server time.
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, invoiceLineID);
            stmt.execute(); 
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
          DbUtils.close(stmt);
        }
    }
    
    @Override
    public void updateAmountForSpecialChargeInvoiceLine(Transaction trans, 
        InvoiceLineVarious invoiceLineVarious, SpecialCharge custSpecialCharge) throws ServerArchipelException {
    	updateAmountForSpecialChargeInvoiceLine(trans, invoiceLineVarious, custSpecialCharge, 0);
    }
    
    @Override
    public void updateAmountForSpecialChargeInvoiceLine(Transaction trans, 
            InvoiceLineVarious invoiceLineVarious, SpecialCharge custSpecialCharge, int roundTotalAmntInvoice)
    throws ServerArchipelException {
    	updateAmountForSpecialChargeInvoiceLine(trans, invoiceLineVarious, custSpecialCharge, roundTotalAmntInvoice, null);
    }
    
    @Override
    public void updateAmountForSpecialChargeInvoiceLine(Transaction trans, 
    		InvoiceLineVarious invoiceLineVarious, SpecialCharge custSpecialCharge, 
    		int roundTotalAmntInvoice, GenericSpecialChargePrice currentPrice) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // The currency's decimal count sets the rounding of the computed charge, unless rounding
        // mode 3 forces whole units.
        int decimals = invoiceLineVarious.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
        try {
            //determine the over amount related to the actual invoice line
            double overAmount = 0;
            // overAmount is the sum of the extended lines on this invoice that are linked to this
            // special charge code. SUM over no rows is NULL, which getDouble reads as 0, and that
            // leads to the delete below.
            String sqlStatement =
            	" SELECT SUM(A.AMOUNT) FROM INVOICELINE A, SPECIALCHARGEPERINVLINE " + 
                " where SPECIALCHARGEPERINVLINE.INVOICELINE_ID = A.INVOICELINE_ID AND "+
                " SPECIALCHARGEPERINVLINE.SPECIALCHARGECODE = ? AND A.INVOICEHEADER_ID = ? AND A.EXTEND = 'Y' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, invoiceLineVarious.getCode());
            stmt.setLong(2, invoiceLineVarious.getInvoiceHeader().getID());
            rs = stmt.executeQuery();
            if(rs.next()) {
                overAmount = rs.getDouble(1);             
            }
            
            double spcMinAmount = 0.0;
            double spcMaxAmount = 0.0;
            
            // rounding mode 3 rounds the amount to an integral value
            double amount = (roundTotalAmntInvoice == 3)?
                            ABSUtil.round(invoiceLineVarious.getPercentage() * overAmount / 100, 0):
                            ABSUtil.round(invoiceLineVarious.getPercentage() * overAmount / 100, decimals);
            
            //if the customer special charge price has values for the special charge to take into consideration - concatenate
            //the generic special charge area
            if (currentPrice != null) {
            	//check if the current customer special charge price has minim value , if not check the generic special charge area
            	if (currentPrice.getMinimumAmount() != -999) {
            		spcMinAmount = currentPrice.getMinimumAmount();
            		custSpecialCharge.setHasMinim(true);
            	} else {
            		spcMinAmount = custSpecialCharge.getMinimumAmount();
            	}
            	
            	//check if the current customer special charge price has maxim value , if not check the generic special charge area
            	if (currentPrice.getMaximumAmount() != -999) {
            		spcMaxAmount = currentPrice.getMaximumAmount();
            		custSpecialCharge.setHasMaxim(true);
            	} else {
            		spcMaxAmount = custSpecialCharge.getMaximumAmount();
            	}
            } else {
            	// With no customer price, a limit stays 0 unless the special charge itself is
            	// flagged as having it. A limit of 0 disables the clamp below.
            	if (custSpecialCharge.isHasMinim()) {
            		spcMinAmount = custSpecialCharge.getMinimumAmount();
            	}
            	
            	if (custSpecialCharge.isHasMaxim()) {
            		spcMaxAmount = custSpecialCharge.getMaximumAmount();
            	}
            }
            
            //check for minimum only if custSpecialCharge has minim property.
            //check just if the spcMinAmount is greater than zero, cannot calculate   
            if (custSpecialCharge.isHasMinim() && amount < spcMinAmount && spcMinAmount > 0 && amount > 0) 
                amount = spcMinAmount;
            
            //check for maximum only if custSpecialCharge has maxim property
            //check just if the spcMaxAmount is greater than zero, cannot calculate
            if (custSpecialCharge.isHasMaxim() && amount > spcMaxAmount && spcMaxAmount > 0 && amount > 0) 
                amount = spcMaxAmount;
                        
            //if the overAmount is zero, the invoice line can not be stored and it will be deleted from 
            //the invoice
            if (overAmount == 0) {
                sqlStatement = "DELETE INVOICELINE WHERE INVOICELINE.INVOICELINE_ID = ? ";
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, invoiceLineVarious.getID());
                stmt.execute();
                return;
            }
                            
            DbUtils.close(stmt);
            // The basis amount is written to INVOICELINEVARIOUS, and the computed charge is
            // written to INVOICELINE. The object is updated only after both statements have run.
            sqlStatement = "UPDATE INVOICELINEVARIOUS SET INVOICELINEVARIOUS.SYSTEMUSER_ID = ?, " + 
                " INVOICELINEVARIOUS.TIMESTAMP = ?, INVOICELINEVARIOUS.OVERAMOUNT = ?  WHERE " + 
                "INVOICELINEVARIOUS.INVOICELINE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setDouble(3, overAmount);            
            stmt.setLong(4, invoiceLineVarious.getID());
            stmt.execute();  
            DbUtils.close(stmt);
            sqlStatement = "UPDATE INVOICELINE SET INVOICELINE.SYSTEMUSER_ID = ?, " + 
                " INVOICELINE.TIMESTAMP = ?, INVOICELINE.AMOUNT = ?  WHERE " + 
                "INVOICELINE.INVOICELINE_ID = ? ";            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setDouble(3, amount);
            stmt.setLong(4, invoiceLineVarious.getID());
            stmt.execute();  
            invoiceLineVarious.setAmount(amount);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {  
            DbUtils.close(rs, stmt);
        }
    }
    
    @Override
    public InvoiceLineVarious getSpecialChargeInvoiceLine(Transaction trans, String specialChargeCode,
        long invoiceHeaderID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sqlStatement = 
                " SELECT A.INVOICELINE_ID, B.PERCENTAGE " +
                " FROM INVOICELINE A, INVOICELINETYPE, INVOICELINEVARIOUS B " +
                " where A.CODE = ? AND A.INVOICELINETYPE_ID = INVOICELINETYPE.INVOICELINETYPE_ID  " +
                " AND INVOICELINETYPE.TYPE = ? AND A.INVOICEHEADER_ID = ?  " +
                " and B.INVOICELINE_ID = A.INVOICELINE_ID ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, specialChargeCode);
            // invoice line type of special charge lines
            stmt.setInt(2, 16);
            stmt.setLong(3, invoiceHeaderID);
            rs = stmt.executeQuery();
            
            // The method returns null when this invoice has no special charge line with the code.
            // If several match, only the first row is used.
            if (!rs.next()) {
                return null;
            }
            InvoiceLineVarious ilv = new InvoiceLineVarious(rs.getLong(1));
            // The type's details are loaded separately after the line info. The code is then set
            // from the argument, so the returned line carries the code that was searched for.
            this.loadInfo(trans, ilv);
            pdInvoiceLineType.loadInfo(trans, ilv.getInvoiceLineType());
			ilv.setCode(specialChargeCode);
            return ilv;
            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    @Override
    public ArrayList getSoilCountInvLines(Transaction trans, long invoiceHeaderID)
        throws ServerArchipelException {
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null; 
        ArrayList al = null;       
        
        try {
            //for the inv lines for all products - from all inv groups of an inv header, 
            //retrieve the inv qty
            String sqlStatement = 
                "select INVLINE.LINENUMBER, INVLINEPROD.PRODUCT_LINK_ID, INVLINEPROD.SIZEDEFINITION_LINK_ID, " +
                "INVLINEPROD.FINISHINGMETHOD_ID, INVLINEPROD.INVENTORYQTY, INVLINEPROD.DELAYEDEVENEXCHANGE " +
                "from INVOICELINE INVLINE, INVOICELINEPRODUCT INVLINEPROD " +
                "where INVLINE.INVOICEHEADER_ID = ? and INVLINE.INVOICELINETYPE_ID = 1 " +
                "and INVLINE.INVOICELINE_ID = INVLINEPROD.INVOICELINE_ID and INVLINEPROD.BILLINGMETHOD != 0 " +
                "and INVLINEPROD.SOILCOUNTMETHOD in (1, 3) " +
                "union all " +
                "select INVLINE.LINENUMBER, INVLINEPROD.PRODUCT_LINK_ID, INVLINEPROD.SIZEDEFINITION_LINK_ID, " +
                "INVLINEPROD.FINISHINGMETHOD_ID, INVLINEPROD.INVENTORYQTY, INVLINEPROD.DELAYEDEVENEXCHANGE " +
                "from INVOICELINE INVLINE, INVOICELINEPRODUCT INVLINEPROD " +
                "where INVLINE.INVOICEHEADER_ID = ? and INVLINE.INVOICELINETYPE_ID = 2 " +
                "and INVLINE.INVOICELINE_ID = INVLINEPROD.INVOICELINE_ID and INVLINEPROD.BILLINGMETHOD != 0 " +
                "and INVLINEPROD.SOILCOUNTMETHOD in (1, 3) " +
                "and not exists " +
                "(select * " +
                "from INVOICELINE INVLINE1, INVOICELINEPRODUCT INVLINEPROD1 " +
                "where INVLINE1.INVOICEHEADER_ID = ? and INVLINE1.INVOICELINETYPE_ID = 1 " +
                "and INVLINE1.INVOICELINE_ID = INVLINEPROD1.INVOICELINE_ID and INVLINEPROD1.BILLINGMETHOD != 0 " +
                "and INVLINEPROD1.PRODUCT_LINK_ID = INVLINEPROD.PRODUCT_LINK_ID " + 
                "and INVLINEPROD1.SIZEDEFINITION_LINK_ID = INVLINEPROD.SIZEDEFINITION_LINK_ID "
                + "and INVLINEPROD1.FINISHINGMETHOD_ID = INVLINEPROD.FINISHINGMETHOD_ID "
                + "and INVLINEPROD.SOILCOUNTMETHOD in (1, 3) )"				
                + "order by 2, 4, 3";
            stmt = con.prepareStatement(sqlStatement);
            // The same header id is bound three times, once for each placeholder: the first
            // branch, the second branch and the subquery.
            stmt.setLong(1, invoiceHeaderID);
            stmt.setLong(2, invoiceHeaderID);
            stmt.setLong(3, invoiceHeaderID);
            rs = stmt.executeQuery();
            // The fetch size is only used as the list's starting capacity. The list grows as rows
            // are read.
            al = new ArrayList(rs.getFetchSize());
            
            while (rs.next()) {
                // The returned lines are not loaded from the database. They hold only the selected
                // columns and objects that carry nothing but an id.
                InvoiceLineProduct invLineProduct = new InvoiceLineProduct();
                invLineProduct.setLineNumber(rs.getInt(1));
                invLineProduct.setProduct(new Product(rs.getLong(2)));
                invLineProduct.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
                invLineProduct.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
                invLineProduct.setInventoryQty(rs.getDouble(5));
                invLineProduct.setDelayedEvenExchange(rs.getInt(6));
                al.add(invLineProduct);
            }            
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
          DbUtils.close(rs, stmt);          
        }
    }
    
    @Override
    public double getSumOfAmountsOrAdjustments(Transaction trans, long invoiceHeaderID)
        throws ServerArchipelException {     
        SelectionCriteria sc = new SelectionCriteria();
        // This limits the sum to extended lines of this invoice, with an extra condition on
        // invoice line type 14.
        sc.addCondition("invoiceHeader", 1, Long.valueOf(invoiceHeaderID), 9);
        sc.addCondition("extend", 1, "Y", 9);        
        sc.addCondition("invoiceLineType_id", 2, Integer.valueOf(14), 
            9);
               
        return getSumOfAmountsOrAdjustments(trans, sc);
    }
    
    /**
     * For the invoicelines from the selection criteria that have the extend property with value
     * 'Y' the method returns a sum: if the amounts are not equal to zero and the adjusted fld 
     * has value - the sum is the sum of the adjusted else the sum will be the sum of the amnt 
     * fld, for the lines that have the amnt fld value zero the sum of the lines will be the sum
     * of the adjusted amounts 
     */
    @Override
    public double getSumOfAmountsOrAdjustments(Transaction trans, SelectionCriteria sc)
        throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null; 
        ArrayList al = null;
        double totalAmounts = 0.0;
        
        try {
            //the total amount for the lines with extend property 'Y', for the lines that 
            //are marked for adjustments or whose amnt fld is zero(reference the slip amnts)
            String sqlStatement = " select SUM(A.ADJUSTEDAMOUNT) from INVOICELINE A WHERE 0 = 0 ";
            
            // The same WHERE text and the same criteria feed both queries, so the bind values
            // match the placeholders in number and order both times.
            String sqlWhere = getSQLWhere(sc);                         
            if(sqlWhere != null)
                sqlStatement += "AND" +  sqlWhere;
            
            // Lines with a zero amount or an adjustment reason add their adjusted amount.
            String sqlWhereTemp = sqlStatement + " AND ( A.AMOUNT = 0 OR A.adjustmentreason_id is not null) ";
            stmt = con.prepareStatement(sqlWhereTemp);
            
            if (sc != null)
                doBindVariables(stmt, sc); 
            
            rs = stmt.executeQuery();
           
            if (rs.next()) 
                totalAmounts = rs.getDouble(1);
            
            // The first statement is closed here because the variables are reused for the second
            // query. The finally block closes only the last ones.
            rs.close();
            stmt.close();
            
            //the total amount for the lines with extend property 'Y', for the lines that 
            //have the amnt fld validated 
            sqlStatement = " select SUM(A.AMOUNT) from INVOICELINE A WHERE 0 = 0 ";
            
            //the conditions for the sc has to be concatenated to the query because the 
            //ArrayList parameter values of type(name and value) must be identical in number 
            //and order to correspond to the '?' characters in the sql query 
            if (sqlWhere != null)
                sqlStatement += "AND" +  sqlWhere;                    
           
            // Lines with a nonzero amount and no adjustment reason add their own amount. nvl
            // treats a missing reason as 0.
            sqlWhereTemp = sqlStatement + " AND A.AMOUNT != 0 AND nvl(A.adjustmentreason_id, 0) = 0 ";
                      
            stmt = con.prepareStatement(sqlWhereTemp);
            if (sc != null)
                doBindVariables(stmt, sc); 
            rs = stmt.executeQuery();
           
            if (rs.next()) 
                totalAmounts += rs.getDouble(1);
            
            return totalAmounts;
            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0.0;
        } finally {
            DbUtils.close(rs, stmt);          
        }
    }
    
    /**
     * for the invoicelines of an invoice for that the minim amount calc flag is set
     * the total sum should be calculated; for the current invoicelines that are 
     * subject to minim calculation the minim amount line will be added or not to
     * the current invoicelines
     */
    @Override
    public boolean shouldAddMinInvAmountLine(Transaction trans, double minInvoiceAmountPerCustomer, 
        InvoiceLine invoiceLine, boolean isCalledForDelete)
        throws ServerArchipelException {     
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null; 
        ArrayList al = null;
        String sqlStatement = "";
        
        try {
            double totalAmount = 0.0;
            
            sqlStatement = 
            	" select SUM(IL.AMOUNT) from INVOICELINE IL WHERE " +
                	" IL.INVOICEHEADER_ID = ? AND IL.SUBJECTTOMINIMUM = 'Y' and " +
                	" IL.EXTEND = 'Y' ";
            
            // A line already stored is excluded from the database sum, so its old amount is not
            // counted. Its current amount is added below instead.
            if (invoiceLine.getID() > 0)
            	sqlStatement += " AND IL.INVOICELINE_ID <> ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setLong(1, invoiceLine.getInvoiceHeader().getID());
            if (invoiceLine.getID() > 0)
            	stmt.setLong(2, invoiceLine.getID());
            
            rs = stmt.executeQuery();
            
            if (rs.next())
                totalAmount = rs.getDouble(1);
            
            // The line's own amount counts only if its type is included in the minimum calculation
            // and the call is not for a delete.
            if (invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc() && !isCalledForDelete)
            	totalAmount += invoiceLine.getAmount();
            
            // For example, with a minimum of 50, other lines summing to 30 and this line at 15,
            // the total is 45, so the method returns true. A negative total never adds the minimum
            // line.
            if (totalAmount >= 0 && totalAmount < minInvoiceAmountPerCustomer) 
                return true;
            else 
        		return false;
              
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        	// When the handler returns instead of throwing, the method answers false, so no
        	// minimum line is added.
        	return false;
        } finally {
            DbUtils.close(rs, stmt);          
        }
    }
}
