/*
 * Throttles throughput to a per-second byte budget that changes with the time of day. The
 * constructor parses "#"-separated rules of start time, end time and percent, then adds a
 * catch-all from 00:00 to 24:00 at 100 percent. At most once per 10 seconds, updateQuota picks the
 * first rule whose range holds the current time and sets totalQuota to that share of the maximum.
 * applyQuotaSize blocks the caller until enough budget has built up for the requested bytes,
 * keeping unused slices in a deque that is only touched under the object's lock.
 */
package com.aliyun.nas.utils;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

public class IOController {
    private static class QuotaUnit {
        long nanotime, bytes;

        public QuotaUnit(long nanotime, long bytes) {
            this.nanotime = nanotime;
            this.bytes = bytes;
        }
    }

    /**
     * One second in nanoseconds; used both as the accrual time unit and as the maximum age of
     * saved budget.
     */
    final long NANOS = (long) 1e9;
    long maxQuota;
    List<String[]> strategies = new ArrayList<>(); // 注意这里是按优先级给策略，不是按先后顺序给策略
    volatile long totalQuota;
    Deque<QuotaUnit> quotaUnitDeque = new LinkedList<>();
    long lastNanotime;

    private String prefix() {
        return IOController.class.getSimpleName();
    }

    public IOController(int quotaMBs, String strategy) {
        // quotaMBs of 10 gives 10 * 1024 * 1024 = 10485760 bytes per second at 100 percent; the
        // long factor keeps the product from overflowing int.
        maxQuota = quotaMBs * 1024L * 1024; // 最大的那个数，用来计算具体数值
        for (String rule : strategy.split("#")) {
            // Shorter pieces, such as the empty text between two adjacent "#", are skipped.
            if (rule.length() >= 10) {
                String[] strings = rule.split(",");
                assert (strings[0].length() == 5);
                assert (strings[1].length() == 5);
                assert (Integer.parseInt(strings[2]) >= 0 && Integer.parseInt(strings[2]) <= 100);
                strategies.add(strings);
            }
        }
        // Placed last so it applies only when no given rule matches, since the first match wins.
        strategies.add(new String[]{"00:00", "24:00", "100"});
    }

    int lastId = -1;
    long lastUpdateQuotaTime;

    private void updateQuota() {
        if (System.currentTimeMillis() - lastUpdateQuotaTime < 10 * 1000) return;
        lastUpdateQuotaTime = System.currentTimeMillis();
        String hourMin = Tool.getHourMin(System.currentTimeMillis());
        int curId = -1;
        for (int i = 0; i < strategies.size(); ++i) {
            String strings[] = strategies.get(i);
            // Times compare as text, which orders five-character "HH:mm" values correctly; both
            // ends are inclusive.
            if (strings[0].compareTo(hourMin) <= 0 && strings[1].compareTo(hourMin) >= 0) {
                curId = i;
                break;
            }
        }
        if (curId != lastId) {
            String strings[] = strategies.get(curId);
            // E.g. 10485760 * 50 / 100 = 5242880 bytes per second.
            totalQuota = maxQuota * Integer.parseInt(strings[2]) / 100;
            Logger.log("Time in range [" + strings[0] + ", " + strings[1] + "], IOControl switched to " + strings[2] + " percent");
            lastId = curId;
        }
    }

    public void applyQuotaSize(long bytes) {
        synchronized (this) {
            while (quotaUnitDeque.size() > 0) {
                // New slices go to the front, so the back holds the oldest; slices older than one
                // second are dropped so unused budget does not pile up.
                if (System.nanoTime() - quotaUnitDeque.getLast().nanotime > NANOS) {
                    quotaUnitDeque.removeLast();
                } else break;
            }
            long curQuota = 0, lastNanotime = 0;
            while (curQuota < bytes) {
                if (quotaUnitDeque.size() > 0) {
                    // Uses the oldest slices first and remembers the time of the last one taken,
                    // for any leftover.
                    QuotaUnit unit = quotaUnitDeque.removeLast();
                    curQuota += unit.bytes;
                    lastNanotime = unit.nanotime;
                } else {
                    try {
                        // The sleep happens while the lock is held, so concurrent callers are
                        // served one at a time.
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    updateQuota();
                    long curNanotime = System.nanoTime();
                    if (curNanotime - this.lastNanotime > NANOS)
                        this.lastNanotime = curNanotime - NANOS; // 不允许超过一秒积累量
                    // The slice is worth the elapsed time times the rate; e.g. 2 ms at 5242880
                    // bytes per second gives about 10485 bytes.
                    quotaUnitDeque.addFirst(new QuotaUnit(this.lastNanotime, (long) (1.0 * (curNanotime - this.lastNanotime) / NANOS * totalQuota)));
                    this.lastNanotime = curNanotime;
                }
            }
            if (curQuota > bytes) {
                // The surplus goes back to the oldest end with the time of the slice it came from,
                // so it ages out together with that slice.
                quotaUnitDeque.addLast(new QuotaUnit(lastNanotime, curQuota - bytes));
            }
        }
    }
}
