/*
 * Holds a EULA title and its paragraphs, filled by Jackson, and joins each paragraph's HTML header
 * and body into one plain display string.
 */
package com.obrolio.entities;

import android.text.Html;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class EulaContent {

    private List<EulaParagraph> content = new ArrayList<>();
    @JsonProperty
    private String title;

    public List<EulaParagraph> getContent() {
        return content;
    }

    /**
     * Returns formatted EULA content for display. Each paragraph,
     * composed from header and content, is separated with empty line.
     *
     * @return The formatted EULA content.
     */
    public String getFormattedContent() {
        StringBuilder contentToDisplay = new StringBuilder();
        for (EulaParagraph p: this.content) {
            // The separator is added only once text exists, so none comes before the first
            // paragraph, and an empty list yields an empty string.
            if (contentToDisplay.length() > 0) {
                contentToDisplay.append(Html.fromHtml("<br/><br/>"));
            }
            contentToDisplay.append(Html.fromHtml(p.getHeader()));
            contentToDisplay.append(Html.fromHtml("<br/><br/>"));
            contentToDisplay.append(Html.fromHtml(p.getContent()));
        }

        // Appending the Spanned results to a StringBuilder keeps only their characters, so any
        // HTML styling is dropped from the returned text.
        return contentToDisplay.toString();
    }

    public String getTitle() {
        return title;
    }

    public void setContent(List<EulaParagraph> content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
