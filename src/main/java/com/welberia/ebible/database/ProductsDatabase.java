/*
 * Keeps the catalogue of purchasable products in a SQLite table and mirrors its rows in an
 * in-memory map keyed by product id. The singleton loads the whole table into the map when it is
 * first built. Inserts, updates and deletes then change the map and the table together while
 * holding the map's lock, and most list and lookup methods read only the map. Lookups by id, by
 * store id and for the supporter product instead query the table and return newly built Product
 * objects. ProductCursor is a typed cursor whose getters read columns by name, and
 * readProductFromCursor and getContentValues convert between a row and a Product.
 */
package com.welberia.ebible.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.android.vending.billing.util.Consts;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.Product;
import com.welberia.ebible.utils.PhoneStorage;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductsDatabase {
	
	/**
	 * Connection handed out by CustomApplication.openDataBase; every query and write in this class
	 * goes through it.
	 */
	private SQLiteDatabase db;
	public final static String TABLE_NAME = "purchases";
	/**
	 * Column names here must match the keys used in getContentValues and the names read by
	 * ProductCursor, because both look columns up by string.
	 */
	public final static String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ( " +
		"product_cat TEXT, " +
		"product_name TEXT, " +
		"product_id INTEGER, " +
		"play_store_id TEXT, " +
		"product_basic_price INTEGER, " +
		"product_pro_price INTEGER, " +
		"product_description TEXT, " +
		"photo_file_name TEXT, " +
		"product_purchase_state INTEGER, " +		
		"product_offline_state INTEGER " +		
		" )";
	
	public final static String SELECT_ALL_PURCHASES = "SELECT * FROM " + TABLE_NAME;
	/**
	 * Filters on product_cat; getSupporterProduct binds "pro", so the name describes that one use
	 * rather than the query itself.
	 */
	public final static String SELECT_SUPPORTER_PRODUCT = "SELECT * FROM " + TABLE_NAME + " WHERE product_cat = ?;";
	public final static String SELECT_PRODUCT_BY_ID = "SELECT * FROM " + TABLE_NAME + " WHERE product_id = ?;";	
	public final static String SELECT_PRODUCT_BY_STORE_ID = "SELECT * FROM " + TABLE_NAME + " WHERE play_store_id = ?;";	
			
	/**
	 * Lazily created by getInstance and dropped by releaseObject, so the next getInstance rebuilds
	 * the cache from the table.
	 */
	private static ProductsDatabase instance = null;
	/**
	 * Cache of all rows, keyed by mID; it also serves as the lock for every change to the cache
	 * and the table.
	 */
	private HashMap<Integer, Product> productsMap;		

	/**
	 * The first call opens the database and reads the whole table, so that cost falls on whichever
	 * caller comes first.
	 */
	public static ProductsDatabase getInstance() {
		if (instance == null) {
			instance = new ProductsDatabase();
		}
		return instance;
	}

	private ProductsDatabase() {
		db = CustomApplication.openDataBase();
		
		if (productsMap == null) {
			productsMap = new HashMap<Integer, Product>();
		}
		
		// The map must be filled before any getter runs, because the list methods never query the
		// table.
		populateCacheFromDB();
	}	

	private void populateCacheFromDB() {
		ProductCursor cursor = (ProductCursor)db.rawQueryWithFactory(
	        	new ProductCursor.Factory(), SELECT_ALL_PURCHASES, null, null);
		
		// On an empty table moveToFirst returns false and the loop below runs zero times, leaving
		// the map empty.
		cursor.moveToFirst();
		
    	synchronized (productsMap) {
			// If two rows share a product_id, the later row replaces the earlier one in the map,
			// so the map can hold fewer entries than the table has rows.
			for (int i = 0; i < cursor.getCount(); i++) {
				Product item = readProductFromCursor(cursor);
				productsMap.put(item.mID, item);
				cursor.moveToNext();
			}
		}

		cursor.close();
	}	
	
	/*
	 * this method make sure all products are unique in map and database, 
	 * return false if the product is already present;
	 * XHOSA and RVC are never stored and still return true
	 */
	public boolean insertProduct(Product product) {		    
	    // Uniqueness is checked against the map only, so a row that is in the table but not in the
	    // cache would be inserted a second time.
	    boolean isInserted = true;
	    if(product.mName.compareToIgnoreCase("XHOSA") == 0 || product.mName.compareToIgnoreCase("RVC") == 0) 
	    	return true;
	    
		synchronized (productsMap) {
			if (productsMap.containsKey(product.mID)) {
				isInserted = false;
			} else { // key is not present
				// The map is written before the table; both writes happen under the same lock, so
				// readers that take the lock never see one without the other.
				productsMap.put(product.mID, product);
				
				// insert into database
				ContentValues initialValues = getContentValues(product);
				db.insert(TABLE_NAME, null, initialValues);
			}		
	    }
		
        return isInserted;
	} // insertProduct
	
	/**
	 * Does nothing when the id is not cached, so it never creates a row; use insertProduct for new
	 * products.
	 */
	public void updateProduct(Product product) {
		synchronized (productsMap) {
			if (productsMap.containsKey(product.mID)) {
				productsMap.remove(product);
				
				ContentValues initialValues = getContentValues(product);
				// The row is matched by product_id, the same key the map uses.
				db.update(TABLE_NAME, initialValues, "product_id = ?", new String[] { Integer.toString(product.mID) });
				// The cached entry becomes the object passed in, so callers holding the previous
				// object for this id will no longer see later changes.
				productsMap.put(product.mID, product);
			}
		}
	}
	
	
	/**
	 * Reads the row from the table, not from the cache, so the Product returned is a new object
	 * that then replaces the cached one; it returns null, and writes nothing, when no row has this
	 * id.
	 */
	public Product updateProductByID(int productId, Consts.PurchaseState purchaseState) {
		Product product = getProductById(productId);
		if (product != null) {
			product.mPurchaseState = purchaseState;
			updateProduct(product);
		}
		return product;
	}

	
	public Product updateProductByStoreID(String productId, Consts.PurchaseState purchaseState) {
		Product product = getProductByStoreId(productId);
		if (product != null) {
			product.mPurchaseState = purchaseState;
			updateProduct(product);
		}
		return product;
	} 
	
	/**
	 * An id that is absent is not an error: both the map removal and the delete affect nothing.
	 */
	public void deleteProductByID(int productID) {
		synchronized (productsMap) {			
			productsMap.remove(productID);

			String[] whereArgs = { Integer.toString(productID) };
			db.delete(TABLE_NAME, "product_id = ?", whereArgs);
		} // delete
	}	
	
	public void deleteAll() {
		synchronized (productsMap) {			
			db.delete(TABLE_NAME, null, null);			
			productsMap.clear();
		} // delete
	}
	
	/**
	 * Every product except the one isKJV reports is set back to not purchased and not offline, and
	 * each change is written to the table through updateProduct.
	 */
	public void resetProductsDatabase() {               	
		for (Product p : productsMap.values()) {			
			if(p.isKJV() == false) {
				p.mPurchaseState = Consts.PurchaseState.NOTPURCHASED;
				p.mIsOfflineTranslation = false;
				getInstance().updateProduct(p);				
			}
		}
	}
	
	/**
	 * Offline state rules: a product named "kjv" is always offline; if the user is neither a
	 * supporter nor the owner of the product, it is not offline; otherwise it becomes offline when
	 * PhoneStorage finds the translation, and its current flag is kept when it does not.
	 */
	public void refreshOfflineTranslationsStates() {	
		for (Product p : productsMap.values()) {
			if(p.mName.equalsIgnoreCase("kjv"))
				p.mIsOfflineTranslation = true;
			else {
				if(!CustomApplication.getUser_2().isSupporter() && !p.isPurchased()) 
					p.mIsOfflineTranslation = false;
				else {
					if(PhoneStorage.isTranslationExist(p.mName))
						p.mIsOfflineTranslation = true;
				}
			}
			
			// Products taken from the map are already cached, so insertProduct returns false and
			// updateProduct saves them. For XHOSA or RVC insertProduct returns true, so the update
			// is skipped and their new state stays in memory only.
			if(!getInstance().insertProduct(p)) {		
				getInstance().updateProduct(p);
			}
		}
	}		 
	
	/**
	 * Returns products whose category is "bible", in any letter case, and whose offline flag is
	 * set, in the map's iteration order.
	 */
	public ArrayList<Product> getOfflineTranslations() {	   	
		ArrayList<Product> translationProducts = new ArrayList<Product>();
		for (Product p : productsMap.values()) {
			if (p.mCategory.equalsIgnoreCase("bible") && p.isOfflineTranslation()) {
				translationProducts.add(p);
			}
		}
		return translationProducts;
	}
	
	/**
	 * Name and category are compared without regard to case; returns null when no translation has
	 * that name.
	 */
	public Product getTranslation(String translationName) {		
		for (Product p : productsMap.values()) {
			if (p.mCategory.equalsIgnoreCase("bible") && p.mName.equalsIgnoreCase(translationName)) {
				return p;
			}
		}
		return null;
	}	
	
	/**
	 * Returns a new list, so callers can change the list without touching the cache, although the
	 * Product objects in it are the cached ones.
	 */
	public ArrayList<Product> getAllProducts() {	   
		ArrayList<Product> allProducts = new ArrayList<Product>();
		for (Product p : productsMap.values()) {		
			allProducts.add(p);
		}
		return allProducts;
	}	

	public ArrayList<Product> getStudyResources() {
		ArrayList<Product> studyResources = new ArrayList<Product>();
		for (Product p : productsMap.values()) {
			if(p.mCategory.equalsIgnoreCase("commentary") ||
					p.mCategory.equalsIgnoreCase("dictionary") ||
					p.mCategory.equalsIgnoreCase("concordance")) {
				studyResources.add(p);
			}
		}
		return studyResources;
	}

	/**
	 * Leaves out the supporter category and any product whose photo name is the literal text
	 * "null".
	 */
	public ArrayList<Product> getAllProductsWithPhoto() {	   
		ArrayList<Product> allProducts = new ArrayList<Product>();
		for (Product p : productsMap.values()) {
			if(!p.mCategory.equalsIgnoreCase("pro") && p.mPhotoFileName.equals("null") == false)
				allProducts.add(p);
		}
		return allProducts;
	}	
	
	public ArrayList<Product> getAllTranslations() {	   
		ArrayList<Product> allTranslationProducts = new ArrayList<Product>();
		for (Product p : productsMap.values()) {
			if (p.mCategory.equalsIgnoreCase("bible"))
				allTranslationProducts.add(p);
		}
		return allTranslationProducts;
	}	
	
	/**
	 * Returns false both for a translation that is not offline and for a name that matches no
	 * translation.
	 */
	public boolean isOfflineTranslation(String translationName) {		
		for (Product p : productsMap.values()) {
			if (p.mCategory.equalsIgnoreCase("bible") && p.mName.equalsIgnoreCase(translationName)) {
				return p.isOfflineTranslation();
			}
		}
		return false;
	}
			
	/**
	 * Queries the table rather than the map; if several rows share the id, only the first one
	 * returned is used.
	 */
	public Product getProductById(int id) {		
		ProductCursor cursor = (ProductCursor)db.rawQueryWithFactory(
	        	new ProductCursor.Factory(), SELECT_PRODUCT_BY_ID,
	            new String[] { Integer.toString(id) }, null);

		Product item = null;
		cursor.moveToFirst();
		// A result with no rows leaves item null, which the update methods use to decide that
		// there is nothing to change.
		if(cursor.getCount() > 0) {
			item = readProductFromCursor(cursor);			
		}
		cursor.close();
		return item;
	}
	
	public Product getProductByStoreId(String id) {		
		ProductCursor cursor = (ProductCursor)db.rawQueryWithFactory(
	        	new ProductCursor.Factory(), SELECT_PRODUCT_BY_STORE_ID,
	            new String[] { id }, null);

		Product item = null;
		cursor.moveToFirst();
		if(cursor.getCount() > 0) {
			item = readProductFromCursor(cursor);			
		}
		cursor.close();
		return item;
	}

	public ArrayList<Product> getProducts(String category) {		
		ArrayList<Product> products = new ArrayList<Product>();
		for (Product p : productsMap.values()) {
			if (p.mCategory.equalsIgnoreCase(category))
				products.add(p);
		}
		return products;
	}	
	
	/**
	 * Returns the first row whose category is exactly "pro"; unlike getProducts, this comparison
	 * is done by SQLite and is case-sensitive.
	 */
	public Product getSupporterProduct() {		
		ProductCursor cursor = (ProductCursor)db.rawQueryWithFactory(
	        	new ProductCursor.Factory(), SELECT_SUPPORTER_PRODUCT,
	            new String[] { "pro" }, null);

		Product item = null;
		cursor.moveToFirst();
		if(cursor.getCount() > 0) {
			item = readProductFromCursor(cursor);			
		}
		cursor.close();
		return item;
	}
	

	/**
	 * Reads the row the cursor is on now, so callers must position the cursor first.
	 */
	private Product readProductFromCursor(ProductCursor cursor) {
		Product item = new Product();
		item.mCategory = cursor.getProductCat();
		item.mName = cursor.getProductName();
		item.mID = cursor.getProductId();
		item.mPlayStoreId = cursor.getPlayStoreId();
		item.mBasicPrice = cursor.getProductBasicPrice();
		item.mSupPrice = cursor.getProductProPrice();
		// The column holds the ordinal written by getContentValues, and
		// Consts.PurchaseState.valueOf turns it back into a state.
		item.mPurchaseState = Consts.PurchaseState.valueOf(cursor.getProductPurchaseStatus());
		item.mDescription = cursor.getProductDescription();
		item.mPhotoFileName = cursor.getProductImageName();
		// Stored as 1 or 0; getProductOfflineState treats only 1 as true, so a stored 2 would read
		// back as false.
		item.mIsOfflineTranslation = cursor.getProductOfflineState();				
		return item;
	} 
	
	private ContentValues getContentValues(Product product) {
		ContentValues updateValues = new ContentValues();
		updateValues.put("product_cat", product.mCategory);
		updateValues.put("product_name", product.mName);
		updateValues.put("product_id", product.mID);
		updateValues.put("play_store_id", product.mPlayStoreId);
		updateValues.put("product_basic_price", product.mBasicPrice);
		updateValues.put("product_pro_price", product.mSupPrice);
		// Saved as the enum ordinal, so reordering the PurchaseState constants would change how
		// rows already stored are read.
		updateValues.put("product_purchase_state", product.mPurchaseState.ordinal());
		updateValues.put("product_description", product.mDescription);	
		updateValues.put("photo_file_name", product.mPhotoFileName);
		updateValues.put("product_offline_state", (product.mIsOfflineTranslation)? 1: 0);			
		
		return updateValues;
	}

	private static class ProductCursor extends SQLiteCursor {        
        /**
         * Passed to rawQueryWithFactory so the cursor it returns is a ProductCursor, which makes
         * the casts in the query methods succeed.
         */
        public static class Factory implements SQLiteDatabase.CursorFactory {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
					String editTable, SQLiteQuery query) {
				return new ProductCursor(db, masterQuery, editTable, query);
			}
        }

    	private ProductCursor(SQLiteDatabase db, 
    			SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            super(db, driver, editTable, query);
        }

    	/**
    	 * Each getter looks its column up by name; getColumnIndexOrThrow throws
    	 * IllegalArgumentException if the query result has no such column.
    	 */
    	public String getProductCat() {
        	return getString(getColumnIndexOrThrow("product_cat"));
        }
    	
    	public String getProductName() {
        	return getString(getColumnIndexOrThrow("product_name"));
        }
    	
    	public int getProductId() {
        	return getInt(getColumnIndexOrThrow("product_id"));
        }    
    	
    	public String getPlayStoreId() {
        	return getString(getColumnIndexOrThrow("play_store_id"));
        }   
    	    	
    	public int getProductBasicPrice() {
        	return getInt(getColumnIndexOrThrow("product_basic_price"));
        }
    	
    	public int getProductProPrice() {
        	return getInt(getColumnIndexOrThrow("product_pro_price"));
        }  
    	
    	public int getProductPurchaseStatus() {
        	return getInt(getColumnIndexOrThrow("product_purchase_state"));
        }
    	
    	public String getProductDescription() {
        	return getString(getColumnIndexOrThrow("product_description"));
        }
    	
    	public String getProductImageName() {
        	return getString(getColumnIndexOrThrow("photo_file_name"));
        }
    	
    	public boolean getProductOfflineState() {      
    		int available = getInt(getColumnIndexOrThrow("product_offline_state"));
    		return (available == 1)? true : false;
        }    
	}
	
	/**
	 * Clears and drops the cached map along with the instance; the next getInstance builds a new
	 * map from the table.
	 */
	public static void releaseObject() {
	   	 if(instance != null) {
	   		 instance.productsMap.clear();
	   		 instance.productsMap = null;
	   		 instance = null;
	   	 }
	}	
	
}
