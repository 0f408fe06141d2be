/*
 * Drives printing a user's saved model on a networked printer, from a dialog-style screen that
 * shows the model's name and price and lets the user pick a printer color configuration.
 * Confirming the print starts a chain: a background thread checks the gcode file URL, and the UI
 * handler then fetches the parameter file. Every byte of that file is XORed with 0x58, its G92 Z
 * value is shifted by the printer's Z offset, and the gcode URL is spliced in; the result becomes
 * the start command. A TCP connection then runs a query, start, query handshake, in which the
 * socket callback thread and WriteCmdThread share iStatus, iExpectVaule, iRecvVaule and
 * RecvStatusCode. When the printer confirms the start, the UI thread reports the print to the
 * server, retrying on error, and closes the screen on success.
 */
package com.melmerix.Personal;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmerix.Json.ModelGcodePathJson;
import com.melmerix.Json.PersonalJson;
import com.melmerix.Json.PrinterConfigJson;
import com.melmerix.Json.PrinterJson;
import com.melmerix.Json.ReceiveInfoJson;
import com.melmerix.Json.ResponseJson;
import com.melmerix.Utils.FastJsonTools;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.application.AppApplication;
import com.melmerix.bean.PrinterBean;
import com.melmerix.hibot.R;
import com.melmerix.imageOptions.ImageShowOptionsForModel;
import com.melmerix.printer.PinterListActivity.CmdType;
import com.melmerix.socket.TCPSocketCallback;
import com.melmerix.socket.TCPSocketConnect;
import com.melmerix.widget.ColorDialog;
import com.melmerix.widget.ColorDialog.ColorCallback;
import com.melmerix.widget.CustomDialog;
import com.melmerix.widget.CustomDialog.Builder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Registered with AppApplication in onCreate and removed in onDestroy. It reads the personalJson,
 * printerJson and printerInfo extras from the starting intent, and the print flow dereferences
 * personalJson and printerBean.
 */
public class MyMakeModelActivity extends Activity {
    LinearLayout LinearLayout1;
    LinearLayout LinearLayout2;
    ColorDialog colorDialog;
    ImageView iv_color;
    TextView tv_version;
    Button btnClose = null;
    TextView textViewModleName = null;
    PrinterJson printerJson = null;

    List<Integer> ColorList=new ArrayList<Integer>();

    /**
     * Rebuilt by SetSizeButton each time it runs.
     */
    List<Button> SizeBnts=new ArrayList<Button>();
    int column_text_size_nor = 14;
    int column_text_size_sel=16;


    /**
     * Pixel sizes for the size buttons; the "nor" values are used for unselected buttons and the
     * "sel" values for the selected one.
     */
    int column_size_nor = 80;
    int column_size_sel=100;

    LayoutParams params_nor = null;
    LayoutParams params_sel = null;
    /**
     * Sent as the color parameter by UpLoadStartInfo.
     */
    long iSelectColor=100L;

    /**
     * Sent as the modelRate parameter by UpLoadStartInfo.
     */
    int iSelectRate=100;

    TextView PriceText = null;
    TextView TimeText = null;

    RelativeLayout RelativeLayoutPart=null;
    RelativeLayout RelativeLayoutPartCenter=null;
    ImageView BgImageView=null;
    Bitmap bgBitmap=null;
    ImageView BgLeftImage=null;
    Bitmap bgleftBitmap=null;
    Button PrintModel=null;

    private AppApplication globalApp;

    ModelGcodePathJson modelGcodePathJson=null;

    private Dialog progressDialog;
    TextView    progressDialogMsg=null;
    PrinterBean printerBean=null;

    /**
     * Replaced by InitTCPSocket, and set to null by the disconnect and error callbacks and by
     * onDestroy. Volatile because those callbacks run off the main thread.
     */
    public volatile TCPSocketConnect connect=null;
    /**
     * Switched to START by DownLoadParameterFile once strStartCMD is built; WriteCmdThread writes
     * the start command only in that mode.
     */
    CmdType cmdType=CmdType.LAMP;

    /**
     * Collects socket bytes until a '}' arrives, so that a reply split across several reads is
     * parsed as one.
     */
    String strReceiveData="";
    ReceiveInfoJson receiveInfoJson=null;
    /**
     * Last positive statusCode the printer reported; compared with globalApp.STATUS_IDLE before
     * the start command is sent.
     */
    volatile int RecvStatusCode=0;

    String selectPrinterIP="";

    /**
     * Status query, written when the connection opens and again after the printer accepts the
     * start.
     */
    String strQueryCMD="{\"commandType\":5,\"commandParams\":{}}";
    String strStartCMD="";

