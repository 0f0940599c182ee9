package dbfunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.temporal.IsoFields;

/**
 * Stands in for the database package PACK_MULTIREAD of the Oracle schema, for the H2 stand-in
 * (db/zz-functions.sql registers it with CREATE ALIAS in the schema PACK_MULTIREAD).
 *
 * A multi read scan batch (MULTIREADSCANBATCH) holds the tags read by a UHF reader
 * (MULTIREADSCANBATCHCONTENTS, IDCODE per sub-batch). Every function first identifies the tags:
 * the garment (UNIQUEITEM of the primary id) with its customer, product, size, finishing method,
 * stay, status, pool flag and distribution point or wearer go into the content row; a tag of no
 * garment gets exception reason 1, a ragged garment (status UI 40) reason 2 (the reasons of
 * MULTIREADEXCEPTIONREASON, db/scan-seed.sql). The contents without exception are then processed:
 * each garment gets a SCAN of the transaction type of the screen and moves to its stay, and the
 * content keeps the scan (SCAN_ID), so a garment is processed once per batch; a garment scanned out
 * on the outscan screen (screen type 1) waits for its delivery note in a DELIVERYSCAN, as the single
 * outscan leaves it.
 * Results: 0 done, 1 batch not found, 2 batch empty; an error raises an SQL exception (3 to the
 * caller).
 *
 * The processing functions take (batch, screenType, operation, inscanDate, reasonID, ragReasonID,
 * quantity, sysUserID, businessUnitID):
 * processBatch: operation 1 only identifies the tags (confirm mode), 2 and 3 also process them,
 * by screen type: 2, 11, 12 receive (inscan, transaction type 1, stay 1/30), 1, 3, 13, 15 outscan
 * (transaction type 2, stay 1/20), 9 rewash (transaction type 4, stay 1/31), 10 rag pool in
 * (transaction type 41 with the reason code, stay 2/10); the inscan date (milliseconds) dates the
 * status and stay change of a receive.
 * processUnattended: the sub-batch (operation) that an unattended reader read, processed as a
 * receive.
 * processStackCheck: the sub-batch is one stack: a garment of another customer, product or size
 * than the stack's first garment gets reason 3, and all garments of the stack get reason 4 when
 * the number read is not the quantity counted or the stack was refused (operation 1).
 * processUpPhase: the pool garments read for the outscan that were never issued start their use
 * (first and last issue date today, one issue).
 * completeBundleOutscan, completeBundleReceiveScan: the garments of the bundles of the read
 * garments that were not read are added to the batch (VIRTUALYN 'Y') and the batch is processed
 * as an outscan or a receive.
 * addBundleContents: the garments of the read bundle tags (UNIQUEBUNDLE) are added to the batch
 * as virtual contents.
 * processCounts, processReceiveFromLaundry, processSendToLaundry (batch, sysUserID), for the
 * garment and linen assistants at the customer: a count (transaction type 6, no stay change),
 * the receipt of clean garments (outscan) and the sending of soiled garments (receive).
 */
public class PackMultiRead
{
	private static final long REASON_UNKNOWN_TAG = 1;
	private static final long REASON_RAGGED = 2;
	private static final long REASON_OTHER_IN_STACK = 3;
	private static final long REASON_STACK_SIZE = 4;

	/** The kinds of processing: transaction type code, stay (type, number; 0: none), inscan or outscan. */
	private static final class Kind
	{
		final String transactionTypeCode;
		final int stayType;
		final int stayNr;
		final boolean inscan;
		final boolean outscan;
		final boolean deliveryScan;

		Kind(String transactionTypeCode, int stayType, int stayNr, boolean inscan, boolean outscan)
		{
			this(transactionTypeCode, stayType, stayNr, inscan, outscan, false);
		}

		Kind(String transactionTypeCode, int stayType, int stayNr, boolean inscan, boolean outscan, boolean deliveryScan)
		{
			this.transactionTypeCode = transactionTypeCode;
			this.stayType = stayType;
			this.stayNr = stayNr;
			this.inscan = inscan;
			this.outscan = outscan;
			this.deliveryScan = deliveryScan;
		}
	}

