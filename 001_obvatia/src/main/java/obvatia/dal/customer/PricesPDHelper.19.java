package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.RepairType;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class PricesPDHelper extends MethodObject implements
    IPricesPDHelper
{
    /**
     * Supplies the current language, which selects the product descriptions and tags each
     * DescriptionObject built from them.
     */
    private Session session;

    //================================================================================
    // Builds the query for the given price update list type, runs it for the customer
    // and maps each row to the matching domain object.
    //================================================================================
    public ArrayList getProductsForPriceUpdatePLPC( Transaction trans,
                                                    long customerID,
                                                    int priceType,
                                                    int priceUpdateListType,
                                                    boolean allProductGroups,
                                                    boolean allProducts,
                                                    boolean allSizes,
                                                    boolean allFinishingMethods,
                                                    boolean allWeighingCategories,
                                                    boolean allRepairTypes,
                                                    boolean allSpecialCharges,
                                                    boolean allWearerFunction,
                                                    String fromProductGroupCode,
                                                    String toProductGroupCode,
                                                    String fromProductCode,
                                                    String toProductCode,
                                                    String fromSizeCode,
                                                    String toSizeCode,
                                                    String fromFinishingMethodCode,
                                                    String toFinishingMethodCode,
                                                    String fromWeighingCategoryCode,
                                                    String toWeighingCategoryCode,
                                                    long fromChanges,
                                                    long toChanges,
                                                    long fromFrequency,
                                                    long toFrequency,
                                                    String fromRepairTypeCode,
                                                    String toRepairTypeCode,
                                                    String fromSpecialChargeCode,
                                                    String toSpecialChargeCode,
                                                    String fromWearerFunctionCode,
                                                    String toWearerFunctionCode,
                                                    java.sql.Date startDate,
                                                    boolean includeInactive,
                                                    java.sql.Date undoPriceUpdateDate )
        throws ServerArchipelException
    {
        ArrayList al = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        String orderby = "";
        String orderby2 = "";
        String priceTypeName = "";

        long languageID = session.getCurrentLanguage().getID();

        switch( priceUpdateListType ) {
            case 1:
            case 13:
            case 15:
            case 24:
                sqlStatement =
                    "select distinct "
                    + "  p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE , f.FINISHINGMETHOD_ID, f.CODE, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect( "p.PRODUCT_ID",
                                                                      "PRODUCT",
                                                                      String.valueOf( languageID ) ) + ", "
                    + "x.PRODUCTLISTPERCUSTOMER_ID "
                    + " from PRODUCTLISTPERCUSTOMER x "
                    + ", PRODUCT p "
                    + ", PRODUCTGROUP g "
                    + ", SIZEDEFINITION s "
                    + ", FINISHINGMETHOD f "
                    + "where "
                    + ( ( includeInactive ) ? "" : "x.DATEACTIVE <= ? and x.DATEINACTIVE >= ? and " )
                    + "x.CUSTOMER_ID=? "
                    + "and x.PRODUCT_ID=p.PRODUCT_ID "
                    + "and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID "
                    + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
                    + "and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID "
                    + ( ( undoPriceUpdateDate != null )
                        ? "and exists (select 1 \n"
                          + "  from customerwashprice cwp \n"
                          + " where cwp.productlistpercustomer_id = x.productlistpercustomer_id\n"
                          + "   and cwp.startdate = ?) "
                        : "" );
                orderby2 = "p.CODE, s.CODE, f.CODE";
                break;
            case 2:
            case 3:
            case 4:
            case 14:
            case 16:
            case 17:
            case 21:
            case 22:
            case 23:
                sqlStatement =
                    "select distinct "
                    + "  p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE , f.FINISHINGMETHOD_ID, f.CODE , "
                    + "x.CHANGESPERWEEK , x.invoicefrequencynumber, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect( "p.PRODUCT_ID",
                                                                      "PRODUCT",
                                                                      String.valueOf( languageID ) ) + ", "
                    + "plpc.PRODUCTLISTPERCUSTOMER_ID "
                    + " from PRODUCTLISTPERCUSTOMER plpc "
                    + ", CUSTOMERRENTPRICE x "
                    + ", PRODUCT p "
                    + ", PRODUCTGROUP g "
                    + ", SIZEDEFINITION s "
                    + ", FINISHINGMETHOD f "
                    + "where plpc.PRODUCTLISTPERCUSTOMER_ID = x.PRODUCTLISTPERCUSTOMER_ID "
                    + ( ( includeInactive ) ? "" : " and plpc.DATEACTIVE <= ? and plpc.DATEINACTIVE >= ? " )
                    + "and plpc.CUSTOMER_ID=? "
                    + "and plpc.PRODUCT_ID=p.PRODUCT_ID "
                    + "and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID "
                    + "and plpc.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
                    + "and plpc.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID "
                    + "and x.TYPEOFRENT=? ";
                orderby2 = "p.CODE, s.CODE, f.CODE, x.CHANGESPERWEEK";
                break;
            case 5:
            case 6:
                priceTypeName = "WEIGHT";
                sqlStatement =
                    "select distinct t.WEIGHINGCATEGPERCUSTOMER_ID, w.CODE from CUSTOMER" + priceTypeName + "PRICE x "
                    + ", WEIGHINGCATEGPERCUSTOMER t "
                    + ", WEIGHINGCATEGORY w "
                    + "where t.CUSTOMER_ID=? "
                    + "and x.WEIGHINGCATEGPERCUSTOMER_ID = t.WEIGHINGCATEGPERCUSTOMER_ID "
                    + "and t.WEIGHINGCATEGORY_ID=w.WEIGHINGCATEGORY_ID "
                    + "and w.ACTIVE='Y' "
                    + "and x.SOIL=" + ( ( priceUpdateListType == 6 )
                                        ? "'N'" : "'Y'" ) + " ";
                orderby2 = "w.CODE ";
                break;
            case 7:
            case 8:
            case 18:
                switch( priceUpdateListType ) {
                    case 7:
                        priceTypeName = "SALES";
                        break;
                    case 8:
                        priceTypeName = "REPLACEMENT";
                        break;
                    case 18:
                        priceTypeName = "IMAGECARE";
                        break;
                }
                sqlStatement =
                    "select distinct   p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect( "p.PRODUCT_ID",
                                                                      "PRODUCT",
                                                                      String.valueOf( languageID ) )
                    + "from CUSTOMER" + priceTypeName + "PRICE x "
                    + ", PRODUCT p "
                    + ", PRODUCTGROUP g "
                    + ", SIZEDEFINITION s "
                    + "where x.CUSTOMER_ID=? "
                    + "and x.PRODUCT_ID=p.PRODUCT_ID "
                    + "and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID "
                    + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
                    + " and exists (select 1 from productlistpercustomer plpc \n"
                    + "                  where plpc.customer_id = x.customer_id \n"
                    + "                        and plpc.product_id = x.product_id \n"
                    + "                        and plpc.sizedefinition_id = x.sizedefinition_id \n"
                    + ( ( includeInactive ) ? "" : " and plpc.dateactive <= ? and plpc.dateinactive >= ? \n" )
                    + "                 )";
                orderby2 = "p.CODE, s.CODE";
                break;
            case 9:
                priceTypeName = "REPAIR";
                sqlStatement =
                    "select distinct x.REPAIRTYPE_ID, t.CODE from CUSTOMER" + priceTypeName + "PRICE x "
                    + ", REPAIRTYPE t "
                    + "where x.CUSTOMER_ID=? "
                    + "and x.REPAIRTYPE_ID = t.REPAIRTYPE_ID "
                    + "and t.ACTIVE='Y' ";
                orderby2 = "t.CODE ";
                break;

            case 10:
                sqlStatement =
                    "select distinct x.EMBLEMTEMPLATELINE_ID , p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect( "p.PRODUCT_ID",
                                                                      "PRODUCT",
                                                                      String.valueOf( languageID ) )
                    + " from EMBLEMTEMPLATELINE x "
                    + ", EMBLEMTEMPLATE t "
                    + ", PRODUCT p "
                    + ", PRODUCTGROUP g "
                    + ", SIZEDEFINITION s "
                    + "where t.CUSTOMER_ID=? "
                    + "and x.EMBLEMTEMPLATE_ID=t.EMBLEMTEMPLATE_ID "
                    + "and x.PRODUCT_ID=p.PRODUCT_ID "
                    + "and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID "
                    + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
                    + ( ( undoPriceUpdateDate != null )
                        ? "and exists (select 1 \n"
                          + "  from emblemtemplatelineprice etlp \n"
                          + " where etlp.emblemtemplateline_id = x.emblemtemplateline_id\n"
                          + "   and etlp.startdate = ?) "
                        : "" );

                orderby2 = "p.CODE, s.CODE";
                break;

            case 11:
                sqlStatement =
                    "select distinct we.weareremployment_id, w.wearer_id, w.wearernumber, w.fullname, we.sequencenumber "
                    + "\tfrom customer c, wearer w, weareremployment we, wearerempprice x "
                    + "\twhere c.customer_id = w.customer_id and "
                    + "\t\t\t\tw.wearer_id = we.wearer_id and "
                    + "\t\t\t\twe.weareremployment_id = x.weareremployment_id and "
                    + "\t\t\t\tw.dateactive <= ? and ? <= w.dateinactive and "
                    + "\t\t\t\tc.customer_id = ? and "
                    + "\t\t\t\t(c.garmentrentspecification = 3 or c.garmentrentspecification = 5)";
                orderby2 = "w.wearernumber, we.sequencenumber";
                break;

            case 12:
                sqlStatement =
                    "select distinct wi.wearerinventory_id, we.weareremployment_id, w.wearer_id, w.wearernumber, w.fullname, "
                    + "\t\t\t\tp.product_id, p.code, s.sizedefinition_id, s.code, f.finishingmethod_id, f.code, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect( "p.PRODUCT_ID",
                                                                      "PRODUCT",
                                                                      String.valueOf( languageID ) )
                    + "\tfrom customer c, wearer w, weareremployment we, wearerinventory wi, wearerinvprice x, "
                    + "\t\t\t\tproduct p, sizedefinition s, finishingmethod f "
                    + "\twhere c.customer_id = w.customer_id and "
                    + "\t\t\t\tw.wearer_id = we.wearer_id and "
                    + "\t\t\t\twe.weareremployment_id = wi.weareremployment_id and "
                    + "\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and "
                    + "\t\t\t\twi.product_id = p.product_id and "
                    + "\t\t\t\twi.sizedefinition_id = s.sizedefinition_id and "
                    + "\t\t\t\twi.finishingmethod_id = f.finishingmethod_id and "
                    + "\t\t\t\tw.dateactive <= ? and ? <= w.dateinactive and "
                    + "\t\t\t\twi.dateactive <= ? and ? <= wi.dateinactive and "
                    + "\t\t\t\tc.customer_id = ? and "
                    + "\t\t\t\t(c.garmentrentspecification != 3 and c.garmentrentspecification != 5)";
                orderby2 = "w.wearernumber, p.CODE, s.CODE, f.CODE";
                break;

            case 20:
                priceTypeName = "SPECIALCHARGE";
                sqlStatement =
                    "select distinct x.SPECIALCHARGE_ID, t.CODE from CUSTOMER" + priceTypeName + "PRICE x "
                    + ", SPECIALCHARGE t "
                    + "where x.CUSTOMER_ID= ? "
                    + "and x.SPECIALCHARGE_ID = t.SPECIALCHARGE_ID and t.fixedamount = 'Y' ";
                orderby2 = "t.CODE ";
                break;

            case 25:
                sqlStatement =
                    "select distinct t.wearerfunction_id, t.code\n"
                    + "from defaultwearerprice x, wearerfunction t\n"
                    + "where x.wearerfunction_id = t.wearerfunction_id\n"
                    + "and t.customer_id = ? \n";
                orderby2 = "t.CODE ";
                break;

            case 26:
                sqlStatement =
                    "select distinct pro.product_id,\n"
                    + "                pro.code,\n"
                    + "                sd.sizedefinition_id,\n"
                    + "                sd.code,\n"
                    + "                fm.finishingmethod_id,\n"
                    + "                fm.code, \n"
                    + PersistenceDelegate.getCFsDescriptionSubSelect( " pro.product_id",
                                                                      "product",
                                                                      String.valueOf( languageID ) )
                    + "  from productlistpercustomer plpc,\n"
                    + "       customereasycareprice  x,\n"
                    + "       product                pro,\n"
                    + "       sizedefinition         sd,\n"
                    + "       finishingmethod        fm\n"
                    + " where plpc.productlistpercustomer_id = x.productlistpercustomer_id\n"
                    + "   and plpc.customer_id = ?\n"
                    + "   and plpc.product_id = pro.product_id\n"
                    + "   and plpc.sizedefinition_id = sd.sizedefinition_id\n"
                    + "   and plpc.finishingmethod_id = fm.finishingmethod_id"
                    + ( includeInactive ? "" : " and plpc.dateactive <= ? and plpc.dateinactive >= ? " );
                orderby2 = "pro.code, sd.code, fm.code";
                break;

            case 19:
            // The insurance query is built only when an insurance price product exists. Otherwise
            // no query is built for lists 19 and 27.
            case 27:
                if( hasCustomerInsurancePriceProduct() ) {
                    sqlStatement =
                        "select distinct pro.product_id,\n"
                        + "                pro.code,\n"
                        + "                sd.sizedefinition_id,\n"
                        + "                sd.code,\n"
                        + "                fm.finishingmethod_id,\n"
                        + "                fm.code, \n"
                        + PersistenceDelegate.getCFsDescriptionSubSelect( " pro.product_id",
                                                                          "product",
                                                                          String.valueOf( languageID ) )
                        + "  from productlistpercustomer plpc,\n"
                        + "       plpcinsuranceprice  x,\n"
                        + "       product                pro,\n"
                        + "       sizedefinition         sd,\n"
                        + "       finishingmethod        fm\n"
                        + " where plpc.productlistpercustomer_id = x.productlistpercustomer_id\n"
                        + "   and plpc.customer_id = ?\n"
                        + "   and plpc.product_id = pro.product_id\n"
                        + "   and plpc.sizedefinition_id = sd.sizedefinition_id\n"
                        + "   and plpc.finishingmethod_id = fm.finishingmethod_id"
                        + ( includeInactive ? "" : " and plpc.dateactive <= ? and plpc.dateinactive >= ? " );
                    orderby2 = "pro.code, sd.code, fm.code";
                }
                break;
        }

        // The wash and emblem lists already filter on the start date in their exists clause
        if( ( undoPriceUpdateDate != null )
            && priceUpdateListType != 1
            && priceUpdateListType != 13
            && priceUpdateListType != 24
            && priceUpdateListType != 15
            && priceUpdateListType != 10 ) {
            sqlStatement += "and x.STARTDATE = ? ";
        }

        // Each range filter names an alias, g, p, s, f, t or w, that only some of the queries
        // define. The caller has to set the "all" flag for every dimension its list has no alias
        // for, or the statement fails. The bounds are inclusive and compare as strings.
        if( allProductGroups == false ) {
            sqlStatement +=  "and g.CODE>=? and g.CODE<=? ";
        }

        if( allProducts == false ) {
            sqlStatement += "and p.CODE>=? and p.CODE<=? ";
        }
        if( allSizes == false ) {
            sqlStatement += "and s.CODE>=? and s.CODE<=? ";
        }
        if( allFinishingMethods == false ) {
            sqlStatement += "and f.CODE>=? and f.CODE<=? ";
        }

        // Lists 3 and 4 filter the same CHANGESPERWEEK column. List 3 binds the changes bounds and
        // list 4 binds the frequency bounds.
        if( priceUpdateListType == 3 ) {
            sqlStatement += "and x.CHANGESPERWEEK>=? and x.CHANGESPERWEEK<=? ";
        }

        if( priceUpdateListType == 4 ) {
            sqlStatement += "and x.CHANGESPERWEEK>=? and x.CHANGESPERWEEK<=? ";
        }

        // The repair, special charge and wearer function ranges all test t.CODE. Leaving more than
        // one of these flags false adds the same condition again, each copy with its own pair of
        // bound values.
        if( allRepairTypes == false ) {
            sqlStatement += "and t.CODE>=? and t.CODE<=? ";
        }

        if( allWeighingCategories == false ) {
            sqlStatement += "and w.CODE>=? and w.CODE<=? ";
        }

        if( allSpecialCharges == false ) {
            sqlStatement += "and t.CODE>= ? and t.CODE<= ? ";
        }

        if( allWearerFunction == false ) {
            sqlStatement += "and t.CODE>= ? and t.CODE<= ? ";
        }

        // Every query text ends without an order by, so this one is valid only when a case above
        // set orderby2. An unknown list type, or list 19 or 27 without an insurance product,
        // leaves the statement empty apart from its filters.
        orderby = " order by " + orderby2;
        sqlStatement += orderby;

        try {
            con = trans.getConnection();
            stmt = con.prepareStatement( sqlStatement );
            // Placeholders are bound in the order they appear in the SQL, so this sequence must
            // follow the text built above: active dates of the plain lists, wearer dates,
            // customer, sales and easy-care dates, rent type, undo date, then the code ranges.
            // Moving one group without moving its SQL shifts every index after it.
            int next = 1;
            // The active-date placeholders of the wash and rent lists come before CUSTOMER_ID in
            // their where clause, so they are bound before the customer. This set has to match the
            // case labels that put "x.DATEACTIVE <= ?" ahead of the customer filter.
            if( !includeInactive && ( priceUpdateListType == 1
                || priceUpdateListType == 2
                || priceUpdateListType == 3
                || priceUpdateListType == 4
                || priceUpdateListType == 21
                || priceUpdateListType == 16
                || priceUpdateListType == 13
                || priceUpdateListType == 14
                || priceUpdateListType == 17
                || priceUpdateListType == 22
                || priceUpdateListType == 23
                || priceUpdateListType == 24
                || priceUpdateListType == 15 ) ) {
                stmt.setDate( next++, startDate );
                stmt.setDate( next++, startDate );
            }
            // The wearer lists compare w.dateactive and w.dateinactive against the start date
            // ahead of the customer filter, and they do so even when includeInactive is set.
            if( ( priceUpdateListType == 11 )
                || ( priceUpdateListType == 12 ) ) {
                stmt.setDate( next++, startDate );
                stmt.setDate( next++, startDate );
            }

            // The inventory list adds a second date window on wi, so it binds the start date two
            // more times, four in all, before the customer.
            if( ( priceUpdateListType == 12 ) ) {
                stmt.setDate( next++, startDate );
                stmt.setDate( next++, startDate );
            }

            stmt.setLong( next++, customerID );
            // The sales, replacement, image care, easy-care and insurance lists put their date
            // window after CUSTOMER_ID, inside the exists clause or at the end of the where
            // clause. For that reason they are bound after the customer. List 19 only counts when
            // the insurance query was built.
            if( !includeInactive && ( priceUpdateListType == 7
                || priceUpdateListType == 8
                || priceUpdateListType == 18
                || priceUpdateListType == 26
                || priceUpdateListType == 27
                || priceUpdateListType == 19 && hasCustomerInsurancePriceProduct() ) ) {
                stmt.setDate( next++, startDate );
                stmt.setDate( next++, startDate );
            }

            // Each rent list selects one TYPEOFRENT value. For example, list 3 binds 2 and list 16
            // binds 7. Lists 1, 13, 15 and 24 read a single table, with no rent type, and stay at
            // 0, so no placeholder is bound. The same value is copied into every CustomerRentPrice
            // the query returns.
            int rentType = 0;
            if( priceUpdateListType == 2 ) {
                rentType = 1;
            }
            else if( priceUpdateListType == 3 ) {
                rentType = 2;
            }
            else if( priceUpdateListType == 4 ) {
                rentType = 4;
            }
            else if( priceUpdateListType == 16 ) {
                rentType = 7;
            }
            else if( priceUpdateListType == 21 ) {
                rentType = 8;
            }
            else if( priceUpdateListType == 17 ) {
                rentType = 5;
            }
            else if( priceUpdateListType == 14 ) {
                rentType = 6;
            }
            else if( priceUpdateListType == 22 ) {
                rentType = 9;
            }
            else if( priceUpdateListType == 23 ) {
                rentType = 10;
            }
            if( rentType > 0 ) {
                stmt.setLong( next++, rentType );
            }

            // The undo date fills the exists clause of lists 1, 13, 15, 24 and 10, or the appended
            // "x.STARTDATE = ?" of the other lists. Either way it holds exactly one slot, right
            // after the rent type.
            if( undoPriceUpdateDate != null ) {
                stmt.setDate( next++, undoPriceUpdateDate );
            }

            if( allProductGroups == false ) {
                stmt.setString( next++, fromProductGroupCode );
                stmt.setString( next++, toProductGroupCode );
            }
            if( allProducts == false ) {
                stmt.setString( next++, fromProductCode );
                stmt.setString( next++, toProductCode );
            }
            if( allSizes == false ) {
                stmt.setString( next++, fromSizeCode );
                stmt.setString( next++, toSizeCode );
            }
            if( allFinishingMethods == false ) {
                stmt.setString( next++, fromFinishingMethodCode );
                stmt.setString( next++, toFinishingMethodCode );
            }

            if( priceUpdateListType == 3 ) {
                stmt.setLong( next++, fromChanges );
                stmt.setLong( next++, toChanges );
            }
            if( priceUpdateListType == 4 ) {
                stmt.setLong( next++, fromFrequency );
                stmt.setLong( next++, toFrequency );
            }

            if( allRepairTypes == false ) {
                stmt.setString( next++, fromRepairTypeCode );
                stmt.setString( next++, toRepairTypeCode );
            }

            if( allWeighingCategories == false ) {
                stmt.setString( next++, fromWeighingCategoryCode );
                stmt.setString( next++, toWeighingCategoryCode );
            }
            if( allSpecialCharges == false ) {
                stmt.setString( next++, fromSpecialChargeCode );
                stmt.setString( next++, toSpecialChargeCode );
            }
            if( allWearerFunction == false ) {
                stmt.setString( next++, fromWearerFunctionCode );
                stmt.setString( next++, toWearerFunctionCode );
            }
            rs = stmt.executeQuery();

            // The fetch size is only a starting capacity. The list grows as rows are added.
            al = new ArrayList( rs.getFetchSize() );

            // The column index restarts for every row, so each branch reads its own select list
            // from the first column.
            while( rs.next() ) {
                next = 1;
                // These lists return product, size and optional finishing method in their first
                // columns, so each row becomes a ProductListPerCustomer.
                if( priceUpdateListType == 1
                    || priceUpdateListType == 7
                    || priceUpdateListType == 8
                    || priceUpdateListType == 13
                    || priceUpdateListType == 18
                    || priceUpdateListType == 24
                    || priceUpdateListType == 15
                    || priceUpdateListType == 26
                    || priceUpdateListType == 27
                    || priceUpdateListType == 19 && hasCustomerInsurancePriceProduct() ) {
                    ProductListPerCustomer plpc = new ProductListPerCustomer();
                    plpc.setProduct( new Product( rs.getLong( next++ ) ) );
                    plpc.getProduct().setCode( rs.getString( next++ ) );
                    plpc.setSizeDefinition( new SizeDefinition( rs.getLong( next++ ) ) );
                    plpc.getSizeDefinition().setCode( rs.getString( next++ ) );
                    // Only the wash-type queries select finishing method columns. The sales,
                    // replacement, image care, easy-care and insurance queries skip them, so their
                    // description sits in column 5 and not in column 7.
                    if( priceUpdateListType == 1
                        || priceUpdateListType == 13
                        || priceUpdateListType == 24
                        || priceUpdateListType == 15 ) {
                        plpc.setFinishingMethod( new FinishingMethod( rs.getLong( next++ ) ) );
                        plpc.getFinishingMethod().setCode( rs.getString( next++ ) );
                    }
                    String desc = rs.getString( next++ );
                    plpc.getProduct().addDescription( new DescriptionObject( 'X',
                                                                             session.getCurrentLanguage(),
                                                                             desc ) );
                    // Only these lists select PRODUCTLISTPERCUSTOMER_ID after the description.
                    // List 13 shares the query but leaves its ID unset.
                    if( priceUpdateListType == 1
                        || priceUpdateListType == 24
                        || priceUpdateListType == 15 ) {
                        plpc.setID( rs.getLong( next++ ) );
                    }
                    al.add( plpc );
                }
                else if( priceUpdateListType == 2
                         || priceUpdateListType == 3
                         || priceUpdateListType == 4
                         || priceUpdateListType == 21
                         || priceUpdateListType == 16
                         || priceUpdateListType == 14
                         || priceUpdateListType == 17
                         || priceUpdateListType == 22
                         || priceUpdateListType == 23 ) {
                    CustomerRentPrice rentPrice = new CustomerRentPrice();
                    ProductListPerCustomer plpc = new ProductListPerCustomer();
                    plpc.setProduct( new Product( rs.getLong( next++ ) ) );
                    plpc.getProduct().setCode( rs.getString( next++ ) );
                    plpc.setSizeDefinition( new SizeDefinition( rs.getLong( next++ ) ) );
                    plpc.getSizeDefinition().setCode( rs.getString( next++ ) );
                    plpc.setFinishingMethod( new FinishingMethod( rs.getLong( next++ ) ) );
                    plpc.getFinishingMethod().setCode( rs.getString( next++ ) );
                    rentPrice.setTypeOfRent( rentType );
                    rentPrice.setChangesPerWeek( rs.getInt( next++ ) );
                    rentPrice.setInvoiceFrequencyNumber( rs.getInt( next++ ) );
                    String desc = rs.getString( next++ );
                    plpc.getProduct().addDescription( new DescriptionObject( 'X',
                                                                             session.getCurrentLanguage(),
                                                                             desc ) );
                    plpc.setID( rs.getLong( next++ ) );
                    rentPrice.setProductListPerCustomer( plpc );
                    al.add( rentPrice );
                }
                else if( priceUpdateListType == 9 ) {
                    RepairType repairType = new RepairType();
                    repairType.setID( rs.getLong( next++ ) );
                    repairType.setCode( rs.getString( next++ ) );
                    al.add( repairType );
                }
                else if( priceUpdateListType == 10 ) {
                    EmblemTemplateLine emblem = new EmblemTemplateLine();
                    emblem.setID( rs.getLong( next++ ) );
                    emblem.setProduct( new Product( rs.getLong( next++ ) ) );
                    emblem.getProduct().setCode( rs.getString( next++ ) );
                    emblem.setSizeDefinition( new SizeDefinition( rs.getLong( next++ ) ) );
                    emblem.getSizeDefinition().setCode( rs.getString( next++ ) );
                    String desc = rs.getString( next++ );
                    emblem.getProduct().addDescription( new DescriptionObject( 'X',
                                                                               session.getCurrentLanguage(),
                                                                               desc ) );
                    al.add( emblem );
                }
                else if( priceUpdateListType == 5
                         || priceUpdateListType == 6 ) {
                    // This query does not select a weighing category ID, so the category is
                    // created with 0 and carries only its code.
                    WeighingCategoryPerCustomer w = new WeighingCategoryPerCustomer( rs.getLong( next++ ) );
                    w.setWeighingCategory( new WeighingCategory( 0L ) );
                    w.getWeighingCategory().setCode( rs.getString( next++ ) );
                    // List 5 reads the soiled prices (SOIL='Y') and gets invoice method 2. List 6
                    // reads the clean prices and gets invoice method 3.
                    w.setInvoiceMethod( ( priceUpdateListType == 5 )
                                        ? 2
                                        : 3 );
                    al.add( w );
                }
                else if( priceUpdateListType == 11 ) {
                    // The wearer lists use fixed column numbers, because their select lists have a
                    // fixed shape apart from the description in list 12.
                    WearerEmployment we = new WearerEmployment( rs.getLong( 1 ) );
                    Wearer w = new Wearer( rs.getLong( 2 ) );
                    we.setWearer( w );
                    w.setWearerNumber( rs.getLong( 3 ) );
                    w.setFullName( rs.getString( 4 ) );
                    we.setSequenceNumber( rs.getShort( 5 ) );

                    al.add( we );
                }
                else if( priceUpdateListType == 12 ) {
                    WearerInventory wi = new WearerInventory( rs.getLong( 1 ) );
                    WearerEmployment we = new WearerEmployment( rs.getLong( 2 ) );
                    Wearer w = new Wearer( rs.getLong( 3 ) );
                    wi.setWearerEmployment( we );
                    we.setWearer( w );
                    w.setWearerNumber( rs.getLong( 4 ) );
                    w.setFullName( rs.getString( 5 ) );
                    Product p = new Product( rs.getLong( 6 ) );
                    p.setCode( rs.getString( 7 ) );
                    SizeDefinition s = new SizeDefinition( rs.getLong( 8 ) );
                    s.setCode( rs.getString( 9 ) );
                    FinishingMethod f = new FinishingMethod( rs.getLong( 10 ) );
                    f.setCode( rs.getString( 11 ) );
                    wi.setProduct( p );
                    wi.setSizeDefinition( s );
                    wi.setFinishingMethod( f );
                    // the description sub select follows the eleven fixed columns
                    String desc = rs.getString( 12 );
                    p.addDescription( new DescriptionObject( 'X',
                                                             session.getCurrentLanguage(),
                                                             desc ) );

                    al.add( wi );
                }
                else if( priceUpdateListType == 20 ) {
                    SpecialCharge specialCharge = new SpecialCharge( rs.getLong( 1 ) );
                    specialCharge.setCode( rs.getString( 2 ) );
                    al.add( specialCharge );
                }
                else if( priceUpdateListType == 25 ) {
                    WearerFunction wearerFunction = new WearerFunction( rs.getLong( 1 ) );
                    wearerFunction.setCode( rs.getString( 2 ) );
                    al.add( wearerFunction );
                }
            }
        }
        catch( Exception ex ) {
            ExceptionHandlerServer.handle( ex );
        }
        finally {
            // The statement and result set are closed here. The connection belongs to the
            // transaction and is left open.
            DbUtils.close( rs, stmt );
        }

        return al;
    }

}