    // Shared by the socket thread and the poll thread.
    volatile int iStatus=0;/**0:发送查询命令，1:发送开始打印命令，2:打印*/
    /**
     * Handshake pair. For each reply, the socket thread writes a stage number into iRecvVaule: 0
     * for the query, 1 for an accepted start, 3 for a rejected start, 2 for the follow-up query.
     * WriteCmdThread advances when that number equals iExpectVaule. The starting values -1 and -10
     * do not match, and tcp_connected resets them to 0 and -1.
     */
    volatile int iExpectVaule=-1;
    volatile int iRecvVaule=-10;

    /**
     * Message codes for MyHandler; worker threads post them so that toasts and uploads run on the
     * main thread.
     */
    private final static int  TYPE_Send_Cmd_No_Condition = 3;
    private final static int  TYPE_Connect_Error = 2;

    private final static int  TYPE_OperateOK = 4;
    private final static int  TYPE_OperateError = 5;
    MyHandler myHandler=null;
    ResponseJson responseJson=null;

    /**
     * Counts retries of the start report; UpLoadStartInfo stops retrying after 3.
     */
    int iTryUploadCount=0;

    /**
     * Set first thing in onDestroy, so that an upload finishing later neither toasts nor calls
     * finish again.
     */
    boolean bExit=false;
    private final static  int TYPE_DownLoadGcodeFile_OK=6;

    private final static  int TYPE_DownLoadGcodeFile_Fail=7;
    Intent intentForClose = new Intent("com.melmerix.close");


    /**
     * Holds the activity through a WeakReference so that queued messages do not keep a destroyed
     * activity alive. It is created in onCreate, so its messages are handled on the main thread.
     */
    static class MyHandler extends Handler {
        WeakReference<MyMakeModelActivity> mActivity;

        MyHandler(MyMakeModelActivity activity) {
            mActivity = new WeakReference<MyMakeModelActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyMakeModelActivity theActivity =mActivity.get();
            switch (msg.what) {
                case TYPE_Send_Cmd_No_Condition:
                    Toast.makeText(theActivity,theActivity.getString(R.string.layout_toast_printer_working), Toast.LENGTH_SHORT).show();
                    break;
                case TYPE_Connect_Error:
                    Toast.makeText(theActivity,theActivity.getString(R.string.layout_toast_cannot_connect_printer), Toast.LENGTH_SHORT).show();
                    break;
                case  TYPE_OperateError :
                    // For this code, msg.obj carries the already-resolved description string.
                    Toast.makeText(theActivity,msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 	TYPE_OperateOK:
                    if(AppApplication.bTurnOnSoundTip)
                    {
                        // play arguments are sample ID 2, full left and right volume, priority 0,
                        // no loop and normal rate.
                        theActivity.sp.stop(theActivity.iCurrentSoundID);
                        theActivity.iCurrentSoundID=theActivity.sp.play(2, 1, 1, 0, 0, 1);
                    }
                    // Reports the started print to the server with modelType 0; a successful
                    // report closes the screen.
                    theActivity.UpLoadStartInfo(0);
                    break;
                case  TYPE_DownLoadGcodeFile_OK:
                    // The gcode URL answered, so the parameter file is fetched next, using the
                    // URLs stored before the check thread started.
                    theActivity.DownLoadParameterFile(theActivity.ParameterURL,theActivity.GcodeFileURL);
                    break;
                case TYPE_DownLoadGcodeFile_Fail:
                    Toast.makeText(theActivity,theActivity.getString(R.string.layout_toast_get_relate_toy_fail), Toast.LENGTH_SHORT).show();
                    // The parameter step will not run, so the progress dialog shown at
                    // confirmation is closed here.
                    theActivity.progressDialog.dismiss();
                    break;
            }
            super.handleMessage(msg);

        }
    }

    /**
     * Polls the shared handshake fields every 50 ms. i is reset to 0 on each write, so the thread
     * gives up after about 301 ticks, roughly 15 s, without progress since the last command. It
     * ends on a result, a rejection or that timeout, and each time it disconnects its own
     * connection.
     */
    class WriteCmdThread extends Thread{
        // This exchange's own connection, taken when tcp_connected creates the thread: the socket
        // thread nulls the activity's field when the printer drops the line, and a write to a
        // dropped line only fails.
        TCPSocketConnect connect=MyMakeModelActivity.this.connect;

