/*
 * Copies a PackingNote into a DTOPackingNote in one pass. Plain values are copied straight over.
 * Values held on related objects (route, distribution point, customer, status and process BU) are
 * read only when that object is non-null, so a missing object leaves the matching DTO fields at
 * their defaults.
 */
package obvatia.dto.delivery;

import obvatia.bl.delivery.PackingNote;

/**
 * Builds the DTOPackingNote that the packing note screens work with from a full PackingNote.
 */
public class DTOPackingNoteAssembler {

    /**
     * The DTOPackingNote holding the packing note's fields; null for a null packing note.
     * The packing note carries no invoice number, so the note is shown as not invoiced (-999).
     */
    public static DTOPackingNote createDTOPackingNote(PackingNote pn, long languageId) {
        if (pn == null) {
            return null;
        }
        DTOPackingNote dto = new DTOPackingNote(pn.getID());
        // Copies the timestamp and system user id kept on the PersistentObject side, alongside the
        // id already given to the constructor.
        dto.setTimestamp(pn.getTimestamp());
        dto.setSystemUserID(pn.getSystemUserID());
        dto.setNoteNumber(pn.getNoteNumber());
        dto.setDeliveryDate(pn.getDeliveryDate());
        dto.setOrigin(pn.getOrigin());
        dto.setRemark(pn.getRemark());
        dto.setAllPNContainers(pn.getAllPNContainers());
        dto.setNoOfInvoiceHeaderIds(pn.getNoOfInvoiceHeaderIds());
        dto.setMaxInvoiceNumber(-999L);
        dto.setCleanroomBatch(pn.isCleanroomBatch());
        dto.setCustomerPNWithProcessedLinkedNotes(pn.isCustomerPNWithProcessedLinkedNotes());
        dto.setEmailMayBeSent(pn.getEmailMayBeSent());
        dto.setLinkedNote(pn.isLinkedNote());
        // The note's signed state becomes the DTO's proof-of-delivery flag.
        dto.setProofOfDelivery(pn.isSigned());
        // Copied without a null check, unlike the route number that follows it.
        dto.setStopNumber(pn.getStopNumber());
        if (pn.getRoute() != null) {
            dto.setRouteNumber(pn.getRoute().getRouteNumber());
        }
        if (pn.getDistributionPoint() != null) {
            dto.setDistributionPointNumber(pn.getDistributionPoint().getDistributionPointNumber());
        }
        if (pn.getCustomer() != null) {
            dto.setCustomerID(pn.getCustomer().getID());
            dto.setCustomerNumber(pn.getCustomer().getNumber());
            dto.setCustomerName(pn.getCustomer().getName());
        }
        if (pn.getStatus() != null) {
            dto.setStatusCode(pn.getStatus().getCode());
        }
        if (pn.getProcessBU() != null) {
            dto.setProcessBUId(pn.getProcessBU().getID());
        }
        return dto;
    }
}
