package com.obrolio.entities;

/**
 * One paragraph of the terms of use: a header and its content, both HTML.
 */
public class EulaParagraph {

    private String header;
    private String content;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
