/*
 * Keeps the app's preferences in the default SharedPreferences behind one lazily created instance,
 * with typed getters and setters that fall back to defaults and drop values stored under the wrong
 * type. Backup goes through toJson into a one-line JSON file on external storage, and
 * importSettings reads that line back and pushes each known key through the setters, so the range
 * checks in setMode, setAlignment, setDisplayMode, setUpdateInterval and setStatusBarHeightIfValid
 * also filter imported data. The constructor records the version code and a first launch date,
 * kept both in preferences and in a timestamp file on external storage, and getDaysRemaining later
 * counts a trial down from that date. Other methods probe the system: whether a matching activity
 * or telephony exists (cached after the first check), and whether a bar service is running or the
 * accessibility service is enabled.
 */
package com.taltelio.android.wp7bar;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.taltelio.android.wp7barfree.AccessibleBarService;
import com.taltelio.android.wp7barfree.BarService;
import com.taltelio.android.wp7bar.util.PrefsHelper;
import theme.Theme;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so getInstance is the only way to get an object, and that object
 * keeps the Context it was first built with for all preference and system calls.
 */
public final class AppSettings {

    /**
     * Simple class name and package name taken from the class itself, so they follow any rename or
     * move of AppSettings.
     */
    public static final String className = AppSettings.class.getSimpleName();
    public static final String packageName = AppSettings.class.getPackage().getName();

    /**
     * Created by the first getInstance call and then reused for the rest of the process, whatever
     * Context later callers pass.
     */
    private static AppSettings instance;
    /**
     * Opaque ARGB colour used as the default by getIconColor; getAccentColor does not use it and
     * defaults to white instead.
     */
    public static final int accentColor = Color.argb(255, 51, 181, 229);
    
    /**
     * Class names that isAnyBarServiceRunning compares against every running service; either one
     * matching counts as a running bar.
     */
    private static final String[] barServiceNames = new String[]{
      AccessibleBarService.class.getName(),
      BarService.class.getName()
    };
    
    /**
     * One editor shared by every setter and by removeKey, created on the first write and reused
     * afterwards; each write applies or commits right away instead of being batched.
     */
    private SharedPreferences.Editor editor;
    
    /**
     * Extra boolean and int keys that importSettings replays after its fixed key list;
     * getBooleanKeys and getIntKeys hand out these same list objects, so a caller that changes
     * them changes what a later import restores.
     */
    private static final ArrayList<String> booleanKeys = new ArrayList<String>();
    private static final ArrayList<String> intKeys = new ArrayList<String>();
    static {
      // Filled once when the class loads: twelve boolean keys here and twelve int keys after them,
      // all built through ServiceForegroundCompat.decryptString.
      booleanKeys.add(ServiceForegroundCompat.decryptString(""));
      booleanKeys.add(ServiceForegroundCompat.decryptString(""));
      booleanKeys.add(ServiceForegroundCompat.decryptString(""));
      booleanKeys.add(ServiceForegroundCompat.decryptString(""));
      booleanKeys.add(ServiceForegroundCompat.decryptString(""));
      booleanKeys.add(ServiceForegroundCompat.decryptString(""));
      booleanKeys.add(ServiceForegroundCompat.decryptString(""));
      booleanKeys.add(ServiceForegroundCompat.decryptString(""));
      booleanKeys.add(ServiceForegroundCompat.decryptString(""));
      booleanKeys.add(ServiceForegroundCompat.decryptString(""));
      booleanKeys.add(ServiceForegroundCompat.decryptString(""));
      booleanKeys.add(ServiceForegroundCompat.decryptString(""));
      intKeys.add(ServiceForegroundCompat.decryptString(""));
      intKeys.add(ServiceForegroundCompat.decryptString(""));
      intKeys.add(ServiceForegroundCompat.decryptString(""));
      intKeys.add(ServiceForegroundCompat.decryptString(""));
      intKeys.add(ServiceForegroundCompat.decryptString(""));
      intKeys.add(ServiceForegroundCompat.decryptString(""));
      intKeys.add(ServiceForegroundCompat.decryptString(""));
      intKeys.add(ServiceForegroundCompat.decryptString(""));
      intKeys.add(ServiceForegroundCompat.decryptString(""));
      intKeys.add(ServiceForegroundCompat.decryptString(""));
      intKeys.add(ServiceForegroundCompat.decryptString(""));
      intKeys.add(ServiceForegroundCompat.decryptString(""));
    }
    
