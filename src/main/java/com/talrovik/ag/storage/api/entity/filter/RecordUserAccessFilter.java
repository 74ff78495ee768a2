package com.talrovik.ag.storage.api.entity.filter;

/**
 * Filters records by the user named in the discriminator column.
 */
public class RecordUserAccessFilter extends RecordAccessFilter {

    private String discriminator;

    public String getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(final String discriminator) {
        this.discriminator = discriminator;
    }
}
