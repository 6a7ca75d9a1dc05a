/*
 * Static helper class with one method that accepts a Jackson JsonNode.
 */
package com.fenveria.lovequiz.util;

import com.fasterxml.jackson.databind.JsonNode;

public class JsonUtils {

    public static void readNode(JsonNode node) {
    }

}
