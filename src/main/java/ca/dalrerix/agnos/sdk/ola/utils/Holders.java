package ca.dalrerix.agnos.sdk.ola.utils;

/** The boxes that the kernel's calls fill in. */
public final class Holders {
    private Holders() {
    }

    /** A box for one value, which callers read and replace. */
    public static final class SingleObjectHolder<T> extends _SingleObjectHolder<T> {
        public SingleObjectHolder(T value) {
            super(value);
        }

        @Override
        public T get() {
            return super.get();
        }

        public void set(T value) {
            setValue(value);
        }
    }
}
