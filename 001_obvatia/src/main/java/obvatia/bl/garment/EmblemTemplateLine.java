/*
 * One line of an emblem template: an emblem product in a size, its type, quantity per garment,
 * placement, and up to three lines of embroidery lettering. getTextToDisplay builds the text shown
 * for the line from either the lettering lines or the product's code and description in a
 * language. isPriceApplicable decides by price type alone.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.customer.Language;
import obvatia.bl.DescriptionObject;

/**
 * Emblem Template Line, a persistent object of the garment area.
 */
public class EmblemTemplateLine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Has a getter only in this class, so it keeps 0 unless set elsewhere.
	 */
	private long customerID;
	private EmblemTemplate emblemTemplate;
	private int emblemType;
	private boolean embroideryLettering;
	private String embroideryLetteringLine1;
	private String embroideryLetteringLine2;
	private String embroideryLetteringLine3;
	private Product product;
	/**
	 * An int stored as given, with no range check.
	 */
	private int qtyPerGarment;
	private SizeDefinition sizeDefinition;
	private String placement;

	public EmblemTemplateLine() {
		super();
	}

	public EmblemTemplateLine(long id) {
		super(id);
	}

	public long getCustomerID() {
		return customerID;
	}

	public EmblemTemplate getEmblemTemplate() {
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
	}

	public int getEmblemType() {
		return emblemType;
	}

	public boolean isEmbroideryLettering() {
		return embroideryLettering;
	}

	public String getEmbroideryLetteringLine1() {
		return embroideryLetteringLine1;
	}

	public void setEmbroideryLetteringLine1(String embroideryLetteringLine1) {
		this.embroideryLetteringLine1 = embroideryLetteringLine1;
	}

	public String getEmbroideryLetteringLine2() {
		return embroideryLetteringLine2;
	}

	public void setEmbroideryLetteringLine2(String embroideryLetteringLine2) {
		this.embroideryLetteringLine2 = embroideryLetteringLine2;
	}

	public String getEmbroideryLetteringLine3() {
		return embroideryLetteringLine3;
	}

	public void setEmbroideryLetteringLine3(String embroideryLetteringLine3) {
		this.embroideryLetteringLine3 = embroideryLetteringLine3;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getQtyPerGarment() {
		return qtyPerGarment;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public String getPlacement() {
		return placement;
	}

	/**
	 * An emblem line is priced as an emblem (price type 7) or as a sold item (price type 4).
	 */
	public boolean isPriceApplicable(int priceType, boolean underUse, boolean cogEnabled) {
		// underUse and cogEnabled are ignored, so, for example, types 4 and 7 give true and type 8
		// gives false.
		return priceType == 7 || priceType == 4;
	}

	public void setEmblemType(int emblemType) {
		this.emblemType = emblemType;
	}

	public void setEmbroideryLettering(boolean embroideryLettering) {
		this.embroideryLettering = embroideryLettering;
	}

	public void setQtyPerGarment(int qtyPerGarment) {
		this.qtyPerGarment = qtyPerGarment;
	}

	public void setPlacement(String placement) {
		this.placement = placement;
	}

	/**
	 * What the line shows: the lettering lines of an embroidery lettering, else the code and
	 * description (in the language) of the emblem product.
	 */
	public String getTextToDisplay(Language language) {
		// Always returns a non-null String, which is empty when there is nothing to show.
		StringBuilder sb = new StringBuilder();
		// The lettering flag alone chooses the branch, so a lettering line with all three lines
		// empty returns an empty string and never falls back to the product.
		if (embroideryLettering) {
			for (String line : new String[] {embroideryLetteringLine1, embroideryLetteringLine2, embroideryLetteringLine3}) {
				// Null and empty lines are skipped, so the separator only ever sits between two
				// non-empty lines: "A", null, "B" gives "A / B".
				if (line != null && line.length() > 0) {
					// The separator comes before every non-empty line except the first one
					// appended.
					if (sb.length() > 0) {
						sb.append(" / ");
					}
					sb.append(line);
				}
			}
		} else if (product != null) {
			// A null product code is treated as an empty string, so the description can still be
			// appended.
			sb.append(product.getCode() == null ? "" : product.getCode());
			DescriptionObject description = product.getDescription(language);
			// The description is appended only when the product has one for the language and its
			// text is not null; code "E1" with description "Logo" gives "E1 Logo".
			if (description != null && description.getDescription() != null) {
				sb.append(" ").append(description.getDescription());
			}
		}
		return sb.toString();
	}
}
