/*
 * Lets the user style a single line of text and saves it as a PNG, returning the file's path to
 * the calling activity. onCreate wires every button, seek bar and list to shared fields:
 * textColor, secondColor, useFirstColor, singleColorMode, fontSize, shadowOffset, shadowRadius and
 * shadowColor. Each control writes to those fields and then repaints textView through
 * applyTextGradient, setShadowLayer or a texture shader. The font, colour, shadow and texture
 * drawers are shown one at a time through hideAllViews followed by showView. Texture entries are
 * loaded only on the first texture tap. Done renders textViewLayout to a file, while the edit
 * button round-trips the text through EditTextDialogActivity with request code 555.
 */
package com.vallenia.photomontage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.modelsclass.MetaDataCategory;
import com.android.progressview.ProgressView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.vallenia.photomontage.adapter.ColorListAdapter;
import com.vallenia.photomontage.adapter.FontListAdapter;
import com.vallenia.photomontage.adapter.TextureListAdapter;
import com.vallenia.photomontage.analytics.Analytics;
import com.vallenia.photomontage.util.AppConstants;
import com.vallenia.photomontage.util.Logger;
import com.vallenia.photomontage.util.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

/**
 * Uses handler, loadBanners, showInterstitialAd, showInterstitialIfEnabled,
 * startActivityWithInterstitial, hasStoragePermission, requestStoragePermission and
 * permissionDialog from AdActivity, which it extends.
 */