        public void run(){

            String strDescription="";
            int i=0;
            int iRecvType=0;
            while(i<=300){

                try {
                    // The state step is in finally, so it still runs when the sleep is
                    // interrupted.
                    sleep(50);

                } catch (InterruptedException e) {

                    e.printStackTrace();
                }
                finally
                {
                    switch(iStatus)
                    {
                        case 0:
                            // The reply to the initial query has arrived.
                            if(iRecvVaule==iExpectVaule)
                            {
                                iExpectVaule=1;
                                // Advances to 1 even when no start command was sent, for example
                                // when cmdType is not START. Set before the write, so a fast reply
                                // is read as the start's.
                                iStatus = 1;

                                if(cmdType==CmdType.START) {//开始
                                    // The start command is written only while the printer reports
                                    // idle. Otherwise iRecvType 1 ends the thread, and the handler
                                    // shows its own "printer working" text instead of
                                    // strDescription.
                                    if(RecvStatusCode==globalApp.STATUS_IDLE)//状态正常
                                    {
                                        // Restarts the timeout count for the start reply.
                                        i=0;
                                        connect.write(strStartCMD.getBytes());
                                    }
                                    else
                                    {
                                        strDescription = getString(R.string.layout_toast_print_with_wrong_status);
                                        iRecvType=1;
                                    }
                                }

                            }
                            break;
                        case 1://等待开始打印确认
                            // Matches when the start reply had errorCode 0.
                            if(iRecvVaule==iExpectVaule)
                            {
                                iExpectVaule=2;

                                i=0;
                                // A follow-up query is sent; its reply is awaited in stage 2.
                                connect.write(strQueryCMD.getBytes());

                                iStatus = 2;

                                strDescription = getString(R.string.layout_toast_start_print);
                                Message msg = new Message();
                                msg.what = TYPE_OperateOK;
                                msg.obj = strDescription;
                                // On the main thread this plays the prompt sound and calls
                                // UpLoadStartInfo.
                                myHandler.sendMessage(msg);
                            }
                            else
                            {
                                // 3 means the printer replied to the start with a non-zero
                                // errorCode, which ends the thread with a print-fail toast.
                                if(iRecvVaule==3)
                                {
                                    strDescription = getString(R.string.layout_toast_print_fail);
                                    iRecvType=2;
                                }
                            }
                            break;
                        case 2:
                            if(iRecvVaule==iExpectVaule)
                            {
                                // iRecvType 3 leaves msg.what at 0, and the handler has no case
                                // for 0, so this path only closes the connection.
                                iRecvType=3;
                            }
                            break;
                    }

                        // Counts ticks toward the 300 limit.
                        i++;
                        if(iRecvType>0)
                        {
                            Message msg = new Message();
                            if(iRecvType==1) {
                                msg.what = TYPE_Send_Cmd_No_Condition;
                            }
                            else
                            {  if(iRecvType==2)
                                {
                                    msg.what =TYPE_OperateError;
                                }

                            }
                            msg.obj = strDescription;
                            myHandler.sendMessage(msg);

                            // Disconnects this thread's captured connection; setting the local
                            // copy to null leaves the activity's field untouched.
                            if(connect!=null && connect.isConnect)
                            {
                                connect.disconnect();
                                connect=null;
                            }

                            return;
                        }

                }
            }

            // A timeout before stage 2 means the start was never confirmed. A timeout while
            // waiting for the follow-up query passes silently, because the start was already
            // reported.
            if(iStatus<2)
            {
                Message msg = new Message();
                strDescription = getString(R.string.layout_toast_not_connect_printer);
                msg.what = TYPE_OperateError;
                msg.obj = strDescription;
                myHandler.sendMessage(msg);
            }

            if(connect!=null && connect.isConnect)
            {
                connect.disconnect();
                connect=null;
            }

            return;
        }
    }

    SoundPool sp;
    Intent intentForSound=new Intent("com.melmerix.sound");

    /**
     * Receives the return of sp.load in onCreate and of each sp.play call, and is passed to
     * sp.stop before each new play.
     */
    int iCurrentSoundID=0;

    /**
     * Set when the print is confirmed, and read by MyHandler when the gcode check succeeds.
     */
    String ParameterURL="";
    String GcodeFileURL="";

    PersonalJson personalJson=null;
    public ImageLoader imageLoader = ImageLoader.getInstance();

    DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_make_model);

        globalApp=(AppApplication)getApplication();
        globalApp.addActivity(this);
        myHandler=new MyHandler(this);
        options = ImageShowOptionsForModel.getListOptions();



        Intent intent=getIntent();
        // Either extra is null if the caller did not put it.
        personalJson=(PersonalJson)intent.getSerializableExtra("personalJson");

        printerJson=(PrinterJson)intent.getSerializableExtra("printerJson");

