/*
 * Works out, for a product and ordered size, the list of usable sizes, the standard length size
 * and the unfinished size. determineSizes fills all three; the getters read the last result. The
 * ordered size is loaded through the size definition delegate, and its alternatives for the
 * product come from the alternative size delegate when the size allows them. The standard length
 * comes from a direct query on the transaction's connection.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import obvatia.bl.MethodObject;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDAlternativeSizeDefinition;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The sizes in which stock of a product may be taken for an ordered size: the size itself and,
 * when the size reserves alternative sizes, its alternatives for the product; besides them the
 * standard length of the size's grouping and the unfinished size of the ordered size.
 */
public class SizeUtility extends MethodObject {

	private IPDSizeDefinition pdSizeDefinition;
	private IPDAlternativeSizeDefinition pdAlternativeSizeDefinition;

	private ArrayList<SizeDefinition> sizes = new ArrayList<SizeDefinition>();
	private ProductSize standardSize;
	private SizeDefinition unfinishedSize;

	public SizeUtility() {
		super();
	}

	/**
	 * Determines the sizes for the product and ordered size. The standard length is only looked
	 * for when withStandardLength is set (orders for a wearer, back orders).
	 */
	public void determineSizes(Transaction trans, long productID, long sizeID, boolean withStandardLength) throws ServerArchipelException {
		// All three results are reset so nothing from a previous call remains, for example when
		// standard length is not asked.
		sizes = new ArrayList<SizeDefinition>();
		standardSize = null;
		unfinishedSize = null;

		SizeDefinition size = new SizeDefinition(sizeID);
		pdSizeDefinition.loadInfo(trans, size);
		// The ordered size is always first in the list, ahead of its alternatives.
		sizes.add(size);
		// Alternatives are added only when the loaded size allows them; a null list adds none.
		if (size.isReserveAlternativeSize()) {
			ArrayList alternatives = pdAlternativeSizeDefinition.getAllAlternativeSizesForProductSize(trans, sizeID, productID);
			if (alternatives != null) {
				for (Object alternative : alternatives) {
					sizes.add((SizeDefinition) alternative);
				}
			}
		}
		// Taken from the loaded ordered size and not looked up again.
		unfinishedSize = size.getUnfinishedSizeDefinition();
		if (withStandardLength) {
			standardSize = getStandardLength(trans, productID, sizeID);
		}
	}

	/**
	 * The size of the product with the standard length in the grouping of the size, keyed by its
	 * size definition; null when the size has no grouping or the grouping no other standard length.
	 */
	private ProductSize getStandardLength(Transaction trans, long productID, long sizeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductSize result = null;
		try {
			// Finds the product's standard-length sizes in the same size grouping as the ordered
			// size, leaving out the ordered size itself; a size without grouping matches none.
			stmt = trans.getConnection().prepareStatement("select PS.SIZEDEFINITION_ID from PRODUCTSIZE PS, SIZEDEFINITION SD, SIZEDEFINITION SDORD "
					+ "where PS.PRODUCT_ID = ? and PS.STANDARDLENGTH = 'Y' and PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
					+ "and SDORD.SIZEDEFINITION_ID = ? and SD.SIZEGROUPINGCODE_ID = SDORD.SIZEGROUPINGCODE_ID and SD.SIZEDEFINITION_ID <> SDORD.SIZEDEFINITION_ID");
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeID);
			rs = stmt.executeQuery();
			// Only the first matching row is used.
			if (rs.next()) {
				result = new ProductSize(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The getters return the fields themselves, which the next determineSizes replaces.
	 */
	public ArrayList<SizeDefinition> getSizes() {
		return sizes;
	}

	public ProductSize getStandardSize() {
		return standardSize;
	}

	public SizeDefinition getUnfinishedSize() {
		return unfinishedSize;
	}
}
