/*
 * Shows a course's homework list and lets users open, add, edit, delete and answer homework items.
 * On a pad, tapping an item fills a detail pane in the same layout and loads its submitted answers
 * into a second pull-to-refresh list. On a phone, tapping an item starts HomeworkActivity with the
 * item's fields instead. Every network call goes through the Homework helper, which reports back
 * through MyHandler with message codes 0 to 13. The visible progress bar doubles as a busy flag
 * that blocks most taps until the handler hides it again.
 */
package fz.autrack.com.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.whatykt.R;

import fz.autrack.com.adapter.HomeworkAdapter;
import fz.autrack.com.adapter.HwAdapter;
import fz.autrack.com.item.HomeworkItem;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.ui.pad.HomeworkActivity;
import fz.autrack.com.util.Homework;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Built through newInstance, which passes the pad flag and course id as arguments. The root view
 * is created once and reused across view re-creation. The dialogs are inflated on first use and
 * then reused.
 */
public class HomeworkFragment extends Fragment {

    private View view;
    private View view1;//作业列表区域

    private ImageButton back;//返回
    private ImageButton submit;//提交作业
    private TextView title;//作业标题
    private TextView creator;//发布者
    private TextView time;//发布时间
    private TextView end;//截止时间
    private TextView content;//作业内容
    private EditText edit;//提交作业
    private ProgressBar bar;//进度条
    private PullToRefreshListView listview2;//下拉刷新列表
    private ListView lv2;//下拉刷新适配器视图
    private ImageButton sub;//提交作业
    private ImageButton cancel;//不提交作业
    /**
     * Read from the arguments in onCreate, defaulting to true when the key is absent. It picks the
     * pad or phone layout, and so decides which of the view fields below are ever assigned.
     */
    private boolean isPad;
    private Button scancel;//取消新建/更新作业
    private Button sok;//确定新建/更新作业
    private TextView tip;//提示信息
    private TextView scontent;//作业要求
    private Dialog subDialog;//提交作业
    private TextView sn;//字数统计
    private EditText st;//标题
    private EditText sr;//内容
    private TextView et;//截止时间
    private PullToRefreshListView listview;//下拉刷新列表
    private ListView lv;//下拉刷新适配器视图
    private HomeworkAdapter adapter = null;
    /**
     * Id of the homework opened in the pad detail pane. Answers are handed in against it, the
     * inner list is loaded for it, and handler results for any other id are ignored.
     */
    private String id = "";//作业id
    /**
     * Next page of the homework list to request. A pull on an already loaded list increments it, a
     * failed load steps it back, and a successful add or update resets it to 1.
     */
    private int pageID = 1;//页数
    private int pageNum = 20;//每页显示数量
    /**
     * Passed to the Homework helper to be filled, and also backing HomeworkAdapter. The handler
     * therefore only has to notify the adapter after a load or a removal.
     */
    private List<HomeworkItem> list = new LinkedList<HomeworkItem>();//作业
    /**
     * Holds the answers for the homework in id and backs HwAdapter. It is cleared, and its adapter
     * dropped, when the pad detail pane is closed with the back button.
     */
    private List<HomeworkItem> list2 = new LinkedList<HomeworkItem>();//作业答疑
    private HwAdapter adapter2 = null;
    //tool
    private Homework util;//新建、修改作业
    /**
     * Created once in onCreateView and handed to the Homework helper. All results of the helper's
     * calls arrive here as messages.
     */
    private Handler handler;
    private int pageID2 = 1;//页数
    private ImageButton setEnd;//选择截止时间
    private Button changeEnd;//更改截止时间
    /**
     * Set by either pull-to-refresh listener and cleared by the handler on result codes 0, 1, 6 or
     * 7. While it is set, taps on homework items are ignored.
     */
    private boolean isRefreshing = false;//是否下拉刷新
    private DatePicker datePicker;//时间选择器
    private Dialog picker;//时间选择框
    private String cid;//课程id
    private Dialog homework;//新建/更新作业
    /**
     * The OK listener of the add/edit dialog is built only on the first addDialog call. It
     * therefore reads this field and homeworkId, not the parameters of that first call, so later
     * calls can switch between new and update.
     */
    private int homeworkType;//0-新建 1-更新
    private String homeworkId;//更新的作业id

