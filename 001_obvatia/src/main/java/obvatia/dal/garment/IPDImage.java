/*
 * Declares storage for Image records with one lookup that maps a product code String to an image
 * code String.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.Image;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of image.
 */
public interface IPDImage extends IPersistenceDelegate<Image> {

	String getImageCodeForProduct(Transaction trans, String productCode) throws ServerArchipelException;
}
