/*
 * Static bitmap helpers for icons and codes. notSquareIcon shrinks an icon to 96x96 and checks its
 * four edge strips for transparency. majorColor averages a bitmap's opaque pixels and can snap the
 * result to the nearest of eleven reference colors using colorSquareDistance. createCode2dBitmap
 * encodes text as a QR code and pastes a logo, resized by zoomBitmap, over its centre, while
 * createBarcode draws a Code 128 strip. The methods share no state apart from the two color fields
 * the QR drawing reads.
 */
package com.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.lanmevex.launcher.R;
import com.welnerel.utils.LogMi;

import java.util.Hashtable;

public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /**
     * Every icon is shrunk to this side length first, so each strip below has a fixed pixel count
     * whatever the icon's real size.
     */
    private static final int UNIT_SIZE = 96;//这样可以提高计算精度

    //不规则图标一般有一半的透明像素，只要某个像素的透明度>=此值就认为
    //是有效像素
    private static final int ALPHA_MAX = 80;

    // 上下左右四个方位的像素带，只要有某个带的透明象素超过60%
    // 就认为不是方的图标
    private static final int TOP_STRIP = 8;//总长度=96*8=768
    private static final int LEFT_STRIP = 8;//总长度=96*8=768
    private static final int RIGHT_STRIP = 8;//总长度=96*8=768
    private static final int BOTTOM_STRIP = 15;//总长度=96*15=1440

    /**
     * A strip counts as not square only when its truncated transparent percentage is strictly
     * above this, so exactly 60% still passes as square.
     */
    private static final int POSSIBILITY_VALUE = 60;



    /**
     * Copies the whole bitmap into pixels row by row with stride w, so pixel (x, y) lands at y*w +
     * x; a null icon leaves the array untouched.
     */
    private static void getPixels(Bitmap icon, int[] pixels, int w, int h){
        if (icon!=null){
            icon.getPixels(pixels, 0, w, 0, 0, w, h);
        }
    }

    /**
     * Checks the top, left, bottom and right strips in that order and returns true as soon as one
     * has more than 60% of its pixels with alpha below 80; name is used only in log lines. The
     * strips overlap at the corners, so a corner pixel counts in two strips.
     */
    public static boolean notSquareIcon(Bitmap icon,String name) {
        int w = icon.getWidth();
        int h = icon.getHeight();

        LogMi.i(TAG,"notSquareIcon w="+w+",h="+h);

        // Scaling without filtering samples source pixels instead of blending them, so alpha
        // values stay as they were in the icon rather than being averaged at edges.
        icon = Bitmap.createScaledBitmap(icon, UNIT_SIZE, UNIT_SIZE, false);
        w = UNIT_SIZE;
        h = UNIT_SIZE;

        int[] pixels = new int[w*h];
        getPixels(icon, pixels, w,h);

        int alphaCount = 0; //透明像素的个数
        int alphaValue; //单个像素的Alpha值
        int possibilityValue; //透明像素占像素带总象素的百分比

        for (int i = 0; i < TOP_STRIP; i++) {
            for (int y = 0; y < w; y++) {
                // Here i is the row and y the column, so the index is row-major.
                alphaValue = Color.alpha(pixels[i*w+y]);
                if (alphaValue < ALPHA_MAX) {
                    alphaCount++;
                }
            }
        }
        // Example: 470 transparent pixels out of 8*96 = 768 gives 61 after truncation, which
        // exceeds 60 and returns true; 461 gives 60 and moves on to the left strip.
        possibilityValue = (int)(alphaCount*100.0f/(TOP_STRIP * w)); //透明像素个数占总象素个数的百分比
        LogMi.i(TAG,"TOP possibility="+possibilityValue+",name="+name);
        if (possibilityValue > POSSIBILITY_VALUE) { //超过阀值就认为是不方的图标
            return true;
        }

        //左侧像素带遍历
        alphaCount = 0;
        for (int i = 0; i < LEFT_STRIP; i++) {
            for (int j = 0; j < h; j++) {
                // Left strip: i walks the first 8 columns and j every row, giving the same 768
                // pixels as the top strip.
                alphaValue = Color.alpha(pixels[i + j*w]);
                if (alphaValue < ALPHA_MAX) {
                    alphaCount++;
                }
            }
        }

        // LEFT_STRIP * w equals the strip's pixel count only because w and h are both 96 after
        // scaling; the right strip below relies on the same equality.
        possibilityValue = (int)(alphaCount*100.0f/(LEFT_STRIP * w));
        LogMi.i(TAG,"LEFT possibility="+possibilityValue+",name="+name);
        if (possibilityValue > POSSIBILITY_VALUE) { //超过阀值就认为是不方的图标
            return true;
        }

        alphaCount = 0;
        // Bottom strip covers rows 81 to 95; with 1440 pixels it needs at least 879 transparent
        // ones to reach 61%, while 878 gives 60 and passes.
        for (int i = h - BOTTOM_STRIP; i < h; i++) {
            for (int j = 0; j < w; j++) {
                alphaValue = Color.alpha(pixels[i*w+j]);
                if (alphaValue < ALPHA_MAX) {
                    alphaCount++;
                }
            }
        }


        possibilityValue = (int)(alphaCount*100.0f/(BOTTOM_STRIP * w)); //透明像素个数占总象素个数的百分比
        LogMi.i(TAG,"BOTTOM possibility="+possibilityValue+",name="+name);
        if (possibilityValue > POSSIBILITY_VALUE) { //超过阀值就认为是不方的图标
            return true;
        }

        alphaCount = 0;
        for (int i = 0; i < h; i++) {
            // Right strip covers columns 88 to 95 across all 96 rows.
            for (int j = w - RIGHT_STRIP; j < w; j++) {
                alphaValue = Color.alpha(pixels[j+ i*w]);
                if (alphaValue < ALPHA_MAX) {
                    alphaCount++;
                }
            }
        }

        possibilityValue = (int)(alphaCount*100.0f/(RIGHT_STRIP * w)); //透明像素个数占总象素个数的百分比
        LogMi.i(TAG,"RIGHT possibility="+possibilityValue+",name="+name);
        if (possibilityValue > POSSIBILITY_VALUE) { //超过阀值就认为是不方的图标
            return true;
        }

        // Reached only when every strip is at or below 60%.
        return false;
    }

    /**
     * Averages the bitmap's qualifying pixels through the private overload; with typicalColor it
     * then snaps that average to the nearest of eleven reference colors by colorSquareDistance and
     * returns either the matched color or its number 1 to 11, in the order BLACK, DKGRAY, GRAY,
     * LTGRAY, WHITE, RED, GREEN, BLUE, YELLOW, CYAN, MAGENTA.
     */
    public static int majorColor(Bitmap srcDst, int majorThreshold, int colorDensity, boolean typicalColor, boolean typicalNum) {
        int color = majorColor(srcDst, majorThreshold, colorDensity);

        if (typicalColor) {
            // Zero is the private overload's failure value, since a real average always has alpha
            // FF and is never 0; it is returned as is even when typicalNum asks for a number.
            if (color != 0) {
                int resultColor = Color.BLACK;
                int resultNum = 1;
                float distance = colorSquareDistance(color, Color.BLACK);
                float minDistance = distance;

                distance = colorSquareDistance(color, Color.DKGRAY);
                // Each comparison uses strict <, so on a tie the reference checked earlier wins
                // and the order of these blocks is the tie-break.
                if (distance < minDistance) {
                    minDistance = distance;
                    resultColor = Color.DKGRAY;
                    resultNum = 2;
                }
                distance = colorSquareDistance(color, Color.GRAY);
                if (distance < minDistance) {
                    minDistance = distance;
                    resultColor = Color.GRAY;
                    resultNum = 3;
                }
                distance = colorSquareDistance(color, Color.LTGRAY);
                if (distance < minDistance) {
                    minDistance = distance;
                    resultColor = Color.LTGRAY;
                    resultNum = 4;
                }
                distance = colorSquareDistance(color, Color.WHITE);
                if (distance < minDistance) {
                    minDistance = distance;
                    resultColor = Color.WHITE;
                    resultNum = 5;
                }
                distance = colorSquareDistance(color, Color.RED);
                if (distance < minDistance) {
                    minDistance = distance;
                    resultColor = Color.RED;
                    resultNum = 6;
                }
                distance = colorSquareDistance(color, Color.GREEN);
                if (distance < minDistance) {
                    minDistance = distance;
                    resultColor = Color.GREEN;
                    resultNum = 7;
                }
                distance = colorSquareDistance(color, Color.BLUE);
                if (distance < minDistance) {
                    minDistance = distance;
                    resultColor = Color.BLUE;
                    resultNum = 8;
                }
                distance = colorSquareDistance(color, Color.YELLOW);
                if (distance < minDistance) {
                    minDistance = distance;
                    resultColor = Color.YELLOW;
                    resultNum = 9;
                }
                distance = colorSquareDistance(color, Color.CYAN);
                if (distance < minDistance) {
                    minDistance = distance;
                    resultColor = Color.CYAN;
                    resultNum = 10;
                }
                distance = colorSquareDistance(color, Color.MAGENTA);
                if (distance < minDistance) {
                    minDistance = distance;
                    resultColor = Color.MAGENTA;
                    resultNum = 11;
                }

                if (typicalNum)
                    return resultNum;
                else
                    return resultColor;
            }
        }

        return color;
    }

	/*
	 * majorThreshold: 只有alpha值达到此阀值的像素才参与主色计算
	 * colorDensity: 图标的采点密度，i或j每步加此值，密度一般取1，当密度<=0时直接返回0
	 *
	 */

    private static int majorColor(Bitmap srcDst, int majorThreshold, int colorDensity) {
        // Every failure case returns 0, which the public overload treats as no color.
        if (srcDst == null) {
            Log.d("IconCache", "test debug color fail 000");
            return 0;
        }
        int w = srcDst.getWidth();
        int h = srcDst.getHeight();

        // A step of 0 or below, or larger than the width or height, returns 0 before any pixel is
        // read; a step equal to a side still samples only row or column 0.
        if (w < colorDensity || h < colorDensity || colorDensity <= 0) {
            Log.d("IconCache", "test debug color fail 1111");
            return 0;
        }

        int redAvg = 0;    //红色分量的平均值
        int greenAvg = 0;  //绿色分量的平均值
        int blueAvg = 0;   //蓝色分量的平均值

        int alphaPixel;    //单个象素的透明度
        int redPixel;      //单个象素的红色分量
        int greenPixel;    //单个象素的绿色分量
        int bluePixel;     //单个象素的蓝色分量

        double redTmp = 0; // 加大其精度
        double greenTmp = 0; // 加大其精度
        double blueTmp = 0; // 加大其精度

        int countPixel = 0; // 计数（参与计算的象素个数）

        int[] pixels = new int[w*h];
        srcDst.getPixels(pixels, 0, w, 0, 0, w, h);



        // Only every colorDensity-th row and column is sampled. With step 2 on a 96x96 icon that
        // is 48*48 = 2304 pixels.
        for (int j = 0; j < h; j+=colorDensity) {
            for (int i = 0; i < w; i += colorDensity) {
                int pixel = pixels[j*w+i];

                // The unsigned shift >>> keeps alpha in 0..255; a signed >> would turn an opaque
                // pixel's FF into -1, and it would never pass the threshold.
                alphaPixel = (pixel & 0xFF000000) >>> 24;
                // Pixels whose alpha is below majorThreshold are skipped and do not count toward
                // the average; a threshold of 0 includes every sampled pixel.
                if (alphaPixel >= majorThreshold) {
                    redPixel = (pixel & 0x00FF0000) >> 16;
                    greenPixel = (pixel & 0x0000FF00) >> 8;
                    bluePixel = pixel & 0x000000FF;

                    // Sums are kept in double, so a large bitmap cannot overflow an int total.
                    redTmp = redTmp + redPixel;
                    greenTmp = greenTmp + greenPixel;
                    blueTmp = blueTmp + bluePixel;

                    countPixel++;
                }
            }
        }

        // No sampled pixel met the threshold, for example in a fully transparent icon, so there is
        // nothing to average.
        if (countPixel == 0) {
            Log.d("IconCache", "test debug color fail 222");
            return 0;
        }

        // Averages truncate: red values 200 and 101 sum to 301 and give 150, not 151.
        redAvg = (int)(redTmp/countPixel);
        greenAvg = (int)(greenTmp/countPixel);
        blueAvg = (int)(blueTmp/countPixel);


        //取数的低8位
        redAvg = redAvg & 0xFF;
        greenAvg = greenAvg & 0xFF;
        blueAvg = blueAvg & 0xFF;
        // Alpha is forced to FF, so a successful result is never 0 and cannot be confused with the
        // failure value; averages 150, 20 and 5 give 0xFF961405.
        return 0xFF000000+(redAvg<<16)+(greenAvg<<8)+ blueAvg;
    }


    /**
     * Converts both colors to HSV and returns the squared Euclidean distance over hue, saturation
     * and value. Example: black (0, 0, 0) and DKGRAY, whose value is 0x44/255 ≈ 0.267, are about
     * 0.071 apart, while black and white differ by exactly 1.
     */
    public static float colorSquareDistance(int refColor, int currColor) {
        float[] first = new float[3];
        float[] second = new float[3];
        Color.colorToHSV(refColor, first);
        Color.colorToHSV(currColor, second);

        // Hue is scaled from degrees to 0..1 so that each of the three terms is at most 1; hue is
        // compared along a straight line, so 350° and 10° give a hue term of about 0.89.
        first[0] = first[0]/360.0f;
        second[0] = second[0]/360.0f;
        return (first[0]-second[0])*(first[0]-second[0]) +
                (first[1]-second[1])*(first[1]-second[1]) +
                (first[2]-second[2])*(first[2]-second[2]) ;
    }

    /**
     * Package-level, non-final colors read for every pixel by createCode2dBitmap: set matrix cells
     * get FOREGROUND_COLOR and the rest get BACKGROUND_COLOR.
     */
    static int BACKGROUND_COLOR = android.graphics.Color.WHITE;

    static int FOREGROUND_COLOR = android.graphics.Color.BLACK;

    /**
     * Encodes contents as a QR code sized by the qr_width and qr_height dimensions, then replaces
     * a square at its centre with the logo, scaled by zoomBitmap to twice the qr_icon_width
     * dimension per side. A WriterException from the encoder propagates to the caller.
     */
    public static Bitmap createCode2dBitmap(Context context,String contents, Bitmap logoBitmap) throws WriterException {
        int imgIconWidth = context.getResources().getDimensionPixelOffset(R.dimen.qr_icon_width);
        Bitmap bitmap = zoomBitmap(logoBitmap,imgIconWidth);
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        // Level H is the strongest QR error correction, which lets the code still be read with its
        // centre covered by the logo.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN,1);
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        int qrWidth = context.getResources().getDimensionPixelOffset(R.dimen.qr_width);
        int qrHeight = context.getResources().getDimensionPixelOffset(R.dimen.qr_height);

        BitMatrix matrix = multiFormatWriter.encode(contents, BarcodeFormat.QR_CODE, qrWidth, qrHeight, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int halfW = width / 2;
        int halfH = height / 2;

        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The logo window is open on both sides: with a 300-pixel code and an icon width
                // of 40, halfW is 150 and x runs from 111 to 189, reading logo columns 1 to 79 of
                // the 80-pixel-wide scaled logo.
                if (x > halfW - imgIconWidth && x < halfW + imgIconWidth
                        && y > halfH - imgIconWidth && y < halfH + imgIconWidth) {
                    pixels[y * width + x] = bitmap.getPixel(x - halfW + imgIconWidth,
                            y - halfH + imgIconWidth);
                } else {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = FOREGROUND_COLOR;
                    }else{
                        pixels[y * width + x] = BACKGROUND_COLOR;
                    }
                }
            }
        }
        // ARGB_8888 keeps the logo's own alpha in the pasted area.
        Bitmap bitmapQr = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmapQr.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmapQr;
    }

    /**
     * Scales each side independently to width*2 pixels, so the aspect ratio is not kept; a 120x60
     * logo with width 40 gets factors 0.667 and 1.333 and becomes 80x80.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int width) {
        Matrix matrix = new Matrix();
        float scaleWidth = ((width*2) / (float) bitmap.getWidth());
        float scaleHeight = ((width*2) / (float) bitmap.getHeight());
        matrix.setScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /**
     *  生成条形码
     * @param  contents 条形码的编码字符串
     * @return
     * @throws Exception
     */
    public static Bitmap createBarcode(String contents) throws Exception {
        //条形编码
        MultiFormatWriter writer = new MultiFormatWriter();
        // Requests a 300x100 Code 128 symbol; the loops below use the matrix's own size, so the
        // pixel array always matches what the writer returned.
        BitMatrix matrix = writer.encode(contents, BarcodeFormat.CODE_128, 300, 100);
        int width = matrix.getWidth();
        int height = matrix.getHeight();

        // Unset entries stay 0, which is fully transparent in ARGB, so only the bars are drawn and
        // the gaps show whatever lies behind the bitmap.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = Color.BLACK;
                }
            }
        }

        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bm.setPixels(pixels, 0, width, 0, 0, width, height);
        return bm;
    }
}
