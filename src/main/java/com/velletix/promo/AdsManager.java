/*
 * Fetches a list of promoted apps from a remote endpoint, stores the raw JSON array and its fetch
 * time in private SharedPreferences, and rebuilds AdItem lists from that cache on demand. fetchAds
 * only writes the cache, asynchronously, while getCachedAds and daysSinceUpdate read whatever the
 * last successful fetch left, so callers see nothing until a response has arrived. loadImage hands
 * image download and caching to AQuery and binds the result to a view. The preference keys used by
 * the writer and the readers must stay identical.
 */
package com.velletix.promo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsManager {
    private AQuery httpClient;
    private Context context;
    /**
     * Process-wide instance kept by getInstance; it holds the Context from the first call.
     */
    private static AdsManager instance;
    private SharedPreferences prefs;
    /**
     * Display mode values 0, 1 and 2, held as instance fields rather than static constants.
     */
    public int modeNone = 0;
    public int modeFloating = 1;
    public int modeBanner = 2;

    public AdsManager(Context context) {
        httpClient = new AQuery(context);
        this.context = context;
        prefs = context.getSharedPreferences("VELLETIX_ADS", Context.MODE_PRIVATE);
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);
        }
        return instance;
    }

    // Day number (days since the epoch) of the last successful fetch.
    public int daysSinceUpdate() {
        // Defaults to 0 when no fetch has succeeded, so the result is then day 0.
        long ads_time = prefs.getLong("VELLETIX_ADS_TIME", 0);
        return (int) (ads_time / DateUtils.DAY_IN_MILLIS);
    }


    public List<AdItem> getCachedAds() {
        String raw_ads = prefs.getString("VELLETIX_MY_ADS", null);
        // Covers both a missing key and an empty stored string; either gives null, not an empty
        // list.
        if (!TextUtils.isEmpty(raw_ads)) {
            try {
                JSONArray array = new JSONArray(raw_ads);
                List<AdItem> ads = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AdItem item = new AdItem();
                    // Each entry must carry all four keys; one missing key throws and discards the
                    // whole list, not just that entry.
                    item.description = object.getString("description");
                    item.imagePath = object.getString("image_path");
                    item.name = object.getString("name");
                    item.packageName = object.getString("package");
                    ads.add(item);
                }
                return ads;
            }
            catch (JSONException ex){}
        }
        // Reached when nothing is cached or the stored text fails to parse.
        return null;
    }

    public void loadImage(View view, String path, int targetWidth, int fallbackId) {
        String url = "http://promo-host.example/myads/controllers/uploads/" + path;
        // The two true flags enable AQuery's memory and file caches; targetWidth lets it
        // downsample, and fallbackId is shown if the download fails.
        httpClient.id(view).image(url, true, true, targetWidth, fallbackId);
    }

    public void fetchAds(String packageName, int number) {
        Map<String, Object> params = new HashMap<>();
        params.put("secret_key", "YOUR_SECRET_KEY");
        params.put("package", packageName);
        params.put("os", "android");
        // Put as an Integer; AQuery turns each map entry into a request parameter.
        params.put("number_of_ads", number);
        httpClient.ajax("http://promo-host.example/myads/web/site/getdata", params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                try {
                    // A null object means the request or JSON parse failed; the old cache is kept.
                    if (jsonObject == null) return;
                    // Throws if "data" is absent or not an array, which the catch below swallows,
                    // again leaving the cache unchanged.
                    JSONArray array = jsonObject.getJSONArray("data");
                    if (prefs != null && array != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("VELLETIX_MY_ADS", array.toString());
                        // Wall-clock millis; daysSinceUpdate divides this by one day, e.g.
                        // 172,800,000 ms gives day 2.
                        editor.putLong("VELLETIX_ADS_TIME", Calendar.getInstance().getTimeInMillis());
                        editor.apply();
                    }
                }
                catch (JSONException ex) {}
            }
        });
    }

}
