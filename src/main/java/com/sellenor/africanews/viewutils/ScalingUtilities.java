package com.sellenor.africanews.viewutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * The image scaling of the older screens: the same decoding as the current
 * com.sellenor.afriquelive.uiutils.ScalingUtilities, except that a probe hands back the image
 * itself, decoded at a small size, instead of its bounds.
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        CROP, FIT
    }

    /**
     * The image at a url or file path, decoded at about minWidth x minHeight; null when it can't
     * be read or is smaller than that.
     */
    public static Bitmap probeResource(String path, int minWidth, int minHeight) {
        BitmapFactory.Options bounds = com.sellenor.afriquelive.uiutils.ScalingUtilities
                .probeResource(path, minWidth, minHeight);
        return bounds == null ? null : decodeUrlResource(path, minWidth, minHeight, true);
    }

    public static Bitmap decodeUrlResource(String url, int dstWidth, int dstHeight, boolean sample) {
        return com.sellenor.afriquelive.uiutils.ScalingUtilities.decodeUrlResource(url, dstWidth, dstHeight, sample);
    }

    public static Bitmap decodeResource(File file, int dstWidth, int dstHeight, ScalingLogic logic, boolean sample) {
        return com.sellenor.afriquelive.uiutils.ScalingUtilities.decodeResource(file, dstWidth, dstHeight,
                current(logic), sample);
    }

    public static Bitmap createScaledBitmap(Bitmap unscaled, int dstWidth, int dstHeight, ScalingLogic logic) {
        return com.sellenor.afriquelive.uiutils.ScalingUtilities.createScaledBitmap(unscaled, dstWidth, dstHeight,
                current(logic));
    }

    private static com.sellenor.afriquelive.uiutils.ScalingUtilities.ScalingLogic current(ScalingLogic logic) {
        return com.sellenor.afriquelive.uiutils.ScalingUtilities.ScalingLogic.valueOf(logic.name());
    }
}
