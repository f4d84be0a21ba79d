package com.tallevo.util;

import java.security.SecureRandom;

/**
 * Shared {@link SecureRandom} instance.
 */
public class Random {

    /**
     * All callers share this single generator. SecureRandom instances can be used from several
     * threads.
     */
    public static final SecureRandom secureRandom = new SecureRandom();
}
