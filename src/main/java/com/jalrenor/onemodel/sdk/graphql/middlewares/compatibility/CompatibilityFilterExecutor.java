/*
 * Runs a query through GraphQL and, only when the first result carries a validation error, retries
 * once with the query parsed, filtered against the schema and printed back to text. The first
 * result is returned whenever no retry is attempted: no errors, only non-validation errors, the
 * caller asked to skip, no filter is configured, or there is no query text. Parse failures and
 * unchecked exceptions during the retry also fall back to the first result, while a retried result
 * is returned as is, even if it has errors of its own.
 */
package com.jalrenor.onemodel.sdk.graphql.middlewares.compatibility;

import com.jalrenor.onemodel.sdk.graphql.parsers.QueryParseException;
import com.jalrenor.onemodel.sdk.graphql.parsers.QueryParser;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.GraphQLError;
import graphql.language.AstPrinter;
import graphql.language.Document;
import graphql.validation.ValidationError;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CompatibilityFilterExecutor {
    /**
     * Only used in a log message here; the skip decision itself arrives as the boolean argument of
     * execute.
     */
    public static final String SKIP_HEADER_NAME =
            "X-Jfrog-Onemodel-Compatibility-Filter-Skip";
    /**
     * May be null, which turns off the retry; the parser, by contrast, is required.
     */
    private final CompatibilityFilter compatibilityFilter;
    private final QueryParser queryParser;

    public CompatibilityFilterExecutor(CompatibilityFilter compatibilityFilter, QueryParser queryParser) {
        this.compatibilityFilter = compatibilityFilter;
        this.queryParser = Objects.requireNonNull(queryParser, "queryParser");
    }

    public ExecutionResult execute(
            GraphQL graphQL, ExecutionInput executionInput, boolean skipCompatibilityFilter) {
        Objects.requireNonNull(graphQL, "graphQL");
        Objects.requireNonNull(executionInput, "executionInput");

        // The original input always runs first and unchanged, so a query the schema fully accepts
        // costs a single execution.
        ExecutionResult firstResult = graphQL.execute(executionInput);
        List<GraphQLError> errors = firstResult.getErrors();
        if (errors.isEmpty()) {
            return firstResult;
        }
        if (!containsValidationError(errors)) {
            return firstResult;
        }
        if (skipCompatibilityFilter) {
            log.warn(
                    "There are validation errors, but compatibility filter is skipped (e.g. {} header)",
                    SKIP_HEADER_NAME);
            return firstResult;
        }
        if (compatibilityFilter == null) {
            log.warn(
                    "There are validation errors, but compatibility filter is disabled by configuration");
            return firstResult;
        }

        log.info(
                "Applying compatibility filter because execution failed validation with: {}",
                stringifyErrors(errors));
        String query = executionInput.getQuery();
        // Without query text there is nothing to reparse and filter.
        if (query == null || query.isEmpty()) {
            log.info("No query text available for compatibility filter retry; returning original errors");
            return firstResult;
        }

        try {
            Document document = queryParser.parse(query);
            Document filteredDocument = compatibilityFilter.apply(document);
            String prettyQuery = AstPrinter.printAst(filteredDocument);
            // The transform keeps the variables, operation name and other settings of the original
            // input and replaces only the query string.
            ExecutionInput filteredInput = executionInput.transform(builder -> builder.query(prettyQuery));
            return graphQL.execute(filteredInput);
        } catch (QueryParseException ex) {
            log.info("Failed to parse query: {}", ex.getMessage(), ex);
            return firstResult;
        } catch (RuntimeException ex) {
            log.warn("Compatibility filter failed: {}", ex.getMessage(), ex);
            return firstResult;
        }
    }

    /**
     * True as soon as one error is a graphql-java ValidationError; execution-time errors alone
     * never trigger the retry.
     */
    private static boolean containsValidationError(List<GraphQLError> errors) {
        for (GraphQLError error : errors) {
            if (error instanceof ValidationError) {
                return true;
            }
        }
        return false;
    }

    private static String stringifyErrors(List<GraphQLError> errors) {
        return errors.stream()
                .map(GraphQLError::toString)
                .collect(Collectors.joining(", ", "[", "]"));
    }
}
