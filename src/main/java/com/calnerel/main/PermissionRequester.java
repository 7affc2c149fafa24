/*
 * Wraps one Android runtime permission request. The constructor maps a PermissionType to a
 * manifest permission, a request code and three dialog texts, then checks the permission at once
 * and requests it if needed. A granted permission, or any SDK below M, goes straight to
 * callback.onGranted. Otherwise the system prompt is started, and the Activity must hand its
 * onRequestPermissionsResult to this same instance. That method then reports the grant, offers a
 * confirm-or-retry dialog, or points the user to the app's settings page, while WRITE_SETTINGS is
 * sent to the system's write-settings screen instead.
 */
package com.calnerel.main;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calnerel.entity.PermissionType;
import com.minyue.pianosong.R;

public class PermissionRequester {
    private String permission;
    /**
     * Passed to the system request and matched again in onRequestPermissionsResult; both contacts
     * types use 203, so their results cannot be told apart by code.
     */
    private int requestCode;
    /**
     * Shown after a denial while the system would still prompt again, asking the user to confirm
     * the denial.
     */
    private String rationaleMessage;
    /**
     * Title and message for the dialog that sends the user to the app's settings page.
     */
    private String deniedTitle;
    private String deniedMessage;
    private Activity activity;
    private PermissionCallback callback;

    public interface PermissionCallback {
        void onGranted();
        void onDenied();
    }

    /**
     * Each branch fills the permission, request code and texts for one type. The callback can fire
     * before the constructor returns, since checkAndRequest runs as its last step.
     */
    public PermissionRequester(PermissionType type, Activity activity, PermissionCallback callback) {
        if (type == PermissionType.LOCATION){
            this.permission = Manifest.permission.ACCESS_FINE_LOCATION;
            this.requestCode = 200;
            this.rationaleMessage = "Without this permission the app is unable to find your location." +
                    "Are you sure you want to deny this permission?";
            this.deniedTitle = "Unable to locate your position";
            this.deniedMessage = "You have denied the permission for location access. "+
                    "Please go to app settings and allow permission";
        }else if (type == PermissionType.SMS){
            this.permission = Manifest.permission.SEND_SMS;
            this.requestCode = 202;
            this.rationaleMessage = "Without this permission the app is unable to send message." +
                    "Are you sure you want to deny this permission?";
            this.deniedTitle = "Unable to send message";
            this.deniedMessage = "You have denied the permission for sms.."+
                    " Please go to app settings and allow permission";
        }else if (type == PermissionType.READ_CONTACTS){
            this.permission = Manifest.permission.READ_CONTACTS;
            this.requestCode = 203;
            // Contacts and write-settings texts come from string resources, while location, SMS
            // and camera texts are fixed English strings.
            this.rationaleMessage = activity.getString(R.string.accesscontactpermission);
            this.deniedTitle = activity.getString(R.string.unableaccesscontact);
            this.deniedMessage = activity.getString(R.string.deniedaccesscontact);
        }else if (type == PermissionType.READ_CONTACTS_AUTOFILLIN){
            this.permission = Manifest.permission.READ_CONTACTS;
            this.requestCode = 203;
            this.rationaleMessage = activity.getString(R.string.accesscontactpermissionAutoFillIn);
            this.deniedTitle = activity.getString(R.string.unableaccesscontact);
            this.deniedMessage = activity.getString(R.string.deniedaccesscontact);
        }else if (type == PermissionType.CAMERA){
            this.permission = Manifest.permission.CAMERA;
            this.requestCode = 204;
            this.rationaleMessage = "Without this permission the app is unable to scan table No. " +
                    "Are you sure you want to deny this permission?";
            this.deniedTitle = "Unable to read contacts";
            this.deniedMessage = "You have denied the permission for scan table No."+
                    " Please go to app settings and allow Camera permission";
        }else if (type == PermissionType.WRITE_EXTERNAL_STORAGE){
            this.permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            this.requestCode = 205;
            // Storage texts are read through LocaleUtil.getLocalizedString rather than
            // activity.getString.
            this.rationaleMessage = LocaleUtil.getLocalizedString(R.string.sdcardpermission, activity);
            this.deniedTitle = LocaleUtil.getLocalizedString(R.string.unablereadsdcard, activity);
            this.deniedMessage = LocaleUtil.getLocalizedString(R.string.deniedsdcard, activity);
        }else if (type == PermissionType.WRITE_SETTINGS){
            this.permission = Manifest.permission.WRITE_SETTINGS;
            this.requestCode = 206;
            this.rationaleMessage = activity.getString(R.string.writesettingspermission);
            this.deniedTitle = activity.getString(R.string.unablewritesettings);
            this.deniedMessage = activity.getString(R.string.deniedsettings);
        }else if (type == PermissionType.WRITE_CONTACTS){
            this.permission = Manifest.permission.WRITE_CONTACTS;
            this.requestCode = 207;
            this.rationaleMessage = activity.getString(R.string.accesscontactpermission);
            this.deniedTitle = activity.getString(R.string.unableaccesscontact);
            this.deniedMessage = activity.getString(R.string.deniedwritecontact);
        }
        // activity and callback must be set before checkAndRequest, which uses both.
        this.activity = activity;
        this.callback = callback;
        checkAndRequest();
    }

