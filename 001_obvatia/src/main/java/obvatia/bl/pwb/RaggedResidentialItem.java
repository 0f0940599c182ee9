/*
 * Holds a persistent record for a ragged residential item that ties together a client, a business
 * unit and a product. It also stores a client delivery note line scan, an image count and an
 * internal processing business unit. Every value is stored exactly as passed in; nothing is
 * validated or derived.
 */
package obvatia.bl.pwb;

import obvatia.bl.plant.BusinessUnit;

import obvatia.bl.product.Product;

import obvatia.bl.PersistentObject;

public class RaggedResidentialItem extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public RaggedResidentialItem() {
		super();
	}

	/**
	 * Chains to the no-argument constructor so its setup runs before the inherited setID assigns
	 * the key.
	 */
	public RaggedResidentialItem(long id) {
		this();
		setID(id);
	}

	private Client client;
	private ClientDeliveryNoteLineScan clientDeliveryNoteLineScan;
	private BusinessUnit businessunit;
	private Product product;
	private int numberOfImages;

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public void setClientDeliveryNoteLineScan(ClientDeliveryNoteLineScan clientDeliveryNoteLineScan) {
		this.clientDeliveryNoteLineScan = clientDeliveryNoteLineScan;
	}

	public BusinessUnit getBusinessunit() {
		return businessunit;
	}

	public void setBusinessunit(BusinessUnit businessunit) {
		this.businessunit = businessunit;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setNumberOfImages(int numberOfImages) {
		this.numberOfImages = numberOfImages;
	}

	private Object internalProcessingBusinessUnit;

	public void setInternalProcessingBusinessUnit(Object internalProcessingBusinessUnit) {
		this.internalProcessingBusinessUnit = internalProcessingBusinessUnit;
	}

}
