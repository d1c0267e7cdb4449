package com.jalrenor.onemodel.sdk.graphql.schema.directives;

import graphql.schema.idl.SchemaDirectiveWiring;

/**
 * Marker directive for work-in-progress OneModel GraphQL surface.
 *
 * <p>Apply to mutations, types, enums, or inputs that are not yet promised to be stable.
 */
public final class ExperimentalDirective implements SchemaDirectiveWiring {

    /** Stateless directive; shared singleton instance. */
    public static final ExperimentalDirective INSTANCE = new ExperimentalDirective();

    /**
     * Private so INSTANCE is the only instance; no SchemaDirectiveWiring method is overridden, so
     * elements pass through unchanged.
     */
    private ExperimentalDirective() {}
}
