/*
 * Abstract base combining Serializable support with raw Comparable; it declares no members.
 */
package app.option;

public abstract class AbstractOption extends AbstractSerializable implements Comparable {






}
