/*
 * Holds one radio cell's identifiers, frequencies and signal readings as nullable boxed fields,
 * where null means the value was not reported. It also turns them into ordered label-to-value maps
 * for display. showValues builds the identifier, frequency and signal map in a fixed order, and
 * can describe frequencies through ArfcnUtil, EarfcnUtil and NR_ArfcnUtil; in compact mode it pads
 * or strips the location keys. signals builds a separate signal map and fills gaps from a map
 * passed in. isEquals and hasId work on the identifier pairs, while mergeFrom and copyFrom move
 * field values across by reflection.
 */
package com.meltara.flutter.plugins.cellular;

import android.os.Build;

import com.blankj.utilcode.util.StringUtils;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 用于展示的基站信息类
 */
public class Cell {
    /**
     * Both are "-" but serve different roles: noValue is the placeholder value for padded location
     * keys in compact mode, and split joins the two parts of a split ECI, CI, NCI or BSIC.
     */
    static final String noValue = "-";
    static final String split = "-";
    /**
     * Each pair must match, character for character, the keys that showValues puts, or padding
     * would add duplicate labels and the final strip would miss them.
     */
    static final String[] NR_LOCS = new String[]{"NR-TAC", "NR-CI"};
    static final String[] LTE_LOCS = new String[]{"TAC", "ECI"};
    static final String[] CDMA_LOCS = new String[]{"BID", "SID"};
    static final String[] LAC_CI = new String[]{"LAC", "CI"};

    //基站信息的创建时间
    public long time = System.currentTimeMillis();

    /**
     * The NR fields are read by showValues only when running on API level 29 or higher.
     */
    public Integer nr_tac;
    public Integer nr_pci;
    public Long nci;
    public Integer nrarfcn;

    /**
     * In showValues and signals the two Ec/Io values are divided by 10 before display, so cdmaecio
     * = -75 shows as "-7.5".
     */
    public Integer cdmadbm;
    public Integer cdmaecio;
    public Integer evdodbm;
    public Integer evdoecio;
    public Integer evdosnr;

    /**
     * Shown divided by 1000 with a " MHz" suffix, so it is held in thousandths of a MHz; 20400
     * shows as "20.4 MHz".
     */
    public Integer band_width;
    public Integer tac;
    public Integer lac;
    public Integer eci;
    public Integer ci;
    public Integer pci;
    public Integer nid;
    public Integer bid;
    public Integer sid;

    public Integer psc;
    public Integer earfcn;
    public Integer arfcn;
    public Integer uarfcn;

    public Integer bsic;
    public Integer rsrp;
    public Integer rsrq;
    /**
     * Displayed divided by 10, so 125 becomes "12.5".
     */
    public Integer sinr;
    public Integer cqi;
    public Integer rssi;
    public Integer rxlev;

    public Integer csi_rsrp;
    public Integer csi_rsrq;
    public Integer csi_sinr;
    public Integer ss_rsrp;
    public Integer ss_rsrq;
    public Integer ss_sinr;

    /**
     * Compared case-insensitively with "nr", "lte", "cdma" and "GSM"; any other value, null
     * included, takes the LAC/CI and non-LTE branches.
     */
    public String type;

    @Override
    public boolean equals(Object obj) {
        // A non-Cell argument falls back to Object identity, which is always false here because
        // this is a Cell.
        if (!(obj instanceof Cell)){
            return super.equals(obj);
        }
        // Compares the Gson JSON of both objects, so every serialized field counts, time included;
        // two cells with the same readings built in different milliseconds are not equal.
        Gson gson = new Gson();
        return gson.toJson(obj).equals(gson.toJson(this));
    }

