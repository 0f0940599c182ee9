/*
 * Keeps the OLDITEMTONEWITEM lines and runs the batch conversion that moves references from an old
 * product, size and finishing method to new ones across many tables. getCollection and loadInfo
 * read lines joined with codes, current-language descriptions and product flags, and create and
 * store both bind through createOrStore. convertOldProductToNewProduct takes every status 1 line.
 * For each line it walks the tables listed in CONVERTPRODUCTTABLELIST, checking for collisions and
 * running a per-table update, then copies customers and activities and sets the line to status 3.
 * Each line is committed separately, and progress goes to a log file.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.OldItemToNewItem;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * The CREATE, STORE, LOAD and REMOVE statement texts are inherited fields that the constructor
 * assigns, and the create, store and loadInfo overrides bind their placeholders.
 */
@Repository
public final class PDOldItemToNewItem extends PersistenceDelegate<OldItemToNewItem> implements IPDOldItemToNewItem
{

	/**
	 * Table type codes as read from the tabletype column of CONVERTPRODUCTTABLELIST. Types 1 and 3
	 * rewrite product, size and finishing method (8 bindings), types 2 and 4 rewrite product and
	 * size (6), and types 5 and 6 rewrite only the product (4). The LINK variants use
	 * product_link_id and sizedefinition_link_id in place of product_id and sizedefinition_id.
	 */
	private static final int TYPE_PRODUCT_SIZE_FINISHINGMETHOD = 1;
	private static final int TYPE_PRODUCT_SIZE = 2;
	private static final int TYPE_PRODUCTLINK_SIZELINK_FINISHINGMETHOD = 3;
	private static final int TYPE_PRODUCTLINK_SIZELINK = 4;
	private static final int TYPE_PRODUCT = 5;
	private static final int TYPE_PRODUCTLINK = 6;

	/**
	 * Used only to fetch the star size definition id, which decides whether STANDARDINVENTORY rows
	 * are converted for a line.
	 */
	private IPDSizeDefinition pdSizeDefinition;

	public PDOldItemToNewItem()
	{
		// Twelve placeholders in column order, all bound by createOrStore; the id comes from
		// getTableNextID and the timestamp from the server clock.
		CREATE = "insert into OLDITEMTONEWITEM (olditemtonewitem_id, oldproduct_id, oldsizedefinition_id, oldfinishingmethod_id, newproduct_id, newsizedefinition_id " +
		         "	, newfinishingmethod_id, conversiondate, status, markedasinactive, systemuser_id, timestamp)" +
		         " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		// The key appears twice: placeholder 1 rewrites it with the object's own id and
		// placeholder 13 selects the row, so a store never changes the key; 13 placeholders in
		// all.
		STORE = "update OLDITEMTONEWITEM " +
		        "set olditemtonewitem_id = ?, oldproduct_id = ?, oldsizedefinition_id = ?, oldfinishingmethod_id = ?, newproduct_id = ?,  " +
		        "	newsizedefinition_id = ?, newfinishingmethod_id = ?, conversiondate = ?, status = ?, markedasinactive = ?, systemuser_id = ?, timestamp = ?  " +
		        " where olditemtonewitem_id = ?";

		// Placeholders 1 to 6 sit inside the description sub-selects and take the current language
		// id, and placeholder 7 is the line id. The old product and old size are inner-joined, so
		// a line whose old product or size row is gone returns no row. The old finishing method
		// and the whole new side are outer-joined and may come back null. loadInfo reads columns
		// by position, so any reordering here must be mirrored there.
		LOAD = "select a.olditemtonewitem_id, a.oldproduct_id, b.code, " + getCFsDescriptionSubSelect("A.OLDPRODUCT_ID", "PRODUCT") + ", b.model, b.active, " +
		       "a.oldsizedefinition_id, c.code, " + getCFsDescriptionSubSelect("A.OLDSIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
		       "a.oldfinishingmethod_id, d.code, " + getCFsDescriptionSubSelect("A.OLDFINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", " +
		       "a.newproduct_id, e.code, " + getCFsDescriptionSubSelect("A.NEWPRODUCT_ID", "PRODUCT") + ", e.model, e.active, " +
		       "a.newsizedefinition_id, f.code, " + getCFsDescriptionSubSelect("A.NEWSIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
		       "a.newfinishingmethod_id, g.code, " + getCFsDescriptionSubSelect("A.NEWFINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", " +
		       "b.sizetype_id, e.sizetype_id, CONVERSIONDATE, STATUS, a.SYSTEMUSER_ID, a.TIMESTAMP, b.typeofmerchandise, e.typeofmerchandise, a.markedasinactive " +
		       "from olditemtonewitem a left outer join finishingmethod d on a.oldfinishingmethod_id = d.finishingmethod_id " +
		       "left outer join product e on a.newproduct_id = e.product_id " +
		       "left outer join sizedefinition f on a.newsizedefinition_id = f.sizedefinition_id " +
		       "left outer join finishingmethod g on a.newfinishingmethod_id = g.finishingmethod_id, " +
		       " product b, sizedefinition c " +
		       " where a.oldproduct_id = b.product_id and " +
		       "       a.oldsizedefinition_id = c.sizedefinition_id and " +
		       "       a.olditemtonewitem_id = ? ";

		// Deletes a single line by its id.
		REMOVE = "delete from OLDITEMTONEWITEM where olditemtonewitem_id = ?";
	}

	/**
	 * Retrieves all Old Item to New Item lines that meet the selection criteria
	 */
	public ArrayList<OldItemToNewItem> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		// Uses the same joins as LOAD without the id filter and appends the criteria from
		// getSQLWhere with 'and'. It orders by the old product code and builds one
		// OldItemToNewItem per row, whose related objects carry only code, a description in the
		// session language and product flags. The description sub-selects come first in the text,
		// so the language id takes positions 1 to 6 and criteria bindings start at 7. An
		// SQLException goes to ExceptionHandlerServer.handle, and the returned list stays null if
		// the failure came before it was created.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<OldItemToNewItem> al = null;
		// Read once and attached to every DescriptionObject built below, so all descriptions are
		// labelled with the session language in force when the call starts.
		Language crtLanguage = getSession().getCurrentLanguage();
		try
		{
			String sqlStatement =
			"select a.olditemtonewitem_id, a.conversiondate, a.status, a.systemuser_id, a.timestamp, a.oldproduct_id, b.model, b.code, " +
			getCFsDescriptionSubSelect("A.OLDPRODUCT_ID", "PRODUCT") + ", " +
			"a.oldsizedefinition_id, c.code, " + getCFsDescriptionSubSelect("A.OLDSIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
			"a.oldfinishingmethod_id, d.code, " + getCFsDescriptionSubSelect("A.OLDFINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", " +
			"a.newproduct_id, e.model, e.code, " + getCFsDescriptionSubSelect("A.NEWPRODUCT_ID", "PRODUCT") + ", " +
			"a.newsizedefinition_id, f.code, " + getCFsDescriptionSubSelect("A.NEWSIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
			"a.newfinishingmethod_id, g.code, " + getCFsDescriptionSubSelect("A.NEWFINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", " +
			"b.active, b.typeofmerchandise, e.active, e.typeofmerchandise, a.markedasinactive " +
			  "from olditemtonewitem a left outer join finishingmethod d on a.oldfinishingmethod_id = d.finishingmethod_id " +
			  "left outer join product e on a.newproduct_id = e.product_id " +
			  "left outer join sizedefinition f on a.newsizedefinition_id = f.sizedefinition_id " +
			  "left outer join finishingmethod g on a.newfinishingmethod_id = g.finishingmethod_id, " +
			  " product b, sizedefinition c " +
			  " where a.oldproduct_id = b.product_id  and a.oldsizedefinition_id = c.sizedefinition_id  ";
			// A null result means no criteria: no 'and' is appended and doBindVariables is
			// skipped, leaving only the six language bindings.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
			{
				sqlStatement = sqlStatement.concat(" and " + sqlWhere);
			}
			sqlStatement = sqlStatement.concat("order by b.code ");
			stmt = con.prepareStatement(sqlStatement);

			// The same language id is bound six times, once for each description sub-select placed
			// before the where clause.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			stmt.setLong(4, getSession().getCurrentLanguage().getID());
			stmt.setLong(5, getSession().getCurrentLanguage().getID());
			stmt.setLong(6, getSession().getCurrentLanguage().getID());

			if (sqlWhere != null)
			{
				doBindVariables(7, stmt, sc);
			}

			rs = stmt.executeQuery();
			// getFetchSize only sets the starting capacity of the list; rows are appended as they
			// are read, so a small fetch size does not cap the result.
			al = new ArrayList<OldItemToNewItem>(rs.getFetchSize());
			while (rs.next())
			{
				// Columns are read by position: 1 to 5 hold the line fields, 6 to 9 the old
				// product, 10 to 12 the old size, and 13 to 15 the old finishing method. Then 16
				// to 19 hold the new product, 20 to 22 the new size, 23 to 25 the new finishing
				// method, and 26 to 30 the product flags and the inactive marker.
				long id = rs.getLong(1);
				OldItemToNewItem olditemtonewitem = new OldItemToNewItem(id);
				olditemtonewitem.setConversionDate(rs.getTimestamp(2));
				olditemtonewitem.setStatus(rs.getInt(3));
				olditemtonewitem.setSystemUserID(rs.getLong(4));
				olditemtonewitem.setTimestamp(rs.getTimestamp(5));

				// Old Product
				Product oldProduct = new Product(rs.getLong(6));
				// Flags are stored as 'Y' or 'N' text; only 'Y' maps to true.
				oldProduct.setModel(rs.getString(7).equals("Y"));
				oldProduct.setCode(rs.getString(8));
				oldProduct.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(9)));
				olditemtonewitem.setOldProduct(oldProduct);

				// Old Size Definition
				SizeDefinition oldSizeDefinition = new SizeDefinition(rs.getLong(10));
				oldSizeDefinition.setCode(rs.getString(11));
				oldSizeDefinition.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(12)));
				olditemtonewitem.setOldSizeDefinition(oldSizeDefinition);

				// Old Finishing Method
				FinishingMethod oldFinishingMethod = new FinishingMethod(rs.getLong(13));
				oldFinishingMethod.setCode(rs.getString(14));
				oldFinishingMethod.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(15)));
				olditemtonewitem.setOldFinishingMethod(oldFinishingMethod);

				// New Product
				id = rs.getLong(16);
				if (rs.wasNull())
				{
					olditemtonewitem.setNewProduct(null);
					rs.getString(17);
					rs.getString(18);
					rs.getString(19);
				}
				else
				{
					Product newProduct = new Product(id);
					newProduct.setModel(rs.getString(17).equals("Y"));
					newProduct.setCode(rs.getString(18));
					newProduct.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(19)));
					olditemtonewitem.setNewProduct(newProduct);
				}

				// New Size Definition
				id = rs.getLong(20);
				if (rs.wasNull())
				{
					olditemtonewitem.setNewSizeDefinition(null);
					rs.getString(21);
					rs.getString(22);
				}
				else
				{
					SizeDefinition newSizeDefinition = new SizeDefinition(id);
					newSizeDefinition.setCode(rs.getString(21));
					newSizeDefinition.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(22)));
					olditemtonewitem.setNewSizeDefinition(newSizeDefinition);
				}

