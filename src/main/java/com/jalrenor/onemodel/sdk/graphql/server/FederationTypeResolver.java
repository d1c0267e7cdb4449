package com.jalrenor.onemodel.sdk.graphql.server;

import graphql.TypeResolutionEnvironment;
import graphql.schema.GraphQLObjectType;
import graphql.schema.TypeResolver;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Implement the GraphQL Federation TypeResolver for GraphQL Java.
 *
 * This registry implementation allows to resolve a GraphQL Java object to a GraphQL OBJECT TYPE.
 */
@Slf4j
public class FederationTypeResolver implements TypeResolver {

  /**
   * Keyed by Class.getName(), so only the exact runtime class matches. Subclasses and proxies must
   * be registered themselves.
   */
  private final Map<String, String> javaToGraphqlMapping = new HashMap<>();

  /**
   * Register a Java Type to its GraphQL type in the Federation Registry.
   * The GraphQL type must be registered in the GraphQL schema.
   *
   * @param javaType        the Java Type
   * @param graphqlTypename the GraphQL type
   */
  public void register(Class<?> javaType, String graphqlTypename) {
    String javaTypename = javaType.getName();
    log.debug("Registering Java type {} as GraphQL type {}", javaTypename, graphqlTypename);
    javaToGraphqlMapping.put(javaTypename, graphqlTypename);
  }

  @Override
  public GraphQLObjectType getType(TypeResolutionEnvironment env) {
    // No superclass or interface lookup is done; an unregistered class resolves to null.
    String javaTypename = env.getObject().getClass().getName();
    String graphqlTypename = javaToGraphqlMapping.get(javaTypename);
    if (graphqlTypename == null) {
      log.warn("Java type {} is not registered as a GraphQL type", javaTypename);
      return null;
    } else {
      // The mapped name must exist as an object type in the schema.
      return env.getSchema().getObjectType(graphqlTypename);
    }
  }
}
