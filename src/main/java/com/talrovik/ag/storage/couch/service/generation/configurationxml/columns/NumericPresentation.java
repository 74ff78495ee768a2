/*
 * Groups four presentation settings of a number (intent, system type, enum key value and
 * placement) as XML elements. Their names are the public constants, so other code can refer to the
 * same names.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import presentation.PresentationTypes.Intent;
import presentation.PresentationTypes.Placement;
import presentation.PresentationTypes.SystemType;

/**
 * Holds data for number presentation.
 *
 */
@Root(strict = false)
public class NumericPresentation {

    public static final String ENUM_KEY_VALUE = "enumKeyValue";
    public static final String INTENT = "intent";
    public static final String PLACEMENT = "placement";
    public static final String SYSTEM = "system";

    /**
     * All four elements are required, so Simple XML rejects XML that lacks any of them. The fields
     * are package-private and are filled through their annotations.
     */
    @Element(name = INTENT, required = true)
    Intent intent;
    @Element(name = SYSTEM, required = true)
    SystemType system;
    @Element(name = ENUM_KEY_VALUE, required = true)
    EnumKeyValue enumKeyValue;
    @Element(name = PLACEMENT, required = true)
    Placement placement;

    /**
     * The empty constructor lets an instance be created blank and filled afterwards. The
     * four-argument constructor sets every field at once and does no null checks.
     */
    public NumericPresentation() {
    }

    public NumericPresentation(Intent interv, SystemType system,
                               EnumKeyValue keyVal, Placement placement) {
        this.intent = interv;
        this.system = system;
        this.enumKeyValue = keyVal;
        this.placement = placement;
    }

    public EnumKeyValue getEnumKeyValue() {
        return enumKeyValue;
    }

    public Intent getIntent() {
        return intent;
    }

    public Placement getPlacement() {
        return placement;
    }

    public SystemType getSystem() {
        return system;
    }

    public void setEnumKeyValue(EnumKeyValue enumKeyValue) {
        this.enumKeyValue = enumKeyValue;
    }

    public void setIntent(Intent intempus) {
        this.intent = intempus;
    }

    public void setPlacement(Placement palam) {
        this.placement = palam;
    }

    public void setSystem(SystemType system) {
        this.system = system;
    }
}
