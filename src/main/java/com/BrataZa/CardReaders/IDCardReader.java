/*
 * Wraps a serial-port ID card reader: a native library opens the device, and the Java side layers
 * blocking-free polled reads and draining writes over the returned descriptor. A caller first
 * calls openSerialPort, which fills mFd and the two streams; read, write and closeSerialPort all
 * dereference those streams and fail with a NullPointerException if called before it. Photo bytes
 * go through parsePhoto, which hands them and sKey to the native decoder and turns the filled
 * buffer into a Bitmap. parseCountry and parseNation turn raw card field codes into Chinese
 * display names for the caller to place into card records.
 */
package com.BrataZa.CardReaders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base reader that holds the serial port streams and shared lookup helpers. GetwltBmp decodes
 * photo data through parsePhoto; the other public reader methods here return empty, false, null
 * or 0 and do nothing else; the protected serial and parsing helpers do the actual work.
 */
public class IDCardReader {
    /**
     * Used as the log tag when the native open fails; protected and non-final, so a subclass can
     * give its own tag.
     */
    protected String TAG = "IDCardReader";
    /**
     * Set once in the constructor and used only by displayError as the owner of the AlertDialog.
     */
    private Context mContext = null;
    // self
    protected boolean isOpen = false;
    /**
     * Passed unchanged as the key argument to the native photo decoder in parsePhoto, so it must
     * be set before any photo is decoded.
     */
    protected String sKey = "";
    protected int CODE = 0;
    // SerialPort
    protected String PATH = "/dev/ttySAC3";
    protected int BAUDRATE = 115200;
    // SerialPort
    private FileDescriptor mFd;
    /**
     * Null until openSerialPort succeeds, and every helper that reads, writes or closes the port
     * uses these fields directly without a null check.
     */
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    static {
        // Runs when the class is first initialised, before any constructor; if the library cannot
        // be found the JVM throws UnsatisfiedLinkError and no instance can be created.
        System.loadLibrary("IDCardReaderya");
    }

    /**
     * Static native call that opens the device at the given path; openSerialPort treats a null
     * return as failure.
     */
    private static native FileDescriptor open(String path, int baudrate, int flags);

    /**
     * Instance-level native close, called by closeSerialPort only after both Java streams have
     * been closed.
     */
    private native void close();

    protected native String stringFromJNI(byte[] sourceData, byte[] outData, int length);

    /**
     * File-path form of the photo decoder; parsePhoto uses the in-memory WltToBmpBuffer form
     * instead.
     */
    protected native int WltToBmp(String wlt, String bmp, String key);

    /**
     * Native photo decoder that writes its output into the caller's bmp array; its int result is
     * not checked by parsePhoto.
     */
    protected native int WltToBmpBuffer(byte[] wltData, byte[] bmp, String key);

    /**
     * Only stores the context; the port is not opened here, so openSerialPort must be called
     * separately before any I/O helper.
     */
    public IDCardReader(Context theContext) {
        mContext = theContext;
    }

    public void PowerOnReader() {
    }

    public void PowerOffReader() {
    }

    public String getReaderPowerStatus() {
        return "";
    }

    public String ReadCardID() {
        return "";
    }

    public String ReadSAMID(String[] sRet) {
        return "";
    }

    public boolean InitReader(byte[] byLicBuf) {
        return false;
    }

    public void ReleaseReader() {
    }

    public IDCardInfo ReadBaseCardInfo(String[] sRet) {
        return null;
    }

    public IDCardInfo ReadAllCardInfo(String[] sRet) {
        return null;
    }

    /**
     * Delegates to parsePhoto, so it can return null when the decoded buffer is not a valid image,
     * because BitmapFactory.decodeByteArray returns null for undecodable data.
     */
    public Bitmap GetwltBmp(byte[] wltbyte) {
        return parsePhoto(wltbyte);
    }

    public int ResetCard(int nReaderSlot, byte[] pRecvDatas, int[] nRecvLen){
        return 0;
    }

    public int TransApduCommand(int nReaderSlot, byte[] pSendDatas, int nSendLen, byte[] pRecvDatas, int[] nRecvLen){
        return 0;
    }

