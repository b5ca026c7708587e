/*
 * Checks text for words from the character trie that SensitiveWordLoader builds when a filter is
 * created, by trying matchLength at each start index.
 */
package com.qf.mayijingbang.common;

import java.util.Map;

public class SensitiveFilter {
    /**
     * A matchType equal to this stops matchLength at the first complete word; other values keep
     * walking.
     */
    public static int matchType = 1;
    public Map wordTree = null;

    public SensitiveFilter() {
        SensitiveWordLoader loader = new SensitiveWordLoader();
        this.wordTree = loader.loadWordTree();
    }



    /**
     * Null txt throws; empty txt gives false.
     */
    public boolean containsSensitive(String txt, int matchType) {
        boolean flag = false;
        for (int i = 0; i < txt.length(); i++) {
            int matchFlag = this.matchLength(txt, i, matchType);
            if (matchFlag > 0) {
                flag = true;
            }
        }

        return flag;
    }

    // Length of the sensitive word starting at beginIndex, or 0 if none; matches shorter than 2 chars are ignored
    public int matchLength(String txt, int beginIndex, int matchType) {
        boolean flag = false;
        int matchFlag = 0;
        char word = 0;
        Map nowMap = this.wordTree;

        for (int i = beginIndex; i < txt.length(); i++) {
            word = txt.charAt(i);
            nowMap = (Map) nowMap.get(word);

            if (nowMap != null) {
                matchFlag++;

                if ("1".equals(nowMap.get("isEnd"))) {
                    flag = true;

                    if (SensitiveFilter.matchType == matchType) {
                        break;
                    }
                }
            } else {
                break;
            }
        }
        // Example: with "ab" in the tree, "abx" from index 0 counts 2 with an end seen and returns
        // 2; a lone one-character word counts 1 and becomes 0.
        if (matchFlag < 2 || !flag) {
            matchFlag = 0;
        }


        return matchFlag;
    }

}
