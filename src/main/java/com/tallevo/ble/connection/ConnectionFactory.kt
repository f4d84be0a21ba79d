package com.tallevo.ble.connection

import com.tallevo.ble.connection.decorators.BackgroundSyncDecorator
import com.tallevo.ble.connection.decorators.PersistentConnectionDecorator
import com.tallevo.ble.connection.decorators.ReportOperationDecorator
import com.tallevo.model.Lock

class ConnectionFactory {

    companion object {
        /**
         * Creation method for the BLE Connection. Connection is designed with a lock specified.
         *
         * @param device Lock to connect to.
         */
        fun createLockConnection(device: Lock): Connection {
            // A call with only a device resolves to this overload rather than the defaulted one.
            // Both return an unwrapped LockConnection.
            return LockConnection(device)
        }

        /**
         * Creation method for the BLE Connection. Connection is designed with a lock specified.
         *
         * @param device Lock to connect to.
         * @param decorators Decorator classes to wrap the connection with, applied in order.
         */
        fun createLockConnection(device: Lock,decorators:  Array<Class<out Connection>> = arrayOf()): Connection {
            // The bare lock connection is the innermost layer. An empty array returns it
            // unwrapped.
            var connection: Connection = LockConnection(device)
            // Each pass wraps the result so far, so the last class listed is outermost and sees
            // calls first. A class listed twice wraps twice.
            for (decorator in decorators) {
                // Classes other than these three are skipped without error.
                if (decorator == PersistentConnectionDecorator::class.java) {
                    connection = PersistentConnectionDecorator(connection)
                } else if(decorator == ReportOperationDecorator::class.java) {
                    connection = ReportOperationDecorator(connection)
                } else if(decorator == BackgroundSyncDecorator::class.java) {
                    connection = BackgroundSyncDecorator(connection)
                }
            }
            return connection
        }
        /**
         * Creation method for the BLE Connection. Connection is designed with a lock specified.
         *
         * @param device Lock to connect to.
         * @param decorators Decorator classes to wrap the connection with, applied in order.
         */
        fun createLockConnectionWithDecorators(
            device: Lock,
            decorators: Array<Class<out Connection>>
        ): Connection {
            return createLockConnection(device,  decorators)
        }
    }
}
