/*
 * Records one pending join as its parent context, the joined context and the relation between
 * them; findNext picks joins out of a list by their parent.
 */
package com.ibm.fluidquery.mongodbcloud.sql;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.Relation;

import java.util.ArrayList;

/** A join of a statement still to be placed: the table joined to a parent over a relation. */
public class JoinSearch {

    public final QueryContext parent;

    public final QueryContext context;

    public final Relation relation;

    public JoinSearch(QueryContext parent, QueryContext context, Relation relation) {
        this.parent = parent;
        this.context = context;
        this.relation = relation;
    }

    /**
     * The first join whose parent is the given context, or null. Unless keep is set it is taken out
     * of the list, so repeated calls walk all the joins of that parent.
     */
    public static JoinSearch findNext(ArrayList<JoinSearch> joins, QueryContext parent, boolean keep) {
        for (int i = 0; i < joins.size(); i++) {
            JoinSearch join = joins.get(i);
            // Parents are compared by identity, so only the same QueryContext object matches.
            // Removing at i and then returning at once makes the index shift harmless. With keep
            // set, every call returns the same first match.
            if (join.parent == parent) {
                if (!keep) {
                    joins.remove(i);
                }
                return join;
            }
        }
        return null;
    }
}
