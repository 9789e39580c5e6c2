/*
 * Plays a lecture video beside slides that follow its playback position. The slides are either one
 * flash page or HTML pages in a three-page rotating view with a drawn mouse-pointer overlay.
 * PPTHandler on the main thread is the hub: loaders and timers post numbered messages to it for
 * thumbnail and progress updates, periodic slide syncing, layout rescaling, starting playback once
 * the lists are loaded, and replaying pointer moves. Slide position is shared through currentWeb,
 * currentlist and isChanging, which the periodic sync, swipes and taps all read or change. Every
 * jump in the video goes through seekVideo, and each orientation change ends with a delayed
 * rescale of the slide pages.
 */
package fz.autrack.com.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import fz.autrack.com.adapter.ImageListAdapter;
import fz.autrack.com.adapter.LevelListAdapter;
import fz.autrack.com.item.ListItem;
import fz.autrack.com.item.MouseItem;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.Mouse;
import fz.autrack.com.view.CYRotateView;
import fz.autrack.com.view.CustomVideoView;
import fz.autrack.com.view.MouseImageView;
import fz.autrack.com.view.Web_Mouse;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves as the click listener for the video-size, directory and thumbnail buttons. It also takes
 * the rotating view's touch-down and touch-up callbacks, which lead to TouchDownListener and
 * dealTouchUp.
 */
