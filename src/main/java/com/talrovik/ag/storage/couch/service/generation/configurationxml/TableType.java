/*
 * Binds one table element of the configuration XML with the Simple XML framework and converts it
 * into a TableTemplate. Attributes carry the id, the i18n name key and the table flags. Child
 * elements carry audit settings, three record access filters, the map pop-up, menus, allowed
 * access and SSO user synchronization, and a columns wrapper holds a mix of typed column elements.
 * toTable is the only conversion step: it copies the flags, converts each column through its own
 * toColumn with the shared ApplicationContent, and passes the child element objects on as parsed.
 * Unknown elements and attributes are skipped on reading because the root is not strict.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.TableReplicationType;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.BaseColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.AssignmentColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.AudioColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.BankingColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.CounterColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.DateColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.DateTimeColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.DateTimeDiffColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.DocumentColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.EmailColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.EnumColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.GpsColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.IBeaconColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.ListOfDateColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.ListOfDateTimeColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.ListOfTextColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.ListOfTimeColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.LookupColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumberColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.PhoneColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.PictureColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.PointerColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.SignatureColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.SmtpColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.StatusColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.TextColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.TimeColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.VideoColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.WeekdayColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.TableAuditType;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * One table of the configuration XML: its id (the table name the layouts ask for), its name (an
 * i18n key), its flags, filters and menus, and its columns, each named by its data type id.
 */
@Root(strict = false)
public class TableType {

    /**
     * Required, so a table element without an id fails to parse. toTable uses this id, not the
     * name attribute, as the template's name.
     */
    @Attribute(name = "id", required = true)
    protected String id;

    /**
     * An optional i18n key. toTable hands it to getI18nResourceValues as is, which means null when
     * the attribute is absent.
     */
    @Attribute(name = "name", required = false)
    protected String name;

    /**
     * Like the other primitive boolean flags (encrypt, noErasableContent, monitorable), this reads
     * as false when the attribute is absent, so these flags have no unset state.
     */
    @Attribute(name = "hidden", required = false)
    protected boolean hidden;

    /**
     * Only TableMode.BIG_DATA turns on big data in the template; any other mode, or no mode at
     * all, gives false.
     */
    @Attribute(name = "mode", required = false)
    protected TableMode mode;

    /**
     * Copied to the template unchanged, whatever the mode.
     */
    @Attribute(name = "bigDataFilterColumn", required = false)
    protected String bigDataFilterColumn;

    @Attribute(name = "encrypt", required = false)
    protected boolean encrypt;

    /**
     * Null when absent. toTable maps a present value to TableReplicationType by its value()
     * string.
     */
    @Attribute(name = "replication", required = false)
    protected TableReplication replication;

    /**
     * Stays -1 when the attribute is absent, and toTable passes the number on unchanged, -1
     * included.
     */
    @Attribute(name = "historicize", required = false)
    protected int historicize = -1;

    @Attribute(name = "noErasableContent", required = false)
    protected boolean noErasableContent;

    @Attribute(name = "monitorable", required = false)
    protected boolean monitorable;

