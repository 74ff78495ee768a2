package com.talrovik.ag.storage.api.entity.filter;

import java.util.List;

/**
 * Filters records for the users of the given roles.
 */
public class RecordRoleAccessFilter extends RecordAccessFilter {

    private List<String> roles;

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(final List<String> roles) {
        this.roles = roles;
    }
}
