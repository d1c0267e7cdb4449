package com.jalrenor.onemodel.sdk.graphql.parsers;

/** Thrown when the GraphQL query string is malformed or violates a parse-stage limit (e.g. token cap). */
public class QueryParseException extends Exception {

    /**
     * Always carries the underlying parser exception as the cause; there is no message-only
     * constructor.
     */
    public QueryParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
