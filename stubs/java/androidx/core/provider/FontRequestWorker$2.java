package androidx.core.provider;

import java.util.function.Consumer;

/**
 * Stand-in for androidx.core's font request callback, which the library does not expose: hands
 * the result on to its consumer.
 */
public class FontRequestWorker$2 {
    public final Consumer<Object> mConsumer;

    public FontRequestWorker$2(Consumer<Object> consumer) {
        this.mConsumer = consumer;
    }

    public void accept(Object result) {
        mConsumer.accept(result);
    }
}
