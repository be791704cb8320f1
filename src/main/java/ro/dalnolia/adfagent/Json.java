package ro.dalnolia.adfagent;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON for the agent's answers and for the ANAF / Forexebug responses, over Jackson. Parsed
 * values come back as Map, List, String, Number, Boolean or null.
 */
final class Json {

    /** Text after the first value (an HTML page after a JSON prefix) is refused, not ignored. */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private Json() {}

    static String write(Map<?, ?> value) throws JsonProcessingException {
        return MAPPER.writeValueAsString(value);
    }

    /** Throws for text that is not JSON, an empty body included. */
    static Object parse(String text) throws IOException {
        return MAPPER.readValue(text, Object.class);
    }
}
