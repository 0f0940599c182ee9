/*
 * Backs a Swing table of work orders with 116 fixed columns, each addressed by its index. Cell
 * values come from WorkOrderStatusControlRowHelper, apart from one origin override. Headers,
 * column classes, property names and per-column visibility are each resolved by a switch on that
 * same index. The constructor reads a set of plant module flags from ProxyAppServer once and keeps
 * them next to the selection type, and isColumnSuposeToShow combines the two to hide columns.
 * Three nested option models supply the code-to-text lists for the status, origin and availability
 * columns that getColumnClass names as column types.
 */
package obvatia.models.garment;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderStatusControlRowHelper;
import obvatia.forms.scan.JIssueGarments;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Column indexes are the shared key between getValueAt (and through it the row helper),
 * getColumnName, getColumnClass, getColumnProperty and isColumnSuposeToShow. Inserting or moving a
 * column means shifting every one of these switches in step, or headers, types and values drift
 * apart.
 */
public class WorkOrderStatusControlTableModel extends ABSPOTableModel {
	transient ABSResourceBundle res =
	ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
	/**
	 * Built in the constructor with the same selType that drives the visibility rules, so it must
	 * not be used before construction finishes.
	 */
	transient WorkOrderStatusControlRowHelper tableRowHelper;
	/**
	 * Gates the visibility of columns 67 to 69, 75 and 76. This class only reads it, so with its
	 * default false those columns report as hidden.
	 */
	private boolean useAxaptaWorkOrder;
	/**
	 * Module flags for the current plant. The constructor fills each one once from its own
	 * hasModule code, and only isColumnSuposeToShow reads them afterwards.
	 */
	private boolean hasCentralStockRoom;
	private boolean hasFixedWOReference;
	/**
	 * Selection type given at construction. It selects which columns are visible, is handed to the
	 * row helper and is returned by getTabNo.
	 */
	private int selType;
	private boolean hasInternalCalc ;
	private boolean hasTrade ;
	private boolean hasSalesForce;
	private boolean hasAdvancedPicking;
	private boolean hasPOSPLIT;
	private boolean hasBKLINTERNET;
	private boolean hasWEARERWEB;
	private boolean hasADVANCEDPURCHASING;
	private boolean hasEXTENDEDCUSTOMERSERVICE;


