/*
 * Packs text or bytes into a single-entry ZIP archive or a GZIP stream and unpacks them again,
 * with String variants that carry the compressed bytes as Base64 text. The byte[] methods do the
 * stream work; each String method converts with getBytes() or new String(...) and Base64 with flag
 * 0, then delegates to its byte[] counterpart. Failures are swallowed and show up as a null
 * result, so callers must treat null as "could not compress or decompress".
 */
package com.meltara.scsp.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip压缩
 */
public class CompressUtil {
    private static final String TAG = "CompressUtil";

    /**
     * Writes b as one entry named zipFileName into an in-memory ZIP archive and returns the
     * archive bytes, or null if b is null or any exception is thrown along the way.
     */
    public static byte[] zip(byte[] b, String zipFileName) {
        if (b == null) {
            return null;
        }
        byte[] data = null;
        ByteArrayOutputStream bos = null;
        ZipOutputStream zos = null;
        try {
            bos = new ByteArrayOutputStream();
            zos = new ZipOutputStream(bos);
            ZipEntry entry = new ZipEntry(zipFileName);
            entry.setSize(b.length);
            zos.putNextEntry(entry);
            zos.write(b);
            zos.closeEntry();
            // Closing the ZipOutputStream writes the archive's central directory, so it must
            // happen before toByteArray(); reading the buffer earlier would give an incomplete
            // archive.
            zos.close();
            data = bos.toByteArray();
            bos.close();
        } catch (Exception e) {

        } finally {
            // On success these are repeat closes of already closed streams; on failure they
            // release whatever was opened, and close errors are ignored.
            if (bos != null) {
                try {
                    bos.close();

                } catch (IOException e) {
                }
            }
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                }
            }
        }
        return data;
    }

    /**
     * Reads the ZIP archive in data and returns the uncompressed bytes of the entry named
     * zipFileName, or of the last entry when the name is empty; returns null when no entry matches
     * or reading fails.
     */
    public static byte[] unZip(byte[] data, String zipFileName) {
        if (data == null) {
            return null;
        }
        byte[] unzip = null;
        ByteArrayOutputStream bos = null;
        ZipInputStream zis = null;
        ByteArrayInputStream bis = null;
        try {
            bis = new ByteArrayInputStream(data);
            zis = new ZipInputStream(bis);
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {

                // An empty or null name disables filtering, so every entry is read in turn.
                if (!TextUtils.isEmpty(zipFileName)) {
                    if (!zipFileName.equals(entry.getName())) {
                        continue;
                    }
                }

                byte[] buf = new byte[1024];
                int num;
                bos = new ByteArrayOutputStream();
                while ((num = zis.read(buf, 0, buf.length)) != -1) {
                    bos.write(buf, 0, num);
                }
                // Each matching entry replaces the previous result, so with duplicate names or no
                // filter only the last one read is returned.
                unzip = bos.toByteArray();
                bos.flush();
                bos.close();
            }
            zis.close();
            bis.close();
        } catch (Exception e) {
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
        }
        return unzip;
    }

    /**
     * zip压缩，返回String
     *
     * @param text   未压缩的String
     * @param zipway 压缩包内的条目名
     * @return zip压缩为String
     */
    public static final String zip(String text, String zipway) {
        // Null or empty text yields null, so "" does not survive a zip/unzip round trip.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        byte[] zip = zip(text.getBytes(), zipway);
        if (zip != null) {
            // Flag 0 is Base64.DEFAULT, which inserts line breaks; unzip decodes with the same
            // flag.
            return Base64.encodeToString(zip, 0);
        }
        return null;
    }

    /**
     * zip压缩，返回String
     *
     * @param text 未zip压缩的String
     * @return zip压缩为String
     */
    public static final String zip(String text) {
        // Uses "zip" as the entry name, the same name unzip(String) looks for, so the two
        // one-argument methods pair with each other.
        return zip(text, "zip");
    }

    /**
     * UNZIP解压，返回String
     *
     * @param text   Base64编码的zip压缩String
     * @param zipway 要解压的条目名
     * @return zip解压String
     */
    public static final String unzip(String text, String zipway) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // Base64.decode runs outside unZip's try block, so malformed Base64 throws
        // IllegalArgumentException to the caller instead of returning null.
        byte[] unzip = CompressUtil.unZip(Base64.decode(text, 0), zipway);
        if (unzip != null) {
            // Decodes with the platform default charset, matching the getBytes() call in
            // zip(String, String).
            return new String(unzip);
        }
        return null;
    }

    /**
     * zip解压
     *
     * @param zippedText zip压缩的String
     * @return 返回String
     */
    public static final String unzip(String zippedText) {
        return unzip(zippedText, "zip");
    }

    /**
     * gzip方式压缩
     *
     * @param bytes 未压缩的数据
     * @return 压缩后的数据，失败时为null
     */
    public static byte[] gzip(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            // 8192 is the deflater's internal buffer size in bytes and does not affect the output
            // format.
            gzip = new GZIPOutputStream(byteArrayOutputStream, 8192);
            gzip.write(bytes, 0, bytes.length);
            // finish() flushes the deflater and writes the GZIP trailer (CRC and length) without
            // closing the underlying buffer, which must happen before toByteArray().
            gzip.finish();
            byte[] result = byteArrayOutputStream.toByteArray();
            return result;
        } catch (Exception ex) {
            return null;
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException e) {
                }
            }
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
            }

        }
    }

    /**
     * gzip方式压缩
     *
     * @param text 未压缩的String
     * @return Base64编码的压缩结果
     */
    public static String gzip(String text) {
        // Null or empty text is returned unchanged rather than encoded.
        if (text == null || text.length() == 0) {
            return text;
        }
        return Base64.encodeToString(gzip(text.getBytes()), 0);
    }

    /**
     * gzip解压
     *
     * @param zip gzip压缩的数据
     * @return 解压后的数据，失败时为null
     */
    public static byte[] gunzip(byte[] zip) {
        if (zip == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = null;
        GZIPInputStream ginzip = null;
        byte[] buffer = new byte[1024];
        int offset = -1;
        try {
            in = new ByteArrayInputStream(zip);
            ginzip = new GZIPInputStream(in);
            // Copies in 1024-byte chunks until read returns -1 at the end of the GZIP stream.
            while ((offset = ginzip.read(buffer)) != -1) {
                out.write(buffer, 0, offset);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A bad header, corrupt data or a truncated stream raises IOException here and yields
            // null.
            return null;
        } finally {
            if (ginzip != null) {
                try {
                    ginzip.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            try {
                out.close();
            } catch (IOException e) {
            }

        }
    }

    /**
     * gzip解压
     *
     * @param str Base64编码的gzip压缩String
     * @return 解压后的String，失败时为null
     */
    public static String gunzip(String str) {
        if (str == null) {
            return null;
        }

        // As in unzip(String, String), malformed Base64 makes decode throw rather than return
        // null.
        byte[] unzip = gunzip(Base64.decode(str, 0));
        return unzip == null ? null : new String(unzip);
    }

}
