package obvatia.bl.session;
import obvatia.bl.customer.CustomerCode;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import java.sql.Timestamp;
import java.util.Locale;

/**
 * This server object is exported through ABSUnicastRemoteObject and implements the remote bridge
 * and manager interfaces. Its public methods are therefore reached by remote callers, and a
 * failure surfaces only through ExceptionHandlerServer, not as a thrown exception.
 */
public class AppServer extends ABSUnicastRemoteObject implements IAppServer, IAppServerCommon, IRemoteBridge, IAppServerMgr {

    /**
     * Store the fixed information for the Predefined reports
     *
     */
    @Override
    public void storeFixedInfoPredefinedReport() throws ServerArchipelException {
        // The value -1 is only a starting value. It is replaced by the ID of the first system user
        // before any insert is made, and every row written in this run is attributed to that user.
        long systemUserID = -1;
        Transaction trans = null;
        // The table is flat. Each row takes exactly five consecutive strings: use case name,
        // report name, then the Dutch, English and German display names. storeFixedInfo gets this
        // array as it stands, so adding a row means adding all five strings together. Dropping or
        // adding a single string shifts every following row by one field, so report names would
        // land in language columns. With 5 strings per row, a row starting at index 10 is the
        // third row (10 / 5 = 2, counting from zero). Some use case and report pairs appear more
        // than once, for example DeliveryNote with ContainerSticker and RouteStatusControl with
        // OrderForm. The second OrderForm row has different display texts, so duplicates reach
        // storeFixedInfo unchanged.
        String[] fixedInfo = new String[]{
                /*
                 * UseCase Name, report name, Dutch, English, German language
                 */
                "Batch", "BatchSortList", "Sorteerlijst", "Batch sort list", "Lot sortier liste",
                "Batch", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
                "Batch", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "Batch", "Invoice", "Faktuur", "Invoice", "Rechnung",
                "BatchDeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "BatchDeliveryNote", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                "BulkDeliveryNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
                "BulkDeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "BoxLabel", "DeliveryNote", "\u0092Doos Label", "Box Label", "Packung Label",
                "BundleSortScan", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "Bündel Etikett",
                "ComplenenessCheckScansAndCounts", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                "ComplenenessCheckScansAndCounts", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "ComplenenessCheckScansAndCounts", "ContainerSticker", "Container stickers", "Container stickers", "Container Kleber",
                "ConfirmSterilization", "Sterilization", "Sterilisatie", "Sterilization", "Sterivorgang",

                "ConsolidatedInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
                "ConsolidatedInvoices", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
                "ConsolidatedInvoices", "ConsolidatedInvoice", "Verzamelfaktuur", "Consolidated invoice", "Sammel Rechnung",
                "ConsolidatedInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
                "ConsolidatedInvoices", "InvoiceCoverPage", "Factuur Voorblad", "Invoice Cover Page", "Rechnung Deckblatt",
                "ConsolidatedInvoices", "Separator", "Scheidingsblad", "Separator Sheet", "Trennungsseite",

                "CorrectionTicket", "CorrectionTicket", "Correctie bon", "Correction Ticket", "Korrektur Zettel",
                "CorrectionTicket", "WeightCorrectionTicket", "Weegcorrectie bon", "Weight Correction Ticket", "Korrektur Wiegezettel",
                "DeliveryNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "DeliveryNote", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                "DeliveryNote", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
                "DeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "DeliveryNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "DeliveryNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
                "DeliveryNote", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
                "DeliveryNote", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
                "DeliveryNote", "BoxLabel", "Doos Label", "Box Label", "Packung Label",
                "DeliveryVariations", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "DeliveryVariations", "Packingnote", "Inpakadvies", "Packing note", "Packzettel",
                "DeliveryVariations", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",
                "DeliveryVariations", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
                "GarmentBatch", "BatchCards", "Partij kaart", "Batch Card", "Charge Karte",
                "GarmentBatch", "BoxDeliveryNote", "Doos Aflever bon", "Box Delivery Note", "Packung Lieferscheine",
                "GeneratePackingNote", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",

                "GeneratePackingNote", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
                "GenerateStatements", "Statement", "Openstaande posten overzicht", "Statement", "Übersicht Offene Posten",
                "GenerateStatements", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
                "InScan", "ReportBatchCards", "Partij kaart", "Batch Card", "Charge Karte",
                "IssueGarmentsWODirect", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "IssueGarmentsWODirect", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
                "IssueGarmentsWOFromStock", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "IssueGarmentsWOFromStock", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
                "MaintainClientInvoices", "Invoice", "Cliënt faktuur", "Client invoice", "Bewohner Rechnung",
                "MaintainClientInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",

                "MaintainDeliveryNotes", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "MaintainDeliveryNotes", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                "MaintainDeliveryNotes", "CorrectionTicket", "Correctiebon", "Correction Tickets", "Korrekturzettel",
                "MaintainDeliveryNotes", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
                "MaintainDeliveryNotes", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "MaintainDeliveryNotes", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
                "MaintainDeliveryNotes", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
                "MaintainDeliveryNotes", "Invoice", "Faktuur (Direct)", "Direct Invoice", "Rechnung (Direkt)",
                "MaintainInvoices", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
                "MaintainInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
                "MaintainInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
                "OutScan", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "OutScan", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                "OutScan", "BoxDeliveryNote", "Doos Aflever bon", "Box Delivery Note", "Packung Lieferscheine",
                "OutscanSort", "BatchSortList", "Sorteerlijst", "Batch sort list", "Lot sortier liste",
                "OutscanSort", "BoxLoad", "Vak inhoud", "Box Load", "Fach Inhalt",
                "OutscanSort", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
                "OutscanSort", "CustomerSticker", "Klant sticker", "Customer sticker", "Kunde Etikett",
                "OutscanSort", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
                "OutScanSortBatch", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                "OutscanSort", "FinMethodSticker", "Afleverwijze sticker", "Finishing method sticker", "Auslieferungsart Etikett",
                "OutScanSortBatch", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "PickListStatusControl", "OptimizedPickList", "Geoptimaliseerde Paklijst", "Optimized Pick List", "Optimitierte Packliste",
                "PrintAppendixes", "AppendixAcceptGiro_CH", "Accept Giro Appendix", "Accept Giro Appendix", "Zahlschein",
                "PrintAppendixes", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
                "PrintEUInvoices", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
                "PrintEUInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
                "PrintEUInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
                "PrintEUInvoices", "InvoiceCoverPage", "Factuur Voorblad", "Invoice Cover Page", "Rechnung Deckblatt",
                "PrintEUInvoices", "Separator", "Scheidingsblad", "Separator Sheet", "Trennungsseite",

                "ReportConsignmentNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
                "ReprintDeliveryNotes", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
                "ReprintDeliveryVariations", "DeliveryVariations", "Openstaande Mutaties", "Delivery Variations", "Offene Lieferungsvariationen",
                "ReprintPackingNote", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
                "ReprintPackingNote", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
                "ReprintWeighingTicket", "WeighingTicket", "Weegbrief", "Weighing ticket", "Wiegezettel",
                "RouteStatusControl", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
                "RouteStatusControl", "Bagtags", "Bagtags", "Bagtags", "Bagtags",
                "RouteStatusControl", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "RouteStatusControl", "Invoice", "Faktuur", "Invoice", "Rechnung",
                "RouteStatusControl", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",
                "RouteStatusControl", "PackerLooseLinen", "PackerLooseLinen", "PackerLooseLinen", "PackerLooseLinen",
                "RouteStatusControl", "OrderForm", "Bestel formulier", "Order form", "Bestellschein",
                "RouteStatusControl", "RouteList", "Routelijst", "Route List", "Tourenliste",
                "RouteStatusControl", "PackingNote", "Inpakadvies", "Packing Note", "Packzettel",
                "RouteStatusControl", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
                "RouteStatusControl", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
                "RouteStatusControl", "OnsiteSoilScan", "Op locatie vuil scan lijst", "Onsite Soil Scan List", "Am Standort Schmutzig Scan Liste",
                "RouteStatusControl", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
                "RouteStatusControl", "SoilTicket", "Vuilontvangst bon", "Soil Ticket", "Abholzettel",
                "RouteStatusControl", "BulkPutUp", "Bulkaantallen", "Bulk Put Up", "Bulk aufstellen",
                "RouteStatusControl", "RouteStopPutUp", "Inpakdocument per route", "Route Stop Put Up", "Touren-Stopp Packliste",

                "SpecialOrders", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
                "SpecialOrders", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",
                "SpecialOrders", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
                "SpecialOrders", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
                "StockCountOrderStatus", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                "StockCountOrderStatus", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
                "StockCountOrderStatus", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
                "SortDeviceScan", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
                "UniqueBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "Bündel Etikett",
                "ReportPayByList", "PayByList", "Pay-By lijsten", "Pay-By Lists", "Pay-By Liste",
                "ReportPayByList", "AppendixAcceptGiroPayBy", "Pay-By Accept Giro", "Pay-By Accept Giro", "Pay-By Accept Giro",
                "ReportPayByList", "Invoice", "Faktuur", "Invoice", "Rechnung",
                "ReportPayByList", "ConsolidatedInvoice", "Verzamelfaktuur", "Consolidated invoice", "Sammel Rechnung",
                "ReportPayByList", "AppendixAcceptGiro_CH", "Accept Giro Appendix", "Accept Giro Appendix", "Zahlschein",
                "ReportPayByList", "Appendixes", "Bijlages", "Appendixes", "Anlagen",

                "GeneratePackingNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "DeliveryVariations", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "StockCountOrderStatus", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "SoilReceiving", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
                "SoilReceiving", "ReportBatchCards", "Partij kaart", "Batch Card", "Charge Karte",
                "PrintContainerStickers", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "PrintContainerStickers", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                "ReceiveItemsInStockNoPO", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
                "ReceiveItemsFromPO", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
                "ReturnToStock", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
                "UniqueItem", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
                "MoveStockWithinStockroom", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
                "ReceiveItemsFromSDOPush", "StockReceptionSticker", "Voorraad ontvangst stickers", "Stock Reception Stickers", "Lager Eingang Kleber",

                "WorkOrderStatusControl", "OptimizedPickList", "Geoptimaliseerde Paklijst", "Optimized Pick List", "Optimitierte Packliste",
                "WorkOrderStatusControl", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
                "WorkOrderStatusControl", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
                "SalesOrder", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
                "SalesOrder", "DirectInvoice", "Faktuur (Direct)", "Direct Invoice", "Rechnung (Direkt)",
                "SalesOrder", "Invoice", "Faktuur", "Invoice", "Rechnung",
                "ShipmentListStatusControl", "ShipmentList", "Verzendingslijst", "Shipment List", "Versand Liste",
                "ShipmentListStatusControl", "ReportTransportUnitSticker", "Transporteenheid Sticker", "Transport Unit Sticker", "Transporteinheit Aufkleber",
                "ShipmentListStatusControl", "ReportWOTransportSticker", "Inzetopdacht Transport Sticker", "Work Order Transport Sticker", "Kundenauftrag Transport Aufkleber",

                "StockRoomLocation", "StockroomLocationLabel", "Magazijnlocatie label", "Stockroom Location Label", "Lagerort Etikett",
                "TSRouteCollection", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
                "ProductsPerPlant", "StockroomLocationLabel", "Magazijnlocatie label", "Stockroom Location Label", "Lagerort Etikett",
                "TSPacking", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
                "TSCleanRoom", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
                "TSSorting", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
                "TSAssembleORPacks", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
                "LinenSmoothener", "PackingNote", "Inpakadvies", "Packing Note", "Packzettel",
                "LinenSmoothener", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
                "MultireadShipment", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",

                "Batch", "CustomerSticker", "Klant sticker", "Customer sticker", "Kunde Etikett",
        };
        // Every insert in this method shares one server transaction, and commit is the last step
        // of the try block. If anything fails before it, including a per-company insert, nothing
        // from this run is committed. The finally block still releases the transaction.
        try {
            // Create a new transaction
            trans = TransactionManager.getInstance().getServerTransaction();

            // Get the first systemuser in SystemUser table
            systemUserID = getFirstSysUserID(trans).getID();

            // get actual time-stamp
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());

            // First insert general/common information in database for reports
            storeFixedInfo(trans, fixedInfo, systemUserID, timestamp);

            // Second insert additional information in database for reports per company
            // get company name and insert company-specific report names
            String companyCode = getCompanyShortName();
            // The company short name is compared without regard to case, so any capitalisation of
            // the SMG code selects the extra rows. The three company checks are independent if
            // statements rather than an else chain. Each adds rows on top of the common set, and
            // the common set is always stored first under the same timestamp and user.
            if (CustomerCode.SMG.getCode().equalsIgnoreCase(companyCode)) {
                // for SMG, add the report ContainerStickersInAdvance to the use case UniqueItem
                String[] fixedInfoSMG = new String[]{
                        // UseCase, report, Dutch, English, German language
                        "UniqueItem", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                };
                // Store information to related tables for SMG
                storeFixedInfo(trans, fixedInfoSMG, systemUserID, timestamp);

            }

            // The BDE rows attach ContainerStickersInAdvance to the three work-order use cases.
            // Each entry still follows the same five-string row layout as the common table.
            if (CustomerCode.BDE.getCode().equalsIgnoreCase(companyCode)) {
                // for BDE, additional report ContainerStickersInAdvance for the work order use cases
                String[] fixedInfoBDE = new String[]{
                        // UseCase, report, Dutch, English, German language
                        "WorkOrderStatusControl", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",

                        "IssueGarmentsWODirect", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                        "IssueGarmentsWOFromStock", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
                };
                // Store information to related tables for BDE
                storeFixedInfo(trans, fixedInfoBDE, systemUserID, timestamp);
            }

            // The LLG rows add the report "Packingnote" for ReceiveBags. The spelling matches the
            // DeliveryVariations entry in the common table and differs from "PackingNote" used
            // elsewhere, so the report name is not spelled the same way for every use case.
            if (CustomerCode.LLG.getCode().equalsIgnoreCase(companyCode)) {
                // for LLG, additional report Packingnote for the use case ReceiveBags
                String[] fixedInfoLLG = new String[]{
                        // UseCase, report, Dutch, English, German language
                        "ReceiveBags", "Packingnote", "Inpakadvies", "Packing note", "Packzettel",
                };
                // Store information to related tables for LLG
                storeFixedInfo(trans, fixedInfoLLG, systemUserID, timestamp);
            }



            // If all reached without exception, commit the changes
            trans.commit();

        } catch (Exception ex) {
            //
            // Handle exception
            //
            ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
            // The exception is not rethrown to the caller.
        } finally {
            // Release the transaction
            if (trans != null) {
                // The transaction is handed back on every path, including after an exception that
                // was only logged. It is skipped when trans is still null, which happens if
                // obtaining the transaction itself failed.
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }



}
