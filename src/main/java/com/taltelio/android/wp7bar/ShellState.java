package com.taltelio.android.wp7bar;

import java.util.Set;

/**
 * 
 * ShellState 
 * <br>
 * Keeps shell state around until application is destroyed.
 * 
 */
final class ShellState {

	/*
	 * Variables to keep around forever.
	 */
	protected static String label = ServiceForegroundCompat.decryptString("");
	/*
	 * Variables for flagpole.
	 */
	protected static Set<String> flagSet;	
	protected static String[] parsedTokens;	
	protected static String parsedValue, lastLine;	
	protected static boolean found = false, enabled = false;
	
}
