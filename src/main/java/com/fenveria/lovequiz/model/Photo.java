/*
 * Wraps one photo JSON object, keeping its id and its path_1200 URL, and derives a base file name
 * from that URL. The id key is required and path_1200 is optional.
 */
package com.fenveria.lovequiz.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.MalformedURLException;
import java.net.URL;

public class Photo {
    private int id;
    private String path1200;

    public Photo(JsonNode jsonObject) {
        // Jackson's get returns null for a missing id key, so asInt then throws
        // NullPointerException, and nothing here catches it.
        this.id = jsonObject.get("id").asInt();

        if (jsonObject.has("path_640")) {
            String path640 = jsonObject.get("path_640").asText();
        }

        if (jsonObject.has("path_1200")) {
            this.path1200 = jsonObject.get("path_1200").asText();
        }

        if (jsonObject.has("path_1920")) {
            String path1920 = jsonObject.get("path_1920").asText();
        }
    }

    public int getId() {
        return this.id;
    }

    /**
     * Any failure, such as a null or malformed path1200 or a file name with no dot, gives null
     * instead of an exception.
     */
    public String getBaseName() {
        try {
            return extractBaseName(this.path1200);
        } catch (Exception ex) {
            return null;
        }
    }

    public String getPath1200() {
        return path1200;
    }

    /**
     * Takes the last segment of the URL path and cuts it at its last dot, so the path
     * /a/b/photo.v2.jpg gives photo.v2.
     */
    private String extractBaseName(String url) throws MalformedURLException {
        String urlPath = new URL(url).getPath();
        String imgName = urlPath.substring(urlPath.lastIndexOf('/') + 1);
        return imgName.substring(0, imgName.lastIndexOf('.'));
    }
}
