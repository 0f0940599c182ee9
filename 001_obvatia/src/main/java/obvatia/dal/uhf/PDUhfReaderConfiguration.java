/*
 * Persists UHF reader configurations in the UHFREADERCONFIGURATION table and reads them back with
 * their plant, model, region, brand and attached workstation. The constructor stores fixed insert,
 * update, delete, single-row select and lock statements in inherited fields. create and store fill
 * the caller-prepared insert or update through createOrStore, and loadInfo fills an object from
 * the single-row select. loadDetails then adds model, region, antenna, frequency, workstation and
 * plant data through the delegate fields and two private queries. getCollection runs one joined
 * search filtered by a SelectionCriteria, and after each create or store the antenna and frequency
 * child rows are written under the configuration's ID.
 */
package obvatia.dal.uhf;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.uhf.UhfDeviceCapabilities;
import obvatia.bl.uhf.UhfReaderBrand;
import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.bl.uhf.UhfReaderModel;
import obvatia.bl.uhf.UhfRegion;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Delegate typed on UhfReaderConfiguration. The column order of each SQL string below is tied to
 * the order in which the read and bind methods walk their index counter, so a column added to one
 * statement must be added at the same position in the matching reader or binder.
 */
@Repository
public final class PDUhfReaderConfiguration extends PersistenceDelegate<UhfReaderConfiguration> implements IPDUhfReaderConfiguration {
    
    /**
     * Used only by loadDetails, to load the reader model.
     */
    private IPDUhfReaderModel pdUhfReaderModel;
    /**
     * Used only by loadDetails, to fill the region through its loadInfo call.
     */
    private IPDUhfRegion pdUhfRegion;
    /**
     * Loads antenna configurations in loadDetails and writes them in both the after-create and the
     * after-store hooks.
     */
    private IPDUhfAntennaConfiguration pdUhfAntennaConfiguration;
    /**
     * Unlike the other delegates, this one is also called once per row in getCollection, so each
     * search issues one extra frequency load for every configuration returned.
     */
    private IPDUhfReaderFrequency pdUhfReaderFrequency;

