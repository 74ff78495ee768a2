package com.obrolio.entities.xml;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One permission element of permissions.xml; its text names the permission group ("Phone",
 * "Camera").
 */
@Root(name = "permission", strict = false)
public class GnPermission {

    @Text(required = false)
    private String value;

    public String getValue() {
        return value;
    }
}
