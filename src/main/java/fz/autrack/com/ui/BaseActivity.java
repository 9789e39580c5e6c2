/*
 * Base for playback screens that track study time on course items: lecture is the parent ImsItem
 * and clecture the current child whose time, status and position are updated. isSco() picks
 * clecture among lecture's children. addStudyTime() then adds elapsed time, sets completed or
 * incomplete against the part ratio, and records the position in clecture, lecture and the
 * application adapter's root item. The String overload parses and re-formats "HH:mm:ss.f"
 * counters, and onCreate() sizes thumbnails from the screen.
 */
package fz.autrack.com.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Window;

import com.jalnorio.whatykt.CrashApplication;

import fz.autrack.com.adapter.ImsAdapter;
import fz.autrack.com.item.ImsItem;
import fz.autrack.com.item.ListItem;
import fz.autrack.com.util.NetUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

//作为基类
public abstract class BaseActivity extends Activity{
	/**
	 * pstart marks when the last wait began; plong holds the waited milliseconds to subtract from
	 * the next addition.
	 */
	protected long pstart=0,plong=0;
	protected Handler handler;
	protected double part;//100%,
	protected ImsItem lecture,clecture;
	protected int videoLen;
	protected boolean isSingle;
	private ImsAdapter adapter;
	protected int landH,landW;
	
