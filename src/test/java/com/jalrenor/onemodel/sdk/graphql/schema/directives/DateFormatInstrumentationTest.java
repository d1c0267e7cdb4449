/*
 * Checks that a @dateFormat directive on a field changes how that field's Date is written. p1 was
 * created at 2024-03-05T10:15:30Z, so the two formats give "2024-03-05" and "05 Mar 2024".
 */
package com.jalrenor.onemodel.sdk.graphql.schema.directives;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrenor.onemodel.sdk.graphql.example.PackagesService;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DateFormatInstrumentationTest {

    private final PackagesService service = new PackagesService();

    private Object created(String format) {
        // The format is spliced in as a bare enum literal, such as DD_MMM_YYYY.
        Map<String, Map<String, Object>> data =
                service.execute("{ package(id: \"p1\") { created @dateFormat(format: " + format + ") } }").getData();
        return data.get("package").get("created");
    }

    @Test
    void fieldIsAnsweredInTheFormatItsDirectiveAsks() {
        assertEquals("2024-03-05", created("ISO8601_DATE_ONLY"));
        assertEquals("05 Mar 2024", created("DD_MMM_YYYY"));
    }
}
