/*
 * Runs a set of package and environment checks and, when any of them fails, stops the calling
 * component or the app's processes and reports that it did so. enforceIntegrity gathers six
 * booleans: whether Build.MODEL matches one of two stored names, whether the package signature
 * matches R.string.mysid, whether the context is restricted, whether the debuggable flag is set,
 * whether a named class loads, and whether an APK entry's certificate matches R.string.mycid. The
 * static strings are decoded once at class load. The reflective equals Method is cached across
 * calls. Most helpers swallow their errors and fold them into a boolean result.
 */
package com.taltelio.android.wp7bar;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.taltelio.android.wp7barfree.R;
import com.taltelio.android.wp7bar.util.PrefsHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Holds only static members, so the checks share the decoded strings and the cached equals Method
 * for the life of the class loader.
 */
public final class IntegrityChecker {

	public static final String simpleName = IntegrityChecker.class.getSimpleName();
	public static final String packageName = IntegrityChecker.class.getPackage().getName();
	/**
	 * A Build.MODEL equal to this or to altKnownModel marks the device as known, and that alone
	 * sends enforceIntegrity down the stop path.
	 */
	private static final String knownModel = PrefsHelper.decode(StringDecoder2.decryptString(""));
	private static final String altKnownModel = PrefsHelper.decode(StringDecoder2.decryptString(""));
	private static final String lookupKeyE = PrefsHelper.decode(StringDecoder2.decryptString(""));
	/**
	 * Name of the APK jar entry whose signing certificates readCertificates returns.
	 */
	private static final String signatureEntryName = PrefsHelper.decode(StringDecoder2.decryptString(""));
	/**
	 * If a class by this name can be loaded, isHookFrameworkPresent reports true.
	 */
	private static final String hookClassName = PrefsHelper.decode(StringDecoder2.decryptString(""));
	/**
	 * isDebuggable looks up a method by this name on Context, then reads the int field named by
	 * hiddenFieldName from the object that method returns.
	 */
	private static final String hiddenMethodName = PrefsHelper.decode(StringDecoder2.decryptString(""));
	private static final String hiddenFieldName = PrefsHelper.decode(StringDecoder2.decryptString(""));
	/**
	 * Starts null and is filled by the first safeEquals call whose arguments are both non-null;
	 * later calls reuse it.
	 */
	private static Method equalsMethod = null;
	private static final String[] lookupKeys = new String[] {
		PrefsHelper.decode(StringDecoder2.decryptString("")), PrefsHelper.decode(StringDecoder2.decryptString("")), PrefsHelper.decode(StringDecoder2.decryptString("")), PrefsHelper.decode(StringDecoder2.decryptString(""))
	};
	private static final String[] lookupLabels = new String[] {
		PrefsHelper.decode(StringDecoder2.decryptString("")), PrefsHelper.decode(StringDecoder2.decryptString("")), PrefsHelper.decode(StringDecoder2.decryptString("")), PrefsHelper.decode(StringDecoder2.decryptString(""))
	};
	private static final String[] lookupValues = new String[] {
		PrefsHelper.decode(StringDecoder2.decryptString("")), PrefsHelper.decode(StringDecoder2.decryptString("")),	PrefsHelper.decode(StringDecoder2.decryptString("")), PrefsHelper.decode(StringDecoder2.decryptString("")), PrefsHelper.decode(StringDecoder2.decryptString("")), PrefsHelper.decode(StringDecoder2.decryptString(""))
	};
	private static final String lookupNames = PrefsHelper.decode(StringDecoder2.decryptString(""));
	private static final String lookupOther = PrefsHelper.decode(StringDecoder2.decryptString(""));
	
	
	/**
	 * Enforces some security checks to verify that this application hasn't been
	 * tampered with.
	 * 
	 * @param context	The calling context.
	 * 
	 * @return True if a check failed and the calling component was stopped.
	 */
	@SuppressWarnings("deprecation")
	public static final boolean enforceIntegrity(final Context context) {
		
		// Both catch blocks below are empty, so any error thrown during the checks leaves this
		// false and nothing is stopped.
		boolean needsExit = false;
		
		try {
			final boolean knownDevice =
					(null != Build.MODEL && (safeEquals(Build.MODEL, knownModel)
							|| safeEquals(Build.MODEL, altKnownModel)));
			
			final boolean signed = hasTrustedSignature(context.getApplicationContext());
			final boolean restricted = context.isRestricted();
			final boolean debugEnabled = isDebuggable(context.getApplicationContext());
			final boolean frameworkPresent = isHookFrameworkPresent();
			final boolean cidTrusted = hasTrustedCertificate(context.getApplicationContext());
			
			// Status summary, built but not logged.
			new StringBuilder(StringDecoder2.decryptString(""))
					.append(String.valueOf(knownDevice))
					.append(StringDecoder2.decryptString(""))
					.append(String.valueOf(signed))
					.append(StringDecoder2.decryptString(""))
					.append(String.valueOf(restricted))
					.append(StringDecoder2.decryptString(""))
					.append(String.valueOf(debugEnabled))
					.append(StringDecoder2.decryptString(""))
					.append(String.valueOf(cidTrusted))
					.append(StringDecoder2.decryptString(""))
					.append(String.valueOf(frameworkPresent)).append('.');

			// Only this exact combination passes. For example, a non-matching model with a correct
			// signature but the debuggable flag set takes the else branch.
			if (!knownDevice && signed && !restricted
					&& !debugEnabled && !frameworkPresent && cidTrusted) {
				needsExit = false;
			} else {
				// Only used when the context is neither an Activity nor a Service.
				final ActivityManager am = (ActivityManager)context
						.getSystemService(StringDecoder2.decryptString(""));
				
				// An Activity is finished and a Service stops itself. Any other context, such as
				// an Application, falls through to a package-level process kill.
				if (context instanceof Activity) ((Activity)context).finish();
				else if (context instanceof Service) ((Service)context).stopSelf();
				else try {
				    // killBackgroundProcesses was added in API 8, so older releases use the
				    // deprecated restartPackage, which is why the method suppresses deprecation
				    // warnings.
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        am.killBackgroundProcesses(context.getPackageName());
                    } else {
                        am.restartPackage(context.getPackageName());
                    }
				} catch (final SecurityException se) {
				    // If the package-level call is refused for lack of permission, the current
				    // process is killed directly instead.
				    android.os.Process.killProcess(android.os.Process.myPid());
				}
				
				// Set to true whichever stop path ran.
				needsExit = true;
			}
		} catch (final Exception e) {
		} catch (final Throwable t) {
		}
		