        printerBean=(PrinterBean)getIntent().getSerializableExtra("printerInfo");

        // Without printerInfo, selectPrinterIP stays empty, and the later socket connect targets
        // that empty address.
        if (printerBean != null) {// 判断是否用Serializable进行传递printerBean

            selectPrinterIP = printerBean.getIP();
            Log.d("hibot", selectPrinterIP);
        } else {
            Log.d("hibot", "\u7ecc\ufffd");
        }


        InitControl();
        CreatProgressDialog();

        LinearLayout1=(LinearLayout)findViewById(R.id.LinearLayout1);

        LinearLayout2=(LinearLayout)findViewById(R.id.LinearLayoutColor);

        // Normal buttons are 80x80 px and the selected one is 100x100 px, each with 5 px left and
        // right margins.
        params_nor = new LayoutParams(column_size_nor, column_size_nor);
        params_nor.leftMargin = 5;
        params_nor.rightMargin = 5;

        params_sel= new LayoutParams(column_size_sel, column_size_sel);
        params_sel.leftMargin = 5;
        params_sel.rightMargin = 5;

        PriceText =(TextView)findViewById(R.id.PriceText);
        TimeText =(TextView)findViewById(R.id.TimeText);
        textViewModleName =(TextView)findViewById(R.id.ModleName);
        tv_version = (TextView) findViewById(R.id.tv_version);
        iv_color = (ImageView) findViewById(R.id.iv_color);
        LinearLayout2 = (LinearLayout) findViewById(R.id.LinearLayout2);

        if(AppApplication.Fonttype!=null)
        {
            textViewModleName.setTypeface(AppApplication.Fonttype);
            PriceText.setTypeface(AppApplication.Fonttype);
            TimeText.setTypeface(AppApplication.Fonttype);


        }

        if(personalJson!=null)
        {
            textViewModleName.setText(personalJson.name);
            // The price is followed directly by the unit string, with no separator.
            PriceText.setText(""+personalJson.price+getString(R.string.layout_title_ledou_counts));
        }

        SetSizeButton();
        // Falls back to the first entry of printerJson.printerConfig, so printerJson needs a
        // non-empty config list when the application has no stored selection.
        SetColor(printerJson);

        // Ten simultaneous streams on the system audio stream.
        sp=new SoundPool(10, AudioManager.STREAM_SYSTEM,5);
        // maketip is loaded first and prepare second; the handlers later call play with sample IDs
        // 1 and 2.
        iCurrentSoundID=sp.load(this, R.raw.maketip, 1);
        sp.load(this, R.raw.prepare, 1);

