/*
 * Parses a JSON layer description into an object that only exposes getters, so its values never
 * change after parsing. The static fromJson hands the node to the private constructor, which reads
 * the top-level type and layer_id, then title, text, button fields and header_type from a nested
 * layer object. Each key is optional, and a missing key leaves its field null. The two nested
 * enums map wire strings to constants through their fromValue methods.
 */
package com.fenveria.lovequiz.model;

import com.fasterxml.jackson.databind.JsonNode;

public class LayerConfig {
    public enum HeaderType {
        UNDEFINED(null),
        NONE("empty"),
        MESSAGES("messages"),
        PREMIUM("premium"),
        QA_GAME("qagame"),
        PHOTO_FLIRT("fotoflirt");

        private String value;

        HeaderType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Scans every constant for one whose wire string equals val, so an unknown string such as
         * "video" gives null rather than UNDEFINED. UNDEFINED is never returned, because
         * val.equals(null) is always false. val must not be null, or equals throws
         * NullPointerException.
         */
        public static HeaderType fromValue(String val) {
            for (HeaderType item : HeaderType.values()) {
                if (val.equals(item.getValue())) {
                    return item;
                }
            }

            return null;
        }
    }

    public enum LayerType {
        UNDEFINED(null),
        NONE("NONE"),
        OVERLAY("OVERLAY"),
        APP_REVIEW("REQUEST_REVIEW");

        private String value;

        LayerType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Works like HeaderType.fromValue: "OVERLAY" gives OVERLAY, "REQUEST_REVIEW" gives
         * APP_REVIEW, and any unmatched string gives null.
         */
        public static LayerType fromValue(String val) {
            for (LayerType item : LayerType.values()) {
                if (val.equals(item.getValue())) {
                    return item;
                }
            }

            return null;
        }
    }

    private String buttonText;
    private String text;
    private String title;
    private String buttonLink;

    private LayerType layerType;
    private HeaderType headerType;
    private String layerId;

    private LayerConfig(JsonNode node) {
         // A type value that matches no LayerType leaves layerType null, the same as when the key
         // is absent.
         if (node.has("type")) {
             this.layerType = LayerType.fromValue(node.get("type").asText());
         }

        if (node.has("layer_id")) {
            this.layerId = node.get("layer_id").asText();
        }

        // All display fields and the header type come from this nested object; without it they all
        // stay null even when type and layer_id are present.
        if (node.has("layer")) {
            JsonNode layerNode = node.get("layer");

            if (layerNode.has("type")) {
                String typeStr = layerNode.get("type").asText();
            }

            if (layerNode.has("title")) {
                this.title = layerNode.get("title").asText();
            }

            if (layerNode.has("text")) {
                this.text = layerNode.get("text").asText();
            }

            if (layerNode.has("button_text")) {
                this.buttonText = layerNode.get("button_text").asText();
            }

            if (layerNode.has("button_link")) {
                this.buttonLink = layerNode.get("button_link").asText();
            }


            if (layerNode.has("header_type")) {
                this.headerType = HeaderType.fromValue(layerNode.get("header_type").asText());
            }
        }
    }

    public static LayerConfig fromJson(JsonNode node) {
        return new LayerConfig(node);
    }

    public String getButtonText() {
        return buttonText;
    }

    public HeaderType getHeaderType() {
        return headerType;
    }

    public String getLayerId() {
        return layerId;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public LayerType getLayerType() {
        return layerType;
    }

    public String getButtonLink() {
        return buttonLink;
    }
}
