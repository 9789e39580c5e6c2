/*
 * Holds the logged-in user's account strings and an array of per-organization JGInfos records.
 * initInfo sizes the array, setInfoValue fills one slot, the getters read a slot by index, and
 * resetJGs shrinks the array to one chosen record. Every getter except getJGLen throws
 * NullPointerException before initInfo runs. They throw ArrayIndexOutOfBoundsException for an
 * index outside the array.
 */
package fz.autrack.com.util;

import com.jalnorio.whatykt.items.Urls;

/*
 * 用来记录学校的信息
 */
public class JGInfo {

	public String username;
	public String studentId;
	public String loginToken;
	public String nickName;
	public String headphotoURL;
	public String password;

	/**
	 * This stays null until initInfo runs, and getJGLen reports 0 in that case.
	 */
	public JGInfos[] info;

	/**
	 * Fields start as empty strings, not null, so callers such as InitMain.init can call length()
	 * on them without a null check.
	 */
	public JGInfo() {
		username = "";
		studentId = "";
		loginToken = "";
		nickName = "";
		headphotoURL = "";
		password = "";
	}

	/**
	 * Replaces any existing array. Each slot starts with empty strings and role 1 from the JGInfos
	 * constructor.
	 */
	public void initInfo(int len) {
		info = new JGInfos[len];
		for (int i = 0; i < len; i++) {
			info[i] = new JGInfos();
		}
	}

	public int getJGLen() {
		return info == null ? 0 : info.length;
	}

	/* 提交下载历史的地址 */
	public String getCommitDownloadTimeAct(int index) {
		return info[index].commitDownloadTimeAct;
	}

	/* 获取推荐课程列表地址 */
	public String getRecCoursesAct(int index) {
		return info[index].getRecCoursesAct;
	}

	/* 获取推荐课程目录的地址 */
	public String getRecCourseCategoryAct(int index) {
		return info[index].getRecCourseCategoryAct;
	}

	/* 提交录播数据库的地址 */
	public String getCommitUrl(int index) {
		// Returns the commitRecordAct field, which is never empty once setInfoValue or resetJGs
		// has filled the slot.
		return info[index].commitRecordAct;
	}

	/* 获取机构的ID */
	public String getJGID(int index) {
		// Index 0 is the organization that InitMain and JPush treat as current.
		return info[index].JGID;
	}

	/* 获取用户类型 */
	public int getRole(int index) {
		return info[index].role;
	}

	/* 获取账号最多登陆数 */
	public int getlimitDevMax(int index) {
		return info[index].limitDevMax;
	}

	/* 获取机构的名称 */
	public String getJGTitle(int index) {
		return info[index].JGTitle;
	}

	/* 获取是否显示水印 */
	public boolean getShowWater(int index) {
		return info[index].isShowWaterMark;
	}

	/* 获取已选课程的地址 */
	public String getSelectedCourse(int index) {
		return info[index].getSelectedCourseAct;
	}

	/* 获取已选课程目录信息的地址 */
	public String getSelectedCourseCategoryInfoAct(int index) {
		return info[index].getSelectedCourseCategoryInfoAct;
	}

	/* 设置机构的数据 */
	public void setInfoValue(int index, String JGURL, String JGID,
			String JGTitle, String JGProxyURL, String themeURL,
			String commitRecordAct, String selectCourseAct,
			String getSelectedCourseAct, String getRecCourseCategoryAct,
			String getRecCoursesAct, String getCourseMsgAct, String getMsgAct,
			String commitDownloadTimeAct, int limitDevMax,
			boolean isShowWaterMark, int role,
			String getSelectedCourseCategoryInfoAct) {
		info[index].JGURL = JGURL;
		info[index].JGID = JGID;
		info[index].JGTitle = JGTitle;
		info[index].JGProxyURL = JGProxyURL;
		info[index].themeURL = themeURL;
		// An empty commitRecordAct is replaced by Urls.yu + "/ue/update/zhanhui". A null one
		// throws NullPointerException on length().
		if (commitRecordAct.length() > 0)
			info[index].commitRecordAct = commitRecordAct;
		else
			info[index].commitRecordAct = Urls.yu + "/ue/update/zhanhui";
		info[index].selectCourseAct = selectCourseAct;
		info[index].getSelectedCourseAct = getSelectedCourseAct;
		info[index].getRecCourseCategoryAct = getRecCourseCategoryAct;
		info[index].getRecCoursesAct = getRecCoursesAct;
		info[index].getCourseMsgAct = getCourseMsgAct;
		info[index].getPublicMsgAct = getMsgAct;
		info[index].commitDownloadTimeAct = commitDownloadTimeAct;
		info[index].limitDevMax = limitDevMax;
		info[index].isShowWaterMark = isShowWaterMark;
		info[index].role = role;
		info[index].getSelectedCourseCategoryInfoAct = getSelectedCourseCategoryInfoAct;
	}

	/* 只保留指定的机构，删除其余机构 */
	public void resetJGs(int index) {
		JGInfos jg = new JGInfos();
		jg.JGURL = info[index].JGURL;
		jg.JGID = info[index].JGID;
		jg.JGTitle = info[index].JGTitle;
		jg.JGProxyURL = info[index].JGProxyURL;
		jg.themeURL = info[index].themeURL;
		// Applies the same empty-URL default as setInfoValue.
		if (info[index].commitRecordAct.length() > 0)
			jg.commitRecordAct = info[index].commitRecordAct;
		else
			jg.commitRecordAct = Urls.yu + "/ue/update/zhanhui";
		jg.selectCourseAct = info[index].selectCourseAct;
		jg.getSelectedCourseAct = info[index].getSelectedCourseAct;
		jg.getRecCourseCategoryAct = info[index].getRecCourseCategoryAct;
		jg.getRecCoursesAct = info[index].getRecCoursesAct;
		jg.getCourseMsgAct = info[index].getCourseMsgAct;
		jg.getPublicMsgAct = info[index].getPublicMsgAct;
		jg.commitDownloadTimeAct = info[index].commitDownloadTimeAct;
		jg.limitDevMax = info[index].limitDevMax;
		jg.isShowWaterMark = info[index].isShowWaterMark;
		jg.role = info[index].role;
		jg.getSelectedCourseCategoryInfoAct = info[index].getSelectedCourseCategoryInfoAct;

		info = null;
		info = new JGInfos[1];
		info[0] = jg;

	}
}
