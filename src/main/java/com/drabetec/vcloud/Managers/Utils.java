/*
 * Static helpers used across the app: alert dialogs, package version lookups, extraction of a
 * session id from a redirect URL, and starting views, downloads and store pages through intents.
 * The showAlertWithOkay overloads feed into three builders that share one behaviour: the dialog
 * cannot be cancelled, a positive button is always added (with a no-op listener when none is
 * given), and a negative button is added only when a cancel listener is passed. parseUrlAndGetSID
 * also writes GlobalVariables.redirectUrl as a side effect, so callers rely on it for more than
 * its return value. Version helpers read from AppDelegate's package manager and fall back to
 * defaults when the lookup fails.
 */
package com.drabetec.vcloud.Managers;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.pm.PackageInfoCompat;

import com.drabetec.vcloud.Activities.BaseActivity;
import com.drabetec.vcloud.Models.ToastType;
import com.drabetec.vcloud.R;

import java.io.File;
import java.net.URLDecoder;

public class Utils {

    /**
     * The short overloads resolve resource ids with getString, so an int that is not a string
     * resource throws, and they pass a null button title so the builder falls back to R.string.ok.
     */
    public static void showAlertWithOkay(Context context, int body) {
        Utils.showAlertWithOkay(context, null, context.getString(body), null, null);
    }

    public static void showAlertWithOkay(Context context, String body) {
        Utils.showAlertWithOkay(context, null, body, null, null);
    }

    public static void showAlertWithOkay(Context context, String body, DialogInterface.OnClickListener listener) {
        Utils.showAlertWithOkay(context, null, body, null, listener);
    }

    public static void showAlertWithOkay(Context context, int title, int body) {
        Utils.showAlertWithOkay(context, context.getString(title) , context.getString(body), null, null);
    }

    public static void showAlertWithOkay(Context context, int title, int body, DialogInterface.OnClickListener listener) {
        Utils.showAlertWithOkay(context, context.getString(title) , context.getString(body), null, listener);
    }

    public static void showAlertWithOkay(Context context, String title, String body, DialogInterface.OnClickListener listener) {
        Utils.showAlertWithOkay(context, title, body, null, listener);
    }

