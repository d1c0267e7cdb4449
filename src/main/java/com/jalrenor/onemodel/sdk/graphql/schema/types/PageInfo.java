package com.jalrenor.onemodel.sdk.graphql.schema.types;

/**
 * The PageInfo object holds information about a list of items. It supports pagination for use cases such as infinite scroll, or paging UI’s.
 */
public record PageInfo(boolean hasNextPage, boolean hasPreviousPage, String startCursor, String endCursor) {}
