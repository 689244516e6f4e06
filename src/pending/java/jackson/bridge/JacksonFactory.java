package jackson.bridge;

import com.google.api.client.util.w_2;

import f9.d_2;
import f9.f_2;
import f9.i_2;

import g5.e_2;
import g5.g_2;
import g5.j_2;
import g5.m_2;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;

public final class JacksonFactory extends f9.c_2 {
    /**
     * The holder defers creating the shared instance until getInstance is first called. Class
     * initialization ensures it is built only once, even under concurrent calls.
     */
    static class InstanceHolder {
        static final JacksonFactory INSTANCE = new JacksonFactory();
    }

    public static JacksonFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private final e_2 factory;

    public JacksonFactory() {
        this.factory = new e_2();
        // With this flag off, closing a generator does not write closing brackets for arrays or
        // objects that are still open.
        this.factory.p(g_2.a_2.AUTO_CLOSE_JSON_CONTENT, false);
    }

    /**
     * Output is always UTF8, because the charset argument is not passed on.
     */
    @Override
    public d_2 a(OutputStream outputStream, Charset charset) {
        g_2 generator = this.factory.u(outputStream, g5.d_2.UTF8);
        return new JacksonGenerator(this, generator);
    }

    @Override
    public f_2 b(InputStream inputStream) {
        w_2.d(inputStream);
        j_2 parser = this.factory.v(inputStream);
        return new JacksonParser(this, parser);
    }

    /**
     * The charset is not used here either, and the stream reaches the parser exactly as in b.
     */
    @Override
    public f_2 c(InputStream inputStream, Charset charset) {
        w_2.d(inputStream);
        j_2 parser = this.factory.v(inputStream);
        return new JacksonParser(this, parser);
    }

    @Override
    public f_2 d(Reader reader) {
        w_2.d(reader);
        j_2 parser = this.factory.w(reader);
        return new JacksonParser(this, parser);
    }

    @Override
    public f_2 e(String content) {
        w_2.d(content);
        j_2 parser = this.factory.x(content);
        return new JacksonParser(this, parser);
    }

    /**
     * A null token returns null, and any token without a case below becomes NOT_AVAILABLE.
     */
    static i_2 convertToken(m_2 token) {
        if (token == null) {
            return null;
        }
        switch (token) {
            case END_ARRAY:
                return i_2.END_ARRAY;
            case START_ARRAY:
                return i_2.START_ARRAY;
            case END_OBJECT:
                return i_2.END_OBJECT;
            case START_OBJECT:
                return i_2.START_OBJECT;
            case VALUE_FALSE:
                return i_2.VALUE_FALSE;
            case VALUE_TRUE:
                return i_2.VALUE_TRUE;
            case VALUE_NULL:
                return i_2.VALUE_NULL;
            case VALUE_STRING:
                return i_2.VALUE_STRING;
            case VALUE_NUMBER_FLOAT:
                return i_2.VALUE_NUMBER_FLOAT;
            case VALUE_NUMBER_INT:
                return i_2.VALUE_NUMBER_INT;
            case FIELD_NAME:
                return i_2.FIELD_NAME;
            default:
                return i_2.NOT_AVAILABLE;
        }
    }
}
