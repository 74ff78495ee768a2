package com.obrolio.entities.xml;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's permissions.xml: a permissions element holding one permission element per permission
 * group the app asks for ("Phone", "Camera").
 */
@Root(name = "permissions", strict = false)
public class GnPermissions {

    @ElementList(entry = "permission", inline = true, required = false)
    private List<GnPermission> gnPermissionList = new ArrayList<>();

    /** The configured permissions in file order; empty when the file names none. */
    public List<GnPermission> getGnPermissionList() {
        return gnPermissionList;
    }
}
