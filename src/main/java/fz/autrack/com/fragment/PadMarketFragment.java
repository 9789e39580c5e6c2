/*
 * Hosts a course list screen: a child course fragment sits in frame_content under two tab buttons
 * and a keyword field, using the pad or phone layout as the isPad argument says. onCreateView
 * inflates the layout once, creates the child fragment and caches both, so doSearch, refresh and
 * update only work after it has run. Every text change in the field is trimmed, lowercased and
 * handed to the child fragment while tab 0 is selected. changeTab restyles the buttons from
 * drawableTop and the current index, and the back button is reported to an optional listener.
 */
package fz.autrack.com.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import java.util.Locale;

public class PadMarketFragment extends Fragment implements View.OnClickListener {

    /**
     * Callback for the back button; onClick calls it only when a listener has been set.
     */
    public interface OnPadMarketFragmentBackListener {
        public void OnPadMarketFragmentBack();
    }

    private OnPadMarketFragmentBackListener listener;

    public void setOnPadMarketFragmentBackListener(
            OnPadMarketFragmentBackListener backListener) {
        this.listener = backListener;
    }

    /**
     * Inflated once and kept, so later onCreateView calls return the same view with its child
     * fragment and tab state.
     */
    private View view;
    private boolean isPad;
    private MyCourseFragment courseFragment;
    /**
     * Index 0 is the my-courses tab and 1 the recommend tab, the same indexes used by current and
     * by the first index of drawableTop.
     */
    private Button[] btn = new Button[2];

    private EditText edit;

    private View topView1;
    private View topView2;
    /**
     * drawableTop[tab][0] is the icon for a selected tab and drawableTop[tab][1] the icon for an
     * unselected one; changeTab reads them this way.
     */
    private Drawable drawableTop[][] = new Drawable[2][2];;
    /**
     * Starts at 0 to match the course fragment that onCreateView adds first.
     */
    private int current = 0;

    public PadMarketFragment() {
    }

    /**
     * Keeping isPad in the arguments lets it survive recreation of the fragment; onCreate reads it
     * back.
     */
    public static PadMarketFragment newInstance(boolean isPad) {
        PadMarketFragment fragment = new PadMarketFragment();
        Bundle args = new Bundle();
        args.putBoolean("isPad", isPad);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // For "fz.autrack.com.fragment.PadMarketFragment", lastIndexOf(".") + 1 gives
        // "PadMarketFragment" as the page name; onPause ends the same page.
        String cls = getClass().getName();
        MobclickAgent.onPageStart(cls.substring(cls.lastIndexOf(".") + 1,
                cls.length()));
    }

    @Override
    public void onPause() {
        super.onPause();
        String cls = getClass().getName();
        MobclickAgent.onPageEnd(cls.substring(cls.lastIndexOf(".") + 1,
                cls.length()));
    }

