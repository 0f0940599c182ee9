/*
 * Sends the deliveries and pick-ups of a device's stops to it, and turns each delivery transaction
 * the device uploads into a route transaction row. Both methods rely on members inherited from
 * RouteAssistantMobileBasicWS: the data access objects pdPackingNote and pdRouteTransaction, the
 * mobileDevice, and the log methods writeMessage and writeError. The caller owns the Transaction
 * and neither method commits it, so the created rows stand or fall with the caller's commit. A
 * record that fails is logged and skipped, so one bad record does not stop the rest of the import.
 */
package obvatia.bl.webservices.ra;

import java.sql.Timestamp;
import java.util.List;

import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.ra.DeliveryPickUpDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The delivery part of the route assistant: the deliveries and pick-ups go to the device; the
 * delivery transactions (types 400 to 499) of the device are imported as approved route transactions of their stop, to be processed with the
 * route (process status 0).
 */
public class RAMobileDelivery extends RouteAssistantMobileBasicWS {

	public RAMobileDelivery(Session session, Plant plant, RALogFile raLog) throws ServerArchipelException {
		super(session, plant, raLog);
	}

	/**
	 * The deliveries and pick-ups of the stops of the routes (the stops per route as the device
	 * sends them), for the device.
	 */
	public List<DeliveryPickUpDTO> exportDelPickUpInfo(Transaction trans, String stopsPerRoute) throws ServerArchipelException {
		// The stops per route are passed on exactly as the device sent them, and pdPackingNote
		// builds the whole list.
		return pdPackingNote.getDelPickUpInfoForRAMobile(trans, stopsPerRoute);
	}

	public void processDeliveryTransactions(Transaction trans, List<TransactionDTO> allDeliveryTrans) throws ServerArchipelException {
		// A null or empty upload only logs a message at level 1 and creates nothing.
		if (allDeliveryTrans == null || allDeliveryTrans.isEmpty()) {
			writeMessage("No Delivery Transactions found to import!", 1);
			return;
		}
		writeMessage("Start Processing Delivery Transactions", 2);
		// Each record has its own try block. An exception skips only that record, including a
		// NullPointerException from a missing type, route or stop ID when it is unboxed. Rows
		// created earlier in the loop stay in the caller's transaction.
		for (TransactionDTO dto : allDeliveryTrans) {
			try {
				// One timestamp per record serves as import, approval and change time, so these
				// three are equal on each row.
				Timestamp nowTS = new Timestamp(System.currentTimeMillis());
				RouteTransaction rt = new RouteTransaction();
				rt.setRouteTransactionType(new RouteTransactionType(dto.getType().intValue()));
				rt.setRouteControl(new RouteControl(dto.getRouteID().longValue()));
				rt.setMobileDevice(mobileDevice);
				rt.setStop(new Stop(dto.getStopID().longValue()));
				rt.setCreationSystemUserID(dto.getCreationSystemUserID());
				// The device sends its creation time as a long, which ABSUtil.fromLongToTimestamp
				// converts.
				rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(dto.getCreationTimestamp()));
				rt.setImportedTimestamp(nowTS);
				rt.setDeviceTransaction_ID(dto.getTransactionDtoID());
				// A reason code of null, 0 or below means none. For example, 0 leaves the reason
				// code unset.
				if (dto.getReasonCodeID() != null && dto.getReasonCodeID() > 0)
					rt.setReasonCode(new ReasonCode(dto.getReasonCodeID().longValue()));
				// Number and decimal fields are set only when the device sent a value, so a null
				// leaves RouteTransaction's own default. The string fields further down are copied
				// as they come, nulls included.
				if (dto.getLong1() != null)
					rt.setNumberValue1(dto.getLong1().longValue());
				if (dto.getLong2() != null)
					rt.setNumberValue2(dto.getLong2().longValue());
				if (dto.getLong3() != null)
					rt.setNumberValue3(dto.getLong3().longValue());
				if (dto.getLong4() != null)
					rt.setNumberValue4(dto.getLong4().longValue());
				if (dto.getLong5() != null)
					rt.setNumberValue5(dto.getLong5().longValue());
				if (dto.getLong6() != null)
					rt.setNumberValue6(dto.getLong6().longValue());
				if (dto.getLong7() != null)
					rt.setNumberValue7(dto.getLong7().longValue());
				if (dto.getLong8() != null)
					rt.setNumberValue8(dto.getLong8().longValue());
				if (dto.getLong9() != null)
					rt.setNumberValue9(dto.getLong9().longValue());
				if (dto.getLong10() != null)
					rt.setNumberValue10(dto.getLong10().longValue());
				if (dto.getDouble1() != null)
					rt.setDoubleValue1(dto.getDouble1().doubleValue());
				if (dto.getDouble2() != null)
					rt.setDoubleValue2(dto.getDouble2().doubleValue());
				if (dto.getDouble3() != null)
					rt.setDoubleValue3(dto.getDouble3().doubleValue());
				if (dto.getDouble4() != null)
					rt.setDoubleValue4(dto.getDouble4().doubleValue());
				if (dto.getDouble5() != null)
					rt.setDoubleValue5(dto.getDouble5().doubleValue());
				if (dto.getDouble6() != null)
					rt.setDoubleValue6(dto.getDouble6().doubleValue());
				if (dto.getDouble7() != null)
					rt.setDoubleValue7(dto.getDouble7().doubleValue());
				if (dto.getDouble8() != null)
					rt.setDoubleValue8(dto.getDouble8().doubleValue());
				if (dto.getDouble9() != null)
					rt.setDoubleValue9(dto.getDouble9().doubleValue());
				if (dto.getDouble10() != null)
					rt.setDoubleValue10(dto.getDouble10().doubleValue());
				rt.setStringValue1(dto.getString1());
				rt.setStringValue2(dto.getString2());
				rt.setStringValue3(dto.getString3());
				rt.setStringValue4(dto.getString4());
				rt.setStringValue5(dto.getString5());
				rt.setStringValue6(dto.getString6());
				rt.setStringValue7(dto.getString7());
				rt.setStringValue8(dto.getString8());
				rt.setStringValue9(dto.getString9());
				rt.setStringValue10(dto.getString10());
				// The approver is the system user of the caller's transaction, while the creator
				// and the system user of the row are the device's user.
				rt.setApprovalStatus(1);
				rt.setApprovalTimestamp(nowTS);
				rt.setApprovedBySystemUserID(trans.getSysUserID());
				rt.setProcessStatus(0);
				rt.setSystemUserID(dto.getCreationSystemUserID());
				rt.setTimestamp(nowTS);
				rt.setProcessErrorMessage(null);
				// create writes the row in the caller's transaction and returns the new ID, which
				// is put back on rt.
				rt.setID(pdRouteTransaction.create(trans, rt));
			} catch (Exception ex) {
				// The message names the device's transaction ID so the failed record can be
				// traced, and the loop continues with the next one.
				writeError("Error occurred while importing delivery transaction " + dto.getTransactionDtoID(), ex);
			}
		}
		writeMessage("End Processing Delivery Transactions", 2);
	}
}
