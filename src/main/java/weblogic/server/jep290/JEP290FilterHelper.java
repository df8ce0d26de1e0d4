/*
 * Writes the serial-filter property file. List-based input is turned into filter strings by
 * JEP290AggregateHelper, and Properties-based input has its two filter properties read out. Both
 * paths end in writePropFile, which writes the serial, global and unauthenticated entries to
 * WebLogicObjectInputFilter's prop file location. One shared instance comes from getInstance.
 */
package weblogic.server.jep290;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.utils.io.oif.FilterFileHelper;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

public class JEP290FilterHelper {
  private static DebugLogger debugLogger = DebugLogger.getDebugLogger("DebugAllowList");

  private static final class Factory {
    private static final JEP290FilterHelper SINGLETON = new JEP290FilterHelper();
  }

  public static JEP290FilterHelper getInstance() {
    return Factory.SINGLETON;
  }

  private String getFileContent(List classes, List excludeClasses) {
    return JEP290AggregateHelper.getLoggingFilterStringFromList(classes, excludeClasses);
  }

  /**
   * Splits on ';', so "a.B;c.D" gives a mutable list [a.B, c.D].
   */
  public static ArrayList<String> getListFromString(String str) {
    String[] strArray = str.split(";");
    return new ArrayList<String>(Arrays.asList(strArray));
  }

  /**
   * Any failure is rethrown as an unchecked exception that names the target file.
   */
  public void writeFileContent(List serialClasses, List globalClasses) {
      String propFileLocation = WebLogicObjectInputFilter.getPropFileLocation();
      try {
        String serialContent = JEP290AggregateHelper.getLoggingFilterStringFromList(serialClasses);
        String globalContent = JEP290AggregateHelper.getLoggingFilterStringFromList(globalClasses);
        if (debugLogger.isDebugEnabled()) {
          debugLogger.debug("serialContent: " + serialContent);
          debugLogger.debug("globalContent: " +  globalContent);
        }
        writePropFile(serialContent, globalContent);
      } catch (Exception e) {
        throw new RuntimeException("Problem while writing the file " + propFileLocation
                , e);
      }
  }

  /**
   * Write the lists to the file.
   */
  public void writeFileContent(Properties content) {
    String serialContent = null;
    String globalContent = null;

    // A missing property leaves its value null, and writePropFile receives that null.
    if (content.getProperty(WebLogicObjectInputFilter.getSerialFilterProperty()) != null) {
      serialContent = content.getProperty(WebLogicObjectInputFilter.getSerialFilterProperty());
    }
    if (content.getProperty(WebLogicObjectInputFilter.getSerialGlobalFilterProperty()) != null) {
      globalContent = content.getProperty(WebLogicObjectInputFilter.getSerialGlobalFilterProperty());
    }
    writePropFile(serialContent, globalContent);
  }

  /**
   * Synchronized, so two writers never interleave their content. The unauthenticated entry always
   * takes WebLogicObjectInputFilter's current value, not a caller's value.
   */
  public synchronized void writePropFile(String loggedSerialContent, String loggedGlobalContent) {
    StringBuffer buf = new StringBuffer();
    String propFileLocation = WebLogicObjectInputFilter.getPropFileLocation();
    try {
      // Entries are written in the order serial, global, unauthenticated, and the whole text is
      // written in a single call.
      buf.append(FilterFileHelper.createFormattedString(WebLogicObjectInputFilter.getSerialFilterProperty(),
              loggedSerialContent));
      buf.append(FilterFileHelper.createFormattedString(WebLogicObjectInputFilter.getSerialGlobalFilterProperty(),
              loggedGlobalContent));
      buf.append(FilterFileHelper.createFormattedString(WebLogicObjectInputFilter.getSerialUnauthenticatedFilterProperty(),
              WebLogicObjectInputFilter.getPropUnauthenticatedSerialFilter()));

      String content = buf.toString();
      FilterFileHelper.writeProperties(propFileLocation, content);
    } catch (Exception e) {
      throw new RuntimeException("Problem while writing the file " + propFileLocation
              , e);
    }
  }

}
