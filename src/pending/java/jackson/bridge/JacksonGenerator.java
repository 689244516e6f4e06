/*
 * Adapts a Jackson streaming generator to the Google HTTP client's JsonGenerator API, so code
 * written against that abstraction emits JSON through Jackson. JacksonFactory builds each instance
 * over a generator it made for an output stream, and passes itself in for getFactory. Callers
 * drive it with start, field-name, value and end calls in valid JSON order, then flush or close,
 * and only the wrapped generator tracks nesting.
 */
package jackson.bridge;

import com.google.api.client.json.JsonGenerator;

import java.io.IOException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Each override forwards exactly one call to the wrapped generator, with no checks or buffering.
 * Write order and error behavior are therefore those of the wrapped generator.
 */
final class JacksonGenerator extends JsonGenerator {

    /**
     * Kept so getFactory can return the concrete JacksonFactory type rather than the base factory
     * type.
     */
    private final JacksonFactory factory;
    /**
     * The Jackson generator that receives every write; this class keeps no other output state.
     */
    private final com.fasterxml.jackson.core.JsonGenerator generator;

    JacksonGenerator(JacksonFactory factory, com.fasterxml.jackson.core.JsonGenerator generator) {
        this.factory = factory;
        this.generator = generator;
    }

    /**
     * Because the factory turns off AUTO_CLOSE_JSON_CONTENT, closing here does not complete open
     * arrays or objects.
     */
    @Override
    public void close() throws IOException {
        // Under Jackson's default settings, which the factory leaves alone apart from the bracket
        // flag, this also closes the output stream given to createJsonGenerator.
        this.generator.close();
    }

    @Override
    public void enablePrettyPrint() {
        // Affects only output written after the call, so enable it before the first write to
        // indent the whole document.
        this.generator.useDefaultPrettyPrinter();
    }

    @Override
    public void flush() throws IOException {
        this.generator.flush();
    }

    @Override
    public JacksonFactory getFactory() {
        return this.factory;
    }

    @Override
    public void writeBoolean(boolean value) throws IOException {
        this.generator.writeBoolean(value);
    }

    @Override
    public void writeEndArray() throws IOException {
        this.generator.writeEndArray();
    }

    @Override
    public void writeEndObject() throws IOException {
        this.generator.writeEndObject();
    }

    @Override
    public void writeFieldName(String fieldName) throws IOException {
        this.generator.writeFieldName(fieldName);
    }

    @Override
    public void writeNull() throws IOException {
        this.generator.writeNull();
    }

    @Override
    public void writeNumber(double value) throws IOException {
        this.generator.writeNumber(value);
    }

    @Override
    public void writeNumber(float value) throws IOException {
        this.generator.writeNumber(value);
    }

    @Override
    public void writeNumber(int value) throws IOException {
        this.generator.writeNumber(value);
    }

    @Override
    public void writeNumber(long value) throws IOException {
        this.generator.writeNumber(value);
    }

    @Override
    public void writeNumber(BigDecimal value) throws IOException {
        this.generator.writeNumber(value);
    }

    @Override
    public void writeNumber(BigInteger value) throws IOException {
        this.generator.writeNumber(value);
    }

    @Override
    public void writeNumber(String encodedValue) throws IOException {
        // The text is written unquoted and exactly as given, so it must already be a valid JSON
        // number.
        this.generator.writeNumber(encodedValue);
    }

    @Override
    public void writeStartArray() throws IOException {
        this.generator.writeStartArray();
    }

    @Override
    public void writeStartObject() throws IOException {
        this.generator.writeStartObject();
    }

    @Override
    public void writeString(String value) throws IOException {
        this.generator.writeString(value);
    }
}
