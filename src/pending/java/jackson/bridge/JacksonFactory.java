/*
 * Adapts the Jackson streaming JsonFactory to the JsonFactory API of the Google API client, so
 * that client can read and write JSON through Jackson. Each create method builds a Jackson parser
 * or generator from one shared Jackson factory and wraps it, together with this factory, in
 * JacksonParser or JacksonGenerator. convertToken translates Jackson tokens to the client's token
 * type.
 */
package jackson.bridge;

import com.google.api.client.util.Preconditions;

import com.google.api.client.json.JsonGenerator;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.JsonToken;

import com.fasterxml.jackson.core.JsonEncoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;

public final class JacksonFactory extends com.google.api.client.json.JsonFactory {
    static class InstanceHolder {
        /**
         * Created on the first getInstance call, because the holder class is only initialised
         * then; JVM class initialisation makes that single creation thread-safe.
         */
        static final JacksonFactory INSTANCE = new JacksonFactory();
    }

    public static JacksonFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private final com.fasterxml.jackson.core.JsonFactory factory;

    public JacksonFactory() {
        this.factory = new com.fasterxml.jackson.core.JsonFactory();
        // With this feature off, closing a generator does not write the closing brackets of arrays
        // or objects that are still open.
        this.factory.configure(com.fasterxml.jackson.core.JsonGenerator.Feature.AUTO_CLOSE_JSON_CONTENT, false);
    }

    @Override
    public JsonGenerator createJsonGenerator(OutputStream outputStream, Charset charset) throws IOException {
        // The charset argument is not consulted; output is always encoded as UTF-8.
        com.fasterxml.jackson.core.JsonGenerator generator = this.factory.createGenerator(outputStream, JsonEncoding.UTF8);
        return new JacksonGenerator(this, generator);
    }

    @Override
    public JsonParser createJsonParser(InputStream inputStream) throws IOException {
        // A null stream fails here with a NullPointerException before Jackson sees it.
        Preconditions.checkNotNull(inputStream);
        com.fasterxml.jackson.core.JsonParser parser = this.factory.createParser(inputStream);
        return new JacksonParser(this, parser);
    }

    /**
     * The charset is not used here either, and the stream reaches the parser exactly as in createJsonParser(InputStream).
     */
    @Override
    public JsonParser createJsonParser(InputStream inputStream, Charset charset) throws IOException {
        Preconditions.checkNotNull(inputStream);
        com.fasterxml.jackson.core.JsonParser parser = this.factory.createParser(inputStream);
        return new JacksonParser(this, parser);
    }

    @Override
    public JsonParser createJsonParser(Reader reader) throws IOException {
        Preconditions.checkNotNull(reader);
        // A Reader supplies characters, so no byte encoding has to be detected.
        com.fasterxml.jackson.core.JsonParser parser = this.factory.createParser(reader);
        return new JacksonParser(this, parser);
    }

    @Override
    public JsonParser createJsonParser(String content) throws IOException {
        Preconditions.checkNotNull(content);
        com.fasterxml.jackson.core.JsonParser parser = this.factory.createParser(content);
        return new JacksonParser(this, parser);
    }

    static JsonToken convertToken(com.fasterxml.jackson.core.JsonToken token) {
        // A null Jackson token, as returned at end of input, maps to null.
        if (token == null) {
            return null;
        }
        switch (token) {
            case END_ARRAY:
                return JsonToken.END_ARRAY;
            case START_ARRAY:
                return JsonToken.START_ARRAY;
            case END_OBJECT:
                return JsonToken.END_OBJECT;
            case START_OBJECT:
                return JsonToken.START_OBJECT;
            case VALUE_FALSE:
                return JsonToken.VALUE_FALSE;
            case VALUE_TRUE:
                return JsonToken.VALUE_TRUE;
            case VALUE_NULL:
                return JsonToken.VALUE_NULL;
            case VALUE_STRING:
                return JsonToken.VALUE_STRING;
            case VALUE_NUMBER_FLOAT:
                return JsonToken.VALUE_NUMBER_FLOAT;
            case VALUE_NUMBER_INT:
                return JsonToken.VALUE_NUMBER_INT;
            case FIELD_NAME:
                return JsonToken.FIELD_NAME;
            default:
                // Any Jackson token not listed, such as NOT_AVAILABLE or VALUE_EMBEDDED_OBJECT,
                // becomes NOT_AVAILABLE.
                return JsonToken.NOT_AVAILABLE;
        }
    }
}
