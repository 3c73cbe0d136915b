/*
 * Pins the rules for turning contact names into pinyin keys and for sorting contacts by them, plus
 * PinyinUtils' full spelling. It runs as a plain JUnit test: a ContactFragment is created without
 * being attached, and only its toPinyin is used. The sort test builds each bean's key with that
 * same toPinyin, so the order it checks comes from the keys together with HomeContactBean's own
 * ordering.
 */
package com.privivia.channel.utils;

import static org.junit.Assert.assertEquals;

import com.privivia.channel.bean.HomeContactBean;
import com.privivia.channel.fragment.ContactFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** How names become pinyin keys and in which order the contacts list puts them. */
public class PinyinRulesTest {

    private final ContactFragment contacts = new ContactFragment();

    @Test
    public void aContactsKeyIsTheInitialsOfItsHanCharactersWithLatinAndDigitsKeptAndDigitsFirstMarked() {
        assertEquals("zs", contacts.toPinyin("张 三"));
        assertEquals("Alice", contacts.toPinyin("Alice"));
        // A leading digit gets a "~" prefix, and the Han character that follows is reduced to its
        // initial.
        assertEquals("~7h", contacts.toPinyin("7号"));
        // A name of spaces only still yields the "~" marker, not an empty key.
        assertEquals("~", contacts.toPinyin("  "));
        // A character above ASCII with no reading is indexed under "a".
        assertEquals("zsa", contacts.toPinyin("张三é"));
    }

    @Test
    public void contactsSortByKeyIgnoringCaseWithNamesStartingWithADigitLast() {
        List<HomeContactBean> list = new ArrayList<>();
        for (String name : new String[]{"张三", "7号", "bob", "李四", "Alice"}) {
            HomeContactBean bean = new HomeContactBean();
            bean.setMemberName(name);
            bean.setMemberPinYin(contacts.toPinyin(name));
            list.add(bean);
        }
        // Collections.sort uses HomeContactBean's natural ordering on the keys. "Alice", "bob",
        // "ls", "zs" come first, then "~7h", since '~' sorts after every letter.
        Collections.sort(list);
        List<String> names = new ArrayList<>();
        for (HomeContactBean bean : list) {
            names.add(bean.getMemberName());
        }
        assertEquals(List.of("Alice", "bob", "李四", "张三", "7号"), names);
    }

    @Test
    public void pinyinUtilsSpellsHanCharactersInCapitalsAndKeepsOtherCharacters() throws Exception {
        assertEquals("ZHANGSAN", PinyinUtils.toPinyin("张三"));
        assertEquals("7HAO", PinyinUtils.toPinyin("7号"));
        // Latin letters keep their case; only Han characters become upper-case syllables.
        assertEquals("AliceLI", PinyinUtils.toPinyin("Alice李"));
        assertEquals("", PinyinUtils.toPinyin(""));
    }
}
