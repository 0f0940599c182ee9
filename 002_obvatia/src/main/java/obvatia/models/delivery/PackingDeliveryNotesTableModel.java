/*
 * Serves a Swing table of packing notes whose rows may be full PackingNote objects or the lighter
 * DTOPackingNote. Three parallel arrays, indexed by column, give the resource key of each header,
 * the criteria property and the class of the cell values. The column count is the length of the
 * key array, so the three arrays must keep the same length and order. getValueAt sends DTO rows to
 * a private overload that fills only a handful of columns and leaves the rest null. Full rows read
 * every column from the note and its linked objects.
 */
package obvatia.models.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The delivery notes of the delivery note maintenance: number, date, customer, consumption point,
 * status, route and stop, the business units, amounts, flags and the sales note; each column has the
 * criteria property it is sorted and selected on. Rows read only in short (DTOPackingNote) show
 * what that holds.
 */
public class PackingDeliveryNotesTableModel extends ABSPOTableModel {

	/**
	 * Bundle the column headers are looked up in; being transient, it is not written when the
	 * model is serialized.
	 */
	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNote_Res");

	/**
	 * Header resource keys, one per column; the length of this array sets the column count. Adding
	 * a column means adding an entry at the same position in COLUMN_PROPERTIES and COLUMN_CLASSES
	 * and a case in both getValueAt methods.
	 */
	private static final String[] COLUMN_KEYS = {
			"colNoteNumber",
			"colDeliveryDate",
			"colCustomerNumber",
			"colCustomerName",
			"colDistributionPoint",
			"colStatus",
			"colRoute",
			"colStopNumber",
			"colOrigin",
			"colProductionDate",
			"colOriginalDate",
			"colDepartment",
			"colDeliveryPoint",
			"colPlantDepartment",
			"colProcessBU",
			"colInvoiceBU",
			"colInternalBU",
			"colInvoiceStatus",
			"colNumberOfColli",
			"colConsignmentNote",
			"colCorrectedNoteNumber",
			"colReferenceNumber",
			"colParcelTraceCode",
			"colTotalAmount",
			"colTotalAmountExclVat",
			"colRemark",
			"colPnRemark",
			"colSpecialChargeAmount",
			"colFinishedPacking",
			"colDeadline",
			"colLoadSequenceNr",
			"colWeek",
			"colYear",
			"colDayNumber",
			"colEmployee",
			"colTransportArticle",
			"colFreeOfChargeReason",
			"colCorrectionReason",
			"colCreationTimestamp",
			"colEndDateForUse",
			"colReturnDateLoan",
			"colOccupancy",
			"colNoOfLockers",
			"colNoOfGarmentsInLocker",
			"colCombinedTransportationNr",
			"colReduceFactor",
			"colSequenceNumber",
			"colProcessed",
			"colSigned",
			"colCleanReturn",
			"colStraightEvenReturn",
			"colPrintConsignmentNote",
			"colShowOnInvoiceAppendix",
			"colPricesCalculated",
			"colCalculateTransportCosts",
			"colDeliveryRemark",
			"colEmptyPackingNote",
			"colCleanroomBatch",
			"colLinkedNote",
			"colBulkPackingNote",
			"colCgpWorkstation",
			"colWeighingTicket",
			"colRouteControl",
			"colNoOfInvoices",
			"colSalesNote"};

