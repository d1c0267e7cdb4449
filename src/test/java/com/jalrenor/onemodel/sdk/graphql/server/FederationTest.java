/*
 * Checks the federation entry points the schema gains from SchemaFactory. _service returns the SDL
 * text with the Package key directive in it. _entities resolves a representation only when its
 * __typename is Package and its key field is a non-null id, and any other representation gives
 * null in its place in the list.
 */
package com.jalrenor.onemodel.sdk.graphql.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.onemodel.sdk.graphql.example.PackagesService;

import graphql.ExecutionInput;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FederationTest {

    private final PackagesService service = new PackagesService();

    @Test
    void serviceAnswersItsSdl() {
        Map<String, Map<String, String>> data = service.execute("{ _service { sdl } }").getData();
        // The check matches the SDL as served, with a space before the colon in the key
        // directive's argument.
        assertTrue(data.get("_service").get("sdl").contains("type Package @key(fields : \"id\")"));
    }

    @Test
    void entitiesReachTheRegisteredFetcherByKeyFieldsAndResolveTheirType() {
        // A HashMap is needed here because Map.of rejects null values.
        Map<String, Object> nullKey = new HashMap<>(Map.of("__typename", "Package"));
        nullKey.put("id", null);
        // Each entry below tests one case, in order: a valid key; a missing __typename; the wrong
        // type, PageInfo; a null id; and a field besides the key fields, legacyId. Only the first
        // gives an entity.
        List<Map<String, Object>> representations = List.of(
                Map.of("__typename", "Package", "id", "p1"),
                Map.of("id", "p1"),
                Map.of("__typename", "PageInfo", "id", "p1"),
                nullKey,
                Map.of("__typename", "Package", "id", "p1", "legacyId", "p1"));
        ExecutionInput input = ExecutionInput.newExecutionInput(
                        "query ($r: [_Any!]!) { _entities(representations: $r) { __typename ... on Package { name } } }")
                .variables(Map.of("r", representations))
                .build();
        // The query goes through the executor with representations passed as the $r variable.
        Map<String, List<Object>> data = service.executor.execute(service.graphQL, input, false).getData();
        assertEquals(Arrays.asList(Map.of("__typename", "Package", "name", "left-pad"), null, null, null, null),
                data.get("_entities"));
    }
}
