/*
 * Shows a QR code built from the stored owner card number. If no number is saved in the
 * "yezhuxinxikahao" preferences, the user enters one, and it must be 10 characters long. If a
 * number is saved, the code is generated at once and a delete button removes the number and closes
 * the screen. The background task runs toQRCode, which fills mBitmap. onPostExecute then puts that
 * bitmap in the ImageView.
 */
package com.ls.tlkj.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.ls.tlkj.R;
import com.ls.tlkj.util.ToBase64;

import java.io.IOException;

public class MyQRAcitivity extends ToolbarActivity {
    Button qrBtn,deleteBtn;
    ImageView img;
    Bitmap mBitmap;
    EditText  editText;
    ProgressDialog dialog;
    String cardNumber;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myqr);
        editText = (EditText) findViewById(R.id.myqr_number);
        qrBtn = (Button) findViewById(R.id.myqr_btn);
        deleteBtn = (Button) findViewById(R.id.delete_cardid);
        img = (ImageView) findViewById(R.id.myqr_img);
        SharedPreferences sp = mContext.getSharedPreferences("yezhuxinxikahao", Activity.MODE_PRIVATE);
        String kahao_sp = sp.getString("kahao","");
        // An empty or missing "kahao" value means there is no saved card, so the input form is
        // shown.
        if (TextUtils.isEmpty(kahao_sp)){
            editText.setVisibility(View.VISIBLE);
            qrBtn.setVisibility(View.VISIBLE);
            deleteBtn.setVisibility(View.GONE);
            qrBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cardNumber = editText.getText().toString();
                    if(TextUtils.isEmpty(cardNumber)){
                        Toast.makeText(mContext, "请输入业主信息卡号", Toast.LENGTH_LONG).show();
                        return;
                    }else {
                        // Only the length is checked, so any 10-character entry is accepted and
                        // saved before generation.
                        if (cardNumber.length()!=10){
                            Toast.makeText(mContext, "业主信息卡号为10位数字，请核实！", Toast.LENGTH_LONG).show();
                            return;
                        }else {
                            SharedPreferences sp = mContext.getSharedPreferences("yezhuxinxikahao",Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("kahao",cardNumber);
                            editor.commit();
                        }
                    }
                    // AsyncTask instances can run only once, so the listener is removed to keep a
                    // second tap from executing the task again.
                    asyncTask.execute();
                    qrBtn.setOnClickListener(null);
                }
            });
        }else {
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences settings = getSharedPreferences("yezhuxinxikahao",
                            Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.remove("kahao").commit();
                    finish();
                }
            });
            editText.setVisibility(View.GONE);
            qrBtn.setVisibility(View.GONE);
            cardNumber = kahao_sp;
            // With a saved number, the same single task runs immediately, using the stored value.
            asyncTask.execute();
        }


    }
    /**
     * Field initializers run at construction, before onCreate, so the task already exists when
     * onCreate calls execute().
     */
    final AsyncTask asyncTask = new AsyncTask() {

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // The card number gets the literal suffix "|||" before encoding. The 300 ms pause
                // happens after the bitmap is built.
                toQRCode(cardNumber + "|||");
                Thread.sleep(300);
            } catch (WriterException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown on the UI thread before the background work starts.
            dialog = ProgressDialog.show(mContext, "请稍等", "正在生成...");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object o) {
            // The image is set and the dialog dismissed only when toQRCode produced a bitmap.
            if(mBitmap!=null) {
                img.setImageBitmap(mBitmap);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            super.onPostExecute(o);
        }
    };



    private void toQRCode(String st) throws WriterException, IOException {
        // The input is passed through ToBase64.toBase64 and then ToBase64.toHex. That final string
        // is what goes into the QR code.
        String base64 = ToBase64.toBase64(st);
        Log.d("number_1",base64);
        String hex = ToBase64.toHex(base64);
        Log.d("number_2",hex);
        //生成二维码图片
        BitMatrix bitMatrix = new MultiFormatWriter().encode(hex, BarcodeFormat.QR_CODE,150,150);
        int width = bitMatrix.getWidth();//矩阵宽度
        int height = bitMatrix.getHeight();//矩阵高度
        // Pixels are stored row by row at index y*width+x. For example, with a width of 150, pixel
        // (3, 2) is at index 303.
        int[] pixels = new int[width * height];
        //按照二维码的算法，逐个生成二维码的图片，两个for循环是图片横列扫描的结果
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (bitMatrix.get(x, y))
                    pixels[y * width + x] = Color.BLACK;
                else
                    pixels[y * width + x] = Color.WHITE;
            }
        }
        // A fresh ARGB_8888 bitmap is filled from the pixel array and stored in mBitmap for
        // onPostExecute.
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
