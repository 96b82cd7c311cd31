/*
 * Exercises AdvertManagerActivity, the launcher screen where a user files an advertiser record,
 * against the stub server. open() launches it from the package's launch intent and waits until no
 * HTTP call is running, so the record fetched at start has been applied. fill() types the fields
 * and picks two pictures through the grid, and fillAndSubmit() submits and waits for the screen to
 * finish. Tests then read the record back from the server and change its status through the review
 * endpoint. Reopening the screen shows how each status shapes the form.
 */
package com.velmedex.main.activity;

import static com.velmedex.StubServerRule.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.velmedex.StubServerRule;
import com.velmedex.common.CommonAppContext;
import com.velmedex.common.http.HttpClient;
import com.velmedex.main.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvertManagerActivityTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /** Starts the app from the launcher. */
    private Activity open() {
        Application app = CommonAppContext.getInstance();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the manifest makes this activity the launcher entry.
        assertEquals(AdvertManagerActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(AdvertManagerActivity.class, launch).setup().get();
        // Polls the shared OkHttp dispatcher: only once the record request has finished do the
        // views reflect the server's state.
        until(() -> HttpClient.CLIENT.dispatcher().runningCallsCount() == 0);
        return activity;
    }

    private File picture(int color) throws Exception {
        // A small solid picture written as a temp PNG; its bytes are later compared with the
        // server's copy.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("pick", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps a grid cell and picks the file in the system's image picker. */
    private void pick(Activity activity, int cell, File file) {
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // Tapping a cell must start an ACTION_PICK request; the reply carries a file URI for the
        // temp picture.
        grid.getChildAt(cell).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private File[] fill(Activity activity) throws Exception {
        ((EditText) activity.findViewById(R.id.edit_name)).setText("Wang");
        ((EditText) activity.findViewById(R.id.edit_phone)).setText("13800000000");
        ((EditText) activity.findViewById(R.id.edit_introduce)).setText("Shop ads");
        // Two different colours give two different files, so a swapped upload would fail the byte
        // comparison.
        File[] pictures = {picture(0xFF3366CC), picture(0xFF22AA44)};
        pick(activity, 0, pictures[0]);
        pick(activity, 1, pictures[1]);
        return pictures;
    }

    private File[] fillAndSubmit(Activity activity) throws Exception {
        File[] pictures = fill(activity);
        activity.findViewById(R.id.btn_submit).performClick();
        // The screen finishes only after the uploads and the submission succeed, and then the
        // latest toast is the success message.
        until(activity::isFinishing);
        assertEquals("提交成功，等待审核", ShadowToast.getTextOfLatestToast());
        return pictures;
    }

    private static JSONObject record() throws Exception {
        // Reads the record the screen itself fetches; the tests use its has_auth flag and
        // auth_info object.
        return StubServerRule.post("/appapi/advert/getAdvertiserInfo", "uid=101").getJSONArray("info").getJSONObject(0);
    }

    private static void assertServerHolds(File[] pictures) throws Exception {
        JSONObject info = record().getJSONObject("auth_info");
        // A fresh submission leaves status "0", which the reopened screen shows as under review.
        assertEquals("0", info.getString("status"));
        assertEquals("Wang", info.getString("username"));
        // The picture URLs stored in the record must serve the picked files byte for byte.
        assertArrayEquals(Files.readAllBytes(pictures[0].toPath()), StubServerRule.get(info.getString("img1_format")));
        assertArrayEquals(Files.readAllBytes(pictures[1].toPath()), StubServerRule.get(info.getString("img2_format")));
    }

    @Test
    public void newUserSeesEmptyFormAndEmptyNameSendsNothing() throws Exception {
        Activity activity = open();
        assertEquals("广告信息报备", activity.getTitle().toString());
        Button submit = activity.findViewById(R.id.btn_submit);
        assertEquals("提交", submit.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_advert).getVisibility());

        submit.performClick();
        // An empty name stops the submission with a toast before anything is sent, so has_auth
        // stays 0.
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        assertEquals(0, record().getIntValue("has_auth"));
    }

    @Test
    public void introductionStopsAtFiftyCharacters() {
        Activity activity = open();
        EditText introduce = activity.findViewById(R.id.edit_introduce);
        // Fifty-five characters are typed; only fifty are kept and the counter reads 50/50.
        introduce.setText("12345678901234567890123456789012345678901234567890EXTRA");
        assertEquals(50, introduce.getText().length());
        assertEquals("50/50", ((TextView) activity.findViewById(R.id.tv_num)).getText().toString());
    }

    @Test
    public void submitsThroughVodAndReopensUnderReview() throws Exception {
        File[] pictures = fillAndSubmit(open());
        assertServerHolds(pictures);
        // Through VOD the stored img1 is an http URL; the COS path in the next test stores a value
        // starting with "android_".
        assertTrue(record().getJSONObject("auth_info").getString("img1").startsWith("http"));

        Activity again = open();
        Button submit = again.findViewById(R.id.btn_submit);
        assertEquals("审核中", submit.getText().toString());
        // While under review the submit button is shown but can't be clicked, and the form keeps
        // the filed values.
        assertFalse(submit.isClickable());
        assertEquals("Wang", ((EditText) again.findViewById(R.id.edit_name)).getText().toString());
        RecyclerView grid = again.findViewById(R.id.recyclerView);
        // Both stored pictures must load back into the first two grid cells.
        until(() -> ((ImageView) grid.getChildAt(0).findViewById(R.id.img)).getDrawable() != null
                && ((ImageView) grid.getChildAt(1).findViewById(R.id.img)).getDrawable() != null);
    }

    @Test
    public void withVodOffSubmitGoesThroughCos() throws Exception {
        // Restarting the stub server with VOD off sends the pictures through COS instead.
        server.restart("--no-vod");
        File[] pictures = fillAndSubmit(open());
        assertServerHolds(pictures);
        assertTrue(record().getJSONObject("auth_info").getString("img1").startsWith("android_"));
    }

    @Test
    public void failedUploadClosesTheLoadingAndSaysSo() throws Exception {
        Activity activity = open();
        fill(activity);
        // Ends the stub server's run before submitting, so the upload cannot succeed.
        server.after();
        activity.findViewById(R.id.btn_submit).performClick();
        until(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the loading dialog must be dismissed and the screen stays open for
        // another try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedReviewCanBeSentAgain() throws Exception {
        fillAndSubmit(open());
        // Status -1 marks the record as rejected.
        StubServerRule.post("/appapi/advert/review", "uid=101&status=-1");

        Activity again = open();
        Button submit = again.findViewById(R.id.btn_submit);
        assertEquals("审核失败，重新提交", submit.getText().toString());
        RecyclerView grid = again.findViewById(R.id.recyclerView);
        // The resubmission reuses the stored pictures without picking again, so it waits until
        // they have loaded.
        until(() -> ((ImageView) grid.getChildAt(1).findViewById(R.id.img)).getDrawable() != null);
        submit.performClick();
        until(again::isFinishing);
        // Sending again puts the record back to status "0".
        assertEquals("0", record().getJSONObject("auth_info").getString("status"));
    }

    @Test
    public void approvedShowsReadOnlyRecordAndMyCd() throws Exception {
        fillAndSubmit(open());
        // Status 1 marks the record as approved.
        StubServerRule.post("/appapi/advert/review", "uid=101&status=1");

        Activity again = open();
        // An approved record hides the form and the submit button and shows the read-only views
        // instead.
        assertEquals(View.GONE, again.findViewById(R.id.ll_advert_manager).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.btn_submit).getVisibility());
        assertEquals("Wang", ((TextView) again.findViewById(R.id.edit_name_1)).getText().toString());
        until(() -> ((ImageView) again.findViewById(R.id.img1)).getDrawable() != null
                && ((ImageView) again.findViewById(R.id.img2)).getDrawable() != null);

        again.findViewById(R.id.btn_myCd).performClick();
        Intent started = shadowOf(again).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MyCdActivity.class.getName(), started.getComponent().getClassName());
    }
}
