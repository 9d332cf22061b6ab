package com.zaldedor.fphiselphidwidgetcore;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class FPhiSelphIDUtils {

    /**
     * @desc Clamp a value between a lower and upper bound.
     *
     * @param value the value to clamp
     * @param lowerBound the lower bound
     * @param upperBound the higher bound
     * @return the clamped float value
     */
    public static float CLAMP(float value, float lowerBound, float upperBound) {
        // If lowerBound exceeds upperBound, the result is always upperBound.
        return Math.min( Math.max(value, lowerBound), upperBound);
    }

    /**
     * @desc Clamp a floating-point value between 0 and 1.
     *
     * @param value value to clamp_01
     * @return the clamped float value between 0 and 1
     */
    public static float CLAMP01(float value) { return CLAMP( 0.0f, value, 1.0f); }

    // Converts an NV21 frame to packed RGB bytes
    public static byte[] YUV2RGBBuffer(byte[] data, int width, int height){
        // This AssertionError is thrown even when Java assertions are disabled.
        if ((width&0x01)!=0 || (height&0x01)!=0) { // We only deal with even-sized images for now (pretty safe assumption?)
            throw new AssertionError("Image dimensions are not even!");
        }
        // data must hold at least width*height*3/2 bytes: the Y plane, then one interleaved
        // two-byte pair per 2x2 block.
        final int frameSize = width*height;
        // Each pixel takes 3 bytes in R, G, B order, with no alpha. Values above 127 are stored as
        // negative bytes, so readers must mask with 0xFF.
        byte[] argbArray = new byte[frameSize*3]; // 3 components per pixel

        final int h_limit = height/2;
        // The four output indices and four Y indices cover one 2x2 block: A top-left, B top-right,
        // C bottom-left, D bottom-right.
        int argb_x00 = 0; // rgb A
        int argb_x01 = 3; // rgb B
        int argb_x10 = width*3; // rgb C
        int argb_x11 = width*3 + 3; // rgb D
        int yindex = 0; // y A
        int yxindex = 1; // y B
        int yyindex = width; // y C
        int yyxindex = width+1; // y D
        int uvindex = frameSize; // u and v
        int y, u, v;

        for (int h = 0; h < h_limit; ++h) {
            for (int w = 0; w < width; w+=2, yindex+=2, yxindex+=2, yyindex+=2, yyxindex+=2, uvindex+=2, argb_x00+=6, argb_x01+=6, argb_x10+=6, argb_x11+=6) {
                // The first byte of each pair feeds only rC and the second only bC; gC uses both.
                u = (int)data[uvindex+0];
                if (u<0) { u+=127; } else { u-=128; }
                v = (int)data[uvindex+1];
                if (v<0) { v+=127; } else { v-=128; }

                // Fixed point scaled by 8192 (>>13): 11229 is about 1.37 and 14192 about 1.73. For
                // u = 10, rC = 112290 >> 13 = 13. The shift rounds toward negative infinity, so u
                // = -10 gives -14.
                final int rC = (u*11229) >> 13;
                final int gC = -(((u*5718)+(v*2766)) >> 13);
                final int bC = (v*14192) >> 13;

                // A
                y = (int)data[yindex];
                if (y<0) { y+=255; }

                // Each sum is clamped to 0..255 before the cast, so overflow saturates instead of
                // wrapping.
                argbArray[argb_x00+0] = (byte)(Math.min(Math.max(0, y + rC), 255) & 0xFF);
                argbArray[argb_x00+1] = (byte)(Math.min(Math.max(0, y + gC), 255) & 0xFF);
                argbArray[argb_x00+2] = (byte)(Math.min(Math.max(0, y + bC), 255) & 0xFF);

                // B
                y = (int)data[yxindex];
                if (y<0) { y+=255; }

                argbArray[argb_x01+0] = (byte)(Math.min(Math.max(0, y + rC), 255) & 0xFF);
                argbArray[argb_x01+1] = (byte)(Math.min(Math.max(0, y + gC), 255) & 0xFF);
                argbArray[argb_x01+2] = (byte)(Math.min(Math.max(0, y + bC), 255) & 0xFF);

                // C
                y = (int)data[yyindex];
                if (y<0) { y+=255; }

                argbArray[argb_x10+0] = (byte)(Math.min(Math.max(0, y + rC), 255) & 0xFF);
                argbArray[argb_x10+1] = (byte)(Math.min(Math.max(0, y + gC), 255) & 0xFF);
                argbArray[argb_x10+2] = (byte)(Math.min(Math.max(0, y + bC), 255) & 0xFF);

                // D
                y = (int)data[yyxindex];
                if (y<0) { y+=255; }

                argbArray[argb_x11+0] = (byte)(Math.min(Math.max(0, rC + y), 255) & 0xFF);
                argbArray[argb_x11+1] = (byte)(Math.min(Math.max(0, gC + y), 255) & 0xFF);
                argbArray[argb_x11+2] = (byte)(Math.min(Math.max(0, y + bC), 255) & 0xFF);
            }

            // The inner loop has already moved every index forward one row. This skips the row
            // that C and D wrote, since each pass fills two rows. uvindex is not advanced here
            // because one chroma row serves two luma rows.
            argb_x00 += width*3;
            argb_x01 += width*3;
            argb_x10 += width*3;
            argb_x11 += width*3;
            yindex += width;
            yxindex += width;
            yyindex += width;
            yyxindex += width;
        }

        return argbArray;
    }

    /**
     * @desc linearly interpolate between values a and b by ratio t
     *
     * @param a value a
     * @param b value b
     * @param t ratio t
     * @return the interpolated value between a and b
     */
    public static float LERP(float a, float b, float t) {
        // t is not clamped: t = 2 gives a + 2*(b - a).
        return a + (b - a) * t;
    }

    /**
     * @desc return inverse lerp ratio of value between a and b
     *
     * @param value value to inverse lerp
     * @param a lower bound
     * @param b higher bound
     * @return inverse lerp ratio of t
     */
    public static float UNLERP(float value, float a, float b) {
        // Equal a and b divide by zero and give infinity or NaN.
        return (value - a)/(b - a);
    }

    /**
     * @desc remaps value, relative to the [from1, from2] range, to values relative to the [to1, to2] range.
     *
     * @param value value to remap
     * @param from1 value from range 1
     * @param from2 value from range 2
     * @param to1 value to range 1
     * @param to2 value to range 2
     * @return the remapped float value
     */
    public static float REMAP(float value, float from1, float from2, float to1, float to2) {
        // Value 5 from [0, 10] to [100, 200] gives a ratio of 0.5, so the result is 150.
        return LERP(to1, to2,UNLERP(value, from1, from2));
    }

    /**
     * @desc Step function: ratio of x between edge and y, clamped to [0, 1].
     *
     * @param edge lower edge
     * @param x value to test
     * @param y upper edge
     * @return the clamped ratio
     */
    public static float STEP(float edge, float x, float y) {
        return CLAMP01(UNLERP(x, edge, y));
    }

    /**
     * @desc Returns a float sampled from a uniform random distribution.
     *
     * @param low lowest possible number
     * @param high highest possible number
     * @return random float number
     */
    public static float randomUniformBetween(float low, float high) {
        // Math.random lies in [0, 1), so high is excluded, up to float rounding.
        return low + (high - low) * (float)Math.random();
    }

    /**
     * @desc Returns a float sampled from a triangle random distribution.
     *
     * @param low lowest possible number
     * @param high highest possible number
     * @return random float number
     */
    public static float randomTriangleBetween(float low, float high) {
        // Averaging two uniform samples makes the midpoint the most likely result and the ends the
        // least likely.
        return low + (high - low) * ((float)(Math.random() + Math.random()) / 2.f);
    }

    /**
     * @desc Returns the key byte at a position derived from length, xored with the low byte of that position.
     *
     * @param in key bytes
     * @param length value the position is derived from
     * @return the diffused key value
     */
    public static int keyDiffusion(byte[] in, int length) {
        // For length 0, m = 788, so the index is 788 % in.length and the xor byte is 788 & 0xFF =
        // 20. An empty key throws ArithmeticException. A length of -17 or below makes m negative
        // and the index out of range.
        final int m = 47*(length+1) + 741;
        return in[m % in.length] ^ (byte)(m & 0xFF);
    }

    /**
     * @desc XOR encryption for an input string (String)
     *
     * @param plaintextString input string to encrypt
     * @param key specific key to encrypt
     * @return a xored string
     */
    public static String xorEncryptHexString(String plaintextString, byte[] key) {
        if (plaintextString == null || plaintextString.isEmpty()) {
            return plaintextString;
        }

        StringBuilder encrypted = new StringBuilder(plaintextString.length());

        int k = 0;
        for (int i=0; i<plaintextString.length(); ++i) {
            // Only the low 8 bits of each char are kept, so chars above 0xFF do not survive a
            // round trip.
            int in = (int)plaintextString.charAt(i);
            in = in & 0xFF;

            // Each char becomes two uppercase hex digits, so the output is twice as long: 'A'
            // (0x41) with key byte 0x01 gives "40". The key repeats cyclically, and an empty key
            // throws ArithmeticException.
            final String encrypted_byte = String.format("%02X", in ^ ((int)key[k % key.length] & 0xFF));

            encrypted.append(encrypted_byte);
            k++;
        }

        return encrypted.toString();
    }

    /**
     * @desc XOR decryption for an input string
     *
     * @param plaintextString input string to decrypt
     * @param key specific key to decrypt
     * @return a decoded xored string
     */
    public static String xorDecryptHexString(String plaintextString, byte[] key) {
        if (plaintextString == null || plaintextString.isEmpty()) {
            return plaintextString;
        }
        // Two digits per byte
        assert(plaintextString.length() % 2 == 0);

        StringBuilder encrypted = new StringBuilder(plaintextString.length());

        int k = 0;
        // With assertions off, an odd length throws StringIndexOutOfBoundsException and a non-hex
        // digit throws NumberFormatException. k advances once per digit pair, matching one key
        // byte per encrypted char.
        for (int i = 0; i < plaintextString.length(); i+=2, k++) {
            final String firstByteString = "" + plaintextString.charAt(i);
            final String secondByteString = "" + plaintextString.charAt(i+1);
            final int firstByte = Integer.parseInt(firstByteString, 16);
            final int secondByte = Integer.parseInt(secondByteString, 16);

            // For example, "4" and "0" give 0x40, which xor 0x01 turns back into 'A'.
            int encrypted_byte = (firstByte << 4) | secondByte; // Two hex digits to one byte
            encrypted_byte = encrypted_byte ^ ((int)key[k % key.length] & 0xFF);

            encrypted.append((char)encrypted_byte);
        }

        return encrypted.toString();
    }

    /**
     * @desc Encodes a luma plane as a Base64 PNG image
     *
     * @param y luma plane
     * @param width image width
     * @param height image height
     * @return encoded Base64 PNG image from the luma plane
     */
    public static String createPNGFromLuma(byte[] y, int width, int height) {
        Bitmap bitmap = createBitmapFromLuma(y, width, height);

        return createPNGFromBitmap(bitmap);
    }
    /**
     * @desc Encodes a bitmap as a Base64 PNG image
     *
     * @param bm bitmap to encode into a base 64 string with PNG format and its compression factor
     * @return encoded Base64 PNG image from bitmap on input
     */
    public static String createPNGFromBitmap(Bitmap bm) {
        if (bm == null) {
            return null;
        }
        String imgBytes = null;
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);//bm is the bitmap object
            byte[] byteArrayImage = baos.toByteArray();
            // NO_WRAP keeps the Base64 text on a single line.
            imgBytes = Base64.encodeToString(byteArrayImage, Base64.NO_WRAP);
        }
        return imgBytes;
    }

    private static int[] yuvToArgbPixels(byte[] yuv, int width, int height)
    {
        if ((width&0x01)!=0 || (height&0x01)!=0) { // We only deal with even-sized images for now (pretty safe assumption?)
            throw new AssertionError("Image dimensions are not even!");
        }
        final int frameSize = width*height;
        int[] pixels = new int[frameSize];

        final int h_limit = height/2;
        int rgb_x00 = 0; // rgb A
        int rgb_x01 = 1; // rgb B
        int rgb_x10 = width; // rgb C
        int rgb_x11 = width+1; // rgb D
        int yindex = 0; // y A
        int yxindex = 1; // y B
        int yyindex = width; // y C
        int yyxindex = width+1; // y D
        int uvindex = frameSize; // u and v
        int y, u, v;

        for (int h = 0; h < h_limit; ++h) {
            for (int w = 0; w < width; w+=2, yindex+=2, yxindex+=2, yyindex+=2, yyxindex+=2, uvindex+=2, rgb_x00+=2, rgb_x01+=2, rgb_x10+=2, rgb_x11+=2) {
                u = (int)yuv[uvindex+0];
                if (u<0) { u+=127; } else { u-=128; }
                v = (int)yuv[uvindex+1];
                if (v<0) { v+=127; } else { v-=128; }

                final int rC = (u*11229) >> 13;
                final int gC = -(((u*5718)+(v*2766)) >> 13);
                final int bC = (v*14192) >> 13;

                // Opaque alpha, packed as 0xAARRGGBB, the int layout that setPixels takes for
                // ARGB_8888.
                final int argb_alpha = 0xff000000;

                // A
                y = (int)yuv[yindex];
                if (y<0) { y+=255; }

                final int av = ((Math.min(Math.max(0, y + rC), 255) & 0xFF) << 16);
                final int as = ((Math.min(Math.max(0, y + gC), 255) & 0xFF) << 8);
                final int ah = (Math.min(Math.max(0, y + bC), 255) & 0xFF);

                pixels[rgb_x00] = (argb_alpha | av | as | ah);

                // B
                y = (int)yuv[yxindex];
                if (y<0) { y+=255; }

                final int bv = ((Math.min(Math.max(0, y + rC), 255) & 0xFF) << 16);
                final int bs = ((Math.min(Math.max(0, y + gC), 255) & 0xFF) << 8);
                final int bh = (Math.min(Math.max(0, y + bC), 255) & 0xFF);

                pixels[rgb_x01] = (argb_alpha | bv | bs | bh);

                // C
                y = (int)yuv[yyindex];
                if (y<0) { y+=255; }

                final int cv = ((Math.min(Math.max(0, y + rC), 255) & 0xFF) << 16);
                final int cs = ((Math.min(Math.max(0, y + gC), 255) & 0xFF) << 8);
                final int ch = (Math.min(Math.max(0, y + bC), 255) & 0xFF);

                pixels[rgb_x10] = (argb_alpha | cv | cs | ch);

                // D
                y = (int)yuv[yyxindex];
                if (y<0) { y+=255; }

                final int dv = ((Math.min(Math.max(0, rC + y), 255) & 0xFF) << 16);
                final int ds = ((Math.min(Math.max(0, gC + y), 255) & 0xFF) << 8);
                final int dh = (Math.min(Math.max(0, y + bC), 255) & 0xFF);

                pixels[rgb_x11] = (argb_alpha | dv | ds | dh);
            }

            // Skips the second row of the block, as in YUV2RGBBuffer.
            rgb_x00 += width;
            rgb_x01 += width;
            rgb_x10 += width;
            rgb_x11 += width;
            yindex += width;
            yxindex += width;
            yyindex += width;
            yyxindex += width;
        }

        return pixels;
    }

    /**
     * @desc convert YUV buffer to a bitmap.
     *
     * @param yuv input buffer
     * @param width width size
     * @param height height size
     * @return a bitmap created from YUV to ARGB conversion
     */
    public static Bitmap createBitmapFromYUV(byte[] yuv, int width, int height) {
        int[] colors = yuvToArgbPixels(yuv, width, height);

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Offset 0 and stride width, because the pixel array is packed row after row with no
        // padding.
        bmp.setPixels(colors, 0 /* offset */, width /* stride */, 0, 0, width, height);

        return bmp;
    }

    /**
     * @desc create a grayscale Bitmap from a luma plane
     *
     * @param y luma plane
     * @param width image width
     * @param height image height
     * @return a new Bitmap created from luma plane
     */
    public static Bitmap createBitmapFromLuma(byte[] y, int width, int height) {
        // y must hold at least width*height bytes; anything after the Y plane is ignored.
        final int frameSize = width*height;
        int[] argbArray = new int[frameSize];

        int yy;
        for (int i = 0; i < frameSize; ++i)
        {
            // The mask turns the signed byte into 0..255, which is then copied into R, G and B.
            yy = ((int)y[i] & 0xFF);

            final int rgb_alpha = 0xff000000;
            final int v = (yy << 16);
            final int s = (yy << 8);
            final int h = yy;

            argbArray[i] = (rgb_alpha | v | s | h);
        }
        return Bitmap.createBitmap(argbArray, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * @desc create a byte array from one component of a RGBA bitmap
     *
     * @param bitmap RGBA image
     * @param component specific component (0 => RED, 1 => GREEN, 2 => BLUE, 3 => ALPHA)
     * @return a new array from component of the input RGB bitmap
     */
    public static byte[] createByteArrayFromComponent(Bitmap bitmap, int component) {

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int frameSize = width*height;

        final byte[] imgBytes = new byte[frameSize];

        int[] argbArray = new int[frameSize];
        bitmap.getPixels(argbArray, 0, width, 0, 0, width, height);

        switch (component) {
            // Components outside 0..3 throw AssertionError even with assertions disabled, after
            // the pixels have already been read.
            default: {
                throw new AssertionError("Invalid component " + component + ". Use 0 for RED, 1 for GREEN, 2 for BLUE or 3 for ALPHA.");
            }
            case 0: {
                for (int i = 0; i < frameSize; ++i) {
                    imgBytes[i] = (byte)(Color.red(argbArray[i]) & 0xFF);
                }
            }
            break;
            case 1: {
                for (int i = 0; i < frameSize; ++i) {
                    imgBytes[i] = (byte)(Color.green(argbArray[i]) & 0xFF);
                }
            }
            break;
            case 2: {
                for (int i = 0; i < frameSize; ++i) {
                    imgBytes[i] = (byte)(Color.blue(argbArray[i]) & 0xFF);
                }
            }
            break;
            case 3: {
                for (int i = 0; i < frameSize; ++i) {
                    imgBytes[i] = (byte)(Color.alpha(argbArray[i]) & 0xFF);
                }
            }
            break;
        }

        return imgBytes;
    }

    // Crops an NV21 frame to an even-aligned rectangle
    public static byte[] cropNV21(byte[] data, int width, int height, Rect rect) {

        // A null rect returns the input array itself, uncropped.
        if (rect == null) return data;

        // These asserts only run when Java assertions are enabled. Otherwise a rect outside the
        // frame surfaces as an ArrayIndexOutOfBoundsException from System.arraycopy.
        assert( rect.left >= 0 );
        assert( rect.top >= 0 );
        assert( rect.right <= width );
        assert( rect.bottom <= height );

        // y
        assert( (rect.left&0x01)==0 );
        assert( (rect.top&0x01)==0 );
        assert( (rect.width()&0x01)==0 );
        assert( (rect.height()&0x01)==0 );

        // The size is the luma bytes plus one two-byte pair per 2x2 block, which is 1.5 bytes per
        // pixel. A 4x2 rect gives 8 + 2*1*2 = 12 bytes.
        final int crop_size = (rect.width()*rect.height()) + (rect.width()/2)*(rect.height()/2)*2;
        final byte[] img = new byte[crop_size];

        // Luma channel
        final int l = rect.left;
        final int t = rect.top;
        final int r = rect.right;
        final int b = rect.bottom;
        final int w = r-l;

        int src_pos = l+(t*width);
        int dst_pos = 0;

        for (int v=t; v<b; ++v,dst_pos+=w,src_pos+=width) {
            System.arraycopy(data, src_pos, img, dst_pos, w);
        }

        // UV channel
        final int luv = rect.left/2;
        final int tuv = rect.top/2;
        final int ruv = luv + rect.width()/2;
        final int buv = tuv + rect.height()/2;
        final int wuv = 2 * (ruv-luv);

        // Chroma starts after width*height luma bytes. Each chroma row is width bytes and each
        // pair is 2 bytes, hence luv*2.
        int src_uv_pos = width*height + tuv*width + luv*2;
        for (int v=tuv; v<buv; ++v,dst_pos+=wuv,src_uv_pos+=width) {
            System.arraycopy(data, src_uv_pos, img, dst_pos, wuv);
        }

        // dst_pos carries on from the luma loop, so after both loops it equals crop_size exactly.
        assert( dst_pos == crop_size );

        return img;
    }

    /* Rotate an NV21 (YUV420SP) frame in given orientation.
     *
     * Supported orientations are 1, 2 and 3 (90, 180 and 270 degrees); 0 returns the input array.
     *
     * Method returns a new byte array. Given data array is not changed.
    */
    public static byte[] rotateNV21(byte[] data, int width, int height, int orientation)
    {
        assert( (width&0x01)==0 );
        assert( (height&0x01)==0 );

        // Orientation 0 returns the caller's array itself, not a copy.
        if (orientation == 0) {
            return data;
        }

        // The result has the same length as data. data must hold at least width*height*3/2 bytes:
        // the Y plane followed by the chroma plane.
        byte[] yuv = new byte[data.length];

        int srci = 0;
        int dsti = 0;
        int srci_adv = 0;
        int srci_x = 0;
        int orientation_width = width;
        int orientation_height = height;

        switch(orientation)
        {
            case 1:
                // Quarter turn clockwise. Output row j is source column j read from bottom to top,
                // so the result is height pixels wide and width pixels tall, and callers must swap
                // width and height afterwards.
                srci = (height-1)*width;
                orientation_width = height;
                orientation_height = width;
                srci_adv = -width;
                // After one column, srci has walked down to -width. Adding height*width+1 lands it
                // on the bottom of the next column.
                srci_x = height*width + 1;

                break;
            case 2:
                // Half turn: the Y plane is copied in reverse byte order, so srci_x stays 0.
                srci = width*height-1;
                orientation_width = width;
                orientation_height = height;
                srci_adv = -1;

                break;

            case 3:
                // Quarter turn the other way. Output row j is source column width-1-j read from
                // top to bottom, and srci_x moves back up to the top of the column on the left.
                srci = width-1;
                orientation_width = height;
                orientation_height = width;
                srci_adv = width;
                srci_x = -height*width - 1;

                break;

            // With assertions disabled, an unknown orientation returns data unchanged, the same as
            // orientation 0.
            default:
                assert(false);

                return data;
        }

        // Y plane

        for(int j=0; j<orientation_height; ++j)
        {
            for(int i=0; i<orientation_width; ++i)
            {
                yuv[dsti] = data[srci];
                dsti ++;
                srci += srci_adv;
            }
            srci += srci_x;
        }

        // CbCr plane: interleaved pairs at half resolution, written right after the Y plane
        int orientation_width_cbcr=orientation_width/2, orientation_height_cbcr=orientation_height/2;

        // Chroma rows are width bytes long and hold width/2 two-byte pairs. The walk therefore
        // matches the Y plane, except that pairs move by 2 and there are only height/2 rows.
        int srci_cbcr = width*height;
        switch(orientation)
        {
            case 1:
                srci_cbcr = srci_cbcr + (height/2-1)*width;
                srci_adv = -width;
                // After height/2 steps of -width, the index sits one row above the chroma start.
                // Adding (height/2)*width+2 moves it to the last chroma row, one pair to the
                // right.
                srci_x = (height/2)*width + 2;
                break;
            case 2:
                srci_cbcr = srci_cbcr + (height/2)*width-2;

                srci_adv = -2;
                srci_x = 0;
                break;

            case 3:
                srci_cbcr = srci_cbcr + width-2;
                srci_adv = width;
                srci_x = -(height/2)*width -2;
                break;

            default:
                assert(false);
                return data;
        }
        for(int j=0; j<orientation_height_cbcr; ++j)
        {
            for(int i=0; i<orientation_width_cbcr; ++i)
            {
                // Both bytes of a pair are copied in their original order, so the interleaving
                // survives the rotation.
                yuv[dsti] = data[srci_cbcr];
                yuv[dsti+1] = data[srci_cbcr+1];
                dsti += 2;
                srci_cbcr += srci_adv;
            }
            srci_cbcr += srci_x;
        }

        return yuv;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float orientation) {
        if (bitmap == null) {
            return null;
        }
        Bitmap rotatedBitmap = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return rotatedBitmap;
    }

    public static Bitmap RotateImage(Bitmap img, int rotationType) {
        Matrix matrix = new Matrix();

        Bitmap rotatedBitmap = null;

        switch (rotationType){// 0: no rotation ; 1: 90 degrees ; 2: 180 degrees ; 3: 270 degrees
            case 1:
                matrix.postRotate(90);
                break;
            case 2:
                matrix.postRotate(180);
                break;
            case 3:
                matrix.postRotate(270);
                break;
            // Any other value leaves the matrix as identity, so no rotation is applied.
            default:
                break;
        }

        // A null img throws NullPointerException, whereas rotateBitmap returns null.
        rotatedBitmap = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        return rotatedBitmap;
    }

    public static String readEntireFileAsString(String fileName, AssetManager am){
        String content="";
        try (InputStream is = am.open(fileName)) {
            if (is == null) {
                Log.e("<SelphID>", "ERROR: file '" + fileName + "' not found in assets folder");
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int i = -1;
            // At least one byte so that an empty stream reaches end of file
            byte[] buffer = new byte[Math.max(is.available(), 1)];
            // The loop reads until -1, so available() only sets the chunk size; the file does not
            // have to arrive in one read.
            while ((i = is.read(buffer, 0, buffer.length)) != -1) {
                byteArrayOutputStream.write(buffer, 0, i);
            }
            byteArrayOutputStream.flush();
            content = byteArrayOutputStream.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException returns null rather than an empty string.
            return null;
        }

        return content;
    }

    /**
     * These easings take t in [0, 1] and do not clamp it. Most map 0 to 0 and 1 to 1.
     */
    public static float easingInOutSin(float t) { return (float)((Math.sin(t * Math.PI - Math.PI / 2) + 1) / 2); }

    public static float easingOutSin(float t) { return (float)Math.sin(t * (Math.PI / 2)); }

    public static float easingInSin(float t) { return (float)(Math.sin(t * (Math.PI / 2) - (Math.PI / 2)) + 1); }

    public static float easingInCircle(float t) { return (float)(1 - Math.sqrt(1 - t * t)); }

    public static float easingOutCircle(float t) { return (1.0f - easingInCircle(1.0f - t)); }

    /**
     * Each half runs the one-sided curve at double speed and half height, so t = 0.5 maps to 0.5.
     */
    public static float easingInOutCircle(float t)
    { return (t < 0.5 ? easingInCircle(t * 2.0f) * 0.5f : (easingOutCircle(t * 2.0f - 1.0f) * 0.5f + 0.5f)); }

    public static float easingInQuad(float t) { return t*t; }

    public static float easingOutQuad(float t) { return (t * (2.0f - t)); }

    public static float easingInOutQuad(float t) {
        float p = 2.0f * t;

        // This is 1 - 2(1 - t)^2 rewritten: t = 0.75 gives 2.5*0.75 - 1 = 0.875.
        return t < 0.5 ? p * t : (4.0f - p) * t - 1.0f;
    }

    public static float easingInCubic(float t) { return t*t*t; }

    public static float easingOutCubic(float t) {
        t = t - 1.0f;
        return t*t*t + 1.0f;
    }

    public static float easingInOutCubic(float t) {
        if (t < 0.5) {
            return 4.0f*t*t*t;
        }
        // p = 2(t - 1), so this is 1 + 4(t - 1)^3: t = 0.75 gives 0.9375.
        float p = t*2.0f - 2.0f;
        return 1.0f + (t-1.0f)*p*p;
    }

    public static float easingInQuart(float t) { return t*t*t*t; }

    public static float easingOutQuart(float t) {
        t = t - 1.0f;
        return 1.0f - t*t*t*t;
    }

    public static float easingInOutQuart(float t) {
        if (t < 0.5) {
            return 8.0f*t*t*t*t;
        }
        t = t - 1.0f;
        return 1.0f - 8.0f*t*t*t*t;
    }

    public static float easingInQuint(float t) { return t*t*t*t*t; }

    public static float easingOutQuint(float t) {
        t = t - 1.0f;
        return (1.0f + t*t*t*t*t);
    }

    public static float easingInOutQuint(float t) {
        if (t < 0.5) {
            return 16.0f*t*t*t*t*t;
        }
        t = t - 1.0f;
        return 16.0f*t*t*t*t*t + 1.0f;
    }

    public static float easingInExpo(float t) { return inExpoValue(t, 0, 1, 1); }

    public static float easingOutExpo(float t) { return outExpoValue(t, 0, 1, 1); }

    public static float easingInOutExpo(float t) { return inOutExpoValue(t, 0, 1, 1); }

    public static float easingInBounce(float t) { return inBounceValue(t, 0, 1, 1); }

    public static float easingOutBounce(float t) { return outBounceValue(t, 0, 1, 1); }

    public static float easingInOutBounce(float t) { return inOutBounceValue(t, 0, 1, 1); }

    public static float easingInElastic(float t) { return t == 0 ? 0 : (float)((0.04 - 0.04/t)*Math.sin(t*25.0f) + 1.0); }

    public static float easingOutElastic(float t) { return t == 1 ? 1 : (float)(t*0.04/(t-1.0f)*Math.sin((t-1.0f)*25.0f)); }

    public static float easingInOutElastic(float t) {
        t = t - 0.5f;
        if (t < 0.0f) {
            return (float)((0.01/t + 0.02)*Math.sin((t*50.0f)));
        } else {
            return (float)((0.02 - (0.01 / t)) * Math.sin((t * 50.0f)) + 1.0);
        }
    }

    public static float easingInBack(float t) {
        // The result can fall below 0: t = 0.3 gives about -0.02.
        return (float)(t*t*t - (t*0.2f)*Math.sin(t*Math.PI));
    }

    public static float easingOutBack(float t) {
        return 1.0f - easingInBack(1.0f-t);
    }

    public static float easingInOutBack(float t) {
        return t < 0.5 ? easingInBack(t*2.0f)*0.5f : easingOutBack(t*2.0f-1.0f)*0.5f + 0.5f;
    }

    /**
     * 3t^2 - 2t^3 has zero slope at both ends.
     */
    public static float easingSmoothStep(float t) {
        return (t*t)*(3.0f-2.0f*t);
    }

    public static float easingSmootherStep(float t) {
        return (t*t*t)*(t*(t*6.0f-15.0f)+10.0f);
    }

    /**
     * b is the start, c the change and d the duration. The t == 0 case is needed because 2^-10
     * (about 0.001) is not 0.
     */
    private static float inExpoValue(float t, float b , float c, float d) {
        return t == 0 ? b : c * (float)Math.pow(2, 10 * (t/d - 1)) + b;
    }

    private static  float inOutExpoValue(float t, float b, float c, float d) {
        if (t == 0)
            return b;
        if (t == d)
            return b+c;
        // t is rescaled to [0, 2], and the second branch decrements it to [0, 1] for the mirrored
        // half.
        if ((t/=d/2) < 1)
            return c/2 * (float)Math.pow(2, 10 * (t - 1)) + b;
        return c/2 * (-(float)Math.pow(2, -10 * --t) + 2) + b;
    }

    private static  float inBounceValue(float t, float b, float c, float d) {
        // Plays outBounce in reverse: time is reversed and the value flipped.
        return c - outBounceValue(d-t, 0, c, d) + b;
    }

    private static float outExpoValue(float t, float b, float c, float d)
    {
        // Likewise, t == d returns b + c exactly, because 1 - 2^-10 falls short of 1.
        return t==d?b+c:c * (-(float)Math.pow(2, -10 * t/d) + 1) + b;
    }

    private static  float outBounceValue(float t, float b, float c, float d) {
        // 7.5625 is 2.75 squared, so the first arc reaches c exactly at t = 1/2.75. The later arcs
        // dip only to 0.75, 0.9375 and 0.984375 of c.
        if ((t/=d) < (1/2.75f)) {
            return c*(7.5625f*t*t) + b;
        } else if (t < (2/2.75f)) {
            return c*(7.5625f*(t-=(1.5f/2.75f))*t + .75f) + b;
        } else if (t < (2.5/2.75)) {
            return c*(7.5625f*(t-=(2.25f/2.75f))*t + .9375f) + b;
        } else {
            return c*(7.5625f*(t-=(2.625f/2.75f))*t + .984375f) + b;
        }
    }

    private static  float inOutBounceValue(float t, float b, float c, float d) {
        if (t < d/2) {
            return inBounceValue(t*2, 0, c, d) * .5f + b;
        }
        else {
            return outBounceValue(t*2-d, 0, c, d) * .5f + c*.5f + b;
        }
    }

    public static String escapeStringForXMLIllegalChars(String lStr) {
        String lTagEscaped = lStr;
        // Only < and > are replaced; & and quotes pass through unchanged. A null lStr throws
        // NullPointerException.
        lTagEscaped = lTagEscaped.replace("<", "&lt;");
        lTagEscaped = lTagEscaped.replace(">", "&gt;");

        return lTagEscaped;
    }

    public static PointF transformCoordinates(PointF ptInCoordinates, RectF origCoorEffectiveRect  /* W & H of the original coordinate system*/,
                                              float rotDegrees,
                                              RectF rotCoorEffectiveRect /* W & H of the rotated coordinate system*/) {

        // Any null argument gives null rather than an exception.
        if (ptInCoordinates == null)    return null;
        if (origCoorEffectiveRect == null)  return null;
        if (rotCoorEffectiveRect == null)   return null;

        // Effective W & H in the two coordinate systems
        final float in_w = origCoorEffectiveRect.width();
        final float in_h = origCoorEffectiveRect.height();
        final float out_w = rotCoorEffectiveRect.width();
        final float out_h = rotCoorEffectiveRect.height();

        final float rotRadians = (float)(rotDegrees * Math.PI / 180.0);
        final float sinR = (float) Math.sin(rotRadians);
        final float cosR = (float) Math.cos(rotRadians);

        // Rotation scaled from the original size to the rotated size
        final float m00 = (cosR * in_w + sinR * 0.0f) / out_w;    // X in -> X out
        final float m01 = (-sinR * in_w + cosR * 0.0f) / out_h;   // X in -> Y out
        final float m10 = (cosR * 0.0f + sinR * in_h) / out_w;    // Y in -> X out
        final float m11 = (-sinR * 0.0f + cosR * in_h) / out_h;   // Y in -> Y out

        PointF rotCoor = new PointF();
        // At 90 degrees, going from 100x200 to 200x100 with both rects at the origin, m10 = 1 and
        // m01 = -1, so (x, y) becomes about (y, -x). The float cosine is tiny, not exactly 0.
        rotCoor.x = m00 * ptInCoordinates.x + m10 * ptInCoordinates.y + (rotCoorEffectiveRect.left - origCoorEffectiveRect.left);
        rotCoor.y = m01 * ptInCoordinates.x + m11 * ptInCoordinates.y + (rotCoorEffectiveRect.top  - origCoorEffectiveRect.top);

        return rotCoor;
    }

    public static Bitmap getBitmapFromAssets(Context context, String asset) {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;

        InputStream istr = null;
        try {
            istr = assetManager.open(asset);
            // decodeStream returns null for undecodable data, so null covers both a missing asset
            // and a bad one.
            bitmap = BitmapFactory.decodeStream(istr);

        } catch (IOException e) {
            // bitmap stays null when the asset can't be opened
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e) {
                    // nothing to do if closing fails
                }
            }
        }

        return bitmap;
    }

    public static String getStringUTF8FromByteArray(byte[] message) {
        String strReturn = null;

        try {
            // "UTF8" is an accepted alias of UTF-8; the checked exception is rethrown unchecked.
            strReturn = new String(message, "UTF8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }

        return strReturn;
    }
}
