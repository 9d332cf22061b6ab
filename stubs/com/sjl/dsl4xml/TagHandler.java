/*
 * Stand-in for the dsl4xml library (not served by Maven Central): the mapping of one element.
 * With a class, the element becomes a new object of it, whose children map onto it; without one,
 * the element's text is a property of its parent. Either way the parent receives it through the
 * first one-argument method named set, add, insert or put followed by the element's name (case
 * aside), else through a bare set, add, insert or put.
 */
package com.sjl.dsl4xml;

import java.util.HashMap;
import java.util.Map;

public class TagHandler {

    final String name;
    final Class<?> type;
    final Map<String, TagHandler> children = new HashMap<>();
    String pcDataProperty;

    TagHandler(String name, Class<?> type) {
        this.name = name;
        this.type = type;
    }

    /** Maps these child elements. */
    public TagHandler to(TagHandler... tags) {
        for (TagHandler tag : tags) {
            children.put(tag.name, tag);
        }
        return this;
    }

    /** Same as to: maps these child elements. */
    public TagHandler with(TagHandler... tags) {
        return to(tags);
    }

    /** Puts the element's own text into the named property of its object. */
    public TagHandler withPCDataMappedTo(String property) {
        this.pcDataProperty = property;
        return this;
    }
}
