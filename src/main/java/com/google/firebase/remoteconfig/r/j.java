/*
 * Holds three b_2 values (e, f, g), one f_2 value (h) and a list of l items, all handled by one
 * dispatch method, a(method, first, second), which switches on a c.b.b.i.j constant.
 * MERGE_FROM_STREAM reads tags in a loop and records in d which single-value fields were seen.
 * VISIT combines this instance with another field by field, and GET_PARSER hands out one lazily
 * built parser. The instance j_3, built in the static block, serves as the default and as the base
 * for the builder and the parser.
 */
package com.google.firebase.remoteconfig.r;

import c.b.b.q;

import java.io.IOException;
import java.io.InputStream;

public final class j extends c.b.b.i<j, j.a_2> implements com.google.firebase.remoteconfig.r.k {
    /**
     * Instance from the static block; returned by IS_INITIALIZED, by GET_DEFAULT_INSTANCE and
     * after MERGE_FROM_STREAM, passed on by a(stream), and used as the base of the builder and the
     * parser.
     */
    private static final com.google.firebase.remoteconfig.r.j j_3;
    /**
     * Parser built on the first GET_PARSER; volatile so the double-checked creation below
     * publishes it to every thread.
     */
    private static volatile q<com.google.firebase.remoteconfig.r.j> k;
    /**
     * Presence bits for the single-value fields: 1 for e, 2 for f, 4 for g and 8 for h; set while
     * reading tags and ORed in VISIT.
     */
    private int d;
    private com.google.firebase.remoteconfig.r.b_2 e;
    private com.google.firebase.remoteconfig.r.b_2 f;
    private com.google.firebase.remoteconfig.r.b_2 g;
    private com.google.firebase.remoteconfig.r.f_2 h;
    /**
     * List of l items, starting as the value of c.b.b.i.h() and filled from tag 42.
     */
    private c.b.b.j.a_2<l> i_3 = c.b.b.i.h();

    public static final class a_2 extends c.b.b.i.b_2<com.google.firebase.remoteconfig.r.j, com.google.firebase.remoteconfig.r.j.a_2> implements com.google.firebase.remoteconfig.r.k {
        private a_2() {
            super(com.google.firebase.remoteconfig.r.j.j_3);
        }
    }

    static {
        com.google.firebase.remoteconfig.r.j instance = new com.google.firebase.remoteconfig.r.j();
        j_3 = instance;
        instance.f();
    }

    private j() {
    }

    /**
     * Hands j_3 and the stream to c.b.b.i.a and returns its result.
     */
    public static com.google.firebase.remoteconfig.r.j a(InputStream stream) {
        return c.b.b.i.a(j_3, stream);
    }

    /**
     * An unread field is null, so each getter returns b_2.n() in its place. The names cross over:
     * i() reads f (bit 2), j() reads g (bit 4) and k() reads e (bit 1).
     */
    public com.google.firebase.remoteconfig.r.b_2 i() {
        com.google.firebase.remoteconfig.r.b_2 value = this.f;
        return value == null ? com.google.firebase.remoteconfig.r.b_2.n() : value;
    }

    public com.google.firebase.remoteconfig.r.b_2 j() {
        com.google.firebase.remoteconfig.r.b_2 value = this.g;
        return value == null ? com.google.firebase.remoteconfig.r.b_2.n() : value;
    }

    public com.google.firebase.remoteconfig.r.b_2 k() {
        com.google.firebase.remoteconfig.r.b_2 value = this.e;
        return value == null ? com.google.firebase.remoteconfig.r.b_2.n() : value;
    }

