package com.jalrenor.onemodel.sdk.graphql.parsers;

import graphql.language.Document;
import graphql.parser.InvalidSyntaxException;
import graphql.parser.Parser;
import graphql.parser.ParserEnvironment;
import graphql.parser.ParserOptions;

import java.util.Objects;

/**
 * {@link #parse(String)} translates raw GraphQL query text into a {@link graphql.language.Document}
 * (the parsed AST).
 */
public class QueryParser {

    /**
     * 0 selects graphql-java's default operation limits; any positive value replaces only the
     * token cap.
     */
    private final int tokenLimit;
    /**
     * @param tokenLimit Maximum number of syntax tokens the parser will read from the query text
     *     ({@code 0} = use graphql-java's built-in default for ordinary GraphQL operations, not
     *     {@code Integer.MAX_VALUE}).
     */
    public QueryParser(int tokenLimit) {
        // Rejected here so a bad value fails when the parser is built rather than on every parse.
        if (tokenLimit < 0) {
            throw new IllegalArgumentException("tokenLimit must not be negative");
        }
        this.tokenLimit = tokenLimit;
    }

    /**
     * Parses a GraphQL document in normal operation mode.
     *
     * @throws QueryParseException if parsing fails or limits are exceeded
     */
    public Document parse(String query) throws QueryParseException {
        // A null query throws NullPointerException, not QueryParseException.
        Objects.requireNonNull(query, "query");
        // transform copies the default operation options and overrides only maxTokens, so the
        // other default limits stay in place.
        ParserOptions options =
                tokenLimit == 0
                        ? ParserOptions.getDefaultOperationParserOptions()
                        : ParserOptions.getDefaultOperationParserOptions()
                                .transform(b -> b.maxTokens(tokenLimit));
        ParserEnvironment env =
                ParserEnvironment.newParserEnvironment()
                        .document(query)
                        .parserOptions(options)
                        .build();
        try {
            // Low-level parse (query string → AST), not graphql-java’s execution layer.
            // SchemaParser.parse(String) is for GraphQL SDL (type definitions), not operations.
            return Parser.parse(env);
        } catch (InvalidSyntaxException e) {
            // graphql-java reports syntax errors unchecked; the checked QueryParseException makes
            // callers handle them, and the original stays as the cause.
            throw new QueryParseException("failed to parse query: " + e.getMessage(), e);
        }
    }
}