    /**
     * Creates a new instance of <code>PDUhfReaderConfiguration</code>. 
     */
    public PDUhfReaderConfiguration() {
        // The five statement strings are built once per instance by the static builders below and
        // left in the inherited fields for create, store, remove, load and the lock step. The
        // builders' placeholder order must match createOrStore and loadInfo.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }
    
    /**
     * Runs one joined query over configurations with their plant, model, region and brand. It can
     * restrict results to the current user's plants, to readers free for a given workstation, and
     * by SINGLEMULTI, then appends the generic WHERE built from the remaining criteria. The three
     * special conditions are removed from sc, which changes the caller's object, before
     * getSQLWhere sees it. Each row is mapped by position into a new configuration.
     */
    public ArrayList<UhfReaderConfiguration> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<UhfReaderConfiguration> al = null;
        try {
            // A null criteria becomes an empty one, so the lookups below need no null checks.
            if ( sc == null )
                sc = new SelectionCriteria();

            SelectionCriteria.ConditionObject co = null;

            // BEGIN - Get plants that are in the same businessunit of the current user
            boolean filterOnPlantForCurrentUser = false;

            // Only the presence of this condition matters; its value is never read. It is removed
            // because it names no column, and getDBColumnByProperty has no entry for it.
            co = sc.getConditionForField("PLANTS_OF_CURRENT_USER");
            if ( co != null ) {
               filterOnPlantForCurrentUser=true;
               sc.removeCondition(co);
            }
            // END

            // BEGIN - Get filter on workstation id
            long workstationID = -1;
            // -1 means no filter, so a condition carrying -1 also gives no workstation
            // restriction. The value must be a Long; any other type throws ClassCastException,
            // which the outer catch passes to the exception handler.
            co = sc.getConditionForField("workstationFilter");
            if (co != null) {
                workstationID = (Long)co.value;
                sc.removeCondition(co);
            }
            // END
            
            SelectionCriteria.ConditionObject coSingleMulti = sc.getConditionForField("SINGLEMULTI");
            String strSingleMulti = null;
            
            if (coSingleMulti != null) {
                int singleMultiVal = 0;
                try {
                    // Any failure, including a non-String value failing the cast, leaves the value
                    // at 0.
                    singleMultiVal = Integer.parseInt((String) coSingleMulti.value);
                } catch (Exception e) {
                }
                // 0 maps to S and every other number maps to M. For example, "1" and "5" both give
                // M, while "abc" fails to parse, stays 0 and gives S.
                String strVal = (singleMultiVal == 0) ? "S" : "M";
                // The clause uses the condition's own relational operator and is prefixed with
                // and, so it extends the fixed WHERE. No parameter is bound for it in this method.
                // The condition is then removed so getSQLWhere does not add it a second time.
                strSingleMulti = " and " + getOneWhereClause("SINGLEMULTI", "a.singlemulti", coSingleMulti.relOperator, strVal, true);
                sc.removeCondition(coSingleMulti);
            }
                        
            // Column positions are fixed: 1 to 5 hold the reader basics and 6 to 8 the plant,
            // model and region keys. 9 to 21 hold reader settings ending with antennahub, and 22
            // to 24 hold user, timestamp and timeout. 25 to 30 hold plant code and name, model
            // name and sensitivity, and region name and power. 31 to 33 hold the brand, 34 to 36
            // the workstation, and 37 to 43 the device capabilities. The left join keeps readers
            // with no workstation, giving NULLs in 34 to 36, and a reader linked to several
            // workstations yields one row per link.
            String sqlStatement = "SELECT a.uhfreaderconfiguration_id, a.singlemulti, a.ipaddress, a.portnumber, a.description \n" +
                                  "       , a.plant_id, a.uhfreadermodel_id, a.uhfregion_id, a.freqautoset, a.maxnumberantennas \n" +
                                  "       , a.readermode, a.searchmode, a.sessionnumber, a.minpower, a.maxpower, a.incrementpower \n" +
                                  "       , a.readerstartstopcontrol, a.sensorconfiguration, a.ldcemptyfieldtimeout, a.ldcfieldpinginterval, a.antennahub \n" +
                                  "       , a.systemuser_id, a.timestamp, a.timeoutperiod, p.code, p.name, m.name, m.maxsensitivity, r.name, r.maxpower \n" +
                                  "       , b.uhfreaderbrand_id, b.brandnumber, b.name \n" +
                                  "       , wuhf.workstation_id, wuhf.code, wuhf.description \n" +
                                  "       , a.readerfirmwareversion, a.rxsensitivitystep, a.minrxsensitivity, a.maxrxsensitivity, a.minrxsensitivityindex, a.maxrxsensitivityindex, a.countrycode \n" +
                                  "FROM uhfreaderconfiguration a \n" +
                                  "     LEFT OUTER JOIN  \n" +
                                  "     ( SELECT w.workstation_id, w.code, w.description, wh.uhfreaderconfiguration_id \n" +
                                  "       FROM workstation w, workstationuhfreader wh \n" +
                                  "       WHERE w.workstation_id = wh.workstation_id) wuhf \n" +
                                  "     ON a.uhfreaderconfiguration_id = wuhf.uhfreaderconfiguration_id \n" +
                                  "     , plant p, uhfreadermodel m, uhfregion r, uhfreaderbrand b \n" +
                                  "WHERE a.plant_id = p.plant_id \n" +
                                  "      AND a.uhfreadermodel_id = m.uhfreadermodel_id \n" +
                                  "      AND a.uhfregion_id = r.uhfregion_id \n" +
                                  "      AND m.uhfreaderbrand_id = b.uhfreaderbrand_id \n ";

            // Appended directly after the fixed WHERE, before any clause that carries a
            // placeholder.
            if (strSingleMulti != null)
               sqlStatement += strSingleMulti;
            
            if ( filterOnPlantForCurrentUser ) {
                // Limits plants to those of business units granted to the current user's user
                // group. Its single placeholder takes trans.getSysUserID() and must stay the first
                // placeholder in the text, because binding starts with it.
                sqlStatement += " AND a.plant_id IN (SELECT bu.plant_id FROM businessunit bu, businessunitsperusergroup bug, systemuser su \n" +
                                "                    WHERE su.systemuser_id = ? \n" +
                                "                    AND bug.usergroup_id = su.usergroup_id \n" +
                                "                    AND bu.businessunit_id = bug.businessunit_id) ";
            }
            
            // BEGIN - Filter on workstation id
            if ( workstationID != -1 ) {
                // Keeps readers that have no workstation link or are linked only to the given
                // workstation. For workstation 7, a reader linked to 7 stays, a reader linked to 3
                // is dropped, and an unlinked reader stays.
                sqlStatement += " AND NOT EXISTS\n" +
                                " (SELECT 1\n" +
                                "          FROM WORKSTATIONUHFREADER WUR\n" +
                                "         WHERE WUR.UHFREADERCONFIGURATION_ID = a.UHFREADERCONFIGURATION_ID\n" +
                                "           AND WUR.WORKSTATION_ID != ?)";
            }
            // END
            
            String sqlWhere = getSQLWhere(sc);
            // A null result means there is no generic clause, so neither the AND nor the generic
            // binding below is added.
            if ( sqlWhere != null )
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            
            stmt = con.prepareStatement(sqlStatement);
            
            // Placeholders are bound in the order they appear in the text: user ID, then
            // workstation ID, then the generic criteria starting at whatever index has been
            // reached. With both filters on, the generic values start at 3; with neither, they
            // start at 1.
            int index = 1;
            
            if ( filterOnPlantForCurrentUser )
                stmt.setLong(index++, trans.getSysUserID());
            
            if ( workstationID != -1 )
                stmt.setLong(index++, workstationID);            
            
            if ( sqlWhere != null )
                doBindVariables(index, stmt, sc);
            
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; a value of 0 is valid and just starts an
            // empty list that grows.
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                // index restarts at 1 for every row and walks the 43 columns in select order.
                index = 1;
                UhfReaderConfiguration uhfReaderConfiguration = new UhfReaderConfiguration(rs.getLong(index++));
                uhfReaderConfiguration.setSingleMulti(rs.getString(index++));
                uhfReaderConfiguration.setIpAddress(rs.getString(index++));
                uhfReaderConfiguration.setPortNumber(rs.getInt(index++));
                uhfReaderConfiguration.setDescription(rs.getString(index++));
                uhfReaderConfiguration.setPlant(new Plant(rs.getLong(index++)));
                uhfReaderConfiguration.setUhfreadermodel(new UhfReaderModel(rs.getLong(index++)));
                uhfReaderConfiguration.setUhfRegion(new UhfRegion(rs.getLong(index++)));
                uhfReaderConfiguration.setFreqAutoset(rs.getInt(index++));
                uhfReaderConfiguration.setMaxNumberAntennas(rs.getInt(index++));
                uhfReaderConfiguration.setReaderMode(rs.getInt(index++));
                uhfReaderConfiguration.setSearchMode(rs.getInt(index++));
                uhfReaderConfiguration.setSessionNumber(rs.getInt(index++));
                uhfReaderConfiguration.setMinPower(rs.getInt(index++));
                uhfReaderConfiguration.setMaxPower(rs.getInt(index++));
                uhfReaderConfiguration.setIncrementPower(rs.getInt(index++));
                uhfReaderConfiguration.setReaderStartStopControl(rs.getInt(index++));
                uhfReaderConfiguration.setSensorConfiguration(rs.getInt(index++));
                uhfReaderConfiguration.setLDCEmptyFieldTimeout(rs.getLong(index++));
                uhfReaderConfiguration.setLDCFieldPingInterval(rs.getLong(index++));                
                // Only the exact string Y reads as true; N, NULL or any other value reads as
                // false.
                uhfReaderConfiguration.setAntennaHub("Y".equals(rs.getString(index++)));
                uhfReaderConfiguration.setSystemUserID(rs.getLong(index++));
                uhfReaderConfiguration.setTimestamp(rs.getTimestamp(index++));
                uhfReaderConfiguration.setTimeOutPeriod(rs.getInt(index++));
                uhfReaderConfiguration.getPlant().setCode(rs.getString(index++));
                uhfReaderConfiguration.getPlant().setName(rs.getString(index++));
                uhfReaderConfiguration.getUhfreadermodel().setName(rs.getString(index++));
                uhfReaderConfiguration.getUhfreadermodel().setMaxSensitivity(rs.getLong(index++));
                uhfReaderConfiguration.getUhfRegion().setName(rs.getString(index++));
                uhfReaderConfiguration.getUhfRegion().setMaxPower(rs.getDouble(index++));
                uhfReaderConfiguration.getUhfreadermodel().setUhfBrand(new UhfReaderBrand(rs.getLong(index++)));
                uhfReaderConfiguration.getUhfreadermodel().getUhfBrand().setBrandNumber(rs.getLong(index++));
                uhfReaderConfiguration.getUhfreadermodel().getUhfBrand().setName(rs.getString(index++));
                long id = rs.getLong(index++);
                // getLong returns 0 for NULL, so wasNull detects a reader with no workstation. In
                // that case the code and description columns are skipped so that index still lands
                // on column 37 for the firmware version. After reading column 34, index is 35, and
                // the two increments bring it to 37.
                if ( !rs.wasNull() )
                    uhfReaderConfiguration.setAttachedWorkstation(new DTOCode(id, rs.getString(index++), rs.getString(index++)));
                else {
                    uhfReaderConfiguration.setAttachedWorkstation(null);
                    index++;
                    index++;
                }
                
                // -------  additional device capabilities ---------
                if (uhfReaderConfiguration.getAdditionalDeviceCapabilities() == null) {
                    // Created only when the new object has none, so the capability setters below
                    // always have a target.
                    uhfReaderConfiguration.setAdditionalDeviceCapabilities(new UhfDeviceCapabilities());
                }

                String readerFirmwareVersion = rs.getString(index++);
                if (rs.wasNull())
                    uhfReaderConfiguration.getAdditionalDeviceCapabilities().setReaderFirmwareVersion(null);
                else
                    uhfReaderConfiguration.getAdditionalDeviceCapabilities().setReaderFirmwareVersion(readerFirmwareVersion);

                // -999 marks a NULL value in the database
                int rxSensitivityStep = rs.getInt(index++);
                // getInt returns 0 for SQL NULL, so wasNull is what tells a stored 0 apart from a
                // missing value. The same pattern repeats for the five columns that follow.
                if (rs.wasNull())
                    uhfReaderConfiguration.getAdditionalDeviceCapabilities().setRxSensitivityStep(-999);
                else
                    uhfReaderConfiguration.getAdditionalDeviceCapabilities().setRxSensitivityStep(rxSensitivityStep);

                int minRxSensitivity = rs.getInt(index++);
                if (rs.wasNull())
                    uhfReaderConfiguration.getAdditionalDeviceCapabilities().setMinRxSensitivity(-999);
                else
                    uhfReaderConfiguration.getAdditionalDeviceCapabilities().setMinRxSensitivity(minRxSensitivity);

                int maxRxSensitivity = rs.getInt(index++);
                if (rs.wasNull())
                    uhfReaderConfiguration.getAdditionalDeviceCapabilities().setMaxRxSensitivity(-999);
                else
                    uhfReaderConfiguration.getAdditionalDeviceCapabilities().setMaxRxSensitivity(maxRxSensitivity);

                int minRxSensitivityIndex = rs.getInt(index++);
                if (rs.wasNull())
                    uhfReaderConfiguration.getAdditionalDeviceCapabilities().setMinRxSensitivityIndex(-999);
                else
                    uhfReaderConfiguration.getAdditionalDeviceCapabilities().setMinRxSensitivityIndex(minRxSensitivityIndex);

                int maxRxSensitivityIndex = rs.getInt(index++);
                if (rs.wasNull())
                    uhfReaderConfiguration.getAdditionalDeviceCapabilities().setMaxRxSensitivityIndex(-999);
                else
                    uhfReaderConfiguration.getAdditionalDeviceCapabilities().setMaxRxSensitivityIndex(maxRxSensitivityIndex);

                int countryCode = rs.getInt(index++);
                if (rs.wasNull())
                    uhfReaderConfiguration.getAdditionalDeviceCapabilities().setCountryCode(-999);
                else
                    uhfReaderConfiguration.getAdditionalDeviceCapabilities().setCountryCode(countryCode);
                // -----------------------------------------------                
                
                uhfReaderConfiguration.setAllUhfReaderFrequency(pdUhfReaderFrequency.loadAll(trans,uhfReaderConfiguration.getID()));
                
                al.add(uhfReaderConfiguration);
               
            } // rs.next
        } catch (Exception e) {
            // Any failure goes to the handler. If the handler returns without throwing, al is
            // returned as null when the failure came before the list was created, or holding only
            // the rows mapped so far.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // Closes the result set and statement whatever happened above; errors while
                // closing go to the same handler.
                DbUtils.close(rs, stmt);
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
        return al;
    }
    
