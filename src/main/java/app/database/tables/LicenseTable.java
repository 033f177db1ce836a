/*
 * Builds the schema of the licenses table as an ordered array of 27 column definitions and passes
 * it, with the table name, to the DatabaseTable constructor. The static createColumns first
 * creates each definition and then places it at a fixed index, so the array order is the column
 * order the superclass receives. The date columns, license_level and available_for_purchase are
 * INTEGER, while product_price is TEXT.
 */
package app.database.tables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.DatabaseTable;

public class LicenseTable extends DatabaseTable
{
	public LicenseTable()
	{
		// createColumns is static, so it can run inside the argument to super before the instance
		// exists.
		super("licenses", createColumns());
		
	}

	/**
	 * Builds a new array on each call, and it is public, so other code can get the same column
	 * list without constructing the table.
	 */
	public static ColumnDefinition[] createColumns()
	{
		// The size 27 must equal the number of slots filled below. Adding a column without raising
		// it throws ArrayIndexOutOfBoundsException, and a larger size leaves trailing null
		// entries.
		ColumnDefinition[] columns = new ColumnDefinition[27];
		
		ColumnDefinition id = new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement");
		ColumnDefinition productId = new ColumnDefinition("product_id", DataType.TEXT, "not null");
		ColumnDefinition licenseId = new ColumnDefinition("license_id", DataType.TEXT, "not null");
		ColumnDefinition licenseType = new ColumnDefinition("license_type", DataType.TEXT, "not null");
		ColumnDefinition licenseDuration = new ColumnDefinition("license_duration", DataType.TEXT, "not null");
		ColumnDefinition licenseName = new ColumnDefinition("license_name", DataType.TEXT, "not null");
		// Columns given the constraint text "null" are optional, such as the descriptions and
		// button texts. Every row needs a value for each "not null" column.
		ColumnDefinition shortDescription = new ColumnDefinition("short_description", DataType.TEXT, "null");
		ColumnDefinition longDescription = new ColumnDefinition("long_description", DataType.TEXT, "null");
		ColumnDefinition purchaseButtonTextInactive = new ColumnDefinition("purchase_button_text_inactive", DataType.TEXT, "null");
		ColumnDefinition purchaseButtonTextActive = new ColumnDefinition("purchase_button_text_active", DataType.TEXT, "null");
		// The price is stored as TEXT, not as a number, whereas license_level just below is
		// INTEGER.
		ColumnDefinition productPrice = new ColumnDefinition("product_price", DataType.TEXT, "not null");
		ColumnDefinition licenseLevel = new ColumnDefinition("license_level", DataType.INTEGER, "not null");
		ColumnDefinition availableForPurchase = new ColumnDefinition("available_for_purchase", DataType.INTEGER, "not null");
		// The expiration, cancelled, create and update dates are all INTEGER and all not null, so
		// every row must supply each of them.
		ColumnDefinition licenseExpirationDate = new ColumnDefinition("license_expiration_date", DataType.INTEGER, "not null");
		ColumnDefinition cancelledDate = new ColumnDefinition("cancelled_date", DataType.INTEGER, "not null");
		ColumnDefinition createDate = new ColumnDefinition("create_date", DataType.INTEGER, "not null");
		ColumnDefinition updateDate = new ColumnDefinition("update_date", DataType.INTEGER, "not null");
		ColumnDefinition bokuServiceId = new ColumnDefinition("boku_service_id", DataType.TEXT, "null");
		ColumnDefinition productBilling = new ColumnDefinition("product_billing", DataType.TEXT, "not null"); 
		ColumnDefinition promoText1 = new ColumnDefinition("promo_text_1", DataType.TEXT, "null");
		ColumnDefinition displaySequence = new ColumnDefinition("display_sequence", DataType.INTEGER, "null");
		ColumnDefinition providerEnabled = new ColumnDefinition("provider_enabled", DataType.INTEGER, "null");
		ColumnDefinition trialPeriodMs = new ColumnDefinition("trial_period_ms", DataType.INTEGER, "null");
		ColumnDefinition mmcPurchaseReport = new ColumnDefinition("mmc_purchase_report", DataType.INTEGER, "null");
		ColumnDefinition lastProviderExpiration = new ColumnDefinition("last_provider_expiration", DataType.INTEGER, "null");
		ColumnDefinition providerLocalPrice = new ColumnDefinition("provider_local_price", DataType.TEXT, "null");
		ColumnDefinition resubDeferred = new ColumnDefinition("resub_deferred", DataType.INTEGER, "not null");
		
		// The index given here, not the order of the declarations above, fixes each column's
		// position. _id is first and resub_deferred is last, at index 26.
		columns[0] = id;
		columns[1] = productId;
		columns[2] = licenseId;
		columns[3] = licenseType;
		columns[4] = licenseDuration;
		columns[5] = licenseName;
		columns[6] = shortDescription;
		columns[7] = longDescription;
		columns[8] = purchaseButtonTextInactive;
		columns[9] = purchaseButtonTextActive;
		columns[10] = productPrice;
		columns[11] = licenseLevel;
		columns[12] = availableForPurchase;
		columns[13] = licenseExpirationDate;
		columns[14] = cancelledDate;
		columns[15] = createDate;
		columns[16] = updateDate;
		columns[17] = bokuServiceId;
		columns[18] = productBilling;
		columns[19] = promoText1;
		columns[20] = displaySequence;
		columns[21] = providerEnabled;
		columns[22] = trialPeriodMs;
		columns[23] = mmcPurchaseReport;
		columns[24] = lastProviderExpiration;
		columns[25] = providerLocalPrice;
		columns[26] = resubDeferred;
		
		return columns;
	}

}