    /**
     * Stays 1 when the package lookup fails. getLongVersionCode packs the major version into the
     * upper 32 bits, so the int cast keeps the plain versionCode.
     */
    public static int getAppVersionCode() {
        int versionCode = 1;
        try {
            PackageManager manager = AppDelegate.getAppDelegate().getPackageManager();
            PackageInfo info = manager.getPackageInfo(AppDelegate.getAppDelegate().getPackageName(), 0);
            versionCode = (int) PackageInfoCompat.getLongVersionCode(info);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;

    }

    public static String getVersionName() {
        // Returns an empty string when the package lookup fails.
        String version = "";
        try {
            PackageManager manager = AppDelegate.getAppDelegate().getPackageManager();
            PackageInfo info = manager.getPackageInfo(AppDelegate.getAppDelegate().getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static void showAlertWithOkay(Context context, String title, String body, String positiveButtonTitle, DialogInterface.OnClickListener okayClicked) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        // Because the dialog cannot be cancelled, back presses and outside taps do nothing, and
        // the button is the only way to close it.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(body);
        String okay;
        if(positiveButtonTitle != null) {
            okay = positiveButtonTitle;
        } else {
            okay = context.getString(R.string.ok);
        }
        if (okayClicked != null) {
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, okay, okayClicked);
        } else {
            // Clicking an AlertDialog button dismisses the dialog after its listener runs, so this
            // empty listener gives a plain close button.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, okay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        alertDialog.show();
    }

    public static void showAlertWithOkay(Context context, int title, int body, int positiveButtonTitle, DialogInterface.OnClickListener okayClicked, int negativeButtonTitle, DialogInterface.OnClickListener cancelClicked) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(context.getString(body));

        // Zero stands for "no title" and is replaced by R.string.okay, which is a different
        // resource from the R.string.ok used by the String builder.
        if (positiveButtonTitle == 0) {
            positiveButtonTitle = R.string.okay;
        }

        if (okayClicked != null) {
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(positiveButtonTitle), okayClicked);
        } else {
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(positiveButtonTitle), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        // negativeButtonTitle is resolved only when cancelClicked is set, so callers that want no
        // negative button can pass 0 for it.
        if (cancelClicked != null) {
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(negativeButtonTitle), cancelClicked);
        }
        alertDialog.show();
    }

    public static void showAlertWithOkay(Context context, String title, String body, String positiveButtonTitle,
                                         DialogInterface.OnClickListener okayClicked, String negativeButtonTitle,
                                         DialogInterface.OnClickListener cancelClicked) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(body);

        // Unlike the other builders, this one gives positiveButtonTitle no default, so the caller
        // supplies the button text.
        if (okayClicked != null) {
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonTitle, okayClicked);
        } else {
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        if (cancelClicked != null) {
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonTitle, cancelClicked);
        }
        alertDialog.show();
    }

    //Get value in redirectUrl found in sid
    public static synchronized  String parseUrlAndGetSID(String redirect) {
        // Null or empty input, or input containing the checked fragment, returns null without
        // touching GlobalVariables. The method is synchronized so callers never interleave their
        // writes to GlobalVariables.redirectUrl.
        if (redirect == null || redirect.isEmpty() || redirect.contains("hata.jps")) {
            return null;
        }
        String sid = null;
        try {
            Uri uri = Uri.parse(redirect);
            // getQueryParameter returns the value decoded, so redirectURL arrives as a nested URL
            // whose own parameters are separated by "@#" instead of "&".
            String redirectURL = uri.getQueryParameter("redirectURL");
            if (redirectURL != null) {
                // The stored URL gets its "@#" separators turned back into "&"; when
                // isVCloudIndividual is true, the whole outer redirect is stored instead.
                GlobalVariables.redirectUrl = redirectURL.replaceAll("@#", "&");

                if(AppDelegate.isVCloudIndividual()) {
                    GlobalVariables.redirectUrl = redirect.replaceAll("@#", "&");
                }

                if (redirectURL != null && !redirectURL.isEmpty()) {
                    String[] params = redirectURL.split("@#");
                    for (String rawParam: params) {
                        String param = rawParam.trim();
                        if (param.startsWith("sid=")) {
                            String[] item = param.split("=");
                            String value = item[1];
                            sid = URLDecoder.decode(value, "UTF-8");
                            return sid;
                        }
                    }
                }
                // If no "@#" segment held a sid, the outer URL's own sid parameter is used.
                if (uri.getQueryParameter("sid") != null) {
                    sid = uri.getQueryParameter("sid");
                    return sid;
                }
            } else {
                // Without a nested redirectURL, the redirect is stored unchanged and only its own
                // sid parameter is consulted.
                GlobalVariables.redirectUrl = redirect;
                if (uri.getQueryParameter("sid") != null) {
                    sid = uri.getQueryParameter("sid");
                    return sid;
                }
            }
        } catch (Exception e) {

        }
        return sid;
    }

    public static void openUrl(BaseActivity activity,String linkUrl) {
        String url = linkUrl;
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(browserIntent);
    }

    public static void openUrlNonCheck(BaseActivity activity,String linkUrl) {

        try {
            Uri path = Uri.parse(linkUrl);
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
            // setDataAndType replaces the data set in the constructor and attaches a generic
            // application type. Any failure, including having no app to handle it, ends in an
            // error toast.
            pdfIntent.setDataAndType(path, "application/*");
            activity.startActivity(pdfIntent);
        }
        catch (Exception e) {
            ToastManager.show("Bir hata meydana geldi.", ToastType.ERROR);
        }
    }

    public static void openDir(BaseActivity activity, String linkUrl) {
        try {
            Uri path = Uri.parse(linkUrl);
            Intent openFile = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
            // Same pattern as openUrlNonCheck, but asks for the directory MIME type so a file
            // manager can open the location.
            openFile.setDataAndType(path, "vnd.android.document/directory");
            activity.startActivity(openFile);
        }
        catch (Exception e) {
            ToastManager.show("Bir hata meydana geldi.", ToastType.ERROR);
        }
    }

    public static void downloadFile(Context context, String url) {
        // httpUri is used only to read the "name" query parameter; the download request itself
        // uses the original url.
        Uri httpUri = Uri.parse(url.replace("https://", "http://"));
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        String fileFormat = "";
        if(url.endsWith(".pdf")) {
            fileFormat = ".pdf";
        }

        String fileName;
        if(httpUri != null && httpUri.getQueryParameter("name") != null) {
            // Example: with name=report, a url ending in ".pdf" and currentTimeMillis 1234567, the
            // file is named "<app_name>-report-1234.pdf". Seconds keep names from colliding unless
            // two downloads start within the same second.
            fileName = context.getString(R.string.app_name) + "-" + httpUri.getQueryParameter("name") + "-" + System.currentTimeMillis() / 1000 + fileFormat;
        } else {
            fileName = context.getString(R.string.app_name) + "-" + System.currentTimeMillis() / 1000 + fileFormat;
        }
        request.setTitle(fileName);

        String sidCookie = "sid=" + AppPrefManager.getSID();
        CookieManager.getInstance().getCookie(url);

        // The saved session id is sent as a cookie header so the server can authorise the download
        // outside the WebView.
        request.addRequestHeader("Cookie", sidCookie);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        // The file lands in the public Downloads folder and stays visible in the Downloads UI,
        // with a notification shown when it completes.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue hands the request to the system service, which downloads in the background after
        // this method returns.
        downloadManager.enqueue(request);
    }

    /**
     * Returns a MIME type such as "image/png" when the URL has an extension. Otherwise it returns
     * a bare word found in the URL text ("png", "jpg", "pdf" or "jpeg", checked in that order), or
     * the empty or null extension when none of them match.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        }
        if(extension == null || extension.isEmpty()) {
            if(url.contains("png-") || url.contains("png")) {
                extension = "png";
            }
            else if(url.contains("jpg-") || url.contains("jpg")) {
                extension = "jpg";
            }
            else if(url.contains("pdf-") || url.contains("pdf")) {
                extension = "pdf";
            }
            else if(url.contains("jpeg-") || url.contains("jpeg")) {
                extension = "jpeg";
            }
            return extension;
        }
        return mimeType;
    }

    private static void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // Only a finished download with a local URI is opened; the cursor is closed whether or not
        // a row was found.
        if(cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
    }

    private static void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if(attachmentUri!=null)
        {
            // Rebuild file Uris from their path.
            if ("file".equals(attachmentUri.getScheme()))
            {
                File file = new File(attachmentUri.getPath());
                attachmentUri = Uri.fromFile(file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // setFlags replaces every flag with read permission only, so the receiving viewer can
            // read the downloaded content.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try
            {
                // If no installed app can view the type, the ActivityNotFoundException is
                // swallowed and nothing opens.
                context.startActivity(openAttachmentIntent);
            }
            catch(ActivityNotFoundException e)
            {

            }
        }
    }

    public static void openDeepLink(Context parentContext, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-activity context start the intent, and together with CLEAR_TASK it
        // clears the target task before launching.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if(url.contains("://")) {
            intent.setData(Uri.parse(url));
        } else {
            intent.setData(Uri.parse(url+"://"));
        }
        parentContext.startActivity(intent);
    }

    public static void openAppUpdate(Context parentContext) {
        // The market URL already contains "://", so openDeepLink passes it through unchanged and
        // the store page opens for this app's own package.
        Utils.openDeepLink(parentContext,"market://details?id=" + parentContext.getPackageName());
    }

    public static void openAppOnStore(Context parentContext, String packageName) {
        Utils.openDeepLink(parentContext,"market://details?id=" + packageName);
    }

}
