/*
 * Recovers text from strings whose chars each carry 16 bits of packed data, by running an
 * AES-style block cipher over a running four-word state and XORing each output block into the
 * data. The substitution box, column tables, round constants and expanded key are built once, on
 * the first non-empty call to decrypt, and kept in static fields that every later call reads.
 * decrypt pairs chars into 32-bit words, encrypts the state again for each four-word block so each
 * output is both keystream and next input, and takes the output length from the final decoded
 * word.
 */
package com.taltelio.android.wp7barfree;

public final class StringCipher {
	/**
	 * Set by expandKey to key words plus six, so 10 for a 16-byte key; decrypt's round loop and
	 * final-round row depend on it.
	 */
	private static int roundCount;
	/**
	 * decrypt treats a non-null sbox as the sign that initTables has already run.
	 */
	private static byte[] sbox;
	/**
	 * Each entry packs substitution plus column mixing for one byte; encTable1 to encTable3 hold
	 * the same word rotated left by 8, 16 and 24 bits, so each state byte needs one lookup.
	 */
	private static int[] encTable0;
	private static int[] encTable1;
	private static int[] encTable2;
	private static int[] encTable3;
	/**
	 * Successive doublings in GF(2^8): 1, 2, 4, ..., 0x80, then 0x1B, 0x36 after reduction.
	 */
	private static int[] rcon;
	/**
	 * Start state, copied into a fresh array on every decrypt call, so equal input always yields
	 * equal output.
	 */
	private static int[] seedWords;
	/**
	 * roundCount + 1 rows of four words; row 0 is applied before the first round.
	 */
	private static int[][] roundKeys;
	/**
	 * The top byte needs no 0xFF mask because the shift by 24 drops its sign-extended bits.
	 */
	private static final int subWord(int i) {
		int ret = sbox[i & 0xFF] & 0xFF;
		ret |= ((sbox[i >> 8 & 0xFF] & 0xFF) << 8);
		ret |= ((sbox[i >> 16 & 0xFF] & 0xFF) << 16);
		ret |= (sbox[i >> 24 & 0xFF] << 24);
		return ret;
	}
	/**
	 * Java uses only the low five bits of -n, so for n = 8 the left shift is 24: 0x11223344
	 * becomes 0x44112233.
	 */
	private static final int rotateRight(int i, int n) { return (i >>> n) | (i << -n); }
	private static final long firstSeed() { return -1191139083406441096L; }
	private static final long secondSeed() { return -5585707637409316202L; }
	private static final byte[] emptyBytes(long toAdd) { return new byte[]{}; }
	static final String onCreate(final String s) { return decrypt(s); }
	/** Decodes a string packed as 16-bit chars by XORing it with an AES output-feedback keystream. */
	static final String decrypt(final String s) {
		// Returned before any table setup, so empty input never triggers initTables.
		if (s.length() == 0) return s;
		if ( sbox == null ) initTables();
		
		int j = 0;
		int length = s.length();
		int[] intGuys = new int[(length / 2)];

		for ( int i = 0; i < length; i++) {
			if ( i % 2 == 0 ) {
				// Two chars make one word, high char first: 0x1234 then 0x5678 give 0x12345678.
				intGuys[i / 2] = ((int)s.charAt(i)) << 0x10;
			} else {
				intGuys[i / 2] |= (int)s.charAt(i);
			}
		}

		int[] state = new int[4];
		System.arraycopy(seedWords, 0, state, 0, 4);
		// Only whole four-word blocks are processed; leftover words past a multiple of four stay
		// as they are.
		for ( int x = 0; x < intGuys.length / 4; x++ ) {
			state[0] ^= roundKeys[0][0];
			state[1] ^= roundKeys[0][1];
			state[2] ^= roundKeys[0][2];
			state[3] ^= roundKeys[0][3];
			j = 1;
			int t0, t1, t2, t3;
			// Each pass does two full rounds and advances j by 2; with roundCount 10, passes start
			// at j = 1, 3, 5, 7, leaving j = 9 for the round below and row 10 for the last.
			for ( ; j < (roundCount - 1); ) {
				t0 = encTable0[state[0] & 0xFF] ^ encTable1[state[1] >> 8 & 0xFF] ^ encTable2[state[2] >> 0x10 & 0xFF] ^ encTable3[state[3] >> 0x18 & 0xFF] ^ roundKeys[j][0];
				t1 = encTable0[state[1] & 0xFF] ^ encTable1[state[2] >> 8 & 0xFF] ^ encTable2[state[3] >> 0x10 & 0xFF] ^ encTable3[state[0] >> 0x18 & 0xFF] ^ roundKeys[j][1];
				t2 = encTable0[state[2] & 0xFF] ^ encTable1[state[3] >> 8 & 0xFF] ^ encTable2[state[0] >> 0x10 & 0xFF] ^ encTable3[state[1] >> 0x18 & 0xFF] ^ roundKeys[j][2];
				t3 = encTable0[state[3] & 0xFF] ^ encTable1[state[0] >> 8 & 0xFF] ^ encTable2[state[1] >> 0x10 & 0xFF] ^ encTable3[(state[2] >> 0x18) & 0xFF];
				// t3's key is XORed after the increment, so j - 1 still names the same row as t0
				// to t2.
				j++; t3 ^= roundKeys[j-1][3];
				state[0] = encTable0[t0 & 0xFF] ^ encTable1[t1 >> 8 & 0xFF] ^ encTable2[t2 >> 0x10 & 0xFF] ^ encTable3[t3 >> 0x18 & 0xFF] ^ roundKeys[j][0];
				state[1] = encTable0[t1 & 0xFF] ^ encTable1[t2 >> 8 & 0xFF] ^ encTable2[t3 >> 0x10 & 0xFF] ^ encTable3[t0 >> 0x18 & 0xFF] ^ roundKeys[j][1];
				state[2] = encTable0[t2 & 0xFF] ^ encTable1[t3 >> 8 & 0xFF] ^ encTable2[t0 >> 0x10 & 0xFF] ^ encTable3[t1 >> 0x18 & 0xFF] ^ roundKeys[j][2];
				state[3] = encTable0[t3 & 0xFF] ^ encTable1[t0 >> 8 & 0xFF] ^ encTable2[t1 >> 0x10 & 0xFF] ^ encTable3[(t2 >> 0x18) & 0xFF];
				j++;
				state[3] ^= roundKeys[j-1][3];
			}

			t0 = encTable0[state[0] & 0xFF] ^ encTable1[state[1] >> 0x08 & 0xFF] ^ encTable2[state[2] >> 0x10 & 0xFF] ^ encTable3[state[3] >> 0x18 & 0xFF] ^ roundKeys[j][0];
			t1 = encTable0[state[1] & 0xFF] ^ encTable1[state[2] >> 0x08 & 0xFF] ^ encTable2[state[3] >> 0x10 & 0xFF] ^ encTable3[state[0] >> 0x18 & 0xFF] ^ roundKeys[j][1];
			t2 = encTable0[state[2] & 0xFF] ^ encTable1[state[3] >> 0x08 & 0xFF] ^ encTable2[state[0] >> 0x10 & 0xFF] ^ encTable3[state[1] >> 0x18 & 0xFF] ^ roundKeys[j][2];
			t3 = encTable0[state[3] & 0xFF] ^ encTable1[state[0] >> 0x08 & 0xFF] ^ encTable2[state[1] >> 0x10 & 0xFF] ^ encTable3[state[2] >> 0x18 & 0xFF];
			j++; t3 ^= roundKeys[j-1][3];
			// The last round uses the plain substitution box without column mixing, as in AES.
			state[0] = (sbox[t0 & 0xFF] & 0xFF) ^ ((sbox[t1 >> 0x08 & 0xFF] & 0xFF) << 8) ^ ((sbox[t2 >> 0x10 & 0xFF] & 0xFF) << 0x10) ^ (sbox[t3 >> 0x18 & 0xFF] << 0x18) ^ roundKeys[j][0];
			state[1] = (sbox[t1 & 0xFF] & 0xFF) ^ ((sbox[t2 >> 0x08 & 0xFF] & 0xFF) << 8) ^ ((sbox[t3 >> 0x10 & 0xFF] & 0xFF) << 0x10) ^ (sbox[t0 >> 0x18 & 0xFF] << 0x18) ^ roundKeys[j][1];
			state[2] = (sbox[t2 & 0xFF] & 0xFF) ^ ((sbox[t3 >> 0x08 & 0xFF] & 0xFF) << 8) ^ ((sbox[t0 >> 0x10 & 0xFF] & 0xFF) << 0x10) ^ (sbox[t1 >> 0x18 & 0xFF] << 0x18) ^ roundKeys[j][2];
			state[3] = (sbox[t3 & 0xFF] & 0xFF) ^ ((sbox[t0 >> 0x08 & 0xFF] & 0xFF) << 8) ^ ((sbox[t1 >> 0x10 & 0xFF] & 0xFF) << 0x10) ^ (sbox[t2 >> 0x18 & 0xFF] << 0x18) ^ roundKeys[j][3];
			
			for ( int y = 0; y < 4; y++ ) {
				// state is kept after this XOR, so the next block's keystream comes from
				// encrypting this one.
				intGuys[(x * 4) + y] ^= state[y];
			}
		}

		StringBuilder sb = new StringBuilder();
		// The length read from the last word counts two per char: with size 6, x = 0 and 2 read
		// word 0's halves, x = 4 reads word 1's high half, and 3 chars result.
		int size = intGuys[intGuys.length-1];
		for ( int x = 0; x < size; x += 2 ) {
			// The signed shift may sign-extend, but the char cast keeps only the low 16 bits.
			sb.append((char)((intGuys[x / 4] & 0xFFFF0000) >> 0x10));
			x += 2;
			if ( x < size ) sb.append((char)(intGuys[x / 4] & 0xFFFFFFFF));
		}

		return sb.toString();
	}
	
