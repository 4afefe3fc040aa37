/*
 * Keeps one shared manager that places fragments inside R.id.content in a grid of four positions
 * by two levels. Level 0 is a position's base page and level 1 is a page opened over it. Every
 * call queues add, remove, show and hide steps on a single pending FragmentTransaction, which is
 * started on demand. commit runs that transaction, then calls onResume on each fragment shown
 * since the last commit. currPosition and currLevel track the visible slot, and -1 means none has
 * been shown yet.
 */
package tt.butterfly.amicus;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * 管理Fragment的进入，替换，退出逻辑
 * 这里不需要保持回退栈，只需要记录和控制 指定位置上最后两个Fragment的退出逻辑
 */

public class AmicusFragmentManager {
    /**
     * Set by the first getInstance call and cleared by destroy. Until then, later calls get the
     * same object and their activity argument is ignored.
     */
    public static AmicusFragmentManager instance = null;

    private FragmentManager fragmentManager = null;
    private FragmentTransaction fragmentTransaction = null;
    /**
     * Indexed as [position][level]. Positions must be 0 to 3 and levels 0 or 1, or the array
     * access throws.
     */
    private Fragment[][] fragments = new Fragment[4][2];
    private int currPosition = -1;
    private int currLevel = -1;
    /**
     * Holds fragments shown in the pending transaction; commit resumes them only after the
     * transaction has run.
     */
    private ArrayList<Fragment> resumeStack = new ArrayList<>();

    private AmicusFragmentManager(AppCompatActivity activity) {
        fragmentManager = activity.getSupportFragmentManager();
    }

    public static AmicusFragmentManager getInstance(AppCompatActivity activity) {
        if (instance == null) {
            instance = new AmicusFragmentManager(activity);
        }
        return instance;
    }

    public AmicusFragmentManager startTransaction() {
        fragmentTransaction = fragmentManager.beginTransaction();
        return this;
    }

    public AmicusFragmentManager addFragment(Fragment f, int position, int level, boolean switchIn) {

        addFragment(f, position, level);
        if (switchIn) {
            switchFragment(position, level);
        } else {
            // A fragment that is added but not switched in is paused and hidden in the same
            // transaction, so it arrives invisible.
            f.onPause();
            fragmentTransaction.hide(f);
        }
        return this;
    }

    public AmicusFragmentManager addFragment(Fragment f, int position, int level) {
        if (fragmentTransaction == null) {
            startTransaction();
        }
        // Replacing a slot removes the old fragment first, so each slot refers to at most one
        // added fragment.
        if (fragments[position][level] != null) {
            fragmentTransaction.remove(fragments[position][level]);
            fragments[position][level] = null;
        }
        fragmentTransaction.add(R.id.content, f);
        fragments[position][level] = f;
        return this;
    }

    public boolean fragmentExists(int position, int level) {
        if (fragments[position][level] != null) {
            return true;
        }
        return false;
    }

    /**
     * Compares the position only; the level shown there does not matter.
     */
    public boolean isActive(int position) {
        if (currPosition == position) {
            return true;
        }
        return false;
    }

    public int getLevel() {
        return currLevel;
    }

    public AmicusFragmentManager remove(int position, int level) {
        if (fragmentTransaction == null) {
            startTransaction();
        }

        if (fragmentExists(position, level)) {
            fragmentTransaction.remove(fragments[position][level]);
            fragments[position][level] = null;
        }

        return this;
    }

    public AmicusFragmentManager openFragment(Fragment f, int position) {
        if (fragmentTransaction == null) {
            startTransaction();
        }
        // After this call the slot is empty, so addFragment skips its own removal. For example,
        // openFragment(f, 2) while on (2,0) adds f at level 1, and switchFragment(2,1) hides the
        // base page and shows f.
        remove(position, 1);
        addFragment(f, position, 1, true);
        return this;
    }

    public AmicusFragmentManager closeFragment(int position) {
        // Acts only when a level-1 page exists. It removes that page, shows the base page, queues
        // the base page for onResume and makes (position, 0) current.
        if (fragmentExists(position, 1)) {
            remove(position, 1);
            fragmentTransaction.show(fragments[position][0]);
            resumeStack.add(fragments[position][0]);
            currPosition = position;
            currLevel = 0;
        }
        return this;
    }

    /**
     * Prefers the level-1 page, so returning to a position shows what was last opened there.
     */
    public AmicusFragmentManager switchFragment(int position) {
        if (fragmentExists(position, 1)) {
            return switchFragment(position, 1);
        } else {
            return switchFragment(position, 0);
        }
    }

    public AmicusFragmentManager switchFragment(int position, int level) {
        if (position != currPosition || level != currLevel) {  // 如果还是同一个fragment，则不用操作了。
            if (fragmentTransaction == null) {
                startTransaction();
            }
            // Skipped before the first successful switch, while currPosition and currLevel are
            // still -1.
            if (currPosition >=0 && currLevel >= 0) {
                // 同一位置从深层返回到level 0时移除深层页面，否则只隐藏当前页面
                if (currLevel > 0 && level == 0 && position == currPosition) {
                    // From (2,1), switching to (2,0) removes the level-1 page. Switching to (3,0)
                    // takes the else branch instead, which pauses and hides the page so it can be
                    // shown again later.
                    remove(currPosition, currLevel);
                } else {
                    fragments[currPosition][currLevel].onPause();
                    fragmentTransaction.hide(fragments[currPosition][currLevel]);
                }
            }
            // If the target slot is empty, the previous page is still hidden or removed, but
            // currPosition and currLevel keep their old values.
            if (fragmentExists(position, level)) {
                fragmentTransaction.show(fragments[position][level]);
                resumeStack.add(fragments[position][level]);
                currPosition = position;
                currLevel = level;
            }
        }
        return this;
    }

    public void commit() {
        if (fragmentTransaction != null) {
            // Both paths clear fragmentTransaction, so the next operation starts a new
            // transaction.
            try {
                fragmentTransaction.commitNowAllowingStateLoss();
                fragmentTransaction = null;
            } catch (IllegalStateException e) {
                // Fall back to commitAllowingStateLoss when commitNow fails.
                fragmentTransaction.commitAllowingStateLoss();
                fragmentTransaction = null;
            }
        }

        // 操作之后，再恢复Fragment的onResume
        if (resumeStack.size() > 0) {
            // The list is copied and cleared before the loop, so an onResume that calls back into
            // the manager adds to a fresh list rather than the one being iterated.
            ArrayList<Fragment> resume = new ArrayList<>(resumeStack);
            resumeStack.clear();
            for (Fragment f : resume) {
                f.onResume();
            }
        }
    }

    public void destroy() {
        if (fragmentTransaction == null) {
            startTransaction();
        }
        for (int pos = 0; pos < 4; pos++) {
            for (int l = 1; l >= 0; l--) {  // 反向删除
                if (fragmentExists(pos, l)) {
                    fragmentTransaction.remove(fragments[pos][l]);
                    fragments[pos][l] = null;
                }
            }
        }

        // Committed here directly rather than through commit, so resumeStack is not drained.
        fragmentTransaction.commitNowAllowingStateLoss();
        fragmentTransaction = null;

        // 当分解完成，就销毁实例
        instance = null;
    }

    /**
     * Returns null for an empty slot.
     */
    public Fragment getFragment(int position, int level) {
        if (fragmentExists(position, level)) {
            return fragments[position][level];
        }
        return null;
    }
}
