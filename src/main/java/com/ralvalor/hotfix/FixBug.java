/*
 * Downloads a list of patch dex files one at a time into the private "wwq" directory, checks each
 * against its expected md5, then copies them into the private "odex" directory and reports the
 * outcome to IDownLoadCallBack. init() sets the list, prunes entries that are already installed
 * and removes local records no longer offered, then starts download(). download() calls itself
 * after each verified file and uses the static count as its position in the list, so a new FixBug
 * resets count. Once count reaches the list size, copyFile runs and a final message is sent. All
 * results reach the callback through a handler on the main looper. The static hotFix and loadLocal
 * pass the locally recorded versions to FixLoader.loadFix.
 */
package com.ralvalor.hotfix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ralvalor.hotfix.cache.HttpClientProxy;
import com.ralvalor.hotfix.cache.IDownLoadCallBack;
import com.ralvalor.hotfix.cache.IHttpCallBack;
import com.ralvalor.hotfix.db.FixVersion;
import com.ralvalor.hotfix.db.c;
import com.ralvalor.hotfix.utils.AppUtils;
import com.ralvalor.hotfix.utils.Constants;
import com.ralvalor.hotfix.utils.FixLog;
import com.ralvalor.hotfix.utils.b;
import com.ralvalor.hotfix.utils.d;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class FixBug {
    private Context mContext;
    private List<FixVersion> mUrls;
    private IDownLoadCallBack mDownLoadCallBack;
    /**
     * Static, so it is shared by every FixBug instance; it indexes the next entry of mUrls and
     * also drives the percent shown in the handler.
     */
    private static int count = 0;
    /**
     * Created lazily on the first download() and then reused by all instances.
     */
    private static IHttpCallBack client;
    private int retryCount = 0;//执行重试的次数
    private static final int MAX_RETRY_COUNT = 2;//最高允许重试次数

    public FixBug(Context context, IDownLoadCallBack callBack) {
        this.mContext = context;
        this.mDownLoadCallBack = callBack;
        count = 0;

    }

    public void download() {

        // getDir creates the directory if it is missing; downloaded files land here before
        // copyFile moves them to "odex".
        final File dir = mContext.getDir("wwq", Context.MODE_PRIVATE);
        // With nothing to download, success is reported at once with 100 percent and no client is
        // created.
        if (mUrls == null || mUrls.size() <= 0) {
            mDownLoadCallBack.onSuccess("success", dir, 100);
            return;
        }
        if (client == null) {
            client = HttpClientProxy.createHttpClient();
        }
        // Reached after the last entry; count is clamped so that the percent stays at most 100,
        // for example count 4 with 3 entries becomes 3, giving 3*100/3 = 100.
        if (count >= mUrls.size()) {
            if (count > mUrls.size()) {
                count = mUrls.size();
            }
            FixLog.i("download all success");
            // The success message is built first but sent only after the copy and cleanup succeed;
            // a failed copy sends what=1 with no obj, so the handler falls back to its default
            // error text.
            Message message = Message.obtain();
            message.what = 2;
            message.obj = dir;
            //下载完成之后，拷贝文件到classLoader里面的dex所在文件路径
            if (!copyFile(mContext)) {
                handler.sendEmptyMessage(1);
                return;
            }
            //删除下载目录中的dex文件
            if (dir != null && dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.getName().endsWith(".dex")) {
                            file.delete();
                        }
                    }
                }
            }
            handler.sendMessage(message);
            return;
        }

        // The entry fields are read before count++ because the increment moves count to the next
        // index.
        final String url = mUrls.get(count).getFixPath();
        final String version = mUrls.get(count).getFixVersion();
        final String md5 = mUrls.get(count).getMd5();
        final String fileName = mUrls.get(count).getFixName();
        FixLog.i("download count: " + count + "  fixVersion: " + version + "  fileName: " + fileName);
        //每下载一次进行次数+1
        count++;
        final File fixFile = new File(dir.getAbsolutePath(), fileName);
        Request request = new Request.Builder().url(url).build();
        // Both callbacks report through the handler or through retryDown, never to
        // mDownLoadCallBack directly, so the callback methods run on the main thread.
        client.downloadFile(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                FixLog.i(url + "  download failed: "
                        + e.getLocalizedMessage());
                retryDown(e,fixFile,url);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                // OkHttp returns -1 when the length is unknown; the value is only logged and never
                // used to stop the read loop.
                long total = response.body().contentLength();
                FixLog.i("total: " + total);
                long current = 0;
                byte[] bytes = new byte[2048];
                int len = 0;
                BufferedOutputStream bos = null;
                // The directory is recreated here in case it was removed between the request and
                // the response.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                try {
                    is = response.body().byteStream();
                    bos = new BufferedOutputStream(new FileOutputStream(fixFile));
                    while ((len = is.read(bytes)) != -1) {
                        current += len;
                        bos.write(bytes, 0, len);
                        FixLog.i("current------>" + current);
                    }
                    bos.flush();
                    FixLog.i("download success: " + url);
                    String fileMd5 = d.a(fixFile.getAbsolutePath(), "MD5");
                    FixLog.i("downFile MD5: " + fileMd5 + "  server md5: " + md5);
                    // An empty value from d.a counts as a mismatch; a non-empty value is compared
                    // to the server md5 ignoring case.
                    if (!TextUtils.isEmpty(fileMd5) && fileMd5.equalsIgnoreCase(md5)) {
                        FixLog.i("file md5 match");
                        //下载成功之后持久化数据
                        c.a(mContext).a(AppUtils.getAppVersionCode(com.ralvalor.hotfix.utils.c.a()), version
                                , 1);
                        handler.sendEmptyMessage(3);
                        // Continues the chain with the next entry; the chain ends in the count >=
                        // size branch.
                        download();
                    } else {
                        // A checksum mismatch goes through retryDown, which deletes the bad file
                        // before trying again.
                        retryDown(new Exception("文件MD5不匹配，请稍后重试"),fixFile,url);
                    }

                } catch (IOException e) {
                    FixLog.e("download failed"
                            + e.getLocalizedMessage());
                    if (mDownLoadCallBack != null) {
                        sendFailedMsg(e);
                    }
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (bos != null) {
                            bos.close();
                        }
                    } catch (IOException e) {
                        sendFailedMsg(e);
                        FixLog.e("download failed"
                                + e.getLocalizedMessage());
                    }
                }
            }

        });

    }

    //当下载失败时，重新下载失败文件，超过重试次数则报告失败
    private void retryDown(Exception e,File deleFile,String url){
        // retryCount is reset only when the retries run out, so the two retries are shared by all
        // files in one chain; for example, a first file that fails three times uses both retries
        // and then reports failure.
        if (retryCount < MAX_RETRY_COUNT) {
            FixLog.i("start retry download fix file");
            //重试次数当前不断累加，否则会提前结束下载
            count--;
            retryCount++;
            //删除当前失败的文件
            if (deleFile.exists()) {
                deleFile.delete();
            }
            download();
        } else {
            // Resetting here lets the next download run start with a full set of retries.
            retryCount = 0;
            //删除当前失败的文件
            if (deleFile.exists()) {
                deleFile.delete();
            }
            sendFailedMsg(e);
        }

    }

    //拼装发送失败消息
    private void sendFailedMsg(Exception e) {
        Message message = Message.obtain();
        message.what = 1;
        // getLocalizedMessage may be null, and in that case the handler uses its default error
        // text.
        message.obj = e.getLocalizedMessage();
        handler.sendMessage(message);
    }

    /**
     * Bound to the main looper: what=1 carries a failure text, what=2 the finished directory, and
     * what=3 signals that one file was verified.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String successStr = "success";
            String errorStr = "下载失败，请稍后重试";
            switch (msg.what) {
                case 1:
                    String errorMsg = errorStr;
                    if (msg.obj != null) {
                        errorMsg = (String) msg.obj;
                    }
                    mDownLoadCallBack.onFailed(errorMsg);
                    break;
                case 2:
                    File dir = null;
                    if (msg.obj != null) {
                        dir = (File) msg.obj;
                    }
                    if (dir == null) {
                        mDownLoadCallBack.onFailed(errorStr);
                    } else {
                        // The percent uses count at the moment the message is handled, with
                        // integer division; for example, 2 of 3 files gives 2*100/3 = 66.
                        int percent = count * 100 / mUrls.size();
                        FixLog.i("percent : " + percent);
                        mDownLoadCallBack.onSuccess(successStr, dir, percent);
                    }
                    break;
                case 3:
                    int percent = count * 100 / mUrls.size();
                    FixLog.i("percent : " + percent);
                    mDownLoadCallBack.onPregress(percent);
                    break;

            }
        }

    };

    /**
     * 拷贝文件
     * @return 拷贝出错时为false
     */
    public static boolean copyFile(Context context) {
        // Returns true when there is nothing to copy, that is a missing directory, no files or no
        // .dex files; only an exception during copying returns false.
        File dir = context.getDir("wwq", Context.MODE_PRIVATE);
        if (dir == null || !dir.exists()) {
            return true;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length <= 0) {
            return true;
        }
        List<String> dexNames = new ArrayList<>();
        for (File file : files) {
            if (file.getName().endsWith(".dex")) {
                dexNames.add(file.getName());
            }
        }
        if (dexNames.size() <= 0) {
            return true;
        }
        try {
            for (String dexName : dexNames) {
                File sourceFile = new File(dir, dexName);
                // The target keeps the same file name under "odex", which is where init and
                // FixLoader look for it by FixVersion name.
                File targetFile = new File(context.getDir("odex", Context.MODE_PRIVATE).getAbsolutePath()
                        + File.separator + dexName);
                // Any existing target is removed before the source and target are passed to b.a.
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                // The opt_dex entry removed here is the path FixLoader gives DexClassLoader as its
                // optimized-output directory.
                File odexDir = context.getDir("odex", Context.MODE_PRIVATE);
                String odex = odexDir.getAbsolutePath() + File.separator + "opt_dex";
                File odexFile = new File(odex);
                if (odexFile.exists()) {
                    odexFile.delete();
                }
                FixLog.i("sourceFile: " + sourceFile.getAbsolutePath());
                FixLog.i("targetFile: " + targetFile.getAbsolutePath());
                b.a(sourceFile,targetFile);
            }
        } catch (Exception e) {
            FixLog.e("copy failed: " + e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Loads the versions recorded for the current app version code and passes them to FixLoader;
     * loadLocal below does the same steps.
     */
    public static void hotFix(Context context, IFixCallBack callBack) {
        List<FixVersion> versions = c.a(context)
                .a(AppUtils.getAppVersionCode(context));
        FixLoader.loadFix(context, versions, callBack);
    }

    public static void loadLocal(Context context,IFixCallBack callBack) {
        List<FixVersion> versions = c.a(context)
                .a(AppUtils.getAppVersionCode(context));
        FixLoader.loadFix(context, versions, callBack);
    }

    /**
     * data is passed to c before localData is read back, and the comparison below then removes
     * entries from mUrls itself, which shrinks what download() will fetch.
     */
    public void init(final List<FixVersion> data) {
        this.mUrls = data;
        c.a(mContext).a(AppUtils
                .getAppVersionCode(mContext), data);
        List<FixVersion> localData = c.a(mContext).a(AppUtils
                .getAppVersionCode(mContext));
        if (localData != null && localData.size() > 0 && mUrls != null) {
            for (FixVersion localFix : localData) {
                boolean hasVersion = false;
                Iterator<FixVersion> iterator = mUrls.iterator();
                while (iterator.hasNext()) {
                    FixVersion version = iterator.next();
                    // Local and offered entries are matched by the fix version string.
                    if (localFix.getFixVersion().equals(version.getFixVersion())) {
                        hasVersion = true;
                        if (localFix.getStatus() == 1) {
                            String fileName = version.getFixName();
                            File file = new File(mContext.getDir("odex", Context.MODE_PRIVATE).getAbsolutePath()
                                    + File.separator + fileName);
                            if (file != null && file.exists()) {
                                String md5 = d.a(file.getAbsolutePath(), "MD5");
                                // A status 1 entry whose "odex" file has the expected md5 is
                                // removed from mUrls, so it is not downloaded again.
                                if (md5.equalsIgnoreCase(version.getMd5())) {
                                    iterator.remove();
                                    FixLog.i("dex file already exist");
                                    continue;
                                }
                            }
                            // Otherwise the stale file is deleted and the entry stays in mUrls, so
                            // it is downloaded again.
                            FixLog.i("dex file already exist,but md5 is not match");
                            if (file != null && file.exists()) {
                                file.delete();
                            }

                        }
                    }
                }
                // A local version missing from the new list is handed to c with its version
                // string, the same call clearFixInfo makes, and its dex and its opt_dex copy are
                // deleted.
                if (!hasVersion) {
                    FixLog.i("delete local file ");
                    c.a(mContext).a(AppUtils
                            .getAppVersionCode(mContext), localFix.getFixVersion());
                    String fileName = localFix.getFixName();
                    File file = new File(mContext.getDir("odex", Context.MODE_PRIVATE).getAbsolutePath()
                            + File.separator + fileName);
                    if (file != null && file.exists()) {
                        file.delete();
                    }

                    String odex = mContext.getDir("odex", Context.MODE_PRIVATE).getAbsolutePath()
                            + File.separator + "opt_dex";
                    File odexFile = new File(odex);
                    if (odexFile.exists()) {
                        File deleFile = new File(odexFile, localFix.getFixName());
                        if (deleFile != null && deleFile.exists()) {
                            deleFile.delete();
                        }
                    }
                }
            }

        }
        // download() runs even when every entry was pruned; the empty list then reports success
        // with 100 percent.
        if (mUrls != null) {
            download();
        }

    }

    public static void insertFixInfos(Context context,List<FixVersion> data) {
        c.a(context).a(AppUtils
                .getAppVersionCode(context), data);
    }

    public static boolean checkLocalFixedInfos(Context context) {
        return c.a(context).a(context,AppUtils
                .getAppVersionCode(context));
    }

    public static void clearFixInfo(Context context,String version){
        c.a(context).a(AppUtils
                .getAppVersionCode(context), version);
    }

    /**
     * 所有操作之前，先初始化工具方法
     * @param context
     */
    public static void initFixSdk(Context context,boolean isDebug) {
        com.ralvalor.hotfix.utils.c.a(context);
        Constants.isDebug = isDebug;
    }

}
