/*
 * Sets up the app's fonts. initFont registers a ViewPump interceptor with Calligraphy so inflated
 * views honour the fontPath attribute, with the default font chosen by isKKTCEBA. It then loads
 * two typefaces from assets into static fields. The getters return those cached instances, or null
 * until initFont has run, which happens in AppDelegate.onCreate.
 */
package com.drabetec.vcloud.Managers;

import android.content.Context;
import android.graphics.Typeface;

import com.drabetec.vcloud.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class FontManager {
    private static Typeface rauntTypeFace = null;
    private static Typeface regularTypeFace = null;

    public static void initFont(Context context) {
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath(context.getString((AppDelegate.isKKTCEBA()) ? R.string.font_montesserrat : R.string.font_regular))
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        // Loaded once here, so each later getter is a plain field read instead of a new asset
        // load.
        rauntTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/RauntFont.ttf");
        regularTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Segoe UI.ttf");
    }

    public static Typeface getRauntTypeFace() {
        return rauntTypeFace;
    }

    public static Typeface getRegularTypeFace() {
        return regularTypeFace;
    }


}
