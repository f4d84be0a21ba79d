/*
 * Declares an empty interface that the August object implements.
 */
package com.tallevo

interface AugustInterface