    /**
     * 用于临近小区与主小区做对比
     *
     * @param cell 临近小区
     * @return 是否相同
     */
    public boolean isEquals(Cell cell) {
        // Rules are tried in order and the first match returns true: a shared PCI or a shared PSC
        // alone is enough, but BID/SID, TAC/ECI and LAC/CI count only when both values are present
        // on both cells.
        if (cell == null) {
            return false;
        }
        if (pci != null && cell.pci != null) {
            if (pci.intValue() == cell.pci.intValue()) {
                return true;
            }
        }

        if (psc != null && cell.psc != null) {
            if (psc.intValue() == cell.psc.intValue()) {
                return true;
            }
        }
        if (bid != null && sid != null) {
            if (cell.bid != null && cell.sid != null) {
                if (cell.bid.intValue() == bid.intValue()
                        && cell.sid.intValue() == sid.intValue()) {
                    return true;
                }
            }
        }
        if (tac != null && eci != null) {
            if (cell.tac != null && cell.eci != null) {
                if (tac.intValue() == cell.tac.intValue()
                        && eci.intValue() == cell.eci.intValue()) {
                    return true;
                }
            }
        }
        if (lac != null && ci != null) {
            if (cell.lac != null && cell.ci != null) {
                if (lac.intValue() == cell.lac.intValue()
                        && ci.intValue() == cell.ci.intValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the three complete pairs count as an identity; a cell with just PCI, PSC or NR fields
     * returns false.
     */
    boolean hasId() {
        if (lac != null && ci != null) {
            return true;
        }
        if (tac != null && eci != null) {
            return true;
        }
        if (bid != null && sid != null) {
            return true;
        }
        return false;
    }

    /**
     * Overlays the other cell's non-null fields onto this one; if this has tac=5, ci=7 and the
     * other has tac=9, ci=null, the result is tac=9, ci=7.
     */
    void mergeFrom(Cell cell) {
        Field[] fields = Cell.class.getDeclaredFields();

        for (Field field : fields) {
            field.setAccessible(true);
            try {
                Object val = field.get(cell);
                if (val != null) {
                    field.set(this, val);
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be set is printed and skipped, and the loop goes on to the
                // next field.
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike mergeFrom, nulls are copied too, so every field this sets ends up equal to the
     * source's, including cleared readings.
     */
    void copyFrom(Cell cell) {


        Field[] fields = Cell.class.getDeclaredFields();

        for (Field field : fields) {
            field.setAccessible(true);
            try {
                Object val = field.get(cell);
                field.set(this, val);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Null members print as "null", e.g. "lac=null,ci=null,tac=12,eci=345,bid=null,sid=null".
     */
    public String id() {

        String id = "lac=" + lac + ",ci=" + ci
                + ",tac=" + tac + ",eci=" + eci
                + ",bid=" + bid + ",sid=" + sid;

        return id;
    }

    /**
     * 展示基站信息，先查询多个表才能拿到各codeType的完整信息，结果有序显示
     *
     * @param hideSignals false 包含信号信息，true 只包含非信号信息
     * @param dashIds    true 时NR-CI只显示数值，ECI/CI 用"-"分隔显示；false 时附加"()"
     * @param lookup      true 自动查找建议,false 只显示小区原始信息
     * @param splitNci    true 时NR-CI括号内按"-"拆分，false 时显示16进制
     * @param compact     true 时省略附加说明，并用"-"补齐位置标识
     * @return 显示项目和对应值
     */

    public LinkedHashMap<String, String> showValues(boolean hideSignals, boolean dashIds,
                                                    boolean lookup, boolean splitNci, boolean compact) {
        // Insertion order is display order; a later put on an existing key replaces the value but
        // keeps its first position.
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        DecimalFormat format;

        ArfcnUtil.ArfcnInfo[] arfcnInfos = null;

        if (Build.VERSION.SDK_INT >= 29) {
            if (nr_tac != null) {
                items.put("NR-TAC", String.valueOf(nr_tac));
            }
            if (nr_pci != null) {
                items.put("NR-PCI", String.valueOf(nr_pci));
            }
            if (nci != null) {
                // With dashIds the NCI is plain decimal; otherwise a suffix is appended unless
                // compact blanks it.
                if (dashIds) {
                    items.put("NR-CI", String.valueOf(nci));
                } else {
                    if (splitNci) {
                        // Splits the NCI at its low 12 bits: nci = 4097 gives "4097(1-1)", and the
                        // hex branch gives "4097(0x1001)".
                        String forkey = "(" + (this.nci >> 12) + split + (this.nci & 0xFFF) + ")";
                        if (compact) {
                            forkey = "";
                        }
                        items.put("NR-CI", this.nci + forkey);
                    } else {
                        String forkey = "(0x" + Long.toHexString(this.nci).toUpperCase() + ")";
                        if (compact) {
                            forkey = "";
                        }
                        items.put("NR-CI", this.nci + forkey);
                    }
                }
            }
            if (nrarfcn != null) {
                NR_ArfcnUtil.NrArfcnInfo info = null;
                if (lookup) {
                    info = NR_ArfcnUtil.getArfcnInfo(nrarfcn);
                }
                // desc is a flat label, value, label, value list; the loop puts each pair, and an
                // odd trailing element is dropped. Without lookup, or with no bands, the raw
                // NR-ARFCN is shown.
                if (info != null && info.bands.size() > 0) {
                    List<String> desc = info.desc(compact);
                    if (desc != null) {
                        for (int i = 1; i < desc.size(); i += 2) {
                            items.put(desc.get(i - 1), desc.get(i));
                        }
                    }
                } else {
                    items.put("NR-ARFCN", String.valueOf(nrarfcn));
                }
            }

            if (!hideSignals) {
                if (csi_rsrp != null) items.put("C RSRP", String.valueOf(csi_rsrp));
                if (csi_rsrq != null) items.put("C RSRQ", String.valueOf(csi_rsrq));
                if (csi_sinr != null) items.put("C SINR", String.valueOf(csi_sinr));
                if (ss_rsrp != null) items.put("S RSRP", String.valueOf(ss_rsrp));
                if (ss_rsrq != null) items.put("S RSRQ", String.valueOf(ss_rsrq));
                if (ss_sinr != null) items.put("S SINR", String.valueOf(ss_sinr));
            }

        }
        if (tac != null) {
            items.put("TAC", String.valueOf(tac));
        }
        if (eci != null) {
            if (dashIds) {
                // ECI split by 256, e.g. eci = 1234567 gives "4822-135", or "1234567(4822-135)"
                // without dashIds.
                items.put("ECI", (eci / 256) + split + (eci % 256));
            } else {
                String forkey = "(" + (this.eci / 256) + split + (this.eci % 256) + ")";
                if (compact) {
                    forkey = "";
                }

                items.put("ECI", this.eci + forkey);
            }
        }
        if (lac != null) {
            items.put("LAC", String.valueOf(lac));
        }
        if (ci != null) {
            // Values up to 65536 stay plain; larger ones split by 65536, so ci = 131075 gives
            // "2-3".
            if (ci <= 65536) {
                items.put("CI", String.valueOf(this.ci));
            } else {
                if (dashIds) {
                    items.put("CI", (this.ci / 65536) + split + (this.ci % 65536));
                } else {
                    String forkey = "(" + (this.ci / 65536) + split + (this.ci % 65536) + ")";
                    if (compact) {
                        forkey = "";
                    }
                    items.put("CI", this.ci + forkey);
                }
            }
        }
        if (pci != null) {
            items.put("PCI", String.valueOf(pci));
        }
        if (nid != null) {
            items.put("NID", String.valueOf(nid));
        }
        if (bid != null) {
            items.put("BID", String.valueOf(bid));
        }
        if (sid != null) {
            items.put("SID", String.valueOf(sid));
        }
        // Pads only the pair for this cell's type with "-" so a compact row always carries a
        // location; padded keys go in after PCI, NID, BID and SID.
        if (compact) {
            if ("nr".equalsIgnoreCase(type)) {
                for (String item : NR_LOCS) {
                    if (!items.containsKey(item)) {
                        items.put(item, noValue);
                    }
                }
            } else if ("lte".equalsIgnoreCase(type)) {
                for (String item : LTE_LOCS) {
                    if (!items.containsKey(item)) {
                        items.put(item, noValue);
                    }
                }
            } else if ("cdma".equalsIgnoreCase(type)) {
                for (String item : CDMA_LOCS) {
                    if (!items.containsKey(item)) {
                        items.put(item, noValue);
                    }
                }
            } else {
                for (String item : LAC_CI) {
                    if (!items.containsKey(item)) {
                        items.put(item, noValue);
                    }
                }
            }
        }

        if (!hideSignals) {
            if (rxlev != null) {
                items.put("RxLev", String.valueOf(rxlev));//GSM
            }
        }

        if (psc != null) items.put("PSC", String.valueOf(psc));

        if (!hideSignals) {
            if (rsrp != null) items.put("RSRP", String.valueOf(rsrp));

            if (rssi != null) {
                items.put("RSSI", String.valueOf(rssi));
            }
            if (rsrq != null) items.put("RSRQ", String.valueOf(rsrq));
            if (sinr != null) {
                // Scaled by 10 as in signals: 125 becomes "12.5".
                items.put("SINR", String.valueOf((sinr / 10f)));
            }
            if (cqi != null) items.put("CQI", String.valueOf(cqi));
        }

        if (!hideSignals) {
            if (cdmadbm != null) items.put("CDMADBM", String.valueOf(cdmadbm));
            if (cdmaecio != null) items.put("CDMAECIO", String.valueOf((cdmaecio / 10f)));
            if (evdodbm != null) items.put("EVDODBM", String.valueOf(evdodbm));
            if (evdoecio != null) items.put("EVDOECIO", String.valueOf(evdoecio / 10f));
            if (evdosnr != null) items.put("EVDOSNR", String.valueOf(evdosnr));
        }

        if (band_width != null) {
            //以 20.4 MHz 这样的形式显示带宽
            format = new DecimalFormat("#.##");
            // "#.##" drops trailing zeros: 20000 gives "20", 15000 gives "15", and compact omits
            // the unit.
            items.put("BAND WIDTH", format.format(band_width/1000f) + (compact ? "" : " MHz"));
        }

        if (earfcn != null) {
            EarfcnUtil.EarfcnInfo earfcnInfo = null;
            if (lookup) {
                earfcnInfo = EarfcnUtil.getEarfcnInfo(earfcn);
            }
            // Unlike the NR case, any non-null lookup result is used, with no band check.
            if (earfcnInfo != null) {
                List<String> desc = earfcnInfo.desc(compact);
                if (desc != null) {
                    for (int i = 1; i < desc.size(); i += 2) {
                        items.put(desc.get(i - 1), desc.get(i));
                    }
                }
            } else {
                items.put("EARFCN", String.valueOf(earfcn));
            }
        }
        if (arfcn != null) {
            if (lookup) {
                arfcnInfos = ArfcnUtil.getArfcnInfos(arfcn);
            }
            // The && binds before ||, so the first description is used when there is no second
            // entry, or the second band ends in "1900" and splitNci is set. When a lookup result
            // exists but neither holds, no ARFCN entry is added.
            if (arfcnInfos != null && arfcnInfos[0] != null) {
                if (arfcnInfos[1] == null || arfcnInfos[1].designation.band.endsWith("1900") && splitNci) {
                    List<String> desc = arfcnInfos[0].desc(compact);
                    if (desc != null) {
                        for (int i = 1; i < desc.size(); i += 2) {
                            items.put(desc.get(i - 1), desc.get(i));
                        }
                    }
                }
            } else {
                items.put("ARFCN", String.valueOf(arfcn));
            }
        }

        if (uarfcn != null) {
            items.put("UARFCN", String.valueOf(uarfcn));
        }


        if (bsic != null) {
            // Splits the BSIC into eighths and remainder: bsic = 43 gives "43(5-3)".
            String forkey = "(" + (this.bsic / 8) + split + (this.bsic % 8) + ")";

            if (compact) {
                forkey = "";
            }
            items.put("BSIC", this.bsic + forkey);
        }

        if (compact) {
            int size = items.size();
            // Any map of exactly two entries is cleared, such as a compact cell whose only entries
            // are its two padded location keys.
            if (size == 2) {//只有补齐的位置标识，全部清空
                items.clear();
            } else {
                //BSIC仅2G网络存在，GSM没值的显示"-"
                if ("GSM".equalsIgnoreCase(type)) {
                    // Added before the size check below, so this placeholder counts toward the
                    // limit of six.
                    if (!items.containsKey("BSIC")) {
                        items.put("BSIC", noValue);
                    }
                }

                //项目数大于6时去掉所有位置标识字段
                if (items.size() > 6) {
                    for (String item : NR_LOCS) {
                        items.remove(item);
                    }
                    for (String item : LTE_LOCS) {
                        items.remove(item);
                    }
                    for (String item : CDMA_LOCS) {
                        items.remove(item);
                    }
                    for (String item : LAC_CI) {
                        items.remove(item);
                    }
                }
            }
        }
        return items;
    }

    /**
     * 获取信号的显示字段组
     *
     * @param idShow 信号为空时用于取值的已有显示项目
     * @return 信号显示项目和对应值
     */
    public LinkedHashMap<String, String> signals(LinkedHashMap<String, String> idShow) {
        // Keys are multi-line labels with the name and a Chinese caption. idShow is read whenever
        // an LTE, GSM-branch, CDMA or EVDO reading is null, so callers must pass a map, even an
        // empty one.
        LinkedHashMap<String, String> items = new LinkedHashMap<>();


        // NR readings have no fallback; a null NR value is simply absent.
        if ("nr".equalsIgnoreCase(type)) {
            if (csi_rsrp != null) items.put("CSI\nRSRP\n信号接收功率", String.valueOf(csi_rsrp));
            if (csi_rsrq != null) items.put("CSI\nRSRQ\n信号接收质量", String.valueOf(csi_rsrq));
            if (csi_sinr != null) items.put("CSI\nSINR\n信噪比", String.valueOf(csi_sinr));
            if (ss_rsrp != null) items.put("SS\nRSRP\n信号接收功率", String.valueOf(ss_rsrp));
            if (ss_rsrq != null) items.put("SS\nRSRQ\n信号接收质量", String.valueOf(ss_rsrq));
            if (ss_sinr != null) items.put("SS\nSINR\n信噪比", String.valueOf(ss_sinr));
        } else if ("lte".equalsIgnoreCase(type)) {
            if (rsrp != null) items.put("RSRP\n信号接收功率", String.valueOf(rsrp));
            else {//无信号用上一个有参数的替换信号项目
                String lastOne = idShow.get("RSRP\n信号接收功率");
                if (!StringUtils.isEmpty(lastOne) && !"-".equalsIgnoreCase(lastOne)) {
                    items.put("RSRP\n信号接收功率", lastOne);
                }
            }
            if (rssi != null) items.put("RSSI\n接收信号强度", String.valueOf(rssi));
            else {//无信号用上一个有参数的替换信号项目
                String lastOne = idShow.get("RSSI\n接收信号强度");
                if (!StringUtils.isEmpty(lastOne) && !"-".equalsIgnoreCase(lastOne)) {
                    items.put("RSSI\n接收信号强度", lastOne);
                }
            }
            if (rsrq != null) items.put("RSRQ\n信号接收质量", String.valueOf(rsrq));
            else {//无信号用上一个有参数的替换信号项目
                String lastOne = idShow.get("RSRQ\n信号接收质量");
                if (!StringUtils.isEmpty(lastOne) && !"-".equalsIgnoreCase(lastOne)) {
                    items.put("RSRQ\n信号接收质量", lastOne);
                }
            }
            if (sinr != null) items.put("SINR\n信噪比", String.valueOf((sinr / 10f)));
            else {//无信号用上一个有参数的替换信号项目
                String lastOne = idShow.get("SINR\n信噪比");
                if (!StringUtils.isEmpty(lastOne) && !"-".equalsIgnoreCase(lastOne)) {
                    items.put("SINR\n信噪比", lastOne);
                }
            }
            // CQI has no fallback and is left out when null.
            if (cqi != null) items.put("CQI\n信道质量", String.valueOf(cqi));
        } else {
            // Every type other than nr and lte lands here, cdma and a null type included.
            if (rxlev != null) items.put("RxLev\n接收信号电平", String.valueOf(rxlev));//GSM
            else {//无信号用上一个有参数的替换信号项目
                String lastOne = idShow.get("RxLev\n接收信号电平");
                if (!StringUtils.isEmpty(lastOne) && !"-".equalsIgnoreCase(lastOne)) {
                    items.put("RxLev\n接收信号电平", lastOne);
                }
            }
        }

        // The CDMA and EVDO entries are added for every type, after the type-specific ones, each
        // with the same fallback to idShow.
        if (cdmadbm != null) items.put("CDMA\ndBm\n信号接收强度", String.valueOf(cdmadbm));
        else {//无信号用上一个有参数的替换信号项目
            String lastOne = idShow.get("CDMA\ndBm\n信号接收强度");
            if (!StringUtils.isEmpty(lastOne) && !"-".equalsIgnoreCase(lastOne)) {
                items.put("CDMA\ndBm\n信号接收强度", lastOne);
            }
        }
        // Ec/Io is scaled by 10 here as in showValues, but a fallback value is used as already
        // formatted.
        if (cdmaecio != null) items.put("CDMA\nEc/Io\n接收导频信号水平", String.valueOf((cdmaecio / 10f)));
        else {//无信号用上一个有参数的替换信号项目
            String lastOne = idShow.get("CDMA\nEc/Io\n接收导频信号水平");
            if (!StringUtils.isEmpty(lastOne) && !"-".equalsIgnoreCase(lastOne)) {
                items.put("CDMA\nEc/Io\n接收导频信号水平", lastOne);
            }
        }

        if (evdodbm != null) items.put("EVDO\nDBM\n信号接收强度", String.valueOf(evdodbm));
        else {//无信号用上一个有参数的替换信号项目
            String lastOne = idShow.get("EVDO\nDBM\n信号接收强度");
            if (!StringUtils.isEmpty(lastOne) && !"-".equalsIgnoreCase(lastOne)) {
                items.put("EVDO\nDBM\n信号接收强度", lastOne);
            }
        }
        if (evdoecio != null) items.put("EVDO\nEc/Io\n接收导频信号水平", String.valueOf((evdoecio / 10f)));
        else {//无信号用上一个有参数的替换信号项目
            String lastOne = idShow.get("EVDO\nEc/Io\n接收导频信号水平");
            if (!StringUtils.isEmpty(lastOne) && !"-".equalsIgnoreCase(lastOne)) {
                items.put("EVDO\nEc/Io\n接收导频信号水平", lastOne);
            }
        }


        if (evdosnr != null) items.put("EVDO\nSNR\n信噪比", String.valueOf(evdosnr));
        else {//无信号用上一个有参数的替换信号项目
            String lastOne = idShow.get("EVDO\nSNR\n信噪比");
            if (!StringUtils.isEmpty(lastOne) && !"-".equalsIgnoreCase(lastOne)) {
                items.put("EVDO\nSNR\n信噪比", lastOne);
            }
        }
        return items;
    }

    /**
     * Lists the fields in alphabetical order and omits time.
     */
    @Override
    public String toString() {
        return "Cell{" +
                "arfcn=" + arfcn +
                ", band_width=" + band_width +
                ", bid=" + bid +
                ", bsic=" + bsic +
                ", cdmadbm=" + cdmadbm +
                ", cdmaecio=" + cdmaecio +
                ", ci=" + ci +
                ", cqi=" + cqi +
                ", csi_rsrp=" + csi_rsrp +
                ", csi_rsrq=" + csi_rsrq +
                ", csi_sinr=" + csi_sinr +
                ", earfcn=" + earfcn +
                ", eci=" + eci +
                ", evdodbm=" + evdodbm +
                ", evdoecio=" + evdoecio +
                ", evdosnr=" + evdosnr +
                ", lac=" + lac +
                ", nci=" + nci +
                ", nid=" + nid +
                ", nr_pci=" + nr_pci +
                ", nr_tac=" + nr_tac +
                ", nrarfcn=" + nrarfcn +
                ", pci=" + pci +
                ", psc=" + psc +
                ", rsrp=" + rsrp +
                ", rsrq=" + rsrq +
                ", rssi=" + rssi +
                ", rxlev=" + rxlev +
                ", sid=" + sid +
                ", sinr=" + sinr +
                ", ss_rsrp=" + ss_rsrp +
                ", ss_rsrq=" + ss_rsrq +
                ", ss_sinr=" + ss_sinr +
                ", tac=" + tac +
                ", type='" + type + '\'' +
                ", uarfcn=" + uarfcn +
                '}';
    }
}
