/*
 * Turns incoming SMS broadcasts into Notification objects and hands each one to a
 * NotificationPopup that is held only through a soft reference, so the receiver does no work once
 * that listener has been reclaimed. onReceive takes the PDU array from the intent extras and
 * builds one SmsMessage per entry. It then resolves the sender to a contact name and looks up a
 * conversation thread id through a query on the static Uri constants. A found thread id becomes a
 * click intent that opens that thread; otherwise a fallback intent built from an action, a
 * category and a MIME type is used.
 */
package com.taltelio.android.wp7bar;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;

import com.taltelio.android.wp7barfree.R;
import com.taltelio.android.wp7bar.util.PrefsHelper;

import java.lang.ref.SoftReference;

/**
 * Receives SMS broadcasts and translates them into {@link Notification}s,
 * then handed over to a {@link NotificationPopup} instance for further handling.
 *
 */
public final class SmsMessageReceiver extends BroadcastReceiver {
    public static final String TAG;
    public static final String PACKAGE_NAME =
            SmsMessageReceiver.class.getPackage().getName();
    
    // Provider
    public static final String idColumn = PrefsHelper.unscramble(ServiceForegroundCompat.decode(""));
    private static final String authority = PrefsHelper.unscramble(ServiceForegroundCompat.decode(""));
    private static final String pathSegment = PrefsHelper.unscramble(ServiceForegroundCompat.decode(""));
    
    // Uris
    public static final Uri smsBaseUri = Uri.parse(PrefsHelper.unscramble(ServiceForegroundCompat.decode("")));
    /**
     * Each derived Uri appends a segment to a base Uri declared above it, and static initializers
     * run in textual order, so moving one of these before its base would pass a null base.
     */
    public static final Uri smsUri = Uri.withAppendedPath(smsBaseUri, pathSegment);
    public static final Uri threadsBaseUri = Uri.parse(PrefsHelper.unscramble(ServiceForegroundCompat.decode("")));
    public static final Uri threadsUri = Uri.withAppendedPath(threadsBaseUri, pathSegment);
    public static final Uri conversationsBaseUri = Uri.parse(PrefsHelper.unscramble(ServiceForegroundCompat.decode("")));
    public static final Uri conversationUri = Uri.withAppendedPath(conversationsBaseUri,
            PrefsHelper.unscramble(ServiceForegroundCompat.decode("")));
    public static final Uri conversationIntentUri = Uri.withAppendedPath(conversationsBaseUri,
            PrefsHelper.unscramble(ServiceForegroundCompat.decode("")));
    
    /**
     * Soft reference so this receiver never keeps the popup alive by itself; once it is cleared,
     * every broadcast is ignored.
     */
    private final SoftReference<NotificationPopup> listenerRef;

    public SmsMessageReceiver(final NotificationPopup listener) {
        super();
        listenerRef = new SoftReference<NotificationPopup>(listener);
    }

