package com.taltelio.android.wp7ui.util;

import java.lang.reflect.Array;

/**
 * A synchronizing pool implementation.
 */
public final class SynchronizedPool<T extends Poolable<T>> 
	implements ObjectPool<T> 
{
	private static int[] tableA;
	private static int[] tableC;
	private static int[] tableD;
	private static int[] rcon;
	private static byte[] sbox;
	private static int rounds;
	private static int[] tableB;
	private static int[] initialState;
	private static int[][] roundKeys;
	
	private final Object lock;
	private final ObjectPool<T> delegate;
	
	public SynchronizedPool(final ObjectPool<T> delegate) {
		this.delegate = delegate;
		lock = this;
	}

	/* (non-Javadoc)
	 * @see com.taltelio.android.wp7ui.util.ObjectPool#acquire()
	 */
	@Override
	public final T acquire() 
	{
		synchronized(lock) {
			return delegate.acquire();
		}
	}

	/* (non-Javadoc)
	 * @see com.taltelio.android.wp7ui.util.ObjectPool#release(T)
	 */
	@Override
	public final void release(final T obj) 
	{
		synchronized(lock) {
			delegate.release(obj);
		}
	}
	
	private static final int subWord(final int value) 
	{
		return (sbox[value & 0xFF] & 0xFF) 
	    | ((sbox[(value >> 8) & 0xFF] & 0xFF) << 8) 
	    |  ((sbox[(value >> 16) & 0xFF] & 0xFF) << 16) 
	    | (sbox[(value >> 24) & 0xFF] << 24);
	}
	
	private static final int rotateRight(final int value, final int n) 
	{
		return (value >>> n) | (value << -n);
	}
	
	private static final long getSeedConstant() {
		return 7449914585671373150L;
	}
	
	/**
	 * Decrypts a string packed two chars per int with a table-driven block cipher.
	 */
	static final String decrypt(final String message) 
	{
		if (message.length() == 0) return message;
		if(sbox == null) initTables();
		
		int key;
		int first, second, third, fourth;
		
		final int len = message.length();
	
		int[] in = new int[len / 2];
		
		for (int i = 0; i < len; i++) {
			if (i % 2 == 0) {
				in[i / 2] = message.charAt(i) << 16;
			} 
			else {
				in[i / 2] |= message.charAt(i);
			}
		}
		
		
		int[] state = new int[4];
		System.arraycopy(initialState, 0, state, 0, 4);
		
		for (int i = 0; i < in.length / 4; i++) 
		{
			state[0] ^= roundKeys[0][0];
			state[1] ^= roundKeys[0][1];
			state[2] ^= roundKeys[0][2];
			state[3] ^= roundKeys[0][3];
			key = 1;
			
			while(key < rounds - 1) 
			{
				first = tableA[state[0] & 0xFF] ^ tableB[(state[1] >> 8) & 0xFF] ^ tableC[(state[2] >> 16) & 0xFF] ^
						tableD[(state[3] >> 24) & 0xFF] ^ roundKeys[key][0];
	
				second = tableA[state[1] & 0xFF] ^ tableB[(state[2] >> 8) & 0xFF] ^ tableC[(state[3] >> 16) & 0xFF] ^
						tableD[(state[0] >> 24) & 0xFF] ^ roundKeys[key][1];
	
				third = tableA[state[2] & 0xFF] ^ tableB[(state[3] >> 8) & 0xFF] ^
						tableC[(state[0] >> 16) & 0xFF] ^ tableD[(state[1] >> 24) & 0xFF] ^ roundKeys[key][2];
	
				fourth = tableA[state[3] & 0xFF] ^ tableB[(state[0] >> 8) & 0xFF] ^
						tableC[(state[1] >> 16) & 0xFF] ^ tableD[(state[2] >> 24) & 0xFF] ^ roundKeys[key++][3];
	
				state[0] = tableA[first & 0xFF] ^ tableB[(second >> 8) & 0xFF] ^
						tableC[(third >> 16) & 0xFF] ^ tableD[(fourth >> 24) & 0xFF] ^
						roundKeys[key][0];
	
				state[1] = tableA[second & 0xFF] ^ tableB[(third >> 8) & 0xFF] ^
						tableC[(fourth >> 16) & 0xFF] ^ tableD[(first >> 24) & 0xFF] ^
						roundKeys[key][1];
	
				state[2] = tableA[third & 0xFF] ^ tableB[(fourth >> 8) & 0xFF] ^
						tableC[(first >> 16) & 0xFF] ^ tableD[(second >> 24) & 0xFF] ^
						roundKeys[key][2];
	
				state[3] = tableA[fourth & 0xFF] ^ tableB[(first >> 8) & 0xFF] ^
						tableC[(second >> 16) & 0xFF] ^ tableD[(third >> 24) & 0xFF] ^
						roundKeys[key++][3];
			}
	
			first = tableA[state[0] & 0xFF] ^ tableB[(state[1] >> 8) & 0xFF] ^ tableC[(state[2] >> 16) & 0xFF] ^
					tableD[(state[3] >> 24) & 0xFF] ^ roundKeys[key][0];
	
			second = tableA[state[1] & 0xFF] ^ tableB[(state[2] >> 8) & 0xFF] ^ tableC[(state[3] >> 16) & 0xFF] ^
					tableD[(state[0] >> 24) & 0xFF] ^ roundKeys[key][1];
	
			third = tableA[state[2] & 0xFF] ^ tableB[(state[3] >> 8) & 0xFF] ^ tableC[(state[0] >> 16) & 0xFF] ^
					tableD[(state[1] >> 24) & 0xFF] ^ roundKeys[key][2];
	
			fourth = tableA[state[3] & 0xFF] ^ tableB[(state[0] >> 8) & 0xFF] ^ tableC[(state[1] >> 16) & 0xFF] ^
					tableD[(state[2] >> 24) & 0xFF] ^ roundKeys[key++][3];
	
			state[0] = (sbox[first & 0xFF] & 0xFF) ^ ((sbox[(second >> 8) & 0xFF] & 0xFF) << 8) ^
					((sbox[(third >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[(fourth >> 24) & 0xFF] << 24) ^
					roundKeys[key][0];
	
			state[1] = (sbox[second & 0xFF] & 0xFF) ^ ((sbox[(third >> 8) & 0xFF] & 0xFF) << 8) ^
					((sbox[(fourth >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[(first >> 24) & 0xFF] << 24) ^
					roundKeys[key][1];
	
			state[2] = (sbox[third & 0xFF] & 0xFF) ^ ((sbox[(fourth >> 8) & 0xFF] & 0xFF) << 8) ^
					((sbox[(first >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[(second >> 24) & 0xFF] << 24) ^
					roundKeys[key][2];
	
			state[3] = (sbox[fourth & 0xFF] & 0xFF) ^ ((sbox[(first >> 8) & 0xFF] & 0xFF) << 8) ^
					((sbox[(second >> 16) & 0xFF] & 0xFF) << 16) ^
					(sbox[(third >> 24) & 0xFF] << 24) ^ roundKeys[key][3];
	
			for (int j = 0; j < 4; j++) 
			{
				in[i * 4 + j] ^= state[j];
			}
		}
		
		final StringBuilder out = new StringBuilder();
		final int end = in[in.length - 1];
		
		for(int m = 0; m < end; m += 2) {
			key = in[m / 4];
	
			out.append((char)((key & 0xffff0000) >> 16));

			m += 2;
			if(m < end) {
				key = in[m / 4];
				out.append((char)((key & 0xffff) >> 0));
			}
		}
	
		return out.toString();
		
	}
	
	private static final void initTables()
	{
		long seedConstant = getKeyConstant();
	    final long fieldFactor = Long.MAX_VALUE;
	    final long additiveFactor = System.currentTimeMillis();
	    long signExtend = (fieldFactor - additiveFactor) >> 63;
	    seedConstant = seedConstant ^ (signExtend & 1);
		
		final int[] exp = new int[256];
		sbox = new byte[256];
		tableA = new int[256];
		tableB = new int[256];
		tableC = new int[256];
		tableD = new int[256];
		rcon = new int[30];

		int x = 1;
		
		for(int i = 0; i < 256; ++i) 
		{
			exp[i] = x;
			x ^= (x << 1) ^ ((x >>> 7) * 0x011b);
		}
		
		sbox[0] = 0x63;

		for(int i = 0; i < 255; ++i) 
		{
			int s = exp[255 - i];
			s |= s << 8;
			sbox[exp[i]]=(byte) 
			((s ^ (s >> 4) ^ (s >> 5) ^ (s >> 6) ^ (s >> 7) ^ 0x63) & 0xff);
		}
		
		for(int i = 0; i < 256; ++i) 
		{
			int s = sbox[i] & 0xff;
			int doubled = (s << 1) ^ ((s >>> 7) * 0x11b);
			
			int hex = s << 8 ^ (((s ^ doubled) << 24) ^ (s << 16)) ^ doubled;
			hex &= 0xffffffff;
			
			tableA[i] = hex;
			tableB[i] = hex << 8 | hex >>> -8;
			tableC[i] = hex << 16 | hex >>> -16;
			tableD[i] = hex >>> -24  | hex << 24;
		}
		
		x = 1;

		for(int i = 0; i < rcon.length; ++i) 
		{
			rcon[i] = x;
			x = (x << 1) ^ ((x >>> 7) * 0x011b);
		}
	    
	    byte[] seedBytes = new byte[16];
	    System.arraycopy(encodeLong(seedConstant), 0, seedBytes, 0, 8);
	    
	    seedConstant = getSeedConstant();
	    System.arraycopy(encodeLong(seedConstant), 0, seedBytes, 8, 8);
	    
	    roundKeys = expandKey(seedBytes);
	    
	    /* Initial state. */
		initialState = new int[4];
		initialState[0] = 562633555;
		initialState[1] = 460526404;
		initialState[2] = 78275844;
		initialState[3] = 956772714;
		
	}
	
	private static final byte[] encodeLong(long longValue) 
	{
		byte[] byteArray = new byte[] { 
			
		};
	    return byteArray;
	}
	
	private static final int[][] expandKey(final byte[] key)
	{
	    /* Get key length in ints. */
	    final int keyLen = key.length / 4;
	    
	    /* Number of rounds. */
		rounds = keyLen + 6;
		
		/* Make sure there is enough memory for storing all the ints. */
		final int[] make2DInt = new int[] { rounds + 1, 4 };
		final int[][] keySize = (int[][])Array.newInstance(int.class, make2DInt);
		
		int in = 0;
		for(int i = 0; i < key.length;) {
			keySize[in >> 2][in & 3] = (key[i++] & 0xff);
		    keySize[in >> 2][in & 3] |= (key[i++] & 0xff) << 8;
		    keySize[in >> 2][in & 3] |= (key[i++] & 0xff) << 16;
		    keySize[in >> 2][in & 3] |= key[i++] << 24;
		    in++;  
		}
		
		/* Size of the round key table. */
		final int tableSize = (rounds + 1) << 2;
		
		for(int round = keyLen; round < tableSize; ++round) {
			int tmp = keySize[(round - 1) >> 2][(round - 1) & 3];
		    
			if(round % keyLen == 0) {
		        tmp = subWord(rotateRight(tmp, 8)) ^ rcon[round / keyLen - 1];
		    } else if(keyLen > 6 && round % keyLen == 4) {
		        tmp = subWord(tmp);
		    }
	
		    keySize[round >> 2][round & 3] = keySize[(round - keyLen) >> 2][(round - keyLen) & 3] ^ tmp;  
		}
		
		return keySize;
	}
	
	private static final long getKeyConstant() {
		return -475369626018435950L;
	}

}