	private static final Kind RECEIVE = new Kind("1", 1, 30, true, false);
	private static final Kind OUTSCAN = new Kind("2", 1, 20, false, true);
	private static final Kind OUTSCAN_FOR_DELIVERY = new Kind("2", 1, 20, false, true, true);
	private static final Kind REWASH = new Kind("4", 1, 31, true, false);
	private static final Kind RAG = new Kind("41", 2, 10, false, false);
	private static final Kind COUNT = new Kind("6", 0, 0, false, false);

	private static Kind kindOfScreen(int screenType)
	{
		switch (screenType)
		{
		case 2:
		case 11:
		case 12:
			return RECEIVE;
		case 1:
			return OUTSCAN_FOR_DELIVERY;
		case 3:
		case 13:
		case 15:
			return OUTSCAN;
		case 9:
			return REWASH;
		case 10:
			return RAG;
		default:
			return null;
		}
	}

	public static int processBatch(Connection conn, Long batchID, Integer screenType, Integer operation, Long inscanDate, Long reasonID, Long ragReasonID,
			Long quantity, Long sysUserID, Long businessUnitID) throws SQLException
	{
		int check = checkBatch(conn, batchID, null);
		if (check != 0)
			return check;
		identify(conn, batchID);
		Kind kind = screenType == null ? null : kindOfScreen(screenType);
		if (operation != null && operation == 1 || kind == null)
			return 0;
		process(conn, batchID, null, kind, kind == RECEIVE ? inscanDate : null, reasonID, sysUserID, businessUnitID);
		return 0;
	}

	public static int processUnattended(Connection conn, Long batchID, Integer screenType, Integer subBatchNumber, Long inscanDate, Long reasonID,
			Long ragReasonID, Long quantity, Long sysUserID, Long businessUnitID) throws SQLException
	{
		int check = checkBatch(conn, batchID, subBatchNumber);
		if (check != 0)
			return check;
		identify(conn, batchID);
		process(conn, batchID, subBatchNumber, RECEIVE, null, null, sysUserID, businessUnitID);
		return 0;
	}

