package com.meltara.basis.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.meltara.baseutil.utils.NetUtils;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Network type and carrier of the device, and the details of its mobile, Wi-Fi and Ethernet
 * networks. A mobile value the device does not report is -999.
 */
public class NetUtil {

    /**
     * The active network: -1 none, 0 another kind, 1 mobile, 2 Wi-Fi, 3 Ethernet.
     */
    public static int getNetType(Context context) {
        // A missing connectivity service is treated like no connection and gives -1.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // Any other type of active network gives 0, not -1.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return 1;
            case ConnectivityManager.TYPE_WIFI:
                return 2;
            case ConnectivityManager.TYPE_ETHERNET:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * The device's MAC, as baseutil's NetUtils gives it.
     */
    public static String getMac() {
        return NetUtils.getMac();
    }

    public static class Mobile {

        /**
         * The SIM's carrier by its MCC+MNC: 1 China Mobile, 2 China Telecom, 3 China Unicom,
         * 0 any other or none.
         */
        public static int getOperator(Context context) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service or an unknown code (no SIM included) falls through to 0.
            String mccMnc = tm == null ? null : tm.getSimOperator();
            if (mccMnc == null) {
                return 0;
            }
            switch (mccMnc) {
                case "46000":
                case "46002":
                case "46004":
                case "46007":
                case "46008":
                    return 1;
                case "46003":
                case "46005":
                case "46011":
                    return 2;
                case "46001":
                case "46006":
                case "46009":
                    return 3;
                default:
                    return 0;
            }
        }

        /**
         * The first IPv4 address of the mobile data interface: an interface that is up and is
         * neither loopback, Wi-Fi (wlan) nor Ethernet (eth); null without one.
         */
        public static String getIp() {
            // With a null prefix an interface counts as mobile by name alone: it is the first one
            // up that is not loopback, wlan* or eth*.
            return interfaceIp(null);
        }

        /**
         * The mobile network code of the registered network, e.g. 0 for "46000"; -999 without one.
         */
        public static int getMNC(Context context) {
            // The network operator is MCC (3 digits) followed by MNC, so "46011" gives 11. A null
            // or too short string throws inside the try and gives -999.
            String operator = telephony(context).getNetworkOperator();
            try {
                return Integer.parseInt(operator.substring(3));
            } catch (Exception e) {
                return -999;
            }
        }

        /**
         * The serving cell's id (GSM or WCDMA CID, LTE CI).
         */
        public static int getGsmCID(Context context) {
            // A null cell (no permission or no registered cell) matches none of the checks and
            // gives -999.
            CellInfo cell = servingCell(context);
            if (cell instanceof CellInfoGsm) {
                return known(((CellInfoGsm) cell).getCellIdentity().getCid());
            } else if (cell instanceof CellInfoWcdma) {
                return known(((CellInfoWcdma) cell).getCellIdentity().getCid());
            } else if (cell instanceof CellInfoLte) {
                // LTE has no CID, so its CI is returned in the same field.
                return known(((CellInfoLte) cell).getCellIdentity().getCi());
            }
            return -999;
        }

        /**
         * The serving GSM or WCDMA cell's location area code.
         */
        public static int getGsmLAC(Context context) {
            CellInfo cell = servingCell(context);
            if (cell instanceof CellInfoGsm) {
                return known(((CellInfoGsm) cell).getCellIdentity().getLac());
            } else if (cell instanceof CellInfoWcdma) {
                return known(((CellInfoWcdma) cell).getCellIdentity().getLac());
            }
            return -999;
        }

        /**
         * The serving WCDMA cell's primary scrambling code.
         */
        public static int getGsmPSC(Context context) {
            CellInfo cell = servingCell(context);
            if (cell instanceof CellInfoWcdma) {
                CellIdentityWcdma identity = ((CellInfoWcdma) cell).getCellIdentity();
                return known(identity.getPsc());
            }
            return -999;
        }

        /**
         * The serving LTE cell's tracking area code; -999 when the cell is not LTE or the value is
         * unavailable.
         */
        public static int getLteTAC(Context context) {
            CellIdentityLte identity = lteCell(context);
            return identity == null ? -999 : known(identity.getTac());
        }

        /**
         * The serving LTE cell's physical cell id; -999 when the cell is not LTE or the value is
         * unavailable.
         */
        public static int getLtePCI(Context context) {
            CellIdentityLte identity = lteCell(context);
            return identity == null ? -999 : known(identity.getPci());
        }

        /**
         * The serving LTE cell's eNodeB id: its CI without the last 8 bits (the cell in the eNodeB).
         */
        public static int getNodeBID(Context context) {
            CellIdentityLte identity = lteCell(context);
            // The CI is checked with known first, so unavailable gives -999 and not
            // Integer.MAX_VALUE / 256. Example: CI 25600513 / 256 = 100002.
            return identity == null || known(identity.getCi()) == -999 ? -999 : identity.getCi() / 256;
        }

        /**
         * The signal of the first cell the device reports, in dBm.
         */
        public static int getDbm(Context context) {
            // signal is null before Android 10, so every signal value is -999 there.
            SignalStrength signal = signal(context);
            if (signal == null) {
                return -999;
            }
            List<CellSignalStrength> cells = signal.getCellSignalStrengths();
            // The first entry of whatever technology the platform lists first, not necessarily the
            // serving one.
            return cells.isEmpty() ? -999 : known(cells.get(0).getDbm());
        }

        /**
         * These LTE values all come from the first LTE entry. They are -999 before Android 10,
         * without LTE, or when the value is unavailable.
         */
        public static int getLteRSSI(Context context) {
            CellSignalStrengthLte lte = lteSignal(context);
            return lte == null ? -999 : known(lte.getRssi());
        }

        public static int getLetRSRP(Context context) {
            CellSignalStrengthLte lte = lteSignal(context);
            return lte == null ? -999 : known(lte.getRsrp());
        }

        public static int getLteRSRQ(Context context) {
            CellSignalStrengthLte lte = lteSignal(context);
            return lte == null ? -999 : known(lte.getRsrq());
        }

        public static int getLteRSSNR(Context context) {
            CellSignalStrengthLte lte = lteSignal(context);
            return lte == null ? -999 : known(lte.getRssnr());
        }

        public static int getLteCQI(Context context) {
            CellSignalStrengthLte lte = lteSignal(context);
            return lte == null ? -999 : known(lte.getCqi());
        }

        /**
         * The CDMA EV-DO signal-to-noise ratio.
         */
        public static int getCdmaSNR(Context context) {
            SignalStrength signal = signal(context);
            if (signal == null) {
                return -999;
            }
            List<CellSignalStrengthCdma> cdma = signal.getCellSignalStrengths(CellSignalStrengthCdma.class);
            return cdma.isEmpty() ? -999 : known(cdma.get(0).getEvdoSnr());
        }

        /**
         * The 5G (NR) signal as JSON: ssRsrp and ssRsrq (dBm, dB) and ssSinr (dB); null when the
         * device reports none.
         */
        public static String get5GInfo(Context context) {
            SignalStrength signal = signal(context);
            if (signal == null) {
                return null;
            }
            List<CellSignalStrengthNr> nr = signal.getCellSignalStrengths(CellSignalStrengthNr.class);
            if (nr.isEmpty()) {
                return null;
            }
            try {
                // Each value goes through known, so an unavailable one reads -999 in the JSON, not
                // Integer.MAX_VALUE.
                return new JSONObject().put("ssRsrp", known(nr.get(0).getSsRsrp()))
                        .put("ssRsrq", known(nr.get(0).getSsRsrq()))
                        .put("ssSinr", known(nr.get(0).getSsSinr())).toString();
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * The generation of the mobile data network: 2, 3, 4 or 5; -999 when unknown.
         */
        public static int getGeneration(Context context) {
            int type;
            try {
                TelephonyManager tm = telephony(context);
                // getDataNetworkType is used from Android 7 on and getNetworkType before. Either
                // may need READ_PHONE_STATE, hence the SecurityException catch.
                type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? tm.getDataNetworkType() : tm.getNetworkType();
            } catch (SecurityException e) {
                // no READ_PHONE_STATE
                return -999;
            }
            switch (type) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_LTE:
                // IWLAN is counted as 4G.
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_NR:
                    return 5;
                default:
                    return -999;
            }
        }

        private static TelephonyManager telephony(Context context) {
            return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        /**
         * The radio's signal (from Android 10 on, where it lists each cell's); null without one.
         */
        private static SignalStrength signal(Context context) {
            // getCellSignalStrengths exists only from Android 10, so earlier releases get null
            // instead of a missing method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return null;
            }
            try {
                // Any failure, a null service included, gives null.
                return telephony(context).getSignalStrength();
            } catch (Exception e) {
                return null;
            }
        }

        private static CellSignalStrengthLte lteSignal(Context context) {
            SignalStrength signal = signal(context);
            if (signal == null) {
                return null;
            }
            List<CellSignalStrengthLte> lte = signal.getCellSignalStrengths(CellSignalStrengthLte.class);
            return lte.isEmpty() ? null : lte.get(0);
        }

        /**
         * The registered (serving) cell; null without one or without the location permission.
         */
        private static CellInfo servingCell(Context context) {
            try {
                // The first registered cell wins; with two SIMs both may be registered. Any
                // exception, such as no location permission or a null list, ends in null.
                for (CellInfo cell : telephony(context).getAllCellInfo()) {
                    if (cell.isRegistered()) {
                        return cell;
                    }
                }
            } catch (Exception e) {
                // no permission or no radio
            }
            return null;
        }

        private static CellIdentityLte lteCell(Context context) {
            CellInfo cell = servingCell(context);
            return cell instanceof CellInfoLte ? ((CellInfoLte) cell).getCellIdentity() : null;
        }

        /**
         * value, or -999 for Android's "unavailable" (Integer.MAX_VALUE).
         */
        private static int known(int value) {
            return value == Integer.MAX_VALUE ? -999 : value;
        }
    }

    public static class Wifi {

        /**
         * The device's IPv4 address on the Wi-Fi network; null when it has none.
         */
        public static String getIp(Context context) {
            int ip = info(context).getIpAddress();
            // getIpAddress holds the first octet in the lowest byte. Example: 0x0501A8C0 gives
            // 192.168.1.5. The & 0xff strips the sign that >> carries down. 0 means no address.
            return ip == 0 ? null : (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        }

        public static String getBSSID(Context context) {
            return info(context).getBSSID();
        }

        /**
         * The network's name, without the quotes Android puts around it.
         */
        public static String getSSID(Context context) {
            String ssid = info(context).getSSID();
            // The length check keeps a lone quote, "\"", from reaching substring(1, 0), which
            // would throw.
            return ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")
                    ? ssid.substring(1, ssid.length() - 1) : ssid;
        }

        public static int getRSSI(Context context) {
            return info(context).getRssi();
        }

        public static int getLinkSpeed(Context context) {
            return info(context).getLinkSpeed();
        }

        /**
         * The channel of the connected network (2.4 and 5 GHz); -1 for another frequency.
         */
        public static int getChannel(Context context) {
            return channel(info(context).getFrequency());
        }

        /**
         * How many other access points the last scan heard on the connected network's channel.
         */
        public static int getChannelDisturb(Context context) {
            WifiInfo info = info(context);
            int channel = channel(info.getFrequency());
            int count = 0;
            for (ScanResult result : manager(context).getScanResults()) {
                // The connected access point itself is skipped by BSSID, ignoring case. A null
                // BSSID becomes "null" through String.valueOf, and then nothing is skipped.
                if (channel(result.frequency) == channel && !result.BSSID.equalsIgnoreCase(String.valueOf(info.getBSSID()))) {
                    count++;
                }
            }
            return count;
        }

        private static int channel(int frequency) {
            // 2484 MHz is channel 14, off the 5 MHz step. Examples: 2437 gives (2437 - 2407) / 5 =
            // 6, and 5180 gives 36.
            if (frequency == 2484) {
                return 14;
            } else if (frequency >= 2412 && frequency <= 2472) {
                return (frequency - 2407) / 5;
            } else if (frequency >= 5000 && frequency <= 5900) {
                return (frequency - 5000) / 5;
            }
            return -1;
        }

        private static WifiManager manager(Context context) {
            // Taken from the application context so the WifiManager does not hold an Activity.
            return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        private static WifiInfo info(Context context) {
            return manager(context).getConnectionInfo();
        }
    }

    public static class Ethernet {

        /**
         * The first IPv4 address of an Ethernet (eth) interface; null without one.
         */
        public static String getIp() {
            return interfaceIp("eth");
        }

        /**
         * The MAC of the neighbour (the router) in the ARP table on an Ethernet interface; null
         * without one.
         */
        public static String getRouterMac(Context context) {
            // Only the first resolved entry on an eth* device is returned. The header line splits
            // with "HW" at index 5, so it never matches.
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
                // IP address, HW type, Flags, HW address, Mask, Device
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    String[] fields = line.trim().split("\\s+");
                    // An all-zero hardware address marks an entry not yet resolved, so it is
                    // passed over.
                    if (fields.length >= 6 && fields[5].startsWith("eth") && !"00:00:00:00:00:00".equals(fields[3])) {
                        return fields[3];
                    }
                }
            } catch (Exception e) {
                // no ARP table
            }
            return null;
        }
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback: one whose name starts
     * with prefix, or with prefix null one that is neither Wi-Fi (wlan) nor Ethernet (eth).
     */
    private static String interfaceIp(String prefix) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = nif.getName();
                // A prefix matches by name start only, so "eth" also covers eth1 and so on.
                boolean match = prefix == null ? !name.startsWith("wlan") && !name.startsWith("eth") : name.startsWith(prefix);
                if (!nif.isUp() || nif.isLoopback() || !match) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // IPv6 addresses are skipped; the first IPv4 is taken in the order the system
                    // lists them.
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no interfaces
        }
        return null;
    }
}
