/*
 * Backs a list of locally stored courses, each row drawn from a map that holds a Course under
 * "course" and a selection flag under "select". Rows show cover, title, teacher and total time,
 * and in edit mode a check mark reflecting the flag. The cover is decoded straight from the
 * course's pic path; when that gives no bitmap and both pic and url are non-empty, an
 * AsyncBitmapLoader is started for the row's position with the adapter's handler. setEdit only
 * stores the mode, so it shows once rows are drawn again.
 */
package com.jalnorio.whatykt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorio.whatykt.R;

import fz.autrack.com.item.Course;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.AsyncBitmapLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class LocalFragmentAdapterNew extends BaseAdapter {

    private Context context;
    /**
     * Each map needs a Course under "course" and, when edit mode is on, a non-null "select" value
     * whose text "t" means checked.
     */
    private ArrayList<LinkedHashMap<String, Object>> list;
    /**
     * Edit mode, off after construction; read only by getView.
     */
    private boolean isEdit;
    private Handler handler;
    private BitmapFactory.Options options;

    public LocalFragmentAdapterNew(Context context, ArrayList<LinkedHashMap<String, Object>> list, Handler handler) {
        this.context = context;
        this.list = list;
        this.handler = handler;
        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        isEdit = false;
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // All rows share one layout, so the framework recycles any row view for any position.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The course is read before the view is inflated; a map without "course" gives null and
        // fails at the first field access below.
        Course item = (Course) list.get(position).get("course");
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.local_fragment_item_new, null);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        ImageView check = (ImageView) convertView.findViewById(R.id.check);
        TextView text = (TextView) convertView.findViewById(R.id.title);
        TextView tv_teacher = (TextView) convertView.findViewById(R.id.tv_teacher);
        tv_teacher.setText(item.teacher);

        text.setText(item.coursename);
        TextView tv_pb = (TextView) convertView.findViewById(R.id.tv_pb);
        // A null or empty total time shows a fixed placeholder text instead.
        if (item.totalTime != null && item.totalTime.length() > 0) {
            tv_pb.setText(item.totalTime);
        } else {
            tv_pb.setText("未知");
        }

        if (isEdit) {
            check.setVisibility(View.VISIBLE);
            // Any "select" value other than "t" draws the unchecked radio image; a missing key
            // throws on toString.
            if (list.get(position).get("select").toString().equals("t")) {
                check.setBackgroundResource(R.drawable.radio2_53_55);
            } else {
                check.setBackgroundResource(R.drawable.radio1_53_55);
            }
        } else {
            check.setVisibility(View.GONE);
        }

        Bitmap tempBitmap = BitmapFactory.decodeFile(item.pic, options);
        if (tempBitmap != null) {
            image.setImageBitmap(tempBitmap);
        } else {
            // The test image stays in place until the async loader delivers a bitmap through the
            // handler.
            image.setImageResource(R.drawable.img_course_for_test);
            // 异步加载
            if ((item.pic != null && item.pic.length() > 0) && (item.url != null && !item.url.isEmpty())) {
                // The row position is passed along so the loaded result can be matched to its row.
                AsyncBitmapLoader imageLoader = new AsyncBitmapLoader(handler, position, false);
                imageLoader.loadBitmap(item.url);
            }
        }
        return convertView;
    }

    class ViewHolder {
        ImageView image;
        ImageView check;
        TextView title;
        TextView tv_teacher;
        TextView tv_pb;
    }

    /**
     * Maps a cover URL to a .jpg path, preferring a local copy: for ".../x/name.png" it checks
     * Whatyurls.SPATH + "html/jalnorioData/wats/name.jpg" and returns its absolute path if
     * present, otherwise ".../x/name.jpg".
     */
    private String getImageUrl(String cover) {
        String watfname = "";
        try {
            // Takes the text between the last slash and the last dot; with no dot, or a dot before
            // the last slash, the end index is below the start, substring throws, and the method
            // returns null.
            watfname = cover.substring(cover.lastIndexOf("/") + 1, cover.lastIndexOf("."));
        } catch (Exception e) {
            Log.e("tag", e.toString());
            return null;
        }
        String temp = cover.substring(0, cover.lastIndexOf("."));
        File file = new File(Whatyurls.SPATH + "html/jalnorioData/wats/" + watfname + ".jpg");
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            return temp + ".jpg";
        }
    }

}
