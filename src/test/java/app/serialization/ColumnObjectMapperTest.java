/*
 * Writes a Table with two Columns to a string through ColumnObjectMapper and reads it back,
 * checking id, name, each column's required and visibility settings, and a NumericPresentation
 * kept in a column's untyped settings map.
 */
package app.serialization;

import static org.junit.Assert.assertEquals;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.EnumKeyValue;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumericPresentation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import presentation.PresentationTypes.Intent;
import presentation.PresentationTypes.Placement;
import presentation.PresentationTypes.SystemType;

public class ColumnObjectMapperTest {

    @Test
    public void tableWithColumnsSurvivesWriteAndRead() throws Exception {
        EnumKeyValue unit = new EnumKeyValue();
        unit.setKey("eur");
        unit.setResourceId("unitEuro");
        Map<String, Object> settings = new HashMap<>();
        // The settings value nests an EnumKeyValue, whose resourceId is checked after reading.
        settings.put("units", new NumericPresentation(Intent.CURRENCY, SystemType.METRIC, unit, Placement.SUFFIX));
        Column price = new Column("colPrice", "price", "number", settings);
        price.setRequired(Column.RequiredValidationModel.CLIENT);
        // A column with null settings is part of the table too, so a missing map must also survive
        // the round trip.
        Column note = new Column("colNote", "note", "text", null);
        note.setVisibility(Column.Visibility.HIDDEN);
        Table table = new Table();
        table.setId("t1");
        table.setName("Orders");
        table.setColumns(Arrays.asList(price, note));
        ColumnObjectMapper mapper = new ColumnObjectMapper();

        Table read = mapper.readValue(mapper.writeValueAsString(table), Table.class);

        assertEquals("t1", read.getId());
        assertEquals("Orders", read.getName());
        // Columns are looked up by field name ("price"), not by their id ("colPrice").
        assertEquals(Column.RequiredValidationModel.CLIENT, read.getColumnByFieldName("price").getRequired());
        assertEquals(Column.Visibility.HIDDEN, read.getColumnByFieldName("note").getVisibility());
        // The settings map holds Object values, so what is read back need not be a
        // NumericPresentation; convertValue turns it into one before its fields are checked.
        NumericPresentation units = mapper.convertValue(read.getColumnByFieldName("price").getSettings().get("units"), NumericPresentation.class);
        assertEquals(Intent.CURRENCY, units.getIntent());
        assertEquals(Placement.SUFFIX, units.getPlacement());
        assertEquals("unitEuro", units.getEnumKeyValue().getResourceId());
    }
}