	/**
	 * Packs key bytes little-endian into words and stores word idx at ret[idx >> 2][idx & 3]; a
	 * 16-byte key gives 4 key words, 10 rounds and 44 words in total.
	 */
	private static final int[][] expandKey(final byte[] bs) {
		int iRoundKey = 0;
		int rkSize = (bs.length / 4);
		roundCount = rkSize + 6;
		int[][] ret = new int[roundCount + 1][4];
		for ( int off = 0; off < bs.length; off += 4 ) {
			// Bytes 01 02 03 04 become 0x04030201; the top byte needs no mask since the shift by
			// 24 drops sign bits.
			ret[iRoundKey >> 2][iRoundKey & 3] = (bs[off] & 0xFF) |
			((bs[off + 1] & 0xFF) << 8) |
			((bs[off + 2] & 0xFF) << 16) |
			(bs[off + 3] << 24);
			iRoundKey++;
		}

		int total = (roundCount + 1) << 2;
		for ( int idx = rkSize; idx < total; idx++ ) {
			int rkVal = ret[(idx - 1) >> 2][(idx - 1) & 3];
			// On little-endian words, rotating right by 8 is the AES word rotation; for a 4-word
			// key, idx 4 uses rcon[0] and idx 8 uses rcon[1].
			if ( (idx % rkSize) == 0 ) {
				rkVal = subWord(rotateRight(rkVal, 8));
				rkVal ^= rcon[((idx / rkSize) - 1)];
			} else if ( (rkSize > 6) && ((idx % rkSize) == 4) ) {
				rkVal = subWord(rkVal);
			}

			// Each new word also mixes in the word one key length earlier.
			rkVal ^= ret[(idx - rkSize) >> 2][(idx - rkSize) & 3];
			ret[idx >> 2][idx & 3] = rkVal;
		}


		return ret;
	}
	
