package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.CustomerMinResValueAmount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class PricesPDHelper extends MethodObject implements IPricesPDHelper {
    ABSResourceBundle resServer = null;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDFinishingMethod pdFinishingMethod;
    private Session session;
    private PlantProcess plantProcess;
    private boolean hasPriceRatification;
    private String previousPlantCodeRatification = null;
    private IPDGeneralWashPrice pdGeneralWashPrice;
    private IPDGeneralRentPrice pdGeneralRentPrice;
    private IPDGeneralReplacementPrice pdGeneralReplacementPrice;
    private IPDGeneralSalesPrice pdGeneralSalesPrice;
    private IPDGeneralInsurancePrice pdGeneralInsurancePrice;
    private IPDGeneralWashDiscount pdGeneralWashDiscount;
    private IPDGeneralRentDiscount pdGeneralRentDiscount;


	protected boolean hasImageCare() {
		//Check system setting
		boolean hasImageCare = false;
		// A plant process takes precedence over the session's business unit, and with neither
		// present the module counts as absent.
		if(this.session.getCurrentBusinessUnit() != null || this.plantProcess != null) {
			Plant plant = (this.plantProcess == null ?
					this.session.getCurrentBusinessUnit().getPlant() :
					this.plantProcess.getPlant());
			// A lookup failure is only logged and read as the module being absent, so pricing
			// carries on without it.
			try {					
				hasImageCare = AppServer.getInstance().hasModule(plant.getCode(), "IMAGECARE");
			} catch (Exception e) {
				hasImageCare = false;
				ExceptionHandlerServer.handleWithLogOnly(e, this.resServer.getString("Prices"));
			}
		}
		return hasImageCare;
	}

	protected boolean hasEasyCare() {
		//Check system setting
		boolean hasEasyCare = false;
		// Same plant choice and fallback as the image care check, for the easy care module.
		if(this.session.getCurrentBusinessUnit() != null || this.plantProcess != null) {
			Plant plant = (this.plantProcess == null ?
					this.session.getCurrentBusinessUnit().getPlant() :
					this.plantProcess.getPlant());
			try {
				hasEasyCare = AppServer.getInstance().hasModule(plant.getCode(), "EASYCARE");

			} catch (Exception e) {
				hasEasyCare = false;
				ExceptionHandlerServer.handleWithLogOnly(e, this.resServer.getString("Prices"));	
			}
		}

		return hasEasyCare;
	}

	//Check for Customer Insurance Price Product Setting
	protected boolean hasCustomerInsurancePriceProduct() {
		boolean hasCustomerInsurancePriceProduct = false;
		// Same plant choice and fallback as the image care check, for the customer insurance price
		// product module.
		if(this.session.getCurrentBusinessUnit() != null || this.plantProcess != null) {
			Plant plant = (this.plantProcess == null ?
					this.session.getCurrentBusinessUnit().getPlant() :
					this.plantProcess.getPlant());
			try {				
				hasCustomerInsurancePriceProduct = AppServer.getInstance().hasModule(plant.getCode(), "CUSTOMERINSURANCEPRICEPRODUCT");
			} catch (Exception e) {
				hasCustomerInsurancePriceProduct = false;
				ExceptionHandlerServer.handleWithLogOnly(e, this.resServer.getString("Prices"));	
			}
		}
		return hasCustomerInsurancePriceProduct;
	}

    private long getSpecialSizeStarID() throws ServerArchipelException {
        // -1 is returned when the size star ID lookup fails, since the error is only logged.
        long specialSizeID = -1;
		try {
            specialSizeID = this.pdSizeDefinition.getSizeStarID();
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, this.resServer.getString("Prices"));
		}
        return specialSizeID;
    }

	private long getSpecialFinishingMethodID() throws ServerArchipelException {
	    // -1 is returned when the finishing method star ID lookup fails, since the error is only
	    // logged.
	    long specialFinMethodID = -1;
		try {
	        specialFinMethodID = this.pdFinishingMethod.getFinishingMethodStarID();
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, this.resServer.getString("Prices"));
		}
	    return specialFinMethodID;
	}

	public GenericPrice findCustomerMinResValueAmount(
			Transaction trans, ProductListPerCustomer plpc, Date date, boolean searchPriorTo) throws ServerArchipelException {
    	ResultSet rs = null;
    	PreparedStatement stmt = null;

        try {
        	stmt = selectCustomerMinResValueAmount(trans, plpc, date, searchPriorTo);

        	rs = stmt.executeQuery();
        	// With no matching row this returns null, which callers cannot tell apart from a
        	// failure handled by the catch below.
        	if(!rs.next()) {
        		return null;
        	}
        	CustomerMinResValueAmount po = new CustomerMinResValueAmount(rs.getLong(1));
			po.setProductListPerCustomer(plpc);
			po.setPrice(rs.getDouble(2));

			po.setStartDate(rs.getDate(3));

			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
        	return po;
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
	}

    private PreparedStatement selectCustomerMinResValueAmount(
		Transaction trans, ProductListPerCustomer plpc, Date date, boolean searchPriorTo) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
		try {
			String sqlStatement = "SELECT cmrva.customerminresvalueamount_id, " +
				"      cmrva.amount, " +
				"      cmrva.startdate, " +
				"      cmrva.systemuser_id, " +
				"      cmrva.timestamp, 1 ";

			sqlStatement += " FROM customerminresvalueamount cmrva where cmrva.productlistpercustomer_id = ? ";
			
			//Optionally restrict to amounts starting on or before the given date
			if (searchPriorTo) {
				sqlStatement += "and cmrva.startdate <= ? ";
			}
			// Newest start date comes first, so the caller reads only row one as the amount in
			// force, for example 2024-03-01 ahead of 2023-01-01.
			sqlStatement += "order by cmrva.startdate desc";

            stmt = con.prepareStatement(sqlStatement);
						
            int index = 1;
            stmt.setLong(index++, plpc.getID());

            // Bind order must follow the SQL text: the list ID is parameter 1, and the date is
            // parameter 2 only when the extra clause was appended.
            if (searchPriorTo) {
            	stmt.setDate(index++, date);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }

        return stmt;
    }
    
	public ArrayList getAllCustomerMinResValueAmounts(
			Transaction trans, ProductListPerCustomer plpc) throws ServerArchipelException {
		Connection con = trans.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	ArrayList al = null;
    	
		try {
			String sqlStatement = "SELECT cmrva.customerminresvalueamount_id, " +
					"      cmrva.amount, " +
					"      cmrva.startdate, " +
					"      cmrva.systemuser_id, " +
					"      cmrva.timestamp " +
			" FROM customerminresvalueamount cmrva where cmrva.productlistpercustomer_id = ?";

            stmt = con.prepareStatement(sqlStatement);
						
            stmt.setLong(1, plpc.getID());

            rs = stmt.executeQuery();
            
            // The fetch size is only a hint and may be 0, so it serves as the initial capacity and
            // the list still grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            CustomerMinResValueAmount cmrva;
            // Rows come back in no stated order, because this query has no ORDER BY.
            while (rs.next()){
            	cmrva = new CustomerMinResValueAmount(rs.getLong(1));
            	cmrva.setPrice(rs.getDouble(2));
            	cmrva.setStartDate(rs.getDate(3));
            	cmrva.setSystemUserID(rs.getLong(4));
            	cmrva.setTimestamp(rs.getTimestamp(5));
            	cmrva.setProductListPerCustomer(plpc);
            	al.add(cmrva);	
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            // After a failure the caller may get null or a partly filled list, depending on where
            // the error was raised.
            return al;
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return al;
	}
    
    private boolean hasPriceRatification() {
    	
    	// The plant of the plant process wins over the session's business unit, and unlike the
    	// module checks above there is no null guard here.
    	String plantCode = (this.plantProcess == null ?
				this.session.getCurrentBusinessUnit().getPlant().getCode() :
					this.plantProcess.getPlant().getCode());	

    	//check if previous plant code == current plant code
    	if(plantCode != null && plantCode.equals(previousPlantCodeRatification)) {
    		return this.hasPriceRatification;
    	} else {
        	try {
        		this.hasPriceRatification = AppServer.getInstance().hasModule(plantCode, "PRICERATIFICATION");

        		//Keep plant code reference
        		this.previousPlantCodeRatification = plantCode;
        	} catch (Exception ex) {
        		ExceptionHandlerServer.handleWithLogOnly(ex, this.resServer.getString("Prices"));
        		this.hasPriceRatification = false;
        		// Clearing the cached code after a failure makes the next call ask the server
        		// again instead of reusing the false result.
        		this.previousPlantCodeRatification = null;
        	}
        	return this.hasPriceRatification;
    	}
    }
           
	/*
	 * Deletes a general price or, when price is false, a general discount.
	 */
	@Override
	public void deleteGeneralPriceDiscount(Transaction trans, int priceType, PersistentObject genericPriceDiscount, boolean price) throws ServerArchipelException {
		// Price type codes 1 to 4 and 9 have general price delegates, while only codes 1 and 2
		// have discount delegates.
		IPersistenceDelegate pd = this.getGeneralPricePDForType(priceType);
		if (!price) {
			pd = this.getGeneralDiscountPDForType(priceType);
		}
		
		// Any other type code maps to no delegate, and the delete is then skipped silently.
		if (pd != null) {
			pd.remove(trans, genericPriceDiscount.getID());
		}
	}

	/**
	 * Maps type codes to delegates: 1 wash, 2 rent, 3 replacement, 4 sales, 9 insurance, and null
	 * for anything else.
	 */
	private IPersistenceDelegate getGeneralPricePDForType(int priceType) {
		switch (priceType) {
			case 1 :
				return (IPersistenceDelegate)this.pdGeneralWashPrice;
			case 2 :
				return (IPersistenceDelegate)this.pdGeneralRentPrice;
			case 3 :
				return (IPersistenceDelegate)this.pdGeneralReplacementPrice;
			case 4 :
				return (IPersistenceDelegate)this.pdGeneralSalesPrice;
			case 9 :
				return (IPersistenceDelegate)this.pdGeneralInsurancePrice;
			default :
				return null;
		}
	}

	/**
	 * Only wash (1) and rent (2) have discount delegates, and null is returned for anything else.
	 */
	private IPersistenceDelegate getGeneralDiscountPDForType(int priceType) {
		switch (priceType) {
			case 1 :
				return (IPersistenceDelegate)this.pdGeneralWashDiscount;
			case 2 :
				return (IPersistenceDelegate)this.pdGeneralRentDiscount;				
			default :
				return null;
		}
	}    
}
