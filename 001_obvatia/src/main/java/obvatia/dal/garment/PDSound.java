package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Sound;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDSound extends PersistenceDelegate<Sound>
		implements IPDSound {

	// SQL statements constants and variables
	// Oracle inserts an empty blob that is filled afterwards
	private final String CREATE_ORACLE = "insert into SOUND (SOUND_ID, FILENAME, FRAMELENGTH, ENCODING, SAMPLERATE, SAMPLESIZEINBITS, CHANNELS, FRAMESIZE, FRAMERATE, BIGENDIAN,  SYSTEMUSER_ID, TIMESTAMP, sound ) values ( "
			+ getParams(12) + ", empty_blob() )";

	/**
	 * The SQL Server insert binds 13 values, the 13th being the sound bytes, so the whole row is
	 * written in one statement.
	 */
	private final String CREATE_SQLSERVER = "insert into SOUND (SOUND_ID, FILENAME, FRAMELENGTH, ENCODING, SAMPLERATE, SAMPLESIZEINBITS, CHANNELS, FRAMESIZE, FRAMERATE, BIGENDIAN,  SYSTEMUSER_ID, TIMESTAMP, sound ) values ( "
			+ getParams(13) + " )";

	/*
	 * Blob stuff
	 */
	private static final String STOREBLOB = "update sound set sound = ? where SOUND_ID = ? ";
	private static final String LOADBLOB = "select sound from sound where SOUND_ID = ? ";
	private final BlobPDHelper pdBlob;

	/**
	 * constructor
	 */
	public PDSound() {
		// create() closes the statement built from CREATE and prepares CREATE_ORACLE or
		// CREATE_SQLSERVER itself, so this text is never executed.
		CREATE = "dummy";
		// SOUND_ID is both set (index 1) and used as the key (index 13); store() binds the same ID
		// to both. The sound column is absent, so sound data is written only through STOREBLOB.
		STORE = "update SOUND set SOUND_ID = ?, FILENAME = ?, FRAMELENGTH = ?, ENCODING = ?, SAMPLERATE = ?, SAMPLESIZEINBITS = ?, CHANNELS = ?, FRAMESIZE = ?, FRAMERATE = ?, BIGENDIAN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where SOUND_ID = ? ";
		LOAD = "select SOUND_ID, FILENAME, FRAMELENGTH, ENCODING, SAMPLERATE, SAMPLESIZEINBITS, CHANNELS, FRAMESIZE, FRAMERATE, BIGENDIAN,  SYSTEMUSER_ID, TIMESTAMP from SOUND where SOUND_ID = ? ";
		REMOVE = "delete from SOUND where SOUND_ID=? ";
		// The helper reads and writes the sound column by SOUND_ID, separately from the attribute
		// statements.
		pdBlob = new BlobPDHelper(LOADBLOB, STOREBLOB);
	}

	public ArrayList getCollection(Transaction trans, SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			// The "0=0" condition lets any criteria clause be appended with a plain " AND "
			// whether or not it is present.
			String sqlStatement = "SELECT SOUND_ID, FILENAME, FRAMELENGTH, ENCODING, SAMPLERATE, SAMPLESIZEINBITS, CHANNELS, FRAMESIZE, FRAMERATE, BIGENDIAN, SYSTEMUSER_ID, TIMESTAMP FROM SOUND "+
					"WHERE 0=0 ";
			//
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			//
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when criteria produced a clause; otherwise the statement
			// has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery(); // execute the query to obtain a result set
			// getFetchSize is a driver fetch hint, not the row count, so this is only an initial
			// capacity.
			al = new ArrayList(rs.getFetchSize()); // create a new collection
													// getFetchSize =size of the
													// resultSet

			while (rs.next()) { // navigate through all the records of the ResultSet
				long id = rs.getLong(1);
				Sound sound = new Sound(id);
				// Get Attributes
				sound.setFileName(rs.getString(2));
				sound.setFrameLength(rs.getLong(3));
				sound.setEncoding(rs.getInt(4));
				sound.setSampleRate(rs.getFloat(5));
				sound.setSampleSizeInBits(rs.getInt(6));
				sound.setChannels(rs.getInt(7));
				sound.setFrameSize(rs.getInt(8));
				sound.setFrameRate(rs.getFloat(9));
				// "Y".equals maps both a null column and any value other than "Y" to false.
				sound.setBigEndian("Y".equals(rs.getString(10)));
				sound.setSystemUserID(rs.getLong(11));
				sound.setTimestamp(rs.getTimestamp(12));
				// the BLOB is not loaded here !
				al.add(sound);
			} // end of while
		} catch (Exception e) { // exception
			// If the handler returns instead of throwing, the method returns null or a partly
			// filled list.
			ExceptionHandlerServer.handle(e);
		} finally { // close the resources
			DbUtils.close(rs, stmt);
		}
		return al; // return the collection
	}

	/**
	 * Method to load the object Sound using the ID of the object
	 * 
	 * @param conn
	 *            Connection to the DB
	 * @param stmt
	 *            manage the query
	 * @throws Exception
	 * @return void
	 * @preconditions the Sound is not null
	 * @postconditions the Sound attributes are setted
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt,
			Sound po) throws Exception {
		Sound sound = po;
		// Only SOUND_ID is bound; the sound data is not read here but by loadDetails.
		stmt.setLong(1, sound.getID()); // Set the query (id)
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(); // execute the query
			if (rs.next()) {

				// Attributes loads
				sound.setFileName(rs.getString(2));
				sound.setFrameLength(rs.getLong(3));
				sound.setEncoding(rs.getInt(4));
				sound.setSampleRate(rs.getFloat(5));
				sound.setSampleSizeInBits(rs.getInt(6));
				sound.setChannels(rs.getInt(7));
				sound.setFrameSize(rs.getInt(8));
				sound.setFrameRate(rs.getFloat(9));
				sound.setBigEndian("Y".equals(rs.getString(10)));

				// Attributes loads
				sound.setSystemUserID(rs.getLong(11));
				sound.setTimestamp(rs.getTimestamp(12));
			}
			else {
				// A missing row is reported as an SQLException carrying the NO_DATA_FOUND code,
				// not as an untouched object.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally { // close the resources
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(Transaction trans, Sound obj) throws ServerArchipelException {
		final Sound sound = obj;
		// The blob is fetched by ID in its own query, so loadInfo must have run or the ID must
		// already be set.
		byte[] buffer = this.pdBlob.loadInfo(trans, sound.getID());
		sound.setSound(buffer);
	}

	/**
	 * Methot to create a new Sound PO
	 * 
	 * @param conn
	 *            to the Data Base
	 * @parm stmt to store the object
	 * @param po
	 *            Sound to be created
	 * @throws Exception
	 * @return the new ID !
	 * @preconditions the conection is not null
	 * @postconditions the Sound is stored !
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt,
			Sound po, long sysUserID) throws Exception {
		Sound sound = po;
		// The ID stays -1 if getting the next ID fails before assignment.
		long id = -1;
		try {
			try {
				id = getTableNextID(conn, "SOUND"); // Get the unused ID
			} catch (Exception ex) {
				// Any failure to get the next ID is replaced by an SQLException with the bundle
				// message, and the original cause is dropped.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The passed statement is closed before another is prepared on the same variable, so
			// it is not left open.
			stmt.close();
			boolean isOracleConn = this.pdBlob.isOracleConnection();
			stmt = conn.prepareStatement(isOracleConn ? CREATE_ORACLE : CREATE_SQLSERVER);
			// The ID is set on the object before the insert runs, so it keeps the ID even if the
			// insert fails.
			sound.setID(id);
			// Set the values of stmt
			stmt.setLong(1, id);
			stmt.setString(2, sound.getFileName());
			stmt.setLong(3, sound.getFrameLength());
			stmt.setInt(4, sound.getEncoding());
			stmt.setFloat(5, sound.getSampleRate());
			stmt.setInt(6, sound.getSampleSizeInBits());
			stmt.setInt(7, sound.getChannels());
			stmt.setInt(8, sound.getFrameSize());
			stmt.setFloat(9, sound.getFrameRate());
			// Endianness is stored as "Y" or "N"; the readers treat only "Y" as true.
			stmt.setString(10, sound.isBigEndian() ? "Y" : "N");
			stmt.setLong(11, sysUserID);
			stmt.setTimestamp(12, new java.sql.Timestamp(System.currentTimeMillis()));
			// Only the SQL Server statement has a 13th placeholder; binding it on Oracle would
			// fail.
			if (!isOracleConn) {
			stmt.setBytes(13, sound.getSoundData());
			}
			stmt.execute(); // execute
		} catch (Exception ex) { // Exception
			ExceptionHandlerServer.handle(ex);
		} finally { // close the statement
			DbUtils.close(stmt);
		}
		return id; // return the new ID
	}

	/**
	 * On SQL Server the bytes were already inserted by create(), so nothing more is written here.
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, Sound po)
			throws ServerArchipelException {
		// on Oracle the sound data is written into the blob after the row exists
		if (this.pdBlob.isOracleConnection()) {
			Sound sound = po;
			this.pdBlob.storeBlob(trans, sound.getID(), sound.getSoundData());
		}
	}
	
	/**
	 * Because store() never writes the sound column, every store also rewrites the sound data,
	 * on SQL Server with a plain update of the sound column.
	 */
	@Override
	protected void actionsAfterStorePO(Transaction trans, Sound po)
			throws ServerArchipelException {
		// see actionsAfterCreatePO
		actionsAfterCreatePO(trans, po);
		if (!this.pdBlob.isOracleConnection()) {
			this.pdBlob.storeBlob(trans, po.getID(), po.getSoundData());
		}
	}
	
	/**
	 * Methot to store the changes done in a Sound PO
	 * 
	 * @param conn
	 *            to connect to the Data Base
	 * @param stmt
	 *            working query
	 * @param po
	 *            Sound to be stored (SO HAS KEY)
	 * @throws Exception
	 * @return void
	 * @preconditions Sound !=null Sound is created
	 * @postconditions Sound is stored
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, Sound po, long sysUserID)
			throws Exception {
		Sound sound = po;
		try {

			// Set the values of stmt
			stmt.setLong(1, sound.getID());
			stmt.setString(2, sound.getFileName());
			stmt.setLong(3, sound.getFrameLength());
			stmt.setInt(4, sound.getEncoding());
			stmt.setFloat(5, sound.getSampleRate());
			stmt.setInt(6, sound.getSampleSizeInBits());
			stmt.setInt(7, sound.getChannels());
			stmt.setInt(8, sound.getFrameSize());
			stmt.setFloat(9, sound.getFrameRate());
			stmt.setString(10, sound.isBigEndian() ? "Y" : "N");
			stmt.setLong(11, sysUserID);
			stmt.setTimestamp(12, new java.sql.Timestamp(System.currentTimeMillis()));
			// the condition
			stmt.setLong(13, sound.getID());
			int rows = stmt.executeUpdate(); // execute the query
			// Zero updated rows means no sound has this ID, and this is reported as NO_DATA_FOUND.
			if (rows == 0) {
				throw new SQLException("", "",
						ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception ex) { // Exception
			ExceptionHandlerServer.handle(ex);
		} finally { // close the statement
			DbUtils.close(stmt);
		}
	}

	/**
	 * @see obvatia.dal.garment.IPDSound#loadSoundForFileName(java.lang.String)
	 */
	@Override
	public PersistentObject loadSoundForFileName(String fileName) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			return loadSoundForFileName(trans, fileName);
		} finally {
			// The transaction is released even if getting or using it fails; trans may then still
			// be null.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * @see obvatia.dal.garment.IPDSound#loadSoundForFileName(java.lang.String)
	 */
	public PersistentObject loadSoundForFileName(Transaction trans,
			String fileName) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		Sound sound = null;
		ResultSet rs = null;
		try {
			conn = trans.getConnection();
			// The filename need not be unique; only the first row returned is used.
			String sqlStatement = "select sound_id, filename, framelength, encoding, samplerate, samplesizeinbits, channels, framesize, framerate, bigendian, systemuser_id, timestamp from SOUND where filename = ? ";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setString(1, fileName);
			rs = stmt.executeQuery();
			if (rs.next()) {
				sound = new Sound(rs.getLong(1));
				sound.setFileName(rs.getString(2));
				sound.setFrameLength(rs.getLong(3));
				sound.setEncoding(rs.getInt(4));
				sound.setSampleRate(rs.getFloat(5));
				sound.setSampleSizeInBits(rs.getInt(6));
				sound.setChannels(rs.getInt(7));
				sound.setFrameSize(rs.getInt(8));
				sound.setFrameRate(rs.getFloat(9));
				// Unlike the other readers, a null BIGENDIAN here throws instead of giving false.
				sound.setBigEndian(rs.getString(10).equals("Y"));
				sound.setSystemUserID(rs.getLong(11));
				sound.setTimestamp(rs.getTimestamp(12));
				//
				// NOTE BLOB SHOULD BE LOADED
				//
				sound.setSound(this.pdBlob.loadInfo(trans, sound.getID()));
			}
		} catch (Exception ex) { // Exception
			ExceptionHandlerServer.handle(ex);
		} finally { // close the resources
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		// Returns null when no sound has this filename.
		return sound;
	}

	/**
	 * @see obvatia.dal.garment.IPDSound#getAllFlagSoundsForDialog(obvatia.dal.Transaction trans, String)
	 */
	public ArrayList getAllFlagSoundsForDialogOLD(Transaction trans, String dialogName)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select F.SOUND_ID "+
					"from FLAGOPTIONS FO, FLAG F, DIALOGS "+
					"where FO.DIALOG_ID = DIALOGS.DIALOG_ID "+
					"and DIALOGS.CODE = ? "+
					"and FO.SHOW = 'Y' "+
					"and FO.FLAG_ID = F.FLAG_ID "+
					"and F.SOUND_ID is not null ";
			//
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, dialogName);
			rs = stmt.executeQuery(); // execute the query to obtain a result set
			al = new ArrayList(rs.getFetchSize()); // create a new collection
													// getFetchSize =size of the
													// resultSet

			while (rs.next()) { // navigate through all the records of the ResultSet
				Sound sound = new Sound(rs.getLong(1));
				// Each row triggers a separate load, so N sounds cost N extra queries.
				load(trans, sound);
				al.add(sound);
			} // end of while
		} catch (Exception e) { // exception
			ExceptionHandlerServer.handle(e);
		} finally { // close the resources
			DbUtils.close(rs, stmt);
		}
		return al; // return the collection
	}

	/**
	 * @see obvatia.dal.garment.IPDSound#getAllFlagSoundsForDialog(obvatia.dal.Transaction trans, String)
	 */
	@Override
	public ArrayList getAllFlagSoundsForDialog(Transaction trans, String dialogName)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		byte[] buff = null;
		InputStream instream = null;
		try {
			// The blob comes inline with the attributes, so no extra query is needed per row;
			// SYSTEMUSER_ID and TIMESTAMP are not selected and stay unset.
			String sqlStatement = "select F.SOUND_ID "+
					", S.FILENAME, S.FRAMELENGTH, S.ENCODING, S.SAMPLERATE, S.SAMPLESIZEINBITS, S.CHANNELS, S.FRAMESIZE"+
					", S.FRAMERATE, S.BIGENDIAN"+
					", S.SOUND "+
					"from FLAGOPTIONS FO, FLAG F join SOUND S on S.SOUND_ID = F.Sound_Id, DIALOGS "+
					"where FO.DIALOG_ID = DIALOGS.DIALOG_ID "+
					"and DIALOGS.CODE = ? "+
					"and FO.SHOW = 'Y' "+
					"and FO.FLAG_ID = F.FLAG_ID "+
					"and F.SOUND_ID is not null ";
			//
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, dialogName);
			rs = stmt.executeQuery(); // execute the query to obtain a result set
			al = new ArrayList(rs.getFetchSize()); // create a new collection
													// getFetchSize =size of the
													// resultSet

			while (rs.next()) { // navigate through all the records of the ResultSet
				Sound sound = new Sound(rs.getLong(1));
				sound.setFileName(rs.getString(2));
				sound.setFrameLength(rs.getLong(3));
				sound.setEncoding(rs.getInt(4));
				sound.setSampleRate(rs.getFloat(5));
				sound.setSampleSizeInBits(rs.getInt(6));
				sound.setChannels(rs.getInt(7));
				sound.setFrameSize(rs.getInt(8));
				sound.setFrameRate(rs.getFloat(9));
				sound.setBigEndian(rs.getString(10).equals("Y"));
				// SOUND
				Blob blob = rs.getBlob(11);
				instream = blob.getBinaryStream();
				// The buffer is sized from the blob length cast to int, e.g. a 44100-byte blob
				// gives a 44100-byte array; the cast would not hold a length above
				// Integer.MAX_VALUE.
				buff = new byte[(int) blob.length()];
				if (blob.length() != 0) {
					// Reading repeats until the whole buffer is filled.
					new DataInputStream(instream).readFully(buff);
				}
				// The stream is closed per row; if reading throws, this is skipped and it is left
				// to the outer handler.
				instream.close();
				sound.setSound(buff);
				//
				al.add(sound);
			} // end of while
		} catch (Exception e) { // exception
			ExceptionHandlerServer.handle(e);
		} finally { // close the resources
			DbUtils.close(rs, stmt);
		}
		return al; // return the collection
	}	

}