    @Override
    protected final Object a(c.b.b.i.j method, Object first, Object second) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new com.google.firebase.remoteconfig.r.j();
            case IS_INITIALIZED:
                return j_3;
            case MAKE_IMMUTABLE:
                // The list is the only field touched here, through z().
                this.i_3.z();
                return null;
            case NEW_BUILDER:
                return new a_2();
            case VISIT: {
                // Every field, the list included, is replaced by visitor.a applied to this value
                // and the other instance's value.
                c.b.b.i.k visitor = (c.b.b.i.k) first;
                com.google.firebase.remoteconfig.r.j other = (com.google.firebase.remoteconfig.r.j) second;
                this.e = visitor.a(this.e, other.e);
                this.f = visitor.a(this.f, other.f);
                this.g = visitor.a(this.g, other.g);
                this.h = visitor.a(this.h, other.h);
                this.i_3 = visitor.a(this.i_3, other.i_3);
                // Presence bits are combined only for the visitor c.b.b.i.i_2.a; for example, d =
                // 1 and other.d = 12 give 13.
                if (visitor == c.b.b.i.i_2.a) {
                    this.d |= other.d;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                c.b.b.e_2 input = (c.b.b.e_2) first;
                c.b.b.g_2 extensionRegistry = (c.b.b.g_2) second;
                boolean done = false;
                // Tags 10, 18, 26 and 34 are nested messages, 42 is the repeated list
                while (!done) {
                    try {
                        int tag = input.q();
                        if (tag != 0) {
                            if (tag != 10) {
                                if (tag != 18) {
                                    if (tag != 26) {
                                        if (tag != 34) {
                                            if (tag != 42) {
                                                // Unmatched tags go to a(tag, input); a false result
                                                // stops the loop, just as tag 0 does.
                                                if (!a(tag, input)) {
                                                    done = true;
                                                }
                                            } else {
                                                // Before each add the list is checked with B(); a
                                                // false result replaces it with c.b.b.i.a(i_3), and
                                                // the add then goes to that list.
                                                if (!this.i_3.B()) {
                                                    this.i_3 = c.b.b.i.a(this.i_3);
                                                }
                                                this.i_3.add(input.a(l.m(), extensionRegistry));
                                            }
                                        } else {
                                            // Tag 34 fills h and sets bit 8. If bit 8 was already
                                            // set, the earlier h becomes a builder via c(), the
                                            // newly read value is given to it through b(), and the
                                            // builder's c() result is stored. The first time, h is
                                            // simply the value read.
                                            c.b.b.i.b_2 subBuilder = null;
                                            if ((this.d & 8) == 8) {
                                                subBuilder = (com.google.firebase.remoteconfig.r.f_2.a_2) this.h.c();
                                            }
                                            this.h = input.a(com.google.firebase.remoteconfig.r.f_2.m(), extensionRegistry);
                                            if (subBuilder != null) {
                                                subBuilder.b(this.h);
                                                this.h = (com.google.firebase.remoteconfig.r.f_2) subBuilder.c();
                                            }
                                            this.d |= 8;
                                        }
                                    } else {
                                        // Tag 26 follows the same pattern for g with bit 4,
                                        // reading through b_2.o().
                                        c.b.b.i.b_2 subBuilder2 = null;
                                        if ((this.d & 4) == 4) {
                                            subBuilder2 = (com.google.firebase.remoteconfig.r.b_2.a_2) this.g.c();
                                        }
                                        this.g = input.a(com.google.firebase.remoteconfig.r.b_2.o(), extensionRegistry);
                                        if (subBuilder2 != null) {
                                            subBuilder2.b(this.g);
                                            this.g = (com.google.firebase.remoteconfig.r.b_2) subBuilder2.c();
                                        }
                                        this.d |= 4;
                                    }
                                } else {
                                    // Tag 18 follows the same pattern for f with bit 2.
                                    c.b.b.i.b_2 subBuilder3 = null;
                                    if ((this.d & 2) == 2) {
                                        subBuilder3 = (com.google.firebase.remoteconfig.r.b_2.a_2) this.f.c();
                                    }
                                    this.f = input.a(com.google.firebase.remoteconfig.r.b_2.o(), extensionRegistry);
                                    if (subBuilder3 != null) {
                                        subBuilder3.b(this.f);
                                        this.f = (com.google.firebase.remoteconfig.r.b_2) subBuilder3.c();
                                    }
                                    this.d |= 2;
                                }
                            } else {
                                // Tag 10 follows the same pattern for e with bit 1; reading tag 10
                                // twice leaves d at 1 and routes the second value through the
                                // builder.
                                c.b.b.i.b_2 subBuilder4 = null;
                                if ((this.d & 1) == 1) {
                                    subBuilder4 = (com.google.firebase.remoteconfig.r.b_2.a_2) this.e.c();
                                }
                                this.e = input.a(com.google.firebase.remoteconfig.r.b_2.o(), extensionRegistry);
                                if (subBuilder4 != null) {
                                    subBuilder4.b(this.e);
                                    this.e = (com.google.firebase.remoteconfig.r.b_2) subBuilder4.c();
                                }
                                this.d |= 1;
                            }
                        } else {
                            // A tag of 0 ends the loop.
                            done = true;
                        }
                    } catch (c.b.b.k protocolException) {
                        // Both failures reach the caller as a RuntimeException around a c.b.b.k
                        // with a(this) applied; an IOException is first turned into a c.b.b.k with
                        // the same message.
                        protocolException.a(this);
                        throw new RuntimeException(protocolException);
                    } catch (IOException ioException) {
                        c.b.b.k wrapped = new c.b.b.k(ioException.getMessage());
                        wrapped.a(this);
                        throw new RuntimeException(wrapped);
                    }
                }
                // Leaving the switch returns j_3, as GET_DEFAULT_INSTANCE below also does.
                break;
            }
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // Double-checked creation: the recheck inside the lock stops two threads from each
                // building a parser.
                if (k == null) {
                    synchronized (com.google.firebase.remoteconfig.r.j.class) {
                        if (k == null) {
                            k = new c.b.b.i.c_2<>(j_3);
                        }
                    }
                }
                return k;
            default:
                // Any other constant is rejected.
                throw new UnsupportedOperationException();
        }
        return j_3;
    }
}
