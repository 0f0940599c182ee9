package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Repository for WEARERINVENTORY rows. Rows are read as one joined query, and prices and
 * modifications are then loaded for each row.
 */
@Repository
public final class PDWearerInventory
        extends PDPOChild<WearerInventory>
        implements IPDWearerInventory {

    /**
     * Supplies the stored price list and the actual price for rows that do not take their price
     * from the wearer function.
     */
    private IPDWearerInvPrice pdWearerInvPrice;

    /**
     * Returns every inventory line of one wearer employment, with product, size, finishing method,
     * grade, emblem and season filled in from the same query. The list is empty when nothing
     * matches. It may be null or partial if the exception handler returns instead of throwing.
     */
    @Override
    public ArrayList getInfoWearerInventory(Transaction trans, long wearerEmploymentID)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WearerInventory wearerinventory;
        ArrayList al = null;
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            // The reads below walk this select list by position, so any column added, removed or
            // moved here must be mirrored in the idx sequence. Only the WHERE clause holds a
            // literal "?". The four description subselects built without a language argument
            // account for parameters 1 to 4.
            String sqlStatement =
                    "SELECT " +
                            "W.WEARERINVENTORY_ID, " +
                            "W.WEAREREMPLOYMENT_ID, " +
                            "W.PRODUCT_ID, " +
                            "W.SIZEDEFINITION_ID, " +
                            "W.FINISHINGMETHOD_ID, " +
                            "W.EMBLEMTEMPLATE_ID, " +
                            "W.SPECIALGRADE_ID, " +
                            "W.MAXINVENTORY, " +
                            "W.FREEOFCHARGEQTY, " +
                            "W.CIRCINVENTORY, " +
                            "W.CHANGESPERWEEK, " +
                            "W.SYSTEMUSER_ID, " +
                            "W.TIMESTAMP, " +
                            "P.CODE, " +
                            getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", " +
                            getCFsLongDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", " +
                            "S.CODE, " +
                            getCFsDescriptionSubSelect("S.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
                            "F.CODE, " +
                            getCFsDescriptionSubSelect("F.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", " +
                            "q.code, " +
                            getCFsDescriptionSubSelect("q.qualitygrade_id", "qualitygrade") + ", " +
                            "q.priority, " +
                            "e.code, " +
                            "e.description, " +
                            "W.MAXFREEOFCHARGE, " +
                            " W.FREEOFCHARGEQTY, " +
                            "W.DATEACTIVE, " +
                            "W.DATEINACTIVE, " +
                            "W.SWINGSUITSTATUS, " +
                            "W.SEASON_ID, " +
                            "a.code, " +
                            getCFsDescriptionSubSelect("a.seasontype_id", "seasontype",
                                    getSession().getCurrentLanguage().getID() + "") + ", " +
                            "p.recordpassivestock " +
                            ", w.dispensecredit, w.personalizedgarment, " +
                            "w.returnedqty, w.qtytobereturnedreplacement ," +
                            "w.qtytobereturneddecreasemax , w.qtytobereturneddecreasefree, " +
                            "w.temporaryrentstopstartdate , w.temporaryrentstopenddate , w.remark " +
                            ", P.USEGRADECATEGORYDEFECT, P.DEFAULTRETURNGRADE_ID " +
                            " ,(SELECT CODE FROM QUALITYGRADE QG WHERE QG.QUALITYGRADE_ID = P.DEFAULTRETURNGRADE_ID) " +
                            ", (select DESCRIPTION from QUALITYGRADE_DESC where QUALITYGRADE_DESC.QUALITYGRADE_ID=P.DEFAULTRETURNGRADE_ID and LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + ") " +
                            " , P.MINAPPROVALQTY " +
                            " FROM WEARERINVENTORY W " +
                            "       left outer join qualitygrade q on w.specialgrade_id = q.qualitygrade_id  " +
                            "       left outer join emblemtemplate e on w.emblemtemplate_id = e.emblemtemplate_id  " +
                            "       left outer join season a on w.season_id = a.season_id " +
                            "   , PRODUCT P, SIZEDEFINITION S, FINISHINGMETHOD F " +
                            " WHERE W.WEAREREMPLOYMENT_ID = ? AND " +
                            "W.PRODUCT_ID = P.PRODUCT_ID AND " +
                            "W.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID AND " +
                            "W.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID ";

            stmt = con.prepareStatement(sqlStatement);
            // Parameters 1 to 4 feed the product, size, finishing method and quality grade
            // description subselects in the order they appear. The employment id must stay last,
            // at parameter 5.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, getSession().getCurrentLanguage().getID());
            stmt.setLong(4, getSession().getCurrentLanguage().getID());
            stmt.setLong(5, wearerEmploymentID);

            rs = stmt.executeQuery();

            DescriptionObject dobj;
            // The fetch size is only a capacity hint; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                long id = rs.getLong(idx++);
                wearerinventory = new WearerInventory(id);
                wearerinventory.setDbFlag('X');

                wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));

                Product product = new Product(rs.getLong(idx++));
                wearerinventory.setProduct(product);

                SizeDefinition size = new SizeDefinition(rs.getLong(idx++));
                wearerinventory.setSizeDefinition(size);

                FinishingMethod fm = new FinishingMethod(rs.getLong(idx++));
                wearerinventory.setFinishingMethod(fm);

                EmblemTemplate et = null;
                // getLong returns 0 for SQL NULL. The outer join to emblemtemplate therefore
                // yields 0 when there is no emblem, and the reference is left null.
                if (rs.getLong(idx) == 0) {
                    wearerinventory.setEmblemTemplate(null);
                } else {
                    et = new EmblemTemplate(rs.getLong(idx));
                    wearerinventory.setEmblemTemplate(et);
                }
                // The index advances once whichever branch ran, so the next column stays aligned.
                idx++;

                // A NULL SPECIALGRADE_ID also reads as 0 and leaves the special grade null.
                if (rs.getLong(idx) == 0) {
                    wearerinventory.setSpecialGrade(null);
                } else {
                    wearerinventory.setSpecialGrade(new QualityGrade(rs.getLong(idx)));
                }
                idx++;


                wearerinventory.setMaxInventory(rs.getInt(idx++));
                wearerinventory.setFreeOfChargerQty(rs.getInt(idx++));
                wearerinventory.setCircInventory(rs.getInt(idx++));
                wearerinventory.setChangesPerWeek(rs.getInt(idx++));

                wearerinventory.setSystemUserID(rs.getLong(idx++));
                wearerinventory.setTimestamp(rs.getTimestamp(idx++));


                // Position 14. The 13 inventory columns before this have all been consumed.
                product.setCode(rs.getString(idx++));

                //========================= set desc ==========================
                product.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                dobj = new DescriptionObject();
                dobj.setDescription(rs.getString(idx++));
                dobj.setLanguage(getSession().getCurrentLanguage());
                product.addLongDescription(dobj);


                size.setCode(rs.getString(idx++));
                //========================= set desc ==========================
                size.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));


                fm.setCode(rs.getString(idx++));
                //========================= set desc ==========================
                fm.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));

                // The grade columns are always selected even when the outer join found nothing. A
                // row without a grade must still step past all three of them.
                if (wearerinventory.getSpecialGrade() != null) {
                    wearerinventory.getSpecialGrade().setCode(rs.getString(idx++));
                    //========================= set desc ==========================
                    wearerinventory.getSpecialGrade().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                    wearerinventory.getSpecialGrade().setPriority(rs.getInt(idx++));
                } else {
                    // skip grade code, description and priority
                    idx += 3;
                }
                // Same rule for the emblem: two columns, code and description, are skipped when
                // there is no emblem.
                if (wearerinventory.getEmblemTemplate() != null) {
                    wearerinventory.getEmblemTemplate().setCode(rs.getString(idx++));
                    wearerinventory.getEmblemTemplate().setDescription(rs.getString(idx++));
                } else {
                    // skip emblem code and description
                    idx += 2;
                }

                wearerinventory.setMaxFreeOfCharge(rs.getInt(idx++));
                // FREEOFCHARGEQTY appears twice in the select list. This second read overwrites
                // the value set earlier from the same column.
                wearerinventory.setFreeOfChargerQty(rs.getInt(idx++));


                wearerinventory.setDateActive(rs.getDate(idx++));
                wearerinventory.setDateInActive(rs.getDate(idx++));
                wearerinventory.setSwingSuitStatus(rs.getShort(idx++));
                // With no season, the id, season code and season type description are skipped
                // together, 3 columns in all. The season branch below reads exactly those three.
                if (rs.getLong(idx) == 0) {
                    wearerinventory.setSeason(null);
                    // skip season id, code and season type description
                    idx += 3;
                } else {
                    wearerinventory.setSeason(new Season(rs.getLong(idx++)));
                    wearerinventory.getSeason().setCode(rs.getString(idx++));
                    // Only the season type's description in the current language is known here.
                    // The season type is created without an id.
                    wearerinventory.getSeason().setSeasonType(new SeasonType());
                    wearerinventory.getSeason().getSeasonType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                }
                wearerinventory.getProduct().setRecordPassiveStock(rs.getString(idx++).equals("Y"));
                wearerinventory.setDispenseCredit(rs.getInt(idx++));
                wearerinventory.setPersonalizedGarment(rs.getString(idx++).equals("Y"));

                wearerinventory.setReturnedQty(rs.getInt(idx++));
                wearerinventory.setQtyToBeReturnedReplacement(rs.getInt(idx++));
                wearerinventory.setQtyToBeReturnedDecreaseMax(rs.getInt(idx++));
                wearerinventory.setQtyToBeReturnedDecreaseFree(rs.getInt(idx++));
                wearerinventory.setTemporaryRentStopStartDate(rs.getDate(idx++));
                wearerinventory.setTemporaryRentStopEndDate(rs.getDate(idx++));
                wearerinventory.setRemark(rs.getString(idx++));

                // This column is compared as "Y".equals(...), so a NULL value reads as false.
                wearerinventory.getProduct().setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));
                // A NULL DEFAULTRETURNGRADE_ID reads as 0, so the product always gets a default
                // grade object, possibly with id 0 and null code and description.
                wearerinventory.getProduct().setDefaultQualityGrade(new QualityGrade(rs.getLong(idx++)));
                wearerinventory.getProduct().getDefaultQualityGrade().setCode(rs.getString(idx++));
                wearerinventory.getProduct().getDefaultQualityGrade().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));

                wearerinventory.getProduct().setMinApprovalQty(rs.getInt(idx++));

                // The price comes from one of two sources. Either it is taken through the wearer
                // function, or the stored inventory prices are loaded and the actual price is
                // taken from them. Only the second path fills the default price list.
                if (takePriceFromWearerFunction(trans, wearerinventory)) {
                    wearerinventory.setActualPrice(getPriceFromPLPC(trans, wearerinventory));
                } else {
                    wearerinventory.setDefaultPrices(pdWearerInvPrice.loadAll(trans, wearerinventory.getID()));
                    wearerinventory.setActualPrice(pdWearerInvPrice.getActualPrice(trans, wearerinventory.getID()));
                }


                // Modifications are loaded per row with the same transaction, so each row costs
                // further queries on top of the pricing calls.
                wearerinventory.setAllModifications(loadAllModifications(trans, wearerinventory.getID()));
                al.add(wearerinventory);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set and statement are closed on every path. The connection belongs to the
            // caller's transaction and stays open.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * loadAll
     *
     * @param trans              Transaction
     * @param wearerEmploymentID long
     * @return ArrayList
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList loadAll(Transaction trans, long wearerEmploymentID)
            throws ServerArchipelException {

        return getInfoCollection(trans, wearerEmploymentID);
    }


    /**
     * getShortWearerInventoryForCustomer
     *
     * @param customerID long
     * @return ArrayList
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getShortWearerInventoryForCustomer(long customerID, boolean onlyActive,
                                                        SelectionCriteria sc, boolean onlyNotCompletedChargeable,
                                                        boolean onlyNotCompletedFreeExtra, boolean showPrice)
            throws ServerArchipelException {
        // Kept null until obtained, so the finally block also runs when getTransaction itself
        // fails.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            return getShortWearerInventoryForCustomer(trans, customerID, onlyActive,
                    sc, onlyNotCompletedChargeable,
                    onlyNotCompletedFreeExtra, showPrice);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

}
