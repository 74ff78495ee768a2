package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

/**
 * Defines a JS rule book schema.
 */
public class JSRuleBookSchemaRF extends DataRecord {

    /**
     * Build a new instance of a JS rule book schema
     *
     * @param properties Data pairs
     */
    public JSRuleBookSchemaRF(Map<String, Object> properties) {
        super(properties);
    }

    /**
     * @return The name of the rule book
     */
    public String getBookName() {
        // The name lives under the "ruleBook" key. JSRule and JSRuleBookPropertiesGroupRF read it
        // as display text when they point at this book.
        return super.getNonNullableString("jsRuleBookSchema_ruleBook");
    }

    /**
     * @param bookName internal usage only
     */
    protected void setBookName(String bookName) {
        // Renaming the book does not update the display text already stored in records that point
        // at it.
        super.nonNullPut("jsRuleBookSchema_ruleBook", bookName);
    }

    /**
     * @param excelDocumentName internal usage only
     */
    protected void setExcelDocumentName(String excelDocumentName) {
        super.nonNullPut("jsRuleBookSchema_excelDocumentName", excelDocumentName);
    }

    /**
     * @param resourcesSchema internal usage only
     */
    protected void setResourcesSchema(String resourcesSchema) {
        super.nonNullPut("jsRuleBookSchema_resourcesSchema", resourcesSchema);
    }

    /**
     * @param translationKeys internal usage only
     */
    protected void setTranslationKeys(String translationKeys) {
        super.nonNullPut("jsRuleBookSchema_translationKeys", translationKeys);
    }

}
