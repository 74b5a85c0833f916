/*
 * Robolectric tests of the add-text flow, which start each activity, read the intents it launches
 * for a result and hand results back with receiveResult so that no real activity switch happens.
 * The main path goes from the editor (request 444) to AddTextActivity, from a tap on the text to
 * EditTextDialogActivity (request 555), back with the "edttext_path" extra, and then Done returns
 * a rendered "text_path" file that the editor turns into a StickerView. The start helper sets the
 * shared screen and text fields. It must therefore run before seek, rows, assertEnds and open,
 * which all read those fields. Most tests call TestSupport.grantStorage first, because until
 * storage is granted the controls only ask for permission.
 */
package com.vallenia.photomontage;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallenia.photomontage.sticker.StickerView;
import com.vallenia.photomontage.util.AppConstants;
import com.vallenia.photomontage.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

/** Job 8: add text through AddTextActivity and EditTextDialogActivity. */
@RunWith(RobolectricTestRunner.class)
public class AddTextTest {

    /**
     * The Robolectric application gives the tests a files directory for the PNG, storage for
     * Prefs, the assets to list and the system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each call to start replaces this field, so every helper acts on the screen started most
     * recently.
     */
    private AddTextActivity screen;
    private TextView text;

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * listeners are bound before the test clicks anything.
     */
    private AddTextActivity start(Intent intent) {
        screen = Robolectric.buildActivity(AddTextActivity.class, intent).setup().get();
        text = (TextView) screen.findViewById(R.id.textView);
        return screen;
    }

    /**
     * Runs every task already due on the main looper without moving the clock on, so posted work
     * such as dialog clicks and result handling completes.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a 300x200 blue PNG and passes its path as both "image_path" and "cropp_path", which
     * gives the editor a real image to load.
     */
    static PixelEffectActivity editor(Application app) throws Exception {
        File png = TestSupport.writePng(new File(app.getFilesDir(), "photo.png"), 300, 200, Color.BLUE);
        return Robolectric.buildActivity(PixelEffectActivity.class, new Intent(app, PixelEffectActivity.class)
                .putExtra("image_path", png.getPath()).putExtra("cropp_path", png.getPath())).setup().get();
    }

