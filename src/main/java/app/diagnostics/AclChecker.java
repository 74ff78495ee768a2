/*
 * Decides whether a user may use the launcher by comparing the user's per-table entry ACLs for the
 * current app with the LAUNCHER roles generated from configuration.xml in app storage. Each role
 * is an alternative: the first role for which the user holds every required table action grants
 * access. When the configuration file is absent, or it yields no roles, access is granted. Any
 * exception during the check denies access.
 */
package app.diagnostics;

import com.talrovik.ag.storage.api.entity.AbstractAgDocument;
import com.talrovik.ag.storage.api.entity.Action;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.EntryAcl;
import com.talrovik.ag.storage.couch.service.generation.TablesGeneratorImpl;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RolePlatform;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RoleTableType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RoleType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage.StorageHandler;

import files.AppStorage;

import java.util.AbstractCollection;
import java.util.List;

public abstract class AclChecker {



    /**
     * Returns true as soon as one role passes. With roles present, it returns false when the user
     * has no entries or when no role passes. Example: a role needs READ and UPDATE on one table
     * and the matching entry lists only READ, so that role fails and the next role is tried.
     */
    public static boolean hasRequiredAccess(AgUser agUser) {
        Boolean hasRequiredAccess=null;

        try {
            if (!AppStorage.instance.getFileLocator().resolve("configuration.xml").exists())
                return true;

            List<EntryAcl> entryAcls = agUser.getEntryAclsByAppId(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());

            TablesGeneratorImpl tablesGenerator = new TablesGeneratorImpl();
            List<RoleType> roles = tablesGenerator.generateRoles(AppStorage.instance.getFileLocator().resolve("configuration.xml"), RolePlatform.LAUNCHER);

            // A user with an empty ACL list can satisfy no role, so the method returns early. With
            // no roles and no entries, the loop below never runs and the method ends on true.
            if ((roles != null && roles.size() > 0) && (entryAcls!=null && entryAcls.size() == 0)) {
                return false;
            } else {
                for (RoleType role : roles) {
                    // Reset per role, not per table, so one missing action anywhere in the role
                    // keeps it false until the next role starts.
                    hasRequiredAccess = true;


                    for (RoleTableType table : role.getTables()) {

                        AbstractAgDocument document = StorageHandler.getInstance().createTableAccessor(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).getTableById(table.getId());
                        // Tables whose document is absent from storage are skipped and impose no
                        // requirement.
                        if (document != null) {
                            boolean hasTableEntry = false;
                            for (EntryAcl entryAcl : entryAcls) {
                                AbstractCollection<Action> actions = entryAcl.getActions();
                                // Every entry for this table is checked, so if the table has two
                                // entries, each must hold all the actions the role requires.
                                if (document.getId().equals(entryAcl.getTableId())) {
                                    hasTableEntry = true;

                                    if (table.isCreate()) {
                                        if (actions.contains(Action.CREATE)) {

                                        } else {
                                            hasRequiredAccess = false;

                                        }
                                    }
                                    if (table.isDelete()) {
                                        if (actions.contains(Action.DELETE)) {

                                        } else {
                                            hasRequiredAccess = false;

                                        }
                                    }
                                    if (table.isRead()) {
                                        if (actions.contains(Action.READ)) {


                                        } else {
                                            hasRequiredAccess = false;

                                        }
                                    }
                                    if (table.isUpdate()) {
                                        if (actions.contains(Action.UPDATE)) {
                                        } else {
                                            hasRequiredAccess = false;

                                        }
                                    }

                                }
                            }
                            // A role that requires any action on a table the user has no entry for
                            // fails, even though no action check ran.
                            if (!hasTableEntry && (table.isCreate() || table.isDelete() || table.isRead() || table.isUpdate())) {
                                hasRequiredAccess = false;
                            }
                        }
                    }

                    if (hasRequiredAccess) {
                        return true;
                    }
                }

            }
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Reached only when no role passed: false after at least one role was checked, and true
        // (from null) when the role list was empty.
        return hasRequiredAccess != null ? hasRequiredAccess : true;
    }
}
