/*
 * Checks that WiringConfigurer, together with SchemaFactory, wires the string scalars URI, Cursor,
 * Digest, Sha256 and JSON, and the @owner and @experimental directives. The schema then builds,
 * and each field returns its value unchanged. No entities are registered, so only the configurer's
 * wiring and the Query fetchers shape the result.
 */
package com.jalrenor.onemodel.sdk.graphql.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaParser;

import java.util.Map;

import org.junit.jupiter.api.Test;

class WiringConfigurerTest {

    @Test
    void stringScalarsAndMarkerDirectivesBuildAndServeStringsUnchanged() {
        // The values hold characters such as slashes, =, colons and JSON braces. Even the JSON
        // field must come back as the same string, not parsed.
        Map<String, Object> values = Map.of(
                "uri", "https://example.org/p?q=1",
                "cursor", "Y3Vyc29yOjE=",
                "digest", "sha256:9f86d081",
                "sha", "9f86d081884c7d65",
                "json", "{\"a\": [1, 2]}");
        WiringConfigurer configurer = new WiringConfigurer();
        RuntimeWiring.Builder wiring = RuntimeWiring.newRuntimeWiring();
        configurer.configureRuntimeWiring(wiring);
        // Every Query field returns its fixed value, and the builder is returned for the wiring to
        // keep.
        wiring.type("Query", type -> {
            values.forEach((field, value) -> type.dataFetcher(field, env -> value));
            return type;
        });
        // An empty entity fetcher and type resolver are enough, because this schema declares no
        // keyed entity types.
        GraphQL.Builder builder = GraphQL.newGraphQL(new SchemaFactory(new FederationDataFetcher(), new FederationTypeResolver())
                .create(new SchemaParser().parse("""
                        scalar URI
                        scalar Cursor
                        scalar Digest
                        scalar Sha256
                        scalar JSON
                        directive @owner(team: String!) on OBJECT | FIELD_DEFINITION
                        directive @experimental on FIELD_DEFINITION
                        type Query @owner(team: "core") {
                          uri: URI
                          cursor: Cursor
                          digest: Digest
                          sha: Sha256
                          json: JSON @experimental
                        }
                        """), wiring.build()));
        // The configurer's engine settings are applied to the builder before build().
        configurer.configureGraphQl(builder);

        ExecutionResult result = builder.build().execute("{ uri cursor digest sha json }");
        // The data map must equal the input map exactly, field for field.
        assertEquals(values, result.getData());
    }
}
