/*
 * Shows a Facebook login screen with a tutorial, then posts the two images named in the launching
 * intent to the user's photos and offers buttons that open each result on Facebook. Login
 * listeners, UploadListener and UploadProgressHandler report back as messages on fbResultHandler,
 * whose callback handleMessage runs on the main thread and updates the achievements flags and the
 * buttons. A login success queues an upload action, and uploadImages posts each image that is
 * neither uploaded nor uploading. A result marks that image done and enables its activation
 * button; an error shows a dialog and brings back the login or the retry button.
 */
package com.alvorio.fb;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;

import com.alvorio.fb.tut.TutorialAdapter;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.HashMap;

import org.apache.commons.lang3.BooleanUtils;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class UploadFbActivity extends RoboFragmentActivity implements Handler.Callback {

	/**
	 * Intent extra keys read by uploadImages; unless both extras are present, nothing is uploaded.
	 */
	private static final String PROFILE_IMG_URI = "prifile_img_uri";

	private static final String COVER_IMG_URI = "cover_img_uri";

	private static final String FB_APP_ID = "YOUR_FB_APP_ID";

	@InjectView(tag = "fb_btn_login")
	private Button btnFbLogin;

	@InjectView(tag = "fb_btn_activate_profile")
	private Button btnActivateProfile;

	@InjectView(tag = "fb_btn_retry_upload")
	private Button btnRetryUpload;

	@InjectView(tag = "fb_btn_activate_cover")
	private Button btnActivateCover;

	/**
	 * Rebuilt by every initFacebook call around the new Facebook object, so uploads always use the
	 * latest session.
	 */
	private AsyncFacebookRunner asyncFbRunner;

	private Facebook facebook;

	/**
	 * Graph id of the posted profile image, taken from the FB_UPLOAD_PROFILE_SUCCESS message and
	 * used in the activate-profile links; it is saved and restored with the instance state.
	 */
	private String uploadedProfileId;

	private String uploadedCoverId;

	/**
	 * Created on the main thread in onCreate with this activity as its callback, so messages
	 * posted from request threads are handled on the UI thread.
	 */
	private Handler fbResultHandler;

	AlertDialog alertDialog;

	NotificationManager notificationManager;
	Notification notification;

	private String GA_CATEGORY = "Facebook Upload";

	/**
	 * Per-image ONGOING and SUCCESS flags plus the login flag. A missing key reads as null, which
	 * BooleanUtils.isNotTrue counts as false, so an empty map means nothing has been uploaded yet.
	 */
	HashMap<FbCodes, Boolean> achievements = new HashMap<FbCodes, Boolean>();

	boolean isNativeFbInstalled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.fb_upload_info);
		// State must be restored before registerButtons, which reads achievements to decide whether
		// the activation buttons start disabled.
		restoreInstanceState(savedInstanceState);
		// Must exist before registerNotificationListener, which hands it to the progress handler,
		// and before registerButtons, whose retry listener posts to it.
		fbResultHandler = new Handler(this);
		registerButtons();
		registerNotificationListener();
		createTut();
	}

	protected void onResume() {
		super.onResume();
		// Runs on the first resume only; a later one keeps the Facebook object that a login in
		// progress reports to. The login button starts a new login.
		if (facebook == null)
			initFacebook();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onStart() {
		super.onStart();
		// Checked again on each start, so a Facebook app installed or removed while the activity
		// was stopped is picked up.
		isNativeFbInstalled = NativeFbAppChecker.isInstalled(this);
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().set("native_fb_installed", Boolean.toString(isNativeFbInstalled));
	}
	
	

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	private void registerButtons() {
		btnFbLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initFacebook();
			}
		});
		// Disabled until a cover success is recorded; after recreation with a restored success
		// flag, the button keeps its enabled state.
		if (BooleanUtils.isNotTrue(achievements.get(FbCodes.FB_UPLOAD_COVER_SUCCESS))) {
			btnActivateCover.setEnabled(false);
			btnActivateCover.setText(R.string.fb_tut_activate_cover_upld);
		}
		btnActivateCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The native app opens the profile page, and the web fallback opens the profile
				// page in a browser; the uploaded cover id is not used in either link.
				if (achievements.get(FbCodes.FB_UPLOAD_COVER_SUCCESS)) {
					if (isNativeFbInstalled) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/"));
						startActivity(i);
					} else {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/profile.php"));
						startActivity(i);
					}
					EasyTracker.getTracker().trackEvent(GA_CATEGORY, "click", "activate cover", 0L);
				}
			}
		});
		if (BooleanUtils.isNotTrue(achievements.get(FbCodes.FB_UPLOAD_PROFILE_SUCCESS))) {
			btnActivateProfile.setEnabled(false);
			btnActivateProfile.setText(R.string.fb_tut_activate_profile_upld);
		}
		btnActivateProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (achievements.get(FbCodes.FB_UPLOAD_PROFILE_SUCCESS)) {
					if (isNativeFbInstalled) {
						// The web link adds makeprofile=1 to the photo page for uploadedProfileId.
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://photo/" + uploadedProfileId));
						startActivity(i);
					} else {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/photo.php?fbid="
								+ uploadedProfileId + "&makeprofile=1"));
						startActivity(i);
					}
					EasyTracker.getTracker().trackEvent(GA_CATEGORY, "click", "activate profile", 0L);
				}
			}
		});
		btnRetryUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the activation buttons and hides retry and login before queuing the
				// upload; uploadImages re-posts only images whose flags an error cleared.
				makeBothActivationButtonsVisible();
				fbResultHandler.sendEmptyMessage(FbCodes.FB_UPLOAD_IMAGES_ACTION.ordinal());
			}
		});
	}
	
	TutorialAdapter mAdapter;
	ViewPager mPager;
	
	PageIndicator mIndicator;
	
	private void createTut() {
		mAdapter = new TutorialAdapter(getSupportFragmentManager());

        mPager = (ViewPager)findViewById(R.id.fb_tut_pager);
        mPager.setAdapter(mAdapter);

        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.fb_tut_indicator);
        mIndicator = indicator;
        indicator.setViewPager(mPager);
        indicator.setSnap(true);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keeps the flags and uploaded ids across recreation, so a rebuilt activity does not post
		// the same image again.
		savedInstanceState.putSerializable("savedState", achievements);
		savedInstanceState.putString("uploadedProfileId", uploadedProfileId);
		savedInstanceState.putString("uploadedCoverId", uploadedCoverId);
		savedInstanceState.putBoolean("analytics_retain", true);
	}

	public void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Replaces the whole map, including any upload still marked ongoing.
			achievements = (HashMap<FbCodes, Boolean>) savedInstanceState.getSerializable("savedState");
			uploadedProfileId = savedInstanceState.getString("uploadedProfileId");
			uploadedCoverId = savedInstanceState.getString("uploadedCoverId");
		}
	}

	@SuppressWarnings("deprecation")
	void registerNotificationListener() {
		// Tapping the notification starts this activity class; FLAG_UPDATE_CURRENT reuses any
		// existing PendingIntent for that intent.
		PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(
				getApplicationContext(), getClass()), PendingIntent.FLAG_UPDATE_CURRENT);

		notification = new Notification(R.drawable.fb_ic_stat_upload, getString(R.string.uploading_photos),
				System.currentTimeMillis());
		// The RemoteViews is shared with UploadProgressHandler, which writes progress into it and
		// posts the notification.
		notification.contentView = new RemoteViews(getApplicationContext().getPackageName(),
				R.layout.fb_upload_progress_notification);
		notification.contentIntent = intent;

		notification.contentView
				.setImageViewResource(R.id.status_icon, R.drawable.ic_btn_upload);
		notification.contentView.setTextViewText(R.id.notification_status_text,
				getString(R.string.photo_upload_in_progress));
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Util.handler is static and the progress handler holds this activity, so onDestroy sets
		// it back to null. The notification fields above must be set first, because the
		// constructor copies them.
		Util.handler = new UploadProgressHandler(UploadFbActivity.this, fbResultHandler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.handler = null;
		// Drops queued result messages so none reach the views after destruction.
		fbResultHandler.removeCallbacksAndMessages(null);
		if (alertDialog != null) {
			alertDialog.cancel();
			alertDialog = null;
		}
	}

	/**
	 * For example, with an empty map both images are posted. If the cover later succeeds and the
	 * profile fails with FB_FNF_EX, the retry posts only the profile.
	 */
	void uploadImages() {
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString(COVER_IMG_URI) != null && extras.getString(PROFILE_IMG_URI) != null) {
			String coverUri = extras.getString(COVER_IMG_URI);
			String profileUri = extras.getString(PROFILE_IMG_URI);
			if (BooleanUtils.isNotTrue(achievements.get(FbCodes.FB_UPLOAD_COVER_SUCCESS))
					&& BooleanUtils.isNotTrue(achievements.get(FbCodes.FB_UPLOAD_COVER_ONGOING))) {
				Bundle paramsCover = new Bundle();
				paramsCover.putParcelable("picture", Uri.parse(coverUri));
				// The ONGOING ordinal is sent as "what"; the success case later cancels the
				// notification under the same number.
				paramsCover.putInt("what", FbCodes.FB_UPLOAD_COVER_ONGOING.ordinal());
				// The last argument is the request state that UploadListener gets back; it is the
				// SUCCESS code the result message should carry.
				this.asyncFbRunner.request("me/photos", paramsCover, "POST", new UploadListener(fbResultHandler),
						FbCodes.FB_UPLOAD_COVER_SUCCESS);
				// The flag is set only when this queued message is handled, not at once.
				fbResultHandler.sendEmptyMessage(FbCodes.FB_UPLOAD_COVER_ONGOING.ordinal());
			}
			if (BooleanUtils.isNotTrue(achievements.get(FbCodes.FB_UPLOAD_PROFILE_SUCCESS))
					&& BooleanUtils.isNotTrue(achievements.get(FbCodes.FB_UPLOAD_PROFILE_ONGOING))) {
				Bundle paramsProfile = new Bundle();
				paramsProfile.putParcelable("picture", Uri.parse(profileUri));
				paramsProfile.putInt("what", FbCodes.FB_UPLOAD_PROFILE_ONGOING.ordinal());
				this.asyncFbRunner.request("me/photos", paramsProfile, "POST", new UploadListener(fbResultHandler),
						FbCodes.FB_UPLOAD_PROFILE_SUCCESS);
				fbResultHandler.sendEmptyMessage(FbCodes.FB_UPLOAD_PROFILE_ONGOING.ordinal());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the login result from the native Facebook app back to the Facebook object that
		// started authorize.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * A restored session is used directly when its token needs no refresh, and then
	 * FB_LOGIN_SUCCESS is queued. Otherwise FbServiceListener reports after the refresh, or,
	 * without a stored session, authorize shows the login dialog with photo and publish
	 * permissions.
	 */
	private void initFacebook() {
		this.facebook = new Facebook(FB_APP_ID);
		this.asyncFbRunner = new AsyncFacebookRunner(facebook);
		if (SessionStore.restore(facebook, this)) {
			// True when the token is still fresh and no refresh starts, so success is reported
			// here at once.
			boolean notNeeded = this.facebook.extendAccessTokenIfNeeded(this, new FbServiceListener(fbResultHandler));
			if (notNeeded) {
				fbResultHandler.sendEmptyMessage(FbCodes.FB_LOGIN_SUCCESS.ordinal());
			}
		} else {
			if (this.facebook.shouldExtendAccessToken()) {
				this.facebook.extendAccessTokenIfNeeded(this, new FbServiceListener(fbResultHandler));
			} else {
				String[] permission = new String[] { "user_photos", "publish_actions" };
				this.facebook.authorize(this, permission, new LoginDialogListener(this.facebook, this, fbResultHandler));
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// msg.what is always an FbCodes ordinal, posted by this class or its listeners.
		FbCodes code = FbCodes.valueOf(msg.what);
		Ln.d("Message Rcieved: %s content: %s", code.name(), msg.obj);
		switch (code) {
		// Progress messages from UploadProgressHandler also arrive under this code, so these flags
		// are set again on every progress step.
		case FB_UPLOAD_COVER_ONGOING:
			achievements.put(FbCodes.FB_UPLOAD_COVER_ONGOING, true);
			achievements.put(FbCodes.FB_UPLOAD_COVER_SUCCESS, false);
			break;
		case FB_UPLOAD_PROFILE_ONGOING:
			achievements.put(FbCodes.FB_UPLOAD_PROFILE_ONGOING, true);
			achievements.put(FbCodes.FB_UPLOAD_PROFILE_SUCCESS, false);
			break;
		case FB_UPLOAD_COVER_SUCCESS:
			achievements.put(FbCodes.FB_UPLOAD_COVER_ONGOING, false);
			achievements.put(FbCodes.FB_UPLOAD_COVER_SUCCESS, true);
			// Removes the progress notification, posted under the ONGOING ordinal.
			notificationManager.cancel(FbCodes.FB_UPLOAD_COVER_ONGOING.ordinal());
			this.uploadedCoverId = (String) msg.obj;
			activateCoverBtn();
			EasyTracker.getTracker().trackEvent(GA_CATEGORY, "event", "cover upload finished", 0L);
			break;
		case FB_UPLOAD_PROFILE_SUCCESS:
			achievements.put(FbCodes.FB_UPLOAD_PROFILE_ONGOING, false);
			achievements.put(FbCodes.FB_UPLOAD_PROFILE_SUCCESS, true);
			notificationManager.cancel(FbCodes.FB_UPLOAD_PROFILE_ONGOING.ordinal());
			this.uploadedProfileId = (String) msg.obj;
			activateProfileBtn();
			EasyTracker.getTracker().trackEvent(GA_CATEGORY, "event", "profile upload finished", 0L);
			break;
		case FB_LOGIN_SUCCESS:
			// Stores the session so the next initFacebook can restore it without asking the user
			// to log in again.
			SessionStore.save(facebook, this);
			achievements.put(FbCodes.FB_LOGIN_SUCCESS, true);
			makeBothActivationButtonsVisible();
			// Queued rather than called, so the UI changes above are done before the requests
			// start.
			fbResultHandler.sendEmptyMessage(FbCodes.FB_UPLOAD_IMAGES_ACTION.ordinal());
			break;
		case FB_LOGIN_CANCELED:
			achievements.put(FbCodes.FB_LOGIN_SUCCESS, false);
			activateFbLoginButton();
			EasyTracker.getTracker().trackEvent(GA_CATEGORY, "event", "facebook login canceled", 0L);
			break;
		case FB_LOGIN_ERROR:
			EasyTracker.getTracker().trackEvent(GA_CATEGORY, "event", "login error", 0L);
			showLoginErrorDialog((FacebookError) msg.obj);
			// arg1 holds the SUCCESS code of the failed image, so only that image's flags are
			// cleared and a retry posts it again.
			disableOngoingUploadAndSuccess(FbCodes.valueOf(msg.arg1));
			break;
		case FB_UPLOAD_IMAGES_ACTION:
			uploadImages();
			break;
		// Carries no arg1, so the upload flags stay as they are; the dialog brings back the login
		// button.
		case FB_ERROR:
			EasyTracker.getTracker().trackEvent(GA_CATEGORY, "event", "facebook error", 0L);
			showFbErrorDialog((Throwable) msg.obj);
			break;
		case FB_IO_ERROR:
			EasyTracker.getTracker().trackEvent(GA_CATEGORY, "event", "facebook io error", 0L);
			showConnectionProblemDialog();
			disableOngoingUploadAndSuccess(FbCodes.valueOf(msg.arg1));
			break;
		case FB_FNF_EX:
			EasyTracker.getTracker().trackEvent(GA_CATEGORY, "event", "facebook fnf exception", 0L);
			showFnfExDialog((String) msg.obj);
			disableOngoingUploadAndSuccess(FbCodes.valueOf(msg.arg1));
			break;
		case FB_MFURL_EX:
			EasyTracker.getTracker().trackEvent(GA_CATEGORY, "event", "facebook mfurl exception", 0L);
			showMfurlExDialog((String) msg.obj);
			disableOngoingUploadAndSuccess(FbCodes.valueOf(msg.arg1));
			break;
		default:
			break;
		}
		// Returning false also runs the Handler's own handleMessage, which does nothing for a
		// plain Handler.
		return false;
	}

	/**
	 * Clears the flags of the upload that failed, named by its SUCCESS code, so the next upload
	 * action posts that image again; an image uploaded or still uploading is not posted twice.
	 */
	void disableOngoingUploadAndSuccess(FbCodes failedUpload) {
		if (failedUpload == FbCodes.FB_UPLOAD_PROFILE_SUCCESS) {
			achievements.put(FbCodes.FB_UPLOAD_PROFILE_ONGOING, false);
			achievements.put(FbCodes.FB_UPLOAD_PROFILE_SUCCESS, false);
		}
		if (failedUpload == FbCodes.FB_UPLOAD_COVER_SUCCESS) {
			achievements.put(FbCodes.FB_UPLOAD_COVER_ONGOING, false);
			achievements.put(FbCodes.FB_UPLOAD_COVER_SUCCESS, false);
		}
	}

	/**
	 * Login and Facebook errors clear the stored session and show the login button, while file,
	 * URL and connection errors show the retry button instead.
	 */
	private void showLoginErrorDialog(FacebookError error) {
		showAlertDialog("Upsss!", "Error validating access token: " + error.getErrorType() + " Try login again");
		activateFbLoginButton();
	}

	private void showFbErrorDialog(Throwable obj) {
		showAlertDialog("Upsss!", "Facebook error: " + obj.getMessage());
		activateFbLoginButton();
	}

	private void showMfurlExDialog(String errorMessage) {
		showAlertDialog("Upsss!", "Malformed URL exception:" + errorMessage);
		activateRetryUploadBtn();
	}

	private void showFnfExDialog(String errorMessage) {
		showAlertDialog("Upsss!", "File not found exception:" + errorMessage);
		activateRetryUploadBtn();
	}

	private void showConnectionProblemDialog() {
		showAlertDialog("Internet connection problem", "No internet connection, retry when you have internet.");
		activateRetryUploadBtn();
	}

	private void activateRetryUploadBtn() {
		deactivateFbLoginButton();
		deactivateBothActivationButtons();
		btnRetryUpload.setVisibility(View.VISIBLE);
	}

	private void deactivateRetryUploadBtn() {
		btnRetryUpload.setVisibility(View.GONE);
	}

	private void activateProfileBtn() {
		btnActivateProfile.setEnabled(true);
		btnActivateProfile.setVisibility(View.VISIBLE);
		btnActivateProfile.setText(R.string.fb_tut_activate_profile);
		btnActivateProfile.refreshDrawableState();
	}

	private void activateCoverBtn() {
		btnActivateCover.setEnabled(true);
		btnActivateCover.setVisibility(View.VISIBLE);
		btnActivateCover.setText(R.string.fb_tut_activate_cover);
		btnActivateCover.refreshDrawableState();
	}

	private void deactivateBothActivationButtons() {
		btnActivateCover.setVisibility(View.GONE);
		btnActivateProfile.setVisibility(View.GONE);
	}

	private void makeBothActivationButtonsVisible() {
		deactivateRetryUploadBtn();
		deactivateFbLoginButton();
		btnActivateCover.setVisibility(View.VISIBLE);
		btnActivateProfile.setVisibility(View.VISIBLE);
	}

	/**
	 * Clearing SessionStore means the next initFacebook cannot restore this session and falls
	 * through to authorize.
	 */
	private void activateFbLoginButton() {
		deactivateBothActivationButtons();
		deactivateRetryUploadBtn();
		SessionStore.clear(this);
		btnFbLogin.setVisibility(View.VISIBLE);
	}

	private void deactivateFbLoginButton() {
		btnFbLogin.setVisibility(View.GONE);
	}

	/**
	 * Only one dialog shows at a time. A message that arrives while one is showing is dropped, but
	 * the caller's button changes still happen.
	 */
	void showAlertDialog(String title, String message) {
		AlertDialog.Builder connectionAlert = new AlertDialog.Builder(this);
		if (alertDialog == null || !alertDialog.isShowing()) {
			alertDialog = connectionAlert.create();
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.show();
		}
	}
}
