/*
 * Checks that QueryParser turns query text into a graphql-java Document and refuses bad input with
 * its own exceptions. A limit of 0 parses normally, while a limit of 5 rejects a query made of
 * nine brace and name tokens. A negative limit is refused at construction.
 */
package com.jalrenor.onemodel.sdk.graphql.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import graphql.language.Document;
import graphql.language.OperationDefinition;

import org.junit.jupiter.api.Test;

class QueryParserTest {

    @Test
    void parsesQueryTextToDocument() throws QueryParseException {
        Document document = new QueryParser(0).parse("query Packages { packages { items { name } } }");
        assertEquals("Packages", document.getFirstDefinitionOfType(OperationDefinition.class).orElseThrow().getName());
    }

    @Test
    void refusesMalformedTextTooManyTokensAndNegativeLimit() {
        // The unclosed braces make this text malformed, and it fails as a QueryParseException
        // rather than a parser exception of another type.
        assertThrows(QueryParseException.class, () -> new QueryParser(0).parse("{ packages { "));
        assertThrows(QueryParseException.class, () -> new QueryParser(5).parse("{ packages { items { name } } }"));
        assertThrows(IllegalArgumentException.class, () -> new QueryParser(-1));
    }
}
