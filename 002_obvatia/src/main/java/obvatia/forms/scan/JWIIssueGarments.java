/*
 * Drives a Swing screen that issues garments to one wearer employment of a customer, either
 * directly or from stock. Choosing a customer enables the wearer field, and a wearer plus a
 * delivery date make populateGrid read the wearer's inventory lines into the table. Selecting a
 * line makes mapObjectToItemDetails fill the item details: product list per customer, price,
 * emblems, modifications and the ID code panel. A scanned unique item is matched to a line by
 * foundLine. doProcessAssign then runs the confirmation dialogs, sends the issue to the scan
 * manager and prints the returned label queues. The steps share inherited fields such as customer,
 * wearerEmployment, wearerInventory, productListPerCustomer, requiredGrade and substitute, so they
 * depend on running in that order.
 */
package obvatia.forms.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.exceptions.WearerGarmentsBudgetException;
import obvatia.forms.MainFrame;
import obvatia.forms.garment.StockReservationPerGradeNUForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Built on JIssueGarments with the inventory table WInvPerWEmpTable. The inherited direct flag
 * chooses between direct issue and issue from stock in the reason codes, the work order filter and
 * the server call.
 */
public class JWIIssueGarments extends JIssueGarments
{
	
	/**
	 * Every message text and dialog title on this screen is read from this bundle by key; it is
	 * transient, so it is not part of the serialized form.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
	/**
	 * The stock reservation dialog that is open or was last opened; it is kept so it can be
	 * disposed before a new one is created and again in actionDestroy.
	 */
	StockReservationPerGradeNUForm nuForm;
	/**
	 * Status id for work order status code "40", or -1 when the lookup failed;
	 * getOutstandingWorkOrders uses it as an exclusion condition.
	 */
	long statusWOCancelled;
	/**
	 * Status id for work order status code "30", or -1 when the lookup failed; it is used the same
	 * way as statusWOCancelled.
	 */
	long statusWOCompleted;
	ProductListPerCustomer plpc;
	/**
	 * Emblem template of the selected inventory line, set in mapObjectToItemDetails; its ID goes
	 * to the emblem stock lookup and to the emblem detach check in doProcessAssign.
	 */
	EmblemTemplate emblemTemplate;
	/**
	 * Value of the ALLOWCOGSALES setting, read once in the constructor and 0 when reading fails.
	 * In foundLineForAlternativeSize, 0 refuses an item that would be sold twice, 1 asks the user
	 * and 2 accepts it without asking.
	 */
	int allowCOGSales;

	/**
	 * Defaults to issuing from stock by passing false to the main constructor.
	 */
	public JWIIssueGarments()
	{
		this(false);
	}

