/*
 * Contract for objects exposing a base name and its per-language translations.
 */
package com.talrovik.ag.storage.api.entity;

import java.util.Map;

public interface Translated {
    String getName();

    Map<String, String> getNameI18n();
}