    /**
     * Takes the next intent the activity started for a result and checks both its request code and
     * its target class. The caller gets the intent back so it can later pass a result for that
     * same intent.
     */
    static ShadowActivity.IntentForResult next(Activity activity, int code, Class<?> target) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(code, started.requestCode);
        assertEquals(target.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /**
     * Checks that the dialog field starts out holding the "edit_text" extra. When typed is null
     * the prefilled text is kept. After clicking the button it idles and requires the activity to
     * be finishing, so the caller can then read its result.
     */
    private static EditTextDialogActivity edit(Intent intent, int button, String typed) {
        EditTextDialogActivity edit = Robolectric.buildActivity(EditTextDialogActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) dialog.findViewById(R.id.edt_comment);
        assertEquals(intent.getStringExtra("edit_text"), field.getText().toString());
        if (typed != null) {
            field.setText(typed);
        }
        dialog.getButton(button).performClick();
        idle();
        assertTrue(edit.isFinishing());
        return edit;
    }

    /**
     * Advances the clock by 300 ms, so delayed or animated work set off by the click runs before
     * the list is looked up.
     */
    private RecyclerView open(int button, int list) {
        screen.findViewById(button).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return (RecyclerView) screen.findViewById(list);
    }

    /**
     * A view holder exists only for a position the RecyclerView has laid out, so the positions
     * used must be on screen.
     */
    private static View item(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Job 8: type a text, Done, and the editor shows a sticker of that text. */
    @Test
    public void typedTextBecomesASticker() throws Exception {
        TestSupport.grantStorage();
        PixelEffectActivity editor = editor(app);
        editor.findViewById(R.id.img_add_text).performClick();
        // The intent is kept so that AddTextActivity's result can be handed back to the editor as
        // the reply to request 444.
        Intent toText = next(editor, 444, AddTextActivity.class).intent;
        start(toText);

        text.performClick();
        Intent toEdit = next(screen, 555, EditTextDialogActivity.class).intent;
        // The dialog receives the text currently shown as its "edit_text" extra.
        assertEquals(text.getText().toString(), toEdit.getStringExtra("edit_text"));
        EditTextDialogActivity edit = edit(toEdit, AlertDialog.BUTTON_POSITIVE, "Hello");
        assertEquals(RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Hello", shadowOf(edit).getResultIntent().getStringExtra("edttext_path"));
        // Hands the dialog's own result intent back to the screen, which runs its result handling
        // for request 555.
        shadowOf(screen).receiveResult(toEdit, RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("Hello", text.getText().toString());

        // Lets any posted work from the text update finish before Done renders the text.
        idle();
        screen.findViewById(R.id.img_done).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(RESULT_OK, shadowOf(screen).getResultCode());
        // Done writes the rendered text to a file and returns its path, and the bitmap decoded
        // from it serves as the reference image.
        Bitmap rendered = BitmapFactory.decodeFile(shadowOf(screen).getResultIntent().getStringExtra("text_path"));

        shadowOf(editor).receiveResult(toText, RESULT_OK, shadowOf(screen).getResultIntent());
        ViewGroup stickers = (ViewGroup) editor.findViewById(R.id.frm_sticker);
        assertEquals(1, stickers.getChildCount());
        assertTrue(stickers.getChildAt(0) instanceof StickerView);
        // Reads the sticker's private "bitmap" field by reflection, and sameAs checks that it has
        // the same pixels as the file Done wrote.
        assertTrue(ReflectionHelpers.<Bitmap>getField(stickers.getChildAt(0), "bitmap").sameAs(rendered));
    }

    /**
     * setProgress fires the bar's change listener, which applies the value to the text view.
     */
    private void seek(int id, int progress) {
        ((SeekBar) screen.findViewById(id)).setProgress(progress);
    }

    /** Job 8 rule: size, opacity (progress / 100), shadow offset ((progress / 5) - 10) and radius (progress / 5). */
    @Test
    public void seekBarsSetSizeOpacityAndShadow() {
        start(null);
        seek(R.id.seek_bar_font_size, 42);
        // Progress 42 becomes 42 sp, converted to pixels with the screen's display metrics.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 42, screen.getResources().getDisplayMetrics()), text.getTextSize(), 0.01f);
        seek(R.id.seekBar_txt_opacity, 40);
        // Opacity progress 40 gives alpha 40 / 100 = 0.4.
        assertEquals(0.4f, text.getAlpha(), 0.001f);
        // Shadow progress 77 gives (77 / 5) - 10 = 15 - 10 = 5 with integer division, and that
        // single bar sets both dx and dy.
        seek(R.id.seekBar_txt_shadow, 77);
        // Progress 23 on the "_y" bar gives radius 23 / 5 = 4, and it leaves the offsets at 5.
        seek(R.id.seekBar_txt_shadow_y, 23);
        assertArrayEquals(new float[]{5, 5, 4}, new float[]{text.getShadowDx(), text.getShadowDy(), text.getShadowRadius()}, 0f);
        assertEquals(Color.BLACK, text.getShadowColor());
        // Progress 0 gives an offset of 0 - 10 = -10 on both axes, while the radius stays at 4
        // from the other bar.
        seek(R.id.seekBar_txt_shadow, 0);
        assertArrayEquals(new float[]{-10, -10, 4}, new float[]{text.getShadowDx(), text.getShadowDy(), text.getShadowRadius()}, 0f);
    }

    /** The text shader's colours at rows y1 and y2. */
    private int[] rows(int y1, int y2) {
        // Drawing the text paint's shader over a 1x300 column lets single pixels sample the
        // gradient from top to bottom.
        Bitmap band = Bitmap.createBitmap(1, 300, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(text.getPaint().getShader());
        new Canvas(band).drawPaint(paint);
        return new int[]{band.getPixel(0, y1), band.getPixel(0, y2)};
    }

    private void assertEnds(String top, String bottom) {
        // With the default size, rows 0 and 199 fall at the two ends of the gradient band.
        assertArrayEquals(new int[]{Color.parseColor(top), Color.parseColor(bottom)}, rows(0, 199));
    }

    /** Job 8 rule: one colour versus the two-colour gradient, whose band follows the size; the swatches choose which end the next pick sets. */
    @Test
    public void gradientSingleAndMultiColour() {
        TestSupport.grantStorage();
        start(null);
        View multi = screen.findViewById(R.id.checkBox_multi_color);
        View first = screen.findViewById(R.id.img_single_color);
        View second = screen.findViewById(R.id.img_multi_color);
        // Before any pick, both ends of the gradient are white.
        assertEnds("#FFFFFF", "#FFFFFF");
        RecyclerView colors = open(R.id.img_font_color, R.id.list_font_color);
        assertTrue(colors.getAdapter().getItemCount() >= 24);

        // In single-colour mode a pick colours both ends, even with the second swatch selected.
        second.performClick();
        item(colors, 0).performClick();
        assertEnds("#F44336", "#F44336");
        // Switching multi-colour on splits the ends, and the bottom shows #FF9800, a colour that
        // the earlier pick did not set.
        multi.performClick();
        assertEnds("#F44336", "#FF9800");
        // With multi-colour on, the second swatch directs the pick at position 5 to the bottom end
        // only.
        second.performClick();
        item(colors, 5).performClick();
        assertEnds("#F44336", "#2196F3");
        // The first swatch directs the pick at position 3 to the top end only.
        first.performClick();
        item(colors, 3).performClick();
        assertEnds("#673AB7", "#2196F3");
        seek(R.id.seek_bar_font_size, 100);
        // the band follows the size: from row 100 to row 200
        assertArrayEquals(new int[]{Color.parseColor("#673AB7"), Color.parseColor("#2196F3")}, rows(99, 201));
        // Switching multi-colour off falls back to the top colour for both ends, although the
        // second swatch was selected last.
        second.performClick();
        multi.performClick();
        assertEnds("#673AB7", "#673AB7");
        // In single mode a pick again recolours both ends.
        item(colors, 2).performClick();
        assertEnds("#9C27B0", "#9C27B0");
    }

    /** Job 8 rule: the dialog's Cancel, an empty text and a cancelled result keep the old text. */
    @Test
    public void editResultsThatKeepTheOldText() {
        TestSupport.grantStorage();
        start(null);
        // The starting text is saved so that each rejected result can be checked to have left it
        // unchanged.
        String old = text.getText().toString();
        screen.findViewById(R.id.img_edit_text).performClick();
        Intent toEdit = next(screen, 555, EditTextDialogActivity.class).intent;

        // The dialog's negative button finishes with RESULT_CANCELED, even though "x" was typed.
        EditTextDialogActivity cancelled = edit(toEdit, AlertDialog.BUTTON_NEGATIVE, "x");
        assertEquals(RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        shadowOf(screen).receiveResult(toEdit, RESULT_CANCELED, shadowOf(cancelled).getResultIntent());
        assertEquals(old, text.getText().toString());
        // Positive with an empty field still returns RESULT_OK with "", and the screen ignores the
        // empty text.
        EditTextDialogActivity emptied = edit(toEdit, AlertDialog.BUTTON_POSITIVE, "");
        assertEquals("", shadowOf(emptied).getResultIntent().getStringExtra("edttext_path"));
        shadowOf(screen).receiveResult(toEdit, RESULT_OK, shadowOf(emptied).getResultIntent());
        assertEquals(old, text.getText().toString());
        // A cancelled result is ignored even when its intent carries a text.
        shadowOf(screen).receiveResult(toEdit, RESULT_CANCELED, new Intent().putExtra("edttext_path", "x"));
        assertEquals(old, text.getText().toString());
    }

    /** Job 8 rule: textures from assets/texture.json, then meta_data's when online, once; a tap sets a repeating BitmapShader. */
    @Test
    public void textureListMergesAssetsThenMetaData() {
        TestSupport.grantStorage();
        // Metadata holding one texture entry, which the list is expected to append after the asset
        // textures.
        String meta = "{\"texture\":[\"assets://textures/texture_2.png\"]}";
        Prefs.putString(app, "meta_data", meta);
        start(null);
        // Opening the panel twice checks that the metadata entry is added only once, giving 4
        // asset items plus 1 = 5.
        open(R.id.img_font_texture, R.id.list_texture);
        RecyclerView list = open(R.id.img_font_texture, R.id.list_texture);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("assets://textures/texture_1.png", item(list, 0).getTag());
        assertEquals("assets://textures/texture_2.png", item(list, 4).getTag());
        item(list, 4).performClick();
        // The texture is applied asynchronously, so the loop polls up to 100 rounds of
        // TestSupport.run(50) until a BitmapShader shows up.
        for (int i = 0; i < 100 && !(text.getPaint().getShader() instanceof BitmapShader); i++) {
            TestSupport.run(50);
        }
        assertTrue(text.getPaint().getShader() instanceof BitmapShader);

        // Truncated JSON cannot be parsed, so only the 4 asset textures are listed.
        Prefs.putString(app, "meta_data", "{\"texture\": [");
        start(null);
        assertEquals(4, open(R.id.img_font_texture, R.id.list_texture).getAdapter().getItemCount());
        Prefs.putString(app, "meta_data", meta);
        // A null active network counts as offline, and then the metadata textures are skipped even
        // though they are valid.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(null);
        assertEquals(4, open(R.id.img_font_texture, R.id.list_texture).getAdapter().getItemCount());
    }

    /** Job 8 rule: the font faces of assets/Fonts and the font style dialog in R.array.FontStyle order; Normal after Bold is regular. */
    @Test
    public void fontFacesAndStyles() throws Exception {
        TestSupport.grantStorage();
        start(null);
        RecyclerView fonts = open(R.id.img_font_face, R.id.list_font_face);
        String[] assets = app.getAssets().list("Fonts");
        // The font list has exactly one item for each file under assets/Fonts.
        assertEquals(assets.length, fonts.getAdapter().getItemCount());
        assertEquals(assets[1], item(fonts, 1).getTag());
        assertEquals("Abc", ((TextView) item(fonts, 1).findViewById(R.id.txt_font_face)).getText().toString());
        Typeface before = text.getTypeface();
        item(fonts, 1).performClick();
        // Picking a font face installs a different Typeface instance on the text.
        assertNotSame(before, text.getTypeface());

        String[] styles = screen.getResources().getStringArray(R.array.FontStyle);
        int[] expected = {Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC};
        // The order 1, 0, 3, 2 puts Normal (index 0) straight after Bold, which checks that Normal
        // clears the bold style.
        for (int which : new int[]{1, 0, 3, 2}) {
            screen.findViewById(R.id.img_font_style).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView items = dialog.getListView();
            assertEquals(4, items.getAdapter().getCount());
            assertEquals(styles[which], items.getAdapter().getItem(which).toString());
            // Clicks the row whose position and id are both which, and the view is null because no
            // row view is needed.
            items.performItemClick(null, which, which);
            idle();
            assertEquals(expected[which], text.getTypeface().getStyle());
            // Each pick also dismisses the style dialog.
            assertFalse(dialog.isShowing());
        }
    }

    /** Job 8 rule: every control only asks for storage permission until granted; then Cancel and back return nothing. */
    @Test
    public void controlsAskForStorageThenCancelReturnsNothing() {
        start(null);
        // Every control on the screen, Done and Cancel included, gets clicked without storage
        // permission.
        int[] controls = {R.id.img_edit_text, R.id.textView, R.id.img_font_face, R.id.img_font_color, R.id.img_font_shadow,
                R.id.img_font_texture, R.id.img_font_style, R.id.img_done, R.id.img_cancel};
        for (int id : controls) {
            screen.findViewById(id).performClick();
            // Each click gets 300 ms so that any delayed panel or dialog work would run.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        // The first intent taken is the permission request, and the second take returns null, so
        // across all nine clicks only one activity was started for a result.
        assertEquals(AppConstants.STORAGE_PERMISSION_REQUEST, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // Without permission Done and Cancel do not finish the screen, and the font drawer stays
        // hidden.
        assertFalse(screen.isFinishing());
        assertEquals(View.GONE, screen.findViewById(R.id.font_drawer).getVisibility());

        TestSupport.grantStorage();
        // Once storage is granted, Cancel finishes with RESULT_CANCELED and sets no result intent.
        screen.findViewById(R.id.img_cancel).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertNull(shadowOf(screen).getResultIntent());
        // On a freshly started screen, back also finishes with RESULT_CANCELED.
        start(null).onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
