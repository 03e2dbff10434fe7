/*
 * Picks, once when the class loads, which of Service's foreground methods can be called through
 * reflection, and the two public wrappers either call the newer method directly or fall back on
 * the older boolean setter while posting or cancelling a notification themselves. The method names
 * used for those lookups come from decryptString, which runs a table-driven AES-style block cipher
 * in output-feedback form over strings packed two chars per int. The cipher's tables, key schedule
 * and round count live in shared static fields that the first non-empty decryptString call builds
 * through initTables. Later calls reuse those tables.
 */
package com.taltelio.android.wp7bar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;

import com.taltelio.android.wp7barfree.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls the startForeground and stopForeground methods of a {@link Service} through
 * reflection where they exist, and falls back on setForeground where they don't.
 * Also decodes the obfuscated strings used by this package.
 */
public final class ServiceForegroundCompat {
	
	// Constants.
    public static final String TAG = ServiceForegroundCompat.class.getSimpleName();
    
    // Reflection initialization.
    private static final Class[] startForegroundParamTypes = {
        int.class,
        Notification.class
    };
    /**
     * Shared by the stop and set lookups, since each looks for a method taking one boolean.
     */
    private static final Class[] booleanParamTypes = { boolean.class };
    private static final Class<Service> serviceClass = Service.class;
    /**
     * 256-entry substitution table; decryptString treats a null value here as "tables not built
     * yet".
     */
    private static byte[] sBox;
    /**
     * Each entry packs, per input byte, the substituted byte already multiplied by the column-mix
     * coefficients; tables 1 to 3 hold the same word rotated left by 8, 16 and 24 bits, so a round
     * is four lookups and XORs per column.
     */
    private static int[] cipherTable0;
    private static int[] cipherTable1;
    private static int[] cipherTable2;
    private static int[] cipherTable3;
    /**
     * Thirty successive doublings of 1, where any carry out of bit 7 is XORed with 283: 1, 2, 4,
     * ..., 128, then 256 ^ 283 = 27, then 54.
     */
    private static int[] roundConstants;
    /**
     * (roundCount + 1) rows of four words, filled by expandKey.
     */
    private static int[][] roundKeys;
    /**
     * Fixed starting state; decryptString copies it, so its own rounds never change it.
     */
    private static int[] initVector;
    /**
     * Key length in words plus 6; the 16-byte key built in initTables gives 4 + 6 = 10.
     */
    private static int roundCount;
	/**
	 * Each Method field stays null when its lookup found no such public method.
	 */
	private static Method startForegroundMethod;
	private static Method stopForegroundMethod;
	private static Method setForegroundMethod;
    
    // Look up the methods that the running SDK supports.
    static {
        // Each lookup has its own try so that one missing method nulls only its own field and the
        // other lookups still run.
        try {
            startForegroundMethod = serviceClass.getMethod(decryptString(""),
            		startForegroundParamTypes);
		} catch (NoSuchMethodException e) {
			startForegroundMethod = null;
		}
        try {
            stopForegroundMethod = serviceClass.getMethod(decryptString(""),
            		booleanParamTypes);
        } catch (NoSuchMethodException e) {
        	stopForegroundMethod = null;
        }
        try {
            setForegroundMethod = serviceClass.getMethod(decryptString(""),
            		booleanParamTypes);
        } catch (NoSuchMethodException e) {
        	setForegroundMethod = null;
        }
    }
    
    
    // -------------------------------------------------
    // --------------  Public methods  -----------------
    // -------------------------------------------------
    
    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    public static final void startForegroundCompat(final Service service, 
    		final NotificationManager notificationManager, final Notification notification) {
        // The choice is made on every call from the field set at class load.
        if (startForegroundMethod != null) {
		    // If we have the new startForeground API, then use it.
            try {
                // The string resource id doubles as the notification id, matching the id the
                // fallback path posts and stopForegroundCompat cancels; failures inside invoke are
                // swallowed, leaving the service unchanged with no error.
                startForegroundMethod.invoke(service, R.string.service_started,
						notification);
			} catch (InvocationTargetException e) {
				// Should not happen.
			} catch (IllegalAccessException e) {
                // Should not happen.
			}
            // Returning here keeps the fallback notification from also being posted.
            return;
        }

        // Fall back on the old API.
        setForegroundCompat(service, true);
        // Posted under the same id that stopForegroundCompat cancels, so the two wrappers must
        // stay paired.
        notificationManager.notify(R.string.service_started, notification);
    }
    
