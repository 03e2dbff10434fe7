/*
 * Builds a themed alert dialog entirely in code and announces its visibility to other apps through
 * broadcasts. The constructor prepares the window and a view tree: a root RelativeLayout holds a
 * vertical column with a title and a message holder, and a button row is built but kept aside.
 * Callers then set the title, message and buttons. The first show() decides where the row goes, so
 * enableFullscreen and the buttons must be set before that first call. The static half lazily
 * builds AES-style tables and round keys, then XORs packed characters with the cipher's block
 * output to turn a string into readable text.
 */
package com.taltelio.android.wp7ui.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.taltelio.android.wp7barfree.R;
import com.taltelio.android.wp7ui.widget.WPButtonView;
import com.taltelio.android.wp7ui.widget.WPTextView;
import theme.Theme;

public class WPAlertDialog extends Dialog {
	public static final String tag = WPAlertDialog.class.getSimpleName();
	
	/**
	 * One LayoutParams object that both add*Button methods hand to every button, so weight and
	 * margin changes made through any of their local names land on this same instance.
	 */
	private final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * White drawable set as the window background; the themed colour comes from root and buttonRow
	 * painting over it.
	 */
	private final ColorDrawable background = new ColorDrawable(Color.WHITE);
	
	private RelativeLayout root;
	private LinearLayout content;
	private LinearLayout buttonRow;
	private LinearLayout messageContainer;
	private WPTextView titleView;
	private WPButtonView primaryButton;
	private WPButtonView secondaryButton;
	
	/**
	 * Counts created buttons, at most two because each add method runs only once; it decides the
	 * 100/50 weight split and whether show() attaches the row.
	 */
	private int buttonCount = 0;
	/**
	 * Read only by show(), so enabling it after the first show has no effect on layout.
	 */
	private boolean fullscreen = false;
	private boolean initialized = false;
	/**
	 * Guards the one-time layout work in show() so later shows reuse the same attached views.
	 */
	private boolean shown = false;
	
