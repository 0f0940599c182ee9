package obvatia.dal.delivery;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine {
    
    private IPDProductListPerCustomer pdProductListPerCustomer;

    private PackingNoteLine old_getProductPlantSettings(Transaction trans, PackingNoteLine pnl, long dipID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int bundleSize = 0;

        String sqlStatement = null;
        try {
            sqlStatement = " select coalesce((select plantproductsettings.packingsequence from plantproductsettings "
                           + "where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), "
                           + "product.packingsequence), "
                           +
                           "productlistpercustomer.custombundlesize, "
                           + "(select productsize.PACKINGAMOUNT from productsize where productsize.product_id = product.product_ID and productsize.sizedefinition_id = ?), "
                           + "(select productsize.PACKINGAMOUNT from productsize where productsize.product_id = product.product_ID and productsize.sizedefinition_id = ?), "
                           +
                           "coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1),"
                           +
                           "coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1), "
                           +
                           "product.packingamount, "
                           +
                           "coalesce((select plantproductsettings.maxcartqty from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.maxcartqty), "
                           +
                           "coalesce((select plantproductsettings.packinggroup from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packinggroup), "
                           +
                           "coalesce((select plantproductsettings.packingproducttype from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packingproducttype) "
                           +
                           "from product, productlistpercustomer, department, distributionpoint "
                           +
                           "where product.product_id = ? and productlistpercustomer.customer_id = department.customer_id and department.department_id = distributionpoint.department_id and distributionpoint.distributionpoint_id = ? and productlistpercustomer.product_id = product.product_id and productlistpercustomer.sizedefinition_id = ? and productlistpercustomer.finishingmethod_id = ? and productlistpercustomer.dateinactive >= ? and productlistpercustomer.dateactive <= ? ";


            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //sequence from plantproductsettings
            stmt.setLong(index++, pnl.getSizeDefinition().getID());
            stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(index++, pnl.getProduct().getID());
            stmt.setLong(index++, pnl.getSizeDefinition().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(index++, pnl.getProduct().getID());
            stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //maxcartqty from plantproductsettings
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //packinggroup from plantproductsettings
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //packingproducttype from plantproductsettings
            stmt.setLong(index++, pnl.getProduct().getID());
            stmt.setLong(index++, dipID);
            stmt.setLong(index++, pnl.getSizeDefinition().getID());
            stmt.setLong(index++, pnl.getFinishingMethod().getID());
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            stmt.setDate(index++, new Date(System.currentTimeMillis()));

            rs = stmt.executeQuery();

            // No matching customer product-list row for the line's own size, so the same statement
            // is rerun with the customer product-list size bound to the special size ID instead;
            // every other parameter is rebound to the same value.
            if (!rs.next()) {

                index = 1;
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //sequence from plantproductsettings
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
                stmt.setLong(index++,
                             getSession().getCurrentBusinessUnit().getPlant().getID()); //maxcartqty from plantproductsettings
                stmt.setLong(index++,
                             getSession().getCurrentBusinessUnit().getPlant().getID()); //packinggroup from plantproductsettings
                stmt.setLong(index++,
                             getSession().getCurrentBusinessUnit().getPlant().getID()); //packingproducttype from plantproductsettings
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, dipID);
                stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
                stmt.setLong(index++, pnl.getFinishingMethod().getID());
                stmt.setDate(index++, new Date(System.currentTimeMillis()));
                stmt.setDate(index++, new Date(System.currentTimeMillis()));

                rs = stmt.executeQuery();


                // Neither the real size nor the special size has an active customer product-list
                // row, so settings fall back to product and product-size data only, without any
                // customer override.
                if (!rs.next()) {
                    stmt.close();

                    sqlStatement = " select coalesce((select plantproductsettings.packingsequence from plantproductsettings "
                                   + "where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), "
                                   + "product.packingsequence), "
                                   + "productsize.PACKINGAMOUNT, "
                                   +
                                   "coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1), "
                                   +
                                   "product.packingamount, "
                                   + "coalesce((select plantproductsettings.maxcartqty from plantproductsettings "
                                   +
                                   "where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.maxcartqty), "
                                   +
                                   "coalesce((select plantproductsettings.packinggroup from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packinggroup), "
                                   +
                                   "coalesce((select plantproductsettings.packingproducttype from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packingproducttype) "
                                   +
                                   "from product, productsize "
                                   +
                                   "where product.product_id = ? and productsize.product_id = product.product_ID and productsize.sizedefinition_id = ? ";

                    stmt = con.prepareStatement(sqlStatement);

                    index = 1;
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //sequence from plantproductsettings
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, pnl.getSizeDefinition().getID());
                    stmt.setLong(index++,
                                 getSession().getCurrentBusinessUnit().getPlant().getID()); //maxcartqty from plantproductsettings
                    stmt.setLong(index++,
                                 getSession().getCurrentBusinessUnit().getPlant().getID()); //packinggroup from plantproductsettings
                    stmt.setLong(index++,
                                 getSession().getCurrentBusinessUnit().getPlant().getID()); //packingproducttype from plantproductsettings
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, pnl.getSizeDefinition().getID());

                    rs = stmt.executeQuery();

                    if (rs.next()) {
                        pnl.setPackingSequence(rs.getInt(1));


                        // Column 3 is the plant size packing amount, coalesced to -1 when missing,
                        // so any stored value including 0 beats the product-size amount in column
                        // 2 and the product amount in column 4.
                        bundleSize = rs.getInt(3);
                        if (bundleSize >= 0) {
                            pnl.setBundleQty(bundleSize);
                        } else {
                            bundleSize = rs.getInt(2);
                            if (bundleSize > 0) {
                                pnl.setBundleQty(bundleSize);
                            } else {
                                pnl.setBundleQty(rs.getInt(4));
                            }
                        }
                        pnl.getProduct().setMaxCartQty(rs.getInt(5));
                        pnl.getProduct().setPackingGroup(rs.getInt(6));
                        pnl.getProduct().setPackingProductType(rs.getInt(7));

                        return pnl;
                    } else {
                        // When even the product-size row is missing, the line is returned with its
                        // packing fields unchanged.
                        return pnl;
                    }
                }
            }

            pnl.setPackingSequence(rs.getInt(1));

            // Bundle size order for a customer product-list row: custom bundle size if positive,
            // then the plant packing amount for the line size, then the plant packing amount for
            // the special size, then the product-size packing amount for the line size, then for
            // the special size, then the product packing amount.
            bundleSize = rs.getInt(2);
            if (bundleSize > 0) {
                pnl.setBundleQty(bundleSize);
            } else {
                bundleSize = rs.getInt(5);
                // Columns 5 and 6 are coalesced to -1 when no plant size setting exists, so a
                // stored 0 is still accepted here, while the custom and product-size amounts must
                // be positive.
                if (bundleSize >= 0) {
                    pnl.setBundleQty(bundleSize);
                } else {
                    bundleSize = rs.getInt(6);
                    if (bundleSize >= 0) {
                        pnl.setBundleQty(bundleSize);
                    } else {
                        bundleSize = rs.getInt(3);
                        if (bundleSize > 0) {
                            pnl.setBundleQty(bundleSize);
                        } else {
                            bundleSize = rs.getInt(4);
                            if (bundleSize > 0) {
                                pnl.setBundleQty(bundleSize);
                            } else {
                                pnl.setBundleQty(rs.getInt(7));
                            }
                        }
                    }
                }

            }
            pnl.getProduct().setMaxCartQty(rs.getInt(8));
            pnl.getProduct().setPackingGroup(rs.getInt(9));
            pnl.getProduct().setPackingProductType(rs.getInt(10));

            return pnl;
        } catch (Exception e) {

            // Any failure, including a SQL error, goes to the shared handler and the line is
            // returned with whatever fields were set before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Close DB resources
            DbUtils.close(rs, stmt);
        }
        // Reached only after an exception the handler did not rethrow.
        return pnl;
    }

    /**
     * Fills packing sequence, bundle quantity, packing group and packing product type on the given
     * line from plant, customer and product settings for the current business unit's plant and the
     * given distribution point, and returns the same line object.
     */
    @Override
    public PackingNoteLine getProductPlantSettings(Transaction trans, PackingNoteLine pnl, long dipID)
            throws ServerArchipelException {

        boolean isCustomerANG = false;
        boolean isCustomerSHL = false;
        String customerCode = AppServer.getInstance().getDatabaseCode();
        if (customerCode != null) {
            if ("ANG".equalsIgnoreCase(customerCode)) {
                isCustomerANG = true;
            }
            if ("SHL".equalsIgnoreCase(customerCode)) {
                isCustomerSHL = true;
            }
        }

        // Databases coded ANG or SHL (case-insensitive) take the older lookup, which also loads
        // max cart quantity and ignores the customer's bundle flag; a null code falls through to
        // the current lookup.
        if (isCustomerANG || isCustomerSHL) {
            return old_getProductPlantSettings(trans, pnl, dipID);
        } else {
            Connection con = trans.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;

            int bundleSize = 0;

            String sqlStatement = null;
            try {
                // Parameter order must match the placeholders: plant, line size, special size,
                // then plant, product, line size, then plant, product, special size, then plant
                // twice, then product, distribution point, list size, finishing method, and today
                // twice for the active date window.
                sqlStatement = " select coalesce((select plantproductsettings.packingsequence from plantproductsettings "
                               + "where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), "
                               + "product.packingsequence), "
                               +
                               "productlistpercustomer.custombundlesize, "
                               + "(select productsize.PACKINGAMOUNT from productsize where productsize.product_id = product.product_ID and productsize.sizedefinition_id = ?), "
                               + "(select productsize.PACKINGAMOUNT from productsize where productsize.product_id = product.product_ID and productsize.sizedefinition_id = ?), "
                               +
                               "coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1),"
                               +
                               "coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1), "
                               +
                               "product.packingamount, "
                               + "coalesce((select plantproductsettings.packinggroup from plantproductsettings "
                               +
                               "where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packinggroup), "
                               +
                               "coalesce((select plantproductsettings.packingproducttype from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packingproducttype), "
                               + "customer.usesbundles "
                               +
                               "from product, productlistpercustomer, department, distributionpoint, customer "
                               +
                               "where product.product_id = ? and productlistpercustomer.customer_id = department.customer_id "
                               +
                               "and department.department_id = distributionpoint.department_id and distributionpoint.distributionpoint_id = ? "
                               +
                               "and productlistpercustomer.product_id = product.product_id and productlistpercustomer.sizedefinition_id = ? "
                               +
                               "and productlistpercustomer.finishingmethod_id = ? and productlistpercustomer.dateinactive >= ? and productlistpercustomer.dateactive <= ? "
                               +
                               "and customer.customer_id = productlistpercustomer.customer_id";


                stmt = con.prepareStatement(sqlStatement);

                int index = 1;
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //sequence from plantproductsettings
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
                stmt.setLong(index++,
                             getSession().getCurrentBusinessUnit().getPlant().getID()); //packinggroup from plantproductsettings
                stmt.setLong(index++,
                             getSession().getCurrentBusinessUnit().getPlant().getID()); //packingproducttype from plantproductsettings
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, dipID);
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, pnl.getFinishingMethod().getID());
                // The product-list row must be active today: dateactive on or before and
                // dateinactive on or after the current date.
                stmt.setDate(index++, new Date(System.currentTimeMillis()));
                stmt.setDate(index++, new Date(System.currentTimeMillis()));

                rs = stmt.executeQuery();

                // Retried with the special size ID in the customer product-list size slot, the
                // only parameter that differs from the first run.
                if (!rs.next()) {

                    index = 1;
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //sequence from plantproductsettings
                    stmt.setLong(index++, pnl.getSizeDefinition().getID());
                    stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, pnl.getSizeDefinition().getID());
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
                    stmt.setLong(index++,
                                 getSession().getCurrentBusinessUnit().getPlant().getID()); //packinggroup from plantproductsettings
                    stmt.setLong(index++,
                                 getSession().getCurrentBusinessUnit().getPlant().getID()); //packingproducttype from plantproductsettings
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, dipID);
                    stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
                    stmt.setLong(index++, pnl.getFinishingMethod().getID());
                    stmt.setDate(index++, new Date(System.currentTimeMillis()));
                    stmt.setDate(index++, new Date(System.currentTimeMillis()));

                    rs = stmt.executeQuery();


                    // No customer product-list row for either size, so the customer's bundle flag
                    // is read on its own through the distribution point, department and customer
                    // before the product-only fallback.
                    if (!rs.next()) {

                        DbUtils.close(rs, stmt);

                        String customerUsesBundles = null;

                        sqlStatement = "select C.USESBUNDLES\n" +
                                       "               from DISTRIBUTIONPOINT DP\n" +
                                       "               join DEPARTMENT D\n" +
                                       "                 on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
                                       "               join CUSTOMER C\n" +
                                       "                 on D.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                                       "              where DP.DISTRIBUTIONPOINT_ID = ?";

                        stmt = con.prepareStatement(sqlStatement);
                        index = 1;
                        stmt.setLong(index, dipID);
                        rs = stmt.executeQuery();
                        // Index is still 1 here, so this reads the single USESBUNDLES column; if
                        // the distribution point matches no customer the flag stays null and
                        // bundles are treated as in use.
                        if (rs.next()) {
                            customerUsesBundles = rs.getString(index);
                        }

                        DbUtils.close(rs, stmt);

                        sqlStatement = " select coalesce((select plantproductsettings.packingsequence from plantproductsettings "
                                       + "where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), "
                                       + "product.packingsequence), "
                                       + "productsize.PACKINGAMOUNT, "
                                       +
                                       "coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1), "
                                       +
                                       "product.packingamount, "
                                       + "coalesce((select plantproductsettings.packinggroup from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packinggroup), "
                                       +
                                       "coalesce((select plantproductsettings.packingproducttype from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packingproducttype) "
                                       +
                                       "from product, productsize "
                                       +
                                       "where product.product_id = ? and productsize.product_id = product.product_ID and productsize.sizedefinition_id = ? ";

                        stmt = con.prepareStatement(sqlStatement);

                        index = 1;
                        stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //sequence from plantproductsettings
                        stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                        stmt.setLong(index++, pnl.getProduct().getID());
                        stmt.setLong(index++, pnl.getSizeDefinition().getID());
                        stmt.setLong(index++,
                                     getSession().getCurrentBusinessUnit().getPlant().getID()); //packinggroup from plantproductsettings
                        stmt.setLong(index++,
                                     getSession().getCurrentBusinessUnit().getPlant().getID()); //packingproducttype from plantproductsettings
                        stmt.setLong(index++, pnl.getProduct().getID());
                        stmt.setLong(index++, pnl.getSizeDefinition().getID());

                        rs = stmt.executeQuery();

                        if (rs.next()) {
                            pnl.setPackingSequence(rs.getInt(1));


                            // A customer flagged "N" never packs in bundles, so the bundle
                            // quantity is forced to 1 whatever the plant or product settings say.
                            if ("N".equals(customerUsesBundles)) {
                                pnl.setBundleQty(1);
                            } else {
                                bundleSize = rs.getInt(3);
                                if (bundleSize >= 0) {
                                    pnl.setBundleQty(bundleSize);
                                } else {
                                    bundleSize = rs.getInt(2);
                                    if (bundleSize > 0) {
                                        pnl.setBundleQty(bundleSize);
                                    } else {
                                        pnl.setBundleQty(rs.getInt(4));
                                    }
                                }
                            }

                            pnl.getProduct().setPackingGroup(rs.getInt(5));
                            pnl.getProduct().setPackingProductType(rs.getInt(6));

                            return pnl;
                        } else {
                            return pnl;
                        }
                    }
                }

                pnl.setPackingSequence(rs.getInt(1));

                // Column 10 is customer.usesbundles, which is added only to this query and not to
                // the older one.
                String customerUsesBundles = rs.getString(10);
                // Only the exact uppercase "N" turns bundles off; null or any other value keeps
                // the size-based lookup.
                if ("N".equals(customerUsesBundles)) {
                    pnl.setBundleQty(1);
                } else {
                    // Same fallback order as the older lookup, except that the two product-size
                    // amounts must be greater than 1 to be used; an amount of 1 falls through to
                    // the product packing amount.
                    bundleSize = rs.getInt(2);
                    if (bundleSize > 0) {
                        pnl.setBundleQty(bundleSize);
                    } else {
                        bundleSize = rs.getInt(5);
                        if (bundleSize >= 0) {
                            pnl.setBundleQty(bundleSize);
                        } else {
                            bundleSize = rs.getInt(6);
                            if (bundleSize >= 0) {
                                pnl.setBundleQty(bundleSize);
                            } else {

                                bundleSize = rs.getInt(3);
                                // A product-size amount of 0 or 1 is skipped here, while the older
                                // lookup accepts 1.
                                if (bundleSize > 1) {
                                    pnl.setBundleQty(bundleSize);
                                } else {

                                    bundleSize = rs.getInt(4);
                                    if (bundleSize > 1) {
                                        pnl.setBundleQty(bundleSize);
                                    } else {

                                        pnl.setBundleQty(rs.getInt(7));
                                    }
                                }
                            }
                        }

                    }
                }

                // This path never sets max cart quantity; only the older lookup loads it.
                pnl.getProduct().setPackingGroup(rs.getInt(8));
                pnl.getProduct().setPackingProductType(rs.getInt(9));

                return pnl;
            } catch (Exception e) {

                ExceptionHandlerServer.handle(e);
            } finally {
                // Close DB resources
                DbUtils.close(rs, stmt);
            }
            return pnl;
        }
    }

}
