package schema;

/**
 * Maps one value to another, e.g. a table name to its storage id.
 */
public interface PointerResolver<T, R> {

    R apply(T value);
}