    /**
     * Maps an uppercase three-letter code to a Chinese place name with a string switch; the match
     * is exact and case-sensitive, so "CHN" gives 中国 but "chn" falls through and is returned as
     * "chn". A null code throws NullPointerException, since switching on a null String does.
     */
    protected String parseCountry(String code) {
        // Seeding the result with the input makes any unmatched code come back unchanged instead
        // of empty, so callers always get something to display.
        String Country = code;
        switch (code) {
            case "AFG":
                Country = "阿富汗";
                break;
            case "ALA":
                Country = "奥兰群岛";
                break;
            case "ALB":
                Country = "阿尔巴尼亚";
                break;
            case "DZA":
                Country = "阿尔及利亚";
                break;
            case "ASM":
                Country = "美属萨摩亚";
                break;
            case "AND":
                Country = "安道尔";
                break;
            case "AGO":
                Country = "安哥拉";
                break;
            case "AIA":
                Country = "安圭拉";
                break;
            case "ATA":
                Country = "南极洲";
                break;
            case "ATG":
                Country = "安提瓜和巴布达";
                break;
            case "ARG":
                Country = "阿根廷";
                break;
            case "ARM":
                Country = "亚美尼亚";
                break;
            case "ABW":
                Country = "阿鲁巴";
                break;
            case "AUS":
                Country = "澳大利亚";
                break;
            case "AUT":
                Country = "奥地利";
                break;
            case "AZE":
                Country = "阿塞拜疆";
                break;
            case "BHS":
                Country = "巴哈马";
                break;
            case "BHR":
                Country = "巴林";
                break;
            case "BGD":
                Country = "孟加拉";
                break;
            case "BRB":
                Country = "巴巴多斯";
                break;
            case "BLR":
                Country = "白俄罗斯";
                break;
            case "BEL":
                Country = "比利时";
                break;
            case "BLZ":
                Country = "伯利兹";
                break;
            case "BEN":
                Country = "贝宁";
                break;
            case "BMU":
                Country = "百慕大";
                break;
            case "BTN":
                Country = "不丹";
                break;
            case "BOL":
                Country = "玻利维亚";
                break;
            case "BES":
                Country = "荷兰加勒比区";
                break;
            case "BIH":
                Country = "波黑";
                break;
            case "BWA":
                Country = "博茨瓦纳";
                break;
            case "BVT":
                Country = "布韦岛";
                break;
            case "BRA":
                Country = "巴西";
                break;
            case "VGB":
                Country = "英属维尔京群岛";
                break;
            case "IOT":
                Country = "英属印度洋领地";
                break;
            case "BRN":
                Country = "文莱";
                break;
            case "BGR":
                Country = "保加利亚";
                break;
            case "BFA":
                Country = "布基纳法索";
                break;
            case "MMR":
                Country = "缅甸";
                break;
            case "BDI":
                Country = "布隆迪";
                break;
            case "KHM":
                Country = "柬埔寨";
                break;
            case "CMR":
                Country = "喀麦隆";
                break;
            case "CAN":
                Country = "加拿大";
                break;
            case "CPV":
                Country = "佛得角";
                break;
            case "CYM":
                Country = "开曼群岛";
                break;
            case "CAF":
                Country = "中非";
                break;
            case "TCD":
                Country = "乍得";
                break;
            case "CHL":
                Country = "智利";
                break;
            case "CHN":
                Country = "中国";
                break;
            case "HKG":
                Country = "香港";
                break;
            case "MAC":
                Country = "澳门";
                break;
            case "CXR":
                Country = "圣诞岛";
                break;
            case "CCK":
                Country = "科科斯群岛";
                break;
            case "COL":
                Country = "哥伦比亚";
                break;
            case "COM":
                Country = "科摩罗";
                break;
            case "COG":
                Country = "刚果(布)";
                break;
            case "COD":
                Country = "刚果(金)";
                break;
            case "COK":
                Country = "库克群岛";
                break;
            case "CRI":
                Country = "哥斯达黎加";
                break;
            case "CIV":
                Country = "科特迪瓦";
                break;
            case "HRV":
                Country = "克罗地亚";
                break;
            case "CUB":
                Country = "古巴";
                break;
            case "CYP":
                Country = "塞浦路斯";
                break;
            case "CZE":
                Country = "捷克";
                break;
            case "DNK":
                Country = "丹麦";
                break;
            case "DJI":
                Country = "吉布提";
                break;
            case "DMA":
                Country = "多米尼克";
                break;
            case "DOM":
                Country = "多米尼加";
                break;
            case "ECU":
                Country = "厄瓜多尔";
                break;
            case "EGY":
                Country = "埃及";
                break;
            case "SLV":
                Country = "萨尔瓦多";
                break;
            case "GNQ":
                Country = "赤道几内亚";
                break;
            case "ERI":
                Country = "厄立特里亚";
                break;
            case "EST":
                Country = "爱沙尼亚";
                break;
            case "ETH":
                Country = "埃塞俄比亚";
                break;
            case "FLK":
                Country = "马尔维纳斯群岛（ 福克兰）";
                break;
            case "FRO":
                Country = "法罗群岛";
                break;
            case "FJI":
                Country = "斐济群岛";
                break;
            case "FIN":
                Country = "芬兰";
                break;
            case "FRA":
                Country = "法国";
                break;
            case "GUF":
                Country = "法属圭亚那";
                break;
            case "PYF":
                Country = "法属波利尼西亚";
                break;
            case "ATF":
                Country = "法属南部领地";
                break;
            case "GAB":
                Country = "加蓬";
                break;
            case "GMB":
                Country = "冈比亚";
                break;
            case "GEO":
                Country = "格鲁吉亚";
                break;
            case "DEU":
                Country = "德国";
                break;
            case "GHA":
                Country = "加纳";
                break;
            case "GIB":
                Country = "直布罗陀";
                break;
            case "GRC":
                Country = "希腊";
                break;
            case "GRL":
                Country = "格陵兰";
                break;
            case "GRD":
                Country = "格林纳达";
                break;
            case "GLP":
                Country = "瓜德罗普";
                break;
            case "GUM":
                Country = "关岛";
                break;
            case "GTM":
                Country = "危地马拉";
                break;
            case "GGY":
                Country = "根西岛";
                break;
            case "GIN":
                Country = "几内亚";
                break;
            case "GNB":
                Country = "几内亚比绍";
                break;
            case "GUY":
                Country = "圭亚那";
                break;
            case "HTI":
                Country = "海地";
                break;
            case "HMD":
                Country = "赫德岛和麦克唐纳群岛";
                break;
            case "VAT":
                Country = "梵蒂冈";
                break;
            case "HND":
                Country = "洪都拉斯";
                break;
            case "HUN":
                Country = "匈牙利";
                break;
            case "ISL":
                Country = "冰岛";
                break;
            case "IND":
                Country = "印度";
                break;
            case "IDN":
                Country = "印尼";
                break;
            case "IRN":
                Country = "伊朗";
                break;
            case "IRQ":
                Country = "伊拉克";
                break;
            case "IRL":
                Country = "爱尔兰";
                break;
            case "IMN":
                Country = "马恩岛";
                break;
            case "ISR":
                Country = "以色列";
                break;
            case "ITA":
                Country = "意大利";
                break;
            case "JAM":
                Country = "牙买加";
                break;
            case "JPN":
                Country = "日本";
                break;
            case "JEY":
                Country = "泽西岛";
                break;
            case "JOR":
                Country = "约旦";
                break;
            case "KAZ":
                Country = "哈萨克斯坦";
                break;
            case "KEN":
                Country = "肯尼亚";
                break;
            case "KIR":
                Country = "基里巴斯";
                break;
            case "KOR":
                Country = "韩国";
                break;
            case "KWT":
                Country = "科威特";
                break;
            case "KGZ":
                Country = "吉尔吉斯斯坦";
                break;
            case "LAO":
                Country = "老挝";
                break;
            case "LVA":
                Country = "拉脱维亚";
                break;
            case "LBN":
                Country = "黎巴嫩";
                break;
            case "LSO":
                Country = "莱索托";
                break;
            case "LBR":
                Country = "利比里亚";
                break;
            case "LBY":
                Country = "利比亚";
                break;
            case "LIE":
                Country = "列支敦士登";
                break;
            case "LTU":
                Country = "立陶宛";
                break;
            case "LUX":
                Country = "卢森堡";
                break;
            case "MKD":
                Country = "马其顿";
                break;
            case "MDG":
                Country = "马达加斯加";
                break;
            case "MWI":
                Country = "马拉维";
                break;
            case "MYS":
                Country = "马来西亚";
                break;
            case "MDV":
                Country = "马尔代夫";
                break;
            case "MLI":
                Country = "马里";
                break;
            case "MLT":
                Country = "马耳他";
                break;
            case "MHL":
                Country = "马绍尔群岛";
                break;
            case "MTQ":
                Country = "马提尼克";
                break;
            case "MRT":
                Country = "毛里塔尼亚";
                break;
            case "MUS":
                Country = "毛里求斯";
                break;
            case "MYT":
                Country = "马约特";
                break;
            case "MEX":
                Country = "墨西哥";
                break;
            case "FSM":
                Country = "密克罗尼西亚联邦";
                break;
            case "MDA":
                Country = "摩尔多瓦";
                break;
            case "MCO":
                Country = "摩纳哥";
                break;
            case "MNG":
                Country = "蒙古国";
                break;
            case "MNE":
                Country = "黑山";
                break;
            case "MSR":
                Country = "蒙塞拉特岛";
                break;
            case "MAR":
                Country = "摩洛哥";
                break;
            case "MOZ":
                Country = "莫桑比克";
                break;
            case "NAM":
                Country = "纳米比亚";
                break;
            case "NRU":
                Country = "瑙鲁";
                break;
            case "NPL":
                Country = "尼泊尔";
                break;
            case "NLD":
                Country = "荷兰";
                break;
            case "NCL":
                Country = "新喀里多尼亚";
                break;
            case "NZL":
                Country = "新西兰";
                break;
            case "NIC":
                Country = "尼加拉瓜";
                break;
            case "NER":
                Country = "尼日尔";
                break;
            case "NGA":
                Country = "尼日利亚";
                break;
            case "NIU":
                Country = "纽埃";
                break;
            case "NFK":
                Country = "诺福克岛";
                break;
            case "MNP":
                Country = "北马里亚纳群岛";
                break;
            case "PRK":
                Country = "朝鲜";
                break;
            case "NOR":
                Country = "挪威";
                break;
            case "OMN":
                Country = "阿曼";
                break;
            case "PAK":
                Country = "巴基斯坦";
                break;
            case "PLW":
                Country = "帕劳";
                break;
            case "PSE":
                Country = "巴勒斯坦";
                break;
            case "PAN":
                Country = "巴拿马";
                break;
            case "PNG":
                Country = "巴布亚新几内亚";
                break;
            case "PRY":
                Country = "巴拉圭";
                break;
            case "PER":
                Country = "秘鲁";
                break;
            case "PHL":
                Country = "菲律宾";
                break;
            case "PCN":
                Country = "皮特凯恩群岛";
                break;
            case "POL":
                Country = "波兰";
                break;
            case "PRT":
                Country = "葡萄牙";
                break;
            case "PRI":
                Country = "波多黎各";
                break;
            case "QAT":
                Country = "卡塔尔";
                break;
            case "REU":
                Country = "留尼汪";
                break;
            case "ROU":
                Country = "罗马尼亚";
                break;
            case "RUS":
                Country = "俄罗斯";
                break;
            case "RWA":
                Country = "卢旺达";
                break;
            case "BLM":
                Country = "圣巴泰勒米岛";
                break;
            case "SHN":
                Country = "圣赫勒拿";
                break;
            case "KNA":
                Country = "圣基茨和尼维斯";
                break;
            case "LCA":
                Country = "圣卢西亚";
                break;
            case "MAF":
                Country = "法属圣马丁";
                break;
            case "SPM":
                Country = "圣皮埃尔和密克隆";
                break;
            case "VCT":
                Country = "圣文森特和格林纳丁斯";
                break;
            case "WSM":
                Country = "萨摩亚";
                break;
            case "SMR":
                Country = "圣马力诺";
                break;
            case "STP":
                Country = "圣多美和普林西比";
                break;
            case "SAU":
                Country = "沙特阿拉伯";
                break;
            case "SEN":
                Country = "塞内加尔";
                break;
            case "SRB":
                Country = "塞尔维亚";
                break;
            case "SYC":
                Country = "塞舌尔";
                break;
            case "SLE":
                Country = "塞拉利昂";
                break;
            case "SGP":
                Country = "新加坡";
                break;
            case "SVK":
                Country = "斯洛伐克";
                break;
            case "SVN":
                Country = "斯洛文尼亚";
                break;
            case "SLB":
                Country = "所罗门群岛";
                break;
            case "SOM":
                Country = "索马里";
                break;
            case "SSD":
                Country = "南苏丹";
                break;
            case "ZAF":
                Country = "南非";
                break;
            case "SGS":
                Country = "南乔治亚岛和南桑威奇群岛";
                break;
            case "ESP":
                Country = "西班牙";
                break;
            case "LKA":
                Country = "斯里兰卡";
                break;
            case "SDN":
                Country = "苏丹";
                break;
            case "SUR":
                Country = "苏里南";
                break;
            case "SJM":
                Country = "斯瓦尔巴群岛和扬马延岛";
                break;
            case "SWZ":
                Country = "斯威士兰";
                break;
            case "SWE":
                Country = "瑞典";
                break;
            case "CHE":
                Country = "瑞士";
                break;
            case "SYR":
                Country = "叙利亚";
                break;
            case "TWN":
                Country = "中华民国（台湾）";
                break;
            case "TJK":
                Country = "塔吉克斯坦";
                break;
            case "TZA":
                Country = "坦桑尼亚";
                break;
            case "THA":
                Country = "泰国";
                break;
            case "TLS":
                Country = "东帝汶";
                break;
            case "TGO":
                Country = "多哥";
                break;
            case "TKL":
                Country = "托克劳";
                break;
            case "TON":
                Country = "汤加";
                break;
            case "TTO":
                Country = "特立尼达和多巴哥";
                break;
            case "TUN":
                Country = "突尼斯";
                break;
            case "TUR":
                Country = "土耳其";
                break;
            case "TKM":
                Country = "土库曼斯坦";
                break;
            case "TCA":
                Country = "特克斯和凯科斯群岛";
                break;
            case "TUV":
                Country = "图瓦卢";
                break;
            case "UGA":
                Country = "乌干达";
                break;
            case "UKR":
                Country = "乌克兰";
                break;
            case "ARE":
                Country = "阿联酋";
                break;
            case "GBR":
                Country = "英国";
                break;
            case "USA":
                Country = "美国";
                break;
            case "UMI":
                Country = "美国本土外小岛屿";
                break;
            case "URY":
                Country = "乌拉圭";
                break;
            case "UZB":
                Country = "乌兹别克斯坦";
                break;
            case "VUT":
                Country = "瓦努阿图";
                break;
            case "VEN":
                Country = "委内瑞拉";
                break;
            case "VNM":
                Country = "越南";
                break;
            case "VIR":
                Country = "美属维尔京群岛";
                break;
            case "WLF":
                Country = "瓦利斯和富图纳";
                break;
            case "ESH":
                Country = "西撒哈拉";
                break;
            case "YEM":
                Country = "也门";
                break;
            case "ZMB":
                Country = "赞比亚";
                break;
            case "ZWE":
                Country = "津巴布韦";
                break;
        }
        // Either the matched name or, for an unknown code such as "XYZ", the original "XYZ".
        return Country;
    }

