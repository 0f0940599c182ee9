/*
 * Carries order counters for one item as charged and free pairs, filled through setters, and
 * answers whether another order is allowed. canBeOrdered checks either the charged set or the free
 * set against its maximum and its replacement marks. canBeOrderedChargeForFree compares free
 * replacement marks with orders charged for free items.
 */
package obvatia.bl.garment;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Quantity Ordered DTO, a persistent object of the garment area.
 */
public class QuantityOrderedDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All counters are plain ints that start at 0, so on an unfilled object the maximum is 0, no
	 * items are marked, and both checks return false.
	 */
	private int quantityCirc;
	private int quantityCircFree;
	private int quantityMarkedForReplacement;
	private int quantityMarkedForReplacementFree;
	private int quantityMax;
	private int quantityMaxFree;
	private int quantitySubstitute;
	private int quantityWoNoReplacement;
	private int quantityWoNoReplacementFree;
	private int quantityWoReplacement;
	private int quantityWoReplacementChargeForFree;
	private int quantityWoReplacementFree;

	public void setQuantityCirc(int quantityCirc) {
		this.quantityCirc = quantityCirc;
	}

	public void setQuantityCircFree(int quantityCircFree) {
		this.quantityCircFree = quantityCircFree;
	}

	public int getQuantityMarkedForReplacement() {
		return quantityMarkedForReplacement;
	}

	public void setQuantityMarkedForReplacement(int quantityMarkedForReplacement) {
		this.quantityMarkedForReplacement = quantityMarkedForReplacement;
	}

	public void setQuantityMarkedForReplacementFree(int quantityMarkedForReplacementFree) {
		this.quantityMarkedForReplacementFree = quantityMarkedForReplacementFree;
	}

	public void setQuantityMax(int quantityMax) {
		this.quantityMax = quantityMax;
	}

	public void setQuantityMaxFree(int quantityMaxFree) {
		this.quantityMaxFree = quantityMaxFree;
	}

	public void setQuantitySubstitute(int quantitySubstitute) {
		this.quantitySubstitute = quantitySubstitute;
	}

	public int getQuantityWoNoReplacement() {
		return quantityWoNoReplacement;
	}

	public void setQuantityWoNoReplacement(int quantityWoNoReplacement) {
		this.quantityWoNoReplacement = quantityWoNoReplacement;
	}

	public void setQuantityWoNoReplacementFree(int quantityWoNoReplacementFree) {
		this.quantityWoNoReplacementFree = quantityWoNoReplacementFree;
	}

	public int getQuantityWoReplacement() {
		return quantityWoReplacement;
	}

	public void setQuantityWoReplacement(int quantityWoReplacement) {
		this.quantityWoReplacement = quantityWoReplacement;
	}

	public void setQuantityWoReplacementChargeForFree(int quantityWoReplacementChargeForFree) {
		this.quantityWoReplacementChargeForFree = quantityWoReplacementChargeForFree;
	}

	public int getQuantityWoReplacementFree() {
		return quantityWoReplacementFree;
	}

	public void setQuantityWoReplacementFree(int quantityWoReplacementFree) {
		this.quantityWoReplacementFree = quantityWoReplacementFree;
	}

	/**
	 * Whether more can be ordered: the inventory in circulation plus what is on order without
	 * replacement stays under the maximum, or more items are marked for replacement than are on
	 * order as replacements. Free inventory is counted apart from charged inventory.
	 */
	public boolean canBeOrdered(boolean free) {
		// The free counters form their own set, and the charged counters play no part in this
		// branch.
		if (free)
			return quantityCircFree + quantityWoNoReplacementFree < quantityMaxFree
					|| quantityMarkedForReplacementFree > quantityWoReplacementFree;
		// Example: in circulation 3, on order without replacement 1 and maximum 5 give 4 < 5, so
		// true. With maximum 4 the result is still true when 2 items are marked and only 1 is on
		// order as a replacement.
		return quantityCirc + quantityWoNoReplacement < quantityMax
				|| quantityMarkedForReplacement > quantityWoReplacement;
	}

	/**
	 * Whether free items marked for replacement can still be replaced against a charge.
	 */
	public boolean canBeOrderedChargeForFree() {
		// Example: 2 free items marked and 2 already ordered with a charge give false, and a third
		// mark makes it true. Neither quantityWoReplacementFree nor any maximum is read here.
		return quantityMarkedForReplacementFree > quantityWoReplacementChargeForFree;
	}
}