	/**
	 * Criteria property of each column, in the same order as COLUMN_KEYS; the strings are handed
	 * out as they stand, with their mixed case kept.
	 */
	private static final String[] COLUMN_PROPERTIES = {
			"notenumber",
			"deliverydate",
			"customernumber",
			"customername",
			"distributionpointnumber",
			"statuscode",
			"routenumber",
			"STOPNUMBER",
			"ORIGIN",
			"PRODUCTIONDATE",
			"ORIGINALDATE",
			"DEPARTMENT_ID",
			"DELIVERYPOINT_ID",
			"PLANTDEPARTMENT_ID",
			"PROCESSBUSINESSUNIT_ID",
			"INVOICEBUSINESSUNIT_ID",
			"INTERNALPROCESSINGBU_ID",
			"INVOICESTATUS",
			"NUMBEROFCOLLI",
			"CONSIGNMENTNOTENR",
			"CORRECTEDNOTENUMBER",
			"REFERENCENUMBER",
			"PARCELTRACECODE",
			"TOTALAMOUNT",
			"TOTALAMOUNTEXCLUDINGVAT",
			"REMARK",
			"PNREMARK",
			"SPECIALCHARGEAMOUNT",
			"FINISHEDPACKING",
			"DEADLINE",
			"LOADSEQUENCENR",
			"WEEK",
			"YEAR",
			"DAYNUMBER",
			"EMPLOYEE_ID",
			"TRANSPORTARTICLE_ID",
			"FREEOFCHARGEREASON_ID",
			"CORRECTIONREASONCODE_ID",
			"CREATIONTIMESTAMP",
			"ENDDATEFORUSE",
			"RETURNDATELOAN",
			"OCCUPANCY",
			"NOOFLOCKERS",
			"NOOFGARMENTSINLOCKER",
			"COMBINEDTRANSPORTATIONNR",
			"REDUCEFACTOR",
			"SEQUENCENUMBER",
			"processed",
			"SIGNED",
			"CLEANRETURN",
			"STRAIGHTEVENRETURN",
			"PRINTCONSIGNMENTNOTE",
			"SHOWONINVOICEAPPENDIX",
			"PRICESCALCULATED",
			"CALCULATETRANSPORTCOSTS",
			"DELIVERYREMARK",
			"EMPTYPACKINGNOTE",
			"CLEANROOMBATCH",
			"bulkpackingnote",
			"BULKPACKINGNOTE_ID",
			"CGPWORKSTATION_ID",
			"WEIGHINGTICKET_ID",
			"ROUTECONTROL_ID",
			"NOOFINVOICEHEADERIDS",
			"SALESNOTE_ID"};

	/**
	 * Value class of each column, matching what getValueAt returns at that index: for example,
	 * column 1 is java.sql.Date for the delivery date and column 23 is Double for the total
	 * amount.
	 */
	private static final Class[] COLUMN_CLASSES = {
			Long.class,
			java.sql.Date.class,
			Long.class,
			String.class,
			Long.class,
			String.class,
			Integer.class,
			Integer.class,
			Integer.class,
			java.sql.Date.class,
			java.sql.Date.class,
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			String.class,
			Integer.class,
			Long.class,
			Integer.class,
			Long.class,
			String.class,
			String.class,
			Double.class,
			Double.class,
			String.class,
			String.class,
			Double.class,
			Integer.class,
			String.class,
			Integer.class,
			Integer.class,
			Integer.class,
			Integer.class,
			String.class,
			String.class,
			String.class,
			String.class,
			java.sql.Timestamp.class,
			java.sql.Date.class,
			String.class,
			Integer.class,
			Integer.class,
			Integer.class,
			Integer.class,
			Integer.class,
			Integer.class,
			Boolean.class,
			Boolean.class,
			Boolean.class,
			Boolean.class,
			Boolean.class,
			Boolean.class,
			Boolean.class,
			Boolean.class,
			Boolean.class,
			Boolean.class,
			Boolean.class,
			Boolean.class,
			Long.class,
			String.class,
			Long.class,
			Long.class,
			Integer.class,
			Long.class};

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		// An index outside the key array throws ArrayIndexOutOfBoundsException before the bundle
		// is asked.
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	/** The criteria property of the column. */
	public String getColumnProperty(int column) {
		return COLUMN_PROPERTIES[column];
	}

	/**
	 * A DTO row gives its own ID, a missing row gives -1, and any other row is cast to PackingNote
	 * for its ID.
	 */
	public long getRowID(int row) {
		Object o = getObjectAt(row);
		if (o instanceof DTOPackingNote) {
			return ((DTOPackingNote) o).getID();
		}
		return o == null ? -1 : ((PackingNote) o).getID();
	}

