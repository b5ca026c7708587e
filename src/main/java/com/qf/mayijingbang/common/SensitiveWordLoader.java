/*
 * Reads sensi_words.txt from the assets as UTF-8, one word per line, and builds a trie of nested
 * maps keyed by Character, each node also carrying an "isEnd" string flag. loadWordTree is the
 * entry point and needs BaseApplication's context, so it works only after the application's
 * onCreate. If reading fails, the error is printed and wordTree is returned as it was, null on a
 * new loader.
 */
package com.qf.mayijingbang.common;

import com.qf.mayijingbang.base.BaseApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SensitiveWordLoader {
    public HashMap wordTree;
    private String ENCODING = "UTF-8";

    private Set<String> readWords() throws Exception {
        InputStream resourceAsStream = BaseApplication.getAppContext().getResources().getAssets().open("sensi_words.txt");
        InputStreamReader read = new InputStreamReader(resourceAsStream, ENCODING);
        try {
            Set<String> set = new HashSet<String>();

            BufferedReader bufferedReader = new BufferedReader(read);

            String txt = null;
            while ((txt = bufferedReader.readLine()) != null) {
                // Duplicate lines collapse; an empty line adds nothing to the tree.
                set.add(txt);
            }
            return set;
        } catch (Exception e) {
            throw e;
        } finally {
            // Closing the reader also closes the asset stream, on success or failure.
            read.close();
        }
    }

    public Map loadWordTree() {
        try {
            Set<String> set = readWords();
            buildTree(set);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wordTree;
    }

    // Builds a character trie; "isEnd" is "1" on the node of a word's last character
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void buildTree(Set<String> keyWordSet) {
        wordTree = new HashMap(keyWordSet.size());
        for (String key : keyWordSet) {
            Map nowMap = wordTree;
            for (int i = 0; i < key.length(); i++) {
                char keyChar = key.charAt(i);

                Object wordMap = nowMap.get(keyChar);

                if (wordMap != null) {
                    nowMap = (Map) wordMap;
                } else {
                    wordMap = new HashMap();
                    ((HashMap) wordMap).put("isEnd", "0");
                    nowMap.put(keyChar, wordMap);
                    nowMap = (Map) wordMap;
                }
                // Reused nodes keep their flag, so "ab" stays a word after "abc" is added.
                if (i == key.length() - 1) {
                    nowMap.put("isEnd", "1");
                }
            }
        }
    }
}
