/*
 * Carries a list of triples, each pairing a ScanResult with an Int and optional bytes.
 */
package com.galvavel.leafble

import android.bluetooth.le.ScanResult

import java.util.ArrayList

data class BtBatchScanResultsEvent(val allResults: ArrayList<Triple<ScanResult, Int, ByteArray?>>)
