/*
 * Reads a record from a DataInput in two stages. a() fills the leading fields and b() fills the
 * rest, then sets ag. The constructor that takes a DataInput runs only the first stage. Reads must
 * follow the writer's byte order exactly, since any shift misaligns every later field.
 */
package com.flurry.android;

import java.io.DataInput;
import java.io.IOException;

/**
 * Record deserialized from a {@link DataInput}.
 */
final class w_2 extends s_2 {
    byte a;

    String b;

    long c, d;

    String e;
    int f, g;

    String h;
    int i, j;

    String k;
    int l, m;

    String n;
    int o, p;

    String q;
    int r, s;

    String t;
    int u;

    boolean ag;

    int v, w, x, y, z;
    int A, B, C, D, E, F;
    int G, H, I, J, K, L;
    int M, N, O, P, Q, R;
    int S, T, U, V, W, X;
    int Y, Z, aa, ab, ac, ad;
    int ae, af;

    w_2() {
    }

    /**
     * Only the header is read here, so ag stays false until b() is called on this stream.
     */
    w_2(DataInput input) throws IOException {
        a(input);
    }
    /**
     * Deserialize record header.
     */
    final void a(DataInput input) throws IOException {
        // Each readUTF consumes a two-byte length and then modified UTF-8 bytes. An early end of
        // stream raises EOFException, which propagates to the caller.
        a = input.readByte();

        b = input.readUTF();

        // Two longs consume sixteen bytes in total.
        c = input.readLong();
        d = input.readLong();

        e = input.readUTF();
        // readUnsignedShort yields 0 to 65535, so the value never goes negative in the int.
        f = input.readUnsignedShort();
        g = input.readInt();

        h = input.readUTF();
        i = input.readUnsignedShort();
        j = input.readInt();

        k = input.readUTF();
        l = input.readUnsignedShort();
        m = input.readInt();
    }
    // 反序列化记录细节
    final void b(DataInput input) throws IOException {
        // Continues the same pattern of string, unsigned short and int, and must be called on the
        // stream right after a().
        n = input.readUTF();
        o = input.readUnsignedShort();
        p = input.readInt();

        q = input.readUTF();
        r = input.readUnsignedShort();
        s = input.readInt();

        t = input.readUTF();
        u = input.readUnsignedShort();
        
        // The fixed block of 33 ints consumes 132 bytes.
        v = input.readInt();
        w = input.readInt();
        x = input.readInt();
        y = input.readInt();
        z = input.readInt();
        
        A = input.readInt();
        B = input.readInt();
        C = input.readInt();
        D = input.readInt();
        E = input.readInt();
        F = input.readInt();
        
        G = input.readInt();
        H = input.readInt();
        I = input.readInt();
        J = input.readInt();
        K = input.readInt();
        L = input.readInt();
        
        M = input.readInt();
        N = input.readInt();
        O = input.readInt();
        P = input.readInt();
        Q = input.readInt();
        R = input.readInt();
        
        S = input.readInt();
        T = input.readInt();
        U = input.readInt();
        V = input.readInt();
        W = input.readInt();
        X = input.readInt();

        Y = input.readInt();
        Z = input.readInt();
        aa = input.readInt();
        ab = input.readInt();
        ac = input.readInt();
        ad = input.readInt();

        ae = input.readInt();
        af = input.readInt();

        // Marks the detail stage as done. Objects built without b() keep the default false.
        ag = true;
    }
}