        initColorDialog();
    }

	/* 初始化颜色选择对话框 */
    private void initColorDialog() {
        // The dialog is square, with a side equal to the width share. For 1080x1920 the ratio is
        // 0.5625, so the side is (int)(1080*0.98)=1058. For 1920x1080 the ratio is above 0.7, so
        // the side is 1440.
        colorDialog = new ColorDialog(MyMakeModelActivity.this,
                R.style.Dialog_Fullscreen, colorCallback);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int mScreenWidth = dm.widthPixels; // 获取屏幕分辨率宽度
        int mScreenHeight = dm.heightPixels;
        float fRatioWindowBgW2ScreenBgW = 0.98f;
        float ratio = (float) mScreenWidth / mScreenHeight;
        if (ratio > 0.7)
            fRatioWindowBgW2ScreenBgW = 0.75f;

        int width = (int) (mScreenWidth * fRatioWindowBgW2ScreenBgW);
        int height = (int) ((width) * 1.0f + 0.5);

        colorDialog.setSize(width,height);
    }

    /**
     * Called by ColorDialog with the user's pick. It stores the pick only in this activity's
     * selectPrinterConfig, whose paramsFilePath the print confirmation reads, and then redraws the
     * same label and swatch as SetColor.
     */
    ColorCallback colorCallback = new ColorCallback() {

        @Override
        public void setColor(com.melmerix.Json.PrinterConfigJson printerConfig) {

            selectPrinterConfig = printerConfig;
            tv_version.setText("CO-" + selectPrinterConfig.version);

            // An icon path takes precedence over the plain color value.
            if (selectPrinterConfig.colorIconPath != null
                    && selectPrinterConfig.colorIconPath.length() > 0) {
                imageLoader.displayImage(globalApp.getBaseUrl()
                        + selectPrinterConfig.colorIconPath, iv_color, options);

            } else {

                iv_color.setBackgroundColor(selectPrinterConfig.color
                        - 0x1000000);

            }
        }
    };




    PrinterConfigJson selectPrinterConfig;

    void SetColor(PrinterJson printerJson)
    {
        // The selection stored on the application wins over the printer's first configuration.
        PrinterConfigJson temp=globalApp.getSelectPrinterConfig();
        if(temp!=null)
        {
            selectPrinterConfig=temp;
        }
        else {
            selectPrinterConfig = printerJson.printerConfig.get(0);
        }

        tv_version.setText("CO-"+selectPrinterConfig.version);

        if(selectPrinterConfig.colorIconPath!=null&&selectPrinterConfig.colorIconPath.length()>0)
        {
            imageLoader.displayImage(globalApp.getBaseUrl()+selectPrinterConfig.colorIconPath, iv_color, options);

        }
        else {

            iv_color.setBackgroundColor(selectPrinterConfig.color - 0x1000000);

        }



    }

    /**
     * Adds buttons to LinearLayout1 with ids counting from 0; with iSpace set to 1, exactly one
     * button is made. The first button gets the larger params_sel and bold text to mark it as
     * selected. No click listener is attached here.
     */
    void SetSizeButton() {

        SizeBnts.clear();
        List<Button> textBntList=new ArrayList<Button>();


        int iSpace = 1;
        String bntText = "";

        int size=iSpace;

        for (int j = 0; j < size; j++) {


            Button bnt = new Button(this);
            bnt.setId(j);

            bntText = getString(R.string.layout_btn_size_big);

            LinearLayout1.addView(bnt, params_nor);

            bnt.setBackgroundResource(R.drawable.circle);

            bnt.setText(bntText);
            bnt.setGravity(Gravity.CENTER);
            bnt.setTextSize(TypedValue.COMPLEX_UNIT_SP, column_text_size_nor);
            bnt.setTextColor(Color.rgb(0x65, 0x00, 0x00));
            bnt.setPadding(5,5,5,5);

            SizeBnts.add(bnt);

            textBntList.add(bnt);
        }

        if (size > 0) {
            textBntList.get(0).setLayoutParams(params_sel);
            textBntList.get(0).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

    }

    void InitControl()
    {
        RelativeLayoutPart=(RelativeLayout)findViewById(R.id.RelativeLayoutPart);
        RelativeLayoutPartCenter=(RelativeLayout)findViewById(R.id.RelativeLayoutPart1);

        BgImageView=(ImageView)findViewById(R.id.BgImage);
        // The bitmaps are kept in fields so that onDestroy can recycle them.
        bgBitmap=globalApp.readBitMap(this, R.drawable.other_window_bg);

        BgImageView.setImageBitmap(bgBitmap);

        BgLeftImage=(ImageView)findViewById(R.id.BgLeftImage);
        bgleftBitmap=globalApp.readBitMap(this, R.drawable.do_model_title);

        BgLeftImage.setImageBitmap(bgleftBitmap);

        btnClose = (Button) findViewById(R.id.Close);
        btnClose.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                MyMakeModelActivity.this.finish();
            }
        });


        PrintModel=(Button)findViewById(R.id.PrintModel);
        PrintModel.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                // The first sample plays before the confirmation dialog opens.
                if(AppApplication.bTurnOnSoundTip)
                {
                    sp.stop(iCurrentSoundID);
                    iCurrentSoundID=sp.play(1, 1, 1, 0, 0, 1);
                }

                Builder builder = new CustomDialog.Builder(MyMakeModelActivity.this);
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.layout_dialog_msg_prepare_print));
                builder.setTitle(getString(R.string.layout_dialog_title));
                // The positive button, labelled with the cancel string, only closes the dialog;
                // the negative one, labelled with the ok string, starts the print flow.
                builder.setPositiveButton(getString(R.string.layout_dialog_btn_cancel_2), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(getString(R.string.layout_dialog_btn_ok_2), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        progressDialogMsg.setText(R.string.layout_progress_start_print);
                        progressDialog.show();
                        // Both files are fetched through the getinfo endpoint: the parameter file
                        // from the selected configuration and the gcode file from the model.
                        // personalJson must be non-null at this point.
                        ParameterURL=globalApp.getBaseUrl()+"getinfo/?info="+selectPrinterConfig.paramsFilePath;
                        GcodeFileURL=globalApp.getBaseUrl()+"getinfo/?info=";
                        GcodeFileURL+=personalJson.printFilePath;

                        // The URL check runs off the main thread, and its result comes back
                        // through myHandler as TYPE_DownLoadGcodeFile_OK or _Fail.
                        DownLoadGcodeFileThread downLoadGcodeFileThread=new DownLoadGcodeFileThread();
                        downLoadGcodeFileThread.strDownLoadPath=GcodeFileURL;
                        downLoadGcodeFileThread.start();

                    }
                });

                builder.create().show();

            }
        });
        LinearLayout2 = (LinearLayout) findViewById(R.id.LinearLayout2);
        LinearLayout2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {


                // The dialog receives the current printer and selection; the pick returns through
                // colorCallback.
                colorDialog.setPrinter(printerJson);
                colorDialog.show(selectPrinterConfig);

            }
        });

        // Runs after every view it resizes has been looked up above.
        SetItemSizeAndPos();
    }

    /**
     * Fetches the parameter file and turns it into strStartCMD, then opens the printer connection.
     * Bodies of 100 bytes or fewer, non-200 statuses and any exception inside the transform end
     * the flow without a toast. The progress dialog is dismissed on every success callback, before
     * the TCP exchange finishes.
     */
    public void DownLoadParameterFile(String urlString,final String gcodeFileURL){

        // The ".*" pattern lets the binary handler accept any content type.
        String[] allowedTypes = new String[] { ".*" };
        HttpUtil.get(urlString, new BinaryHttpResponseHandler(allowedTypes) {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),getString(R.string.layout_toast_no_net), Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                if (statusCode==200)
                {
                    if(responseBody.length>100)
                    {
                        try {
                            int i=0;
                            String StrZvaule="";
                            String StrNewZvaule="";

                            for(i=0;i<responseBody.length;i++)
                            {
                                responseBody[i]^=(byte)0x58;
                            }

                            for(i=0;i<responseBody.length;i++)
                            {
                                // Finds the first place where '9' and '2' are followed, after one
                                // byte, by 'Z', and reads the characters after 'Z' up to a
                                // backslash. For example, "G92 Z12.3\" with a Z offset of 0.5
                                // gives "12.3", then 12.8, then "12.8".
                                if((i+6)<responseBody.length&&(responseBody[i]=='9')&&(responseBody[i+1]=='2')&&(responseBody[i+3]=='Z'))
                                {
                                    int m=0;

                                    while((responseBody[i+4+m]!='\\'))
                                    {
                                        StrZvaule+=(char)responseBody[i+4+m];
                                        m++;
                                    }

                                    StrZvaule.trim();
                                    float ZOriginal=Float.parseFloat(StrZvaule);

                                    float ZVaule=ZOriginal+printerBean.getZvaule();
                                    DecimalFormat df =new DecimalFormat();
                                    String style = "0.0";
                                    df.applyPattern(style);
                                    StrNewZvaule=df.format(ZVaule);

                                    break;
                                }
                            }

                            String str=new String(responseBody);
                            // If no G92 Z was found, both strings stay empty and this replace
                            // leaves the text unchanged.
                            str=str.replace("XXXXX", gcodeFileURL);
                            str=str.replace("G92 Z"+StrZvaule, "G92 Z"+StrNewZvaule);

                            strStartCMD=str;
                            cmdType=CmdType.START;

                            // Sets cmdType and strStartCMD before connecting, so that
                            // WriteCmdThread sees the start command.
                            InitTCPSocket();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

                progressDialog.dismiss();

            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                super.onProgress(bytesWritten, totalSize);

            }

        });

    }



    void CreatProgressDialog()
    {
        // Not cancelable by back or outside taps; only code dismisses it.
        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.progressdialog);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDialogMsg=(TextView)(progressDialog.findViewById(R.id.id_tv_loadingmsg));

        if(AppApplication.Fonttype!=null)
        {
            progressDialogMsg.setTypeface(AppApplication.Fonttype);
        }

    }
    /**
     * Scales the panel to 98% of the screen width, or 75% when width/height exceeds 0.7. Its
     * height is derived through fDlgBgH2W and rounded by adding 0.5. The title image, close
     * button, center part and print button are each sized by dividing the panel size by ratios
     * held in globalApp.
     */
    void SetItemSizeAndPos()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int mScreenWidth = dm.widthPixels; // 获取屏幕分辨率宽度
        int mScreenHeight = dm.heightPixels;

        float fRatioWindowBgW2ScreenBgW = 0.98f;

        float ratio = (float) mScreenWidth / mScreenHeight;

        if (ratio > 0.7)
            fRatioWindowBgW2ScreenBgW = 0.75f;

        RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) RelativeLayoutPart
                .getLayoutParams();
        laParams.width = (int) (mScreenWidth * fRatioWindowBgW2ScreenBgW);

        laParams.height = (int) ( laParams.width
                * globalApp.fDlgBgH2W + 0.5);

        RelativeLayoutPart.setLayoutParams(laParams);


        RelativeLayout.LayoutParams btParams_left = (RelativeLayout.LayoutParams) BgLeftImage
                .getLayoutParams();
        btParams_left.width = (int) (laParams.width / globalApp.fLeftTopImageW2DlgBgImage);
        btParams_left.height = (int) (laParams.height / globalApp.fLeftTopImageH2DlgBgImage);
        btParams_left.leftMargin = 0;
        btParams_left.topMargin = 0;

        BgLeftImage.setLayoutParams(btParams_left);


        RelativeLayout.LayoutParams btParams_close = (RelativeLayout.LayoutParams) btnClose
                .getLayoutParams();
        btParams_close.width = (int) (laParams.width / globalApp.fCloseImageW2DlgBgImage);
        btParams_close.height = (int) (laParams.height / globalApp.fCloseImageH2DlgBgImage);
        btParams_close.rightMargin = 0;
        btParams_close.topMargin = 0;

        btnClose.setLayoutParams(btParams_close);

        RelativeLayout.LayoutParams laParams_PartCenter = (RelativeLayout.LayoutParams) RelativeLayoutPartCenter
                .getLayoutParams();

        laParams_PartCenter.width = (int) (laParams.width / globalApp.fCenterPartW2DlgBgImage);
        laParams_PartCenter.bottomMargin = (int) (laParams.height/globalApp.fCenterPartbottom);

        RelativeLayoutPartCenter.setLayoutParams(laParams_PartCenter);

        RelativeLayout.LayoutParams btParams_PrintModlel = (RelativeLayout.LayoutParams) PrintModel
                .getLayoutParams();

        btParams_PrintModlel.width=(int) (laParams.width / globalApp.fBgImageW2BntsW);
        btParams_PrintModlel.height=(int) (laParams.height / globalApp.fBgImageH2BntsH);

        PrintModel.setLayoutParams(btParams_PrintModlel);

    }


    public void InitTCPSocket()
    {
        // Only one printer connection is kept; an open one is closed before it is replaced.
        if(connect!=null && connect.isConnect)
        {
            connect.disconnect();
            connect=null;
        }


        connect=new TCPSocketConnect(new TCPSocketCallback() {
            @Override
            public void tcp_connected() {

                // Resets the handshake before WriteCmdThread is built, so that thread captures
                // this connection and starts at stage 0. The query is written afterwards, so its
                // reply is read as stage 0.
                iExpectVaule=0;
                iRecvVaule=-1;
                iStatus=0;

                WriteCmdThread writeCmdThread=new WriteCmdThread();
                writeCmdThread.start();

                strReceiveData="";
                connect.write(strQueryCMD.getBytes());

            }

            @Override
            public void tcp_receive(byte[] buffer) {
                // On the first '}', the whole buffer is parsed, including any bytes after the
                // brace, and then cleared.
                strReceiveData+=new String(buffer);
                if(strReceiveData.indexOf("}")!=-1) {
                    receiveInfoJson = FastJsonTools.createJsonBean(
                            strReceiveData, ReceiveInfoJson.class);

                    strReceiveData = "";
                    if (receiveInfoJson != null) {

                        // The stage is taken from iStatus at the moment the reply arrives. Since
                        // WriteCmdThread sets iStatus to 1 before writing the start, the start's
                        // reply lands in case 1.
                        switch (iStatus) {
                            case 0:
                                iRecvVaule = 0;
                                // A zero or negative statusCode keeps the previous value.
                                if (receiveInfoJson.statusCode > 0) {
                                    RecvStatusCode = receiveInfoJson.statusCode;
                                }
                                break;
                            case 1:
                                if (receiveInfoJson.errorCode == 0) {
                                    iRecvVaule = 1;
                                } else {
                                    iRecvVaule = 3;
                                }
                                break;
                            case 2:
                                iRecvVaule = 2;
                                if (receiveInfoJson.statusCode > 0) {
                                    RecvStatusCode = receiveInfoJson.statusCode;
                                }
                                break;
                            default:
                                break;

                        }
                    }
                }

            }

            @Override
            public void tcp_disconnect() {
                // WriteCmdThread keeps its own reference, so this only stops later code from using
                // the dropped connection.
                connect=null;
            }

            @Override
            public void tcp_connecterror() {
                Message msg = new Message();
                msg.what = TYPE_Connect_Error;
                myHandler.sendMessage(msg);

                connect=null;
            }
        });


        // The printer is always contacted on port 6565.
        connect.setAddress(selectPrinterIP, 6565);
        // The connection object is a Runnable and runs its connect and read work on this new
        // thread.
        new Thread(connect).start();


    }

    /**
     * Posts the start report. onFinish decides the outcome: errorCode 0 broadcasts the close
     * intent and finishes; any other code retries while iTryUploadCount is below 3, giving at most
     * 4 posts; a null responseJson shows the no-network toast.
     */
    void UpLoadStartInfo(int lmodelType)
    {
        String urlString="";
        urlString=globalApp.getBaseUrl();
        urlString+="user/linkprinter/start/";

        RequestParams params=new RequestParams();

        params.put("userId", globalApp.getUserJson().id);
        params.put("printerName", printerBean.getName());
        params.put("modelType", lmodelType);
        params.put("modelId", personalJson.index);
        params.put("material", "PLA");

        params.put("modelRate", iSelectRate);
        params.put("color", iSelectColor);

        Log.d("hibot", "globalApp.getUserJson().id="+globalApp.getUserJson().id);
        Log.d("hibot", "printerJson.name="+printerBean.getName());
        Log.d("hibot", "modelType="+lmodelType);
        Log.d("hibot", "modelInfosJson.index="+personalJson.index);
        Log.d("hibot", "iSelectRate="+iSelectRate);
        Log.d("hibot", "iSelectColor="+iSelectColor);


        HttpUtil.post(urlString, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    // A parse failure leaves responseJson as it was before this response.
                    responseJson=FastJsonTools.createJsonBean(new String(responseBody,"UTF-8"),ResponseJson.class);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFinish() {
                if(!bExit)
                {
                    if (responseJson!=null) {
                        if(responseJson.errorCode==0)
                        {
                            // The com.melmerix.close broadcast is sent only after the server accepts
                            // the start.
                            sendBroadcast(intentForClose);
                            MyMakeModelActivity.this.finish();
                        }
                        else {
                            if(iTryUploadCount<3)
                            {
                                UpLoadStartInfo(0);
                                iTryUploadCount++;
                            }
                        }

                    }
                    else  {
                        Toast.makeText(getApplicationContext(),getString(R.string.layout_toast_no_net), Toast.LENGTH_SHORT).show();
                    }

                }
                progressDialog.dismiss();
                super.onFinish();
            }

        });

    }

    @Override
    protected void onDestroy() {
        // Set before anything else, so that upload callbacks arriving during teardown skip their
        // UI work.
        bExit=true;
        HttpUtil.stop(this.getApplicationContext(), true);

        if(ColorList!=null)
        {
            ColorList.clear();
        }

        // A connection still being opened is closed too.
        if(connect!=null)
        {
            connect.disconnect();
            connect=null;
        }

        // bgBitmap is recycled without a null check, while bgleftBitmap is checked.
        if(!bgBitmap.isRecycled())
        {
            bgBitmap.recycle();
            System.gc();
        }

        if(bgleftBitmap!=null&&!bgleftBitmap.isRecycled())
        {
            bgleftBitmap.recycle();
            System.gc();
        }

        // Releases every sound loaded into the pool.
        sp.release();
        globalApp.removeActivity(this);
        super.onDestroy();
    }



    /**
     * Only probes the gcode URL; no body is read. The probe passes when the status is 200 and the
     * declared length exceeds 10*1024 = 10240 bytes. An unknown length of -1, a 10 s connect or
     * read timeout, or any IOException counts as failure.
     */
    private class DownLoadGcodeFileThread extends Thread

    {
        String strDownLoadPath="";
        public void run()
        {
            URL url;
            boolean bOK=true;
            try {

                url = new URL(strDownLoadPath);
                Log.d("hibot",strDownLoadPath);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();

                conn.setReadTimeout(10*1000);
                conn.setConnectTimeout(10*1000);
                conn.connect();
                if (conn.getResponseCode() == 200
                        && conn.getContentLength() > 10 * 1024) {
                    bOK=true;
                }
                else
                {
                    bOK=false;
                }
                conn.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                bOK=false;
            } catch (IOException e) {
                bOK=false;
            }

            if(bOK)
            {
                // The result is posted to myHandler, since this thread cannot touch the UI.
                Message msg = new Message();
                msg.what = TYPE_DownLoadGcodeFile_OK;
                myHandler.sendMessage(msg);
            }
            else
            {
                Message msg = new Message();
                msg.what = TYPE_DownLoadGcodeFile_Fail;
                myHandler.sendMessage(msg);

            }
        }
    }

    protected void onResume() {

        // Sends the com.melmerix.sound broadcast every time the screen comes back to the front.
        sendBroadcast(intentForSound);
        super.onResume();
    };

}
