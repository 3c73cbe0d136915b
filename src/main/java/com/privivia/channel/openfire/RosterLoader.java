/*
 * Builds a shared static map of User objects, one for each roster entry and keyed by its a()
 * value. toUser fills each User from the entry and from the presence that the roster's e() returns
 * for that key.
 */
package com.privivia.channel.openfire;

import com.privivia.channel.bean.User;
import com.privivia.channel.utils.JidUtils;

import java.util.HashMap;
import java.util.Map;

import org.a.a.z;
import org.a.a.r;
import org.a.a.s;

/**
 * @FileName: com.privivia.channel.openfire.RosterLoader.java
 * @Description: 花名册
 */

public class RosterLoader {
  /**
   * Null until loadRoster first runs.
   */
  public static Map<String, User> users = null;

  /**
   * 加载rosters到users
   *
   * @param roster
   */
  public static void loadRoster(z roster) {

    // A new map is made on each call, so entries missing from the latest roster are dropped. If
    // two entries share a key, the later one wins.
    users = new HashMap<>();
    for (s entry : roster.o().c()) {
      users.put(entry.a(), toUser(entry, roster.o()));
    }
  }

  public static User toUser(s entry, r roster) {

    User user = new User();
    // When b() is null, the name comes from JidUtils applied to the a() value.
    if (entry.b() == null) {
      user.setName(JidUtils.getUserName(entry.a()));
    } else {
      user.setName(entry.b());
    }

    user.setJID(entry.a());
    System.out.println(entry.a());
    org.a.a.c.h presence = roster.e(entry.a());
    user.setFrom(presence.l());
    user.setStatus(presence.c());
    user.setSize(entry.c().size());
    user.setAvailable(presence.a());
    user.setType(entry.d());

    return user;
  }
}
