/*
 * Fills a combo box of size definitions from several server managers, each refresh replacing all
 * rows. Product sizes come with or without the star size. Other variants give contract sizes,
 * sizes with their finished sizes, sizes from the customer product list or price lists,
 * residential rent sizes, stock room sizes, and sizes linked to supplier products or models.
 * refreshForWearerEmployment reads the wearer's inventory instead of calling a server. Refresh
 * variants that call a server report a failure and leave the box empty.
 */
package obvatia.forms.product;

import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.SizeDefinition;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Combo box of size definitions whose rows come from the app server through one of the refresh
 * variants. Every failed load clears the rows. refresh(Object) of the base class shows one object.
 */
public class SizeDefinitionComboBox extends JABSComboBox {

	private POCodeMLDescriptionTableModel model;

	/**
	 * Package-private: the factories here build the box with its model.
	 */
	SizeDefinitionComboBox(POCodeMLDescriptionTableModel model) {
		super(model);
		this.model = model;
	}

	public static SizeDefinitionComboBox createComboBox() {
		return createComboBox(false);
	}

	public static SizeDefinitionComboBox createComboBox(boolean displayInactiveHighlighted) {
		SizeDefinitionComboBox combo = new SizeDefinitionComboBox(new POCodeMLDescriptionTableModel(true));
		if (displayInactiveHighlighted) {
			// Inactive entries are highlighted only when asked; createComboBox() does not ask.
			combo.setHighlightUnavailableObject(true, false);
		}
		return combo;
	}

	/** The sizes of the product; a product without ID empties the box. */
	public void refresh(long productID) {
		refresh(productID, false);
	}

