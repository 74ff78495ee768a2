package converters;

/**
 * What each Field.FieldType carries for its values. Nothing in the tree converts through it yet,
 * so it declares no member.
 */
public interface ValueConverter {
}
