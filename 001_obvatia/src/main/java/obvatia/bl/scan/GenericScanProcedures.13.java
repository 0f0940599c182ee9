package obvatia.bl.scan;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDCGPBatch;
import obvatia.dal.scan.IPDUniqueItemReturnRent;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;

public class GenericScanProcedures extends MethodObject implements IGenericScanProcedures {
    protected IPDUniqueItemReturnRent pdUniqueItemReturnRent;
    protected IPDCGPBatch pdCGPBatch;
    protected Session session;
    protected PlantProcess plantProcess;
    boolean hasCGPWorkSpots;

    protected void createUniqueItemReturnRent(Transaction trans, UniqueItem uniqueitem, Date currentDate, boolean minRent, Customer cust) throws ServerArchipelException {
        int noOfWeeks = 0;
        int noOfWeeksInCirc = 0;
        int noOfWeeksLeft = 0;
        int noOfWeeksMinRent = 0;
        int noOfWeeksLeftMinRent = 0;
        Date startDateReturnRent = currentDate;
        Date endDateReturnRent = null;
        int minReturnRentPriority = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "MINRENTRETURNRENTPRIORITY");
        if(cust != null) {
            if(!minRent) {
                noOfWeeks = cust.getReturnRentWeeks();
                if (cust.getAllowChargeMinRent() == 1 && cust.getMinRentWeeks() > 0 && uniqueitem.getUniqueItemFixedInfo() != null && uniqueitem.getUniqueItemFixedInfo().getLastIssueDate() != null) {
                    noOfWeeksMinRent = cust.getMinRentWeeks();
                    // The day difference is divided by 7 and truncated, so only full weeks count.
                    // For example, 20 days in circulation gives 2 weeks, and a 13-week minimum
                    // then leaves 11 weeks.
                    noOfWeeksInCirc = ABSUtil.getNoDaysInBetween(currentDate, uniqueitem.getUniqueItemFixedInfo().getLastIssueDate()) / 7;
                    noOfWeeksLeftMinRent = noOfWeeksMinRent - noOfWeeksInCirc;
                    // This is the start of the last remaining min-rent week. With 11 weeks left it
                    // is currentDate plus 70 days.
                    Date endDateMinRent = ABSUtil.getDatePlusDays(currentDate, (noOfWeeksLeftMinRent - 1) * 7);
                    // Priorities only apply while the min-rent period has not ended yet. Other
                    // priority values leave the return-rent weeks starting at currentDate.
                    if(ABSUtil.compareSQLDates(startDateReturnRent, endDateMinRent) <= 0) {
                        switch (minReturnRentPriority) {
                            case 1:
                                // The return-rent weeks are reduced by the remaining min-rent
                                // weeks. If the result is zero or less, the loop below creates no
                                // rows.
                                noOfWeeksLeft = noOfWeeks - noOfWeeksLeftMinRent;
                                if(noOfWeeksLeft > 0) {
                                    noOfWeeks = noOfWeeksLeft;
                                    startDateReturnRent = endDateMinRent;
                                    endDateReturnRent = ABSUtil.getDatePlusDays(startDateReturnRent, noOfWeeksLeft * 7);
                                } else {
                                    noOfWeeks = noOfWeeksLeft;
                                }
                                break;
                            case 3:
                                // Return rent starts in the week after the last min-rent week.
                                startDateReturnRent = ABSUtil.getDatePlusDays(endDateMinRent, 7);
                                endDateReturnRent = ABSUtil.getDatePlusDays(startDateReturnRent, (noOfWeeks - 1) * 7);
                                break;
                            default:
                        }
                    }
                }
            } else { // minrent
                // If weeks in circulation reach the minimum, noOfWeeks becomes zero or negative
                // and no rows are written.
                noOfWeeks = cust.getMinRentWeeks();
                if (uniqueitem.getUniqueItemFixedInfo() != null && uniqueitem.getUniqueItemFixedInfo().getLastIssueDate() != null) {
                    noOfWeeksInCirc = ABSUtil.getNoDaysInBetween(currentDate, uniqueitem.getUniqueItemFixedInfo().getLastIssueDate()) / 7;
                    noOfWeeksLeft = noOfWeeks - noOfWeeksInCirc;
                    noOfWeeks = noOfWeeksLeft;
                }
            }
        }
        // This is reached when no priority set an end date, including when cust is null. In that
        // case noOfWeeks is 0 and no rows follow.
        if(endDateReturnRent == null) {
            endDateReturnRent = ABSUtil.getDatePlusDays(currentDate, (noOfWeeks - 1) * 7);
        }