	/**
	 * Columns backed by a linked object (customer, route, status, business units and the like)
	 * return null when that object is absent. Primitive fields are always boxed, so a zero number
	 * still shows as 0 rather than an empty cell.
	 */
	public Object getValueAt(int row, int column) {
		Object o = getObjectAt(row);
		if (o instanceof DTOPackingNote) {
			return getValueAt((DTOPackingNote) o, column);
		}
		PackingNote pn = (PackingNote) o;
		if (pn == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Long.valueOf(pn.getNoteNumber());
		case 1:
			return pn.getDeliveryDate();
		case 2:
			return pn.getCustomer() == null ? null : Long.valueOf(pn.getCustomer().getNumber());
		case 3:
			return pn.getCustomer() == null ? null : pn.getCustomer().getName();
		case 4:
			return pn.getDistributionPoint() == null ? null : Long.valueOf(pn.getDistributionPoint().getDistributionPointNumber());
		case 5:
			return pn.getStatus() == null ? null : pn.getStatus().getCode();
		case 6:
			return pn.getRoute() == null ? null : Integer.valueOf(pn.getRoute().getRouteNumber());
		case 7:
			return Integer.valueOf(pn.getStopNumber());
		case 8:
			return Integer.valueOf(pn.getOrigin());
		case 9:
			return pn.getProductionDate();
		case 10:
			return pn.getOriginalDate();
		case 11:
			return pn.getDepartment() == null ? null : pn.getDepartment().getDescription();
		case 12:
			return pn.getDeliveryPoint() == null ? null : pn.getDeliveryPoint().getCode();
		case 13:
			return pn.getPlantDepartment() == null ? null : pn.getPlantDepartment().getCode();
		case 14:
			return pn.getProcessBU() == null ? null : pn.getProcessBU().getCode();
		case 15:
			return pn.getInvoiceBU() == null ? null : pn.getInvoiceBU().getCode();
		case 16:
			return pn.getInternalProcessingBU() == null ? null : pn.getInternalProcessingBU().getCode();
		case 17:
			return Integer.valueOf(pn.getInvoiceStatus());
		case 18:
			return Long.valueOf(pn.getNumberOfColli());
		case 19:
			return Integer.valueOf(pn.getConsignmentNoteNr());
		case 20:
			return Long.valueOf(pn.getCorrectedNoteNumber());
		case 21:
			return pn.getReferenceNumber();
		case 22:
			return pn.getParcelTraceCode();
		case 23:
			return Double.valueOf(pn.getTotalAmount());
		case 24:
			return Double.valueOf(pn.getTotalAmountExcludingVat());
		case 25:
			return pn.getRemark();
		case 26:
			return pn.getPnRemark();
		case 27:
			return Double.valueOf(pn.getSpecialChargeAmount());
		case 28:
			return Integer.valueOf(pn.getFinishedPacking());
		case 29:
			// The deadline is shown through its toString, which is why its entry in COLUMN_CLASSES
			// is String and not a date type.
			return pn.getDeadline() == null ? null : pn.getDeadline().toString();
		case 30:
			return Integer.valueOf(pn.getLoadSequenceNr());
		case 31:
			return Integer.valueOf(pn.getWeek());
		case 32:
			return Integer.valueOf(pn.getYear());
		case 33:
			return Integer.valueOf(pn.getDayNumber());
		case 34:
			return pn.getEmployee() == null ? null : pn.getEmployee().getName();
		case 35:
			return pn.getTransportArticle() == null ? null : pn.getTransportArticle().getCode();
		case 36:
			return pn.getFreeOfChargeReason() == null ? null : pn.getFreeOfChargeReason().getCode();
		case 37:
			return pn.getCorrectionReasonCode() == null ? null : pn.getCorrectionReasonCode().getCode();
		case 38:
			return pn.getCreationTimestamp();
		case 39:
			return pn.getEndDateForUse();
		case 40:
			return pn.getReturnDateLoan();
		case 41:
			return Integer.valueOf(pn.getOccupancy());
		case 42:
			return Integer.valueOf(pn.getNoOfLockers());
		case 43:
			return Integer.valueOf(pn.getNoOfGarmentsInLocker());
		case 44:
			return Integer.valueOf(pn.getCombinedTransportationNr());
		case 45:
			return Integer.valueOf(pn.getReduceFactor());
		case 46:
			return Integer.valueOf(pn.getSequenceNumber());
		case 47:
			return Boolean.valueOf(pn.isProcessed());
		case 48:
			return Boolean.valueOf(pn.isSigned());
		case 49:
			return Boolean.valueOf(pn.isCleanReturn());
		case 50:
			return Boolean.valueOf(pn.isStraightEvenReturn());
		case 51:
			return Boolean.valueOf(pn.isPrintConsignmentNote());
		case 52:
			return Boolean.valueOf(pn.getShowOnInvoiceAppendix());
		case 53:
			return Boolean.valueOf(pn.getPricesCalculated());
		case 54:
			return Boolean.valueOf(pn.getCalculateTransportCosts());
		case 55:
			return Boolean.valueOf(pn.isDeliveryRemark());
		case 56:
			return Boolean.valueOf(pn.isEmptyPackingNote());
		case 57:
			return Boolean.valueOf(pn.isCleanroomBatch());
		case 58:
			return Boolean.valueOf(pn.isLinkedNote());
		case 59:
			// Unlike the linked objects around it, the bulk packing note is read as a primitive
			// ID, so this cell is never null for an existing row.
			return Long.valueOf(pn.getBulkPackingNoteID());
		case 60:
			return pn.getCgpWorkstation() == null ? null : pn.getCgpWorkstation().getCode();
		case 61:
			// Weighing ticket, route control and sales note show the ID of the linked object, not
			// a code.
			return pn.getWeighingTicket() == null ? null : Long.valueOf(pn.getWeighingTicket().getID());
		case 62:
			return pn.getRouteControl() == null ? null : Long.valueOf(pn.getRouteControl().getID());
		case 63:
			return Integer.valueOf(pn.getNoOfInvoiceHeaderIds());
		case 64:
			return pn.getSalesNote() == null ? null : Long.valueOf(pn.getSalesNote().getID());
		// Any column past 64, or a negative one, yields null.
		default:
			return null;
		}
	}

