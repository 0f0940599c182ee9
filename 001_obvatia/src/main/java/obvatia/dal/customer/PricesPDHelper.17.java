package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralSpecialChargePrice;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GeneralWeightPrice;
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
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Database helper that reads general price list entries for the automatic price update.
 */
public class PricesPDHelper extends MethodObject implements IPricesPDHelper {

  /**
   * This supplies the current language used for both querying and building product descriptions.
   */
  private Session session;

  /**
   * Loads the general price list entries that take part in an automatic
   * price update, filtered by the given ranges.
   */
  public ArrayList getProductsForPriceUpdateGPL(Transaction trans,
      int priceTypeID, int priceUpdateListType, boolean allPriceIndexCodes,
      String fromPriceIndexCode, String toPriceIndexCode,
      boolean allPriceList, String fromPriceCode, String toPriceCode,
      boolean allProductGroups, boolean allProducts, boolean allSizes,
      boolean allFinishingMethods, boolean allWeighingCategories,
      boolean allRepairTypes, boolean allChanges, boolean allSpecialCharges,
      String fromProductGroupCode, String toProductGroupCode,
      String fromProductCode, String toProductCode, String fromSizeCode,
      String toSizeCode, String fromFinishingMethodCode,
      String toFinishingMethodCode, String fromWeighingCategoryCode,
      String toWeighingCategoryCode, long fromChanges, long toChanges,
      long fromFrequency, long toFrequency, String fromRepairTypeCode,
      String toRepairTypeCode, String fromSpecialChargeCode,
      String toSpecialChargeCode, boolean applyCurrency, long currencyID,
      long chainID, Date startDate, Date undoPriceUpdateDate) throws ServerArchipelException {
    ArrayList al = null;
    String sqlStatement = "";
    String priceTypeName = "err";
    String orderby2 = "";
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // The session must be set before this call. Its current language chooses the description
    // sub-select and is attached to every product description built below.
    long languageID = session.getCurrentLanguage().getID();
    con = trans.getConnection();
    switch (priceTypeID) {
    case 1:
      priceTypeName = "WASH";
      // The table name is built from priceTypeName, so "WASH" reads GENERALWASHPRICE. Only lists
      // that are active, have AUTOPRICEUPDATE set and match the bound price type take part.
      sqlStatement = "select distinct x.GENERALPRICELIST_ID, l.CODE"
          + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE"
          + " ,x.PRODUCT_ID, p.CODE"
          + " ,x.SIZEDEFINITION_ID, s.CODE"
          + " ,x.FINISHINGMETHOD_ID, f.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID",
              "PRODUCT", String.valueOf(languageID)) + " from GENERAL"
              + priceTypeName
              + "PRICE x "
              + ", GENERALPRICELIST l "
              + ", PRODUCT p, PRODUCTGROUP g, SIZEDEFINITION s "
              + ", FINISHINGMETHOD f "
              + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
              + "and p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
              + "and x.PRODUCT_ID=p.PRODUCT_ID "
              + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
              + "and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID "
              + "and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
              + "and l.PRICETYPE=? ";
      orderby2 = ",p.CODE, s.CODE, f.CODE";
      break;
    case 2:
      priceTypeName = "RENT";
      // Rent rows also select CHANGESPERWEEK and the invoice frequency number. The rent branch of
      // the row builder reads these two columns between the finishing method code and the
      // description.
      sqlStatement = "select distinct x.GENERALPRICELIST_ID, l.CODE"
          + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE"
          + " ,x.PRODUCT_ID, p.CODE"
          + " ,x.SIZEDEFINITION_ID, s.CODE"
          + " ,x.FINISHINGMETHOD_ID, f.CODE"
          + " ,x.CHANGESPERWEEK, x.invoicefrequencynumber, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID",
              "PRODUCT", String.valueOf(languageID))
              + "from GENERAL"
              + priceTypeName
              + "PRICE x "
              + ", GENERALPRICELIST l "
              + ", PRODUCT p, PRODUCTGROUP g, SIZEDEFINITION s "
              + ", FINISHINGMETHOD f "
              + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
              + "and p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
              + "and x.PRODUCT_ID=p.PRODUCT_ID "
              + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
              + "and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID "
              + "and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
              + "and l.PRICETYPE=? ";
      orderby2 = ",p.CODE, s.CODE, f.CODE ";
      break;
    case 3:
      priceTypeName = "REPLACEMENT";
      sqlStatement = "select distinct x.GENERALPRICELIST_ID, l.CODE"
          + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE"
          + " ,x.PRODUCT_ID, p.CODE"
          + " ,x.SIZEDEFINITION_ID, s.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID",
              "PRODUCT", String.valueOf(languageID))
              + " from GENERAL"
              + priceTypeName
              + "PRICE x "
              + ", GENERALPRICELIST l "
              + ", PRODUCT p"
              + ", PRODUCTGROUP g"
              + ", SIZEDEFINITION s "
              + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
              + "and p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
              + "and x.PRODUCT_ID=p.PRODUCT_ID "
              + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
              + "and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
              + "and l.PRICETYPE=? ";
      orderby2 = ",p.CODE, s.CODE ";
      break;
    case 4:
      priceTypeName = "SALES";
      sqlStatement = "select distinct x.GENERALPRICELIST_ID, l.CODE"
          + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE"
          + " ,x.PRODUCT_ID, p.CODE"
          + " ,x.SIZEDEFINITION_ID, s.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID",
              "PRODUCT", String.valueOf(languageID))
              + " from GENERAL"
              + priceTypeName
              + "PRICE x "
              + ", GENERALPRICELIST l "
              + ", PRODUCT p"
              + ", PRODUCTGROUP g"
              + ", SIZEDEFINITION s "
              + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
              + "and p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
              + "and x.PRODUCT_ID=p.PRODUCT_ID "
              + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
              + "and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
              + "and l.PRICETYPE=? ";
      orderby2 = ",p.CODE, s.CODE ";
      break;
    case 5:
      priceTypeName = "WEIGHT";
      // List type 5 selects soiled weight prices and any other list type selects non-soiled ones.
      // The literal is placed directly into the SQL, so it takes no parameter slot. setSoil below
      // uses the same test.
      String soil = priceUpdateListType == 5 ? "'Y'" : "'N'";
      sqlStatement = "select distinct x.GENERALPRICELIST_ID, l.CODE"
          + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE"
          + " ,x.WEIGHINGCATEGORY_ID, w.CODE from GENERAL"
          + priceTypeName + "PRICE x "
          + ", GENERALPRICELIST l " + ", WEIGHINGCATEGORY w "
          + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
          + "and x.WEIGHINGCATEGORY_ID = w.WEIGHINGCATEGORY_ID "
          + "and w.ACTIVE='Y' " + "and x.SOIL=" + soil + " "
          + "and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
          + "and l.PRICETYPE=? ";
      orderby2 = ",w.CODE ";
      break;
    case 6:
      priceTypeName = "REPAIR";
      sqlStatement = "select distinct x.GENERALPRICELIST_ID, l.CODE"
          + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE"
          + " ,x.REPAIRTYPE_ID, t.CODE from GENERAL"
          + priceTypeName + "PRICE x " + ", GENERALPRICELIST l "
          + ", REPAIRTYPE t "
          + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
          + "and x.REPAIRTYPE_ID = t.REPAIRTYPE_ID " + "and t.ACTIVE='Y' "
          + "and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
          + "and l.PRICETYPE=? ";
      orderby2 = ",t.CODE ";
      break;
    case 7:
      priceTypeName = "EMBLEM";
      sqlStatement = "select distinct x.GENERALPRICELIST_ID, l.CODE"
          + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE"
          + " ,x.PRODUCT_ID, p.CODE ,x.SIZEDEFINITION_ID, s.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID",
              "PRODUCT", String.valueOf(languageID))
              + "from GENERAL"
              + priceTypeName
              + "PRICE x "
              + ", GENERALPRICELIST l "
              + ", PRODUCT p"
              + ", PRODUCTGROUP g"
              + ", SIZEDEFINITION s "
              + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
              + "and p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
              + "and x.PRODUCT_ID=p.PRODUCT_ID "
              + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
              + "and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
              + "and l.PRICETYPE=? ";
      orderby2 = ",p.CODE, s.CODE ";
      break;
    case 10:
      priceTypeName = "SPECIALCHARGE";
      // Only special charges with a fixed amount are selected.
      sqlStatement = "select distinct x.GENERALPRICELIST_ID, l.CODE"
          + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE"
          + " ,x.Specialcharge_Id, s.CODE from GENERAL"
          + priceTypeName + "PRICE x "
          + ", GENERALPRICELIST l "
          + ", SPECIALCHARGE s "
          + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
          + " and x.Specialcharge_Id = s.Specialcharge_Id"
          + " and s.fixedamount = 'Y' "
          + " and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
          + " and l.PRICETYPE=? ";

      orderby2 = ",s.CODE ";
      break;
    case 9:
      priceTypeName = "INSURANCE";
      sqlStatement =
          "select distinct "
              + "       x.GENERALPRICELIST_ID, l.CODE"
              + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE "
              + "       , x.PRODUCT_ID, p.CODE "
              + "       , x.SIZEDEFINITION_ID, s.CODE "
              + "       , x.FINISHINGMETHOD_ID, f.CODE "
              + "       , "
              + PersistenceDelegate
                  .getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT",
                      String.valueOf(languageID)) + " from GENERAL"
                      + priceTypeName + "PRICE x " + "      , GENERALPRICELIST l "
                      + "      , PRODUCT p, PRODUCTGROUP g, SIZEDEFINITION s, FINISHINGMETHOD f "
                      + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
                      + "and p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
                      + "and x.PRODUCT_ID = p.PRODUCT_ID "
                      + "and x.SIZEDEFINITION_ID = s.SIZEDEFINITION_ID "
                      + "and x.FINISHINGMETHOD_ID = f.FINISHINGMETHOD_ID "
                      + "and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
                      + "and l.PRICETYPE = ? ";
      orderby2 = ",p.CODE, s.CODE, f.CODE ";
      break;
    }
    // A chain id of zero or less means no chain filter and no parameter.
    if (chainID > 0) {
      sqlStatement += " and l.CHAIN_ID=? ";
    }
    // When a date is given, only prices starting on that date are returned, which lets an earlier
    // price update be undone.
    if (undoPriceUpdateDate != null) {
      sqlStatement += " and x.STARTDATE=? ";
    }

    // When both price index bounds are null, only lists without a price index code are selected
    // and no parameter is added. Otherwise a closed range is used, and lists with a null code are
    // excluded.
    if (!allPriceIndexCodes) {
      sqlStatement +=
          (fromPriceIndexCode == null && toPriceIndexCode == null ? " and l.PRICEINDEXCODE is NULL " : " and l.priceindexcode>=? and l.priceindexcode<=? and l.PRICEINDEXCODE is NOT NULL ");
    }

    // The currency filter applies only when it is requested and a positive currency id is
    // supplied; otherwise lists of every currency are returned.
    if (applyCurrency && currencyID > 0) {
      sqlStatement += " and l.CURRENCY_ID=? ";
    }
    if (!allPriceList) {
      sqlStatement += "and l.CODE>=? and l.CODE<=? ";
    }
    if (!allProductGroups) {
      sqlStatement += "and g.CODE>=? and g.CODE<=? ";
    }
    if (!allProducts) {
      sqlStatement += "and p.CODE>=? and p.CODE<=? ";
    }
    if (!allSizes) {
      sqlStatement += "and s.CODE>=? and s.CODE<=? ";
    }
    if (!allFinishingMethods) {
      sqlStatement += "and f.CODE>=? and f.CODE<=? ";
    }
    if (!allWeighingCategories) {
      sqlStatement += "and w.CODE>=? and w.CODE<=? ";
    }
    if (!allSpecialCharges) {
      sqlStatement += "and s.CODE>=? and s.CODE<=? ";
    }
    // Wash list types map to a price type on the row: 1 to 1, 13 to 2, 15 to 4 and 24 to 5. The
    // same mapping is applied again to the built GeneralWashPrice.
    if (priceUpdateListType == 1) {
      sqlStatement += "and x.PRICETYPE = 1 ";
    }
    if (priceUpdateListType == 13) {
      sqlStatement += "and x.PRICETYPE = 2 ";
    }
    if (priceUpdateListType == 15) {
      sqlStatement += "and x.PRICETYPE = 4 ";
    }
    if (priceUpdateListType == 24) {
      sqlStatement += "and x.PRICETYPE = 5 ";
    }

    // The list type is translated into a TYPEOFRENT value; for example, list type 17 selects rent
    // type 5 and 14 selects 6. The row builder below repeats the same mapping for setTypeOfRent,
    // so any change here must be made in both places.
    if (priceTypeID == 2) {
      sqlStatement += "and x.TYPEOFRENT = ";
      switch (priceUpdateListType) {
      case 2:
        sqlStatement += "1 ";
        break;
      case 3:
        if (allChanges) {
          sqlStatement += "2 ";
        } else {
          // The changes-per-week range is added only for list type 3 with allChanges false; list
          // type 4 always adds one. Both cases consume two long parameters in the binding section.
          sqlStatement += "2 and x.CHANGESPERWEEK>=? and x.CHANGESPERWEEK<=? ";
        }
        break;
      case 4:
        sqlStatement += "4 and x.CHANGESPERWEEK>=? and x.CHANGESPERWEEK<=? ";
        break;
      case 14:
        sqlStatement += "6 ";
        break;
      case 16:
        sqlStatement += "7 ";
        break;
      case 17:
        sqlStatement += "5 ";
        break;
      case 21:
        sqlStatement += "8 ";
        break;
      case 22:
        sqlStatement += "9 ";
        break;
      case 23:
        sqlStatement += "10 ";
        break;
      }
    }
    if (priceTypeID == 6 && !allRepairTypes) {
      sqlStatement += "and t.CODE>=? and t.CODE<=? ";
    }
    // The ORDER BY is appended last because every filter fragment has to come before it in the
    // statement. Results always sort by price list code first, then by the item codes chosen for
    // the price type.
    String orderby = " order by l.CODE" + orderby2;
    sqlStatement += orderby;

    try {
      stmt = con.prepareStatement(sqlStatement);

      // The bind sequence below must follow exactly the order in which the filter fragments were
      // appended above. Each "?" is numbered by position, so inserting or reordering one fragment
      // without the matching setter shifts every later parameter.
      int param = 1;
      // The price type is always the first parameter, matching the l.PRICETYPE placeholder that
      // ends every base query.
      stmt.setLong(param++, priceTypeID);
      if (chainID > 0) {
        stmt.setLong(param++, chainID);
      }
      if (undoPriceUpdateDate != null) {
        stmt.setDate(param++, undoPriceUpdateDate);
      }
      // The range parameters are bound only when both bounds are given. This mirrors the null/null
      // case above, which adds no placeholder.
      if (!allPriceIndexCodes && fromPriceIndexCode != null
          && toPriceIndexCode != null) {
        stmt.setString(param++, fromPriceIndexCode);
        stmt.setString(param++, toPriceIndexCode);
      }
      if (applyCurrency && currencyID > 0) {
        stmt.setLong(param++, currencyID);
      }
      if (!allPriceList) {
        stmt.setString(param++, fromPriceCode);
        stmt.setString(param++, toPriceCode);
      }
      if (!allProductGroups) {
        stmt.setString(param++, fromProductGroupCode);
        stmt.setString(param++, toProductGroupCode);
      }
      if (!allProducts) {
        stmt.setString(param++, fromProductCode);
        stmt.setString(param++, toProductCode);
      }
      if (!allSizes) {
        stmt.setString(param++, fromSizeCode);
        stmt.setString(param++, toSizeCode);
      }
      if (!allFinishingMethods) {
        stmt.setString(param++, fromFinishingMethodCode);
        stmt.setString(param++, toFinishingMethodCode);
      }
      if (!allWeighingCategories) {
        stmt.setString(param++, fromWeighingCategoryCode);
        stmt.setString(param++, toWeighingCategoryCode);
      }

      if (!allSpecialCharges) {
        stmt.setString(param++, fromSpecialChargeCode);
        stmt.setString(param++, toSpecialChargeCode);
      }
      if (priceUpdateListType == 3
          && !allChanges) {
        stmt.setLong(param++, fromChanges);
        stmt.setLong(param++, toChanges);
      }
      if (priceUpdateListType == 4) {
        stmt.setLong(param++, fromFrequency);
        stmt.setLong(param++, toFrequency);
      }
      if (!allRepairTypes) {
        stmt.setString(param++, fromRepairTypeCode);
        stmt.setString(param++, toRepairTypeCode);
      }

      rs = stmt.executeQuery();
      // The fetch size is only a driver hint and may be 0; the list grows as rows are added.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        // Column reading restarts at 1 for each row and walks the select list in the exact order
        // used by the matching query. The first six columns are the same in every query: list id,
        // code, description, price index code, currency id and lock date.
        param = 1;
        GeneralPriceList generalPriceList =
            new GeneralPriceList(rs.getLong(param++));
        generalPriceList.setCode(rs.getString(param++));
        generalPriceList.setDescription(rs.getString(param++));
        generalPriceList.setPriceIndexCode(rs.getString(param++));
        generalPriceList.setCurrency(new Currency(rs.getLong(param++)));
        generalPriceList.setPriceUpdateLockDate(rs.getDate(param++));

        // the kind of price built from the row depends on the price update list type
        switch (priceUpdateListType) {
        case 2:
        case 3:
        case 4:
        case 14:
        case 16:
        case 17:
        case 21:
        case 22:
        case 23: {
          GeneralRentPrice gp = new GeneralRentPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(param++)));
          gp.getProduct().setCode(rs.getString(param++));
          gp.setSizeDefinition(new SizeDefinition(rs.getLong(param++)));
          gp.getSizeDefinition().setCode(rs.getString(param++));
          gp.setFinishingMethod(new FinishingMethod(rs.getLong(param++)));
          gp.getFinishingMethod().setCode(rs.getString(param++));
          // This mirrors the TYPEOFRENT filter above, so each object carries the rent type it was
          // selected by.
          int rentType = 0;
          if (priceUpdateListType == 2) {
            rentType = 1;
          } else if (priceUpdateListType == 3) {
            rentType = 2;
          } else if (priceUpdateListType == 4) {
            rentType = 4;
          } else if (priceUpdateListType == 17) {
            rentType = 5;
          } else if (priceUpdateListType == 14) {
            rentType = 6;
          } else if (priceUpdateListType == 16) {
            rentType = 7;
          } else if (priceUpdateListType == 21) {
            rentType = 8;
          } else if (priceUpdateListType == 22) {
            rentType = 9;
          } else if (priceUpdateListType == 23) {
            rentType = 10;
          }
          
          gp.setTypeOfRent(rentType);
          // These two columns exist only in the rent select, so this branch depends on that query
          // having been run.
          gp.setChangesPerWeek(rs.getInt(param++));
          gp.setInvoiceFrequencyNumber(rs.getInt(param++));
          String desc = rs.getString(param++);
          gp
              .getProduct()
              .addDescription(
                  new DescriptionObject('X',
                      session.getCurrentLanguage(), desc));

          al.add(gp);
        }
          break;

        case 5:
        case 6: {
          GeneralWeightPrice wp = new GeneralWeightPrice();
          wp.setGeneralPriceList(generalPriceList);
          wp.setWeighingCategory(new WeighingCategory(rs.getLong(param++)));
          wp.getWeighingCategory().setCode(rs.getString(param++));
          // This matches the SOIL literal chosen when the weight query was built.
          wp.setSoil(priceUpdateListType == 5);

          al.add(wp);
        }
          break;
        case 7: {
          GeneralSalesPrice gp = new GeneralSalesPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(param++)));
          gp.getProduct().setCode(rs.getString(param++));
          gp.setSizeDefinition(new SizeDefinition(rs.getLong(param++)));
          gp.getSizeDefinition().setCode(rs.getString(param++));
          String desc = rs.getString(param++);
          gp
              .getProduct()
              .addDescription(
                  new DescriptionObject('X',
                      session.getCurrentLanguage(), desc));

          al.add(gp);
        }
          break;
        case 8: {
          GeneralReplacementPrice gp = new GeneralReplacementPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(param++)));
          gp.getProduct().setCode(rs.getString(param++));
          gp.setSizeDefinition(new SizeDefinition(rs.getLong(param++)));
          gp.getSizeDefinition().setCode(rs.getString(param++));
          String desc = rs.getString(param++);
          gp
              .getProduct()
              .addDescription(
                  new DescriptionObject('X',
                      session.getCurrentLanguage(), desc));
          al.add(gp);
        }
          break;
        case 9: {
          GeneralRepairPrice gp = new GeneralRepairPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setRepairType(new RepairType(rs.getLong(param++)));
          gp.getRepairType().setCode(rs.getString(param++));
          al.add(gp);
        }
          break;
        case 10: {
          GeneralEmblemPrice gp = new GeneralEmblemPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(param++)));
          gp.getProduct().setCode(rs.getString(param++));
          gp.setSizeDefinition(new SizeDefinition(rs.getLong(param++)));
          gp.getSizeDefinition().setCode(rs.getString(param++));
          String desc = rs.getString(param++);
          gp
              .getProduct()
              .addDescription(
                  new DescriptionObject('X',
                      session.getCurrentLanguage(), desc));
          al.add(gp);
        }
          break;
        case 20: {
          GeneralSpecialChargePrice wp = new GeneralSpecialChargePrice();
          wp.setGeneralPriceList(generalPriceList);
          wp.setSpecialCharge(new SpecialCharge(rs.getLong(param++)));
          wp.getSpecialCharge().setCode(rs.getString(param++));
          al.add(wp);
        }
          break;
        case 1:
        case 13:
        case 15:
        case 24: {
          GeneralWashPrice gp = new GeneralWashPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(param++)));
          gp.getProduct().setCode(rs.getString(param++));
          gp.setSizeDefinition(new SizeDefinition(rs.getLong(param++)));
          gp.getSizeDefinition().setCode(rs.getString(param++));
          gp.setFinishingMethod(new FinishingMethod(rs.getLong(param++)));
          gp.getFinishingMethod().setCode(rs.getString(param++));
          String desc = rs.getString(param++);
          gp
              .getProduct()
              .addDescription(
                  new DescriptionObject('X',
                      session.getCurrentLanguage(), desc));
          // This must stay in step with the x.PRICETYPE filters added for list types 1, 13, 15 and
          // 24.
          if (priceUpdateListType == 1) {
            gp.setPriceType(1);
          } else if (priceUpdateListType == 13) {
            gp.setPriceType(2);
          } else if (priceUpdateListType == 15) {
            gp.setPriceType(4);
          } else if (priceUpdateListType == 24) {
            gp.setPriceType(5);
          }
          al.add(gp);
        }
          break;
        case 18:
        case 19:
        case 26:
        case 27:
          // This block has no braces, so gp is scoped to the whole switch. That is why the other
          // branches declare their variables inside their own blocks.
          GeneralInsurancePrice gp = new GeneralInsurancePrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(param++)));
          gp.getProduct().setCode(rs.getString(param++));
          gp.setSizeDefinition(new SizeDefinition(rs.getLong(param++)));
          gp.getSizeDefinition().setCode(rs.getString(param++));
          gp.setFinishingMethod(new FinishingMethod(rs.getLong(param++)));
          gp.getFinishingMethod().setCode(rs.getString(param++));
          gp.getProduct().addDescription(
              new DescriptionObject('X',
                  session.getCurrentLanguage(), rs.getString(param++)));
          al.add(gp);
          break;

        default:
          break;
        }
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      // Only the result set and statement are closed here. The connection belongs to the
      // transaction and stays open.
      DbUtils.close(rs, stmt);
    }
    return al;
  }

}
