/*
 * Marks a command that nests another command, exposed as command.
 */
package com.tallevo.ble.connection.supporting

interface CommandWrapper {

    val command: Command
}
