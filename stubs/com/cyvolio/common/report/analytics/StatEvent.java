/* Stand-in for the host app's analytics client: an event is a category, an attribute and its values. */
package com.cyvolio.common.report.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds an event from category and attribute; chained add calls store values, kept in insertion
 * order.
 */
public class StatEvent {
    public final String category;
    public final String attribute;
    public final Map<String, Object> values = new LinkedHashMap<>();

    private StatEvent(String category, String attribute) {
        this.category = category;
        this.attribute = attribute;
    }

    public static StatEvent build(String category, String attribute) {
        return new StatEvent(category, attribute);
    }

    public StatEvent add(String key, int value) {
        values.put(key, value);
        return this;
    }

    public StatEvent add(String key, boolean value) {
        values.put(key, value);
        return this;
    }

    public StatEvent add(String key, String value) {
        values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return category + "/" + attribute + " " + values;
    }
}