    @ElementListUnion({
            @ElementList(entry = "text", type = TextColumnType.class, inline = true, required = false),
            @ElementList(entry = "number", type = NumberColumnType.class, inline = true, required = false),
            @ElementList(entry = "date", type = DateColumnType.class, inline = true, required = false),
            @ElementList(entry = "dateTime", type = DateTimeColumnType.class, inline = true, required = false),
            @ElementList(entry = "time", type = TimeColumnType.class, inline = true, required = false),
            @ElementList(entry = "status", type = StatusColumnType.class, inline = true, required = false),
            @ElementList(entry = "counter", type = CounterColumnType.class, inline = true, required = false),
            @ElementList(entry = "enum", type = EnumColumnType.class, inline = true, required = false),
            @ElementList(entry = "pointer", type = PointerColumnType.class, inline = true, required = false),
            @ElementList(entry = "lookup", type = LookupColumnType.class, inline = true, required = false),
            @ElementList(entry = "assignment", type = AssignmentColumnType.class, inline = true, required = false),
            @ElementList(entry = "pictures", type = PictureColumnType.class, inline = true, required = false),
            @ElementList(entry = "video", type = VideoColumnType.class, inline = true, required = false),
            @ElementList(entry = "audio", type = AudioColumnType.class, inline = true, required = false),
            @ElementList(entry = "documents", type = DocumentColumnType.class, inline = true, required = false),
            @ElementList(entry = "signature", type = SignatureColumnType.class, inline = true, required = false),
            @ElementList(entry = "email", type = EmailColumnType.class, inline = true, required = false),
            @ElementList(entry = "phoneNumbers", type = PhoneColumnType.class, inline = true, required = false),
            @ElementList(entry = "GPS", type = GpsColumnType.class, inline = true, required = false),
            @ElementList(entry = "iBeacon", type = IBeaconColumnType.class, inline = true, required = false),
            @ElementList(entry = "banking", type = BankingColumnType.class, inline = true, required = false),
            @ElementList(entry = "weekday", type = WeekdayColumnType.class, inline = true, required = false),
            @ElementList(entry = "smtpConnector", type = SmtpColumnType.class, inline = true, required = false),
            @ElementList(entry = "listOfText", type = ListOfTextColumnType.class, inline = true, required = false),
            @ElementList(entry = "listOfDates", type = ListOfDateColumnType.class, inline = true, required = false),
            @ElementList(entry = "listOfDateTimes", type = ListOfDateTimeColumnType.class, inline = true, required = false),
            @ElementList(entry = "listOfTimes", type = ListOfTimeColumnType.class, inline = true, required = false),
            @ElementList(entry = "dateTimeDiff", type = DateTimeDiffColumnType.class, inline = true, required = false)})
    @Path("columns")
    protected List<BaseColumnType> columns = new ArrayList<>();

    /**
     * This and every optional child element below stay null when absent, and toTable hands them to
     * the template as parsed.
     */
    @Element(name = "audit", required = false)
    protected TableAuditType audit;

    @Element(name = "recordDataAccessFilter", required = false)
    protected RecordDataAccessFilterType recordDataAccessFilter;

    @Element(name = "recordRoleAccessFilter", required = false)
    protected RecordRoleAccessFilterType recordRoleAccessFilter;

    @Element(name = "recordUserAccessFilter", required = false)
    protected RecordUserAccessFilterType recordUserAccessFilter;

    @Element(name = "mapPopup", required = false)
    protected MapPopupType mapPopup;

    @Element(name = "tableMenus", required = false)
    protected TableMenusType tableMenus;

    /**
     * Read from the allowedAccess element but stored on the template through setAllowedAcls.
     */
    @Element(name = "allowedAccess", required = false)
    protected AllowedAccess allowedAccess;

    @Element(name = "ssoUserSynchronization", required = false)
    protected UserSynchronizationType ssoUserSynchronization;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the field itself, so changes made through it change what toTable converts.
     */
    public List<BaseColumnType> getColumns() {
        return columns;
    }

    /**
     * The table template: named by the id, with the name's translations, the columns in XML order
     * and the table's flags, filters and menus.
     */
    public TableTemplate toTable(ApplicationContent content) {
        // Each call builds a new template.
        TableTemplate table = new TableTemplate();
        table.setName(id);
        table.setNameI18n(content.getI18nResourceValues(name));
        // Each column converts itself against the same content, and the template's column order
        // follows the XML order.
        for (BaseColumnType column : columns) {
            table.getColumns().add(column.toColumn(content));
        }
        table.setHidden(hidden);
        table.setBigData(mode == TableMode.BIG_DATA);
        table.setBigDataFilterColumn(bigDataFilterColumn);
        table.setEncrypt(encrypt);
        // Looks up the API enum by the XML enum's string value, so the two enums must share those
        // strings.
        table.setReplicationType(replication == null ? null : TableReplicationType.fromValue(replication.value()));
        table.setHistoricize(historicize);
        table.setNoErasableContent(noErasableContent);
        table.setMonitorable(monitorable);
        table.setAudit(audit);
        table.setRecordDataAccessFilter(recordDataAccessFilter);
        table.setRecordRoleAccessFilter(recordRoleAccessFilter);
        table.setRecordUserAccessFilter(recordUserAccessFilter);
        table.setMapPopup(mapPopup);
        table.setTableMenus(tableMenus);
        table.setAllowedAcls(allowedAccess);
        table.setSsoUserSynchronization(ssoUserSynchronization);
        return table;
    }
}
