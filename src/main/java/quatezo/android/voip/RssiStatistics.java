/*
 * Keeps a cached XML fragment of wifi entries in memory and in the app-private file
 * rssi_cache.xml. enter rebuilds the cache from a DOM node list, commit writes it to the file,
 * read loads the file back into the cache, and get returns the cache, loading it from the file
 * first when it is empty.
 */
package quatezo.android.voip;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RssiStatistics
{
  private static final String LOG_TAG = "RSSI_STAT";
  /**
   * XML text of wifi blocks; empty means nothing has been entered or loaded yet.
   */
  private static String statistics = "";
  private static final String STATISTICS_FILE = "rssi_cache.xml";

  /**
   * Each node becomes a wifi block holding copies of its element children only (node type 1). For
   * example, children a=1 and b=2 yield tab-indented CRLF lines for wifi, a, b and the closing
   * tag. A null or empty list keeps the previous cache.
   */
  public static void enter(NodeList statNodeList)
  {
    String xmlTxt = "";

    if ((statNodeList != null) && (statNodeList.getLength() > 0))
    {
      ClientLog.d("RSSI_STAT", statNodeList.getLength() + " elements");

      for (int i = 0; i < statNodeList.getLength(); i++)
      {
        Node childNode = statNodeList.item(i).getFirstChild();

        xmlTxt = xmlTxt + "\t\t<wifi>\r\n";
        while (childNode != null)
        {
          if (childNode.getNodeType() == 1) {
            xmlTxt = xmlTxt + "\t\t\t<" + childNode.getNodeName() + ">" + childNode.getTextContent() + "</" + childNode.getNodeName() + ">\r\n";
          }

          childNode = childNode.getNextSibling();
        }
        xmlTxt = xmlTxt + "\t\t</wifi>\r\n";
      }

      statistics = xmlTxt;
    } else {
      ClientLog.d("RSSI_STAT", "hocis statistics are empty");
    }
  }

  public static synchronized void commit()
  {
    FileOutputStream fos = null;
    OutputStreamWriter out = null;
    Context context = MobileClientApp.getInstance();
    if (context == null) {
      ClientLog.e("RSSI_STAT", "commit: no app instance");
      return;
    }
    try
    {
      // Mode 0 is MODE_PRIVATE, which replaces any earlier content of the file.
      fos = context.openFileOutput("rssi_cache.xml", 0);

      out = new OutputStreamWriter(fos);
      out.write(statistics, 0, statistics.length());
      ClientLog.i("RSSI_STAT", "commit: done");
    } catch (Exception e) {
      ClientLog.e("RSSI_STAT", e.getMessage());
    }

    try
    {
      // Closing the writer flushes its text and closes the stream beneath it, so fos is closed
      // directly only when no writer was created.
      if (out != null)
        out.close();
      else if (fos != null)
        fos.close();
    } catch (IOException e) {
      ClientLog.e("RSSI_STAT", e.getMessage());
    }
  }

  public static synchronized String read()
  {
    FileInputStream fis = null;
    InputStreamReader in = null;
    char[] data = new char[1024];
    int readBytes = 0;
    String xmlTxt = "";

    Context context = MobileClientApp.getInstance();
    if (context == null) {
      ClientLog.e("RSSI_STAT", "read: no app instance");
      return xmlTxt;
    }
    try
    {
      fis = context.openFileInput("rssi_cache.xml");

      in = new InputStreamReader(fis);

      // Reads in 1024-char chunks until end of stream; a missing file returns an empty string and
      // leaves the cache unchanged.
      while ((readBytes = in.read(data, 0, 1024)) > 0) {
        xmlTxt = xmlTxt + String.copyValueOf(data, 0, readBytes);
      }
      statistics = xmlTxt;
      ClientLog.i("RSSI_STAT", "read: done");
      ClientLog.d("RSSI_STAT", xmlTxt);
    } catch (FileNotFoundException fnfe) {
      ClientLog.i("RSSI_STAT", "no saved statistics");
    }
    catch (Exception e) {
      ClientLog.e("RSSI_STAT", e.getMessage());
    }

    try {
      if (in != null)
        in.close();
      else if (fis != null)
        fis.close();
    } catch (IOException e) {
      ClientLog.e("RSSI_STAT", e.getMessage());
    }

    return xmlTxt;
  }

  public static String get()
  {
    // An empty cache triggers a file read on every call, so with no saved file each call reads
    // again.
    if (statistics.length() == 0) {
      read();
    }
    return statistics;
  }
}
