/*
 * Value with an int e, a long f and a String g, each with a presence bit in d (1 for e, 2 for f, 4
 * for g) that k(), i() and j() report. All behaviour goes through a(method, first, second).
 * MERGE_FROM_STREAM fills fields by tag, VISIT combines this instance with another, and GET_PARSER
 * lazily builds one shared parser. j reads its list items through m().
 */
package com.google.firebase.remoteconfig.r;

import c.b.b.q;

import java.io.IOException;

public final class l extends c.b.b.i<l, l.a_2> implements m {
    /**
     * Instance built in the static block; returned for IS_INITIALIZED, for GET_DEFAULT_INSTANCE
     * and after MERGE_FROM_STREAM, and used as the base of the builder and the parser.
     */
    private static final l h;
    private static volatile q<l> i_3;
    private int d;
    private int e;
    private long f;
    private String g = "";

    public static final class a_2 extends c.b.b.i.b_2<l, l.a_2> implements m {
        private a_2() {
            super(l.h);
        }
    }

    static {
        l instance = new l();
        h = instance;
        instance.f();
    }

    private l() {
    }

    /**
     * Returns h.d() typed as q<l>; j passes it when reading each list item.
     */
    public static q<l> m() {
        return h.d();
    }

    @Override
    protected final Object a(c.b.b.i.j method, Object first, Object second) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new l();
            case IS_INITIALIZED:
                return h;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new a_2();
            case VISIT: {
                c.b.b.i.k visitor = (c.b.b.i.k) first;
                l other = (l) second;
                // Each field is passed with both presence flags, such as k() and other.k() for e;
                // for the visitor c.b.b.i.i_2.a the bits are ORed, so d = 1 and other.d = 6 give
                // 7.
                this.e = visitor.a(k(), this.e, other.k(), other.e);
                this.f = visitor.a(i(), this.f, other.i(), other.f);
                this.g = visitor.a(j(), this.g, other.j(), other.g);
                if (visitor == c.b.b.i.i_2.a) {
                    this.d |= other.d;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                c.b.b.e_2 input = (c.b.b.e_2) first;
                c.b.b.g_2 extensionRegistry = (c.b.b.g_2) second;
                boolean done = false;
                while (!done) {
                    try {
                        int tag = input.q();
                        if (tag != 0) {
                            // Tag 8 goes to e via g(), 17 to f via f() and 26 to g via o(); the
                            // first two set the bit before reading, the last sets it after the
                            // string is read.
                            if (tag == 8) {
                                this.d |= 1;
                                this.e = input.g();
                            } else if (tag == 17) {
                                this.d |= 2;
                                this.f = input.f();
                            } else if (tag == 26) {
                                String text = input.o();
                                this.d |= 4;
                                this.g = text;
                            } else if (!a(tag, input)) {
                                done = true;
                            }
                        } else {
                            done = true;
                        }
                    } catch (c.b.b.k protocolException) {
                        // Both error kinds leave as a RuntimeException wrapping a c.b.b.k that has
                        // had a(this) called on it.
                        protocolException.a(this);
                        throw new RuntimeException(protocolException);
                    } catch (IOException ioException) {
                        c.b.b.k wrapped = new c.b.b.k(ioException.getMessage());
                        wrapped.a(this);
                        throw new RuntimeException(wrapped);
                    }
                }
                break;
            }
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // Volatile i_3 plus the recheck inside synchronized makes every caller get the
                // same parser instance.
                if (i_3 == null) {
                    synchronized (l.class) {
                        if (i_3 == null) {
                            i_3 = new c.b.b.i.c_2<>(h);
                        }
                    }
                }
                return i_3;
            default:
                throw new UnsupportedOperationException();
        }
        return h;
    }

    /**
     * Reports whether f was set (bit 2); j() does the same for g (bit 4) and k() for e (bit 1).
     */
    public boolean i() {
        return (this.d & 2) == 2;
    }

    public boolean j() {
        return (this.d & 4) == 4;
    }

    public boolean k() {
        return (this.d & 1) == 1;
    }
}