				// New Finishing Method
				id = rs.getLong(23);
				if (rs.wasNull())
				{
					olditemtonewitem.setNewFinishingMethod(null);
					rs.getString(24);
					rs.getString(25);
				}
				else
				{
					FinishingMethod newFinishingMethod = new FinishingMethod(id);
					newFinishingMethod.setCode(rs.getString(24));
					newFinishingMethod.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(25)));
					olditemtonewitem.setNewFinishingMethod(newFinishingMethod);
				}

				// The product flags come after all new-side columns in the select list, so they
				// are set on objects already built. The new product's flags are skipped when it is
				// null because there is no object to hold them.
				oldProduct.setActive(rs.getString(26).equals("Y"));
				oldProduct.setTypeOfMerchandise(rs.getInt(27));

				if ( olditemtonewitem.getNewProduct() != null )
				{
					olditemtonewitem.getNewProduct().setActive(rs.getString(28).equals("Y"));
					olditemtonewitem.getNewProduct().setTypeOfMerchandise(rs.getInt(29));
				}

				// Carries the request to deactivate the old product once the line is converted.
				olditemtonewitem.setMarkedAsInactive(rs.getString(30).equals("Y"));

				al.add(olditemtonewitem);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closes the result set and statement on success or failure; the connection belongs to
			// the transaction and stays open.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Fills an existing OldItemToNewItem from the LOAD statement the caller prepared. It binds the
	 * language id to 1 to 6 and the line id to 7, and throws an SQLException carrying
	 * NO_DATA_FOUND when no row matches. A first pass creates the six related objects from their
	 * id columns, leaving each null where wasNull reports SQL NULL. A second pass adds codes, one
	 * current-language description each, product flags and size type ids. The old product and old
	 * size are inner-joined in LOAD, so they are filled without a null check; the new side and the
	 * old finishing method are filled only when present.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, OldItemToNewItem po) throws Exception
	{

		OldItemToNewItem olditemtonewitem = po;
		ResultSet rs = null;

		try
		{

			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			stmt.setLong(4, getSession().getCurrentLanguage().getID());
			stmt.setLong(5, getSession().getCurrentLanguage().getID());
			stmt.setLong(6, getSession().getCurrentLanguage().getID());
			// Placeholder 7 is the olditemtonewitem_id filter at the end of LOAD.
			stmt.setLong(7, olditemtonewitem.getID());

			rs = stmt.executeQuery();

			if (!rs.next())
			{
				// Empty message and SQL state; the error code is NO_DATA_FOUND, the same code
				// createOrStore uses when an update finds no row.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			// All six ids are read before any code or description, so every related object exists
			// before the second pass fills it.
			long oldProductId = rs.getLong(2);
			if ( rs.wasNull() )
			{
				olditemtonewitem.setOldProduct(null);
			}
			else
			{
				olditemtonewitem.setOldProduct(new Product(oldProductId));
			}

			long oldSizeDefinitionId = rs.getLong(7);
			if ( rs.wasNull() )
			{
				olditemtonewitem.setOldSizeDefinition(null);
			}
			else
			{
				olditemtonewitem.setOldSizeDefinition(new SizeDefinition(oldSizeDefinitionId));
			}

			// Column 10 is the old finishing method id; it is outer-joined, so null is possible
			// and is kept as a null reference.
			long oldFinishingMethodId = rs.getLong(10);
			if ( rs.wasNull() )
			{
				olditemtonewitem.setOldFinishingMethod(null);
			}
			else
			{
				olditemtonewitem.setOldFinishingMethod(new FinishingMethod(oldFinishingMethodId));
			}

			long newProductId = rs.getLong(13);
			if ( rs.wasNull() )
			{
				olditemtonewitem.setNewProduct(null);
			}
			else
			{
				olditemtonewitem.setNewProduct(new Product(newProductId));
			}

			long newSizeDefinitionId = rs.getLong(18);
			if ( rs.wasNull() )
			{
				olditemtonewitem.setNewSizeDefinition(null);
			}
			else
			{
				olditemtonewitem.setNewSizeDefinition(new SizeDefinition(newSizeDefinitionId));
			}

			long newFinishingMethodId = rs.getLong(21);
			if ( rs.wasNull() )
			{
				olditemtonewitem.setNewFinishingMethod(null);
			}
			else
			{
				olditemtonewitem.setNewFinishingMethod(new FinishingMethod(newFinishingMethodId));
			}

			// Columns 26 to 29 are the line's own conversion date, status, user and timestamp,
			// which follow the two size type ids.
			olditemtonewitem.setConversionDate(rs.getTimestamp(26));

			olditemtonewitem.setStatus(rs.getInt(27));

			olditemtonewitem.setSystemUserID(rs.getLong(28));

			olditemtonewitem.setTimestamp(rs.getTimestamp(29));

			// Column 32 is the last in LOAD; only 'Y' marks the old product for deactivation.
			olditemtonewitem.setMarkedAsInactive(rs.getString(32).equals("Y"));

			Product oldProduct = olditemtonewitem.getOldProduct();
			oldProduct.setCode(rs.getString(3));

			// Replaces any existing descriptions with a one-element list holding the text in the
			// session language; the same pattern repeats for each related object below.
			ArrayList oldProductDesc = new ArrayList(1);
			DescriptionObject dobOP = new DescriptionObject();
			dobOP.setLanguage(getSession().getCurrentLanguage());
			dobOP.setDescription(rs.getString(4));
			oldProductDesc.add(dobOP);
			oldProduct.setAllDescriptions(oldProductDesc);

			oldProduct.setModel(rs.getString(5).equals("Y"));

			oldProduct.setActive(rs.getString(6).equals("Y"));

			oldProduct.setTypeOfMerchandise(rs.getInt(30));

			SizeDefinition oldSize = olditemtonewitem.getOldSizeDefinition();
			oldSize.setCode(rs.getString(8));

			ArrayList oldSizeDesc = new ArrayList(1);
			DescriptionObject dobOS = new DescriptionObject();
			dobOS.setLanguage(getSession().getCurrentLanguage());
			dobOS.setDescription(rs.getString(9));
			oldSizeDesc.add(dobOS);
			oldSize.setAllDescriptions(oldSizeDesc);

			// Guarded because the old finishing method may be null after the first pass.
			if ( olditemtonewitem.getOldFinishingMethod() != null )
			{
				FinishingMethod oldFinMeth = olditemtonewitem.getOldFinishingMethod();
				oldFinMeth.setCode(rs.getString(11));

				ArrayList oldFinMethDesc = new ArrayList(1);
				DescriptionObject dobOF = new DescriptionObject();
				dobOF.setLanguage(getSession().getCurrentLanguage());
				dobOF.setDescription(rs.getString(12));
				oldFinMethDesc.add(dobOF);
				oldFinMeth.setAllDescriptions(oldFinMethDesc);
			}

			// A fresh SizeType holding only the id from column 24, the old product's sizetype_id;
			// SQL NULL reads as 0.
			oldProduct.setSizeType(new SizeType());
			SizeType oldSizeType = oldProduct.getSizeType();
			oldSizeType.setID(rs.getLong(24));

			// The new product, size and finishing method are each filled only if the first pass
			// created them.
			Product newProduct = olditemtonewitem.getNewProduct();
			if ( newProduct != null )
			{
				newProduct.setCode(rs.getString(14));

				ArrayList newProductDesc = new ArrayList(1);
				DescriptionObject dobNP = new DescriptionObject();
				dobNP.setLanguage(getSession().getCurrentLanguage());
				dobNP.setDescription(rs.getString(15));
				newProductDesc.add(dobNP);
				newProduct.setAllDescriptions(newProductDesc);

				newProduct.setModel(rs.getString(16).equals("Y"));

				newProduct.setActive(rs.getString(17).equals("Y"));

				newProduct.setTypeOfMerchandise(rs.getInt(31));
			}

			SizeDefinition newSize = olditemtonewitem.getNewSizeDefinition();
			if ( newSize != null )
			{
				newSize.setCode(rs.getString(19));

				ArrayList newSizeDesc = new ArrayList(1);
				DescriptionObject dobNS = new DescriptionObject();
				dobNS.setLanguage(getSession().getCurrentLanguage());
				dobNS.setDescription(rs.getString(20));
				newSizeDesc.add(dobNS);
				newSize.setAllDescriptions(newSizeDesc);
			}

			FinishingMethod newFinMeth = olditemtonewitem.getNewFinishingMethod();
			if ( newFinMeth != null )
			{
				newFinMeth.setCode(rs.getString(22));

				ArrayList newFinMethDesc = new ArrayList(1);
				DescriptionObject dobNF = new DescriptionObject();
				dobNF.setLanguage(getSession().getCurrentLanguage());
				dobNF.setDescription(rs.getString(23));
				newFinMethDesc.add(dobNF);
				newFinMeth.setAllDescriptions(newFinMethDesc);
			}

			// Column 25, the new product's sizetype_id, is read only when a new product exists.
			if ( newProduct != null )
			{
				newProduct.setSizeType(new SizeType());
				SizeType newSizeType = newProduct.getSizeType();
				newSizeType.setID(rs.getLong(25));
			}

		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds either CREATE or STORE. On create it draws the next OLDITEMTONEWITEM id, puts it at
	 * placeholder 1 and on the object, and returns it. On store it uses the object's id at 1 and
	 * at 13 and returns 0. Absent references are bound as NUMERIC nulls, the inactive marker as
	 * 'Y' or 'N', and the caller's user id with the current time. Example: a store whose id
	 * matches no row updates 0 rows and raises NO_DATA_FOUND, whereas a create has no such check.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po,
							long sysUserID, boolean createOperation)
	throws Exception
	{
		long id = 0;
		OldItemToNewItem olditemtonewitem = (OldItemToNewItem) po;

		if (createOperation)
		{
			id = getTableNextID(conn, "OLDITEMTONEWITEM");
			stmt.setLong(1, id);
			// The id is placed on the object before executeUpdate, so it already holds the drawn
			// id even if the insert then fails.
			po.setID(id);
		}
		else
		{
			stmt.setLong(1, olditemtonewitem.getID());
		}

		// Each of the six references maps to one placeholder, from 2 to 7, in CREATE/STORE column
		// order; null becomes SQL NULL rather than 0.
		if ((olditemtonewitem.getOldProduct() == null))
		{
			stmt.setNull(2, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(2, olditemtonewitem.getOldProduct().getID());
		}

		if ((olditemtonewitem.getOldSizeDefinition() == null))
		{
			stmt.setNull(3, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(3, olditemtonewitem.getOldSizeDefinition().getID());
		}

		if ((olditemtonewitem.getOldFinishingMethod() == null))
		{
			stmt.setNull(4, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(4, olditemtonewitem.getOldFinishingMethod().getID());
		}

		if ((olditemtonewitem.getNewProduct() == null))
		{
			stmt.setNull(5, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(5, olditemtonewitem.getNewProduct().getID());
		}

		if ((olditemtonewitem.getNewSizeDefinition() == null))
		{
			stmt.setNull(6, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(6, olditemtonewitem.getNewSizeDefinition().getID());
		}

		if ((olditemtonewitem.getNewFinishingMethod() == null))
		{
			stmt.setNull(7, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(7, olditemtonewitem.getNewFinishingMethod().getID());
		}

		stmt.setTimestamp(8, olditemtonewitem.getConversionDate());

		stmt.setInt(9, olditemtonewitem.getStatus());

		// Stored as 'Y' or 'N', matching the flag test in the readers.
		stmt.setString(10, olditemtonewitem.isMarkedAsInactive() ? "Y" : "N");

		stmt.setLong(11, sysUserID);
		// The audit timestamp is always the server time at binding, not the object's own timestamp
		// field.
		stmt.setTimestamp(12, new Timestamp(System.currentTimeMillis()));

		if (!createOperation)
		{
			// Only STORE has the thirteenth placeholder, the where-clause key; CREATE would reject
			// an extra binding index.
			stmt.setLong(13, po.getID());
		}

		int rows = stmt.executeUpdate();

		// Zero rows on an update means the line no longer exists; for an insert the count is not
		// checked.
		if ((!createOperation) && (rows == 0))
		{
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		return id;
	}

	/**
	 * Insert path; returns the id drawn in createOrStore.
	 */
	@Override
	public long create(	Connection conn,
						PreparedStatement stmt,
						OldItemToNewItem po,
						long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	/**
	 * Update path; the returned 0 is dropped, and a missing row surfaces as an SQLException with
	 * NO_DATA_FOUND.
	 */
	@Override
	public void store(	Connection conn,
						PreparedStatement stmt,
						OldItemToNewItem po,
						long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, po, sysUserID, false);
	}


	/**
	 * Converts all status 1 lines, and the order of steps matters. Auxiliary status flags are
	 * refreshed and committed first, and missing business unit activities are inserted once for
	 * all lines. Then each line is converted table by table and committed on its own, so earlier
	 * lines stay converted if a later one fails. A table error other than
	 * UniqueConstrainedException rolls the line back, skips its remaining tables and leaves it at
	 * status 1. Otherwise the old product may be deactivated, customers and activities are copied,
	 * and the line gets status 3.
	 */
	@Override
	public void convertOldProductToNewProduct(CallbackObject pl, Transaction trans) throws ServerArchipelException
	{
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

		Connection conn = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtTable = null;

		PreparedStatement stmtUpdProduct = null;

		PreparedStatement stmtUpd = null;
		PreparedStatement stmtInsertPG = null;
		PreparedStatement stmtInsertBUA = null;
		PreparedStatement stmtInsertCA = null;

		ResultSet rs = null;
		ResultSet rsTable = null;

		int rows = 0;
		String tableName = null;

		// Writer that will log products processing
		FileWriter logProcessing = null;

		// Identifier of the star size definition
		long sizeStarID = pdSizeDefinition.getSizeStarID(trans);

		// Each element is a three-item list: the upper-cased table name, the Integer table type,
		// and a Long running total of rows updated across all lines.
		ArrayList tableList = new ArrayList();

		// This will hold the identifier for the current OldItemToNewItem line
		long id = -1;

		// This will hold the system user id for the current trans
		long systemUserID = trans.getSysUserID();

		boolean markedAsInactive = false;

		try
		{
			// Progress reporting starts here, and endProcess in the finally block ends it on every
			// path, including cancellation.
			proxyPL.startProcess();

			final String PROCESSING_FILE_NAME = "ConvertProducts";

			// Log file for the processing messages
			logProcessing = new FileWriter(createLogFile(PROCESSING_FILE_NAME));

			// Connect log writer to proxy
			proxyPL.setFileWriter(logProcessing);

			conn = trans.getConnection();

			// Find unprocessed items
			stmt = conn.prepareStatement("select count(*) from olditemtonewitem x where status = 1");
			rs = stmt.executeQuery();
			rs.next();

			rows = rs.getInt(1);

			if ( rows > 0 )
			{
				// Fill the auxiliary status for various tables
				fillAuxiliaryStatus(trans, proxyPL);

				// Commits the refreshed auxiliary flags so they stay in place even when a later
				// line is rolled back.
				trans.commit();

				proxyPL.setMessage("Conversion started...");

				// Bound per line with user, time and old product id, and run only for lines whose
				// markedasinactive is 'Y'.
				stmtUpdProduct = conn.prepareStatement("update product set active = 'N', systemuser_id = ?, timestamp = ? " +
				                               "where product_id = ?");

				// Status 3 and the conversion date are written only after all of a line's tables
				// convert without a rollback.
				stmtUpd = conn.prepareStatement("update OLDITEMTONEWITEM set status = 3, conversiondate = ?, systemuser_id = ?, timestamp = ? "
				                               + "where olditemtonewitem_id = ?");

				// Copies each customer's productgrouppercustomer row from the old product's group
				// to the new product's group, keeping invoicegroupingcode and taking active from
				// the new group. This happens only when the two groups differ and the customer is
				// not yet in the new group; distinct collapses repeated joins. Bindings are user,
				// time and old product id.
				stmtInsertPG = conn.prepareStatement("insert into productgrouppercustomer " +
				                                        "   (productgroup_id, customer_id, invoicegroupingcode, active, systemuser_id, timestamp) " +
				                                        "select distinct d.productgroup_id, pgcs.customer_id, pgcs.invoicegroupingcode, pgd.active, ?, ? " +
				                                        "	from olditemtonewitem a, product s, product d, productgrouppercustomer pgcs, productgroup pgd " +
				                                        "	where a.oldproduct_id = ? and " +
				                                        "			a.oldproduct_id = s.product_id and " +
				                                        "			a.newproduct_id = d.product_id and " +
				                                        "			s.productgroup_id = pgcs.productgroup_id and " +
				                                        "			d.productgroup_id = pgd.productgroup_id and " +
				                                        "			s.productgroup_id != d.productgroup_id and " +
				                                        "			not exists (select pgcd.customer_id from productgrouppercustomer pgcd  " +
				                                        "						where pgcd.productgroup_id = d.productgroup_id and  " +
				                                        "								pgcd.customer_id = pgcs.customer_id)");

				// Not limited to one product. For every line whose old and new groups carry
				// different activities, it adds the new activity to each process or invoice
				// business unit that has the old activity for a customer, skipping pairs already
				// present. Union removes duplicates when one unit fills both roles. The four
				// bindings are user and time for each half.
				stmtInsertBUA = conn.prepareStatement("insert into businessunitactivities(businessunit_id, activity_id, invoicedbybusinessunit_id, systemuser_id, timestamp) " +
				                                        "select distinct cas.processbusinessunit_id, pgd.activity_id, buas.invoicedbybusinessunit_id, ?, ? " +
				                                        "	from olditemtonewitem a, product s, product d, productgroup pgs, productgroup pgd,  " +
				                                        "			businessunitactivities buas, customeractivities cas " +
				                                        "	where a.oldproduct_id = s.product_id and " +
				                                        "			a.newproduct_id = d.product_id and " +
				                                        "			s.productgroup_id = pgs.productgroup_id and " +
				                                        "			d.productgroup_id = pgd.productgroup_id and " +
				                                        "			pgs.activity_id = cas.activity_id and " +
				                                        "			pgs.activity_id = buas.activity_id and " +
				                                        "			buas.businessunit_id = cas.processbusinessunit_id and " +
				                                        "			pgs.activity_id != pgd.activity_id and " +
				                                        "			not exists (select buad.businessunit_id from businessunitactivities buad " +
				                                        "						where buad.activity_id = pgd.activity_id and  " +
				                                        "								buad.businessunit_id = cas.processbusinessunit_id) " +
				                                        " union " +
				                                        "select distinct cas.invoicebusinessunit_id, pgd.activity_id, buas.invoicedbybusinessunit_id, ?, ? " +
				                                        "	from olditemtonewitem a, product s, product d, productgroup pgs, productgroup pgd,  " +
				                                        "			businessunitactivities buas, customeractivities cas " +
				                                        "	where a.oldproduct_id = s.product_id and " +
				                                        "			a.newproduct_id = d.product_id and " +
				                                        "			s.productgroup_id = pgs.productgroup_id and " +
				                                        "			d.productgroup_id = pgd.productgroup_id and " +
				                                        "			pgs.activity_id = cas.activity_id and " +
				                                        "			pgs.activity_id = buas.activity_id and " +
				                                        "			buas.businessunit_id = cas.invoicebusinessunit_id and " +
				                                        "			pgs.activity_id != pgd.activity_id and " +
				                                        "			not exists (select buad.businessunit_id from businessunitactivities buad " +
				                                        "						where buad.activity_id = pgd.activity_id and " +
				                                        "								buad.businessunit_id = cas.invoicebusinessunit_id)");

				// For each customer activity on the old group's activity, adds the new group's
				// activity with the same process and invoice business units and
				// finalinvoicecreated set to 'N', unless the customer already has it. Bindings are
				// user, time and old product id.
				stmtInsertCA = conn.prepareStatement("insert into customeractivities (customer_id, activity_id, processbusinessunit_id, invoicebusinessunit_id, " +
				                                        "								finalinvoicecreated, systemuser_id, timestamp) " +
				                                        "select distinct cas.customer_id, pgd.activity_id, cas.processbusinessunit_id, cas.invoicebusinessunit_id, 'N', ?, ? " +
				                                        "	from olditemtonewitem a, product s, product d, productgroup pgs, productgroup pgd, customeractivities cas " +
				                                        "	where a.oldproduct_id = ? and " +
				                                        "			a.oldproduct_id = s.product_id and " +
				                                        "			a.newproduct_id = d.product_id and " +
				                                        "			s.productgroup_id = pgs.productgroup_id and " +
				                                        "			d.productgroup_id = pgd.productgroup_id and " +
				                                        "			pgs.activity_id = cas.activity_id and " +
				                                        "			pgs.activity_id != pgd.activity_id and " +
				                                        "			not exists (select cad.customer_id from customeractivities cad " +
				                                        "						where cad.activity_id = pgd.activity_id and  " +
				                                        "								cad.customer_id = cas.customer_id)");

				// Load the table names list from a config table
				stmtTable = conn.prepareStatement("select tablename, tabletype from convertproducttablelist order by tablename");
				rsTable = stmtTable.executeQuery();
				while (rsTable.next())
				{
					ArrayList elem = new ArrayList(3);
					// Upper-cased so that the fixed upper-case names tested in the helpers match
					// whatever case the configuration table holds.
					elem.add((rsTable.getString(1)).toUpperCase());
					elem.add(Integer.valueOf(rsTable.getInt(2)));
					elem.add(Long.valueOf(0));
					tableList.add(elem);
				}

				// With an empty list every line would be marked converted without any table being
				// touched, so the run stops; the generic handler rolls back and logs the message.
				if (tableList.size() < 1)
				{
					throw new ServerArchipelException("Table CONVERTPRODUCTTABLELIST is empty!");
				}

				// The bar has one unit per pending line and advances once per processed line.
				proxyPL.setNoOfUnitsBar(rows);

				proxyPL.setMessage("Create missing BUSINESSACTIVITIES lines...");

				// The business unit activity insert has two pairs of audit bindings, one for each
				// half of its union.
				stmtInsertBUA.setLong(1, systemUserID);
				stmtInsertBUA.setTimestamp(2, new Timestamp(System.currentTimeMillis()));

				stmtInsertBUA.setLong(3, systemUserID);
				stmtInsertBUA.setTimestamp(4, new Timestamp(System.currentTimeMillis()));

				// Runs once, before the line loop, because its query covers all lines rather than
				// one old product.
				stmtInsertBUA.executeUpdate();

				// Frees the count query so stmt and rs can be reused for the line query.
				DbUtils.close(rs, stmt);
				// Inner joins to all six reference tables, so a status 1 line whose new product,
				// size or finishing method is missing is not returned here and is not converted.
				stmt = conn.prepareStatement("select x.oldproduct_id, x.oldsizedefinition_id, x.oldfinishingmethod_id, " +
				                               "				x.newproduct_id, x.newsizedefinition_id, x.newfinishingmethod_id, " +
				                               "				op.code, os.code, ofm.code, np.code, ns.code, nfm.code,        x.olditemtonewitem_id, markedasinactive " +
				                               "from olditemtonewitem x, product op, product np,  " +
				                               "			sizedefinition os, sizedefinition ns, finishingmethod ofm, finishingmethod nfm " +
				                               "where status = 1 and " +
				                               "			x.oldproduct_id = op.product_id and x.newproduct_id = np.product_id and " +
				                               "			x.oldsizedefinition_id = os.sizedefinition_id and x.newsizedefinition_id = ns.sizedefinition_id and " +
				                               "			x.oldfinishingmethod_id = ofm.finishingmethod_id and x.newfinishingmethod_id = nfm.finishingmethod_id"

				                               );
				rs = stmt.executeQuery();
				while (rs.next())
				{
					// Set when a table update fails with anything other than a unique-constraint
					// error. It blocks the follow-up inserts and the status change for this line.
					boolean rollback = false;
					int idx = 1;
					long oldProdId = rs.getLong(idx++);
					long oldSizeId = rs.getLong(idx++);
					long oldFmId = rs.getLong(idx++);
					long newProdId = rs.getLong(idx++);
					long newSizeId = rs.getLong(idx++);
					long newFmId = rs.getLong(idx++);

					String oldProdCode = rs.getString(idx++);
					String oldSizeCode = rs.getString(idx++);
					String oldFmCode = rs.getString(idx++);
					String newProdCode = rs.getString(idx++);
					String newSizeCode = rs.getString(idx++);
					String newFmCode = rs.getString(idx++);

					id = rs.getLong(idx++);
					// Copied per line because the follow-up block after the table loop needs it.
					markedAsInactive = rs.getString(idx++).equals("Y") ? true : false;

					for (Iterator it = tableList.iterator(); it.hasNext();)
					{
						ArrayList t = (ArrayList)it.next();

						// A new criteria object per table. doExtraCheckForSelectedTable fills it,
						// and doAdditionalBind binds it into the update's exclusion subquery.
						SelectionCriteria sc = new SelectionCriteria();

						tableName = (String)t.get(0);
						int tableType = ((Integer)t.get(1)).intValue();
						long count = ((Long)t.get(2)).longValue();

						try
						{
							// A detected collision only logs a message here. The table is still
							// converted, and its exclusion condition leaves the colliding old rows
							// untouched.
							doExtraCheckForSelectedTable(conn, proxyPL, tableName,
							                       newProdId, newSizeId, newFmId,
							                       oldProdId, oldSizeId, oldFmId,
							                       sc);
						}
						catch (Exception ex)
						{
							proxyPL.setMessage(getConvertProductResourceBundle().getString("msgCannot_convert1") + " " +
							                   "(" + oldProdCode + ", " + oldSizeCode + ", " + oldFmCode + ") -> " +
							                   "(" + newProdCode + ", " + newSizeCode + ", " + newFmCode + ") for the reported " + tableName + " records \n");
						}

						try
						{
							// If the conversion succeeds will return a value, otherwise will generate a unique constraint
							long rowsUpdated = convertForSelectedTable(conn, proxyPL, tableType, tableName,
							                                             sizeStarID, trans.getSysUserID(),
							                                             new java.sql.Timestamp(System.currentTimeMillis()),
							                                             oldProdId, oldSizeId, oldFmId,
							                                             newProdId, newSizeId, newFmId,
							                                             sc);

							// Running total per table across all lines; it is written back into
							// the list element because the boxed Long cannot be changed in place.
							count += rowsUpdated;
							// Update the final number of rows loaded in the internal table list
							t.set(2, Long.valueOf(count));
						}
						catch (UniqueConstrainedException e)
						{
							// A unique-constraint failure is only reported: the line is not rolled
							// back and goes on to the next table.
							proxyPL.setMessage(tableName + " " +
							                   getConvertProductResourceBundle().getString("msgAlreadyExists_for") +
							                   " (" + newProdCode + ", " + newSizeCode + ", " + newFmCode + ")");
						}
						catch (Exception ex)
						{
							// Undoes this line's uncommitted work, including any tables already
							// converted for it; lines committed earlier are not affected.
							trans.rollback();
							// Set rollback flag
							rollback = true;

							// The raw error text is logged before the summary naming both item
							// triples.
							proxyPL.setMessage(ex.getMessage());
							proxyPL.setMessage(getConvertProductResourceBundle().getString("msgCannot_convert1") + " " +
							                   "(" + oldProdCode + ", " + oldSizeCode + ", " + oldFmCode + ") -> " +
							                   "(" + newProdCode + ", " + newSizeCode + ", " + newFmCode + ") \n");
							// Skip the remaining tables for this line
							break;
						}
					}

					// Check rollback flag
					if (!rollback)
					{
						// Mark the old product as inactive if requested
						if (markedAsInactive)
						{
							// Deactivates the old product and stamps its audit fields; this runs
							// only for lines that asked for it.
							stmtUpdProduct.setLong(1, systemUserID);
							stmtUpdProduct.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
							stmtUpdProduct.setLong(3, oldProdId);

							stmtUpdProduct.executeUpdate();
						}

						// Copy the customers of the old product group to the new product group, only if
						// the product groups differ and the new product group does not contain the customer already

						stmtInsertPG.setLong(1, systemUserID);
						// The group copy and the activity copy run for every line converted
						// without rollback, whether or not the old product is deactivated.
						stmtInsertPG.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
						stmtInsertPG.setLong(3, oldProdId);

						stmtInsertPG.executeUpdate();

						// Create the missing customer activities for the activity of the new product's product group

						stmtInsertCA.setLong(1, systemUserID);
						stmtInsertCA.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
						stmtInsertCA.setLong(3, oldProdId);

						stmtInsertCA.executeUpdate();

						// Sets status 3, using the current time for both the conversion date and
						// the audit timestamp, so later runs looking for status 1 skip this line.
						stmtUpd.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
						stmtUpd.setLong(2, systemUserID);
						stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
						stmtUpd.setLong(4, id);
						stmtUpd.executeUpdate();
					}

					// Commits after every line, converted or rolled back, so each line is its own
					// unit of work.
					trans.commit();

					proxyPL.incrementBar();
				}

				proxyPL.setMessage(" ");
				// Reports each table's total from the third slot of its list element; a table that
				// was never updated shows 0.
				for (Iterator it = tableList.iterator(); it.hasNext(); )
				{
					ArrayList t = (ArrayList)it.next();
					tableName = (String)t.get(0);
					long count = ((Long)t.get(2)).longValue();
					// At the end dump the updated records per table
					proxyPL.setMessage(getConvertProductResourceBundle().getString("Table_text") + " " + tableName + ": " +
					                   count + " " + getConvertProductResourceBundle().getString("rows_updated")
					);
				}
			}

			// Final commit; when no lines were pending this is the only database work the method
			// does.
			trans.commit();
		}
		catch (ProcessCancelledException ex)
		{
			// A cancelled run rolls back only the current line's uncommitted work and is logged
			// without rethrowing; lines already committed stay converted.
			trans.rollback();
			ExceptionHandlerServer.handleWithLogOnly
			(ex, getConvertProductResourceBundle().getString("Converting_products"));

			//the exception will not be handled further and this method will simple finish by finally block
		}
		catch (Exception ex)
		{
			trans.rollback();
			// Any other failure is both shown through the progress listener and logged, after the
			// rollback.
			proxyPL.setMessage(getConvertProductResourceBundle().getString("msgError") + "! " + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly
			(ex, getConvertProductResourceBundle().getString("Converting_products"));
		}
		finally
		{
			// Progress reporting ends first, then the log file is closed, then every statement.
			// The nested finally blocks let the statements close even if closing the file fails.
			proxyPL.endProcess(getSession());
			try
			{
				if (logProcessing != null)
				{
					logProcessing.close();
				}
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
			finally
			{
				DbUtils.close(rs, stmt);
				DbUtils.close(rsTable, stmtTable);

				DbUtils.close(stmtUpd);
				DbUtils.close(stmtUpdProduct);
				DbUtils.close(stmtInsertPG);
				DbUtils.close(stmtInsertBUA);
				DbUtils.close(stmtInsertCA);
			}
		}
	}

	/**
	 * Moves one table's references from old to new ids for one line and returns the number of rows
	 * changed. It builds the extra filter, prepares the update for the table type, adjusts
	 * STANDARDLOCATIONPERSIZE first where needed, and binds new ids, user and time, old ids and
	 * then the table extras. For a type 2 table the bindings are new product, new size, user,
	 * time, old product and old size, leaving index 7 for extras. Exceptions go to
	 * ExceptionHandlerServer.handle, and both statements are closed either way.
	 */
	private long convertForSelectedTable(Connection conn, ProxyCallbackProgressListener proxyPL, int tableType,
	                                      String tableName, long sizeStarID,
	                                      long systemUserID, Timestamp timestamp,
	                                      long productOldID, long sizeOldID, long finMethOldID,
	                                      long productNewID, long sizeNewID, long finMethNewID,
	                                      SelectionCriteria sc) throws Exception
	{
		long rowsUpdated = 0;
		PreparedStatement stmt = null;
		PreparedStatement stmtAditional = null;

		// The standard inventory is only converted for the star size,
		// any other size is skipped by returning zero

		if ( ( tableName.equals("STANDARDINVENTORY") ) &&
		     ( sizeOldID != sizeStarID )                 )
		{
			// Returns 0 without preparing anything, so the STANDARDINVENTORY total grows only on
			// lines whose old size is the star size.
			return 0;
		}

		try
		{
			String sqlAdditional = prepareSqlAdditional(tableType, tableName);

			stmt = prepareUpdateTable(conn, tableType, tableName, sqlAdditional);

			stmtAditional = prepareAdditionalUpdate(conn, tableType, tableName);

			// the STANDARDLOCATIONPERSIZE is updated first with the new sizeID,
			// but only for the product to change
			if ((stmtAditional != null) && (tableName.equals("STANDARDLOCATIONPERPRODUCT")))
			{
				// Moves the old product's location-per-size rows from the old size to the new one.
				// It is keyed on the old product id, so it must run before the main update
				// rewrites product_id. A duplicate index error is ignored and leaves those rows on
				// the old size; any other error passes to the outer handler.
				stmtAditional.setLong(1, sizeNewID);
				stmtAditional.setLong(2, sizeOldID);
				stmtAditional.setLong(3, productOldID);

				try
				{
					stmtAditional.executeUpdate();
				}
				catch (Exception uce)
				{
					// Let the error be handled further by the rest of the code
					// only if is not the unique constraint
					if ( (uce instanceof SQLException) &&
					     (((SQLException)uce).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX) )
					{ }
					else
					{
						throw uce;
					}
				}
			}

			// binding parameters
			// PRODUCT_SIZE_FINISHINGMETHOD (1)
			// PRODUCT_SIZE (2)
			// PRODUCTLINK_SIZELINK_FINISHINGMETHOD (3)
			// PRODUCTLINK_SIZELINK (4)
			// PRODUCT (5)
			// PRODUCTLINK (6)

			int i = 1;

			// The three branches cover disjoint type pairs. Each binds the set list first and the
			// where list second, matching the text from prepareUpdateTable.
			if ((tableType == PDOldItemToNewItem.TYPE_PRODUCT_SIZE_FINISHINGMETHOD)
			    || (tableType == PDOldItemToNewItem.TYPE_PRODUCTLINK_SIZELINK_FINISHINGMETHOD))
			{
				stmt.setLong(i++, productNewID);
				stmt.setLong(i++, sizeNewID);
				stmt.setLong(i++, finMethNewID);

				stmt.setLong(i++, systemUserID);
				stmt.setTimestamp(i++, timestamp);

				stmt.setLong(i++, productOldID);
				stmt.setLong(i++, sizeOldID);
				stmt.setLong(i++, finMethOldID);
			}
			if ((tableType == PDOldItemToNewItem.TYPE_PRODUCT_SIZE) || (tableType == PDOldItemToNewItem.TYPE_PRODUCTLINK_SIZELINK))
			{
				stmt.setLong(i++, productNewID);
				stmt.setLong(i++, sizeNewID);

				stmt.setLong(i++, systemUserID);
				stmt.setTimestamp(i++, timestamp);

				stmt.setLong(i++, productOldID);
				stmt.setLong(i++, sizeOldID);
			}
			if ((tableType == PDOldItemToNewItem.TYPE_PRODUCT) || (tableType == PDOldItemToNewItem.TYPE_PRODUCTLINK))
			{
				stmt.setLong(i++, productNewID);

				stmt.setLong(i++, systemUserID);
				stmt.setTimestamp(i++, timestamp);

				stmt.setLong(i++, productOldID);
			}
			// i now points just past the last key placeholder, so the extras from sqlAdditional
			// are bound in the order they appear there.
			doAdditionalBind(tableName, stmt, i, sc);

			// With an exclusion filter, rows whose new form already exists are left out, so the
			// count can be lower than the number of old rows.
			rowsUpdated = stmt.executeUpdate();
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			// Both statements are closed per call; a new pair is prepared for every table and
			// line.
			DbUtils.close(stmt);
			DbUtils.close(stmtAditional);
		}

		return rowsUpdated;
	}

	/**
	 * Returns the condition appended to the update's where clause, or an empty string for tables
	 * not named here. Some conditions keep the update to rows still open: auxiliarystatus 1,
	 * unprocessed variations, open internet orders, scans without a packing note, soil counts
	 * before a date, or a given return status. Others exclude old rows that already have a
	 * matching new row, so the update does not create duplicates.
	 */
	private String prepareSqlAdditional(int tableType, String tableName)
	{
		String sqlAdditional = "";

		if ((tableName.equals("PACKINGNOTELINE")) ||
		    (tableName.equals("PACKINGNOTELINECONTENT")) ||
		    (tableName.equals("INVOICELINEPRODUCT")) ||
		    (tableName.equals("WORKORDERLINE")))
		{
			// fillAuxiliaryStatus sets these flags just before conversion, so these four tables
			// change only rows whose documents were in the selected states.
			sqlAdditional = " and auxiliarystatus = 1 ";
		}
		if (tableName.equals("DELIVERYVARIATIONS"))
		{
			sqlAdditional = " and processed = 'N' ";
		}
		if (tableName.equals("SOILTICKETLINE"))
		{
			// The date placeholder is bound in doAdditionalBind with ABSUtil.getABSMaxDate.
			sqlAdditional = " and exists (select a.soilticket_id from soilticket a " +
			                "              where soilticketline.soilticket_id = a.soilticket_id " +
			                "              and countdate < ?)";
		}

		if (tableName.equals("SOILCOUNTLINE"))
		{
			sqlAdditional = " and exists (select a.soilcount_id from soilcount a " +
			                "              where soilcountline.soilcount_id = a.soilcount_id " +
			                "                and countdate < ?)";
		}

		if (tableName.equals("DELIVERYSCAN"))
		{
			// nvl treats a null packingnote_id as 0, so scans not yet tied to a packing note
			// qualify.
			sqlAdditional = " and nvl(packingnote_id, 0) = 0";
		}

		if (tableName.equals("INTERNETORDERLINE"))
		{
			// Only lines of internet orders whose status is below 3 are rewritten.
			sqlAdditional = " and exists (select a.internetorder_id from internetorder a " +
			                "              where internetorderline.internetorder_id = a.internetorder_id " +
			                "                and status < 3)";
		}

		if (tableName.equals("STRAIGHTEVENRETURN"))
		{
			// Bound in doAdditionalBind with the status id for type SR, code 10.
			sqlAdditional = " and straightevenreturn.status_id = ?";
		}

		if (tableName.equals("PRODUCTLISTPERCUSTOMER"))
		{
			// Check for overlapping rec
			sqlAdditional = " and productlistpercustomer_id not in (select b.productlistpercustomer_id \n " +
			                " from productlistpercustomer a, \n       productlistpercustomer b \n " +
			                "where a.customer_id = b.customer_id \n   and a.productlistpercustomer_id != b.productlistpercustomer_id \n " +
			                "  and (a.dateactive between b.dateactive and b.dateinactive or \n       a.dateinactive between b.dateactive and b.dateinactive) " +
			                "\n   and a.product_id = ? \n   and a.sizedefinition_id = ? \n   and a.finishingmethod_id = ? " +
			                "\n   and b.product_id = ? \n   and b.sizedefinition_id = ? \n   and b.finishingmethod_id = ?)";
		}

		if (tableName.equals("WEARERINVENTORY"))
		{
			// External check needed for the extra fields to print a warning message
			// Check if that is a duplicate product
			sqlAdditional = " and wearerinventory_id not in (select b.wearerinventory_id " +
			                "\n  from wearerinventory  a, " +
			                "\n       wearerinventory  b \n " +
			                "where a.weareremployment_id = b.weareremployment_id \n " +
			                "  and a.wearerinventory_id != b.wearerinventory_id \n " +
			                "  and a.product_id = ? \n " +
			                "  and a.sizedefinition_id = ? \n " +
			                "  and b.product_id = ? \n " +
			                "  and b.sizedefinition_id = ?) \n";
		}

		// Matched on wearer function and product only, since size is not part of this table's
		// update; two placeholders.
		if (tableName.equals("STANDARDINVENTORY"))
		{
			// External check needed for the extra fields to print a warning message
			sqlAdditional = " and standardinventory_id not in (select b.standardinventory_id " +
			                "\n  from standardinventory a, " +
			                "\n       standardinventory b \n " +
			                "where a.wearerfunction_id = b.wearerfunction_id \n " +
			                "  and a.standardinventory_id != b.standardinventory_id \n " +
			                "  and a.product_id = ? \n " +
			                "  and b.product_id = ?) \n";
		}

		if (tableName.equals("PRODUCTLISTPERDISTRIBPOINT"))
		{
			// External check needed for the extra fields to print a warning message
			sqlAdditional = " and productlistperdistribpoint_id not in (select b.productlistperdistribpoint_id " +
			                "\n  from productlistperdistribpoint a, " +
			                "\n       productlistperdistribpoint b \n " +
			                "where a.distributionpoint_id = b.distributionpoint_id \n " +
			                "  and a.productlistperdistribpoint_id != b.productlistperdistribpoint_id \n " +
			                "  and a.product_id = ? \n " +
			                "  and a.sizedefinition_id = ? \n " +
			                "  and a.finishingmethod_id = ? \n " +
			                "  and b.product_id = ? \n " +
			                "  and b.sizedefinition_id = ? \n " +
			                "  and b.finishingmethod_id = ?)";
		}

		if (tableName.equals("STOCKDEFINITIONPERITEM"))
		{
			// External check needed for the extra fields to print a warning message
			sqlAdditional = " and stockdefinitionperitem_id not in (select b.stockdefinitionperitem_id " +
			                "\n  from stockdefinitionperitem a, " +
			                "\n       stockdefinitionperitem b \n " +
			                "where a.stockroom_id = b.stockroom_id \n " +
			                "  and a.customerowned = b.customerowned \n " +
			                "  and nvl(a.customer_id, 0) = nvl(b.customer_id, 0) \n " +
			                "  and a.stockdefinitionperitem_id != b.stockdefinitionperitem_id \n " +
			                "  and a.product_id = ? \n " +
			                "  and a.sizedefinition_id = ? \n " +
			                "  and b.product_id = ? \n " +
			                "  and b.sizedefinition_id = ?)";
		}

		if (tableName.equals("STANDARDLOCATIONPERPRODUCT"))
		{
			// External check needed for the extra fields to print a warning message
			sqlAdditional = " and standardlocationperproduct_id not in (select b.standardlocationperproduct_id " +
			                "\n  from standardlocationperproduct a, \n " +
			                "      standardlocationperproduct b \n where a.stockroomlocation_id = b.stockroomlocation_id " +
			                "\n   and a.standardlocationperproduct_id != b.standardlocationperproduct_id " +
			                "\n   and a.product_id = ? \n   and b.product_id = ?)";
		}

		return sqlAdditional;
	}

	/**
	 * Binds the placeholders that prepareSqlAdditional introduced, starting at index i; tables
	 * with no placeholder bind nothing. The table names tested here must stay in step with those
	 * that add a '?' there.
	 */
	private void doAdditionalBind(String tableName, PreparedStatement stmt, int i, SelectionCriteria sc) throws Exception
	{
		// Bind the extra parameters required by the additional conditions
		if ( tableName.equals("SOILTICKETLINE") ||
		     tableName.equals("SOILCOUNTLINE")  )
		{
			// Fills the countdate condition, so soil lines qualify when their header's count date
			// is before this maximum date.
			stmt.setDate(i++, ABSUtil.getABSMaxDate());
		}

		if (tableName.equals("STRAIGHTEVENRETURN"))
		{
			stmt.setLong(i++, AppServer.getInstance().getStatusID("SR", "10", getSession().getLocale()));
		}

		if ( tableName.equals("PRODUCTLISTPERCUSTOMER") ||
		     tableName.equals("WEARERINVENTORY") ||
		     tableName.equals("STANDARDINVENTORY") ||
		     tableName.equals("PRODUCTLISTPERDISTRIBPOINT") ||
		     tableName.equals("STOCKDEFINITIONPERITEM") ||
		     tableName.equals("STANDARDLOCATIONPERPRODUCT") )
		{
			// Binds the equality conditions collected in doExtraCheckForSelectedTable, which were
			// added in the same new-then-old order as the exclusion subquery's placeholders.
			doBindVariables(i, stmt, sc);
		}
	}

	/**
	 * Builds 'update <table> set ... where ...' for the given table type and appends
	 * sqlAdditional. The table name comes from CONVERTPRODUCTTABLELIST. A type outside 1 to 6
	 * leaves the text empty.
	 */
	private PreparedStatement prepareUpdateTable(Connection conn, int tableType, String tableName, String sqlAdditional)
	throws Exception
	{
		String sql = "";
		if (tableType == PDOldItemToNewItem.TYPE_PRODUCT_SIZE_FINISHINGMETHOD)
		{
			// The audit columns are set together with the keys. Type 1 has eight placeholders: new
			// product, new size, new finishing method, user, time, old product, old size, old
			// finishing method.
			sql = "update " + tableName + " set product_id = ?, sizedefinition_id = ?, finishingmethod_id = ?, " +
			      "      systemuser_id = ?, timestamp = ? " +
			      "  where product_id = ? and sizedefinition_id = ? and finishingmethod_id = ? " + sqlAdditional;
		}

		if (tableType == PDOldItemToNewItem.TYPE_PRODUCTLINK_SIZELINK_FINISHINGMETHOD)
		{
			sql = "update " + tableName + " set product_link_id = ?, sizedefinition_link_id = ?, finishingmethod_id = ?, " +
			      "      systemuser_id = ?, timestamp = ? " +
			      "  where product_link_id = ? and sizedefinition_link_id = ? and finishingmethod_id = ? " + sqlAdditional;
		}

		if (tableType == PDOldItemToNewItem.TYPE_PRODUCT_SIZE)
		{
			sql = "update " + tableName + " set product_id = ?, sizedefinition_id = ?, " +
			      "      systemuser_id = ?, timestamp = ? " +
			      "  where product_id = ? and sizedefinition_id = ? " + sqlAdditional;
		}

		if (tableType == PDOldItemToNewItem.TYPE_PRODUCTLINK_SIZELINK)
		{
			sql = "update " + tableName + " set product_link_id = ?, sizedefinition_link_id = ?, " +
			      "      systemuser_id = ?, timestamp = ? " +
			      "  where product_link_id = ? and sizedefinition_link_id = ? " + sqlAdditional;
		}

		if (tableType == PDOldItemToNewItem.TYPE_PRODUCT)
		{
			// The narrowest form: four placeholders, namely new product, user, time and old
			// product.
			sql = "update " + tableName + " set product_id = ?, systemuser_id = ?, timestamp = ? " +
			      "  where product_id = ? " + sqlAdditional;
		}

		if (tableType == PDOldItemToNewItem.TYPE_PRODUCTLINK)
		{
			sql = "update " + tableName + " set product_link_id = ?, systemuser_id = ?, timestamp = ? " +
			      "  where product_link_id = ? " + sqlAdditional;
		}

		return conn.prepareStatement(sql);
	}

	/**
	 * Only STANDARDLOCATIONPERPRODUCT gets an extra statement, which moves the matching
	 * STANDARDLOCATIONPERSIZE rows to the new size; every other table gets null and the caller
	 * skips that step. tableType is not consulted.
	 */
	private PreparedStatement prepareAdditionalUpdate(Connection conn, int tableType, String tableName)
	throws Exception
	{
		if (tableName.equals("STANDARDLOCATIONPERPRODUCT"))
		{
			return conn.prepareStatement("update standardlocationpersize set sizedefinition_id = ? where sizedefinition_id = ? and " +
			                          "      exists (select standardlocationperproduct.standardlocationperproduct_id " +
			                          "              from standardlocationperproduct " +
			                          "              where standardlocationpersize.standardlocationperproduct_id = standardlocationperproduct.standardlocationperproduct_id and " +
			                          "                    standardlocationperproduct.product_id = ?)");
		}
		else
		{
			return null;
		}
	}

	/**
	 * Recomputes auxiliarystatus on four tables. Each is first reset to 0 and then set to 1 where
	 * its header document has the chosen statuses, so flags from an earlier run never carry over.
	 * Invoice product lines get 1 for invoice status IN/1, and packing note lines and their
	 * contents for PN/10 or PN/20. Work order lines get 1 for every status except WO/30 and WO/40.
	 * An SQLException goes to ExceptionHandlerServer.handle; the caller commits afterwards.
	 */
	private void fillAuxiliaryStatus(Transaction trans, ProxyCallbackProgressListener proxyPL)
	throws ServerArchipelException
	{
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;

		try
		{
			proxyPL.setMessage("Fill status for INVOICELINEPRODUCT table...");
			stmt = conn.prepareStatement("update INVOICELINEPRODUCT set auxiliarystatus = 0 where auxiliarystatus != 0");
			stmt.executeUpdate();
			// Each statement is closed before stmt is reassigned, because the finally block closes
			// only the last one.
			stmt.close();

			// Status ids are looked up by type and code in the session locale at run time, not
			// fixed in the SQL.
			stmt = conn.prepareStatement("update INVOICELINEPRODUCT set auxiliarystatus = 1 where exists (select a.invoiceline_id from invoiceline a, invoiceheader b " +
			                              "              where invoicelineproduct.invoiceline_id = a.invoiceline_id " +
			                              "                 and a.invoiceheader_id = b.invoiceheader_id " +
			                              "                 and b.status_id = ?)");
			stmt.setLong(1,
			               AppServer.getInstance().getStatusID("IN", "1", getSession().getLocale()));
			stmt.executeUpdate();
			stmt.close();

			proxyPL.setMessage("Fill status for PACKINGNOTELINE table...");
			stmt = conn.prepareStatement("update PACKINGNOTELINE set auxiliarystatus = 0 where auxiliarystatus != 0");
			stmt.executeUpdate();
			stmt.close();

			stmt = conn.prepareStatement("update PACKINGNOTELINE set auxiliarystatus = 1 where exists (select a.packingnote_id from packingnote a " +
			                              "              where packingnoteline.packingnote_id = a.packingnote_id " +
			                              "                and a.status_id in (?, ?))");
			stmt.setLong(1,
			               AppServer.getInstance().getStatusID("PN", "10", getSession().getLocale()));
			stmt.setLong(2,
			               AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale()));
			stmt.executeUpdate();
			stmt.close();

			proxyPL.setMessage("Fill status for PACKINGNOTELINECONTENT table...");
			stmt = conn.prepareStatement("update PACKINGNOTELINECONTENT set auxiliarystatus = 0 where auxiliarystatus != 0");
			stmt.executeUpdate();
			stmt.close();

			// Content rows reach the packing note through their packing note line, so the header
			// status test goes through both joins.
			stmt = conn.prepareStatement("update PACKINGNOTELINECONTENT set auxiliarystatus = 1 where exists (select a.packingnote_id from packingnote a, packingnoteline c " +
			                              "              where packingnotelinecontent.packingnoteline_id = c.packingnoteline_id " +
			                              "                and c.packingnote_id = a.packingnote_id " +
			                              "                and a.status_id in (?, ?))");
			stmt.setLong(1, AppServer.getInstance().getStatusID("PN", "10", getSession().getLocale()));
			stmt.setLong(2, AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale()));
			stmt.executeUpdate();
			stmt.close();

			proxyPL.setMessage("Fill status for WORKORDERLINE table...");
			stmt = conn.prepareStatement("update WORKORDERLINE set auxiliarystatus = 0 where auxiliarystatus != 0");
			stmt.executeUpdate();
			stmt.close();

			// Inverted test: work order lines are flagged unless their work order has one of the
			// two listed statuses.
			stmt = conn.prepareStatement("update WORKORDERLINE set auxiliarystatus = 1 where exists (select a.workorder_id from workorder a " +
			                              "              where workorderline.workorder_id = a.workorder_id " +
			                              "                and a.status_id not in (?, ?))");
			stmt.setLong(1, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
			stmt.setLong(2, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
			stmt.executeUpdate();
			stmt.close();

		}
		catch (SQLException ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * For the six tables that have an exclusion filter, fills sc with the new and old ids and
	 * looks for rows that would collide after conversion. It logs one message per colliding pair,
	 * naming the customer, wearer, stockroom or location involved. If any collision is found it
	 * throws ServerArchipelException with an empty message; other table names do nothing. Each
	 * query is the matching exclusion subquery, joined to the tables that supply the reported
	 * numbers.
	 */
	private void doExtraCheckForSelectedTable(Connection conn, ProxyCallbackProgressListener proxyPL, String tableName,
	                                            long productNewID, long sizeNewID, long finMethNewID,
	                                            long productOldID, long sizeOldID, long finMethOldID,
	                                            SelectionCriteria sc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String stmtStr = null;
		String logMsg = null;

		boolean exception = false;

		try
		{
			switch (tableName)
			{
				case "PRODUCTLISTPERCUSTOMER":
					// Conditions are added before the query runs, so sc is filled even when
					// nothing collides and the update's exclusion subquery always receives its
					// bindings.
					sc.addEqualCondition("productNewID", productNewID);
					sc.addEqualCondition("sizeNewID", sizeNewID);
					sc.addEqualCondition("finMethNewID", finMethNewID);
					sc.addEqualCondition("productOldID", productOldID);
					sc.addEqualCondition("sizeOldID", sizeOldID);
					sc.addEqualCondition("finMethOldID", finMethOldID);
					stmtStr = "select c.customernumber \n  " +
					          "from productlistpercustomer a, \n       productlistpercustomer b, \n       customer               c \n " +
					          "where a.customer_id = b.customer_id \n   and a.customer_id = c.customer_id \n   and a.productlistpercustomer_id != b.productlistpercustomer_id \n " +
					          "  and (a.dateactive between b.dateactive and b.dateinactive or \n       a.dateinactive between b.dateactive and b.dateinactive) " +
					          "\n   and a.product_id = ? \n   and a.sizedefinition_id = ? \n   and a.finishingmethod_id = ? " +
					          "\n   and b.product_id = ? \n   and b.sizedefinition_id = ? \n   and b.finishingmethod_id = ? " +
					          "\n";

					// PRODUCTLISTPERCUSTOMER                       Define the products included in a product list. It is used to limit the products orderable by a given customer.
					stmt = conn.prepareStatement(stmtStr);
					int idx = 1;
					stmt.setLong(idx++, productNewID);
					stmt.setLong(idx++, sizeNewID);
					stmt.setLong(idx++, finMethNewID);

					stmt.setLong(idx++, productOldID);
					stmt.setLong(idx++, sizeOldID);
					stmt.setLong(idx++, finMethOldID);

					rs = stmt.executeQuery();

					while (rs.next())
					{
						// Every colliding row sets the flag and writes its own message; the
						// exception comes only after the loop.
						exception = true;
						logMsg = "New PLPC overlaps with an existing PLPC for customer " + rs.getString(1) + ". Old PLPC will not be replaced!";
						proxyPL.setMessage(logMsg);
					}

					break;
				case "WEARERINVENTORY":
					sc.addEqualCondition("productNewID", productNewID);
					sc.addEqualCondition("sizeNewID", sizeNewID);
					sc.addEqualCondition("productOldID", productOldID);
					sc.addEqualCondition("sizeOldID", sizeOldID);

					stmtStr = "select c.customernumber, w.wearernumber, we.sequencenumber \n  " +
					          "from wearerinventory  a, \n       weareremployment we, \n       " +
					          "wearer           w, \n       customer         c, \n       wearerinventory  b \n " +
					          "where a.weareremployment_id = we.weareremployment_id \n " +
					          "  and we.wearer_id = w.wearer_id \n " +
					          "  and w.customer_id = c.customer_id \n " +
					          "  and a.weareremployment_id = b.weareremployment_id \n " +
					          "  and a.wearerinventory_id != b.wearerinventory_id \n " +
					          "  and a.product_id = ? \n " +
					          "  and a.sizedefinition_id = ? \n " +
					          "  and b.product_id = ? \n " +
					          "  and b.sizedefinition_id = ? \n";

					// WEARERINVENTORY					Contains all personalized products (and their size) for a wearer employment
					stmt = conn.prepareStatement(stmtStr);
					idx = 1;
					stmt.setLong(idx++, productNewID);
					stmt.setLong(idx++, sizeNewID);

					stmt.setLong(idx++, productOldID);
					stmt.setLong(idx++, sizeOldID);

					rs = stmt.executeQuery();

					while (rs.next())
					{
						exception = true;
						logMsg = "New Wearer Inventory already exists for customer " + rs.getString(1) +
						         ", wearer number " + rs.getString(2) +
						         ". Old Wearer Inventory  will not be replaced!";
						proxyPL.setMessage(logMsg);
					}

					break;
				case "STANDARDINVENTORY":
					// Only product ids are recorded, matching the two placeholders in
					// STANDARDINVENTORY's exclusion subquery.
					sc.addEqualCondition("productNewID", productNewID);
					sc.addEqualCondition("productOldID", productOldID);

					stmtStr = "select c.customernumber, wf.code \n  " +
					          "from standardinventory a, \n       standardinventory b, \n       " +
					          "wearerfunction    wf, \n       customer c \n " +
					          "where a.wearerfunction_id = b.wearerfunction_id \n " +
					          "  and a.wearerfunction_id = wf.wearerfunction_id \n " +
					          "  and wf.customer_id = c.customer_id \n " +
					          "  and a.standardinventory_id != b.standardinventory_id \n " +
					          "  and a.product_id = ? \n " +
					          "  and b.product_id = ? \n";

					// STANDARDINVENTORY				Container for wearerfunction items which are part of the standard inventory. These items are possible order items for wearers
					stmt = conn.prepareStatement(stmtStr);
					idx = 1;
					stmt.setLong(idx++, productNewID);
					stmt.setLong(idx++, productOldID);

					rs = stmt.executeQuery();

					while (rs.next())
					{
						exception = true;
						logMsg = "New Standard Inventory Line already exists for customer " + rs.getString(1) +
						         ", wearer function " + rs.getString(2) +
						         ". Old Standard Inventory Line  will not be replaced!";
						proxyPL.setMessage(logMsg);
					}

					break;
				case "PRODUCTLISTPERDISTRIBPOINT":
					sc.addEqualCondition("productNewID", productNewID);
					sc.addEqualCondition("sizeNewID", sizeNewID);
					sc.addEqualCondition("finMethNewID", finMethNewID);
					sc.addEqualCondition("productOldID", productOldID);
					sc.addEqualCondition("sizeOldID", sizeOldID);
					sc.addEqualCondition("finMethOldID", finMethOldID);

					stmtStr = "select c.customernumber, d.departmentnumber, dp.distributionpointnumber \n  " +
					          "from productlistperdistribpoint a, \n       distributionpoint          dp, \n       " +
					          "department                 d, \n       customer                   c, \n       " +
					          "productlistperdistribpoint b \n " +
					          "where a.distributionpoint_id = dp.distributionpoint_id \n " +
					          "  and dp.department_id = d.department_id \n " +
					          "  and d.customer_id = c.customer_id \n " +
					          "  and a.distributionpoint_id = b.distributionpoint_id \n " +
					          "  and a.productlistperdistribpoint_id != b.productlistperdistribpoint_id \n " +
					          "  and a.product_id = ? \n " +
					          "  and a.sizedefinition_id = ? \n " +
					          "  and a.finishingmethod_id = ? \n " +
					          "  and b.product_id = ? \n " +
					          "  and b.sizedefinition_id = ? \n " +
					          "  and b.finishingmethod_id = ?";

					// PRODUCTLISTPERDISTRIBPOINT 			Defines which products are returnable in which distribution point (products on limited product list)
					stmt = conn.prepareStatement(stmtStr);

					idx = 1;
					stmt.setLong(idx++, productNewID);
					stmt.setLong(idx++, sizeNewID);
					stmt.setLong(idx++, finMethNewID);

					stmt.setLong(idx++, productOldID);
					stmt.setLong(idx++, sizeOldID);
					stmt.setLong(idx++, finMethOldID);

					rs = stmt.executeQuery();

					while (rs.next())
					{
						exception = true;
						logMsg = "New PLPD already exists for customer " + rs.getString(1) +
						         ", department " + rs.getString(2) +
						         ", distribution point " + rs.getString(3) +
						         ". Old PLPD  will not be replaced!";
						proxyPL.setMessage(logMsg);
					}
					break;
				case "STOCKDEFINITIONPERITEM":
					sc.addEqualCondition("productNewID", productNewID);
					sc.addEqualCondition("sizeNewID", sizeNewID);
					sc.addEqualCondition("productOldID", productOldID);
					sc.addEqualCondition("sizeOldID", sizeOldID);

					stmtStr = "select sr.code, c.customernumber \n  " +
					          "from stockdefinitionperitem a left outer join customer c on c.customer_id = a.customer_id, \n       " +
					          "stockroom              sr, \n       stockdefinitionperitem b \n " +
					          "where a.stockroom_id = sr.stockroom_id \n " +
					          "  and nvl(a.customer_id, 0) = nvl(b.customer_id, 0) \n " +
					          "  and a.stockroom_id = b.stockroom_id \n " +
					          "  and a.customerowned = b.customerowned \n " +
					          "  and a.stockdefinitionperitem_id != b.stockdefinitionperitem_id " +
					          "\n   and a.product_id = ? \n   and a.sizedefinition_id = ? " +
					          "\n   and b.product_id = ? \n   and b.sizedefinition_id = ?";

					// StockDefinitionPerItem			Defines which items can be stocked in which stockroom (for which customers)
					stmt = conn.prepareStatement(stmtStr);
					idx = 1;
					stmt.setLong(idx++, productNewID);
					stmt.setLong(idx++, sizeNewID);

					stmt.setLong(idx++, productOldID);
					stmt.setLong(idx++, sizeOldID);

					rs = stmt.executeQuery();

					while (rs.next())
					{
						exception = true;
						// The customer is outer-joined, so it is null for stockroom rows without a
						// customer and is then left out of the message.
						String customer = rs.getString(2);
						logMsg = "New Stock Definition Item already exists for stockroom " + rs.getString(1) +
						         (customer == null ? "" : ", customer " + rs.getString(2)) +
						         ". Old Stock Definition  will not be replaced!";
						proxyPL.setMessage(logMsg);
					}
					break;
				case "STANDARDLOCATIONPERPRODUCT":
					sc.addEqualCondition("productNewID", productNewID);
					sc.addEqualCondition("productOldID", productOldID);

					// trim strips padding from the row and location codes before they are shown as
					// row/location in the message.
					stmtStr = "select sr.code, trim(srl.rowcode), trim(srl.locationcode) \n  " +
					          "from standardlocationperproduct a, \n       stockroomlocation          srl, \n       " +
					          "stockroom                  sr, \n       standardlocationperproduct b \n " +
					          "where a.stockroomlocation_id = srl.stockroomlocation_id \n " +
					          "  and srl.stockroom_id = sr.stockroom_id \n " +
					          "  and a.stockroomlocation_id = b.stockroomlocation_id \n " +
					          "  and a.standardlocationperproduct_id != b.standardlocationperproduct_id \n " +
					          "  and a.product_id = ? \n " +
					          "  and b.product_id = ?";

					// STANDARDLOCATIONPERPRODUCT	Contains all products which have a fixed stock location. These products have a separate stock.
					stmt = conn.prepareStatement(stmtStr);
					idx = 1;
					stmt.setLong(idx++, productNewID);
					stmt.setLong(idx++, productOldID);

					rs = stmt.executeQuery();

					while (rs.next())
					{
						exception = true;
						logMsg = "Standard Product Location already exists for the new product, in stockroom " + rs.getString(1) +
						         ", row/location " + rs.getString(2) + "/" + rs.getString(3) +
						         ". Old Standard Location Per Product  will not be replaced!";
						proxyPL.setMessage(logMsg);
					}
					break;
			}

			// Thrown once after all rows are logged, so the caller sees a single failure per table
			// however many collisions were listed.
			if (exception)
			{
				throw new ServerArchipelException("");
			}
		}
		catch (SQLException ex)
		{
			// Query failures go to ExceptionHandlerServer.handle rather than to the caller's catch
			// for this check.
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Maps a property name used in selection criteria to an aliased column of the getCollection
	 * and LOAD queries: b to g are the joined code columns and a is the line itself. For example,
	 * 'newProduct' becomes E.CODE, so a filter or sort on it uses the new product's code. Any
	 * other name throws IllegalArgumentException, since every earlier branch returns.
	 */
	public String getDBColumnByProperty(String property)
	{
		if (property.equals("oldProduct"))
		{
			return "B.CODE";
		}
		if (property.equals("oldSizeDefinition"))
		{
			return "C.CODE";
		}
		if (property.equals("oldFinishingMethod"))
		{
			return "D.CODE";
		}
		if (property.equals("newProduct"))
		{
			return "E.CODE";
		}
		if (property.equals("newSizeDefinition"))
		{
			return "F.CODE";
		}
		if (property.equals("newFinishingMethod"))
		{
			return "G.CODE";
		}
		if (property.equals("status"))
		{
			return "A.STATUS";
		}
		if (property.equals("conversionDate"))
		{
			return "A.CONVERSIONDATE";
		}
		if (property.equals("markedAsInactive"))
		{
			return "A.MARKEDASINACTIVE";
		}
		else
		{
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Builds a log file in a ConvertProducts folder under the configured log folder, or a relative
	 * ConvertProducts folder when none is set. The name is fileName plus the year, month, day,
	 * hour and minute of the call, so two runs in the same minute get the same name. Static and
	 * synchronized, so concurrent calls on this class do not interleave folder creation.
	 */
	private static synchronized File createLogFile(String fileName) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		final Calendar cal = Calendar.getInstance();
		final String logMask = sdf.format(cal.getTime());

		fileName = fileName + "_" + logMask + ".log";
		String folder = null;
		// An empty configured log folder selects the relative folder rather than a path starting
		// with a separator.
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "ConvertProducts";
		} else {
			folder = "ConvertProducts";
		}

		// The folder is created before the File is returned, so the caller's FileWriter can open
		// it.
		HelperTools.makeFolder(folder);

		return new File(folder, fileName);
	}

	/**
	 * Messages for the conversion run come from the ConvertProduct_Res bundle.
	 */
	private ABSResourceBundle getConvertProductResourceBundle() {
		return getResourceBundle("ConvertProduct_Res");
	}
}
