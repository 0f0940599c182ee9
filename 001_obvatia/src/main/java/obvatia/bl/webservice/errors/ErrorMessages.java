/*
 * Maps short error codes to fixed English message texts for the web service layer, and serves them
 * from one shared instance. The private constructor fills a single HashMap with every code and its
 * text, in source order. getInstance builds that instance on the first call and returns the same
 * object on later calls, so getMessage is reached only through getInstance. Where a code is put
 * twice, HashMap.put replaces the earlier value, so the text further down the constructor is the
 * one returned. getMessage turns an unknown or null code into an empty string and never returns
 * null.
 */
package obvatia.bl.webservice.errors;

import java.util.HashMap;

/**
 * Holds the web service error messages, looked up by error code.
 */
public class ErrorMessages {
    /**
     * Code-to-text table for this instance. Keys match only by exact, case-sensitive String
     * equality, so "cus001" finds nothing while "CUS001" finds its text. The field is private, and
     * in this class only the constructor writes to it; getMessage only reads. Once construction
     * finishes, the content therefore stays exactly as the constructor left it for the life of the
     * instance.
     */
    private HashMap<String,String> messages = new HashMap<String,String>();
    /**
     * The shared instance. It is null until the first getInstance call stores one, and later calls
     * reuse it as long as they find it non-null. Because the field is static, the table lives as
     * long as the class stays loaded and is not rebuilt per request.
     */
    private static ErrorMessages errorMessages = null;



