package jackson.bridge;

import f9.f_2;
import f9.i_2;

import g5.j_2;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Every read goes straight to the wrapped parser, and only token kinds are translated.
 */
final class JacksonParser extends f_2 {

    private final j_2 parser;
    private final JacksonFactory factory;

    JacksonParser(JacksonFactory factory, j_2 parser) {
        this.factory = factory;
        this.parser = parser;
    }

    @Override
    public JacksonFactory i() {
        return this.factory;
    }

    @Override
    public void a() {
        this.parser.close();
    }

    @Override
    public BigInteger b() {
        return this.parser.f();
    }

    @Override
    public byte c() throws i5.a_2 {
        return this.parser.j();
    }

    @Override
    public String e() {
        return this.parser.l();
    }

    /**
     * Tokens pass through convertToken, so null stays null and unmapped kinds read as
     * NOT_AVAILABLE.
     */
    @Override
    public i_2 f() {
        return JacksonFactory.convertToken(this.parser.m());
    }

    @Override
    public BigDecimal g() {
        return this.parser.n();
    }

    @Override
    public double h() {
        return this.parser.v();
    }

    @Override
    public float j() {
        return this.parser.E();
    }

    @Override
    public int k() {
        return this.parser.I();
    }

    @Override
    public long l() {
        return this.parser.J();
    }

    @Override
    public short m() throws i5.a_2 {
        return this.parser.M();
    }

    @Override
    public String n() {
        return this.parser.R();
    }

    @Override
    public i_2 o() {
        return JacksonFactory.convertToken(this.parser.p0());
    }

    /**
     * Returns this so that further calls can be chained on the same parser.
     */
    @Override
    public f_2 y() {
        this.parser.t0();
        return this;
    }
}
