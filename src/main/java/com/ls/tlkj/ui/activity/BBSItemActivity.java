/*
 * Shows one forum post and its reply in a read-only detail screen. onCreate inflates the layout
 * and binds the views through initView, then reads the serialized BBSListFragment.Bbs passed under
 * the extra "bbsitem" and copies its fields into the text views. It also loads a round avatar with
 * Picasso.
 */
package com.ls.tlkj.ui.activity;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.ui.fragment.BBSListFragment;
import com.ls.tlkj.util.CircleTransformation;
import com.squareup.picasso.Picasso;

public class BBSItemActivity extends ToolbarActivity {
    ImageView photo;
    TextView publisher;
    TextView time;
    TextView content;
    TextView answer;
    TextView ansperson;
    TextView answertime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_b_b_s_item);
        initView();
        // The extra must be present and must be a BBSListFragment.Bbs. initView has to run first,
        // because every setText below uses the views it binds.
        BBSListFragment.Bbs bbsitem = (BBSListFragment.Bbs)getIntent().getSerializableExtra("bbsitem");
        publisher.setText(bbsitem.publisher);
        time.setText(bbsitem.pubdt_str);
        // The two leading tab characters indent the first line of the content and of the answer,
        // like a paragraph start.
        content.setText("\t\t"+bbsitem.content);
        answer.setText("\t\t"+bbsitem.answer);
        ansperson.setText(bbsitem.ansperson);
        answertime.setText(bbsitem.ansdt_str);
        // The avatar path comes from the locally stored user, not from the Bbs item. Picasso
        // resizes it to a square of the avatar dimension, center-crops it and then clips it to a
        // circle.
        Picasso.with(this).load(AsyncHttpHelper.getAbsoluteUrl(User.getUserFromDb().photo))
                .placeholder(R.drawable.img_circle_placeholder)
                .error(R.drawable.ic_launcher)
                .resize(getResources().getDimensionPixelSize(R.dimen.global_menu_avatar_size),
                        getResources().getDimensionPixelSize(R.dimen.global_menu_avatar_size))
                .centerCrop()
                .transform(new CircleTransformation())
                .into(photo);
    }

    private void initView(){
        photo = (ImageView)findViewById(R.id.bbs_item_photo);
        publisher = (TextView)findViewById(R.id.bbs_item_publisher);
        time = (TextView)findViewById(R.id.bbs_item_time);
        content = (TextView)findViewById(R.id.bbs_item_content);
        answer = (TextView)findViewById(R.id.bbs_item_answer);
        ansperson = (TextView)findViewById(R.id.bbs_item_ansperson);
        answertime = (TextView)findViewById(R.id.bbs_item_answertime);

        // Lets a long content text scroll inside its own TextView.
        content.setMovementMethod(ScrollingMovementMethod.getInstance());
    }
}
