/*
 * Groups touch screen buttons into one page, numbered by an int page number, for one customer and
 * an int application value, with a description. The button list is set as a whole and returned as
 * the same list instance.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import java.util.ArrayList;
import obvatia.bl.customer.Customer;

public class TouchScreenPage extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int application;
	private int pageNumber;
	private Customer customer;
	private String description;
	/**
	 * A raw list that stays null until setAllButtons is called. Nothing here checks the element
	 * types, so readers must cast each element, and changes made through the returned list alter
	 * this page.
	 */
	private ArrayList allButtons;

	public TouchScreenPage() {
		super();
	}

	public TouchScreenPage(long id) {
		this();
		setID(id);
	}

	public int getApplication() {
		return application;
	}

	public void setApplication(int application) {
		this.application = application;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList getAllButtons() {
		return allButtons;
	}

	public void setAllButtons(ArrayList allButtons) {
		this.allButtons = allButtons;
	}
}