		return needsExit;
	}
	
	private static boolean safeEquals(final String str1, final String str2) {
		// Two nulls compare equal and a single null compares unequal. Two non-null strings are
		// compared by invoking the looked-up method reflectively, and any reflective failure
		// leaves the result false.
		boolean equal = ((str1 == null) && (str2 == null));
		
		if (str1 != null && str2 != null) {
			try {
				equal = (equalsMethod == null
						? ((Boolean)(equalsMethod = Object.class
								.getMethod(PrefsHelper.decode(StringDecoder2.decryptString("")), Object.class)).invoke(str1, str2))
								: (Boolean)equalsMethod.invoke(str1, str2));
			} catch (final Throwable t) {
			}
		}
		
		return equal;
	}
	

	
	private static boolean hasTrustedCertificate(final Context context) {
		boolean trusted = false;
		// Returns true at the first certificate whose encoded bytes, passed through
		// PrefsHelper.encode and made into a String, equal R.string.mycid. Otherwise it returns
		// false, including when no certificates could be read.
		final Certificate[] certs = readCertificates(context);
		
		if (null != certs) { 
			final String iacid = context.getString(R.string.mycid);
			for (final Certificate c : certs) {
				if (null != c) {
					try {
						// A certificate that cannot be encoded is skipped, and the loop moves on
						// to the next one.
						if (safeEquals(iacid, new String(PrefsHelper.encode(c.getEncoded()))))
							return true;
					} catch (final CertificateEncodingException cee) {
					}
				}
			}
		}
		
		return trusted;
	}
	
	
	
	/**
	 * Opens the installed APK at sourceDir as a jar and reads the signatureEntryName entry. If
	 * anything throws along the way, including a missing entry or an unreadable file, this returns
	 * null.
	 */
	private static Certificate[] readCertificates(final Context context) {
		Certificate[] certs = null;
		BufferedInputStream bis = null;
		
		try {
			final JarFile jar = new JarFile(context
					.getApplicationInfo().sourceDir);
			final JarEntry certEntry = jar.getJarEntry(signatureEntryName);
			
			bis = new BufferedInputStream(jar.getInputStream(certEntry));
			final byte[] readBuffer = new byte[8192];
			
			// The entry must be read fully before its certificates are available.
			while (bis.read(readBuffer) >= 0);
			
			// JarEntry.getCertificates returns null for an entry that is not signed, which
			// hasTrustedCertificate treats as no match.
			certs = certEntry.getCertificates();
		} catch (final Throwable t) {
		} finally {
			// Errors while closing are ignored so that they cannot replace the result.
			try { if (null != bis) bis.close(); } catch (IOException ioe) { }
		}
		
		return certs;
	}
	
	/**
	 * Returns true if the calling package has been signed with a
	 * certain certificate key.
	 * 
	 * @param context	The context used to get the signature.
	 * 
	 * @return	True if the user application has been signed with a known key.
	 */
	private static boolean hasTrustedSignature(Context context) {
		
		try {
			final String iasid = context.getResources().getString(R.string.mysid);
			
			// Each of the four unsigned or mismatch result codes ends the check with false.
			final int result = context.getPackageManager()
					.checkSignatures(android.os.Process.myUid(), android.os.Process.myUid());
			
		    if (result == PackageManager.SIGNATURE_SECOND_NOT_SIGNED) return false;
		    else if (result == PackageManager.SIGNATURE_FIRST_NOT_SIGNED) return false;
		    else if (result == PackageManager.SIGNATURE_NEITHER_SIGNED) return false;
		    else if (result == PackageManager.SIGNATURE_NO_MATCH) return false;
		    
		    // Compare the package signatures against the expected one.
			PackageInfo appInfo;
			
			try {
				// If the package info cannot be fetched, appInfo becomes null and the method ends
				// with false below.
				appInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(),
							PackageManager.GET_SIGNATURES);
			} catch (final Throwable t) {
				appInfo = null;
			}
			
			final Signature[] signatures = (null == appInfo
					? null : appInfo.signatures);
			
			// Returns true if any signature's character string equals R.string.mysid. A null or
			// empty array gives false.
			if (null != signatures && signatures.length > 0) {
				for (final Signature sig : signatures)
					if (iasid.equals(sig.toCharsString())) return true;
				return false;
			} else return false;
		} catch (final Throwable t) {
			// Any error, such as a missing resource, counts as a failed check.
			return false;
		}
	}
	
	/**
	 * Returns true if the calling package has the debug bit set.
	 * 
	 * @param context	The context launching this package.
	 * 
	 * @return	Whether or not this package has debugging enabled.
	 */
	private static boolean isDebuggable(final Context context) {
		
		// Starts true, so a failure at any reflective step leaves the package reported as
		// debuggable, and enforceIntegrity will then stop it.
		boolean debuggable = true;
		
		try {
			// getDeclaredMethod throws NoSuchMethodException when the name is absent, which ends
			// up in the empty catch below.
			Method hiddenPackageMethod = Context.class.getDeclaredMethod(hiddenMethodName);
			
			if (null != hiddenPackageMethod) {
				hiddenPackageMethod.setAccessible(true);
				
				final Object hiddenPkgObj = hiddenPackageMethod.invoke(context);
				
				Field hiddenInfoField = hiddenPkgObj.getClass().getDeclaredField(hiddenFieldName);
				
				if (null != hiddenInfoField) {
					hiddenInfoField.setAccessible(true);
					
					// The field is read as an Integer of flags and tested against the
					// FLAG_DEBUGGABLE bit. Flags with that bit set give a nonzero AND, so the
					// result is true.
					debuggable = (0 != (((Integer)hiddenInfoField.get(hiddenPkgObj)).intValue()
							& ApplicationInfo.FLAG_DEBUGGABLE));
				}
			}
		} catch (final Throwable t) {
		}
		
		return debuggable;
	}
	
	/**
	 * Quickly checks to see if a hooking framework is currently loaded.
	 * 
	 * @return	True if a framework is found.
	 */
	private static boolean isHookFrameworkPresent() {
		try {
			Class.forName(hookClassName);
			
			return true; // The above statement will only execute if the class
			// is found, otherwise it would throw an exception. Therefore, if
			// it reaches this point, it must have been found.
		} catch (final Throwable t) {
		}
		
		// Reached when loading throws, for example ClassNotFoundException or a linkage error.
		return false;
	}

}
