package obvatia.bl.applicationaccess;

import obvatia.bl.customer.GenericPrice;

import java.io.Serializable;

public class DTODBDatabaseConsistencyCheck implements Serializable {

	private static final long serialVersionUID = 1L;

	private GenericPrice id;

	public GenericPrice getID() {
		return id;
	}

	public void setID(GenericPrice id) {
		this.id = id;
	}

}
