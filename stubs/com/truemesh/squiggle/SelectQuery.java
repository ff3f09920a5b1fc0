/*
 * Stand-in, written for this project, for SelectQuery of the Squiggle SQL builder
 * (com.truemesh.squiggle), which no package registry serves. It holds only what this program
 * uses: a SELECT statement whose text is its toString().
 */
package com.truemesh.squiggle;

/**
 * A SELECT statement; its text is what toString() returns.
 */
public class SelectQuery {

    private final String sql;

    public SelectQuery(String sql) {
        this.sql = sql;
    }

    @Override
    public String toString() {
        return sql;
    }
}
