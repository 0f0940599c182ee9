/*
 * Models one button of a touch screen page: the product, size definition and finishing method it
 * stands for, plus an int count. It is held as a persistent object whose ID can be given when it
 * is constructed.
 */
package obvatia.bl.pwb;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import obvatia.bl.PersistentObject;

public class TouchScreenButton extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public TouchScreenButton() {
		super();
	}

	/**
	 * Runs the default constructor before assigning the ID, the same order the other
	 * PersistentObject subclasses here use.
	 */
	public TouchScreenButton(long id) {
		this();
		setID(id);
	}

	/**
	 * An int that defaults to 0 on a new button until setCount is called.
	 */
	private int count;
	private FinishingMethod finishingMethod;
	private Product product;
	private SizeDefinition sizeDefinition;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}


	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

}
