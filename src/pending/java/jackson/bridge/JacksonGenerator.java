package jackson.bridge;

import f9.d_2;

import g5.g_2;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Each override forwards exactly one call to the wrapped generator, with no checks or buffering.
 * Write order and error behavior are therefore those of the wrapped generator.
 */
final class JacksonGenerator extends d_2 {

    private final JacksonFactory factory;
    private final g_2 generator;

    JacksonGenerator(JacksonFactory factory, g_2 generator) {
        this.factory = factory;
        this.generator = generator;
    }

    /**
     * Because the factory turns off AUTO_CLOSE_JSON_CONTENT, closing here does not complete open
     * arrays or objects.
     */
    @Override
    public void a() {
        this.generator.close();
    }

    @Override
    public void b() {
        this.generator.i();
    }

    @Override
    public void c() {
        this.generator.flush();
    }

    @Override
    public void f(boolean value) {
        this.generator.j(value);
    }

    @Override
    public void g() {
        this.generator.k();
    }

    @Override
    public void h() {
        this.generator.l();
    }

    @Override
    public void i(String fieldName) {
        this.generator.m(fieldName);
    }

    @Override
    public void j() {
        this.generator.n();
    }

    @Override
    public void k(double value) {
        this.generator.v(value);
    }

    @Override
    public void l(float value) {
        this.generator.E(value);
    }

    @Override
    public void m(int value) {
        this.generator.I(value);
    }

    @Override
    public void n(long value) {
        this.generator.J(value);
    }

    @Override
    public void o(BigDecimal value) {
        this.generator.M(value);
    }

    @Override
    public void p(BigInteger value) {
        this.generator.R(value);
    }

    @Override
    public void q() {
        this.generator.u0();
    }

    @Override
    public void r() {
        this.generator.A0();
    }

    @Override
    public void s(String value) {
        this.generator.C0(value);
    }
}
