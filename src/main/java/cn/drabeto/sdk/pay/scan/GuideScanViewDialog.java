/*
 * Shows a dialog with the amount to pay and a QR code built from a string, and reports the user's
 * consent through a callback. setParams must run before the dialog is shown, because onCreate
 * builds the view from the stored amount, code string and callback. Close and reject only dismiss
 * the dialog. Agree calls the callback with 0 and then dismisses. The static generateQRCode turns
 * a string into a black-and-white bitmap with ZXing.
 */
package cn.drabeto.sdk.pay.scan;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drabeto.sdk.common.utils.DimensionUtil;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.utils.IntCallback;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class GuideScanViewDialog extends Dialog {

    private IntCallback callback;
    private String scanCodeStr;
    private int money;

    public GuideScanViewDialog(Context context) {
        super(context, ResUtil.getStyleId(context, "guild_scan_view_dialog"));
    }

    /**
     * The context argument is not stored; resources come from the dialog's own context.
     */
    public void setParams(Context context, int money, String scanCodeStr, IntCallback callback) {
        this.money = money;
        this.scanCodeStr = scanCodeStr;
        this.callback = callback;
    }

    /**
     * Centres the window and returns its attribute object sized to 360 by 356 dp. The transparent
     * background set first is replaced by the drawable resource set last.
     */
    public WindowManager.LayoutParams setDialogAttributes(Context context, Window window) {
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams param = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        param.width = DimensionUtil.dip2px(context, 360);
        param.height = DimensionUtil.dip2px(context, 356);
        param.gravity = Gravity.CENTER;
        window.setBackgroundDrawableResource(ResUtil.getDrawableId(getContext(), "fancy_white_corner"));
        return param;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before initView, because a window feature has to be requested before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initView();
    }

    private void initView() {
        View dialogView = LayoutInflater.from(getContext()).inflate(ResUtil.getLayoutId(getContext(), "guild_scanview_dialog"), null);
        dialogView.setBackgroundResource(ResUtil.getDrawableId(getContext(), "guild_pay_dailog_shape"));

        setContentView(dialogView);

        ImageView iv_close = dialogView.findViewById(ResUtil.getId(getContext(), "iv_close"));
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        TextView tv_title_money = dialogView.findViewById(ResUtil.getId(getContext(), "tv_title_money"));
        // Cents are shown as whole units with two decimals, so 1990 becomes 19.90 after the sign.
        tv_title_money.setText("\uffe5" + String.format("%.2f", money / 100d));

        ImageView iv_scan_view = dialogView.findViewById(ResUtil.getId(getContext(), "iv_scan_view"));
        // If encoding fails the bitmap is null, and the image view is left empty.
        Bitmap qrBitmap = generateQRCode(scanCodeStr, DimensionUtil.dip2px(getContext(), 200), DimensionUtil.dip2px(getContext(), 200));
        iv_scan_view.setImageBitmap(qrBitmap);

        TextView tv_reject    = dialogView.findViewById(ResUtil.getId(getContext(), "tv_reject"));
        TextView tv_agree    = dialogView.findViewById(ResUtil.getId(getContext(), "tv_agree"));

        tv_reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        tv_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setParams must have supplied a callback, or this tap throws a
                // NullPointerException before dismiss runs.
                callback.onResult(0);
                dismiss();
            }
        });
    }

    public static Bitmap generateQRCode(String content, int reqWidth, int reqHeight) {
        MultiFormatWriter writer = new MultiFormatWriter();

        BitMatrix matrix = null;
        try {
            // The bitmap below uses the matrix's own width and height, which the log line compares
            // with the requested size.
            matrix = writer.encode(content, BarcodeFormat.QR_CODE, reqWidth, reqHeight);
        } catch (WriterException e) {
            e.printStackTrace();
            // An encoding failure is printed and yields null instead of an exception.
            return null;
        }

        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        Log.d("GuideScanViewDialog", "width:" + reqWidth + ",height:" + reqHeight + ",matrixWidth:" + matrixWidth + ",matrixHeight:" + matrixHeight);


        // Pixels are stored row by row: in a 400-wide matrix, module (3, 2) lands at index 2 * 400
        // + 3 = 803.
        int[] pixels = new int[matrixWidth * matrixHeight];

        for (int y = 0; y < matrixHeight; y++) {
            for (int x = 0; x < matrixWidth; x++) {
                // Set modules become opaque black and unset ones opaque white, so every entry in
                // the buffer is written.
                if (matrix.get(x, y)) {
                    pixels[y * matrixWidth + x] = 0xff000000;
                }
                else {
                    pixels[y * matrixWidth + x] = 0xffffffff;
                }
            }
        }

        // RGB_565 keeps no alpha, which is enough here because every pixel is fully opaque.
        return Bitmap.createBitmap(pixels, matrixWidth, matrixHeight, Bitmap.Config.RGB_565);
    }

}