    // Returns the name of a contact from the given phone number.
    private static final String lookupContactName(final Context context, final String phoneNumber) {
        // Null is returned when either argument is null, when the query throws
        // IllegalArgumentException or yields no cursor, or when no row matches; otherwise the
        // single projected column of the first matching contact is returned.
        String name = null; // Could not get contact name from phone number.
        
        if (phoneNumber != null && context != null) {
            // The number is URI-encoded so characters such as '+' or '#' stay inside the path
            // segment instead of altering the Uri's structure.
            final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[] { ServiceForegroundCompat.decode("") }, null, null, null);
            } catch (IllegalArgumentException e) {}
            if (cursor != null) {
                name = cursor.moveToFirst() ? cursor.getString(cursor
                        .getColumnIndex(ServiceForegroundCompat.decode(""))) : null;
                cursor.close();
            }
        }
        return name;
    }

    // Quick and dirty way of getting the thread id from the given phone
    // number.
    private synchronized static final long lookupThreadId(
            final Context context, final String phoneNumber) {
        // There are three outcomes: 0 when phoneNumber is null, Integer.MAX_VALUE when the query
        // throws, returns no cursor or finds no row, and otherwise the first column of the first
        // row. The method is synchronized on the class, so concurrent lookups run one at a time.
        long threadId = 0L; // Indicates invalid thread id.
        if (phoneNumber != null) {
            final String queryKey = PrefsHelper.unscramble(ServiceForegroundCompat.decode(""));
            final Uri.Builder builder = conversationUri.buildUpon();
            builder.appendQueryParameter(queryKey, phoneNumber);
            final String[] columns = new String[] { idColumn };
            Cursor cursor = null;
            
            try {
                cursor = context.getContentResolver().query(builder.build(),
                        columns, null, null, null);
            } catch (IllegalArgumentException e) { }
            
            if (cursor != null) {
                 // The finally block closes the cursor even if reading the first row throws.
                 try {
                     threadId = cursor.moveToFirst() ? cursor.getLong(0)
                             : Integer.MAX_VALUE; // Indicates invalid thread
                                                  // id when given phone number
                                                  // not found.
                 } finally {
                     cursor.close();
                 }
            } else {
                threadId = Integer.MAX_VALUE;
            }
        }
        return threadId;
    }

    // Creates a pending intent which opens a thread on click.
    private static final PendingIntent createThreadIntent(
            final Context context, final String phoneNumber) {
        PendingIntent intent = null;
        final long thread_id;
        try {
            // Integer.MAX_VALUE from the lookup and an IllegalStateException both end here with a
            // null PendingIntent; the caller then uses its fallback intent.
            thread_id = lookupThreadId(context, phoneNumber);
            if (thread_id == Integer.MAX_VALUE) {
                return intent;
            }
        } catch (IllegalStateException e) {
            return intent;
        }
        final Intent notificationIntent = new Intent(ServiceForegroundCompat.decode(""));
        final Uri.Builder builder = conversationIntentUri.buildUpon();
        // The thread id becomes the last path segment; for example, id 42 gives the conversation
        // intent Uri followed by "/42".
        builder.appendPath(Long.toString(thread_id));
        notificationIntent.setData(builder.build());
        // The activity is launched from a notification rather than from an activity context, which
        // requires FLAG_ACTIVITY_NEW_TASK.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        return intent;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // The referent is read once, so the same listener instance serves the whole broadcast even
        // if the reference is cleared meanwhile.
        final NotificationPopup listener = listenerRef.get();
        if (listenerRef == null || listener == null)
            return;

        if (intent == null)
            return;

        final String action = intent.getAction();
        if (action == null)
            return;

        // Only the action declared by NotificationPopup is handled; any other action leaves
        // without doing anything.
        if (!action.equals(NotificationPopup.SMS_ACTION)) {
            // Not a proper intent.
            return;
        }

        // Get sms message passed in from intent call.
        final Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        final Object[] pdus = (Object[]) extras.get(PrefsHelper.unscramble(ServiceForegroundCompat.decode("")));
        if (pdus == null)
            return;
        // The count drives the loop and is also stored as notification.number for every message
        // built from this broadcast.
        final int count = pdus.length;

        for (int i = 0; i < count; i++) {
            SmsMessage message = null;
            try {
                // The byte[] cast and the PDU parsing both sit inside the try, so a mistyped or
                // malformed entry is skipped and the remaining entries are still processed.
                message = SmsMessage.createFromPdu((byte[]) pdus[i]);
            } catch (Throwable e) {
                // Invalid SMS PDU.
                continue;
            }
            if (message == null)
                continue;
            
            // Get the display message.
            String messageBody = null;
            String fromAddress = null;

            try {
                // If either getter throws, it is replaced by a fixed string from
                // ServiceForegroundCompat.decode, so the null check below only sees nulls that the
                // getters returned themselves.
                fromAddress = message.getOriginatingAddress();
            } catch (Throwable e) {
                fromAddress = ServiceForegroundCompat.decode("");
            }
            try {
                messageBody = message.getMessageBody().toString();
            } catch (Throwable e) {
                messageBody = ServiceForegroundCompat.decode("");
            }

            // This return leaves the whole broadcast, not just the current PDU, when both address
            // and body are null.
            if (messageBody == null && fromAddress == null)
                return;

            // Get from name of contact.
            String name = null;
            // The raw address is shown when no contact matches or the contact name is empty; a
            // null or empty address is used unchanged as the name.
            if (fromAddress != null && fromAddress.length() > 0) {
                name = lookupContactName(context, fromAddress);
                if (name == null || name.length() <= 0) {
                    name = fromAddress;
                }
            } else {
                name = fromAddress;
            }

            // Construct Notification object from SMS message.
            final Notification notification = new Notification();
            // The ticker text is the contact name or address, then a fixed separator, then the
            // message body.
            notification.tickerText = (name) + ServiceForegroundCompat.decode("")
                    + messageBody;
            // For example, a broadcast carrying three PDUs produces three notifications, each with
            // number 3.
            notification.number = count;
            notification.when = System.currentTimeMillis();
            notification.icon = R.drawable.stat_notify_sms;

            // Create PendingIntent to jump to recipient's message on click,
            // falling back to the messaging app itself.
            PendingIntent contentIntent = createThreadIntent(context, fromAddress);
            if (contentIntent == null) {
                final Intent viewIntent = new Intent(ServiceForegroundCompat.decode(""));
                viewIntent.addCategory(ServiceForegroundCompat.decode(""));
                viewIntent.setType(PrefsHelper.unscramble(ServiceForegroundCompat.decode("")));
                contentIntent = PendingIntent.getActivity(context, 0, viewIntent, 0);
            }
            notification.contentIntent = contentIntent;
            // A missing contentIntent ends the whole broadcast without enqueuing this notification
            // or any later one.
            if (notification.contentIntent == null)
                return;

            // Give the notification to the NotificationPopup listener.
            listener.enqueueNotification(notification, context.getPackageName());
        }
    }

    static {
        // TAG is declared final without an initializer, so it must be assigned exactly once here.
        TAG = SmsMessageReceiver.class.getSimpleName();
    }
}
