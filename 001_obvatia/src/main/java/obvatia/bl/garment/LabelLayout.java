/*
 * A label layout of the garment area identified by a code, with a description from
 * PersistentObjectDesc, an int label type and a sterile flag.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;

/**
 * Label Layout, a persistent object of the garment area.
 */
public class LabelLayout extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private int labelType;
	private boolean sterile;

	public LabelLayout() {
		super();
	}

	public LabelLayout(long id) {
		super(id);
	}

	/**
	 * The description goes through the inherited setter, so it is stored wherever
	 * PersistentObjectDesc keeps it.
	 */
	public LabelLayout(long id, String code, String description) {
		super(id);
		this.code = code;
		setDescription(description);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getLabelType() {
		return labelType;
	}

	public void setLabelType(int labelType) {
		this.labelType = labelType;
	}

	/** The layout is for sterile packs. */
	public boolean isSterile() {
		return sterile;
	}

	public void setSterile(boolean sterile) {
		this.sterile = sterile;
	}

}
