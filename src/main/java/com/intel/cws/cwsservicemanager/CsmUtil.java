/*
 * Static helpers for the service manager: hex conversion in both directions, integer parsing with
 * a fallback, XML pull-parser helpers and a client name/ID check. Intents passed to
 * csmBroadcastIntent are held in a shared list until csmBroadcastPendingIntents runs. That call
 * marks boot as complete and sends every held intent as a sticky broadcast to the current user.
 * From then on, new intents are sent at once. Both methods hold the list's lock while reading or
 * setting the flag, so an intent is either queued before the flush or sent directly after it.
 */
package com.intel.cws.cwsservicemanager;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CsmUtil {
	private static final String TAG = "CWS_SERVICE_MGR";
	private static final String BT_CLIENT = "BT";
	private static final String NFC_CLIENT = "NFC";
        private static final String GPS_CLIENT = "GPS";
	private static final String WIFI_CLIENT = "WiFi";
	private static final String WIFI_OFFLOAD_CLIENT = "WiFi-Offload";

	/**
	 * Read once when the class loads, so changing the log level later does not turn debug logging
	 * on or off here.
	 */
	private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);
	/**
	 * Only touched while holding the lock on mIntents, and it only goes from false to true.
	 */
	private static boolean mIsBootCompleted = false;
	private static ArrayList<CsmIntent> mIntents = new ArrayList<CsmIntent>();

	// ****************************************************************************
	/// Conversion methods
	// ****************************************************************************
        public static byte[] hexStringToByteArray(String s) {
            // A null input gives null rather than an empty array.
            byte[] b = null;
            if (null != s) {
                int length = s.length();
                // An odd length drops the last character: "ABC" gives one byte, 0xAB. A non-hex
                // pair throws NumberFormatException.
                length /= 2;
                b = new byte[length];
                for (int i = 0; i < length; i++) {
                    // Example: "0aff" gives {0x0a, (byte)0xff}, which is {10, -1}.
                    b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
                }
            }

            return b;
        }

        public static int parseIntValueFromString ( String aString, int valIfEmpty ) {
            int retValue = valIfEmpty;
            // A null string throws here. Blank or whitespace-only input returns valIfEmpty, " 42 "
            // returns 42, and non-numeric text throws NumberFormatException.
            if (!aString.trim().isEmpty()) {
                retValue = Integer.parseInt(aString.trim());
            }
            return retValue;
        }

        public static String byteArrayToHexString(byte[] b) {
            String hexStr = null;
            if (b != null) {
                StringBuffer sb = new StringBuffer();
                // Masking makes each byte 0..255, and adding 0x100 forces three hex digits so
                // substring(1) keeps exactly two. For example, 10 becomes "10a" then "0a", and -1
                // becomes "1ff" then "ff".
                for (int i = 0; i < b.length; i++)
                    sb.append(Integer.toHexString((b[i] & 0xFF) + 0x100).substring(1));
                hexStr = sb.toString();
            }
            return hexStr;
        }

        /**
         * Keeps each queued intent with the caller's context, because the flush later runs without
         * any caller context of its own.
         */
        private static class CsmIntent {
            private Context mContext = null;
            private Intent mIntent = null;
        }

        /****************************************************************************
        /// Intent broadcasting related methods
        ****************************************************************************/
        /*
         * Called by Cws services to queue or broadcast CWS internal intents
         * based on boot complete status
         */
        public static void csmBroadcastIntent(Intent intent, Context context) {
            if(context != null && intent != null) {
                synchronized(mIntents) {
                    if (mIsBootCompleted) {
                        // Sticky, so receivers that register later still get the last intent for
                        // this action.
                        context.sendStickyBroadcastAsUser(intent, UserHandle.CURRENT);
                    } else {
                        if (DEBUG)
                            Log.d(TAG, "Boot not completed - storing intent: " + intent.getAction());
                        CsmIntent csmIntent = new CsmIntent();
                        csmIntent.mContext = context;
                        csmIntent.mIntent = intent;
                        mIntents.add(csmIntent);
                    }
                }
            } else {
                 Log.e(TAG, "csmBroadcastIntent - invalid parameter");
            }
        }

        /*
         * Called by CwsServiceMgr's receiver class after recieving boot
         * complete intents
         */
        public static void csmBroadcastPendingIntents() {
            synchronized(mIntents) {
                // The size is taken under the lock, and the same lock blocks any add, so the count
                // stays valid for the loop.
                int nbrOfPendingIntents = mIntents.size();
                // Set before sending, so a caller blocked on the lock sends its intent directly
                // instead of queueing it after the flush.
                mIsBootCompleted = true;
                if (DEBUG)
                    Log.d(TAG, "csmBroadcastPendingIntents: " + nbrOfPendingIntents);

                for(int i = 0; i < nbrOfPendingIntents; i++) {
                    CsmIntent currentCsmIntent = mIntents.get(i);
                    try {
                        if (DEBUG)
                            Log.d(TAG, "Broadcasting intent: " + currentCsmIntent.mIntent.getAction());
                        currentCsmIntent.mContext.sendStickyBroadcastAsUser(currentCsmIntent.mIntent, UserHandle.CURRENT);
                    } catch (NullPointerException ex) {
                        Log.e(TAG, "NullPointerException in csmBroadcastPendingIntents - " + ex);
                    }
                }

                // Cleared after the loop, so entries that failed are dropped rather than retried.
                mIntents.clear();
            }
        }

        // ****************************************************************************
        /// Xml Parser Helper Methods
        // ****************************************************************************
        public static String readTag(XmlPullParser parser, String tag, String nameSpace) throws IOException, XmlPullParserException {
            // The parser must be on the start tag named tag. It is left on the matching end tag,
            // and any mismatch throws XmlPullParserException.
            parser.require(XmlPullParser.START_TAG, nameSpace, tag);
            String value = readText(parser);
            if (DEBUG) Log.d (TAG, "readTag " + tag + " : " + value);
            parser.require(XmlPullParser.END_TAG, nameSpace, tag);
            return value;
        }

        public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            // An empty element gives "". If a child element comes first, "" is returned with the
            // parser on that child, so readTag's END_TAG check then fails.
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        // Skip an Xml tag and all its descendents
        public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // Counts the open elements, starting with the current one. The loop ends on the end
            // tag that matches the start tag.
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                }
            }
        }


    /**
      * Check that the client name passed in parameter is a valid client
      * Parameters:
      * clientName : the client name (to check).
      * clientID : the client ID
      * Returns:
      * true if valid client - false otherwise
      */
    public static boolean checkClient(String clientName, byte clientID) {
        // The name and the ID must match the same client. Names are case-sensitive, so "wifi"
        // fails, and a null name throws.
        return (clientName.equals(BT_CLIENT) && CsmContext.CSM_ID_BT == clientID) ||
                (clientName.equals(GPS_CLIENT) && CsmContext.CSM_ID_GPS == clientID) ||
                (clientName.equals(NFC_CLIENT) && CsmContext.CSM_ID_NFC == clientID) ||
                (clientName.equals(WIFI_CLIENT) && CsmContext.CSM_ID_WIFI == clientID) ||
                (clientName.equals(WIFI_OFFLOAD_CLIENT) && CsmContext.CSM_ID_WIFI_OFFLOAD == clientID);
    }
}
