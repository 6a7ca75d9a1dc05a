/*
 * Collects platform and app details once and serializes them as a flat JSON object with six string
 * fields. getInstance() creates the single instance on its first call. The constructor fills
 * static fields from Build values, and toJson() later reads them. The model name joins
 * manufacturer and model and capitalizes each word start.
 */
package com.fenveria.lovequiz.Helper;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMetaData
{
    private static DeviceMetaData instance;
    private static String systemName;
    private static String systemVersion;
    private static String modelIdentifier;
    private static String model;
    private static String appVersion;
    private static String appBuild;

    static
    {
        systemName = "Android";
    }

    private DeviceMetaData()
    {
        model = buildModel();
        systemVersion = String.valueOf(android.os.Build.VERSION.RELEASE);
        // modelIdentifier receives the numeric SDK level as text, for example "33".
        modelIdentifier = String.valueOf(android.os.Build.VERSION.SDK_INT);
        appVersion = "1.7.2";
        appBuild = String.valueOf(10722);
    }

    private String buildModel()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // This case-sensitive prefix check avoids naming the maker twice. With manufacturer
        // "maker", model "maker one" gives "Maker One" and model "Z5" gives "Maker Z5".
        if (model.startsWith(manufacturer))
        {
            return capitalizeWords(model);
        }
        else
        {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    public static DeviceMetaData getInstance()
    {
        if (instance == null)
        {
            instance = new DeviceMetaData();
        }

        return instance;
    }

    public JSONObject toJson()
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("systemName", systemName);
            jsonObject.put("systemVersion", systemVersion);
            jsonObject.put("modelIdentifier", modelIdentifier);
            jsonObject.put("model", model);
            jsonObject.put("appVersion", appVersion);
            jsonObject.put("appBuild", appBuild);
            return jsonObject;
        }
        catch (JSONException e)
        {
            // On a JSONException the error is logged and an empty object is returned instead of
            // null.
            Log.e("DeviceMetaData", e.getMessage(), e);
        }

        return new JSONObject();
    }

    private String capitalizeWords(String str)
    {
        if (TextUtils.isEmpty(str))
        {
            return str;
        }

        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";

        for (char c : arr)
        {
            // A word start is the first letter at the beginning or after whitespace. Digits or
            // symbols before that letter pass through and leave the capitalization pending, so "x
            // 2go" becomes "X 2Go". All other letters keep their case.
            if (capitalizeNext && Character.isLetter(c))
            {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            }
            else if (Character.isWhitespace(c))
            {
                capitalizeNext = true;
            }

            phrase += c;
        }

        return phrase;
    }
}
