/*
 * Stored document pairing an expression with a default message, per-language message translations
 * and a Type that starts as ALL.
 */
package com.talrovik.ag.storage.api.entity;

import java.util.Map;

public class RowValidationAction
        extends DbDocument {
    public enum Type {
        USER, ALL
    }

    private String expression;

    private String message;
    private Map<String, String> messageI18n;
    private Type type = Type.ALL;

    public RowValidationAction() {
    }

    public RowValidationAction(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return this.expression;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Returns the translation when lang is a key of messageI18n, otherwise the default message.
     * Because containsKey decides, a key mapped to null returns null instead of falling back. For
     * messageI18n {"de":"Fehler"}, "de" gives "Fehler" and "fr" gives getMessage().
     */
    public String getMessageByLocale(String lang) {
        String key = getMessage();
        if (lang != null && this.messageI18n != null && this.messageI18n.containsKey(lang)) {
            key = this.messageI18n.get(lang);
        }
        return key;
    }

    public Map<String, String> getMessageI18n() {
        return this.messageI18n;
    }

    public Type getType() {
        return this.type;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageI18n(Map<String, String> messageI18n) {
        this.messageI18n = messageI18n;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
