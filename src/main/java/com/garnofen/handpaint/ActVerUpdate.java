/*
 * Checks the server for a newer app build, shape template package or font package, then downloads
 * and applies it. The kind comes from the "updateType" extra, which onCreate maps to a server type
 * key, a current version and a local file name. onCreate calls checkVersion, whose OkHttp callback
 * runs on a background thread, stores the reply in fields and posts a message code to the Handler
 * built in the constructor. downloadUpdate streams the file the same way and posts progress, done
 * or fail codes. The Handler runs on the main thread, shows every dialog and, once the file is
 * written, installs the APK or imports shapes or fonts.
 */
package com.garnofen.handpaint;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garnofen.handpaint.db.DictionaryInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测版本信息
 */
public class ActVerUpdate extends AppCompatActivity {

    private final String TAG = ActVerUpdate.class.getSimpleName();

    /**
     * Bundle key under which each msgProgress message carries the percentage, 0 to 100.
     */
    private final String progressKey = "updateProgress";
    /**
     * Message codes posted from the network callbacks and matched one by one in handleMessage, so
     * each value must stay distinct.
     */
    private final int msgCheckOk = 100;
    private final int msgCheckFail = 110;
    private final int msgDownloadDone = 120;
    private final int msgDownloadFail = 130;
    private final int msgProgress = 140;
    private final int msgMustUpdate = 150;
    /**
     * Created in the constructor with the looper of the thread that builds the activity, the main
     * thread, so the dialog and view work in handleMessage happens there.
     */
    private Handler handler;
    /**
     * Check dialog shown by checkVersion; handleMessage dismisses it on every message, including
     * every progress message.
     */
    private MaterialDialog dialog;

    /**
     * Version the device has now, set in onCreate for the chosen kind; latestVersion, versionName,
     * description and mustUpdate below are written from the server reply on an OkHttp thread and
     * read later by handleMessage.
     */
    private int currentVersion;
    private int latestVersion;
    private String versionName;
    private String description;
    private boolean mustUpdate;
    /**
     * True from the start of downloadUpdate until its callback ends, on success or failure;
     * onBackPressed reads it.
     */
    private boolean downloading;
    /**
     * Determinate bar with range 0 to 100, moved only by msgProgress messages.
     */
    private ProgressBar progressBar;
    /**
     * The "updateType" extra: updateApp, updateShape or updateFont; any other value leaves typeKey
     * and fileName null.
     */
    private String updateType;
    /**
     * Type name sent to the server in both the check URL and the download URL.
     */
    private String typeKey;
    /**
     * Name of the download target in the handpaint folder on external storage; the done branch
     * rebuilds the same path from it.
     */
    private String fileName;

    /**
     * The handler is built here rather than in onCreate, so it exists before checkVersion's
     * callback can post to it.
     */
    public ActVerUpdate() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Runs before every branch, so the check dialog closes whether the check
                // succeeded, failed or went straight to a forced download.
                dialog.dismiss();

