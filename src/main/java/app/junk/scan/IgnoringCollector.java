package app.junk.scan;

import hi.x_2;

final class IgnoringCollector<T> implements jj.d_2 {
    public static final IgnoringCollector INSTANCE = new IgnoringCollector<>();

    IgnoringCollector() {
    }

    public final Object consume(String str, li.d_2<? super x_2> continuation) {
        return x_2.a;
    }

    @Override
    public Object c(Object obj, li.d_2 continuation) {
        return consume((String) obj, continuation);
    }
}