	private static final void initTables() {
		int i = 0;
		int pow = 1;
		int tmp;
		int[] powerTable = new int[0x100];
		sbox = new byte[0x100];
		encTable0 = new int[0x100];
		encTable1 = new int[0x100];
		encTable2 = new int[0x100];
		encTable3 = new int[0x100];
		rcon = new int[30];
		for ( i = 0; i < 0x100; i++ ) {
			powerTable[i] = pow;
			// Multiplies pow by 3 in GF(2^8), XORing 0x11B when bit 7 was set to clear bit 8: 1,
			// 3, 5, 15, ...
			pow ^= (pow << 1) ^ ((pow >>> 7) * 0x11B);
		}

		// Zero has no inverse, so its entry is set directly.
		sbox[0] = 0x63;
		for ( i = 0; i < 0xFF; i++ ) {
			// Since 3^255 = 1, powerTable[255 - i] is the inverse of powerTable[i].
			int q = powerTable[0xFF - i];
			int q1 = q | (q << 8);
			// Duplicating q into the next byte makes each right shift act, in the low byte, as a
			// left rotation by 4, 3, 2 and 1; the byte cast drops the higher bits.
			int q2 = q1 ^ (q1 >> 4) ^ (q1 >> 5) ^ (q1 >> 6) ^ (q1 >> 7);
			byte b = (byte)(q2 ^ 0x63);
			sbox[powerTable[i]] = b;
		}

		for ( i = 0; i < 0x100; i++ ) {
			int q = sbox[i] & 0xFF;
			// Doubles q in GF(2^8); q ^ pow is then 3·q.
			pow = (q << 1) ^ ((q >>> 7) * 0x11B);

			tmp = q ^ pow;
			tmp = tmp << 8 ^ q;
			tmp = tmp << 8 ^ q;
			// Bytes from low to high end up as 2·q, q, q, 3·q, one mixed column for this input.
			tmp = tmp << 8 ^ pow;
			tmp &= 0xFFFFFFFF;

			encTable0[i] = tmp;
			encTable1[i] = (tmp << 8) | (tmp >>> 24);
			encTable2[i] = (tmp << 16) | (tmp >>> 16);
			encTable3[i] = (tmp << 24) | (tmp >>> 8);
		}

		// 30 constants are made, more than any key length here needs.
		for ( i = 0, pow = 1; i < 30; ) {
			rcon[i++] = pow;
			pow = (pow << 1) ^ ((pow >>> 7) * 0x11B);
		}
		byte[] bs = new byte[16];
		// For any non-negative clock value the difference stays positive, so the shift by 63 gives
		// 0 and randLong & 1 is 0.
		long randLong = ((Long.MAX_VALUE - System.currentTimeMillis()) >> 63);
		randLong = (randLong & 1L) ^ secondSeed();
		System.arraycopy(emptyBytes(randLong), 0, bs, 0, 8);
		System.arraycopy(emptyBytes(firstSeed()), 0, bs, 8, 8);
		// A 16-byte buffer yields roundCount 10 and 11 key rows.
		roundKeys = expandKey(bs);
		seedWords = new int[4];
		seedWords[0] = 261867293;
		seedWords[1] = -2016632158;
		seedWords[2] = 779967875;
		seedWords[3] = 2027053343;
	}
	
	/**
	 * The 0x7f01 values run without gaps across listAttrs, titleAttr, pageAttrs and styleAttrs,
	 * from 0x7f010000 to 0x7f010015.
	 */
	public static final class StyleableIds {
		public static final int[] androidAttrs = {
			16842901, 16842902, 16842903, 16842904, 16842905, 16842906, 16842907
		};
		
		public static final int[] pageAttrs = {
			0x7f010009, 0x7f01000a, 0x7f01000b,
			0x7f01000c, 0x7f01000d, 0x7f01000e,
			0x7f01000f, 0x7f010010
		};

		public static final int[] listAttrs = {
			0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
			0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007
		};

		public static final int[] titleAttr = {
			0x7f010008
		};

		public static final int[] styleAttrs = {
			0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015
		};
	}
}
