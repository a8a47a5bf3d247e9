/*
 * Shows a recipe's cooking steps one page at a time in a full-screen pager and reads the current
 * step aloud through a cloud speech synthesizer. A local grammar-based speech recognizer keeps
 * listening for spoken commands that turn pages, start playback, scroll or close the screen.
 * onCreate parses the intent's steps JSON into one page per step number, builds the recognition
 * grammar from the call.bnf asset and creates both engines, and onStart resets the play button and
 * begins listening. Each final recognition result restarts listening unless finishSignal was set
 * by the close icon, the back key or onPause, so recognition runs as a loop. currentIndex,
 * currentStepText and three mirrored play-state values (speakingState, isVoicePlaying and the play
 * icon's "true"/"false" tag) are shared by the page listener, the button handler and the
 * recognizer callbacks.
 */
package com.caltarel.meishi.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import c.a.a.a.c_2;

import com.google.gson.Gson;
import com.iflytek.cloud.GrammarListener;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.util.ResourceUtil;
import com.iflytek.cloud.util.ResourceUtil.RESOURCE_TYPE;
import com.caltarel.meishi.R;
import com.caltarel.meishi.adapter.KitchenStepAdapter;
import com.caltarel.meishi.analytics.Analytics;
import com.caltarel.meishi.voice.VoiceCommandParser;
import com.caltarel.meishi.listener.CallStateListener;
import com.caltarel.meishi.utils.DensityUtils;
import com.caltarel.meishi.util.FileUtils;
import com.caltarel.meishi.util.ImageLoader;
import com.caltarel.meishi.mode.CookDetailCookingParagraph;
import com.caltarel.meishi.mode.CookingStepHolder;
import com.caltarel.meishi.mode.CookingStepKitchenMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class CookStepKitchenModeActivity extends Activity implements OnClickListener {

    /**
     * currentPageText为当前步骤，totalPageText为步骤总数
     */
    public TextView currentPageText, totalPageText;

    /**
     * 分页视图，显示步骤内容
     */
    ViewPager viewPager;

    /**
     * 菜谱步骤适配器
     */
    public KitchenStepAdapter stepAdapter;

    /**
     * 底部菜单
     */
    View bottomMenu;

    /**
     * 分割线，横屏的时候隐藏底部菜单以及该分割线
     */
    View menuLine;

    /**
     * json解析器
     */
    Gson jsonParser;

    /**
     * 当前显示的菜谱ID
     */
    public String dishId;

    /**
     * 上一个界面跳转的时候带进来的标题
     */
    private String preTitle;

    /**
     * 菜谱步骤的json
     */
    String stepsJson;

    /**
     * 启动时需要开始显示的步骤
     */
    int startStep;

    /**
     * 图片加载器
     */
    public ImageLoader loadingImage = new ImageLoader(R.drawable.loading_common_img);

    Handler handler = new Handler();

    /**
     * Private "config" preferences, opened at the end of onCreate; they hold the first-entry flag
     * and, for the cloud engine, the id of a built grammar.
     */
    private SharedPreferences preferences;

    /**
     * 分页视图高度
     */
    private int viewPagerHeight;

    /**
     * 当前屏幕的宽度
     */
    public int screenWidth;

    /**
     * 当前屏幕的高度
     */
    public int screenHeight;

    /**
     * 当前屏幕的密度
     */
    public int screenDensity;

    /**
     * 当前正在显示的步骤菜谱
     */
    private ArrayList<CookingStepKitchenMode> stepModes;

    /**
     * 语音播放按钮
     */
    View playLayout;

    TextView playText;

    ImageView playIcon;

    /** 语音合成对象 */
    public SpeechSynthesizer synthesizer;

    String ttsRolesFile = "tts_roles_bin.zip";
    String voiceModelFile = "female_2m.bin";
    String netModelFile = "net.bin-20130815";
    String resModelFile = "res.bin-20130815";

    /**
     * 当前播放状态
     */
    public AtomicBoolean speakingState = new AtomicBoolean();

    /**
     * 当前语音播放的内容
     */
    public String currentStepText = "";

    /**
     * 关闭标识
     */
    String closeFlag = "";

    /**
     * 当前索引
     */
    public int currentIndex = 0;

    /**
     * Text of the call.bnf asset, read once in onCreate; buildGrammar copies it into grammarText
     * each time it runs.
     */
    private String grammarSource = null;

    /** 识别结果返回类型 */
    private String resultType = "json";

    /**
     * Page count after empty step slots are dropped, set by loadSteps; the play button and the
     * voice commands compare against it to detect the last page.
     */
    public int totalSteps;

    /**
     * Directory on external storage given to the recognizer as grm_build_path; buildGrammar and
     * configureRecognizer pass the same path.
     */
    private String grammarBuildPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/msc/test";

    /**
     * Used for both grammar building and recognition; grammarListener stores a grammar id only
     * when this equals "cloud", which the initial "local" value does not.
     */
    private String engineType = "local";

    /**
     * Return code of the last buildGrammar or startListening call; a non-zero value is shown in a
     * toast.
     */
    int lastErrorCode = 0;

    /** 云端语法ID的存储键 */
    private final String grammarIdKey = "grammar_abnf_id";

    /** 语法类型 */
    private final String grammarType = "bnf";

    private String grammarText;

    /**
     * Mirrors speakingState; the recognizer checks it so empty or unknown results reset the play
     * state only when nothing is being spoken.
     */
    boolean isVoicePlaying = false;

    /**
     * Latch for resetPlayIcon: once true, later calls return at once.
     */
    boolean stopHandled;

    /**
     * Set by updateTtsState(true) and cleared by updateTtsState(false) or when synthesis
     * completes.
     */
    boolean ttsActive = false;

    /**
     * Only onCompleted reacts: when synthesis ends, with or without an error, ttsActive is cleared
     * and the play button goes back to its idle look.
     */
    SynthesizerListener ttsListener = new SynthesizerListener() {

        @Override
        public void onSpeakResumed() {
        }

        @Override
        public void onSpeakProgress(int arg0, int arg1, int arg2) {

        }

        @Override
        public void onSpeakPaused() {

        }

        @Override
        public void onSpeakBegin() {

        }

        @Override
        public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {

        }

        @Override
        public void onCompleted(SpeechError arg0) {
            ttsActive = false;
            updatePlayState(false);
        }

        @Override
        public void onBufferProgress(int arg0, int arg1, int arg2, String arg3) {

        }
    };

    /**
     * Set when the user leaves by the close icon or back key or the activity pauses; onResult
     * checks it before restarting listening. It is set inside a synchronized block with notifyAll
     * so any thread waiting on its monitor wakes up.
     */
    AtomicBoolean finishSignal = new AtomicBoolean(false);

    Object lock = new Object();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(c_2.a(newBase));
    }

    /**
     * Order matters here: the recognizer must exist before buildGrammar sets its parameters,
     * grammarSource must be read before the build, and loadSteps must run after the pager is
     * found. The activity finishes at once when the intent carries no steps_json, since every page
     * comes from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_kitchenmode);

        // Screen size in pixels feeds the pager height computed below.
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        screenDensity = outMetrics.densityDpi;

        // One toast is reused by showToast, so a new message replaces the text of the previous one
        // instead of queuing another toast.
        toast = Toast.makeText(this, "", Toast.LENGTH_LONG);

        dishId = getIntent().getStringExtra("dish_id");
        preTitle = getIntent().getStringExtra("pre_title");
        stepsJson = getIntent().getStringExtra("steps_json");
        if (stepsJson == null) {
            finish();
            return;
        }
        // One-based step to open first; defaults to the first step.
        startStep = getIntent().getIntExtra("step_number", 1);
        jsonParser = new Gson();

        currentPageText = (TextView) findViewById(R.id.tv_current_page_number);
        totalPageText = (TextView) findViewById(R.id.tv_total_page_number);

        voiceHelpView = findViewById(R.id.ll_voice_order_help);
        voiceHelpView.setOnClickListener(this);

        // Created before buildGrammar, which sets parameters on it; initListener reports a
        // non-zero init code as a toast.
        recognizer = SpeechRecognizer.createRecognizer(this, initListener);

        grammarSource = FileUtils.readAsset(this, "call.bnf", "utf-8");
        grammarText = grammarSource;
        initSpeechEngines();
        buildGrammar();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        bottomMenu = findViewById(R.id.menu_bottom);
        // The bottom menu has not been laid out yet in onCreate, so it is measured here to give
        // the subtraction below a height to use.
        DensityUtils.measureView(bottomMenu);

        // The pager gets what the screen leaves after the bottom menu and the status bar; for
        // example a 1920-pixel screen with a 150-pixel menu and a 75-pixel status bar gives 1695.
        // The scroll voice command moves by this same height.
        viewPagerHeight = screenHeight - bottomMenu.getMeasuredHeight() - getStatusBarHeight(this);
        viewPager.getLayoutParams().height = viewPagerHeight;

        loadSteps(stepsJson, startStep);

        playLayout = findViewById(R.id.ll_play);
        playLayout.setOnClickListener(this);
        playText = (TextView) findViewById(R.id.tv_play);
        playIcon = (ImageView) findViewById(R.id.iv_play);
        // The tag holds the play state as the string "true" or "false"; onClick and resetPlayIcon
        // compare against it.
        playIcon.setTag("false");
        menuLine = findViewById(R.id.v_line_menu);

        findViewById(R.id.iv_close).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The signal is raised before finish() so a recognition result arriving afterwards
                // does not start a new listening session.
                synchronized (finishSignal) {
                    finishSignal.set(true);
                    finishSignal.notifyAll();
                }

                Analytics.onEvent(CookStepKitchenModeActivity.this, "msj4_recipeStepBrowse", "right_top_back");

                finish();
            }
        });

        preferences = getSharedPreferences("config", MODE_PRIVATE);
        Editor editor = preferences.edit();
        // A missing key reads as 1, so the first visit stores 2 and later visits leave the value
        // as it is.
        int flag = preferences.getInt("FIRST_COME_IN", 1);
        if (flag == 1) {
            editor.putInt("FIRST_COME_IN", 2);
            editor.commit();
        }
    }

    /**
     * Paired with onStop: each time the screen becomes visible the play button returns to idle,
     * which also stops any speech, and listening starts again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        updatePlayState(false);
        startRecognition();
    }

    /**
     * Turns the flat paragraph array into one page per step number. The parameter currentIndex is
     * the one-based starting step and hides the field of the same name, which is why the field is
     * written through this at the end.
     */
    private void loadSteps(String json, int currentIndex) {
        // The JSON is a bare array, so it is wrapped as the steps member of an object to parse
        // into CookingStepHolder.
        CookingStepHolder temp = jsonParser.fromJson("{\"steps\":" + json + "}", CookingStepHolder.class);

        CookingStepKitchenMode[] steps = null;
        if (temp.steps != null && temp.steps.size() > 0) {
            // Slots are sized by paragraph count while positions come from the step numbers, so
            // each step number must lie between 1 and that count; several paragraphs sharing one
            // step leave later slots null.
            steps = new CookingStepKitchenMode[temp.steps.size()];
            int index = 0;
            for (int i = 0; i < temp.steps.size(); i++) {
                CookDetailCookingParagraph mode = temp.steps.get(i);
                try {
                    // A step value that is not an integer becomes 0, and the check below then
                    // skips the paragraph, as it does zero and negative values.
                    index = Integer.parseInt(mode.step);
                } catch (NumberFormatException e) {
                    index = 0;
                }
                if (index > 0) {
                    if (steps[index - 1] == null) {
                        steps[index - 1] = new CookingStepKitchenMode();

                        // dt "0" marks a text paragraph and "1" a picture; any other value creates
                        // the slot but adds nothing to it.
                        if ("0".equals(mode.dt)) {
                            steps[index - 1].text.add(mode);
                            steps[index - 1].text_contet = mode.d;
                        } else if ("1".equals(mode.dt)) {
                            steps[index - 1].firstPic = mode;
                        }
                    } else {
                        // Later text for the same step is joined with a comma. For example, texts
                        // "A" and "B" under step 1 give "A,B" as the spoken text. A step that
                        // opened with a picture has no text yet, so its first text stands alone.
                        if ("0".equals(mode.dt)) {
                            steps[index - 1].text.add(mode);
                            steps[index - 1].text_contet = steps[index - 1].text_contet == null ? mode.d : steps[index - 1].text_contet + "," + mode.d;
                        } else if ("1".equals(mode.dt)) {
                            // The first picture of a step goes to firstPic and any further ones
                            // are appended to pic.
                            if (steps[index - 1].firstPic == null)
                                steps[index - 1].firstPic = mode;
                            else
                                steps[index - 1].pic.add(mode);
                        }
                    }
                }
            }
        }

        // Compacts the slots, dropping step numbers that had no paragraph; for example steps 1, 2
        // and 4 give three pages, with step 4 on the third.
        if (steps != null && steps.length > 0) {
            stepModes = new ArrayList<CookingStepKitchenMode>();
            for (int i = 0; i < steps.length; i++) {
                if (steps[i] != null) {
                    stepModes.add(steps[i]);
                }
            }

            System.gc();
        }
        // Text spoken if play is pressed before any page change; step_number 1 reads the first
        // page's text.
        currentStepText = stepModes.get(currentIndex - 1).text_contet;

        stepAdapter = new KitchenStepAdapter(this, stepModes, dishId);
        viewPager.setAdapter(stepAdapter);
        // The page listener is attached only after this jump, so the initial selection does not
        // run onPageSelected, which touches play views that onCreate has not looked up yet.
        viewPager.setCurrentItem(currentIndex - 1);

        viewPager.setOnPageChangeListener(new OnPageChangeListener() {

            // Any page change resets the icon, loads the new page's text and calls
            // updatePlayState(false), which stops speech from the previous page.
            @Override
            public void onPageSelected(int position) {
                Analytics.onEvent(CookStepKitchenModeActivity.this, "msj4_recipeStepBrowse", "pageSelected_" + position);

                resetPlayIcon();

                currentStepText = "";
                // The field becomes one-based here (position + 1), whereas loadSteps leaves it at
                // the zero-based start position.
                CookStepKitchenModeActivity.this.currentIndex = position + 1;
                // The last page keeps an empty text: with 5 pages, position 4 fails this check and
                // currentIndex becomes 5, which onClick treats as the last page.
                if (position < stepAdapter.getCount() - 1) {
                    currentStepText = stepModes.get(position).text_contet;
                }
                updatePlayState(false);

                currentPageText.setText(String.valueOf(position + 1));
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        this.currentIndex = currentIndex - 1;
        totalSteps = stepModes.size();
        currentPageText.setText(String.valueOf(currentIndex));
        // Shown as "/N" beside the current page number, for example "3" and "/5".
        totalPageText.setText("/" + totalSteps);
    }

    private void releaseContentViews() {
        View view = findViewById(android.R.id.content);
        if (view != null) {
            releaseView(view);
        }
    }

    private void releaseView(View view) {
        if (view instanceof ViewGroup) {
            releaseImage((ViewGroup) view);
        } else {
            releaseImage(view);
        }
    }

    /**
     * Clears both the resource and the drawable of an ImageView so the view no longer references
     * its image; other views are left untouched.
     */
    private void releaseImage(View view) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageResource(0);
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Raising finishSignal here means a recognition result delivered after the screen leaves the
     * foreground does not start a new listening session.
     */
    @Override
    protected void onPause() {
        Analytics.onPageEnd("msj4_recipeStepBrowse");
        super.onPause();
        synchronized (finishSignal) {
            finishSignal.set(true);
            finishSignal.notifyAll();
        }
    }

    /**
     * Analytics page timing starts here and ends in onPause.
     */
    @Override
    protected void onResume() {
        Analytics.onPageStart("msj4_recipeStepBrowse");
        Analytics.onEvent(this, "msj4_recipeStepBrowse", "page_show");
        super.onResume();
        Analytics.onResume(this);
    }

    /**
     * Speech is paused and stopped, and recognition stopped and cancelled, so neither engine runs
     * while the screen is hidden; onStart starts listening again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        updatePlayState(false);
        if (null != synthesizer) {
            // 暂停播放
            synthesizer.pauseSpeaking();
            // 停止合成
            synthesizer.stopSpeaking();
        }
        if (null != recognizer) {
            recognizer.stopListening();
            recognizer.cancel();
        }

        System.gc();
    }

    /**
     * Destroys both engines, unregisters the call-state listener that the play button registered
     * by passing LISTEN_NONE, then calls releaseContentViews.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != recognizer) {
            // 退出时释放连接
            recognizer.destroy();
        }
        if (null != synthesizer) {
            // 退出时释放连接
            synthesizer.destroy();
        }
        if (null != callStateListener) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        releaseContentViews();

    }

    /**
     * Back raises finishSignal and finishes, then still passes the event to the default handler;
     * other keys go straight to it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                synchronized (finishSignal) {
                    finishSignal.set(true);
                    finishSignal.notifyAll();
                }
                finish();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Overridden with an empty body, so focus changes do nothing here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Only the synthesizer is set up here; the recognizer is created separately in onCreate.
     */
    public void initSpeechEngines() {
        // 初始化合成对象
        createSynthesizer();
    }

    /**
     * Prepares local recognition against the grammar named "call" under grammarBuildPath, with
     * JSON results. It runs after each grammar build and before each listening session, because
     * buildGrammar clears and replaces these parameters. Returns true in every case.
     */
    public boolean configureRecognizer() {
        // Clearing params first drops whatever buildGrammar or an earlier session set.
        recognizer.setParameter("params", null);
        // 设置识别引擎
        recognizer.setParameter("engine_type", engineType);
        // 设置本地识别资源
        recognizer.setParameter("asr_res_path", getAsrResourcePath());
        // 设置语法构建路径
        recognizer.setParameter("grm_build_path", grammarBuildPath);
        // 设置返回结果格式
        recognizer.setParameter("result_type", resultType);
        // 设置本地识别使用语法id
        recognizer.setParameter("local_grammar", "call");
        // 设置识别的门限值
        recognizer.setParameter("mixed_threshold", "30");
        return true;
    }

    /**
     * Compiles grammarText as a BNF grammar for the configured engine, and grammarListener
     * receives the outcome. A non-zero return code is shown as a toast, and the recognizer is set
     * up for listening in either case.
     */
    public void buildGrammar() {
        grammarText = grammarSource;
        // 设置参数
        recognizer.setParameter("params", null);
        // 设置文本编码格式
        recognizer.setParameter("text_encoding", "utf-8");
        // 设置引擎类型
        recognizer.setParameter("engine_type", engineType);
        // 设置语法构建路径
        recognizer.setParameter("grm_build_path", grammarBuildPath);
        // 设置资源路径
        recognizer.setParameter("asr_res_path", getAsrResourcePath());
        lastErrorCode = recognizer.buildGrammar(grammarType, grammarText, grammarListener);
        if (lastErrorCode != 0) {
            showToast("语法构建失败,错误码：" + lastErrorCode);
        }

        configureRecognizer();
    }

    /**
     * Does nothing while the recognizer is already listening, so the calls from onStart and
     * onResult do not overlap sessions.
     */
    private void startRecognition() {
        if (null != recognizer && !recognizer.isListening()) {
            configureRecognizer();
            lastErrorCode = recognizer.startListening(recognizerListener);
            if (lastErrorCode != 0) {
                showToast("识别失败,错误码: " + lastErrorCode);
            }
        }
    }

    /**
     * Synthesis runs on the cloud engine, which is why the play paths check the network before
     * speaking.
     */
    private void createSynthesizer() {
        synthesizer = SpeechSynthesizer.createSynthesizer(this, null);

        synthesizer.setParameter("voice_name", "xiaoqi");
        synthesizer.setParameter("speed", "50");
        synthesizer.setParameter("volume", "80");
        // 设置引擎类型
        synthesizer.setParameter("engine_type", "cloud");
    }

    /**
     * Single switch for playback: true starts the animated icon, highlights the label and speaks
     * the formatted current step text; false stops any ongoing speech and restores the idle icon
     * and label colour. All three play-state mirrors are written first. The false branch calls
     * synthesizer without a null check, so createSynthesizer must have run.
     */
    public void updatePlayState(boolean isPlaying) {
        speakingState.set(isPlaying);
        isVoicePlaying = isPlaying;
        playIcon.setTag("" + isPlaying);

        String text = FileUtils.formatSpeechText(currentStepText);

        if (isPlaying) {
            playIcon.setImageResource(R.drawable.anim_play_kitchenmode);
            if (playIcon.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) playIcon.getDrawable()).start();
            }
            playText.setTextColor(getResources().getColor(R.color.tab_name_main_selected));

            if (null != synthesizer) {
                synthesizer.startSpeaking(text, ttsListener);
            }
        } else {
            if (synthesizer.isSpeaking()) {
                synthesizer.stopSpeaking();
            }
            if (playIcon.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) playIcon.getDrawable()).stop();
            }
            playIcon.setImageResource(R.drawable.bofanggrey84_icon);
            playText.setTextColor(getResources().getColor(R.color.tab_name_main_normal));
        }
    }

    /**
     * Same as updatePlayState, but it also sets ttsActive, which ttsListener clears when synthesis
     * completes.
     */
    public void updateTtsState(boolean isPlaying) {
        speakingState.set(isPlaying);
        isVoicePlaying = isPlaying;
        playIcon.setTag("" + isPlaying);

        String text = FileUtils.formatSpeechText(currentStepText);
        if (isPlaying) {
            ttsActive = true;
            playIcon.setImageResource(R.drawable.anim_play_kitchenmode);
            if (playIcon.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) playIcon.getDrawable()).start();
            }
            playText.setTextColor(getResources().getColor(R.color.tab_name_main_selected));

            if (null != synthesizer) {
                synthesizer.startSpeaking(text, ttsListener);
            }
        } else {
            ttsActive = false;
            if (synthesizer.isSpeaking()) {
                synthesizer.stopSpeaking();
            }
            if (playIcon.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) playIcon.getDrawable()).stop();
            }
            playIcon.setImageResource(R.drawable.bofanggrey84_icon);
            playText.setTextColor(getResources().getColor(R.color.tab_name_main_normal));
        }
    }

    /**
     * Puts the icon back to idle without touching the synthesizer, and only when the tag reads
     * "true". Because of the stopHandled latch, only the first call does anything; on later page
     * changes updatePlayState(false) in onPageSelected restores the icon.
     */
    public void resetPlayIcon() {
        if (stopHandled) return;
        stopHandled = true;
        if ("true".equals(playIcon.getTag().toString())) {
            if (playIcon.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) playIcon.getDrawable()).stop();
            }
            playIcon.setImageResource(R.drawable.bofanggrey84_icon);
            playIcon.setTag("false");
            playText.setTextColor(getResources().getColor(R.color.tab_name_main_normal));
        }
    }

    /**
     * Created on first use and kept, so later help requests show the same dialog again.
     */
    AlertDialog voiceHelpDialog;

    /**
     * Kept in a field so onDestroy can unregister it from the telephony service.
     */
    CallStateListener callStateListener;

    /**
     * The first call builds a full-width dialog at the bottom of the screen from dialog_voice_help
     * and shows it; its close icon only dismisses it, so later calls reshow the same instance.
     */
    private void showVoiceHelp() {
        if (voiceHelpDialog == null) {
            voiceHelpDialog = new AlertDialog.Builder(this).create();
            voiceHelpDialog.show();
            Window window = voiceHelpDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            window.setAttributes(lp);
            window.setContentView(R.layout.dialog_voice_help);
            window.setWindowAnimations(R.style.mystyle);
            voiceHelpDialog.setCanceledOnTouchOutside(true);
            window.findViewById(R.id.iv_close).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (voiceHelpDialog != null && voiceHelpDialog.isShowing()) {
                        voiceHelpDialog.dismiss();
                    }
                }
            });
        } else {
            voiceHelpDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_voice_order_help:
                Analytics.onEvent(this, "msj4_recipeStepBrowse", "show_voice_help_click");
                showVoiceHelp();
                break;
            case R.id.ll_play:
                Analytics.onEvent(this, "msj4_recipeStepBrowse", "voice_play_click");
                // On the last page the button does nothing: onPageSelected sets currentIndex to
                // position + 1, so with 5 pages the last one gives 5, equal to totalSteps.
                if (currentIndex == totalSteps) {
                    break;
                }
                // Without a network only a notice dialog appears, since synthesis needs the cloud
                // engine.
                if (isNetworkAvailable(this)) {
                    // A tag of "true" means speech is playing, so the button toggles between stop
                    // and start.
                    if (("" + playIcon.getTag()).equals("true")) {
                        updatePlayState(false);
                    } else {
                        // 监听电话状态
                        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // One call-state listener serves every start from the button; onDestroy
                        // removes it.
                        if (callStateListener == null) {
                            callStateListener = new CallStateListener(this);
                        }
                        // Registration happens on every start from the button, using the one
                        // listener object created above.
                        telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                        updatePlayState(true);
                    }
                } else {
                    Builder builder = new Builder(this);
                    builder.setTitle("温馨提示：");
                    builder.setMessage("请检查您的网络");
                    // The positive button has an empty handler, so it only closes the dialog.
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // In landscape the bottom menu and its divider become INVISIBLE, which keeps their space
        // in the layout; in portrait they are shown again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (bottomMenu != null)
                bottomMenu.setVisibility(View.INVISIBLE);
            if (menuLine != null)
                menuLine.setVisibility(View.INVISIBLE);
        } else {
            if (bottomMenu != null)
                bottomMenu.setVisibility(View.VISIBLE);
            if (menuLine != null)
                menuLine.setVisibility(View.VISIBLE);
        }

        Analytics.onEvent(this, "msj4_recipeStepBrowse", "interfaceOrientation");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * False when the connectivity service or an active network is missing; otherwise the active
     * network's availability.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().isAvailable() : false;
    }

    /**
     * Takes the status bar height from the top of the window's visible frame. When that is 0, as
     * it can be in onCreate before layout, it reads the platform's internal status_bar_height
     * dimension by reflection. If that lookup fails, the exception is printed and 0 is returned.
     */
    public int getStatusBarHeight(Activity context) {
        Rect frame = new Rect();
        context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusHeight = frame.top;

        if (statusHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(o).toString());
                statusHeight = context.getResources().getDimensionPixelSize(x);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        return statusHeight;
    }

    Toast toast;

    /**
     * Posts to the UI thread because recognizer and grammar callbacks may arrive on other threads;
     * updates the shared toast.
     */
    private void showToast(final String str) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                toast.setText(str);
                toast.show();
            }
        });
    }

    /**
     * 语音识别对象
     */
    private SpeechRecognizer recognizer;

    /**
     * 初始化监听。
     */
    private InitListener initListener = new InitListener() {

        @Override
        public void onInit(int code) {
            // Zero means the recognizer started up; any other code is reported as a toast.
            if (code != 0) {
                showToast("初始化失败,错误码：" + code);
            }
        }
    };

    /**
     * 识别监听器。
     */
    private RecognizerListener recognizerListener = new RecognizerListener() {

        @Override
        public void onBeginOfSpeech() {
        }

        // Error code 20005 only resets the play state, and any other code is shown as a toast;
        // neither branch restarts listening.
        @Override
        public void onError(SpeechError error) {

            switch (error.getErrorCode()) {
                case 20005:
                    updatePlayState(false);
                    break;
                default:
                    showToast("onError Code：" + error.getErrorCode());
                    break;
            }
        }

        @Override
        public void onEndOfSpeech() {
        }

        // Maps a recognized phrase to an action. Listening restarts first, on the last result and
        // only while finishSignal is not set, so the loop continues even when the result is empty
        // and the method returns early.
        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            if (isLast && !finishSignal.get()) startRecognition();

            // When nothing is being spoken an empty result resets the play state; during speech it
            // is ignored, so playback is not cut off.
            if (null == results || TextUtils.isEmpty(results.getResultString())) {
                if (!isVoicePlaying) {
                    updatePlayState(false);
                }
                return;
            } else {
                // The parser turns the result JSON into one command word, using the engine type.
                String orderString = VoiceCommandParser.parseCommand(results.getResultString(), engineType);

                // Next step: with 5 pages at position 2, currentIndex becomes 3 and the pager
                // moves there; at the last position currentIndex keeps its previous value.
                if ("下一步".equals(orderString) || "向下".equals(orderString) || "向后".equals(orderString)) {
                    if (viewPager.getCurrentItem() < totalSteps - 1) {
                        currentIndex = viewPager.getCurrentItem() + 1;
                    }
                    viewPager.setCurrentItem(currentIndex);
                    stepAdapter.notifyDataSetChanged();
                    updatePlayState(false);
                    Analytics.onEvent(CookStepKitchenModeActivity.this, "msj4_recipeStepBrowse", "下一步");
                } else if ("上一步".equals(orderString) || "向上".equals(orderString) || "向前".equals(orderString)) {
                    if (viewPager.getCurrentItem() > 0) {
                        currentIndex = viewPager.getCurrentItem() - 1;
                    } else {
                        currentIndex = 0;
                    }
                    viewPager.setCurrentItem(currentIndex);
                    stepAdapter.notifyDataSetChanged();
                    updatePlayState(false);
                    Analytics.onEvent(CookStepKitchenModeActivity.this, "msj4_recipeStepBrowse", "上一步");
                } else if ("语音".equals(orderString) || "播放".equals(orderString)) {
                    if (viewPager.getCurrentItem() < totalSteps - 1) {
                        if (isNetworkAvailable(CookStepKitchenModeActivity.this)) {
                            updatePlayState(true);
                            Analytics.onEvent(CookStepKitchenModeActivity.this, "msj4_recipeStepBrowse", "PlaySound");
                        } else {
                            updatePlayState(false);
                            Toast.makeText(CookStepKitchenModeActivity.this, "吃得太撑，稍后再试吧", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        updatePlayState(false);
                    }
                } else if ("关闭".equals(orderString)) {
                    Analytics.onEvent(CookStepKitchenModeActivity.this, "msj4_recipeStepBrowse", "关闭");
                    // Close finishes the screen unless closeFlag holds "false"; with its initial
                    // empty value the screen finishes.
                    if (!"false".equals(closeFlag)) {
                        finish();
                    }
                } else if ("滚动".equals(orderString)) {
                    int currentPage = viewPager.getCurrentItem();
                    ScrollView scrollView = null;
                    if (currentPage >= 0 && currentPage < viewPager.getAdapter().getCount()) {

                        View view = viewPager.findViewById(currentPage);
                        if (view instanceof ScrollView) {
                            scrollView = (ScrollView) view;
                        }
                    }
                    if (scrollView != null) {
                        scrollView.smoothScrollBy(0, viewPagerHeight);
                    }
                    updatePlayState(false);
                    Analytics.onEvent(CookStepKitchenModeActivity.this, "msj4_recipeStepBrowse", "Scroll");
                } else {
                    // Unrecognized commands reset the play state only when nothing is being
                    // spoken.
                    if (!isVoicePlaying) {
                        updatePlayState(false);
                    }
                }
            }
        }

        @Override
        public void onVolumeChanged(int volume) {
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    };

    private int lastIndex;

    /**
     * The voice-help entry; its clicks go to onClick.
     */
    View voiceHelpView;

    /**
     * 云端、本地语法编译监听器。
     */
    private GrammarListener grammarListener = new GrammarListener() {
        // Stores a non-empty grammar id under grammarIdKey only for the cloud engine and only on
        // success; other outcomes are not acted on here.
        @Override
        public void onBuildFinish(String grammarId, SpeechError error) {
            if (error == null) {
                if (engineType.equals("cloud")) {
                    Editor editor = preferences.edit();
                    if (!TextUtils.isEmpty(grammarId))
                        editor.putString(grammarIdKey, grammarId);
                    editor.commit();
                }
            }
        }
    };

    /**
     * 获取资源路径
     */
    private String getAsrResourcePath() {
        // Builds the asset path of the common recognition resource asr/common.jet; grammar
        // building and recognition both pass it as asr_res_path.
        StringBuffer tempBuffer = new StringBuffer();
        // 识别通用资源
        tempBuffer.append(ResourceUtil.generateResourcePath(this, RESOURCE_TYPE.assets, "asr/common.jet"));
        return tempBuffer.toString();
    }
}
