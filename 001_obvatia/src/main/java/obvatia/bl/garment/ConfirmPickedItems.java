/*
 * Carries one picked item for confirmation: the pick list line and location it came from, and the
 * product, size and quality grade that were picked. Unlike most classes here it extends no
 * PersistentObject, so it has no key or id constructor. It is only a Serializable holder of
 * references, and every field starts null until its setter is called.
 */
package obvatia.bl.garment;

import java.io.Serializable;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Confirm Picked Items, a persistent object of the garment area.
 */
public class ConfirmPickedItems implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Line and location are separate references, and nothing checks that the location belongs to
	 * the line.
	 */
	private PickListLine pickListLine;
	private PickListLineLocation pickListLineLocation;
	/**
	 * Product, size and grade are set independently, with no check that the size or grade fits the
	 * product.
	 */
	private Product product;
	private QualityGrade qualityGrade;
	private SizeDefinition sizeDefinition;

	public PickListLine getPickListLine() {
		return pickListLine;
	}

	public PickListLineLocation getPickListLineLocation() {
		return pickListLineLocation;
	}

	public Product getProduct() {
		return product;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setPickListLine(PickListLine pickListLine) {
		this.pickListLine = pickListLine;
	}

	public void setPickListLineLocation(PickListLineLocation pickListLineLocation) {
		this.pickListLineLocation = pickListLineLocation;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

}
