package com.jalrenor.onemodel.sdk.graphql.schema.directives;

import graphql.schema.idl.SchemaDirectiveWiring;

/**
 * Marker directive for OneModel field ownership metadata.
 */
public final class OwnerDirective implements SchemaDirectiveWiring {

    /**
     * Single shared instance; the constructor is private and the class holds no state.
     */
    public static final OwnerDirective INSTANCE = new OwnerDirective();

    private OwnerDirective() {}
}
