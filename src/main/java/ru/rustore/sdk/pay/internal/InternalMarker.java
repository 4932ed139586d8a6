/*
 * Two nested final classes implement this marker interface, and each offers one shared instance
 * through its static INSTANCE field.
 */
package ru.rustore.sdk.pay.internal;

public interface InternalMarker {

    public final class First implements InternalMarker {
        public static final First INSTANCE = new First();
    }

    public final class Second implements InternalMarker {
        public static final Second INSTANCE = new Second();
    }
}
