/*
 * Shows the recommendation types held in MainItemFragment.tlist as tiles and returns the tapped
 * type's index to the caller. Entry 0 fills the fixed "all" view and the rest become 60 dp tiles
 * in a row. The "index" extra marks the current choice passed to each tile. A tap sets RESULT_OK
 * with "current" and finishes, while back and tv finish with no result set.
 */
package com.jalnorio.whatykt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.fragment.MainItemFragment;
import com.jalnorio.whatykt.items.RecommondType;
import com.jalnorio.whatykt.view.TypeItemView;

import java.util.ArrayList;

public class MainMenuActivity extends Activity {
	@Override
	public void onResume() {
		super.onResume();
		String classTag = this.getClass().getName();
		// The page name is the simple class name, reported to analytics on resume and pause.
		String pageName = classTag.substring(classTag.lastIndexOf(".") + 1,
				classTag.length());
		MobclickAgent.onPageStart(pageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		String classTag = this.getClass().getName();
		String pageName = classTag.substring(classTag.lastIndexOf(".") + 1,
				classTag.length());
		MobclickAgent.onPageEnd(pageName);
		MobclickAgent.onPause(this);
	}

	private ArrayList<RecommondType> list;

	private int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_more_activity);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainMenuActivity.this.finish();
			}
		});
		findViewById(R.id.tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainMenuActivity.this.finish();
			}
		});
		// The launching Intent must carry extras with "index"; it marks which tile TypeItemView
		// shows as selected.
		current = getIntent().getExtras().getInt("index");
		// Uses the same list object the fragment holds; an empty list leaves the screen with no
		// tiles.
		list = MainItemFragment.tlist;
		if(!list.isEmpty()){
			TypeItemView all = (TypeItemView) findViewById(R.id.all);
			RecommondType item = list.get(0);
			all.setData(item, current, 0);
			all.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					click(0);
				}
			});
			ViewGroup group = (ViewGroup) findViewById(R.id.group);
			// Starts at 1 because entry 0 is already bound to the "all" view.
			for (int i = 1; i < list.size(); i++) {
				RecommondType item1 = list.get(i);
				TypeItemView v = new TypeItemView(this);
				v.setData(item1, current, i);
				final int index = i;
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						click(index);
					}
				});
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						new ViewGroup.LayoutParams(dip2px(60), dip2px(60)));
				layoutParams.leftMargin = 0;
				layoutParams.rightMargin = dip2px(2);
				group.addView(v, layoutParams);
			}
		}
	}

	/**
	 * The chosen position goes back under "current" with RESULT_OK and the screen closes.
	 */
	private void click(int index) {
		Intent intent = new Intent();
		intent.putExtra("current", index);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private int current;
}
