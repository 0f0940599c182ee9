/*
 * Carries an int origin and quantity on a persistent object that can be built with or without an
 * id and is filled through its setters.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Quantity DTO, a persistent object of the garment area.
 */
public class QuantityDTO extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int origin;
	private int quantity;

	public QuantityDTO() {
		super();
	}

	public QuantityDTO(long id) {
		super(id);
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

}
