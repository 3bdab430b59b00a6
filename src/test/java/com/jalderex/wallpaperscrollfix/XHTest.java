/*
 * Checks XH's reflective helpers on Base and Derived. Methods and fields are found up the
 * superclass chain even when private, and overloads are chosen from the runtime arguments. Failed
 * lookups throw unchecked exceptions, while an exception thrown by the called method itself
 * arrives unwrapped.
 */
package com.jalderex.wallpaperscrollfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** Lookups through superclasses and private members, argument matching, and failures. */
public class XHTest {
    static class Base {
        private int count = 3;
        private boolean flag = true;

        private String name(int value) {
            return "int " + value;
        }

        private String name(String value) {
            return "string " + value;
        }

        private static String twice(String value) {
            return value + value;
        }

        void fail() {
            throw new IllegalStateException("host failure");
        }
    }

    static class Derived extends Base {
        private static final Object SHARED = "shared";
    }

    @Test
    public void membersAreFoundThroughSuperclassesPrivateOnesToo() throws Exception {
        Derived d = new Derived();
        assertEquals("int 7", XH.callMethod(d, "name", 7));
        assertEquals("string x", XH.callMethod(d, "name", "x"));
        // A null argument fits only the String overload, because the int overload cannot take
        // null.
        assertEquals("string null", XH.callMethod(d, "name", (Object) null));
        assertEquals("int 9", XH.callMethodExact(d, "name", new Class<?>[]{int.class}, 9));
        // A private static method on Base is reached through the class alone.
        assertEquals("abab", XH.callStaticMethod(Base.class, "twice", "ab"));
        assertEquals(3, XH.getIntField(d, "count"));
        assertEquals(true, XH.getBooleanField(d, "flag"));
        assertEquals("shared", XH.getStaticObjectField(Derived.class, "SHARED"));
        assertEquals("name", XH.findMethodExact(Derived.class, "name", String.class).getName());
        assertEquals(Base.class, XH.findClass(Base.class.getName(), getClass().getClassLoader()));
    }

    @Test
    public void failedLookupsThrowUncheckedAndHostErrorsPassThrough() {
        Derived d = new Derived();
        // The IfExists form returns null where findMethodExact would throw, since no name(long)
        // exists.
        assertNull(XH.findMethodExactIfExists(Derived.class, "name", long.class));
        assertThrows(RuntimeException.class, () -> XH.findMethodExact(Derived.class, "missing"));
        assertThrows(RuntimeException.class, () -> XH.findClass("no.such.Type", getClass().getClassLoader()));
        assertThrows(RuntimeException.class, () -> XH.getBooleanField(d, "d"));
        // A long argument fits neither overload, because long is never narrowed to int.
        assertThrows(RuntimeException.class, () -> XH.callMethod(d, "name", 1L));
        // A null argument does not fit a primitive parameter.
        assertThrows(RuntimeException.class, () -> XH.callMethodExact(d, "name",
                new Class<?>[]{int.class}, (Object) null));
        // The called method's own exception comes back as itself, not wrapped in a reflection
        // exception.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> XH.callMethod(d, "fail"));
        assertEquals("host failure", e.getMessage());
    }
}
