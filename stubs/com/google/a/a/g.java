// Stand-in for Guava's MoreObjects.toStringHelper under the obfuscated names the code calls.
package com.google.a.a;

import com.google.common.base.MoreObjects;

public final class g {
    private g() {
    }

    /** toStringHelper */
    public static a a(Object self) {
        return new a(MoreObjects.toStringHelper(self));
    }

    /** ToStringHelper */
    public static final class a {
        private final MoreObjects.ToStringHelper helper;

        a(MoreObjects.ToStringHelper helper) {
            this.helper = helper;
        }

        /** add */
        public a a(String name, Object value) {
            helper.add(name, value);
            return this;
        }

        /** add */
        public a a(String name, int value) {
            helper.add(name, value);
            return this;
        }

        /** add */
        public a a(String name, boolean value) {
            helper.add(name, value);
            return this;
        }

        @Override
        public String toString() {
            return helper.toString();
        }
    }
}
