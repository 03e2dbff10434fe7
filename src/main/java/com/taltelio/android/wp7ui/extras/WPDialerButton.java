/*
 * Renders a button with a main label and an optional half-size secondary label, and recolors it as
 * touch, focus and enabled state change. The label strings come from layout attributes resolved
 * through Theme.resolveString, and both are saved to and restored from a Bundle across
 * instance-state changes. setVisualState keeps an int code in visualState, applies colors only
 * when the code changes, then re-renders the text. Attribute names and Bundle keys pass through
 * decodeString, which builds AES lookup tables and a key schedule once in static fields and XORs
 * its input with a key stream from repeated block encryption.
 */
package com.taltelio.android.wp7ui.extras;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;

import java.lang.reflect.Array;

import theme.FontManager;
import theme.Theme;

public class WPDialerButton extends Button {
    /**
     * Lookup tables shared by every instance; they stay null until the first non-empty
     * decodeString call runs initTables, and a null sBox is the signal that this has not happened
     * yet.
     */
    private static byte[] sBox;
    private static int[] tableT0;
    private static int[] tableT1;
    private static int[] tableT2;
    private static int[] tableT3;
    private static int[] initialState;
    /**
     * Holds roundCount + 1 rows of four words from expandKey; expandKey also sets roundCount, to
     * 10 for the 16-byte key that initTables builds.
     */
    private static int[][] roundKeys;
    private static int roundCount;
    public static final String TAG = WPDialerButton.class.getSimpleName();
    /**
     * Round constants for expandKey, filled by initTables.
     */
    private static int[] rcon;
    /**
     * Last code applied by setVisualState; it starts at 0, which matches no case, so the first
     * call from setup always applies colors.
     */
    protected int visualState;
    private String primaryText;
    private String secondaryText;
    /**
     * One span object is shared by all instances and covers only the secondary part of the text.
     */
    private static final RelativeSizeSpan halfSizeSpan = new RelativeSizeSpan(0.5f);
    private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

