/*
 * Gives any price row type a price to read and a one-character database flag to read and set.
 */
package obvatia.bl.garment;

/**
 * A price row that is valid from a start date (wearer employment and wearer inventory prices and
 * the other price lists that the price panels show).
 */
public interface IPOPrice {

	double getPrice();

	char getDbFlag();

	void setDbFlag(char dbFlag);
}
