/*
 * Stores the teacher's account data as strings in the private SharedPreferences file "Login", with
 * lists kept as Gson JSON. getInstance makes a new wrapper on each call, but every wrapper opens
 * the same file, so a value written through one is read by any other. A missing key reads as the
 * empty string. List reads turn an empty, null or malformed value into an empty list, so callers
 * never get null from them.
 */
package com.pelrelio.teacher;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The teacher's saved account data in one SharedPreferences file, "Login", where Control finds the
 * login ("mail") and forgets it: login, device key, alias, the
 * teacher's web pages and messages (JSON lists of Element), home pin and subject, schedule title,
 * pending unlock requests (JSON list of domains) and the students' navigation events.
 */
public class AccountPrefs {
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private AccountPrefs(Context context) {
        // The application context keeps the wrapper from holding on to whichever activity or
        // service passed its context in.
        prefs = context.getApplicationContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
    }

    public static AccountPrefs getInstance(Context context) {
        return new AccountPrefs(context);
    }

    private String get(String key) {
        return prefs.getString(key, "");
    }

    private void put(String key, String value) {
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // get right after a put sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Gson returns null for the empty string that a missing key gives. The catch turns malformed
     * JSON into the same empty list.
     */
    private <T> ArrayList<T> fromJson(String json, Type type) {
        try {
            ArrayList<T> list = gson.fromJson(json, type);
            if (list != null)
                return list;
        } catch (Exception e) { }
        return new ArrayList<T>();
    }

    public String getTeacherLogin() { return get("mail"); }

    public void setTeacherLogin(String login) { put("mail", login); }

    public String getDeviceKey() { return get("deviceKey"); }

    public void setDeviceKey(String key) { put("deviceKey", key); }

    public void setAlias(String alias) { put("alias", alias); }

    public String getTeacherUrlsJson() { return get("turls"); }

    public void setTeacherUrls(String json) { put("turls", json); }

    public ArrayList<Element> getTeacherUrlList() {
        // The anonymous TypeToken keeps the element type, so Gson builds Element objects rather
        // than generic maps.
        return fromJson(getTeacherUrlsJson(), new TypeToken<ArrayList<Element>>(){}.getType());
    }

    public void setTeacherUrlList(ArrayList<Element> urls) { setTeacherUrls(gson.toJson(urls)); }

    public String getTeacherMessagesJson() { return get("tmsgs"); }

    public void setTeacherMessages(String json) { put("tmsgs", json); }

    public void setTeacherMessageList(ArrayList<Element> messages) { setTeacherMessages(gson.toJson(messages)); }

    public void setHomePin(String pin) { put("homePin", pin); }

    public void setHomeSubject(String subject) { put("homeSubject", subject); }

    public void setScheduleTitle(String title) { put("scheduleTitle", title); }

    public String getPendingRequests() { return get("pendingRequests"); }

    public void setPendingRequests(String json) { put("pendingRequests", json); }

    public ArrayList<NavEvent> getNavEvents() {
        return fromJson(get("navEvents"), new TypeToken<ArrayList<NavEvent>>(){}.getType());
    }

    public void setNavEvents(ArrayList<NavEvent> events) { put("navEvents", gson.toJson(events)); }
}
