package com.talrovik.ag.storage.api.forms;

/**
 * How a row query's result is shaped: plain rows, sorted (ascending or reverse, optionally only
 * the top rows), or a count.
 */
public enum QueryType {
    REGULAR, SORT, SORTTOP, SORTREVERSE, SORTREVERSETOP, COUNT
}
