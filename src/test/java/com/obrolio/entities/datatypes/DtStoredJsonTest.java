/*
 * Round-trips one sample of each stored value type through its JSON form. Each value is written
 * with dtToJsonString and read back by BackupManager.parseDataValue, which is chosen by the
 * value's data type. samples builds the values, including nested ones such as rows, pointers,
 * assignments and media lists. The value read back must match the original in class, JSON and
 * toString.
 */
package com.obrolio.entities.datatypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.storage.GnValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import app.backup.BackupManager;

/** Values as the local stores keep them: dtToJsonString written, BackupManager.parseDataValue read by the stored type. */
@RunWith(RobolectricTestRunner.class)
public class DtStoredJsonTest {

    @Test
    public void everyStoredTypeReadsBackAsTheSameValue() throws Exception {
        // The JSON string serves as the failure message, so a failing type is identified by its
        // own output.
        for (GnValue value : samples()) {
            String json = value.dtToJsonString();
            GnValue back = BackupManager.parseDataValue(value.getDataType(), json);
            assertNotNull(json, back);
            assertEquals(value.getClass(), back.getClass());
            // Writing the read-back value again must give the identical JSON text, and toString
            // must agree as well.
            assertEquals(json, back.dtToJsonString());
            assertEquals(json, value.toString(), back.toString());
        }
    }

    private static List<GnValue> samples() {
        EmailAddress email = new EmailAddress();
        email.setEmail("anna@example.org");
        email.setName("Anna");
        PhoneNumber phone = new PhoneNumber();
        phone.setPhoneNumber("+43 1 234");
        phone.setName("office");
        DtPointer pointer = new DtPointer();
        pointer.setId(new DtText("e1"));
        pointer.setValue(new DtText("ACME"));
        pointer.setReferencedTable("Companies");
        DtLookup lookup = new DtLookup();
        lookup.setReference(new DtText("e2"));
        lookup.setValue(new DtNumber(3L));
        DtAssignment assignment = new DtAssignment();
        DtAssignmentItem item = new DtAssignmentItem();
        item.put("id", new DtText("e3"));
        item.put("name", new DtText("Bert"));
        assignment.getAssignmentList().add(item);
        DtEnum kind = new DtEnum("a");
        HashMap<String, String> kinds = new HashMap<>();
        kinds.put("a", "Kind A");
        kind.setEnumList(kinds);
        DtGps gps = new DtGps();
        gps.setLatitude(48.2);
        gps.setLongitude(16.37);
        DtRow row = new DtRow();
        row.put("name", new DtText("Anna"));
        row.put("age", new DtNumber(41L));
        // One day before the epoch (-86400000 ms), so a negative timestamp is written and read
        // too.
        row.put("birthday", new DtDate(-86400000L));
        List<GnValue> media = new ArrayList<>();
        for (DtMedia m : Arrays.asList(new DtPictures(), new DtVideo(), new DtAudio(), new DtDocuments(), new DtSignatures())) {
            // Each of the five media types gets its own fresh list with two addresses, one built
            // from a path and one from two ids, so no two values share a list.
            m.setMediaAddress(new ArrayList<>(Arrays.asList(new MediaAddress("/files/a.bin"), new MediaAddress("f1", "e4"))));
            media.add(m);
        }
        // Mixes scalar, composite and reference types. DtTime(3600000L) is one hour in
        // milliseconds, and the DtNumber samples mix the fraction 42.5 with whole longs.
        List<GnValue> values = new ArrayList<>(Arrays.asList(new DtText("Anna"), new DtNumber(42.5), new DtDate(1700000000000L),
                new DtDateTime(1700000123000L), new DtTime(3600000L), new DtStatus(true), new DtCounter(7),
                new DtWeekDay(EnumSet.of(DtWeekDay.WeekDays.MONDAY, DtWeekDay.WeekDays.FRIDAY)),
                new DtFrequency(DtFrequency.Frequencies.WEEKLY), new DtIBeacon("f7826da6:1:2"), gps, kind,
                new DtEmail(Arrays.asList(email)), new DtPhoneNumbers(Arrays.asList(phone)), pointer, lookup, assignment,
                new DtRows(Arrays.asList(row)), new DtRowsColumn(Arrays.asList(new DtText("x"), new DtNumber(2L)))));
        values.addAll(media);
        return values;
    }
}
