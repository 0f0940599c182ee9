package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDFormLayout;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persists customers; before a customer is created, its addresses are stored and a missing invoice
 * address and invoice layout are filled in.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
  private IPDAddress pdAddress;
  private IPDFormLayout pdFormLayout;
    
  private boolean isAMM() {
    return CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
	}
	
	/**
	 * Any failure while checking for the module is logged and treated as the module being absent.
	 */
	private boolean hasORS() {
		try {
			return AppServer.getInstance().hasModule( "ORS" );
		} catch( Exception e ) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			return false;
		}
	}

	private boolean hasEasyCare() {
		try {
			return AppServer.getInstance().hasModule( "EASYCARE" );
		} catch( Exception e ) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			return false;
		}
	}

	@Override
	protected void actionsBeforeCreatePO(Transaction trans, Customer obj) throws ServerArchipelException {
	  Customer customer = obj ;

	  checkCRMNumber(trans, -1L, customer.getCrmCustomerNumber()) ;

	  pdAddress.create(trans, customer.getMailAddress()) ;
	  pdAddress.create(trans, customer.getVisitAddress()) ;
	  if (customer.getInvoiceAddress() == null) {
	    customer.setInvoiceAddress(customer.getMailAddress()) ;
	  }
	  // Checked again because the mail address used as fallback may itself be null, leaving no
	  // invoice address.
	  if (customer.getInvoiceAddress() != null) {
	    pdAddress.create(trans, customer.getInvoiceAddress());
	  }

	  // Use the default invoice layout if there is one, otherwise the delivery note layout.
	  if (customer.getInvoiceLayout() == null) {
      SelectionCriteria sc = new SelectionCriteria() ;
      sc.addCondition("type", 1, "IN", 9);
      sc.addCondition("defaultlayout", 1, "Y", 9);
	    ArrayList layouts = null;
	    // A failed lookup is only logged; layouts stays null, so the delivery note layout is used.
	    try {
	      layouts = pdFormLayout.getCollection(trans, sc);
	    } catch (Exception e) {
	      ExceptionHandlerServer.handleWithLogOnly(e, "");
	    }
	    if (layouts == null || layouts.size() == 0) {
	      customer.setInvoiceLayout(customer.getDeliveryNoteLayout());
	    } else {
	      // When several default layouts match, the first one returned is taken.
	      FormLayout fl = (FormLayout) layouts.get(0);
	      customer.setInvoiceLayout(fl);
	    }
	  }

	}
	
}