    @Override
    public void onCreate(Bundle myBundle) {
        super.onCreate(myBundle);
        // With no arguments, or no "isPad" key, pad mode is used.
        isPad = getArguments() == null || getArguments().getBoolean("isPad", true);
    }

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Locale.US keeps lowercasing the same on every device, so " Java " becomes "java";
            // clearing the field on cancel also runs a search for the empty string.
            String word = edit.getText().toString().trim().toLowerCase(
                    Locale.US);
            doSearch(word);
        }
    };

    /**
     * Needs onCreateView to have run, since courseFragment is created there.
     */
    private void doSearch(String word) {
        if (current == 0)
            courseFragment.doSearch(word);
    }

    public void refresh(){
        if(current == 0)
            courseFragment.refresh();
    }
    
    public void update(){
        if(current == 0)
            courseFragment.update();
    }
    
    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup group, Bundle myBundle) {

        // The first call inflates and wires the view; later calls reuse the cached view.
        if (view == null) {
            if (!isPad) {
                view = inf.inflate(R.layout.market_fragment_new, group, false);
                topView1 = view.findViewById(R.id.top1);
                topView2 = view.findViewById(R.id.top2);

                ImageButton searchBtn = (ImageButton) view
                        .findViewById(R.id.search);
                searchBtn.setOnClickListener(this);
                Button btn = (Button) view
                        .findViewById(R.id.page_search_cancel);
                btn.setOnClickListener(this);
                view.findViewById(R.id.back).setOnClickListener(this);
            } else {
                view = inf.inflate(R.layout.activity_market_pad, group, false);
            }
            view.setBackgroundColor(0xffcccccc);
            btn[0] = (Button) view.findViewById(R.id.mycourse);
            btn[0].setOnClickListener(this);
            btn[1] = (Button) view.findViewById(R.id.recommend);
            btn[1].setOnClickListener(this);

            edit = (EditText) view.findViewById(R.id.keyword);
            edit.addTextChangedListener(watcher);

            // The child fragment goes through the child fragment manager, so it is tied to this
            // fragment's lifecycle.
            courseFragment = MyCourseFragment.newInstance(isPad);

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.frame_content, courseFragment).commit();
            if (isPad) {
                // 我的课程
                drawableTop[0][0] = getResources().getDrawable(
                        R.drawable.sub_kcjj2_22_29);
                drawableTop[0][1] = getResources().getDrawable(
                        R.drawable.sub_kcjj1_22_29);

                // 推荐课程
                drawableTop[1][0] = getResources().getDrawable(
                        R.drawable.sub_tjkc2_26_27);
                drawableTop[1][1] = getResources().getDrawable(
                        R.drawable.sub_tjkc1_26_27);
            } else {
                drawableTop[0][0] = getResources().getDrawable(
                        R.drawable.kccs_tab_ico1_current);
                drawableTop[0][1] = getResources().getDrawable(
                        R.drawable.kccs_tab_ico1);
                drawableTop[1][0] = getResources().getDrawable(
                        R.drawable.kccs_tab_ico2_over);
                drawableTop[1][1] = getResources().getDrawable(
                        R.drawable.sub_tjkc2_26_27);
            }
            // Sends message 41 to the application's main handler when there is one; the cast needs
            // the host's application to be a CrashApplication.
            Handler handler = ((CrashApplication) getActivity()
                    .getApplication()).getMainHandler();
            if (handler != null) {
                handler.sendEmptyMessage(41);
            }
        } else {
            // The cached view may still be attached to its former container, and it is detached so
            // it can be returned and added again.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeViewInLayout(view);
            }
        }
        return view;
    }

    /**
     * Restyles the old tab before current is overwritten at the end: going from 0 to 1, btn[0]
     * gets drawableTop[0][1], btn[1] gets drawableTop[1][0], and current becomes 1.
     */
    private void changeTab(int newTab) {

        btn[current].setCompoundDrawablesWithIntrinsicBounds(null,
                drawableTop[current][1], null, null);
        btn[newTab].setCompoundDrawablesWithIntrinsicBounds(null,
                drawableTop[newTab][0], null, null);
        if (isPad) {
            btn[current].setBackgroundResource(R.drawable.leftbar);
            btn[current].setTextColor(0xff808080);
            btn[newTab].setBackgroundColor(0xff4682b4);
            btn[newTab].setTextColor(0xffffffff);
        } else {
            btn[current].setBackgroundColor(0xff1275ae);
            btn[current].setTextColor(0xffffffff);
            btn[newTab].setBackgroundColor(0xff005478);
            btn[newTab].setTextColor(0xff3cfffe);
        }

        // Only tab 0 puts the course fragment back into frame_content.
        if (newTab == 0) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.frame_content, courseFragment).commit();
        }
        current = newTab;
    }

    /**
     * Failures such as having no focused view are logged and not passed on.
     */
    private void hideInput() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            Log.e("tag", e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        // The back, search and cancel ids are wired only in the phone layout; both layouts wire
        // the two tab buttons.
        switch (v.getId()) {
        case R.id.back:
            if (listener != null)
                listener.OnPadMarketFragmentBack();
            break;
        case R.id.search:
            topView1.setVisibility(View.INVISIBLE);
            topView2.setVisibility(View.VISIBLE);
            break;
        case R.id.mycourse:
            // Skipping a tab that is already selected avoids replacing the course fragment again
            // and restyling a button against itself.
            if (current != 0)
                changeTab(0);
            break;
        case R.id.recommend:
            if (current != 1)
                changeTab(1);
            break;
        case R.id.page_search_cancel:
            // Clearing the text fires the watcher, so an empty search runs before the search bar
            // is hidden.
            edit.setText("");
            topView1.setVisibility(View.VISIBLE);
            topView2.setVisibility(View.GONE);
            hideInput();
            break;
        }

    }
}
