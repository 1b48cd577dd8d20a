/*
 * Unit checks for the service's helpers: the AT receiver and parser, CsmUtil's hex, integer,
 * client and XML helpers, the XREG parser, and the coex manager's frequency and bit-list
 * conversions. Each test feeds literal inputs and asserts the outputs, including null, short and
 * malformed cases.
 */
package com.intel.cws.cwsservicemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Xml;

import java.io.StringReader;
import java.util.BitSet;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

public class HelpersTest extends ServiceTestBase {
    @Test
    public void atReceiverKeepsTheLastCoexReportAndAtParserSplitsAnswers() {
        // Before any coex broadcast the receiver answers "ERROR"; afterwards it returns the
        // CoexInfo string of the latest broadcast.
        CsmATCmdMgr.ATReceiver receiver = new CsmATCmdMgr.ATReceiver(mApp);
        assertEquals("ERROR", receiver.getResponse());
        mApp.sendBroadcast(new Intent("intel.intent.action.ACTION_COEX_INFO")
                .putExtra("CoexInfo", "+XNRTCWSI: 1,2400,2480"));
        idle();
        assertEquals("+XNRTCWSI: 1,2400,2480", receiver.getResponse());

        boot();
        // ATParser is a non-static inner class, so it is built on the instance that getInstance
        // returns after boot.
        CsmATCmdMgr.ATParser parser = CsmATCmdMgr.getInstance(mApp).new ATParser();
        // The split on colon and comma keeps the space after the colon, so the second piece is "
        // 2", not "2".
        assertArrayEquals(new String[] {"+XREG", " 2", "1", "7"}, parser.parseString("+XREG: 2,1,7"));
        assertNull(parser.parseString(null));
    }

    @Test
    public void csmUtilConvertsHexAndNumbersAndChecksClients() {
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFB}, CsmUtil.hexStringToByteArray("0AfB"));
        // An odd-length string drops its last digit: "ABC" gives the single byte 0xAB.
        assertArrayEquals(new byte[] {(byte) 0xAB}, CsmUtil.hexStringToByteArray("ABC"));
        assertNull(CsmUtil.hexStringToByteArray(null));
        assertEquals("0a00ff", CsmUtil.byteArrayToHexString(new byte[] {0x0A, 0x00, (byte) 0xFF}));
        assertNull(CsmUtil.byteArrayToHexString(null));
        // A blank string gives the default, while spaces around a number are accepted.
        assertEquals(-1, CsmUtil.parseIntValueFromString(" ", -1));
        assertEquals(42, CsmUtil.parseIntValueFromString(" 42 ", -1));

        assertTrue(CsmUtil.checkClient("BT", CsmContext.CSM_ID_BT));
        assertTrue(CsmUtil.checkClient("GPS", CsmContext.CSM_ID_GPS));
        assertTrue(CsmUtil.checkClient("NFC", CsmContext.CSM_ID_NFC));
        assertTrue(CsmUtil.checkClient("WiFi", CsmContext.CSM_ID_WIFI));
        assertTrue(CsmUtil.checkClient("WiFi-Offload", CsmContext.CSM_ID_WIFI_OFFLOAD));
        // The name has to match the given id, and the modem id is refused even under its own name.
        assertFalse(CsmUtil.checkClient("BT", CsmContext.CSM_ID_WIFI));
        assertFalse(CsmUtil.checkClient("Modem", CsmContext.CSM_ID_MODEM));
    }

    @Test(expected = IllegalStateException.class)
    public void csmUtilReadsTagsAndSkipsSubtrees() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(
                "<coex><version>2</version><skip><a>1</a><b/></skip><empty></empty></coex>"));
        parser.nextTag();
        parser.nextTag();
        assertEquals("2", CsmUtil.readTag(parser, "version", null));
        parser.nextTag();
        // skip passes over the whole skip subtree, a and b included, and stops on skip's end tag,
        // so getName still reads "skip".
        CsmUtil.skip(parser);
        assertEquals("skip", parser.getName());
        parser.nextTag();
        // An element without text reads as an empty string, not null.
        assertEquals("", CsmUtil.readTag(parser, "empty", null));
        CsmUtil.skip(parser);
    }

    @Test
    public void xregAnswersAndReportsAreParsed() {
        ATCmdATXREG xreg = new ATCmdATXREG();
        // "+XREG: 2,1,7,BAND_LTE_7" splits into tag, " 2", "1", "7" and the band. The read form
        // takes state 1 and act 7 after the first value, while the URC form "+XREG: 5,2" starts at
        // state and leaves the band empty.
        assertTrue(xreg.parseReadCmd("+XREG: 2,1,7,BAND_LTE_7".split("[:,]")));
        assertEquals(1, xreg.getState());
        assertEquals(7, xreg.getAct());
        assertEquals(ATCmdATXREG.LTE_BAND_7, xreg.getBand());
        assertTrue(xreg.parseURCCmd("+XREG: 5,2".split("[:,]")));
        assertEquals(5, xreg.getState());
        assertEquals(2, xreg.getAct());
        assertEquals("", xreg.getBand());

        // Too few fields, or a non-number where state or act stands, makes either parser return
        // false.
        assertFalse(xreg.parseReadCmd("+XREG: 2".split("[:,]")));
        assertFalse(xreg.parseURCCmd(new String[] {"+XREG"}));
        assertFalse(xreg.parseReadCmd("+XREG: 2,x,7".split("[:,]")));
        assertFalse(xreg.parseURCCmd("+XREG: 1,LTE".split("[:,]")));
    }

    @Test
    @Config(application = CoexApp.class)
    public void coexManagerConvertsFrequenciesAndBitLists() {
        boot();
        CsmCoexMgr coex = CsmCoexMgr.getInstance(null);

        // Only exact 2.4 GHz channel centres map: 2412 is channel 1 and 2484 is channel 14, while
        // 2413 and a 5 GHz frequency give 0.
        assertEquals(1, coex.frequencyToWifiChannel(2412));
        assertEquals(14, coex.frequencyToWifiChannel(2484));
        assertEquals(0, coex.frequencyToWifiChannel(2413));
        assertEquals(0, coex.frequencyToWifiChannel(5180));
        assertEquals(1, coex.frequencyToWifiChannelFineGrained(2410, 2));
        assertEquals(0, coex.frequencyToWifiChannelFineGrained(2430, 1));
        assertEquals(0, coex.frequencyToWifiChannelFineGrained(2400, 5));
        assertEquals(0x3FF, coex.frequencyToWifiChannelBitmap(2450, 2495, 10));
        assertEquals(0x3FFE, coex.frequencyToWifiChannelBitmap(2401, 2422, 10));
        assertEquals(0x3FFF, coex.frequencyToWifiChannelBitmap(2430, 2440, 10));
        assertEquals(0, coex.frequencyToWifiChannelBitmap(0, 9999, 10));
        assertEquals(0x3FFF, coex.frequencyToWifiChannelBitmap(2412, 2412, 10));

        BitSet bits = new BitSet();
        bits.set(1);
        bits.set(3);
        bits.set(5);
        // Braces and spaces are accepted. Parsing stops at the first entry that is not a number,
        // so in {2,x,4} only bit 2 is set and the 4 is lost.
        assertEquals(bits, coex.stringToBitSet("{1, 3,5}", 10));
        assertEquals(BitSet.valueOf(new long[] {4}), coex.stringToBitSet("{2,x,4}", 10));
    }
}
