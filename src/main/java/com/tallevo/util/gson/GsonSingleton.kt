/*
 * Holds one lazily built Gson with custom adapters for lock responses, credential types, state
 * commands and their actions, and Joda DateTime. Every caller reading gson shares that one
 * instance.
 */
package com.tallevo.util.gson

import com.tallevo.model.credentials.Credential
import com.tallevo.model.supporting.credentials.StateCommand
import com.tallevo.model.supporting.credentials.StateCommandAction
import com.tallevo.model.supporting.credentials.StateCommandActionJsonSerializer
import com.tallevo.model.supporting.credentials.StateCommandJsonSerializer
import com.tallevo.network.model.lock.GetLockResponseBody
import com.tallevo.network.model.lock.GetLockResponseBodyJsonDeserializer
import com.google.gson.GsonBuilder
import org.joda.time.DateTime

/**
 * Gson factory
 */
object GsonSingleton {

  /**
   * lazy instance of Gson
   * */
  private val mGson by lazy {
    // By default, lazy initializes under synchronization, so this builder runs once, on first
    // access. registerTypeAdapter binds only the exact class given, not its subclasses.
    GsonBuilder()
        .registerTypeAdapter(GetLockResponseBody::class.java, GetLockResponseBodyJsonDeserializer())
        .registerTypeAdapter(Credential.Type::class.java, Credential.Type.CredentialTypeJsonSerializer())
        .registerTypeAdapter(StateCommand::class.java, StateCommandJsonSerializer())
        .registerTypeAdapter(StateCommandAction::class.java, StateCommandActionJsonSerializer())
        .registerTypeAdapter(DateTime::class.java, DateTimeJsonDeserializer())
        .create()
  }

  /**
   * gson
   * */
  val gson get() = mGson
}
