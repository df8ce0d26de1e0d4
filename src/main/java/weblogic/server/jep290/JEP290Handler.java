/*
 * Remote contract bound at JNDI_NAME. Clients send buffered class lists to it, ask it about
 * filter-file changes by checksum, and ping it to test a cached reference.
 */
package weblogic.server.jep290;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Server side interface to receive and handle logged JEP290 classes from a MS
 */
public interface JEP290Handler extends Remote {
  String JNDI_NAME = "weblogic.jep290.JEP290Handler";

  void sendJep290FilterLoggedClasses(ArrayList classes) throws RemoteException;

  Properties hasFileChanged(long checkSum) throws RemoteException;

  void ping() throws RemoteException;
}
