/*
 * Holds Feed objects in a LinkedList and keeps one item per title, preferring the one with the
 * longer non-empty description. remove is overridden to match by id, and there is a bulk form
 * taking another FeedList. contains is overridden to compare each stored title with the argument's
 * description. Elements must be Feed instances, or the casts throw.
 */
package com.sellenor.afriquelive.utils;

import com.sellenor.afriquelive.models.Feed;

import java.util.LinkedList;

public class FeedList<E> extends LinkedList<E> {
    private static final long serialVersionUID = 1L;

    //default constructor
    public FeedList() {
        super();
    }

    /**
     * Appends only when isLonger allows it; a same-title item with a shorter or empty description
     * may have been dropped first.
     */
    public void addIfLonger(Object object) {
        if (isLonger(object)) {
            add((E) object);
        }
    }

    /**
     * Example: stored "T" with description "" and a new "T" with "text" removes the stored item
     * and returns true. A new "T" with a shorter description returns false.
     */
    private boolean isLonger(Object object) {
        Feed single_feed = (Feed) object;
        int size = size();
        for (int i = 0; i < size; i++) {
            Feed tmp = (Feed) get(i);
            String s1 = tmp.getTitle();
            String s2 = single_feed.getTitle();
            String d1 = tmp.getDescription();
            String d2 = single_feed.getDescription();
            if (s1.equals(s2)) {
                if ((d2 != null) && !d2.equals("")) {
                    if ((d1 != null) && !d1.equals("")) {
                        if (d2.length() > d1.length()) {
                            // The int argument binds to LinkedList.remove(int), not to the
                            // id-based remove(Object) below.
                            remove(i);
                            return true;
                        }
                    } else {
                        remove(i);
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Removes each given feed by id; a null or empty argument does nothing.
     */
    public void remove(FeedList<Feed> deleting_feed) {
        if ((deleting_feed != null) && !deleting_feed.isEmpty()) {
            for (Feed feed : deleting_feed) {
                remove(feed);
            }
        }
    }


    /**
     * Finds the first element whose getId() compares == to the argument's id, then removes that
     * element through LinkedList's own remove(Object). Returns false when no id matches.
     */
    @Override
    public boolean remove(Object object) {
        Feed feed = (Feed) object;
        int size = size();
        for (int i = 0; i < size; i++) {
            Feed tmp = (Feed) get(i);
            if (tmp.getId() == feed.getId()) {
                return super.remove(tmp);
            }
        }

        return false;
    }

    @Override
    public boolean contains(Object object) {

        Feed feed = (Feed) object;

        int size = size();

        for (int i = 0; i < size; i++) {
            Feed tmp = (Feed) get(i);
            String s1 = tmp.getTitle();

            // A stored item counts as contained when its title equals the argument's description.
            if (s1.equals(feed.getDescription()))
            {
                return true;
            }

        }

        return false;
    }

};