	/**
	 * Fills only columns 0 to 8, 25, 57, 58 and 63; every other column of a DTO row returns null,
	 * so those cells stay empty for such rows.
	 */
	private Object getValueAt(DTOPackingNote dto, int column) {
		switch (column) {
		case 0:
			return Long.valueOf(dto.getNoteNumber());
		case 1:
			return dto.getDeliveryDate();
		// Unlike the full-note path, the customer number has no null case here and is always
		// boxed.
		case 2:
			return Long.valueOf(dto.getCustomerNumber());
		case 3:
			return dto.getCustomerName();
		case 4:
			// A zero distribution point or route number stands for none and is shown as null,
			// which matches the null the full note gives when the linked object is absent. For
			// example, a route number of 0 gives null, and 12 gives Integer 12.
			return dto.getDistributionPointNumber() == 0 ? null : Long.valueOf(dto.getDistributionPointNumber());
		case 5:
			return dto.getStatusCode();
		case 6:
			return dto.getRouteNumber() == 0 ? null : Integer.valueOf(dto.getRouteNumber());
		case 7:
			return Integer.valueOf(dto.getStopNumber());
		case 8:
			return Integer.valueOf(dto.getOrigin());
		case 25:
			return dto.getRemark();
		case 57:
			return Boolean.valueOf(dto.getCleanroomBatch());
		case 58:
			return Boolean.valueOf(dto.getLinkedNote());
		case 63:
			return Integer.valueOf(dto.getNoOfInvoiceHeaderIds());
		default:
			return null;
		}
	}
}
