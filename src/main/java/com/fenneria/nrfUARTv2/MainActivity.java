/*
 * Runs the phone side of a Bluetooth LE link to a relay controller: it picks a device, logs in,
 * keeps the device's clock, position, delays, mode and relay state on screen, and writes new
 * settings back. Outgoing packets all go through handlerSndMsgBt, which writes them to the bound
 * UartService. Replies come back as local broadcasts to UARTStatusChangeReceiver, which parses
 * them by their first character into the g* and time fields. A one-second TimerOneSecTask repaints
 * the screens from those fields through handleTextViewUPD and, once logged in, polls the device
 * with "GT". The link counts as usable only after the device answers the "L:" login packet with
 * "ACCESS_OK", which sets mState to UART_PROFILE_CONNECTED; a ViewFlipper holds three screens
 * switched by swipe and the back key.
 */
package com.fenneria.nrfUARTv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements RadioGroup.OnCheckedChangeListener {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * the device picker's result from the Bluetooth enable prompt's result.
     */
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    public static final String TAG = "nRFUART";
    private static final int UART_PROFILE_READY = 10;
    /**
     * mState switches to CONNECTED only when the device accepts the login, and back to
     * DISCONNECTED when the GATT link drops or the login is rejected, so a live link that is not
     * yet logged in still counts as disconnected.
     */
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;
    private static final int STATE_OFF = 10;
    /**
     * Name of the private preferences file and the keys under which the login and password are
     * saved by the settings dialog and read back in onCreate.
     */
    public static final String APP_PREFERENCES = "Settings";
    public static final String APP_PREFERENCES_LOGIN = "Login";
    public static final String APP_PREFERENCES_PASS = "Password";

    private boolean ctrlButton = false;
    private boolean upd_activity = false;
    private boolean fw_present = false;
    /**
     * Incremented once per timer tick on the UI thread; onScroll copies it into tickSecondsMove to
     * record the tick of the last swipe.
     */
    private int tickSeconds = 0;
    private int tickSecondsMove = 0;
    /**
     * Signed hour offset taken from byte 1 of a received 'Z' packet; the clock line puts an
     * explicit plus sign before it when it is zero or positive.
     */
    private int timeZone = 0;
    /**
     * Minutes since midnight from the 'Z' packet; the refresh splits them into hours and minutes,
     * so 1125 shows as 18:45. timeOn fills the sun-down slot and timeOff the sun-up slot.
     */
    private int timeOn = 0;
    private int timeOff = 0;


    /**
     * Starts as DISCONNECTED, so the timer shows only phone data and sends no polling until a
     * login succeeds.
     */
    private int mState = UART_PROFILE_DISCONNECTED;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; the send handler
     * checks it before every write, so packets queued while it is null are dropped.
     */
    private UartService mService = null;
    /**
     * Set when a device is picked; the Bluetooth button only disconnects when this is non-null.
     */
    private BluetoothDevice mDevice = null;
    private BluetoothAdapter mBtAdapter = null;
	private Button btnConnectDisconnect;
    private boolean mutexControlButton = false;
    /**
     * Counts timer ticks since the last command or connect. Every button press and the connect
     * event reset it to 0, and the timer sends "GT" only when it is above 2, so after a reset
     * three ticks pass quietly (0, 1, 2 become 1, 2, 3) and polling resumes on the fourth.
     */
    private int cntSndGTime = 0;

    private Bundle extras;
    /**
     * Login and password sent in the "L:" packet on each connect; loaded from preferences in
     * onCreate and replaced by either credentials dialog.
     */
    private String LoginStr;
    private String PassStr;
    /**
     * Collects every received line prefixed with the local time of arrival.
     */
    private ArrayAdapter<String> listAdapter;


    /*SharedPreferences*/
    private SharedPreferences fSettings;

    /**
     * Device position decoded from a 'P' packet as two big-endian doubles and shown on the main
     * screen.
     */
    private double gLatitude = 0.0;
    private double gLongitude = 0.0;
    /**
     * Delays as shown to the user: the wire value minus 30. A received 45 is stored as 15, put
     * back on the seek bar as progress 45, and labelled 15.
     */
    private short gTimeDelayOn = 0;
    private short gTimeDelayOff = 0;

    /**
     * One timer thread for the whole activity; onDestroy cancels it.
     */
    Timer pTimer = new Timer();
    public TimerTask timerOneSecTask;

    private int timeController = 0;
    /**
     * Phone time of day in seconds, recomputed on every send; for 14:05:30 it is 30 + 5*60 +
     * 14*3600 = 50730.
     */
    private int timeAndroid = 0;

    /**
     * Starts at 2, which matches neither relay state 0 nor 1, so the first refresh always paints
     * the relay text and button.
     */
    private short gRelay_t = 2;    //Последнее отображённое состояние реле
    /**
     * True from the GATT connected event until disconnect or a rejected login; it decides whether
     * the Bluetooth button opens the picker or disconnects, and whether a firmware update first
     * goes through the device.
     */
    private boolean connBt = false;

    /**
     * Set by onDown and cleared by the first scroll that changes screen, so one touch moves at
     * most one screen however long the finger drags.
     */
    private boolean downScreen = false;  //Было касание экрана, листание ещё не выполнено
    /**
     * The send handler writes only while this is false.
     */
    private boolean update_mode = false;
    /**
     * Holds the binary position packet built by the Write button; the what == 1 branch of the send
     * handler writes this array.
     */
    byte[] PosBinarry;

    // Layout view
    private ViewFlipper viewFlipper;
    private ImageView imageRssi;
    private Button btnWrParam;
    private Button btnReset;
    private ImageButton btnControl;
    private ImageButton btnAuto;
    private ImageButton btnManual;
    private ImageButton btnBlock;
    private ImageButton btnBluetooth;
    private ImageView imageViewClock;
    private ImageView imageViewSunUp;
    private ImageView imageViewSunDown;

    //Main(Главный экран)
    TextView textViewTime;
    TextView textViewDate;
    TextView textViewPosD;
    TextView textViewPosM;
    TextView textViewModeD;
    TextView textViewRelayD;
    TextView textViewDateTimeSet;
    TextView textViewNameD;
    TextView textViewTimeDelayOn;
    TextView textViewTimeDelayOff;

    //Mobile(Мобильное устройство)
    TextView textViewDateM;
    TextView textViewTimeM;
    TextView textViewPosSet;
    //Parameter(Параметры)
    TextView textViewDOn;
    TextView textViewDOff;
    EditText editTextNameSet;
    TextView textViewTOn;
    TextView textViewTOff;
    TextView textViewVer;
    private TextView textViewSunUp;
    private TextView textViewSunDown;
    private TextView textViewClock;

    SeekBar seekBarSetDelayOn;
    SeekBar seekBarSetDelayOff;

    CheckBox checkBoxDateTimeSet;
    CheckBox checkBoxNameSet;
    CheckBox checkBoxDelayOnSet;
    CheckBox checkBoxDelayOffSet;
    CheckBox checkBoxPosSet;
    private TextView nameConnDev;

    MenuItem menuApp;

    /**
     * Filled from received packets and null until the matching packet arrives; the detailed
     * refresh waits for gTime, and name and version are shown only once set.
     */
    private String gName;
    private String gVer;
    private short gMode;
    private short gRelay;
    private String gDate;
    private String gTime;

    // Animation view
    private Animation animationRightIn;
    private Animation animationRightOut;
    private Animation animationLeftIn;
    private Animation animationLeftOut;
    private Handler handleTextViewUPD;

    public Handler handlerSndMsgBt;

    private GestureDetectorCompat mDetector;   //Detect touch screen
    private updater mUpdater;

        /*Life cycle of a Android application (begin)  */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.main);

            // Each credential is read only when its key exists and otherwise falls back to the
            // built-in default, so a first start works with no saved settings.
            fSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            if (fSettings.contains(APP_PREFERENCES_LOGIN)) {
                LoginStr = fSettings.getString(APP_PREFERENCES_LOGIN, "DEFAULT_CREDENTIAL");
            } else LoginStr ="DEFAULT_CREDENTIAL";

            if (fSettings.contains(APP_PREFERENCES_PASS)) {
                PassStr = fSettings.getString(APP_PREFERENCES_PASS, "DEFAULT_CREDENTIAL");
            } else PassStr ="DEFAULT_CREDENTIAL";

            // Holds the three screens at indices 0, 1 and 2; swipes and the back key move between
            // them.
            viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);



            animationRightIn = AnimationUtils.loadAnimation(this, R.anim.right_in);
            animationRightOut = AnimationUtils.loadAnimation(this, R.anim.right_out);
            animationLeftIn = AnimationUtils.loadAnimation(this, R.anim.left_in);
            animationLeftOut = AnimationUtils.loadAnimation(this, R.anim.left_out);

            // Index 1 is the screen on which the back key asks whether to exit; from 0 or 2 the
            // back key returns here first.
            viewFlipper.setDisplayedChild(1);  // the Second Child (fragment) in ViewFlipper

            mDetector = new GestureDetectorCompat(this, new MyGestureListener());

            // With no adapter the activity finishes and returns before the timer starts or the
            // service is bound; onDestroy checks mBtAdapter for this case before unbinding.
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBtAdapter == null) {
                Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Built on the message_detail layout; received lines are appended in the data branch
            // of the receiver.
            listAdapter = new ArrayAdapter<String>(this, R.layout.message_detail);

            btnWrParam = (Button) findViewById(R.id.buttonWrParam);
            btnReset = (Button) findViewById(R.id.buttonReset);
            btnControl = (ImageButton) findViewById(R.id.imageButtonControl);//(Кнопка включения/выключения)
            btnAuto = (ImageButton) findViewById(R.id.imageButtonAuto);//(Кнопка режим автоматически)
            btnManual = (ImageButton) findViewById(R.id.imageButtonManual);//(Кнопка режим ручной управления)
            btnBlock = (ImageButton) findViewById(R.id.imageButtonBlock);//(Кнопка режим блокировки)
            btnBluetooth = (ImageButton) findViewById(R.id.imageButtonBluetooth);
            textViewDate = (TextView) findViewById(R.id.textViewDd);
            textViewTime = (TextView) findViewById(R.id.textViewTd);
            textViewPosD = (TextView) findViewById(R.id.textViewPd);
            textViewPosM = (TextView) findViewById(R.id.textViewPm);
            textViewDateTimeSet = (TextView) findViewById(R.id.textViewDateTimeSet);
            textViewNameD = (TextView) findViewById(R.id.textViewNameD);
            textViewTimeDelayOn = (TextView) findViewById(R.id.textViewTimeDelayOn);
            textViewTimeDelayOff = (TextView) findViewById(R.id.textViewTimeDelayOff);
            textViewModeD = (TextView) findViewById(R.id.textViewModeD);
            textViewRelayD = (TextView) findViewById(R.id.textViewRelayD);
            textViewDateM = (TextView) findViewById(R.id.textViewDm);
            textViewTimeM = (TextView) findViewById(R.id.textViewTm);
            textViewPosSet = (TextView) findViewById(R.id.textViewPosSet);
            textViewDOn = (TextView) findViewById(R.id.textViewDelaySetOn);
            textViewDOff = (TextView) findViewById(R.id.textViewDelaySetOff);
            textViewTOn = (TextView) findViewById(R.id.textViewTOn);
            textViewTOff = (TextView) findViewById(R.id.textViewTOff);
            textViewVer =(TextView) findViewById(R.id.textViewVer) ;
            textViewSunUp =(TextView) findViewById(R.id.textViewSunUp);
            textViewSunDown =(TextView) findViewById(R.id.textViewSunDown);
            textViewClock = (TextView) findViewById(R.id.textViewClock);
            imageViewClock = (ImageView) findViewById(R.id.imageViewClock);
            imageViewSunUp = (ImageView) findViewById(R.id.imageViewSunUp) ;
            imageViewSunDown = (ImageView) findViewById(R.id.imageViewSunDown);
            seekBarSetDelayOn = (SeekBar) findViewById(R.id.seekBar2) ;
            seekBarSetDelayOff = (SeekBar) findViewById(R.id.seekBar3) ;
            imageRssi=(ImageView)findViewById(R.id.imageView_rssi);
            nameConnDev= (TextView) findViewById(R.id.textViewNameConnDev);

            // The seek bars stay disabled until their checkboxes are ticked, so the values the
            // refresh writes into them cannot be dragged before the user opts in.
            seekBarSetDelayOn.setEnabled(false);
            seekBarSetDelayOff.setEnabled(false);

            editTextNameSet = (EditText) findViewById(R.id.editTextName);
            menuApp = (MenuItem) findViewById(R.id.advance);

            checkBoxNameSet = (CheckBox) findViewById(R.id.checkBoxName);
            checkBoxDateTimeSet = (CheckBox) findViewById(R.id.checkBoxDateTime);
            checkBoxPosSet = (CheckBox) findViewById(R.id.checkBoxPos);
            checkBoxDelayOnSet = (CheckBox) findViewById(R.id.checkBoxDelayOn);
            checkBoxDelayOffSet = (CheckBox) findViewById(R.id.checkBoxDelayOff);

            // The on/off button stays disabled until the device reports manual mode. The timer
            // task created next is scheduled to run first after 100 ms and then every 1000 ms on
            // the timer's own thread.
            btnControl.setEnabled(false);
            /***********************Новый таймер************************/
            timerOneSecTask = new TimerOneSecTask();
            /***********************Запуск таймера************************/
            pTimer.schedule(timerOneSecTask, 100, 1000);


            /***********************Обработчик отправки сообщений************************/
            handlerSndMsgBt = new Handler() {
                // Sends one packet per message: what 0 carries a String written as UTF-8 bytes,
                // what 1 sends the binary position array. Delayed messages are checked against the
                // service and update_mode when they are delivered, not when they are queued.
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Packets are dropped without a trace when the service is not bound or
                    // update_mode is true; the RSSI icon is also only refreshed through this path.
                    if (mService != null) //Если связь с сервисом установлена
                    if (update_mode == false){
                        // Seconds, minutes and hours are formatted separately with the default
                        // locale and parsed back to ints to build timeAndroid.
                        DateFormat secondFormat = new SimpleDateFormat("s" , Locale.getDefault());
                        Date date = new Date();
                        int seconds = Integer.parseInt(secondFormat.format(date));
                        DateFormat minuteFormat = new SimpleDateFormat("m" , Locale.getDefault());
                        int minutes = Integer.parseInt(minuteFormat.format(date));
                        DateFormat hourFormat = new SimpleDateFormat("k" , Locale.getDefault());
                        int hours = Integer.parseInt(hourFormat.format(date));
                        timeAndroid = seconds + (minutes * 60) + (hours * 3600);

                        Log.i(TAG,"time dev ="+timeController+ "time android="+timeAndroid);

                        /******************rssi analis******************************/
                        if(mService.rssiDevice != 0) {
                            // An RSSI of 0 is treated as not yet measured and leaves the icon as
                            // it is. The bands map to six icons, so -75 dBm falls in -82 to -72
                            // and shows rssi_3, and anything at -50 or above shows rssi_5.
                            if(mService.rssiDevice >= -50){imageRssi.setImageResource(R.drawable.rssi_5);}
                            else if (mService.rssiDevice < -50 && mService.rssiDevice >= -72) {imageRssi.setImageResource(R.drawable.rssi_4);}
                            else if (mService.rssiDevice < -72 && mService.rssiDevice >= -82) {imageRssi.setImageResource(R.drawable.rssi_3);}
                            else if (mService.rssiDevice < -82 && mService.rssiDevice >= -86) {imageRssi.setImageResource(R.drawable.rssi_2);}
                            else if (mService.rssiDevice < -86 && mService.rssiDevice >= -90) {imageRssi.setImageResource(R.drawable.rssi_1);}
                            else if (mService.rssiDevice < -90) { imageRssi.setImageResource(R.drawable.rssi_0);}
                            nameConnDev.setText(gName);
                        }
                        /***********************************************************/

                        switch (msg.what) {
                        /***********************************************************/
                            case 0:

                                // Stays null if the encoding fails; the success check below reads
                                // its first byte.
                                byte[] value01 = null;
                                   try {
                                    value01 = msg.obj.toString().getBytes("UTF-8");
                                    // After writing, the first letter tells which setting was sent
                                    // and clears that checkbox and its input. 'T' clears nothing,
                                    // so the date checkbox stays ticked until the following 'Z'
                                    // packet, and 'D' clears both delay boxes.
                                    mService.writeRXCharacteristic(value01); //Передача данных
                                       /* Сброс checkBox*/  //(Ограничение для пользователя)
                                    if (value01[0] == 'N') {
                                        checkBoxNameSet.setChecked(false);
                                        editTextNameSet.setEnabled(false);
                                    } else if (value01[0] == 'Z') {
                                        checkBoxDateTimeSet.setChecked(false);
                                        textViewDateTimeSet.setEnabled(false);
                                    } else if (value01[0] == 'P') {
                                        checkBoxPosSet.setChecked(false);
                                        textViewPosSet.setEnabled(false);
                                    } else if (value01[0] == 'D') {
                                        checkBoxDelayOnSet.setChecked(false);
                                        checkBoxDelayOffSet.setChecked(false);
                                        seekBarSetDelayOn.setEnabled(false);
                                        seekBarSetDelayOff.setEnabled(false);
                                    }
                                    else if (value01[0] == 'B') {
                                       /* Вызываем FWUpdateActivity)*/
                                        Intent intent = new Intent(MainActivity.this, FWUpdateActivity.class);
                                        // A 'B' packet is the boot-update command: the timer
                                        // stops, the link is closed if connected, and the firmware
                                        // update activity replaces this one, so nothing after it
                                        // in the queue is sent.
                                        timerOneSecTask.cancel();
                                        if (connBt) {
                                            mService.disconnect();
                                            mService.close();
                                        }
                                        startActivity(intent);
                                        finish();
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } //Конвертация.
                                //Если все выбранные параметры записаны, сообщаем об успехе
                                if (value01[0] != 'G' &&
                                        value01[0] != 'M' &&
                                        value01[0] != 'C' &&
                                        value01[0] != 'L' &&
                                        value01[0] != 'A' &&
                                        value01[0] != 'R' &&
                                        !checkBoxNameSet.isChecked() &&
                                        !checkBoxDateTimeSet.isChecked() &&
                                        !checkBoxPosSet.isChecked() &&
                                        !checkBoxDelayOnSet.isChecked() &&
                                        !checkBoxDelayOffSet.isChecked()) {
                                    // Reached only for setting packets (not G, M, C, L, A or R)
                                    // once no checkbox is left ticked, so a batch reports success
                                    // once, on its last packet. With name and position ticked, 'N'
                                    // clears the name but position is still ticked; only the later
                                    // 'P' disables Write and shows the message.
                                    btnWrParam.setEnabled(false);
                                    showMessage("Успешно");
                                }
                                break;
                        /***********************************************************/
                            case 1:
                                // Reads the shared PosBinarry field rather than msg.obj; both
                                // point to the same array built by the Write button.
                                byte[] value02 = PosBinarry;
                                mService.writeRXCharacteristic(value02); //Передача данных
                                if (value02[0] == 'P') {
                                    checkBoxPosSet.setChecked(false);
                                    textViewPosSet.setEnabled(false);
                                }
                                //Если все выбранные параметры записаны, сообщаем об успехе
                                if (value02[0] != 'G' &&
                                        value02[0] != 'M' &&
                                        value02[0] != 'C' &&
                                        value02[0] != 'L' &&
                                        value02[0] != 'A' &&
                                        value02[0] != 'R' &&
                                        !checkBoxNameSet.isChecked() &&
                                        !checkBoxDateTimeSet.isChecked() &&
                                        !checkBoxPosSet.isChecked() &&
                                        !checkBoxDelayOnSet.isChecked() &&
                                        !checkBoxDelayOffSet.isChecked()) {
                                    btnWrParam.setEnabled(false);
                                    showMessage("Успешно");
                                }
                                break;
                        /***********************************************************/
                        }
                        // Login ("L:") and credential change ("A:") packets are logged as their
                        // two-letter prefix followed by asterisks, so credentials stay out of the
                        // log.
                        String logText = msg.obj.toString();
                        if (logText.startsWith("L:") || logText.startsWith("A:")) {
                            logText = logText.substring(0, 2) + "***"; //Логин и пароль в лог не пишем
                        }
                        Log.d(TAG, SystemClock.uptimeMillis() + " Message:<" + logText + ">Send");
                    }
                }
            };
            /***********************Обработчик отображения данных************************/
            handleTextViewUPD = new Handler() {
                // Repaints all three screens once per timer tick. Only phone date, time and GPS
                // are drawn until the login is accepted and the device has sent its time.
                @Override
                public void handleMessage(Message m) {

                    Date date = new Date();
                    SimpleDateFormat sfd = new SimpleDateFormat("dd.MM.yyyy" , Locale.getDefault());
                    String date1 = sfd.format(date);
                    sfd = new SimpleDateFormat("HH:mm:ss Z" , Locale.getDefault());
                    String dateTime = sfd.format(date);
                    // gTime is set only by a 'T' packet, so right after login the device fields
                    // stay blank until the first "GT" reply.
                    if (mState == UART_PROFILE_CONNECTED) {  /*Если связь с прибором установлена*/
                        if (gTime != null) {//если получено время от приставки
                            imageViewClock.setImageResource(R.drawable.clock);
                            imageViewSunUp.setImageResource(R.drawable.sun_up);
                            imageViewSunDown.setImageResource(R.drawable.sun_down);

                            // Phone coordinates come from the static fields that
                            // MyLocationListener updates, formatted with six decimals and at least
                            // two integer digits.
                            String strLatitude = new DecimalFormat("#00.000000").format(MyLocationListener.imLatitude);//Широта телефона во вкладку (Мобильное устройство)
                            String strLongtitude = new DecimalFormat("#00.000000").format(MyLocationListener.imLongitude);//Долгота телефона во вкладку (Мобильное устройство)
                            textViewPosM.setText("Позиция: " + strLatitude + "   " + strLongtitude);

                            strLatitude = new DecimalFormat("#00.000000").format(gLatitude);//Широта прибора во вкладку (Главная)
                            strLongtitude = new DecimalFormat("#00.000000").format(gLongitude);//Долгота прибора во вкладку (Главная)
                            textViewPosD.setText("Позиция: " + strLatitude + "   " + strLongtitude);
                            if (gDate != null)textViewDate.setText("Дата: " + gDate);
                            if (gTime != null) {
                                // A negative zone already carries its minus sign from the int, so
                                // only non-negative zones get a plus sign added.
                                if (timeZone >= 0)textViewTime.setText("Время: " + gTime + " +" + timeZone);
                                else textViewTime.setText("Время: " + gTime + " " + timeZone);
                            }
                            DecimalFormat decim = new DecimalFormat("#00");

                            // Integer division splits minutes since midnight into hours and
                            // leftover minutes, each padded to two digits: 605 becomes 10 and 5,
                            // shown as 10:05.
                            strLatitude = decim.format(timeOn / 60);
                            strLongtitude = decim.format(timeOn - (timeOn / 60) * 60);
                            textViewTOn.setText("Время включения: " + strLatitude + ":" + strLongtitude);
                            textViewSunDown.setText(strLatitude + ":" + strLongtitude);
                            strLatitude = decim.format(timeOff / 60);
                            strLongtitude = decim.format(timeOff - (timeOff / 60) * 60);
                            textViewTOff.setText("Время выключения: " + strLatitude + ":" + strLongtitude);
                            textViewSunUp.setText(strLatitude + ":" + strLongtitude);

                            textViewDateM.setText("Дата: " + date1);
                            textViewTimeM.setText("Время: " + dateTime);
                            textViewClock.setText(gTime);
                            if (gName!= null)textViewNameD.setText("Имя устройства: " + gName);
                            if (gVer!= null)textViewVer.setText("Версия: " + gVer);

                            // The name field is overwritten with the device name every second
                            // unless its checkbox is ticked, so a typed name survives only while
                            // the box is ticked.
                            if (checkBoxNameSet.isChecked() == false) {
                                editTextNameSet.setText(gName);
                        }

                            textViewTimeDelayOn.setText("Задержка включения: " + String.valueOf(gTimeDelayOn) + "минут");
                            textViewTimeDelayOff.setText("Задержка выключения: " + String.valueOf(gTimeDelayOff) + "минут");
                            if (checkBoxDelayOnSet.isChecked() == false) {
                                // Adds back the 30 offset removed on receipt. setProgress also
                                // fires the listener, which writes progress minus 30, the same
                                // number set here.
                                seekBarSetDelayOn.setProgress(gTimeDelayOn + 30);
                                textViewDOn.setText(String.valueOf(gTimeDelayOn));
                            }
                            if (checkBoxDelayOffSet.isChecked() == false) {
                                seekBarSetDelayOff.setProgress(gTimeDelayOff + 30);
                                textViewDOff.setText(String.valueOf(gTimeDelayOff));
                            }
                            // Mode 0 is coordinates, 1 is phone control (the only mode that
                            // enables the on/off button), 2 is blocked; any other value leaves the
                            // last mode display as it is.
                            if (gMode == 0) {
                                textViewModeD.setText("Режим работы: По координатам");
                                mutexControlButton = true;
                                btnAuto.setImageResource(R.drawable.btn_auto_green);
                                btnManual.setImageResource(R.drawable.btn_manual_grey);
                                btnBlock.setImageResource(R.drawable.btn_block_grey);
                                btnControl.setEnabled(false);
                                mutexControlButton = false;

                            } else if (gMode == 1) {
                                textViewModeD.setText("Режим работы: Управление с мобильного устройства");
                                mutexControlButton = true;
                                btnAuto.setImageResource(R.drawable.btn_auto_grey);
                                btnManual.setImageResource(R.drawable.btn_manual_green);
                                btnBlock.setImageResource(R.drawable.btn_block_grey);
                                btnControl.setEnabled(true);
                                mutexControlButton = false;

                            } else if (gMode == 2) {
                                textViewModeD.setText("Режим работы: Блокировка");
                                mutexControlButton = true;
                                btnAuto.setImageResource(R.drawable.btn_auto_grey);
                                btnManual.setImageResource(R.drawable.btn_manual_grey);
                                btnBlock.setImageResource(R.drawable.btn_block_green);
                                btnControl.setEnabled(false);
                                mutexControlButton = false;
                            }
                            //Переключение состояние кнопки включение/выключение и вывод информации о состоянии реле
                            if (gRelay != gRelay_t || gMode != 1) {
                                gRelay_t = gRelay;
                                if (gRelay == 1) {
                                    textViewRelayD.setText("Реле: Включено");
                                    btnControl.setImageResource(R.drawable.bp_on);
                                } else {
                                    textViewRelayD.setText("Реле: Выключено");
                                    btnControl.setImageResource(R.drawable.bp_off);
                                }
                            }
                            // The settings screen always shows the current phone date, time and
                            // coordinates, which are exactly what the Write button will send.
                            textViewDateTimeSet.setText(date1 + "/" + dateTime);
                            String strSetLatitude = new DecimalFormat("#00.000000").format(MyLocationListener.imLatitude);
                            String strSetLongtitude = new DecimalFormat("#00.000000").format(MyLocationListener.imLongitude);
                            textViewPosSet.setText(strSetLatitude + "   " + strSetLongtitude);
                        }
                    } else { /*Если связи с прибором нет*/
                        // Without a logged-in device only phone data is refreshed; device fields
                        // keep the placeholders set on disconnect.
                        textViewDateM.setText("Дата: " + date1);
                        textViewTimeM.setText("Время: " + dateTime);
                        String strLatitude = new DecimalFormat("#00.000000").format(MyLocationListener.imLatitude);
                        String strLongtitude = new DecimalFormat("#00.000000").format(MyLocationListener.imLongitude);
                        textViewPosM.setText("Позиция: " + strLatitude + "   " + strLongtitude);
                        textViewDateTimeSet.setText(date1 + "/" + dateTime);

                    }
                }
            };

            // The service binds asynchronously, so mService is still null right after this call.
            service_init();  //Поднятие службы
            MyLocationListener.SetUpLocationListener(this); //Создание слушателя gps

            // Only warns when GPS is off; the position checkbox is enabled later by the timer only
            // once both coordinates are non-zero.
            if(!MyLocationListener.gpsIsEnabled(this)){
                showMessage("GPS Выключен!");
            }

            // The label shows progress minus 30, the same offset the refresh adds when it puts a
            // received delay back on the bar.
            seekBarSetDelayOn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                //Defining a value for progress
                int progress = 0;

                // move progress monitor
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    this.progress = progress;
                    textViewDOn.setText(String.valueOf(progress-30));
                }

                public void onStartTrackingTouch(SeekBar s) {
                }
                public void onStopTrackingTouch(SeekBar s){
                }
            });
        seekBarSetDelayOff.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            //Defining a  value for progress
            int progress = 0;
            // move Progress monitor
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            this.progress = progress;
            textViewDOff.setText(String.valueOf(progress-30));
        }

            public void onStartTrackingTouch(SeekBar s) {
            }
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
            // Sent at once; it starts with 'R', so the send handler never reports success for it.
            btnReset.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cntSndGTime=0;
                    Message m = new Message();
                    m.what = 0;
                    m.obj = "RESET";
                    handlerSndMsgBt.sendMessage(m);

                }
            });
            // Queues one packet per ticked setting, each 500 ms later than the previous one so the
            // device gets them one at a time. With everything ticked: name at 1000 ms, time at
            // 1500, zone at 2000, position at 2500, delays at 3000.
            btnWrParam.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int delay = 500;
                    cntSndGTime=0;
                    if (checkBoxNameSet.isChecked()) {
                        String value02 = "N:" + editTextNameSet.getText().toString();
                        delay = delay + 500;
                        Message m = new Message();
                        m.what = 0;
                        m.obj = value02;
                        handlerSndMsgBt.sendMessageDelayed(m, delay);
                    }
                    // Sends two packets from one Date: the local time and date, then the zone
                    // offset.
                    if (checkBoxDateTimeSet.isChecked()) {
                        Date date = new Date();
                        SimpleDateFormat sfd = new SimpleDateFormat("dd.MM.yyyy" , Locale.getDefault());
                        String date1 = sfd.format(date);
                        sfd = new SimpleDateFormat("HH:mm:ss" , Locale.getDefault());
                        String dateTime = sfd.format(date);
                        // Layout is 'T', eight characters of time, '&', ten characters of date, 20
                        // characters in all, the same positions the receiver reads from a 'T'
                        // reply.
                        String valueTime = "T" + dateTime + "&" + date1;
                        sfd = new SimpleDateFormat("Z" , Locale.getDefault());
                        String dateTimeZone = sfd.format(date);
                        String valueZone = "Z:" + dateTimeZone;

                        Message m = new Message();
                        delay = delay + 500;
                        m.what = 0;
                        m.obj = valueTime;
                        handlerSndMsgBt.sendMessageDelayed(m, delay);

                        m = new Message();
                        delay = delay + 500;
                        m.what = 0;
                        m.obj = valueZone;
                        handlerSndMsgBt.sendMessageDelayed(m, delay);
                    }

                    // Byte 19 of the 20-byte array is never written and stays zero.
                    if (checkBoxPosSet.isChecked()) {
                        // Пакет "P:" + широта (8 байт) + '&' + долгота (8 байт)
                        byte[] value03 = new byte[20];

                        byte[] mas_byte = null;

                        delay = delay + 500;

                        value03[0] = 'P';
                        value03[1] = ':';

                        // ByteBuffer writes big-endian by default, so latitude goes into bytes 2
                        // to 9 and longitude into bytes 11 to 18, matching how 'P' replies are
                        // decoded.
                        mas_byte = ByteBuffer.allocate(8).putDouble(MyLocationListener.imLatitude).array();
                        for (int i = 0; i < 8; i++) value03[i + 2] = mas_byte[i];

                        mas_byte = ByteBuffer.allocate(8).putDouble(MyLocationListener.imLongitude).array();
                        for (int i = 0; i < 8; i++) value03[i + 11] = mas_byte[i];

                        value03[10] = '&';

                        PosBinarry = value03;
                        Message m = new Message();
                        m.what = 1;
                        m.obj = value03;
                        handlerSndMsgBt.sendMessageDelayed(m, delay);
                    }
                    // Both delays are sent together even if only one box is ticked, as raw seek
                    // bar progress with the 30 offset still included.
                    if (checkBoxDelayOnSet.isChecked() || checkBoxDelayOffSet.isChecked()) {
                        String value04 = "D:" + seekBarSetDelayOn.getProgress() + "&" + seekBarSetDelayOff.getProgress();
                        if (delay != 0) {
                            delay = delay + 500;
                        }
                        Message m = new Message();
                        m.what = 0;
                        m.obj = value04;
                        handlerSndMsgBt.sendMessageDelayed(m, delay);
                    }
                }
            });

            // Ticking a box enables its input and the Write button; unticking only locks the
            // input, and Write stays enabled until a batch succeeds or the link drops.
            checkBoxNameSet.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) {
                    if (checkBoxNameSet.isChecked()) {
                        editTextNameSet.setEnabled(true);  //Даем пользователю ввести новое имя
                        btnWrParam.setEnabled(true);       //Активируем кнопку "Записать"
                    } else {
                        editTextNameSet.setEnabled(false); //Если пользователь отменил выбор, то запрещаем ему ввод нового имени
                    }
                }
            });

            checkBoxDateTimeSet.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (checkBoxDateTimeSet.isChecked()) {
                        textViewDateTimeSet.setEnabled(true);  //Выбрана запись даты и времени
                        btnWrParam.setEnabled(true);       //Активируем кнопку "Записать"
                    } else {
                        textViewDateTimeSet.setEnabled(false);
                    }
                }
            });

            checkBoxPosSet.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (checkBoxPosSet.isChecked()) {
                        textViewPosSet.setEnabled(true);  //Выбрана запись координат
                        btnWrParam.setEnabled(true);       //Активируем кнопку "Записать"
                    } else {
                        textViewPosSet.setEnabled(false);
                    }
                }
            });

            checkBoxDelayOnSet.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (checkBoxDelayOnSet.isChecked()) {
                        seekBarSetDelayOn.setEnabled(true);  //Даем пользователю задать задержку включения
                        btnWrParam.setEnabled(true);       //Активируем кнопку "Записать"
                    } else {
                        seekBarSetDelayOn.setEnabled(false);
                    }
                }
            });
            checkBoxDelayOffSet.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (checkBoxDelayOffSet.isChecked()) {
                        seekBarSetDelayOff.setEnabled(true);  //Даем пользователю задать задержку выключения
                        btnWrParam.setEnabled(true);       //Активируем кнопку "Записать"
                    } else {
                        seekBarSetDelayOff.setEnabled(false);
                    }
                }
            });

            // Shows the pressed image and stores the current relay state in gRelay_t so the
            // refresh leaves that image until the relay changes. It sends the opposite state
            // ("C:1" when off) and asks for fresh status with "GT" 300 ms later.
            btnControl.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cntSndGTime=0;
                    btnControl.setImageResource(R.drawable.bp_press);
                    Message m;
                    gRelay_t = gRelay;
                    String value011 ;
                    if (gRelay == 0) {
                        ctrlButton = false;

                        value011 = "C:1";
                    } else {
                        ctrlButton = true;
                        value011 = "C:0";
                    }

                    m = new Message();
                    m.what = 0;
                    m.obj = value011;
                    handlerSndMsgBt.sendMessage(m);

                    m = new Message();
                    m.what = 0;
                    value011 = "GT";
                    m.obj = value011;
                    handlerSndMsgBt.sendMessageDelayed(m,300);
                }
            });
            // Each mode button sends its "M:" value at once and "GT" 200 ms later to read back the
            // mode; the reply's mode byte then turns the chosen button green.
            btnAuto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cntSndGTime=0;
                    Message m = new Message();
                    m.what = 0;
                    String value011 = "M:0";
                    m.obj = value011;
                    handlerSndMsgBt.sendMessage(m);

                    m = new Message();
                    m.what = 0;
                    value011 = "GT";
                    m.obj = value011;
                    handlerSndMsgBt.sendMessageDelayed(m, 200);
                }
            });
            btnManual.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cntSndGTime=0;
                    Message m = new Message();
                    m.what = 0;
                    String value011 = "M:1";
                    m.obj = value011;
                    handlerSndMsgBt.sendMessage(m);

                    m = new Message();
                    m.what = 0;
                    value011 = "GT";
                    m.obj = value011;
                    handlerSndMsgBt.sendMessageDelayed(m, 200);
                }
            });
            btnBlock.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cntSndGTime=0;
                    Message m = new Message();
                    m.what = 0;
                    String value011 = "M:2";
                    m.obj = value011;
                    handlerSndMsgBt.sendMessage(m);

                    m = new Message();
                    m.what = 0;
                    value011 = "GT";
                    m.obj = value011;
                    handlerSndMsgBt.sendMessageDelayed(m, 200);
                }
            });
            // With Bluetooth off it requests enabling; otherwise it opens the device picker when
            // not connected, or disconnects the current device.
            btnBluetooth.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mBtAdapter.isEnabled() == false) {
                        Log.i(TAG, "onClick - BT not enabled yet");
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

                    } else {
                        if (connBt == false) { // если  устройство не подключено
                            Intent newIntent = new Intent(MainActivity.this, DeviceListActivity.class); //Поднятие дочерней активити
                            startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);    //Вызов дочерней активити
                        } else {
                            if (mDevice != null) {
                                mService.disconnect();
                            }

                        }
                    }

                }
            });
        }

    /**
     * These lifecycle overrides only log and call the superclass; the link stays up while the
     * activity is paused or stopped.
     */
    protected void onStop() {
            Log.d(TAG, "onStop");
            super.onStop();
        }
        protected void onPause() {
            Log.d(TAG, "onPause");
            super.onPause();
        }
        protected void onRestart() {
            super.onRestart();
            Log.d(TAG, "onRestart");
        }
        /*Life cycle of a Android application (end)  */

    public void onStart() {
            super.onStart();
        }
    /**
     * Cancels the timer, unregisters the receiver (logging and ignoring any exception), then
     * unbinds and stops the service.
     */
    public void onDestroy() {
            super.onDestroy();
            Log.d(TAG, "onDestroy()");
            pTimer.cancel();

            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
            } catch (Exception ignore) {
                Log.e(TAG, ignore.toString());
            }
            if (mBtAdapter == null) return; // Без Bluetooth служба не привязывалась
            unbindService(mServiceConnection);
            if (mService != null) mService.stopSelf(); // Служба могла ещё не подключиться
            mService= null;
       }
       /**
        * Asks to enable Bluetooth on every resume while it is off; declining finishes the activity
        * through onActivityResult.
        */
       public void onResume() {
            super.onResume();
            Log.d(TAG, "onResume");
            if (!mBtAdapter.isEnabled()) {
                Log.i(TAG, "onResume - BT not enabled yet");
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }

        }
     public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
        }
    /**
     * Restarts the location listener when the first requested permission is granted; other results
     * are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                MyLocationListener.SetUpLocationListener(this); //Разрешение получено - запуск слушателя gps
        }
    /**
     * A picked device arrives as an address string under EXTRA_DEVICE; the connect call needs the
     * service to be bound by then.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case REQUEST_SELECT_DEVICE:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);


                        // Kept only so the Bluetooth button knows there is a device to disconnect;
                        // the connection itself uses the address.
                        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);

                        Log.d(TAG, "... onActivityResultdevice.address==" + mDevice + "mserviceValue" + mService);
                        mService.connect(deviceAddress);  //Подключение по адресу

                    }
                    break;
                // Declining to enable Bluetooth closes the activity, since nothing here works
                // without it.
                case REQUEST_ENABLE_BT:
                    if (resultCode == Activity.RESULT_OK) {
                        Toast.makeText(this, "Bluetooth включен ", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.d(TAG, "BT not enabled");
                        Toast.makeText(this, "Проблема с включением bluetooth ", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;
                default:
                    Log.e(TAG, "wrong request code");
                    break;
            }
        }
    /*********************************************************************************************************************/
    /***********************Создание  объекта mServiceConnection для взаимодействия с BLE-server************************/
        private ServiceConnection mServiceConnection = new ServiceConnection() {
            // Takes the service from its LocalBinder; if it fails to initialize Bluetooth the
            // activity finishes.
            public void onServiceConnected(ComponentName className, IBinder rawBinder) { //Обработчик успешного  подключения к сервису
                mService = ((UartService.LocalBinder) rawBinder).getService();
                Log.d(TAG, "onServiceConnected mService= " + mService);
                if (!mService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                    finish();
                }

            }

            // Clearing the field makes the send handler drop all further packets until a new
            // binding.
            public void onServiceDisconnected(ComponentName classname) {
                mService = null;
            }
        };
        /***********************Обработчик сообщений************************/
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

            }
        };
        /***********************Менеджер broadcast-сообщений от сервиса************************/
        private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
            // Each action is tested in its own if, and UI changes are posted with runOnUiThread.
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                //*********************//
                if (action.equals(UartService.ACTION_GATT_CONNECTED)) {  //Если устройство подключено
                    // The login packet goes out 1.5 s after the GATT connect. mState stays
                    // DISCONNECTED until "ACCESS_OK" arrives, so the timer does not poll with "GT"
                    // before login.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            connBt=true;
                            cntSndGTime = 0;
                            String value02 = "L:" + LoginStr + "&" + PassStr;    //Логин и пароль
                            Message m = new Message();
                            m.what = 0;
                            m.obj = value02;
                            handlerSndMsgBt.sendMessageDelayed(m, 1500);
                            }
                      });
                }

                //*********************//
                if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {  //Если устройство отключено
                    // Puts every control back in its offline state, greys the icons, marks the
                    // profile disconnected and closes the GATT client, so the next connect starts
                    // from scratch.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d(TAG, "UART_DISCONNECT_MSG");
                            connBt=false;
                            upd_activity = false;
                            btnBluetooth.setImageResource(R.drawable.bluetooth_icon_dark);
                            btnWrParam.setEnabled(false);
                            btnControl.setEnabled(false);
                            seekBarSetDelayOn.setEnabled(false);
                            seekBarSetDelayOff.setEnabled(false);
                            checkBoxDateTimeSet.setEnabled(false);
                            checkBoxNameSet.setEnabled(false);
                            checkBoxDelayOnSet.setEnabled(false);
                            checkBoxDelayOffSet.setEnabled(false);
                            checkBoxPosSet.setEnabled(false);
                            btnReset.setEnabled(false);
                            nameConnDev.setText(" ");
                            textViewClock.setText("--:--:--");
                            textViewSunDown.setText("--:--");
                            textViewSunUp.setText("--:--");
                            imageViewClock.setImageResource(R.drawable.clock_grey);
                            imageViewSunUp.setImageResource(R.drawable.sun_up_grey);
                            imageViewSunDown.setImageResource(R.drawable.sun_down_grey);
                            btnAuto.setImageResource(R.drawable.btn_auto_grey);
                            btnManual.setImageResource(R.drawable.btn_manual_grey);
                            btnBlock.setImageResource(R.drawable.btn_block_grey);
                            btnControl.setImageResource(R.drawable.bp_off);
                            imageRssi.setImageResource(R.drawable.rssi_0);
                            mState = UART_PROFILE_DISCONNECTED;
                            showMessage("Отключено");
                            mService.close();

                        }
                    });
                }
                    //*********************//
                if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {  //Если обнаружены сервисы
                    // Notifications must be on before the device's replies arrive as data
                    // broadcasts.
                    mService.enableTXNotification();
                }
                //*********************//
                if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {  //Если получили данные
                    // The raw bytes are captured before posting so the UI-thread parser reads both
                    // text and binary fields from the same packet.
                    final byte[] txValue = intent.getByteArrayExtra(UartService.EXTRA_DATA);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // Binary packets are also decoded as text, but only the first
                                // character is used from them; their fields are read from txValue.
                                String text = new String(txValue, "UTF-8");
                                String currentDateTimeString = DateFormat.getTimeInstance().format(new Date());
                                listAdapter.add("[" + currentDateTimeString + "] RX: " + text);

                                if (text.charAt(0) == 'T') { //Получаем время и дату
                                    // Characters 1 to 8 are the time and 10 to 19 the date, the
                                    // layout the Write button uses for its 'T' packet.
                                    gTime=text.substring(1, 9);
                                    gDate=text.substring(10, 20);
                                }else if(text.charAt(0) == 'P'){ //Получаем координаты
                                    // wrap with an offset sets the read position, so getDouble
                                    // reads bytes 2 to 9 and 11 to 18 big-endian, mirroring the
                                    // packet the Write button builds.
                                    gLatitude= ByteBuffer.wrap(txValue, 2, 8).getDouble();
                                    gLongitude= ByteBuffer.wrap(txValue, 11, 8).getDouble();

                                }
                                else if(text.charAt(0) == 'N'){ //Выбираем имя
                                    gName=text.substring(2);

                                }
                                else if(text.charAt(0)== 'D'){  //Получаем режим, состояние реле и задержку включения/выключения
                                    // Each delay is a big-endian short; bytes 0x00 0x2D give 45,
                                    // stored as 15 minutes after the 30 offset is removed.
                                    gTimeDelayOn = ByteBuffer.wrap(txValue, 2, 2).getShort();     // Задержка на включение
                                    gTimeDelayOff = ByteBuffer.wrap(txValue, 5, 2).getShort();   // Задержка на выключение
                                    gTimeDelayOn = (short) (gTimeDelayOn - 30);
                                    gTimeDelayOff = (short) (gTimeDelayOff - 30);

                                    // Single bytes at fixed offsets 8 and 10 give mode and relay;
                                    // they feed the mode buttons and relay display on the next
                                    // refresh.
                                    gMode  = txValue[8];
                                    gRelay = txValue[10];
                                }
                                else if(text.charAt(0)== 'Z'){  //Получаем зону времени и время захода и восхода солнца
                                    // The zone byte is signed, and the two shorts are minutes
                                    // since midnight: bytes 0x04 0x65 give 1125, shown as 18:45.
                                    timeZone = txValue[1];
                                    timeOn  = ByteBuffer.wrap(txValue, 2, 2).getShort();  //Время захода солнца
                                    timeOff = ByteBuffer.wrap(txValue, 4, 2).getShort(); //Время восхода
                                }
                                else if(text.charAt(0)=='A'){  //Получаем реакцию на логин/пароль
                                    // Only the exact reply "ACCESS_OK" unlocks the settings
                                    // checkboxes and the connected state; the position checkbox is
                                    // left to the timer, which also checks for a GPS fix.
                                    if(text.equals("ACCESS_OK")) {
                                        showMessage("Подключено");
                                        connBt = true;
                                        btnBluetooth.setImageResource(R.drawable.bluetooth_icon);
                                        checkBoxDateTimeSet.setEnabled(true);
                                        checkBoxNameSet.setEnabled(true);
                                        checkBoxDelayOnSet.setEnabled(true);
                                        checkBoxDelayOffSet.setEnabled(true);
                                        btnReset.setEnabled(true);
                                        mState = UART_PROFILE_CONNECTED;
                                    }else {
                                        showMessage("Неверные Логин/Пароль");
                                        // Any other 'A' reply drops the link and marks it
                                        // disconnected, so polling and settings stay locked.
                                        mService.disconnect();
                                        connBt = false;
                                        mState = UART_PROFILE_DISCONNECTED;
                                    }
                                }
                                else if(text.charAt(0)=='E'){  //Получаем реакцию на изменение логина/пароля
                                    if(text.equals("EDIT_LOG_PASS")) {
                                        showMessage("Логин и пароль изменены");
                                    }
                                }
                                else if(text.charAt(0)=='V'){  //Получаем версию ПО
                                    // Takes characters 2 to 5; a shorter reply throws and is
                                    // logged by the catch below, leaving gVer unchanged.
                                    gVer=text.substring(2,6);
                                }
                            } catch (Exception e) {
                                // An empty packet or one too short for its fields ends here;
                                // fields already set by earlier packets keep their values.
                                Log.e(TAG, e.toString());
                            }
                        }
                    });
                }
                //*********************//
                if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)){ //Если устройство не поддерживает UART
                    // Disconnecting ends in the GATT disconnected branch, which resets the screen.
                    showMessage("Ошибка. Устройство отключено");
                    mService.disconnect();
                }

            }
        };

        /**
         * Lists exactly the actions handled in onReceive; other broadcasts from the service never
         * reach the receiver.
         */
        private static IntentFilter makeGattUpdateIntentFilter() { // Фильтр намерений от UartService
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
            intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
            intentFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
            intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
            intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
            return intentFilter;
        }

        /**
         * The receiver is registered at once, while the service arrives later through
         * mServiceConnection; broadcasts only come after a connect, which needs the bound service.
         */
        private void service_init() { // Привязка к UartService и регистрация приемника его сообщений
            Intent bindIntent = new Intent(this, UartService.class);
            bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE); // Флаг BIND_AUTO_CREATE-
            // -создает экземпляр службы, если он уже не активен.
            LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
        }

        private void showMessage(String msg) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture detector first, which drives screen swipes, and then to
        // the default handling.
        this.mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // From screen 1 the back key asks to exit and on yes disconnects and closes the service
        // first; from screen 2 it goes back and from screen 0 forward, so it always reaches screen
        // 1 before offering exit.
        if (viewFlipper.getDisplayedChild() == 1) {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.popup_title)
                    .setMessage(R.string.popup_message).setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    mService.disconnect();
                    mService.close();
                    finish();
                }
            }).setNegativeButton(R.string.popup_no, null).show();
        } else if (viewFlipper.getDisplayedChild() == 2) {
            viewFlipper.setInAnimation(animationLeftIn);
            viewFlipper.setOutAnimation(animationLeftOut);
            viewFlipper.showPrevious();
        } else {
            viewFlipper.setInAnimation(animationRightIn);
            viewFlipper.setOutAnimation(animationRightOut);
            viewFlipper.showNext();
        }
    }

    /***********************Создание бокового меню*************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // Shows a fixed about dialog; its button only closes it.
            case R.id.about:
                AlertDialog.Builder builderAbout = new AlertDialog.Builder(this);
                builderAbout.setTitle("О приложении").setMessage("ООО «Компания Пример»")
                        .setIcon(R.drawable.logo_svs).setNegativeButton("ОК",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Закрываем окно
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builderAbout.create();
                alert.show();
                return true;
            // Edits the stored credentials, pre-filled with the current ones; nothing is sent to
            // the device.
            case R.id.log_pass_settings:
                Log.i(TAG, "Настройки");

                LayoutInflater liLogPass = LayoutInflater.from(this);
                View viewLogPass = liLogPass.inflate(R.layout.promt, null);

                AlertDialog.Builder mLogPassDialog = new AlertDialog.Builder(this);

                mLogPassDialog.setView(viewLogPass);

                final EditText Login = (EditText) viewLogPass.findViewById(R.id.editTextLogin);

                final EditText Pass = (EditText) viewLogPass.findViewById(R.id.editTextPass);
                Login.setText(LoginStr);    //Логин
                Pass.setText(PassStr);        //Пароль

                // настраиваем сообщение в окне
                mLogPassDialog
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Saved to preferences with apply and to the fields, so
                                        // the next connect logs in with them.
                                        SharedPreferences.Editor editor = fSettings.edit();
                                        editor.putString(APP_PREFERENCES_LOGIN, Login.getText().toString());
                                        editor.putString(APP_PREFERENCES_PASS, Pass.getText().toString());
                                        editor.apply();
                                        LoginStr =Login.getText().toString();
                                        PassStr =Pass.getText().toString();
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        // Toggles the soft keyboard as the dialog closes; the
                                        // cancel button does the same.
                                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                    }
                                })
                        .setNegativeButton("Отмена",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                        dialog.cancel();

                                    }
                                });
                AlertDialog alertDialog = mLogPassDialog.create();
                // показываем alert
                alertDialog.show();
                return true;
            // Sends new credentials to the device as an "A:" packet 1 s later and uses them in
            // memory for later logins without saving them; the device's "EDIT_LOG_PASS" reply is
            // shown as a toast.
            case R.id.advance:
                LayoutInflater adv = LayoutInflater.from(this);
                View vAdvance = adv.inflate(R.layout.advance, null);

                AlertDialog.Builder advanceDialog = new AlertDialog.Builder(this);
                advanceDialog.setView(vAdvance);

                final EditText LoginAdv = (EditText) vAdvance.findViewById(R.id.editTextLoginRva);
                final EditText PassAdv = (EditText) vAdvance.findViewById(R.id.editTextPassRva);

                advanceDialog
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                        LoginStr =LoginAdv.getText().toString();
                                        PassStr =PassAdv.getText().toString();

                                        // This packet starts with 'A', so the send handler masks
                                        // it in the log and shows no success message.
                                        String value02 = "A:" + LoginStr + "&" + PassStr;
                                        Message n = new Message();
                                        n.what = 0;
                                        n.obj = value02;
                                        handlerSndMsgBt.sendMessageDelayed(n, 1000);
                                        cntSndGTime=0;
                                    }
                                })
                        .setNegativeButton("Отмена",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                        dialog.cancel();

                                    }
                                });

                AlertDialog alertDialogAdv = advanceDialog.create();
                // показываем alert
                alertDialogAdv.show();

                return true;
            // When connected the device is first told "BOOT_UPD_MODE", and the send handler sees
            // its leading 'B' and starts the update screen; otherwise the update screen starts
            // directly.
            case R.id.fw_upd:
              if(connBt) {
                  Message m = new Message();
                  m.what = 0;
                  m.obj = "BOOT_UPD_MODE";
                  handlerSndMsgBt.sendMessage(m);
              }else {
                  Intent intent = new Intent(MainActivity.this, FWUpdateActivity.class);
                  if (connBt == true) {
                      mService.disconnect();
                      mService.close();
                  }
                  startActivity(intent);
                  finish();
              }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onCheckedChanged(RadioGroup rgSon, int checkedId) {
    }

    /*****************************************************************/
    public class TimerOneSecTask extends TimerTask {
        /**
         * Runs on the timer thread, so all work is posted to the UI thread where the views and
         * shared fields are touched.
         */
        public void run() {
            runOnUiThread(new Runnable() { // Экран меняется только в потоке интерфейса
            public void run() {
            tickSeconds++;
            handleTextViewUPD.sendEmptyMessage(0);
            if(mState == UART_PROFILE_CONNECTED){
                checkBoxDateTimeSet.setEnabled(true);
                checkBoxNameSet.setEnabled(true);
                // A coordinate of exactly zero counts as no fix, so the position checkbox stays
                // disabled until both values are non-zero.
                if((MyLocationListener.imLatitude!=0)&&(MyLocationListener.imLongitude!=0))checkBoxPosSet.setEnabled(true);
                else {checkBoxPosSet.setEnabled(false);}
                // While logged in, "GT" is sent every second once more than two ticks have passed
                // since the last reset.
                if (cntSndGTime > 2) {
                    Message m = new Message();
                    m.what = 0;
                    m.obj = "GT";
                    handlerSndMsgBt.sendMessage(m);
                }
                cntSndGTime++;
            }else{
                // Offline, the Write button is disabled every second and the poll counter stays at
                // zero, so polling waits three ticks again after the next login.
                btnWrParam.setEnabled(false);
                cntSndGTime = 0;
                 }
            }
            });
        }
    }

