/*
 * Converts JSON from the server into app model objects: products, plans, per-user plan progress
 * and plan reading items. The first three methods parse a complete JSON array string, while
 * parsePlanDetailsJsonStream scans a stream by brace depth, hands each item object to
 * createPlanItem, and then writes the collected items to PlansDatabase. parseSubscribedPlansJson
 * updates Plan objects looked up in PlansDatabase, so a record whose lookup returns null is
 * skipped.
 */
package com.welberia.ebible.explain.parsers;

import android.annotation.SuppressLint;

import com.welberia.ebible.Product;
import com.welberia.ebible.database.PlansDatabase;
import com.welberia.ebible.plans.Plan;
import com.welberia.ebible.plans.PlanDetails;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    /**
     * Expects an array of {"product": {...}} wrappers. category, id, name, description and
     * photo_file_name are required: a missing one throws JSONException, which ends the loop, and
     * the products added before it are still returned.
     */
    public static ArrayList<Product> parseProductsJson(String jsonData) {
        ArrayList<Product> productsList;
        productsList = new ArrayList<Product>();
        JSONObject jProduct;
        JSONArray coordArray;
        try {
            coordArray = new JSONArray(jsonData);
            for (int i = 0; i < coordArray.length(); i++) {
                jProduct = ((JSONObject) coordArray.get(i)).getJSONObject("product");
                Product product = new Product();
                product.mCategory = jProduct.getString("category");
                product.mID = jProduct.getInt("id");
                if (jProduct.has("play_store_id"))
                    product.mPlayStoreId = jProduct.getString("play_store_id");
                product.mName = jProduct.getString("name");
                if (jProduct.has("basic_price")) {
                    try {
                        product.mBasicPrice = jProduct.getInt("basic_price");
                    } catch (Exception e) {
                        // Non-numeric price: leave it unset
                    }
                }
                product.mDescription = jProduct.getString("description");
                product.mPhotoFileName = jProduct.getString("photo_file_name");
                productsList.add(product);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return productsList;
    }

    /**
     * Each {"plan": {...}} wrapper yields a Plan; every field is optional and is copied only when
     * present and non-null, so absent fields keep Plan's defaults. An element without "plan" ends
     * parsing and returns the plans read so far.
     */
    public static ArrayList<Plan> parsePlansJson(String jsonData) {
        ArrayList<Plan> plansList;
        plansList = new ArrayList<Plan>();
        JSONObject jProduct;
        JSONArray coordArray;
        try {
            coordArray = new JSONArray(jsonData);
            for (int i = 0; i < coordArray.length(); i++) {
                jProduct = ((JSONObject) coordArray.get(i)).getJSONObject("plan");

                Plan plan = new Plan();

                if (!jProduct.isNull("id"))
                    plan.plan_id = jProduct.getInt("id");

                if (!jProduct.isNull("category"))
                    plan.category = jProduct.getString("category");

                if (!jProduct.isNull("title"))
                    plan.title = jProduct.getString("title");

                if (!jProduct.isNull("description"))
                    plan.description = jProduct.getString("description");

                if (!jProduct.isNull("total_items"))
                    plan.total_items = jProduct.getInt("total_items");

                // Unlike the fields above, this uses has rather than isNull, so a key holding JSON
                // null still reaches getString.
                if (jProduct.has("updated_at")) {
                    plan.updated_at = jProduct.getString("updated_at");
                }
                // Progress fields are set to the same starting values for every parsed plan,
                // whatever the server sent.
                plan.completed = 0;
                plan.subscription_id = -1;
                plan.last_sequence_id = 0;
                plan.setSynced();

                plansList.add(plan);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return plansList;
    }

    @SuppressLint("UseSparseArrays")
    public static Collection<Plan> parseSubscribedPlansJson(String jsonData) {
        HashMap<Integer, Plan> plansList;
        plansList = new HashMap<Integer, Plan>();
        JSONObject jProduct;
        JSONArray coordArray;
        Plan plan;
        try {
            // Declared outside the loop, so a record with a null plan_id reuses the previous
            // record's id, or -1 for the first record.
            int plan_id = -1;
            coordArray = new JSONArray(jsonData);
            for (int i = 0; i < coordArray.length(); i++) {
                jProduct = ((JSONObject) coordArray.get(i)).getJSONObject("plan_user");

                if (!jProduct.isNull("plan_id"))
                    plan_id = jProduct.getInt("plan_id");

                if (!plansList.containsKey(plan_id))
                    plan = PlansDatabase.getInstance().getPlanById(plan_id);
                else plan = plansList.get(plan_id);

                if (plan != null) {
                    if (jProduct.getString("status").equalsIgnoreCase("completed")) {
                        plan.completed++;
                    } else {
                        if (!jProduct.isNull("subscription_id"))
                            plan.subscription_id = jProduct.getInt("subscription_id");

                        if (!jProduct.isNull("last_sequence_id"))
                            plan.last_sequence_id = jProduct.getInt("last_sequence_id");
                    }
                    plansList.put(plan.plan_id, plan);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // The returned collection is a view backed by the map's values.
        return plansList.values();
    }

    /**
     * The caller supplies the stream and it is not closed here. Items are parsed while reading but
     * inserted only after the end of the stream, so an exception during reading means none are
     * inserted; items createPlanItem rejects are left out.
     */
    public static void parsePlanDetailsJsonStream(InputStream inputStream) {
        int b;
        int openBracketsCount = 0;
        boolean newWord = false;
        StringBuilder wordJson = new StringBuilder();
        // current is the write position in wordJson: each item is written over the builder from
        // index 0, overwriting existing characters and appending past its end.
        int current = 0;
        ArrayList<PlanDetails> arrPlanDetails = new ArrayList<PlanDetails>();
        try {
            InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
            while (true) {
                b = reader.read();
                char ch = (char) b;
                if (ch == '{') {
                    openBracketsCount++;
                } else if (ch == '}') openBracketsCount--;
                // Same depth scheme as the dictionary scan: reaching depth 2 starts an item, the
                // '}' back to depth 1 completes it, and only depth-2 characters are copied.
                if ((openBracketsCount == 2) && !newWord) {
                    newWord = true;

                    current = 0;
                    if (current < wordJson.length())
                        wordJson.setCharAt(current, ch);
                    else
                        wordJson.append(ch);
                    current++;
                } else if ((openBracketsCount == 1) && newWord) {
                    newWord = false;

                    if (current < wordJson.length())
                        wordJson.setCharAt(current, ch);
                    else
                        wordJson.append(ch);
                    current++;

                    String temp1 = wordJson.toString();
                    PlanDetails planDetails = createPlanItem(temp1);
                    if (planDetails != null)
                        arrPlanDetails.add(planDetails);
                } else if ((openBracketsCount == 2) && newWord) {
                    if (current < wordJson.length())
                        wordJson.setCharAt(current, ch);
                    else
                        wordJson.append(ch);
                    current++;
                }

                if (b == -1) break;
            }

            for (PlanDetails planDetails : arrPlanDetails) {
                PlansDatabase.getInstance().insertPlanDetails(planDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one reading item from a flat JSON object. Eleven keys are required (plan_id, title,
     * the four start fields, the four end fields and sequence_id); if any is missing or null the
     * method returns null, and a value getInt cannot convert throws JSONException, which also ends
     * in null. run_date is the only optional key.
     */
    public static PlanDetails createPlanItem(String jsonData) {
        try {
            PlanDetails planDetails;

            JSONObject jObject = new JSONObject(jsonData);
            planDetails = new PlanDetails();
            if (!jObject.isNull("plan_id")) planDetails.plan_id = jObject.getInt("plan_id");
            else return null;
            if (!jObject.isNull("title")) planDetails.title = jObject.getString("title");
            else return null;
            if (!jObject.isNull("start_book"))
                planDetails.start_book = jObject.getString("start_book");
            else return null;
            if (!jObject.isNull("start_chapter"))
                planDetails.start_chapter = jObject.getInt("start_chapter");
            else return null;
            if (!jObject.isNull("start_verse"))
                planDetails.start_verse = jObject.getInt("start_verse");
            else return null;
            if (!jObject.isNull("start_verse_id"))
                planDetails.start_verse_id = jObject.getInt("start_verse_id");
            else return null;
            if (!jObject.isNull("end_book")) planDetails.end_book = jObject.getString("end_book");
            else return null;
            if (!jObject.isNull("end_chapter"))
                planDetails.end_chapter = jObject.getInt("end_chapter");
            else return null;
            if (!jObject.isNull("end_verse")) planDetails.end_verse = jObject.getInt("end_verse");
            else return null;
            if (!jObject.isNull("end_verse_id"))
                planDetails.end_verse_id = jObject.getInt("end_verse_id");
            else return null;
            if (!jObject.isNull("run_date")) planDetails.run_date = jObject.getString("run_date");
            if (!jObject.isNull("sequence_id"))
                planDetails.sequence_id = jObject.getInt("sequence_id");
            else return null;
            planDetails.pending_status = 1;

            return planDetails;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
