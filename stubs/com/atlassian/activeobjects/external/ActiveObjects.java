// Stand-in for the ActiveObjects plugin's com.atlassian.activeobjects.external.ActiveObjects (not served
// here); the host hands each call on to net.java.ao's EntityManager, whose methods it mirrors.
package com.atlassian.activeobjects.external;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public interface ActiveObjects {
    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    <K> int count(Class<? extends RawEntity<K>> type, Query query);

    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);
}