    /* (non-Javadoc)
     * @see PersistenceDelegate.loadInfo
     */
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, UhfReaderConfiguration po) throws Exception {
        // Fills po in place from the single-row select. stmt is prepared by the caller, and only
        // the result set is closed here, so the statement stays with its owner.
        int index = 1;
        UhfReaderConfiguration uhfReaderConfiguration = po;
        ResultSet rs = null;
        try {
            // The configuration ID is the only placeholder.
            stmt.setLong(1, uhfReaderConfiguration.getID());
            rs = stmt.executeQuery();
            // When no row is found, an SQLException is raised whose vendor code is NO_DATA_FOUND,
            // the same code createOrStore uses when an update hits no row.
            if (rs.next()) {
                // Column 1 is the ID that po already holds, so reading starts at 2. The order
                // follows getSQLSelectOneRecord, where user, timestamp and timeout come before the
                // reader settings, unlike in getCollection's query.
                index = 2;
                uhfReaderConfiguration.setSingleMulti(rs.getString(index++));
                uhfReaderConfiguration.setIpAddress(rs.getString(index++));
                uhfReaderConfiguration.setPortNumber(rs.getInt(index++));
                uhfReaderConfiguration.setDescription(rs.getString(index++));
                uhfReaderConfiguration.setPlant(new Plant(rs.getLong(index++)));
                uhfReaderConfiguration.setUhfreadermodel(new UhfReaderModel(rs.getLong(index++)));
                uhfReaderConfiguration.setUhfRegion(new UhfRegion(rs.getLong(index++)));
                uhfReaderConfiguration.setFreqAutoset(rs.getInt(index++));
                uhfReaderConfiguration.setMaxNumberAntennas(rs.getInt(index++));
                uhfReaderConfiguration.setReaderMode(rs.getInt(index++));
                uhfReaderConfiguration.setSearchMode(rs.getInt(index++));
                uhfReaderConfiguration.setSessionNumber(rs.getInt(index++));
                uhfReaderConfiguration.setMinPower(rs.getInt(index++));
                uhfReaderConfiguration.setMaxPower(rs.getInt(index++));
                uhfReaderConfiguration.setIncrementPower(rs.getInt(index++));
                uhfReaderConfiguration.setSystemUserID(rs.getLong(index++));
                uhfReaderConfiguration.setTimestamp(rs.getTimestamp(index++));
                uhfReaderConfiguration.setTimeOutPeriod(rs.getInt(index++));

                uhfReaderConfiguration.setReaderStartStopControl(rs.getInt(index++));
                uhfReaderConfiguration.setSensorConfiguration(rs.getInt(index++));
                uhfReaderConfiguration.setLDCEmptyFieldTimeout(rs.getLong(index++));
                uhfReaderConfiguration.setLDCFieldPingInterval(rs.getLong(index++));
                uhfReaderConfiguration.setAntennaHub("Y".equals(rs.getString(index++)));

                // -------  additional device capabilities ---------
                if (uhfReaderConfiguration.getAdditionalDeviceCapabilities() == null)
                    uhfReaderConfiguration.setAdditionalDeviceCapabilities(new UhfDeviceCapabilities());

                // These columns are read with plain getString and getInt, so a NULL arrives as
                // null or 0 rather than the -999 that getCollection uses.
                uhfReaderConfiguration.getAdditionalDeviceCapabilities().setReaderFirmwareVersion(rs.getString(index++));
                uhfReaderConfiguration.getAdditionalDeviceCapabilities().setRxSensitivityStep(rs.getInt(index++));
                uhfReaderConfiguration.getAdditionalDeviceCapabilities().setMinRxSensitivity(rs.getInt(index++));
                uhfReaderConfiguration.getAdditionalDeviceCapabilities().setMaxRxSensitivity(rs.getInt(index++));
                uhfReaderConfiguration.getAdditionalDeviceCapabilities().setMinRxSensitivityIndex(rs.getInt(index++));
                uhfReaderConfiguration.getAdditionalDeviceCapabilities().setMaxRxSensitivityIndex(rs.getInt(index++));
                uhfReaderConfiguration.getAdditionalDeviceCapabilities().setCountryCode(rs.getInt(index++));
                // -----------------------------------------------
            } // rs.next
            else
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        } finally {
            DbUtils.close(rs);
        }
    }
    
    /* (non-Javadoc)
     * @see PersistenceDelegate.loadDetails
     */
    @Override
    public void loadDetails(Transaction trans, UhfReaderConfiguration po) throws ServerArchipelException {
        // Expects po to carry model, region and plant objects with their IDs, as loadInfo leaves
        // them. Model and region are passed to their delegates. Antennas, frequencies and the
        // workstation are set from new values, and the plant is replaced by a fresh object.
        UhfReaderConfiguration uhfReaderConfiguration = po;
        // load the master information
        pdUhfReaderModel.load(trans, uhfReaderConfiguration.getUhfreadermodel());        
        pdUhfRegion.loadInfo(trans, uhfReaderConfiguration.getUhfRegion());
        
        // load the details information
        uhfReaderConfiguration.setAllUhfAntennaConfiguration(pdUhfAntennaConfiguration.loadAll(trans, uhfReaderConfiguration.getID()));
        uhfReaderConfiguration.setAllUhfReaderFrequency(pdUhfReaderFrequency.loadAll(trans, uhfReaderConfiguration.getID()));
        uhfReaderConfiguration.setAttachedWorkstation(getAttachedWorkstation(trans, uhfReaderConfiguration.getID()));
        // Replaces the plant object, so any plant data held earlier other than ID, code and name
        // is dropped.
        uhfReaderConfiguration.setPlant(getPlantSmallInfo(trans, uhfReaderConfiguration.getPlant().getID()));
    }
    
    /**
     * Reads the code and name of one plant. If no row matches, the returned plant holds only the
     * ID.
     */
    private Plant getPlantSmallInfo(Transaction trans, long plantId) throws ServerArchipelException {
        Plant plant = new Plant(plantId);
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " SELECT p.code, p.name \n" +
                                  " FROM plant p \n" +
                                  " WHERE p.plant_id = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            stmt.setLong(index++, plantId);
            
            rs = stmt.executeQuery();
            
            if ( rs.next() ) {
                index = 1;
                
                plant.setCode(rs.getString(index++));
                plant.setName(rs.getString(index++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }

        return plant;
    }
    
    /**
     * Returns the first workstation linked to the configuration. It returns null when there is no
     * link, or when the query fails and the handler returns without throwing.
     */
    private DTOCode getAttachedWorkstation(Transaction trans, long uhfReaderConfigurationId) throws ServerArchipelException {
        DTOCode dto = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " SELECT w.workstation_id, w.code, w.description \n" +
                                  " FROM workstation w, workstationuhfreader wh \n" +
                                  " WHERE w.workstation_id = wh.workstation_id \n" +
                                  "       AND wh.uhfreaderconfiguration_id = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            stmt.setLong(index++, uhfReaderConfigurationId);
            
            rs = stmt.executeQuery();
            
            if ( rs.next() ) {
                index = 1;
                
                long id = rs.getLong(index++);
                if ( !rs.wasNull() ) {
                    dto = new DTOCode(id, rs.getString(index++), rs.getString(index++));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }

        return dto;
    }
    
    /**
     * Binds one insert or update and executes it. On create, the next table ID is fetched first,
     * written into po and bound as parameter 1, so the shared fields start at 2. On store, the ID
     * is bound last, to the WHERE placeholder, giving 31 bound values either way. Returns the new
     * ID on create and 0 on store.
     */
    public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID,
        boolean createOperation) throws Exception {
        long id = 0L;
        int index = 1;
        UhfReaderConfiguration uhfReaderConfiguration = (UhfReaderConfiguration) po;
        if (createOperation) {
            try {
                // Any failure to get the ID is replaced by an SQLException carrying a localized
                // message; the original exception is not attached.
                id = getTableNextID(conn, "UHFREADERCONFIGURATION");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // Set before executing, so actionsAfterCreatePO can store the child rows under this
            // ID.
            uhfReaderConfiguration.setID(id);
            stmt.setLong(index++, uhfReaderConfiguration.getID());
        }

        stmt.setString(index++, uhfReaderConfiguration.getSingleMulti());
        stmt.setString(index++, uhfReaderConfiguration.getIpAddress());
        stmt.setInt(index++, uhfReaderConfiguration.getPortNumber());
        stmt.setString(index++, uhfReaderConfiguration.getDescription());
        stmt.setLong(index++, uhfReaderConfiguration.getPlant().getID());
        stmt.setLong(index++, uhfReaderConfiguration.getUhfreadermodel().getID());
        stmt.setLong(index++, uhfReaderConfiguration.getUhfRegion().getID());
        stmt.setInt(index++, uhfReaderConfiguration.getFreqAutoset());
        stmt.setInt(index++, uhfReaderConfiguration.getMaxNumberAntennas());
        stmt.setInt(index++, uhfReaderConfiguration.getReaderMode());
        stmt.setInt(index++, uhfReaderConfiguration.getSearchMode());
        stmt.setInt(index++, uhfReaderConfiguration.getSessionNumber());
        stmt.setInt(index++, uhfReaderConfiguration.getMinPower());
        stmt.setInt(index++, uhfReaderConfiguration.getMaxPower());
        stmt.setInt(index++, uhfReaderConfiguration.getIncrementPower());
        // The row always records the calling user and the current time, not values held by po.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(index++, uhfReaderConfiguration.getTimeOutPeriod());

        stmt.setInt(index++, uhfReaderConfiguration.getReaderStartStopControl());
        stmt.setInt(index++, uhfReaderConfiguration.getSensorConfiguration());
        stmt.setLong(index++, uhfReaderConfiguration.getLDCEmptyFieldTimeout());
        stmt.setLong(index++, uhfReaderConfiguration.getLDCFieldPingInterval());
        // Written as Y or N, matching the reads that treat only Y as true.
        stmt.setString(index++, uhfReaderConfiguration.hasAntennaHub() ? "Y" : "N");                
        
        // -------  additional device capabilities ---------
        stmt.setString(index++, uhfReaderConfiguration.getAdditionalDeviceCapabilities().getReaderFirmwareVersion());
        stmt.setInt(index++, uhfReaderConfiguration.getAdditionalDeviceCapabilities().getRxSensitivityStep());
        stmt.setInt(index++, uhfReaderConfiguration.getAdditionalDeviceCapabilities().getMinRxSensitivity());
        stmt.setInt(index++, uhfReaderConfiguration.getAdditionalDeviceCapabilities().getMaxRxSensitivity());
        stmt.setInt(index++, uhfReaderConfiguration.getAdditionalDeviceCapabilities().getMinRxSensitivityIndex());
        stmt.setInt(index++, uhfReaderConfiguration.getAdditionalDeviceCapabilities().getMaxRxSensitivityIndex());
        stmt.setInt(index++, uhfReaderConfiguration.getAdditionalDeviceCapabilities().getCountryCode());
        // -----------------------------------------------        

        if (!createOperation) {
            // Binds the ID to the update's WHERE placeholder.
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();

        // An update that touches no row means no configuration has that ID; it is reported with
        // the NO_DATA_FOUND code. Creates have no such check.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        return id;
    }

    @Override
    public long create(Connection conn, PreparedStatement stmt, UhfReaderConfiguration po, long sysUserID) throws Exception {
        // Create path; returns the ID chosen inside createOrStore.
        return createOrStore(conn, stmt, po, sysUserID, true);
    }

    @Override
    public void store(Connection conn, PreparedStatement stmt, UhfReaderConfiguration po, long sysUserID) throws Exception {
        // Store path; the 0 returned by createOrStore is discarded.
        createOrStore(conn, stmt, po, sysUserID, false);    
    }
    
    /**
     * 31 columns in the order loadInfo reads them; the ID placeholder is the only parameter.
     */
    private static String getSQLSelectOneRecord() {
        return " select UHFREADERCONFIGURATION_ID, SINGLEMULTI, IPADDRESS, PORTNUMBER, DESCRIPTION, PLANT_ID, UHFREADERMODEL_ID, UHFREGION_ID, FREQAUTOSET, MAXNUMBERANTENNAS, READERMODE, SEARCHMODE, SESSIONNUMBER, MINPOWER, MAXPOWER, INCREMENTPOWER, SYSTEMUSER_ID, TIMESTAMP, TIMEOUTPERIOD,   READERSTARTSTOPCONTROL, SENSORCONFIGURATION, LDCEMPTYFIELDTIMEOUT, LDCFIELDPINGINTERVAL, ANTENNAHUB, READERFIRMWAREVERSION, RXSENSITIVITYSTEP, MINRXSENSITIVITY, MAXRXSENSITIVITY, MINRXSENSITIVITYINDEX, MAXRXSENSITIVITYINDEX, COUNTRYCODE  from UHFREADERCONFIGURATION  where UHFREADERCONFIGURATION_ID = ? ";
    }
    
    private static String getSQLInsert() {
        // The column list must follow the bind order of createOrStore's create path; the count
        // passed to getParams equals the 31 columns listed.
        return " insert into UHFREADERCONFIGURATION  (UHFREADERCONFIGURATION_ID, SINGLEMULTI, IPADDRESS, PORTNUMBER, DESCRIPTION, PLANT_ID, UHFREADERMODEL_ID, UHFREGION_ID, FREQAUTOSET, MAXNUMBERANTENNAS, READERMODE, SEARCHMODE, SESSIONNUMBER, MINPOWER, MAXPOWER, INCREMENTPOWER, SYSTEMUSER_ID, TIMESTAMP, TIMEOUTPERIOD,READERSTARTSTOPCONTROL, SENSORCONFIGURATION, LDCEMPTYFIELDTIMEOUT, LDCFIELDPINGINTERVAL, ANTENNAHUB, READERFIRMWAREVERSION, RXSENSITIVITYSTEP, MINRXSENSITIVITY, MAXRXSENSITIVITY, MINRXSENSITIVITYINDEX, MAXRXSENSITIVITYINDEX, COUNTRYCODE)  values ( "
                + getParams(31) + " )";
    }
    
    private static String getSQLUpdate() {
        // 30 SET placeholders in createOrStore's bind order, plus the ID in the WHERE, bound last.
        return " update UHFREADERCONFIGURATION  set  SINGLEMULTI = ?, IPADDRESS = ?, PORTNUMBER = ?, DESCRIPTION = ?, PLANT_ID = ?, UHFREADERMODEL_ID = ?, UHFREGION_ID = ?, FREQAUTOSET = ?, MAXNUMBERANTENNAS = ?, READERMODE = ?, SEARCHMODE = ?, SESSIONNUMBER = ?, MINPOWER = ?, MAXPOWER = ?, INCREMENTPOWER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, TIMEOUTPERIOD = ?,  READERSTARTSTOPCONTROL = ?, SENSORCONFIGURATION = ?, LDCEMPTYFIELDTIMEOUT = ?, LDCFIELDPINGINTERVAL = ?, ANTENNAHUB = ?, READERFIRMWAREVERSION = ?, RXSENSITIVITYSTEP = ?, MINRXSENSITIVITY = ?, MAXRXSENSITIVITY = ?, MINRXSENSITIVITYINDEX = ?, MAXRXSENSITIVITYINDEX = ?, COUNTRYCODE = ?  where UHFREADERCONFIGURATION_ID = ? ";
    }
    
    private static String getSQLDelete() {
        return " delete from UHFREADERCONFIGURATION where UHFREADERCONFIGURATION_ID = ? ";
    }
    
    private static String getLockAndGetUpdateInfo() {
        // Reads the last user and timestamp while locking the row. Oracle locks with FOR UPDATE;
        // any other server gets the table-hint form, where holdlock keeps the row lock until the
        // transaction ends.
        if (isOracleServer())
            return " select SYSTEMUSER_ID, TIMESTAMP from UHFREADERCONFIGURATION where UHFREADERCONFIGURATION_ID = ? for update ";
        return " select SYSTEMUSER_ID, TIMESTAMP from UHFREADERCONFIGURATION with (holdlock,rowlock) where UHFREADERCONFIGURATION_ID = ? ";
    }
    
    public String getDBColumnByProperty(String property) {
        // Maps criteria property keys to columns qualified with getCollection's aliases a, p, m
        // and r, so the results only work inside that query. Keys are case-sensitive, and
        // PLANT_CODE gives p.code, for example. An unknown key throws IllegalArgumentException. A
        // null key throws NullPointerException at the first comparison, because the early branches
        // call equals on property.
        if (property.equals("IPADDRESS"))
            return "a.ipaddress";
        else if (property.equals("PORTNUMBER"))
            return "a.portnumber";
        else if (property.equals("DESCRIPTION"))
            return "a.description";
        else if (property.equals("FREQAUTOSET"))
            return "a.freqautoset";
        else if (property.equals("MAXNUMBERANTENNAS"))
            return "a.maxnumberantennas";
        else if (property.equals("READERMODE"))
            return "a.readermode";
        else if (property.equals("SEARCHMODE"))
            return "a.searchmode";
        else if (property.equals("SESSIONNUMBER"))
            return "a.sessionnumber";
        else if (property.equals("MINPOWER"))
            return "a.minpower";
        else if (property.equals("MAXPOWER"))
            return "a.maxpower";
        else if (property.equals("INCREMENTPOWER"))
            return "a.incrementpower";
        else if (property.equals("PLANT_ID"))
            return "a.plant_id";
        else if (property.equals("ANTENNAHUB"))
            return "a.antennahub";
        else if (property.equals("PLANT_CODE"))
            return "p.code";
        else if (property.equals("PLANT_NAME"))
            return "p.name";
        else if (property.equals("UHFREADERMODEL_NAME"))
            return "m.name";
        else if (property.equals("UHFREGION_NAME"))
            return "r.name";
        else if ("READERFIRMWAREVERSION".equals(property))
            return "a.readerfirmwareversion";
        else if ("RXSENSITIVITYSTEP".equals(property))
            return "a.rxsensitivitystep";
        else if ("MINRXSENSITIVITY".equals(property))
            return "a.minrxsensitivity";
        else if ("MAXRXSENSITIVITY".equals(property))
            return "a.maxrxsensitivity";
        else if ("MINRXSENSITIVITYINDEX".equals(property))
            return "a.minrxsensitivityindex";
        else if ("MAXRXSENSITIVITYINDEX".equals(property))
            return "a.maxrxsensitivityindex";
        else if ("COUNTRYCODE".equals(property))
            return "a.countrycode";
        else
            throw new IllegalArgumentException("Wrong column property " + property);
    }
    
    @Override
    protected void actionsAfterCreatePO(Transaction trans, UhfReaderConfiguration obj) throws ServerArchipelException {
        // Runs after the row is inserted, when po already holds the ID set in createOrStore, so
        // the antenna and frequency rows are written under that ID.
        UhfReaderConfiguration po = obj;
        
        pdUhfAntennaConfiguration.storeAll(trans, po.getID(), po.getAllUhfAntennaConfiguration());
        pdUhfReaderFrequency.storeAll(trans, po.getID(), po.getAllUhfReaderFrequency());
    }
    
    @Override
    protected void actionsAfterStorePO(Transaction trans, UhfReaderConfiguration obj) throws ServerArchipelException {
        // Same child writes as after a create: both current lists are passed to their delegates
        // again on every store.
        UhfReaderConfiguration po = obj;
        
        pdUhfAntennaConfiguration.storeAll(trans, po.getID(), po.getAllUhfAntennaConfiguration());
        pdUhfReaderFrequency.storeAll(trans, po.getID(), po.getAllUhfReaderFrequency());
    }    
   
}
