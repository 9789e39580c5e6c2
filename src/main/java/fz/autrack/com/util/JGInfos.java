/*
 * Holds one organization's record: its ID, title, base and proxy URLs, and the action URLs used
 * for course, message and record requests. The constructor sets every string to empty and role to
 * 1. limitDevMax and isShowWaterMark keep Java's defaults of 0 and false. JGInfo creates, fills
 * and copies these records.
 */
package fz.autrack.com.util;

/* 用来记录单个学校的信息 */
class JGInfos {
	/* 项目地址 */
	public String JGURL;
	/* 机构的ID */
	public String JGID;
	/* 机构的名称 */
	public String JGTitle;
	public String JGProxyURL;
	public String themeURL;
	/* 提交录播记录地址 */
	public String commitRecordAct;
	/* 选课地址 */
	public String selectCourseAct;
	/* 获取已选课程地址 */
	public String getSelectedCourseAct;
	/* 获取课程目录信息地址 */
	public String getSelectedCourseCategoryInfoAct;
	/* 获取推荐课程目录信息地址 */
	public String getRecCourseCategoryAct;
	/* 获取推荐课程列表地址 */
	public String getRecCoursesAct;
	/* 获取课程消息 */
	public String getCourseMsgAct;
	/* 获取公共消息 */
	public String getPublicMsgAct;
	/* 提交下载时间的地址 */
	public String commitDownloadTimeAct;
	/* 账号最多登陆设备数量 */
	public int limitDevMax;
	/* 是否显示水印 */
	public boolean isShowWaterMark;
	/* 用户权限 */
	public int role;

	public JGInfos() {
		JGURL = "";
		JGID = "";
		JGTitle = "";
		JGProxyURL = "";
		themeURL = "";
		commitRecordAct = "";
		selectCourseAct = "";
		getSelectedCourseAct = "";
		getRecCourseCategoryAct = "";
		getRecCoursesAct = "";
		getCourseMsgAct = "";
		getPublicMsgAct = "";
		commitDownloadTimeAct = "";
		getSelectedCourseCategoryInfoAct = "";
		role = 1;
	}

}
