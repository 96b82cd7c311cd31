/*
 * Checks AdvertActivity, the read-only view of an advertiser record. Each test stores a small PNG
 * on the stub server and launches the screen with the intent AdvertActivity.forward starts from a
 * host activity. It then checks the text fields, the picture slots and the MyCd button. Pictures
 * load asynchronously, so the tests poll with until instead of asserting right away.
 */
package com.velmedex.main.activity;

import static com.velmedex.StubServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmedex.StubServerRule;
import com.velmedex.common.CommonAppConfig;
import com.velmedex.main.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvertActivityTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /** Stores a picture on the server, as an earlier upload left it, and gives its URL. */
    private static String stored(String key) throws Exception {
        // A solid 20 by 20 image is enough for the screen's image loading to decode.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF8844CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The picture is uploaded under the given key and read back from /files/ plus that key.
        StubServerRule.post("/cos/upload?key=" + key, png.toByteArray());
        return CommonAppConfig.HOST + "/files/" + key;
    }

    private static Activity forward(String img2) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // forward takes name, phone, introduction, first picture URL and second picture URL in
        // that order; the first picture is always stored.
        AdvertActivity.forward(host, "Wang", "13800000000", "Shop ads", stored("a1.png"), img2);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(AdvertActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheRecordWithBothPictures() throws Exception {
        // Both picture URLs point at stored files, so both slots must fill.
        Activity activity = forward(stored("a2.png"));
        assertEquals("广告信息报备", activity.getTitle().toString());
        assertEquals("Wang", ((TextView) activity.findViewById(R.id.edit_name)).getText().toString());
        assertEquals("13800000000", ((TextView) activity.findViewById(R.id.edit_phone)).getText().toString());
        assertEquals("Shop ads", ((TextView) activity.findViewById(R.id.edit_introduce)).getText().toString());
        until(() -> ((ImageView) activity.findViewById(R.id.img1)).getDrawable() != null
                && ((ImageView) activity.findViewById(R.id.img2)).getDrawable() != null);
    }

    @Test
    public void emptySecondPictureKeepsItsSlotInvisible() throws Exception {
        // An empty string stands for a missing second picture.
        Activity activity = forward("");
        ImageView img2 = activity.findViewById(R.id.img2);
        until(() -> ((ImageView) activity.findViewById(R.id.img1)).getDrawable() != null);
        // INVISIBLE rather than GONE, so the empty slot still keeps its space in the layout.
        assertEquals(View.INVISIBLE, img2.getVisibility());
        assertNull(img2.getDrawable());
    }

    @Test
    public void myCdOpensMyCdWithItsTitle() throws Exception {
        Activity activity = forward("");
        activity.findViewById(R.id.btn_myCd).performClick();
        // The button must start an activity; replaying its intent checks that MyCdActivity opens
        // with its title.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        Activity myCd = Robolectric.buildActivity(MyCdActivity.class, intent).setup().get();
        assertEquals("我的CD", myCd.getTitle().toString());
    }
}