    /**
     * Below Android M, permissions are granted at install time, so the callback is told granted
     * without any check.
     */
    private void checkAndRequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity,
                    permission);
            // WRITE_SETTINGS is a special permission: only Settings.System.canWrite tells whether
            // it is granted.
            if (Manifest.permission.WRITE_SETTINGS.equals(permission)) {
                permissionCheck = Settings.System.canWrite(activity) ? PackageManager.PERMISSION_GRANTED
                        : PackageManager.PERMISSION_DENIED;
            }
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permission);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showRationale = true;
            }
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (showRationale) {
                    requestPermission();
                } else {
                    Helper helper = new Helper(activity, activity.getBaseContext());
                    String storedPermission = helper.loadStringData(permission);
                    if (storedPermission.equals("")) {
                        helper.saveStringData(permission, "requested");
                        requestPermission();
                    } else {
                        // permission is denied (and never ask again is  checked)
                        // shouldShowRequestPermissionRationale will return false
                        showSettingsDialog();
                    }
                }
            } else {
                // Already granted: no system prompt is shown, and the callback is told right away.
                if (callback != null) {
                    callback.onGranted();
                }
            }
        } else {
            if (callback != null) {
                callback.onGranted();
            }
        }
    }

    /**
     * Opens this app's page in system settings, where the user can switch the permission on by
     * hand; the result is not reported back to this class.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Same as calling the constructor, so the check and request start as soon as the object is
     * created.
     */
    public static PermissionRequester create(PermissionType type, Activity activity, PermissionCallback callback) {
        return new PermissionRequester(type, activity, callback);
    }

    /**
     * Used once the system will no longer show its own prompt. It sets the shared
     * AppState.settingsShown flag before showing the dialog. Cancel only closes the dialog, so
     * neither callback method is called on that path.
     */
    private void showSettingsDialog() {
        AppState.getInstance().settingsShown = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Above KITKAT_WATCH the builder is replaced by one that uses the AlertTheme style.
        if (LocaleUtil.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
            builder = new AlertDialog.Builder(activity,
                    R.style.AlertTheme);
        }
        builder.setTitle(deniedTitle);
        builder.setMessage(deniedMessage);
        builder.setPositiveButton(activity.getString(R.string.GoToSettings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openAppSettings();
            }
        });
        builder.setNegativeButton(activity.getString(R.string.text_button_cancel), null);
        builder.show();
    }

    /**
     * Called for the first request and again from the Retry button of the denial dialog.
     */
    private void requestPermission() {
        // WRITE_SETTINGS can't be asked for at run time; the system's write-settings screen for
        // this app grants it, and its result comes to the Activity's onActivityResult.
        if (Manifest.permission.WRITE_SETTINGS.equals(permission)) {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())), requestCode);
            return;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission},
                requestCode);
    }

    /**
     * Only results with this instance's request code and at least one entry are handled, so an
     * empty grantResults array is ignored. Since one permission is requested, only grantResults[0]
     * is read.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode && grantResults.length > 0) {
            int permissionResult = grantResults[0];
            if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                if (callback != null) {
                    callback.onGranted();
                }
            } else if (permissionResult == PackageManager.PERMISSION_DENIED) {
                // Denied, but the system would still prompt again: the user confirms the denial,
                // which calls onDenied, or retries. If the system will not prompt again, the
                // settings dialog is shown instead.
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                if (showRationale) {
                    AppState.getInstance().settingsShown = true;

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.FullScreenAlert);
                    builder.setTitle(LocaleUtil.getLocalizedString(R.string.PermssionDenied, activity));
                    builder.setMessage(rationaleMessage);
                    builder.setPositiveButton(LocaleUtil.getLocalizedString(R.string.ImSure, activity), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (callback != null){
                                callback.onDenied();
                            }
                        }
                    });
                    // Retry asks again, and the new result comes back here. The loop ends on a
                    // grant, a confirmed denial or a "don't ask again" choice.
                    builder.setNegativeButton(LocaleUtil.getLocalizedString(R.string.Retry, activity), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            requestPermission();
                        }
                    });
                    builder.show();
                } else {
                    showSettingsDialog();
                }
            }
        }
    }
}
