/*
 * Stored document pairing an expression with a font color; both are unchecked strings that may
 * stay null.
 */
package com.talrovik.ag.storage.api.entity;

public class Style
        extends DbDocument {
    private String expression;
    private String fontColor;

    public String getExpression() {
        return this.expression;
    }

    public String getFontColor() {
        return this.fontColor;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }
}
