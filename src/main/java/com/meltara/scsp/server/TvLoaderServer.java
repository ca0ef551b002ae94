/*
 * Keeps a bundled native probe installed and running. One background thread loops every five
 * minutes: it copies the "wdSpeed" and "wdSpeed.so" assets into files/speed/ when checkVersion
 * reports an upgrade is due, then launches the probe if no "wdSpeed" process is found. The
 * installed version is stored in SpUtil as "pVersion" and weighed against the compiled-in version
 * and the version the running probe writes to version.log. Launch arguments add a server host and
 * ports, plus optional spid and probe id taken from SCSP.
 */
package com.meltara.scsp.server;

import android.content.Context;
import android.text.TextUtils;

import com.meltara.scsp.SCSP;
import com.meltara.scsp.utils.FileUtil;
import com.meltara.scsp.utils.SLog;
import com.meltara.scsp.utils.ShellFileUtil;
import com.meltara.scsp.utils.SpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * probe loader
 */
public class TvLoaderServer {
    private static final String TAG = "TvLoaderUtil";
    /**
     * Only ever set from 0 to 1, so the loader thread is started at most once per process.
     */
    private static int state = 0;//0 not running, 1 is running

    /**
     * Compared as a plain long against the stored and running versions; a higher number means
     * newer.
     */
    private static final long version = 62120220923103921L;
    /**
     * Evaluated in the static initializer, so SCSP.getContext() must already return a non-null
     * Context when this class is first used. Otherwise class initialization fails with
     * ExceptionInInitializerError.
     */
    private static final String tvProbeRunPath = SCSP.getContext().getFilesDir().getAbsolutePath() + "/speed/";//运行时规范路径
    private static final String tvProbePath = tvProbeRunPath + "wdSpeed";//运行时规范路径
    private static final String tvProbeSoPath = tvProbeRunPath + "wdSpeed.so";//运行时规范路径
    private static final String execProbeVersionPath = tvProbeRunPath+"version.log";//日志
    /**
     * Only the first successful start call sets this; later calls cannot change it.
     */
    private static boolean isWriteLog = true;//是否写入日志，默认true

    public void start(boolean isWriteLog) {
        // Locks on the interned TAG string literal, so any other code that synchronizes on the
        // same literal shares this lock.
        synchronized (TAG) {
            if (state == 0) {
                TvLoaderServer.isWriteLog = isWriteLog;
                new Thread(new LoaderRunnable()).start();
                state = 1;
            }
        }
    }

    static class LoaderRunnable implements Runnable {

