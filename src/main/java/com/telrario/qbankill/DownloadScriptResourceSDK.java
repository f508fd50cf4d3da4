/*
 * Downloads a script's resource and game zip archives from the CDN, extracts each into its own
 * local directory, and reports progress, version updates, completion or failure to the front end
 * through callExternalInterface. initDownloadScriptResourceSDK must run first, because it builds
 * the two directory paths that every later method uses. startDownLoadScriptResource turns the two
 * version numbers into a list of groups, and downloadScriptResourceZip starts one round for that
 * list: a latch sized to the group count, a fresh executor, one waiter task and one download task
 * per group. The volatile stop flag and the executor field are shared between the caller's thread
 * and the pool threads, and dispose or a newer round uses them to end the current round quietly.
 */
package com.telrario.qbankill;

import android.Manifest;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadScriptResourceSDK {
    private static final int REQUEST_CODE = 110;
    private static String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    /**
     * The pool for the current round only; it is replaced on each new round and set to null by
     * clearInfoCache.
     */
    private ExecutorService executor;

    // 下载资源包
    private CountDownLatch downLatch;

    // 请求接口的url地址
    private String gameUrl = "";
    // 预加载swf路径
    private String preloadPath = "";
    // swf基础下载路径
    private String jsPath = "";

    // 当前正在下载的游戏id
    private int scriptID = -1;
    // 允许缓存的资源包数量
    private int maxCacheScriptNum = 2;

    /**
     * Written by the caller thread and read by pool threads after every buffer read, so it is
     * volatile; a download that sees it set deletes its partial zip.
     */
    private volatile boolean stop = false;
    private String permissionType = "";

    /**
     * Local extraction roots, set only by initDownloadScriptResourceSDK and each ending in a
     * slash, so file names are appended directly.
     */
    private String dirResource;
    private String dirGame;

    // 线程数量
    private int threadCount = 0;

    // 线程池 核心线程数
    private int threadCore = 1;

    public void initDownloadScriptResourceSDK(String preloadPath, String gameUrl, String jsPath) {
        this.preloadPath = preloadPath;
        this.gameUrl = gameUrl;
        this.jsPath = jsPath;
        this.dirResource = preloadPath + getFileDirByUrl(gameUrl) + "WolfScriptResource/";
        this.dirGame = preloadPath + getFileDirByUrl(gameUrl) + "WolfScriptGame/";
    }

    /**
     * A version of -1 or lower means that group is not needed. If both are -1 or lower, the front
     * end is told straight away that the download completed with updateFlg 0. Any exception is
     * only printed, and no callback is sent.
     */
    public void startDownLoadScriptResource(int scriptID, int resourceVersion, int gameVersion) {
        try {
            Log.i("WolfScript", "下载ZIP资源 - scriptID:" + scriptID + " scriptVersion:" + resourceVersion + "scriptGameVersion:" + gameVersion);
            this.scriptID = scriptID;
            // Passing this check guarantees that at least one of the two groups is added below.
            if (resourceVersion > -1 || gameVersion > -1) {
                // 没有有效的预加载路径时不下载
                if (preloadPath.equals("/")) {
                    return;
                }

                // The order is resource first, then game. The list index becomes the task index
                // that is reported as currentCount in the progress callbacks.
                List<ResourceGroupInfo> downloadGroupDatas = new ArrayList<>();
                if (resourceVersion > -1) {
                    // The local variable hides the field, so the directory is created from the
                    // field's path string.
                    File dirResource = new File(this.dirResource);
                    if (!dirResource.exists()) {
                        dirResource.mkdirs();
                    }
                    ResourceGroupInfo resourceGroupInfo = new ResourceGroupInfo();
                    resourceGroupInfo.setDownloadDir(this.dirResource);
                    resourceGroupInfo.setGroupName("scriptResource");
                    resourceGroupInfo.setGroupVersion(resourceVersion);
                    downloadGroupDatas.add(resourceGroupInfo);
                }

                if (gameVersion > -1) {
                    File dirGame = new File(this.dirGame);
                    if (!dirGame.exists()) {
                        dirGame.mkdirs();
                    }
                    ResourceGroupInfo resourceGroupInfo = new ResourceGroupInfo();
                    resourceGroupInfo.setDownloadDir(this.dirGame);
                    resourceGroupInfo.setGroupName("scriptGame");
                    resourceGroupInfo.setGroupVersion(gameVersion);
                    downloadGroupDatas.add(resourceGroupInfo);
                }

                Log.i("WolfScript", "需要下载的zip数量 ：" + downloadGroupDatas.size());

                if (downloadGroupDatas.size() > 0) {
                    downloadScriptResourceZip(scriptID, downloadGroupDatas);
                } else {
                    // 下载分组文件发生错误
                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("startDownLoadScriptResourceFailed", "整体线程错误 - Parsing data error");
                }
            } else {
                // 回调前端下载数据成功
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("scriptID", scriptID);
                    jsonData.put("updateFlg", 0);
                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("startDownLoadScriptResourceComplete", jsonData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The paths mirror the names DownloadZipFile uses, groupName + id + ".zip", inside dirGame.
     * File.delete and deleteDirWithFile fail silently when nothing exists, so the callback is
     * always sent.
     */
    public void deleteWolfScriptGame(String scriptID) {
        // 删除下载的游戏压缩包
        String targetGameZipPath = this.dirGame + "scriptGame" + scriptID + ".zip";
        File deleteGameZipFile = new File(targetGameZipPath);
        deleteGameZipFile.delete();

        // 删除具体的资源文件夹
        String targetGamePath = this.dirGame + "script" + scriptID;
        File deleteGameTargetDir = new File(targetGamePath);
        deleteDirWithFile(deleteGameTargetDir);

        // 回调到前端页面
        AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("deleteWolfScriptGameComplete", scriptID);
    }

    /**
     * This is the resource-side twin of deleteWolfScriptGame, working under dirResource with the
     * "scriptResource" prefix.
     */
    public void deleteWolfScriptResource(String scriptID) {
        // 删除下载的资源压缩包
        String targetResourceZipPath = this.dirResource + "scriptResource" + scriptID + ".zip";
        File deleteResourceZipFile = new File(targetResourceZipPath);
        deleteResourceZipFile.delete();

        // 删除具体的资源文件夹
        String targetResourcePath = this.dirResource + "script" + scriptID;
        File deleteResourceTargetDir = new File(targetResourcePath);
        deleteDirWithFile(deleteResourceTargetDir);

        // 回调到前端页面
        AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("deleteWolfScriptResourceComplete", scriptID);
    }

    /**
     * Deletes depth-first, because File.delete only removes a directory that is already empty. A
     * null, missing or non-directory argument is ignored.
     */
    public void deleteDirWithFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        if (dir.list() != null) {
            for (File file : dir.listFiles()) {
                if (file.isFile())
                    file.delete();
                else if (file.isDirectory())
                    deleteDirWithFile(file);
            }
        }
        dir.delete();
    }

    public void stopDownLoadScriptResource() {
        dispose();
    }

    /**
     * stop is set before the executor is shut down, so the interrupted waiter sees stop and sends
     * no failure callback, and any running download deletes its partial file.
     */
    public void dispose() {
        // 停止状态
        stop = true;
        // 清除缓存的数据
        clearInfoCache();
    }

    /**
     * shutdownNow interrupts the waiter and the running download, and clearing the field makes any
     * onFailed of that round see a different executor.
     */
    private void clearInfoCache() {
        if (executor != null && !executor.isTerminated()) {
            executor.shutdownNow();
            executor = null;
        }

        if (downLatch != null) {
            downLatch = null;
        }

        scriptID = -1;
    }

    /**
     * Nothing happens unless scriptID is -1 or higher and the list is non-empty. A second call
     * replaces the previous round rather than running alongside it.
     */
    public void downloadScriptResourceZip(int scriptID, List<ResourceGroupInfo> downloadGroupDatas) {
        if (scriptID > -1 && downloadGroupDatas != null && downloadGroupDatas.size() > 0) {
            // 如果被使用了。就再次生成
            if (downLatch != null) {
                downLatch = null;
            }

            // The previous round is shut down. The field is cleared first, so that round's waiter
            // sees it is no longer current and stays silent.
            if (executor != null && !executor.isTerminated()) {
                ExecutorService previous = executor;
                executor = null;
                previous.shutdownNow();
            }

            // 重置确认不停止
            stop = false;

            // One latch count per group. Only a fully extracted group counts down, so onSuccess
            // fires only after every group has unzipped.
            threadCount = downloadGroupDatas.size();
            downLatch = new CountDownLatch(threadCount);

            // With threadCore 1 the pool has two threads. The waiter blocks one of them for the
            // whole round, so the download tasks run one at a time in list order.
            executor = Executors.newFixedThreadPool(threadCore + 1);
            // Captured so that callbacks can compare against this round's pool even after the
            // field is cleared or replaced.
            final ExecutorService roundExecutor = executor;

            // 等待线程，等待所有下载线程执行完毕
            executor.submit(new DownloadResultListener(downLatch, new OnAllDownloadThreadResultListener() {
                @Override
                public void onSuccess() {
                    // 回调前端下载数据成功
                    try {
                        JSONObject jsonData = new JSONObject();
                        jsonData.put("scriptID", scriptID);
                        jsonData.put("updateFlg", 1);
                        AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("startDownLoadScriptResourceComplete", jsonData.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed() {
                    // Failure is reported only when the round was not stopped and no newer round
                    // has taken over the executor field.
                    if (!stop && executor == roundExecutor) {
                        // 下载分组文件发生错误
                        AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("startDownLoadScriptResourceFailed", "整体线程错误 - Parsing data error");
                    }
                }
            }));

            // 开启规定数量的线程开始下载资源
            for (int i = 0; i < threadCount; i++) {
                String downloadDir = downloadGroupDatas.get(i).getDownloadDir();
                if (!"".equals(downloadDir)) {
                    executor.submit(new DownloadZipFile(downLatch, downloadDir, scriptID, downloadGroupDatas.get(i), i, threadCount, new OnDownloadThreadResultListener() {
                        @Override
                        public void onProgressChange(int total, int current, int currentPostion, int postionTotal) {
                            // 回调前端下载进度
                            try {
                                JSONObject jsonData = new JSONObject();
                                // The index is converted to 1-based, so for two groups the game
                                // zip reports currentCount 2 and totalCount 2.
                                jsonData.put("currentCount", currentPostion + 1);
                                jsonData.put("totalCount", postionTotal);
                                jsonData.put("totalLength", total);
                                jsonData.put("currentLength", current);
                                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("startDownLoadScriptResourceProgress", jsonData.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFinish(int scriptID, String scriptName, int scriptVersion) {
                            Log.i("WolfScript", "单个文件下载成功，当前文件scriptid：" + scriptID + "scriptName:" + scriptName + " scriptVersion:" + scriptVersion);
                            if ("scriptResource".equals(scriptName)) {
                                // 更新版本信息
                                try {
                                    JSONObject jsonData = new JSONObject();
                                    jsonData.put("scriptId", scriptID);
                                    jsonData.put("resourceVersion", scriptVersion);
                                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("updateScriptResourceVersion", jsonData.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if ("scriptGame".equals(scriptName)) {
                                // 更新版本信息
                                try {
                                    JSONObject jsonData = new JSONObject();
                                    jsonData.put("scriptId", scriptID);
                                    jsonData.put("gameVersion", scriptVersion);
                                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("updateScriptGameVersion", jsonData.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String error) {
                            // Interrupts this round's result waiter, which then sends the failure
                            // callback unless stop is set or a newer round replaced this one; queued
                            // downloads are dropped.
                            roundExecutor.shutdownNow();
                        }
                    }));
                }
            }

            // Rejects new tasks but still runs the queued ones, so the pool ends by itself once
            // the round finishes or fails.
            executor.shutdown();
        }
    }

    private static String getFileDirByUrl(String path) {
        String mediaDir = path.substring(0, path.lastIndexOf('/') + 1);
        mediaDir = mediaDir.replaceFirst("://", "/");
        mediaDir = mediaDir.replace(":", "#0A");
        return mediaDir;
    }

    /**
     * Downloads one group's zip into targetDir and extracts it there. The latch is counted down
     * only after a complete extraction; any failure calls onError, which shuts the executor down.
     */
    public class DownloadZipFile implements Runnable {
        private CountDownLatch downLatch;
        private String targetDir;
        private int scriptid;
        private String fileName;
        private String scriptName;
        private int scriptVersion;
        private OnDownloadThreadResultListener listener;

        private int index;
        private int totalCount;

        /**
         * fileName is groupName + id + ".zip", so group "scriptGame" with id 12 gives
         * "scriptGame12.zip". The same name is used for the download URL and the local file.
         */
        public DownloadZipFile(CountDownLatch downLatch, String targetDir, int scriptid, ResourceGroupInfo resourceGroupInfo, int index, int totalCount, OnDownloadThreadResultListener listener) {
            this.downLatch = downLatch;
            this.scriptid = scriptid;
            this.scriptName = resourceGroupInfo.getGroupName();
            this.scriptVersion = resourceGroupInfo.getGroupVersion();
            this.fileName = scriptName + scriptid + ".zip";
            this.targetDir = targetDir;
            this.index = index;
            this.totalCount = totalCount;
            this.listener = listener;
        }

        @Override
        public void run() {
            // 下载文件
            File zipFile = null;

            FileOutputStream out = null;
            HttpURLConnection conn = null;
            BufferedInputStream bis = null;

            InputStream stream = null;

            // 是否下载完成
            boolean isFinish = false;

            // 当前文件总体大小
            int totalLength = 0;
            int currentLength = 0;

            try {
                String tempName = targetDir + fileName;
                zipFile = new File(tempName);
                // The output stream below opens in append mode, so a leftover file from an earlier
                // attempt would otherwise end up in front of the new data.
                if (zipFile.exists()) {
                    zipFile.delete();
                }

                // The form is AppConst.swfCdnUrl + jsPath + "/" + fileName + "?v=" + version. For
                // example, version 3 of "scriptResource12.zip" requests
                // ".../scriptResource12.zip?v=3".
                String path = AppConst.swfCdnUrl + jsPath + "/" + fileName + "?v=" + scriptVersion;
                Log.i("WolfScript", "path：" + path);

                URL url = new URL(path);//根据资源路径创建远程资源连接
                conn = (HttpURLConnection) url.openConnection();//创建连接对象
                //设置连接、读取时间限制
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(30 * 1000);
                // Any status other than 200 goes to onError. The latch is never counted down for
                // this group, and the round ends through the waiter's onFailed.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    stream = conn.getInputStream();//获取服务器响应内容
                    // This is -1 when the server sends no length, and that -1 is passed on as
                    // totalLength in every progress callback.
                    totalLength = conn.getContentLength();
                    bis = new BufferedInputStream(stream);
                    out = new FileOutputStream(zipFile, true);//创建本地输出流。true表示追加数据
                    byte[] buffer = new byte[4096];
                    long startDownloadTime = System.currentTimeMillis();
                    while (true) {
                        int temp = bis.read(buffer);//从缓冲输入流读取数据
                        if (temp == -1) {
                            break;
                        }
                        if (!stop) {
                            out.write(buffer, 0, temp);
                            currentLength += temp;
                            long now = System.currentTimeMillis();
                            int used = (int) ((now - startDownloadTime) / 1000);//计算经过的时间
                            if (used == 0)
                                used = 1;
                            int speed = currentLength / used;//计算下载速度
                            int speedK = speed / 1024;//转单位为KB
                            // Progress is reported after every chunk of up to 4096 bytes, so a 1
                            // MB zip produces about 256 front-end calls.
                            listener.onProgressChange(totalLength, currentLength, index, totalCount);
                        } else {
                            zipFile.delete();
                            break;
                        }
                    }
                    // Also set after the stop branch. The later check on stop is what keeps a
                    // deleted partial file from being extracted.
                    isFinish = true;
                } else {
                    listener.onError("Download data error!");
                }
            } catch (SocketTimeoutException sto) {
                listener.onError("Connection Timed Out.");
            } catch (IOException e) {
                listener.onError("Please check your internet connection.");
            } catch (NumberFormatException nfe) {
                listener.onError("Parsing data error!");
            } catch (Exception e) {
                listener.onError("Parsing data error!");
            } finally {
                try {
                    if (bis != null)
                        bis.close();
                    if (out != null)
                        out.close();
                    if (stream != null)
                        stream.close();
                    if (conn != null)
                        conn.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If closing fails, run ends here and the zip is neither extracted nor counted
                    // down.
                    return;
                }
            }

            // Extraction runs only after a complete, unstopped read. Every error path above has
            // already called onError.
            if (isFinish && !stop) {
                // 进行解压缩工作
                unzip(zipFile);
            }
        }

        /**
         * Extracts next to the zip. Every entry must succeed; on the first failure the method
         * calls onError and returns, keeping the zip, not counting down the latch and not calling
         * onFinish.
         */
        private void unzip(File zipFile) {
            // Entries are written into the zip's own directory, which is the group's download
            // directory.
            String targetDir = zipFile.getParent() + "/";
            try (FileInputStream fis = new FileInputStream(zipFile.getAbsolutePath());
                 ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
                // The trailing separator keeps a sibling such as "/base/dirX" from passing the
                // prefix test for "/base/dir".
                String canonicalTargetDir = new File(targetDir).getCanonicalPath() + File.separator;
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    try {
                        int count;
                        byte[] data = new byte[4096];
                        String entryName = entry.getName();
                        File target = new File(targetDir + entryName);
                        // 跳过解压目录之外的条目
                        if (!target.getCanonicalPath().startsWith(canonicalTargetDir)) {
                            continue;
                        }
                        // Entries whose names end in '/' are directories and carry no data.
                        if (entryName.endsWith("/")) {
                            target.mkdirs();             //若指定文件全路径不存在，则递归创建文件夹
                            continue;
                        } else {
                            // Parent folders are created here too, because an archive may list a
                            // file without a separate entry for its folder.
                            File dir = new File(target.getParent());     //获取此文件上层文件夹路径
                            if (!dir.exists()) dir.mkdirs();             //若上层文件夹路径不存在，则递归创建上层文件夹
                        }
                        try (BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(target), 4096)) { //缓冲输出流
                            // ZipInputStream.read returns -1 at the end of the current entry, not
                            // at the end of the archive.
                            while ((count = zis.read(data, 0, 4096)) != -1)
                                dest.write(data, 0, count);
                            dest.flush();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onError("Unzip error!");
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                listener.onError("Unzip error!");
                return;
            }

            // 删除压缩包
            zipFile.delete();

            // Counting down before onFinish means that, for the last group, the waiter may send
            // the completion callback before this group's version-update callback.
            downLatch.countDown();
            listener.onFinish(scriptid, scriptName, scriptVersion);
        }
    }

    /**
     * The round's result, sent once by the waiter task: success after every group counts down,
     * failure when it is interrupted.
     */
    public interface OnAllDownloadThreadResultListener {
        void onSuccess();

        void onFailed();
    }

    /**
     * Callbacks a single download task sends while it runs. onError is expected to stop the whole
     * round.
     */
    public interface OnDownloadThreadResultListener {
        void onProgressChange(int total, int current, int currentPostion, int postionTotal);

        void onFinish(int scriptID, String scriptName, int scriptVersion);

        void onError(String error);
    }

    /**
     * Waits on a round's latch from inside that round's own pool, and turns an interrupt from
     * shutdownNow into onFailed.
     */
    public class DownloadResultListener implements Runnable {
        private CountDownLatch downLatch;
        private OnAllDownloadThreadResultListener listener;

        public DownloadResultListener(CountDownLatch downLatch, OnAllDownloadThreadResultListener listener) {
            this.downLatch = downLatch;
            this.listener = listener;
        }


        @Override
        public void run() {
            try {
                downLatch.await();
                listener.onSuccess();
            } catch (InterruptedException e) {
                e.printStackTrace();
                listener.onFailed();
            }
        }
    }

}
