/*
 * Builds a two-button confirmation dialog whose title, message and button labels are kept in
 * fields by setters and copied into the inflated layout in onCreate. Android runs onCreate on the
 * first show, so a value set after that never reaches the views. The message view is made
 * link-aware so that clickable spans in a rich CharSequence respond to taps. Button taps only
 * forward to the registered callbacks, so each callback decides whether the dialog is dismissed.
 */
package com.elbelix;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CommonDialog extends Dialog {
    //取消按钮
    private Button no;
    //确定按钮
    private Button yes;
    private TextView titleTV;
    private TextView message;
    //对话框标题
    private String titleStr;
    //消息区文字
    private CharSequence messageStr;
    /**
     * Button labels. If null, the text from the layout is left in place.
     */
    private String yesStr;
    private String noStr;

    private noButtonOnclickListener noButtonOnclickListener;
    private yesButtonOnclickListener yesButtonOnclickListener;
    private messageOnclickListener messageOnclickListener;


    public CommonDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public CommonDialog(Context context) {
        super(context);
    }


    /**
     * 设置取消按钮的显示内容和监听
     */
    public void setNoOnclickListener(String str, noButtonOnclickListener onNoOnclickListener) {
        // A null label keeps the label that was set earlier, or the layout's own text if none was
        // set.
        if (str != null) {
            noStr = str;
        }
        this.noButtonOnclickListener = onNoOnclickListener;
    }

    /**
     * 设置确定按钮的显示内容和监听
     */
    public void setYesOnclickListener(String str, yesButtonOnclickListener onYesOnclickListener) {
        if (str != null) {
            yesStr = str;
        }
        this.yesButtonOnclickListener = onYesOnclickListener;
    }


    /**
     * 设置消息部分文字的监听
     */
    public void setMessageOnclickListener(messageOnclickListener messageOnclickListener) {
        this.messageOnclickListener = messageOnclickListener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to come before initView, because findViewById searches the content view set
        // here.
        setContentView(R.layout.common_dialog);

        //点击 dialog外部不能 取消对话框
        setCanceledOnTouchOutside(false);

        // The order matters: initData and initEvent both use the view fields that initView fills
        // in.
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        //确定
        yes = findViewById(R.id.yes);
        //取消
        no = findViewById(R.id.no);
        //标题
        titleTV = findViewById(R.id.title);
        //消息部分
        message = findViewById(R.id.message);

    }

    private void initData() {
        //初始化界面数据
        if (titleStr != null) {
            titleTV.setText(titleStr);
        }
        //消息部分复杂文本,需要可点击
        message.setMovementMethod(LinkMovementMethod.getInstance());
        if (messageStr != null) {
            message.setText(messageStr);
        }
        if (yesStr != null) {
            yes.setText(yesStr);
        }
        if (noStr != null) {
            no.setText(noStr);
        }

    }

    private void initEvent() {
        //确定按钮的监听
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback the tap does nothing. The dialog stays open, because nothing
                // here calls dismiss.
                if (yesButtonOnclickListener != null) {
                    yesButtonOnclickListener.onYesClick();
                }
            }
        });
        //取消按钮的监听
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noButtonOnclickListener != null) {
                    noButtonOnclickListener.onNoClick();
                }
            }
        });
    }


    /**
     * 设置标题
     */
    public void setTitle(String title) {
        // This overloads Dialog.setTitle(CharSequence) and does not override it, so only String
        // arguments are stored here, and only before the first show.
        this.titleStr = title;
    }

    /**
     * 设置消息
     */
    public void setMessage(CharSequence message) {
        this.messageStr = message;
    }


    /**
     *   ###########################接口部分###########################
     */
    /**
     * 设置监听器
     */
    public interface noButtonOnclickListener {
        void onNoClick();
    }

    /**
     * 设置监听器
     */
    public interface yesButtonOnclickListener {
        void onYesClick();
    }

    /**
     * 设置消息部分文字的监听
     */
    public interface messageOnclickListener {
        void messageClick(String url);
    }
}
