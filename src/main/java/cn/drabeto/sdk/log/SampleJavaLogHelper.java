/*
 * Implements all three JavaLog parts in one class, so the same instance is passed to create as
 * stream, name source and layout. Each line gets a padded level name and a local timestamp, is
 * appended to a file through a FileOutputStream, and is flushed right after it is written. Each
 * time a stream is opened, createStream writes a separator block so that separate sessions stand
 * apart in the file.
 */
package cn.drabeto.sdk.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SampleJavaLogHelper extends JavaLog implements JavaLog.PriorityNames, JavaLog.PrintLayout, JavaLog.PrintStream {
  private FileOutputStream m_Stream;

  public boolean createStream(String logFullName) {
    // A second createStream while a stream is open keeps that stream and ignores the new path.
    if (m_Stream != null) {
      return true;
    }

    try {
      File destination = new File(logFullName);
      if (!destination.exists()) {
        // Creates missing parent directories such as the "fancy/" folder; the result of mkdirs is
        // not checked, so a failure surfaces as an exception from the FileOutputStream
        // constructor.
        destination.getAbsoluteFile().getParentFile().mkdirs();
      }

      // true selects append mode, which keeps lines from earlier sessions.
      m_Stream = new FileOutputStream(destination, true);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    try {
      m_Stream.write("\n\n\n".getBytes());
      m_Stream.write("------------------------------------------------------------------------------------------------------------------------------------------------------\n".getBytes());
      m_Stream.flush();
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  public void destroyStream() {
    if (m_Stream != null) {
      try {
        m_Stream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // Cleared so a later createStream opens a fresh stream.
      m_Stream = null;
    }
  }

  public void printText(String printText, String category) {
    try {
      // Write errors are printed and swallowed, so JavaLog.log still returns the text.
      m_Stream.write(printText.getBytes());
      m_Stream.flush();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  // 格式化成日志的格式
  public String makePrintText(String priorityName, String tag, String content) {
    // "HH" is a 24-hour clock, so 9:00 and 21:00 print apart.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String timeString = df.format(new Date());
    // Gives level, time, bracketed tag and content on one line; for example, INFO with tag "net"
    // gives "INFO    <time> [net]: content".
    return String.format("%s %s [%s]: %s\n", priorityName, timeString, tag, content);
  }

  public String getPriorityName(int priority) {
    // Names are padded to seven characters so the columns line up. Values in between round down:
    // 650 falls in the >= 600 band and prints INFO, and any negative value prints UNKNOWN.
    if (priority >= 800) {
      return "NOTSET ";
    }
    if (priority >= 700) {
      return "DEBUG  ";
    }
    if (priority >= 600) {
      return "INFO   ";
    }
    if (priority >= 500) {
      return "NOTICE ";
    }
    if (priority >= 400) {
      return "WARNING";
    }
    if (priority >= 300) {
      return "ERROR  ";
    }
    if (priority >= 200) {
      return "CRIT   ";
    }
    if (priority >= 100) {
      return "ALERT  ";
    }
    if (priority >= 0) {
      return "FATAL  ";
    }

    return "UNKNOWN";
  }
}