        @Override
        public void run() {
            while (true) {
                SLog.d(TAG, "LoaderRunnable is running.");
                // Always returns tvProbePath, so the empty check below passes even when copying
                // failed; a failed launch is simply retried on the next cycle.
                String probePath = copyProbeToRunDir();
                if (!checkProbeExist()) {//未运行
                    if (!TextUtils.isEmpty(probePath)) {//可运行
                        runProbe(probePath);//运行探针
                    }
                } else {
                    SLog.d(TAG, "probe is running");
                }
                try {
                    // A five-minute cycle (300000 ms). An interrupt only prints a trace, and the
                    // loop continues.
                    Thread.sleep(1000*60*5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private void runProbe(String probeRunPath) {
            SLog.d(TAG,"runProbe:"+probeRunPath);
            try {
                List<String> cmdList = new ArrayList<String>();
                cmdList.add(probeRunPath);
                cmdList.add("-a");
                cmdList.add("probe-server.example");
                cmdList.add("-n");
                cmdList.add("10090");
                cmdList.add("-u");
                cmdList.add("19088");
                cmdList.add("-s");
                cmdList.add(tvProbeRunPath);
                // The spid flag is added only when system params exist, and the probe id only when
                // it is non-empty.
                if(SCSP.getSystemParams()!=null){
                    cmdList.add("-F");
                    cmdList.add(String.valueOf(SCSP.getSystemParams().getSpid()));
                }
                if(SCSP.getConfigData()!=null && !TextUtils.isEmpty(SCSP.getConfigData().getProbeId())){
                    cmdList.add("-P");
                    cmdList.add(SCSP.getConfigData().getProbeId());
                }
                // When logging is disabled, the probe's log file is pointed at /dev/null.
                if(!isWriteLog){
                    cmdList.add("-L");
                    cmdList.add("--log-file");
                    cmdList.add("/dev/null");
                }
                cmdList.add("&");
                runCmd(cmdList.toArray(new String[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void runCmd(String[] cmdArray){
            SLog.d(TAG,"runCmd:"+TextUtils.join(" ", cmdArray));
            try {
                Process process = Runtime.getRuntime().exec(cmdArray);
                // exitValue does not wait. For a process that is still running it throws
                // IllegalThreadStateException, which the catch prints, so a long-lived probe
                // leaves a trace here instead of an exit code.
                int exitCode = process.exitValue();
                SLog.d(TAG,"exitValue:"+exitCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void runCmd(String cmd){
            Process process = null;
            InputStream inputStream = null;
            BufferedReader bufferedReader = null;
            InputStreamReader inputStreamReader = null;
            SLog.d(TAG,"runCmd:"+cmd);
            try {
                process = Runtime.getRuntime().exec(cmd);
                int exitCode = process.exitValue();
                SLog.d(TAG,"exitValue:"+exitCode);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    inputStreamReader.close();
                } catch (Exception e) {
                }
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                }
            }
        }

        /**
         * 拷贝探针到系统可执行目录
         */
        private String copyProbeToRunDir() {
            SLog.d(TAG, "TvLoaderUtil copyProbeToRunDir.");
            File destDir = new File(tvProbeRunPath);
            // chmod 700 is applied only when the directory is first created.
            if(!destDir.exists()){
                destDir.mkdirs();
                try {
                    Runtime.getRuntime().exec("chmod 700 " + tvProbeRunPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Old files are deleted before copying, so the assets are written into fresh files.
            if(checkVersion()){
                //版本升级需要。
                File probeFile = new File(tvProbePath);
                File probeSoFile = new File(tvProbeSoPath);
                if(probeFile.exists()){
                    SLog.d(TAG,"del old pro:"+probeFile.getAbsolutePath());
                    probeFile.delete();
                }

                if(probeSoFile.exists()){
                    SLog.d(TAG,"del old pro:"+probeSoFile.getAbsolutePath());
                    probeSoFile.delete();
                }

                //拷贝最新的
                copyAssetsFile(SCSP.getContext(), "wdSpeed", tvProbePath);//copy入运行目录
                copyAssetsFile(SCSP.getContext(), "wdSpeed.so", tvProbeSoPath);//copy入运行目录

                // pVersion is saved only if the main binary exists after copying. If it is still
                // missing, checkVersion returns true next cycle and the copy is retried. Only the
                // main binary is made executable; the .so file is not.
                if(probeFile.exists()){
                    try {
                        Runtime.getRuntime().exec("chmod 700 " + tvProbePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    SpUtil.saveLong("pVersion",version);
                }
            }

            return tvProbePath;
        }

        /**
         *
         * @return true 更新 false 不更新；移植人员注意version
         */
        private boolean checkVersion(){
            // Returns true when the binary is missing. Otherwise it returns true when the built-in
            // version is above both the running and stored versions, or above the stored one when
            // the running version is unknown (0). For example, execVersion 5, version 9 and
            // pVersion 0 give true; once pVersion 9 is saved, the same inputs give false.
            boolean ret = false;

            File probeFile = new File(tvProbePath);
            if(!probeFile.exists()){
                SLog.d(TAG,"probefile is not exist");
                ret = true;
                return ret;
            }

            long localVersion = SpUtil.getLong("pVersion",0);
            long execVersion = getExecProbeVersion();
            SLog.d(TAG,"version:"+version+",execVersion:"+execVersion);
            if(execVersion>0&&version>execVersion){//版本号最高的情况下，高于当前运行的版本号
                if(version>localVersion){//高于最近升级的版本号
                    ret = true;
                }
            }else if(execVersion == 0){//无法获取，备用策略
                SLog.d(TAG,"version:"+version+",execVersion:"+execVersion+",localVersion:"+localVersion);
                if(version>localVersion){//高于最近升级的版本号
                    ret = true;
                }
            }

            return ret;
        }

        /**
         * 获取运行时版本号
         */
        private long getExecProbeVersion(){
            long execVersion = 0;
            String temp = FileUtil.readLine(execProbeVersionPath);
            try {
                if(!TextUtils.isEmpty(temp)){
                    temp = temp.replaceAll("\\.","");
                    temp = temp.replace("-","");
                    execVersion = Long.parseLong(temp);
                }
            } catch (Exception e) {
            }
            return execVersion;
        }

        private boolean checkProbeExist() {
            return checkProbeProcess();
        }

        private boolean checkProbeProcess(){
            // Running is judged only by a process named "wdSpeed" as reported by ShellFileUtil.
            return ShellFileUtil.checkProbeProcess("wdSpeed");
        }

        /**
         * Ensures the parent directory and file exist, falling back to a "sudo touch" shell
         * command if createNewFile throws. It then streams the asset in 1 KiB chunks;
         * FileOutputStream truncates any existing content first.
         */
        public void copyAssetsFile(Context context, String filename, String savePath) {

            File savedFile = new File(savePath);

            if (!savedFile.exists()) {
                if (!savedFile.getParentFile().exists()) {
                    savedFile.getParentFile().mkdirs();
                }
                try {
                    savedFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Runtime.getRuntime().exec("sudo touch " + savePath);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }

            InputStream in = null;
            OutputStream out = null;
            try {
                in = context.getAssets().open(filename);
                out = new FileOutputStream(savedFile);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Each flush or close runs in its own try, so a stream left null by a failed open
                // only prints a trace and the other stream is still closed.
                try {
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