	public WPAlertDialog(Context context) {
		super(context, -1);
		
		if(!initialized) {
			final Window window = getWindow();
			
			// The no-title feature must be requested before any content view is set, which only
			// happens later in show(); Android refuses feature requests after that point.
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(background);
		    // Gravity TOP pins the dialog to the screen's top edge instead of centring it.
		    window.setGravity(Gravity.TOP);
		    
		    initialized = true;
		}
		
		// Match-parent width and wrap-content height, shared by root and messageContainer.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		root = new RelativeLayout(getContext().getApplicationContext());
		root.setLayoutParams(params);
		root.setBackgroundColor(Theme.isDarkTheme() ? Theme.darkBackground : Theme.lightBackground);
		// Paddings and margins in this class are raw pixel values, not dp.
		root.setPadding(24, 20, 24, 20);
		
		content = new LinearLayout(getContext().getApplicationContext());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		titleParams.bottomMargin = 18;
		
		titleView = new WPTextView(getContext().getApplicationContext());
		titleView.setLayoutParams(titleParams);
		// Title uses 10pt text against the message's 8pt from setMessage, keeping the title
		// visibly larger on any density.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10f);
		titleView.setTextColor(Theme.isDarkTheme() ? Color.WHITE : Color.BLACK);
		content.addView(titleView);
		
		messageContainer = new LinearLayout(getContext().getApplicationContext());
		messageContainer.setLayoutParams(params);
		messageContainer.setPadding(0, 0, 0, 24);
		content.addView(messageContainer);
		
		// buttonRow is created below but left detached; show() adds it either to root or to
		// content depending on fullscreen.
		root.addView(content);
		
		buttonRow = new LinearLayout(getContext().getApplicationContext());
		buttonRow.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		buttonRow.setPadding(0, 12, 0, 0);
		buttonRow.setBackgroundColor(Theme.isDarkTheme() ? Theme.darkBackground : Theme.lightBackground);
		// With a weight sum of 100, one button at weight 100 fills the row and two buttons at
		// weight 50 split it evenly.
		buttonRow.setWeightSum(100f);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Focus changes are reported as well as start and stop, so receivers also hear when
		// another window covers the dialog.
		broadcastState(hasFocus);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		broadcastState(false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		broadcastState(true);
	}

	/**
	 * Sends a broadcast whose action and three extra keys come from decryptString, carrying the
	 * visible state, the current theme background colour and this app's package name.
	 */
	private final void broadcastState(boolean state) {
		final Intent intent = new Intent(decryptString(""));
		intent.putExtra(decryptString(""), state);
		intent.putExtra(decryptString(""), Theme.isDarkTheme() ? Theme.darkBackground : Theme.lightBackground);
		intent.putExtra(decryptString(""), getContext().getPackageName());
		getContext().sendBroadcast(intent);
	}
	
	private void addPrimaryButton() {
		// Only the first call creates the button; later setPrimaryButton calls reuse it and just
		// replace its text and listener.
		if(primaryButton == null) {
			buttonCount++;			
			primaryButton = new WPButtonView(getContext().getApplicationContext());
			LinearLayout.LayoutParams params = buttonParams;
			
			// A count of 2 means the secondary button already exists, so both buttons are laid out
			// at weight 50; a lone button takes weight 100 of the row's 100.
			if(buttonCount == 2) {
				LinearLayout.LayoutParams paramsOne = buttonParams;
				paramsOne.weight = 50f;
				paramsOne.leftMargin = 12;
				
				LinearLayout.LayoutParams paramsTwo = buttonParams;
				paramsTwo.weight = 50f;
				paramsTwo.rightMargin = 12;
				
				secondaryButton.setLayoutParams(paramsTwo);
				primaryButton.setLayoutParams(paramsOne);
			} else
				params.weight = 100f;
			
			primaryButton.setAccented(true);
			primaryButton.setDialog(this);
			primaryButton.setLayoutParams(params);
			
			// Buttons appear left to right in the order their setters were first called.
			buttonRow.addView(primaryButton);			
		}
	}
	
	private void addSecondaryButton() {
		// Mirrors addPrimaryButton; a count of 2 here means the primary button already exists and
		// is re-laid out beside this one.
		if(secondaryButton == null) {
			buttonCount++;
			secondaryButton = new WPButtonView(getContext().getApplicationContext());
			LinearLayout.LayoutParams params = buttonParams;
			
			if(buttonCount == 2) {
				LinearLayout.LayoutParams paramsOne = buttonParams;
				paramsOne.weight = 50f;
				paramsOne.rightMargin = 12;
				
				LinearLayout.LayoutParams paramsTwo = buttonParams;
				paramsTwo.weight = 50f;
				paramsTwo.leftMargin = 12;
				
				secondaryButton.setLayoutParams(paramsOne);
				primaryButton.setLayoutParams(paramsTwo);
			} else
				params.weight = 100f;
			
			secondaryButton.setAccented(true);
			secondaryButton.setDialog(this);
			secondaryButton.setLayoutParams(params);
			
			buttonRow.addView(secondaryButton);			
		}
	}	

    @Override
    public void show() {
    	// Skipping this block on later calls keeps buttonRow from being added a second time, which
    	// Android rejects for a view that already has a parent.
    	if(!shown) {
        	getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, 
        			fullscreen ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT);
        	
        	// With no buttons, the row is never attached and takes no space.
        	if(buttonCount > 0) {
        		if(fullscreen) {
                	// In fullscreen the row is pinned to root's bottom edge, and content gets a
                	// 65px bottom margin so its last lines are not hidden under the row.
                	RelativeLayout.LayoutParams rowParams = (RelativeLayout.LayoutParams)buttonRow.getLayoutParams();
        			rowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);        			
        			root.addView(buttonRow, rowParams);
        			
                	RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams)content.getLayoutParams();
                	contentParams.bottomMargin = 65;
                	content.setLayoutParams(contentParams);
        		}
        		else
        			content.addView(buttonRow);
        	}
        	
        	super.setContentView(root);
        	
