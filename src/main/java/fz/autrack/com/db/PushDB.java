/*
 * Stores push messages in a SQLite database and table both named pushmsg. Each row is stamped with
 * Whatyurls.info.studentId and getJGID(0), which together scope the rows. The constructor opens
 * the handle at once, readable or writable, and every method uses it until close(). getData loads
 * the current scope into a list plus an id-to-index map, while insert, delete, update and hasNew
 * add, remove, flag or count rows in that same scope.
 */
package fz.autrack.com.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fz.autrack.com.item.JPushItem;
import fz.autrack.com.item.Whatyurls;

import java.util.HashMap;
import java.util.List;

public class PushDB extends SQLiteOpenHelper
{
	private static int version = 1;
	private SQLiteDatabase mdb;

	public PushDB(Context context,boolean write)
	{
		// The write flag picks getWritableDatabase or getReadableDatabase. A readable handle may
		// reject insert, delete and update.
		super(context, "pushmsg", null, version);
		if(write)
			mdb=this.getWritableDatabase();
		else 
			mdb=this.getReadableDatabase();
	}
	private PushDB(Context context, String name, SQLiteDatabase.CursorFactory factory)
    {
		super(context, name, factory, version);
		mdb=this.getWritableDatabase();
    }
	
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Runs only when the database file is first made. Column order matters, because getData
    	// reads by position: _id at 0, then id through read at 1 to 6. back0 and back1 are never
    	// written here.
    	String sql = "create table if not exists pushmsg (" 
    	+  "_id integer primary key autoincrement,"
    	+  "id text," 
    	+  "title text," 
    	+  "author text," 
    	+  "date text," 
    	+  "content text,"
    	+  "read INTEGER,"
    	+  "userID text,"
    	+  "sitecode text,"
    	+  "back0 text," 
    	+  "back1 text" 
    	+");";
    	db.execSQL(sql); 	
    }
   
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
	}
	
	/** 读取当前用户的消息，按 id 去重 */
	public void getData(List<JPushItem> list,HashMap<String, Integer> map)
	{
		String selection = "userID=? and sitecode=?";
		String[] selectionArgs = {Whatyurls.info.studentId,Whatyurls.info.getJGID(0)};
		Cursor c = mdb.query("pushmsg", null, selection, selectionArgs, null, null, null);
		list.clear();
		map.clear();
		if(c.getCount()>0&&c.moveToFirst()) do
		{
			JPushItem item=new JPushItem();
			item.id=c.getString(1);
			item.title=c.getString(2);
			item.author=c.getString(3);
			item.date=c.getString(4);
			item.content=c.getString(5);
			int read=c.getInt(6);
			// Any nonzero read value counts as read.
			if(read==0)item.isRead=false;
			else item.isRead=true;
			
			if(!map.containsKey(item.id))	
			{
				map.put(item.id, list.size());
				list.add(item);
			}
		}while(c.moveToNext());
		c.close();
	}
	
	public void insert(String id,String title,String author,String date,String content,int read)
	{
		ContentValues values=new ContentValues();
		values.put("id", id);
		values.put("title", title);
		values.put("author", author);
		values.put("date", date);
		values.put("content", content);
		values.put("read", read);
		values.put("userID",Whatyurls.info.studentId);
		values.put("sitecode",Whatyurls.info.getJGID(0));
		mdb.insert("pushmsg",null , values);
	}
	
	public void delete(String id)
	{
		// Deletes every copy of that id within the current user and site.
		mdb.delete("pushmsg","id=? and userID=? and sitecode=?", new String[]{id,Whatyurls.info.studentId,Whatyurls.info.getJGID(0)});
	}
	
	public void update(String id,int read)
	{
		ContentValues values=new ContentValues();
		values.put("read", read);
		
		
		// Sets the read flag on all copies of the id in the current scope.
		mdb.update("pushmsg", values, "id=? and userID=? and sitecode=?", new String[]{id,Whatyurls.info.studentId,Whatyurls.info.getJGID(0)});
	}

	

	@Override
	public void close()
	{
		// Overrides the helper's close to shut only the held handle, and only if it is still open.
		if(mdb!=null&&mdb.isOpen())mdb.close();
	}
	
	public boolean hasNew()
	{
		boolean has=false;
		String userId=Whatyurls.info.studentId;
		String siteCode=Whatyurls.info.getJGID(0);
		// True when at least one row in the current scope has read stored as 0.
		Cursor c = mdb.query("pushmsg", null, "userID=? and sitecode=? and read=?",  new String[]{userId, siteCode, "0"}, null, null, null);
		if(c.getCount()>0) has=true;
		c.close();
		return has;
	}


}
