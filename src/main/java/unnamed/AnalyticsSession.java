/*
 * Tracks one analytics session and the pages viewed in it, turning activity resume/pause and page
 * start/end calls into session and page-view events that AnalyticsEvent queues and the core
 * manager flushes. onResume compares the time now with the end time that onPause last stored in
 * preferences. When the gap exceeds the timeout, startNewSession swaps in a fresh session id and
 * clears the stored time. endPage parks the finished page in pendingPage, so the next startPage
 * can report a from/to transition instead of a separate end. The installation id is kept in a
 * static field that the nested SessionTimer and PageView JSON builders read.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import as.leap.AnalyticsEvent;
import as.leap.LCInstallation;
import as.leap.LCLog;
import as.leap.LCMarketing;
import as.leap.LeapCloud;
import as.leap.utils.LCUtils;
import as.leap.utils.ManifestInfo;
import as.leap.utils.PreferencesUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsSession {

  /**
   * Default timeout in milliseconds; a resume more than this long after the last stored pause
   * starts a new session.
   */
  private static int DEFAULT_SESSION_TIMEOUT = 30000;

  /**
   * Guards reads and writes of sessionId only; the other fields are used without it.
   */
  private final Object lock = new Object();

  //session
  private static long sessionTimeout = DEFAULT_SESSION_TIMEOUT;

  /**
   * Both start as null for each session. newUser takes the first value onResume passes, and
   * upgraded is set only when checkAppVersion finds a changed version, so otherwise it stays null.
   */
  private Boolean upgraded;
  private Boolean newUser;

  private String sessionId;
  private long sessionStartTime;
  private long sessionEndTime;
  /**
   * Set by onResume and cleared by onPause; onPause ignores any activity that is not this one.
   */
  private Activity currentActivity;
  /**
   * Context handed to the JSON builders; it starts as the application context and is replaced by
   * each activity passed to onPause.
   */
  private Context context;
  private UserSessionParams sessionData;

  //page
  private PageView currentPage;
  /**
   * A page that has ended but whose end is not yet sent; the next startPage reports it as the
   * "from" side of a transition.
   */
  private PageView pendingPage;

  //timer
  private SessionTimer sessionTimer;

  /**
   * Static, so every instance and both nested builders share the value read by the most recent
   * constructor.
   */
  private static String installId;
  /**
   * A session begun here keeps sessionStartTime at 0 until the first onResume fills it in.
   */
  public AnalyticsSession() {
    LCLog.internal.log("AnalyticsSession", "start new session");
    upgraded = newUser = null;
    synchronized (lock) {
      sessionId = LCUtils.getUUID();
    }
    sessionData = new UserSessionParams();
    context = LeapCloud.getApplicationContext();
    sessionStartTime = 0;
    currentActivity = null;
    sessionTimer = new SessionTimer();
    installId = LCInstallation.getCurrentInstallationId();
    if(LeapCloud.isMarketingEnabled()){
      LCMarketing.triggerSessionStart();
    }
  }

  /**
   * Static, so the new timeout applies to every session's expiry check, including a session
   * already running.
   */
  public static void setSessionTimeout(long timeout) {
    sessionTimeout = timeout;
  }

  public String getSessionId() {
    synchronized (lock) {
      return sessionId;
    }
  }

  //==============================================================================================
  // session amendment
  //==============================================================================================

  // start a new session and clear the stored session end time
  void startNewSession(long now) {
    LCLog.internal.log("AnalyticsSession", "start new session");
    // The pending page is ended under the old session id, before that id is replaced below.
    if (pendingPage != null) {
      //前一个页面结束
      sendPageEnd(pendingPage);
    }
    synchronized (lock) {
      sessionId = LCUtils.getUUID();
    }
    sessionData = new UserSessionParams();
    upgraded = newUser = null;
    sessionStartTime = now;
    // The timer must be cleared here because onResume calls this before it sets the timer's start
    // time.
    sessionTimer.reset();
    // 当前页面开始
    if (pendingPage != null) {
      // The pending page carries over as the current page of the new session, so a later endPage
      // can end it again.
      currentPage = pendingPage;
      pendingPage = null;
    }
    // Storing 0 makes isSessionExpired report false until onPause records a new end time.
    PreferencesUtils.putLong(LeapCloud.getApplicationContext(), LeapCloud.getPreferencesName(),
        "session_end_time", 0);
  }

  // start or continue the session
  public void onResume(Activity activity, boolean newUser){
    LCLog.internal.log("AnalyticsSession", "--> onResume " + activity.getClass().getName());
    currentActivity = activity;

    long now = System.currentTimeMillis();
    // Checked before the timer start is set, since a restart resets the timer.
    restartIfExpired(now);
    sessionTimer.setStartTime(now);
    // Only the first resume of a session sets its start time; later resumes keep it.
    if (sessionStartTime == 0) {
      sessionStartTime = now;
    }

    if (this.newUser == null) {
      this.newUser = newUser;
    }

    // upgraded stays null when the stored version matches, so in that case the version check runs
    // again on every resume.
    if (upgraded == null) {
      checkAppVersion(activity);
    }
  }

  public void onPause(Activity activity) {
    LCLog.internal.log("AnalyticsSession", "<-- onPause " + activity.getClass().getName());
    // A pause must pair with the activity of the last resume; otherwise nothing is recorded.
    if (currentActivity != activity) {
      LCLog.e("", "Please call onResume() before using onPause().");
      return;
    }

    currentActivity = null;

    long now = System.currentTimeMillis();
    sessionTimer.setEndTime(now);

    sessionEndTime = now;
    // The paused activity becomes the context used to build this event and later ones.
    this.context = activity;
    // Persisted so that the next onResume, in this instance or a later one, can measure the gap
    // since this pause.
    saveSessionEndTime();
    sendSession();
  }

  //==============================================================================================
  // page amendment
  //==============================================================================================

  public void startPage(String pageName, long now) {
    LCLog.internal.log("AnalyticsSession", "--> startPage " + pageName);

    // With no ended page waiting, only a page start is sent. Otherwise one transition event covers
    // both the waiting page's end and this page's start.
    if (pendingPage == null) {
      //start page
      currentPage = new PageView(pageName, now);
      sendPageStart(currentPage);
    } else {
      // page transition
      currentPage = new PageView(pageName, now);
      sendPageTransition(pendingPage, currentPage);
      pendingPage = null;
    }
  }

  public void endPage(String pageName, long now) {
    LCLog.internal.log("AnalyticsSession", "<-- endPage" + pageName);

    if (currentPage == null) {
      LCLog.e("AnalyticsSession", "Please call startPage() before using endPage().");
      return;
    }

    // The page was built with its start time, so this normally records the end time; a page
    // started at time 0 would get its start time set instead.
    currentPage.recordTime(now);
    pendingPage = currentPage;
    currentPage = null;
  }

  //==============================================================================================
  // Timer amendment
  //==============================================================================================
  static class SessionTimer {

    /**
     * onResume sets startTime on every resume and onPause sets endTime, so the duration covers the
     * span since the last resume, not since sessionStartTime.
     */
    private long startTime;
    private long endTime;

    public void reset() {
      this.startTime = 0;
      this.endTime = 0;
    }
    public JSONObject buildJson(UserSessionParams session, Context context, Boolean upgraded, Boolean newUser, String sessionId){
      // Each session event gets a fresh UUID as its own id, along with the timer's start time and
      // clamped duration.
      Map<String,Object> parameters = session.buildParams(LCUtils.getUUID(), context,  getStartTime(),  getDuration(), upgraded, newUser, sessionId, installId);
      return new JSONObject(parameters);
    }
    public void setStartTime(long time) {
      startTime = time;
    }

    public void setEndTime(long time) {
      endTime = time;
    }

    public long getStartTime() {
      return startTime;
    }

    public long getEndTime() {
      return endTime;
    }

    /**
     * Negative spans clamp to 0: start 25,000 and end 10,000 give 0, while start 10,000 and end
     * 25,000 give 15,000.
     */
    public long getDuration() {
      long duration = getEndTime() - getStartTime();
      return duration > 0 ? duration : 0;
    }
  }

  //==============================================================================================
  // Time Page 页面情况
  //==============================================================================================
  /**
   * 记录页面时间
   */
  static class PageView {

    /**
     * A single builder shared by every page event.
     */
    public static final SessionRequestParams dataBuilder = new SessionRequestParams();

    private String name;
    private String pageId;
    private long startTime;
    private long endTime;

    public PageView(String name, long startTime) {
      initialize(name, startTime);
    }
    public static JSONObject buildFromJson(Context context, String sessionId, PageView from, Boolean upgraded, Boolean newUser){
      // An end-only event has a fresh UUID as its id and carries the ended page's start time.
      Map<String,Object> parameters = dataBuilder.buildParams(LCUtils.getUUID(),context,from.getStartTime(),upgraded,newUser,from,null,sessionId, installId);
      return new JSONObject(parameters);
    }
    public static JSONObject buildToJson(Context context, String sessionId, PageView to, Boolean upgraded, Boolean newUser){
      // A start-only event uses the page's own id and start time.
      Map<String,Object> parameters = dataBuilder.buildParams(to.getPageId(),context,to.getStartTime(),upgraded,newUser,null,to,sessionId, installId);
      return new JSONObject(parameters);
    }

    private void initialize(String name, long startTime) {
      this.name = name;
      this.startTime = startTime;
      // Every new page gets a fresh id, which start-only and transition events use as their event
      // id.
      this.pageId = LCUtils.getUUID();
      this.endTime = 0;
    }

    /**
     * Records the start time if none is set yet, otherwise the end time.
     */
    public void recordTime(long time) {
      if (startTime == 0) {
        startTime = time;
      } else {
        endTime = time;
      }
    }

    public String getName() {
      return name;
    }

    public long getStartTime() {
      return startTime;
    }

    public long getEndTime() {
      return endTime;
    }

    public long getDuration() {
      long duration = getEndTime() - getStartTime();

      return duration > 0 ? duration : 0;
    }

    public String getPageId() {
      return pageId;
    }
    public JSONObject buildJson(Context context, String sessionId, PageView from, Boolean upgraded, Boolean newUser){
      // A transition event uses the id and start time of this destination page, with from
      // supplying the ended page.
      Map<String, Object> parameters = dataBuilder.buildParams(getPageId(), context, getStartTime(), upgraded, newUser, from, this, sessionId, installId);
      return new JSONObject(parameters);
    }
  }

  //==============================================================================================
  // Helper methods
  //==============================================================================================
  private void saveSessionEndTime() {
    PreferencesUtils.putLong(LeapCloud.getApplicationContext(), LeapCloud.getPreferencesName(),
        "session_end_time", sessionEndTime);
  }

  //==============================================================================================
  // Transmission 传输
  //==============================================================================================

  // 发送页面开始到结束
  private void sendPageTransition(PageView from, PageView to){
    // Transition and end events pass false for upgraded and newUser. Only page starts carry the
    // session's values, which may still be null.
    JSONObject pageEvent = buildPageEvent(from, to, false, false);
    AnalyticsEvent.trackPageView(pageEvent);
    LeapCloud.getCoreManager().flush();
  }
  // 发送页面开始
  private void sendPageStart(PageView to){
    JSONObject pageEvent = buildPageEvent(null, to, upgraded, newUser);
    AnalyticsEvent.trackPageView(pageEvent);
    LeapCloud.getCoreManager().flush();
  }
  // 发送页面结束
  private void sendPageEnd(PageView from){
    JSONObject pageEvent = buildPageEvent(from, null, false, false);
    AnalyticsEvent.trackPageView(pageEvent);
    LeapCloud.getCoreManager().flush();
  }
  /**
   * Chooses the builder by which side is missing: no from gives a start-only event, no to gives an
   * end-only event, and both present give a transition.
   */
  JSONObject buildPageEvent(PageView from, PageView to, Boolean upgraded, Boolean newUser){
    if (from == null) {
      return PageView.buildToJson(this.context, this.sessionId, to, upgraded, newUser);
    }
    if (to == null) {
      return PageView.buildFromJson(this.context, this.sessionId, from, upgraded, newUser);
    }
    return to.buildJson(this.context, this.sessionId, from, upgraded, newUser);
  }

  /**
   * Builds the session event and queues it, sending at once if requested.
   *
   * @throws org.json.JSONException
   */
  private void sendSessionFragment(boolean immediately) throws JSONException {
    JSONObject session;

    LCLog.internal.log("AnalyticsSession", "sendSessionFragment");
    session = sessionTimer.buildJson(sessionData, this.context, this.upgraded, this.newUser, this.sessionId);

    // The event is queued here; sendSession always asks for an immediate flush.
    AnalyticsEvent.trackSession(session);
    if (immediately) {
      LeapCloud.getCoreManager().flush();
    }
  }

  //==============================================================================================
  // Session Management
  //==============================================================================================

  private boolean isSessionExpired(long now) {
    long endTime;
    // Zero means no pause has been recorded since the last new session, or ever, and that never
    // counts as expired.
    endTime = PreferencesUtils.getLong(LeapCloud.getApplicationContext(),
        LeapCloud.getPreferencesName(),
        "session_end_time", 0);
    if (endTime == 0) {
      return false;
    }

    // Example with the default 30,000 ms: an end stored at 1,000,000 and a resume at 1,031,000
    // give 31,000, which expires. A resume at 1,030,000 gives exactly 30,000 and continues the
    // session.
    return now - endTime > sessionTimeout;
  }

  private void restartIfExpired(long now) {
    if (!isSessionExpired(now)) {
      return;
    }
    // Marketing gets its session start here as well as in the constructor, because startNewSession
    // does not trigger it.
    if(LeapCloud.isMarketingEnabled()){
      LCMarketing.triggerSessionStart();
    }
    startNewSession(now);
  }

  private void sendSession() {
    try {
      sendSessionFragment(true);
    } catch (JSONException e) {
      LCLog.e("AnalyticsSession", e);
    }
  }

  private void checkAppVersion(Context context) {
    String oldVersion, currentVersion;

    oldVersion = PreferencesUtils.getString(context, LeapCloud.getPreferencesName(),
        "analytics_appVersion",
        null);

    currentVersion = ManifestInfo.getAppVersion(context);

    // A missing stored version (null) also counts as an upgrade, so a first run reports upgraded
    // and stores the current version.
    if (!currentVersion.equals(oldVersion)) {
      this.upgraded = true;
      PreferencesUtils.putString(context, LeapCloud.getPreferencesName(),
          "analytics_appVersion",
          currentVersion);
    }
  }
}