    /**
     * This is a wrapper around the new stopForeground method, using the older APIs if it is not available.
     */
    public static final void stopForegroundCompat(final Service service, final NotificationManager notificationManager) {
        if (stopForegroundMethod != null) {
            // If we have the new stopForeground API, then use it.
            try {
                // Passes true as the single boolean argument; this branch does not cancel the
                // notification itself.
                stopForegroundMethod.invoke(service, Boolean.TRUE);
			} catch (InvocationTargetException e) {
				// Should not happen.
			} catch (IllegalAccessException e) {
                // Should not happen.
			}
            return;
        }

        // Fall back on the old API.  Note to cancel BEFORE changing the
        // foreground state.
        notificationManager.cancel(R.string.service_started);
        setForegroundCompat(service, false);
    }
    
    
    // -------------------------------------------------
    // -------------  Private methods  -----------------
    // -------------------------------------------------
    
    /**
     * Invokes the old setForeground method through reflection.
     */
    private static void setForegroundCompat(final Service service, final boolean foreground) {
        // Called only from the fallback paths of the two public wrappers; the boolean is autoboxed
        // for invoke.
        try {
			setForegroundMethod.invoke(service, foreground);
		} catch (IllegalAccessException e) {
            // Should not happen.
		} catch (InvocationTargetException e) {
            // Should not happen.
		}
    }
    
    // AES encryption functions.
    private static final long constantSeedA() {
    	return 7700238076379037070L;
    }
    
    private static final long constantSeedB() {
    	return 3873588258132114024L;
    }
    
    /**
     * Ignores n and returns a new zero-length array.
     */
    private static final byte[] emptyBytes(final long n) {
    	return new byte[]{};
    }
    
    /**
     * Needs sBox and roundConstants already built, and sets roundCount as a side effect. Key word
     * n3 lands in row n3 >> 2, column n3 & 3; a 16-byte key gives n2 = 4.
     */
    private static final int[][] expandKey(final byte[] array) {
        final int n2 = array.length / 4;
        ServiceForegroundCompat.roundCount = n2 + 6;
        final int[][] array2 = new int[ServiceForegroundCompat.roundCount + 1][4];
        int n3 = 0;
        for (int i = 0; i < array.length; i += 4, ++n3) {
            // Little-endian packing, first byte lowest; the top byte needs no mask because
            // shifting left by 24 drops its sign-extension bits.
            array2[n3 >> 2][n3 & 0x3] = ((array[i] & 0xFF) | (array[i + 1] & 0xFF) << 8 | (array[i + 2] & 0xFF) << 16 | array[i + 3] << 24);
        }
        // The bound parses as (roundCount + 1) << 2, since + binds tighter than <<; for 10 rounds
        // that is 44 words.
        for (int j = n2; j < ServiceForegroundCompat.roundCount + 1 << 2; ++j) {
            int n4 = array2[j - 1 >> 2][j - 1 & 0x3];
            // At each multiple of n2 the previous word is rotated, substituted and XORed with a
            // round constant: j = 4 uses roundConstants[0] = 1, j = 8 uses roundConstants[1] = 2.
            if (j % n2 == 0) {
                n4 = (substituteBytes(rotateRight(n4, 8)) ^ ServiceForegroundCompat.roundConstants[j / n2 - 1]);
            }
            else if (n2 > 6 && j % n2 == 4) {
                n4 = substituteBytes(n4);
            }
            // Every new word also takes in the word n2 positions back.
            array2[j >> 2][j & 0x3] = (n4 ^ array2[j - n2 >> 2][j - n2 & 0x3]);
        }
        return array2;
    }
    
