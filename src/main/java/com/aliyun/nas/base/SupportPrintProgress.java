/*
 * Exposes metrics as (name, divisor, value) triples for ProgressPrinter.add.
 */
package com.aliyun.nas.base;

import com.aliyun.nas.utils.Triple;

import java.util.List;

public interface SupportPrintProgress {
    List<Triple<String, Double, HasLongValue>> getProgressInfo();
}
