package enums;

/** An enum constant with the value it has in configuration XML and JSON. */
public interface EnumValue {

    String value();
}