public class PPTActivity extends PlayBaseActivity implements MediaPlayer.OnPreparedListener, View.OnClickListener,
        CYRotateView.CYRotateViewTouchDownListener, CYRotateView.CYRotateViewTouchUpListener {
    private View videolayout;
    private View rootlayout;
    private View downlayout;
    private View dirV;
    private CYRotateView rotate;
    private SlidingDrawer panel;
    private ImageButton hideBtn;
    private ImageView vsBtn;
    private Button picBtn;
    private Button dirBtn;
    private EditText keyword;
    private ProgressBar bar;
    private TextView percent;
    private TextView speed;

    /**
     * Screen width and height in pixels. Which one holds the longer side depends on the method
     * that last set them: getScale swaps them so sW is the larger, while toVertical stores the
     * screen width in sH.
     */
    private int sW, sH;
    /**
     * Drag state for the floating video window: the finger's offset from the window's left and top
     * margins, and the raw point where the touch began.
     */
    private int _xDelta, _yDelta, _x, _y;
    /**
     * 0 while no drag is under way; 1 once the video window has moved past the 20-pixel threshold
     * during the current touch.
     */
    private int mode = 0;
    /**
     * True in portrait, where the video window sits fixed at the top and cannot be dragged.
     */
    private boolean vertical = false;

    private boolean isFlash;
    private ImageListAdapter imageAdapter;

    private Web_Mouse wm;
    private MouseImageView mouse;
    /**
     * Queue of pointer moves, handed to the Mouse loader so it can fill it; drawMouse takes items
     * from the head.
     */
    private List<MouseItem> mouse_list = new LinkedList<MouseItem>();
    /**
     * Zoom script that fits the slide page into the slide area. It is kept so TouchDownListener
     * can give the neighbouring pages the same zoom.
     */
    private String js;// 缩放js

    /**
     * Display density, set by getScale and read by every dip2px call.
     */
    private float density;
    /**
     * Guards the timer cancel in swfDialog. onCreate sets it to false once setup is done, and it
     * becomes true after the timer is cancelled, so the cancel runs at most once.
     */
    private boolean cancel = true;
    /**
     * Loads pointer tracks for a slide. It is only created for HTML slides, so it stays null in
     * flash mode.
     */
    private Mouse mouseLoader;
    // raw X where a touch on the side panel started
    private int panelTouchStartX;
    // raw X where a touch on the flash web view started
    private int webTouchStartX;
    // set once the touch on the flash web view has turned a slide
    private boolean webTouchTurned;

    /**
     * Holds the activity through a WeakReference so pending delayed messages do not keep a
     * finished activity alive; a message that arrives after the activity is collected is dropped.
     */
    static class PPTHandler extends Handler {
        private final WeakReference<PPTActivity> mActivity;

        PPTHandler(PPTActivity activity) {
            mActivity = new WeakReference<PPTActivity>(activity);
        }

        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            final PPTActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            super.handleMessage(msg);
            // 1: the thumbnails are downloaded, so the thumbnail list gets a fresh adapter over
            // showList.
            if (msg.what == 1) {
                Toast.makeText(activity, "缩略图下载完成", Toast.LENGTH_SHORT).show();
                activity.imageAdapter = new ImageListAdapter(activity, activity.showList, activity.handler, false);
                activity.imageLv.setAdapter(activity.imageAdapter);
            } else if (msg.what == 2) {
                activity.panel.close();
                int time = msg.arg1;
                time = activity.seekVideo(time);
                activity.vv.seekTo(time);
            } else if (msg.what == 3) {
                if (activity.isChanging == false) {
                    activity.updateWeb();
                    activity.updateEIndex();
                }
            } else if (msg.what == 4) {
                if (!activity.isFlash) {
                    float s1 = (float) ((activity.wbBk.getWidth()) / (activity.dip2px(720) * 1.0));
                    float s2 = (float) ((activity.wbBk.getHeight()) / (activity.dip2px(540) * 1.0));
                    if (s1 < s2) {
                        s2 = s1;
                    }
                    int w = (int) (activity.dip2px(720) * s2);
                    int h = (int) (activity.dip2px(540) * s2);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    activity.rotate.setLayoutParams(params);

                    // The same factor is applied inside the page as a CSS zoom, so the content
                    // matches the resized view.
                    activity.js = "javascript:document.body.style.zoom = " + String.valueOf(s2) + ";";
                    activity.wb.loadUrl(activity.js);

                    // Keeps an open quiz above the rotating view, which has just been laid out
                    // again.
                    if (activity.quizWb.getVisibility() == View.VISIBLE) {
                        activity.quizWb.bringToFront();
                    }
                    // Message 41, sent a second later, makes the rotating view show page 1.
                    activity.handler.sendEmptyMessageDelayed(41, 1000);
                }
            } else if (msg.what == 5) {
                activity.bar.setProgress(msg.arg1);
                activity.percent.setText(msg.arg1 + "%");
                DecimalFormat df_two = new DecimalFormat("######0.0");
                String s;
                if (msg.arg2 > 1000) {
                    s = df_two.format(msg.arg2 / 1000.0) + " MBps";
                } else {
                    s = df_two.format(msg.arg2) + " KBps";
                }
                activity.speed.setText(s);
                // At 100 percent the speed readout is zeroed and task2 is cancelled.
                if (msg.arg1 >= 100) {
                    activity.speed.setText("0.0KBps");
                    activity.task2.cancel();
                }
            } else if (msg.what == 6) {
                activity.ladapter = new LevelListAdapter(activity, activity.group, activity.child);
                activity.elv.setAdapter(activity.ladapter);

                if (!activity.group.isEmpty()) {
                    activity.elv.expandGroup(0);
                }
                activity.vv.setVideoURI(Uri.parse(activity.videoPath));
                activity.vv.setMediaController(new MediaController(activity));
                activity.vv.requestFocus();
                activity.vv.postInvalidateDelayed(100);
                activity.vv.start();
                Log.i("tag", "vv start:" + activity.videoPath);
                // Looper.prepare lets code run by downloadPic create Handlers on this background
                // thread, so the download stays off the main thread.
                Thread thread = new Thread() {
                    public void run() {
                        Looper.prepare();
                        activity.downloadPic();
                    }
                };
                thread.start();
            } else if (msg.what == 7) {
                // 7: the progress dialog is closed first so the toast carrying msg.obj is not
                // hidden behind it.
                if (activity.m_pDialog != null && activity.m_pDialog.isShowing()) {
                    activity.m_pDialog.dismiss();
                }
                Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_LONG).show();
            } else if (msg.what == 8) {
                if (activity.isShow == false) {
                    activity.isShow = true;
                    activity.next = true;
                    activity.recordTime = System.currentTimeMillis() - activity.startTime;
                    if (activity.clecture != null) {
                        activity.addStudyTime(activity.recordTime);
                    }
                    activity.NextDialog();
                }
            } else if (msg.what == 10) {
                Toast.makeText(activity, "欢迎" + activity.nick + "学习课程", Toast.LENGTH_LONG).show();
            } else if (msg.what == 11) {// 控制弹出框
                // Hides the control layout that a centre tap in dealTouchUp shows for five
                // seconds.
                activity.downlayout.setVisibility(View.GONE);
            } else if (msg.what == 20) {
                activity.swfDialog();
            } else if (msg.what == 40) {
                activity.drawMouse((MouseItem) msg.obj);
            } else if (msg.what == 41) {
                activity.rotate.toScreen(1);
            }
        }
    }

    /**
     * True while the panel is open and the finger has moved more than 100 dp to the right of where
     * the touch began. At density 2, a move from x=300 to x=520 closes the panel.
     */
    private boolean isClose(int x) {
        return panel.isOpened() && x - panelTouchStartX > dip2px(100);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics page name is the simple class name, e.g. "PPTActivity" taken from the full
        // name. onPause builds the same name, so page start and end calls pair up.
        String className = this.getClass().getName();
        MobclickAgent.onPageStart(className.substring(className.lastIndexOf(".") + 1, className.length()));
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        String className = this.getClass().getName();
        MobclickAgent.onPageEnd(className.substring(className.lastIndexOf(".") + 1, className.length()));
        MobclickAgent.onPause(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "isSWF" extra picks the flash layout or the HTML slide layout, and much of the setup
        // below branches on the same flag. The starting Intent must carry extras, or getExtras()
        // returns null here.
        isFlash = getIntent().getExtras().getBoolean("isSWF");
        if (isFlash) {
            setContentView(R.layout.ppt_swf);
        } else {
            setContentView(R.layout.ppt);
        }
        setFlash();
        // The handler is created before the view setup because the Mouse loader below is given it.
        handler = new PPTHandler(this);
        if (course == null) {
            course = ((CrashApplication) getApplication()).getCourse();
        }

        // With no user name or no course there is nothing to play, so the process is ended instead
        // of building the screen.
        if (Whatyurls.info.username.length() == 0 || course == null) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            if (!isFlash) {
                mouseLoader = new Mouse(mouse_list, handler);
            }

            context = this;
            isCompletion = false;
            rootlayout = findViewById(R.id.rootlayout);
            videolayout = findViewById(R.id.video_layout);
            videolayout.setBackgroundColor(Color.BLUE);
            vv = (CustomVideoView) findViewById(R.id.ppt_video);
            vv.setType(1);
            // Must come after videolayout and vv are found, since it sizes them; it also sets
            // density for every later dip2px call.
            getScale(this);
            downlayout = findViewById(R.id.downlayout);

            panel = (SlidingDrawer) findViewById(R.id.scrollole);
            panel.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
                @Override
                public void onDrawerOpened() {
                    hideBtn.setBackgroundResource(R.drawable.hide);
                }
            });
            panel.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
                @Override
                public void onDrawerClosed() {
                    hideBtn.setBackgroundResource(R.drawable.show);
                }
            });
            View v = findViewById(R.id.panelContent);
            // A rightward swipe on the panel content closes the drawer. Returning false in every
            // other case lets the lists inside still scroll and take clicks.
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int X = (int) event.getRawX();
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            panelTouchStartX = X;
                            break;

                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_UP:
                            if (isClose(X)) {
                                panel.close();
                                return true;
                            }
                            break;
                    }
                    return false;
                }
            });
            vsBtn = (ImageView) findViewById(R.id.videosize);
            vsBtn.setOnClickListener(this);

            speed = (TextView) findViewById(R.id.speed);

            wbBk = (RelativeLayout) findViewById(R.id.web_bk);

            // In HTML slide mode the rotating view is built in code. A plain WebView is inserted
            // at index 0 and another is appended after wm, so wm sits between two neighbour pages.
            if (!isFlash) {
                wm = new Web_Mouse(this);
                wm.getWeb().setBackgroundColor(Color.parseColor("#ffffff"));

                rotate = new CYRotateView(this);
                rotate.rorateToNext();
                rotate.rorateToPre();
                rotate.setRoateAngle(75);
                rotate.setIsNeedCirculate(false);

                rotate.addView(wm);
                WebView wb = new WebView(this);
                wb.getSettings().setJavaScriptEnabled(true);
                rotate.addView(wb, 0);
                WebView wb1 = new WebView(this);
                wb1.getSettings().setJavaScriptEnabled(true);
                rotate.addView(wb1);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                wbBk.addView(rotate, params);
            }

            bar = (ProgressBar) findViewById(R.id.arrange_ProgressBar);
            bar.setMax(100);
            percent = (TextView) findViewById(R.id.downloadpercent);
            percent.setTextColor(Color.WHITE);

            dirBtn = (Button) findViewById(R.id.dir);
            dirBtn.setOnClickListener(this);

            keyword = (EditText) findViewById(R.id.ppt_search);
            keyword.addTextChangedListener(watcher);

            picBtn = (Button) findViewById(R.id.pic);
            picBtn.setOnClickListener(this);

            imageLv = (ListView) findViewById(R.id.pic_list);
            imageLv.setDivider(new ColorDrawable(Color.BLACK));
            imageLv.setDividerHeight(1);
            imageLv.setCacheColorHint(Color.TRANSPARENT);

            elv = (ExpandableListView) findViewById(R.id.list);
            elv.setGroupIndicator(null);
            setELv();

            setVideo();
            // In landscape the video window can be dragged around; in portrait every event is
            // passed on untouched.
            vv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int X = (int) event.getRawX();
                    int Y = (int) event.getRawY();
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // Any touch on the video closes the side panel.
                            panel.close();
                            if (vertical) {
                                return false;
                            }
                            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) videolayout
                                    .getLayoutParams();
                            _x = X;
                            _y = Y;
                            // Offsets from the finger to the window's current margins, so the
                            // window keeps the same spot under the finger while it moves.
                            _xDelta = X - lParams.leftMargin;
                            _yDelta = Y - lParams.topMargin;
                            break;
                        // A touch that moved the window is consumed on release. A tap that never
                        // moved returns false, so the video view receives it as a normal tap.
                        case MotionEvent.ACTION_UP:
                            if (vertical) {
                                return false;
                            } else if (mode != 0) {
                                mode = 0;
                            } else {
                                return false;
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (vertical) {
                                return false;
                            }
                            // Moves within 20 px of the start point count as a tap and are
                            // consumed without moving the window.
                            if (Math.abs(_x - X) > 20 || Math.abs(_y - Y) > 20) {
                                mode = 1;
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videolayout
                                        .getLayoutParams();
                                layoutParams.leftMargin = X - _xDelta;
                                layoutParams.topMargin = Y - _yDelta;
                                // Negative right and bottom margins the size of the window keep
                                // RelativeLayout from squeezing it when it is dragged toward the
                                // right or bottom edge.
                                layoutParams.rightMargin = -landW;
                                layoutParams.bottomMargin = -landH;
                                videolayout.setLayoutParams(layoutParams);
                            } else {
                                return true;
                            }
                            break;

                    }
                    rootlayout.invalidate();
                    return true;
                }
            });
            titleTv = new TextView(this);

            // HTML mode uses the WebView and pointer overlay inside wm. Flash mode uses the
            // layout's WebView and turns horizontal swipes on it into slide seeks through
            // touchSWF.
            if (!isFlash) {
                wb = wm.getWeb();
                mouse = wm.getImage();
            } else {
                wb = (WebView) findViewById(R.id.ppt_webview);
                wb.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View arg0, MotionEvent event) {
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                webTouchStartX = (int) event.getRawX();
                                webTouchTurned = false;
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_MOVE:
                                touchSWF((int) event.getRawX());
                                break;
                        }
                        // Returning false lets the WebView still handle every touch itself.
                        return false;
                    }
                });
            }

            wb.getSettings().setJavaScriptEnabled(true);
            // Plugins are switched on so the flash page can run.
            wb.getSettings().setPluginState(WebSettings.PluginState.ON);
            wb.getSettings().setAllowFileAccess(true);
            wb.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (isFlash) {
                        panel.bringToFront();
                    } else {
                        float s1 = (float) ((wbBk.getWidth()) / (dip2px(720) * 1.0));
                        float s2 = (float) ((wbBk.getHeight()) / (dip2px(540) * 1.0));
                        if (s1 < s2) {
                            s2 = s1;
                        }
                        int w = (int) (dip2px(720) * s2);
                        int h = (int) (dip2px(540) * s2);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        rotate.setLayoutParams(params);

                        js = "javascript:document.body.style.zoom = " + String.valueOf(s2) + ";";
                        wb.loadUrl(js);

                        if (mouse != null) {
                            mouse.bringToFront();
                        }
                        handler.sendEmptyMessageDelayed(41, 1000);
                    }
                }
            });
            // rotate exists only in HTML mode.
            if (rotate != null) {
                rotate.setRotateViewTouchDownListener(this);
                rotate.setRotateViewTouchUpListener(this);
            }
            quizWb = (WebView) findViewById(R.id.quiz_web);
            setQuizWB();
            hideBtn = (ImageButton) findViewById(R.id.panelHandle);

            dirV = findViewById(R.id.dir_layout);

            // From this point swfDialog may cancel the timer.
            cancel = false;
            panel.bringToFront();

            // The first layout follows the current orientation. Portrait only sets vertical and
            // keeps the sizes getScale chose.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                toLand();
            } else {
                vertical = true;
            }
        }
    }

    /**
     * A horizontal swipe of more than 100dp on the flash page moves one slide forward or back and
     * seeks the video to the start of that slide, once per touch.
     */
    private void touchSWF(int touchX) {
        // Does nothing until the slide list is loaded.
        if (!list.isEmpty()) {
            int tmp = Math.abs(webTouchStartX - touchX);
            // webTouchTurned limits this to one turn per touch, even though it runs on every move.
            if (tmp > dip2px(100) && !webTouchTurned) {
                webTouchTurned = true;
                // Say currentlist is 3. A leftward swipe (start x greater than the current x)
                // gives 4, kept no higher than the last index; a rightward swipe gives 2, kept no
                // lower than 0.
                tmp = currentlist;
                if (webTouchStartX > touchX) {
                    tmp++;
                    if (tmp >= list.size()) {
                        tmp--;
                    }
                } else {
                    tmp--;
                    if (tmp < 0) {
                        tmp = 0;
                    }
                }
                // List times are in seconds; seekVideo turns them into milliseconds.
                int time = (int) list.get(tmp).time;
                time = seekVideo(time);
                vv.seekTo(time);
            }
        }
    }

    /**
     * Handles a release on the rotating view. dir 1 goes to the next entry of showList and -1 to
     * the previous one; both load the slide into wb and seek the video. dir 0, a centre tap, shows
     * the control bar for five seconds. isChanging stays true during a switch so the periodic sync
     * skips it.
     */
    private void dealTouchUp(int dir) {
        String path;
        int time;
        if (showList.size() == 0) {
            return;
        }
        if (dir == 1) {// 右边
            isChanging = true;
            currentlist++;
            // At the last entry the index is stepped back and nothing loads; the early return also
            // skips the reset to -1 below.
            if (currentlist == showList.size()) {
                currentlist--;
                isChanging = false;
                return;
            }
            path = slidePath + "/" + showList.get(currentlist).file;
            wb.loadUrl(path);
            time = (int) showList.get(currentlist).time;
            // The seek lands 5 seconds past the slide's start, e.g. a slide at 40 s seeks to 45000
            // ms when no unpassed quiz comes earlier.
            time = seekVideo(time + 5);
            vv.seekTo(time);
            isChanging = false;
        } else if (dir == -1) {// 左边
            isChanging = true;
            currentlist--;
            if (currentlist < 0) {
                currentlist = 0;
                isChanging = false;
                return;
            }
            path = slidePath + "/" + showList.get(currentlist).file;
            wb.loadUrl(path);
            time = (int) showList.get(currentlist).time;
            time = seekVideo(time + 5);
            vv.seekTo(time);
            isChanging = false;
        } else if (dir == 0) {// 中间
            if (downlayout.getVisibility() != View.VISIBLE) {
                downlayout.setVisibility(View.VISIBLE);
                downlayout.bringToFront();
                handler.sendEmptyMessageDelayed(11, 5000);
            }
        }
        // After a turn or a centre tap, currentlist ends at -1.
        currentlist = -1;
    }

    @Override
    protected void setELv() {
        elv.setCacheColorHint(Color.TRANSPARENT);
        elv.setDivider(new ColorDrawable(Color.WHITE));
        elv.setDividerHeight(1);
        elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                        long id) {
                panel.close();
                if (!flag) {
                    int time = (int) child.get(groupPosition).get(childPosition).getTime();
                    time = seekVideo(time);
                    vv.seekTo(time);
                }
                return true;
            }
        });
        elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                boolean isEmpty = child.get(groupPosition).isEmpty();
                if (isEmpty) {
                    if (flag) {
                        return true;
                    }
                    int time = (int) group.get(groupPosition).getTime();
                    // A group time of 0 or less seeks nowhere but still closes the panel.
                    if (time > 0) {
                        time = seekVideo(time);
                        vv.seekTo(time);
                    }
                    panel.close();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (panel.isOpened()) {
                hideBtn.performClick();
                return true;
            } else {
                return doBack(isFlash);
            }
        }
        return false;
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 100 dp gives 150.5, which truncates to 150.
     */
    private int dip2px(double dpValue) {
        return (int) (density * dpValue + 0.5);
    }

    /**
     * On a 720x1280 portrait screen, sW becomes 1280 and sH 720. The window is 720x540 with 2 px
     * padding, so the video gets 716x536. w keeps the original width, not the swapped value.
     */
    private void getScale(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;

        sW = dm.widthPixels;
        sH = dm.heightPixels;
        int w = sW;
        if (w < sH) {
            int t = sW;
            sW = sH;
            sH = t;
        }
        int h = (int) (w * 0.75);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        videolayout.setLayoutParams(params);
        videolayout.setPadding(2, 2, 2, 2);
        vv.changeVideoSize(w - 4, h - 4);
    }

    @Override
    protected void getMyList() {

        if (getList()) {
            if (isFlash) {
                if (getFlashInfo() != null) {
                    handler.sendEmptyMessage(6);
                } else {
                    handler.sendEmptyMessage(20);
                }
            } else {
                handler.sendEmptyMessage(6);
            }
        }
    }

    @Override
    protected int seekVideo(int time) {
        boolean hasQ = false;
        for (int i = 0; i < qList.size(); i++) {
            ListItem item = qList.get(i);
            if (item.getTime() < time && !item.isPass()) {
                hasQ = true;
                time = (int) (item.getTime() - 1) * 1000;
                break;
            }
        }
        return hasQ ? time : time * 1000;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (full == false) {
            changeOrientation();
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            sW = dm.widthPixels;
            sH = dm.heightPixels;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int tmp = sH - 50;
                vv.changeVideoSize((int) (tmp * 1.33), tmp);
            } else {
                vv.changeVideoSize(sW, (int) (sW * 0.75));
            }
        }
        if (quizWb.getVisibility() == View.VISIBLE) {
            quizWb.bringToFront();
        }
    }

    @Override
    protected void changeOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toLand();
        } else {
            toVertical();
        }
    }

    /**
     * Stores the screen width in sH. The video sits at the top, full width at 4:3 and inset by
     * dip2px(2); a 720 px width gives a 720x540 window. The slides go below it and the panel below
     * it on the right. Message 4, sent 1.5 s later, rescales the slides once the new layout has
     * taken effect.
     */
    private void toVertical() {
        vertical = true;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        sH = dm.widthPixels;
        sW = dm.heightPixels;

        int t1 = (int) (sH * 0.75);
        int t2 = dip2px(2);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sH, t1);
        videolayout.setLayoutParams(params);
        vv.changeVideoSize(sH - t2, t1 - t2);
        videolayout.bringToFront();

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.video_layout);
        wbBk.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.video_layout);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        panel.setLayoutParams(params);
        handler.sendEmptyMessageDelayed(4, 1500);
    }

    /**
     * The slides fill the screen, the video floats at landW x landH, and the panel takes the right
     * half of the screen and is raised on top.
     */
    private void toLand() {
        vertical = false;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        sW = dm.widthPixels;
        sH = dm.heightPixels;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        wbBk.setLayoutParams(params);
        params = new RelativeLayout.LayoutParams(landW, landH);
        videolayout.setLayoutParams(params);
        int t = dip2px(2);
        vv.changeVideoSize(landW - t, landH - t);
        videolayout.bringToFront();
        params = new RelativeLayout.LayoutParams(sW / 2, RelativeLayout.LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        panel.setLayoutParams(params);
        panel.bringToFront();

        handler.sendEmptyMessageDelayed(4, 1500);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Toggles full. Leaving full restores the blue frame and re-lays out the screen for
            // the orientation. Entering full fills the window on black with a 4:3 video sized from
            // sH.
            case R.id.videosize: {
                if (full) {
                    full = false;
                    vsBtn.setImageResource(R.drawable.actrl2_20_20);
                    videolayout.setBackgroundColor(Color.BLUE);
                    changeOrientation();
                } else {
                    full = true;
                    vsBtn.setImageResource(R.drawable.actrl1_20_20);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    videolayout.setBackgroundColor(Color.BLACK);

                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        int tmp = sH - 50;
                        vv.changeVideoSize((int) (tmp * 1.33), tmp);
                    } else {
                        vv.changeVideoSize(sH, (int) (sH * 0.75));
                    }
                    videolayout.setLayoutParams(params);
                }
                break;
            }
            // Directory and thumbnails share one area, so each button shows its own list and hides
            // the other.
            case R.id.dir: {
                if (dirV.getVisibility() != View.VISIBLE) {
                    dirV.setVisibility(View.VISIBLE);
                    imageLv.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case R.id.pic: {
                // The adapter exists only after message 1, so a tap before that shows the list
                // without refreshing it.
                if (imageAdapter != null) {
                    imageAdapter.notifyDataSetChanged();
                }
                imageLv.setVisibility(View.VISIBLE);
                dirV.setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    /**
     * Type 1 extends the drawn path and type 0 moves the pointer. The head of mouse_list is then
     * scheduled after the gap between the two times, e.g. 1200 and 1000 give 200 ms, so message 40
     * chains until the queue is empty.
     */
    private void drawMouse(MouseItem item) {
        if (item.type == 1) {
            mouse.DrawPath(item.x, item.y);
        } else if (item.type == 0) {
            mouse.updatePoint(item.x, item.y);
        }

        if (!mouse_list.isEmpty()) {
            MouseItem temp = mouse_list.get(0);
            Message msg = new Message();
            msg.what = 40;
            msg.obj = temp;
            mouse_list.remove(0);
            long tmp = (long) (temp.time - item.time);
            handler.sendMessageDelayed(msg, tmp);
        }
    }

    /**
     * Picks the last slide whose start, in seconds, is before current, in milliseconds. With
     * starts 0, 10 and 20 and current at 15000, the loop stops at index 2 and steps back to 1.
     * Past the last start it stops at len and gives len-1. At current 0 it gives -1, which is
     * raised to 0.
     */
    private void updateWeb() {
        int len = list.size();
        if (len > 0) {
            int tmp = 0;
            while (list.get(tmp).time * 1000L < current) {
                tmp++;
                if (tmp == len) {
                    break;
                }
            }
            tmp--;
            if (tmp < 0) {
                tmp = 0;
            }
            if (tmp != currentWeb) {
                String path = slidePath + "/" + list.get(tmp).file;

                // An unpassed quiz pauses the video and shows the quiz page over the slides.
                // currentWeb is not advanced, so every tick comes back here, and the quizPosition
                // check keeps the quiz from reloading.
                if (list.get(tmp).isQuiz() && !list.get(tmp).passed) {// 问题弹框
                    // The quiz already shown stays as it is while the video waits on it.
                    if (quizPosition == tmp) {
                        return;
                    }
                    quizPosition = tmp;
                    vv.pause();
                    quizWb.setVisibility(View.VISIBLE);
                    quizWb.bringToFront();
                    quizWb.loadUrl(path);
                } else {
                    // Entries that share a file are not reloaded. Only a new file resets the
                    // pointer and loads that slide's "<index>.xml" pointer track on a background
                    // thread, starting from current.
                    if (!list.get(tmp).file.equals(flashPart)) {
                        flashPart = list.get(tmp).file;

                        if (mouse != null) {
                            mouse.reset();

                            final String sec = slidePath + "/" + list.get(tmp).index + ".xml";
                            final long time = list.get(tmp).time;

                            new Thread() {
                                public void run() {
                                    mouseLoader.loadMouse(sec, time, current);
                                }
                            }.start();
                        }
                        wb.loadUrl(path);
                    }
                    // The time since startTime is credited to the slide being left, and startTime
                    // then restarts for the new one.
                    recordTime = System.currentTimeMillis() - startTime;
                    if (clecture != null) {
                        addStudyTime(recordTime);
                    }
                    currentWeb = tmp;
                    if (!isSco(list.get(tmp).image)) {
                        tryBrothers();
                    }
                    startTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Shows a dialog that cannot be cancelled. OK cancels the timer at most once when flag is
     * false, then opens the flash player's store page, ignoring any failure to launch it, such as
     * no app handling market links. Finally it closes the activity. No dialog is shown once the
     * activity is finishing.
     */
    private void swfDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("您观看的课件需要安装flash插件");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (flag == false && PPTActivity.this.cancel == false) {
                    PPTActivity.this.timer.cancel();
                    PPTActivity.this.cancel = true;
                }
                try {
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setData(Uri.parse("market://details?id=com.adobe.flashplayer"));
                    startActivity(installIntent);
                } catch (Exception e) {

                }
                finish();
            }
        });
        builder.setCancelable(false);
        if (!isFinishing()) {
            builder.create().show();
        }
    }

    @Override
    public void TouchUpListener(int dir) {
        dealTouchUp(dir);
    }

    /**
     * Closes the panel and gives the rotating view the URLs of the slides on either side of
     * currentWeb. The current slide is repeated at the first and last slide, both URLs stay
     * about:blank while currentWeb is -1, and js is passed so the neighbours get the same zoom.
     */
    @Override
    public void TouchDownListener() {
        if (panel.isOpened()) {
            panel.close();
        }
        if (!list.isEmpty()) {
            String prevUrl = "about:blank";
            String nextUrl = prevUrl;

            if (currentWeb == 0) {
                prevUrl = slidePath + "/" + list.get(currentWeb).getFile();
            } else if (currentWeb > 0) {
                prevUrl = slidePath + "/" + list.get(currentWeb - 1).getFile();
            }
            if (currentWeb >= list.size() - 1) {
                nextUrl = slidePath + "/" + list.get(currentWeb).getFile();
            } else if (currentWeb >= 0) {
                nextUrl = slidePath + "/" + list.get(currentWeb + 1).getFile();
            }
            Log.e("tag", "set urls " + prevUrl + ", " + nextUrl);
            rotate.setHF(prevUrl, nextUrl, js);
        }
    }
}
