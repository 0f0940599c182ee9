/*
 * A serializable holder for the supply chain rule values: fixed and preferred internal and
 * external suppliers and the level of the rule that applies, each read and written through plain
 * accessors with no logic.
 */
package obvatia.bl.garment;

import java.io.Serializable;

/**
 * DTOSupply Chain Rules, a persistent object of the garment area.
 */
public class DTOSupplyChainRules implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The fixed supplier values are longs like the preferred supplier IDs, and all four are stored
	 * as given, with no check that they agree.
	 */
	private long fixedExternalSupplier;
	private long fixedInternalSupplier;
	private long preferredExternalSupplierID;
	private long preferredInternalSupplierID;
	/**
	 * Stored as given; nothing here limits its range or says which levels exist.
	 */
	private int specificRuleLevel;

	public long getFixedExternalSupplier() {
		return fixedExternalSupplier;
	}

	public long getFixedInternalSupplier() {
		return fixedInternalSupplier;
	}

	public long getPreferredExternalSupplierID() {
		return preferredExternalSupplierID;
	}

	public long getPreferredInternalSupplierID() {
		return preferredInternalSupplierID;
	}

	public int getSpecificRuleLevel() {
		return specificRuleLevel;
	}

	public void setFixedExternalSupplier(long fixedExternalSupplier) {
		this.fixedExternalSupplier = fixedExternalSupplier;
	}

	public void setFixedInternalSupplier(long fixedInternalSupplier) {
		this.fixedInternalSupplier = fixedInternalSupplier;
	}

	public void setPreferredExternalSupplierID(long preferredExternalSupplierID) {
		this.preferredExternalSupplierID = preferredExternalSupplierID;
	}

	public void setPreferredInternalSupplierID(long preferredInternalSupplierID) {
		this.preferredInternalSupplierID = preferredInternalSupplierID;
	}

	public void setSpecificRuleLevel(int specificRuleLevel) {
		this.specificRuleLevel = specificRuleLevel;
	}
}
