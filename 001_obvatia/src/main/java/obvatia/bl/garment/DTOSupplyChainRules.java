package obvatia.bl.garment;

import java.io.Serializable;

/**
 * DTOSupply Chain Rules, a persistent object of the garment area.
 */
public class DTOSupplyChainRules implements Serializable {

	private static final long serialVersionUID = 1L;

	private long fixedExternalSupplier;
	private long fixedInternalSupplier;
	private long preferredExternalSupplierID;
	private long preferredInternalSupplierID;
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

}