    /**
     * Build order matters: powers, sBox, cipher tables, round constants, then the key schedule,
     * which reads sBox and roundConstants.
     */
    private static final void initTables() {
        final int[] array = new int[256];
        ServiceForegroundCompat.sBox = new byte[256];
        ServiceForegroundCompat.cipherTable0 = new int[256];
        ServiceForegroundCompat.cipherTable1 = new int[256];
        ServiceForegroundCompat.cipherTable2 = new int[256];
        ServiceForegroundCompat.cipherTable3 = new int[256];
        ServiceForegroundCompat.roundConstants = new int[30];
        int n = 1;
        for (int i = 0; i < 256; ++i) {
            array[i] = n;
            // Multiplies n by 3 in the field, n ^ 2n with reduction, so array holds successive
            // powers of 3: 1, 3, 5, 15, 17, ...
            n ^= (n << 1 ^ (n >>> 7) * 283);
        }
        // Zero never appears among the powers, so the loop below never writes index 0; it gets the
        // same 0x63 constant directly.
        ServiceForegroundCompat.sBox[0] = 99;
        int n2 = 255;
        for (int j = 0; j < 255; ++j) {
            // Since the powers repeat after 255 steps, array[255 - j] is the field inverse of
            // array[j]; n2 counts down from 255 in step with j.
            int n3 = array[n2--];
            // Copying the byte into bits 8 to 15 lets the right shifts by 4 to 7 act as 8-bit
            // rotations; the final & 0xFF keeps the low byte.
            n3 |= n3 << 8;
            ServiceForegroundCompat.sBox[array[j]] = (byte)((n3 ^ (n3 >> 4 ^ n3 >> 5 ^ n3 >> 6 ^ n3 >> 7) ^ 0x63) & 0xFF);
        }
        for (int k = 0; k < 256; ++k) {
            final int n4 = ServiceForegroundCompat.sBox[k] & 0xFF;
            // n5 is 2·s in the field, and n4 ^ n5 is 3·s; n6 holds, from low byte to high, 2s, s,
            // s, 3s.
            final int n5 = n4 << 1 ^ (n4 >>> 7) * 283;
            int n6 = (n4 ^ n5) << 24;
            n6 |= n4 << 16;
            n6 |= n5;
            n6 |= n4 << 8;
            ServiceForegroundCompat.cipherTable0[k] = n6;
            // n6 >>> -8 equals n6 >>> 24, because Java uses only the low five bits of a shift
            // count.
            ServiceForegroundCompat.cipherTable1[k] = n6 << 8 | n6 >>> -8;
            ServiceForegroundCompat.cipherTable2[k] = n6 << 16 | n6 >>> -16;
            ServiceForegroundCompat.cipherTable3[k] = n6 << 24 | n6 >>> -24;
        }
        int n7 = 1;
        for (int l = 0; l < 30; ++l) {
            ServiceForegroundCompat.roundConstants[l] = n7;
            n7 = (n7 >>> 7) * 283 ^ n7 << 1;
        }
        final byte[] array2 = new byte[16];
        System.arraycopy(emptyBytes(constantSeedB() ^ (Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 0x1L), 0, array2, 0, 8);
        System.arraycopy(emptyBytes(constantSeedA()), 0, array2, 8, 8);
        // Runs last because expandKey reads sBox and roundConstants and sets roundCount.
        ServiceForegroundCompat.roundKeys = expandKey(array2);
        ServiceForegroundCompat.initVector = new int[] { 1016027026, 782097794, -1620142899, 1516290060 };
    }
    
    private static final int rotateRight(final int n, final int n2) {
        // n << -n2 is n << (32 - n2) after the five-bit masking of shift counts; with n2 = 8 the
        // low byte moves to the top.
        return n >>> n2 | n << -n2;
    }
    
    private static final int substituteBytes(final int n) {
        // Substitutes each of the four bytes on its own; the top byte needs no mask because << 24
        // discards sign-extension bits.
        return (ServiceForegroundCompat.sBox[n & 0xFF] & 0xFF) | (ServiceForegroundCompat.sBox[n >> 8 & 0xFF] & 0xFF) << 8 | (ServiceForegroundCompat.sBox[n >> 16 & 0xFF] & 0xFF) << 16 | ServiceForegroundCompat.sBox[n >> 24 & 0xFF] << 24;
    }
    
    /**
     * Package-private entry point that only delegates.
     */
    static final String decode(String str) {
        return decryptString(str);
    }

    static final String decryptString(String str) {
    	// Returns before the tables are touched, so empty input never triggers initTables.
    	if (str.length() == 0) return str;
    	// I. First, initialize the lookup tables if not initialized.
    	if (sBox==null)
    		initTables();
    	
        // II. "Import" the encrypted text as ints, two chars per int.
        int n = str.length();
        int[] array = new int[n/2];
        for (int i = 0; i < n; i++) {
        	if (i%2==0) {
        		// First char of a pair fills the high 16 bits, the second the low 16: "AB" becomes
        		// ('A' << 16) | 'B'.
        		array[i/2]=str.charAt(i)<<16;
        	} else {
        		array[i/2]|=str.charAt(i);
        	}
        }
        
        // III. For each 128-bit block, encrypt the running state with AES and
        // XOR the result into the block.
        int[] array2 = new int[4];
        // Copies the state so the rounds below, which write in place, leave initVector as it was.
        System.arraycopy(initVector, 0, array2, 0, 4);
        // Only whole 4-int (8-char) blocks are processed; any trailing ints keep their input
        // value.
        for (int j = 0; j < array.length/4; j++) {
        	
        	// input aliases array2, so each block's keystream is the encryption of the previous
        	// block's keystream.
        	int[] input = array2;
        	
        	// Initial AddRoundKey step.
        	input[0] ^= roundKeys[0][0];
        	input[1] ^= roundKeys[0][1];
        	input[2] ^= roundKeys[0][2];
        	input[3] ^= roundKeys[0][3];
        	
        	// Two table-based rounds per pass: from 'input' into 'array3' and back.
        	int k = 1;
        	// Each pass runs two rounds and advances k by 2; with 10 rounds, passes start at k =
        	// 1, 3, 5, 7, the loop exits at k = 9, the next round uses key 9 and the final round
        	// key 10.
        	while (k < roundCount - 1) {
        		// All four slots are overwritten at once; the copy only supplies a fresh array.
        		final int[] array3 = {
        				input[0],
        				input[1],
        				input[2],
        				input[3]
        		};
        		// Column 0 takes byte 0 of word 0, byte 1 of word 1, byte 2 of word 2 and byte 3
        		// of word 3, so the row shift is folded into the indexing; & 0xFF hides the signed
        		// shift.
        		array3[0] = (ServiceForegroundCompat.cipherTable0[input[0] & 0xFF] ^ ServiceForegroundCompat.cipherTable1[input[1] >> 8 & 0xFF] ^ ServiceForegroundCompat.cipherTable2[input[2] >> 16 & 0xFF] ^ ServiceForegroundCompat.cipherTable3[input[3] >> 24 & 0xFF] ^ ServiceForegroundCompat.roundKeys[k][0]);
        		array3[1] = (ServiceForegroundCompat.cipherTable0[input[1] & 0xFF] ^ ServiceForegroundCompat.cipherTable1[input[2] >> 8 & 0xFF] ^ ServiceForegroundCompat.cipherTable2[input[3] >> 16 & 0xFF] ^ ServiceForegroundCompat.cipherTable3[input[0] >> 24 & 0xFF] ^ ServiceForegroundCompat.roundKeys[k][1]);
        		array3[2] = (ServiceForegroundCompat.cipherTable0[input[2] & 0xFF] ^ ServiceForegroundCompat.cipherTable1[input[3] >> 8 & 0xFF] ^ ServiceForegroundCompat.cipherTable2[input[0] >> 16 & 0xFF] ^ ServiceForegroundCompat.cipherTable3[input[1] >> 24 & 0xFF] ^ ServiceForegroundCompat.roundKeys[k][2]);
        		// The post-increment on the last column moves the next round to the next key row.
        		array3[3] = ((ServiceForegroundCompat.cipherTable0[input[3] & 0xFF] ^ ServiceForegroundCompat.cipherTable1[input[0] >> 8 & 0xFF] ^ ServiceForegroundCompat.cipherTable2[input[1] >> 16 & 0xFF] ^ ServiceForegroundCompat.cipherTable3[input[2] >> 24 & 0xFF]) ^ ServiceForegroundCompat.roundKeys[k++][3]);
        		
        		// Read from array3 and write to input.
        		input[0] = (ServiceForegroundCompat.cipherTable0[array3[0] & 0xFF] ^ ServiceForegroundCompat.cipherTable1[array3[1] >> 8 & 0xFF] ^ ServiceForegroundCompat.cipherTable2[array3[2] >> 16 & 0xFF] ^ ServiceForegroundCompat.cipherTable3[array3[3] >> 24 & 0xFF] ^ ServiceForegroundCompat.roundKeys[k][0]);
        		input[1] = (ServiceForegroundCompat.cipherTable0[array3[1] & 0xFF] ^ ServiceForegroundCompat.cipherTable1[array3[2] >> 8 & 0xFF] ^ ServiceForegroundCompat.cipherTable2[array3[3] >> 16 & 0xFF] ^ ServiceForegroundCompat.cipherTable3[array3[0] >> 24 & 0xFF] ^ ServiceForegroundCompat.roundKeys[k][1]);
        		input[2] = (ServiceForegroundCompat.cipherTable0[array3[2] & 0xFF] ^ ServiceForegroundCompat.cipherTable1[array3[3] >> 8 & 0xFF] ^ ServiceForegroundCompat.cipherTable2[array3[0] >> 16 & 0xFF] ^ ServiceForegroundCompat.cipherTable3[array3[1] >> 24 & 0xFF] ^ ServiceForegroundCompat.roundKeys[k][2]);
        		input[3] = ((ServiceForegroundCompat.cipherTable0[array3[3] & 0xFF] ^ ServiceForegroundCompat.cipherTable1[array3[0] >> 8 & 0xFF] ^ ServiceForegroundCompat.cipherTable2[array3[1] >> 16 & 0xFF] ^ ServiceForegroundCompat.cipherTable3[array3[2] >> 24 & 0xFF]) ^ ServiceForegroundCompat.roundKeys[k++][3]);
        	}
        	
        	// Last table-based round.
        	final int[] lastRound = new int[4];
        	lastRound[0] = (ServiceForegroundCompat.cipherTable0[input[0] & 0xFF] ^ ServiceForegroundCompat.cipherTable1[input[1] >> 8 & 0xFF] ^ ServiceForegroundCompat.cipherTable2[input[2] >> 16 & 0xFF] ^ ServiceForegroundCompat.cipherTable3[input[3] >> 24 & 0xFF] ^ ServiceForegroundCompat.roundKeys[k][0]);
        	lastRound[1] = (ServiceForegroundCompat.cipherTable0[input[1] & 0xFF] ^ ServiceForegroundCompat.cipherTable1[input[2] >> 8 & 0xFF] ^ ServiceForegroundCompat.cipherTable2[input[3] >> 16 & 0xFF] ^ ServiceForegroundCompat.cipherTable3[input[0] >> 24 & 0xFF] ^ ServiceForegroundCompat.roundKeys[k][1]);
        	lastRound[2] = (ServiceForegroundCompat.cipherTable0[input[2] & 0xFF] ^ ServiceForegroundCompat.cipherTable1[input[3] >> 8 & 0xFF] ^ ServiceForegroundCompat.cipherTable2[input[0] >> 16 & 0xFF] ^ ServiceForegroundCompat.cipherTable3[input[1] >> 24 & 0xFF] ^ ServiceForegroundCompat.roundKeys[k][2]);
        	lastRound[3] = ((ServiceForegroundCompat.cipherTable0[input[3] & 0xFF] ^ ServiceForegroundCompat.cipherTable1[input[0] >> 8 & 0xFF] ^ ServiceForegroundCompat.cipherTable2[input[1] >> 16 & 0xFF] ^ ServiceForegroundCompat.cipherTable3[input[2] >> 24 & 0xFF]) ^ ServiceForegroundCompat.roundKeys[k++][3]);
        	
        	// Final round: SubBytes and ShiftRows through the S-box, then AddRoundKey.
        	array2[0] = (ServiceForegroundCompat.sBox[lastRound[0] & 0xFF] & 0xFF ^ (ServiceForegroundCompat.sBox[lastRound[1] >> 8 & 0xFF] & 0xFF) << 8 ^ (ServiceForegroundCompat.sBox[lastRound[2] >> 16 & 0xFF] & 0xFF) << 16 ^ ServiceForegroundCompat.sBox[lastRound[3] >> 24 & 0xFF] << 24 ^ ServiceForegroundCompat.roundKeys[k][0]);
        	array2[1] = (ServiceForegroundCompat.sBox[lastRound[1] & 0xFF] & 0xFF ^ (ServiceForegroundCompat.sBox[lastRound[2] >> 8 & 0xFF] & 0xFF) << 8 ^ (ServiceForegroundCompat.sBox[lastRound[3] >> 16 & 0xFF] & 0xFF) << 16 ^ ServiceForegroundCompat.sBox[lastRound[0] >> 24 & 0xFF] << 24 ^ ServiceForegroundCompat.roundKeys[k][1]);
        	array2[2] = (ServiceForegroundCompat.sBox[lastRound[2] & 0xFF] & 0xFF ^ (ServiceForegroundCompat.sBox[lastRound[3] >> 8 & 0xFF] & 0xFF) << 8 ^ (ServiceForegroundCompat.sBox[lastRound[0] >> 16 & 0xFF] & 0xFF) << 16 ^ ServiceForegroundCompat.sBox[lastRound[1] >> 24 & 0xFF] << 24 ^ ServiceForegroundCompat.roundKeys[k][2]);
        	// Writing array2 also rewrites input, so input now holds this block's keystream for
        	// the XOR below.
        	array2[3] = (ServiceForegroundCompat.sBox[lastRound[3] & 0xFF] & 0xFF ^ (ServiceForegroundCompat.sBox[lastRound[0] >> 8 & 0xFF] & 0xFF) << 8 ^ (ServiceForegroundCompat.sBox[lastRound[1] >> 16 & 0xFF] & 0xFF) << 16 ^ ServiceForegroundCompat.sBox[lastRound[2] >> 24 & 0xFF] << 24 ^ ServiceForegroundCompat.roundKeys[k][3]);
        	
        	// XOR the output of this block into the data block.
        	for (int o = 0; o < 4; o++) {
        		int index =  j*4+o;
        		// The XOR works in place, so array ends up holding the plain ints.
        		array[index] = input[o] ^ array[index];
        	}
        }
        
        // IV. The last int holds the length; convert the ints back to characters.
        StringBuilder string = new StringBuilder();
        // After the XOR the last int is a byte count, two bytes per char; zero or a negative value
        // yields an empty string.
        int paddedBytes =  array[array.length-1];

        for (int i = 0; i < paddedBytes; i += 2) {
            // High char, then low char of each int.
        	string.append((char)((array[i/4] & 0xFFFF0000) >> 16));
        	// i also advances here, so each pass uses 4 bytes, one int: a count of 6 gives
        	// high(array[0]), low(array[0]), high(array[1]).
        	i += 2;
        	if (i < paddedBytes) {
                string.append((char)(array[i/4] & 0x0000FFFF));
        	}
        }
        
        return string.toString();
    }
}