    /**
     * Private, so getInstance is the only way to obtain a table. The puts run top to bottom, and
     * their order matters because HashMap.put overwrites an existing key. For a code put twice,
     * the later text is the stored one. For example, CUS084 first gets "Department Number already
     * exists" and later gets "Department already exists ", so the second string is what getMessage
     * returns.
     */
    private ErrorMessages() {

      // message codes starting CPL

      messages.put("CPL001", "Transportarticle does not exist.");
      // CPL codes run CPL001 to CPL024 with no gaps, each with a three-digit suffix. Several texts
      // here, such as CPL009 and CPL011 to CPL013, state an ordering rule between two dates. This
      // class only holds the wording and checks no dates or periods itself.
      messages.put("CPL002", "Plantdepartment does not exist.");
      messages.put("CPL003", "There are multiple plants with the same Plantdepartment code. Could not determine the right plantdepartment.");
      messages.put("CPL004", "Product list per customer is not active anymore.");
      messages.put("CPL005", "Daynumber does not exist.");
      messages.put("CPL006", "Day is not a delivery day for this type of merchandize for the customer.");
      messages.put("CPL007", "Day is not a delivery day for this type of merchandize for the department.");
      messages.put("CPL008", "Delivery scheme is not defined for this customer.");
      messages.put("CPL009", "Date inactive must be greater or equal than date active.");
      messages.put("CPL010", "There is overlap on the delivery periods for this product.");
      messages.put("CPL011", "Date of change must be greater or equal than Date active");
      messages.put("CPL012", "Date of change must be smaller Date inactive");
      messages.put("CPL013", "Renewal end date must be be greater or equal than renewal start date");
      // The one-year limit lives only in the text; nothing in this class measures a renewal
      // period.
      messages.put("CPL014", "Renewal period must be less than 1 year");
      messages.put("CPL015", "Reason code does not exist.");
      messages.put("CPL016", "Reason code is not valid.");
      messages.put("CPL017", "Adjustment date is not valid.");
      // CPL018 and CPL019 differ only in which inventory went negative. They are separate keys, so
      // a lookup must name the exact one.
      messages.put("CPL018", "Negative circulating inventory.");
      messages.put("CPL019", "Negative on site inventory.");
      messages.put("CPL020", "Seasoncode does not exist.");
      messages.put("CPL021", "Seasontype not defined for this customer / product.");
      messages.put("CPL022", "When adding a new standard delivery line there must at least be one day / amount specified.");
      // The text joins several field names with slashes and an underscore-separated identifier. It
      // is stored and returned verbatim, with no substitution of actual field values.
      messages.put("CPL023", "Product/Size/Fin. Method/DeliveryScheme Code/Date active does not match the StandardDeliveryLine_ID");
      messages.put("CPL024", "No valid standard delivery line ID specified.");

      // message codes starting CUS
      messages.put("CUS001", "customer does not exist");
      // The first CUS block. Its entries from CUS082 to CUS092 are put again in the later CUS
      // block, and those later puts replace the texts set here. CUS001 to CUS009 are not repeated,
      // so their wording here is final.
      messages.put("CUS002", "Customer is not active");
      messages.put("CUS003", "department does not exist");
      messages.put("CUS004", "Distribution point does not exist");
      messages.put("CUS005", "Delivery point does not exist");
      messages.put("CUS006", "Department is not active");
      messages.put("CUS007", "Distribution point is not active");
      messages.put("CUS008", "Delivery point is not active");
      messages.put("CUS009", "Customer is not active on delivery date");
      // The key is the seven-character string exactly as written. getMessage matches only that
      // string, so a lookup with any other spelling of the number returns the empty string.
      messages.put("CUS0010", "Customer is not processed in this business unit");
      // Overwritten further down: the later CUS block puts an empty string for CUS082 and CUS083.
      // getMessage("CUS082") therefore returns "", the same result as for a code that was never
      // put, and a caller cannot tell the two cases apart from the result alone.
      messages.put("CUS082", "Must be an existing GainLostReason");
      messages.put("CUS083", "Must be an existing Competitor");
      messages.put("CUS084", "Department Number already exists");
      messages.put("CUS085", "Contact person number does not exists");
      messages.put("CUS086", "Send delivery note by email option only possible if there is a contact person defined with email address");
      // Overwritten by the later CUS087 put, so the text returned is the later wording, not this
      // one.
      messages.put("CUS087", "Bulk delivery department is only allowed if the customer is set tu use Bulk deliveries or if allocation method is via web or PDA");
      messages.put("CUS088", "There can only be one department defined as bulk delivery department");
      messages.put("CUS089", "There is at least one delivery note with status packingnote or in progress for the customer and bulk department");
      messages.put("CUS090", "Customer is not set to use bulkpacking, or department is defined as bulk delivery department");
      messages.put("CUS091", "Plant department does not exists");
      // Ends in a colon and a space, so the text is incomplete by itself. The later CUS092 put
      // replaces it with a version that ends in a colon with no trailing space, and that later
      // version is what getMessage returns.
      messages.put("CUS092", "Delivery day is not a delivery day for the customer : ");



      // message codes starting EMP
      messages.put("EMP001", "Employee does not exist");
      // EMP codes run EMP001 to EMP004. The EMP004 text names a condition on employee functions,
      // but this class holds only the wording.
      messages.put("EMP002", "Employee is not active");
      messages.put("EMP003", "Employee belongs to different plant.");
      messages.put("EMP004", "Employee is not authorized. Dialog must be defined in employee function.");

      // message codes starting INV
      messages.put("INV001", "Invoice number does not exist." );
      // INV has two codes. Like most entries, each value carries its trailing period inside the
      // string, so a caller gets it unchanged.
      messages.put("INV002", "Open ARtransaction for the sent Payment does not exist." );

      // message codes starting PLC
      messages.put("PLC001", "Product not defined/ not active in product list per customer.");
      messages.put("PLC002", "Size not defined/ not active in product list per customer" );
      messages.put("PLC003", "Finishing method not defined/ not active in product list per customer " );
      messages.put("PLC004", "Activity is not defined in the default business unit of the customer" );
      messages.put("PLC005", "Activity and processing business unit are already defined for this customer." );
      messages.put("PLC006", "Customer can only be invoiced in one business unit." );
      messages.put("PLC007", "Invoice frequency does not exist." );
      messages.put("PLC008", "Invoice frequency \u0091direct\u0092 or \u0091manual\u0092 are not allowed." );
      messages.put("PLC009", "Invoice frequency is not defined in the plant." );
      messages.put("PLC010", "There are unsettled invoices, changing of invoicebusiness unit not allowed.");
      messages.put("PLC011", "Activities with the same frequency must have the same cut off date." );
      messages.put("PLC012", "Not possible to change separate invoicing per activity \u0096 there are unsettled invoices." );
      messages.put("PLC013", "There must be one activity defined for assigning not-activity related charges. This can only be changed by defining another activity for it." );
      messages.put("PLC014", "Customer inherits contracts from the master account. Combination of product, size and finishing method must be defined for the master accounts." );
      messages.put("PLC015", "Date active must be smaller or equal with date inactive.");
      messages.put("PLC016", "Date inactive must be future date.");
      messages.put("PLC017", "It is not allowed to change the billing method.");
      messages.put("PLC018", "Billing method is not allowed for this plant.");
      // States an either/or requirement in words only; no field values are inspected here.
      messages.put("PLC019", "Either minimum turnaround or minimum quantity must be specified.");
      messages.put("PLC020", "Invoice based on soil count not possible \u0096 there are two active PLPC rows with different finishing methods." );
      messages.put("PLC021", "Not allowed to define a customer specific rent price for this customer." );
      messages.put("PLC022", "Not allowed to define a customer specific wash price for this customer." );
      messages.put("PLC023", "Not allowed to define a customer specific replacement price for this customer." );
      messages.put("PLC024", "Not allowed to define a customer specific sales price for this customer." );
      messages.put("PLC025", "Not allowed to define a customer specific rent discount for this customer." );
      messages.put("PLC026", "Not allowed to define a customer specific wash discount for this customer." );
      // The double space after the digit is kept as written, because map values are stored
      // verbatim.
      messages.put("PLC027", "Option 0  (no delayed even exchange) is not allowed.");
      messages.put("PLC028", "Seasontype does not exist.");
      messages.put("PLC029", "Residual value scheme code does not exist.");
      messages.put("PLC030", "Delivery scheme code does not exist.");
      messages.put("PLC031", "Delivery scheme code is not defined for this customer.");
      messages.put("PLC032", "Delivery day must be defined as delivery day for the customer.");
      messages.put("PLC033", "Delivery type \u0091P\u0092 (pick up) can not be changed.");
      messages.put("PLC034", "Emblem template does not exist.");
      messages.put("PLC035", "Invalid sales employee number.");
      messages.put("PLC036", "Quality grade code does not exist.");
      messages.put("PLC037", "Seuence number must be unique.");
      messages.put("PLC038", "Gain reason code does not exist.");
      messages.put("PLC039", "Gain competitor code does not exist.");
      messages.put("PLC040", "Loss reason code does not exist.");
      messages.put("PLC041", "Loss competitot code does not exist.");
      messages.put("PLC042", "There are unique items in deposit stock. It is not allowed to switch deposit stock off.");
      messages.put("PLC043", "Overlap on active period of product list per customer not allowed.");
      messages.put("PLC045", "There are Rent/Wash prices defined outside the lifespan of the customer product.");
      // In Java source, "\\n" is a backslash followed by the letter n, not a line break. The
      // returned text contains those two characters literally, unless something downstream
      // interprets them.
      messages.put("PLC046", "Invalid Seasonal Rent option for linen. \\nSeasonal Rent must be 1 (only charge for inactive season) for seasonal linen products.");
      messages.put("PLC047", "Invalid Seasonal Rent option for garments.\\nSeasonal Rent must be either 1 (only charge for inactive season) or 2 (always charge rent) for seasonal garments.");
      // Uses the same literal backslash-n pair as PLC046 and PLC047, so the text comes back on one
      // line with a visible backslash and n.
      messages.put("PLC997", "There are invoices not finalized for this customer and this invoice frequency. \\nPlease finalize them first and then change the separate ");

      // Message codes starting PNT
      messages.put("PNT001", "Transportarticle does not exist");
      // PNT codes run PNT001 to PNT010. PNT002 and PNT003 both concern the business unit linked to
      // a product for a customer, but they are distinct keys with distinct wording.
      messages.put("PNT002", "Product is not processed in this business unit for this customer");
      messages.put("PNT003", "Product has different invoicing business unit for this customer");
      // The bounds 1 and 9999 appear only inside the text; no quantity check happens in this
      // class.
      messages.put("PNT004", "Quantity must be between 1 and 9999");
      messages.put("PNT005", "Packingnote does not exist");
      messages.put("PNT006", "Packingnote can not be cancelled(status not equal to: packing note or inprogress)");
      messages.put("PNT007", "Packingnote can not be created");
      messages.put("PNT008", "Packingnoteline can not be created");
      // Plain text with no placeholder. Any identifier for the transaction would have to be added
      // outside this class.
      messages.put("PNT009", "Transaction was already processed");
      messages.put("PNT010", "Invoice BU for customer and first product does not exists");


      //message codes starting SAL
      messages.put("SAL001", "Sales Note could not be created");
      // SAL codes skip SAL008, so a lookup of SAL008 returns the empty string. SAL001 to SAL007
      // and SAL009 to SAL023 are all present.
      messages.put("SAL002", "Route does not exist");
      messages.put("SAL003", "Reason code does not exist or cannot be used");
      messages.put("SAL004", "Employee does not exist");
      messages.put("SAL005", "Employee is not active");
      messages.put("SAL006", "Order priority does not exist");
      messages.put("SAL007", "Order priority is not active");
      messages.put("SAL009", "Quality grade does not exists");
      messages.put("SAL010", "Quality grade Defect is not allowed");
      // The quantity range here, 1 to 999999, is wider than PNT004's 1 to 9999 and SAL017's 1 to
      // 99. Each key carries its own bound in its wording.
      messages.put("SAL011", "Quantity must be between 1 and 999999.");
      messages.put("SAL012", "Sales price must be greater than or equal to 0");
      // The percentage bounds are written with two decimals, 0.00 and 100.00. They are stored as
      // text only.
      messages.put("SAL013", "Percentage nust be between 0.00 and 100.00");
      messages.put("SAL014", "Sales note line product is an emblem product, so no emblem template may be attached to it");
      messages.put("SAL015", "Product is not an emblem product");
      messages.put("SAL016", "Sales note line product is an emblem product, so no emblem may be attached to it");
      messages.put("SAL017", "Quantity must be between 1 and 99.");
      messages.put("SAL018", "Emblem placement does not exist");
      messages.put("SAL019", "Embroidery Lettering not supported");
      messages.put("SAL020", "Embroidery Lettering Line 1 must be filled");
      messages.put("SAL021", "No invoice business unit could be determined for sales note");
      messages.put("SAL022", "Separate sales price for emblem not allowed. Its price is included in the sales price of the product");
      messages.put("SAL023", "Stockroom does not service the business unit");

      // message codes starting ABS
      messages.put("ABS001", "Record already exists");
      // ABS codes are generic record and parameter messages that carry no domain noun, unlike the
      // prefixed groups above.
      messages.put("ABS002", "Record does not exist, can not be updated or removed");
      messages.put("ABS003", "Modify/ delete not allowed");
      messages.put("ABS004", "Invalid date parameter");
      messages.put("ABS005", "Invalid value (out of range)");
      messages.put("ABS006", "Action not implemented");
      // ABS007 and ABS008 end in a colon and a space, so the returned text reads as a lead-in. Any
      // attribute or plant name placed after it would follow directly without extra spacing.
      messages.put("ABS007", "Attribute is mandatory : ");
      messages.put("ABS008", "WebService is not active for plant : ");
      // ABS999 points the reader to the server log instead of naming a cause. It is a normal map
      // entry; getMessage does not fall back to it for unknown codes but returns "" instead.
      messages.put("ABS999", "Error no code error assigned, check server log for details.");

      // message codes starting BUN
      messages.put("BUN001", "Business unit does not exist");
      // BUN codes run BUN001 to BUN003 and have no later duplicates, so these texts are final.
      messages.put("BUN002", "Plant department does not exist for the plant of this business unit");
      messages.put("BUN003", "No access rights for this business unit.");

      // message codes starting CTC
      messages.put("CTC001", "Contact person already exists.");
      // CTC codes run CTC001 to CTC011 with no gaps. Two of them, CTC009 and CTC010, concern what
      // a system user may access or change.
      messages.put("CTC002", "Contact person does not exist.");
      messages.put("CTC003", "Contact person function does not exist.");
      messages.put("CTC004", "Username does not exist.");
      messages.put("CTC005", "User is not active.");
      messages.put("CTC006", "Business unit is not available for the usergroup of this user.");
      messages.put("CTC007", "Date must be later than the new date.");
      messages.put("CTC008", "Contact category does not exist.");
      messages.put("CTC009", "Systemuser does not have access to the contact manager.");
      messages.put("CTC010", "Systemuser is only allowed to change his own contacts.");
      messages.put("CTC011", "Call does not exist.");


      // message codes starting SRV
      messages.put("SRV001", "Survey type does not exist.");
      // SRV codes run SRV001 to SRV005. SRV004 ties a score to a question option in its wording
      // only.
      messages.put("SRV002", "Survey type question category does not exist.");
      messages.put("SRV003", "Survey type question does not exist.");
      messages.put("SRV004", "Invalid score, score does not match with question option.");
      messages.put("SRV005", "Survey score does not exist.");

      // message codes starting DVL
      messages.put("DVL001", "Invalid adjustment reason code");
      // DVL has just two codes, both describing invalid input values.
      messages.put("DVL002", "Invalid end date");

      // message codes starting PRD
      messages.put("PRD001", "Invalid product code");
      // PRD codes mostly use three digits. Some keys have four digits, such as PRD0116, PRD0251,
      // PRD0271, PRD0301, PRD0691 and, further down, PRD0115. Each of these is a key of its own,
      // unrelated to any three-digit code for lookup purposes; for example, PRD0116 and PRD016
      // return different texts.
      messages.put("PRD002", "Invalid size code");
      messages.put("PRD003", "Invalid finishing method code");
      messages.put("PRD004", "Modification group does not exist, or is not defined for the product.");
      messages.put("PRD005", "Modification does not exist or is not defined for the product");
      messages.put("PRD006", "Modification is not defined in group.");
      messages.put("PRD007", "Turnovergroup code exists already.");
      messages.put("PRD008", "Turnovergroup code does not exist.");
      messages.put("PRD009", "Sales Journal Code is mandatory.");
      messages.put("PRD010", "Sales Journal Code is not an existing code.");
      messages.put("PRD011", "Sales Journal Code is not active.");
      messages.put("PRD012", "Tax Group Code is mandatory.");
      messages.put("PRD013", "Tax Group Code does not exist.");
      messages.put("PRD014", "Tax Group Code is not active.");
      messages.put("PRD015", "Productgroup does not exist.");
      messages.put("PRD016", "Productgroup already exists.");
      messages.put("PRD017", "Activity code is mandatory.");
      messages.put("PRD018", "Activity code is not an existing code.");
      messages.put("PRD019", "Activity code is not active.");
      messages.put("PRD020", "Tax group does not match with (at least one) turnovergroup.");
      messages.put("PRD021", "TurnoverGroup Code is mandatory.");
      messages.put("PRD022", "TurnoverGroup Code is not active.");
      // Sits between PRD022 and PRD023 in source order. Placement has no effect on lookup, because
      // a HashMap keeps no insertion order and matches by key alone.
      messages.put("PRD0116", "Error when create/update productgroup record, check server log for details.");
      messages.put("PRD023", "Sizedefinition exists already.");
      messages.put("PRD024", "Sizedefinition does not exist.");
      messages.put("PRD025", "Sizedefinition type does not exist.");
      messages.put("PRD0251", "Sizedefinition type in add mode is not specified!");
      messages.put("PRD026", "Size can not be changed to finished size- there are sizes connected to this unfinished size.");
      messages.put("PRD027", "Size is not an unfinished size.");
      messages.put("PRD0271", "Error when create/ update sizedefinition type , check server log for details.");
      messages.put("PRD028", "Finishing method exists already.");
      messages.put("PRD029", "Finishing method does not exist.");
      // The range 1 to 99999 for the price factor is text only, as are the ranges in PRD051,
      // PRD052, PRD054, PRD055 and PRD081 below.
      messages.put("PRD030", "Price factor is not between 1 and 99999.");
      messages.put("PRD0301", "Error when create/ update finishingMethod, check server log for details.");
      messages.put("PRD031", "Product code exists already.");
      messages.put("PRD032", "Product code does not exist.");
      messages.put("PRD033", "EAN Number already defined.");
      messages.put("PRD034", "Registration unit code is mandatory.");
      messages.put("PRD035", "Registration unit code does not exist.");
      messages.put("PRD036", "Product group code is mandatory.");
      messages.put("PRD037", "Product group is not active.");
      messages.put("PRD038", "Weighing Category code is mandatory.");
      messages.put("PRD039", "Weighing Category code does not exist.");
      messages.put("PRD040", "Weighing Category code is not valid.");
      messages.put("PRD041", "Type of merchandize is mandatory.");
      // Allows values 1 to 5 in its wording, while PRD102 further down words an accepted set by
      // name. The two keys are independent and both stay in the map.
      messages.put("PRD042", "Type of merchandize invalid value: should be between 1 and 5.");
      messages.put("PRD043", "Color code is mandatory.");
      messages.put("PRD044", "Color code does not exist.");
      messages.put("PRD045", "Fabric code is mandatory.");
      messages.put("PRD046", "Fabric code does not exist.");
      messages.put("PRD047", "Washing process code is mandatory.");
      messages.put("PRD048", "Washing code does not exist.");
      messages.put("PRD049", "Supplier is mandatory.");
      messages.put("PRD050", "Supplier does not exist.");
      messages.put("PRD051", "Auto Replacement is not between 0.01 and 9.99");
      messages.put("PRD052", "Minimum TurnAround invalid value : is not between 0.00 and 99.99");
      messages.put("PRD053", "Invoice column invalid value.");
      messages.put("PRD054", "Packing sequence invalid value: is not between 0 and 999999");
      messages.put("PRD055", "Volume units is not between 1 and 999.");
      messages.put("PRD056", "Exchange method is not valid.");
      messages.put("PRD057", "Finishing code is mandatory.");
      messages.put("PRD058", "Finishing code does not exist.");
      messages.put("PRD059", "Finishing code is not active.");
      messages.put("PRD060", "SoilCount method is not valid.");
      messages.put("PRD061", "Put up type is not valid.");
      messages.put("PRD062", "Max Washes is not a valid value.");
      messages.put("PRD063", "Record passive stock can not be changed.");
      messages.put("PRD064", "Modification group code does not exist.");
      messages.put("PRD065", "Pack can not be changed : there is a contents defined for this pack.");
      messages.put("PRD066", "Emblem specification is mandatory.");
      messages.put("PRD067", "Emblem type invalid value.");
      messages.put("PRD068", "Emblem type is mandatory.");
      messages.put("PRD069", "Emblem color is not used for emblems.");
      messages.put("PRD0691", "Fabric is not used for emblems.");
      messages.put("PRD070", "Emblem font does not exist.");
      messages.put("PRD071", "Emblem font is not active.");
      messages.put("PRD072", "Emblem font is mandatory.");
      // PRD073 has the same wording as PRD059; the two keys return equal strings.
      messages.put("PRD073", "Finishing code is not active.");
      messages.put("PRD074", "Finishing code can not be removed, is only one defined.");
      messages.put("PRD075", "Finishing method is already defined for this product.");
      messages.put("PRD076", "At least one size must be defined on the product.");
      messages.put("PRD077", "Size is not an emblem size.");
      messages.put("PRD078", "Product size already exists.");
      messages.put("PRD079", "Product size does not exist.");
      messages.put("PRD080", "Special size is not allowed for this product.");
      messages.put("PRD081", "Packing amount is not valid, it is not between 0 and 999999.");
      messages.put("PRD082", "Pack contents can only be defined for a pack product.");
      messages.put("PRD083", "Product is a pack.");
      messages.put("PRD084", "Product is not active.");
      messages.put("PRD085", "Pack is sales product - all pack contents must be sales product as well.");
      messages.put("PRD086", "Size is not defined for the product.");
      messages.put("PRD087", "Finishing method is not defined for the product.");
      messages.put("PRD088", "Pack contents is already defined.");
      messages.put("PRD089", "Pack contents does not exist.");
      messages.put("PRD090", "Pack quantity: invalid value.");
      messages.put("PRD091", "Image code already exists for product type.");
      messages.put("PRD092", "Image URL is mandatory.");
      messages.put("PRD093", "Invalid image URL: no image found.");
      messages.put("PRD094", "Image code does not exists.");
      messages.put("PRD095", "Return Grade code does not exist.");
      messages.put("PRD096", "Product Ranking code does not exist.");
      // The allowed values 1, 3 and 4 appear only in the text, which ends with an exclamation mark
      // instead of a period.
      messages.put("PRD097", "Fulfillment Group should be 1, 3 or 4!");
      messages.put("PRD098", "Tax group for selected tax group code and country code does not exist.");
      // PRD100 and PRD101 send the reader to the server error log and carry no specific cause.
      messages.put("PRD100", "Error from product action update/ create, check server error log.");
      messages.put("PRD101", "Error from image action update/ create, check server error log.");
      messages.put("PRD102", "Invalid Type of Merchandise (only linen/garments/sales-disposables are accepted).");
      messages.put("PRD200", "Weighing Category code is not active.");

      // message codes starting PRDW
      messages.put("PRDW001", "Warning: Taxgroup can not be updated, taxgroup code is ignored..");
      messages.put("PRDW002", "Warning: activity is changed. The new activity is added to customers with this product group that did not have this activity yet.");

      // Put after the PRDW entries, but as with PRD0116 the position has no effect on lookup.
      messages.put("PRD0115","Error when create/update turnovergroup record, check server log for details.");

      //message codes starting GPL
      messages.put("GPL001", "Currency code does not exist");
      // GPL001 to GPL012 and GPL100 are put again, with identical text, in a later block. The
      // second puts leave the stored values unchanged, so editing only one copy has no effect on
      // what is returned if the later copy differs.
      messages.put("GPL002", "It is not allowed to change the currency. There are already rows with prices defined");
      messages.put("GPL003", "General price list does not exist");
      messages.put("GPL004", "General price list is not active");
      messages.put("GPL005", "Repair type code does not exist");
      messages.put("GPL006", "Repair Type is not active");
      messages.put("GPL007", "Priority 1 is reserved for customer specific prices");
      messages.put("GPL008", "Priority is already defined for this customer");
      messages.put("GPL009", "Priority can not be modified, it is inherited from the master account");
      messages.put("GPL010", "Date active can not be modified, it is inherited from the master account");
      messages.put("GPL011", "Date inactive must be greater of equal to date active");
      messages.put("GPL012", "Lifespan overlap on customer pricelist");
      messages.put("GPL100", "Error when create/update GeneralPriceList record, check server log for details.");


      // message codes starting WAR
      messages.put("WAR001", "Fields: InvoiceFrequency, SeparateInvoice, IncludeNotActivityRelCharges can not be changed because\tmodule INVOICEPERACTIVITY is not included or customer split invoices per activity is false");

      // message codes SC
      messages.put("SC001", "Error when determine user.");
      // SC codes run SC001 to SC003 and are repeated later with identical text.
      messages.put("SC002", "Error when determine products for soil count.");
      messages.put("SC003", "Error when transfer soil counts.");

      // message codes PAS
      messages.put("PAS001", "Plant code not found.");
      // The first PAS block. It has no PAS008, which only the later PAS block adds. Its PAS019
      // text is replaced by the later one that ends "on this packingnote.". Every other PAS and
      // PASW code is repeated later with the same wording.
      messages.put("PAS002", "Mobile device code not found.");
      messages.put("PAS003", "Mobile device does not belong to the specified plant.");
      messages.put("PAS004", "Mobile device is not configured for running the packing assistant.");
      messages.put("PAS005", "No ID code range defined for containers.");
      messages.put("PAS006", "Employee number is not found.");
      messages.put("PAS007", "Employee does not belong to the plant.");
      messages.put("PAS009", "Route / driving date not found in route status.");
      messages.put("PAS010", "Plant department does not exist.");
      messages.put("PAS011", "Packing note number not found.");
      messages.put("PAS012", "Plant department from packing note does not match with current plant department.");
      messages.put("PAS013", "Packing note status is invalid.");
      messages.put("PAS014", "Packing note does not belong to current route and day.");
      messages.put("PAS015", "Container ID is not found.");
      messages.put("PAS016", "Container is not active.");
      messages.put("PAS017", "Container is owned by other customer, may not be send to this customer.");
      messages.put("PAS018", "Container is owned by another business unit and may not be used by this business unit.");
      // Overwritten by the later PAS019 put, so getMessage("PAS019") returns the longer later
      // text.
      messages.put("PAS019", "Container is already scanned out.");
      messages.put("PAS020", "Status of packing note is not new or in progress.");
      messages.put("PAS021", "Packingnote line does not exist.");
      messages.put("PAS022", "Packingnote line belongs to another packingnote.");
      messages.put("PAS023", "Delivery note is not printed for this customer.");
      messages.put("PAS024", "ID code is not in a valid range.");
      messages.put("PAS025", "Unique item ID code not found.");
      messages.put("PAS026", "Unique bundle ID code not found.");
      messages.put("PAS027", "Unique item is not a pool item.");
      messages.put("PAS028", "Unique item is not in circulation.");
      messages.put("PAS029", "ID code has already been scanned out.");
      messages.put("PAS030", "ID code belongs to another related customer and can not be delivered to this customer.");
      messages.put("PAS031", "Unique item is part of a unique bundle. Please scan the bundle ID code.");
      messages.put("PAS032", "Maximum number of washes has been reached.");
      messages.put("PAS033", "Combination of product, size and finishing method does not exist on the packingnote.");
      messages.put("PAS034", "Scanned item holds a flag that is not allowed to be delivered.");
      messages.put("PAS035", "Packingnoteline does not exist.");
      messages.put("PAS036", "Combination of product, size and finishing method is not defined in the product list per customer for this customer.");
      messages.put("PAS038", "Container is not scanned out.");
      messages.put("PAS039", "Packing note is not processed. Please check the log.");

      // Each PASW text begins with "Warning:". PASW001 repeats the wording of PAS014 under a
      // warning key, so the two keys return different strings.
      messages.put("PASW001", "Warning: Packing note does not belong to current route and day.");
      messages.put("PASW002", "Warning: Delivered Quantity is outside range.");
      messages.put("PASW003", "Warning: Packing note is empty.");
      messages.put("PASW004", "Warning: Product is not ordered.");
      messages.put("PASW005", "Warning: Delivered quantity is greater than ordered quantity.");
      // PAS040 is put here and again in the later PAS block with identical text.
      messages.put("PAS040", "Packing Note does not belong to any route control");


      // System

      messages.put("SYS001", "Username does not exists");
      // SYS003 to SYS008 are put only here. The later SYS block repeats just SYS001, SYS002 and
      // SYS999 with the same text, and nothing removes entries, so all eight SYS codes stay in the
      // map.
      messages.put("SYS002", "Invalid password (could not be decrypted or contains invalid characters).");
      messages.put("SYS003", "Usergroup does not exist.");
      messages.put("SYS004", "Usergroup is not active.");
      messages.put("SYS005", "Language is not used for system users.");
      messages.put("SYS006", "Plant does not exist.");
      messages.put("SYS007", "Plant is not defined for this Usergroup.");
      messages.put("SYS008", "Employee Function does not exist.");
      // SYS999 is the generic decrypt failure, distinct from SYS002, which also mentions
      // decryption.
      messages.put("SYS999", "Error when decrypting password." );

      // message codes starting WRR
      messages.put("WRR001", "Wearer already exists");
      // WRR codes run WRR001 to WRR050 without gaps, plus WRR000 and the WRRW keys further down.
      messages.put("WRR002", "Date inactive must be later than date active");
      messages.put("WRR003", "Wearer function does not exist");
      messages.put("WRR004", "Wearer employment must be assigned to either delivery point, bank/locker or garment dispenser.");
      messages.put("WRR005", "Locker must be specified in combination with bank.");
      messages.put("WRR006", "Bank / locker does not exist");
      messages.put("WRR007", "Bank / locker is not available.");
      messages.put("WRR008", "Bank / locker must be provided.");
      messages.put("WRR009", "Garment dispenser does not exist");
      messages.put("WRR010", "Customer does not use garment dispenser");
      messages.put("WRR011", "There is already one employment of this wearer connected to a garment dispenser.");
      messages.put("WRR012", "Combination of bank / locker and garment dispenser is not allowed.");
      messages.put("WRR013", "Inventory can not be active before wearer.");
      messages.put("WRR014", "Emblemtemplate does not exist");
      messages.put("WRR015", "Grade does not exist");
      messages.put("WRR016", "Season code does not exist or is not allowed.");
      messages.put("WRR017", "Reason code does not exist or cannot be used.");
      messages.put("WRR018", "Wearer does not exist");
      messages.put("WRR019", "Wearer is not active");
      messages.put("WRR020", "Invalid date active.");
      // The text names a maximum but carries no number; any limit is outside this class.
      messages.put("WRR021", "Wearer has maximum number of employments");
      messages.put("WRR022", "Employment already exists");
      messages.put("WRR023", "Invalid employment number");
      messages.put("WRR024", "Wearer employment does not exist");
      messages.put("WRR025", "It is not allowed to delete this wearer inventory.");
      messages.put("WRR026", "Wearer inventory already exists.");
      messages.put("WRR027", "Change of product / size not possible, there are items in circulation or work order(s) for this inventory.");
      messages.put("WRR028", "Wearer inventory does not exist");
      messages.put("WRR029", "Modification already exists");
      messages.put("WRR030", "Modification does not exist");
      messages.put("WRR031", "Invalid max. inventory");
      messages.put("WRR032", "Wearer inventory is inactive");
      messages.put("WRR033", "New product / size code must be different from original");
      messages.put("WRR034", "Locker already exists");
      messages.put("WRR035", "Locker does not exist");
      messages.put("WRR036", "Locker is occupied");
      messages.put("WRR037", "Flagcode does not exist, or cannot be used.");
      messages.put("WRR038", "ID code does not exist");
      messages.put("WRR039", "Flag already defined for this ID Code");
      messages.put("WRR040", "There are still work orders (in progress) for this wearer employment.");
      messages.put("WRR041", "Wearer employment has customer owned or related items that cannot be moved to the new customer.");
      messages.put("WRR042", "Card number is obligated for garment dispenser.");
      messages.put("WRR043", "Not enough budget for the wearer");
      messages.put("WRR044", "Autoflag for quit wearer not defined.");
      messages.put("WRR045", "Garment dispenser code is obligated.");
      messages.put("WRR046", "Business unit does not exist.");
      messages.put("WRR047", "Work order info obligated.");
      messages.put("WRR048", "Item is not in circulation or assigned.");
      messages.put("WRR049", "Wearer administration number must be provided.");
      messages.put("WRR050", "Modification is not active.");

      // WRRW050 does not start with "Warning:", while WRRW001 does, so a warning key does not
      // guarantee that prefix in its text.
      messages.put("WRRW050", "No work order is created after replacement, check logs file to find the reason.");
      messages.put("WRRW001", "Warning: wearer does not have (active) inventory");

      // WRR000 is a general process failure that points to the server error log.
      messages.put("WRR000", "Process error please check server error log.");

      // message codes PDA
      messages.put("PDA001", "Unkown Plant");
      // PDA codes run PDA001 to PDA007. Spellings in the texts are stored and returned exactly as
      // written.
      messages.put("PDA002", "Unkown PDA Device");
      messages.put("PDA003", "PDA Device not assigned to employee");
      messages.put("PDA004", "No new route information available");
      messages.put("PDA005", "Check server error log");
      messages.put("PDA006", "Settlement already in progress, upload not possible");
      messages.put("PDA007", "Settlemet already completed, upload not posible");


      //message codes PUR
      messages.put("PUR001", "Purchase order does not exist in this business unit ");
      // PUR001 and PUR002 end with a trailing space, which is part of the returned string.
      messages.put("PUR002", "Purchase order has not status new or send. ");

      // message codes starting CUS
      messages.put("CUS011", "Customer already exists ");
      // The second CUS block. Most of its texts end in a trailing space, which getMessage returns
      // unchanged. For CUS082 to CUS092 these later puts are the ones that remain in the map.
      messages.put("CUS012", "Debtor does not exist ");
      messages.put("CUS013", "Debtor is not active ");
      messages.put("CUS014", "Customer is not a debtor ");
      messages.put("CUS015", "Debtor belongs to a different business unit, cannot be assigned to this customer. ");
      messages.put("CUS016", "There are still transactions that are not exported, changing of debtor is not allowed. ");
      messages.put("CUS017", "Invalid postal code ");
      messages.put("CUS018", "Country code does not exist ");
      messages.put("CUS019", "Language code does not exist ");
      messages.put("CUS020", "Invalid service employee number ");
      messages.put("CUS021", "Market segment does not exist ");
      messages.put("CUS022", "National account does not exist ");
      messages.put("CUS023", "Sales area code does not exist ");
      messages.put("CUS024", "Chain does not exist ");
      messages.put("CUS025", "There are still customers linked to this master account. ");
      messages.put("CUS026", "Customer is not a master account ");
      messages.put("CUS027", "Currency code does not exist ");
      messages.put("CUS028", "Customer ranking code does not exist ");
      messages.put("CUS029", "Customer has a common customer \u0096 cannot be common customer ");
      messages.put("CUS030", "Customer is defined as common customer for other customers, therefore the customer can not have a common customer defined himself. ");
      messages.put("CUS031", "Acquisition code does not exist ");
      messages.put("CUS032", "Communication method code does not exist. ");
      messages.put("CUS033", "Customer doesn\u0092t have a debtor \u0096 option 2 not allowed. ");
      messages.put("CUS034", "Customer doesn\u0092t have a master account \u0096 option 3 not allowed. ");
      messages.put("CUS035", "Stockroom code does not exist. ");
      messages.put("CUS036", "Stockroom is not servicing the default business unit from this customer. ");
      messages.put("CUS037", "Stockroom is not managed by the default business unit of this customer. ");
      messages.put("CUS038", "Owned container: Customer doesn\u0092t have a debtor \u0096 option 2 not allowed. ");
      messages.put("CUS039", "Owned container: Customer doesn\u0092t have a master account \u0096 option 3 not allowed. ");
      messages.put("CUS040", "There are still delivery notes with status packing note or status in progress for the customer and bulk department ");
      messages.put("CUS041", "Customer must have at least one delivery day ");
      messages.put("CUS042", "There are standard deliveries defined for this day. ");
      messages.put("CUS043", "Deliveryscheme code does not exist ");
      messages.put("CUS044", "Deliverynote-layoutcode does not exist ");
      messages.put("CUS045", "Consignment note layoutcode does not exist ");
      messages.put("CUS046", "Invoice frequency does not exist ");
      messages.put("CUS047", "Invoice frequency is not defined for the plant of the default business unit of this customer. ");
      messages.put("CUS048", "Combination of invoice frequency and in advance invoicing is not allowed. ");
      messages.put("CUS049", "Cluster code does not exist ");
      messages.put("CUS050", "Invoice frequency from cluster is different from the customer invoice frequency. ");
      messages.put("CUS051", "Invoice layout code does not exist ");
      messages.put("CUS052", "Customer has no debtor, option 1 not allowed. ");
      messages.put("CUS053", "Consolidated invoice not allowed \u0096 there are customers invoiced by another business unit linked to this customer. ");
      messages.put("CUS054", "Consolidated invoice layout code does not exist ");
      messages.put("CUS055", "Option regular mail is not allowed because no invoice is printed. ");
      messages.put("CUS056", "ILN Number is not valid. ");
      messages.put("CUS057", "EDI Contact person does not exist ");
      messages.put("CUS058", "Payment terms code does not exist ");
      messages.put("CUS059", "Payment terms are inactive ");
      messages.put("CUS060", "Pay by customer does not exist ");
      messages.put("CUS061", "Customer is not a pay-by customer ");
      messages.put("CUS062", "Bankinstitution code does not exist ");
      messages.put("CUS063", "Laundrybankinstitution code does not exist. ");
      messages.put("CUS064", "Invalid collection responsible employee  ");
      messages.put("CUS065", "Statement layout code does not exist ");
      messages.put("CUS066", "State code does not exist ");
      messages.put("CUS067", "County tax authority name does not exist ");
      messages.put("CUS068", "City tax authority name does not exist ");
      // The angle-bracketed part is plain text. getMessage performs no substitution, so it comes
      // back literally.
      messages.put("CUS069", "Delivery day must be defined for day: <daynr> ");
      messages.put("CUS070", "Service team code does not exist ");
      messages.put("CUS071", "Number of licenses for garment dispenser are claimed. ");
      messages.put("CUS072", "Combination of garment dispenser and use locker management is not allowed. ");
      messages.put("CUS073", "There are still records in product list per customer with automatic sales allowed. ");
      messages.put("CUS074", "There are still records in product list per customer with deposit stock allowed. ");
      messages.put("CUS075", "Code label layout code does not exist ");
      messages.put("CUS076", "Name label layout code does not exist ");
      messages.put("CUS077", "First day grade code does not exist ");
      messages.put("CUS078", "First issue grade code does not exist ");
      messages.put("CUS079", "Quality grade code does not exist ");
      // Also holds an angle-bracketed part, returned literally as part of the string.
      messages.put("CUS080", "Rent specification not defined for group <group (1-6)> ");
      messages.put("CUS081", "PrepChargeReasonCode does not exist");
      // An empty value. After this put, CUS082 and CUS083 both return "", indistinguishable from
      // an unknown code. CUS098 and CUS099 below are set the same way.
      messages.put("CUS082", "");
      messages.put("CUS083", "");
      // Replaces the earlier CUS084 text; this shorter wording is what lookups return.
      messages.put("CUS084", "Department already exists ");
      messages.put("CUS085", "Contact person number does not exist. ");
      messages.put("CUS086", "Send delivery note by email option only possible if there is a contact person defined with an email address. ");
      messages.put("CUS087", "Bulk delivery department is only allowed if the customer is set to use Bulk deliveries or if the allocation method is via web or PDA. ");
      messages.put("CUS088", "There can only be one department defined as bulk delivery department. ");
      messages.put("CUS089", "There is at least one delivery note with status packing note or in progress for the customer and bulk department ");
      messages.put("CUS090", "Customer is not set to use bulkpacking, or department is defined as bulk delivery department. ");
      messages.put("CUS091", "Plant department does not exist ");
      // This later CUS092 text, ending in a colon with no trailing space, replaces the earlier one
      // that ended ": ".
      messages.put("CUS092", "Delivery day is not a delivery day for the customer:");
      messages.put("CUS093", "Distribution point number already exists ");
      // Ends in a colon and a space, so the returned text reads as a lead-in; no field name is
      // joined to it here.
      messages.put("CUS094", "Field exceeds maximum length: ");
      messages.put("CUS095", "Delivery point code already exists ");
      messages.put("CUS096", "For address, combination of street, zipcode and city is obligated. ");
      messages.put("CUS097", "Start time must be less than end time ");
      messages.put("CUS098", "");
      messages.put("CUS099", "");
      // CUS100 points to the server log, as the other 100-numbered codes do, and is not a fallback
      // for unknown codes.
      messages.put("CUS100","Error when create/update customer record, check server log for details.");

     //message codes GPL
      messages.put("GPL001", "Currency code does not exist");
      // Repeats the earlier GPL block with identical text, so these puts change no stored value.
      messages.put("GPL002", "It is not allowed to change the currency. There are already rows with prices defined");
      messages.put("GPL003", "General price list does not exist");
      messages.put("GPL004", "General price list is not active");
      messages.put("GPL005", "Repair type code does not exist");
      messages.put("GPL006", "Repair Type is not active");
      messages.put("GPL007", "Priority 1 is reserved for customer specific prices");
      messages.put("GPL008", "Priority is already defined for this customer");
      messages.put("GPL009", "Priority can not be modified, it is inherited from the master account");
      messages.put("GPL010", "Date active can not be modified, it is inherited from the master account");
      messages.put("GPL011", "Date inactive must be greater of equal to date active");
      messages.put("GPL012", "Lifespan overlap on customer pricelist");
      messages.put("GPL100", "Error when create/update GeneralPriceList record, check server log for details.");


      // message codes starting WAR
      messages.put("WAR001", "Fields: InvoiceFrequency, SeparateInvoice, IncludeNotActivityRelCharges can not be changed because\tmodule INVOICEPERACTIVITY is not included or customer split invoices per activity is false");

      // message codes SC
      messages.put("SC001", "Error when determine user.");
      // Repeats SC001 to SC003 with the same text as before.
      messages.put("SC002", "Error when determine products for soil count.");
      messages.put("SC003", "Error when transfer soil counts.");

      // message codes PAS
      messages.put("PAS001", "Plant code not found.");
      // Repeats the PAS codes. Apart from PAS008 and PAS019, the text matches the first block, so
      // the stored values stay the same.
      messages.put("PAS002", "Mobile device code not found.");
      messages.put("PAS003", "Mobile device does not belong to the specified plant.");
      messages.put("PAS004", "Mobile device is not configured for running the packing assistant.");
      messages.put("PAS005", "No ID code range defined for containers.");
      messages.put("PAS006", "Employee number is not found.");
      messages.put("PAS007", "Employee does not belong to the plant.");
      // PAS008 exists only here. Its wording matches PAS012, but the two keys remain separate
      // entries.
      messages.put("PAS008", "Plant department from packing note does not match with current plant department.");
      messages.put("PAS009", "Route / driving date not found in route status.");
      messages.put("PAS010", "Plant department does not exist.");
      messages.put("PAS011", "Packing note number not found.");
      messages.put("PAS012", "Plant department from packing note does not match with current plant department.");
      messages.put("PAS013", "Packing note status is invalid.");
      messages.put("PAS014", "Packing note does not belong to current route and day.");
      messages.put("PAS015", "Container ID is not found.");
      messages.put("PAS016", "Container is not active.");
      messages.put("PAS017", "Container is owned by other customer, may not be send to this customer.");
      messages.put("PAS018", "Container is owned by another business unit and may not be used by this business unit.");
      // This PAS019 text replaces the earlier one, so lookups return the version ending "on this
      // packingnote.".
      messages.put("PAS019", "Container is already scanned out on this packingnote.");
      messages.put("PAS020", "Status of packing note is not new or in progress.");
      messages.put("PAS021", "Packingnote line does not exist.");
      messages.put("PAS022", "Packingnote line belongs to another packingnote.");
      messages.put("PAS023", "Delivery note is not printed for this customer.");
      messages.put("PAS024", "ID code is not in a valid range.");
      messages.put("PAS025", "Unique item ID code not found.");
      messages.put("PAS026", "Unique bundle ID code not found.");
      messages.put("PAS027", "Unique item is not a pool item.");
      messages.put("PAS028", "Unique item is not in circulation.");
      messages.put("PAS029", "ID code has already been scanned out.");
      messages.put("PAS030", "ID code belongs to another related customer and can not be delivered to this customer.");
      messages.put("PAS031", "Unique item is part of a unique bundle. Please scan the bundle ID code.");
      messages.put("PAS032", "Maximum number of washes has been reached.");
      messages.put("PAS033", "Combination of product, size and finishing method does not exist on the packingnote.");
      messages.put("PAS034", "Scanned item holds a flag that is not allowed to be delivered.");
      messages.put("PAS035", "Packingnoteline does not exist.");
      messages.put("PAS036", "Combination of product, size and finishing method is not defined in the product list per customer for this customer.");
      messages.put("PAS038", "Container is not scanned out.");
      messages.put("PAS039", "Packing note is not processed. Please check the log.");

      messages.put("PASW001", "Warning: Packing note does not belong to current route and day.");
      messages.put("PASW002", "Warning: Delivered Quantity is outside range.");
      messages.put("PASW003", "Warning: Packing note is empty.");
      messages.put("PASW004", "Warning: Product is not ordered.");
      messages.put("PASW005", "Warning: Delivered quantity is greater than ordered quantity.");

      // Put with the same text as in the first PAS block.
      messages.put("PAS040", "Packing Note does not belong to any route control");


      // message codes ACP
      messages.put("ACP010", "Consumption Point number provided not valid. Could not determine the customer for this Consumption Point.");
      // ACP numbering starts at ACP010, so ACP001 to ACP009 return "". ACP013 ends in a colon and
      // a space, like the other lead-in texts.
      messages.put("ACP011", "Order is being packed, changing is not possible anymore.");
      messages.put("ACP012", "Deadline for order is passed already.");
      messages.put("ACP013", "Could not determine Business Unit for customer and activity: ");
      messages.put("ACP014", "Nothing is ordered");
      messages.put("ACP015", "...");
      messages.put("ACP016", "...");
      messages.put("ACP017", "...");
      messages.put("ACP018", "...");
      messages.put("ACP019", "...");
      // ACP999 is a generic processing failure with no specific cause.
      messages.put("ACP999", "Error in processing");



      //message codes starting PIAS
      messages.put("PIAS001", "Plant code not found.");
      // PIAS keys use a four-letter prefix. PIAS006 and PIAS007 are not put, so they return "".
      // Some texts repeat under different keys, such as PIAS016 and PIAS022, and each key is
      // independent.
      messages.put("PIAS002", "Mobile device code not found.");
      messages.put("PIAS003", "Mobile device does not belong to the specified plant.");
      messages.put("PIAS004", "Mobile device is not configured for running the picking assistant.");
      messages.put("PIAS005", "No ID code range defined for garments.");
      messages.put("PIAS008", "Stockroom is not found");
      messages.put("PIAS009", "Area code is not found for stockroom");
      messages.put("PIAS010", "Pick List not found");
      messages.put("PIAS011", "Pick List status is invalid");
      messages.put("PIAS012", "Stockroom Location from Pick list not found");
      messages.put("PIAS013", "Stockroom Location not found");
      messages.put("PIAS014", "No Pick List to process");
      messages.put("PIAS015", "Status of pick list is not Proposal or Packing in Progress");
      messages.put("PIAS016", "Picking line does not exist");
      messages.put("PIAS017", "Picking line belongs to another pick list");
      messages.put("PIAS018", "PickListLine does not exist");
      messages.put("PIAS019", "PickListLine belongs to another pick list");
      messages.put("PIAS020", "PickListLineOrigin does not exist");
      messages.put("PIAS021", "PickListLineLocation does not exist");
      messages.put("PIAS022", "Picking line does not exist");
      messages.put("PIAS023", "Work Order Line does not exist");
      messages.put("PIAS024", "No stockroom found");
      messages.put("PIAS025", "No area code found");
      messages.put("PIAS026", "No items to be picked in pool, therefore no optimized pick list created.");
      messages.put("PIAS027", "Stockroom Location does not belong to the specified stockroom or area");
      messages.put("PIAS028", "No product/size combination to be counted for location");
      messages.put("PIAS029", "Product/size/grade combination not connected to stockroom location");
      messages.put("PIAS030", "ID code does not exist");
      messages.put("PIAS031", "Unique item is registered as rag");
      messages.put("PIAS032", "Unique item belongs to other business unit");
      messages.put("PIAS033", "Unique item is in circulation");
      messages.put("PIAS034", "Unique item has already been assigned");
      messages.put("PIAS035", "Unique item has been ragged");
      messages.put("PIAS036", "Unique item has been sold");
      messages.put("PIAS037", "Unique item has been returned to supplier");
      messages.put("PIAS038", "Unique item has already been picked");
      messages.put("PIAS039", "Unique item has been shipped to other stockroom");
      messages.put("PIAS040", "Product/size/grade does not match");
      messages.put("PIAS041", "Stock type does not match");
      messages.put("PIAS042", "Item was stored on different location");
      messages.put("PIAS043", "Product/size/grade combination may not be stored on location");
      // PIAS044 to PIAS052 name system settings in upper case inside the text. They are returned
      // verbatim, and no setting is read here.
      messages.put("PIAS044", "System setting PDACORRECTIONREASONCODE not found");
      messages.put("PIAS045", "System setting PDAMOVESTOCKREASONCODE not found");
      messages.put("PIAS046", "System setting PDARAGFROMSTOCKREASONCODE not found");
      messages.put("PIAS047", "System setting PDARAGREASONCODE not found");
      messages.put("PIAS048", "System setting RECORDPASSIVETRUCKSTOCK not found");
      messages.put("PIAS049", "System setting PDACORRECTIONREASONCODE does not contain a valid reason code");
      messages.put("PIAS050", "System setting PDAMOVESTOCKREASONCODE does not contain a valid reason code");
      messages.put("PIAS051", "System setting PDARAGFROMSTOCKREASONCODE does not contain a valid reason code");
      messages.put("PIAS052", "System setting PDARAGREASONCODE does not contain a valid rag reason code");
      messages.put("PIAS053", "No stock corrections were made");
      messages.put("PIAS054", "No items were moved");
      messages.put("PIAS055", "Stockresevationpergrade does not exist");
      messages.put("PIAS056", "Stock count not registered");
      messages.put("PIAS057", "No items found to be moved at this location");
      messages.put("PIAS058", "No work orders found in picking pool for stockroom");
      messages.put("PIAS059", "Mobile device not found");
      messages.put("PIAS060", "Mobile device does not belong to plant of stockroom");
      messages.put("PIAS061", "Mobile device is not configured for running the picking assistant");
      messages.put("PIAS062", "System user not found");
      messages.put("PIAS063", "No system user could be determined");
      messages.put("PIAS064", "Stockroom not found");
      messages.put("PIAS065", "Area code not defined for stockroom");
      messages.put("PIAS066", "Stockroom not found to be locked for pick list generation");
      messages.put("PIAS067", "Stockroom is locked by another process");
      messages.put("PIAS068", "Oracle error. Others. Stockroom cannot be locked for pick list generation");
      // PIAS069 to PIAS078 mostly direct the reader to the log. PIAS071, PIAS074 and PIAS077 share
      // one wording under three keys.
      messages.put("PIAS069", "No work order found. Please check the log for details");
      messages.put("PIAS070", "Error reading work orders. Please check the log for details");
      messages.put("PIAS071", "Oracle error: No data found. Please check the log for details");
      messages.put("PIAS072", "Oracle error: Duplicate value on index. Please check the log for details");
      messages.put("PIAS073", "Oracle error: Others. Please check the log for details");
      messages.put("PIAS074", "Oracle error: No data found. Please check the log for details");
      messages.put("PIAS075", "Oracle error: Creation or update of record failed. Please check the log for details");
      messages.put("PIAS076", "Oracle error: Creation of record failed. Please check the log for details");
      messages.put("PIAS077", "Oracle error: No data found. Please check the log for details");
      messages.put("PIAS078", "Other error");
      messages.put("PIAS079", "System setting PDAPICKWITHDIFFERENCES not found");

      //message codes starting RSC
      messages.put("RSC001", "Route does not  exist");
      // RSC codes run RSC001 to RSC006. Spellings in the texts are stored exactly as written.
      messages.put("RSC002", "Route is not actve");
      messages.put("RSC003", "Stop does not exist");
      messages.put("RSC004", "Stop is not active");
      messages.put("RSC005", "Customer does not match with RouteStop");
      messages.put("RSC006", "DeliveryPoint does not match with RouteStop");

      // Despite the W key, this text has no "Warning:" prefix; getMessage returns it as written.
      messages.put("RSCW001", "Opening hours and closing hours are ignored since there is no delivery point specified");

      // System
      messages.put("SYS001", "Username does not exists");
      // Same text as the first SYS block for these three keys, so the stored values do not change.
      // SYS003 to SYS008 from that block remain.
      messages.put("SYS002", "Invalid password (could not be decrypted or contains invalid characters).");
      messages.put("SYS999", "Error when decrypting password." );

        // message codes NB

        messages.put("NBD001", "Start Date must be valid date bigger than or equal to the current date.");
        // NBD codes run NBD001 to NBD003 and describe date and department rules in words only.
        messages.put("NBD002", "End Date must be equal to or greater than the Start Date.");
        messages.put("NBD003", "Open can only be used for a department.");

        // SYSW001 and SYSW002 both begin with "Warning:". SYSW002 ends with a trailing space.
        messages.put("SYSW001","Warning: value is overwritten because the requested value is not allowed.");
        messages.put("SYSW002","Warning: not all invoices were processed successfully. ");


        // message codes starting FLX

        messages.put("FLX001", "Dialog does not exist.");
        // The allowed data types 1, 2, 3 and 5 appear only in this text. FLX003 and FLX004 give
        // length and decimal ranges per data type, again as wording only.
        messages.put("FLX002", "Data Type for flex fields not in range. Must be 1,2,3 or 5.");
        messages.put("FLX003", "Length must be filled for DataType = 1 (must be be between 1 and 10) or DataType = 2 (must be between 1 and 255).");
        messages.put("FLX004", "Decimals field must be filled for DataType = 1 (must be be between 0 and 4)");
        messages.put("FLX005", "DefaultNumberValue must match Length, Decimals, MinValue and MaxValue.");
        messages.put("FLX006", "DefaultStringValue does not match the length set or has over 99 characters.");
        messages.put("FLX007", "Dialog specified is not among those defined for FlexField.");
        messages.put("FLX008", "Description for flex field group must be specified.");
        messages.put("FLX009", "Flex field code already exists.");
        messages.put("FLX010", "Flex field code does not exist.");
        messages.put("FLX011", "Flex field group code does not exist.");
        messages.put("FLX012", "Data type must be specified. Field is mandatory for transaction type New.");
        // The limit of 12 characters is stated in the text; this class measures no codes.
        messages.put("FLX013", "Maximum number of characters allowed for flex field group code is 12.");
        messages.put("FLX014", "Description must be specified. Field is mandatory for transaction type New.");
        messages.put("FLX015", "MinValue and MaxValue must match Length and Decimals.");

    }

