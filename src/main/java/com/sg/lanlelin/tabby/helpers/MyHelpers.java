/*
 * Static helpers: one picks a random int within a range, and the other maps a list position onto
 * thirteen media drawables that repeat in a cycle.
 */
package com.sg.lanlelin.tabby.helpers;

import com.sg.lanlelin.tabby.R;

import java.util.Random;

public class MyHelpers {

    /**
     * The result lies in min+1 to max-1. For example, min=1 and max=5 gives nextInt(4) values
     * 0..3, so 1..4, with 1 turned into 2; results are 2, 3 or 4, and 2 is twice as likely as the
     * others. max-min must be positive or Random.nextInt throws IllegalArgumentException. With
     * max=min+1 the only result is max: min=3, max=4 gives 0+3=3, bumped to 4.
     */
    public static int getRandomNumberFrom(int min, int max) {
        Random random = new Random();
        // nextInt(n) gives 0..n-1, so adding min yields min..max-1 with max excluded.
        int randomNumber = random.nextInt(max - min) + min;
        if (randomNumber == min) {
            // Never return min itself; bump it to the next value
            return min + 1;
        } else {
            return randomNumber;
        }
    }

    /**
     * Positions 0..40 get media_item((position mod 13) + 1). For example, 27 mod 13 = 1 gives
     * media_item2, and 13 wraps back to media_item1.
     */
    public static int getMediaItemDrawableByPosition(int position) {

        switch (position) {
            case 0:
                return R.drawable.media_item1;
            case 1:
                return R.drawable.media_item2;
            case 2:
                return R.drawable.media_item3;
            case 3:
                return R.drawable.media_item4;
            case 4:
                return R.drawable.media_item5;
            case 5:
                return R.drawable.media_item6;
            case 6:
                return R.drawable.media_item7;
            case 7:
                return R.drawable.media_item8;
            case 8:
                return R.drawable.media_item9;
            case 9:
                return R.drawable.media_item10;
            case 10:
                return R.drawable.media_item11;
            case 11:
                return R.drawable.media_item12;
            case 12:
                return R.drawable.media_item13;
            case 13:
                return R.drawable.media_item1;
            case 14:
                return R.drawable.media_item2;
            case 15:
                return R.drawable.media_item3;
            case 16:
                return R.drawable.media_item4;
            case 17:
                return R.drawable.media_item5;
            case 18:
                return R.drawable.media_item6;
            case 19:
                return R.drawable.media_item7;
            case 20:
                return R.drawable.media_item8;
            case 21:
                return R.drawable.media_item9;
            case 22:
                return R.drawable.media_item10;
            case 23:
                return R.drawable.media_item11;
            case 24:
                return R.drawable.media_item12;
            case 25:
                return R.drawable.media_item13;
            case 26:
                return R.drawable.media_item1;
            case 27:
                return R.drawable.media_item2;
            case 28:
                return R.drawable.media_item3;
            case 29:
                return R.drawable.media_item4;
            case 30:
                return R.drawable.media_item5;
            case 31:
                return R.drawable.media_item6;
            case 32:
                return R.drawable.media_item7;
            case 33:
                return R.drawable.media_item8;
            case 34:
                return R.drawable.media_item9;
            case 35:
                return R.drawable.media_item10;
            case 36:
                return R.drawable.media_item11;
            case 37:
                return R.drawable.media_item12;
            case 38:
                return R.drawable.media_item13;
            case 39:
                return R.drawable.media_item1;
            case 40:
                return R.drawable.media_item2;

            // Negative positions and positions above 40 fall here and always get media_item1, so
            // they do not follow the mod-13 cycle.
            default:
                return R.drawable.media_item1;
        }

    }


}
