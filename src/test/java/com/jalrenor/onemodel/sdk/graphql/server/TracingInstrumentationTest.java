/*
 * Checks what the tracing instrumentation logs at each level, and how it tracks the field path in
 * the MDC. At TRACE it logs the query, each variable and the response JSON. DEBUG carries the
 * operation name and root fields, and INFO carries a summary of each error. While fields are
 * fetched, the gql-field MDC key holds the aliased path, and the caller's earlier value is
 * restored afterwards.
 */
package com.jalrenor.onemodel.sdk.graphql.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.jalrenor.onemodel.sdk.graphql.example.PackagesService;

import graphql.ExecutionInput;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

class TracingInstrumentationTest {

    /**
     * The cast to logback's Logger allows setting the level and attaching an in-memory appender.
     */
    private final Logger logger = (Logger) LoggerFactory.getLogger(TracingInstrumentation.class);
    private final ListAppender<ILoggingEvent> appender = new ListAppender<>();
    private final PackagesService service = new PackagesService();

    @BeforeEach
    void attach() {
        logger.setLevel(Level.TRACE);
        // A ListAppender keeps events only once started, so it is started before being attached.
        appender.start();
        logger.addAppender(appender);
    }

    @AfterEach
    void detach() {
        // The logger is shared across tests, and the MDC is thread-local, so both are reset after
        // each test.
        logger.detachAppender(appender);
        MDC.clear();
    }

    private List<String> lines(Level level) {
        return appender.list.stream().filter(e -> e.getLevel() == level).map(ILoggingEvent::getFormattedMessage).toList();
    }

    @Test
    void logsRequestOperationRootFieldsResponseAndErrors() {
        // p9 is missing, so the run ends in the NOT_FOUND error that the INFO line reports with
        // its path.
        String query = "query Lookup($id: ID!) { package(id: $id) { name } }";
        service.executor.execute(service.graphQL,
                ExecutionInput.newExecutionInput(query).operationName("Lookup").variables(Map.of("id", "p9")).build(), false);

        List<String> trace = lines(Level.TRACE);
        assertTrue(trace.contains("GraphQL Server: query: " + query));
        assertTrue(trace.contains("GraphQL Server: variable id = \"p9\""));
        assertTrue(trace.stream().anyMatch(line -> line.startsWith("GraphQL Server: response: {\"errors\"")));
        assertEquals(List.of("GraphQL Server: operation \"Lookup\"", "GraphQL Server: root field \"Query\""), lines(Level.DEBUG));
        assertEquals(List.of("GraphQL Server: response: error: \"package p9 not found\" at [package]"), lines(Level.INFO));
    }

    @Test
    void keepsTheFieldPathInMdcWhileFetchingAndRestoresIt() {
        // A prior value is placed first so that the test can see it is restored after the query.
        MDC.put("gql-field", "outer");
        service.execute("{ everyPackageInTheStore: packages { items { name } } }");

        List<String> fieldsBegun = appender.list.stream()
                .filter(e -> e.getFormattedMessage().startsWith("GraphQL Server: field begin: "))
                .map(e -> e.getMDCPropertyMap().get("gql-field"))
                .toList();
        // Paths use the alias rather than the field name, and list items show their index, as in
        // items[0].
        assertEquals(List.of("/everyPackageInTheStore", "/everyPackageInTheStore/items"), fieldsBegun.subList(0, 2));
        // The full path /everyPackageInTheStore/items[0]/name has 37 characters, and it is logged
        // as "..." followed by its last 30 characters.
        assertEquals("...ackageInTheStore/items[0]/name", fieldsBegun.get(2));
        // The last logged event and the MDC after execution both show the caller's value again.
        assertEquals("outer", appender.list.get(appender.list.size() - 1).getMDCPropertyMap().get("gql-field"));
        assertEquals("outer", MDC.get("gql-field"));
    }
}