    /**
     * Writes toJson into backupFileName in the external storage root, replacing any earlier file,
     * and returns true only when writing and closing finished; any Throwable, such as missing
     * storage permission or unmounted storage, returns false.
     */
    public final boolean exportSettings() {
      final File root = new File(Environment.getExternalStorageDirectory().toString());
      final File f = new File(root, backupFileName);
      
      try {
        final FileWriter fw = new FileWriter(f);
        final PrintWriter pw = new PrintWriter(fw);
        // println keeps the backup on one line, which importSettings depends on because it reads
        // only the first line; JSONObject.toString without an indent escapes newlines inside
        // values, so the whole object stays on that line.
        pw.println(toJson());
        // Flushes before closing so the text is on disk before true is returned.
        pw.flush();
        fw.flush();
        pw.close();
        fw.close();
        return true;
      }
      catch (final Throwable t) {
        return false;
      }
    }
    
    /**
     * Takes every entry in the default preferences, including keys this class never sets, and
     * turns the map into JSON; a null or empty map returns the fixed string from
     * ServiceForegroundCompat.decryptString instead of building an object.
     */
    public final String toJson() {
      final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
      final Map<String, ?> map = sp.getAll();
      if (map == null || map.size() == 0) return ServiceForegroundCompat.decryptString("");
      // JSONObject wraps each value by its type, so a stored int 8 becomes a JSON number 8 and a
      // stored boolean a JSON true or false, which json.getInt and json.getBoolean in
      // importSettings read back.
      final JSONObject json = new JSONObject(map);
      return json.toString();
    }
    
