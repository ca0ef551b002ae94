/*
 * Runs shell commands through a helper executable that ships as the app asset named arun. cmd
 * first calls initFile, which copies that asset into the cache directory and sets mode 700, then
 * runCmd runs the helper with the command words as arguments and returns its standard output as
 * lines. The process checks, the top-activity lookup, ping and setProp all build a command string
 * and pass it to cmd. Because cmd re-copies the asset on every call, each command pays for a full
 * file copy first.
 */
package com.meltara.scsp.utils;

import android.content.Context;

import com.meltara.scsp.SCSP;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ShellFileUtil {
    private static final String TAG = "ShellFileUtil";

    //查进程
    public static boolean checkProbeProcess(String processName) {
        List<String> result = cmd("ps");
        result.addAll(cmd("ps -ef"));
        if (result != null && result.size() > 0) {
            for (String line : result) {
                if (line.indexOf((processName)) > -1) {
                    SLog.d(TAG, "exist");
                    return true;
                }
            }
        }
        return false;
    }

    //查进程
    public static String checkProc(String processName) {
        String ret = null;
        List<String> result = cmd("ps ");
        if (result != null && result.size() > 0) {
            for (String line : result) {
                if (line.indexOf((processName)) > -1) {
                    return line;
                }
            }
        }
        return ret;
    }

    //查询进程是否存活
    public static String checkProcess(String processName) {
        String ret = null;
        List<String> result = cmd("ps " + processName);
        if (result != null && result.size() > 0) {
            for (String line : result) {
                if (line.indexOf((processName)) > -1) {
                    return line;
                }
            }
        }
        return ret;
    }

    /**
     * Takes the first line containing "TaskRecord" and returns the text between its first "=" and
     * the next " U=". For example, "TaskRecord{5 #12 A=com.x.y U=0 sz=1}" gives "com.x.y". A
     * matching line with no " U=" after the "=" makes substring throw.
     */
    public static String getTopActivity() {
        List<String> result = cmd("dumpsys activity");
        if (result != null) {
            for (String line : result) {
                if (line.indexOf("TaskRecord") > -1) {
                    String topActivity = line.substring(line.indexOf("=") + 1, line.indexOf(" U=", line.indexOf("=")));
                    SLog.d(TAG, "topActivity:" + topActivity);
                    return topActivity;
                }
            }
        }
        return null;
    }

    public static String ping(String host, int timeout, int count) {
        String ret = null;
        // Builds a ping with a deadline of timeout seconds and at most count packets.
        String cmd = String.format("ping -A -q -n -w %d -c %d %s", timeout, count, host);
        List<String> result = cmd(cmd);
        if (result != null) {
            for (String line : result) {

            }
        }
        return ret;
    }

    public static List<String> cmd(String...cmd){
        initFile();
        return runCmd(cmd);
    }

    /**
     * 将asset目录的文件copy到app目录
     * @param assetName example： xx.jar
     * @param path xx.jar路径
     */
    private static void copyAssetsFile(Context context, String assetName, String path) {
        InputStream is = null;
        FileOutputStream fos = null;

        File file = new File(path);

        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Runtime.getRuntime().exec("sudo touch " + path);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

        try {
            is = context.getAssets().open(assetName);
            fos = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Swallows every exception, so runCmd still runs even when the copy or the chmod failed.
     */
    private  static void initFile(){
        try {
            String path = SCSP.getContext().getCacheDir() + "/arun";
            copyAssetsFile(SCSP.getContext(),"arun",path);
            //可执行权限
            try {
                Runtime.getRuntime().exec("chmod 700 " + path);
            } catch (Exception e) {

            }
        }catch (Exception e){

        }
    }
    /**
     * Returns null only when no arguments are given; otherwise it returns a list, which is empty
     * if exec or reading fails. Only stdout is read.
     */
    private static List<String> runCmd(String...cmd){
        if(cmd == null || cmd.length == 0){
            return null;
        }else {
            String mCmd = SCSP.getContext().getCacheDir() + "/arun";
            // The words are joined with spaces and Runtime.exec splits the string on whitespace
            // without a shell, so quotes are not honoured and pipes and redirects are passed
            // through as literal arguments.
            for(String c : cmd){
                mCmd += " "+ c;
            }
            List<String> result = new ArrayList<String>();
            Process process = null;
            InputStream read = null;
            BufferedReader reader = null;
            InputStreamReader isr = null;
            try {
                process = Runtime.getRuntime().exec(mCmd);
                read = process.getInputStream();
                isr = new InputStreamReader(read);
                reader = new BufferedReader(isr,4048);
                String line = null;
                // Reads until end of stream, which blocks until the helper closes its output.
                while (true) {
                    line = reader.readLine();
                    if (line == null) {
                        SLog.d(TAG, "exist");
                        break;
                    } else {
                        result.add(line);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                try {
                    isr.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    read.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    process.destroy();
                }catch (Exception e){

                }
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return result;
        }

    }

    /**
     * k and v are joined with spaces, so a value containing spaces reaches setprop as several
     * arguments.
     */
    public static void setProp(String k, String v){
        cmd("setprop "+ k + " " + v);
    }
}
