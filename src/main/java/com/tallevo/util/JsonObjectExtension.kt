package com.tallevo.util

import com.google.gson.JsonObject

/**
 * check the key is present and not null
 * */
fun JsonObject.notNull(key: String) =
    has(key) && get(key) != null && !get(key).isJsonNull
