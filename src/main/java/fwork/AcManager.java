/*
 * Tracks open activities in a static stack, with mCurrentAct set to the last one added or the new
 * top after a removal. Activities are expected to call addAct and removeAct themselves. The two
 * clearAndFinsh methods finish either every tracked activity or all but one.
 */
package fwork;

import android.app.Activity;

import java.util.Iterator;
import java.util.Stack;

public class AcManager {

    private static Stack<Activity> acts = new Stack<>();
    public static Activity mCurrentAct;

    public static boolean addAct(Activity a) {
        mCurrentAct = a;
        return acts.add(a);
    }

    public static boolean removeAct(Activity e) {
        if (acts.size() == 0) {
            return false;
        } else {
            boolean removed = acts.remove(e);
            // When the last activity is removed, mCurrentAct keeps pointing at it.
            if (acts.size() > 0) {
                mCurrentAct = acts.get(acts.size() - 1);
            }
            return removed;
        }

    }

    public static void clearAndFinsh(Activity act) {
        // The iterator's remove is used so the stack can shrink during the loop. The kept activity
        // stays in the stack, and mCurrentAct is left unchanged.
        Iterator<Activity> it = acts.iterator();
        while (it.hasNext()) {
            Activity a = it.next();
            if (a != act) {
                a.finish();
                it.remove();
            }
        }
    }

    public static void clearAndFinsh() {
        while (acts.size() > 0) {
            Activity a = acts.pop();
            if (a != null) {
                a.finish();
            }
        }
    }

}
