/*
 * Immutable value pairing an on/off flag with a text label, written to and rebuilt from an Android
 * Parcel through CREATOR, with equality and hash based on both fields. It also carries a static
 * string transform. On first use, decrypt builds lookup tables, round keys and an initial vector
 * through initTables and expandKey. It then packs the input chars into 32-bit words, XORs them
 * with a stream made by repeatedly running a table-driven round function over the initial vector,
 * and reads the words back as characters. The tables are shared static state filled once, so
 * initTables must run before any lookup.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the state of the alarm.
 *
 */
public final class AlarmState
	implements Parcelable, Cloneable {
	
	@Override public final int describeContents() {
		return 0;
	}
	
	@Override public final void writeToParcel(final Parcel dest, final int flags) {
		
		// The flag goes first as 1 or 0 and the label second; the Parcel constructor reads them in
		// this same order.
		dest.writeInt( this.getEnabled() ? 1 : 0 );
		dest.writeString( label );
		
	}
	
	private final boolean enabled;
	
	public final boolean getEnabled() {
		return enabled;
	}
	
	private final String label;
	
	/**
	 * The label may be null here; equals treats two null labels as equal.
	 */
	public AlarmState(final boolean enabled, final String label) {
		super();
		
		this.enabled = enabled;
		this.label = label;
		
	}
	
	private AlarmState(final Parcel source) {
		
		// Any value other than 1 reads as false, which matches the 1 or 0 written by
		// writeToParcel.
		enabled = ( source.readInt() == 1 );
		final String text = source.readString();
		// A null label from the parcel is replaced by the result of decrypt, so a state rebuilt
		// from a parcel never holds a null label.
		label = text == null ?
			decrypt("")
			: text;
		
	}
	
	@Override public final String toString() {
		// Class name followed by the hash in hex, so two equal states print the same text.
		return this.getClass().getName() + "" + Integer.toHexString(hashCode());
	}
	
	@Override protected final Object clone()
		throws CloneNotSupportedException {
		
		// Both fields are final, and one is an immutable String, so the shallow copy from
		// Object.clone shares them with the original.
		return super.clone();
		
	}
	
	@Override public final int hashCode() {
		// Adding 372 to the 0 or 1 flag before multiplying keeps the flag in the result; a label
		// hash of 10 gives 3730 when enabled and 3720 when not.
		return ( ( enabled ? 1 : 0 ) + 372 ) * label.hashCode();
	}
	
	@Override public final boolean equals(final Object object) {
		
		boolean equals = true;
		
		// The same reference is equal at once; otherwise the other object must be an AlarmState
		// with the same flag and a label that is equal by value or null on both sides.
		if ( this != object ) {
			equals = ( object instanceof AlarmState );
			if ( equals ) {
				final AlarmState other = (AlarmState) object;
				equals = enabled == other.enabled
					&& ( label == null ? other.label == null : label.equals(other.label) );
			}
		}
		
		return equals;
		
	}
	
	public static final Parcelable.Creator<AlarmState>
		CREATOR = new Parcelable.Creator<AlarmState>() {
			
			// Delegates to the private Parcel constructor, which is the only path for outside code
			// to rebuild a state from a parcel.
			@Override public final AlarmState createFromParcel(final Parcel source) {
				return new AlarmState(source);
			}
			
			@Override public final AlarmState[] newArray(final int size) {
				return new AlarmState[size];
			}
			
		};
	
	/** First half of the seed for the string cipher key. **/
	private static final long getSeedHigh() {
		return 7259136463228880627L;
	}
	
	/** Second half of the seed for the string cipher key. **/
	private static final long getSeedLow() {
		return -1105416142837339339L;
	}
	
	/** Decrypts an obfuscated string constant. **/
	static final String decrypt(final String chars) {
		// Empty input returns before any table is built.
		if (chars.length() == 0) return chars;
		// sbox serves as the initialised marker, because initTables fills every table, the round
		// keys and the initial vector in one call.
		if ( sbox == null ) {
			initTables();
		}
		// Each pair of chars is packed into one int, with the even-index char in the high 16 bits
		// and the odd one in the low 16 bits; chars 0x0041 and 0x0042 become 0x00410042.
		final int[] cipherBlocks = new int[chars.length() / 2];
		for ( int i = 0; i < chars.length(); i++ ) {
			if ( i % 2 == 0 ) {
				cipherBlocks[i / 2] = chars.charAt(i) << 16;
			} else {
				cipherBlocks[i / 2] |= chars.charAt(i);
			}
		}
		// The working block starts as a copy of initVector, so the shared vector is not changed
		// and every call starts from the same stream.
		final int[] currentBlock = new int[4];
		System.arraycopy(initVector, 0, currentBlock, 0, 4);
		// Only whole groups of four words are processed, so any leftover words keep their input
		// values. The block carries over from one group to the next, so each group is XORed with a
		// new output of the round function.
		for ( int i = 0; i < cipherBlocks.length / 4; i++ ) {
			// Before the rounds, the block is XORed with the first round key.
			currentBlock[0] ^= roundKeys[0][0];
			currentBlock[1] ^= roundKeys[0][1];
			currentBlock[2] ^= roundKeys[0][2];
			currentBlock[3] ^= roundKeys[0][3];
			int j = 1;
			// Each pass runs two rounds, from the block into the temps and back, using round keys
			// j and j+1. With roundCount 10, it runs for j = 1, 3, 5 and 7 and leaves j at 9 for
			// the closing rounds.
			while ( j < roundCount - 1 ) {
				// Each output word takes one byte from each input word, from successive byte
				// positions and rotating which word feeds which position, and looks them up in the
				// four mix tables.
				int temp00 = ( mixTable0[currentBlock[0] & 0xFF] ^
					mixTable1[(currentBlock[1] >> 8) & 0xFF] ^
					mixTable2[(currentBlock[2] >> 16) & 0xFF] ^
					mixTable3[(currentBlock[3] >> 24) & 0xFF] );
				temp00 ^= roundKeys[j][0];
				int temp01 = ( mixTable0[currentBlock[1] & 0xFF] ^
					mixTable1[(currentBlock[2] >> 8) & 0xFF] ^
					mixTable2[(currentBlock[3] >> 16) & 0xFF] ^
					mixTable3[(currentBlock[0] >> 24) & 0xFF] );
				temp01 ^= roundKeys[j][1];
				int temp02 = ( mixTable0[currentBlock[2] & 0xFF] ^
					mixTable1[(currentBlock[3] >> 8) & 0xFF] ^
					mixTable2[(currentBlock[0] >> 16) & 0xFF] ^
					mixTable3[(currentBlock[1] >> 24) & 0xFF] );
				temp02 ^= roundKeys[j][2];
				int temp03 = ( mixTable0[currentBlock[3] & 0xFF] ^
					mixTable1[(currentBlock[0] >> 8) & 0xFF] ^
					mixTable2[(currentBlock[1] >> 16) & 0xFF] ^
					mixTable3[(currentBlock[2] >> 24) & 0xFF] );
				temp03 ^= roundKeys[j][3];
				currentBlock[0] = ( mixTable0[temp00 & 0xFF] ^
					mixTable1[(temp01 >> 8) & 0xFF] ^
					mixTable2[(temp02 >> 16) & 0xFF] ^
					mixTable3[(temp03 >> 24) & 0xFF] );
				currentBlock[0] ^= roundKeys[j + 1][0];
				currentBlock[1] = ( mixTable0[temp01 & 0xFF] ^
					mixTable1[(temp02 >> 8) & 0xFF] ^
					mixTable2[(temp03 >> 16) & 0xFF] ^
					mixTable3[(temp00 >> 24) & 0xFF] );
				currentBlock[1] ^= roundKeys[j + 1][1];
				currentBlock[2] = ( mixTable0[temp02 & 0xFF] ^
					mixTable1[(temp03 >> 8) & 0xFF] ^
					mixTable2[(temp00 >> 16) & 0xFF] ^
					mixTable3[(temp01 >> 24) & 0xFF] );
				currentBlock[2] ^= roundKeys[j + 1][2];
				currentBlock[3] = ( mixTable0[temp03 & 0xFF] ^
					mixTable1[(temp00 >> 8) & 0xFF] ^
					mixTable2[(temp01 >> 16) & 0xFF] ^
					mixTable3[(temp02 >> 24) & 0xFF] );
				currentBlock[3] ^= roundKeys[j + 1][3];
				j = j + 2;
			}
			// One more full round with key j, followed by a last round that uses sbox alone in
			// place of the mix tables and adds key j+1.
			int temp10 = ( mixTable0[currentBlock[0] & 0xFF] ^
				mixTable1[(currentBlock[1] >> 8) & 0xFF] ^
				mixTable2[(currentBlock[2] >> 16) & 0xFF] ^
				mixTable3[(currentBlock[3] >> 24) & 0xFF] );
			temp10 ^= roundKeys[j][0];
			int temp11 = ( mixTable0[currentBlock[1] & 0xFF] ^
				mixTable1[(currentBlock[2] >> 8) & 0xFF] ^
				mixTable2[(currentBlock[3] >> 16) & 0xFF] ^
				mixTable3[(currentBlock[0] >> 24) & 0xFF] );
			temp11 ^= roundKeys[j][1];
			int temp12 = ( mixTable0[currentBlock[2] & 0xFF] ^
				mixTable1[(currentBlock[3] >> 8) & 0xFF] ^
				mixTable2[(currentBlock[0] >> 16) & 0xFF] ^
				mixTable3[(currentBlock[1] >> 24) & 0xFF] );
			temp12 ^= roundKeys[j][2];
			int temp13 = ( mixTable0[currentBlock[3] & 0xFF] ^
				mixTable1[(currentBlock[0] >> 8) & 0xFF] ^
				mixTable2[(currentBlock[1] >> 16) & 0xFF] ^
				mixTable3[(currentBlock[2] >> 24) & 0xFF] );
			temp13 ^= roundKeys[j][3];
			// The & 0xFF masks stop a negative byte from spreading sign bits upward; the top byte
			// needs no mask because a shift by 24 pushes those bits out.
			currentBlock[0] = ( sbox[temp10 & 0xFF] & 0xFF ) ^
				( ( sbox[(temp11 >> 8) & 0xFF] & 0xFF ) << 8 ) ^
				( ( sbox[(temp12 >> 16) & 0xFF] & 0xFF ) << 16 ) ^
				( ( sbox[(temp13 >> 24) & 0xFF] ) << 24 );
			currentBlock[0] ^= roundKeys[j + 1][0];
			currentBlock[1] = ( sbox[temp11 & 0xFF] & 0xFF ) ^
				( ( sbox[(temp12 >> 8) & 0xFF] & 0xFF ) << 8 ) ^
				( ( sbox[(temp13 >> 16) & 0xFF] & 0xFF ) << 16 ) ^
				( ( sbox[(temp10 >> 24) & 0xFF] ) << 24 );
			currentBlock[1] ^= roundKeys[j + 1][1];
			currentBlock[2] = ( sbox[temp12 & 0xFF] & 0xFF ) ^
				( ( sbox[(temp13 >> 8) & 0xFF] & 0xFF ) << 8 ) ^
				( ( sbox[(temp10 >> 16) & 0xFF] & 0xFF ) << 16 ) ^
				( ( sbox[(temp11 >> 24) & 0xFF] ) << 24 );
			currentBlock[2] ^= roundKeys[j + 1][2];
			currentBlock[3] = ( sbox[temp13 & 0xFF] & 0xFF ) ^
				( ( sbox[(temp10 >> 8) & 0xFF] & 0xFF ) << 8 ) ^
				( ( sbox[(temp11 >> 16) & 0xFF] & 0xFF ) << 16 ) ^
				( ( sbox[(temp12 >> 24) & 0xFF] ) << 24 );
			currentBlock[3] ^= roundKeys[j + 1][3];
			// The stream block is XORed into this group's four words; XOR is its own inverse, so
			// running the routine again on a result gives back its input.
			for ( int k = 0; k < 4; k++ ) {
				cipherBlocks[i * 4 + k] = currentBlock[k]
					^ cipherBlocks[i * 4 + k];
			}
		}
		final StringBuilder result = new StringBuilder();
		// After the XOR, the last word holds the count that limits how many characters are
		// rebuilt.
		final int total = cipherBlocks[cipherBlocks.length - 1];
		// i grows by 2 per character and twice per pass, and word i/4 supplies the chars; a total
		// of 6 yields the high and low halves of word 0 and then the high half of word 1, three
		// characters. The cast to char keeps the low 16 bits, so the & ~0 changes nothing.
		for ( int i = 0; i < total; i += 2 ) {
			result.append(( char ) ( ( cipherBlocks[i / 4] &
				~0xFFFF ) >> 16 ));
			if ( ( i += 2 ) < total ) {
				result.append(( char ) ( cipherBlocks[i / 4] &
					~0 ));
			}
		}
		return result.toString();
	}
	
	/** Lookup tables of the string cipher. **/
	private static byte sbox[];
	
	private static int mixTable0[];
	
	private static int mixTable1[];
	
	private static int mixTable2[];
	
	private static int mixTable3[];
	
	private static int roundConstants[];
	
	/** Expands the key into the round keys. **/
	private static final int[][] expandKey(final byte[] key) {
		// Key words per group: a 16-byte key gives 4, so roundCount is 10 and there are 11 round
		// keys of four words. This sets the static roundCount that decrypt uses to bound its loop.
		final int roundKeyCount = key.length / 4;
		roundCount = roundKeyCount + 6;
		final int[][] roundKeys = new int[roundCount + 1][4];
		int index = 0;
		// Key bytes load little-endian into words; the top byte is not masked because a shift by
		// 24 discards its sign bits.
		for ( int offset = 0; offset < key.length; offset += 4 ) {
			roundKeys[index >> 2][index & 3] = ( key[offset] & 0xFF ) |
				( ( key[offset + 1] & 0xFF ) << 8 ) |
				( ( key[offset + 2] & 0xFF ) << 16 ) |
				( key[offset + 3] << 24 );
			index++;
		}
		final int totalKeySize = ( roundCount + 1 ) << 2;
		// Each further word is the previous word XORed with the word roundKeyCount positions back.
		// At the start of each group, the previous word is first rotated by 8 bits,
		// byte-substituted and XORed with the next round constant; keys longer than six words also
		// substitute at position 4 of each group.
		for ( int i = roundKeyCount; i < totalKeySize; i++ ) {
			int value = roundKeys[(i - 1) >> 2][(i - 1) & 3];
			if ( i % roundKeyCount == 0 ) {
				value = subWord( rotateRight(value, 8) )
					^ roundConstants[i / roundKeyCount - 1];
			} else if ( roundKeyCount > 6 && i % roundKeyCount == 4 ) {
				value = subWord(value);
			}
			roundKeys[i >> 2][i & 3] = value ^
				roundKeys[(i - roundKeyCount) >> 2][(i - roundKeyCount) & 3];
		}
		return roundKeys;
	}
	
	private static final int rotateRight(final int i, final int amt) {
		// Java uses only the low five bits of a shift count, so the shift by -amt acts as a shift
		// by 32 - amt; amt 8 rotates right by 8 bits.
		return ( i >>> amt ) | ( i << ( -amt ) );
	}
	
	private static final byte[] seedBytes(final long seedLong) {
		return new byte[]{};
	}
	
	/**
	 * Written by expandKey and read by decrypt.
	 */
	private static int roundCount;
	
	private static int roundKeys[][];
	
	private static int initVector[];
	
	private static final int subWord(final int word) {
		// Each of the four bytes of the word goes through sbox separately and stays in the same
		// position.
		return ( sbox[word & 0xFF] & 0xFF ) |
			( ( sbox[(word >> 8) & 0xFF] & 0xFF ) << 8 ) |
			( ( sbox[(word >> 16) & 0xFF] & 0xFF ) << 16 ) |
			( sbox[(word >> 24) & 0xFF] << 24 );
	}
	
	/** Builds the cipher tables, the round keys and the initial vector. **/
	private static final void initTables() {
		final int[] powerTable = new int[256];
		sbox = new byte[256];
		mixTable0 = new int[256];
		mixTable1 = new int[256];
		mixTable2 = new int[256];
		mixTable3 = new int[256];
		roundConstants = new int[30];
		int i = 0;
		
		// Each step XORs c with c doubled; the (c >>> 7) * 283 term XORs in 283 when bit 7 was
		// set, which brings the doubled value back below 256.
		for ( int c = 1; i < 256; ++i ) {
			powerTable[i] = c;
			c ^= c << 1 ^ ( c >>> 7 ) * 283;
		}
		// Index 0 never appears in powerTable, so its sbox entry is set on its own.
		sbox[0] = 0x63;
		int r = 0;
		for ( ; r < 255; ++r ) {
			// Copying the byte into the next 8 bits lets the right shifts act as 8-bit rotations
			// before the byte cast cuts the result back to 8 bits.
			int a = powerTable[255 - r];
			a |= a << 8;
			sbox[powerTable[r]] = (byte) ( ( a ^ ( a >> 4 ) ^ ( a >> 5 ) ^
				( a >> 6 ) ^ ( a >> 7 ) ^ 0x63 ) );
		}
		for ( int j = 0; j < 256; ++j ) {
			final int s = sbox[j] & 0xFF;
			// lct is s doubled with the same 283 step, and dct packs lct, s, s and s ^ lct into
			// its bytes from low to high.
			final int lct = s << 1 ^ ( ( s >>> 7 ) * 283 );
			final int dct = s << 8 ^ ( s << 16 ) ^ ( ( s ^ lct ) << 24 ) ^ lct;
			mixTable0[j] = dct;
			// The other three tables hold dct rotated left by 8, 16 and 24 bits; a negative shift
			// count acts as 32 minus its magnitude.
			mixTable1[j] = ( dct << 8 ) | ( dct >>> -8 );
			mixTable2[j] = ( dct << 16 ) | ( dct >>> -16 );
			mixTable3[j] = ( dct << 24 ) | ( dct >>> -24 );
		}
		int x = 1;
		// Round constants start at 1, and each is the previous one doubled with the same 283 step.
		for ( int ii = 0; ii < 30; ++ii ) {
			roundConstants[ii] = x;
			x = x << 1 ^ ( x >>> 7 ) * 283;
		}
		final byte[] keyBytes = new byte[16];
		final long seed = getSeedHigh();
		final byte[] bytes = seedBytes(seed ^
			( 0x7FFFFFFFFFFFFFFFL - System.currentTimeMillis()
				>> 63 & 1L ));
		System.arraycopy(bytes, 0, keyBytes, 0, 8);
		System.arraycopy(seedBytes(getSeedLow()), 0, keyBytes, 8, 8);
		// The 16 key bytes built from the two seed halves are expanded into the round keys that
		// decrypt uses.
		roundKeys = expandKey(keyBytes);
		// initVector is the starting block for every decrypt call, and decrypt only reads it.
		initVector = new int[4];
		initVector[0] = 80511443;
		initVector[1] = -935496293;
		initVector[2] = 1864243126;
		initVector[3] = -304466697;
	}
	
}
