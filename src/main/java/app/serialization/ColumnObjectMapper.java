/*
 * Configures a Jackson mapper for column definitions: nulls are left out, empty beans do not fail,
 * members declared by DataRecord are ignored, and a module adds custom handling for Column, its
 * enums, number signs, table menu items and numeric presentations. Deserializers turn stored text
 * or trees into these types; ColumnSerializer and NumericPresentationSerializer write them back.
 */
package app.serialization;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.TableMenuItem;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumberSign;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumericPresentation;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

public class ColumnObjectMapper extends ObjectMapper {

    public ColumnObjectMapper() {
        super.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, Boolean.FALSE);
        super.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, Boolean.FALSE);
        super.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        super.setAnnotationIntrospector(new PluginIgnoreIntrospector());
        // Filter ids that no provider knows are ignored instead of failing serialization.
        super.setFilterProvider(new SimpleFilterProvider().setFailOnUnknownId(false));

        SimpleModule simpleModule = new SimpleModule("ColumnModule", new Version(1, 0, 0, null, null, null));
        addCustomSerializers(simpleModule);

        super.registerModule(simpleModule);
    }

    @Override
    protected Object _convert(Object fromValue, JavaType toValueType) {
        return super._convert(fromValue, toValueType);
    }

    /**
     * Runs inside the constructor before the module is registered, so an override here changes
     * what the mapper handles.
     */
    protected void addCustomSerializers(SimpleModule simpleModule) {
        simpleModule.addDeserializer(Column.Visibility.class, new VisibilityDeserializer());
        simpleModule.addDeserializer(Column.RequiredValidationModel.class, new RequiredValidationModelDeserializer());
        simpleModule.addDeserializer(NumberSign.class, new NumberSignDeserializer());
        simpleModule.addDeserializer(TableMenuItem.class, new TableMenuItemDeserializer());
        simpleModule.addDeserializer(NumericPresentation.class, new NumericPresentationDeserializer());

        simpleModule.addSerializer(Column.class, new ColumnSerializer());
        // This overload takes the handled type from the serializer itself, set to
        // NumericPresentation by its constructor; ColumnSerializer extends the raw JsonSerializer
        // and so needs the class given.
        simpleModule.addSerializer(new NumericPresentationSerializer());
    }
}
