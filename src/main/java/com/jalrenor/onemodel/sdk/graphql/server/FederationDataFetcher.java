package com.jalrenor.onemodel.sdk.graphql.server;

import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

/**
 * DataFetcher implementation for a GraphQL Federation service.
 */
@Slf4j
public class FederationDataFetcher implements DataFetcher<List<?>> {

  /**
   * This is a plain HashMap, so register every fetcher before queries are served. Registering the
   * same typename again replaces the earlier fetcher.
   */
  protected Map<String, Function<Map<String, Object>, ?>> dataFetchers = new HashMap<>();

  /**
   * Register a data fetching function for a GraphQL type name.
   * The data fetcher function take 1 arg; a map representing the key-fields map for this type
   *
   * @param typename the GraphQL type name for this data fetcher
   * @param fetcher  a function that takes a map (containing key-fields representations of the type) and returns a type object
   */
  public void register(String typename, Function<Map<String, Object>, ?> fetcher) {
    log.debug("Registering data fetcher for GraphQL type {}", typename);
    dataFetchers.put(typename, fetcher);
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<?> get(DataFetchingEnvironment environment) throws Exception {
    // fetch the representations from the query argument
    List<Map<String, Object>> representations = (List<Map<String, Object>>) Optional.ofNullable((List<?>) environment.getArgument("representations")).orElseGet(Collections::emptyList);

    // Results line up one to one with representations, in the same order. Unresolved entries are
    // null, which Stream.toList allows.
    return representations.stream().map(this::resolveRepresentation).toList();
  }

  /**
   * Invoke the correct data fetcher for this representation.
   *
   * @param representation a hash with a __typename property and other properties identifying this type defined in the federation schema.
   * @return an object of the expected type
   */
  private Object resolveRepresentation(Map<String, Object> representation) {
    // A __typename that is not a String throws ClassCastException here instead of returning null.
    String typename = (String) representation.get("__typename");

    if (typename == null) {
      log.warn("Typename argument is null");
      return null;
    }

    Function<Map<String, Object>, ?> fetcher = dataFetchers.get(typename);
    if (fetcher == null) {
      log.warn("No data fetcher registered for GraphQL type {}", typename);
      return null;
    } else {
      Map<String, Object> keyFields = keyFieldsFromRepresentation(representation);
      // For example, {"__typename":"User","id":null} leaves no key fields, so the fetcher is never
      // called.
      if (keyFields.isEmpty()) {
        log.warn("Entity key fields are empty for GraphQL type {}", typename);
        return null;
      }
      // The fetcher receives only the key fields; __typename has been removed.
      return fetcher.apply(keyFields);
    }
  }

  /**
   * Extracts entity key fields from a federation representation.
   * Skips {@code __typename}, which is used for resolver routing, and fields with null values.
   *
   * @param representation raw representation from the {@code _entities(representations:)} argument
   * @return immutable map of real key fields to their values
   */
  static Map<String, Object> keyFieldsFromRepresentation(Map<String, Object> representation) {
    // LinkedHashMap keeps the representation's field order for the fetcher.
    Map<String, Object> keyFields = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : representation.entrySet()) {
      // Null-valued fields are dropped, so a fetcher never sees a key mapped to null.
      if ("__typename".equals(entry.getKey()) || entry.getValue() == null) {
        continue;
      }
      keyFields.put(entry.getKey(), entry.getValue());
    }
    return Collections.unmodifiableMap(keyFields);
  }

  /**
   * Simple helper function that extracts the value of the only key attribute in a representation
   *
   * @param fetcher a function that takes the value of the only key attribute of a representation and return the expected type.
   * @param <T>     the type of the key attribute.
   * @return a function that takes the representation map, extracts the key attribute and implement the fetcher.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <T> Function<Map<String, Object>, Object> singleKeyFetcher(Function<T, Object> fetcher) {
    return m -> {
      // Anything other than exactly one key field gives null. Composite keys need a fetcher
      // registered directly.
      if (m.size() != 1) {
        log.warn("Too many key attributes in representation: {}", m);
        return null;
      }
      Object v = m.values().iterator().next();

      // The cast is unchecked. A value of the wrong type fails with ClassCastException inside the
      // fetcher, not here.
      return fetcher.apply((T) v);
    };
  }
}
