/*
 * Adapts a Jackson streaming parser to the Google HTTP client's JsonParser API. JacksonFactory
 * creates it over a stream, reader or string and passes itself in. Callers advance with nextToken,
 * read the current value through getText or the typed getters, and can skip a nested object or
 * array with skipChildren, while position and value state live only in the wrapped parser.
 */
package jackson.bridge;

import com.google.api.client.json.JsonParser;
import com.google.api.client.json.JsonToken;

import java.io.IOException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Every read goes straight to the wrapped parser, and only token kinds are translated.
 */
final class JacksonParser extends JsonParser {

    private final com.fasterxml.jackson.core.JsonParser parser;
    /**
     * Returned by getFactory with its concrete type.
     */
    private final JacksonFactory factory;

    JacksonParser(JacksonFactory factory, com.fasterxml.jackson.core.JsonParser parser) {
        this.factory = factory;
        this.parser = parser;
    }

    @Override
    public JacksonFactory getFactory() {
        return this.factory;
    }

    @Override
    public void close() throws IOException {
        // Under Jackson's defaults, which the factory does not change for parsing, this also
        // closes the input stream or reader the parser was created over.
        this.parser.close();
    }

    @Override
    public BigInteger getBigIntegerValue() throws IOException {
        return this.parser.getBigIntegerValue();
    }

    @Override
    public byte getByteValue() throws IOException {
        return this.parser.getByteValue();
    }

    @Override
    public String getCurrentName() throws IOException {
        return this.parser.getCurrentName();
    }

    /**
     * Tokens pass through convertToken, so null stays null and unmapped kinds read as
     * NOT_AVAILABLE.
     */
    @Override
    public JsonToken getCurrentToken() {
        return JacksonFactory.convertToken(this.parser.getCurrentToken());
    }

    @Override
    public BigDecimal getDecimalValue() throws IOException {
        return this.parser.getDecimalValue();
    }

    @Override
    public double getDoubleValue() throws IOException {
        return this.parser.getDoubleValue();
    }

    @Override
    public float getFloatValue() throws IOException {
        return this.parser.getFloatValue();
    }

    @Override
    public int getIntValue() throws IOException {
        return this.parser.getIntValue();
    }

    @Override
    public long getLongValue() throws IOException {
        return this.parser.getLongValue();
    }

    @Override
    public short getShortValue() throws IOException {
        return this.parser.getShortValue();
    }

    @Override
    public String getText() throws IOException {
        return this.parser.getText();
    }

    @Override
    public JsonToken nextToken() throws IOException {
        // Jackson returns null at end of input, and convertToken keeps it null, so callers can
        // detect the end.
        return JacksonFactory.convertToken(this.parser.nextToken());
    }

    /**
     * Returns this so that further calls can be chained on the same parser.
     */
    @Override
    public JsonParser skipChildren() throws IOException {
        // Moves to the matching end token when the current token starts an object or array;
        // otherwise the position stays unchanged.
        this.parser.skipChildren();
        return this;
    }
}