	public JWIIssueGarments(boolean directIssue)
	{
		// The directIssue argument is only logged in this constructor; the inherited direct flag
		// is not set here.
		super(true);
		
		nuForm = null;
		if (logger.isDebugEnabled())
			logger.debug("JWIIssueGarments direct=" + directIssue);
		// A new, empty WearerEmployment is made the current object before any wearer is chosen.
		setCurrentObject(new WearerEmployment());
		srfCustomer.addActionListener(new MyCustomerListener());
		srfWearerEmployment.addActionListener(new MyWearerListener());
		// Both a date action and losing focus call actionDeliveryDate. That method returns early
		// when the date equals prevDeliveryDate, so the second trigger for the same date does not
		// read the inventory again.
		dfDeliveryDate.addDateActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				actionDeliveryDate();
			}

			
		});
		dfDeliveryDate.addFocusListener(new FocusListener()
		{

			@Override
			public void focusGained(FocusEvent e)
			{
				
			}
			
			@Override
			public void focusLost(FocusEvent e)
			{
				actionDeliveryDate();				
			}
			
		});
		cmbReasonCode.addItemListener(new MyReasonCodeListener());
		try
		{
			// Each server lookup below has its own try block, so a failure in one is reported and
			// replaced by a fallback value (-1 or 0) while the form still opens.
			statusWOCancelled = ProxyAppServer.getInstance()
					.getAppServerMgr()
					.getStatusID("WO", "40", Locale.getDefault());
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
			statusWOCancelled = -1L;
		}
		try
		{
			statusWOCompleted = ProxyAppServer.getInstance()
					.getAppServerMgr()
					.getStatusID("WO", "30", Locale.getDefault());
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
			statusWOCompleted = -1L;
		}
		try
		{
			// The setting is stored as an int and compared with 0, 1 and 2 when a scanned item
			// would be sold twice.
			allowCOGSales = ProxyAppServer.getInstance()
					.getIntegerSettingValue("ALLOWCOGSALES");
		}
		catch (Exception e)
		{
			allowCOGSales = 0;
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Besides the inherited cleanup, the two child dialogs this form can create, the stock
	 * reservation form and the ID code change form, are disposed if they exist.
	 */
	public void actionDestroy()
	{
		super.actionDestroy();
		if (nuForm != null)
			nuForm.dispose();
		if (changeIDCodeform != null)
			changeIDCodeform.dispose();
	}

	/**
	 * The wearer field stays disabled whatever is passed in; only MyCustomerListener enables it,
	 * once a customer is chosen.
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		srfWearerEmployment.setEnabled(false);
	}

	/**
	 * Lays out the header grid starting at row 1: customer, wearer and the wearer redisplay on
	 * rows 1 to 3 in the left columns; route, stop and delivery date on row 1 to the right; the
	 * remark on row 2 spanning two rows. The counter ends at 3, which is returned.
	 */
	protected int layoutHeaderPanel(ABSGridBagPanel panel)
	{
		int lineNo = 1;
		panel.addComponent(lblCustomer, lineNo, 1);
		panel.addFilledComponent(srfCustomer, lineNo, 2, 3, 1, 2);
		panel.addComponent(lblWearer, lineNo + 1, 1);
		panel.addFilledComponent(srfWearerEmployment, lineNo + 1, 2, 3, 1, 2);
		panel.addComponent(panelRedisplayWearer.getLabel(), lineNo + 2, 1);
		panel.addComponent(panelRedisplayWearer.getTextPanel(), lineNo + 2, 2, 3, 1,
				17, 2, 0.5D, 0.0D, new Insets(2, 0, 2, 0));
		// Route and stop fields are placed only when the screen scans by route; clearAll and the
		// server calls check txtRoute and txtStop before use.
		if (scanByRoute)
		{
			panel.addComponent(lblRouteStop, lineNo, 5);
			panel.addAnchoredComponent(txtRoute, lineNo, 6, 17);
			panel.addAnchoredComponent(txtStop, lineNo, 7, 13);
		}
		panel.addComponent(lblDeliveryDate, lineNo, 9);
		panel.addFilledComponent(dfDeliveryDate, lineNo, 11, 1, 1, 2);
		lineNo++;
		panel.addComponent(lblRemark, lineNo, 5);
		// In JScrollPane, 22 is VERTICAL_SCROLLBAR_ALWAYS and 31 is HORIZONTAL_SCROLLBAR_NEVER, so
		// the remark wraps into a vertical scroll area of fixed width.
		scrollPane = new JScrollPane(txtRemark, 22, 31);
		scrollPane.setPreferredSize(new Dimension(250, 38));
		panel.addComponent(scrollPane, lineNo, 6, 6, 2, 17, 2, 0.5D, 0.0D);
		lineNo++;
		return lineNo;
	}

	protected void createTablePanel()
	{
		// The table holds WearerInventory rows; mapObjectToScreen and populateGrid fill it through
		// setDataArray.
		tablePanel = new WInvPerWEmpTable(this);
		tablePanel.setPreferredSize(new Dimension(600, 100));
	}

	/**
	 * Header fields (date, calendar cache, route, stop and wearer) are reset only when no customer
	 * is selected, so clearing while a customer stays keeps its delivery date and route. The
	 * wearer display, remark and table are always emptied.
	 */
	protected void clearAll()
	{
		if (srfCustomer.getSelectedCustomer() == null)
		{
			dfDeliveryDate.setDate(null);
			dfDeliveryDate.resetCustomerDepartmentAndDistributionPoint();
			dfDeliveryDate.initializeDeliveryCalendarCache();
			// Resetting prevDeliveryDate lets actionDeliveryDate react to the next date even if it
			// equals the date shown before.
			prevDeliveryDate = null;
			if (scanByRoute)
			{
				txtRoute.setText(null);
				txtRoute.setPersistenObjectID(-1L);
				txtStop.setText(null);
			}
			srfWearerEmployment.setPersistentObject(null);
		}
		panelRedisplayWearer.setWearerEmployment(null);
		txtRemark.setText(null);
		((WInvPerWEmpTable) tablePanel).setDataArray(null);
		super.clearAll();
	}

	/**
	 * Shows a wearer employment: a null object clears the screen. Otherwise the delivery date
	 * field receives the customer, department and distribution point so its calendar matches the
	 * wearer, and the wearer's inventory lines go into the table.
	 */
	protected void mapObjectToScreen(PersistentObject po)
	{
		if (po == null)
		{
			clearAll();
			return;
		}
		WearerEmployment wEmp = (WearerEmployment) po;
		((WInvPerWEmpTableModel) tablePanel.getTableModel()).wearerEmployment = wEmp;
		if (srfCustomer.getSelectedCustomer() != null)
			dfDeliveryDate.setCustomerID(srfCustomer.getSelectedCustomer()
					.getID());
		if (wEmp.getDistributionPoint() != null)
		{
			if (wEmp.getDistributionPoint().getDepartment() != null)
			{
				dfDeliveryDate.setDepartmentID(wEmp.getDistributionPoint()
						.getDepartment().getID());
				// Stops are not checked when the distribution point has a department; without a
				// department the existing setting is left as it is.
				dfDeliveryDate.setCheckStops(false);
			}
			dfDeliveryDate.setDistributionPointID(wEmp
					.getDistributionPoint().getID());
		}
		panelRedisplayWearer.setWearerEmployment(wEmp);
		if (wEmp.getWearer() != null)
			txtRemark.setText(wEmp.getWearer().getRemark());
		// Item details stay disabled until an inventory line is chosen and mapObjectToItemDetails
		// enables them.
		enableItemDetails(false);
		((WInvPerWEmpTable) tablePanel).setDataArray(wEmp
				.getWearerInventories());
		// With exactly one inventory line the row is selected at once, so a wearer with a single
		// garment needs no click.
		if (tablePanel.getTableModel().getDataArray() != null
				&& tablePanel.getTableModel().getDataArray().size() == 1)
			tablePanel.getTable().setRowSelectionInterval(0, 0);
	}

	protected void mapScreenToObject(PersistentObject po)
	{
	}

	/**
	 * Loads the details of the selected inventory line. Full information is read from the garment
	 * manager and copied into the table row, then the product list, reason codes, start rent
	 * options, emblems, modifications and ID code panel are set up. It is synchronized so two line
	 * selections cannot interleave their writes to the shared fields.
	 */
	protected synchronized void mapObjectToItemDetails(Object obj)
			throws Exception
	{
		// A null line clears only the inherited item details through super.clearAll, so the header
		// and the table stay as they are.
		if (obj == null)
		{
			wearerInventory = null;
			super.clearAll();
			return;
		}
		cbCustomerRelated.setSelected(false);
		cbCustomerRelated.setEnabled(true);
		WearerInventory wInv = (WearerInventory) obj;
		// Sets productListPerCustomer (and processBusinessUnitID); the field can end up null, and
		// a null value disables the item details further down.
		determinePLPC(obj);
		WearerInventory wInvInfo = ((ProxyAppServer.getInstance())
				.getGarmentMgr()).getWearerInvInfoToIssue(wInv.getID());
		// A wearer that is not the pool dummy may only get personalized garments; otherwise a
		// warning is shown and the product list is cleared, which disables the details.
		if (!wearerEmployment.getWearer().isDummyForPool()
				&& !wInvInfo.isPersonalizedGarment())
		{
			JOptionPane.showMessageDialog(tablePanel, res
					.getString("msgWearerCannotGetPers"), res
					.getString("Warning1"), JOptionPane.WARNING_MESSAGE);
			productListPerCustomer = null;
		}
		wInv.setAllModifications(wInvInfo.getAllModifications());

		wInv.setChangesPerWeek(wInvInfo.getChangesPerWeek());

		wInv.setDateActive(wInvInfo.getDateActive());
		wInv.setDateInActive(wInvInfo.getDateInActive());
			
		wInv.setEmblemTemplate(wInvInfo.getEmblemTemplate());
		// When the row has a free of charge maximum, its counters switch to the free of charge
		// values. Example: maxFreeOfCharge 2, free of charge quantity 1, circ 5, max 6 gives circ
		// 1 and max 2, so the default quantity below becomes 1.
		boolean free = wInv.getMaxFreeOfCharge() > 0;
		wInv.setCircInventory(free ? wInvInfo.getFreeOfChargerQty() : wInvInfo
				.getCircInventory());
		wInv.setMaxInventory(free ? wInvInfo.getMaxFreeOfCharge() : wInvInfo
				.getMaxInventory());
		wInv.setFreeOfChargerQty(wInvInfo.getFreeOfChargerQty());
		wInv.setMaxFreeOfCharge(free ? wInvInfo.getMaxFreeOfCharge() : 0);
		wInv.setSwingSuitStatus(wInvInfo.getSwingSuitStatus());
		wearerInventory = wInv;
		// The will-be-sold display is refreshed for the reason code that is selected now, before
		// the list is rebuilt below.
		displayItemWillBeSold((ReasonCode) cmbReasonCode.getSelectedItem());
		tablePanel.getTable().repaint();
		DescriptionObject dObj = wInv.getProduct().getDescription(
				ABSSettings.getCurrentLanguage());
		txtProduct.setText(wInv.getProduct().getCode(), dObj == null ? null
				: dObj.getDescription());
		txtSizeDefinition.setText(wInv.getSizeDefinition().getCode());
		// The reason code list is rebuilt for a free of charge line or a normal one.
		cmbReasonCode.refreshForIssue(wInv.getMaxFreeOfCharge() > 0);
		// The reason code selection is kept only when issuing directly with a substitute; in every
		// other case the user must choose again.
		if (!direct || !substitute)
			cmbReasonCode.setSelectedItem(null);
		if (productListPerCustomer != null)
		{
			// Start rent options 2 and 3 are offered only for uniquely coded products and only
			// when the matching settings flags are set.
			cmbStartRent
					.setOptionVisible(
							2,
							productListPerCustomer.isCodeUniquely()
									&& isSTARTRENT2ATDELIVERY);
			cmbStartRent.setOptionVisible(3, productListPerCustomer
					.isCodeUniquely()
					&& isSTARTRENT3INUSE);
		}
		// If the default option is hidden and cannot be selected, the selection falls back to
		// option 1.
		cmbStartRent.setSelectedOption(defaultStartRent);
		if (cmbStartRent.getSelectedOption() != defaultStartRent)
			cmbStartRent.setSelectedOption(1);
		super.refreshRentDates();
		fillModifications();
		displayModifications();
		emblemTemplate = wInv.getEmblemTemplate();
		// The first three emblem lines of the template fill the three emblem rows, each with
		// quantity per garment and display text. Example: a template with two lines fills rows 0
		// and 1 and blanks row 2.
		ArrayList lines = emblemTemplate == null ? null
				: emblemTemplate.getAllEmblems();
		for (int i = 0; i < 3; i++)
			if (emblemTemplate == null || lines == null
					|| lines.size() <= i)
			{
				txtNoRequiredEmblems[i].setText(null);
				txtRequiredEmblems[i].setText(null);
			}
			else
			{
				EmblemTemplateLine etl = (EmblemTemplateLine) lines
						.get(i);
				if (etl == null)
				{
					txtNoRequiredEmblems[i].setText(null);
					txtRequiredEmblems[i].setText(null);
				}
				else
				{
					txtNoRequiredEmblems[i].setText(""
							+ etl.getQtyPerGarment());
					txtRequiredEmblems[i].setText(etl
							.getTextToDisplay(ABSSettings
									.getCurrentLanguage()));
				}
			}
		// Stock delivery selects delivery type 1, otherwise 2; doProcessAssign sends type 2 as a
		// boolean to the server.
		if (stockDelivery)
			btnGroupDeliveryType.setSelectedValue(1);
		else
			btnGroupDeliveryType.setSelectedValue(2);
		enableItemDetails(productListPerCustomer != null);
		emblemTemplate = wInv.getEmblemTemplate();
		if (wInv.getEmblemTemplate() != null)
		{
			emblemTemplateLines = wInv.getEmblemTemplate().getAllEmblems();
			// For embroidery templates, when embroidery is in use, every emblem line of type 2
			// gets the three lettering lines of the wearer employment before the lines go to the
			// emblems button.
			if (hasEMBROIDERY
					&& wInv.getEmblemTemplate().isEmbroidery())
			{
				Iterator i = emblemTemplateLines.iterator();
				while (i.hasNext())
				{
					EmblemTemplateLine etl = (EmblemTemplateLine) i.next();
					if (etl.getEmblemType() == 2)
					{
						etl.setEmbroideryLetteringLine1(wearerEmployment
								.getEmbroideryLetteringLine1());
						etl.setEmbroideryLetteringLine2(wearerEmployment
								.getEmbroideryLetteringLine2());
						etl.setEmbroideryLetteringLine3(wearerEmployment
								.getEmbroideryLetteringLine3());
					}
				}

			}
		}
		else
			emblemTemplateLines = null;
		btnShowEmblems.setEmblemTemplateLines(emblemTemplateLines);
		// Uniquely coded products use scan mode. Scan-only mode is limited to choice 2 of the
		// stock button group when not direct, and to direct issue when no generate configuration
		// is found.
		if (productListPerCustomer != null)
		{
			panelAssignIDCode.setScanModeOn(productListPerCustomer
					.isCodeUniquely());
			fillCustomerRelated();
			if (!direct)
				panelAssignIDCode
						.setScanModeOnly(productListPerCustomer
								.isCodeUniquely()
								&& btnGroupFromStock.getSelectedValue() == 2);
			else
				panelAssignIDCode
						.setScanModeOnly(productListPerCustomer
								.isCodeUniquely()
								&& !panelAssignIDCode.isGenConfigFound());
		}
		// Non-unique products are identified by quantity only, so the ID code field is disabled.
		if (productListPerCustomer != null
				&& !productListPerCustomer.isCodeUniquely())
			panelAssignIDCode.txtIDCode.setEnabled(false);
		// The default quantity is the room left on the line. Example: max 5, circ 3 gives 2.
		panelAssignIDCode.setDefaultQuantity(wearerInventory
				.getMaxInventory()
				- wearerInventory.getCircInventory());
		// The next sequence number of the line is read from the scan manager; doProcessAssign
		// refreshes it after each issue.
		txtSequence.setText(""
				+ ProxyAppServer.getInstance().getScanMgr()
						.getNextSequenceWI(wearerInventory.getID()));
		// Issue from stock: the scan/generate choice is fixed
		if (!direct
				&& (!btnGroupFromStock.isVisible() || btnGroupFromStock
						.isVisible()
						&& btnGroupFromStock.getSelectedValue() == 1))
		{
			// In this case a work order line, when one is current, overrides the default quantity
			// with what is still open. Example: 4 ordered, 1 filled gives 3.
			panelAssignIDCode.rbScanOrGenerate.getRBButton(1).setEnabled(false);
			panelAssignIDCode.rbScanOrGenerate.getRBButton(2).setEnabled(false);
			panelAssignIDCode.rbScanOrGenerate.setSelectedValue(2);
			if (crtWorkOrderLine != null)
				panelAssignIDCode.setDefaultQuantity(crtWorkOrderLine
						.getQuantityOrdered()
						- crtWorkOrderLine.getQuantityFilled());
		}
	}

	/**
	 * Non-unique products are forced to generate with the ID field disabled; unique products get
	 * both radio buttons enabled with scan selected.
	 */
	public void actionFromStock()
	{
		if (!isCodeUniquely())
		{
			panelAssignIDCode.rbScanOrGenerate.setSelectedValue(2);
			panelAssignIDCode.txtIDCode.setEnabled(false);
		}
		else
		{
			panelAssignIDCode.rbScanOrGenerate.getRBButton(1).setEnabled(true);
			panelAssignIDCode.rbScanOrGenerate.getRBButton(2).setEnabled(true);
			panelAssignIDCode.rbScanOrGenerate.setSelectedValue(1);
		}
	}

	/**
	 * Always returns null; the wearer employment of this screen is read by populateGrid instead.
	 */
	public PersistentObject load(long id) throws Exception
	{
		return null;
	}

	/**
	 * The first three slots of allModifications receive modifications 1 to 3 of the selected line,
	 * so wearerInventory must be set first.
	 */
	protected void fillModifications()
	{
		super.fillModifications();
		for (int i = 0; i < 3; i++)
			((Object[]) allModifications)[i] = wearerInventory
					.getModification((short) (i + 1));

	}

	/**
	 * With both a wearer and a date, the wearer employment is read for that date and shown.
	 * Otherwise the table is emptied and the given wearer, possibly null, is kept without a server
	 * read.
	 */
	private void populateGrid(WearerEmployment wEmp, Date deliveryDate)
			throws Exception
	{
		if (wEmp != null && deliveryDate != null)
		{
			wearerEmployment = ((ProxyAppServer.getInstance())
					.getGarmentMgr()).getWearerEmploymentToIssue(wEmp
					.getID(), ABSUtil
					.fromDateToLong(deliveryDate));
			mapObjectToScreen(wearerEmployment);
		}
		else
		{
			((WInvPerWEmpTable) tablePanel)
					.setDataArray(null);
			wearerEmployment = wEmp;
		}
	}

	/**
	 * After the inherited route and stop handling, the grid is read again for the new date,
	 * because the inventory to issue depends on the date.
	 */
	protected void fillRouteStopInfoForDate(Date newDate)
			throws Exception
	{
		super.fillRouteStopInfoForDate(newDate);
		populateGrid((WearerEmployment) srfWearerEmployment
				.getPersistentObject(), newDate);
	}

	/**
	 * Looks up the product list entry of the customer for the line's product, size and finishing
	 * method on the delivery date, then the process business unit and, for billing method 5, the
	 * replacement price.
	 */
	protected void determinePLPC(Object obj) throws Exception
	{
		if (obj == null)
			return;
		WearerInventory wInventory = (WearerInventory) obj;
		// If product, size or finishing method is missing, productListPerCustomer is left with its
		// previous value.
		if (wInventory.getProduct() == null
				|| wInventory.getSizeDefinition() == null
				|| wInventory.getFinishingMethod() == null)
			return;
		productListPerCustomer = ProxyAppServer.getInstance()
				.getScanMgr().getProductListPerCustomer(
						customer.getID(),
						wInventory.getProduct().getID(),
						wInventory.getSizeDefinition().getID(),
						wInventory.getFinishingMethod().getID(),
						ABSUtil.fromDateToLong(dfDeliveryDate
								.getSQLDate()));
		// A missing entry is only reported; the null value then disables the item details in
		// mapObjectToItemDetails.
		if (productListPerCustomer == null)
			JOptionPane.showMessageDialog(tablePanel, res
					.getString("Product_is_not_in"), res
					.getString("Warning1"), JOptionPane.WARNING_MESSAGE);
		else
		{
			processBusinessUnitID = ((ProxyAppServer.getInstance())
					.getCustomerMgr()).getProcessBUForProduct(customer.getID(),
					wInventory.getProduct().getID());
			// Without a process business unit for the product the entry is rejected, with the same
			// effect as a missing entry.
			if (processBusinessUnitID == -1L)
			{
				JOptionPane.showMessageDialog(tablePanel, res
						.getString("Product_group"), res
						.getString("Warning1"),
						JOptionPane.WARNING_MESSAGE);
				productListPerCustomer = null;
			}
			else
				cbCustomerRelated.setSelected(productListPerCustomer
						.isCustomerRelated());
		}
		// Billing method 5 (sent as issueAsLeaseItem in doProcessAssign) stores price type 3 as
		// the current price, and customer related is forced on and locked.
		if (productListPerCustomer != null
				&& productListPerCustomer.getBillingMethod() == 5)
		{
			GenericPrice genericPrice = (ProxyAppServer
					.getInstance().getContractMgr()).findPrice(3,
					productListPerCustomer, ABSUtil
							.fromDateToLong(dfDeliveryDate.getSQLDate()));
			productListPerCustomer.setCurrentPrice(3, genericPrice);
			cbCustomerRelated.setSelected(true);
			cbCustomerRelated.setEnabled(false);
		}
	}

	/**
	 * The alternative size search runs first, and the unfinished length search only when it fails.
	 * The second search can accept the item as a substitute even without a matching line.
	 */
	public boolean foundLine(UniqueItem ui)
	{
		return foundLineForAlternativeSize(ui) || foundLineForUnfinishedSize(ui);
	}

	/**
	 * Ranks each inventory line against the scanned item and selects the best. Type 1 means room
	 * left and the grade equals the required grade; 2 means room left with another grade; 3 and 4
	 * are the same for full lines. Product must match, and size must be equal or an alternative.
	 * Types 5 and 6 mark lines the item cannot be issued on.
	 */
	protected boolean foundLineForAlternativeSize(UniqueItem ui)
	{
		if (wearerEmployment.getWearerInventories() == null
				|| wearerEmployment.getWearerInventories().size() == 0)
			return false;

		// currIndex counts rows of the table model so the chosen row can be selected by model
		// index.
		int currIndex = 0;
		int foundIndex = -1;
		int currLineType = 0;
		int foundLineType = 0;
		WearerInventory wInv;
		WearerInventory foundInventory = null;
		String header;
		SizeDefinition alternativeSizeFound = null;
		ArrayList alternativeSizes = null;
		boolean foundNOTLeasePLPCForLeaseItem = false;
		boolean bSoldTwice = false;
		int option = 0;

		try
		{
			for (Iterator it = tablePanel.getTableModel().getDataArray()
					.iterator(); it.hasNext(); currIndex++)
			{
				wInv = (WearerInventory) it.next();
				// The alternative sizes of each line's product and size are read for every row,
				// since a match may use either the exact size or one of these.
				alternativeSizes = ((ProxyAppServer.getInstance())
						.getProductMgr()).getAllAlternativeSizesForProductSize(
						wInv.getSizeDefinition().getID(), wInv.getProduct()
								.getID());
				// requiredGrade is an inherited field, so the value of the last row examined
				// remains for doProcessAssign; the combo box grade is the fallback when no default
				// grade is defined.
				requiredGrade = 
					QualityGrade.determineDefaultGrade(customer, 
					(ReasonCode)cmbReasonCode.getSelectedItem(), 
					wearerEmployment.getWearerFunction(), wInv);
				if (requiredGrade == null)
					requiredGrade = (QualityGrade) cmbQualityGrade
						.getSelectedItem();
				alternativeSizeFound = null;
				for (Iterator itAlt = alternativeSizes.iterator(); itAlt
						.hasNext();)
				{
					SizeDefinition sd = (SizeDefinition) itAlt.next();
					if (sd.getID() == ui.getSizeDefinition().getID())
					{
						alternativeSizeFound = sd;
						break;
					}
				}

				// The order of these tests sets the preference: lines with room left come before
				// full lines, and at equal room, grade matches come first.
				currLineType = 0;
				if (wInv.getCircInventory() < wInv.getMaxInventory()
						&& wInv.getProduct().getID() == ui.getProduct().getID()
						&& requiredGrade != null
						&& ui.getUniqueItemFixedInfo().getQualityGrade() != null
						&& requiredGrade.getID() == ui.getUniqueItemFixedInfo()
								.getQualityGrade().getID())
				{
					if (alternativeSizeFound != null
							|| wInv.getSizeDefinition().getID() == ui
									.getSizeDefinition().getID())
						currLineType = 1;
				}
				else if (wInv.getCircInventory() < wInv.getMaxInventory()
						&& wInv.getProduct().getID() == ui.getProduct().getID())
				{
					if (alternativeSizeFound != null
							|| wInv.getSizeDefinition().getID() == ui
									.getSizeDefinition().getID())
						currLineType = 2;
				}
				else if (wInv.getCircInventory() >= wInv.getMaxInventory()
						&& wInv.getProduct().getID() == ui.getProduct().getID()
						&& requiredGrade != null
						&& requiredGrade.getID() == ui.getUniqueItemFixedInfo()
								.getQualityGrade().getID())
				{
					if (alternativeSizeFound != null
							|| wInv.getSizeDefinition().getID() == ui
									.getSizeDefinition().getID())
						currLineType = 3;
				}
				else if (wInv.getCircInventory() >= wInv.getMaxInventory()
						&& wInv.getProduct().getID() == ui.getProduct().getID())
				{
					if (alternativeSizeFound != null
							|| wInv.getSizeDefinition().getID() == ui
									.getSizeDefinition().getID())
						currLineType = 4;
				}

				// Only the first matching type 1 line returns at once. The others are also checked
				// against the product list: no entry drops the line, a lease item on a non-lease
				// billing method gives type 5, and an automatically sold or trigger 9 issue of a
				// customer owned item gives type 6.
				if (currLineType != 0)
					try
					{
						ProductListPerCustomer plpc = 
							(ProxyAppServer.getInstance()).getScanMgr()
										.getProductListPerCustomer(
											customer.getID(), 
											wInv.getProduct().getID(), 
											wInv.getSizeDefinition().getID(), 
											wInv.getFinishingMethod().getID(), 
											ABSUtil.fromDateToLong(dfDeliveryDate
												.getSQLDate()));
						if (plpc == null)
							currLineType = 0;
						else
							if (plpc.getBillingMethod() != 5
								&& ui.getLeaseWeeks() != null)
							{
								currLineType = 5;
								foundNOTLeasePLPCForLeaseItem = true;

							}
							else
							{
								ReasonCode reasonCode = (ReasonCode) cmbReasonCode
										.getSelectedItem();
								if ((plpc.isAutomaticSales() || 
									(reasonCode != null 
									&& reasonCode.getInventoryTrigger() == 9))
									&& ui.isCustomerOwned())
								{
									currLineType = 6;
									bSoldTwice = true;
								}
							}
					}
					catch (Exception ex)
					{
						ExceptionHandler.handleWithLogOnly(ex, "");
						currLineType = 0;
					}
				
				// Types 5 and 6 are never chosen; they only set the flags reported after the loop.
				if (currLineType != 0 && currLineType < 5)
				{
					// A type 1 line is taken at once, after confirming the alternative size when
					// there is one; declining leaves the selection unchanged and returns false.
					if (currLineType == 1)
					{
						if (alternativeSizeFound != null)
						{
							option = JOptionPane.showConfirmDialog(this, res
									.getString("msgAlternative1")
									+ " "
									+ alternativeSizeFound.getCode()
									+ ", "
									+ res.getString("msgAlternative2")
									+ " "
									+ wInv.getSizeDefinition().getCode()
									+ res.getString("KEY"), res
									.getString("Confirmation"),
									JOptionPane.YES_NO_OPTION);
							if (option != JOptionPane.YES_OPTION)
							{
								panelAssignIDCode
										.showNormalPanel();
								return false;
							}
						}
						tablePanel.setSelectedModelIndex(currIndex);
						return true;
					}					
					
					// The lowest type seen so far wins. Example: rows of type 3 then type 2 end
					// with the type 2 row.
					if (foundLineType == 0
							|| foundLineType > currLineType)
					{
						foundLineType = currLineType;
						foundIndex = currIndex;
						foundInventory = wInv;
					}
					else
					// Check the priority of the grade found
					if (requiredGrade != null
							&& ui.getUniqueItemFixedInfo()
									.getQualityGrade() != null &&
									(foundLineType == 2 || currLineType == 2))
					{
						// Only at equal or worse type, and when type 2 is involved, is the row
						// with the smaller grade priority distance to the item kept. Example: item
						// priority 2, found special grade priority 4 (distance 2), required
						// priority 3 (distance 1) means the current row wins. If the found row has
						// no special grade its distance is 0 and it is never replaced.
						int foundDiffGrade = 0;
						if (foundInventory.getSpecialGrade() != null)
							foundDiffGrade = foundInventory.getSpecialGrade()
								.getPriority()
								- ui.getUniqueItemFixedInfo()
								.getQualityGrade().getPriority();
						int currDiffGrade = 
							requiredGrade.getPriority()
							- ui.getUniqueItemFixedInfo()
								.getQualityGrade().getPriority();
						// Compare the absolute values of the grade differences
						if (foundDiffGrade < 0)
							foundDiffGrade = -foundDiffGrade;
						if (currDiffGrade < 0)
							currDiffGrade = -currDiffGrade;
						if (currDiffGrade < foundDiffGrade)
						{
							foundLineType = currLineType;
							foundIndex = currIndex;
							foundInventory = wInv;
						}
						else
						if (currDiffGrade == foundDiffGrade 
							&& foundInventory.getSpecialGrade() != null
							&& foundInventory.getSpecialGrade().getPriority() < 
							requiredGrade.getPriority())
						{
							foundLineType = currLineType;
							foundIndex = currIndex;
							foundInventory = wInv;							
						}
					}
				}
			}

			// The alternative size of the chosen row is looked up again, because the variable
			// still holds the value of the last row examined.
			if (foundIndex != -1)
			{
				alternativeSizes = ((ProxyAppServer.getInstance())
						.getProductMgr()).getAllAlternativeSizesForProductSize(
						foundInventory.getSizeDefinition().getID(),
						foundInventory.getProduct().getID());
				alternativeSizeFound = null;
				for (Iterator itAlt = alternativeSizes.iterator(); itAlt
						.hasNext();)
				{
					SizeDefinition sd = (SizeDefinition) itAlt.next();
					if (sd.getID() == ui.getSizeDefinition().getID())
					{
						alternativeSizeFound = sd;
						break;
					}
				}
				if (alternativeSizeFound != null)
				{
					option = JOptionPane.showConfirmDialog(this, res
							.getString("msgAlternative1")
							+ " "
							+ alternativeSizeFound.getCode()
							+ ", "
							+ res.getString("msgAlternative2")
							+ foundInventory.getSizeDefinition()
									.getCode()
							+ res.getString("KEY"), res
							.getString("Confirmation"),
							JOptionPane.YES_NO_OPTION);
					if (option != JOptionPane.YES_OPTION)
					{
						panelAssignIDCode.showNormalPanel();
						return false;
					}
				}
				// Types 2 and 4 carry a grade other than the required one, so the user confirms
				// the item's grade before the row is selected.
				if (foundLineType == 2 || foundLineType == 4)
				{
					header = res.getString("Grade_of_Item_is") + " "
						+ (ui.getUniqueItemFixedInfo().getQualityGrade() == null ? ""
								: ui.getUniqueItemFixedInfo().getQualityGrade().getCode())
						+ res.getString("KEY");
					option = JOptionPane
							.showConfirmDialog(this, header, res
									.getString("Confirmation"),
									JOptionPane.YES_NO_OPTION);
					if (option != JOptionPane.YES_OPTION)
					{
						panelAssignIDCode.showNormalPanel();
						return false;
					}
				}
				tablePanel.setSelectedModelIndex(foundIndex);
				return true;
			}
			else
			if (foundNOTLeasePLPCForLeaseItem)
			{
				// No usable line, and at least one line was dropped because a lease item would go
				// on a non-lease billing method.
				panelAssignIDCode
						.showErrorPanel();
				JOptionPane.showMessageDialog(this,
								res.getString("msgGarment_NOT_Accepted") + "\n" +
								res.getString("msg_nGarment_is_related3"),
								res.getString("msgError2"), 
								JOptionPane.ERROR_MESSAGE);
				
				panelAssignIDCode.showNormalPanel();
				return false;
			}
			
			else if (bSoldTwice && !direct)
			{
					// Selling twice is not allowed
					if (allowCOGSales == 0)
					{
						panelAssignIDCode.showErrorPanel();						
						JOptionPane.showMessageDialog(this,
										res.getString("msgErrSoldTwice"),
										res.getString("msgError2"), 
										JOptionPane.ERROR_MESSAGE);
						
						panelAssignIDCode.showNormalPanel();
						return false;
					}
					else if (allowCOGSales == 1)
					{
						// Allow selling with confirmation
						panelAssignIDCode.showErrorPanel();						
						
						if (JOptionPane.NO_OPTION == 
							JOptionPane.showConfirmDialog(this,
										res.getString("msgCOGSoldTwice"),
										res.getString("msgQuestion"), 
										JOptionPane.YES_NO_OPTION))
						{
							panelAssignIDCode.showNormalPanel();						
							return false;
						}
						panelAssignIDCode.showNormalPanel();						

						return true;
					}
					else if (allowCOGSales == 2)
					{
						// Allow selling without confirmation
						return true;
					}
			}
		}
		catch (Exception e)
		{
			// Any exception is only logged, and the method returns false as if no line matched.
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		panelAssignIDCode.showNormalPanel();

		return false;
	}

	/**
	 * Same ranking as foundLineForAlternativeSize, but a scanned unfinished length size matches a
	 * line whose size has that unfinished size, and no product list check is made. A non-type-1
	 * match marks the item as a substitute; with no match the item may still be accepted as a free
	 * substitute.
	 */
	protected boolean foundLineForUnfinishedSize(UniqueItem ui)
	{
		if (wearerEmployment.getWearerInventories() == null
				|| wearerEmployment.getWearerInventories().size() == 0)
			return false;
		// The substitute flag is reset first, so a previous scan cannot leave it set.
		substitute = false;
		int currIndex = 0;
		int foundIndex = -1;
		int currLineType = 0;
		int foundLineType = 0;

		WearerInventory wInv;
		WearerInventory foundInventory = null;
		int option;
		String header;
		for (Iterator it = tablePanel.getTableModel().getDataArray().iterator(); it
				.hasNext(); currIndex++)
		{
			wInv = (WearerInventory) it.next();
			requiredGrade = 
				QualityGrade.determineDefaultGrade(customer, 
				(ReasonCode)cmbReasonCode.getSelectedItem(), 
				wearerEmployment.getWearerFunction(), wInv);
			currLineType = 0;
			if (wInv.getCircInventory() < wInv.getMaxInventory()
					&& wInv.getProduct().getID() == ui.getProduct().getID()
					&& requiredGrade != null
					&& ui.getUniqueItemFixedInfo().getQualityGrade() != null
					&& requiredGrade.getID() == ui.getUniqueItemFixedInfo()
							.getQualityGrade().getID())
			{
				// An unfinished length item matches through the line's unfinished size definition;
				// any other size must have the same ID.
				if (ui.getSizeDefinition().isUnfinishedLength())
				{
					if (wInv.getSizeDefinition()
							.getUnfinishedSizeDefinition() != null
							&& ui.getSizeDefinition().equals(
									wInv.getSizeDefinition()
											.getUnfinishedSizeDefinition()))
						currLineType = 1;
				}
				else if (wInv.getSizeDefinition().getID() == ui
						.getSizeDefinition().getID())
					currLineType = 1;
			}
			else if (wInv.getCircInventory() < wInv.getMaxInventory()
					&& wInv.getProduct().getID() == ui.getProduct().getID())
			{
				if (ui.getSizeDefinition().isUnfinishedLength())
				{
					if (wInv.getSizeDefinition()
							.getUnfinishedSizeDefinition() != null
							&& ui.getSizeDefinition().equals(
									wInv.getSizeDefinition()
											.getUnfinishedSizeDefinition()))
						currLineType = 2;
				}
				else if (wInv.getSizeDefinition().getID() == ui
						.getSizeDefinition().getID())
					currLineType = 2;
			}
			else if (wInv.getCircInventory() >= wInv.getMaxInventory()
					&& wInv.getProduct().getID() == ui.getProduct().getID()
					&& requiredGrade != null
					&& requiredGrade.getID() == ui.getUniqueItemFixedInfo()
							.getQualityGrade().getID())
			{
				if (ui.getSizeDefinition().isUnfinishedLength())
				{
					if (wInv.getSizeDefinition()
							.getUnfinishedSizeDefinition() != null
							&& ui.getSizeDefinition().equals(
									wInv.getSizeDefinition()
											.getUnfinishedSizeDefinition()))
						currLineType = 3;
				}
				else if (wInv.getSizeDefinition().getID() == ui
						.getSizeDefinition().getID())
					currLineType = 3;
			}
			else if (wInv.getCircInventory() >= wInv.getMaxInventory()
					&& wInv.getProduct().getID() == ui.getProduct().getID())
			{
				if (ui.getSizeDefinition().isUnfinishedLength())
				{
					if (wInv.getSizeDefinition()
							.getUnfinishedSizeDefinition() != null
							&& ui.getSizeDefinition().equals(
									wInv.getSizeDefinition()
											.getUnfinishedSizeDefinition()))
						currLineType = 4;
				}
				else if (wInv.getSizeDefinition().getID() == ui
						.getSizeDefinition().getID())
					currLineType = 4;
			}
			// At type 1 the line is selected directly, after the user confirms the finished length
			// when the item is unfinished; substitute stays false.
			if (currLineType != 0 && currLineType < 5)
			{
				if (currLineType == 1)
				{
					if (ui.getSizeDefinition().isUnfinishedLength())
					{
						option = JOptionPane
								.showConfirmDialog(this, 
								res.getString("Unfinished_length")
								+ " "
								+ wInv.getSizeDefinition().getLength()
								+ res.getString("KEY"), 
								res.getString("Confirmation"),
								JOptionPane.YES_NO_OPTION);
						if (option != JOptionPane.YES_OPTION)
						{
							panelAssignIDCode
									.showNormalPanel();
							return false;
						}
					}
					tablePanel.setSelectedModelIndex(currIndex);
					return true;
				}
				if (foundLineType == 0 || foundLineType > currLineType)
				{
					foundLineType = currLineType;
					foundIndex = currIndex;
					foundInventory = wInv;
				}
				else
				// Check the priority of the grade found
				if (requiredGrade != null && ui.getUniqueItemFixedInfo()
							.getQualityGrade() != null &&
							(foundLineType == 2 || currLineType == 2))
				{
					int foundDiffGrade = 0;
					if (foundInventory.getSpecialGrade() != null)
						foundDiffGrade = foundInventory.getSpecialGrade()
							.getPriority()
							- ui.getUniqueItemFixedInfo()
							.getQualityGrade().getPriority();
					int currDiffGrade = 
						requiredGrade.getPriority()
						- ui.getUniqueItemFixedInfo()
							.getQualityGrade().getPriority();
					// Compare the absolute values of the grade differences
					if (foundDiffGrade < 0)
						foundDiffGrade = -foundDiffGrade;
					if (currDiffGrade < 0)
						currDiffGrade = -currDiffGrade;
					if (currDiffGrade < foundDiffGrade)
					{
						foundLineType = currLineType;
						foundIndex = currIndex;
						foundInventory = wInv;
					}
					else
					if (currDiffGrade == foundDiffGrade 
						&& foundInventory.getSpecialGrade() != null
						&& foundInventory.getSpecialGrade().getPriority() < 
						requiredGrade.getPriority())
					{
						foundLineType = currLineType;
						foundIndex = currIndex;
						foundInventory = wInv;							
					}				
				}
			}
		}

		// The finished length of the chosen line is confirmed, followed by the grade for types 2
		// and 4.
		if (foundIndex != -1)
		{
			if (ui.getSizeDefinition().isUnfinishedLength())
			{
				option = JOptionPane.showConfirmDialog(this, res
						.getString("Unfinished_length")
						+ " "
						+ foundInventory.getSizeDefinition().getLength()
						+ res.getString("KEY"), res
						.getString("Confirmation"),
						JOptionPane.YES_NO_OPTION);
				if (option != JOptionPane.YES_OPTION)
				{
					panelAssignIDCode.showNormalPanel();
					return false;
				}
			}
			if (foundLineType == 2 || foundLineType == 4)
			{
				header = res.getString("Grade_of_Item_is") + " "
						+ (ui.getUniqueItemFixedInfo().getQualityGrade() == null ? ""
								: ui.getUniqueItemFixedInfo().getQualityGrade().getCode())
						+ res.getString("KEY");
				option = JOptionPane
						.showConfirmDialog(this, header, res
								.getString("Confirmation"),
								JOptionPane.YES_NO_OPTION);
				if (option != JOptionPane.YES_OPTION)
				{
					panelAssignIDCode.showNormalPanel();
					return false;
				}
			}
			// the line takes the item as a substitute: of its product, size and grade
			substituteProduct = new SubstituteProduct();
			substituteProduct.setProduct(ui.getProduct());
			substituteSize = new SubstituteSize();
			substituteSize.setSize(ui.getSizeDefinition());
			substituteSize.setQualityGrade(ui.getUniqueItemFixedInfo()
					.getQualityGrade());
			substitute = true;
			tablePanel.setSelectedModelIndex(foundIndex);
			return true;
		}
		// Without a line the item is refused when substitutes are not allowed, or when neither
		// direct issue nor the substitute button allows it.
		if (!allowSubstitute || !(direct || btnSubstitute.isEnabled()))
		{
			panelAssignIDCode.showErrorPanel();
			JOptionPane
					.showMessageDialog(this, 
							res.getString("Garment_NOT_Accepted")
									+ " "
									+ ui.getProduct().getCode()
									+ " "
									+ (ui
											.getProduct()
											.getDescription(ABSSettings
													.getCurrentLanguage()) == null ? ""
											: ui
													.getProduct()
													.getDescription(
															ABSSettings
																	.getCurrentLanguage()).getDescription())
									+ " " + res.getString("msgSize") + " "
									+ ui.getSizeDefinition().getCode()
									+ ".\n"
									+ res.getString("msgScanCancelled"),
									res.getString("Error"),
							JOptionPane.ERROR_MESSAGE);
			panelAssignIDCode.showNormalPanel();
			return false;
		}
		// Accepted as a substitute without selecting a row, so the line selected before the scan
		// receives the item.
		substituteProduct = new SubstituteProduct();
		substituteProduct.setProduct(ui.getProduct());
		substituteSize = new SubstituteSize();
		substituteSize.setSize(ui.getSizeDefinition());
		substituteSize.setQualityGrade(ui.getUniqueItemFixedInfo()
				.getQualityGrade());
		substitute = true;
		return true;
	}

	/**
	 * The emblem template decides whether name labels print by default; without a template they
	 * do.
	 */
	protected boolean getSelectDefaultNameLabelPrinting()
	{
		if (wearerInventory.getEmblemTemplate() != null)
			return wearerInventory.getEmblemTemplate().isPrintNameLabel();
		return true;
	}

	/**
	 * Issues the scanned or typed garments on the selected line. After the inherited checks, it
	 * resolves substitutes, checks emblem stock, collects stock reservations, confirms
	 * modifications, the free of charge date, the label layouts and emblems, then calls the scan
	 * manager and updates the line counters. A WearerGarmentsBudgetException returns false after
	 * showing the needed and available budget.
	 */
	protected boolean doProcessAssign()
	{
		try
		{
			if (!super.doProcessAssign())
			{
				return false;
			}
			if (!checkNotNullFields())
				return false;
			ArrayList uiEmblemLines = null;
			boolean updateUniqueItemProductSize = false;
			boolean issueDirectSubstituteAsFromStock = false;
			if (substitute)
			{
				if (dlgIssueSubstitute != null)
					dlgIssueSubstitute.dispose();
				// sameProductSize is true only when a scanned item exists and the substitute
				// product and size equal those of the line.
				boolean sameProductSize = ui != null 
					&& substituteProduct != null 
					&& substituteSize != null
					&& substituteProduct.getProduct()
						.equals(wearerInventory.getProduct())
					&& substituteSize.getSize().equals(wearerInventory.getSizeDefinition());
				// When product and size are the same, the change button needs a scanned item;
				// otherwise allowChangeIssueSubtitute 0 requires one too, and any other value
				// always enables it.
				boolean enableChangeBtn = sameProductSize ? ui != null
					: (allowChangeIssueSubtitute == 0 ? ui != null : true);
				ReasonCode reasonCode = (ReasonCode) cmbReasonCode.getSelectedItem();
				// Offering a real substitute is ruled out for automatic sales, reason trigger 9
				// and wearers with a garment dispenser.
				boolean enableSustitute = productListPerCustomer == null 
						? false 
						: !productListPerCustomer.isAutomaticSales()
								&& reasonCode.getInventoryTrigger() != 9
								&& wearerEmployment.getGarmentDispenser()==null;
				// The grade of the scanned item takes precedence over the substitute's grade when
				// both exist.
				QualityGrade scannedGrade = substituteSize.getQualityGrade(); 
				if (ui != null && ui.getUniqueItemFixedInfo() != null)
					scannedGrade = ui.getUniqueItemFixedInfo().getQualityGrade(); 
				QualityGrade requestedGrade = 
					(QualityGrade)cmbQualityGrade.getSelectedItem();
				boolean sameProductSizeGrade = sameProductSize
					&& scannedGrade.getID() == requestedGrade.getID();
				// A product conversion failure is logged and leaves pcs null, so the flow
				// continues with the decision dialog.
				ProductConversionSize pcs = null;
				try
				{
					long prod_id= wearerInventory.getProduct().getID();
					pcs = ProxyAppServer.getInstance().getProductMgr().getProductConversionForIssue(customer.getID(), 
							prod_id, wearerInventory.getID(), 
							wearerInventory.getSizeDefinition().getID(), 
							0, false);
				}catch (Exception e)
				{
					ExceptionHandler.addToLog("JWIIssueGarments.doProcessAssign() direct = " + direct+
							", substitute=" + substitute + "ui=" + ui+ 
								". Error when retrieving productConversion: " + e.getMessage());
				}
				// A product conversion with a destination size replaces the substitute product and
				// size without asking; in a direct issue the item then goes the from-stock way.
				if (pcs != null
					&& pcs.getProductConversion() != null 
					&& pcs.getDestinationSizeDefinition() != null)
				{
					substituteProduct.setProduct(pcs.getProductConversion().getDestinationProduct());
					substituteSize.setSize(pcs.getDestinationSizeDefinition());
					setSubstituteProductSize(substituteProduct, substituteSize);
					if (direct)
						issueDirectSubstituteAsFromStock = true;
				}
				else if (!sameProductSizeGrade)
				{
					// Answer 1 issues as a substitute, answer 2 issues the item on the line and
					// updates its product and size, and answers 3 and 0 cancel the issue.
					dlgIssueSubstitute = new IssueSubstituteDecisionDlg(getParentFrame(), allowSubstitute,
						substituteProduct.getProduct(),
						substituteSize.getSize(),
						wearerInventory.getProduct(),
						wearerInventory.getSizeDefinition(),
						substituteSize.getQualityGrade(),
						(QualityGrade)cmbQualityGrade.getSelectedItem(),
						enableChangeBtn, sameProductSize, enableSustitute);
					int answer = dlgIssueSubstitute.getAnswer();
					if (answer == 1)
					{
						Flag flag = null;
						try
						{
							// Substituting needs automatic flag 12; if it cannot be read or is
							// missing, the user is told and the issue stops.
							flag = ProxyAppServer.getInstance().getScanMgr()
									.getAutoFlag(12);
						}
						catch (Exception e)
						{
							ExceptionHandler.handle(e);
						}
						if (flag == null)
						{
							JOptionPane.showMessageDialog(this, res
									.getString("msgAutoFlagSubstitute"));
							clearSubstituteProductSize();
							return false;
						}

						substitute = true;
						try
						{
							// The substitute product is reloaded with full product information; a
							// failure is reported and the loaded product is kept.
							substituteProduct
									.setProduct((Product) (ProxyAppServer
											.getInstance())
											.getProductMgr()
											.getProductInfo(
													substituteProduct
															.getProduct()
															.getID()));
						}
						catch (Exception e)
						{
							ExceptionHandler.handle(e);
						}
						if (direct)
							issueDirectSubstituteAsFromStock = true;
					}
					else if (answer == 2)
					{
						clearSubstituteProductSize();
						updateUniqueItemProductSize = true;
						if (direct)
							issueDirectSubstituteAsFromStock = true;
					}
					else if (answer == 3
							|| answer == 0)
					{
						clearSubstituteProductSize();
						return false;
					}
				}
				else
				{
					// Same product, size and grade as the line: the substitute data is cleared and
					// no dialog is shown.
					clearSubstituteProductSize();
					if (direct)
						issueDirectSubstituteAsFromStock = true;					
				}
			}
			else if (emblemTemplateLines != null
					&& emblemTemplateLines.size() > 0)
			{
				// A quantity of 0 means a single scanned item, so the emblem stock is checked for
				// one garment.
				int qty = panelAssignIDCode.getQuantity();
				if (qty == 0)
					qty = 1;
				uiEmblemLines = (ProxyAppServer
						.getInstance().getScanMgr())
						.getUniqueIemEmblemsToAttachET(emblemTemplate.getID(),
													ui != null? ui.getID() : -1,
													false);
				if (!EmblemAttachDlg.checkAvailableStockEmblems(this,
						qty, uiEmblemLines))
					return false;
			}
			ArrayList stockReservations = null;
			// Issuing from stock (choice 1, not direct) of a product that records passive stock
			// needs reservations per grade; a quantity of 0 counts as 1. Cancelling the dialog
			// stops the issue.
			if ((!direct && btnGroupFromStock.getSelectedValue() == 1) 
				&& (substituteProduct==null) 
				&& wearerInventory.getProduct()
					.isRecordPassiveStock())
			{
				QualityGrade grade = (QualityGrade) cmbQualityGrade
						.getSelectedItem();
				ReasonCode reasonCode = (ReasonCode) cmbReasonCode
						.getSelectedItem();
				if (nuForm != null)
				{
					nuForm.dispose();
					nuForm = null;
				}
				nuForm = new StockReservationPerGradeNUForm(getParentFrame());
				nuForm.setOpenComportsOnCurrentForm(false);
				nuForm
						.show(
								wearerInventory.getProduct(),
								wearerInventory.getSizeDefinition(),
								panelAssignIDCode.getQuantity() == 0 ? 1
										: panelAssignIDCode.getQuantity(),
								customer, 
								productListPerCustomer.isCustomerRelated(), 
								grade,
								false,
								null,
								null,
								reasonCode.getInventoryTrigger() != 9
										&& productListPerCustomer != null
										&& !productListPerCustomer.isAutomaticSales());
				// The dialog is told not to open the COM ports itself, so they are reopened here
				// after it closes.
				MainFrame
				.getInstance()
				.openComportsOnCurrentForm();
				if (nuForm.isCancel())
					return false;
				stockReservations = nuForm.getStockReservations();
			}
			// The same reservation step for a substitute, using its product, size and grade and no
			// customer; it replaces any reservations from the previous step.
			if (((!direct && btnGroupFromStock.getSelectedValue() == 1
					&& substituteProduct != null)
				||(direct && panelAssignIDCode.isGenerateSelected()
					&& substituteProduct != null)) 
				&& substituteProduct.getProduct().isRecordPassiveStock())
			{
				QualityGrade grade = substituteSize.getQualityGrade();
				if (nuForm != null)
				{
					nuForm.dispose();
					nuForm = null;
				}
				nuForm = new StockReservationPerGradeNUForm(MainFrame.getInstance());
				nuForm.setOpenComportsOnCurrentForm(false);
				nuForm
						.show(
								substituteProduct.getProduct(),
								substituteSize.getSize(),
								panelAssignIDCode.getQuantity() == 0 ? 1
										: panelAssignIDCode.getQuantity(),
								null, 
								false, 
								grade,
								false,
								null,
								null,
								true);
				MainFrame
				.getInstance()
				.openComportsOnCurrentForm();
				if (nuForm.isCancel())
					return false;
				stockReservations = nuForm.getStockReservations();
			}
			ArrayList confirmModifications = new ArrayList();
			ArrayList uiFlagMissingModifications = new ArrayList();
			// Flags already on the scanned item are passed on, and the dialog below may add
			// missing modification flags to them.
			if (ui!= null && ui.getAllUniqueItemFlags()!=null)
				uiFlagMissingModifications = ui.getAllUniqueItemFlags();
			if (!substitute
					&& (oneModificationExist()
						|| ui != null && ui.getAllUniqueItemModifications() != null
							&& ui.getAllUniqueItemModifications().size() != 0))
			{
				if (ui != null && ui.getAllUniqueItemModifications() != null)
				{
					confirmModifications = ui.getAllUniqueItemModifications();
				}
				ConfirmModificationsDlg dlg = new ConfirmModificationsDlg(
						getParentFrame(),
						wearerInventory.getProduct().getID(),
						allModifications,
						confirmModifications);
				// If the modification dialog is not confirmed, the method returns true without
				// issuing anything.
				if (!dlg.isOk())
					return true;
				if (dlg.getUIFlagMissingModifications()!=null 
						&& dlg.getUIFlagMissingModifications().size()>0)
					uiFlagMissingModifications.addAll(dlg.getUIFlagMissingModifications());
			}
			boolean freeOfChargeFlagPut = false;
			// Defaults to today; a free of charge issue lets the user pick another start date for
			// the flag.
			Date flagStartDate = new java.sql.Date(System.currentTimeMillis());
			ReasonCode reasonCode = (ReasonCode) cmbReasonCode
					.getSelectedItem();
			// Reason trigger 5 marks a free of charge issue and trigger 9 a sale; both booleans go
			// to the server unchanged.
			boolean itemFreeOfCharge = reasonCode != null
					&& reasonCode.getInventoryTrigger() == 5;
			boolean itemWillBeSold = reasonCode != null
					&& reasonCode.getInventoryTrigger() == 9 && productListPerCustomer != null
					|| productListPerCustomer.isAutomaticSales();
			if (itemFreeOfCharge)
			{
				// Automatic flag 5 is read; only when it has a flag does the date dialog appear
				// and freeOfChargeFlagPut become true.
				AutomaticFlag autoFlag = (ProxyAppServer
						.getInstance().getScanMgr())
						.getAutomaticFlag(5L);
				if (autoFlag.getFlag() != null)
				{
					DescriptionObject dObj = autoFlag
							.getFlag()
							.getDescription(
									ABSSettings.getCurrentLanguage());
					IssueFreeOfChargeDlg dlg = new IssueFreeOfChargeDlg(
							getParentFrame(), dfDeliveryDate.getSQLDate(), 
							dObj == null ? null : dObj.getDescription());
					flagStartDate = dlg.getSelectedDate();
					freeOfChargeFlagPut = true;
				}
			}
			String IDCode = panelAssignIDCode.getIDCode();
			// A temporary ID code gets replaced when not issuing directly
			if (ui != null 
					&& ui.getUniqueItemFixedInfo().isTemporaryID() 
					&& !direct)
			{
				try
				{
					// A temporary ID is replaced through the ChangeIDCode dialog, with the COM
					// ports closed while it is open and reopened in finally even on failure; the
					// new primary ID is then used as the ID code.
					ui.setWearerEmployment(wearerEmployment);
					panelAssignIDCode.closeCOMPorts();
					if (changeIDCodeform != null)
						changeIDCodeform.dispose();
					changeIDCodeform = new ChangeIDCode(getParentFrame(), this,
							(ProxyAppServer.getInstance()
									.getConfigurationMgrHelper())
									.getAllUniqueIdConfigurations(ABSSettings
											.getCurrentBusinessUnit().getID(),
											1), ui,
							null, false);
					IDCode = ui.getPrimaryID();
				}
				catch (Exception e)
				{
					ExceptionHandler.handleWithDialog(e, e.getMessage());
				}finally{
					try
					{
						panelAssignIDCode.openCOMPorts();
					} catch (Exception e)
					{
						ExceptionHandler.handleWithDialog(e, e.getMessage());
					}
				}
			}
			// Label layouts are chosen once per newly selected line when the printer is defined
			// per workstation. Layouts of the wearer function take precedence over those of the
			// customer, are reloaded by ID, and are then confirmed by the user.
			if (isPrinterDefinedPerWorkStation && newLineSelected)
			{
				newLineSelected = false;
				codeLabelLayout = null;
				nameLabelLayout = null;
				isWearerChanged = false;
				boolean selectDefaultNameLabelPrinting = 
					getSelectDefaultNameLabelPrinting();
				if (wearerEmployment.getWearerFunction() != null
					)
				{
					if (codeLabelLayout == null)
						codeLabelLayout = wearerEmployment.getWearerFunction().
								getCodeLabelLayout();
					if (nameLabelLayout == null)
						nameLabelLayout = wearerEmployment.getWearerFunction().
								getNameLabelLayout();
				}
				if (codeLabelLayout == null)
					codeLabelLayout = customer.getCodeLabelLayout();
				if (nameLabelLayout == null)
					nameLabelLayout = customer.getNameLabelLayout();
				if (codeLabelLayout != null)
					codeLabelLayout = 
						(LabelLayout) ProxyAppServer.getInstance().
						getGarmentMgr().genericLoad(codeLabelLayout.getID(),
								LabelLayout.class);
				if (nameLabelLayout != null)
					nameLabelLayout = 
						(LabelLayout) ProxyAppServer.getInstance().
						getGarmentMgr().genericLoad(nameLabelLayout.getID(),
								LabelLayout.class);
				ConfirmPrintLabelsDialog confirmPrintLabels = 
					new ConfirmPrintLabelsDialog(getParentFrame(), 
					codeLabelLayout, nameLabelLayout, true, selectDefaultNameLabelPrinting,
					true, true);
				codeLabelLayout =confirmPrintLabels.getSelectedCodeLabelLayout();
				nameLabelLayout = confirmPrintLabels.getSelectedNameLabelLayout();
			}
			
			ArrayList confirmEmblems = new ArrayList();
			
			boolean putMissingFlag = false;
			Date missingFlagDate = null;
			String missingFlagRemark = null;
			//check for emblems to be detached
			if (ui != null && ((ProxyAppServer.getInstance()).getScanMgr())
			.shouldDetachEmblems(ui.getID(), emblemTemplate == null? -1 : emblemTemplate.getID(), -1))
			{
				// If the scan manager reports emblems to detach from the item, the user must agree
				// and complete the detach dialog, or the issue stops.
				int option = JOptionPane.showConfirmDialog(this, res
						.getString("msgRemoveEmblems"),
						res.getString("msgQuestion"),
						JOptionPane.YES_NO_OPTION);
				if (option != JOptionPane.YES_OPTION)
					return false;
				DetachEmblemDialog detachDlg = new DetachEmblemDialog(getParentFrame(), absPresentationObject, ui, emblemTemplate, 
						1, 5);
				if (!detachDlg.isOkPressed())
					return false;					
			}

			if (!substitute && emblemTemplateLines != null
					&& emblemTemplateLines.size() > 0)
			{
				boolean showPutMissingFlag = false;
				// A missing emblem flag is offered for unique items that do not already have
				// automatic flag 11, and for non-unique items unless a free of charge flag is
				// being put.
				if (autoFlagMissingEmblemDefined)
				{
					if (productListPerCustomer.isCodeUniquely())
						if (ui == null)
							showPutMissingFlag = true;
						else
							showPutMissingFlag = 
								!(ProxyAppServer.getInstance().
									getScanMgr().hasAutoFlagDefined(ui.getID(),
										11));
					else
						showPutMissingFlag = !freeOfChargeFlagPut;
				}
				int qty = panelAssignIDCode.getQuantity();
				if (qty == 0)
					qty = 1;				
				// Action code for the emblem dialog: unique direct 1, unique from stock 3,
				// non-unique direct 2, non-unique from stock 4.
				int action = 1;
				if (productListPerCustomer.isCodeUniquely())
				{
					if (direct)
						action = 1;
					else
						action = 3;
				}
				else if (direct)
					action = 2;
				else
					action = 4;
				// uiEmblemLines is only loaded in the non-substitute branch above, so the attach
				// dialog appears only when emblem stock was checked.
				if (uiEmblemLines!=null)
				{
					EmblemAttachDlg dlg = new EmblemAttachDlg(getParentFrame(), 
							uiEmblemLines, qty, showPutMissingFlag, action,
							null, productListPerCustomer.isCodeUniquely() 
							&& panelAssignIDCode.isGenerateSelected());
					if (!dlg.isOkPressed())
						return false;
					confirmEmblems = dlg.getUIEmblems();
					putMissingFlag = dlg.isPutMissingFlag();
					missingFlagDate = dlg.getDate();
					missingFlagRemark = dlg.getRemark();
				}
			}
			
			if (requiredGrade == null)
				requiredGrade = (QualityGrade) cmbQualityGrade
					.getSelectedItem();
			boolean issueAsLeaseItem = productListPerCustomer
					.getBillingMethod() == 5;
			// The replacement price is price type 3 of the product list; a substitute uses its own
			// product list instead, and 0 when that has none.
			double replacementPrice = 0.0D;
			if (productListPerCustomer != null)
			{
				GenericPrice genericPrice = productListPerCustomer
						.getCurrentPrice(3);
				if (genericPrice != null)
					replacementPrice = genericPrice.getPrice();
			}
			if (substitute)
			{
				ProductListPerCustomer plpc = determinePLPCForSubstitute();
				replacementPrice = 0.0D;
				if (plpc != null)
				{
					GenericPrice genericPrice = plpc.getCurrentPrice(3);
					if (genericPrice != null)
						replacementPrice = genericPrice.getPrice();
				}
			}
			// For a direct issue of a scanned item with end rent method 1, the rent end moves back
			// by the days the item was in circulation at its previous issue. Example: 10 days
			// moves the end date 10 days earlier.
			Date endDate = dfEndDateRent.getSQLDate();
			if (direct
					&& ui != null
					&& productListPerCustomer.getEndRentDateMethod() == 1)
				endDate = ABSUtil.getDatePlusDays(endDate, -ui
						.getUniqueItemFixedInfo().getDaysInCircPrevIssue());
			if (direct && !issueDirectSubstituteAsFromStock) // Direct Issue
			{
				// Any stock choice other than 2 goes through the loop below, which can issue once
				// per unit when secondary IDs (chips) are attached now.
				if (btnGroupFromStock.getSelectedValue() != 2)
				{
					int quantity = panelAssignIDCode.getQuantity();
					boolean isIDCodeScanned = false;
					if (quantity == 0) // case when IDCode is scanned (not typed 0)
					{
						quantity = 1;
						isIDCodeScanned = true;
					}
					ArrayList printQueues = null;
					// Without chips the loop breaks after the first call. Example: quantity 3 with
					// chips now gives three calls of quantity 1, each generating a primary ID
					// unless the item is a pool item.
					for (int qtyIssued = 0; qtyIssued < quantity; qtyIssued++)
					{
						boolean isSecondaryIDScanned = false;
						String primaryIdCode = panelAssignIDCode.getIDCode();
						if (productListPerCustomer.isCodeUniquely() 
								&& allowChipNowLater > 0 
								&& rbChipItems.getSelectedValue() == 1
								&& !isIDCodeScanned)
						{
							isSecondaryIDScanned = true;
							if (ui != null && ui.getPrimaryID() != null && !ui.getPrimaryID().equals(""))
							{// ui is not null (is a pool item)
								if (addSecondaryID(ui, true) < 1)
									secondaryIDCode = null;
							}
							else
							{  // not a pool item
								primaryIdCode = ProxyAppServer.getInstance().getScanMgr().
									generateIdCode(1);
								UniqueItem uiForAdd = new UniqueItemNonPool();
								uiForAdd.setPrimaryID(primaryIdCode);
								uiForAdd.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
								if (addSecondaryID(uiForAdd, true) < 1)
									secondaryIDCode = null;
							}
						}
						
						// The quantity sent is 0 for a scanned item, 1 per chip call, and the full
						// quantity otherwise. The route is -1 when none is shown or its text is
						// empty.
						printQueues =
							ProxyAppServer
								.getInstance()
								.getScanMgr()
								.issueNonPoolItemDirect(
									ABSUtil.fromDateToLong(dfDeliveryDate
										.getSQLDate()),
									txtRoute != null
										? txtRoute.getText() != null && txtRoute.getText().equals("")? -1 : txtRoute.getPersistenObjectID()
										: -1,
									wearerInventory.getID(),
									processBusinessUnitID,
									productListPerCustomer.isCodeUniquely(),
									((ReasonCode) cmbReasonCode
										.getSelectedItem()).getID(),
									requiredGrade.getID(),
									((QualityGrade) cmbQualityGrade
										.getSelectedItem()).getID(),
									cmbStartRent.getSelectedOption(),
									ABSUtil
										.fromDateToLong(dfStartDateRent
											.getSQLDate()),
									ABSUtil.fromDateToLong(endDate),
									ABSUtil.fromDateToLong(flagStartDate),
									itemFreeOfCharge, itemWillBeSold,
									cbCustomerRelated.isSelected(),
									btnGroupDeliveryType.getSelectedValue() == 2,
									primaryIdCode,
									!isIDCodeScanned ? (!isSecondaryIDScanned ? quantity : 1) : 0, 
									confirmModifications, 
									confirmEmblems, 
									codeLabelLayout == null ?-1:codeLabelLayout.getID(), 
									nameLabelLayout == null ?-1:nameLabelLayout.getID(),
									issueAsLeaseItem, 
									replacementPrice, 
									putMissingFlag,
									ABSUtil.fromDateToLong(missingFlagDate), 
									missingFlagRemark, 
									substituteProduct, 
									substituteSize,
									stockReservations, 
									issueDirectSubstituteAsFromStock,
									uiFlagMissingModifications, 
									wearerEmployment != null ? wearerEmployment.getID() : -1,
									customer != null ? customer.getID() : -1,
									productListPerCustomer != null ? productListPerCustomer.getID() : -1,
									secondaryIDCode, 
									txtStop != null ? txtStop.getPersistenObjectID() : -1, null);
						// Each call returns print queues, which are printed directly before the
						// next unit is issued.
						ProxyAppServer.getInstance().printLabelDirectly(printQueues);
						if (!isSecondaryIDScanned)
							break;
					}
				}
				else
				{
					// Choice 2 issues the panel's ID code and quantity in one call without chip
					// handling.
					ArrayList printQueues =
					ProxyAppServer
						.getInstance()
						.getScanMgr()
						.issueNonPoolItemDirect(
							ABSUtil.fromDateToLong(dfDeliveryDate
								.getSQLDate()),
								txtRoute != null
								? txtRoute.getText() != null &&txtRoute.getText().equals("")? -1 : txtRoute.getPersistenObjectID()
								: -1,
							wearerInventory.getID(),
							processBusinessUnitID,
							productListPerCustomer.isCodeUniquely(),
							((ReasonCode) cmbReasonCode
								.getSelectedItem()).getID(),
							requiredGrade.getID(),
							((QualityGrade) cmbQualityGrade
								.getSelectedItem()).getID(),
							cmbStartRent.getSelectedOption(),
							ABSUtil.fromDateToLong(dfStartDateRent
								.getSQLDate()),
							ABSUtil.fromDateToLong(endDate),
							ABSUtil.fromDateToLong(flagStartDate),
							itemFreeOfCharge,
							itemWillBeSold,
							cbCustomerRelated.isSelected(),
							btnGroupDeliveryType.getSelectedValue() == 2,
							panelAssignIDCode.getIDCode(),
							panelAssignIDCode.getQuantity(),
							confirmModifications,
							confirmEmblems,
							codeLabelLayout == null ?-1:codeLabelLayout.getID(),
							nameLabelLayout == null ?-1:nameLabelLayout.getID(),
							issueAsLeaseItem, 
							replacementPrice, 
							putMissingFlag,
							ABSUtil.fromDateToLong(missingFlagDate), 
							missingFlagRemark, 
							substituteProduct,
							substituteSize, 
							stockReservations, 
							issueDirectSubstituteAsFromStock,
							uiFlagMissingModifications,
							wearerEmployment != null ? wearerEmployment.getID() : -1,
							customer != null ? customer.getID() : -1,
							productListPerCustomer != null ? productListPerCustomer.getID() : -1,
							secondaryIDCode, 
							txtStop != null ? txtStop.getPersistenObjectID() : -1, null);
					ProxyAppServer.getInstance().printLabelDirectly(printQueues);
				}
			}
			else
			{
				// Issue from stock, and a direct issue that was turned into one by the substitute
				// handling above.
				ArrayList stockType = getStockTypeFromStockReservations(stockReservations);
				boolean fromUniqueStock;
				// Not direct: choice 2 of the stock buttons means unique stock. Direct: anything
				// other than generate means unique stock.
				if (!direct)
					fromUniqueStock = btnGroupFromStock.getSelectedValue() == 2;
				else
					fromUniqueStock = !panelAssignIDCode.isGenerateSelected();
				// Generated (non-unique) stock is issued one unit per server call. Each
				// reservation is expanded into copies with quantity 1; for example, reservations
				// of 2 and 3 give 5 calls. Without reservations, the quantity is issued in one call.
				if (!fromUniqueStock && stockReservations != null)
				{
					List<StockReservationPerGrade> stockReservationsWithUniqueQuantity = new ArrayList<StockReservationPerGrade>();
					for (Object stockReservation : stockReservations)
					{
						StockReservationPerGrade stockReservationPerGrade = (StockReservationPerGrade) stockReservation;
						StockReservationPerGrade stockReservationPerGradeClone = (StockReservationPerGrade) stockReservationPerGrade.makeCopy();
						stockReservationPerGradeClone.setQtyNonUniqueOrdered(1);
						for (int quantity = 0; quantity < stockReservationPerGrade.getQtyNonUniqueOrdered(); quantity++)
						{
							stockReservationsWithUniqueQuantity.add(stockReservationPerGradeClone);
						}
					}
					ArrayList printQueues = null;
					// Each unit gets a one-element reservation list and, with chips now, its own
					// primary ID and secondary ID before its call.
					for (int qtyIssued = 0; qtyIssued < stockReservationsWithUniqueQuantity.size(); qtyIssued++)
					{
						String primaryIdCode = IDCode;
						if (productListPerCustomer.isCodeUniquely() 
								&& allowChipNowLater > 0 
								&& rbChipItems.getSelectedValue() == 1)
						{
							//has chip
							if (ui != null && ui.getPrimaryID() != null && !ui.getPrimaryID().equals(""))
							{// ui is not null (is a pool item)
								if (addSecondaryID(ui, true) < 1)
									secondaryIDCode = null;
							}
							else
							{  // not a pool item
								primaryIdCode = ProxyAppServer.getInstance().getScanMgr().
									generateIdCode(1);
								UniqueItem uiForAdd = new UniqueItemNonPool();
								uiForAdd.setPrimaryID(primaryIdCode);
								uiForAdd.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
								if (addSecondaryID(uiForAdd, true) < 1)
									secondaryIDCode = null;
							}
						}
						stockReservations = new ArrayList();
						stockReservations.add(stockReservationsWithUniqueQuantity.get(qtyIssued));
						printQueues =
							ProxyAppServer
								.getInstance().getScanMgr()
									.issueNonPoolItemFromStock(
										ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()),
										txtRoute != null ? txtRoute.getText() != null && txtRoute.getText().equals("")? -1 : txtRoute.getPersistenObjectID() : -1,
										wearerInventory.getID(),
										processBusinessUnitID,
										productListPerCustomer.isCodeUniquely(),
										((ReasonCode) cmbReasonCode.getSelectedItem()).getID(),
										requiredGrade.getID(),
										((QualityGrade) cmbQualityGrade.getSelectedItem()).getID(),
										cmbStartRent.getSelectedOption(),
										ABSUtil.fromDateToLong(dfStartDateRent.getSQLDate()),
										ABSUtil.fromDateToLong(endDate),
										ABSUtil.fromDateToLong(flagStartDate),
										itemFreeOfCharge,
										itemWillBeSold,
										cbCustomerRelated.isSelected(),
										btnGroupDeliveryType.getSelectedValue() == 2,
										fromUniqueStock,
										stockType,
										primaryIdCode,
										1, 
										confirmModifications, 
										confirmEmblems, 
										codeLabelLayout == null
											? -1 : codeLabelLayout.getID(),
										nameLabelLayout == null
											? -1 : nameLabelLayout.getID(),
										stockReservations, 
										issueAsLeaseItem, 
										replacementPrice,
										putMissingFlag,
										ABSUtil.fromDateToLong(missingFlagDate), 
										missingFlagRemark, 
										substituteProduct, 
										substituteSize,
										updateUniqueItemProductSize, 
										issueDirectSubstituteAsFromStock,
										uiFlagMissingModifications,
										wearerEmployment != null ? wearerEmployment.getID() : -1,
										customer != null ? customer.getID() : -1,
										productListPerCustomer != null ? productListPerCustomer.getID() : -1,	
										txtStop != null ? txtStop.getPersistenObjectID() : -1, 
										null, secondaryIDCode);
							ProxyAppServer.getInstance().printLabelDirectly(printQueues);
					}
				}
				else
				{
					// Unique stock, or no reservations: a single call with the ID code and the
					// panel quantity.
					ArrayList printQueues =
						ProxyAppServer
							.getInstance().getScanMgr()
								.issueNonPoolItemFromStock(
									ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()),
									txtRoute != null ? txtRoute.getText() != null && txtRoute.getText().equals("")? -1 : txtRoute.getPersistenObjectID() : -1,
									wearerInventory.getID(),
									processBusinessUnitID,
									productListPerCustomer.isCodeUniquely(),
									((ReasonCode) cmbReasonCode.getSelectedItem()).getID(),
									requiredGrade.getID(),
									((QualityGrade) cmbQualityGrade.getSelectedItem()).getID(),
									cmbStartRent.getSelectedOption(),
									ABSUtil.fromDateToLong(dfStartDateRent.getSQLDate()),
									ABSUtil.fromDateToLong(endDate),
									ABSUtil.fromDateToLong(flagStartDate),
									itemFreeOfCharge,
									itemWillBeSold,
									cbCustomerRelated.isSelected(),
									btnGroupDeliveryType.getSelectedValue() == 2,
									fromUniqueStock,
									stockType,
									IDCode,
									panelAssignIDCode.getQuantity(),
									confirmModifications,
									confirmEmblems,
									codeLabelLayout == null
										? -1 : codeLabelLayout.getID(),
									nameLabelLayout == null
										? -1 : nameLabelLayout.getID(),
									stockReservations, 
									issueAsLeaseItem, 
									replacementPrice,
									putMissingFlag,
									ABSUtil.fromDateToLong(missingFlagDate), 
									missingFlagRemark, 
									substituteProduct, 
									substituteSize,
									updateUniqueItemProductSize, 
									issueDirectSubstituteAsFromStock,
									uiFlagMissingModifications,
									wearerEmployment != null ? wearerEmployment.getID() : -1,
									customer != null ? customer.getID() : -1,
									productListPerCustomer != null ? productListPerCustomer.getID() : -1,
									txtStop != null ? txtStop.getPersistenObjectID() : -1, null, secondaryIDCode);
						ProxyAppServer.getInstance().printLabelDirectly(printQueues);
				}
			}
			// The counters of the line are updated locally, with 0 counting as 1, so the table and
			// default quantity reflect the issue without reading the server again.
			boolean free = wearerInventory.getMaxFreeOfCharge() > 0;
			int quantity = panelAssignIDCode.getQuantity();
			if (quantity == 0)
				quantity = 1;
			wearerInventory.setCircInventory(wearerInventory
					.getCircInventory()
					+ quantity);
			panelAssignIDCode
					.setDefaultQuantity(wearerInventory
							.getMaxInventory()
							- wearerInventory.getCircInventory());
			// For a customer with swing suit delivery and a non-free line, passing half the
			// maximum sets swing suit status 1. Example: max 5 gives 5 / 2 = 2 in integer
			// division, so circ 3 triggers it.
			if (!free
					&& customer.isSwingSuitDelivery()
					&& wearerInventory.getCircInventory() > wearerInventory
							.getMaxInventory() / 2)
				wearerInventory.setSwingSuitStatus((short) 1);
			tablePanel.getTable().repaint();
			txtSequence
					.setText(""
							+ ProxyAppServer
									.getInstance()
									.getScanMgr()
									.getNextSequenceWI(
											wearerInventory.getID()));
			return true;
		}
		catch (WearerGarmentsBudgetException ex)
		{
			// The budget exception carries the needed and available amounts, which are shown in
			// the refusal.
			JOptionPane
					.showMessageDialog(
							getParentFrame(), 
							res.getString("TheNeededBudget")
									+ " "
									+ ex.getNeededBudget()
									+ " "
									+ res.getString("ExceedsAvailable")
									+ " "
									+ ex.getAvailableBudget()
									+ res.getString("IssueNotAllowed"),
									res.getString("Error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		catch (Exception ex)
		{
			// Other errors are shown in a dialog, after which the method continues to return true.
			ExceptionHandler.handleWithDialog(ex, res
					.getString("Cannot_issue_"), getParentFrame());
		} 
		return true;
	}

	/**
	 * The rent start date can be edited only for start rent options 4 and 5, and only when details
	 * are enabled.
	 */
	protected void enableItemDetails(boolean enabled)
	{
		super.enableItemDetails(enabled);
		cmbStartRent.setEnabled(enabled);
		dfStartDateRent
				.setEnabled(enabled
						&& (cmbStartRent.getSelectedOption() == 4 || cmbStartRent
								.getSelectedOption() == 5));
	}

	/**
	 * Lists the open work orders of a wearer employment as work order numbers joined by ", ".
	 * Example: two orders 1001 and 1002 give "1001, 1002". Cancelled and completed statuses are
	 * excluded, and the deliverFrom value is 1 for direct issue and 2 otherwise; null is returned
	 * when there are none or the read fails.
	 */
	protected String getOutstandingWorkOrders(long wearerEmploymentID)
	{
		try
		{
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("wearerEmployment", 1, Long
					.valueOf(wearerEmploymentID), 9);
			sc.addCondition("status", 2, Long
					.valueOf(statusWOCancelled),
					9);
			sc.addCondition("status", 2, Long
					.valueOf(statusWOCompleted),
					9);
			if (direct)
				sc.addCondition("deliverFrom", 1,
						Long.valueOf(1L),
						9);
			else
				sc.addCondition("deliverFrom", 1,
						Long.valueOf(2L),
						9);
			ArrayList allWorkOrders = 
				((ProxyAppServer.getInstance())
				.getGarmentMgr()).getInfoCollection(sc);
			if (allWorkOrders == null || allWorkOrders.size() <= 0)
				return null;
			String workOrdersString = "";
			StringBuilder sb = new StringBuilder(workOrdersString);
			for (Iterator it = allWorkOrders.iterator(); it.hasNext();)
			{
				if (sb.length() > 0)
					sb = sb.append(", ");
				WorkOrder workOrder = (WorkOrder) it.next();
				sb = sb.append(workOrder.getWorkOrderNumber());
			}
			workOrdersString = sb.toString();
			return workOrdersString;
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleWithDialog(ex, res.getString("Error_1"));
		}
		return null;
	}

	
	
	public void populateFields()
	{
		// Reason codes are loaded under a different key for direct issue and for issue from stock.
		cmbReasonCode.populateForIssue(
			direct ? "IssueGarmentsDirect"
			: "IssueGarmentsFromStock", true, false);
	}


	/**
	 * The delivery date was entered or left: the route and stop of the date are shown and the
	 * wearer inventory is read for the date.
	 */
	private void actionDeliveryDate()
	{
		Date newDate = dfDeliveryDate.getSQLDate();
		// An empty date, or one equal to the previous date, does nothing, which absorbs the
		// repeated call from the action and focus listeners.
		if (newDate == null || ABSUtil.compareSQLDates(prevDeliveryDate, newDate) == 0)
		{
			return;
		}
		try
		{
			fillRouteStopInfoForDate(newDate);
			// prevDeliveryDate takes whatever validateDeliveryDate returns, and is only updated
			// when reading the route and grid succeeded.
			prevDeliveryDate = validateDeliveryDate(newDate);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleWithDialog(ex, res.getString("Error_1"));
		}
	}

	/**
	 * A customer was chosen: the wearers are searched among its wearers, and its garment delivery
	 * days are read.
	 */
	private class MyCustomerListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// the customer of the issue (the field the product list and price lookups read)
			customer = srfCustomer.getSelectedCustomer();
			// The wearer search is restricted to the new customer before anything else, including
			// when the customer is cleared.
			srfWearerEmployment.setCustomerToFilterFor(customer);
			if (customer == null)
			{
				clearAll();
				return;
			}
			srfWearerEmployment.setEnabled(true);
			dfDeliveryDate.setCustomerID(customer.getID());
			// The wearer field is enabled only here, which setEnabled otherwise keeps off.
			getInfoAfterSelectingCustomer();
		}
	}

	/**
	 * A wearer was chosen: without a delivery date the next delivery date of the customer is
	 * proposed, and the wearer inventory to issue is shown.
	 */
	private class MyWearerListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			WearerEmployment wEmp = (WearerEmployment) srfWearerEmployment.getPersistentObject();
			try
			{
				if (wEmp != null && dfDeliveryDate.getSQLDate() == null && srfCustomer.getSelectedCustomer() != null)
				{
					// A delivery date is proposed only when none is set; -1 is passed when the
					// wearer employment has no wearer.
					dfDeliveryDate.setDate(getNextCustomerDate(srfCustomer.getSelectedCustomer().getID(),
							wEmp.getWearer() != null ? wEmp.getWearer().getID() : -1, -1));
				}
				populateGrid(wEmp, dfDeliveryDate.getSQLDate());
				// Storing the date shown now stops the next date event for the same date from
				// reading the grid again.
				prevDeliveryDate = dfDeliveryDate.getSQLDate();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleWithDialog(ex, res.getString("Error_1"));
			}
		}
	}

	/**
	 * The reason code of the issue changed: whether it is free of charge or will be sold is shown.
	 */
	private class MyReasonCodeListener implements java.awt.event.ItemListener
	{
		public void itemStateChanged(java.awt.event.ItemEvent e)
		{
			// A combo box change fires a DESELECTED and a SELECTED event; only the second is
			// handled, so the displays update once per change.
			if (e.getStateChange() != java.awt.event.ItemEvent.SELECTED)
			{
				return;
			}
			ReasonCode rc = (ReasonCode) cmbReasonCode.getSelectedItem();
			displayFreeOfCharge(rc);
			displayItemWillBeSold(rc);
		}
	}
}