	public static int processStackCheck(Connection conn, Long batchID, Integer screenType, Integer rejected, Long inscanDate, Long reasonID, Long ragReasonID,
			Long quantity, Long sysUserID, Long businessUnitID) throws SQLException
	{
		int check = checkBatch(conn, batchID, null);
		if (check != 0)
			return check;
		identify(conn, batchID);
		Number lastSubBatch = (Number) first(conn, "select max(SUBBATCHNUMBER) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ?", batchID);
		if (lastSubBatch == null)
			return 2;
		int subBatch = lastSubBatch.intValue();
		// the stack's garment: the first one read without exception
		try (PreparedStatement stmt = conn.prepareStatement("select CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID from MULTIREADSCANBATCHCONTENTS "
				+ "where MULTIREADSCANBATCH_ID = ? and SUBBATCHNUMBER = ? and MULTIREADEXCEPTION_ID is null order by SCANTIMESTAMP, MULTIREADSCANBATCHCONTENTS_ID"))
		{
			stmt.setLong(1, batchID);
			stmt.setInt(2, subBatch);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (rs.next())
					update(conn, "update MULTIREADSCANBATCHCONTENTS set MULTIREADEXCEPTION_ID = ? where MULTIREADSCANBATCH_ID = ? and SUBBATCHNUMBER = ? "
							+ "and MULTIREADEXCEPTION_ID is null and (nvl(CUSTOMER_ID, -1) <> nvl(?, -1) or nvl(PRODUCT_ID, -1) <> nvl(?, -1) "
							+ "or nvl(SIZEDEFINITION_ID, -1) <> nvl(?, -1))", REASON_OTHER_IN_STACK, batchID, subBatch, rs.getObject(1), rs.getObject(2),
							rs.getObject(3));
			}
		}
		Number read = (Number) first(conn, "select count(*) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ? and SUBBATCHNUMBER = ?", batchID,
				subBatch);
		if ((rejected != null && rejected == 1) || (quantity != null && read.longValue() != quantity))
			update(conn, "update MULTIREADSCANBATCHCONTENTS set MULTIREADEXCEPTION_ID = ? where MULTIREADSCANBATCH_ID = ? and SUBBATCHNUMBER = ? "
					+ "and MULTIREADEXCEPTION_ID is null", REASON_STACK_SIZE, batchID, subBatch);
		return 0;
	}

	public static int processUpPhase(Connection conn, Long batchID, Integer screenType, Integer operation, Long inscanDate, Long reasonID, Long ragReasonID,
			Long quantity, Long sysUserID, Long businessUnitID) throws SQLException
	{
		int check = checkBatch(conn, batchID, null);
		if (check != 0)
			return check;
		identify(conn, batchID);
		update(conn, "update UNIQUEITEMFIXEDINFO F set FIRSTISSUEDATE = trunc(sysdate), LASTISSUEDATE = trunc(sysdate), NUMBEROFISSUES = nvl(NUMBEROFISSUES, 0) + 1, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = current_timestamp where F.FIRSTISSUEDATE is null and F.UNIQUEITEM_ID in (select C.UNIQUEITEM_ID "
				+ "from MULTIREADSCANBATCHCONTENTS C where C.MULTIREADSCANBATCH_ID = ? and C.POOLITEMYN = 'Y' and C.MULTIREADEXCEPTION_ID is null)", sysUserID,
				batchID);
		return 0;
	}

	public static int completeBundleOutscan(Connection conn, Long batchID, Integer screenType, Integer operation, Long inscanDate, Long reasonID,
			Long ragReasonID, Long quantity, Long sysUserID, Long businessUnitID) throws SQLException
	{
		return completeBundles(conn, batchID, OUTSCAN, null, sysUserID, businessUnitID);
	}

	public static int completeBundleReceiveScan(Connection conn, Long batchID, Integer screenType, Integer operation, Long inscanDate, Long reasonID,
			Long ragReasonID, Long quantity, Long sysUserID, Long businessUnitID) throws SQLException
	{
		return completeBundles(conn, batchID, RECEIVE, inscanDate, sysUserID, businessUnitID);
	}

	public static int addBundleContents(Connection conn, Long batchID, Integer screenType, Integer operation, Long inscanDate, Long reasonID, Long ragReasonID,
			Long quantity, Long sysUserID, Long businessUnitID) throws SQLException
	{
		int check = checkBatch(conn, batchID, null);
		if (check != 0)
			return check;
		addVirtual(conn, batchID, "select UI.PRIMARYID from MULTIREADSCANBATCHCONTENTS C, UNIQUEBUNDLE UB, UNIQUEBUNDLEITEMLINK L, UNIQUEITEM_LINK UL, "
				+ "UNIQUEITEM UI where C.MULTIREADSCANBATCH_ID = ? and UB.PRIMARYID = C.IDCODE and L.UNIQUEBUNDLE_ID = UB.UNIQUEBUNDLE_ID "
				+ "and UL.UNIQUEITEM_LINK_ID = L.UNIQUEITEM_LINK_ID and UI.UNIQUEITEM_ID = UL.UNIQUEITEM_ID", sysUserID);
		identify(conn, batchID);
		return 0;
	}

	public static int processCounts(Connection conn, Long batchID, Long sysUserID) throws SQLException
	{
		return processAtCustomer(conn, batchID, COUNT, sysUserID);
	}

	public static int processReceiveFromLaundry(Connection conn, Long batchID, Long sysUserID) throws SQLException
	{
		return processAtCustomer(conn, batchID, OUTSCAN, sysUserID);
	}

	public static int processSendToLaundry(Connection conn, Long batchID, Long sysUserID) throws SQLException
	{
		return processAtCustomer(conn, batchID, RECEIVE, sysUserID);
	}

	private static int processAtCustomer(Connection conn, Long batchID, Kind kind, Long sysUserID) throws SQLException
	{
		int check = checkBatch(conn, batchID, null);
		if (check != 0)
			return check;
		identify(conn, batchID);
		Number businessUnitID = (Number) first(conn, "select BUSINESSUNIT_ID from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = ?", batchID);
		process(conn, batchID, null, kind, null, null, sysUserID, businessUnitID == null ? null : businessUnitID.longValue());
		return 0;
	}

	private static int completeBundles(Connection conn, Long batchID, Kind kind, Long inscanDate, Long sysUserID, Long businessUnitID) throws SQLException
	{
		int check = checkBatch(conn, batchID, null);
		if (check != 0)
			return check;
		identify(conn, batchID);
		addVirtual(conn, batchID, "select UI.PRIMARYID from UNIQUEITEM UI where UI.CURRENTUNIQUEBUNDLE_ID in (select U.CURRENTUNIQUEBUNDLE_ID "
				+ "from MULTIREADSCANBATCHCONTENTS C, UNIQUEITEM U where C.MULTIREADSCANBATCH_ID = ? and U.UNIQUEITEM_ID = C.UNIQUEITEM_ID)", sysUserID);
		identify(conn, batchID);
		process(conn, batchID, null, kind, inscanDate, null, sysUserID, businessUnitID);
		return 0;
	}

	/** 1 when the batch does not exist, 2 when it (or its sub-batch) has no contents, else 0. */
	private static int checkBatch(Connection conn, Long batchID, Integer subBatchNumber) throws SQLException
	{
		if (batchID == null || first(conn, "select MULTIREADSCANBATCH_ID from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = ?", batchID) == null)
			return 1;
		Number contents = subBatchNumber == null
				? (Number) first(conn, "select count(*) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ?", batchID)
				: (Number) first(conn, "select count(*) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ? and SUBBATCHNUMBER = ?", batchID,
						subBatchNumber);
		return contents.longValue() == 0 ? 2 : 0;
	}

	/** Adds the primary ids the select gives (its one parameter the batch) that the batch lacks, as virtual contents. */
	private static void addVirtual(Connection conn, Long batchID, String select, Long sysUserID) throws SQLException
	{
		update(conn, "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, SCANTIMESTAMP, "
				+ "VIRTUALYN, SYSTEMUSER_ID, TIMESTAMP) select SEQ_MULTIREADSCANBATCHCONTENTS.nextval, ?, (select max(SUBBATCHNUMBER) "
				+ "from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ?), P.PRIMARYID, current_timestamp, 'Y', ?, current_timestamp "
				+ "from (select distinct X.PRIMARYID from (" + select + ") X) P where not exists (select 1 from MULTIREADSCANBATCHCONTENTS M "
				+ "where M.MULTIREADSCANBATCH_ID = ? and M.IDCODE = P.PRIMARYID)", batchID, batchID, sysUserID, batchID, batchID);
	}

	/** Fills the garment columns of the batch's contents not identified yet, and their exceptions. */
	private static void identify(Connection conn, Long batchID) throws SQLException
	{
		String item = "(select %s from UNIQUEITEM U where U.PRIMARYID = C.IDCODE and rownum = 1)";
		// a wearer's garment is at the distribution point of the wearer's employment
		String dp = "coalesce(U.DISTRIBUTIONPOINT_ID, (select DPL.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT_LINK DPL "
				+ "where DPL.DISTRIBUTIONPOINT_LINK_ID = U.LASTDISTRIBUTIONPOINT_LINK_ID), (select WE.DISTRIBUTIONPOINT_ID "
				+ "from UNIQUEITEMNONPOOL NP, WEAREREMPLOYMENT WE where NP.UNIQUEITEM_ID = U.UNIQUEITEM_ID "
				+ "and WE.WEAREREMPLOYMENT_ID = NP.WEAREREMPLOYMENT_ID))";
		String customer = "nvl(U.RELATEDCUSTOMER_ID, (select DEP.CUSTOMER_ID from DISTRIBUTIONPOINT D, DEPARTMENT DEP "
				+ "where D.DISTRIBUTIONPOINT_ID = " + dp + " and DEP.DEPARTMENT_ID = D.DEPARTMENT_ID))";
		update(conn, "update MULTIREADSCANBATCHCONTENTS C set UNIQUEITEM_ID = " + String.format(item, "U.UNIQUEITEM_ID")
				+ ", PRODUCT_ID = " + String.format(item, "U.PRODUCT_ID")
				+ ", SIZEDEFINITION_ID = " + String.format(item, "U.SIZEDEFINITION_ID")
				+ ", FINISHINGMETHOD_ID = " + String.format(item, "U.FINISHINGMETHOD_ID")
				+ ", STAY_ID = " + String.format(item, "U.STAY_ID")
				+ ", STATUS_ID = " + String.format(item, "U.STATUS_ID")
				+ ", LASTSCANTIMESTAMP = " + String.format(item, "U.LASTSCANDATE")
				+ ", POOLITEMYN = " + String.format(item, "case when U.POOLITEM = 1 then 'Y' else 'N' end")
				+ ", CUSTOMEROWNED = " + String.format(item, "U.CUSTOMEROWNED")
				+ ", UNRELATEDLOAN_ID = " + String.format(item, "U.UNRELATEDLOAN_ID")
				+ ", DISTRIBUTIONPOINT_ID = " + String.format(item, dp)
				+ ", CUSTOMER_ID = " + String.format(item, customer)
				+ ", WEAREREMPLOYMENT_ID = " + String.format(item, "(select NP.WEAREREMPLOYMENT_ID from UNIQUEITEMNONPOOL NP where NP.UNIQUEITEM_ID = U.UNIQUEITEM_ID)")
				+ ", LASTISSUEDATE = " + String.format(item, "(select F.LASTISSUEDATE from UNIQUEITEMFIXEDINFO F where F.UNIQUEITEM_ID = U.UNIQUEITEM_ID)")
				+ ", QUALITYGRADE_ID = " + String.format(item, "(select F.QUALITYGRADE_ID from UNIQUEITEMFIXEDINFO F where F.UNIQUEITEM_ID = U.UNIQUEITEM_ID)")
				+ ", TYPEOFMERCHANDIZE = " + String.format(item, "(select P.TYPEOFMERCHANDISE from PRODUCT P where P.PRODUCT_ID = U.PRODUCT_ID)")
				+ " where C.MULTIREADSCANBATCH_ID = ? and C.UNIQUEITEM_ID is null and C.MULTIREADEXCEPTION_ID is null", batchID);
		update(conn, "update MULTIREADSCANBATCHCONTENTS C set C.MULTIREADEXCEPTION_ID = ? where C.MULTIREADSCANBATCH_ID = ? and C.UNIQUEITEM_ID is null "
				+ "and C.MULTIREADEXCEPTION_ID is null", REASON_UNKNOWN_TAG, batchID);
		update(conn, "update MULTIREADSCANBATCHCONTENTS C set C.MULTIREADEXCEPTION_ID = ? where C.MULTIREADSCANBATCH_ID = ? and C.MULTIREADEXCEPTION_ID is null "
				+ "and exists (select 1 from STATUS S where S.STATUS_ID = C.STATUS_ID and S.STATUSTYPE = 'UI' and S.CODE = '40')",
				REASON_RAGGED, batchID);
	}

	/** Scans the identified garments of the batch (or sub-batch) not processed yet. */
	private static void process(Connection conn, Long batchID, Integer subBatchNumber, Kind kind, Long inscanDate, Long reasonID, Long sysUserID,
			Long businessUnitID) throws SQLException
	{
		Number transactionTypeID = (Number) first(conn, "select TRANSACTIONTYPE_ID from TRANSACTIONTYPE where CODE = ?", kind.transactionTypeCode);
		if (transactionTypeID == null)
			throw new SQLException("Transaction type " + kind.transactionTypeCode + " not found", "02000", 1403);
		Number stayID = kind.stayType == 0 ? null
				: (Number) first(conn, "select STAY_ID from STAY where STAYTYPE = ? and STAYNR = ?", kind.stayType, kind.stayNr);
		if (kind.stayType != 0 && stayID == null)
			throw new SQLException("Stay " + kind.stayType + "/" + kind.stayNr + " not found", "02000", 1403);
		Number inCirculation = (Number) first(conn, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
		String scanStation = (String) first(conn, "select W.CODE from MULTIREADSCANBATCH B, WORKSTATION W where W.WORKSTATION_ID = B.WORKSTATION_ID "
				+ "and B.MULTIREADSCANBATCH_ID = ?", batchID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Timestamp changeDate = inscanDate == null ? now : new Timestamp(inscanDate);
		LocalDate today = now.toLocalDateTime().toLocalDate();
		try (PreparedStatement select = conn.prepareStatement("select C.MULTIREADSCANBATCHCONTENTS_ID, C.UNIQUEITEM_ID, C.IDCODE, C.CUSTOMER_ID, "
				+ "C.DISTRIBUTIONPOINT_ID, C.WEAREREMPLOYMENT_ID, C.PRODUCT_ID, C.SIZEDEFINITION_ID, C.STAY_ID, C.STATUS_ID, C.CUSTOMEROWNED, C.SECONDARYID "
				+ "from MULTIREADSCANBATCHCONTENTS C where C.MULTIREADSCANBATCH_ID = ? and C.UNIQUEITEM_ID is not null and C.MULTIREADEXCEPTION_ID is null "
				+ "and C.SCAN_ID is null" + (subBatchNumber == null ? "" : " and C.SUBBATCHNUMBER = ?") + " order by C.MULTIREADSCANBATCHCONTENTS_ID"))
		{
			select.setLong(1, batchID);
			if (subBatchNumber != null)
				select.setInt(2, subBatchNumber);
			try (ResultSet rs = select.executeQuery())
			{
				while (rs.next())
				{
					long contentsID = rs.getLong(1);
					long uniqueItemID = rs.getLong(2);
					Object previousStay = rs.getObject(9);
					Object newStay = stayID == null ? previousStay : stayID;
					Object status = kind.stayType == 0 || inCirculation == null ? rs.getObject(10) : inCirculation;
					long scanID = ((Number) first(conn, "select SEQ_SCAN.nextval from dual")).longValue();
					update(conn, "insert into SCAN (SCAN_ID, BUSINESSUNIT_ID, PRIMARYID, SECONDARYID, SCANTIMESTAMP, SCANSTATION, TRANSACTIONTYPE_ID, "
							+ "UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, WEAREREMPLOYMENT_LINK_ID, PRODUCT_LINK_ID, "
							+ "SIZEDEFINITION_LINK_ID, STAY_ID, PREVSTAY_ID, STATUS_ID, REASONCODE_ID, CUSTOMEROWNED, ISSUEDATE, YEAR, WEEK, DAYNO, "
							+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, "
							+ "(select max(L.UNIQUEITEM_LINK_ID) from UNIQUEITEM_LINK L where L.UNIQUEITEM_ID = ?), "
							+ "(select max(L.CUSTOMER_LINK_ID) from CUSTOMER_LINK L where L.CUSTOMER_ID = ?), "
							+ "(select max(L.DISTRIBUTIONPOINT_LINK_ID) from DISTRIBUTIONPOINT_LINK L where L.DISTRIBUTIONPOINT_ID = ?), "
							+ "(select max(L.WEAREREMPLOYMENT_LINK_ID) from WEAREREMPLOYMENT_LINK L where L.WEAREREMPLOYMENT_ID = ?), "
							+ "(select P.PRODUCT_LINK_ID from PRODUCT P where P.PRODUCT_ID = ?), "
							+ "(select S.SIZEDEFINITION_LINK_ID from SIZEDEFINITION S where S.SIZEDEFINITION_ID = ?), "
							+ "?, ?, ?, ?, ?, trunc(sysdate), ?, ?, ?, ?, ?)",
							scanID, businessUnitID, rs.getString(3), rs.getString(12), now, scanStation, transactionTypeID, uniqueItemID, rs.getObject(4),
							rs.getObject(5), rs.getObject(6), rs.getObject(7), rs.getObject(8), newStay, previousStay, status, reasonID, rs.getString(11),
							today.get(IsoFields.WEEK_BASED_YEAR), today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR), today.getDayOfWeek().getValue(), sysUserID,
							now);
					update(conn, "update UNIQUEITEM set PREVSTAY_ID = STAY_ID, STAY_ID = ?, STAYCHANGEDATE = case when ? = 1 then ? else STAYCHANGEDATE end, "
							+ "PREVSTATUS_ID = STATUS_ID, STATUS_ID = ?, STATUSCHANGEDATE = case when ? = 1 then ? else STATUSCHANGEDATE end, "
							+ "LASTSCANDATE = ?, LASTINSCANDATE = case when ? = 1 then ? else LASTINSCANDATE end, "
							+ "LASTOUTSCANDATE = case when ? = 1 then ? else LASTOUTSCANDATE end, "
							+ "WASHESTOTAL = nvl(WASHESTOTAL, 0) + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?",
							newStay, stayID == null ? 0 : 1, changeDate, status, kind.stayType == 0 ? 0 : 1, changeDate, now, kind.inscan ? 1 : 0, now,
							kind.outscan ? 1 : 0, now, kind.inscan ? 1 : 0, sysUserID, now, uniqueItemID);
					if (kind.deliveryScan)
					{
						// the garment waits for its delivery note, as the single outscan leaves it
						update(conn, "insert into DELIVERYSCAN (BUSINESSUNIT_ID, SCANTIMESTAMP, UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID, "
								+ "WEAREREMPLOYMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, DELIVERYPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, "
								+ "FINISHINGMETHOD_ID, FROMSTOCK, PREVIOUSSTAY_ID, SYSTEMUSER_ID, TIMESTAMP, PLANTDEPARTMENT_ID, CHARGEWASHING, "
								+ "OUTSCANNODELIVERY, INTERNALPROCESSINGBU_ID, SCANSTATION) select ?, ?, "
								+ "(select max(L.UNIQUEITEM_LINK_ID) from UNIQUEITEM_LINK L where L.UNIQUEITEM_ID = U.UNIQUEITEM_ID), "
								+ "(select max(L.CUSTOMER_LINK_ID) from CUSTOMER_LINK L where L.CUSTOMER_ID = ?), "
								+ "(select max(L.WEAREREMPLOYMENT_LINK_ID) from WEAREREMPLOYMENT_LINK L where L.WEAREREMPLOYMENT_ID = ?), "
								+ "(select max(L.DISTRIBUTIONPOINT_LINK_ID) from DISTRIBUTIONPOINT_LINK L where L.DISTRIBUTIONPOINT_ID = ?), "
								+ "(select max(L.DELIVERYPOINT_LINK_ID) from DELIVERYPOINT_LINK L, DISTRIBUTIONPOINT D where D.DISTRIBUTIONPOINT_ID = ? "
								+ "and L.DELIVERYPOINT_ID = D.DELIVERYPOINT_ID), "
								+ "(select max(L.PRODUCT_LINK_ID) from PRODUCT_LINK L where L.PRODUCT_ID = U.PRODUCT_ID), "
								+ "(select max(L.SIZEDEFINITION_LINK_ID) from SIZEDEFINITION_LINK L where L.SIZEDEFINITION_ID = U.SIZEDEFINITION_ID), "
								+ "U.FINISHINGMETHOD_ID, nvl(U.DELIVERYFROMSTOCK, 'N'), case when U.DELIVERYFROMSTOCK = 'Y' then null else ? end, ?, ?, "
								+ "(select W.PLANTDEPARTMENT_ID from MULTIREADSCANBATCH B, WORKSTATION W where W.WORKSTATION_ID = B.WORKSTATION_ID "
								+ "and B.MULTIREADSCANBATCH_ID = ?), 'Y', 0, ?, ? from UNIQUEITEM U where U.UNIQUEITEM_ID = ?",
								businessUnitID, now, rs.getObject(4), rs.getObject(6), rs.getObject(5), rs.getObject(5), previousStay, sysUserID, now,
								batchID, businessUnitID, scanStation, uniqueItemID);
					}
					update(conn, "update MULTIREADSCANBATCHCONTENTS set SCAN_ID = ?, STAY_ID = ?, STATUS_ID = ?, LASTSCANTIMESTAMP = ? "
							+ "where MULTIREADSCANBATCHCONTENTS_ID = ?", scanID, newStay, status, now, contentsID);
				}
			}
		}
	}

	private static Object first(Connection conn, String sql, Object... params) throws SQLException
	{
		try (PreparedStatement stmt = conn.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	private static int update(Connection conn, String sql, Object... params) throws SQLException
	{
		try (PreparedStatement stmt = conn.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			return stmt.executeUpdate();
		}
	}
}
