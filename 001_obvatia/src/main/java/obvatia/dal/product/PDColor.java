/*
 * Maps Color objects to the COLOR table and their translated texts to COLOR_DESC, and hands repair
 * sort addresses and per-colour business units to helper delegates. The constructor sets the SQL
 * text that the PersistenceDelegate base class uses for single-object create, load, store and
 * remove. Inserts and updates both go through createOrStore, which binds values in the column
 * order of those strings. The list queries build their SQL from a SelectionCriteria and can add a
 * CUSTOMER join that limits colours by the customer's country and default business unit. After a
 * create or store, the sort address and business-unit links are written with the same Transaction.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Color;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDSortAddressColor;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDColor extends PersistenceDelegate<Color> implements IPDColor {
    /**
     * Reads and writes the per-language descriptions in COLOR_DESC, keyed by color_id, for
     * loadInfo, getCollection and createOrStore.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;
    /**
     * Supplies the repair sort address in getCollection and loadDetails, and saves it in
     * actionsAfterCreatePO.
     */
    private PDSortAddressColor pdSortAddressColor; 
    /**
     * Queried in loadInfo only when a colour is flagged as limited to certain business units.
     */
    private IPDBusinessUnit pdBusinessUnits;
    /**
     * Saves the colour's business-unit list after every create and store.
     */
    private IPDBusinessUnitsPerColor pdBusinessUnitsPerColor;
    
    public PDColor() {
        // getParams(14) supplies the placeholders for the fourteen listed columns, and
        // createOrStore binds exactly fourteen values for an insert.
        CREATE = "insert into COLOR (color_id, code, ralcode, systemuser_id, timestamp, usedforemblem, pantonecode, emblembackground, emblemtext, emblemborder, usedforembroidery, country_id, onlyinbusinessunit, "
                + "useforresidentialservices"
                + ") values ("
                + getParams(14) + ")";
        LOAD = "select color_id, code, ralcode, systemuser_id, timestamp, usedforemblem, pantonecode, emblembackground, emblemtext, emblemborder, usedforembroidery, country_id, onlyinbusinessunit, "
                + "useforresidentialservices "
                + " from COLOR where color_id = ? ";
        // color_id is also re-set to itself, so createOrStore binds the same fourteen leading
        // values as for an insert, then the id a fifteenth time for the where clause.
        STORE = "update COLOR set color_id = ?, code = ?, ralcode = ?, systemuser_id = ?, timestamp = ?,  usedforemblem = ?, pantonecode = ?, "            
                + "emblembackground = ?, emblemtext = ?, emblemborder = ?, usedforembroidery = ?, country_id = ?, onlyinbusinessunit = ?, "
                + "useforresidentialservices = ? "
                + "where color_id = ?";
        REMOVE = "delete from COLOR where color_id = ?";  
        pdDescriptionObject = new DescriptionObjectPDHelper("COLOR_DESC");
    }
    
    @Override
    public ArrayList<Color> getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Color> ret = null;
        // Both flags decide whether CUSTOMER is joined and the country and business-unit filter is
        // appended.
        boolean isForEmblem = false;
        boolean isForEmbroidery = false;

        if (sc != null) {
            SelectionCriteria.ConditionObject co = sc.getConditionForField("isForEmblem");
            if (co != null) {
                // The condition value must be a Boolean or the cast fails. It is removed from sc
                // because it is a switch, not a column, and getSQLWhere and doBindVariables must
                // not see it.
                isForEmblem = (Boolean) co.value;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("usedforembroidery");
            if (co != null) {
                // Unlike isForEmblem, this condition stays in sc, so it still becomes a normal
                // WHERE test on color.usedforembroidery.
                isForEmbroidery = co.value.equals("Y");
            }
        }

        try {
            // The third selected column is the description in the session's current language,
            // which the row loop below reads by position.
            String sqlStatement = "SELECT color.COLOR_ID, color.CODE \n, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect("COLOR.COLOR_ID", "COLOR", String.valueOf(this.getSession().getCurrentLanguage().getID()))
                    + " \n" 
                    + " FROM COLOR color ";
            if (isForEmblem || isForEmbroidery) {
               sqlStatement += " , CUSTOMER customer";
            }
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
               sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
            }
            if (isForEmblem || isForEmbroidery){
            // The text starts with "and" so it extends the conditions from getSQLWhere. A colour
            // qualifies if it has no country or the customer's country, and if it is either not
            // business-unit limited or linked to the customer's default business unit. The
            // customer row itself is picked by a customer_id criterion.
            sqlStatement += "   and (color.country_id is null or color.country_id = customer.country_id)\n"
                    + "   and (color.onlyinbusinessunit = 'N' or\n"
                    + "       (color.onlyinbusinessunit = 'Y' and\n"
                    + "       customer.defaultbusinessunit_id in\n"
                    + "       (select bupc.businessunit_id\n"
                    + "            from businessunitspercolor bupc\n"
                    + "           where bupc.color_id = color.color_id)))";
            }
            stmt = conn.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
               doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size only sets the list's starting capacity. The list grows as rows are
            // added.
            ret = new ArrayList(rs.getFetchSize());
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                Color color = new Color(rs.getLong(idx++));
                color.setCode(rs.getString(idx++));
                color.setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(idx++));
                ret.add(color);
            }
        } catch (Exception e) {
            // Any failure, including a bad cast of the isForEmblem value, goes to the shared
            // handler. ret is still null if the error came before the query ran.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        boolean isForEmblem = false;
        boolean isForEmbroidery = false;

        if (sc != null) {
            SelectionCriteria.ConditionObject co = sc.getConditionForField("isForEmblem");
            if (co != null) {
                isForEmblem = (Boolean) co.value;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("usedforembroidery");
            if (co != null) {
                isForEmbroidery = co.value.equals("Y");
            }

        }

        try {
            String sqlStatement = "SELECT color.COLOR_ID, "
                    + "color.CODE, color.RALCODE, color.SYSTEMUSER_ID, color.TIMESTAMP, color.USEDFOREMBLEM, "
                    + "color.PANTONECODE, color.USEFORRESIDENTIALSERVICES "
                    + " FROM COLOR color ";

            if (isForEmblem || isForEmbroidery) {
                sqlStatement += " , CUSTOMER customer";
            }
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
            }

            if (isForEmblem || isForEmbroidery) {
                sqlStatement += "   and (color.country_id is null or color.country_id = customer.country_id)\n"
                        + "   and (color.onlyinbusinessunit = 'N' or\n"
                        + "       (color.onlyinbusinessunit = 'Y' and\n"
                        + "       customer.defaultbusinessunit_id in\n"
                        + "       (select bupc.businessunit_id\n"
                        + "            from businessunitspercolor bupc\n"
                        + "           where bupc.color_id = color.color_id)))";

            }
            // NLSSORT with BINARY_AI is Oracle's binary, accent-insensitive ordering, so codes
            // that differ only in accents sort together.
            sqlStatement = sqlStatement.concat("ORDER BY NLSSORT(CODE,'NLS_SORT=BINARY_AI') ");
            stmt = conn.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                long id = rs.getLong(1);
                String code = rs.getString(2);

                Color color = new Color(id);
                color.setCode(code);
                color.setRalCode(rs.getString(3));
                color.setSystemUserID(rs.getLong(4));
                color.setTimestamp(rs.getTimestamp(5));
                // A NULL usedforemblem would throw here, because equals is called on the column
                // value.
                color.setUsedForEmblem(rs.getString(6).equals("Y"));
                color.setPantoneCode(rs.getString(7));
                color.setUseForResidentialServices(rs.getByte(8));

                // Each row triggers a description query and a sort-address lookup, so the query
                // count grows with the number of colours returned.
                color.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, color.getID()));
                color.setRepairAddress(pdSortAddressColor.getSortAddress(trans, id)); 
                

                al.add(color);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, Color obj) throws Exception {
        Color color = obj;
        ResultSet rs = null;
        
        try {
            int index = 1;
            // After binding parameter 1, index is 2. The same counter then reads result columns
            // from 2 (code) onward, skipping color_id, which is already known.
            stmt.setLong(index++, color.getID());
        
            rs = stmt.executeQuery();
            if (rs.next()) {
                color.setCode(rs.getString(index++));
                String ralCode = rs.getString(index++);
                if (rs.wasNull()) {
                    ralCode = null;
                }
                // A NULL ralcode reaches the Color as null, matching the setNull branch in
                // createOrStore.
                color.setRalCode(ralCode);
                color.setSystemUserID(rs.getLong(index++));
                color.setTimestamp(rs.getTimestamp(index++));
                color.setUsedForEmblem(rs.getString(index++).equals("Y"));
                color.setPantoneCode(rs.getString(index++));
                color.setIsForBackground(rs.getString(index++).equals("Y"));
                color.setIsForText(rs.getString(index++).equals("Y"));
                color.setIsForBorder(rs.getString(index++).equals("Y"));
                color.setIsEmbroideryColor(rs.getString(index++).equals("Y"));
                // A NULL country_id column is turned into the -1 that createOrStore
                // treats as "no country".
                long countryId = rs.getLong(index++);
                color.setCountryId(rs.wasNull() ? -1L : countryId);
                color.setIsOnlyAvailableForBUs(rs.getString(index++).equals("Y"));
                color.setUseForResidentialServices(rs.getByte(index++));
                                
                // Business units are only loaded for colours flagged 'Y' in onlyinbusinessunit.
                // Other colours keep whatever list the object already had.
                if (color.isOnlyAvailableForBUs()) {
                    ArrayList selectedBusinessUnits = pdBusinessUnits.getAllAvailableBusinessUnitsForColor(conn, color.getID());
                    color.setAllBusinesssUnitsPerColor(selectedBusinessUnits);
                }
                
                color.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, color.getID()));
            } else {
                // A missing id is reported as the handler's NO_DATA_FOUND code rather than by
                // leaving the object unfilled.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }
    
    @Override
    public void loadDetails(Transaction trans, Color obj) throws ServerArchipelException {
        Color color = obj;
        color.setRepairAddress(pdSortAddressColor.getSortAddress(trans, color.getID())); 
        
    }

    @Override
    public long create(Connection conn, PreparedStatement stmt, Color obj, long sysUserID) throws Exception {
        return createOrStore(conn, stmt, obj, sysUserID, true);
    }
    
    /**
     * One routine serves insert and update because the CREATE and STORE strings share their first
     * fourteen parameters in the same order. For an insert, a new id is taken from the COLOR
     * sequence helper and written back into the object before binding.
     */
    protected long createOrStore(Connection conn, PreparedStatement stmt, Color obj, long sysUserID, boolean createOperation) throws SQLException {
        Color color = obj;
        long id = 0;
        
        int index = 1;
        if (createOperation) {
            id = getTableNextID(conn, "COLOR");
            color.setID(id);
        } else {
            id = color.getID();
        }
        
        stmt.setLong(index++, id);
        stmt.setString(index++, color.getCode());
        String ralCode = color.getRalCode();
        if (ralCode == null) {
            stmt.setNull(index++, Types.VARCHAR);
        } else {
            stmt.setString(index++, ralCode);
        }
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is always the time of this call, whatever the Color object holds.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setString(index++, color.isUsedForEmblem() ? "Y" : "N");
        String pantoneCode = color.getPantoneCode();
        if (pantoneCode == null) {
            stmt.setNull(index++, Types.VARCHAR);
        } else {
            stmt.setString(index++, pantoneCode);
        }
        stmt.setString(index++, color.isForBackground() ? "Y" : "N");
        stmt.setString(index++, color.isForText() ? "Y" : "N");
        stmt.setString(index++, color.isForBorder() ? "Y" : "N");
        stmt.setString(index++, color.isEmbroideryColor() ? "Y" : "N");
        // -1 means no country is set
        if (color.getCountryId() == -1L) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, color.getCountryId());
        }
        stmt.setString(index++, color.isOnlyAvailableForBUs() ? "Y" : "N");
        stmt.setByte(index++, color.getUseForResidentialServices());

        // Only the update has the fifteenth placeholder, the where color_id.
        if (!createOperation) {
            stmt.setLong(index++, color.getID());
        }
        
        int rows = stmt.executeUpdate();

        // An update that matches no row raises NO_DATA_FOUND. An insert's row count is not
        // checked.
        if ((!createOperation) && (rows == 0)){
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        
        // Descriptions are written only after the COLOR row exists, using the id from this call.
        pdDescriptionObject.storeDescriptions(conn, id, sysUserID, color.getAllDescriptions());
        
        return id;
    }

    @Override
    public void store(Connection conn, PreparedStatement stmt, Color obj, long sysUserID) throws Exception {
        createOrStore(conn, stmt, obj, sysUserID, false);
    }

    @Override
    protected void actionsAfterCreatePO(Transaction trans, Color obj) throws ServerArchipelException {
        Color color = obj;
        pdSortAddressColor.storeSortAddress(trans, color.getID(), color.getRepairAddress());
        pdBusinessUnitsPerColor.storeAll(trans, color.getID(), color.getAllBusinesssUnitsPerColor());
    }

    @Override
    protected void actionsAfterStorePO(Transaction trans, Color obj) throws ServerArchipelException {
        this.actionsAfterCreatePO(trans, obj);
    }

    /**
     * Maps a criteria property name to its SQL column expression. Any other name throws
     * IllegalArgumentException. customer_id resolves to the CUSTOMER alias, which exists only in
     * queries where the emblem or embroidery switch added that join.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("code")) {
            return "COLOR.CODE";
        }
        if (property.equals("usedForEmblem")) {
            return "COLOR.USEDFOREMBLEM";
        }
        if (property.equals("emblembackground")) {
            return "COLOR.emblembackground";
        }
        if (property.equals("emblemtext")) {
            return "COLOR.emblemtext";
        }
        if (property.equals("emblemborder")) {
            return "COLOR.emblemborder";
        }

        if (property.equals("customer_id")) {
            return "customer.customer_id";
        }
        if (property.equals("usedforembroidery")) {
            return "color.usedforembroidery";
        }
        
        if (property.equals("useForResidentialServices")) {
            return "color.useforresidentialservices";
        }

        throw new IllegalArgumentException("Wrong column property" + property);
    }
   
    @Override
    public ArrayList<Color> getAllColorsForWeb(Transaction trans, long languageID, boolean useForResidential) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = trans.getConnection();
        ArrayList<Color> list = null;
        int index;
        
        try {
            String sqlStatement = "select c.color_id,c.code,\n"
                    + "       (select description from color_desc where color_desc.color_id = c.color_id\n"
                    + "        and color_desc.language_id = ?) as descr\n"
                    + "        from color c\n"
                    + "        where\n"
                    + "            exists (select 1 from color_desc where color_desc.color_id = c.color_id\n"
                    + "            and color_desc.language_id = ?)";
            if (useForResidential) {
                // useforresidentialservices is a numeric flag compared with 1, unlike the 'Y'/'N'
                // text flags in the other columns.
                sqlStatement += " and c.useforresidentialservices = 1";
            }
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // The language id is bound twice: once for the description subquery and once for the
            // exists filter.
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);

            rs = stmt.executeQuery();

            list = new ArrayList<Color>();

            while (rs.next()) {
                index = 1;
                Color col = new Color(rs.getLong(index++));
                col.setCode(rs.getString(index++));
                // Only the code and the single-language description are set. Other Color fields
                // stay at their defaults.
                col.addDescription(new DescriptionObject('X', new Language(languageID), rs.getString(index++)));
                list.add(col);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }
}