/********************************************CLASS GESTURE==================================================**/

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String DEBUG_TAG = "Gestures";
        @Override
        public boolean onDown(MotionEvent event) { //  Фиксируем касание экрана
            Log.d(DEBUG_TAG, "Down");
            downScreen=true;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings only log; screen changes come from onScroll.
            Log.d(DEBUG_TAG, "Fling" + String.valueOf(viewFlipper.getDisplayedChild()));
            return true;
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            Log.d(DEBUG_TAG, "Scroll "+String.valueOf(distanceX));
            // distanceX is the previous x minus the current x for one scroll step, so a step of
            // more than 20 px toward the left shows the previous screen and one toward the right
            // the next, each only if a neighbouring screen exists.
            if(distanceX > 20)if (downScreen==true)if (viewFlipper.getDisplayedChild() !=0){
                downScreen=false;
                viewFlipper.setInAnimation(animationLeftIn);
                viewFlipper.setOutAnimation(animationLeftOut);
                viewFlipper.showPrevious();
            }
            if(distanceX <-20)if (downScreen==true)if (viewFlipper.getDisplayedChild() !=2){
                downScreen=false;
                viewFlipper.setInAnimation(animationRightIn);
                viewFlipper.setOutAnimation(animationRightOut);
                viewFlipper.showNext();
            }
            // Stores the tick of every scroll event, whether or not it changed screen.
            tickSecondsMove = tickSeconds;
            return true;
        }
    }
}
