package checks;

/**
 * Handed to the entry service with each store; it carries no state of its own here.
 */
public class ModificationTracker {
}
