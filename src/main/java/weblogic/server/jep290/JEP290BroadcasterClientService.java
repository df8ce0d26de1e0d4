/*
 * Contract for buffering logged class lists, asking about filter-file changes and flushing pending
 * sends.
 */
package weblogic.server.jep290;

import java.util.List;
import java.util.Properties;

import org.jvnet.hk2.annotations.Contract;

@Contract
public interface JEP290BroadcasterClientService {
  public void broadcast(List serialClasses, List globalClasses);
  public Properties fileChanged(long checkSum);
  public void flush();
}
