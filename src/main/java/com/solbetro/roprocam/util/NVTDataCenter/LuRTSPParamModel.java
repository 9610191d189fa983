/*
 * Describes one camera setting as parallel lists of device values and device descriptors, and
 * turns the raw setting name and each descriptor into text for display. A shared static context,
 * set through initContext, feeds three lookup tables that are built on first use: setting name to
 * identifier, identifier to localized title, and descriptor to localized label. The constructor
 * runs the name through the first two tables and every descriptor through the third, then works
 * out whether the setting is a two-way switch. The current selection is kept only as an index into
 * the lists. The static factories build fixed option sets for individual settings.
 */
package com.solbetro.roprocam.util.NVTDataCenter;

import android.content.Context;

import com.zxkeji.ltg.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuRTSPParamModel {
    /**
     * Shared by every instance and used to build the tables. It must be set through initContext
     * before the first model is constructed, because the title and label tables call getString on
     * it when they are first built.
     */
    private static Context m_ctx;

    /**
     * Identifier strings that name settings. The constructor stores one of these in name when the
     * incoming name is a known key of identifyDict, and they are the keys of the title table.
     */
    public static String g_rtsp_identify_tvmode                     = "TV_MODE";     // 3009
    public static String g_rtsp_identify_frequency                  = "FREQUENCY";  // 3037
    public static String g_rtsp_identify_gsensor                    = "GSENSOR";    // 2011
    public static String g_rtsp_identify_record_audio               = "MOVIE_AUDIO";// 2007
    public static String g_rtsp_identify_movie_dateimprint          = "MOVIE_DATEIMPRINT"; // 2008
    public static String g_rtsp_identify_movie_size                 = "MOVIE_SIZE";      //2002
    public static String g_rtsp_identify_photo_size                 = "PHOTO_SIZE";      //1002
    public static String g_rtsp_identify_movie_wdr                  = "MOVIE_WDR";       //2004
    public static String g_rtsp_identify_movie_cycle_rec            = "MOVIE_CYCLIC_REC";//2003
    public static String g_rtsp_identify_motion_detect              = "MOVIE_MOTION_DET";
    public static String g_rtsp_identify_exposure                   = "EV";
    public static String g_rtsp_identify_language                   = "LANGUAGE";
    // ADAS
    public static String g_rtsp_identify_adas = "ADAS";
    public static String g_rtsp_identify_parking = "PARK_GUARD";
    /**
     * This identifier is the same text as its identifyDict key, so the lookup for "Parking Record"
     * returns the name unchanged.
     */
    public static String g_rtsp_identify_timelapse = "Parking Record";
    /**
     * AUTO_POWER_OFF, SCREEN_SAVER, ADAS, Motion Time and Motion Level have titles in
     * nameLocalizableDict but no identifyDict entry, so an incoming name must already equal one of
     * these strings to get a localized title.
     */
    public static String g_rtsp_identify_auto_poweroff        = "AUTO_POWER_OFF";
    public static String g_rtsp_identify_screen_saver      = "SCREEN_SAVER";
    public static String g_rtsp_identify_motion_time      = "Motion Time";
    public static String g_rtsp_identify_motion_level     = "Motion Level";



    /**
     * Each table is built on first request and then reused for the life of the process. Later
     * calls return the cached map and ignore their context argument, so strings resolved in the
     * first build stay as they were.
     */
    private static Map<String,String> g_identifyDict;
    private static Map<String,String> g_nameLocalizableDict;
    private static Map<String,String> g_localizableDict;

    /**
     * Maps setting names as they arrive, for example "Resolution", to identifiers such as
     * "MOVIE_SIZE".
     */
    public static Map<String,String> identifyDict(Context context) {
        if (g_identifyDict == null) {
            g_identifyDict = new HashMap<>();
            g_identifyDict.put("WDR",            g_rtsp_identify_movie_wdr);
            g_identifyDict.put("Photo Size",     g_rtsp_identify_photo_size);
            g_identifyDict.put("Resolution",     g_rtsp_identify_movie_size);
            g_identifyDict.put("Looprecording",  g_rtsp_identify_movie_cycle_rec);
            g_identifyDict.put("Exposure",       g_rtsp_identify_exposure);
            g_identifyDict.put("Motion Detection",       g_rtsp_identify_motion_detect);
            g_identifyDict.put("Record Audio",    g_rtsp_identify_record_audio);
            g_identifyDict.put("Date Stamp",      g_rtsp_identify_movie_dateimprint);
            g_identifyDict.put("Gsensor", 		  g_rtsp_identify_gsensor);
            g_identifyDict.put("Language",        g_rtsp_identify_language);
            g_identifyDict.put("TV Mode",       g_rtsp_identify_tvmode);
            g_identifyDict.put("Frequency", 		g_rtsp_identify_frequency);
            g_identifyDict.put("Parking Monitor", 		g_rtsp_identify_parking);
            g_identifyDict.put("Parking Record", 		g_rtsp_identify_timelapse);
        }
        return g_identifyDict;
    }

    /**
     * Maps device descriptors to localized labels, and several spellings share one label. "ON" and
     * "1" both give the on text, and "OFF", "0" and "MUTE" all give the off text.
     */
    public static Map<String,String> localizableDict(Context context) {
        if (g_localizableDict == null) {
            g_localizableDict = new HashMap<>();
            g_localizableDict.put("ON",  context.getString(R.string.lu_setting_on));
            g_localizableDict.put("1",   context.getString(R.string.lu_setting_on));
            g_localizableDict.put("OFF", context.getString(R.string.lu_setting_off));
            g_localizableDict.put("0",   context.getString(R.string.lu_setting_off));
            g_localizableDict.put("MUTE",   context.getString(R.string.lu_setting_off));
            g_localizableDict.put("LOW", context.getString(R.string.lu_setting_low));
            g_localizableDict.put("MIDDLE", context.getString(R.string.lu_setting_medium));
            g_localizableDict.put("MED", context.getString(R.string.lu_setting_medium));
            g_localizableDict.put("HIGH", context.getString(R.string.lu_setting_high));

            // cycle record
            g_localizableDict.put("1MIN",  String.format("1%s", context.getString(R.string.lu_setting_minute)));
            // Keys 2MIN to 60MIN use the plural word, while 1MIN uses the singular. For i = 5 the
            // key "5MIN" maps to "5" followed directly by the plural string, with no space
            // between.
            for (int i = 2 ; i < 61 ; i++) {
                 String key = String.format("%dMIN", i);
                 g_localizableDict.put(key,  String.format("%d%s", i, context.getString(R.string.lu_setting_minutes)));
            }
            // language
            g_localizableDict.put("EN", context.getString(R.string.lu_setting_language_en));
            // Two-letter language codes map to their localized language names. A code missing here
            // falls back to itself in the constructor.
            g_localizableDict.put("FR", context.getString(R.string.lu_setting_language_fr));
            g_localizableDict.put("ES", context.getString(R.string.lu_setting_language_es));
            g_localizableDict.put("PO", context.getString(R.string.lu_setting_language_po));
            g_localizableDict.put("DE", context.getString(R.string.lu_setting_language_de));
            g_localizableDict.put("IT", context.getString(R.string.lu_setting_language_it));
            g_localizableDict.put("SC", context.getString(R.string.lu_setting_language_sc));
            g_localizableDict.put("TC", context.getString(R.string.lu_setting_language_tc));
            g_localizableDict.put("RU", context.getString(R.string.lu_setting_language_ru));
            g_localizableDict.put("JP", context.getString(R.string.lu_setting_language_jp));
            g_localizableDict.put("VN", context.getString(R.string.lu_setting_language_vn));
        }
        return g_localizableDict;
    }

    /**
     * Keyed by identifiers, not raw names, so it is queried only after identifyDict has translated
     * the name.
     */
    public static Map<String,String> nameLocalizableDict(Context context) {
        if (g_nameLocalizableDict == null) {
            g_nameLocalizableDict = new HashMap<>();
            g_nameLocalizableDict.put(g_rtsp_identify_photo_size,       context.getString(R.string.lu_setting_title_photosize));
            g_nameLocalizableDict.put(g_rtsp_identify_movie_size,       context.getString(R.string.lu_setting_title_moviesize));
            g_nameLocalizableDict.put(g_rtsp_identify_movie_cycle_rec,  context.getString(R.string.lu_setting_title_cycle_record));
            g_nameLocalizableDict.put(g_rtsp_identify_exposure,         context.getString(R.string.lu_setting_title_exposure));
            g_nameLocalizableDict.put(g_rtsp_identify_gsensor,          context.getString(R.string.lu_setting_title_gsensor));
            g_nameLocalizableDict.put(g_rtsp_identify_language,         context.getString(R.string.lu_setting_title_language));
            g_nameLocalizableDict.put(g_rtsp_identify_tvmode, 			context.getString(R.string.lu_setting_title_tv_mode));
            g_nameLocalizableDict.put(g_rtsp_identify_parking, 			context.getString(R.string.lu_setting_title_parking));
            g_nameLocalizableDict.put(g_rtsp_identify_frequency, 		context.getString(R.string.lu_setting_title_frequency));
            g_nameLocalizableDict.put(g_rtsp_identify_record_audio, 	context.getString(R.string.lu_setting_title_record_audio));
            g_nameLocalizableDict.put(g_rtsp_identify_movie_dateimprint,context.getString(R.string.lu_setting_title_dateimprint));
            g_nameLocalizableDict.put(g_rtsp_identify_motion_detect,    context.getString(R.string.lu_setting_title_motion_detect));
            g_nameLocalizableDict.put(g_rtsp_identify_motion_time,      context.getString(R.string.lu_setting_title_motion_time));
            g_nameLocalizableDict.put(g_rtsp_identify_motion_level,     context.getString(R.string.lu_setting_title_motion_level));

            g_nameLocalizableDict.put(g_rtsp_identify_auto_poweroff,       context.getString(R.string.lu_setting_title_auto_poweroff));
            g_nameLocalizableDict.put(g_rtsp_identify_screen_saver,           context.getString(R.string.lu_setting_title_screen_saver));
            g_nameLocalizableDict.put(g_rtsp_identify_movie_wdr,        context.getString(R.string.lu_setting_title_wdr));
            g_nameLocalizableDict.put(g_rtsp_identify_adas,        context.getString(R.string.lu_setting_title_adas));
            g_nameLocalizableDict.put(g_rtsp_identify_timelapse,        context.getString(R.string.lu_setting_title_timelapse));
        }
        return g_nameLocalizableDict;
    }



    // data
    public int cmd                    = 0;
    /**
     * Holds the identifier after translation, or the raw name when no translation exists.
     */
    public String name                = "";
    /**
     * The localized title, or name itself when the title table has no entry.
     */
    public String nameDescrib         = "";
    // 方便记录使用
    public int curIndex               = 0;
    private String curValue            = "";
    private String curDescrib          = "";
    public boolean isSwitch           = false;

    /**
     * The three lists are parallel: index i in each refers to the same option.
     */
    public List<String> paramValueArr;
    public List<String> paramDevDescribArr;
    public List<String> paramLocalDescribArr;

    public LuRTSPParamModel(int nCmd, String nName, List<String> values, List<String> describs) {
        super();
        cmd = nCmd;
        // A known raw name is replaced by its identifier, so "Looprecording" becomes
        // "MOVIE_CYCLIC_REC". An unknown name is kept as given.
        if (identifyDict(m_ctx).containsKey(nName)) {
            name = identifyDict(m_ctx).get(nName);
        } else {
            name = nName;
        }

        // The title lookup uses the translated name, so "Looprecording" finds the cycle-record
        // title. Without an entry, the identifier itself is shown.
        if (nameLocalizableDict(m_ctx).containsKey(name)) {
            nameDescrib = nameLocalizableDict(m_ctx).get(name);
        } else {
            nameDescrib = name;
        }

        // Both lists are stored by reference and must stay the same length, since an index into
        // one selects the matching entry in the other.
        paramValueArr = values;
        paramDevDescribArr = describs;
        // True only for exactly two descriptors that form an ON/OFF or 1/0 pair, in either order.
        // ["OFF","ON"] gives true and ["OFF","LOW"] gives false. Three entries give false even if
        // ON and OFF are among them.
        isSwitch = describs.size() == 2 &&
                (  (describs.contains("ON") && describs.contains("OFF"))
                        || (describs.contains("1") && describs.contains("0")));
        Map<String,String> ldict = localizableDict(m_ctx);
        List<String> localDescribs = new ArrayList<String>();
        // Builds the display list at the same positions as the descriptors. A descriptor with no
        // table entry, such as "12M" or "+2/3", is used as its own label.
        for (int i = 0, len = describs.size();i < len;i++ ) {
            String s = ldict.get(describs.get(i));
            if (s == null) {
                s = describs.get(i);
            }
            localDescribs.add(s);
        }
        paramLocalDescribArr = localDescribs;
    }

    /**
     * Must be called before any model is created or the title or label table is first requested. A
     * later call does not rebuild tables that already exist.
     */
    public static void initContext(Context ctx) {
        m_ctx = ctx;
    }

    /**
     * Returns the position of value in the device value list, or 0 when it is absent, so an
     * unknown value selects the first option rather than signalling a miss.
     */
    public int indexForValue(String value) {
        if (paramValueArr.contains(value)) {
            return paramValueArr.indexOf(value);
        }
        return 0;
    }

    /**
     * Any out-of-range index, negative ones included, gives an empty string instead of throwing.
     */
    public String valueForIndex(int index) {
        if (index >= 0 && index < paramValueArr.size()) {
            return paramValueArr.get(index);
        } else {
            return "";
        }
    }

    public String localValueForIndex(int index) {
        if (index >= 0 && index < paramLocalDescribArr.size()) {
            return paramLocalDescribArr.get(index);
        } else {
            return "";
        }
    }

    /**
     * A null or unknown value leaves curIndex unchanged, so the previous selection stays in force.
     * With duplicate values the first match wins.
     */
    public void setCurValue(String value) {
        if (value != null && paramValueArr.contains(value)) {
            curIndex = paramValueArr.indexOf(value);
        }
    }

    public String getCurValue() {
        return valueForIndex(curIndex);
    }

    /**
     * Returns the localized label at curIndex, or an empty string if curIndex is out of range.
     */
    public String getCurDescrib() {
        return localValueForIndex(curIndex);
    }

    /**
     * Reads the raw device descriptor at curIndex, not the localized label, so the result is true
     * only for "ON" or "1". For a switch built from ["OFF","ON"] with curIndex 1 it returns true.
     */
    public boolean isPoweron() {
        if (curIndex >= 0 && curIndex < paramDevDescribArr.size()) {
            String state = paramDevDescribArr.get(curIndex);
            return state.equals("ON") || state.equals("1");
        } else {
            return false;
        }
    }

    /**
     * Each factory fills values with the positions "0" upward and describs with the matching
     * descriptors, then passes them to the constructor with its own command number and identifier.
     */
    public static LuRTSPParamModel localPhotoResModel(int nCmd) {
        List<String> values = new ArrayList<String>();
        List<String> describs = new ArrayList<String>();

        // Photo sizes have no entry in the label table, so they are shown as written. Value "3"
        // shows "5M".
        values.add("0"); describs.add("12M");
        values.add("1"); describs.add("10M");
        values.add("2"); describs.add("8M");
        values.add("3"); describs.add("5M");
        values.add("4"); describs.add("3M");
        values.add("5"); describs.add("2MHD");
        values.add("6"); describs.add("VGA");
        values.add("7"); describs.add("1M");

        return new LuRTSPParamModel(1002, g_rtsp_identify_photo_size, values, describs);
    }

    public static LuRTSPParamModel localVideoResModel(int nCmd) {
        List<String> values = new ArrayList<String>();
        List<String> describs = new ArrayList<String>();

        values.add("0"); describs.add("1080P");
        values.add("1"); describs.add("720P");
        values.add("2"); describs.add("WVGA");

        return new LuRTSPParamModel(2002, g_rtsp_identify_movie_size, values, describs);
    }

    public static LuRTSPParamModel localCycleRecordModel(int nCmd) {
        List<String> values = new ArrayList<String>();
        List<String> describs = new ArrayList<String>();

        values.add("0"); describs.add("OFF");
        // "1MIN" gets the singular label, while "3MIN" and "5MIN" get the plural ones built by the
        // loop in localizableDict. "OFF" gets the off label.
        values.add("1"); describs.add("1MIN");
        values.add("2"); describs.add("3MIN");
        values.add("3"); describs.add("5MIN");

        return new LuRTSPParamModel(2003, g_rtsp_identify_movie_cycle_rec, values, describs);
    }

    public static LuRTSPParamModel localRecordAudioModel(int nCmd) {
        List<String> values = new ArrayList<String>();
        List<String> describs = new ArrayList<String>();

        // This OFF/ON pair makes isSwitch true and lets isPoweron report on for value "1".
        values.add("0"); describs.add("OFF");
        values.add("1"); describs.add("ON");

        return new LuRTSPParamModel(2007, g_rtsp_identify_record_audio, values, describs);
    }
    public static LuRTSPParamModel localMovieTimestampModel(int nCmd) {
        List<String> values = new ArrayList<String>();
        List<String> describs = new ArrayList<String>();
        values.add("0"); describs.add("OFF");
        values.add("1"); describs.add("ON");
        return new LuRTSPParamModel(2008, g_rtsp_identify_movie_dateimprint, values, describs);
    }

    public static LuRTSPParamModel localExposureModel(int nCmd) {
        List<String> values = new ArrayList<String>();
        List<String> describs = new ArrayList<String>();
        // Thirteen steps run from +2.0 down to -2.0 in thirds, so value "6" is "+0.0". None of
        // them has a table entry, so the labels are shown as written.
        values.add("0"); describs.add("+2.0");
        values.add("1"); describs.add("+5/3");
        values.add("2"); describs.add("+4/3");
        values.add("3"); describs.add("+1.0");
        values.add("4"); describs.add("+2/3");
        values.add("5"); describs.add("+1/3");
        values.add("6"); describs.add("+0.0");
        values.add("7"); describs.add("-1/3");
        values.add("8"); describs.add("-2/3");
        values.add("9"); describs.add("-1.0");
        values.add("10"); describs.add("-4/3");
        values.add("11"); describs.add("-5/3");
        values.add("12"); describs.add("-2.0");
        return new LuRTSPParamModel(2005, g_rtsp_identify_exposure, values, describs);
    }
    public static LuRTSPParamModel localWDRModel(int nCmd) {
        List<String> values = new ArrayList<String>();
        List<String> describs = new ArrayList<String>();
        values.add("0"); describs.add("OFF");
        values.add("1"); describs.add("ON");
        return new LuRTSPParamModel(2004, g_rtsp_identify_movie_wdr, values, describs);
    }

    public static LuRTSPParamModel localTVModel(int nCmd) {
        List<String> values = new ArrayList<String>();
        List<String> describs = new ArrayList<String>();

        // Neither descriptor has a table entry, so NTSC and PAL are shown as written and isSwitch
        // is false.
        values.add("0"); describs.add("NTSC");
        values.add("1"); describs.add("PAL");

        return new LuRTSPParamModel(3009, g_rtsp_identify_tvmode, values, describs);
    }

    public static LuRTSPParamModel localFrequencyModel(int nCmd) {
        List<String> values = new ArrayList<String>();
        List<String> describs = new ArrayList<String>();

        values.add("0"); describs.add("50HZ");
        values.add("1"); describs.add("60HZ");

        return new LuRTSPParamModel(3037, g_rtsp_identify_frequency, values, describs);
    }

    public static LuRTSPParamModel localParkingModel(int nCmd) {
        List<String> values = new ArrayList<String>();
        List<String> describs = new ArrayList<String>();

        // "MIDDLE" maps to the medium label. With four descriptors isSwitch is false, and
        // isPoweron is false at every index because none of them is ON or 1.
        values.add("0"); describs.add("OFF");
        values.add("1"); describs.add("LOW");
        values.add("2"); describs.add("MIDDLE");
        values.add("3"); describs.add("HIGH");
        return new LuRTSPParamModel(3038, g_rtsp_identify_parking, values, describs);
    }
    public static LuRTSPParamModel localGSensorModel(int nCmd) {
        List<String> values = new ArrayList<String>();
        List<String> describs = new ArrayList<String>();
        // The same four levels as the parking model, under the G-sensor identifier.
        values.add("0"); describs.add("OFF");
        values.add("1"); describs.add("LOW");
        values.add("2"); describs.add("MIDDLE");
        values.add("3"); describs.add("HIGH");
        return new LuRTSPParamModel(2011, g_rtsp_identify_gsensor, values, describs);
    }
}
