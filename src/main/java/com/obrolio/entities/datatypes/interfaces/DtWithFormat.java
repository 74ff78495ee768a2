package com.obrolio.entities.datatypes.interfaces;

/**
 * A value whose printed form follows a format that a layout or an action can set.
 */
public interface DtWithFormat {

    void setFormat(String format);
}
