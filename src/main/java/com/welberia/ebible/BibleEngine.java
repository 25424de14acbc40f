/*
 * Static helpers that link the app's local databases with its server. They rebuild a bundled
 * database from asset parts, sync the journal and bookmarks, report purchases, and refresh the
 * product and reading-plan tables. They also fetch scripture chapters and search results, and turn
 * voice-recognizer output into navigation. Most methods pair a JsonClient request with a database
 * singleton and return a boolean or null to mark failure. pull is the network path that query,
 * scripture and downloadScripture share, and it fills the scripture cache. updateReadingPlans
 * calls updatePlansSubscriptions only after the local plan rows have been matched to the server
 * list.
 */
package com.welberia.ebible;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.android.vending.billing.helper.Purchase;
import com.android.vending.billing.util.Consts;
import com.welberia.ebible.ad.ActivityHandler;
import com.welberia.ebible.database.HighlightDataBase;
import com.welberia.ebible.database.PlansDatabase;
import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.database.ScriptureDataBase;
import com.welberia.ebible.explain.parsers.JsonParser;
import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.plans.Plan;
import com.welberia.ebible.plans.PlanSyncEngine;
import com.welberia.ebible.scripture.data.Scripture;
import com.welberia.ebible.usertasks.BackgroundJobsThreadPool;
import com.welberia.ebible.usertasks.SyncBookmarksTask;
import com.welberia.ebible.usertasks.URLMaker;
import com.welberia.ebible.utils.PhoneStorage;
import com.welberia.ebible.utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BibleEngine {
    
    protected static final String TAG = "BibleEngine";
    
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private BibleEngine() {
    }
    
    /**
     * Joins the numbered asset parts into destPath, overwriting any existing file, and calls the
     * optional listener after each part. A failure to open destPath or any part returns false.
     */
    public static boolean copyExplainDataBase(OnProgressUpdateListener progressListener, String destPath) {
        try {
            Context context = CustomApplication.getAppContext();
            OutputStream mOutput = new FileOutputStream(destPath);
            try {
            int mLength;
            // read returns -1 at end of stream, which ends the inner loop; each pass writes only
            // the bytes actually read.
            byte[] mBuffer = new byte[1024];
            
            // The 77 asset parts are appended in ascending order into one file, so their order
            // defines the file's content. An IOException ends the copy after printing the trace,
            // and false tells the caller the file is incomplete.
            for (int i = 1; i <= 77; i++ ) {
                InputStream mInput = context.getAssets().open("explain_db.part." + i);
                try {
                while ((mLength = mInput.read(mBuffer)) > 0) {
                    mOutput.write(mBuffer, 0, mLength);
                }
                // Float division, then truncation by the cast: after part 38 the value is
                // 38/77*100 = 49.35, so 49 is reported, and after part 77 it is exactly 100.
                int progress = (int) (((float) i / (float) 77) * 100);
                if (progressListener != null) {
                        progressListener.onProgress(progress);
                }
                } finally {
                // Closing in finally releases each part even when a write throws, before the
                // exception reaches the outer catch.
                mInput.close();
                }
            }
            // Flushed before the outer finally closes the stream, so buffered bytes reach the file
            // on success.
            mOutput.flush();
            } finally {
            mOutput.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Synchronized on the class, so two syncs never run at once. Each call reads the stored
     * last-update time, asks the server for journal changes since then, and passes the JSON object
     * to updateDataBase. It returns true only if the request, parsing and update all finish; a
     * JSONException or NullPointerException leaves success false.
     */
    public static synchronized boolean syncUserJournal() {
        boolean success = false;
        // The unix_time value is appended below, so the query ends as unix_time=<stored time>.
        String url = "https://" + App.getServer() + "/journal_changes.json?unix_time=";
        HighlightDataBase db = HighlightDataBase.getInstance();
        long lastUpdateTime = db.getLastUpdateTime(CustomApplication.getAppContext());
        try {
            String resultString = JsonClient.SendHttpGet(url + lastUpdateTime);
            JSONObject obj = new JSONObject(resultString);
            db.updateDataBase(obj);
            success = true;
        } catch (JSONException e) {
            App.logError(TAG, "invalid returning JSON result", e);
        } catch (NullPointerException e) {
            
        }
        return success;
    }
    
    /**
     * Returns at once and gives no result; the task is built with a null argument and runs later
     * on the shared background pool.
     */
    public static void syncUserBookmarks() {
        BackgroundJobsThreadPool threadPool = CustomApplication.getBackgroundThreadPool();
        SyncBookmarksTask task = new SyncBookmarksTask(null);
        threadPool.submitTask(task);
    }
    
    /**
     * Sends {"purchase": {...}, "transaction": {...}} to the purchases endpoint. It returns false
     * on a JSONException or a null response. Any non-null response counts as success, and its
     * content is not inspected.
     */
    public static boolean purchaseOfflineTranslation(Product prod, String orderId, int price) {
        boolean success = true;
        JSONObject result = new JSONObject();
        JSONObject purchaseJson = new JSONObject();
        JSONObject transactionJson = new JSONObject();
        // Billing service 0 maps to "google" and 1 to "amazon"; any other value keeps the "google"
        // default.
        String processor_id = "google";
        if (App.getBillingService() == 0) processor_id = "google";
        else if (App.getBillingService() == 1) processor_id = "amazon";
        
        try {
            purchaseJson.put("price", price);
            purchaseJson.put("product_id", prod.mID);
            purchaseJson.put("pro_freebie", true);
            // accumulate on a key that is not yet present stores the value as put would, so
            // "purchase" holds a single object, not an array.
            result.accumulate("purchase", purchaseJson);
            
            transactionJson.put("processor_id", processor_id);
            // On staging, the product's store id is sent as the transaction id instead of orderId.
            if(App.isStaging())
                transactionJson.put("processor_trans_id", prod.mPlayStoreId);
            else
                transactionJson.put("processor_trans_id", orderId);
            transactionJson.put("statement", "User Downloaded Offline Translation: {" + prod.mName + "}");
            // This path sends an empty receipt.
            transactionJson.put("receipt_data", "");
            result.accumulate("transaction", transactionJson);
            
            // The same URL is read with a GET in getUserPurchases to list the user's purchases.
            String ulr = URLMaker.getCreatePurchasesURL();
            
            JSONObject resultString = JsonClient.SendHttpPost(ulr, result);
            if(resultString == null)
                return false;
            
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        
        return success;
    }
    
    
    /**
     * Uses the same request shape as purchaseOfflineTranslation. The product id comes from the
     * purchase's developer payload, the transaction id from a string resource, and the receipt
     * from the purchase token. The result rules also match: false on a null response or
     * JSONException, otherwise true.
     */
    public static boolean purchaseGoogleProMonthly(Purchase purchase, int price) {
        boolean success = true;
        JSONObject result = new JSONObject();
        JSONObject purchaseJson = new JSONObject();
        JSONObject transactionJson = new JSONObject();
        
        try {
            purchaseJson.put("price", price);
            purchaseJson.put("product_id", purchase.getDeveloperPayload());
            purchaseJson.put("pro_freebie", true);
            result.accumulate("purchase", purchaseJson);
            
            transactionJson.put("processor_id", "google");
            transactionJson.put("processor_trans_id", CustomApplication.getAppContext().getString(R.string.supporter_product));
            transactionJson.put("statement", "hello");
            transactionJson.put("receipt_data", purchase.getToken());
            result.accumulate("transaction", transactionJson);
            
            String ulr = URLMaker.getCreatePurchasesURL();
            
            JSONObject resultString = JsonClient.SendHttpPost(ulr, result);
            if(resultString == null)
                return false;
            
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        
        return success;
    }
    
    /**
     * Uses the same envelope with processor "amazon". The product id is sent as the string form of
     * mID, the transaction id is the response's user id, and the receipt is the receipt's purchase
     * token.
     */
    public static boolean purchaseAmazonProduct(Product prod, PurchaseResponse purchaseResponse, int price) {
        boolean success = true;
        JSONObject result = new JSONObject();
        JSONObject purchaseJson = new JSONObject();
        JSONObject transactionJson = new JSONObject();
        Receipt receipt = purchaseResponse.getReceipt();
        
        try {
            purchaseJson.put("price", price);
            purchaseJson.put("product_id", Integer.toString(prod.mID));
            purchaseJson.put("pro_freebie", true);
            result.accumulate("purchase", purchaseJson);
            
            transactionJson.put("processor_id", "amazon");
            transactionJson.put("processor_trans_id", purchaseResponse.getUserId());
            transactionJson.put("statement", "User Downloaded Offline Translation: {" + prod.mName + "}");
            transactionJson.put("receipt_data", receipt.getPurchaseToken());
            result.accumulate("transaction", transactionJson);
            
            String ulr = URLMaker.getCreatePurchasesURL();
            
            JSONObject resultString = JsonClient.SendHttpPost(ulr, result);
            if(resultString == null)
                return false;
            
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        
        return success;
    }
    
    /**
     * Downloads the product list, keeps known purchase states, sets the offline flag and upserts
     * every product, reporting progress per product. It returns false only when the HTTP response
     * is null.
     */
    public static boolean getProductList(OnProgressUpdateListener progressListener) {
        String urlProducts = "https://" + App.getServer() + "/products.json";
        String jsonString = JsonClient.SendHttpGet(urlProducts);
        User user = CustomApplication.getUser_2();
        
        if (jsonString != null) {
            ArrayList<Product> products = JsonParser.parseProductsJson(jsonString);
            int prodCount = products.size();
            int current = 0;
            
            //preserve old purchase state
            ArrayList<Product> prevProducts = ProductsDatabase.getInstance().getAllProducts();
            // KJV and unpurchased old rows are skipped. A purchased row's state is copied to the
            // first new product with the same store id, so a fresh list does not reset a purchase
            // the server did not mark.
            for (Product pOld : prevProducts) {
                if (pOld.isKJV() || pOld.isPurchased() == false)
                    continue;
                
                for (Product pNew : products) {
                    if (pNew.mPlayStoreId.equals(pOld.mPlayStoreId)) {
                        pNew.mPurchaseState = pOld.mPurchaseState;
                        break;
                    }
                }
            }
            
            // KJV (any case) is always offline. Any other product becomes offline only when the
            // user is a supporter or owns it, and its files exist on the phone. The flag is only
            // ever set here, never cleared.
            for (Product p : products) {
                if (p.mName.equalsIgnoreCase("kjv"))
                    p.mIsOfflineTranslation = true;
                
                if ((user.isSupporter() || p.isPurchased()) && PhoneStorage.isTranslationExist(p.mName)) {
                    p.mIsOfflineTranslation = true;
                }
                
                if (p.mName.equals("NRSV")) {
                }
                
                // insertProduct reports whether a row was added. If it was not, the existing row
                // is overwritten, so each product ends as exactly one current row.
                boolean isNew = ProductsDatabase.getInstance().insertProduct(p);
                if (!isNew)
                    ProductsDatabase.getInstance().updateProduct(p);
                
                current += 1;
                if (progressListener != null) {
                    // With 4 products, the third reports 3/4*100 = 75. An empty list never enters
                    // the loop, so prodCount is never a zero divisor here.
                    int progress = (int) (((float) current / (float) prodCount) * 100);
                    progressListener.onProgress(progress);
                }
            }
        } else {
            return false;
        }
        
        return true;
    }
    
    /**
     * Reads the user's purchases and writes each status into the products table. Entries are
     * handled in order, so a missing key (getString/getInt throw JSONException) stops the loop,
     * keeps the updates already made, notifies the app with 0 and returns false. A null or
     * unparsable response does the same.
     */
    public static boolean getUserPurchases() {
        String url = URLMaker.getCreatePurchasesURL();
        String resultString = JsonClient.SendHttpGet(url);
        boolean bProduct61Exists = false;
        Product supporterProd = ProductsDatabase.getInstance().getSupporterProduct();
        try {
            JSONArray array = new JSONArray(resultString);
            for (int in = 0; in < array.length(); in++) {
                JSONObject jsonPurchase = (JSONObject) array.get(in);
                JSONObject purchasedProduct = jsonPurchase.getJSONObject("purchase");
                int productId = purchasedProduct.getInt("product_id");
                String purchasedStatus = purchasedProduct.getString("status");
                String processor_id = purchasedProduct.getString("processor_id");
                String access_type = purchasedProduct.getString("access_type");
                // Entries with processor "apple" (any case) are skipped unless they are for the
                // supporter product. Example: supporter id 5, an entry for product 12 from "Apple"
                // is skipped, but one for product 5 is kept. With no stored supporter product,
                // nothing is skipped.
                if (supporterProd != null && supporterProd.mID != productId && processor_id != null
                            && processor_id.equalsIgnoreCase("apple"))
                    continue;

                Consts.PurchaseState purchaseStatus = Consts.PurchaseState.valueOfString(purchasedStatus);

                // The database is updated before the product 61 check, so that product's row is
                // written like any other.
                ProductsDatabase.getInstance().updateProductByID(productId, purchaseStatus);
                
                // access_type is forwarded with the product id, and the flag suppresses the
                // fallback message after the loop.
                if (productId == 61) {
                    ActivityHandler.getInstance().sendMessageTo(0, productId, access_type);
                    bProduct61Exists = true;
                }
            }
            
        } catch (JSONException e) {
            ActivityHandler.getInstance().sendMessageToApp(0);
            e.printStackTrace();
            return false;
        } catch (NullPointerException e) {
            ActivityHandler.getInstance().sendMessageToApp(0);
            e.printStackTrace();
            return false;
        }
        // Only reached when the whole array parsed, so this message is never sent together with
        // sendMessageToApp(0).
        if (!bProduct61Exists)
            ActivityHandler.getInstance().sendMessageTo(0, -1,
                    ActivityHandler.ID_AD_FREE_NOT_PURCHASED);
        return true;
    }

    /**
     * Replaces a plan's stored details with the server copy, marking the plan downloading and then
     * downloaded. It returns true only when a stream arrived and no IOException was thrown; with a
     * null stream nothing is changed.
     */
    public static boolean downloadPlanDetails(int plan_id) {
        boolean success = false;
        try {
            String url = URLMaker.getPlanDetailsURL(plan_id);
            InputStream resultStream = JsonClient.SendHttpGet_InputStream(url);
            if (resultStream != null) {
                Plan plan;
                try {
                // Old details are removed and the plan is marked downloading and saved before
                // parsing, so the stored row shows the in-progress state while the stream is read.
                PlansDatabase.getInstance().deletePlanDetails(plan_id);
                plan = PlansDatabase.getInstance().getPlanById(plan_id);
                plan.setDownloading();
                PlansDatabase.getInstance().updatePlan(plan);
                JsonParser.parsePlanDetailsJsonStream(resultStream);
                PlansDatabase.getInstance().getPlanDetailArray(plan_id);
                } finally {
                // The stream is closed whether or not parsing throws; an IOException here or above
                // skips the downloaded marking and leaves success false.
                resultStream.close();
                }
                // Re-read from the database, so setDownloaded starts from the stored row rather
                // than the object marked downloading above.
                plan = PlansDatabase.getInstance().getPlanById(plan_id);
                plan.setDownloaded();
                PlansDatabase.getInstance().updatePlan(plan);
                success = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns true without any network call when no update is due, when the user is logged out, or
     * when a plan task is pending. Otherwise it fetches the plan list, drops local plans the
     * server no longer lists, inserts new ones and refreshes changed ones. It then syncs
     * subscriptions, and records the update time only if all of that succeeds. A null plan-list
     * response returns false.
     */
    public static boolean updateReadingPlans() {
        boolean success = false;
        if (PlanSyncEngine.getInstance().checkReadingPlanUpdate() == false || CustomApplication.getUser_2().isLoggedIn() == false) {
            success = true;
        } else if (PlansDatabase.getInstance().isAnyPendingTask() ||
                PlansDatabase.getInstance().isAnyPendingTask()) {
            success = true;
        } else {
            PlanSyncEngine.getInstance().startListDownloading();
            String url = URLMaker.getPlansURL();
            String resultString = JsonClient.SendHttpGet(url);
            if (resultString != null) {
                ArrayList<Plan> plans = JsonParser.parsePlansJson(resultString);

                ArrayList<Plan> localPlans = PlansDatabase.getInstance().getReadingPlans();
                ArrayList<Integer> missingPlans = new ArrayList<Integer>();

                // Missing ids are gathered first and deleted in a second loop, so the list being
                // iterated is not changed during the scan. Membership uses the list's contains
                // check.
                for( Plan p : localPlans){
                    if(plans.contains(p) == false)
                        missingPlans.add(p.plan_id);
                }

                for(int plan_id : missingPlans){
                    PlansDatabase.getInstance().deletPlanById(plan_id);
                    PlansDatabase.getInstance().deletePlanDetails(plan_id);
                }

                for (Plan plan : plans) {
                    Plan oldPlan = PlansDatabase.getInstance().getPlanById(plan.plan_id);
                    // A plan with no local row is inserted as is and needs no change check.
                    if (oldPlan == null) {
                        PlansDatabase.getInstance().insertPlan(plan);
                        continue;
                    }
                    //its the local database time 
                    if (plan.updated_at.equalsIgnoreCase(oldPlan.updated_at) == false) {
                        // A different updated_at string (compared ignoring case) means the plan
                        // changed: its stored details are dropped and its row is overwritten with
                        // the server's.
                        PlansDatabase.getInstance().deletePlanDetails(plan.plan_id);
                        PlansDatabase.getInstance().updatePlan(plan);
                    }
                }

                if (updatePlansSubscriptions() == false)
                    return false;

                // Set only after both the plan list and subscriptions were applied, so any failure
                // leaves the check free to run again.
                PlanSyncEngine.getInstance().setDateOfTheLastUpdateNow();
                success = true;
            }
        }
        return success;
    }

    /**
     * A null response returns false and leaves local subscriptions untouched. Otherwise every plan
     * is unsubscribed first, and each plan the server lists is written back. Plans missing from
     * the response therefore end unsubscribed; a null parse result leaves all unsubscribed and
     * still returns true.
     */
    public static boolean updatePlansSubscriptions() {
        boolean success = false;
        String url = URLMaker.getSubscribedPlansURL();
        String resultString = JsonClient.SendHttpGet(url);
        if (resultString == null)
            return false;

        PlansDatabase.getInstance().unsubscribeAllPlans();
        final Collection<Plan> subscribed = JsonParser.parseSubscribedPlansJson(resultString);
        if (subscribed != null) {
            for (Plan plan : subscribed) {
                PlansDatabase.getInstance().updatePlan(plan);
            }
        }

        success = true;
        return success;
    }
    
    public static QueryResult query(String version, String keywords, String resultStartNumber) {
        
        // Spaces become '+' before URL-encoding, so the '+' is encoded too: "john 3" becomes
        // "john+3", then "john%2B3". resultStartNumber and version are appended without encoding.
        String rQuery = keywords.replace(" ", "+");
        QueryResult result = null;
        
        try {
            String encodedQuery = URLEncoder.encode(rQuery, "utf-8");
            String url = "https://" + App.getServer() + "/query?query=" + encodedQuery + "&start=" + resultStartNumber + "&translation=" + version;
            result = BibleEngine.pull(url);
        } catch (UnsupportedEncodingException e) {
            App.logError(TAG, "cannot encode the query " + rQuery, e);
        }
        
        // Null when encoding fails or when pull finds no usable response.
        return result;
    }
    
    /**
     * An offline translation is read from local data and skips both the cache and the network.
     * Otherwise the cached chapter is returned if present, else pull fetches it and caches it. The
     * URL is built first but used only on the network path.
     */
    public static QueryResult scripture(String translationCode, String book, Integer chapter) {
        String bibleType = CustomApplication.getBible().getBibleType(translationCode);
        String url = "https://" + App.getServer() + "/" + translationCode + "/" + CustomApplication.getBible().getBookURL(bibleType, book) + "/" + chapter;
        QueryResult result = null;
        
        boolean offlineTranslation = ProductsDatabase.getInstance().isOfflineTranslation(translationCode);
        if (offlineTranslation) {
            result = new QueryResult();
            Scripture scripture = com.welberia.ebible.scripture.data.Translation.getScripture(translationCode, book, chapter);
            result.setScripture(scripture);
        } else {
            result = ScriptureDataBase.getInstance().retrieveFromCache(translationCode, book, chapter);
            if (result == null)
                result = pull(url);
        }
        
        return result;
    }
    
    /**
     * Returns true when the chapter is already cached or its translation is offline, and makes no
     * request in those cases. Otherwise it pulls the chapter, which caches it, and returns whether
     * that produced a result.
     */
    public static boolean downloadScripture(String translation, String book, Integer chapter) {
        String bibleType = CustomApplication.getBible().getBibleType(translation);
        String url = "https://" + App.getServer() + "/" + translation + "/" + CustomApplication.getBible().getBookURL(bibleType, book) + "/" + chapter;
        QueryResult result = null;
        boolean exist = ScriptureDataBase.getInstance().existInCache(translation, book, chapter);
        exist |= ProductsDatabase.getInstance().isOfflineTranslation(translation);
        if (!exist) {
            result = pull(url);
        }
        return result != null || exist;
    }
    
    /**
     * Posts with no body and reads one of two response shapes. With "scriptures", the outer object
     * holds translation, book and chapter, while its "scriptures" object holds the verse array,
     * x_refs and foot_notes. With "keywords", it holds search items and a "total" count. Any other
     * shape, a null response or a JSONException yields null.
     */
    public static QueryResult pull(String url) {
        
        QueryResult queryResult = new QueryResult();
        JSONObject jsonResult = JsonClient.SendHttpPost(url, null);
        
        if (jsonResult != null) {
                try {
                if (jsonResult.has("scriptures")) {
                    JSONObject main = jsonResult.getJSONObject("scriptures");

                    String translation = jsonResult.getString("translation");
                    String book = jsonResult.getString("book");
                    Integer chapter = jsonResult.getInt("chapter");

                    Scripture scripture = new Scripture(translation, book, chapter);
                    scripture.setVerses(main.getJSONArray("scriptures"));
                    scripture.setXRefs(main.getJSONObject("x_refs"));
                    scripture.setFootNotes(main.getJSONObject("foot_notes"));
                    // Access time is stored in milliseconds since the epoch.
                    scripture.setAccessDate((new Date()).getTime());
                    
                    // Cached before returning, so a later scripture() call for the same chapter is
                    // served from ScriptureDataBase without a request.
                    ScriptureDataBase.getInstance().insertToCache(scripture);
                    
                    queryResult.setScripture(scripture);

                } else if (jsonResult.has("keywords")) {
                    queryResult.setSearchItems(jsonResult.getJSONArray("keywords"));
                    queryResult.setSearchItemsTotal(jsonResult.getInt("total"));
                    
                } else {
                    queryResult = null;
                }
            } catch (JSONException e) {
                App.logError(TAG, "failed to convert returning JSON result for query", e);
                queryResult = null;
            }
        } else {
                Utils.LOGD(TAG, "no search result");
            queryResult = null;
        }
        
        return queryResult;
    }

    /**
     * Tries the recognizer's candidates in order. Each one is rewritten so misheard phrases become
     * book names, then parsed. The first candidate that gives a usable location navigates or asks
     * the user, and the method returns. If none does, the original unrewritten matches are offered
     * with mode 1.
     */
    public static void handleVoiceRecognition(App activity, Intent data) {
        // Fill the list view with the strings the recognizer thought it could
        // have heard
        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        Iterator<String> i = matches.iterator();
        while (i.hasNext()) {
            String query = i.next();
            // replaceAll takes regular expressions and runs in the listed order, each output
            // feeding the next, so order matters. "huh bacchus" must be replaced before plain
            // "bacchus" on 540; otherwise it would become "huh habakkuk".
            query = query.replaceAll("do to rocky", "deuteronomy");
            query = query.replaceAll("do you trust me", "deuteronomy");
            query = query.replaceAll("do you to rocky", "deuteronomy");
            // Word boundaries keep "judges" from becoming "judgess", since "judge" inside "judges"
            // has no boundary after the "e".
            query = query.replaceAll("\\bjudge\\b", "judges");

            query = query.replaceAll("esra", "ezra");
            query = query.replaceAll("does raw", "ezra");
            query = query.replaceAll("as ra", "ezra");

            query = query.replaceAll("never mind", "nehemiah");
            query = query.replaceAll("need a hoya", "nehemiah");
            query = query.replaceAll("via via", "nehemiah");
            query = query.replaceAll("that a boy", "nehemiah");
            query = query.replaceAll("best buy", "nehemiah");

            query = query.replaceAll("excuses", "ecclesiastes");
            query = query.replaceAll("if you see is this", "ecclesiastes");
            query = query.replaceAll("iqcs is", "ecclesiastes");

            query = query.replaceAll("levitation", "lamentations");
            query = query.replaceAll("limitations", "lamentations");

            query = query.replaceAll("who is there", "hosea");

            query = query.replaceAll("oba diane", "obadiah");

            query = query.replaceAll("open dialer", "obadiah");

            query = query.replaceAll("they have", "nahum");
            query = query.replaceAll("not home", "nahum");

            query = query.replaceAll("hi back", "habakkuk");
            query = query.replaceAll("the back", "habakkuk");
            query = query.replaceAll("huh back", "habakkuk");
            query = query.replaceAll("huh bacchus", "habakkuk");

            query = query.replaceAll("bacchus", "habakkuk");

            query = query.replaceAll("the night", "zephaniah");
            query = query.replaceAll("death and i am", "zephaniah");
            query = query.replaceAll("jeff and i am", "zephaniah");
            query = query.replaceAll("jeff and i", "zephaniah");

            query = query.replaceAll("hi guys", "haggai");
            query = query.replaceAll("hi guy", "haggai");

            query = query.replaceAll("zachariah", "zechariah");

            query = query.replaceAll("gulay shins", "galatians");
            query = query.replaceAll("donations", "galatians");

            query = query.replaceAll("fishing", "ephesians");
            query = query.replaceAll("efficient", "ephesians");

            query = query.replaceAll("vessel onians", "thessalonians");
            query = query.replaceAll("cecil onians", "thessalonians");

            // The numbered forms produce "1 thessalonians", while the phrases on 558-559 give a
            // bare "thessalonians".
            query = query.replaceAll("want to saloons", "1 thessalonians");
            query = query.replaceAll("what test movies", "1 thessalonians");
            query = query.replaceAll("1 castle onians", "1 thessalonians");

            query = query.replaceAll("to the saloons", "2 thessalonians");
            query = query.replaceAll("second test allusions", "2 " +
                    "thessalonians");
            query = query.replaceAll("second test love you", "2 thessalonians");
            // Runs after the longer "second test ..." phrases: done first, "second test love you"
            // would become "2 thessalonians love you".
            query = query.replaceAll("second test", "2 thessalonians");

            query = query.replaceAll("philomont", "philemon");
            query = query.replaceAll("cinnabon", "philemon");

            // Unlike the other lowercase replacements, this one yields the capitalized name.
            query = query.replaceAll("bell and the dragon", "Bel and the Dragon");
            query = query.replaceAll("bell and dragon", "Bel and the Dragon");

            // treat a spoken "to" as the number 2
            query = query.replaceAll(" to$", " 2");

            // The surrounding spaces keep words such as "tomb" unchanged: "john to 3" becomes
            // "john 2 3".
            query = query.replaceAll(" to ", " 2 ");

            Utils.LOGD(TAG, "is " + query + " a scripture location?");
            // Parsed with the user's bible type; a candidate that does not parse moves on to the
            // next one.
            ScriptureLocation location = CustomApplication.getBible().parse(CustomApplication.getUser_2().bibleType, query);
            if (location == null)
                continue;
            String book = location.getBook();
            Integer chapter = location.getChapter();
            Integer verse = location.getVerse();
            if ((book != null) && (chapter == null) && (verse == null)) {
                // only a book was given, open its first chapter
                Utils.LOGD(TAG, "Book of " + book);
                // A bare book opens at chapter 1.
                location.setChapter(1);
                activity.setVoiceNavigated(true);
                activity.bibleNavigation.displayScripture(location);

                return;
            }
            if ((book != null) && (chapter != null) && (verse == null)) {
                // we might have dropped a chapter:verse separator e.g. "John
                // 316"
                if (chapter < 11) { // small chapter numbers are taken as they are
                    activity.setVoiceNavigated(true);
                    activity.bibleNavigation.displayScripture(location);
                    return;
                } else { // chapter is >10, try to see if we can break it up
                    ArrayList<String> suggestions = new ArrayList<String>();
                    Book theBook = new Book(CustomApplication.getUser_2().bibleType, book);
                    String test = chapter.toString();
                    int length = test.length();
                    // Tries every split of the chapter digits into chapter plus verse, keeping
                    // those within the book's chapter count and the chapter's verse count.
                    // Example: a book with 21 chapters whose chapter 3 has 36 verses, heard as
                    // 316. "3"+"16" is valid; "31" and "316" exceed 21 chapters. Only "Book 3:16"
                    // is suggested. Integer.valueOf drops leading zeros, so 305 can give 3:5.
                    for (int j = 0; j < length; j++) {
                        Integer theChapter = Integer.valueOf(test.substring(0,
                                j + 1));
                        if (theChapter <= theBook.totalChapters) {
                            if ((j + 1) < length) {
                                Integer theVerse = Integer.valueOf(test
                                        .substring(j + 1));
                                Integer totalVerses = CustomApplication.getBible().getTotalVerses(book, theChapter);
                                if ((totalVerses != null) &&
                                        (theVerse != null) &&
                                        (theVerse <= totalVerses)) {
                                    Utils.LOGD(TAG,
                                            "valid segmentation " + book + " " + theChapter + ":" + theVerse);
                                    suggestions.add(book + " " + theChapter +
                                            ":" + theVerse);
                                } else {
                                    Utils.LOGD(TAG, "invalid segmentation "
                                            + book + " " + theChapter + ":" +
                                            theVerse);
                                }
                            } else { // end of loop i.e. there is no verse
                                // When the whole number fits the book's chapter count, it is also
                                // kept as a chapter-only suggestion, which can make more than one
                                // option.
                                suggestions.add(book + " " + theChapter);
                            }
                        }
                    }
                    // One split navigates directly, several are offered to the user with mode 0,
                    // and none moves on to the next candidate.
                    if (suggestions.size() == 1) { // just one valid
                                                   // segmentation
                        ScriptureLocation newLocation = CustomApplication.getBible().parse(CustomApplication.getUser_2().bibleType, suggestions.get(0));
                        activity.setVoiceNavigated(true);
                        activity.bibleNavigation.displayScripture(newLocation);
                        return;
                    } else if (suggestions.size() > 1) {
                        activity.askWhichQueryOption(suggestions,0);
                        return;
                    } else {
                        continue; // try the next match
                    }
                }
            }
            // A complete book, chapter and verse navigates with no checks. A location matching
            // none of these cases falls through to the next candidate.
            if ((book != null) && (chapter != null) && (verse != null)) {
                activity.setVoiceNavigated(true);
                activity.bibleNavigation.displayScripture(location);
                return;
            }
        }
        // no valid scripture locations in the list, ask the user which one she
        // meant
        activity.askWhichQueryOption(matches, 1);
    }
}