    /**
     * Lazily creates the table: the first call runs the whole constructor and stores the result,
     * and each later call finds the field non-null and returns that same object. The first caller
     * pays the cost of building every entry.
     */
    public static ErrorMessages getInstance(){
        // A null field means no instance exists yet. This is the only place one is created,
        // because the constructor is private.
        if (errorMessages == null){
            errorMessages = new ErrorMessages();
        }

        // Returns the stored instance, which is non-null here because the branch above fills a
        // null field before reaching this line.
        return errorMessages;
    }

    /**
     * Looks up a code and returns its text, or "" when there is none. For example,
     * getMessage("PNT004") finds "Quantity must be between 1 and 9999" and returns it.
     * getMessage("XYZ") gets null from the map and returns "". The result is never null.
     */
    public String getMessage(String errorCode){

        // The default holds if the lookup throws, so the method returns "" instead of propagating
        // an exception.
        String message = "";

        try{

            // now get the message; unknown codes give an empty string
            message = messages.get(errorCode);
            // HashMap.get yields null both for an absent code and for a null argument, since no
            // null key is put. Either way this line turns the result into "", so callers can use
            // the return value without a null check.
            if(message==null){
                message = "";
            }

        }catch(Exception error){
            // Any exception during lookup is swallowed and mapped to the same empty string as an
            // unknown code.
            message = "";
          }

        // The result is either a stored text, which may itself be empty as for CUS082, or the
        // empty string.
        return message;
    }

   }
