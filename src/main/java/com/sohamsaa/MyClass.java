/*
 * Derives lock keys from an ID and, for the PIN, from the local clock. Each value passes through
 * the same 40-bit mixer, which keeps every key inside a fixed range.
 */
package com.sohamsaa;

import java.util.Calendar;

/* The keys that the lock's firmware computes by the same rule. */
public class MyClass {

    /* Six-digit PIN of a lock for the current five-minute window of the clock (:00, :05, ...). */
    public static int main(int nLockID) {
        Calendar c = Calendar.getInstance();
        // Numbers each five-minute slot. 366 days, 24 hours and 12 slots an hour leave no overlap,
        // so minute 37 of hour 14 on day 10 gives ((year*366 + 10)*24 + 14)*12 + 7.
        long nWindow = ((c.get(Calendar.YEAR) * 366L + c.get(Calendar.DAY_OF_YEAR)) * 24
                + c.get(Calendar.HOUR_OF_DAY)) * 12 + c.get(Calendar.MINUTE) / 5;
        // mix never returns a negative value, so the PIN always lies from 100000 to 999999.
        return 100000 + (int) (mix(nLockID * 1000003L + nWindow) % 900000);
    }

    /* Four-digit reset key of a lock from its serial number. */
    public static int reset(int nSerial) {
        return 1000 + (int) (mix(nSerial) % 9000);
    }

    /* Scatters neighbouring inputs over the whole range; one-to-one on the low 40 bits. */
    private static long mix(long nValue) {
        // Masking after every step keeps x within 40 bits, which is why the result is never
        // negative.
        long x = nValue & 0xFFFFFFFFFFL;
        for (int i = 0; i < 3; i++) {
            x = (x * 0x5DEECE66DL + 0xBL) & 0xFFFFFFFFFFL;
            x ^= x >>> 17;
        }
        return x;
    }
}
