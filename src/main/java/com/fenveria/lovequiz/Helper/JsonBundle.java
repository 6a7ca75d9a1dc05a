/*
 * Stores Jackson JSON trees in an Android Bundle as strings and parses them back on read. An
 * instance either owns a new Bundle or writes straight into the one passed to wrap(). copyTo()
 * moves all entries into another bundle.
 */
package com.fenveria.lovequiz.Helper;

import android.os.Bundle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Set;

public class JsonBundle
{
    private Bundle bundle;

    public JsonBundle()
    {
        this.bundle = new Bundle();
    }

    private JsonBundle(Bundle bundle)
    {
        this.bundle = bundle;
    }

    public static JsonBundle wrap(Bundle bundle)
    {
        return new JsonBundle(bundle);
    }

    public void put(String key, JsonNode object)
    {
        // Stores the node's toString() JSON text. A null node throws NullPointerException.
        this.bundle.putString(key, object.toString());
    }

    public JsonNode get(String key)
    {
        if(contains(key))
        {
            JsonNode jsonNode = null;

            try
            {
                // A fresh ObjectMapper parses the text on every call, so each get returns a new
                // tree, separate from the node that was put.
                jsonNode = new ObjectMapper().readTree(this.bundle.getString(key));
            }
            catch(IOException e)
            {
                // Unparsable content is returned as null
            }

            return jsonNode;
        }

        return null;
    }

    public boolean contains(String key)
    {
        // A wrapped null bundle reports no keys, so get() returns null instead of failing.
        if (this.bundle == null)
        {
            return false;
        }

        Set<String> keySet = this.bundle.keySet();

        for (String item : keySet)
        {
            if (item.equals(key))
            {
                return true;
            }
        }

        return false;
    }

    public void copyTo(Bundle other)
    {
        other.putAll(this.bundle);
    }
}
