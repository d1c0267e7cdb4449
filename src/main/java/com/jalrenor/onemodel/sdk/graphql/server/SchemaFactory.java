/*
 * Builds an Apollo Federation schema from a type registry and runtime wiring, attaching the entity
 * fetcher and entity type resolver held by the instance. An optional callback can adjust the
 * federation transformer before the schema is built.
 */
package com.jalrenor.onemodel.sdk.graphql.server;

import com.apollographql.federation.graphqljava.Federation;
import com.apollographql.federation.graphqljava.SchemaTransformer;

import graphql.schema.DataFetcher;
import graphql.schema.GraphQLSchema;
import graphql.schema.TypeResolver;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.TypeDefinitionRegistry;

import java.util.List;
import java.util.function.Consumer;

public class SchemaFactory {

    protected final DataFetcher<List<?>> federationDataFetcher;

    protected final TypeResolver typeResolver;

    /**
     * May be null, in which case create() skips the callback.
     */
    protected final Consumer<SchemaTransformer> options;

    public SchemaFactory(DataFetcher<List<?>> federationDataFetcher, TypeResolver typeResolver, Consumer<SchemaTransformer> options) {
        this.federationDataFetcher = federationDataFetcher;
        this.typeResolver = typeResolver;
        this.options = options;
    }

    public SchemaFactory(DataFetcher<List<?>> federationDataFetcher, TypeResolver typeResolver) {
        this(federationDataFetcher, typeResolver, null);
    }

    public GraphQLSchema create(TypeDefinitionRegistry typeDefinitionRegistry, RuntimeWiring runtimeWiring) {
        // The transformer adds the federation entity query and related types on top of the given
        // registry and wiring.
        SchemaTransformer transform = Federation.transform(typeDefinitionRegistry, runtimeWiring);
        transform.fetchEntities(federationDataFetcher);
        transform.resolveEntityType(typeResolver);
        // The callback runs after the entity fetcher and type resolver are attached, so it
        // receives a transformer that already holds them.
        if (options != null) {
            options.accept(transform);
        }

        return transform.build();
    }
}