public class AddTextActivity extends AdActivity {
    /**
     * Posted one second after a result with request code 222. It first removes any other pending
     * copy of itself, so only one run happens, and then reloads banners only when the network is
     * available.
     */
    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(retryRunnable);
            if (Prefs.isNetworkAvailable(getActivity()))
                loadBanners();
        }
    };
    /**
     * Stays null until showLoader(true) first creates it, so the dismiss path must check for null.
     */
    ProgressView progressView;
    ImageView cancelButton;
    ImageView doneButton;
    FrameLayout textViewLayout;
    TextView textView;
    //Edit Text button
    private ImageView editTextButton;
    //Font Face button
    private ImageView fontFaceButton;
    //Font Color
    private ImageView fontColorButton;
    //Font Shadow
    private ImageView shadowButton;
    //Font Texture
    private ImageView textureButton;
    private ImageView fontStyleButton;
    LinearLayout fontDrawer;
    LinearLayout colorDrawer;
    LinearLayout shadowDrawer;
    LinearLayout textureDrawer;
    ImageView singleColorButton;
    ImageView multiColorButton;
    private AlertDialog fontStyleDialog;
    SeekBar fontSizeSeekBar;
    SeekBar opacitySeekBar;
    SeekBar shadowSeekBar;
    SeekBar shadowYSeekBar;
    CheckBox multiColorCheckBox;
    /**
     * Stays null until Done assigns it, so saveTextImage must only be called after that
     * assignment.
     */
    File textImageFile;
    private String logTag = getClass().getSimpleName();
    /**
     * Used both as the text size passed to setTextSize and as the y coordinates of the gradient
     * band in applyTextGradient. Keeps the value 30 until the size seek bar moves.
     */
    private int fontSize = 30;
    /**
     * Applied to both dx and dy of the shadow, so the shadow always moves diagonally.
     */
    private int shadowOffset = 0;
    private int shadowRadius = 0;
    /**
     * Chooses which colour a tap in the font colour list overwrites: true writes textColor and
     * false writes secondColor.
     */
    private boolean useFirstColor = true;
    /**
     * When true, the gradient is painted with textColor at both ends, which gives solid text. When
     * false, it runs from textColor to secondColor.
     */
    private boolean singleColorMode = true;
    ArrayList<String> fontNames = new ArrayList<String>();
    private FontListAdapter fontAdapter;
    ArrayList<String> colorList = new ArrayList<String>();
    private ColorListAdapter colorAdapter;
    private ArrayList<String> textures = new ArrayList<String>();
    private ColorListAdapter shadowColorAdapter;
    private TextureListAdapter textureAdapter;
    /**
     * Colour strings in the form Color.parseColor accepts, taken from R.array.colorArray. onCreate
     * sets the defaults for all three.
     */
    private String textColor;
    private String secondColor;
    private String shadowColor;
    /**
     * Guards loadTextures so the texture list is filled only once. Filling it again would
     * append duplicate entries.
     */
    private boolean texturesLoaded = false;
    /**
     * The ImageLoader singleton is shared by textureAdapter and loadTextureImage. It must be set
     * before textureAdapter is created.
     */
    ImageLoader imageLoader;

    /**
     * Checking the box switches to two-colour mode and paints textColor to secondColor. Unchecking
     * it also resets useFirstColor, so later colour taps go back to the first colour, and
     * collapses the gradient to textColor only.
     */
    View.OnClickListener multiColorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (((CheckBox) v).isChecked()) {
                singleColorMode = false;
                applyTextGradient(textColor, secondColor);
            } else {
                try {
                    useFirstColor = true;
                    singleColorMode = true;
                    applyTextGradient(textColor, textColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * One listener serves four seek bars and branches on the seek bar's id. onStartTrackingTouch
     * and onStopTrackingTouch are left empty.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.seek_bar_font_size:
                    fontSize = progress;
                    textView.setTextSize(fontSize);
                    // The gradient coordinates depend on fontSize, so in two-colour mode the
                    // gradient must be rebuilt after each size change or the band would not line
                    // up with the new glyph height.
                    if (!singleColorMode) {
                        applyTextGradient(textColor, secondColor);
                    }
                    break;
                case R.id.seekBar_txt_opacity:
                    try {
                        // Maps progress to alpha as a fraction of 100; for example, progress 40
                        // gives alpha 0.4.
                        textView.setAlpha((float) progress / 100.0f);
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                    break;
                case R.id.seekBar_txt_shadow:

                    try {
                        // Integer division turns progress into an offset centred on 0. For
                        // example, progress 0 gives -10, 50 gives 0, 7 gives 1 - 10 = -9, and 100
                        // gives 10.
                        shadowOffset = (progress / 5) - 10;
                        // Reuses the current radius and shadow colour, so only the offset changes.
                        textView.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, Color.parseColor(shadowColor));
                        textView.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    break;
                case R.id.seekBar_txt_shadow_y:
                    try {
                        // Blur radius is progress / 5 using integer division; for example,
                        // progress 23 gives radius 4. A radius of 0 removes the shadow layer.
                        shadowRadius = progress / 5;
                        textView.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, Color.parseColor(shadowColor));
                        textView.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Fullscreen flags are set before setContentView so they take effect for the first
            // layout.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            Logger.logException(getActivity(), "AddTextActivity Init", e);
        }
        setContentView(R.layout.activity_text);
        // The transparent background and MATCH_PARENT size let the activity cover the whole screen
        // over what is beneath it.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        Analytics.trackScreen(getActivity(), "TextView");
        // Must run before textureAdapter is created, because that adapter receives imageLoader.
        initImageLoader();
        cancelButton = (ImageView) findViewById(R.id.img_cancel);
        doneButton = (ImageView) findViewById(R.id.img_done);
        textViewLayout = (FrameLayout) findViewById(R.id.textviewLayout);
        textView = (TextView) findViewById(R.id.textView);
        // Tapping the text itself opens the same edit dialog as the edit button, because the click
        // listener treats textView and editTextButton alike.
        textView.setOnClickListener(clickListener);
        editTextButton = (ImageView) findViewById(R.id.img_edit_text);
        fontFaceButton = (ImageView) findViewById(R.id.img_font_face);
        fontColorButton = (ImageView) findViewById(R.id.img_font_color);
        shadowButton = (ImageView) findViewById(R.id.img_font_shadow);
        textureButton = (ImageView) findViewById(R.id.img_font_texture);
        fontStyleButton = (ImageView) findViewById(R.id.img_font_style);
        fontDrawer = (LinearLayout) findViewById(R.id.font_drawer);
        colorDrawer = (LinearLayout) findViewById(R.id.color_drawer);
        shadowDrawer = (LinearLayout) findViewById(R.id.shadow_drawer);
        textureDrawer = (LinearLayout) findViewById(R.id.texture_drawer);
        singleColorButton = (ImageView) findViewById(R.id.img_single_color);
        multiColorButton = (ImageView) findViewById(R.id.img_multi_color);

        cancelButton.setOnClickListener(clickListener);
        doneButton.setOnClickListener(clickListener);

        editTextButton.setOnClickListener(clickListener);
        fontFaceButton.setOnClickListener(clickListener);
        fontColorButton.setOnClickListener(clickListener);
        shadowButton.setOnClickListener(clickListener);
        textureButton.setOnClickListener(clickListener);
        fontStyleButton.setOnClickListener(clickListener);
        singleColorButton.setOnClickListener(clickListener);
        multiColorButton.setOnClickListener(clickListener);

        try {
            // Lists the file names in the Fonts asset folder. If listing throws, the font list
            // stays empty.
            fontNames.clear();
            String[] list = getAssets().list("Fonts");
            Collections.addAll(fontNames, list);
        } catch (IOException e) {
            e.printStackTrace();
        }

        colorList.clear();
        String[] colorArray = getResources().getStringArray(R.array.colorArray);
        Collections.addAll(colorList, colorArray);

        //font face
        RecyclerView fontFaceList = (RecyclerView) findViewById(R.id.list_font_face);
        fontFaceList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        fontAdapter = new FontListAdapter(getActivity());
        fontFaceList.setAdapter(fontAdapter);
        // Each item's tag holds a font file name relative to the Fonts asset folder. A null or
        // empty tag is ignored.
        fontAdapter.setOnItemClickListener(new FontListAdapter.OnFontClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                String fontPath = (String) v.getTag();
                if (fontPath == null || fontPath.length() == 0) {
                    return;
                }
                try {
                    // Replaces the whole typeface, so any bold or italic style set earlier through
                    // the style dialog is dropped.
                    Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "Fonts/" + fontPath);
                    textView.setTypeface(typeFace);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        fontAdapter.setItems(fontNames);

        //font color
        RecyclerView fontColorList = (RecyclerView) findViewById(R.id.list_font_color);
        fontColorList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        colorAdapter = new ColorListAdapter(getActivity());
        fontColorList.setAdapter(colorAdapter);
        // Stores the tapped colour in the slot chosen by useFirstColor, then repaints in the
        // current mode. In single mode a tap on the second slot changes secondColor, but the text
        // stays drawn with textColor.
        colorAdapter.setOnItemClickListener(new ColorListAdapter.OnColorClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                String colorCode = (String) v.getTag();
                if (colorCode == null || colorCode.length() == 0) {
                    return;
                }
                Logger.logDebug(logTag, "check in textcolor text" + position);
                try {
                    if (useFirstColor) {
                        textColor = colorCode;
                    } else {
                        secondColor = colorCode;
                    }
                    if (singleColorMode) {
                        applyTextGradient(textColor, textColor);
                    } else {
                        applyTextGradient(textColor, secondColor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        });
        colorAdapter.setItems(colorList);
        // Default colours come from fixed positions in colorArray. They must be read after
        // colorList is filled, and the array needs at least 24 entries or get throws
        // IndexOutOfBoundsException.
        textColor = colorList.get(17);
        secondColor = colorList.get(23);

        //font shadow color
        RecyclerView shadowColorList = (RecyclerView) findViewById(R.id.list_font_shadow_color);
        shadowColorList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        shadowColorAdapter = new ColorListAdapter(getActivity());
        shadowColorList.setAdapter(shadowColorAdapter);
        // Picking a shadow colour also clears the paint's shader and sets a solid textColor, so
        // any gradient or texture on the text is dropped. The current radius and offset are kept.
        shadowColorAdapter.setOnItemClickListener(new ColorListAdapter.OnColorClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                String colorCode = (String) v.getTag();
                if (colorCode == null || colorCode.length() == 0) {
                    return;
                }
                try {
                    shadowColor = colorCode;
                    textView.getPaint().setShader(null);
                    textView.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, Color.parseColor(shadowColor));
                    textView.setTextColor(Color.parseColor(textColor));

                    textView.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        shadowColorAdapter.setItems(colorList);
        shadowColor = colorList.get(16);

        //Texture face
        RecyclerView textureList = (RecyclerView) findViewById(R.id.list_texture);
        textureList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        textureAdapter = new TextureListAdapter(getActivity() , imageLoader);
        textureList.setAdapter(textureAdapter);
        // The item tag holds the image URI handed to the image loader. A null or empty tag does
        // nothing.
        textureAdapter.setOnItemClickListener(new TextureListAdapter.OnTextureClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                String filePath = (String) v.getTag();
                if (filePath == null || filePath.length() == 0) {
                    return;
                }
                loadTextureImage(filePath);
            }
        });

        fontSizeSeekBar = (SeekBar) findViewById(R.id.seek_bar_font_size);
        fontSizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        opacitySeekBar = (SeekBar) findViewById(R.id.seekBar_txt_opacity);
        opacitySeekBar.setOnSeekBarChangeListener(seekBarListener);
        shadowSeekBar = (SeekBar) findViewById(R.id.seekBar_txt_shadow);
        shadowSeekBar.setOnSeekBarChangeListener(seekBarListener);
        shadowYSeekBar = (SeekBar) findViewById(R.id.seekBar_txt_shadow_y);
        shadowYSeekBar.setOnSeekBarChangeListener(seekBarListener);
        multiColorCheckBox = (CheckBox) findViewById(R.id.checkBox_multi_color);
        multiColorCheckBox.setOnClickListener(multiColorListener);
        // Banner and interstitial loading are attempted only when the network is available.
        if (Prefs.isNetworkAvailable(getActivity())) {
            loadBanners();
            showInterstitialIfEnabled();
        }
        // The first paint uses single-colour mode with textColor at both ends, so the text starts
        // out solid and the colour buttons get their initial tints.
        try {
            useFirstColor = true;
            applyTextGradient(textColor, textColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions are only logged, so imageLoader stays null if getInstance throws.
     */
    private void initImageLoader() {
        try {
           imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Shows the ProgressView when passed true and dismisses it when passed false. The view is
     * created on first use and reused after that.
     */
    private void showLoader(boolean show) {
        try {
            if (show) {
                if (progressView == null)
                    progressView = new ProgressView(getActivity());
                progressView.setColor(R.color.loader);
                progressView.run();
            } else {
                if (progressView != null) {
                    progressView.dismiss();
                }
            }

        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Reads the whole asset with a single read into a buffer sized by available(), then decodes
     * the bytes as UTF-8. Returns null when opening or reading throws IOException.
     */
    public String readAssetText(String path) {
        String json = null;
        try {
            InputStream is = getActivity().getAssets().open(path);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Builds the texture list from two sources appended in order: the JSON string array in the
     * texture.json asset, then textureDatas from the stored meta_data preference. Either source
     * may add nothing. The combined list always goes to textureAdapter, even when it is empty.
     */
    private void loadTextures() {

        String response=readAssetText("texture.json");

        if (response != null && response.length() > 0) {
            Logger.logDebug(logTag, "loadTexture response:" + response);
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            // Gson parse errors are not caught here. They reach the caller's catch, which skips
            // setting texturesLoaded.
            ArrayList<String> textureArrayList = new Gson().fromJson(response, type);
            if (textureArrayList != null && !textureArrayList.isEmpty()) {
                Logger.logDebug(logTag, "textureArrayList:" + textureArrayList.size());
                textures.addAll(textureArrayList);
            }
        }

        // Stored metadata is used only when the network is available and the preference string is
        // non-empty.
        if(Prefs.isNetworkAvailable(getActivity()) && Prefs.getString( getActivity(), "meta_data" , "" ).length() != 0){
            String metaDataJson = Prefs.getString( getActivity(), "meta_data" , "" );
            Logger.logDebug( logTag , "meta_data:"+metaDataJson);

            try {
                // The JSONObject parse only checks that a non-null "texture" key exists before
                // Gson maps the whole string onto MetaDataCategory. Malformed JSON ends in the
                // JSONException catch, and no metadata textures are added.
                JSONObject responseData = new JSONObject( metaDataJson );
                if(!responseData.isNull( "texture" )) {
                    MetaDataCategory metaData = new Gson().fromJson( metaDataJson, MetaDataCategory.class );
                    if ( metaData != null && metaData.textureDatas != null && !metaData.textureDatas .isEmpty()) {
                        Logger.logDebug( logTag , "textureArrayList:" + metaData.textureDatas.size() );

                        textures.addAll( metaData.textureDatas );
                    }
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }

        }

        textureAdapter.setItems(textures);
    }

    /**
     * Loads the chosen texture asynchronously and applies it as a repeating shader when loading
     * finishes.
     */
    private void loadTextureImage(String filePath) {
        Logger.logDebug(logTag, "file_path:" + filePath);
        // Removes this path from the loader's memory and disk caches before loading, so the
        // texture is read afresh.
        MemoryCacheUtils.removeFromCache(filePath, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(filePath, imageLoader.getDiskCache());
        // The loader is shown when loading starts and hidden on each of the three ending
        // callbacks. Only a completed load changes the text's paint.
        imageLoader.loadImage(filePath, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.logDebug(logTag, "onLoadingStarted");
                showLoader(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.logDebug(logTag, "onLoadingFailed");
                showLoader(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.logDebug(logTag, "Image Loaded");
                showLoader(false);
                applyTextureShader(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.logDebug(logTag, "onLoadingCancelled");
                showLoader(false);

            }
        });
    }

    /**
     * Tiles the bitmap across both axes with REPEAT and puts it on the text paint, replacing any
     * gradient. A null bitmap leaves the paint unchanged.
     */
    private void applyTextureShader(Bitmap bmp) {
        if (bmp != null)
            try {
                BitmapShader textShader = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                textView.getPaint().setShader(textShader);
                textView.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * The shader uses the color1 and color2 parameters, while the button tints always use the
     * textColor and secondColor fields. In single mode the second button is tinted white to show
     * it is inactive. Any colour string that fails to parse ends in the catch before the shader
     * changes.
     */
    public void applyTextGradient(String color1, String color2) {
        try {
            if (singleColorMode) {
                singleColorButton.setImageResource(R.drawable.btn_color1);
                singleColorButton.setColorFilter(Color.parseColor(textColor));
                multiColorButton.setImageResource(R.drawable.btn_color2);
                multiColorButton.setColorFilter(Color.WHITE);
            } else {
                singleColorButton.setImageResource(R.drawable.btn_color1);
                singleColorButton.setColorFilter(Color.parseColor(textColor));
                multiColorButton.setImageResource(R.drawable.btn_color2);
                multiColorButton.setColorFilter(Color.parseColor(secondColor));
            }
            // The gradient runs from y = fontSize to y = 2 * fontSize. For example, fontSize 30
            // gives a band from 30 to 60. CLAMP fills above the band with color1 and below it with
            // color2. In two-colour mode the size seek bar lays the band again.
            Shader textShader = new LinearGradient(0, fontSize, 0, fontSize * 2, new int[]{Color.parseColor(color1), Color.parseColor(color2)},
                    new float[]{0, 1}, Shader.TileMode.CLAMP);
            textView.getPaint().setShader(textShader);
            textView.getPaint().setStrokeWidth(5f);
            textView.invalidate();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every click first requires storage permission. Without it, the click only requests the
     * permission, so any button has to be tapped again once permission is granted.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!hasStoragePermission()) {
                requestStoragePermission( AppConstants.STORAGE_PERMISSION_REQUEST );
                return;
            }
            if (v == doneButton) {
                try {

                    // The same file name in app-private storage is reused each time, so every Done
                    // overwrites the previous render. The file must be set here before
                    // saveTextImage, which writes to it.
                    textImageFile = new File(getFilesDir(), "Text_1.png");
                    Intent result = new Intent();
                    // saveTextImage writes the PNG and returns its absolute path, which the caller
                    // receives under the "text_path" extra.
                    result.putExtra("text_path", saveTextImage());
                    setResult(Activity.RESULT_OK, result);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (v == cancelButton) {
                try {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (v == editTextButton || v == textView) {
                hideAllViews(null);
                try {
                    Intent intent = new Intent(getActivity(), EditTextDialogActivity.class);
                    intent.putExtra("edit_text", textView.getText().toString());
                    if (Prefs.isNetworkAvailable(getActivity())) {
                        startActivityWithInterstitial(getActivity(), intent, 555);
                    } else {
                        startActivityForResult(intent, 555);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (v == fontFaceButton) {
                showInterstitialAd();
                hideAllViews(fontDrawer);
                showView(fontDrawer);
            } else if (v == fontColorButton) {
                showInterstitialAd();
                hideAllViews(colorDrawer);
                showView(colorDrawer);
            } else if (v == shadowButton) {
                showInterstitialAd();
                hideAllViews(shadowDrawer);
                showView(shadowDrawer);
            } else if (v == textureButton) {
                showInterstitialAd();
                try {
                    // The flag is set only after loadTextures returns without throwing, so a
                    // failed load is tried again on the next tap.
                    if(!texturesLoaded) {
                        loadTextures();
                        texturesLoaded = true;
                    }
                }catch( Exception e ){
                    Logger.logError( e );
                }

                hideAllViews(textureDrawer);
                showView(textureDrawer);
            } else if (v == fontStyleButton) {
                showInterstitialAd();
                // A null argument hides every visible drawer before the dialog opens.
                hideAllViews( null );
                showFontStyleDialog();
            } else if (v == singleColorButton) {
                showInterstitialAd();
                if (multiColorCheckBox.isChecked()) {
                    try {
                        useFirstColor = true;
                        singleColorButton.setImageResource(R.drawable.btn_color1);
                        singleColorButton.setColorFilter(Color.parseColor(textColor));
                        multiColorButton.setImageResource(R.drawable.btn_color2);
                        multiColorButton.setColorFilter(Color.WHITE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (v == multiColorButton) {
                showInterstitialAd();
                if (multiColorCheckBox.isChecked()) {
                    try {
                        useFirstColor = false;
                        singleColorButton.setImageResource(R.drawable.btn_color1);
                        singleColorButton.setColorFilter(Color.parseColor(textColor));
                        multiColorButton.setImageResource(R.drawable.btn_color2);
                        multiColorButton.setColorFilter(Color.parseColor(secondColor));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            showLoader(false);
            permissionDialog.dismissDialog();
        } catch (Exception e) {
            Logger.logException(e);
        }
        if (requestCode == 555) {
            showInterstitialAd();
            if (resultCode == RESULT_OK) {
                // The edited text comes back under "edttext_path". A missing, null or empty value
                // leaves the current text unchanged.
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("edttext_path")) {
                    String text = data.getStringExtra("edttext_path");
                    if( text == null || text.length() == 0){
                        return;
                    }
                    try {
                        textView.setText(text);
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
            }
        } else if (requestCode == 108) {
            showInterstitialAd();
        } else if (requestCode == 222) {
            handler.removeCallbacks(retryRunnable);
            handler.postDelayed(retryRunnable, 1000);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the pending retry so it cannot run after the activity is destroyed.
        handler.removeCallbacks(retryRunnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Going back reports RESULT_CANCELED, the same as the cancel button.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Dismisses and cancels any open style dialog, then clears the reference so the next show
     * builds a new dialog.
     */
    private void dismissFontStyleDialog() {
        try {
            if (fontStyleDialog != null) {
                if (fontStyleDialog.isShowing())
                    fontStyleDialog.dismiss();
                fontStyleDialog.cancel();
                fontStyleDialog = null;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void showFontStyleDialog() {
        try {
            dismissFontStyleDialog();
            // The builder uses the dialog context from Prefs. Any failure while building or
            // showing is only logged.
            AlertDialog.Builder builder = new AlertDialog.Builder(Prefs.getDialogContext(getActivity()));
            builder.setTitle(R.string.titlefontstyle);

            builder.setCancelable(true);

            builder.setItems(R.array.FontStyle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Maps the list index to a style: 3 gives bold italic, 2 italic, 1 bold, and
                    // any other index regular. The index order must match R.array.FontStyle.
                    if (which == 3) {
                        textView.setTypeface(textView.getTypeface(), Typeface.BOLD_ITALIC);
                        textView.invalidate();
                    } else if (which == 2) {
                        textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
                        textView.invalidate();
                    } else if (which == 1) {
                        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                        textView.invalidate();
                    } else {
                        // setTypeface with NORMAL would keep a bold typeface bold, so
                        // Typeface.create first derives the regular face of the same family.
                        textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);

                        textView.invalidate();
                    }

                }
            });


            fontStyleDialog = builder.create();
            fontStyleDialog.show();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Forces a layout at the measured size, takes the layout's drawing cache as a bitmap, and
     * writes it losslessly as PNG to textImageFile. The file is then recorded in Prefs and its
     * absolute path returned.
     */
    private String saveTextImage() {

        textViewLayout.setDrawingCacheEnabled(true);
        textViewLayout.layout(0, 0, textViewLayout.getMeasuredWidth(), textViewLayout.getMeasuredHeight());
        Bitmap bmp = textViewLayout.getDrawingCache(true);

        try {
            FileOutputStream out = new FileOutputStream(textImageFile);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            Logger.logError(e);
        }
        Prefs.setTextFile(getActivity(), textImageFile);
        Logger.logDebug(logTag, "text_path:" + textImageFile.getAbsolutePath());
        return textImageFile.getAbsolutePath();
    }

    /**
     * A null argument hides every visible drawer; otherwise every visible drawer except ignoreView
     * is hidden. Drawers that are already hidden are not animated again.
     */
    public void hideAllViews(View ignoreView) {
        if (ignoreView != null) {
            if (ignoreView != colorDrawer && colorDrawer.getVisibility() == View.VISIBLE)
                hideView(colorDrawer);
            if (ignoreView != fontDrawer && fontDrawer.getVisibility() == View.VISIBLE)
                hideView(fontDrawer);
            if (ignoreView != shadowDrawer && shadowDrawer.getVisibility() == View.VISIBLE)
                hideView(shadowDrawer);
            if (ignoreView != textureDrawer && textureDrawer.getVisibility() == View.VISIBLE)
                hideView(textureDrawer);
        } else {
            if (colorDrawer.getVisibility() == View.VISIBLE)
                hideView(colorDrawer);
            if (fontDrawer.getVisibility() == View.VISIBLE)
                hideView(fontDrawer);
            if (shadowDrawer.getVisibility() == View.VISIBLE)
                hideView(shadowDrawer);
            if (textureDrawer.getVisibility() == View.VISIBLE)
                hideView(textureDrawer);
        }
    }

    /**
     * On Jelly Bean and later it fades alpha to 0 over 100 ms and sets GONE when the animation
     * ends. Earlier versions hide the view at once.
     */
    public void hideView(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.animate()
                    .alpha(0.0f)
                    .setDuration(100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            view.setVisibility(View.GONE);
                        }
                    });
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * On Jelly Bean and later it fades alpha to 1 over 100 ms and sets VISIBLE in onAnimationEnd.
     * Earlier versions show the view at once.
     */
    public void showView(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.animate()
                    .alpha(1.0f)
                    .setDuration(100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            view.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }
}
