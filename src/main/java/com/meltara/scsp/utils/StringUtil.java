/*
 * Holds stateless string helpers: an uppercase MD5 hex digest of UTF-8 text, decimal-to-"0x" hex
 * conversion of a seven-element array, a coarse time-remaining label and random strings drawn from
 * a character set.
 */
package com.meltara.scsp.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Random;

public class StringUtil {
    /**
     * Produces 32 uppercase hex characters from the 16-byte MD5 digest. If the platform lacks MD5,
     * the whole process exits with -1.
     */
    public static String getMD5String(String message) {
        MessageDigest mdInst = null;
        try {
            mdInst = MessageDigest.getInstance("MD5");
            mdInst.reset();
            mdInst.update(message.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }
        byte[] byteArray = mdInst.digest();
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            // Pads one-digit bytes; for example, 0x05 gives "5", which is written as "05".
            if (Integer.toHexString(byteArray[i] & 255).length() == 1) {
                md5StrBuff.append("0").append(Integer.toHexString(byteArray[i] & 255));
            } else {
                md5StrBuff.append(Integer.toHexString(byteArray[i] & 255));
            }
        }
        return md5StrBuff.toString().toUpperCase();
    }

    /**
     * Converts only arrays of exactly seven entries; any other length returns seven nulls. For
     * example, "25" becomes "0x19" and "5" becomes "0x05". A non-numeric entry throws
     * NumberFormatException to the caller.
     */
    public static String[] ten2sixteen(String[] time10) {
        int length = time10.length;
        String[] time16 = new String[7];
        if (length == 7) {
            for (int i = 0; i < length; i++) {
                String temp = Integer.toHexString(Integer.parseInt(time10[i]));
                if (temp.length() < 2) {
                    temp = "0" + temp;
                }
                time16[i] = "0x" + temp;
            }
        }
        return time16;
    }

    /**
     * Parses endTime in the default time zone and reports only the largest whole unit, truncated.
     * For example, 90000 seconds gives "1天" and 5000 seconds gives "1小时". It returns null for less
     * than a minute, for a time not in the future, or for an unparseable string.
     */
    public static String formatSurplusTime(String endTime) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long currentTime = System.currentTimeMillis();
            long endTime2 = sdf.parse(endTime).getTime();
            if (endTime2 > currentTime) {
                long distanceTime = (endTime2 - currentTime) / 1000;
                if (distanceTime / 86400 > 0) {
                    return (distanceTime / 86400) + "天";
                }
                if (distanceTime / 3600 > 0) {
                    return (distanceTime / 3600) + "小时";
                }
                if (distanceTime / 60 > 0) {
                    return (distanceTime / 60) + "分钟";
                }
                return null;
            }
            return null;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getRandomString(int length) {
        return getRandomString("abcdefghijklmnopqrstuvwxyz0123456789", length);
    }

    /**
     * Characters are picked independently, so they may repeat. An empty text, or a length of zero
     * or less, yields "".
     */
    public static String getRandomString(String text, int length) {
        if (!TextUtils.isEmpty(text)) {
            try {
                Random random = new Random();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < length; i++) {
                    sb.append(text.charAt(random.nextInt(text.length())));
                }
                return sb.toString();
            } catch (Exception e) {
                return "";
            }
        } else {
            return "";
        }
    }
}
