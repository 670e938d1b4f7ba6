package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

/** A join the engine asks an adapter to map: the relation and the name it goes by. */
public class JoinRelation {

    public final Relation relation;

    public final String name;

    public JoinRelation(Relation relation, String name) {
        this.relation = relation;
        this.name = name;
    }
}
