/*
 * Holds the user's profile and reading preferences, loading every field from the USER_DATA
 * shared-preferences file when constructed and writing them back through savePreferences. Server
 * responses reach it through syncProfile, which copies only the keys present and then persists,
 * while reset restores defaults and persists too. Static helpers track a trial:
 * saveFirstLaunchDate records the first launch once, and getTrialRemainingDays subtracts the whole
 * days elapsed from a trial length that readTrialPeriod loads from resources, so a User must be
 * constructed (or readTrialPeriod called) before trial checks give a nonzero period.
 */
package com.welberia.ebible;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welberia.ebible.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    /**
     * Values of the account field; isSupporter accepts only the supporter and internal values.
     */
    public static final String USER_TYPE_BASIC = "basic";
    public static final String USER_TYPE_SUPPORTER = "pro";
    public static final String USER_TYPE_INTERNAL = "internal";
    public static final String USER_TYPE_TRIAL = "trial";

    protected final String TAG = getClass().getSimpleName();
    /**
     * Trial length in days, shared by all instances; it stays 0 until readTrialPeriod runs, so
     * trial checks made before then see a zero-length trial.
     */
    private static int trialPeriod = 0;
    /**
     * Name of the shared-preferences file every method here reads or writes, opened in private
     * mode (0).
     */
    private static final String FILE_NAME = "USER_DATA";

    public int id;
    public String firstName;
    public String lastName;
    public String email;
    public String password;
    /**
     * Boxed so savePreferences can remove the stored key when it is null, though the constructor
     * and reset set it to 0 rather than null.
     */
    public Integer birthYear;
    public String gender;
    public boolean emailOptIn;
    public String translation;
    public String book;
    /**
     * Unboxed when saved, so it must not be null when savePreferences runs.
     */
    public Integer chapter;
    public String facebookId;
    public String facebookAccessToken;
    public long facebookAccessExpires;
    public String source;
    /**
     * Not kept in preferences; the constructor asks PhotoTool for the location and reset only
     * clears the field.
     */
    public Uri photo;
    public String photoUpdatedTime;
    public String account;
    public String created_at;
    public boolean verified;
    public boolean audioAutoStartOnVoice;
    public boolean homeScreenVisible;
    public boolean shadowHighlights;
    public boolean questionAnswares;
    public boolean justLoggedIn;
    public int daysCountShownToUser;
    public boolean purchasePending;
    public String bibleType;

    public boolean notification;
    public int notification_hour;
    public int notification_minute;
    /**
     * Kept in memory only; savePreferences never writes it.
     */
    public Date notification_setting_changed;
    
    
    /**
     * Counts whole days since the stored first launch and subtracts them from the trial period,
     * returning 0 when no launch date was saved. Division truncates, so 47 hours elapsed count as
     * 1 day and a 7-day period leaves 6. If the stored text fails to parse, dayCount stays 0 and
     * the full period is returned.
     */
    @SuppressLint("SimpleDateFormat")
    public static int getTrialRemainingDays() {
        int remainingDays = 0;

        SharedPreferences settings = CustomApplication.getAppContext().getSharedPreferences(FILE_NAME, 0);

        if (settings.contains("first_Launch_date")) {
            String launchDate = settings.getString("first_Launch_date", null);

            // Same pattern saveFirstLaunchDate writes; the quoted Z is literal text, and
            // formatting and parsing both use the default time zone.
            String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            DateFormat df = new SimpleDateFormat(DATEFORMAT);
            Date date;
            int dayCount = 0;
            try {
                date = df.parse(launchDate);

                Calendar createdAt = Calendar.getInstance();
                Calendar currentTime = Calendar.getInstance();
                createdAt.setTime(date);

                // Elapsed milliseconds divided by 86,400,000 per day, truncated toward zero.
                dayCount = (int) ((currentTime.getTimeInMillis() - createdAt
                        .getTimeInMillis()) / (24L * 3600L * 1000L));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            remainingDays = getTrialPeriod() - dayCount;
        }
        return remainingDays;
    }

    /**
     * Loads every persisted field and substitutes defaults for missing keys (KJV, Genesis chapter
     * 1, protestant, notifications on at 12:00), so a fresh install yields a logged-out user with
     * id 0. It also refreshes the static trial period.
     */
    public User() {
        Utils.LOGD(TAG, "retrieving user preferences");
        SharedPreferences settings = CustomApplication.getAppContext().getSharedPreferences(FILE_NAME, 0);
        id = settings.getInt("id", 0);
        firstName = settings.getString("first_name", null);
        lastName = settings.getString("last_name", null);
        email = settings.getString("email", null);
        birthYear = settings.getInt("birth_year", 0);
        gender = settings.getString("gender", null);
        emailOptIn = settings.getBoolean("email_opt_in", true);
        translation = settings.getString("translation", "KJV");
        facebookId = settings.getString("facebook_id", null);
        source = settings.getString("source", null);
        photoUpdatedTime = settings.getString("photo_updated_at", null);
        account = settings.getString("account", null);
        created_at = settings.getString("created_at", null);
        verified = settings.getBoolean("verified", false);
        book = settings.getString("book", "Genesis");
        chapter = settings.getInt("chapter", 1);
        password = settings.getString("password", null);
        facebookAccessToken = settings.getString("facebook_access_token", null);
        facebookAccessExpires = settings.getLong("facebook_access_expires", 0);
        audioAutoStartOnVoice = settings.getBoolean("audio_auto_start_on_voice", true);
        homeScreenVisible = settings.getBoolean("home_screen_visibility", false);
        shadowHighlights = settings.getBoolean("shadow_highlights", true);
        questionAnswares = settings.getBoolean("questions_answers", true);
        justLoggedIn = settings.getBoolean("just_logged_in", true);
        daysCountShownToUser = settings.getInt("days_count_shown_to_user", 0);
        purchasePending = settings.getBoolean("purchase_pending", false);
        bibleType = settings.getString("bible_type", "protestant");
       
        photo = PhotoTool.getFinalImageFileLocation(CustomApplication.getAppContext());
        
        notification = settings.getBoolean("notification", true);
        notification_hour = settings.getInt("notification_hour", 12);
        notification_minute = settings.getInt("notification_minute", 0);
        // Set far into the past through the deprecated year setter, which counts years from 1900;
        // no stored value is read for it.
        notification_setting_changed = new Date();
        notification_setting_changed.setYear(100);
        
        readTrialPeriod();
    }

    /**
     * Overwrites only the fields whose keys appear in the server profile, then persists
     * everything. A value of the wrong type throws JSONException partway: fields copied before it
     * stay changed in memory, nothing is saved and false is returned.
     */
    public boolean syncProfile(JSONObject profile) {
        boolean success = true;

        try {
            if (profile.has("id"))
                id = profile.getInt("id");
            if (profile.has("first_name"))
                firstName = profile.getString("first_name");
            if (profile.has("last_name"))
                lastName = profile.getString("last_name");
            if (profile.has("email"))
                email = profile.getString("email");
            if (profile.has("birth_year"))
                birthYear = profile.getInt("birth_year");
            if (profile.has("gender"))
                gender = profile.getString("gender");
            if (profile.has("email_opt_in"))
                emailOptIn = profile.getBoolean("email_opt_in");
            if (profile.has("facebook_id"))
                facebookId = profile.getString("facebook_id");
            if (profile.has("source"))
                source = profile.getString("source");
            if (profile.has("photo_updated_at"))
                photoUpdatedTime = profile.getString("photo_updated_at");
            if (profile.has("account"))
                account = profile.getString("account");
            if (profile.has("created_at"))
                created_at = profile.getString("created_at");
            if (profile.has("verified"))
                verified = profile.getBoolean("verified");
            savePreferences();

        } catch (JSONException e) {
            success = false;
            App.logError(TAG, null, e);
        }
        return success;
    }

    /**
     * True only while at least one day remains; zero or negative counts, including the case with
     * no saved launch date, mean no trial.
     */
    public static boolean inTrialPeriod() {
        if (getTrialRemainingDays() > 0) {
            return true;
        }

        return false;
    }
    
    /**
     * Also requires a positive id; a basic, trial or null account is never a supporter.
     */
    public boolean isSupporter() {
        return isLoggedIn() && account != null &&
                (account.equals(USER_TYPE_SUPPORTER) ||
                 account.equals(USER_TYPE_INTERNAL));
    }

    /**
     * Login status rests only on a positive server id; reset sets it back to 0.
     */
    public synchronized boolean isLoggedIn() {
        return id > 0;
    }

    /**
     * A stored Facebook token takes precedence over email and password; either branch returns null
     * if building the JSON fails.
     */
    public JSONObject getLoginJson() {
        JSONObject obj;
        if (facebookAccessToken != null) {
            obj = getFaceBookLoginParamsJson();
        } else {
            obj = getLoginParamsJson();
        }
        return obj;
    }

    private JSONObject getLoginParamsJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("email", email);
            obj.put("password", password);
        } catch (JSONException e) {
            obj = null;
            App.logError(TAG, null, e);
        }
        return obj;
    }
    
    private JSONObject getFaceBookLoginParamsJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("access_token", facebookAccessToken);
        } catch (JSONException e) {
            obj = null;
            App.logError(TAG, null, e);
        }
        return obj;
    }

  
    
    /**
     * Nullable profile fields have their key removed when null, so the constructor's defaults
     * apply on the next load; every other field is written every time. commit writes synchronously
     * before returning.
     */
    public void savePreferences() {
        Utils.LOGD(TAG, "saving user preferences");
        SharedPreferences settings = CustomApplication.getAppContext().getSharedPreferences(FILE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        if (firstName != null) {
            editor.putString("first_name", firstName);
        } else if (settings.contains("first_name")) {
            editor.remove("first_name");
        }

        if (lastName != null) {
            editor.putString("last_name", lastName);
        } else if (settings.contains("last_name")) {
            editor.remove("last_name");
        }

        if (email != null) {
            editor.putString("email", email);
        } else if (settings.contains("email")) {
            editor.remove("email");
        }

        if (password != null) {
            editor.putString("password", password);
        } else if (settings.contains("password")) {
            editor.remove("password");
        }

        if (birthYear != null) {
            editor.putInt("birth_year", (int) birthYear);
        } else if (settings.contains("birth_year")) {
            editor.remove("birth_year");
        }

        if (gender != null) {
            editor.putString("gender", gender);
        } else if (settings.contains("gender")) {
            editor.remove("gender");
        }

        if (facebookId != null) {
            editor.putString("facebook_id", facebookId);
        } else if (settings.contains("facebook_id")) {
            editor.remove("facebook_id");
        }

        if (facebookAccessToken != null) {
            editor.putString("facebook_access_token", facebookAccessToken);
        } else if (settings.contains("facebook_access_token")) {
            editor.remove("facebook_access_token");
        }

        if (source != null) {
            editor.putString("source", source);
        } else if (settings.contains("source")) {
            editor.remove("source");
        }

        // id is always written, so after reset the stored 0 keeps the next loaded User logged out.
        editor.putInt("id", id);
        editor.putLong("facebook_access_expires", facebookAccessExpires);
        editor.putBoolean("email_opt_in", emailOptIn);
        editor.putString("translation", translation);
        editor.putString("photo_updated_at", photoUpdatedTime);
        editor.putString("book", book);
        editor.putInt("chapter", chapter);
        editor.putBoolean("audio_auto_start_on_voice", audioAutoStartOnVoice);
        editor.putBoolean("home_screen_visibility", homeScreenVisible);
        editor.putBoolean("shadow_highlights", shadowHighlights);
        editor.putBoolean("questions_answers", questionAnswares);
        editor.putBoolean("just_logged_in", justLoggedIn);
        editor.putInt("days_count_shown_to_user", daysCountShownToUser);
        editor.putString("account", account);
        editor.putString("created_at", created_at);
        editor.putBoolean("purchase_pending", purchasePending);
        editor.putBoolean("verified", verified);
        editor.putString("bible_type", bibleType);
        editor.putBoolean("notification", notification);
        editor.putInt("notification_hour", notification_hour);
        editor.putInt("notification_minute", notification_minute);
        editor.commit();
    }

    /**
     * Persists immediately, which also writes the current value of every other field.
     */
    public void setBibleType(String bibleType) {
        this.bibleType = bibleType;
        savePreferences();
    }

    public String getBibleType() {
        return bibleType;
    }

    /**
     * Records the current time only if no first-launch date exists, so the trial clock starts once
     * and later calls leave it untouched; commit still runs, with an empty edit, in that case.
     */
    @SuppressLint("SimpleDateFormat")
    public static void saveFirstLaunchDate() {
        SharedPreferences settings = CustomApplication.getAppContext().getSharedPreferences(FILE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        if (!settings.contains("first_Launch_date")) {
            String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            DateFormat df = new SimpleDateFormat(DATEFORMAT);
            editor.putString("first_Launch_date", df.format(new Date()));
        }
        editor.commit();
    }

    /**
     * Restores the defaults the constructor uses for missing keys and saves them; the nulled
     * profile fields have their keys removed, while birthYear becomes 0 and is stored as 0.
     */
    public void reset() {
        id = 0;
        firstName = null;
        lastName = null;
        email = null;
        password = null;
        birthYear = 0;
        gender = null;
        emailOptIn = true;
        translation = "KJV";
        book = "Genesis";
        chapter = 1;
        facebookId = null;
        facebookAccessToken = null;
        facebookAccessExpires = 0;
        source = null;
        photo = null;
        audioAutoStartOnVoice = true;
        homeScreenVisible = false;
        shadowHighlights = true;
        questionAnswares = true;
        justLoggedIn = true;
        daysCountShownToUser = 0;
        purchasePending = false;
        verified = false;
        account = null;
        bibleType = "protestant";
        notification = true;
        notification_hour = 12;
        notification_minute = 0;

        savePreferences();
    }

    public static final int getTrialPeriod() {
        return trialPeriod;
    }

    /**
     * Reads the trial length from an integer resource into the shared static; each User
     * constructor calls it.
     */
    public static final void readTrialPeriod() {
        trialPeriod = CustomApplication.getAppContext().getResources()
                .getInteger(R.integer.trial_period_of_explains);
    }
}
