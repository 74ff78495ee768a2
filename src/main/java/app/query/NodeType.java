package app.query;

/**
 * The kinds of query node.
 */
public enum NodeType {
    QUATER_YEARS_IN_PAST_NODE,
    VARIABLE_NODE,
    WEEKS_IN_PAST_NODE
}
