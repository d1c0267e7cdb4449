/*
 * Supplies two setup hooks for a GraphQL server: one installs instrumentation on the GraphQL
 * builder, the other registers custom scalars and directives on the runtime wiring. Both methods
 * add to the builders they receive and return nothing.
 */
package com.jalrenor.onemodel.sdk.graphql.server;

import com.jalrenor.onemodel.sdk.graphql.schema.directives.DateFormatInstrumentation;
import com.jalrenor.onemodel.sdk.graphql.schema.directives.ExperimentalDirective;
import com.jalrenor.onemodel.sdk.graphql.schema.directives.OwnerDirective;
import com.jalrenor.onemodel.sdk.graphql.schema.types.BigIntScalar;
import com.jalrenor.onemodel.sdk.graphql.schema.types.DateScalar;
import com.jalrenor.onemodel.sdk.graphql.schema.types.PackageType;

import graphql.GraphQL;
import graphql.execution.instrumentation.ChainedInstrumentation;
import graphql.scalar.GraphqlStringCoercing;
import graphql.schema.GraphQLScalarType;
import graphql.schema.idl.RuntimeWiring;

/**
 * Wire the custom scalars, directives and instrumentation of the SDK GraphQL runtime.
 *
 * <p>
 * Directives wired here:
 * <ul>
 * <li>{@code @owner}</li>
 * <li>{@code @experimental}</li>
 * </ul>
 * </p>
 */
public class WiringConfigurer {
  public void configureGraphQl(GraphQL.Builder builder) {
    // ChainedInstrumentation calls both instrumentations for each execution step, in the order
    // listed.
    builder.instrumentation(new ChainedInstrumentation(
        new TracingInstrumentation(),
        new DateFormatInstrumentation()));
  }

  /**
   * Each scalar and directive name registered here must match a declaration in the schema for the
   * wiring to apply.
   */
  public void configureRuntimeWiring(RuntimeWiring.Builder builder) {
    // Scalars are opaque leaf values; reuse the supported String pass-through coercion.
    builder.scalar(DateScalar.GRAPHQL_DATE)
        .scalar(PackageType.GRAPHQL_PACKAGE_TYPE)
        .scalar(BigIntScalar.GRAPHQL_BIGINT)
        .scalar(stringScalar("URI"))
        .scalar(stringScalar("Cursor"))
        .scalar(stringScalar("Digest"))
        .scalar(stringScalar("Sha256"))
        .scalar(stringScalar("JSON"))
        .directive("owner", OwnerDirective.INSTANCE)
        .directive("experimental", ExperimentalDirective.INSTANCE);
  }

  /**
   * Each call builds a new scalar that coerces like the built-in String, so these values are not
   * checked against any format.
   */
  protected GraphQLScalarType stringScalar(String name) {
    return GraphQLScalarType.newScalar()
        .name(name)
        .description("OneModel SDK scalar (behaves like String values)")
        .coercing(new GraphqlStringCoercing())
        .build();
  }
}
