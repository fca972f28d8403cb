// Stands in for the maker's commons library, which cannot be had: pairs up two collections by key.
package com.garnolor.dqc.commons.util.compare;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Pairs the items of a left and a right collection by key. A key only on the left gives an
 * onlyLeft item, a key only on the right an onlyRight item. A pair the matcher accepts is unchanged
 * and reported nowhere; a pair it rejects is changed and goes to the matched map. All three
 * results keep the input order.
 */
public class Synchronizer<L, R> {

    /**
     * Tells whether a left and a right item with the same key are the same.
     */
    public interface IIdentityMatcher<L, R> {
        boolean matches(L left, R right);
    }

    /**
     * The key an item pairs up by; keys are compared with equals.
     */
    public interface ISyncKey<L, R, K> {
        K getLeftKey(L left);

        K getRightKey(R right);
    }

    private final IIdentityMatcher<L, R> matcher;
    private final ISyncKey<L, R, ?> key;

    public Synchronizer(IIdentityMatcher<L, R> matcher, ISyncKey<L, R, ?> key) {
        this.matcher = matcher;
        this.key = key;
    }

    /**
     * Pairs the two collections. Items with the same key on one side pair up in order with those
     * on the other; a surplus item counts as only on its side.
     */
    public SyncResult<L, R> synchronize(Collection<L> left, Collection<R> right) {
        return synchronize(left, right, key);
    }

    private <K> SyncResult<L, R> synchronize(Collection<L> left, Collection<R> right, ISyncKey<L, R, K> keys) {
        Map<K, ArrayList<R>> rightByKey = new LinkedHashMap<K, ArrayList<R>>();
        for (R r : right) {
            rightByKey.computeIfAbsent(keys.getRightKey(r), k -> new ArrayList<R>()).add(r);
        }
        SyncResult<L, R> result = new SyncResult<L, R>();
        Set<R> paired = Collections.newSetFromMap(new IdentityHashMap<R, Boolean>());
        for (L l : left) {
            ArrayList<R> candidates = rightByKey.get(keys.getLeftKey(l));
            if (candidates == null || candidates.isEmpty()) {
                result.onlyLeft.add(l);
                continue;
            }
            R r = candidates.remove(0);
            paired.add(r);
            if (!matcher.matches(l, r)) {
                result.matched.put(l, r);
            }
        }
        for (R r : right) {
            if (!paired.contains(r)) {
                result.onlyRight.add(r);
            }
        }
        return result;
    }

    /**
     * What synchronize found.
     */
    public static class SyncResult<L, R> {
        private final Collection<L> onlyLeft = new ArrayList<L>();
        private final Map<L, R> matched = new LinkedHashMap<L, R>();
        private final Collection<R> onlyRight = new ArrayList<R>();

        /**
         * Left items whose key is not on the right.
         */
        public Collection<L> getOnlyLeft() {
            return onlyLeft;
        }

        /**
         * Pairs with the same key that the matcher rejected, left item to right item.
         */
        public Map<L, R> getMatched() {
            return matched;
        }

        /**
         * Right items whose key is not on the left.
         */
        public Collection<R> getOnlyRight() {
            return onlyRight;
        }
    }
}
