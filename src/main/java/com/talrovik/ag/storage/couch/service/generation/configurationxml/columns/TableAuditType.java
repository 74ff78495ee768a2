/*
 * Reads an audit section's list of excluded entries from XML and converts it into a TableAudit
 * entity; Lombok @Data supplies the accessors, equals and hashCode.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.entity.TableAudit;

import java.util.List;

import lombok.Data;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Data
@Root(strict = false)
public class TableAuditType {

    @ElementList(entry = "exclude", name = "excludes", required = false)
    protected List<String> excludes;

    public TableAudit toTableAudit() {
        TableAudit ta = new TableAudit();
        // The list is handed over as is, and is null when the excludes element is absent.
        ta.setExcludes(excludes);
        return ta;
    }
}
