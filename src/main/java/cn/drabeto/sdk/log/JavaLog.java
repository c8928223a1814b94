/*
 * Sends log lines through three pluggable parts: a PriorityNames turns a numeric level into a
 * label, a PrintLayout formats the label, tag and content into text, and a PrintStream writes that
 * text out. create must succeed before log is used, and InitContext should run before create,
 * because without a context GetSdcardRootPath returns an empty root and the stream receives only
 * the bare log name. destroy closes the stream and drops all three parts. Lower level numbers are
 * more severe, from FATAL at 0 to NOTSET at 800.
 */
package cn.drabeto.sdk.log;

import android.content.Context;
import android.os.Environment;

/**
 * log日志：生成本地日志
 */
public class JavaLog {
  public static final int PRIORITY_NOTSET = 800;
  public static final int PRIORITY_DEBUG = 700;
  public static final int PRIORITY_INFO = 600;
  public static final int PRIORITY_NOTICE = 500;
  public static final int PRIORITY_WARNING = 400;
  public static final int PRIORITY_ERROR = 300;
  public static final int PRIORITY_CRIT = 200;
  public static final int PRIORITY_ALERT = 100;
  public static final int PRIORITY_FATAL = 0;
  /**
   * log calls all three parts directly, so they must have been set by a successful create and not
   * yet cleared by destroy.
   */
  PrintStream m_PrintStream;
  PrintLayout m_PrintLayout;
  PriorityNames m_PriorityNames;
  /**
   * Passed unchanged to printText with every line.
   */
  private String m_Category = "";
  /**
   * True only between a successful create and the next destroy.
   */
  private boolean m_Created = false;

  /*创建cpp日志*/
  private static native boolean nativeCppLogCreate(String logFullName);

  /*cpp 带分类打印*/
  private static native void nativeCppLog(String category, int priority, String timeInfo, String content);

  //   java日志的级别名称
  interface PriorityNames {
    String getPriorityName(int priority);
  }

  //   java日志的格式化输出
  interface PrintLayout {
    String makePrintText(String priorityName, String tag, String content);
  }

  //   java日志的写入文件
  interface PrintStream {
    /*stream的生命周期目前由log对象控制。create时打开创建或附加，destroy时关闭句柄*/
    boolean createStream(String logFullName);

    void destroyStream();

    void printText(String printText, String category);
  }

  /**
   * All arguments are stored before validation, so after a false return the fields still hold the
   * given values. The file path is the storage root plus logName; for example, "game.log" becomes
   * ".../files/fancy/game.log".
   */
  public boolean create(String category, String logName, PrintStream printStream, PriorityNames priorityNames, PrintLayout printLayout) {
    m_Category = category;
    m_PriorityNames = priorityNames;
    m_PrintLayout = printLayout;
    m_PrintStream = printStream;
    if (m_PriorityNames == null || m_PrintLayout == null || m_PrintStream == null) {
      return false;
    }

    if (!m_PrintStream.createStream(GetSdcardRootPath() + logName)) {
      return false;
    }

    m_Created = true;
    return true;
  }

  /**
   * Can be called before create or more than once; without a stream the close step is skipped.
   */
  public void destroy() {
    if (m_PrintStream != null) {
      m_PrintStream.destroyStream();
    }
    m_PrintStream = null;
    m_PrintLayout = null;
    m_PriorityNames = null;
    m_Created = false;
  }

  /**
   * Returns the same formatted text that was handed to the stream.
   */
  public String log(int priority, String tag, String content) {
    String priorityName = m_PriorityNames.getPriorityName(priority);
    //format 格式化
    String printText = m_PrintLayout.makePrintText(priorityName, tag, content);
    m_PrintStream.printText(printText, m_Category);
    return printText;
  }

  /**
   * This and each of the level methods below pass one fixed level to log.
   */
  public String debug(String tag, String content) {
    return log(PRIORITY_DEBUG, tag, content);
  }

  public String info(String tag, String content) {
    return log(PRIORITY_INFO, tag, content);
  }

  public String notice(String tag, String content) {
    return log(PRIORITY_NOTICE, tag, content);
  }

  public String warning(String tag, String content) {
    return log(PRIORITY_WARNING, tag, content);
  }

  public String error(String tag, String content) {
    return log(PRIORITY_ERROR, tag, content);
  }

  public String crit(String tag, String content) {
    return log(PRIORITY_CRIT, tag, content);
  }

  public String alert(String tag, String content) {
    return log(PRIORITY_ALERT, tag, content);
  }

  public String fatal(String tag, String content) {
    return log(PRIORITY_FATAL, tag, content);
  }

  /**
   * Static, so one context serves every JavaLog instance; GetSdcardRootPath reads it.
   */
  private static Context sm_context;

  /*此方法必须最先调用才能写入*/
  public static void InitContext(Context ctx) {
    sm_context = ctx;
  }

  /**
   * Returns a directory ending in "fancy/". When the storage state is "mounted", the app's
   * external files dir is used. Otherwise, "mounted_ro" included, the internal files dir is used.
   */
  public static String GetSdcardRootPath() {
    // With no context the root is empty, so create passes logName on its own to the stream.
    if (sm_context == null) {
      return "";
    }

    String rootPath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
        ? sm_context.getExternalFilesDir(null).getAbsolutePath() // 实例化的： /storage/emulated/0/Android/data/pkgname/files
        : sm_context.getFilesDir().getAbsolutePath();
    // 外部存储不可用时走else：/data/data/packagename/files
    if (rootPath.endsWith("/") == false) {
      // Adds a trailing slash when it is missing, so "fancy/" is appended as a subdirectory and
      // not glued onto the last name.
      rootPath += "/";
    }
    // /storage/emulated/0/Android/data/pkgname/files/fancy/
    rootPath += "fancy/";   // 继续添加fancy相对路径
    return rootPath;
  }
}
