package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> implements IPDStandardDeliveryLine {

    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

    private IPDSeason pdSeason;

    private IPDDistributionPoint pdDistributionPoint;

    private IPDDepartment pdDepartment;

    private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;

    private IPDTemporaryRentStop pdTemporaryRentStop;

    private IPDProductListPerCustomer pdProductListPerCustomer;

    /**
     * Load all StandardDeliveryLines for a StandardDelivery/ProductListPerCustomer
     *
     * @param trans             Transaction
     * @param ID                StandardDelivery/ProductListPerCustomer ID
     * @param line              defines the kind of StandardDeliveryLines
     * @param date              The date when loading the StandardDeliveryLines
     * @param webUserLanguageID The language to be used
     * @param custID            The Customer ID
     * @param loadAditional     whether the additional information is loaded
     * @param loadPLPC          whether the ProductListPerCustomer is loaded separately
     * @param fromWeb           only active products are loaded
     * @param endPLPC           also accept the invoice business unit
     * @param onlyForProcBU     restrict to the activities of the current business unit
     *
     * @return an ArrayList of StandardDeliveryLines
     */
    @Override
    public ArrayList loadAll(Transaction trans, long ID, boolean line, Date date, long webUserLanguageID, long custID
    		, boolean loadAditional, boolean loadPLPC, boolean fromWeb, boolean endPLPC
    		, boolean onlyForProcBU) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        boolean isFreeOfChargeInCplPerDate = isFreeOfChargeInCplPerDate();
        long currentBUId = getSession().getCurrentBusinessUnit().getID();

        boolean hasWebPlannedData = false ;
        // If a module check fails, the exception is handled and the module counts as absent. The
        // optional columns then stay out of the select list and out of the index reading below.
        try { hasWebPlannedData = AppServer.getInstance().hasModule("WEBPLANNEDDATA") ; } catch (Exception e) { ExceptionHandlerServer.handle(e) ; }
        boolean hasAverageBasedNormStock = false ;
        try { hasAverageBasedNormStock = AppServer.getInstance().hasModule("AVERAGEBASEDNORMSTOCK") ; } catch (Exception e) { ExceptionHandlerServer.handle(e) ; }
        boolean hasAverageBasedStandards = false ;
        try { hasAverageBasedStandards = AppServer.getInstance().hasModule("AVERAGEBASEDSTANDARDS") ; } catch (Exception e) { ExceptionHandlerServer.handle(e) ; }

        try {

            // Passing -1 makes the customer ID be looked up from ID and line. Any other value is
            // used as given. The result is needed for the delivery days and for the business unit
            // filter.
            long customerID = (custID == -1 ? findCustomerID(trans, ID, line) : custID); // If the custID has been already calculated, that one will be used 
            // Load Standard Delivery Line information
            sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID"
                    + ", SDL.DATEACTIVE"
                    + ", SDL.DATEINACTIVE"
                    + ", SDL.SYSTEMUSER_ID"
                    + ", SDL.TIMESTAMP"
                    + ", SDL.DELIVERYSCHEME_ID, DS.CODE, " + getCFsDescriptionSubSelect("SDL.DELIVERYSCHEME_ID", "DELIVERYSCHEME") + ", SDL.LOCATION, 'N', 'N', SDL.REMARKFORPACKINGINSTRUCTIONS, SDL.SEASON_ID, SEASON.CODE, SDL.FIXEDRENTQUANTITY, "
                    + "SDL.PRODUCTLISTPERDISTRIBPOINT_ID, PLPDP.COUNTSEQUENCE, PLPDP.HOLIDAYUSAGEFACTOR, PLPDP.ORDERINGMETHOD, "
                    + "PLPDP.PRODUCT_ID, PROD.CODE, " + getCFsDescriptionSubSelect("PLPDP.PRODUCT_ID", "PRODUCT") + ", PROD.PACKINGSEQUENCE, PROD.PACKINGAMOUNT, PROD.OCCUPANCYRELATED, "
                    + "PLPDP.SIZEDEFINITION_ID, (select SDEF.CODE from SIZEDEFINITION SDEF where SDEF.SIZEDEFINITION_ID = PLPDP.SIZEDEFINITION_ID), " + getCFsDescriptionSubSelect("PLPDP.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", "
                    + "PLPDP.FINISHINGMETHOD_ID, FINMET.CODE, " + getCFsDescriptionSubSelect("PLPDP.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", "
                    + (hasRelatedLoanBilling() ? "f_get_rqa_forRelLoanBill_plpd(SDL.PRODUCTLISTPERDISTRIBPOINT_ID, ?), " : "f_get_rqa_plpd(SDL.PRODUCTLISTPERDISTRIBPOINT_ID, ?, 0), ")
                    + "SDL.STANDARDDELIVERY_ID,SDL.PRODUCTLISTPERCUSTOMER_ID, PLPDP.DISTRIBUTIONPOINT_ID, DS.OFFSETWEEK, DS.FREQUENCY, "
                    + "PROD.PACK, PROD.UNIQUEPOOLITEM, PROD.PRODUCTGROUP_ID "
                    + ", coalesce((select PLANTDEPARTMENT_ID from PACKINGDEPARTMENTDEFINITION where PRODUCTGROUP_ID = PROD.PRODUCTGROUP_ID and PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + "), (select PLANTDEPARTMENT_ID from PLANTDEPARTMENT where DEFAULTPLANTDEPARTMENT = 'Y' and PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + ")) PLANTDEP"
                    + ", SEASON.SEASONTYPE_ID, (SELECT CODE FROM SEASONTYPE where SEASONTYPE.SEASONTYPE_ID = SEASON.SEASONTYPE_ID)"
                    + ", 0, 0, PROD.PUTUPTYPE, 0, 0, 0, 0, "
                    + "f_get_osia_plpd(SDL.PRODUCTLISTPERDISTRIBPOINT_ID, ?) ONSIQUANTITY" //On site Quantity
                    + ", PROD.maxcartqty, sdl.qtyfreeofcharge, sdl.freeqtyfrequency, sdl.averagebasedstandard"
                    + ", 0, PROD.TYPEOFMERCHANDISE, SDL.renewal, SDL.renewalstartdate, SDL.renewalenddate, SDL.renewalstddeliveryline_id "
                    + "," + sqlAditionalInfo("SDL.PRODUCTLISTPERDISTRIBPOINT_ID", loadAditional && isFreeOfChargeInCplPerDate)
                    + ", PLPDP.FREEQTYFREQUENCY, PLPDP.CONTRACTPERIOD, PLPDP.PROLONGATIONPERIOD "
                    + ", PLPDP.CANCELADVANCEPERIOD "
        			+ ", (case when exists (select 1 from standarddeliveryline sdl2 where sdl2.renewalstddeliveryline_id = sdl.standarddeliveryline_id) then 'Y' else 'N' end) "
                    + ", PROD.ACTIVE, FINMET.ACTIVE "
                    + ",(select sum(sdld.quantity) from standarddeliveryamntdetails sdld where sdld.standarddeliveryline_id = sdl.standarddeliveryline_id), "
                    + " PG.CODE, " + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP")
                    + " , PROD.PACKINGGROUP, PROD.PACKINGPRODUCTTYPE "
                    + (hasWebPlannedData ? ", plpdp.delqtyprevyear, plpdp.prevyear, plpdp.planneddelqtycurrentyear " : "")
                    + (hasAverageBasedStandards ? ", sdl.recalculatestddeliveryqty " : "")
                    + (hasAverageBasedNormStock ? ", sdl.recalculateminstockqty, sdl.minstockqty, sdl.maxstockqty " : "")
                    + ", SDL.WEBUSER_ID, (select WU.LOGINNAME from WEBUSER WU where WU.WEBUSER_ID = SDL.WEBUSER_ID), "
                    + " f_get_rqa_plpd(SDL.PRODUCTLISTPERDISTRIBPOINT_ID, ?, 1)"
                    + " , (SELECT COUNT('A') FROM TEMPORARYDELIVERYSTOP TDS WHERE TDS.STANDARDDELIVERYLINE_ID=SDL.STANDARDDELIVERYLINE_ID) COUNT_TEM_DEL_STOP "
                    + (!loadPLPC ? ", plpc.bm4allowsales" : "")
                    + (!loadPLPC ? ", plpcsd.sizedefinition_id PLPCSIZEID" : "")
                    + (!loadPLPC ? ", plpcsd.code PLPCSIZECODE" : "")
                    + " from STANDARDDELIVERYLINE SDL "
                    + " left outer join SEASON  on SDL.SEASON_ID = SEASON.SEASON_ID "
                    + " left outer join DELIVERYSCHEME DS on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID "
                    + (!loadPLPC?" left outer join productlistpercustomer plpc on plpc.productlistpercustomer_id = sdl.productlistpercustomer_id join sizedefinition plpcsd on plpcsd.sizedefinition_id = plpc.sizedefinition_id ":"")
                    + ", PRODUCTLISTPERDISTRIBPOINT PLPDP "
                    + ", PRODUCT PROD "
                    + ", PRODUCTGROUP PG "
                    + ", FINISHINGMETHOD FINMET "
                    + "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID AND "
                    + "PLPDP.PRODUCT_ID = PROD.PRODUCT_ID AND "
                    + "PLPDP.FINISHINGMETHOD_ID = FINMET.FINISHINGMETHOD_ID AND "
                    + "PG.PRODUCTGROUP_ID = PROD.PRODUCTGROUP_ID AND ";

            // line selects the parent: false means ID is a StandardDelivery, true means ID is a
            // ProductListPerCustomer. The same switch is repeated in selectIn, so both queries
            // select lines of the same parent.
            if (!line) {
                sqlStatement += "SDL.STANDARDDELIVERY_ID = ? "; // StandardDelivery
            } else {
                sqlStatement += "SDL.PRODUCTLISTPERCUSTOMER_ID = ? ";  // ProductListPerCustomer
            }

            // With a date, only lines active on that date and attached to a ProductListPerCustomer
            // are returned. Without a date, all lines of the parent are returned.
            if (date != null) {
                sqlStatement += "AND SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE >= ? AND " + "   SDL.PRODUCTLISTPERCUSTOMER_ID is NOT NULL ";
            }

            // Only active products when loading for the web
            if (fromWeb) {
            	sqlStatement += "   and PROD.ACTIVE = 'Y'  "
                        + " ";
            }
            
            // The customer must have an activity for the product group in the current business
            // unit. With endPLPC, the invoice business unit is accepted as well, which adds a
            // third placeholder.
            if (onlyForProcBU) {
            	sqlStatement += " AND exists (select 1 from customeractivities ca " +
            			"where ca.customer_id = ? " +
            			"and ca.activity_id = pg.activity_id " +
            			"and (ca.processbusinessunit_id = ?" +
            			(endPLPC ? " or ca.invoicebusinessunit_id = ?" : "") + ")) ";
            }

            // Order per PLPDP, number of temporary delivery stops DESC 
            sqlStatement += " ORDER BY SDL.PRODUCTLISTPERDISTRIBPOINT_ID"
            + ", COUNT_TEM_DEL_STOP DESC ";

            stmt = con.prepareStatement(sqlStatement);

            // The web user language is used if given, otherwise the current language of the session
            long languageID = (webUserLanguageID > 0 ? webUserLanguageID : getSession().getCurrentLanguage().getID());
            Language lang = getSession().getCurrentLanguage();
            if (webUserLanguageID > 0) {
                lang = new Language(webUserLanguageID);
            }
            // Bind values strictly in the order the placeholders appear in the statement text. The
            // four language IDs come first, then the date for the first rental-quantity function,
            // then the date for the on-site quantity function. The date inside sqlAditionalInfo
            // follows only when that part is enabled. Next come the language for the product group
            // description, the date for the second rental-quantity function, the ID, and finally
            // the optional filters. Adding a column with a placeholder anywhere in the select list
            // means inserting its bind at the matching position here.
            int idx = 1;
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            // Without a date, today is passed to the quantity functions, while the date filter on
            // DATEACTIVE/DATEINACTIVE is left out.
            if (date != null) {
                stmt.setDate(idx++, date);
            }else{
            	stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            }
            if (date != null) {
                stmt.setDate(idx++, date);
            }else{
            	stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            }
            // The date parameter is part of the sqlAditionalInfo method
            if (isFreeOfChargeInCplPerDate && loadAditional) {
                stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            }
            
            stmt.setLong(idx++, languageID);
            if (date != null) {
                stmt.setDate(idx++, date);
            }else{
            	stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            }
            stmt.setLong(idx++, ID);
            
            // These two binds match the date filter and exist only when a date was given.
            if (date != null) {
                stmt.setDate(idx++, date);
                stmt.setDate(idx++, date);
            }
            
            // This binding must match the text added for onlyForProcBU: customer, business unit,
            // and the business unit once more only when endPLPC is set.
            if (onlyForProcBU) {
            	stmt.setLong(idx++, customerID);
            	stmt.setLong(idx++, currentBUId);
                if (endPLPC) {
              	  stmt.setLong(idx++, currentBUId);
                }
            }

            rs = stmt.executeQuery();
            // The driver's fetch size is used only as an initial capacity; the list grows as rows
            // are added.
            resultArrayList = new ArrayList(rs.getFetchSize());

            ProductListPerDistributionPoint plpdp = null;
            StandardDelivery sd = null;
            StandardDeliveryLine sdl = null;
            // keep matching the deliverySchemeID with his allDays
            HashMap sdlDeliveryDaysHM = new HashMap();
            // keep matching the deliverySchemeID with his Active/Inactive
            HashMap activeDeliverySchemeHM = new HashMap();
            // keep matching the seasonID with his allWeeks
            HashMap seasonHM = new HashMap();
            // keep matching the departmentID with his allDeliveryDays
            HashMap plpdDeliveryDaysHM = new HashMap();
            // in order to have all plpdpIds in one string
            String plpdIds = "(";
            ArrayList sdlPLPD = new ArrayList();

            while (rs.next()) {
                // Each line gets its own StandardDelivery holder carrying only the ID. A
                // distribution point is attached only when line is true.
                sd = new StandardDelivery(-1);
                sdl = new StandardDeliveryLine(rs.getLong(1));
                // for the Standard Delivery Line period
                sdl.setDateActive(rs.getDate(2));
                sdl.setDateInactive(rs.getDate(3));

                sdl.setSystemUserID(rs.getLong(4));
                sdl.setTimestamp(rs.getTimestamp(5));
                // For the CustomerDeliveryScheme
                long idds = rs.getLong(6);
                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell that a line
                // has no delivery scheme.
                if (rs.wasNull()) {
                    sdl.setDeliveryScheme(null);
                } else {
                    sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(idds));
                    sdl.getDeliveryScheme().setCode(rs.getString(7));
                    sdl.getDeliveryScheme().addDescription(new DescriptionObject('X', lang, rs.getString(8)));
                    // delivery days and active flag are only loaded without a date or for a web user language
                    if (date == null || webUserLanguageID > 0) {
                        // Loading all CustomerDeliveryDays that can be defined for the deliveryscheme also
                        Long key = sdl.getDeliveryScheme().getID();
                        ArrayList delDays = (ArrayList) sdlDeliveryDaysHM.get(key);
                        Boolean active = (Boolean) activeDeliverySchemeHM.get(key);
                        // Delivery days are loaded once per delivery scheme ID and reused for
                        // later lines with the same scheme.
                        if (delDays == null) {
                            delDays = pdCustomerDeliveryScheme.loadAllDeliveryDays(trans, customerID, sdl.getDeliveryScheme().getID());
                            sdlDeliveryDaysHM.put(key, delDays);
                        }
                        // find whether this delivery scheme is inactive or not
                        active = false;
                        if (delDays != null && delDays.size() > 0) {
                            Iterator it = delDays.iterator();
                            while (it.hasNext()) {
                                Day d = (Day) it.next();
                                if (d.isActiveCustomerDeliveryDay()) {
                                    active = true;
                                    break;
                                }
                            }
                            activeDeliverySchemeHM.put(key, active);
                        }
                        sdl.getDeliveryScheme().setActive(active);
                        sdl.getDeliveryScheme().setAllDays(delDays);
                    }
                }
                sdl.setLocation(rs.getString(9));
                sdl.setRemarkForPackingInstructions(rs.getString(12));
                long idSeason = rs.getLong(13);
                if (rs.wasNull()) {
                    sdl.setSeason(null);
                } else {
                    sdl.setSeason(new Season(idSeason));
                    sdl.getSeason().setCode(rs.getString(14));
                    Long key = idSeason;
                    ArrayList seasons = (ArrayList) seasonHM.get(key);
                    // Season weeks are loaded once per season and the same list is shared by all
                    // lines of that season.
                    if (seasons == null) {
                        seasons = pdSeason.loadAllSeasonWeeks(trans, sdl.getSeason().getID());
                        seasonHM.put(key, seasons);
                    }
                    sdl.getSeason().setAllWeeks(seasons);
                    // A line whose season does not contain the week of the given date is dropped.
                    // This happens before the plpd step, so a skipped row neither replaces plpdp
                    // nor adds to plpdIds.
                    if (date != null) {
                        // skip the line if the season does not contain the week of the date
                        if (!sdl.getSeason().containsWeek(ABSUtil.getWeekNumber(date))) {
                            // Skipped rows are never added to the result list, but the selectIn
                            // sub-select used for the stop, amount and detail queries below has no
                            // season condition.
                            continue;
                        }
                    }
                }
                sdl.setFixedRentQuantity(rs.getInt(15));
                long newPLPDpID = rs.getLong(16);
                // Load all related-to-plpd objects only if the plpd differs from the previous one
                if (plpdp == null || (plpdp.getID() != newPLPDpID)) {
                    plpdp = new ProductListPerDistributionPoint(newPLPDpID);
                    plpdp.setCountSequence(rs.getShort(17));
                    plpdp.setHolydayUsageFactor(rs.getInt(18));
                    plpdp.setOrderingMethod(rs.getByte(19));

                    plpdp.setProduct(new Product(rs.getLong(20)));
                    plpdp.getProduct().setCode(rs.getString(21));
                    plpdp.getProduct().addDescription(new DescriptionObject('X', lang, rs.getString(22)));
                    plpdp.getProduct().setPackingSequence(rs.getInt(23));
                    plpdp.getProduct().setPackingAmount(rs.getShort(24));
                    plpdp.getProduct().setOccupancyRelated(rs.getString(25).equals("Y"));
                    plpdp.getProduct().setPack(rs.getString(38).equals("Y"));
                    plpdp.getProduct().setUniquePoolItem(rs.getString(39).equals("Y"));
                    plpdp.getProduct().setProductGroup(new ProductGroup(rs.getLong(40)));
                    long pdID = rs.getLong(41);
                    // A null department means neither a packing department definition for the
                    // product group nor a default department exists for the current plant.
                    if (rs.wasNull()) {
                        plpdp.getProduct().getProductGroup().setPlantDepartment(null);
                    } else {
                        plpdp.getProduct().getProductGroup().setPlantDepartment(new PlantDepartment(pdID));
                    }
                    plpdp.setSizeDefinition(new SizeDefinition(rs.getLong(26)));
                    plpdp.getSizeDefinition().setCode(rs.getString(27));
                    plpdp.getSizeDefinition().addDescription(new DescriptionObject('X', lang, rs.getString(28)));

                    plpdp.setFinishingMethod(new FinishingMethod(rs.getLong(29)));
                    plpdp.getFinishingMethod().setCode(rs.getString(30));
                    plpdp.getFinishingMethod().addDescription(new DescriptionObject('X', lang, rs.getString(31)));
                    plpdp.setRentalQuantity(rs.getInt(32));
                    // in order to have all plpdpIds in one string
                    plpdIds += String.valueOf(plpdp.getID()) + ",";
                    // In order to have mapped the plpd with the sdl
                    sdlPLPD.add(sdl);

                    // For a ProductListPerCustomer the distribution point with its related info
                    // and department delivery days is loaded. Department delivery days are cached
                    // per department ID.
                    if (line) {
                        plpdp.setDistributionPoint(new DistributionPoint(rs.getLong(35)));
                        pdDistributionPoint.loadRelatedInfo(trans, plpdp.getDistributionPoint());
                        Long key = plpdp.getDistributionPoint().getDepartment().getID();
                        ArrayList delDaysPLPD = (ArrayList) plpdDeliveryDaysHM.get(key);
                        // Loading all delivery days as defined for this department also,
                        // keep matching the DepartmentID with his allDeliveryDays
                        if (delDaysPLPD == null) {
                            delDaysPLPD = pdDepartment.loadDeliveryDays(trans, plpdp.getDistributionPoint().getDepartment().getID());
                            plpdDeliveryDaysHM.put(key, delDaysPLPD);
                        }
                        plpdp.getDistributionPoint().getDepartment().setAllDeliveryDays(delDaysPLPD);
                        // For the DistributionPoint Composite Object of Standard Delivery
                        sd.setDistributionPoint(plpdp.getDistributionPoint());
                    }
                } else {
                    // only for the ProductListPerCustomer, we need here the DistributionPoint Composite Object of Standard Delivery
                    // Because: many standard Delivery lines and one and only Standard Delivery
                    if (line) {
                        sd.setDistributionPoint(plpdp.getDistributionPoint());
                    }
                }

                sdl.setProductListPerDistrPoint(plpdp);
                sd.setID(rs.getLong(33));
                sdl.setStandardDelivery(sd); // only the super object
                long plpcID = rs.getLong(34);
                // A NULL ProductListPerCustomer is stored as -1, and everything that checks for a
                // PLPC below tests for a value greater than 0.
                sdl.setProductListPerCustomerID((rs.wasNull() ? -1 : plpcID));
                // get offsetWeek and frequency of deliveryScheme
                if (sdl.getDeliveryScheme() != null) {
                    sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(36));
                    sdl.getDeliveryScheme().setFrequency(rs.getInt(37));
                }
                // get SeasonType
                if (sdl.getSeason() != null) {
                    sdl.getSeason().setSeasonType(new SeasonType(rs.getLong(42)));
                    sdl.getSeason().getSeasonType().setCode(rs.getString(43));
                }

                // This writes to the possibly shared plpdp instance, so the value from the last
                // row of the same plpd is the one that stays for all of its lines.
                plpdp.getProduct().setPutUpType(rs.getInt(46));
                // Set the ONSITEQUANTITY
                sdl.getProductListPerDistrPoint().setOnSiteQuantity(rs.getInt(51));
                // Get the maxCartQty
                sdl.getProductListPerDistrPoint().getProduct().setMaxCartQty(rs.getInt(52));
                sdl.setQtyFreeOfCharge(rs.getInt(53));
                sdl.setFreeQtyFrequency(rs.getInt(54));
                // Average Based Standard
                sdl.setAverageBasedStandard(rs.getString(55).equals("Y"));
                sdl.getProductListPerDistrPoint().getProduct().setTypeOfMerchandise(rs.getInt(57));
                sdl.setRenewal(rs.getString(58).equals("Y"));
                sdl.setRenewalStartDate(rs.getDate(59));
                sdl.setRenewalEndDate(rs.getDate(60));
                sdl.setRenewalStandardDeliveryLineID(rs.getLong(61));
                
                // Get additional data
                sdl.getProductListPerDistrPoint().setFreeOfChargeQuantity(rs.getInt(62));
                // Get the Invoicing Frequency
                sdl.setInvFreqNo(getPriceInvoiceFreqFromInvFreq(rs.getInt(63)));
                // Get the FreeQtyFrequency of the plpdp
                sdl.getProductListPerDistrPoint().setFreeQtyFrequency(rs.getInt(64));
                sdl.getProductListPerDistrPoint().setContractPeriod(rs.getInt(65));
                sdl.getProductListPerDistrPoint().setProlongationPeriod(rs.getInt(66));
                sdl.getProductListPerDistrPoint().setCancelAdvancePeriod(rs.getInt(67));
                // Find if RenewalDone situation or not
                sdl.setRenewalDone(rs.getString(68).equalsIgnoreCase("Y"));
                // Set the product active info
                sdl.getProductListPerDistrPoint().getProduct().setActive(rs.getString(69).equalsIgnoreCase("Y"));
                // Set the finishingmethod active info
                sdl.getProductListPerDistrPoint().getFinishingMethod().setActive(rs.getString(70).equalsIgnoreCase("Y"));
                // Set the SUM Qty of details
                sdl.setSdlDetailsQty(rs.getInt(71));
                // Set the ProductGroup code and description
                sdl.getProductListPerDistrPoint().getProduct().getProductGroup().setCode(rs.getString(72));
                sdl.getProductListPerDistrPoint().getProduct().getProductGroup().addDescription(new DescriptionObject('X', lang, rs.getString(73)));
                // Set the packing group
                sdl.getProductListPerDistrPoint().getProduct().setPackingGroup(rs.getInt(74));
                // Set the PackingProductType 
                sdl.getProductListPerDistrPoint().getProduct().setPackingProductType(rs.getInt(75));
                // From column 76 on, the positions depend on which modules are present, so a
                // running index is used. Every optional column group must be read, or skipped, in
                // exactly the same order and number as it was appended to the select list.
                // Otherwise every later read shifts onto the wrong column.
                int index = 76;
                if (hasWebPlannedData) {
                	sdl.getProductListPerDistrPoint().setDelQtyPrevYear(rs.getInt(index++));
                	sdl.getProductListPerDistrPoint().setPrevYear(rs.getInt(index++));
                	sdl.getProductListPerDistrPoint().setPlannedDelQtyCurrentYear(rs.getInt(index++));
	            }
	            if (hasAverageBasedStandards) {
	            	sdl.setRecalculateStdDeliveryQty("Y".equals(rs.getString(index++)));
	            }
	            if (hasAverageBasedNormStock) {
	            	sdl.setRecalculateMinStockQty("Y".equals(rs.getString(index++)));
	            	int minAmt = rs.getInt(index++);
	            	// NULL min or max stock stays null instead of 0, so "not set" can be told
	            	// apart from a zero quantity.
	            	sdl.setMinStockQty(rs.wasNull() ? null : Integer.valueOf(minAmt));
	            	int maxAmt = rs.getInt(index++);
	            	sdl.setMaxStockQty(rs.wasNull() ? null : Integer.valueOf(maxAmt));
	            }
	            // Set the PLPC & Web user when the sdl has a PLPC
                if (sdl.getProductListPerCustomerID() > 0) {
                	sdl.setProductListPerCustomer(new ProductListPerCustomer(sdl.getProductListPerCustomerID()));
                	WEBUser webUser = new WEBUser(rs.getLong(index++));
                	webUser.setLoginName(rs.getString(index++));
                	sdl.setWebUser(webUser);
                	sdl.setQtyFirstDelivery(rs.getInt(index++));
                	// Set the PLPC info from the query when it is not loaded separately
                	if (!loadPLPC && sdl.getProductListPerCustomer() != null) {
                		// This skips the temporary delivery stop count column, which sits between
                		// the first-delivery quantity and the appended PLPC columns. It is only
                		// read through the ORDER BY.
                		index++;
                		sdl.getProductListPerCustomer().setAllowSales(rs.getInt(index++));
                		// Set SizeDefinition
                		sdl.getProductListPerCustomer().setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                		sdl.getProductListPerCustomer().getSizeDefinition().setCode(rs.getString(index++));
                	}
                	// When the PLPC is loaded separately, its columns were not selected. The index
                	// is still advanced, but nothing reads after it.
                	if (loadPLPC) {
                		pdProductListPerCustomer.loadInfo(trans, sdl.getProductListPerCustomer());
                		index++;
                		index++;
                		index++;
                	}
                }

                // For the Temporary Delivery and Rent Stops
                sdl.setTemporaryDeliveryStops(new ArrayList());
                sdl.setTemporaryRentStops(new ArrayList());

                resultArrayList.add(sdl);
            }

            // Remove the last comma
            if (plpdIds.length() > 1) {
            	plpdIds = plpdIds.substring(0, (plpdIds.lastIndexOf(',')))+")";
            }
            
            // Sub-select loading only the sdl keys needed by the queries below.
            // Simple selectIn since the sqlAditionalInfo() is not used for this query
            String selectIn = " select SDL.STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE SDL "
                + ", PRODUCTLISTPERDISTRIBPOINT PLPDP "
                + ", PRODUCT PROD"
                + ", SIZEDEFINITION SDEF"
                + ", FINISHINGMETHOD FINMET"
                + " where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID AND "
                + "PLPDP.PRODUCT_ID = PROD.PRODUCT_ID AND "
                + "PLPDP.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID AND "
                + "PLPDP.FINISHINGMETHOD_ID = FINMET.FINISHINGMETHOD_ID AND ";
            if (!line) {
                // With the StandardDeliveryID, many StandardDelivery lines can be loaded
                selectIn += "SDL.STANDARDDELIVERY_ID = ? ";
            } else {
                // With the ProductListPerCustomerID, many StandardDelivery lines can be loaded
                selectIn += "SDL.PRODUCTLISTPERCUSTOMER_ID = ? ";
            }
            if (date != null) {
            	selectIn +="AND SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE >= ? AND SDL.PRODUCTLISTPERCUSTOMER_ID is NOT NULL "
            			+ " ";
            }
            
            
            // Load all TemporaryDeliveryStops for the registered Standard Delivery Lines from the above query of StandardDeliveryLine
            String sqlTmpDeliveryStop = "select " + pdTemporaryDeliveryStop.getTableFields()
                    + "from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID in  (" + selectIn + ")";
            // The same connection, statement and result set variables are handed on. The finally
            // block closes whatever rs and stmt refer to in this method.
            fillTmpDeliveryStop(resultArrayList, con, rs, stmt, sqlTmpDeliveryStop, ID, date);
            // Load all TemporaryRentStops for the registered Standard Delivery Lines from the above query of StandardDeliveryLine
            String sqlTmpRentStop = "select  " + pdTemporaryRentStop.getTableFields() + "from TEMPORARYRENTSTOP where STANDARDDELIVERYLINE_ID in (" + selectIn + ")";
            fillTmpRentStop(resultArrayList, con, rs, stmt, sqlTmpRentStop, ID, date);
            // Load all Amount details per weekday
            String sqlDelAmount = getSqlDelAmount(selectIn);
            fillAllAmounts(resultArrayList, con, rs, stmt, sqlDelAmount, ID, date);
            // Load all amountdetails
            String sqlAllAmountsDetails = "select STANDARDDELIVERYAMNTDETAILS_ID"
            				+ ",STANDARDDELIVERYLINE_ID"
        					+ ",  ITEMNUMBER, QUANTITY, INSTRUCTIONS, DAY_ID, SYSTEMUSER_ID, TIMESTAMP "
            				+ "   from STANDARDDELIVERYAMNTDETAILS where STANDARDDELIVERYLINE_ID in ("+ selectIn +")";
            fillStandardDeliveryAmntDetails(resultArrayList, con, rs, stmt, sqlAllAmountsDetails, ID, date);
            // Load all ProductListPerDistributionPoint amounts Details
            // if plpdIds is empty then no query will be executed
            if (plpdIds.length() > 1) {
                String sqlPLPDAmounts = "select NORMSTOCKAMOUNT.PRODUCTLISTPERDISTRIBPOINT_ID"
                        + ", NORMSTOCKAMOUNT.DAY_ID, DAY.DAYNUMBER, NORMSTOCKAMOUNT.AMOUNT, NORMSTOCKAMOUNT.PREVIOUSAMOUNT"
                        + ", NORMSTOCKAMOUNT.SYSTEMUSER_ID, NORMSTOCKAMOUNT.TIMESTAMP "
                        + "from NORMSTOCKAMOUNT, DAY where NORMSTOCKAMOUNT.PRODUCTLISTPERDISTRIBPOINT_ID in "
                        + plpdIds + " and NORMSTOCKAMOUNT.DAY_ID = DAY.DAY_ID ";
                fillPlpdAmounts(sdlPLPD, con, rs, stmt, sqlPLPDAmounts);
            }
            
            // Get phase in out information
            String sqlPhaseInOut = "SELECT (SELECT P.CODE\n" + 
            		"          FROM PRODUCT P\n" + 
            		"         WHERE P.PRODUCT_ID = PC.DESTINATIONPRODUCT_ID),\n" + 
            		"       PC.STARTDATE,\n" + 
            		"       (SELECT P.CODE\n" + 
            		"          FROM PRODUCT P\n" + 
            		"         WHERE P.PRODUCT_ID = PC.SOURCEPRODUCT_ID)\n" + 
            		"  FROM PRODUCTCONVERSION PC, PRODUCTCONVERSIONCPL PCCPL\n" + 
            		" WHERE PC.PRODUCTCONVERSION_ID = PCCPL.PRODUCTCONVERSION_ID\n" + 
            		"   AND PC.STATUS = ?\n" + 
            		"   AND PCCPL.PRODUCTLISTPERDISTRIBPOINT_ID = ?";
            fillPhaseInOutInfo(resultArrayList, con, rs, stmt, sqlPhaseInOut);

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

    }