	/**
	 * Expects ABSSettings to already hold a current business unit with a plant, because every
	 * module lookup reads that plant's code.
	 */
	public WorkOrderStatusControlTableModel(int selType) {

		this.selType = selType;
		hasInternalCalc = false;
		// All module lookups share one try block. If any call throws, the handler runs and every
		// flag after that call keeps false, so the columns it gates stay hidden. The row helper
		// below is still created, because it sits outside the try.
		try {
			hasCentralStockRoom =
					ProxyAppServer.getInstance().hasModule(
							ABSSettings.getCurrentBusinessUnit().getPlant()
							.getCode(), "CENTRALSTOCK");
			hasFixedWOReference = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"FIXEDWOREFERENCE");
			hasInternalCalc = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"INTERNALCALC");
			hasTrade = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"TRADE");
			hasSalesForce = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"SALESFORCE");
			hasAdvancedPicking = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"ADVANCEDPICKING");
			hasPOSPLIT = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"POSPLIT");
			hasBKLINTERNET = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"BKLINTERNET");
			hasWEARERWEB = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"WEARERWEB");
			hasADVANCEDPURCHASING = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"ADVANCEDPURCHASING");
			hasEXTENDEDCUSTOMERSERVICE = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"EXTENDEDCUSTOMERSERVICE");


		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// The helper receives the server proxy, the current language and the same selType used by
		// isColumnSuposeToShow.
		tableRowHelper = new WorkOrderStatusControlRowHelper( ProxyAppServer
				.getInstance(),ABSSettings.getCurrentLanguage(),selType);
		res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
	}

	/**
	 * Returns the selType passed to the constructor unchanged.
	 */
	public int getTabNo(){

		return selType;

	}

	/**
	 * Must match the cases 0 to 115 in getColumnName. getColumnClass has no case for 115, so that
	 * column falls to its String default.
	 */
	public int getColumnCount() {
		return 116;
	}

	/**
	 * Casts the row object to WorkOrder, so a row of any other type throws ClassCastException
	 * here.
	 */
	public Object getValueAt(int row, int col) {

		WorkOrder wo = (WorkOrder) getObjectAt(row);
		// The origin column is overridden only when origin is 9 and subtype is 1. Example: origin
		// 9 with subtype 1 returns 121, which OriginRBBtnGroup labels with Origin_PushOrder.
		// Origin 9 with subtype 2, or any other origin, goes through to the helper.
		if ((col == 16) && (wo.getOrigin() == 9) &&(wo.getSubType()==1)) { //Consider Origin = Push order
			return OriginRBBtnGroup.ORIGIN_PUSH_ORDER;
		}

		return tableRowHelper.getValueAtColumn(wo, col);

	}

	@Override
	public String getColumnName(int col) {
		// Header texts are looked up in the WorkOrderStatusControl_Res bundle. Most keys carry the
		// col prefix, but 104, 105 and 107 use ConfDatePurchOrder, PON and ApprovedByCustomer, so
		// the bundle must hold those exact keys. Any index outside 0 to 115 gets an empty header.
		switch (col) {
		case 0:
			return res.getString("colNumber");
		case 1:
			return res.getString("colStatus");
		case 2:
			return res.getString("colNeeded_Date");
		case 3:
			return res.getString("colExpected_FulFill_Date");
		case 4:
			return res.getString("colRoute");
		case 5:
			return res.getString("colRoute_description");
		case 6:
			return res.getString("colRoute_day");
		case 7:
			return res.getString("colCustomer");
		case 8:
			return res.getString("colCustomer_name");
		case 9:
			return res.getString("colDept");
		case 10:
			return res.getString("colDept_name");
		case 11:
			return res.getString("colSystem_User");
		case 12:
			return res.getString("colTimestamp");
		case 13:
			return res.getString("colFromStock");
		case 14:
			return res.getString("colOrdered");
                case 15:
			return res.getString("colCustRef");
		case 16:
			return res.getString("colOrigin");
		case 17:
			return res.getString("colEntryDate");
		case 18:
			return res.getString("colRequestDate");
		case 19:
			return res.getString("colCompletionDate");
		case 20:
			return res.getString("colCustomerOwned");
		case 21:
			return res.getString("colBillToCustomerRelated");
		case 22:
			return res.getString("colAllowPhasedDelivery");
		case 23:
			return res.getString("colLabelsPrinted");
		case 24:
			return res.getString("colEmblemPickListPrinted");
		case 25:
			return res.getString("colPickListPrinted");
		case 26:
			return res.getString("colBUCode");
		case 27:
			return res.getString("colRemark");
		case 28:
			return res.getString("colAvailability");
		case 29:
			return res.getString("colHasSubstitutes");
		case 30:
			return res.getString("colDirectInvoice");
		case 31:
			return res.getString("colInvoiceBusinessUnit");
		case 32:
			return res.getString("colDistributionPoint");
		case 33:
			return res.getString("colServiceTeamCode");
		case 34:
			return res.getString("colServiceTeamDesc");
		case 35:
			return res.getString("colReasonCode");
		case 36:
			return res.getString("colReasonDesc");
		case 37:
			return res.getString("colStartRentFrom");
		case 38:
			return res.getString("colStartRentDate");
		case 39:
			return res.getString("colPlantDeptCode");
		case 40:
			return res.getString("colPlantDeptDesc");
		case 41:
			return res.getString("colUserName");
		case 42:
			return res.getString("colWebUser");
		case 43:
			return res.getString("colReplacement");
		case 44:
			return res.getString("colWorkorderPrinted");
		case 45:
			return res.getString("colPickListNumber");
		case 46:
			return res.getString("colLastPrintedDate");
		case 47:
			return res.getString("colLastPrintedSystemUserID");
		case 48:
			return res.getString("colStockroomCode");
		case 49:
			return res.getString("colStockroomName");
		case 50:
			return res.getString("colProcessingBU");
		case 51:
			return res.getString("colProcessingPlant");
		case 52:
			return res.getString("colFixedStockroom");
		case 53:
			return res.getString("colExpressOrder");
		case 54:
			return res.getString("colAvailabilityTimestamp");
		case 55:
			return res.getString("colOldWearerNumber");
		case 56:
			return res.getString("colOldWearerName");
		case 57:
			return res.getString("colOldCustomerNumber");
		case 58:
			return res.getString("colPriority");
		case 59:
			return res.getString("colPriorityCode");
		case 60:
			return res.getString("colPriorityDescription");
		case 61:
			return res.getString("colPriorityActive");
		case 62:
			return res.getString("colPriorityColor");
		case 63:
			return res.getString("colRanking");
		case 64:
			return res.getString("colWearer");
		case 65:
			return res.getString("colWearer_name");
		case 66:
			return res.getString("colWearerRemark");
		case 67:
			return res.getString("colAxaptaVKONr");
		case 68:
			return res.getString("colExported");
		case 69:
			return res.getString("colExportDate");
		case 70:
			return res.getString("colDriverSales");
		case 71:
			return res.getString("colEmpNum");
		case 72:
			return res.getString("colEmpName");
		case 73:
			return res.getString("colTruckCode");
		case 74:
			return res.getString("colTruckDesc");
		case 75:
			return res.getString("colSLADeliveryDate");
		case 76:
			return res.getString("colLineNumber");
		case 77:
			return res.getString("colReservationTimeStamp");
		case 78:
			return res.getString("colWOReferenceNumber_Number");
		case 79:
			return res.getString("colWOReferenceNumber_Description");
                case 80:
			return res.getString("colWOInternalBU_Code");
                case 81:
			return res.getString("colSubType");
                case 82:
			return res.getString("colDebtorName");
                case 83:
			return res.getString("colDebtorNumber");
                case 84:
			return res.getString("colDeliveryTerms_Code");
                case 85:
			return res.getString("colDeliveryTerms_Desc");
                case 86:
			return res.getString("colShipmentType_Code");
                case 87:
			return res.getString("colShipmentType_Desc");
                case 88:
			return res.getString("colContPerson_Name");
                case 89:
			return res.getString("colContPerson_Number");
                case 90:
			return res.getString("colBlock");
                case 91:
			return res.getString("colOffer");
                case 92:
			return res.getString("colCommunicationMethod_Code");
                case 93:
			return res.getString("colCommunicationMethod_Desc");
                case 94:
			return res.getString("colOpportunity");
                case 95:
			return res.getString("colAddedToItemPickingPool");
                case 96:
			return res.getString("colApprovalUserName");
                case 97:
			return res.getString("colApprovalUserFullName");
                case 98:
			return res.getString("colApprovalTimestamp");
                case 99:
			return res.getString("colAddressStreet");
                case 100:
			return res.getString("colAddressStreet2");
                case 101:
			return res.getString("colAddressZipCode");
                case 102:
			return res.getString("colAddressCity");
                case 103:
			return res.getString("colExecutedBy");
                case 104:
                        return res.getString("ConfDatePurchOrder");
                case 105:
			return res.getString("PON");
                case 106:
			return res.getString("colIssuedPickListNumber");
                case 107:
			return res.getString("ApprovedByCustomer");
                case 108:
			return res.getString("colStockRoomTransferTimestamp");
                case 109:
			return res.getString("colIPOPriority");
                case 110:
			return res.getString("colIPOPriorityCode");
                case 111:
			return res.getString("colIPOPriorityDescription");
                case 112:
			return res.getString("colIPOPriorityColor");
                case 113:
			return res.getString("colIPOPriorityCategory");
                case 114:
			return res.getString("colInternalShippingDate");
                case 115:
                    return res.getString("colWearerFirstName");
                

		default:
			return "";
		}

	}

	 /**
	  * Decides per column from selType and the module flags. Columns with no case, such as 0 to 6,
	  * 11 to 14, 81 or 96 to 103, fall to the default and are always shown. Each case returns
	  * directly, so no case falls into the next one.
	  */
	 @Override
	 public boolean isColumnSuposeToShow(int column) {
		switch(column){
		// The fixed-stockroom and express-order columns need the CENTRALSTOCK module. Without it,
		// both are hidden for every selType.
		case 52:
			if (!hasCentralStockRoom){
				return false;
			}else {
				return true;
			}
		case 53:
			if (!hasCentralStockRoom){
					return  false;
			}else {
					return true;
			}
			// These five columns share one rule and depend only on useAxaptaWorkOrder, not on
			// selType.
			case 67:
			case 68:
			case 69:
			case 75:
                        case 76:
				if (!useAxaptaWorkOrder){
					return false;
				}else {
					return true;
				}
			// Ranking is shown only for selType 0, 1 or 2. For example, selType 3 or 5 hides it.
			case 63:
				if (selType != 2 && selType != 0 && selType != 1){
					return false;
				} else {
					return true;
				}
			// The wearer columns are hidden for selType 4, 5 and 6 and shown for every other
			// value.
			case 64://Wearer
			case 65://Wearer Name
			case 66://Wearer Remarks
				if (selType == 5 || selType == 4 || selType == 6){
					return false;
				} else {
					return true;
				}
			// These columns, together with the reservation timestamp, are hidden for selType 0 and
			// 1 and shown for every other value, including 2.
			case 70://Driver Sales
			case 71://Emp Number
			case 72://Emp Name
   			case 73://Truck Code
			case 74://Truck Description
			case 77://Reservation Timestamp

				if (selType == 0 || selType == 1){
					return false;
				} else {
					return true;
				}
                        // Both reference-number columns need the FIXEDWOREFERENCE module.
                        case 78: //Reference Number
                        case 79:
                            if (!hasFixedWOReference){
                                    return false;
                            } else {
                                    return true;
                            }
                        // The internal BU column needs the INTERNALCALC module, which the
                        // constructor explicitly sets to false before the lookup.
                        case 80: //Internal BU
                            if (!hasInternalCalc){
                                    return false;
                            } else {
                                    return true;
                            }
                        // The department columns are shown only for selType 3.
                        case 9: //Department
                        case 10: //Department
                            if (selType != 3) {
                                    return false;
                            } else {
                                    return true;
                            }
                        // Both conditions must hold: the TRADE module and a selType of 2 or 3. For
                        // example, TRADE with selType 1 still hides all twelve columns.
                        case 82: //Debtor name
                        case 83: //debtor number
                        case 84: //delivery terms
                        case 85: //del_terms desc
                        case 86: //Shipment type code
                        case 87: //Shipment type desc
                        case 88: //contact person name
                        case 89: //contact person number
                        case 90: //block
                        case 91: //offer
                        case 92: //communication method code
                        case 93://communication method desc
                            if (!hasTrade || (selType != 2 && selType != 3)){
                                    return false;
                            } else {
                                    return true;
                            }
                        // Opportunity needs SALESFORCE and is hidden for selType 1 and 5 even when
                        // the module is present.
                        case 94: //Opportunity
                            if ((!hasSalesForce) || (selType== 1) || (selType== 5)){
                                    return false;
                            } else {
                                    return true;
                            }
                        // The item-picking-pool column needs the ADVANCEDPICKING module.
                        case 95:
                            if ( !hasAdvancedPicking){
                                    return false;
                            } else {
                                    return true;
                            }
                         // The confirmed purchase-order date needs the POSPLIT module.
                         case 104:
                            if(hasPOSPLIT){
                             return true;
                            }
                            return false;

                        // Approval by customer needs both BKLINTERNET and WEARERWEB. If either one
                        // is missing, the column is hidden.
                        case 107:
                            if ( !hasBKLINTERNET || ! hasWEARERWEB){
                                    return false;
                            } else {
                                    return true;
                            }

                        // Customer, reference and old wearer or customer columns are hidden only
                        // for selType 6.
                        case 8://Customer Name
                        case 7://Customer Number
                        case 15://reference number
                        case 57://Old Customer Number
                        case 55: //Old Wearer number
                        case 56: //old wearer name
                            if (selType== 6){
                                return false;
                            }
                            return true;
                        // The internal PO priority columns 109 to 113 need ADVANCEDPURCHASING and
                        // selType 1. With the module but selType 2, they are hidden.
                        case 109:
                        case 110:
                        case 111:
                        case 112:
                        case 113:
                            if (!hasADVANCEDPURCHASING || selType != 1){
                                return false;
                            }
                            return true;
                        // The internal shipping date needs the EXTENDEDCUSTOMERSERVICE module.
                        case 114:
                            if(hasEXTENDEDCUSTOMERSERVICE){
                                return true;
                            }
                            return false;
                        // Wearer first name follows the same selType 2 or 3 rule as the trade
                        // columns, but needs no module.
                        case 115:
                            if ( selType != 2 && selType != 3){
					return false;
				} else {
					return true;
				}

			default:
				return true;
		}

	}

	@Override
	public Class getColumnClass(int col) {
                                   
                             
		// The Date entries here are java.sql.Date, from the import, not java.util.Date. Columns 1,
		// 16 and 28 name the nested option models, and column 37 names
		// JIssueGarments.StartRentRBGroup instead of a plain value type.
		switch (col) {
		case 0:
			return Long.class;
                case 1:
                        return WorkOrderStatusRBBtnGroup.class;
                case 2:
                        return Date.class;
                case 3:
                         return Date.class;
                case 4:
                        return Integer.class;
                case 5:
                        return String.class;
                case 6:
                        return String.class;
                case 7:
                        return Long.class;
                case 8:
                        return String.class;
                case 9:
                        return Long.class;
                case 10:
                        return String.class;
                case 11:
                        return String.class;
                case 12:
                        return Timestamp.class;
                case 13:
                        return Boolean.class;
                case 14:
                        return Boolean.class;
                case 15:
                        return String.class;
                case 16:
                        return OriginRBBtnGroup.class;
                case 17:
                        return Date.class;
                case 18:
                        return Date.class;
                case 19:
                        return Date.class;
                case 20:
                        return Boolean.class; //Check Box
                case 21:
                        return Boolean.class;//Check Box
                case 22:
                        return Boolean.class;//Check Box
                case 23:
                        return Boolean.class;//Check Box
                case 24:
                        return Boolean.class;//Check Box
                case 25:
                        return Boolean.class;//Check Box
                case 26:
                        return String.class;
                case 27:
                        return String.class;
		case 28:
			return AvailabilityRBBtnGroup.class;
                case 29:
                        return Boolean.class;//Check Box
                case 30:
                        return Boolean.class;//Check Box
                case 31:
                        return String.class;
                case 32:
                        return Long.class;
                case 33:
                        return String.class;
                case 34:
                        return String.class;
                case 35:
                        return String.class;
                case 36:
                        return String.class;
                case 37:
                        return JIssueGarments.StartRentRBGroup.class;
                case 38:
                        return Date.class;
                case 39:
                        return String.class;
                case 40:
                        return String.class;
                case 41:
                        return String.class;
                case 42:
                        return String.class;
                case 43:
                        return Boolean.class;//Check Box
                case 44:
                        return Boolean.class;//Check Box
                case 45:
                        return String.class;
                case 46:
                        return Date.class;
                case 47:
                        return String.class;
                case 48:
                        return String.class;
                case 49:
                        return String.class;
                case 50:
                        return String.class;
                case 51:
                        return String.class;
                case 52: //Fixed stockroom
                        return Boolean.class;
                case 53: //ExpressOrder
                        return Boolean.class;
                case 54://timestamp
                        return java.sql.Timestamp.class;

                case 55:
                        return Long.class; //OldWearerNumber
                case 56:
                        return String.class ;//OldWearerName
                case 57:
                        return Long.class; //OldCustomerNumber
                case 58:
                        return String.class; //Priority
                case 59:
                        return String.class; //Priority
                case 60:
                        return String.class; //Priority
                case 61:
                        return Boolean.class; //Priority
                case 62:
                        // The priority colour column is typed as java.awt.Color, as is the
                        // internal PO priority colour at 112.
                        return Color.class;
                case 63:
                        return String.class;
                case 64:
                        return Long.class;//Wearer
                case 65:
                        return String.class;//Wearer
                case 66:
                        return String.class;//Wearer Remark
                case 67:
                        return String.class;//Axapta
                case 68:
                        return Boolean.class;//Axapta
                case 69:
                        return Date.class;//Axapta
                case 70:
                        return Boolean.class;//Driver - Sales
                case 71:
                        return Long.class;//EMP Number
                case 72:
                        return String.class;//EMP Name
                case 73:
                        return String.class;//Truck Code
                case 74:
                        return String.class;//Truck Description
                case 75:
                        return Date.class;//SLA Delivery date
                case 76:
                        return Long.class;//Line number
                case 77:
                        return java.sql.Timestamp.class;//Reservation timestamp
                 case 78: //WO Reference Number (Number)
                        return  Long.class;
                case 79: //WO Reference Number (description)
                         return  String.class;
                case 80: //WO Internal BU (Code)
                         return  String.class;
                case 81: //SubType
                         return  Integer.class;
                case 82: //Debtor Name
                         return  String.class;
                case 83: //Debtor number
                         return  String.class;
                case 84: //Delivery terms
                         return  String.class;
                case 85: //Delivery terms desc
                         return  String.class;
                case 86: //Shipment type
                         return  String.class;
                 case 87: //Shipment type desc
                         return  String.class;
                 case 88: //contact person name
                         return  String.class;
                case 89: //contact person number
                         return  String.class;
                case 90: //block
                         return  Boolean.class;
                case 91: //Offer
                         return  Boolean.class;
                case 92: //Communication method code
                         return  String.class;
                case 93: //Communication method desc
                         return  String.class;
                case 94: //opportunity
                         return  String.class;

                case 95: //AddedToItemPickingPool
                         return  Boolean.class;
                case 96: //Approval UserName
                         return  String.class;
                         
                case 97: //Approval FullUserName
                         return  String.class;

                case 98: //Approval TimeStamp
                         return Timestamp.class;
                case 99: //Street
                         return String.class;
                case 100: //Street 2
                         return String.class;
                 case 101: //Zip code
                         return String.class;
                case 102: //City
                         return String.class;
                case 103:  //Executed by
                     return String.class;
                case 104:  //Confirmed date purchase order
                        return Date.class;
                // The PON column is typed Long, although its header key lacks the col prefix used
                // elsewhere.
                case 105:
                        return Long.class;
                case 106:  //Issued pick list number
                        return String.class;
                case 107:  //ApprovedByCustomer
                        return Boolean.class;
                case 108:  //StockRoom Transfer Timestamp
                        return Timestamp.class;
                case 109:
                        return Integer.class;
                case 110:
                        return String.class;
                case 111:
                        return String.class;
                case 112:
                        return Color.class;
                case 113:
                        return String.class;
                case 114:
                        return Date.class;
                // Column 115 (wearer first name) and any index beyond the switch are typed String.
                default:
                        return String.class;

		}
	}

	@Override
	public String getColumnProperty(int col) {
		// Maps a column to a property name string, returned exactly as written. The names mix
		// camel case, lower case, upper case and dotted forms such as StockRoom.CODE or
		// pl.picklistnumber. Columns with no case return null, for example 1, 5, 11 to 13, 32, 36,
		// 54 to 57, 60 to 62, 80, 81, 98, 103 to 106, 108, 111 to 113 and 115.
		switch (col) {
		case 0:
			return "workOrderNumber";
		case 2:
			return "neededDate";
		case 3:
			return "expectedCompleteDate";
		case 4:
			return "ROUTENUMBER";
		case 6:
			return "DRIVINGDAY";
		case 7:
			return "customernumber";
		case 8:
			return "name";
		case 9:
			return "wo_deptnumber";
		case 10:
			return "wo_deptname";
                case 14:
                        return "ordered";
		case 15:
			return "referenceNumber";
		case 16:
			return "origin";
		case 17:
			return "entryDate";
		case 18:
			return "requestDate";
		case 19:
			return "completionDate";
		case 20:
			return "customerOwned";
		case 21:
			return "billToCustomerRelated";
		case 22:
			return "allowPhasedDelivery";
		case 23:
			return "labelsPrinted";
		case 24:
			return "emblemPickListPrinted";
		case 25:
			return "pickListPrinted";
		case 26:
			return "bucode";
		case 27:
			return "remark";
		case 28:
			return "availability";
		case 29:
			return "existSubstitutes";
		case 30:
			return "directinvoice";
		case 31:
			return "invoicebusinessunit";
		case 33:
			return "serviceTeamCode";
		case 34:
			return "serviceTeamDesc";
		case 35:
			return "reasonCode";
		case 37:
			return "startrentfrom";
		case 38:
			return "startrentdate";
		case 39:
			return "plantDeptCode";
		case 40:
			return "plantDeptDesc";
		case 41:
			return "username";
		case 42:
			return "webuser";
		case 43:
			return "replacement";
		case 44:
			return "workorderprinted";
		case 45:
			return "pl.picklistnumber";
		case 46:
			return "lastprinted_date";
		case 47:
			return "lastprintedsystemuser_id";
		case 48:
			return "StockRoom.CODE";
		case 49:
			return "StockRoom.NAME";
		case 50:
			return "ProcessingBUCode";
		case 51:
			return "ProcessingBUPlantCode";
		case 52:
			return "fixedstockroom";
		case 53:
			return "expressorder";
		case 58:
			return "SEQUENCENUMBER";
		case 59:
			return "PRIORITY_CODE";
		case 63:
			return "ranking";
		case 64:
			return "wearerempl_wearernumber";
		case 65:
			return "wearerempl_wearername";
		case 66:
			return "wearerempl_wearerremark";
		case 67:
			return "axaptaVKONr";
		case 68:
			return "exported";
		case 69:
			return "exportDate";
		case 70:
			return "driverSales";
		case 71:
			return "number";
		case 72:
			return "Employee.NAME";
		case 73:
			return "Truck.CODE";
		case 74:
			return "description";
		case 75:
			return "slaDeliveryDate";
		case 76:
			return "lineNumber";
		case 77:
			return "RESERVATIONTIMESTAMP";
                 case 78: //WO Reference Number (Number)
                        return  "REFERENCENUMBER_NUMBER";
                case 79: //WO Reference Number (description)
                         return  "REFERENCENUMBER_DESC";
                case 82: //Debtor Name
                         return  "DEBTOR_NAME";
                case 83: //Debtor number
                         return  "DEBTOR_NUMBER";
                case 84: //Delivery terms
                         return  "DELIVERY_TERMS_CODE";
                case 85: //Delivery terms desc
                         return  "DELIVERY_TERMS_DESC";
                case 86: //Shipment type
                         return  "SHIPMENT_TYPE_CODE";
                 case 87: //Shipment type desc
                         return  "SHIPMENT_TYPE_DESC";
                 case 88: //contact person name
                         return  "CONTACTPERS_NAME";
                case 89: //contact person number
                         return  "CONTACTPERS_NUMBER";
                case 90: //block
                         return  "BLOCK";
                case 91: //Offer
                         return  "OFFER";
                case 92: //Communication method code
                         return  "COMMUNICATION_METHOD_CODE";
                case 93: //Communication method desc
                         return  "COMMUNICATION_METHOD_DESC";
                case 94: //opportunity
                         return  "OPPORTUNITY";
                case 95: //added to item picking pool
                         return  "ADDEDTOITEMPICKINGPOOL";
                case 96: //approval user name
                        return  "APPROVALUSERNAME";
                case 97: //approval full user name
                        return  "APPROVALFULLUSERNAME";
                case 99:
                        return  "street";
                case 100:
                        return  "street2";
                 case 101:
                        return  "zipCode";
                case 102:
                        return  "city";
                case 107:
                        return  "APPROVEDBYCUSTOMER";
                case 109:
                        return  "INTERNAL_PO_PRIORITY_NUMBER";
                case 110:
                        return  "INTERNAL_PO_PRIORITY_CODE";
                case 114:
                        return  "INTERNALSHIPPINGDATE";
		default:
			return null;
		}
	}

	/**
	 * Builds the status options from Status records fetched through the delivery manager. Each
	 * record's numeric code becomes an option value and its description in the current language
	 * becomes the text.
	 */
	public static class WorkOrderStatusRBBtnGroup extends ABSRBBtnGroupModel {
		public WorkOrderStatusRBBtnGroup() {
			SelectionCriteria sc = new SelectionCriteria();
			// The condition arguments are passed to SelectionCriteria exactly as they stand.
			sc.addCondition("type", 1, "WO",
					9);
			try {
				ArrayList woStatuses = ProxyAppServer.getInstance()
				.getDeliveryMgr()
				.genericGetAll(sc, Status.class);

				// With no records, the constructor returns before allocating, so optionValues and
				// optionText stay as the superclass left them.
				if (woStatuses.size() <= 0){
					return;
				}
				// Both arrays are sized from the result before the loop runs. If parseInt then
				// throws on a non-numeric code, the entries after the failing record stay 0 and
				// null.
				optionValues = new int[woStatuses.size()];
				optionText = new String[woStatuses.size()];

				for (int i = 0; i < woStatuses.size(); i++) {
					Status s = (Status) woStatuses.get(i);
					optionValues[i] = Integer.parseInt(s.getCode());
					// A status without a description in the current language gets empty text, so
					// optionText never holds null for a record the loop reached.
					if(s.getDescription(ABSSettings.getCurrentLanguage())!=null)
						optionText[i] = s.getDescription(
								ABSSettings.getCurrentLanguage()).getDescription();
					else
						optionText[i] = "";
				}

			} catch (Exception e) {
				// Any failure, from the server call or from parsing, is only handed to the
				// handler. The constructor still completes with whatever the arrays hold at that
				// point.
				ExceptionHandler.handle(e);
			}
		}
	}

	/**
	 * Fixed list of the origin codes used for column 16, with labels from the
	 * WorkOrderStatusControl_Res bundle.
	 */
	public static class OriginRBBtnGroup extends ABSRBBtnGroupModel {

		/**
		 * Static, so the bundle is fetched once for the class and shared by every instance.
		 */
		static ABSResourceBundle res =
		ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
		/**
		 * Only getValueAt returns this value, for origin 9 with subtype 1. It lies outside the
		 * codes 1 to 12 used below, so it cannot collide with a real origin.
		 */
		protected static final int ORIGIN_PUSH_ORDER = 121; //Fake value


		public OriginRBBtnGroup() {

			// Thirteen entries: codes 1 to 12 plus ORIGIN_PUSH_ORDER. The array size must be
			// raised whenever an option is added.
			optionValues = new int[13];
			optionText = new String[13];

			optionValues[0] = 1;
			optionText[0] = res.getString("Origin_WearerInventory");

			optionValues[1] = 2;
			optionText[1] = res.getString("Origin_ManualAdd");

			optionValues[2] = 3;
			optionText[2] = res.getString("Origin_WebModule");

			optionValues[3] = 4;
			optionText[3] = res.getString("Origin_RouteAssistant");

			optionValues[4] = 5;
			optionText[4] = res.getString("Origin_Conversion");

			optionValues[5] = 6;
			optionText[5] = res.getString("Origin_SalesNote");

			optionValues[6] = 7;
			optionText[6] = res.getString("Origin_CreditNote");

			optionValues[7] = 8;
			optionText[7] = res.getString("Origin_InternalPO");

			optionValues[8] = 9;
			optionText[8] = res.getString("Origin_DirectStockDelivery");

			optionValues[9] = 10;
			optionText[9] = res.getString("Origin_MountingOrder");

			optionValues[10] = 11;
			optionText[10] = res.getString("Origin_DismountingOrder");

			// The push-order value sits at index 11, before code 12, so array position does not
			// follow code order and entries must not be located by arithmetic on the code.
			optionValues[11] = ORIGIN_PUSH_ORDER;
			optionText[11] = res.getString("Origin_PushOrder");

			optionValues[12] = 12;
			optionText[12] = res.getString("Origin_StockReplenishment");




		}
	}

	/**
	 * Fixed list of the availability codes used for column 28, with labels from the same bundle
	 * through its own static reference.
	 */
	public static class AvailabilityRBBtnGroup extends ABSRBBtnGroupModel {

		static ABSResourceBundle res =
			ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");

		public AvailabilityRBBtnGroup() {

		 // Six entries with values 0, 1, 2, 4, 5 and 6. Value 3 has no entry, so array index and
		 // value diverge from index 3 onward.
		 optionValues = new int[6];
		 optionText = new String[6];

		 optionValues[0] = 0;
		 optionText[0] = res.getString("Not_Defined");

		 optionValues[1] = 1;
		 optionText[1] = res.getString("Available");

		 optionValues[2] = 2;
		 optionText[2] = res.getString("Available_with_Shared");

		 optionValues[3] = 4;
		 optionText[3] = res.getString("Not_available");

		 optionValues[4] = 5;
		 optionText[4] = res.getString("Partially_available");

		 optionValues[5] = 6;
		 optionText[5] = res.getString("PartiallyShared_available");
		}
	}


}
