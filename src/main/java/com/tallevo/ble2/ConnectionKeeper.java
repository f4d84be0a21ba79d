package com.tallevo.ble2;

import androidx.collection.ArrayMap;

import com.tallevo.Logger;
import com.tallevo.LoggerFactory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Wraps concurrent bluetooth connectivity
 */
public class ConnectionKeeper {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionKeeper.class);

    /**
     * Maps each callback to its reference count. A key is present only while its count is at least
     * 1, so size() counts distinct callbacks, not total adds.
     */
    private final ArrayMap<AugustBluetoothManager.GetConnectionCallback, Integer> connectionCallbacks = new ArrayMap<>();

    /** The number of users of the ble connection **/
    public synchronized int size() {
        LOG.info("size is {}", connectionCallbacks.size());
        return connectionCallbacks.size();
    }

    /** Add a use of the connection
     *
     * @param callback a callback waiting for the connected or onError condition
     * @return true once the use has been recorded
     */
    public synchronized boolean add(AugustBluetoothManager.GetConnectionCallback callback) {
        Integer references = 0;
        if(connectionCallbacks.containsKey(callback)) {
            references = connectionCallbacks.get(callback);
        }
        LOG.info("add {} which had {} references",  callback, references);
        // A callback added twice needs two remove() calls before it stops counting as a user.
        Integer newReferences = references + 1;
        connectionCallbacks.put(callback, newReferences);
        return newReferences >= 1;
    }

    /**
     * Immediately clear the connection information
     *
     * After this call, the ConnectionKeeper is empty
     */
    public synchronized void clear() {
        LOG.info("clear while size is {}", connectionCallbacks.size());
        connectionCallbacks.clear();
    }

    /** Remove a use of the connection
     *
     * @param callback a previously added connection callback
     * @return true if the callback was known, false otherwise
     */
    public synchronized boolean remove(AugustBluetoothManager.GetConnectionCallback callback) {
        Integer references = connectionCallbacks.get(callback);
        if(references == null) {
            //unknown callback
            LOG.info("try to remove {} but we have no references", callback);
            return false;
        }
        LOG.info("try to remove {} with {} references", callback, references);
        Integer newReferences = references - 1;
        // The entry is dropped at zero rather than kept at 0, so isEmpty() and size() see only
        // live users.
        if(newReferences <= 0) {
            connectionCallbacks.remove(callback);
        }
        else {
            connectionCallbacks.put(callback, newReferences);
        }
        return true;
    }

    /** Is there nobody using this connection **/
    public synchronized boolean isEmpty() {
        LOG.info("is empty:{}", connectionCallbacks.isEmpty());
        return connectionCallbacks.isEmpty();
    }

    /** Get the current set of connected callbacks and connections **/
    public synchronized Set<AugustBluetoothManager.GetConnectionCallback> getConnection() {
        Set<AugustBluetoothManager.GetConnectionCallback> connections = connectionCallbacks.keySet();
        LOG.info("getConnection with {} connections", connections.size());
        // This is a read-only copy of the map's keys, so later add, remove and clear calls do not
        // change it.
        return Collections.unmodifiableSet(new LinkedHashSet<>(connections));
    }

}
