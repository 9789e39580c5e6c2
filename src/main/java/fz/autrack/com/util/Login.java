/*
 * Signs users in against remote services, keeps the result in the shared static Whatyurls.info,
 * and caches the last login in a JSON file. loginTest posts credentials to get a session and a
 * site list, then hands a lone site to oneSite, which reads the session and credentials it left in
 * the fields. loginCheck posts an MD5-hashed password, fills a multi-site JGInfo and writes the
 * raw reply to the cache file through record. readLoginCache rebuilds Whatyurls.info from that
 * file, using the site index that updateChoice can change. recordUser and deleteUsr keep
 * saved-account rows in the local databases, and outcomes reach callers as int codes and Handler
 * messages 0, 1 or 4.
 */
package fz.autrack.com.util;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnorio.db.MydbUtil;
import com.jalnorio.whatykt.items.RecordItem;
import com.jalnorio.whatykt.items.Urls;
import com.jalnorio.whatykt.util.SendData;

import fz.autrack.com.db.CoursedbUtil;
import fz.autrack.com.item.Whatyurls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Login {

    private Context context;
    /**
     * Written by loginTest and read later by oneSite, so oneSite is only meaningful after
     * loginTest has parsed a successful reply.
     */
    private String session = "", username = "", password = "";
    /**
     * Sites from the last successful loginTest reply, in reply order; rebuilt on each such reply.
     */
    private ArrayList<JGInfos> list;

    public Login(Context context) {
        this.context = context;
    }

    /**
     * Removes the saved account by its key, then the course rows stored under the account's name,
     * so neither table keeps rows for a deleted account.
     */
    public void deleteUsr(RecordItem item) {
        MydbUtil mud = new MydbUtil(context);
        mud.open();
        mud.delete(item.getKey());
        mud.close();
        deleteItem(item);
    }

    private void deleteItem(RecordItem item) {
        CoursedbUtil dbUitl = CoursedbUtil.getIntence(context);
        dbUitl.open();
        dbUitl.deleteUsrCourse(item.getName());
        dbUitl.close();
    }

    /**
     * Upserts a saved account keyed on the pair (usrname, jg): if a row matches, its password and
     * title are updated; if not, a new row is created. Note that update takes the jg value as its
     * row id, while create takes usrname, password, jg, title in that order.
     */
    public void recordUser(String usrname, String jg, String passowrd, String jgtitle) {
        MydbUtil mud = new MydbUtil(context);
        mud.open();
        Cursor cur = mud.getCursorArgs(new String[]{mud.getKEY()}, new String[]{usrname, jg});

        if (cur.getCount() > 0) {
            int index = cur.getColumnIndexOrThrow(mud.getKEY());
            String id = cur.getString(index);
            mud.update(id, usrname, passowrd, jgtitle);
        } else {
            mud.create(usrname, passowrd, jg, jgtitle);
        }

        cur.close();
        mud.close();
    }

    /**
     * Every network call in this class goes through here, so every request uses the same SendData
     * settings, including the trailing true flag.
     */
    private String getData(String url, List<NameValuePair> params) throws Exception {
        return SendData.sendData(url, params, context, true);
    }

    /**
     * Returns 0 or 1 from oneSite when the reply lists exactly one site, 2 when it lists none or
     * several, and 1 on a rejected login or any exception. Rejection sends message 1; exceptions,
     * including any thrown inside oneSite, send message 4 with a text in obj.
     */
    public int loginTest(String username, String password, Handler handler) {
        String url = "http://203.0.113.10:9201/getUserSiteByMobile";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        this.username = username;
        this.password = password;

        try {
            String data = getData(url, params);
            JSONObject obj = new JSONObject(data);

            // Both checks compare exact strings, so a reply of "true" instead of "True" counts as
            // a failed login.
            if (obj.getString("isSuccess").equals("True") &&
                    obj.getString("msg").equals("OK")) {
                session = obj.getString("sessionId");
                JSONArray array = obj.getJSONArray("siteDtos");

                int length = array.length();
               // Example: one site gives length 1 and goes straight to oneSite; three sites return
               // 2 with list filled for the caller; an empty array returns 2 before list is
               // rebuilt.
               if(length==0){
                   return 2;
               }
                list = new ArrayList<JGInfos>();
                for (int i = 0; i < length; i++) {
                    JSONObject obj1 = array.getJSONObject(i);
                    // Only the title, code and domain come from the reply; the other JGInfos
                    // fields that oneSite passes on keep whatever values a new JGInfos holds.
                    JGInfos item = new JGInfos();
                    item.JGTitle = obj1.getString("name");
                    item.JGID = obj1.getString("code");
                    item.JGURL = obj1.getString("domain");
                    list.add(item);
                }


                return length == 1 ? oneSite(list.get(0), handler) : 2;
            } else {
                handler.sendEmptyMessage(1);
                return 1;
            }
        } catch (ConnectTimeoutException e) {
            Message msg = new Message();
            msg.what = 4;
            msg.obj = "登录超时，请稍后重试";
            handler.sendMessage(msg);
        } catch (SocketTimeoutException e) {
            Message msg = new Message();
            msg.what = 4;
            msg.obj = "登录超时，请稍后重试";
            handler.sendMessage(msg);
        } catch (Exception e) {
            Message msg = new Message();
            msg.what = 4;
            msg.obj = "登录失败，请稍后重试";
            handler.sendMessage(msg);
        }

        return 1;
    }

    /**
     * Exchanges the session from loginTest and the site code for an access token, then sets
     * Whatyurls.info to a one-slot JGInfo and sends message 0. A reply that is not "True"/"OK"
     * sends message 1 and returns 1. JSON or network errors are thrown to loginTest.
     */
    private int oneSite(JGInfos item, Handler handler) throws Exception {
        String url = "http://203.0.113.10:9201/loginByMobile";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sessionId", session));
        params.add(new BasicNameValuePair("siteCode", item.JGID));

        String data = getData(url, params);
        JSONObject obj = new JSONObject(data);
        int i = 0;

        if (obj.getString("isSuccess").equals("True") &&
                obj.getString("msg").equals("OK")) {
            // This path has no nickname or photo in its reply, so both are set empty; the student
            // id is the username inside ssoUserDto.
            JGInfo tempjginfor = new JGInfo();//jg info
            tempjginfor.initInfo(1);
            tempjginfor.username = username;
            tempjginfor.password = password;
            tempjginfor.loginToken = obj.getString("accessToken");
            obj = obj.getJSONObject("ssoUserDto");
            tempjginfor.nickName = "";
            tempjginfor.headphotoURL = "";
            tempjginfor.studentId = obj.getString("username");

            // Slot 0 gets fixed values: a device limit of 0, watermark shown, and role 1.
            tempjginfor.setInfoValue(0, item.JGURL, item.JGID, item.JGTitle,
                    item.JGProxyURL, item.themeURL,
                    item.commitRecordAct, item.selectCourseAct,
                    item.getSelectedCourseAct, item.getRecCourseCategoryAct,
                    item.getRecCoursesAct, item.getCourseMsgAct,
                    item.getPublicMsgAct, item.commitDownloadTimeAct,
                    0, false, 1,item.getSelectedCourseCategoryInfoAct);
            Whatyurls.info = tempjginfor;
            handler.sendEmptyMessage(0);
        } else{
            i = 1;
            handler.sendEmptyMessage(1);
        }

        return i;
    }

    /**
     * Returns the lowercase hex MD5 of text, or an empty string when no MD5 digest is available.
     */
    private String MD5(String text) {
        MessageDigest msgDigest = null;

        try {
            msgDigest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // each char is truncated to its low byte
        char[] charArray = text.toCharArray();
        byte[] bytes = new byte[charArray.length];
        for (int i = 0; i < charArray.length; i++) {
            bytes[i] = (byte) charArray[i];
        }

        byte[] md5Byte = msgDigest.digest(bytes);

        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Byte.length; i++) {
            // Masking turns a negative byte into 0 to 255, e.g. byte -1 becomes 255 and prints
            // "ff". Values below 16 get a leading zero so each byte is two digits, e.g. 10 becomes
            // "0a", giving 32 characters for the 16-byte digest.
            int val = md5Byte[i] & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }

        return hexValue.toString();
    }

    /**
     * Posts the password as given, with no hashing, and only reports: message 0 when loginStatus
     * is "1", message 1 for any other status, a null reply or any exception.
     */
    public void login(String username, String password, Handler handler) {
        String url = Urls.yu + "/fzxxzx/terminalLogin.action";

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("username", username));
            params.add(new BasicNameValuePair("passwd", password));

            String data = getData(url, params);
            if (data != null) {
                JSONObject jsonobj = new JSONObject(data);
                String status = jsonobj.getString("loginStatus");
                if (status.equals("1")) {
                    handler.sendEmptyMessage(0);
                    return;
                }
            }
        } catch (ConnectTimeoutException e) {
            handler.sendEmptyMessage(1);
            return;
        } catch (SocketTimeoutException e) {
            handler.sendEmptyMessage(1);
            return;
        } catch (Exception e) {
            handler.sendEmptyMessage(1);
            return;
        }

        handler.sendEmptyMessage(1);
    }

    /**
     * Full sign-in that hashes the password first. Returns 0 with no Handler message after filling
     * Whatyurls.info and writing the cache, 2 when the site array is empty, and 1 otherwise. A
     * non-"1" status sends message 1, a null reply sends nothing, and exceptions send message 4
     * with text in obj.
     */
    public int loginCheck(String username, String password, Handler handler) {
        String url = Urls.yu + "/fzxxzx/terminalLogin.action";

        try {
            String s = MD5(password);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("username", username));
            params.add(new BasicNameValuePair("passwd", s));

            String data = getData(url, params);
            if (data != null) {

                JSONObject jsonobj = new JSONObject(data);

                String status = jsonobj.getString("loginStatus");

                if (status.equals("1")) {

                    JSONArray array = jsonobj.getJSONArray("JGInfo");

                    int length = array.length();
                    if(length==0){
                        return 2;
                    }
                    JGInfo tempjginfor = new JGInfo();//jg info
                    // One slot per site, filled in reply order, so slot i matches JGInfo entry i
                    // of the cached reply; readLoginCache depends on that when it picks an entry
                    // by index.
                    tempjginfor.initInfo(length);
                    tempjginfor.username = username;
                    // The hash is stored, not the plain password, and the token check in
                    // readLoginCache later sends it as passwdMD5.
                    tempjginfor.password = s;
                    tempjginfor.studentId = jsonobj.getString("studentID");
                    tempjginfor.loginToken = jsonobj.getString("loginToken");
                    tempjginfor.nickName = jsonobj.getString("nickName");
                    tempjginfor.headphotoURL = jsonobj.getString("headphotoURL");

                    for (int i = 0; i < length; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // Defaults for a site: a device limit of 0 if limitDevMax does not parse,
                        // role 1 if userRole does not parse, and watermark shown unless the field
                        // is exactly "false".
                        int v = 0, role = 1;
                        boolean isShow = true;
                        Exception exc = null;
                        String tmp = obj.getString("limitDevMax");
                        boolean is = false;

                        try {
                            v = Integer.parseInt(tmp);
                        } catch (Exception e) {
                            exc = e;
                            is = true;
                        }

                        if (is) {
                            Log.e("tag", exc.toString());
                        }

                        try {
                            role = Integer.parseInt(obj.getString("userRole"));

                        } catch (Exception e) {
                            Log.e("tag", e.toString());
                        }

                        tmp = obj.getString("isShowWaterMark");
                        if (tmp.equals("false")) {
                            isShow = false;
                        }
                        // This key may be absent and then becomes an empty string; every other key
                        // read with getString must exist, or the JSONException ends the whole
                        // login with message 4.
                        if(obj.has("getSelectedCourseCategoryInfoAct")){
                            tmp=obj.getString("getSelectedCourseCategoryInfoAct");
                        }else{
                            tmp="";
                        }
                        tempjginfor.setInfoValue(i, obj.getString("JGURL"),
                                obj.getString("JGID"), obj.getString("JGTitle"),
                                obj.getString("JGProxyURL"), obj.getString("themeURL"),
                                obj.getString("commitRecordAct"), obj.getString("selectCourseAct"),
                                obj.getString("getSelectedCourseAct"), obj.getString("getRecCourseCategoryAct"),
                                obj.getString("getRecCoursesAct"), obj.getString("getCourseMsgAct"),
                                obj.getString("getPublicMsgAct"), obj.getString("commitDownloadTimeAct"),
                                v, isShow, role,tmp);
                    }
                    Whatyurls.info = tempjginfor;
                    // The full raw reply is cached so readLoginCache can later rebuild any site
                    // entry from it; index starts at 0.
                    record(data, username, s);//login record
                    return 0;
                } else {
                    handler.sendEmptyMessage(1);
                    return 1;
                }

            }
        } catch (ConnectTimeoutException e) {
            Message msg=new Message();
            msg.what=4;
            msg.obj="登录超时，请稍后重试";
            handler.sendMessage(msg);
        } catch (SocketTimeoutException e) {
            Message msg=new Message();
            msg.what=4;
            msg.obj="登录超时，请稍后重试";
            handler.sendMessage(msg);
        } catch (Exception e) {
            Message msg=new Message();
            msg.what=4;
            msg.obj="登录失败，请稍后重试, "+e.getMessage();
            handler.sendMessage(msg);
        }

        return 1;
    }

    /**
     * Rewrites only the index field of the cache file, choosing which JGInfo entry readLoginCache
     * restores. Nothing happens when the file is missing, and errors are only logged.
     */
    public void updateChoice(int index) {
        try {
            File logincache = new File(Whatyurls.SPATH + "html/jalnorioData/_logins.xml");

            if (logincache.exists()) {
                // The whole file is read into one buffer sized from its length, then decoded with
                // the platform default charset.
                int len = (int) logincache.length();
                byte[] buffer = new byte[len];
                FileInputStream fin = new FileInputStream(logincache);
                fin.read(buffer);
                fin.close();
                String data = new String(buffer);
                JSONObject obj = new JSONObject(data);
                obj.put("index", index);

                FileOutputStream fout = new FileOutputStream(logincache);
                fout.write(obj.toString().getBytes());
                fout.flush();
                fout.close();
            }
        } catch (Exception e) {
            Log.e("tag", e.toString());
        }
    }

    /**
     * Overwrites the cache file with one JSON object holding username, password, index 0 and the
     * raw login reply as a string. Errors are only logged, so a login can succeed without a cache.
     */
    private void record(String data, String usrname, String passowrd) {
        try {
            File logincache = new File(Whatyurls.SPATH + "html/jalnorioData/_logins.xml");

            FileOutputStream fout = new FileOutputStream(logincache);
            JSONObject obj = new JSONObject();
            obj.put("username", usrname);
            obj.put("password", passowrd);
            obj.put("index", 0);
            obj.put("data", data);
            fout.write(obj.toString().getBytes());
            fout.flush();
            fout.close();
        } catch (Exception e) {
            Log.e("tag", e.toString());
        }
    }

    /**
     * Asks the server whether the cached token is still valid. A request that throws counts as
     * valid and returns true, while a reply that is not JSON throws to the caller.
     */
    boolean checkToken(List<NameValuePair> params) throws Exception {
        String url = Urls.yu + "/fzxxzx/checkToken.action";
        String str = "";
        try {
            str = getData(url, params);
        } catch (Exception e) {
            return true;
        }

        JSONObject obj = new JSONObject(str);
        // Only the exact string "true" passes; anything else is logged with the reply and returns
        // false.
        if (!obj.getString("success").equals("true")) {
            Log.e("tagg", "check token fail, " + str);
            return false;
        }

        return true;
    }

    /**
     * Rebuilds Whatyurls.info from the cache file using the entry chosen by index. Returns false
     * when the file is missing or any field fails to parse. When a network is up and slot 0 has a
     * device limit of 1, the token is checked and the file is deleted if the check fails.
     */
    public boolean readLoginCache() throws Exception {
        File logincache = new File(Whatyurls.SPATH + "html/jalnorioData/_logins.xml");

        try {
            if (!logincache.exists()) {
                return false;
            }

            int len = (int) logincache.length();
            byte[] buffer = new byte[len];

            FileInputStream fin = new FileInputStream(logincache);
            fin.read(buffer);
            fin.close();

            String data = new String(buffer);
            JSONObject obj = new JSONObject(data);
            String tmp = obj.getString("data");
            JSONObject cobj = new JSONObject(tmp);
            int index = obj.getInt("index");
            // An index outside the cached array throws here and returns false. Example: index 1
            // with a one-site reply fails.
            JSONObject ccobj = cobj.getJSONArray("JGInfo").getJSONObject(index);


            Whatyurls.info = new JGInfo();
            // Only the chosen site is restored, so the rebuilt JGInfo always has one slot and the
            // selected site is slot 0.
            Whatyurls.info.initInfo(1);
            Whatyurls.info.nickName = cobj.getString("nickName");
            Whatyurls.info.username = obj.getString("username");
            Whatyurls.info.password = obj.getString("password");
            Whatyurls.info.loginToken = cobj.getString("loginToken");
            Whatyurls.info.studentId = cobj.getString("studentID");

            boolean isShow=true;
            int role=1;
            tmp = ccobj.getString("isShowWaterMark");
            if (tmp.equals("false")) {
                isShow = false;
            }

            try {
                role = Integer.parseInt(ccobj.getString("userRole"));

            } catch (Exception e) {
                Log.e("tag", e.toString());
            }
            if(ccobj.has("getSelectedCourseCategoryInfoAct")){
                tmp=ccobj.getString("getSelectedCourseCategoryInfoAct");
            }else{
                tmp="";
            }
            Whatyurls.info.setInfoValue(0, ccobj.getString("JGURL"),
                    ccobj.getString("JGID"),
                    ccobj.getString("JGTitle"),
                    ccobj.getString("JGProxyURL"),
                    ccobj.getString("themeURL"),
                    ccobj.getString("commitRecordAct"),
                    ccobj.getString("selectCourseAct"),
                    ccobj.getString("getSelectedCourseAct"),
                    ccobj.getString("getRecCourseCategoryAct"),
                    ccobj.getString("getRecCoursesAct"),
                    ccobj.getString("getCourseMsgAct"),
                    ccobj.getString("getPublicMsgAct"),
                    ccobj.getString("commitDownloadTimeAct"),
                    ccobj.getInt("limitDevMax"), isShow, role,tmp);
        } catch (Exception e) {
            Log.e("tag", e.toString());
            return false;
        }

        //check token
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("studentID", Whatyurls.info.studentId));
        params.add(new BasicNameValuePair("passwdMD5", Whatyurls.info.password));
        params.add(new BasicNameValuePair("loginToken", Whatyurls.info.loginToken));

        // Without a connected network the token is not checked, so the cached login is accepted as
        // it stands.
        if (checkNetwork()) {
            if (Whatyurls.info.getlimitDevMax(0) == 1) {
                if (!checkToken(params)) {
                    logincache.delete();
                    return false;
                }
            }
        }

        // Even after a successful parse, an empty username or an empty JGID in slot 0 makes the
        // result false.
        return !Whatyurls.info.username.equals("") && !Whatyurls.info.info[0].JGID.equals("");
    }

    /**
     * True as soon as any network the system reports is in the CONNECTED state; otherwise false.
     */
    private boolean checkNetwork() {
        boolean nflag = false;
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netinfo_arry = conMan.getAllNetworkInfo();
        for (int i = 0; i < netinfo_arry.length; i++) {
            if (netinfo_arry[i].getState() == NetworkInfo.State.CONNECTED) {
                nflag = true;
                break;
            }
        }

        return nflag;
    }
}