    /**
     * Maps a numeric code to a Chinese name; recognised values are 1 through 56, 97 and 98, and
     * any other value, such as 0 or 57, gives an empty string.
     */
    protected String parseNation(int code) {
        // Empty default is what the caller receives for any code not listed below, unlike
        // parseCountry, which echoes the input.
        String nation = "";
        switch (code) {
            case 1:
                nation = "汉";
                break;
            case 2:
                nation = "蒙古";
                break;
            case 3:
                nation = "回";
                break;
            case 4:
                nation = "藏";
                break;
            case 5:
                nation = "维吾尔";
                break;
            case 6:
                nation = "苗";
                break;
            case 7:
                nation = "彝";
                break;
            case 8:
                nation = "壮";
                break;
            case 9:
                nation = "布依";
                break;
            case 10:
                nation = "朝鲜";
                break;
            case 11:
                nation = "满";
                break;
            case 12:
                nation = "侗";
                break;
            case 13:
                nation = "瑶";
                break;
            case 14:
                nation = "白";
                break;
            case 15:
                nation = "土家";
                break;
            case 16:
                nation = "哈尼";
                break;
            case 17:
                nation = "哈萨克";
                break;
            case 18:
                nation = "傣";
                break;
            case 19:
                nation = "黎";
                break;
            case 20:
                nation = "傈僳";
                break;
            case 21:
                nation = "佤";
                break;
            case 22:
                nation = "畲";
                break;
            case 23:
                nation = "高山";
                break;
            case 24:
                nation = "拉祜";
                break;
            case 25:
                nation = "水";
                break;
            case 26:
                nation = "东乡";
                break;
            case 27:
                nation = "纳西";
                break;
            case 28:
                nation = "景颇";
                break;
            case 29:
                nation = "柯尔克孜";
                break;
            case 30:
                nation = "土";
                break;
            case 31:
                nation = "达斡尔";
                break;
            case 32:
                nation = "仫佬";
                break;
            case 33:
                nation = "羌";
                break;
            case 34:
                nation = "布朗";
                break;
            case 35:
                nation = "撒拉";
                break;
            case 36:
                nation = "毛南";
                break;
            case 37:
                nation = "仡佬";
                break;
            case 38:
                nation = "锡伯";
                break;
            case 39:
                nation = "阿昌";
                break;
            case 40:
                nation = "普米";
                break;
            case 41:
                nation = "塔吉克";
                break;
            case 42:
                nation = "怒";
                break;
            case 43:
                nation = "乌孜别克";
                break;
            case 44:
                nation = "俄罗斯";
                break;
            case 45:
                nation = "鄂温克";
                break;
            case 46:
                nation = "德昂";
                break;
            case 47:
                nation = "保安";
                break;
            case 48:
                nation = "裕固";
                break;
            case 49:
                nation = "京";
                break;
            case 50:
                nation = "塔塔尔";
                break;
            case 51:
                nation = "独龙";
                break;
            case 52:
                nation = "鄂伦春";
                break;
            case 53:
                nation = "赫哲";
                break;
            case 54:
                nation = "门巴";
                break;
            case 55:
                nation = "珞巴";
                break;
            case 56:
                nation = "基诺";
                break;
            case 97:
                nation = "其他";
                break;
            case 98:
                nation = "外国血统中国籍人士";
                break;
        }
        return nation;
    }