	/** The sizes of the product, with the star size added at the end when addStar is set. */
	public void refresh(long productID, boolean addStar) {
		// An ID of 0 or below empties the box without calling the server.
		if (productID <= 0) {
			model.removeAllRows();
			return;
		}
		try {
			ArrayList dataArray = ProxyAppServer.getInstance().getProductMgr().getAllSizeDefinitionsForProductWithoutStar(productID);
			if (addStar) {
				// A null list is replaced only so that the star can be added; without addStar a
				// null goes to the model as it came.
				if (dataArray == null) {
					dataArray = new ArrayList();
				}
				// The star size is always the last row.
				dataArray.add(ProxyAppServer.getInstance().getProductMgr().getSizeDefinitionStar());
			}
			model.setDataArray(dataArray);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	public void refreshWithoutStar(long productID) {
		try {
			// Unlike refresh(long), the ID is passed to the server without a check.
			model.setDataArray(ProxyAppServer.getInstance().getProductMgr().getAllSizeDefinitionsForProductWithoutStar(productID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	/** The sizes of the product (without the star size) that an active product of the external supplier is offered in. */
	public void refreshWithoutStarForExternalSupplierAdvancedPurchasing(long productID, long supplierID) {
		try {
			ArrayList sizes = new ArrayList();
			// Today's date is converted to the long form that the manager call takes.
			long today = ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis()));
			for (Object o : ProxyAppServer.getInstance().getProductMgr().getAllSizeDefinitionsForProductWithoutStar(productID)) {
				SizeDefinition size = (SizeDefinition) o;
				// One server call per size. For example, with sizes S, M and L and supplier
				// products only in M, the box shows M. A null size list ends in the catch and
				// empties the box.
				if (!ProxyAppServer.getInstance().getProductMgr().getAllAggSupplierProductsForProductSize(productID, size.getID(), today, true, supplierID).isEmpty()) {
					sizes.add(size);
				}
			}
			model.setDataArray(sizes);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	/** The contract sizes of the product for the customer. */
	public void refresh(long customerID, long productID) {
		try {
			// Contract sizes come from the contract manager, not the product manager.
			model.setDataArray(ProxyAppServer.getInstance().getContractMgr().getAllProductContractSizes(customerID, productID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	public void refresh(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar) {
		try {
			model.setDataArray(ProxyAppServer.getInstance().getContractMgr().getAllProductContractSizes(customerID, productID,
					takeSizesFromProductWhenSizeStar));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	public void refresh(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, boolean excludeConvertedPlpc) {
		try {
			// The two -1 arguments are always passed as they are.
			model.setDataArray(ProxyAppServer.getInstance().getContractMgr().getAllProductContractSizes(customerID, productID,
					takeSizesFromProductWhenSizeStar, -1, excludeConvertedPlpc, -1));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	/** The contract sizes of the product together with the finished sizes defined for each. */
	public void refreshFinishedSizes(long customerID, long productID) {
		// -1 is passed as the distribution point ID.
		refreshFinishedSizes(customerID, productID, -1);
	}

	public void refreshFinishedSizes(long customerID, long productID, long distributionPointID) {
		try {
			model.setDataArray(addFinishedSizes(ProxyAppServer.getInstance().getContractMgr().getAllProductContractSizes(customerID,
					productID, true, distributionPointID), false));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	/** The sizes of the product together with the finished sizes defined for each. */
	public void refreshFinishedSizes(long productID, boolean filterOnAlternativeSize) {
		try {
			model.setDataArray(addFinishedSizes(ProxyAppServer.getInstance().getProductMgr().getAllSizeDefinitionsForProduct(productID),
					filterOnAlternativeSize));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	private ArrayList addFinishedSizes(ArrayList sizes, boolean filterOnAlternativeSize) throws Exception {
		// For example, sizes S and M, with finished sizes S1 for S and S1, M1 for M, give S, S1,
		// M, M1. Each size comes first and is followed by its finished sizes, and a repeat is kept
		// only once.
		ArrayList result = new ArrayList();
		// A null size list gives an empty result rather than an error.
		for (int i = 0; sizes != null && i < sizes.size(); i++) {
			SizeDefinition size = (SizeDefinition) sizes.get(i);
			if (!result.contains(size)) {
				result.add(size);
			}
			// One server call per size; any failure leaves the loop, and the caller empties the
			// box.
			ArrayList finished = ProxyAppServer.getInstance().getProductMgr().getAllFinishedSizeDefinitions(size.getID(),
					filterOnAlternativeSize);
			for (int j = 0; finished != null && j < finished.size(); j++) {
				if (!result.contains(finished.get(j))) {
					result.add(finished.get(j));
				}
			}
		}
		return result;
	}

	/** The sizes of the product in the customer product list valid at the delivery date. */
	public void refreshFinishedSizesForCPL(long customerID, long productID, long distribPointID, long departmentID,
			java.sql.Date deliveryDate) {
		try {
			// The delivery date is converted to the long form that the manager call takes.
			model.setDataArray(ProxyAppServer.getInstance().getProductMgr().getProductSizeFromCPL(customerID, productID,
					distribPointID, departmentID, ABSUtil.fromDateToLong(deliveryDate)));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	/** The sizes of the product already in the price list of the customer (-1: any customer or method). */
	public void refreshForExistingPriceLists(long productID, boolean addStar, long filterForPriceListPerCustomer_CustomerID,
			long filterForPriceListPerCustomer_FinMethodID) {
		try {
			ArrayList dataArray = ProxyAppServer.getInstance().getProductMgr().getAllProductSizesInPriceListPerCustomer(productID,
					filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_FinMethodID);
			if (addStar) {
				// A null list is replaced only so that the star can be added.
				if (dataArray == null) {
					dataArray = new ArrayList();
				}
				dataArray.add(ProxyAppServer.getInstance().getProductMgr().getSizeDefinitionStar());
			}
			model.setDataArray(dataArray);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	public void refreshForExistingPriceLists(long masterAccountID, long productID, long filterForPriceListPerCustomer_CustomerID,
			long filterForPriceListPerCustomer_FinMethodID) {
		try {
			// Asked of the contract manager with the master account; this variant never adds the
			// star size.
			model.setDataArray(ProxyAppServer.getInstance().getContractMgr().getProdContractSizeDefInPriceListPerCustomer(
					masterAccountID, productID, filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_FinMethodID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	public void refreshForResidentialRent(long customerID, long productID, java.sql.Date date) {
		try {
			// The date is converted to the long form that the manager call takes.
			model.setDataArray(ProxyAppServer.getInstance().getPWBMgr().loadResidentialRentSizeDefinitionsForProduct(customerID,
					ABSUtil.fromDateToLong(date), productID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	/** The sizes in which the wearer holds the product. */
	public void refreshForWearerEmployment(long productID, WearerEmployment wearerEmployment) {
		ArrayList sizes = new ArrayList();
		// A missing employment or inventory list gives an empty box; no server is called.
		ArrayList inventories = wearerEmployment == null ? null : wearerEmployment.getWearerInventories();
		for (int i = 0; inventories != null && i < inventories.size(); i++) {
			WearerInventory wi = (WearerInventory) inventories.get(i);
			// Inventory lines of other products or without a size are skipped, and a size held
			// several times is listed once.
			if (wi.getProduct() != null && wi.getProduct().getID() == productID && wi.getSizeDefinition() != null
					&& !sizes.contains(wi.getSizeDefinition())) {
				sizes.add(wi.getSizeDefinition());
			}
		}
		model.setDataArray(sizes);
	}

	/** The sizes in stock at the stock room location; product -1 for any product. */
	public void refreshForStockLocation(long stockRoomLocationID, long productID) {
		try {
			// Sizes come from the stock room manager for that location.
			model.setDataArray(ProxyAppServer.getInstance().getStockRoomMgr().getAllSizesPerStockRoomLocation(stockRoomLocationID,
					productID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	public void refreshForAggSupplierProduct(long productID, long aggSupplierProductID) {
		try {
			// Each supplier variant goes through setList, which turns the returned list into an
			// ArrayList.
			setList(ProxyAppServer.getInstance().getProductMgr().getAllSizesForProdSizeAggSupplProduct(productID, aggSupplierProductID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	public void refreshForAggSupplierProductSize(long productID, long aggSupplierProductSizeID) {
		try {
			setList(ProxyAppServer.getInstance().getProductMgr().getAllSizesForProdSizeAggSupplProdSize(productID,
					aggSupplierProductSizeID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	public void refreshForSupplierModel(long productID, long supplierModelID) {
		try {
			setList(ProxyAppServer.getInstance().getProductMgr().getAllSizesForProdSizeAggSupplModel(productID, supplierModelID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	private void setList(List<SizeDefinition> sizes) {
		// The model gets a new ArrayList of the sizes; a null list goes to the model as null.
		model.setDataArray(sizes == null ? null : new ArrayList(sizes));
	}
}