                if (msg.what == msgCheckOk) {
                    // Offers the download only when the server version is strictly higher; for
                    // example current 5 and latest 5 shows the no-update notice.
                    if (latestVersion > currentVersion) {
                        String title = getString(R.string.dialog_title_new_version) + "-" + versionName;
                        String content = description + "\r\n" + getString(R.string.dialog_content_update_now);
                        // Title is the new-version text plus "-" and versionName, content is the
                        // server description followed by the update prompt; Yes starts
                        // downloadUpdate, No closes the activity.
                        new MaterialDialog.Builder(ActVerUpdate.this)
                                .title(title).content(content)
                                .positiveText(R.string.btn_yes).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {
                                downloadUpdate();
                            }
                        })
                                .negativeText(R.string.btn_no).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {
                                finish();
                            }
                        })
                                .show();
                    } else {
                        new MaterialDialog.Builder(ActVerUpdate.this)
                                .title(R.string.dialog_title_system_alert)
                                .content(R.string.dialog_content_no_update)
                                .positiveText(R.string.btn_ok).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {
                                finish();
                            }
                        })
                                .show();
                    }
                } else if (msg.what == msgCheckFail) {
                    // Reached on network failure, on a reply whose Code is not 0, or on a reply
                    // that is not the expected JSON.
                    new MaterialDialog.Builder(ActVerUpdate.this)
                            .title(R.string.dialog_title_system_alert)
                            .content(R.string.dialog_content_check_fail)
                            .positiveText(R.string.btn_ok).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {
                            finish();
                        }
                    })
                            .show();
                } else if (msg.what == msgDownloadFail) {
                    // Posted by downloadUpdate on connection failure, on an HTTP error status or
                    // on any exception while writing the file.
                    new MaterialDialog.Builder(ActVerUpdate.this)
                            .title(R.string.dialog_title_system_alert)
                            .content(R.string.dialog_content_download_fail)
                            .positiveText(R.string.btn_ok).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {
                            finish();
                        }
                    })
                            .show();
                } else if (msg.what == msgProgress) {
                    // A progress message arrives once per buffer read, so the bar is often set
                    // again to the same value.
                    Bundle bundle = msg.getData();
                    int progress = bundle.getInt(progressKey);
                    progressBar.setProgress(progress);
                } else if (msg.what == msgDownloadDone) {

                    // Rebuilds the path downloadUpdate wrote to; both must use the same folder and
                    // fileName, or the installer or importer gets a missing file.
                    String fileFullName = Environment.getExternalStorageDirectory() + "/handpaint/" + fileName;
                    if (updateType.equals("updateApp")) {
                        installApk(fileFullName);
                    } else if (updateType.equals("updateShape")) {
                        applyShapeUpdate(fileFullName);
                    } else if (updateType.equals("updateFont")) {
                        applyFontUpdate(fileFullName);
                    }
                } else if (msg.what == msgMustUpdate) {
                    // A forced update skips the prompt and downloads at once; the check dialog is
                    // already gone from the dismiss above.
                    downloadUpdate();
                }
            }
        };
    }

    /**
     * Shows an indeterminate progress dialog and asks the server for the newest version of
     * typeKey, sending currentVersion. The reply is parsed on an OkHttp thread, and only message
     * codes reach the UI.
     */
    private void checkVersion() {
        dialog = new MaterialDialog.Builder(this)
                .title(R.string.dialog_title_system_alert)
                .content(R.string.loading_check_version_ing).progress(true, 0).show();

        OkHttpClient okHttpClient = HandpaintUtils.createHttpClient();
        // For a shape package at version 3 the query becomes type=ShapeTemplate&currVer=3.
        String url = HandpaintUtils.serverUrl + "/api/version/check?type=" + typeKey + "&currVer=" + currentVersion;
        Request.Builder builder = new Request.Builder().url(url).get();

        Request request = builder.build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "onFailure: " + e.getMessage());
                handler.sendEmptyMessage(msgCheckFail);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, response.protocol() + " " + response.code() + " " + response.message());
                // Reading the body consumes it; a missing Code, VCode, VName, Description or
                // MustUpdate key throws JSONException, which is reported as a check failure.
                String contentJson = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(contentJson);
                    int resCode = jsonObject.getInt("Code");
                    // Code 0 means the reply carries version data; any other code is treated as a
                    // failed check.
                    if (resCode == 0) {
                        latestVersion = jsonObject.getInt("VCode");
                        versionName = jsonObject.getString("VName");
                        description = jsonObject.getString("Description");
                        mustUpdate = jsonObject.getBoolean("MustUpdate");
                        // MustUpdate skips the comparison with currentVersion and downloads
                        // whatever latestVersion the server named.
                        if (mustUpdate) {
                            handler.sendEmptyMessage(msgMustUpdate);
                        } else {
                            handler.sendEmptyMessage(msgCheckOk);
                        }
                    } else {
                        handler.sendEmptyMessage(msgCheckFail);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(msgCheckFail);
                }
            }
        });
    }

    /**
     * Hands the downloaded APK to the system installer. From Android N on, a file URI can't be
     * passed to another app, so a FileProvider content URI with read permission is used; its
     * authority must match a FileProvider declared for the app.
     */
    private void installApk(String path) {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(ActVerUpdate.this, "com.garnofen.handpaint.fileprovider", file);
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //授予读取权限
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        startActivity(installIntent);
    }

    /**
     * Fetches the file for latestVersion and streams it to handpaint/fileName in 4 KB reads,
     * posting a progress message per read and one done or fail message at the end.
     */
    private void downloadUpdate() {
        downloading = true;
        OkHttpClient okHttpClient = HandpaintUtils.createHttpClient();
        // Asks for latestVersion, so checkVersion's reply must have filled it first.
        String url = HandpaintUtils.serverUrl + "/api/version/getverfile?type=" + typeKey + "&version=" + latestVersion;
        Request.Builder builder = new Request.Builder().url(url).get();

        Request request = builder.build();
        Log.d(TAG, "downloadFile");
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                downloading = false;
                handler.sendEmptyMessage(msgDownloadFail);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, response.protocol() + " " + response.code() + " " + response.message());

                byte[] buf = new byte[4096];
                int len;
                FileOutputStream fos = null;
                InputStream is = null;

                // If the folder can't be made, opening the output stream below throws and the
                // download is reported as failed.
                File targetPath = new File(Environment.getExternalStorageDirectory() + "/handpaint");
                if (!targetPath.exists()) {
                    targetPath.mkdir();
                }

                // An older file of the same name is overwritten.
                File targetFile = new File(Environment.getExternalStorageDirectory() + "/handpaint/", fileName);
                try {
                    is = response.body().byteStream();
                    // An error answer is no update file.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // The value is -1 when the server sends no length.
                    long total = response.body().contentLength();
                    fos = new FileOutputStream(targetFile);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        // sum counts the bytes written so far; with a total of 16384, after 8192
                        // bytes the share below is 50.
                        sum += len;
                        // An answer of unknown length (-1) gives no share to show.
                        int progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
                        Log.d(TAG, "progress: " + progress);
                        Bundle bundle = new Bundle();
                        bundle.putInt(progressKey, progress);
                        Message msg = new Message();
                        msg.what = msgProgress;
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                    // Done is posted only after the whole body is written, because the handler
                    // opens the file by name as soon as it gets it.
                    fos.flush();
                    handler.sendEmptyMessage(msgDownloadDone);
                } catch (Exception e) {
                    handler.sendEmptyMessage(msgDownloadFail);
                    e.printStackTrace();
                } finally {
                    // Cleared on every path so the back key closes the screen again.
                    downloading = false;
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {

                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {

                        }
                    }
                }
            }
        });
    }

    /**
     * Imports the downloaded shape package and records latestVersion as shapeVersion only on
     * success, so a failed import leaves the version that the next check sends as currVer. Either
     * result shows a dialog whose OK button closes the activity; a missing file is only logged and
     * shows no dialog.
     */
    private void applyShapeUpdate(String path) {
        FileInputStream fis = null;
        try {
            File tmpFile = new File(path);
            fis = new FileInputStream(tmpFile);
            if (HandpaintUtils.importShapes(fis)) {
                new MaterialDialog.Builder(ActVerUpdate.this)
                        .title(R.string.dialog_title_system_alert).content(R.string.dialog_content_update_success).positiveText(R.string.btn_ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {
                                finish();
                            }
                        }).show();
                DictionaryInfo item = new DictionaryInfo();
                item.setKey("shapeVersion");
                item.setValue(latestVersion + "");
                DictionaryInfo.save(item);
            } else {
                new MaterialDialog.Builder(ActVerUpdate.this)
                        .title(R.string.dialog_title_system_alert).content(R.string.dialog_content_update_fail).positiveText(R.string.btn_ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {
                                finish();
                            }
                        }).show();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as applyShapeUpdate for the font package, recording the new version under
     * fontVersion.
     */
    private void applyFontUpdate(String path) {
        FileInputStream fis = null;
        try {
            File tmpFile = new File(path);
            fis = new FileInputStream(tmpFile);
            if (HandpaintUtils.importFont(fis)) {
                new MaterialDialog.Builder(ActVerUpdate.this)
                        .title(R.string.dialog_title_system_alert).content(R.string.dialog_content_update_success).positiveText(R.string.btn_ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {
                                finish();
                            }
                        }).show();
                DictionaryInfo item = new DictionaryInfo();
                item.setKey("fontVersion");
                item.setValue(latestVersion + "");
                DictionaryInfo.save(item);
            } else {
                new MaterialDialog.Builder(ActVerUpdate.this)
                        .title(R.string.dialog_title_system_alert).content(R.string.dialog_content_update_fail).positiveText(R.string.btn_ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {
                                finish();
                            }
                        }).show();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * While downloading is set, back only shows a notice and the activity stays; otherwise it
     * closes. The toolbar back button set in onCreate closes without this check.
     */
    @Override
    public void onBackPressed() {
        if (downloading) {
            new MaterialDialog.Builder(ActVerUpdate.this)
                    .title(R.string.dialog_title_system_alert)
                    .content(R.string.dialog_content_file_downloading)
                    .positiveText(R.string.btn_ok).show();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole check and download.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.lay_ver_update);

        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The bar shows full until the first progress message sets the real share.
        progressBar = findViewById(R.id.ver_udt_progress);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(100);
        Intent intent = getIntent();
        updateType = intent.getStringExtra("updateType");
        // The caller must pass the updateType extra; without it this equals call throws.
        if (updateType.equals("updateApp")) {
            TextView txtTitle = findViewById(R.id.ver_udt_title);
            txtTitle.setText(R.string.toolbar_update_app);
            typeKey = "App";
            // The app version comes from the installed package.
            currentVersion = HandpaintUtils.getVersionCode(this);
            fileName = "update.apk";
        } else if (updateType.equals("updateShape")) {
            TextView txtTitle = findViewById(R.id.ver_udt_title);
            txtTitle.setText(R.string.toolbar_update_shape);
            typeKey = "ShapeTemplate";
            // Shape and font versions come from the dictionary rows that App seeds with "0" at
            // startup, so get(0) always finds a row.
            currentVersion = Integer.parseInt(DictionaryInfo.find(DictionaryInfo.class, "Key=?", "shapeVersion").get(0).getValue());
            fileName = "update.dat";
        } else if (updateType.equals("updateFont")) {
            TextView txtTitle = findViewById(R.id.ver_udt_title);
            txtTitle.setText(R.string.toolbar_update_font);
            typeKey = "Font";
            currentVersion = Integer.parseInt(DictionaryInfo.find(DictionaryInfo.class, "Key=?", "fontVersion").get(0).getValue());
            fileName = "updateFont.dat";
        }

        // Runs the check only after typeKey, currentVersion and fileName are set, since the
        // request and the done branch read them.
        checkVersion();
    }
}
