/*
 * Stand-in for the phone's push registry alarms, which MicroEmulator refuses
 * (its PushRegistry.registerAlarm always throws ConnectionNotFoundException).
 * Loaded with MicroEmulator's "--impl PushAlarms", it takes over PushRegistry: it records the
 * alarm it is given (time 0 clears it), prints the MIDlet and time, and returns the previous time.
 * Connections are not served.
 */
import java.util.Date;
import java.util.Map;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

public class PushAlarms implements ImplementationInitialization, Implementation, PushRegistryDelegate {

    /** The MIDlet and time of the alarm now registered; time 0: none. */
    public static volatile String midlet;
    public static volatile long time;

    public void registerImplementation(Map parameters) {
        ImplFactory.register(PushRegistryDelegate.class, this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public synchronized long registerAlarm(String midletName, long when) throws ConnectionNotFoundException {
        // One alarm serves all MIDlets here, so previous may be another MIDlet's time; MIDP keeps
        // one alarm per MIDlet.
        long previous = time;
        midlet = when == 0 ? null : midletName;
        time = when;
        System.out.println("PushAlarms: " + midletName + (when == 0 ? " alarm cleared" : " alarm at " + new Date(when)));
        return previous;
    }

    public void registerConnection(String connection, String midlet, String filter) throws ConnectionNotFoundException {
        throw new ConnectionNotFoundException("connections are not served");
    }

    public boolean unregisterConnection(String connection) {
        return false;
    }

    public String[] listConnections(boolean available) {
        return new String[0];
    }

    public String getMIDlet(String connection) {
        return null;
    }

    public String getFilter(String connection) {
        return null;
    }
}