    /**
     * Any failure in reading or parsing the first line of the backup, such as a missing file or an
     * empty file whose readLine gives null, lands in the outer catch and returns false before any
     * preference is written.
     */
    public final boolean importSettings() {
      final File root = new File(Environment.getExternalStorageDirectory().toString());
      final File f = new File(root, backupFileName);
      
      try {  
        final FileReader fr = new FileReader(f);
        final BufferedReader br = new BufferedReader(fr);
        final String jsonString = br.readLine();
        br.close();
        fr.close();
        final JSONObject json = new JSONObject(jsonString);
        
        // Each key is restored on its own: a JSONException from a missing key or a value of the
        // wrong type skips only that key, so a partial or older backup still restores every key it
        // does hold.
        try { setInt(ServiceForegroundCompat.decryptString(""), json.getInt(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setInt(ServiceForegroundCompat.decryptString(""), json.getInt(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setInt(ServiceForegroundCompat.decryptString(""), json.getInt(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setInt(ServiceForegroundCompat.decryptString(""), json.getInt(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setInt(ServiceForegroundCompat.decryptString(""), json.getInt(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        // Goes through setStatusBarHeightIfValid, so a backed-up height of 100 or more is dropped
        // and the current value stays.
        try { setStatusBarHeightIfValid(json.getInt(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setInt(ServiceForegroundCompat.decryptString(""), json.getInt(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setInt(ServiceForegroundCompat.decryptString(""), json.getInt(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setInt(ServiceForegroundCompat.decryptString(""), json.getInt(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        
        // These go through validating setters: update interval must be 0 to 3, display mode 0 to
        // 2, mode and alignment 0 to 4; an out-of-range value is ignored rather than thrown, so
        // the previous setting survives.
        try { setUpdateInterval(json.getInt(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setDisplayMode(json.getInt(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setInt(ServiceForegroundCompat.decryptString(""), json.getInt(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setMode(json.getInt(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setAlignment(json.getInt(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        
        // Fixed boolean keys, each restored under the key it is read from in the JSON.
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        try { setBoolean(ServiceForegroundCompat.decryptString(""), json.getBoolean(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        
        // The only string preference restored; a JSON null or missing key is skipped by the catch.
        try { setString(ServiceForegroundCompat.decryptString(""), json.getString(ServiceForegroundCompat.decryptString(""))); } catch (final JSONException je) { }
        
        // Runs after the fixed keys, so a key that also appears in the fixed list is written a
        // second time with the same JSON value.
        for (final String booleanKey : booleanKeys) {
          try { setBoolean(booleanKey, json.getBoolean(booleanKey)); } catch (final JSONException je) { }
        }
        for (final String intKey : intKeys) {
          try { setInt(intKey, json.getInt(intKey)); } catch (final JSONException je) { }
        }
        
        // True means the file was read and parsed, not that any key was found; a backup holding
        // none of these keys still returns true.
        return true;
      }
      catch (final Throwable t) {
        return false;
      }
    }
    
    /**
     * Only checks that the file exists; an empty or unparsable backup still returns true, and
     * importSettings would then return false.
     */
    public static final boolean hasBackup()
    {
      final File root = new File(Environment.getExternalStorageDirectory().toString());
      final File f = new File(root, backupFileName);
      if (f.exists()) return true;
      return false;
    }
    
    /**
     * Returns the live static list, not a copy.
     */
    public static final ArrayList<String> getBooleanKeys() {
      return booleanKeys;
    }
    
    public static final ArrayList<String> getIntKeys() {
      return intKeys;
    }
    
    /* GETTERS-AND-SETTERS FOR PREFERENCES */
    private final Context context;

    /**
     * Both system services are fetched once in the constructor and reused by the service and
     * activity checks.
     */
    private final ActivityManager activityManager;
    private final PackageManager packageManager;
        
    /**
     * Built once per class load; its category is added in the static block just below.
     */
    private static final Intent launchIntent = new Intent(ServiceForegroundCompat.decryptString(""), null);
    private int launcherState = 0; // 1 if a matching activity exists, -1 if none, 0 if not yet checked.
    static {
      launchIntent.addCategory(ServiceForegroundCompat.decryptString(""));
    }
    
    private int telephonyState = 0; // 1 for has, -1 for doesn't have.
    /**
     * Name of the TelephonyManager method that hasTelephony calls through reflection, decoded once
     * by PrefsHelper.decode.
     */
    private static final String telephonyMethodName = PrefsHelper.decode(ServiceForegroundCompat.decryptString(""));
    
    /**
     * Relative to the external storage root; exportSettings, importSettings and hasBackup all
     * build the same path from it.
     */
    public static final String backupFileName = PrefsHelper.decode(ServiceForegroundCompat.decryptString(""));
    public static final ComponentName barComponent = new ComponentName(ServiceForegroundCompat.decryptString(""),
        ServiceForegroundCompat.decryptString(""));
    
    /**
     * The same pattern formats the first launch date in the constructor and parses it in
     * getDaysRemaining; changing it makes dates stored under the old pattern fail to parse, and
     * getDaysRemaining then returns 0.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(ServiceForegroundCompat.decryptString(""));
    /**
     * File in the external storage root holding the first launch date as one line; it is read
     * before the preference copy in both the constructor and getDaysRemaining.
     */
    private static final String timestampFileName = PrefsHelper.decode(ServiceForegroundCompat.decryptString(""));
    /**
     * Counted in days, because getDaysRemaining divides elapsed milliseconds by 86400000, the
     * number of milliseconds in a day.
     */
    private static final int FREE_TRIAL_DURATION = 14;
    
    /**
     * Runs once per process through getInstance; it writes the version code and settles the first
     * launch date before any caller can ask for days remaining.
     */
    private AppSettings(final Context context) {
      this.context = context;
      activityManager = (ActivityManager)context.getSystemService(ServiceForegroundCompat.decryptString(""));
      packageManager = context.getPackageManager();
      
      // Stores current version code in preferences.
      try {
        // Looks up the app's own package; if that lookup fails the stored version code keeps its
        // previous value.
        final PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(), 0);
        setInt(ServiceForegroundCompat.decryptString(""), pi.versionCode);
      }
      catch (final PackageManager.NameNotFoundException nnfe) { }
                
      // Read date and set first launch date:
      final Date curDate = new Date();
      // Today's date in dateFormat, plus the date from the timestamp file and the one from
      // preferences, decide which of three cases runs below.
      final String curDateString = dateFormat.format(curDate);
      final String launchDate = readTimestampFile();
      final String currentLaunchDate = getString(ServiceForegroundCompat.decryptString(""), null);
      
      // No timestamp file: today's date goes into preferences and a new file is attempted. File
      // present but no preference: the file's date is copied into preferences, so clearing
      // preferences does not reset the date while the file remains. Both present: nothing changes,
      // even when the two dates differ.
      if (launchDate == null) {
        setString(ServiceForegroundCompat.decryptString(""), curDateString);
        
        try {
          final File sdcard = Environment.getExternalStorageDirectory();
          // When storage is not writable no file is made, so the next new instance also finds no
          // file, takes this branch again and writes its own current date into preferences.
          if (sdcard.canWrite()) {
            final File dfile = new File(sdcard, timestampFileName);
            // FileWriter truncates any existing file, so only today's date remains in it.
            final BufferedWriter fw = new BufferedWriter(new FileWriter(dfile));
            fw.write(curDateString);
            fw.close();
          }
        }
        catch (final Throwable t) { }
      }
      else if (launchDate != null && currentLaunchDate == null) {
        setString(ServiceForegroundCompat.decryptString(""), launchDate);
      }
      
    }
    
    /**
     * Not synchronized; the first Context passed is kept for the life of the process and later
     * arguments are ignored.
     */
    public static final AppSettings getInstance(final Context context) {
      if (instance == null) instance = new AppSettings(context);
      return instance;
    }
    
    /**
     * The answer is cached in launcherState after the first query, so activities installed or
     * removed later are not noticed by this instance.
     */
    public final boolean hasLauncherActivity() {
      if (launcherState == 1) return true;
      if (launcherState == -1) return false;
      // MATCH_DEFAULT_ONLY limits the result to activities that accept the default category, so an
      // empty list means none of those handle the intent.
      final List<ResolveInfo> list = packageManager.queryIntentActivities(new Intent(ServiceForegroundCompat.decryptString("")), PackageManager.MATCH_DEFAULT_ONLY);
      
      int newLauncherState = 0;
      if (list.size() > 0) newLauncherState = 1;
      else newLauncherState = -1;
      
      launcherState = newLauncherState;
      return newLauncherState == 1;
    }
    
    /**
     * Cached in telephonyState like the launcher check, so the reflective call or feature lookup
     * runs at most once per instance.
     */
    public final boolean hasTelephony() {
      if (telephonyState == 1) return true;
      if (telephonyState == -1) return false;
      
      try {
        // Falls back to the system feature check if the reflective call fails.
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(ServiceForegroundCompat.decryptString(""));
        // A null manager is turned into an exception on purpose so that control goes straight to
        // the system feature check in the catch.
        if (telephonyManager == null) throw new ClassCastException();
        // getDeclaredMethod throws when the method does not exist, which also falls through to the
        // feature check.
        Method method = TelephonyManager.class.getDeclaredMethod(telephonyMethodName);
        // setAccessible lets the reflective call reach a method that is not public.
        if (method != null) method.setAccessible(true);
        // A null or non-Boolean return throws during the cast or unboxing, and that too ends in
        // the feature check.
        boolean hasTelephony = (Boolean)method.invoke(telephonyManager);
        telephonyState = hasTelephony ? 1 : -1;
      }
      catch (final Throwable t) {
        boolean hasTelephony = packageManager.hasSystemFeature(ServiceForegroundCompat.decryptString(""));
        telephonyState = hasTelephony ? 1 : -1;
      }
      
      return telephonyState == 1;
    }
    
    /**
     * Reads an integer secure setting and treats only the value 1 as on; 0, other values and an
     * absent setting all give false.
     */
    private boolean isSecureSettingOn() {
      try { return Settings.Secure.getInt(context.getContentResolver(), ServiceForegroundCompat.decryptString("")) == 1; }
      catch (final Settings.SettingNotFoundException snfe) { return false; }
    }
    
    /**
     * Asks for all running services, since Integer.MAX_VALUE puts no limit on the list, and
     * returns true on the first class name match; with no match it still returns true when the
     * accessibility service is enabled, even if that service is not in the list.
     */
    public final boolean isAnyBarServiceRunning() {
      for (final ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
        for (final String barServiceName : barServiceNames) {
          if (barServiceName.equals(info.service.getClassName())) return true;
        }
      }
      return isAccessibilityEnabled();
    }
    
    /**
     * Matches only BarService and has no accessibility fallback, so it can be false while
     * isAnyBarServiceRunning is true.
     */
    public final boolean isBarServiceRunning() {
      for (final ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
        if (BarService.class.getName().equals(info.service.getClassName())) return true;
      }
      return false;
    }
    
    /**
     * Only stores the flag; starting or stopping a service is left to the caller.
     */
    public final void setServiceEnabled(final boolean serviceStarted) {
      setBoolean(ServiceForegroundCompat.decryptString(""), serviceStarted);
    }
    
    /**
     * One static splitter is reused by every call; setString resets it to the new text before each
     * scan.
     */
    private static final TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
    /**
     * The secure setting must be on first; then the enabled-services value is split on colons and
     * each entry is compared, ignoring case, to the concatenation of AccessibleBarService's
     * PACKAGE_NAME twice and SIMPLE_NAME. For example, the value a:b is checked as a, then b.
     */
    public final boolean isAccessibilityEnabled() {
      if (isSecureSettingOn())
      {
        final String accessibilityString = AccessibleBarService.PACKAGE_NAME+""+AccessibleBarService.PACKAGE_NAME+""+AccessibleBarService.SIMPLE_NAME;
        final String accessibilityServicesString;
        // A failure reading the setting gives false, and so does null, which getString returns
        // when the setting has never been set.
        try { accessibilityServicesString = Settings.Secure.getString(context.getContentResolver(), ServiceForegroundCompat.decryptString("")); }
        catch (final Throwable t) { return false; }
        if (accessibilityServicesString == null) return false;
        colonSplitter.setString(accessibilityServicesString);
        while (colonSplitter.hasNext()) {
          if (colonSplitter.next().equalsIgnoreCase(accessibilityString)) return true;
        }
        return false;
      }
      return false;
    }
    
    // CONVENIENCE METHODS
    public final boolean getBoolean(final String key, final boolean defaultValue) {
      // Starts from the default; if the key holds another type, SharedPreferences throws
      // ClassCastException, the key is removed and the default is returned, so the next setBoolean
      // stores a clean boolean. A key holding the int 1, for example, is deleted and defaultValue
      // is returned.
      boolean result = defaultValue;
      try { result = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, result); }
      catch (final ClassCastException ccte) { removeKey(key); }
      return result;
    }
    
    /**
     * On API 9 and later the write is applied and then also committed, and on older versions it is
     * only committed, so on every version the call returns after commit has written to disk.
     */
    public final void setBoolean(final String key, final boolean value) {
      if (editor == null) editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      editor.putBoolean(key, value);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) editor.apply();
      editor.commit();
    }
    
    /**
     * Used by the getters to delete a value stored under the wrong type; it writes through the
     * same shared editor and order of apply and commit as the setters.
     */
    private void removeKey(final String key) {
      if (editor == null) editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      editor.remove(key);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) editor.apply();
      editor.commit();
    }
    
    /**
     * Same type guard as getBoolean; with a null default it returns null when the key is absent,
     * which the constructor and getDaysRemaining use to spot a missing launch date.
     */
    private String getString(final String key, final String defaultValue) {
      String result = defaultValue;
      try { result = PreferenceManager.getDefaultSharedPreferences(context).getString(key, result); }
      catch (final ClassCastException ccte) { removeKey(key); }
      return result;
    }
    
    /**
     * SharedPreferences treats putString with a null value as removing the key.
     */
    private void setString(final String key, final String value) {
      if (editor == null) editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      editor.putString(key, value);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) editor.apply();
      editor.commit();
    }
    
    /**
     * Same type guard as getBoolean; a key holding a boolean or string is removed and defaultValue
     * returned.
     */
    public final int getInt(final String key, final int defaultValue) {
      int result = defaultValue;
      try { result = PreferenceManager.getDefaultSharedPreferences(context).getInt(key, result); }
      catch (final ClassCastException ccte) { removeKey(key); }
      return result;
    }
    
    /**
     * Same write path as setBoolean; the int is stored as given, and range checks live only in the
     * wrapping setters.
     */
    public final void setInt(final String key, final int value) {
      if (editor == null) editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      editor.putInt(key, value);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) editor.apply();
      editor.commit();
    }
    
    
    /* ACCESSIBLE SETTINGS */
    public final boolean isAutoStart() {
      // Each accessor below reads or writes one key through the typed helpers; only the default
      // value differs from one to the next.
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final void setAutoStart(final boolean autoStart) {
      setBoolean(ServiceForegroundCompat.decryptString(""), autoStart);
    }
    
    public final int getBarSize() {
      // Bar size, margin and padding all default to 8 when nothing is stored.
      return getInt(ServiceForegroundCompat.decryptString(""), 8);
    }
    
    public final void setBarSize(final int barSize) {
      setInt(ServiceForegroundCompat.decryptString(""), barSize);
    }
    
    public final int getBarMargin() {
      return getInt(ServiceForegroundCompat.decryptString(""), 8);
    }
    
    public final void setBarMargin(final int barMargin) {
      setInt(ServiceForegroundCompat.decryptString(""), barMargin);
    }
    
    public final int getBarPadding() {
      return getInt(ServiceForegroundCompat.decryptString(""), 8);
    }
    
    public final void setBarPadding(final int barPadding) {
      setInt(ServiceForegroundCompat.decryptString(""), barPadding);
    }
    
    public final boolean isShowClock() {
      // Defaults to true, unlike the battery, vibrate, sound and haptic flags that follow.
      return getBoolean(ServiceForegroundCompat.decryptString(""), true);
    }
    
    public final void setShowClock(final boolean showClock) {
      setBoolean(ServiceForegroundCompat.decryptString(""), showClock);
    }
    
    public final boolean isShowBattery() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final void setShowBattery(final boolean showBattery) {
      setBoolean(ServiceForegroundCompat.decryptString(""), showBattery);
    }
    
    public final void setLocked(final boolean locked) {
      setBoolean(ServiceForegroundCompat.decryptString(""), locked);
    }
    
    public final boolean isVibrate() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final void setVibrate(final boolean vibrate) {
      setBoolean(ServiceForegroundCompat.decryptString(""), vibrate);
    }
    
    public final boolean isSound() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final void setSound(final boolean sound) {
      setBoolean(ServiceForegroundCompat.decryptString(""), sound);
    }
    
    public final boolean isHaptic() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final void setHaptic(final boolean haptic) {
      setBoolean(ServiceForegroundCompat.decryptString(""), haptic);
    }
    
    public final boolean isDarkTheme() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final int getTextColor() {
      // Stored as an ARGB int; the default is opaque black.
      return getInt(ServiceForegroundCompat.decryptString(""), Color.BLACK);
    }
    
    public final void setTextColor(final int textColor) {
      setInt(ServiceForegroundCompat.decryptString(""), textColor);
    }
    
    public final int getBackgroundColor() {
      // The default comes from Theme.getDefaultColor on every call, so it follows the theme until
      // a colour is stored.
      return getInt(ServiceForegroundCompat.decryptString(""), Theme.getDefaultColor());
    }
    
    public final void setBackgroundColor(final int backgroundColor) {
      setInt(ServiceForegroundCompat.decryptString(""), backgroundColor);
    }
    
    public final int getAccentColor() {
      // Defaults to white, not to the static accentColor field that getIconColor uses.
      return getInt(ServiceForegroundCompat.decryptString(""), Color.WHITE);
    }
    
    public final void setAccentColor(final int accentColor) {
      setInt(ServiceForegroundCompat.decryptString(""), accentColor);
    }
    
    public final void setFullscreen(final boolean fullscreen) {
      setBoolean(ServiceForegroundCompat.decryptString(""), fullscreen);
    }
    
    public final boolean isCompact() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final void setCompact(final boolean compactMode) {
      setBoolean(ServiceForegroundCompat.decryptString(""), compactMode);
    }
    
    public final boolean isAnimated() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final void setAnimated(final boolean animatedTransitions) {
      setBoolean(ServiceForegroundCompat.decryptString(""), animatedTransitions);
    }
    
    public final boolean isRounded() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final void setRounded(final boolean roundedCornersEnable) {
      setBoolean(ServiceForegroundCompat.decryptString(""), roundedCornersEnable);
    }
    
    public final boolean isShadow() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final void setShadow(final boolean shadowEnable) {
      setBoolean(ServiceForegroundCompat.decryptString(""), shadowEnable);
    }
    
    public final boolean isClickable() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), true);
    }
    
    public final void setClickable(final boolean clickable) {
      setBoolean(ServiceForegroundCompat.decryptString(""), clickable);
    }
    
    public final boolean isPinned() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), true);
    }
    
    public final void setIconName(final String leftIconName) {
      setString(ServiceForegroundCompat.decryptString(""), leftIconName);
    }
    
    public final String getIconName() {
      // When no icon name is stored, the fixed name from ServiceForegroundCompat.decryptString is
      // returned.
      return getString(ServiceForegroundCompat.decryptString(""), ServiceForegroundCompat.decryptString(""));
    }
    
    /**
     * Accepts exactly 0 through 4; -1 or 5, for example, fails.
     */
    private static boolean isValidMode(final int mode) {
      return mode == 0 || mode == 1 || mode == 2 || mode == 3 || mode == 4;
    }
    
    public final void setMode(final int mode) {
      // An invalid mode is ignored without error, so the stored mode keeps its old value.
      if (isValidMode(mode)) setInt(ServiceForegroundCompat.decryptString(""), mode);
    }
    
    public final int getMode() {
      return getInt(ServiceForegroundCompat.decryptString(""), 0);
    }
    
    public final void setAlignment(final int alignment) {
      // Alignment is checked with the same 0 to 4 rule as mode.
      if (isValidMode(alignment)) setInt(ServiceForegroundCompat.decryptString(""), alignment);
    }
    
    public final int getAlignment() {
      return getInt(ServiceForegroundCompat.decryptString(""), 0);
    }
    
    public final void setOpacity(final int opacity) {
      // Any int is stored; callers must keep opacity in the range they expect.
      setInt(ServiceForegroundCompat.decryptString(""), opacity);
    }
    
    public final int getOpacity() {
      return getInt(ServiceForegroundCompat.decryptString(""), 0);
    }
    
    public final void setIconColor(final int iconColor) {
      setInt(ServiceForegroundCompat.decryptString(""), iconColor);
    }
    
    public final int getIconColor() {
      // Defaults to the static accentColor field, so icons use that opaque colour until one is
      // chosen.
      return getInt(ServiceForegroundCompat.decryptString(""), AppSettings.accentColor);
    }
    
    public final void setDisplayMode(final int displayMode) {
      // Only 0, 1 and 2 are stored; other values leave the setting unchanged.
      if (displayMode == 0 || displayMode == 1 || displayMode == 2) setInt(ServiceForegroundCompat.decryptString(""), displayMode);
    }
    
    public final int getSpacing() {
      return getInt(ServiceForegroundCompat.decryptString(""), 0);
    }
    
    public final void setSpacing(final int spacing) {
      setInt(ServiceForegroundCompat.decryptString(""), spacing);
    }
    
    public final void setSpacingEnabled(final boolean spacingEnabled) {
      setBoolean(ServiceForegroundCompat.decryptString(""), spacingEnabled);
    }
    
    public final boolean isWideMode() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final void setWideMode(final boolean wideMode) {
      setBoolean(ServiceForegroundCompat.decryptString(""), wideMode);
    }
    
    public final boolean isSnapEnabled() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final void setSnapEnabled(final boolean snapEnabled) {
      setBoolean(ServiceForegroundCompat.decryptString(""), snapEnabled);
    }
        
    public final boolean isTapToHide() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final int getDisplayMode() {
      return getInt(ServiceForegroundCompat.decryptString(""), 0);
    }
    
    public final void setUpdateInterval(final int updateInterval) {
      // Only 0 to 3 are stored; other values leave the setting unchanged, and getUpdateInterval
      // defaults to 0.
      if (updateInterval == 0 || updateInterval == 1 || updateInterval == 2 || updateInterval == 3) setInt(ServiceForegroundCompat.decryptString(""), updateInterval);
    }
    
    public final int getUpdateInterval() {
      return getInt(ServiceForegroundCompat.decryptString(""), 0);
    }
    
    public final int getLogicalSize() {
      // Zero or a negative stored value counts as unset: the height is then computed by
      // StatusBarUtils from the application context on each call and not saved. A stored 24 is
      // returned as 24; a stored 0 gives the computed height.
      final int savedLogicalSize = getInt(ServiceForegroundCompat.decryptString(""), 0);
      if (savedLogicalSize <= 0) {
        final Context appContext = context.getApplicationContext();
        return StatusBarUtils.getStatusBarHeight(appContext);
      }
      else return savedLogicalSize;
    }
    
    public final void setStatusBarHeight(final int logicalSize) {
      // Stores the value with no range check, unlike setStatusBarHeightIfValid.
      setInt(ServiceForegroundCompat.decryptString(""), logicalSize);
    }
    
    public final boolean isWidgetEnabled() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final void setWidgetEnabled(final boolean widgetEnabled) {
      setBoolean(ServiceForegroundCompat.decryptString(""), widgetEnabled);
    }
    
    public final boolean isAnimationEnabled() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), true);
    }
    
    public final void setAnimationEnabled(final boolean animationsEnabled) {
      setBoolean(ServiceForegroundCompat.decryptString(""), animationsEnabled);
    }
    
    public final boolean isRippleEnabled() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), true);
    }
    
    public final void setRippleEnabled(final boolean rippleEnabled) {
      setBoolean(ServiceForegroundCompat.decryptString(""), rippleEnabled);
    }
    
    public final void setBlurred(final boolean blurred) {
      setBoolean(ServiceForegroundCompat.decryptString(""), blurred);
    }
    
    public final boolean isTransparent() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final void setTransparent(final boolean transparent) {
      setBoolean(ServiceForegroundCompat.decryptString(""), transparent);
    }
    
    public final boolean isGlowing() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final void setGlowing(final boolean glowing) {
      setBoolean(ServiceForegroundCompat.decryptString(""), glowing);
    }
    
    public final boolean isPrimaryBar() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), true);
    }
    
    public final void setPrimaryBar(final boolean primaryBar) {
      setBoolean(ServiceForegroundCompat.decryptString(""), primaryBar);
    }
    
    public final boolean isSecondaryBar() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final void setSecondaryBar(final boolean secondaryBar) {
      setBoolean(ServiceForegroundCompat.decryptString(""), secondaryBar);
    }
    
    public final boolean isLeftAligned() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), true);
    }
    
    public final void setLeftAligned(final boolean leftAligned) {
      setBoolean(ServiceForegroundCompat.decryptString(""), leftAligned);
    }
    
    public final boolean isRightAligned() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), true);
    }
    
    public final void setRightAligned(final boolean rightAligned) {
      setBoolean(ServiceForegroundCompat.decryptString(""), rightAligned);
    }
    
    public final boolean isTopAligned() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final void setTopAligned(final boolean topAligned) {
      setBoolean(ServiceForegroundCompat.decryptString(""), topAligned);
    }
    
    public final boolean isBottomAligned() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), true);
    }
    
    public final void setBottomAligned(final boolean bottomAligned) {
      setBoolean(ServiceForegroundCompat.decryptString(""), bottomAligned);
    }
    
    public final boolean isCentered() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final void setCentered(final boolean centered) {
      setBoolean(ServiceForegroundCompat.decryptString(""), centered);
    }
    
    public final boolean isAutoRotate() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), true);
    }
    
    public final void setAutoRotate(final boolean autoRotate) {
      setBoolean(ServiceForegroundCompat.decryptString(""), autoRotate);
    }
    
    public final boolean isStatusBarVisible() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), true);
    }
    
    public final int getStatusBarHeight() {
      // Returns 0 when nothing is stored, with no fallback to StatusBarUtils, unlike
      // getLogicalSize.
      return getInt(ServiceForegroundCompat.decryptString(""), 0);
    }
    
    /**
     * Negative values also pass the check; 100 or more leaves the previous value in place.
     */
    public final void setStatusBarHeightIfValid(final int statusBarHeight) {
      // Only values below 100 are stored.
      if (statusBarHeight < 100) setInt(ServiceForegroundCompat.decryptString(""), statusBarHeight);
    }
    
    public final boolean isRootEnabled() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final boolean isCutoutEnabled() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final boolean isCoverEnabled() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final boolean isActivateEnabled() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final boolean isOverlayEnabled() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    public final boolean isWakeScreenEnabled() {
      return getBoolean(ServiceForegroundCompat.decryptString(""), false);
    }
    
    /**
     * Static so the constructor can call it; returns the file's first line, or null when the file
     * is missing, storage is unavailable or the file is empty, since readLine gives null at end of
     * file.
     */
    private static String readTimestampFile() {
      try {
        final File sdcard = Environment.getExternalStorageDirectory();
        final File dfile = new File(sdcard, timestampFileName);
        final BufferedReader br = new BufferedReader(new FileReader(dfile));
        final String data = br.readLine();
        br.close();
        return data;
      }
      catch (final Throwable t) { return null; }
    }
    
    /**
     * The timestamp file wins over the preference copy; with neither present the full
     * FREE_TRIAL_DURATION is returned, so an install with no recorded date counts as a fresh
     * trial.
     */
    public final int getDaysRemaining() {
      // Days left of the trial, counted from the first launch date.
      int daysRemaining = FREE_TRIAL_DURATION;
      
      String firstLaunchDate = readTimestampFile();
      if (firstLaunchDate == null) firstLaunchDate = getString(ServiceForegroundCompat.decryptString(""), null);
      if (firstLaunchDate != null) {
        // Set to 0 before parsing, so a date that fails to parse leaves no days remaining.
        daysRemaining = 0;
        try {
          final Date firstLaunch = dateFormat.parse(firstLaunchDate);
          final Date curDate = new Date();
          final long elapsedMilliseconds = curDate.getTime() - firstLaunch.getTime();
          // Integer division drops the partial day: 3.9 days elapsed counts as 3, giving 14 - 3 =
          // 11 days left.
          final long elapsedDays = elapsedMilliseconds / 86400000;
          final long daysRemaining2 = FREE_TRIAL_DURATION - elapsedDays;
          // Clamped to 0 through 14: 20 days elapsed gives -6, which becomes 0, and a first launch
          // date in the future gives more than 14, which is capped at 14.
          daysRemaining = Math.min(FREE_TRIAL_DURATION, Math.max(0, (int)daysRemaining2));
        }
        catch (final ParseException pe) { }
      }
      
      return daysRemaining;
    }
    
    /**
     * True while at least one day remains; once 14 whole days have passed getDaysRemaining returns
     * 0 and this turns false.
     */
    public final boolean isTrialActive() {
      return getDaysRemaining() > 0;
    }
}
