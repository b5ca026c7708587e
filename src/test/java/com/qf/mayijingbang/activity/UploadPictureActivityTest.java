/*
 * Drives the picture upload screen against the backend that ScreenTestSupport provides. setUp
 * creates a publisher who owns one task and signs in as a second user, and start opens the screen
 * with the extras it reads for that task. The first test picks two pictures through the gallery
 * picker, waits for the grid to fill, submits, and checks that the screen finishes and posts the
 * expected tag. The second checks that submitting with nothing picked only shows a toast. The
 * third builds a Show9PictureView and its PictureAdapter with no screen, to check the free-slot
 * count the grid reports to its callback.
 */
package com.qf.mayijingbang.activity;

import static com.qf.mayijingbang.TestSupport.await;
import static com.qf.mayijingbang.TestSupport.idle;
import static com.qf.mayijingbang.TestSupport.login;
import static com.qf.mayijingbang.TestSupport.picture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.show_picture.PictureAdapter;
import com.qf.mayijingbang.show_picture.PictureCallback;
import com.qf.mayijingbang.show_picture.PictureItem;
import com.qf.mayijingbang.show_picture.Show9PictureView;
import com.qf.mayijingbang.show_picture.UrlPictureItem;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.ui.MatisseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the compressor decodes the picked pictures
public class UploadPictureActivityTest extends ScreenTestSupport {

    /**
     * Id the backend gave the task in setUp; start passes it as the taskId extra, turned into a
     * string.
     */
    private int taskId;

    @Before
    public void setUp() {
        // The publisher is created first because addTask needs its user id as the task's owner.
        int publisher = backend.addUser("13900000000", "123456", "发布者");
        taskId = backend.addTask(publisher, "关注公众号", "0.80", 5, "");
        backend.addUser("13800000000", "123456", "做任务的人");
        // Signing in last makes the second user, not the publisher, the session the screen uses.
        login("13800000000", "123456");
    }

    @Test
    public void twoPicturesAreSubmittedAndTheHomePageIsToldToReload() throws Exception {
        UploadPictureActivity activity = start("0");
        // With checkTextFlag "0" the text check block is hidden but still takes its space, so
        // INVISIBLE is expected rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.check_text_layout).getVisibility());
        Show9PictureView grid = activity.findViewById(R.id.picture_view);
        // While the grid is empty, adapter position 0 holds the add cell.
        RecyclerView.ViewHolder addCell = grid.findViewHolderForAdapterPosition(0);
        addCell.itemView.findViewById(R.id.item_view_id).performClick();
        // The add cell must start the Matisse picker for a result; picker.intent is passed back
        // below so the result matches that request.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MatisseActivity.class.getName(), picker.intent.getComponent().getClassName());

        ArrayList<String> paths = new ArrayList<>();
        paths.add(picture("a.jpg", 400, 400));
        paths.add(picture("b.jpg", 400, 400));
        // Hands back both paths the way the picker returns them, under Matisse's selection-path
        // extra.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths));
        // The grid does not fill inside receiveResult, so the test polls until both pictures
        // appear.
        await(() -> grid.getDataList().size() == 2);
        assertEquals(2, grid.getDataList().size());

        activity.findViewById(R.id.submit_btn).performClick();
        // The screen finishes only after the backend answers the submit, so the test polls
        // isFinishing instead of checking at once.
        await(activity::isFinishing);
        assertTrue(activity.isFinishing());
        // postedTag is kept by ScreenTestSupport; it must hold the tag that, by this test's name,
        // tells the home page to reload.
        assertEquals(90001, postedTag);
    }

    @Test
    public void emptySelectionIsNotSubmitted() {
        // With flag "1" the check text input shows, and its prompt is the checkTextContent extra.
        UploadPictureActivity activity = start("1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.check_text_edit).getVisibility());
        assertEquals("请填写昵称", ((TextView) activity.findViewById(R.id.check_text_content_text)).getText().toString());
        activity.findViewById(R.id.submit_btn).performClick();
        // endsWith is used so that any prefix on the toast text does not fail the check.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("请选择图片"));
        // The screen stays open so the user can still pick pictures.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aGridOneBelowItsLimitOffersTheLastSlot() {
        // Slot 0 records the num passed to onAddPicture and slot 1 the num passed to
        // onPicturePreview; -1 means that callback never ran.
        int[] offered = {-1, -1};
        Show9PictureView grid = new Show9PictureView(app);
        // A limit of 5 with the 4 pictures added below leaves exactly one free slot, so both
        // callbacks should report 1.
        grid.setMaxNum(5);
        grid.setPickerListener(new PictureCallback() {
            @Override
            public void onAddPicture(int num) {
                offered[0] = num;
            }

            @Override
            public void onPictureRemoved(int position, int num) {
            }

            @Override
            public void onPicturePreview(List<PictureItem> items, int position, int num) {
                offered[1] = num;
            }
        });
        grid.init();
        for (int i = 0; i < 4; i++) {
            grid.addData(new UrlPictureItem("p" + i + ".jpg"));
        }
        PictureAdapter cells = (PictureAdapter) grid.getAdapter();
        // With four pictures, the add cell comes after them at index 4; clicking it reports the
        // free count 5 - 4 = 1.
        cells.onItemClick(4); // the add cell
        cells.onItemClick(0); // a picture
        assertArrayEquals(new int[] {1, 1}, offered);
    }

    /**
     * Every extra is passed as a string, and remainderNum and unitPrice match the task made in
     * setUp. idle runs the work posted during creation before the caller looks at the views.
     */
    private UploadPictureActivity start(String checkTextFlag) {
        Intent intent = new Intent(app, UploadPictureActivity.class)
                .putExtra("taskId", String.valueOf(taskId))
                .putExtra("checkTextFlag", checkTextFlag)
                .putExtra("className", "关注公众号")
                .putExtra("remainderNum", "5")
                .putExtra("unitPrice", "0.80")
                .putExtra("checkTextContent", "请填写昵称")
                .putExtra("url", "");
        UploadPictureActivity activity = open(UploadPictureActivity.class, intent);
        idle();
        return activity;
    }
}