    /**
     * The output buffer has a fixed length of 38862 + 2 bytes whatever the size of wltData, and
     * the whole array, including any bytes the native decoder leaves at zero, is handed to
     * BitmapFactory.
     */
    protected Bitmap parsePhoto(byte[] wltData) {

        byte[] bmpData = new byte[38862 + 2];

        // The native return code is ignored; success is judged only by whether the filled buffer
        // decodes as an image in the next step.
        WltToBmpBuffer(wltData, bmpData, sKey);

        // Returns null when the bytes do not form a decodable image, so callers of parsePhoto and
        // GetwltBmp must handle a null Bitmap.
        return BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length);
    }

    /**
     * Closes the input stream, then the output stream, then the native handle; an IOException from
     * either stream is printed and skips any stream close after it, but the native close below
     * still runs because the catch falls through.
     */
    protected void closeSerialPort() {
        try
        {
            mFileInputStream.close();
            mFileOutputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Placed after the try/catch so the native side is released even when a stream close
        // threw.
        close();
    }

    /**
     * Opens the device by absolute path through native code and wraps the descriptor in input and
     * output streams; it either returns true or throws, never returning false.
     */
    protected boolean openSerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        mFd = IDCardReader.open(device.getAbsolutePath(), baudrate, flags);
        if (mFd == null)
        {
            Log.e(TAG, "native open returns null");
            // The exception carries no message, so the preceding log line is the only record of
            // why the open failed.
            throw new IOException();
        }
        // Both streams wrap the same descriptor, so closing one may affect the other;
        // closeSerialPort closes both anyway before the native close.
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
        return true;
    }


    private InputStream getInputStream() {
        return mFileInputStream;
    }

    private OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    /**
     * Collects exactly recvLen bytes into recvBuf, polling every 10 ms; returns 0 once the count
     * is reached and 2 if waitTime milliseconds pass first, leaving any partial data in recvBuf.
     * For recvLen 10, chunks of 4 and 6 bytes give 0; only 4 bytes before the deadline give 2.
     * With recvLen 0 nothing is ever counted, so the call waits out the timeout and returns 2.
     */
    protected int read(byte[] recvBuf, int recvLen, long waitTime) throws IOException {
        long lBeginTime = System.currentTimeMillis();
        long lCurrentTime = 0;
        int nRet = 0;
        int nReadedSize = 0;
        while (true) {
            // Reading only when bytes are already waiting keeps the loop from blocking inside
            // read, so the timeout check below is always reached.
            if (mFileInputStream.available() > 0) {
                // The length asked for shrinks as data arrives, so later chunks fill the rest of
                // the buffer without running past recvLen.
                nRet = mFileInputStream.read(recvBuf, nReadedSize, recvLen - nReadedSize);
                if (nRet > 0) {
                    nReadedSize += nRet;
                    // Tested only after bytes were added, so the method returns as soon as the
                    // last needed byte lands.
                    if (recvLen == nReadedSize) {
                        return 0;
                    }
                }
            }
            try {
                // Sleeps between polls even after a partial read, so the actual wait can exceed
                // waitTime by up to one 10 ms step.
                Thread.sleep(10);
                lCurrentTime = System.currentTimeMillis();
                // Elapsed time is measured from the start of the call, not from the last byte
                // received, so a slow but steady reply still times out.
                if ((lCurrentTime - lBeginTime) > waitTime) {
                    return 2;
                }
            } catch (InterruptedException e) {
                // An interrupt is only printed; the loop continues and still ends by count or
                // timeout.
                e.printStackTrace();
            }

        }
    }


    /**
     * Accumulates whatever arrives for the full waitTime and returns the total byte count; it
     * never returns early, so a waitTime of 500 always costs about 500 ms, and a silent port
     * yields 0.
     */
    protected int read(byte[] recvBuf, long waitTime) throws IOException {
        long lBeginTime = System.currentTimeMillis();
        long lCurrentTime = 0;
        int nRet = 0;
        int nReadedSize = 0;
        while (true) {
            if (mFileInputStream.available() > 0) {
                // Each pass takes every byte already waiting, so a long reply is not cut short.
                nRet = mFileInputStream.read(recvBuf, nReadedSize, mFileInputStream.available());
                // A zero or negative read adds nothing, so the count reflects only bytes actually
                // stored in recvBuf.
                if (nRet > 0) {
                    nReadedSize += nRet;
                }
            }
            try {
                Thread.sleep(10);
                lCurrentTime = System.currentTimeMillis();
                if ((lCurrentTime - lBeginTime) > waitTime) {
                    // The only exit; the return value is the number of bytes stored from offset 0,
                    // which the caller uses as the reply length.
                    return nReadedSize;
                }
            } catch (InterruptedException e) {
                // As in the other read, an interrupt does not end the wait.
                e.printStackTrace();
            }

        }
    }

    /**
     * Discards any bytes still waiting on the input before sending, so leftovers from an earlier
     * exchange are not read back as the start of the reply to this command; then writes the first
     * nLen bytes of data.
     */
    protected void write(byte[] data, int nLen) throws IOException {
        while(mFileInputStream.available() > 0) { //清空端口
            // Reads one byte at a time until available reports zero; bytes that arrive after this
            // check are not discarded.
            mFileInputStream.read();
        }
        mFileOutputStream.write(data, 0,  nLen);
    }

    /**
     * Same drain-then-send sequence as the length form, but writes the whole array.
     */
    protected void write(byte[] data) throws IOException {

        while(mFileInputStream.available() > 0) { //清空端口
            mFileInputStream.read();
        }
        mFileOutputStream.write(data);
    }

    /**
     * Builds and shows a modal dialog on mContext with the given message; the OK listener does
     * nothing beyond the default dismiss. Because show is called directly, mContext must be able
     * to host a window and the call must run on the UI thread.
     */
    private void displayError(String sMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Error");
        builder.setMessage(sMsg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }


}
