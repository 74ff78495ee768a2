/*
 * Holds four create/read/update/delete permission flags. Simple XML reads them from required
 * attributes, and Jackson maps them to keys made of a dollar sign plus the name, such as
 * "$create". The no-argument constructor leaves every flag true, while the four-argument
 * constructor sets each flag directly. Lombok's @Data generates the accessors, equals, hashCode
 * and toString.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Data
@Root(strict = false)
@NoArgsConstructor
public class AllowedAccess {

    /**
     * These constants name both the XML attribute and, behind a "$", the JSON key, so renaming one
     * constant renames both forms together.
     */
    public static final String CREATE = "create";
    public static final String READ = "read";
    public static final String UPDATE = "update";
    public static final String DELETE = "delete";

    /**
     * Each Action's getAction returns a string equal to the matching constant above, for example
     * Action.update gives "update".
     */
    public static enum Action {
        create("create"), read("read"), update("update"), delete("delete");
        private String action;

        private Action(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }
    }

    /**
     * Because the attribute is required, Simple XML rejects input that lacks it, so the true
     * default matters only for objects built in code.
     */
    @Attribute(name = CREATE, required = true)
    @JsonProperty("$" + CREATE)
    private Boolean create = true;

    @Attribute(name = READ, required = true)
    @JsonProperty("$" + READ)
    private Boolean read = true;

    @Attribute(name = UPDATE, required = true)
    @JsonProperty("$" + UPDATE)
    private Boolean update = true;

    @Attribute(name = DELETE, required = true)
    @JsonProperty("$" + DELETE)
    private Boolean delete = true;

    /**
     * Access with the given permissions
     * 
     * @param create
     *            create action
     * @param read
     *            read action
     * @param update
     *            update action
     * @param delete
     *            delete action
     */
    public AllowedAccess(Boolean create, Boolean read, Boolean update, Boolean delete) {
        // The arguments are stored as given, so a null argument leaves that flag null rather than
        // true.
        this.create = create;
        this.read = read;
        this.update = update;
        this.delete = delete;
    }
}
