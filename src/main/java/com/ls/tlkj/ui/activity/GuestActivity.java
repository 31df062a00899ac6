/*
 * Builds a visitor pass: the resident enters a visitor's name, an 11-digit phone number and a
 * visit date, and gets a QR code they can share. The date picker fills dateTime, and the generate
 * button checks the inputs and joins them with the card value yezhu. An AsyncTask then encodes the
 * joined text through ToBase64, draws it as a QR bitmap in mBitmap and shows it. The share button
 * works only after mBitmap exists; it registers WeChat and QQ handlers and opens the Umeng share
 * panel with that image.
 */
package com.ls.tlkj.ui.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.ls.tlkj.R;
import com.ls.tlkj.util.ToBase64;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.IOException;
import java.util.Calendar;

public class GuestActivity extends ToolbarActivity {

    Button qrBtn,shareBtn;
    TextView time;
    EditText edName,edPhone;
    ImageView img;
    String name,phone;
    /**
     * Set only by the date picker callback as year plus two-digit month and day, and appended into
     * the QR payload, so it stays null until a date has been picked.
     */
    StringBuffer dateTime;
    /**
     * Null until the first successful QR generation; the share button checks it to decide whether
     * sharing is possible, and each new generation replaces it.
     */
    Bitmap mBitmap;
    ProgressDialog dialog;
    final UMSocialService mController = UMServiceFactory
            .getUMSocialService("com.umeng.share");
    String yezhu = "2015001300";
    /**
     * Holds the hex-stage output of toQRCode, the exact text put into the QR code, so
     * onPostExecute can log it decoded back.
     */
    String str16;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest);
        // The hard-coded initial value is overwritten here by the "kahao" intent extra before any
        // payload is built.
        yezhu = getIntent().getStringExtra("kahao");
        initView();
        // Must run after initView, because the listener is attached to the time view that initView
        // looks up.
        initTimeDialog();
    }

    private void initTimeDialog() {
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Used only to preselect today's year, month and day in the picker.
                Calendar c = Calendar.getInstance();
                new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        /************    因为回调过来的月份时从0-11所以如果想从1-12月 +1就行了          ***/
                        //1 2  3   4  5  6 7  8   9 10 11  12
                        //0  1 2   3  4  5 6  7   8  9 10  11
                        String m;
                        // Picker months are 0-based, so indexes 0–8 become "01"–"09" with a
                        // leading zero and 9–11 become "10"–"12"; e.g. monthOfYear 2 gives "03".
                        if (monthOfYear<=8) {
                            m = "0"+(monthOfYear+1);
                        } else {
                            m = String.valueOf(monthOfYear+1);
                        }
                        String d;
                        // Days 1–9 get a leading zero, so month index 0 and day 5 give the suffix
                        // "0105", keeping the date a fixed eight characters.
                        if (dayOfMonth<=9) {
                            d ="0"+(dayOfMonth);
                        }else{
                            d = String.valueOf(dayOfMonth);
                        }
                        dateTime = new StringBuffer(year + m + d );
                        time.setText(dateTime);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();

            }
        });

    }

    private void initView() {
        edName = (EditText) findViewById(R.id.guest_name);
        edPhone = (EditText) findViewById(R.id.guest_phone);
        img = (ImageView) findViewById(R.id.guest_image);
        time = (TextView) findViewById(R.id.guest_time);
        qrBtn = (Button) findViewById(R.id.guest_btn1);
        shareBtn = (Button) findViewById(R.id.guest_btn2);
        qrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name = edName.getText().toString();
                phone = edPhone.getText().toString();
                // Checks run in order and only the first failure is toasted: name, then phone
                // present, then phone exactly 11 characters, then a chosen date.
                if(TextUtils.isEmpty(name)){
                    Toast.makeText(GuestActivity.this,"请输入访客姓名！",Toast.LENGTH_LONG).show();
                }else if(TextUtils.isEmpty(phone)){
                    Toast.makeText(GuestActivity.this,"请输入访客手机号码！",Toast.LENGTH_LONG).show();
                }else if(phone.length()!=11){
                    Toast.makeText(GuestActivity.this,"访客手机号码应为11位，请核对！",Toast.LENGTH_LONG).show();
                }else if(TextUtils.isEmpty(time.getText().toString())){
                    Toast.makeText(GuestActivity.this,"请选择访客到访的时间！",Toast.LENGTH_LONG).show();
                }else{
                    // Payload is pipe-separated card value, name, phone and date, e.g.
                    // "yezhu|name|phone|date" in that field order.
                    final String str = yezhu+"|"+name+"|"+phone+"|"+dateTime;
                    Log.d("number",""+str);
                    if(!TextUtils.isEmpty(str)){
                        //异步任务生成二维码并且展示出来
                        AsyncTask asyncTask = new AsyncTask(){
                            @Override
                            protected Object doInBackground(Object[] params) {
                                try {
                                    //转码并生成二维码图片
                                    toQRCode(str);
                                    // Keeps the progress dialog up for at least half a second even
                                    // when encoding is instant.
                                    Thread.sleep(500);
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
                                // Runs on the UI thread before doInBackground, so the dialog is
                                // already showing when onPostExecute dismisses it.
                                dialog = ProgressDialog.show(mContext,"请稍等","正在生成...");
                                super.onPreExecute();
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                // mBitmap stays unchanged if encoding threw, because the
                                // exceptions are only printed in doInBackground.
                                if(mBitmap != null) {
                                    img.setImageBitmap(mBitmap);
                                }
                                if (dialog.isShowing()){
                                    dialog.dismiss();
                                }
                                // Reverses the hex and Base64 stages for logging, so the logged
                                // result can be compared with the original payload.
                                String str64 = ToBase64.toStringHex(str16);
                                Log.d("number_3",str64);
                                Log.d("number_4",ToBase64.toString64(str64));
                                super.onPostExecute(o);
                            }
                        };
                        asyncTask.execute();
                    }
                }
            }
        });
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops sharing before any QR code exists.
                if(mBitmap == null){
                    Toast.makeText(mContext,"请先生成二维码...",Toast.LENGTH_LONG).show();
                }else{
                    initshare();
                }
            }
        });
    }
    //配置分享,分享图片为二维码
    private void initshare() {
        // 微信 appId appSecret
        String appId ="YOUR_WEIXIN_APP_ID";
        String appSecret ="YOUR_WEIXIN_APP_SECRET";
        // Registers the WeChat chat handler; a second handler with the same credentials is set up
        // for Moments below.
        UMWXHandler wxHandler = new UMWXHandler(this,appId,appSecret);
        wxHandler.addToSocialSDK();

        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(this,appId,appSecret);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
        // 设置微信分享内容
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setTitle("访客到访二维码");
        weixinContent.setShareImage(new UMImage(this, mBitmap));
        mController.setShareMedia(weixinContent);

        // The cast requires mContext to be this Activity instance.
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler((Activity) mContext, "YOUR_QQ_APP_ID",
                "YOUR_QQ_APP_KEY");
        qqSsoHandler.addToSocialSDK();

        // 设置QQ分享内容
        QQShareContent qqShareContent = new QQShareContent();
        qqShareContent.setTitle("访客到访二维码");
        qqShareContent.setShareImage(new UMImage(mContext, mBitmap));
        mController.setShareMedia(qqShareContent);

        // Trims the share panel by removing Moments and other listed platforms, leaving WeChat and
        // QQ among those set up here.
        mController.getConfig().removePlatform(SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.RENREN,
                SHARE_MEDIA.DOUBAN,SHARE_MEDIA.SINA,SHARE_MEDIA.TENCENT,SHARE_MEDIA.QZONE);
        // Opens the share panel on this activity with the content set above.
        mController.openShare(this, false);
    }
    /**
     * 生成二维码
     * @param str ,编码
     */
    private void toQRCode(String str) throws WriterException, IOException {
        // Text is Base64-encoded first, then turned to hex, and the hex string is what the QR code
        // carries.
        String base64 = ToBase64.toBase64(str);
        Log.d("number_1",base64);
        str16 = ToBase64.toHex(base64);
        Log.d("number_2",str16);
        // Requests a 150×150 QR matrix; the loop below uses the matrix's own width and height for
        // the pixel array.
        BitMatrix matrix = new MultiFormatWriter().encode(str16,
                BarcodeFormat.QR_CODE, 150, 150);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] data = new int[w * h];
        // Fills a row-major array with black for set modules and white otherwise; with w = 150,
        // point (3, 2) lands at index 2*150+3 = 303.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (matrix.get(x, y))
                    data[y * w + x] = Color.BLACK;
                else
                    data[y * w + x] = Color.WHITE;
            }
        }
        // ARGB_8888 bitmap receives the array with stride w, so each row of data maps to one
        // bitmap row.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mBitmap.setPixels(data, 0, w, 0, 0, w, h);
    }

}