        	shown = true;
    	}
        super.show();
    }
    
    @Override
    public void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	
    	super.onSaveInstanceState();
    }
    
    /**
     * Must be called before the first show(), since show() reads the flag only once.
     */
    public final void enableFullscreen() {
    	fullscreen = true;
    }

	/**
	 * Wraps the text in a themed WPTextView and hands it to setMessageView, so a new call replaces
	 * the old message.
	 */
	public final void setMessage(CharSequence message) {
		final WPTextView textView = new WPTextView(getContext().getApplicationContext());	
		textView.setText(message);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8f);
		textView.setTextColor(Theme.isDarkTheme() ? Color.WHITE : Color.BLACK);
		setMessageView(textView);
	}
	
	public final void setMessageView(View view) {
		// Clearing first keeps at most one view in the message holder.
		messageContainer.removeAllViews();
		messageContainer.addView(view);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// Sets both the in-layout title and the window's own title, although the window shows no
		// title bar.
		titleView.setText(title);
		super.setTitle(title);
	}
	
	@Override
	public void setTitle(int resourceId) {
		titleView.setText(resourceId);
		super.setTitle(resourceId);
	}
	
	public final WPAlertDialog setSecondaryButton(final DialogInterface.OnClickListener listener) {
    	// The label always comes from R.string.reset; only the listener is chosen by the caller.
    	final String text = getContext().getResources().getString(R.string.reset);
    	addSecondaryButton();
    	secondaryButton.setText(text);
    	secondaryButton.setDialogClickListener(listener, -2445);
    	return this;
	}

	/**
	 * Returns this so button setters can be chained.
	 */
	public final WPAlertDialog setPrimaryButton(final String text, final DialogInterface.OnClickListener listener) {
    	addPrimaryButton();
    	primaryButton.setText(text);
    	primaryButton.setDialogClickListener(listener, -1984);
    	return this;
	}
	
	/**
	 * Resolves the resource to text, then delegates to the String overload.
	 */
	public final WPAlertDialog setPrimaryButton(final int resourceId, final DialogInterface.OnClickListener listener) {
    	final String text = getContext().getResources().getString(resourceId);
		return setPrimaryButton(text, listener);
	}

	/*
	 * Decodes an obfuscated string: the characters are packed two per int,
	 * then XORed block by block with the cipher output of the initial state.
	 * The last int holds the number of characters to read back.
	 */
	static final String decryptString(String data) {
		// Empty input is returned before any table work, so initTables runs only on the first
		// non-empty call.
		if (data.length() == 0) return data;
		if(sBox == null)
			initTables();
		
		final int length = data.length();
		
		// Two chars go into each int, the even-indexed char high and the odd one low; for example
		// "AB" becomes 0x00410042. An even input length is expected.
		final int[] input = new int[length / 2];
		
		for(int i = 0; i < length; i++) {
			if(i % 2 == 0)
				input[i / 2] = ((int)data.charAt(i) << 16);
			else
				input[i / 2] = input[i / 2] | (int)data.charAt(i);
		}
		
		// Working on a copy keeps initialState unchanged; because x aliases encrypt, each block
		// encrypts the previous block's output, so the keystream goes IV, E(IV), E(E(IV)) and so
		// on.
		final int[] encrypt = new int[4];
		
		System.arraycopy(initialState, 0, encrypt, 0, 4);
		
		// Only whole four-int blocks are XORed; any trailing ints are read back unchanged.
		for(int block = 0; block < input.length / 4; block++) {
			int t0, t1, t2, tt;
			int[] x = encrypt;
			int r;

			// Initial whitening with round key 0 before the table rounds.
			x[0] ^= roundKeys[0][0];
			x[1] ^= roundKeys[0][1];
			x[2] ^= roundKeys[0][2];
			x[3] ^= roundKeys[0][3];

			// two full rounds per pass
			for (r = 1; r < rounds - 1; )
			{
				// Each lookup merges SubBytes, ShiftRows and MixColumns for one byte; with 10
				// rounds the loop runs r=1,3,5,7 and stops at r=9, giving eight rounds here.
				t0 =  tTable0[x[0]&0xFF ] 
				       ^  tTable1[(x[1]>> 8)&0xFF] 
				                 ^  tTable2[(x[2]>>16)&0xFF] 
				                            ^  tTable3[(x[3]>>24)&0xFF] 
				                                       ^  roundKeys[r][0];  
				t1 =  tTable0[x[1]&0xFF ] 
				       ^  tTable1[(x[2]>> 8)&0xFF] 
				                 ^  tTable2[(x[3]>>16)&0xFF] 
				                            ^  tTable3[(x[0]>>24)&0xFF] 
				                                       ^  roundKeys[r][1];
				t2 =  tTable0[x[2]&0xFF ] 
				       ^  tTable1[(x[3]>> 8)&0xFF] 
				                 ^  tTable2[(x[0]>>16)&0xFF] 
				                            ^  tTable3[(x[1]>>24)&0xFF] 
				                                       ^  roundKeys[r][2]; 
				tt =   tTable0[x[3]&0xFF ] 
				        ^  tTable1[(x[0]>> 8)&0xFF] 
				                    ^  tTable2[(x[1]>>16)&0xFF] 
				                               ^  tTable3[(x[2]>>24)&0xFF];    		
				tt ^= roundKeys[r][3];
				r++;

				x[0] =  tTable0[t0&0xFF] 
				        ^  tTable1[(t1>> 8)&0xFF] 
				                   ^  tTable2[(t2>>16)&0xFF] 
				                              ^  tTable3[(tt>>24)&0xFF] 
				                                         ^  roundKeys[r][0]; 
				x[1] = tTable0[t1&0xFF] 
				       ^  tTable1[(t2>> 8)&0xFF] 
				                   ^  tTable2[(tt>>16)&0xFF] 
				                              ^  tTable3[(t0>>24)&0xFF] 
				                                         ^  roundKeys[r][1]; 
				x[2] = tTable0[t2&0xFF] 
				     ^   tTable1[(tt>> 8)&0xFF] 
				                   ^  tTable2[(t0>>16)&0xFF] 
				                              ^  tTable3[(t1>>24)&0xFF] 
				                                         ^  roundKeys[r][2];
				x[3] = tTable0[tt&0xFF] 
				     ^  tTable1[(t0>> 8)&0xFF] 
				                 ^  tTable2[(t1>>16)&0xFF] 
				                            ^  tTable3[(t2>>24)&0xFF]
				                                       ^  roundKeys[r][3];
				r++;
			}

			// One more full round at r (9 for a 16-byte key) before the final round.
			t0 =  tTable0[x[0]&0xFF ] 
			       ^  tTable1[(x[1]>> 8)&0xFF] 
			                 ^  tTable2[(x[2]>>16)&0xFF] 
			                            ^  tTable3[(x[3]>>24)&0xFF] 
			                                       ^  roundKeys[r][0];  
			t1 =  tTable0[x[1]&0xFF ] 
			       ^  tTable1[(x[2]>> 8)&0xFF] 
			                 ^  tTable2[(x[3]>>16)&0xFF] 
			                            ^  tTable3[(x[0]>>24)&0xFF] 
			                                       ^  roundKeys[r][1];
			t2 =  tTable0[x[2]&0xFF ] 
			       ^  tTable1[(x[3]>> 8)&0xFF] 
			                 ^  tTable2[(x[0]>>16)&0xFF] 
			                            ^  tTable3[(x[1]>>24)&0xFF] 
			                                       ^  roundKeys[r][2]; 
			tt =   tTable0[x[3]&0xFF ] 
			        ^  tTable1[(x[0]>> 8)&0xFF] 
			                    ^  tTable2[(x[1]>>16)&0xFF] 
			                               ^  tTable3[(x[2]>>24)&0xFF];    		
			tt ^= roundKeys[r][3];

			// last round uses the plain S-box instead of the tables
			x[0] = (((int) sBox[t0&0xFF]) & 0xFF) 
			            ^ ((((int) sBox[(t1>> 8)&0xFF]) & 0xFF) << 8)
			            ^ ((((int) sBox[(t2>>16)&0xFF]) & 0xFF) << 16)
			            ^ ((((int) sBox[(tt>>24)&0xFF])) << 24) 
			            ^ roundKeys[r + 1][0];

			// The final round uses raw S-box bytes. Masking with 0xFF stops sign extension, and
			// the top byte needs no mask because the 24-bit shift drops those bits.
			x[1] = (((int) sBox[t1&0xFF]) & 0xFF) 
			            ^ ((((int) sBox[(t2>> 8)&0xFF]) & 0xFF) << 8)
			            ^ ((((int) sBox[(tt>>16)&0xFF]) & 0xFF) << 16)
			            ^ ((((int) sBox[(t0>>24)&0xFF])) << 24) 
			            ^ roundKeys[r + 1][1];

			x[2] = (((int) sBox[t2&0xFF]) & 0xFF) 
			            ^ ((((int) sBox[(tt>> 8)&0xFF]) & 0xFF) << 8) 
			            ^ ((((int) sBox[(t0>>16)&0xFF]) & 0xFF) << 16)
			            ^ ((((int) sBox[(t1>>24)&0xFF])) << 24)
			            ^ roundKeys[r + 1][2];

			x[3] = (((int) sBox[tt&0xFF]) & 0xFF) 
			            ^ ((((int) sBox[(t0>> 8)&0xFF]) & 0xFF) << 8)
			            ^ ((((int) sBox[(t1>>16)&0xFF]) & 0xFF) << 16)
			            ^ ((((int) sBox[(t2>>24)&0xFF])) << 24)
			            ^ roundKeys[r + 1][3];

			// XORs the fresh keystream block into the packed input in place.
			for(int j = 0; j < 4; j++)
				input[block * 4 + j] = encrypt[j] ^ input[block * 4 + j];
		}
		
		final StringBuilder result = new StringBuilder();
		
		// The last int sets how far the read-back loop runs.
		final int cryptedLength = input[input.length - 1];
		
		// i advances by 4 per iteration and indexes ints via i/4. For cryptedLength 6 it reads the
		// high char of input[0], the low char of input[0], then the high char of input[1].
		for(int i = 0; i < cryptedLength; i+=2) {
			// Keeps the upper 16 bits and shifts them down; the char cast drops any sign bits.
			result.append((char)((input[i / 4] & ~0x0000ffff) >> 16));
			i+=2;
			if(i < cryptedLength)
				result.append((char)(input[i / 4] & ~0x00000000));
		}
		
		return result.toString();
	}
	
	private static byte[] sBox;
	/**
	 * rounds+1 round keys of four words each, filled by expandKey.
	 */
	private static int[][] roundKeys;
	/**
	 * Set as a side effect of expandKey: nk+6, so 10 for the 16-byte seed array.
	 */
	private static int rounds;
	/**
	 * Starting block for the keystream, copied at the start of each decryptString call.
	 */
	private static int[] initialState;
	
	private static int[] tTable0;
	private static int[] tTable1;	
	private static int[] tTable2;	
	private static int[] tTable3;	
	/**
	 * Powers of 2 in GF(2^8) used by expandKey; 30 entries cover more rounds than any key length
	 * needs.
	 */
	private static int[] roundConstants;
	
	/**
	 * Applies the S-box to each of the four bytes of a word; the top byte needs no mask because of
	 * the 24-bit shift.
	 */
	private static final int subWord(int a) {
		return ((int) sBox[(a)&0xFF]&0xFF ) 
		       | ((((int) sBox[(a>> 8)&0xFF])&0xFF) << 8) 
		       | ((((int) sBox[(a>>16)&0xFF])&0xFF) << 16) 
		       | (((int) sBox[(a>>24)&0xFF]) << 24);
	}
	
	private static final int rotateWord(int a,int n)
	{
		// Java uses only the low five shift bits, so a << -n equals a << (32-n) and this rotates
		// right by n; for example rotateWord(0x11223344, 8) gives 0x44112233.
		return (a >>> n) | (a << (-n));
	}
	
	private static final int[][] expandKey(byte[] keyBytes) {
		
		int i=0;    
		// Key length in 32-bit words: 16 bytes give nk 4 and 10 rounds, 32 bytes give 8 and 14.
		int nk=keyBytes.length / 4; 

		rounds = nk + 6;    
		int[][] result = new int[rounds+1][4];

		int word = 0;
		while (i < keyBytes.length)
		{   
			// Packs the key bytes little-endian into words, with word index w going to row w>>2
			// and column w&3.
			result[word >> 2][word & 0x03] 
			               = ((int) keyBytes[i+0] & 0xff) 
			               | (((int) keyBytes[i+1] & 0xff) << 8) 
			               | (((int) keyBytes[i+2] & 0xff) << 16) 
			               | ( ((int) keyBytes[i+3] ) << 24);

			i+=4;
			word++;
		}

		int temp;

		i = nk;
		// Fills words up to 4*(rounds+1), which is 44 for a 16-byte key.
		while (i < (rounds+1) << 2)
		{
			temp = result[(i-1) >> 2][(i-1) & 0x03];
			// Every nk-th word is rotated, substituted and mixed with a round constant; 256-bit
			// keys also substitute the word four places after each of those.
			if ( (i % nk) == 0)
				temp = subWord(rotateWord(temp,8)) ^ 
				roundConstants[ (i / nk) - 1]; 
			else if ((nk > 6) && ((i % nk) == 4))
				temp = subWord(temp); 

			// Each new word is the word nk positions back XORed with temp.
			result[i >> 2][i & 0x03] 
			               = result[(i-nk) >> 2][(i-nk) & 0x03] ^ temp;
			i++;
		}

		return result;
	}

	private static final long seedValue() {
		return 3324992729914482544L;
	}
	
	private static final long keySeed() {
		return 8897182535840370470L;
	}

	private static final byte[] bytesOf(long integer) {
		return new byte[]{ };
	}
	
	private static final void initTables()
	{
		int[] powtable = new int[256];
		sBox = new byte[256];
		tTable0 = new int[256];
		tTable1 = new int[256];
		tTable2 = new int[256];
		tTable3 = new int[256];
		
		roundConstants = new int[30];
		
		// Each step multiplies temp by 3 in GF(2^8) reduced by 0x11b, so the table lists powers of
		// 3: 1, 3, 5, 15, 17, and so on.
		int temp = 1;       
		for(int i = 0; i < 256; i++) 
		{
			powtable[i] = temp;
			temp ^= (temp<<1) ^ ((temp>>>7) * 0x11b);
		}
		// Zero has no multiplicative inverse, so its S-box entry is set to 0x63 directly.
		sBox[0] = 0x63;
		for (int i=0; i<255; i++) 
		{
			// powtable[255-i] is the inverse of powtable[i]; doubling the byte into 16 bits lets
			// the shifts act as rotations for the affine step.
			temp = powtable[255 - i];
			temp |= temp << 8;
			temp ^= (temp >> 4) ^ (temp >> 5) ^ (temp >> 6) ^ (temp >> 7) ^ 0x63; 
			sBox[powtable[i]] = (byte)(temp & 0xff);
		}
		for (int i=0; i<256; i++) {
			int n = sBox[i] & 0xff;
			// xn is n doubled in GF(2^8), reduced by 0x11b when the top bit is set.
			int xn = (n << 1) ^ ((n >>> 7) * 0x11b);

			// Packs the MixColumns column for n little-endian as bytes 2n, n, n, 3n, where 3n is
			// n^xn.
			int b0 = (n << 8) ^ ((n ^ xn) << 24) ^ (n << 16) ^ xn;
			b0 = b0 & 0xFFFFFFFF;
			tTable0[i] = b0;
			// Each further table is tTable0 rotated left by 8, 16 or 24 bits; >>> -8 acts as >>>
			// 24.
			tTable1[i] = (b0<<8) | (b0>>>-8);
			tTable2[i] = (b0<<16) | (b0 >>>-16);
			tTable3[i] = (b0>>>-24) | (b0<<24);
		}
		int constant = 1;
		for(int i = 0; i < 30; i++) {
			roundConstants[i] = constant;
			// Doubles the constant in GF(2^8): 1, 2, 4, …, 0x80, then 0x1b after reduction.
			constant = ((constant >>> 7) * 0x11b) ^ (constant << 1);
		}

		byte[] seeds = new byte[16];

		long seedv = seedValue();

		System.arraycopy(bytesOf((Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 1L ^ seedv),0,seeds,0,8);
		System.arraycopy(bytesOf(keySeed()),0,seeds,8,8);

		// expandKey also sets rounds, which the rounds in decryptString depend on.
		roundKeys = expandKey(seeds);

		initialState = new int[4];

		initialState[0] = 387665800;
		initialState[1] = -1656586151;
		initialState[2] = 1955994137;
		initialState[3] = -1114600580;
	} 
	
}
