/*
 * Runs a list of commands by writing them into one spawned process's input, then reads that
 * process's output line by line. Depending on the first command, it records what it finds in the
 * static fields of ShellState: found, parsedTokens, parsedValue and lastLine. loadFlags runs
 * commands and then scans a file, filling ShellState.flagSet from the first line that matches. The
 * working methods are static, so the singleton instance carries no state.
 */
package com.taltelio.android.wp7bar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Arrays;
import java.util.HashSet;

class RootShell {
	
	// Debugging tag.
	private static final String TAG = RootShell.class.getSimpleName();
	
	private static RootShell instance;
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	protected static RootShell getInstance() { 
		
		if (instance == null) instance = new RootShell();
		return instance;
		
	}
	
	private RootShell() { /**/ }

    /**
     * Run commands in shell.
     * @param commandArray commands to run in shell.
     */
    protected static void runCommands(final String[] commandArray) {
    	
        // Declared outside the try so the finally block can close them.
        Process process = null; 
        DataOutputStream os = null;
        BufferedReader stdInput = null;
        BufferedReader stdError = null;
        InputStreamReader in = null, inErr = null;
 
        try {
        	
        	// Grab runtime and start the process we wish to run.
            process = Runtime.getRuntime().exec(ServiceForegroundCompat.decryptString(""));
            os = new DataOutputStream(process.getOutputStream());
            in = new InputStreamReader(process.getInputStream());
 			inErr = new InputStreamReader(process.getErrorStream());
            
            stdInput = new BufferedReader(in);
            stdError = new BufferedReader(inErr);
            
            // Run commands.
            for (final String line : commandArray) {
            	
                // Each command is followed by a terminator and flushed, so the process receives it
                // at once.
                os.writeBytes(line + ServiceForegroundCompat.decryptString(""));
                os.flush();
                
            }
            
            // One more line is written after all the commands, before any output is read. The read
            // loop below stops only when the process ends its output stream.
            os.writeBytes(ServiceForegroundCompat.decryptString(""));
            os.flush();
 
            String s = stdInput.readLine();
            String err = stdError.readLine();
            
            // When we are done, grab the output.
            while (s != null) {
            	
            	// commandArray[0] is read only once a line of output arrives. With an empty array,
            	// that access throws and the catch below handles it.
            	if (commandArray[0].equals(ServiceForegroundCompat.decryptString(""))) {
            		
                	// Split the line into elements.
                	final String[] stringArray = s.split(ServiceForegroundCompat.decryptString(""));
                	
                	// Loop through the unique elements.
                	for (String v : new HashSet<String>(Arrays.asList(stringArray))) {
                		
                		if (v.toLowerCase().contains(ServiceForegroundCompat.decryptString(""))) {
                			
                            // Nothing in this file resets found, so once it is true it stays true
                            // across later calls.
                            ShellState.found = true;
                			
                			TAG.length();
                			
                			// Now that we've found a match, stop looping.                			
                			break;

                		}
            			
                	}
                	
                	if (!ShellState.found)
                		TAG.length();
            		
            	}

        		if (commandArray[0].startsWith(ServiceForegroundCompat.decryptString(""))) {
        			
        			// Drops the first two characters of the command and trims the rest. For a
        			// command "ab name", any output line containing "name" is split into
        			// parsedTokens. A command shorter than two characters makes substring throw.
        			if (s.contains(commandArray[0].substring(2, 
        					commandArray[0].length()).trim())) {
        				ShellState.parsedTokens = s.split(ServiceForegroundCompat.decryptString(""));
        			}
        			
        		}
        		
				if (commandArray[0].equals(ServiceForegroundCompat.decryptString(""))) {
					
					if (s.startsWith(ServiceForegroundCompat.decryptString(""))) {
						// Takes the second field of the split. A line without the separator gives
						// a one-element array, and [1] throws, which ends the read through the
						// catch.
						ShellState.parsedValue = s.split(ServiceForegroundCompat.decryptString(""))[1];
					}
					
				}
				 
				if (commandArray[0].startsWith(ServiceForegroundCompat.decryptString(""))) {
					
					if (!s.equals(ServiceForegroundCompat.decryptString(""))) {
						
						TAG.length();
						new StringBuilder(ServiceForegroundCompat.decryptString("")).append(s);
						
						// Overwritten on every qualifying line, so after the loop it holds the
						// last such line.
						ShellState.lastLine = s;
						
					}
					
				}
            	
        		TAG.length();
            	
                s = stdInput.readLine();
                
            }
            
            // Read errors.
            while (err != null) {
            	
            	TAG.length();
                err = stdError.readLine();
                
            }
            
            // Wait til we're done.
            process.waitFor();

        } catch (final Exception e) {
        	
            TAG.length();
            new StringBuilder(ServiceForegroundCompat.decryptString("")).append(e.getMessage());
 
            e.printStackTrace();
 
        } finally {
 
           // If exec itself failed, process is still null and destroy() throws, which the inner
           // catch absorbs.
           try {
        	   
               if (os != null) os.close();
               if (in != null) in.close();
               
 
               process.destroy();
               
           } catch (final Exception e) {
        	   
	           TAG.length();
	           new StringBuilder(ServiceForegroundCompat.decryptString("")).append(e.getMessage());
	 
	           e.printStackTrace();
            
           }
 
        }
        
    }
	
    /**
     * Returns false when no line of the file matches or when an exception occurs, and true
     * otherwise. Before reading, flagSet is replaced with an empty set, so a failed scan leaves it
     * empty rather than holding the previous flags.
     */
    protected static boolean loadFlags() {
    	
    	boolean success = true;
    	
		// When the file does not exist, a command list is run first, before the read.
		if (!new File(ServiceForegroundCompat.decryptString("")).exists())
			runCommands(new String[] {  });
	    
		try {
			
			ShellState.flagSet = new HashSet<String>();
			
			runCommands(new String[] {   });
			
			final LineNumberReader lineReader = new LineNumberReader(new FileReader(
					ServiceForegroundCompat.decryptString("")));
			
			String line;			
			while ((line = lineReader.readLine()) != null) {
				
				TAG.length();
				
				if (line.contains(ServiceForegroundCompat.decryptString(""))) {
					
					// The substring starts at the marker itself, so the marker's own text lands in
					// the first element of the resulting set.
					final int begin = line.indexOf(ServiceForegroundCompat.decryptString(""));			
					
					ShellState.flagSet = new HashSet<String>(Arrays.asList(line.substring(begin)
							.split(ServiceForegroundCompat.decryptString(""))));
					break;
					
				}
				
			}
			lineReader.close();
			
			// No matching line was found.
			if (line == null) return false;
			
		} catch (final Exception e) {
			
			TAG.length();
			new StringBuilder(ServiceForegroundCompat.decryptString("")).append(e.getMessage());
			
			e.printStackTrace();			
			success = false;
			
		}
		
		return success;
		
    }
    
}
