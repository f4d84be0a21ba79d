/*
 * Lets Retrofit turn Credential.Type query parameters, or parameters of any subtype, into strings
 * through one shared converter. For every other type it returns null, so Retrofit uses its other
 * factories.
 */
package com.tallevo.model

import com.tallevo.model.credentials.Credential
import com.google.gson.reflect.TypeToken
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

class QueryParameterConverterFactory private constructor() : Converter.Factory() {
    /**
     * One instance is made per factory and reused for every matching parameter.
     */
    private val mCredentialTypeStringConverter: Credential.Type.CredentialTypeStringConverter = Credential.Type.CredentialTypeStringConverter()

    // Only credential types get a string converter for query parameters.
    override fun stringConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<*, String>? {
        // rawType drops generic arguments, so the class check still works for parameterized types.
        if (Credential.Type::class.java.isAssignableFrom(TypeToken.get(type).rawType))
            return mCredentialTypeStringConverter
        return null
    }

    companion object {
        /**
         * The constructor is private, so this method is the only way to get a factory.
         */
        fun create(): QueryParameterConverterFactory {
            return QueryParameterConverterFactory()
        }
    }

}
