/*
 * Holds int constants only; the private constructor keeps the class from being instantiated.
 */
package obvatia.mobile.bl;

/**
 * Constants of the mobile (hand-held) scanning: the scanners whose scans are kept offline and sent
 * to the server later.
 */
public final class ConstantsMobile {

	/** scanner of the carts of a sterilization run */
	public static final int SCANNER_ORS_CART = 1;

	private ConstantsMobile() {
	}
}
