package schema;

/**
 * Context of a schema check against stored tables.
 */
public interface SchemaContext {
}
