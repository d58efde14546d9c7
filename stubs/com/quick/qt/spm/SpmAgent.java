package com.quick.qt.spm;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the QT analytics SDK's page path agent: properties for the next page started.
 */
public class SpmAgent {

    public static final Map<String, Object> nextPageProperties = new HashMap<>();

    public static void updateNextPageProperties(Map<String, Object> properties) {
        nextPageProperties.putAll(properties);
    }
}
