package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.HashMap;
import java.util.Map;

import app.columns.ColumnDefinitions;

/**
 * Defines a JS Engine Rule belonging to a rule book.
 */
public class JSRule extends DataRecord {

    /**
     * Build a new instance of a JS rule and load its data into record
     *
     * @param properties remote record data
     */
    public JSRule(Map<String, Object> properties) {
        super(properties);
    }

    private void setDescription(String description) {
        super.nonNullPut("jsRule_description", description);
    }


    /**
     * Set the rule book descriptor
     *
     * @param jsRuleBook rule book the rule belongs to
     */
    private void setSchemaVersion(JSRuleBookSchemaRF jsRuleBook) {
        // Despite the method name, this stores a pointer to the rule book, with the book name as
        // its display text.
        super.nonNullPut("jsRule_ruleBook", ColumnDefinitions.idValueParam(jsRuleBook.getId(), jsRuleBook.getBookName()));
    }

    private void setStatus(boolean developmentVersion) {
        // Stored as a Boolean under "jsRule_status"; the JSRule(JSRuleBookSchemaRF, String)
        // constructor passes true.
        super.nonNullPut("jsRule_status", developmentVersion);
    }

    /**
     * @return Brief human readable description of the rule
     */
    public String getDescription() {
        return super.getNonNullableString("jsRule_description");
    }

    /**
     * @return Name of the JavaScript rule
     */
    public String getRuleName() {
        return super.getNonNullableString("jsRule_ruleName");
    }

    /**
     * Set the JavaScript rule name
     *
     * @param jsRuleName Name of the JavaScript rule
     */
    public void setRuleName(String jsRuleName) {
        super.nonNullPut("jsRule_ruleName", jsRuleName);
    }

    /**
     * Create a new JS rule
     *
     * @param ruleBook rule book the rule belongs to
     * @param rule     name of the rule
     */
    public JSRule(JSRuleBookSchemaRF ruleBook, String rule) {
        // Starts from an empty map, so the new rule carries only the four values set below.
        this(new HashMap<>());
        setSchemaVersion(ruleBook);
        setRuleName(rule);
        setStatus(true);
        // Built from the rule and book names. For example, rule "alarm" in book "main" gives
        // "alarm -> rbk:main".
        setDescription(rule + " -> " + "rbk:" + ruleBook.getBookName());
    }

}
