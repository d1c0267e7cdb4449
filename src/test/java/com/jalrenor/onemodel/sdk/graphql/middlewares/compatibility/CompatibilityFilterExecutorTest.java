/*
 * Checks when the executor's result comes from a second, filtered run and when it comes straight
 * from the first run. A query that fails validation on an unknown field is filtered and run again,
 * and the response shows no errors. Valid queries and fetch errors come back from the first run,
 * and so do queries where the filter is skipped, missing or the query cannot be parsed. In those
 * cases a counting filter proves apply was never called.
 */
package com.jalrenor.onemodel.sdk.graphql.middlewares.compatibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.jalrenor.onemodel.sdk.graphql.errors.ErrorCode;
import com.jalrenor.onemodel.sdk.graphql.example.PackagesService;
import com.jalrenor.onemodel.sdk.graphql.parsers.QueryParser;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.language.Document;
import graphql.validation.ValidationError;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CompatibilityFilterExecutorTest {

    /**
     * license is not a Package field, so this query fails validation until the filter drops it.
     * NEWEST_NAME expects p2, the latest package by created.
     */
    private static final String UNKNOWN_FIELD_QUERY = "{ newest { name license } }";
    private static final Map<String, Object> NEWEST_NAME = Map.of("newest", Map.of("name", "requests"));

    private final PackagesService service = new PackagesService();
    private int applied;
    /**
     * This subclass counts calls to apply and otherwise filters as normal. JUnit creates a new
     * instance for each test by default, so applied starts at 0 in every test.
     */
    private final CompatibilityFilter countingFilter = new CompatibilityFilter(service.schema) {
        @Override
        public Document apply(Document document) {
            applied++;
            return super.apply(document);
        }
    };

    /**
     * Builds a fresh executor from the given filter and parser token limit, and passes skip
     * through as the third argument.
     */
    private ExecutionResult execute(CompatibilityFilter filter, int tokenLimit, String query, boolean skip) {
        return new CompatibilityFilterExecutor(filter, new QueryParser(tokenLimit))
                .execute(service.graphQL, ExecutionInput.newExecutionInput(query).build(), skip);
    }

    @Test
    void queryFailingValidationIsRunAgainFiltered() {
        ExecutionResult result = service.execute(UNKNOWN_FIELD_QUERY);
        assertEquals(List.of(), result.getErrors());
        assertEquals(NEWEST_NAME, result.getData());
    }

    @Test
    void validQueryAndOtherErrorsComeBackAsFirstResult() {
        assertEquals(NEWEST_NAME, execute(countingFilter, 0, "{ newest { name } }", false).getData());
        // p9 is not stored, so packageById adds a NOT_FOUND error. That is a fetch error rather
        // than a validation failure, so no filtered run follows.
        ExecutionResult notFound = execute(countingFilter, 0, "{ package(id: \"p9\") { name } }", false);
        assertEquals(ErrorCode.NOT_FOUND, notFound.getErrors().get(0).getExtensions().get("code"));
        assertEquals(0, applied);
    }

    @Test
    void firstResultWhenSkippedWithoutFilterOrUnparsable() {
        // Each case stops before filtering: skip set to true, a null filter, and a token limit of
        // 3 that makes parsing fail. In all three the first run's ValidationError is returned.
        for (ExecutionResult result : List.of(
                execute(countingFilter, 0, UNKNOWN_FIELD_QUERY, true),
                execute(null, 0, UNKNOWN_FIELD_QUERY, false),
                execute(countingFilter, 3, UNKNOWN_FIELD_QUERY, false))) {
            assertInstanceOf(ValidationError.class, result.getErrors().get(0));
        }
        assertEquals(0, applied);
    }
}