        // One row is written per week. Each row's year and week come from startDateReturnRent plus
        // w weeks, while all rows share the same end date.
        for (int w = 0; w < noOfWeeks; w++) {
            UniqueItemReturnRent uniqueItemReturnRent = new UniqueItemReturnRent();
            uniqueItemReturnRent.setUniqueItemLink(new UniqueItemLink(uniqueitem.getID()));
            uniqueItemReturnRent.setReturnRentType(minRent ? 2 : 1);
            uniqueItemReturnRent.setCustomerLink(new CustomerLink(uniqueitem.getCustomer().getID()));
            // The item must be a UniqueItemNonPool here, or the cast throws.
            uniqueItemReturnRent.setWearerEmploymentLink(new WearerEmploymentLink(((UniqueItemNonPool)uniqueitem).getWearerEmployment().getID()));
            uniqueItemReturnRent.setProduct(uniqueitem.getSubstituteProduct() == null ? uniqueitem.getProduct() : uniqueitem.getSubstituteProduct());
            uniqueItemReturnRent.setSizeDefinition(uniqueitem.getSubstituteSizeDefinition() == null ? uniqueitem.getSizeDefinition() : uniqueitem.getSubstituteSizeDefinition());
            uniqueItemReturnRent.setFinishingMethod(uniqueitem.getFinishingMethod());
            uniqueItemReturnRent.setOutofcircDate(currentDate);
            uniqueItemReturnRent.setEndDateReturnRent(endDateReturnRent);
            uniqueItemReturnRent.setRentYear(ABSUtil.getYearNumber(ABSUtil.getDatePlusDays(startDateReturnRent, w * 7)));
            uniqueItemReturnRent.setRentWeek(ABSUtil.getWeekNumber(ABSUtil.getDatePlusDays(startDateReturnRent, w * 7)));
            // A failed create is only logged, so the remaining weeks still get their rows.
            try {
                pdUniqueItemReturnRent.create(trans, uniqueItemReturnRent);
            } catch(Exception e) {
                ExceptionHandlerServer.addToLog("The uniqueItemReturnRent already exists because the item is returned in the same week to the same customer!");
            }
        }
    }

    protected long createCGPBatch(Transaction trans, int cartNumber, int batchNumber) throws ServerArchipelException {
        CGPBatch cgpBatch = new CGPBatch();
        cgpBatch.setBatchNumber(batchNumber);
        cgpBatch.setWashingProcess(null);
        cgpBatch.setSoilWorkstation(session.getWorkstation());
        cgpBatch.setSoilSystemUser(new SysUserProfile(session.getSysUserProfile().getID()));
        cgpBatch.setSoilTimestamp(new Timestamp(System.currentTimeMillis()));
        cgpBatch.setWeight(0.0);
        cgpBatch.setDistrict(session.getWorkstation().getCgpDistrict());
        cgpBatch.setCleanWorkstation(null);
        cgpBatch.setCleanSystemUser(null);
        cgpBatch.setCleanTimestamp(null);
        cgpBatch.setCartNumber(cartNumber);
        cgpBatch.setStatus(0);
        // The ID is read after create, so create must assign it.
        pdCGPBatch.create(trans, cgpBatch);
        return cgpBatch.getID();
    }

    /**
     * Returns null without CGP work spots, without item or customer, or when no case yields a
     * value. Sort definitions outside 0 to 7 also return null.
     */
    protected String getSortingSystemStringForCGP(UniqueItem ui) {
        if (hasCGPWorkSpots && ui != null && ui.getCustomer() != null) {
            UniqueItemNonPool uinp = null;
            if (ui instanceof UniqueItemNonPool) {
                uinp = (UniqueItemNonPool) ui;
            }
            // cases fall through to the next sort definition when the data for the chosen one is missing
            switch (ui.getCustomer().getCgpSortDefinition()) {
                case 0:

                    if (ui.getCustomer() != null) {
                        return String.valueOf(ui.getCustomer().getNumber());
                    }
                case 1:
                    if (ui instanceof UniqueItemNonPool && uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getDistributionPoint() != null
                            && uinp.getWearerEmployment().getDistributionPoint().getDepartment() != null) {
                        return String.valueOf(uinp.getWearerEmployment().getDistributionPoint().getDepartment().getNumber());
                    }
                case 2:
                    if (ui instanceof UniqueItemNonPool && uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getLocker() != null) {
                        return uinp.getWearerEmployment().getLocker().getBank();
                    }
                case 3:
                    if (ui instanceof UniqueItemNonPool && uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getLocker() != null) {
                        // The bank is brought to a fixed length of 6, so the locker always starts
                        // at the same position.
                        return ABSUtil.getFixLengthString(uinp.getWearerEmployment().getLocker().getBank(), 6) + uinp.getWearerEmployment().getLocker().getLocker();
                    }
                case 4:
                    if (ui instanceof UniqueItemNonPool && uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getWearer() != null) {
                        return String.valueOf(uinp.getWearerEmployment().getWearer().getWearerNumber());
                    }
                case 5:
                    // Without a wearer or full name this case falls through to the product code.
                    if (ui instanceof UniqueItemNonPool && uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getWearer() != null && uinp.getWearerEmployment().getWearer().getFullName() != null) {
                        String ssWearerNameGrouping = "";
                        try {
                            // The plant of plantProcess is used when it is set, otherwise the
                            // session's plant.
                            ssWearerNameGrouping = AppServer.getInstance().getStringSettingValue(plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "WEARERNAMEGROUPING");
                        }catch(ServerArchipelException e){
                            // A failed lookup leaves the setting empty, so every wearer gets "-".
                            ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting WEARERNAMEGROUPING!");
                        }
                        // The setting lists group-start characters in ascending order. The last
                        // one not above the name's first character wins. With "AHP" and "Jansen"
                        // the result is 'H'. A name sorting before the first character gets '-'.
                        if (ssWearerNameGrouping != null && !ssWearerNameGrouping.equals("")) {
                            char wearerNamefirstChar = uinp.getWearerEmployment().getWearer().getFullName().charAt(0);
                            char group = '-';
                            char[] wearerNameGrouping = ssWearerNameGrouping.toCharArray();
                            for(int i = 0; i < wearerNameGrouping.length && wearerNameGrouping[i] <= wearerNamefirstChar; i++){
                                group = wearerNameGrouping[i];
                            }
                            return String.valueOf(group);
                        }
                        else
                            return "-";
                    }
                case 6:
                    if (ui.getProduct() != null) {
                        return ui.getProduct().getCode();
                    }
                case 7:
                    if (ui.getProduct() != null && ui.getSizeDefinition() != null) {
                        // The product code is brought to a fixed length of 12 so the size code
                        // follows at a fixed position.
                        return ABSUtil.getFixLengthString(ui.getProduct().getCode(), 12) + ui.getSizeDefinition().getCode();
                    }
            }
        }
        return null;
    }


}
