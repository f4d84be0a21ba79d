/*
 * Declares an empty open base type that other device models can extend.
 */
package com.tallevo.model

open class Device