    public WPDialerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
        setup();
    }

    public WPDialerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
        setup();
    }

    /**
     * Runs before setup, so the updateText calls made from each setter come before gravity,
     * spacing and typeface are set.
     */
    private void loadAttributes(AttributeSet attrs) {
        Resources r = getContext().getResources();
        String packageName = getContext().getPackageName();
        setPrimaryText(Theme.resolveString(r, packageName, attrs.getAttributeValue(decodeString(""), decodeString(""))));
        setSecondaryText(Theme.resolveString(r, packageName, attrs.getAttributeValue(decodeString(""), decodeString(""))));
    }

    private void updateText() {
        int primaryTextLength;
        int secondaryTextLength = this.secondaryText == null ? 0 : this.secondaryText.length();
        if (this.primaryText == null) {
            primaryTextLength = 0;
        } else {
            primaryTextLength = this.primaryText.length();
        }
        // When only the secondary text is present, or neither is, the current text is left
        // unchanged.
        if (secondaryTextLength != 0 && primaryTextLength != 0) {
            // The span start of primaryTextLength + 1 assumes a one-character separator; for
            // example, a primary of length 1 and a secondary of length 3 give a span over indices
            // 2 to 5.
            Spannable s = spannableFactory.newSpannable(String.valueOf(this.primaryText) + decodeString("") + this.secondaryText);
            int length = s.length();
            s.setSpan(halfSizeSpan, primaryTextLength + 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            super.setText(s);
        } else if (primaryTextLength != 0) {
            super.setText(this.primaryText);
        }
    }

    /**
     * FontManager.init must run before getInstance is read on the next lines; the closing call to
     * setVisualState(-2763) gives a disabled button the disabled colors.
     */
    private void setup() {
        FontManager.init(getContext().getAssets());
        setGravity(Gravity.CENTER);
        setLineSpacing(0.0f, 1.1f);
        setTypeface(FontManager.getInstance().buttonTypeface);
        updateText();
        setVisualState(-2763);
    }

    private void setPrimaryText(String s) {
        this.primaryText = s;
        updateText();
    }

    private void setSecondaryText(String s) {
        this.secondaryText = s;
        updateText();
    }

    /**
     * Each case returns early when the code is already current, so colors are not reapplied. A
     * code that matches no case is recorded without any color change.
     */
    private void setVisualState(int state) {
        switch (state) {
            case -5923:
                if (this.visualState != -5923) {
                    setBackgroundColor(Theme.disabledBackgroundColor);
                    setTextColor(Theme.disabledTextColor);
                    break;
                } else {
                    return;
                }
            // Release first applies -2763, which records -2763 or -5923, and then falls to the
            // shared tail, which records -4562; the next -2763 call therefore repaints again.
            case -4562:
                if (this.visualState != -4562) {
                    setVisualState(-2763);
                    break;
                } else {
                    return;
                }
            case -3671:
                if (this.visualState != -3671) {
                    setBackgroundColor(Color.WHITE);
                    setTextColor(Color.BLACK);
                    break;
                } else {
                    return;
                }
            // Enabled is checked first, so a disabled button always ends in -5923 and never
            // records -2763.
            case -2763:
                if (!isEnabled()) {
                    setVisualState(-5923);
                    return;
                } else if (this.visualState != -2763) {
                    setBackgroundColor(Theme.accentColor);
                    setTextColor(Color.WHITE);
                    break;
                } else {
                    return;
                }
        }
        this.visualState = state;
        updateText();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press shows the white background and black text, release or cancel restores the normal
        // look, and other actions such as moves leave the state alone; super's return value keeps
        // click handling as it is.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setVisualState(-3671);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setVisualState(-4562);
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Gaining focus uses the same look as a press.
        if (focused) {
            setVisualState(-3671);
        } else {
            setVisualState(-4562);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The three keys here must match the keys that onRestoreInstanceState reads back.
        Bundle b = new Bundle();
        b.putParcelable(decodeString(""), super.onSaveInstanceState());
        b.putString(decodeString(""), this.primaryText);
        b.putString(decodeString(""), this.secondaryText);
        return b;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects the Bundle built by onSaveInstanceState.
        Bundle b = (Bundle) state;
        super.onRestoreInstanceState(b.getParcelable(decodeString("")));
        // Restoring through the setters re-renders the text with the span.
        setPrimaryText(b.getString(decodeString("")));
        setSecondaryText(b.getString(decodeString("")));
    }

    // Decodes an obfuscated string: the characters are packed two per int and XORed
    // with a key stream made by repeatedly encrypting the initial state with AES rounds.
    static final String decodeString(String encoded) {
        // Empty input returns at once, before any table setup.
        if (encoded.length() == 0) return encoded;
        if (sBox == null) {
            initTables();
        }
        // Packs two chars per int, the first in the high 16 bits; for example 'a','b' becomes
        // 0x00610062.
        int length = encoded.length();
        int[] blocks = new int[length / 2];
        for (int index = 0; index < length; index++) {
            if (index % 2 == 0) {
                blocks[index / 2] = encoded.charAt(index) << 16;
            } else {
                blocks[index / 2] = blocks[index / 2] | encoded.charAt(index);
            }
        }
        // The stream starts from a copy of initialState on each call, so equal inputs decode
        // alike. Each 4-word block takes the encryption of the previous output, in output-feedback
        // style.
        int[] state = new int[4];
        System.arraycopy(initialState, 0, state, 0, 4);
        // Only whole 4-int groups (8 chars) get XORed; any leftover words stay as packed.
        for (int block = 0; block < blocks.length / 4; block++) {
            state[0] ^= roundKeys[0][0];
            state[1] ^= roundKeys[0][1];
            state[2] ^= roundKeys[0][2];
            state[3] ^= roundKeys[0][3];
            int round = 1;
            // Two rounds run per pass; with roundCount 10, round goes 1, 3, 5, 7 and the loop
            // exits at 9. Round 9 then runs below with the tables, and round 10 uses the S-box,
            // the last of the 11 key rows.
            while (round < roundCount - 1) {
                int s0 = tableT0[state[0] & 0xff] ^ tableT1[state[1] >> 8 & 0xff] ^ tableT2[state[2] >> 16 & 0xff]
                        ^ tableT3[state[3] >> 24 & 0xff] ^ roundKeys[round][0];
                int s1 = tableT0[state[1] & 0xff] ^ tableT1[state[2] >> 8 & 0xff] ^ tableT2[state[3] >> 16 & 0xff]
                        ^ tableT3[state[0] >> 24 & 0xff] ^ roundKeys[round][1];
                int s2 = tableT0[state[2] & 0xff] ^ tableT1[state[3] >> 8 & 0xff] ^ tableT2[state[0] >> 16 & 0xff]
                        ^ tableT3[state[1] >> 24 & 0xff] ^ roundKeys[round][2];
                int s3 = tableT0[state[3] & 0xff] ^ tableT1[state[0] >> 8 & 0xff] ^ tableT2[state[1] >> 16 & 0xff]
                        ^ tableT3[state[2] >> 24 & 0xff] ^ roundKeys[round][3];
                round++;
                state[0] = tableT0[s0 & 0xff] ^ tableT1[s1 >> 8 & 0xff] ^ tableT2[s2 >> 16 & 0xff]
                        ^ tableT3[s3 >> 24 & 0xff] ^ roundKeys[round][0];
                state[1] = tableT0[s1 & 0xff] ^ tableT1[s2 >> 8 & 0xff] ^ tableT2[s3 >> 16 & 0xff]
                        ^ tableT3[s0 >> 24 & 0xff] ^ roundKeys[round][1];
                state[2] = tableT0[s2 & 0xff] ^ tableT1[s3 >> 8 & 0xff] ^ tableT2[s0 >> 16 & 0xff]
                        ^ tableT3[s1 >> 24 & 0xff] ^ roundKeys[round][2];
                state[3] = tableT0[s3 & 0xff] ^ tableT1[s0 >> 8 & 0xff] ^ tableT2[s1 >> 16 & 0xff]
                        ^ tableT3[s2 >> 24 & 0xff] ^ roundKeys[round][3];
                round++;
            }
            int s0 = tableT0[state[0] & 0xff] ^ tableT1[state[1] >> 8 & 0xff] ^ tableT2[state[2] >> 16 & 0xff]
                    ^ tableT3[state[3] >> 24 & 0xff] ^ roundKeys[round][0];
            int s1 = tableT0[state[1] & 0xff] ^ tableT1[state[2] >> 8 & 0xff] ^ tableT2[state[3] >> 16 & 0xff]
                    ^ tableT3[state[0] >> 24 & 0xff] ^ roundKeys[round][1];
            int s2 = tableT0[state[2] & 0xff] ^ tableT1[state[3] >> 8 & 0xff] ^ tableT2[state[0] >> 16 & 0xff]
                    ^ tableT3[state[1] >> 24 & 0xff] ^ roundKeys[round][2];
            int s3 = tableT0[state[3] & 0xff] ^ tableT1[state[0] >> 8 & 0xff] ^ tableT2[state[1] >> 16 & 0xff]
                    ^ tableT3[state[2] >> 24 & 0xff] ^ roundKeys[round][3];
            round++;
            // Last round uses the plain S-box instead of the combined tables.
            state[0] = (sBox[s0 & 0xff] & 0xff) ^ ((sBox[s1 >> 8 & 0xff] & 0xff) << 8) ^ ((sBox[s2 >> 16 & 0xff] & 0xff) << 16)
                    ^ (sBox[s3 >> 24 & 0xff] << 24) ^ roundKeys[round][0];
            state[1] = (sBox[s1 & 0xff] & 0xff) ^ ((sBox[s2 >> 8 & 0xff] & 0xff) << 8) ^ ((sBox[s3 >> 16 & 0xff] & 0xff) << 16)
                    ^ (sBox[s0 >> 24 & 0xff] << 24) ^ roundKeys[round][1];
            state[2] = (sBox[s2 & 0xff] & 0xff) ^ ((sBox[s3 >> 8 & 0xff] & 0xff) << 8) ^ ((sBox[s0 >> 16 & 0xff] & 0xff) << 16)
                    ^ (sBox[s1 >> 24 & 0xff] << 24) ^ roundKeys[round][2];
            state[3] = (sBox[s3 & 0xff] & 0xff) ^ ((sBox[s0 >> 8 & 0xff] & 0xff) << 8) ^ ((sBox[s1 >> 16 & 0xff] & 0xff) << 16)
                    ^ (sBox[s2 >> 24 & 0xff] << 24) ^ roundKeys[round][3];
            // XORs the key stream into this block's data words in place.
            for (int word = 0; word < 4; word++) {
                int index = block * 4 + word;
                blocks[index] = state[word] ^ blocks[index];
            }
        }
        StringBuilder builder = new StringBuilder();
        // The last word holds the length of the decoded data.
        int byteLength = blocks[blocks.length - 1];
        // byteLength counts bytes at two per char. For example, 6 yields the high half of
        // blocks[0], the low half of blocks[0] and the high half of blocks[1]: three chars.
        for (int offset = 0; offset < byteLength; offset += 2) {
            // The arithmetic shift may carry sign bits, but the char cast keeps only the low 16
            // bits.
            builder.append((char) ((blocks[offset / 4] & ~0xffff) >> 16));
            offset += 2;
            if (offset < byteLength) {
                builder.append((char) (blocks[offset / 4] & ~0));
            }
        }
        return builder.toString();
    }

    /**
     * Substitutes each of the four bytes on its own; the OR order is irrelevant because the bytes
     * do not overlap.
     */
    private static final int subWord(int word) {
        return ((sBox[(word >> 24) & 255] & 255) << 24) | (sBox[word & 255] & 255) | ((sBox[(word >> 8) & 255] & 255) << 8) | ((sBox[(word >> 16) & 255] & 255) << 16);
    }

    /**
     * Java masks shift counts to 5 bits, so a shift by -times acts as a shift by 32 - times; for
     * example, rotateRight(x, 8) moves the low byte to the top.
     */
    private static final int rotateRight(int number, int times) {
        return (number << (-times)) | (number >>> times);
    }

    private static final long getKeyPart1() {
        return -7104183616047862098L;
    }

    private static final long getKeyPart2() {
        return 3204108643162907602L;
    }

    private static final byte[] longToBytes(long value) {
        return new byte[]{};
    }

    /**
     * Key bytes become little-endian words, and the key length must be a multiple of 4. roundCount
     * becomes the word count plus 6 (4 words give 10). The schedule holds (roundCount + 1) * 4
     * words, stored at [index >> 2][index & 3].
     */
    private static final int[][] expandKey(byte[] key) {
        int keyOffset = 0;
        int numberOfKeyWords = key.length / 4;
        roundCount = numberOfKeyWords + 6;
        int[] dimensions = {roundCount + 1, 4};
        int[][] keySchedule = (int[][]) Array.newInstance(int.class, dimensions);
        int word = 0;
        while (keyOffset < key.length) {
            // The top byte needs no mask because shifting by 24 drops the sign-extended bits.
            keySchedule[word >> 2][word & 3] = (key[keyOffset] & 255) | ((key[keyOffset + 1] & 255) << 8) | ((key[keyOffset + 2] & 255) << 16) | (key[keyOffset + 3] << 24);
            keyOffset += 4;
            word++;
        }
        for (int index = numberOfKeyWords; index < (roundCount + 1) << 2; index++) {
            int temp = keySchedule[(index - 1) >> 2][(index - 1) & 3];
            if (index % numberOfKeyWords == 0) {
                // The first word of each key-length group is rotated, substituted and XORed with a
                // round constant; with 4 key words, index 4 uses rcon[0] = 1 and index 8 uses
                // rcon[1] = 2.
                temp = subWord(rotateRight(temp, 8)) ^ rcon[(index / numberOfKeyWords) - 1];
            } else if (numberOfKeyWords > 6 && index % numberOfKeyWords == 4) {
                temp = subWord(temp);
            }
            keySchedule[index >> 2][index & 3] = keySchedule[(index - numberOfKeyWords) >> 2][(index - numberOfKeyWords) & 3] ^ temp;
        }
        return keySchedule;
    }

    private static final void initTables() {
        int[] powers = new int[256];
        sBox = new byte[256];
        tableT0 = new int[256];
        tableT1 = new int[256];
        tableT2 = new int[256];
        tableT3 = new int[256];
        rcon = new int[30];
        int value = 1;
        // Each step multiplies by 3 in GF(2^8), and 283 cancels overflow past bit 7, so powers[i]
        // = 3^i: 1, 3, 5, 15 and so on.
        for (int index = 0; index < 256; index++) {
            powers[index] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is the bare affine constant 0x63.
        sBox[0] = 99;
        for (int index = 0; index < 255; index++) {
            // Because 3^255 = 1, the inverse of 3^index is 3^(255 - index). Doubling the byte into
            // bits 8 to 15 lets shifts of 4 to 7 act as left rotations by 4, 3, 2 and 1 within the
            // low byte.
            int inverse = powers[255 - index];
            int doubled = inverse | inverse << 8;
            sBox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int index = 0; index < 256; index++) {
            int substituted = sBox[index] & 255;
            // For bytes of 128 or more, bit 8 of the shift cancels against 283, so times2 stays
            // within 8 bits.
            int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
            // From low to high, the column packs 2s, s, s and 3s, where 3s = s ^ times2. T1 to T3
            // are this column rotated left by 8, 16 and 24 bits.
            int column = (substituted << 8 ^ ((substituted ^ times2) << 24 ^ substituted << 16) ^ times2) & ~0;
            tableT0[index] = column;
            tableT1[index] = (column << 8) | (column >>> (-8));
            tableT2[index] = (column << 16) | (column >>> (-16));
            tableT3[index] = (column >>> (-24)) | (column << 24);
        }
        int roundConstant = 1;
        // The constants double each step and reduce on overflow; for example, 128 becomes 283 ^
        // 256 = 27.
        for (int index = 0; index < 30; index++) {
            rcon[index] = roundConstant;
            roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
        }
        // A 16-byte key makes expandKey set roundCount to 10.
        byte[] key = new byte[16];
        long keyPart1 = getKeyPart1();
        System.arraycopy(longToBytes(Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L ^ keyPart1), 0, key, 0, 8);
        System.arraycopy(longToBytes(getKeyPart2()), 0, key, 8, 8);
        roundKeys = expandKey(key);
        initialState = new int[4];
        initialState[0] = 145455278;
        initialState[1] = -1207131837;
        initialState[2] = -1725178636;
        initialState[3] = -1299660719;
    }
}