    //输入监听器
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int after,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int num = s.toString().length();
            // Pasting 205 characters cuts the text to the first 200 and shows a toast. setText
            // fires this method again with 200 characters, which takes the else branch and shows
            // 200/200.
            if (num > 200) {
                String str = s.toString().substring(0, 200);
                sr.setText(str);
                Toast.makeText(getActivity(), "最多可填写200个字!", Toast.LENGTH_SHORT)
                        .show();
            } else {
                sn.setText(num + "/200");
            }
        }
    };

    /**
     * 刷新
     *
     * @param more true-获取下一页更多数据
     */
    private void refresh(boolean more) {
        // Loads a page only when there is no adapter yet or when more is true. A plain
        // refresh(false) after the first load therefore does nothing. The progress bar is shown
        // only for the first load; later pages rely on the pull-to-refresh indicator.
        if ((adapter == null) || more) {
            if (adapter == null) {
                bar.setVisibility(View.VISIBLE);
            }
            util.getList(cid, pageID, pageNum, list);
        }
    }

    /**
     * 刷新作业答疑
     *
     * @param more true-获取下一页更多数据
     */
    private void refreshInner(boolean more) {
        // Same rule as refresh, but it uses pageID2 and a fixed page size of 20 for the answers of
        // the homework in id.
        if ((adapter2 == null) || more) {
            if (adapter2 == null) {
                bar.setVisibility(View.VISIBLE);
            }
            util.getInnerList(cid, pageID2, 20, list2, id);
        }
    }

    /**
     * 工厂
     *
     * @param isPad true-pad
     * @param id    课程id
     * @return HomeworkFragment
     */
    public static HomeworkFragment newInstance(boolean isPad, String id) {
        // Stores the pad flag under isPad and the course id under id, which onCreate reads back.
        HomeworkFragment df = new HomeworkFragment();
        Bundle args = new Bundle();
        args.putBoolean("isPad", isPad);
        args.putString("id", id);
        df.setArguments(args);// 给args设置参数
        return df;
    }

    @Override
    public void onCreate(Bundle myBundle) {
        super.onCreate(myBundle);
        // The id argument is the course id and goes into cid. The field named id is instead the id
        // of the opened homework.
        isPad = getArguments().getBoolean("isPad", true);
        cid = getArguments().getString("id");
    }

    /**
     * 隐藏虚拟键盘
     */
    private void hideInput() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            // The catch covers any failure here, such as having no focused view to take a window
            // token from. Such a failure is logged rather than thrown.
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            Log.e("tag", e.toString());
        }
    }

    /**
     * 回答问题
     */
    private void subDialog() {
        // The answer dialog is built once. Its listeners refer to the dialog and edit fields, so
        // later calls only refresh the shown text and call show.
        if (subDialog == null) {
            subDialog = new Dialog(getActivity(), R.style.dialog);
            View view = View.inflate(getActivity(), R.layout.submit_dialog,
                    null);
            subDialog.setContentView(view);
            scontent = (TextView) view.findViewById(R.id.content);
            // Caps the requirements text at 120dp and makes it scroll vertically, so long homework
            // text cannot push the answer box off screen.
            scontent.setMaxHeight(dip2px(120));
            scontent.setVerticalScrollBarEnabled(true);
            scontent.setMovementMethod(ScrollingMovementMethod.getInstance());
            sub = (ImageButton) view.findViewById(R.id.sub);
            edit = (EditText) view.findViewById(R.id.edit);
            sub.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideInput();
                    String answerText = edit.getText().toString().trim();
                    // The answer is trimmed first, so input made only of spaces counts as empty
                    // and is rejected with a toast.
                    if (answerText.isEmpty()) {
                        Toast.makeText(getActivity(), "请填写内容",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // The field is cleared and the bar shown before the upload starts. The
                        // handler later answers with code 8 on success or code 9 on error.
                        edit.setText("");
                        bar.setVisibility(View.VISIBLE);
                        util.handinHomework(cid, answerText, id);
                        subDialog.dismiss();
                    }
                }
            });
            cancel = (ImageButton) view.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    scontent.setText("");
                    edit.setText("");
                    subDialog.dismiss();
                }
            });
        }
        // Copied from the detail pane on every show, so the dialog always shows the requirements
        // of the homework opened last.
        scontent.setText(content.getText());
        subDialog.show();
    }

    /**
     * 选择截止日期
     */
    private void pickerDialog(int type) {
        // The date picker dialog is built once and shared by pickerDialog(0) and pickerDialog(1).
        // Both of its buttons reopen the add/edit dialog, which was dismissed before the picker
        // was shown.
        if (picker == null) {
            picker = new Dialog(getActivity(), R.style.dialog);
            View view = View
                    .inflate(getActivity(), R.layout.homework_dialog, null);
            picker.setContentView(view);
            datePicker = (DatePicker) view.findViewById(R.id.datePicker);
            Button btn = (Button) view.findViewById(R.id.cancel);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    picker.dismiss();
                    homework.show();
                }
            });
            Button btn1 = (Button) view.findViewById(R.id.ok);
            btn1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Calendar calendar = Calendar.getInstance();
                    // The chosen day is set to 23:00:00 and formatted as yyyy-MM-dd HH:mm:ss in an
                    // English locale, so the digits do not depend on the device locale.
                    calendar.set(datePicker.getYear(), datePicker.getMonth(),
                            datePicker.getDayOfMonth(), 23, 0, 0);
                    SimpleDateFormat format = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    String time = format.format(calendar.getTime());
                    HomeworkFragment.this.et.setText(time);
                    // Once a deadline exists, the set button is swapped for the change button. A
                    // later change goes through pickerDialog(1) and starts from the stored date.
                    setEnd.setVisibility(View.GONE);
                    changeEnd.setVisibility(View.VISIBLE);
                    picker.dismiss();
                    homework.show();
                }
            });
        }
        // Type 1 presets the picker from the text in et. The time part after the space is dropped
        // and the rest is split on dashes. The month is reduced by one because DatePicker months
        // count from zero, so a stored month 05 becomes index 4.
        if (type == 1) {//选择时间并初始化为当前值
            String dateText = et.getText().toString();
            if (dateText.contains(" ")) {
                dateText = dateText.split(" ")[0];
            }
            String[] dateParts = dateText.split("-");
            datePicker.updateDate(Integer.parseInt(dateParts[0]),
                    Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[2]));
        }
        picker.show();
    }

    /**
     * 新建作业
     */
    private void addDialog(final int type, final String hId) {
        // Saved in fields before the lazy build, because the OK listener created on the first call
        // reads them at click time.
        homeworkType = type;
        homeworkId = hId;
        if (homework == null) {
            homework = new Dialog(getActivity(), R.style.dialog);
            View view = View.inflate(getActivity(),
                    R.layout.homework_dialog_new, null);
            homework.setContentView(view);
            st = (EditText) view.findViewById(R.id.title);
            sr = (EditText) view.findViewById(R.id.edit);
            sr.addTextChangedListener(watcher);
            sn = (TextView) view.findViewById(R.id.num);
            et = (TextView) view.findViewById(R.id.endtime);
            setEnd = (ImageButton) view.findViewById(R.id.set_end_time);
            setEnd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    homework.dismiss();
                    pickerDialog(0);
                }
            });
            changeEnd = (Button) view.findViewById(R.id.change_end_time);
            changeEnd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    homework.dismiss();
                    pickerDialog(1);
                }
            });
            sok = (Button) view.findViewById(R.id.btn1);
            scancel = (Button) view.findViewById(R.id.btn2);
            // Checks run in a fixed order: title, then content, then deadline. The keyboard is
            // hidden only once title and content are present.
            sok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String title = st.getText().toString().trim();
                    String cxt = sr.getText().toString().trim();
                    if (title.isEmpty()) {
                        Toast.makeText(getActivity(), "请输入标题",
                                Toast.LENGTH_SHORT).show();
                    } else if (cxt.isEmpty()) {
                        Toast.makeText(getActivity(), "请输入内容",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        hideInput();
                        String end = et.getText().toString();
                        if (end.isEmpty()) {
                            Toast.makeText(getActivity(), "请选择截止日期",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            bar.setVisibility(View.VISIBLE);
                            // Type 0 adds the homework to the course in cid and gets code 2 or 3
                            // back. Any other type updates homeworkId and gets code 12 or 13 back.
                            if (homeworkType == 0) {
                                util.addHomework(cid, title, cxt, end);
                            } else {
                                util.update(title, cxt, end, homeworkId);
                            }
                            homework.dismiss();
                        }
                    }
                }
            });
            scancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideInput();
                    homework.dismiss();
                }
            });
        }
        // Title and content are cleared on every call. et is kept for updates because changeDialog
        // overwrites it right afterwards, while new homework starts with an empty deadline and the
        // set button.
        st.setText("");
        sr.setText("");
        if (type == 0) {
            et.setText("");
            setEnd.setVisibility(View.VISIBLE);
            changeEnd.setVisibility(View.GONE);
        } else {
            setEnd.setVisibility(View.GONE);
            changeEnd.setVisibility(View.VISIBLE);
        }
        homework.show();
    }

    /**
     * 更新作业对话框
     *
     * @param position item位置
     */
    private void changeDialog(int position) {
        // addDialog runs first because it clears the fields and, on first use, creates them.
        // Filling title, content and deadline before it would leave them empty or touch null
        // views.
        HomeworkItem item = list.get(position);
        addDialog(1, item.id);
        st.setText(item.title);
        sr.setText(item.content);
        et.setText(item.end);
    }

    /**
     * 删除提示对话框
     */
    private void tipDialog(final int index, final int type) {
        // Type 0 deletes a homework from list, and the handler answers with code 4 or 5. Type 1
        // deletes an answer from list2 under the opened homework, and the handler answers with
        // code 10 or 11. The index is passed along so the handler can remove that row on success.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示");
        builder.setMessage("删除该作业？");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                bar.setVisibility(View.VISIBLE);
                if (type == 0) {
                    util.deleteHomework(cid, list.get(index).id, index);
                } else if (type == 1) {
                    util.deleteHandinHomework(cid, list2.get(index).id, id,
                            index);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    private int dip2px(float dipValue) {
        // Rounds to the nearest pixel. At a density of 1.5, a value of 80dp gives 80 × 1.5 + 0.5 =
        // 120.5, which truncates to 120 px.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so listeners, adapters and loaded
        // pages survive. The else branch only detaches it from its old parent.
        if (view == null) {
            //区分PHONE跟PAD
            if (isPad) {
                view = inflater.inflate(R.layout.fragment_homework,
                        container, false);//加载布局
                //返回
                back = (ImageButton) view.findViewById(R.id.back);
                back.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Ignored while the bar shows a call in progress. Otherwise it restores
                        // the list pane and the add button (when getRole(0) is not 1), hides the
                        // detail buttons, and drops the answers so the next homework starts at
                        // page 1.
                        if (bar.getVisibility() != View.VISIBLE) {
                            if (Whatyurls.info.getRole(0) != 1) {
                                view.findViewById(R.id.btn).setVisibility(
                                        View.VISIBLE);
                            }
                            view1.setVisibility(View.VISIBLE);
                            back.setVisibility(View.GONE);
                            submit.setVisibility(View.GONE);
                            if (adapter2 != null) {
                                lv2.setAdapter(null);
                                adapter2 = null;
                                list2.clear();
                            }
                            pageID2 = 1;
                        }
                    }
                });
                //回答问题
                submit = (ImageButton) view.findViewById(R.id.answer_btn);
                submit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (bar.getVisibility() != View.VISIBLE) {
                            subDialog();
                        }
                    }
                });
                //控件
                view1 = view.findViewById(R.id.l_1);
                title = (TextView) view.findViewById(R.id.title);
                creator = (TextView) view.findViewById(R.id.creator);
                time = (TextView) view.findViewById(R.id.time);
                end = (TextView) view.findViewById(R.id.end);
                content = (TextView) view.findViewById(R.id.content);
                content.setMaxHeight(dip2px(80));
                content.setVerticalScrollBarEnabled(true);
                content.setMovementMethod(ScrollingMovementMethod
                        .getInstance());
                //答疑列表
                listview2 = (PullToRefreshListView) view
                        .findViewById(R.id.list_detail);
                // Pulling the answers list asks for the next page once answers are shown. If there
                // is no answer adapter yet, it retries the current page, but only when no call is
                // in progress.
                listview2
                        .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                            @Override
                            public void onRefresh(
                                    PullToRefreshBase<ListView> refreshView) {
                                String label = DateUtils
                                        .formatDateTime(
                                                getActivity()
                                                        .getApplicationContext(),
                                                System.currentTimeMillis(),
                                                DateUtils.FORMAT_SHOW_TIME
                                                        | DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                // Update the LastUpdatedLabel
                                refreshView.getLoadingLayoutProxy()
                                        .setLastUpdatedLabel(label);
                                isRefreshing = true;
                                if (adapter2 != null) {
                                    pageID2++;
                                    util.getInnerList(cid, pageID2, 20, list2, id);
                                } else if (bar.getVisibility() != View.VISIBLE) {
                                    util.getInnerList(cid, pageID2, 20, list2, id);
                                }
                            }
                        });
                lv2 = listview2.getRefreshableView();
                lv2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0,
                                                   View arg1, int arg2, long arg3) {
                        // The refreshable list counts its pull header as position 0, so one is
                        // subtracted to get the row in list2. Only positions below the list size
                        // are used, so the footer cannot map past the data. The delete prompt
                        // opens only when getRole(1) is 1.
                        int position = arg2 - 1;
                        if (position < list2.size()
                                && Whatyurls.info.getRole(1) == 1) {
                            tipDialog(position, 1);
                        }
                        return true;
                    }
                });
                // Add button in the pad layout. It is shown only when getRole(0) is not 1 and
                // opens addDialog in new mode.
                ImageButton btn = (ImageButton) view.findViewById(R.id.btn);
                if (Whatyurls.info.getRole(0) != 1) {
                    btn.setVisibility(View.VISIBLE);
                }
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        addDialog(0, null);
                    }
                });
            } else {
                // The phone layout has no detail pane, so only the exit and add buttons are wired
                // here. The fields for back, submit, the detail texts and listview2 stay null on a
                // phone.
                view = inflater.inflate(R.layout.homework_fragment_phone,
                        container, false);
                ImageButton btn = (ImageButton) view.findViewById(R.id.exit);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
                Button btn2 = (Button) view.findViewById(R.id.btn);
                if (Whatyurls.info.getRole(0) != 1) {
                    btn2.setVisibility(View.VISIBLE);
                }
                btn2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        addDialog(0, null);
                    }
                });
            }
            tip = (TextView) view.findViewById(R.id.tip);
            bar = (ProgressBar) view.findViewById(R.id.progressBar1);//进度条
            listview = (PullToRefreshListView) view.findViewById(R.id.list);//作业列表
            // Shared by both layouts. With a loaded adapter the pull fetches the next page. Before
            // that, it repeats the first load only if no call is in progress.
            listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    String label = DateUtils
                            .formatDateTime(getActivity()
                                            .getApplicationContext(),
                                    System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME
                                            | DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                    // Update the LastUpdatedLabel
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                            label);
                    isRefreshing = true;
                    if (adapter != null) {
                        pageID++;
                        refresh(true);
                    } else if (bar.getVisibility() != View.VISIBLE) {
                        refresh(false);
                    }
                }
            });
            lv = listview.getRefreshableView();
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {//作业列表点击事件


                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int arg2, long arg3) {
                    // Taps are ignored while a call or a pull is pending. As with the long press,
                    // one is subtracted for the header row.
                    if (bar.getVisibility() != View.VISIBLE && !isRefreshing) {
                        int position = arg2 - 1;
                        if (isPad) {
                            back.setVisibility(View.VISIBLE);
                            view.findViewById(R.id.btn).setVisibility(View.GONE);
                            if (Whatyurls.info.getRole(0) == 1) {
                                submit.setVisibility(View.VISIBLE);
                            }
                            HomeworkItem item = list.get(position);
                            title.setText(item.title);
                            // The author is trimmed on the pad, and a blank name falls back to
                            // authorId. The phone branch checks the name without trimming, so a
                            // name of only spaces is passed on as is.
                            String author = item.authorName == null ? null : item.authorName.trim();
                            if (author == null || author.isEmpty()) {
                                author = item.authorId;
                            }
                            creator.setText(author);
                            time.setText(item.time);
                            end.setText(item.end);
                            content.setText(item.content);
                            view1.setVisibility(View.GONE);
                            // The opened id is stored before the load so the handler's id check in
                            // case 6 accepts the result. The page comes from pageID2, which back
                            // resets to 1.
                            HomeworkFragment.this.id = item.id;
                            bar.setVisibility(View.VISIBLE);
                            util.getInnerList(cid, pageID2, 20, list2, item.id);
                        } else {
                            HomeworkItem item = list.get(position);// 获得点击的项
                            Intent intent = new Intent(getActivity(),
                                    HomeworkActivity.class);
                            intent.putExtra("title", item.title);
                            String author = item.authorName;
                            if (author == null || author.isEmpty()) {
                                author = item.authorId;
                            }
                            intent.putExtra("author", author);
                            intent.putExtra("time", item.time);
                            intent.putExtra("content", item.content);
                            intent.putExtra("end", item.end);
                            intent.putExtra("id", item.id);
                            intent.putExtra("cid", cid);
                            intent.putExtra("isPad", isPad);
                            getActivity().startActivity(intent);
                        }
                    }
                }
            });
            //修改、删除作业
            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                               int arg2, long arg3) {
                    // Long press offers update or delete only when getRole(0) is not 1. Returning
                    // true in every case keeps the long press from also firing a click.
                    if (Whatyurls.info.getRole(0) != 1) {
                        int position = arg2 - 1;
                        if (position < list.size()) {
                            listOptionDialog(position);
                        }
                    }
                    return true;
                }
            });
            // The handler must exist before the helper, which receives it in its constructor and
            // posts all results to it.
            handler = new MyHandler(this);
            util = new Homework(handler, getActivity());
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            // A View can have only one parent. The cached view is therefore removed from the
            // container it was last attached to before it is returned again.
            ViewGroup p = (ViewGroup) view.getParent();
            if (p != null) {
                p.removeAllViewsInLayout();
            }
        }
        // Runs on every view creation. Because refresh only loads when there is no adapter, a
        // reused view does not reload its list.
        refresh(false);
        return view;
    }

    /**
     * 列表选项对话框
     *
     * @param position item位置
     */
    private void listOptionDialog(final int position) {
        // Choice 0 opens the edit dialog filled from the item, and choice 1 asks before deleting
        // it as type 0.
        String[] items = new String[]{"更新作业", "删除作业"};
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle("选项");
        ab.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int choice) {
                if (choice == 0) {
                    changeDialog(position);
                } else if (choice == 1) {
                    tipDialog(position, 0);
                }
                d.dismiss();
            }
        });
        ab.show();
    }

    /**
     * Holds the fragment weakly, so queued messages do not keep it reachable. Messages that arrive
     * after it is gone are dropped without any UI work.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<HomeworkFragment> mFragment;

        MyHandler(HomeworkFragment fragment) {
            mFragment = new WeakReference<HomeworkFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeworkFragment fragment = mFragment.get();
            if (fragment != null) {
                super.handleMessage(msg);
                try {
                    // Every result code ends the pending call, so the bar is hidden first, and
                    // with it the busy state that tap handlers check.
                    fragment.bar.setVisibility(View.GONE);
                    switch (msg.what) {
                        case 0://获取列表
                            if (fragment.isRefreshing) {
                                fragment.isRefreshing = false;
                                fragment.listview.onRefreshComplete();
                            }
                            // The first successful load creates the adapter over list, and later
                            // pages only notify it. The tip view is shown whenever list ends up
                            // empty.
                            if (fragment.adapter == null) {
                                fragment.adapter = new HomeworkAdapter(fragment.getActivity(), fragment.list, fragment.isPad);
                                fragment.lv.setAdapter(fragment.adapter);
                            } else {
                                fragment.adapter.notifyDataSetChanged();
                            }
                            if (fragment.list.isEmpty()) {
                                fragment.tip.setVisibility(View.VISIBLE);
                            } else {
                                fragment.tip.setVisibility(View.GONE);
                            }
                            break;
                        case 1://获取列表错误
                            if (fragment.isRefreshing) {
                                fragment.isRefreshing = false;
                                fragment.listview.onRefreshComplete();
                            }
                            // Undoes the page step made by the pull. If loading page 3 fails,
                            // pageID goes back to 2, so the next pull asks for 3 again.
                            if (fragment.pageID > 1) {
                                fragment.pageID--;
                            }
                            Toast.makeText(fragment.getActivity(), "获取作业列表错误，请稍后重试",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 2://新建作业返回
                            // For result codes 2, 4, 8, 10 and 12, arg1 equal to 1 means success.
                            // Any other value shows msg.obj as the message text.
                            if (msg.arg1 == 1) {
                                fragment.pageID = 1;
                                fragment.refresh(true);
                            } else {
                                Toast.makeText(fragment.getActivity(), msg.obj.toString(),
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 3://新建作业错误
                            Toast.makeText(fragment.getActivity(), "新建作业错误，请稍后重试",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 4://删除作业返回
                            if (msg.arg1 == 1) {
                                // arg2 carries the index given to deleteHomework, so the matching
                                // row is removed locally without reloading the list.
                                fragment.list.remove(msg.arg2);
                                fragment.adapter.notifyDataSetChanged();
                                if (fragment.list.isEmpty()) {
                                    fragment.tip.setVisibility(View.VISIBLE);
                                }
                            } else {
                                Toast.makeText(fragment.getActivity(), msg.obj.toString(),
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 5://删除作业错误
                            Toast.makeText(fragment.getActivity(), "删除作业错误，请稍后重试",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 6://获取作业答疑列表
                            if (fragment.isRefreshing) {
                                fragment.isRefreshing = false;
                                fragment.listview2.onRefreshComplete();
                            }
                            // Results for a homework other than the one now open are discarded.
                            // For example, answers for a homework the user has already left do not
                            // fill the current pane.
                            if (msg.obj.toString().equals(fragment.id)) {
                                if ((fragment.adapter2 == null)) {
                                    fragment.adapter2 = new HwAdapter(fragment.getActivity(),
                                            fragment.list2, fragment.isPad);
                                    fragment.lv2.setAdapter(fragment.adapter2);
                                } else {
                                    fragment.adapter2.notifyDataSetChanged();
                                }
                                if (fragment.list2.isEmpty()) {
                                    Toast.makeText(fragment.getActivity(), "暂无" + "已提交作业",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        case 7://获取作业答疑列表错误
                            if (fragment.isRefreshing) {
                                fragment.isRefreshing = false;
                                fragment.listview2.onRefreshComplete();
                            }
                            // Same step-back as case 1, but for the answers list and its page
                            // counter.
                            if (fragment.pageID2 > 1) {
                                fragment.pageID2--;
                            }
                            Toast.makeText(fragment.getActivity(), "获取作业列表错误，请稍后重试",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 8://提交作业返回
                            if (msg.arg1 == 1) {
                                // After an answer is handed in, paging restarts at 1 and the first
                                // page of answers is requested again.
                                fragment.pageID2 = 1;
                                fragment.refreshInner(true);
                            } else {
                                Toast.makeText(fragment.getActivity(), msg.obj.toString(),
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 9://提交作业错误
                            Toast.makeText(fragment.getActivity(), "提交作业错误，请稍后重试",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 10://删除提交作业返回
                            if (msg.arg1 == 1) {
                                // Removes the answer at the index that was given to
                                // deleteHandinHomework, then redraws the answers list.
                                fragment.list2.remove(msg.arg2);
                                fragment.adapter2.notifyDataSetChanged();
                            } else {
                                Toast.makeText(fragment.getActivity(), msg.obj.toString(),
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 11://删除提交作业错误
                            Toast.makeText(fragment.getActivity(), "删除作业出错，请稍后重试",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 12://更新作业返回
                            // Handled like a successful add: paging restarts at 1 and the first
                            // page is fetched again.
                            if (msg.arg1 == 1) {
                                fragment.pageID = 1;
                                fragment.refresh(true);
                            } else {
                                Toast.makeText(fragment.getActivity(), msg.obj.toString(),
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 13://更新作业错误
                            Toast.makeText(fragment.getActivity(), "更新作业出错，请稍后重试",
                                    Toast.LENGTH_SHORT).show();
                            break;

                        // Any code not listed here still hides the progress bar above but changes
                        // nothing else.
                        default:
                            break;
                    }
                } catch (Exception e) {

                }
            }
        }
    }
}
