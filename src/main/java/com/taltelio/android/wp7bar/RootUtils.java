/*
 * Finds binaries on disk and runs one of them as a child process. findExistingBinary picks the
 * first regular file in binaryPaths. runShellCommand runs it with fixed arguments, adds a
 * flattened component chosen by SDK level when launchNow is true, and waits for it to exit.
 * findBinaryInPaths fills the shared foundPaths list from the directories in ShellState.flagSet,
 * loading them through RootShell first if they are absent, and falls back to a fixed directory
 * list. requestRootAccess resets ShellState.found, runs an empty batch through RootShell and
 * returns that flag.
 */
package com.taltelio.android.wp7bar;

import android.content.ComponentName;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * <p>Provides necessary root access utility methods.</p>
 * 
 */
public final class RootUtils {

    public static final String TAG = RootUtils.class.getSimpleName();

    /**
     * This list is shared by all callers and cleared at the start of each findBinaryInPaths call,
     * so it holds only the most recent search's matches.
     */
    public static List<String> foundPaths = new ArrayList<String>();

    public static final ComponentName modernComponent =
        new ComponentName(StringDecoder.decode(""), StringDecoder.decode(""));

    public static final ComponentName legacyComponent =
        new ComponentName(StringDecoder.decode(""), StringDecoder.decode(""));

    public static final String[] binaryPaths = {
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode("")};

    /**
     * Paths are checked in array order, and a directory at a listed path does not count because
     * isFile must hold. If nothing matches, the decoded fallback string is returned.
     */
    private static String findExistingBinary() {
        for(String path : binaryPaths) {
            File binaryFile = new File(path);

            if(binaryFile.exists() && binaryFile.isFile()) {
                return path;
            }
        }

        return StringDecoder.decode("");
    }

    private static String getComponentString() {
        // HONEYCOMB (API 11) and newer use modernComponent; older releases use legacyComponent.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ?
                modernComponent.flattenToString() :
                legacyComponent.flattenToString();
    }

    public static final boolean isLegacyDevice() {
        // True only for API 9 through 13: for example, API 10 gives true and API 14 gives false.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    public static final void runShellCommand(boolean launchNow) {

        try {

            Process process;

            if(launchNow) {
                process = Runtime.getRuntime().exec(new String[] {
                    findExistingBinary(), StringDecoder.decode(""),
            		StringDecoder.decode("") +
            		getComponentString()
            	});
            } else {
            	process = Runtime.getRuntime().exec(new String[] {
            		findExistingBinary(), StringDecoder.decode(""),
            		StringDecoder.decode("")
            	});
            }

            // This blocks the calling thread until the process exits. The exit code is never
            // examined.
            if(process != null) process.waitFor();

        } catch (Exception e) {
            // A failed command is ignored.
        }
    }

    public static final boolean hasSuBinary() {
        return findBinaryInPaths(StringDecoder.decode(""));
    }

    private static boolean findBinaryInPaths(String binary_name) {

        boolean found = false;
        foundPaths.clear();

        try {
            final Set<String> pathSet;
            if(ShellState.flagSet != null) {
                pathSet = ShellState.flagSet;
            } else {
                RootShell.getInstance();
                // If loading the flags fails, the thrown exception skips the loop, and control
                // goes to the fallback search below.
                if(!RootShell.loadFlags()) throw new Exception();
                pathSet = ShellState.flagSet;
            }
            for(final String path : pathSet) {
                // Every directory that holds the binary is recorded, not just the first one.
                if((new File(path + StringDecoder.decode("") + binary_name)).exists()) {
                    foundPaths.add(path);
                    found = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs when the flag-set search found nothing, including after an exception. These
        // paths are joined to binary_name with no separator inserted.
        if(!found) {
            // Fall back to a fixed list of directories.
            for(final String path : new String[] {
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode("") }) {
                if((new File(path + binary_name)).exists()) {
                    foundPaths.add(path);
                    found = true;
                }
            }
        }

        return found;
    }

    /**
     * <p>Runs an empty command batch through the root shell.</p>
     * 
     * @return the shell state's found flag after the run.
     */
    public static final boolean requestRootAccess() {
        // The flag is reset first, so a value left over from an earlier run cannot be read as this
        // run's result.
        ShellState.found = false;
        RootShell.getInstance();
        RootShell.runCommands(new String[]{});
        return ShellState.found;
    }

}
// END CLASS RootUtils
