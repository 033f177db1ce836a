/*
 * Defines the products table. The static createColumns builds 11 column definitions and stores
 * them in a fixed order, and the constructor passes that array with the table name to
 * DatabaseTable. product_id, create_date, update_date and product_billing have the same names,
 * types and constraints as the matching columns of the licenses table.
 */
package app.database.tables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.DatabaseTable;

public class ProductsTable extends DatabaseTable
{
	public ProductsTable()
	{
		super("products", createColumns());
		
	}

	public static ColumnDefinition[] createColumns()
	{
		// The length 11 must match the assignments below. Adding a column without raising it
		// throws ArrayIndexOutOfBoundsException.
		ColumnDefinition[] productsColumns = new ColumnDefinition[11];
		
		ColumnDefinition id = new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement");
		ColumnDefinition productId = new ColumnDefinition("product_id", DataType.TEXT, "not null");
		ColumnDefinition productName = new ColumnDefinition("product_name", DataType.TEXT, "not null");
		ColumnDefinition oid = new ColumnDefinition("oid", DataType.INTEGER, "not null");
		// The two descriptions and terms_and_conditions use the constraint text "null" and are the
		// only optional columns. product_category and all remaining columns are required.
		ColumnDefinition 	shortDescription = new ColumnDefinition("short_description", DataType.TEXT, "null");
		ColumnDefinition 	longDescription = new ColumnDefinition("long_description", DataType.TEXT, "null");
		ColumnDefinition 	termsAndConditions = new ColumnDefinition("terms_and_conditions", DataType.TEXT, "null");
		ColumnDefinition 	productCategory = new ColumnDefinition("product_category", DataType.TEXT, "not null");
		ColumnDefinition 	createDate = new ColumnDefinition("create_date", DataType.INTEGER, "not null");
		ColumnDefinition 	updateDate = new ColumnDefinition("update_date", DataType.INTEGER, "not null");
		ColumnDefinition 	productBilling = new ColumnDefinition("product_billing", DataType.TEXT, "not null");
		
		// The order of these assignments, not the order of the declarations above, sets each
		// column's position in the returned array.
		productsColumns[0] = id;
		productsColumns[1] = productId;
		productsColumns[2] = productName;
		productsColumns[3] = oid;
		productsColumns[4] = shortDescription;
		productsColumns[5] = longDescription;
		productsColumns[6] = termsAndConditions;
		productsColumns[7] = productCategory;
		productsColumns[8] = createDate;
		productsColumns[9] = updateDate;
		productsColumns[10] = productBilling;
		
		return productsColumns;
	}

}
