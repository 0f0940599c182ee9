/*
 * A combo box of products backed by a POCodeMLDescriptionTableModel. The factory builds it empty,
 * and the caller then picks one refresh variant, which replaces all rows with a list from the
 * product, stock room or PWB manager. Every server-backed variant reports a failure through
 * ExceptionHandler and empties the rows, so no rows from an earlier query stay visible.
 * refreshForWorkOrderNonPool builds its rows locally from a wearer's inventory, and insertItem
 * adds one product beside the loaded rows.
 */
package obvatia.forms.product;

import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Combo box of products whose rows come from the app server through one of the refresh variants.
 * Every failed load clears the rows.
 */
public class ProductComboBox extends JABSComboBox {

	private POCodeMLDescriptionTableModel model;

	ProductComboBox(POCodeMLDescriptionTableModel model) {
		super(model);
		this.model = model;
	}

	public static ProductComboBox createComboBox() {
		return createComboBox(false);
	}

	public static ProductComboBox createComboBox(boolean displayInactiveHighlighted) {
		// No rows are loaded here, so a refresh call must follow before the box shows anything.
		ProductComboBox combo = new ProductComboBox(new POCodeMLDescriptionTableModel(true));
		if (displayInactiveHighlighted) {
			// Only the flagged variant turns on highlighting of unavailable objects.
			combo.setHighlightUnavailableObject(true, false);
		}
		return combo;
	}

	/** Adds the product to the rows unless it is there already. */
	public void insertItem(Product product) {
		// This goes through the base class's extra-object handling rather than the model's data
		// array.
		refreshExtraObject(product);
	}

