/*
 * Two sort directions, ascending and descending, and no others.
 */
package com.jalrenor.onemodel.sdk.graphql.schema.types;

public enum SortOrderDirection {
  ASC, DESC
}
