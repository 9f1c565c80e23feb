/*
 * Keeps a SQLite database named "referrer" with two tables. mst_referrer holds install and update
 * records per package, each with a sent flag. trn_billing holds purchase records tagged with a
 * referer id and their own sent flag. Every public method is synchronized on this instance and
 * opens the writable database, runs one insert, update or query, and closes the database before
 * returning. Read failures are turned into false, null or -1 values instead of exceptions. The
 * schema is at version 2: onCreate builds everything directly, and onUpgrade brings a version-1
 * database up through the same billing-schema step.
 */
package com.zenvivik;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class ReferrerDatabase extends SQLiteOpenHelper {

	private static final String BILLING_TABLE = "trn_billing";
	private static final String BILLING_REFERER_ID_COLUMN = "referer_id";
	private static final String BILLING_ORDER_ID_COLUMN = "order_id";
	private static final String BILLING_PRODUCT_ID_COLUMN = "product_id";
	private static final String BILLING_PURCHASE_TIME_COLUMN = "purchase_time";
	private static final String BILLING_PURCHASE_STATE_COLUMN = "purchase_state";
	private static final String BILLING_PAYLOAD_COLUMN = "developer_payload";

	private static final String DATABASE_NAME = "referrer";
	private static final String REFERRER_TABLE = "mst_referrer";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade, which only handles the step from 1
	 * to 2.
	 */
	private static final int DATABASE_VERSION = 2;

	private static final String TAG = ReferrerDatabase.class.getCanonicalName(); 

	private static String ID_COLUMN = "_id";
	private static String REFERRER_COLUMN = "referrer";
	private static String DATE_COLUMN = "date";
	private static String APP_NAME_COLUMN = "appname";
	private static String PACKAGE_NAME_COLUMN = "pkgname";
	private static String VERSION_CODE_COLUMN = "vercode";
	private static String VERSION_NAME_COLUMN = "vername";
	private static String BRAND_COLUMN = "brand";
	private static String MANUFACTURER_COLUMN = "manufacturer";
	private static String MODEL_COLUMN = "model";
	private static String OS_VERSION_COLUMN = "osver";
	private static String OPERATOR_COLUMN = "operator";
	private static String COUNTRY_COLUMN = "country";
	private static String FIRST_INSTALL_COLUMN = "first_install";
	private static String UPDATE_FROM_COLUMN = "update_from";
	private static String UPDATE_COUNT_COLUMN = "update_count";
    private static String SENT_COLUMN = "sent";

    /**
     * Used only to show toasts.
     */
    private Context context;
    
	public ReferrerDatabase(Context context) {
	
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        
	}

	private static void createReferrerTable(SQLiteDatabase database) {
		
        String CREATE_TABLE_SQL = "CREATE TABLE " + REFERRER_TABLE + " ( " 
                + ID_COLUMN + " integer PRIMARY KEY, "
                + REFERRER_COLUMN + " text, "
                + DATE_COLUMN + " text, "
                + APP_NAME_COLUMN + " text, "
                + PACKAGE_NAME_COLUMN + " text, "
                + VERSION_CODE_COLUMN + " integer, "
                + VERSION_NAME_COLUMN + " text, "
                + BRAND_COLUMN + " text, "
                + MANUFACTURER_COLUMN + " text, "
                + MODEL_COLUMN + " text, "
                + OS_VERSION_COLUMN + " text, "
                + OPERATOR_COLUMN + " text, "
                + COUNTRY_COLUMN + " text, "
                + FIRST_INSTALL_COLUMN + " integer, "
                + UPDATE_FROM_COLUMN + " integer, "
                + UPDATE_COUNT_COLUMN + " integer, "
                + SENT_COLUMN + " integer " + ")   ";
           
        database.execSQL(CREATE_TABLE_SQL);
        
	}

	/**
	 * A column added with ALTER TABLE goes after every existing column, so referer_id becomes
	 * index 17 of mst_referrer; getReferrerRecord depends on that position.
	 */
	private static void addRefererIdColumn(SQLiteDatabase database) {
		
        String ALTER_TABLE_SQL = "ALTER TABLE " + REFERRER_TABLE + " "   
                + " ADD COLUMN " + BILLING_REFERER_ID_COLUMN + " text ";
        
        database.execSQL(ALTER_TABLE_SQL);
        
	}

	private static void createBillingTable(SQLiteDatabase database) {
		
        String CREATE_BILLING_TABLE_SQL = "CREATE TABLE " + BILLING_TABLE + " ( " 
                + ID_COLUMN + " integer PRIMARY KEY, "
                + BILLING_REFERER_ID_COLUMN + " text , "
                + BILLING_ORDER_ID_COLUMN + " text, "
                + BILLING_PRODUCT_ID_COLUMN + " text, "
                + BILLING_PURCHASE_TIME_COLUMN + " text, "
                + BILLING_PURCHASE_STATE_COLUMN + " integer , "
                + BILLING_PAYLOAD_COLUMN + " text , "
                + SENT_COLUMN + " integer " + ")   ";

        database.execSQL(CREATE_BILLING_TABLE_SQL);
        
	}

	/**
	 * Shared by onCreate and onUpgrade, so fresh installs and upgraded databases end with the same
	 * tables and columns.
	 */
	private static void createBillingSchema(SQLiteDatabase database) {

		addRefererIdColumn(database);
		createBillingTable(database);
		
	}

	private static void logDebug(String message) {
		Log.d(TAG, message);
	}

	private void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Runs on the caller's thread; Toast needs a thread with a Looper, such as the main thread.
	 */
	private void logAndToast(String message) {
		logDebug(message);
		showToast(message);
	}
	
	public final synchronized boolean insertReferrer(ContentValues contentValue) { 

		boolean result = false;
        SQLiteDatabase database = this.getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        long i = database.insert(REFERRER_TABLE, "", contentValue);
        result = i != -1;
        
        database.close();
        
        return result;
        
	} 

	public final synchronized boolean isSentForVersion(String pkgName, int versionCode) {
		
        SQLiteDatabase database = this.getWritableDatabase();
		// Package name and version code are placed straight into the SQL text instead of being
		// passed as bound arguments.
		String selectClause = PACKAGE_NAME_COLUMN + "=" + "'"+ pkgName + "'" + " and " + VERSION_CODE_COLUMN + " = " + versionCode + " ";
		// Newest row first, so only the latest record for this package and version decides the
		// answer.
		String sortOrder = ID_COLUMN + " DESC ";

		try {

			Cursor cursor = database.query(REFERRER_TABLE, new String[]{SENT_COLUMN}, 
								selectClause, null, null, null, sortOrder);
			
			try {

				// No matching row falls through to the final return false.
				if (cursor.moveToNext()) {
				
					int sent = cursor.getInt(0);
					
					if (sent == 1)
						return true;
					else
						return false;
				
				}

			} catch (Exception e) {
				// Rethrowing lets the finally block close the cursor; the outer catch then turns
				// the error into false.
				throw e;
			} finally {
				cursor.close();
			}

			
		} catch (Exception e) {
			
			return false;
			
		} finally {
			
			database.close();
			
		}
		
		return false;
	}

	public final synchronized boolean markReferrerSent(String pkgName, String installDate) {

		boolean updateSuccess = false;
		
		// Runs before the update, and its result does not affect what this method does.
		checkDuplicateOrder(pkgName, installDate);
		
        SQLiteDatabase database = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		
		contentValues.put(SENT_COLUMN, 1);
		// Marks every row with this package and install date as sent; the result is true when at
		// least one row changed.
		updateSuccess = database.update(REFERRER_TABLE, contentValues , PACKAGE_NAME_COLUMN + " = '" + pkgName + "'"
				+ " AND " + DATE_COLUMN + " = '" + installDate + "'", null)
				!= 0;
		
		database.close();
		
		return updateSuccess;
		
	}
	
	public final synchronized boolean insertBillingRecord(ContentValues contentValue) { 

		boolean result = false;
        SQLiteDatabase database = this.getWritableDatabase();
        long i = database.insert(BILLING_TABLE, "", contentValue);
        result = i != -1;
        
        database.close();
        
        return result;
        
	} 

	public final synchronized boolean markBillingSent(String refererId, String orderId) {

		boolean updateSuccess = false;
		
        SQLiteDatabase database = getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		
		contentValues.put(SENT_COLUMN, 1);
		// The referer id is matched as a substring through LIKE, while the order id must match
		// exactly.
		String whereClause = BILLING_REFERER_ID_COLUMN + " LIKE ? " + " AND " + BILLING_ORDER_ID_COLUMN + " = ?";
		// Example: refererId "ab" matches stored ids "ab" and "xaby". String.valueOf turns a null
		// orderId into the text "null".
		String[] whereArgs = { "%" + refererId + "%", String.valueOf(orderId) };
		updateSuccess = database.update(BILLING_TABLE, contentValues, whereClause, whereArgs) != 0;
		
		database.close();
		
		return updateSuccess;
		
	}
	
	public final synchronized HashMap getReferrerMap(String packageName) {
		
		// A synchronized method calling another on the same instance is allowed because Java
		// monitors are reentrant.
		return getReferrerRecord(packageName);
		
	}
	
	public final synchronized boolean referrerExists(String packageName, String installDate) {
		
		boolean exists = false;
		
        SQLiteDatabase database = this.getWritableDatabase();
		String selectClause = PACKAGE_NAME_COLUMN + "=" + "'"+ packageName + "'" + "  and "
				+ DATE_COLUMN + "=" + "'"+ installDate + "'" + " " ;
		
		try {
			
			Cursor cursor = database.query(REFERRER_TABLE, null, selectClause, null, null, null, null);
			
			// True when any row has this package and date; an error gives false.
			exists = cursor.moveToNext();
			
			cursor.close();

		} catch (Exception e) {
			
			return false;
			
		} finally {

			database.close();
			
		}

        return exists;
        
	}
	
	/**
	 * Returns the unsent billing rows whose referer id contains the given text, newest first. All
	 * values are converted to strings. The list is empty when nothing matches, and null when the
	 * query fails.
	 */
	public final synchronized ArrayList getUnsentBillingRecords(String refererId) {

		ArrayList<ContentValues> payloads = new ArrayList<ContentValues>();
		ContentValues contentValue;
		String id;
		
        SQLiteDatabase database = this.getWritableDatabase();

        String selectClause = BILLING_REFERER_ID_COLUMN + " LIKE ? " + " and " + SENT_COLUMN + "=" + "0";
		String[] selectArgs = { "%" + refererId + "%" };
		String sortOrder = ID_COLUMN + " DESC ";
		
		try {
			
			Cursor cursor = database.query(BILLING_TABLE, null, selectClause, selectArgs, null, null, sortOrder); 
			
			while(cursor.moveToNext()) {
	
				contentValue = new ContentValues();
				
				// The column indexes 0 to 7 follow the column order in createBillingTable.
				id	= Integer.toString( cursor.getInt(0) );					    
				contentValue.put(ID_COLUMN, id);
	
				contentValue.put(BILLING_REFERER_ID_COLUMN, cursor.getString(1));
				contentValue.put(BILLING_ORDER_ID_COLUMN, cursor.getString(2));
				contentValue.put(BILLING_PRODUCT_ID_COLUMN, cursor.getString(3));
				contentValue.put(BILLING_PURCHASE_TIME_COLUMN, cursor.getString(4));	
				contentValue.put(BILLING_PURCHASE_STATE_COLUMN, Integer.toString(cursor.getInt(5)));	
				contentValue.put(BILLING_PAYLOAD_COLUMN, cursor.getString(6));	
				contentValue.put(SENT_COLUMN, Integer.toString(cursor.getInt(7)));	
				payloads.add(contentValue );
				
			} 
			
			cursor.close();

		} catch (Exception e) {
			
			return null;
			
		} finally {

			database.close();
			
		}

		return payloads;
		
	}

	/**
	 * Returns the newest unsent referrer row for the package as a map keyed by column name.
	 * Integer columns are converted to strings. The map is empty when no row matches, and null
	 * when the query fails.
	 */
	public final synchronized HashMap getReferrerRecord(String pkgName) {

		SQLiteDatabase database = this.getWritableDatabase();
		HashMap contentValueMap = new HashMap();
		
        String selectClause = PACKAGE_NAME_COLUMN + "=" + "'"+ pkgName + "'";
		String installedClause = selectClause + " and " + SENT_COLUMN + "=" + "0";
		String sortOrder = ID_COLUMN + " DESC ";
		
		try {
			
			// The limit "1" means the loop below runs at most once.
			Cursor cursor = database.query(REFERRER_TABLE, null, installedClause, null, null, null, sortOrder, "1"); 
			
			while(cursor.moveToNext()) {
			
				String id	= Integer.toString( cursor.getInt(0) );					    
				contentValueMap.put(ID_COLUMN, id );
	
				contentValueMap.put(REFERRER_COLUMN, cursor.getString(1));
				contentValueMap.put(DATE_COLUMN, cursor.getString(2));
				contentValueMap.put(APP_NAME_COLUMN, cursor.getString(3));
				contentValueMap.put(PACKAGE_NAME_COLUMN, cursor.getString(4));
				contentValueMap.put(VERSION_CODE_COLUMN, cursor.getString(5));
				contentValueMap.put(VERSION_NAME_COLUMN, cursor.getString(6));
				contentValueMap.put(BRAND_COLUMN, cursor.getString(7));
				contentValueMap.put(MANUFACTURER_COLUMN, cursor.getString(8));
				contentValueMap.put(MODEL_COLUMN, cursor.getString(9));							
				contentValueMap.put(OS_VERSION_COLUMN, cursor.getString(10));	
				contentValueMap.put(OPERATOR_COLUMN, cursor.getString(11));
				contentValueMap.put(COUNTRY_COLUMN, cursor.getString(12));
				contentValueMap.put(FIRST_INSTALL_COLUMN, Integer.toString(cursor.getInt(13)));
				contentValueMap.put(UPDATE_FROM_COLUMN, Integer.toString(cursor.getInt(14)));
				contentValueMap.put(UPDATE_COUNT_COLUMN, Integer.toString(cursor.getInt(15)));
				contentValueMap.put(SENT_COLUMN, Integer.toString(cursor.getInt(16)));
				// Index 17 is the referer_id column added last by addRefererIdColumn.
				contentValueMap.put(BILLING_REFERER_ID_COLUMN, cursor.getString(17));
				
			} 
			
			cursor.close();

		} catch (Exception e) {
			
			return null;
			
		} finally {

			database.close();
			
		}

		return contentValueMap;
		
	}
	
	/**
	 * Returns the first-install flag, version code and update count, in that order, from the row
	 * with the highest version code for the package. Example: with rows at version codes 3 and 5,
	 * the row with 5 is used. All three values stay -1 when no row matches or the query fails.
	 */
	public final synchronized int[] getInstallStats(String pkgName) {
		
		int[] stats = new int[]{-1, -1, -1};
		
        SQLiteDatabase database = this.getWritableDatabase();
        // Unlike the other lookups, the package name is bound as a ? argument.
        String selectClause = PACKAGE_NAME_COLUMN + " = ?";
		String sortOrder = VERSION_CODE_COLUMN + " DESC ";
		
		try {
			
			Cursor c = database.query(
					REFERRER_TABLE,  					// The table to query 
					new String[] { FIRST_INSTALL_COLUMN, VERSION_CODE_COLUMN, UPDATE_COUNT_COLUMN }, 							// The columns to return 
					selectClause,         				// The columns for the where clause 		 		
					new String[] {pkgName}, 			// The values for the where clause    
					null,                    			// don't group the rows    
					null,               				// don't filter by row groups     
					sortOrder           				// The sort order   
			);
	
			if(c.moveToNext()) {
				
				stats[0] = c.getInt(0);
				stats[1] = c.getInt(1);
				stats[2] = c.getInt(2);
				
			}
	
			c.close();

		} catch (Exception e) {
			
			stats[0] = -1;
			stats[1] = -1;
			stats[2] = -1;
			return stats;
			
		} finally {
			
			database.close();
			
		}
		
		return stats;
		
	}

	// Builds the duplicate selection but runs no query; always reports no duplicate.
	private synchronized boolean checkDuplicateOrder(String pkgName, String installDate) {

		boolean duplicate = false;
        SQLiteDatabase database = this.getWritableDatabase();

		String selection = PACKAGE_NAME_COLUMN + " = '" + pkgName + "'"
		                      + " AND " + SENT_COLUMN + " = 1 "
		                      + " AND NOT " + DATE_COLUMN + " = '" + installDate + "'"
		                      + " ";

		database.close();

		return duplicate;
		
	}

	@Override
	public synchronized void onCreate(SQLiteDatabase database) {
		
		createReferrerTable(database);
		createBillingSchema(database);
		
	}

	@Override
	public synchronized void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

		// Any other pair of old and new versions leaves the database unchanged.
		if((oldVersion == 1) && (newVersion == 2))
			createBillingSchema(database);
		
	}

}
