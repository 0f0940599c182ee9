package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDContractPurchaseOrderLine;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.product.IPDRegistrationUnit;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Loads invoice lines with their product, various and excess-amount details in one joined query.
 * Some related objects are filled by other persistence delegates within the same transaction.
 */
@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {

	private IPDReasonCode pdReasonCode;
	private IPDWeighingCategory pdWeighingCategory;
	private IPDInvoiceLineDetail pdInvoiceLineDetail;
	private IPDRegistrationUnit pdRegistrationUnit;
	private IPDTurnoverGroup pdTurnoverGroup;
	private IPDInvoiceLineActivity pdInvoiceLineActivity;
	private IPDContractPurchaseOrder pdContractPurchaseOrder;
	private IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;
	private final DescriptionObjectPDHelper pdDescriptionObject;

	/**
	 * Returns the lines matching sc, ordered by line number. The flags add optional data:
	 * adjustment reason details, special charges, credit FOAPAL code, line details, activities,
	 * and the product-list-per-customer minimum columns. If an SQLException is handed to
	 * ExceptionHandlerServer, the result may be null or partly filled.
	 */
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc,
			boolean loadAdjustments, boolean loadSpecialChargeInvLine, boolean loadFoapalCode,
			boolean loadInvoiceLineDetails, boolean loadInvoiceLineActivities, boolean loadPlpcMinInfo)
			throws ServerArchipelException {
		final boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtAdjust = null;
		PreparedStatement stmtSpecialCharge = null;
		ResultSet rs = null;
		ResultSet rsAdjust = null;
		ResultSet rsSpecialCharge = null;
		ArrayList al = null;
		try {
			// Result columns are read by position further down, so adding, removing or moving a
			// column here shifts every later index. Up to column 96 the layout is fixed. Columns
			// 97-102 appear only when loadPlpcMinInfo is set, and everything after them is read
			// through a running index.
			String sqlStatement = "select A.INVOICELINE_ID, A.INVOICEHEADER_ID, A.LINENUMBER, "
					+ " A.INVOICELINETYPE_ID, A.CODE, A.DESCRIPTION, A.ADJUSTEDAMOUNT, A.ADJUSTEDPRICE, "
					+ " A.ADJUSTMENTBILLEDQTY, A.EXTEND, A.AMOUNT, A.DISCOUNTPERCENTAGE, A.PRICE, A.BILLEDQTY, "
					+ " A.ADJUSTMENTREASON_ID, A.ADJUSTMENTPERMITED, A.TAXGROUPCODE, A.TAXTYPE, "
					+ " A.SUBJECTTOMINIMUM, A.TURNOVERGROUP_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, "
					+ " "
					+ getCFsDescriptionSubSelect("A.INVOICELINETYPE_ID", "INVOICELINETYPE", " ? ")
					+ ", D.TYPE, B.INVOICELINE_ID, C.INVOICELINE_ID, "
					+ " A.INVOICELINESUBTYPE, B.PRODUCT_LINK_ID, B.SIZEDEFINITION_LINK_ID, "
					+ " B.FINISHINGMETHOD_ID, B.WEIGHINGCATEGORY_LINK_ID, B.PRODUCTSHORTDESCRIPTION, "
					+ " B.WEAREREMPLOYMENT_LINK_ID, B.WEARERNAME, B.WEARERLOCKER, B.WEARERBANK, "
					+ " B.WEARERADMINNR, B.WEARERNUMBER, B.SIZECODE, B.FINISHINGMETHODDESCRIPTION, "
					+ " B.FINISHINGMETHODCODE, B.SIZEDESCRIPTION, B.INVOICEQTYCOLUMN, B.INVENTORYQTY, "
					+ " B.DELIVEREDQTY, B.PRODUCTGROUPDESCRIPTION, B.PRODUCTGROUPCODE, "
					+ " B.ABUSEDQUANTITY, B.SOILQUANTITY, B.SOILCOUNTMETHOD, B.BILLINGMETHOD, "
					+ " C.TRANSACTIONTYPE, C.TRANSACTIONDATE, A.REMARK, C.PERCENTAGE, "
					+ " (select e.typeofmerchandise from product e where b.product_link_id = e.product_id) as typeofmerchandise, "
					+ " B.DELAYEDEVENEXCHANGE, "
					+ " F.CODE, F.INVENTORYTRIGGER, "
					+ " "
					+ getCFsDescriptionSubSelect("A.ADJUSTMENTREASON_ID", "REASONCODE", " ? ")
					+ ", "
					+ " C.OVERAMOUNT, B.RELATEDPRODUCT, D.TAXTYPE, B.DELIVERYSCHEMECODE, "
					+ " D.DEFINESPECIALCHARGE, D.INCLUDEINMINIMUMCALC "
					+ ",B.ADJUSTMENTDELIVEREDQTY "
					+ ",B.MINIMUMQUANTITY, B.MINIMUMPERCENTAGE, A.CREDIT, B.PRICEFACTOR "
					+ (loadFoapalCode ? " , (select fm.creditfoapalcode from finishingmethod fm "
							+ "    where fm.finishingmethod_id = B.finishingmethod_id) "
							: ", ' ' ")
					+ ", (select ds.frequency from deliveryscheme ds where ds.code = b.deliveryschemecode) frequency "
					+ ", "
					+ " nvl((select ils_d.description\n"
					+ "             from invoicelinesubtype_desc ils_d, invoicelinesubtype ils\n"
					+ "            where ils_d.invoicelinesubtype_id = ils.invoicelinesubtype_id\n"
					+ "              and ils.invoicelinetype_id = A.invoicelinetype_id\n"
					+ "              and ils.subtype = A.invoicelinesubtype\n"
					+ "              and ils_d.language_id = ?),\n"
					+ "           (select ils.factorydescription\n"
					+ "              from invoicelinesubtype ils\n"
					+ "             where ils.invoicelinetype_id = A.invoicelinetype_id\n"
					+ "               and ils.subtype = A.invoicelinesubtype)) InvoicelinesubtypeDescription \n"
					+ ",B.STARTDATE, B.ENDDATE, B.BASEPRICE, B.CORRECTIONTYPE_ID, B.CORRECTED_INVOICEHEADER_ID "
					+ ",A.PROCESSINGBUSINESSUNIT_ID "
					+ ", A.creditinvoiceline_id, (select ihh.invoicenumber from invoiceheader ihh, invoiceline ill where ihh.invoiceheader_id = ill.invoiceheader_id\n"
					+ "          and ill.invoiceline_id = A.creditinvoiceline_id) "
					+ ",BU.CODE "
					+ ",IH.DELTOCUSTOMER_LINK_ID, ST.STATES_ID, ST.CODE"
					+ ",(select e.maxcartqty from product e where b.product_link_id = e.product_id) as maxcartqty "
					+ ",(select e.packinggroup from product e where b.product_link_id = e.product_id) as packinggroup "
					+ ", ilea.invoiceline_id, ilea.invoiceto, ilea.invoicecustomer_link_id, ilea.insurancepolicynumber, ilea.cappedamount, A.budgetcode, A.originalamount,  "
					+ "BU.DESCRIPTION "
					+ (loadPlpcMinInfo ? " , plpc.productlistpercustomer_id "
							+ "      , plpc.minimumfrequency "
							+ "      , plpc.soilcountmethod "
							+ "      , plpc.straightevenexchange "
							+ "      , plpc.srcmethod "
							+ "      , case plpc.srcmethod\r\n         when 1"
							+ " then\r\n          plpc.srcpercentagesoilcount\r\n         when 2"
							+ " then\r\n          plpc.srcpercentageinventory\r\n"
							+ "         when 4"
							+ " then\r\n          plpc.srcpercentagebilledqty\r\n"
							+ "        else\r\n          0\r\n       end "
							: " ")
					+ ", A.CONTRACTPURCHASEORDER_ID, D.INCLUDEPOCHECK, A.CONTRACTPURCHASEORDERLINE_ID "
					+ ",(select e.code from product e where b.product_link_id = e.product_id) as productcode, "
					+ getCFsDescriptionSubSelect("b.product_link_id", "PRODUCT", " ? ")
					+ ", B.NUMBEROFWEEKS, A.LOSSWEEKSTOGO "
					+ " FROM INVOICELINE A "
					+ "      left outer join invoicelineproduct b on a.invoiceline_id = b.invoiceline_id "
					+ (loadPlpcMinInfo ? " left outer join productlistpercustomer plpc\n"
							+ "    on b.productlistpercustomer_id = plpc.productlistpercustomer_id " : " ")
					+ "      left outer join INVOICELINEVARIOUS C on A.INVOICELINE_ID = C.INVOICELINE_ID "
					+ "      left outer join invoicelineexcessamount ilea on a.invoiceline_id = ilea.invoiceline_id "
					+ "      left outer join REASONCODE F on F.REASONCODE_ID = A.ADJUSTMENTREASON_ID  "
					+ "      left outer join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = A.PROCESSINGBUSINESSUNIT_ID "
					+ "    , INVOICELINETYPE D " + "     , INVOICEHEADER IH "
					+ " left outer join CUSTOMER CU left outer join STATES ST on CU.STATES_ID = ST.STATES_ID "
					+ "                                          on IH.DELTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID "
					+ " WHERE  A.INVOICELINETYPE_ID = D.INVOICELINETYPE_ID "
					+ " AND A.INVOICEHEADER_ID = IH.INVOICEHEADER_ID";

			// The where clause is appended after the fixed joins, so its bind variables come after
			// the four language placeholders in the select list.
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			sqlStatement = sqlStatement.concat(" ORDER BY A.LINENUMBER ");

			stmt = con.prepareStatement(sqlStatement);

			String sqlStatementAdjust =
					"select reasoncode_id, quantity, startdate, enddate from invoicelineadjust where invoiceline_id = ?";
			stmtAdjust = con.prepareStatement(sqlStatementAdjust);

			String sqlStatementSpecialCharge =
					"select SPECIALCHARGECODE, SPECIALCHARGE.SPECIALCHARGE_ID, SPECIALCHARGE.MINIMUMAMOUNT, SPECIALCHARGE.MAXIMUMAMOUNT"
							+
							" from SPECIALCHARGEPERINVLINE left outer join SPECIALCHARGE on SPECIALCHARGEPERINVLINE.SPECIALCHARGECODE = SPECIALCHARGE.CODE"
							+ " where invoiceline_id = ?";
			stmtSpecialCharge = con.prepareStatement(sqlStatementSpecialCharge);

			// The four placeholders are, in order, the line type description, the adjustment
			// reason description, the subtype description and the product description. All four
			// use the session language.
			long language = getSession().getCurrentLanguage().getID();
			stmt.setLong(1, language);
			stmt.setLong(2, language);
			stmt.setLong(3, language);
			stmt.setLong(4, language);
			// Selection criteria binding starts at 5 because positions 1 to 4 hold the language
			// IDs above.
			if (sqlWhere != null)
				doBindVariables(5, stmt, sc);

			rs = stmt.executeQuery();

			// The fetch size is used only as an initial capacity hint for the list.
			al = new ArrayList(rs.getFetchSize());

			InvoiceLineAdjust invoicelineA = null;
			InvoiceLine invoiceline = null;
			InvoiceLineProduct invoicelineP = null;
			SpecialCharge specialCharge = null;
			while (rs.next()) {
				invoicelineP = null;
				long id = rs.getLong(1);
				// The line kind follows from which of the joined detail tables has a row
				id = rs.getLong(25);
				if (!rs.wasNull()) {
					invoicelineP = new InvoiceLineProduct(id);
					invoiceline = invoicelineP;
				}
				id = rs.getLong(26);
				if (!rs.wasNull()) {
					invoiceline = new InvoiceLineVarious(id);
				}
				id = rs.getLong(89);
				if (!rs.wasNull()) {
					invoiceline = new InvoiceLineExcessAmount(id);
				}
				invoiceline.setInvoiceHeader(new InvoiceHeader(rs.getLong(2)));
				invoiceline.setLineNumber(rs.getInt(3));

				InvoiceLineType invoiceLineType = new InvoiceLineType(rs.getLong(4));
				invoiceLineType.setType(rs.getInt(24));
				invoiceLineType.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans,
						invoiceLineType.getID()));
				// For line type 11, when EasyCare is enabled, the description in the session
				// language is replaced by the EasyCare resource text.
				if (invoiceLineType.getType() == 11) {
					if (hasEasyCare()) {
						DescriptionObject descObjectOverUse = invoiceLineType.getDescription(getSession()
								.getCurrentLanguage());
						if (descObjectOverUse != null) {
							descObjectOverUse.setDescription(getResourceBundle("InvoiceLineType_Res")
									.getString("invoiceLineTypeEasyCare"));
						}
					}
				}

				invoiceLineType.setTaxType(rs.getInt(63));
				// equals("Y") throws if the column is null, so these flags must always be filled
				// in the database. The same applies to columns 16, 70 and the PO check column.
				invoiceLineType.setDefineSpecialCharge(rs.getString(65).equals("Y"));
				invoiceLineType.setIncludeInMinimumCalc(rs.getString(66).equals("Y"));

				invoiceline.setInvoiceLineType(invoiceLineType);
				invoiceline.setCode(rs.getString(5));
				invoiceline.setDescription(rs.getString(6));

				invoiceline.setAdjustmentAmount(rs.getDouble(7));
				invoiceline.setAdjustmentPrice(rs.getDouble(8));
				invoiceline.setAdjustmentBilledQty(rs.getDouble(9));

				invoiceline.setExtend("Y".equals(rs.getString(10)));
				invoiceline.setAmount(rs.getDouble(11));
				invoiceline.setDiscountPercentage(rs.getDouble(12));
				invoiceline.setPrice(rs.getDouble(13));
				// A null price becomes -999, which stands in for "no price" rather than 0.
				if (rs.wasNull())
					invoiceline.setPrice(-999);
				invoiceline.setRemark(rs.getString(54));
				invoiceline.setBilledQty(rs.getDouble(14));

				// A reason code is built only when the line has an adjustment reason. Its code,
				// inventory trigger and description come from the joined REASONCODE columns 58-60.
				long id15 = rs.getLong(15);
				if (rs.wasNull()) {
					invoiceline.setAdjustmentReason(null);
				} else {
					ReasonCode rc = new ReasonCode(id15);
					rc.setCode(rs.getString(58));
					rc.setInventoryTrigger(rs.getInt(59));
					rc.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs
							.getString(60)));
					invoiceline.setAdjustmentReason(rc);
				}

				invoiceline.setAdjustmentPermitted(rs.getString(16).equals("Y"));
				invoiceline.setTaxType(rs.getInt(18));

				// With the US tax definition and line type tax type 0, there is never a tax group.
				// Otherwise wasNull below checks column 17, the last one read, so taxGroupCode
				// must stay the final read before that test.
				int taxType = rs.getInt(63);
				String taxGroupCode = rs.getString(17);
				if (isTaxDefinitionUS && taxType == 0) {
					invoiceline.setTaxGroup(null);
				} else if (rs.wasNull()) {
					invoiceline.setTaxGroup(null);
				} else {
					invoiceline.setTaxGroup(new TaxGroup());
					invoiceline.getTaxGroup().setCode(taxGroupCode);
				}

				invoiceline.setSubjectToMinimum("Y".equals(rs.getString(19)));

				long id20 = rs.getLong(20);
				if (rs.wasNull()) {
					invoiceline.setTurnoverGroup(null);
				} else {
					invoiceline.setTurnoverGroup(new TurnoverGroup(id20));
				}
				// The turnover group is completed through its own delegate with one extra load per
				// line.
				if (invoiceline.getTurnoverGroup() != null) {
					pdTurnoverGroup.loadInfo(trans, invoiceline.getTurnoverGroup());
				}

				invoiceline.setSystemUserID(rs.getLong(21));
				invoiceline.setTimestamp(rs.getTimestamp(22));
				invoiceline.setInvoiceLineSubType(rs.getLong(27));

				// This is the database subtype description. It uses the language-specific text,
				// and falls back to the factory description when no translation exists.
				invoiceline.setInvoicelineSubTypeDescription(rs.getString(74));
				if (hasEasyCare()) {
					if (invoiceline.getInvoiceLineType().getType() == 11) {
						String descSubtype = "";

						// EasyCare subtypes 0 and 19-25 get fixed resource texts, which also
						// become the line description. Other subtypes keep the database text
						// because descSubtype stays empty.
						switch ((int) invoiceline.getInvoiceLineSubType()) {
							case 0:
								descSubtype =
										getResourceBundle("InvoiceLineType_Res").getString(
												"descEasyCarePricePerProduct");
								break;
							case 19:
								descSubtype =
										getResourceBundle("InvoiceLineType_Res").getString("descEasyCareRep");
								break;
							case 20:
								descSubtype =
										getResourceBundle("InvoiceLineType_Res").getString("descEasyCareLoss");
								break;
							case 21:
								descSubtype =
										getResourceBundle("InvoiceLineType_Res").getString("descEasyCareRepLoss");
								break;
							case 22:
								descSubtype =
										getResourceBundle("InvoiceLineType_Res").getString("descEasyCareResVal");
								break;
							case 23:
								descSubtype =
										getResourceBundle("InvoiceLineType_Res").getString(
												"descEasyCareRelResVal");
								break;
							case 24:
								descSubtype =
										getResourceBundle("InvoiceLineType_Res").getString("descEasyCareResValLoss");
								break;
							case 25:
								descSubtype =
										getResourceBundle("InvoiceLineType_Res").getString(
												"descEasyCareRepLossResVal");
								break;
						}
						if (!descSubtype.equals("")) {
							invoiceline.setInvoicelineSubTypeDescription(descSubtype);

							// This repeats the type 11 check already made above, so inside this
							// branch it is always true.
							if (invoiceLineType.getType() == 11) {
								invoiceline.setDescription(descSubtype);
							}
						}
					}
				}

				long procBUID = rs.getLong(80);
				if (!rs.wasNull()) {
					invoiceline.setProcessingBusinessUnit(new BusinessUnit(procBUID));
					invoiceline.getProcessingBusinessUnit().setCode(rs.getString(83));
					invoiceline.getProcessingBusinessUnit().setDescription(rs.getString(96));
				} else
					invoiceline.setProcessingBusinessUnit(null);

				// A customer and its state are attached only when the header has a delivery-to
				// customer. The state is set only if that customer has one.
				long custId = rs.getLong(84);
				if (!rs.wasNull()) {
					invoiceline.getInvoiceHeader().setCustomer(new Customer(custId));
					long statesId = rs.getLong(85);
					if (!rs.wasNull()) {
						invoiceline.getInvoiceHeader().getCustomer().setStates(new States(statesId));
						invoiceline.getInvoiceHeader().getCustomer().getStates().setCode(rs.getString(86));
					}
				}

				// Product-specific fields come from the invoicelineproduct join, columns 28-79, 87
				// and 88.
				if (invoiceline instanceof InvoiceLineProduct) {
					long idProduct = rs.getLong(28);
					if (rs.wasNull())
						((InvoiceLineProduct) invoiceline).setProduct(null);
					else {
						((InvoiceLineProduct) invoiceline).setProduct(new Product(idProduct));
						((InvoiceLineProduct) invoiceline).getProduct().setShortDescription(rs.getString(32));
						((InvoiceLineProduct) invoiceline).getProduct().setCode(
								((InvoiceLineProduct) invoiceline).getCode());
						((InvoiceLineProduct) invoiceline).getProduct().addDescription(
								new DescriptionObject('X', getSession().getCurrentLanguage(),
										((InvoiceLineProduct) invoiceline).getDescription()));

						((InvoiceLineProduct) invoiceline).getProduct().setTypeOfMerchandise(rs.getInt(56));
					}

					long idSizeDefinition = rs.getLong(29);
					if (rs.wasNull())
						((InvoiceLineProduct) invoiceline).setSizeDefinition(null);
					else {
						((InvoiceLineProduct) invoiceline).setSizeDefinition(new SizeDefinition(
								idSizeDefinition));
						((InvoiceLineProduct) invoiceline).getSizeDefinition().setCode(rs.getString(39));
						((InvoiceLineProduct) invoiceline).getSizeDefinition().addDescription(
								new DescriptionObject('X', null, rs.getString(42)));
					}

					long idFinMeth = rs.getLong(30);
					if (rs.wasNull())
						((InvoiceLineProduct) invoiceline).setFinishingMethod(null);
					else {
						((InvoiceLineProduct) invoiceline).setFinishingMethod(new FinishingMethod(idFinMeth));
						((InvoiceLineProduct) invoiceline).getFinishingMethod().setCode(rs.getString(41));
						((InvoiceLineProduct) invoiceline).getFinishingMethod().addDescription(
								new DescriptionObject('X', null, rs.getString(40)));
					}

					long idWeighCateg = rs.getLong(31);
					if (rs.wasNull())
						((InvoiceLineProduct) invoiceline).setWeighingCategory(null);
					else {
						((InvoiceLineProduct) invoiceline).setWeighingCategory(new WeighingCategory(
								idWeighCateg));
						// The weighing category and then its registration unit are loaded through
						// their delegates, costing two extra queries per product line.
						pdWeighingCategory
								.loadInfo(trans, ((InvoiceLineProduct) invoiceline).getWeighingCategory());
						if (((InvoiceLineProduct) invoiceline).getWeighingCategory().getRegistrationUnit() != null) {
							pdRegistrationUnit.loadInfo(
									trans,
									((InvoiceLineProduct) invoiceline).getWeighingCategory()
											.getRegistrationUnit());
						}
					}

					long idWearerEmp = rs.getLong(33);
					if (rs.wasNull())
						((InvoiceLineProduct) invoiceline).setWearerEmployment(null);
					else {
						((InvoiceLineProduct) invoiceline)
								.setWearerEmployment(new WearerEmployment(idWearerEmp));

						((InvoiceLineProduct) invoiceline).getWearerEmployment().setWearer(new Wearer());
						((InvoiceLineProduct) invoiceline).getWearerEmployment().getWearer().setWearerNumber(
								rs.getLong(38));
						((InvoiceLineProduct) invoiceline).getWearerEmployment().getWearer().setFullName(
								rs.getString(34));

						((InvoiceLineProduct) invoiceline).getWearerEmployment().setLocker(new Locker());
						((InvoiceLineProduct) invoiceline).getWearerEmployment().getLocker().setLocker(
								rs.getString(35));
						((InvoiceLineProduct) invoiceline).getWearerEmployment().getLocker().setBank(
								rs.getString(36));

						((InvoiceLineProduct) invoiceline).getWearerEmployment().getWearer()
								.setCustomerEmployeeNumber(rs.getString(37));
					}

					((InvoiceLineProduct) invoiceline).setInvoiceQtyColumn(rs.getLong(43));
					((InvoiceLineProduct) invoiceline).setInventoryQty(rs.getDouble(44));
					((InvoiceLineProduct) invoiceline).setDeliveredQty(rs.getDouble(45));

					((InvoiceLineProduct) invoiceline).setProductGroup(new ProductGroup());
					((InvoiceLineProduct) invoiceline).getProductGroup().setCode(rs.getString(47));
					((InvoiceLineProduct) invoiceline).getProductGroup().addDescription(
							new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(46)));

					((InvoiceLineProduct) invoiceline).setAbusedQuantity(rs.getLong(48));
					((InvoiceLineProduct) invoiceline).setSoilQuantity(rs.getLong(49));

					((InvoiceLineProduct) invoiceline).setSoilCountMethod(rs.getInt(50));
					((InvoiceLineProduct) invoiceline).setBillingMethod(rs.getInt(51));

					((InvoiceLineProduct) invoiceline).setDelayedEvenExchange(rs.getInt(57));

					((InvoiceLineProduct) invoiceline).setRelatedProduct(rs.getInt(62));

					((InvoiceLineProduct) invoiceline).setService(invoiceline.getServiceFromInvoiceLineType());

					((InvoiceLineProduct) invoiceline).setDeliverySchemeCode(rs.getString(64));

					((InvoiceLineProduct) invoiceline).setAdjustmentDeliveredQty(rs.getDouble(67));

					((InvoiceLineProduct) invoiceline).setMinQuantity(rs.getLong(68));
					((InvoiceLineProduct) invoiceline).setMinPercentage(rs.getDouble(69));

					((InvoiceLineProduct) invoiceline).setPriceFactor(rs.getInt(71));

					// Column 72 holds a placeholder blank when loadFoapalCode is false, so it is
					// read only when the flag is set.
					if (loadFoapalCode && ((InvoiceLineProduct) invoiceline).getFinishingMethod() != null)
						((InvoiceLineProduct) invoiceline).getFinishingMethod().setCreditFoapalCode(
								rs.getString(72));

					// The delivery scheme frequency is left unset when the scheme code has no
					// match.
					int dsFrequency = rs.getInt(73);
					if (!rs.wasNull())
						((InvoiceLineProduct) invoiceline).setDeliverySchemeFrequency(dsFrequency);

					((InvoiceLineProduct) invoiceline).setStartdate(rs.getDate(75));
					((InvoiceLineProduct) invoiceline).setEnddate(rs.getDate(76));

					((InvoiceLineProduct) invoiceline).setBasePrice(rs.getDouble(77));

					long invoiceCorrectionType = rs.getLong(78);
					if (!rs.wasNull())
						((InvoiceLineProduct) invoiceline).setInvoiceCorrectionType(new InvoiceCorrectionType(
								invoiceCorrectionType));

					long correctedInvoiceHeader = rs.getLong(79);
					if (!rs.wasNull())
						((InvoiceLineProduct) invoiceline).setCorrectedInvoiceHeader(new InvoiceHeader(
								correctedInvoiceHeader));

					// Details are fetched with a separate query per line. The condition codes 1
					// and 9 are passed through unchanged to SelectionCriteria.
					if (loadInvoiceLineDetails) {
						SelectionCriteria sc1 = new SelectionCriteria();
						sc1.addCondition("invoiceLine_id", 1, Long.valueOf(invoiceline.getID()), 9);

						invoiceline.setAllInvoiceLineDetails(pdInvoiceLineDetail.getCollection(trans, sc1));
					}

					if (((InvoiceLineProduct) invoiceline).getProduct() != null) {
						((InvoiceLineProduct) invoiceline).getProduct().setMaxCartQty(rs.getInt(87));
						((InvoiceLineProduct) invoiceline).getProduct().setPackingGroup(rs.getInt(88));
					}
				}

				// Activities are loaded per line. Their processing business units are collected
				// without duplicates, as judged by contains, and nulls are skipped.
				if (loadInvoiceLineActivities) {
					SelectionCriteria sc1 = new SelectionCriteria();
					sc1.addCondition("invoiceLine_id", 1, Long.valueOf(invoiceline.getID()), 9);

					ArrayList allInvoiceLineActivities =
							pdInvoiceLineActivity.getCollection(trans, sc1);

					invoiceline.setAllInvoiceLineActivities(allInvoiceLineActivities);
					ArrayList allBusinessUnitsForInvoiceLineActivities = new ArrayList();
					Iterator it = allInvoiceLineActivities.iterator();

					while (it.hasNext()) {
						InvoiceLineActivity ila = (InvoiceLineActivity) it.next();
						BusinessUnit bu = ila.getProcessingBusinessUnit();
						if (bu != null) {
							if (!allBusinessUnitsForInvoiceLineActivities.contains(bu))
								allBusinessUnitsForInvoiceLineActivities.add(bu);
						}
					}

					invoiceline
							.setAllBusinessUnitsForInvoiceLineActivities(allBusinessUnitsForInvoiceLineActivities);
				}

				if (invoiceline instanceof InvoiceLineExcessAmount) {
					// The excess-amount columns are 90-93, directly after the ilea key at 89. The
					// customer invoice line ID starts at -999 and invoiced-to-customer starts at
					// false.
					int index = 90;
					((InvoiceLineExcessAmount) invoiceline).setInvoiceTo(rs.getByte(index++));
					((InvoiceLineExcessAmount) invoiceline)
							.setInvoiceCustomer(new Customer(rs.getLong(index++)));
					((InvoiceLineExcessAmount) invoiceline).setInsurancePolicyNumber(rs.getString(index++));
					((InvoiceLineExcessAmount) invoiceline).setCustomerInvoiceLineID(-999L);
					((InvoiceLineExcessAmount) invoiceline).setInvoicedToCustomer(false);
					((InvoiceLineExcessAmount) invoiceline).setCappedAmount(rs.getDouble(index++));
				}

				// The credited line gets the same kind as this row's product detail. If there is
				// no product row it becomes a various line, and it carries only its header's
				// invoice number.
				long creditInvLineID = rs.getLong(81);
				if (!rs.wasNull()) {
					invoiceline.setCreditedInvoiceLine(invoicelineP != null ? new InvoiceLineProduct(
							creditInvLineID) : new InvoiceLineVarious(creditInvLineID));
					invoiceline.getCreditedInvoiceLine().setInvoiceHeader(new InvoiceHeader());
					invoiceline.getCreditedInvoiceLine().getInvoiceHeader().setInvoiceNumber(rs.getLong(82));
				} else
					invoiceline.setCreditedInvoiceLine(null);

				String bugetCode = rs.getString(94);
				if (rs.wasNull())
					invoiceline.setBudgetCode(null);
				else
					invoiceline.setBudgetCode(bugetCode);

				invoiceline.setOriginalAmount(rs.getDouble(95));

				// Column 54 (remark) was already set for every line. A null transaction type
				// becomes -999.
				if (invoiceline instanceof InvoiceLineVarious) {
					int transType = rs.getInt(52);
					if (rs.wasNull())
						((InvoiceLineVarious) invoiceline).setTransactionType(-999);
					else
						((InvoiceLineVarious) invoiceline).setTransactionType(transType);

					((InvoiceLineVarious) invoiceline).setTransactionDate(rs.getDate(53));
					((InvoiceLineVarious) invoiceline).setRemark(rs.getString(54));
					((InvoiceLineVarious) invoiceline).setPercentage(rs.getDouble(55));

					((InvoiceLineVarious) invoiceline).setOverAmount(rs.getDouble(61));

					((InvoiceLineVarious) invoiceline).setService(invoiceline.getServiceFromInvoiceLineType());
				}

				invoiceline.setCredit(rs.getString(70).equals("Y"));

				// The adjustment query runs for every line regardless of loadAdjustments. That
				// flag only decides whether each reason code is completed.
				stmtAdjust.setLong(1, invoiceline.getID());
				rsAdjust = stmtAdjust.executeQuery();
				ArrayList alAdjustments = new ArrayList(rsAdjust.getFetchSize());
				while (rsAdjust.next()) {
					invoicelineA = new InvoiceLineAdjust(rsAdjust.getLong(1));
					invoicelineA.setDbFlag('X');
					// Column 1 of invoicelineadjust is reasoncode_id. The adjust object's ID is
					// therefore the reason code ID and is reused for the ReasonCode.
					invoicelineA.setReasonCode(new ReasonCode(invoicelineA.getID()));
					invoicelineA.setQuantity(rsAdjust.getLong(2));
					invoicelineA.setStartDate(rsAdjust.getDate(3));
					invoicelineA.setEndDate(rsAdjust.getDate(4));

					if (loadAdjustments)
						pdReasonCode.loadInfo(trans, invoicelineA.getReasonCode());

					alAdjustments.add(invoicelineA);
				}
				invoiceline.setAllAdjustments(alAdjustments);

				if (loadSpecialChargeInvLine) {
					stmtSpecialCharge.setLong(1, invoiceline.getID());
					rsSpecialCharge = stmtSpecialCharge.executeQuery();
					ArrayList allSpecialCharges = new ArrayList(rsSpecialCharge.getFetchSize());
					while (rsSpecialCharge.next()) {
						specialCharge = new SpecialCharge();
						specialCharge.setCode(rsSpecialCharge.getString(1));
						specialCharge.setFixedAmount(false);
						long scID = rsSpecialCharge.getLong(2);
						if (!rsSpecialCharge.wasNull())
							specialCharge.setID(scID);

						// A null minimum or maximum means the charge has no such limit. The amount
						// is then set to 0 and the matching has-flag is false.
						double min = rsSpecialCharge.getDouble(3);
						if (rsSpecialCharge.wasNull()) {
							specialCharge.setHasMinim(false);
							specialCharge.setMinimumAmount(0);
						} else {
							specialCharge.setHasMinim(true);
							specialCharge.setMinimumAmount(min);
						}

						double max = rsSpecialCharge.getDouble(4);
						if (rsSpecialCharge.wasNull()) {
							specialCharge.setHasMaxim(false);
							specialCharge.setMaximumAmount(0);
						} else {
							specialCharge.setHasMaxim(true);
							specialCharge.setMaximumAmount(max);
						}

						allSpecialCharges.add(specialCharge);
					}
					invoiceline.setAllSpecialCharges(allSpecialCharges);
				}

				// Columns up to 96 are fixed. From 97 onward the position depends on
				// loadPlpcMinInfo, which adds six columns: ID, minimum frequency, soil count
				// method, straight even exchange, SRC method and SRC percentage.
				int index = 97;
				if (loadPlpcMinInfo) {
					id = rs.getLong(index);
					if (!rs.wasNull()) {
						if (invoicelineP != null) {
							invoicelineP.setProductListPerCustomer(new ProductListPerCustomer(id));
							invoicelineP.getProductListPerCustomer().setMinFrequency(rs.getInt(index + 1));
							invoicelineP.getProductListPerCustomer().setSoilCountMethod(
									rs.getInt(index + 2));
							invoicelineP.getProductListPerCustomer().setStraightEvenExchange(
									"Y".equals(rs.getString(index + 3)));
							invoicelineP.getProductListPerCustomer().setSrcMethod(rs.getInt(index + 4));
							// The SQL case already picks the percentage for SRC methods 1, 2 and 4
							// into one column, so the same column feeds the setter that matches
							// the method. Any other method yields 0 and is not stored.
							switch (invoicelineP.getProductListPerCustomer().getSrcMethod()) {
								case 1:
									invoicelineP.getProductListPerCustomer().setSrcPercentageSoilCount(
											rs.getFloat(index + 5));
									break;
								case 2:
									invoicelineP.getProductListPerCustomer().setSrcPercentageInventory(
											rs.getFloat(index + 5));
									break;
								case 4:
									invoicelineP.getProductListPerCustomer().setSrcPercentageBilledQty(
											rs.getFloat(index + 5));
									break;
								default:
									break;
							}
						}
					}
					// The six plpc columns are always skipped when loaded, even if the row has no
					// product list or is not a product line.
					index += 6;
				}

				long contractPOID = rs.getLong(index++);
				if (rs.wasNull()) {
					invoiceline.setContractPO(null);
				} else {
					invoiceline.setContractPO(new ContractPurchaseOrder(contractPOID));
					pdContractPurchaseOrder.load(trans, invoiceline.getContractPO());
				}

				// This value comes from the line type (D.INCLUDEPOCHECK), not from the line.
				invoiceline.getInvoiceLineType().setIncludePOCheck(rs.getString(index++).equals("Y"));

				contractPOID = rs.getLong(index++);
				if (rs.wasNull()) {
					invoiceline.setContractPOLine(null);
				} else {
					invoiceline.setContractPOLine(new ContractPurchaseOrderLine(contractPOID));
					pdContractPurchaseOrderLine.load(trans, invoiceline.getContractPOLine());
				}

				// Product code, product description and number of weeks are three columns that
				// must be consumed in every case. Skipping them keeps the loss-weeks column at the
				// right index.
				if (invoiceline instanceof InvoiceLineProduct) {
					if (((InvoiceLineProduct) invoiceline).getProduct() != null) {
						((InvoiceLineProduct) invoiceline).setLaundryProductCode(rs.getString(index++));
						((InvoiceLineProduct) invoiceline).setLaundryProductDescription(rs.getString(index++));
					} else
						index += 2;
					((InvoiceLineProduct) invoiceline).setNumberOfWeeks(rs.getInt(index++));
				} else
					index += 3;
				invoiceline.setLossWeeksToGo(rs.getInt(index++));

				al.add(invoiceline);
			}

		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close failures are passed to the exception handler instead of propagating, so the
			// return value is still reached.
			try {
				DbUtils.close(rs);
				if (rsAdjust != null)
					rsAdjust.close();

				if (rsSpecialCharge != null)
					rsSpecialCharge.close();

				DbUtils.close(stmt);
				if (stmtAdjust != null)
					stmtAdjust.close();

				if (stmtSpecialCharge != null)
					stmtSpecialCharge.close();
			} catch (final Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return al;
	}

}
