package com.flurry.android;

import java.io.DataInput;
import java.io.IOException;

/**
 * Named block with a block id and a theme id.
 */
final class y extends s_2 {
    // 名字
    String a;

    byte b;
    // 主题ID
    byte c;

    w_2 d;

    y() {
    }
    // 有参构造
    y(DataInput input) throws IOException {
        a = input.readUTF();
        b = input.readByte();
        c = input.readByte();
    }

    @Override
    public final String toString() {
        return "{name: " + a + ", blockId: " + b + ", themeId: " + c;
    }
}