	protected void addStudyTime(long add,boolean waiting,int currentWeb,List<ListItem> showList,SparseIntArray array,int showTime){
		if(waiting){
			long pend=System.currentTimeMillis();
			plong=pend-pstart;
			pstart=pend;			
		}
		// Example: an add of 5000 after a 2000 ms wait gives madd 3000. If the wait covers the
		// whole add, nothing is updated.
		long madd=add-plong;
		plong=0;
		if(madd>0){
			Object[] value=addStudyTime(madd,clecture.total);
			clecture.total=value[0].toString();
			Log.i("tag", clecture.sid+"'s total time add "+madd/1000 +", to "+ clecture.total);
			// Once an item is completed, its status is not evaluated again.
			if(!clecture.status.equals("completed")){	
				if (isSingle){
					// Single-item mode compares the item's whole accumulated total in ms with
					// videoLen*part.
					if((long)value[1]>=videoLen*part)
						clecture.status="completed";
					else 
						clecture.status="incomplete";
				}
				else{
					int next=currentWeb;
					if (array!=null){
						// array maps the current page index to a showList index. Without an entry
						// the loop walks back to lower pages; if none down to 0 has one, the item
						// is marked completed and the method returns before session, uncommit and
						// location are updated.
						next=array.get(currentWeb,-1);
						if(next==-1){
							while(next==-1 &&currentWeb>0){
								currentWeb--;
								next=array.get(currentWeb,-1);
							}
						}
						if(next==-1){
							clecture.status="completed";
							return;
						}
					}
					next++;

					// next 0 (array null and currentWeb -1) marks completed, a negative next
					// returns with no change, and both skip the later counters.
					if(next<1){
						if (next>=0)
							clecture.status="completed";
						return;
					}
					long d;
					// d is the length of the slide in ms. Example: times 30 s and 90 s give 60000,
					// so with part 0.8 the total must exceed 48000. The last slide runs to
					// videoLen.
					if(next<showList.size()){
						d=(showList.get(next).getTime()-showList.get(next-1).getTime())*1000;							
					}else{
						d=videoLen-showList.get(showList.size()-1).getTime()*1000;
					}
					if((long)value[1]>d*part)
						clecture.status="completed";
					else 
						clecture.status="incomplete";
					Log.e("tag", value[1]+", "+d+", "+part+", "+d*part);
				}
			}
			// The session and uncommitted counters get the full add, not madd.
			clecture.session=addStudyTime(add,clecture.session)[0].toString();
			clecture.uncommit=addStudyTime(add,clecture.uncommit)[0].toString();
			
			if(showTime>0 ){
				// Within 10 s of the end the resume position resets to 0; otherwise it is stored
				// in whole seconds.
				if(videoLen-showTime<10000)
					clecture.location="0";
				else{					
					clecture.location=showTime/1000+"";
				}
			}
			((ImsItem) adapter.getTreeId(0)).location=clecture.sid;
			lecture.location=clecture.sid;
		}
	}
	/**
	 * Hours wrap at 24; for example 3723000 ms gives 01:02:03.
	 */
	protected String formatTime(long mss){
		long hours = (mss % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
		long minutes = (mss % (1000 * 60 * 60)) / (1000 * 60);
		long seconds = (mss % (1000 * 60)) / 1000;
		String hs,ms,ss;
		if(hours>=10)
			hs=""+hours;
		else hs="0"+hours;
		if(minutes>=10)
			ms=""+minutes;
		else ms="0"+minutes;
		if(seconds>=10)
			ss=""+seconds;
		else ss="0"+seconds;
		return hs + ":" + ms + ":" + ss;
	}
	//返回一个Object，包括string和long
	protected Object[] addStudyTime(long add,String time){
		Object[] value = new Object[2];
		// The fraction is dropped before adding. Example: "00:01:05.3" plus 2500 becomes 67500 ms
		// and is returned as ["00:01:07.5", 67500]. A parse failure returns null.
		if(time.contains("."))
			time=time.substring(0, time.indexOf("."));
		try {
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss",Locale.CHINA);
			Date mydate = df.parse(time);			
			Calendar cal = Calendar.getInstance();
			cal.setTime(mydate);
			
			long mss=(long)cal.get(Calendar.SECOND);
			mss=mss+(long)cal.get(Calendar.MINUTE)*60;
			mss=mss+(long)cal.get(Calendar.HOUR_OF_DAY)*60*60;
			mss=mss*1000+add;
			value[1]=mss;
			String t=String.valueOf((float)(mss%1000)/1000);
			value[0]=formatTime(mss)+"."+t.charAt(2);
			
		} catch (Exception e) {
			Log.e("tag", "add time error "+e.toString());
			return null;
		}
		return value;
	}
	protected boolean isSco(String sid,List<ListItem> showList,int currentShow,SparseIntArray array,String pre){
		if(isSingle)
			return true;
		try{			
			String name=sid;
			// Image names lose ".jpg" and what follows, so "p3.jpg" matches children whose sid
			// contains "p3.htm" or "pre_p3".
			if(sid.contains(".jpg"))
				name=sid.substring(0, sid.indexOf(".jpg"));
			
			List<ImsItem> list=ImsAdapter.manager.getChildren(lecture);
			for(int i=0;i<list.size();i++){
				ImsItem ks=list.get(i);
				// Without a page map only an exact sid matches, and a non-SCO match stops the
				// search with false; with a map, non-SCO matches are skipped. Any exception yields
				// false.
				if(array==null){
					if(ks.sid.equals(sid)){
						if(ks.sco){
							clecture=ks;
							Log.i("tag", "set sid to "+clecture.sid);
							return true;
						}
						else return false;
					}
				}	
				else if(ks.sid.contains(name+".htm")||(pre!=null&&ks.sid.contains(pre+"_"+name))){
					if(ks.sco){
						clecture=ks;
						Log.i("tag", "set sid to "+clecture.sid);
						return true;
					}
				}
			}      			
		}catch (Exception e) {
			return false;
		}
		return false;
	}
	
	protected String getHtml_data(String url,int ms){
		String content=NetUtil.getHtml_data(url);
		// With ms 0, an empty page also sends message 7 to handler with the text "error reading
		// media.xml".
		if (content.isEmpty()&&ms==0){
	      	Message msg=new Message();
	     	msg.what= 7;
	     	msg.obj="读取media.xml出错";
	     	handler.sendMessage(msg);
		}
		return content;
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//禁止休眠
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		DisplayMetrics dm = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm);   
         density=dm.density;
         // Example: 1080x1920 at density 3 gives l 1080 and landH 360, since the 120 dp floor is
         // also 360, so landW is 478, a 4:3 size.
         int l=dm.widthPixels>dm.heightPixels?dm.heightPixels:dm.widthPixels;
         //不小于dip2px(120)
         landH=l/3;
         if (landH<dip2px(120))
         	landH=dip2px(120);
         landW=(int) (landH*1.33);    
		
		adapter = ((CrashApplication) getApplication())	.getImsAdapter();
	}
  
	/**
	 * density is set in onCreate before dip2px is first used; dip2px rounds by adding 0.5 before
	 * truncating.
	 */
	private float density;
    private int dip2px( double dpValue) {   
         return  (int) (dpValue * density + 0.5);   

    } 
}