	/** The products of the customer's product list, of the merchandise types given (null: all). */
	public void refresh(long businessUnitID, long customerID, boolean onlyActive, ArrayList allowedTypesOfMerchandise) {
		try {
			model.setDataArray(ProxyAppServer.getInstance().getProductMgr().getAllProductsPerCustomer(businessUnitID, customerID,
					onlyActive, false, allowedTypesOfMerchandise));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	/** The products of the customer processed or invoiced by the business units, at the delivery date. */
	public void refresh(long businessUnitID, long invoiceBusinessUnitID, long customerID, boolean allProducts,
			java.sql.Date deliveryDate) {
		try {
			// allProducts is passed inverted, so true sends false in that position. The delivery
			// date is converted to a long by ABSUtil.
			model.setDataArray(ProxyAppServer.getInstance().getProductMgr().getAllProductsPerCustomer(businessUnitID,
					invoiceBusinessUnitID, customerID, !allProducts, false, ABSUtil.fromDateToLong(deliveryDate)));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	/** The active products of the customer in the current business unit. */
	public void refreshForActiveProducts(long customerID, ArrayList allowedTypesOfMerchandise) {
		try {
			// The business unit is always the current one from ABSSettings, whatever unit the
			// caller works in.
			model.setDataArray(ProxyAppServer.getInstance().getProductMgr().getAllProductsPerCustomer(customerID,
					ABSSettings.getCurrentBusinessUnit().getID(), Boolean.TRUE, allowedTypesOfMerchandise, true));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	/**
	 * The active products of the customer invoiced by the current business unit.
	 * @param filterInternalProcessingCurrentBU only products processed internally by the current business unit
	 * @param allProducts also the inactive lines of the customer's product list
	 */
	public void refreshForActiveProducts(long customerID, ArrayList allowedTypesOfMerchandise,
			boolean filterInternalProcessingCurrentBU, boolean checkInvoiceBU, boolean allProducts, java.sql.Date deliveryDate) {
		try {
			// allProducts sends null instead of Boolean.TRUE as the third argument. The other
			// fixed arguments go through as they stand, and the date is converted by ABSUtil.
			model.setDataArray(ProxyAppServer.getInstance().getProductMgr().getAllProductsPerCustomerInvBU(
					ABSSettings.getCurrentBusinessUnit().getID(), customerID, allProducts ? null : Boolean.TRUE,
					allowedTypesOfMerchandise, null, Boolean.TRUE, filterInternalProcessingCurrentBU, checkInvoiceBU, false,
					ABSUtil.fromDateToLong(deliveryDate)));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	public void refreshForAllActive() {
		try {
			SelectionCriteria sc = new SelectionCriteria();
			// A single condition on active_YN with the value "Y" limits the list to active
			// products.
			sc.addCondition("active_YN", 1, "Y", 9);
			model.setDataArray(ProxyAppServer.getInstance().getProductMgr().getAllProducts(sc));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	/** The active products the customer keeps in stock at the current business unit. */
	public void refreshForStock(long customerID) {
		try {
			model.setDataArray(ProxyAppServer.getInstance().getProductMgr().getAllProductsPerCustomerForStock(
					ABSSettings.getCurrentBusinessUnit().getID(), customerID, true));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	/** The products stored at the stock room location. */
	public void refreshForStockRoomLocation(long stockRoomLocationID) {
		try {
			model.setDataArray(ProxyAppServer.getInstance().getStockRoomMgr().getAllProductsPerStockRoomLocation(stockRoomLocationID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	/** The products that may be converted for the customer selection and product category at the start date. */
	public void refreshForCustomerSelection(long customerID, int customerSelection, java.sql.Date startDate, int productCategory) {
		try {
			model.setDataArray(ProxyAppServer.getInstance().getProductMgr().refreshProductsForConversion(customerID,
					customerSelection, ABSUtil.fromDateToLong(startDate), productCategory));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	/** The products the wearer holds in the inventory of the employment. */
	public void refreshForWorkOrderNonPool(long customerID, WearerEmployment wearerEmployment) {
		// No server call is made, so there is nothing to catch. A null employment or a null
		// inventory list gives empty rows.
		ArrayList products = new ArrayList();
		ArrayList inventories = wearerEmployment == null ? null : wearerEmployment.getWearerInventories();
		for (int i = 0; inventories != null && i < inventories.size(); i++) {
			Product p = ((WearerInventory) inventories.get(i)).getProduct();
			// Null products are skipped, and contains (equals) keeps each product once. For
			// example, inventories holding A, A and B give the rows A and B.
			if (p != null && !products.contains(p)) {
				products.add(p);
			}
		}
		model.setDataArray(products);
	}

	/** The garments and non garments the customer can order on a work order for the distribution point. */
	public void refreshGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID) {
		try {
			model.setDataArray(ProxyAppServer.getInstance().getProductMgr().getGarmentsAndNonGarmentsForWorkOrder(customerID,
					distributionPointID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	/** The non garments the customer can order on a work order for the distribution point. */
	public void refreshNonGarmentsForWorkOrder(long customerID, long distributionPointID) {
		try {
			model.setDataArray(ProxyAppServer.getInstance().getProductMgr().getNonGarmentsForWorkOrder(customerID,
					distributionPointID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	public void refreshMerchandiseGarmentsAndNonGarments(long customerID, boolean excludeConvertedPlpc, boolean onlyActive) {
		try {
			model.setDataArray(ProxyAppServer.getInstance().getProductMgr().getMerchandiseGarmentsAndNonGarmentsPerCustomer(
					customerID, excludeConvertedPlpc, onlyActive));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	public void refreshMerchandiseNonGarments(long customerID, boolean excludeConvertedPlpc, boolean onlyActive) {
		try {
			model.setDataArray(ProxyAppServer.getInstance().getProductMgr().getMerchandiseNonGarmentsPerCustomer(customerID,
					excludeConvertedPlpc, onlyActive));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	/** The products of the customer product list for the distribution point and department at the delivery date. */
	public void refreshAllProductListPerDistributionPoint(long customerID, long distributionPointID, long departmentID,
			java.sql.Date deliveryDate) {
		// onlySER and isORPack are both false.
		refreshAllProductListPerDistributionPoint(customerID, distributionPointID, departmentID, deliveryDate, false, false);
	}

	public void refreshAllProductListPerDistributionPoint(long customerID, long distributionPointID, long departmentID,
			java.sql.Date deliveryDate, boolean onlySER, boolean isORPack) {
		try {
			model.setDataArray(ProxyAppServer.getInstance().getProductMgr().getAllProductsPerDistributionPoint(customerID,
					distributionPointID, departmentID, ABSUtil.fromDateToLong(deliveryDate), onlySER, isORPack));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	public void refreshResidentialRentProducts(long customerID, java.sql.Date date) {
		try {
			model.setDataArray(ProxyAppServer.getInstance().getPWBMgr().loadResidentialRentProducts(customerID,
					ABSUtil.fromDateToLong(date)));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	public void refreshProductForProdSizeAggSupplModel(long supplierModelID) {
		try {
			// These calls return a List, so setList converts it before it reaches the model.
			setList(ProxyAppServer.getInstance().getProductMgr().getAllProductsForProdSizeAggSupplModel(supplierModelID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	public void refreshProductForProdSizeAggSupplProduct(long aggSupplierProductID) {
		try {
			setList(ProxyAppServer.getInstance().getProductMgr().getAllProductsForProdSizeAggSupplProduct(aggSupplierProductID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	public void refreshProductForProdSizeAggSupplProductSize(long aggSupplierProductSizeID) {
		try {
			setList(ProxyAppServer.getInstance().getProductMgr().getAllProductsForProdSizeAggSupplProductSize(aggSupplierProductSizeID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}

	private void setList(List<Product> products) {
		// Null stays null; any other list is copied into a new ArrayList, so later changes to the
		// returned list do not reach the rows.
		model.setDataArray(products == null ? null : new ArrayList(products));
	}
}
