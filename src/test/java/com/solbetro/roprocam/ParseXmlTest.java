/*
 * Feeds ParseXml hand-written camera replies and checks each parser's result. Command answers are
 * wrapped by function in a Function root and list answers by list in a LIST root, the two roots
 * the parsers meet. The last test feeds the empty string that a failed request leaves and expects
 * each parser's empty result.
 */
package com.solbetro.roprocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solbetro.roprocam.util.NVTDataCenter.LuRTSPParamModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

import x1.Studio.Xml.ParseXml;

@RunWith(RobolectricTestRunner.class)
public class ParseXmlTest {
    private final ParseXml p = new ParseXml();

    @Before
    public void context() throws Exception {
        TestCamera.get();
        // LuRTSPParamModel is given the application context before any model is parsed.
        LuRTSPParamModel.initContext(RuntimeEnvironment.getApplication());
    }

    private static String function(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n" + body + "\n</Function>\n";
    }

    private static String list(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n" + body + "\n</LIST>\n";
    }

    @Test
    public void valueStatusAndStringReplies() {
        // readStringXmlOut returns Value when there is one (12). Without Value it returns Status
        // (-256), and a reply whose root is not Function gives -1.
        assertEquals(12, p.readStringXmlOut(function("<Cmd>2016</Cmd>\n<Status>0</Status>\n<Value>12</Value>")));
        assertEquals(-256, p.readStringXmlOut(function("<Cmd>9999</Cmd>\n<Status>-256</Status>")));
        assertEquals(-1, p.readStringXmlOut("<LIST><SSID>x</SSID></LIST>"));
        // 32000000000 is beyond the int range, which is why the long variant is used.
        assertEquals(32000000000L, p.readStringXmlOutLong(function("<Cmd>8106</Cmd>\n<Status>0</Status>\n<Value>32000000000</Value>")));
        String version = function("<Cmd>3012</Cmd>\n<Status>0</Status>\n<String>V1.0</String>");
        assertEquals("V1.0", p.readStringXmlOutString(version));
        // With no String element the result is null.
        assertNull(p.readStringXmlOutString(function("<Cmd>3012</Cmd>\n<Status>0</Status>")));
        Map<String, String> dict = p.parseToDict(list("<SSID>CAM</SSID><PASSPHRASE>12345678</PASSPHRASE>"));
        assertEquals("CAM 12345678", dict.get("SSID") + " " + dict.get("PASSPHRASE"));
        // parseToDict maps each child tag to its text, and returns null for input that is not XML.
        assertNull(p.parseToDict("not xml"));
    }

    @Test
    public void listReplies() {
        // parse pairs each Cmd with the Status after it, keyed by the command number.
        Map<Integer, Integer> status = p.parse(function("<Cmd>2003</Cmd>\n<Status>1</Status>\n<Cmd>2004</Cmd>\n<Status>0</Status>"));
        assertEquals(Integer.valueOf(1), status.get(2003));
        assertEquals(Integer.valueOf(0), status.get(2004));

        // parseBasicSetting keys items by LuRTSPParamModel's identifiers, so the item named
        // Looprecording lands under g_rtsp_identify_movie_cycle_rec. Its Index values become
        // paramValueArr and its Id values become paramDevDescribArr, both in list order.
        LuRTSPParamModel loop = p.parseBasicSetting(list("<Item><Cmd>2003</Cmd><Name>Looprecording</Name><MenuList>"
                + "<Option><Index>0</Index><Id>OFF</Id></Option><Option><Index>1</Index><Id>1MIN</Id></Option>"
                + "</MenuList></Item>")).get(LuRTSPParamModel.g_rtsp_identify_movie_cycle_rec);
        assertEquals(2003, loop.cmd);
        assertEquals(Arrays.asList("0", "1"), loop.paramValueArr);
        assertEquals(Arrays.asList("OFF", "1MIN"), loop.paramDevDescribArr);

        // The size list has no Cmd element, yet the model still gets command 2002 and the
        // movie-size name.
        LuRTSPParamModel size = p.parseResCapacityXMLData(list("<Item><Name>1080P</Name><Index>0</Index></Item>"
                + "<Item><Name>720P</Name><Index>1</Index></Item>"));
        assertEquals(2002, size.cmd);
        assertEquals(LuRTSPParamModel.g_rtsp_identify_movie_size, size.name);
        assertEquals(Arrays.asList("0", "1"), size.paramValueArr);
        assertEquals(Arrays.asList("1080P", "720P"), size.paramDevDescribArr);

        // parseFileList gives one map per File, keyed by the element names, and keeps the
        // backslashes in FPATH.
        Map<String, String> file = p.parseFileList(list("<ALLFile><File>\n<NAME>a.MOV</NAME>\n"
                + "<FPATH>A:\\CARDV\\MOVIE\\a.MOV</FPATH>\n<SIZE>5</SIZE>\n<TIME>2026/12/17 10:15:00</TIME>\n"
                + "</File></ALLFile>")).get(0);
        assertEquals("a.MOV A:\\CARDV\\MOVIE\\a.MOV 5 2026/12/17 10:15:00",
                file.get("NAME") + " " + file.get("FPATH") + " " + file.get("SIZE") + " " + file.get("TIME"));
    }

    @Test
    public void emptyReplyOfAFailedRequestGivesNothing() {
        // On an empty reply the numeric readers give -1 and the string and dictionary readers give
        // null. The collection parsers give an empty collection, except parseResCapacityXMLData,
        // which gives null.
        assertEquals(-1, p.readStringXmlOut(""));
        assertEquals(-1L, p.readStringXmlOutLong(""));
        assertNull(p.readStringXmlOutString(""));
        assertNull(p.parseToDict(""));
        assertTrue(p.parse("").isEmpty());
        assertTrue(p.parseBasicSetting("").isEmpty());
        assertNull(p.parseResCapacityXMLData(""));
        assertTrue(p.parseFileList("").isEmpty());
    }
}
